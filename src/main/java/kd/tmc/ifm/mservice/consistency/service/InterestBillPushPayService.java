/*
 * Turns interest bills into cash payment bills and drives them to paid through the base payment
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
 * @Description 付息单下推付款单/付款交易处理最终一致性服务类
 */
public class InterestBillPushPayService extends AbstractIfmConsistencyService {

	private static Log logger = LogFactory.getLog(InterestBillPushPayService.class);

	@Override
	public void doExecute(CommonParam commonParam, Object lastReturn) {
		logger.info("付息单下推付款单和付款交易处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParam));
		IfmConsistencyInfo asyncPushInfo = (IfmConsistencyInfo) commonParam.get("asyncPushInfo");
		OperateOption option = OperateOption.create();
		// Both flags ride on the one option passed to the push and to every later submit, audit
		// and pay call.
		option.setVariableValue("settleautopush", "true");
		option.setVariableValue("isLock", "true");
		// The push operation genpaybill runs on the entity named here.
		asyncPushInfo.setCfmEntityName("cfm_interestbill");
		asyncPushInfo.setIfmEntityName("ifm_interestbill");
		// 根据付息单，推付款单
		doPay(asyncPushInfo, option, "genpaybill");
		logger.info("付息单下推付款单成功。");
	}

	/**
	 * 获取最终一致性服务创建的交易单据对应的业务表标识
	 */
	@Override
	public String getTransBillEntity() {
		return "ifm_transhandlebill";
	}
}
