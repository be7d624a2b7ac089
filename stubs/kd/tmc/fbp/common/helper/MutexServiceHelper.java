// Stand-in for the treasury foundation module: in-memory mutex locks per entity, operation and id.
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MutexServiceHelper {

    private static final Set<String> HELD = new HashSet<>();

    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String op) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (HELD) {
            for (String id : ids) {
                if (!result.containsKey(id)) {
                    result.put(id, HELD.add(key(id, entity, op)));
                }
            }
        }
        return result;
    }

    public static void batchRelease(List<String> ids, String entity, String op) {
        synchronized (HELD) {
            for (String id : ids) {
                HELD.remove(key(id, entity, op));
            }
        }
    }

    private static String key(String id, String entity, String op) {
        return entity + "|" + op + "|" + id;
    }
}
