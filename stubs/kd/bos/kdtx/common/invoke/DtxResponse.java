// Stand-in for the host platform's distributed transaction branch response.
package kd.bos.kdtx.common.invoke;

public interface DtxResponse {
}
