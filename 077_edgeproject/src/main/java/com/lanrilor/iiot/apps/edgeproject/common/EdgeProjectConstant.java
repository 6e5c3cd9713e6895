/*
 * Holds the shared names for the edge project app: table names, Redis keys and channels, MinIO
 * configuration keys, built-in property names, and the header hints and validation rules for the
 * IOTag and Tag import sheets. Every key in a validation map also appears in the comment map for
 * the same sheet, so renaming a column header means changing both maps. KeyLogUtils reads
 * CURRENT_SERVICE_NAME and CURRENT_REPLICA_NAME on every log call, so log labels carry whatever
 * those fields hold at that moment.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static. The String fields without final (app name, unzip password, deployment,
 * service and replica names) can be reassigned at runtime, and those without an initializer start
 * as null.
 */
public class EdgeProjectConstant {

    /**
     * 当前 app 名称
     */
    public static String CURRENT_APP_NAME;

    /**
     * 解压密码
     */
    public static String UNZIP_PASSWARD = "UNZIP_PASSWORD_PLACEHOLDER";
    public static final String PROPERTY_TYPE = "property_type";

    public static final String ENTITY_ID = "entity_id";

    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    //=========== 应用方 App 数据表 =====================

    public static final String IIOT_REDIS_UTILS = "redis_utils";

    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";

    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";

    /**
     * edge 数据同步日志
     */
    public static final String IIOT_EDGESYNC_LOG = "iiot_edgesync_log";
    /**
     * edge 同步设备配置表
     */
    public static final String IIOT_EDGESYNC = "iiot_edgesync";

    /**
     * edge 同步 IOTag 表
     */
    public static final String IIOT_EDGESYNC_IOTAG = "iiot_edgesync_iotag";

    /**
     * edge 同步 IOTag IO 点位表
     */
    public static final String IIOT_EDGESYNC_IOTAG_DETAIL = "iiot_edgesync_iotag_detail";

    /**
     * edge 同步 Tag 表
     */
    public static final String IIOT_EDGESYNC_ENGINETAG = "iiot_edgesync_engintag";
    /**
     * edge 同步 Tag 点位表
     */
    public static final String IIOT_EDGESYNC_ENGINETAG_DETAIL = "iiot_edgesync_engintag_detail";

    public static final String RBAC_USER = "rbac_user";

    //=========== 业务数据 ===========================================
    /**
     * 绑定规则分隔符
     */
    public static final String BIND_MATCH_RULE_SEPARATOR = "_";

    /**
     * IO名称分隔符
     */
    public static final String IO_TAG_NAME_SEPARATOR = ".";

    /**
     * Tag 设备根节点名称
     */
    public static final String TAG_DEVICE_ROOT_NODE_NAME= "Tag";

    /**
     * 是否类型数据的取值
     */
    public static final List<String> YES_OR_NO_LIST = new ArrayList<String>() {{
        // The same two strings, 是 then 否, are the accepted options in every yes/no entry of the
        // validation maps below.
        add("是");
        add("否");
    }};

    /** Edge 部署 环境*/
    public static String DEPLOYMENT;

    /** Edge Service Name */
    public static String CURRENT_SERVICE_NAME;

    /** Edge Replica Name */
    public static String CURRENT_REPLICA_NAME;

    /**
     * Maps a device sheet column header to its hint text; the \n inside a value splits the hint
     * into numbered lines.
     */
    public static final Map<String, String> IO_COMMENT_MAP = new HashMap<String, String>() {
        {
            put("设备名称", "1.设备名称最大长度为240\n2.必填");
            put("实体名称", "1.填写实体ID对应的实体名称\n2.非必填\n3.导入时会根据实体ID填充");
            put("实体ID", "1.填写系统中已存在的实体ID\n2.非必填\n3.如果系统中找不到则不会绑定");
        }
    };

