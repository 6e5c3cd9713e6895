/*
 * Catalogues of monitoring metrics: MetricsType lists four categories, and one enum per category
 * (machine, container, service, JVM) lists its metrics. Every constant in these five enums pairs a
 * Chinese display description with a camelCase key, exposed through plain getters.
 * ContainerMetrics and JvmMetrics can be looked up by key and ServiceMetrics by description; each
 * lookup is a linear scan that returns null when nothing matches. Each of the four metric enums
 * ends with a TIMESTAMP constant keyed "timestamp".
 */
package com.lanrilor.iiot.apps.base.common.enums;

public class MonitorMetricsEnums {

    /**
     * Category keys here (machine, container, service, jvm) are lowercase and separate from the
     * metric keys inside each category enum.
     */
    public enum MetricsType {

        MACHINE("机器", "machine"),
        CONTAINER("容器", "container"),
        SERVICE("服务", "service"),
        JVM("JVM", "jvm");

        private final String description;

        private final String key;

        MetricsType(String description, String key) {
            this.description = description;
            this.key = key;
        }

        public String getDescription() {
            return description;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 机器的所有指标
     */
    public enum MachineMetrics {
        NODE_NAME("节点名称", "nodeName"),
        IP("IP","ip"),
        CPU_COUNT("CPU数量", "cpuCount"),
        /**
         * Units appear only in the description text: TOTAL_MEMORY is in GB and the disk rates are
         * in MB/s, while the keys carry no unit.
         */
        TOTAL_MEMORY("内存总量(GB)", "totalMemory"),
        CPU_UTILIZATION("CPU使用率", "cpuUtilization"),
        MEMORY_UTILIZATION("内存使用率", "memoryUtilization"),
        HEALTH("健康值", "health"),
        SYSTEM_LOAD_1M("系统负载(1m)", "systemLoad1m"),
        DISK_WRITE_RATE("磁盘写入速率(MB/s)", "diskWriteRate"),
        DISK_READ_RATE("磁盘读取速率(MB/s)", "diskReadRate"),
        UPLOAD_BANDWIDTH("上传带宽", "uploadBandwidth"),
        DOWNLOAD_BANDWIDTH("下载带宽", "downloadBandwidth"),
        CONNECTIONS("连接数", "connections"),
        TCP_TW("TCP_tw", "tcpTw"),
        /**
         * Machine metrics have no lookup helper, unlike the container and JVM enums, so resolving
         * a machine key means scanning values() directly.
         */
        TIMESTAMP("时间戳", "timestamp");

        private final String description;

        private final String key;

        MachineMetrics(String description, String key) {
            this.description = description;
            this.key = key;
        }

        public String getDescription() {
            return description;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 容器的所有指标
     */
    public enum ContainerMetrics {
        /**
         * Several keys, such as ip, cpuCount, totalMemory, health and timestamp, repeat those in
         * MachineMetrics; each resolves only within its own enum, so the same key string maps to a
         * different constant per category.
         */
        SERVICE_NAME("服务名","serviceName"),
        IP("IP","ip"),
        RUNNING_TIME("运行时长", "runningTime"),
        CPU_COUNT("CPU数量", "cpuCount"),
        TOTAL_MEMORY("内存总量(GB)", "totalMemory"),
        CONNECTIONS("连接数", "connections"),
        TCP_TW("TCP_tw", "tcpTw"),
        SYSTEM_LOAD_1M("系统负载(1m)", "systemLoad1m"),
        CPU_UTILIZATION("CPU使用率", "cpuUtilization"),
        MEMORY_UTILIZATION("内存使用率", "memoryUtilization"),
        HEALTH("健康值", "health"),
        /**
         * Traffic here is in Mbps, whereas MachineMetrics reports network as upload and download
         * bandwidth with no unit in its descriptions.
         */
        INBOUND_TRAFFIC("入站流量(Mbps)", "inboundTraffic"),
        OUTBOUND_TRAFFIC("出站流量(Mbps)", "outboundTraffic"),
        DISK_WRITE_RATE("磁盘写入速率(MB/s)", "diskWriteRate"),
        DISK_READ_RATE("磁盘读取速率(MB/s)", "diskReadRate"),
        TIMESTAMP("时间戳", "timestamp");

        private final String description;

        private final String key;

        ContainerMetrics(String description, String key) {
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
         * Compares each constant's key with equals, case-sensitively: getByKey("cpuCount") returns
         * CPU_COUNT, while "CpuCount" returns null. A null argument returns null without throwing,
         * because the literal key is the receiver of equals.
         */
        public static ContainerMetrics getByKey(String key){
            for(ContainerMetrics containerMetrics: ContainerMetrics.values()){
                if(containerMetrics.getKey().equals(key)){
                    return containerMetrics;
                }
            }
            return null;
        }
    }

    /**
     * 服务类型的所有指标
     */
    public enum ServiceMetrics {
        HISTORICAL_CONDITION_QUEUE("历史工况存储队列", "historicalConditionQueue"),
        REAL_TIME_CONDITION_CACHE_QUEUE("实时工况缓存队列", "realTimeConditionCacheQueue"),
        REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE("实时订阅处理队列", "realTimeSubscriptionProcessingQueue"),
        ALARM_TRIGGER_RECORD_QUEUE("报警触发记录队列", "alarmTriggerRecordQueue"),
        ALARM_RELEASE_RECORD_QUEUE("报警解除记录队列", "alarmReleaseRecordQueue"),
        ALARM_RECEIVE_MESSAGE_QUEUE("报警接收消息队列", "alarmReceiveMessageQueue"),
        RULE_ENGINE_QUEUE("规则引擎队列", "ruleEngineQueue"),
        /**
         * Keys spell dataservice as one lowercase word, so this key is dataserviceDataReportQueue,
         * not dataServiceDataReportQueue.
         */
        DATA_SERVICE_DATA_REPORT_QUEUE("转发服务接收队列", "dataserviceDataReportQueue"),
        DATA_SERVICE_CLIENT_SEND_QUEUE("转发协议发送队列", "dataserviceClientSendQueue"),
        TOTAL_QUEUE_MESSAGES("队列总消息数", "totalQueueMessages"),
        /**
         * Descriptions here use full-width parentheses, which matters for getByDesc: a description
         * typed with ASCII parentheses will not match.
         */
        DATA_THROUGHPUT("点位上报数量（点位/秒）", "dataThroughput"),
        /**
         * The key dataThroughputFromInfo does not follow the constant name, so lookups must use
         * this literal.
         */
        DATA_THROUGHPUT_INFO("消息上报数量（消息/秒）", "dataThroughputFromInfo"),
        ONLINE_DEVICE_CONNECTIONS("设备连接数（在线）", "onlineDeviceConnections"),
        ACTIVATED_DEVICE_CONNECTIONS("设备连接数（激活）", "activatedDeviceConnections"),
        TIMESTAMP("时间戳", "timestamp");

        private final String description;

        private final String key;

        ServiceMetrics(String description, String key) {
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
         * Matches on the display description rather than the key, exactly and case-sensitively.
         * getByDesc("队列总消息数") returns TOTAL_QUEUE_MESSAGES, while an unknown or null description
         * returns null because no description equals it.
         */
        public static ServiceMetrics getByDesc(String desc){
            for(ServiceMetrics serviceMetrics: ServiceMetrics.values()){
                if(serviceMetrics.getDescription().equals(desc)){
                    return serviceMetrics;
                }
            }
            return null;
        }
    }


    /**
     * JVM指标的所有指标
     */
    public enum JvmMetrics {
        /**
         * Memory figures are labelled in megabytes (M) and usages in percent. Only the heap and
         * non-heap groups have a usage metric, while Metaspace and the PS pools have only max,
         * used and committed.
         */
        HEAD_HEAP_MAX("head堆-最大(上限)(M)", "headHeapMax"),
        HEAD_HEAP_USED("head堆-当前(已使用)(M)", "headHeapUsed"),
        HEAD_HEAP_COMMITTED("head堆-提交的内存(已申请)(M)", "headHeapCommitted"),
        HEAD_HEAP_USAGE("head堆-使用率(%)", "headHeapUsage"),
        NON_HEAD_NON_HEAP_MAX("non-head非堆-最大(上限)(M)", "nonHeadNonHeapMax"),
        NON_HEAD_NON_HEAP_USED("non-head非堆-当前(已使用)(M)", "nonHeadNonHeapUsed"),
        NON_HEAD_NON_HEAP_COMMITTED("non-head非堆-提交的内存(已申请)(M)", "nonHeadNonHeapCommitted"),
        NON_HEAD_NON_HEAP_USAGE("non-head非堆-使用率(%)", "nonHeadNonHeapUsage"),
        METASPACE_MAX("Metaspace-最大(上限)(M)","metaspaceMax"),
        METASPACE_USED("Metaspace-已用大小(M)", "metaspaceUsed"),
        METASPACE_COMMITTED("Metaspace-已提交(已申请)(M)","metaspaceCommitted"),
        PS_EDEN_SPACE_MAX("PS Eden Space-最大(上限)(M)","psEdenSpaceMax"),
        PS_EDEN_SPACE_USED("PS Eden Space-已用大小(M)", "psEdenSpaceUsed" ),
        PS_EDEN_SPACE_COMMITTED("PS Eden Space-已提交(已申请)(M)","psEdenSpaceCommitted"),
        PS_SURVIVOR_SPACE_MAX("PS Survivor Space-最大(上限)(M)","psSurvivorSpaceMax"),
        PS_SURVIVOR_SPACE_USED("PS Survivor Space-已用大小(M)", "psSurvivorSpaceUsed"),
        PS_SURVIVOR_SPACE_COMMITTED("PS Survivor Space-已提交(已申请)(M)","psSurvivorSpaceCommitted"),
        PS_OLD_GEN_MAX("PS Old Gen-最大(上限)(M)","psOldGenMax"),
        PS_OLD_GEN_USED("PS Old Gen-已用大小(M)","psOldGenUsed"),
        PS_OLD_GEN_COMMITTED("PS Old Gen-已提交(已申请)(M)", "psOldGenCommitted"),
        /**
         * Collector figures come as collection counts and total time spent, with no unit given for
         * the times, plus a per-minute collection rate for each of the two collectors.
         */
        PS_SCAVENGE_COLLECTION_COUNT("PS Scavenge-收集次数","psScavengeCollectionCount"),
        PS_MARK_SWEEP_COLLECTION_COUNT("PS MarkSweep-收集次数","psMarkSweepCollectionCount"),
        PS_SCAVENGE_TOTAL_TIME("PS Scavenge-总花费时间","psScavengeTotalTime"),
        PS_MARK_SWEEP_TOTAL_TIME("PS MarkSweep-总花费时间","psMarkSweepTotalTime"),
        PS_SCAVENGE_COLLECTIONS_PER_MINUTE("PS Scavenge-每分钟收集次数","psScavengeCollectionsPerMinute"),
        PS_MARK_SWEEP_COLLECTIONS_PER_MINUTE("PS MarkSweep-每分钟收集次数","psMarkSweepCollectionsPerMinute"),
        TIMESTAMP("时间戳", "timestamp");

        private final String description;

        private final String key;

        JvmMetrics(String description, String key) {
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
         * Linear scan over the JVM metrics; returns null for an unknown key.
         */
        public static JvmMetrics getByKey(String key){
            for(JvmMetrics metric: JvmMetrics.values()){
                // getKey() is a literal here, so a null key yields null instead of an exception.
                if(metric.getKey().equals(key)){
                    return metric;
                }
            }
            return null;
        }
    }
}
