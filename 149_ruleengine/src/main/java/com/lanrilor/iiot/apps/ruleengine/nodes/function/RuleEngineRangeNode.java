/*
 * Maps one numeric property of a message from an input range onto an output range. A configured
 * action decides what happens to values outside the input range. processMessage reads the property
 * and converts it with convertToDouble. It then normalises the configured bounds with
 * processRanges and hands both to processValue, which applies the action, the linear scale and
 * optional rounding. The result is written back as a number on a clone of the message. A null from
 * processValue makes processMessage return null, while an unreadable input returns the clone
 * unchanged.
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

/**
 * 值映射节点
 * 用于将数值范围从一个映射到另一个范围，且可以可选地钳制和舍入结果。
 * 使用的数学等式为：
 * result = (((val - fromLow) * (toHigh - toLow)) / (fromHigh - fromLow)) + toLow
 */
public class RuleEngineRangeNode extends AbsNode {
    /**
     * log日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRangeNode.class);

    /**
     * 执行的操作
     * drop：丢弃范围外的值
     * clamp：使用范围的最小值和最大值对结果进行截断
     * roll：在范围内环绕结果
     * scale：仅缩放
     */
    private String action;
    /**
     * 输入最小值
     */
    private double minIn;
    /**
     * 输入最大值
     */
    private double maxIn;
    /**
     * 输出最大值
     */
    private double maxOut;
    /**
     * 输出最小值
     */
    private double minOut;
    /**
     * 要操作的属性
     */
    private String property;
    /**
     * 对最后结果取整
     * 如果未设置，则结果保持为完整的浮点数
     */
    private Boolean round;


