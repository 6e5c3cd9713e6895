/*
 * Holds the default settings for each built-in system variable, keyed by a custom property ID.
 * Each entry carries a tag name, initial value, range bounds as strings, a description and, for
 * some entries, a unit. isSmdcSysVariable tells whether an ID belongs to this table.
 * getDefaultValue turns one entry into a map of its non-blank settings plus its tag name. Each ID
 * appears once, so a lookup matches at most one constant.
 */
package com.lanrilor.iiot.apps.config.common.enums;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** 系统变量属性ID 旧系统默认配置 */
public enum SysVariableDefaultEnums {
    // 属性ID, 名称,  初始值,  最小值,  最大值，  描述,  单位
    sie_AlarmCount("sie_AlarmCount", "AlarmCount", "0", "0", "2147483647", "系统运行的报警数"),
    sie_AuthorizationStatus("sie_AuthorizationStatus", "AuthorizationStatus", "0", "0", "2", "系统授权状态, 0：未授权, 1：已授权, 2: 授权过期, 3: 非法操作, 4: 未知"),
    sie_CPULoad("sie_CPULoad", "CPULoad", "0", "0", "100", "CPU使用率", "%"),
    sie_DatabaseStatus("sie_DatabaseStatus", "DatabaseStatus", "0", "0", "15", "数据库状态(从低到高): 设备通讯(变量词典),报警;0:已断开 1:已连接"),
    sie_DeviceCount("sie_DeviceCount", "DeviceCount", "0", "0", "2147483647", "设备数量"),
    sie_DeviceRunCount("sie_DeviceRunCount", "DeviceRunCount", "0", "0", "2147483647", "设备通讯运行设备数"),
    sie_DeviceStandbyCount("sie_DeviceStandbyCount", "DeviceStandbyCount", "0", "0", "2147483647", "设备通讯待机设备数"),
    /**
     * Date-valued entries keep their initial value and bounds as date strings in the same format
     * as the DateTime limits in IoTagDataTypeEnums.
     */
    sie_ExpiryTime("sie_ExpiryTime", "ExpiryTime", "9999/12/31 23:59:59", "0001/1/1 0:00:00",  "9999/12/31 23:59:59",  "过期时间"),
    sie_GatewayAvailMemory("sie_GatewayAvailMemory", "GatewayAvailMemory", "0", "0", "100000", "服务器剩余可使用(M)", "M"),
    /**
     * All-empty defaults mean getDefaultValue returns only Description and Name for this entry.
     */
    sie_GatewayDiskInfo("sie_GatewayDiskInfo", "GatewayDiskInfo", "", "", "", "服务节点磁盘信息"),
    sie_GatewayMemory("sie_GatewayMemory", "GatewayMemory", "0", "0", "100000", "服务器总内存(M)", "M"),
    /**
     * The tag name ServiceMemoryRate does not follow the property ID suffix, so Name for
     * sie_GatewayMemoryRate is "ServiceMemoryRate".
     */
    sie_GatewayMemoryRate("sie_GatewayMemoryRate", "ServiceMemoryRate", "0", "0", "100", "服务内存占用百分比", "%"),
    sie_GatewayStartTime("sie_GatewayStartTime","GatewayStartTime",  "0001/1/1 0:00:00",  "0001/1/1 0:00:00",  "9999/12/31 23:59:59", "服务节点启动时间"),
    sie_Interval("sie_Interval", "Interval","-1",  "-1","2147483647",  "运行间隔"),
    sie_IOCount("sie_IOCount", "IOCount", "0", "0", "2147483647",  "系统运行的IO点数"),
    /**
     * The initial value is the string "False", not a boolean; with blank bounds, the map gets
     * InitValue, Description and Name only.
     */
    sie_IsRddcConnected("sie_IsRddcConnected","IsRddcConnected",  "False",  "",  "",  "冗余的主从机是否连接"),
    sie_MachineName("sie_MachineName", "MachineName",  "",  "",  "",  "服务节点名称"),
    sie_MachineType("sie_MachineType", "MachineType",  "",  "",  "",  "服务器物理类型，0:一般服务，1:eBox"),
    sie_MaxDeviceCount("sie_MaxDeviceCount", "MaxDeviceCount", "-1", "-1", "2147483647", "授权设备数量"),
    sie_MaxTagCount("sie_MaxTagCount", "MaxTagCount", "-1", "-1", "2147483647", "授权Tag点数"),
    /**
     * A blank initial value means InitValue is left out of the map, while MinValue and MaxValue
     * are present.
     */
    sie_MaxUserCount("sie_MaxUserCount", "MaxUserCount", "", "0",  "2147483647", "最大用户数"),
    sie_Now("sie_Now", "Now",  "",  "0001/1/1 0:00:00", "9999/12/31 23:59:59",  "系统当前日期"),
    sie_OSVersion("sie_OSVersion", "OSVersion",  "",  "",  "",  "服务节点系统版本"),
    sie_ProjectName("sie_ProjectName","ProjectName",  "",  "",  "", "工程名称"),
    /**
     * Its maximum 10000000000 exceeds 2147483647, the upper bound used by the count entries above.
     */
    sie_RunningTime("sie_RunningTime","RunningTime",  "0",  "0", "10000000000",  "系统运行时间(秒)"),
    sie_ServiceMemory("sie_ServiceMemory","ServiceMemory",  "0",  "0",  "100000",  "服务占用内存(M)","M"),
    sie_SN("sie_SN", "SN",  "",  "",  "", "服务节点序列号"),
    sie_StartTime("sie_StartTime", "StartTime", "0001/1/1 0:00:00", "0001/1/1 0:00:00", "9999/12/31 23:59:59",  "系统启动时间"),
    /**
     * An empty description, so the map for sie_TagCount carries no Description key.
     */
    sie_TagCount("sie_TagCount", "TagCount", "0", "0", "2147483647", ""),
    sie_WorkState("sie_WorkState", "WorkState", "0", "0", "3", "本机在冗余系统中的工作状态,0:工作状态, 1:备用状态, 2:切换状态, 3:未知状态")

