package com.lanrilor.iiot.apps.access.model;

import com.lanrilor.iiot.apps.access.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_access_config_async", parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends Model {

    /**
     * 解析message字符串，并返回处理函数的名称
     *
     * @param rs 接入服务
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // The message is expected as "key|old|new"; only the first field is used here, and an
        // unknown key returns an empty handler name.
        String[] arrays = message.split("\\|");
        switch (arrays[0]) {
            // A protocol change and a port change both restart the MQTT server.
            case "mqtt_server.protocol_type":
            case "mqtt_server.port":
                return "updateMqttServer";
            case "mqtt_server.thread_num":
                return "updateMqttThreadNum";
            case "access_processor.thread_num":
                return "updateAccessConsumer";
            default:
                return "";
        }
    }

    /**
     * 当 mqtt的监听端口 或者 协议 修改之后，
     * 重启mqtt服务
     */
    public void updateMqttServer(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // Nothing happens when the old and new values are equal, so re-saving an unchanged setting
        // does not restart anything.
        if (!arrays[1].equals(arrays[2])) {
            RecordSet accessStartup = rs.getMeta().get("iiot_access_startup").
                    browse("access");
            // 停止正在运行的mqtt服务
            accessStartup.call("stopMqtt");
            // Stop runs synchronously before the asynchronous init, so the old session is closed
            // before a new server binds.
            accessStartup.callAsync("initMqtt");
        }
    }

    /**
     * 当 mqtt服务监听线程数 修改之后，
     * 重启mqtt服务
     */
    public void updateMqttThreadNum(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            // A non-numeric new value makes parseInt throw, so the negative check below never runs
            // for it.
            int newThreadNum = Integer.parseInt(arrays[2]);
            // Zero passes this check; only negative values are rejected.
            if (newThreadNum < 0) {
                KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), "mqtt_server.thread_num的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            RecordSet accessStartup = rs.getMeta().get("iiot_access_startup").
                    browse("access");
            // 停止正在运行的mqtt服务
            accessStartup.call("stopMqtt");
            accessStartup.callAsync("initMqtt");
        }
    }

    /**
     * 当 接入处理数据上报数据的线程数 修改之后，
     * 调整消息队列的消费者数量
     */
    public void updateAccessConsumer(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            int newConsumerCount = Integer.parseInt(arrays[2]);
            if (newConsumerCount < 0) {
                KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), "access_processor.thread_num的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            int currentConsumerCount = (int) rs.getMeta().get("iiot_access_message_queue").
                    call("getConsumerCount");
            // 如果更新后的线程数更大，则新增消费者，反之则取消消费者
            if (newConsumerCount > currentConsumerCount) {
                rs.getMeta().get("iiot_access_message_queue").
                        call("addConsumer", newConsumerCount - currentConsumerCount);
            } else {
                rs.getMeta().get("iiot_access_message_queue").
                        call("removeConsumer", currentConsumerCount - newConsumerCount);
            }
        }
    }
}
