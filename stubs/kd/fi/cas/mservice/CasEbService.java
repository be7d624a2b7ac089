// Stand-in for the cash app: bank pay status write-back onto cash bills.
package kd.fi.cas.mservice;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class CasEbService {

    public String syncBankBillStatus(String entity, String syncInfoJson) {
        SyncStatusInfo info = JSON.parseObject(syncInfoJson, SyncStatusInfo.class);
        SyncStatusResult result = new SyncStatusResult();
        Long payBillId = info == null ? null : info.getPayBillId();
        DynamicObject bill = payBillId == null ? null : BusinessDataServiceHelper.loadSingle(payBillId, entity);
        if (bill == null) {
            result.setStatusCode(EBResultStatusCode.ERROR);
            result.setErrMsg(String.format("%s bill %s does not exist.", entity, payBillId));
            return JSON.toJSONString(result);
        }
        String status = info.getBankPayStatus();
        bill.set("bankpaystatus", status);
        if (BeBillStatusEnum.TS.getValue().equals(status)) {
            bill.set("billstatus", "D");
            String flag = EmptyUtil.isEmpty(info.getDetailList()) ? null : info.getDetailList().get(0).getBankDetailSeqId();
            bill.set("bankcheckflag", flag);
        } else if (BeBillStatusEnum.TF.getValue().equals(status)) {
            bill.set("billstatus", "C");
            bill.set("bankcheckflag", "");
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        result.setStatusCode(EBResultStatusCode.SUCCESS);
        return JSON.toJSONString(result);
    }
}
