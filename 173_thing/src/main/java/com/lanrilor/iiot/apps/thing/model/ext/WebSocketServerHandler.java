/*
 * Extends the websocket_server_handler model. Incoming frames are decoded as UTF-8, their message
 * type is read by MessageHelper, and they are routed to a processor model whose execute method
 * receives the message and the channel id. ping, subscribe and unsubscribe have fixed processors;
 * other types use the model names registered through addTypeProcessor. Server start and stop write
 * or clear the session id on the first iiot_thing_startup record. A client disconnect deletes that
 * session's subscriptions before the parent handler runs.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "websocket_server_handler",
        parent = "websocket_server_handler",
        displayName = "websocket服务端处理器",
        type = SDK.Model.ModelType.Data)
public class WebSocketServerHandler extends Model {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketServerHandler.class);

    /**
     * Maps lowercased message types to processor model names. It is static, so registrations are
     * shared by all instances of the class.
     */
    private static Map<String, String> typeProcessorMap = new HashMap<>();

    public void onReceive(RecordSet rs, String topic, byte[] buffer) {
        // The receiving record's channel id serves as the session id, both for the processor and
        // for logging.
        String sessionId = rs.getStr("channel_id");
        String message = new String(buffer, StandardCharsets.UTF_8);
        RecordSet processor;
        String type = MessageHelper.getMessageType(message);

        // A message with no readable type is dropped with only a debug log.
        if (StringUtils.isBlank(type)) {
            logger.debug("【建模服务-->协议格式错误】{}", message);
            return;
        }

        // Matching ignores letter case: "PING" and "Ping" both reach the ping processor, and a
        // type registered as "Alarm" is stored and looked up as "alarm".
        switch (type.toLowerCase()) {
            //心跳消息
            case "ping": {
                processor = rs.getMeta().get("iiot_websocket_ping_processor", new String[]{});
                break;
            }
            //订阅消息
            case "subscribe": {
                logger.debug("【建模服务-->订阅消息】【{}】{}", sessionId, message);
                processor = rs.getMeta().get("iiot_subscribe_processor", new String[]{});
                break;
            }
            //取消订阅
            case "unsubscribe": {
                logger.debug("【建模服务-->取消订阅】【{}】{}", sessionId, message);
                processor = rs.getMeta().get("iiot_unsubscribe_processor", new String[]{});
                break;
            }
            // The fixed cases are checked first, so a processor registered for "ping", "subscribe"
            // or "unsubscribe" is never reached.
            default: {
                if (typeProcessorMap.containsKey(type.toLowerCase())) {
                    processor = rs.getMeta().get(typeProcessorMap.get(type.toLowerCase()), new String[]{});
                } else {
                    logger.error("不支持的类型");
                    return;
                }
            }
        }

        // Processor failures are logged with the message and not rethrown, so one bad frame does
        // not propagate out of the receive callback.
        try {
            processor.call("execute", message, sessionId);
        } catch (Exception ex) {
            logger.error("处理消息发生异常，消息:{}，异常：{}", message, ex.toString());
        }
    }


    public void onServerStart(RecordSet rs, String sessionId) {
        // Only the first iiot_thing_startup record (limit 1, offset 0) holds the server session
        // id; onServerStop clears the same field.
        RecordSet st = rs.getMeta().get("iiot_thing_startup", new String[]{}).find(null, 1, 0, null);
        st.set("websocket_server_session_id", sessionId);
        logger.info("建模服务-->websocket服务初始化完成，端口号：{}", ThingConstant.Rs.RS_CHANNEL.browse(sessionId).get("local_port"));
    }

    public void onServerStop(RecordSet rs, String sessionId) {
        RecordSet st = rs.getMeta().get("iiot_thing_startup", new String[]{}).find(null, 1, 0, null);
        st.set("websocket_server_session_id", "");
        logger.info("建模服务-->websocket服务已停止");
        rs.callSuper(WebSocketServerHandler.class, "onServerStop", sessionId);
    }

    public void onNewClientAccepted(RecordSet rs, String sessionId) {
        logger.info("建模服务-->websocket客户端连接:{}", sessionId);
        rs.callSuper(WebSocketServerHandler.class, "onNewClientAccepted", sessionId);
    }

    public void onClientDisconnected(RecordSet rs, String sessionId) {
        String clientId = ThingConstant.Rs.RS_CHANNEL.browse(sessionId).getStr("client_id");
        logger.info("建模服务-->websocket客户端断开连接:clientId:{}, sessionId:{}", clientId, sessionId);
        try {
            // Cleanup failures are logged and swallowed so the parent disconnect handling still
            // runs.
            RecordSet iiotThingSubscribe = rs.getMeta().get("iiot_thing_subscribe", new String[]{});
            iiotThingSubscribe.call("deleteBySessionId", sessionId);
        } catch (Exception e) {
            logger.error("建模服务-->websocket客户端断开连接时清理订阅数据异常, sessionId:{}", sessionId, e);
        }
        rs.callSuper(WebSocketServerHandler.class, "onClientDisconnected", sessionId);
    }

    public void addTypeProcessor(RecordSet rs, String type, String processor) {
        // A later call with the same type, in any letter case, replaces the earlier processor
        // name.
        typeProcessorMap.put(type.toLowerCase(), processor);
    }
}
