// Stand-in for the treasury foundation module: runs bill operations (status changes, delete, push) on the host store.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcOperateServiceHelper {

    // op -> {status required, status after}
    private static final Map<String, String[]> TRANSITIONS = new HashMap<>();

    static {
        TRANSITIONS.put("submit", new String[]{"A", "B"});
        TRANSITIONS.put("unsubmit", new String[]{"B", "A"});
        TRANSITIONS.put("audit", new String[]{"B", "C"});
        TRANSITIONS.put("unaudit", new String[]{"C", "A"});
    }

    public static void execOperate(String op, String entity, Object[] ids, OperateOption option) {
        List<Long> pks = new ArrayList<>();
        for (Object id : ids) {
            pks.add(toLong(op, entity, id));
        }
        run(op, entity, pks);
    }

    public static void execOperate(String op, String entity, DynamicObject[] bills, OperateOption option, boolean b) {
        if ("save".equals(op)) {
            for (DynamicObject bill : bills) {
                if (EmptyUtil.isEmpty(bill.getString("billstatus"))) {
                    bill.set("billstatus", "A");
                }
            }
            SaveServiceHelper.save(bills);
            return;
        }
        List<Long> pks = new ArrayList<>();
        for (DynamicObject bill : bills) {
            pks.add(toLong(op, entity, bill.getPkValue()));
        }
        run(op, entity, pks);
    }

    private static void run(String op, String entity, List<Long> ids) {
        String[] transition = TRANSITIONS.get(op);
        if (transition == null && "receivingrec".equals(op) && "cas_recbill".equals(entity)) {
            transition = new String[]{"C", "D"};
        }
        if (transition == null && "pay".equals(op) && "cas_paybill".equals(entity)) {
            transition = new String[]{"C", "D"};
        }
        if (transition != null) {
            List<DynamicObject> bills = loadAll(op, entity, ids, transition[0]);
            for (DynamicObject bill : bills) {
                bill.set("billstatus", transition[1]);
            }
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
            return;
        }
        switch (op) {
            case "delete":
                loadAll(op, entity, ids, "A");
                DeleteServiceHelper.delete(entity, new QFilter("id", QCP.in, ids).toArray());
                break;
            case "genrecbill":
            case "pushandsaverec":
                loadAll(op, entity, ids, null);
                List<DynamicObject> recBills = new ArrayList<>();
                for (Long id : ids) {
                    DynamicObject recBill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
                    recBill.set("billstatus", "A");
                    recBill.set("sourcebillid", id);
                    recBill.set("sourcebilltype", entity);
                    recBills.add(recBill);
                }
                SaveServiceHelper.save(recBills.toArray(new DynamicObject[0]));
                break;
            case "genpaybill":
            case "caspaysaveandpush":
                loadAll(op, entity, ids, null);
                List<DynamicObject> payBills = new ArrayList<>();
                for (Long id : ids) {
                    DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
                    payBill.set("billstatus", "A");
                    payBill.set("sourcebilltype", entity);
                    DynamicObject line = new DynamicObject("entry");
                    line.set("e_sourcebillid", id);
                    DynamicObjectCollection entry = new DynamicObjectCollection();
                    entry.add(line);
                    payBill.set("entry", entry);
                    payBills.add(payBill);
                }
                SaveServiceHelper.save(payBills.toArray(new DynamicObject[0]));
                break;
            default:
                throw new KDBizException(String.format("Operation %s is not supported on %s (ids %s).", op, entity, ids));
        }
    }

    // Loads every bill first so that nothing changes when one of them fails the check.
    private static List<DynamicObject> loadAll(String op, String entity, List<Long> ids, String status) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
            if (bill == null) {
                throw new KDBizException(String.format("Operation %s on %s failed: bill %s does not exist.", op, entity, id));
            }
            String billStatus = bill.getString("billstatus");
            if (status != null && !status.equals(billStatus)) {
                throw new KDBizException(String.format("Operation %s on %s failed: bill %s has status %s, needs %s.",
                        op, entity, id, billStatus, status));
            }
            bills.add(bill);
        }
        return bills;
    }

    private static Long toLong(String op, String entity, Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (EmptyUtil.isEmpty(id)) {
            throw new KDBizException(String.format("Operation %s on %s failed: bill %s does not exist.", op, entity, id));
        }
        return Long.valueOf(id.toString().trim());
    }
}
