// Stand-in of the platform's application cache: one in-memory map per application.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    /**
     * Values live in this process's memory in this stub; the platform's application cache is
     * shared across servers.
     */
    public static IAppCache get(String app) {
        return CACHES.computeIfAbsent(app, k -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            public void put(String key, Object value) {
                values.put(key, value);
            }

            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            public void remove(String key) {
                if (key != null) {
                    values.remove(key);
                }
            }
        });
    }
}
