/*
 * Runs after a push to the cash bills and decides whether the push is complete. It reads the
 * business ids and the transaction bill entity from the first branch's response, then looks up
 * finished cash bills for those ids. It throws a business error listing the ids that are still
 * unfinished. With no branches, no response or no ids, it returns quietly.
 */
package kd.tmc.ifm.mservice.consistency.callback;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 推送出纳收付款单后的回调：检查出纳单据是否已收/付款，未完成则抛错待平台重试
 */
public class PushCasBillDtxCallback implements DTXCallback {

	private static final Log logger = LogFactory.getLog(PushCasBillDtxCallback.class);

	@Override
	public void callback(DtxResult dtxResult) {
		List<DtxBranch> branchList = dtxResult.getBranchList();
		if (EmptyUtil.isEmpty(branchList)) {
			return;
		}
		CommonDtxResponse response = (CommonDtxResponse) branchList.get(0).getDtxResponse();
		if (response == null) {
			return;
		}
		logger.info("push cas bill callback start, businessType:{}, traceId:{}", response.get("businessType"), response.get("traceId"));
		List<Long> businessIds = JSON.parseArray((String) response.get("businessIdStr"), Long.class);
		if (EmptyUtil.isEmpty(businessIds)) {
			return;
		}
		Set<Long> finishedIds;
		// ifm_rectransbill selects receive bills matched by sourcebillid; any other value, null
		// included, selects pay bills matched on their entry's e_sourcebillid.
		if ("ifm_rectransbill".equals(response.get("transBillEntity"))) {
			// A cash bill counts as finished only when its billstatus is D.
			DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "sourcebillid",
					new QFilter("sourcebillid", QCP.in, businessIds).and("billstatus", QCP.equals, "D").toArray());
			finishedIds = recBills.stream().map(bill -> bill.getLong("sourcebillid")).collect(Collectors.toSet());
		} else {
			DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "entry.e_sourcebillid",
					new QFilter("entry.e_sourcebillid", QCP.in, businessIds).and("billstatus", QCP.equals, "D").toArray());
			finishedIds = payBills.stream().map(bill -> bill.getLong("entry.e_sourcebillid")).collect(Collectors.toSet());
		}
		// For example, ids [7, 8] with a finished bill only for 7 give "8", and the error names
		// that bill.
		String unfinishedIds = businessIds.stream().filter(id -> !finishedIds.contains(id))
				.map(String::valueOf).collect(Collectors.joining(","));
		if (!unfinishedIds.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("单据[%s]对应的出纳收付款单尚未完成收付款，请稍后重试",
					"PushCasBillDtxCallback_0", "tmc-ifm-mservice", unfinishedIds));
		}
	}
}
