/*
 * Holds a fixed table of script functions. Each constant pairs a dotted call name either with four
 * strings (a model, a run method, a debug method and a parameter-check method) or with the call
 * name alone. Callers find a constant by its exact call name through getProcessorModelName and
 * then read its strings through the getters; nothing here invokes the named methods.
 * getSysFunctionName builds its list from the type prefix, so a constant's prefix alone decides
 * whether it joins the system group. No setters are declared, so each constant keeps the values
 * its constructor was given.
 */
package com.lanrilor.iiot.apps.program.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each script call name (type) to the model and method names that run it, its debug variant
 * and its parameter check. Lookup goes by type, so each type must be unique.
 */
public enum SysFunctionEnum {
    //==========数据带模型操作 TagValue========
    /**
     * 获取标签属性值
     */
    GET_TAG_VALUE_FUNC("iiot.entity.getTagValue", "iiot_program_tag_value_func", "getTagValue",
            "getTagValueDebug", "getTagValueCheckParams"),
    /**
     * 获取标签之前的值
     */
    GET_PRE_TAG_VALUE_FUNC("iiot.entity.getPreTagValue", "iiot_program_tag_value_func", "getPreTagValue",
            "getPreTagValueDebug", "getPreTagValueCheckParams"),
    /**
     * 设置标签属性值
     */
    SET_TAG_VALUE_FUNC("iiot.entity.setTagValue", "iiot_program_tag_value_func", "setTagValue",
            "setTagValueDebug", "setTagValueCheckParams"),
    /**
     * 获取质量戳
     */
    GET_TAG_QS_FUNC("iiot.entity.getTagQs", "iiot_program_tag_value_func", "getTagQs",
            "getTagQsDebug", "getTagValueCheckParams"),
    /**
     * 获取时间
     */
    GET_TAG_TS_FUNC("iiot.entity.getTagTs", "iiot_program_tag_value_func", "getTagTs",
            "getTagTsDebug", "getTagValueCheckParams"),
    /**
     * 获取标签属性值之前的值的时间
     */
    GET_PRE_TAG_TS_FUNC("iiot.entity.getPreTagTs", "iiot_program_tag_value_func", "getPreTagTs",
            "getPreTagTsDebug", "getPreTagValueCheckParams"),
    /**
     * 获取云端时间
     */
    GET_TAG_CLOUD_TS_FUNC("iiot.entity.getTagCloudTs", "iiot_program_tag_value_func", "getTagCloudTs",
            "getTagCloudTsDebug", "getTagValueCheckParams"),
    /**
     * 获取源时间
     */
    GET_TAG_BASIC_TS_FUNC("iiot.entity.getTagBasicTs", "iiot_program_tag_value_func", "getTagBasicTs",
            "getTagBasicTsDebug", "getTagValueCheckParams"),
    /**
     * 获取实体属性值
     */
    GET_PROPERTY_VALUE_FUNC("iiot.entity.getPropertyValue", "iiot_program_property_value_func", "getPropertyValue",
            "getPropertyValueDebug", "getPropertyValueCheckParams"),
    /**
     * 调用消息发送
     */
    GET_MESSAGE_SEND_FUNC("iiot.message.send", "iiot_program_message_func", "send",
            "sendDebug", "sendCheckParams"),
    // =============== 聚合函数
    SYS_MAX_FUNC("iiot.sys.max", "iiot_program_system_func", "max", "maxDebug", "sysCheckParams"),
    /**
     * Plain aggregates share one check method, sysCheckParams; the agg_ group below uses
     * aggSysCheckParams.
     */
    SYS_MIN_FUNC("iiot.sys.min", "iiot_program_system_func", "min", "minDebug", "sysCheckParams"),
    SYS_AVG_FUNC("iiot.sys.avg", "iiot_program_system_func", "avg", "avgDebug", "sysCheckParams"),
    /**
     * The constant names mix case, as in SYS_Sum_FUNC, but getProcessorModelName matches only the
     * type string, so a constant's Java name has no effect on how a script call resolves.
     */
    SYS_Sum_FUNC("iiot.sys.sum", "iiot_program_system_func", "sum", "sumDebug", "sysCheckParams"),
    SYS_FIRST_FUNC("iiot.sys.first", "iiot_program_system_func", "first", "firstDebug", "sysCheckParams"),
    SYS_LAST_FUNC("iiot.sys.last", "iiot_program_system_func", "last", "lastDebug", "sysCheckParams"),
    SYS_SPREAD_FUNC("iiot.sys.spread", "iiot_program_system_func", "spread", "spreadDebug", "sysCheckParams"),
    SYS_MIDDLE_FUNC("iiot.sys.middle", "iiot_program_system_func", "middle", "middleDebug", "sysCheckParams"),
    SYS_COUNT_FUNC("iiot.sys.count", "iiot_program_system_func", "count", "countDebug", "sysCheckParams"),
    SYS_DISCOUNT_FUNC("iiot.sys.discount", "iiot_program_system_func", "discount", "discountDebug", "sysCheckParams"),
    SYS_STATE_FUNC("iiot.sys.state", "iiot_program_system_func", "state", "stateDebug", "sysCheckParams"),
    SYS_STANDARD_FUNC("iiot.sys.standard", "iiot_program_system_func", "standard", "standardDebug", "sysCheckParams"),
    SYS_VARIANCE_FUNC("iiot.sys.variance", "iiot_program_system_func", "variance", "varianceDebug", "sysCheckParams"),
    // =============== 聚合窗口函数 =============
    SYS_AGG_MAX_FUNC("iiot.sys.agg_max", "iiot_program_system_func", "agg_max", "agg_max_debug", "aggSysCheckParams"),
    /**
     * In this group the debug names use the form agg_x_debug rather than xDebug, and
     * getDebugMethod returns them exactly as written here.
     */
    SYS_AGG_MIN_FUNC("iiot.sys.agg_min", "iiot_program_system_func", "agg_min", "agg_min_debug", "aggSysCheckParams"),
    SYS_AGG_SUM_FUNC("iiot.sys.agg_sum", "iiot_program_system_func", "agg_sum", "agg_sum_debug", "aggSysCheckParams"),
    SYS_AGG_AVG_FUNC("iiot.sys.agg_avg", "iiot_program_system_func", "agg_avg", "agg_avg_debug", "aggSysCheckParams"),
    SYS_AGG_FIRST_FUNC("iiot.sys.agg_first", "iiot_program_system_func", "agg_first", "agg_first_debug", "aggSysCheckParams"),
    SYS_AGG_LAST_FUNC("iiot.sys.agg_last", "iiot_program_system_func", "agg_last", "agg_last_debug", "aggSysCheckParams"),
    SYS_AGG_SPREAD_FUNC("iiot.sys.agg_spread", "iiot_program_system_func", "agg_spread", "agg_spread_debug", "aggSysCheckParams"),
    SYS_AGG_MIDDLE_FUNC("iiot.sys.agg_middle", "iiot_program_system_func", "agg_middle", "agg_middle_debug", "aggSysCheckParams"),
    SYS_AGG_COUNT_FUNC("iiot.sys.agg_count", "iiot_program_system_func", "agg_count", "agg_count_debug", "aggSysCheckParams"),
    SYS_AGG_DISCOUNT_FUNC("iiot.sys.agg_discount", "iiot_program_system_func", "agg_discount", "agg_discount_debug", "aggSysCheckParams"),
    SYS_AGG_VARIANCE_FUNC("iiot.sys.agg_variance", "iiot_program_system_func", "agg_variance", "agg_variance_debug", "aggSysCheckParams"),
    SYS_AGG_standard_FUNC("iiot.sys.agg_standard", "iiot_program_system_func", "agg_standard", "agg_standard_debug", "aggSysCheckParams"),
    SYS_AGG_STATE_FUNC("iiot.sys.agg_state", "iiot_program_system_func", "agg_state", "agg_state_debug", "aggSysCheckParams"),
    // ================= 时间获取聚合函数 ============
    SYS_MAX_BY_TIME_FUNC("iiot.sys.maxByTime", "iiot_program_system_func", "maxByTime", "maxByTimeDebug",
            "aggTimeCheckParams"),
    /**
     * All twelve by-time entries share aggTimeCheckParams, a third check method besides
     * sysCheckParams and aggSysCheckParams. Their types start with iiot.sys, so their run method
     * names also appear in getSysFunctionName.
     */
    SYS_MIN_BY_TIME_FUNC("iiot.sys.minByTime", "iiot_program_system_func", "minByTime", "minByTimeDebug",
            "aggTimeCheckParams"),
    SYS_SUM_BY_TIME_FUNC("iiot.sys.sumByTime", "iiot_program_system_func", "sumByTime", "sumByTimeDebug",
            "aggTimeCheckParams"),
    SYS_AVG_BY_TIME_FUNC("iiot.sys.avgByTime", "iiot_program_system_func", "avgByTime", "avgByTimeDebug",
            "aggTimeCheckParams"),
    SYS_FIRST_BY_TIME_FUNC("iiot.sys.firstByTime", "iiot_program_system_func", "firstByTime", "firstByTimeDebug",
            "aggTimeCheckParams"),
    SYS_LAST_BY_TIME_FUNC("iiot.sys.lastByTime", "iiot_program_system_func", "lastByTime", "lastByTimeDebug",
            "aggTimeCheckParams"),
    SYS_SPREAD_BY_TIME_FUNC("iiot.sys.spreadByTime", "iiot_program_system_func", "spreadByTime", "spreadByTimeDebug",
            "aggTimeCheckParams"),
    SYS_MIDDLE_BY_TIME_FUNC("iiot.sys.middleByTime", "iiot_program_system_func", "middleByTime", "middleByTimeDebug",
            "aggTimeCheckParams"),
    SYS_COUNT_BY_TIME_FUNC("iiot.sys.countByTime", "iiot_program_system_func", "countByTime", "countByTimeDebug",
            "aggTimeCheckParams"),
    SYS_DISCOUNT_BY_TIME_FUNC("iiot.sys.discountByTime", "iiot_program_system_func", "discountByTime", "discountByTimeDebug",
            "aggTimeCheckParams"),
    SYS_VARIANCE_BY_TIME_FUNC("iiot.sys.varianceByTime", "iiot_program_system_func", "varianceByTime", "varianceByTimeDebug",
            "aggTimeCheckParams"),
    SYS_STANDARD_BY_TIME_FUNC("iiot.sys.standardByTime", "iiot_program_system_func", "standardByTime", "standardByTimeDebug",
            "aggTimeCheckParams"),
    // ========== 日期函数 ===========
    DATE_TO_TIMESTAMP("iiot.date.toTimestamp", "iiot_program_date_func", "toTimestamp", "toTimestampDebug",
            "toTimestampCheckParams"),
    /**
     * Date entries point to the model iiot_program_date_func, and each date function has its own
     * check method.
     */
    DATE_TIME_TO_STR("iiot.date.timeToStr", "iiot_program_date_func", "timeToStr", "timeToStrDebug",
            "timeToStrCheckParams"),
    /**
     * long类型转小时
     */
    HOUR_FROM_TS("iiot.date.hourFromTs", "iiot_program_date_func", "hourFromTs", "hourFromTsDebug",
            "hourFromTsCheckParams"),
    /**
     * The prefix iiot.date keeps these entries out of getSysFunctionName even though they carry
     * full model data.
     */
    MINUTE_FROM_TS("iiot.date.minuteFromTs", "iiot_program_date_func", "minuteFromTs", "minuteFromTsDebug",
            "minuteFromTsCheckParams"),
    SECOND_FROM_TS("iiot.date.secondFromTs", "iiot_program_date_func", "secondFromTs", "secondFromTsDebug",
            "secondFromTsCheckParams"),

