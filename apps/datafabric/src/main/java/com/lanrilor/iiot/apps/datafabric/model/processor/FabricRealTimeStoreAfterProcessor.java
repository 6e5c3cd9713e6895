/*
 * Routes incoming entity property values to the data models that subscribe to them, and keeps the
 * subscription tables that decide the routing. Subscriptions live in two static maps: one keyed by
 * subscriber identifier (model id to entity ids and property ids, with "*" as a wildcard) and one
 * keyed by entity id (property id to subscriber identifiers). Add, update and remove edit both
 * maps, mirror the touched entries into two Redis hashes and publish a change notice, while
 * refreshSubInfo rebuilds the maps from those hashes. addMessage and addHistoryMessage match each
 * entity's values through checkIsSub and enqueue one message per matched entity; consume and
 * historyConsume drain the two queues into the realtime or history store handler, and a shared
 * stop flag links cancelConsume to the producers, the worker loops and addConsumer.
 */
package com.lanrilor.iiot.apps.datafabric.model.processor;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_fabric_realtime_store_after_processor", parent = "iiot_base_deployment",
        displayName = "数据编织实时存储后置处理器", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Data)
public class FabricRealTimeStoreAfterProcessor extends BaseModel<FabricRealTimeStoreAfterProcessor> {

    private static final Logger logger = LoggerFactory.getLogger(FabricRealTimeStoreAfterProcessor.class);

    /**
     * Shared stop flag: cancelConsume sets it, which makes addMessage, addHistoryMessage and
     * addConsumer throw; every start of consume or historyConsume clears it again, so starting any
     * worker loop reopens intake for all callers.
     */
    private static Boolean isStop = false;
    /**
     * Unbounded queue of realtime messages, each a map with "dataModelIds" (the matched subscriber
     * set) and "data" (one entity id mapped to its property map); put never waits for capacity.
     */
    final static LinkedBlockingQueue<Map<String,Object>> messageQueue = new LinkedBlockingQueue<>();
    /**
     * Same message shape as messageQueue, filled by addHistoryMessage and drained by
     * historyConsume for the history store handler.
     */
    final static LinkedBlockingQueue<Map<String,Object>> historyMessageQueue = new LinkedBlockingQueue<>();
    /**
     * Futures of the consume workers scheduled by addConsumer; removeConsumer cancels them oldest
     * first, and the size is the count both methods return.
     */
    final static ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    /**
     * key -> entityId, value -> map<propertyId, set<modelIdentify>>
     */
    private static ConcurrentHashMap<String, Map<String,Set<String>>> entityAndPropertiesSub = new ConcurrentHashMap<>();

    /**
     * key -> modelIdentify, value -> map<modelId, map<"entityIds"/"propertyIds", set<id>>>
     */
    private static ConcurrentHashMap<String, Map<String,Map<String,Set<String>>>> modelAndPropertiesSub = new ConcurrentHashMap<>();

    /**
     * Swaps in a whole new table rather than editing in place, so code already holding the old
     * reference keeps reading the old data.
     */
    public static void setModelAndPropertiesSub(ConcurrentHashMap<String, Map<String,Map<String,Set<String>>>> temp) {
        FabricRealTimeStoreAfterProcessor.modelAndPropertiesSub = temp;
    }

    /**
     * Replaces the entity table reference the same way; refreshSubInfo calls it only after the new
     * table is fully built, so readers never see a half-loaded table.
     */
    public static void setEntityAndPropertiesSub(ConcurrentHashMap<String, Map<String, Set<String>>> temp) {
        FabricRealTimeStoreAfterProcessor.entityAndPropertiesSub = temp;
    }

    /**
     * Returns the live table, not a copy; after the next refreshSubInfo or clear, the returned
     * reference no longer reflects current subscriptions.
     */
    @MethodService(name = "getModelAndPropertiesSub", description = "获取模型和属性订阅关系")
    public ConcurrentHashMap<String, Map<String,Map<String,Set<String>>>> getModelAndPropertiesSub(RecordSet rs) {
        return modelAndPropertiesSub;
    }

    /**
     * Like getModelAndPropertiesSub, this hands out the live entity table, which becomes detached
     * once the reference is swapped.
     */
    @MethodService(name = "getEntityAndPropertiesSub", description = "获取实体和属性订阅关系")
    public ConcurrentHashMap<String, Map<String, Set<String>>> getEntityAndPropertiesSub(RecordSet rs) {
        return entityAndPropertiesSub;
    }

    /**
     * Logs the whole old table as JSON before dropping it; only memory is cleared, and the Redis
     * hash keeps its fields.
     */
    public static void clearModelAndPropertiesSub() {
        logger.info("iiot_fabric_realtime_store_after_processor--> clearModelAndPropertiesSub 清空模型和属性订阅关系, 旧数据[{}]",
                JSONObject.toJSONString(modelAndPropertiesSub));
        modelAndPropertiesSub = new ConcurrentHashMap<>();
    }

