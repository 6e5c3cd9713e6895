/*
 * Hands forward data to receiver models in the same runtime rather than through a broker.
 * Receivers register a model name and record id per protocol type in the static protocolHandlers
 * map through registerHandler. doBuildForwardPayload groups incoming entries into one
 * ForwardPayload per protocol type. doForward then finds each protocol's receiver through that map
 * and calls its receive method with the payload serialized as JSON. doFilterMatchRule drops
 * forward config ids whose type is OPC UA, and doStart announces the replica on a Redis channel.
 */
package com.lanrilor.iiot.apps.dataforwardsender.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.forward.bo.ForwardPayload;
import com.lanrilor.iiot.apps.common.forward.enums.ForwardEnums;
import com.lanrilor.iiot.apps.dataforwardsender.common.DataForwardSenderConstant;
import com.lanrilor.iiot.apps.dataforwardsender.utils.TraceUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 嵌入式转发模型
 *
 */
@Model(
        name = "iiot_dataforward_embedded_forwarder",
        parent = "iiot_dataforward_forwarder",
        type = Model.ModelType.Data,
        displayName = "嵌入式转发模型"
)
public class EmbeddedForwarder extends BaseModel<EmbeddedForwarder> {
    /**
     * Static, so every instance of this model shares one registry: protocol type maps to the
     * receiver's model name paired with its record id. Registering the same protocol again
     * replaces the earlier pair.
     */
    public static final ConcurrentHashMap<ForwardEnums.ProtocolType, Pair<String, String>> protocolHandlers = new ConcurrentHashMap<>();
    private static final Logger log = LoggerFactory.getLogger(EmbeddedForwarder.class);

    /**
     * 获取协议处理器
     *
     * @return
     */
    @MethodService(description = "获取协议处理器")
    public Map<ForwardEnums.ProtocolType, Pair<String, String>> allProtocolHandlers(RecordSet rs) {
        // Returns the live shared map rather than a copy, so callers see registrations made later.
        return protocolHandlers;
    }

