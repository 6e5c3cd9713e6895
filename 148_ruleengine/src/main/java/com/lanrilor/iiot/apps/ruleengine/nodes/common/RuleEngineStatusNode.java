/*
 * Listens for status changes of other nodes and forwards each accepted change downstream as a new
 * message carrying fill, text, shape, source-node details and a timestamp. The constructor reads
 * the "scope" setting and drops any listed node wired directly to this node. start caches this
 * instance in two static maps and registers it with the FlowNodeRegistry singleton, and stop
 * undoes both. shouldHandleStatusChange decides from the scope whether a change applies, while
 * onNodeStatusChange builds and forwards the message without rechecking scope. Building the
 * message reads the runtime context from the instance cached at start, so start must have run
 * first.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.FlowNodeRegistry;
import com.lanrilor.iiot.apps.ruleengine.common.IStatusListener;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.StatusChangeContext;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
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

/**
 * 规则引擎状态节点
 * <p>
 * 该节点用于监听和转发其他节点的状态变化。
 * 它可以配置监听特定节点或组的状态变化，并将状态数据转换为消息发送到下游节点。
 * </p>
 *
 */
public class RuleEngineStatusNode extends AbsNode implements IStatusListener {
    /**
     * 日志记录器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineStatusNode.class);
    /**
     * 监听范围配置
     * <ul>
     *   <li>null 或 空列表: 监听所有节点（局部全局）</li>
     *   <li>节点ID列表: 监听指定节点</li>
     *   <li>"group": 仅监听本组的节点</li>
     * </ul>
     */
    private Object scope;

    /**
     * 配置的节点列表全部被过滤掉时为true，此时不监听任何节点
     */
    private boolean scopeAllFiltered;
    
