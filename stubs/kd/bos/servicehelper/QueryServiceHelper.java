// Stand-in of the platform's query service: flat rows of selected fields from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Store.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, "id", filters, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /**
     * A DataSet of the selected fields: paths ("a.b", "a.b as c" or "a.b c") are read from the
     * store; an expression ("case when x is null then 0 else x end as y", "abs(x) as y", "0L as y") is
     * evaluated on the paths it names.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Map<String, String> paths = new LinkedHashMap<>();
        List<String> columns = new ArrayList<>();
        boolean computed = false;
        for (String[] f : Store.parseFields(fields)) {
            String source = f[0];
            String alias = f[1];
            String[] words = source.split("\\s+");
            if (words.length == 2 && words[0].matches(PATH) && words[1].matches("\\w+")) {
                source = words[0];
                alias = words[1];
            }
            if (source.matches(PATH)) {
                paths.put(alias, source);
                columns.add(alias);
            } else {
                Matcher m = Pattern.compile("(?<![\\w.])[A-Za-z_][\\w.]*+(?!\\s*\\()").matcher(source.replaceAll("'[^']*'", "''"));
                while (m.find()) {
                    if (!KEYWORDS.contains(m.group().toLowerCase(Locale.ROOT))) {
                        paths.putIfAbsent(m.group(), m.group());
                    }
                }
                columns.add(source + " as " + alias);
                computed = true;
            }
        }
        List<String> read = new ArrayList<>();
        paths.forEach((name, path) -> read.add(path + " as " + name));
        String[] names = paths.keySet().toArray(new String[0]);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : Store.query(entity, String.join(",", read), filters, orderBy, top)) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            rows.add(values);
        }
        DataSet ds = MemDataSet.of(names, rows);
        return computed || names.length != columns.size() ? ds.select(columns.toArray(new String[0])) : ds;
    }

    private static final String PATH = "[A-Za-z_][\\w.]*";
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end", "is",
            "null", "not", "and", "or", "in", "like", "between", "true", "false"));


    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy);
    }
}
