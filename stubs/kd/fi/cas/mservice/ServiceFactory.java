// Stand-in for the cash app: service lookup by name (casEbService, journalService).
package kd.fi.cas.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("casEbService", new CasEbService());
        SERVICES.put("journalService", new JournalService());
    }

    public static Object getService(String name) {
        Object service = SERVICES.get(name);
        if (service == null) {
            throw new KDBizException("Cash app has no service named " + name);
        }
        return service;
    }
}