    /**
     * 流ID和节点ID到当前版本ID的映射缓存
     * key: {flowId}:{nodeId}
     * value: flowCurrentVersionId
     */
    private static final ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    
    /**
     * 流ID、版本ID和节点ID到节点实例的映射缓存
     * key: {flowId}:{flowCurrentVersionId}:{nodeId}
     * value: RuleEngineStatusNode实例
     */
    private static final ConcurrentHashMap<String, RuleEngineStatusNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    /**
     * 构造函数
     * <p>
     * 初始化状态监听配置，包括监听范围等
     * </p>
     *
     * @param ruleEngineNodeMap 规则引擎节点配置信息
     */
    public RuleEngineStatusNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        // With no settings map the scope becomes an empty list, which shouldHandleStatusChange
        // treats the same as listening to every node.
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        if (settings != null) {
            // 配置使用场景 scope: [nodeId, ...] | "group" | null
            Object scopeObj = MapUtils.getObject(settings, "scope");
            // Only a list scope is filtered; any other value, such as "group", null or another
            // string, is stored as it is.
            if (scopeObj instanceof List) {
                // 如果是节点列表，过滤掉直接连接的节点
                @SuppressWarnings("unchecked")
                List<String> scopeList = (List<String>) scopeObj;
                this.scope = filterDirectlyConnectedNodes(scopeList);
                // The flag separates "listed nodes were all removed" from "empty list means all":
                // for scope [A, B] with both A and B wired to this node, the filtered list is
                // empty and the flag is true, so nothing is heard instead of everything.
                this.scopeAllFiltered = CollUtil.isNotEmpty(scopeList) && CollUtil.isEmpty((List<?>) this.scope);
            } else {
                this.scope = scopeObj;
            }
        } else {
            this.scope = new ArrayList<>();
        }
    }

    /**
     * 过滤掉直接连接的节点
     * <p>
     * 根据规则：如果监听的节点直接连接到当前状态处理节点，则不处理
     * </p>
     *
     * @param scopeList 原始监听范围列表
     * @return 过滤后的监听范围列表
     */
    private List<String> filterDirectlyConnectedNodes(List<String> scopeList) {
        // A null or empty list is handed back unchanged rather than copied.
        if (CollUtil.isEmpty(scopeList)) {
            return scopeList;
        }
        
        // 获取当前节点直接连接的所有节点ID
        Set<String> directlyConnectedIds = new HashSet<>();
        // Collects the ids of every node on every output wire, as the wires stand when the
        // constructor runs.
        for (List<AbsNode> wire : this.getWires()) {
            for (AbsNode node : wire) {
                directlyConnectedIds.add(node.getId());
            }
        }
        
        // 过滤掉直接连接的节点
        List<String> filteredScope = new ArrayList<>();
        int filteredCount = 0;
        
        for (String nodeId : scopeList) {
            if (!directlyConnectedIds.contains(nodeId)) {
                filteredScope.add(nodeId);
            } else {
                filteredCount++;
            }
        }
        
        if (filteredCount > 0) {
            LOGGER.info("规则引擎【{}({})】节点【{}({})】过滤了【{}】个直接连接的节点",
                    getFlowName(), getFlowId(), getName(), getId(), filteredCount);
        }
        
        return filteredScope;
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node returns before it is cached or registered, so it never receives status
        // changes.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】状态节点【{}】未激活", getFlowName(), getName());
            return;
        }
        
        // 获取静态缓存key
        String shortKey = makeShortKey(getFlowId(), this.getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = makeFullKey(getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        
        // 如果版本变化，先移除当前key的映射
        if (currenVersionId != null && !currenVersionId.equals(this.getFlowCurrentVersionId())) {
            flowIdNodeId2NodeMap.remove(fullKey);
        }
        
        // 更新缓存
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, this.getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);
        
        // 注册状态监听器
        FlowNodeRegistry.getInstance().registerStatusListener(this);
        super.start();
    }

    @Override
    public void stop() {
        // 取消注册状态监听器
        FlowNodeRegistry.getInstance().unregisterStatusListener(this);
        
        // 清除缓存
        String shortKey = makeShortKey(getFlowId(), this.getId());
        String fullKey = makeFullKey(getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
        // The two-argument remove deletes the entry only while it still maps to this instance, so
        // stopping an old instance cannot evict a newer one stored under the same key; the
        // short-key removal above has no such check.
        flowIdNodeId2NodeMap.remove(fullKey, this);
        
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * Incoming messages pass through untouched; this node only emits messages built from status
     * changes.
     */
    @Override
    public Message processMessage(Message message) {
        // 不处理传入消息，直接返回原消息
        return message;
    }

    @Override
    public boolean shouldHandleStatusChange(StatusChangeContext statusContext) {
        // 防循环机制：如果已处理过，直接返回false
        if (statusContext.isHandled()) {
            return false;
        }
        if (scopeAllFiltered) {
            // 配置的节点均为直接连接的节点，不监听任何节点
            return false;
        }
        
        AbsNode sourceNode = statusContext.getSourceNode();
        // With no source node the change is accepted only for a null or empty-list scope; "group"
        // and a non-empty node list both reject it.
        if (sourceNode == null) {
            // 无法确定来源节点，根据配置决定
            return scope == null || (scope instanceof List && ((List<?>) scope).isEmpty());
        }
        
        // 检查是否应该监听此状态变化
        if (scope == null) {
            // null表示监听所有（局部全局）
            return true;
        } else if (scope instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> scopeList = (List<String>) scope;
            if (scopeList.isEmpty()) {
                // 空列表也表示监听所有
                return true;
            }
            // 检查源节点ID是否在监听列表中
            return scopeList.contains(sourceNode.getId());
        } else if (scope instanceof String && "group".equals(scope)) {
            // 仅监听本组的节点
            String sourceGroupId = sourceNode.getGroupId();
            String thisGroupId = this.getGroupId();
            return sourceGroupId != null && ObjectUtil.equals(sourceGroupId, thisGroupId);
        }
        // Any other scope value, such as a string other than "group", rejects every change.
        return false;
    }

    @Override
    public boolean onNodeStatusChange(StatusChangeContext statusContext) {
        try {
            // 构建状态消息
            Message statusMessage = buildStatusMessage(statusContext);
            
            // 处理状态消息（转发到下游节点）
            if (ObjectUtil.isNotEmpty(statusMessage)) {
                // Forwarding goes through the base class's onMessage, so it reaches the nodes on
                // this node's wires.
                super.onMessage(statusMessage);
            }
            
            // 标记为已处理，防止循环
            statusContext.markAsHandled();
            
            return true;
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息异常", 
                    getFlowName(), getFlowId(), getName(), getId(), e);
            // The error is logged and then rethrown wrapped in an AppException, so the caller sees
            // the failure.
            throw new AppException(
                    "规则引擎【%s(%s)】节点【%s(%s)】处理消息异常", 
                    getFlowName(), getFlowId(), getName(), getId(), e);
        }
    }
    
    /**
     * 构建状态消息
     *
     * @param statusContext 状态变化上下文
     * @return 状态消息对象
     */
    private Message buildStatusMessage(StatusChangeContext statusContext) {
        // 获取源节点信息
        AbsNode sourceNode = statusContext.getSourceNode();
        // The runtime context comes from the instance cached under this flow, version and node id,
        // not from the current object.
        RuleEngineStatusNode statusNode = flowIdNodeId2NodeMap.get(makeFullKey(getFlowId(), this.getFlowCurrentVersionId(), this.getId()));
        // 构建消息，无来源节点时使用当前流ID
        String messageFlowId = sourceNode != null ? sourceNode.getFlowId() : getFlowId();
        Message statusMessage = new Message(messageFlowId, EnumDataType.TEXT, "status处理状态变化信息", statusNode.getRuntimeContext());
        Map<String, Object> statusInfo = new HashMap<>();
        
        // 基本状态信息
        Map<String, Object> basicStatus = new HashMap<>();
        basicStatus.put("fill", statusContext.getFill());
        basicStatus.put("text", statusContext.getText());
        basicStatus.put("shape", statusContext.getShape());
        
        // 源节点信息
        if (sourceNode != null) {
            Map<String, Object> sourceInfo = new HashMap<>();
            sourceInfo.put("id", sourceNode.getId());
            sourceInfo.put("type", sourceNode.getType());
            sourceInfo.put("name", sourceNode.getName());
            sourceInfo.put("flowId", sourceNode.getFlowId());
            sourceInfo.put("groupId", sourceNode.getGroupId());
            basicStatus.put("source", sourceInfo);
        }
        // 时间信息
        basicStatus.put("timestamp", statusContext.getTimestamp().getTime());
        statusInfo.put("status", basicStatus);
        // 设置消息属性
        Map<String, Object> props = statusMessage.getProps();
        // The resulting props entry is status = {type: JSON code, data: {status: {fill, text,
        // shape, source?, timestamp}}}, where source appears only when the source node is known;
        // the map is built with the double-brace anonymous-subclass idiom.
        props.put("status", new HashMap<String, Object>() {
            {
                put("type", EnumDataType.JSON.getCode());
                put("data", statusInfo);
            }
        });
        statusMessage.setProps(props);
        return statusMessage;
    }

    public static String makeShortKey(String flowId, String nodeId) {
        // For flow "f1" and node "n2" the short key is "f1:n2".
        return flowId + ":" + nodeId;
    }
    
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        // For flow "f1", version "v3" and node "n2" the full key is "f1:v3:n2".
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }
    
    // ========== IStatusListener 接口实现 ==========
    
    @Override
    public Object getStatusScope() {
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
        // Flow id and version are joined with an underscore, for example "f1_v3", so each running
        // version is a distinct listener flow.
        return this.getFlowId() + "_" + this.getFlowCurrentVersionId();
    }
}
