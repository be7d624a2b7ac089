// Stand-in for the host platform's database: bills per entity name, in memory, in process.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class DataStore {

    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() * 1000);
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

    public static synchronized void save(DynamicObject bill) {
        if (bill.getLong("id") == 0) {
            bill.set("id", ID.incrementAndGet());
        }
        tables.computeIfAbsent(bill.getEntityName(), k -> new LinkedHashMap<>()).put(bill.getLong("id"), bill.copy());
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject bill = table(entity).get(Long.valueOf(String.valueOf(pk)));
        return bill == null ? null : bill.copy();
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> bills = new ArrayList<>();
        table(entity).values().forEach(bill -> bills.add(bill.copy()));
        return bills;
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(Long.valueOf(String.valueOf(pk)));
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, bills) -> copy.put(entity, new LinkedHashMap<>(bills)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.getOrDefault(entity, new HashMap<>());
    }
}
