/*
 * Receives RabbitMQ messages for rule-engine flows and feeds them into the node graph. On start,
 * each active node subscribes through the "iiot_rabbitmq_consumer" record set with a business flag
 * of flowId_nodeId and a fixed callback model and service. It then registers itself in a static
 * flowId-to-nodes cache. Incoming callbacks go to executeRabbitmq, which only enqueues them on the
 * shared static queue. A separate thread running consume drains that queue and calls
 * processRabbitmqData, which uses the flag to find the node, runs it, and forwards the result
 * along its wires. stop undoes the registration and drops the subscription cache entry.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.common.node.RabbitInMsg;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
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

/**
 * rabbitmq 监听消费传入信息节点
 */
public class RuleEngineRabbitmqInNode extends AbsNode {

    /** 节点名称 */
    private String name;
    /** 转发服务 ID */
    private String forwardId;
    /** 交换器类型 */
    private String exchangeType;
    /** 声明队列 */
    private Boolean declareQueue;
    /** 队列名称 */
    private String queueName;
    /** 预取数量 */
    private Integer prefetchCount;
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
    private Map<String,Object> arguments;
    //共享多业务队列
    private  static final LinkedBlockingQueue<RabbitInMsg> queue = new LinkedBlockingQueue<>();
    private  static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRabbitmqInNode.class);
    //key为节点id，value为节点实例
    private static Map<String,RuleEngineRabbitmqInNode> rabbitmqInNodeId2Instance = new HashMap<>();
    //业务链路队列缓存 key:flowId  value:RuleEngineRabbitmqInNode实例对象的list
    private static Map<String, List<RuleEngineRabbitmqInNode>> flowQueue2NodeList = new HashMap<>();

    /**
     * Guarded by the class lock in start. It is set once so that "addRabbitInConsumer" is called
     * by the first node that starts, not once per node. Nothing in this class resets it.
     */
    private static Boolean initConsumeFinished = false;
    //消息回调的模型名和服务名
    public final String callBackModelName = "iiot_ruleengine_rabbitmq_consume_processor";
    /**
     * The same model and service pair is passed to subscribeExtend in start and to
     * removeSubscribeCache in stop, so both calls refer to the same subscription entry.
     */
    public final String callBackServiceName = "receiveLowCode";


    /**
     * Reads node settings from the "settings" sub-map. MapUtils yields null for absent keys, so
     * the Boolean and Integer fields can be null; start passes them on unchanged.
     */
    public RuleEngineRabbitmqInNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = org.apache.commons.collections.MapUtils.getMap(ruleEngineNodeMap, "settings");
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
        this.arguments = (Map<String,Object>) settings.get("arguments");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node returns before registering or subscribing, so no message can ever be
        // routed to it.
        if(!getActive()) {
            LOGGER.info("规则引擎【{}】RabbitmqIn节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();

        String bussFlag = getBussFlag();

        rabbitmqInNodeId2Instance.put(getId(),this);

        sendStatus(this, "yellow", "ring", "RabbitIn节点 订阅中:" + queueName, "RabbitmqIn");

        Meta meta = BaseContextHandler.getMeta();
        // The class-level lock makes the check-and-set of initConsumeFinished atomic when several
        // nodes start concurrently.
        synchronized(RuleEngineRabbitmqInNode.class){
            if(!initConsumeFinished){
                initConsumeFinished = true;
                RecordSet recordSet = meta.get("iiot_ruleengine_node");
                recordSet.call("addRabbitInConsumer",1);
            }
        }


        RecordSet rabbitmqConsumer = meta.get("iiot_rabbitmq_consumer");
        CommonUtils.setToken(rabbitmqConsumer);
        try {
            // A blank type falls back to "work", and any type is lowercased. For example, "Topic"
            // becomes "topic", so both the exchange keys and routingKey are added below.
            String exType = StringUtils.defaultIfBlank(this.exchangeType,"work").toLowerCase();
            Map<String,Object> args = new HashMap<>();
            args.put("exchangeType",exType);
            args.put("declareQueue",this.declareQueue);
            args.put("queueName",this.queueName);
            args.put("prefetchCount",this.prefetchCount);
            args.put("durable",this.durable);
            args.put("exclusive",this.exclusive);
            args.put("autoDelete",this.autoDelete);
            if(this.arguments!=null) {
                args.put("arguments",this.arguments);
            }

            // The exchange settings are sent only for fanout, direct and topic. Work mode, or any
            // other value, gets queue settings alone.
            if("fanout".equals(exType)||"direct".equals(exType)||"topic".equals(exType)){
                args.put("declareExchange",this.declareExchange);
                args.put("exchangeName",this.exchangeName);
            }
            // Fanout ignores routing keys, so only direct and topic carry routingKey.
            if("direct".equals(exType)||"topic".equals(exType)){
                args.put("routingKey",this.routingKey);
            }

            // bussFlag is echoed back with each delivered message, and processRabbitmqData relies
            // on it to find this node.
            rabbitmqConsumer.call("subscribeExtend", forwardId, bussFlag, callBackModelName, callBackServiceName, args);
        } catch (Exception e) {

            // On failure the method returns before the node is added to flowQueue2NodeList.
            // Messages carrying its flag would then be logged as having no matching node.
            sendStatus(this, "red", "ring", "RabbitmqIn节点 订阅失败:" + queueName, "RabbitmqIn");

            LOGGER.error("rabbitmqIn subscribe 失败 forwardId:{} queue:{}", forwardId, queueName, e);
            return ;
        }

        String flowId = getFlowId();
        // Duplicates are detected by node id, so starting the same node twice leaves a single
        // entry in its flow's list.
        synchronized (flowQueue2NodeList){
            //添加该业务链路先关的缓存信息
            List<RuleEngineRabbitmqInNode> nodeList = flowQueue2NodeList.get(flowId);
            if(nodeList==null){
                nodeList = new ArrayList<>();
                flowQueue2NodeList.put(flowId,nodeList);
            }
            boolean exist = false;
            for(RuleEngineRabbitmqInNode n:nodeList){
                if(n.getId().equals(getId())){
                    exist = true;
                    break;
                }
            }
            if(!exist){
                nodeList.add(this);
            }
        }

        sendStatus(this, "green", "dot", "RabbitIn节点 订阅成功:" + queueName, "RabbitIn");


    }
    //监听业务队列消息
    public static void executeRabbitmq(String forwardId, String bussFlag, String routingKey, String queueName, String msg){
        // Runs on the caller's thread and returns straight after enqueuing. Processing happens
        // later, on whichever thread runs consume.
        LOGGER.debug("RabbitmqIn节点收到消息 forwardId:{} bussFlag:{} routingKey:{} queueName:{} 内容:{}",forwardId,bussFlag,routingKey,queueName,msg);
        RabbitInMsg rabbitInMsg = new RabbitInMsg(forwardId, bussFlag, routingKey, queueName, msg);
        queue.add(rabbitInMsg);
    }

    /**
     * A blank flowId returns the whole cache map. Otherwise the lookup key is flowId + "_" +
     * queue.
     */
    public static Object getNodeCache(String flowId,String queue){
        if(StringUtils.isBlank(flowId)){
            return flowQueue2NodeList;
        }else{
            String key = flowId+"_"+queue;
            return flowQueue2NodeList.get(key);
        }
    }

    /**
     * Never returns. take blocks until a message arrives, and every exception, including
     * interruption, is logged before the loop continues, so this must run on a dedicated thread.
     */
    public static void consume() {
        while (true) {
            try {
                RabbitInMsg dataByQueue = queue.take();
                processRabbitmqData(dataByQueue);
            } catch (Exception e) {
                LOGGER.error("rabbitmqIn节点消息处理异常", e);
            }
        }
    }
    //正式执行rabbitmq节点内容
    private static void processRabbitmqData(RabbitInMsg inMsg) {
        String msg = inMsg.msg;
        String forwardId = inMsg.forwardId;
        String queueName = inMsg.queueName;
        String bussFlag = inMsg.bussFlag;
        // Splits the flag built by getBussFlag. For example, "f1_n7" gives flowId "f1" and node id
        // "n7".
        String []bussFlagArray = bussFlag.split("_");
        String flowId = bussFlagArray[0];
        String nodeIdByMsg = bussFlagArray[1];

        List<RuleEngineRabbitmqInNode> nodeList = flowQueue2NodeList.get(flowId);
        if(CollectionUtils.isEmpty(nodeList)){
            LOGGER.warn("找不到对应的rabbitmq in 节点:{}, queue:{}, 内容:{}", flowId, queueName, msg);
        }else{
            for(RuleEngineRabbitmqInNode node:nodeList){
                // Only the node whose id matches the flag handles the message; other nodes in the
                // same flow skip it.
                if(nodeIdByMsg.equals(node.getId())){
                    try {
                        Message message = new Message(node.getFlowId(), EnumDataType.TEXT, msg, node.getRuntimeContext());
                        //新增一些属性 queue队列名称，forwardId发布id
                        message.setPropWithType("queue", EnumDataType.TEXT, queueName);
                        message.setPropWithType("forwardId", EnumDataType.TEXT, forwardId);
                        // complete is called even when processMessage returns null, but a null
                        // result is not forwarded.
                        Message newMessage = node.processMessage(message);
                        node.complete(newMessage);
                        if(newMessage!=null){
                            // Each wire list is one output, and the message goes to every non-null
                            // node on each output.
                            for (List<AbsNode> absNodes : node.getWires()) {
                                for (AbsNode absNode : absNodes) {
                                    if (absNode != null) {
                                        absNode.onMessage(newMessage);
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        // A failure is caught per node, so the consume loop keeps running.
                        LOGGER.error("处理 rabbitmq 消息失败 nodeId:{} queue:{} 内容:{}",node.getId(), queueName, msg, e);
                    }

                }
            }
        }

    }


    /**
     * 停止
     */
    @Override
    public void stop() {
        LOGGER.info("RabbitmqIn节点停止:id={},name={}",getId(),name);
        super.stop();
        try {
            // All cleanup is inside one try block. If an earlier step throws, the later steps,
            // such as removeSubscribeCache, are skipped.
            rabbitmqInNodeId2Instance.remove(getId());

            String flowId = getFlowId();
            List<RuleEngineRabbitmqInNode> nodeList = flowQueue2NodeList.get(flowId);
            if(CollectionUtils.isNotEmpty(nodeList)){
                // Removes this instance from its flow's list. An empty or missing list is left as
                // it is.
                nodeList.remove(this);
            }
            Meta meta = BaseContextHandler.getMeta();
            RecordSet rabbitmqConsumer = meta.get("iiot_rabbitmq_consumer");

            String bussFlag = getBussFlag();
            rabbitmqConsumer.call("removeSubscribeCache", forwardId,bussFlag, queueName, callBackModelName, callBackServiceName);
        }catch (Exception e){
            LOGGER.error("RabbitmqIn节点停止异常:",e);
        }

    }
    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * Produces "flowId_nodeId"; processRabbitmqData splits it back apart at the underscore.
     */
    private String getBussFlag(){
        return getFlowId() + "_" + getId();
    }

}
