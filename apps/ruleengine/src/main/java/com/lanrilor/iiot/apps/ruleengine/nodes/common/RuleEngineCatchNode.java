/*
 * Listens for node errors in the rule engine and turns each accepted error into an outgoing
 * message. start registers the node with the FlowNodeRegistry singleton as a catch listener, but
 * only when the node is active; stop always unregisters it. shouldHandleError decides from the
 * scope setting and the uncaught flag whether an error applies to this node. onNodeError then
 * builds a text message whose props carry source node details, the stack trace, the timestamp and
 * the error. It forwards that message through the inherited onMessage and marks the error context
 * as handled.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.FlowNodeRegistry;
import com.lanrilor.iiot.apps.ruleengine.common.ICatchListener;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.CatchErrorContext;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catch
 * 捕获执行流错误信息
 */
public class RuleEngineCatchNode extends AbsNode implements ICatchListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineCatchNode.class);

    /**
     * 捕获范围（组ID或节点ID列表）
     */
    private Object scope;

    /**
     * 是否仅捕获未处理的异常
     */
    private boolean uncaught;

    private Set<String> registeredTargetIds = new HashSet<>();

    /**
     * Both settings come from the "settings" sub-map. A missing map or key leaves scope null,
     * which means catch everything, and leaves uncaught false.
     */
    public RuleEngineCatchNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.scope = MapUtils.getObject(settings, "scope");
        this.uncaught = MapUtils.getBooleanValue(settings, "uncaught");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {// 判断是否激活，若未激活则无需注册监听
        // Returning here skips both the registration and super.start, so an inactive catch node
        // never sees any errors.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】捕获节点【{}】未激活", this.getFlowName(), this.getName());
            return;
        }

        // 注册到流监听器注册表
        FlowNodeRegistry.getInstance().registerCatchListener(this);
        super.start();
    }

    @Override
    public void stop() {
        // 从流监听器注册表注销
        FlowNodeRegistry.getInstance().unregisterCatchListener(this);
        // Unregistering runs even when start returned early for an inactive node.
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public boolean shouldHandleError(CatchErrorContext errorContext) {
        // 如果只捕获未处理的异常且错误已被处理，则不处理
        if (uncaught && errorContext.isHandled()) {
            // With uncaught set, an error that another listener has already marked handled is
            // skipped. Whether this node sees a given error therefore depends on which listeners
            // ran before it.
            return false;
        }

        AbsNode sourceNode = errorContext.getSourceNode();
        // An error with no source node can only match a catch-all node, that is, one whose scope
        // is null.
        if (sourceNode == null) {
            // 如果源节点为空，默认不匹配（除非scope为空，表示捕获所有）
            return scope == null;
        }

        // 如果scope为空，捕获所有错误
        if (scope == null) {
            return true;
        }

        // 检查源节点是否在捕获范围内
        if (scope instanceof String) {
            // 字符串类型，表示只捕获属于指定组的节点的错误
            return ObjectUtil.equals(this.getGroupId(), sourceNode.getGroupId());
        } else if (scope instanceof List) {
            // 列表类型，表示只捕获指定节点ID的错误
            List<String> specificNodeIds = (List<String>) scope;
            // For a String scope the string's value is not compared: the match holds when this
            // node and the source node have equal group ids, for example both "g1". For a List
            // scope the source id must be in the list, so ["n1","n2"] matches a source with id
            // "n2", and an empty list matches nothing.
            return CollUtil.isNotEmpty(specificNodeIds) && specificNodeIds.contains(sourceNode.getId());
        }

        // A scope of any other type, such as a Map, never matches.
        return false;
    }

    /**
     * Requires a non-null original message in the context, because its rule engine id becomes the
     * new message's id. Each props entry is a small map holding a type code and the data.
     */
    private Message buildErrorMessage(CatchErrorContext errorContext) {
        // 创建错误消息
        Message errorMessage = new Message(errorContext.getOriginalMessage().getRuleEngineId(),
                Message.EnumDataType.TEXT, "catch处理异常错误信息", this.getRuntimeContext());
        // 构建错误信息
        Map<String, Object> objectMap = this.buildSourceInfo(errorContext);
        // 构建props信息
        Map<String, Object> props = new HashMap<>();
        // When the error has no source node, the map from buildSourceInfo is empty.
        props.put("source", new HashMap<String, Object>() {{
            put("type", Message.EnumDataType.JSON.getCode());
            put("data", objectMap);
        }});
        props.put("stack", new HashMap<String, Object>() {{
            put("type", Message.EnumDataType.TEXT.getCode());
            put("data", getStackTrace(errorContext.getError()));
        }});
        props.put("timestamp", new HashMap<String, Object>() {{
            put("type", Message.EnumDataType.DATE.getCode());
            put("data", errorContext.getTimestamp());
        }});
        props.put("message", new HashMap<String, Object>() {{
            put("type", Message.EnumDataType.TEXT.getCode());
            // The Throwable object itself is stored here; only the "stack" entry holds rendered
            // text.
            put("data", errorContext.getError());
        }});
        errorMessage.setProps(props);
        AbsNode sourceNode = errorContext.getSourceNode();
        // The topic is set only when a source node exists, and it names the source's flow and
        // node.
        if (sourceNode != null) {
            errorMessage.setTopic(String.format("规则引擎:[%s] 节点:[%s],异常", sourceNode.getFlowName(), sourceNode.getName()));
        }
        return errorMessage;
    }

    /**
     * 获取堆栈跟踪
     */
    private String getStackTrace(Throwable e) {
        // Renders the full printStackTrace output into a string. The error passed in must be
        // non-null.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * 构建源节点信息
     */
    private Map<String, Object> buildSourceInfo(CatchErrorContext errorContext) {
        Map<String, Object> sourceInfo = new HashMap<>();
        AbsNode sourceNode = errorContext.getSourceNode();
        if (sourceNode != null) {
            sourceInfo.put("id", sourceNode.getId());
            // A source node with no type is reported as "unknown" rather than null.
            sourceInfo.put("type", sourceNode.getType() != null ? sourceNode.getType().getName() : "unknown");
            sourceInfo.put("name", sourceNode.getName());
            sourceInfo.put("flow", sourceNode.getFlowId());
            sourceInfo.put("groupId", sourceNode.getGroupId());
        }
        return sourceInfo;
    }

    @Override
    public boolean onNodeError(CatchErrorContext errorContext) {
        // If building or forwarding the message throws, the exception is logged, false is returned
        // and markAsHandled is never reached. The error then stays unhandled for any uncaught-only
        // listeners.
        try {
            LOGGER.info("Catch节点:【{}】,开始处理错误:errorContext={}", this.getFlowName() + "_" + this.getName(), errorContext);
            Message errorMessage = this.buildErrorMessage(errorContext);
            if (ObjectUtil.isNotEmpty(errorMessage)) {
                super.onMessage(errorMessage);
            }
            // Marking happens after forwarding, so the error only counts as handled once the
            // message has been passed on.
            errorContext.markAsHandled();
            LOGGER.info("Catch节点:【{}】,成功处理错误:  errorMessage={}", this.getFlowName() + "_" + this.getName(), errorMessage);
            return true;
        } catch (Exception e) {
            LOGGER.error("Catch节点:【{}】处理错误时自身发生异常", this.getFlowName() + "_" + this.getName(), e);
            return false;
        }
    }

    @Override
    public Object getErrorScope() {
        return scope;
    }

    @Override
    public boolean isUncaughtOnly() {
        return uncaught;
    }

    @Override
    public String getListenerName() {
        return this.getName();
    }

    @Override
    public String getListenerId() {
        return this.getId();
    }

    @Override
    public String getListenerFlowId() {
        // Combines flow id and current version id, for example "f1" and "v3" give "f1_v3".
        return this.getFlowId() + "_" + this.getFlowCurrentVersionId();
    }

    // Getters and Setters
    public Object getScope() {
        return scope;
    }

    public void setScope(Object scope) {
        this.scope = scope;
    }

    public boolean isUncaught() {
        return uncaught;
    }

    public void setUncaught(boolean uncaught) {
        this.uncaught = uncaught;
    }
}
