/*
 * Runs as one step of an eventual-consistency transaction, reading JSON strings "syncInfo" and
 * "journalInfo" and optional "detailIds" from a CommonParam. When syncInfo is present and
 * checkRepeat passes, it pushes the payment status to BankBillSyncStatusHelper.syncBankBill. When
 * journalInfo is present, it books that single journal. It returns a response that carries
 * detailIds through unchanged. checkRepeat compares the incoming status with the transaction bill
 * as currently stored.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.helper.JournalBookHelper;

/*
 * 描述：内部付款交易处理回写cas及生成日记账
 *
 */
public class TransBillWriteBackCasService extends EventualConsistencyService implements Serializable {
	private static final long serialVersionUID = -8995502581900686688L;
	private static Log logger = LogFactory.getLog(TransBillWriteBackCasService.class);

	@Override
	public DtxResponse execute(Object param, Object extra) throws Exception {
		CommonParam commonParam = (CommonParam) param;
		String syncInfoStr = (String) commonParam.get("syncInfo");
		String journalInfo = (String) commonParam.get("journalInfo");
		// The status sync and journal booking are independent; the journal is still booked when
		// checkRepeat skips the sync.
		if (EmptyUtil.isNoEmpty(syncInfoStr)) {
			SyncStatusInfo payInfo = JSON.parseObject(syncInfoStr, SyncStatusInfo.class);
			boolean isCheck = checkRepeat(payInfo);
			if (!isCheck) {
				logger.info("checkRepeat false, paybillid:{}", payInfo.getPayBillId());
			} else {
				logger.info("cas paybill update start, journalInfo:{}", journalInfo);
				BankBillSyncStatusHelper.syncBankBill(payInfo);
			}
		}
		if (EmptyUtil.isNoEmpty(journalInfo)) {
			logger.info("cas journal start");
			JournalBookHelper.ifmBookJournal(
					Collections.singletonList(SerializationUtils.fromJsonString(journalInfo, JournalInfo.class)));
		}
		CommonDtxResponse response = new CommonDtxResponse();
		// detailIds are copied to the response as they are, only when non-empty.
		Object details = commonParam.get("detailIds");
		if (EmptyUtil.isNoEmpty(details)) {
			response.put("detailIds", details);
		}
		return response;
	}

	/**
	 * Returns false to skip the sync when the incoming status conflicts with the stored bill,
	 * looked up by the first detail's entry id.
	 */
	private boolean checkRepeat(SyncStatusInfo payInfo) {
		List<SyncStatusDetail> detailList = payInfo.getDetailList();
		if (detailList != null && detailList.size() > 0) {
			SyncStatusDetail detail = detailList.get(0);
			Long transBillId = detail.getPayBillEntryId();
			String bankPayStatus = payInfo.getBankPayStatus();
			String batchSeqId = payInfo.getBatchSeqId();
			// Without a batch sequence id no comparison is made and the sync proceeds.
			if (EmptyUtil.isEmpty(batchSeqId)) {
				return true;
			}
			DynamicObject payBill = QueryServiceHelper.queryOne("ifm_transhandlebill",
					"iscommitbe,bankpaystatus,paidstatus", new QFilter[] { new QFilter("id", "=", transBillId) });
			// A bill that cannot be found does not block the sync.
			if (EmptyUtil.isEmpty(payBill)) {
				return true;
			}
			boolean iscommitbe = payBill.getBoolean("iscommitbe");
			String bankpayBillstatus = payBill.getString("bankpaystatus");
			String paidStatus = payBill.getString("paidstatus");
			// For a committed bill, TF always passes; any other status passes only if it equals
			// the stored bankpaystatus. For example, incoming TS against a stored OF returns
			// false.
			if (iscommitbe && !BeBillStatusEnum.TF.getValue().equals(bankPayStatus)
					&& !StringUtils.equals(bankPayStatus, bankpayBillstatus)) {
				logger.info("status check false, bankPayStatus:{}, bankpayBillstatus:{}", bankPayStatus,
						bankpayBillstatus);
				return false;
			} else if (!iscommitbe) {
				// 若为银行是否提交银企为否，仅检查业务状态
				if (BeBillStatusEnum.TS.getValue().equals(bankPayStatus)
						&& !TransBillPaidStatusEnum.PAID.getValue().equals(paidStatus)) {
					// For an uncommitted bill, TS passes only if the bill is already PAID and TF
					// only if it is not PAID.
					logger.info("status check false,TS paidStatus:{}", paidStatus);
					return false;
				} else if (BeBillStatusEnum.TF.getValue().equals(bankPayStatus)
						&& TransBillPaidStatusEnum.PAID.getValue().equals(paidStatus)) {
					logger.info("status check false,TF paidStatus:{}", paidStatus);
					return false;
				}
			}
		}
		// A null or empty detail list skips all checks and returns true.
		return true;
	}

}
