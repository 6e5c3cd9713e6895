/*
 * Routes each incoming message to output ports by testing one property value against an ordered
 * rule list, with else rules moved to the end so that rule index i feeds port i. start registers
 * the instance in two static maps keyed by flow, version and node, and stop removes those entries.
 * onMessage looks the instance up in those maps, so start must have run first. onMessage clones
 * the message, evaluates the rules, stores the matched indexes as message properties, reads them
 * back and calls every node wired to each matched port. It then completes and writes an
 * execution-log record whether it succeeds or fails. previousValue carries the property value of
 * the last message this instance handled into the next rule evaluation.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.SwitchRule;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.SwitchOperators;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;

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
 * Routes a message to output ports according to a list of rules. Each port index is equal to the
 * index of the rule after sorting.
 */
public class RuleEngineSwitchNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineSwitchNode.class);

    /**
     * 规则配置列表，定义了switch节点的判断规则
     */
    private List<SwitchRule> rules;

    /**
     * 属性名称, 选择器节点中【属性】框中输入的类型
     */
    private String property;

    /**
     * 属性类型, 选择器节点中【属性】框后的下拉框选择
     */
    private String propertyType;

    /**
     * 是否检查全部条件 <br> true在全部的规则运行后才停止 <br> false在匹配到第一个规则时就停止
     */
    private boolean checkAll;

    private boolean repair;

    /**
     * 上一次处理的属性值
     */
    private Object previousValue;

    /**
     * Both maps are static and shared by all switch nodes. The first is keyed "flowId:nodeId" and
     * holds the running version. The second is keyed "flowId:version:nodeId" and holds the node
     * instance that onMessage looks up.
     */
    private static final ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, RuleEngineSwitchNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    /**
     * Missing checkall or repair settings read as false. Each rule map uses the short keys t, v,
     * vt, v2, v2t and case, and a missing case reads as false.
     */
    public RuleEngineSwitchNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.property = MapUtils.getString(settings, "property");
        this.propertyType = MapUtils.getString(settings, "propertyType");
        this.checkAll = MapUtils.getBooleanValue(settings, "checkall");
        this.repair = MapUtils.getBooleanValue(settings, "repair");
        // Serialising to JSON and back turns any list-like setting into a list of maps. A missing
        // "rules" setting gives an empty rule list.
        List<Map> maps = JSON.parseArray(JSON.toJSONString(MapUtils.getObject(settings, "rules")), Map.class);
        List<SwitchRule> switchRuleList = new ArrayList<>();

        if (CollUtil.isNotEmpty(maps)) {
            maps.forEach(map -> {
                SwitchRule switchRule = new SwitchRule();
                switchRule.setType(MapUtils.getString(map, "t"));
                switchRule.setValue(MapUtils.getString(map, "v"));
                switchRule.setValueType(MapUtils.getString(map, "vt"));
                switchRule.setValue2(MapUtils.getString(map, "v2"));
                switchRule.setValueType2(MapUtils.getString(map, "v2t"));
                switchRule.setIsCase(MapUtils.getBooleanValue(map, "case"));
                switchRuleList.add(switchRule);
            });
        }
        this.rules = switchRuleList;
        // Sorting runs once, at construction, and fixes which output port each rule feeds.
        initRulesOrder();
    }

    /**
     * 分支规则执行顺序与端口对齐，else 规则排到最后
     */
    private void initRulesOrder() {
        // A null or empty rule list is left as it is.
        if (ObjectUtil.isEmpty(this.rules)) {
            return;
        }
        // Non-else rules keep their relative order, and else rules follow in their own order. For
        // example, [else, eq, gt] becomes [eq, gt, else], so eq feeds port 0 and else feeds port
        // 2.
        List<SwitchRule> sortedRules = new ArrayList<>();
        List<SwitchRule> elseRules = new ArrayList<>();
        for (SwitchRule rule : this.rules) {
            if ("else".equals(rule.getType())) {
                elseRules.add(rule);
                continue;
            }
            sortedRules.add(rule);
        }
        sortedRules.addAll(elseRules);
        this.rules = sortedRules;
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node is not registered in the static maps, and its onMessage returns at
        // once.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】选择器节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }
        // The short key holds only flow and node, so it records which version last started this
        // node.
        String shortKey = makeShortKey(this.getFlowId(), this.getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        // When the flow's version has changed, this removes the full key for the current version.
        // The map entry is then written again two lines below.
        if (currenVersionId != null && !currenVersionId.equals(this.getFlowCurrentVersionId())) {
            flowIdNodeId2NodeMap.remove(fullKey);
        }
        // Both writes replace any entry left by an earlier start under the same keys.
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, this.getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);
        super.start();
    }

    @Override
    public void stop() {
        // 当点击停止按钮时，重置map
        String shortKey = makeShortKey(this.getFlowId(), this.getId());
        // Removing both entries means a later onMessage for this flow, version and node finds no
        // instance until start runs again.
        String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
        flowIdNodeId2NodeMap.remove(fullKey);
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // No routing happens here; onMessage does the routing on its own clone.
        return message.clone();
    }

    /**
     * 应用规则列表，判断消息与每个规则的匹配情况
     *
     * @return 与规则列表索引一一对应的布尔值列表，true表示匹配，false表示不匹配
     */
    private List<Boolean> applyRules(Object propertyValue,
                                     Message.EnumDataType propertyValueType,
                                     RuntimeContext runtimeContext,
                                     Message message) {
        // annotation7.1、初始化结果列表，默认全部为false
        List<Boolean> matchResults = new ArrayList<>(Collections.nCopies(rules.size(), false));

        // With no rules the result list is empty, and no port is chosen.
        if (ObjectUtil.isEmpty(rules)) {
            return matchResults;
        }

        // 使用局部变量跟踪 else 规则状态
        boolean elseFlag = true;

        // annotation7.2、逐条应用规则
        for (int i = 0; i < rules.size(); i++) {
            // i is also the port index, because the rule list was sorted at construction.
            SwitchRule rule = rules.get(i);

            // 处理 else 规则
            if ("else".equals(rule.getType())) {
                // 只有在前面没有规则匹配时，else 才匹配
                if (elseFlag) {
                    // elseFlag is still true only when no earlier rule matched. With checkAll off,
                    // a match returns before this point, and with checkAll on, a match clears the
                    // flag.
                    matchResults.set(i, true);
                }
                // Nothing after the first else is evaluated. Any later else rules therefore never
                // match.
                break; // else 规则始终是最后一个
            }

            try {
                // 获取规则中的值
                Object v1 = PropertyUtils.getPropertyValue(rule.getValueType(),
                        rule.getValue(),
                        runtimeContext,
                        message,
                        () -> previousValue);
                // v2 is resolved only when a second value is configured; otherwise null is passed.
                // The supplier returns the property value of the previous message, because
                // previousValue is updated only after all rules have run.
                Object v2 = StrUtil.isNotBlank(rule.getValue2()) ?
                        PropertyUtils.getPropertyValue(rule.getValueType2(),
                                rule.getValue2(),
                                runtimeContext,
                                message,
                                () -> previousValue) : null;

                // 应用操作符进行比较
                boolean matches = SwitchOperators.match(
                        rule,
                        propertyValue,
                        propertyValueType,
                        v1,
                        v2,
                        elseFlag);

                // For example, with rules [A, B, else] where A and B both match, checkAll off
                // returns [true, false, false] and checkAll on returns [true, true, false].
                if (matches) {
                    matchResults.set(i, true);

                    // annotation7.2.1、如果找到匹配的规则且不需要检查所有规则，则返回结果
                    if (!checkAll) {
                        return matchResults;
                    }

                    // annotation7.2.2、 elseFlag置为false，表示else条件不满足
                    elseFlag = false;
                }
            } catch (Exception e) {
                // A rule that throws counts as not matched and does not clear elseFlag, so the
                // else rule can still fire.
                LOGGER.warn("Rule evaluation failed for rule {}: {}", i, rule.getType(), e);
            }
        }
        return matchResults;
    }

    /**
     * 构建结果消息，包含匹配信息和端口路由信息
     *
     * @param original      原始消息
     * @param propertyValue 属性值
     * @param matchResults  规则匹配结果列表（与rules列表一一对应）
     */
    private void buildResultMessage(Message original,
                                    Object propertyValue,
                                    List<Boolean> matchResults) {
        // 收集所有匹配的端口索引
        List<Integer> matchedPorts = new ArrayList<>();
        // Ports are collected in ascending order, and onMessage later sends to them in that order.
        for (int i = 0; i < matchResults.size(); i++) {
            if (Boolean.TRUE.equals(matchResults.get(i))) {
                matchedPorts.add(i);
            }
        }

        // 设置switchInfo属性，包含节点ID、属性名、属性值等信息
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("nodeId", getId());
        resultData.put("property", property);
        resultData.put("propertyValue", propertyValue);
        resultData.put("checkAll", checkAll);
        // Both properties are written onto the clone, so the message forwarded to each port
        // carries the routing result.
        original.setProp("switchInfo", Message.EnumDataType.JSON, resultData);

        // 直接设置 matchedPorts 属性，供端口转发使用
        original.setProp("matchedPorts", Message.EnumDataType.JSON, matchedPorts);

    }

    @Override
    public void onMessage(Message message) {
        // An inactive node returns without cloning, routing or writing a log record.
        if (!this.getActive()) {
            return;
        }
        LOGGER.info("switch节点:【{}】, 初始message信息:{}", this.getFlowName() + "_" + this.getName(), message);

        RuntimeContext context = this.getRuntimeContext();
        Meta meta = context.getMeta();
        RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");
        // The log map is filled with the identifying fields first, so the success path and the
        // failure path each write one record with the same fields.
        Map<String, Object> exeLogMap = new HashMap<>();
        exeLogMap.put("rule_engine_current_version_id", this.getFlowCurrentVersionId());
        exeLogMap.put("rule_engine_id", this.getFlowId());
        exeLogMap.put("rule_engine_name", this.getFlowName());
        exeLogMap.put("rule_engine_node_id", this.getId());
        exeLogMap.put("rule_engine_node_name", this.getName());
        exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());
        Date dateNodeExeStartTime = new Date();
        exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));

        // The original message is kept for the log's message_in, and all routing works on the
        // clone.
        Message newMessage = message.clone();

        try {
            // This call does not return, so execution goes on to the rule checks with the same
            // message.
            if (ObjectUtil.isEmpty(newMessage)) {
                // 没有消息对象直接complete
                super.onMessage(null);
            }

            // With no rules, the clone goes to the base class handling and no port is chosen here,
            // but complete and logging still run below. In the other branch the instance is looked
            // up by full key. If start has not registered it, the lookup gives null and the next
            // call throws into the failure path.
            if (CollUtil.isEmpty(this.rules)) {
                // 没有规则直接complete
                super.onMessage(newMessage);
            } else {
                // annotation1、获取当前节点对象
                RuleEngineSwitchNode switchNode = flowIdNodeId2NodeMap.get(
                        makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId()));

                // annotation2、获取运行时上下文
                RuntimeContext runtimeContext = switchNode.getRuntimeContext();

                // annotation3、获取属性值和类型
                Object propertyValue = PropertyUtils.getPropertyValue(this.propertyType,
                        this.property,
                        runtimeContext,
                        newMessage,
                        null);
                // The type is taken from the message, and SwitchOperators receives it together
                // with the value.
                Message.EnumDataType propertyValueType = PropertyUtils.getPropertyValueType(this.propertyType,
                        this.property,
                        newMessage);

                // annotation4、逐条应用规则
                List<Boolean> matchResults = applyRules(propertyValue,
                        propertyValueType,
                        runtimeContext,
                        newMessage);

                // annotation5、构建结果消息，包含匹配信息
                buildResultMessage(newMessage, propertyValue, matchResults);

                // 更新上个节点值
                this.previousValue = propertyValue;

                LOGGER.info("switch节点:【{}】, 处理完成,message信息:{}",
                        this.getFlowName() + "_" + this.getName(),
                        newMessage);

                // Each matched port gets the same message object. With checkAll set, several ports
                // can receive it in rule order.
                List<Integer> matchedPorts = extractMatchedPorts(newMessage);
                // Ports are read back from the property that buildResultMessage wrote. An empty
                // list means nothing is forwarded.
                if (ObjectUtil.isNotEmpty(matchedPorts)) {
                    for (Integer port : matchedPorts) {
                        // annotation6.1、端口转发策略
                        sendToPort(port, newMessage);
                    }
                }
            }
            // complete and the log record come only after every port send has returned, because
            // sendToPort calls each downstream node directly.
            complete(newMessage);
            exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            // The duration is the wall-clock time between the two Date values, recorded in
            // milliseconds.
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【成功】", this.getName()));
            exeLogMap.put("error_message", "success");
            exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
            exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage)) : "{}");
            exeLogRs.create(exeLogMap);
        } catch (Exception e) {
            // The failure record mirrors the success one, with the stack trace as error_message.
            exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【失败】", this.getName()));
            exeLogMap.put("error_message", CommonUtils.substr(ExceptionUtils.getStackTrace(e)));
            exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
            exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage)) : "{}");
            exeLogRs.create(exeLogMap);
            // 处理异常
            handleNodeException(this, e, message);
            // After logging and handleNodeException, the error is rethrown wrapped, so the caller
            // also sees the failure.
            throw new AppException("switch:【%s】 处理message信息异常",
                    this.getFlowName() + "_" + this.getName(),
                    e);
        }
    }

    /**
     * 从switch节点的执行结果中提取匹配的端口列表
     *
     * @param switchResult switch节点的处理结果消息
     * @return 匹配的端口索引列表
     */
    private List<Integer> extractMatchedPorts(Message switchResult) {
        if (ObjectUtil.isEmpty(switchResult)
                || ObjectUtil.isEmpty(switchResult.getProp("matchedPorts"))) {
            return Collections.emptyList();
        }
        try {
            // 从matchedPorts属性中获取端口列表
            Object data = switchResult.getProp("matchedPorts");
            // The JSON round trip turns the stored list back into Integers. Any parse failure
            // yields an empty list, so no port receives the message.
            return JSON.parseArray(JSON.toJSONString(data), Integer.class);
        } catch (Exception e) {
            LOGGER.warn("Failed to extract matched ports from result", e);
            return Collections.emptyList();
        }
    }

    /**
     * 发送消息到指定端口连接的节点
     *
     * @param port         端口索引
     * @param switchResult 要发送的消息
     */
    private void sendToPort(int port, Message switchResult) {
        // 验证端口索引是否在有效范围内
        if (port < 0 || port >= this.getWires().size()) {
            // For example, three rules with only two wires make port 2 invalid, and that match is
            // skipped.
            LOGGER.warn("Invalid port index: {}, valid range: 0-{}", port, this.getWires().size() - 1);
            return;
        }

        // 获取当前端口连接的节点列表
        List<AbsNode> nodes = (List) this.getWires().get(port);
        // A wired port with no nodes is skipped and only logged at debug level.
        if (ObjectUtil.isEmpty(nodes)) {
            LOGGER.debug("No nodes connected to port {}", port);
            return;
        }

        // 遍历每个节点并发送消息
        for (AbsNode node : nodes) {
            try {
                LOGGER.debug("Sending message to port {} node: {}", port, node.getId());
                // Downstream nodes run synchronously, one after another. One node failing does not
                // stop delivery to the others.
                node.onMessage(switchResult);
            } catch (Exception e) {
                LOGGER.error("Failed to send message to node {} on port {}", node.getId(), port, e);
            }
        }
    }

    /**
     * 生成简单key
     */
    public static String makeShortKey(String flowId, String nodeId) {
        // Holds only flow and node, so the key stays the same across versions of the flow.
        return flowId + ":" + nodeId;
    }

    /**
     * 生成完整的key
     */
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        // For example, flow f, version v and node n give f:v:n, so each version of a node has its
        // own entry.
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }
}
