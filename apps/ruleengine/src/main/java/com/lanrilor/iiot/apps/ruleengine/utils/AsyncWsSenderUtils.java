/*
 * Pushes a batch of rule-engine message maps to every WebSocket session subscribed to a given rule
 * engine and subscription type. send stamps each map with this service's name and replica. It then
 * queries the subscription record set from the current context's Meta for session IDs and, per
 * session, serializes the batch to JSON and hands it to the forwarder record set's
 * forwardWebsocketByCurrentForward call.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumSubscribeType;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步websocket发送者工具类
 */
public class AsyncWsSenderUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncWsSenderUtils.class);

    /**
     * 发送消息
     *
     * @param ruleEngineId      规则引擎ID
     * @param message           消息
     * @param enumSubscribeType 订阅类型
     */
    public static void send(String ruleEngineId, List<Map<String, Object>> message, EnumSubscribeType enumSubscribeType) {
        // 添加元数据
        for (Map<String, Object> msg : message) {
            // The caller's maps are changed in place, so they must be mutable, and the stamps are
            // added even when no subscriber matches; since this runs before serialization, every
            // forwarded JSON object carries these two keys.
            msg.put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
            msg.put("replica", RuleEngineConstant.CURRENT_REPLICA_NAME);
        }
        Meta meta = BaseContextHandler.getMeta();
        RecordSet nodeSubscribeRs = meta.get("iiot_ruleengine_node_subscribe");
        RecordSet forwarderFactoryRs = meta.get("iiot_dataforward_forwarder_factory");

        // 查询订阅记录
        List<Map<String, Object>> nodeSubscribeMapList = nodeSubscribeRs.search(
                Filter.AND(Filter.equal("subscribe_type", enumSubscribeType.getCode()), Filter.equal("rule_engine_id", ruleEngineId)),
                Collections.singletonList("session_id"), 0, 0, "");

        // A null or empty search result sends and logs nothing.
        if(CollectionUtils.isNotEmpty(nodeSubscribeMapList)){
            for (Map<String, Object> nodeSubscribeMap : nodeSubscribeMapList) {
                // 获取会话ID
                String sessionId = MapUtils.getString(nodeSubscribeMap, "session_id");
                // 转发消息到websocket
                String responseStr = JSON.toJSONString(message, SerializerFeature.WriteMapNullValue);
                // The JSON is rebuilt from the same unchanged list for each subscriber, so every
                // session receives identical text, with null-valued keys written as explicit nulls
                // because of WriteMapNullValue.
                forwarderFactoryRs.call("forwardWebsocketByCurrentForward", sessionId, responseStr);
                LOGGER.info("规则引擎-->规则引擎【{}】给订阅者【{}】发送{}消息【{}】", ruleEngineId, sessionId, enumSubscribeType.getDesc(), responseStr);
            }

        }

    }

}
