/*
 * Public-field settings for the target server: connection and credentials, reporting cycle,
 * protocol and integration versions, platform login with auto-register entries, and local cache
 * limits. Primitive fields default to false or 0 when unset, while the Integer fields stay null.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.List;

public class TargetServerConfig {
    public String ClassType;
    public boolean Enable;
    public String MqttServer;
    public int MqttPort;
    public String MqttAccount;
    public String MqttPassword;
    public String MqttID;
    public int CycleTime;
    public String Description;

    /**
     * 设备SN码
     */
    public String Reporter;
    /**
     * 组织tenantId
     */
    public String TenantId;
    /**
     * 网关标识  用于网关上报
     */
    public String GatewaySN;
    /**
     * 1.0为旧协议  2.0为新协议
     */
    public Integer MqttVersion;
    /**
     * 1.0为册无感直连 2.0为设备直连 3.0为解析服务直连
     */
    public Integer IOTVersion;



    // 平台直连
    public String IotAccount;
    public String IotPwd;
    public Integer LoginMode;
    public List<AutoRegisterModel> AutoRegisterModels;
    
    //缓存配置
    public Integer ValidDays;
    public Integer CacheSize;
    public Integer MaxCacheDiskRate;
}
