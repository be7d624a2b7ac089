/*
 * Processes a bank payment status callback for an internal payment transaction bill
 * ("ifm_transhandlebill") in two stages. In a new transaction, doSyncStatusMainProcess copies the
 * bank status onto the loaded bill, transBillPaysuccess creates transaction details on success or
 * reverses journal, details and source bills on a refund, and the bill is saved. After that
 * commits, a second stage builds a status copy for the source payment bill (only when the source
 * is a payment acceptance bill) and a journal entry (only on TS), and hands both to
 * BankBillSyncStatusHelper.syncPaymentBill. Exceptions in either stage are not rethrown; they come
 * back as a ROLLBACK result carrying the stack trace.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.sync.IPayBillSyncStatusService;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.helper.DeductionPayHelper;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
* <p>
* 银行付款单同步状态接口，用于处理内部付款处理单和业务单据同步状态回调
*/
public class TransBillSyncStatusService implements IPayBillSyncStatusService {
	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(TransBillSyncStatusService.class);

	/**
	 * 参数：SyncStatusInfo info 银行同步状态数据;
	 * 返回：SyncStatusResult 同步结果;
	 */
	@Override
	public SyncStatusResult syncStatus(SyncStatusInfo info) {
		logger.info("内部付款交易处理单同步状态参数：{}", SerializationUtils.toJsonString(info));
		// 返回结果，默认成功
		SyncStatusResult result = new SyncStatusResult();
		// The result stays SUCCESS unless one of the two catch blocks replaces it.
		result.setStatusCode(EBResultStatusCode.SUCCESS);
		Long payBillId = info.getPayBillId();
		DynamicObject transBill = BusinessDataServiceHelper.loadSingle(payBillId, "ifm_transhandlebill");
		String transType = transBill.getString("transtype");
		// 银行付款单同步交易处理单银企联交易流水号 bankcheckflag
		String bankCheckFlag = GenBankcheckCode.genCode();
		// Stays null unless a first TS on a bill whose source is a payment acceptance bill creates
		// transaction details.
		List<Long> transDetailIds = null;
		// 独立事务
		try (TXHandle tx = TX.requiresNew();) {
			try {
				// 简要流程： 1.修改交易处理单付款状态 2.创建或删除交易流水 3.保存交易处理单
				String paidStatus = transBill.getString("paidstatus");
				String beiBankCheckFlag = doSyncStatusMainProcess(info, transBill);
				transDetailIds = transBillPaysuccess(transBill, paidStatus, info.getBankPayStatus(), bankCheckFlag,
						beiBankCheckFlag);
				SaveServiceHelper.save(new DynamicObject[] { transBill });
			} catch (Exception e) {
				// Discards the save and every change made inside this transaction, and the early
				// return skips the writeback stage entirely.
				tx.markRollback();
				// 转义异常信息
				result.setErrMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
				// 返回银行同步数据错误
				result.setStatusCode(EBResultStatusCode.ROLLBACK);
				return result;
			}
		}
		logger.info("update transbill success");
		// A failure here is also reported as ROLLBACK, yet the bill update above has already
		// committed and is not undone.
		try {
			// 回写付款单并生成日记账
			String sourceBillType = transBill.getString("sourcebilltype");
			SyncStatusInfo syncInfo = null;
			JournalInfo journalInfo = null;
			// For any other source type syncInfo stays null and only the journal and detail ids
			// are passed on.
			if ("ifm_payacceptancebill".equals(sourceBillType)) {
				// 只有业务单据类型为付款申请单时需要回写
				long casPayBillId = BankBillSyncStatusHelper.getCasPayBillId(transBill);
				if (BeBillStatusEnum.TS.getValue().equals(info.getBankPayStatus())) {
					// The bill's beibankcheckflag is read after the first stage stored it, so this
					// uses the value just written.
					String bankCheckBei = TransBillHelper.getBankCheckFlag(transType,
							transBill.getString("beibankcheckflag"), false);
					String bankCheckFlagToCas = TransBillHelper.getBankCheckFlagToCas(transBill, bankCheckFlag,
							bankCheckBei);
					logger.info("to cas bankcheckflage:{}", bankCheckFlagToCas);
					syncInfo = getSyncStatusInfo(info, bankCheckFlagToCas, casPayBillId,
							transBill.getDate("commitbetime"));
				} else {
					// 不是TS，回写银行付款状态，不带交易流水号
					logger.info("pay not success");
					syncInfo = getSyncStatusInfo(info, "", casPayBillId, transBill.getDate("commitbetime"));
				}
			}
			// A journal entry is built only on TS; on any other status journalInfo is null.
			if (BeBillStatusEnum.TS.getValue().equals(info.getBankPayStatus())) {
				journalInfo = JournalBookHelper.createJournalInfo(transBill);
			}
			BankBillSyncStatusHelper.syncPaymentBill(syncInfo, journalInfo, transDetailIds, true);
		} catch (Exception e) {
			// 转义异常信息
			result.setErrMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
			// 返回银行同步数据错误
			result.setStatusCode(EBResultStatusCode.ROLLBACK);
		}
		return result;

	}

