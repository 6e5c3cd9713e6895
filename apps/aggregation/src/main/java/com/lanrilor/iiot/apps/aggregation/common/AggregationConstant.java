/*
 * Static constants for the aggregation app: names of models, model properties, time-series
 * measurements, Redis keys and context-map keys, plus two tables keyed by the field labels of an
 * aggregation rule. AGG_RULE_COMMENT_MAP pairs each label with the guidance text shown for it.
 * AGG_RULE_VALIDATION_MAP pairs each label with a list in one of two shapes: a leading 3 followed
 * by an array of the allowed option strings, or 6, 7, a maximum length, null and a message that
 * states that same maximum. The class has no instance state. Several String fields are non-final,
 * and two start null, so their values are whatever runtime code last assigned.
 */
package com.lanrilor.iiot.apps.aggregation.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so creating an instance carries no state of its own.
 */
public class AggregationConstant {

    /**
     * 声明模型 name
     */
    public static final String IIOT_THING_TAGVALUE = "iiot_thing_entity_tagvalue";
    public static final String MODEL_ID = "model_id";
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String IIOT_AGGREGATION_RULE = "iiot_aggregation_rule";

    /**
     * Non-final, so any code may reassign it, and every later reader sees the new value.
     */
    public static String CURRENT_APP_NAME = "iiot_thing";
    /**
     * 模型属性 name
     */
    public static final String NAME = "name";
    public static final String MODEL_NAME = "model_name";
    /**
     * TS and CLOUD_TS are separate property names, so a record can carry two distinct timestamps
     * under them.
     */
    public static final String TS = "ts";
    public static final String CLOUD_TS = "cloud_ts";
    public static final String ENTITY_ID = "entity_id";
    public static final String ENTITY_NAME = "entity_name";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    /**
     * Four measurement names, one per value type (string, boolean, int, double); a value belongs
     * in the measurement whose suffix matches its type.
     */
    public static final String MEASUREMENT_STRING = "device_tag_value_string";
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public static final String MEASUREMENT_INT = "device_tag_value_int";
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";

    /**
     * Property names only; the types of the values stored under them are not fixed by this class.
     */
    public static final String FIRST_ORIGINAL_MESSAGE_TIME = "first_original_message_time";
    public static final String KEEP_ORIGINAL_MESSAGE = "keep_original_message";
    public static final String KEEP_ORIGINAL_MESSAGE_TIME = "keep_original_message_time";

    /**
     * Non-final like CURRENT_APP_NAME, so its value can change at runtime.
     */
    public static String RULE_ENGINE_APP_NAME = "iiot_ruleengine";
    /**
     * 实体表
     */
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    /**
     * 动态服务
     */
    public static String CURRENT_SERVICE_NAME;
    /**
     * 部署模式
     */
    public static String CURRENT_REPLICA_NAME;


