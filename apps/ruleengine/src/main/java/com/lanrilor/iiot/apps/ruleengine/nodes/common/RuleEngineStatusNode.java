/*
 * A rule-engine node that turns status changes of other nodes into messages and sends them on
 * through its own outputs. start() records the instance in two static maps keyed by flow, flow
 * version and node id, removes directly wired downstream nodes from a list scope, and registers
 * the node with FlowNodeRegistry as a status listener; stop() undoes these steps.
 * shouldHandleStatusChange decides from the scope whether a change concerns this node, and
 * onNodeStatusChange builds the status message, forwards it and marks the context handled.
 * Ordinary messages pass through processMessage unchanged.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.FlowNodeRegistry;
import com.lanrilor.iiot.apps.ruleengine.common.IStatusListener;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.StatusChangeContext;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.exception.AppException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineStatusNode extends AbsNode implements IStatusListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineStatusNode.class);

    /**
     * Holds the settings "scope" value as read: a list of node ids, the string "group", or
     * anything else (which matches nothing). It is an empty list without settings and null when
     * settings lack the key; both listen to every node.
     */
    private Object scope;

    /**
     * True when every node of a configured scope list is directly connected and filtered out; the
     * node then listens to no node.
     */
    private boolean scopeAllFiltered;

    /**
     * Maps "flowId:nodeId" to the flow version last started for that node; static, so it is shared
     * by every instance in the JVM.
     */
    private static final ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    /**
     * Maps "flowId:versionId:nodeId" to the running instance; buildStatusMessage reads its runtime
     * context from here.
     */
    private static final ConcurrentHashMap<String, RuleEngineStatusNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    public RuleEngineStatusNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        if (settings != null) {
            Object scopeObj = MapUtils.getObject(settings, "scope");
            // A scope list is filtered in start(), once the wires are set.
            this.scope = scopeObj;
        } else {
            this.scope = new ArrayList<>();
        }
    }

    /**
     * 过滤掉状态节点直接连接的节点，避免循环触发
     *
     * @param scopeList 原始作用域列表
     * @return 过滤后的作用域列表
     */
    private List<String> filterDirectlyConnectedNodes(List<String> scopeList) {
        // A null or empty list is returned as is, so an empty scope keeps its meaning of listening
        // to all nodes.
        if (CollUtil.isEmpty(scopeList)) {
            return scopeList;
        }

        // 收集该节点直接连接的所有下游节点ID
        Set<String> directlyConnectedIds = new HashSet<>();
        // Each wire is one output port holding a list of nodes; the ids of all ports are collected
        // together.
        for (List<AbsNode> wire : this.getWires()) {
            for (AbsNode node : wire) {
                directlyConnectedIds.add(node.getId());
            }
        }

        // 过滤掉这些直接连接的节点ID
        List<String> filteredScope = new ArrayList<>();
        int filteredCount = 0;
        // Example: scope [A, B, C] with B wired to this node gives [A, C] and filteredCount 1.
        for (String nodeId : scopeList) {
            if (!directlyConnectedIds.contains(nodeId)) {
                filteredScope.add(nodeId);
            } else {
                filteredCount++;
                LOGGER.info("status节点过滤掉直接连接的节点以避免循环: node={}, filteredId={}", this.getId(), nodeId);
            }
        }

        if (filteredCount > 0) {
            LOGGER.info("status节点过滤了{}个直接连接的节点: node={}", filteredCount, this.getId());
        }

        return filteredScope;
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node is neither put in the maps nor registered, so it receives no status
        // events.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】状态节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }

        // 节点初始化方面
        String shortKey = makeShortKey(this.getFlowId(), this.getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        // 如果当前配置的版本与缓存中不同，删除旧版本的实例对象
        String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        if (currenVersionId != null && !currenVersionId.equals(this.getFlowCurrentVersionId())) {
            flowIdNodeId2NodeMap.remove(fullKey);
        }
        // 保持flowId与flowCurrentVersionId的对应关系
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, this.getFlowCurrentVersionId());
        // 保存操作
        flowIdNodeId2NodeMap.put(fullKey, this);
        // Example: scope [B] with B wired gives an empty list and scopeAllFiltered true; without
        // the flag that empty list would mean listening to all nodes.
        if (this.scope instanceof List) {
            List<String> scopeList = (List<String>) this.scope;
            this.scope = filterDirectlyConnectedNodes(scopeList);
            this.scopeAllFiltered = CollUtil.isNotEmpty(scopeList) && CollUtil.isEmpty((List<?>) this.scope);
        }

        // 业务功能方面
        FlowNodeRegistry.getInstance().registerStatusListener(this);
        super.start();
    }

    @Override
    public void stop() {
        // Unregistering first stops new events from arriving while the map entries are removed.
        FlowNodeRegistry.getInstance().unregisterStatusListener(this);

        String shortKey = makeShortKey(this.getFlowId(), this.getId());
        String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        // 移除操作
        flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
        // The two-argument remove deletes the entry only while it still maps to this instance, so
        // another instance stored under the same key stays.
        flowIdNodeId2NodeMap.remove(fullKey, this);

        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        return message;
    }

    @Override
    public boolean shouldHandleStatusChange(StatusChangeContext statusContext) {
        // 如果事件已经被处理过，则不再处理
        if (statusContext.isHandled()) {
            return false;
        }
        // 配置的节点均为直接连接的节点时，不监听任何节点
        if (this.scopeAllFiltered) {
            return false;
        }

        AbsNode sourceNode = statusContext.getSourceNode();

        // 如果没有源节点且scope为空，则触发（全局监听）
        if (sourceNode == null) {
            // An event without a source is accepted only for a null or empty-list scope, not for
            // "group" or a non-empty list.
            return this.scope == null || (this.scope instanceof List && ((List<?>) this.scope).isEmpty());
        }

        // 如果没有scope，则监听所有节点的状态变化
        if (this.scope == null) {
            return true;
        }

        // 根据scope配置判断
        if (this.scope instanceof List) {
            // scope是节点ID列表
            List<String> scopeList = (List<String>) this.scope;
            if (scopeList.isEmpty()) {
                // 空列表表示监听所有节点
                return true;
            }
            // 只监听指定列表中的节点
            return scopeList.contains(sourceNode.getId());
        } else if (this.scope instanceof String && "group".equals(this.scope)) {
            // scope是"group"字符串，表示监听同组节点
            String sourceGroupId = sourceNode.getGroupId();
            String thisGroupId = this.getGroupId();

            // 只有同组时才触发
            return sourceGroupId != null && ObjectUtil.equals(sourceGroupId, thisGroupId);
        }

        // 默认不触发
        return false;
    }

    @Override
    public boolean onNodeStatusChange(StatusChangeContext statusContext) {
        try {
            // 构建状态消息
            Message statusMessage = buildStatusMessage(statusContext);
            if (ObjectUtil.isNotEmpty(statusMessage)) {
                super.onMessage(statusMessage);
            }
            // 标记事件为已处理
            statusContext.markAsHandled();
            LOGGER.info("status节点:【{}】成功处理状态变化事件", this.getFlowName() + "_" + this.getName());
            return true;
        } catch (Exception e) {
            LOGGER.error("status节点:【{}】处理状态变化事件时发生异常", this.getFlowName() + "_" + this.getName(), e);
            // The failure is logged and rethrown as AppException carrying the original cause.
            throw new AppException("status节点:【%s】处理状态变化事件时发生异常", this.getFlowName() + "_" + this.getName(), e);
        }
    }

    /**
     * 构建状态消息
     */
    private Message buildStatusMessage(StatusChangeContext statusContext) {
        AbsNode sourceNode = statusContext.getSourceNode();

        LOGGER.debug("status节点:【{}】开始处理状态变化事件: source={}",
                this.getFlowName() + "_" + this.getName(), sourceNode != null ? sourceNode.getId() : "null");

        RuleEngineStatusNode statusNode = flowIdNodeId2NodeMap.get(makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId()));

        // 构建消息内容
        Message statusMessage = new Message(sourceNode != null ? sourceNode.getFlowId() : this.getFlowId(),
                Message.EnumDataType.TEXT, "status处理状态变化信息", statusNode.getRuntimeContext());

        // 设置额外的状态信息属性
        Map<String, Object> statusInfo = new HashMap<>();

        Map<String, Object> basicStatus = new HashMap<>();
        basicStatus.put("fill", statusContext.getFill());
        basicStatus.put("text", statusContext.getText());
        basicStatus.put("shape", statusContext.getShape());

        // 如果有源节点，添加源节点信息
        if (sourceNode != null) {
            Map<String, Object> sourceInfo = new HashMap<>();
            sourceInfo.put("id", sourceNode.getId());
            sourceInfo.put("type", sourceNode.getType());
            sourceInfo.put("name", sourceNode.getName());
            sourceInfo.put("flowId", sourceNode.getFlowId());
            sourceInfo.put("groupId", sourceNode.getGroupId());

            basicStatus.put("source", sourceInfo);
        }

        // 添加时间戳
        basicStatus.put("timestamp", statusContext.getTimestamp().getTime());

        // 保存状态信息
        statusInfo.put("status", basicStatus);

        // The result is props "status" = {type: JSON code, data: {status: {fill, text, shape,
        // source?, timestamp}}}.
        Map<String, Object> props = statusMessage.getProps();
        props.put("status", new HashMap<String, Object>() {{
            put("type", Message.EnumDataType.JSON.getCode());
            put("data", statusInfo);
        }});
        statusMessage.setProps(props);

        return statusMessage;
    }

    public static String makeShortKey(String flowId, String nodeId) {
        return flowId + ":" + nodeId;
    }

    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }

    @Override
    public Object getStatusScope() {
        return this.scope;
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
        // The listener flow id joins flow id and version with "_", e.g. "f1_v2", unlike the ":"
        // used by the map keys.
        return this.getFlowId() + "_" + this.getFlowCurrentVersionId();
    }
}
