/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A search condition: a list in prefix form whose items are {@link FilterOp} conditions, the
 * operators "&amp;", "|" and "!" (each applying to the expressions that follow it) and nested
 * Filters. Top-level expressions are joined by AND. {@code and}/{@code or} change the Filter
 * they are called on and return it.
 */
public class Filter extends ArrayList<Object> {

    /** A Filter with no condition (all records). Never change it. */
    public static final Filter EMPTY_FILTER = new Filter();

    public Filter() {
    }

    public Filter(Collection<?> items) {
        super(items);
    }

    /** One condition: field, operator, value. */
    public static class FilterOp {
        public Object field;
        public String op;
        public Object value;

        public FilterOp() {
        }

        public FilterOp(Object field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }

        public Object getField() {
            return field;
        }

        public void setField(Object field) {
            this.field = field;
        }

        public String getOp() {
            return op;
        }

        public void setOp(String op) {
            this.op = op;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public List<Object> toList() {
            return new ArrayList<>(Arrays.asList(field, op, value));
        }

        @Override
        public String toString() {
            return JSON.toJSONString(toList());
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FilterOp)) {
                return false;
            }
            FilterOp f = (FilterOp) o;
            return Objects.equals(field, f.field) && Objects.equals(op, f.op) && Objects.equals(value, f.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, op);
        }
    }

    // ---- building ----

    public static Filter where(String field, String op, Object value) {
        Filter f = new Filter();
        f.add(new FilterOp(field, op, value));
        return f;
    }

    public static Filter equal(String field, Object value) {
        return where(field, "=", value);
    }

    public static Filter notEqual(String field, Object value) {
        return where(field, "!=", value);
    }

    public static Filter equalNull(String field) {
        return where(field, "is", null);
    }

    public static Filter notEqualNull(String field) {
        return where(field, "is not", null);
    }

    public static Filter in(String field, Object values) {
        return where(field, "in", values);
    }

    public static Filter notIn(String field, Object values) {
        return where(field, "not in", values);
    }

    public static Filter like(String field, Object value) {
        return where(field, "like", value);
    }

    public static Filter rlike(String field, Object value) {
        return where(field, "rlike", value);
    }

    public static Filter less(String field, Object value) {
        return where(field, "<", value);
    }

    public static Filter lessOrEqual(String field, Object value) {
        return where(field, "<=", value);
    }

    public static Filter greater(String field, Object value) {
        return where(field, ">", value);
    }

    public static Filter greaterOrEqual(String field, Object value) {
        return where(field, ">=", value);
    }

    /** All given filters joined by AND, in a new Filter (prefix form: "&amp;" before each pair). */
    public static Filter AND(Filter... filters) {
        Filter f = new Filter();
        for (Filter x : filters) {
            if (x != null) {
                f.addAll(x);
            }
        }
        return new Filter(f.asOneExpression());
    }

    /** All given filters joined by OR, in a new Filter. */
    public static Filter OR(Filter... filters) {
        List<Filter> parts = new ArrayList<>();
        for (Filter x : filters) {
            if (x != null && !x.isEmpty()) {
                parts.add(x);
            }
        }
        Filter f = new Filter();
        for (int i = 1; i < parts.size(); i++) {
            f.add("|");
        }
        for (Filter p : parts) {
            f.addAll(p.asOneExpression());
        }
        return f;
    }

    /** Adds the given conditions with AND (prefix form, as {@link #AND}); returns this Filter. */
    public Filter and(Filter... filters) {
        for (Filter x : filters) {
            if (x != null && x != this) {
                addAll(x);
            } else if (x == this) {
                addAll(new ArrayList<>(x));
            }
        }
        List<Object> all = asOneExpression();
        clear();
        addAll(all);
        return this;
    }

    /** This Filter becomes (this OR other); returns this Filter. */
    public Filter or(Filter... filters) {
        List<Filter> parts = new ArrayList<>();
        if (!isEmpty()) {
            parts.add(new Filter(this));
        }
        for (Filter x : filters) {
            if (x != null && !x.isEmpty()) {
                parts.add(x);
            }
        }
        Filter res = OR(parts.toArray(new Filter[0]));
        clear();
        addAll(res);
        return this;
    }

    public static Filter copyTo(Filter filter) {
        Filter f = new Filter();
        if (filter == null) {
            return f;
        }
        for (Object o : filter) {
            if (o instanceof FilterOp) {
                FilterOp op = (FilterOp) o;
                f.add(new FilterOp(op.getField(), op.getOp(), op.getValue()));
            } else if (o instanceof Filter) {
                f.add(copyTo((Filter) o));
            } else {
                f.add(o);
            }
        }
        return f;
    }

    /** A filter given as a list (e.g. a JSON argument): the same form as {@link #parse(String)}. */
    public static Filter parse(List<?> items) {
        if (items instanceof Filter) {
            return (Filter) items;
        }
        return parse(items == null ? null : JSON.toJSONString(items));
    }

    /** Reads the JSON form: [["field","op",value], "|", [...], ...]. */
    public static Filter parse(String json) {
        Filter f = new Filter();
        if (json == null || json.trim().isEmpty()) {
            return f;
        }
        Object parsed = JSON.parse(json);
        if (!(parsed instanceof List)) {
            throw new IllegalArgumentException("not a filter: " + json);
        }
        List<?> list = (List<?>) parsed;
        if (isOpList(list)) {
            f.add(new FilterOp(list.get(0), (String) list.get(1), plain(list.get(2))));
            return f;
        }
        for (Object o : list) {
            f.add(parseItem(o));
        }
        return f;
    }

    private static boolean isOpList(List<?> l) {
        return l.size() == 3 && l.get(0) instanceof String && l.get(1) instanceof String
                && !isToken(l.get(0)) && isOperator((String) l.get(1));
    }

    private static boolean isToken(Object o) {
        return "&".equals(o) || "|".equals(o) || "!".equals(o);
    }

    private static final List<String> OPS = Arrays.asList("=", "==", "!=", "<>", ">", "<", ">=", "<=", "in", "not in",
            "like", "not like", "ilike", "rlike", "is", "is not", "=like", "=ilike", "child_of", "between");

    private static boolean isOperator(String op) {
        return OPS.contains(op.toLowerCase().trim());
    }

    private static Object parseItem(Object o) {
        if (o instanceof List) {
            List<?> l = (List<?>) o;
            if (isOpList(l)) {
                return new FilterOp(l.get(0), (String) l.get(1), plain(l.get(2)));
            }
            Filter sub = new Filter();
            for (Object x : l) {
                sub.add(parseItem(x));
            }
            return sub;
        }
        return o;
    }

    private static Object plain(Object v) {
        if (v instanceof JSONArray) {
            return new ArrayList<>((JSONArray) v);
        }
        return v;
    }

    public String toJSONString() {
        return JSON.toJSONString(toPlainList());
    }

    public List<Object> toPlainList() {
        List<Object> out = new ArrayList<>();
        for (Object o : this) {
            if (o instanceof FilterOp) {
                out.add(((FilterOp) o).toList());
            } else if (o instanceof Filter) {
                out.add(((Filter) o).toPlainList());
            } else {
                out.add(o);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    // ---- reading ----

    /** Field to the values of its conditions (nested ones too). */
    public Map<String, List<Object>> getParameterMap() {
        Map<String, List<Object>> m = new LinkedHashMap<>();
        for (FilterOp op : allOps()) {
            m.computeIfAbsent(String.valueOf(op.getField()), k -> new ArrayList<>()).add(op.getValue());
        }
        return m;
    }

    /** The value of the first condition on the field, or null. */
    public Object getParameter(String field) {
        FilterOp op = getFilterOp(field);
        return op == null ? null : op.getValue();
    }

    public List<FilterOp> getFilterOps(String field) {
        List<FilterOp> out = new ArrayList<>();
        for (FilterOp op : allOps()) {
            if (Objects.equals(String.valueOf(op.getField()), field)) {
                out.add(op);
            }
        }
        return out;
    }

    public Filter copy() {
        return copyTo(this);
    }

    /** The first condition on the field, or null. */
    public FilterOp getFilterOp(String field) {
        for (FilterOp op : allOps()) {
            if (Objects.equals(String.valueOf(op.getField()), field)) {
                return op;
            }
        }
        return null;
    }

    public List<FilterOp> allOps() {
        List<FilterOp> ops = new ArrayList<>();
        for (Object o : this) {
            if (o instanceof FilterOp) {
                ops.add((FilterOp) o);
            } else if (o instanceof Filter) {
                ops.addAll(((Filter) o).allOps());
            }
        }
        return ops;
    }

    /** The items as one expression: with "&amp;" in front when there are several. */
    private List<Object> asOneExpression() {
        int n = countExpressions();
        List<Object> out = new ArrayList<>();
        for (int i = 1; i < n; i++) {
            out.add("&");
        }
        out.addAll(this);
        return out;
    }

    private int countExpressions() {
        int[] pos = {0};
        int n = 0;
        while (pos[0] < size()) {
            skip(pos);
            n++;
        }
        return n;
    }

    private void skip(int[] pos) {
        Object o = get(pos[0]++);
        if ("&".equals(o) || "|".equals(o)) {
            skip(pos);
            skip(pos);
        } else if ("!".equals(o)) {
            skip(pos);
        }
    }

    // ---- evaluation on a record held in memory ----

    public boolean matches(Map<String, Object> record) {
        int[] pos = {0};
        boolean result = true;
        while (pos[0] < size()) {
            boolean r = evalNext(pos, record);
            result = result && r;
        }
        return result;
    }

    private boolean evalNext(int[] pos, Map<String, Object> rec) {
        if (pos[0] >= size()) {
            return true;
        }
        Object o = get(pos[0]++);
        if ("&".equals(o)) {
            boolean a = evalNext(pos, rec);
            boolean b = evalNext(pos, rec);
            return a && b;
        }
        if ("|".equals(o)) {
            boolean a = evalNext(pos, rec);
            boolean b = evalNext(pos, rec);
            return a || b;
        }
        if ("!".equals(o)) {
            return !evalNext(pos, rec);
        }
        if (o instanceof FilterOp) {
            return matchOp((FilterOp) o, rec);
        }
        if (o instanceof Filter) {
            return ((Filter) o).matches(rec);
        }
        if (o instanceof List && ((List<?>) o).size() == 3) {
            List<?> l = (List<?>) o;
            return matchOp(new FilterOp(l.get(0), String.valueOf(l.get(1)), l.get(2)), rec);
        }
        return true;
    }

    static boolean matchOp(FilterOp op, Map<String, Object> rec) {
        Object actual = rec.get(String.valueOf(op.getField()));
        Object v = op.getValue();
        String o = op.getOp() == null ? "=" : op.getOp().trim().toLowerCase();
        switch (o) {
            case "=":
            case "==":
                return same(actual, v);
            case "!=":
            case "<>":
                return !same(actual, v);
            case "is":
                return v == null ? actual == null : same(actual, v);
            case "is not":
                return v == null ? actual != null : !same(actual, v);
            case "in":
                return inValues(actual, v);
            case "not in":
                return !inValues(actual, v);
            case "like":
            case "ilike":
                return actual != null && v != null
                        && actual.toString().toLowerCase().contains(v.toString().replace("%", "").toLowerCase());
            case "not like":
                return actual == null || v == null
                        || !actual.toString().toLowerCase().contains(v.toString().replace("%", "").toLowerCase());
            case "rlike":
                return actual != null && v != null && Pattern.compile(v.toString()).matcher(actual.toString()).find();
            case ">":
                return compare(actual, v) > 0;
            case "<":
                return compare(actual, v) < 0;
            case ">=":
                return compare(actual, v) >= 0;
            case "<=":
                return compare(actual, v) <= 0;
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + op.getOp());
        }
    }

    static List<Object> values(Object v) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) v));
        }
        if (v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                l.add(java.lang.reflect.Array.get(v, i));
            }
            return l;
        }
        List<Object> l = new ArrayList<>();
        l.add(v);
        return l;
    }

    private static boolean inValues(Object actual, Object v) {
        for (Object x : values(v)) {
            if (same(actual, x)) {
                return true;
            }
        }
        return false;
    }

    /** Equality that lets 1 equal 1L and "1", and true equal "1". */
    public static boolean same(Object a, Object b) {
        if (Objects.equals(a, b)) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return asBool(a) == asBool(b);
        }
        return a.toString().equals(b.toString());
    }

    private static boolean asBool(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = o.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Number) {
            return Long.compare(((Date) a).getTime(), ((Number) b).longValue());
        }
        if (a instanceof Number && b instanceof Date) {
            return Long.compare(((Number) a).longValue(), ((Date) b).getTime());
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            // not numbers
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
