/*
 * Schedules and cancels delayed restarts of MQTT and WebSocket client handlers through the
 * iiot_task_scheduler model. Each submit method registers a named delayed job that later calls one
 * of this model's exec methods by name. Each cancel method removes that job under the same name,
 * so submit and cancel must build identical job names.
 */
package com.lanrilor.iiot.apps.net.model.scheduler;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;

@SDK.Model(name = "iiot_net_scheduler", displayName = "mqtt客户端重连的调度相关处理器", type = SDK.Model.ModelType.Data)
public class NetScheduler {


    public void submitWebSocketTaskOnce(RecordSet recordSet, Long minutes, String websocketClientHandlerId) {
        // The job name carries the handler id, so cancelWebSocketTask can rebuild it from the id
        // alone.
        String jobName = "iiot_net_websocket:" + websocketClientHandlerId;
        recordSet.getMeta().get("iiot_task_scheduler").call("delay_with_args", new Object[]{jobName, "iiot_net_scheduler", "execWebSocketStartTask", websocketClientHandlerId, minutes, null});
    }

    public void submitMqttTaskOnce(RecordSet recordSet, Long minutes, String mqttServiceHandlerId) {
        String jobName = "iiot_net_mqtt:" + mqttServiceHandlerId;
        recordSet.getMeta().get("iiot_task_scheduler").call("delay_with_args", new Object[]{jobName, "iiot_net_scheduler", "execMqttStartTask", mqttServiceHandlerId, minutes, null});
    }

    public void execMqttStartTask(RecordSet recordSet, String mqttServiceHandlerId) {
        // Rather than starting the handler here, this queues a real-time task that calls start on
        // the browsed mqtt_client_handler record with jobRank 1.
        recordSet.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", new Object[]{"mqtt_client_handler", "start", new HashMap<String, Object>() {{
            put("jobRank", 1);
        }}, recordSet.getMeta().get("mqtt_client_handler").browse(new String[]{mqttServiceHandlerId})});
    }

    public void cancelMqttTask(RecordSet recordSet, String mqttServiceHandlerId) {
        String jobName = "iiot_net_mqtt:" + mqttServiceHandlerId;
        recordSet.getMeta().get("iiot_task_scheduler").call("cancelTask", new Object[]{jobName});
    }

    public void execWebSocketStartTask(RecordSet recordSet, String websocketClientHandlerId) {
        // Unlike the MQTT path, start is called directly on the browsed record.
        recordSet.getMeta().get("websocket_client_handler").browse(new String[]{websocketClientHandlerId}).call("start");
    }

    public void cancelWebSocketTask(RecordSet recordSet, String websocketClientHandlerId) {
        String jobName = "iiot_net_websocket:" + websocketClientHandlerId;
        recordSet.getMeta().get("iiot_task_scheduler").call("cancelTask", new Object[]{jobName});
    }
}
