/*
 * Pushes deposit interest settlement bills into cash receipt bills and runs them to received
 * through the base class's receipt flow.
 */
package kd.tmc.ifm.mservice.consistency.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.ifm.mservice.consistency.bean.IfmConsistencyInfo;

/**
 * @Description 存款结息处理单下推收款单/收款交易处理最终一致性服务类
 */
public class CurrentIntPushRecService extends AbstractIfmConsistencyService {

	private static Log logger = LogFactory.getLog(CurrentIntPushRecService.class);

	@Override
	public void doExecute(CommonParam commonParams, Object lastReturn) {
		logger.info("存款结息记账处理下推收款处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParams));
		IfmConsistencyInfo asyncPushInfo = (IfmConsistencyInfo) commonParams.get("asyncPushInfo");
		OperateOption option = OperateOption.create();
		// Both entity names are the same settlement bill, and the push runs on it with
		// "pushandsaverec". Unlike the loan service, no settleautopush flag is set.
		asyncPushInfo.setCfmEntityName("ifm_currentintbill");
		asyncPushInfo.setIfmEntityName("ifm_currentintbill");
		// 根据结息处理单，推收款单
		doRecive(asyncPushInfo, option, "pushandsaverec");
		logger.info("存款结息记账处理下推收款单成功。");
	}

	/**
	 * 获取最终一致性服务创建的交易单据对应的业务表标识
	 */
	@Override
	public String getTransBillEntity() {
		return "ifm_rectransbill";
	}
}
