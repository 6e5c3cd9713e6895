package com.lanrilor.iiot.apps.access.common.enums;

/**
 * 网关懒加载状态
 */
public enum GatewayLazyStatusEnums {
    INIT("init"),
    FINISHED("finished");

    /**
     * getStatus returns the lowercase text, which differs from name() (INIT vs init).
     */
    private final String status;

    GatewayLazyStatusEnums(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
