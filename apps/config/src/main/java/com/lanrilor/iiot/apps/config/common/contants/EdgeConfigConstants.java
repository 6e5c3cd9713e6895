/*
 * Collects shared names for the config app: service names, operation types, Redis key templates,
 * MinIO configuration keys and a model validation rule. It also lists the system property names
 * and offers two checks of whether a name is a system property or a device system property.
 * Several fields are public static but not final, so any code can reassign them at runtime.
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
     * Has no initializer, so it is null until some code assigns it.
     */
    public static String CURRENT_APP_NAME;
    public static String THING_APP_NAME = "iiot_thing";

    public static String DEVICE_GROUP = "IO";

    public static String ZIP_PASSWORD = "<ZIP_PASSWORD>";

    /** IIOT 服务名 - 配置Tag */
    public static String IIOT_CONFIG_TAG_VARIABLE = "iiot_config_tag_variable";

    /** IIOT 服务名 - RDDC中间件 */
    public static String IIOT_SMDC_RDDC = "iiot_smdc_rddc";

    public static final String IIOT_REDIS_UTILS = "redis_utils";

    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    public static final String OPERATION_TYPE_ADDRESS = "address";

    public static final String OPERATION_TYPE_EDGE_CONFIG = "edgeConfig";

    /** 数据格式 Json */
    public static final String ENTITY_DATA_FORMAT_JSON = "Json";

    /** SMDC 获取 Entity 数据 */
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";

    /** SMDC 获取 系统配置 数据 */
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    /**
     * 模型校验规则
     */
    public static final Map<String, List<Object>> MODEL_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        // The list pairs an Integer with a String array of allowed type names, so readers must
        // cast each element by its position.
        put("数据类型", Arrays.asList(3, new String[] {"Boolean", "Long", "ULong", "Double", "String", "SByte", "Byte", "Int16", "Uint16", "Int32", "Float", "Datetime", "Dynamic"}));
    }};

    /**
     * 没有注册号 设备类型
     */
    public static final List<String> NO_REGNO_DEVICETYPE = Arrays.asList("ScanReader");

    /**
     * The entries ending in %s are templates filled with String.format, e.g. OPCUA_TREE_DATA with
     * "gw1" gives "iiot:data:edge_config:opcua:tree:gw1"; the others are used as they are.
     */
    public static class RedisKey {
        /** iiot:queue:data:order:project_config */
        public static final String EDGE_CONFIG_CHANNEL = "iiot:queue:data:order:project_config";
        /** iiot:queue:data:execute_order_common */
        public static final String EXECUTE_ORDER_COMMON_CHANNEL = "iiot:queue:data:execute_order_common";
        /** iiot:data:edge_config:opcua:tree:%s */
        public static final String OPCUA_TREE_DATA = "iiot:data:edge_config:opcua:tree:%s";
        /** iiot:data:edge_config:opcua:address:%s */
        public static final String OPCUA_ADDRESS_DATA = "iiot:data:edge_config:opcua:address:%s";
        /** iiot:data:edgeConfig:offline */
        public static final String EDGE_CONFIG_GATEWAY_CACHE = "iiot:data:edgeConfig:offline";
        /** iiot:data:edgeConfig:offline:last */
        public static final String EDGE_CONFIG_GATEWAY_CACHE_LAST = "iiot:data:edgeConfig:offline:last";
        /** iiot:data:edgeConfig:result:%s */
        public static final String EDGE_CONFIG_SEND_RESULT = "iiot:data:edgeConfig:result:%s";
        /** iiot:data:edgeConfig:requestId:%s */
        public static final String EDGE_CONFIG_REQUEST_ID_RESULT = "iiot:data:edgeConfig:requestId:%s";
        /** iiot:system_configuration:map */
        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
    }

    public static List<String> getSysProperty() {
        // A new list of 35 names is built on each call, so callers may change it without affecting
        // later calls. It includes names such as sie_workStatus and sie_Pid that have no number in
        // PropertySerialNumber.serialNumber.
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
        properties.add("sie_ReportMode");
        properties.add("sie_Pid");
        return properties;
    }
    public static Boolean isSysProperty(String property){
        // Null, empty and whitespace-only names return false before the list is built.
        if(StringUtils.isBlank(property))
            return false;
        List<String> properties = getSysProperty();
        // indexOf compares with equals, so the match is exact and case-sensitive: "sie_cpuload"
        // returns false.
        return properties.indexOf(property)>-1? true : false;
    }

    /**  判断是否为设备系统属性
     */
    public static Boolean isDeviceSysProperty(String property){
        // The five-name set is rebuilt on each call; a null property simply returns false from
        // contains. sie_location, sie_online and sie_workStatus are also in getSysProperty, while
        // the two report-time names are not.
        Set<String> properties = new HashSet<>();
        properties.add("sie_location");
        properties.add("sie_online");
        properties.add("sie_workStatus");
        properties.add("sie_last_report_time");
        properties.add("sie_first_report_time");
        if(properties.contains(property))
            return true;
        else
            return false;
    }

    /**
     * 从Config获取minio配置的键名
     */
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";
    /**
     * These are configuration key names, not the values themselves.
     */
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";
    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";
    /**
     * Unlike the KEY_ fields above, this holds a bucket name value rather than a configuration
     * key.
     */
    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";
}
