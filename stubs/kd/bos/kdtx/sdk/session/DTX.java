// Stand-in for the host platform's distributed transactions: the branches and callbacks run in process on close.
package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;

public class DTX {

    public static DTXHandle requiresNew(String type, DBRoute route, boolean b) {
        return new DTXHandle(type);
    }
}
