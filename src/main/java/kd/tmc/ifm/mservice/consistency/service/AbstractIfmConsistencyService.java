/*
 * Base for the eventual-consistency services that turn finance bills into cash receipt or payment
 * bills and drive those bills through their workflow. execute restores the caller's user, runs the
 * subclass's doExecute, then records the ids, the transaction bill entity, the business type and
 * the trace id in the response. Subclasses set the entity names and call doRecive or doPay with
 * their push operation key. Both helpers push only the source ids that lack a downstream bill,
 * advance each bill from its current status and gather per-bill failures into one exception.
 */
package kd.tmc.ifm.mservice.consistency.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.mservice.consistency.bean.IfmConsistencyInfo;

/**
 * @Description 模块推送业务单据到现金管理，生成相关单据的最终一致性分布式服务抽象类
 */
public abstract class AbstractIfmConsistencyService extends EventualConsistencyService {

	private static final Log logger = LogFactory.getLog(AbstractIfmConsistencyService.class);
	/**
	 * Kept on the instance and returned by every execute; each successful run overwrites the same
	 * four keys.
	 */
	private CommonDtxResponse response = new CommonDtxResponse();

	@Override
	public DtxResponse execute(Object obj, Object result) {
		CommonParam param = (CommonParam) obj;
		try {
			// 设置操作人
			setCurrentUser(param);
			doExecute(param, result);
			// 分布式事务提交后与提交失败后的结果存储
			setResponse(param);
		} catch (Exception e) {
			// The business type is read back from the param the helper stored under
			// "asyncPushInfo". The exception is rethrown, so the framework sees the failure and no
			// response is recorded.
			String businessType = ((IfmConsistencyInfo)param.get("asyncPushInfo")).getBusinessType();
			logger.error("场景：{}，执行分布式事务失败，错误详情：{}，traceid：{}", businessType, e.getMessage(), RequestContext.get().getTraceId());
			throw e;
		}
		return response;
	}

	/**
	 *  异步推收/付前，需要设置操作人，因为获取当前用户是从缓存中
	 */
	private void setCurrentUser(CommonParam param) {
		long currUserId = RequestContext.get().getCurrUserId();
		Object currentUser = param.get("currUserId");
		// The user is replaced only when the running context has none. For example, a context id
		// of 0 with a stored id of 1001 sets the user to "1001"; a positive context id is kept.
		if (currUserId <= 0 && EmptyUtil.isNoEmpty(currentUser)) {
			RequestContext.get().setUserId(String.valueOf(currentUser));
			logger.info("设置当前登录人{}。", currentUser);
		}
	}

	/**
	 * 存储最终一致性服务的执行结果
	 */
	private void setResponse(CommonParam param) {
		IfmConsistencyInfo asyncPushInfo = (IfmConsistencyInfo)param.get("asyncPushInfo");
		response.put("businessIdStr", SerializationUtils.toJsonString(asyncPushInfo.getBusinessIds()));
		response.put("transBillEntity", getTransBillEntity());
		response.put("businessType", asyncPushInfo.getBusinessType());
		response.put("traceId", RequestContext.get().getTraceId());
	}
	/**
	 * 获取最终一致性服务创建的交易单据对应的业务表标识 */
	public String getTransBillEntity() {
		// Services that don't override this report an empty entity in the response.
		return "";
	}

	public abstract void doExecute(CommonParam commonParams, Object lastReturn);

