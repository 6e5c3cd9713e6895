/*
 * Holds shared names for the OPC UA access app: app names, record field keys, Redis key templates,
 * MinIO configuration keys and checks for reserved sie_ property ids. Most values are constants,
 * but CURRENT_APP_NAME, DEPLOYMENT, CURRENT_SERVICE_NAME and CURRENT_REPLICA_NAME are plain
 * mutable statics. The last three stay null until other code assigns them. isSysProperty checks
 * against the list that getSysProperty rebuilds, while isDeviceSysProperty uses its own smaller
 * set.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AccessOpcuaConstant {
    // 数据采集服务名称
    public static String CURRENT_APP_NAME = "iiot_access_opcua";
    /**
     * Thing-app ids are formed as this name, a dot and the original id, as DataUtil2, ModelUtil
     * and PropertyUtil do.
     */
    public static String THING_APP_NAME = "iiot_thing";
    public static String DEPLOYMENT ;
    /**
     * KeyLogUtils reads this and CURRENT_REPLICA_NAME into its label map at each log call, so logs
     * written before they are set carry null labels.
     */
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;
    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    public static final String VALUE = "value";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
    public static final String OLD_VALUE = "old_value";
    public static final String OLD_BASIC_TS = "old_basic_ts";
    public static final String TS = "ts";
    public static final String CLOUD_TS = "cloud_ts";
    public static final String QS = "qs";
    //MQTT协议类型
    public static final String PROTOCOL_TYPE_MQTT = "MQTT";
    // 无需登记的设备
    public static final List<String> NO_REGNO_DEVICETYPE = Arrays.asList("ScanReader");
    // 系统配置表，redis工具
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    public static final String IIOT_REDIS_UTILS = "redis_utils";

    /**
     * The two opcua keys are String.format templates with one %s, e.g. formatting OPCUA_TREE_DATA
     * with "x" yields iiot:data:access_opcua:opcua:tree:x.
     */
    public static class RedisKey {
        // 收集器数据-redis消息队列
        public static final String ACCESS_OPCUA_DATA_CHANNEL = "iiot:queue:data:access_opcua";
        // 设备变量值
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";
        // 设备或实体状态
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";
        // 预构建opcua树（TSL树）
        public static final String OPCUA_TREE_DATA = "iiot:data:access_opcua:" + "opcua:tree:%s";
        // 预构建TSL点位，对应实体
        public static final String OPCUA_ADDRESS_DATA = "iiot:data:access_opcua:" + "opcua:address:%s";
        // 系统配置表数据
        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
    }
    // minio模块
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";
    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";
    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";
    //系统属性
    public static List<String> getSysProperty() {
        // Builds a new 34-entry list on every call, so a caller may modify the result without
        // affecting later calls.
        List<String> all = new ArrayList<>();
        all.add("sie_location");
        all.add("sie_online");
        all.add("sie_workStatus");
        all.add("sie_AlarmCount");
        all.add("sie_AuthorizationStatus");
        all.add("sie_CPULoad");
        all.add("sie_DatabaseStatus");
        all.add("sie_DeviceCount");
        all.add("sie_DeviceRunCount");
        all.add("sie_DeviceStandbyCount");
        all.add("sie_ExpiryTime");
        all.add("sie_GatewayAvailMemory");
        all.add("sie_GatewayDiskInfo");
        all.add("sie_GatewayMemory");
        all.add("sie_GatewayMemoryRate");
        all.add("sie_GatewayStartTime");
        all.add("sie_Interval");
        all.add("sie_IOCount");
        all.add("sie_IsRddcConnected");
        all.add("sie_MachineName");
        all.add("sie_MachineType");
        all.add("sie_MaxDeviceCount");
        all.add("sie_MaxTagCount");
        all.add("sie_MaxUserCount");
        all.add("sie_Now");
        all.add("sie_OSVersion");
        all.add("sie_ProjectName");
        all.add("sie_RunningTime");
        all.add("sie_ServiceMemory");
        all.add("sie_SN");
        all.add("sie_StartTime");
        all.add("sie_TagCount");
        all.add("sie_WorkState");
        all.add("sie_ReportMode");
        return all;
    }
    public static Boolean isSysProperty(String id) {
        // Null or blank ids return false; otherwise each call scans a freshly built list with
        // indexOf, and the match is exact and case-sensitive, so sie_Online does not match
        // sie_online.
        if(StringUtils.isBlank(id)){
            return false;
        }
        List<String> sysProperty = AccessOpcuaConstant.getSysProperty();
        int index = sysProperty.indexOf(id);
        return index > -1;
    }
    public static Boolean isDeviceSysProperty(String id){
        // Also accepts sie_last_report_time and sie_first_report_time, which isSysProperty does
        // not, and lacks the gateway ids; a null id returns false.
        Set<String> sysProperty = new HashSet<>();
        sysProperty.add("sie_location");
        sysProperty.add("sie_online");
        sysProperty.add("sie_workStatus");
        sysProperty.add("sie_last_report_time");
        sysProperty.add("sie_first_report_time");
        if(sysProperty.contains(id)){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 模型属性元数据校验配置
     */
    public static final Map<String, List<Object>> MODEL_VALIDATION_MAP =
            new HashMap<String, List<Object>>() {{
                // The one entry maps the key to a two-element list, the Integer 3 then a String
                // array of allowed type names, so readers must cast the second element to
                // String[]. final fixes only the reference; this anonymous HashMap is one shared,
                // modifiable instance.
                put("数据类型", Arrays.asList(3, new String[]{"Boolean",	"Long",	"ULong",	"Double",	"String",	"SByte",	"Byte",	"Int16",	"Uint16",	"Int32",	"Float",	"Datetime",	"Dynamic"}));
            }};
}
