// Stand-in of the platform's data store: one in-memory store of entities by entity id, empty at
// start and filled by a run or a test. Queries evaluate QFilter on dotted paths; a query that
// selects entry fields yields a row per entry row. The fields that metadata.json maps to tables
// are kept in those H2 tables (Tables).
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();

    public static synchronized void clear() {
        DATA.clear();
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Saves a copy of the object, giving it and its entry rows new ids where they have none. */
    public static synchronized void save(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDataEntityType().getName();
        Tables.write(entity, table(entity).get(key(obj.getPkValue())), obj);
        table(entity).put(key(obj.getPkValue()), obj.copy());
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject obj = table(entity).get(key(pk));
        if (obj != null) {
            Tables.read(entity, List.of(obj));
        }
        return obj == null ? null : obj.copy().readReferences();
    }

    /** The object that a base data reference holds: the stored one, or a bare one with its id. */
    public static synchronized DynamicObject reference(String entity, Object pk) {
        DynamicObject obj = stored(entity, pk);
        if (obj == null) {
            obj = newObject(entity);
            obj.set("id", pk);
        }
        return obj;
    }

    /** What a reference reads now: the stored object of its key itself, or the reference where none is stored. */
    public static synchronized DynamicObject target(DynamicObject ref) {
        DynamicObject obj = stored(ref.getDataEntityType().getName(), ref.getPkValue());
        return obj != null ? obj : ref;
    }

    private static DynamicObject stored(String entity, Object pk) {
        return table(entity).get(key(pk));
    }

    public static synchronized void delete(String entity, Object pk) {
        Tables.write(entity, table(entity).remove(key(pk)), null);
    }

    /** Copies of the stored objects that match the filters. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        Tables.read(entity, table(entity).values());
        for (DynamicObject head : table(entity).values()) {
            if (matches(filters, path -> resolve(head, null, null, path))) {
                found.add(head.copy().readReferences());
            }
        }
        return found;
    }

    /** Flat rows of the selected fields ("a, b.c, d as e"), ordered by orderBy ("a desc, b"). */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        String[][] select = parseFields(fields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<Object[]> found = new ArrayList<>();
        Tables.read(entity, table(entity).values());
        for (DynamicObject head : table(entity).values()) {
            String entry = null;
            for (String[] f : select) {
                entry = entry != null ? entry : entryName(head, f[0].split("\\.")[0]);
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (entry != null) {
                rows.addAll(head.getDynamicObjectCollection(entry));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            String sub = null;
            for (String[] f : select) {
                sub = sub != null ? sub : subEntryName(head, entry, f[0]);
            }
            String subPrefix = sub == null ? null : entry + "." + sub + ".";
            for (Object[] pair : subRows(rows, sub)) {
                String bound = entry;
                DynamicObject row = (DynamicObject) pair[0];
                Function<String, Object> resolver = path -> subPrefix != null && path.regionMatches(true, 0, subPrefix, 0, subPrefix.length())
                        ? (pair[1] == null ? null : value((DynamicObject) pair[1], path.substring(subPrefix.length())))
                        : resolve(head, bound, row, path);
                if (matches(filters, resolver)) {
                    DynamicObject out = new DynamicObject(rowType);
                    for (String[] f : select) {
                        Object v = f[0].matches("'.*'") ? f[0].substring(1, f[0].length() - 1) : resolver.apply(f[0]);
                        // An empty base data field reads as id 0 in a query, as on the platform.
                        if (v == null && field(head.getDataEntityType(), f[0]) instanceof kd.bos.entity.property.BasedataProp) {
                            v = 0L;
                        }
                        out.set(f[1], v);
                    }
                    found.add(new Object[] {out, resolver});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(order(orderBy, select));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] f : found) {
            if (top <= 0 || result.size() < top) {
                result.add((DynamicObject) f[0]);
            }
        }
        return result;
    }

    public static String[][] parseFields(String fields) {
        List<String[]> list = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (parts.length == 1 && f.trim().matches("[\\w.]+\\s+\\w+")) {
                // "accountorg org": a field and its alias without "as".
                parts = f.trim().split("\\s+");
            }
            if (!parts[0].isEmpty()) {
                list.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        return list.toArray(new String[0][]);
    }

    private static boolean matches(QFilter[] filters, Function<String, Object> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The field a path names: a field of the entity or of one of its entries, or an entry's field after the entry ("entryentity.location"). */
    private static DynamicProperty field(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        DynamicProperty p = type.findField(segs[0]);
        for (int i = 1; i < segs.length; i++) {
            p = p != null && p.getEntryType() != null ? p.getEntryType().findField(segs[i]) : null;
        }
        return p;
    }

    /** The entry that a path's first part names, by the entry's own key or by one of its fields. */
    private static String entryName(DynamicObject head, String first) {
        DynamicProperty p = head.getDataEntityType().findField(first);
        if (p == null) {
            return null;
        }
        return p.getEntryType() != null ? p.getName() : p.getParent() != head.getDataEntityType() ? p.getParent().getName() : null;
    }

    /** The sub-entry of the bound entry that a selected path goes through ("entry.subentrycostelement.x"), if any. */
    private static String subEntryName(DynamicObject head, String entry, String path) {
        String[] segs = path.split("\\.");
        if (entry == null || segs.length < 3 || !entry.equalsIgnoreCase(segs[0])) {
            return null;
        }
        DynamicProperty p = field(head.getDataEntityType(), segs[0] + "." + segs[1]);
        return p != null && p.getEntryType() != null ? segs[1] : null;
    }

    /** Each entry row with each of its sub-entry rows, as the platform joins them: an entry row without any keeps one row. */
    private static List<Object[]> subRows(List<DynamicObject> rows, String sub) {
        List<Object[]> pairs = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (sub == null || row == null || row.getDynamicObjectCollection(sub).isEmpty()) {
                pairs.add(new Object[] {row, null});
            } else {
                row.getDynamicObjectCollection(sub).forEach(subRow -> pairs.add(new Object[] {row, subRow}));
            }
        }
        return pairs;
    }

    private static Object resolve(DynamicObject head, String bound, DynamicObject row, String path) {
        String first = path.split("\\.")[0];
        String entry = entryName(head, first);
        if (entry == null) {
            return value(head, path);
        }
        String rest = entry.equalsIgnoreCase(first) ? path.substring(Math.min(path.length(), first.length() + 1)) : path;
        if (entry.equalsIgnoreCase(bound)) {
            return row == null ? null : value(row, rest);
        }
        List<Object> values = new ArrayList<>();
        for (DynamicObject r : head.getDynamicObjectCollection(entry)) {
            values.add(value(r, rest));
        }
        return new QFilter.Many(values);
    }

    /**
     * A path's value; a multi-select field (a collection of rows, fbasedataid) on the way gives
     * its one row's value, or the values of its rows (Many) when it holds several.
     */
    private static Object value(DynamicObject obj, String path) {
        Object v = obj;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            if (v instanceof DynamicObjectCollection && i > 0) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
                if (rows.size() == 1) {
                    return value(rows.get(0), rest);
                }
                List<Object> values = new ArrayList<>();
                rows.forEach(row -> values.add(value(row, rest)));
                return new QFilter.Many(values);
            }
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            v = ((DynamicObject) v).get(segs[i]);
            if (v instanceof DynamicObject && i < segs.length - 1) {
                // A path goes on through what a reference's target holds now.
                v = target((DynamicObject) v);
            }
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Orders by paths, or by a selected field's alias ("wh" for "entryentity.warehouse as wh"). */
    @SuppressWarnings("unchecked")
    private static Comparator<Object[]> order(String orderBy, String[][] select) {
        Comparator<Object[]> all = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String alias = null;
            for (String[] f : select) {
                alias = alias == null && f[1].equalsIgnoreCase(words[0]) ? f[1] : alias;
            }
            String selected = alias;
            Comparator<Object[]> one = Comparator.comparing(
                    f -> (Comparable<Object>) (selected != null ? ((DynamicObject) f[0]).get(selected)
                            : ((Function<String, Object>) f[1]).apply(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            all = all == null ? one : all.thenComparing(one);
        }
        return all;
    }

    private static void giveIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(key(pk))) {
            obj.set("id", DB.genLongId(obj.getDataEntityType().getName()));
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p.getEntryType() != null) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    giveIds(row);
                }
            }
        }
    }

    /** A form's entity may keep its data in another entity's table (metadata "dataEntity"). */
    private static Map<Object, DynamicObject> table(String entity) {
        String stored = EntityMetadataCache.metadata(entity).getString("dataEntity");
        return DATA.computeIfAbsent(stored != null ? stored : entity, k -> new LinkedHashMap<>());
    }

    static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = String.valueOf(pk);
        return s.matches("-?\\d+") ? Long.valueOf(s) : s;
    }
}
