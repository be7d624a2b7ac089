// Stand-in for the treasury foundation module: runs bill operations (status changes, delete, push) on the host store.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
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
        execOperate(op, entity, Arrays.stream(bills).map(DynamicObject::getPkValue).toArray(), option);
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
            case "genpaybill":
            case "caspaysaveandpush":
                loadAll(op, entity, ids, null);
                boolean rec = op.equals("genrecbill") || op.equals("pushandsaverec");
                List<DynamicObject> cashBills = new ArrayList<>();
                for (Long id : ids) {
                    DynamicObject cashBill = BusinessDataServiceHelper.newDynamicObject(rec ? "cas_recbill" : "cas_paybill");
                    cashBill.set("billstatus", "A");
                    cashBill.set("sourcebilltype", entity);
                    if (rec) {
                        cashBill.set("sourcebillid", id);
                    } else {
                        cashBill.set("entry", Collections.singletonList(Collections.singletonMap("e_sourcebillid", id)));
                    }
                    cashBills.add(cashBill);
                }
                SaveServiceHelper.save(cashBills.toArray(new DynamicObject[0]));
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
