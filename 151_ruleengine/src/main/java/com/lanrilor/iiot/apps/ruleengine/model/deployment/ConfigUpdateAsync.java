/*
 * Reacts to configuration-change messages of the form key|old|new by resizing consumer pools on
 * the iiot_ruleengine_subscribe_queue model. analysisMessageFlag turns the key into the name of
 * one of the two handlers in this class, or an empty string for any other key. Each handler
 * ignores unchanged values, logs a warning for negative targets, and otherwise calls an add or
 * remove method with the gap between the target and the live count.
 */
package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.lanrilor.iiot.apps.ruleengine.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_ruleengine_config_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends Model {

    public String analysisMessageFlag(RecordSet rs, String message) {
        // arrays[0] is the config key; a message without any '|' still yields one element, so this
        // lookup cannot go out of range.
        String[] arrays = message.split("\\|");
        switch (arrays[0]) {
            case "ruleengine.real_process":return "updateReadConsumer";
            case "ruleengine.history_process":return "updateHistoryConsumer";
            default:return "";
        }
    }

    /**
     * 消费线程的增加与减少 - 实时
     * @param revRs
     * @param message  格式例：ruleengine.real_process|旧值|新值
     */
    public void updateReadConsumer(RecordSet revRs,String message){
        String[] arrays = message.split("\\|");
        // Expects at least three '|'-separated parts, and a numeric third part for the parse
        // below; identical old and new strings mean nothing to do.
        if (arrays[1].equals(arrays[2])) return;
        int i = Integer.parseInt(arrays[2]);
        if (i < 0) {
            KeyLogUtils.warn(revRs.getMeta().get("iiot_log_loki"),
                    "ruleengine.real_process的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        // The target is compared with the live consumer count, not the old value, so resizing
        // follows actual state: with a count of 4, a target of 6 calls addConsumer(2), and a
        // target of 1 calls removeConsumer(3); an equal count reaches removeConsumer(0).
        int consumerCount = (int) revRs.getMeta().get("iiot_ruleengine_subscribe_queue").call("getConsumerCount");
        if (i > consumerCount) {
            // 增加
            revRs.getMeta().get("iiot_ruleengine_subscribe_queue")
                    .call("addConsumer",i - consumerCount);
        } else {
            // 减少
            revRs.getMeta().get("iiot_ruleengine_subscribe_queue")
                    .call("removeConsumer",consumerCount - i);
        }
    }

    /**
     * 消费线程的增加与减少 - 历史
     * @param revRs
     * @param message 格式例：ruleengine.history_process|旧值|新值
     */
    public void updateHistoryConsumer(RecordSet revRs,String message){
        String[] arrays = message.split("\\|");
        if (arrays[1].equals(arrays[2])) return;
        int i = Integer.parseInt(arrays[2]);
        if (i < 0) {
            KeyLogUtils.warn(revRs.getMeta().get("iiot_log_loki"),
                    "ruleengine.history_process的配置值不支持设置为小于0，将没有任何效果");
            return;
        }
        // Same sizing rule as the real-time handler, but it reads and changes the separate history
        // consumer pool.
        int consumerCount = (int) revRs.getMeta().get("iiot_ruleengine_subscribe_queue").call("getHistoryConsumerCount");
        if (i > consumerCount) {
            // 增加
            revRs.getMeta().get("iiot_ruleengine_subscribe_queue").call("addHistoryConsumer",i - consumerCount);
        } else {
            // 减少
            revRs.getMeta().get("iiot_ruleengine_subscribe_queue")
                    .call("removeHistoryConsumer",consumerCount - i);
        }
    }
}
