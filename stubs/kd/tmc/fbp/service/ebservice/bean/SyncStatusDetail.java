// Stand-in for the treasury foundation module: bank sync detail bean.
package kd.tmc.fbp.service.ebservice.bean;

import java.io.Serializable;

public class SyncStatusDetail implements Serializable {

    private String bankDetailSeqId;
    private String ebStatusMsg;
    private Long payBillEntryId;

    public SyncStatusDetail() {
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }
}
