/*
 * Turns loan bills into cash receipt bills and drives them to received through the base receipt
 * flow, reporting ifm_rectransbill as the transaction bill entity.
 */
package kd.tmc.ifm.mservice.consistency.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.ifm.mservice.consistency.bean.IfmConsistencyInfo;

/**
 * @Description 放款单下推收款单/收款交易处理最终一致性服务类
 */
public class LoanBillPushRecService extends AbstractIfmConsistencyService {

	private static Log logger = LogFactory.getLog(LoanBillPushRecService.class);

	@Override
	public void doExecute(CommonParam commonParams, Object lastReturn) {
		logger.info("放款单下推收款处理最终一致性服务类：参数{}", SerializationUtils.toJsonString(commonParams));
		IfmConsistencyInfo asyncPushInfo = (IfmConsistencyInfo) commonParams.get("asyncPushInfo");
		OperateOption option = OperateOption.create();
		// The flag rides on the one option used for the push and for every later receipt-bill
		// operation; unlike the payment services, no isLock flag is set.
		option.setVariableValue("settleautopush", "true");
		asyncPushInfo.setCfmEntityName("cfm_loanbill");
		asyncPushInfo.setIfmEntityName("ifm_loanbill");
		// 根据放款单，推收款单
		doRecive(asyncPushInfo, option, "genrecbill");
		logger.info("放款单下推收款处理成功。");
	}

	/**
	 * 获取最终一致性服务创建的交易单据对应的业务表标识
	 */
	@Override
	public String getTransBillEntity() {
		return "ifm_rectransbill";
	}
}
