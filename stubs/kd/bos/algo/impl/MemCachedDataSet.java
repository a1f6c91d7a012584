// Stand-in of the platform's DataSet cache for running the module here: rows kept in one in-process map by cache
// id until the CacheHint's timeout (none: kept for the run). Reading a cache does not use it up.
package kd.bos.algo.impl;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public final class MemCachedDataSet implements CachedDataSet {
    private static final Map<String, MemCachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final long expiresAt;

    private MemCachedDataSet(RowMeta meta, List<Object[]> rows, long expiresAt) {
        this.meta = meta;
        this.rows = rows;
        this.expiresAt = expiresAt;
    }

    static CachedDataSet put(RowMeta meta, List<Object[]> rows, CacheHint hint) {
        long timeout = hint == null ? 0 : hint.getTimeoutMillis();
        MemCachedDataSet cached = new MemCachedDataSet(meta, rows,
                timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE);
        CACHE.put(cached.cacheId, cached);
        return cached;
    }

    public static CachedDataSet get(String cacheId) {
        MemCachedDataSet cached = CACHE.get(cacheId);
        if (cached != null && cached.expiresAt < System.currentTimeMillis()) {
            CACHE.remove(cacheId);
            cached = null;
        }
        if (cached == null) {
            throw new IllegalStateException("No cached DataSet " + cacheId + ": unknown or timed out");
        }
        return cached;
    }

    @Override
    public String getCacheId() {
        return cacheId;
    }

    @Override
    public DataSet toDataSet(Algo algo, boolean autoRelease) {
        return new MemDataSet(meta, rows);
    }
}
