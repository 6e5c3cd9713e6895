/*
 * Passes a message on only when a chosen value has changed in the configured way since earlier
 * messages. processMessage reads the value from the payload or a named property. It compares this
 * value with the last value seen and the last value passed, both kept per key from getFinalTopic,
 * and returns a clone, or null to drop the message. func selects either exact change detection by
 * string comparison, or numeric deadband and narrowband tests against gap using BigDecimal. The
 * start setting can seed both remembered values when the node starts.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.FilterNodeFunc;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineFilterNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineFilterNode.class);
    private String func;
    private String property;
    private Boolean septopics;
    private String topi = "topic";
    private String inout;
    private String gap;
    private String start;

    private Map<String, Object> topic2lastPayload = new HashMap<>();
    private Map<String, Object> topic2lastValidPayload = new HashMap<>();

    /**
     * func falls back to RBE when blank; topi defaults to the literal "topic" when the setting is
     * absent, and septopics stays null if unset, which getFinalTopic treats as false.
     */
    public RuleEngineFilterNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        // 初始化设置
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.func = MapUtils.getString(settings, "func");
        this.property = MapUtils.getString(settings, "property");
        this.septopics = MapUtils.getBoolean(settings, "septopics");
        // 分离此类消息的指定主题
        this.topi = MapUtils.getString(settings, "topi", this.topi);
        // 最后一个有效值之前之后
        this.inout = MapUtils.getString(settings, "inout");
        this.gap = MapUtils.getString(settings, "gap");
        this.start = MapUtils.getString(settings, "start");

        if (StringUtils.isBlank(this.func)) {
            this.func = FilterNodeFunc.RBE.name();
        }
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        super.start();
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】过滤器节点【{}】未激活", getFlowName(), getName());
            return;
        }
        // 启动逻辑
        if (StringUtils.isNotBlank(start)) {
            // The seed is stored under the topi string itself, so lookups find it only when
            // getFinalTopic resolves to that same key, e.g. the default "topic" with septopics
            // off.
            topic2lastPayload.put(topi, start);
            topic2lastValidPayload.put(topi, start);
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
        // 取property的值
        Object payload = null;
        if ("payload".equals(property)) {
            payload = message.getPayload();
        } else {
            payload = message.getProp(property);
        }
        // A missing value drops the message without touching either remembered value.
        if (payload == null) {
            return null;
        }


        // 核心消息处理逻辑
        message.getTopic();
        FilterNodeFunc funcModel = FilterNodeFunc.of(func);
        Boolean checkFlag = false;
        Object lastPayload = getLastPayloadByMsg(message);
        Object lastValidPayload = getLastValidPayloadByMsg(message);
        // RBE passes the first value per key, and afterwards only values whose toString differs
        // from the last one seen; for example, 5 followed by 5.0 counts as a change.
        if (FilterNodeFunc.RBE.equals(funcModel)) {
            if (lastPayload != null) {
                if (lastPayload.toString().equals(payload.toString())) {
                    checkFlag = false;
                } else {
                    // 如果值与上一个值不同，则发送
                    checkFlag = true;
                }
            } else {
                checkFlag = true;
            }
        } else if (FilterNodeFunc.RBEI.equals(funcModel)) {
            // RBEI differs only in blocking the first value per key, which is still recorded as
            // lastPayload.
            if (lastPayload == null) {
                checkFlag = false;
            } else if (lastPayload.toString().equals(payload.toString())) {
                checkFlag = false;
            } else {
                checkFlag = true;
            }
        } else {
            // Every other func parses values as BigDecimal, so a non-numeric payload or gap throws
            // NumberFormatException; a key with no history compares against 0.
            BigDecimal currentValue = new BigDecimal(payload.toString());
            BigDecimal lastValue = null;
            if (lastPayload != null) {
                lastValue = new BigDecimal(lastPayload.toString());
            } else {
                lastValue = new BigDecimal("0");
            }
            BigDecimal lastValidValue = null;
            if (lastValidPayload != null) {
                lastValidValue = new BigDecimal(lastValidPayload.toString());
            } else {
                lastValidValue = new BigDecimal("0");
            }
            BigDecimal gapBigDecimal = new BigDecimal(gap);

            // abs measures the change from the last value received ("in"), and validAbs the change
            // from the last value passed on ("out"); any other inout leaves checkFlag false and
            // drops the message.
            BigDecimal abs = currentValue.subtract(lastValue).abs();
            BigDecimal validAbs = currentValue.subtract(lastValidValue).abs();
            // Example with gap 5 and last value 10: a new value of 15 gives a difference of 5,
            // which DEADBANDEQ passes (>=) but DEADBAND drops (>); a value of 16 passes both.
            if (FilterNodeFunc.DEADBANDEQ.equals(funcModel)) {
                // 判定是否有效(有效即为发出去)
                // 在有效值内外传递消息  如果差值大于等于固定差值 则为有效消息
                if ("in".equals(inout)) {
                    // 如果值与上一个值的差值的绝对值大于等于固定差值 则为有效消息
                    if (abs.compareTo(gapBigDecimal) >= 0) {
                        checkFlag = true;
                    }
                } else if ("out".equals(inout)) {
                    if (validAbs.compareTo(gapBigDecimal) >= 0) {
                        checkFlag = true;
                    }
                }
            } else if (FilterNodeFunc.DEADBAND.equals(funcModel)) {
                // 判定是否有效(有效即为发出去)
                // 在有效值内外传递消息  如果差值大于固定差值 则为有效消息
                if ("in".equals(inout)) {
                    // 如果值与上一个值的差值的绝对值大于固定差值 则为有效消息
                    if (abs.compareTo(gapBigDecimal) > 0) {
                        checkFlag = true;
                    } else {
                        checkFlag = false;
                    }
                } else if ("out".equals(inout)) {
                    if (validAbs.compareTo(gapBigDecimal) > 0) {
                        checkFlag = true;
                    } else {
                        checkFlag = false;
                    }
                }
            } else if (FilterNodeFunc.NARROWBANDEQ.equals(funcModel)) {
                // 如果值与上一个值的差值的绝对值小于固定差值 则为有效消息
                // 在有效值内部 传递消息  如果差值小于固定差值 则为有效消息
                if ("in".equals(inout)) {
                    // NARROWBANDEQ passes only differences strictly below gap, while NARROWBAND
                    // also passes a difference equal to gap; with gap 5 and last value 10, a value
                    // of 15 passes only NARROWBAND.
                    if (abs.compareTo(gapBigDecimal) >= 0) {
                        checkFlag = false;
                    } else {
                        checkFlag = true;
                    }
                } else if ("out".equals(inout)) {
                    if (validAbs.compareTo(gapBigDecimal) >= 0) {
                        checkFlag = false;
                    } else {
                        checkFlag = true;
                    }
                }
            } else if (FilterNodeFunc.NARROWBAND.equals(funcModel)) {
                // 如果值与上一个值的差值的绝对值小于等于固定差值 则为有效消息
                // 在有效值内部 传递消息  如果差值小于等于固定差值 则为有效消息
                if ("in".equals(inout)) {
                    if (abs.compareTo(gapBigDecimal) > 0) {
                        checkFlag = false;
                    } else {
                        checkFlag = true;
                    }
                } else if ("out".equals(inout)) {
                    if (validAbs.compareTo(gapBigDecimal) > 0) {
                        checkFlag = false;
                    } else {
                        checkFlag = true;
                    }
                }
            }
        }

        Message newMessage = message.clone();
        // 设置最后一个payload
        setLastPayload(newMessage, payload);
        // lastPayload was recorded just before this check, so it updates even for dropped
        // messages, while lastValidPayload changes only when the message passes.
        if (!checkFlag) {
            return null;
        }
        // 设置有效的值变化
        setLastValidPayload(newMessage, payload);
        return newMessage;
    }

    private Object getLastPayloadByMsg(Message message) {
        // Both lookups and both updates go through getFinalTopic, so values seen under one key
        // never affect another.
        String finalTopic = getFinalTopic(message);
        return topic2lastPayload.get(finalTopic);
    }

    private Object getLastValidPayloadByMsg(Message message) {
        String finalTopic = getFinalTopic(message);
        return topic2lastValidPayload.get(finalTopic);
    }

    private void setLastPayload(Message message, Object payload) {
        String finalTopic = getFinalTopic(message);
        topic2lastPayload.put(finalTopic, payload);
    }

    private void setLastValidPayload(Message message, Object payload) {
        String finalTopic = getFinalTopic(message);
        topic2lastValidPayload.put(finalTopic, payload);
    }

    private String getFinalTopic(Message message) {
        String finalTopic = "topic";
        // Without septopics every message shares the single key "topic", so one history covers all
        // topics.
        if (Boolean.TRUE.equals(septopics)) {
            // 分离此类消息
            if ("topic".equals(topi)) {
                // 指定主题开关
                String topicByMsg = message.getTopic();
                // With topi left as "topic", the message topic is the key, falling back to "topic"
                // when blank; otherwise the key is the string value of the property named by topi.
                if (StringUtils.isNotBlank(topicByMsg)) {
                    finalTopic = topicByMsg;
                }
            } else {
                // 指定主题开关
                Object topicByProp = message.getProp(topi);
                if (topicByProp != null && StringUtils.isNotBlank(topicByProp.toString())) {
                    finalTopic = topicByProp.toString();
                } else {
                    finalTopic = "topic";
                }
            }
        }
        return finalTopic;
    }
}
