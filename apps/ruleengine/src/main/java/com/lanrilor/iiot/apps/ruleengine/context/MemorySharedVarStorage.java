/*
 * Keeps shared variables in a process-local map. Every operation first builds the full key by
 * joining a non-blank prefix and the key with a colon. Writes store a small map of a type label
 * and a string value produced by ValueParseUtils, and reads turn those two parts back into an
 * object.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.utils.ValueParseUtils;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内存
 */
public class MemorySharedVarStorage extends AbsSharedVarStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(MemorySharedVarStorage.class);

    /**
     * Each instance has its own map. ConcurrentHashMap allows concurrent callers, and each write
     * replaces the whole entry rather than changing it in place.
     */
    private final Map<String, Object> dataStorage = new ConcurrentHashMap<>();

    @Override
    public void set(String key, Object value) {
        String finKey = key;
        if (StringUtils.isNotBlank(this.getKeyPrefix())) {
            // Example: prefix iiot:ruleengine:flow and key temp give iiot:ruleengine:flow:temp,
            // while a null or blank prefix leaves the key unchanged.
            finKey = this.getKeyPrefix() + ":" + key;
        }

        Tuple<String, String> valueTypeAndStrValue = ValueParseUtils.parseValueTypeAndStrValueFromObjValue(value);

        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("valueType", valueTypeAndStrValue.getItem1());
        valueMap.put("value", valueTypeAndStrValue.getItem2());

        dataStorage.put(finKey, valueMap);
    }

    @Override
    public void setWithExpire(String key, Object value, Long keyExpireSeconds) {
        // The expiry is ignored here, so the entry stays until it is deleted or overwritten.
        this.set(key, value);
    }

    @Override
    public Object get(String key) {
        String finKey = key;
        if (StringUtils.isNotBlank(this.getKeyPrefix())) {
            finKey = this.getKeyPrefix() + ":" + key;
        }
        Map<String, Object> valueMap = (Map<String, Object>) dataStorage.get(finKey);
        // A key that was never written, or has been removed, returns null.
        if (MapUtils.isEmpty(valueMap)) {
            return null;
        }

        String valueType =  MapUtils.getString(valueMap, "valueType");
        String strValue = MapUtils.getString(valueMap, "value");

        return ValueParseUtils.parseObjValueFromValueTypeAndStrValue(valueType, strValue);
    }

    @Override
    public void del(String key) {
        String finKey = key;
        if (StringUtils.isNotBlank(this.getKeyPrefix())) {
            finKey = this.getKeyPrefix() + ":" + key;
        }
        dataStorage.remove(finKey);
    }

    @Override
    public void setWithValueType(String key, Object value, String valueType) {
        String finKey = key;
        if (StringUtils.isNotBlank(this.getKeyPrefix())) {
            finKey = this.getKeyPrefix() + ":" + key;
        }

        // Only the value is converted; the type label is stored exactly as given, and get later
        // decodes the value with that label.
        String strValue = ValueParseUtils.parseStrValueFromObjValue(value);

        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("valueType", valueType);
        valueMap.put("value", strValue);

        dataStorage.put(finKey, valueMap);
    }
}
