/*
 * Routes a message consumed from RabbitMQ to the rule engines that subscribe to it. The high-code
 * path finds the subscribe forward configs for the forward component and subscribed topic. It then
 * finds the enabled rules with a rabbitmq trigger that are bound to those configs, and asks the
 * rule engine service to run each rule with the message wrapped in a context map. The low-code
 * path skips these lookups and hands the raw delivery to the RabbitMQ input node.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineRabbitmqInNode;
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
 * 规则引擎RabbitMQ消费者订阅消息处理器
 *
 */
@Model(name = "iiot_ruleengine_rabbitmq_consume_processor", type = Model.ModelType.Data, displayName = "规则引擎rabbitmq订阅消息处理器", displayFormat = "{name}")
public class RuleEngineRabbitMQConsumeProcessor extends BaseModel<RuleEngineRabbitMQConsumeProcessor> {
    private final static Logger LOGGER = LoggerFactory.getLogger(RuleEngineRabbitMQConsumeProcessor.class);

    /**
     * 高码的rabbitmq节点消息接收处理器
     *
     * @param rs               引擎服务
     * @param forwardId        转发组件id,和forward config里面的forward_id对应
     * @param topic            the topic for publish
     * @param msg              the message for publish
     * @param subTopic         消息订阅的topic
     */
    public void receiveHighCode(RecordSet rs,
                                String forwardId, String topic, String msg, String subTopic) {
        // 构建流程上下文
        Map<String, Object> params = new HashMap<>();
        // The context is nested three levels, so a rule reads the payload under iiot, then params,
        // then msg; a message "42" becomes {iiot={params={msg=42}}}.
        params.put("msg", msg);

        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params", params);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot", iiotParam);

        Filter forwardConfigFilter = Filter.equal("forward_id", forwardId);
        forwardConfigFilter.and(Filter.equal("custom_topic", subTopic));
        forwardConfigFilter.add(Filter.equal("rw_model", "subscribe"));
        // Up to 100000 matching rows are read from offset 0, and only the forward_config_id field
        // is requested.
        List<Map<String, Object>> forwardConfigList = rs.getMeta().get("iiot_forwardconfig_cache").search(forwardConfigFilter, Arrays.asList("forward_config_id"), 100000, 0, null);
        // When no subscribe config matches this forward component and topic, the message is
        // dropped without any log entry.
        if(CollectionUtils.isEmpty(forwardConfigList)){
            // 系统为查找到对应订阅的路由topic
            return;
        }else{
            List<String> forwardConfigIds = forwardConfigList.stream().map(e -> e.get("forward_config_id").toString()).collect(Collectors.toList());
            // A rule matches when its rabbitmq_forward_config_id equals any collected id,
            // is_enable equals true and trigger_type is rabbitmq.
            Filter filterRuleEngine = Filter.in("rabbitmq_forward_config_id", forwardConfigIds);
            filterRuleEngine.and(Filter.equal("is_enable", true));
            filterRuleEngine.and(Filter.equal("trigger_type", "rabbitmq"));
            List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine_cache").search(filterRuleEngine, Arrays.asList("name"), 100000, 0, null);
            if(CollectionUtils.isEmpty(ruleEngineList)){
                // 当前路由topic下面没有配置到任何启用的规则引擎
                return;
            }
            for(Map<String, Object> ruleEngine : ruleEngineList){
                // Only the top level is copied, so each rule gets its own outer map, but every
                // call shares the same nested iiot and params maps.
                Map<String, Object> paramsTemp = new HashMap<>(paramMap);
                String ruleId = ruleEngine.get("id").toString();
                // Rules run one after another in list order, and this loop has no try, so an
                // exception from one call stops it and the remaining rules do not run.
                RuleEngineConstant.Rs.RULE_ENGINE_RS.call("execRuleBySubscribe", new Object[]{ruleId, paramsTemp});
            }
        }
    }

    /**
     * 低码的rabbitmq消息消费者接收处理器
     *
     * @param rs                  引擎服务
     * @param forwardId           转发组件id,和forward config里面的forward_id对应
     * @param bussFlag            消息的业务标签
     * @param routingKey          路由键，用于消息确定消息判定路由关系
     * @param queueName           订阅的消息队列名称
     * @param msg                 订阅的对应主体消息
     */
    @MethodService(description = "低码的rabbitmq消费者接收")
    public void receiveLowCode(
            RecordSet rs, String forwardId,
            String bussFlag, String routingKey, String queueName, String msg) {
        // Every argument except rs is passed on unchanged, and no forward config or rule lookup
        // happens on this path.
        RuleEngineRabbitmqInNode.executeRabbitmq(forwardId, bussFlag, routingKey, queueName, msg);
    }

}
