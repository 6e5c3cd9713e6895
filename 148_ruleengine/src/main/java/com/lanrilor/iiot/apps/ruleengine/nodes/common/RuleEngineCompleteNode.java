/*
 * Forwards a copy of a message downstream each time one of a configured list of nodes finishes
 * with it. The constructor reads the scope list of node ids, then removes ids that this node's own
 * wires already reach. start registers the node with the shared FlowNodeRegistry only when the
 * scope is non-empty, and stop unregisters it. For each completion event, shouldHandleComplete
 * checks the source node's id against the scope. onNodeComplete then clones the completed message,
 * adds the source, timestamp and original message as props, and makes sure an "__instance"
 * execution record exists. Finally it sends the result downstream and marks the event handled.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.FlowNodeRegistry;
import com.lanrilor.iiot.apps.ruleengine.common.ICompleteListener;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.CompleteContext;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完成节点实现
 * 功能：监听指定节点的完成状态，当目标节点完成消息处理时触发
 * 特点：
 * 1. 支持多目标监听和单目标监听
 * 2. 自动过滤直接连接的节点
 * 3. 当监听的节点完成时，向下游转发完成消息
 */
public class RuleEngineCompleteNode extends AbsNode implements ICompleteListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineCompleteNode.class);

    /**
     * 范围配置
     * - null 或 空：无范围
     * - List<String>：指定节点ID列表
     */
    private List<String> scope;

    /** 保存已注册的目标节点ID */
    private Set<String> registeredTargetIds = new HashSet<>();

    public RuleEngineCompleteNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        // 获取配置参数
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        // Without settings the scope stays null. start then skips registration, and
        // shouldHandleComplete rejects every event.
        if (null == settings) {
            return;
        }

        // 获取要监听的节点列表
        Object scopeObj = MapUtils.getObject(settings, "scope");
        // An empty or missing value leaves the scope null, not empty.
        if (ObjectUtil.isNotEmpty(scopeObj)) {
            // Serialising and parsing again turns whatever value was configured into a new list of
            // strings, which filterDirectConnectedNodes then edits in place.
            List<String> strings = JSON.parseArray(JSON.toJSONString(scopeObj), String.class);
            this.scope = strings;
        }

        // This runs inside the constructor, so it filters against the wires that getWires returns
        // at construction time.
        filterDirectConnectedNodes();  // 过滤直接连接的节点
    }

    /**
     * 过滤掉直接连接的节点
     * 如果complete节点监听的目标节点已经是其输出目标，则不需要监听
     */
    private void filterDirectConnectedNodes() {
        List<String> scopeList = scope;
        // There is nothing to filter when the scope is null or empty.
        if (CollUtil.isEmpty(scopeList)) {
            return;
        }
        // 获取complete节点直接连接的所有节点
        Set<String> directConnectedNodeIds = new HashSet<>();
        List<List<AbsNode>> wires = getWires();

        if (CollUtil.isNotEmpty(wires)) {
            // Each inner list holds target nodes. Their ids are merged into one set, whatever list
            // they came from.
            for (List<AbsNode> wire : wires) {
                for (AbsNode node : wire) {
                    directConnectedNodeIds.add(node.getId());
                }
            }
        }

        // 移除那些已经是 complete 节点直接连接的节点
        Iterator<String> iterator = scopeList.iterator();
        while (iterator.hasNext()) {
            String nodeId = iterator.next();
            if (directConnectedNodeIds.contains(nodeId)) {
                // Removing through the iterator avoids ConcurrentModificationException. For
                // example, scope ["a","b"] with this node wired to "b" leaves ["a"].
                iterator.remove();
                LOGGER.info("complete\u8282\u70b9{}\u8fc7\u6ee4\u76f4\u63a5\u8fde\u63a5\u8282\u70b9:{}", getId(), nodeId);
            }
        }

        // 更新过滤后的范围
        this.scope = scopeList;
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("\u89c4\u5219\u5f15\u64ce\u3010{}\u3011\u5b8c\u6210\u8282\u70b9\u3010{}\u3011\u672a\u6fc0\u6d3b", getFlowName(), getName());
            return;
        }

        // 注册完成监听器
        try {
            // Registration depends on the scope after filtering, so a node whose scoped nodes were
            // all directly wired never registers.
            if (CollUtil.isNotEmpty(scope)) {
                FlowNodeRegistry.getInstance().registerCompleteListener(this);
            }

        } catch (Exception e) {
            LOGGER.error("complete\u8282\u70b9:\u3010{}\u3011\u6ce8\u518c\u76d1\u542c\u5668\u5931\u8d25", getFlowName() + "_" + getName(), e);
            // A registration failure is wrapped in AppException, which aborts start before
            // super.start runs.
            throw new AppException("complete\u8282\u70b9\u6ce8\u518c\u76d1\u542c\u5668\u5f02\u5e38", e);
        }
        super.start();
    }

    @Override
    public void stop() {
        // 注销完成监听器
        FlowNodeRegistry.getInstance().unregisterCompleteListener(this);
        // Unregistration runs even when start never registered this node.
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * 完成节点不处理普通消息，直接转发
     */
    @Override
    public Message processMessage(Message message) {
        // Ordinary input passes through as an unchanged clone.
        return message.clone();
    }

    /**
     * 判断是否应该处理指定节点的完成事件
     */
    @Override
    public boolean shouldHandleComplete(CompleteContext completeContext) {
        // A null context or a missing source node yields false.
        if (completeContext != null && completeContext.getSourceNode() != null) {
            // 检查是否在监听范围内
            AbsNode sourceNode = completeContext.getSourceNode();

            // Unlike the catch node, an empty or null scope matches nothing here.
            if (CollUtil.isNotEmpty(scope)) {
                List<String> specificNodeIds = scope;
                return CollUtil.isNotEmpty(specificNodeIds) && specificNodeIds.contains(sourceNode.getId());
            }
        }

        return false;
    }

    /**
     * 处理完成事件，向下游转发完成消息
     */
    @Override
    public boolean onNodeComplete(CompleteContext completeContext) {
        // Any exception is logged and turns into false, and the event is then left unmarked.
        try {
            // 根据完成上下文构建要发送的消息
            Message completeMessage = buildCompleteMessage(completeContext);

            // 转发完成消息
            if (ObjectUtil.isNotEmpty(completeMessage)) {
                super.onMessage(completeMessage);
            }

            // 标记事件已处理
            completeContext.markAsHandled();
            return true;
        } catch (Exception e) {
            LOGGER.error("\u89c4\u5219\u5f15\u64ce\u3010{}({})\u3011\u8282\u70b9\u3010{}({})\u3011\u5904\u7406\u6d88\u606f\u5f02\u5e38", getFlowName(), getFlowId(), getName(), getId(), e);
            // 如果处理失败，返回false
            return false;
        }
    }

    /**
     * 构建完成消息
     */
    private Message buildCompleteMessage(CompleteContext completeContext) {
        // 获取触发完成的源节点
        AbsNode sourceNode = completeContext.getSourceNode();
        Message originalMsg = completeContext.getOriginalMessage();
        // The outgoing message starts as a clone of the message the source node completed, so it
        // keeps that payload.
        Message newMessage = originalMsg.clone();

        // The clone's props map is reused when it is non-empty, so any props already there are
        // kept alongside the keys added below.
        Map<String, Object> props = ObjectUtil.isNotEmpty(newMessage.getProps()) ? newMessage.getProps() : new HashMap<>();

        // 将源节点对象添加到消息属性中
        props.put("source", new HashMap<String, Object>() {{
            put("type", EnumDataType.JSON.getCode());
            // The data here is the AbsNode object itself, not a summary map like the catch node
            // builds.
            put("data", sourceNode);  // 源节点对象
        }});

        // 将时间戳添加到消息属性中
        props.put("timestamp", new HashMap<String, Object>() {{
            put("type", EnumDataType.DATE.getCode());
            put("data", completeContext.getTimestamp());  // 时间戳
        }});

        // 将原始消息对象添加到消息属性中
        props.put("originalMessage", new HashMap<String, Object>() {{
            put("type", EnumDataType.JSON.getCode());
            put("data", originalMsg);  // 原始消息对象
        }});

        Map<String, Object> oExeInstanceMap = (Map<String, Object>) props.get("__instance");
        // An existing "__instance" record is kept as it is, and one is created only when it is
        // absent or empty.
        if(MapUtils.isEmpty(oExeInstanceMap)) {
            Map<String, Object> exeInstanceMap = new HashMap<>();
            // The new record gets a fresh id, status RUNNING, and a start time to the millisecond.
            // Its spend time starts at 0.
            exeInstanceMap.put("id", IdGenerator.nextId());
            exeInstanceMap.put("rule_engine_id", getFlowId());
            exeInstanceMap.put("rule_engine_name", getFlowName());
            exeInstanceMap.put("rule_engine_current_version_id", getFlowCurrentVersionId());
            // The execution input is the text form of the completed message.
            exeInstanceMap.put("execute_input", originalMsg.toString());
            exeInstanceMap.put("execute_status", EnumExecuteStatus.RUNNING.getCode());
            exeInstanceMap.put("execute_start_time", DateUtil.formatCurrentDateTime("yyyy-MM-dd HH:mm:ss.SSS"));
            exeInstanceMap.put("execute_spend_millis", 0);
            props.put("__instance", exeInstanceMap);
        }
        newMessage.setProps(props);

        return newMessage;
    }

    /**
     * 获取complete监听范围
     */
    @Override
    public List<String> getCompleteScope() {
        return scope;
    }

    /**
     * 获取监听器名称
     */
    @Override
    public String getListenerName() {
        return getName();
    }

    /**
     * 获取监听器ID
     */
    @Override
    public String getListenerId() {
        return getId();
    }

    /**
     * 获取监听器所属流程ID
     */
    @Override
    public String getListenerFlowId() {
        // This uses the same "<flowId>_<versionId>" form as the catch node, for example "f1_3".
        return getFlowId() + "_" + getFlowCurrentVersionId();
    }

    public List<String> getScope() {
        return scope;
    }
}
