package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.List;

/**
 * 生成物联边缘配置实体（对一物联边缘SMDC）
 */
public class TargetServerConfig {
    /**
     * 类型 SMDC配置：MqttSetting
     */
    public String ClassType;

    /**
     * 是否启用
     */
    public boolean Enable;

    /**
     * SMDC设备标记
     */
    public String GatewaySN;

    /**
     * SMDC设备SN 默认与SMDC设备标记一致
     */
    public String Reporter;

    /**
     * MqttServer地址
     */
    public String MqttServer;

    /**
     * MqttServer端口;
     */
    public int MqttPort;

    /**
     * Mqtt连接登录用户名
     */
    public String MqttAccount;

    /**
     * Mqtt连接登录用户密码
     */
    public String MqttPassword;

    /**
     * Mqtt连接ID: 即SMDC设备标记
     */
    public String MqttID;

    /**
     * 上报周期/发布属性报文周期(单位:ms) 推荐配置: 2S~5S
     */
    public int CycleTime;

    /**
     * Mqtt订阅的主题 默认 ： “#”
     */
    public String Description;

    /**
     * 自动注册用社区账号
     */
    public String IotAccount;

    /**
     * 自动注册用社区账号密码
     */
    public String IotPwd;

    /**
     * 登录模式 1-RSA 2-MD5
     */
    public Integer LoginMode;

    /**
     * 注册模块功能设备MQTT通信版本 0-V3.1 1-V5
     */
    public Integer MqttVersion;

    /**
     * 注册模块功能设备物联云版本 0-V2 1-V3
     */
    public Integer IOTVersion;

    /**
     * 自动注册或更新设备信息
     */
    public List<AutoRegisterModel> AutoRegisterModels;
}
