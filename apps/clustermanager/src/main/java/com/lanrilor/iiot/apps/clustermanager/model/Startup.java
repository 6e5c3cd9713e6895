/*
 * Boots the cluster manager once the platform calls startUp. It caches handles to its peer models
 * in shared static fields of ClusterConstant and loads tunable values from the system
 * configuration into that class. It then initialises the monitor proxy, the metrics store and the
 * service-status subscription, and schedules taskWorkList to repeat at the sampling frequency.
 * Last, it asks ConfigUpdateAsync to subscribe to the config-update channel so later changes reach
 * the same static fields. Order matters: initConfig must run before the schedule is built, because
 * the schedule reads METRICS_SAMPLING_FREQUENCY.
 */
package com.lanrilor.iiot.apps.clustermanager.model;

import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.clustermanager.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 集群管理器启动
 */
@Model( name ="iiot_cluster_manager_startup" ,type = Model.ModelType.Data , displayName = "集群管理器启动")
public class Startup extends BaseModel<Startup> {

    /**
     * Shared by every method here; it logs startup progress and the exceptions swallowed in the
     * two catch blocks.
     */
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    private static final long QUEUE_DISPATCH_THRESHOLD = 10000L;


    /**
     * @Description: 集群管理器启动
     */
    @MethodService(name = "startUp", description = "集群管理器启动")
    public void startUp(RecordSet rs){
        // These handles are stored in static fields, so every holder of ClusterConstant sees them;
        // they must be set before the init calls below, which go through RS_MONITOR_PROXY,
        // RS_MONITOR_STORE and RS_CLUSTER_NOTIFY.
        ClusterConstant.Rs.RS_METRICS_MANAGER = rs.getMeta().get("iiot_metrics_manager");
        ClusterConstant.Rs.RS_REDIS = rs.getMeta().get("redis_utils");
        ClusterConstant.Rs.RS_CLUSTER_NOTIFY = rs.getMeta().get("iiot_cluster_manager_notify");
        ClusterConstant.Rs.RS_MONITOR_PROXY = rs.getMeta().get("iiot_monitor_proxy");
        ClusterConstant.Rs.RS_MONITOR_STORE = rs.getMeta().get("iiot_metrics_redis_store");

        // 读取系统配置
        initConfig(rs);

        // 初始化监控代理
        ClusterConstant.Rs.RS_MONITOR_PROXY.call("init");

        // 初始化监控数据存储
        ClusterConstant.Rs.RS_MONITOR_STORE.call("init");

        // 订阅服务状态事件
        ClusterConstant.Rs.RS_CLUSTER_NOTIFY.call("subServiceStatusEvent");

        // 定时进行综合评分
        try {
            // 获取定时任务实体
            RecordSet task = rs.getMeta().get("iiot_cluster_task_scheduler");
            // Only the scheduling and subscription steps sit inside the try; a failure in
            // initConfig's peers or in the three init calls above propagates to the caller
            // instead.
            logger.info("集群管理器启动-->开始定时执行综合评分");
            // The scheduler calls back this model's taskWorkList by name, so renaming that method
            // or the model breaks the loop; the period is the value initConfig just read, or the
            // ClusterConstant default if the key was absent.
            task.call("cycle","iiot_cluster_manager_startup","taskWorkList",0,ClusterConstant.METRICS_SAMPLING_FREQUENCY);
            logger.info("集群管理器启动-->开始定时执行综合评分完成");
            // 订阅系统配置变更消息
            logger.info("集群管理器启动-->系统配置同步开始");
            // Runs asynchronously, so the log line after it does not mean the subscription is
            // done; ConfigUpdateAsync.init subscribes to the one channel given here.
            rs.getMeta().get("iiot_cluster_manager_config_async").callAsync("init",Collections.singletonList("iiot:queue:data:config_update"));
            logger.info("集群管理器启动-->系统配置同步完成");
        }catch (Exception e){
            // Errors are only logged, so startUp returns normally even if scoring was never
            // scheduled or config sync never subscribed.
            logger.error("集群管理器启动-->启动事件异常", e);
        }
    }

