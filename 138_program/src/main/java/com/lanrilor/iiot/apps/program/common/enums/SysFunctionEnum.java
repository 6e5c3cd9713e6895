/*
 * Maps each function type string, such as iiot.entity.getTagValue, to a model name and to the
 * names of its run, debug and parameter-check methods. Callers resolve a type with
 * getProcessorModelName and then read the four name getters from the returned constant. Constants
 * built with the one-argument constructor carry only the type, so all four getters return null for
 * them. Several constants share a model name and some share a check method, so the mapping is
 * many-to-one in those columns.
 */
package com.lanrilor.iiot.apps.program.common.enums;

/**
 * @Description: 预定义的iiot-cq函数枚举类
 */
public enum SysFunctionEnum {
    //获取实体物实时物模型属性值
    GET_TAG_VALUE_FUNC("iiot.entity.getTagValue", "iiot_program_tag_value_func", "getTagValue",
            "getTagValueDebug", "getTagValueCheckParams"),
    /**
     * Its check method getPreTagValueCheckParams is reused by GET_PRE_TAG_TS_FUNC below, while the
     * current-value getters share getTagValueCheckParams.
     */
    GET_PRE_TAG_VALUE_FUNC("iiot.entity.getPreTagValue", "iiot_program_tag_value_func", "getPreTagValue",
            "getPreTagValueDebug", "getPreTagValueCheckParams"),
    /**
     * Uses the same model as the tag getters but has its own check method.
     */
    SET_TAG_VALUE_FUNC("iiot.entity.setTagValue", "iiot_program_tag_value_func", "setTagValue",
            "setTagValueDebug", "setTagValueCheckParams"),
    //获取物模型属性值质量码
    GET_TAG_QS_FUNC("iiot.entity.getTagQs", "iiot_program_tag_value_func", "getTagQs",
            "getTagQsDebug", "getTagValueCheckParams"),
    //获取物模型属性值时间戳
    GET_TAG_TS_FUNC("iiot.entity.getTagTs", "iiot_program_tag_value_func", "getTagTs",
            "getTagTsDebug", "getTagValueCheckParams"),
    //获取物模型属性值前一时间戳
    GET_PRE_TAG_TS_FUNC("iiot.entity.getPreTagTs", "iiot_program_tag_value_func", "getPreTagTs",
            "getPreTagTsDebug", "getPreTagValueCheckParams"),
    //获取云端物模型属性值时间戳
    GET_TAG_CLOUD_TS_FUNC("iiot.entity.getTagCloudTs", "iiot_program_tag_value_func", "getTagCloudTs",
            "getTagCloudTsDebug", "getTagValueCheckParams"),
    //获取基础信息物模型属性值时间戳
    GET_TAG_BASIC_TS_FUNC("iiot.entity.getTagBasicTs", "iiot_program_tag_value_func", "getTagBasicTs",
            "getTagBasicTsDebug", "getTagValueCheckParams"),
    //获取实体物实时属性值
    GET_PROPERTY_VALUE_FUNC("iiot.entity.getPropertyValue", "iiot_program_property_value_func", "getPropertyValue",
            "getPropertyValueDebug", "getPropertyValueCheckParams"),
    //逻辑中消息下发到网关
    GET_MESSAGE_SEND_FUNC("iiot.message.send", "iiot_program_message_func", "send",
            "sendDebug", "sendCheckParams"),
    //获取当前历史数据中属性最大值
    SYS_MAX_FUNC("iiot.sys.max", "iiot_program_system_func", "max",
            "maxDebug", "maxCheckParams"),
    //获取当前历史数据中属性最小值
    SYS_MIN_FUNC("iiot.sys.min", "iiot_program_system_func", "min",
            "minDebug", "minCheckParams"),
    //获取当前历史数据中属性平均值
    SYS_AVG_FUNC("iiot.sys.avg", "iiot_program_system_func", "avg",
            "avgDebug", "avgCheckParams"),
    //获取当前历史数据中属性求和值
    SYS_Sum_FUNC("iiot.sys.sum", "iiot_program_system_func", "sum",
            "sumDebug", "sumCheckParams"),
    //获取当前历史数据中属性最早值
    SYS_FIRST_FUNC("iiot.sys.first", "iiot_program_system_func", "first",
            "firstDebug", "firstCheckParams"),
    //获取当前历史数据中属性最新值
    SYS_LAST_FUNC("iiot.sys.last", "iiot_program_system_func", "last",
            "lastDebug", "lastCheckParams"),

