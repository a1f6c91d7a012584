package kd.fi.cal.common.helper;

import kd.bos.db.DB;

/**
 * Ids of the rows of one table.
 */
public class IDGenerator {
    private final String tableName;

    public IDGenerator(String tableName) {
        this.tableName = tableName;
    }

    public long getId() {
        return DB.genLongId(tableName);
    }
}
