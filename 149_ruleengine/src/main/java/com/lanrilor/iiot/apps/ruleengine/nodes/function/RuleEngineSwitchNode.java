/*
 * Implements a switch node in a rule-engine flow. For each incoming message it reads one
 * configured property and tests it against an ordered list of rules. It then forwards the message
 * to the output wires whose index equals each matched rule's position. The constructor turns the
 * settings into SwitchRule objects and moves "else" rules to the end. start() registers the
 * instance in two static maps keyed by flow, version and node, and onMessage looks itself up there
 * to get its runtime context. applyRules yields one boolean per rule; buildResultMessage stores
 * the matched indices as "matchedPorts", and extractMatchedPorts reads them back for sendToPort. A
 * success or failure row is written to the execution log and committed, and previousValue carries
 * the tested value across messages.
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
import com.lanrilor.snest.engine.context.BaseContextHandler;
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
 * 选择器节点实现
 *
 * <p>路由逻辑：</p>
 * <ul>
 *   <li>根据每个rule的type，使用对应的operator计算是否匹配</li>
 *   <li>将本次的属性值保存下来，供后续规则比较使用</li>
 *   <li>根据是否开启checkAll，决定是匹配所有规则还是只取第一个匹配的规则</li>
 *   <li>没有规则匹配时走else规则</li>
 * </ul>
 *
 * <p>配置参数：</p>
 * <ul>
 *   <li><b>property</b>：需要判断的属性路径</li>
 *   <li><b>propertyType</b>：属性来源类型</li>
 *   <li><b>rules</b>：每个规则的配置，包含t、v、vt、v2、v2t、case</li>
 *   <li><b>checkall</b>：匹配所有规则，或者以第一个匹配为准</li>
 *   <li><b>repair</b>：repair配置项</li>
 * </ul>
 *
 * @see AbsNode
 * @see SwitchRule
 * @see SwitchOperators
 */
public class RuleEngineSwitchNode extends AbsNode {

    /**
     * 日志记录器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineSwitchNode.class);

    /**
     * 规则列表
     * <p>每个规则定义一种比较条件</p>
     */
    private List<SwitchRule> rules;

    /**
     * 要测试的属性路径
     */
    private String property;

    /**
     * 属性来源类型
     */
    private String propertyType;

    /**
     * 是否检查所有规则
     * <p>true: 匹配所有满足的规则, false: 只匹配第一个满足的规则</p>
     */
    private boolean checkAll;

    /**
     * repair配置项
     */
    private boolean repair;

    /**
     * 上一条消息的属性值
     */
    private Object previousValue;

    /**
     * 流程ID + 节点ID => 当前版本ID的映射
     * <p>用于跟踪流程版本变化</p>
     */
    private static final ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();

