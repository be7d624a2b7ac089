/*
 * Builds JournalInfo objects from bills and sends a list of them to journalService under fi and
 * cas in one dispatched call.
 */
package kd.tmc.ifm.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.ifm.bean.JournalInfo;

/**
 * 日记账登账帮助类
 */
public class JournalBookHelper {

    public static JournalInfo createJournalInfo(DynamicObject bill) {
        JournalInfo journalInfo = new JournalInfo();
        journalInfo.setSourceBillId(bill.getLong("id"));
        journalInfo.setSourceBillType(bill.getEntityName());
        journalInfo.setBillNo(bill.getString("billno"));
        // The business date comes from the bill's paydate field.
        journalInfo.setBizDate(bill.getDate("paydate"));
        journalInfo.setAmount(bill.getBigDecimal("amount"));
        journalInfo.setBankCheckFlag(bill.getString("bankcheckflag"));
        return journalInfo;
    }

    /**
     * 调用出纳登记日记账
     */
    public static void ifmBookJournal(List<JournalInfo> journalInfos) {
        // The whole list goes as one JSON string, so a batch of bills costs a single dispatched
        // call.
        DispatchServiceHelper.invokeBizService("fi", "cas", "journalService", "bookJournal",
                SerializationUtils.toJsonString(journalInfos));
    }
}