	/**
	 * 根据借款/付款单据，推收款单据
	 *
	 * @param asyncPushInfo 异步推送相关参数
	 * @param option 操作选项
	 * @param pushRecBillOpKey 借款/付款下推收款按钮
	 */
	protected void doRecive(IfmConsistencyInfo asyncPushInfo, OperateOption option, String pushRecBillOpKey) {
		// A mutable copy, so ids that were already pushed can be removed without touching the
		// info's list.
		Set<Object> businessIds = new HashSet<>(asyncPushInfo.getBusinessIds());
		QFilter qFilter = new QFilter("sourcebillid", QCP.in, businessIds);
		DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,sourcebillid", qFilter.toArray());
		Set<Long> sourceBillIdSet = recBills.stream().map(bill -> bill.getLong("sourcebillid")).collect(Collectors.toSet());

		// Example: for ids {1, 2} where a receipt bill already exists for 1, only {2} is left to
		// push; a repeated run pushes nothing new.
		businessIds.removeAll(sourceBillIdSet);
		if (!businessIds.isEmpty()) {
			TmcOperateServiceHelper.execOperate(pushRecBillOpKey, asyncPushInfo.getCfmEntityName(), businessIds.toArray(), option);
			// When a push happened, recBills is replaced by the receipt bills of all this run's
			// ids, newly and already pushed, in status A, B or C.
			qFilter = new QFilter("sourcebillid", QCP.in, asyncPushInfo.getBusinessIds()).and("billstatus", QCP.in, Arrays.asList("A", "B", "C"));
			recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,sourcebillid", qFilter.toArray());
		}

		// Set after the push call, so the flag reaches the submit, audit and receive operations
		// but not the push itself.
		option.setVariableValue("WF", "TRUE");
		StringBuilder builder = new StringBuilder();
		for (DynamicObject recBill : recBills) {
			List<String> operateKeys = null;
			long recBillId = recBill.getLong("id");
			long sourceBillId = recBill.getLong("sourcebillid");
			// Each status runs only the steps still missing, so a bill left in B by an earlier
			// failed run resumes at audit. Other statuses get no operations.
			switch (recBill.getString("billstatus")) {
				case "A":
					operateKeys = Arrays.asList("submit", "audit", "receivingrec");
					break;
				case "B":
					operateKeys = Arrays.asList("audit", "receivingrec");
					break;
				case "C":
					operateKeys = Collections.singletonList("receivingrec");
					break;
				default:
					operateKeys = Collections.emptyList();
			}

			// Failures are caught per bill, so one bad bill doesn't stop the others; the remaining
			// steps for that bill are skipped.
			try {
				for (String operateKey : operateKeys) {
					TmcOperateServiceHelper.execOperate(operateKey, "cas_recbill", new Object[]{recBillId}, option);
				}
			} catch (Exception e) {
				String error = String.format("receivingrec recbill error, sourcebillid: %d, recBillId: %d, error: %s", sourceBillId, recBillId, e.getMessage());
				builder.append(error).append("\n");
				logger.error(error, e);
			}
		}
		// All collected errors are thrown together after the loop, which fails the whole service
		// call.
		if (builder.length() > 0) {
			throw new KDBizException(builder.toString());
		}
	}

	/**
	 * 根据借款/付款单据，推付款单据
	 *
	 * @param asyncPushInfo 异步推送相关参数
	 * @param option 操作选项
	 * @param pushPayBillOpKey 借款/付款下推付款按钮
	 */
	protected void doPay(IfmConsistencyInfo asyncPushInfo, OperateOption option, String pushPayBillOpKey) {
		Set<Object> businessIds = new HashSet<>(asyncPushInfo.getBusinessIds());
		// Payment bills link to their sources through an entry field, so the query returns one row
		// per entry and a bill with several entries appears several times.
		QFilter qFilter = new QFilter("entry.e_sourcebillid", QCP.in, businessIds);
		DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,entry.e_sourcebillid", qFilter.toArray());
		Set<Long> sourceBillIdSet = payBills.stream().map(bill -> bill.getLong("entry.e_sourcebillid")).collect(Collectors.toSet());

		businessIds.removeAll(sourceBillIdSet);
		if (!businessIds.isEmpty()) {
			TmcOperateServiceHelper.execOperate(pushPayBillOpKey, asyncPushInfo.getCfmEntityName(), businessIds.toArray(), option);
			qFilter = new QFilter("entry.e_sourcebillid", QCP.in, asyncPushInfo.getBusinessIds()).and("billstatus", QCP.in, Arrays.asList("A", "B", "C"));
			payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus,entry.e_sourcebillid", qFilter.toArray());
		}

		option.setVariableValue("WF", "TRUE");
		StringBuilder builder = new StringBuilder();
		Set<Long> payBillIds = new HashSet<>(payBills.size());
		for (DynamicObject payBill : payBills) {
			List<String> operateKeys = null;
			long payBillId = payBill.getLong("id");
			// Skips repeated rows of the same bill so its operations run once; an error message
			// then shows the first entry's source id.
			if (!payBillIds.add(payBillId)) {
				continue;
			}
			long sourceBillId = payBill.getLong("entry.e_sourcebillid");
			switch (payBill.getString("billstatus")) {
				case "A":
					operateKeys = Arrays.asList("submit", "audit", "pay");
					break;
				case "B":
					operateKeys = Arrays.asList("audit", "pay");
					break;
				case "C":
					operateKeys = Collections.singletonList("pay");
					break;
				default:
					operateKeys = Collections.emptyList();
			}

			try {
				for (String operateKey : operateKeys) {
					TmcOperateServiceHelper.execOperate(operateKey, "cas_paybill", new Object[]{payBillId}, option);
				}
			} catch (Exception e) {
				String error = String.format("pay paybill error, sourcebillid: %d, paybillId: %d, error: %s", sourceBillId, payBillId, e.getMessage());
				builder.append(error).append("\n");
				logger.error(error, e);
			}
		}
		if (builder.length() > 0) {
			throw new KDBizException(builder.toString());
		}
	}
}