    /**
     * Same as clearModelAndPropertiesSub for the entity table; Redis is left as it is.
     */
    public static void clearEntityAndPropertiesSub() {
        logger.info("iiot_fabric_realtime_store_after_processor--> clearEntityAndPropertiesSub 清空实体和属性订阅关系, 旧数据[{}]",
                JSONObject.toJSONString(entityAndPropertiesSub));
        entityAndPropertiesSub = new ConcurrentHashMap<>();
    }

    /**
     * Merges one subscriber's new subscriptions into both tables. modelSub maps a model id to its
     * {"entityIds","propertyIds"} sets, which are unioned into any existing entry; entitySub maps
     * an entity id to property ids, and modelIdentify is added to each property's subscriber set.
     * Either argument may be null or empty to skip that half, which updateDataSubscribe relies on,
     * and every call ends with a change notice even when both halves are skipped.
     */
    public void addDataSubscribe(RecordSet rs, String modelIdentify, Map<String, Map<String, Set<String>>> modelSub, Map<String, Set<String>> entitySub) {
        //处理模型实体的订阅关系
        if (MapUtils.isNotEmpty(modelSub)) {
            // Collects the Redis fields to write; the key is always modelIdentify, so it holds at
            // most one field, rewritten on each loop pass with the fuller snapshot.
            Map<String, String> redisMap = new HashMap<>(modelSub.size());
            for (Map.Entry<String,Map<String,Set<String>>> entry : modelSub.entrySet()) {
                String modelId = entry.getKey();
                Map<String,Set<String>> values = entry.getValue();
                // A model id with no entity/property sets is logged and skipped, so it never
                // reaches memory or Redis.
                if (MapUtils.isEmpty(values)) {
                    logger.error("iiot_fabric_realtime_store_after_processor--> addDataSubscribe 模型[{}]没有实体和属性关系", modelId);
                    continue;
                }
                //如果当前请求的modelIdentify存在关系订阅
                if (modelAndPropertiesSub.containsKey(modelIdentify)) {
                    Map<String,Map<String, Set<String>>> modelsub = modelAndPropertiesSub.get(modelIdentify);
                    if (MapUtils.isNotEmpty(modelsub)) {
                        Map<String,Set<String>> modelValueMap = modelsub.get(modelId);
                        //如果当前模型的订阅关系存在,则把当前的订阅信息追加到原来的订阅关系下
                        if (MapUtils.isNotEmpty(modelValueMap)) {
                            // Unions into the existing sets, so repeated adds accumulate: existing
                            // propertyIds {p1} plus new {p2} gives {p1,p2}.
                            modelValueMap.get("entityIds").addAll(values.get("entityIds"));
                            modelValueMap.get("propertyIds").addAll(values.get("propertyIds"));
                        } else {
                            // This is the first subscription to this model under an existing
                            // identifier; the caller's map object is stored as given, so later
                            // unions mutate that same object.
                            modelsub.put(modelId, values);
                        }
                    } else {
                        modelsub = new HashMap<>();
                        modelsub.put(modelId, values);
                    }

                    // Reinserted so that the map built fresh in the empty-entry branch gets
                    // stored; in the other branch this re-puts the same object.
                    modelAndPropertiesSub.put(modelIdentify, modelsub);
                    // Serialized after each model id, so with modelSub {m1, m2} and no prior
                    // entry, the first pass writes {m1} and the second overwrites it with {m1,
                    // m2}.
                    redisMap.put(modelIdentify, JSONObject.toJSONString(modelsub));
                } else {
                    //添加订阅关系数据
                    Map<String,Map<String,Set<String>>> modelSubMap = new HashMap<>();
                    modelSubMap.put(modelId, values);

                    modelAndPropertiesSub.put(modelIdentify, modelSubMap);
                    redisMap.put(modelIdentify, JSONObject.toJSONString(modelSubMap));
                }
            }
            logger.info("iiot_fabric_realtime_store_after_processor--> addDataSubscribe 模型标识[{}]model设置redis[{}]", modelIdentify, JSONObject.toJSONString(redisMap));
            // hmset writes only the fields in redisMap, leaving other subscribers' fields in the
            // hash as they were.
            FabricConstant.Rs.RS_REDIS.call("hmset", "iiot:datafabric:realtime:check:model", redisMap);
        }

        //处理实体的订阅关系
        if (MapUtils.isNotEmpty(entitySub)) {
            // Entity fields to write: one per entity id in entitySub, each holding the entity's
            // full property-to-subscribers map after merging.
            Map<String, String> redisMap = new HashMap<>(entitySub.size());
            for (Map.Entry<String,Set<String>> entry : entitySub.entrySet()) {
                String entityId = entry.getKey();
                Set<String> propertyIds = entry.getValue();

                //该实体存在订阅数据
                if (entityAndPropertiesSub.containsKey(entityId)) {
                    Map<String,Set<String>> pidAndDataModelSetMap = entityAndPropertiesSub.get(entityId);
                    if (MapUtils.isNotEmpty(pidAndDataModelSetMap)) {
                        for (String propertyId : propertyIds) {
                            // Adds modelIdentify to the property's subscriber set, creating the
                            // set on first use; because it is a set, adding the same identifier
                            // twice has no further effect.
                            Set<String> dataModelIds = pidAndDataModelSetMap.get(propertyId);
                            if (dataModelIds == null) {
                                dataModelIds = new HashSet<>();
                                dataModelIds.add(modelIdentify);
                                pidAndDataModelSetMap.put(propertyId, dataModelIds);
                            } else {
                                dataModelIds.add(modelIdentify);
                            }
                        }
                    } else {
                        // An entity key that exists with an empty map gets a fresh map built and
                        // stored in its place.
                        pidAndDataModelSetMap = new HashMap<>();
                        for (String propertyId : propertyIds) {
                            Set<String> dataModelIds = new HashSet<>();
                            dataModelIds.add(modelIdentify);
                            pidAndDataModelSetMap.put(propertyId, dataModelIds);
                        }
                        entityAndPropertiesSub.put(entityId, pidAndDataModelSetMap);
                    }

                    // Stores the entity's whole merged map, including other subscribers'
                    // properties, so the Redis field matches memory.
                    redisMap.put(entityId, JSONObject.toJSONString(pidAndDataModelSetMap));
                } else {
                    Map<String,Set<String>> pidAndDataModelSetMap = new HashMap<>();
                    for (String propertyId : propertyIds) {
                        Set<String> dataModelIds = new HashSet<>();
                        dataModelIds.add(modelIdentify);
                        pidAndDataModelSetMap.put(propertyId, dataModelIds);
                    }
                    entityAndPropertiesSub.put(entityId, pidAndDataModelSetMap);
                    redisMap.put(entityId, JSONObject.toJSONString(pidAndDataModelSetMap));
                }
            }
            logger.info("iiot_fabric_realtime_store_after_processor--> addDataSubscribe 模型标识[{}]entity设置redis[{}]", modelIdentify, JSONObject.toJSONString(redisMap));
            // Written after the model hash, so both hashes are updated before
            // pubDataSubChangeEvent announces the change.
            FabricConstant.Rs.RS_REDIS.call("hmset", "iiot:datafabric:realtime:check:entity", redisMap);
        }
        pubDataSubChangeEvent();
    }
    
