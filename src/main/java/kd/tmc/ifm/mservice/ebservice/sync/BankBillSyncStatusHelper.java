/*
 * Writes the internal-finance payment result back to the cashier (cas) payment bill, either inside
 * a distributed transaction or by a direct service call. syncPaymentBill packs the optional sync
 * info, journal info and detail ids into string parameters. It registers them as a branch on the
 * "transBillWriteBackCasService" service, with DetailMatchDtxCallback to match transaction details
 * afterwards. syncBankBill and revertCasPayBill both go through invokeCasService, then parse the
 * JSON reply as a SyncStatusResult and turn a rollback code into a KDBizException. getCasPayBillId
 * and revertCasPayBill walk the same source-bill links from a transaction bill to its payment
 * bill.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * @description 付款单状态同步出纳的工具类
 */
public class BankBillSyncStatusHelper {

    private static final Log logger = LogFactory.getLog(BankBillSyncStatusHelper.class);

    //在分布式事务中同步付款单状态到出纳，并在回调中匹配交易明细
    public static void syncPaymentBill(SyncStatusInfo syncStatusInfo, JournalInfo journalInfo, List<Long> details,
                                       boolean isPay) {
        // syncStatusInfo may be null here because each of the three inputs is optional, so the log
        // guards it.
        logger.info("syspaymentbill dtx start, paybankid:{}", syncStatusInfo == null ? null : syncStatusInfo.getBankBillId());
        // 开启分布式事务，保证写回出纳的一致性
        try (DTXHandle dtx = DTX.requiresNew("sync_caspaybill", DBRouteConst.TMC, true)) {
            try {
                CommonParam param = new CommonParam();
                // A set is used so that when the bank bill id and the journal's source bill id are
                // the same, the business keys hold it once; a HashSet gives no fixed order for
                // billIdList.
                Set<String> bizBillIds = new HashSet<>();
                if (syncStatusInfo != null) {
                    bizBillIds.add(String.valueOf(syncStatusInfo.getBankBillId()));
                    logger.info("syspaymentbill dtx payid:{}", syncStatusInfo.getPayBillId());
                    param.put("syncInfo", SerializationUtils.toJsonString(syncStatusInfo));
                }
                if (details != null) {
                    // The ids are joined as text, so [101, 102] becomes "101,102", and an empty
                    // list gives an empty string; the callback splits a "detailIds" value in this
                    // same comma-joined form.
                    param.put("detailIds", details.stream()
                        .map(String::valueOf).collect(Collectors.joining(",")));
                }
                if (journalInfo != null) {
                    bizBillIds.add(String.valueOf(journalInfo.getSourceBillId()));
                    param.put("journalInfo", SerializationUtils.toJsonString(journalInfo));
                }
                // 是否支付，否就是收款
                param.put("ispay", String.valueOf(isPay));
                dtx.setBusinessType("sync_caspaybill");
                List<String> billIdList = bizBillIds.stream().collect(Collectors.toList());
                dtx.setBusinessInfo(billIdList);
                // The branch is keyed by the collected bill ids, and the callback is attached to
                // the same handle before the transaction closes.
                dtx.register("tmc", TmcAppEnum.IFM.getValue(), "transBillWriteBackCasService", param, null, billIdList);
                dtx.setCallback(TmcAppEnum.IFM.getValue(), new DetailMatchDtxCallback());
            } catch (Exception e) {
                // Marking rollback before rethrowing makes the closing handle roll back the branch
                // registration instead of committing a partial one.
                dtx.markRollback();
                logger.error("syspaymentbill dtx error");
                throw e;
            }
        }
        logger.info("syspaymentbill dtx end");
    }

    /**
     * Builds the base info with status TS, then overwrites every detail's status message with one
     * localized success text.
     */
    public static SyncStatusInfo getSyncStatusInfo(Long transBillid, Long payBillId, String bankCheckFlag) {
        SyncStatusInfo syncStatusInfo = TransBillHelper.getBaseSyncStatusInfo(transBillid, payBillId,
            BeBillStatusEnum.TS.getValue(), bankCheckFlag);
        List<SyncStatusDetail> detailList = syncStatusInfo.getDetailList();
        for (SyncStatusDetail detail : detailList) {
            detail.setEbStatusMsg(ResManager.loadKDString("内部金融付款成功", "BankBillSyncStatusHelper_0",
                "tmc-ifm-mservice", new Object[0]));
        }
        return syncStatusInfo;
    }

