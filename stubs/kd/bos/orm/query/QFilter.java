// Stand-in of the platform's query filter: a property, a compare operator and a value, or an
// expression (QFilter.of), and-ed or or-ed with others. The store evaluates it for real.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.expression = expression;
    }

    /** An expression filter, for example "1 = 1"; each ? takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        StringBuilder sb = new StringBuilder();
        int p = 0;
        for (char c : expression.toCharArray()) {
            if (c == '?' && params != null && p < params.length) {
                Object v = params[p++];
                sb.append(literal(v));
            } else {
                sb.append(c);
            }
        }
        return new QFilter(null, null, null, sb.toString());
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** A null filter adds nothing. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    /** A copy that later and/or calls on this filter leave alone. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, expression);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /**
     * The filter as JSON text that fromSerializedString reads back into the same filter: its
     * property, operator, typed value (dates, numbers, lists keep their type), expression and
     * nested filters.
     */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    /** A filter from toSerializedString's text; other text is read as an expression. */
    public static QFilter fromSerializedString(String text) {
        return text != null && text.startsWith("{") ? fromJson(JSON.parseObject(text)) : of(text);
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("c", cp);
        json.put("v", encode(value));
        json.put("e", expression);
        JSONArray nested = new JSONArray();
        for (Object[] nest : nests) {
            nested.add(new Object[] {nest[0], ((QFilter) nest[1]).toJson()});
        }
        json.put("n", nested);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"), decode(json.get("v")), json.getString("e"));
        JSONArray nested = json.getJSONArray("n");
        for (int i = 0; nested != null && i < nested.size(); i++) {
            JSONArray nest = nested.getJSONArray(i);
            filter.nests.add(new Object[] {nest.getString(0), fromJson(nest.getJSONObject(1))});
        }
        return filter;
    }

    private static Object encode(Object v) {
        if (values(v) != null) {
            JSONArray list = new JSONArray();
            values(v).forEach(one -> list.add(encode(one)));
            return Collections.singletonMap("l", list);
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return Collections.singletonMap("d", ((Date) v).getTime());
        }
        if (v instanceof Long || v instanceof Integer || v instanceof BigDecimal) {
            return Collections.singletonMap(v instanceof BigDecimal ? "b" : v instanceof Long ? "j" : "i", v.toString());
        }
        return v instanceof Character ? v.toString() : v;
    }

    private static Object decode(Object v) {
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject typed = (JSONObject) v;
        if (typed.containsKey("l")) {
            List<Object> list = new ArrayList<>();
            typed.getJSONArray("l").forEach(one -> list.add(decode(one)));
            return list;
        }
        if (typed.containsKey("d")) {
            return new Date(typed.getLongValue("d"));
        }
        String text = typed.getString(typed.containsKey("b") ? "b" : typed.containsKey("j") ? "j" : "i");
        return typed.containsKey("b") ? new BigDecimal(text) : typed.containsKey("j") ? (Object) Long.valueOf(text) : Integer.valueOf(text);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Evaluates the filter; the resolver gives a path's value, or a {@link Many} when the path
     * runs through entry rows, which matches when any of its values does.
     */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if (expression != null) {
            return Expr.isTrue(Expr.parse(expression).eval(path -> {
                Object v = resolver.apply(path);
                v = v instanceof Many ? ((Many) v).values.stream().findFirst().orElse(null) : v;
                // A reference compares by its id, as in "costaccount = 401".
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }));
        }
        // A number in place of the property is a constant, as in the neutral seed "1 != 1".
        Object v = property.matches("\\d+") ? property : resolver.apply(property);
        if (v instanceof Many) {
            for (Object one : ((Many) v).values) {
                if (compare(one)) {
                    return true;
                }
            }
            return compare(null) && ((Many) v).values.isEmpty();
        }
        return compare(v);
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "like":
            case "ftlike":
                return v != null && v.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case "not like":
                return v == null || !v.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            default:
                if (v == null) {
                    return false;
                }
                int c = order(v, value);
                return (">".equals(cp) ? c > 0 : "<".equals(cp) ? c < 0 : ">=".equals(cp) ? c >= 0 : c <= 0);
        }
    }

    private boolean in(Object v) {
        for (Object one : values(value) != null ? values(value) : java.util.List.of(value)) {
            if (same(v, one)) {
                return true;
            }
        }
        return false;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        return v;
    }

    static boolean same(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x instanceof BigDecimal && y instanceof String || x instanceof String && y instanceof BigDecimal) {
            return x.toString().equals(y.toString()) || "true".equalsIgnoreCase(x.toString()) && "1".equals(y.toString())
                    || "true".equalsIgnoreCase(y.toString()) && "1".equals(x.toString());
        }
        if ("true".equalsIgnoreCase(String.valueOf(x)) || "false".equalsIgnoreCase(String.valueOf(x))) {
            x = "true".equalsIgnoreCase(x.toString()) ? "1" : "0";
        }
        if ("true".equalsIgnoreCase(String.valueOf(y)) || "false".equalsIgnoreCase(String.valueOf(y))) {
            y = "true".equalsIgnoreCase(y.toString()) ? "1" : "0";
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return x == null ? y == null || "".equals(y) : x.equals(y) || y == null && "".equals(x);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            return new BigDecimal(String.valueOf(x)).compareTo(new BigDecimal(String.valueOf(y)));
        }
        return ((Comparable) String.valueOf(x)).compareTo(String.valueOf(y));
    }

    /** The filter as an expression that DataSet.filter reads, for example "(id in (1,2)) and (a = 'C')". */
    public String toString() {
        String operand = cp != null && cp.startsWith("is ") ? "" : " " + literal(value);
        StringBuilder sb = new StringBuilder("(").append(expression != null ? expression : property + " " + cp + operand).append(')');
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            sb.append(' ').append(nest[0]).append(' ').append(other.nests.isEmpty() ? other.toString() : "(" + other + ")");
        }
        return sb.toString();
    }

    /** The values of a collection or array value; null for a single value. */
    private static Collection<?> values(Object v) {
        return v instanceof Collection ? (Collection<?>) v : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : null;
    }

    private static String literal(Object v) {
        if (values(v) != null) {
            StringBuilder sb = new StringBuilder("(");
            for (Object one : values(v)) {
                sb.append(sb.length() > 1 ? "," : "").append(literal(one));
            }
            return sb.append(')').toString();
        }
        return v == null || v instanceof Number || v instanceof Boolean ? String.valueOf(v) : "'" + v.toString().replace("'", "''") + "'";
    }

    /** The values of a path that runs through entry rows. */
    public static class Many {
        public final List<Object> values;

        public Many(List<Object> values) {
            this.values = values;
        }
    }
}