    /**
     * Drops every subscription of modelIdentify: first its model entry and Redis field, then its
     * name from every entity property set. Called for an unknown identifier, it still walks the
     * entity table, rewrites every non-empty entity to Redis and publishes a change notice.
     */
    public void removeDataSubscribe(RecordSet rs, String modelIdentify) {
        //处理模型实体的订阅关系
        if (modelAndPropertiesSub.containsKey(modelIdentify)) {
            modelAndPropertiesSub.remove(modelIdentify);

            FabricConstant.Rs.RS_REDIS.call("hdel",
                    "iiot:datafabric:realtime:check:model", Arrays.asList(modelIdentify));
            logger.info("iiot_fabric_realtime_store_after_processor--> removeDataSubscribe 模型订阅移除[{}]模型标识", modelIdentify);
        } else {
            logger.info("iiot_fabric_realtime_store_after_processor--> removeDataSubscribe 没有可移除的模型订阅[{}]数据", modelIdentify);
        }
        //处理实体订阅关系
        Map<String, String> updateRedisMap = new HashMap<>();
        List<String> deleteRedisMap = new ArrayList<>();
        //复制订阅关系缓存,对复制的数据处理, 避免多线程错乱
        Map<String,Map<String,Set<String>>> entityAndPropertiesSubTemp = new HashMap<>(entityAndPropertiesSub);
        for (Map.Entry<String,Map<String,Set<String>>> entitySubEntry : entityAndPropertiesSubTemp.entrySet()) {
            String entityId = entitySubEntry.getKey();
            Map<String,Set<String>> propertyValues = entitySubEntry.getValue();
            //索引比较好错乱, 浅复制一下
            if (MapUtils.isNotEmpty(propertyValues)) {
                // Iterates a copy of the property entries so that properties can be removed from
                // the live propertyValues map inside the loop without a
                // ConcurrentModificationException.
                Map<String,Set<String>> propertyValuesTemp = new HashMap<>(propertyValues);
                for (Map.Entry<String,Set<String>> propertyValueEntry : propertyValuesTemp.entrySet()) {
                    //如果当前实体存在订阅关系
                    Set<String> modelIdentifies = propertyValueEntry.getValue();

                    // A set that was already empty fails this check, so it stays in place even
                    // though the property has no subscribers.
                    if (CollectionUtils.isNotEmpty(modelIdentifies)) {
                        //如果订阅关系存在当前移除的标识
                        if (modelIdentifies.contains(modelIdentify)) {
                            modelIdentifies.remove(modelIdentify);
                            logger.info("iiot_fabric_realtime_store_after_processor--> removeDataSubscribe 移除实体[{}]属性[{}]的标识[{}]", entityId, propertyValueEntry.getKey(), modelIdentifies);
                        }
                        //除完当前的模型订阅标识为空
                        if (CollectionUtils.isEmpty(modelIdentifies)) {
                            propertyValues.remove(propertyValueEntry.getKey());
                            logger.info("iiot_fabric_realtime_store_after_processor--> removeDataSubscribe 实体[{}]属性[{}]的标识为空", entityId, propertyValueEntry.getKey());
                        }
                    }
                }

                //当前实体的属性为空
                if (MapUtils.isEmpty(propertyValues)) {
                    // An entity left with no properties is removed from memory and its Redis field
                    // is deleted, rather than written back as an empty map.
                    entityAndPropertiesSub.remove(entityId);
                    deleteRedisMap.add(entityId);
                } else {
                    //当前实体属性不为空
                    entityAndPropertiesSub.put(entityId, propertyValues);
                    // Every remaining entity is rewritten to Redis, whether or not modelIdentify
                    // touched it.
                    updateRedisMap.put(entityId, JSONObject.toJSONString(propertyValues));
                }
            }
        }

        // The empty checks avoid sending hmset or hdel with no fields.
        if (!updateRedisMap.isEmpty()) {
            logger.info("iiot_fabric_realtime_store_after_processor--> removeDataSubscribe 标识[{}]更新实体redis[{}]", modelIdentify, JSONObject.toJSONString(updateRedisMap));
            FabricConstant.Rs.RS_REDIS.call("hmset", "iiot:datafabric:realtime:check:entity", updateRedisMap);
        }

        if (!deleteRedisMap.isEmpty()) {
            logger.info("iiot_fabric_realtime_store_after_processor--> removeDataSubscribe 标识[{}]删除实体redis[{}]", modelIdentify, JSONObject.toJSONString(deleteRedisMap));
            FabricConstant.Rs.RS_REDIS.call("hdel", "iiot:datafabric:realtime:check:entity", deleteRedisMap);
        }
        pubDataSubChangeEvent();
    }

