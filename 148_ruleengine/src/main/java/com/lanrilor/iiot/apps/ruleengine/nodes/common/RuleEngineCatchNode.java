/*
 * Turns runtime errors raised by other nodes into messages that start a downstream flow. Starting
 * an active node registers it with the shared FlowNodeRegistry, and stopping it unregisters it.
 * For each error the registry can ask shouldHandleError whether the error fits this node's scope
 * and uncaught settings. onNodeError then packs the error's source, stack trace, timestamp and
 * Throwable into a new message. It passes that message downstream through AbsNode.onMessage and
 * marks the error context as handled. The setters change scope and uncaught in place, so later
 * scope checks use the new values.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.FlowNodeRegistry;
import com.lanrilor.iiot.apps.ruleengine.common.ICatchListener;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.CatchErrorContext;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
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
 * 捕获节点实现
 * 功能：捕获指定节点的运行时错误，并将错误信息转换为消息流
 * 特点：
 * 1. 支持通过scope设置监听特定的错误源节点
 * 2. 支持通过uncaught参数设置是否只捕获未处理的异常
 * 3. 捕获到的错误信息会被包装成消息格式，包含错误源、错误堆栈、时间戳等信息
 * 4. 可以作为错误处理链的起点，配合其他节点构建完整的错误处理流程
 */
