// Stand-in for the cash app: books and cancels journal entries (cas_journal bills).
package kd.fi.cas.mservice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JournalService {

    public void bookJournal(String journalInfosJson) {
        JSONArray items = JSON.parseArray(journalInfosJson);
        if (items == null || items.isEmpty()) {
            return;
        }
        List<DynamicObject> journals = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("cas_journal");
            journal.set("sourcebillid", item.getLong("sourceBillId"));
            journal.set("sourcebilltype", item.getString("sourceBillType"));
            journal.set("billno", item.getString("billNo"));
            journal.set("bizdate", item.getDate("bizDate"));
            journal.set("amount", item.getBigDecimal("amount"));
            journal.set("bankcheckflag", item.getString("bankCheckFlag"));
            journals.add(journal);
        }
        SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
    }

    public void cancelJournal(Long sourceBillId) {
        DeleteServiceHelper.delete("cas_journal", new QFilter("sourcebillid", QCP.equals, sourceBillId).toArray());
    }
}
