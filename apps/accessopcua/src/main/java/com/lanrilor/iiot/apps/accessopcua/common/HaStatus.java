package com.lanrilor.iiot.apps.accessopcua.common;

/**
 * 切换HA模式状态
 */
public class HaStatus {
    public String serviceName; // 服务名称
    public String status; // 服务状态
    /**
     * Timestamp of the status; its unit is set by whoever writes it.
     */
    public long ts; // 时间戳
    public String replica_name; // 容器名
}
