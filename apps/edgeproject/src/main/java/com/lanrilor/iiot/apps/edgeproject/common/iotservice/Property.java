/*
 * Describes one function-device property: its Id and Name, the IO device tag it links to, how and
 * whether it is reported, the report conditions as string pairs, a serial number, and an extended
 * flag.
 */
package com.lanrilor.iiot.apps.edgeproject.common.iotservice;

import java.util.Map;

/**
 * 功能设备属性实体[普通及扩展存储]
 **/
public class Property {

    /**
     * 属性ID
     */
    public String Id;

    /**
     * 属性名称
     */
    public String Name;
    /**
     * 对应IOT_TAGI.LinkTag(IO设备标记)
     */
    public String LinkTag;


    public ReportMode ReportMode;

    /**
     * 是否上报
     */
    public Boolean IsReport;

    /**
     * 流水号记录
     */
    public Integer SerialNumber;

    /**
     * 上报条件
     */
    public Map<String, String> ReportCondition;

    /**
     * 是否为扩展属性
     */
    public Boolean isExtendedProperty;

    /**
     * 主键
     */
    public String getId() {
        return this.Id;
    }

}
