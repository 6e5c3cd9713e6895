/*
 * Publishes each incoming message to RabbitMQ through a forwarding channel chosen by forwardId,
 * then passes the original payload downstream. start makes sure a RabbitMQ client exists for
 * forwardId, creating one through "startRabbitMqClient" if the lookup finds none. processMessage
 * looks up the channel's "rabbitmq_utils" record set and picks a publish call by exchange type.
 * The body sent is either the fixed messageInfo or the payload's text. Status colours report
 * connection, publish success or failure, completion and stop.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rabbitmq发送 节点
 */
public class RuleEngineRabbitmqOutNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRabbitmqOutNode.class);

    /** 节点名称 */
    private String name;
    /** 服务转发id */
    private String forwardId;
    /** 交换器类型 */
    private String exchangeType;
    /** 声明队列 */
    private Boolean declareQueue;
    /** 队列名称 */
    private String queueName;
    /** 批量模式 */
    private Boolean batchMode;
    /** 消息内容 */
    private String messageInfo;
    /** 声明交换机 */
    private Boolean declareExchange;
    /** 交换机名称 */
    private String exchangeName;
    /** 路由键 */
    private String routingKey;
    /** 持久化 */
    private Boolean durable;
    /** 排他性 */
    private Boolean exclusive;
    /** 自动删除 */
    private Boolean autoDelete;
    /** 其他参数 */
    private Map<String, Object> arguments;


    /**
     * Copies the publish settings from the "settings" sub-map; absent keys become null and are
     * passed to the publish calls as they are.
     */
    public RuleEngineRabbitmqOutNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = org.apache.commons.collections.MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.forwardId = MapUtils.getString(settings, "forwardId");
        this.exchangeType = MapUtils.getString(settings, "exchangeType");
        this.declareQueue = MapUtils.getBoolean(settings, "declareQueue");
        this.queueName = MapUtils.getString(settings, "queueName");
        this.batchMode = MapUtils.getBoolean(settings, "batchMode");
        this.messageInfo = MapUtils.getString(settings, "messageInfo");
        this.declareExchange = MapUtils.getBoolean(settings, "declareExchange");
        this.exchangeName = MapUtils.getString(settings, "exchangeName");
        this.routingKey = MapUtils.getString(settings, "routingKey");
        this.durable = MapUtils.getBoolean(settings, "durable");
        this.exclusive = MapUtils.getBoolean(settings, "exclusive");
        this.autoDelete = MapUtils.getBoolean(settings, "autoDelete");
        this.arguments = MapUtils.getMap(settings, "arguments");
        LOGGER.info("RabbitmqOut节点构造函数 属性信息: forwardId={}, exchangeType={}, declareQueue={}, queueName={}, batchMode={}, declareExchange={}, exchangeName={}, routingKey={}, durable={}, exclusive={}, autoDelete={}, arguments={}",
                forwardId, exchangeType, declareQueue, queueName, batchMode, declareExchange, exchangeName, routingKey, durable, exclusive, autoDelete, arguments);

    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // Inactive nodes skip client creation and send no status.
        if(!getActive()) {
            LOGGER.info("规则引擎【{}】RabbitmqOut节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
        Meta meta = BaseContextHandler.getMeta();
        RecordSet rabbitmqClientRs = meta.get("iiot_forward_client_rabbitmq");
        // The search is filtered on forward_id, and an empty or null result means no client record
        // exists yet for this channel.
        RecordSet forwardClientRs = rabbitmqClientRs.find(Filter.equal("forward_id",forwardId),1,0,"");
        if (Objects.isNull(forwardClientRs) || !forwardClientRs.any()){
            LOGGER.info("RuleEngineRabbitmqOutNode-->转发服务-->开始建立rabbitmq连接："+forwardId);

            // On a false result, the red status is sent and the method returns before the yellow
            // status is sent.
            boolean result = (Boolean)rabbitmqClientRs.call("startRabbitMqClient",forwardId);
            if (!result){

                sendStatus(this, "red", "ring", "RabbitmqOut节点连接失败:" + forwardId, "RabbitmqOut");
                return;
            }
        }

        // Also reached when a client record already exists, in which case no connection attempt is
        // made here.
        sendStatus(this, "yellow", "ring", "RabbitmqOut节点 发布中:" + forwardId, "RabbitmqOut");

    }

    @Override
    public void stop() {
        super.stop();

        sendStatus(this, "blue", "dot", "RabbitmqOut节点 已停止", "RabbitmqOut");

    }

    @Override
    public void complete(Message message) {

        super.complete(message);

        // Sent after every completed message, so it replaces the green or red status that
        // processMessage just set.
        sendStatus(this, "blue", "dot", "RabbitmqOut节点 已完成", "RabbitmqOut");
    }

    @Override
    protected Message processMessage(Message message) {
        LOGGER.info("RabbitmqOut节点processMessage 属性信息: forwardId={}, exchangeType={}, declareQueue={}, queueName={}, batchMode={}, declareExchange={}, exchangeName={}, routingKey={}, durable={}, exclusive={}, autoDelete={}, arguments={}",
                forwardId, exchangeType, declareQueue, queueName, batchMode, declareExchange, exchangeName, routingKey, durable, exclusive, autoDelete, arguments);


        RuntimeContext context = getRuntimeContext();
        Meta meta = context.getMeta();
        // If no record set is found for forwardId, nothing is published and no status is sent, but
        // the message is still passed on below.
        RecordSet rabbitmqUtilsRs = (RecordSet)meta.get("rabbitmq_utils").call("getRecordSetByChannelId", forwardId);
        if(!Objects.isNull(rabbitmqUtilsRs)&&rabbitmqUtilsRs.any()){
            String mode = StringUtils.defaultIfBlank(exchangeType, "work").toLowerCase();
            // A non-blank messageInfo replaces the payload entirely. For example, with messageInfo
            // "ping", every message publishes "ping" whatever its payload.
            String sendMsg = messageInfo;
            if(StringUtils.isBlank(sendMsg)){
                sendMsg = message.getPayload().toString();
            }
            try{
                // Unknown types fall through to work mode. For example, "headers" is published
                // with publishWorkModel, which takes no exchange name or routing key.
                switch (mode){
                    case "fanout":
                        // Each call sends a one-element list holding the UTF-8 bytes of sendMsg;
                        // fanout passes no routing key.
                        rabbitmqUtilsRs.call("publishFanoutModel",declareQueue,declareExchange,exchangeName,queueName,batchMode, Arrays.asList(sendMsg.getBytes(StandardCharsets.UTF_8)),durable,exclusive,autoDelete,arguments);
                        break;
                    case "direct":
                        rabbitmqUtilsRs.call("publishDirectModel",declareQueue,declareExchange,exchangeName,queueName,routingKey,batchMode,Arrays.asList(sendMsg.getBytes(StandardCharsets.UTF_8)),durable,exclusive,autoDelete,arguments);
                        break;
                    case "topic":
                        rabbitmqUtilsRs.call("publishTopicModel",declareQueue,declareExchange,exchangeName,queueName,routingKey,batchMode,Arrays.asList(sendMsg.getBytes(StandardCharsets.UTF_8)),durable,exclusive,autoDelete,arguments);
                        break;
                    case "work":
                    default:
                        //declareQueue,queueName,batchMode,msgList,durable,exclusive,autoDelete,arguments
                        rabbitmqUtilsRs.call("publishWorkModel",declareQueue,queueName,batchMode,Arrays.asList(sendMsg.getBytes(StandardCharsets.UTF_8)),durable,exclusive,autoDelete,arguments);
                        break;
                }

                sendStatus(this, "green", "dot", "RabbitmqOut节点 发布成功" + forwardId, "RabbitmqOut");
            }catch (Exception e){
                LOGGER.error("RabbitmqOut节点 发送消息失败",e);

                sendStatus(this, "red", "ring", "RabbitmqOut节点 发布失败" + forwardId, "RabbitmqOut");
            }
        }

        // The outgoing message copies the incoming payload and data type, not sendMsg, and is
        // bound to this node's runtime context.
        Message newMessage = new Message(message.getRuleEngineId(), message.getPayloadDataType(), message.getPayload(), getRuntimeContext());
        return newMessage;
    }
}