    /**
     * Replaces rather than merges. For each model id in modelSub, the stored sets are overwritten;
     * for entities, modelIdentify is first stripped from every entity property, then entitySub is
     * added back through addDataSubscribe. One call can publish several change notices: from the
     * nested addDataSubscribe calls and the final one.
     */
    public void updateDataSubscribe(RecordSet rs, String modelIdentify, Map<String, Map<String, Set<String>>> modelSub, Map<String, Set<String>> entitySub) {
        //处理模型实体的订阅关系
        if (MapUtils.isNotEmpty(modelSub)) {
            Map<String, String> redisMap = new HashMap<>(modelSub.size());
            for (Map.Entry<String,Map<String,Set<String>>> entry : modelSub.entrySet()) {
                String modelId = entry.getKey();
                Map<String,Set<String>> values = entry.getValue();
                if (MapUtils.isEmpty(values)) {
                    logger.error("iiot_fabric_realtime_store_after_processor--> updateDataSubscribe 模型[{}]没有实体和属性关系", modelId);
                    continue;
                }
                //如果当前请求的modelIdentify存在关系订阅
                if (modelAndPropertiesSub.containsKey(modelIdentify)) {
                    Map<String,Map<String, Set<String>>> modelsub = modelAndPropertiesSub.get(modelIdentify);
                    // This only logs; the put below overwrites the existing sets wholesale, so
                    // stored propertyIds {p1,p2} replaced by {p3} leaves only {p3}.
                    if (modelsub.containsKey(modelId)) {
                        logger.info("iiot_fabric_realtime_store_after_processor--> updateDataSubscribe 移除模型标识[{}]的模型[{}]数据[{}]",
                                modelIdentify, modelId, JSONObject.toJSONString(modelsub.get(modelId)));
                    }
                    modelsub.put(modelId, values);
                    modelAndPropertiesSub.put(modelIdentify, modelsub);
                    redisMap.put(modelIdentify, JSONObject.toJSONString(modelsub));
                } else {
                    //添加订阅关系数据
                    logger.info("iiot_fabric_realtime_store_after_processor--> updateDataSubscribe 不存在模型标识[{}]的订阅关系，走新增逻辑", modelIdentify);
                    // Passes the whole modelSub, not just this model id, and addDataSubscribe
                    // writes Redis itself; later passes of this loop then find the identifier
                    // present and overwrite their entries with the same values.
                    addDataSubscribe(rs, modelIdentify, modelSub, null);
                }
            }

            // Empty when every model id went through the add path, since that path writes Redis on
            // its own.
            if (!redisMap.isEmpty()) {
                logger.info("iiot_fabric_realtime_store_after_processor--> updateDataSubscribe 更新模型标识[{}]的redis[{}]", modelIdentify, JSONObject.toJSONString(redisMap));
                FabricConstant.Rs.RS_REDIS.call("hmset", "iiot:datafabric:realtime:check:model", redisMap);
            }
        }

        //处理实体订阅关系
        if (MapUtils.isNotEmpty(entitySub)) {
            // Reached only with a non-empty entitySub; a null or empty entitySub leaves the
            // identifier's existing entity subscriptions untouched.
            Map<String, String> updateRedisMap = new HashMap<>();
            List<String> deleteRedisMap = new ArrayList<>();
            //复制订阅关系缓存,对复制的数据处理, 避免多线程错乱
            Map<String,Map<String,Set<String>>> entityAndPropertiesSubTemp = new HashMap<>(entityAndPropertiesSub);
            for (Map.Entry<String,Map<String,Set<String>>> entitySubEntry : entityAndPropertiesSubTemp.entrySet()) {
                String entityId = entitySubEntry.getKey();
                Map<String,Set<String>> propertyValues = entitySubEntry.getValue();
                //索引比较好错乱, 浅复制一下
                if (MapUtils.isNotEmpty(propertyValues)) {
                    Map<String,Set<String>> propertyValuesTemp = new HashMap<>(propertyValues);
                    for (Map.Entry<String,Set<String>> propertyValueEntry : propertyValuesTemp.entrySet()) {
                        //如果当前实体存在订阅关系
                        Set<String> modelIdentifies = propertyValueEntry.getValue();

                        // As in removeDataSubscribe, a property set that was already empty is
                        // neither shrunk nor removed here.
                        if (CollectionUtils.isNotEmpty(modelIdentifies)) {
                            //如果订阅关系存在当前移除的标识
                            if (modelIdentifies.contains(modelIdentify)) {
                                modelIdentifies.remove(modelIdentify);
                                logger.info("iiot_fabric_realtime_store_after_processor--> updateDataSubscribe 移除实体[{}]属性[{}]的标识[{}]", entityId, propertyValueEntry.getKey(), modelIdentifies);
                            }
                            //除完当前的模型订阅标识为空
                            if (CollectionUtils.isEmpty(modelIdentifies)) {
                                propertyValues.remove(propertyValueEntry.getKey());
                                logger.info("iiot_fabric_realtime_store_after_processor--> updateDataSubscribe 实体[{}]属性[{}]的标识为空", entityId, propertyValueEntry.getKey());
                            }
                        }
                    }

                    //当前实体的属性为空
                    if (MapUtils.isEmpty(propertyValues)) {
                        // Entities emptied by the stripping are deleted before the re-add, so an
                        // entity that reappears in entitySub is rebuilt from scratch in
                        // addDataSubscribe.
                        entityAndPropertiesSub.remove(entityId);
                        deleteRedisMap.add(entityId);
                    } else {
                        entityAndPropertiesSub.put(entityId, propertyValues);
                        updateRedisMap.put(entityId, JSONObject.toJSONString(propertyValues));
                    }
                }
            }

            if (!updateRedisMap.isEmpty()) {
                logger.info("iiot_fabric_realtime_store_after_processor--> updateDataSubscribe 标识[{}]更新实体redis[{}]", modelIdentify, JSONObject.toJSONString(updateRedisMap));
                FabricConstant.Rs.RS_REDIS.call("hmset", "iiot:datafabric:realtime:check:entity", updateRedisMap);
            }

            if (!deleteRedisMap.isEmpty()) {
                logger.info("iiot_fabric_realtime_store_after_processor--> updateDataSubscribe 标识[{}]删除实体redis[{}]", modelIdentify, JSONObject.toJSONString(deleteRedisMap));
                FabricConstant.Rs.RS_REDIS.call("hdel", "iiot:datafabric:realtime:check:entity", deleteRedisMap);
            }

            logger.info("iiot_fabric_realtime_store_after_processor--> updateDataSubscribe 重新增加模型标识[{}]实体属性订阅[{}]", modelIdentify, JSONObject.toJSONString(entitySub));
            // Runs only after the old entity subscriptions are stripped and Redis is updated.
            // Example: old {E:{p1}} and new {E:{p2}} for identifier A leaves E with p2 -> {A} and
            // no p1 entry for A.
            addDataSubscribe(rs, modelIdentify, null, entitySub);
        }
        pubDataSubChangeEvent();
    }

