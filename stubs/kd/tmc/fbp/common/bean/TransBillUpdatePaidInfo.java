// Stand-in for the treasury foundation module: paid-status write-back bean.
package kd.tmc.fbp.common.bean;

import java.io.Serializable;

public class TransBillUpdatePaidInfo implements Serializable {

    private Long transBillId;
    private Long bizBillId;
    private String paidStatus;
    private String draftBillno;
    private boolean success;
    private String errorMsg;

    public TransBillUpdatePaidInfo() {
    }

    public Long getTransBillId() {
        return transBillId;
    }

    public void setTransBillId(Long transBillId) {
        this.transBillId = transBillId;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getPaidStatus() {
        return paidStatus;
    }

    public void setPaidStatus(String paidStatus) {
        this.paidStatus = paidStatus;
    }

    public String getDraftBillno() {
        return draftBillno;
    }

    public void setDraftBillno(String draftBillno) {
        this.draftBillno = draftBillno;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
