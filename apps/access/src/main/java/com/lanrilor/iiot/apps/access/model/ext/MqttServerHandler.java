/*
 * Handles the MQTT server's callbacks for received payloads, server start and stop, pings, and
 * client connects and disconnects. A payload is either a binary "GS" frame sent straight to a
 * type-specific processor, or text added to the access message queue model. Start and stop write
 * the server session id into the startup record. Connect and disconnect forward the client to the
 * device ping and offline processors. A static counter of received payloads is shared by every
 * instance and is read and cleared by speedMonitorGetAndSetZero.
 */
package com.lanrilor.iiot.apps.access.model.ext;

import com.lanrilor.iiot.apps.access.model.MessageProcessorCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//mqtt服务器外部扩展处理模型
@SDK.Model(
        name = "mqtt_server_handler",
        parent = "mqtt_server_handler",
        displayName = "mqtt服务端处理器",
        type = SDK.Model.ModelType.Data
)
public class MqttServerHandler extends Model {
    private static final Logger logger = LoggerFactory.getLogger(MqttServerHandler.class);
    /**
     * The message queue model is looked up on the first text payload and then reused.
     */
    private RecordSet iiotAccessMessageQueueRs;
    /**
     * Holds the client ids that have already pinged since they connected. The set is a
     * concurrent set, so concurrent callbacks can share it safely.
     */
    private final Set<String> connectClientIds = ConcurrentHashMap.newKeySet();
    /**
     * 收到的消息数，speedMonitorGetAndSetZero 读取后清零
     */
    private static final AtomicLong speedMonitorCounter = new AtomicLong(0L);

    public void onReceive(RecordSet rs, String topic, byte[] buffer) {
        // Every payload is counted, both binary frames and text.
        speedMonitorCounter.incrementAndGet();
        // A binary "GS" frame goes as it came, with the session's client id, to the processor
        // registered for its type byte (index 6); any other payload is decoded as UTF-8 and queued.
        if (buffer.length > 6 && buffer[0] == 'G' && buffer[1] == 'S') {
            RecordSet session = (RecordSet) rs.call("getChannel");
            // buffer[6] is a signed byte, so the key ranges from -128 to 127. For example, byte
            // 0x81 is looked up as -127.
            String processorModel = MessageProcessorCache.getProcessor("Binary", (int) buffer[6]);
            if (processorModel == null) {
                logger.error("不支持的类型");
                return;
            }
            // The processor receives the session id, topic, client id and untouched bytes, and
            // runs asynchronously.
            rs.getMeta().get(processorModel).callAsync("executeBuffer", session.getId(), topic, session.getStr("client_id"), buffer);
            return;
        }
        String message = new String(buffer, StandardCharsets.UTF_8);
        if (iiotAccessMessageQueueRs == null) {
            iiotAccessMessageQueueRs = rs.getMeta().get("iiot_access_message_queue");
        }
        // addMessage runs synchronously but returns at once, because the target queue is
        // unbounded.
        iiotAccessMessageQueueRs.call("addMessage", message);
    }

    /**
     * 获取收到的消息计数并清零
     */
    public Long speedMonitorGetAndSetZero(RecordSet rs) {
        // Returns the count since the previous call. For example, if 500 payloads arrived since
        // then, it returns 500 and counting restarts from 0.
        return speedMonitorCounter.getAndSet(0L);
    }

    public void onServerStart(RecordSet rs, String sessionId) {
        // Takes a startup record with no filter and stores the session id on it. onServerStop
        // clears the id to an empty string.
        RecordSet st = rs.getMeta().get("iiot_access_startup").find(null, 1, 0, null);
        st.set("mqtt_server_session_id", sessionId);
        logger.info("接入服务-->mqtt服务初始化完成，端口号：{}", rs.getMeta().get("netty_channel")
                .browse(sessionId)
                .get("local_port"));
    }

    public void onServerStartMqtts(RecordSet rs, String sessionId) {
        // The secure listener's start is handled exactly like the plain one.
        onServerStart(rs, sessionId);
    }

    public void onServerStop(RecordSet rs, String sessionId) {
        RecordSet st = rs.getMeta().get("iiot_access_startup").find(null, 1, 0, null);
        st.set("mqtt_server_session_id", "");
        logger.info("接入服务-->mqtt服务已停止");
    }

    public void onPing(RecordSet rs, String clientId) {
        //客户端首次ping时通知下发订单
        if (connectClientIds.add(clientId)) {
            rs.getMeta().get("iiot_thing_order").call("sendOrderWhenSMDCConnected", clientId);
        }

        // The parent handler's ping handling still runs for every ping.
        rs.callSuper(MqttServerHandler.class, "onPing", clientId);
    }

    public void onNewClientAccepted(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
        RecordSet nettyChannel = rs.getMeta().get("netty_channel").browse(sessionId);
        String clientId = nettyChannel.getStr("client_id");
        logger.info("接入服务-->mqtt客户端连接:{}", clientId);
        // the ping processor writes sie_online at connectTs, which the MQTT server does not pass
        extendArgs.putIfAbsent("connectTs", System.currentTimeMillis());
        // The ping processor finishes before the parent handler's accept logic runs.
        rs.getMeta().get("iiot_device_ping_processor").call("execute", clientId, sessionId, extendArgs);
        rs.callSuper(MqttServerHandler.class, "onNewClientAccepted", sessionId, extendArgs);
    }

    public void onClientDisconnected(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
        String clientId = rs.getMeta().get("netty_channel").browse(sessionId).getStr("client_id");
        logger.info("接入服务-->mqtt客户端断开连接:{}", clientId);
        // Dropping the id lets the next connection count as a first ping again.
        connectClientIds.remove(clientId);
        rs.getMeta().get("iiot_device_offline_processor").call("execute", clientId, null, true, extendArgs);
    }
}
