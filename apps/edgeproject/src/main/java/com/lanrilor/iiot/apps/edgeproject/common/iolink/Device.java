package com.lanrilor.iiot.apps.edgeproject.common.iolink;

import java.util.List;

/**
 * IO DEVICE
 */
public class Device {
    /**
     * 分组名称,非必填
     */
    public String DeviceGroupName;

    /**
     * deviceTYPE 名称，例BloodPressureMonitor, Ohmeter, PowerMeter, PressureReader
     */
    public String ClassType;
    /**
     * 设备名称, 例1A1, 25B2,区域+编号,与EXCEL映射关系，用于找到通信包基准地址
     */
    public String Name;
    /**
     * 设备默认配置,如动态适配默认0
     */
    public String DefaultDevice;

    /**
     * Tag points under this device. Name above is what locates their base communication address.
     */
    public List<IoTag> IoTags;
}
