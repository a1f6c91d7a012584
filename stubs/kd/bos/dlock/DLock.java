// Stand-in of the platform's distributed lock: in one process, a key is held by at most one open lock.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            locked = locked || HELD.add(key);
            return locked;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
