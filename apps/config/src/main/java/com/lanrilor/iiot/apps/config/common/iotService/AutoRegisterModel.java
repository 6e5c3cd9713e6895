package com.lanrilor.iiot.apps.config.common.iotService;

/**
 * Settings for automatically registering one device; every field is a plain public string.
 */
public class AutoRegisterModel {
    //类型
    public String DeviceType;
    //地址/名称
    public String DeviceNode;
    //串口地址/IP地址
    public String Mark;
    //串口标识
    public String LinkMark;
    //账号
    public String Account;
    //密码
    public String Password;
    //匹配模式
    public String MatchMode;
    //分组
    public String Group;

}
