/*
 * Turns repayment bills into cash payment bills and drives them to paid through the base payment
 * flow, reporting ifm_transhandlebill as the transaction bill entity.
 */
package kd.tmc.ifm.mservice.consistency.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.ifm.mservice.consistency.bean.IfmConsistencyInfo;

/**
 * @Description 还款单下推付款单/付款交易处理最终一致性服务类
 */
public class RePaymenBillPushPayService extends AbstractIfmConsistencyService {

	private static final Log logger = LogFactory.getLog(RePaymenBillPushPayService.class);


	@Override
	public void doExecute(CommonParam commonParams, Object lastReturn) {
		logger.info("还款单下推付款单和付款交易处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParams));
		IfmConsistencyInfo asyncPushInfo = (IfmConsistencyInfo) commonParams.get("asyncPushInfo");
		OperateOption option = OperateOption.create();
		// Same flags as the interest service, carried by the one option into the push and every
		// later payment-bill operation.
		option.setVariableValue("settleautopush", "true");
		option.setVariableValue("isLock", "true");
		// The push operation caspaysaveandpush runs on the entity named here.
		asyncPushInfo.setCfmEntityName("cfm_repaymentbill");
		asyncPushInfo.setIfmEntityName("ifm_repaymentbill");
		// 根据还款单，推付款单
		doPay(asyncPushInfo, option, "caspaysaveandpush");
		logger.info("还款单下推付款单成功。");
	}

	/**
	 * 获取最终一致性服务创建的交易单据对应的业务表标识
	 */
	@Override
	public String getTransBillEntity() {
		return "ifm_transhandlebill";
	}

}
