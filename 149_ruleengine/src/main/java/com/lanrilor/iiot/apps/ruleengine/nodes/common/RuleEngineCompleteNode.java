/*
 * Listens for completion events from a chosen list of nodes and re-emits each event it accepts as
 * a message enriched with the source node, a timestamp and the original message. The constructor
 * reads the node-id list from settings and drops the ids of nodes found on this node's own output
 * wires. start registers with FlowNodeRegistry only when some ids remain, and stop always
 * unregisters. shouldHandleComplete accepts an event only when its source node id is in the list.
 * onNodeComplete then builds the message, sends it and marks the context handled.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.FlowNodeRegistry;
import com.lanrilor.iiot.apps.ruleengine.common.ICompleteListener;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.CompleteContext;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineCompleteNode extends AbsNode implements ICompleteListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineCompleteNode.class);

    /**
     * Stays null when settings have no scope. After construction it holds no id of a node that was
     * on this node's wires at that time.
     */
    private List<String> scope;  // 监听范围：需要监听完成事件的节点ID列表

    private Set<String> registeredTargetIds = new HashSet<>();

    public RuleEngineCompleteNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        if(settings != null){
            Object scopeObj = MapUtils.getObject(settings, "scope");
            if(ObjectUtil.isNotEmpty(scopeObj)){
                // The JSON round trip turns whatever collection the settings hold into a
                // List<String>.
                List<String> strings = JSON.parseArray(JSON.toJSONString(scopeObj), String.class);
                this.scope = strings;
            }
            // 精简scope，移除直接连接的节点
            this.filterDirectConnectedNodes();
        }
    }

    /**
     * Removes from scope every id that appears in any of this node's output wires, editing the
     * list in place through its iterator. For example, scope [A, B, C] with wires [[B], [D]]
     * leaves [A, C]. A null or empty scope, or no wires, leaves scope unchanged.
     */
    private void filterDirectConnectedNodes() {
        List<String> scopeList = this.scope;
        if (CollUtil.isEmpty(scopeList)) {
            return;
        }

        // 获取直接连接的节点ID集合
        Set<String> directConnectedNodeIds = new HashSet<>();
        List<List<AbsNode>> wires = this.getWires();

        if (CollUtil.isNotEmpty(wires)) {
            for (List<AbsNode> wire : wires) {
                for (AbsNode node : wire) {
                    directConnectedNodeIds.add(node.getId());
                }
            }
        }

        // 移除在直接连接节点集合中的scope节点
        Iterator<String> iterator = scopeList.iterator();
        while (iterator.hasNext()) {
            String nodeId = iterator.next();
            if (directConnectedNodeIds.contains(nodeId)) {
                iterator.remove();
                LOGGER.info("complete节点{}过滤直接连接节点:{}",this.getId(), nodeId);
            }
        }
        this.scope = scopeList;
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】完成节点【{}】未激活",this.getFlowName(),this.getName());
            return;
        }
        // A registration failure is logged and rethrown as AppException, so super.start is not
        // reached. A scope that filtering has emptied means the node never registers and receives
        // no completion events.
        try {
            // 监听范围非空时才注册到Complete列表
            if(CollUtil.isNotEmpty(this.scope)){
                FlowNodeRegistry.getInstance().registerCompleteListener(this);
            }
        }catch (Exception e){
            LOGGER.error("complete节点:【{}】注册监听器失败",this.getFlowName() + "_" + this.getName(),e);
            throw new AppException("complete节点注册监听器异常%s", e.getMessage());
        }
        super.start();
    }

    @Override
    public void stop() {
        // 从Complete列表移除
        FlowNodeRegistry.getInstance().unregisterCompleteListener(this);
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // Returns the incoming message itself, unchanged and not cloned.
        return message;
    }

    @Override
    public boolean shouldHandleComplete(CompleteContext completeContext) {
        // A null context, or one without a source node, is rejected before any id check.
        if (completeContext == null || completeContext.getSourceNode() == null) {
            return false;
        }
        // 检查当前节点是否应该处理这个完成事件
        AbsNode sourceNode = completeContext.getSourceNode();
        // 检查是否在监听范围内
        if (CollUtil.isNotEmpty(this.scope)) {
            List<String> specificNodeIds = this.scope;
            // 检查源节点是否在指定的节点列表中
            return CollUtil.isNotEmpty(specificNodeIds) && specificNodeIds.contains(sourceNode.getId());
        }
        // An empty or null scope accepts nothing. This differs from the catch node, where a null
        // scope means every node.
        return false;
    }

    @Override
    public boolean onNodeComplete(CompleteContext completeContext) {
        // Any exception is logged and returns false. This includes a context without an original
        // message, or without a source node, whose id the log line reads. A failure before
        // markAsHandled leaves the context unmarked.
        try {
            LOGGER.info("complete节点:【{}】开始处理完成事件: 源节点={}, 消息={}", this.getFlowName() + "_" + this.getName(),completeContext.getSourceNode().getId(), completeContext.getOriginalMessage());
            // 构建包含完成事件信息的消息
            Message completeMessage = this.buildCompleteMessage(completeContext);
            if(ObjectUtil.isNotEmpty(completeMessage)){
                super.onMessage(completeMessage);
            }
            // 标记为已处理
            completeContext.markAsHandled();
            LOGGER.info("complete节点:【{}】成功处理完成事件", this.getFlowName() + "_" + this.getName());
            return true;
        } catch (Exception e) {
            LOGGER.error("complete节点:【{}】处理完成事件异常:{}", this.getFlowName() + "_" + this.getName(), e.getMessage());
            return false;
        }
    }

    /**
     * Starts from a clone of the original message and writes the source, timestamp and
     * originalMessage props into it. A new map is used when the clone has no props.
     */
    private Message buildCompleteMessage(CompleteContext completeContext){
        AbsNode sourceNode = completeContext.getSourceNode();
        Message originalMsg = completeContext.getOriginalMessage();
        Message newMessage = originalMsg.clone();
        Map<String, Tuple<Message.EnumDataType, Object>> props = ObjectUtil.isNotEmpty(newMessage.getProps()) ? newMessage.getProps() : new HashMap<>();

        // The source prop holds the AbsNode object itself, tagged as JSON. originalMessage holds
        // the message the event came with.
        Tuple<Message.EnumDataType,Object> sourceTuple = new Tuple<>(Message.EnumDataType.JSON,sourceNode);
        props.put("source",sourceTuple);
        Tuple<Message.EnumDataType,Object> sourceTimestampTuple = new Tuple<>(Message.EnumDataType.DATE,completeContext.getTimestamp());
        props.put("timestamp",sourceTimestampTuple);
        Tuple<Message.EnumDataType,Object> originMsgTuple = new Tuple<>(Message.EnumDataType.JSON,originalMsg);
        props.put("originalMessage",originMsgTuple);

        // An execution instance already in the props is kept, so only a message that carries none
        // gets a new instance record.
        Tuple<Message.EnumDataType, Object> enumDataTypeObjectTuple = props.get("__instance");
        if (enumDataTypeObjectTuple == null) {
            //第一次进来添加流程实例
            String exeInstanceId = IdGenerator.nextId();
            Map<String, Object> exeInstanceMap = new HashMap<>();
            exeInstanceMap.put("id",exeInstanceId);
            exeInstanceMap.put("rule_engine_id",this.getFlowId());
            exeInstanceMap.put("rule_engine_name",this.getFlowName());
            exeInstanceMap.put("rule_engine_current_version_id",this.getFlowCurrentVersionId());
            //将输入插入流实例
            exeInstanceMap.put("execute_input",originalMsg.toString());
            exeInstanceMap.put("execute_status",EnumExecuteStatus.RUNNING.getCode());
            exeInstanceMap.put("execute_start_time", DateUtil.formatCurrentDateTime("yyyy-MM-dd HH:mm:ss.SSS"));
            exeInstanceMap.put("execute_spend_millis",0);
            Tuple<Message.EnumDataType,Object> __instance = new Tuple<>(Message.EnumDataType.JSON,exeInstanceMap);
            props.put("__instance",__instance);
        }
        // Setting the props again is needed when a new map was created above, because otherwise
        // the clone would not hold it.
        newMessage.setProps(props);
        return newMessage;
    }

    @Override
    public List<String> getCompleteScope() {
        return scope;
    }

    @Override
    public String getListenerName() {
        return this.getName();
    }

    @Override
    public String getListenerId() {
        return this.getId();
    }

    @Override
    public String getListenerFlowId() {
        // Uses the same key format as the catch node: flow id, an underscore, then the current
        // version id.
        return this.getFlowId() + "_" + this.getFlowCurrentVersionId();
    }

    public List<String> getScope() {
        return scope;
    }
}
