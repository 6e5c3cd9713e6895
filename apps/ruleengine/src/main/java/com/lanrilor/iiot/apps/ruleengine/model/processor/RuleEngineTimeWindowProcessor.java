/*
 * Feeds entity data into per-rule windows of the iiot_time_window model, and supplies the two
 * methods named when each window is created. checkFunc reports whether a window's data holds every
 * property the rule subscribes to for that entity. execute wraps that data as iiot.params and runs
 * the rule through execRuleBySubscribe.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.model.datacache.RuleEngineCache;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

@Model(name = "iiot_ruleengine_time_window_processor", type = Model.ModelType.Data, displayName = "规则引擎时间窗口处理器", displayFormat = "{name}")
public class RuleEngineTimeWindowProcessor extends BaseModel<RuleEngineTimeWindowProcessor> {

    /**
     * Rule ids whose window is initialized in this process. The set is read and written only
     * inside the class lock.
     */
    private static Set<String> windowInitRuleEngineIds = new HashSet<>();

    /**
     * msg carries the rule id as delayKey, the entity id as dataIdentify and the property values
     * under data.
     */
    public Boolean checkFunc(RecordSet rs, Map<String, Object> msg) {
        String ruleEngineId = MapUtils.getString(msg, "delayKey");
        String entityId = MapUtils.getString(msg, "dataIdentify");
        String modelId = RuleEngineCache.getModelId(entityId);
        Map<String, Object> data = MapUtils.getMap(msg, "data");


        Map<String, Object> modelSubscribe = RuleEngineSubscribeQueue.getRuleModelPropertyMapCache(ruleEngineId);

        Filter tagFilter = Filter.equal("entity_id", entityId);

        Boolean isAllProperty = false;
        List<String> customPropertyIdsSubscribe = new ArrayList<>();
        // The subscription maps model id → "*" for every property, or → entity id → list of
        // property ids. A list holding "*" also means every property, and an empty or absent list
        // fails the check at once.
        if("*".equals(modelSubscribe.get(modelId))) {
            isAllProperty = true;
        } else {
            Map<String, Object> entityIdSubscribe = (Map<String, Object>)modelSubscribe.get(modelId);
            List<String> propertyIdsByEntityId = (List<String>)entityIdSubscribe.get(entityId);
            if(propertyIdsByEntityId == null || propertyIdsByEntityId.size() == 0) {
                return false;
            }
            if(propertyIdsByEntityId.contains("*")) {
                isAllProperty = true;
            } else {
                customPropertyIdsSubscribe.addAll(propertyIdsByEntityId);
            }
        }

        if(isAllProperty) {
            // For all properties, the expected set is every custom_property_id stored for the
            // entity in the tag value records.
            List<Map<String, Object>> tagList = RuleEngineConstant.Rs.TAG_VALUE_RS.search(Filter.equal("entity_id", entityId), Arrays.asList("custom_property_id"), 10000000, 0, null);
            customPropertyIdsSubscribe = (List) tagList.stream().map(tag -> tag.get("custom_property_id"))
                    .collect(Collectors.toList());
        }

        // System properties are never required, so their absence does not hold the window back.
        customPropertyIdsSubscribe.removeAll(RuleEngineConstant.SYSTEM_PROPERTIES);

        Set<String> customPropertyIds = data.keySet();
        // Extra keys are allowed. With subscribed [a, b], data keys {a, b, c} give true and {a}
        // gives false.
        if(customPropertyIds.containsAll(customPropertyIdsSubscribe)) {
            return true;
        } else {
            return false;
        }
    }


    public void execute(RecordSet rs, Map<String, Object> msg) {
        String ruleEngineId = MapUtils.getString(msg, "delayKey");
        Map<String, Object> columns = MapUtils.getMap(msg, "data");
        Long time = MapUtils.getLong(msg, "dataTime");
        String entityId = MapUtils.getString(msg, "dataIdentify");
        // Writes time and entity_id into the window's own data map, so msg carries them beside the
        // property values.
        columns.put("time", time);
        columns.put("entity_id", entityId);

        Map<String, Object> params = new HashMap<>();
        params.put("msg", columns);

        // subscribe_msg holds the values selected for this rule and entity, tagged with the same
        // time and entity id.
        Map<String, Object> subscribeParams = RuleEngineSubscribeQueue.getSubscribePropertyValues(ruleEngineId, entityId, columns);
        subscribeParams.put("time", time);
        subscribeParams.put("entity_id", entityId);
        params.put("subscribe_msg", subscribeParams);

        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params", params);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot", iiotParam);


        RuleEngineConstant.Rs.RULE_ENGINE_RS.call("execRuleBySubscribe", ruleEngineId, paramMap);
    }


    /**
     * Each rule's window is registered once per process, before its first data is added.
     */
    public static void addWindowData(Meta meta, String ruleEngineId, Map<String, Object> data, int delay) {
        // The class lock makes the check and add on the shared HashSet one step, so concurrent
        // first calls initialize a rule's window once.
        synchronized (RuleEngineTimeWindowProcessor.class) {
            if(!windowInitRuleEngineIds.contains(ruleEngineId)) {
                meta.get("iiot_time_window").call("initWindow", ruleEngineId, "iiot_ruleengine_time_window_processor", "checkFunc", "execute");
                windowInitRuleEngineIds.add(ruleEngineId);
            }
        }

        // Removes entity_id and time from the caller's map, so only property values go into the
        // window.
        String entity_id = (String)data.remove("entity_id");
        Long time = (Long)data.remove("time");
        meta.get("iiot_time_window").call("addWindowData", ruleEngineId , entity_id, time, data, delay);
    }
}
