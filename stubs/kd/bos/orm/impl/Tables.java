// Stand-in of the platform's table storage of entity fields. Where metadata.json maps an entity or
// one of its entries to tables ("tables": table -> "key" column of the row's id, "parent" column of
// the parent row's id, "columns": field -> column), those fields are kept in the H2 tables that the
// raw SQL names: the store writes the rows when it saves or deletes an object and reads the fields
// back from them when it loads, finds or queries, so the store and raw SQL see one data.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

final class Tables {
    private static final DBRoute ROUTE = DBRoute.of("tables");

    private Tables() {
    }

    /** A mapped row of an object: its table's declaration, the row and its parent row's id. */
    private interface Visitor {
        void visit(String table, JSONObject decl, DynamicObject row, Object parentId);
    }

    /** Writes the rows of the object (null: deleted) and deletes those of its old version that it no longer has. */
    static void write(String entity, DynamicObject old, DynamicObject obj) {
        JSONObject m = mapping(entity);
        if (!mapped(m)) {
            return;
        }
        // The ids of the old version's rows, by "table where key column".
        Map<String, Set<Object>> gone = new HashMap<>();
        if (old != null) {
            visit(old, m, null, (table, decl, row, parentId) ->
                    gone.computeIfAbsent(table + " where " + decl.getString("key"), t -> new HashSet<>()).add(Store.key(row.getPkValue())));
        }
        if (obj != null) {
            visit(obj, m, null, (table, decl, row, parentId) -> {
                merge(table, decl, row, parentId);
                gone.getOrDefault(table + " where " + decl.getString("key"), new HashSet<>()).remove(Store.key(row.getPkValue()));
            });
        }
        gone.forEach((tableKey, ids) -> {
            for (Object id : ids) {
                DB.execute(ROUTE, "delete from " + tableKey + " = ?", new Object[] {id});
            }
        });
    }

    /** Sets the mapped fields of the stored objects to what their rows hold. */
    static void read(String entity, Collection<DynamicObject> objs) {
        JSONObject m = mapping(entity);
        if (!mapped(m) || objs.isEmpty()) {
            return;
        }
        Map<String, Map<Object, Row>> rows = new HashMap<>();
        for (DynamicObject obj : objs) {
            visit(obj, m, null, (table, decl, row, parentId) -> {
                Row r = rows.computeIfAbsent(table, t -> rows(t, decl.getString("key"))).get(Store.key(row.getPkValue()));
                if (r == null) {
                    return;
                }
                JSONObject columns = decl.getJSONObject("columns");
                for (String field : columns.keySet()) {
                    Object v = r.get(columns.getString(field).toLowerCase());
                    if (!same(row.get(field), v)) {
                        row.set(field, v);
                    }
                }
            });
        }
    }

    /** The mapping of the entity whose data the entity keeps (metadata "dataEntity"). */
    private static JSONObject mapping(String entity) {
        String stored = EntityMetadataCache.metadata(entity).getString("dataEntity");
        return EntityMetadataCache.metadata(stored != null ? stored : entity);
    }

    /** Whether the declaration or one of its entries maps fields to tables. */
    private static boolean mapped(JSONObject m) {
        if (m.containsKey("tables")) {
            return true;
        }
        JSONObject entries = m.getJSONObject("entries");
        return entries != null && entries.values().stream().anyMatch(e -> mapped((JSONObject) e));
    }

    private static void visit(DynamicObject row, JSONObject m, Object parentId, Visitor visitor) {
        JSONObject tables = m.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                visitor.visit(table, tables.getJSONObject(table), row, parentId);
            }
        }
        JSONObject entries = m.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                if (mapped(entries.getJSONObject(entry))) {
                    for (DynamicObject r : row.getDynamicObjectCollection(entry)) {
                        visit(r, entries.getJSONObject(entry), row.getPkValue(), visitor);
                    }
                }
            }
        }
    }

    private static void merge(String table, JSONObject decl, DynamicObject row, Object parentId) {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        cols.add(decl.getString("key"));
        values.add(row.getPkValue());
        if (decl.containsKey("parent")) {
            cols.add(decl.getString("parent"));
            values.add(parentId);
        }
        JSONObject columns = decl.getJSONObject("columns");
        for (String field : columns.keySet()) {
            cols.add(columns.getString(field));
            Object v = column(row.get(field));
            // An empty base data field is stored as id 0, as on the platform.
            values.add(v == null && row.getDataEntityType().findProperty(field) instanceof BasedataProp ? 0L : v);
        }
        DB.execute(ROUTE, "merge into " + table + " (" + String.join(", ", cols) + ") key (" + cols.get(0) + ") values ("
                + "?, ".repeat(cols.size() - 1) + "?)", values.toArray());
    }

    /** A field's value as its column holds it: a base data reference by its id, a check box as 1 or 0. */
    private static Object column(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static Map<Object, Row> rows(String table, String key) {
        Map<Object, Row> rows = new HashMap<>();
        try (DataSet ds = DB.queryDataSet(Tables.class.getName(), ROUTE, "select * from " + table)) {
            for (Row r : ds) {
                rows.put(Store.key(r.get(key.toLowerCase())), r);
            }
        }
        return rows;
    }

    /** Whether a field's value and its column's value are the same data (numbers of any scale, a reference and its id). */
    private static boolean same(Object field, Object column) {
        Object f = column(field);
        if (f == null && column instanceof Number) {
            // An empty field reads as the column's 0.
            f = 0L;
        }
        if (f instanceof Number && column instanceof Number) {
            return new BigDecimal(f.toString()).compareTo(new BigDecimal(column.toString())) == 0;
        }
        return f == null ? column == null : column != null && String.valueOf(f).equals(String.valueOf(column(column)));
    }
}
