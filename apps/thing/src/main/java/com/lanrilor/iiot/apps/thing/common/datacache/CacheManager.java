/*
 * Holds static caches shared across the whole process: entity and factory status maps, per-model
 * storage settings, rule-script and reference-chain caches in QuoteCache, and the short-to-long
 * property id map in PropertyCache. Many keys join a model name or id to a custom property id with
 * "_". The put and remove helpers build those keys the same way, so lookups elsewhere must build
 * them identically. For nested maps, the remove helpers also drop the outer key once its inner
 * collection is empty, so an emptied model does not linger.
 */
package com.lanrilor.iiot.apps.thing.common.datacache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListSet;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CacheManager {

    /**
     * factory_uuid , latest_update_status_time
     */
    public static final Map<String, Long> factoryEntityStatusUpdateQueue = new ConcurrentHashMap<>();

    /**
     * false = off_line, true = online
     * entity_uuid, online_status
     */
    public static final Map<String, Boolean> entityStatusMap = new ConcurrentHashMap<>();

    public static final Map<String, Object> directEntityOffLineReason = new HashMap<>();
    /**
     * 模型数据入库配置（数据保存方式4） key：modelId, value：customPropertyId
     */
    public static final Map<String, ConcurrentSkipListSet<String>> StoreConfig_Four = new ConcurrentHashMap<>();
    /**
     * 实体模型数据入库配置 key：entityId+"_"+customPropertyId
     */
    public static final Map<String, ConcurrentSkipListSet<String>> EntityStoreConfig_Four = new ConcurrentHashMap<>();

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
         * Writes the script into both the flat view and the nested view so that either lookup
         * finds it. For model "pump" and property "p1", that means script["pump_p1"] and
         * scriptMap["pump"]["p1"]. Use removeScript to keep the two views matching.
         */
        public static void putScript(String modelName, String customPropertyId, String script){
            QuoteCache.script.put(modelName+"_"+customPropertyId, script);
            QuoteCache.scriptMap.computeIfAbsent(modelName, p ->new ConcurrentHashMap<>()).put(customPropertyId, script);
        }

        public static void removeScript(String modelName, String customPropertyId){
            QuoteCache.script.remove(modelName+"_"+customPropertyId);
            // This guard avoids dereferencing the inner map of a missing model; for an unknown
            // model, only the flat entry is removed.
            if(scriptMap.containsKey(modelName)){
                scriptMap.get(modelName).remove(customPropertyId);
                // MapUtils.isEmpty also treats a null map as empty, so the model key is dropped
                // once its last property is gone.
                if (MapUtils.isEmpty(scriptMap.get(modelName))){
                    scriptMap.remove(modelName);
                }
            }
        }

        public static void putOne(String modelName,  String value){
            // The set is created on the first reference for a model, and adding the same
            // referenced name twice keeps one copy.
            QuoteCache.quoteChain_One.computeIfAbsent(modelName, p -> new ConcurrentSkipListSet<>()).add(value);
        }

        public static void removeOne(String modelName,  String value){
            if(QuoteCache.quoteChain_One.containsKey(modelName)){
                QuoteCache.quoteChain_One.get(modelName).remove(value);
            }
            // This check runs even when the model was absent; CollectionUtils.isEmpty treats null
            // as empty, and the remove is then a no-op.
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
            // Replaces any earlier set for this key instead of merging. The values are copied into
            // a new sorted set, which throws NullPointerException for a null collection or a null
            // element.
            QuoteCache.quoteChain_Two.put(modelName+"_"+customPropertyId, new ConcurrentSkipListSet<String>(value));
        }

        public static void removeTwo(String modelName, String customPropertyId){
            QuoteCache.quoteChain_Two.remove(modelName+"_"+customPropertyId);
        }

        public static void putThree(String modelName, String customPropertyId, Collection<String> value){
            // Creates the model's inner map on first use, then replaces that property's set with a
            // fresh copy of value.
            QuoteCache.quoteChain_Three.computeIfAbsent(modelName, p -> new ConcurrentHashMap<>()).put(customPropertyId, new ConcurrentSkipListSet<>(value));
        }

        public static void removeThree(String modelName, String customPropertyId){
            if(QuoteCache.quoteChain_Three.containsKey(modelName)){
                QuoteCache.quoteChain_Three.get(modelName).remove(customPropertyId);
            }
            // Same cleanup as removeOne: a model whose inner map is now empty, or never existed,
            // is removed.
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
            // serialNumber becomes text through concatenation, so Integer 3 and String "3" both
            // give the key "m1_3" for model "m1", and a null serial gives "m1_null".
            PropertyCache.propertyMap.put(modelId +"_"+ serialNumber, customPropertyId);
        }

        public static void removeProperty(String modelId, Object  serialNumber){
            PropertyCache.propertyMap.remove(modelId +"_"+ serialNumber);
        }

        public static String getCustomPropertyId(String modelId, Object  serialNumber){
            // Returns null when no mapping was stored for this model and serial number.
            return  PropertyCache.propertyMap.get(modelId +"_"+ serialNumber);
        }
    }

}
