/*
 * Holds the thing service's shared names and settings: table and column names, Redis keys and
 * channel templates, object-store property keys with default buckets, and the tables that drive
 * import of models, entities, orders and properties. Each import area pairs a hint map (column
 * label to help text) with a validation map keyed by a subset of the same labels. getTagValueKey
 * and getTagValueField together turn an entity id and a property id into the Redis key and the
 * field of a stored tag value. Two regular expressions check group names and group paths. A path
 * may start with one optional slash and is made of segments of CJK characters U+4E00–U+9FA5 or
 * ASCII word characters, separated by single slashes, so "/svfb/esyj/test" matches while "a/" and
 * "a//b" do not. Several fields are not final, so the values written here are only their starting
 * values.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Every member is static, so callers reach values as ThingConstant.X, ThingConstant.Rs.X or
 * ThingConstant.RedisKey.X without creating an instance.
 */
public class ThingConstant {

    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String IIOT_THING_ORDER = "iiot_thing_order";
    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String ENTITY_ID = "entity_id";
    public static final String IIOT_LOG_LOKI = "iiot_log_loki";
    public static final String IIOT_BASE_GROUP = "iiot_base_group";
    /**
     * The two values form a key and value pair; "zh-CN" is the standard language tag for
     * Simplified Chinese.
     */
    public static final String CONTEXT_LANG_KEY = "lang";
    public static final String CONTEXT_LANG_VALUE = "zh-CN";
    public static final String CLIENT_ID = "client_id";
    public static final int CLIENT_ID_FORMAT1_LEN = 4;
    public static final int CLIENT_ID_FORMAT2_LEN = 6;
    public static final String GROUP = "group";
    public static final String RBAC_USER = "rbac_user";
    public static final String IIOT_NET_MANAGER = "net_manager";
    /**
     * This is a String.format template with one %s slot. For example, formatting it with "c1"
     * gives "/SIIOT/register/c1".
     */
    public static final String AUTO_REGISTER_TOPIC = "/SIIOT/register/%s";
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    public static final String MINIO_FILE_TYPE = "application/json";
    public static final String MARK = "mark";

    public static final String MODEL_ID = "model_id";
    public static final String MODEL_NAME = "model_name";
    public static final String ENTITY_NAME = "entity_name";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id"; // 自定义属性字段
    public static final String PROPERTY_ID = "property_id";
    public static final String NAME = "name";
    public static final String TS = "ts";
    public static final String CLOUD_TS = "cloud_ts";
    public static final String QS = "qs";
    public static final String BASIC_TS = "basic_ts";
    public static final String OLD_VALUE = "old_value";
    public static final String OLD_BASIC_TS = "old_basic_ts";
    public static final String VALUE = "value";
    public static final String PREVALUE = "prevalue";
    public static final String PRETS = "prets";
    public static final String GATEWAY = "gateway";
    public static final String KEEP_ORIGINAL_MESSAGE = "keep_original_message";
    public static final String KEEP_ORIGINAL_MESSAGE_TIME = "keep_original_message_time";
    public static final String FIRST_ORIGINAL_MESSAGE_TIME = "first_original_message_time";
    public static final String ONLINE_VERSION = "online_version";
    public static final String DATA_FORMAT = "data_format";
    public static final String AUTH_TYPE = "auth_type";
    public static final String SIE_ONLINE = "sie_online";
    public static final String CERT_FILE_KEY = "cert_file_key"; // 证书文件的key
    public static final String OLD_CERT_FILE_KEY = "old_cert_file_key";
    public static final String OLD_CERT_FILE_REMAIN_TYPE = "old_cert_file_remain_type";
    /**
     * AUTH_TYPE_CERT and AUTH_TYPE_PASSWORD are the two string values defined here for the
     * AUTH_TYPE column.
     */
    public static final String AUTH_TYPE_CERT = "cert";
    /**
     * These two paths are not final and are relative, so they resolve against the JVM working
     * directory. SERVER_CERT_FILE_PATH sits inside CERT_FILE_PATH, and reassigning one does not
     * update the other.
     */
    public static String CERT_FILE_PATH = "./cert";
    public static String SERVER_CERT_FILE_PATH = "./cert/server";
    public static final String AUTH_TYPE_PASSWORD = "password";

