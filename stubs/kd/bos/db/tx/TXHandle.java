// Stand-in for the host platform's local transaction handle.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Long, DynamicObject>> snapshot;
    private final TXHandle joined;
    private boolean rollback;

    TXHandle(Map<String, Map<Long, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
        this.joined = null;
    }

    TXHandle(TXHandle joined) {
        this.snapshot = null;
        this.joined = joined;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (joined == null) {
            TX.end(this);
            if (rollback) {
                DataStore.restore(snapshot);
            }
        }
    }
}
