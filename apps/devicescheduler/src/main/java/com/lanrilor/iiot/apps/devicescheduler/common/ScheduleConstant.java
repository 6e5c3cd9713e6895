/*
 * Groups Redis key strings as constants; the templates containing %s need one value substituted
 * before use.
 */
package com.lanrilor.iiot.apps.devicescheduler.common;

public class ScheduleConstant {

    public static class RedisKey {
        public static final String DISTRIBUTED_ENTITY_CHANNEL = "iiot:queue:data:%s";

        public static final String CLUSTER_SERVICE_MAP = "iiot:cluster:service:map";

        public static final String IIOT_ENTITY_CONNECT_KEY = "iiot:entity_connect:%s";
    }
}
