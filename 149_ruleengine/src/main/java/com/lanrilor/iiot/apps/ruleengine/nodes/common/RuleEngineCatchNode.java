/*
 * Catches errors raised by other rule-engine nodes and turns each error it accepts into a new
 * message that it passes on. start registers the node with the shared FlowNodeRegistry as a catch
 * listener, and stop removes it. Between the two, shouldHandleError uses the scope and uncaught
 * settings to decide whether an error belongs to this node. onNodeError then builds the error
 * message, sends it and marks the error context as handled. Because handling sets that flag, a
 * catch node set to uncaught-only rejects an error that another catch node has already handled.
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
import com.lanrilor.snest.engine.utils.Tuple;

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

public class RuleEngineCatchNode extends AbsNode implements ICatchListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineCatchNode.class);

    /**
     * Used as read from settings. For a String, only the type matters: it selects group matching
     * and the text itself is never compared. Any other non-null type makes shouldHandleError
     * reject every error that has a source node.
     */
    private Object scope;       // 监听范围：null(全部), String(同组节点) 或 List（多个nodeId）
    private boolean uncaught;   // 是否只处理未捕获的异常

    private Set<String> registeredTargetIds = new HashSet<>();

    /**
     * MapUtils is null-safe, so a missing settings map or key leaves scope null, which means
     * listen to everything, and leaves uncaught false.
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
    public void start() {
        // An inactive node returns before registering, so it never receives errors, and
        // super.start is skipped as well.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}】捕获节点【{}】未激活",this.getFlowName(),this.getName());
            return;
        }
        // 注册到Catch列表
        FlowNodeRegistry.getInstance().registerCatchListener(this);
        super.start();
    }

    @Override
    public void stop() {
        // 从Catch列表移除
        FlowNodeRegistry.getInstance().unregisterCatchListener(this);
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public boolean shouldHandleError(CatchErrorContext errorContext) {
        // 如果配置只处理未捕获异常，但错误已被处理过了，则跳过
        if (this.uncaught && errorContext.isHandled()) {
            return false;
        }
        // 检查当前节点是否应该处理这个error
        AbsNode sourceNode = errorContext.getSourceNode();
        if (sourceNode == null) {
            return scope == null; // 全局范围才处理无源错误
        }
        // 检查是否在监听范围内
        if (scope == null) {
            // 监听所有节点抛出的错误
            return true;
        } else if (scope instanceof String) {
            // The configured string is ignored here. An error matches when this node and its
            // source share a group id, and ObjectUtil.equals treats two null group ids as equal.
            return ObjectUtil.equals(this.getGroupId(), sourceNode.getGroupId());
        } else if (scope instanceof List) {
            // An empty list matches no node. Otherwise the source id must be in it: scope [n1, n2]
            // accepts an error from n2 but not from n3.
            @SuppressWarnings("unchecked")
            List<String> specificNodeIds = (List<String>) scope;
            // 检查源节点是否在指定的节点列表中
            return CollUtil.isNotEmpty(specificNodeIds) && specificNodeIds.contains(sourceNode.getId());
        }
        // Any other scope type, such as a Map or a Number, accepts no error that has a source
        // node.
        return false;
    }

    /**
     * Builds a fresh TEXT message tagged with the rule engine id of the message that failed,
     * carrying source, stack, timestamp and message props. Both the original message and the error
     * are dereferenced, so the context must hold both.
     */
    private Message buildErrorMessage(CatchErrorContext errorContext) {
        Message errorMessage = new Message(errorContext.getOriginalMessage().getRuleEngineId(),Message.EnumDataType.TEXT, "catch处理异常错误信息",this.getRuntimeContext());
        Map<String,Object> objectMap = this.buildSourceInfo(errorContext);

        Map<String,Tuple<Message.EnumDataType,Object>> props = new HashMap<>();
        Tuple<Message.EnumDataType,Object> sourceTuple = new Tuple<>(Message.EnumDataType.JSON,objectMap);
        Tuple<Message.EnumDataType,Object> stackTuple = new Tuple<>(Message.EnumDataType.TEXT,this.getStackTrace(errorContext.getError()));
        Tuple<Message.EnumDataType,Object> timeTuple = new Tuple<>(Message.EnumDataType.DATE,errorContext.getTimestamp());
        Tuple<Message.EnumDataType,Object> errorInfoTuple = new Tuple<>(Message.EnumDataType.TEXT,errorContext.getError());
        props.put("source",sourceTuple);
        props.put("stack",stackTuple);
        props.put("timestamp",timeTuple);
        props.put("message",errorInfoTuple);
        errorMessage.setProps(props);
        AbsNode sourceNode = errorContext.getSourceNode();
        // String.format prints a null argument as "null", so an error without a source node gets
        // [null] in both brackets. For flow F1 and node N1 the topic reads 规则引擎:[F1] 节点:[N1],异常.
        errorMessage.setTopic(String.format("规则引擎:[%s] 节点:[%s],异常",
                sourceNode != null ? sourceNode.getFlowName() : null,
                sourceNode != null ? sourceNode.getName() : null));
        return errorMessage;
    }

    // 获取堆栈信息
    private String getStackTrace(Throwable e) {
        // Prints the full trace, including any causes, into an in-memory buffer and returns it as
        // one string.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    // 构建source信息
    private Map<String,Object> buildSourceInfo(CatchErrorContext errorContext){
        // Returns an empty map when there is no source node. A source node whose type is null is
        // recorded with type "unknown".
        Map<String,Object> sourceInfo = new HashMap<>();
        AbsNode sourceNode = errorContext.getSourceNode();
        if (sourceNode != null) {
            sourceInfo.put("id", sourceNode.getId());
            sourceInfo.put("type", sourceNode.getType() != null ? sourceNode.getType().getName() : "unknown");
            sourceInfo.put("name", sourceNode.getName());
            sourceInfo.put("flow", sourceNode.getFlowId());
            sourceInfo.put("groupId",sourceNode.getGroupId());
        }
        return sourceInfo;
    }

    @Override
    public boolean onNodeError(CatchErrorContext errorContext) {
        // Any exception while building or sending is logged and reported as false. A failure
        // before markAsHandled leaves the context unmarked, so uncaught-only listeners can still
        // take the error.
        try {
            LOGGER.info("Catch节点:【{}】,开始处理错误:errorContext={}", this.getFlowName() + "_" + this.getName(), errorContext);
            Message errorMessage = this.buildErrorMessage(errorContext);
            if(ObjectUtil.isNotEmpty(errorMessage)){
                super.onMessage(errorMessage);
            }
            // This is marked only after sending, so an uncaught-only catch node that is checked
            // afterwards sees the error as already handled.
            errorContext.markAsHandled();
            LOGGER.info("Catch节点:【{}】,成功处理错误:  errorMessage={}", this.getFlowName() + "_" + this.getName(),errorMessage);
            return true;
        } catch (Exception e) {
            LOGGER.error("Catch节点:【{}】处理错误时自身发生异常:{}", this.getFlowName() + "_" + this.getName(), e.getMessage());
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
        // Joins the flow id and the current version id: flow f1 at version v2 gives f1_v2, so two
        // versions of one flow get different keys.
        return this.getFlowId() + "_" + this.getFlowCurrentVersionId();
    }

    // Getter和Setter方法
    public Object getScope() {
        return scope;
    }

    /**
     * shouldHandleError reads scope and uncaught on every call, so a change made through these
     * setters applies to the next error checked.
     */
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
