/*
 * Holds the catalogue of monitoring metrics as four enums, each constant pairing a display label,
 * often with its unit, with a camel-case key. The container, service and JVM enums each offer
 * toEasyList, which turns every constant into a small map with "key" and "describe" entries.
 * ClusterManagerSendPolicy nests these lists as the children of its three category nodes.
 * Container and JVM metrics are looked up by key, but service metrics by their display label.
 * Every lookup returns null instead of throwing when nothing matches.
 */
package com.lanrilor.iiot.apps.messagepolicyclustermanager.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorMetricsEnums {

    /**
     * Top-level categories of monitored object; unlike the other three enums it has no lookup or
     * list helper of its own.
     */
    public static enum MetricsType {
        MACHINE("机器", "machine"),
        CONTAINER("容器", "container"),
        SERVICE("服务", "service"),

        JVM("JVM", "jvm");

        /**
         * The label shown to users, sometimes with a unit such as (GB) or (M); it is not used for
         * lookup here.
         */
        private final String description;
        /**
         * The identifier that getByKey compares against and that toEasyList emits under "key".
         */
        private final String key;

        private MetricsType(String description, String key) {
            this.description = description;
            this.key = key;
        }

        public String getDescription() {
            return this.description;
        }

        public String getKey() {
            return this.key;
        }
    }

    /**
     * Basic container figures; units appear only inside the label, e.g. Mbps for traffic and MB/s
     * for disk rates.
     */
    public static enum ContainerMetrics {
        RUNNING_TIME("运行时长", "runningTime"),
        CPU_COUNT("CPU数量", "cpuCount"),
        TOTAL_MEMORY("内存总量(GB)", "totalMemory"),
        CONNECTIONS("连接数", "connections"),
        TCP_TW("TCP_tw", "tcpTw"),
        SYSTEM_LOAD_1M("系统负载(1m)", "systemLoad1m"),
        CPU_UTILIZATION("CPU使用率", "cpuUtilization"),
        MEMORY_UTILIZATION("内存使用率", "memoryUtilization"),
        HEALTH("健康值", "health"),
        INBOUND_TRAFFIC("入站流量(Mbps)", "inboundTraffic"),
        OUTBOUND_TRAFFIC("出站流量(Mbps)", "outboundTraffic"),
        DISK_WRITE_RATE("磁盘写入速率(MB/s)", "diskWriteRate"),
        DISK_READ_RATE("磁盘读取速率(MB/s)", "diskReadRate");

        private final String description;
        private final String key;

        private ContainerMetrics(String description, String key) {
            this.description = description;
            this.key = key;
        }

        public String getDescription() {
            return this.description;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * Linear scan over all 13 constants with the constant's key on the left of equals, so a
         * null argument yields null instead of throwing. Matching is exact and case-sensitive:
         * "cpuCount" gives CPU_COUNT, but "CpuCount" gives null.
         */
        public static ContainerMetrics getByKey(String key) {
            for (ContainerMetrics containerMetrics : ContainerMetrics.values()) {
                if (containerMetrics.getKey().equals(key)) {
                    return containerMetrics;
                }
            }
            return null;
        }

        /**
         * Builds a new list on each call with one new HashMap per constant, in declaration order.
         * Changing the returned maps leaves the enum untouched.
         */
        public static List<Map> toEasyList() {
            List<Map> result = new ArrayList<>();
            for (ContainerMetrics emum : ContainerMetrics.values()) {
                Map containerData = new HashMap<>();
                containerData.put("key", emum.key);
                containerData.put("describe", emum.description);
                result.add(containerData);
            }
            return result;
        }
    }


    /**
     * Application load metrics: queue backlogs first, then throughput and device connection
     * counts.
     */
    public static enum ServiceMetrics {
        HISTORICAL_CONDITION_QUEUE("历史工况存储队列", "historicalConditionQueue"),
        REAL_TIME_CONDITION_CACHE_QUEUE("实时工况缓存队列", "realTimeConditionCacheQueue"),
        REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE("实时订阅处理队列", "realTimeSubscriptionProcessingQueue"),
        ALARM_TRIGGER_RECORD_QUEUE("报警触发记录队列", "alarmTriggerRecordQueue"),
        ALARM_RELEASE_RECORD_QUEUE("报警解除记录队列", "alarmReleaseRecordQueue"),
        ALARM_RECEIVE_MESSAGE_QUEUE("报警接收消息队列", "alarmReceiveMessageQueue"),
        RULE_ENGINE_QUEUE("规则引擎队列", "ruleEngineQueue"),
        DATA_SERVICE_DATA_REPORT_QUEUE("转发服务接收队列", "dataserviceDataReportQueue"),
        DATA_SERVICE_CLIENT_SEND_QUEUE("转发协议发送队列", "dataserviceClientSendQueue"),
        TOTAL_QUEUE_MESSAGES("队列总消息数", "totalQueueMessages"),

        DATA_THROUGHPUT("点位上报数量（点位/秒）", "dataThroughput"),
        DATA_THROUGHPUT_INFO("消息上报数量（消息/秒）", "dataThroughputFromInfo"),
        ONLINE_DEVICE_CONNECTIONS("设备连接数（在线）", "onlineDeviceConnections"),
        ACTIVATED_DEVICE_CONNECTIONS("设备连接数（激活）", "activatedDeviceConnections");



        private final String description;
        private final String key;
        private ServiceMetrics(String description, String key) {
            this.description = description;
            this.key = key;
        }

        public String getDescription() {
            return description;
        }

        public String getKey() {
            return key;
        }

        /**
         * Unlike the other lookups, this matches the full display label, so a label edit changes
         * what resolves. Full-width parentheses must match too: "设备连接数（在线）" gives
         * ONLINE_DEVICE_CONNECTIONS, but the same text with ASCII "(" and ")" gives null. A null
         * argument gives null.
         */
        public static ServiceMetrics getByDesc(String desc) {
            for (ServiceMetrics serviceMetrics : ServiceMetrics.values()) {
                if (serviceMetrics.getDescription().equals(desc)) {
                    return serviceMetrics;
                }
            }
            return null;
        }


        /**
         * Same shape as the container list: 14 maps in declaration order, each with "key" and
         * "describe".
         */
        public static List<Map> toEasyList() {
            List<Map> result = new ArrayList<>();
            for (ServiceMetrics emum : ServiceMetrics.values()) {
                Map serviceData = new HashMap<>();
                serviceData.put("key", emum.key);
                serviceData.put("describe", emum.description);
                result.add(serviceData);
            }
            return result;
        }
    }


    /**
     * JVM memory-pool and GC metrics; pool sizes are labelled in M, usage in percent, and GC
     * counts and times carry no unit in their labels.
     */
    public static enum JvmMetrics {
        // 堆内存（Head Heap）
        HEAD_HEAP_MAX("head堆-最大(上限)(M)", "headHeapMax"),
        HEAD_HEAP_USED("head堆-当前(已使用)(M)", "headHeapUsed"),
        HEAD_HEAP_COMMITTED("head堆-提交的内存(已申请)(M)", "headHeapCommitted"),
        HEAD_HEAP_USAGE("head堆-使用率(%)", "headHeapUsage"),

        // 非堆内存（Non-Head Non-Heap）
        NON_HEAD_NON_HEAP_MAX("non-head非堆-最大(上限)(M)", "nonHeadNonHeapMax"),
        NON_HEAD_NON_HEAP_USED("non-head非堆-当前(已使用)(M)", "nonHeadNonHeapUsed"),
        NON_HEAD_NON_HEAP_COMMITTED("non-head非堆-提交的内存(已申请)(M)", "nonHeadNonHeapCommitted"),
        NON_HEAD_NON_HEAP_USAGE("non-head非堆-使用率(%)", "nonHeadNonHeapUsage"),

        // Metaspace
        METASPACE_MAX("Metaspace-最大(上限)(M)", "metaspaceMax"),
        METASPACE_USED("Metaspace-已用大小(M)", "metaspaceUsed"),
        METASPACE_COMMITTED("Metaspace-已提交(已申请)(M)", "metaspaceCommitted"),

        // PS Eden Space (新生代)
        PS_EDEN_SPACE_MAX("PS Eden Space-最大(上限)(M)", "psEdenSpaceMax"),
        PS_EDEN_SPACE_USED("PS Eden Space-已用大小(M)", "psEdenSpaceUsed"),
        PS_EDEN_SPACE_COMMITTED("PS Eden Space-已提交(已申请)(M)", "psEdenSpaceCommitted"),

        // PS Survivor Space (幸存区)
        PS_SURVIVOR_SPACE_MAX("PS Survivor Space-最大(上限)(M)", "psSurvivorSpaceMax"),
        PS_SURVIVOR_SPACE_USED("PS Survivor Space-已用大小(M)", "psSurvivorSpaceUsed"),
        PS_SURVIVOR_SPACE_COMMITTED("PS Survivor Space-已提交(已申请)(M)", "psSurvivorSpaceCommitted"),

        // PS Old Gen (老年代)
        PS_OLD_GEN_MAX("PS Old Gen-最大(上限)(M)", "psOldGenMax"),
        PS_OLD_GEN_USED("PS Old Gen-已用大小(M)", "psOldGenUsed"),
        PS_OLD_GEN_COMMITTED("PS Old Gen-已提交(已申请)(M)", "psOldGenCommitted"),

        // GC 统计 (PS Scavenge / PS MarkSweep)
        PS_SCAVENGE_COLLECTION_COUNT("PS Scavenge-收集次数", "psScavengeCollectionCount"),
        PS_MARK_SWEEP_COLLECTION_COUNT("PS MarkSweep-收集次数", "psMarkSweepCollectionCount"),
        PS_SCAVENGE_TOTAL_TIME("PS Scavenge-总花费时间", "psScavengeTotalTime"),
        PS_MARK_SWEEP_TOTAL_TIME("PS MarkSweep-总花费时间", "psMarkSweepTotalTime"),
        PS_SCAVENGE_COLLECTIONS_PER_MINUTE("PS Scavenge-每分钟收集次数", "psScavengeCollectionsPerMinute"),
        PS_MARK_SWEEP_COLLECTIONS_PER_MINUTE("PS MarkSweep-每分钟收集次数", "psMarkSweepCollectionsPerMinute");

        private final String description;
        private final String key;

        private JvmMetrics(String description, String key) {
            this.description = description;
            this.key = key;
        }

        public String getDescription() {
            return description;
        }

        public String getKey() {
            return key;
        }

        /**
         * Exact, case-sensitive key match over all 26 constants, e.g. "metaspaceUsed" gives
         * METASPACE_USED. Any miss, null included, gives null.
         */
        public static JvmMetrics getByKey(String key) {
            for (JvmMetrics metric : values()) {
                if (metric.getKey().equals(key)) {
                    return metric;
                }
            }
            return null;
        }

        /**
         * Emits the 26 JVM entries in declaration order, so the pool groups stay together in the
         * output.
         */
        public static List<Map> toEasyList() {
            List<Map> result = new ArrayList<>();
            for (JvmMetrics emum : JvmMetrics.values()) {
                Map jvmData = new HashMap<>();
                jvmData.put("key", emum.key);
                jvmData.put("describe", emum.description);
                result.add(jvmData);
            }
            return result;
        }
    }
}
