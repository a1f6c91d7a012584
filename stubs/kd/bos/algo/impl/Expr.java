// Stand-in of the platform's expression engine for running the module here: the one evaluator of the stand-in's
// string expressions (DataSet filter, select, addField, orderBy, sums; QFilter.of). Comparisons with null are
// unknown, as in SQL, except "x = null" and "x <> null", which test for null.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class Expr {
    private interface Node {
        Object eval(Function<String, Object> vars);
    }

    private record Tok(char kind, String text, Object value) {
        boolean is(String word) {
            return (kind == 'i' || kind == 'o') && text.equalsIgnoreCase(word);
        }
    }

    private static final Node NULL = vars -> null;
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "null", "in", "like", "case", "when",
            "then", "else", "end", "true", "false");
    private static final Set<String> COMPARISONS = Set.of("=", "==", "<>", "!=", ">", "<", ">=", "<=");
    private static final Set<String> TWO_CHAR_OPS = Set.of("==", "<>", "!=", ">=", "<=");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final Node root;

    private Expr(Node root) {
        this.root = root;
    }

    public static Expr parse(String text) {
        return new Parser(text).parse();
    }

    public Object eval(Function<String, Object> vars) {
        return root.eval(vars);
    }

    public static boolean isTrue(Object value) {
        return value instanceof Boolean ? (Boolean) value : value instanceof Number && decimal(value).signum() != 0;
    }

    /** Equal values give equal keys: 1, 1L and 1.00 are one key; so are a Date and a Timestamp of one instant. */
    static Object key(Object v) {
        if (v instanceof Number) {
            return decimal(v).stripTrailingZeros();
        }
        return v instanceof Date ? Instant.ofEpochMilli(((Date) v).getTime()) : v;
    }

    /** Sort order, nulls first. */
    static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = numeric(a);
            BigDecimal y = numeric(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return string(a).compareTo(string(b));
    }

    /** Converts to one of string, long, integer, bigdecimal, boolean, date (case ignored). */
    static Object cast(Object v, String type) {
        if (v == null) {
            return null;
        }
        switch (type.toLowerCase(Locale.ROOT)) {
            case "string":
                return string(v);
            case "long":
                return v instanceof Long ? v : Long.valueOf(decimal(v).longValue());
            case "integer":
                return v instanceof Integer ? v : Integer.valueOf(decimal(v).intValue());
            case "bigdecimal":
                return decimal(v);
            case "boolean":
                if (v instanceof String) {
                    return "1".equals(v) || "true".equalsIgnoreCase((String) v);
                }
                return v instanceof Boolean ? v : decimal(v).signum() != 0;
            case "date":
                return (Date) v;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static String string(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    private static BigDecimal numeric(Object v) {
        if (v instanceof String) {
            String s = ((String) v).trim();
            return NUMBER.matcher(s).matches() ? new BigDecimal(s) : null;
        }
        return v instanceof Number || v instanceof Boolean ? decimal(v) : null;
    }

    private static Object narrow(BigDecimal r) {
        return r.unscaledValue().bitLength() < 64 && r.scale() == 0 ? (Object) Long.valueOf(r.longValue()) : r;
    }

    private static Object arithmetic(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return string(a) + string(b);
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        BigDecimal r = switch (op) {
            case '+' -> x.add(y);
            case '-' -> x.subtract(y);
            case '*' -> x.multiply(y);
            case '/' -> x.divide(y, MathContext.DECIMAL128);
            default -> x.remainder(y);
        };
        return integral(a) && integral(b) && op != '/' ? narrow(r) : r;
    }

    private static Object negative(Object a) {
        if (a == null) {
            return null;
        }
        return integral(a) ? narrow(decimal(a).negate()) : decimal(a).negate();
    }

    private static Boolean truth(Object v) {
        return v == null ? null : isTrue(v);
    }

    private static Object both(Object a, Object b) {
        Boolean x = truth(a);
        Boolean y = truth(b);
        if (Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y)) {
            return Boolean.FALSE;
        }
        return x == null || y == null ? null : Boolean.TRUE;
    }

    private static Object either(Object a, Object b) {
        Boolean x = truth(a);
        Boolean y = truth(b);
        if (Boolean.TRUE.equals(x) || Boolean.TRUE.equals(y)) {
            return Boolean.TRUE;
        }
        return x == null || y == null ? null : Boolean.FALSE;
    }

    private static Object negate(boolean not, Object a) {
        Boolean x = truth(a);
        return x == null ? null : x != not;
    }

    private static Object in(Object value, List<Node> items, Function<String, Object> vars) {
        if (value == null) {
            return null;
        }
        for (Node item : items) {
            Object x = item.eval(vars);
            if (x != null && compare(value, x) == 0) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private static Object like(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return null;
        }
        StringBuilder re = new StringBuilder();
        for (char c : string(pattern).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(string(value)).matches();
    }

    private static Object substring(Object value, Object start, Object length) {
        String s = string(value);
        if (s == null || start == null) {
            return null;
        }
        int from = Math.min(Math.max(decimal(start).intValue() - 1, 0), s.length());
        int to = length == null ? s.length() : Math.min(from + Math.max(decimal(length).intValue(), 0), s.length());
        return s.substring(from, to);
    }

    private static final class Parser {
        private final String text;
        private final List<Tok> toks = new ArrayList<>();
        private int pos;

        Parser(String text) {
            this.text = text;
            lex();
        }

        Expr parse() {
            Node node = or();
            if (peek().kind != 'e') {
                throw error("unexpected '" + peek().text + "'");
            }
            return new Expr(node);
        }

        private Node or() {
            Node node = and();
            while (accept("or")) {
                Node a = node;
                Node b = and();
                node = v -> either(a.eval(v), b.eval(v));
            }
            return node;
        }

        private Node and() {
            Node node = not();
            while (accept("and")) {
                Node a = node;
                Node b = not();
                node = v -> both(a.eval(v), b.eval(v));
            }
            return node;
        }

        private Node not() {
            if (accept("not")) {
                Node a = not();
                return v -> negate(true, a.eval(v));
            }
            return predicate();
        }

        private Node predicate() {
            Node left = additive();
            Tok t = peek();
            if (t.kind == 'o' && COMPARISONS.contains(t.text)) {
                pos++;
                return comparison(t.text, left, additive());
            }
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return v -> (left.eval(v) == null) != not;
            }
            boolean not = accept("not");
            if (accept("in")) {
                expect("(");
                List<Node> items = list();
                return v -> negate(not, in(left.eval(v), items, v));
            }
            if (accept("like")) {
                Node pattern = additive();
                return v -> negate(not, like(left.eval(v), pattern.eval(v)));
            }
            if (not) {
                throw error("IN or LIKE expected after NOT");
            }
            return left;
        }

        private Node comparison(String op, Node a, Node b) {
            boolean eq = "=".equals(op) || "==".equals(op);
            if ((a == NULL || b == NULL) && (eq || "<>".equals(op) || "!=".equals(op))) {
                Node other = a == NULL ? b : a;
                return v -> (other.eval(v) == null) == eq;
            }
            return v -> {
                Object x = a.eval(v);
                Object y = b.eval(v);
                if (x == null || y == null) {
                    return null;
                }
                int c = compare(x, y);
                return switch (op) {
                    case "=", "==" -> c == 0;
                    case "<>", "!=" -> c != 0;
                    case ">" -> c > 0;
                    case "<" -> c < 0;
                    case ">=" -> c >= 0;
                    default -> c <= 0;
                };
            };
        }

        private Node additive() {
            Node node = term();
            while (peek().is("+") || peek().is("-")) {
                char op = next().text.charAt(0);
                Node a = node;
                Node b = term();
                node = v -> arithmetic(op, a.eval(v), b.eval(v));
            }
            return node;
        }

        private Node term() {
            Node node = unary();
            while (peek().is("*") || peek().is("/") || peek().is("%")) {
                char op = next().text.charAt(0);
                Node a = node;
                Node b = unary();
                node = v -> arithmetic(op, a.eval(v), b.eval(v));
            }
            return node;
        }

        private Node unary() {
            if (accept("-")) {
                Node a = unary();
                return v -> negative(a.eval(v));
            }
            return accept("+") ? unary() : primary();
        }

        private Node primary() {
            Tok t = next();
            if (t.kind == 'n' || t.kind == 's') {
                Object value = t.value;
                return v -> value;
            }
            if (t.is("(")) {
                Node node = or();
                expect(")");
                return node;
            }
            if (t.kind != 'i') {
                throw error("unexpected '" + t.text + "'");
            }
            String word = t.text.toLowerCase(Locale.ROOT);
            switch (word) {
                case "null":
                    return NULL;
                case "true":
                    return v -> Boolean.TRUE;
                case "false":
                    return v -> Boolean.FALSE;
                case "case":
                    return caseWhen();
                default:
                    break;
            }
            if (accept("(")) {
                return function(word);
            }
            if (KEYWORDS.contains(word)) {
                throw error("unexpected '" + t.text + "'");
            }
            String name = t.text;
            return v -> v.apply(name);
        }

        private Node caseWhen() {
            Node subject = peek().is("when") ? null : or();
            List<Node[]> arms = new ArrayList<>();
            while (accept("when")) {
                Node test = or();
                expect("then");
                arms.add(new Node[] {test, or()});
            }
            Node otherwise = accept("else") ? or() : NULL;
            expect("end");
            return v -> {
                Object s = subject == null ? null : subject.eval(v);
                for (Node[] arm : arms) {
                    Object test = arm[0].eval(v);
                    if (subject == null ? isTrue(test) : s != null && test != null && compare(s, test) == 0) {
                        return arm[1].eval(v);
                    }
                }
                return otherwise.eval(v);
            };
        }

        private Node function(String name) {
            if ("cast".equals(name)) {
                Node value = or();
                expect("as");
                String type = next().text;
                expect(")");
                return v -> cast(value.eval(v), type);
            }
            List<Node> args = list();
            Node a = args.isEmpty() ? NULL : args.get(0);
            Node b = args.size() < 2 ? NULL : args.get(1);
            Node c = args.size() < 3 ? NULL : args.get(2);
            switch (name) {
                case "concat":
                    return v -> {
                        StringBuilder sb = new StringBuilder();
                        for (Node arg : args) {
                            Object x = arg.eval(v);
                            sb.append(x == null ? "" : string(x));
                        }
                        return sb.toString();
                    };
                case "substr":
                case "substring":
                    return v -> substring(a.eval(v), b.eval(v), c.eval(v));
                case "abs":
                    return v -> {
                        Object x = a.eval(v);
                        return x == null ? null : integral(x) ? narrow(decimal(x).abs()) : decimal(x).abs();
                    };
                case "round":
                    return v -> {
                        Object x = a.eval(v);
                        Object scale = b.eval(v);
                        int places = scale == null ? 0 : decimal(scale).intValue();
                        return x == null ? null : decimal(x).setScale(places, RoundingMode.HALF_UP);
                    };
                case "isnull":
                case "ifnull":
                case "coalesce":
                    return v -> {
                        for (Node arg : args) {
                            Object x = arg.eval(v);
                            if (x != null) {
                                return x;
                            }
                        }
                        return null;
                    };
                case "len":
                case "length":
                    return v -> {
                        String s = string(a.eval(v));
                        return s == null ? null : s.length();
                    };
                case "upper":
                case "lower":
                case "trim":
                    return v -> {
                        String s = string(a.eval(v));
                        if (s == null) {
                            return null;
                        }
                        return "upper".equals(name) ? s.toUpperCase(Locale.ROOT)
                                : "lower".equals(name) ? s.toLowerCase(Locale.ROOT) : s.trim();
                    };
                case "startswith":
                    return v -> {
                        String s = string(a.eval(v));
                        String prefix = string(b.eval(v));
                        return s == null || prefix == null ? null : s.startsWith(prefix);
                    };
                default:
                    throw error("unknown function " + name);
            }
        }

        private List<Node> list() {
            List<Node> items = new ArrayList<>();
            if (!accept(")")) {
                do {
                    items.add(or());
                } while (accept(","));
                expect(")");
            }
            return items;
        }

        private Tok peek() {
            return toks.get(pos);
        }

        private Tok next() {
            Tok t = toks.get(pos);
            if (t.kind != 'e') {
                pos++;
            }
            return t;
        }

        private boolean accept(String word) {
            if (peek().is(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw error("'" + word + "' expected at '" + peek().text + "'");
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Cannot read expression \"" + text + "\": " + message);
        }

        private void lex() {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isDigit(c)) {
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                        i++;
                    }
                    String digits = text.substring(start, i);
                    BigDecimal d = new BigDecimal(digits);
                    boolean isLong = i < n && (text.charAt(i) == 'L' || text.charAt(i) == 'l');
                    Object value = d.scale() > 0 || d.unscaledValue().bitLength() >= 64 ? d
                            : isLong || d.unscaledValue().bitLength() >= 32 ? (Object) d.longValue() : (Object) d.intValue();
                    i += isLong ? 1 : 0;
                    toks.add(new Tok('n', digits, value));
                } else if (Character.isLetter(c) || c == '_') {
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                            || text.charAt(i) == '.')) {
                        i++;
                    }
                    toks.add(new Tok('i', text.substring(start, i), null));
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        if (++i >= n) {
                            throw error("unclosed string");
                        }
                        if (text.charAt(i) != '\'') {
                            sb.append(text.charAt(i));
                        } else if (i + 1 < n && text.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    }
                    i++;
                    toks.add(new Tok('s', sb.toString(), sb.toString()));
                } else {
                    String op = i + 1 < n && TWO_CHAR_OPS.contains(text.substring(i, i + 2)) ? text.substring(i, i + 2)
                            : String.valueOf(c);
                    if (op.length() == 1 && "=<>+-*/%(),".indexOf(c) < 0) {
                        throw error("unexpected '" + c + "'");
                    }
                    i += op.length();
                    toks.add(new Tok('o', op, null));
                }
            }
            toks.add(new Tok('e', "end of text", null));
        }
    }
}
