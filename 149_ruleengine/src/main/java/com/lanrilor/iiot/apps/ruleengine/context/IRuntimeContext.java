package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.Flow;

/**
 * Declares the flow runtime context: access to the storage manager, the current Flow, and get/set
 * pairs for variables at four scopes, where every scope except global takes extra identifiers that
 * qualify the key.
 */
public interface IRuntimeContext {

    public void setSharedVarStorageManager(SharedVarStorageManager manager);
    public SharedVarStorageManager getSharedVarStorageManager();

    public void setFlowSharedVar(String flow,String key,Object value);

    public Object getFlowSharedVar(String flow,String key);

    public void setGlobalSharedVar(String key,Object value);

    public Object getGlobalSharedVar(String key);

    /**
     * RuntimeContext uses this first argument as a tenant id when building the key.
     */
    public void setEnvSharedVar(String flow,String key,Object value);

    public Object getEnvSharedVar(String flow,String key);

    public void setInstSharedVar(String flow,String inst,String key,Object value);

    public Object getInstSharedVar(String flow,String inst,String key);

    public void setFlow(Flow flow);

    public Flow getFlow();
}
