/*
 * Wraps another storage for the env scope. The constructor rejects a null target and sets the
 * target's key prefix to iiot:ruleengine:env. Every method then passes straight through, so the
 * prefixing happens inside the wrapped storage.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyEnvSharedVarStorage extends AbsSharedVarStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyEnvSharedVarStorage.class);

    private final AbsSharedVarStorage storage;

    public ProxyEnvSharedVarStorage(AbsSharedVarStorage storage) {
        if (storage == null) {
            throw new RuleEngineException("ProxyEnvSharedVarContext代理实例需非空");
        }
        this.storage = storage;
        // This overwrites any prefix already on the wrapped instance, so wrapping one instance in
        // two proxies leaves it with the prefix of the proxy built last.
        this.storage.setKeyPrefix("iiot:ruleengine:env");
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