    /**
     * The online and offline markers are the strings "1" and "2", not numbers. Compare them with
     * equals, not as ints.
     */
    public static final String SIE_ONLINE_VALUE = "1";
    public static final String SIE_OFFLINE_VALUE = "2";

    // TAG值数据，在influx表中的命名
    public static final String MEASUREMENT_STRING = "device_tag_value_string";
    /**
     * The four measurement names share the prefix "device_tag_value_" and differ only in the
     * value-type suffix.
     */
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public static final String MEASUREMENT_INT = "device_tag_value_int";
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";

    public static final String OFFLINE_MONITOR ="offline_monitor";

    public static final String SYS_RECORD_SET = "$iiotRecordSet$";

    /**
     * Each KEY_* string is a property name to look up. Only the three bucket names have a
     * DEFAULT_* fallback here; the endpoint and both credential keys have none.
     */
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";

    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";

    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";

    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";

    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";

    public static final String KEY_MINIO_STORE_BUCKET_NAME = "minio.store.bucketName";

    public static final String DEFAULT_MINIO_STORE_BUCKET_NAME = "store";

    public static final String KEY_MINIO_ERROR_STORE_BUCKET_NAME = "minio.error-store.bucketName";

    public static final String DEFAULT_MINIO_ERROR_STORE_BUCKET_NAME = "error-store";

    public static final int FREQUENCY_REDUCTION_FACTOR = 20000;

    public static final int HISTORY_TAG_LIMIT = 1000000;

    public static final int HISTORY_BIT_MAP_TAG_LIMIT = 100000;

    /**
     * These ids and names stand for two pseudo-groups, "not grouped" and "all groups", that sit
     * beside real entity groups. Their ids use the "entity_group_" prefix.
     */
    public static final String ENTITY_GROUP_NOT_GROUPED_ID = "entity_group_null";

    public static final String ENTITY_GROUP_NOT_GROUPED_NAME = "未分组";

    public static final String ENTITY_GROUP_ALL_GROUPED_ID = "entity_group_all";

    public static final String ENTITY_GROUP_ALL_GROUPED_NAME = "全部分组";

    /**
     * 分组路径变量校验，可多级，由汉字、字母、数字、“_”组成，层级间以“/”分隔。如：/svfb/esyj/test
     */
    public static final Pattern PATTERN_ENTITY_GROUP_PATH = Pattern.compile("^(/?)([\\u4e00-\\u9fa5\\w]+(?:/[\\u4e00-\\u9fa5\\w]+)*)$");

    /**
     * 名称，由汉字、字母、数字、“_”组成，如：测试
     */
    public static final Pattern PATTERN_ENTITY_GROUP_NAME = Pattern.compile("[\\u4e00-\\u9fa5\\w]+");

    public static final String THING_PROPERTY_SEARCH = "thing_property_search";

    public static final String THING_ENTITY_SEARCH = "thing_entity_search";

    /**
     * Only CURRENT_APP_NAME has a starting value. DEPLOYMENT, CURRENT_SERVICE_NAME and
     * CURRENT_REPLICA_NAME are non-final and start as null, so code that reads them before they
     * are assigned sees null.
     */
    public static String CURRENT_APP_NAME = "iiot_thing";
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    /**
     * This field is non-final and starts at 0 until something assigns it.
     */
    public static int DB_STRING_MAX_LENGTH;
    /**
     * 临时文件目录
     */
    public static final String TEMP_DIR = File.separator + "tmp" + File.separator + "apps";

    public static final String LIMIT_TAG_CONFIG = "thing.tag_secret_key";

    public static final String ORIGINAL_MESSAGE = "original_message";

    public static final String ORDER_MESSAGE = "order_message";

    public static final String SYS_CONFIG_PUBLIC = "public";

    /**
     * Holds nine public, mutable RecordSet slots, and every one starts as null. Any reader must
     * cope with null until a value has been stored, and all threads share the same slot.
     */
    public static class Rs {
        /**
         * 日志替换
         */
        public static RecordSet RS_LOG = null;

        /**
         * redis替换
         */
        public static RecordSet RS_REDIS = null;

        /**
         * 存储服务（Store）替换
         */
        public static RecordSet RS_STORE = null;