    //========== 计算类函数 =============
    MATH_MAX("iiot.math.max"),
    /**
     * Math entries use the one-argument constructor, so all four getters other than getType return
     * null. iiot.math.max and iiot.sys.max are different types, so each resolves to its own
     * constant.
     */
    MATH_MIN("iiot.math.min"),
    MATH_AVG("iiot.math.avg"),
    MATH_SUM("iiot.math.sum"),
    //========= http网络请求类函数 ============
    HTTP_GET("iiot.http.get"),

    /**
     * HTTP entries have a type only, like the math ones, so their model, method and check fields
     * are null.
     */
    HTTP_POST("iiot.http.post"),

    /**
     * Outside the iiot.sys prefix, so getSysFunctionName leaves it out.
     */
    DATASERVICE_MQTT_SEND("iiot.dataservice.mqtt.send", "iiot_dataservice_func", "mqttSend",
            "mqttSendDebug", "mqttSendCheckParams"),
    /**
     * The type uses lowercase rabbitmq while the method names use rabbitMq. Only the type is
     * compared during lookup.
     */
    DATASERVICE_RABBITMQ_SEND("iiot.dataservice.rabbitmq.send", "iiot_dataservice_func", "rabbitMqSend",
            "rabbitMqSendDebug", "rabbitMqSendCheckParams"),

