/*
 * Carries the state of one rule-flow execution: metadata, the flow, the execution instance's
 * property map and the node currently running. It also scopes shared variables by prefixing their
 * keys before passing them to the four storages of a SharedVarStorageManager. Flow-scope keys get
 * the flow id, environment-scope keys the tenant id, and instance-scope keys the flow id plus the
 * instance map's "id". Global keys pass unchanged. Every setter treats a null value as a delete.
 * The storage manager, and the flow for every scope but global, must be set before any
 * shared-variable call, or it throws NullPointerException.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeContext implements IRuntimeContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeContext.class);

    private SharedVarStorageManager sharedVarStorageManager;

    private Meta meta;

    private Flow flow;

    /**
     * Besides arbitrary properties, its "id" entry names the instance in instance-scoped keys;
     * MapUtils yields "" when the map or that entry is absent.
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
        return sharedVarStorageManager;
    }

    @Override
    public void setFlowSharedVar(String key, Object value) {
        // Prefixing with the flow id keeps equal keys in different flows apart, e.g. flow "f1" and
        // key "count" give "f1:count".
        String newKey = flow.getId() + ":" + key;
        if (value == null) {
            sharedVarStorageManager.getFlowSharedVarStorage().del(newKey);
        } else {
            sharedVarStorageManager.getFlowSharedVarStorage().set(newKey, value);
        }
    }

    @Override
    public Object getFlowSharedVar(String key) {
        String newKey = flow.getId() + ":" + key;
        return sharedVarStorageManager.getFlowSharedVarStorage().get(newKey);
    }

    @Override
    public void setGlobalSharedVar(String key, Object value) {
        if (value == null) {
            sharedVarStorageManager.getGlobalSharedVarStorage().del(key);
        } else {
            sharedVarStorageManager.getGlobalSharedVarStorage().set( key, value);
        }
    }

    @Override
    public Object getGlobalSharedVar(String key) {
        return sharedVarStorageManager.getGlobalSharedVarStorage().get(key);
    }

    @Override
    public void setEnvSharedVar(String key, Object value) {
        // Environment scope keys on the tenant id, so all flows of one tenant read and write the
        // same values.
        String newKey = flow.getTenantId() + ":" + key;
        if (value == null) {
            sharedVarStorageManager.getEnvSharedVarStorage().del(newKey);
        } else {
            sharedVarStorageManager.getEnvSharedVarStorage().set( newKey, value);
        }
    }

    @Override
    public Object getEnvSharedVar(String key) {
        String newKey = flow.getTenantId() + ":" + key;
        return sharedVarStorageManager.getEnvSharedVarStorage().get(newKey);
    }

    @Override
    public void setInstSharedVar(String key, Object value) {
        String instId = MapUtils.getString(exeInstanceMap, "id", "");
        // With flow "f1", instance id "7" and key "count" the key is "f1:7:count"; without an id
        // it becomes "f1::count", shared by every instance of that flow lacking one.
        String newKey = flow.getId() + ":" + instId + ":" + key;
        if (value == null) {
            sharedVarStorageManager.getInstSharedVarStorage().del(newKey);
        } else {
            // instance variables expire after one hour
            sharedVarStorageManager.getInstSharedVarStorage().setWithExpire(newKey, value,3600L);
        }
    }

    @Override
    public Object getInstSharedVar(String key) {
        String instId = MapUtils.getString(exeInstanceMap, "id", "");
        String newKey = flow.getId() + ":" + instId + ":" + key;
        return sharedVarStorageManager.getInstSharedVarStorage().get(newKey);
    }

    @Override
    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    @Override
    public Meta getMeta() {
        return meta;
    }

    @Override
    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    @Override
    public Flow getFlow() {
        return flow;
    }

    @Override
    public void setExeInstanceMap(Map<String, Object> exeInstanceMap) {
        this.exeInstanceMap = exeInstanceMap;
    }

    @Override
    public Map<String, Object> getExeInstanceMap() {
        return exeInstanceMap;
    }

    @Override
    public void setExeInstanceProp(String key, Object value) {
        // Writes into the same map object passed to setExeInstanceMap, so a caller holding that
        // map sees the change; throws NullPointerException if no map was set.
        exeInstanceMap.put(key, value);
    }

    @Override
    public Object getExeInstanceProp(String key) {
        return exeInstanceMap.get(key);
    }

    @Override
    public void setCurrentNode(AbsNode node) {
        this.currentNode = node;
    }

    @Override
    public AbsNode getCurrentNode() {
        return currentNode;
    }
}
