// Stand-in of the platform's distributed lock: one process, so a reentrant lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock createReentrant(String key, String description) {
        return new DLock(key);
    }

    /** Frees the named locks, whoever holds them: the next lock of such a name is free. */
    public static void forceUnlock(String... keys) {
        for (String key : keys) {
            LOCKS.remove(key);
        }
    }

    public void lock() {
        lock.lock();
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
