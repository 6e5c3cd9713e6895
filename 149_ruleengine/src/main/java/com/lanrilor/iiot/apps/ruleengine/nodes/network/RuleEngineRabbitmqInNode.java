/*
 * Rule-engine node whose lifecycle only wraps AbsNode. start returns early when the node is
 * inactive and otherwise calls super.start, while init, stop and complete simply delegate. The
 * constructor hands the node map to AbsNode and reads no settings itself.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineRabbitmqInNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineRabbitmqInNode.class);

    private String forwardId;
    private String exchangeType;
    private String exchange;
    private Boolean exchangeDeclare;
    private String queue;
    private Boolean queueDeclare;
    private String routingKey;
    private Integer prefetchCount;

    private String publishType;
    private String content;
    private Boolean persistent;

    private Boolean exclusive;
    private Boolean autoDelete;
    private Boolean noAck;

    /**
     * Unlike the out node, queue parameters here are typed as a list of maps.
     */
    private List<Map<String, Object>> queueParams;

    public RuleEngineRabbitmqInNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
    }

    @Override
    public void init(RuntimeContext ruleEngineContext) {
        super.init(ruleEngineContext);
    }

    @Override
    public void start() {
        // An inactive node logs and returns before super.start, so the base start logic never runs
        // for it.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】RabbitmqIn节点【{}】未激活", getFlowName(), getName());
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
}
