/*
 * Tests write-backs into transfer handle bills through
 * TranBillCdmWritebackService.updatePaidStatus, plus the deduction reserve service. The info
 * helper builds one request with the fixed draft number DRAFT-1. writeBack sends any number of
 * requests in a single call. change edits one stored field and saves it, to set up each rule's
 * precondition. Cases cover a write-back to C and its cascade, a held mutex, each validation
 * message, a revert from C to B, and a batch where one bad request fails both.
 */
package kd.tmc.ifm.mservice.transhandlebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.TransBillUpdatePaidInfo;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.ifm.IfmTestSupport;
import kd.tmc.ifm.mservice.resources.IfmMseResourceEnum;

class TransHandleBillServicesTest extends IfmTestSupport {

    private static TransBillUpdatePaidInfo info(long transBillId, long bizBillId, String paidStatus) {
        TransBillUpdatePaidInfo info = new TransBillUpdatePaidInfo();
        info.setTransBillId(transBillId);
        info.setBizBillId(bizBillId);
        info.setPaidStatus(paidStatus);
        info.setDraftBillno("DRAFT-1");
        return info;
    }

    /**
     * The tests read results by index, treating get(0) as the answer to the first request and
     * get(1) as the answer to the second.
     */
    private static List<TransBillUpdatePaidInfo> writeBack(TransBillUpdatePaidInfo... infos) {
        TranBillCdmWritebackService service = service("tranBillCdmWritebackService");
        return service.updatePaidStatus(Arrays.asList(infos));
    }

