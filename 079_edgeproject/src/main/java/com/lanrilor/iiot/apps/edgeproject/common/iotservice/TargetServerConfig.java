package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.List;

/**
 * Plain holder of public fields for one target server connection. Nothing is checked here, so any
 * field may be null or zero until a caller fills it.
 */
public class TargetServerConfig {   
    //通信适配器编号
    public String ClassType;
    //是否启用通信适配器
    public boolean Enable;
    //网关信息 
    public String GatewaySN;
    //发布者信息
    public String Reporter;
    //云平台Mqtt服务器地址 
    public String MqttServer;
    //云平台Mqtt服务器端口号
    public int MqttPort;
    //通信连接Mqtt服务器帐号 
    public String MqttAccount;
    //通信连接Mqtt服务器密码 
    public String MqttPassword;
    //客户端标识ID
    public String MqttID;
    //通信周期时间
    public int CycleTime;
    //连接描述信息 
    public String Description;
    //平台帐号
    public String IotAccount;
    //平台密码
    public String IotPwd;
    //登录类型
    public String LoginMode;
    //自动注册模型
    public List<AutoRegisterModel> AutoRegisterModels;
}
