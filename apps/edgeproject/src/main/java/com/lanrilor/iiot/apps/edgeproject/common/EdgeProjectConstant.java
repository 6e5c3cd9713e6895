/*
 * Holds the constants shared by the edge project module: database and table names, tag separators,
 * Redis keys and channels, MinIO configuration keys and default device property names. It also
 * holds the column hints and validation rules used when importing IO and Tag spreadsheet rows.
 * Everything is static and read directly by other classes, and no logic runs here beyond the
 * static initialization of the collections. The deployment, service, replica and app name fields
 * are plain static non-final Strings, so they stay null until other code assigns them, and readers
 * must tolerate null before that happens.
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
 * Every member is static, so callers use the class as a namespace without creating an instance,
 * even though its implicit public constructor is still available.
 */
public class EdgeProjectConstant {
    /**
     * 解压密码
     */
    public static String UNZIP_PASSWARD = "<ZIP_PASSWORD>";
    /**
     * 属性标识字段名
     */
    public static final String PROPERTY_TYPE = "property_type";
    /**
     * 实体ID 字段名
     */
    public static final String ENTITY_ID = "entity_id";

    /**
     * 属性ID 字段名
     */
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    /**
     * redis Bucket 名
     */
    public static final String IIOT_REDIS_UTILS = "redis_utils";

    /**
     * 实体表
     */
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    /**
     * 属性表
     */
    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";
    /**
     * 边端同步任务执行记录表
     */
    public static final String IIOT_EDGESYNC_LOG = "iiot_edgesync_log";
    /**
     * 边端同步任务表
     */
    public static final String IIOT_EDGESYNC = "iiot_edgesync";
    /**
     * 配置服务IOTag表
     */
    public static final String IIOT_EDGESYNC_IOTAG = "iiot_edgesync_iotag";
    /**
     * 配置服务IOTag详情表
     */
    public static final String IIOT_EDGESYNC_IOTAG_DETAIL = "iiot_edgesync_iotag_detail";
    /**
     * 配置服务EnginTag表
     */
    public static final String IIOT_EDGESYNC_ENGINETAG = "iiot_edgesync_engintag";
    /**
     * 配置服务EnginTag详情表
     */
    public static final String IIOT_EDGESYNC_ENGINETAG_DETAIL = "iiot_edgesync_engintag_detail";
    /**
     * 用户表
     */
    public static final String RBAC_USER = "rbac_user";
    /**
     * 绑定IO的分隔符
     */
    public static final String BIND_MATCH_RULE_SEPARATOR = "_";
    /**
     * 标签名称分隔符
     */
    public static final String TAG_NAME_SEPARATOR = ".";
    /**
     * 实体id,属性id拼接为TAG名称的分隔符
     */
    public static final String SEPARATOR_FOR_EID_AND_PID = ".";

    /**
     * 发布状态：已发布
     */
    public static final String PUBLISH_STATUS_PUBLISHED = "published";

    /**
     * TAG名称 根节点名称
     */
    public static final String TAG_DEVICE_ROOT_NODE_NAME = "Tag";

    /**
     * 在线状态（1表示：在线）
     */
    public static final String ONLINE_STATUS = "1";

    /**
     * 边缘计算项目数据库
     */
    public static final String DATABASE_EDGE_PROJECT = "iiot_edge_project";

    /**
     * 边缘计算程序运行日志表
     */
    public static final String IIOT_EDGE_PROGRAM_RUN_LOG = "iiot_edge_program_run_log";

    /**
     * taos超级表结构
     */
    public static final String TABLE_RUN_LOG_SCHEMA = " (time TIMESTAMP,id BINARY(64),full_path BINARY(2048),report_time BIGINT,start_time BIGINT, end_time BIGINT, run_duration BIGINT,result BINARY(10), remark BINARY(2000)) TAGS ( entity_id BINARY(64),program_id BINARY(64) )";

    /**
     * 是/否
     */
    public static final List<String> YES_OR_NO_LIST = new ArrayList<String>() {{
        // The two accepted yes/no labels are held in an anonymous ArrayList subclass, so insertion
        // order is kept with the yes label first. The list stays mutable because a plain ArrayList
        // is used.
        add("是");
        add("否");
    }};

    /**
     * 部署标识
     */
    public static String DEPLOYMENT;

    /**
     * 当前Service名称
     */
    public static String CURRENT_SERVICE_NAME;

    /**
     * 当前Service中实例名称
     */
    public static String CURRENT_REPLICA_NAME;

    /**
     * 当前应用名称
     */
    public static String CURRENT_APP_NAME;

