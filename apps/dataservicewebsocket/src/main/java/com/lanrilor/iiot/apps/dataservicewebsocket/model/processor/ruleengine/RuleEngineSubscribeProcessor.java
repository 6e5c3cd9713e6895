/*
 * Handles a websocket client's request to subscribe to rule engine data. It rejects a null
 * message, then derives a service group name from this replica's name and publishes a
 * pipe-delimited subscribe command to a Redis channel. Finally it writes a success response back
 * to the client's netty channel, which is looked up by session id. Returns false only when msg is
 * null and true otherwise.
 */
package com.lanrilor.iiot.apps.dataservicewebsocket.model.processor.ruleengine;

import com.lanrilor.iiot.apps.dataservicewebsocket.common.DataServiceWebsocketConstant;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.JSONHelper;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.Message;
import com.lanrilor.iiot.apps.dataservicewebsocket.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataservice_ruleengine_subscribe_processor", displayName = "规则引擎订阅请求处理", type = Model.ModelType.Data)
public class RuleEngineSubscribeProcessor extends BaseModel<RuleEngineSubscribeProcessor> {

    private static final Logger logger = LoggerFactory.getLogger(RuleEngineSubscribeProcessor.class);

    public Object execute(RecordSet rs, String msg, String sessionId) {

        if (msg == null) {
            logger.error("RuleEngineSubscribeProcessor--> 接收到的订阅请求数据为空，处理结束【{}】", sessionId);
            // The request is dropped without publishing to Redis and without writing any response
            // to the client.
            return false;
        }

        String successResult = "success";

        String websocketGroup = DataServiceWebsocketConstant.CURRENT_REPLICA_NAME;
        // websocket副本名去掉最后一个"-"之后的部分，作为服务分组名
        if (websocketGroup.contains("websocket")) {
            // For example, a replica named dataservice-websocket-0 yields the group
            // dataservice-websocket; names without "websocket" are used unchanged.
            websocketGroup = websocketGroup.substring(0, websocketGroup.lastIndexOf("-"));
        }
        // 通过redis发布到规则引擎订阅队列
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Yields, for example, wsRuleEngineSubscribe|dataservice-websocket|s1|{...}, with the raw
        // client message as the last field.
        String redisMsg = String.format("wsRuleEngineSubscribe|%s|%s|%s", websocketGroup, sessionId, msg);
        redis.call("publish", "iiot:queue:data:ws_subscribe_ruleengine", redisMsg);

        // 发送处理结果到客户端
        Message result = MessageHelper.getRuleengineSubResponse(successResult);
        String responseStr = JSONHelper.toJSONString(result, true);
        RecordSet channel = rs.getMeta().get("netty_channel").browse(sessionId);
        // The write is made through callAsync, unlike the unsubscribe processor, which uses call.
        channel.callAsync("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【RuleEngineSubscribeProcessor-->发送消息】【{}】{}", sessionId, responseStr);

        return true;
    }
}
