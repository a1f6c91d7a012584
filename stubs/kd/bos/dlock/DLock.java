// Stand-in of the platform's distributed lock: named locks in this process. A plain lock is held
// once; a reentrant one may be taken again by the thread holding it. Closing releases it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, Thread> HELD = new HashMap<>();

    private final String key;
    private final boolean reentrant;
    private int holds;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key, String description) {
        return new DLock(key, true);
    }

    public static void forceUnlock(String... keys) {
        synchronized (HELD) {
            for (String key : keys) {
                HELD.remove(key);
            }
            HELD.notifyAll();
        }
    }

    /** Whether a lock of that name is held now. */
    public static boolean isLocked(String key) {
        synchronized (HELD) {
            return HELD.containsKey(key);
        }
    }

    /** Takes the lock if it is free (or, reentrant, held by this thread); does not wait. */
    public boolean tryLock() {
        synchronized (HELD) {
            Thread owner = HELD.get(key);
            if (owner == null || reentrant && owner == Thread.currentThread() && holds > 0) {
                HELD.put(key, Thread.currentThread());
                holds++;
                return true;
            }
            return false;
        }
    }

    /** Waits until the lock is taken. */
    public void lock() {
        synchronized (HELD) {
            while (!tryLock()) {
                try {
                    HELD.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (holds > 0 && --holds == 0 && HELD.get(key) == Thread.currentThread()) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        synchronized (HELD) {
            if (holds > 0) {
                holds = 1;
                unlock();
            }
        }
    }
}