        /**
         * 实体信息替换
         */
        public static RecordSet RS_ENTITY_INFO = null;

        /**
         * tag值替换
         */
        public static RecordSet RS_TAG = null;

        /**
         * 处理器服务（Processor）替换
         */
        public static RecordSet RS_PROCESSOR = null;

        /**
         * 实时订阅服务（Subscribe）替换
         */
        public static RecordSet RS_SUBSCRIBE = null;

        /**
         * 管道（建模下发）服务（Channel）替换
         */
        public static RecordSet RS_CHANNEL = null;

        /**
         * 任务调度服务（Task）替换
         */
        public static RecordSet RS_TASK = null;
    }

    /**
     * Keys under "iiot:data:" and channels under "iiot:queue:data:" are fixed strings. Entries
     * containing %s are String.format templates, and each %s needs its own argument, for example
     * ENTITY_ORDER_STOP_SIGNAL takes two.
     */
    public static class RedisKey {
        //tag redis now
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";

        //实体信息
        public static final String ENTITY_INFO_KEY = "iiot:data:entity_info";

        //redis实体状态
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";

        //redis模型异步消息
        public static final String MODEL_ASYNC_CHANNEL = "iiot:queue:data:model";

        //redis指令下发异步消息
        public static final String EXECUTE_ORDER_CHANNEL = "iiot:queue:data:execute_order";

        //建模属性单独异步消息
        public static final String PROPERTY_ASYNC_CHANNEL = "iiot:queue:data:property_service";

        //redis指令下发异步消息
        public static final String EXECUTE_ORDER_COMMON_CHANNEL = "iiot:queue:data:execute_order_common";

        //redis模型服务异步消息
        public static final String MODEL_SERVICE_ASYNC_CHANNEL = "iiot:queue:data:model_service";

        //实体接收rules定制队列
        public static final String ENTITY_SCHEDULE_CHANNEL = "iiot:queue:data:%s";

        //实体接收rules定制集合队列
        public static final String ENTITY_SCHEDULE_UPDATE_CHANNEL_ALL = "iiot:queue:data:entity:all";

        //存储： 文件唯一值
        public static final String STORE_FILE_KEY = "iiot:file:store:%s";

        //存储异常数据： 文件唯一值
        public static final String STORE_FILE_ERROR_KEY = "iiot:file:error:store:%s";

        /**
         * 指令下发订阅通道
         *
         */
        public static final String ORDER_ISSUED_CHANNEL = "iiot:queue:data:order:orderissued";

        /**
         * 实体指令停止接收信号
         */
        public static final String ENTITY_ORDER_STOP_SIGNAL = "iiot:data:stopOrder:%s:%s";


        /**
         * 离线下发指令缓存
         */
        public static final String ENTITY_ORDER_CACHE = "iiot:data:order:offline";

        /**
         * 自定义指令参数解析
         */
        public static final String ENTITY_ORDER_PARAMETER = "iiot:data:order:parameter:%s:%s";

        /**
         * 离线下发配置缓存
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE = "iiot:data:edgeConfig:offline";
        /**
         * 离线下发配置 最后版本
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE_LAST = "iiot:data:edgeConfig:offline:last";

        /**
         * AGG_MODEL_ASYNC_CHANNEL shares the "iiot:queue:data:" prefix with
         * ENTITY_SCHEDULE_CHANNEL, so formatting that template with "agg_rule" would produce this
         * same name.
         */
        public static final String AGG_MODEL_ASYNC_CHANNEL = "iiot:queue:data:agg_rule";

        /**
         * 配置下发结果
         */
        public static final String EDGE_CONFIG_SEND_RESULT = "iiot:data:edgeConfig:result:%s";

        public static final String ENTITY_INFO_ASYNC_CHANNEL = "iiot:queue:data:entity_info";
        /**
         * This constant has the same simple name as the outer non-final ACCESS_TOKEN_KEY. Inside
         * RedisKey the unqualified name means this template, while elsewhere in ThingConstant it
         * means the outer field, so qualify it as RedisKey.ACCESS_TOKEN_KEY when the template is
         * wanted.
         */
        public static final String ACCESS_TOKEN_KEY = "iiot:data:token:%s:%s";

    }

