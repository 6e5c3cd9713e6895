/*
 * Holds the cluster manager's shared settings as static fields. These cover the running app,
 * service and replica names, load-metric weights and thresholds, metrics sampling and retention
 * periods, HTTP timeouts, Redis key and channel names, and shared RecordSet handles. Apart from
 * the metric-type strings and the constants in HttpConfig and RedisKey, every field is non-final,
 * so any code can overwrite it at runtime and all readers see the new value. The name and
 * RecordSet fields read null until something assigns them.
 */
package com.lanrilor.iiot.apps.clustermanager.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class ClusterConstant {

    public static String CURRENT_APP_NAME;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    public static Integer TRANSFER_QUEUE_THRESHOLD = 100000;//超过10w队列就要分流了

    /**
     * The seven per-metric weights add up to 1.00 (0.15+0.15+0.10+0.30+0.05+0.15+0.10), and queue
     * backlog carries the largest share, so changing one alone moves the total off 1.
     */
    public static double CPU_WEIGHT = 0.15;
    public static double MEM_WEIGHT = 0.15;
    public static double HEALTH_WEIGHT = 0.10;
    public static double QUEUE_WEIGHT = 0.30;
    public static double ACTIVATE_CONNECTION_WEIGHT = 0.05;
    public static double ONLINE_CONNECTION_WEIGHT = 0.15;
    public static double THROUGHPUT_WEIGHT = 0.10;

    /**
     * Machine and service weights add up to 1.0 (0.4 + 0.6).
     */
    public static double MACHINE_WEIGHT = 0.4;
    public static double SERVICE_WEIGHT = 0.6;

    public static int CPU_THRESHOLD = 80;
    public static int MEM_THRESHOLD = 80;
    public static int HEALTH_THRESHOLD = 70;
    /**
     * At 150000 this sits above TRANSFER_QUEUE_THRESHOLD of 100000, so a backlog of, say, 120000
     * passes the transfer level but not this one.
     */
    public static long QUEUE_THRESHOLD = 150000L;
    public static long ACTIVATE_CONNECTION_THRESHOLD = 1500L;
    public static long ONLINE_CONNECTION_THRESHOLD = 1000L;
    public static long THROUGHPUT_THRESHOLD = 15000L;

    public static int METRICS_SAMPLING_FREQUENCY = 20;//20秒采样一次
    /**
     * At one sample every 20 seconds, this 86400-second window holds 4320 samples.
     */
    public static int METRICS_STORE_DURATION = 86400;//数据保存24小时


    //指标类型
    public static final String METRICS_CONTAINER = "container";
    public static final String METRICS_MACHINE = "machine";
    public static final String METRICS_SERVICE = "service";

    public static class HttpConfig {
        // 默认超时时间
        public static final int CONNECTION_TIMEOUT_SECONDS = 1;
        public static final int READ_TIMEOUT_SECONDS = 10;
        public static final int WRITE_TIMEOUT_SECONDS = 10;
    }

    /**
     * key配置
     */
    public static class RedisKey {
        //集群服务分组配置
        public static final String CLUSTER_SERVICE_MAP = "iiot:cluster:service:map";

        //集群调度服务指标zset，按时间戳查询
        public static final String CLUSTER_SERVICE_METRICS_ZSET = "iiot:cluster:metrics:service:zset:";
        /**
         * Both metrics zset keys end with a colon, unlike the map key, so they read as prefixes.
         */
        public static final String CLUSTER_CONTAINER_METRICS_ZSET = "iiot:cluster:metrics:container:zset:";
        //服务调度状态通知分组（正常、异常、下线、分流）
        public static final String SERVICE_STATUS_CHANNEL = "iiotChannel:ClusterServiceStatus";
        public static final String DEVICE_DISPATCH_CHANNEL = "iiotChannel:deviceDispatch";
    }

    /**
     * Each handle is a mutable static shared by the whole process and stays null until assigned.
     */
    public static class Rs {
        public static RecordSet RS_METRICS_MANAGER;
        public static RecordSet RS_REDIS;
        public static RecordSet RS_CLUSTER_NOTIFY;
        public static RecordSet RS_MONITOR_PROXY;
        public static RecordSet RS_MONITOR_STORE;
    }
}
