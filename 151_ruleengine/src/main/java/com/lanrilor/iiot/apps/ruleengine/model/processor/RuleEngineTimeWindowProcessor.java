/*
 * Feeds entity data into a time window held by the iiot_time_window model and supplies the two
 * callbacks registered with it. On first use for a rule engine id, addWindowData registers this
 * model's name with checkFunc and execute, then pushes the entity id, timestamp, property columns
 * and delay. checkFunc tests whether a message carries every property the rule engine subscribes
 * to for that entity. execute wraps the message and its subscribed values and runs the rule
 * through execRuleBySubscribe. Both callbacks read delayKey as the rule engine id, dataIdentify as
 * the entity id and data as the column map.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.model.datacache.RuleEngineCache;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 时间窗口处理器
 */

@SDK.Model(name = "iiot_ruleengine_time_window_processor", displayName = "规则引擎时间窗口处理器", displayFormat = "{name}", type = SDK.Model.ModelType.Data)
public class RuleEngineTimeWindowProcessor extends Model {

    /**
     * Rule engine ids for which initWindow has already been called; only addWindowData adds to it,
     * and nothing in this class removes entries.
     */
    private static Set<String> windowInitRuleEngineIds = new HashSet<>();

    public Boolean checkFunc(RecordSet rs, Map<String, Object> msg) {

        String ruleEngineId = MapUtils.getString(msg, "delayKey");
        final String entityId = MapUtils.getString(msg, "dataIdentify");

        final String modelId = RuleEngineCache.getModelId(entityId);

        final Map<String, Object> data = MapUtils.getMap(msg, "data");

        final Map<String, Object> modelSubscribe = RuleEngineSubscribeQueue.getRuleModelPropertyMapCache(ruleEngineId);
        Filter.equal("entity_id", entityId);

        Boolean isAllProperty = false;
        List<String> customPropertyIdsSubscribe = new ArrayList<>();

        // The subscription map is keyed by model id. A value of "*" means all properties of the
        // model's entities; otherwise the value maps each entity id to a list of property ids.
        if ("*".equals(modelSubscribe.get(modelId))) {
            isAllProperty = true;
        } else {
            Map<String, Object> entityIdSubscribe = (Map<String, Object>) modelSubscribe.get(modelId);

            //如果实体订阅的是空，直接返回
            List<String> propertyIdsByEntityId = (List<String>) entityIdSubscribe.get(entityId);
            if (propertyIdsByEntityId == null || propertyIdsByEntityId.size() == 0) {
                return false;
            }

            if (propertyIdsByEntityId.contains("*")) {
                isAllProperty = true;
            } else {
                customPropertyIdsSubscribe.addAll(propertyIdsByEntityId);
            }
        }

        //去数据库中查询
        if (isAllProperty) {
            // 获取整个实体下的所有属性
            List<Map<String, Object>> tagList = RuleEngineConstant.Rs.TAG_VALUE_RS.search(Filter.equal("entity_id", entityId), Arrays.asList("custom_property_id"), 10000000, 0, null);
            customPropertyIdsSubscribe = (List) tagList.stream().map(v -> v.get("custom_property_id")).collect(Collectors.toList());
        }
        //系统属性处理
        customPropertyIdsSubscribe.removeAll(RuleEngineConstant.SYSTEM_PROPERTIES);

        //消息中的customId
        Set<String> customPropertyIds = data.keySet();

        //判断msg的customPropertyIds是否都包含了订阅的customPropertyIdsSubscribe
        if (customPropertyIds.containsAll(customPropertyIdsSubscribe)) {
            return true;
        }
        return false;
    }


    public void execute(RecordSet rs, Map<String, Object> msg) {
        final String ruleEngineId = MapUtils.getString(msg, "delayKey");

        Map<String, Object> columns = MapUtils.getMap(msg, "data");
        Long time = MapUtils.getLong(msg, "dataTime");
        final String entityId = MapUtils.getString(msg, "dataIdentify");
        // time and entity_id are written into the message's own data map, so the msg passed in is
        // changed as well.
        columns.put("time", time);
        columns.put("entity_id", entityId);

        Map<String, Object> params = new HashMap<>();
        params.put("msg", columns);

        //订阅属性处理
        Map<String, Object> subscribeParams = RuleEngineSubscribeQueue.getSubscribePropertyValues(ruleEngineId, entityId, columns);
        subscribeParams.put("time", time);
        subscribeParams.put("entity_id", entityId);
        params.put("subscribe_msg", subscribeParams);

        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params", params);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot", iiotParam);
        // The rule receives {iiot: {params: {msg, subscribe_msg}}}, where msg is the full column
        // set and subscribe_msg holds only the subscribed values; both carry time and entity_id.
        RuleEngineConstant.Rs.RULE_ENGINE_RS.call("execRuleBySubscribe", new Object[]{
                ruleEngineId,
                paramMap
        });
    }


    public static void addWindowData(Meta meta, String ruleEngineId, Map<String, Object> data, int delay) {
        if (!windowInitRuleEngineIds.contains(ruleEngineId)) {
            meta.get("iiot_time_window").call("initWindow", new Object[]{
                    ruleEngineId,
                    "iiot_ruleengine_time_window_processor",
                    "checkFunc",
                    "execute"
            });
            windowInitRuleEngineIds.add(ruleEngineId);
        }

        // entity_id and time are removed from the caller's map, so they travel as separate
        // arguments and data keeps only property columns.
        final String entity_id = (String) data.remove("entity_id");
        final Long time = (Long) data.remove("time");
        meta.get("iiot_time_window").call("addWindowData", new Object[]{ruleEngineId, entity_id, time, data, delay});
    }
}