public class RuleEngineCatchNode extends AbsNode implements ICatchListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineCatchNode.class);

    /** 错误范围配置：
     * - null：捕获所有异常
     * - String: 捕获与本节点同组的异常
     * - List<String>：捕获指定节点列表内异常
     */
    private Object scope;

    /** 是否只捕获未处理的异常 */
    private boolean uncaught;

    /** 保存已注册的目标节点ID */
    private Set<String> registeredTargetIds = new HashSet<>();

    public RuleEngineCatchNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        // 解析配置参数
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        // The scope is kept as a raw object, and its runtime type picks the matching mode in
        // shouldHandleError. Absent means all errors, a String means the same group, and a List
        // means the listed node ids. Only the type of a String value matters, never its content.
        this.scope = MapUtils.getObject(settings, "scope");
        // getBooleanValue gives false when settings or the key is missing, so by default errors
        // are caught whether or not they were already handled.
        this.uncaught = MapUtils.getBooleanValue(settings, "uncaught");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node returns before registering, so it never receives errors, and
        // super.start is skipped.
        if (!getActive()) {
            LOGGER.info("\u89c4\u5219\u5f15\u64ce\u3010{}\u3011\u6355\u83b7\u8282\u70b9\u3010{}\u3011\u672a\u6fc0\u6d3b", getFlowName(), getName());
            return;
        }

        // Once registered, errors reported to the registry can reach shouldHandleError and
        // onNodeError on this node.
        FlowNodeRegistry.getInstance().registerCatchListener(this);  // 注册监听器
        super.start();
    }

    @Override
    public void stop() {
        // This runs even when start returned early without registering.
        FlowNodeRegistry.getInstance().unregisterCatchListener(this);  // 注销监听器
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * 判断是否应该处理指定源节点的错误
     * @param errorContext 错误上下文
     * @return true表示应该处理此错误，false表示不处理
     */
    @Override
    public boolean shouldHandleError(CatchErrorContext errorContext) {
        // With uncaught set, an error that was already marked through markAsHandled, for example
        // by another catch node's onNodeError, is ignored.
        if (uncaught && errorContext.isHandled()) {
            return false;  // 只处理未捕获的异常，跳过已处理的异常
        }

        AbsNode sourceNode = errorContext.getSourceNode();
        if (null == sourceNode) {
            // When an error has no source node, only a catch-all node (scope null) takes it.
            return scope == null;  // 匹配所有无源节点的异常
        }

        // 检查是否在监听范围内
        if (null == scope) {
            return true;  // 匹配所有有源节点的异常
        } else if (scope instanceof String) {
            // Any String scope compares group ids. ObjectUtil.equals treats two null group ids as
            // equal, so a node with no group id catches errors from other nodes that also have
            // none.
            return ObjectUtil.equals(getGroupId(), sourceNode.getGroupId());  // 匹配同组内的异常
        } else if (scope instanceof List) {
            List<String> specificNodeIds = (List<String>) scope;
            // An empty list matches nothing. For example, scope ["n1","n2"] with a source id of
            // "n2" returns true.
            return CollUtil.isNotEmpty(specificNodeIds) && specificNodeIds.contains(sourceNode.getId());  // 匹配指定节点列表内的异常
        }

        // A scope of any other type, such as a number or a map, matches no error.
        return false;
    }

    /**
     * 构建错误消息
     * @param errorContext 错误上下文
     * @return 包含错误信息的消息对象
     */
    private Message buildErrorMessage(CatchErrorContext errorContext) {
        // 创建基础消息
        Message errorMessage = new Message(errorContext.getOriginalMessage().getRuleEngineId(), EnumDataType.TEXT, "catch\u5904\u7406\u5f02\u5e38\u9519\u8bef\u4fe1\u606f", getRuntimeContext());

        // 构建错误来源节点信息
        Map<String, Object> objectMap = buildSourceInfo(errorContext);

        // 设置消息属性
        Map<String, Object> props = new HashMap<>();

        // 错误来源节点信息
        props.put("source", new HashMap<String, Object>() {{
            // Each prop is a {type, data} pair. The source data is the map from buildSourceInfo,
            // which is empty when the error has no source node.
            put("type", EnumDataType.JSON.getCode());
            put("data", objectMap);
        }});

        // 错误堆栈信息
        props.put("stack", new HashMap<String, Object>() {{
            put("type", EnumDataType.TEXT.getCode());
            // The stack entry holds the whole printed trace as text, while the message entry below
            // holds the Throwable object itself.
            put("data", getStackTrace(errorContext.getError()));
        }});

        // 时间戳信息
        props.put("timestamp", new HashMap<String, Object>() {{
            put("type", EnumDataType.DATE.getCode());
            put("data", errorContext.getTimestamp());  // 错误发生的时间戳
        }});

        // 错误消息信息
        props.put("message", new HashMap<String, Object>() {{
            put("type", EnumDataType.TEXT.getCode());
            put("data", errorContext.getError());  // 具体的错误内容
        }});

        // setProps swaps in this map whole. The topic set next names this catch node and its flow,
        // so the failing node is identified only under source.
        errorMessage.setProps(props);

        // 设置消息主题
        errorMessage.setTopic(String.format("\u89c4\u5219\u5f15\u64ce\u3010%s(%s)\u3011\u8282\u70b9\u3010%s(%s)\u3011\u53d1\u751f\u5f02\u5e38", getFlowName(), getFlowId(), getName(), getId()));

        return errorMessage;
    }

    /**
     * 获取异常的堆栈跟踪信息
     * @param e 异常对象
     * @return 堆栈跟踪的字符串表示
     */
    private String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace also writes any "Caused by" chain. A StringWriter needs no closing.
        e.printStackTrace(pw);  // 将堆栈信息写入PrintWriter
        return sw.toString();  // 返回完整的堆栈跟踪字符串
    }

    /**
     * 构建错误源节点信息
     * @param errorContext 错误上下文
     * @return 包含错误源节点信息的Map
     */
    private Map<String, Object> buildSourceInfo(CatchErrorContext errorContext) {
        Map<String, Object> sourceInfo = new HashMap<>();
        AbsNode sourceNode = errorContext.getSourceNode();

        // With no source node the map stays empty. The type falls back to "unknown" when the node
        // has no type.
        if (sourceNode != null) {
            sourceInfo.put("id", sourceNode.getId());
            sourceInfo.put("type", sourceNode.getType() != null ? sourceNode.getType().getName() : "unknown");
            sourceInfo.put("name", sourceNode.getName());
            sourceInfo.put("flow", sourceNode.getFlowId());
            sourceInfo.put("groupId", sourceNode.getGroupId());
        }

        return sourceInfo;
    }

    /**
     * 实现ICatchListener接口的onNodeError方法，处理捕获到的错误
     * @param errorContext 错误上下文
     * @return 处理结果
     */
    @Override
    public boolean onNodeError(CatchErrorContext errorContext) {
        // Any exception from building or forwarding is logged and turns into false. In that case
        // markAsHandled is never reached, and the error stays unhandled for uncaught-only
        // listeners.
        try {
            // 构建错误消息
            Message errorMessage = buildErrorMessage(errorContext);

            // 转发错误消息
            if (ObjectUtil.isNotEmpty(errorMessage)) {
                super.onMessage(errorMessage);  // 将错误消息传递给下游节点
            }

            // The context is marked only after the message has been forwarded without throwing.
            errorContext.markAsHandled();    // 标记错误已处理

            return true;
        } catch (Exception e) {
            LOGGER.error("\u89c4\u5219\u5f15\u64ce\u3010{}({})\u3011\u8282\u70b9\u3010{}({})\u3011\u5904\u7406\u6d88\u606f\u5f02\u5e38", getFlowName(), getFlowId(), getName(), getId(), e);

            // 如果处理失败，返回false
            return false;
        }
    }

    /**
     * 获取错误监听范围
     */
    @Override
    public Object getErrorScope() {
        return scope;
    }

    /**
     * 是否只监听未被捕获的异常
     */
    @Override
    public boolean isUncaughtOnly() {
        return uncaught;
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
        // The id joins the flow id and its current version, for example "f1" and "3" give "f1_3".
        return getFlowId() + "_" + getFlowCurrentVersionId();
    }

    // Getter和Setter方法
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