    /**
     * Settings keys are lower case (minin, maxin, minout, maxout). Missing bounds become 0.0
     * through getDoubleValue, and round stays null when absent, which later checks treat as false.
     */
    public RuleEngineRangeNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.action = MapUtils.getString(settings, "action");
        this.minIn = MapUtils.getDoubleValue(settings, "minin");
        this.maxIn = MapUtils.getDoubleValue(settings, "maxin");
        this.maxOut = MapUtils.getDoubleValue(settings, "maxout");
        this.minOut = MapUtils.getDoubleValue(settings, "minout");
        this.property = MapUtils.getString(settings, "property");
        this.round = MapUtils.getBoolean(settings, "round");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node logs and returns without running the base start.
        if (!getActive()) {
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
            // This check runs after the first log line, so a null message is still logged before
            // it is returned unchanged.
            if (ObjectUtil.isEmpty(message)) {
                return message;
            }
            Message newMessage = message.clone();
            // 1. 根据property获取输入值
            Object propertyValue = PropertyUtils.getValueByProperty(newMessage, this.property);
            Double value = convertToDouble(propertyValue);
            if (value == null) {
                // 如果输入值为空或无法转换为数字，则保持值不变
                return newMessage;
            }
            // 2. 根据输入的最小最大值/输出的最小最大值重新映射范围
            Map<String, Object> processRanges = processRanges(minIn, maxIn, minOut, maxOut);
            // 3. 根据输入值，转化为输出值
            Double result = processValue(value, processRanges);
            if (Objects.isNull(result)) {
                // message 中断，无需继续向下执行
                return null;
            }
            // 4. 将输出值以number类型写入到新的message中
            PropertyUtils.setValueByProperty(newMessage, this.property, result, Message.EnumDataType.NUMBER.getCode());

            LOGGER.info("range节点:【{}】, 处理完成,message信息:{}", this.getFlowName() + "_" + this.getName(), newMessage);
            return newMessage;
        } catch (Exception e) {
            // Errors, including a zero-width input range or an unsupported action, are rethrown as
            // AppException with the node name and the cause's text.
            LOGGER.error("range节点:【{}】 处理异常:{}", this.getFlowName() + "_" + this.getName(), e.getMessage());
            throw new AppException("range节点:【%s】 处理message信息异常:{%s}", this.getFlowName() + "_" + this.getName(), e.getMessage());
        }
    }

    /**
     * 根据range节点的配置重新映射范围
     */
    public Map<String, Object> processRanges(double minIn, double maxIn, double minOut, double maxOut) {
        // 验证并处理范围
        double processedMinIn, processedMaxIn, processedMinOut, processedMaxOut;
        // Equal bounds would make the scale formula divide by zero, so they are rejected before
        // any value is processed.
        if (maxIn == minIn) {
            throw new AppException("range节点配置的输入范围无效最大值{%s}最小值{%s}相同 ", maxIn, minIn);
        }
        if (minIn > maxIn) {
            // 如果输入范围颠倒，则反转输入和输出范围
            processedMinIn = maxIn;
            processedMaxIn = minIn;
            processedMinOut = maxOut;
            processedMaxOut = minOut;
        } else {
            processedMinIn = minIn;
            processedMaxIn = maxIn;
            processedMinOut = minOut;
            processedMaxOut = maxOut;
        }
        // 处理舍入
        if (Boolean.TRUE.equals(this.round)) {
            // With rounding on, the max bound is floored and the min bound ceiled, for example
            // output 0.5..9.7 becomes 1..9.
            processedMaxOut = Math.floor(processedMaxOut);
            processedMinOut = Math.ceil(processedMinOut);
        }
        // processValue reads these four keys back by name and unboxes them as double.
        Map<String, Object> ruleEngineNodeMap = new HashMap<>();
        ruleEngineNodeMap.put("processedMinIn", processedMinIn);
        ruleEngineNodeMap.put("processedMaxIn", processedMaxIn);
        ruleEngineNodeMap.put("processedMinOut", processedMinOut);
        ruleEngineNodeMap.put("processedMaxOut", processedMaxOut);

        return ruleEngineNodeMap;

    }

    /**
     * 根据输入值，转化为输出值
     */
    private Double processValue(Double inputValue, Map<String, Object> processRanges) {
        // 处理输入值
        if (inputValue == null || inputValue.isNaN()) {
            // 丢弃 NaN 值
            return null;
        }
        // processRanges stored these as boxed doubles, so the casts unbox them.
        double processedMinIn = (double) processRanges.get("processedMinIn");
        double processedMaxIn = (double) processRanges.get("processedMaxIn");
        double processedMinOut = (double) processRanges.get("processedMinOut");
        double processedMaxOut = (double) processRanges.get("processedMaxOut");
        // action must be set; switching on a null String throws NullPointerException, which
        // processMessage wraps as AppException.
        switch (this.action) {
            case "drop":
                // Bounds are inclusive; an out-of-range value returns null, which processMessage
                // turns into a null message.
                if (inputValue < processedMinIn || inputValue > processedMaxIn) {
                    return null;
                }
                break;
            case "clamp":
                // For example with input 0..100, 150 becomes 100 and maps to the output maximum.
                if (inputValue < processedMinIn) {
                    inputValue = processedMinIn;
                }
                if (inputValue > processedMaxIn) {
                    inputValue = processedMaxIn;
                }
                break;
            case "roll":
                // Wraps into [min, max) with a modulo kept non-negative for values below the
                // range: with input 0..100, 130 becomes 30 and -10 becomes 90.
                double divisor = processedMaxIn - processedMinIn;
                inputValue = ((((inputValue - processedMinIn) % divisor) + divisor) % divisor) + processedMinIn;
                break;
            // Values outside the input range are extrapolated linearly beyond the output range.
            case "scale":
                break;
            default:
                throw new AppException("range节点配置不支持的action类型: %s", this.action);
        }
        // 应用缩放公式
        double result = (inputValue - processedMinIn) / (processedMaxIn - processedMinIn) * (processedMaxOut - processedMinOut) + processedMinOut;

        // 如果配置了舍入，则进行舍入
        if (Boolean.TRUE.equals(round)) {
            // Math.round gives a long that widens back to double, and halves go up, so 2.5 becomes
            // 3.0 and -2.5 becomes -2.0.
            result = Math.round(result);
        }
        // For example with input 0..100 and output 0..10, a value of 25 returns 2.5 without
        // rounding and 3.0 with it.
        return result;
    }

    /**
     * 将对象转换为 double
     */
    private Double convertToDouble(Object value) {
        // Hutool treats null, empty strings and empty collections or arrays as empty, and null
        // here leaves the message unchanged.
        if (ObjectUtil.isEmpty(value)) {
            // 空值将不执行转换
            return null;
        }
        try {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else if (value instanceof String) {
                // parseDouble trims surrounding whitespace, so " 7 " works but "12,5" fails. "NaN"
                // parses and is then dropped by processValue.
                return Double.parseDouble((String) value);
            } else {
                // Other types fall back to their toString form, for example a Boolean fails to
                // parse.
                return Double.parseDouble(value.toString());
            }
        } catch (NumberFormatException e) {
            // A parse failure is logged and yields null, so the message passes through unchanged
            // instead of failing.
            LOGGER.error("RANGE节点错误: 无法将值转换为数字:{},错误信息:{}", value, e.getMessage());
            return null;
        }
    }

    public String getAction() {
        return action;
    }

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
