/*
 * Sets the paid status of every ifm_deduction bill whose sourcebillid is the given bill's id.
 * revertDeductionBill sets PAYING, and TransBillHelper uses the package-private setter to set
 * PAID.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

/**
 * 抵扣单付款帮助类
 */
public class DeductionPayHelper {

    public static void revertDeductionBill(DynamicObject bill) {
        setDeductionPaidStatus(bill, TransBillPaidStatusEnum.PAYING.getValue());
    }

    static void setDeductionPaidStatus(DynamicObject bill, String paidStatus) {
        // Only paidstatus is loaded. If no deduction bill refers to the bill, an empty array is
        // saved and nothing changes.
        DynamicObject[] deductionBills = BusinessDataServiceHelper.load("ifm_deduction", "paidstatus",
                new QFilter[]{new QFilter("sourcebillid", QCP.equals, bill.getLong("id"))});
        for (DynamicObject deductionBill : deductionBills) {
            deductionBill.set("paidstatus", paidStatus);
        }
        SaveServiceHelper.save(deductionBills);
    }
}
