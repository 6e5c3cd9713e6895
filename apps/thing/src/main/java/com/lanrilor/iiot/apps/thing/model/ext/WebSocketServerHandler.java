/*
 * Handles websocket server events. Each received frame is decoded as UTF-8 and queued on
 * iiot_thing_message_queue as "sessionId|message". Server start and stop record or clear the
 * server session id on the first iiot_thing_startup record. Client connects and disconnects are
 * logged and passed on to the parent handler.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name="websocket_server_handler" , parent = "websocket_server_handler" , displayName = "websocket服务端处理器" , type = SDK.Model.ModelType.Data)
public class WebSocketServerHandler extends Model {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketServerHandler.class);

    /**
     * The session id comes first, so the first "|" separates it from a message that may itself
     * contain "|".
     */
    public void onReceive(RecordSet rs , String topic, byte[] buffer) throws InterruptedException {
        String sessionId = rs.getStr("channel_id");
        String message = new String(buffer,StandardCharsets.UTF_8);

        //缓存接收到的消息，等待统一接收。
        rs.getMeta().get("iiot_thing_message_queue" ).call("addMessage" ,
                String.format("%s|%s" , sessionId , message));
    }

    /**
     * 服务器启动之后的执行方法
     */
    public void onServerStart( RecordSet rs , String sessionId ){
        // Takes the first startup record with no filter; its session id field marks the running
        // server.
        RecordSet st = rs.getMeta().get("iiot_thing_startup" ).find(null , 1 , 0 , null);
        st.set("websocket_server_session_id" , sessionId);
        logger.info("设备服务-->websocket服务初始化完成，端口号：{}",
                rs.getMeta().get("netty_channel" ).browse(sessionId).get("local_port"));
    }

    /**
     * 服务器停止服务后执行方法
     */
    public void onServerStop( RecordSet rs , String sessionId ){
        RecordSet st = rs.getMeta().get("iiot_thing_startup" ).find(null , 1 , 0 , null);
        // The id is cleared before the parent stop handler runs.
        st.set("websocket_server_session_id" , "");
        logger.info("设备服务-->websocket服务已停止");
        rs.callSuper(WebSocketServerHandler.class, "onServerStop", sessionId);
    }

    /**
     * 新客户端连接处理
     */
    public void onNewClientAccepted( RecordSet rs , String sessionId ){
        logger.info("设备服务-->websocket客户端连接:{}" , sessionId);
        rs.callSuper(WebSocketServerHandler.class, "onNewClientAccepted", sessionId);
    }

    /**
     * 客户端连接断开处理
     */
    public void onClientDisconnected( RecordSet rs , String sessionId ){
        // The channel's client_id is logged when it has one, and the session id otherwise.
        String clientId = rs.getMeta().get("netty_channel" ).browse(sessionId).getStr("client_id");
        logger.info("设备服务-->websocket客户端断开连接:{}" ,
                clientId == null ? sessionId : clientId);
        rs.callSuper(WebSocketServerHandler.class, "onClientDisconnected", sessionId);
    }

}
