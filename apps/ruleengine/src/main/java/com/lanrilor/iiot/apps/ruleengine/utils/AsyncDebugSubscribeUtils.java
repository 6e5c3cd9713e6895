/*
 * Pushes a rule engine's debug message to every session subscribed to it for one subscribe type.
 * The message is serialized once, then each subscription's session id is matched to a netty
 * channel record. A live channel gets a write scheduled through the task scheduler, and a
 * subscription whose channel is gone is deleted.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncDebugSubscribeUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncDebugSubscribeUtils.class);

    public static void send(String ruleEngineId, List<Map<String, Object>> message, String subscribeType) {
        // WriteMapNullValue keeps null-valued keys in the JSON, and serializing before the loop
        // gives every subscriber the same payload.
        String responseStr = JSON.toJSONString(message, SerializerFeature.WriteMapNullValue);
        // Nodes also send from their own timer threads, which carry no Meta.
        CommonUtils.setMetaIfNull();
        Meta meta = BaseContextHandler.getMeta();
        RecordSet nettyChannelRs = meta.get("netty_channel");
        RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
        RecordSet nodeSubscribeRs = meta.get("iiot_ruleengine_node_subscribe");
        // Rows must match both the subscribe type and the engine id, and only the session_id
        // column is fetched.
        List<Map<String, Object>> nodeSubscribeMapList = nodeSubscribeRs.search(
                Filter.AND(
                        Filter.equal("subscribe_type", subscribeType),
                        Filter.equal("rule_engine_id", ruleEngineId)
                ),
                Collections.singletonList("session_id"),
                0,
                0,
                ""
        );
        if (CollectionUtils.isNotEmpty(nodeSubscribeMapList)) {
            for (Map<String, Object> nodeSubscribeMap : nodeSubscribeMapList) {
                 String sessionId = MapUtils.getString(nodeSubscribeMap, "session_id");
                 // The channel record's id is the subscription's session id.
                 RecordSet nettyChannelResult = nettyChannelRs.find(Filter.equal("id", sessionId), 1, 0, null);
                 if (nettyChannelResult != null && nettyChannelResult.any()) {
                     // The write runs through the scheduler, not inline, and names the
                     // netty_channel write method, the found channel ids as browseIds, and the
                     // UTF-8 bytes.
                     taskSchedulerRs.call("realTimeTaskWithArgs",
                             "netty_channel",
                             "write",
                             new HashMap<String, Object>() {{
                                 put("browseIds", nettyChannelResult.getIds());
                             }},
                             responseStr.getBytes(StandardCharsets.UTF_8));
                     LOGGER.info("规则引擎-->发送【{}】消息给订阅者，sessionId: {}，message: {}", subscribeType, sessionId, responseStr);
                 } else {
                     // A subscription with no matching channel is removed, so later sends skip it.
                     nodeSubscribeRs.call("deleteBySessionId", sessionId);
                 }
            }
        }
    }

}
