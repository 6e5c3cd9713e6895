/*
 * Accepts an alarm subscription request, publishes it on the Redis channel
 * iiot:queue:data:ws_subscribe, and at once acknowledges the client with a success response. No
 * subscription record is stored here; the raw request and session id travel inside the published
 * text. The acknowledgement is sent whatever happens to the publish.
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

@Model(name="iiot_dataservice_alarm_subscribe_processor",
        displayName = "报警订阅请求处理",
        type = Model.ModelType.Data)
public class AlarmSubscribeProcessor extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(AlarmSubscribeProcessor.class);
    public Object execute(RecordSet rs, String msg, String sessionId) {
        Message message = JSON.parseObject(msg, Message.class);
        // Empty requests are logged at error level and return false with nothing published or
        // sent.
        if(message.data == null || CollectionUtils.isEmpty(message.data.models)) {
            logger.error("报警订阅服务-->接收到的订阅请求数据【{}】为空，处理结束", msg);
            return false;
        }

        if("Response".equals(message.data.dataType)){
            return false;
        }

        String successResult = "success";
        // 进行消息订阅，发送到redis
        RecordSet redis = rs.getMeta().get("redis_utils");
        String websocketGroup = AppUtil.getWebsocketGroup();
        // The text is pipe-delimited. For example, group g1, message {...} and session s1 give
        // ws_alarm_subscribe|alarm_create|g1|{...}|s1, with the JSON embedded as it arrived.
        String redisMsg = String.format("ws_alarm_subscribe|alarm_create|%s|%s|%s",websocketGroup, msg, sessionId);
        redis.call("publish", "iiot:queue:data:ws_subscribe", redisMsg);

        Message result = MessageHelper.getAlarmSubResponse(successResult);
        String responseStr = JSONHelper.toJSONString(result, true);
        // 发送订阅响应
        RecordSet channel = rs.getMeta().get("netty_channel");
        // The acknowledgement goes through callAsync, and its content is fixed to success rather
        // than taken from the publish.
        channel.browse(sessionId).callAsync("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【报警订阅服务-->发送消息】【{}】{}", sessionId, responseStr);
        return true;
    }
}
