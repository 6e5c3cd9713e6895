/*
 * Subscribes rule-engine flows to RabbitMQ queues and runs received messages through the
 * subscribed nodes. start registers the node in static maps, asks the engine once for a consumer
 * via addRabbitInConsumer, and subscribes through iiot_rabbitmq_consumer, passing the flow id and
 * a callback model and service name. Incoming messages reach executeRabbitmq, which only puts them
 * on a static blocking queue. consume loops forever taking from that queue, and
 * processRabbitmqData hands each message to every node registered under the flow id carried as
 * bussFlag, then to the nodes wired to them. stop unregisters the node and removes its
 * subscription cache entry.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.node.RabbitInMsg;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineRabbitmqInNode extends AbsNode {
    /**
     * Read from settings apart from the base node's name; it is used only in the stop log.
     */
    private String name;
    private String forwardId;

    /**
     * Subscription options; each is null when absent from settings, and start copies them into the
     * subscribe arguments.
     */
    private String exchangeType;
    private Boolean declareQueue;
    private String queueName;
    private Integer prefetchCount;
    private Boolean declareExchange;
    private String exchangeName;
    private String routingKey;
    private Boolean durable;
    private Boolean exclusive;
    private Boolean autoDelete;
    private Map<String, Object> arguments;

    /**
     * Static and unbounded, shared by every instance; it separates the callback that receives
     * messages from the thread that processes them.
     */
    private static final LinkedBlockingQueue<RabbitInMsg> queue = new LinkedBlockingQueue<RabbitInMsg>();

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRabbitmqInNode.class);

    /**
     * Keyed by node id; start adds the node and stop removes it.
     */
    private static Map<String, RuleEngineRabbitmqInNode> rabbitmqInNodeId2Instance = new HashMap<String, RuleEngineRabbitmqInNode>();

    /**
     * Keyed by flow id as start writes it; each list holds the started nodes of that flow, with no
     * two sharing an id.
     */
    private static Map<String, List<RuleEngineRabbitmqInNode>> flowQueue2NodeList = new HashMap<String, List<RuleEngineRabbitmqInNode>>();

    /**
     * Read and set only under the class lock in start, and never reset, so addRabbitInConsumer is
     * called at most once.
     */
    private static Boolean initConsumeFinished = false;

    /**
     * The same model and service pair is passed to subscribeExtend and to removeSubscribeCache.
     */
    public final String callBackModelName = "iiot_ruleengine_rabbitmq_consume_processor";
    public final String callBackServiceName = "receiveLowCode";

    public RuleEngineRabbitmqInNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.name = MapUtils.getString(settings, "name");
        this.forwardId = MapUtils.getString(settings, "forwardId");
        this.exchangeType = MapUtils.getString(settings, "exchangeType");
        this.declareQueue = MapUtils.getBoolean(settings, "declareQueue");
        this.queueName = MapUtils.getString(settings, "queueName");
        this.prefetchCount = MapUtils.getInteger(settings, "prefetchCount");
        this.declareExchange = MapUtils.getBoolean(settings, "declareExchange");
        this.exchangeName = MapUtils.getString(settings, "exchangeName");
        this.routingKey = MapUtils.getString(settings, "routingKey");
        this.durable = MapUtils.getBoolean(settings, "durable");
        this.exclusive = MapUtils.getBoolean(settings, "exclusive");
        this.autoDelete = MapUtils.getBoolean(settings, "autoDelete");
        // Unchecked cast; it is passed to the subscription only when present.
        this.arguments = (Map<String, Object>)settings.get("arguments");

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
        // Inactive nodes return before being registered or subscribed.
        if(!this.getActive()) {
            LOGGER.info("规则引擎【{}】RabbitmqIn节点【{}】未激活", this.getFlowName(), this.getName());
            return ;
        }
        super.start();
        // Registered before subscribing, so a node whose subscribe fails is still in this map
        // until stop.
        rabbitmqInNodeId2Instance.put(this.getId(), this);

        sendStatus(this, "yellow", "ring", "RabbitIn节点 订阅中:"+this.queueName, "RabbitmqIn");

        Meta meta = BaseContextHandler.getMeta();
        // The flag is set before the call, so concurrent starts make only one call, and a call
        // that throws is not retried.
        synchronized (RuleEngineRabbitmqInNode.class) {
            if(!initConsumeFinished) {
                initConsumeFinished = true;
                meta.get("iiot_ruleengine_node").call("addRabbitInConsumer", 1);
            }
        }

        RecordSet rabbitmqConsumer = meta.get("iiot_rabbitmq_consumer");

        try {
            // A blank type defaults to "work" and is lowercased, so "Topic" becomes "topic" and
            // gets exchange and routing-key options, while "work" sends only the queue options.
            String exType = StringUtils.defaultIfBlank(this.exchangeType, "work");
            exType = exType.toLowerCase();
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("exchangeType", exType);
            args.put("declareQueue", declareQueue);
            args.put("queueName", queueName);
            args.put("prefetchCount", prefetchCount);
            args.put("durable", durable);
            args.put("exclusive", exclusive);
            args.put("autoDelete", autoDelete);
            if(arguments != null) {
                args.put("arguments", arguments);
            }
            if("fanout".equals(exType) || "direct".equals(exType) || "topic".equals(exType)) {
                args.put("declareExchange", declareExchange);
                args.put("exchangeName", exchangeName);
            }
            if("direct".equals(exType) || "topic".equals(exType)) {
                args.put("routingKey", routingKey);
            }

            // The flow id is passed as the business flag; it returns as bussFlag in
            // executeRabbitmq and selects the node list.
            rabbitmqConsumer.call("subscribeExtend", forwardId, this.getFlowId(), callBackModelName, callBackServiceName, args, true);
        } catch (Exception e) {
            // On failure the node is never added to flowQueue2NodeList, so no messages are
            // delivered to it.
            sendStatus(this, "red", "ring", "RabbitmqIn节点 订阅失败:"+this.queueName, "RabbitmqIn");
            LOGGER.error("rabbitmqIn subscribe 失败 forwardId:{} queue:{}", forwardId, queueName, e);
            return ;
        }

        String flowId = getFlowId();
        // Locked so concurrent starts don't create two lists for one flow; an existing id is
        // skipped, so a repeated start does not deliver twice.
        synchronized (flowQueue2NodeList) {
            List<RuleEngineRabbitmqInNode> nodeList = flowQueue2NodeList.get(flowId);
            if(nodeList == null) {
                nodeList = new ArrayList<RuleEngineRabbitmqInNode>();
                flowQueue2NodeList.put(flowId, nodeList);
            }
            boolean exist = false;
            for(RuleEngineRabbitmqInNode n : nodeList) {
                if(n.getId().equals(this.getId())) {
                    exist = true;
                    break;
                }
            }
            if(!exist) {
                nodeList.add(this);
            }

        }

        sendStatus(this, "green", "dot", "RabbitIn节点 订阅成功:" + this.queueName, "RabbitIn");
    }

    public static void executeRabbitmq(String forwardId, String bussFlag, String routingKey, String queueName, String msg) {
        LOGGER.debug("RabbitmqIn节点收到消息 forwardId:{} bussFlag:{} routingKey:{} queueName:{} 内容:{}", forwardId, bussFlag, routingKey, queueName, msg);

        RabbitInMsg rabbitInMsg = new RabbitInMsg(forwardId, bussFlag, routingKey, queueName, msg);

        // Because the queue is unbounded, add does not block the caller; all processing happens on
        // the thread running consume.
        queue.add(rabbitInMsg);
    }

    public static Object getNodeCache(String flowId, String queue) {
        // A blank flowId returns the whole flow-to-nodes map; otherwise the lookup key is the flow
        // id, an underscore and the queue name.
        if(StringUtils.isBlank(flowId)) return flowQueue2NodeList;
        String key = flowId + "_" + queue;
        return flowQueue2NodeList.get(key);
    }

    public static void consume() {
        while (true) {
            try {
                // take blocks until a message arrives; any exception, including an interrupt, is
                // logged and the loop continues, so this method never returns.
                RabbitInMsg dataByQueue = queue.take();
                processRabbitmqData(dataByQueue);
            } catch (Exception e) {
                LOGGER.error("rabbitmqIn节点消息处理异常", e);
            }
        }
    }

    private static void processRabbitmqData(RabbitInMsg inMsg) {
        String msg = inMsg.msg;
        String forwardId = inMsg.forwardId;
        String queueName = inMsg.queueName;
        String flowId = inMsg.bussFlag;
        // bussFlag carries the flow id given to subscribeExtend in start.
        List<RuleEngineRabbitmqInNode> nodeList = flowQueue2NodeList.get(flowId);

        // Messages for a flow with no started nodes are logged and dropped.
        if(CollectionUtils.isEmpty(nodeList)) {
            LOGGER.warn("找不到对应的rabbitmq in 节点:{}, queue:{}, 内容:{}", flowId, queueName, msg);
            return ;
        }

        for(RuleEngineRabbitmqInNode node : nodeList) {
            try {
                // Each node gets its own TEXT message carrying the queue and forwardId properties.
                Message message = new Message(node.getFlowId(),
                        Message.EnumDataType.TEXT, msg,
                        node.getRuntimeContext());
                message.setProp("queue", Message.EnumDataType.TEXT, queueName);
                message.setProp("forwardId", Message.EnumDataType.TEXT, forwardId);

                Message newMessage = node.processMessage(message);
                // complete runs even when processMessage returns null; only a non-null result is
                // passed to each output's wired nodes.
                node.complete(newMessage);

                if(newMessage != null) {
                    for (List<AbsNode> absNodes : node.getWires()) {
                        for (AbsNode absNode : absNodes) {
                            if (absNode != null) {
                                absNode.onMessage(newMessage);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure is logged for that node only; the remaining nodes still get the
                // message.
                LOGGER.error("处理 rabbitmq 消息失败 nodeId:{} queue:{} 内容:{}", node.getId(), queueName, msg, e);
            }

        }
    }

    @Override
    public void stop() {
        LOGGER.info("RabbitmqIn节点停止:id={},name={}", this.getId(), this.name);

        super.stop();

        try {
            // Cleanup runs after super.stop; any failure here is logged and not rethrown.
            rabbitmqInNodeId2Instance.remove(this.getId());

            String flowId = getFlowId();
            List<RuleEngineRabbitmqInNode> nodeList = flowQueue2NodeList.get(flowId);
            if(CollectionUtils.isNotEmpty(nodeList)) {
                // Removing the node from its flow's list stops delivery of later messages to it.
                nodeList.remove(this);
            }

            Meta meta = BaseContextHandler.getMeta();
            RecordSet rabbitmqConsumer = meta.get("iiot_rabbitmq_consumer");

            rabbitmqConsumer.call("removeSubscribeCache",
                    forwardId, this.getFlowId(), queueName, callBackModelName, callBackServiceName);
        } catch (Exception e) {
            LOGGER.error("RabbitmqIn节点停止异常:", e);
        }
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }
}
