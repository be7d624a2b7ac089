// Stand-in for the host platform's distributed transaction branch parameters: a map.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