    /**
     * Type only, with no model behind it, like the math and HTTP entries.
     */
    FORWARD_MSG("iiot.params.msg"),

    /**
     * Type only, with the iiot.rs prefix, so getSysFunctionName leaves it out and its other fields
     * are null.
     */
    RS("iiot.rs.getMeta"),


    /**
     * Keeps the list of constants closed so that entries can be added above without editing a
     * trailing comma.
     */
    ;

    /**
     * This is the key both static methods use. Every constant passes a non-null type, which
     * matters because both methods call equals or startsWith on it directly.
     */
    private String type;

    /**
     * Several entries share one model name. For example, every iiot.sys entry uses
     * iiot_program_system_func.
     */
    private String modelName;

    /**
     * For iiot.sys entries this is the value getSysFunctionName collects.
     */
    private String modelMethod;

    /**
     * This field is null for entries built with the one-argument constructor.
     */
    private String debugMethod;


    /**
     * Entries may share a check method. GET_TAG_VALUE, GET_TAG_QS, GET_TAG_TS, GET_TAG_CLOUD_TS
     * and GET_TAG_BASIC_TS all use getTagValueCheckParams, while GET_PRE_TAG_TS uses
     * getPreTagValueCheckParams.
     */
    private String checkParamMethod;


    /**
     * Used for entries resolved by type alone; the other fields stay null.
     */
    SysFunctionEnum(String type) {
        this.type = type;
    }

