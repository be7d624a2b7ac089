// Stand-in for the treasury foundation module: transaction detail match states.
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {
    Pending("0"), Matched("1");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
