/*
 * Connects RabbitMQ subscriptions in the forward-config cache to the rule engine. init queues
 * startRabbitMqClient when no client record exists for the forward id. Otherwise it calls
 * addSubscribeWithLock on the forward-config cache, but only when at least one subscribe config
 * exists for the config id. onReceive runs every enabled rule linked to the delivering forward
 * config with the message. addSubscribe walks the subscribe configs for a forward id and config
 * id, subscribes each distinct custom topic through mqtt_client_handler and logs each
 * subscription.
 */
package com.lanrilor.iiot.apps.dataservice.model.consumer;

import com.lanrilor.iiot.apps.dataservice.common.KeyLogUtils;
import com.lanrilor.iiot.apps.dataservice.model.ext.MqttClientHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_rabbitmq_consumer", type = SDK.Model.ModelType.Data, displayName = "rabbitmq 消费者")
public class RabbitMQConsumer extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RabbitMQConsumer.class);

    public void init(RecordSet rs, String forwardId,String forwardConfigId) {
        RecordSet forwardClientRs = rs.getMeta().get("iiot_forward_client_rabbitmq").find(Filter.equal("forward_id", forwardId), 1, 0, "");
        if (Objects.isNull(forwardClientRs) || !forwardClientRs.any()) {
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_forward_client_rabbitmq", "startRabbitMqClient", null,forwardId);
            return;
        }

        Filter filter = Filter.equal("forward_config_id", forwardConfigId);
        filter.and(Filter.equal("rw_model", "subscribe"));

        // Only two columns are fetched because the result is used only for the emptiness check.
        final List<String> properties = Arrays.asList("forward_config_id", "custom_topic");
        List<Map<String, Object>> iiotForwardConfigCache =
                rs.getMeta().get("iiot_forwardconfig_cache").search(filter, properties, 1000000, 0, null);
        if(iiotForwardConfigCache == null || iiotForwardConfigCache.size() ==0) {
            return;
        }
        // An empty client id is passed; addSubscribe in this class only logs the client id and
        // does not filter on it.
        rs.getMeta().get("iiot_forwardconfig_cache").call("addSubscribeWithLock","rabbitmq",forwardId, forwardConfigId,"");
    }

    /**
     * No topic matching happens here: the forward config id selects the rules, and the topic only
     * appears in the log.
     */
    public void onReceive(RecordSet rs, String forwardConfigId, String topic, String message) {
        logger.debug("iiot_rabbitmq_consumer接收到消息,forwardConfigId:{}, topic:{}, 消息:{}",forwardConfigId, topic, message);
        RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine_cache");
        Filter filter = Filter.equal("rabbitmq_forward_config_id", forwardConfigId);
        // Only rules whose is_enable equals the string 1 are run.
        filter.and(Filter.equal("is_enable", "1"));
        RecordSet ruleEngineList = ruleEngineRs.find(filter, 1000000, 0, null);
        if(ruleEngineList != null && ruleEngineList.any()) {
            for(RecordSet ruleEngineItem : ruleEngineList) {
                rs.getMeta().get("iiot_ruleengine").call("execRuleBySubscribe", ruleEngineItem.getId(), message);
            }
        }
    }

    public void addSubscribe(RecordSet rs,String forwardId,String forward_config_id,String clientId){
        // Unlike the MQTT variant, the filter has no client_id condition, so the clientId argument
        // serves only the log line.
        Filter filter = Filter.equal("forward_id", forwardId);
        filter.and(Filter.equal("forward_config_id", forward_config_id));
        filter.and(Filter.equal("rw_model", "subscribe"));
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_cache").find(filter, 100000, 0, null);
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        if (Objects.isNull(configRs) || !configRs.any()) {
            return;
        }
        // Each distinct custom topic is subscribed once per call; a config is skipped before its
        // topic is recorded, so a later duplicate can still subscribe.
        Set<String> topics = new HashSet<>();
        for(RecordSet configItem : configRs) {
            String custom_topic = (String) configItem.get("custom_topic");
            if (topics.contains(custom_topic)) {
                continue;
            }
            String forwardConfigId = configItem.getStr("forward_config_id");
            String mqttClientHandlerId = MqttClientHandler.getMqttClientHandlerId(forwardConfigId);
            if(StringUtils.isBlank(mqttClientHandlerId)) {
                continue;
            }
            String sub_qos_level = configItem.getStr("sub_qos_level");
            Boolean is_retain = configItem.getBoolean("is_retain");
            rs.getMeta().get("mqtt_client_handler").browse(mqttClientHandlerId).
                    call("subscribe", sub_qos_level, is_retain, new String[]{custom_topic});
            KeyLogUtils.info(logRs, String.format("转发服务，转发协议:%s, 客户端id:%s, 订阅topic:%s", forwardId,clientId,custom_topic));
            topics.add(custom_topic);
        }
    }
}