    /**
     * IO变量
     */
    public static final Map<String, String> IO_COMMENT_MAP = new HashMap<String, String>() {{
        // Keys are the spreadsheet column headers for IO devices and values are each column's hint
        // text, with embedded newlines separating the numbered points. Because this is a HashMap,
        // iterating it does not follow the order written here, so code that lays out columns from
        // it cannot rely on that order.
        put("设备名称", "1.设备名称最大长度为240\n2.必填");
        put("实体名称", "1.填写实体ID对应的实体名称\n2.非必填\n3.导入时会根据实体ID填充");
        put("实体ID", "1.填写系统中已存在的实体ID\n2.非必填\n3.如果系统中找不到则不会绑定");
    }};
    /**
     * IO变量详情列表
     */
    public static final Map<String, String> IO_DETAIL_COMMENT_MAP = new HashMap<String, String>() {{
        // This map uses the same header-to-hint layout for IO detail rows. The report flags, dead
        // band, cron, interval, condition type and script entries repeat in TAG_DETAIL_COMMENT_MAP
        // with identical text, so a wording change usually has to be made in both maps.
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
        put("定时间隔时间（ms）", "选填,需输入整数，默认为1000");
        put("是否自定义上报", "必填，选项为“是”或“否”");
        put("条件上报类型", "选填");
        put("脚本", "选填");
    }};

    /**
     * Tag变量
     */
    public static final Map<String, String> TAG_COMMENT_MAP = new HashMap<String, String>() {{
        // The Tag name limit of 500 quoted in this hint matches the length rule stored for the
        // same header in TAG_VALIDATION_MAP.
        put("Tag名称", "最大长度为500，必填");
        put("描述", "非必填，最大长度500");
        put("实体名称", "无需填写，数据通过Tag详情自动生成");
        put("Tag数据类型", "必填，数据类型必须与绑定Tag点位数据类型一致");
    }};
    /**
     * Tag变量详情列表
     */
    public static final Map<String, String> TAG_DETAIL_COMMENT_MAP = new HashMap<String, String>() {{
        // Unlike the IO detail hints, this map has no description or data type column, but it adds
        // entity name and entity ID columns.
        put("所属Tag名称", "在Tag列表中选择填入，必填");
        put("实体名称", "实体名称，非必填，导入时会根据属性ID填充");
        put("实体ID", "填写当前Tag绑定实体下的属性ID，非必填，如果系统中找不到则不会绑定");
        put("属性名称", "属性名称，非必填，导入时会根据属性ID填充");
        put("属性ID", "填写当前Tag绑定实体下的属性ID，非必填，如果系统中找不到则不会绑定");
        put("是否上报", "必填，选项为“是”或“否”");
        put("是否值变化上报", "必填，选项为“是”或“否”");
        put("死区", "1.选填 \n2.需输入正整数\n3.不填默认为0");
        put("是否定时上报", "必填，选项为“是”或“否”");
        put("Cron表达式", "选填");
        put("定时间隔时间（ms）", "选填,需输入整数，默认为1000");
        put("是否自定义上报", "必填，选项为“是”或“否”");
        put("条件上报类型", "选填");
        put("脚本", "选填");
    }};

