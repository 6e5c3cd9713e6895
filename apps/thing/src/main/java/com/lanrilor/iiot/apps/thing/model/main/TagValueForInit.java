/*
 * Builds one tag-value record for each property of an entity and creates all of them in a single
 * batch. Each record is filled from the property's defaults and then overlaid with any real-time
 * value cached in Redis. The cached values can be passed in by the caller, keyed by
 * custom_property_id. When none are passed, they are read from the entity's Redis hash.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

@SDK.Model(name = "iiot_thing_entity_tagvalue", parent = "iiot_thing_entity_tagvalue")
public class TagValueForInit extends Model {


    public void initTagValueing(RecordSet rs, String tagValueId, Map<String, Object> property) {
    }


    public void initTagValue(RecordSet rs, String entity_id, String entity_name, List<Map<String, Object>> properties, Map<String, Map<String, Object>> redisValues) {
        // A null or empty map triggers a Redis load. If hgetAll returns null, the map stays empty
        // and every record keeps only its defaults.
        if (redisValues == null || redisValues.size() == 0) {
            redisValues = new HashMap<>();
            String key = ThingConstant.getTagValueKey(entity_id);
            //从 Redis 缓存中加载实时值
            Map<String, String> valuesByRedis = (Map<String, String>) ThingConstant.Rs.RS_REDIS.call("hgetAll", key);
            if (valuesByRedis != null) {
                for (Map<String, Object> property : properties) {
                    String custom_property_id = (String) property.get("custom_property_id");
                    String field = ThingConstant.getTagValueField(entity_id,custom_property_id);
                    // A property with no field in the hash parses "{}" into an empty map, which
                    // the size check below ignores.
                    Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(valuesByRedis, field, "{}"), HashMap.class);
                    redisValues.put(custom_property_id, redisValue);
                }
            }
        }

        // Records are collected here so that rs.create runs once for the whole entity rather than
        // once per property.
        List<Map<String, Object>> valuesList = new ArrayList<Map<String, Object>>();
        // 填充默认测点的默认值,ts，cloud_ts字段
        for (Map<String, Object> property : properties) {
            String name = (String) property.get("name");
            String custom_property_id = (String) property.get("custom_property_id");
            // 获取实时值
            HashMap<String, Object> tagValueMap = new HashMap<>();
            String tagValueId = IdGenerator.nextId();
            tagValueMap.put("id", tagValueId);
            tagValueMap.put("property_id", property.get("id"));
            tagValueMap.put("entity_id", entity_id);
            tagValueMap.put("entity_name", entity_name);
            tagValueMap.put("custom_property_id", custom_property_id);
            tagValueMap.put("name", name);
            Object default_value = property.get("default_value");
            // default_value, ts and cloud_ts are copied only when non-null, so absent keys stay
            // absent instead of being stored as null.
            if (default_value != null) {
                tagValueMap.put("value", default_value);
            }
            // The quality is always set to "good" first, and the cached overlay below can replace
            // it.
            tagValueMap.put("qs", "good");
            Object ts = property.get("ts");
            if (ts != null) {
                tagValueMap.put("ts", ts);
            }
            Object cloud_ts = property.get("cloud_ts");
            if (cloud_ts != null) {
                tagValueMap.put("cloud_ts", cloud_ts);
            }
            Map<String, Object> redisValue = null;
            if (redisValues.containsKey(custom_property_id)) {
                redisValue = redisValues.get(custom_property_id);
            }
            // putAll runs after every default is set, so any key in the cached map wins. For
            // example, default_value 0 with cache {"value":5,"ts":100} gives value 5, ts 100 and
            // qs "good".
            if (redisValue != null && redisValue.size() > 0) {
                tagValueMap.putAll(redisValue);
            }
            valuesList.add(tagValueMap);
            rs.call("initTagValueing", tagValueId, property);
        }
        // With an empty properties list nothing is created.
        if (valuesList.size() > 0) {
            rs.create(valuesList);
        }
    }
}
