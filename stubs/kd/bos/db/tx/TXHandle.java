// Stand-in of the platform's TXHandle: a transaction scope; markRollback is only noted (H2 autocommits).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
