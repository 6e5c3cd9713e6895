/*
 * Applies changed consumer-count settings for the rule engine subscribe queue from a
 * configuration-change message of the form "key|a|b". analysisMessageFlag maps the key to the name
 * of the handler method that should process the same message. Each handler resizes either the
 * real-time or the history consumer pool on the iiot_ruleengine_subscribe_queue model by the
 * difference between the target and its current count.
 */
package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.lanrilor.iiot.apps.ruleengine.utils.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_ruleengine_config_async",parent = "iiot_base_deployment",type = SDK.Model.ModelType.Data,displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends Model {
    // 根据消息内容获取处理方法
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // Unknown keys fall through to "", which names no handler.
        switch (arrays[0]) {
            case "ruleengine.real_process":
                return "updateReadConsumer";
            case "ruleengine.history_process":
                return "updateHistoryConsumer";
        }
        return "";
    }

    public void updateReadConsumer(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // The message needs at least three parts, and it is ignored when the second and third are
        // equal. For "ruleengine.real_process|2|5" with 3 consumers running, 2 are added; for
        // "ruleengine.real_process|5|1" with 3 running, 2 are removed.
        if (!arrays[1].equals(arrays[2])) {
            int newConsumerCount = Integer.parseInt(arrays[2]);
            // Negative targets are only logged with a warning and change nothing; parseInt throws
            // on a non-numeric third part.
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), "ruleengine.real_process的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            int currentConsumerCount = (int) rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("getConsumerCount");
            if (newConsumerCount > currentConsumerCount) {
                rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("addConsumer", newConsumerCount - currentConsumerCount);
            } else {
                rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("removeConsumer", currentConsumerCount - newConsumerCount);
            }
        }
    }

    public void updateHistoryConsumer(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // Same flow as updateReadConsumer, but against the history consumer count and its add and
        // remove calls.
        if (!arrays[1].equals(arrays[2])) {
            int newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), "ruleengine.history_process的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            int currentConsumerCount = (int) rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("getHistoryConsumerCount");
            if (newConsumerCount > currentConsumerCount) {
                rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("addHistoryConsumer", newConsumerCount - currentConsumerCount);
            } else {
                rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("removeHistoryConsumer", currentConsumerCount - newConsumerCount);
            }
        }
    }
}
