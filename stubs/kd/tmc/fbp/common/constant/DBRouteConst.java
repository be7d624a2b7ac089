// Stand-in for the treasury foundation module: database routes.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");
}
