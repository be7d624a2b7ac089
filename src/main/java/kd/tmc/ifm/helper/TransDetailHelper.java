/*
 * Works on ifm_transdetail rows. getTransDetails picks the ids of one direction, and
 * matchBillByBankCheckFlag links those rows to cas pay or receive bills that carry the same bank
 * check flag, marking them Matched.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 内部交易明细帮助类
 */
public class TransDetailHelper {

    /**
     * 取付款（isPay）或收款方向的交易明细id
     */
    public static List<Long> getTransDetails(DynamicObject[] details, boolean isPay) {
        String direction = isPay ? "pay" : "rec";
        // Directions are the strings written by TransDetailService, "pay" or "rec"; rows with any
        // other direction are left out.
        return Arrays.stream(details).filter(detail -> direction.equals(detail.getString("direction")))
                .map(detail -> detail.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 按交易流水号匹配出纳付款单（isPay）或收款单
     */
    public static void matchBillByBankCheckFlag(List<Long> ids, boolean isPay) {
        DynamicObject[] details = BusinessDataServiceHelper.load("ifm_transdetail", "bankcheckflag,receredtype,matchbillid",
                new QFilter[]{new QFilter("id", QCP.in, ids)});
        // Empty flags are dropped, so a detail without a flag never matches.
        Set<String> bankCheckFlags = Arrays.stream(details).map(detail -> detail.getString("bankcheckflag"))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        DynamicObjectCollection casBills = QueryServiceHelper.query(isPay ? "cas_paybill" : "cas_recbill", "id,bankcheckflag",
                new QFilter[]{new QFilter("bankcheckflag", QCP.in, bankCheckFlags)});
        // When several cash bills share one flag, the merge keeps the first one the query
        // returned, so each flag maps to one id.
        Map<String, Long> casBillIds = casBills.stream().collect(Collectors.toMap(bill -> bill.getString("bankcheckflag"),
                bill -> bill.getLong("id"), (v1, v2) -> v1));
        List<DynamicObject> matchedDetails = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            Long casBillId = casBillIds.get(detail.getString("bankcheckflag"));
            // Details with no cash bill for their flag stay as they were and are not saved. For
            // example, flags F1 and F2 with only F1 on a cash bill save one row.
            if (casBillId != null) {
                detail.set("receredtype", ReceredtypeEnum.Matched.getValue());
                detail.set("matchbillid", casBillId);
                matchedDetails.add(detail);
            }
        }
        SaveServiceHelper.save(matchedDetails.toArray(new DynamicObject[0]));
    }
}