    /**
     * 发布订阅关系变化通知
     */
    private void pubDataSubChangeEvent(){
        logger.info("iiot_fabric_realtime_store_after_processor-> pubDataSubChangeEvent 发布数据变化通知事件");
        // The payload is a fixed string naming the refreshSubInfo service and carries no
        // subscription data; the subscriptions themselves are read back from the Redis hashes, as
        // refreshSubInfo does.
        String message = String.format("receiveEvent|refreshSubInfo");
        // Sent on a Redis pub/sub channel, so only subscribers connected at that moment receive
        // it.
        FabricConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:fabric:realtime_sub", message);
    }

    /**
     * 从REDIS拉取订阅数据更新到内存
     * @param rs
     */
    @MethodService(name = "refreshSubInfo", description = "刷新订阅关系")
    public void refreshSubInfo(RecordSet rs) {
        logger.info("iiot_fabric_realtime_store_after_processor--> refreshSubInfo 刷新订阅数据");
        // Rebuilds both tables from the Redis hashes that every add, update and remove writes to;
        // each table is built in a new map and swapped in whole, so concurrent readers see either
        // the old table or the new one.
        Map<String, String> modelSub = (Map<String, String>) FabricConstant.Rs.RS_REDIS.call(
                "hgetAll", "iiot:datafabric:realtime:check:model");
        Map<String, String> entitySub = (Map<String, String>) FabricConstant.Rs.RS_REDIS.call(
                "hgetAll", "iiot:datafabric:realtime:check:entity");

        // An absent or empty hash clears the in-memory table, so memory follows Redis even when
        // all subscriptions are gone.
        if (MapUtils.isNotEmpty(modelSub)) {
            logger.info("iiot_fabric_realtime_store_after_processor--> refreshSubInfo 加载model数据");
            ConcurrentHashMap<String, Map<String, Map<String, Set<String>>>> tmp = new ConcurrentHashMap<>();
            for (Map.Entry<String, String> entry : modelSub.entrySet()) {
                String modelIdentify = entry.getKey();
                String jsonValue = entry.getValue();
                // A malformed model entry is logged and left out, while the other identifiers
                // still load.
                try {
                    Map<String, Map<String, Set<String>>> valuesMap = JSONObject.parseObject(jsonValue,
                            new TypeReference<Map<String, Map<String, Set<String>>>>() {
                            }, new Feature[0]);
                    tmp.put(modelIdentify, valuesMap);
                } catch (Exception e){
                    logger.error("数据编织FabricRealTimeStoreAfterProcessor的refreshSubInfo刷新缓存异常, modelIdentify:【{}】, " +
                            "jsonValue:【{}】 "
                            , modelIdentify, jsonValue, e);
                }
            }
            setModelAndPropertiesSub(tmp);
        } else {
            logger.error("iiot_fabric_realtime_store_after_processor--> refreshSubInfo redis没有model订阅数据, 清空内存所有模型数据");
            clearModelAndPropertiesSub();
        }

        if (MapUtils.isNotEmpty(entitySub)) {
            logger.info("iiot_fabric_realtime_store_after_processor--> refreshSubInfo 加载entity数据");
            ConcurrentHashMap<String, Map<String,Set<String>>> tmp = new ConcurrentHashMap<>();
            for(Map.Entry<String, String> entry : entitySub.entrySet()) {
                String entityId = entry.getKey();
                String jsonValue = entry.getValue();
                // Unlike the model loop, this one has no per-entry catch. A value that fails to
                // parse ends the method with the exception before setEntityAndPropertiesSub runs,
                // so the entity table keeps its previous contents while the model table has
                // already been replaced.
                Map<String, Set<String>> pidAndDataModelSetMap = JSONObject.parseObject(jsonValue,
                        new TypeReference<Map<String, Set<String>>>(){}, new Feature[0]);
                tmp.put(entityId, pidAndDataModelSetMap);
            }
            setEntityAndPropertiesSub(tmp);
        } else {
            logger.error("iiot_fabric_realtime_store_after_processor--> refreshSubInfo redis没有entity订阅数据, 清空内存所有实体数据");
            clearEntityAndPropertiesSub();
        }
    }

