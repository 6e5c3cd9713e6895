package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.snest.engine.container.Meta;

import java.util.Map;

/**
 * 规则引擎运行上下文
 */
public interface IRuntimeContext {

    /**
     * The storage manager must be set before any shared-variable accessor is used.
     */
    void setSharedVarStorageManager(SharedVarStorageManager sharedVarStorageManager);

    SharedVarStorageManager getSharedVarStorageManager();


    /**
     * 设置流程内共享变量，此变量只在整个flow内共享，在整个流处理过程中传递
     *
     * @param key
     * @param value
     */
    void setFlowSharedVar(String key, Object value);

    /**
     * 获取流程内共享变量
     *
     * @param key
     * @return
     */
    Object getFlowSharedVar(String key);

    /**
     * 设置全局共享变量，此变量在全局处理数据上下文中共享
     *
     * @param key
     * @param value
     */
    void setGlobalSharedVar(String key, Object value);

    /**
     * 获取全局共享变量
     *
     * @param key
     * @return
     */
    Object getGlobalSharedVar(String key);

    /**
     * 设置环境共享变量，此变量在同一租户的flow间共享
     *
     * @param key
     * @param value
     */
    void setEnvSharedVar(String key, Object value);

    /**
     * 获取环境共享变量
     *
     * @param key
     * @return
     */
    Object getEnvSharedVar(String key);

    /**
     * 设置执行实例共享变量，此变量只在当前flow的一次执行实例内共享
     *
     * @param key
     * @param value
     */
    void setInstSharedVar(String key, Object value);

    /**
     * 获取执行实例共享变量
     *
     * @param key
     * @return
     */
    Object getInstSharedVar(String key);

    /**
     * Meta, flow and instance map are plain holders. Implementations dereference flow and the
     * instance map when building scoped keys and instance properties.
     */
    void setMeta(Meta meta);

    Meta getMeta();

    void setFlow(Flow flow);

    Flow getFlow();

    /**
     * The map receives writes through setExeInstanceProp, so it must be mutable.
     */
    void setExeInstanceMap(Map<String, Object> exeInstanceMap);

    Map<String, Object> getExeInstanceMap();

    void setExeInstanceProp(String key, Object value);

    Object getExeInstanceProp(String key);
}
