/*
 * Connects MQTT subscriptions held in the forward-config cache to the rule engine. init checks for
 * a client record for the forward id. Without one it queues startMqttClient on the task scheduler
 * and stops; with one it builds the client id, confirms a netty channel session and calls
 * addSubscribeWithLock on the forward-config cache. addSubscribe subscribes each distinct custom
 * topic of the matching subscribe configs through mqtt_client_handler. onReceive matches an
 * incoming topic against each subscribe config's custom topic and runs every linked rule with the
 * message text.
 */
package com.lanrilor.iiot.apps.dataservice.model.consumer;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.KeyLogUtils;
import com.lanrilor.iiot.apps.dataservice.common.MqttTopicUtils;
import com.lanrilor.iiot.apps.dataservice.model.ext.MqttClientHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_mqtt_consumer", type = SDK.Model.ModelType.Data, displayName = "Mqtt 消费者")
public class MqttConsumer extends Model {
    private final static Logger logger = LoggerFactory.getLogger(MqttConsumer.class);

    /**
     * Each early return leaves the subscription unregistered: a missing client record only queues
     * a start task, and a missing channel session only logs an error.
     */
    public void init(RecordSet rs, String forwardId, String forwardConfigId) {
        // A page size of one is enough because only the existence of a client record is tested.
        RecordSet forwardClientRs = rs.getMeta().get("iiot_forward_client_mqtt").
                find(Filter.equal("forward_id", forwardId), 1, 0, "");
        if (Objects.isNull(forwardClientRs) || !forwardClientRs.any()) {
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_forward_client_mqtt", "startMqttClient", null, forwardId);
            return;
        }
        RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", forwardConfigId), 1, 0, "");
        RecordSet netManager = rs.getMeta().get("net_manager");
        String client_id = configCacheRs.getStr("client_id");
        // The debug prefix is applied before the replica suffix, so with isdebug true, a
        // distributed deployment, client_id c1 and replica r2, the id becomes debug_c1_r2.
        if ("true".equals(ConfigUtils.get("isdebug"))) {
            client_id = "debug_" + client_id;
        }
        if("distributed".equals(DataServiceConstant.DEPLOYMENT) || "docker-distributed".equals(DataServiceConstant.DEPLOYMENT)){
            client_id = client_id + "_"+DataServiceConstant.CURRENT_REPLICA_NAME;
        }
        // The session lookup uses the fully built id, so it must equal the id the client connected
        // with.
        RecordSet sessions = (RecordSet)netManager.call("findClientSession", "netty_channel", DataServiceConstant.CURRENT_APP_NAME, client_id);
        if (sessions == null || !sessions.any()) {
            logger.error("转发服务，mqtt找不到channel通道，转发协议:{}", forwardId);
            return;
        }
        // Registration goes through the cache model with the protocol tag mqtt and the built
        // client id.
        rs.getMeta().get("iiot_forwardconfig_cache").call("addSubscribeWithLock", "mqtt", forwardId, forwardConfigId, client_id);
    }

    public void onReceive(RecordSet rs, String clientId, String topic, byte[] buffer) {
        // The payload is decoded with the JVM default charset, so non-ASCII text depends on the
        // platform encoding.
        String msg = new String(buffer);
        logger.debug("iiot_mqtt_consumer接收到消息,clientId:{}, topic:{}, 消息:{}", clientId, topic, msg);
        if ("true".equals(ConfigUtils.get("isdebug"))) {
            // The prefix is stripped only in debug mode so the cache lookup uses the stored
            // client_id; replace removes every occurrence of debug_, not just the leading one.
            if (clientId.startsWith("debug_")) {
                clientId = clientId.replace("debug_", "");
            }
        }
        Filter filter = Filter.equal("client_id", clientId);
        filter.and(Filter.equal("rw_model", "subscribe"));
        // Up to 100000 subscribe configs for this client are scanned.
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_cache").find(filter, 100000, 0, null);
        if (configRs == null || !configRs.any()) {
            return;
        }
        for(RecordSet configItem : configRs) {
            String topicByConfig = configItem.getStr("custom_topic");
            // The configured topic filter is passed first and the concrete topic second.
            Boolean matchTopic = MqttTopicUtils.isMatched(topicByConfig, topic);
            if (!matchTopic) {
                continue;
            }
            String configId = (String) configItem.get("forward_config_id");
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine_cache");
            // Each matching config passes the same message to every rule linked to it, so one
            // message can trigger rules under several configs.
            RecordSet ruleEngineList = ruleEngineRs.find(Filter.equal("mqtt_forward_config_id", configId), 1000000, 0, null);
            if(ruleEngineList != null && ruleEngineList.any()) {
                for(RecordSet ruleEngineItem : ruleEngineList) {
                    rs.getMeta().get("iiot_ruleengine").call("execRuleBySubscribe", ruleEngineItem.getId(), msg);
                }
            }
        }
    }

    public void addSubscribe(RecordSet rs, String forwardId, String forward_config_id, String clientId) {
        Filter filter = Filter.equal("client_id", clientId);
        filter.and(Filter.equal("forward_id", forwardId));
        filter.and(Filter.equal("forward_config_id", forward_config_id));
        filter.and(Filter.equal("rw_model", "subscribe"));
        RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_cache").find(filter, 100000, 0, null);
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        if (Objects.isNull(configRs) || !configRs.any()) {
            return;
        }
        // topics removes duplicates within one call: two configs with topic a/b produce a single
        // subscribe call.
        Set<String> topics = new HashSet<>();
        for(RecordSet configItem : configRs) {
            String custom_topic = (String) configItem.get("custom_topic");
            if (topics.contains(custom_topic)) {
                continue;
            }
            String forwardConfigId = configItem.getStr("forward_config_id");
            String mqttClientHandlerId = MqttClientHandler.getMqttClientHandlerId(forwardConfigId);
            // A config without a handler id is skipped before its topic is recorded, so a later
            // config with the same topic still gets a chance to subscribe.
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
