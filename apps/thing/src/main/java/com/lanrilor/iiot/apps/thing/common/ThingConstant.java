/*
 * Holds the shared string names, Redis key templates, spreadsheet import metadata and mutable
 * runtime settings for the thing app, all as static members. Redis keys are built either by
 * appending to a fixed prefix or by filling "%s" templates with String.format. The Excel maps come
 * in pairs keyed by the same column headers: one holds the help text for a column and the other
 * holds its validation rule. The two helper methods split tag values into 1000 hash buckets, so
 * that the bucket key together with the field string addresses one entity/property value. The
 * non-final statics and the Rs record sets start empty or at their defaults and are shared by
 * every user of the class.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThingConstant {

    /**
     * ORM层表名
     * 包括实体、物模型
     */
    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_AGGREGATION_RULE = "iiot_aggregation_rule";


    /**
     * Plain column and field names used as string keys in records and maps; because they are
     * compile-time constants, callers compare against these exact lowercase snake_case spellings.
     */
    public static final String ENTITY_ID = "entity_id";
    public static final String MARK = "mark";
    public static final String MODEL_ID = "model_id";
    public static final String MODEL_NAME = "model_name";
    public static final String ENTITY_NAME = "entity_name";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";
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
    public static final String KEEP_ORIGINAL_MESSAGE = "keep_original_message";//是否存储原始数据
    public static final String KEEP_ORIGINAL_MESSAGE_TIME = "keep_original_message_time";//存储原始数据时间
    public static final String FIRST_ORIGINAL_MESSAGE_TIME = "first_original_message_time";//开启存储原始数据第一条上报时间

    //定义measurement名称
    public static final String MEASUREMENT_STRING = "device_tag_value_string";
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public static final String MEASUREMENT_INT = "device_tag_value_int";
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";
    public static final String OFFLINE_MONITOR = "offline_monitor";
    public static final String SYS_RECORD_SET = "$iiotRecordSet$";

    /**
     * Unlike the names above, this field and the next are not final, so any code can reassign them
     * at runtime, and every reader of the class sees the change.
     */
    public static String CURRENT_APP_NAME = "iiot_thing";
    public static String RULE_ENGINE_APP_NAME = "iiot_ruleengine";

    //获取当前环境
    public static String DEPLOYMENT;

    // 当前服务名
    public static String CURRENT_SERVICE_NAME;

    //当前实例名
    public static String CURRENT_REPLICA_NAME;
    /**
     * 临时缓存路径
     */
    public static final String TEMP_DIR = File.separator + "tempFile" + File.separator + "apps";

    /**
     * Holds only the name of a configuration key, not a value read from configuration.
     */
    public static final String LIMIT_TAG_CONFIG = "thing.tag_secret_key";

    /**
     * 原始数据
     */
    public static final String ORIGINAL_MESSAGE = "original_message";

    public static final String ORDER_MESSAGE = "order_message";

    /**
     * Redis Key | Channel
     */
    public static class RedisKey {
        /**
         * Each key is colon-separated under the "iiot:" prefix; getTagValueKey appends ":" and a
         * bucket number from 0 to 999 to this base, so the real hashes are named
         * "iiot:data:tag_value:0" through "iiot:data:tag_value:999".
         */
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";
        public static final String ENTITY_INFO_KEY = "iiot:data:entity_info";
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";
        public static final String MODEL_ASYNC_CHANNEL = "iiot:queue:data:model";

        public static final String EXECUTE_ORDER_CHANNEL="iiot:queue:data:execute_order";

        public static final String PROPERTY_ASYNC_CHANNEL = "iiot:queue:data:property_service";

        public static final String EXECUTE_ORDER_COMMON_CHANNEL="iiot:queue:data:execute_order_common";

        public static final String MODEL_SERVICE_ASYNC_CHANNEL = "iiot:queue:data:model_service";

        /**
         * Constants containing "%s" are String.format templates and need one argument per
         * placeholder; for example, formatting this one with "abc" yields "iiot:queue:data:abc".
         * Because the prefix is shared, an argument of "model" would produce the same name as
         * MODEL_ASYNC_CHANNEL.
         */
        public static final String ENTITY_SCHEDULE_CHANNEL = "iiot:queue:data:%s";

        public static final String STORE_FILE_KEY = "iiot:file:store:%s";

        public static final String STORE_FILE_ERROR_KEY = "iiot:file:error:store:%s";

        public static final String ORDER_ISSUED_CHANNEL = "iiot:queue:data:order:orderissued";

        /**
         * Has two placeholders that are filled in argument order, so
         * String.format(ENTITY_ORDER_STOP_SIGNAL, "a", "b") gives "iiot:data:stopOrder:a:b";
         * passing only one argument makes String.format throw MissingFormatArgumentException.
         */
        public static final String ENTITY_ORDER_STOP_SIGNAL = "iiot:data:stopOrder:%s:%s";//指令停止信号

        public static final String ENTITY_ORDER_CACHE = "iiot:data:order:offline";

        public static final String ENTITY_ORDER_PARAMETER = "iiot:data:order:parameter:%s:%s";

        public static final String EDGE_CONFIG_GATEWAY_CACHE = "iiot:data:edgeConfig:offline";

        public static final String AGG_MODEL_ASYNC_CHANNEL = "iiot:queue:data:agg_rule";

        public static final String RULE_ENGINE_KEY = "iiot:ruleEngine:%s";

        public static final String EDGE_CONFIG_SEND_RESULT = "iiot:data:edgeConfig:result:%s";
        /**
         * This constant shares its simple name with the top-level ThingConstant.ACCESS_TOKEN_KEY,
         * so unqualified references inside RedisKey resolve to this template, while code elsewhere
         * has to qualify the name to pick one.
         */
        public static final String ACCESS_TOKEN_KEY = "iiot:data:token:%s:%s";

    }
    /**
     * 聚合上下文 Key
     */
    public static class AggContextKey {
        /**
         * Uses camelCase string keys, unlike the snake_case field names above, so lookups in an
         * aggregation context map must use these exact spellings.
         */
        public static final String ENTITY_IDS = "entityIds";

        public static final String AGG_START_TIME = "aggStartTime";

        public static final String AGG_END_TIME = "aggEndTime";

        public static final String AGG_NEXT_DURATION = "aggNextDuration";

        public static final String STORE_MODEL_NAME = "storeModelName";

        public static final String RULE_ID = "ruleId";
    }

    /**
     * Excel Map映射
     * Comment 注释
     * Validation 校验
     */
    public static final Map<String, String> MODEL_COMMENT_MAP = new HashMap<String, String>() {{
        // Keys are the Chinese spreadsheet column headers and values are help text with embedded
        // "\n" line breaks. A key matches only when the header text is identical, including
        // full-width parentheses. HashMap iteration does not follow the put order shown here.
        put("模型类型", "1.请选择模型类型\n2.必填");
        put("模型名称", "1.最大长度为128，支持中文、字母、数字或者“_”组成\n2.如果名称已存在，将会对该名称对应的模型进行更新\n3.必填");
        put("模型ID", "1.无需填写，平台会随机生成模型ID并创建为新模型；若你想要对现有的模型进行更新，请填入已有的模型ID");
        put("继承于", "1.请输入父模型的模型名称\n2.如无需继承父模型，请输入“无”或者留空\n3.父模型的模型类型需要与子模型相匹配\n4.物模型存在父模型，则导入不会更新父模型");
        put("分类", "1.层级之间用“/”分隔，例如锻造机械/数控冲床\n2.数据来源于物模型分类\n3.必填");
        put("厂商", "1.最大长度为128\n2.选填");
        put("型号", "1.最大长度为128\n2.选填");
        put("固件版本号", "1.最大长度为128\n2.选填");
        put("硬件版本号", "1.最大长度为128\n2.选填");
        put("标签", "1.最大长度为128\n2.标签之间用半角逗号“,”隔开，标签最多为20个\n3.选填");
        put("工况基准时间设置", "1.只能输入或选择选项内容\n2.为空时，默认为生产时间（若无生产时间则由入云时间补充）");
        put("工况生产时间最小单位（秒/毫秒）", "1.只能输入或选择选项内容\n2.为空时，默认为毫秒");
        put("有效工况时间范围（小时）", "1、当且仅当【工况基准时间设置】选择“默认为生产时间（若无生产时间则由入云时间补充）”时填写\n2、输入1-8740之间的整数\n3.为空时，默认为24");
        put("是否支持自动注册物实体", "只能输入或选择选项内容，必填");
        put("模型认证标识", "1.当且仅当【是否支持自动注册物实体】选择“是”时填写\n2.请输入4-64位英文字母、数字或符号，支持“_”和“-”特殊字符组成");
        put("模型认证密钥", "1.当且仅当【支持自动注册物实例】选择“是”时填写\n2.请输入12-64位英文字母、数字或“@”、“#”、“$”、“%”、“^”、“&”、“*”、“-”和“_”特殊字符组成");
        put("离线监测周期（秒）", "1.离线检测周期范围为60-3600，为空时默认为300\n2.当设备实体连网方式为“通过网关连接”和“通过SMDC连接”时，通过离线检测周期判断设备在线/离线状态");
        put("描述", "1.最大长度为500\n2.选填");
        put("创建人", "导入时自动生成，不需要填写");
    }};

    /**
     * Every key here also appears in MODEL_COMMENT_MAP, but some commented columns, such as the
     * model ID and creator, have no rule. Each value is a fixed-size list from Arrays.asList in
     * one of two shapes: a leading number followed by a String[] of allowed options, or five
     * elements that end in an error message. The double-brace initializer makes an anonymous
     * HashMap subclass; final fixes only the reference, so the map contents can still be changed
     * with put.
     */
    public static final Map<String, List<Object>> MODEL_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("模型类型", Arrays.asList(3, new String[]{"设备", "网关", "SMDC"}));
        // In this five-element shape the fourth element is null and only the single bound 128
        // appears, matching the message that the length may not exceed 128; Arrays.asList accepts
        // the null.
        put("模型名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("厂商", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("型号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("固件版本号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("硬件版本号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("标签", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("工况基准时间设置", Arrays.asList(3, new String[]{"默认为生产时间（若无生产时间则由入云时间补充）", "默认为入云时间"}));
        put("工况生产时间最小单位（秒/毫秒）", Arrays.asList(3, new String[]{"秒", "毫秒"}));
        // In this five-element shape the third and fourth elements, 1 and 8740, match the range
        // stated in the message, which is the same 1-8740 range the help text gives for this
        // column.
        put("有效工况时间范围（小时）", Arrays.asList(1, 0, 1, 8740, "输入范围为1到8740"));
        put("是否支持自动注册物实体", Arrays.asList(3, new String[]{"是", "否"}));
        put("模型认证标识", Arrays.asList(6, 0, 4, 64, "请输入4-64位英文字母、数字或符号"));
        put("模型认证密钥", Arrays.asList(6, 0, 12, 64, "请输入12-64位英文字母、数字或符号"));
        put("离线监测周期（秒）", Arrays.asList(1, 0, 60, 3600, "输入范围为60到3600"));
        put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
    }};

    /**
     * Help text for entity import columns, keyed in the same way as MODEL_COMMENT_MAP; several
     * entries state conditions that depend on the value chosen in the connection-mode column.
     */
    public static final Map<String, String> ENTITY_COMMENT_MAP = new HashMap<String, String>() {{
        put("实体名称", "最大长度为128，支持中文、字母、数字、“_”以及“-”特殊字符组成，必填");
        put("物标识", "最大长度为128，支持字母、数字、“_”以及“-”特殊字符组成，必填");
        put("实体ID", "1.无需填写，平台会随机生成实体ID并注册为新实体；若你想要对现有的实体进行更新，请填入已有的实体ID");
        put("实体类型", "1、请选择实体类型，必填");
        put("连接方式", "1.请选择连接方式");
        put("关联网关/SMDC实体ID", "1.当且仅当【连接方式】选择【通过网关连接】/【通过SMDC连接】的时候，需要填写\n2.填写对应关联的网关/SMDC实体ID");
        put("通讯标识", "最大长度为128，支持字母、数字、“_”以及“-”特殊字符组成，必填");
        put("认证类型", "1.当且仅当【连接方式】选择【直接连接】的时候，需要填写\n2.仅支持 password");
        put("认证标识", "1.当且仅当【连接方式】选择【直接连接】的时候，需要填写\n2.不填入则随机生成字符串；\n3.请输入1-256位英文字母、数字或符号，支持_#:-@.；\n4.不能使用“$”字符，不能为空字符串");
        put("认证密钥", "1.当且仅当【连接方式】选择【直接连接】的时候，需要填写\n2.选择密钥认证时,不填入则随机生成字符串；选择证书认证时,不填则为空,\n4.不能为空字符串\n5.请输入8-256位英文字母、数字或符号，支持_#:-@.");
        put("标签", "1.选填 \n2.以','隔开 \n3.最大长度为128 \n4.最大个数为20");
        put("厂商", "选填,最大长度为128");
        put("型号", "选填,最大长度为128");
        put("固件版本号", "选填,最大长度128位");
        put("硬件版本号", "选填,最大长度128位");
        put("创建人", "导入时自动生成，不需填写");
        put("物模型", "1.必填\n2.填写对应已发布的物模型名称\n3.物模型类型需要与实体类型保持一致\n4.当前实体已存在物模型，则导入不会更新物模型");
        put("创建时间", "导入时无需填写");
        put("所属项目", "1、必填\n2、输入项目名称");
        put("分组", "1.层级之间用“/”分隔，例如锻造机械/数控冲床\n2.数据来源于物实体分组\n3.必填");
    }};

    /**
     * Uses the same two list shapes as MODEL_VALIDATION_MAP, and every key also appears in
     * ENTITY_COMMENT_MAP.
     */
    public static final Map<String, List<Object>> ENTITY_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("实体名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("物标识", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("实体类型", Arrays.asList(3, new String[]{"设备", "网关", "SMDC"}));
        put("连接方式", Arrays.asList(3, new String[]{"直接连接", "通过网关连接", "通过SMDC连接"}));
        // The option array has a single element, so "password" is the only authentication-type
        // text listed.
        put("认证类型", Arrays.asList(3, new String[]{"password"}));
        put("通讯标识", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        // Uses the range shape with bounds 1 and 256; the secret entry below uses 8 and 256, and
        // both agree with their messages.
        put("认证标识", Arrays.asList(6, 0, 1, 256, "长度范围为1到256"));
        put("认证密钥", Arrays.asList(6, 0, 8, 256, "长度范围为8到256"));
        put("标签", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("厂商", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("型号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("固件版本号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("硬件版本号", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
    }};

    /**
     * Help text for instruction import columns; the ID entry lists the fixed IDs expected when the
     * instruction type is the standard one.
     */
    public static final Map<String, String> ORDER_COMMENT_MAP = new HashMap<String, String>() {{
        put("所属模型名称", "请输入模型名称，必填");
        put("指令名称", "最大长度为128，支持中文、字母、数字或者“_”，必填");
        put("指令ID", "1.最大长度128位，支持字母、数字或者“_”，必填\n2.当且仅当【指令类型】选项“标准指令”，固定的指令ID ：服务重启：sie_software_reboot ；硬件重启：sie_hardware_reboot ；唤醒sie_rouse ；关机：sie_turnoff ；校时：sie_NTP ；休眠：sie_sleep");
        put("命令超时时间（秒）", "命令超时时间范围为3s - 3600s，为空时默认为15");
        put("指令类型", "只能输入或选择选项内容，必填");
        put("受控属性", "1.当且仅当【指令类型】选择【属性点写值】时填写\n2.请以'属性ID:要改的值'的格式填写，当要改的值为空时,则只写属性:\n3.如果有多个受控属性，每个字段之间用半角逗号“,”隔开\n4.示例：temp:1,speed:,height:100");
        put("自定义命令参数", "1.当且仅当【指令类型】选择【自定义命令】时填写\n2.支持CUSTOM自定义CMD指令，参数由用户指定，建议为：json格式的字符串\n3.请使用$Model.属性ID格式来获取属性实时值");
        put("描述", "选填，最大长度500位");
    }};

    /**
     * Uses the same list shapes; the timeout range 3 to 3600 matches the help text in
     * ORDER_COMMENT_MAP.
     */
    public static final Map<String, List<Object>> ORDER_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("指令名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("指令ID", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("命令超时时间（秒）", Arrays.asList(1, 0, 3, 3600, "输入范围为3到3600"));
        put("指令类型", Arrays.asList(3, new String[]{"标准指令", "属性点写值", "自定义命令"}));
        put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
    }};

    /**
     * Help text for property import columns; many entries apply only for certain data types or
     * value sources chosen in other columns.
     */
    public static final Map<String, String> PROPERTY_COMMENT_MAP = new HashMap<String, String>() {{
        put("所属模型名称", "请输入模型名称，必填");
        put("属性名称", "1.最大长度为128，支持中文、字母、数字或者“_”\n2.必填");
        put("属性ID", "1.最大长度128位，.支持字母、数字或者“_”\n2.必填");
        put("数据类型", "1.只能输入或选择选项内容\n2.必填");
        put("读写操作设置", "1.只能输入或选择选项内容\n2.必填");
        put("属性值来源", "1.只能输入或选择选项内容\n2.必填");
        put("触发方式设置", "1.当且仅当【属性值来源】选择【直接变量】或者【逻辑变量】时填写\n2.只能输入或选择选项内容\n3.当且仅当【属性值来源】选择【常量】，【触发方式设置】只能设置“模型内任一属性有工况值上报即触发");
        put("线性关系", "1.只能输入或选择选项内容\n2.必填");
        put("表达式", "当属性值来源列选择【直接变量/逻辑变量】时，涉及到非线性关系\n1.请使用groovy规则进行表达式填写\n2.获取变量名称使用$Model的前缀");
        put("常量", "当属性值来源列选择【常量】时\n1.选填\n2.请填写对应数据类型内容");
        put("倍率", "1.当数据类型为数值类型时填写\n2.只能输入数字");
        put("偏移值", "1.当数据类型为数值类型时填写\n2.只能输入数字");
        put("为属性值添加定义", "1.当且仅当数据类型为Boolean或整型类型时填写\n2.填写参考：\n值1:定义1/值2:定义2/值3:定义3……\n3.属性值处请输入true/false或整数");
        put("属性值小数点位数保留方式", "1.当且仅当浮点型为时填写\n2.只能输入或选择选项内容");
        put("历史数据保存方式", "1.只能输入或选择选项内容\n2.当且仅当【属性值来源】选择”常量“时，只能选择“变化保存和不保存”");
        put("周期间隔（秒）", "1.当且仅当前列选择【周期保存】时填写\n2.请输入不超过10位的正整数");
        put("标签", "1.最大长度为128\n2.标签之间用半角逗号“,”隔开，标签最多为20个");
        put("初始值", "输入属性的初始值");
        put("工程单位", "输入标准格式单位");
        put("数据长度", "1.当数据类型为字符串时填写\n2.只能输入正整数");
        put("最小值", "1.当数据类型为数值类型时填写\n2.只能输入数字");
        put("最大值", "1.当数据类型为数值类型时填写\n2.只能输入数字");
        put("描述", "最大长度500位");
    }};

    /**
     * Every key here also appears in PROPERTY_COMMENT_MAP, and each option array lists the only
     * texts given for its column.
     */
    public static final Map<String, List<Object>> PROPERTY_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        put("属性名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("属性ID", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("数据类型", Arrays.asList(3, new String[]{"String", "Integer", "Long", "Double", "Boolean", "DateTime", "JSON"}));
        put("读写操作设置", Arrays.asList(3, new String[]{"读写", "只读", "只写"}));
        put("属性值来源", Arrays.asList(3, new String[]{"直接变量", "逻辑变量", "常量"}));
        put("触发方式设置", Arrays.asList(3, new String[]{"模型内任一属性有工况值上报即触发", "参与规则的任一属性有工况上报即触发", "参与规则的所有属性同时有工况上报即触发"}));
        put("线性关系", Arrays.asList(3, new String[]{"无", "线性关系", "非线性关系"}));
        // Each of the nine options is a full label including its full-width parenthesised example,
        // so the text to match must be identical to one of these strings.
        put("属性值小数点位数保留方式", Arrays.asList(3, new String[]{"保留1位（例如：9.9）", "保留2位（例如：9.99）", "保留3位（例如：9.999）", "保留4位（例如：9.9999）", "保留5位（例如：9.99999）", "保留6位（例如：9.999999）", "保留7位（例如：9.9999999）", "保留8位（例如：9.99999999）", "保留9位（例如：9.999999999）"}));
        put("历史数据保存方式", Arrays.asList(3, new String[]{"上报保存", "周期保存", "变化保存", "全部保存", "不保存"}));
        // The upper bound 999999999 has nine digits and fits in an int, which agrees with the help
        // text's limit of no more than 10 digits.
        put("周期间隔（秒）", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        put("标签", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        put("数据长度", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
    }};

    public static final String MODEL_TYPE_FACTORY = "4";

    /**
     * Relative paths that resolve against the process working directory; the server path is
     * written out as a subdirectory of the first rather than derived from it, so reassigning one
     * does not change the other.
     */
    public static String CERT_FILE_PATH = "./cert";
    public static String SERVER_CERT_FILE_PATH = "./cert/server";

    /**
     * Has no initializer, so it reads 0 until some code assigns a value.
     */
    public static int DB_STRING_MAX_LENGTH;

    /**
     * A holder for shared RecordSet slots; every slot starts as null, so readers get null until a
     * value is stored.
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

        /**
         * 物实体服务替换
         */
        public static RecordSet RS_THING_ENTITY = null;
    }

    /**
     * Not final and separate from RedisKey.ACCESS_TOKEN_KEY; code must use the qualified name to
     * choose between the two.
     */
    public static String ACCESS_TOKEN_KEY = "<ACCESS_TOKEN_KEY>";

    /**
     * 获取存储TAG的KEY
     */
    public static String getTagValueKey(String entityId) {
        // The remainder is taken before Math.abs, so it lies between -999 and 999 and its absolute
        // value between 0 and 999, even for a hash of Integer.MIN_VALUE. For example, a hash of
        // -1234 gives -234, then 234, then "iiot:data:tag_value:234". A null entityId throws
        // NullPointerException when hashCode is called.
        return ThingConstant.RedisKey.TAG_VALUE_KEY + ":" + Math.abs(entityId.hashCode() % 1000);
    }

    /**
     * 获取存储TAG的field字段
     */
    public static String getTagValueField(String entityId, String propertyId) {
        // Builds the field name used inside the bucket hash from getTagValueKey; for example,
        // entity "e1" and property "temp" give the field "e1_temp".
        return entityId + "_" + propertyId;
    }

    /**
     * 开启原始报文缓存
     */
    public static boolean ENABLE_ORIGINAL_MESSAGE = true;

    /**
     * 开启实时数据订阅
     */
    public static boolean ENABLE_REAL_DATA_SUBSCRIBE = true;

    /**
     * 开启负载均衡链路（分布式部署下按副本加载实体缓存），未赋值时为关闭
     */
    public static boolean ENABLE_LOAD_BALANCE_LINK;
}
