/*
 * Paid-status codes A to F of transaction bills, each with a default display name and a resource
 * id. Each isX check compares a code with one constant and gives false for null or any other code.
 * getValue supplies the code that the helpers write into paidstatus fields.
 */
package kd.tmc.ifm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交易处理单付款状态
 */
public enum TransBillPaidStatusEnum {
    WAITING("A", "待付款", "TransBillPaidStatusEnum_0"),
    PAYING("B", "付款中", "TransBillPaidStatusEnum_1"),
    PAID("C", "已付款", "TransBillPaidStatusEnum_2"),
    REFUSED("D", "已拒绝", "TransBillPaidStatusEnum_3"),
    DRAWBACK("E", "已退款", "TransBillPaidStatusEnum_4"),
    RETURNTICKET("F", "已退票", "TransBillPaidStatusEnum_5");

    private final String value;
    private final String name;
    private final String resId;

    TransBillPaidStatusEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public static boolean isWaiting(String value) {
        return WAITING.value.equals(value);
    }

    public static boolean isPaying(String value) {
        return PAYING.value.equals(value);
    }

    public static boolean isPaid(String value) {
        return PAID.value.equals(value);
    }

    public static boolean isRefused(String value) {
        return REFUSED.value.equals(value);
    }

    public static boolean isDrawback(String value) {
        return DRAWBACK.value.equals(value);
    }

    public static boolean isReturnTicket(String value) {
        return RETURNTICKET.value.equals(value);
    }

    /**
     * Finds the constant with this code and loads its name by resource id from the
     * tmc-ifm-mservice project, passing the constant's name text along. An unknown or null code
     * gives null; for example, "E" gives the name of DRAWBACK.
     */
    public static String getName(String value) {
        for (TransBillPaidStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return ResManager.loadKDString(status.name, status.resId, "tmc-ifm-mservice");
            }
        }
        return null;
    }
}
