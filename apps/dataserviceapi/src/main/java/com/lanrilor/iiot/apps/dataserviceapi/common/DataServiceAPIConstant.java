/*
 * Holds names and settings shared across the API service: model names, Redis key templates,
 * timeout and retry numbers, thread pool naming, and mutable static fields that other classes
 * assign and read. These include the service and replica names and several RecordSet handles. Only
 * the fields marked final are fixed; the rest are shared, writable state for every caller.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.regex.Pattern;

public class DataServiceAPIConstant {
    public static String DEPLOYMENT;
    public static String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";
    public static final String IIOT_FORWARD_CONFIG_CACHE = "iiot_forwardconfig_cache";

    public static final String ID = "id";
    /**
     * These three are not final, so a change made by any class applies to every caller at once.
     */
    public static int TIMEOUT_MiLLISECOND = 3000;
    public static int MAX_RETRIES = 3;
    public static long DEFAULT_DELAY = 500L;

    public static class RedisKey {
        public static final String OPCUA_FORWARD_SYNC_CHANNEL = "iiot:queue:data:forward_api";//待处理的Redis消息key

        /**
         * Keys containing %s must be filled by String.format with one argument before use.
         */
        public static final String MSG_STAT = "iiot-dataservice:msg:stat:%s";//数据数量统计Redis消息key

        public static final String HASH_MSG_CACHE = "iiot:data:dataservice:hashCache:%s";//生效过的消息hash缓存

        public static final String ENTITY_SCHEDULE_UPDATE_CHANNEL_ALL = "iiot:queue:data:entity:all";//全量entity存储的Redis消息key
    }

    /**
     * Matches _encryption.SM4(){...} and captures the body in group 1; the body may hold flat
     * {...} pairs one level deep, so "_encryption.SM4(){a{b}c}" captures "a{b}c", but deeper
     * nesting does not match.
     */
    public static final Pattern PAT_FOR_SM4 = Pattern.compile("_encryption\\.SM4\\(\\)\\{([^{}]*(?:\\{[^{}]*\\}[^{}]*)*)\\}");

    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    public static String CURRENT_APP_NAME = "iiot_dataservice_api";

    public static String API_INFO_THIRD = "api_info_third";

    public static String API_INFO_THIRD_IN_FIELD = "api_info_third_in_field";

    /**
     * These RecordSet fields stay null until assigned elsewhere; KeyLogUtils methods return
     * without logging when given a null RecordSet.
     */
    public static RecordSet RS_LOG;

    public static RecordSet RS_API_THIRD_CLIENT;

    public static RecordSet RS_API_CONFIG_CACHE;

    public static RecordSet RS_API_PROCESSOR;

    public static RecordSet RS_ALARM_PROCESSOR;

    //线程池配置
    public static final String GLOBAL_POOL_NAME = "iiot_api_thread";
    // 线程池配置- 指定线程池线程名称
    public static final String THREAD_NUMBER_PATTERN = "-%d";
}
