/*
 * Wraps another storage, gives it the global namespace prefix in the constructor, and forwards
 * set, get and del untouched.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全局变量代理持久化实例
 *
 */
public class ProxyGlobalSharedVarStorage extends AbsSharedVarStorage{
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyGlobalSharedVarStorage.class);
    private final AbsSharedVarStorage storage;
    /**
     * A null storage throws RuleEngineException; otherwise the wrapped store's prefix is replaced,
     * and getKeyPrefix on this proxy still returns null.
     */
    public ProxyGlobalSharedVarStorage(AbsSharedVarStorage storage){
        if(storage == null){
            throw new RuleEngineException("ProxyGlobalSharedVarStorage代理实例需非空");
        }
        this.storage = storage;
        this.storage.setKeyPrefix("iiot:ruleengine:global");
    }
    @Override
    public void set(String key, String value) {
        storage.set(key,value);
    }

    @Override
    public String get(String key) {
        return storage.get(key);
    }

    @Override
    public void del(String key) {
        storage.del(key);
    }
}
