/*
 * Reacts to system-configuration change messages of the form key|oldValue|newValue.
 * analysisMessageFlag maps the key to a handler method name. Each handler acts only when the old
 * and new values differ.
 */
package com.lanrilor.iiot.apps.dataforwardsender.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统配置信息改变后，同步更新到系统各个服务的内存中
 */
@Model(name = "iiot_dataforward_sender_config_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends BaseModel<ConfigUpdateAsync> {

    private static final Logger logger = LoggerFactory.getLogger(ConfigUpdateAsync.class);

    /**
     * 根据配置的 key 分析同步方式
     *
     * @param rs rs
     * @param message 配置信息
     * @return 需要进行处理的方法
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // For example, "forward_mode|a|b" yields "updateForwardMode". An unrecognised key yields
        // an empty string.
        String[] arrays = message.split("\\|");
        switch (arrays[0]) {
            case "kafka_servers":
                return "updateKafkaServers";
            case "forward_mode":
                return "updateForwardMode";
            default:
                return "";
        }
    }

    /**
     * 更新 kafka 服务器地址
     */
    public void updateKafkaServers(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // String.split drops trailing empty segments, so a message such as "kafka_servers|x|" has
        // only two elements and this index throws ArrayIndexOutOfBoundsException.
        String newValue = arrays[2];
        if (!arrays[1].equals(newValue)) {
            logger.info("系统配置修改同步模型-->更新Kafka服务地址，旧值-{}，新值-{}", arrays[1], newValue);
            // 如果有变化再进行变更
            rs.getMeta().get("iiot_dataforward_kafka_forwarder").call("reconfigureProducer");
        }
    }

    /**
     * 更新转发模式
     */
    public void updateForwardMode(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        String newValue = arrays[2];
        if (!arrays[1].equals(newValue)) {
            logger.info("系统配置修改同步模型-->更新转发模式，旧值-{}，新值-{}", arrays[1], newValue);
            // 如果有变化再进行变更
            rs.getMeta().get("iiot_dataforward_forwarder_factory").call("init", newValue);
        }
    }


}
