/*
 * Writes an outgoing message to one websocket session's channel and reports success as a Boolean.
 * A blank session id ends the call with false before any write. When the write throws, the
 * session's subscription rows are removed so later reports stop targeting it, and false is
 * returned.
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

/**
 * 订阅请求处理
 */
@Model(name = "iiot_dataservice_websocket_datareport_processor", displayName = "订阅请求处理", type = Model.ModelType.Data)
public class DataReportProcessor extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessor.class);

    public Object execute(RecordSet rs, String msg, String sessionId) {
        try {
            if (StringUtils.isBlank(sessionId)) {
                logger.warn("Websocket转发服务-->接收到的消息会话ID【{}】为空，处理结束", sessionId);
                return false;
            }

            // The text is sent as UTF-8 bytes through the channel record looked up by session id.
            DataServiceWebsocketConstant.Rs.RS_CHANNEL.browse(sessionId).call("write", msg.getBytes(StandardCharsets.UTF_8));
            logger.debug("【Websocket转发服务-->发送消息给订阅者】【{}】{}", sessionId, msg);
            return true;
        } catch (Exception ex) {
            // 执行异常,通道可能不存在,删除该通道订阅
            DataServiceWebsocketConstant.Rs.RS_SUBSCRIBE.call("deleteBySessionId", sessionId);
            return false;
        }
    }
}
