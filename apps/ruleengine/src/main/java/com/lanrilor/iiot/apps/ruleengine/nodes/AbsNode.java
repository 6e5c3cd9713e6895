/*
 * Provides the shared behaviour of rule-engine flow nodes: identity and flow metadata, a lifecycle
 * status that notifies listeners, links to downstream nodes, and message handling. A node is built
 * from explicit values or from a flow-definition map, linked to other nodes by
 * setWiresByFlowNodes, and must be given a RuntimeContext by init before it can take messages.
 * onMessage runs processMessage, records an execution log row through the context's Meta, marks
 * the node complete and then calls onMessage on each wired node in turn, so one inbound message
 * walks the reachable graph on the calling thread. Input node types open a fresh Meta and
 * execution instance inside processMessage. A node that produces a message and has no outgoing
 * wires writes the instance's final result.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.ruleengine.common.FlowNodeRegistry;
import com.lanrilor.iiot.apps.ruleengine.common.INodeListener;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.NodeType;
import com.lanrilor.iiot.apps.ruleengine.common.dto.CatchErrorContext;
import com.lanrilor.iiot.apps.ruleengine.common.dto.CompleteContext;
import com.lanrilor.iiot.apps.ruleengine.common.dto.StatusChangeContext;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumNodeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.exception.MessageProcessException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.common.RuleEngineInjectNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineHttpInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineMqttInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineRabbitmqInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineStreamInNode;
import com.lanrilor.iiot.apps.ruleengine.nodes.network.RuleEngineWebsocketInNode;
import com.lanrilor.iiot.apps.ruleengine.utils.AsyncDebugSubscribeUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点抽象类定义
 */
