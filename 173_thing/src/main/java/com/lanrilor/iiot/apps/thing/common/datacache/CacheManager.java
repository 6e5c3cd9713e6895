/*
 * Holds process-wide static caches: entity online state, storage config, entity-to-mark mappings
 * in both directions, rule scripts and reference chains, serial-number-to-property mappings, and
 * request sequence numbers. Composite keys are built as first + "_" + second, so a put and its
 * matching remove must build the same string. The nested helpers keep two-level maps consistent
 * and drop an outer entry once its inner map or set is empty. OrderCache keeps three maps keyed by
 * sequence number: putSeq writes them, and removeSeq clears all three.
 */
package com.lanrilor.iiot.apps.thing.common.datacache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description: 缓存管理类
 */
public class CacheManager {
    /**
     * 实体在线状态缓存
     */
    public static final Map<String, Boolean> entityStatusMap = new ConcurrentHashMap<>();
    /* 实体直接下线的错误信息缓存，methodName+entityId, reason */
    public static final Map<String, String> directEntityOffLineReason = new HashMap<>();
    /**
     * 实体模型数据入库配置 key：modelName+"_"+customPropertyId
     */
    public static final Map<String, ConcurrentSkipListSet<String>> ModelStoreConfig_Four = new ConcurrentHashMap<>();
    /**
     * 实体模型数据入库配置 key：entityId+"_"+customPropertyId
     */
    public static final Map<String, ConcurrentSkipListSet<String>> EntityStoreConfig_Four = new ConcurrentHashMap<>();
    /**
     *  entityId, markName
     */
    public static final Map<String, String> entityMarkIdMap = new ConcurrentHashMap<>();

    /**
     *  markName  entityId
     */
    public static final Map<String, String> entityIdMarkMap = new ConcurrentHashMap<>();

    /**
     * 引用属性缓存
     */
    public static class QuoteCache{
        /**
         * 模型规则脚本的EL缓存
         * key：modelName, value：key：customPropertyId, value：script
         */
        public static final Map<String, Map<String, String>> scriptMap = new ConcurrentHashMap<>();
        /**
         * 模型规则脚本EL缓存
         * key：modelName+"_"+customPropertyId value：script
         */
        public static final Map<String, String> script = new ConcurrentHashMap<>();
        /**
         * 引用字段的直接引用关系缓存
         * key：modelName, value：quoteModelName
         */
        public static final Map<String, ConcurrentSkipListSet<String>> quoteChain_One = new ConcurrentHashMap<>();

        /**
         * 引用属性两级缓存
         * key：modelName+"_"+customPropertyId value：quoteModelName
         */
        public static final Map<String, ConcurrentSkipListSet<String>> quoteChain_Two = new ConcurrentHashMap<>();

        /**
         * key：引用的modelName value key:本身的customPropertyId, value 类型
         */
        public static final Map<String, ConcurrentHashMap<String, ConcurrentSkipListSet<String>>> quoteChain_Three = new ConcurrentHashMap<>();

        /**
         * Writes both views of a script. For example, putScript("m", "p1", "x") sets
         * script["m_p1"] = "x" and scriptMap["m"]["p1"] = "x". removeScript undoes both.
         */
        public static void putScript(String modelName, String customPropertyId, String script){
            QuoteCache.script.put(modelName+"_"+customPropertyId, script);
            QuoteCache.scriptMap.computeIfAbsent(modelName, p ->new ConcurrentHashMap<>()).put(customPropertyId, script);
        }

        public static void removeScript(String modelName, String customPropertyId){
            QuoteCache.script.remove(modelName+"_"+customPropertyId);
            // After removing the inner entry, the model's map is dropped once it is empty, so
            // scriptMap never keeps empty inner maps.
            if(scriptMap.containsKey(modelName)){
                scriptMap.get(modelName).remove(customPropertyId);
                if (MapUtils.isEmpty(scriptMap.get(modelName))){
                    scriptMap.remove(modelName);
                }
            }
        }

        public static void putOne(String modelName,  String value){
            // Creates the set on first use; adding a duplicate value has no effect.
            QuoteCache.quoteChain_One.computeIfAbsent(modelName, p -> new ConcurrentSkipListSet<>()).add(value);
        }

        public static void removeOne(String modelName,  String value){
            if(QuoteCache.quoteChain_One.containsKey(modelName)){
                QuoteCache.quoteChain_One.get(modelName).remove(value);
            }
            // Checked after the removal, so a model whose set just emptied is dropped; an absent
            // key makes both steps no-ops.
            if (CollectionUtils.isEmpty(QuoteCache.quoteChain_One.get(modelName))) {
                QuoteCache.quoteChain_One.remove(modelName);
            }
        }

        /**
         *
         * @param modelName
         * @param customPropertyId
         * @param value  modelName + customPropertyId
         */
        public static void putTwo(String modelName, String customPropertyId, Collection<String> value){
            // Replaces any existing set with a copy of value instead of merging, unlike putOne.
            QuoteCache.quoteChain_Two.put(modelName+"_"+customPropertyId, new ConcurrentSkipListSet<String>(value));
        }

        public static void removeTwo(String modelName, String customPropertyId){
            QuoteCache.quoteChain_Two.remove(modelName+"_"+customPropertyId);
        }

        public static void putThree(String modelName, String customPropertyId, Collection<String> value){
            // Replaces the set for this customPropertyId, creating the model's inner map on first
            // use.
            QuoteCache.quoteChain_Three.computeIfAbsent(modelName, p -> new ConcurrentHashMap<>()).put(customPropertyId, new ConcurrentSkipListSet<>(value));
        }

