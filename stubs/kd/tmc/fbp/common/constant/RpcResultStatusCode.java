// Stand-in for the treasury foundation module: RPC result status codes.
package kd.tmc.fbp.common.constant;

public enum RpcResultStatusCode {
    SUCCESS, ERROR
}
