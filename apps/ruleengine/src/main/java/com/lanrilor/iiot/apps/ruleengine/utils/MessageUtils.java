/*
 * Turns batches of compact device messages into a per-entity map of property readings and forwards
 * each entity's readings to the rule-engine subscribe queue. toEntityMap builds that map;
 * processEntityMap walks it, asks checkIsSub which rule engines subscribe to the entity's model,
 * and calls getSubPropertyValue to merge reported values over stored tag values before queuing.
 * All state is static and shared: the queue record set is cached on first use, and
 * startTrace/stopTrace set the entity and rule ids whose matching gets logged.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.model.datacache.RuleEngineCache;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageUtils.class);

    /**
     * Filled from the meta of the first RecordSet passed to processEntityMap and reused for every
     * later call, whatever RecordSet those calls pass.
     */
    private static RecordSet subscribeQueueRs = null;


    /**
     * 调试entity ruleEngine
     */
    private static String traceEntityId = null;

    /**
     * 调试ruleEngineId
     */
    private static String traceRuleEngineId = null;

    /**
     * 把一批消息转成map
     * key 实体id
     * value 该实体上报的属性
     */
    public static Map<String, Map<String, Map<String, Object>>> toEntityMap(List<Map<String, Object>> messages) {

        // Returned empty, never null, so callers can iterate without a check.
        Map<String, Map<String, Map<String, Object>>> entityMap = new HashMap<>();

        if (CollectionUtils.isEmpty(messages)) {
            return entityMap;
        }

        for (Map<String, Object> message : messages) {
            // Messages use short keys: e entity, p property, v value, t timestamp, q quality; a
            // missing e or p becomes a null key rather than an error.
            String entityId = MapUtils.getString(message, "e");
            if (!entityMap.containsKey(entityId)) {
                entityMap.put(entityId, new HashMap<>());
            }
            String propertyId = MapUtils.getString(message, "p");

            Map<String, Map<String, Object>> propertyValueMap = entityMap.get(entityId);

            if (!propertyValueMap.containsKey(propertyId)) {
                propertyValueMap.put(propertyId, new HashMap<>());
            }

            // The same value map is reused for repeated entity/property pairs, so the last message
            // wins: for A/x with t=1 then t=2, ts ends as 2.
            Map<String, Object> valueMap = propertyValueMap.get(propertyId);

            valueMap.put("value", MapUtils.getObject(message, "v"));
            valueMap.put("ts", MapUtils.getLong(message, "t"));
            valueMap.put("qs", MapUtils.getInteger(message, "q"));

        }

        return entityMap;

    }

    /**
     * 处理entityMap
     *
     * @param isRealTime true 实时数据 false 历史数据
     */
    public static void processEntityMap(RecordSet rs, Map<String, Map<String, Map<String, Object>>> entityMap, boolean isRealTime) {

        // Lazy fetch; the shared field means the queue is resolved once per process.
        if (subscribeQueueRs == null) {
            subscribeQueueRs = rs.getMeta().get("iiot_ruleengine_subscribe_queue");
        }

        for (Map.Entry<String, Map<String, Map<String, Object>>> entityEntry : entityMap.entrySet()) {
            String entityId = entityEntry.getKey();

            Map<String, Map<String, Object>> propertyMap = entityEntry.getValue();

            //检验是否订阅
            Set<String> ruleEngineIds = checkIsSub(rs, entityId, propertyMap.keySet());

            if (ruleEngineIds.isEmpty()) {
                continue;
            }

            Map<String, Object> dataMap = new HashMap<>();

            dataMap.put("ruleEngineIds", ruleEngineIds);

            // Wraps this single entity's properties so each queued message carries exactly one
            // entity.
            dataMap.put("data", new HashMap<String, Map<String, Map<String, Object>>>() {{
                put(entityId, propertyMap);
            }});

            // Runs one tag-value search per subscribed entity, after the subscription check so
            // unsubscribed entities cost no query.
            Map<String, Object> subPropertyValue = getSubPropertyValue(rs, entityId, propertyMap);

            dataMap.put("subData", subPropertyValue);

            // Real-time and historical data go to separate queue methods with the same payload
            // shape.
            if (isRealTime) {
                subscribeQueueRs.call("addMessage", dataMap);
            } else {
                subscribeQueueRs.call("addHistoryMessage", dataMap);
            }
        }

    }


    /**
     * 检查是否订阅
     * 返回订阅的规则引擎
     */
    public static Set<String> checkIsSub(RecordSet rs, String entityId, Set<String> propertyIds) {

        // A batch holding only the online flag is dropped; if it arrives with any other property,
        // matching proceeds normally.
        if (propertyIds.size() == 1 && propertyIds.contains("sie_online")) {
            return new HashSet<>();
        }

        if (traceEntityId != null && entityId.equals(traceEntityId)) {
            LOGGER.info("规则引擎数据订阅traceLog checkIsSub 方法entityId: {},propertyIds:{}", entityId, propertyIds);
        }


        // ruleEngineId => modelId => ( "*" | entityId => [ propertyId ] )
        Map<String, Map<String, Object>> ruleModelPropertyMap = RuleEngineSubscribeQueue.getRuleModelPropertyMapCache();

        if (ruleModelPropertyMap.size() == 0) {

            if (traceEntityId != null && entityId.equals(traceEntityId)) {
                LOGGER.info("规则引擎数据订阅traceLog checkIsSub 方法entityId: {} 没有配置有规则引擎", entityId);
            }

            return new HashSet<>();
        }

        // Subscriptions are keyed by model, so the entity is first mapped to its model id.
        String modelId = RuleEngineCache.getModelId(entityId);

        Set<String> ruleEngineIds = new HashSet<>();

        for (String ruleEngineId : ruleModelPropertyMap.keySet()) {

            Map<String, Object> ruleModelPropertyMapCache = ruleModelPropertyMap.get(ruleEngineId);

            Object modelCache = ruleModelPropertyMapCache.get(modelId);

            if (modelCache == null) {
                if (traceEntityId != null && entityId.equals(traceEntityId) && ruleEngineId.equals(traceRuleEngineId)) {
                    LOGGER.info("规则引擎数据订阅traceLog checkIsSub 方法entityId: {} 的模型id:{}不在规则引擎:{}缓存里", entityId, modelId, ruleEngineId);
                }
                continue;
            }

            // A "*" entry subscribes the rule engine to every entity of this model.
            if ("*".equals(modelCache)) {
                if (traceEntityId != null && entityId.equals(traceEntityId) && ruleEngineId.equals(traceRuleEngineId)) {
                    LOGGER.info("规则引擎数据订阅traceLog checkIsSub 方法entityId: {} 规则引擎:{}, propertyIds:{}数据匹配正常", entityId, ruleEngineId, propertyIds);
                }
                ruleEngineIds.add(ruleEngineId);
                continue;
            }


            Map<String, Object> modelCacheMap = (Map<String, Object>) modelCache;

            // Otherwise the model entry maps entity ids to property lists; an absent or empty list
            // for this entity skips the rule engine.
            List<String> propertyIdsCache = (List<String>) modelCacheMap.get(entityId);

            if (CollectionUtils.isEmpty(propertyIdsCache)) {
                if (traceEntityId != null && entityId.equals(traceEntityId) && ruleEngineId.equals(traceRuleEngineId)) {
                    LOGGER.info("规则引擎数据订阅traceLog checkIsSub 方法entityId: {} 规则引擎:{}, propertyIds:{}数据匹配正常", entityId, ruleEngineId, propertyIds);
                }
                continue;
            }

            if (traceEntityId != null && entityId.equals(traceEntityId) && ruleEngineId.equals(traceRuleEngineId)) {
                LOGGER.info("规则引擎数据订阅traceLog checkIsSub 方法entityId: {} 规则引擎:{}, propertyIds:{}数据匹配正常", entityId, ruleEngineId, propertyIds);
            }

                // Any non-empty list for this entity is enough to add the rule engine; the
                // reported property ids are not compared with the list.
                ruleEngineIds.add(ruleEngineId);
        }

        return ruleEngineIds;
    }

    /**
     * 获取需要订阅的属性值
     * 有上报的取上报值 没有的取数据库
     */
    public static Map<String, Object> getSubPropertyValue(RecordSet rs, String entityId, Map<String, Map<String, Object>> propertyMap) {

        Filter tagFilter = Filter.equal("entity_id", entityId);
        // Reads all stored values for the entity, capped at 10000000 rows from offset 0.
        List<Map<String, Object>> tagList = RuleEngineConstant.Rs.TAG_VALUE_RS.search(tagFilter, Arrays.asList("custom_property_id", "value"), 10000000, 0, null);
        Map<String, Object> result = new HashMap<>();

        for (Map<String, Object> tag : tagList) {
            String propertyId = MapUtils.getString(tag, "custom_property_id");

            //去掉最后上报时间 和 首次上报时间
            if ("sie_last_report_time".equals(propertyId) || "sie_first_report_time".equals(propertyId)) {
                continue;
            }
            // Reported values override stored ones only for properties that have a tag row: tags
            // {a:1,b:2} with reports a=5,c=7 give {a:5,b:2}.
            if (propertyMap.containsKey(propertyId)) {
                Map<String, Object> propertyMapByReport = propertyMap.get(propertyId);
                result.put(propertyId, propertyMapByReport.get("value"));
            } else {

                result.put(propertyId, tag.get("value"));
            }
        }
        return result;
    }

    /**
     * 输入实体id和规则id打印订阅逻辑日志
     */
    public static void startTrace(String entityId, String ruleEngineId) {

        // Entity-level logs need only the entity to match; per-rule logs also need this rule id.
        traceEntityId = entityId;
        traceRuleEngineId = ruleEngineId;

    }

    /**
     * 停止打印订阅逻辑日志
     */
    public static void stopTrace(String entityId, String ruleEngineId) {

        // Both arguments are ignored; tracing is simply switched off.
        traceEntityId = null;
        traceRuleEngineId = null;

    }

}
