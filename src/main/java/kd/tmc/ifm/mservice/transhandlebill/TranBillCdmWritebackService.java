/*
 * Applies paid-status writebacks from payable bills (cdm_payablebill) to transfer-handling bills
 * (ifm_transhandlebill). updatePaidStatus takes a batch mutex lock per bill id, runs
 * updateTransBill, and releases the acquired locks in a finally block. updateTransBill loads the
 * locked bills inside a transaction and checks each entry with checkUpdateLegal, using the paid
 * ids that getPaidTransIds computes once. It applies transBillPaided or transBillPaiding, then
 * saves all changed bills in one update. Results are reported by setting success and errorMsg on
 * each input entry, and the cash pay bills collected during the transaction are synced only after
 * it closes.
 */
package kd.tmc.ifm.mservice.transhandlebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.bean.TransBillUpdatePaidInfo;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.DeductionPayHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.resources.IfmMseResourceEnum;

/**
 * @description: 划款处理单 回写状态变更服务
 **/
public class TranBillCdmWritebackService {
    private final static Log logger = LogFactory.getLog(TranBillCdmWritebackService.class);
    private final static String OP_KEY = "cdmwrite";

    /**
     * Returns the same list it was given. If no lock is acquired, or updateTransBill throws,
     * setFailMsg marks every entry failed.
     */
    public List<TransBillUpdatePaidInfo> updatePaidStatus(List<TransBillUpdatePaidInfo> params) {
        String paramStr = SerializationUtils.toJsonString(params);
        logger.info("TranBillCdmWritebackService params:{}", paramStr);
        if(EmptyUtil.isEmpty(params)){
            return params;
        }
        Set<Long> transBillIds = params.stream().map(o -> o.getTransBillId()).collect(Collectors.toSet());
        // batchRequest maps each id string to whether its lock was obtained; only entries mapped
        // to true are kept as locked ids.
        Map<String, Boolean> muteLocks = MutexServiceHelper.batchRequest(transBillIds.stream().map(String::valueOf).collect(Collectors.toList()),
                "ifm_transhandlebill", OP_KEY);
        Set<Long> lockSucessIds = muteLocks.entrySet().stream().filter(o -> o.getValue())
                .map(o -> Long.valueOf(o.getKey())).collect(Collectors.toSet());

        if(EmptyUtil.isEmpty(lockSucessIds)){
            setFailMsg(params, IfmMseResourceEnum.TranBillCdmWritebackService_7.loadKDString());
            return params;
        }
        try {
            updateTransBill(params, lockSucessIds);
        }catch (Exception ex){
            logger.error(ex);
            setFailMsg(params, ExceptionUtils.getExceptionStackTraceMessage(ex));
        }finally {
            // Only the ids that were actually locked are released, so locks held by other callers
            // are not freed.
            if(EmptyUtil.isNoEmpty(lockSucessIds)) {
                MutexServiceHelper.batchRelease(lockSucessIds.stream().map(String::valueOf).collect(Collectors.toList()), "ifm_transhandlebill", OP_KEY);
            }
        }
        return params;
    }


