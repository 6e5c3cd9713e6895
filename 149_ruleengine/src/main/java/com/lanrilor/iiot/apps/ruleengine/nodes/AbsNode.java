/*
 * Base class for rule-engine flow nodes: it holds a node's identity, status, listeners and
 * outgoing wires, and moves messages through a graph of nodes. A node is built, often from a
 * configuration map that also builds its downstream nodes. After that, init registers it with
 * FlowNodeRegistry, start and stop change its status, and onMessage runs processMessage, logs the
 * run and passes the result to every wired node in turn. Entry node types create an
 * execution-instance record in processMessage and attach it to the message under "__instance".
 * Each later node reads that prop to write its own execution-log row, and a node with no wires
 * closes the instance. Status, completion, error and display-status events all go out through the
 * FlowNodeRegistry singleton.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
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
import com.lanrilor.iiot.apps.ruleengine.utils.INodeFactory;
import com.lanrilor.iiot.apps.ruleengine.utils.NodeFactory;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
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
 * Cloneable so a node can be copied; clone decides which lists are copied and which objects stay
 * shared with the original.
 */
public abstract class AbsNode implements Cloneable {

    private final static Logger LOGGER = LoggerFactory.getLogger(AbsNode.class);

    /**
     * Shared by all nodes; the map constructor uses it to build each downstream node from its wire
     * map, and that node builds its own wires the same way, so one constructor call builds a whole
     * subgraph.
     */
    private final static INodeFactory NODE_FACTORY = new NodeFactory();

    private final String id;
    private final String flowId;
    private final String flowName;
    private final String flowCurrentVersionId;
    /**
     * Not final so setType can replace it; clone sets the copy's type to this same instance.
     */
    private NodeType type;
    private final String name;
    private final String groupId;
    private final String description;
    /**
     * When false, onMessage and processMessage return at once, so the node neither logs, completes
     * nor forwards anything.
     */
    private final boolean isActive;
    private final String tenantId;

    /**
     * Changed only through setStatus, which also tells the node listeners.
     */
    private EnumNodeStatus status;

    /**
     * The outer list holds the node's output groups and each inner list holds the nodes wired to
     * one group; onMessage sends the same output to every node of every group, group by group in
     * list order.
     */
    private List<List<AbsNode>> wires;
    private List<INodeListener> nodeListeners;

    /**
     * Null until setExtensions is called, so getExtension and setExtension need it set first.
     */
    private Map<String, Object> extensions;

    /**
     * Set only by init; getRuntimeContext returns null before that.
     */
    private RuntimeContext context;

