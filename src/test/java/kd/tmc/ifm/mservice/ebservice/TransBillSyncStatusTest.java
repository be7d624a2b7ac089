/*
 * Exercises the path by which a bank payment status reaches a transfer handle bill and spreads
 * from it. The sync helper wraps one status and one detail into a SyncStatusInfo, calls
 * TransBillSyncStatusService.syncStatus and returns only the status code, so every effect is
 * checked by reloading rows. Status TS pays the bill and writes back to the linked cash,
 * acceptance and deduction bills, adding two transdetail rows and one journal. A later TF undoes
 * all of it. Other cases cover a bill with iscommitbe false, other statuses, and the two
 * distributed-transaction pieces, the write-back branch and the detail-match callback, called
 * directly.
 */
package kd.tmc.ifm.mservice.ebservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.ifm.IfmTestSupport;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.mservice.ebservice.sync.DetailMatchDtxCallback;
import kd.tmc.ifm.mservice.ebservice.sync.TransBillSyncStatusService;
import kd.tmc.ifm.mservice.ebservice.sync.TransBillWriteBackCasService;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

class TransBillSyncStatusTest extends IfmTestSupport {

    /**
     * Each call carries exactly one detail, and both the bank bill id and the pay bill id are the
     * trans bill id. On success, seqId is copied into beibankcheckflag, onto the cash bill and
     * onto the pay-direction detail. The TF, OF and XX calls pass an empty seqId.
     */
    private static EBResultStatusCode sync(long transBillId, String status, String seqId) {
        SyncStatusDetail detail = new SyncStatusDetail();
        detail.setBankDetailSeqId(seqId);
        detail.setEbStatusMsg("bank says " + status);
        SyncStatusInfo info = new SyncStatusInfo();
        info.setBankBillId(transBillId);
        info.setPayBillId(transBillId);
        info.setBankPayStatus(status);
        info.setDetailList(Collections.singletonList(detail));
        TransBillSyncStatusService service = service("transBillSyncStatusService");
        return service.syncStatus(info).getStatusCode();
    }

    @Test
    void bankSuccessPaysTheBillAndWritesBackToCash() {
        // The assertions below expect this bill to link to acceptance bill 200, deduction 400 and
        // cash bill 300, with amount 5000.
        long id = payTransBill("B");
        assertEquals(EBResultStatusCode.SUCCESS, sync(id, "TS", "BEI-1"));
        DynamicObject bill = load("ifm_transhandlebill", id);
        assertEquals("C", bill.getString("paidstatus"));
        assertEquals("TS", bill.getString("bankpaystatus"));
        assertEquals("BEI-1", bill.getString("beibankcheckflag"));
        assertNotNull(bill.getDate("paydate"));
        // The success cascades: acceptance bill 200 and deduction 400 move to C, and cash bill 300
        // moves to D.
        assertEquals("C", load("ifm_payacceptancebill", 200L).getString("paidstatus"));
        assertEquals("C", load("ifm_deduction", 400L).getString("paidstatus"));
        DynamicObject cashBill = load("cas_paybill", 300L);
        assertEquals("D", cashBill.getString("billstatus"));
        assertEquals("BEI-1", cashBill.getString("bankcheckflag"));
        // Of the two detail rows, only the pay-direction one is checked. It is expected to carry
        // receredtype 1 and matchbillid 300.
        DynamicObject payDetail = rows("ifm_transdetail", "bankcheckflag,receredtype,matchbillid", new QFilter("direction", "=", "pay")).get(0);
        assertEquals("BEI-1", payDetail.getString("bankcheckflag"));
        assertEquals("1", payDetail.getString("receredtype"));
        assertEquals(300L, payDetail.getLong("matchbillid"));
        assertEquals(2, rows("ifm_transdetail", "id").size());
        DynamicObject journal = rows("cas_journal", "sourcebillid,amount,bankcheckflag").get(0);
        assertEquals(id, journal.getLong("sourcebillid"));
        // compareTo is used rather than equals, so a stored scale such as 5000.00 still matches
        // 5000.
        assertEquals(0, journal.getBigDecimal("amount").compareTo(new java.math.BigDecimal("5000")));
        // The journal's check flag is compared with the bill's bankcheckflag field, which is a
        // separate field from beibankcheckflag.
        assertEquals(bill.getString("bankcheckflag"), journal.getString("bankcheckflag"));
    }

    @Test
    void refundAfterSuccessUndoesIt() {
        long id = payTransBill("B");
        sync(id, "TS", "BEI-1");
        // Sending the same TS a second time still leaves exactly two detail rows, so a repeated
        // success must not add more details.
        assertEquals(EBResultStatusCode.SUCCESS, sync(id, "TS", "BEI-1"));
        assertEquals(2, rows("ifm_transdetail", "id").size());
        // TF reverses everything TS produced. Paidstatus goes back to B, the pay date and check
        // flag are cleared, details and journal rows are deleted, and the linked bills return to B
        // and C.
        assertEquals(EBResultStatusCode.SUCCESS, sync(id, "TF", ""));
        DynamicObject bill = load("ifm_transhandlebill", id);
        assertEquals("B", bill.getString("paidstatus"));
        assertNull(bill.getDate("paydate"));
        assertNull(bill.get("bankcheckflag"));
        assertTrue(rows("ifm_transdetail", "id").isEmpty());
        assertTrue(rows("cas_journal", "id").isEmpty());
        assertEquals("B", load("ifm_payacceptancebill", 200L).getString("paidstatus"));
        assertEquals("B", load("ifm_deduction", 400L).getString("paidstatus"));
        assertEquals("C", load("cas_paybill", 300L).getString("billstatus"));
        // The cash bill's flag is cleared to an empty string, whereas the trans bill's flag
        // becomes null.
        assertEquals("", load("cas_paybill", 300L).getString("bankcheckflag"));
    }