    private void updateTransBill(List<TransBillUpdatePaidInfo> params, Set<Long> lockSucessIds){
        if(EmptyUtil.isEmpty(lockSucessIds)){
            return;
        }
        Map<Long, Long> transBillTocasMap = new HashMap<>();
        // TX.required opens a transaction scope that try-with-resources closes after the inner
        // try/catch has finished.
        try( TXHandle tx = TX.required(); ) {
            try {
                List<DynamicObject> transBillUpdates = new ArrayList<>();
                DynamicObject[] transBills = TmcDataServiceHelper.load("ifm_transhandlebill",
                        "id,billstatus,transtype,paidstatus,settletype,billno,bizdate,bankcheckflag,paydate,sourcebillentryid,sourcebillid,sourcebilltype,settletnumber",
                        new QFilter[]{new QFilter("id", "in", lockSucessIds)});
                // If two rows share an id, the merge function keeps the later one.
                Map<Long, DynamicObject> transBillMap = Arrays.stream(transBills).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (v1, v2) -> v2));
                // Computed once for the whole batch before the loop, and used later by the
                // paid-status rule in checkUpdateLegal.
                Set<Long> paidTransIds = getPaidTransIds(transBills);
                for (TransBillUpdatePaidInfo info : params) {
                    // Entries whose bill lock was not obtained fail with the same message used
                    // when no lock succeeds at all.
                    if (!lockSucessIds.contains(info.getTransBillId())) {
                        info.setSuccess(false);
                        info.setErrorMsg(IfmMseResourceEnum.TranBillCdmWritebackService_7.loadKDString());
                        logger.info("lock fail billid:{}", info.getTransBillId());
                        continue;
                    }
                    // The map returns null when the id was not loaded; checkUpdateLegal tests for
                    // that first.
                    DynamicObject transBill = transBillMap.get(info.getTransBillId());
                    String res = checkUpdateLegal(transBill, info, paidTransIds);
                    if (EmptyUtil.isNoEmpty(res)) {
                        info.setSuccess(false);
                        info.setErrorMsg(res);
                        logger.info("check fial:{}", res);
                        continue;
                    }
                    String billPaidStatus = transBill.getString("paidstatus");
                    // When the target status equals the stored one, the entry counts as a success
                    // and nothing is written.
                    if(EmptyUtil.isNoEmpty(billPaidStatus) && billPaidStatus.equals(info.getPaidStatus())){
                        info.setSuccess(true);
                        logger.info("paidstatus is same");
                        continue;
                    }
                    // checkUpdateLegal already limited the target to paying, paid or waiting.
                    // transBillPaided handles paid and transBillPaiding handles the other two, so
                    // one of them returns the bill. For example, with a target of waiting on a
                    // paid bill, transBillPaided returns null and transBillPaiding reverts the
                    // bill.
                    DynamicObject updateBill = transBillPaided(transBill, info.getPaidStatus(), info.getDraftBillno(), transBillTocasMap);
                    updateBill = EmptyUtil.isEmpty(updateBill) ? transBillPaiding(transBill, info.getPaidStatus()) : updateBill;
                    if(EmptyUtil.isNoEmpty(updateBill)) {
                        transBillUpdates.add(updateBill);
                    }
                    info.setSuccess(true);
                }
                if (EmptyUtil.isNoEmpty(transBillUpdates)) {
                    // All changed bills are written in a single update inside the transaction, so
                    // a failure here reaches the catch and rolls back the batch.
                    SaveServiceHelper.update(transBillUpdates.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // Any failure rolls back every bill in the batch and marks all entries failed,
                // including those already set to success; nothing is synced to cash below.
                tx.markRollback();
                transBillTocasMap.clear();
                logger.error(e);
                setFailMsg(params, ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        // Runs after the transaction scope has closed; each key is a transfer-handling bill id and
        // each value is the id of its cas_paybill source.
        for (Map.Entry<Long,Long> trans : transBillTocasMap.entrySet()){
            logger.info("cas writeback start paybillid:{}", trans.getValue());
            SyncStatusInfo syncStatusInfo = BankBillSyncStatusHelper.getSyncStatusInfo(trans.getKey(),trans.getValue(),"");
            BankBillSyncStatusHelper.syncPaymentBill(syncStatusInfo,null,null,true);
        }
    }

    /**
     * Used for a paying or waiting target; it returns null for any other target, which leaves the
     * bill unchanged. If the bill is currently paid, it first reverts the linked cash pay bill,
     * acceptance bill and deduction bill. It then clears the pay date, bank check flag and
     * settlement number before setting the new status.
     */
    private DynamicObject transBillPaiding(DynamicObject transBill, String paidStatus) {
        if(TransBillPaidStatusEnum.isPaying(paidStatus) || TransBillPaidStatusEnum.isWaiting(paidStatus)) {
            String billPaidStatus = transBill.getString("paidstatus");
            if(TransBillPaidStatusEnum.isPaid(billPaidStatus)){
                logger.info("billPaidStatus is paid");
                BankBillSyncStatusHelper.revertCasPayBill(transBill);
                TransBillHelper.revertPayAcceptanceBill(transBill);
                DeductionPayHelper.revertDeductionBill(transBill);
                transBill.set("paydate", null);
                transBill.set("bankcheckflag", "");
                transBill.set("settletnumber", "");
            }
            transBill.set("paidstatus", paidStatus);
            return transBill;
        } else {
            return null;
        }
    }

    /**
     * Returns null unless the target is paid. Otherwise it marks the bill paid, sets the pay date
     * to the business date and writes the deduction acceptance status. It syncs the acceptance
     * bill and records the bill's cas_paybill source in the map for syncing after the transaction,
     * then stores the draft bill number as the settlement number.
     */
    private DynamicObject transBillPaided(DynamicObject transBill, String paidStatus, String draftBillNo,
                                          Map<Long, Long> transBillTocasMap){
        if(!TransBillPaidStatusEnum.isPaid(paidStatus)){
            return null;
        }
        transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
        transBill.set("paydate", transBill.getDate("bizdate"));
        TransBillHelper.writeDeDuctionPayAccStatus(transBill);
        DynamicObject acceptBill = TransBillHelper.syncAcceptanceBill(transBill);
        if(EmptyUtil.isNoEmpty(acceptBill) && "cas_paybill".equals(acceptBill.getString("sourcebilltype"))){
            transBillTocasMap.put(transBill.getLong("id"), acceptBill.getLong("sourcebillid"));
        }
        transBill.set("settletnumber", draftBillNo);
        return transBill;
    }



    /**
     * Runs the checks in order and returns the message of the first one that fails, or an empty
     * string when all pass, which the caller treats as legal.
     */
    private String checkUpdateLegal(DynamicObject transBill, TransBillUpdatePaidInfo info, Set<Long> paidTransIds){
        if(EmptyUtil.isEmpty(transBill)){
            return IfmMseResourceEnum.TranBillCdmWritebackService_6.loadKDString(info.getBizBillId());
        }
        String paidStatus = info.getPaidStatus();
        if(!TransBillPaidStatusEnum.isPaying(paidStatus) && !TransBillPaidStatusEnum.isPaid(paidStatus) && !TransBillPaidStatusEnum.isWaiting(paidStatus)){
            return IfmMseResourceEnum.TranBillCdmWritebackService_4.loadKDString(paidStatus);
        }
        if(!BillStatusEnum.isAudit(transBill.getString("billstatus")) || !TransTypeEnum.isAgentPay(transBill.getString("transtype"))){
            return IfmMseResourceEnum.TranBillCdmWritebackService_0.loadKDString();
        }
        String tranBillPaidStatus = transBill.getString("paidstatus");
        if(TransBillPaidStatusEnum.isRefused(tranBillPaidStatus) || TransBillPaidStatusEnum.isDrawback(tranBillPaidStatus) || TransBillPaidStatusEnum.isReturnTicket(tranBillPaidStatus)){
            return IfmMseResourceEnum.TranBillCdmWritebackService_1.loadKDString(TransBillPaidStatusEnum.getName(tranBillPaidStatus));
        }
        DynamicObject settleMent = transBill.getDynamicObject("settletype");
        if(EmptyUtil.isEmpty(settleMent) || !SettleMentTypeEnum.isBankOrBusiness(settleMent.getString("settlementtype"))) {
            return IfmMseResourceEnum.TranBillCdmWritebackService_2.loadKDString();
        }
        // Example: for a paid bill with no active payable bill sourced from it, a target of paying
        // is rejected while a target of waiting is allowed.
        if(TransBillPaidStatusEnum.isPaid(tranBillPaidStatus) && !paidTransIds.contains(transBill.getLong("id")) && !TransBillPaidStatusEnum.isWaiting(paidStatus)){
            return IfmMseResourceEnum.TranBillCdmWritebackService_3.loadKDString();
        }
        // Looks for another payable bill sourced from this transfer bill, ignoring the caller's
        // own bill and any bill in status H. If one exists, the bill is already claimed and the
        // update is refused.
        DynamicObject cdmPayBill = QueryServiceHelper.queryOne("cdm_payablebill", "billno", new QFilter[]{
                new QFilter("sourcebillid", "=", transBill.getLong("id"))
                        .and("id", "!=", info.getBizBillId()).and("billstatus", "!=", "H")
        });
        if(EmptyUtil.isNoEmpty(cdmPayBill)){
            return IfmMseResourceEnum.TranBillCdmWritebackService_5.loadKDString(transBill.getString("billno"), cdmPayBill.getString("billno"));
        }
        return "";
    }

    /**
     * Returns the ids of currently paid bills that have at least one payable bill, not in status
     * H, sourced from them. All paid ids are covered by one query, and the set is empty when no
     * bill is paid.
     */
    private Set<Long> getPaidTransIds(DynamicObject[] transBills){
        Set<Long> transIds = Arrays.stream(transBills)
                .filter(o -> TransBillPaidStatusEnum.isPaid(o.getString("paidstatus")))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toSet());
        if(EmptyUtil.isEmpty(transIds)){
            return transIds;
        }
        DynamicObjectCollection cdmPayBIlls = QueryServiceHelper.query("cdm_payablebill", "sourcebillid", new QFilter[]{
                new QFilter("sourcebillid", "in", transIds).and("billstatus", "!=", "H")
        });
        return cdmPayBIlls.stream().map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
    }


    /**
     * Overwrites every entry, including entries already marked successful.
     */
    private void setFailMsg(List<TransBillUpdatePaidInfo> infos, String errorMsg) {
        for (TransBillUpdatePaidInfo info : infos){
            info.setSuccess(false);
            info.setErrorMsg(errorMsg);
        }
    }
}
