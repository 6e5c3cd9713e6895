/*
 * Routes each incoming message to output ports by checking an ordered list of switch rules against
 * one property value read from the message or the runtime context. The constructor parses the
 * "settings" map into SwitchRule objects and moves "else" rules to the end. start registers the
 * instance in two static maps keyed by flow, version and node, and onMessage looks the instance up
 * there to get the runtime context. onMessage reads the property, applyRules gives one boolean per
 * rule, buildResultMessage writes "switchInfo" and "matchedPorts" onto a cloned message, and those
 * ports are read back and fed to sendToPort. Every run, whether it succeeds or fails, writes a row
 * to the execution-log record set with status, timing and the input and output messages.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.SwitchRule;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PrinterUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.SwitchOperators;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule index i in the reordered rule list is sent to output port i, meaning getWires().get(i), so
 * wiring must follow the reordered order, not the configured one.
 */
public class RuleEngineSwitchNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineSwitchNode.class);

    /**
     * After construction this holds the non-"else" rules in configured order, followed by every
     * "else" rule; the constructor never leaves it null.
     */
    private java.util.List<SwitchRule> rules;

    private java.lang.String property;    // 属性名称

    private java.lang.String propertyType;    // 属性类型

    private boolean checkAll;

    private boolean repair;


    /**
     * The property value from the last processed message; rules get it through a supplier, so a
     * rule can compare the current value with the previous one.
     */
    private Object previousValue;

    /**
     * Static, so it is shared by every switch node in the process; key is "flowId:nodeId", value
     * is the flow version id recorded at start.
     */
    private static final ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    /**
     * Static registry from "flowId:versionId:nodeId" to the started instance; onMessage takes its
     * runtime context from the entry found here.
     */
    private static final ConcurrentHashMap<String, RuleEngineSwitchNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();


    /**
     * If "settings" is absent, property and propertyType stay null and checkall/repair default to
     * false; a missing "case" flag on a rule also becomes false.
     */
    public RuleEngineSwitchNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.property = MapUtils.getString(settings, "property");
        this.propertyType = MapUtils.getString(settings, "propertyType");
        this.checkAll = MapUtils.getBooleanValue(settings, "checkall");
        this.repair = MapUtils.getBooleanValue(settings, "repair");
        // The JSON round trip turns whatever list form "rules" has into List<Map>; a missing or
        // empty value leaves rules as an empty list.
        List<Map> maps = JSON.parseArray(JSON.toJSONString(MapUtils.getObject(settings, "rules")), Map.class);
        List<SwitchRule> switchRules = new ArrayList<>();
        if (CollUtil.isNotEmpty(maps)) {
            maps.forEach(
                    rule -> {
                        SwitchRule switchRule = new SwitchRule();
                        switchRule.setType(MapUtils.getString(rule, "t"));
                        switchRule.setValue(MapUtils.getString(rule, "v"));
                        switchRule.setValueType(MapUtils.getString(rule, "vt"));
                        switchRule.setValue2(MapUtils.getString(rule, "v2"));
                        switchRule.setValueType2(MapUtils.getString(rule, "v2t"));
                        switchRule.setIsCase(MapUtils.getBooleanValue(rule, "case"));
                        switchRules.add(switchRule);
                    }
            );
        }
        this.rules = switchRules;
        // Must run after rules is assigned, because it replaces the list with the reordered one.
        initRulesOrder();
    }

    /**
     * 初始化规则顺序：其他规则在前，"else"规则在最后
     */
    private void initRulesOrder() {
        if (ObjectUtil.isEmpty(rules)) {
            return;
        }

        List<SwitchRule> orderedRules = new ArrayList<>();
        List<SwitchRule> elseRules = new ArrayList<>();

        // 分离"else"规则和其他规则
        for (SwitchRule rule : rules) {
            // Stable split: configured [a, else, b] becomes [a, b, else], so rule b moves from
            // port 2 to port 1.
            if ("else".equals(rule.getType())) {
                elseRules.add(rule);
            } else {
                orderedRules.add(rule);
            }
        }

        // "else"规则放在最后
        orderedRules.addAll(elseRules);
        this.rules = orderedRules;
    }

    @Override
    public void init(RuntimeContext runtimeContext) {
        super.init(runtimeContext);
    }

    @Override
    public void start() {
        // An inactive node is never put in the registries; its onMessage also returns early.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】选择器节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }

        String shortKey = makeShortKey(getFlowId(), this.getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), this.getId());

        if (null != currenVersionId && !currenVersionId.equals(getFlowCurrentVersionId())) {
            flowIdNodeId2NodeMap.remove(fullKey);
        }

        // The short key records the current version, and the full key makes this instance the one
        // onMessage will find for this version.
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);

        super.start();
    }

    @Override
    public void stop() {
        // Keys are built from the current version id, so they match the entries start created only
        // if the version is unchanged since start.
        String shortKey = makeShortKey(getFlowId(), this.getId());
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), this.getId());

        flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
        flowIdNodeId2NodeMap.remove(fullKey);

        super.stop();
    }

    @Override
    public void complete(Message msg) {
        super.complete(msg);
    }

    @Override
    public Message processMessage(Message msg) {
        // Returns msg.clone() without checking any rules; routing is done in onMessage.
        return msg.clone();
    }

    /**
     * 应用所有规则，返回匹配结果列表
     */
    private List<Boolean> applyRules(Object propertyValue, EnumDataType propertyValueType,
                                     RuntimeContext context, Message message) {
        // Pre-filled with false, one entry per rule, so every index lines up with a port even when
        // evaluation stops early.
        List<Boolean> matchResults = new ArrayList<>(Collections.nCopies(rules.size(), false));
        if (ObjectUtil.isEmpty(rules)) {
            return matchResults;
        }

        // Stays true until some rule matches; an "else" rule is selected only if it is still true.
        boolean elseFlag = true; // 标记是否应该执行else规则

        for (int i = 0; i < rules.size(); i++) {
            SwitchRule rule = rules.get(i);

            // Example: value 7, rules [gt 10, lt 5, else]. Neither comparison matches, so the
            // result is [false, false, true]. The break means only the first "else" can ever be
            // set.
            if ("else".equals(rule.getType())) {
                if (elseFlag) {
                    matchResults.set(i, true);
                }
                break; // else规则总是最后一个，处理完后退出
            }

            try {
                // 获取规则值
                Object v1 = PropertyUtils.getPropertyValue(
                        rule.getValueType(), rule.getValue(), context, message, () -> previousValue);
                // The second operand is resolved only when value2 is non-blank; otherwise the
                // operator receives null.
                Object v2 = StrUtil.isNotBlank(rule.getValue2())
                        ? PropertyUtils.getPropertyValue(
                        rule.getValueType2(), rule.getValue2(), context, message, () -> previousValue)
                        : null;

                // 评估规则
                boolean matches = SwitchOperators.match(rule, propertyValue, propertyValueType, v1, v2, elseFlag, context, message);

                // Example: value 20, rules [gt 10, gt 15, else]. With checkAll false the result is
                // [true, false, false]; with checkAll true it is [true, true, false].
                if (matches) {
                    matchResults.set(i, true);
                    elseFlag = false; // 匹配到规则后，else规则不再执行

                    // 如果不是checkAll模式，匹配到第一个就返回
                    if (!checkAll) {
                        break;
                    }
                }
            } catch (Exception e) {
                // A rule that throws counts as no match and leaves elseFlag unchanged, so later
                // rules and the "else" rule are still evaluated.
                LOGGER.warn("Rule evaluation failed for rule {}: {}", i, rule.getType(), e);
            }
        }

        return matchResults;
    }

    /**
     * 构建结果消息
     */
    private void buildResultMessage(Message originalMessage, Object propertyValue, List<Boolean> matchResults) {
        // 获取所有匹配的端口索引
        List<Integer> matchedPorts = new ArrayList<>();
        // Turns flags into port indices, e.g. [false, true, true] becomes [1, 2].
        for (int i = 0; i < matchResults.size(); i++) {
            if (Boolean.TRUE.equals(matchResults.get(i))) {
                matchedPorts.add(i);
            }
        }

        Map<String, Object> resultData = new HashMap<>();
        resultData.put("nodeId", this.getId());
        resultData.put("property", this.property);
        resultData.put("propertyValue", propertyValue);
        resultData.put("checkAll", this.checkAll);

        // Both results are stored as JSON-typed message properties; onMessage later reads
        // "matchedPorts" back to decide where to send.
        originalMessage.setPropWithType("switchInfo", EnumDataType.JSON, resultData);
        originalMessage.setPropWithType("matchedPorts", EnumDataType.JSON, matchedPorts);
    }


    @Override
    public void onMessage(Message message) {
        if (!this.getActive()) {
            return;
        }

        RuntimeContext runtimeContext = getRuntimeContext();
        Meta meta = runtimeContext.getMeta();
        // The row for this run is built up in exeLogMap and written once at the end, by either the
        // success branch or the failure branch.
        RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");
        Map<String, Object> exeLogMap = new HashMap<>();
        exeLogMap.put("rule_engine_current_version_id", getFlowCurrentVersionId());
        exeLogMap.put("rule_engine_id", getFlowId());
        exeLogMap.put("rule_engine_name", getFlowName());
        exeLogMap.put("rule_engine_node_id", getId());
        exeLogMap.put("rule_engine_node_name", getName());
        exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());
        Date dateNodeExeStartTime = new Date();
        exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));

        // Set before any processing, so code reached from this run sees this node as the current
        // one.
        runtimeContext.setCurrentNode(this);

        Message newMessage = message.clone();
        try {
            if (ObjectUtil.isEmpty(newMessage)) {
                super.onMessage(null);
            }
            // With no rules configured, the clone goes straight to super.onMessage and no port
            // selection happens.
            if (CollUtil.isEmpty(rules)) {
                super.onMessage(newMessage);
            } else {
                // Depends on start having registered an instance under the current version's full
                // key.
                RuleEngineSwitchNode ruleEngineSwitchNode = flowIdNodeId2NodeMap.get(makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId()));

                RuntimeContext context = ruleEngineSwitchNode.getRuntimeContext();

                // 获取属性值
                Object propertyValue = PropertyUtils.getPropertyValue(
                        propertyType, property, context, newMessage, null);
                EnumDataType propertyValueType = PropertyUtils.getPropertyValueType(
                        propertyType, property, newMessage);

                // 应用规则（根据checkAll参数决定是单一匹配还是多播）
                List<Boolean> matchResults = applyRules(
                        propertyValue, propertyValueType, context, newMessage);

                // 构建结果消息
                buildResultMessage(newMessage, propertyValue, matchResults);

                // 更新状态
                previousValue = propertyValue;
                LOGGER.info("switch节点:【{}】, 处理完成,message信息:{}", this.getFlowName() + "_" + this.getName(), newMessage);
                // Ports are taken from the message property written by buildResultMessage, not
                // from matchResults directly.
                List<Integer> matchedPorts = extractMatchedPorts(newMessage);

                // 只发送到匹配的端口
                if (ObjectUtil.isNotEmpty(matchedPorts)) {
                    // Every matched port receives the same newMessage instance, in ascending port
                    // order.
                    for (int portIndex : matchedPorts) {
                        sendToPort(portIndex, newMessage);
                    }
                }


            }

            // complete runs after all sends, and before the success row is written.
            complete(newMessage);
            exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【成功】", getName()));
            exeLogMap.put("error_message", "success");
            exeLogMap.put("message_in", CommonUtils.substr(message.format()));
            exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(newMessage.format()) : "{}");
            // Written only when nothing above threw; a failure in one downstream node is caught in
            // sendToPort and never reaches this point.
            exeLogRs.create(exeLogMap);
        } catch (Exception e) {
            // 更新运行日志
            exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【失败】", getName()));
            exeLogMap.put("error_message", CommonUtils.substr(ExceptionUtils.getStackTrace(e)));
            exeLogMap.put("message_in", CommonUtils.substr(message.format()));
            exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(newMessage.format()) : "{}");
            exeLogRs.create(exeLogMap);

            LOGGER.error("规则引擎【{}】节点【{}】处理消息【{}】发生异常", getFlowName(), getName(), message.format(), e);
            String errName = "MessageProcessError";
            String errMessage = String.format("处理消息【%s】发生异常", message.format());
            String errStack = ExceptionUtils.getStackTrace(e);
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            handleNodeException(this, e, message);
        }
    }

    /**
     * 从处理结果中提取要发送的目标端口
     */
    private List<Integer> extractMatchedPorts(Message switchResult) {
        // A missing or empty "matchedPorts" property gives an empty list, so nothing is sent.
        if (ObjectUtil.isEmpty(switchResult) || ObjectUtil.isEmpty(switchResult.getProp("matchedPorts"))) {
            return Collections.emptyList();
        }

        try {
            Object targetPortsObj = switchResult.getProp("matchedPorts");
            // The JSON round trip turns the stored list into List<Integer>; if parsing fails, the
            // method returns an empty list and no port receives the message.
            List<Integer> matchedPorts = JSON.parseArray(JSON.toJSONString(targetPortsObj), Integer.class);
            return matchedPorts;
        } catch (Exception e) {
            LOGGER.warn("Failed to extract matched ports from result", e);
            return Collections.emptyList();
        }
    }

    /**
     * 发送消息到单个端口
     */
    private void sendToPort(int portIndex, Message switchResult) {
        // 检查端口索引是否有效
        if (portIndex < 0 || portIndex >= getWires().size()) {
            LOGGER.warn("Invalid port index: {}, valid range: 0-{}", portIndex, getWires().size() - 1);
            return;
        }

        List<AbsNode> nodes = getWires().get(portIndex);
        if (ObjectUtil.isEmpty(nodes)) {
            LOGGER.debug("No nodes connected to port {}", portIndex);
            return;
        }

        // Each send is wrapped separately, so one failing downstream node does not stop delivery
        // to the remaining nodes on the port.
        for (AbsNode node : nodes) {
            try {
                LOGGER.debug("Sending message to port {} node: {}", portIndex, node.getId());
                node.onMessage(switchResult);
            } catch (Exception e) {
                LOGGER.error("Failed to send message to node {} on port {}", node.getId(), portIndex, e);
            }
        }
    }


    /**
     * For example, flow "f1" and node "n1" give "f1:n1".
     */
    public static String makeShortKey(String flowId, String nodeId) {
        return flowId + ":" + nodeId;
    }

    /**
     * For example, flow "f1", version "v2" and node "n1" give "f1:v2:n1"; start, stop and
     * onMessage must build keys the same way.
     */
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }
}
