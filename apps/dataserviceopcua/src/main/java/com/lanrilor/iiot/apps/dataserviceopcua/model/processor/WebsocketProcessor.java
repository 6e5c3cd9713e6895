/*
 * Decodes incoming WebSocket frames and forwards them to the OPC UA message queue model, and on
 * each client connection replays that client's stored property and alarm subscriptions as
 * scheduled real-time tasks. The queue record set is resolved on the first received message and
 * cached in a field for later calls. Disconnection only logs.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataserviceopcua.model.main.WebSocketAlarmSubscribe;
import com.lanrilor.iiot.apps.dataserviceopcua.model.main.WebSocketSubscribe;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_opcua_dataservice_websocket_processor",
        displayName = "websocket数据接收处理", type = Model.ModelType.Data
)
public class WebsocketProcessor extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(WebsocketProcessor.class);

    /**
     * Cached queue model, looked up from the meta of the first record set passed to onReceive and
     * reused after that.
     */
    private RecordSet iiotOpcuaMessageQueueRs;

    /**
     * The whole buffer is decoded as UTF-8 text and queued as is; clientId and topic are not used.
     */
    public void onReceive(RecordSet rs, String clientId, String topic, byte[] buffer) {
        String message = new String(buffer, StandardCharsets.UTF_8);
        if (null == iiotOpcuaMessageQueueRs) {
            iiotOpcuaMessageQueueRs = rs.getMeta().get("iiot_dataservice_opcua_message_queue");
        }
        iiotOpcuaMessageQueueRs.call("addMessage", message);
    }

    public void onClientConnected(RecordSet rs, String clientId) {
        logger.info("WebSocket客户端【{}】已建立连接", clientId);
        try {

            // The scheduler is looked up before either branch, so a failing lookup skips both
            // subscription replays and ends in the catch block.
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");

            Map<String, Set<String>> entityPropertyIds = WebSocketSubscribe.clientId2EntityIds.get(clientId);
            // A null entry (client never subscribed) and an empty map are both treated as nothing
            // to send.
            if (MapUtils.isEmpty(entityPropertyIds)) {
                logger.info("WebSocket客户端【{}】没有订阅任何实体属性信息", clientId);
            } else {
                logger.info("WebSocket客户端【{}】即将发送订阅信息，实体属性列表：{}", clientId, JSON.toJSONString(entityPropertyIds));
                Map<String, Object> args = new HashMap<>();
                args.put("wsClientId", clientId);
                args.put("entityPropertyIds", entityPropertyIds);
                // Runs task iiot_forward_opcua_websocket_subscribe under the name subscribe1, with
                // retry-on-failure options and the client id plus its property map as arguments.
                task.call(
                        "realTimeTaskWithArgs", "iiot_forward_opcua_websocket_subscribe", "subscribe1",
                        new HashMap<String, Object>() {{
                            put("jobRank", 1);
                            put("failedRetry", true);
                            put("failedRetryCount", -1);
                        }},
                        args
                );
            }

            // Checked independently of the property branch, so one connection can schedule both
            // tasks.
            Set<String> entityIdsByAlarm = WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId);
            if (CollectionUtils.isNotEmpty(entityIdsByAlarm)) {
                logger.info("WebSocket客户端【{}】即将发送报警订阅信息，实体列表：{}", clientId, JSON.toJSONString(entityIdsByAlarm));
                Map<String, Object> args = new HashMap<>();
                args.put("wsClientId", clientId);
                // The alarm entity set is copied into a list before being passed as the task
                // argument.
                args.put("entityIds", new ArrayList<>(entityIdsByAlarm));
                task.call(
                        "realTimeTaskWithArgs", "iiot_forward_opcua_websocket_alarm_subscribe", "subscribe1",
                        new HashMap<String, Object>() {{
                            put("jobRank", 1);
                            put("failedRetry", true);
                            put("failedRetryCount", -1);
                        }},
                        args
                );
            }
        } catch (Exception e) {
            logger.error("opcua服务-->websocket客户端连接建立成功，发送订阅失败：", e);
            e.printStackTrace();
        }
    }

    /**
     * Only logs; nothing is removed from either subscription map here.
     */
    public void onClientDisconnected(RecordSet rs, String clientId) {
        logger.info("opcua转发服务-->WebSocket客户端【{}】已断开连接", clientId);
    }
}
