/*
 * Builds one storage per variable scope at construction, each a scope proxy around its own
 * RedisSharedVarStorage, and hands them out through the getters RuntimeContext calls. A separate
 * Redis store per scope is needed because each proxy writes its prefix onto the store it wraps, so
 * a shared store would leave every scope with the last prefix.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 共享变量缓存管理
 *
 */
public class SharedVarStorageManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SharedVarStorageManager.class);
    private final AbsSharedVarStorage globalSharedVarStorage;
    private final AbsSharedVarStorage flowSharedVarStorage;
    private final AbsSharedVarStorage envSharedVarStorage;
    private final AbsSharedVarStorage instSharedVarStorage;
    /**
     * The backend is fixed to Redis here; this class offers no way to choose
     * MemorySharedVarStorage.
     */
    public SharedVarStorageManager(){
        this.globalSharedVarStorage = new ProxyGlobalSharedVarStorage(new RedisSharedVarStorage());
        this.flowSharedVarStorage = new ProxyFlowSharedVarStorage(new RedisSharedVarStorage());
        this.envSharedVarStorage = new ProxyEnvSharedVarStorage(new RedisSharedVarStorage());
        this.instSharedVarStorage = new ProxyInstSharedVarStorage(new RedisSharedVarStorage());
    }
    public AbsSharedVarStorage getGlobalSharedVarStorage(){
        return this.globalSharedVarStorage;
    }
    public AbsSharedVarStorage getFlowSharedVarStorage(){
        return this.flowSharedVarStorage;
    }
    public AbsSharedVarStorage getEnvSharedVarStorage(){
        return this.envSharedVarStorage;
    }
    public AbsSharedVarStorage getInstSharedVarStorage(){
        return this.instSharedVarStorage;
    }
}
