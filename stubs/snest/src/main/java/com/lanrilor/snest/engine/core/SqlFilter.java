/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A {@link Filter} as an SQL condition with parameters. */
final class SqlFilter {
    private SqlFilter() {
    }

    static String where(ModelMeta m, Filter f, List<Object> params) {
        if (f == null || f.isEmpty()) {
            return "";
        }
        Map<String, PropertyMeta> cols = SqlStore.columns(m);
        List<String> parts = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < f.size()) {
            parts.add(next(m, cols, f, pos, params));
        }
        return parts.size() == 1 ? parts.get(0) : "(" + String.join(" AND ", parts) + ")";
    }

    private static String next(ModelMeta m, Map<String, PropertyMeta> cols, Filter f, int[] pos, List<Object> params) {
        Object o = f.get(pos[0]++);
        if ("&".equals(o) || "|".equals(o)) {
            String a = pos[0] < f.size() ? next(m, cols, f, pos, params) : "1=1";
            String b = pos[0] < f.size() ? next(m, cols, f, pos, params) : "1=1";
            return "(" + a + ("&".equals(o) ? " AND " : " OR ") + b + ")";
        }
        if ("!".equals(o)) {
            return "(NOT " + next(m, cols, f, pos, params) + ")";
        }
        if (o instanceof Filter.FilterOp) {
            return op(m, cols, (Filter.FilterOp) o, params);
        }
        if (o instanceof Filter) {
            String w = where(m, (Filter) o, params);
            return w.isEmpty() ? "1=1" : w;
        }
        if (o instanceof List && ((List<?>) o).size() == 3) {
            List<?> l = (List<?>) o;
            return op(m, cols, new Filter.FilterOp(l.get(0), String.valueOf(l.get(1)), l.get(2)), params);
        }
        throw SqlStore.bad("不支持的过滤条件: %s", o);
    }

    private static String op(ModelMeta m, Map<String, PropertyMeta> cols, Filter.FilterOp op, List<Object> params) {
        String field = String.valueOf(op.getField());
        PropertyMeta p = m.getProperty(field);
        String col = p != null ? p.getColumnName() : field;
        if (!"id".equals(field) && !PropertyMeta.LOG_ACCESS_COLUMNS.contains(field) && !cols.containsKey(col)) {
            throw SqlStore.bad("模型%s没有可查询的字段%s", m.getName(), field);
        }
        String c = SqlStore.q(col);
        String o = op.getOp() == null ? "=" : op.getOp().trim().toLowerCase();
        Object v = op.getValue();
        switch (o) {
            case "=":
            case "==":
                if (v == null) {
                    return c + " IS NULL";
                }
                params.add(SqlStore.toDb(p, v));
                return c + " = ?";
            case "!=":
            case "<>":
                if (v == null) {
                    return c + " IS NOT NULL";
                }
                params.add(SqlStore.toDb(p, v));
                return "(" + c + " <> ? OR " + c + " IS NULL)";
            case "is":
                if (v == null || "null".equalsIgnoreCase(String.valueOf(v).trim())) {
                    return c + " IS NULL";
                }
                params.add(SqlStore.toDb(p, v));
                return c + " = ?";
            case "is not":
                if (v == null || "null".equalsIgnoreCase(String.valueOf(v).trim())) {
                    return c + " IS NOT NULL";
                }
                params.add(SqlStore.toDb(p, v));
                return c + " <> ?";
            case "in":
            case "not in": {
                List<Object> vals = valuesOf(v);
                if (vals.isEmpty()) {
                    return "in".equals(o) ? "1=0" : "1=1";
                }
                for (Object x : vals) {
                    params.add(SqlStore.toDb(null, x));
                }
                return c + ("in".equals(o) ? " IN (" : " NOT IN (") + SqlStore.marks(vals.size()) + ")";
            }
            case "like":
            case "ilike":
            case "not like": {
                // a list operand: like any of its values (not like: none of them)
                List<Object> vals = v instanceof java.util.Collection || v instanceof Object[] ? valuesOf(v) : java.util.Collections.singletonList(v);
                List<String> parts = new ArrayList<>();
                for (Object x : vals) {
                    String s = x == null ? "" : x.toString();
                    if (!s.contains("%") && !s.contains("_")) {
                        s = "%" + s + "%";
                    } else if (!s.contains("%")) {
                        s = "%" + s.replace("_", "\\_") + "%";
                    }
                    params.add(s);
                    parts.add(c + ("not like".equals(o) ? " NOT LIKE ?" : " LIKE ?"));
                }
                if (parts.isEmpty()) {
                    return "not like".equals(o) ? "1=1" : "1=0";
                }
                return "(" + String.join("not like".equals(o) ? " AND " : " OR ", parts) + ")";
            }
            case "rlike":
                params.add(v == null ? "" : v.toString());
                return c + " REGEXP ?";
            case ">":
            case "<":
            case ">=":
            case "<=":
                params.add(SqlStore.toDb(p, v));
                return c + " " + o + " ?";
            default:
                throw SqlStore.bad("不支持的逻辑符号: %s", op.getOp());
        }
    }

    private static List<Object> valuesOf(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v instanceof java.util.Collection) {
            out.addAll((java.util.Collection<?>) v);
        } else if (v instanceof Object[]) {
            out.addAll(java.util.Arrays.asList((Object[]) v));
        } else if (v instanceof String && ((String) v).trim().startsWith("[")) {
            out.addAll(com.alibaba.fastjson.JSON.parseArray((String) v));
        } else {
            out.add(v);
        }
        return out;
    }
}