    /**
     * This field is not final, unlike the RedisKey template with the same name.
     * ACCESS_TOKEN_KEY_SYS_CONFIG below is the name of a configuration entry, not the value
     * itself.
     */
    public static String ACCESS_TOKEN_KEY = "<ACCESS_TOKEN_KEY>";

    public static final String ACCESS_TOKEN_KEY_SYS_CONFIG = "iiot_thing.access_token_key";
    /**
     * 获取存储TAG的KEY
     */
    public static String getTagValueKey(String entityId) {
        // The remainder of hashCode by 1000 lies between -999 and 999, and abs folds it into
        // 0–999, so all tag values are spread over at most 1000 keys. For example, "ab" has
        // hashCode 3105, which gives 105 and the key "iiot:data:tag_value:105". A null entityId
        // throws NullPointerException.
        return ThingConstant.RedisKey.TAG_VALUE_KEY + ":" + Math.abs(entityId.hashCode() % 1000);
    }

    /**
     * 获取存储TAG的field字段
     */
    public static String getTagValueField(String entityId, String propertyId) {
        // This is the field inside the bucket key from getTagValueKey. Entity "e1" and property
        // "p1" give "e1_p1"; neither part is escaped.
        return entityId + "_" + propertyId;
    }

    /*
     * 数据保存方式：5 不保存
     */
    public static final String DATA_SAVE_MODE_NONE = "5";

    /**
     * 建模 数据类型
     */
    public static final List<String> DATA_TYPE_LIST = Arrays.asList("String", "Integer", "Long", "Double", "Boolean",
            "DateTime", "JSON");

    //常量映射表
    public static final Map<String, String> MODEL_COMMENT_MAP = new HashMap<String, String>() {{
        // Double-brace initialisation: an anonymous HashMap subclass runs these put calls in its
        // instance initialiser. The map stays mutable because final only fixes the reference.
        // HashMap iteration order does not follow the order of the put calls, so code that
        // iterates cannot rely on column order.
        put("模型类型", "1.请选择模型类型\n" +
                "2.必填");
        put("模型名称", "1.最大长度为128，支持中文、字母、数字或者“_”组成\n" +
                "2.如果名称已存在，将会对该名称对应的模型进行更新\n" +
                "3.必填");
        put("模型ID", "1.无需填写，平台会随机生成模型ID并创建为新模型；若你想要对现有的模型进行更新，请填入已有的模型ID");
        put("继承于", "1.请输入父模型的模型名称\n" +
                "2.如无需继承父模型，请输入“无”或者留空\n" +
                "3.父模型的模型类型需要与子模型相匹配\n" +
                "4.物模型存在父模型，则导入不会更新父模型");
        put("分类", "1.层级之间用“/”分隔，例如锻造机械/数控冲床\n" +
                "2.数据来源于物模型分类\n" +
                "3.必填");
        put("厂商", "1.最大长度为128\n" +
                "2.选填");
        put("型号", "1.最大长度为128\n" +
                "2.选填");
        put("固件版本号", "1.最大长度为128\n" +
                "2.选填");
        put("硬件版本号", "1.最大长度为128\n" +
                "2.选填");
        put("标签", "1.最大长度为128\n" +
                "2.标签之间用半角逗号“,”隔开，标签最多为20个\n" +
                "3.选填");
        put("工况基准时间设置", "1.只能输入或选择选项内容\n" +
                "2.为空时，默认为生产时间（若无生产时间则由入云时间补充）");
        put("工况生产时间最小单位（秒/毫秒）", "1.只能输入或选择选项内容\n" +
                "2.为空时，默认为毫秒");
        put("有效工况时间范围（小时）", "1、当且仅当【工况基准时间设置】选择“默认为生产时间（若无生产时间则由入云时间补充）”时填写\n" +
                "2、输入1-8740之间的整数\n" +
                "3.为空时，默认为24");
        put("模型认证标识", "1.填写\n" +
                "2.请输入4-64位英文字母、数字或符号，支持“_”和“-”特殊字符组成");
        put("模型认证密钥", "1.填写\n" +
                "2.请输入12-64位英文字母、数字或“@”、“#”、“$”、“%”、“^”、“&”、“*”、“-”和“_”特殊字符组成");
        put("离线监测周期（秒）", "1.离线检测周期范围为60-3600，为空时默认为300\n" +
                "2.当设备实体连网方式为“通过网关连接”和“通过SMDC连接”时，通过离线检测周期判断设备在线/离线状态");
        put("描述", "1.最大长度为500\n" +
                "2.选填");
        put("创建人", "导入时自动生成，不需要填写");
    }};

