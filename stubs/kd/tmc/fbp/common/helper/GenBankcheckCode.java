// Stand-in for the treasury foundation module: bank check code generator.
package kd.tmc.fbp.common.helper;

import java.util.UUID;

public class GenBankcheckCode {

    public static String genCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
