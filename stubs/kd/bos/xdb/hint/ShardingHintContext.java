// Stand-in of the platform's sharding hint: one database here, so a hint changes nothing.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public static ShardingHintContext createAndSet(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public static class ShardingHintCondition {
        public ShardingHintCondition(String field, FilterType type, Object value) {
        }
    }
}
