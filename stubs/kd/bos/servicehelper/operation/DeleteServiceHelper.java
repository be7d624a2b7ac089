// Stand-in for the host platform's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject bill : bills) {
            DataStore.delete(entity, bill.getPkValue());
        }
        return bills.length;
    }
}
