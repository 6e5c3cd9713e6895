/*
 * Routes MQTT messages into the rule engine in one of two ways. receiveHighCode wraps the raw
 * message and finds the subscribe forward configurations for the forward id and subscribed topic
 * in iiot_forwardconfig_cache. It then looks up enabled mqtt-triggered rules bound to any of those
 * configurations in iiot_ruleengine_cache, and calls execRuleBySubscribe once per rule.
 * receiveLowCode skips these lookups and hands the message fields straight to
 * RuleEngineMqttInNode.executeMqtt.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineMqttInNode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_mqtt_consume_processor", type = Model.ModelType.Data, displayName = "规则引擎MQTT订阅消息处理器", displayFormat = "{name}")
public class RuleEngineMqttConsumeProcessor extends BaseModel<RuleEngineMqttConsumeProcessor> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineMqttConsumeProcessor.class);


    public void receiveHighCode(RecordSet rs, String forwardId, String clientId, String topic, String msg, String subTopic) {
        // iiot.params.msg

        Map<String, Object> params = new HashMap<>();
        params.put("msg", msg);

        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params", params);

        // The three maps nest as {iiot: {params: {msg: msg}}}, the parameter shape each rule
        // receives.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot", iiotParam);


        Filter forwardConfigFilter = Filter.equal("forward_id", forwardId);
        forwardConfigFilter.and(Filter.equal("custom_topic", subTopic));
        forwardConfigFilter.add(Filter.equal("rw_model", "subscribe"));

        // Reads at most 100000 rows from offset 0, asking only for forward_config_id. With no
        // matching configuration, no rule listens, so the method returns without calling anything.
        List<Map<String, Object>> forwardConfigList = rs.getMeta().get("iiot_forwardconfig_cache").search(forwardConfigFilter, Arrays.asList("forward_config_id"), 100000, 0, null);
        if(CollectionUtils.isEmpty(forwardConfigList)) {
            return;
        }
        // Ids are turned into strings for the Filter.in match against each rule's
        // mqtt_forward_config_id.
        List<String> forwardConfigIds = forwardConfigList.stream().map(forwardConfig -> forwardConfig.get("forward_config_id").toString()).collect(Collectors.toList());

        Filter filterRuleEngine = Filter.in("mqtt_forward_config_id", forwardConfigIds);
        filterRuleEngine.and(Filter.equal("is_enable", true));
        filterRuleEngine.and(Filter.equal("trigger_type", "mqtt"));
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine_cache").search(filterRuleEngine, Arrays.asList("name"), 100000, 0, null);
        if(CollectionUtils.isEmpty(ruleEngineList)) {
            return;
        }

        for(Map<String, Object> ruleEngine : ruleEngineList) {
            // Each rule gets its own copy of the outer map, so top-level keys put into one rule's
            // map do not reach the next. The copy is shallow, so the nested iiot map is shared.
            Map<String, Object> paramsTemp = new HashMap<>(paramMap);
            String ruleId = ruleEngine.get("id").toString();
            RuleEngineConstant.Rs.RULE_ENGINE_RS.call("execRuleBySubscribe", new Object[]{ruleId, paramsTemp});
        }


    }

    /**
     * Ignores the record set and passes the other six arguments, in the same order, to the MQTT
     * in-node.
     */
    public void receiveLowCode(RecordSet rs, String forwardId, String clientId, String topic, String msg, String subTopic, Map<String, Object> extInfo) {
        RuleEngineMqttInNode.executeMqtt(forwardId, clientId, topic, msg, subTopic, extInfo);
    }
}
