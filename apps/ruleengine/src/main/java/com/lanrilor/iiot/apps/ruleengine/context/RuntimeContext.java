/*
 * Holds the state a rule-engine run needs (storage manager, Meta, Flow, execution-instance map and
 * current node). It turns each shared-variable read or write into a key scoped by flow id, by
 * tenant id, or by flow id plus instance id, then hands it to the matching storage from
 * SharedVarStorageManager. Writes store strings: maps and lists become JSON through fastjson, and
 * other values use toString. Callers must supply the storage manager before any shared-variable
 * call, and the Flow before flow, env or instance calls; the instance scope also reads the "id"
 * entry of the execution-instance map.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎运行上下文
 */
public class RuntimeContext implements IRuntimeContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeContext.class);

    /**
     * Must be set by the constructor or the setter before any shared-variable call, since each of
     * those methods dereferences it.
     */
    private SharedVarStorageManager sharedVarStorageManager;

    private Meta meta;

    private Flow flow;

    /**
     * The caller's map reference is kept, not copied, so changes made through setExeInstanceProp
     * appear in the caller's map and the other way round.
     */
    private Map<String, Object> exeInstanceMap;

    private AbsNode currentNode;

    public RuntimeContext() {

    }

    public RuntimeContext(SharedVarStorageManager sharedVarStorageManager) {
        this.sharedVarStorageManager = sharedVarStorageManager;
    }

    @Override
    public void setSharedVarStorageManager(SharedVarStorageManager sharedVarStorageManager) {
        this.sharedVarStorageManager = sharedVarStorageManager;
    }

    @Override
    public SharedVarStorageManager getSharedVarStorageManager() {
        return this.sharedVarStorageManager;
    }

    /**
     * For example, flow id f1 and key count give f1:count, so the same key used in two flows does
     * not collide.
     */
    @Override
    public void setFlowSharedVar(String key, Object value) {
        String newKey = this.flow.getId() + ":" + key;
        String valueStr = "";
        // Maps and Lists go to JSON, so {a=1} is stored as {"a":1}; anything else goes through
        // toString, so 5 becomes "5" and a null value throws NullPointerException.
        if (value instanceof Map || value instanceof List) {
            valueStr = JSON.toJSONString(value);
        } else {
            valueStr = value.toString();
        }
        this.sharedVarStorageManager.getFlowSharedVarStorage().set(newKey, valueStr);
    }

    /**
     * Returns whatever the storage gives back for the prefixed key; this method does no JSON
     * parsing of its own.
     */
    @Override
    public Object getFlowSharedVar(String key) {
        String newKey = this.flow.getId() + ":" + key;
        return this.sharedVarStorageManager.getFlowSharedVarStorage().get(newKey);
    }

    /**
     * No prefix is added, so every flow and tenant using this key sees one value; this is the only
     * shared-variable setter that does not need a Flow.
     */
    @Override
    public void setGlobalSharedVar(String key, Object value) {
        String valueStr = "";
        if (value instanceof Map || value instanceof List) {
            valueStr = JSON.toJSONString(value);
        } else {
            valueStr = value.toString();
        }
        this.sharedVarStorageManager.getGlobalSharedVarStorage().set(key, valueStr);
    }

    @Override
    public Object getGlobalSharedVar(String key) {
        return this.sharedVarStorageManager.getGlobalSharedVarStorage().get(key);
    }

    /**
     * Tenant id t1 and key count give t1:count, which all flows of that tenant share.
     */
    @Override
    public void setEnvSharedVar(String key, Object value) {
        String newKey = this.flow.getTenantId() + ":" + key;
        String valueStr = "";
        if (value instanceof Map || value instanceof List) {
            valueStr = JSON.toJSONString(value);
        } else {
            valueStr = value.toString();
        }
        this.sharedVarStorageManager.getEnvSharedVarStorage().set(newKey, valueStr);
    }

    @Override
    public Object getEnvSharedVar(String key) {
        String newKey = this.flow.getTenantId() + ":" + key;
        return this.sharedVarStorageManager.getEnvSharedVarStorage().get(newKey);
    }

    @Override
    public void setInstSharedVar(String key, Object value) {
        // MapUtils.getString returns "" when the map is null or has no id entry, so the key
        // becomes f1::count and is shared by all such runs of flow f1; with id i9 it is
        // f1:i9:count.
        String instId = MapUtils.getString(exeInstanceMap, "id", "");
        String newKey = this.flow.getId() + ":" + instId + ":" + key;
        String valueStr = "";
        if (value instanceof Map || value instanceof List) {
            valueStr = JSON.toJSONString(value);
        } else {
            valueStr = value.toString();
        }
        this.sharedVarStorageManager.getInstSharedVarStorage().set(newKey, valueStr);

    }

    @Override
    public Object getInstSharedVar(String key) {
        // Builds the same key as setInstSharedVar, so the map's id entry must not change between
        // the write and the read.
        String instId = MapUtils.getString(exeInstanceMap, "id", "");
        String newKey = this.flow.getId() + ":" + instId + ":" + key;
        return this.sharedVarStorageManager.getInstSharedVarStorage().get(newKey);
    }

    @Override
    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    @Override
    public Meta getMeta() {
        return this.meta;
    }

    @Override
    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    @Override
    public Flow getFlow() {
        return this.flow;
    }

    @Override
    public void setExeInstanceMap(Map<String, Object> exeInstanceMap) {
        this.exeInstanceMap = exeInstanceMap;
    }

    @Override
    public Map<String, Object> getExeInstanceMap() {
        return exeInstanceMap;
    }

    /**
     * Writes into the caller's map, and throws NullPointerException if setExeInstanceMap has not
     * supplied a map first.
     */
    @Override
    public void setExeInstanceProp(String key, Object value) {
        this.exeInstanceMap.put(key, value);
    }

    @Override
    public Object getExeInstanceProp(String key) {
        return this.exeInstanceMap.get(key);
    }

    /**
     * Not part of IRuntimeContext, so it is reachable only through the concrete type.
     */
    public void setCurrentNode(AbsNode node) {
        this.currentNode = node;
    }

    public AbsNode getCurrentNode() {
        return currentNode;
    }
}