    @Test
    void billNotCommittedToBankRollsBack() {
        // With iscommitbe false, even a TS is answered with ROLLBACK, and the bill, details and
        // journal stay as they were.
        long id = store("ifm_transhandlebill", "billno", "TB-2", "paidstatus", "B", "iscommitbe", false);
        assertEquals(EBResultStatusCode.ROLLBACK, sync(id, "TS", "BEI-2"));
        assertEquals("B", load("ifm_transhandlebill", id).getString("paidstatus"));
        assertTrue(rows("ifm_transdetail", "id").isEmpty());
        assertTrue(rows("cas_journal", "id").isEmpty());
    }

    @Test
    void billWithAnotherSourceIsPaidAndBooked() {
        // A source type other than cas_paybill is still paid and journaled. However, both of its
        // details keep receredtype 0 instead of being matched.
        long id = store("ifm_transhandlebill", "billno", "TB-3", "transtype", "agentpay", "paidstatus", "B",
                "iscommitbe", true, "amount", 80L, "sourcebilltype", "ifm_loanbill", "sourcebillid", 9L);
        assertEquals(EBResultStatusCode.SUCCESS, sync(id, "TS", "BEI-3"));
        assertEquals("C", load("ifm_transhandlebill", id).getString("paidstatus"));
        assertEquals(1, rows("cas_journal", "id").size());
        assertEquals(2, rows("ifm_transdetail", "id", new QFilter("receredtype", "=", "0")).size());
    }

    @Test
    void otherBankStatusesOnlyClearWhatTheyShould() {
        long id = payTransBill("B");
        sync(id, "TS", "BEI-1");
        // OF after a success clears both check flags but keeps paidstatus C, bankpaystatus TS and
        // the pay date.
        assertEquals(EBResultStatusCode.SUCCESS, sync(id, "OF", ""));
        DynamicObject bill = load("ifm_transhandlebill", id);
        assertEquals("C", bill.getString("paidstatus"));
        assertEquals("TS", bill.getString("bankpaystatus"));
        assertNotNull(bill.getDate("paydate"));
        assertNull(bill.get("bankcheckflag"));
        assertNull(bill.get("beibankcheckflag"));
        // A status such as XX is still written to bankpaystatus and clears the pay date.
        // Paidstatus stays C and both details remain.
        sync(id, "XX", "");
        bill = load("ifm_transhandlebill", id);
        assertEquals("C", bill.getString("paidstatus"));
        assertEquals("XX", bill.getString("bankpaystatus"));
        assertNull(bill.getDate("paydate"));
        assertEquals(2, rows("ifm_transdetail", "id").size());
    }

    @Test
    void writeBackDropsAStaleStatusButBooksTheJournal() throws Exception {
        // Calls the write-back branch directly with a CommonParam holding syncInfo and journalInfo
        // as JSON strings and detailIds as a comma-separated list.
        long id = payTransBill("B");
        SyncStatusInfo info = new SyncStatusInfo();
        // The roles are the reverse of sync: payBillId is cash bill 300, and the trans bill id
        // travels as the detail's pay bill entry id.
        info.setPayBillId(300L);
        info.setBankPayStatus("TS");
        info.setBatchSeqId("batch-1");
        SyncStatusDetail detail = new SyncStatusDetail();
        detail.setPayBillEntryId(id);
        info.setDetailList(Collections.singletonList(detail));
        CommonParam param = new CommonParam();
        param.put("syncInfo", SerializationUtils.toJsonString(info));
        param.put("journalInfo", SerializationUtils.toJsonString(JournalBookHelper.createJournalInfo(load("ifm_transhandlebill", id))));
        param.put("detailIds", "1,2");
        TransBillWriteBackCasService service = service("transBillWriteBackCasService");
        // The second argument is null, just as the DTXHandle stub passes it. The response is
        // expected to echo detailIds unchanged.
        CommonDtxResponse response = (CommonDtxResponse) service.execute(param, null);
        assertEquals("1,2", response.get("detailIds"));
        // The cash bill stays at billstatus C, so this TS is not applied to it, yet one journal
        // row is still written.
        assertEquals("C", load("cas_paybill", 300L).getString("billstatus"));
        assertEquals(1, rows("cas_journal", "id").size());
    }

    @Test
    void detailMatchRetriesWhileADetailIsPending() {
        long id = payTransBill("B");
        DynamicObject bill = load("ifm_transhandlebill", id);
        // A check flag that matches nothing leaves both new details unmatched, so the callback
        // throws KDBizException and the details stay at receredtype 0. Run from DTXHandle.close,
        // that exception would be caught and logged.
        bill.set("bankcheckflag", "NO-SUCH-FLAG");
        DynamicObject[] details = TransDetailService.createTransDetail(bill);
        CommonDtxResponse response = new CommonDtxResponse();
        response.put("detailIds", details[0].getLong("id") + "," + details[1].getLong("id"));
        // A single branch holding this response is wrapped the same way DTXHandle.close builds the
        // DtxResult it hands to each callback.
        DtxResult result = new DtxResult(Collections.singletonList(new DtxBranch(response)));
        assertThrows(KDBizException.class, () -> new DetailMatchDtxCallback().callback(result));
        DynamicObjectCollection pending = rows("ifm_transdetail", "id", new QFilter("receredtype", "=", "0"));
        assertEquals(2, pending.size());
    }
}
