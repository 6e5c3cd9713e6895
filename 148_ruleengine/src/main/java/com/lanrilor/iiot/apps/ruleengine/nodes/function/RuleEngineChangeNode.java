/*
 * Changes properties of a message or of shared context variables by applying an ordered list of
 * rules of the types set, change, delete and move. The constructor turns the short-keyed rule maps
 * in the settings into ChangeRule objects. processMessage clones the incoming message, applies
 * every rule to the clone through processRule, and returns the clone. processRule dispatches on
 * the rule type and leaves all reading and writing of values to PropertyUtils. start caches this
 * instance in static maps by flow, version and node id, and processMessage reads the runtime
 * context from that cache, so start must have run before messages arrive. A failing rule is logged
 * and skipped, while a failure outside the rules is wrapped in an AppException.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.ChangeRule;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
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

/**
 * 规则引擎值修改节点（Change节点）
 * <p>
 * 该节点用于对消息或上下文中的属性值进行各种修改操作，包括设置、替换、删除和转移等。
 * 支持多种数据类型的操作，包括字符串、数字、布尔值、正则表达式等。
 * </p>
 *
 */
public class RuleEngineChangeNode extends AbsNode {
    /**
     * 日志记录器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineChangeNode.class);

    /**
     * 修改规则列表
     */
    private List<ChangeRule> rules;

    /**
     * 流ID和节点ID到当前版本ID的映射缓存
     * key: {flowId}:{nodeId}
     * value: flowCurrentVersionId
     */
    private static final ConcurrentHashMap<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    
    /**
     * 流ID、版本ID和节点ID到节点实例的映射缓存
     * key: {flowId}:{flowCurrentVersionId}:{nodeId}
     * value: RuleEngineChangeNode实例
     */
    private static final ConcurrentHashMap<String, RuleEngineChangeNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    /**
     * 构造函数
     * <p>
     * 初始化修改规则配置
     * </p>
     *
     * @param ruleEngineNodeMap 规则引擎节点配置信息
     */
    public RuleEngineChangeNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        
        // 从配置中解析规则
        List<Map> maps = JSON.parseArray(JSON.toJSONString(MapUtils.getObject(settings, "rules")), Map.class);
        List<ChangeRule> changeRules = new ArrayList<>();
        
