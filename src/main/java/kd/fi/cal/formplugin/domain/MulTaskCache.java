/*
 * Every value sits in the shared "cal" app cache under "cal_multask_", a part name and the key.
 * setPageOpTime gives a page an op time, and a MulTaskCache built on that op time then holds the
 * count, batches, done set and messages that the form and its tasks update. Each change reads a
 * copy of the cached collection, alters it and puts it back. The class lock keeps two such changes
 * in one process from overwriting each other.
 */
package kd.fi.cal.formplugin.domain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * The state that a recalculation form shares with the tasks it dispatches, kept in the app cache:
 * under a page id, the op time of the page's last dispatch; under an op time, the task count, the
 * batches, the batches done and the messages not yet shown. The form and its tasks may change it
 * at once, so each change holds the class lock.
 */
public class MulTaskCache {
    private static final String PREFIX = "cal_multask_";
    private static final IAppCache CACHE = AppCache.get("cal");

    private final String key;

    /**
     * Keyless instance, for the methods that take a page id.
     */
    public MulTaskCache() {
        this(null);
    }

    /**
     * @param key a page id or an op time
     */
    public MulTaskCache(String key) {
        this.key = key;
    }

    public String getPageOpTime(String pageId) {
        return CACHE.get(PREFIX + "optime_" + pageId, String.class);
    }

    /** Gives the page a new op time, which keys the state of its dispatch. */
    public void setPageOpTime(String pageId) {
        // nanoTime gives a fresh value, so a new dispatch from the same page keys its state apart
        // from the previous one.
        CACHE.put(PREFIX + "optime_" + pageId, String.valueOf(System.nanoTime()));
    }

    /** Drops the state under this key and, for a page id, the page's op time and its state. */
    public void clearBatch() {
        synchronized (MulTaskCache.class) {
            // Reads the key first as a page id. If it has an op time, that mapping and the op
            // time's state are removed. The key's own state is then removed too, which covers an
            // op-time key.
            String opTime = getPageOpTime(key);
            if (opTime != null) {
                CACHE.remove(PREFIX + "optime_" + key);
                clear(opTime);
            }
            clear(key);
        }
    }

    public void setTakCount(int count) {
        synchronized (MulTaskCache.class) {
            CACHE.put(PREFIX + "count_" + key, count);
        }
    }

    public void addBatch(String batch) {
        synchronized (MulTaskCache.class) {
            Set<String> batches = set("batches_");
            batches.add(batch);
            CACHE.put(PREFIX + "batches_" + key, batches);
        }
    }

    /** A batch is done: its message waits to be shown. */
    public void setBatchMsg(String batch, String msg) {
        synchronized (MulTaskCache.class) {
            // Done is a set, so reporting a batch twice counts once toward the percent. Its
            // message, however, is added each time.
            Set<String> done = set("done_");
            done.add(batch);
            CACHE.put(PREFIX + "done_" + key, done);
            List<String> msgs = msgs();
            msgs.add(msg);
            CACHE.put(PREFIX + "msgs_" + key, msgs);
        }
    }

    /** The messages not yet shown, one a line; "" when there are none. */
    public String getAndRemoveBatchMsg() {
        synchronized (MulTaskCache.class) {
            StringBuilder sb = new StringBuilder();
            for (String msg : msgs()) {
                sb.append(msg).append("\r\n");
            }
            // Messages are removed once read, so each one is returned only once.
            CACHE.remove(PREFIX + "msgs_" + key);
            return sb.toString();
        }
    }

    /** The share of the tasks done, 0-100; 100 when there is nothing to do. */
    public int getPercent() {
        synchronized (MulTaskCache.class) {
            Integer count = CACHE.get(PREFIX + "count_" + key, Integer.class);
            if (count == null || count <= 0) {
                return 100;
            }
            // Example: a count of 4 with 3 batches done gives 75. More done batches than the count
            // is capped at 100.
            return Math.min(100, set("done_").size() * 100 / count);
        }
    }

    private void clear(String k) {
        for (String part : new String[] {"count_", "batches_", "done_", "msgs_"}) {
            CACHE.remove(PREFIX + part + k);
        }
    }

    @SuppressWarnings("unchecked")
    private Set<String> set(String part) {
        Set<String> s = CACHE.get(PREFIX + part + key, Set.class);
        // A copy is returned, so a change only takes effect when it is put back. A missing entry
        // starts as an empty set that keeps insertion order.
        return s == null ? new LinkedHashSet<>() : new LinkedHashSet<>(s);
    }

    @SuppressWarnings("unchecked")
    private List<String> msgs() {
        List<String> l = CACHE.get(PREFIX + "msgs_" + key, List.class);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }
}
