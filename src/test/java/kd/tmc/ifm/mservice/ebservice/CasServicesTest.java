/*
 * Drives the cash-bill relay service and the acceptance-bill save service through their public
 * entry points, then reloads the stored rows to check the effects. Rows are created and read back
 * through the inherited helpers store, load and rows. The relay helper parses two layers of
 * result: the RpcResult returned by syncBankBillStatus, and the SyncStatusResult carried as JSON
 * in that result's message.
 */
package kd.tmc.ifm.mservice.ebservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.ifm.IfmTestSupport;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusService;
import kd.tmc.ifm.mservice.ebservice.sync.CasToPayTanBotpService;

class CasServicesTest extends IfmTestSupport {

    /**
     * The outer RpcResult must report SUCCESS even when the relay itself fails. For a cash bill
     * that does not exist, only the inner SyncStatusResult carries ERROR, so callers check that
     * inner code.
     */
    private static SyncStatusResult relay(long casPayBillId) {
        String info = SerializationUtils.toJsonString(TransBillHelper.getBaseSyncStatusInfo(100L, casPayBillId, "TS", "BEI-7"));
        BankBillSyncStatusService service = service("bankBillSyncStatusService");
        RpcResult result = JSON.parseObject(service.syncBankBillStatus(Collections.singletonList(info)), RpcResult.class);
        assertEquals(RpcResultStatusCode.SUCCESS, result.getStatusCode());
        return JSON.parseObject(result.getMessage(), SyncStatusResult.class);
    }

    @Test
    void relaysBankStatusToCash() {
        // A cash bill stored at billstatus C is expected to move to D and to take the check flag
        // BEI-7 that relay passes.
        long casBill = store("cas_paybill", "billstatus", "C");
        assertEquals(EBResultStatusCode.SUCCESS, relay(casBill).getStatusCode());
        assertEquals("D", load("cas_paybill", casBill).getString("billstatus"));
        assertEquals("BEI-7", load("cas_paybill", casBill).getString("bankcheckflag"));
    }

    @Test
    void relayAnswersEmptyListAndMissingCashBill() {
        BankBillSyncStatusService service = service("bankBillSyncStatusService");
        // An empty list is not an error. The outer result is SUCCESS with a null message, so there
        // is no inner result to parse, which is why relay is not used here.
        RpcResult empty = JSON.parseObject(service.syncBankBillStatus(Collections.emptyList()), RpcResult.class);
        assertEquals(RpcResultStatusCode.SUCCESS, empty.getStatusCode());
        assertNull(empty.getMessage());
        // Id 999 is expected to match no cash bill, which drives the inner ERROR path.
        assertEquals(EBResultStatusCode.ERROR, relay(999L).getStatusCode());
    }

    @Test
    void savesAcceptanceBillsFromCash() {
        DynamicObject bill = new DynamicObject("ifm_payacceptancebill");
        bill.set("sourcebillid", 300L);
        bill.set("sourcebilltype", "cas_paybill");
        CasToPayTanBotpService service = service("casToPayTanBotpService");
        // An empty return from save is taken to mean no bill was refused.
        assertTrue(service.save(new DynamicObject[] {bill}).isEmpty());
        // The new row is expected to start at billstatus A, although the input object set no
        // status.
        DynamicObject saved = rows("ifm_payacceptancebill", "billstatus,sourcebillid").get(0);
        assertEquals(300L, saved.getLong("sourcebillid"));
        assertEquals("A", saved.getString("billstatus"));
    }
}
