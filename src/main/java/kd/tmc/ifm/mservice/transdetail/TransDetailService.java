/*
 * Creates and removes the ifm_transdetail rows of a transaction bill. createTransDetail saves one
 * pay row and one rec row that copy the bill's id, entity name, amount and pay date, start as
 * Pending and share one bank check flag. asyncDeleteTransDetail deletes every row whose
 * sourcebillid is the bill's id, in both directions.
 */
package kd.tmc.ifm.mservice.transdetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * 内部交易明细服务
 */
public class TransDetailService {

    /**
     * 按交易处理单生成付款、收款两条交易明细
     */
    public static DynamicObject[] createTransDetail(DynamicObject bill) {
        // Passing false for isIfm keeps beibankcheckflag only on agentpay bills. A non-empty
        // result wins; otherwise the bill's own bankcheckflag is used. For example, an agentpay
        // bill with beibankcheckflag "B1" gets "B1" on both rows.
        String bankCheckBei = TransBillHelper.getBankCheckFlag(bill.getString("transtype"),
                bill.getString("beibankcheckflag"), false);
        String bankCheckFlag = TransBillHelper.getBankCheckFlagToCas(bill, bill.getString("bankcheckflag"), bankCheckBei);
        DynamicObject[] details = {newTransDetail(bill, "pay", bankCheckFlag), newTransDetail(bill, "rec", bankCheckFlag)};
        SaveServiceHelper.save(details);
        return details;
    }

    public static void asyncDeleteTransDetail(DynamicObject bill) {
        DeleteServiceHelper.delete("ifm_transdetail", new QFilter[]{new QFilter("sourcebillid", QCP.equals, bill.getLong("id"))});
    }

    private static DynamicObject newTransDetail(DynamicObject bill, String direction, String bankCheckFlag) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("ifm_transdetail");
        detail.set("direction", direction);
        detail.set("sourcebillid", bill.getLong("id"));
        detail.set("sourcebilltype", bill.getEntityName());
        detail.set("amount", bill.getBigDecimal("amount"));
        detail.set("transdate", bill.getDate("paydate"));
        detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
        detail.set("bankcheckflag", bankCheckFlag);
        return detail;
    }
}
