/*
 * Reacts to rule-engine configuration change messages by resizing or rebuilding consumer pools
 * held by other record sets. A message is a pipe-separated string: its first field is a
 * configuration key, and its second and third fields are compared as text. analysisMessageFlag
 * turns the key into the name of one of the handler methods below, and that handler parses the
 * third field. Handlers reach the subscribe-queue, execute-instance and execute-log models through
 * rs.getMeta() and drive them only through named call invocations. Batch-size and interval changes
 * remove every consumer and add the same number back with the new settings, while consumer-count
 * changes add or remove just the difference.
 */
package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.utils.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Registered as a data model under iiot_base_deployment; it holds no fields, so each handler works
 * only from its arguments and the RS_CONFIG record set.
 */
@SDK.Model(name = "iiot_ruleengine_config_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data,
        displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends Model {

    /**
     * Maps the key in the first pipe field to a handler method name, e.g.
     * "ruleengine.execute_log.interval|2000|5000" yields "updateExeLogInterval".
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        switch (arrays[0]) {
            case "ruleengine.real_process":
                return "updateReadConsumer";
            case "ruleengine.history_process":
                return "updateHistoryConsumer";
            case "ruleengine.execute_instance.max_batch_size":
                return "updateExeInstanceMaxBatchSize";
            case "ruleengine.execute_instance.interval":
                return "updateExeInstanceInterval";
            case "ruleengine.execute_instance.thread_num":
                return "updateExeInstanceThreadNum";
            case "ruleengine.execute_log.max_batch_size":
                return "updateExeLogMaxBatchSize";
            case "ruleengine.execute_log.interval":
                return "updateExeLogInterval";
            case "ruleengine.execute_log.thread_num":
                return "updateExeLogThreadNum";
        }
        // Keys not matched above return an empty string rather than null.
        return "";
    }

    /**
     * Brings the real-time consumer count of iiot_ruleengine_subscribe_queue to the value in the
     * third field by adding or removing only the difference. Fewer than three fields throws
     * ArrayIndexOutOfBoundsException, and a non-integer third field throws NumberFormatException,
     * both before any consumer is touched.
     */
    public void updateReadConsumer(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // The comparison is textual, so "x|3|3" does nothing, but "x|3|03" passes this check and
        // is then parsed as 3.
        if (!arrays[1].equals(arrays[2])) {
            int newConsumerCount = Integer.parseInt(arrays[2]);
            // A negative target is only logged as a warning, and the consumer pool stays as it
            // was.
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG,
                        "ruleengine.real_process的配置值不支持设置为小于0，将没有任何效果");
            } else {
                int currentConsumerCount = (int) rs.getMeta().get("iiot_ruleengine_subscribe_queue")
                        .call("getConsumerCount");
                // Example: current 2 and target 5 calls addConsumer with 3; current 5 and target 2
                // calls removeConsumer with 3. A target equal to the current count takes the
                // remove branch with 0.
                if (newConsumerCount > currentConsumerCount) {
                    rs.getMeta().get("iiot_ruleengine_subscribe_queue")
                            .call("addConsumer", newConsumerCount - currentConsumerCount);
                } else {
                    rs.getMeta().get("iiot_ruleengine_subscribe_queue")
                            .call("removeConsumer", currentConsumerCount - newConsumerCount);
                }
            }
        }
    }

    /**
     * Same steps as updateReadConsumer, applied to the history consumers through the
     * getHistoryConsumerCount, addHistoryConsumer and removeHistoryConsumer calls.
     */
    public void updateHistoryConsumer(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            int newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG,
                        "ruleengine.history_process的配置值不支持设置为小于0，将没有任何效果");
            } else {
                int currentConsumerCount = (int) rs.getMeta().get("iiot_ruleengine_subscribe_queue")
                        .call("getHistoryConsumerCount");
                if (newConsumerCount > currentConsumerCount) {
                    rs.getMeta().get("iiot_ruleengine_subscribe_queue")
                            .call("addHistoryConsumer", newConsumerCount - currentConsumerCount);
                } else {
                    rs.getMeta().get("iiot_ruleengine_subscribe_queue")
                            .call("removeHistoryConsumer", currentConsumerCount - newConsumerCount);
                }
            }
        }
    }

    /**
     * Changes the batch size of the execute-instance consumers. The size is only given to
     * addConsumer, so the existing consumers are removed and the same number are added back with
     * the new size.
     */
    public void updateExeInstanceMaxBatchSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            int newMaxBatchSize = Integer.parseInt(arrays[2]);
            if (newMaxBatchSize < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG,
                        "配置【ruleengine.execute_instance.max_batch_size】值不支持设置为小于0，将没有任何效果");
            } else {
                RecordSet exeInstanceRs = rs.getMeta().get("iiot_ruleengine_execute_instance");
                int consumerCount = (int) exeInstanceRs.call("getConsumerCount");
                // Every current consumer is removed first; the count saved on the previous line is
                // what gets re-added below, so the pool size stays the same.
                exeInstanceRs.call("removeConsumer", consumerCount);
                // The interval falls back to 2000 both when the key is absent (the lookup default)
                // and when the stored text is not a number NumberUtils can create, e.g. "abc".
                long interval = 2000;
                String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG
                        .call("getByKeyOrDefault", "ruleengine.execute_instance.interval", "2000");
                if (NumberUtils.isCreatable(intervalStr)) {
                    interval = NumberUtils.createLong(intervalStr);
                }
                // Arguments are batch size, interval, then number of consumers; e.g. 4 consumers,
                // interval text "3000" and a new size of 1000 give addConsumer(1000, 3000L, 4).
                exeInstanceRs.call("addConsumer", newMaxBatchSize, interval, consumerCount);
            }
        }
    }

    /**
     * Mirror of updateExeInstanceMaxBatchSize with the roles swapped: the interval comes from the
     * message and the batch size is read from configuration.
     */
    public void updateExeInstanceInterval(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            long newInterval = Long.parseLong(arrays[2]);
            if (newInterval < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG,
                        "配置【ruleengine.execute_instance.interval】值不支持设置为小于0，将没有任何效果");
            } else {
                RecordSet exeInstanceRs = rs.getMeta().get("iiot_ruleengine_execute_instance");
                int consumerCount = (int) exeInstanceRs.call("getConsumerCount");
                exeInstanceRs.call("removeConsumer", consumerCount);
                // The batch size falls back to 50000 when the key is absent or when its stored
                // value is not a creatable number.
                int maxBatchSize = 50000;
                String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG
                        .call("getByKeyOrDefault", "ruleengine.execute_instance.max_batch_size", "50000");
                if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                    maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
                }
                exeInstanceRs.call("addConsumer", maxBatchSize, newInterval, consumerCount);
            }
        }
    }

    /**
     * Resizes the execute-instance pool to the count in the third field and leaves the existing
     * consumers in place. Only newly added consumers get the batch size and interval that are
     * currently configured.
     */
    public void updateExeInstanceThreadNum(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            // The parsed int is widened to long, so the differences passed to addConsumer and
            // removeConsumer below are long values rather than int.
            long newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG,
                        "配置【ruleengine.execute_instance.thread_num】值不支持设置为小于0，将没有任何效果");
            } else {
                RecordSet exeInstanceRs = rs.getMeta().get("iiot_ruleengine_execute_instance");
                int currentConsumerCount = (int) exeInstanceRs.call("getConsumerCount");
                int maxBatchSize = 50000;
                String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG
                        .call("getByKeyOrDefault", "ruleengine.execute_instance.max_batch_size", "50000");
                if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                    maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
                }
                long interval = 2000;
                String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG
                        .call("getByKeyOrDefault", "ruleengine.execute_instance.interval", "2000");
                if (NumberUtils.isCreatable(intervalStr)) {
                    interval = NumberUtils.createLong(intervalStr);
                }

                // Example: 2 running and a target of 6 adds 4 consumers with the configured
                // settings; 6 running and a target of 2 removes 4. Both settings are looked up
                // even when only removal happens.
                if (newConsumerCount > currentConsumerCount) {
                    exeInstanceRs.call("addConsumer", maxBatchSize, interval,
                            newConsumerCount - currentConsumerCount);
                } else {
                    // Reached with a difference of 0 when the two text fields differ only in form,
                    // such as "4" and "04", and the pool already has that many consumers.
                    exeInstanceRs.call("removeConsumer", currentConsumerCount - newConsumerCount);
                }
            }
        }
    }

    /**
     * Same remove-all-then-re-add steps as updateExeInstanceMaxBatchSize, applied to
     * iiot_ruleengine_execute_log and reading ruleengine.execute_log.interval for the interval.
     */
    public void updateExeLogMaxBatchSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            int newMaxBatchSize = Integer.parseInt(arrays[2]);
            if (newMaxBatchSize < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG,
                        "配置【ruleengine.execute_log.max_batch_size】值不支持设置为小于0，将没有任何效果");
            } else {
                RecordSet exeLogRs = rs.getMeta().get("iiot_ruleengine_execute_log");
                int consumerCount = (int) exeLogRs.call("getConsumerCount");
                exeLogRs.call("removeConsumer", consumerCount);
                long interval = 2000;
                String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG
                        .call("getByKeyOrDefault", "ruleengine.execute_log.interval", "2000");
                if (NumberUtils.isCreatable(intervalStr)) {
                    interval = NumberUtils.createLong(intervalStr);
                }
                exeLogRs.call("addConsumer", newMaxBatchSize, interval, consumerCount);
            }
        }
    }

    /**
     * Same steps as updateExeInstanceInterval against iiot_ruleengine_execute_log, reading
     * ruleengine.execute_log.max_batch_size for the batch size.
     */
    public void updateExeLogInterval(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            long newInterval = Long.parseLong(arrays[2]);
            if (newInterval < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG,
                        "配置【ruleengine.execute_log.interval】值不支持设置为小于0，将没有任何效果");
            } else {
                RecordSet exeLogRs = rs.getMeta().get("iiot_ruleengine_execute_log");
                int consumerCount = (int) exeLogRs.call("getConsumerCount");
                exeLogRs.call("removeConsumer", consumerCount);
                int maxBatchSize = 50000;
                String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG
                        .call("getByKeyOrDefault", "ruleengine.execute_log.max_batch_size", "50000");
                if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                    maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
                }
                exeLogRs.call("addConsumer", maxBatchSize, newInterval, consumerCount);
            }
        }
    }

    /**
     * Same add-or-remove-the-difference logic as updateExeInstanceThreadNum, applied to the
     * execute-log consumers with their own configuration keys and the same 50000 and 2000
     * fallbacks.
     */
    public void updateExeLogThreadNum(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            long newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG,
                        "配置【ruleengine.execute_log.thread_num】值不支持设置为小于0，将没有任何效果");
            } else {
                RecordSet exeLogRs = rs.getMeta().get("iiot_ruleengine_execute_log");
                int currentConsumerCount = (int) exeLogRs.call("getConsumerCount");
                int maxBatchSize = 50000;
                String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG
                        .call("getByKeyOrDefault", "ruleengine.execute_log.max_batch_size", "50000");
                if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                    maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
                }
                long interval = 2000;
                String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG
                        .call("getByKeyOrDefault", "ruleengine.execute_log.interval", "2000");
                if (NumberUtils.isCreatable(intervalStr)) {
                    interval = NumberUtils.createLong(intervalStr);
                }

                if (newConsumerCount > currentConsumerCount) {
                    exeLogRs.call("addConsumer", maxBatchSize, interval, newConsumerCount - currentConsumerCount);
                } else {
                    // As in the execute-instance case, a target equal to the current count lands
                    // here and removes 0 consumers.
                    exeLogRs.call("removeConsumer", currentConsumerCount - newConsumerCount);
                }
            }
        }
    }
}
