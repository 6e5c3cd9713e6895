/*
 * Enumerates device statuses (online, offline, not activated, disabled) with integer codes and
 * labels; of turns a stored code into a constant.
 */
package com.lanrilor.iiot.apps.thing.common.enums;

import java.util.Objects;

/**
 * 设备状态 eunm
 *
 */
public enum DeviceStatusEnums {
    /**
     * 在线
     */
    ONLINE(1, "在线"),
    /**
     * 离线
     */
    OFFLINE(2, "离线"),
    /**
     * 未激活
     */
    NOT_ACTIVE(3, "未激活"),
    /**
     * 停用
     */
    DISABLE(4, "停用"),
    /**
     * 未知
     */
    NULL(999, "未知");

    /**
     * The stored integer code; 999 marks the unknown status.
     */
    private final Integer value;
    private final String label;

    /**
     * Null or unlisted codes give NULL rather than null; e.g. of(4) is DISABLE and of(0) is NULL.
     */
    public static DeviceStatusEnums of(Integer status) {
        if (Objects.isNull(status)) {
            return DeviceStatusEnums.NULL;
        }
        DeviceStatusEnums[] values = DeviceStatusEnums.values();
        for (DeviceStatusEnums st : values) {
            if (st.value.equals(status)) {
                return st;
            }
        }
        return NULL;
    }

    public Integer getV() {
        return value;
    }

    public String getL() {
        return label;
    }

    DeviceStatusEnums(Integer value, String label) {
        this.value = value;
        this.label = label;
    }
}
