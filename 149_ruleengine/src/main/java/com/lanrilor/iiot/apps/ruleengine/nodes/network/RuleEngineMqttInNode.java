/*
 * Links rule-engine flow nodes to MQTT subscriptions made through a forwarding configuration, and
 * pushes each received message to the node's downstream wires. start resolves the client id
 * through Meta, registers a subscription callback, and adds the node to a static map keyed by
 * forwardId plus topic. executeMqtt only enqueues messages on a queue shared by every instance.
 * consume drains that queue, and processMqttData applies each matching node's retained-message
 * policy before building and forwarding a Message. stop unsubscribes once no node is left under a
 * key.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumMqttInRetainType;
import com.lanrilor.iiot.apps.ruleengine.common.node.MqttInMsg;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineMqttInNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineMqttInNode.class);


    private String forwardId;
    private String clientId;
    private String qos;
    private String topic;

    private String topicType;

    private String datatype;
    private Integer inputs;
    private Boolean nl;
    private Boolean rap;
    private String rh;

    /**
     * Wall-clock milliseconds taken in start right after the subscription callback is registered.
     * The send-once retain policy compares a retained message's arrival time against it.
     */
    private Long subscribeTime;

    /**
     * Per-instance flag for the send-once retain policy. It is set on the first retained message
     * this node sees, and after that every later retained message is forwarded without a time
     * check.
     */
    private Boolean retainMsgFlag = false;

    /**
     * Static and unbounded, so all instances share one buffer. executeMqtt adds to it and the
     * consume loop takes from it in arrival order.
     */
    private static final LinkedBlockingQueue<MqttInMsg> queue = new LinkedBlockingQueue<>();

    /**
     * Keyed by forwardId + "_" + topic, not by flow id, and each list holds nodes in the order
     * they started. start, stop and processMqttData all lock on this map object before touching
     * it.
     */
    private static Map<String, List<RuleEngineMqttInNode>> flowIdTopic2NodeList = new HashMap<>();

    /**
     * Static, so the addMqttInConsumer call in start happens once for all instances rather than
     * once per node.
     */
    private static Boolean initConsumeFinished = false;


    /**
     * forwardId, qos, topic and datatype are cast directly, so a non-String value throws
     * ClassCastException, and inputs must be an Integer. nl and rap default to false, and rh
     * defaults to the SEND retain type.
     */
    public RuleEngineMqttInNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");

        this.forwardId = (String) settings.get("forwardId");
        this.qos = (String) settings.get("qos");
        this.topic = (String) settings.get("topic");
        this.datatype = (String) settings.get("datatype");
        this.inputs = (Integer) settings.get("inputs");
        this.nl = MapUtils.getBoolean(settings, "nl", false);
        this.rap = MapUtils.getBoolean(settings, "rap", false);
        this.rh = MapUtils.getString(settings, "rh", EnumMqttInRetainType.SEND.getType());
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node returns before super.start, so it never subscribes or joins the node
        // map.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】MqttIn节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
        this.sendStatus(this, "yellow", "ring", "MqttIn节点 订阅中:" + this.topic, "MqttIn");


        String flowId = this.getFlowId();

        String name = this.getName();
        String nodeId = this.getId();

        // 获取appMeta
        Meta meta = BaseContextHandler.getMeta();
        if (!initConsumeFinished) {
            initConsumeFinished = true;
            meta.get("iiot_ruleengine_node",
                    new String[0]).call("addMqttInConsumer", new Object[]{1});
        }


        List<Map<String, Object>> mqttForwardList = meta.get("iiot_forward_mqtt", new String[0]).search(Filter.equal("id", this.forwardId), Arrays.asList("client_id"), 1, 0, null);
        // With no configuration the node stays out of the node map, so messages for its topic are
        // later logged as unmatched.
        if (CollectionUtils.isEmpty(mqttForwardList)) {
            this.sendStatus(this, "red", "ring", "MqttIn节点 找不到转发协议:" + this.forwardId, "MqttIn");
            LOGGER.error("找不到转发协议:{}，mqttin节点启动失败", forwardId);
            return;
        }
        String originClientId = (String) mqttForwardList.get(0).get("client_id").toString();

        String clientId = (String) meta.get("iiot_forward_client_mqtt", new String[0]).call("getFinalClientId", new Object[]{originClientId});

        this.clientId = clientId;

        Integer finalQos = null;
        Boolean isRetain = false;

        // A blank qos means 0. Otherwise the text is parsed, so "1" gives 1, and a non-numeric
        // value throws NumberFormatException before the subscription is made.
        if (StringUtils.isNotBlank(qos)) {
            finalQos = Integer.parseInt(qos);
        } else {
            finalQos = 0;
        }
        LOGGER.info("mqttin节点启动，当前规则引擎:{}, 转发协议id:{}, 客户端id:{}, 订阅topic:{}", this.getFlowId(), forwardId, clientId, topic);
        meta.get("iiot_mqtt_consumer", new String[0]).call("addSubscribeCallbackCache",
                new Object[]{forwardId, clientId, topic, finalQos, isRetain, "iiot_ruleengine_mqtt_consume_processor", "receiveLowCode"});
        subscribeTime = System.currentTimeMillis();
        meta.get("iiot_forward_client_mqtt", new String[0]).call("startMqttClientIfNotStart", new Object[]{forwardId});

        // Example: forwardId "f1" and topic "plant/temp" give the key "f1_plant/temp". The id
        // check below keeps a restarted node from being listed twice, which would deliver each
        // message to it twice.
        String forwardIdTopic = this.forwardId + "_" + this.topic;
        synchronized (flowIdTopic2NodeList) {
        if (flowIdTopic2NodeList.containsKey(forwardIdTopic)) {
            Boolean existNode = false;
            List<RuleEngineMqttInNode> nodeList = flowIdTopic2NodeList.get(forwardIdTopic);

            for (RuleEngineMqttInNode node : nodeList) {
                if (node.getId().equals(nodeId)) {
                    existNode = true;
                    break;
                }
            }
            if (!existNode) {
                nodeList.add(this);
            }

        } else {
            List<RuleEngineMqttInNode> nodeList = new ArrayList<>();
            nodeList.add(this);
            flowIdTopic2NodeList.put(forwardIdTopic, nodeList);
        }
        }

        this.sendStatus(this, "green", "dot", "MqttIn节点 订阅成功:" + this.topic, "MqttIn");

    }

    @Override
    public void stop() {
        super.stop();


        CommonUtils.setMetaIfNull();
        Meta meta = BaseContextHandler.getMeta();
        synchronized (flowIdTopic2NodeList) {
        if (flowIdTopic2NodeList.size() > 0) {
            // The node stores no key, so every key is scanned. Looping over a copy of the key set
            // lets map entries be removed without ConcurrentModificationException.
            Set<String> keys = new HashSet<>(flowIdTopic2NodeList.keySet());
            for (String flowIdTopic : keys) {
                List<RuleEngineMqttInNode> nodeList = flowIdTopic2NodeList.get(flowIdTopic);

                if (nodeList == null) {
                    continue;
                }

                Iterator<RuleEngineMqttInNode> iterator = nodeList.iterator();

                while (iterator.hasNext()) {
                    RuleEngineMqttInNode node = iterator.next();
                    if (node.getId().equals(this.getId())) {
                        iterator.remove();
                    }
                }

                // Unsubscribing happens only when the last node under a key leaves, so other nodes
                // sharing that forwardId and topic keep receiving messages.
                if (nodeList.isEmpty()) {
                    flowIdTopic2NodeList.remove(flowIdTopic);
                    List<Map<String, Object>> mqttForwardList = meta.get("iiot_forward_mqtt", new String[0]).search(Filter.equal("id", this.forwardId), Arrays.asList("client_id"), 1, 0, null);
                    if (CollectionUtils.isEmpty(mqttForwardList)) {
                        this.sendStatus(this, "red", "ring", "MqttIn节点 停止失败取消订阅:" + this.topic + "找不到转发协议", "MqttIn");
                        LOGGER.error("找不到转发协议:{}，mqttin节点启动失败", forwardId);
                        continue;
                    }
                    String originClientId = (String) mqttForwardList.get(0).get("client_id").toString();

                    String clientId = (String) meta.get("iiot_forward_client_mqtt", new String[0]).call("getFinalClientId", new Object[]{ originClientId });

                    meta.get("iiot_mqtt_consumer", new String[0]).call("removeSubscribeCache",
                            new Object[]{this.forwardId, clientId, this.topic, "iiot_ruleengine_mqtt_consume_processor", "receiveLowCode"});
                    this.sendStatus(this, "blue", "dot", "MqttIn节点 已停止：取消订阅:" + this.topic, "MqttIn");
                }

            }
        }
        }

    }

    @Override
    public void complete(Message message) {
        super.complete(message);
        this.sendStatus(this, "blue", "dot", "MqttIn节点 已完成:" + this.topic, "MqttIn");
    }

    /**
     * Blocks forever, so it must run on its own thread. Any Exception from take or processing,
     * InterruptedException included, is logged and the loop moves on.
     */
    public static void consume() {
        while (true) {
            try {
                MqttInMsg dataByQueue = queue.take();
                processMqttData(dataByQueue);
            } catch (Exception e) {
                LOGGER.error("mqtt in节点消息处理异常", e);
            }
        }
    }

    private static void processMqttData(MqttInMsg mqttInMsg) {
        String forwardId = mqttInMsg.getForwardId();
        String clientId = mqttInMsg.getClientId();
        String topic = mqttInMsg.getTopic();
        String subTopic = mqttInMsg.getSubTopic();
        String msg = mqttInMsg.getMsg();

        // The key uses subTopic, which must equal the topic a node subscribed with in start. topic
        // goes only into the message props and logs.
        String key = forwardId + "_" + subTopic;
        List<RuleEngineMqttInNode> nodeList;
        synchronized (flowIdTopic2NodeList) {
            List<RuleEngineMqttInNode> registered = flowIdTopic2NodeList.get(key);
            // A copy taken under the lock lets the nodes run outside it, so a concurrent start or
            // stop cannot change the list being iterated.
            nodeList = registered == null ? null : new ArrayList<>(registered);
        }

        if (CollectionUtils.isEmpty(nodeList)) {
            LOGGER.warn("找不到对应的mqttin节点:{}, 客户端id：{}, topic:{}, 内容:{}", key, clientId, topic, msg);
            return;
        }
        for (RuleEngineMqttInNode node : nodeList) {

            Map<String, Object> extInfo = mqttInMsg.getExtInfo();
            Boolean isRetain = MapUtils.getBoolean(extInfo, "isRetain", false);

            Boolean needToSetRetain = false;

            // The retain prop passed downstream is true only when the node's rap setting is on and
            // the incoming message is retained.
            if (node.getRap() != null && node.getRap()) {
                if (isRetain) {
                    needToSetRetain = true;
                }
            }

            // 如果是保留消息，根据不同的策略进行处理
            if (isRetain) {

                // A blank rh falls back to SEND, which forwards retained messages unchanged.
                // NO_SEND drops them via continue.
                String retainMsgType = node.getRh();

                if (StringUtils.isBlank(retainMsgType)) {
                    retainMsgType = EnumMqttInRetainType.SEND.getType();
                }

                if (EnumMqttInRetainType.SEND.getType().equals(retainMsgType)) {
                    // 不处理
                } else if (EnumMqttInRetainType.SEND_ONLY_ONCE.getType().equals(retainMsgType)) {
                    // 首条保留消息：订阅超过3秒后才到达则丢弃
                    if (!node.getRetainMsgFlag()) {
                        // Example: with a subscription at t=0, a first retained message at 2500 ms
                        // is forwarded and one at 4000 ms is dropped. Either way the flag is set.
                        node.setRetainMsgFlag(true);
                        Long nowTime = System.currentTimeMillis();
                        if (nowTime - node.getSubscribeTime() > 3000) {
                            continue;
                        }
                    }
                } else if (EnumMqttInRetainType.NO_SEND.getType().equals(retainMsgType)) {
                    continue;
                }
            }


            Message message = null;
            // The datatype "buffer" sends the payload as bytes from String.getBytes, which uses
            // the platform default charset. Any other value sends it as text.
            if ("buffer".equals(node.datatype)) {
                byte[] bytes = msg.getBytes();
                message = new Message(node.getFlowId(), Message.EnumDataType.BINARY, bytes, node.getRuntimeContext());
            } else {
                message = new Message(node.getFlowId(), Message.EnumDataType.TEXT, msg, node.getRuntimeContext());
            }
            message.setProp("topic", Message.EnumDataType.TEXT, topic);
            // qos is the node's configured value, or 0 when blank, not a value read from the
            // received message.
            message.setProp("qos", Message.EnumDataType.NUMBER, StringUtils.isNotBlank(node.qos) ? Integer.parseInt( node.qos ) : 0);
            message.setProp("retain", Message.EnumDataType.BOOLEAN, needToSetRetain); // 传递mqtt的消息是否为保留消息
            Message newMessage = node.processMessage(message);

            LOGGER.info("mqtt in节点处理完成{}", node.getId());

            // complete runs even when processMessage returns null. Only a non-null result is
            // forwarded, to every non-null node on every wire output in order.
            node.complete(newMessage);

            if (newMessage != null) {
                for (List<AbsNode> absNodes : node.getWires()) {
                    for (AbsNode absNode : absNodes) {
                        if(absNode != null) {
                            absNode.onMessage(newMessage);
                        }
                    }
                }
            }


        }
    }

    /**
     * Only enqueues the message, so the calling thread returns without waiting. Processing happens
     * later on the consume thread.
     */
    public static void executeMqtt(String forwardId, String clientId, String topic, String msg, String subTopic, Map<String, Object> extInfo) {
        LOGGER.info("MQTT节点接收到消息，forwardId:{}, clientId:{}, topic:{}, subTopic:{}, msg:{}", forwardId, clientId, topic, subTopic, msg);

        MqttInMsg mqttInMsg = new MqttInMsg();
        mqttInMsg.setForwardId(forwardId);
        mqttInMsg.setClientId(clientId);
        mqttInMsg.setTopic(topic);
        mqttInMsg.setSubTopic(subTopic);
        mqttInMsg.setMsg(msg);
        mqttInMsg.setExtInfo(extInfo);

        queue.add(mqttInMsg);

    }

    /**
     * With a blank flowId, returns the whole live map itself. Otherwise returns the list under
     * flowId + "_" + topic, or null when none exists.
     */
    public static Object getNodeCache(String flowId, String topic) {
        if (StringUtils.isBlank(flowId)) {
            return flowIdTopic2NodeList;
        }
        String key = flowId + "_" + topic;
        return flowIdTopic2NodeList.get(key);
    }

    private Boolean checkMsgIsSameClientId(MqttInMsg mqttInMsg) {
        String clientIdByNode = this.clientId;
        if (StringUtils.isBlank(clientIdByNode)) {
            return false;
        }
        String clientIdByMessage = mqttInMsg.getClientId();
        if (clientIdByNode.equals(clientIdByMessage)) {
            return true;
        }
        return false;
    }

    public String getClientId() {
        return clientId;
    }

    public Boolean getNl() {
        return nl;
    }

    public String getForwardId() {
        return forwardId;
    }

    public String getQos() {
        return qos;
    }

    public String getTopic() {
        return topic;
    }

    public String getTopicType() {
        return topicType;
    }

    public String getDatatype() {
        return datatype;
    }

    public Integer getInputs() {
        return inputs;
    }

    public Boolean getRap() {
        return rap;
    }

    public String getRh() {
        return rh;
    }

    public Long getSubscribeTime() {
        return subscribeTime;
    }

    public Boolean getRetainMsgFlag() {
        return retainMsgFlag;
    }

    public void setRetainMsgFlag(Boolean retainMsgFlag) {
        this.retainMsgFlag = retainMsgFlag;
    }

}
