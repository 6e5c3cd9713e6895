/*
 * Routes text messages arriving on a WebSocket path into rule-engine flows. A started node
 * registers its path in a shared static map and publishes an "add" route callback. The first start
 * also asks the iiot_ruleengine_node target to run addWebsocketInConsumer. Incoming messages go
 * through receive into one static queue, and consume takes them one at a time and hands each to
 * every node listening on that path. Each node then processes the message, completes it and
 * forwards it to its wired nodes. Stop unregisters the node and publishes a "delete" callback once
 * no node is left on the path.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dto.WebSocketMsg;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineWebsocketInNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineWebsocketInNode.class);


    /**
     * Unbounded queue shared by all instances. receive only enqueues, and consume alone dequeues,
     * so message handling runs on the consumer's thread rather than the caller's.
     */
    private static final LinkedBlockingQueue<WebSocketMsg> queue = new LinkedBlockingQueue<>();

    private String path ;

    /**
     * Static, so the consumer registration happens once for the class and not once per node.
     */
    private static Boolean initConsumeFinished = false;

    // Path -> 监听该路径的节点列表
    private static final Map<String, List<RuleEngineWebsocketInNode>> path2NodeList = new HashMap<>();

    public RuleEngineWebsocketInNode(Map<String, Object> ruleEngineNodeMap){
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        // Null if settings has no path entry. The same value is used both as the route key and as
        // the map key.
        path = MapUtils.getString(settings, "path");

    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }


    @Override
    public void start() {

        // 是否激活，激活状态才能启动服务
        if(!getActive()){
            LOGGER.info("规则引擎【{}】WebsocketIn节点【{}】未激活",getFlowName(),getName());
            // An inactive node returns before registering, so it never appears in path2NodeList
            // and gets no messages.
            return;
        }

        super.start();

        // 状态上报
        sendStatus(this, "yellow", "ring", "WebSocketIn节点 注册中: WebSocket 路径"+path, "WebSocketIn");

        Meta meta = BaseContextHandler.getMeta();

        // 路由增加回调

        String msgCallback = String.format("add|%s|%s|%s", path, "iiot_ruleengine_node", "wsReceive");

        // The callback is a pipe-separated string, e.g. path /ws/a gives
        // "add|/ws/a|iiot_ruleengine_node|wsReceive". It is published on every start, even when
        // other nodes already share the path.
        RuleEngineConstant.Rs.REDIS_RS.call("publish", "iiot:queue:data:ws_path_callback", msgCallback);

        if(!initConsumeFinished){
            // The flag is set before the call, so later starts skip the call even if this one
            // throws.
            initConsumeFinished = true;
            // 设置消费者
            meta.get("iiot_ruleengine_node", new String[0]).call("addWebsocketInConsumer", 1);
        }

        // The lock guards the HashMap itself. The lists are CopyOnWriteArrayList so consume can
        // iterate a fetched list outside the lock while nodes are added or removed.
        synchronized (path2NodeList) {
            if(!path2NodeList.containsKey(path)){
                path2NodeList.put(path, new CopyOnWriteArrayList<>());
            }
            List<RuleEngineWebsocketInNode> nodeList = path2NodeList.get(path);
            // The contains check stops a node that is started twice from receiving every message
            // twice.
            if(!nodeList.contains(this)){
                nodeList.add(this);
            }
        }

        sendStatus(this, "green", "dot", "WebSocketIn节点 已就绪：监听 WebSocket 路径"+path, "WebSocketIn");

    }

    @Override
    public void stop() {

        super.stop();

        synchronized (path2NodeList) {
            List<RuleEngineWebsocketInNode> nodeList = path2NodeList.get(path);

            if(nodeList!=null && nodeList.size()>0) {
                nodeList.remove(this);
                // The delete callback and the stopped status are only sent when the last node on
                // the path leaves. With two nodes on one path, stopping one keeps the route alive.
                if(nodeList.size()==0){
                    path2NodeList.remove(path);

                    String msgCallback = String.format("delete|%s|%s|%s", path, "iiot_ruleengine_node", "wsReceive");

                    RuleEngineConstant.Rs.REDIS_RS.call("publish", "iiot:queue:data:ws_path_callback", msgCallback);

                    // 状态上报
                    sendStatus(this, "blue", "dot", "WebSocketIn节点 已停止：移除 WebSocket 路径: "+path, "WebSocketIn");

                }
            }
        }

    }

    @Override
    public void complete(Message message) {
        super.complete(message);

        // 状态上报
        sendStatus(this, "blue", "dot", "WebSocketIn节点 已完成: "+path, "WebSocketIn");

    }

    public static void consume(){

        // Never returns: take blocks while the queue is empty, so this loop occupies whichever
        // thread calls it.
        while(true){

            WebSocketMsg dataByQueue = null;

            try{

                dataByQueue = queue.take();

                processMsg(dataByQueue);

            }catch (Exception e){
                // The loop survives any failure. Every node on the failing message's path gets a
                // red status, and the next message is then taken.
                LOGGER.error("websocket in节点消息处理异常",e);

                if(ObjectUtil.isNotEmpty(dataByQueue)){
                    String path = dataByQueue.getPath();
                    List<RuleEngineWebsocketInNode> nodeList;
                    synchronized (path2NodeList) {
                        nodeList = RuleEngineWebsocketInNode.path2NodeList.get(path);
                    }
                    if(CollUtil.isNotEmpty(nodeList)){
                        for(RuleEngineWebsocketInNode node:nodeList){
                            sendStatus(node, "red", "ring", "WebSocketIn节点 消息处理异常 路径: " + path, "WebSocketIn");
                        }
                    }
                }

            }

        }

    }

    private static void processMsg(WebSocketMsg dataByQueue) {

        dataByQueue.getChannelId();
        String path = dataByQueue.getPath();

        String msg = dataByQueue.getMsg();

        List<RuleEngineWebsocketInNode> nodeList;
        synchronized (path2NodeList) {
            nodeList = path2NodeList.get(path);
        }

        if(CollectionUtils.isEmpty(nodeList)){
            return;
        }

        // A node that throws here stops delivery to the remaining nodes for this message, because
        // the exception propagates to consume.
        for(RuleEngineWebsocketInNode node:nodeList){
            Message message = new Message(node.getFlowId(), EnumDataType.TEXT, msg, node.getRuntimeContext());
            // Each node gets its own TEXT message built with its flow id and runtime context, so
            // nodes on the same path do not share one Message.
            Message newMessage = node.processMessage(message);

            // 状态上报
            sendStatus(node, "blue", "dot", "WebSocketIn节点 已接收消息: "+path, "WebSocketIn");

            node.complete(newMessage);
            List<List<AbsNode>> wires = node.getWires();
            // Every output port's targets receive the same processed message; null entries in a
            // wire list are skipped.
            for(List<AbsNode> absNodes:wires){
                for(AbsNode absNode:absNodes){
                    if(absNode != null) absNode.onMessage(newMessage);
                }
            }
        }

    }

    public static void receive(String channelId, String path, String message){

        WebSocketMsg msg = new WebSocketMsg(channelId, path, message);
        // On an unbounded LinkedBlockingQueue add does not block, so callers return at once.
        queue.add(msg);
    }

}