        // A null or empty parse result leaves the node with an empty rule list, so processMessage
        // returns plain clones.
        if (CollUtil.isNotEmpty(maps)) {
            maps.forEach(map -> {
                ChangeRule changeRule = new ChangeRule();
                changeRule.setProperty(MapUtils.getString(map, "p"));
                changeRule.setPropertyType(MapUtils.getString(map, "pt"));
                changeRule.setTo(MapUtils.getString(map, "to"));
                changeRule.setToType(MapUtils.getString(map, "tot"));
                changeRule.setType(MapUtils.getString(map, "t"));
                // "from" is kept as a raw object and is turned into a string with String.valueOf
                // only when it is resolved.
                changeRule.setFrom(MapUtils.getObject(map, "from"));
                changeRule.setFromType(MapUtils.getString(map, "fromt"));
                // A missing "dc" key becomes false.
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
        // An inactive node returns before caching itself, so the later cache lookup in
        // processMessage has no entry for it.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】值变化节点【{}】未激活", getFlowName(), getName());
            return;
        }
        
        // 获取静态缓存key
        String shortKey = makeShortKey(getFlowId(), this.getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = makeFullKey(getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        
        // 如果版本变化，先移除当前key的映射
        if (currenVersionId != null && !currenVersionId.equals(this.getFlowCurrentVersionId())) {
            flowIdNodeId2NodeMap.remove(fullKey);
        }
        
        // 更新缓存
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, this.getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);
        
        super.start();
    }

    @Override
    public void stop() {
        // 清除缓存
        String shortKey = makeShortKey(getFlowId(), this.getId());
        String fullKey = makeFullKey(getFlowId(), this.getFlowCurrentVersionId(), this.getId());
        flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
        // Unlike the status node, this removes the full-key entry whatever instance it maps to.
        flowIdNodeId2NodeMap.remove(fullKey);
        
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * 处理接收到的消息
     * <p>
     * 1. 克隆消息避免修改原始消息
     * 2. 按顺序应用所有规则
     * 3. 返回处理后的新消息
     * </p>
     *
     * @param message 接收到的消息
     * @return 修改后的新消息，消息为空时返回原消息
     * @throws AppException 当消息处理异常时抛出
     */
    @Override
    public Message processMessage(Message message) {
        try {
            // 检查消息是否为空
            if (ObjectUtil.isEmpty(message)) {
                return message;
            }
            
            // 克隆消息避免修改原始消息
            Message newMessage = message.clone();
            
            // 检查是否有规则配置
            if (CollUtil.isEmpty(rules)) {
                return newMessage;
            }
            
            // 获取当前节点实例和运行时上下文
            RuleEngineChangeNode changeNode = flowIdNodeId2NodeMap.get(
                makeFullKey(getFlowId(), this.getFlowCurrentVersionId(), this.getId()));
            RuntimeContext runtimeContext = changeNode.getRuntimeContext();
            
            // 按顺序应用所有规则
            for (ChangeRule rule : rules) {
                processRule(rule, runtimeContext, newMessage);
            }
            
            return newMessage;
        } catch (Exception e) {
            // 记录错误日志并抛出异常
            LOGGER.error("规则引擎【{}】节点【{}】处理消息【{}】发生异常", getFlowName(), getName(), message.format(), e);
            throw new AppException("规则引擎【%s】节点【%s】处理消息【%s】发生异常", getFlowName(), getName(), message.format(), e);
        }
    }

    /**
     * 处理单条规则
     * <p>
     * 根据规则类型分发到相应的处理方法
     * </p>
     *
     * @param rule    修改规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    public void processRule(ChangeRule rule, RuntimeContext context, Message message) {
        // A null rule is skipped silently.
        if (ObjectUtil.isEmpty(rule)) {
            return;
        }
        
        String operationType = rule.getType();
        
        try {
            // 根据操作类型分发到相应的处理方法
            switch (operationType) {
                case "set":     // 设置值
                    processSetRule(rule, context, message);
                    break;
                case "change":  // 替换值
                    processChangeRule(rule, context, message);
                    break;
                case "delete":  // 删除值
                    processDeleteRule(rule, context, message);
                    break;
                case "move":    // 转移值
                    processMoveRule(rule, context, message);
                    break;
                default:
                    // This exception is caught by the enclosing catch, so an unknown type is only
                    // logged and the next rule still runs.
                    throw new AppException("change节点 Unknown operationType:{%s} ", operationType);
            }
        } catch (Exception e) {
            // 记录错误日志但不中断流程
            LOGGER.error("change节点 错误转换类型: {}", operationType, e);
        }
    }
    
    /**
     * 处理"set"规则 - 设置值
     * <p>
     * 将目标属性设置为指定值
     * </p>
     *
     * @param rule    修改规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    private void processSetRule(ChangeRule rule, RuntimeContext context, Message message) {
        // 获取目标值
        Object toValue = PropertyUtils.getPropertyValue(rule.getToType(), rule.getTo(), context, message, null);
        // 确定数据类型
        String dataType = PropertyUtils.determineDataType(toValue);
        // 设置到目标属性
        PropertyUtils.setToValue(rule.getPropertyType(), rule.getProperty(), toValue, dataType, context, message);
    }
    
    /**
     * 处理"change"规则 - 替换值
     * <p>
     * 根据源值和匹配条件，将目标属性设置为新值
     * </p>
     *
     * @param rule    修改规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    private void processChangeRule(ChangeRule rule, RuntimeContext context, Message message) {
        // 获取源值
        Object sourceValue = PropertyUtils.getPropertyValue(rule.getPropertyType(), rule.getProperty(), context, message, null);
        // An empty source is never changed; ObjectUtil.isEmpty counts null and "" as empty, so ""
        // cannot be replaced.
        if (ObjectUtil.isEmpty(sourceValue)) {
            return;
        }
        // 解析匹配条件
        Object fromValue = resolveFromValue(rule, context, message);
        // 获取替换值
        Object toValue = PropertyUtils.getPropertyValue(rule.getToType(), rule.getTo(), context, message, null);
        // 应用替换逻辑
        Object newValue = applyChange(sourceValue, fromValue, toValue);
        // 确定数据类型
        String dataType = PropertyUtils.determineDataType(toValue);
        // 如果值发生变化，更新属性
        if (ObjectUtil.notEqual(newValue, sourceValue)) {
            PropertyUtils.setToValue(rule.getPropertyType(), rule.getProperty(), newValue, dataType, context, message);
        }
    }
    
    /**
     * 应用值替换逻辑
     * <p>
     * 根据源值的类型，使用相应的替换策略
     * </p>
     *
     * @param currentValue 当前值
     * @param fromValue    匹配值或正则表达式
     * @param toValue      替换值
     * @return 替换后的值
     */
    private static Object applyChange(Object currentValue, Object fromValue, Object toValue) {
        // Dispatch follows the runtime type of the current value: String, then Number, then
        // Boolean.
        if (currentValue instanceof String) {
            // 字符串类型处理
            return applyStringChange((String) currentValue, fromValue, toValue);
        } else if (currentValue instanceof Number) {
            // 数字类型处理
            return applyNumberChange((Number) currentValue, fromValue, toValue);
        } else if (currentValue instanceof Boolean) {
            // 布尔类型处理
            return applyBooleanChange((Boolean) currentValue, fromValue, toValue);
        }
        // 其他类型直接比较相等性
        if (ObjectUtil.equals(currentValue, fromValue)) {
            return toValue;
        }
        return currentValue;
    }
    
    /**
     * 应用字符串替换逻辑
     * <p>
     * 支持正则表达式替换和字符串精确匹配
     * </p>
     *
     * @param currentValue 当前字符串值
     * @param fromValue    正则表达式或匹配字符串
     * @param toValue      替换字符串
     * @return 替换后的字符串
     */
    private static Object applyStringChange(String currentValue, Object fromValue, Object toValue) {
        // A Pattern replaces every match, and a null replacement deletes the matches; for example,
        // "a-b-c" with pattern "-" and replacement "_" gives "a_b_c". The replacement follows
        // Matcher.replaceAll syntax, so "$1" refers to a captured group.
        if (fromValue instanceof Pattern) {
            // 正则表达式替换
            Pattern pattern = (Pattern) fromValue;
            String replacement = toValue != null ? toValue.toString() : "";
            return pattern.matcher(currentValue).replaceAll(replacement);
        }
        // 字符串精确匹配替换
        if (fromValue != null && currentValue.equals(fromValue.toString())) {
            return toValue;
        }
        return currentValue;
    }
    
    /**
     * 应用数字替换逻辑
     * <p>
     * 支持浮点数精度比较
     * </p>
     *
     * @param currentValue 当前数字值
     * @param fromValue    匹配数字值
     * @param toValue      替换数字值
     * @return 替换后的数字
     */
    private static Object applyNumberChange(Number currentValue, Object fromValue, Object toValue) {
        if (fromValue instanceof Number) {
            // 浮点数精度比较
            if (Math.abs(currentValue.doubleValue() - ((Number) fromValue).doubleValue()) < 1e-10) {
                return toValue;
            }
        } else if (fromValue != null) {
            try {
                // 尝试将字符串转换为数字后比较
                double fromDouble = Double.parseDouble(fromValue.toString());
                if (Math.abs(currentValue.doubleValue() - fromDouble) < 1e-10) {
                    return toValue;
                }
            } catch (NumberFormatException e) {
                return currentValue;
            }
        }
        return currentValue;
    }
    
    /**
     * 应用布尔替换逻辑
     * <p>
     * 布尔值精确匹配替换
     * </p>
     *
     * @param currentValue 当前布尔值
     * @param fromValue    匹配布尔值
     * @param toValue      替换值
     * @return 替换后的值
     */
    private static Object applyBooleanChange(Boolean currentValue, Object fromValue, Object toValue) {
        if (fromValue instanceof Boolean) {
            if (currentValue.equals(fromValue)) {
                return toValue;
            }
        } else if (fromValue != null) {
            // 将其他类型转换为字符串比较
            if (currentValue.toString().equals(fromValue.toString())) {
                return toValue;
            }
        }
        return currentValue;
    }
    
    /**
     * 解析匹配值
     * <p>
     * 根据匹配类型获取相应的匹配值或正则表达式
     * </p>
     *
     * @param rule    修改规则
     * @param context 运行时上下文
     * @param message 消息对象
     * @return 匹配值或正则表达式
     */
    private Object resolveFromValue(ChangeRule rule, RuntimeContext context, Message message) {
        String fromType = rule.getFromType();
        
        // 检查是否为属性值类型
        if ("msg".equals(fromType) || "flow".equals(fromType) || "global".equals(fromType)) {
            return PropertyUtils.getPropertyValue(fromType, String.valueOf(rule.getFrom()), context, message, null);
        } else {
            // 编译为正则表达式，"re"类型按原始正则处理
            boolean isRawRegex = "re".equals(fromType);
            return PropertyUtils.compileRegex(String.valueOf(rule.getFrom()), isRawRegex);
        }
    }
    
    /**
     * 处理"delete"规则 - 删除值
     * <p>
     * 将目标属性设置为空值
     * </p>
     *
     * @param rule    修改规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    private void processDeleteRule(ChangeRule rule, RuntimeContext context, Message message) {
        // 将目标属性设置为空值
        PropertyUtils.setToValue(rule.getPropertyType(), rule.getProperty(), null, EnumDataType.TEXT.getCode(), context, message);
    }
    
    /**
     * 处理"move"规则 - 转移值
     * <p>
     * 将源属性值转移到目标属性，并清空源属性
     * </p>
     *
     * @param rule    修改规则
     * @param context 运行时上下文
     * @param message 消息对象
     */
    private void processMoveRule(ChangeRule rule, RuntimeContext context, Message message) {
        // 获取源属性值
        Object sourceValue = PropertyUtils.getPropertyValue(rule.getPropertyType(), rule.getProperty(), context, message, null);
        // An empty source means nothing is moved and the source is not cleared.
        if (ObjectUtil.isEmpty(sourceValue)) {
            return;
        }
        
        // 获取目标类型和目标属性
        String toType = resolveMoveType(rule);
        String dataType = PropertyUtils.determineDataType(sourceValue);
        String toProperty = rule.getTo();
        
        // 将值设置到目标属性
        PropertyUtils.setToValue(toType, toProperty, sourceValue, dataType, context, message);
        
        // 清空源属性
        PropertyUtils.setToValue(rule.getPropertyType(), rule.getProperty(), null, dataType, context, message);
    }
    
    /**
     * 解析转移规则的目标类型
     * <p>
     * 验证目标类型是否合法（必须是消息、流程、全局或实例共享变量）
     * </p>
     *
     * @param rule 修改规则
     * @return 目标属性类型
     * @throws AppException 当目标类型无效时抛出异常
     */
    private String resolveMoveType(ChangeRule rule) {
        // Only MSG, FLOW_SHARED_VAR, GLOBAL_SHARED_VAR and INST_SHARED_VAR are accepted. Any other
        // type throws, and processRule catches and logs this, so the move is skipped. The raw
        // string is returned, not the enum.
        EnumDataType valueType = EnumDataType.of(rule.getToType());
        List<EnumDataType> enumDataTypeList = Arrays.asList(
            EnumDataType.MSG, 
            EnumDataType.FLOW_SHARED_VAR, 
            EnumDataType.GLOBAL_SHARED_VAR, 
            EnumDataType.INST_SHARED_VAR
        );
        if (!enumDataTypeList.contains(valueType)) {
            throw new AppException("change节点配置[转移]规则,目标值类型配置有误");
        }
        return rule.getToType();
    }

    public static String makeShortKey(String flowId, String nodeId) {
        // For flow "f1" and node "n2" the short key is "f1:n2".
        return flowId + ":" + nodeId;
    }
    
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        // For flow "f1", version "v3" and node "n2" the full key is "f1:v3:n2".
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }

    public List<ChangeRule> getRules() {
        return rules;
    }

    /**
     * The new list is used by the next processMessage call; a null or empty list makes
     * processMessage return plain clones.
     */
    public void setRules(List<ChangeRule> rules) {
        this.rules = rules;
    }
}
