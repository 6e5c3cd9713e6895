/*
 * For each message, reports it to the log, to debug subscribers and as a node status, then
 * replaces the payload with a record of what it reported. processMessage checks the console,
 * tosidebar and tostatus settings in turn. Console output goes to the logger. Sidebar and status
 * entries are built by toSidebar and toStatus and sent through AsyncDebugSubscribeUtils on the
 * "debug" and "status" channels. targetType chooses between one property, named by the complete
 * setting, and the whole message; statusType chooses how the status text is derived.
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

public class RuleEngineDebugNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineDebugNode.class);


    private final String targetType; //输出
    private final String complete; //目标属性
    private final boolean console; //发送到控制台
    private final boolean tosidebar; // 显示在调试面板
    private final boolean tostatus; // 显示节点状态
    private final String statusType; // 状态属性 statusType:={'auto': '自动对应的',  'msg': '信息属性的', 'counter': '当前流的数量',}
    private final String statusVal; // 状态值
    private long messageCounter = 0; // 消息计数器

    /**
     * MapUtils is null-safe, so missing settings give null strings and false flags, and by default
     * nothing is logged, sent or shown.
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
    public void start() {
        // An inactive node also skips super.start.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】调试节点【{}】未激活",this.getFlowName(),this.getName());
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
        // The payload is replaced on the object returned by clone(), not on the incoming message.
        Message newMessage = message.clone();
        Map<String,Object> results = new HashMap<>();

        // 处理控制台输出
        if (this.console) {
            // With console on, a targetType other than msg or full adds no console entry. With
            // console off, console is stored as an empty string.
            if ("msg".equals(targetType)) {
                // 输出指定属性的值
                String consoleMessage = String.format("规则引擎【%s】调试节点【%s】接收到消息: %s",
                        this.getFlowName(), this.getName(), message.getValue(this.complete));
                LOGGER.info(consoleMessage);
                results.put("console",consoleMessage);
            } else if ("full".equals(targetType)) {
                // 输出完整消息对象
                String consoleMessage = String.format("规则引擎【%s】调试节点【%s】接收到消息: %s",
                        this.getFlowName(), this.getName(), message);
                LOGGER.info(consoleMessage);
                results.put("console",consoleMessage);
            }
        }else {
            results.put("console","");
        }

        // 处理发送到调试面板
        if (tosidebar) {
            List<Map<String, Object>> resultMapList = new ArrayList<>();
            resultMapList.add(this.toSidebar(message));
            // The same list is pushed to this rule engine's subscribers on the debug channel and
            // kept in the results.
            AsyncDebugSubscribeUtils.send(message.getRuleEngineId(),resultMapList,"debug");
            results.put("sidebar",resultMapList);
        }

        // 更新节点状态
        if (tostatus) {
            List<Map<String, Object>> resultMapList = new ArrayList<>();
            resultMapList.add(this.toStatus(message));
            AsyncDebugSubscribeUtils.send(message.getRuleEngineId(),resultMapList,"status");
            results.put("status",resultMapList);
        }

        // Downstream nodes receive this results map as a JSON payload instead of the original
        // payload. A sidebar or status key is present only when that output ran.
        newMessage.setPayload(Message.EnumDataType.JSON,results);

        return newMessage;
    }

    /**
     * Builds one debug-panel entry: topic "debug", a data map with this node's id, name and flow
     * id, and a timestamp ts in milliseconds.
     */
    private Map<String,Object> toSidebar(Message message){
        Map<String, Object> debugMap = new HashMap<>();
        debugMap.put("topic","debug");
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", this.getId());
        if ("msg".equals(targetType)) {
            Object value = message.getValue(this.complete);
            // A Map value is serialized to a JSON string, and any other value is stored as it is.
            // format takes the code of the payload's data type.
            if(value instanceof Map){
                dataMap.put("msg", JSON.toJSONString(value));
            }else {
                dataMap.put("msg", value);
            }
            dataMap.put("property", this.complete);
            dataMap.put("format", message.getPayloadDataType().getCode());
        } else if ("full".equals(targetType)) {
            // The message is cloned and its __instance prop removed before serializing, which
            // keeps execution-instance data out of the panel. This step needs the clone's props
            // map to be non-null.
            Message clonedMessage = message.clone();
            clonedMessage.getProps().remove("__instance");
            dataMap.put("msg", JSON.toJSONString(clonedMessage));
            dataMap.put("format", "Object");
        }
        dataMap.put("name", this.getName());
        // path and z both carry the flow id.
        dataMap.put("path", this.getFlowId());
        dataMap.put("z", this.getFlowId());
        debugMap.put("data", dataMap);
        debugMap.put("ts", System.currentTimeMillis()); // 时间戳
        return debugMap;
    }

    private Map<String,Object> toStatus(Message message){
        // Counts every status update since the node was built, whatever the statusType. For
        // example, the third message to reach this branch shows 3 under counter.
        messageCounter++;
        Map<String,Object> statusMap = new HashMap<>();
        statusMap.put("topic","status/" + this.getId());
        Map<String, Object> dataMap = new HashMap<>();
        // 状态前面的小点

        if ("auto".equals(statusType)) {
            dataMap.put("fill", "gray");
            dataMap.put("shape", "dot");
            // auto shows the raw payload object as the text.
            dataMap.put("text",message.getPayload());
        } else if ("msg".equals(statusType)) {
            dataMap.put("fill", "gray");
            dataMap.put("shape", "dot");
            // "msg" status reads a prop named by the "statusVal" setting, while console and panel
            // output read it through getValue.
            dataMap.put("text",message.getProp(this.statusVal));
        } else if ("counter".equals(statusType)) {
            dataMap.put("fill", "blue");
            dataMap.put("shape", "ring");
            dataMap.put("text",messageCounter);
        }
        statusMap.put("data",dataMap);
        return statusMap;
    }

}
