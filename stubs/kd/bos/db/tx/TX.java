// Stand-in of the platform's TX: transaction scopes; H2 runs in autocommit, so a scope is a plain handle.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
