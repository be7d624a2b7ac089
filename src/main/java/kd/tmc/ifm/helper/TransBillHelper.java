/*
 * Helpers around transaction bills. They build the status message sent to sync services, pick the
 * bank check flag to record, move the paid status of the linked acceptance bill and deduction
 * bills, and cancel the journal through a dispatched call. writePayAccStatus marks both linked
 * kinds PAID, while revertPayAcceptanceBill moves only the acceptance bill back to PAYING.
 */
package kd.tmc.ifm.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * 交易处理单帮助类
 */
public class TransBillHelper {

    /**
     * The one transId fills both the bank bill id and the single detail's pay bill entry id, and
     * flag becomes the detail's bank detail sequence id. The detail list is an immutable
     * one-element list.
     */
    public static SyncStatusInfo getBaseSyncStatusInfo(Long transId, Long payBillId, String status, String flag) {
        SyncStatusDetail detail = new SyncStatusDetail();
        detail.setBankDetailSeqId(flag);
        detail.setPayBillEntryId(transId);
        SyncStatusInfo syncStatusInfo = new SyncStatusInfo();
        syncStatusInfo.setBankBillId(transId);
        syncStatusInfo.setPayBillId(payBillId);
        syncStatusInfo.setBankPayStatus(status);
        syncStatusInfo.setDetailList(Collections.singletonList(detail));
        return syncStatusInfo;
    }

    /**
     * 内部金融或代理付款时取交易流水号，否则为空
     */
    public static String getBankCheckFlag(String transType, String flag, boolean isIfm) {
        // The || binds before ?:, so the flag is kept when isIfm is true or the type is agentpay.
        // For example, ("agentpay", "X", false) gives "X" and ("other", "X", false) gives "".
        return isIfm || TransTypeEnum.isAgentPay(transType) ? flag : "";
    }

    /**
     * 回写出纳的交易流水号：优先银行回写的，其次单据上的，最后给定的
     */
    public static String getBankCheckFlagToCas(DynamicObject bill, String flag, String bei) {
        // For example, an empty bei with bill flag "F1" and flag "F2" gives "F1"; if the bill flag
        // is empty too, the result is "F2".
        if (EmptyUtil.isNoEmpty(bei)) {
            return bei;
        }
        String billFlag = bill.getString("bankcheckflag");
        return EmptyUtil.isNoEmpty(billFlag) ? billFlag : flag;
    }

    public static DynamicObject syncAcceptanceBill(DynamicObject bill) {
        return setAcceptanceBillPaidStatus(bill, TransBillPaidStatusEnum.PAID.getValue());
    }

    public static void revertPayAcceptanceBill(DynamicObject bill) {
        setAcceptanceBillPaidStatus(bill, TransBillPaidStatusEnum.PAYING.getValue());
    }

    public static void writeDeDuctionPayAccStatus(DynamicObject bill) {
        DeductionPayHelper.setDeductionPaidStatus(bill, TransBillPaidStatusEnum.PAID.getValue());
    }

    public static void writePayAccStatus(DynamicObject bill) {
        syncAcceptanceBill(bill);
        writeDeDuctionPayAccStatus(bill);
    }

    /**
     * 取消出纳日记账
     */
    public static void cancelJournal(DynamicObject bill) {
        DispatchServiceHelper.invokeBizService("fi", "cas", "journalService", "cancelJournal", bill.getLong("id"));
    }

    private static DynamicObject setAcceptanceBillPaidStatus(DynamicObject bill, String paidStatus) {
        // Only bills whose sourcebilltype is ifm_payacceptancebill have an acceptance bill to
        // update; any other bill gets null and no save.
        if (!"ifm_payacceptancebill".equals(bill.getString("sourcebilltype"))) {
            return null;
        }
        DynamicObject acceptBill = BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), "ifm_payacceptancebill");
        // A missing acceptance bill is skipped, and null is returned.
        if (acceptBill != null) {
            acceptBill.set("paidstatus", paidStatus);
            SaveServiceHelper.save(new DynamicObject[]{acceptBill});
        }
        return acceptBill;
    }
}
