package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

/**
 * 自动注册
 */
public class AutoRegisterModel {
    /**
     * 注册类型 设备类型，1：SMDC  2：IO设备  3：TAG设备
     */
    public String DeviceType;
    /**
     * SMDC或IO 节点号
     */
    public String DeviceNode;
    /**
     * TAG 标记
     */
    public String Mark;
    /**
     * ioLink设备用
     */
    public String Account;
    /**
     * ioLink设备用
     */
    public String Password;
    /**
     *  Tag用 设备标记绑定属性时匹配规则  1:前缀匹配 2:后缀匹配 3:全字段匹配
     */
    public String MatchMode;
    /**
     * iotag用 所属分组名称
     */
    public String Group;
    /**
     * iotag用 所属物联链路
     */
    public String Link;
    /**
     * iotag（物联机）标记(工程拷贝编码)  设备注册为功能设备时所匹配的规则
     */
    public String LinkMark;
}
