/*
 * Handles configuration change messages of the form key|old|new, split on the pipe character.
 * analysisMessageFlag maps a changed MQTT server key to the name of a handler method below, or to
 * an empty string for other keys. Each handler restarts MQTT through the access startup record,
 * but only when the old and new values differ.
 */
package com.lanrilor.iiot.apps.access.model;

import com.lanrilor.iiot.apps.access.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

@Model(
        name = "iiot_access_config_async",
        parent = "iiot_base_deployment",
        type = Model.ModelType.Data,
        displayName = "系统配置修改同步模型"
)
public class ConfigUpdateAsync extends BaseModel {

    /**
     * Only the first field is read, so for example mqtt_server.port|1883|1884 gives
     * updateMqttServer.
     */
    public String analysisMessageFlag(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        switch (arrays[0]){
            case "mqtt_server.protocol_type":
            case "mqtt_server.port":
                return "updateMqttServer";
            case "mqtt_server.thread_num":
                return "updateMqttThreadNum";
            default:
                return "";
        }
    }

    public void updateMqttServer(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        // The message needs at least three fields; an unchanged value such as 1883|1883 skips the
        // restart.
        if(!arrays[1].equals(arrays[2])){
            RecordSet accessStartup = rs.getMeta().get("iiot_access_startup").browse("access");
            // The stop runs synchronously and completes before the asynchronous init begins.
            accessStartup.call("stopMqtt");
            accessStartup.callAsync("initMqtt");
        }
    }

    public void updateMqttThreadNum(RecordSet rs, String message){
        String[] arrays = message.split("\\|");
        if(!arrays[1].equals(arrays[2])){

            // A non-numeric new value makes parseInt throw. Zero passes the check below, while -1
            // only logs a warning.
            int newThreadNum = Integer.parseInt(arrays[2]);
            if(newThreadNum < 0){
                KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), "mqtt_server.thread_num的配置值不支持设置为小于0，将没有任何效果");
                return;
            }

            RecordSet accessStartup = rs.getMeta().get("iiot_access_startup").browse("access");
            accessStartup.call("stopMqtt");
            accessStartup.callAsync("initMqtt");
        }
    }
}
