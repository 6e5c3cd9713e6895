/*
 * Keeps shared variables in Redis through AsyncRedisUtils, using the same prefix rule as the
 * memory store, so both build identical keys from the same prefix and key.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.utils.AsyncRedisUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于REDIS暂存共享变量
 *
 */
public class RedisSharedVarStorage extends AbsSharedVarStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedisSharedVarStorage.class);

    @Override
    public void set(String key, String value) {
        String keyPrefix = getKeyPrefix();
        // Example: prefix "iiot:ruleengine:global" with key "limit" becomes the Redis key
        // "iiot:ruleengine:global:limit"; a blank prefix leaves the key as given.
        if(StringUtils.isNotBlank(keyPrefix)){
            AsyncRedisUtils.setString(keyPrefix+":"+key, value);
        }else{
            AsyncRedisUtils.setString(key, value);
        }
    }

    @Override
    public String get(String key) {
        String keyPrefix = getKeyPrefix();
        if(StringUtils.isNotBlank(keyPrefix)){
            // Returns the stored string as AsyncRedisUtils gives it; RuntimeContext hands it back
            // as the variable value without parsing.
            return AsyncRedisUtils.getString(keyPrefix+":"+key);
        }else{
            return AsyncRedisUtils.getString(key);
        }
    }

    @Override
    public void del(String key) {
        String keyPrefix = getKeyPrefix();
        if(StringUtils.isNotBlank(keyPrefix)){
            AsyncRedisUtils.del(keyPrefix+":"+key);
        }else{
            AsyncRedisUtils.del(key);
        }
    }
}
