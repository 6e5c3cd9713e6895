/*
 * Cancels an alarm subscription by checking the JSON request and publishing an alarm_delete
 * message, with the websocket group, raw request and session id, to the same Redis channel as the
 * subscribe flow. It then writes an unsubscribe response to the session. No subscription record is
 * changed here.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.processor.alarm;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.AppUtil;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.JSONHelper;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.Message;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name="iiot_dataservice_alarm_unsubscribe_processor",
        displayName = "报警取消订阅请求处理",
        type = Model.ModelType.Data)
public class AlarmUnSubscribeProcessor extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(AlarmUnSubscribeProcessor.class);
    public Object execute(RecordSet rs, String msg, String sessionId) {
        Message message = JSON.parseObject(msg, Message.class);
        // Empty requests and Response-typed messages return false with nothing published or sent.
        if(message.data == null || CollectionUtils.isEmpty(message.data.models)) {
            logger.debug("报警取消订阅-->接收到的取消订阅请求数据【{}】为空，处理结束", msg);
            return false;
        }

        if("Response".equals(message.data.dataType)){
            return false;
        }

        // 取消订阅请求发送到redis
        RecordSet redis = rs.getMeta().get("redis_utils");
        String websocketGroup = AppUtil.getWebsocketGroup();
        // Same layout as the subscribe message, so the two differ only in the second field,
        // alarm_delete instead of alarm_create.
        String redisMsg = String.format("ws_alarm_subscribe|alarm_delete|%s|%s|%s",websocketGroup, msg, sessionId);
        redis.call("publish", "iiot:queue:data:ws_subscribe", redisMsg);

        // The response is written with call rather than the callAsync used by the subscribe
        // acknowledgement.
        Message result = MessageHelper.getUnSubResponse(true);
        String responseStr = JSONHelper.toJSONString(result, true);
        // 发送取消订阅响应
        rs.getMeta().get("netty_channel").browse(sessionId).call("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【报警取消订阅-->发送消息】【{}】{}", sessionId, responseStr);
        return true;
    }
}
