package com.lanrilor.iiot.apps.redis.common;

/**
 * Values of the config key redis.mode.
 */
public enum RedisModeEnum {
    SINGLE("single"),
    SENTINEL("sentinel"),
    CLUSTER("cluster");

    /**
     * This is the lowercase text as written under redis.mode, not the uppercase constant name.
     */
    private final String value;

    RedisModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
