/*
 * Filters rule-engine messages by one property value: processMessage reads that value, decides
 * with the configured function whether it passes, and returns a clone of the message or null to
 * drop it. Report-by-exception modes compare with the previous value, comparison modes with a
 * configured target, and band modes compare numeric differences with a gap. Two per-instance maps
 * keep, per topic bucket chosen by getFinalTopic, the last value seen and the last value that
 * passed. start may seed both from the start setting; each message that reaches the decision
 * updates the first map, and only passing ones update the second.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.FilterNodeFunc;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineFilterNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineFilterNode.class);

    // 过滤函数
    private String func;
    // 根据消息的属性值过滤
    private String property;
    // 是否按主题分别记录上次值
    private Boolean septopics;
    // 用作主题的消息属性名
    private String topi = "topic";

    // 输入/输出
    private String inout;
    // 过滤变化量
    private String gap;
    // 初始值
    private String start;

    // 值
    private String value;
    // 值类型
    private String value_type;

    /**
     * Keyed by the string getFinalTopic returns; both maps are changed only in start and
     * processMessage and live as long as the node.
     */
    private Map<String, Object> topic2lastPayload = new HashMap<>();
    private Map<String, Object> topic2lastValidPayload = new HashMap<>();

    public RuleEngineFilterNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");

        this.func = MapUtils.getString(settings, "func");
        this.property = MapUtils.getString(settings, "property");
        this.septopics = MapUtils.getBoolean(settings, "septopics");
        // A missing setting keeps the "topic" default.
        this.topi = MapUtils.getString(settings, "topi", this.topi);

        this.inout = MapUtils.getString(settings, "inout");
        this.gap = MapUtils.getString(settings, "gap");
        this.start = MapUtils.getString(settings, "start");

        if(StringUtils.isBlank(this.func)){
            // A blank func falls back to RBE, so an unconfigured filter drops only repeated
            // values.
            this.func = FilterNodeFunc.RBE.name();
        }

        this.value = MapUtils.getString(settings, "value");
        this.value_type = MapUtils.getString(settings, "value_type");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // Here super.start runs before the active check, so an inactive filter is still started
        // but gets no seed values.
        super.start();

        if(!getActive()){
            LOGGER.info("规则引擎【{}】过滤器节点【{}】未激活", getFlowName(), getName());
            return;
        }

        if(StringUtils.isNotBlank(this.start)){
            // The seed is stored under the topi setting itself, "topic" by default, which is also
            // the bucket getFinalTopic returns when septopics is off.
            topic2lastPayload.put(this.topi, this.start);
            topic2lastValidPayload.put(this.topi, this.start);
        }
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
        // 值
        Object payload = PropertyUtils.getPropertyValue("msg", this.property, getRuntimeContext(), message, null);
        // A missing property value drops the message and leaves both stored values untouched.
        if(payload == null){
            return null;
        }

        FilterNodeFunc funcModel = FilterNodeFunc.of(this.func);

        boolean checkFlag = false;
        Object lastPayload = getLastPayloadByMsg(message);
        Object lastValidPayload = getLastValidPayloadByMsg(message);

        if(FilterNodeFunc.RBE.equals(funcModel)){
            // 不等于上次值才报文
            if(lastPayload != null){
                // Values are compared as strings, so 1 and "1" count as equal while 1.0 and 1 do
                // not.
                if(lastPayload.toString().equals(payload.toString())){
                    checkFlag = false;
                }else{
                    checkFlag = true;
                }
            }else{
                checkFlag = true;
            }
        }else if(FilterNodeFunc.RBEI.equals(funcModel)){
            // 等于上次值不报文
            if(lastPayload == null){
                // With no previous value RBEI drops the first value of a bucket, where RBE passes
                // it.
                checkFlag = false;
            }else if(lastPayload.toString().equals(payload.toString())){
                checkFlag = false;
            }else {
                checkFlag = true;
            }
        }else if(FilterNodeFunc.EQUAL.equals(funcModel)
            || FilterNodeFunc.NOTEQUAL.equals(funcModel)
            || FilterNodeFunc.CONTAIN.equals(funcModel)
            || FilterNodeFunc.NOTCONTAIN.equals(funcModel)){
            // 获取目标值
            Object valueByProperty = PropertyUtils.getPropertyValue(this.value_type, this.value, getRuntimeContext(), message, null);
            // An unresolved target value drops the message in all four comparison modes, NOTEQUAL
            // and NOTCONTAIN included.
            if(valueByProperty == null){
                checkFlag = false;
            }else {
                if(FilterNodeFunc.EQUAL.equals(funcModel)){ // 等于
                    if(valueByProperty.toString().equals(payload.toString())){
                        checkFlag = true;
                    }else{
                        checkFlag = false;
                    }
                }else if(FilterNodeFunc.NOTEQUAL.equals(funcModel)){ // 不等于
                    if(!valueByProperty.toString().equals(payload.toString())){
                        checkFlag = true;
                    }else{
                        checkFlag = false;
                    }
                }else if(FilterNodeFunc.CONTAIN.equals(funcModel)){ // 包含
                    // CONTAIN is a substring test on the string forms, e.g. payload "temp-high"
                    // contains target "high".
                    if(payload.toString().contains(valueByProperty.toString())){
                        checkFlag = true;
                    }else{
                        checkFlag = false;
                    }
                }else {
                    if(!payload.toString().contains(valueByProperty.toString())){ // 不包含
                        checkFlag = true;
                    }else{
                        checkFlag = false;
                    }
                }
            }
        }else{
            // 获取当前值
            BigDecimal currentValue = new BigDecimal(payload.toString());

            // 获取上次值
            BigDecimal lastValue = null;
            // Band modes need numeric text in the payload, the stored values and gap, otherwise
            // the BigDecimal constructor throws NumberFormatException, which this method does not
            // catch.
            if(lastPayload != null){
                lastValue = new BigDecimal(lastPayload.toString());
            }else{
                // With no previous value the difference is taken from 0, so a first value of 5
                // with gap 2 gives a difference of 5.
                lastValue = new BigDecimal("0");
            }

            // 获取上次有效值
            BigDecimal lastValidValue = null;
            if(lastValidPayload != null){
                lastValidValue = new BigDecimal(lastValidPayload.toString());
            }else{
                lastValidValue = new BigDecimal("0");
            }

            // 变化量
            BigDecimal gapBigDecimal = new BigDecimal(this.gap);

            // 当前值 - 上次值 绝对差值
            BigDecimal abs = currentValue.subtract(lastValue).abs();

            // 当前值 - 上次有效值 绝对差值
            BigDecimal validAbs = currentValue.subtract(lastValidValue).abs();

            // "in" measures from the last value seen, "out" from the last value that passed; with
            // gap 2, passed value 10, then 11 and 12 arriving, in mode sees 1 for 12 while out
            // mode sees 2. checkFlag starts false, so an inout other than "in" or "out" drops
            // every message in all band modes.
            if(FilterNodeFunc.DEADBANDEQ.equals(funcModel)){
                // 内区 新值-旧值的绝对值 >= 变化量报文
                // 外区：旧的有效值基于新的消息值开始，当新消息值-旧的有效值的绝对值 >= 变化量报文
                if("in".equals(this.inout)){
                    // With last value 10, gap 2 and current 12, the difference 2 passes this
                    // inclusive test but fails the strict one of DEADBAND.
                    if(abs.compareTo(gapBigDecimal) >= 0){
                        checkFlag = true;
                    }
                }else if("out".equals(this.inout)){
                    if(validAbs.compareTo(gapBigDecimal) >= 0){
                        checkFlag = true;
                    }
                }
            }else if(FilterNodeFunc.DEADBAND.equals(funcModel)){
                // 内区 新值-旧值的绝对值 > 变化量报文
                // 外区：旧的有效值基于新的消息值开始，当新消息值-旧的有效值的绝对值 > 变化量报文
                if("in".equals(this.inout)){
                    if(abs.compareTo(gapBigDecimal) > 0){
                        checkFlag = true;
                    }else{
                        checkFlag = false;
                    }
                }else if ("out".equals(this.inout)){
                    if(validAbs.compareTo(gapBigDecimal) > 0){
                        checkFlag = true;
                    }else{
                        checkFlag = false;
                    }
                }
            }else if(FilterNodeFunc.NARROWBANDEQ.equals(funcModel)){
                // 内区 新值-旧值的绝对值 >= 变化量不报文
                // 外区：旧的有效值基于新的消息值开始，当新消息值-旧的有效值的绝对值 >= 变化量不报文
                if("in".equals(this.inout)){
                    // NARROWBANDEQ inverts DEADBANDEQ: the same 10 to 12 step with gap 2 is
                    // dropped here, while NARROWBAND's strict test passes it.
                    if(abs.compareTo(gapBigDecimal) >= 0){
                        checkFlag = false;
                    }else{
                        checkFlag = true;
                    }
                }else if("out".equals(this.inout)){
                    if(validAbs.compareTo(gapBigDecimal) >= 0){
                        checkFlag = false;
                    }else{
                        checkFlag = true;
                    }
                }
            }else if(FilterNodeFunc.NARROWBAND.equals(funcModel)){
                // 内区 新值-旧值的绝对值 > 变化量不报文
                // 外区：旧的有效值基于新的消息值开始，当新消息值-旧的有效值的绝对值 > 变化量不报文
                if("in".equals(this.inout)){
                    if(abs.compareTo(gapBigDecimal) > 0){
                        checkFlag = false;
                    }else{
                        checkFlag = true;
                    }
                }else if("out".equals(this.inout)){
                    if(validAbs.compareTo(gapBigDecimal) > 0){
                        checkFlag = false;
                    }else{
                        checkFlag = true;
                    }
                }
            }
        }

        // The last value is recorded before the decision, so dropped messages still become the
        // reference for RBE, RBEI and the in band modes.
        Message newMessage = message.clone();

        //记录上次值
        setLastPayload(newMessage, payload);

        // 判断条件
        if(!checkFlag){
            // Returning here skips setLastValidPayload, so only passing values become the
            // reference for the out band modes.
            return null;
        }

        // 记录上次符合规则值
        setLastValidPayload(newMessage, payload);

        return newMessage;
    }

    private Object getLastPayloadByMsg(Message message){
        String finalTopic = getFinalTopic(message);
        return topic2lastPayload.get(finalTopic);
    }

    private Object getLastValidPayloadByMsg(Message message){
        String finalTopic = getFinalTopic(message);
        return topic2lastValidPayload.get(finalTopic);
    }

    private void setLastPayload(Message message, Object payload){
        String finalTopic = getFinalTopic(message);
        topic2lastPayload.put(finalTopic, payload);
    }

    private void setLastValidPayload(Message message, Object payload){
        String finalTopic = getFinalTopic(message);
        topic2lastValidPayload.put(finalTopic, payload);
    }

    /**
     * The bucket is "topic" unless septopics is true. Then it is the message topic when topi is
     * "topic", otherwise the message property named by topi, each falling back to "topic" when
     * null or blank.
     */
    private String getFinalTopic(Message message){
        String finalTopic = "topic";
        if(Boolean.TRUE.equals(this.septopics)){
            // 如果消息主题名称为topic
            if("topic".equals(this.topi)){
                String topicByMsg = message.getTopic();
                if(StringUtils.isNotBlank(topicByMsg)){
                    finalTopic = topicByMsg;
                }
            }else{
                // 获取自定义topic参数值
                Object topicByProp = message.getProp(this.topi);
                if(topicByProp != null && StringUtils.isNotBlank(topicByProp.toString())){
                    finalTopic = topicByProp.toString();
                }else{
                    finalTopic = "topic";
                }
            }
        }

        return finalTopic;
    }

}
