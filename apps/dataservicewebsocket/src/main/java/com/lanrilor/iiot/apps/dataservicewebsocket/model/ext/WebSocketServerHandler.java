/*
 * Routes incoming WebSocket text messages to processor models chosen by message type, and records
 * server start and stop on a startup record. onReceive decodes the frame bytes as UTF-8 and passes
 * the text, with the record's channel id as session id, to dealReceiveMessage. That method
 * resolves a processor model from the lower-cased type and calls its execute method with the
 * message and session id. Types outside the built-in cases are resolved through a static map
 * filled by addTypeProcessor and shared by every instance. On client disconnect the handler
 * deletes data subscriptions and reuses the same dispatch with a built rule-engine unsubscribe
 * message.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.DataServiceWebsocketConstant;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "websocket_server_handler", parent = "websocket_server_handler", displayName = "websocket服务端处理器", type = Model.ModelType.Data)
public class WebSocketServerHandler extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketServerHandler.class);

    /**
     * Maps a lower-cased message type to a processor model name. It is consulted only in the
     * default branch, so registering a built-in type such as "ping" has no effect because the
     * switch matches it first.
     */
    private static Map<String, String> typeProcessorMap = new HashMap<>();

    public void onReceive(RecordSet rs, String socketAddress, byte[] msg) {
        // The channel id becomes the session id that every processor receives.
        String sessionId = rs.getStr("channel_id");
        String message = new String(msg, StandardCharsets.UTF_8);
        dealReceiveMessage(rs, message, sessionId);
    }

    public void dealReceiveMessage(RecordSet rs, String message, String sessionId) {
        // Messages whose type cannot be read or is blank are logged at debug level and dropped
        // without a reply.
        String type = MessageHelper.getMessageType(message);
        if (StringUtils.isBlank(type)) {
            logger.debug("【Websocket转发服务-->协议格式错误】{}", message);
            return;
        }
        RecordSet processor;
        // Matching uses the lower-cased type, so "Ping" and "PING" both reach the ping processor.
        switch (type.toLowerCase()) {
            case "datareport":
                processor = rs.getMeta().get("iiot_dataservice_websocket_datareport_processor");
                break;
            case "write":
                // Write messages are unwrapped, so the write processor receives only the string
                // under "data" rather than the whole envelope; a missing or empty "data" drops the
                // message.
                Map<String, Object> map = JSON.parseObject(message, Map.class);
                message = MapUtils.getString(map, "data");
                if (StringUtils.isEmpty(message)) {
                    logger.warn("【Websocket转发服务-->数据格式错误】{}", message);
                    return;
                }
                processor = rs.getMeta().get("iiot_dataservice_websocket_write_processor");
                break;
            case "ping":
                processor = rs.getMeta().get("iiot_dataservice_websocket_ping_processor");
                break;
            case "subscribe":
                logger.debug("【Websocket转发服务-->订阅消息】【{}】{}", sessionId, message);
                processor = rs.getMeta().get("iiot_dataservice_websocket_subscribe_processor");
                break;
            case "unsubscribe":
                logger.debug("【Websocket转发服务-->取消订阅】【{}】{}", sessionId, message);
                processor = rs.getMeta().get("iiot_dataservice_websocket_unsubscribe_processor");
                break;
            case "alarmsubscribe":
                logger.info("【Websocket转发服务-->报警订阅】【{}】{}", sessionId, message);
                processor = rs.getMeta().get("iiot_dataservice_alarm_subscribe_processor");
                break;
            case "alarmunsubscribe":
                logger.info("【Websocket转发服务-->报警取消订阅】【{}】{}", sessionId, message);
                processor = rs.getMeta().get("iiot_dataservice_alarm_unsubscribe_processor");
                break;
            case "ruleenginenodesubscribe":
                logger.info("【Websocket转发服务-->规则引擎订阅】【{}】{}", sessionId, message);
                processor = rs.getMeta().get("iiot_dataservice_ruleengine_subscribe_processor");
                break;
            case "ruleenginenodeunsubscribe":
                logger.info("【Websocket转发服务-->规则引擎取消订阅】【{}】{}", sessionId, message);
                processor = rs.getMeta().get("iiot_dataservice_ruleengine_unsubscribe_processor");
                break;
            default:
                // Custom types registered through addTypeProcessor are looked up with the same
                // lower-casing used when they were stored.
                if (typeProcessorMap.containsKey(type.toLowerCase())) {
                    processor = rs.getMeta().get(typeProcessorMap.get(type.toLowerCase()));
                    break;
                }
                logger.error("不支持的类型: {}", type);
                return;
        }
        // Any exception from the processor is caught and logged as text without a stack trace, so
        // a failing message never propagates back to the caller.
        try {
            processor.call("execute", message, sessionId);
        } catch (Exception e) {
            logger.error("Websocket转发服务--> dealReceiveMessage 发生异常，消息:{}，异常：{}", message, e.toString());
        }
    }

    public void onServerStart(RecordSet rs, String serverSessionId) {
        // The server session id is saved on the startup record, so a non-empty value there means
        // the server is running.
        RecordSet st = rs.getMeta().get("iiot_dataservice_websocket_startup").find(null, 1, 0, null);
        st.set("websocket_server_session_id", serverSessionId);

        logger.info("Websocket转发服务-->websocket服务初始化完成，端口号：{}",
                DataServiceWebsocketConstant.Rs.RS_CHANNEL.browse(serverSessionId).get("local_port"));
    }

    public void onServerStop(RecordSet rs, String serverSessionId) {
        RecordSet st = rs.getMeta().get("iiot_dataservice_websocket_startup").find(null, 1, 0, null);
        // Clearing the id to an empty string marks the server as stopped before the parent handler
        // runs.
        st.set("websocket_server_session_id", "");
        logger.info("Websocket转发服务-->websocket服务已停止");

        rs.callSuper(WebSocketServerHandler.class, "onServerStop", serverSessionId);
    }

    public void onNewClientAccepted(RecordSet rs, String sessionId) {
        logger.info("Websocket转发服务-->websocket客户端连接:{}", sessionId);
        rs.callSuper(WebSocketServerHandler.class, "onNewClientAccepted", sessionId);
    }

    public void onClientDisconnected(RecordSet rs, String sessionId) {
        // The client id is read before the subscriptions are removed, so the log line can still
        // name the client.
        String clientId = DataServiceWebsocketConstant.Rs.RS_CHANNEL.browse(sessionId).getStr("client_id");
        logger.info("Websocket转发服务-->websocket客户端断开连接:clientId:{}, sessionId:{}", clientId, sessionId);
        try {
            // 删除连接相关的数据订阅信息
            rs.getMeta().get("iiot_dataservice_websocket_subscribe").call("deleteBySessionId", sessionId);
            // 判断sessionId是否有规则引擎订阅信息，有则删除
            Map<String, Object> msgMap = new HashMap<>(2);
            // A rule-engine unsubscribe message is built with the session id as its data and sent
            // through dealReceiveMessage. For session "abc" it reads
            // {"type":"ruleenginenodeunsubscribe","data":"abc"}.
            msgMap.put("type", "ruleenginenodeunsubscribe");
            msgMap.put("data", sessionId);
            // 处理消息
            dealReceiveMessage(rs, JSON.toJSONString(msgMap), sessionId);
        } catch (Exception e) {
            // Cleanup failures are logged with the stack trace, and the parent disconnect handling
            // below still runs.
            logger.error("Websocket转发服务-->websocket客户端断开连接时清理订阅数据异常, sessionId:{}", sessionId, e);
        }
        rs.callSuper(WebSocketServerHandler.class, "onClientDisconnected", sessionId);
    }

    public void addTypeProcessor(RecordSet rs, String type, String modelName){
        // Types are stored lower-cased to match the dispatch lookup. A later registration for the
        // same type replaces the earlier model name.
        typeProcessorMap.put(type.toLowerCase(), modelName);
    }
}
