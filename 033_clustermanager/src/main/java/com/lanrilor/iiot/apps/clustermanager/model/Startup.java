/*
 * Starts the cluster manager. startUp stores the record sets of the cooperating models in the
 * static ClusterConstant.Rs fields and loads weights, thresholds and periods from system
 * configuration into ClusterConstant. It then initializes the monitor proxy and store, subscribes
 * to service status events, and registers taskWorkList with the task scheduler. The order matters:
 * record sets must be assigned before anything calls them, and initConfig must run before
 * scheduling so the configured sampling frequency is used. Each scheduled taskWorkList run
 * refreshes metrics and then asks the load-score model for a recommendation.
 */
package com.lanrilor.iiot.apps.clustermanager.model;

import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.clustermanager.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_cluster_manager_startup", type = Model.ModelType.Data, displayName = "集群管理器启动")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    private static final long QUEUE_DISPATCH_THRESHOLD = 10000;

    @MethodService(name = "startUp", description = "集群管理器启动")
    public void startUp(RecordSet rs) {

        // These statics are shared by all models; ServiceLoadScore calls RS_METRICS_MANAGER from
        // here, so this assignment must precede any scoring run.
        ClusterConstant.Rs.RS_METRICS_MANAGER = rs.getMeta().get("iiot_metrics_manager", new String[0]);
        ClusterConstant.Rs.RS_REDIS = rs.getMeta().get("redis_utils", new String[0]);
        ClusterConstant.Rs.RS_CLUSTER_NOTIFY = rs.getMeta().get("iiot_cluster_manager_notify", new String[0]);
        ClusterConstant.Rs.RS_MONITOR_PROXY = rs.getMeta().get("iiot_monitor_proxy", new String[0]);
        ClusterConstant.Rs.RS_MONITOR_STORE = rs.getMeta().get("iiot_metrics_redis_store", new String[0]);

        // Runs before the init calls and before scheduling so that both see the configured values
        // rather than defaults.
        initConfig(rs);
        ClusterConstant.Rs.RS_MONITOR_PROXY.call("init");
        ClusterConstant.Rs.RS_MONITOR_STORE.call("init");

        ClusterConstant.Rs.RS_CLUSTER_NOTIFY.call("subServiceStatusEvent");

        // A scheduling failure is only logged; startup still finishes with init and the
        // subscription done, but no periodic scoring runs.
        try {
            RecordSet task = rs.getMeta().get("iiot_cluster_task_scheduler", new String[0]);
            logger.info("集群管理器启动-->开始定时执行综合评分");
            // Asks the scheduler to call this model's taskWorkList repeatedly, with the period
            // taken from METRICS_SAMPLING_FREQUENCY as just configured.
            task.call("cycle", "iiot_cluster_manager_startup", "taskWorkList", 0, ClusterConstant.METRICS_SAMPLING_FREQUENCY);
            logger.info("集群管理器启动-->开始定时执行综合评分完成");
        } catch (Exception e) {
            logger.error("集群管理器启动-->启动事件异常", e);
        }
    }

    private void initConfig(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration", new String[0]);
        // The token is set on configRs before any getByKey call below.
        CommonUtils.setToken(configRs);
        try {
            // All keys are read first; a null value leaves the existing ClusterConstant value
            // untouched through the Optional checks further down.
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

            // Values are applied in order, and a malformed one throws into the catch below.
            // Settings applied earlier stay changed, while later ones keep their previous values.
            // For example, a bad cpu_threshold leaves mem_threshold and the transfer threshold as
            // they were.
            Optional.ofNullable(metricsSamplingFrequency).ifPresent(s -> ClusterConstant.METRICS_SAMPLING_FREQUENCY = Integer.parseInt(s));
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

            // This key is read only after all the others are applied, so any earlier parse error
            // skips it too.
            String threshold = (String) configRs.call("getByKey", "transfer_queue_threshold");
            Optional.ofNullable(threshold).ifPresent(s -> ClusterConstant.TRANSFER_QUEUE_THRESHOLD = Integer.parseInt(s));
            // The log line is reached only if every value parsed, which makes its presence a sign
            // that the configuration load completed.
            logger.info("iiot_cluster_manager_startup-->initConfig配置初始化完成, ClusterConstant.TRANSFER_QUEUE_THRESHOLD配置：{}", ClusterConstant.TRANSFER_QUEUE_THRESHOLD);
        } catch (Exception e) {
            logger.error("iiot_cluster_manager_startup-->initConfig配置初始化异常：", e);
        }
    }

    /**
     * Refresh runs first so that recommendService scores the freshly gathered metrics; neither
     * call is guarded, so a failure in the refresh prevents the recommendation.
     */
    public void taskWorkList(RecordSet rs){
        // The record sets are looked up from the meta on every run instead of reusing those stored
        // in ClusterConstant.Rs.
        rs.getMeta().get("iiot_metrics_manager", new String[0]).call("refreshServiceInfoAndLoadMetrics");
        rs.getMeta().get("iiot_service_load_score", new String[0]).call("recommendService");
    }

}
