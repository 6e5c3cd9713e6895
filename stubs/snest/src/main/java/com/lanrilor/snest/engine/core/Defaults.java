/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ValidationException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The engine's own operations, run when no model class along the chain has the method. */
public final class Defaults {
    private static final List<String> NAMES = Arrays.asList("create", "update", "delete", "search", "find", "count",
            "read", "get", "browse", "searchCount", "exists", "validate", "deleteByFilter");

    private Defaults() {
    }

    public static boolean has(String name) {
        return NAMES.contains(name);
    }

    @SuppressWarnings("unchecked")
    public static Object invoke(RecordSet rs, String name, Object[] a) {
        switch (name) {
            case "create":
                return create(rs, a.length > 0 ? a[0] : null);
            case "update":
                return update(rs, a.length > 0 ? (Map<String, Object>) a[0] : null);
            case "delete":
                return delete(rs);
            case "search":
                return search(rs, filter(a, 0), fields(a, 1), intArg(a, 2), intArg(a, 3), strArg(a, 4));
            case "find":
                return find(rs, filter(a, 0), intArg(a, 1), intArg(a, 2), strArg(a, 3));
            case "count":
            case "searchCount":
                return count(rs, filter(a, 0));
            case "read":
                return read(rs, fields(a, 0));
            case "get":
                return get(rs, strArg(a, 0));
            case "browse":
                return rs.browse(ids(a.length > 0 ? a[0] : null));
            case "exists":
                return rs.exists();
            case "deleteByFilter":
                return rs.deleteByFilter(filter(a, 0));
            case "validate":
                return validate(rs, a.length > 0 ? (Map<String, Object>) a[0] : null, a.length > 1 && Boolean.TRUE.equals(a[1]));
            default:
                throw new AppException("no engine operation %s", name);
        }
    }

    /**
     * The check of values against the fields' declared rules (required, min/max, pattern, unique), with the field's
     * message: on create every required field without a default must be given; on update the fields given. The engine
     * checks the rows made or changed in a user's request (the JSON-RPC endpoint); the rows the program makes on its
     * own (a start's settings, a timer's records) are its own to fill.
     */
    static boolean validate(RecordSet rs, Map<String, Object> values, boolean create) {
        for (PropertyMeta p : rs.getModel().getProperties()) {
            Object v = values == null ? null : values.get(p.getName());
            String label = p.getDisplayName() == null || p.getDisplayName().isEmpty() ? p.getName() : p.getDisplayName();
            boolean blank = v == null || v.toString().trim().isEmpty() || v instanceof Collection && ((Collection<?>) v).isEmpty();
            if (p.isRequired() && blank && (create ? p.getDefaultValue() == null : values != null && values.containsKey(p.getName()))) {
                throw new ValidationException(label + "不能为空");
            }
            if (blank) {
                continue;
            }
            Object min = p.getAttr("minValue");
            Object max = p.getAttr("maxValue");
            if ((min instanceof Number || max instanceof Number) && ("Integer".equals(p.getDataType()) || "Long".equals(p.getDataType()) || "Double".equals(p.getDataType()))) {
                try {
                    double d = Double.parseDouble(v.toString().trim());
                    if (min instanceof Number && d < ((Number) min).doubleValue()) {
                        throw new ValidationException(label + "不能小于" + min);
                    }
                    if (max instanceof Number && d > ((Number) max).doubleValue()) {
                        throw new ValidationException(label + "不能大于" + max);
                    }
                } catch (NumberFormatException e) {
                    // not a number: the store's conversion answers for it
                }
            }
            Object pattern = p.getAttr("validationType");
            // a named type (e.g. english_chinese) is the front end's own; a regular expression is checked here
            if (pattern instanceof String && !((String) pattern).matches("[a-z_]+") && v instanceof String
                    && !((String) v).matches((String) pattern)) {
                throw new ValidationException(label + "格式不正确");
            }
            if (p.isUnique() && p.isStore() && !(v instanceof Collection) && !(v instanceof Map)) {
                Filter f = Filter.equal(p.getName(), v);
                if (!create && !rs.idList().isEmpty()) {
                    f = Filter.AND(f, Filter.notIn("id", rs.idList()));
                }
                if (count(rs, f) > 0) {
                    throw new ValidationException(label + "已存在");
                }
            }
        }
        return true;
    }

