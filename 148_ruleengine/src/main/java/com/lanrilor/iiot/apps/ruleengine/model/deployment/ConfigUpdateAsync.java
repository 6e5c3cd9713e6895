/*
 * Applies a changed rule-engine setting to the running workers. analysisMessageFlag maps the key
 * of a key|oldValue|newValue message to the name of one of the update methods here, and each of
 * those takes the same RecordSet and message. An update method does nothing when the old and new
 * text match. It rejects negative values with a warning, and otherwise resizes or rebuilds
 * consumers on another model reached through rs.getMeta(). Batch-size and interval changes tear
 * down every consumer and re-add the same number with the new setting, while thread-count changes
 * add or remove only the difference. Settings not carried in the message are read from
 * RuleEngineConstant.Rs.RS_CONFIG, falling back to 10000 records and an interval of 2000.
 */
package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.utils.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The class holds no fields. Each public method receives the platform's RecordSet as its first
 * argument, and the update methods use it only to reach other models by name.
 */
@Model(name = "iiot_ruleengine_config_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends BaseModel<ConfigUpdateAsync> {

    /**
     * 消息格式：配置键|旧值|新值，按配置键返回对应的处理方法名
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // Only the key part is inspected, so a message without any '|' is matched as a whole key.
        // A null message throws NullPointerException.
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
            case "ruleengine.function_log.max_batch_size":
                return "updateFunctionNodeLogMaxBatchSize";
            case "ruleengine.function_log.interval":
                return "updateFunctionNodeLogInterval";
            case "ruleengine.function_log.thread_num":
                return "updateFunctionNodeLogThreadNum";
            case "ruleengine.inject_node.cron_executor_size":
                return "updateMsgInjectCronExecutorSize";
            // Unknown keys yield an empty string rather than null, so there is no handler name for
            // settings this class does not manage.
            default:
                return "";
        }
    }

    public void updateReadConsumer(RecordSet rs, String message) {
        // Expects key|old|new with a non-empty new value. String.split drops trailing empty parts,
        // so 'k|3|' gives two elements and arrays[2] throws ArrayIndexOutOfBoundsException.
        String[] arrays = message.split("\\|");
        // The comparison is textual, so '03' against '3' still proceeds. The numeric difference is
        // then zero and removeConsumer is called with 0.
        if (!arrays[1].equals(arrays[2])) {
            // Non-integer text throws NumberFormatException out of this method. Zero is accepted
            // and removes every running consumer.
            int newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, "ruleengine.real_process的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            // Works on the difference against the live count. With 3 running consumers, a new
            // value of 5 calls addConsumer with 2, and a new value of 1 calls removeConsumer with
            // 2.
            int currentConsumerCount = (int) rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("getConsumerCount");
            if (newConsumerCount > currentConsumerCount) {
                rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("addConsumer", newConsumerCount - currentConsumerCount);
            } else {
                // Also reached when the counts are equal, in which case the amount removed is 0.
                rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("removeConsumer", currentConsumerCount - newConsumerCount);
            }
        }
    }

    /**
     * Same steps as updateReadConsumer, but against the history consumer count.
     */
    public void updateHistoryConsumer(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            int newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, "ruleengine.history_process的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            // Uses the history variants of the count, add and remove calls on the same subscribe
            // queue model, so real-time consumers are left untouched.
            int currentConsumerCount = (int) rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("getHistoryConsumerCount");
            if (newConsumerCount > currentConsumerCount) {
                rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("addHistoryConsumer", newConsumerCount - currentConsumerCount);
            } else {
                rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("removeHistoryConsumer", currentConsumerCount - newConsumerCount);
            }
        }
    }

    public void updateExeInstanceMaxBatchSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            int newMaxBatchSize = Integer.parseInt(arrays[2]);
            if (newMaxBatchSize < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.execute_instance.max_batch_size"));
                return;
            }
            // A batch-size change rebuilds all execute-instance consumers. The current count is
            // read before removeConsumer takes them all down, so that the same number can be
            // re-added with the new size.
            RecordSet exeInstanceRs = rs.getMeta().get("iiot_ruleengine_execute_instance");
            int consumerCount = (int) exeInstanceRs.call("getConsumerCount");
            exeInstanceRs.call("removeConsumer", consumerCount);
            // The interval is not in the message, so it comes from the stored config. 2000 is both
            // the lookup default and the fallback when the stored text is not numeric, so a stored
            // 'abc' yields 2000.
            long interval = 2000L;
            String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.interval", String.valueOf(2000));
            if (NumberUtils.isCreatable(intervalStr)) {
                interval = NumberUtils.createLong(intervalStr);
            }
            // Arguments are batch size, interval and consumer count. With 4 consumers and a new
            // size of 500, this re-adds 4 consumers, each using 500 and the configured interval.
            exeInstanceRs.call("addConsumer", newMaxBatchSize, interval, consumerCount);
        }
    }

    public void updateExeInstanceInterval(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            // Long.parseLong accepts intervals beyond the int range, while non-numeric text throws
            // NumberFormatException.
            long newInterval = Long.parseLong(arrays[2]);
            if (newInterval < 0L) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.execute_instance.interval"));
                return;
            }
            RecordSet exeInstanceRs = rs.getMeta().get("iiot_ruleengine_execute_instance");
            int consumerCount = (int) exeInstanceRs.call("getConsumerCount");
            exeInstanceRs.call("removeConsumer", consumerCount);
            // Mirror of the batch-size handler: here the batch size is read from config (default
            // and fallback 10000), and the interval comes from the message.
            int maxBatchSize = 10000;
            String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.max_batch_size", String.valueOf(10000));
            if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
            }
            // This addConsumer call passes the literal "Double" ahead of batch size, interval and
            // count, unlike the call in updateExeInstanceMaxBatchSize.
            exeInstanceRs.call("addConsumer", "Double", maxBatchSize, newInterval, consumerCount);
        }
    }

    public void updateExeInstanceThreadNum(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            // Parsed as int and widened to long, so values above Integer.MAX_VALUE throw
            // NumberFormatException. The comparisons and differences below are done in long.
            long newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0L) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.execute_instance.thread_num"));
                return;
            }
            RecordSet exeInstanceRs = rs.getMeta().get("iiot_ruleengine_execute_instance");
            int currentConsumerCount = (int) exeInstanceRs.call("getConsumerCount");
            // Batch size and interval only matter if consumers are added; removal needs just the
            // count.
            int maxBatchSize = 10000;
            String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.max_batch_size", String.valueOf(10000));
            if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
            }
            long interval = 2000L;
            String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_instance.interval", String.valueOf(2000));
            if (NumberUtils.isCreatable(intervalStr)) {
                interval = NumberUtils.createLong(intervalStr);
            }
            // Example: with 2 running, a new value of 6 adds 4 consumers using the configured
            // batch size and interval, and a new value of 0 removes both.
            if (newConsumerCount > currentConsumerCount) {
                exeInstanceRs.call("addConsumer", maxBatchSize, interval, newConsumerCount - currentConsumerCount);
            } else {
                exeInstanceRs.call("removeConsumer", currentConsumerCount - newConsumerCount);
            }
        }
    }

    public void updateExeLogMaxBatchSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            int newMaxBatchSize = Integer.parseInt(arrays[2]);
            if (newMaxBatchSize < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.execute_log.max_batch_size"));
                return;
            }
            // Same rebuild as updateExeInstanceMaxBatchSize, applied to the execute-log model,
            // with the interval taken from ruleengine.execute_log.interval.
            RecordSet exeLogRs = rs.getMeta().get("iiot_ruleengine_execute_log");
            int consumerCount = (int) exeLogRs.call("getConsumerCount");
            exeLogRs.call("removeConsumer", consumerCount);
            long interval = 2000L;
            String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.interval", String.valueOf(2000));
            if (NumberUtils.isCreatable(intervalStr)) {
                interval = NumberUtils.createLong(intervalStr);
            }
            exeLogRs.call("addConsumer", newMaxBatchSize, interval, consumerCount);
        }
    }

    public void updateExeLogInterval(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            long newInterval = Long.parseLong(arrays[2]);
            if (newInterval < 0L) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.execute_log.interval"));
                return;
            }
            // Same as updateExeInstanceInterval for the execute-log model, with the batch size
            // taken from ruleengine.execute_log.max_batch_size.
            RecordSet exeLogRs = rs.getMeta().get("iiot_ruleengine_execute_log");
            int consumerCount = (int) exeLogRs.call("getConsumerCount");
            exeLogRs.call("removeConsumer", consumerCount);
            int maxBatchSize = 10000;
            String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.max_batch_size", String.valueOf(10000));
            if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
            }
            // Re-adds the same number of execute-log consumers that was read before removal, now
            // using the new interval.
            exeLogRs.call("addConsumer", "Double", maxBatchSize, newInterval, consumerCount);
        }
    }

    public void updateExeLogThreadNum(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            long newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0L) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.execute_log.thread_num"));
                return;
            }
            // Same add-or-remove-the-difference logic as updateExeInstanceThreadNum, applied to
            // execute-log consumers with the execute_log batch size and interval.
            RecordSet exeLogRs = rs.getMeta().get("iiot_ruleengine_execute_log");
            int currentConsumerCount = (int) exeLogRs.call("getConsumerCount");
            int maxBatchSize = 10000;
            String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.max_batch_size", String.valueOf(10000));
            if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
            }
            long interval = 2000L;
            String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.execute_log.interval", String.valueOf(2000));
            if (NumberUtils.isCreatable(intervalStr)) {
                interval = NumberUtils.createLong(intervalStr);
            }
            // Example: with 3 running and a new value of 3 but different text such as '03',
            // removeConsumer is called with 0.
            if (newConsumerCount > currentConsumerCount) {
                exeLogRs.call("addConsumer", maxBatchSize, interval, newConsumerCount - currentConsumerCount);
            } else {
                exeLogRs.call("removeConsumer", currentConsumerCount - newConsumerCount);
            }
        }
    }

    public void updateFunctionNodeLogMaxBatchSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            int newMaxBatchSize = Integer.parseInt(arrays[2]);
            if (newMaxBatchSize < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.function_log.max_batch_size"));
                return;
            }
            // Same rebuild as updateExeInstanceMaxBatchSize, applied to the function-node-log
            // model, with the interval taken from ruleengine.function_log.interval.
            RecordSet funcLogRs = rs.getMeta().get("iiot_ruleengine_function_node_log");
            int consumerCount = (int) funcLogRs.call("getConsumerCount");
            funcLogRs.call("removeConsumer", consumerCount);
            long interval = 2000L;
            String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.function_log.interval", String.valueOf(2000));
            if (NumberUtils.isCreatable(intervalStr)) {
                interval = NumberUtils.createLong(intervalStr);
            }
            funcLogRs.call("addConsumer", newMaxBatchSize, interval, consumerCount);
        }
    }

    public void updateFunctionNodeLogInterval(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            long newInterval = Long.parseLong(arrays[2]);
            if (newInterval < 0L) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.function_log.interval"));
                return;
            }
            // Same as updateExeInstanceInterval for the function-node-log model, with the batch
            // size taken from ruleengine.function_log.max_batch_size.
            RecordSet funcLogRs = rs.getMeta().get("iiot_ruleengine_function_node_log");
            int consumerCount = (int) funcLogRs.call("getConsumerCount");
            funcLogRs.call("removeConsumer", consumerCount);
            int maxBatchSize = 10000;
            String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.function_log.max_batch_size", String.valueOf(10000));
            if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
            }
            funcLogRs.call("addConsumer", "Double", maxBatchSize, newInterval, consumerCount);
        }
    }

    public void updateFunctionNodeLogThreadNum(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            long newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0L) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.function_log.thread_num"));
                return;
            }
            // Same add-or-remove-the-difference logic as updateExeInstanceThreadNum, applied to
            // function-node-log consumers with the function_log batch size and interval.
            RecordSet funcLogRs = rs.getMeta().get("iiot_ruleengine_function_node_log");
            int currentConsumerCount = (int) funcLogRs.call("getConsumerCount");
            int maxBatchSize = 10000;
            String maxBatchSizeStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.function_log.max_batch_size", String.valueOf(10000));
            if (NumberUtils.isCreatable(maxBatchSizeStr)) {
                maxBatchSize = NumberUtils.createInteger(maxBatchSizeStr);
            }
            long interval = 2000L;
            String intervalStr = (String) RuleEngineConstant.Rs.RS_CONFIG.call("getByKeyOrDefault", "ruleengine.function_log.interval", String.valueOf(2000));
            if (NumberUtils.isCreatable(intervalStr)) {
                interval = NumberUtils.createLong(intervalStr);
            }
            if (newConsumerCount > currentConsumerCount) {
                funcLogRs.call("addConsumer", maxBatchSize, interval, newConsumerCount - currentConsumerCount);
            } else {
                funcLogRs.call("removeConsumer", currentConsumerCount - newConsumerCount);
            }
        }
    }

    public void updateMsgInjectCronExecutorSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            int newCronExecutorSize = Integer.parseInt(arrays[2]);
            if (newCronExecutorSize < 0) {
                KeyLogUtils.warn(RuleEngineConstant.Rs.RS_LOG, String.format("配置【%s】值不支持设置为小于0，将没有任何效果", "ruleengine.inject_node.cron_executor_size"));
                return;
            }
            // Unlike the other handlers, the new size goes straight to the cron scheduler model
            // without reading a current value, so no difference is computed here.
            RecordSet cronSchedulerRs = rs.getMeta().get("iiot_cron_scheduler");
            cronSchedulerRs.call("updateCronExecutorSize", newCronExecutorSize);
        }
    }

}