    /**
     * Starts with empty, mutable wire and listener lists, so addNodeListener works right away.
     */
    public AbsNode(String id,
                   String flowId,
                   String flowName,
                   String flowCurrentVersionId,
                   NodeType type,
                   String name,
                   String groupId,
                   String description,
                   boolean isActive,
                   EnumNodeStatus status,
                   String tenantId) {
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
     * Uses the given wires list as is, not a copy, so later changes to that list change this
     * node's routing.
     */
    public AbsNode(String id,
                   String flowId,
                   String flowName,
                   String flowCurrentVersionId,
                   NodeType type,
                   String name,
                   String groupId,
                   String description,
                   boolean isActive,
                   EnumNodeStatus status,
                   String tenantId,
                   List<List<AbsNode>> wires) {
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

    public AbsNode(String id,
                   String flowId,
                   String flowName,
                   String flowCurrentVersionId,
                   NodeType type,
                   String name,
                   String groupId,
                   String description,
                   boolean isActive,
                   EnumNodeStatus status,
                   String tenantId,
                   List<List<AbsNode>> wires,
                   List<INodeListener> nodeListeners) {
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
     * Builds a node from a configuration map, reading identity fields by snake_case keys and
     * leaving status PENDING.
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
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        // The settings flag "d" marks the node inactive; when settings or the flag is missing, the
        // default false makes the node active.
        this.isActive = !MapUtils.getBoolean(settings, "d", false);
        this.status = EnumNodeStatus.PENDING;
        this.tenantId = MapUtils.getString(ruleEngineNodeMap, "tenant_id");
        List<List<AbsNode>> nodesList = new ArrayList<>();
        // The map must hold a "wires" list of lists, possibly empty, because it is iterated
        // without a null check; each inner list becomes one output group.
        List<List<Map<String, Object>>> nodeMapListList = (List<List<Map<String, Object>>>) MapUtils.getObject(ruleEngineNodeMap, "wires");
        for (List<Map<String, Object>> nodeMapList : nodeMapListList) {
            List<AbsNode> nodes = new ArrayList<>();
            for (Map<String, Object> nodeMap : nodeMapList) {
                // Empty wire maps are skipped and a group left with no nodes is dropped, so group
                // positions can shift: wires [[{}],[B]] leave the node with the single group [B].
                if (MapUtils.isNotEmpty(nodeMap)) {
                    nodes.add(NODE_FACTORY.create(nodeMap));
                }
            }
            if (CollectionUtils.isNotEmpty(nodes)) {
                nodesList.add(nodes);
            }
        }
        this.wires = nodesList;
        this.nodeListeners = new LinkedList<>();
    }

    /**
     * All identity fields are null and the node is active; status stays null until setStatus is
     * called.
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
     * Stores the status first and then tells each listener in order, so a listener that reads
     * getStatus sees the new value.
     */
    public void setStatus(EnumNodeStatus status) {
        this.status = status;
        if (CollUtil.isNotEmpty(this.nodeListeners)) {
            for (INodeListener nodeListener : this.nodeListeners) {
                nodeListener.onNodeStatusChanged(status);
            }
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * Returns the live list, so changes made through it change where onMessage forwards.
     */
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
     * Throws NullPointerException if setExtensions was never called, because extensions starts
     * null.
     */
    public Object getExtension(String key) {
        return extensions.get(key);
    }

    public void setExtension(String key, Object value) {
        extensions.put(key, value);
    }

    public RuntimeContext getRuntimeContext() {
        return this.context;
    }

    /**
     * Shallow copy from Object.clone: ids, context and the extensions map are shared with the
     * original.
     */
    @Override
    public AbsNode clone() {
        try {
            AbsNode absNodeCloned = (AbsNode) super.clone();
            absNodeCloned.setType(this.type);
            // Non-empty wire and listener lists are copied into new ArrayLists, so adding or
            // removing on the clone leaves the original alone. The inner wire groups and the nodes
            // in them stay shared, and an empty list remains the same instance in both nodes.
            if (CollectionUtils.isNotEmpty(this.wires)) {
                absNodeCloned.setWires(new ArrayList<>(this.wires));
            }
            if (CollectionUtils.isNotEmpty(this.nodeListeners)) {
                absNodeCloned.setNodeListeners(new ArrayList<>(this.nodeListeners));
            }
            return absNodeCloned;
        } catch (Exception e) {
            // Any failure is wrapped in the engine's unchecked CloneNotSupportedException, so
            // callers need no checked-exception handling.
            throw new com.lanrilor.iiot.apps.ruleengine.common.exception.CloneNotSupportedException("克隆【AbsNode】实例发生异常", e);
        }
    }

    /**
     * 初始化并注册节点
     *
     * @param context 流程引擎执行上下文
     */
    public void init(RuntimeContext context) {
        // Stores the context that getRuntimeContext returns, then registers with the singleton
        // registry; stop is the call that unregisters.
        this.context = context;
        // 注册到节点注册表
        FlowNodeRegistry.getInstance().registerNode(this);
    }

    /**
     * 正常启动
     */
    public void start() {
        setStatus(EnumNodeStatus.RUNNING);
    }

    /**
     * 正常停止
     */
    public void stop() {
        // Listeners hear STOPPED while the node is still registered, and only then does it leave
        // the registry.
        setStatus(EnumNodeStatus.STOPPED);
        FlowNodeRegistry.getInstance().unregisterNode(this);
    }

    /**
     * 节点执行完成
     *
     * @param message message
     */
    public void complete(Message message) {
        // Status becomes COMPLETED even for a null message, but the registry's complete event
        // fires only for a non-null one.
        this.setStatus(EnumNodeStatus.COMPLETED);
        notifyCompleteListeners(message);
    }

    /**
     * Runs this node on a message, writes its execution-log row and forwards the result
     * downstream. Once inside the outer try, failures are logged and recorded rather than passed
     * to the caller.
     */
    public void onMessage(Message message) {
        if (!this.isActive) {
            return;
        }
        // Read before processMessage: for an entry node the prop is still absent here and is added
        // by processMessage, which lets loggedByEntry tell the two cases apart.
        Map<String, Object> exeInstanceMap = (Map<String, Object>) message.getProp("__instance");
        // 元数据为空时先设置元数据
        CommonUtils.setMetaIfNull();
        Meta meta = BaseContextHandler.getMeta();
        RecordSet exeLogRs = null;
        RecordSet exeInstanceRs = null;
        // The MessageProcessException thrown by the inner catch is caught by this outer try, so a
        // node failure ends in the outer handler, which marks the instance failed, and does not
        // reach the caller.
        try {
            exeLogRs = meta.get("iiot_ruleengine_execute_log");
            exeInstanceRs = meta.get("iiot_ruleengine_execute_instance");
            String exeInstanceId = MapUtils.getString(exeInstanceMap, "id");
            //生成执行节点记录
            Map<String, Object> exeLogMap = new HashMap<>();
            exeLogMap.put("rule_engine_current_version_id", MapUtils.getString(exeInstanceMap, "rule_engine_current_version_id"));
            exeLogMap.put("rule_engine_id", MapUtils.getString(exeInstanceMap, "rule_engine_id"));
            exeLogMap.put("rule_engine_name", MapUtils.getString(exeInstanceMap, "rule_engine_name"));
            exeLogMap.put("rule_engine_node_id", this.getId());
            exeLogMap.put("rule_engine_node_name", this.getName());
            exeLogMap.put("execute_instance_id", exeInstanceId);
            Date dateNodeExeStartTime = new Date();
            exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));
            Message newMessage = null;
            try {
                newMessage = this.processMessage(message);
                // True only when this call created the instance, meaning the prop was absent
                // before processMessage and present after. Entry processMessage already wrote its
                // own log row, so this success row is skipped to keep one row per node run.
                boolean loggedByEntry = exeInstanceMap == null && message.getProp("__instance") != null;
                if (loggedByEntry) {
                    exeInstanceMap = (Map<String, Object>) message.getProp("__instance");
                }
                exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                // Elapsed node time: a start of 10:00:00.000 and an end of 10:00:00.250 give 250
                // millis.
                java.time.Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                exeLogMap.put("execute_spend_millis", duration.toMillis());
                exeLogMap.put("content", String.format("节点【%s】执行【成功】", this.getName()));
                exeLogMap.put("error_message", "success");
                exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
                // A null result is logged as "{}" instead of serialising null.
                exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage)) : "{}");
                if (!loggedByEntry) {
                    exeLogRs.create(exeLogMap);
                    exeLogRs.getMeta().flush();
                    exeLogRs.getMeta().commit();
                }
            } catch (Exception e) {
                exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                java.time.Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                exeLogMap.put("execute_spend_millis", duration.toMillis());
                exeLogMap.put("content", String.format("节点【%s】执行【失败】", this.getName()));
                exeLogMap.put("error_message", CommonUtils.substr(e.getMessage()));
                exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
                exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(JSON.toJSONString(newMessage)) : "{}");
                // Failed rows are written whether or not this is an entry node, then the error is
                // reported to the registry before rethrowing.
                exeLogRs.create(exeLogMap);
                exeLogRs.getMeta().flush();
                exeLogRs.getMeta().commit();
                this.handleNodeException(this, e, message);
                throw new MessageProcessException(String.format("规则引擎【%s】节点【%s】处理消息【%s】发生异常", this.flowId, this.id, message), e);
            }
            //完成当前节点消息的执行
            this.complete(newMessage);
            // A null output ends this branch: nothing is forwarded and no instance record is
            // written.
            if (newMessage == null) {
                return;
            }
            // 获取所有wires
            List<List<AbsNode>> wireNodesList = this.wires;
            if (CollectionUtils.isNotEmpty(wireNodesList)) {
                for (List<AbsNode> wireNodes : wireNodesList) {
                    for (AbsNode wireNode : wireNodes) {
                        try {
                            // The same newMessage object goes to every downstream node in order,
                            // tagged each time with the instance taken from the incoming message.
                            newMessage.setProp("__instance", Message.EnumDataType.JSON, message.getProp("__instance"));
                            // 消息向下传播
                            wireNode.onMessage(newMessage);
                        } catch (Exception e) {
                            LOGGER.info("节点消息处理异常", e);
                            this.handleNodeException(wireNode, e, newMessage);
                        }
                    }
                }
            } else {
                // No wires means this node ends the flow, so the instance is closed as succeeded.
                // In a flow with several such end nodes, each one reached writes an instance
                // record.
                exeInstanceMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                // The start time is parsed back from the string the entry node stored with
                // millisecond precision; total time runs from that start to now.
                Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                Date dateInstanceExeEndTime = new Date();
                exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                java.time.Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                exeInstanceMap.put("execute_spend_millis", duration.toMillis());
                exeInstanceMap.put("execute_output", newMessage.toString());
                exeInstanceRs.create(exeInstanceMap);
                exeInstanceRs.getMeta().flush();
                exeInstanceRs.getMeta().commit();
            }
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}({})】节点【{}({})】处理执行实例、执行日志失败", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), e);
            //如果执行实例不为空，执行实例状态设置为执行失败并保存
            if (exeInstanceMap == null) {
                exeInstanceMap = (Map<String, Object>) message.getProp("__instance");
            }
            // Writes only when the record set was obtained and an instance exists; a failure
            // before meta.get, or a message with no instance, leaves nothing saved.
            if (exeInstanceRs != null && exeInstanceMap != null) {
                exeInstanceMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                Date dateInstanceExeEndTime = new Date();
                exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                java.time.Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                exeInstanceMap.put("execute_spend_millis", duration.toMillis());
                exeInstanceMap.put("execute_output", "{}");
                exeInstanceRs.create(exeInstanceMap);
                exeInstanceRs.getMeta().flush();
                exeInstanceRs.getMeta().commit();
            }
        }
    }

    /**
     * The base version returns a clone of the input, and subclasses override it. It returns null
     * when the node is inactive, which onMessage treats as the end of the branch.
     */
    protected Message processMessage(Message message) {
        if (!this.isActive) {
            return null;
        }
        //如果当前节点为入口节点，新增执行实例
        if (this instanceof RuleEngineInjectNode
                || this instanceof RuleEngineHttpInNode
                || this instanceof RuleEngineMqttInNode
                || this instanceof RuleEngineRabbitmqInNode
                || this instanceof RuleEngineStreamInNode
                || this instanceof RuleEngineWebsocketInNode) {
            // Entry node types start a new execution instance with a fresh id, RUNNING status,
            // zero spent time and a start time with millisecond precision.
            String exeInstanceId = IdGenerator.nextId();
            Map<String, Object> exeInstanceMap = new HashMap<>();
            //生成执行实例记录
            exeInstanceMap.put("id", exeInstanceId);
            exeInstanceMap.put("rule_engine_id", this.getFlowId());
            exeInstanceMap.put("rule_engine_name", this.getFlowName());
            exeInstanceMap.put("rule_engine_current_version_id", this.getFlowCurrentVersionId());
            exeInstanceMap.put("execute_input", message.toString());
            exeInstanceMap.put("execute_status", EnumExecuteStatus.RUNNING.getCode());
            exeInstanceMap.put("execute_start_time", DateUtil.formatCurrentDateTime("yyyy-MM-dd HH:mm:ss.SSS"));
            exeInstanceMap.put("execute_spend_millis", 0);

            //生成执行节点记录
            Map<String, Object> exeLogMap = new HashMap<>();
            exeLogMap.put("rule_engine_current_version_id", MapUtils.getString(exeInstanceMap, "rule_engine_current_version_id"));
            exeLogMap.put("rule_engine_id", MapUtils.getString(exeInstanceMap, "rule_engine_id"));
            exeLogMap.put("rule_engine_name", MapUtils.getString(exeInstanceMap, "rule_engine_name"));
            exeLogMap.put("rule_engine_node_id", this.getId());
            exeLogMap.put("rule_engine_node_name", this.getName());
            exeLogMap.put("execute_instance_id", exeInstanceId);
            Date dateNodeExeStartTime = new Date();
            exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));

            //在消息中增加执行实例关联key
            message.setProp("__instance", Message.EnumDataType.JSON, exeInstanceMap);
            Meta meta = BaseContextHandler.getMeta();
            // Persistence errors are only logged, so processing continues even when the instance
            // or log row was not saved.
            try {
                RecordSet exeInstanceRs = meta.get("iiot_ruleengine_execute_instance");
                exeInstanceRs.create(exeInstanceMap);
                exeInstanceRs.getMeta().flush();
                exeInstanceRs.getMeta().commit();

                exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                java.time.Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                exeLogMap.put("execute_spend_millis", duration.toMillis());
                exeLogMap.put("content", String.format("节点【%s】执行【成功】", this.getName()));
                exeLogMap.put("error_message", "success");
                exeLogMap.put("message_in", CommonUtils.substr(JSON.toJSONString(message)));
                // message_out equals message_in because the entry step only tags the message.
                exeLogMap.put("message_out", CommonUtils.substr(JSON.toJSONString(message)));

                RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");
                exeLogRs.create(exeLogMap);
                exeLogRs.getMeta().flush();
                exeLogRs.getMeta().commit();

                meta.flush();
            } catch (Exception e) {
                LOGGER.error("规则引擎【{}】创建执行实例失败", message.getRuleEngineId(), e);
            }
        }
        // Returns a clone rather than the input object, so onMessage logs the input and the output
        // as separate objects.
        return message.clone();
    }

    /**
     * errorNode can differ from this node: onMessage passes the downstream node when forwarding to
     * it fails.
     */
    public void handleNodeException(AbsNode errorNode, Exception exception, Message triggerMessage) {
        LOGGER.error("节点 {} 发生异常", errorNode.getId(), exception);
        CatchErrorContext errorEvent = new CatchErrorContext(errorNode, exception, triggerMessage);
        FlowNodeRegistry.getInstance().notifyCatchError(errorEvent);
    }

    private void notifyCompleteListeners(Message message) {
        // Covers the case where the node produced no output; complete still sets COMPLETED, but no
        // event is sent.
        if (message == null) {
            return;
        }
        CompleteContext completeContext = new CompleteContext(this, message);
        FlowNodeRegistry.getInstance().notifyCompleteEvent(completeContext);
    }

    /**
     * @param node  当前节点
     * @param fill  填充颜色
     * @param shape 形状
     * @param text  文本
     * @param event 事件
     */
    protected static void sendStatus(AbsNode node, String fill, String shape, String text, String event) {
        // Sends one status entry, with topic "status/" plus the node id and data holding fill,
        // shape and text, to the debug subscribers of the node's flow on the "status" channel.
        // Then it notifies the registry; the event argument goes only into the registry context.
        StatusChangeContext statusChangeContext = new StatusChangeContext(node, fill, shape, text, event);
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        Map<String, Object> statusMap = new HashMap<>();
        Map<String, Object> dataMap = new HashMap<>();
        statusMap.put("topic", "status/" + node.getId());
        dataMap.put("fill", fill);
        dataMap.put("shape", shape);
        dataMap.put("text", text);
        statusMap.put("data", dataMap);
        resultMapList.add(statusMap);
        AsyncDebugSubscribeUtils.send(node.getFlowId(), resultMapList, "status");
        FlowNodeRegistry.getInstance().notifyStatusChange(statusChangeContext);
    }
}