    private static Filter filter(Object[] a, int i) {
        if (a.length <= i || a[i] == null) {
            return new Filter();
        }
        if (a[i] instanceof Filter) {
            return (Filter) a[i];
        }
        if (a[i] instanceof String) {
            return Filter.parse((String) a[i]);
        }
        if (a[i] instanceof List) {
            return Filter.parse(com.alibaba.fastjson.JSON.toJSONString(a[i]));
        }
        throw new AppException("not a filter: %s", a[i]);
    }

    @SuppressWarnings("unchecked")
    private static List<String> fields(Object[] a, int i) {
        if (a.length <= i || a[i] == null) {
            return null;
        }
        if (a[i] instanceof Collection) {
            List<String> l = new ArrayList<>();
            for (Object o : (Collection<Object>) a[i]) {
                l.add(String.valueOf(o));
            }
            return l;
        }
        if (a[i] instanceof String[]) {
            return Arrays.asList((String[]) a[i]);
        }
        return Arrays.asList(String.valueOf(a[i]).split(","));
    }

    private static Integer intArg(Object[] a, int i) {
        if (a.length <= i || a[i] == null) {
            return null;
        }
        return a[i] instanceof Number ? ((Number) a[i]).intValue() : Integer.valueOf(a[i].toString().trim());
    }

    private static String strArg(Object[] a, int i) {
        return a.length <= i || a[i] == null ? null : a[i].toString();
    }

