/*
 * Maps one numeric property of each message from a configured input range to an output range and
 * writes the mapped number back. Settings are read once in the constructor from the node's
 * "settings" map. processMessage clones the message and reads and converts the property.
 * processRanges then normalises the bounds, and processValue applies the action followed by the
 * linear mapping and optional rounding. A null from processValue makes processMessage return null
 * instead of a message.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;
import com.lanrilor.snest.engine.exception.AppException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineRangeNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRangeNode.class);

    /**
     * 动作: clamp - 限幅; roll - 循环; scale - 缩放; drop - 超出输入范围时丢弃消息
     */
    private String action;
    /**
     * 输入值范围最小值
     */
    private double minIn;
    /**
     * 输入值范围最大值
     */
    private double maxIn;
    /**
     * 输出值范围最大值
     */
    private double maxOut;
    /**
     * 输出值范围最小值
     */
    private double minOut;

    /**
     * 属性
     */
    private String property;
    /**
     * 是否四舍五入
     */
    private Boolean round;

    public RuleEngineRangeNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.action = MapUtils.getString(settings, "action");
        // getDoubleValue yields 0.0 for a missing or unconvertible key, so leaving out both minin
        // and maxin makes them equal and processRanges throws.
        this.minIn = MapUtils.getDoubleValue(settings, "minin");
        this.maxIn = MapUtils.getDoubleValue(settings, "maxin");
        this.maxOut = MapUtils.getDoubleValue(settings, "maxout");
        this.minOut = MapUtils.getDoubleValue(settings, "minout");
        this.property = MapUtils.getString(settings, "property");
        // May be null; every later check uses Boolean.TRUE.equals, so null behaves as false.
        this.round = MapUtils.getBoolean(settings, "round");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node returns before super.start(), so none of the base start logic runs.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】值映射节点【{}】未激活", this.getFlowName(), this.getName());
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
        LOGGER.info("range节点:【{}】, 初始message信息:{}", this.getFlowName() + "_" + this.getName(), message);

        try {
            if (ObjectUtil.isEmpty(message)) {
                return message;
            }

            // All writes go to the clone, and the unchanged-value paths below also return the
            // clone rather than the input.
            Message newMessage = message.clone();

            // 获取属性值
            Object propertyValue = PropertyUtils.getValueByProperty(newMessage, this.property);
            Double value = convertToDouble(propertyValue);
            // Null means the property was missing, empty or not parseable as a number; the message
            // passes through without mapping.
            if (value == null) {
                return newMessage;
            }

            // 处理range规则
            Map<String, Object> processRanges = processRanges(this.minIn, this.maxIn, this.minOut, this.maxOut);

            // 验证值
            Double result = processValue(value, processRanges);
            // Reached when the value is NaN, for example a string property "NaN", or when the drop
            // action finds it outside the input range.
            if (Objects.isNull(result)) {
                return null;
            }

            // 设置属性值
            PropertyUtils.setValueByProperty(newMessage, this.property, result,
                    Message.EnumDataType.NUMBER.getCode());
            LOGGER.info("range节点:【{}】, 处理完成,message信息:{}",
                    this.getFlowName() + "_" + this.getName(), newMessage);
            return newMessage;
        } catch (Exception e) {
            // Every failure is logged and rethrown as an AppException, including the configuration
            // errors thrown by processRanges and processValue.
            LOGGER.error("range节点:【{}】 处理异常", this.getFlowName() + "_" + this.getName(), e);
            throw new AppException("range节点:【%s】 处理message信息异常",
                    this.getFlowName() + "_" + this.getName(),
                    e);
        }
    }

    /**
     * 处理范围逻辑
     */
    public Map<String, Object> processRanges(double minIn, double maxIn, double minOut, double maxOut) {

        // 检查输入范围是否有效
        if (maxIn == minIn) {
            // Equal bounds would make the scaling divisor zero and the roll range zero.
            throw new AppException(
                    "range节点配置的输入范围无效最大值{%s}最小值{%s}相同 ", maxIn, minIn);
        }

        double processedMinIn, processedMaxIn, processedMinOut, processedMaxOut;

        // 处理输入范围反转的情况
        if (minIn > maxIn) {
            // 交换输入范围
            processedMinIn = maxIn;
            processedMaxIn = minIn;

            // 如果输入范围被交换，输出范围也要相应调整
            processedMinOut = maxOut;
            processedMaxOut = minOut;
        } else {
            processedMinIn = minIn;
            processedMaxIn = maxIn;
            processedMinOut = minOut;
            processedMaxOut = maxOut;
        }

        // 如果启用了四舍五入，处理输出范围的舍入
        if (Boolean.TRUE.equals(round)) {
            if (processedMinOut <= processedMaxOut) {
                processedMaxOut = Math.floor(processedMaxOut);
                processedMinOut = Math.ceil(processedMinOut);
            } else {
                processedMaxOut = Math.ceil(processedMaxOut);
                processedMinOut = Math.floor(processedMinOut);
            }
        }

        // These keys and the boxed Double values must match the casts in processValue.
        Map<String, Object> ruleEngineNodeMap = new HashMap<>();
        ruleEngineNodeMap.put("processedMinIn", processedMinIn);
        ruleEngineNodeMap.put("processedMaxIn", processedMaxIn);
        ruleEngineNodeMap.put("processedMinOut", processedMinOut);
        ruleEngineNodeMap.put("processedMaxOut", processedMaxOut);
        return ruleEngineNodeMap;
    }

    /**
     * 处理输入值
     */
    private Double processValue(Double inputValue, Map<String, Object> processRanges) {

        if (inputValue == null || inputValue.isNaN()) {
            return null;
        }

        // The (double) casts unbox the Double values stored by processRanges.
        double processedMinIn = (double) processRanges.get("processedMinIn");
        double processedMaxIn = (double) processRanges.get("processedMaxIn");
        double processedMinOut = (double) processRanges.get("processedMinOut");
        double processedMaxOut = (double) processRanges.get("processedMaxOut");

        // 根据不同的操作类型处理值
        switch (this.action) {
            // No adjustment, so out-of-range input extrapolates: in 0..10 to out 0..100 turns 15
            // into 150.
            case "scale":
                // 缩放操作
                break;
            case "drop":
                // Both bounds are inclusive, so values equal to a bound are kept.
                if (inputValue < processedMinIn || inputValue > processedMaxIn) {
                    return null;
                }
                break;
            case "roll":
                // 循环操作
                double range = processedMaxIn - processedMinIn;
                // Java's % keeps the sign of the dividend, so adding range and taking % again
                // wraps negatives. In 0..10, -3 becomes ((-3 % 10) + 10) % 10 = 7, and 10 wraps to
                // 0.
                inputValue = ((inputValue - processedMinIn) % range + range) % range + processedMinIn;
                break;
            case "clamp":
                // 限幅操作
                if (inputValue < processedMinIn) {
                    inputValue = processedMinIn;
                }
                if (inputValue > processedMaxIn) {
                    inputValue = processedMaxIn;
                }
                break;
            default:
                // Thrown per message, so a bad action fails every message rather than the
                // constructor.
                throw new AppException("range节点配置不支持的action类型: %s", this.action);
        }

        // 执行缩放操作
        double result = (inputValue - processedMinIn) / (processedMaxIn - processedMinIn) *
                (processedMaxOut - processedMinOut) + processedMinOut;

        if (Boolean.TRUE.equals(round)) {
            // Math.round returns a long, which is widened back to double, so 24.5 becomes 25.0.
            result = Math.round(result);
        }
        return result;
    }

    /**
     * 转换为Double类型
     */
    private Double convertToDouble(Object value) {
        // Null and empty values, such as an empty string, return null without logging.
        if (ObjectUtil.isEmpty(value)) {
            return null;
        }

        try {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else if (value instanceof String) {
                // parseDouble ignores surrounding whitespace and accepts "NaN" and "Infinity".
                return Double.parseDouble((String) value);
            } else {
                // Other types are parsed from their toString(), which succeeds only if that text
                // is numeric.
                return Double.parseDouble(value.toString());
            }
        } catch (NumberFormatException e) {
            LOGGER.error("RANGE节点错误: 无法将值转换为数字:{},错误信息", value, e);
            return null;
        }
    }


    public String getAction() {
        return action;
    }

    /**
     * processRanges runs on every message, so changes through these setters take effect on the
     * next processMessage call.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public double getMinIn() {
        return minIn;
    }

    public void setMinIn(double minIn) {
        this.minIn = minIn;
    }

    public double getMaxIn() {
        return maxIn;
    }

    public void setMaxIn(double maxIn) {
        this.maxIn = maxIn;
    }

    public double getMaxOut() {
        return maxOut;
    }

    public void setMaxOut(double maxOut) {
        this.maxOut = maxOut;
    }

    public double getMinOut() {
        return minOut;
    }

    public void setMinOut(double minOut) {
        this.minOut = minOut;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public Boolean getRound() {
        return round;
    }

    public void setRound(Boolean round) {
        this.round = round;
    }
}
