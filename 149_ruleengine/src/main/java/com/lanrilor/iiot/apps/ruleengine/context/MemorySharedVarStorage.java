/*
 * Keeps shared variables in a process-local ConcurrentHashMap, so values vanish on restart and are
 * not seen by other processes. Each of the three operations builds the same effective key: prefix,
 * colon and key when a non-blank prefix is set, else the raw key.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内存暂存共享变量
 *
 */
public class MemorySharedVarStorage extends AbsSharedVarStorage{
    private static final Logger LOGGER = LoggerFactory.getLogger(MemorySharedVarStorage.class);
    /**
     * ConcurrentHashMap rejects null values, so set with a null value throws NullPointerException.
     */
    private final Map<String,String> dataStorage = new ConcurrentHashMap<>();
    @Override
    public void set(String key, String value) {
        String keyPrefix = getKeyPrefix();
        // Example: prefix "iiot:ruleengine:flow" with key "f1:count" is stored as
        // "iiot:ruleengine:flow:f1:count"; a blank prefix such as spaces only is ignored.
        if(StringUtils.isNotBlank(keyPrefix)){
            dataStorage.put(keyPrefix+":"+key,value);
        }else{
            dataStorage.put(key,value);
        }
    }

    @Override
    public String get(String key) {
        String keyPrefix = getKeyPrefix();
        // Must rebuild the key exactly as set does, or lookups miss.
        if(StringUtils.isNotBlank(keyPrefix)){
            return dataStorage.get(keyPrefix+":"+key);
        }else{
            return dataStorage.get(key);
        }
    }

    @Override
    public void del(String key) {
        String keyPrefix = getKeyPrefix();
        if(StringUtils.isNotBlank(keyPrefix)){
            dataStorage.remove(keyPrefix+":"+key);
        }else{
            dataStorage.remove(key);
        }
    }
}
