/*
 * Runs a loop step for the rule engine. Each pass increments a counter variable held in the
 * message or in global, flow or instance shared storage, checks it against an optional pass limit,
 * then evaluates a script condition to decide whether to run again. onMessage drives the loop: it
 * calls processMessage once per pass and logs each pass to the execute-log record set. While
 * looping it sends the result to wire group 1, and on exit it sends it to wire group 0.
 * processMessage passes its decision to onMessage through a static map keyed by execution instance
 * id, so the two run in that order for one instance, and onMessage removes the entry on its way
 * out.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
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
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineWhileNode extends AbsNode{
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineWhileNode.class);
    /**
     * Static, so it is shared by every node of this class in the process and keyed only by
     * execution instance id. Each path of processMessage that returns a message writes true or
     * false here, and onMessage reads the value right after that call.
     */
    private static final Map<String, Boolean> INST_ID_2_IS_LOOP_MAP = new ConcurrentHashMap<>();

    /**
     * Selects where the counter variable is stored, by its configured code; the desc values are
     * not read in this class.
     */
    enum EnumWhileVariableType{
        UNKNOWN("unknown", "未知"),
        MSG("msg", "msg."),
        FLOW("flow", "flow."),
        INST("inst", "inst."),
        GLOBAL("global", "global.");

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
         * Matches code exactly and case-sensitively. A null or unlisted code yields UNKNOWN, which
         * sends both the read and the write helper to their error branch.
         */
        public static EnumWhileVariableType of(String code) {
            if(code != null){
                for(EnumWhileVariableType value : values()){
                    if(value.code.equals(code)){
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Expression text that processMessage wraps as "return (...)" and runs through the script
     * processor; its result is cast to Boolean.
     */
    private final String condition;

    /**
     * When true, the counter variable is set to null on exit, so a later run of the loop starts
     * counting again from a missing value.
     */
    private final boolean reset;

    /**
     * When true, the loop also exits once the counter is no longer below limitTime, before the
     * condition is evaluated.
     */
    private final boolean limit;

    /**
     * With the default 0 and limit on, the first pass yields counter 0, and 0 < 0 fails, so the
     * loop exits at once.
     */
    private final int limitTime;

    /**
     * Storage code for the counter (msg, flow, inst or global); time names the variable within
     * that storage.
     */
    private final String timeType;

    private final String time;

    public RuleEngineWhileNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        // MapUtils getters tolerate a missing settings map and fall back to null or the defaults
        // given below.
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");

        this.condition = MapUtils.getString(settings, "condi");
        this.reset = MapUtils.getBooleanValue(settings, "reset", false);
        this.limit = MapUtils.getBooleanValue(settings, "limit", false);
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
        // Inactive nodes skip super.start; onMessage also returns at once for them.
        if(!this.getActive()){
            LOGGER.info("规则引擎【{}({})】节点【{}({})】未激活", this.getFlowName(), this.getFlowId(), this.getName(), this.getId());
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

    @Override
    public void onMessage(Message message) {
        if(!this.getActive()){
            return;
        }
        RuntimeContext context = this.getRuntimeContext();
        Meta meta = context.getMeta();
        Map<String, Object> exeInstanceMap = context.getExeInstanceMap();
        // Marks this node as current before any pass runs.
        context.setCurrentNode(this);

        RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");
        RecordSet exeInstanceRs = meta.get("iiot_ruleengine_execute_instance");

        try{
            Message newMessage;
            // Each iteration is one pass. Only the looping branch continues; every other outcome
            // returns, throws or breaks.
            while (true){
                Map<String, Object> exeLogMap = new HashMap<>();
                exeLogMap.put("rule_engine_current_version_id", this.getFlowCurrentVersionId());
                exeLogMap.put("rule_engine_id", this.getFlowId());
                exeLogMap.put("rule_engine_name", this.getFlowName());
                exeLogMap.put("rule_engine_node_id", this.getId());
                exeLogMap.put("rule_engine_node_name", this.getName());
                exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());

                Date dateNodeExeStartTime = new Date();
                exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));

                // Cleared on each pass so that a failure logs "{}" as message_out rather than the
                // previous pass's output.
                newMessage = null;
                try{
                    // processMessage catches its own errors and returns null, so the catch below
                    // handles exceptions that still escape this block, such as from the log write.
                    newMessage= this.processMessage(message);
                    exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());

                    Date dateNodeExeEndTime = new Date();
                    exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                    Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                    exeLogMap.put("execute_spend_millis", duration.toMillis());

                    exeLogMap.put("content", String.format("节点【%s】执行【成功】", this.getName()));
                    exeLogMap.put("error_message", "success");

                    exeLogMap.put("message_in", message != null ? CommonUtils.substr(message.format()) : "{}");
                    exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(newMessage.format()) : "{}");

                    exeLogRs.create(exeLogMap);
                }
                catch (Exception e){
                    exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                    Date dateNodeExeEndTime = new Date();
                    exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                    Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                    exeLogMap.put("execute_spend_millis", duration.toMillis());

                    exeLogMap.put("content", String.format("节点【%s】执行【失败】", this.getName()));
                    exeLogMap.put("error_message", CommonUtils.substr(e.getMessage()));

                    exeLogMap.put("message_in", message != null ? CommonUtils.substr(message.format()) : "{}");
                    exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(newMessage.format()) : "{}");

                    exeLogRs.create(exeLogMap);
                    this.handleNodeException(this, e, message);
                    // The rethrown exception is caught by the outer catch, which records the
                    // instance as failed and removes the loop-map entry.
                    throw new MessageProcessException(String.format("规则引擎【%s(%s)】节点【%s(%s)】处理消息【%s】发生异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), message), e);
                }

                // Runs for every pass that did not throw, including one that returned null.
                this.complete(newMessage);

                // A null result comes from a non-integer counter, a missing meta or a processing
                // error; the loop ends and nothing is sent downstream.
                if(newMessage == null){
                    INST_ID_2_IS_LOOP_MAP.remove(message.getRuleEngineExeInstanceId());
                    return;
                }

                List<List<AbsNode>> wireNodesList = this.getWires();

                // With no wire groups, the loop ends after one pass and falls through to record
                // the instance as succeeded with this pass's output.
                if(!CollectionUtils.isNotEmpty(wireNodesList)){
                    break;
                }

                // Every non-null return of processMessage has written this entry, so it is present
                // here; unboxing a missing entry would throw NullPointerException.
                boolean isLoop = INST_ID_2_IS_LOOP_MAP.get(message.getRuleEngineExeInstanceId());
                if(isLoop){
                    // Group 1 is the loop body and is called synchronously, so its downstream
                    // nodes finish before the next pass. With only group 0 wired, looping passes
                    // send nothing. A failing body node is logged and reported without stopping
                    // the loop.
                    if(wireNodesList.size() >= 2){
                        List<AbsNode> wireNodes = wireNodesList.get(1);
                        for (AbsNode wireNode : wireNodes) {
                            try {
                                wireNode.onMessage(newMessage);
                            }
                            catch (Exception e){
                                LOGGER.error("规则引擎【{}({})】节点【{}({})】发送消息异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), e);
                                this.handleNodeException(wireNode, e, newMessage);
                            }
                        }
                    }
                    // The clone is taken after group 1 has run, so the next pass reads the counter
                    // from newMessage as it stands then. For example, with a msg counter, 0 after
                    // the first pass becomes 1 on the second.
                    message = newMessage.clone();
                }
                else{
                    // Group 0 is the exit branch. It is sent whenever at least one wire group
                    // exists.
                    if(wireNodesList.size() > 0){
                        List<AbsNode> wireNodes = wireNodesList.get(0);
                        for (AbsNode wireNode : wireNodes) {
                            try {
                                wireNode.onMessage(newMessage);
                            }
                            catch (Exception e){
                                LOGGER.error("规则引擎【{}({})】节点【{}({})】发送消息异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), e);
                                this.handleNodeException(wireNode, e, newMessage);
                            }
                        }
                    }
                    INST_ID_2_IS_LOOP_MAP.remove(message.getRuleEngineExeInstanceId());
                    return;
                }
            }
            // Reached only through the break above, so newMessage is non-null here.
            exeInstanceMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
            String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
            Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
            Date dateInstanceExeEndTime = new Date();
            exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
            // Elapsed time is measured from the instance start time already held in
            // exeInstanceMap.
            Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
            exeInstanceMap.put("execute_spend_millis", duration.toMillis());
            exeInstanceMap.put("execute_output", CommonUtils.substr(newMessage.format()));
            exeInstanceRs.create(exeInstanceMap);
            INST_ID_2_IS_LOOP_MAP.remove(message.getRuleEngineExeInstanceId());
        }
        catch (Exception e){
            LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息【{}】异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), message.format(), e);
            // Only the instance record is guarded against a missing record set; the entry removal
            // below runs regardless.
            if(exeInstanceRs != null){
                exeInstanceMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                Date dateInstanceExeEndTime = new Date();
                exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                exeInstanceMap.put("execute_spend_millis", duration.toMillis());
                exeInstanceMap.put("execute_output", "{}");
                exeInstanceRs.create(exeInstanceMap);
            }
            INST_ID_2_IS_LOOP_MAP.remove(message.getRuleEngineExeInstanceId());
        }
    }

    @Override
    public Message processMessage(Message message) {
        // A null result makes onMessage end the loop.
        if (message == null) {
            return null;
        }

        try{
            // Defaults to false on the first pass of an instance. Without a limit, the condition
            // is evaluated on every pass regardless of this value.
            boolean isLoop = INST_ID_2_IS_LOOP_MAP.getOrDefault(message.getRuleEngineExeInstanceId(), false);

            // Counter writes of type msg go to this clone, so the input message is unchanged and
            // logged as message_in.
            Message newMessage = message.clone();
            int timeValue = 0;
            // An unknown type yields Integer.MAX_VALUE, which passes the integer check below and
            // is not incremented.
            Object objTimeValue = this.parseWhileVariableValue(message, this.timeType, this.time);
            // A non-integer counter ends the loop with a null result after an error message is
            // sent.
            if (!this.isNullOrIntDataType(objTimeValue, this.timeType, this.time)) {
                return null;
            }

            // A missing counter starts at 0, not 1. Traced with limit on and limitTime 3, the
            // passes see 0, 1 and 2 and loop, then 3 and exit, so the body runs three times.
            if (objTimeValue == null) {
                timeValue = 0;
            } else {
                // A Long outside int range makes parseInt throw, and the catch below turns that
                // into a null result. A value already at MAX_VALUE stays there instead of wrapping
                // to a negative number.
                timeValue = Integer.parseInt(String.valueOf(objTimeValue));
                if (timeValue < Integer.MAX_VALUE) {
                    timeValue ++;
                }
            }
            // Written before the limit and condition checks, so the condition script sees the new
            // count: for msg in newMessage, otherwise in the context's shared storage.
            this.setWhileVariableValue(newMessage, this.timeType, this.time, timeValue);

            if(this.limit){
                // Loop continues only while the counter is still below limitTime. An int counter
                // can never exceed MAX_VALUE, so a MAX_VALUE counter always exits here.
                isLoop = timeValue < this.limitTime;
                if(!isLoop){
                    INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), false);
                    // The limit exit clears the counter the same way as the condition exit below.
                    if (this.reset) {
                        this.setWhileVariableValue(newMessage, this.timeType, this.time, null);
                    }
                    return newMessage;
                }
            }

            // The condition is evaluated when the limit allows another pass, or on every pass
            // when no limit is set.
            if (isLoop || !this.limit) { // true - 一直循环执行
                RuntimeContext context = this.getRuntimeContext();
                Meta meta = context.getMeta();
                // Without meta the script processor cannot be reached; returning null ends the
                // loop without taking the exit branch.
                if(meta == null){
                    LOGGER.error("规则引擎【{}】节点【{}】获取到的【meta】是空指针", this.getFlowName(), this.getName());
                    String errName = "NullPointerException";
                    String errInfo = "变量【meta】是空指针";
                    Map<String, Object> msgMap = PrinterUtils.makeMsgMap(
                            errName,
                            errInfo,
                            errInfo);
                    PrinterUtils.sendErrorMessage(
                            this.getFlowId(),
                            this.getId(),
                            this.getName(),
                            this.getType().getName(),
                            msgMap);
                    return null;
                }

                // Names visible to the condition script; msg is the clone that already carries the
                // updated counter.
                Map<String, Object> params = new HashMap<>();
                params.put("context", context);
                params.put("msg", newMessage);
                params.put("global", new ProgramUtils.GlobalSharedVar(context));
                params.put("flow", new ProgramUtils.FlowSharedVar(context));
                params.put("env", new ProgramUtils.EnvSharedVar(context));
                params.put("inst", new ProgramUtils.InstSharedVar(context, newMessage));

                // A non-Boolean or null script result throws on the cast or on unboxing into
                // isLoop. The catch below turns that into a null return, which ends the loop.
                String script = "return (" + this.condition + ")";
                RecordSet programScriptRs = meta.get("iiot_program_script_processor");
                isLoop = (Boolean) programScriptRs.call("execScript", script, params);
                if (isLoop) {
                    INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), true);
                    return newMessage;
                }
            }
            // Condition false: marks exit so onMessage sends the returned message to group 0.
            INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), false);
            if (this.reset) {
                this.setWhileVariableValue(newMessage, this.timeType, this.time, null);
            }
            return newMessage;
        }
        catch (Exception e){
            // Any exception during the pass is logged and sent as an error message. The null
            // return stops onMessage's loop without sending to group 0.
            LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息【{}】发生异常", this.getFlowName(), this.getFlowId(), this.getName(), this.getId(), message.format(), e);
            String errName = "MessageProcessError";
            String errMessage = String.format("处理消息【%s】发生异常", message.format());
            String errStack = ExceptionUtils.getStackTrace(e);
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(
                    errName,
                    errMessage,
                    errStack);
            PrinterUtils.sendErrorMessage(
                    this.getFlowId(),
                    this.getId(),
                    this.getName(),
                    this.getType().getName(),
                    msgMap);
            return null;
        }
    }

    /**
     * Reads the counter from the storage named by variableType. An unknown type is reported as an
     * error and read as Integer.MAX_VALUE, which under a limit ends the loop on the first pass.
     */
    private Object parseWhileVariableValue(Message message, String variableType, String variableName){
        RuntimeContext context = this.getRuntimeContext();
        EnumWhileVariableType enumWhileVariableType = EnumWhileVariableType.of(variableType);
        switch (enumWhileVariableType){
            case MSG:
                return message.getValue(variableName);
            case GLOBAL:
                return context.getGlobalSharedVar(variableName);
            case FLOW:
                return context.getFlowSharedVar(variableName);
            case INST:
                return context.getInstSharedVar(variableName);
            default:
                LOGGER.error("规则引擎【{}】节点【{}】变量【{}】数据类型【{}】暂未支持，将使用默认值【{}】", this.getFlowName(), this.getName(), variableName, variableType, Integer.MAX_VALUE);
                String errName = "UnsupportedVariableTypeError";
                String errInfo = String.format("变量类型【%s.】暂未支持", variableType);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(
                        errName,
                        errInfo,
                        errInfo);
                PrinterUtils.sendErrorMessage(
                        this.getFlowId(),
                        this.getId(),
                        this.getName(),
                        this.getType().getName(),
                        msgMap);
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Writes the counter, or null when resetting, to the chosen storage. For msg, the field data
     * type is inferred from the value itself; for an unknown type the error is only reported and
     * nothing is written.
     */
    private void setWhileVariableValue(Message message, String variableType, String variableName, Object variableValue){
        RuntimeContext context = this.getRuntimeContext();
        EnumWhileVariableType enumWhileVariableType = EnumWhileVariableType.of(variableType);
        switch (enumWhileVariableType){
            case MSG:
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
                LOGGER.error("规则引擎【{}】节点【{}】变量【{}】数据类型【{}】暂未支持", this.getFlowName(), this.getName(), variableName, variableType);
                String errName = "UnsupportedVariableTypeError";
                String errInfo = String.format("变量类型【%s.】暂未支持", variableType);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(
                        errName,
                        errInfo,
                        errInfo);
                PrinterUtils.sendErrorMessage(
                        this.getFlowId(),
                        this.getId(),
                        this.getName(),
                        this.getType().getName(),
                        msgMap);
        }
    }

    /**
     * Returns true for null, Integer or Long, and false for anything else. A numeric String such
     * as "5" is still rejected. The parseInt trial only decides whether a stack trace is attached;
     * for "5" it parses, so errStack stays null.
     */
    private boolean isNullOrIntDataType(Object objValue, String variableType, String variableName) {
        if (objValue != null) {
            if (!(objValue instanceof Integer || objValue instanceof Long)) {
                LOGGER.error("规则引擎【{}】节点【{}】参数【{}.{}】非整数类型", this.getFlowName(), this.getName(), variableType, variableName);
                String errName = "ReferenceError";
                String errMessage = String.format("参数【%s.%s】非整数类型", variableType, variableName);
                String errStack = null;
                try{Integer.parseInt(String.valueOf(objValue));}catch (Exception e){errStack = ExceptionUtils.getStackTrace(e);}
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(
                        errName,
                        errMessage,
                        errStack);
                PrinterUtils.sendErrorMessage(
                        this.getFlowId(),
                        this.getId(),
                        this.getName(),
                        this.getType().getName(),
                        msgMap);
                return false;
            }
        }
        return true;
    }
}
