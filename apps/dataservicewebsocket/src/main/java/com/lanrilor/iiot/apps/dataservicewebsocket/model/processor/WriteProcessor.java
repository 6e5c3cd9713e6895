/*
 * Forwards an already-serialized message unchanged to one session's channel, and removes that
 * session's subscriptions when the write fails.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.processor;

import com.lanrilor.iiot.apps.dataservicewebsocket.common.DataServiceWebsocketConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name="iiot_dataservice_websocket_write_processor",
        displayName = "向客户端发送数据",
        type = Model.ModelType.Data)
public class WriteProcessor extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(WriteProcessor.class);
    public Object execute(RecordSet rs, String msg, String sessionId) {
        try{
            // A blank session id returns false before any channel lookup.
            if(StringUtils.isBlank(sessionId)){
                logger.warn("WriteProcessor-->接收到的消息会话ID【{}】为空，处理结束", sessionId);
                return false;
            }
            // 向订阅者发送消息
            DataServiceWebsocketConstant.Rs.RS_CHANNEL.browse(sessionId).call("write", msg.getBytes(StandardCharsets.UTF_8));
            logger.debug("【WriteProcessor-->发送消息给订阅者】【{}】{}", sessionId, msg);
            return true;
        } catch(Exception ex){
            // 发送失败时删除该会话的订阅关系
            DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.call("deleteBySessionId", sessionId);
            // Any exception from the lookup or the write, a null msg included, triggers
            // deleteBySessionId for the whole session. The exception is neither logged nor
            // rethrown.
            return false;
        }
    }
}
