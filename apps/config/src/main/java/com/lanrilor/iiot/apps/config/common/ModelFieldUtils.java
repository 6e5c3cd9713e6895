/*
 * Reads a model's field metadata from the engine and uses it to filter records and to map
 * enumerated values. getFields and getFieldsMap both walk the model's properties and drop the log
 * access columns unless the model logs automatically. getFieldsMap then asks the ui_view model for
 * field data, while getFields returns the PropertyMeta objects themselves. getFieldEnums keeps the
 * fields that declare value lists, and getLabel and getValue use that result to translate between
 * stored values and labels.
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

    private ModelFieldUtils() {
    }

    /**
     * 查询数据表的字段信息
     *
     * @param rs
     * @param model
     * @return
     */
    public static Map<String, Object> getFieldsMap(RecordSet rs, String model) {

        List<String> fieldList = new ArrayList();
        Meta meta = rs.getMeta();
        RecordSet rec = meta.get(model);
        ModelMeta metaModel = rec.getModel();
        for(PropertyMeta property : metaModel.getProperties()) {
            // Log access columns are left out unless the model has automatic logging enabled, in
            // which case they are kept.
            if (!metaModel.isAutoLog() && PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                continue;
            }
            fieldList.add(property.getName());
        }
        RecordSet uiView = meta.get("ui_view");

        // Calls the ui_view model's loadFields method by name; its reply must be a map whose
        // fields entry is also a map, or the raw casts throw ClassCastException.
        Map<String, Object> loadFieldsData = (Map)uiView.call("loadFields", model, fieldList);
        return (Map)loadFieldsData.get("fields");
    }

    /**
     * 查询数据表的字段信息
     *
     * @param rs
     * @param model
     * @return
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static Map<String, Object> getFields(RecordSet rs, String model) {

        Meta meta = rs.getMeta();
        RecordSet rec = meta.get(model);
        ModelMeta metaModel = rec.getModel();
        // Sized for the full property count, although the filtered columns can leave it smaller.
        Map<String, Object> result = new HashMap<>(metaModel.getProperties().size());
        for(PropertyMeta property : metaModel.getProperties()) {
            if (!metaModel.isAutoLog() && PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                continue;
            }
            result.put(property.getName(), property);
        }

        return result;
    }

    /**
     * @param dataMap
     * @param fields
     * @return void
     * @throws
     * @title 移除实体中表中字段不存在的数值
     * @description
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static void removeNotExistField(Map<String, Object> dataMap, Map<String, Object> fields){
        // A null fields map is tolerated only when dataMap is null or empty.
        if(dataMap == null || dataMap.isEmpty()){
            return;
        }
        // Keys are collected first and removed afterwards, because removing from dataMap while
        // iterating its entry set would throw ConcurrentModificationException.
        List<String> notExistKey = new ArrayList<>();
        for(Map.Entry<String, Object> entry : dataMap.entrySet()){
            if(!fields.containsKey(entry.getKey())){
                notExistKey.add(entry.getKey());
            }
        }
        if(notExistKey.size() > 0){
            for(String key : notExistKey){
                dataMap.remove(key);
            }
        }
    }

    /**
     * @param rs
     * @param model
     * @return java.util.Map<java.lang.String, java.util.List<java.util.Map<java.lang.String, java.lang.Object>>>
     * @throws
     * @title 获取枚举的字段及枚举内容
     * @description
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static Map<String, List<Map<String, Object>>> getFieldEnums(RecordSet rs, String model){

        Map<String, Object> fields = getFields(rs, model);
        if (fields == null) {
            return new HashMap<>();
        }
        return getFieldEnums(fields);
    }

    /**
     * @param fields
     * @return java.util.Map<java.lang.String, java.util.List<java.util.Map<java.lang.String, java.lang.Object>>>
     * @throws
     * @title 获取枚举的字段及枚举内容
     * @description
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static Map<String, List<Map<String, Object>>> getFieldEnums(Map<String, Object> fields){

        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        // A value may be a PropertyMeta, as getFields produces; any other value is treated as a
        // map with a values key, and a non-map value throws ClassCastException.
        for(Map.Entry<String, Object> entry : fields.entrySet()){
            Object fieldObj = entry.getValue();
            if (fieldObj instanceof PropertyMeta) {
                PropertyMeta fieldData = (PropertyMeta) fieldObj;

                if (fieldData.getValues() != null) {
                    List<Map<String, Object>> fieldValue = fieldData.getValues();

                    // Empty value lists are omitted, so only fields with at least one option
                    // appear in the result.
                    if(fieldValue.size() > 0){
                        result.put(entry.getKey(), fieldValue);
                    }
                }
            } else {
                Map fieldData = (Map)fieldObj;
                if(fieldData.get("values") != null){
                    List<Map<String, Object>> fieldValue = (List<Map<String, Object>>)fieldData.get("values");

                    if(fieldValue.size() > 0){
                        result.put(entry.getKey(), fieldValue);
                    }
                }
            }
        }

        return result;
    }

    /**
     * @param property
     * @return java.lang.Object
     * @throws
     * @title 根据字段对应的值获取label，没有匹配上，直接返回
     * @description
     */
    public static Object getLabel(String property, Object originValue, Map<String, List<Map<String, Object>>> fieldData){

        // A blank property or a null value yields an empty string, not the input.
        if(StringUtils.isBlank(property) || originValue == null){
            return "";
        }

        for(Map.Entry<String, List<Map<String, Object>>> entry : fieldData.entrySet()){
            if(!entry.getKey().equals(property)){
                continue;
            }
            // The first option whose value equals originValue supplies the label; matching uses
            // equals, so Integer 1 does not match String "1".
            for(Map<String, Object> valueItem : entry.getValue()){
                if(originValue.equals(valueItem.get("value"))){
                    return valueItem.get("label");
                }
            }
        }

        // An unmatched value falls back to itself, e.g. value 7 with options 1 and 2 returns 7.
        return originValue;
    }

    /**
     * @param property
     * @param label
     * @param fieldData
     * @return java.lang.Object
     * @throws
     * @title 根据字段对应的label获取value，没有匹配上，直接返回
     * @description
     */
    public static Object getValue(String property, Object label, Map<String, List<Map<String, Object>>> fieldData) {

        // Unlike getLabel, invalid input returns the label itself, not an empty string.
        if(StringUtils.isBlank(property) || label == null){
            return label;
        }

        for(Map.Entry<String, List<Map<String, Object>>> entry : fieldData.entrySet()){
            if(!entry.getKey().equals(property)){
                continue;
            }
            for(Map<String, Object> valueItem : entry.getValue()){
                // Reverse lookup: the first option whose label equals the given label supplies its
                // stored value.
                if(label.equals(valueItem.get("label"))){
                    return valueItem.get("value");
                }
            }
        }

        return label;
    }
}
