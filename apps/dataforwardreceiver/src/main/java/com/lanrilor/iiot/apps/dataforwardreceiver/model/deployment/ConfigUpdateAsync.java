/*
 * Reacts to system-configuration change messages of the form "key|oldValue|newValue".
 * analysisMessageFlag turns the key into the name of one of this class's handler methods.
 * updateKafkaServers and updateForwardMode each split the same message again and do nothing when
 * the old and new values are equal. Only a Kafka server change has an effect beyond logging: it
 * asks the Kafka receiver model to reconfigure its consumer.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统配置修改同步模型
 *
 */
@Model(name = "iiot_dataforward_receiver_config_async",
     parent = "iiot_base_deployment",
     type = Model.ModelType.Data,
     displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends BaseModel<ConfigUpdateAsync> {
    private static final Logger logger = LoggerFactory.getLogger(ConfigUpdateAsync.class);

    /**
     * 解析消息标志
     *
     * @param rs 数据集
     * @param message 消息内容
     * @return 解析后的消息flag
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // 解析消息
        String[] arrays = message.split("\\|");

        // Any key other than the two handled ones yields an empty string rather than null.
        String methodName = "";
        // The key is the text before the first '|'; a message without '|' is taken whole as the
        // key.
        switch (arrays[0]){
            case "forward_mode":
                methodName = "updateForwardMode";
                break;
            case "kafka_servers":
                methodName = "updateKafkaServers";
                break;
        }

        return methodName;
    }

    /**
     * 更新Kafka服务配置，终止旧的连接，重新创建新的连接
     *
     * @param rs 数据集
     * @param message 消息内容
     */
    public void updateKafkaServers(RecordSet rs, String message) {

            // 解析消息
            String[] arrays = message.split("\\|");
            // Needs at least three fields; since split drops trailing empty strings, a message
            // such as "kafka_servers|a|" has only two and this index throws.
            String newValue = arrays[2];

            // 数据没变化，则不进行处理
            if (arrays[1].equals(newValue)) {
                // An unchanged address leaves the existing consumer untouched.
                return;
            }
            // The new address is not passed to reconfigureConsumer; the call carries no arguments.
            logger.info("系统配置修改同步模型-->更新Kafka服务地址，旧值-{}，新值-{}", arrays[1], newValue);

            // 调用方法重新配置Kafka消息消费源
            rs.getMeta().get("iiot_dataforward_kafka_receiver").call("reconfigureConsumer");
    }

    /**
     * 更新转发模式，仅记录新旧值
     *
     * @param rs 数据集
     * @param message 消息内容
     */
    public void updateForwardMode(RecordSet rs, String message) {

        // 解析消息
        String[] arrays = message.split("\\|");
        // Same three-field requirement as in updateKafkaServers.
        String newValue = arrays[2];

        // 数据没变化，则不进行处理
        if (arrays[1].equals(newValue)) {
            return;
        }


        // Only logged; the receiver factory's current mode is not changed here.
        logger.info("系统配置修改同步模型-->更新转发模式，旧值-{}，新值-{}", arrays[1], newValue);
    }

}
