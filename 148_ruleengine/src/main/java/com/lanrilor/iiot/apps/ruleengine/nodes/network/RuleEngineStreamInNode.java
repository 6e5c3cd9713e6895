/*
 * A rule-engine entry node that turns externally pushed batches of JSON-like maps into messages
 * for its flow. Starting an active node registers it by id in a static registry. The first active
 * start in the process also asks the "iiot_ruleengine_node" and "iiot_processor" services for a
 * stream-in consumer and an after-process callback. Producers hand batches to addMessageToQueue,
 * and consume drains the shared queue, routing each entry by node id. Each value is processed,
 * completed and forwarded to every wired node. Stopping a node removes it from the registry, so
 * later data for its id is ignored.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.google.gson.reflect.TypeToken;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dto.OutputMapping;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.Getter;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * streamIn 节点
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
     * Shared by every instance; each batch maps a stream-in node id to the value maps meant for
     * it. The queue is unbounded, so producers never wait.
     */
    private static final LinkedBlockingQueue<Map<String, List<Map<String, Object>>>> queue = new LinkedBlockingQueue<>();
    /**
     * Filled by start and emptied by stop; consume looks up targets here and getStreamInNodeList
     * exposes its values.
     */
    private static Map<String, RuleEngineStreamInNode> streamInNodeId2Instance = new HashMap<>();
    /**
     * Set once under the class lock so the consumer and callback setup happens only on the first
     * active start.
     */
    private static Boolean initConsumeFinished = false;

    public RuleEngineStreamInNode(Map<String, Object> ruleEngineNodeMap){
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        name = MapUtils.getString(settings, "name");
        entityIds = (List<String>) settings.get("entityIds");
        modelIds = (List<String>) settings.get("modelIds");
        Type type = new TypeToken<List<OutputMapping>>() {}.getType();
        // A missing setting gives a null string, which Gson turns into a null list rather than an
        // empty one.
        commonProperties = RuleEngineConstant.GSON.fromJson(MapUtils.getString(settings, "commonProperties"), type);
        unCommonProperties = RuleEngineConstant.GSON.fromJson(MapUtils.getString(settings, "unCommonProperties"), type);

    }



    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {

        // 是否激活，激活状态才能启动服务
        if(!getActive()){
            LOGGER.info("规则引擎【{}】StreamIn节点【{}】未激活",getFlowName(),getName());
            return;
        }

        super.start();

        streamInNodeId2Instance.put(getId(), this);

        Meta meta = BaseContextHandler.getMeta();

        synchronized (RuleEngineStreamInNode.class){
            // The flag is never reset, so a node started again after all nodes stop does not
            // repeat the setup.
            if(!initConsumeFinished){
                initConsumeFinished = true;
                // 设置消费者
                meta.get("iiot_ruleengine_node", new String[0]).call("addStreamInConsumer", 1);
                // 注册数据处理后的回调
                meta.get("iiot_processor", new String[0]).call("addAfterProcess", "iiot_ruleengine_stream_in_processor", "process");
            }

        }

    }

    public static void consume(){

        // Blocks in take until a batch arrives. An exception is logged and abandons the rest of
        // that batch, but the loop goes on.
        while(true){

            try{
                Map<String, List<Map<String, Object>>> dataByQueue = queue.take();
                Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = dataByQueue.entrySet().iterator();
                while(iterator.hasNext()){
                    Map.Entry<String, List<Map<String, Object>>> dataMap = iterator.next();
                    String nodeId = dataMap.getKey();
                    RuleEngineStreamInNode node = streamInNodeId2Instance.get(nodeId);
                    // For example, a batch {"n1":[a,b],"n9":[c]} where n9 is not registered
                    // processes a and b and drops c.
                    if(node == null){
                        continue;
                    }
                    List<Map<String, Object>> values = dataMap.getValue();
                    for(Map<String, Object> value:values){
                        Message message = new Message(node.getFlowId(), EnumDataType.JSON, value, node.getRuntimeContext());
                        Message newMessage = node.processMessage(message);
                        // complete is called even when processMessage returned null; only
                        // forwarding depends on a non-null result.
                        node.complete(newMessage);
                        if(newMessage!=null) {
                            // Each inner list is one output port; every non-null target on every
                            // port receives the same Message object.
                            List<List<AbsNode>> wires = node.getWires();
                            for(List<AbsNode> absNodes:wires){
                                for(AbsNode absNode:absNodes){
                                    if(absNode != null) absNode.onMessage(newMessage);
                                }
                            }
                        }
                    }

                }
            }catch (Exception e){
                LOGGER.error("streamInNode节点消息处理异常:",e);
            }

        }

    }

    @Override
    public void stop() {
        LOGGER.info("streamInNode节点停止:id={},name={}", getId(), name);
        super.stop();

        try{
            streamInNodeId2Instance.remove(getId());
        }catch (Exception e){
            LOGGER.error("streamInNode节点停止异常:",e);
        }

    }

    @Override
    public void complete(Message message) {
        super.complete(message);

    }

    public static Collection<RuleEngineStreamInNode> getStreamInNodeList(){

        // The view is read-only but still follows later registrations and removals.
        return Collections.unmodifiableCollection(streamInNodeId2Instance.values());

    }

    public static void addMessageToQueue(Map<String, List<Map<String, Object>>> datas){

        queue.add(datas);
    }
}
