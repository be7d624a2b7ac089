// Stand-in for the treasury foundation module: bill statuses.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public static boolean isSave(String status) {
        return SAVE.value.equals(status);
    }

    public static boolean isSubmit(String status) {
        return SUBMIT.value.equals(status);
    }

    public static boolean isAudit(String status) {
        return AUDIT.value.equals(status);
    }
}
