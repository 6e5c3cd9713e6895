/*
 * Routes text messages arriving on a WebSocket path into the flows of the WebsocketIn nodes
 * listening on that path. start registers a route callback for the path with net_manager,
 * registers the consumer once, and adds the node to a static path-to-nodes map. receive queues
 * each (channel, path, text) message; consume takes messages one at a time and calls processMsg,
 * which runs every node on the path and forwards results to its wires. stop removes the node, and
 * removes the route callback once the path has no nodes left.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.WebSocketMsg;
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

/**
 * WebsocketIn 节点
 */
public class RuleEngineWebsocketInNode extends AbsNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineWebsocketInNode.class);

  /**
   * Unbounded queue shared by receive (producer) and consume (single taker loop).
   */
  private static final LinkedBlockingQueue<WebSocketMsg> queue = new LinkedBlockingQueue<>();
  private String path; // 路由

  private static Boolean initConsumeFinished = false;
  /**
   * Plain HashMap, so every access synchronizes on the map; the lists are CopyOnWriteArrayList, so
   * they can be iterated after the lock is released.
   */
  private static final Map<String, List<RuleEngineWebsocketInNode>> path2NodeList = new HashMap<>();
  public RuleEngineWebsocketInNode(Map<String, Object> ruleEngineNodeMap) {
    super(ruleEngineNodeMap);
    Map<String,Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
    this.path = MapUtils.getString(settings, "path");
  }

  @Override
  public void init(RuntimeContext context) {
    super.init(context);
  }

  @Override
  public void start() {
    if (!this.getActive()){
      LOGGER.info("规则引擎【{}】WebsocketIn节点【{}】未激活", this.getFlowName(),this.getName());
      return;
    }
    super.start();
    this.sendStatus(this,"yellow","ring", "WebSocketIn节点 注册中: WebSocket 路径" + path,"WebSocketIn");
    Meta meta = BaseContextHandler.getMeta();
    // The callback is registered on every start, even when other nodes already listen on this
    // path.
    meta.get("net_manager").call("addWebSocketRouteCallBack", path,"iiot_ruleengine_node","wsReceive");
    // The flag flips once and is never reset, so stopping all nodes does not register the consumer
    // a second time.
    if (!initConsumeFinished) {
      initConsumeFinished = true;
      // 消费者只注册一次
      meta.get("iiot_ruleengine_node").call("addWebsocketInConsumer", 1);
    }

    synchronized (path2NodeList) {
      if (!path2NodeList.containsKey(path)) {
        path2NodeList.put(path, new CopyOnWriteArrayList<>());
      }
      List<RuleEngineWebsocketInNode> nodeList = path2NodeList.get(path);
      // Prevents the same instance being listed twice when it is started again, which would
      // process each message twice.
      if (!nodeList.contains(this)){
        nodeList.add(this);
      }
    }
    this.sendStatus(this,"green","dot", "WebSocketIn节点 已就绪：监听 WebSocket 路径" + path,"WebSocketIn");
  }

  @Override
  public void stop() {
    super.stop();
    synchronized (path2NodeList) {
      List<RuleEngineWebsocketInNode> nodeList = path2NodeList.get(path);
      // The route is dropped only when the last node on the path stops. With two nodes on one
      // path, stopping the first keeps the callback, and only the second stop removes it and sends
      // the blue status.
      if (nodeList != null && nodeList.size() > 0) {
        nodeList.remove(this);
        if (nodeList.size() == 0) {
          path2NodeList.remove(path);
          Meta meta = BaseContextHandler.getMeta();
          meta.get("net_manager").call("removeWebSocketRouteCallBack", path, "iiot_ruleengine_node", "wsReceive");
          this.sendStatus(this, "blue", "dot", "WebSocketIn节点 已停止：移除 WebSocket 路径: " + path, "WebSocketIn");
        }
      }
    }
  }

  @Override
  public void complete(Message message) {
    super.complete(message);
    this.sendStatus(this,"blue","dot", "WebSocketIn节点 已完成: " + path,"WebSocketIn");
  }

  public static void consume() {
    while (true) {
      // Declared outside the try so the catch block can still find the failed message's path.
      WebSocketMsg dataByQueue = null;
      try {
        dataByQueue = queue.take();
        processMsg(dataByQueue);
      } catch (Exception e){
        LOGGER.error("websocket in节点消息处理异常", e);
        // On a failure, every node on that path is shown red, not just the one that threw.
        if (ObjectUtil.isNotEmpty(dataByQueue)) {
          String path = dataByQueue.getPath();// 路由 能定位到是哪个规则引擎
          List<RuleEngineWebsocketInNode> nodeList;
          synchronized (path2NodeList) {
            nodeList = path2NodeList.get(path);
          }
          if (CollUtil.isNotEmpty(nodeList)) {
            for (RuleEngineWebsocketInNode node : nodeList) {
              node.sendStatus(node, "red", "ring", "WebSocketIn节点 消息处理异常 路径: " + path, "WebSocketIn");
            }
          }
        }
      }
    }
  }

  /**
   * The channel id is read but not used for routing; only the path selects nodes.
   */
  private static void processMsg(WebSocketMsg dataByQueue) {
    dataByQueue.getChannelId();
    String path = dataByQueue.getPath();
    String msg = dataByQueue.getMsg();
    List<RuleEngineWebsocketInNode> nodeList;
    synchronized (path2NodeList) {
      nodeList = path2NodeList.get(path);
    }
    // Messages for paths with no listening node are dropped.
    if (CollectionUtils.isEmpty(nodeList)) {
      return;
    }
    // Iterates a copy-on-write snapshot, so a node stopped during this loop still receives the
    // current message.
    for (RuleEngineWebsocketInNode node : nodeList) {
      // Each node gets its own TEXT Message holding the same raw text.
      Message message = new Message(node.getFlowId(), Message.EnumDataType.TEXT, msg, node.getRuntimeContext());
      Message newMessage = node.processMessage(message);
      node.sendStatus(node,"blue","dot", "WebSocketIn节点 已接收消息: " + path,"WebSocketIn");
      node.complete(newMessage);
      // 按照不同的wires依次转发消息
      for (List<AbsNode> absNodes : node.getWires()) {
        for (AbsNode absNode : absNodes) {
          if (absNode != null) {
            absNode.onMessage(newMessage);
          }
        }
      }
    }
  }

  /**
   * Only queues the message, so the caller never waits for the flows to run.
   */
  public static void receive(String channelId, String path, String message) {
    WebSocketMsg msg = new WebSocketMsg(channelId, path, message);
    queue.add(msg);
  }
  
}
