/*
 * Evaluates an AND or NAND gate over rule items, each bound to a topic, using the newest message
 * cached for each topic. Every incoming message first replaces the cache entry for its own topic.
 * Each rule is then checked against the cached message for the rule's topic. The combined result
 * is stored in the "bool" property of a clone of the input, retargeted to outputTopic.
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
 * Description: 与门节点(and/nand)
 */
public class RuleEngineAndNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineAndNode.class);

    private String outputTopic;
    private String gateType; // 比较类型：and,nand
    private Boolean emitOnlyIfTrue;
    /**
     * Rule item maps taken from settings; each one's "topic" key selects the cached message it is
     * evaluated against.
     */
    private List<Map<String, Object>> rules;

    // 消息topic缓存
    private Map<String, Message> topic2MsgCache = new HashMap<>();

    private static final String AND = "and";
    private static final String NAND = "nand";

    private static final String BOOL = "bool"; // boolean值初始化默认key

    @SuppressWarnings("unchecked")
    public RuleEngineAndNode(Map<String, Object> ruleEngineNodeMap) {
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
            LOGGER.info("规则引擎【{}】MqttOut节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }

        super.start();
        sendStatus(this,"yellow", "ring","AndNode节点 连接中:","AndNode");
    }

    @Override
    public void stop() {
        super.stop();
        sendStatus(this,"blue", "dot","AndNode节点 已停止：断开连接 ","AndNode");
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
        sendStatus(this,"blue", "dot","MqttOut节点 已完成 ","MqttOut");
    }



    @Override
    protected Message processMessage(Message message) {
        Message newMessage = message.clone();
        sendStatus(this,"green", "dot","And节点 发布成功:","And");
        // 消息缓存
        String topicByMsg = message.getTopic();
        // Cached before evaluation so the current message already counts for its own topic; only
        // the newest message per topic is kept, for as long as this node instance lives.
        topic2MsgCache.put(topicByMsg, message);

        // 与门逻辑
        Boolean finalResult = true;
        // Stops at the first false rule. A rule whose topic has not delivered a message yet is
        // evaluated with null. With an empty rule list the result stays true, so NAND gives false.
        for (Map<String, Object> ruleItem : rules) {
            String topicByRule = MapUtils.getString(ruleItem, "topic");
            Message msgByTopic = topic2MsgCache.get(topicByRule);
            Boolean ruleItemResult = AndOrNodeRuleUtils.getRuleItemResult(ruleItem, this.getRuntimeContext(), msgByTopic);
            if (!ruleItemResult) {
                finalResult = false;
                break;
            }
        }

        // 与非逻辑
        if (gateType.equals(NAND)) {
            // NAND inverts the AND result: rule results [true, false] give AND false, so NAND
            // yields true.
            finalResult = !finalResult;
        }

        // 只在回答true的时候输出
        if (emitOnlyIfTrue && !finalResult) {
            // Returning null produces no output message for this input.
            return null;
        }

        newMessage.setTopic(this.outputTopic);
        // The clone keeps the input's other content; only its topic and the "bool" property are
        // changed.
        newMessage.setBooleanProp(BOOL, finalResult);

        return newMessage;
    }



}
