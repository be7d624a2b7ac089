/*
 * Base class for the module's tests. It empties the in-memory data store before each test and
 * offers short ways to store, load and query rows and to get a service by name. It also builds
 * field values such as settlement type maps and entry lists. payTransBill stores a linked set of
 * bills for payment tests.
 */
package kd.tmc.ifm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.ifm.mservice.ServiceFactory;

public abstract class IfmTestSupport {

    @BeforeEach
    void clearStore() {
        DataStore.clear();
    }

    /**
     * nameValues alternate field name and value, so their count must be even; the returned id is
     * the one the row holds after saving.
     */
    protected static long store(String entity, Object... nameValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            bill.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill.getLong("id");
    }

    protected static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    protected static DynamicObjectCollection rows(String entity, String fields, QFilter... filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T service(String name) {
        return (T) ServiceFactory.getService(name);
    }

    protected static Map<String, Object> settleType(String type) {
        return Collections.singletonMap("settlementtype", type);
    }

    protected static List<Map<String, Object>> entry(long sourceBillId) {
        return Collections.singletonList(Collections.singletonMap("e_sourcebillid", sourceBillId));
    }

    protected static List<Object> ids(Object... ids) {
        return Arrays.asList(ids);
    }

    /** An audited agent-pay transaction bill committed to bank, sourced from an acceptance bill of cash payment 300. */
    protected static long payTransBill(String paidStatus) {
        // The cash bill's billstatus is D only when paidStatus is C (PAID), otherwise C, and its
        // entry points back to acceptance bill 200.
        store("cas_paybill", "id", 300L, "billno", "FK-1", "billstatus", paidStatus.equals("C") ? "D" : "C", "entry", entry(200L));
        store("ifm_payacceptancebill", "id", 200L, "paidstatus", paidStatus, "sourcebilltype", "cas_paybill", "sourcebillid", 300L);
        // Deduction bill 400 refers to transaction bill 100, the bill whose id DeductionPayHelper
        // filters on.
        store("ifm_deduction", "id", 400L, "billstatus", "C", "paidstatus", paidStatus, "sourcebillid", 100L);
        return store("ifm_transhandlebill", "id", 100L, "billno", "TB-1", "billstatus", "C", "transtype", "agentpay",
                "paidstatus", paidStatus, "iscommitbe", true, "amount", new java.math.BigDecimal("5000"),
                "bizdate", "2026-12-01", "commitbetime", "2026-12-01", "settletype", settleType("1"),
                "sourcebilltype", "ifm_payacceptancebill", "sourcebillid", 200L);
    }
}
