// Stand-in of the platform's TXHandle: a transaction scope; markRollback is only noted (H2 autocommits).
// What was registered to run at the end of the scope runs when it closes.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    private boolean rollback;
    private final List<Runnable> onEnd = new ArrayList<>();

    TXHandle() {
        TX.OPEN.get().push(this);
    }

    public void markRollback() {
        rollback = true;
    }

    void onEnd(Runnable action) {
        onEnd.add(action);
    }

    @Override
    public void close() {
        TX.OPEN.get().remove(this);
        onEnd.forEach(Runnable::run);
        onEnd.clear();
    }
}
