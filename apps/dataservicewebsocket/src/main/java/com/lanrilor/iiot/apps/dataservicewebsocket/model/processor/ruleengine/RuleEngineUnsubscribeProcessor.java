/*
 * Handles a websocket client's request to cancel a rule engine subscription. It mirrors the
 * subscribe processor: a null message returns false with nothing published. Otherwise it derives
 * the same service group and publishes to the same Redis channel, with the wsRuleEngineUnsubscribe
 * prefix marking the action. It then writes an unsubscribe response to the session's netty channel
 * and returns true.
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

@Model(name = "iiot_dataservice_ruleengine_unsubscribe_processor", displayName = "规则引擎取消订阅请求处理", type = Model.ModelType.Data)
public class RuleEngineUnsubscribeProcessor extends BaseModel<RuleEngineUnsubscribeProcessor> {

    private static final Logger logger = LoggerFactory.getLogger(RuleEngineUnsubscribeProcessor.class);

    public Object execute(RecordSet rs, String msg, String sessionId) {

        if (msg == null) {
            logger.error("RuleEngineUnsubscribeProcessor--> 接收到的订阅请求数据为空，处理结束【{}】", sessionId);
            return false;
        }

        String websocketGroup = DataServiceWebsocketConstant.CURRENT_REPLICA_NAME;
        // websocket副本名去掉最后一个"-"之后的部分，作为服务分组名
        if (websocketGroup.contains("websocket")) {
            // This must match the subscribe processor's grouping so both commands name the same
            // group for a given replica.
            websocketGroup = websocketGroup.substring(0, websocketGroup.lastIndexOf("-"));
        }

        // 通过redis发布到规则引擎订阅队列
        RecordSet redis = rs.getMeta().get("redis_utils");
        String redisMsg = String.format("wsRuleEngineUnsubscribe|%s|%s|%s", websocketGroup, sessionId, msg);
        // This is the same channel the subscribe processor uses, so only the leading command word
        // separates the two actions.
        redis.call("publish", "iiot:queue:data:ws_subscribe_ruleengine", redisMsg);

        // 发送处理结果到客户端
        Message result = MessageHelper.getUnSubResponse(true);
        String responseStr = JSONHelper.toJSONString(result, true);
        RecordSet channel = rs.getMeta().get("netty_channel").browse(sessionId);
        // The write is made through call, unlike the callAsync used by the subscribe processor.
        channel.call("write", responseStr.getBytes(StandardCharsets.UTF_8));
        logger.debug("【RuleEngineUnsubscribeProcessor-->发送消息】【{}】{}", sessionId, responseStr);

        return true;
    }
}
