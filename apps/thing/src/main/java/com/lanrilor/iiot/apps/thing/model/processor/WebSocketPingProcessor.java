/*
 * Answers a heartbeat: whatever msg holds, it writes the pong message as UTF-8 bytes to the
 * netty_channel record for sessionId and returns true.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;

@SDK.Model(name = "iiot_websocket_ping_processor", displayName = "心跳请求处理", type = SDK.Model.ModelType.Data)
public class WebSocketPingProcessor extends Model {
    public Object execute(RecordSet rs, String msg, String sessionId){
        // msg is never read, so every payload routed here gets the same pong reply.
        String responseStr = MessageHelper.getPongMessage();
        rs.getMeta().get("netty_channel").browse(sessionId).call("write", responseStr.getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
