/*
 * Publishes each message that reaches this node to MQTT through a configured forward record, then
 * returns a copy of it. The constructor reads forwardId, topic, qos and retain from the node's
 * settings map and resolves the client id from the forward record's client_id. start, stop and
 * complete only report status. processMessage takes topic, qos and retain from the node settings
 * first and from the message second, publishes through the iiot_forward_client_mqtt service, and
 * records the sent topic and text with RuleEngineMqttInNode under the resolved client id.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineMqttOutNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineMqttOutNode.class);

    /**
     * Id of the row in iiot_forward_mqtt; it is also the first argument of every publish call.
     */
    private String forwardId;
    /**
     * Stays null when the forward row is not found, because the constructor returns before
     * assigning it.
     */
    private String clientId;
    /**
     * Settings kept as strings; a blank value means the message's own topic, qos or retain
     * property is used instead.
     */
    private String topic;
    private String qos;
    private String retain;

    public RuleEngineMqttOutNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.forwardId = MapUtils.getString(settings, "forwardId");
        this.topic = MapUtils.getString(settings, "topic");
        this.qos = MapUtils.getString(settings, "qos");
        this.retain = MapUtils.getString(settings, "retain");

        Meta meta = BaseContextHandler.getMeta();
        // Reads only the client_id column of the forward row whose id equals forwardId.
        List<Map<String, Object>> mqttForwardList = meta.get("iiot_forward_mqtt")
                .search(Filter.equal("id", this.forwardId), Arrays.asList("client_id"), 1, 0, null);
        // A missing row shows red status and ends the constructor early, but the node object is
        // still created.
        if(CollectionUtils.isEmpty(mqttForwardList)) {
            sendStatus(this, "red", "ring", "MqttOut节点 找不到转发协议:" + this.forwardId, "MqttIn");
            LOGGER.error("找不到转发协议:{}，mqttin节点启动失败", this.forwardId);
            return ;
        }
        String originClientId = mqttForwardList.get(0).get("client_id").toString();
        // The forward client service turns the stored client_id into the id kept in clientId,
        // which processMessage later passes to RuleEngineMqttInNode.
        String clientId = (String)meta.get("iiot_forward_client_mqtt").call("getFinalClientId", originClientId);
        this.clientId = clientId;
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    /*
     * 启动接口
     * */
    @Override
    public void start() {
        // An inactive node logs and returns without calling super.start or setting any status.
        if(!this.getActive()) {
            LOGGER.info("规则引擎【{}】MqttOut节点【{}】未激活" , this.getFlowName(), this.getName());
            return ;
        }
        super.start();

        sendStatus(this, "yellow", "ring", "MqttOut节点 连接中:" + topic, "MqttOut");
    }

    @Override
    public void stop() {
        super.stop();
        sendStatus(this, "blue", "dot", "MqttOut节点 已停止：断开连接 "+ forwardId, "MqttOut");
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
        sendStatus(this, "blue", "dot", "MqttOut节点 已完成 " + forwardId, "MqttOut");
    }

    @Override
    protected Message processMessage(Message message) {
        RuntimeContext context = this.getRuntimeContext();
        Meta meta = context.getMeta();

        String topicByMessage = message.getTopic();
        // A non-blank node topic wins: settings topic "a/b" with message topic "c" publishes to
        // "a/b".
        String finalTopic =
                (StringUtils.isNotBlank(this.topic)) ?
                        this.topic : topicByMessage;

        Object msgObj = message.getPayload();
        String msg = null;
        // Strings are sent unchanged, Map and List payloads are serialised to JSON with fastjson,
        // and anything else is sent as its toString text.
        if(msgObj instanceof String) {
            msg = (String)msgObj;
        } else if(msgObj instanceof Map || msgObj instanceof List) {
            msg = JSONObject.toJSONString(msgObj);
        } else {
            msg = msgObj.toString();
        }

        // Missing message properties default to qos 0 and retain false.
        Object qosByMsg = message.getProp("qos");
        if(qosByMsg == null) qosByMsg = 0;
        Boolean retainByMsg = (Boolean)message.getProp("retain");
        if(retainByMsg == null) retainByMsg = false;

        Integer finalQos = null;
        // Node qos "1" beats a message qos of 2; with blank node qos, a message qos of "2" gives
        // 2. A non-numeric value makes parseInt throw before the publish.
        if(StringUtils.isNotBlank(this.qos)) {
            finalQos = Integer.parseInt(this.qos);
        } else if(qosByMsg != null) {
            finalQos = Integer.parseInt(qosByMsg.toString());
        }

        Boolean finalRetain = null;
        if(StringUtils.isNotBlank(this.retain)) {
            // parseBoolean is true only for "true" in any case, so a setting of "yes" gives false.
            finalRetain = Boolean.parseBoolean(this.retain);
        } else {
            finalRetain = retainByMsg;
        }
        if(finalRetain == null) finalRetain = false;

        // A failed publish is logged and shown red, and the message is not forwarded.
        try {
            meta.get("iiot_forward_client_mqtt").call(
                    "sendMessageByForwardId",
                    this.forwardId, finalTopic, msg, finalQos, finalRetain);
        } catch (Exception e) {
            LOGGER.error("MqttOut节点 发送消息失败", e);
            sendStatus(this, "red", "ring", "MqttOut节点 发布失败:" + finalTopic, "MqttOut");
            return null;
        }

        // Built from the incoming rule-engine id, data type and original unconverted payload, with
        // this node's runtime context.
        Message newMessage = new Message(message.getRuleEngineId(), message.getPayloadDataType(), message.getPayload(), this.getRuntimeContext());

        // Reached only after a successful publish; a failed one returned above with its red status.
        sendStatus(this, "green", "dot", "MqttOut节点 发布成功:" + finalTopic, "MqttOut");

        // 多客户端收消息限制：
        RuleEngineMqttInNode.addSameClientIdMsg(this.clientId, finalTopic, msg);

        return newMessage;
    }

    public String getForwardId() {
        return forwardId;
    }

    /**
     * Changing forwardId here does not re-resolve clientId, which was fixed in the constructor.
     */
    public void setForwardId(String forwardId) {
        this.forwardId = forwardId;
    }
}
