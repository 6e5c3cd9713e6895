/*
 * Wraps another storage, gives it the instance namespace prefix at construction, then passes set,
 * get and del straight through.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyInstSharedVarStorage  extends AbsSharedVarStorage{
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyInstSharedVarStorage.class);
    private final AbsSharedVarStorage storage;
    /**
     * The prefix lands on the wrapped store rather than on this proxy, so keys gain it only where
     * that store applies its own prefix.
     */
    public ProxyInstSharedVarStorage(AbsSharedVarStorage storage){
        if(storage == null){
            throw new RuleEngineException("ProxyInstContext代理实例需非空");
        }
        this.storage = storage;
        this.storage.setKeyPrefix("iiot:ruleengine:inst");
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
