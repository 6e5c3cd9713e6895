/*
 * Wraps another storage for the flow scope. A null target is rejected, and the target's key prefix
 * is set to iiot:ruleengine:flow. All five operations then forward unchanged, so the wrapped
 * storage builds the full keys.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyFlowSharedVarStorage extends AbsSharedVarStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyFlowSharedVarStorage.class);

    private final AbsSharedVarStorage storage;

    public ProxyFlowSharedVarStorage(AbsSharedVarStorage storage) {
        if (storage == null) {
            throw new RuleEngineException("ProxyFlowContext代理实例需非空");
        }
        this.storage = storage;
        // Replaces whatever prefix the wrapped instance had, so that instance should not be shared
        // with another scope's proxy, or keys from both scopes would use one prefix.
        this.storage.setKeyPrefix("iiot:ruleengine:flow");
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