    public void doStart(RecordSet rs) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // 发布副本启动事件
        String message = String.format("replica|start|%s", DataForwardSenderConstant.CURRENT_REPLICA_NAME);
        // The message is "replica|start|" followed by this replica's name; a replica named node-a
        // publishes "replica|start|node-a".
        redis.call("publish", "iiot:queue:data:replica_start", message);
    }

    /**
     * 嵌入式转发
     *
     */
    public boolean doForward(RecordSet rs, Map<String, ForwardPayload> forwardPayloads) {
        // Starts true and only ever flips to false; a failing protocol does not stop the remaining
        // ones from being forwarded.
        boolean allSuccess = true;
        for (Map.Entry<String, ForwardPayload> forwardEntry : forwardPayloads.entrySet()) {
            String type = forwardEntry.getKey();
            ForwardPayload payloads = forwardEntry.getValue();
            try {
                ForwardEnums.ProtocolType protocolType = ForwardEnums.ProtocolType.fromKey(type);
                // With no handler registered for the protocol this is null, and the dereference
                // below throws inside the try, so that protocol counts as failed.
                Pair<String, String> receiverPair = protocolHandlers.get(protocolType);
                // Resolves the receiver's model by name and loads at most one record whose id
                // equals the registered id (limit 1, offset 0, no ordering).
                RecordSet receiverRs = rs.getMeta().get(receiverPair.getKey())
                        .find(Filter.equal("id", receiverPair.getValue()), 1, 0, "");

                // A registered handler whose record cannot be found is only trace-logged and
                // leaves allSuccess unchanged.
                if (receiverRs.any()) {
                    // 嵌入式转发，直接调用接收端处理
                    TraceUtil.traceLog(() -> String.format("doForward->转发数据，[%s, %s, %s], 数据[%s]", type, receiverPair.getKey(), receiverPair.getValue(), JSONObject.toJSONString(payloads)));
                    // A false result from the receiver, like an exception, marks the forward as
                    // failed.
                    Boolean b = (Boolean) receiverRs.call("receive", JSONObject.toJSONString(payloads));
                    // Only an explicit false fails; a null result counts as success, and a
                    // non-Boolean result throws ClassCastException, which the catch treats as
                    // failure.
                    if (Boolean.FALSE.equals(b)) {
                        allSuccess = false;
                    }
                } else {
                    TraceUtil.traceLog(() -> String.format("doForward->转发数据，[%s],未找到回调模型", type));
                }
            } catch (Exception e) {
                // 错误处理逻辑
                log.error("EmbeddedForwarder--> Error forwarding data via {}: {}", type, JSONObject.toJSONString(payloads), e);
                TraceUtil.traceLog(() -> String.format("doForward->转发数据，[%s],异常: %s", type, e.getMessage()));
                allSuccess = false;
            }
        }
        return allSuccess;
    }

    /**
     * 转发模式
     *
     * @return
     */
    public ForwardEnums.ForwardMode getForwardMode() {
        return ForwardEnums.ForwardMode.EMBEDDED;
    }

    /**
     * 支持的协议类型
     *
     * @return
     */
    public Set<ForwardEnums.ProtocolType> getSupportedProtocols() {
        // A live key-set view of the shared registry, so it also reflects handlers registered
        // after this call.
        return protocolHandlers.keySet();
    }

    /**
     * 注册协议处理器
     *
     * @param protocolType
     * @param model
     * @param receiverId
     */
    public void registerHandler(RecordSet rs, String protocolType, String model, String receiverId) {
        ForwardEnums.ProtocolType protocolTypeEnum = ForwardEnums.ProtocolType.fromKey(protocolType);
        protocolHandlers.put(protocolTypeEnum, Pair.of(model, receiverId));
        log.info("EmbeddedForwarder--> 转发接收端注册协议处理器: [{}, {}, {}]", protocolType, model, receiverId);
    }


    /**
     * 过滤匹配规则,返回null就是不转发给改forward
     *
     * @param matchRules
     * @return
     */
    public Map<String, Set<String>> doFilterMatchRule(RecordSet rs, Map<String, Set<String>> matchRules) {
        if (MapUtils.isEmpty(matchRules)) {
            return null;
        }
        // 可以使用matchRules做过滤的条件
        Set<String> matchIds = matchRules.get("matchIds");
        // A null or empty matchIds set passes the rules through untouched.
        if (CollectionUtils.isEmpty(matchIds)) {
            return matchRules;
        }

        // 进行过滤
        matchIds.removeIf(forwardConfigId -> {
            // 根据forwardConfigId，获取转发配置类型
            String type = ForwardRuleEngine.getTypeByForwardConfigId(forwardConfigId);
            // 如果为opc_ua类型，则不进行转发
            return ForwardEnums.ProtocolType.OPC_UA.getKey().equals(type);
        });

        // matchIds was filtered in place, so the caller's own set has lost the OPC UA ids as well.
        return matchRules;
    }

    public Map<String, ForwardPayload> doBuildForwardPayload(RecordSet rs, String dataType, Map<String, Object> forwardData) {

        // 按照转发类型，进行分组
        Map<String, ForwardPayload> forwardPayloads = new HashMap<>();
        for (Map.Entry<String, Object> subEntry : forwardData.entrySet()) {
            String forwardKeyString = subEntry.getKey();
            Object data = subEntry.getValue();

            // Keys have the form "<type>_<id>": "forward_42" yields ("forward", "42") and
            // "mqtt_42" yields ("mqtt", "42").
            Pair<String, String> forwardKey = getForwardKey(forwardKeyString);
            // type: 为forward时，协议类型由转发配置决定，否则type即协议类型
            String type = forwardKey.getKey();
            String forwardConfigId = forwardKey.getValue();

            HashMap<String, String> tags = new HashMap<>();
            tags.put("dataType", dataType);
            String protocolType = null;

            if ("forward".equals(type)) {
                // 根据转发配置获取协议类型
                protocolType = ForwardRuleEngine.getTypeByForwardConfigId(forwardConfigId);
                tags.put("protocolType", protocolType);
            } else {
                protocolType = type;
                tags.put("protocolType", type);
            }

            Object processData;
            if (data instanceof String || data instanceof byte[]) {
                // String 和 byte[] 类型直接使用
                processData = data;
            } else {
                // 其他类型，转换为 JSON 字符串
                processData = JSONObject.toJSONString(data);
            }

            // Entries resolving to the same protocol share one payload: with {"mqtt_1": map,
            // "forward_2": "x"} and config 2 typed mqtt, the result is a single "mqtt" payload
            // with data {1: map as JSON, 2: "x"}, keeping the first entry's tags and trace id.
            ForwardPayload forwardPayload = forwardPayloads.computeIfAbsent(protocolType,
                    k -> ForwardPayload.builder()
                            .data(new HashMap<String, Object>() {{
                                put(forwardConfigId, processData);
                            }})
                            .sourceNode(DataForwardSenderConstant.CURRENT_REPLICA_NAME)
                            .traceId(TraceUtil.getTraceId())
                            .tags(tags)
                            .build()
            );
            // For a protocol's first entry this re-puts the value the builder already stored; for
            // later entries it is what adds them to the shared payload.
            forwardPayload.data.put(forwardConfigId, processData);
        }
        return forwardPayloads;
    }

    private Pair<String, String> getForwardKey(String forwardKey) {
        // Only the first two underscore-separated parts are used, and a key without an underscore
        // throws ArrayIndexOutOfBoundsException.
        String[] split = forwardKey.split("_");
        return Pair.of(split[0], split[1]);
    }
}
