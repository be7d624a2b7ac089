/*
 * Transaction type codes. isAgentPay is true only for the exact, case-sensitive code "agentpay",
 * and false for null.
 */
package kd.tmc.ifm.enums;

/**
 * 交易类型
 */
public enum TransTypeEnum {
    AGENTPAY("agentpay");

    private final String value;

    TransTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isAgentPay(String value) {
        return AGENTPAY.value.equals(value);
    }
}
