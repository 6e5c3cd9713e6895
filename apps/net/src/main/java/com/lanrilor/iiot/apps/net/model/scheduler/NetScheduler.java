/*
 * Schedules and cancels one-off delayed restarts of MQTT and WebSocket client handlers through the
 * iiot_task_scheduler model. Each submit method registers a job named by a per-protocol prefix
 * plus handlerId, with this model's matching exec method and handlerId as the target. Each exec
 * method starts the client handler record whose id is handlerId. Each cancel method rebuilds the
 * same job name, so the prefixes must match between submit and cancel.
 */
package com.lanrilor.iiot.apps.net.model.scheduler;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_net_scheduler", displayName = "mqtt客户端重连的调度相关处理器", type = SDK.Model.ModelType.Data)
public class NetScheduler
{
    /**
     * 添加一个websocket重启任务
     */
    public void submitWebSocketTaskOnce(RecordSet rs, Long delayTime, String handlerId)
    {
        // The job name is the cancel key: handlerId "h1" gives "iiot_net_websocket:h1", which
        // cancelWebSocketTask rebuilds.
        String jobName = "iiot_net_websocket:" + handlerId ;
        // Arguments in order are job name, target model, target method, that method's argument,
        // the delay, and a trailing null.
        rs.getMeta().get("iiot_task_scheduler").call(
                "delay_with_args",
                jobName, "iiot_net_scheduler", "execWebSocketStartTask", handlerId, delayTime, null
        );
    }

    /**
     * 添加一个mqtt重启任务
     */
    public void submitMqttTaskOnce(RecordSet rs, Long delayTime, String handlerId)
    {
        String jobName = "iiot_net_mqtt:" + handlerId;
        rs.getMeta().get("iiot_task_scheduler").call(
                "delay_with_args",
                jobName, "iiot_net_scheduler", "execMqttStartTask", handlerId, delayTime, null
        );
    }

    /**
     * 通过任务启动客户端
     */
    public void execMqttStartTask(RecordSet rs, String handlerId)
    {
        // handlerId doubles as the record id browsed on mqtt_client_handler.
        rs.getMeta().get("mqtt_client_handler").browse(handlerId).call(
              "start"
        );
    }


    /**
     * 通过任务来取消一个mqtt客户端的启动任务
     */
    public void cancelMqttTask(RecordSet rs, String handlerId)
    {
        // This must match the prefix in submitMqttTaskOnce, or the cancel targets a different job
        // name.
        String jobName = "iiot_net_mqtt:" + handlerId;
        rs.getMeta().get("iiot_task_scheduler").call(
                "cancelTask",
                jobName
        );
    }

    /**
     * 通过任务启动客户端
     */
    public void execWebSocketStartTask(RecordSet rs, String handlerId)
    {
        rs.getMeta().get("websocket_client_handler").browse(handlerId).call(
                "start"
        );
    }

    /**
     * 通过任务来取消一个websocket客户端的启动任务
     */
    public void cancelWebSocketTask(RecordSet rs, String handlerId)
    {
        // This mirrors the name built in submitWebSocketTaskOnce for the same handlerId.
        String jobName = "iiot_net_websocket:" + handlerId;
        rs.getMeta().get("iiot_task_scheduler").call(
                "cancelTask",
                jobName
        );
    }
}