    ;

    private String customPropertyId;
    private String tagName;
    private String initValue;
    private String minValue;
    private String maxValue;
    /**
     * Stays null for entries built with the six-argument constructor; getDefaultValue then omits
     * Unit.
     */
    private String unit;
    private String description;


    SysVariableDefaultEnums(String customPropertyId, String tagName,  String initValue,  String minValue, String maxValue, String description) {
        this.customPropertyId = customPropertyId;
        this.tagName = tagName;
        this.initValue = initValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.description = description;
    }

    SysVariableDefaultEnums(String customPropertyId, String tagName,  String initValue,  String minValue, String maxValue, String description, String unit) {
        this.customPropertyId = customPropertyId;
        this.tagName = tagName;
        this.initValue = initValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.description = description;
        this.unit = unit;
    }

    /**
     * Exact, case-sensitive ID match; a null ID matches nothing and gives false.
     */
    public static Boolean isSmdcSysVariable(String customPropertyId) {
        for (SysVariableDefaultEnums sysVariableDefaultEnums: SysVariableDefaultEnums.values()) {
            if (sysVariableDefaultEnums.customPropertyId.equals(customPropertyId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown IDs give an empty map, never null. Example: sie_CPULoad yields InitValue "0",
     * MinValue "0", MaxValue "100", Description, Unit "%" and Name "CPULoad".
     */
    public static Map<String, Object> getDefaultValue(String customPropertyId) {
        Map<String, Object> result = new HashMap<>();
        for (SysVariableDefaultEnums sysVariableDefaultEnums: SysVariableDefaultEnums.values()) {
            if (sysVariableDefaultEnums.customPropertyId.equals(customPropertyId)) {
                // Each setting is added only if non-blank, so the keys alone cannot tell an empty
                // default from a missing one.
                if (StringUtils.isNotBlank(sysVariableDefaultEnums.initValue)) {
                    result.put("InitValue", sysVariableDefaultEnums.initValue);
                }
                if (StringUtils.isNotBlank(sysVariableDefaultEnums.minValue)) {
                    result.put("MinValue", sysVariableDefaultEnums.minValue);
                }
                if (StringUtils.isNotBlank(sysVariableDefaultEnums.maxValue)) {
                    result.put("MaxValue", sysVariableDefaultEnums.maxValue);
                }
                if (StringUtils.isNotBlank(sysVariableDefaultEnums.description)) {
                    result.put("Description", sysVariableDefaultEnums.description);
                }
                if (StringUtils.isNotBlank(sysVariableDefaultEnums.unit)) {
                    result.put("Unit", sysVariableDefaultEnums.unit);
                }
                // Name is put unconditionally for the matched entry, so any non-empty map contains
                // it.
                result.put("Name", sysVariableDefaultEnums.tagName);
            }
        }
        return result;
    }

}
