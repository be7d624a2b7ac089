/*
 * Settlement type codes, with a check that is true only for "1" (BANK) or "2" (BUSINESS); null or
 * any other code gives false.
 */
package kd.tmc.ifm.enums;

/**
 * 结算方式类别
 */
public enum SettleMentTypeEnum {
    BANK("1"),
    BUSINESS("2");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isBankOrBusiness(String value) {
        return BANK.value.equals(value) || BUSINESS.value.equals(value);
    }
}
