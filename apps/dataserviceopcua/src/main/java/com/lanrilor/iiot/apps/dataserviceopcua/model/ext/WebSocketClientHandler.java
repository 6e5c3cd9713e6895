package com.lanrilor.iiot.apps.dataserviceopcua.model.ext;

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

/**
 * Model that hooks the websocket client handler: each callback does its own work, then always
 * passes control on through callSuper so the inherited handling still runs.
 */
@Model(name = "websocket_client_handler", parent = "websocket_client_handler",displayName = "websocket客户端处理器",
        type = Model.ModelType.Data
)
public class WebSocketClientHandler extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketClientHandler.class);
    private RecordSet iiotOpcuaMessageQueueRs;

    public void onReceive(RecordSet rs, String topic, byte[] buffer) {
        String message = new String(buffer, StandardCharsets.UTF_8);

        // The message queue record set is fetched once and reused for every later message on this
        // handler instance.
        if(this.iiotOpcuaMessageQueueRs == null) this.iiotOpcuaMessageQueueRs = rs.getMeta().get("iiot_dataservice_opcua_message_queue");

        // The payload is decoded as UTF-8 and queued before the inherited onReceive runs, so a
        // failure in addMessage stops the inherited handling too.
        this.iiotOpcuaMessageQueueRs.call("addMessage", message);

        rs.callSuper(WebSocketClientHandler.class, "onReceive", topic, buffer);
    }

    public void onClientConnected(RecordSet rs, String clientId) {
        logger.info("WebSocket客户端【{}】已建立连接", clientId);

        // A failure while resubscribing is only logged, so the inherited onClientConnected still
        // runs afterwards.
        try {
            RecordSet task = rs.getMeta().get("iiot_task_scheduler");
            // Entity sets kept per client id are sent again on connect; a client with no stored
            // entities gets no subscribe task.
            Map<String, Set<String>> entityIds = WebSocketSubscribe.clientId2EntityIds.get(clientId);
            if(MapUtils.isNotEmpty(entityIds)){
                logger.info("WebSocket客户端【{}】即将发送订阅信息，实体列表：{}", clientId, JSON.toJSONString(entityIds));

                Map<String, Object> args = new HashMap<>();
                args.put("wsClientId", clientId);
                // The map is copied so the task gets a snapshot rather than the shared static map.
                args.put("entityPropertyIds",new HashMap<>(entityIds));

                task.call("realTimeTaskWithArgs","iiot_forward_opcua_websocket_subscribe","subscribe1",new HashMap<String, Object>(){{
                    put("jobRank",1);
                }},args);
            }

            // Alarm subscriptions are kept apart from working-data ones and go to their own
            // forward task.
            Set<String> entityIdsByAlarm = WebSocketAlarmSubscribe.clientId2EntityIds.get(clientId);
            if(CollectionUtils.isNotEmpty(entityIdsByAlarm)){
                logger.info("WebSocket客户端【{}】即将发送报警订阅信息，实体列表：{}", clientId, JSON.toJSONString(entityIdsByAlarm));

                Map<String, Object> args = new HashMap<>();
                args.put("wsClientId", clientId);
                args.put("entityIds",new ArrayList<>(entityIdsByAlarm));

                task.call("realTimeTaskWithArgs","iiot_forward_opcua_websocket_alarm_subscribe","subscribe1",new HashMap<String, Object>(){{
                    put("jobRank",1);
                }},args);
            }

        } catch (Exception e) {
            logger.error("opcua服务-->websocket客户端连接建立成功，发送订阅失败：" + e);
            e.printStackTrace();
        }

        rs.callSuper(WebSocketClientHandler.class, "onClientConnected", clientId);
    }

    public void onClientDisconnected(RecordSet rs, String clientId) {
        logger.info("WebSocket客户端【{}】已断开连接", clientId);
        rs.callSuper(WebSocketClientHandler.class, "onClientDisconnected", clientId);
    }
}
