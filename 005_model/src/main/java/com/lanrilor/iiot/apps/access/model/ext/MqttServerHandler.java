/*
 * Reacts to MQTT server lifecycle and client events on the mqtt_server_handler model. Each
 * received payload is decoded as UTF-8 and passed to the iiot_access_message_queue model's
 * addMessage. Server start and stop write or clear the session id on the iiot_access_startup
 * record. Client connect, ping and disconnect events go to the ping, order and offline processor
 * models. The connectClientIds set links onPing and onClientDisconnected, so a client triggers the
 * connected-order call on its first ping after its last disconnect.
 */
package com.lanrilor.iiot.apps.access.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "mqtt_server_handler", parent = "mqtt_server_handler", displayName = "mqtt服务端处理器", type = SDK.Model.ModelType.Data)
public class MqttServerHandler extends Model {

    private static final Logger logger = LoggerFactory.getLogger(MqttServerHandler.class);

    /**
     * Resolved on the first onReceive and reused for every later message.
     */
    private RecordSet iiotAccessMessageQueueRs;

    /**
     * Client ids that have already triggered sendOrderWhenSMDCConnected since their last
     * disconnect; held per instance.
     */
    private final Set<String> connectClientIds = new HashSet<>();

    public void onReceive(RecordSet rs, String topic, byte[] buffer) {
        // Invalid UTF-8 byte sequences become replacement characters rather than raising an error.
        String message = new String(buffer, StandardCharsets.UTF_8);
        // 将消息添加到消息队列
        if (iiotAccessMessageQueueRs == null) {
            iiotAccessMessageQueueRs = rs.getMeta().get("iiot_access_message_queue");
        }
        iiotAccessMessageQueueRs.call("addMessage", new Object[]{message});
    }

    /**
     * mqtt服务启动时，记录服务的session id
     *
     * @param rs        mqtt_server_handler model
     * @param sessionId session id
     */
    public void onServerStart(RecordSet rs, String sessionId) {
        RecordSet st = rs.getMeta().get("iiot_access_startup").find(null, 1, 0,null);
        // onServerStop clears this same field on the same startup record.
        st.set("mqtt_server_session_id", sessionId);
        // The port is read from the netty_channel record keyed by this session id.
        logger.info("接入服务-->mqtt服务初始化完成，端口号：{}", rs.getMeta().get("netty_channel").browse(sessionId).get("local_port"));
    }

    /**
     * mqtt服务停止时，清空服务的session id
     *
     * @param rs        mqtt_server_handler model
     * @param sessionId session id
     */
    public void onServerStop(RecordSet rs, String sessionId) {
        RecordSet st = rs.getMeta().get("iiot_access_startup").find(null, 1, 0,null);
        st.set("mqtt_server_session_id", "");
        logger.info("接入服务-->mqtt服务已停止");
    }

    public void onPing(RecordSet rs, String clientId) {
        // Only a client's first ping, or its first ping after a disconnect, sends orders; repeated
        // pings skip the call.
        if (!connectClientIds.contains(clientId)) {
            // 下发指令
            connectClientIds.add(clientId);
            rs.getMeta().get("iiot_thing_order").call("sendOrderWhenSMDCConnected", clientId);
        }
        // The parent handler's onPing still runs for every ping, whether or not orders were sent.
        rs.callSuper(MqttServerHandler.class, "onPing", clientId);
    }

    /**
     * 设备连接接入服务
     *
     * @param rs
     * @param sessionId
     */
    public void onNewClientAccepted(RecordSet rs, String sessionId) {
        RecordSet nettyChannel = rs.getMeta().get("netty_channel").browse(sessionId);
        String clientId = nettyChannel.getStr("client_id");
        logger.info("接入服务-->mqtt客户端连接:{}", clientId);
        // The ping processor gets both ids before the parent's onNewClientAccepted runs.
        rs.getMeta().get("iiot_device_ping_processor").call("execute", clientId, sessionId);
        rs.callSuper(MqttServerHandler.class, "onNewClientAccepted", sessionId);
    }

    /**
     * 设备断开连接时，将设备置为离线
     *
     * @param rs        mqtt_server_handler model
     * @param sessionId session id
     */
    public void onClientDisconnected(RecordSet rs, String sessionId) {
        String clientId = rs.getMeta().get("netty_channel").browse(sessionId).getStr("client_id");
        logger.info("接入服务-->mqtt客户端断开连接:{}", clientId);
        // Removing the id makes the client's next ping after a reconnect send orders again.
        connectClientIds.remove(clientId);
        // 设备离线
        rs.getMeta().get("iiot_device_offline_processor").call("execute", clientId, null, true);
    }

}
