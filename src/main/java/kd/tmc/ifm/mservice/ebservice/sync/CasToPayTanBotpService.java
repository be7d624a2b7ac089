/*
 * Saves a batch of generated internal-finance acceptance bills with one "save" operation, and
 * reports failures as a map from each bill's source bill id to an error message. An empty map
 * means the save did not throw.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存生成的内部金融受理单
 *
 */
public class CasToPayTanBotpService {

    private static final Log logger = LogFactory.getLog(CasToPayTanBotpService.class);

    public Map<Object, String> save(DynamicObject[] payTanBills) {
        // Keys are the Long source bill ids of the acceptance bills, not the ids of the bills
        // themselves.
        Map<Object, String> errorBillIdMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(payTanBills)) {
            // Source ids are collected before the save, so they are at hand for the error map if
            // the operation throws.
            List<Long> sourceBillIds = Arrays.stream(payTanBills).map(v ->
                    v.getLong("sourcebillid")).collect(Collectors.toList());
            try{
                TmcOperateServiceHelper.execOperate("save","ifm_payacceptancebill",payTanBills, OperateOption.create(), true);
            }catch (Exception exception){
                logger.error("保存生成内部金融受理单异常", exception);
                String errMsg = String.format(ResManager.loadKDString("生成内部金融受理单失败，异常信息：%1$s",
                        "CasToPayTanBotpService_0", "tmc-ifm-mservice",new Object[0]), exception.getMessage());
                // The save is one operation for the whole batch, so a single exception marks every
                // source bill with the same message, including the exception text.
                for (Long sourceBillId : sourceBillIds) {
                    errorBillIdMap.put(sourceBillId, errMsg);
                }
            }
        }
        return errorBillIdMap;
    }



}