    /**
     * IO变量校验Map
     */
    public static final Map<String, List<Object>> IO_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        // Each validation entry maps a column header to a rule list whose first element selects
        // the rule shape. In this shape the third element, 240, is the same limit that the last
        // element's message reports.
        put("设备名称", Arrays.asList(6, 7, 240, null, "长度不能大于240"));
    }};
    /**
     * IO变量详情校验Map
     */
    public static final Map<String, List<Object>> IO_DETAIL_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        // The rules here use three shapes, told apart by their first element. The numeric limits
        // and their messages are stored separately, so changing a limit also means editing the
        // message beside it.
        put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
        // Entries whose first element is 3 carry a String array of accepted values as their second
        // element. Arrays.asList keeps that array as one element, giving a two-element list. The
        // accepted values here are the same yes/no labels held in YES_OR_NO_LIST.
        put("是否上报", Arrays.asList(3, new String[]{"是", "否"}));
        put("是否值变化上报", Arrays.asList(3, new String[]{"是", "否"}));
        // In this shape the third and fourth elements, 1 and 999999999, are the bounds named in
        // the message.
        put("死区", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        put("是否定时上报", Arrays.asList(3, new String[]{"是", "否"}));
        put("定时间隔时间（ms）", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        put("是否自定义上报", Arrays.asList(3, new String[]{"是", "否"}));
        // The accepted values are exactly these three strings, with the case as written.
        put("条件上报类型", Arrays.asList(3, new String[]{"IsTrue", "IsFalse", "ValueChanged"}));
        // The data type list has thirteen names and is repeated unchanged for the Tag data type in
        // TAG_VALIDATION_MAP, so adding a type means editing both arrays.
        put("IOTag数据类型", Arrays.asList(3, new String[]{"Boolean", "Long", "ULong", "Double", "String", "SByte", "Byte", "Int16", "Uint16", "Int32", "Float", "Datetime", "Dynamic"}));
    }};

    /**
     * Tag校验Map
     */
    public static final Map<String, List<Object>> TAG_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        // The name and description both use the length-limit shape with a limit of 500.
        put("Tag名称", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
        put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
        put("Tag数据类型", Arrays.asList(3, new String[]{"Boolean", "Long", "ULong", "Double", "String", "SByte", "Byte", "Int16", "Uint16", "Int32", "Float", "Datetime", "Dynamic"}));
    }};

    /**
     * Tag变量详情校验Map
     */
    public static final Map<String, List<Object>> TAG_DETAIL_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        // These rules match the IO detail rules except that the description and data type entries
        // are left out.
        put("是否上报", Arrays.asList(3, new String[]{"是", "否"}));
        put("是否值变化上报", Arrays.asList(3, new String[]{"是", "否"}));
        put("死区", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        put("是否定时上报", Arrays.asList(3, new String[]{"是", "否"}));
        put("定时间隔时间（ms）", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        put("是否自定义上报", Arrays.asList(3, new String[]{"是", "否"}));
        put("条件上报类型", Arrays.asList(3, new String[]{"IsTrue", "IsFalse", "ValueChanged"}));
    }};

    /**
     * 改变绑定关系的时间
     */
    public static final int UPDATE_BINDING_RELATIONSHIP_TTL = 600;

    /**
     * The two keys containing %s are String.format templates. Formatting the pull status key with
     * "p1" gives "iiot:data:sync_pull_project:p1". The binding status key needs two arguments
     * filled in order, and String.format throws MissingFormatArgumentException if one is missing.
     */
    public static class RedisKey {

        /**
         * 边缘计算下发项目同步拉取状态key
         */
        public static final String SYNC_PULL_PROJECT_STATUS_KEY = "iiot:data:sync_pull_project:%s";

        /**
         * 项目的订阅频道
         */
        public static final String EDGE_PROJECT_CHANNEL = "iiot:queue:data:order:project";

        /**
         * 项目的二进制订阅频道
         */
        public static final String EDGE_PROJECT_CHANNEL_BINARY = "iiot:queue:data:order:project_binary";

        /**
         * 实体与边端接入的异步处理频道
         */
        public static final String ENTITY_WITH_EP_ASYNC_CHANNEL = "iiot:queue:data:entity_with_ep";

        /**
         * 系统配置Map
         */
        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";

        /**
         * 绑定关系更新状态key
         */
        public static final String UPDATE_BINDING_RELATIONSHIP_STATUS = "iiot:edge_project:update_binding_relationship_status:%s:%s";
    }

    /**
     * 系统配置变量表名
     */
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    /**
     * minio的endPoint key
     */
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";

    /**
     * minio的accessKey key
     */
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";

    /**
     * minio的secretKey key
     */
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";

    /**
     * minio的bucketName key
     */
    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";

    /**
     * 默认minio的bucketName
     */
    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";


    /**
     * 系统在线默认属性
     */
    public static final String SYSTEM_IS_ONLINE = "System_IsOnLine";

    /**
     * 系统工作状态默认属性
     */
    public static final String SYSTEM_WORK_STATE = "System_WorkState";

    /**
     * 设备默认属性
     */
    public static final Set<String> DEVICE_DEFAULT_PROPERTIES = new HashSet<String>() {{
        // The set refers to the two constants above rather than copying their text, so renaming
        // either constant updates the set. As a HashSet, it checks membership by string equality
        // and has no defined iteration order.
        add(SYSTEM_IS_ONLINE);
        add(SYSTEM_WORK_STATE);
    }};

    /**
     * 上报模式属性
     */
    public static final String SIE_REPORT_MODE = "Tag.sie_ReportMode";

    /**
     * 设备的sie属性
     */
    public static final Set<String> DEVICE_SIE_PROPERTIES = new HashSet<String>() {{
        // This single-element set holds the report mode property name, which carries the "Tag."
        // prefix that the default device properties lack.
        add(SIE_REPORT_MODE);
    }};
}
