/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records of the Buss models: one table per model (name = model name), a column per stored field,
 * plus id and create/update user and date. Values are always passed as parameters.
 */
public final class SqlStore implements Store {
    static final SqlStore INSTANCE = new SqlStore();
    private static final List<String> LOG_COLUMNS = PropertyMeta.LOG_ACCESS_COLUMNS;
    private final Set<String> ready = ConcurrentHashMap.newKeySet();

    static boolean allFields(List<String> fields) {
        return fields == null || fields.isEmpty() || fields.contains("*");
    }

    static String q(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /** Stored fields: column name to property. */
    static Map<String, PropertyMeta> columns(ModelMeta m) {
        Map<String, PropertyMeta> cols = new LinkedHashMap<>();
        for (PropertyMeta p : m.getProperties()) {
            if (!p.isStore() || p.isOneToMany() || "id".equals(p.getName()) || LOG_COLUMNS.contains(p.getName())) {
                continue;
            }
            cols.put(p.getColumnName(), p);
        }
        return cols;
    }

    static String sqlType(PropertyMeta p) {
        int len = p.getLength();
        switch (p.getDataType()) {
            case "Integer":
                return "int";
            case "Long":
                return "bigint";
            case "Double":
                return "double";
            case "Boolean":
                return "tinyint(1)";
            case "Date":
                return "date";
            case "DateTime":
                return "datetime(3)";
            case "Text":
            case "List":
            case "Map":
            case "Object":
                return "longtext";
            case "ManyToOne":
            case "Selection":
                return "varchar(255)";
            default:
                if (p.isDbIndex() || p.isUnique()) {
                    return "varchar(" + (len > 0 && len <= 768 ? Math.max(len, 64) : 255) + ")";
                }
                return "text";
        }
    }

    /** Creates the model's table if it is missing, and adds missing columns. */
    public void ensureTable(ModelMeta m) {
        if (ready.contains(m.getName())) {
            return;
        }
        synchronized (this) {
            if (ready.contains(m.getName())) {
                return;
            }
            Map<String, PropertyMeta> cols = columns(m);
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(m.getTableName())).append(" (");
            sb.append("`id` varchar(64) NOT NULL");
            sb.append(", `create_user` varchar(64), `create_date` datetime(3), `update_user` varchar(64), `update_date` datetime(3)");
            for (Map.Entry<String, PropertyMeta> e : cols.entrySet()) {
                sb.append(", ").append(q(e.getKey())).append(' ').append(sqlType(e.getValue()));
            }
            sb.append(", PRIMARY KEY (`id`)) DEFAULT CHARSET=utf8mb4");
            Db.update(sb.toString(), null);
            List<Object> params = new ArrayList<>();
            params.add(m.getTableName());
            Set<String> have = new HashSet<>();
            for (Map<String, Object> r : Db.query("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?", params)) {
                have.add(String.valueOf(r.get("COLUMN_NAME")).toLowerCase());
            }
            for (String c : LOG_COLUMNS) {
                if (!have.contains(c)) {
                    Db.update("ALTER TABLE " + q(m.getTableName()) + " ADD COLUMN " + q(c) + (c.endsWith("_date") ? " datetime(3)" : " varchar(64)"), null);
                }
            }
            for (Map.Entry<String, PropertyMeta> e : cols.entrySet()) {
                if (!have.contains(e.getKey().toLowerCase())) {
                    Db.update("ALTER TABLE " + q(m.getTableName()) + " ADD COLUMN " + q(e.getKey()) + " " + sqlType(e.getValue()), null);
                }
            }
            ready.add(m.getName());
        }
    }

    /** Creates the table of a Buss model (at boot). */
    public static void table(ModelMeta m) {
        INSTANCE.ensureTable(m);
    }

    public void forget() {
        ready.clear();
    }

