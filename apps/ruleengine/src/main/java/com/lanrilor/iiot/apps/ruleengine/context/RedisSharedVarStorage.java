/*
 * Keeps shared variables in Redis through AsyncRedisUtils, as one Redis hash per variable with the
 * fields valueType and value. Keys are built by joining a non-blank prefix and the key with a
 * colon. ValueParseUtils encodes each value to a type label and a string on write and decodes it
 * on read. Unlike the memory store, this store passes the expiry from setWithExpire on to Redis.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.utils.AsyncRedisUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.ValueParseUtils;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis
 */
public class RedisSharedVarStorage extends AbsSharedVarStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisSharedVarStorage.class);

    @Override
    public void set(String key, Object value) {
        String finKey = key;
        if (StringUtils.isNotBlank(this.getKeyPrefix())) {
            // Example: prefix iiot:ruleengine:global and key line1 give the Redis key
            // iiot:ruleengine:global:line1.
            finKey = this.getKeyPrefix() + ":" + key;
        }

        Tuple<String, String> valueTypeAndStrValue = ValueParseUtils.parseValueTypeAndStrValueFromObjValue(value);

        Map<String, Object> keyValues = new HashMap<>();
        keyValues.put("valueType", valueTypeAndStrValue.getItem1());
        keyValues.put("value", valueTypeAndStrValue.getItem2());

        // Plain set writes both hash fields and passes no expiry.
        AsyncRedisUtils.hmset(finKey, keyValues);
    }

    @Override
    public void setWithExpire(String key, Object value, Long keyExpireSeconds) {
        String finKey = key;
        if (StringUtils.isNotBlank(this.getKeyPrefix())) {
            finKey = this.getKeyPrefix() + ":" + key;
        }

        Tuple<String, String> valueTypeAndStrValue = ValueParseUtils.parseValueTypeAndStrValueFromObjValue(value);

        Map<String, Object> keyValues = new HashMap<>();
        keyValues.put("valueType", valueTypeAndStrValue.getItem1());
        keyValues.put("value", valueTypeAndStrValue.getItem2());

        // keyExpireSeconds is handed to AsyncRedisUtils together with the fields, for example 60
        // for a one-minute lifetime.
        AsyncRedisUtils.hmsetWithKeyExpire(finKey, keyValues, keyExpireSeconds);
    }

    @Override
    public Object get(String key) {
        String finKey = key;
        if (StringUtils.isNotBlank(this.getKeyPrefix())) {
            finKey = this.getKeyPrefix() + ":" + key;
        }

        // Fields are requested in the order valueType, value, so index 0 is the type label and
        // index 1 the string value.
        List<String> values = AsyncRedisUtils.hmget(finKey, Arrays.asList("valueType", "value"));
        // A null or empty list leaves nothing to decode, so the method returns null.
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }

        return ValueParseUtils.parseObjValueFromValueTypeAndStrValue(values.get(0), values.get(1));
    }

    @Override
    public void del(String key) {
        String finKey = key;
        if (StringUtils.isNotBlank(this.getKeyPrefix())) {
            finKey = this.getKeyPrefix() + ":" + key;
        }

        // Removes the whole hash, both fields at once.
        AsyncRedisUtils.del(finKey);
    }

    @Override
    public void setWithValueType(String key, Object value, String valueType) {
        String finKey = key;
        if (StringUtils.isNotBlank(this.getKeyPrefix())) {
            finKey = this.getKeyPrefix() + ":" + key;
        }

        String strValue = ValueParseUtils.parseStrValueFromObjValue(value);

        Map<String, Object> keyValues = new HashMap<>();
        keyValues.put("valueType", valueType);
        keyValues.put("value", strValue);

        // Like set, this writes no expiry, and the type label is the caller's rather than one
        // derived from the value.
        AsyncRedisUtils.hmset(finKey, keyValues);
    }
}
