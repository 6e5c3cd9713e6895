/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Field values: defaults as their type, related fields as the caller wants them. */
final class Values {
    private Values() {
    }

    static Object as(PropertyMeta p, Object v) {
        if (!(v instanceof String)) {
            return v;
        }
        String s = (String) v;
        try {
            switch (p.getDataType()) {
                case "Integer":
                    return s.isEmpty() ? null : Integer.valueOf(s.trim());
                case "Long":
                    return s.isEmpty() ? null : Long.valueOf(s.trim());
                case "Double":
                    return s.isEmpty() ? null : Double.valueOf(s.trim());
                case "Boolean":
                    return s.isEmpty() ? null : ("1".equals(s.trim()) || Boolean.parseBoolean(s.trim()));
                case "List":
                case "Map":
                    return s.trim().startsWith("[") || s.trim().startsWith("{") ? JSON.parse(s) : v;
                default:
                    return v;
            }
        } catch (RuntimeException e) {
            return v;
        }
    }

    /**
     * Rows as the engine answers them: date-time fields (and create_date/update_date) as text
     * "yyyy-MM-dd HH:mm:ss", date fields as "yyyy-MM-dd"; with the argument useDisplayForModel =
     * true a many-to-one is given as {value, label}, and a list of objects of an app's class as JSON text.
     */
    static List<Map<String, Object>> present(RecordSet rs, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getValue() instanceof java.util.Date) {
                    PropertyMeta p = rs.getModel().getProperty(e.getKey());
                    Object fmt = p == null ? null : p.getAttr("dateFormat");
                    if (fmt == null || fmt.toString().isEmpty()) {
                        fmt = p != null && "Date".equals(p.getDataType()) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                    }
                    e.setValue(new java.text.SimpleDateFormat(fmt.toString()).format((java.util.Date) e.getValue()));
                }
            }
        }
        Object use = rs.getMeta() == null ? null : rs.getMeta().getArgument("useDisplayForModel");
        if (!Boolean.TRUE.equals(use) && !"true".equals(String.valueOf(use))) {
            return rows;
        }
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                PropertyMeta p = rs.getModel().getProperty(e.getKey());
                if (p != null && "List".equals(p.getDataType()) && p.getJavaType() != null && !p.getJavaType().startsWith("java.")
                        && e.getValue() instanceof List) {
                    // a list of objects of an app's class is shown as its JSON text
                    e.setValue(JSON.toJSONString(e.getValue()));
                }
                if (p != null && p.isManyToOne() && e.getValue() != null && !(e.getValue() instanceof Map)) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("value", e.getValue());
                    v.put("label", label(rs, p, e.getValue().toString()));
                    e.setValue(v);
                }
            }
        }
        return rows;
    }

    private static Object label(RecordSet rs, PropertyMeta p, String id) {
        try {
            RecordSet t = rs.getMeta().get(p.getTargetModel()).browse(java.util.Collections.singletonList(id));
            Map<String, Object> r = t.row();
            if (r == null) {
                return id;
            }
            String shown = t.getModel() == null || t.getModel().getDisplayPropertyName() == null
                    || t.getModel().getDisplayPropertyName().isEmpty() ? "name" : t.getModel().getDisplayPropertyName();
            Object n = r.get(shown);
            return n == null ? id : n;
        } catch (RuntimeException e) {
            return id;
        }
    }
}
