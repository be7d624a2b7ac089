// Stand-in for the treasury foundation module: treasury app names.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC("tmc"), IFM("ifm"), CFM("cfm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
