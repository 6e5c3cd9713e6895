/*
 * Sends each incoming message to one or more debug outputs and then passes a summary of that
 * output downstream. Settings read once in the constructor choose the outputs: a log line, a
 * sidebar entry or a status entry, the last two sent over WebSocket by rule engine id. They also
 * choose whether the whole message or a single property is shown, and what the status shows.
 * processMessage runs each enabled output and gathers what it produced into a map. It then sends
 * on a clone of the input whose payload is replaced by that map as JSON. messageCounter is the
 * only state that changes, and only toStatus raises it.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumSubscribeType;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.AsyncWsSenderUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.ValueParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DEBUG节点实现
 * 功能：用于调试规则引擎流程，输出消息到各种目标（控制台、侧边栏、状态栏）
 * 特点：
 * 1. 支持控制台输出（完整消息或指定属性）
 * 2. 支持侧边栏输出（格式化的消息展示）
 * 3. 支持状态栏输出（状态信息和消息计数器）
 * 4. 可以同时输出到多个目标
 */
public class RuleEngineDebugNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineDebugNode.class);

    /** 目标类型：
     * - "msg": 指定消息属性
     * - "full": 完整消息对象
     */
    private final String targetType;

    /** 完成属性：
     * - 当targetType为"msg"时，指定要输出的属性名称
     * - 例如：在targetType="msg"模式下，如果complete="payload"，则只输出消息的payload属性
     * - 当targetType="full"时，该字段无效
     */
    private final String complete;

    /** 是否输出到控制台：
     * - true: 将消息输出到控制台日志
     * - false: 不输出到控制台
     */
    private final boolean console;

    /** 是否输出到侧边栏：
     * - true: 将格式化的消息输出到调试侧边栏（前端界面）
     * - false: 不输出到侧边栏
     */
    private final boolean tosidebar;

    /** 是否输出到状态栏：
     * - true: 将状态信息输出到节点状态栏
     * - false: 不输出到状态栏
     */
    private final boolean tostatus;

    /** 状态栏显示类型：
     * - "auto": 自动显示消息的payload内容
     * - "msg": 显示消息的指定属性（由complete参数指定）
     * - "counter": 显示接收到的消息总数量
     */
    private final String statusType;

    /** 状态值 */
    private final String statusVal;

    /** 消息计数器 */
    private long messageCounter = 0;

    public RuleEngineDebugNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        // 解析DEBUG节点配置
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");

        // 使用 MapUtils.getString、getBooleanValue 等工具方法获取配置值
        // 这些方法会自动处理类型转换和null值
        this.targetType = MapUtils.getString(settings, "targetType");      // 输出目标类型
        // A missing key gives null. A null targetType means no console line and no msg or format
        // field in the sidebar data.
        this.complete = MapUtils.getString(settings, "complete");          // 要输出的消息属性名
        // A missing flag reads as false, so each output is off unless set.
        this.console = MapUtils.getBooleanValue(settings, "console");            // 是否输出到控制台
        this.tosidebar = MapUtils.getBooleanValue(settings, "tosidebar");        // 是否输出到侧边栏
        this.tostatus = MapUtils.getBooleanValue(settings, "tostatus");          // 是否输出到状态栏
        this.statusType = MapUtils.getString(settings, "statusType");      // 状态类型
        this.statusVal = MapUtils.getString(settings, "statusVal");        // 状态值
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("\u89c4\u5219\u5f15\u64ce\u3010{}\u3011\u8c03\u8bd5\u8282\u70b9\u3010{}\u3011\u672a\u6fc0\u6d3b", getFlowName(), getName());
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

    /**
     * 调试节点处理消息，将消息输出到指定的目标
     */
    @Override
    public Message processMessage(Message message) {
        // Only the clone gets the new payload. The input message is read but not changed by
        // setPayload.
        Message newMessage = message.clone();

        // The results map only gets keys for outputs that produced something: "console", "sidebar"
        // or "status".
        Map<String, Object> results = new HashMap<>();

        // 1. 输出到控制台
        if (console) {
            if ("msg".equals(targetType)) {
                // In msg mode only the value named by complete is logged. For example, complete
                // "payload" logs just the payload, formatted by ValueParseUtils.
                String consoleMessage = String.format("\u89c4\u5219\u5f15\u64ce\u3010%s\u3011\u8c03\u8bd5\u8282\u70b9\u3010%s\u3011\u63a5\u6536\u5230\u6d88\u606f: %s", getFlowName(), getName(), ValueParseUtils.formatValue(message.getValue(complete)));
                LOGGER.info(consoleMessage);
                results.put("console", consoleMessage);
            } else if ("full".equals(targetType)) {
                String consoleMessage = String.format("\u89c4\u5219\u5f15\u64ce\u3010%s\u3011\u8c03\u8bd5\u8282\u70b9\u3010%s\u3011\u63a5\u6536\u5230\u6d88\u606f: %s", getFlowName(), getName(), message.format());
                LOGGER.info(consoleMessage);
                results.put("console", consoleMessage);
            }
        }

        // 2. 输出到侧边栏
        if (tosidebar) {
            List<Map<String, Object>> resultMapList = new ArrayList<>();
            resultMapList.add(toSidebar(message));

            // 通过WebSocket异步发送调试信息到前端
            AsyncWsSenderUtils.send(message.getRuleEngineId(), resultMapList, EnumSubscribeType.DEBUG);
            results.put("sidebar", resultMapList);
        }

        // 3. 输出到状态栏
        if (tostatus) {
            List<Map<String, Object>> resultMapList = new ArrayList<>();
            // Calling toStatus raises messageCounter, so the counter counts only messages seen
            // while tostatus is on.
            resultMapList.add(toStatus(message));

            // 通过WebSocket异步发送状态信息到前端
            AsyncWsSenderUtils.send(message.getRuleEngineId(), resultMapList, EnumSubscribeType.STATUS);
            results.put("status", resultMapList);
        }

        // Downstream nodes get the results as a JSON payload instead of the original payload. With
        // only the console on, this is {"console":"..."}, and with no outputs it is "{}".
        newMessage.setPayload(EnumDataType.JSON, JSON.toJSONString(results));

        return newMessage;
    }

    /**
     * 将消息格式化为侧边栏显示格式
     */
    private Map<String, Object> toSidebar(Message message) {
        Map<String, Object> debugMap = new HashMap<>();
        debugMap.put("topic", "debug");

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", getId());

        // The format is the payload's own data type for "payload", TEXT for "topic", and otherwise
        // it is inferred from the value by parseValueType.
        if ("msg".equals(targetType)) {
            // 根据complete属性格式化消息内容
            Object value = message.getValue(complete);    // 获取指定属性的值

            // 将用户指定的属性值放入msg字段
            // 这是需要在侧边栏展示的核心数据
            dataMap.put("msg", value);

            // 属性名称，表示这是哪个属性的值
            // 例如：complete="payload"时，property="payload"
            dataMap.put("property", complete);

            // 根据属性类型设置正确的格式标识
            if ("payload".equals(complete)) {
                // payload 属性使用消息的payload数据类型
                dataMap.put("format", message.getPayloadDataType().getCode());
            } else if ("topic".equals(complete)) {
                // topic 属性固定为 TEXT 类型
                dataMap.put("format", EnumDataType.TEXT.getCode());
            } else {
                // 其他属性根据实际值类型推断
                // 调用 parseValueType 方法自动识别数据类型
                dataMap.put("format", message.parseValueType(value).getCode());
            }
        } else if ("full".equals(targetType)) {
            // 输出完整消息
            Message clonedMessage = message.clone();
            // The "__instance" execution record is removed from the copy, so it is not part of the
            // serialised sidebar text.
            clonedMessage.getProps().remove("__instance");
            dataMap.put("msg", JSON.toJSONString(clonedMessage));
            dataMap.put("format", EnumDataType.JSON.getCode());
        }

        dataMap.put("name", getName());           // 节点名称，用于标识是哪个调试节点发出的消息
        // Both path and z carry the flow id.
        dataMap.put("path", getFlowId());            // 消息路径，使用流程ID
        dataMap.put("z", getFlowId());            // 流程ID，用于标识消息所属的流程
        dataMap.put("timestamp", System.currentTimeMillis());  // 时间戳

        debugMap.put("data", dataMap);

        return debugMap;
    }

    /**
     * 将消息格式化为状态栏显示格式
     */
    private Map<String, Object> toStatus(Message message) {
        // 增加消息计数器
        messageCounter++;

        Map<String, Object> statusMap = new HashMap<>();
        // The topic is per node, for example "status/n7" for node id n7.
        statusMap.put("topic", "status/" + getId());

        Map<String, Object> dataMap = new HashMap<>();

        // An unknown or null statusType leaves the data map empty, although the counter has still
        // gone up.
        if ("auto".equals(statusType)) {
            // 自动处理：显示消息的payload
            dataMap.put("fill", "gray");
            dataMap.put("shape", "dot");
            dataMap.put("text", message.getPayload());
        } else if ("msg".equals(statusType)) {
            // 使用指定属性的值
            dataMap.put("fill", "gray");
            dataMap.put("shape", "dot");
            // Here the property is read with getProp, while the console and sidebar outputs read
            // complete with getValue.
            dataMap.put("text", message.getProp(complete));
        } else if ("counter".equals(statusType)) {
            // 使用消息计数器
            dataMap.put("fill", "blue");
            dataMap.put("shape", "ring");
            // The count is shown after it was raised, so the third status message displays 3.
            dataMap.put("text", messageCounter);
        }

        statusMap.put("data", dataMap);

        return statusMap;
    }
}
