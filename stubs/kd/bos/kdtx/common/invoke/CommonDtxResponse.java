// Stand-in for the host platform's distributed transaction branch response: a map.
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public class CommonDtxResponse extends HashMap<String, Object> implements DtxResponse {
    private static final long serialVersionUID = 1L;
}
