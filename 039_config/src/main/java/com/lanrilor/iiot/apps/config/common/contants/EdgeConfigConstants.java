/*
 * Shared constants for edge configuration: app and model names, operation types, a validation
 * table for data-type columns, MinIO setting keys, and Redis channel and key patterns. It also
 * holds two lists of system property ids, which the helper methods test input strings against.
 * Most fields are static but not final, so any code can reassign them at run time.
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

public class EdgeConfigConstants {

    /**
     * Has no initializer, so it stays null until some other code assigns it.
     */
    public static String CURRENT_APP_NAME;

    //iiot_thing app_name
    public static String THING_APP_NAME = "iiot_thing";
    //io_link models分类
    public static String DEVICE_GROUP = "IO";
    // zip password
    public static String ZIP_PASSWORD = "<ZIP_PASSWORD>";
    //config_tag_variable
    public static String IIOT_CONFIG_TAG_VARIABLE = "iiot_config_tag_variable";
    //iiot_smdc_rddc
    public static String IIOT_SMDC_RDDC = "iiot_smdc_rddc";
    //自定义属性在模型内的id前缀
    public final static String CUSTOM_PROPERTY_ID = "custom_property_id";
    public final static String OPERATION_TYPE_ADDRESS = "address";
    public final static String OPERATION_TYPE_EDGE_CONFIG = "edgeConfig";
    /**
     * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException,
     * though set still replaces elements.
     */
    public final static List<String> NO_REGNO_DEVICETYPE = Arrays.asList("ScanReader");

    //配置dc模型相关
    public final static Map<String, List<Object>> MODEL_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("数据类型", Arrays.asList(3, new String[]{"Boolean", "Long", "ULong", "Double", "String", "SByte", "Byte", "Int16", "Uint16", "Int32", "Float", "Datetime", "Dynamic"}));
    }};

    /**
     * Key strings for MinIO settings. DEFAULT_MINIO_BUCKET_NAME differs from the others because it
     * holds a bucket name value, not a key.
     */
    public final static String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    public final static String KEY_MINIO_ENDPOINT = "minio.endpoint";
    public final static String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public final static String KEY_MINIO_SECRET_KEY = "minio.secretKey";
    public final static String KEY_MINIO_BUCKET_NAME = "minio.bucketName";
    public final static String DEFAULT_MINIO_BUCKET_NAME = "apps";

    /**
     * Redis channel and key names. The ones ending in %s are String.format patterns that take one
     * argument; for example, OPCUA_TREE_DATA formatted with "gw1" gives
     * iiot:data:edge_config:opcua:tree:gw1.
     */
    public static class RedisKey{
        public static final String EDGE_CONFIG_CHANNEL = "iiot:queue:data:order:project_config";
        public static final String EXECUTE_ORDER_COMMON_CHANNEL= "iiot:queue:data:execute_order_common";
        public static final String OPCUA_TREE_DATA = "iiot:data:edge_config:opcua:tree:%s";
        public static final String OPCUA_ADDRESS_DATA ="iiot:data:edge_config:opcua:address:%s";
        public static final String EDGE_CONFIG_GATEWAY_CACHE = "iiot:data:edgeConfig:offline";
        public static final String EDGE_CONFIG_GATEWAY_CACHE_LAST = "iiot:data:edgeConfig:offline:last";
        public static final String EDGE_CONFIG_SEND_RESULT = "iiot:data:edgeConfig:result:%s";

    }

    /**
     * Builds a new ArrayList of 33 gateway-level ids on each call, so a caller may change the
     * result without affecting later calls.
     */
    public static List<String> getSysProperty() {
        List<String> properties = new ArrayList<>();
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
     * Null or blank input returns false before any lookup. Otherwise it builds the list again and
     * scans it with indexOf, and the comparison is case-sensitive.
     */
    public static Boolean isSysProperty(String property) {
        if(StringUtils.isBlank(property)){ return false;}
        List<String> properties = getSysProperty();
        return properties.indexOf(property) > -1;
    }

    /**
     * Checks a separate set of five ids. Only sie_location, sie_online and sie_workStatus also
     * appear in getSysProperty; the two report-time ids appear only here. Null gives false,
     * because HashSet.contains accepts null.
     */
    public static Boolean isDeviceSysProperty(String property) {
        Set<String> properties = new HashSet<>();
        properties.add("sie_location");
        properties.add("sie_online");
        properties.add("sie_workStatus");
        properties.add("sie_last_report_time");
        properties.add("sie_first_report_time");
        if(properties.contains(property)) return true;
        return false;
    }


}
