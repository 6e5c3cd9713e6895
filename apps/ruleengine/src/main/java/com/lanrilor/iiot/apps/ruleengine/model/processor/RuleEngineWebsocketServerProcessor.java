/*
 * Registers this model's receive method with net_manager as the callback for a websocket route,
 * then logs each frame delivered to it together with its channel id and route.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎websocket服务端处理类
 */
@SDK.Model(name = "iiot_ruleengine_websocket_server_processor", displayName = "规则引擎websocket处理器", displayFormat = "{name}", type = SDK.Model.ModelType.Data)
public class RuleEngineWebsocketServerProcessor extends Model {
    static final Logger logger = LoggerFactory.getLogger(RuleEngineWebsocketServerProcessor.class);

    /**
     * receive takes the route as an argument, so the one method can serve several routes
     * registered through this call.
     */
    public void addRouteCallback(RecordSet rs, String route) {
        rs.getMeta().get("net_manager")
                .call("addWebSocketRouteCallBack", route, "iiot_ruleengine_websocket_server_processor", "receive");
    }

    public void receive(RecordSet rs, String channelId, String route, byte[] content) {
        // Decodes the bytes with the platform default charset, not an explicit UTF-8.
        String contentStr = new String(content);
        logger.info("iiot_ruleengine_websocket__processor->receive: channelId:{}, route:{}, content:{}", channelId, route, contentStr);
    }
}
