// Stand-in for the host platform's save service: stores copies, giving a bill with no id a new one.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DataStore.save(bill);
        }
        return bills;
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }
}
