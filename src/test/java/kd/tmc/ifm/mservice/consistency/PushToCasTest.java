/*
 * Checks the four push-to-cash services against the in-memory store. It covers five cases: a push
 * leaves finished cash bills for each source bill; nothing is pushed without a relate-app row;
 * existing cash bills are carried on; a missing source bill stops the whole push; and
 * PushCasBillDtxCallback throws until the cash bills are finished. Most tests call a service
 * through execute, which builds the parameter and a one-branch result of the shape the callback
 * reads.
 */
package kd.tmc.ifm.mservice.consistency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.ifm.IfmTestSupport;
import kd.tmc.ifm.mservice.consistency.bean.IfmConsistencyInfo;
import kd.tmc.ifm.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;
import kd.tmc.ifm.mservice.consistency.service.AbstractIfmConsistencyService;

class PushToCasTest extends IfmTestSupport {

    /**
     * Each row holds the service name, the source entity, the cash entity it pushes to, and the
     * cash-bill field holding the source id; receive bills keep that id on the header, pay bills
     * on an entry.
     */
    private static final String[][] JOBS = {
        {"loanBillPushRecService", "cfm_loanbill", "cas_recbill", "sourcebillid"},
        {"currentIntPushRecService", "ifm_currentintbill", "cas_recbill", "sourcebillid"},
        {"interestBillPushPayService", "cfm_interestbill", "cas_paybill", "entry.e_sourcebillid"},
        {"rePaymenBillPushPayService", "cfm_repaymentbill", "cas_paybill", "entry.e_sourcebillid"},
    };

    @Test
    void eachPushLeavesFinishedCashBills() {
        // One relate-app row for cfm is stored first, as asyncPush is expected to push nothing
        // without it.
        store("ifm_relateappset", "relateapp", "cfm");
        for (String[] job : JOBS) {
            long first = store(job[1], "billno", "S-1");
            long second = store(job[1], "billno", "S-2");
            IfmConsistencyServiceHelper.asyncPush("push_" + job[0], job[0], ids(first, second));
            Set<Long> finished = rows(job[2], "billstatus," + job[3], new QFilter("billstatus", "=", "D")).stream()
                    .map(row -> row.getLong(job[3])).collect(Collectors.toSet());
            assertTrue(finished.containsAll(Arrays.asList(first, second)), job[0]);
        }
        // Two jobs push to each cash entity and each pushes two source bills, hence four rows
        // apiece.
        assertEquals(4, rows("cas_recbill", "id").size());
        assertEquals(4, rows("cas_paybill", "id").size());
    }

    @Test
    void withoutRelatedAppNothingIsPushed() {
        long loan = store("cfm_loanbill", "billno", "S-1");
        IfmConsistencyServiceHelper.asyncPush("push_loan", "loanBillPushRecService", ids(loan));
        assertTrue(rows("cas_recbill", "id").isEmpty());
    }

    @Test
    void alreadyPushedBillsGoOnFromTheirStatus() {
        long pushedLoan = store("cfm_loanbill", "billno", "S-1");
        long newLoan = store("cfm_loanbill", "billno", "S-2");
        long interest = store("cfm_interestbill", "billno", "S-3");
        long received = store("cas_recbill", "billstatus", "B", "sourcebillid", pushedLoan);
        long submitted = store("cas_paybill", "billstatus", "B", "entry", entry(11L));
        long audited = store("cas_paybill", "billstatus", "C", "entry", entry(12L));
        // The already-pushed loan has a receive bill at B, and ids 11 and 12 have pay bills at B
        // and C but no stored source bill. Each existing bill is expected to reach D, and only
        // newLoan and interest get new cash bills.
        execute("loanBillPushRecService", pushedLoan, newLoan);
        execute("interestBillPushPayService", 11L, 12L, interest);
        assertEquals("D", load("cas_recbill", received).getString("billstatus"));
        assertEquals("D", load("cas_paybill", submitted).getString("billstatus"));
        assertEquals("D", load("cas_paybill", audited).getString("billstatus"));
        // Two finished receive bills, the existing one and newLoan's; three pay bills, the two
        // existing ones and interest's.
        assertEquals(2, rows("cas_recbill", "id", new QFilter("billstatus", "=", "D")).size());
        assertEquals(3, rows("cas_paybill", "id", new QFilter("billstatus", "=", "D")).size());
    }

    @Test
    void missingSourceBillStopsThePush() {
        long loan = store("cfm_loanbill", "billno", "S-1");
        // Id 999 has no source bill, so the push fails naming 999, and the valid loan gets no cash
        // bill either.
        KDBizException e = assertThrows(KDBizException.class, () -> execute("loanBillPushRecService", loan, 999L));
        assertTrue(e.getMessage().contains("999"), e.getMessage());
        assertTrue(rows("cas_recbill", "id").isEmpty());
    }

    @Test
    void callbackWaitsForUnfinishedCashBills() {
        long loan = store("cfm_loanbill", "billno", "S-1");
        long interest = store("cfm_interestbill", "billno", "S-2");
        DtxResult recResult = execute("loanBillPushRecService", loan);
        DtxResult payResult = execute("interestBillPushPayService", interest);
        // Right after the push both cash bills are finished, so these calls must not throw.
        new PushCasBillDtxCallback().callback(recResult);
        new PushCasBillDtxCallback().callback(payResult);
        for (String entity : new String[] {"cas_recbill", "cas_paybill"}) {
            DynamicObject cashBill = load(entity, rows(entity, "id").get(0).getLong("id"));
            // Setting billstatus to C makes the cash bills unfinished, so the callbacks must now
            // throw and name their source ids.
            cashBill.set("billstatus", "C");
            SaveServiceHelper.save(new DynamicObject[] {cashBill});
        }
        KDBizException rec = assertThrows(KDBizException.class, () -> new PushCasBillDtxCallback().callback(recResult));
        assertTrue(rec.getMessage().contains(String.valueOf(loan)), rec.getMessage());
        KDBizException pay = assertThrows(KDBizException.class, () -> new PushCasBillDtxCallback().callback(payResult));
        assertTrue(pay.getMessage().contains(String.valueOf(interest)), pay.getMessage());
    }

    private static DtxResult execute(String serviceName, Object... businessIds) {
        CommonParam param = new CommonParam();
        // The ids are copied into an ArrayList instead of being passed as the fixed-size list from
        // Arrays.asList.
        param.put("asyncPushInfo", IfmConsistencyInfo.build("push", serviceName, new java.util.ArrayList<>(Arrays.asList(businessIds))));
        AbstractIfmConsistencyService service = service(serviceName);
        // The second argument of execute is null, and the response becomes the only branch, the
        // one the callback reads.
        return new DtxResult(Collections.singletonList(new DtxBranch(service.execute(param, null))));
    }
}