    /**
     * 流程ID:版本ID:节点ID => RuleEngineSwitchNode实例的映射
     * <p>全局缓存，用于在运行时快速获取节点实例</p>
     */
    private static final ConcurrentHashMap<String, RuleEngineSwitchNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    /**
     * 构造函数
     * <p>从配置中初始化switch节点的参数</p>
     *
     * @param ruleEngineNodeMap 节点配置Map，包含所有节点参数
     */
    public RuleEngineSwitchNode(Map<String, Object> ruleEngineNodeMap) {
        // The base constructor runs first and receives the whole node map; only the "settings"
        // sub-map is read here.
        super(ruleEngineNodeMap);

        // MapUtils getters accept a null map, so a node without "settings" ends up with null
        // property fields and false flags rather than throwing.
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");

        this.property = MapUtils.getString(settings, "property");
        this.propertyType = MapUtils.getString(settings, "propertyType");
        // The key is the lowercase "checkall"; when it is absent getBooleanValue gives false, so
        // first-match mode is the default.
        this.checkAll = MapUtils.getBooleanValue(settings, "checkall");
        this.repair = MapUtils.getBooleanValue(settings, "repair");

        // Serialising to a JSON string and parsing back turns whatever the "rules" entry holds
        // into a List of Map; when parsing yields null or an empty list, no rules are added below.
        List<Map> maps = JSON.parseArray(JSON.toJSONString(MapUtils.getObject(settings, "rules")), Map.class);
        List<SwitchRule> switchRuleList = new ArrayList<>();
        if (CollUtil.isNotEmpty(maps)) {
            maps.forEach(map -> {
                SwitchRule switchRule = new SwitchRule();
                // Each rule uses short keys: t is the operator type, v/vt the first value and its
                // source type, v2/v2t the optional second value, and case defaults to false when
                // missing.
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
        // Must run after rules is assigned, because rule positions are fixed here and later serve
        // as port numbers.
        initRulesOrder();
    }

    /**
     * 重新排序规则列表，else规则移到最后
     */
    private void initRulesOrder() {
        // rules is always a list after the constructor, so this only skips the work when no rules
        // were configured.
        if (ObjectUtil.isEmpty(rules)) {
            return;
        }
        List<SwitchRule> sortedRules = new ArrayList<>();
        List<SwitchRule> elseRules = new ArrayList<>();
        for (SwitchRule rule : rules) {
            // Else rules keep their relative order but move behind all others, e.g. [else, eq, gt]
            // becomes [eq, gt, else]; port i therefore means the i-th rule after this reordering,
            // not the i-th one configured.
            if ("else".equals(rule.getType())) {
                elseRules.add(rule);
            } else {
                sortedRules.add(rule);
            }
        }
        sortedRules.addAll(elseRules);
        this.rules = sortedRules;
    }

    /**
     * 初始化节点
     * <p>调用父类初始化，完成基础配置</p>
     *
     * @param context 运行时上下文
     */
    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    /**
     * 启动节点
     * <p>维护流程版本到节点实例的映射</p>
     */
    @Override
    public void start() {

        // An inactive node is not registered in the static maps; onMessage also returns early for
        // it.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】选择器节点【{}】未激活", getFlowName(), getName());
            return;
        }

        // The short key has no version and records which flow version is current for this node;
        // the full key includes the version so instances of different versions are held under
        // different entries.
        String shortKey = makeShortKey(getFlowId(), getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());

        // 版本变化时移除缓存
        if (currenVersionId != null) {
            if (!currenVersionId.equals(getFlowCurrentVersionId())) {
                flowIdNodeId2NodeMap.remove(fullKey);
            }
        }

        // Records this start's version as current and registers this instance, replacing any
        // earlier instance under the same full key.
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);
        super.start();
    }

    /**
     * 停止节点
     * <p>从缓存中移除节点实例</p>
     */
    @Override
    public void stop() {
        // Both keys are rebuilt from the current version, so stop removes exactly the entries
        // start put for that version.
        String shortKey = makeShortKey(getFlowId(), getId());
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
        flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
        flowIdNodeId2NodeMap.remove(fullKey);
        super.stop();
    }

    /**
     * 完成节点处理
     *
     * @param message 输出消息
     */
    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * 处理消息
     * <p>当前实现为克隆消息，实际的路由处理在onMessage中进行</p>
     *
     * @param message 输入消息
     * @return 克隆的消息
     */
    @Override
    public Message processMessage(Message message) {
        // Only a clone is returned here; onMessage does the routing itself and does not call this
        // method.
        return message.clone();
    }

    /**
     * 应用switch规则判断属性值，返回每个规则的匹配结果
     *
     * @param propertyValue 属性值
     * @param propertyValueType 属性数据类型
     * @param runtimeContext 运行时上下文
     * @param message 当前消息
     * @return 每个规则是否匹配，索引与规则顺序一致
     */
    private List<Boolean> applyRules(Object propertyValue, Message.EnumDataType propertyValueType, RuntimeContext runtimeContext, Message message) {
        // 匹配结果索引：matchResults[i] 表示规则i是否匹配
        List<Boolean> matchResults = new ArrayList<>(Collections.nCopies(rules.size(), false));
        // The result list is built before this check; with no rules it is an empty list.
        if (ObjectUtil.isEmpty(rules)) {
            return matchResults;
        }

        // 为true表示尚无规则匹配，else规则可以生效
        boolean elseFlag = true;

        // Rules are evaluated in list order, which after initRulesOrder puts every else rule after
        // every non-else rule.
        for (int i = 0; i < rules.size(); i++) {
            SwitchRule rule = rules.get(i);

            // 遇到else规则：没有规则匹配时选中else，结束遍历
            if ("else".equals(rule.getType())) {
                // elseFlag is still true only when no earlier rule matched. The break means only
                // the first else rule can ever be selected. Example with [eq 5, gt 10, else]:
                // value 3 gives [false, false, true], and value 12 gives [false, true, false].
                if (elseFlag) {
                    matchResults.set(i, true);
                }
                break;
            }

            // 获取比较值
            try {

                // The lambda returning previousValue is handed to the resolver. It is read only
                // when called, so it sees the value left by the previous message.
                Object v1 = PropertyUtils.getPropertyValue(rule.getValueType(), rule.getValue(), runtimeContext, message, () -> previousValue);
                // The second value is resolved only when v2 is non-blank; otherwise the operator
                // receives null for it.
                Object v2 = StrUtil.isNotBlank(rule.getValue2()) ? PropertyUtils.getPropertyValue(rule.getValueType2(), rule.getValue2(), runtimeContext, message, () -> previousValue) : null;

                // 应用operator
                boolean matches = SwitchOperators.match(rule, propertyValue, propertyValueType, v1, v2, elseFlag);

                // A match sets this rule's slot and clears elseFlag, so a later else rule stays
                // false.
                if (matches) {
                    // 判断规则是否匹配，匹配则关闭else分支标识
                    matchResults.set(i, true);
                    elseFlag = false;

                    // 默认如果不是全部匹配，则仅匹配第一个符合的规则
                    if (!checkAll) {
                        // In first-match mode the remaining slots stay false; with checkAll every
                        // rule is tested and several ports may be chosen.
                        return matchResults;
                    }
                }

            } catch (Exception e) {
                // A failing rule is logged and counted as no match; the loop continues, so a later
                // rule or the else rule can still be selected.
                LOGGER.warn("Rule evaluation failed for rule {}: {}, error={}", i, rule.getType(), e.getMessage());
            }

        }

        return matchResults;
    }

    /**
     * 构建switch结果消息
     * <p>在消息中添加switch相关的属性</p>
     * <ul>
     *   <li>switchInfo - 包含节点ID、判断的属性、属性值和checkAll配置</li>
     *   <li>matchedPorts - 包含所有匹配规则对应的端口列表</li>
     * </ul>
     *
     * @param original 原始消息
     * @param propertyValue 被判断的属性值
     * @param matchResults 所有规则的匹配结果
     */
    private void buildResultMessage(Message original, Object propertyValue, List<Boolean> matchResults) {
        // 根据 matchResults 计算所有匹配规则对应的端口
        // matchResults 的索引即为端口号（每个规则对应一个端口）
        List<Integer> matchedPorts = new ArrayList<>();
        // Indices of true entries become the port numbers, e.g. [false, true, true] gives [1, 2].
        for (int i = 0; i < matchResults.size(); i++) {
            if (Boolean.TRUE.equals(matchResults.get(i))) {
                matchedPorts.add(i);
            }
        }

        // 将switch信息存储到消息的属性中
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("nodeId", getId());
        resultData.put("property", property);
        resultData.put("propertyValue", propertyValue);
        resultData.put("checkAll", checkAll);

        // Both properties are written onto the message passed in, which in onMessage is the clone
        // that gets forwarded, so downstream nodes can read them.
        original.setProp("switchInfo", Message.EnumDataType.JSON, resultData);
        original.setProp("matchedPorts", Message.EnumDataType.JSON, matchedPorts);
    }

    /**
     * 处理消息并根据switch规则进行路由
     *
     * <p>Switch节点的路由逻辑：</p>
     * <ol>
     *   <li>提取消息中需要判断的属性值</li>
     *   <li>按顺序遍历所有switch规则</li>
     *   <li>对每个规则应用对应的operator进行判断</li>
     *   <li>根据checkAll配置决定是否继续判断后续规则</li>
     *   <li>将结果存入消息属性，并根据结果路由到相应端口</li>
     * </ol>
     *
     * <p>执行结果写入执行日志。</p>
     *
     * @param message 输入消息
     */
    @Override
    public void onMessage(Message message) {
        // An inactive node drops the message with no execution-log row.
        if (!getActive()) {
            return;
        }

        LOGGER.info("switch节点:【{}】, 初始message信息:{}", getFlowName() + "_" + getName(), message);

        // The execution-log record set comes from the Meta bound to the current thread context.
        Meta meta = BaseContextHandler.getMeta();
        RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");

        // The flow instance data travels in the "__instance" property; if it is absent, MapUtils
        // yields null for every instance field logged below.
        Map<String, Object> exeInstanceMap = (Map<String, Object>) message.getProp("__instance");

        String exeInstanceId = MapUtils.getString(exeInstanceMap, "id");

        Map<String, Object> exeLogMap = new HashMap<>();
        exeLogMap.put("rule_engine_current_version_id", MapUtils.getString(exeInstanceMap, "rule_engine_current_version_id"));
        exeLogMap.put("rule_engine_id", MapUtils.getString(exeInstanceMap, "rule_engine_id"));
        exeLogMap.put("rule_engine_name", MapUtils.getString(exeInstanceMap, "rule_engine_name"));
        exeLogMap.put("rule_engine_node_id", getId());
        exeLogMap.put("rule_engine_node_name", getName());
        exeLogMap.put("execute_instance_id", exeInstanceId);
        Date dateNodeExeStartTime = new Date();
        exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));

