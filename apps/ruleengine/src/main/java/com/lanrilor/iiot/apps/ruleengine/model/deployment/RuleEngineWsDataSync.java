/*
 * Handles subscribe and unsubscribe requests for rule engine node subscriptions that arrive as
 * pipe-separated text of four parts: a flag, a replica name, a session id and a JSON payload.
 * Subscribing parses the payload, stores a row through the iiot_ruleengine_node_subscribe model
 * and commits it, then replies to the session through the forwarder factory's
 * forwardWebsocketByCurrentForward. Unsubscribing deletes all rows of the session and replies the
 * same way. analysisMessageFlag reads only the leading flag, so a caller can pick between the two
 * handlers.
 */
package com.lanrilor.iiot.apps.ruleengine.model.deployment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.ruleengine.common.MessageHelper;
import com.lanrilor.iiot.apps.ruleengine.common.NodeSubscribeMessage;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineWsMessage;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_ws_datasync", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "规则引擎Websocket订阅数据同步模型")
public class RuleEngineWsDataSync extends BaseModel<RuleEngineWsDataSync> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineWsDataSync.class);

    /**
     * With the example message below, splitting on "|" gives four parts and the method returns
     * "sub"; fewer than four parts yields null. More than four parts, as when the JSON itself
     * contains "|", still returns the flag, although both handlers below ignore such a message.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        //例如规则引擎节点订阅过程添加：sub|iiot-apps-ruleengine-2|websocket:634899521672716288|{"action":"subscribe","data":{"ruleId":"1651581877997445120","subscribe":"debug"}}
        String[] arrays = message.split("\\|");
        if (arrays.length < 4) {
            return null;
        } else {
            return arrays[0];
        }
    }

    public void wsRuleEngineSubscribe(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        //例如规则引擎节点订阅过程添加：sub|iiot-apps-ruleengine-2|websocket:634899521672716288|{"action":"subscribe","data":{"ruleId":"1651581877997445120","subscribe":"debug"}}
        String[] arrays = message.split("\\|");
        // Exactly four parts are required, so a payload holding a "|" character is dropped without
        // a log entry.
        if (arrays.length != 4) {
            return;
        }
        String replicaName = arrays[1];
        //过滤消息是websocket的消息，即websocket的Forwarder
        if (StringUtils.isNotBlank(replicaName) && replicaName.contains("websocket") || RuleEngineConstant.CURRENT_REPLICA_NAME.equals(replicaName)) {
            String sessionId = arrays[2];
            final String messageContent = arrays[3];
            final RuleEngineWsMessage requestMessage = JSON.parseObject(messageContent, RuleEngineWsMessage.class);
            if (requestMessage == null || StringUtils.isBlank(requestMessage.data.getSubscribe())) {
                LOGGER.debug("规则引擎-->WS数据同步获取节点订阅请求数据异常，处理结束，订阅者:【{}】，消息:【{}】", sessionId, messageContent);
                return;
            }
            // Subscribe values other than debug and status match neither branch, so nothing is
            // stored and no reply is sent. Any exception from storing or forwarding is logged
            // below and not rethrown to the caller.
            try {
                RecordSet forwarderFactoryRs = rs.getMeta().get("iiot_dataforward_forwarder_factory");
                String responseStr = null;
                //根据请求消息识别订阅的类型,回复客户端一条订阅响应
                if ("debug".equals(requestMessage.data.getSubscribe())) {
                    //存储规则引擎节点订阅信息
                    RecordSet nodeSubscribeRs = rs.getMeta().get("iiot_ruleengine_node_subscribe");
                    List<Map<String, Object>> valuesList = new ArrayList<>();
                    valuesList.add(new HashMap<String, Object>() {
                        {
                            put("session_id", sessionId);
                            put("rule_engine_id", requestMessage.data.getRuleEngineId());
                            put("subscribe_type", "debug");
                            put("replica", replicaName);
                        }
                    });
                    // Flush and commit run before the reply is built, so the subscription row is
                    // already persisted when the client receives its acknowledgement.
                    nodeSubscribeRs.create(valuesList);
                    nodeSubscribeRs.getMeta().flush();
                    nodeSubscribeRs.getMeta().commit();

                    //回复debug类型的订阅响应
                    NodeSubscribeMessage responseMessage = MessageHelper.getSubscribeResponse();
                    responseMessage.data.setSubscribe(requestMessage.data.getSubscribe());
                    // Default serialization here leaves null fields out of the JSON, while the
                    // status reply below keeps them.
                    responseStr = JSON.toJSONString(responseMessage);
                    forwarderFactoryRs.call("forwardWebsocketByCurrentForward", sessionId, responseStr);
                    LOGGER.debug("规则引擎-->WS数据同步节点订阅服务给订阅者【{}】发送debug请求响应【{}】", sessionId, responseStr);
                } else if ("status".equals(requestMessage.data.getSubscribe())) {
                    //存储规则引擎节点订阅信息
                    RecordSet nodeSubscribeRs = rs.getMeta().get("iiot_ruleengine_node_subscribe");
                    List<Map<String, Object>> valuesList = new ArrayList<>();
                    // Unlike the debug branch, this row gets no replica entry, so the replica the
                    // request came through is not recorded here.
                    valuesList.add(new HashMap<String, Object>() {
                        {
                            put("session_id", sessionId);
                            put("rule_engine_id", requestMessage.data.getRuleEngineId());
                            put("subscribe_type", "status");
                        }
                    });
                    nodeSubscribeRs.create(valuesList);
                    nodeSubscribeRs.getMeta().flush();
                    nodeSubscribeRs.getMeta().commit();
                    //写入完成后发送状态消息类型的请求响应
                    NodeSubscribeMessage responseMessage = MessageHelper.getSubscribeResponse();
                    responseMessage.data.setSubscribe(requestMessage.data.getSubscribe());
                    // 序列化时不忽略null值
                    responseStr = JSON.toJSONString(responseMessage, SerializerFeature.WriteMapNullValue);
                    forwarderFactoryRs.call("forwardWebsocketByCurrentForward", sessionId, responseStr);
                    LOGGER.debug("规则引擎-->WS数据同步节点订阅服务给订阅者【{}】发送status请求响应【{}】", sessionId, responseStr);
                }
            } catch (Exception e) {
                LOGGER.error("规则引擎-->WS数据同步处理节点订阅请求发生异常，订阅者:【{}】，消息：【{}】", sessionId, messageContent, e);
            }
        } else {
            LOGGER.debug("规则引擎-->WS数据同步副本信息异常，处理结束，原始消息:【{}】", message);
        }
    }


    public void wsRuleEngineUnsubscribe(RecordSet rs, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        //例如规则引擎节点订阅过程添加：unsub|iiot-apps-datasync-1|websocket:634899521672716288|{"action":"subscribe","data":{"ruleId":"111","subscribe":"debug"}}
        String[] arrays = message.split("\\|");
        if (arrays.length != 4) {
            return;
        }
        String replicaName = arrays[1];
        //过滤消息是websocket的消息，即websocket的Forwarder
        if (!(replicaName.contains("websocket")) && !(RuleEngineConstant.CURRENT_REPLICA_NAME.equals(replicaName))) {
            return;
        }
        //获取订阅者信息
        String sessionId = arrays[2];
        // Failures in deletion or forwarding are logged with the session id and not rethrown.
        try {
            RecordSet forwarderFactoryRs = rs.getMeta().get("iiot_dataforward_forwarder_factory");
            //删除规则引擎节点订阅信息
            RecordSet nodeSubscribeRs = rs.getMeta().get("iiot_ruleengine_node_subscribe");
            // Deletes every subscription row of the session, whatever type or rule the JSON
            // payload names; the fourth part of the message is not read at all.
            nodeSubscribeRs.call("deleteBySessionId", sessionId);
            // 序列化时不忽略null值
            NodeSubscribeMessage responseMessage = MessageHelper.getUnsubscribeResponse();
            String responseStr = JSON.toJSONString(responseMessage, SerializerFeature.WriteMapNullValue);
            forwarderFactoryRs.call("forwardWebsocketByCurrentForward", sessionId, responseStr);
            LOGGER.debug("规则引擎-->WS数据同步节点取消订阅服务给订阅者【{}】发送debug消息【{}】", sessionId, responseStr);
        } catch (Exception e) {
            LOGGER.error("规则引擎-->WS数据同步处理取消节点订阅请求发生异常，订阅者:【{}】", sessionId, e);
        }
    }
}
