/*
 * Binds an entity name once, so callers can draw ids repeatedly through DB.genLongId.
 */
package kd.fi.cal.common.helper;

import kd.bos.db.DB;

/**
 * Hands out new ids of an entity.
 */
public class IDGenerator {
    private final String entity;

    public IDGenerator(String entity) {
        this.entity = entity;
    }

    public long getId() {
        return DB.genLongId(entity);
    }
}
