/*
 * Forwards each incoming message's payload to RabbitMQ through a client registered under
 * forwardId. The constructor copies the publish settings from the node map's "settings" entry.
 * start makes sure a client row exists for forwardId in iiot_forward_client_rabbitmq, asking that
 * record set to start one if none is found. processMessage looks up the channel through
 * rabbitmq_utils and publishes with the call chosen by exchangeType. Status colours track the
 * steps: red for connect or publish failure, yellow while publishing, green on success, blue on
 * stop or completion.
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
 * 数据转发 RabbitMQ节点
 */
public class RuleEngineRabbitmqOutNode extends AbsNode {
  private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRabbitmqOutNode.class);
  private String name;
  private String forwardId;
  private String exchangeType;
  private Boolean declareQueue;
  private String queueName;
  private Boolean batchMode;
  private String messageInfo;
  private Boolean declareExchange;
  private String exchangeName;
  private String routingKey;
  private Boolean durable;
  private Boolean exclusive;
  private Boolean autoDelete;
  private Map<String,Object> arguments;
  
  public RuleEngineRabbitmqOutNode(Map<String, Object> ruleEngineNodeMap) {
    super(ruleEngineNodeMap);
    // MapUtils is null-safe: with no "settings" entry every field below stays null, and the
    // nullable Booleans are handed as they are to the publish calls.
    Map<String,Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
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
    // Extra arguments are not interpreted here; the same map is passed to every publish variant.
    this.arguments = MapUtils.getMap(settings, "arguments");
    LOGGER.info("RabbitmqOut节点构造函数 属性信息: forwardId={}, exchangeType={}, declareQueue={}, queueName={}, batchMode={}, declareExchange={}, exchangeName={}, routingKey={}, durable={}, exclusive={}, autoDelete={}, arguments={}",
            forwardId, exchangeType, declareQueue, queueName, batchMode, declareExchange, exchangeName, routingKey, durable, exclusive, autoDelete, arguments);
  }
  
  @Override
  public void init(RuntimeContext context) { super.init(context); }
  
  @Override
  public void start() {
    // Inactive nodes skip super.start and send no status, so they never connect.
    if (!this.getActive()){
      LOGGER.info("规则引擎【{}】RabbitmqOut节点【{}】未激活", this.getFlowName(),this.getName());
      return;
    }
    super.start();
  
    Meta meta = BaseContextHandler.getMeta();
    RecordSet rs = meta.get("iiot_forward_client_rabbitmq");
    RecordSet forwardClientRs = rs.find(Filter.equal("forward_id", forwardId), 1, 0, "");
    // A client is started only when no row matches forwardId; an existing row means the connection
    // is reused.
    if (Objects.isNull(forwardClientRs) || !forwardClientRs.any()) {
      LOGGER.info("RuleEngineRabbitmqOutNode-->转发服务-->开始建立rabbitmq连接：" + forwardId);
      boolean result = (Boolean) rs.call("startRabbitMqClient", forwardId);
      if (!result){
        // The node stays red and is not switched to yellow, so a failed connection stays visible.
        this.sendStatus(this,"red","ring", "RabbitmqOut节点连接失败:" + forwardId,"RabbitmqOut");
        return;
      }
    }
    // Reached both when the client already existed and when it was just started successfully.
    this.sendStatus(this,"yellow","ring", "RabbitmqOut节点 发布中:" + forwardId,"RabbitmqOut");
  }
  
  @Override
  public void stop() {
    super.stop();
    this.sendStatus(this,"blue","dot", "RabbitmqOut节点 已停止","RabbitmqOut");
  }
  
  @Override
  public void complete(Message message) {
    super.complete(message);
    this.sendStatus(this,"blue","dot", "RabbitmqOut节点 已完成","RabbitmqOut");
  }
  
  @Override
  protected Message processMessage(Message message) {
    // All settings are logged again on every message.
    LOGGER.info("RabbitmqOut节点processMessage 属性信息: forwardId={}, exchangeType={}, declareQueue={}, queueName={}, batchMode={}, declareExchange={}, exchangeName={}, routingKey={}, durable={}, exclusive={}, autoDelete={}, arguments={}",
            forwardId, exchangeType, declareQueue, queueName, batchMode, declareExchange, exchangeName, routingKey, durable, exclusive, autoDelete, arguments);
    RuntimeContext context = this.getRuntimeContext();
    Meta meta = context.getMeta();
    RecordSet rs = meta.get("rabbitmq_utils");
    // The channel is looked up per message, so a client started after start() is still picked up.
    RecordSet rabbitmqUtilsRs = (RecordSet) rs.call("getRecordSetByChannelId", forwardId);
    // With no channel for forwardId, nothing is published and no status is sent, but the message
    // is still passed on below.
    if (!Objects.isNull(rabbitmqUtilsRs) && rabbitmqUtilsRs.any()){
      // A null or blank type falls back to "work", and case is ignored. For example, "Topic"
      // becomes "topic", while an unknown value such as "headers" reaches the default branch and
      // is published as work.
      String mode = StringUtils.defaultIfBlank(exchangeType, "work").toLowerCase();
      // The payload is sent as its toString() text, encoded in UTF-8 and wrapped as a
      // single-element list.
      String sendMsg = message.getPayload().toString();
      try {
        switch (mode) {
          case "fanout":
            // The fanout call takes no routingKey.
            rabbitmqUtilsRs.call("publishFanoutModel", declareQueue, declareExchange, exchangeName, queueName, batchMode,
                    Arrays.asList(sendMsg.getBytes(StandardCharsets.UTF_8)), durable, exclusive, autoDelete, arguments);
            break;
          case "direct":
            rabbitmqUtilsRs.call("publishDirectModel", declareQueue, declareExchange, exchangeName, queueName, routingKey,
                    batchMode, Arrays.asList(sendMsg.getBytes(StandardCharsets.UTF_8)), durable, exclusive, autoDelete, arguments);
            break;
          case "topic":
            rabbitmqUtilsRs.call("publishTopicModel", declareQueue, declareExchange, exchangeName, queueName, routingKey,
                    batchMode, Arrays.asList(sendMsg.getBytes(StandardCharsets.UTF_8)), durable, exclusive, autoDelete, arguments);
            break;
          case "work":
          default:
            // The work call takes only the queue settings; exchangeName, declareExchange and
            // routingKey are ignored in this mode.
            rabbitmqUtilsRs.call("publishWorkModel", declareQueue, queueName, batchMode,
                    Arrays.asList(sendMsg.getBytes(StandardCharsets.UTF_8)), durable, exclusive, autoDelete, arguments);
            break;
        }
        this.sendStatus(this, "green", "dot", "RabbitmqOut节点 发布成功" + forwardId, "RabbitmqOut");
      }catch (Exception e){
        LOGGER.error("RabbitmqOut节点 发送消息失败", e);
        this.sendStatus(this, "red", "ring", "RabbitmqOut节点 发布失败" + forwardId, "RabbitmqOut");
      }
    }
    
    // A new Message is always returned with the same id, data type and payload, bound to this
    // node's runtime context, so downstream nodes run whether or not publishing worked.
    return new Message(message.getRuleEngineId(), message.getPayloadDataType(), message.getPayload(), this.getRuntimeContext());
  }

}
