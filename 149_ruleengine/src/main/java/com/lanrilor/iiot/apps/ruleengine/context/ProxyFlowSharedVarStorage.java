/*
 * Wraps another storage, gives it the flow namespace prefix when constructed, and forwards set,
 * get and del untouched.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyFlowSharedVarStorage extends AbsSharedVarStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyFlowSharedVarStorage.class);
    private final AbsSharedVarStorage storage;
    /**
     * setKeyPrefix changes the wrapped store itself, so handing one store to two proxies leaves it
     * with whichever prefix was set last.
     */
    public ProxyFlowSharedVarStorage(AbsSharedVarStorage storage){
        if(storage == null){
            throw new RuleEngineException("ProxyFlowContext代理实例需非空");
        }
        this.storage = storage;
        this.storage.setKeyPrefix("iiot:ruleengine:flow");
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