    /**
     * Saving through SaveServiceHelper makes the edit visible to the next writeBack, which reads
     * the bill back from storage.
     */
    private static void change(String entity, long id, String name, Object value) {
        DynamicObject bill = load(entity, id);
        bill.set(name, value);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    @Test
    void draftWriteBackPaysTheBillAndItsCashBill() {
        long id = payTransBill("B");
        TransBillUpdatePaidInfo result = writeBack(info(id, 500L, "C")).get(0);
        assertTrue(result.isSuccess(), result.getErrorMsg());
        DynamicObject bill = load("ifm_transhandlebill", id);
        assertEquals("C", bill.getString("paidstatus"));
        // The draft number lands in settletnumber, and the pay date is taken from bizdate.
        assertEquals("DRAFT-1", bill.getString("settletnumber"));
        assertEquals(bill.getDate("bizdate"), bill.getDate("paydate"));
        assertEquals("C", load("ifm_payacceptancebill", 200L).getString("paidstatus"));
        assertEquals("C", load("ifm_deduction", 400L).getString("paidstatus"));
        assertEquals("D", load("cas_paybill", 300L).getString("billstatus"));
    }

    @Test
    void heldLockAnswersTheLockMessage() {
        long id = payTransBill("B");
        // Holding the mutex for this bill id under ifm_transhandlebill and cdmwrite makes the
        // write-back answer message 7 and leave paidstatus at B.
        MutexServiceHelper.batchRequest(Collections.singletonList(String.valueOf(id)), "ifm_transhandlebill", "cdmwrite");
        try {
            TransBillUpdatePaidInfo result = writeBack(info(id, 500L, "C")).get(0);
            assertFalse(result.isSuccess());
            assertEquals(IfmMseResourceEnum.TranBillCdmWritebackService_7.loadKDString(), result.getErrorMsg());
            assertEquals("B", load("ifm_transhandlebill", id).getString("paidstatus"));
        } finally {
            // The lock is released in finally, so a failed assertion cannot leave it held for
            // later tests.
            MutexServiceHelper.batchRelease(Collections.singletonList(String.valueOf(id)), "ifm_transhandlebill", "cdmwrite");
        }
    }

    @Test
    void eachRuleRejectsWithItsMessage() {
        long id = payTransBill("B");
        // An unknown bill id gives message 6 with bizBillId 500 as its argument. Requesting status
        // D gives message 4 with D as its argument.
        assertEquals(IfmMseResourceEnum.TranBillCdmWritebackService_6.loadKDString(500L), writeBack(info(999L, 500L, "C")).get(0).getErrorMsg());
        assertEquals(IfmMseResourceEnum.TranBillCdmWritebackService_4.loadKDString("D"), writeBack(info(id, 500L, "D")).get(0).getErrorMsg());
        // Changes accumulate on the same bill, so each later message must be checked first.
        // Transtype (message 0) is checked before paidstatus (message 1), which is checked before
        // settletype (message 2).
        change("ifm_transhandlebill", id, "settletype", settleType("3"));
        assertEquals(IfmMseResourceEnum.TranBillCdmWritebackService_2.loadKDString(), writeBack(info(id, 500L, "C")).get(0).getErrorMsg());
        change("ifm_transhandlebill", id, "paidstatus", "D");
        assertEquals(IfmMseResourceEnum.TranBillCdmWritebackService_1.loadKDString("已拒绝"), writeBack(info(id, 500L, "C")).get(0).getErrorMsg());
        change("ifm_transhandlebill", id, "transtype", "innerpay");
        assertEquals(IfmMseResourceEnum.TranBillCdmWritebackService_0.loadKDString(), writeBack(info(id, 500L, "C")).get(0).getErrorMsg());
        // Reverting a bill at C to B, with no payable bill pointing at it, gives message 3.
        long paid = payTransBill("C");
        assertEquals(IfmMseResourceEnum.TranBillCdmWritebackService_3.loadKDString(), writeBack(info(paid, 500L, "B")).get(0).getErrorMsg());
        // A payable bill with id 501 points at the trans bill, while the request names 500, so
        // message 5 reports both bill numbers. TB-1 is expected to be the billno from
        // payTransBill.
        store("cdm_payablebill", "id", 501L, "billno", "PB-1", "billstatus", "C", "sourcebillid", paid);
        assertEquals(IfmMseResourceEnum.TranBillCdmWritebackService_5.loadKDString("TB-1", "PB-1"), writeBack(info(paid, 500L, "B")).get(0).getErrorMsg());
    }

    @Test
    void payingOnAPaidBillRevertsCashAcceptanceAndDeduction() {
        long id = payTransBill("C");
        // Here the payable bill's id matches the request's bizBillId 500, which lets the revert
        // through.
        store("cdm_payablebill", "id", 500L, "billno", "PB-0", "billstatus", "C", "sourcebillid", id);
        TransBillUpdatePaidInfo result = writeBack(info(id, 500L, "B")).get(0);
        assertTrue(result.isSuccess(), result.getErrorMsg());
        DynamicObject bill = load("ifm_transhandlebill", id);
        assertEquals("B", bill.getString("paidstatus"));
        assertNull(bill.getDate("paydate"));
        assertEquals("C", load("cas_paybill", 300L).getString("billstatus"));
        assertEquals("B", load("ifm_payacceptancebill", 200L).getString("paidstatus"));
        assertEquals("B", load("ifm_deduction", 400L).getString("paidstatus"));
        // Changing the acceptance bill's source type to ap_payapply is enough to stop a later
        // revert from reaching the cash bill, which stays at D.
        change("ifm_payacceptancebill", 200L, "sourcebilltype", "ap_payapply");
        change("cas_paybill", 300L, "billstatus", "D");
        // Paidstatus is set back to C by hand so the bill qualifies for another B request.
        change("ifm_transhandlebill", id, "paidstatus", "C");
        assertTrue(writeBack(info(id, 500L, "B")).get(0).isSuccess());
        assertEquals("D", load("cas_paybill", 300L).getString("billstatus"));
    }

    @Test
    void rollbackWritesNothingBackToCash() {
        long id = payTransBill("B");
        // Settletype holds a plain string rather than base data, so this request fails. Because it
        // shares one call with the first request, the first fails too and none of its changes are
        // kept.
        long broken = store("ifm_transhandlebill", "billno", "TB-9", "billstatus", "C", "transtype", "agentpay",
                "paidstatus", "B", "settletype", "not base data");
        List<TransBillUpdatePaidInfo> results = writeBack(info(id, 500L, "C"), info(broken, 501L, "C"));
        assertFalse(results.get(0).isSuccess());
        assertFalse(results.get(1).isSuccess());
        assertEquals("B", load("ifm_transhandlebill", id).getString("paidstatus"));
        assertEquals("B", load("ifm_payacceptancebill", 200L).getString("paidstatus"));
        assertEquals("C", load("cas_paybill", 300L).getString("billstatus"));
    }

    @Test
    void deductionReserveDeletesAuditedSubmittedAndSavedBills() {
        // One deduction is stored in each of billstatus C, B and A, and all three are expected to
        // be deleted. Each request's trans bill id carries the deduction id, and its biz bill id
        // is 0.
        long audited = store("ifm_deduction", "billstatus", "C");
        long submitted = store("ifm_deduction", "billstatus", "B");
        long saved = store("ifm_deduction", "billstatus", "A");
        DeductionReserveService service = service("deductionReserveService");
        service.reserveDeduction(Arrays.asList(info(audited, 0L, "C"), info(submitted, 0L, "C"), info(saved, 0L, "C")));
        assertTrue(rows("ifm_deduction", "id").isEmpty());
    }
}