    /**
     * Hints for the IOTag detail sheet, keyed by the exact column header text.
     */
    public static final Map<String, String> IO_DETAIL_COMMENT_MAP = new HashMap<String, String>() {
        {
            put("所属设备名称", "所属设备名称，必须在设备列表中选择填入，必填");
            put("IOTag名称", "IOTag名称,必填");
            put("描述", "最大长度500");
            put("IOTag数据类型", "必填，数据类型必须与绑定IO点位数据类型一致");
            put("属性名称", "导入时自动生成，无需填写");
            put("属性ID", "填写当前IO绑定实体下的属性ID，非必填，如果系统中找不到则不会绑定");
            put("是否上报", "必填，选项为“是”或“否”");
            put("是否值变化上报", "必填，选项为“是”或“否”");
            put("死区", "1.选填 \n2.需输入正整数\n3.不填默认为0");
            put("是否定时上报", "必填，选项为“是”或“否”");
            put("Cron表达式", "选填");
            // The parentheses in this key are full-width characters, and the matching validation
            // map key uses the same ones; a lookup with ASCII parentheses would not find either
            // entry.
            put("定时间隔时间（ms）", "选填,需输入整数，默认为1000");
            put("是否自定义上报", "必填，选项为“是”或“否”");
            put("条件上报类型", "选填");
            put("脚本", "选填");
        }
    };

    /**
     * Hints for the Tag sheet; 实体名称 has a hint here but no validation entry.
     */
    public static final Map<String, String> TAG_COMMENT_MAP = new HashMap<String, String>() {
        {
            put("Tag名称","最大长度为500，必填");
            put("描述","非必填，最大长度500");
            put("实体名称","无需填写，数据通过Tag详情自动生成");
            put("Tag数据类型","必填，数据类型必须与绑定Tag点位数据类型一致");
        }
    };

    /**
     * Hints for the Tag detail sheet, which shares most report-setting headers with the IOTag
     * detail sheet.
     */
    public static final Map<String, String> TAG_DETAIL_COMMENT_MAP = new HashMap<String, String>() {
        {
            put("所属Tag名称","在Tag列表中选择填入，必填");
            put("实体名称","实体名称，非必填，导入时会根据属性ID填充");
            put("实体ID","填写当前Tag绑定实体下的属性ID，非必填，如果系统中找不到则不会绑定");
            put("属性名称","属性名称，非必填，导入时会根据属性ID填充");
            put("属性ID","填写当前Tag绑定实体下的属性ID，非必填，如果系统中找不到则不会绑定");
            put("是否上报","必填，选项为“是”或“否”");
            put("是否值变化上报","必填，选项为“是”或“否”");
            put("死区","1.选填 \n2.需输入正整数\n3.不填默认为0");
            put("是否定时上报","必填，选项为“是”或“否”");
            put("Cron表达式","选填");
            put("定时间隔时间（ms）","选填,需输入整数，默认为1000");
            put("是否自定义上报","必填，选项为“是”或“否”");
            put("条件上报类型","选填");
            put("脚本","选填");
        }
    };



    /**
     * Maps a header to a rule list that opens with an integer code, and the remaining elements
     * depend on that code. Here the code is 6, followed by 7, the limit 240, a null and an error
     * message that states the same 240 limit.
     */
    public static final Map<String, List<Object>> IO_VALIDATION_MAP = new HashMap<String, List<Object>>() {
        {
            put("设备名称", Arrays.asList(6,7, 240, null, "长度不能大于240"));
        }
    };