        // Routing works on the clone; the received message is serialised on its own as message_in.
        Message newMessage = message.clone();
        try {

            if (ObjectUtil.isEmpty(newMessage)) {
                super.onMessage(null);
            }
            // With no rules the clone is passed to the base class handler unchanged and no port is
            // used.
            if (CollUtil.isEmpty(rules)) {
                super.onMessage(newMessage);
            } else {
                // 执行switch规则
                RuleEngineSwitchNode switchNode = flowIdNodeId2NodeMap.get(makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId()));
                // The lookup finds an entry only after start() registered this flow, version and
                // node. A missing entry throws here, and the failure branch below logs it.
                RuntimeContext runtimeContext = switchNode.getRuntimeContext();
                // The tested value is read with a null supplier, unlike rule values, which get the
                // previous value.
                Object propertyValue = PropertyUtils.getPropertyValue(propertyType, property, runtimeContext, newMessage, null);
                Message.EnumDataType propertyValueType = PropertyUtils.getPropertyValueType(propertyType, property, newMessage);
                List<Boolean> matchResults = applyRules(propertyValue, propertyValueType, runtimeContext, newMessage);

                // 将结果存入消息
                buildResultMessage(newMessage, propertyValue, matchResults);
                // previousValue is updated only after all rules ran on this message, so rules
                // always compare against the prior message. It stays unchanged when there are no
                // rules or evaluation throws.
                previousValue = propertyValue;

                LOGGER.info("switch节点:【{}】, 处理完成,message信息:{}", getFlowName() + "_" + getName(), newMessage);

                // 提取匹配的端口并发送消息
                List<Integer> matchedPorts = extractMatchedPorts(newMessage);
                // The port list is read back from the property buildResultMessage just wrote,
                // rather than from matchResults directly.
                if (ObjectUtil.isNotEmpty(matchedPorts)) {
                    // 根据匹配的端口发送消息
                    for (Integer port : matchedPorts) {
                        // Ports are visited in ascending index order, and the same message
                        // instance is sent to every matched port.
                        sendToPort(port, newMessage);
                    }
                }
            }

