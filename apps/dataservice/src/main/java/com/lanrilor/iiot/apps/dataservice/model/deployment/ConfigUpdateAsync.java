/*
 * Handles configuration-change messages split on '|', read as key|old|new. analysisMessageFlag
 * maps the key in the first segment to a handler method name. updateDataServiceConsumer applies a
 * change of dataservice_process.thread_num by growing or shrinking the datareport processor's
 * consumer pool.
 */
package com.lanrilor.iiot.apps.dataservice.model.deployment;

import com.lanrilor.iiot.apps.dataservice.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_dataservice_config_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends Model {
    public String analysisMessageFlag(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        switch (arrays[0]) {
            // 消费者配置
            case "dataservice_process.thread_num":
                return "updateDataServiceConsumer";
        }

        // Any key other than the one listed yields an empty string.
        return "";
    }

    public void updateDataServiceConsumer(RecordSet rs, String message) {
        // 更新转发服务消费者数量
        String[] arrays = message.split("\\|");
        // Equal old and new values skip all work; with 4 current consumers, 'key|4|6' adds 2 and
        // 'key|4|1' removes 3.
        if (!arrays[1].equals(arrays[2])) {
            // 获取新旧配置
            int newConsumerCount = Integer.parseInt(arrays[2]);
            // Negative counts are logged and ignored, while zero is accepted and removes every
            // current consumer.
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), "dataservice_process.thread_num的配置值不支持设置为小于0，将没有任何效果");
                return;
            }

            int currentConsumerCount = (int) rs.getMeta().get("iiot_dataservice_datareport_processor").call("getConsumerCount");
            // The target is compared with the processor's live count, not the old config value, so
            // the pool converges to the new value even if the two drifted apart.
            if (newConsumerCount > currentConsumerCount) {
                // 增加消费者
                rs.getMeta().get("iiot_dataservice_datareport_processor").call("addConsumer", newConsumerCount - currentConsumerCount);
            } else {
                // 移除消费者
                rs.getMeta().get("iiot_dataservice_datareport_processor").call("removeConsumer", (currentConsumerCount - newConsumerCount));
            }
        }
    }
}
