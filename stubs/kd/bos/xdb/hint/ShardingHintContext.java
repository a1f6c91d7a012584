// Stand-in of the platform's sharding hint: one database here, so a hint only marks its scope.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    private final String table;

    private ShardingHintContext(String table) {
        this.table = table;
    }

    /**
     * This stub ignores the conditions, which the platform's hint keeps to route queries.
     */
    public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext(table);
    }

    public static ShardingHintContext createAndSet(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext(table);
    }

    public void set() {
    }

    public String getTable() {
        return table;
    }

    @Override
    public void close() {
    }

    public static class ShardingHintCondition {
        public ShardingHintCondition(String field, FilterType type, Object value) {
        }
    }
}