    /**
     * 聚合规则表注释
     */
    public static final Map<String, String> AGG_RULE_COMMENT_MAP = new HashMap<String, String>() {{
        // Double-brace initialisation builds an anonymous HashMap subclass and fills it when the
        // class loads. final fixes only the reference, so a put or remove by any caller changes
        // the one shared map. Iteration order follows hashing, not the order of these puts.
        put("聚合规则名称", "请输入聚合规则名称，最大长度为128, 必填");
        // Values embed \n, so each text shows as two numbered lines: a constraint first, then
        // whether the field is required or optional.
        put("规则ID", "1.最大长度为64，支持字母、数字或者“_”\n" +
                "2.选填");
        put("自动执行", "1.只能输入或选择选项内容\n" +
                "2.必填");
        put("描述", "1.只能输入或选择选项内容\n" +
                "2.选填，默认否");
        put("条件滤波", "1.聚合的条件滤波\n" +
                "2.选填");
        put("聚合模式", "1.只能输入或选择选项内容\n" +
                "2.必填");
        put("状态聚合", "1.只能输入或选择选项内容\n" +
                "2.选填, 默认否");
        put("聚合数据类型", "1.只能输入或选择选项内容\n" +
                "2.选填, 当聚合模式选择时序存储时必填");
        put("聚合策略-数据类型", "1.只能输入或选择选项内容\n" +
                "2.选填, 仅当聚合模式选时序存储时填写");
        put("目标数据表", "1.最大长度为64\n" +
                "2.必填");
        put("聚合策略-属性", "1.聚合的属性配置\n" +
                " 2.必填, 不建议修改");
        put("应用历史库", "1.只能输入或选择选项内容\n" +
                "2.选填, 默认否");
        put("时间规则", "1.只能输入或选择选项内容\n" +
                "2.必填");
        put("频次", "1.只能输入或选择选项内容  \n" +
                ",2.必填");
        put("自定义次数", "1.请填写整数\n" +
                "2.选填，仅频次选择自定义才需要输入");
        put("自定义单位", "1.只能输入或选择选项内容\n" +
                "2.选填，仅频次选择自定义才需要输入");
        put("Cron表达式", "1.只能输入或选择选项内容\n" +
                "2.选填，当时间规则选择Cron表达式时填写");
        // From here through 重复时间-日期, the guidance applies only when 时间规则 is 周期; the day-of-week
        // and day-of-month entries further depend on 重复频率.
        put("重复频率", "1.当且仅当【时间规则】选择【周期】时填写\n" +
                "2.请填写整数");
        put("聚合时间", "1.当且仅当【时间规则】选择【周期】时填写\n" +
                "2.只能输入或选择选项内容");
        put("结束日期", "1.当且仅当【时间规则】选择【周期】时填写\n" +
                "2.只能输入或选择选项内容");
        put("重复时间-周几", "1.当且仅当【时间规则】选择【周期】并且【重复频率】选择【每周】时填写\n" +
                "2.只能输入或选择选项内容");
        put("重复时间-日期", "1.当且仅当【时间规则】选择【周期】并且【重复频率】选择【每月】时填写\n" +
                "2.只能输入或选择选项内容");
        put("目标数据源", "1.只能输入或选择选项内容\n" +
                "2.必填");
        // Connection entries from here on apply only when 目标数据源 is 其他; host/database and JDBC
        // address are further split by 连接方式.
        put("存储数据类型", "1.当且仅当【目标数据源】选择【其他】时填写\n" +
                "2.选填");
        put("连接方式", "1.当且仅当【目标数据源】选择【其他】时填写\n" +
                "2.选填");
        put("主机IP:端口", "1.当且仅当【目标数据源】选择【其他】, 【连接方式】选择【使用主机地址】时填写\n" +
                "2.选填");
        put("数据库名", "1.当且仅当【目标数据源】选择【其他】,【连接方式】选择【使用主机地址】时填写\n" +
                "2.选填");
        put("用户名", "1.当且仅当【目标数据源】选择【其他】时填写\n" +
                "2.选填");
        put("密码", "1.当且仅当【目标数据源】选择【其他】时填写\n" +
                "2.选填");
        put("JDBC地址", "1.当且仅当【目标数据源】选择【其他】, 【连接方式】选择【JDBC】时填写\n" +
                "2.选填");
    }};

