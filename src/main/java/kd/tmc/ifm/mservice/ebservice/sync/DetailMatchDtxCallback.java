/*
 * Distributed-transaction callback for syncPaymentBill. It reads the comma-joined detail ids from
 * the first branch's response and matches those internal transaction details in a new local
 * transaction. It then throws if any of them is still in the Pending receive state, so the caller
 * is told to retry.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.TransDetailHelper;

/**
 * Description 内部金融明细自动匹配后面的回调处理
 */
public class DetailMatchDtxCallback implements DTXCallback {

    private static Log logger = LogFactory.getLog(DetailMatchDtxCallback.class);

    @Override
    public void callback(DtxResult dtxResult) {
        logger.info("detail match start");
        // Only the first branch is read; a null or empty branch list, or a missing response, ends
        // the callback without matching.
        List<DtxBranch> branchList = dtxResult.getBranchList();
        if (EmptyUtil.isEmpty(branchList)) {
            return;
        }
        DtxResponse dtxResponse = branchList.get(0).getDtxResponse();
        if (dtxResponse == null) {
            return;
        }
        // The cast assumes the branch returned a CommonDtxResponse carrying a "detailIds" entry.
        CommonDtxResponse response = (CommonDtxResponse) dtxResponse;
        Object detailIds = response.get("detailIds");
        logger.info("detail match detailids:{}", detailIds);
        if (EmptyUtil.isNoEmpty(detailIds)) {
            // "101,102" splits into [101, 102]; a part that is not a number makes parseLong throw.
            List<Long> transDetailIds = Arrays.stream(((String) detailIds).split(","))
                .map(Long::parseLong).collect(Collectors.toList());
            // Matching commits in its own transaction before the pending check below, so an
            // exception thrown by that check does not undo the matching already done.
            try (TXHandle tx = TX.requiresNew()) {
                try{
                    TransDetailHelper.matchBillByBankCheckFlag(transDetailIds,true);
                }catch (Exception e){
                    tx.markRollback();
                    throw e;
                }
            }
            // After matching, any of these details still marked Pending means matching was
            // incomplete, and the localized error asks the user to try again.
            boolean isPending = QueryServiceHelper.exists("ifm_transdetail",
                new QFilter[] {
                new QFilter("id","in",transDetailIds),
                new QFilter("receredtype","=", ReceredtypeEnum.Pending.getValue())});
            if (isPending){
                throw new KDBizException(ResManager.loadKDString("内部交易明细自动匹配失败，请稍后重试",
                    "DetailMatchDtxCallback_0", "tmc-ifm-mservice",new Object[0]));
            }
        }
    }
}
