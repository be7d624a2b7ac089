/*
 * Holds one journal entry to be booked from a bill: source bill id and entity type, bill number,
 * business date, amount and bank check flag. JournalBookHelper.createJournalInfo fills it from a
 * bill, and ifmBookJournal sends a list of these as JSON. It is Serializable with a fixed
 * serialVersionUID.
 */
package kd.tmc.ifm.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 日记账信息
 */
public class JournalInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sourceBillId;
    private String sourceBillType;
    private String billNo;
    /**
     * Filled from the bill's paydate field.
     */
    private Date bizDate;
    private BigDecimal amount;
    private String bankCheckFlag;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }
}
