/*
 * Reacts to system configuration change messages made of '|'-separated fields. The first field
 * picks the name of one of this class's handler methods. Each handler restarts the MQTT server
 * through the access startup record when the second and third fields differ.
 */
package com.lanrilor.iiot.apps.access.model;

import com.lanrilor.iiot.apps.access.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

/**
 * 系统配置修改后，依赖异步处理流程模型
 */
@SDK.Model(name = "iiot_access_config_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends Model {

    /**
     * 分析上流系统（系统配置）发来的指令
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // Only the first field is inspected: protocol_type and port both map to updateMqttServer,
        // thread_num maps to updateMqttThreadNum, and any other key gives an empty string. A
        // message without '|' is used whole as the key.
        String[] arrays = message.split("\\|");
        String flag;
        switch (arrays[0]) {
            case "mqtt_server.protocol_type":
            case "mqtt_server.port":
                flag = "updateMqttServer";
                break;
            case "mqtt_server.thread_num":
                flag = "updateMqttThreadNum";
                break;
            default:
                flag = "";
        }
        return flag;
    }

    /**
     * 当mqtt服务端口或支持的协议发生变化时
     * 须重启服务使新端口与协议生效
     */
    public void updateMqttServer(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        // The message needs at least three fields, and equal second and third fields skip the
        // restart. stopMqtt runs as a plain call, so the old server is stopped before initMqtt is
        // started asynchronously.
        if (!arrays[1].equals(arrays[2])) {
            RecordSet accessStartup = rs.getMeta().get("iiot_access_startup").browse("access");
            accessStartup.call("stopMqtt");
            accessStartup.callAsync("initMqtt");
        }
    }

    /**
     * 当MQTT服务线程池线程数发生变化时
     * 须重启服务使新线程数生效
     */
    public void updateMqttThreadNum(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (!arrays[1].equals(arrays[2])) {
            // A non-numeric third field throws NumberFormatException. A negative count is only
            // logged and ignored, while zero passes the check and triggers the restart.
            int newThreadNum = Integer.parseInt(arrays[2]);
            if (newThreadNum < 0) {
                KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), "mqtt_server.thread_num的配置值不支持设置为小于0，将没有任何效果");
                return;
            }
            RecordSet accessStartup = rs.getMeta().get("iiot_access_startup").browse("access");
            accessStartup.call("stopMqtt");
            accessStartup.callAsync("initMqtt");
        }
    }
}