    public static void syncBankBill(SyncStatusInfo syncStatusInfo) {
        // A null or empty reply is treated as success and returns without error.
        String resultStr = invokeCasService(syncStatusInfo);
        // 解析返回结果
        if (EmptyUtil.isNoEmpty(resultStr)) {
            SyncStatusResult rpcResult = JSON.parseObject(resultStr, SyncStatusResult.class);
            // Only ROLLBACK throws here; ERROR or any other code returns normally, unlike
            // revertCasPayBill. The trace id is logged first to tie the failure to this request.
            if (rpcResult.getStatusCode() == EBResultStatusCode.ROLLBACK) {
                logger.info("casEbService result traceid:{}", RequestContext.get().getTraceId());
                logger.info("cas paybillid:{}", syncStatusInfo.getPayBillId());
                throw new KDBizException(rpcResult.getErrMsg());
            }
        }
    }

    // 调用cas 并返回结果
    public static String invokeCasService(SyncStatusInfo syncStatusInfo) {
        // The source type is set on the caller's own object before it is serialized, so the caller
        // sees the change too.
        syncStatusInfo.setSourceType("ifm_transhandlebill");
        String info = SerializationUtils.toJsonString(syncStatusInfo);
        logger.info("同步出纳付款单参数对象syncStatusInfo：{}", info);
        // Calls the cas casEbService.syncBankBillStatus with the target entity name "cas_paybill"
        // and the JSON text, and expects a string reply.
        String resultStr = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "casEbService",
            "syncBankBillStatus", new Object[] {"cas_paybill", info});
        logger.info("同步出纳付款单返回结果casEbService:{}", resultStr);
        return resultStr;
    }

    // 通过受理单关联出纳付款单
    // ifm_transhandlebill -> ifm_payacceptancebill -> cas_paybill
    public static long getCasPayBillId(DynamicObject transBill) {
        // Returns 0 when the transaction bill did not come from an acceptance bill, when that bill
        // cannot be loaded, or when the acceptance bill did not come from cas_paybill; 0 means "no
        // linked payment bill".
        if (!"ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))) {
            return 0L;
        }
        DynamicObject payAcceptBill = BusinessDataServiceHelper.loadSingle(transBill.get("sourcebillid"),
                "ifm_payacceptancebill", "sourcebillid,sourcebilltype");
        if (!EmptyUtil.isEmpty(payAcceptBill)
                && "cas_paybill".equals(payAcceptBill.getString("sourcebilltype"))) {
            return payAcceptBill.getLong("sourcebillid");
        }
        return 0L;
    }

    public static void revertCasPayBill(DynamicObject transBill) {
        if (!"ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))) {
            return;
        }
        Long acceptBillId = transBill.getLong("sourcebillid");
        // Only the two source fields are queried, by the acceptance bill id taken from the
        // transaction bill.
        DynamicObject acceptBill = QueryServiceHelper.queryOne("ifm_payacceptancebill", "sourcebillid, sourcebilltype",
                new QFilter[] {new QFilter("id", "=", acceptBillId)});
        // Only an acceptance bill from cas_paybill with a positive source id has an upstream
        // payment bill; otherwise nothing is written back.
        if (acceptBill != null && "cas_paybill".equals(acceptBill.getString("sourcebilltype"))
                && acceptBill.getLong("sourcebillid") > 0) {
            Long payBillId = acceptBill.getLong("sourcebillid");

            // 组装参数
            SyncStatusInfo syncStatusInfo = TransBillHelper.getBaseSyncStatusInfo(transBill.getLong("id"),
                    payBillId, BeBillStatusEnum.TF.getValue(), "");
            // Status TF and an empty bank check flag are passed, unlike getSyncStatusInfo, which
            // uses TS.
            logger.info("writeback cas info:{}", SerializationUtils.toJsonString(syncStatusInfo));

            String resultStr = "";
            // The call runs in its own new transaction. An exception is logged, marks that
            // transaction for rollback and leaves resultStr empty, so the check below throws
            // nothing in that case.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    resultStr = invokeCasService(syncStatusInfo);
                    logger.info("writeback cas result:{}", resultStr);
                } catch (Exception e) {
                    logger.error(e);
                    tx.markRollback();
                }
            }

            // 解析返回结果
            if (EmptyUtil.isNoEmpty(resultStr)) {
                SyncStatusResult rpcResult = JSON.parseObject(resultStr, SyncStatusResult.class);
                // Both ROLLBACK and ERROR raise the cas error message to the caller.
                if (rpcResult.getStatusCode() == EBResultStatusCode.ROLLBACK
                        || rpcResult.getStatusCode() == EBResultStatusCode.ERROR) {
                    throw new KDBizException(rpcResult.getErrMsg());
                }
            }
        }
    }

}
