/*
 * Message texts of the writeback service. Each constant's name serves as its resource id, and
 * loadKDString loads the text from tmc-ifm-mservice with args filling the placeholders. For
 * example, _5 takes the transaction bill first and the payable note second.
 */
package kd.tmc.ifm.mservice.resources;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内部金融微服务多语言资源
 */
public enum IfmMseResourceEnum {
    TranBillCdmWritebackService_0("交易处理单未审核或交易类型不是代理付款，不允许回写付款状态。"),
    TranBillCdmWritebackService_1("交易处理单付款状态为%s，不允许回写付款状态。"),
    TranBillCdmWritebackService_2("交易处理单的结算方式类别不是银行结算或票据结算，不允许回写付款状态。"),
    TranBillCdmWritebackService_3("交易处理单已付款，不允许回写付款状态。"),
    TranBillCdmWritebackService_4("不允许回写的付款状态：%s。"),
    TranBillCdmWritebackService_5("交易处理单%1$s已被应付票据%2$s引用，不允许回写付款状态。"),
    TranBillCdmWritebackService_6("业务单据%s没有对应的交易处理单。"),
    TranBillCdmWritebackService_7("交易处理单正被其他操作锁定，请稍后重试。");

    private final String text;

    IfmMseResourceEnum(String text) {
        this.text = text;
    }

    public String loadKDString(Object... args) {
        return ResManager.loadKDString(text, name(), "tmc-ifm-mservice", args);
    }
}
