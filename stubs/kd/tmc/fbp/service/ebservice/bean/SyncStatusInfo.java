// Stand-in for the treasury foundation module: bank sync status bean.
package kd.tmc.fbp.service.ebservice.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class SyncStatusInfo implements Serializable {

    private Long bankBillId;
    private Long payBillId;
    private String bankPayStatus;
    private EBResultStatusCode statusCode;
    private List<SyncStatusDetail> detailList;
    private String sourceType;
    private boolean commitBe;
    private Date commitBeTime;
    private String batchSeqId;
    private String errMsg;
    private String errCode;

    public SyncStatusInfo() {
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isCommitBe() {
        return commitBe;
    }

    public void setCommitBe(boolean commitBe) {
        this.commitBe = commitBe;
    }

    public Date getCommitBeTime() {
        return commitBeTime;
    }

    public void setCommitBeTime(Date commitBeTime) {
        this.commitBeTime = commitBeTime;
    }

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }
}