    @SuppressWarnings("unchecked")
    public static List<String> ids(Object v) {
        List<String> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v instanceof RecordSet) {
            return ((RecordSet) v).idList();
        }
        if (v instanceof Collection) {
            for (Object o : (Collection<Object>) v) {
                if (o != null) {
                    out.add(o.toString());
                }
            }
        } else if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                if (o != null) {
                    out.add(o.toString());
                }
            }
        } else {
            out.add(v.toString());
        }
        return out;
    }

    private static String user(RecordSet rs) {
        return rs.getMeta() == null ? null : rs.getMeta().getUserId();
    }

    @SuppressWarnings("unchecked")
    public static RecordSet create(RecordSet rs, Object values) {
        ModelMeta m = rs.getModel();
        List<Map<String, Object>> list = new ArrayList<>();
        if (values instanceof Map) {
            list.add((Map<String, Object>) values);
        } else if (values instanceof Collection) {
            list.addAll((Collection<Map<String, Object>>) values);
        } else if (values != null) {
            throw new AppException("create needs a map or a list of maps, got %s", values.getClass().getName());
        }
        List<String> ids = new ArrayList<>();
        Store store = Store.of(m);
        for (Map<String, Object> v : list) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (PropertyMeta p : m.getProperties()) {
                if (p.getDefaultValue() != null && !v.containsKey(p.getName())) {
                    row.put(p.getName(), Values.as(p, p.getDefaultValue()));
                }
            }
            try {
                // the defaults join the given values, where the caller reads them after the create
                v.putAll(row);
            } catch (UnsupportedOperationException e) {
                // a fixed map keeps what it holds; the row has the defaults
            }
            row.putAll(v);
            try {
                if (BaseContextHandler.get("request") != null) {
                    validate(rs, row, true);
                }
                Object given = row.remove("id");
                String id = given == null || given.toString().isEmpty() ? IdGenerator.nextId() : given.toString();
                Date now = new Date();
                row.putIfAbsent("create_user", user(rs));
                row.putIfAbsent("create_date", now);
                if (m.getProperty("tenant_id") != null && rs.getMeta() != null) {
                    row.putIfAbsent("tenant_id", rs.getMeta().getTenantId());
                }
                row.put("update_user", user(rs));
                row.put("update_date", now);
                store.insert(m, id, row);
                ids.add(id);
            } catch (RuntimeException e) {
                // a refused row (field check or database) refuses the whole create: the rows it inserted before are deleted
                store.delete(m, ids);
                throw e;
            }
        }
        return rs.browse(ids);
    }

    public static RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (values != null && rs.idList().isEmpty() && values.get("id") != null) {
            // no records in the set: the one the values name
            rs = rs.browse(values.get("id").toString());
        }
        if (values == null || rs.idList().isEmpty()) {
            return rs;
        }
        Map<String, Object> v = new LinkedHashMap<>(values);
        v.remove("id");
        if (BaseContextHandler.get("request") != null) {
            validate(rs, v, false);
        }
        v.put("update_user", user(rs));
        v.put("update_date", new Date());
        Store.of(rs.getModel()).update(rs.getModel(), rs.idList(), v);
        rs.forgetCache();
        return rs;
    }

    public static Boolean delete(RecordSet rs) {
        Store.of(rs.getModel()).delete(rs.getModel(), rs.idList());
        rs.forgetCache();
        return Boolean.TRUE;
    }

    public static List<Map<String, Object>> search(RecordSet rs, Filter f, List<String> fields, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> rows = Store.of(rs.getModel()).search(rs.getModel(), f, fields, limit, offset, order);
        return computed(rs, fields, Values.present(rs, rows));
    }

    public static RecordSet find(RecordSet rs, Filter f, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> rows = Store.of(rs.getModel()).search(rs.getModel(), f, java.util.Collections.singletonList("id"), limit, offset, order);
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            ids.add(String.valueOf(r.get("id")));
        }
        return rs.browse(ids);
    }

    public static Long count(RecordSet rs, Filter f) {
        return Store.of(rs.getModel()).count(rs.getModel(), f);
    }

    public static List<Map<String, Object>> read(RecordSet rs, List<String> fields) {
        List<Map<String, Object>> rows = Store.of(rs.getModel()).read(rs.getModel(), rs.idList(), fields);
        return computed(rs, fields, Values.present(rs, rows));
    }

    /**
     * Fields named in the list that are not stored and have a computeMethod: each row's value is that method's answer,
     * called on the row's record with the field name (a failure is logged and leaves it null).
     */
    private static List<Map<String, Object>> computed(RecordSet rs, List<String> fields, List<Map<String, Object>> rows) {
        if (fields == null) {
            return rows;
        }
        for (String field : fields) {
            PropertyMeta p = rs.getModel().getProperty(field);
            if (p == null || p.isStore() || p.getComputeMethod() == null || p.getComputeMethod().isEmpty()) {
                continue;
            }
            for (Map<String, Object> row : rows) {
                Object id = row.get("id");
                if (id == null) {
                    continue;
                }
                try {
                    row.put(field, rs.browse(java.util.Collections.singletonList(id.toString())).call(p.getComputeMethod(), field));
                } catch (RuntimeException e) {
                    org.slf4j.LoggerFactory.getLogger(Defaults.class).warn("{}.{} of {} not computed: {}", rs.getModelName(), field, id, e.toString());
                    row.put(field, null);
                }
            }
        }
        return rows;
    }

    /** The field of the one record: a related field as a RecordSet of the related model. */
    public static Object get(RecordSet rs, String field) {
        if ("id".equals(field)) {
            return rs.any() ? rs.idList().get(0) : null;
        }
        if (!rs.any()) {
            return null;
        }
        ModelMeta m = rs.getModel();
        PropertyMeta p = m.getProperty(field);
        if (p != null && !p.isStore() && p.getComputeMethod() != null && !p.getComputeMethod().isEmpty()) {
            return rs.call(p.getComputeMethod(), field);
        }
        if (p != null && p.isOneToMany()) {
            RecordSet target = rs.getMeta().get(p.getTargetModel());
            return target.find(Filter.equal(p.getTargetProperty(), rs.idList().get(0)), 0, 0, null);
        }
        Map<String, Object> row = rs.row();
        Object v = row == null ? null : row.get(field);
        if (p != null && p.isManyToOne() && p.getTargetModel() != null && !p.getTargetModel().isEmpty()) {
            Object key = v;
            Object join = p.getAttr("joinColumn");
            if (join != null && row != null) {
                key = row.get(join.toString());
            }
            RecordSet target = rs.getMeta().get(p.getTargetModel());
            return key == null || key.toString().isEmpty() ? target : target.browse(java.util.Collections.singletonList(key.toString()));
        }
        return v;
    }
}
