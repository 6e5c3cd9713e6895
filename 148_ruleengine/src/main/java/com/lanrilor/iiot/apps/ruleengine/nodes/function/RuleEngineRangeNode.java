/*
 * Maps one numeric value in a rule-engine message from a configured input range to an output range
 * and writes the result back to the same property. The constructor reads the range bounds, action,
 * property path and rounding flag from the node's "settings" map. For each message, processMessage
 * clones it, reads the value with PropertyUtils, turns it into a double with convertToDouble, and
 * normalises the bounds with processRanges. processValue then applies the action and the linear
 * mapping. A value that cannot be read as a number passes through unchanged, while drop can
 * discard the message by returning null.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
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
    private final static Logger LOGGER = LoggerFactory.getLogger(RuleEngineRangeNode.class);
    /**
     * 处理类型：drop（超出范围的消息不再向下传递）、clamp（超出范围的值设置为最大值/最小值）、roll（超出范围的数字将“滚动”到新值）、scale（值始终在请求的范围内）。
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
     * Path given to PropertyUtils, both to read the source value and to write the mapped number
     * back.
     */
    private String property;

    /**
     * Kept as a Boolean that can be null, and read only through Boolean.TRUE.equals, so a missing
     * setting means no rounding.
     */
    private Boolean round;

    public RuleEngineRangeNode(Map<String,Object> ruleEngineNodeMap){
        super(ruleEngineNodeMap);
        Map<String,Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.action = MapUtils.getString(settings, "action");

        // MapUtils.getDoubleValue yields 0.0 for a missing key, so if both minin and maxin are
        // absent the bounds are equal and processRanges throws on the first message.
        this.minIn = MapUtils.getDoubleValue(settings, "minin");

        this.maxIn = MapUtils.getDoubleValue(settings, "maxin");

        this.maxOut = MapUtils.getDoubleValue(settings, "maxout");

        this.minOut = MapUtils.getDoubleValue(settings, "minout");

        this.property = MapUtils.getString(settings, "property");

        // getBoolean returns null when the key is absent, which the round checks treat as false.
        this.round = MapUtils.getBoolean(settings, "round");
    }
    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node logs and returns without calling super.start().
        if(!this.getActive()){
            LOGGER.info("规则引擎【{}】值映射节点【{}】未激活",this.getFlowName(),this.getName());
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
        LOGGER.info("range节点:【{}】, 初始message信息:{}",this.getFlowName()+"_"+this.getName(),message);
        try{
            if (ObjectUtil.isEmpty(message)){
                return message;
            }
            // Edits are made on the clone, and the clone is what gets returned.
            Message newMessage = message.clone();
            // 获取property对应的原始值。
            Object propertyValue = PropertyUtils.getValueByProperty(newMessage, this.property);
            //将执行结果转换为数字类型，再进行规则处理
            Double value = convertToDouble(propertyValue);
            //转换失败说明，消息原值不为数字类型，直接返回
            if(value == null){
                // Non-numeric or empty values leave the message as it was, so it still continues
                // down the flow.
                return newMessage;
            }
            //校验并处理范围
            Map<String, Object> processRanges = processRanges(this.minIn, this.maxIn, this.minOut, this.maxOut);
            // Ranges are rebuilt from the fields on every message, so values changed through the
            // setters take effect on the next call.
            Double result = processValue(value, processRanges);
            //根据处理结果转换为message对象
            if(Objects.isNull(result)){
                // A null result comes from drop with an out-of-range value, or from a NaN value,
                // and the node then passes nothing on.
                return null;
            }
            PropertyUtils.setValueByProperty(newMessage,this.property,result, EnumDataType.NUMBER.getCode());
            LOGGER.info("range节点:【{}】, 处理完成,message信息:{}",this.getFlowName()+"_"+this.getName(),newMessage);
            return newMessage;
        } catch (Exception e) {
            LOGGER.error("range节点:【{}】 处理异常",this.getFlowName()+"_"+this.getName(),e);
            // Every failure is rethrown as AppException, including the equal-bounds error from
            // processRanges and an unsupported or null action.
            throw new AppException("range节点:【%s】 处理message信息异常",this.getFlowName()+"_"+this.getName(),e);
        }
    }

    /**
     * 校验规则数据，并预处理输入范围和输出范围。
     * 如果最大值和最小值不合法（如最大值等于最小值），抛出异常；
     * 如果最大值小于最小值，交换输入和输出范围；
     * 如果启用了取整（round为true），对输出范围进行取整处理。
     *
     * @param minIn 输入范围的最小值
     * @param maxIn 输入范围的最大值
     * @param minOut 输出范围的最小值
     * @param maxOut 输出范围的最大值
     * @return 包含处理后范围信息的Map，键包括：processedMinIn, processedMaxIn, processedMinOut, processedMaxOut
     */
    public Map<String, Object> processRanges(double minIn, double maxIn, double minOut, double maxOut) {
        // 校验最大最小值
        if (maxIn == minIn) {
            throw new AppException("range节点配置的输入范围无效最大值{%s}最小值{%s}相同 ",maxIn,minIn);
        }
        double processedMinIn, processedMaxIn, processedMinOut, processedMaxOut;
        // Reversed input bounds also swap the output bounds, which keeps the mapping direction.
        // For example, minIn=10, maxIn=0, minOut=0, maxOut=100 become input 0..10 and output
        // 100..0, so input 2 gives (2-0)/10*(0-100)+100 = 80, the same as mapping with the bounds
        // as configured.
        if (minIn > maxIn) {
            // 最大值最小值颠倒，在此交换
            //同步翻转输出范围
            processedMinIn = maxIn;
            processedMaxIn = minIn;
            // 如果最大值和最小值颠倒，说明要反转输入和输出范围
            processedMinOut = maxOut;
            processedMaxOut = minOut;
        } else {
            processedMinIn = minIn;
            processedMaxIn = maxIn;
            processedMinOut = minOut;
            processedMaxOut = maxOut;
        }
        //对输出范围取整，最大值向下取整，最小值向上取整
        if (Boolean.TRUE.equals(round)) {
            // Pulls the output bounds inward to whole numbers, so 0.2..9.7 becomes 1..9.
            processedMaxOut = Math.floor(processedMaxOut);
            processedMinOut = Math.ceil(processedMinOut);
        }
        // processValue reads these keys back and casts them to Double, so both key names and boxed
        // types must match.
        Map<String, Object> ruleEngineNodeMap = new HashMap<>();
        ruleEngineNodeMap.put("processedMinIn", processedMinIn);
        ruleEngineNodeMap.put("processedMaxIn", processedMaxIn);
        ruleEngineNodeMap.put("processedMinOut", processedMinOut);
        ruleEngineNodeMap.put("processedMaxOut", processedMaxOut);
        return ruleEngineNodeMap;
    }

    /**
     * 根据规则处理输入值。
     *
     * @param inputValue 输入值
     * @param processRanges 处理后的范围信息Map，包含最小输入值、最大输入值、最小输出值和最大输出值
     * @return 处理后的输出值。如果输入值为null或NaN，则返回null；如果动作为“drop”且输入值不在范围内，则返回null。
     */
    private Double processValue(Double inputValue, Map<String, Object> processRanges) {
        if(inputValue == null || inputValue.isNaN()){
            return null;
        }
        //从Map中获取处理后的范围值
        double processedMinIn = (Double)processRanges.get("processedMinIn");
        double processedMaxIn = (Double)processRanges.get("processedMaxIn");
        double processedMinOut = (Double)processRanges.get("processedMinOut");
        double processedMaxOut = (Double)processRanges.get("processedMaxOut");
        //处理“drop”等special actions
        switch (this.action) {
            case "drop":
                // Both endpoints count as inside the range, so only values strictly beyond them
                // are dropped.
                if (inputValue < processedMinIn || inputValue > processedMaxIn) {
                    return null;
                }
                break;
            case "clamp":
                if (inputValue < processedMinIn) inputValue = processedMinIn;
                if (inputValue > processedMaxIn) inputValue = processedMaxIn;
                break;
            case "roll":
                double divisor = processedMaxIn - processedMinIn;
                // Java's % keeps the sign of the dividend, so divisor is added before a second %.
                // With a range of 0..10, -3 becomes 7 and 13 becomes 3, and 10 itself wraps to 0.
                inputValue = ((inputValue - processedMinIn) % divisor + divisor) % divisor + processedMinIn;
                break;
            // The value is left as is, so inputs outside the range extrapolate: with input 0..10
            // and output 0..100, 15 maps to 150.
            case "scale":
                //此处不处理范围
                break;
            default:
                throw new AppException("range节点配置不支持的action类型: %s"+this.action);
        }
        //线性映射公式（scale）
        double result = (inputValue - processedMinIn) / (processedMaxIn - processedMinIn) *
                (processedMaxOut - processedMinOut) + processedMinOut;
        //四舍五入
        if (Boolean.TRUE.equals(round)) {
            // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
            result = Math.round(result);
        }
        return result;
    }

    /**
     * 将输入的值转换为 Double 类型。
     *
     * @param value 输入值，可以是 Number 或 String 类型
     * @return 转换后的 Double 值，如果无法转换则返回 null
     */
    private Double convertToDouble(Object value) {
        // Null and empty values, such as an empty string, return null, so the message passes
        // unchanged.
        if(ObjectUtil.isEmpty(value)){
            return null;
        }
        try {
            // 如果是数值类型，直接转换为Double
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            // 如果是字符串类型，尝试解析字符串转换为Double
            if (value instanceof String) {
                // parseDouble trims whitespace and accepts "NaN". A NaN result goes on to
                // processValue, which returns null, so processMessage then returns null instead of
                // the message.
                return Double.parseDouble((String) value);
            }
            // 其他类型，尝试使用parseDouble转换toString值
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            // 转换失败，输出错误日志并返回null
            LOGGER.error("RANGE节点错误: 无法将值转换为数字:{},错误信息",value,e);
            // A failed parse is logged and not rethrown, so processMessage returns the message
            // unmapped.
            return null;
        }
    }

    public String getAction() {
        return action;
    }

    /**
     * Setters change only the fields. No range check happens until the next processMessage call.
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

    /**
     * Can return null when "round" was absent from the settings.
     */
    public Boolean getRound() {
        return round;
    }

    public void setRound(Boolean round) {
        this.round = round;
    }
}
