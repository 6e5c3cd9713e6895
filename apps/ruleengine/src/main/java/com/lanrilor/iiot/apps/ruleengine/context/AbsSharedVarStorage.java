/*
 * Defines the key-value contract shared by the variable stores: set, set with an expiry in
 * seconds, get, delete, and set with a caller-given type label. It also holds a key prefix that
 * implementations may prepend to each key.
 */
package com.lanrilor.iiot.apps.ruleengine.context;

public abstract class AbsSharedVarStorage {

    private String keyPrefix;

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public abstract void set(String key, Object value);

    public abstract void setWithExpire(String key, Object value, Long keyExpireSeconds);

    public abstract Object get(String key);

    public abstract void del(String key);

    public abstract void setWithValueType(String key, Object value, String valueType);

}
