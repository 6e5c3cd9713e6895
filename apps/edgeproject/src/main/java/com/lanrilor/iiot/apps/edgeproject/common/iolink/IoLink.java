/*
 * Holds one IO master link: its name, description, device groups, the devices on it and a class
 * type string.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iolink;

import java.util.List;

/**
 * IO主站
 */
public class IoLink {
    /***
     * 物联链路名字 例第56栋物联管理系统
     */
    public String Name; 
    /**
     * 链路描述
     */
    public String Description;
    /**
     * 链路所属DEVICE分组
     */
    public List<DeviceGroup> DeviceGroupNames;
    public List<Device> Devices;
    public String ClassType;
}
