/*
 * Keeps the static tuning values in ClusterConstant in step with configuration changes published
 * over Redis. init subscribes a channel list with this model's name and messageCallBack as the
 * callback. Each message has the form key|old|new. messageCallBack resolves the key to an update
 * method name via analysisMessageFlag and invokes that method by name on the same record set. Each
 * update method parses the new value into one ClusterConstant field; the sampling-frequency
 * handler also restarts the scheduled scoring task so the new period takes effect.
 */
package com.lanrilor.iiot.apps.clustermanager.model.deployment;

import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 系统配置修改同步
 */
@Model(name = "iiot_cluster_manager_config_async", type = Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends BaseModel<ConfigUpdateAsync> {
    private static final Logger logger = LoggerFactory.getLogger(ConfigUpdateAsync.class);


    /**
     * Passing the model name plus a method name lets redis_utils call back messageCallBack on this
     * model for every message on any of the channels.
     */
    public void init(RecordSet rs, List<String> channel) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String modelName = rs.getModel().getName();
        redis.call("subscribe", channel, modelName, "messageCallBack");
    }

    /**
     * Blank messages are dropped; keys analysisMessageFlag does not know yield an empty flag and
     * are ignored as well.
     */
    public void messageCallBack(RecordSet rs, String channel, String message) {
        logger.info("状态调度-->接收到状态调度消息：频道-{}，消息-{},回调模型-{}", channel, message, rs.getMeta().getModelName());
        if (StringUtils.isBlank(message)) {
            return;
        }
        // Called through rs rather than directly, so the lookup goes through the platform's method
        // dispatch like the update call below.
        String flag = (String) rs.call("analysisMessageFlag", message);
        if (StringUtils.isNotBlank(flag)) {
            // Dispatches by the string name, so each update method's name must match exactly what
            // analysisMessageFlag returns.
            rs.call(flag, message);
        }

    }

    /**
     * Maps the key before the first pipe to a handler name; the pipe is escaped because split
     * takes a regex. Example: "cpu_weight|0.2|0.3" splits to ["cpu_weight","0.2","0.3"] and
     * returns "updateCpuWeight".
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        switch (arrays[0]) {
            case "metrics_sampling_frequency":
                return "updateMetricsSamplingFrequency";
            case "metrics_store_duration":
                return "updateMetricsStoreDuration";
            case "cpu_weight":
                return "updateCpuWeight";
            case "mem_weight":
                return "updateMemWeight";
            case "health_weight":
                return "updateHealthWeight";
            case "queue_weight":
                return "updateQueueWeight";
            case "activate_connection_weight":
                return "updateActivateConnectionWeight";
            case "online_connection_weight":
                return "updateOnlineConnectionWeight";
            case "throughput_weight":
                return "updateThroughputWeight";
            case "machine_weight":
                return "updateMachineWeight";
            case "service_weight":
                return "updateServiceWeight";
            case "cpu_threshold":
                return "updateCpuThreshold";
            case "mem_threshold":
                return "updateMemThreshold";
            case "health_threshold":
                return "updateHealthThreshold";
            case "queue_threshold":
                return "updateQueueThreshold";
            case "activate_connection_threshold":
                return "updateActivateConnectionThreshold";
            case "online_connection_threshold":
                return "updateOnlineConnectionThreshold";
            case "throughput_threshold":
                return "updateThroughputThreshold";
            case "transfer_queue_threshold":
                return "updateTransferQueueThreshold";
        // Any other key returns the empty string, which messageCallBack treats as "no handler".
        default:
                return "";
        }
    }

    /**
     * Like every update method below, it expects key|old|new with arrays[1] as the old and
     * arrays[2] as the new value. Example: "transfer_queue_threshold|100|200" sets the field to
     * 200, while "...|100|100" returns early. split drops trailing empty parts, so "key|100|" has
     * only two parts and arrays[2] throws ArrayIndexOutOfBoundsException.
     */
    public void updateTransferQueueThreshold(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        // Integer.parseInt throws NumberFormatException on non-numeric text; nothing here catches
        // it, so the field keeps its old value.
        Optional.of(newValue).ifPresent(s -> ClusterConstant.TRANSFER_QUEUE_THRESHOLD = Integer.parseInt(s));
        logger.info("TRANSFER_QUEUE_THRESHOLD更新完成，最新值为：" + newValue);
    }

    /**
     * Parses as long; a value such as "1.5" is rejected with NumberFormatException.
     */
    public void updateThroughputThreshold(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.THROUGHPUT_THRESHOLD = Long.parseLong(s));
        logger.info("THROUGHPUT_THRESHOLD更新完成，最新值为：" + newValue);
    }

    /**
     * Same key|old|new handling as above, parsed as long.
     */
    public void updateOnlineConnectionThreshold(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.ONLINE_CONNECTION_THRESHOLD = Long.parseLong(s));
        logger.info("ONLINE_CONNECTION_THRESHOLD更新完成，最新值为：" + newValue);
    }

    /**
     * Same key|old|new handling, parsed as long.
     */
    public void updateActivateConnectionThreshold(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.ACTIVATE_CONNECTION_THRESHOLD = Long.parseLong(s));
        logger.info("ACTIVATE_CONNECTION_THRESHOLD更新完成，最新值为：" + newValue);
    }

    /**
     * Same key|old|new handling, parsed as long.
     */
    public void updateQueueThreshold(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.QUEUE_THRESHOLD = Long.parseLong(s));
        logger.info("QUEUE_THRESHOLD更新完成，最新值为：" + newValue);
    }

    /**
     * Parsed as int, so values beyond Integer.MAX_VALUE throw.
     */
    public void updateHealthThreshold(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.HEALTH_THRESHOLD = Integer.parseInt(s));
        logger.info("HEALTH_THRESHOLD更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as int.
     */
    public void updateMemThreshold(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.MEM_THRESHOLD = Integer.parseInt(s));
        logger.info("MEM_THRESHOLD更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as int.
     */
    public void updateCpuThreshold(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.CPU_THRESHOLD = Integer.parseInt(s));
        logger.info("CPU_THRESHOLD更新完成，最新值为：" + newValue);
    }

    /**
     * Weights parse as double, so "0.25", "1e-1" and "NaN" are all accepted.
     */
    public void updateServiceWeight(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.SERVICE_WEIGHT = Double.parseDouble(s));
        logger.info("SERVICE_WEIGHT更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as double.
     */
    public void updateMachineWeight(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.MACHINE_WEIGHT = Double.parseDouble(s));
        logger.info("MACHINE_WEIGHT更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as double.
     */
    public void updateThroughputWeight(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.THROUGHPUT_WEIGHT = Double.parseDouble(s));
        logger.info("THROUGHPUT_WEIGHT更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as double.
     */
    public void updateOnlineConnectionWeight(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.ONLINE_CONNECTION_WEIGHT = Double.parseDouble(s));
        logger.info("ONLINE_CONNECTION_WEIGHT更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as double.
     */
    public void updateActivateConnectionWeight(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.ACTIVATE_CONNECTION_WEIGHT = Double.parseDouble(s));
        logger.info("ACTIVATE_CONNECTION_WEIGHT更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as double.
     */
    public void updateQueueWeight(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.QUEUE_WEIGHT = Double.parseDouble(s));
        logger.info("QUEUE_WEIGHT更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as double.
     */
    public void updateHealthWeight(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.HEALTH_WEIGHT = Double.parseDouble(s));
        logger.info("HEALTH_WEIGHT更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as double.
     */
    public void updateMemWeight(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.MEM_WEIGHT = Double.parseDouble(s));
        logger.info("MEM_WEIGHT更新完成，最新值为：" + newValue);
    }

    /**
     * Same handling, parsed as double.
     */
    public void updateCpuWeight(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.CPU_WEIGHT = Double.parseDouble(s));
        logger.info("CPU_WEIGHT更新完成，最新值为：" + newValue);
    }

    /**
     * Parsed as int; only the shared field changes here, and nothing is rescheduled.
     */
    public void updateMetricsStoreDuration(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        Optional.of(newValue).ifPresent(s -> ClusterConstant.METRICS_STORE_DURATION = Integer.parseInt(s));
        logger.info("METRICS_STORE_DURATION更新完成，最新值为：" + newValue);
    }

    /**
     * The only handler with a side effect beyond its field: because the scoring schedule was built
     * from the old frequency, it is rebuilt here.
     */
    public void updateMetricsSamplingFrequency(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (arrays[1].equals(newValue)) {
            return;
        }
        // Must be assigned before the cycle call below, which reads METRICS_SAMPLING_FREQUENCY for
        // the new period; a parse failure here skips the restart.
        Optional.of(newValue).ifPresent(s -> ClusterConstant.METRICS_SAMPLING_FREQUENCY = Integer.parseInt(s));
        logger.info("METRICS_SAMPLING_FREQUENCY更新完成，最新值为：" + newValue);

        // 重启定时任务，按新的采样频率执行
        RecordSet task = rs.getMeta().get("iiot_cluster_task_scheduler");
        logger.info("ConfigUpdateAsync-->重新执行定时任务");
        // Stops the scheduler before start and the new cycle call, which use the same arguments as
        // Startup.startUp apart from the updated frequency.
        task.call("stop");
        task.call("start");
        task.call("cycle","iiot_cluster_manager_startup","taskWorkList",0,ClusterConstant.METRICS_SAMPLING_FREQUENCY);
        logger.info("ConfigUpdateAsync-->重新执行定时任务完成");
    }


}
