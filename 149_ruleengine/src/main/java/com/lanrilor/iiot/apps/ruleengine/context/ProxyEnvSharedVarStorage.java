/*
 * Wraps another storage, stamps it with the env namespace prefix once at construction, then
 * forwards set, get and del to it unchanged.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyEnvSharedVarStorage extends AbsSharedVarStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyEnvSharedVarStorage.class);
    private final AbsSharedVarStorage storage;
    /**
     * Rejects null with RuleEngineException. The prefix is set on the wrapped instance and
     * overwrites any prefix it had, while this proxy's own prefix stays null.
     */
    public ProxyEnvSharedVarStorage(AbsSharedVarStorage storage){
        if(storage == null){
            throw new RuleEngineException("ProxyEnvSharedVarContext代理实例需非空");
        }
        this.storage = storage;
        this.storage.setKeyPrefix("iiot:ruleengine:env");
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
