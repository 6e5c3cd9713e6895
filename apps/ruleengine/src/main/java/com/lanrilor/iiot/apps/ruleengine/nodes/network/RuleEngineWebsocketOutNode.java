/*
 * Forwards rule-engine message payloads to a WebSocket server through a client connection run by
 * the platform's net_manager service. start registers the node in a static map under "flowId:id"
 * and asks net_manager asynchronously to open a client described by an enabled
 * iiot_forward_websocket record. processMessage then serialises each payload and writes it to the
 * first client session found for that same id. stop removes the node's entries from both static
 * maps and calls exit on every session found. Every status change is reported through sendStatus
 * with a colour and shape.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dto.WebSocketInfo;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket输出节点
 *
 */
public class RuleEngineWebsocketOutNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineWebsocketOutNode.class);
    private String forwardId;
    private String path;

    /**
     * Static and shared by every node instance, keyed by the same "flowId:id" string that
     * getClientId builds, so start and stop can add and remove the same entry.
     */
    private static Map<String, RuleEngineWebsocketOutNode> flowNodeId2nodeMap = new HashMap<>();
    /**
     * stop removes this node's entry under the "flowId:id" key.
     */
    public static Map<String, String> flowNodeId2SessionIdMap = new HashMap<>();

    /**
     * Reads forwardId and path from the node's "settings" map; a blank path lets getWsInfo fall
     * back to the route stored in the forward record.
     */
    public RuleEngineWebsocketOutNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        forwardId = (String) settings.get("forwardId");
        path = (String) settings.get("path");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node neither registers itself nor opens a client, so later sends find no
        // session and do nothing.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】WebsocketOut节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();

        // 设置中间状态为：启动中
        sendStatus(this, "yellow",
            "ring", "WebSocketOut节点 启动中: WebSocket 客户端: " + forwardId, "WebSocketOut");
        // 开启WebSocket客户端
        String flowNodeId = getFlowId() + ":" + getId();
        flowNodeId2nodeMap.put(flowNodeId, this);
        startWsClient();

        // 设置完成状态为：就绪
        sendStatus(this, "green",
            "dot", "WebSocketOut节点 已就绪: WebSocket 客户端: " + forwardId, "WebSocketOut");
    }

    @Override
    public void stop() {
        super.stop();

        // 删除客户端session
        String clientId = getClientId();
        flowNodeId2nodeMap.remove(clientId);
        flowNodeId2SessionIdMap.remove(clientId);

        Meta meta = BaseContextHandler.getMeta();
        try {
            // The flag together with the client id is what identifies this node's sessions in
            // net_manager, matching the values startWsClient passed.
            String flag = (String) meta.get("iiot_forward_websocket").call("getWsClientFlag", forwardId);
            // 关闭websocket连接
            RecordSet sessions = (RecordSet) meta.get("net_manager").call(
                    "findClientSession", "netty_channel", flag, clientId
            );
            // Every matching session is exited, not only the first one that sendMessage writes to.
            if (sessions != null && sessions.any()) {
                for (RecordSet session : sessions) {
                    session.call("exit");
                }
            }
            // 设置完成状态为：已停止
            sendStatus(this, "blue",
                "dot", "WebSocketOut节点 已停止：成功断开 WebSocket 客户端", "WebSocketOut");
        } catch (Exception e) {
            LOGGER.error("websocket客户端关闭异常", e);
            // 设置错误状态为：停止失败
            sendStatus(this, "red",
                "ring", "WebSocketOut节点 停止失败：无法断开 WebSocket 客户端:" + e.getMessage(), "WebSocketOut");
        }
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
        sendStatus(this, "blue", "dot", "WebSocketOut节点 已完成", "WebSocketOut");
    }

    @Override
    public Message processMessage(Message message) {
        Object payload = message.getPayload();
        // A null payload is dropped: nothing is sent, complete is not called and null is returned.
        if (payload == null) {
            return null;
        }
        // Strings go out as they are, while any other payload is serialised to JSON with fastjson,
        // so a map such as {a=1} is sent as {"a":1}.
        if (payload instanceof String) {
            sendMessage(message.getPayload().toString());
        } else {
            sendMessage(JSONObject.toJSONString(message.getPayload()));
        }
        // A new message carrying the same payload is built, marked complete and returned to the
        // flow.
        Message newMessage = new Message(message.getRuleEngineId(), message.getPayloadDataType(), message.getPayload(), getRuntimeContext());
        complete(newMessage);
        return newMessage;
    }

    private void startWsClient() {
        Map<String, Object> args = new HashMap<>();

        WebSocketInfo webSocketInfo = getWsInfo();
        // getWsInfo has already reported the failed start, yet start still goes on to send its
        // ready status.
        if (webSocketInfo == null) {
            return;
        }
        Meta meta = BaseContextHandler.getMeta();
        String flag = (String) meta.get("iiot_forward_websocket").call("getWsClientFlag", forwardId);

        args.put("flag", flag);
        args.put("ip", webSocketInfo.getHost());
        args.put("port", webSocketInfo.getPort());
        args.put("protocol_type", webSocketInfo.getProtocol());
        args.put("route", webSocketInfo.getPath());
        args.put("clientId", getClientId());
        args.put("reconnectTime", 5000L);
        args.put("thread_num", 2);

        Map<String, String> callMap = getCallMap();
        args.put("callBackMap", callMap);
        // callAsync returns at once, so the connection may not exist yet when start reports ready;
        // until it does, sendMessage finds no session and returns.
        meta.get("net_manager").callAsync("startWebSocketClient2Agg", args);
    }

    /**
     * 构建客户端连接的回调函数
     *
     * @return 回调函数Map
     */
    private Map<String, String> getCallMap() {
        // The callbacks are named by model and service so net_manager can dispatch receive,
        // connect and disconnect events to the ruleengine client processor.
        Map<String, String> callMap = new HashMap<>();
        // websocket-client收到的消息
        callMap.put("receive_callback_model", "iiot_ruleengine_websocket_client_processor");
        callMap.put("receive_callback_service", "onReceive");
        // 连接建立回调
        callMap.put("connected_callback_model", "iiot_ruleengine_websocket_client_processor");
        callMap.put("connected_callback_service", "onClientConnected");
        // 设置中间状态为：连接正常
        sendStatus(this, "green",
            "dot", "WebSocketOut节点 已连接:protocol " + path, "WebSocketOut");
        // 连接断开回调
        callMap.put("disconnected_callback_model", "iiot_ruleengine_websocket_client_processor");
        callMap.put("disconnected_callback_service", "onClientDisconnected");
        return callMap;
    }

    /**
     * Looks up the session again on every send instead of caching it, so a reconnected client is
     * used automatically.
     */
    private void sendMessage(String message) {
        try {
            Meta meta = BaseContextHandler.getMeta();
            String clientId = getClientId();
            String flag = (String) meta.get("iiot_forward_websocket").call("getWsClientFlag", forwardId);
            RecordSet sessions = (RecordSet) meta.get("net_manager")
                    .call("findClientSession", "netty_channel", flag, clientId);
            // With no live session the message is dropped silently, without an error status.
            if (sessions == null || !sessions.any()) {
                return;
            }
            // Only the first session is written to; the session id also serves as the id of the
            // channel record browsed next.
            String sessionId = sessions.first().getId();
            RecordSet channels = RuleEngineConstant.Rs.RS_CHANNEL.browse(sessionId);
            channels.call("write", message.getBytes(StandardCharsets.UTF_8));
            LOGGER.debug("【规则引擎-->websocket发送消息给订阅者】【{}】{}", sessionId, message);
            // 设置中间状态为：发送成功
            sendStatus(this, "green", "dot", "WebSocketOut节点 发送成功：会话-" + sessionId, "WebSocketOut");
        } catch (Exception ex) {
            LOGGER.error("【规则引擎-->websocket发送消息给订阅者失败】{}", ex.toString());
            // 设置中间状态为：发送失败
            sendStatus(this, "red",
                "ring", "WebSocketOut节点 发送失败: " + ex.getMessage(), "WebSocketOut");
        }
    }

    /**
     * Returns null, after logging and sending a red status, when no enabled record matches
     * forwardId.
     */
    private WebSocketInfo getWsInfo() {
        Meta meta = BaseContextHandler.getMeta();
        Filter filter = Filter.equal("id", forwardId);
        filter.and(Filter.equal("is_enable", "1"));
        List<Map<String, Object>> websocketForwardList = meta.get("iiot_forward_websocket").search(filter,
                Arrays.asList("request_agreement", "ip", "port", "route"), 1, 0, null);
        if (CollectionUtils.isEmpty(websocketForwardList)) {
            LOGGER.error("找不到转发协议:{}，websocket out节点启动失败", forwardId);
            // 设置错误状态为：启动失败
            sendStatus(this, "red",
                "ring", "WebSocketOut节点 启动失败：找不到有效转发协议: " + forwardId, "WebSocketOut");
            return null;
        }
        Map<String, Object> websocketForward = websocketForwardList.get(0);
        String requestAgreement = MapUtils.getString(websocketForward, "request_agreement", "ws");
        String ip = MapUtils.getString(websocketForward, "ip", "127.0.0.1");
        int port = MapUtils.getIntValue(websocketForward, "port", 8888);
        String path = this.path;
        // The node's own path takes precedence; for example, with path blank and route "/push",
        // the route "/push" is used.
        if (StringUtils.isBlank(this.path)) {
            path = MapUtils.getString(websocketForward, "route", "");
        }
        return new WebSocketInfo(requestAgreement, ip, port, path);
    }

    /**
     * Same "flowId:id" format used as the map key in start, so stop and sendMessage address the
     * client that start created.
     */
    private String getClientId() {
        return getFlowId() + ":" + getId();
    }

}