    static Object toDb(PropertyMeta p, Object v) {
        if (v == null) {
            return null;
        }
        if (p != null && v instanceof String && ((String) v).trim().isEmpty()
                && java.util.Arrays.asList("Integer", "Long", "Double", "Boolean", "Date", "DateTime").contains(p.getDataType())) {
            // an empty text is no value for a number, flag or date column
            return null;
        }
        if (p != null && v instanceof String && "Boolean".equals(p.getDataType())) {
            // a flag given as text ("true"/"false"/"1"/"0")
            return Values.as(p, v);
        }
        if (v instanceof com.lanrilor.snest.engine.data.RecordSet) {
            com.lanrilor.snest.engine.data.RecordSet rs = (com.lanrilor.snest.engine.data.RecordSet) v;
            return rs.any() ? rs.getId() : null;
        }
        if (p != null && p.isManyToOne() && v instanceof Map) {
            Object id = ((Map<?, ?>) v).get("id");
            if (id == null) {
                id = ((Map<?, ?>) v).get("value");
            }
            return id == null ? null : id.toString();
        }
        if (v instanceof Map || v instanceof java.util.Collection || v.getClass().isArray()) {
            return JSON.toJSONString(v);
        }
        if (p != null && ("List".equals(p.getDataType()) || "Map".equals(p.getDataType()) || "Object".equals(p.getDataType()))) {
            if (v instanceof String) {
                return v;
            }
            return JSON.toJSONString(v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (p != null && ("DateTime".equals(p.getDataType()) || "Date".equals(p.getDataType())) && v instanceof Number) {
            return new java.sql.Timestamp(((Number) v).longValue());
        }
        if (v instanceof com.lanrilor.snest.engine.model.Bool) {
            return ((com.lanrilor.snest.engine.model.Bool) v).value();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    static Object fromDb(PropertyMeta p, Object v) {
        if (v == null || p == null) {
            return v;
        }
        switch (p.getDataType()) {
            case "Boolean":
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
            case "Integer":
                return v instanceof Number ? ((Number) v).intValue() : v;
            case "Long":
                return v instanceof Number ? ((Number) v).longValue() : v;
            case "Double":
                return v instanceof Number ? ((Number) v).doubleValue() : v;
            case "Date":
                if (v instanceof java.time.LocalDate) {
                    return java.sql.Date.valueOf((java.time.LocalDate) v);
                }
                return v;
            case "List":
            case "Map":
            case "Object":
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    if (s.startsWith("[") || s.startsWith("{")) {
                        try {
                            Object o = JSON.parse(s);
                            if ("Object".equals(p.getDataType()) && p.getDeserializeJavaType() != null && !(o instanceof Map)) {
                                // JSON that the field's declared class can't hold is given back as stored
                                return v;
                            }
                            if (p.getDeserializeJavaType() != null && o instanceof Map) {
                                try {
                                    return JSON.parseObject(s, Class.forName(p.getDeserializeJavaType(), true, p.getClassLoader()));
                                } catch (ClassNotFoundException e) {
                                    return o;
                                }
                            }
                            return o;
                        } catch (RuntimeException e) {
                            return v;
                        }
                    }
                }
                return v;
            default:
                return v;
        }
    }

    @Override
    public void insert(ModelMeta m, String id, Map<String, Object> values) {
        ensureTable(m);
        Map<String, PropertyMeta> cols = columns(m);
        StringBuilder names = new StringBuilder("`id`");
        StringBuilder marks = new StringBuilder("?");
        List<Object> params = new ArrayList<>();
        params.add(id);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String k = e.getKey();
            PropertyMeta p = m.getProperty(k);
            String col = p != null ? p.getColumnName() : k;
            if (!cols.containsKey(col) && !LOG_COLUMNS.contains(k)) {
                continue;
            }
            names.append(", ").append(q(col));
            marks.append(", ?");
            params.add(toDb(p, e.getValue()));
        }
        Db.update("INSERT INTO " + q(m.getTableName()) + " (" + names + ") VALUES (" + marks + ")", params);
    }

    @Override
    public void update(ModelMeta m, List<String> ids, Map<String, Object> values) {
        if (ids.isEmpty()) {
            return;
        }
        ensureTable(m);
        Map<String, PropertyMeta> cols = columns(m);
        StringBuilder set = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String k = e.getKey();
            PropertyMeta p = m.getProperty(k);
            String col = p != null ? p.getColumnName() : k;
            if (!cols.containsKey(col) && !LOG_COLUMNS.contains(k)) {
                continue;
            }
            if (set.length() > 0) {
                set.append(", ");
            }
            set.append(q(col)).append(" = ?");
            params.add(toDb(p, e.getValue()));
        }
        if (set.length() == 0) {
            return;
        }
        params.addAll(ids);
        Db.update("UPDATE " + q(m.getTableName()) + " SET " + set + " WHERE `id` IN (" + marks(ids.size()) + ")", params);
    }

    static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    @Override
    public void delete(ModelMeta m, List<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        ensureTable(m);
        Db.update("DELETE FROM " + q(m.getTableName()) + " WHERE `id` IN (" + marks(ids.size()) + ")", new ArrayList<>(ids));
    }

    private String selectList(ModelMeta m, List<String> fields, List<String> wanted) {
        Map<String, PropertyMeta> cols = columns(m);
        StringBuilder sb = new StringBuilder("`id`");
        if (allFields(fields)) {
            for (String c : LOG_COLUMNS) {
                sb.append(", ").append(q(c));
                wanted.add(c);
            }
            for (Map.Entry<String, PropertyMeta> e : cols.entrySet()) {
                sb.append(", ").append(q(e.getKey()));
                if (!e.getKey().equals(e.getValue().getName())) {
                    // a column named apart from its property (a join column) comes back under the property's name
                    sb.append(" AS ").append(q(e.getValue().getName()));
                }
                wanted.add(e.getValue().getName());
            }
        } else {
            for (String f : fields) {
                PropertyMeta p = m.getProperty(f);
                String col = p != null ? p.getColumnName() : f;
                if (cols.containsKey(col) || LOG_COLUMNS.contains(f)) {
                    sb.append(", ").append(q(col)).append(" AS ").append(q(f));
                }
                if (!"id".equals(f)) {
                    wanted.add(f);
                }
            }
        }
        return sb.toString();
    }

    private List<Map<String, Object>> convertRows(ModelMeta m, List<Map<String, Object>> rows, List<String> wanted) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", r.get("id"));
            for (String f : wanted) {
                PropertyMeta p = m.getProperty(f);
                if (p != null && !p.isStore()) {
                    row.put(f, null);
                } else {
                    row.put(f, fromDb(p, r.get(f)));
                }
            }
            out.add(row);
        }
        return out;
    }

    @Override
    public List<Map<String, Object>> read(ModelMeta m, List<String> ids, List<String> fields) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        ensureTable(m);
        List<String> wanted = new ArrayList<>();
        String sel = selectList(m, fields, wanted);
        List<Map<String, Object>> rows = Db.query("SELECT " + sel + " FROM " + q(m.getTableName())
                + " WHERE `id` IN (" + marks(ids.size()) + ")", new ArrayList<>(ids));
        Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
        for (Map<String, Object> r : convertRows(m, rows, wanted)) {
            byId.put(r.get("id"), r);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> r = byId.get(id);
            if (r != null) {
                out.add(r);
            }
        }
        return out;
    }

    @Override
    public List<Map<String, Object>> search(ModelMeta m, Filter filter, List<String> fields, Integer limit, Integer offset, String order) {
        ensureTable(m);
        List<String> wanted = new ArrayList<>();
        String sel = selectList(m, fields, wanted);
        List<Object> params = new ArrayList<>();
        String where = SqlFilter.where(m, filter, params);
        StringBuilder sql = new StringBuilder("SELECT ").append(sel).append(" FROM ").append(q(m.getTableName()));
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        String ord = orderBy(m, order);
        if (!ord.isEmpty()) {
            sql.append(" ORDER BY ").append(ord);
        }
        if (limit != null && limit > 0) {
            sql.append(" LIMIT ").append(limit.intValue());
            if (offset != null && offset > 0) {
                sql.append(" OFFSET ").append(offset.intValue());
            }
        } else if (offset != null && offset > 0) {
            sql.append(" LIMIT 18446744073709551615 OFFSET ").append(offset.intValue());
        }
        return convertRows(m, Db.query(sql.toString(), params), wanted);
    }

    /** Only known columns with asc/desc are taken from the order text. */
    static String orderBy(ModelMeta m, String order) {
        if (order == null || order.trim().isEmpty()) {
            order = m.getOrderBy();
        }
        if (order == null || order.trim().isEmpty()) {
            return "";
        }
        Map<String, PropertyMeta> cols = columns(m);
        List<String> parts = new ArrayList<>();
        for (String part : order.split(",")) {
            String[] w = part.trim().split("\\s+");
            String f = w[0];
            PropertyMeta p = m.getProperty(f);
            String col = p != null ? p.getColumnName() : f;
            if (!"id".equals(f) && !LOG_COLUMNS.contains(f) && !cols.containsKey(col)) {
                continue;
            }
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            parts.add(q(col) + (desc ? " DESC" : " ASC"));
        }
        return String.join(", ", parts);
    }

    @Override
    public long count(ModelMeta m, Filter filter) {
        ensureTable(m);
        List<Object> params = new ArrayList<>();
        String where = SqlFilter.where(m, filter, params);
        List<Map<String, Object>> r = Db.query("SELECT COUNT(*) AS c FROM " + q(m.getTableName())
                + (where.isEmpty() ? "" : " WHERE " + where), params);
        return ((Number) r.get(0).get("c")).longValue();
    }

    /** A plain failure for a condition the table cannot answer. */
    static AppException bad(String msg, Object... args) {
        return new AppException(msg, args);
    }
}
