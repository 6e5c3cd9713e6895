/*
 * Evaluates an OR, NOR, XOR or XNOR gate over rule items against the newest message cached per
 * topic, the same way as the AND node. A single loop counts true rules and stops early: OR and NOR
 * stop at the first true rule, XOR and XNOR at the second. NOR and XNOR then invert the result.
 * The result is stored in the "bool" property of a clone of the input, retargeted to outputTopic,
 * or nothing is emitted when emitOnlyIfTrue is set and the result is false.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.logic;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.node.AndOrNodeRuleUtils;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 或门节点(or/nor/xor/xnor)
 */
public class RuleEngineOrNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineOrNode.class);

    private String outputTopic;
    private String gateType; // 比较类型：or,nor,xor,xnor
    private Boolean emitOnlyIfTrue;
    private List<Map<String, Object>> rules;

    // 消息topic缓存
    private Map<String, Message> topic2MsgCache = new HashMap<>();

    private static final String OR = "or";
    private static final String NOR = "nor";
    private static final String XOR = "xor";
    private static final String XNOR = "xnor";

    private static final String BOOL = "bool"; // boolean值初始化默认key

    @SuppressWarnings("unchecked")
    public RuleEngineOrNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.outputTopic = MapUtils.getString(settings, "outputTopic");
        this.gateType = MapUtils.getString(settings, "gateType");
        this.emitOnlyIfTrue = MapUtils.getBoolean(settings, "emitOnlyIfTrue");
        this.rules = (List<Map<String, Object>>) settings.get("rules");

    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】Or节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }
        super.start();
        sendStatus(this,"yellow", "ring","Or节点 连接中:","Or");
    }

    @Override
    public void stop() {
        super.stop();
        sendStatus(this,"blue", "dot","Or节点 已停止：断开连接 ","Or");
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
        sendStatus(this,"blue", "dot","Or节点 已完成 ","Or");
    }


    @Override
    protected Message processMessage(Message message) {
        Message newMessage = message.clone();
        // 消息缓存
        String topicByMsg = message.getTopic();
        // Cached before evaluation so the current message counts for its own topic; a rule whose
        // topic has not delivered a message yet is evaluated with null.
        topic2MsgCache.put(topicByMsg, message);

        // 或门逻辑
        Boolean finalResult = false;
        // Counts true rules only up to the point where the loop stops; it exists to detect a
        // second true rule for XOR and XNOR.
        int ruleTrueCount = 0;

        // If gateType matches none of the four names, the loop never breaks and nothing is
        // inverted, so the result is true whenever any rule is true, as for OR.
        for (Map<String, Object> ruleItem : rules) {
            String topicByRule = MapUtils.getString(ruleItem, "topic");
            Message msgByTopic = topic2MsgCache.get(topicByRule);
            Boolean ruleItemResult = AndOrNodeRuleUtils.getRuleItemResult(ruleItem, this.getRuntimeContext(), msgByTopic);
            if (!ruleItemResult) {
                continue;
            }

            ruleTrueCount ++;
            finalResult = true;

            // For OR and NOR one true rule settles the answer: results [false, true, false] stop
            // at the second rule with true.
            if (OR.equals(gateType) || NOR.equals(gateType)) {
                break;
            }

            // XOR here means exactly one true rule. Results [true, false, true] reach a count of 2
            // at the third rule and give false. [false, true, false] stays true. No true rule at
            // all stays false.
            if ((XOR.equals(gateType) || XNOR.equals(gateType)) && ruleTrueCount > 1) {
                finalResult = false;
                break;
            }
        }

        // 或非逻辑
        if (NOR.equals(gateType)) {
            // An empty rule list gives OR false, so NOR yields true.
            finalResult = !finalResult;
        }

        // 同或逻辑
        if (XNOR.equals(gateType)) {
            // XNOR is this XOR inverted: [true, false, true] gives XOR false, so XNOR yields true.
            finalResult = !finalResult;
        }

        // 只在回答true的时候输出
        if (emitOnlyIfTrue && !finalResult) {
            // Returning null produces no output message for this input.
            return null;
        }

        newMessage.setTopic(this.outputTopic);
        newMessage.setBooleanProp(BOOL, finalResult);

        return newMessage;
    }



}