public abstract class AbsNode implements Cloneable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbsNode.class);

    /**
     * 节点唯一id
     */
    private final String id;

    /**
     * Identifier of the owning flow, read from rule_engine_id by the map constructor; it selects
     * the debug channel in sendStatus and appears in the processing-failure message.
     */
    private final String flowId;

    private final String flowName;

    /**
     * Version of the flow definition; input nodes copy it into each new execution instance row.
     */
    private final String flowCurrentVersionId;

    /**
     * 类型
     */
    private NodeType type;

    /**
     * 节点名称，提高在界面上的可读性并帮助描述
     */
    private final String name;

    /**
     * 流程图-流程组信息
     */
    private final String groupId;

    /**
     * 描述
     */
    private final String description;

    /**
     * 是否激活，默认激活
     */
    private final boolean isActive;

    /**
     * 所属租户ID
     */
    private final String tenantId;

    /**
     * 状态
     */
    private EnumNodeStatus status;

    /**
     * 连线列表
     */
    private List<List<AbsNode>> wires;

    /**
     * 节点监听器列表
     */
    private List<INodeListener> nodeListeners;

    /**
     * 其他属性定义
     */
    private Map<String, Object> extensions;

    /**
     * Set by init; onMessage and processMessage read the Meta and the current execution instance
     * map from it, and input nodes replace both during processMessage.
     */
    private RuntimeContext context;

    /**
     * Starts with fresh, empty wire and listener lists, so wires can be added later without a null
     * check.
     */
    public AbsNode(String id, String flowId, String flowName, String flowCurrentVersionId, NodeType type, String name, String groupId, String description, boolean isActive, EnumNodeStatus status, String tenantId) {
        this.id = id;
        this.flowId = flowId;
        this.flowName = flowName;
        this.flowCurrentVersionId = flowCurrentVersionId;
        this.type = type;
        this.name = name;
        this.groupId = groupId;
        this.description = description;
        this.isActive = isActive;
        this.status = status;
        this.wires = new LinkedList<>();
        this.nodeListeners = new LinkedList<>();
        this.tenantId = tenantId;
    }

    /**
     * Keeps the caller's wires list by reference; only the listener list is created here.
     */
    public AbsNode(String id, String flowId, String flowName, String flowCurrentVersionId, NodeType type, String name, String groupId, String description, boolean isActive, EnumNodeStatus status, String tenantId, List<List<AbsNode>> wires) {
        this.id = id;
        this.flowId = flowId;
        this.flowName = flowName;
        this.flowCurrentVersionId = flowCurrentVersionId;
        this.type = type;
        this.name = name;
        this.groupId = groupId;
        this.description = description;
        this.isActive = isActive;
        this.status = status;
        this.wires = wires;
        this.nodeListeners = new LinkedList<>();
        this.tenantId = tenantId;
    }

    /**
     * Both lists are kept as passed, so addNodeListener and removeNodeListener act directly on the
     * caller's listener list.
     */
    public AbsNode(String id, String flowId, String flowName, String flowCurrentVersionId, NodeType type, String name, String groupId, String description, boolean isActive, EnumNodeStatus status, String tenantId, List<List<AbsNode>> wires, List<INodeListener> nodeListeners) {
        this.id = id;
        this.flowId = flowId;
        this.flowName = flowName;
        this.flowCurrentVersionId = flowCurrentVersionId;
        this.type = type;
        this.name = name;
        this.groupId = groupId;
        this.description = description;
        this.isActive = isActive;
        this.status = status;
        this.tenantId = tenantId;
        this.wires = wires;
        this.nodeListeners = nodeListeners;
    }

    /**
     * Builds a node from a flow-definition map, with type built from the nested type map. wires is
     * left null here because links name other node objects, which only exist once every node is
     * built; setWiresByFlowNodes fills it in, and until then onMessage treats the null like an
     * empty list.
     */
    public AbsNode(Map<String, Object> ruleEngineNodeMap) {
        this.id = MapUtils.getString(ruleEngineNodeMap, "id");
        this.flowId = MapUtils.getString(ruleEngineNodeMap, "rule_engine_id");
        this.flowName = MapUtils.getString(ruleEngineNodeMap, "rule_engine_name");
        this.flowCurrentVersionId = MapUtils.getString(ruleEngineNodeMap, "rule_engine_version_id");
        this.type = new NodeType(MapUtils.getMap(ruleEngineNodeMap, "type"));
        this.name = MapUtils.getString(ruleEngineNodeMap, "name");
        this.groupId = MapUtils.getString(ruleEngineNodeMap, "group_id");
        this.description = MapUtils.getString(ruleEngineNodeMap, "description");
        // A missing settings map or a missing d key falls back to false through MapUtils, so the
        // node is active by default.
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        // settings 中的 d 为 true 表示节点被禁用
        this.isActive = !MapUtils.getBoolean(settings, "d", false);
        // 初始状态为【pending】
        this.status = EnumNodeStatus.PENDING;
        this.tenantId = MapUtils.getString(ruleEngineNodeMap, "tenant_id");
        this.nodeListeners = new LinkedList<>();
    }

    /**
     * Leaves identity and status null but marks the node active and gives it empty wire and
     * listener lists.
     */
    public AbsNode() {
        this.id = null;
        this.flowId = null;
        this.flowName = null;
        this.flowCurrentVersionId = null;
        this.type = null;
        this.name = null;
        this.groupId = null;
        this.description = null;
        this.isActive = true;
        this.status = null;
        this.wires = new LinkedList<>();
        this.nodeListeners = new LinkedList<>();
        this.tenantId = null;
    }

    public String getId() {
        return id;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowName() {
        return flowName;
    }

    public String getFlowCurrentVersionId() {
        return flowCurrentVersionId;
    }

    public NodeType getType() {
        return type;
    }

    public void setType(NodeType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getActive() {
        return isActive;
    }

    public EnumNodeStatus getStatus() {
        return status;
    }

    /**
     * Each listener is called synchronously, in list order, with the new status, even when the
     * status has not actually changed.
     */
    public void setStatus(EnumNodeStatus status) {
        this.status = status;
        if (CollUtil.isNotEmpty(nodeListeners)) {
            for (INodeListener nodeListener : nodeListeners) {
                nodeListener.onNodeStatusChanged(status);
            }
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public List<List<AbsNode>> getWires() {
        return wires;
    }

    public void setWires(List<List<AbsNode>> wires) {
        this.wires = wires;
    }

    public List<INodeListener> getNodeListeners() {
        return nodeListeners;
    }

    public void setNodeListeners(List<INodeListener> nodeListeners) {
        this.nodeListeners = nodeListeners;
    }

    public void addNodeListener(INodeListener nodeListener) {
        this.nodeListeners.add(nodeListener);
    }

    public void removeNodeListener(INodeListener nodeListener) {
        this.nodeListeners.remove(nodeListener);
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public void setExtensions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }

    /**
     * No constructor creates extensions, so setExtensions must supply a map before getExtension or
     * setExtension is used.
     */
    public Object getExtension(String key) {
        return extensions.get(key);
    }

    public void setExtension(String key, Object value) {
        extensions.put(key, value);
    }

    public RuntimeContext getRuntimeContext() {
        return context;
    }

    /**
     * super.clone copies every field, so the clone shares the context, extensions map and status
     * with the original until they are reassigned.
     */
    @Override
    public AbsNode clone() {
        try {
            AbsNode absNodeCloned = (AbsNode) super.clone();
            absNodeCloned.setType(this.type);
            // Only a non-empty wire list gets a new outer list; an empty or null one stays the
            // same reference. With the copy, adding or removing a port on the clone leaves the
            // original alone, while the inner lists remain shared.
            if(CollectionUtils.isNotEmpty(this.wires)) {
                // 连线中的节点只复制引用
                absNodeCloned.wires = new ArrayList<>(this.wires);
            }
            // Listeners get a separate list on the same rule, so changing the clone's listener
            // list does not change the original's, although the listener objects are shared.
            if(CollectionUtils.isNotEmpty(this.nodeListeners)) {
                absNodeCloned.setNodeListeners(new ArrayList<>(this.nodeListeners));
            }
            return absNodeCloned;
        }catch (Exception e) {
            // clone declares no checked exception, so any failure is wrapped in this unchecked
            // project exception.
            throw new com.lanrilor.iiot.apps.ruleengine.common.exception.CloneNotSupportedException("克隆【AbsNode】实例发生异常", e);
        }
    }

    /**
     * 初始化操作
     * @param context
     */
    public void init(RuntimeContext context) {
        // The context must be stored before the node can take messages, because onMessage reads
        // the Meta and instance map from it.
        this.context = context;

        // Registration lets the singleton registry route complete, error and status events that
        // this node publishes.
        FlowNodeRegistry.getInstance().registerNode(this);
    }

    /**
     * 启动节点
     */
    public void start() {
        // Listeners see RUNNING through setStatus.
        setStatus(EnumNodeStatus.RUNNING);
    }

    /**
     * 停止节点
     */
    public void stop() {
        // Status changes first so listeners are notified while the node is still registered; the
        // node is then removed from the registry.
        setStatus(EnumNodeStatus.STOPPED);
        /**
         * 销毁时从注册表中剔除移除
         */
         FlowNodeRegistry.getInstance().unregisterNode(this);
    }

    /**
     * 完成节点运行
     * @param message
     */
    public void complete(Message message) {
        // Status becomes COMPLETED even for a null result, but the completion event is only
        // published for a non-null message.
        setStatus(EnumNodeStatus.COMPLETED);
        notifyCompleteListeners(message);
    }

    /**
     * 收到消息时的处理方式
     * @param message
     */
    public void onMessage(Message message) {
        // An inactive node swallows the message: no log row, no status change and no forwarding.
        if (!isActive) {
            return;
        }

        // Captured before processMessage so the Meta identity can be compared afterwards to detect
        // that an input node opened a new one.
        Map<String, Object> exeInstanceMap = context.getExeInstanceMap();
        Meta meta = context.getMeta();

        // Both record sets stay null until the finally block below reads them from the context.
        RecordSet exeLogRs = null;
        RecordSet exeInstanceRs = null;

        try {
            // 记录日志-开始
            Map<String, Object> exeLogMap = new HashMap<>();
            exeLogMap.put("rule_engine_node_id", getId());
            exeLogMap.put("rule_engine_node_name", getName());

            Date dateNodeExeStartTime = new Date();
            exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));
            // 记录日志-结束

            Message newMessage = null;

            try {
                // 处理消息
                try {
                    // Any exception from here is caught by the catch below, which writes a FAILED
                    // log row.
                    newMessage = processMessage(message);
                } finally {
                    // 输入节点会在processMessage中重建meta与执行实例，故在其后读取
                    exeInstanceMap = context.getExeInstanceMap();
                    exeLogRs = context.getMeta().get("iiot_ruleengine_execute_log");
                    exeInstanceRs = context.getMeta().get("iiot_ruleengine_execute_instance");
                    exeLogMap.put("rule_engine_current_version_id", MapUtils.getString(exeInstanceMap, "rule_engine_current_version_id"));
                    exeLogMap.put("rule_engine_id", MapUtils.getString(exeInstanceMap, "rule_engine_id"));
                    exeLogMap.put("rule_engine_name", MapUtils.getString(exeInstanceMap, "rule_engine_name"));
                    // The instance id comes from the message, which an input node stamps inside
                    // processMessage.
                    exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());
                }
                // An input node's processMessage opens a new Meta and execute instance and writes
                // its own log row, so that row is not written twice here.
                boolean loggedByEntry = meta != context.getMeta();
                if (loggedByEntry) {
                    exeInstanceMap = context.getExeInstanceMap();
                    exeInstanceRs = context.getMeta().get("iiot_ruleengine_execute_instance");
                }

                // 记录日志
                exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                // For example, start and end instants 120 ms apart give an execute_spend_millis of
                // 120.
                Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                exeLogMap.put("execute_spend_millis", duration.toMillis());
                String content = String.format("节点【%s】执行【成功】", this.getName());
                exeLogMap.put("content", content);
                exeLogMap.put("error_message", "success");
                // message_in is the message as received, serialised with enums written through
                // toString.
                String messageIn = CommonUtils.substr(JSON.toJSONString(message, SerializerFeature.WriteEnumUsingToString));
                exeLogMap.put("message_in", messageIn);
                // A null result is logged as an empty JSON object.
                String messageOut = newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage, SerializerFeature.WriteEnumUsingToString)) : "{}";
                exeLogMap.put("message_out", messageOut);
                if (!loggedByEntry) {
                    exeLogRs.create(exeLogMap);
                }
            }catch (Exception e) {
                // 记录日志
                exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                exeLogMap.put("execute_spend_millis", duration.toMillis());
                String content = String.format("节点【%s】执行【失败】", this.getName());
                exeLogMap.put("content", content);
                exeLogMap.put("error_message", CommonUtils.substr(e.getMessage()));
                String messageIn = CommonUtils.substr(JSON.toJSONString(message, SerializerFeature.WriteEnumUsingToString));
                exeLogMap.put("message_in", messageIn);
                String messageOut = newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage, SerializerFeature.WriteEnumUsingToString)) : "{}";
                exeLogMap.put("message_out", messageOut);
                exeLogRs.create(exeLogMap);

                // 异常捕获处理
                handleNodeException(this, e, message);
                // This exception is caught by the outer catch of this same method, which writes
                // the FAILED instance row, so callers of onMessage do not receive it.
                throw new MessageProcessException(String.format("规则引擎【%s】节点【%s】处理消息【%s】发生异常", this.flowId, this.id, message), e);
            }

            // 节点完成通知
            complete(newMessage);

            // 无输出消息则不向连线推送
            if (newMessage == null) {
                return;
            }

            // 获取当前节点的接线列表
            List<List<AbsNode>> wireNodesList = wires;

            // Ports are visited in order and each target node gets the same newMessage object; a
            // target's whole downstream chain finishes before the next target starts.
            if (CollectionUtils.isNotEmpty(wireNodesList)) {
                for (List<AbsNode> wireNodes : wireNodesList) {
                    for (AbsNode wireNode : wireNodes) {
                        // A failing target is reported against that target and the loop carries on
                        // with the remaining targets, so one broken branch does not stop its
                        // siblings.
                        try {
                            wireNode.onMessage(newMessage);
                        }catch (Exception e) {
                            // 异常捕获处理
                            LOGGER.info("节点消息处理异常", e);
                            handleNodeException(wireNode, e, newMessage);
                        }
                    }
                }
            }else {
                // 更新执行实例
                exeInstanceMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                // Only a node that produced a message and has no outgoing wires gets here, so the
                // instance is finalised at the end of each branch. The duration runs from the
                // start time the input node stored as a string, parsed back with DateUtil.toDate,
                // to now.
                String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                Date dateInstanceExeEndTime = new Date();
                exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                exeInstanceMap.put("execute_spend_millis", duration.toMillis());

                String executeOutput = CommonUtils.substr(JSON.toJSONString(newMessage, SerializerFeature.WriteEnumUsingToString));
                exeInstanceMap.put("execute_output", executeOutput);
                // An input node already created this instance row with status RUNNING; create is
                // called again here with the final status, end time and output.
                exeInstanceRs.create(exeInstanceMap);
            }

        }catch (Exception e) {
            // 最终catch执行失败，更新执行实例

            LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息异常",
                    this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), e);

            // exeInstanceRs is still null when the failure came before the finally block assigned
            // it; in that case only the error is logged.
            if (exeInstanceRs != null) {
                exeInstanceMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());

                String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                Date dateInstanceExeEndTime = new Date();
                exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                exeInstanceMap.put("execute_spend_millis", duration.toMillis());


                // A failed instance records an empty JSON object as its output.
                exeInstanceMap.put("execute_output", "{}");
                exeInstanceRs.create(exeInstanceMap);
            }

        }

    }

    /**
     * 处理消息，输入类节点会先创建规则引擎执行实例
     * @param message
     * @return
     */
    protected Message processMessage(Message message) {
        // A null result means no output, so onMessage stops without forwarding anything.
        if (!isActive) {
            return null;
        }

        // Only these input node types start a new execution; every other node runs within the
        // instance already held by the context.
        if (this instanceof RuleEngineInjectNode
         || this instanceof RuleEngineHttpInNode
         || this instanceof RuleEngineMqttInNode
         || this instanceof RuleEngineRabbitmqInNode
         || this instanceof RuleEngineStreamInNode
         || this instanceof RuleEngineWebsocketInNode) {
            // 开启meta
            Meta meta = context.getMeta();
            // The previous Meta is destroyed before a new one is created and stored, so each
            // execution writes through its own Meta; this replacement is what onMessage detects by
            // comparing references.
            CommonUtils.destroyMeta(meta);
            meta = CommonUtils.createMeta();
            context.setMeta(meta);

            // The new id is stamped on the message so every later node logs against this instance.
            String exeInstanceId = IdGenerator.nextId();
            message.setRuleEngineExeInstanceId(exeInstanceId);

            // 创建规则引擎执行实例
            Map<String, Object> exeInstanceMap = new HashMap<>();
            exeInstanceMap.put("id", exeInstanceId);
            exeInstanceMap.put("rule_engine_id", this.getFlowId());
            exeInstanceMap.put("rule_engine_name", this.getFlowName());
            exeInstanceMap.put("rule_engine_current_version_id", this.getFlowCurrentVersionId());
            exeInstanceMap.put("execute_input", JSON.toJSONString(message, SerializerFeature.WriteEnumUsingToString));
            exeInstanceMap.put("execute_status", EnumExecuteStatus.RUNNING.getCode());
            // This string is parsed again with DateUtil.toDate when the instance's total duration
            // is computed.
            exeInstanceMap.put("execute_start_time", DateUtil.formatCurrentDateTime("yyyy-MM-dd HH:mm:ss.SSS"));
            exeInstanceMap.put("execute_spend_millis", 0);
            context.setExeInstanceMap(exeInstanceMap);

            // Failures in writing the instance or log rows are only logged, so the message still
            // continues through the flow.
            try {
                RecordSet exeInstanceRs = meta.get("iiot_ruleengine_execute_instance");
                exeInstanceRs.create(exeInstanceMap);

                // 记录日志
                Map<String, Object> exeLogMap = new HashMap<>();
                exeLogMap.put("rule_engine_current_version_id", MapUtils.getString(exeInstanceMap, "rule_engine_current_version_id"));
                exeLogMap.put("rule_engine_id", MapUtils.getString(exeInstanceMap, "rule_engine_id"));
                exeLogMap.put("rule_engine_name", MapUtils.getString(exeInstanceMap, "rule_engine_name"));
                exeLogMap.put("rule_engine_node_id", this.getId());
                exeLogMap.put("rule_engine_node_name", this.getName());
                exeLogMap.put("execute_instance_id", exeInstanceId);

                // Start and end are taken one after the other, so this log row records a duration
                // close to zero.
                Date dateNodeExeStartTime = new Date();
                exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));

                exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                exeLogMap.put("execute_spend_millis", duration.toMillis());
                String content = String.format("节点【%s】执行【成功】", this.getName());
                exeLogMap.put("content", content);
                exeLogMap.put("error_message", "success");
                String messageIn = CommonUtils.substr(JSON.toJSONString(message, SerializerFeature.WriteEnumUsingToString));
                exeLogMap.put("message_in", messageIn);
                // An input node logs the inbound message as both input and output.
                String messageOut = CommonUtils.substr(JSON.toJSONString(message, SerializerFeature.WriteEnumUsingToString));
                exeLogMap.put("message_out", messageOut);

                RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");
                exeLogRs.create(exeLogMap);
            }catch (Exception e) {
                LOGGER.error("规则引擎【{}】创建执行实例失败",  message.getRuleEngineId(), e);
            }

        }

        // The base result is a clone of the input; for an input node it already carries the new
        // execution instance id set above.
        return message.clone();
    }

    /**
     * 处理异常消息通用方法
     * @param errorNode
     * @param exception
     * @param triggerMessage
     */
    public void handleNodeException(AbsNode errorNode, Exception exception, Message triggerMessage) {
        // Used both for this node's own failures and for failures of wired target nodes, so
        // errorNode may not be this node.
        LOGGER.error("节点 {} 发生异常", errorNode.getId(), exception);
        CatchErrorContext errorEvent = new CatchErrorContext(errorNode, exception, triggerMessage);
        FlowNodeRegistry.getInstance().notifyCatchError(errorEvent);
    }

    /**
     * 监听节点运行完毕
     * @param message
     */
    private void notifyCompleteListeners(Message message) {
        // With a null message no completion event is published.
        if (message == null) {
            return;
        }

        CompleteContext completeContext = new CompleteContext(this, message);
        FlowNodeRegistry.getInstance().notifyCompleteEvent(completeContext);
    }

    /**
     * 向常驻topic发送状态
     * topic在这里为死值【status/${nodeId}】
     * type为【status】
     * @param node
     * @param fill      背景颜色
     * @param shape     样式
     * @param text      文本
     * @param event     事件
     */
    protected static void sendStatus(AbsNode node, String fill, String shape, String text, String event) {
        // The event value only goes into the registry notification; the payload sent on the debug
        // channel carries fill, shape and text.
        StatusChangeContext statusChangeContext = new StatusChangeContext(node, fill, shape, text, event);
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        Map<String, Object> statusMap = new HashMap<>();
        Map<String, Object> dataMap = new HashMap<>();
        // Produces a one-element list such as topic status/n1 with data {fill, shape, text} for a
        // node whose id is n1.
        statusMap.put("topic", "status/" + node.getId());
        dataMap.put("fill", fill);
        dataMap.put("shape", shape);
        dataMap.put("text", text);
        statusMap.put("data", dataMap);
        resultMapList.add(statusMap);
        // Sent on the flow's debug channel with message type status.
        AsyncDebugSubscribeUtils.send(node.getFlowId(), resultMapList, "status");

        // 状态事件通知
        FlowNodeRegistry.getInstance().notifyStatusChange(statusChangeContext);
    }

    /**
     * 通过流程图定义的@param ruleEngineNodeMap
     * 实例化动态设置自身的wires属性
     * @param ruleEngineNodeMap
     * @param allNodes
     */
    public void setWiresByFlowNodes(Map<String, Object> ruleEngineNodeMap, List<AbsNode> allNodes) {
        // wires in the definition is a list of ports, each a list of maps that name a target node
        // by id; the entries are resolved to node objects in allNodes.
        List<List<Map<String, Object>>> nodeMapListList = (List<List<Map<String, Object>>>) MapUtils.getObject(ruleEngineNodeMap, "wires");
        List<List<AbsNode>> nodesList = new ArrayList<>();
        // A missing or empty wires entry leaves the node with an empty list, which onMessage
        // treats as a terminal node.
        if (CollectionUtils.isEmpty(nodeMapListList)) {
            this.wires = nodesList;
            return;
        }
        for (List<Map<String, Object>> nodeMapList : nodeMapListList) {
            List<AbsNode> nodes = new ArrayList<>();
            for (Map<String, Object> nodeMap : nodeMapList) {
                AbsNode node = getNodeByMap(nodeMap, allNodes);
                if (node != null) {
                    nodes.add(node);
                }
            }
            // A port whose targets all fail to resolve is dropped, which shifts later ports down:
            // [[A],[missing],[B]] becomes [[A],[B]], so B moves from index 2 to index 1.
            if (CollectionUtils.isNotEmpty(nodes)) {
                nodesList.add(nodes);
            }
        }
        this.wires = nodesList;
    }

    /**
     * 按@param nodeMap中的id
     * 在所有的节点列表@param allNodes中查找对应的节点对象
     * @param nodeMap
     * @param allNodes
     */
    private AbsNode getNodeByMap(Map<String, Object> nodeMap, List<AbsNode> allNodes) {
        // Empty entries resolve to no node and are skipped by the caller.
        if (MapUtils.isEmpty(nodeMap)) {
            return null;
        }
        String nodeId = MapUtils.getString(nodeMap, "id", "");
        // A linear scan where the first node with a matching id wins, so each lookup costs one
        // pass over allNodes.
        for (AbsNode node : allNodes) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
        }
        return null;
    }





}