            // complete runs only after all ports were sent to.
            complete(newMessage);

            exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            // Elapsed time is whole milliseconds between the two Date stamps taken around the
            // work.
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【成功】", getName()));
            exeLogMap.put("error_message", "success");
            // message_in is the received message, passed through CommonUtils.substr before being
            // stored.
            exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
            exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage)) : "{}");
            // Each message creates one log row, then flushes and commits the record set's Meta
            // straight away.
            exeLogRs.create(exeLogMap);
            exeLogRs.getMeta().flush();
            exeLogRs.getMeta().commit();

        } catch (Exception e) {
            // The failure row carries the same fields as the success row, with the stack trace as
            // error_message.
            exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
            Date dateNodeExeEndTime = new Date();
            exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
            Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
            exeLogMap.put("execute_spend_millis", duration.toMillis());
            exeLogMap.put("content", String.format("节点【%s】执行【失败】", getName()));
            exeLogMap.put("error_message", CommonUtils.substr(ExceptionUtils.getStackTrace(e)));
            exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
            exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage)) : "{}");
            exeLogRs.create(exeLogMap);
            exeLogRs.getMeta().flush();
            exeLogRs.getMeta().commit();

            // The log row is committed before handleNodeException runs, and the AppException
            // rethrow then reports the failure to the caller.
            handleNodeException(this, e, message);
            throw new AppException("switch:【%s】 处理message信息异常{%s}", getFlowName() + "_" + getName(), e.getMessage());
        }

    }

    /**
     * 从switch结果消息中提取匹配的端口列表
     *
     * @param switchResult switch处理后的消息
     * @return 匹配的端口列表
     */
    private List<Integer> extractMatchedPorts(Message switchResult) {
        // A missing or empty "matchedPorts" property yields an empty list, so nothing is sent.
        if (ObjectUtil.isEmpty(switchResult) || ObjectUtil.isEmpty(switchResult.getProp("matchedPorts"))) {
            return Collections.emptyList();
        }

        try {
            Object data = switchResult.getProp("matchedPorts");
            // The JSON round trip turns whatever list type the property holds into Integer values;
            // a conversion failure is logged and treated as no ports.
            @SuppressWarnings("unchecked")
            List<Integer> ports = (List<Integer>) JSON.parseArray(JSON.toJSONString(data), Integer.class);
            return ports;
        } catch (Exception e) {
            LOGGER.warn("Failed to extract matched ports from result", e);
            return Collections.emptyList();
        }
    }

    /**
     * 根据端口索引发送消息到所有连接的节点
     *
     * @param port 端口索引
     * @param switchResult switch处理后的消息
     */
    private void sendToPort(int port, Message switchResult) {
        // A port at or beyond the wire count is logged and skipped, e.g. three rules with two wire
        // groups means port 2 is dropped.
        if (port < 0 || port >= getWires().size()) {
            LOGGER.warn("Invalid port index: {}, valid range: 0-{}", port, getWires().size() - 1);
            return;
        }

        List<AbsNode> nodes = getWires().get(port);

        // A port with no connected nodes is skipped, and this is logged only at debug level.
        if (ObjectUtil.isEmpty(nodes)) {
            LOGGER.debug("No nodes connected to port {}", port);
            return;
        }

        // Each downstream node's exception is logged and swallowed, so the remaining nodes and
        // ports still receive the message and the switch itself still succeeds.
        for (AbsNode node: nodes) {
            try {
                LOGGER.debug("Sending message to port {} node: {}", port, node.getId());
                node.onMessage(switchResult);
            } catch (Exception e) {
                LOGGER.error("Failed to send message to node {} on port {}", node.getId(), port, e);
            }
        }
    }

    /**
     * 生成短键值
     *
     * @param flowId 流程ID
     * @param nodeId 节点ID
     * @return 短键值格式：flowId:nodeId
     */
    public static String makeShortKey(String flowId, String nodeId) {
        // The version-free key, e.g. flow "f1" and node "n1" give "f1:n1".
        return flowId + ":" + nodeId;
    }

    /**
     * 生成完整键值
     *
     * @param flowId 流程ID
     * @param flowCurrentVersionId 当前版本ID
     * @param nodeId 节点ID
     * @return 完整键值格式：flowId:flowCurrentVersionId:nodeId
     */
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        // The version-specific key, e.g. "f1", "v2", "n1" give "f1:v2:n1".
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }
}
