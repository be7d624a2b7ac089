// Stand-in for the host platform's local transactions: a new one remembers the store and puts it back on rollback.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.orm.DataStore;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        return current == null ? requiresNew() : new TXHandle(current);
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(DataStore.snapshot());
        OPEN.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
