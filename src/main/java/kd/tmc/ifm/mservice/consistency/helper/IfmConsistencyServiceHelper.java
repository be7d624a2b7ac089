/*
 * Starts an eventual-consistency distributed transaction that has a named service push business
 * bills into cash management. The list overload drops calls with nothing to push, wraps the ids
 * with a payment-bill callback and hands off to the object overload. That overload opens a fresh
 * transaction and registers the service with the info and the caller's user id. If any
 * registration step fails, it marks the transaction for rollback.
 */
package kd.tmc.ifm.mservice.consistency.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IfmBillCommonHelper;
import kd.tmc.ifm.mservice.consistency.bean.IfmConsistencyInfo;
import kd.tmc.ifm.mservice.consistency.callback.PushCasBillDtxCallback;

/**
 * @Description 模块最终一致性服务帮助类
 */
public class IfmConsistencyServiceHelper {

	private static final Log logger = LogFactory.getLog(IfmConsistencyServiceHelper.class);

	/**
	 * 异步推收/推付
	 */
	public static void asyncPush(IfmConsistencyInfo asyncPushInfo) {
		String businessType = asyncPushInfo.getBusinessType();
		logger.info("asyncPush dtx start, businessType:{}, param:{}", businessType, asyncPushInfo.toString());
		// The inner catch sits inside the try-with-resources, so the rollback mark is set on the
		// handle before the handle is closed.
		try (DTXHandle dtx = DTX.requiresNew(businessType, DBRouteConst.TMC, false)) {
			try {
				CommonParam param = new CommonParam();
				param.put("asyncPushInfo", asyncPushInfo);
				//补偿处理当前用户
				param.put("currUserId", RequestContext.get().getCurrUserId());
				dtx.setBusinessType(businessType);
				dtx.setBusinessInfo(asyncPushInfo.getBusinessIdStr());
				dtx.register(TmcAppEnum.TMC.getValue(), TmcAppEnum.IFM.getValue(), asyncPushInfo.getServiceName(), param);
				// A callback is attached only when the info asks for one; the list overload always
				// supplies one.
				if (asyncPushInfo.needCallback()) {
					dtx.setCallback(TmcAppEnum.IFM.getValue(), asyncPushInfo.getCallback());
				}
			} catch (Exception e) {
				// 注册失败时回滚分布式事务
				dtx.markRollback();
				logger.error("asyncPush dtx error,{}", e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * 异步推单据
	 * @param businessType 业务类型
	 * @param serviceName 分布式服务名称
	 * @param businessIds 待推收/付借款/单据id集合
	 */
	public static void asyncPush(String businessType, String serviceName, List<Object> businessIds) {
		// 推至现金管理
		if (!IfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue()) || !EmptyUtil.isNoEmpty(businessIds)) {
			// Returns without opening a transaction when the cash-management app is not set up or
			// the id list is empty.
			return;
		}
		IfmConsistencyInfo consistencyInfo = IfmConsistencyInfo.build(businessType, serviceName, businessIds).setCallback(new PushCasBillDtxCallback());
		asyncPush(consistencyInfo);
	}
}
