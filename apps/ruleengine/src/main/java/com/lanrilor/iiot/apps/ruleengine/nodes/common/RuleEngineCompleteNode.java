/*
 * Listens for completion events from a chosen set of nodes and re-emits the completed message. The
 * constructor reads the scope as a list of node id strings and drops any ids of nodes this node is
 * wired to directly. start registers with the FlowNodeRegistry only when the node is active and
 * some scope is left; stop always unregisters. shouldHandleComplete matches the source node id
 * against the scope. onNodeComplete then clones the original message and adds source, timestamp,
 * originalMessage and, if missing, an __instance execution record to its props. It forwards the
 * result through the inherited onMessage and marks the context handled.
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Complete节点
 * 完成节点用于捕获指定节点的完成事件。
 * 当指定范围内的节点完成处理消息后，complete节点会收到事件，可用于触发后续操作。
 */
public class RuleEngineCompleteNode extends AbsNode implements ICompleteListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineCompleteNode.class);

    /**
     * 完成范围（节点ID列表）
     */
    private List<String> scope;
    private Set<String> registeredTargetIds = new HashSet<>();

    /**
     * Scope stays null when settings are missing or the scope value is empty.
     */
    public RuleEngineCompleteNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        if (settings != null) {
            Object scopeObj = MapUtils.getObject(settings, "scope");
            if (ObjectUtil.isNotEmpty(scopeObj)) {
                // The JSON round-trip turns whatever list-like value the settings hold into a List
                // of strings, for example ["n1","n2"].
                List<String> strings = JSON.parseArray(JSON.toJSONString(scopeObj), String.class);
                this.scope = strings;
            }
            // 过滤直接连接的节点
            filterDirectConnectedNodes();
        }
    }

    /**
     * 过滤直接连接的节点，避免自己监听自己调用的节点
     * 如果scope中的 成员在getWires()返回的 成员中已有，则将其从scope中过滤掉
     */
    private void filterDirectConnectedNodes() {
        // Collects every node id across all outputs from getWires() and removes matches from the
        // scope list in place. Example: scope [a,b,c] with wires [[b],[c,d]] leaves [a].
        List<String> scopeList = this.scope;
        if (CollUtil.isEmpty(scopeList)) {
            return;
        }

        // 收集所有直接连接的节点ID
        Set<String> directConnectedNodeIds = new HashSet<>();
        List<List<AbsNode>> wires = this.getWires();
        if (CollUtil.isNotEmpty(wires)) {
            for (List<AbsNode> wire : wires) {
                for (AbsNode node : wire) {
                    directConnectedNodeIds.add(node.getId());
                }
            }
        }

        // 过滤scope中与directConnectedNodeIds重复的节点ID
        Iterator<String> iterator = scopeList.iterator();
        while (iterator.hasNext()) {
            String nodeId = iterator.next();
            if (directConnectedNodeIds.contains(nodeId)) {
                iterator.remove();
                LOGGER.info("complete节点{}过滤直接连接节点:{}", this.getId(), nodeId);
            }
        }
        this.scope = scopeList;
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {// 判断是否激活，若未激活则无需注册监听
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】完成节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }
        try {
            // 只有当有注册目标ID时才注册监听器
            if (CollUtil.isNotEmpty(this.scope)) {
                FlowNodeRegistry.getInstance().registerCompleteListener(this);
            }
        } catch (Exception e) {
            LOGGER.error("complete节点:【{}】注册监听器失败", this.getFlowName() + "_" + this.getName(), e);
            // A registration failure is rethrown as AppException before super.start runs, so start
            // fails.
            throw new AppException("complete节点注册监听器异常", e);
        }
        super.start();
    }

    @Override
    public void stop() {
        // 从流监听器注册表注销
        FlowNodeRegistry.getInstance().unregisterCompleteListener(this);
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // Passes messages through unchanged; the output of this node comes from onNodeComplete.
        return message;
    }

    @Override
    public boolean shouldHandleComplete(CompleteContext completeContext) {
        // A missing context or source node never matches, since matching needs the source id.
        if (completeContext == null || completeContext.getSourceNode() == null) {
            return false;
        }

        AbsNode sourceNode = completeContext.getSourceNode();
        if (CollUtil.isNotEmpty(this.scope)) {
            // 如果指定了特定的节点ID，检查源节点是否在列表中
            List<String> specificNodeIds = this.scope;
            // Example: with scope [n1,n2], completion of n2 is handled and completion of n3 is
            // ignored.
            return CollUtil.isNotEmpty(specificNodeIds) && specificNodeIds.contains(sourceNode.getId());
        }

        // 未指定节点ID时不处理
        return false;
    }

    @Override
    public boolean onNodeComplete(CompleteContext completeContext) {
        try {
            // A null source node makes this line throw. The catch below turns that into a false
            // return without marking the context.
            LOGGER.info("complete节点:【{}】开始处理完成事件: 源节点={}, 消息={}",
                    this.getFlowName() + "_" + this.getName(),
                    completeContext.getSourceNode().getId(),
                    completeContext.getOriginalMessage());
            // 构建完成消息
            Message completeMessage = buildCompleteMessage(completeContext);
            // 处理消息并发送到输出节点
            if (ObjectUtil.isNotEmpty(completeMessage)) {
                super.onMessage(completeMessage);
            }
            // 标记完成事件已成功处理
            completeContext.markAsHandled();
            LOGGER.info("complete节点:【{}】成功处理完成事件", this.getFlowName() + "_" + this.getName());
            return true;
        } catch (Exception e) {
            LOGGER.error("complete节点:【{}】处理完成事件异常", this.getFlowName() + "_" + this.getName(), e);
            return false;
        }
    }

    /**
     * 构建完成消息:
     * - 基于原始消息拷贝一份，避免篡改对方
     * - 在 props 中注入 source/timestamp/originalMessage
     * - 若 __instance 不存在则补充执行实例信息
     */
    private Message buildCompleteMessage(CompleteContext completeContext) {
        AbsNode sourceNode = completeContext.getSourceNode();
        Message originalMsg = completeContext.getOriginalMessage();
        // The clone is changed, not the original message. Its props are reused when non-empty;
        // otherwise a new map is created.
        Message newMessage = originalMsg.clone();
        Map<String, Object> props = ObjectUtil.isNotEmpty(newMessage.getProps()) ? newMessage.getProps() : new HashMap<>();
        props.put("source", new HashMap<String, Object>() {{
            put("type", Message.EnumDataType.JSON.getCode());
            // The source data is the AbsNode object itself, unlike the catch node, which stores a
            // map of node fields.
            put("data", sourceNode);
        }});
        props.put("timestamp", new HashMap<String, Object>() {{
            put("type", Message.EnumDataType.DATE.getCode());
            put("data", completeContext.getTimestamp());
        }});
        props.put("originalMessage", new HashMap<String, Object>() {{
            put("type", Message.EnumDataType.JSON.getCode());
            put("data", originalMsg);
        }});

        // An existing non-empty __instance record is kept as is, so the upstream execution record
        // carries through. Only a missing or empty one is replaced by a new record with a fresh
        // id, status RUNNING, a start time to the millisecond and a spend of 0.
        Map<String, Object> oExeInstanceMap = (Map<String, Object>) props.get("__instance");
        if (MapUtils.isEmpty(oExeInstanceMap)) {
            Map<String, Object> exeInstanceMap = new HashMap<>();
            exeInstanceMap.put("id", IdGenerator.nextId());
            exeInstanceMap.put("rule_engine_id", this.getFlowId());
            exeInstanceMap.put("rule_engine_name", this.getFlowName());
            exeInstanceMap.put("rule_engine_current_version_id", this.getFlowCurrentVersionId());
            exeInstanceMap.put("execute_input", originalMsg.toString());
            exeInstanceMap.put("execute_status", EnumExecuteStatus.RUNNING.getCode());
            exeInstanceMap.put("execute_start_time", DateUtil.formatCurrentDateTime("yyyy-MM-dd HH:mm:ss.SSS"));
            // 执行耗时，毫秒
            exeInstanceMap.put("execute_spend_millis", 0);
            props.put("__instance", exeInstanceMap);
        }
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
        // Uses the same "flowId_versionId" form as the catch node, for example "f1_v3".
        return this.getFlowId() + "_" + this.getFlowCurrentVersionId();
    }

    // Getters and Setters

    public List<String> getScope() {
        return scope;
    }
}
