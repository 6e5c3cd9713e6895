/*
 * Holds one rule chain: its fixed identity and retry settings, a status that can change, its node
 * list, its status listeners and a map of extra values. setStatus stores the new status and then
 * reports it to every registered IFlowListener. clone builds an independent copy: each node is
 * cloned, listeners are carried over by reference into a new list, and extension entries are
 * copied into a new map.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFinalFailExecuteStrategy;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFlowStatus;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 规则链
 */
public class Flow implements Cloneable {

    /**
     * 主键id
     */
    private final String id;

    /**
     * 名称
     */
    private final String name;

    /**
     * 描述
     */
    private final String description;

    /**
     * 版本号
     */
    private final Long version;

    /**
     * 版本id
     */
    private final String currentVersionId;

    /**
     * 是否激活
     */
    private final Boolean isActive;

    /**
     * 租户id
     */
    private final String tenantId;

    /**
     * 状态
     */
    private EnumFlowStatus status;

    /**
     * 最多失败重试的次数
     */
    private final Integer failAttemptCnt;

    /**
     * 失败重试间隔
     */
    private final Integer failAttemptInterval;

    /**
     * 最后失败要执行节点的策略
     */
    private EnumFinalFailExecuteStrategy finalFailExecuteStrategy;

    /**
     * 节点
     */
    private List<AbsNode> nodes;

    /**
     * 流程监听器
     */
    private List<IFlowListener> flowListeners;

    /**
     * 扩展信息
     */
    private Map<String, Object> extensions;

    /**
     * Starts with empty node and listener lists, so nodes and listeners are added after
     * construction.
     */
    public Flow(String id, String name, String description, Long version, String currentVersionId, Boolean isActive,
                String tenantId, EnumFlowStatus status, Integer failAttemptCnt, Integer failAttemptInterval,
                EnumFinalFailExecuteStrategy finalFailExecuteStrategy) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.currentVersionId = currentVersionId;
        this.isActive = isActive;
        this.tenantId = tenantId;
        this.status = status;
        this.failAttemptCnt = failAttemptCnt;
        this.failAttemptInterval = failAttemptInterval;
        this.finalFailExecuteStrategy = finalFailExecuteStrategy;
        this.nodes = new ArrayList<>();
        this.flowListeners = new LinkedList<>();
        this.extensions = new ConcurrentHashMap<>();
    }

    /**
     * Keeps the given node list itself, not a copy, so later changes the caller makes to that list
     * show up in this flow.
     */
    public Flow(String id, String name, String description, Long version, String currentVersionId, Boolean isActive,
                String tenantId, EnumFlowStatus status, Integer failAttemptCnt, Integer failAttemptInterval,
                EnumFinalFailExecuteStrategy finalFailExecuteStrategy,
                List<AbsNode> nodes) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.currentVersionId = currentVersionId;
        this.isActive = isActive;
        this.tenantId = tenantId;
        this.status = status;
        this.failAttemptCnt = failAttemptCnt;
        this.failAttemptInterval = failAttemptInterval;
        this.finalFailExecuteStrategy = finalFailExecuteStrategy;
        this.nodes = nodes;
        this.flowListeners = new LinkedList<>();
        this.extensions = new ConcurrentHashMap<>();
    }

    /**
     * Keeps both given lists by reference. setStatus walks the listener list, so it must not be
     * null.
     */
    public Flow(String id, String name, String description, Long version, String currentVersionId, Boolean isActive,
                String tenantId, EnumFlowStatus status, Integer failAttemptCnt, Integer failAttemptInterval,
                EnumFinalFailExecuteStrategy finalFailExecuteStrategy,
                List<AbsNode> nodes,
                List<IFlowListener> flowListeners) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.currentVersionId = currentVersionId;
        this.isActive = isActive;
        this.tenantId = tenantId;
        this.status = status;
        this.failAttemptCnt = failAttemptCnt;
        this.failAttemptInterval = failAttemptInterval;
        this.finalFailExecuteStrategy = finalFailExecuteStrategy;
        this.nodes = nodes;
        this.flowListeners = flowListeners;
        this.extensions = new ConcurrentHashMap<>();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getVersion() {
        return version;
    }

    public String getCurrentVersionId() {
        return currentVersionId;
    }

    public Boolean getActive() {
        return isActive;
    }

    public EnumFlowStatus getStatus() {
        return status;
    }

    public void setStatus(EnumFlowStatus status) {
        this.status = status;
        // The field is set before listeners run, so a listener that calls getStatus sees the new
        // value. Listeners run in list order, and one that throws stops the ones after it.
        for (IFlowListener flowListener : flowListeners) {
            flowListener.onFlowStatusChanged(status);
        }
    }

    public List<AbsNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<AbsNode> nodes) {
        this.nodes = nodes;
    }

    public List<IFlowListener> getFlowListeners() {
        return flowListeners;
    }

    /**
     * The default LinkedList accepts duplicates, so a listener added twice is notified twice on
     * each status change.
     */
    public void addFlowListener(IFlowListener flowListener) {
        this.flowListeners.add(flowListener);
    }

    /**
     * Removes only the first matching entry. A listener that was added twice stays registered
     * once.
     */
    public void removeFlowListener(IFlowListener flowListener) {
        this.flowListeners.remove(flowListener);
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public void setExtensions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    /**
     * With the default ConcurrentHashMap, a null key throws NullPointerException instead of
     * returning null.
     */
    public Object getExtension(String key) {
        return this.extensions.get(key);
    }

    /**
     * The default ConcurrentHashMap rejects null keys and values. A map passed to setExtensions
     * may behave differently.
     */
    public void setExtension(String key, Object value) {
        this.extensions.put(key, value);
    }

    public String getTenantId() {
        return tenantId;
    }

    @Override
    public Flow clone() {
        try {
            Flow flowCloned = (Flow) super.clone();

            // 浅拷贝共享集合，克隆体需使用独立的节点和监听器列表
            flowCloned.nodes = new ArrayList<>();
            flowCloned.flowListeners = new LinkedList<>();
            flowCloned.extensions = new ConcurrentHashMap<>();

            // This runs while the clone's listener list is still empty, so no listener is notified
            // of the copied status. If listeners were copied first, each one would get a
            // status-change event for the clone.
            flowCloned.setStatus(status);

            // Each node is cloned, so the copy can hold its own node state. An empty or null node
            // list leaves the clone with no nodes.
            if (CollectionUtils.isNotEmpty(nodes)) {
                for (AbsNode node : nodes) {
                    flowCloned.getNodes().add(node.clone());
                }
            }

            // Listener objects are shared. A status change on either flow notifies the same
            // listener instances.
            if (CollectionUtils.isNotEmpty(flowListeners)) {
                for (IFlowListener flowListener : flowListeners) {
                    flowCloned.getFlowListeners().add(flowListener);
                }
            }

            // Only the map entries are copied. The value objects themselves are shared by both
            // flows.
            if (MapUtils.isNotEmpty(extensions)) {
                // The clone holds its own extensions map, so putAll copies the entries into it and
                // later changes on either flow stay separate.
                flowCloned.getExtensions().putAll(new HashMap<>(extensions));
            }

            return flowCloned;
        } catch (Exception e) {
            // Any failure, such as an exception from a node's clone, is wrapped in the project's
            // own CloneNotSupportedException.
            throw new com.lanrilor.iiot.apps.ruleengine.common.exception.CloneNotSupportedException("克隆【Flow】实例发生异常", e);
        }
    }

}