    // 系统函数扩展，聚合函数
    //获取时间区间内的字段最大值
    SYS_AGG_MAX_FUNC("iiot.sys.agg_max", "iiot_program_system_func", "agg_max",
            "agg_max_debug", "aggMaxCheckParams"),
    //获取时间区间内的字段最小值
    SYS_AGG_MIN_FUNC("iiot.sys.agg_min", "iiot_program_system_func", "agg_min",
            "agg_min_debug", "aggMinCheckParams"),
    //获取时间区间内的字段和
    SYS_AGG_SUM_FUNC("iiot.sys.agg_sum", "iiot_program_system_func", "agg_sum",
            "agg_sum_debug", "aggSumCheckParams"),
    /**
     * The aggregate entries spell their run and debug names in snake_case while their check
     * methods stay camelCase, so a new aggregate entry should follow the same split.
     */
    SYS_AGG_AVG_FUNC("iiot.sys.agg_avg", "iiot_program_system_func", "agg_avg",
            "agg_avg_debug", "aggAvgCheckParams"),
    //获取时间区间内的字段首个值
    SYS_AGG_FIRST_FUNC("iiot.sys.agg_first", "iiot_program_system_func", "agg_first",
            "agg_first_debug", "aggFirstCheckParams"),
    //获取时间区间内的字段最后一个值
    SYS_AGG_LAST_FUNC("iiot.sys.agg_last", "iiot_program_system_func", "agg_last",
            "agg_last_debug", "aggLastCheckParams"),
    //计算同一列的最大值和最小值的差值
    SYS_AGG_SPREAD_FUNC("iiot.sys.agg_spread", "iiot_program_system_func", "agg_spread",
            "agg_spread_debug", "aggSpreadCheckParams"),
    //计算字段的中位数
    SYS_AGG_MIDDLE_FUNC("iiot.sys.agg_middle", "iiot_program_system_func", "agg_middle",
            "agg_middle_debug", "aggMiddleCheckParams"),
    //统计字段的总数
    SYS_AGG_COUNT_FUNC("iiot.sys.agg_count", "iiot_program_system_func", "agg_count",
            "agg_count_debug", "aggCountCheckParams"),
    //计算字段不同值的个数
    SYS_AGG_DISCOUNT_FUNC("iiot.sys.agg_discount", "iiot_program_system_func", "agg_discount",
            "agg_discount_debug", "aggDiscountCheckParams"),
    //计算字段的方差
    SYS_AGG_VARIANCE_FUNC("iiot.sys.agg_variance", "iiot_program_system_func", "agg_variance",
            "agg_variance_debug", "aggVarianceCheckParams"),
    //计算字段的标准差
    SYS_AGG_standard_FUNC("iiot.sys.agg_standard", "iiot_program_system_func", "agg_standard",
            "agg_standard_debug", "aggStandardCheckParams"),
    //返回字段状态序列和该状态个数
    SYS_AGG_STATE_FUNC("iiot.sys.agg_state", "iiot_program_system_func", "agg_state",
            "agg_state_debug", "aggStateCheckParams"),

    // 系统函数扩展，日期函数，不是聚合函数
    DATE_TO_TIMESTAMP("iiot.date.toTimestamp", "iiot_program_date_func", "toTimestamp",
            "toTimestampDebug", "toTimestampCheckParams"),
    /**
     * All five date entries share model iiot_program_date_func and follow the camelCase name,
     * nameDebug, nameCheckParams pattern.
     */
    DATE_TIME_TO_STR("iiot.date.timeToStr", "iiot_program_date_func", "timeToStr",
            "timeToStrDebug", "timeToStrCheckParams"),

    /**
     * hourFromTs, minuteFromTs and secondFromTs each have a distinct check method, unlike the tag
     * time-stamp getters, which reuse one.
     */
    HOUR_FROM_TS("iiot.date.hourFromTs", "iiot_program_date_func", "hourFromTs",
            "hourFromTsDebug", "hourFromTsCheckParams"),
    MINUTE_FROM_TS("iiot.date.minuteFromTs", "iiot_program_date_func", "minuteFromTs",
            "minuteFromTsDebug", "minuteFromTsCheckParams"),
    SECOND_FROM_TS("iiot.date.secondFromTs", "iiot_program_date_func", "secondFromTs",
            "secondFromTsDebug", "secondFromTsCheckParams"),

    /**
     * These are type-only constants: the model name and method fields stay null, so a caller that
     * resolves one of them must not assume there is a model to invoke.
     */
    MATH_MAX("iiot.math.max"),
    MATH_MIN("iiot.math.min"),
    MATH_AVG("iiot.math.avg"),
    MATH_SUM("iiot.math.sum"),
    HTTP_GET("iiot.http.get"),
    HTTP_POST("iiot.http.post"),
    //调用dataservice接口发送mqtt消息
    DATASERVICE_MQTT_SEND("iiot.dataservice.mqtt.send", "iiot_dataservice_func", "mqttSend",
            "mqttSendDebug", "mqttSendCheckParams"),
    //调用dataservice接口发送rabbitmq消息
    DATASERVICE_RABBITMQ_SEND("iiot.dataservice.rabbitmq.send", "iiot_dataservice_func", "rabbitMqSend",
            "rabbitMqSendDebug", "rabbitMqSendCheckParams"),

    //在逻辑中转发接收到的消息
    FORWARD_MSG("iiot.params.msg"),
    /**
     * Also type-only; the semicolon on the next line ends the constant list, so new constants go
     * before it.
     */
    RS("iiot.rs.getMeta")
    ;

    /**
     * Lookup key for getProcessorModelName; both constructors set it, and it is never null because
     * every constant passes a literal.
     */
    private String type;
    /**
     * Null for type-only constants, as are the three method-name fields below.
     */
    private String modelName;
    private String modelMethod;
    private String debugMethod;
    private String checkParamMethod;

    SysFunctionEnum(String type) {
        this.type = type;
    }

    SysFunctionEnum(String type, String modelName, String modelMethod, String debugMethod, String checkParamMethod) {
        this.type = type;
        this.modelName = modelName;
        this.modelMethod = modelMethod;
        this.debugMethod = debugMethod;
        this.checkParamMethod = checkParamMethod;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose type equals the
     * argument, or null when none matches. A null argument also yields null because equals is
     * called on the stored type. For example, iiot.sys.max returns SYS_MAX_FUNC, whereas
     * iiot.sys.agg_max returns SYS_AGG_MAX_FUNC. The result is the constant itself, not its model
     * name.
     */
    public static SysFunctionEnum getProcessorModelName(String type) {
        for (SysFunctionEnum sysFunctionEnum : SysFunctionEnum.values()) {
            if (sysFunctionEnum.type.equals(type)) {
                return sysFunctionEnum;
            }
        }
        return null;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelMethod() {
        return modelMethod;
    }

    public String getDebugMethod() {
        return debugMethod;
    }

    public String getCheckParamMethod() {
        return checkParamMethod;
    }
}
