/*
 * Receives websocket client events for the rule engine's websocket out node and logs each
 * connection and disconnection with its client id.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎websocket客户端消息处理类
 */
@SDK.Model(name = "iiot_ruleengine_websocket_client_processor", displayName = "规则引擎websocket 客户端处理器", displayFormat = "{name}", type = SDK.Model.ModelType.Data)
public class RuleEngineWebsocketClientProcessor extends Model {
    static final Logger logger = LoggerFactory.getLogger(RuleEngineWebsocketClientProcessor.class);

    public void onReceive(RecordSet rs, String topic, byte[] buffer) {
        new String(buffer);
    }

    /**
     * websocket客户端链接成功回调事件
     *
     * @param rs
     * @param clientId 客户端id
     */
    public void onClientConnected(RecordSet rs, String clientId) {
        // Only logs; no per-client state is kept, so connect and disconnect events have no effect
        // beyond the log line.
        logger.info("规则引擎，websocket out节点，客户端建立连接成功, 客户端id:{}", clientId);
    }

    /**
     * websocket客户端断开连接
     *
     * @param rs
     * @param clientId 客户端id
     */
    public void onClientDisconnected(RecordSet rs, String clientId) {
        logger.info("规则引擎，websocket out节点，客户端断开连接, 客户端id:{}", clientId);
    }

}
