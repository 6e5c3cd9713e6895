/*
 * Reports each message passing through to the log, a debug sidebar channel and a status channel,
 * each switched by its own setting. It then passes on a clone whose payload is a JSON summary of
 * what it produced. processMessage handles the three outputs independently. Sidebar and status
 * entries are built by toSidebar and toStatus and sent through AsyncDebugSubscribeUtils as
 * one-element lists under the kind "debug" or "status". The only state changed after construction
 * is the message counter, which toStatus increases.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.AsyncDebugSubscribeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug节点
 * 用于输出消息到控制台、侧边栏或状态区域
 */
public class RuleEngineDebugNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineDebugNode.class);
    /**
     * "msg" reports the single property named by complete; "full" reports the whole message. Any
     * other value gives no console output and an empty sidebar body.
     */
    private final String targetType;
    private final String complete;
    private final boolean console;
    private final boolean tosidebar;
    private final boolean tostatus;
    private final String statusType;
    private final String statusVal;

    // 状态输出计数
    private long messageCounter = 0;

    /**
     * Flags missing from settings default to false, so a node with no settings produces no output.
     */
    public RuleEngineDebugNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.targetType = MapUtils.getString(settings, "targetType");
        this.complete = MapUtils.getString(settings, "complete");
        this.console = MapUtils.getBooleanValue(settings, "console");
        this.tosidebar = MapUtils.getBooleanValue(settings, "tosidebar");
        this.tostatus = MapUtils.getBooleanValue(settings, "tostatus");
        this.statusType = MapUtils.getString(settings, "statusType");
        this.statusVal = MapUtils.getString(settings, "statusVal");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {// 判断是否激活
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】调试节点【{}】未激活", this.getFlowName(), this.getName());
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
        // The clone's payload is replaced below. Results gets a key only for each enabled output,
        // so with none enabled the payload is "{}".
        Message newMessage = message.clone();
        Map<String, Object> results = new HashMap<>();

        // 处理控制台输出
        if (console) {
            // With console on but a targetType other than "msg" or "full", nothing is logged.
            if ("msg".equals(targetType)) {
                String consoleMessage = String.format("规则引擎【%s】调试节点【%s】接收到消息: %s", this.getFlowName(), this.getName(), message.getValue(complete));
                LOGGER.info(consoleMessage);
                results.put("console", consoleMessage);
            } else if ("full".equals(targetType)) {
                String consoleMessage = String.format("规则引擎【%s】调试节点【%s】接收到消息: %s", this.getFlowName(), this.getName(), message);
                LOGGER.info(consoleMessage);
                results.put("console", consoleMessage);
            }
        }

        // 处理侧边栏输出
        if (tosidebar) {
            List<Map<String, Object>> resultMapList = new ArrayList<>();
            resultMapList.add(this.toSidebar(message));
            // Each message triggers its own send, so sidebar output matches message volume one to
            // one.
            AsyncDebugSubscribeUtils.send(message.getRuleEngineId(), resultMapList, "debug");
            results.put("sidebar", resultMapList);
        }

        // 处理状态输出
        if (tostatus) {
            List<Map<String, Object>> resultMapList = new ArrayList<>();
            resultMapList.add(this.toStatus(message));
            AsyncDebugSubscribeUtils.send(message.getRuleEngineId(), resultMapList, "status");
            results.put("status", resultMapList);
        }
        // The outgoing payload is always JSON text, whatever the incoming payload type was.
        newMessage.setPayload(Message.EnumDataType.JSON, JSON.toJSONString(results));
        // 返回带有结果payload的消息
        return newMessage;
    }

    /**
     * 构建侧边栏调试数据
     */
    private Map<String, Object> toSidebar(Message message) {
        // Produces a map with topic "debug", a data map and a ts timestamp in epoch milliseconds.
        Map<String, Object> debugMap = new HashMap<>();
        debugMap.put("topic", "debug");

        Map<String, Object> dataMap = new HashMap<>();

        dataMap.put("id", this.getId());

        if ("msg".equals(this.targetType)) {
            Object value = message.getValue(complete);
            // Map values are sent as JSON strings; any other value is sent as is.
            if (value instanceof Map) {
                dataMap.put("msg", JSON.toJSONString(value));
            } else {
                dataMap.put("msg", value);
            }
            dataMap.put("property", complete);
            // The format reflects the reported property: the payload's own data type for
            // "payload", always TEXT for "topic", and otherwise a type inferred from the value by
            // parseValueType.
            if ("payload".equals(this.complete)) {
                dataMap.put("format", message.getPayloadDataType().getCode());
            } else if ("topic".equals(this.complete)) {
                dataMap.put("format", Message.EnumDataType.TEXT.getCode());
            } else {
                dataMap.put("format", message.parseValueType(value).getCode());
            }
        } else if ("full".equals(this.targetType)) {
            Message clonedMessage = message.clone();
            // The execution record under __instance is removed from the clone's props before
            // serialization, so the full-message view leaves it out.
            clonedMessage.getProps().remove("__instance");
            dataMap.put("msg", JSON.toJSONString(clonedMessage));
            dataMap.put("format", Message.EnumDataType.JSON.getCode());
        }

        // 添加节点信息（ Debug节点的名称）
        dataMap.put("name", this.getName());

        // 添加路径信息（流ID）
        dataMap.put("path", this.getFlowId());
        // Both path and z carry the flow id.
        dataMap.put("z", this.getFlowId());

        debugMap.put("data", dataMap);
        debugMap.put("ts", System.currentTimeMillis());
        return debugMap;
    }

    /**
     * 构建状态显示数据
     */
    private Map<String, Object> toStatus(Message message) {
        // 更新计数器
        messageCounter++;

        Map<String, Object> statusMap = new HashMap<>();
        // Each node gets its own status topic, for example "status/n1".
        statusMap.put("topic", "status/" + this.getId());

        Map<String, Object> dataMap = new HashMap<>();

        // 按状态类型构建显示内容
        if ("auto".equals(statusType)) {
            // 显示消息负载
            dataMap.put("fill", "gray");
            dataMap.put("shape", "dot");
            // "auto" shows the whole payload and "msg" shows the prop named by statusVal; both use
            // a gray dot.
            dataMap.put("text", message.getPayload());
        } else if ("msg".equals(statusType)) {
            // 显示消息属性
            dataMap.put("fill", "gray");
            dataMap.put("shape", "dot");
            dataMap.put("text", message.getProp(statusVal));
        } else if ("counter".equals(statusType)) {
            // 显示计数器
            dataMap.put("fill", "blue");
            dataMap.put("shape", "ring");
            // The counter rises on every toStatus call, so the third status-producing message
            // shows 3. An unrecognised statusType leaves the data map empty.
            dataMap.put("text", messageCounter);
        }

        statusMap.put("data", dataMap);

        return statusMap;
    }
}
