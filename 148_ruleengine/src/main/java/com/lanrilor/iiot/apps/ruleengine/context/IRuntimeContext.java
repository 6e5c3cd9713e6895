/*
 * Declares the state one rule-engine run exposes to its nodes. It holds a storage manager plus
 * get/set pairs for shared variables in four scopes: flow, global, env and inst. It also carries
 * the engine Meta, the Flow being run, a map of per-execution properties with single-key access,
 * and the AbsNode currently executing. It has no logic of its own, and each setter is paired with
 * a getter for the same value.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;

import java.util.Map;

public interface IRuntimeContext {
    void setSharedVarStorageManager(SharedVarStorageManager storageManager);

    SharedVarStorageManager getSharedVarStorageManager();

    void setFlowSharedVar(String key, Object value);

    Object getFlowSharedVar(String key);

    void setGlobalSharedVar(String key, Object value);

    Object getGlobalSharedVar(String key);

    void setEnvSharedVar(String key, Object value);

    Object getEnvSharedVar(String key);

    void setInstSharedVar(String key, Object value);

    Object getInstSharedVar(String key);

    void setMeta(Meta meta);

    Meta getMeta();

    void setFlow(Flow flow);

    Flow getFlow();

    void setExeInstanceMap(Map<String, Object> exeInstanceMap);

    Map<String, Object> getExeInstanceMap();

    void setExeInstanceProp(String key, Object value);

    Object getExeInstanceProp(String key);

    void setCurrentNode(AbsNode currentNode);

    AbsNode getCurrentNode();
}
