/*
 * Handles a node-subscribe request that arrives as JSON on a channel session. The message is
 * parsed into NodeSubscribeMessage. For subscribe type debug or status, it stores a row holding
 * the session id, rule engine id and type, then builds a response from MessageHelper that echoes
 * the subscribe type and writes it as UTF-8 JSON to the netty channel for that session. It returns
 * false for an empty request or when the try block throws, and true otherwise.
 */
package com.lanrilor.iiot.apps.ruleengine.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.MessageHelper;
import com.lanrilor.iiot.apps.ruleengine.common.NodeSubscribeMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine_node_subscribe_processor", displayName = "节点订阅请求处理", type = SDK.Model.ModelType.Data)
public class RuleEngineNodeSubscribeProcessor extends Model {

    private final static Logger LOGGER = LoggerFactory.getLogger(RuleEngineNodeSubscribeProcessor.class);

    /**
     * 对订阅过来的消息处理
     *
     * @param rs
     * @param msg 订阅数据
     */
    public Object execute(RecordSet rs, String msg, String sessionId) {
        NodeSubscribeMessage requestMessage = JSON.parseObject(msg, NodeSubscribeMessage.class);
        // A null parse result, as with null or empty msg, or a blank subscribe value returns false
        // before any row is written or any response is sent.
        if (requestMessage == null || StringUtils.isBlank(requestMessage.data.getSubscribe())) {
            LOGGER.debug("接收到的订阅请求数据【{}】为空，处理结束", msg);
            return false;
        }
        try {
            RecordSet nettyChannelRs = rs.getMeta().get("netty_channel");
            // Any subscribe value other than debug or status skips both branches, writes nothing
            // and still returns true.
            if ("debug".equals(requestMessage.data.getSubscribe())) {
                //订阅debug-->记录订阅信息并反馈订阅响应
                RecordSet nodeSubscribeRs = rs.getMeta().get("iiot_ruleengine_node_subscribe");
                List<Map<String, Object>> valuesList = new ArrayList<>();
                valuesList.add(new HashMap<String, Object>() {{
                    put("session_id", sessionId);
                    put("rule_engine_id", requestMessage.data.getRuleEngineId());
                    put("subscribe_type", "debug");
                }});
                // The row is created before the response is built, so if create throws, control
                // goes to the catch block and no response is written.
                nodeSubscribeRs.create(valuesList);
                NodeSubscribeMessage responseMessage = MessageHelper.getSubscribeResponse();
                responseMessage.data.setSubscribe(requestMessage.data.getSubscribe());
                String responseStr = JSON.toJSONString(responseMessage);
                // The channel is addressed by browsing netty_channel with the same sessionId that
                // was stored in the row, and write is invoked through callAsync.
                nettyChannelRs.browse(sessionId).callAsync("write", responseStr.getBytes(StandardCharsets.UTF_8));
                LOGGER.debug("【规则引擎节点订阅服务-->发送debug消息】【{}】{}", sessionId, responseStr);
            } else if ("status".equals(requestMessage.data.getSubscribe())) {
                //订阅status-->记录订阅信息并反馈订阅响应
                RecordSet nodeSubscribeRs = rs.getMeta().get("iiot_ruleengine_node_subscribe");
                List<Map<String, Object>> valuesList = new ArrayList<>();
                valuesList.add(new HashMap<String, Object>() {{
                    put("session_id", sessionId);
                    put("rule_engine_id", requestMessage.data.getRuleEngineId());
                    put("subscribe_type", "status");
                }});
                nodeSubscribeRs.create(valuesList);
                NodeSubscribeMessage responseMessage = MessageHelper.getSubscribeResponse();
                responseMessage.data.setSubscribe(requestMessage.data.getSubscribe());
                String responseStr = JSON.toJSONString(responseMessage);
                nettyChannelRs.browse(sessionId).callAsync("write", responseStr.getBytes(StandardCharsets.UTF_8));
                LOGGER.debug("【规则引擎节点订阅服务-->发送status消息】【{}】{}", sessionId, responseStr);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("处理订阅请求发生异常，消息：{}", msg, e);
            return false;
        }
    }
}
