/*
 * Builds the HTTP reply description for a flow: it copies the incoming payload into a new message
 * and sets "statusCode" (as an Integer) and "headers" props from its settings, falling back to the
 * message's props. RuleEngineHttpInNode.executeHttp calls processMessage directly and reads these
 * two props to fill the servlet response.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineHttpResponseNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineHttpResponseNode.class);

    private String statusCode;
    private Map<String, Object> headers;

    public RuleEngineHttpResponseNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        // Kept as text and parsed on every message, so a non-numeric setting fails only at
        // processing time.
        this.statusCode = MapUtils.getString(settings, "statusCode");
        this.headers = MapUtils.getMap(settings, "headers");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】HttpResponse节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        Message newMessage = new Message(message.getRuleEngineId(), message.getPayloadDataType(), message.getPayload(), this.getRuntimeContext());
        // The status on the incoming message may be an Integer or its text form.
        Object statusCodeByMsg = message.getProp("statusCode");
        // The setting wins, e.g. "201" gives 201; otherwise a message value of "404" or 404 gives
        // 404, and a non-numeric one throws NumberFormatException.
        if (StringUtils.isNotBlank(statusCode)) {
            newMessage.setProp("statusCode", Message.EnumDataType.TEXT, Integer.parseInt(statusCode));
        } else if (statusCodeByMsg != null) {
            newMessage.setProp("statusCode", Message.EnumDataType.TEXT, Integer.valueOf(String.valueOf(statusCodeByMsg).trim()));
        }
        if (headers != null && !headers.isEmpty()) {
            // Configured, non-empty headers override the headers from the message.
            newMessage.setProp("headers", Message.EnumDataType.JSON, headers);
        } else if (message.getProp("headers") != null) {
            newMessage.setProp("headers", Message.EnumDataType.JSON, message.getProp("headers"));
        }
        // complete runs before returning, including when called from
        // RuleEngineHttpInNode.executeHttp.
        this.complete(newMessage);
        return newMessage;
    }
}
