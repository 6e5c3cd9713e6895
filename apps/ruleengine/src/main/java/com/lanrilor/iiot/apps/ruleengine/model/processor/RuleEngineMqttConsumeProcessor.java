/*
 * Routes a message received on an MQTT subscription to the rule engines bound to it.
 * receiveHighCode finds the subscribe forward configs for the forward component and subscribed
 * topic, and collects their ids. It then selects enabled rules with an mqtt trigger linked through
 * mqtt_forward_config_id, and calls the rule engine service once per rule with the message wrapped
 * in a nested context map. receiveLowCode does none of these lookups and forwards the raw
 * delivery, including clientId and extInfo, to the MQTT input node.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineMqttInNode;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 规则引擎MQTT订阅消息处理器
 *
 */
@Model(name = "iiot_ruleengine_mqtt_consume_processor", type = Model.ModelType.Data, displayName = "规则引擎MQTT订阅消息处理器", displayFormat = "{name}")
public class RuleEngineMqttConsumeProcessor extends BaseModel<RuleEngineMqttConsumeProcessor> {
    private final static Logger LOGGER = LoggerFactory.getLogger(RuleEngineMqttConsumeProcessor.class);

    /**
     * 高码的mqtt节点消息接收处理器
     *
     * @param rs               引擎服务
     * @param forwardId        转发组件id,和forward config里面的forward_id对应
     * @param clientId         条转发组件的clientId
     * @param topic            the topic for publish
     * @param msg              the message for publish
     * @param subTopic         消息订阅的topic
     */
    public void receiveHighCode(RecordSet rs,
                                String forwardId, String clientId, String topic, String msg, String subTopic) {
        // 构建流程上下文
        Map<String, Object> params = new HashMap<>();
        // Rules find the payload at iiot, then params, then msg; for the message "on" the context
        // is {iiot={params={msg=on}}}.
        params.put("msg", msg);

        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params", params);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot", iiotParam);

        Filter forwardConfigFilter = Filter.equal("forward_id", forwardId);
        forwardConfigFilter.and(Filter.equal("custom_topic", subTopic));
        forwardConfigFilter.add(Filter.equal("rw_model", "subscribe"));
        // At most 100000 configs are fetched starting at offset 0, each carrying only
        // forward_config_id.
        List<Map<String, Object>> forwardConfigList = rs.getMeta().get("iiot_forwardconfig_cache").search(forwardConfigFilter, Arrays.asList("forward_config_id"), 100000, 0, null);
        // A topic with no subscribe config for this forward component ends the call quietly, with
        // nothing logged.
        if(CollectionUtils.isEmpty(forwardConfigList)){
            // 系统为查找到对应订阅的路由topic
            return;
        }else{
            List<String> forwardConfigIds = forwardConfigList.stream().map(e -> e.get("forward_config_id").toString()).collect(Collectors.toList());
            Filter filterRuleEngine = Filter.in("mqtt_forward_config_id", forwardConfigIds);
            // is_enable is matched against the string "1" here, and trigger_type must equal mqtt.
            filterRuleEngine.and(Filter.equal("is_enable", "1"));
            filterRuleEngine.and(Filter.equal("trigger_type", "mqtt"));
            List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine_cache").search(filterRuleEngine, Arrays.asList("name"), 100000, 0, null);
            if(CollectionUtils.isEmpty(ruleEngineList)){
                // 当前路由topic下面没有配置到任何启用的规则引擎
                return;
            }
            for(Map<String, Object> ruleEngine : ruleEngineList){
                // The copy is shallow: each rule has its own top-level map, but the inner iiot and
                // params maps are the same objects for all rules.
                Map<String, Object> paramsTemp = new HashMap<>(paramMap);
                String ruleId = ruleEngine.get("id").toString();
                // Calls are made in list order with no try around them, so an exception from one
                // rule leaves later rules unexecuted.
                RuleEngineConstant.Rs.RULE_ENGINE_RS.call("execRuleBySubscribe", ruleId, paramsTemp);
            }
        }
    }

    /**
     * 低码的mqtt节点消息接收处理器
     *
     * @param rs               引擎服务
     * @param forwardId        转发组件id,和forward config里面的forward_id对应
     * @param clientId         条转发组件的clientId
     * @param topic            the topic for publish
     * @param msg              the message for publish
     * @param subTopic         消息订阅的topic
     */
    @MethodService(description = "低码的mqtt节点消息接收")
    public void receiveLowCode(RecordSet rs,
                               String forwardId, String clientId, String topic, String msg, String subTopic, Map<String, Object> extInfo) {
        // All arguments except rs go to the input node as received, extInfo included.
        RuleEngineMqttInNode.executeMqtt(forwardId, clientId, topic, msg, subTopic, extInfo);
    }

}
