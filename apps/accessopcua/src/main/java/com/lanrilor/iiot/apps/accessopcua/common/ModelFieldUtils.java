/*
 * Reads a model's properties from the record set meta and builds field maps, enum value lists and
 * label/value conversions. getFields and getFieldsMap both skip PropertyMeta.LOG_ACCESS_COLUMNS
 * unless the model is auto-log. getFields maps property name to PropertyMeta, while getFieldsMap
 * sends the names to ui_view's loadFields and returns its fields entry. getFieldEnums accepts
 * either kind of map and keeps properties with non-empty values lists, which getLabel and getValue
 * then use to translate between stored values and display labels.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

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

    public static Map<String,Object> getFieldsMap(RecordSet rs,String model) {
        List<String> fieldList = new ArrayList<>();
        Meta meta = rs.getMeta();
        RecordSet rec = meta.get(model);
        ModelMeta metaModel = rec.getModel();
        // Log access columns are left out when the model does not log automatically, so they never
        // reach loadFields.
        for (PropertyMeta property : metaModel.getProperties()) {
            if ((!metaModel.isAutoLog()) && PropertyMeta.LOG_ACCESS_COLUMNS
                    .contains(property.getName())) {
                continue;
            }
            fieldList.add(property.getName());
        }
        RecordSet uiView = meta.get("ui_view");
        Map<String, Object> loadFieldsData = (Map)uiView
                .call("loadFields", model, fieldList);
        // The casts assume loadFields returns a map holding a fields map; values of this map go
        // through the Map branch of getFieldEnums.
        return (Map<String, Object>) loadFieldsData
                .get("fields");
    }
    public static Map<String,Object> getFields(RecordSet rs,String model) {
        Meta meta = rs.getMeta();
        RecordSet rec = meta.get(model);
        ModelMeta metaModel = rec.getModel();
        Map<String, Object> result = new HashMap<>(metaModel.getProperties().size());
        for (PropertyMeta property : metaModel.getProperties()) {
            if ((!metaModel.isAutoLog()) && PropertyMeta.LOG_ACCESS_COLUMNS
                    .contains(property.getName())) {
                continue;
            }
            result.put(property.getName(),property);
        }
        return result;
    }
    public static void removeNotExistField(Map<String,Object> dataMap, Map<String, Object> fields){
        if(dataMap == null|| dataMap.isEmpty()){
            return ;
        }
        // Keys are collected first and removed afterwards, since removing from dataMap while
        // iterating its entrySet would throw ConcurrentModificationException.
        List<String> notExistKey = new ArrayList<>();

        for (Map.Entry<String,Object> entry:dataMap.entrySet()){
            if(!fields.containsKey(entry.getKey())){
                notExistKey.add(entry.getKey());
            }
        }
        if(notExistKey.size()>0){
            for(String key : notExistKey){
                dataMap.remove(key);
            }
        }
    }
    public static Map<String,List<Map<String,Object>>> getFieldEnums(RecordSet rs,String model){
        Map<String,Object> fields = ModelFieldUtils.getFields(rs,model);
        if(fields == null){
            return  new HashMap<>();
        }
        return getFieldEnums(fields);
    }
    public static Map<String,List<Map<String,Object>>> getFieldEnums(Map<String,Object> fields){
        Map<String,List<Map<String,Object>>> result = new HashMap<>();
        for (Map.Entry<String,Object> entry : fields.entrySet()){
            Object fieldObj = entry.getValue();
            // PropertyMeta values come from getFields; any other value is cast to Map, as from
            // getFieldsMap. Empty lists are dropped, so only properties with at least one enum
            // option appear.
            if(fieldObj instanceof PropertyMeta){
                PropertyMeta fieldData = (PropertyMeta)fieldObj;
                if(fieldData.getValues() != null){
                    List<Map<String,Object>> fieldValue = fieldData.getValues();
                    if(fieldValue.size() > 0){
                        result.put(entry.getKey(),fieldValue);
                    }
                }
            }else{
                Map fieldData = (Map)fieldObj;
                if(fieldData.get("values") != null){
                    List<Map<String,Object>> fieldValue = (List<Map<String,Object>>)fieldData.get("values");
                    if(fieldValue.size() > 0){
                        result.put(entry.getKey(),fieldValue);
                    }
                }
            }

        }
        return result;
    }
    public static Object getLabel (String property,Object originValue,Map<String,List<Map<String,Object>>> fieldData){
        // Blank property or null value yields an empty string. Example: with status mapped to
        // [{value:1,label:Run}], status and 1 give Run, while 2 finds no option and is returned
        // unchanged. equals is type-sensitive, so Long 1 does not match Integer 1.
        if(StringUtils.isBlank(property)||originValue == null){
            return "";
        }
        for(Map.Entry<String,List<Map<String,Object>>> entry : fieldData.entrySet()){
            if(!entry.getKey().equals(property)){
                continue;
            }
            for(Map<String,Object> valueItem :entry.getValue()){
                if(originValue.equals(valueItem.get("value"))){
                    return valueItem.get("label");
                }
            }
        }
        return originValue;
    }
    public static Object getValue (String property,Object label,Map<String,List<Map<String,Object>>> fieldData){
        // Reverse of getLabel, but a blank property or null label returns the label itself rather
        // than an empty string; an unknown label is also returned as is.
        if(StringUtils.isBlank(property)||label == null){
            return label;
        }
        for(Map.Entry<String,List<Map<String,Object>>> entry : fieldData.entrySet()){
            if(!entry.getKey().equals(property)){
                continue;
            }
            for(Map<String,Object> valueItem :entry.getValue()){
                if(label.equals(valueItem.get("label"))){
                    return valueItem.get("value");
                }
            }
        }
        return label;
    }

}