	/**
	 * @param transBill    交易处理单DY
	 * @param paidstatus   付款状态
	 * @param BankPayState 银行付款状态
	 * @return 需要回写的交易流水ID，无需回写时为null
	 */

	private List<Long> transBillPaysuccess(DynamicObject transBill, String paidstatus, String BankPayState,
			String bankCheckFlag, String beiBankCheckFlag) {
		// Three cases act: TS on a bill not yet PAID sets the flags, updates the payment
		// acceptance statuses and creates details; TS on a PAID bill only logs; TF on a PAID bill
		// undoes journal, details and source bills. Every other pair, for example TF on a PAYING
		// bill, changes nothing here and returns null.
		if (BeBillStatusEnum.TS.getValue().equals(BankPayState)) {
			// 若“内部付款处理单”付款状态已“已付款”，不再重复执行
			if (!TransBillPaidStatusEnum.PAID.getValue().equals(paidstatus)) {
				String transType = transBill.getString("transtype");
				transBill.set("bankcheckflag", bankCheckFlag);
				String ifmBankCheckFlag = TransBillHelper.getBankCheckFlag(transType, beiBankCheckFlag, true);
				transBill.set("beibankcheckflag", ifmBankCheckFlag);
				// 处理内部付款交易处理单内所有付款处理单的状态
				TransBillHelper.writePayAccStatus(transBill);
				// Returns detail ids only when the source is a payment acceptance bill, otherwise
				// null.
				return createTransDetail(transBill);
			} else {
				logger.info("内部付款交易处理单已付款,不再重复执行，单据ID：{}", transBill.getPkValue());
			}
		} else if (BeBillStatusEnum.TF.getValue().equals(BankPayState)
				&& TransBillPaidStatusEnum.PAID.getValue().equals(paidstatus)) {
			// 退票逻辑
			// 取消生成的日记账
			TransBillHelper.cancelJournal(transBill);
			// 删除生成的交易流水
			TransDetailService.asyncDeleteTransDetail(transBill);
			// 修改付款申请单状态
			TransBillHelper.revertPayAcceptanceBill(transBill);
			// 反写抵扣业务单据
			DeductionPayHelper.revertDeductionBill(transBill);
		}
		return null;
	}

