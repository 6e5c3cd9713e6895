/*
 * Feeds RabbitMQ messages to the rule engine along the same two paths as the MQTT processor.
 * receiveHighCode nests the message as iiot.params.msg and looks up subscribe forward
 * configurations for the forward id and topic. It then selects enabled rules with trigger type
 * rabbitmq whose rabbitmq_forward_config_id is among those configurations, and calls
 * execRuleBySubscribe for each. receiveLowCode bypasses the lookups and passes the message to
 * RuleEngineRabbitmqInNode.executeRabbitmq.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineRabbitmqInNode;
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

@Model(name = "iiot_ruleengine_rabbitmq_consume_processor", type = Model.ModelType.Data, displayName = "规则引擎rabbitmq订阅消息处理器", displayFormat = "{name}")
public class RuleEngineRabbitMQConsumeProcessor extends BaseModel<RuleEngineRabbitMQConsumeProcessor> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRabbitMQConsumeProcessor.class);


    public void receiveHighCode(RecordSet rs, String forwardId, String topic, String msg,  String subTopic) {

        Map<String, Object> params = new HashMap<>();
        params.put("msg", msg);

        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params", params);

        // Yields {iiot: {params: {msg: msg}}}. The topic argument is not put into this payload.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot", iiotParam);


        Filter forwardConfigFilter = Filter.equal("forward_id", forwardId);
        forwardConfigFilter.and(Filter.equal("custom_topic", subTopic));
        forwardConfigFilter.add(Filter.equal("rw_model", "subscribe"));

        // An empty result ends the call here, so no rule runs for a topic without a matching
        // forward configuration.
        List<Map<String, Object>> forwardConfigList = rs.getMeta().get("iiot_forwardconfig_cache").search(forwardConfigFilter, Arrays.asList("forward_config_id"), 100000, 0, null);
        if(CollectionUtils.isEmpty(forwardConfigList)) {
            return;
        }
        List<String> forwardConfigIds = forwardConfigList.stream().map(forwardConfig -> forwardConfig.get("forward_config_id").toString()).collect(Collectors.toList());

        Filter filterRuleEngine = Filter.in("rabbitmq_forward_config_id", forwardConfigIds);
        filterRuleEngine.and(Filter.equal("is_enable", true));
        filterRuleEngine.and(Filter.equal("trigger_type", "rabbitmq"));
        // Only the id of each rule found is used below, and an empty list ends the call quietly as
        // well.
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine_cache").search(filterRuleEngine, Arrays.asList("name"), 100000, 0, null);
        if(CollectionUtils.isEmpty(ruleEngineList)) {
            return;
        }

        for(Map<String, Object> ruleEngine : ruleEngineList) {
            // A fresh shallow copy per rule keeps top-level changes to one rule's parameters out
            // of the next rule's.
            Map<String, Object> paramsTemp = new HashMap<>(paramMap);
            String ruleId = ruleEngine.get("id").toString();
            RuleEngineConstant.Rs.RULE_ENGINE_RS.call("execRuleBySubscribe", new Object[]{ruleId, paramsTemp});
        }
    }



    /**
     * The record set is unused. Forward id, business flag, routing key, queue name and message go
     * to the in-node in that order.
     */
    public void receiveLowCode(RecordSet rs, String forwardId, String bussFlag, String routingKey, String queueName, String msg) {
        RuleEngineRabbitmqInNode.executeRabbitmq(forwardId, bussFlag, routingKey, queueName, msg);
    }

}
