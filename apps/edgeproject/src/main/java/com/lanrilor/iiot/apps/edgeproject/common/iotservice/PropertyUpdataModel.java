package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.List;

/**
 * 设备与数据点信息更新
 */
public class PropertyUpdataModel {

    /**
     * 需要覆盖设备原数据的设备ID
     */
    public String Id;
    /**
     * 覆盖填入原数据的设备名称
     */
    public String Name;
    /**
     * 覆盖填入原数据的设备标识
     */
    public String Mark;
    /**
     * 数据点信息存在更改的数据点
     */
    public List<Property> Properties;
}
