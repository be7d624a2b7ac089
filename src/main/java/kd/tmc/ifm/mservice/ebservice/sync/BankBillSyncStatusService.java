/*
 * Service entry that takes the first string of the list as SyncStatusInfo JSON, forwards it to the
 * cas write-back through BankBillSyncStatusHelper.invokeCasService, and returns an RpcResult as
 * JSON.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;

public class BankBillSyncStatusService {

    private static final Log logger = LogFactory.getLog(BankBillSyncStatusService.class);
    /**
     * 支持支付回单状态写回
     *
     * @param paras
     * 参数list, 0:传入参数json字符串syncStatusInfo
     * @return {@link String} rpcResult json字符串
     */
    public String syncBankBillStatus(List<String> paras) {
        // 返回结果
        RpcResult recResult = new RpcResult();

        // A null or empty list skips the call and returns a default RpcResult with no message.
        if (EmptyUtil.isNoEmpty(paras)) {
            //获取接口参数
            String infoJson = paras.get(0);
            SyncStatusInfo syncStatusInfo = SerializationUtils.fromJsonString(infoJson, SyncStatusInfo.class);
            // 直连出纳写回工具类
            try {
                String resultStr = BankBillSyncStatusHelper.invokeCasService(syncStatusInfo);
                // On success the status code is left at its default, and the cas reply string is
                // carried inside the message, so callers must parse it again.
                recResult.setMessage(resultStr);
            } catch (Exception e) {
                // On failure the full stack trace becomes the message, with status ERROR.
                String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
                recResult.setStatusCode(RpcResultStatusCode.ERROR);
                recResult.setMessage(exception);
                logger.info(exception);
            }
        }
        return SerializationUtils.toJsonString(recResult);
    }

}
