/*
 * Clears out deduction bills: each incoming entry's transBillId is used as an ifm_deduction bill
 * id, and the matching bills are loaded with their status. Audited bills are unaudited, submitted
 * bills are unsubmitted, and both groups then join the saved bills in one delete call. The order
 * matters, because the reversals come first and the delete runs last. Bills in any other status,
 * and ids with no matching bill, are left untouched.
 */
package kd.tmc.ifm.mservice.transhandlebill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.bean.TransBillUpdatePaidInfo;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 抵扣预留：撤销审核、撤销提交并删除抵扣单
 **/
public class DeductionReserveService {
    private static final Log logger = LogFactory.getLog(DeductionReserveService.class);

    public void reserveDeduction(List<TransBillUpdatePaidInfo> params){
        String paramStr = SerializationUtils.toJsonString(params);
        logger.info("DeductionReserveService params:{}", paramStr);
        if (EmptyUtil.isEmpty(params)) {
            return;
        }
        // Collecting into a Set merges duplicate ids, so each bill is loaded and operated on once.
        Set<Long> deductionIds = params.stream().map(o -> o.getTransBillId()).collect(Collectors.toSet());
        DynamicObject[] deductionBills = TmcDataServiceHelper.load("ifm_deduction", "id,billstatus", new QFilter[]{
                new QFilter("id", "in", deductionIds)
        });
        // The three filters split the loaded bills by status; a bill whose status is none of
        // audit, submit or save lands in no set.
        Set<Long> deductionAuditIds = Arrays.stream(deductionBills)
                .filter(o -> BillStatusEnum.isAudit(o.getString("billstatus")))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> deductionSubmitIds = Arrays.stream(deductionBills)
                .filter(o -> BillStatusEnum.isSubmit(o.getString("billstatus")))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> deductionSaveIds = Arrays.stream(deductionBills)
                .filter(o -> BillStatusEnum.isSave(o.getString("billstatus")))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(deductionAuditIds)){
            TmcOperateServiceHelper.execOperate("unaudit", "ifm_deduction", deductionAuditIds.toArray(), OperateOption.create());
            // Adding the unaudited ids to the save set brings them into the final delete call.
            deductionSaveIds.addAll(deductionAuditIds);
            logger.info("unaudit success, ids:{}", deductionAuditIds.stream().map(String::valueOf).collect(Collectors.joining("、")));
        }
        if (EmptyUtil.isNoEmpty(deductionSubmitIds)){
            TmcOperateServiceHelper.execOperate("unsubmit", "ifm_deduction", deductionSubmitIds.toArray(), OperateOption.create());
            // Unsubmitted bills are likewise queued for the same delete call.
            deductionSaveIds.addAll(deductionSubmitIds);
            logger.info("unsubmit success, ids:{}", deductionSubmitIds.stream().map(String::valueOf).collect(Collectors.joining("、")));
        }
        // The delete runs last, after both reversals, on the original saved bills plus every
        // reverted one.
        if (EmptyUtil.isNoEmpty(deductionSaveIds)){
            TmcOperateServiceHelper.execOperate("delete", "ifm_deduction", deductionSaveIds.toArray(), OperateOption.create());
            logger.info("delete success, ids:{}", deductionSaveIds.stream().map(String::valueOf).collect(Collectors.joining("、")));
        }
    }
}