    /**
     * 聚合规则表申明
     */
    public static final Map<String, List<Object>> AGG_RULE_VALIDATION_MAP = new HashMap<String, List<Object>>() {{
        // 聚合规则名称
        put("聚合规则名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        // 规则ID
        put("规则ID", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        // 自动执行
        put("自动执行", Arrays.asList(3, new String[]{"是", "否"}));
        // 描述
        put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
        // 条件滤波
        put("条件滤波", Arrays.asList(6, 7, 50000, null, "长度不能大于50000"));
        // 聚合模式
        put("聚合模式", Arrays.asList(3, new String[]{"时序存储", "结构化存储"}));
        // 状态聚合
        put("状态聚合", Arrays.asList(3, new String[]{"是", "否"}));
        // 聚合数据类型
        put("聚合数据类型", Arrays.asList(3, new String[]{"String", "Integer", "Long", "Double", "Boolean",
                "DateTime", "JSON"}));
        // 目标数据表
        put("目标数据表", Arrays.asList(6, 7, 2580, null, "长度不能大于2580"));
        // 聚合策略-属性
        put("聚合策略-属性", Arrays.asList(6, 7, 5000000, null, "长度不能大于5000000"));
        // 应用历史库
        put("应用历史库", Arrays.asList(3, new String[]{"是", "否"}));
        // 时间规则
        put("时间规则", Arrays.asList(3, new String[]{"频次", "周期", "自定义Cron表达式"}));
        // 频次
        put("频次", Arrays.asList(3, new String[]{"1分钟/次", "15分钟/次", "30分钟/次", "1小时/次", "1天/次", "自定义"}));
        // 自定义次数
        put("自定义次数", Arrays.asList(6, 7, 50000, null, "长度不能大于50000"));
        // 自定义单位
        put("自定义单位", Arrays.asList(3, new String[]{"分/次", "时/次"}));
        // Cron表达式
        put("Cron表达式", Arrays.asList(6, 7, 100, null, "长度不能大于100"));
        // 重复频率
        put("重复频率", Arrays.asList(3, new String[]{"每天", "每周", "每月"}));
        // 重复时间-周几
        put("重复时间-周几", Arrays.asList(3, new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"}));
        // 重复时间-日期
        put("重复时间-日期", Arrays.asList(3, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"}));
        // 结束日期
        put("结束日期", Arrays.asList(6, 7, 100, null, "长度不能大于100"));
        // 重复时间
        put("重复时间", Arrays.asList(6, 7, 100, null, "长度不能大于100"));
        // 目标数据源
        put("目标数据源", Arrays.asList(3, new String[]{"mysql(默认)", "influxdb(默认)", "Tdengine(默认)", "oracle(默认)", "其他"}));
        // 存储数据类型
        put("存储数据类型", Arrays.asList(3, new String[]{"mysql", "oracle"}));
        // 连接方式
        put("连接方式", Arrays.asList(3, new String[]{"使用主机地址", "使用JDBC"}));
        // 主机IP:端口
        put("主机IP:端口", Arrays.asList(6, 7, 1000, null, "长度不能大于1000"));
        // 数据库名
        put("数据库名", Arrays.asList(6, 7, 1000, null, "长度不能大于1000"));
        // 用户名
        put("用户名", Arrays.asList(6, 7, 1000, null, "长度不能大于1000"));
        // 密码
        put("密码", Arrays.asList(6, 7, 1000, null, "长度不能大于1000"));
        // JDBC地址
        put("JDBC地址", Arrays.asList(6, 7, 1000, null, "长度不能大于1000"));
    }};

    /**
     * Colon-separated Redis names; this class neither reads nor writes Redis, so callers decide
     * whether each name is used as a key or a channel.
     */
    public static class RedisKey {
        /**
         * 物模型网关测点消息缓存
         */
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";
        public static final String AGG_MODEL_ASYNC_CHANNEL = "iiot:queue:data:agg_rule";
        public static final String ENTITY_INFO_KEY = "iiot:data:entity_info";
        public static final String ENTITY_INFO_ASYNC_CHANNEL = "iiot:queue:data:entity_info";
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";

        /**
         * 增量配置下发
         */
        public static final String EDGE_CONFIG_SEND_RESULT = "iiot:data:edgeConfig:result:%s";
        /**
         * Contains %s, so it must go through String.format before use: formatting with "g1" gives
         * "iiot:data:edgeConfig:result:g1".
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE = "iiot:data:edgeConfig:offline";
        /**
         * Shares the EDGE_CONFIG_GATEWAY_CACHE prefix plus ":last", so a pattern such as
         * "iiot:data:edgeConfig:offline*" matches both keys.
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE_LAST = "iiot:data:edgeConfig:offline:last";
    }

    /**
     * Key names for an aggregation context map; value types are not fixed here, so the writer and
     * reader of each key must agree on them.
     */
    public static class AggContextKey {
        public static final String ENTITY_IDS = "entityIds";
        public static final String AGG_START_TIME = "aggStartTime";
        public static final String AGG_END_TIME = "aggEndTime";
        public static final String AGG_NEXT_DURATION = "aggNextDuration";
        public static final String STORE_MODEL_NAME = "storeModelName";
        public static final String RULE_ID = "ruleId";
    }
}