    /**
     * The constructor stores each argument without checking it, so a null or empty string would be
     * kept as is.
     */
    SysFunctionEnum(String type, String modelName, String modelMethod, String debugMethod, String checkParamMethod) {
        this.type = type;
        this.modelName = modelName;
        this.modelMethod = modelMethod;
        this.debugMethod = debugMethod;
        this.checkParamMethod = checkParamMethod;
    }

    /**
     * Linear scan over all constants; returns the first whose type equals the argument, or null
     * when none matches. A null argument returns null, since equals is called on the stored type.
     */
    public static SysFunctionEnum getProcessorModelName(String type) {
        for (SysFunctionEnum sysFunctionEnum : SysFunctionEnum.values()) {
            // Matching is exact and case-sensitive. For example, "iiot.sys.MAX" matches nothing
            // here and returns null.
            if (sysFunctionEnum.type.equals(type)) {
                // The first match in declaration order wins, so a later constant with the same
                // type could never be returned.
                return sysFunctionEnum;
            }
        }
        // Callers must check for null before calling any getter on the result.
        return null;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns null for the type-only entries (math, HTTP, FORWARD_MSG, RS).
     */
    public String getModelName() {
        return modelName;
    }

    public String getModelMethod() {
        return modelMethod;
    }

    public String getDebugMethod() {
        return debugMethod;
    }

    /**
     * The returned name can be shared by many entries, so it does not identify the entry on its
     * own.
     */
    public String getCheckParamMethod() {
        return checkParamMethod;
    }

    /**
     * Collects modelMethod of every entry whose type starts with "iiot.sys", in declaration order,
     * e.g. "max", …, "agg_state", "maxByTime", "minByTime", "sumByTime", …
     */
    public static List<String> getSysFunctionName() {
        // A new list is built on every call, so a caller can change its copy without affecting
        // other callers.
        List<String> result = new ArrayList<>();
        for (SysFunctionEnum sysFunctionEnum : values()) {
            // The prefix has no trailing dot, so any type beginning with iiot.sys matches. For
            // example, "iiot.sys.agg_max" passes and adds "agg_max", while
            // "iiot.dataservice.mqtt.send" fails and is skipped.
            if (sysFunctionEnum.type.startsWith("iiot.sys")) {
                // The method name is added, not the type. Every iiot.sys entry was built with the
                // five-argument constructor, so no null reaches the list.
                result.add(sysFunctionEnum.modelMethod);
            }
        }
        // The list follows declaration order: the plain aggregates, then the agg_ group, then the
        // by-time group. Reordering the constants changes the order of this list.
        return result;
    }
}
