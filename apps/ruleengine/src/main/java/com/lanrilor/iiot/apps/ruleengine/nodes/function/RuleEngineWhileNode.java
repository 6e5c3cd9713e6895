/*
 * Implements a while-loop node for the rule engine: onMessage runs each incoming message through
 * processMessage again and again, and every pass writes one execution log row. processMessage
 * advances a loop counter kept in a message field or in a global, flow or instance shared
 * variable. It then applies an optional pass limit, evaluates the configured condition as a
 * script, and stores the loop or exit decision per execution instance in a static map. onMessage
 * reads that decision: on loop it sends the result to the nodes of the second output and processes
 * a clone of it again; on exit it sends to the first output; with no outputs it records the
 * execution instance as finished. stopLoop clears the per-instance flag and pass count, start
 * registers the per-flow count map, and stop removes that map and ends running loops.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.Message.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHashFieldDataType;
import com.lanrilor.iiot.apps.ruleengine.common.exception.MessageProcessException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PrinterUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.ProgramUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.ValueParseUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings are fixed at construction, while per-execution state lives in the static maps keyed by
 * execution instance id, so one node object can serve many execution instances.
 */
public class RuleEngineWhileNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineWhileNode.class);

    /**
     * 实例ID对应是否有循环执行
     */
    private static final Map<String, Boolean> INST_ID_2_IS_LOOP_MAP = new ConcurrentHashMap<>();

    /**
     * Pass counts keyed by flow id, then node id, then execution instance id. start creates the
     * flow entry, processMessage fills it, and stopLoop and stop clear it. Being static, it is
     * shared by all while nodes of all flows in the JVM.
     */
    public static final Map<String, Map<String, Map<String, Long>>> FLOW_ID_2_NODE_ID_2_INST_ID_2_TIMES_MAP = new ConcurrentHashMap<>();

    /**
     * Set by stop and checked before each pass of the onMessage loop, so stopping the node ends a
     * running loop at its next pass; nothing in this class sets it back to false.
     */
    private boolean isStop = false;

    /**
     * 循环条件
     */
    private final String condition;

    /**
     * 是否在循环结束时重置循环变量
     */
    private final boolean reset;

    /**
     * 循环变量存储的类型
     */
    private final String timeType;

    /**
     * 循环变量存储的用于保存循环次数的字段，当类别为inst时，存储的为决策树执行实例内共享变量名
     */
    private final String time;

    /**
     * 是否限制最大循环次数
     */
    private final boolean limit;

    /**
     * 如果开启限制，支持的最大循环次数
     */
    private final int limitTime;


    /**
     * 变量类型
     */
    enum EnumWhileVariableType {
        /**
         * UNKNOWN is what of returns for a null or unmatched code, and both the read and write
         * helpers report it as unsupported.
         */
        UNKNOWN("unknown", "未知"),
        MSG("msg", "msg."),
        FLOW("flow", "flow."),
        INST("inst", "inst."),
        GLOBAL("global", "global.");
        /**
         * Matched exactly and case-sensitively against the timeType setting by of.
         */
        private final String code;
        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumWhileVariableType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Linear scan over the constants: for example "inst" gives INST, while "INST" or null
         * gives UNKNOWN.
         */
        public static EnumWhileVariableType of(String code) {
            if (code != null) {
                for (EnumWhileVariableType value : EnumWhileVariableType.values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Reads the loop configuration from the node's "settings" map: the condition script under
     * "condi", the flags "reset" and "limit" (default false), "limitTime" (default 0), and the
     * loop variable's kind and name under "timeType" and "time". With no settings map the getters
     * yield null or these defaults.
     */
    public RuleEngineWhileNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.condition = MapUtils.getString(settings, "condi");
        this.reset = MapUtils.getBooleanValue(settings, "reset", false);
        this.limit = MapUtils.getBooleanValue(settings, "limit", false);
        // With limit on and limitTime left at 0, the first pass already ends the loop, since 0 < 0
        // is false.
        this.limitTime = MapUtils.getIntValue(settings, "limitTime", 0);

        this.timeType = MapUtils.getString(settings, "timeType");
        this.time = MapUtils.getString(settings, "time");

    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node returns before super.start and registers no count map.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}({})】节点【{}({})】未激活", getFlowName(), getFlowId(), getName(), getId());
            return;
        }
        // 初始化动作
        Map<String, Map<String, Long>> nodeId2InstId2TimesMap = new ConcurrentHashMap<>();
        // Builds a fresh flow entry holding an empty count map for this node only. Because
        // putIfAbsent keeps an existing flow entry, this node's map is not added when another
        // while node of the same flow started first, and processMessage creates it later.
        nodeId2InstId2TimesMap.put(getId(), new ConcurrentHashMap<>());
        FLOW_ID_2_NODE_ID_2_INST_ID_2_TIMES_MAP.putIfAbsent(getFlowId(), nodeId2InstId2TimesMap);

        super.start();
    }

    @Override
    public void stop() {
        // 停止动作
        this.isStop = true;
        // Removes the whole flow entry, dropping the pass counts of every while node in this flow,
        // not only this one.
        FLOW_ID_2_NODE_ID_2_INST_ID_2_TIMES_MAP.remove(getFlowId());
        super.stop();
    }

    @Override
    public void complete(Message message) {
        // Called from onMessage once per pass with that pass's result, which may be null.
        super.complete(message);
    }

    @Override
    public void onMessage(final Message message) {
        // An inactive node drops the message without writing any log or instance record.
        if (!getActive()) {
            return;
        }
        RuntimeContext context = getRuntimeContext();
        // 全局环境上下文
        Meta meta = context.getMeta();
        // 记录决策树流转实例消息
        Map<String, Object> exeInstanceMap = context.getExeInstanceMap();
        context.setCurrentNode(this);

        // Record sets for per-pass execution logs and for the execution instance summary. The
        // instance record is written only when the loop ends at a node without outputs or when a
        // pass fails.
        RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");
        RecordSet exeInstanceRs = meta.get("iiot_ruleengine_execute_instance");
        // msg is the input of the current pass; after a looping pass it is replaced by a clone of
        // that pass's output.
        Message msg = message;

        // Each iteration is one pass. It ends with break after an exit decision or a failure, or
        // with continue after a loop decision, and a stopped node leaves before the next pass.
        while (!this.isStop) {
            try {
                // A new log row is built per pass, so a loop of five passes writes five log
                // records.
                Map<String, Object> exeLogMap = new HashMap<>();
                exeLogMap.put("rule_engine_current_version_id", getFlowCurrentVersionId());
                exeLogMap.put("rule_engine_id", getFlowId());
                exeLogMap.put("rule_engine_name", getFlowName());
                exeLogMap.put("rule_engine_node_id", getId());
                exeLogMap.put("rule_engine_node_name", getName());
                exeLogMap.put("execute_instance_id", msg.getRuleEngineExeInstanceId());
                Date dateNodeExeStartTime = new Date();
                exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));
                Message newMessage = null;
                try {
                    newMessage = processMessage(msg);
                    exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                    Date dateNodeExeEndTime = new Date();
                    exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                    Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                    exeLogMap.put("execute_spend_millis", duration.toMillis());
                    exeLogMap.put("content", String.format("节点【%s】执行【成功】", this.getName()));
                    exeLogMap.put("error_message", "success");
                    exeLogMap.put("message_in", msg != null ? CommonUtils.substr(msg.format()) : "{}");
                    exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(newMessage.format()) : "{}");
                    exeLogRs.create(exeLogMap);
                } catch (Exception e) {
                    exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                    Date dateNodeExeEndTime = new Date();
                    exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                    Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                    exeLogMap.put("execute_spend_millis", duration.toMillis());
                    exeLogMap.put("content", String.format("节点【%s】执行【失败】", this.getName()));
                    exeLogMap.put("error_message", CommonUtils.substr(e.getMessage()));
                    exeLogMap.put("message_in", msg != null ? CommonUtils.substr(msg.format()) : "{}");
                    exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(newMessage.format()) : "{}");
                    exeLogRs.create(exeLogMap);
                    // After writing the failure log, the error is handled for this node and
                    // rethrown wrapped. The outer catch then records the instance failure and
                    // clears the loop state.
                    handleNodeException(this, e, msg);
                    throw new MessageProcessException(String.format("规则引擎【%s(%s)】节点【%s(%s)】处理消息【%s】发生异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), msg), e);
                }
                // complete runs on every pass, including when the result is null.
                this.complete(newMessage);
                // 没有处理结果，代表不需要流转的
                if (newMessage == null) {
                    // A null result ends the loop without sending anything downstream.
                    // processMessage returns null for a null input, a non-integer loop variable,
                    // missing meta or a script error.
                    stopLoop(msg);
                } else {
                    List<List<AbsNode>> wireNodesList = getWires();
                    if (CollectionUtils.isNotEmpty(wireNodesList)) {
                        // Reads the decision that processMessage has just stored for this
                        // execution instance.
                        boolean isLoop = INST_ID_2_IS_LOOP_MAP.get(msg.getRuleEngineExeInstanceId());
                        if (isLoop) {
                            // 继续循环，执行第二个输出连接下的分支节点
                            if (wireNodesList.size() >= 2) {
                                // Index 1 is the second output, the loop body. Each of its nodes
                                // receives the message synchronously, and a failure in one node is
                                // logged and handled without stopping the other nodes or the loop.
                                List<AbsNode> wireNodes = wireNodesList.get(1);
                                // 发送消息，如果执行异常则执行错误分支（如果有）
                                for (AbsNode wireNode : wireNodes) {
                                    try {
                                        wireNode.onMessage(newMessage);
                                    } catch (Exception e) {
                                        LOGGER.error("规则引擎【{}({})】节点【{}({})】给下游节点【{}({})】发送消息【{}】产生异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), wireNode.getName(), wireNode.getId(), newMessage.format(), e);
                                        handleNodeException(wireNode, e, newMessage);
                                    }
                                }
                            }
                            // The next pass works on a clone taken after the body nodes have run,
                            // so loop variables kept in msg fields carry over to that pass.
                            msg = newMessage.clone();
                            continue;
                        } else {
                            // 结束循环，执行第一个输出连接下的分支节点
                            if (wireNodesList.size() > 1) {
                                // Index 0 is the first output, the exit branch; its nodes are
                                // reached only when the node has at least two outputs.
                                List<AbsNode> wireNodes = wireNodesList.get(0);
                                // 发送消息，如果执行异常则执行错误分支（如果有）
                                for (AbsNode wireNode : wireNodes) {
                                    try {
                                        wireNode.onMessage(newMessage);
                                    } catch (Exception e) {
                                        LOGGER.error("规则引擎【{}({})】节点【{}({})】给下游节点【{}({})】发送消息【{}】产生异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), wireNode.getName(), wireNode.getId(), newMessage.format(), e);
                                        handleNodeException(wireNode, e, newMessage);
                                    }
                                }
                            }
                            // Clears this instance's loop flag and pass count once the exit branch
                            // has been sent.
                            stopLoop(msg);
                        }
                    } else {
                        // With no outputs this node ends the flow, so the execution instance is
                        // recorded as succeeded, with this pass's output and a duration measured
                        // from the instance start time kept in exeInstanceMap.
                        exeInstanceMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                        String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                        Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                        Date dateInstanceExeEndTime = new Date();
                        exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                        // For example, a start at 10:00:00.000 and an end at 10:00:01.250 give
                        // 1250 milliseconds.
                        Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                        exeInstanceMap.put("execute_spend_millis", duration.toMillis());
                        exeInstanceMap.put("execute_output", CommonUtils.substr(newMessage.format()));
                        exeInstanceRs.create(exeInstanceMap);
                        stopLoop(msg);
                    }
                }
                // Every exit decision reaches this break, so only loop decisions run another pass.
                break;
            } catch (Exception e) {
                // Catches the rethrown processing error and any failure in the steps above, and
                // marks the instance failed with an empty output.
                LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息【{}】异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), msg.format(), e);
                if (exeInstanceRs != null) {
                    exeInstanceMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                    // 获取该任务实例开始执行时间
                    String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                    Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                    Date dateInstanceExeEndTime = new Date();
                    exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                    Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                    exeInstanceMap.put("execute_spend_millis", duration.toMillis());
                    exeInstanceMap.put("execute_output", "{}");
                    exeInstanceRs.create(exeInstanceMap);
                }
                // Loop state is cleared on failure too, so a later message for the same instance
                // starts with no stored count or loop flag.
                stopLoop(msg);
                break;
            }
        }
    }

    /**
     * Forgets the loop flag and pass count of the message's execution instance. The count removal
     * is skipped when stop has already removed the flow entry, or when this node's map is missing
     * or empty.
     */
    private void stopLoop(Message message) {
        INST_ID_2_IS_LOOP_MAP.remove(message.getRuleEngineExeInstanceId());
        Map<String, Map<String, Long>> nodeId2InstId2TimesMap = FLOW_ID_2_NODE_ID_2_INST_ID_2_TIMES_MAP.get(getFlowId());
        if (MapUtils.isEmpty(nodeId2InstId2TimesMap)) {
            return;
        }
        Map<String, Long> instId2TimesMap = nodeId2InstId2TimesMap.get(getId());
        if (MapUtils.isEmpty(instId2TimesMap)) {
            return;
        }
        instId2TimesMap.remove(message.getRuleEngineExeInstanceId());
    }

    @Override
    public Message processMessage(Message message) {
        // A null input returns null, which onMessage treats as the end of the loop.
        if (message == null) {
            return null;
        }
        // Recreates the flow entry and this node's map when start did not create them or stop has
        // removed them.
        FLOW_ID_2_NODE_ID_2_INST_ID_2_TIMES_MAP.putIfAbsent(getFlowId(), new ConcurrentHashMap<>());
        Map<String, Map<String, Long>> nodeId2InstId2TimesMap = FLOW_ID_2_NODE_ID_2_INST_ID_2_TIMES_MAP.get(getFlowId());
        Map<String, Long> instId2TimesMap = nodeId2InstId2TimesMap.computeIfAbsent(getId(), k -> new ConcurrentHashMap<>());

        String instId = message.getRuleEngineExeInstanceId();
        // The counter is only written while this node's per-instance map holds at most three
        // entries; with four or more distinct instances in flight, new increments are skipped.
        // This node's map is added here when start registered another while node of the flow.
        if (StringUtils.isNotBlank(instId) && instId2TimesMap.size() <= 3) {
            // For example, an instance seen on two earlier passes has count 2, which becomes 3. A
            // count at Long.MAX_VALUE wraps to 0 and then becomes 1.
            Long times = MapUtils.getLong(instId2TimesMap, instId, 0L);
            if (times >= Long.MAX_VALUE) {
                times = 0L;
            }
            times++;
            instId2TimesMap.put(instId, times);
            // Puts the node map back under the flow id, so it is registered again if stop removed
            // the flow entry after the lookup above.
            FLOW_ID_2_NODE_ID_2_INST_ID_2_TIMES_MAP.put(getFlowId(), nodeId2InstId2TimesMap);
        }
        try {
            boolean isLoop = INST_ID_2_IS_LOOP_MAP.getOrDefault(message.getRuleEngineExeInstanceId(), false);
            // 复制当前消息
            Message newMessage = message.clone();
            int timeValue = 0;
            // 循环变量值
            Object objTimeValue = parseWhileVariableValue(message, this.timeType, this.time);
            // A value that is not null, Integer or Long makes the pass return null, which ends the
            // loop.
            if (!isNullOrIntDataType(objTimeValue, this.timeType, this.time)) {
                return null;
            }
            // An absent variable starts the count at 0 on the first pass, and a present one is
            // incremented, so 2 becomes 3. A Long outside the int range makes parseInt throw, and
            // the catch below turns that into a null result.
            if (objTimeValue == null) {
                timeValue = 0;
            } else {
                timeValue = Integer.parseInt(String.valueOf(objTimeValue));
                // Integer.MAX_VALUE is kept as is instead of overflowing.
                if (timeValue < Integer.MAX_VALUE) {
                    timeValue++;
                }
            }
            // For msg the value is set on the clone; for global, flow and inst it is written to
            // the runtime context at once.
            setWhileVariableValue(newMessage, this.timeType, this.time, timeValue);
            // 执行限制次数判断
            if (this.limit) {
                // With limitTime 3, the passes see 0, 1 and 2 and may continue. The pass that
                // reaches 3 exits before the condition is evaluated, and when reset is on the
                // variable is cleared to null.
                isLoop = timeValue < this.limitTime;
                if (!isLoop) {
                    INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), false);
                    if (this.reset) {
                        setWhileVariableValue(newMessage, this.timeType, this.time, null);
                    }
                    // This exit result still goes downstream, to the first output.
                    return newMessage;
                }
            }
            // The condition is evaluated when the limit allows another pass, or on every pass
            // when no limit is set.
            if (isLoop || !this.limit) {
                RuntimeContext context = getRuntimeContext();
                Meta meta = context.getMeta();
                // Without meta the script processor can't be reached, so an error is sent to the
                // printer and the pass returns null.
                if (meta == null) {
                    LOGGER.error("规则引擎【{}】节点【{}】获取到的【meta】是空指针", getFlowName(), getName());
                    String errName = "NullPointerException";
                    String errInfo = "变量【meta】是空指针";
                    Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                    PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                    return null;
                }
                // Names the script can use: the runtime context, msg bound to the clone with the
                // updated loop variable, and the global, flow, env and inst shared-variable
                // wrappers.
                Map<String, Object> params = new HashMap<>();
                params.put("context", context);
                params.put("msg", newMessage);
                params.put("global", new ProgramUtils.GlobalSharedVar(context));
                params.put("flow", new ProgramUtils.FlowSharedVar(context));
                params.put("env", new ProgramUtils.EnvSharedVar(context));
                params.put("inst", new ProgramUtils.InstSharedVar(context, newMessage));
                // A condition c is run as return (c) through the script processor's execScript,
                // and its result is cast to Boolean.
                String script = "return (" + condition + ")";
                RecordSet programScriptRs = meta.get("iiot_program_script_processor");
                isLoop = (Boolean) programScriptRs.call("execScript", script, params);
                // A true result stores the loop flag and returns at once, leaving the loop
                // variable as written.
                if (isLoop) {
                    INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), true);
                    return newMessage;
                }
            }
            // Reached when the condition is false: the exit flag is stored and, with reset on, the
            // loop variable is cleared.
            INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), false);
            if (this.reset) {
                setWhileVariableValue(newMessage, this.timeType, this.time, null);
            }
            return newMessage;
        } catch (Exception e) {
            // Any failure here is logged and sent to the printer as a MessageProcessError with its
            // stack trace, and the null result ends the loop in onMessage.
            LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息【{}】发生异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), message.format(), e);
            String errName = "MessageProcessError";
            String errMessage = String.format("处理消息【%s】发生异常", message.format());
            String errStack = ExceptionUtils.getStackTrace(e);
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return null;
        }
    }

    /**
     * 解析循环变量值
     *
     * @param message      消息
     * @param variableType 变量类型
     * @param variableName 变量名
     * @return {@link Object}
     */
    private Object parseWhileVariableValue(Message message, String variableType, String variableName) {
        // Reads the current loop variable: from the message field for msg, otherwise from the
        // runtime context's global, flow or instance shared variables.
        RuntimeContext context = getRuntimeContext();
        EnumWhileVariableType enumWhileVariableType = EnumWhileVariableType.of(variableType);
        switch (enumWhileVariableType) {
            case MSG:
                return message.getValue(variableName);
            case GLOBAL:
                return context.getGlobalSharedVar(variableName);
            case FLOW:
                return context.getFlowSharedVar(variableName);
            case INST:
                return context.getInstSharedVar(variableName);
            default:
                // An unknown variable type yields Integer.MAX_VALUE. That value passes the integer
                // check, and the counter stays at Integer.MAX_VALUE instead of being incremented.
                LOGGER.error("规则引擎【{}】节点【{}】变量【{}】数据类型【{}】暂未支持，将使用默认值【{}】", getFlowName(), getName(), variableName, variableType, Integer.MAX_VALUE);
                String errName = "UnsupportedVariableTypeError";
                String errInfo = String.format("变量类型【%s.】暂未支持", variableType);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                return Integer.MAX_VALUE;
        }
    }

    /**
     * 设置循环变量值
     *
     * @param message      消息
     * @param variableType 变量类型
     * @param variableName 变量名
     * @param variableValue     变量值
     */
    private void setWhileVariableValue(Message message, String variableType, String variableName, Object variableValue) {
        RuntimeContext context = getRuntimeContext();
        EnumWhileVariableType enumWhileVariableType = EnumWhileVariableType.of(variableType);
        switch (enumWhileVariableType) {
            case MSG:
                // The field's data type is derived from the value itself before setting it.
                EnumHashFieldDataType enumHashFieldDataType = ValueParseUtils.parseValueTypeFromObjValue(variableValue);
                EnumDataType valueDataType = EnumDataType.of(enumHashFieldDataType.getCode());
                message.setValue(variableName, valueDataType, variableValue);
                break;
            case GLOBAL:
                context.setGlobalSharedVar(variableName, variableValue);
                break;
            case FLOW:
                context.setFlowSharedVar(variableName, variableValue);
                break;
            case INST:
                context.setInstSharedVar(variableName, variableValue);
                break;
            default:
                // An unsupported type only reports an error and writes nothing, so together with
                // the Integer.MAX_VALUE read fallback the variable never changes across passes.
                LOGGER.error("规则引擎【{}】节点【{}】变量【{}】数据类型【{}】暂未支持", getFlowName(), getName(), variableName, variableType);
                String errName = "UnsupportedVariableTypeError";
                String errInfo = String.format("变量类型【%s.】暂未支持", variableType);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
        }
    }

    /**
     * 是否为空或者整数类型
     *
     * @param objValue     obj值
     * @param variableType 变量类型
     * @param variableName 变量名
     * @return boolean
     */
    private boolean isNullOrIntDataType(Object objValue, String variableType, String variableName) {
        // Only null, Integer and Long pass; a numeric String such as "5" or a Double is still
        // rejected.
        if (objValue == null || objValue instanceof Integer || objValue instanceof Long) {
            return true;
        }
        LOGGER.error("规则引擎【{}】节点【{}】参数【{}.{}】非整数类型", getFlowName(), getName(), variableType, variableName);
        String errName = "ReferenceError";
        String errMessage = String.format("参数【%s.%s】非整数类型", variableType, variableName);
        String errStack = null;
        // 通过解析失败的异常获取错误堆栈
        try {
            // The parse only supplies a stack trace for the report: "abc" throws and its trace is
            // kept, whereas "5" parses and leaves errStack null.
            Integer.parseInt(String.valueOf(objValue));
        } catch (Exception e) {
            errStack = ExceptionUtils.getStackTrace(e);
        }
        Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
        // The report goes out before returning false, and processMessage then returns null for the
        // pass.
        PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
        return false;
    }
}
