/*
 * Implements the flow runtime context by turning each shared-variable call into a string key and
 * string value for the matching scope storage from SharedVarStorageManager. Keys join the scope
 * identifiers and variable name with colons, and the scope prefix is added later by the backing
 * store. Map and List values are written as fastjson JSON, other values through toString, and
 * getters return the stored String without parsing it back. A manager must be supplied, through
 * the constructor or setter, before any variable call.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Flow;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * flow运行上下文
 *
 */
public class RuntimeContext  implements IRuntimeContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeContext.class);
    /**
     * Stays null after the no-argument constructor; any variable call then throws
     * NullPointerException until the setter is used.
     */
    private SharedVarStorageManager sharedVarStorageManager;

   private Flow flow;
    public RuntimeContext() {

    }

    public RuntimeContext(SharedVarStorageManager sharedVarStorageManager) {
        this.sharedVarStorageManager = sharedVarStorageManager;
    }

    @Override
    public void setSharedVarStorageManager(SharedVarStorageManager sharedVarStorageManager) {
        this.sharedVarStorageManager=sharedVarStorageManager;
    }

    @Override
    public SharedVarStorageManager getSharedVarStorageManager() {
        return sharedVarStorageManager;
    }

    /**
     * 设置流程共享变量
     */
    @Override
    public void setFlowSharedVar(String flowId,String key, Object value) {
        // Example: flowId "f1" and key "count" give "f1:count", stored in Redis as
        // "iiot:ruleengine:flow:f1:count".
        String newKey = flowId + ":" + key;
        String valueStr = "";
        // Only Map and List become JSON; for example a List of 1 and 2 is stored as "[1,2]", while
        // a number 5 is stored as "5".
        if ((value instanceof Map) || (value instanceof List)) {
            valueStr = JSON.toJSONString(value);
        } else {
            // A null value throws NullPointerException here, before storage is reached.
            valueStr = value.toString();
        }
        sharedVarStorageManager.getFlowSharedVarStorage().set(newKey, valueStr);
    }

    /**
     * 获取流程共享变量
     */
    @Override
    public  Object getFlowSharedVar(String flowId,String key) {
        String newKey = flowId + ":" + key;
        // Returns the stored String, not the original object, so JSON written for a Map comes back
        // as text.
        return sharedVarStorageManager.getFlowSharedVarStorage().get(newKey);
    }

    /**
     * 设置全局共享变量
     */
    @Override
    public void setGlobalSharedVar(String key, Object value) {
        // Global keys get no extra qualifier, so one key name is shared by every flow.
        String valueStr = "";
        if ((value instanceof Map) || (value instanceof List)) {
            valueStr = JSON.toJSONString(value);
        } else {
            valueStr = value.toString();
        }
        sharedVarStorageManager.getGlobalSharedVarStorage().set(key, valueStr);
    }

    /**
     * 获取全局共享变量
     */
    @Override
    public Object getGlobalSharedVar(String key) {
        return sharedVarStorageManager.getGlobalSharedVarStorage().get(key);
    }

    /**
     * 设置环境变量
     */
    @Override
    public void setEnvSharedVar(String tenantId ,String key, Object value){
        // Scoped by tenant: tenant "t1" and key "host" give "t1:host" before the env prefix is
        // added.
        String newKey = tenantId +":"+key;
        String valueStr = "";
        if ((value instanceof Map) || (value instanceof List)) {
            valueStr = JSON.toJSONString(value);
        } else {
            valueStr = value.toString();
        }
        sharedVarStorageManager.getEnvSharedVarStorage().set(newKey, valueStr);
    }

    /**
     * 获取环境变量
     */
    @Override
    public Object getEnvSharedVar(String tenantId ,String key){
        String newKey = tenantId +":"+key;
        // Must build the key the same way as setEnvSharedVar or the lookup misses.
        return sharedVarStorageManager.getEnvSharedVarStorage().get(newKey);
    }
    /**
     * 设置实例共享变量
     */
    @Override
    public void setInstSharedVar(String flowId,String instId, String key, Object value) {
      // Example: flow "f1", instance "i2" and key "state" give "f1:i2:state", so each instance of
      // a flow has its own copy.
      String newKey = flowId+":"+instId+":"+key;
      String valueStr = "";
      if ((value instanceof Map) || (value instanceof List)) {
          valueStr = JSON.toJSONString(value);
      } else {
          valueStr = value.toString();
      }
        sharedVarStorageManager.getInstSharedVarStorage().set(newKey, valueStr);
    }

    /**
     * 获取实例共享变量
     */
    @Override
    public Object getInstSharedVar(String flowId,String instId, String key) {
        String newKey = flowId+":"+instId+":"+key;
        // Returns the stored String as is, or whatever the backend returns when the key is absent.
        return sharedVarStorageManager.getInstSharedVarStorage().get(newKey);
    }

    @Override
    public void setFlow(Flow flow) {
        this.flow =flow;
    }

    @Override
    public Flow getFlow() {
        return this.flow;
    }
}
