/*
 * Sends each incoming message through the RabbitMQ forwarding client for forwardId, passing the
 * message's topic and payload text. It then returns a new message with the same payload for
 * downstream nodes. The lifecycle methods only delegate to AbsNode, except that start skips
 * inactive nodes.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineRabbitmqOutNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRabbitmqOutNode.class);

    private String forwardId;
    private String exchangeType;
    private String exchange;
    private Boolean exchangeDeclare;
    private String queue;
    private Boolean queueDeclare;
    private String routingKey;
    private Integer prefetchCount;

    private Boolean exclusive;
    private Boolean noAck;

    private Map<String, Object> queueParams;

    /**
     * Reads no settings from the node map. forwardId is assigned only through setForwardId.
     */
    public RuleEngineRabbitmqOutNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
    }

    @Override
    public void init(RuntimeContext ruleEngineContext) {
        super.init(ruleEngineContext);
    }

    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】RabbitmqOut节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    protected Message processMessage(Message message) {
        Meta meta = BaseContextHandler.getMeta();
        String topic = message.getTopic();
        // getPayload().toString() throws NullPointerException when the payload is null.
        String msg = message.getPayload().toString();
        // Unlike the MQTT out node, a failing send is not caught here, so the exception reaches
        // the caller and no new message is built.
        meta.get("iiot_forward_client_rabbitmq", new String[0]).call("sendMessageByForwardId", new Object[]{forwardId, topic, msg});
        // The result carries only the rule engine id, payload type and payload.
        Message newMessage = new Message(message.getRuleEngineId(), message.getPayloadDataType(), message.getPayload(), this.getRuntimeContext());
        return newMessage;
    }

    public String getForwardId() {
        return forwardId;
    }

    public void setForwardId(String forwardId) {
        this.forwardId = forwardId;
    }
}
