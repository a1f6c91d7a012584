// Stand-in of the platform's TX: transaction scopes; H2 runs in autocommit, so a scope is a plain handle.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {
    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    /** Runs the action when the innermost open scope of this thread closes; at once when none is open. */
    public static void addEndListener(Runnable action) {
        TXHandle handle = OPEN.get().peek();
        if (handle == null) {
            action.run();
        } else {
            handle.onEnd(action);
        }
    }
}