	/**
	 * 处理内部付款处理单同步状态过程
	 *
	 * @param info          银行同步状态数据
	 * @param tempTransBill 内部付款处理单对象
	 */
	protected String doSyncStatusMainProcess(SyncStatusInfo info, DynamicObject tempTransBill) {
		logger.info("-------执行内部交易付款单同步状态主流程: SyncStatusInfo = "
				+ SerializationUtils.toJsonString(info));

		// Precondition: the bill must have been committed to the bank. Otherwise the
		// KDBizException is caught in syncStatus and the transaction is rolled back.
		if (!tempTransBill.getBoolean("iscommitbe")) {
			logger.info("--银行付款单同步状态失败（付款交易处理单是否提交银企为否，不支持同步付款状态；traceid：{}", RequestContext.get().getTraceId());
			throw new KDBizException(ResManager.loadKDString("付款交易处理单[%s]是否提交银企的值为否，不支持银行付款单同步付款状态",
					"TransBillSyncStatusService_0", "tmc-ifm-mservice",
					tempTransBill.getString("billno")));
		}

		// Only the first detail is read; an empty list makes get(0) throw, which syncStatus turns
		// into ROLLBACK.
		SyncStatusDetail infoDetail = info.getDetailList().get(0);
		String bankpaystate = info.getBankPayStatus(); // 银行付款状态
		String beiBankCheckFlag = infoDetail.getBankDetailSeqId(); // 银企同步交易流水单号
		String bankReturnMsg = infoDetail.getEbStatusMsg(); // 银企返回信息

		// OF and OP only clear the two check flags; paidstatus, bankpaystatus and paydate keep
		// their values.
		if (BeBillStatusEnum.OF.getValue().equals(bankpaystate)
				|| BeBillStatusEnum.OP.getValue().equals(bankpaystate)) {
			// 更新同步银企交易流水号为空
			tempTransBill.set("bankcheckflag", null);
			tempTransBill.set("beibankcheckflag", null);// 被银行回写交易流水号
		} else if (BeBillStatusEnum.TS.getValue().equals(bankpaystate)) { // 银行成功
			tempTransBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue()); // 付款状态
			tempTransBill.set("paydate", new Date()); // 付款日期
			// 保存银行付款状态在内部付款交易处理单中
			tempTransBill.set("bankpaystatus", bankpaystate);
			tempTransBill.set("bankreturnmsg", bankReturnMsg);
			// 更新被银行回写交易流水号
			if (beiBankCheckFlag != null && beiBankCheckFlag.trim().length() > 0) {
				tempTransBill.set("beibankcheckflag", beiBankCheckFlag);
			}
			// 写出纳
			tempTransBill.set("cashier", RequestContext.get().getCurrUserId());

		} else if (BeBillStatusEnum.TF.getValue().equals(bankpaystate)) {
			// 清空bankcheckflag
			tempTransBill.set("paidstatus", TransBillPaidStatusEnum.PAYING.getValue()); // 付款状态
			tempTransBill.set("paydate", null); // 付款日期

			// 保存银行付款状态在内部付款交易处理单中
			tempTransBill.set("bankpaystatus", bankpaystate);
			tempTransBill.set("bankreturnmsg", bankReturnMsg);
			tempTransBill.set("bankcheckflag", null);
			tempTransBill.set("beibankcheckflag", null);
			// 修改出纳
			tempTransBill.set("cashier", null);
		} else { // 处理银行返回其它状态，仅更新银行返回状态
			tempTransBill.set("bankcheckflag", null);
			tempTransBill.set("beibankcheckflag", null);// 被银行回写交易流水号
			tempTransBill.set("bankpaystatus", bankpaystate);
			tempTransBill.set("bankreturnmsg", bankReturnMsg);
			tempTransBill.set("paydate", null);
		}
		// The raw sequence id is returned in every branch, even when it is null or blank or was
		// not stored.
		return beiBankCheckFlag;
	}

	/**
	 * Builds the status copy addressed to the payment bill, keeping the bank status, codes and
	 * batch data of the incoming info.
	 */
	private SyncStatusInfo getSyncStatusInfo(SyncStatusInfo info, String ifmBankCheckFlag, long casPayBillId,
			Date commitbetime) {
		logger.info("transbill writeback caspaybill, tranbillid:{}, casPayBillId:{}", info.getPayBillId(), casPayBillId);
		// 构造回写付款单的同步状态信息
		SyncStatusInfo syncInfo = new SyncStatusInfo();
		syncInfo.setCommitBe(true);
		syncInfo.setCommitBeTime(commitbetime);
		syncInfo.setBankPayStatus(info.getBankPayStatus());
		syncInfo.setStatusCode(info.getStatusCode());
		syncInfo.setPayBillId(casPayBillId);
		// The detail list of the incoming info is edited in place: each detail gets the given flag
		// as its sequence id and the transaction bill id as its entry id.
		List<SyncStatusDetail> detailList = info.getDetailList();
		// 处理详单数据
		for (SyncStatusDetail statusDetail : detailList) {
			statusDetail.setBankDetailSeqId(ifmBankCheckFlag);
			statusDetail.setPayBillEntryId(info.getPayBillId());

		}
		syncInfo.setDetailList(detailList);
		syncInfo.setBatchSeqId(info.getBatchSeqId());
		syncInfo.setErrMsg(info.getErrMsg());
		syncInfo.setBankBillId(info.getBankBillId());
		syncInfo.setErrCode(info.getErrCode());
		return syncInfo;
	}

	private List<Long> createTransDetail(DynamicObject transBill) {
		// Transaction details are always created here; only their ids are dropped when the source
		// is not a payment acceptance bill.
		DynamicObject[] transDetails = TransDetailService.createTransDetail(transBill);
		String sourceBillType = transBill.getString("sourcebilltype");
		if ("ifm_payacceptancebill".equals(sourceBillType)) {
			return TransDetailHelper.getTransDetails(transDetails, true);
		}
		return null;

	}

}
