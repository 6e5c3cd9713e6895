/*
 * Runs a for-loop inside a rule-engine flow, advancing one step for each message that reaches the
 * node. The loop can count an integer, walk a list, or walk the keys of a map. processMessage
 * reads forType and hands the message to processForCounter, processForArray or processForMap. Each
 * of these reads the loop variable from the message or from a shared context scope, advances it,
 * writes it to a cloned message and records in a static map whether the execute instance should
 * keep looping. onMessage wraps each pass in an execute-log record, then uses that flag to send
 * the message to the loop body and go round again, to send it down the exit path, or to write the
 * execute-instance record when no outputs are wired.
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
import com.lanrilor.iiot.apps.ruleengine.utils.ValueParseUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All settings are read once, in the constructor, and never change afterwards. Loop progress is
 * kept only in the loop variable and in the static flag map, and the node holds no per-run counter
 * of its own. isStop is per instance, while the flag map is shared by every instance.
 */
public class RuleEngineForNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineForNode.class);

    /**
     * Loop-continue flag for each execute instance id. It is static and shared by every node
     * instance, so two For nodes running in one execute instance overwrite each other's flag.
     */
    private static final Map<String, Boolean> INST_ID_2_IS_LOOP_MAP = new ConcurrentHashMap<>();

    /**
     * Set by stop() and read before each iteration; it is not volatile, so another thread may not
     * see the change at once.
     */
    private boolean isStop = false;

    /**
     * Matched exactly against the codes in EnumForType. A null or unrecognised value makes
     * processMessage report an error and return null, which stops the flow at this node.
     */
    private final String forType;

    /**
     * Read with a default of false. When true, the pass that ends the loop stores null in the loop
     * variable. The next run then starts from the initial value, index 0 or an empty key list.
     */
    private final boolean reset;

    // --- counter
    private final String counter;

    /**
     * Scope of the counter variable, resolved by EnumForVariableType. When the scope is msg,
     * onMessage copies the counter forward between passes; the other scopes keep it in the shared
     * context.
     */
    private final String counterType;

    /**
     * Consulted only on the first pass, when the counter reads as null. It is interpreted
     * according to initialType, so with num the setting text itself, such as "0", is parsed as an
     * int.
     */
    private final String initial;

    private final String initialType;

    /**
     * One of lt, lte, gt, gte or eq. The counter is always the left operand and termination the
     * right. Any other value stops the loop with an UnsupportedOperationError.
     */
    private final String operator;

    /**
     * Read again on every pass rather than cached. A termination held in a shared variable can
     * therefore change while the loop is running.
     */
    private final String termination;

    private final String terminationType;

    /**
     * Added to the counter on every pass after the first. A negative num such as "-1", paired with
     * gt, counts downward.
     */
    private final String increment;

    private final String incrementType;
    // --- counter

    // --- array
    private final String index;

    /**
     * Scope of the index variable. Its value is the position of the element placed in the payload
     * on that pass.
     */
    private final String indexType;

    /**
     * Name of a variable that must hold a List, read in the scope given by arrayType. The list is
     * re-read on every pass.
     */
    private final String array;

    private final String arrayType;
    // --- array

    // --- map
    private final String key;

    /**
     * Scope of the variable that holds the list of map keys already visited.
     */
    private final String keyType;

    /**
     * Name of a variable that must hold a Map with String keys, read in the scope given by
     * mapType.
     */
    private final String map;

    private final String mapType;
    // --- map

    enum EnumForType {

        /**
         * Returned by of() for null or unmatched codes, so a switch on this enum always has a
         * value to test.
         */
        UNKNOWN("unknown", "未知"),

        FOR_COUNTER_LOOP("ForCounterLoop", "计数器循环"),

        FOR_ARRAY_LOOP("ForArrayLoop", "数组遍历"),

        FOR_MAP_LOOP("ForMapLoop", "字典遍历");

        /**
         * Compared with String.equals, so the match is case-sensitive: "forcounterloop" does not
         * select FOR_COUNTER_LOOP.
         */
        private final String code;

        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumForType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Unknown or null codes map to UNKNOWN, and processMessage treats UNKNOWN as unsupported.
         */
        public static EnumForType of(String code) {
            if (code != null) {
                for (EnumForType value : values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Scopes in which a loop variable can live. There is no literal-number entry, because
     * setForVariableValue must be able to write the value back after every pass.
     */
    enum EnumForVariableType {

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

        EnumForVariableType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Linear scan over values(). A null or unknown code gives UNKNOWN, and the readers and
         * writers of variables report UNKNOWN as an error.
         */
        public static EnumForVariableType of(String code) {
            if (code != null) {
                for (EnumForVariableType value : values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Sources for the read-only parameters initial, increment and termination. With num, the
     * parameter name itself is the value. The other entries name a variable to look up.
     */
    enum EnumForParameterType {

        UNKNOWN("unknown", "未知"),

        NUMBER("num", "数字"),

        MSG("msg", "msg."),

        INST("inst", "inst."),

        FLOW("flow", "flow."),

        GLOBAL("global", "global.");


        private final String code;

        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumForParameterType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public static EnumForParameterType of(String code) {
            if (code != null) {
                for (EnumForParameterType value : values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Comparison codes for the counter loop. Each desc holds the matching Java operator symbol.
     */
    enum EnumForCounterOperatorType {

        UNKNOWN("unknown", "未知"),

        LT("lt", "<"),

        LTE("lte", "<="),

        GT("gt", ">"),

        GTE("gte", ">="),

        /**
         * With eq, the loop continues only while the counter equals termination. Initial 0,
         * termination 0 and increment 1 give counter 0 with looping true, then counter 1 with
         * looping false, so the body runs once.
         */
        EQ("eq", "==");


        private final String code;

        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumForCounterOperatorType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public static EnumForCounterOperatorType of(String code) {
            if (code != null) {
                for (EnumForCounterOperatorType value : values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Commons MapUtils getters return null for a missing settings map or missing keys. Every loop
     * setting therefore ends up either null or the configured string.
     */
    public RuleEngineForNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        // The nested settings object. Every field below is read from it, not from the top-level
        // node map.
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.forType = MapUtils.getString(settings, "forType");

        // --- base
        this.reset = MapUtils.getBooleanValue(settings, "reset", false);
        // --- base

        // --- counter
        this.counterType = MapUtils.getString(settings, "counterType");
        this.counter = MapUtils.getString(settings, "counter");
        this.initialType = MapUtils.getString(settings, "initialType");
        this.initial = MapUtils.getString(settings, "initial");
        this.operator = MapUtils.getString(settings, "operator");
        this.incrementType = MapUtils.getString(settings, "incrementType");
        this.increment = MapUtils.getString(settings, "increment");
        this.terminationType = MapUtils.getString(settings, "terminationType");
        this.termination = MapUtils.getString(settings, "termination");
        // --- counter

        // --- array
        this.index = MapUtils.getString(settings, "index");
        this.indexType = MapUtils.getString(settings, "indexType");
        this.array = MapUtils.getString(settings, "array");
        this.arrayType = MapUtils.getString(settings, "arrayType");
        // --- array

        // --- map
        this.key = MapUtils.getString(settings, "key");
        this.keyType = MapUtils.getString(settings, "keyType");
        this.map = MapUtils.getString(settings, "map");
        this.mapType = MapUtils.getString(settings, "mapType");
        // --- map

    }

    /**
     * Delegates only; this node adds nothing at init time.
     */
    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    /**
     * An inactive node logs and skips super.start(). onMessage also checks getActive(), so such a
     * node ignores messages as well.
     */
    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("规则引擎【{}({})】节点【{}({})】未激活", getFlowName(), getFlowId(), getName(), getId());
            return;
        }
        super.start();
    }

    /**
     * The flag is set before super.stop(). The while loop in onMessage checks it before each pass,
     * so at most the current pass finishes.
     */
    @Override
    public void stop() {
        isStop = true;
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * Inactive nodes drop messages without any log record or downstream dispatch.
     */
    @Override
    public void onMessage(Message message) {
        if (!getActive()) {
            return;
        }
        // exeInstanceMap belongs to the execute instance. It is written here only when this node
        // ends the flow or fails.
        RuntimeContext context = getRuntimeContext();
        Meta meta = context.getMeta();
        Map<String, Object> exeInstanceMap = context.getExeInstanceMap();

        // 设置当前节点
        context.setCurrentNode(this);

        // 定义日志表
        final RecordSet exeLogRs = meta.get(
                "iiot_ruleengine_execute_log"
        );
        // 定义实例表
        final RecordSet exeInstanceRs = meta.get(
                "iiot_ruleengine_execute_instance"
        );

        // isStop is checked before the first pass too, so a stopped node processes nothing even
        // for a fresh message.
        while (!isStop) {
            try {
                // Built anew on every pass, so each loop iteration writes its own execute-log row.
                final Map<String, Object> exeLogMap = new HashMap<>();
                exeLogMap.put("rule_engine_current_version_id", getFlowCurrentVersionId());
                exeLogMap.put("rule_engine_id", getFlowId());
                exeLogMap.put("rule_engine_name", getFlowName());
                exeLogMap.put("rule_engine_node_id", getId());
                exeLogMap.put("rule_engine_node_name", getName());
                exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());
                // Taken before processMessage, so the logged duration covers only the loop step
                // and not the downstream dispatch.
                final Date dateNodeExeStartTime = new Date();
                exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));
                // Declared outside the inner try so the failure branch can still log whatever
                // output exists. Because processMessage either returns or throws, it is always
                // null in that branch.
                Message newMessage = null;
                try {
                    // 处理消息
                    newMessage = this.processMessage(message);
                    // Success means only that processMessage returned. A null result, such as a
                    // failed type check, is still logged as succeeded.
                    exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                    final Date dateNodeExeEndTime = new Date();
                    exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                    // Millisecond difference between the two timestamps taken around
                    // processMessage.
                    final Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                    exeLogMap.put("execute_spend_millis", duration.toMillis());
                    exeLogMap.put("content", String.format("节点【%s】执行【成功】", getName()));
                    exeLogMap.put("error_message", "success");
                    // Both message strings pass through CommonUtils.substr before storage. A null
                    // message or result is stored as "{}".
                    exeLogMap.put("message_in", message != null ? CommonUtils.substr(message.format()) : "{}");
                    exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(newMessage.format()) : "{}");
                    exeLogRs.create(exeLogMap);
                } catch (Exception e) {
                    // The failure log carries the same fields as the success log. The only
                    // differences are the status, the content text and the exception message in
                    // error_message.
                    exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                    final Date dateNodeExeEndTime = new Date();
                    exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                    final Duration duration = Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                    exeLogMap.put("execute_spend_millis", duration.toMillis());
                    exeLogMap.put("content", String.format("节点【%s】执行【失败】", getName()));
                    exeLogMap.put("error_message", CommonUtils.substr(e.getMessage()));
                    exeLogMap.put("message_in", message != null ? CommonUtils.substr(message.format()) : "{}");
                    exeLogMap.put("message_out", newMessage != null ? CommonUtils.substr(newMessage.format()) : "{}");
                    exeLogRs.create(exeLogMap);
                    // handleNodeException reports the failure against this node first. The rethrow
                    // then sends control to the outer catch, which marks the whole execute
                    // instance failed.
                    handleNodeException(this, e, message);
                    throw new MessageProcessException(String.format("规则引擎【%s(%s)】节点【%s(%s)】处理消息【%s】发生异常",
                            getFlowName(), getFlowId(), getName(), getId(), message), e);
                }
                // 完成处理
                complete(newMessage);

                // A null result means a type check, an unsupported setting or a null input stopped
                // the loop; the instance's loop flag is dropped and nothing is dispatched.
                if (newMessage == null) {
                    // 删除 isLoop
                    INST_ID_2_IS_LOOP_MAP.remove(message.getRuleEngineExeInstanceId());
                } else {
                    // 分发消息
                    final List<List<AbsNode>> wireNodesList = this.getWires();
                    // Checks for any wired output at all. With none, the else branch treats this
                    // node as the last one in the flow.
                    if (CollectionUtils.isNotEmpty(wireNodesList)) {
                        // The loop flag is written by processCounter/Array/Map for this execute
                        // instance before they return a message; it is unboxed here, so a null
                        // entry would throw NullPointerException and fall to the outer catch.
                        boolean isLoop = INST_ID_2_IS_LOOP_MAP.get(message.getRuleEngineExeInstanceId());
                        // true comes from the comparison in processForCounter, from index below
                        // size in processForArray, or from an unvisited key in processForMap.
                        if (isLoop) {
                            // While looping, output 1 is the loop body and output 0 is the exit
                            // path. With only one output wired, the body is skipped and the loop
                            // simply advances on this node.
                            if (wireNodesList.size() >= 2) {
                                // Output 1 is only reached while looping. On the final pass the
                                // message goes to output 0 instead.
                                List<AbsNode> wireNodes = wireNodesList.get(1);
                                if (CollectionUtils.isEmpty(wireNodes)) {
                                    // An empty body output feeds the message straight back into
                                    // this node recursively, so every iteration adds a stack
                                    // frame.
                                    onMessage(newMessage);
                                    // The recursive call has already logged, dispatched and
                                    // cleaned up the whole remaining loop. This frame must
                                    // therefore not go on to the message swap and run another
                                    // pass.
                                    return;
                                } else {
                                    // Every body node receives the same newMessage instance. An
                                    // exception in one node is logged and reported, and the
                                    // remaining nodes still run.
                                    for (AbsNode wireNode : wireNodes) {
                                        try {
                                            wireNode.onMessage(newMessage);
                                        } catch (Exception e) {
                                            LOGGER.error("规则引擎【{}({})】节点【{}({})】给下游节点【{}({})】发送消息【{}】产生异常",
                                                    getFlowName(), getFlowId(), getName(), getId(),
                                                    wireNode.getName(), wireNode.getId(),
                                                    newMessage.format(), e);
                                            // A body node's failure is attributed to that node,
                                            // not to the For node. The loop carries on to the next
                                            // pass afterwards.
                                            handleNodeException(wireNode, e, newMessage);
                                        }
                                    }
                                }
                            }
                            // The next pass starts from the incoming message, not the body's
                            // output. Only a msg-scoped loop variable has to be copied forward
                            // from newMessage; flow, inst and global variables already live in the
                            // shared context.
                            final Message messageCloned = message.clone();
                            // Re-derived from forType here because only the variable of the active
                            // loop kind needs copying.
                            final EnumForType enumForType = EnumForType.of(forType);
                            switch (enumForType) {
                                case FOR_COUNTER_LOOP: {
                                    final EnumForVariableType enumForCounterType = EnumForVariableType.of(counterType);
                                    if (EnumForVariableType.MSG.equals(enumForCounterType)) {
                                        // counter
                                        final Object objCounterValue = parseForVariableValue(newMessage, counterType, counter);
                                        // Example with counter msg.i: the first pass reads i as
                                        // null, so processForCounter puts i=0 on newMessage.
                                        // Copying it here gives the next pass i=0, which it raises
                                        // to 1 with increment 1. Without the copy, i would read as
                                        // null on every pass.
                                        setForVariableValue(messageCloned, counterType, counter, objCounterValue);
                                    }
                                    break;
                                }
                                case FOR_ARRAY_LOOP: {
                                    final EnumForVariableType enumForIndexType = EnumForVariableType.of(indexType);
                                    if (EnumForVariableType.MSG.equals(enumForIndexType)) {
                                        final Object objIndexValue = parseForVariableValue(newMessage, indexType, index);
                                        // Same hand-off as the counter. Without it, a msg-scoped
                                        // index would restart at 0 on every pass and the loop
                                        // would never reach the end of the array.
                                        setForVariableValue(messageCloned, indexType, index, objIndexValue);
                                    }
                                    break;
                                }
                                case FOR_MAP_LOOP: {
                                    final EnumForVariableType enumForKeyType = EnumForVariableType.of(keyType);
                                    if (EnumForVariableType.MSG.equals(enumForKeyType)) {
                                        final Object objKeyValue = parseForVariableValue(newMessage, keyType, key);
                                        // The key list is carried forward so the next pass can
                                        // skip the keys already visited.
                                        setForVariableValue(messageCloned, keyType, key, objKeyValue);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Swapping the message and continuing runs the next iteration inside
                            // the same while loop, so iteration here does not add stack frames.
                            message = messageCloned;
                            // Jumps back to the isStop check, so stop() can end the loop between
                            // iterations.
                            continue;
                        } else {
                            // The exit path (output 0) runs whenever at least one output exists.
                            if (wireNodesList.size() >= 1) {
                                // The exit path gets the final-pass message, whose payload is the
                                // last element or entry as set by processForArray or
                                // processForMap.
                                List<AbsNode> wireNodes = wireNodesList.get(0);
                                for (AbsNode wireNode : wireNodes) {
                                    try {
                                        wireNode.onMessage(newMessage);
                                    } catch (Exception e) {
                                        LOGGER.error("规则引擎【{}({})】节点【{}({})】给下游节点【{}({})】发送消息【{}】产生异常",
                                                getFlowName(), getFlowId(), getName(), getId(),
                                                wireNode.getName(), wireNode.getId(),
                                                newMessage.format(), e);
                                        handleNodeException(wireNode, e, newMessage);
                                    }
                                }
                            }
                            // 删除 isLoop
                            INST_ID_2_IS_LOOP_MAP.remove(message.getRuleEngineExeInstanceId());
                        }
                    } else {
                        // With no outputs wired at all, this node is the end of the flow, so it
                        // writes the execute-instance record itself.
                        exeInstanceMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                        // The instance start time is parsed back from its stored string. The total
                        // duration therefore covers the whole flow run, not just this node.
                        final String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                        final Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                        final Date dateInstanceExeEndTime = new Date();
                        exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                        final Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                        exeInstanceMap.put("execute_spend_millis", duration.toMillis());
                        // The final message is the flow's recorded output. This is the message
                        // from the last, non-looping pass.
                        exeInstanceMap.put("execute_output", CommonUtils.substr(newMessage.format()));
                        // Written only here and in the failure branch. When downstream nodes
                        // exist, this node writes no instance record itself.
                        exeInstanceRs.create(exeInstanceMap);
                        // 删除 isLoop
                        INST_ID_2_IS_LOOP_MAP.remove(message.getRuleEngineExeInstanceId());
                    }
                }
            } catch (Exception e) {
                // Any failure, including the MessageProcessException thrown above, lands here: the
                // instance is recorded as failed and its loop flag is removed, so the map does not
                // keep stale entries.
                LOGGER.error("规则引擎【{}({})】节点【{}({})】处理消息【{}】异常", getFlowName(), getFlowId(), getName(), getId(), message.format(), e);
                // Guards the lookup result. If the record set is null, the failure is still logged
                // above and the loop flag is still removed below.
                if (exeInstanceRs != null) {
                    exeInstanceMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                    final String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                    final Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                    final Date dateInstanceExeEndTime = new Date();
                    exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                    final Duration duration = Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                    exeInstanceMap.put("execute_spend_millis", duration.toMillis());
                    // No output is recorded on failure, even when a result was produced before the
                    // failure.
                    exeInstanceMap.put("execute_output", "{}");
                    exeInstanceRs.create(exeInstanceMap);
                }
                // 删除 isLoop
                INST_ID_2_IS_LOOP_MAP.remove(message.getRuleEngineExeInstanceId());
            }
            // Every path except the loop continue leaves here, so the while runs more than once
            // only for iterations, and stop() can end it between passes.
            break;
        }
    }

    /**
     * A null input yields null, which onMessage treats as a stopped loop and clears the flag for
     * the instance.
     */
    @Override
    public Message processMessage(Message message) {
        if (message == null) {
            return null;
        }
        EnumForType enumForType = EnumForType.of(forType);
        switch (enumForType) {
            case FOR_COUNTER_LOOP:
                return processForCounter(message);
            case FOR_ARRAY_LOOP:
                return processForArray(message);
            case FOR_MAP_LOOP:
                return processForMap(message);
            default:
                // Also reached for UNKNOWN. An error message is sent to the printer channel before
                // returning null.
                LOGGER.error("规则引擎【{}】节点【{}】For循环类型【{}】暂未支持", getFlowName(), getName(), forType);
                String errName = "UnsupportedForTypeError";
                String errInfo = String.format("For循环类型【%s】暂未支持", forType);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                return null;
        }
    }

    /**
     * Counter loop: the first pass, when the counter is null, seeds it with initial; later passes
     * add increment. The counter is then compared with termination. Example: initial 0, increment
     * 1, lt 3 gives counters 0,1,2 with looping true, then 3 with looping false.
     */
    private Message processForCounter(Message message) {
        // On the first pass of a fresh run this reads null, which selects the initial-value branch
        // below.
        final Object objCounterValue = parseForVariableValue(message, counterType, counter);
        final boolean isForCounterDataTypeOk = isNullOrIntDataType(objCounterValue, counterType, counter);
        if (!isForCounterDataTypeOk) {
            return null;
        }
        // Replaced in both branches, so the 0 here is never the starting value.
        int counterValue = 0;
        if (objCounterValue == null) {
            // Integer.MAX_VALUE is the fallback only when the parameter type is unsupported; a
            // failed parse still returns null, which isIntDataType rejects.
            final Object objInitValue = parseForParameterValue(message, initialType, initial, Integer.MAX_VALUE);
            final boolean isInitDataTypeOk = isIntDataType(objInitValue, initialType, initial);
            if (!isInitDataTypeOk) {
                return null;
            }
            // Long values pass the type check, but this parse throws NumberFormatException if they
            // fall outside the int range.
            counterValue = Integer.parseInt(String.valueOf(objInitValue));
        } else {
            // The stored counter passed isNullOrIntDataType, so it is an Integer or a Long and its
            // string form parses as an int if it fits.
            counterValue = Integer.parseInt(String.valueOf(objCounterValue));
            final Object objIncrementValue = parseForParameterValue(message, incrementType, increment, Integer.MAX_VALUE);
            final boolean isIncrementDataTypeOk = isIntDataType(objIncrementValue, incrementType, increment);
            if (!isIncrementDataTypeOk) {
                return null;
            }
            // Plain int addition, so a counter near Integer.MAX_VALUE wraps around to a negative
            // value.
            counterValue += Integer.parseInt(String.valueOf(objIncrementValue));
        }
        boolean isLoop = false;
        // Unlike initial and increment, an unsupported termination type falls back to 0. With lt
        // and a positive counter the loop then ends at once.
        final Object objTerminationValue = parseForParameterValue(message, terminationType, termination, 0);
        final boolean isTerminationDataTypeOk = isIntDataType(objTerminationValue, terminationType, termination);
        if (!isTerminationDataTypeOk) {
            return null;
        }
        final int terminationValue = Integer.parseInt(String.valueOf(objTerminationValue));
        // The operator is checked after the counter has been computed. An unsupported operator
        // therefore leaves the stored counter unchanged, because the write happens only below.
        final EnumForCounterOperatorType enumForOperatorType = EnumForCounterOperatorType.of(operator);
        switch (enumForOperatorType) {
            case LT:
                isLoop = counterValue < terminationValue;
                break;
            case LTE:
                isLoop = counterValue <= terminationValue;
                break;
            case GT:
                isLoop = counterValue > terminationValue;
                break;
            case GTE:
                isLoop = counterValue >= terminationValue;
                break;
            case EQ:
                isLoop = counterValue == terminationValue;
                break;
            default:
                LOGGER.error("规则引擎【{}】节点【{}】操作符参数【{}】暂未支持", getFlowName(), getName(), operator);
                String errName = "UnsupportedOperationError";
                String errInfo = String.format("操作符参数【%s】暂未支持", operator);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                return null;
        }
        // With reset, the final non-looping pass clears the counter to null, so the next run of
        // the flow starts again from initial.
        final Object objCounterValueCopy = (!isLoop && reset) ? null : counterValue;
        // The input message is left unchanged. For flow, inst or global scope, setForVariableValue
        // writes the shared context directly, so the new counter is visible before newMessage is
        // even returned.
        final Message newMessage = message.clone();
                setForVariableValue(newMessage, counterType, counter, objCounterValueCopy);
        // Stored for both outcomes, because onMessage unboxes this entry on every non-null result
        // that has outputs wired.
        INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), isLoop);
        return newMessage;
    }

    /**
     * Array loop: the index is null on the first pass, giving 0, and each later pass adds 1.
     * Example: for [a,b], passes give index 0 with a, index 1 with b, then index 2 with looping
     * false.
     */
    private Message processForArray(Message message) {
        List<Object> arrayValueList = null;
        final Object objArrayValue = parseForVariableValue(message, arrayType, array);
        // instanceof is false for null, so a missing array variable is reported as "not an array"
        // as well.
        if (!(objArrayValue instanceof List)) {
                LOGGER.error("规则引擎【{}】节点【{}】参数【{}.{}】非数组类型",
                    getFlowName(), getName(), arrayType, array);
            String errName = "ReferenceError";
            String errMessage = String.format("参数【%s.%s】非数组类型", arrayType, array);
            String errStack = null;
            try {
                // This cast is only there to capture a stack trace for the error report. It never
                // throws for null, and because of erasure it does not check element types either.
                arrayValueList = (List<Object>) objArrayValue;
            } catch (Exception e) {
                errStack = ExceptionUtils.getStackTrace(e);
            }
            final Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return null;
        }
        // The clone is made before the empty check, so even an empty array returns a message and
        // takes the exit path.
        final Message newMessage = message.clone();
        arrayValueList = (List<Object>) objArrayValue;
        // An empty array exits at once without touching the index, and the payload is left
        // unchanged.
        if (CollectionUtils.isEmpty(arrayValueList)) {
            INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), false);
            return newMessage;
        }
        // Read after the array check. A non-integer index is reported only when the array itself
        // is valid.
        final Object objIndexValue = parseForVariableValue(message, indexType, index);
        final boolean isForCounterDataTypeOk = isNullOrIntDataType(objIndexValue, indexType, index);
        if (!isForCounterDataTypeOk) {
            return null;
        }
        // Example: a stored index of 1 gives 2. A null index gives 0, so the first element is
        // visited first.
        final int indexValue = objIndexValue == null ? 0 : Integer.parseInt(String.valueOf(objIndexValue)) + 1;
        // Example: a size of 3 loops for indexes 0, 1 and 2, and index 3 exits.
        final boolean isLoop = arrayValueList.size() > indexValue;
        // Without reset, the stored index stays at size, one past the last element. A later run
        // over the same variable then exits at once, because the next index is larger still.
        final Object objIndexValueCopy = (!isLoop && reset) ? null : indexValue;
        setForVariableValue(newMessage, indexType, index, objIndexValueCopy);
        INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), isLoop);
        if (isLoop) {
            final Object currentArrayValue = arrayValueList.get(indexValue);
            // The payload's data-type tag is derived from the element's own Java value, so
            // mixed-type lists get a matching tag on each pass.
            final EnumHashFieldDataType enumPayloadType = ValueParseUtils.parseValueTypeFromObjValue(currentArrayValue);
            newMessage.setValue("payload", EnumDataType.of(enumPayloadType.getCode()), currentArrayValue);
        } else {
            // On exit the payload is the last element again, not a new value.
            final Object currentArrayValue = arrayValueList.get(arrayValueList.size() - 1);
            final EnumHashFieldDataType enumPayloadType = ValueParseUtils.parseValueTypeFromObjValue(currentArrayValue);
            newMessage.setValue("payload", EnumDataType.of(enumPayloadType.getCode()), currentArrayValue);
        }
        return newMessage;
    }

    /**
     * Map loop: the key variable holds the list of keys already visited. Each pass picks the first
     * key not yet in the list, and the map's iteration order decides the order of the pass.
     */
    private Message processForMap(Message message) {
        Map<String, Object> mapValue = null;

        // The map is re-read on every pass. Keys added during the walk are picked up, and a key
        // removed before it is reached is simply never visited.
        final Object objMapValue = parseForVariableValue(message, mapType, map);
        if (!(objMapValue instanceof Map)) {
            LOGGER.error("规则引擎【{}】节点【{}】参数【{}.{}】非字典类型",
                    getFlowName(), getName(), mapType, map);
            String errName = "ReferenceError";
            String errMessage = String.format("参数【%s.%s】非字典类型", mapType, map);
            String errStack = null;
            try {
                mapValue = (Map<String, Object>) objMapValue;
            } catch (Exception e) {
                errStack = ExceptionUtils.getStackTrace(e);
            }
            final Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return null;
        }
        // As in the array loop, the clone is made before the empty check, so an empty map exits
        // with the payload unchanged.
        final Message newMessage = message.clone();
        mapValue = (Map<String, Object>) objMapValue;
        if (MapUtils.isEmpty(mapValue)) {
            INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), false);
            return newMessage;
        }

        List<String> keyValueList = null;
        // Read after the map check, and only when the map has entries.
        final Object objKeyValue = parseForVariableValue(message, keyType, key);
        // A null key list starts a new walk. An existing empty list fails isStrList and is
        // reported as an error, so only null can begin a walk.
        if (objKeyValue == null) {
            keyValueList = new ArrayList<>();
        } else if (!isStrList(objKeyValue)) {
            LOGGER.error("规则引擎【{}】节点【{}】参数【{}.{}】非字符串列表类型",
                    getFlowName(), getName(), keyType, key);
            String errName = "ReferenceError";
            String errMessage = String.format("参数【%s.%s】非字符串列表类型", keyType, key);
            String errStack = null;
            try {
                keyValueList = (List<String>) objKeyValue;
            } catch (Exception e) {
                errStack = ExceptionUtils.getStackTrace(e);
            }
            final Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return null;
        } else {
            keyValueList = (List<String>) objKeyValue;
        }

        String currentKey = null;
        Set<String> keys = mapValue.keySet();
        // Each pass scans the keys and calls contains on the visited list, so one pass costs keys
        // times visited comparisons.
        for (String k : keys) {
            if (!keyValueList.contains(k)) {
                currentKey = k;
                // The list is changed in place, so a list held in a shared variable grows even
                // before it is written back.
                keyValueList.add(currentKey);
                break;
            }
        }

        // false only when every current key is already in the list.
        final boolean isLoop = currentKey != null;

        // Without reset, the full key list stays stored. A later run over the same map then exits
        // on its first pass.
        final List<String> keyValueListCopy = (!isLoop && reset) ? null : keyValueList;
        setForVariableValue(newMessage, keyType, key, keyValueListCopy);
        INST_ID_2_IS_LOOP_MAP.put(message.getRuleEngineExeInstanceId(), isLoop);
        if (isLoop) {
            // The payload holds a single entry, key and value. Example: for {a:1, b:2} with a
            // visited first, the payload is {a:1} and the list becomes [a].
            final Map<String, Object> currentKeyValueMap = new HashMap<>();
            currentKeyValueMap.put(currentKey, mapValue.get(currentKey));
            newMessage.setValue("payload", EnumDataType.JSON, currentKeyValueMap);
        } else {
            final Map<String, Object> currentKeyValueMap = new HashMap<>();
            // On exit the list always holds every key, because a non-empty map with no unvisited
            // key means all keys were added; so the last entry exists.
            final String keyLast = keyValueList.get(keyValueList.size() - 1);
            // The exit payload repeats the entry of the last-visited key, mirroring the array
            // loop's last-element payload.
            currentKeyValueMap.put(keyLast, mapValue.get(keyLast));
            newMessage.setValue("payload", EnumDataType.JSON, currentKeyValueMap);
        }
        return newMessage;
    }

    /**
     * Reads a loop variable, without the '.'-to-':' key mapping that parameters use. An
     * unsupported type returns Integer.MAX_VALUE after reporting the error, and that value passes
     * the integer checks.
     */
    private Object parseForVariableValue(Message message, String variableType, String variableName) {
        final RuntimeContext context = getRuntimeContext();
        final EnumForVariableType enumForVariableType = EnumForVariableType.of(variableType);
        switch (enumForVariableType) {
            case MSG:
                // msg variables are looked up by their plain name on the message passed in, which
                // for later passes is the clone prepared by onMessage.
                return message.getValue(variableName);
            case GLOBAL:
                return context.getGlobalSharedVar(variableName);
            case FLOW:
                return context.getFlowSharedVar(variableName);
            case INST:
                return context.getInstSharedVar(variableName);
            default:
                LOGGER.error("规则引擎【{}】节点【{}】变量【{}】数据类型【{}】暂未支持，将使用默认值【{}】", getFlowName(), getName(), variableName, variableType, Integer.MAX_VALUE);
                String errName = "UnsupportedVariableTypeError";
                String errInfo = String.format("变量类型【%s.】暂未支持", variableType);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Writes a loop variable into the scope given by variableType. For msg, the type tag is
     * derived from the value, and the write affects only the message passed in. The other scopes
     * write the shared context, so the value outlives this message.
     */
    private void setForVariableValue(Message message, String variableType, String variableName, Object variableValue) {
        final RuntimeContext context = getRuntimeContext();
        final EnumForVariableType enumForVariableType = EnumForVariableType.of(variableType);
        switch (enumForVariableType) {
            case MSG:
                final EnumHashFieldDataType enumHashFieldDataType = ValueParseUtils.parseValueTypeFromObjValue(variableValue);
                final EnumDataType valueDataType = EnumDataType.of(enumHashFieldDataType.getCode());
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
            // Nothing is stored for an unsupported scope. The error is reported and the method
            // returns normally.
            default:
                LOGGER.error("规则引擎【{}】节点【{}】变量【{}】数据类型【{}】暂未支持", getFlowName(), getName(), variableName, variableType);
                String errName = "UnsupportedVariableTypeError";
                String errInfo = String.format("变量类型【%s.】暂未支持", variableType);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                break;
        }
    }

    /**
     * Returns null if parsing throws, for example on a non-numeric NUMBER literal or a null name.
     * Dotted names of shared variables are looked up with ':' in place of '.'.
     */
    private Object parseForParameterValue(Message message, String parameterType, String parameterName, Integer defaultValue) {
        Object objParameterValue = null;
        try {
            final RuntimeContext context = getRuntimeContext();
            final EnumForParameterType enumForParameterType = EnumForParameterType.of(parameterType);
            switch (enumForParameterType) {
                case NUMBER:
                    // The setting text is the value: "10" becomes 10, while "1.5" or null throws,
                    // is caught below and yields null.
                    objParameterValue = Integer.parseInt(parameterName);
                    break;
                case MSG:
                    objParameterValue = message.getValue(parameterName);
                    break;
                case GLOBAL:
                    // Example: "a.b" is looked up as "a:b". A null name throws here and also
                    // yields null.
                    final String newGlobalKey = parameterName.replace(".", ":");
                    objParameterValue = context.getGlobalSharedVar(newGlobalKey);
                    break;
                case FLOW:
                    final String newFlowKey = parameterName.replace(".", ":");
                    objParameterValue = context.getFlowSharedVar(newFlowKey);
                    break;
                case INST:
                    final String newInstKey = parameterName.replace(".", ":");
                    objParameterValue = context.getInstSharedVar(newInstKey);
                    break;
                default:
                    LOGGER.error("规则引擎【{}】节点【{}】参数【{}】数据类型【{}】暂未支持，将使用默认值【{}】", getFlowName(), getName(), parameterName, parameterType, defaultValue);
                    String errName = "UnsupportedParameterTypeError";
                    String errInfo = String.format("参数类型【%s.】暂未支持", parameterType);
                    Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                    PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                    // The only case that uses the caller's default: Integer.MAX_VALUE for initial
                    // and increment, 0 for termination.
                    objParameterValue = (Object) defaultValue;
                    break;
            }
            return objParameterValue;
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】节点【{}】解析参数【{}.{}】失败", getFlowName(), getName(), parameterType, parameterName);
        }
        return objParameterValue;
    }

    /**
     * A null value is accepted here because it marks a loop variable that has not been initialised
     * yet.
     */
    private boolean isNullOrIntDataType(Object objValue, String variableType, String variableName) {
        if (objValue == null || objValue instanceof Integer || objValue instanceof Long) {
            return true;
        }
        LOGGER.error("规则引擎【{}】节点【{}】参数【{}.{}】非整数类型", getFlowName(), getName(), variableType, variableName);
        String errName = "ReferenceError";
        String errMessage = String.format("参数【%s.%s】非整数类型", variableType, variableName);
        String errStack = null;
        try {
            // Parsed only to capture a stack trace for the report. For the String "5" the parse
            // succeeds, so the reported stack is null.
            Integer.parseInt(String.valueOf(objValue));
        } catch (Exception e) {
            errStack = ExceptionUtils.getStackTrace(e);
        }
        final Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
        PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
        return false;
    }

    /**
     * Same as isNullOrIntDataType except that null is rejected. String.valueOf(null) is "null",
     * whose parse fails, so a stack trace is attached.
     */
    private boolean isIntDataType(Object objValue, String variableType, String variableName) {
        if (objValue instanceof Integer || objValue instanceof Long) {
            return true;
        }
        LOGGER.error("规则引擎【{}】节点【{}】参数【{}.{}】非整数类型", getFlowName(), getName(), variableType, variableName);
        String errName = "ReferenceError";
        String errMessage = String.format("参数【%s.%s】非整数类型", variableType, variableName);
        String errStack = null;
        try {
            Integer.parseInt(String.valueOf(objValue));
        } catch (Exception e) {
            errStack = ExceptionUtils.getStackTrace(e);
        }
        final Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
        PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
        return false;
    }

    /**
     * A null value, a non-List value, an empty list or any element that is not a String all give
     * false.
     */
    public boolean isStrList(Object objValue) {
        if (objValue == null) {
            return false;
        }
        if (!(objValue instanceof List)) {
            return false;
        }
        List<?> list = (List<?>) objValue; // 确保是 List 类型
        if (list.isEmpty()) {
            return false; // 空列表返回 false
        }
        // The elements are tested for type only. Duplicate keys or keys absent from the map are
        // not detected here.
        return list.stream().allMatch(item -> item instanceof String);
    }

}
