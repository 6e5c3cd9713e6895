/*
 * Publishes each incoming message's payload, as text, through the MQTT forwarding client named by
 * forwardId. Topic, qos and retain each come from the node's settings when set, and otherwise from
 * the message, with 0 and false as defaults. A successful send shows green and returns a new
 * message with the same payload for downstream nodes. A failed send returns null.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineMqttOutNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineMqttOutNode.class);

    private String forwardId;
    private String topic;
    private String qos;

    /**
     * Kept as text and read with Boolean.parseBoolean, so only "true" in any case gives true. A
     * blank value defers to the message's retain prop.
     */
    private String retain;

    public RuleEngineMqttOutNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.forwardId = MapUtils.getString(settings, "forwardId");
        this.topic = MapUtils.getString(settings, "topic");
        this.qos = MapUtils.getString(settings, "qos");
        this.retain = MapUtils.getString(settings, "retain");
    }

    @Override
    public void init(RuntimeContext ruleEngineContext) {
        super.init(ruleEngineContext);
    }

    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】MqttOut节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
        this.sendStatus(this, "yellow", "ring", "MqttOut节点 连接中:" + this.topic, "MqttOut");
    }

    @Override
    public void stop() {
        super.stop();
        this.sendStatus(this, "blue", "dot", "MqttOut节点 已停止：断开连接 " + this.forwardId, "MqttOut");
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
        this.sendStatus(this, "blue", "dot", "MqttOut节点 已完成 " + this.forwardId, "MqttOut");
    }

    @Override
    protected Message processMessage(Message message) {
        Meta meta = BaseContextHandler.getMeta();
        String topicByMessage = message.getTopic();
        // Example: a blank topic setting with message topic "a/b" publishes to "a/b". A configured
        // topic always wins.
        String finalTopic = StringUtils.isNotBlank(topic) ? topic : topicByMessage;
        String msg = message.getPayload().toString();

        // The qos prop may be any object. It is parsed from its toString, so an Integer 1 or the
        // string "1" both give 1.
        Object qosByMsg = message.getProp("qos");

        if (qosByMsg == null) {
            qosByMsg = 0;
        }

        // The cast throws ClassCastException if the retain prop holds anything other than a
        // Boolean.
        Boolean retainByMsg = (Boolean) message.getProp("retain");
        if (retainByMsg == null) {
            retainByMsg = false;
        }

        Integer finalQos = null;
        Boolean finalRetain = null;


        // A non-blank qos setting overrides the message, so a setting of "2" with prop 1 publishes
        // at 2. A non-numeric value throws NumberFormatException outside the try block.
        if (StringUtils.isNotBlank(qos)) {
            finalQos = Integer.parseInt(qos);
        } else {
            if (qosByMsg != null) {
                finalQos = Integer.parseInt(qosByMsg.toString());
            }
        }

        if (StringUtils.isNotBlank(retain)) {
            finalRetain = Boolean.parseBoolean(retain);
        } else {
            finalRetain = retainByMsg;
        }

        if (finalRetain == null) {
            finalRetain = false;
        }


        // A send failure is logged and shown in red, and the message is not forwarded.
        try {
            meta.get("iiot_forward_client_mqtt", new String[0]).call("sendMessageByForwardId", new Object[]{forwardId, finalTopic, msg, finalQos, finalRetain});
        } catch (Exception e) {
            LOGGER.error("MqttOut节点 发送消息失败:{}", e.getMessage());
            this.sendStatus(this, "red", "ring", "MqttOut节点 发布失败:" + finalTopic, "MqttOut");
            return null;
        }

        // The outgoing message is built only from the rule engine id, payload type and payload.
        Message newMessage = new Message(message.getRuleEngineId(), message.getPayloadDataType(), message.getPayload(), this.getRuntimeContext());
        this.sendStatus(this, "green", "dot", "MqttOut节点 发布成功:" + finalTopic, "MqttOut");
        return newMessage;
    }

    public String getForwardId() {
        return forwardId;
    }

    public void setForwardId(String forwardId) {
        this.forwardId = forwardId;
    }
}
