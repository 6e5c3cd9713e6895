/*
 * Handles subscribed MQTT messages in two ways. receiveHighCode wraps the message text as
 * iiot.params.msg and finds the subscribe-mode forward configs that match the forward id and
 * custom topic. It then finds the enabled, mqtt-triggered rule engines bound to any of those
 * configs and asks the rule-engine record set to run each one with its own copy of the parameters.
 * receiveLowCode hands every argument except rs straight to the MQTT-in node's static executeMqtt.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineMqttInNode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine_mqtt_consume_processor", displayName = "规则引擎MQTT订阅消息处理器", displayFormat = "{name}", type = SDK.Model.ModelType.Data)
public class RuleEngineMqttConsumeProcessor extends Model {

    private final static Logger LOGGER = LoggerFactory.getLogger(RuleEngineMqttConsumeProcessor.class);

    /**
     * 处理订阅消息
     *
     * @param rs
     * @param forwardId
     * @param clientId
     * @param topic
     */
    public void receiveHighCode(RecordSet rs, String forwardId, String clientId, String topic, String msg, String subTopic) {
        // Builds the nested parameter map {iiot: {params: {msg: msg}}}; for msg "42",
        // paramMap.get("iiot").get("params").get("msg") is "42".
        Map<String, Object> params = new HashMap<>();
        params.put("msg", msg);
        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params", params);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot", iiotParam);
        Filter forwardConfigFilter = Filter.equal("forward_id", forwardId);
        forwardConfigFilter.and(Filter.equal("custom_topic", subTopic));
        forwardConfigFilter.add(Filter.equal("rw_model", "subscribe"));
        //查询对应的订阅配置id
        List<Map<String, Object>> forwardConfigList = rs.getMeta().get("iiot_forwardconfig_cache").search(forwardConfigFilter, Arrays.asList("forward_config_id"), 100000, 0, null);
        if (CollectionUtils.isEmpty(forwardConfigList)) {
            return;
        }
        // Each returned row must carry forward_config_id, because toString() is called on it
        // directly.
        List<String> forwardConfigIds = forwardConfigList.stream()
                .map(forwardConfig -> forwardConfig.get("forward_config_id").toString()).collect(Collectors.toList());

        //查询所有订阅当前消息的规则引擎id
        Filter filterRuleEngine = Filter.in("mqtt_forward_config_id", forwardConfigIds);
        // A rule engine qualifies only when it is enabled (is_enable "1"), triggered by mqtt and
        // bound to one of the matched forward config ids.
        filterRuleEngine.and(Filter.equal("is_enable", "1"));
        filterRuleEngine.and(Filter.equal("trigger_type", "mqtt"));
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine_cache").search(filterRuleEngine, Arrays.asList("name"), 100000, 0, null);
        if (CollectionUtils.isEmpty(ruleEngineList)) {
            return;
        }
        for (Map<String, Object> ruleEngine : ruleEngineList) {
            // Each rule gets a shallow copy, so keys added at the top level by one rule do not
            // reach the next; the nested iiot map is still shared by all copies.
            Map<String, Object> paramsTemp = new HashMap<>(paramMap);
            //触发执行所有规则引擎
            String ruleId = ruleEngine.get("id").toString();
            RuleEngineConstant.Rs.RULE_ENGINE_RS.call("execRuleBySubscribe", ruleId, paramsTemp);
        }
    }

    /**
     * 处理订阅消息
     *
     * @param rs
     * @param forwardId
     * @param clientId
     * @param topic
     */
    public void receiveLowCode(RecordSet rs, String forwardId, String clientId, String topic, String msg, String subTopic, Map<String, Object> extInfo) {
        RuleEngineMqttInNode.executeMqtt(forwardId, clientId, topic, msg, subTopic, extInfo);
    }
}
