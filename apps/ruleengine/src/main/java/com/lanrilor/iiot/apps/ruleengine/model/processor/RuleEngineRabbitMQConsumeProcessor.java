/*
 * Handles messages consumed from RabbitMQ for the rule engine along two paths. The high-code path
 * wraps the message text as iiot.params.msg. It then looks up cached forward configs matching the
 * forward id and subscribed topic, and the enabled rabbitmq-triggered rule engines bound to those
 * config ids. Finally it calls execRuleBySubscribe on the rule engine record set once per rule.
 * The low-code path passes its arguments unchanged to the RabbitMQ input node's static executor.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineRabbitmqInNode;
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

@SDK.Model(
        name = "iiot_ruleengine_rabbitmq_consume_processor",
        displayName = "规则引擎rabbitmq订阅消息处理器",
        displayFormat = "{name}",
        type = SDK.Model.ModelType.Data

)
public class RuleEngineRabbitMQConsumeProcessor extends Model {

    private final static Logger LOGGER = LoggerFactory.getLogger(RuleEngineRabbitMQConsumeProcessor.class);

    public void receiveHighCode(RecordSet rs, String forwardId, String topic, String msg, String subTopic) {
        // Builds the nested payload {iiot: {params: {msg: msg}}} once; each rule receives it
        // through its own copy of the outer map.
        Map<String, Object> params = new HashMap<>();
        params.put("msg",msg);
        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params",params);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot",iiotParam);
        Filter forwardConfigFilter = Filter.equal("forward_id", forwardId);
        forwardConfigFilter.and(Filter.equal("custom_topic",subTopic));
        forwardConfigFilter.add(Filter.equal("rw_model","subscribe"));
        // Returns up to 100000 rows from offset 0, requesting only the forward_config_id column.
        List<Map<String,Object>> forwardConfigList = rs.getMeta().get("iiot_forwardconfig_cache").search(
                forwardConfigFilter, Arrays.asList("forward_config_id"), 100000, 0, null);
        // With no matching config, no rule can be bound to this message, so it is dropped without
        // querying rules.
        if (CollectionUtils.isEmpty(forwardConfigList)){
            return;
        }
        // 查询相关的规则引擎
        List<String> forwardConfigIds =  forwardConfigList.stream().map(forwardConfig->{
            return forwardConfig.get("forward_config_id").toString();
        }).collect(Collectors.toList());
        // Matches rules whose rabbitmq_forward_config_id is any of the collected ids; for example,
        // ids [a, b] select rules bound to a or to b.
        Filter filterRuleEngine = Filter.in("rabbitmq_forward_config_id", forwardConfigIds);
        filterRuleEngine.and(Filter.equal("is_enable","1"));
        filterRuleEngine.and(Filter.equal("trigger_type","rabbitmq"));
        // 查询规则引擎
        List<Map<String, Object>> ruleEngineList =rs.getMeta().get("iiot_ruleengine_cache").search(
                filterRuleEngine, Arrays.asList("name"), 100000, 0, null);
        if (CollectionUtils.isEmpty(ruleEngineList)){
            return;
        }

        for (Map<String, Object> ruleEngine : ruleEngineList) {
            // 每个规则使用独立的参数副本
            Map<String, Object> paramsTemp = new HashMap<>(paramMap);
            String ruleId = ruleEngine.get("id").toString();
            RuleEngineConstant.Rs.RULE_ENGINE_RS.call("execRuleBySubscribe", ruleId, paramsTemp);
        }

    }

    public void receiveLowCode(RecordSet rs, String forwardId, String bussFlag, String routingKey, String queueName, String msg){
        // All arguments are forwarded unchanged; the record set is not used on this path.
        RuleEngineRabbitmqInNode.executeRabbitmq(forwardId,bussFlag,routingKey,queueName,msg);

    }
}
