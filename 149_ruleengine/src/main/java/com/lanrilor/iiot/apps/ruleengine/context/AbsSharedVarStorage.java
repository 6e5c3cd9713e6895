/*
 * Defines the string key-value store that shared variables pass through; subclasses implement set,
 * get and del, and an optional key prefix lets one backend hold several namespaces side by side.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

/**
 * 共享全局变量
 *
 */
public abstract class AbsSharedVarStorage {
    /**
     * key前缀
     */
    private String keyPrefix;

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public String getKeyPrefix() {
        return this.keyPrefix;
    }

    /**
     * 缓存key-value到共享缓存中
     */
    public abstract void set(String key,String value);

    /**
     * 通过key从共享缓存中获取值
     */
    public abstract String get(String key);
    /**
     * 通过key从共享缓存中删除值
     */
    public abstract void del(String key);
}