    public static final Map<String, List<Object>> IO_DETAIL_VALIDATION_MAP = new HashMap<String, List<Object>>() {
        {
            // Lists led by 3 carry a String array of accepted values as their second element.
            // Lists led by 1 carry 0, then the bounds 1 and 999999999 that the message repeats.
            put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
            put("是否上报", Arrays.asList(3, new String[]{"是", "否"}));
            put("是否值变化上报", Arrays.asList(3, new String[]{"是", "否"}));
            put("死区", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
            put("是否定时上报", Arrays.asList(3, new String[]{"是", "否"}));
            put("定时间隔时间（ms）", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
            put("是否自定义上报", Arrays.asList(3, new String[]{"是", "否"}));
            // The accepted condition types are IsTrue, IsFalse and ValueChanged, written exactly
            // as shown.
            put("条件上报类型", Arrays.asList(3, new String[]{"IsTrue", "IsFalse","ValueChanged"}));
            // This array lists the same thirteen type names, in the same order, as the Tag数据类型
            // entry in TAG_VALIDATION_MAP, so the two should be edited together.
            put("IOTag数据类型", Arrays.asList(3, new String[]{"Boolean", "Long", "ULong", "Double", "String", "SByte", "Byte", "Int16", "Uint16", "Int32", "Float", "Datetime", "Dynamic"}));
        }
    };

    public static final Map<String, List<Object>> TAG_VALIDATION_MAP = new HashMap<String, List<Object>>() {
        {
            put("Tag名称", Arrays.asList(6,7, 500, null, "长度不能大于500"));
            put("描述", Arrays.asList(6,7, 500, null, "长度不能大于500"));
            put("Tag数据类型", Arrays.asList(3, new String[]{"Boolean", "Long", "ULong", "Double", "String", "SByte", "Byte", "Int16", "Uint16", "Int32", "Float", "Datetime", "Dynamic"}));
        }
    };

    /**
     * Holds only the report-setting columns: unlike the IOTag detail map, it has no description or
     * data type rule.
     */
    public static final Map<String, List<Object>> TAG_DETAIL_VALIDATION_MAP = new HashMap<String, List<Object>>() {
        {

            put("是否上报", Arrays.asList(3, new String[]{"是", "否"}));
            put("是否值变化上报", Arrays.asList(3, new String[]{"是", "否"}));
            put("死区", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
            put("是否定时上报", Arrays.asList(3, new String[]{"是", "否"}));
            put("定时间隔时间（ms）", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
            put("是否自定义上报", Arrays.asList(3, new String[]{"是", "否"}));
            put("条件上报类型", Arrays.asList(3, new String[]{"IsTrue", "IsFalse","ValueChanged"}));

        }
    };

    //=========== 业务公共配置表相关 ====================

    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    /**
     * These are dotted configuration keys for the MinIO endpoint, access key, secret key and
     * bucket name.
     */
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";

    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";

    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";

    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";

    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";


    //=========== Redis KEY =========================
    public static class RedisKey {
        /**
         * This is a String.format pattern: formatting it with "p1" gives
         * "iiot:data:sync_pull_project:p1".
         */
        public static final String SYNC_PULL_PROJECT_STATUS_KEY = "iiot:data:sync_pull_project:%s";

        public static final String EDGE_PROJECT_CHANNEL = "iiot:queue:data:order:project";

        public static final String EDGE_PROJECT_CHANNEL_BINARY = "iiot:queue:data:order:project_binary";

        public static final String ENTITY_WITH_EP_ASYNC_CHANNEL = "iiot:queue:data:entity_with_ep";

        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";
    }

    /** 系统内置属性 系统是否在线 */
    public static final String SYSTEM_IS_ONLINE = "System_IsOnLine";

    /** 系统内置属性 系统工作状态 */
    public static final String SYSTEM_WORK_STATE = "System_WorkState";

    /** 设备属性 系统内置默认属性集合*/
    public static final Set<String> DEVICE_DEFAULT_PROPERTIES = new HashSet<String>() {{
        // Seeds the set with the two built-in property names above.
        add(SYSTEM_IS_ONLINE);
        add(SYSTEM_WORK_STATE);
    }};

    /**
     * 上报模式
     */
    public static final String SIE_REPORT_MODE = "Tag.sie_ReportMode";

    /**
     * SIE_REPORT_MODE's value starts with TAG_DEVICE_ROOT_NODE_NAME followed by
     * IO_TAG_NAME_SEPARATOR, that is "Tag" then ".".
     */
    public static final Set<String> DEVICE_SIE_PROPERTIES = new HashSet<String>() {{
        add(SIE_REPORT_MODE);
    }};
}
