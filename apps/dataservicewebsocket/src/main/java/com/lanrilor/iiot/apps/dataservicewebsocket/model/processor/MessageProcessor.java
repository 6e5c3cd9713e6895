/*
 * Receives a batch of incoming websocket messages keyed by session id. Each non-null message is
 * handed to the websocket server handler, in map iteration order.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.processor;

import com.lanrilor.iiot.apps.dataservicewebsocket.common.DataServiceWebsocketConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息处理器
 */
@Model(name = "iiot_dataservice_websocket_message_processor", displayName = "数据接收处理器", type = Model.ModelType.Data)
public class MessageProcessor extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(MessageProcessor.class);

    public void execute(RecordSet rs, Map<String, Object> msgs) {

        for (Map.Entry<String, Object> msgEntry : msgs.entrySet()) {
            String sessionId = msgEntry.getKey();
            // Values are cast to String, so a non-string value fails the rest of the batch with a
            // ClassCastException here.
            String message = (String) msgEntry.getValue();

            logger.debug("MessageProcessor-->接收到消息【{}】{}", sessionId, message);

            if (message == null) {
                logger.warn("Websocket转发服务-->接收到的消息内容为空，处理结束");
                continue;
            }
            // Arguments go message first, then session id.
            DataServiceWebsocketConstant.Rs.RS_WEBSOCKET_SERVER_HANDLER.call("dealReceiveMessage", message, sessionId);
        }
    }
}