    /**
     * 判断当前实体的属性是否处于模型的订阅中
     * @param entityId
     * @param propertyIds
     * @return 返回模型标识
     */
    private Set<String> checkIsSub(RecordSet rs, String entityId, Set<String> propertyIds) {
        //获取实体的模型ID
        String modelId = (String) rs.getMeta().get("iiot_thing_entity")
                .call("getModelId", entityId);

        // Collects subscriber identifiers from both tables; the set merges duplicates when one
        // identifier matches both by model and by entity.
        Set<String> modelIdentifies = new HashSet<>();

        //判断订阅的模型下的实体和属性是否存在当前的实体
        for (Map.Entry<String,Map<String,Map<String, Set<String>>>> modelIdentifyEntry : modelAndPropertiesSub.entrySet()) {
            String modelIdentify = modelIdentifyEntry.getKey();
            Map<String,Map<String, Set<String>>> values = modelIdentifyEntry.getValue();
            // A malformed entry, for example one missing its "entityIds" or "propertyIds" set,
            // throws here and is logged; only that identifier is skipped and the scan continues.
            try {
                if (values.containsKey(modelId)) {
                    Map<String,Set<String>> modelValues = values.get(modelId);

                    Set<String> modelPropertyIds = modelValues.get("propertyIds");
                    Set<String> entityIds = modelValues.get("entityIds");

                    // "*" in entityIds covers every entity of the model, and "*" in propertyIds
                    // covers every property. Example: identifier A holds {M: {entityIds:["*"],
                    // propertyIds:["p1"]}}; entity E of model M reporting {p1,p2} matches A, while
                    // reporting only {p2} does not.
                    if (entityIds.contains("*") || entityIds.contains(entityId)) {
                        //模型的属性订阅*代表订阅所有属性
                        if (modelPropertyIds.contains("*")) {
                            modelIdentifies.add(modelIdentify);
                        } else {
                            //判断属性是否存在订阅的属性
                            for (String propertyId : propertyIds) {
                                if (modelPropertyIds.contains(propertyId)) {
                                    modelIdentifies.add(modelIdentify);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("iiot_fabric_realtime_store_after_processor--> checkIsSub 判断模型异常[entity:{}, " +
                                "property:{}, modelIdentify{}, values{}]",
                        entityId, JSONObject.toJSONString(propertyIds), modelIdentify, JSONObject.toJSONString(values), e);
            }
        }

        //判断订阅的实体属性是否存在当前的实体属性
        if (entityAndPropertiesSub.containsKey(entityId)) {
            // Entity-level subscriptions match per property without looking at the model. For
            // example, E -> {p2: {B}} adds B when p2 is reported, so with the example above,
            // {p1,p2} yields {A, B}.
            Map<String,Set<String>> properties = entityAndPropertiesSub.get(entityId);
            for (Map.Entry<String,Set<String>> entry : properties.entrySet()) {
                if (propertyIds.contains(entry.getKey())) {
                    modelIdentifies.addAll(entry.getValue());
                }
            }
        }

        // An empty set means no subscriber, and the callers then drop the values instead of
        // queuing them.
        return modelIdentifies;
    }

    /**
     * Turns flat records with keys "e" (entity), "p" (property), "t", "q" and "v" into the nested
     * shape addHistoryMessage takes, one record per call, so each record becomes its own queue
     * message.
     */
    public void addToHistoryMessageQueue(RecordSet rs, ArrayList<Map<String,Object>> valuesList) {
        try {
            for (Map<String, Object> values : valuesList) {
                String entityId = MapUtils.getString(values, "e");
                String propertyId = MapUtils.getString(values, "p");
                // getLongValue yields 0 when "t" is absent or not numeric, so such a record is
                // queued with ts 0.
                long ts = MapUtils.getLongValue(values, "t");
                String qs = MapUtils.getString(values, "q");
                Object value = values.get("v");

                Map<String, Object> propertyMap = new HashMap<>();

                Map<String, Object> properties = new HashMap<>();
                properties.put("ts", ts);
                properties.put("value", value);
                properties.put("qs", qs);

                propertyMap.put(propertyId, properties);

                // Each record becomes {entityId: {propertyId: {ts, value, qs}}}, so checkIsSub
                // sees exactly one property id.
                addHistoryMessage(rs, new HashMap<String, Map<String, Object>>() {{
                    put(entityId, propertyMap);
                }});
            }
        } catch (Exception e) {
            // Any exception, including the AppException thrown while consumption is stopped, skips
            // the remaining records and logs the whole input list; nothing is rethrown to the
            // caller.
            logger.error("{}-->addToHistoryMessageQueue 数据：[{}]", "iiot_fabric_realtime_store_after_processor", JSONObject.toJSONString(valuesList), e);
        }
    }

    /**
     * Matches each entity's reported properties against the subscriptions and queues one realtime
     * message per entity that has a subscriber; entities with none are dropped without a log. The
     * keys of each inner map are the property ids that checkIsSub tests.
     */
    public void addMessage(RecordSet rs, Map<String, Map<String, Object>> entityMap) {
        // Thrown to the caller before any work, unlike failures inside the loop, which are caught
        // and logged.
        if (isStop) {
            throw new AppException("iiot_fabric_realtime_store_after_processor-->消费服务已停止，无法添加消息");
        }

        if (MapUtils.isEmpty(entityMap)) {
            logger.error("iiot_fabric_realtime_store_after_processor--> addMessage 空数据");
            return;
        }

        try {
            for (Map.Entry<String, Map<String,Object>> entityEntry : entityMap.entrySet()) {
                String entityId = entityEntry.getKey();
                Map<String,Object> propertyMap = entityEntry.getValue();
                // checkIsSub first looks up the entity's model id through the iiot_thing_entity
                // meta, so each entity costs one such call before matching.
                Set<String> dataModelIds = checkIsSub(rs, entityId, propertyMap.keySet());
                if (CollectionUtils.isNotEmpty(dataModelIds)) {
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("dataModelIds", dataModelIds);
                    // Wraps only this entity, so a two-entity input yields two separate messages,
                    // each with its own subscriber set.
                    dataMap.put("data", new HashMap<String, Map<String, Object>>() {{
                        put(entityId, propertyMap);
                    }});
                    // put on the unbounded queue does not wait for space; an exception here or in
                    // checkIsSub skips the remaining entities.
                    messageQueue.put(dataMap);
                }
            }
        } catch (Exception e) {
            logger.error("iiot_fabric_realtime_store_after_processor-->添加消息异常", e);
        }
    }

    /**
     * Same as addMessage, but it feeds historyMessageQueue, which historyConsume drains to the
     * history store handler.
     */
    public void addHistoryMessage(RecordSet rs, Map<String, Map<String, Object>> entityMap) {
        if (isStop) {
            throw new AppException("iiot_fabric_realtime_store_after_processor--> addHistoryMessage消费服务已停止，无法添加消息");
        }

        if (MapUtils.isEmpty(entityMap)) {
            logger.error("iiot_fabric_realtime_store_after_processor--> addHistoryMessage 空数据");
            return;
        }

        try {
            for (Map.Entry<String, Map<String,Object>> entityEntry : entityMap.entrySet()) {
                String entityId = entityEntry.getKey();
                Map<String,Object> propertyMap = entityEntry.getValue();
                Set<String> dataModelIds = checkIsSub(rs, entityId, propertyMap.keySet());
                if (CollectionUtils.isNotEmpty(dataModelIds)) {
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("dataModelIds", dataModelIds);
                    dataMap.put("data", new HashMap<String, Map<String, Object>>() {{
                        put(entityId, propertyMap);
                    }});
                    historyMessageQueue.put(dataMap);
                }
            }
        } catch (Exception e) {
            logger.error("iiot_fabric_realtime_store_after_processor--> addHistoryMessage 添加消息异常", e);
        }
    }

    /**
     * Worker loop run by the tasks that addConsumer schedules: each message's subscriber set and
     * data are passed to the realtime store handler's process. A handler failure is logged
     * together with the message and the loop continues, so one bad message does not stop the
     * worker; only an interrupt or the stop flag ends it.
     */
    @SuppressWarnings("unchecked")
    public void consume(RecordSet rs) {
        logger.info("iiot_fabric_realtime_store_after_processor-->接收消息消费任务启动完成");
        // Resets the shared flag, so starting a worker after cancelConsume reopens addMessage,
        // addHistoryMessage and addConsumer for all callers.
        isStop = false;
        while (!isStop) {
            Map<String, Object> message = null;
            try {
                // Blocks while the queue is empty; the stop flag is checked only after a message
                // arrives, so a waiting worker ends on an interrupt rather than on cancelConsume
                // alone.
                message = messageQueue.take();
                if (MapUtils.isNotEmpty(message)){
                    Set<String> dataModelIds = (Set<String>) message.get("dataModelIds");
                    Map<String,Map<String,Object>> data = (Map<String,Map<String,Object>>) message.get("data");

                    rs.getMeta().get("iiot_fabric_realtime_store_handler")
                            .call("process", dataModelIds, data);
                } else {
                    logger.info("iiot_fabric_realtime_store_after_processor-->接收到的消息为空");
                }
            } catch (InterruptedException ex) {
                logger.info("iiot_fabric_realtime_store_after_processor-->接收消息消费任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("iiot_fabric_realtime_store_after_processor-->消费接收队列处理异常, message:{}", message, ex);
            }
        }
        logger.info("iiot_fabric_realtime_store_after_processor-->接收消息消费任务已结束");
    }

    /**
     * Same loop as consume, but over historyMessageQueue and dispatching to the history store
     * handler; addConsumer schedules only consume workers, never this one.
     */
    @SuppressWarnings("unchecked")
    public void historyConsume(RecordSet rs) {
        logger.info("iiot_fabric_realtime_store_after_processor-->historyConsume 接收消息消费任务启动完成");
        // Also resets the shared flag, so starting this loop reopens intake for realtime messages
        // too.
        isStop = false;
        while (!isStop) {
            Map<String, Object> message = null;
            try {
                message = historyMessageQueue.take();

                if (MapUtils.isNotEmpty(message)){
                    Set<String> dataModelIds = (Set<String>) message.get("dataModelIds");
                    Map<String,Map<String,Object>> data = (Map<String,Map<String,Object>>) message.get("data");

                    rs.getMeta().get("iiot_fabric_history_store_handler")
                            .call("process", dataModelIds, data);
                } else {
                    logger.info("iiot_fabric_realtime_store_after_processor-->historyConsume 接收到的消息为空");
                }
            } catch (InterruptedException ex) {
                logger.info("iiot_fabric_realtime_store_after_processor-->historyConsume 接收消息消费任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("iiot_fabric_realtime_store_after_processor-->historyConsume 消费接收队列处理异常, message:{}", message, ex);
            }
        }
        logger.info("iiot_fabric_realtime_store_after_processor-->historyConsume 接收消息消费任务已结束");
    }

    /**
     * Sets the stop flag and discards every queued message in both queues; running workers are not
     * cancelled, and their futures stay in consumers.
     */
    public void cancelConsume(RecordSet rs) {
        isStop = true;
        messageQueue.clear();
        historyMessageQueue.clear();
    }

    /**
     * Schedules num consume workers through the task scheduler, each as a realTimeTask with
     * jobRank 1, and records their futures. Scheduling failures are swallowed, so the return
     * value, the total number of tracked futures, is the only sign of how many exist: 2 tracked,
     * num 3 and one failure gives 4. A negative num returns -1, and num 0 just reports the count.
     */
    @MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {

        if (isStop) {
            throw new AppException("iiot_fabric_realtime_store_after_processor-->消费服务已停止，无法添加消费者");
        }

        if (num < 0) {
            return -1;
        }

        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                // The scheduler's return value is cast to a future; a failed cast lands in the
                // ignored catch like any other failure.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) task.call("realTimeTask", "iiot_fabric_realtime_store_after_processor", "consume", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }});
                consumers.add(consumer);
            } catch (Exception ignored) {}
        }
        return consumers.size();
    }

    /**
     * Cancels up to num tracked workers, oldest first, and returns how many remain: with 3 tracked
     * and num 5, it cancels all 3 and returns 0. Unlike addConsumer, it also runs while stopped,
     * and a negative num still returns -1.
     */
    @MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }

        for (int i = 0; i < num; i++) {
            // poll removes the future from consumers before cancel is called, so it is no longer
            // counted whatever cancel returns.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }

        return consumers.size();
    }
}