    /**
     * Copies values from the iiot_system_configuration model into ClusterConstant and keeps the
     * compiled default for any key whose lookup returns null.
     */
    private void initConfig(RecordSet rs){
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        // Called before any getByKey lookup so that every read below runs after it.
        CommonUtils.setToken(configRs);
        try {
            // All nineteen keys are read first, before any field is assigned; if the lookup for
            // one of the first eighteen keys throws, none of those eighteen values are applied.
            String metricsSamplingFrequency = (String) configRs.call("getByKey", "metrics_sampling_frequency");
            String metricsStoreDuration = (String) configRs.call("getByKey", "metrics_store_duration");
            String cpuWeight = (String) configRs.call("getByKey", "cpu_weight");
            String memWeight = (String) configRs.call("getByKey", "mem_weight");
            String healthWeight = (String) configRs.call("getByKey", "health_weight");
            String queueWeight = (String) configRs.call("getByKey", "queue_weight");
            String activateConnectionWeight = (String) configRs.call("getByKey", "activate_connection_weight");
            String onlineConnectionWeight = (String) configRs.call("getByKey", "online_connection_weight");
            String throughputWeight = (String) configRs.call("getByKey", "throughput_weight");
            String machineWeight = (String) configRs.call("getByKey", "machine_weight");
            String serviceWeight = (String) configRs.call("getByKey", "service_weight");
            String cpuThreshold = (String) configRs.call("getByKey", "cpu_threshold");
            String memThreshold = (String) configRs.call("getByKey", "mem_threshold");
            String healthThreshold = (String) configRs.call("getByKey", "health_threshold");
            String queueThreshold = (String) configRs.call("getByKey", "queue_threshold");
            String activateConnectionThreshold = (String) configRs.call("getByKey", "activate_connection_threshold");
            String onlineConnectionThreshold = (String) configRs.call("getByKey", "online_connection_threshold");
            String throughputThreshold = (String) configRs.call("getByKey", "throughput_threshold");


            // 更新值
            Optional.ofNullable(metricsSamplingFrequency).ifPresent(s -> ClusterConstant.METRICS_SAMPLING_FREQUENCY = Integer.parseInt(s));
            // Frequency, duration and the health, CPU and memory thresholds parse as int, the
            // weights as double and the other four thresholds as long; the text must match, so
            // "0.5" as cpu_threshold throws NumberFormatException.
            Optional.ofNullable(metricsStoreDuration).ifPresent(s -> ClusterConstant.METRICS_STORE_DURATION = Integer.parseInt(s));
            Optional.ofNullable(cpuWeight).ifPresent(s -> ClusterConstant.CPU_WEIGHT = Double.parseDouble(s));
            Optional.ofNullable(memWeight).ifPresent(s -> ClusterConstant.MEM_WEIGHT = Double.parseDouble(s));
            Optional.ofNullable(healthWeight).ifPresent(s -> ClusterConstant.HEALTH_WEIGHT = Double.parseDouble(s));
            Optional.ofNullable(queueWeight).ifPresent(s -> ClusterConstant.QUEUE_WEIGHT = Double.parseDouble(s));
            Optional.ofNullable(activateConnectionWeight).ifPresent(s -> ClusterConstant.ACTIVATE_CONNECTION_WEIGHT = Double.parseDouble(s));
            Optional.ofNullable(onlineConnectionWeight).ifPresent(s -> ClusterConstant.ONLINE_CONNECTION_WEIGHT = Double.parseDouble(s));
            Optional.ofNullable(throughputWeight).ifPresent(s -> ClusterConstant.THROUGHPUT_WEIGHT = Double.parseDouble(s));
            Optional.ofNullable(machineWeight).ifPresent(s -> ClusterConstant.MACHINE_WEIGHT = Double.parseDouble(s));
            Optional.ofNullable(serviceWeight).ifPresent(s -> ClusterConstant.SERVICE_WEIGHT = Double.parseDouble(s));
            Optional.ofNullable(cpuThreshold).ifPresent(s -> ClusterConstant.CPU_THRESHOLD = Integer.parseInt(s));
            Optional.ofNullable(memThreshold).ifPresent(s -> ClusterConstant.MEM_THRESHOLD = Integer.parseInt(s));
            Optional.ofNullable(healthThreshold).ifPresent(s -> ClusterConstant.HEALTH_THRESHOLD = Integer.parseInt(s));
            Optional.ofNullable(queueThreshold).ifPresent(s -> ClusterConstant.QUEUE_THRESHOLD = Long.parseLong(s));
            Optional.ofNullable(activateConnectionThreshold).ifPresent(s -> ClusterConstant.ACTIVATE_CONNECTION_THRESHOLD = Long.parseLong(s));
            Optional.ofNullable(onlineConnectionThreshold).ifPresent(s -> ClusterConstant.ONLINE_CONNECTION_THRESHOLD = Long.parseLong(s));
            Optional.ofNullable(throughputThreshold).ifPresent(s -> ClusterConstant.THROUGHPUT_THRESHOLD = Long.parseLong(s));
            // Read after the other assignments, so an earlier parse failure skips both this read
            // and this assignment.
            String threshold = (String) configRs.call("getByKey", "transfer_queue_threshold");
            Optional.ofNullable(threshold).ifPresent(s -> ClusterConstant.TRANSFER_QUEUE_THRESHOLD = Integer.parseInt(s));
            logger.info("iiot_cluster_manager_startup-->initConfig配置初始化完成, ClusterConstant.TRANSFER_QUEUE_THRESHOLD配置：{}", ClusterConstant.TRANSFER_QUEUE_THRESHOLD);
        }catch (Exception e){
            // Assignments stop at the first failure: if cpu_weight is "abc", the two metrics
            // values are already updated, and every later field keeps its earlier value.
            logger.error("iiot_cluster_manager_startup-->initConfig配置初始化异常：", e);
        }
    }

    /**
     * Invoked by the scheduler on each cycle; metrics are refreshed first so that recommendService
     * scores services on fresh data.
     */
    public void taskWorkList(RecordSet rs){
        // 刷新服务信息并加载指标
        rs.getMeta().get("iiot_metrics_manager").call("refreshServiceInfoAndLoadMetrics");
        // 推荐服务
        rs.getMeta().get("iiot_service_load_score").call("recommendService");
    }
}
