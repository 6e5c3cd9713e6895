/*
 * Shared settings for edge-side configuration. It holds the app and group names used to build ids,
 * Redis channel and key names, a validation table for model properties, and the lists that decide
 * whether a property name counts as a system property.
 */
package com.lanrilor.iiot.apps.config.common.contants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 边缘侧配置常量类
 **/
public class EdgeConfigConstants {
    /**
     * Has no initializer, so it stays null until something assigns it.
     */
    public static String CURRENT_APP_NAME;//用于判断当前App名称，生成正确的指令
    /**
     * DataUtil2 and ModelUtil use this as the id prefix and as the "App" argument. It is not
     * final, so reassigning it changes every id built afterwards.
     */
    public static String THING_APP_NAME = "iiot_thing";//设备通用App
    public static String DEVICE_GROUP = "IO";//边缘侧Group
    public static String ZIP_PASSWORD = "<ZIP_PASSWORD>";//zip包解压密码
    public static String IIOT_CONFIG_TAG_VARIABLE = "iiot_config_tag_variable";//变量配置边缘侧app

    /**
     * The two OPCUA keys contain a %s slot that must be filled, for example with String.format,
     * before use. The other keys are used as written.
     */
    public static class RedisKey {

        //边缘侧配置指令下发redis队列名称
        public static final String EDGE_CONFIG_CHANNEL = "iiot:queue:data:order:project_config";

        //其他指令下发redis队列名称
        public static final String EXECUTE_ORDER_COMMON_CHANNEL = "iiot:queue:data:execute_order_common";


        //OPCUA树结构缓存
        public static final String OPCUA_TREE_DATA = "iiot:data:edge_config:opcua:tree:%s";
        //OPCUA实体数据缓存
        public static final String OPCUA_ADDRESS_DATA = "iiot:data:edge_config:opcua:address:%s";
        //离线配置网关SN缓存
        public static final String EDGE_CONFIG_GATEWAY_CACHE = "iiot:data:edgeConfig:offline";
    }

    /**
     * The double-brace initializer creates an anonymous HashMap subclass. Each value list pairs an
     * Integer with a String array of the accepted data type names. The map itself stays mutable
     * despite final.
     */
    @SuppressWarnings({"serial", "serial" })
    public static final Map<String, List<Object>> MODEL_VALIDATION_MAP = new HashMap<String, List<Object>>(){
        {
            //属性校验规则Map,字段名-校验规则
            put("数据类型",Arrays.asList(3,new String[]{"Boolean","Long","ULong","Double","String","SByte","Byte","Int16","Uint16","Int32","Float","Datetime","Dynamic"}));
        }
    };

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing entries throws.
     */
    public static final List<String> NO_REGNO_DEVICETYPE = Arrays.asList("ScanReader");//不需要填写寄存器号的扫码枪类型


    /**
     * Builds a new list on every call, so a caller may modify the result without affecting other
     * callers. The cost is rebuilding 33 entries each time.
     */
    public  static List<String> getSysProperty(){
        List<String> properties=new ArrayList<>();
        //系统属性
        properties.add("sie_location");
        properties.add("sie_online");
        properties.add("sie_workStatus");
        properties.add("sie_AlarmCount");
        properties.add("sie_AuthorizationStatus");
        properties.add("sie_CPULoad");
        properties.add("sie_DatabaseStatus");
        properties.add("sie_DeviceCount");
        properties.add("sie_DeviceRunCount");
        properties.add("sie_DeviceStandbyCount");
        properties.add("sie_ExpiryTime");
        properties.add("sie_GatewayAvailMemory");
        properties.add("sie_GatewayDiskInfo");
        properties.add("sie_GatewayMemory");
        properties.add("sie_GatewayMemoryRate");
        properties.add("sie_GatewayStartTime");
        properties.add("sie_Interval");
        properties.add("sie_IOCount");
        properties.add("sie_IsRddcConnected");
        properties.add("sie_MachineName");
        properties.add("sie_MachineType");
        properties.add("sie_MaxDeviceCount");
        properties.add("sie_MaxTagCount");
        properties.add("sie_MaxUserCount");
        properties.add("sie_Now");
        properties.add("sie_OSVersion");
        properties.add("sie_ProjectName");
        properties.add("sie_RunningTime");
        properties.add("sie_ServiceMemory");
        properties.add("sie_SN");
        properties.add("sie_StartTime");
        properties.add("sie_TagCount");
        properties.add("sie_WorkState");
        return properties;
    }

    /**
     * Null or blank input returns false before the list is built. Otherwise it does a
     * case-sensitive linear search: "sie_online" is true, "SIE_ONLINE" is false.
     */
    public static Boolean isSysProperty(String property){
        if(StringUtils.isBlank(property)){
            return false;
        }
        List<String> sysProperty = getSysProperty();
        return sysProperty.indexOf(property)>-1;
    }

    /**
     * Uses its own five names, two of them report-time names that getSysProperty lacks. A null
     * argument reaches HashSet.contains and yields false.
     */
    public static Boolean isDeviceSysProperty(String property){
        Set<String> properties = new HashSet<>();
        properties.add("sie_location");
        properties.add("sie_online");
        properties.add("sie_workStatus");
        properties.add("sie_last_report_time");
        properties.add("sie_first_report_time");
        if (properties.contains(property)) {
            return true;
        }
        return false;
    }



}
