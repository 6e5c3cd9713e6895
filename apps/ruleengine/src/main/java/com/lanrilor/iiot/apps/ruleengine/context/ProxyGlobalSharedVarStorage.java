/*
 * Wraps another storage for the global scope. The constructor refuses a null target and gives it
 * the key prefix iiot:ruleengine:global. Each method delegates without change, so key building and
 * value encoding stay in the wrapped storage.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyGlobalSharedVarStorage extends AbsSharedVarStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyGlobalSharedVarStorage.class);

    private final AbsSharedVarStorage storage;

    public ProxyGlobalSharedVarStorage(AbsSharedVarStorage storage) {
        if (storage == null) {
            throw new RuleEngineException("ProxyGlobalSharedVarStorage代理实例需非空");
        }
        this.storage = storage;
        // The prefix lives on the wrapped instance, not on this proxy; calling setKeyPrefix on the
        // proxy afterwards does not reach the storage that holds the data.
        this.storage.setKeyPrefix("iiot:ruleengine:global");
    }


    @Override
    public void set(String key, Object value) {
        this.storage.set(key, value);
    }

    @Override
    public void setWithExpire(String key, Object value, Long keyExpireSeconds) {
        this.storage.setWithExpire(key, value, keyExpireSeconds);
    }

    @Override
    public Object get(String key) {
        return this.storage.get(key);
    }

    @Override
    public void del(String key) {
        this.storage.del(key);
    }

    @Override
    public void setWithValueType(String key, Object value, String valueType) {
        this.storage.setWithValueType(key, value, valueType);
    }
}
