/*
 * A rule-engine node that rewrites each incoming message by applying a list of change rules, in
 * order, to a clone of it. The constructor parses the rules from the node settings; start() and
 * stop() keep the instance in two static maps keyed by flow, flow version and node id, and
 * processMessage takes the runtime context from the instance found there. processRule dispatches
 * each rule by type to set, change, delete or move, which read and write values through
 * PropertyUtils using a location type and a property path. change compares the current value with
 * a "from" value by type (regex, string, number or boolean) and writes the "to" value only when
 * the result differs.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.ChangeRule;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;
import com.lanrilor.snest.engine.exception.AppException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineChangeNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineChangeNode.class);

    /**
     * Built once in the constructor; list order is the order in which processMessage applies the
     * rules.
     */
    private List<ChangeRule> rules;

    private static final ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, RuleEngineChangeNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    public RuleEngineChangeNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");

        // Whatever "rules" holds is serialized to JSON and parsed back, giving a list of plain
        // maps with the short keys read below.
        List<Map> maps = JSON.parseArray(JSON.toJSONString(MapUtils.getObject(settings, "rules")), Map.class);

        List<ChangeRule> changeRules = new ArrayList<>();

        if (CollUtil.isNotEmpty(maps)) {
            maps.forEach(map -> {
                ChangeRule changeRule = new ChangeRule();

                changeRule.setProperty(MapUtils.getString(map, "p"));
                changeRule.setPropertyType(MapUtils.getString(map, "pt"));
                changeRule.setTo(MapUtils.getString(map, "to"));
                changeRule.setToType(MapUtils.getString(map, "tot"));
                changeRule.setType(MapUtils.getString(map, "t"));
                changeRule.setFrom(MapUtils.getObject(map, "from"));
                changeRule.setFromType(MapUtils.getString(map, "fromt"));
                // A missing or unparseable "dc" flag reads as false.
                changeRule.setDeepCopy(MapUtils.getBooleanValue(map, "dc"));

                changeRules.add(changeRule);
            });
        }

        this.rules = changeRules;
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node is not stored in the maps and super.start() is not called.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】值变化节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }

        // 节点初始化方面
        String shortKey = makeShortKey(this.getFlowId(), this.getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        // 如果当前配置的版本与缓存中不同，删除旧版本的实例对象
        String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        if (currenVersionId != null && !currenVersionId.equals(this.getFlowCurrentVersionId())) {
            flowIdNodeId2NodeMap.remove(fullKey);
        }
        // 保持flowId与flowCurrentVersionId的对应关系
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, this.getFlowCurrentVersionId());
        // 保存操作
        flowIdNodeId2NodeMap.put(fullKey, this);

        // 业务功能方面
        super.start();
    }

    @Override
    public void stop() {
        String shortKey = makeShortKey(this.getFlowId(), this.getId());
        String fullKey = makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        // 移除操作
        flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
        // Unlike the status node, this remove takes only the key, so it deletes whatever instance
        // is stored under it.
        flowIdNodeId2NodeMap.remove(fullKey);

        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        LOGGER.info("change节点:【{}】, 初始message信息:{}", this.getFlowName() + "_" + this.getName(), message);
        try {
            // An empty message is returned as received; nothing is cloned or changed.
            if (ObjectUtil.isEmpty(message)) {
                return message;
            }
            // Rules write to the result of message.clone(), not to the incoming message object.
            Message newMessage = message.clone();
            if (CollUtil.isEmpty(rules)) {
                return newMessage;
            }

            // The runtime context is taken from the instance stored under this node's full key,
            // which start() put there.
            RuleEngineChangeNode changeNode = flowIdNodeId2NodeMap.get(makeFullKey(this.getFlowId(), this.getFlowCurrentVersionId(), this.getId()));

            RuntimeContext runtimeContext = changeNode.getRuntimeContext();

            // Each rule sees the writes of earlier rules; for example, a set rule on a property
            // followed by a move rule moves the newly set value.
            for (ChangeRule rule : rules) {
                processRule(rule, runtimeContext, newMessage);
            }

            LOGGER.info("change节点:【{}】, 处理完成,message信息:{}", this.getFlowName() + "_" + this.getName(), newMessage);
            return newMessage;
        } catch (Exception e) {
            LOGGER.error("change节点:【{}】 处理消息发生异常", this.getFlowName() + "_" + this.getName(), e);
            // The logged cause is not attached to the thrown AppException.
            throw new AppException("change节点:【%s】，处理message信息异常", this.getFlowName() + "_" + this.getName());
        }
    }

    /**
     * 处理单个转换规则
     *
     * @param rule    转换规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    public void processRule(ChangeRule rule, RuntimeContext context, Message message) {
        if (ObjectUtil.isEmpty(rule)) {
            return;
        }
        // A null type makes the switch throw NullPointerException; like an unknown type, it is
        // caught below and only logged, so that rule is skipped and the remaining rules still run.
        String operationType = rule.getType();

        try {
            switch (operationType) {
                case "set":
                    processSetRule(rule, context, message);
                    break;

                case "change":
                    processChangeRule(rule, context, message);
                    break;

                case "delete":
                    processDeleteRule(rule, context, message);
                    break;

                case "move":
                    processMoveRule(rule, context, message);
                    break;

                default:
                    throw new AppException("change节点 Unknown operationType:{%s} ", operationType);
            }
        } catch (Exception e) {
            LOGGER.error("change节点 错误转换类型: {}", operationType, e);
        }
    }

    /**
     * 处理SET类型的转换规则
     *
     * @param rule    转换规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    private void processSetRule(ChangeRule rule, RuntimeContext context, Message message) {
        // The "to" value is resolved according to its own type, and the stored data type is
        // derived from that resolved value.
        Object toValue = PropertyUtils.getPropertyValue(rule.getToType(), rule.getTo(), context, message, null);
        String dataType = PropertyUtils.determineDataType(toValue);
        PropertyUtils.setToValue(rule.getPropertyType(), rule.getProperty(), toValue, dataType, context, message);
    }

    /**
     * 处理CHANGE类型的转换规则
     *
     * @param rule    转换规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    private void processChangeRule(ChangeRule rule, RuntimeContext context, Message message) {
        Object sourceValue = PropertyUtils.getPropertyValue(rule.getPropertyType(), rule.getProperty(), context, message, null);

        // A missing or empty current value (per ObjectUtil.isEmpty) skips the rule, so a change
        // never creates a property.
        if (ObjectUtil.isEmpty(sourceValue)) {
            return;
        }

        Object fromValue = resolveFromValue(rule, context, message);
        Object toValue = PropertyUtils.getPropertyValue(rule.getToType(), rule.getTo(), context, message, null);

        Object newValue = applyChange(sourceValue, fromValue, toValue);
        // The data type is derived from the "to" value, although newValue may still be the
        // original value when nothing matched.
        String dataType = PropertyUtils.determineDataType(toValue);

        // Writing happens only when the value actually changed, so a non-matching rule leaves the
        // target untouched.
        if (ObjectUtil.notEqual(newValue, sourceValue)) {
            PropertyUtils.setToValue(rule.getPropertyType(), rule.getProperty(), newValue, dataType, context, message);
        }
    }

    /**
     * 应用变更规则（static工具方法）
     *
     * @param currentValue 当前值
     * @param fromValue    匹配值
     * @param toValue      目标值
     * @return 应用变更后的新值
     */
    private static Object applyChange(Object currentValue, Object fromValue, Object toValue) {
        // 如果当前值是字符串类型
        if (currentValue instanceof String) {
            return applyStringChange((String) currentValue, fromValue, toValue);
        }

        // 如果当前值是数字类型
        if (currentValue instanceof Number) {
            return applyNumberChange((Number) currentValue, fromValue, toValue);
        }

        // 如果当前值是布尔类型
        if (currentValue instanceof Boolean) {
            return applyBooleanChange((Boolean) currentValue, fromValue, toValue);
        }

        // 其他类型，直接比较
        if (ObjectUtil.equals(currentValue, fromValue)) {
            return toValue;
        }

        return currentValue;
    }

    /**
     * 应用字符串变更规则
     *
     * @param currentValue 当前字符串值
     * @param fromValue    匹配值
     * @param toValue      目标值
     * @return 变更后的字符串值
     */
    private static Object applyStringChange(String currentValue, Object fromValue, Object toValue) {
        // 如果fromValue是正则表达式
        if (fromValue instanceof Pattern) {
            Pattern pattern = (Pattern) fromValue;
            String replacement = toValue != null ? toValue.toString() : "";
            // Replaces every match inside the string, e.g. pattern "a" with to "o" turns "banana"
            // into "bonono"; a null "to" deletes the matches.
            return pattern.matcher(currentValue).replaceAll(replacement);
        }

        // 如果fromValue是普通字符串，直接比较
        if (fromValue != null && currentValue.equals(fromValue.toString())) {
            return toValue;
        }

        return currentValue;
    }

    /**
     * 应用数字变更规则
     *
     * @param currentValue 当前数字值
     * @param fromValue    匹配值
     * @param toValue      目标值
     * @return 变更后的值
     */
    private static Object applyNumberChange(Number currentValue, Object fromValue, Object toValue) {
        // 值相等检查
        if (fromValue instanceof Number) {
            // 转换为Double进行比较以处理不同数字类型
            if (Math.abs(currentValue.doubleValue() - ((Number) fromValue).doubleValue()) < 0.0000000001) {
                return toValue;
            }
        } else if (fromValue != null) {
            // 尝试将fromValue转换为数字
            try {
                // A string "from" such as "3.0" is parsed, so it matches the number 3.
                double fromDouble = Double.parseDouble(fromValue.toString());
                if (Math.abs(currentValue.doubleValue() - fromDouble) < 0.0000000001) {
                    return toValue;
                }
            } catch (NumberFormatException ignored) {
                // 如果转换失败，保持原值
            }
        }

        return currentValue;
    }

    /**
     * 应用布尔变更规则
     *
     * @param currentValue 当前布尔值
     * @param fromValue    匹配值
     * @param toValue      目标值
     * @return 变更后的值
     */
    private static Object applyBooleanChange(Boolean currentValue, Object fromValue, Object toValue) {
        if (fromValue instanceof Boolean) {
            if (currentValue.equals(fromValue)) {
                return toValue;
            }
        } else if (fromValue != null) {
            // 如果fromValue不是布尔类型，尝试将其转换为字符串比较
            if (currentValue.toString().equals(fromValue.toString())) {
                return toValue;
            }
        }
        return currentValue;
    }

    /**
     * 解析来源值
     *
     * @param rule    转换规则
     * @param context 运行时上下文
     * @param message 消息对象
     * @return 解析后的来源值
     */
    private Object resolveFromValue(ChangeRule rule, RuntimeContext context, Message message) {
        String fromType = rule.getFromType();

        // For msg, flow and global the "from" setting names a property whose value is read; every
        // other type compiles the text into a regex, treated as raw only for "re".
        if ("msg".equals(fromType) || "flow".equals(fromType) || "global".equals(fromType)) {
            return PropertyUtils.getPropertyValue(fromType, String.valueOf(rule.getFrom()), context, message, null);
        } else {
            boolean isRawRegex = "re".equals(fromType);
            return PropertyUtils.compileRegex(String.valueOf(rule.getFrom()), isRawRegex);
        }
    }

    /**
     * 处理DELETE类型的转换规则
     *
     * @param rule    转换规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    private void processDeleteRule(ChangeRule rule, RuntimeContext context, Message message) {
        // Delete writes null as TEXT to the property; what null means to each location depends on
        // PropertyUtils.setToValue.
        PropertyUtils.setToValue(rule.getPropertyType(), rule.getProperty(), null, Message.EnumDataType.TEXT.getCode(), context, message);
    }

    /**
     * 处理MOVE类型的转换规则
     *
     * @param rule    转换规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    private void processMoveRule(ChangeRule rule, RuntimeContext context, Message message) {
        Object sourceValue = PropertyUtils.getPropertyValue(rule.getPropertyType(), rule.getProperty(), context, message, null);
        if (ObjectUtil.isEmpty(sourceValue)) {
            return;
        }

        // The target type is checked before anything is written, so an invalid target throws
        // before the source is touched and processRule only logs the failure.
        String toType = resolveMoveType(rule);
        String dataType = PropertyUtils.determineDataType(sourceValue);
        String toProperty = rule.getTo();

        // 设置目标值
        PropertyUtils.setToValue(toType, toProperty, sourceValue, dataType, context, message);
        // 删除源值
        PropertyUtils.setToValue(rule.getPropertyType(), rule.getProperty(), null, dataType, context, message);
    }

    /**
     * 解析移动操作的目标类型
     *
     * @param rule 转换规则
     * @return 解析后的目标类型
     */
    private String resolveMoveType(ChangeRule rule) {
        Message.EnumDataType valueType = Message.EnumDataType.of(rule.getToType());
        // A move may target only the message, the flow shared variables or the global shared
        // variables.
        List<Message.EnumDataType> enumDataTypeList = Arrays.asList(Message.EnumDataType.MSG, Message.EnumDataType.FLOW_SHARED_VAR, Message.EnumDataType.GLOBAL_SHARED_VAR);
        if (!enumDataTypeList.contains(valueType)) {
            throw new AppException("change节点配置[转移]规则,目标值类型配置有误");
        }
        return rule.getToType();
    }

    public static String makeShortKey(String flowId, String nodeId) {
        return flowId + ":" + nodeId;
    }

    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }

    public List<ChangeRule> getRules() {
        return this.rules;
    }

    /**
     * Replaces the rules parsed by the constructor; later messages use the new list.
     */
    public void setRules(List<ChangeRule> rules) {
        this.rules = rules;
    }


}
