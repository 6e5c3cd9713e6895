/*
 * Feeds batches of records pushed from outside into the flows of started StreamIn nodes.
 * addMessageToQueue places a map from node id to record list on a shared static queue. consume
 * loops forever: it takes each batch, finds each node in the static registry, and wraps every
 * record as a JSON Message. It then processes and completes the message and hands it to every
 * wired node. start adds the node to the registry and, once for the class, registers the consumer
 * and an after-process hook; stop removes the node, so later batches for its id are skipped.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dto.OutputMapping;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.Getter;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamIn节点
 */
public class RuleEngineStreamInNode extends AbsNode {

  private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineStreamInNode.class);


  private String name;
  @Getter
  private List<String> entityIds;
  @Getter
  private List<String> modelIds;
  @Getter
  private List<OutputMapping> commonProperties;
  @Getter
  private List<OutputMapping> unCommonProperties;

  /**
   * Unbounded, so producers never block; each entry maps node ids to their records.
   */
  private static final LinkedBlockingQueue<Map<String,List<Map<String,Object>>>> queue = new LinkedBlockingQueue<>();

  /**
   * A concurrent map written by start/stop and read by the consumer thread.
   */
  private static Map<String,RuleEngineStreamInNode> streamInNodeId2Instance = new ConcurrentHashMap<>();


  /**
   * Guarded by the class lock in start; it is never reset, so the consumer and hook are registered
   * once however often nodes stop and start.
   */
  private static Boolean initConsumeFinished = false;

  public RuleEngineStreamInNode(Map<String, Object> ruleEngineNodeMap) {
    super(ruleEngineNodeMap);
    Map<String,Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
    this.name = MapUtils.getString(settings, "name");
    // Unchecked casts: the element types are not verified here.
    this.entityIds = (List<String>) settings.get("entityIds");
    this.modelIds = (List<String>) settings.get("modelIds");
    // Jackson's convertValue returns null for a missing entry, so both property lists may be null.
    this.commonProperties = RuleEngineConstant.OBJECT_MAPPER.convertValue(settings.get("commonProperties"), new TypeReference<List<OutputMapping>>(){});
    this.unCommonProperties = RuleEngineConstant.OBJECT_MAPPER.convertValue(settings.get("unCommonProperties"), new TypeReference<List<OutputMapping>>(){});
  }

  @Override
  public void init(RuntimeContext context) {
    super.init(context);
  }

  @Override
  public void start() {
    if (!this.getActive()){
      LOGGER.info("规则引擎【{}】StreamIn节点【{}】未激活", this.getFlowName(),this.getName());
      return;
    }
    super.start();
    // Registering before the consumer exists means batches queued for this id are delivered as
    // soon as consumption begins.
    streamInNodeId2Instance.put(this.getId(), this);
    Meta meta = BaseContextHandler.getMeta();

    synchronized (RuleEngineStreamInNode.class){
      if (!initConsumeFinished) {
        initConsumeFinished = true;
        // 消费者只注册一次
        meta.get("iiot_ruleengine_node").call("addStreamInConsumer", 1);
        meta.get("iiot_processor").call("addAfterProcess", "iiot_ruleengine_stream_in_processor","process");
      }
    }
  }


  public static void consume() {
    while (true) {
      try {
        // Blocks until a batch is available.
        Map<String, List<Map<String,Object>>> dataByQueue = queue.take();
        for (Map.Entry<String, List<Map<String, Object>>> dataMap : dataByQueue.entrySet()) {
          String nodeId = dataMap.getKey();
          RuleEngineStreamInNode node = streamInNodeId2Instance.get(nodeId);
          // Batches addressed to stopped or unknown node ids are silently dropped.
          if (node == null) {
            continue;
          }
          List<Map<String, Object>> values = dataMap.getValue();
          for (Map<String, Object> value : values) {
            Message message = new Message(node.getFlowId(), Message.EnumDataType.JSON, value, node.getRuntimeContext());
            Message newMessage = node.processMessage(message);

            // complete runs even when processMessage returned null.
            node.complete(newMessage);

            // 转发结果
            if (newMessage != null) {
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
        }
      }catch (Exception e){
        LOGGER.error("streamInNode节点消息处理异常:", e);
      }
    }
  }

  @Override
  public void stop() {
    LOGGER.info("streamInNode节点停止:id={},name={}", this.getId(), this.name);
    super.stop();
    // 从map中移除
    try {
      streamInNodeId2Instance.remove(this.getId());
    } catch (Exception e){
      LOGGER.error("streamInNode节点停止异常:", e);
    }
  }

  @Override
  public void complete(Message message) {
    super.complete(message);
  }


  public static Collection<RuleEngineStreamInNode> getStreamInNodeList(){
    // The read-only view is backed by the live map, so it reflects nodes started or stopped later.
    return Collections.unmodifiableCollection(streamInNodeId2Instance.values());
  }

  public static void addMessageToQueue(Map<String,List<Map<String,Object>>> datas){
    // No node ids are checked here; unknown ids are discarded later in consume.
    queue.add(datas);
  }

}
