/*
 * Adds the current service and replica names to each outgoing message map. It then finds the
 * subscriptions stored for the given rule engine id and subscription type. The whole batch is
 * sent, as one JSON array, to each subscriber session through the forwarder model's
 * "forwardWebsocketByCurrentForward" call. Both record sets come from the Meta bound to the
 * current thread by BaseContextHandler, so a Meta must be bound before send is called.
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

public class AsyncWsSenderUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncWsSenderUtils.class);

    public static void send(String ruleEngineId, List<Map<String, Object>> message, EnumSubscribeType enumSubscribeType) {
        for (Map<String, Object> msg : message) {
            // The caller's maps are changed in place, so the two added keys stay visible to the
            // caller after send returns.
            msg.put("service", RuleEngineConstant.CURRENT_SERVICE_NAME);
            msg.put("replica", RuleEngineConstant.CURRENT_REPLICA_NAME);
        }

        Meta meta = BaseContextHandler.getMeta();
        RecordSet nodeSubscribeRs = meta.get("iiot_ruleengine_node_subscribe");
        RecordSet forwarderFactoryRs = meta.get("iiot_dataforward_forwarder_factory");

        List<Map<String, Object>> nodeSubscribeMapList = nodeSubscribeRs.search(
                Filter.AND(
                        Filter.equal("subscribe_type", enumSubscribeType.getCode()),
                        Filter.equal("rule_engine_id", ruleEngineId)),
                Collections.singletonList("session_id"), 0, 0, "");

        // When no subscription matches, nothing is forwarded and nothing is logged.
        if (CollectionUtils.isNotEmpty(nodeSubscribeMapList)) {
            for (Map<String, Object> nodeSubscribeMap : nodeSubscribeMapList) {
                String sessionId = MapUtils.getString(nodeSubscribeMap, "session_id");
                // The batch is serialized again for every session; WriteMapNullValue keeps keys
                // whose value is null in the JSON instead of dropping them.
                String responseStr = JSON.toJSONString(message, SerializerFeature.WriteMapNullValue);
                forwarderFactoryRs.call("forwardWebsocketByCurrentForward", sessionId, responseStr);

                LOGGER.info("规则引擎-->给订阅者【{}】发送{}消息【{}】", sessionId, enumSubscribeType.getDesc(), responseStr);
            }
        }
    }
}
