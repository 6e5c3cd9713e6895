/*
 * Answers a heartbeat by writing MessageHelper's pong message, as UTF-8 bytes, to the session's
 * channel; the incoming message and record set are not read.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.processor;

import com.lanrilor.iiot.apps.dataservicewebsocket.common.DataServiceWebsocketConstant;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;

@Model(name="iiot_dataservice_websocket_ping_processor",
        displayName = "心跳请求处理",
        type = Model.ModelType.Data)
public class WebSocketPingProcessor extends BaseModel {
    public Object execute(RecordSet rs, String msg, String sessionId) {
        String responseStr = MessageHelper.getPongMessage();
        // 发送心跳响应
        DataServiceWebsocketConstant.Rs.RS_CHANNEL.browse(sessionId).call("write", responseStr.getBytes(StandardCharsets.UTF_8));
        // Always returns true, because nothing here catches a failed write.
        return true;
    }
}
