// Stand-in for the treasury foundation module: bank payment statuses (TS paid, TF refunded, OF, OP).
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS, TF, OF, OP;

    public String getValue() {
        return name();
    }
}