    //校验字段映射表
    public static final Map<String, List<Object>> MODEL_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        // Entries come in two shapes. One is the code 3 followed by an array of allowed option
        // texts. The other is five elements whose third and fourth are bounds and whose last is
        // the message shown. The bounds match the message text, as with 128 and "长度不能大于128".
        put("模型类型", Arrays.asList(3, new String[]{"设备", "网关", "SMDC"}));
        put("模型名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("厂商", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("型号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("固件版本号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("硬件版本号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("标签", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("工况基准时间设置", Arrays.asList(3, new String[]{"默认为生产时间（若无生产时间则由入云时间补充）", "默认为入云时间"}));
        put("工况生产时间最小单位（秒/毫秒）", Arrays.asList(3, new String[]{"秒", "毫秒"}));
        // The bounds 1 and 8740 match both this entry's message and the "1-8740" stated in the
        // hint text of MODEL_COMMENT_MAP.
        put("有效工况时间范围（小时）", Arrays.asList(1, 0, 1, 8740, "输入范围为1到8740"));
        put("模型认证标识", Arrays.asList(6, 0, 4, 64, "请输入4-64位英文字母、数字或符号"));
        put("模型认证密钥", Arrays.asList(6, 0, 12, 64, "请输入12-64位英文字母、数字或符号"));
        // The 60–3600 range is enforced here, while the default of 300 for an empty cell appears
        // only in the hint text.
        put("离线监测周期（秒）", Arrays.asList(1, 0, 60, 3600, "输入范围为60到3600"));
        put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
    }};

    //常量映射表
    public static final Map<String, String> ENTITY_COMMENT_MAP = new HashMap<String, String>() {{
        // Each key is the column label that ENTITY_VALIDATION_MAP also uses. Labels such as 实体ID,
        // 创建人 and 创建时间 have hint text only.
        put("实体名称", "最大长度为128，支持中文、字母、数字、“_”以及“-”特殊字符组成，必填");
        put("物标识", "最大长度为128，支持字母、数字、“_”以及“-”特殊字符组成，必填");
        put("实体ID", "1.无需填写，平台会随机生成实体ID并注册为新实体；若你想要对现有的实体进行更新，请填入已有的实体ID");
        put("实体类型", "1、请选择实体类型，必填");
        put("连接方式", "1.请选择连接方式");
        put("关联网关/SMDC实体ID", "1.当且仅当【连接方式】选择【通过网关连接】/【通过SMDC连接】的时候，需要填写\n" +
                "2.填写对应关联的网关/SMDC实体ID");
        put("通讯标识", "最大长度为128，支持字母、数字、“_”以及“-”特殊字符组成，必填");
        put("认证类型", "1.当且仅当【连接方式】选择【直接连接】的时候，需要填写\n" +
                "2.仅支持 password");
        put("认证标识", "1.当且仅当【连接方式】选择【直接连接】的时候，需要填写\n" +
                "2.不填入则随机生成字符串；\n" +
                "3.请输入1-256位英文字母、数字或符号，支持_#:-@.；\n" +
                "4.不能使用“$”字符，不能为空字符串");
        put("认证密钥", "1.当且仅当【连接方式】选择【直接连接】的时候，需要填写\n" +
                "2.选择密钥认证时,不填入则随机生成字符串；" +
                "选择证书认证时,不填则为空,\n" +
                "4.不能为空字符串\n" +
                "5.请输入8-256位英文字母、数字或符号，支持_#:-@.");

        put("标签", "1.选填 \n" +
                "2.以','隔开 \n" +
                "3.最大长度为128 \n" +
                "4.最大个数为20");
        put("厂商", "选填,最大长度为128");
        put("型号", "选填,最大长度为128");
        put("固件版本号", "选填,最大长度128位");
        put("硬件版本号", "选填,最大长度128位");
        put("创建人", "导入时自动生成，不需填写");
        put("物模型", "1.必填\n" +
                "2.填写对应已发布的物模型名称\n" +
                "3.物模型类型需要与实体类型保持一致\n" +
                "4.当前实体已存在物模型，则导入不会更新物模型");
        put("创建时间", "导入时无需填写");
        put("所属项目", "1、必填\n" +
                "2、输入项目名称");
        put("分组","1.层级之间用“/”分隔，例如锻造机械/数控冲床\n" +
                "2.数据来源于物实体分组\n" +
                "3.必填");
        put("绑点匹配规则","1.选填,当【注册类型】是【自动注册】的时候，需要选择：前缀匹配、后缀匹配、全匹配");
        put("注册类型","1.选填,选择选项：手动注册、自动注册");
    }};

    /**
     * 校验字段映射表
     */
    public static final Map<String, List<Object>> ENTITY_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        // Same entry shapes as MODEL_VALIDATION_MAP. 认证标识 (1–256) and 认证密钥 (8–256) use lower
        // bounds, which match the ranges written in their hints.
        put("实体名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("物标识", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("实体类型", Arrays.asList(3, new String[]{"设备", "网关", "SMDC"}));
        put("连接方式", Arrays.asList(3, new String[]{"直接连接", "通过网关连接", "通过SMDC连接"}));
        // The only allowed value here is "password", as in AUTH_TYPE_PASSWORD and
        // ENTITY_COMMENT_MAP. Whatever a user enters in this column is checked
        // against exactly this string.
        put("认证类型", Arrays.asList(3, new String[]{"password"}));
        put("通讯标识", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("认证标识", Arrays.asList(6, 0, 1, 256, "长度范围为1到256"));
        put("认证密钥", Arrays.asList(6, 0, 8, 256, "长度范围为8到256"));
        put("标签", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("厂商", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("型号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("固件版本号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("硬件版本号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        // These three options match the choices named in the 绑点匹配规则 hint, and the 注册类型 options
        // below match its hint.
        put("绑点匹配规则", Arrays.asList(3, new String[]{"前缀匹配", "后缀匹配","全匹配"}));
        put("注册类型", Arrays.asList(3, new String[]{"手动注册", "自动注册"}));
    }};

    //常量映射表
    public static final Map<String, String> ORDER_COMMENT_MAP = new HashMap<String, String>() {{
        // Column hints for order import. The 指令ID text lists fixed ids for standard orders, which
        // this map only shows and does not check.
        put("所属模型名称", "请输入模型名称，必填");
        put("指令名称", "最大长度为128，支持中文、字母、数字或者“_”，必填");
        put("指令ID", "1.最大长度128位，支持字母、数字或者“_”，必填\n" +
                "2.当且仅当【指令类型】选项“标准指令”，固定的指令ID \uFF1A服务重启：sie_software_reboot \uFF1B硬件重启：sie_hardware_reboot \uFF1B唤醒sie_rouse \uFF1B关机：sie_turnoff \uFF1B校时：sie_NTP \uFF1B休眠：sie_sleep");
        put("命令超时时间(秒)", "命令超时时间范围为3s - 3600s，为空时默认为15");
        put("指令类型", "只能输入或选择选项内容，必填");
        put("受控属性", "1.当且仅当【指令类型】选择【属性点写值】时填写\n" +
                "2.请以'属性ID:要改的值'的格式填写，当要改的值为空时,则只写属性:\n" +
                "3.如果有多个受控属性，每个字段之间用半角逗号“,”隔开\n" +
                "4.示例：temp:1,speed:,height:100");
        put("自定义命令参数", "1.当且仅当【指令类型】选择【自定义命令】时填写\n" +
                "2.支持CUSTOM自定义CMD指令，参数由用户指定，建议为：json格式的字符串\n" +
                "3.请使用$Model.属性ID格式来获取属性实时值");
        put("描述", "选填，最大长度500位");
        put("受控属性动态写值", "1.当且仅当【指令类型】选择“属性点写值”时，并且受控属性需要“动态写值”时填写 2、只能输入或选择选项内容 3、选填");
        put("组合指令内容", "1.当且仅当【指令类型】选择“组合指令”时填写 2.只能输入或选择选项内容 3. 选填");
        put("安全设置", "1.只能输入或选择选项内容 2.选填, 默认否");
        put("失败后重试", "1.只能输入或选择选项内容 2.选填, 默认否");
        put("重试次数", "1.当且仅当【失败后重试】选择“是”时填写 2.仅支持数字，最大值5");
        put("重试时间间隔(秒)", "1.当且仅当【失败后重试】选择“是”时填写 2.仅支持数字，最大值600");
        put("周期下发", "1.只能输入或选择选项内容 2.选填, 默认否");
        put("重复频率", "1.当且仅当【周期下发】选择“是”时填写 2.只能输入或选择选项内容");
        put("下发时间", "1.当且仅当【周期下发】选择“是”时填写 2.格式 时:分:秒，例子:00:00:00");
        put("结束日期", "1.当且仅当【周期下发】选择“是”并且【重复频率】选择“每天”或者“每周”时填写");
        put("星期", "1.当且仅当【周期下发】选择“是”并且【重复频率】选择“每周”时填写 2.只能输入或选择选项内容");
        put("离线下发", "1.只能输入或选择选项内容 2.选填, 默认否");
        put("命令失效时间", "1.当且仅当【离线下发】选择“是”时填写 2.仅支持数字，最大值43200");
        put("命令失效时间单位", "1.当且仅当【离线下发】选择“是”时填写 2.只能输入或选择选项内容");
    }};

    //校验字段映射表
    public static final Map<String, List<Object>> ORDER_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        // Each key here also appears in ORDER_COMMENT_MAP. Changing a bound means the matching
        // hint text has to be edited by hand.
        put("指令名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("指令ID", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("命令超时时间(秒)", Arrays.asList(1, 0, 3, 3600, "输入范围为3到3600"));
        put("指令类型", Arrays.asList(3, new String[]{"标准指令", "属性点写值", "组合指令", "自定义命令"}));
        put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
        put("安全设置", Arrays.asList(3, new String[]{"是", "否"}));
        put("失败后重试", Arrays.asList(3, new String[]{"是", "否"}));
        put("重试次数", Arrays.asList(1, 0, 1, 5, "输入范围为1到5"));
        // The lower bound 6 lives only in this entry; the hint for this column states only the
        // maximum, 600.
        put("重试时间间隔(秒)", Arrays.asList(1, 0, 6, 600, "输入范围为6到600"));
        put("周期下发", Arrays.asList(3, new String[]{"是", "否"}));
        put("重复频率", Arrays.asList(3, new String[]{"不重复", "每天", "每周"}));
        put("星期", Arrays.asList(3, new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"}));
        put("离线下发", Arrays.asList(3, new String[]{"是", "否"}));
        // The lower bound here is 10, while the hint for this column mentions only the maximum,
        // 43200.
        put("命令失效时间", Arrays.asList(1, 0, 10, 43200, "输入范围为10到43200"));
        put("命令失效时间单位", Arrays.asList(3, new String[]{"分钟", "小时", "天"}));
    }};

    //常量映射表(属性字段)
    public static final Map<String, String> PROPERTY_COMMENT_MAP = new HashMap<String, String>() {{
        // Property import hints; every key in PROPERTY_VALIDATION_MAP appears here too. Some
        // columns, such as 表达式 and 常量, have hint text only.
        put("所属模型名称", "请输入模型名称，必填");
        put("属性名称", "1.最大长度为128，支持中文、字母、数字或者“_”\n" +
                "2.必填");
        put("属性ID", "1.最大长度128位，.支持字母、数字或者“_”\n" +
                "2.必填");
        put("数据类型", "1.只能输入或选择选项内容\n" +
                "2.必填");
        put("读写操作设置", "1.只能输入或选择选项内容\n" +
                "2.必填");
        put("属性值来源", "1.只能输入或选择选项内容\n" +
                "2.必填");
        put("触发方式设置", "1.当且仅当【属性值来源】选择【直接变量】或者【逻辑变量】时填写\n" +
                "2.只能输入或选择选项内容\n" +
                "3.当且仅当【属性值来源】选择【常量】，【触发方式设置】只能设置“模型内任一属性有工况值上报即触发”");
        put("线性关系", "1.只能输入或选择选项内容\n" +
                "2.必填");
        put("表达式", "当属性值来源列选择【直接变量/逻辑变量】时，涉及到非线性关系\n" +
                "1.请使用groovy规则进行表达式填写\n" +
                "2.获取变量名称使用$Model的前缀");
        put("常量", "当属性值来源列选择【常量】时\n" +
                "1.选填\n" +
                "2.请填写对应数据类型内容");
        put("倍率", "1.当数据类型为数值类型时填写\n" +
                "2.只能输入数字");
        put("偏移值", "1.当数据类型为数值类型时填写\n" +
                "2.只能输入数字");
        put("为属性值添加定义", "1.当且仅当数据类型为Boolean或整型类型时填写\n" +
                "2.填写参考：\n" +
                "值1:定义1/值2:定义2/值3:定义3……\n" +
                "3.属性值处请输入true/false或整数");
        put("属性值小数点位数保留方式", "1.当且仅当浮点型为时填写\n" +
                "2.只能输入或选择选项内容");
        put("历史数据保存方式", "1.只能输入或选择选项内容\n" +
                "2.当且仅当【属性值来源】选择”常量“时，只能选择“变化保存和不保存”");
        put("周期间隔（秒）", "1.当且仅当前列选择【周期保存】时填写\n" +
                "2.请输入不超过10位的正整数");
        put("标签", "1.最大长度为128\n" +
                "2.标签之间用半角逗号“,”隔开，标签最多为20个");
        put("初始值", "输入属性的初始值");
        put("工程单位", "输入标准格式单位");
        put("数据长度", "1.当数据类型为字符串时填写\n" +
                "2.只能输入正整数");
        put("最小值", "1.当数据类型为数值类型时填写\n" +
                "2.只能输入数字");
        put("最大值", "1.当数据类型为数值类型时填写\n" +
                "2.只能输入数字");
        put("描述", "最大长度500位");
        put("排序", "只能输入数字");
    }};

    //校验字段映射表(属性字段)
    public static final Map<String, List<Object>> PROPERTY_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("属性名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("属性ID", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        // Same seven names in the same order as DATA_TYPE_LIST, but held in a separate array, so
        // editing one does not change the other.
        put("数据类型", Arrays.asList(3, new String[]{"String", "Integer", "Long", "Double", "Boolean", "DateTime", "JSON"}));
        put("读写操作设置", Arrays.asList(3, new String[]{"读写", "只读", "只写"}));
        put("属性值来源", Arrays.asList(3, new String[]{"直接变量", "逻辑变量", "常量"}));
        put("触发方式设置", Arrays.asList(3, new String[]{"模型内任一属性有工况值上报即触发", "参与规则的任一属性有工况上报即触发", "参与规则的所有属性同时有工况上报即触发"}));
        put("线性关系", Arrays.asList(3, new String[]{"无", "线性关系", "非线性关系"}));
        // Ten options: "无" followed by the choices for keeping 1 to 9 decimal places.
        put("属性值小数点位数保留方式", Arrays.asList(3, new String[]{"无", "保留1位（例如：9.9）", "保留2位（例如：9.99）", "保留3位（例如：9.999）", "保留4位（例如：9.9999）", "保留5位（例如：9.99999）", "保留6位（例如：9.999999）", "保留7位（例如：9.9999999）", "保留8位（例如：9.99999999）", "保留9位（例如：9.999999999）"}));
        // "不保存" is the fifth of these five options, in line with DATA_SAVE_MODE_NONE being "5".
        put("历史数据保存方式", Arrays.asList(3, new String[]{"上报保存", "周期保存", "变化保存", "全部保存", "不保存"}));
        put("周期间隔（秒）", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        put("标签", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("数据长度", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
        put("排序", Arrays.asList(1, 0, 1, 999999999,null, "长度不能大于999999999"));
    }};

    /**
     * The model type is stored as the string "4", so compare it with equals.
     */
    public static final String MODEL_TYPE_FACTORY = "4";

    /**
     * 开启原始报文缓存
     */
    public static boolean ENABLE_ORIGINAL_MESSAGE = true;


    /**
     * 开启实时数据订阅
     */
    public static boolean ENABLE_REAL_DATA_SUBSCRIBE = true;
}
