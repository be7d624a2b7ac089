// Stand-in for the host platform's business data service: new, load and load-one over the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return DataStore.load(entity, pk);
    }

    /**
     * Fields is ignored, so whole bills come back; the platform loads only named properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.all(entity).stream()
                .filter(bill -> Arrays.stream(filters).allMatch(filter -> filter.test(bill)))
                .toArray(DynamicObject[]::new);
    }
}
