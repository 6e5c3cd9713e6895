/*
 * Static helpers that read a model's field definitions through the engine metadata and translate
 * enumerated field values. getFields and getFieldsMap both walk the model's properties, skipping
 * log-access columns when the model is not auto-logged. getFields keeps the PropertyMeta objects,
 * while getFieldsMap passes the names to the ui_view model's loadFields and returns its "fields"
 * map. getFieldEnums reduces either shape to a map from field name to a list of value/label
 * entries, which getLabel, getValue and getTagEnums then search by property name.
 * removeNotExistField trims a data map down to the keys of a field map.
 */
package com.lanrilor.iiot.apps.config.common;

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

    private ModelFieldUtils() {}

    public static Map<String, Object> getFieldsMap(RecordSet rs, String model) {
        List<String> fieldList = new ArrayList<>();
        Meta meta = rs.getMeta();

        RecordSet rec = meta.get(model);
        ModelMeta metaModel = (ModelMeta) rec.getModel();
        for (PropertyMeta property : metaModel.getProperties()) {
            // Log-access columns are dropped only when the model is not auto-logged, so an
            // auto-logged model exposes them as ordinary fields.
            if (!metaModel.isAutoLog() && PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                continue;
            }
            fieldList.add(property.getName());
        }

        RecordSet uiView = meta.get("ui_view");
        // loadFields receives the model name and the filtered names as a two-element argument
        // array; only its "fields" entry is returned, and the casts assume the call yields a map.
        Map<String, Object> loadFieldsData = (Map) uiView.call("loadFields", new Object[] {model, fieldList});
        Map<String, Object> fields = (Map) loadFieldsData.get("fields");
        return fields;
    }

    public static Map<String, Object> getFields(RecordSet rs, String model) {
        Meta meta = rs.getMeta();
        RecordSet rec = meta.get(model);
        ModelMeta metaModel = (ModelMeta) rec.getModel();
        Map<String, Object> result = new HashMap<>(metaModel.getProperties().size());
        for (PropertyMeta property : metaModel.getProperties()) {
            if (!metaModel.isAutoLog() && PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                continue;
            }
            result.put(property.getName(), property);
        }
        return result;
    }

    public static void removeNotExistField(Map<String, Object> dataMap, Map<String,Object> fields) {
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        // Keys are gathered first and removed afterwards, since removing from the map while
        // iterating its entry set would throw ConcurrentModificationException; for example dataMap
        // {a, b, x} with fields {a, b} loses only x.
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

    public static Map<String, List<Map<String, Object>>> getFieldEnums(RecordSet rs, String model) {
        Map<String, Object> fields = ModelFieldUtils.getFields(rs, model);
        if (fields == null) {
            return new HashMap<>();
        }
        return getFieldEnums(fields);
    }

    public static Map<String, List<Map<String, Object>>> getFieldEnums(Map<String, Object> fields) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object fieldObj = entry.getValue();
            Map fieldData;
            // Values are PropertyMeta objects when the map came from getFields, and any other
            // value is cast to a Map and read at its "values" key; either way only a non-empty
            // list is kept.
            if (fieldObj instanceof PropertyMeta) {
                PropertyMeta propertyMeta = (PropertyMeta) fieldObj;
                if (propertyMeta.getValues() != null) {
                    List<Map<String, Object>> fieldValue = (List<Map<String, Object>>) propertyMeta.getValues();
                    if (fieldValue.size() > 0) {
                        result.put(entry.getKey(), fieldValue);
                    }
                }
            } else {
                fieldData = (Map) fieldObj;
                if (fieldData.get("values") != null) {
                    List<Map<String, Object>> fieldValue = (List<Map<String, Object>>) fieldData.get("values");
                    if (fieldValue.size() > 0) {
                        result.put(entry.getKey(), fieldValue);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Matches the stored value by exact equals, so Integer 1 does not match Long 1; with status
     * mapped to [{value: 1, label: "On"}], getLabel("status", 1, ...) gives "On",
     * getLabel("status", 2, ...) gives 2 unchanged, and a blank property or null value gives an
     * empty string.
     */
    public static Object getLabel(String property, Object originValue, Map<String, List<Map<String, Object>>> fieldData) {
        if (StringUtils.isBlank(property) || originValue == null) {
            return "";
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : fieldData.entrySet()) {
            if (!entry.getKey().equals(property)) {
                continue;
            }
            for (Map<String, Object> valueItem :entry.getValue()) {
                if (originValue.equals(valueItem.get("value"))) {
                    return valueItem.get("label");
                }
            }
        }
        return originValue;
    }

    /**
     * Inverse of getLabel: returns the value whose label equals the given one, and the label
     * itself when the property is blank, the label is null or nothing matches.
     */
    public static Object getValue(String property, Object label, Map<String, List<Map<String, Object>>> fieldData) {
        if (StringUtils.isBlank(property) || label == null) {
            return label;
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : fieldData.entrySet()) {
            if (!entry.getKey().equals(property)) {
                continue;
            }
            for (Map<String, Object> valueItem :entry.getValue()) {
                if (label.equals(valueItem.get("label"))) {
                    return valueItem.get("value");
                }
            }
        }
        return label;
    }

    public static List<Object> getTagEnums(String property, Map<String, List<Map<String, Object>>> fieldData) {
        if (StringUtils.isBlank(property)) {
            return new ArrayList<>();
        }
        List<String> labelList = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : fieldData.entrySet()) {
            if (!entry.getKey().equals(property)) {
                continue;
            }
            for (Map<String, Object> valueItem :entry.getValue()) {
                labelList.add(valueItem.get("label").toString());
            }
        }
        if (labelList.size() == 0) {
            return new ArrayList<>();
        }
        // The result is a two-element list holding the integer 3 and then the labels as a String
        // array; an unknown property or one without entries yields an empty list.
        String[] labelArray = labelList.toArray(new String[0]);
        List<Object> result = new ArrayList<>();
        result.add(3);
        result.add(labelArray);
        return result;
    }
}