        public static void removeThree(String modelName, String customPropertyId){
            if(QuoteCache.quoteChain_Three.containsKey(modelName)){
                QuoteCache.quoteChain_Three.get(modelName).remove(customPropertyId);
            }
            // Drops the model entry once its inner map is empty.
            if (MapUtils.isEmpty(QuoteCache.quoteChain_Three.get(modelName))) {
                QuoteCache.quoteChain_Three.remove(modelName);
            }
        }
    }

    /**
     * 模型字段映射缓存
     */
    public static class PropertyCache {
        /**
         * 短id和长id 映射
         * key："modelMetaId"+"_"+"serialNumber"
         * value： customPropertyId
         */
        public static final Map<String, String> propertyMap = new ConcurrentHashMap<>();

        public static void putProperty(String modelId, String customPropertyId, Object  serialNumber){
            // The key is built by string concatenation. modelId "m1" with serialNumber 7 gives
            // "m1_7", and 7 and "7" share the same key.
            PropertyCache.propertyMap.put(modelId +"_"+ serialNumber, customPropertyId);
        }

        public static void removeProperty(String modelId, Object  serialNumber){
            PropertyCache.propertyMap.remove(modelId +"_"+ serialNumber);
        }

        public static String getCustomPropertyId(String modelId, Object  serialNumber){
            return  PropertyCache.propertyMap.get(modelId +"_"+ serialNumber);
        }
    }


    /**
     * 请求序列号缓存
     */
    public static class OrderCache {
        //保存序列号和对应请求 Id 的缓存
        private static final Map<Integer, CacheEntry> seqMap = new ConcurrentHashMap<>();
        /**
         * Holds entries only for requests stored with non-null property values.
         */
        private static final Map<Integer, Map<String, Object>> requestPropertyValueMap = new ConcurrentHashMap<>();
        /**
         * Holds entries only for requests stored with a non-null entity id.
         */
        private static final Map<Integer, String> requestEntityIdMap = new ConcurrentHashMap<>();
        //缓存容量上限
        private static final int MAX_CAPACITY = 10000;

        /**
         * timestamp holds an expiry time in milliseconds, and eviction uses it to pick the entry
         * to remove.
         */
        private static class CacheEntry {
            String requestId;
            long timestamp;

            public CacheEntry(String requestId, long timestamp) {
                this.requestId = requestId;
                this.timestamp = timestamp;
            }
        }

        //存储请求序列号和请求 Id
        public static void putSeq(int seq, String requestId, Integer timeoutSecond, String entityId, Map<String, Object> requestPropertyValue) {
            // Eviction runs before the insert, so the map grows at most one past MAX_CAPACITY.
            ensureCapacity();
            if (timeoutSecond!= null && timeoutSecond!=0 ){
                // A timeoutSecond of 30 gives now + 30000 ms. The 1000L keeps the multiplication
                // in long arithmetic.
                seqMap.put(seq, new CacheEntry(requestId, System.currentTimeMillis() + timeoutSecond * 1000L));
            }else {
                // A null or zero timeout is treated as never expiring, so such entries are evicted
                // last. Because the value is one below the scan's starting oldestTime, such an
                // entry can still be chosen.
                seqMap.put(seq, new CacheEntry(requestId, Long.MAX_VALUE - 1));
            }
            // Null values are not stored, so the getters return null for them.
            if (requestPropertyValue!= null ){
                requestPropertyValueMap.put(seq, requestPropertyValue);
            }
            if (entityId!= null ){
                requestEntityIdMap.put(seq, entityId);
            }
        }

        private static void ensureCapacity() {
            // When full, a full scan finds the entry with the earliest expiry and removes it,
            // taking O(n) time per insert at capacity.
            if (seqMap.size() >= MAX_CAPACITY) {
                Integer keyToRemove = null;
                long oldestTime = Long.MAX_VALUE;
                // 遍历缓存，找到最旧的缓存项
                for (Map.Entry<Integer, CacheEntry> entry : seqMap.entrySet()) {
                    if (entry.getValue().timestamp < oldestTime) {
                        oldestTime = entry.getValue().timestamp;
                        keyToRemove = entry.getKey();
                    }
                }
                // 删除找到的最旧的缓存项
                if (keyToRemove!= null) {
                    // removeSeq clears the evicted sequence number from all three maps.
                    removeSeq(keyToRemove);
                }
            }
        }

        // 删除请求
        public static void removeSeq(Integer seq) {
            // Unknown sequence numbers are no-ops in all three maps.
            seqMap.remove(seq);
            requestPropertyValueMap.remove(seq);
            requestEntityIdMap.remove(seq);
        }

        //根据序列号查询请求 Id
        public static String getRequestId(Integer seq) {
            // The expiry time is not checked here; it only affects the order of eviction.
            CacheEntry entry = seqMap.get(seq);
            return entry == null? null : entry.requestId;
        }

        //根据序列号查询请求对应属性值
        public static Map<String, Object> getRequestPropertyValue(Integer seq) {
            // Returns null when no property values were stored for this sequence number.
            return requestPropertyValueMap.get(seq);
        }

        //根据序列号查询设备 Id
        public static String getRequestEntityId(Integer seq) {
            // Returns null when no entity id was stored for this sequence number.
            return requestEntityIdMap.get(seq);
        }
    }
}
