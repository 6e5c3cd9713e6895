/*
 * Wraps another storage for the inst scope. A null target is rejected with RuleEngineException,
 * and the target's key prefix becomes iiot:ruleengine:inst. Every call forwards as is, leaving
 * prefixing and encoding to the wrapped storage.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyInstSharedVarStorage extends AbsSharedVarStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyInstSharedVarStorage.class);

    private final AbsSharedVarStorage storage;

    public ProxyInstSharedVarStorage(AbsSharedVarStorage storage) {
        if (storage == null) {
            throw new RuleEngineException("ProxyInstContext代理实例需非空");
        }
        this.storage = storage;
        // Setting the prefix mutates the wrapped object, so wrapping it again for another scope
        // would move these keys under that scope's prefix.
        this.storage.setKeyPrefix("iiot:ruleengine:inst");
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
