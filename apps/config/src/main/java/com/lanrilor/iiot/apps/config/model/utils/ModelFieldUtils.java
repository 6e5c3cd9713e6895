/*
 * Reads a model's property metadata through the RecordSet's Meta and turns it into maps for
 * callers. These are field definitions, either from the ui_view model's loadFields or as raw
 * PropertyMeta, then per-field dropdown option lists, then label and value translation over those
 * lists. getFieldEnums(rs, model) builds on getFields, and getLabel and getValue take the map that
 * getFieldEnums returns. Log-access columns are dropped whenever the model does not auto-log.
 */
package com.lanrilor.iiot.apps.config.model.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ModelFieldUtils {
    private ModelFieldUtils() {
    }

    /**
     * 获取模型字段
     */
    public static Map<String, Object> getFieldsMap(RecordSet rs, String model) {
        List<String> fieldList = new ArrayList<>();
        final Meta meta = rs.getMeta();
        final RecordSet rec = meta.get(model);
        ModelMeta metaModel = rec.getModel();
        for (PropertyMeta property : metaModel.getProperties()) {
            // Columns in PropertyMeta.LOG_ACCESS_COLUMNS are kept only when the model has
            // auto-logging on; otherwise they are left out of the list.
            if (!metaModel.isAutoLog() && PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                continue;
            }
            fieldList.add(property.getName());
        }
        final RecordSet uiView = meta.get("ui_view");
        // Asks the ui_view model to load definitions for exactly these names, and returns only the
        // fields entry of its reply map; a reply without that entry gives null.
        Map<String, Object> loadFieldsData = (Map<String, Object>) uiView.call("loadFields", model, fieldList);
        return (Map<String, Object>) loadFieldsData.get("fields");
    }

    public static Map<String, Object> getFields(RecordSet rs, String model) {
        final Meta meta = rs.getMeta();
        final RecordSet rec = meta.get(model);
        ModelMeta metaModel = rec.getModel();
        // Each kept property name maps to its PropertyMeta, so a repeated name keeps the last one.
        Map<String, Object> result = new HashMap<>(metaModel.getProperties().size());
        for (PropertyMeta property : metaModel.getProperties()) {
            if (!metaModel.isAutoLog() && PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                continue;
            }
            result.put(property.getName(), property);
        }
        return result;
    }

    /**
     * 将模型没有的key删除
     */
    public static void removeNotExistField(Map<String, Object> dataMap, Map<String, Object> fields) {
        // Null or empty data needs no work; fields must be non-null once dataMap has entries.
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        // Keys are collected first and removed afterwards, because removing from dataMap while
        // iterating its entrySet could throw ConcurrentModificationException.
        List<String> notExistKey = new ArrayList<>();
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            if (!fields.containsKey(entry.getKey())) {
                notExistKey.add(entry.getKey());
            }
        }
        if (notExistKey.size() > 0) {
            for (String key : notExistKey) {
                dataMap.remove(key);
            }
        }
    }

    /**
     * 获取字段下拉值
     */
    public static Map<String, List<Map<String, Object>>> getFieldEnums(RecordSet rs, String model) {
        Map<String, Object> fields = getFields(rs, model);
        if (fields == null) {
            return new HashMap<>();
        }
        return getFieldEnums(fields);
    }

    /**
     * 获取字段下拉值
     */
    public static Map<String, List<Map<String, Object>>> getFieldEnums(Map<String, Object> fields) {

        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object fieldObj = entry.getValue();
            // An entry is either a PropertyMeta, as from getFields, or is otherwise cast to a Map
            // with a values key. Null or empty option lists are skipped, so only fields with
            // choices appear in the result.
            if (fieldObj instanceof PropertyMeta) {
                PropertyMeta fieldData = (PropertyMeta) fieldObj;
                if (fieldData.getValues() == null) {
                    continue;
                }
                List<Map<String, Object>> fieldValue = fieldData.getValues();
                if (fieldValue.size() > 0) {
                    result.put(entry.getKey(), fieldValue);
                }
            } else {
                Map fieldData = (Map) fieldObj;
                if (fieldData.get("values") == null) {
                    continue;
                }
                List<Map<String, Object>> fieldValue = (List<Map<String, Object>>) fieldData.get("values");
                if (fieldValue.size() > 0) {
                    result.put(entry.getKey(), fieldValue);
                }
            }
        }
        return result;
    }

    /**
     * 通过枚举key获取枚举值
     */
    public static Object getLabel(String property, Object originValue, Map<String, List<Map<String, Object>>> fieldData) {
        // A blank property or null value yields an empty string, not null; an unknown property or
        // unmatched value returns originValue unchanged. Example: with options
        // [{value:1,label:On}], value 1 gives On and value 2 gives 2. Matching uses equals, so
        // Integer 1 does not match Long 1 or "1".
        if (StringUtils.isBlank(property) || originValue == null) {
            return "";
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : fieldData.entrySet()) {
            if (!entry.getKey().equals(property)) {
                continue;
            }
            for (Map<String, Object> valueItem : entry.getValue()) {
                if (originValue.equals(valueItem.get("value"))) {
                    return valueItem.get("label");
                }
            }
        }
        return originValue;
    }

    /**
     * 通过枚举名称获取枚举value
     */
    public static Object getValue(String property, Object label, Map<String, List<Map<String, Object>>> fieldData) {
        // Reverse of getLabel, but a blank property or null label returns the label itself rather
        // than an empty string. The first option whose label equals the input wins, and an
        // unmatched label comes back unchanged.
        if (StringUtils.isBlank(property) || label == null) {
            return label;
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : fieldData.entrySet()) {
            if (!entry.getKey().equals(property)) {
                continue;
            }
            for (Map<String, Object> valueItem : entry.getValue()) {
                if (label.equals(valueItem.get("label"))) {
                    return valueItem.get("value");
                }
            }
        }
        return label;
    }
}
