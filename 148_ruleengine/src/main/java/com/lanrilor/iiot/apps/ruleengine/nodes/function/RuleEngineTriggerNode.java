/*
 * Implements a trigger node that, for each message, can send an op1 value to its first output at
 * once and, after a delay, an op2 value or the newest cached message to its first or second
 * output; a negative duration makes it repeat op1 at a fixed rate instead. Messages are grouped by
 * a topic key into timer states held in static concurrent maps keyed by flow and node id, so every
 * instance of the same node shares them across flow versions. onMessage drives a small per-topic
 * state machine (idle, fired with zero delay, waiting, looping) and hands delayed work to one
 * shared scheduler whose tasks read and clear that same state. start must register the node before
 * op1 or op2 messages can be built, because both builders look up that registration and throw
 * without it; stop cancels timers and drops caches. Handled messages on an active node also
 * produce an execution log record, and an instance record when the op1 output has no wired nodes.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PrinterUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1、主题级别，是指每次消息带了主题，用这个主题作为key，不同的主题分别计时
 * 2、无限触发：延时配置为负数时，按该间隔无限触发
 */
@SuppressWarnings("ALL")
public class RuleEngineTriggerNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineTriggerNode.class);

    /**
     * Chooses how messages are grouped for timing: "topic" keys each state by the message's
     * configured topic property, while "all" and any unrecognised code put every message under the
     * shared key "_none".
     */
    enum EnumByTopic {
        UNKNOWN("unknown", "未知"),
        ALL("all", "所有消息"),
        TOPIC("topic", "每个msg.topic");
        private final String code;
        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumByTopic(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Matches the code exactly and case-sensitively; a null or unmatched code gives UNKNOWN
         * rather than an exception, so a bad setting falls back to a default instead of failing
         * construction.
         */
        public static EnumByTopic of(String code) {
            if (code != null) {
                for (EnumByTopic value : EnumByTopic.values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Unit codes for the configured duration; the constructor converts s, min and hr to
     * milliseconds and leaves ms and UNKNOWN unscaled.
     */
    enum EnumUnits {
        UNKNOWN("unknown", "未知"),
        MS("ms", "毫秒"),
        S("s", "秒"),
        MIN("min", "分钟"),
        HR("hr", "小时");
        private final String code;
        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumUnits(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Same exact lookup as for the topic mode; UNKNOWN here makes the constructor take the
         * duration as milliseconds.
         */
        public static EnumUnits of(String code) {
            if (code != null) {
                for (EnumUnits value : EnumUnits.values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Kinds of value op1 can hold. makeMessageByOp1 turns each into a payload; onMessage builds no
     * op1 message up front for "pay" and "nul", and never forwards one for "nul" or UNKNOWN.
     */
    enum EnumOp1Type {
        UNKNOWN("unknown", "未知"),
        GLOBAL_SHARED_VAR("global", "全局共享变量引用"),
        FLOW_SHARED_VAR("flow", "流程共享变量引用"),
        INST_SHARED_VAR("inst", "实例共享变量引用"),
        TEXT("str", "文本"),
        NUMBER("num", "数字"),
        BOOLEAN("bool", "布尔值"),
        JSON("json", "JSON"),
        BINARY("bin", "二进制流"),
        DATE("date", "时间戳"),
        ENV_SHARED_VAR("env", "环境变量引用"),
        PAYLOAD("pay", "现有信息对象"),
        NULL("nul", "无");
        private final String code;
        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumOp1Type(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * UNKNOWN from here is excluded both from starting a loop and from the immediate op1 send
         * in onMessage.
         */
        public static EnumOp1Type of(String code) {
            if (code != null) {
                for (EnumOp1Type value : EnumOp1Type.values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Kinds of value op2 can hold, adding "payl" for the most recent message seen on the topic.
     * With "nul" or UNKNOWN the delayed timer emits nothing and only clears the topic state.
     */
    enum EnumOp2Type {
        UNKNOWN("unknown", "未知"),
        GLOBAL_SHARED_VAR("global", "全局共享变量引用"),
        FLOW_SHARED_VAR("flow", "流程共享变量引用"),
        INST_SHARED_VAR("inst", "实例共享变量引用"),
        TEXT("str", "文本"),
        NUMBER("num", "数字"),
        BOOLEAN("bool", "布尔值"),
        JSON("json", "JSON"),
        BINARY("bin", "二进制流"),
        DATE("date", "时间戳"),
        ENV_SHARED_VAR("env", "环境变量引用"),
        PAYLOAD("pay", "原始信息对象"),
        LATEST_PAYLOAD("payl", "最新信息对象"),
        NULL("nul", "无");
        private final String code;
        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumOp2Type(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * An unmatched op2type yields UNKNOWN, which the delayed tasks treat the same as NULL.
         */
        public static EnumOp2Type of(String code) {
            if (code != null) {
                for (EnumOp2Type value : EnumOp2Type.values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Per-topic timer states, keyed first by flow:node without the version and then by topic key
     * such as "_none"; static, so every instance and every scheduler thread in the JVM reads and
     * clears the same entries.
     */
    private static final Map<String, Map<String, TopicState>> flowIdNodeId2Topics = new ConcurrentHashMap<>();
    /**
     * Latest message per topic for op2type "payl", keyed the same way; filled in onMessage, read
     * by makeMessageByOp2 and the waiting task, and emptied when that task fires or the node
     * stops.
     */
    private static final Map<String, Map<String, Message>> flowIdNodeId2CachedPayload = new ConcurrentHashMap<>();
    /**
     * Started nodes by flow:version:node; makeMessageByOp1 and makeMessageByOp2 refuse to build
     * output when their own entry is absent.
     */
    private static final Map<String, RuleEngineTriggerNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();
    /**
     * Last started version for each flow:node, used by start to detect a version change.
     */
    private static final Map<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();

    private final String op1type;
    private final String op1;
    /**
     * Delay or loop period in milliseconds once the constructor finishes, never negative; 0 means
     * send op1 once and set no timer.
     */
    private long duration;
    private final String units;
    /**
     * When true, a message arriving after a zero-delay send or during a pending delay restarts the
     * timer instead of being ignored.
     */
    private boolean extend;
    /**
     * Lets msg.delay replace duration for one message; that value is taken as milliseconds, with
     * no unit conversion.
     */
    private final boolean overrideDelay;
    private final String op2type;
    private final String op2;
    /**
     * With 2, delayed op2 output and loop ticks go to the second wire group; op1 sent on arrival
     * always uses the first.
     */
    private final int outputs;
    /**
     * Payload value that resets the topic when it equals msg.payload; blank turns the comparison
     * off.
     */
    private final String reset;
    private final String bytopic;
    /**
     * Name of the message property whose value becomes the topic key in "topic" mode.
     */
    private final String topic;
    /**
     * Set only by a negative configured duration.
     */
    private boolean isLoop = false;

    /**
     * One pool of 60 threads shared by every trigger node in the JVM; all delayed op2 tasks and
     * loop ticks run here, not on the caller's thread, so the state they touch is read and written
     * concurrently.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(60);

    /**
     * Reads the settings once. Missing keys fall back: op1type to EnumDataType.TEXT's code,
     * op2type to "str", units to "ms", outputs to 1, bytopic to "all", the topic property name to
     * "topic", and reset to empty.
     */
    public RuleEngineTriggerNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        op1type = MapUtils.getString(settings, "op1type", EnumDataType.TEXT.getCode());
        op1 = MapUtils.getString(settings, "op1");
        extend = MapUtils.getBoolean(settings, "extend", false);
        // A missing duration reads as 0, which onMessage treats as sending op1 once with no timer.
        long oriDuration = MapUtils.getLongValue(settings, "duration");
        // A negative duration turns on endless repeating: -5 becomes a period of 5 units with
        // isLoop set and extend forced off, so the extend branch in onMessage, which also checks
        // !isLoop, is never taken.
        if (oriDuration < 0L) {
            isLoop = true;
            duration = Math.abs(oriDuration);
            extend = false;
        } else {
            this.duration = oriDuration;
        }
        units = MapUtils.getString(settings, "units", EnumUnits.MS.getCode());
        // Scaling is done in long arithmetic after the sign is removed, so -2 with "hr" gives 2 *
        // 60 * 60 * 1000 = 7200000 ms, and 3 with "min" gives 180000 ms.
        EnumUnits enumUnits = EnumUnits.of(this.units);
        if (EnumUnits.S.equals(enumUnits)) {
            duration = duration * 1000L;
        } else if (EnumUnits.MIN.equals(enumUnits)) {
            duration = duration * 60L * 1000L;
        } else if (EnumUnits.HR.equals(enumUnits)) {
            duration = duration * 60L * 60L * 1000L;
        }
        overrideDelay = MapUtils.getBooleanValue(settings, "overrideDelay", false);
        op2type = MapUtils.getString(settings, "op2type", EnumOp2Type.TEXT.getCode());
        op2 = MapUtils.getString(settings, "op2");
        outputs = MapUtils.getIntValue(settings, "outputs", 1);
        // An empty reset turns off the payload match in onMessage, leaving msg.reset as the only
        // way to reset a topic.
        reset = MapUtils.getString(settings, "reset", "");
        bytopic = MapUtils.getString(settings, "bytopic", EnumByTopic.ALL.getCode());
        topic = MapUtils.getString(settings, "topic", "topic");
    }

    /**
     * Adds nothing to the base initialisation; registration for message building happens in start.
     */
    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    /**
     * Registers this node under its current flow version so the message builders can find it.
     * Inactive nodes return before super.start and are not registered, and onMessage returns early
     * for them as well. Exceptions are logged and swallowed, so a failure before the puts leaves
     * the node unregistered.
     */
    @Override
    public void start() {
        // 节点是否被激活
        if (!getActive()) {
            LOGGER.info(
                    "规则引擎【{}】触发节点【{}】未激活",
                    getFlowName(),
                    getName());
            return;
        }
        super.start();
        try {
            // 检查记录的当前版本
            String shortKey = makeShortKey(getFlowId(), getId());
            String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
            String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
            // A null record means this flow:node starts for the first time; only a mismatch
            // against a recorded version leads to the removal.
            if (currenVersionId != null && !currenVersionId.equals(getFlowCurrentVersionId())) {
                flowIdNodeId2NodeMap.remove(fullKey);
            }
            // Version record and node entry are written after any removal, so the builders then
            // see this instance for the current version.
            flowIdNodeId2CurrentVersionIdMap.put(shortKey, getFlowCurrentVersionId());
            flowIdNodeId2NodeMap.put(fullKey, this);
            LOGGER.info(
                    "规则引擎【{}】触发节点【{}】启动成功",
                    getFlowName(),
                    getName()
            );
        } catch (Exception e) {
            LOGGER.error(
                    "规则引擎【{}】触发节点【{}】启动失败",
                    getFlowName(),
                    getName(),
                    e
            );
        }
    }

    /**
     * Cancels every topic timer of this flow:node, drops their cached latest messages and
     * unregisters the node. Because states are keyed without the version, this also stops timers
     * scheduled by an instance of another version of the same node.
     */
    @Override
    public void stop() {
        super.stop();
        // 节点停止时取消各主题的定时任务并清除缓存的消息
        try {
            String shortKey = makeShortKey(getFlowId(), getId());
            Map<String, TopicState> topicName2TopicStateMap = flowIdNodeId2Topics.get(shortKey);
            if (MapUtils.isNotEmpty(topicName2TopicStateMap)) {
                // clearState removes entries from this same map while it is iterated; a
                // ConcurrentHashMap key view allows that without a
                // ConcurrentModificationException.
                for (String topicName : topicName2TopicStateMap.keySet()) {
                    clearState(topicName);
                    // Only topics that still have a timer state lose their cached message here; a
                    // cached message for a topic with no state stays in the map.
                    Map<String, Message> cachedPayload = flowIdNodeId2CachedPayload.get(shortKey);
                    if (MapUtils.isNotEmpty(cachedPayload)) {
                        cachedPayload.remove(topicName);
                    }
                }
            }
            // After these removals makeMessageByOp1 and makeMessageByOp2 throw for this node until
            // start runs again.
            String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
            flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
            flowIdNodeId2NodeMap.remove(fullKey);
            LOGGER.info(
                    "规则引擎【{}】触发节点【{}】停止成功",
                    getFlowName(),
                    getName()
            );
        } catch (Exception e) {
            LOGGER.error(
                    "规则引擎【{}】触发节点【{}】停止失败",
                    getFlowName(),
                    getName(),
                    e
            );
        }
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * Returns a clone of the incoming message; onMessage builds its own outputs and does not call
     * this method.
     */
    @Override
    public Message processMessage(Message message) {
        return message.clone();
    }

    /**
     * Handles one message. It picks the topic key and delay, then either resets the topic, extends
     * a pending timer, or starts a cycle: an immediate op1 plus a zero-delay, looping or one-shot
     * delayed action.
     */
    @Override
    public void onMessage(Message message) {
        if (!getActive()) {
            return;
        }
        // The inner try covers the trigger logic, and its catch still writes a failed log record
        // and reports the error; the outer catch only deals with failures in log setup or in that
        // reporting.
        try {
            RuntimeContext context = getRuntimeContext();

            // 记录执行日志
            Meta meta = context.getMeta();
            // Both record sets are fetched first so the success and failure paths can write to
            // them; an exception here goes straight to the outer catch and no log record is
            // written.
            RecordSet exeLogRs = meta.get("iiot_ruleengine_execute_log");
            RecordSet exeInstanceRs = meta.get("iiot_ruleengine_execute_instance");
            Map<String, Object> exeLogMap = new HashMap<>();
            exeLogMap.put("rule_engine_current_version_id", getFlowCurrentVersionId());
            exeLogMap.put("rule_engine_id", getFlowId());
            exeLogMap.put("rule_engine_name", getFlowName());
            exeLogMap.put("rule_engine_node_id", getId());
            exeLogMap.put("rule_engine_node_name", getName());
            exeLogMap.put("execute_instance_id", message.getRuleEngineExeInstanceId());
            Date dateNodeExeStartTime = new Date();
            exeLogMap.put("execute_start_time", DateUtil.formatDateMilliSecond(dateNodeExeStartTime));

            // Marks this node as current in the shared runtime context before any output is sent.
            context.setCurrentNode(this);
            Message op1Message = null;
            try {
                String topicKey = null;
                // 可以主题级别
                EnumByTopic enumByTopic = EnumByTopic.of(bytopic);
                // Example: with the topic setting left as "topic" and a message whose topic
                // property is "pump1", the key is "pump1"; a message without that property shares
                // "_none" with all other such messages.
                if (EnumByTopic.TOPIC.equals(enumByTopic)) {
                    Object topicValueObj = message.getValue(topic);
                    if (topicValueObj != null) {
                        topicKey = String.valueOf(topicValueObj);
                    } else {
                        topicKey = "_none";
                    }
                } else {
                    topicKey = "_none";
                }
                // Starts from the configured delay, already in milliseconds.
                long delayDuration = this.duration;
                // 根据消息覆盖延时时间
                Object delayValueObj = message.getValue("delay");
                // Example: msg.delay "-250" parses to 250 ms, while "abc" throws
                // NumberFormatException, which is logged and the configured delay kept. A delay of
                // 0 from here selects the zero-delay path below.
                if (overrideDelay && delayValueObj != null) {
                    try {
                        if (delayValueObj instanceof Number) {
                            delayDuration = Math.abs(((Number) delayValueObj).longValue());
                        } else {
                            delayDuration = Math.abs(Long.parseLong(delayValueObj.toString()));
                        }
                    } catch (Exception e) {
                        // 使用旧值，直接打印报错即可
                        LOGGER.error(
                                "规则引擎【{}】触发节点【{}】解析 msg.delay 失败，使用旧值",
                                getFlowName(),
                                getName(),
                                e
                        );
                    }
                }
                // Effectively final copy, needed because the scheduled lambdas capture the topic
                // key.
                final String topicKey0 = topicKey;
                String shortKey = makeShortKey(getFlowId(), getId());
                // 处理当前信息对应的主题
                TopicState topicState = flowIdNodeId2Topics.computeIfAbsent(shortKey, k -> new ConcurrentHashMap<String, TopicState>())
                        .computeIfAbsent(topicKey0, k -> new TopicState());

                // 控制复位
                Object msgResetValueObj = message.getValue("reset");
                // A reset happens when msg.reset holds any non-null value, or when the configured
                // reset text equals the payload by equals, so the payload must be an equal String
                // for that match.
                Object msgPayloadValueObj = message.getValue("payload");
                if (msgResetValueObj != null ||
                        (StringUtils.isNotBlank(reset) && reset.equals(msgPayloadValueObj))) {
                    // A reset cancels the topic's timer, removes its state and skips all output
                    // for this message; the cached latest message stays in place.
                    clearState(topicKey0);
                } else {
                    // 缓存最新消息
                    EnumOp2Type enumOp2Type = EnumOp2Type.of(op2type);
                    // The cache is filled before the branch below, so a waiting or extended task
                    // that fires later emits the newest message of the topic.
                    if (EnumOp2Type.LATEST_PAYLOAD.equals(enumOp2Type)) {
                        flowIdNodeId2CachedPayload.computeIfAbsent(shortKey, k -> new ConcurrentHashMap<String, Message>())
                                .put(topicKey0, message.clone());
                    }
                    // State 1 means a zero delay has already fired for this topic; with extend on,
                    // state 2 (a pending delay) also lands here. Such non-loop messages are only
                    // acted on when extend is on and the effective delay is positive, for example
                    // through msg.delay.
                    if ((topicState.toutState == 1 || (topicState.toutState == 2 && this.extend)) && !isLoop) {
                        // 延时的时候可以延长，重新开始计时
                        if (this.extend && delayDuration > 0L) {
                            // With "payl" the pending state also keeps this message; the
                            // rescheduled task below overwrites outMessage when it fires.
                            if (EnumOp2Type.LATEST_PAYLOAD.equals(enumOp2Type)) {
                                topicState.outMessage = message.clone();
                            }
                            // cancel(false) lets a task that has already started run to its end
                            // rather than interrupting it.
                            if (topicState.future != null) {
                                topicState.future.cancel(false);
                            }
                            // Example: extend on, delay 5000 ms, messages at 0 s and 3 s: the
                            // second message cancels the first timer and schedules a new one, so
                            // op2 is sent at 8 s instead of 5 s. No op1 is sent for the second
                            // message.
                            topicState.toutState = 2;
                            topicState.future = scheduler.schedule(
                                    () -> {
                                        Message outMessage = null;
                                        // 延时结束时重新生成 op2 消息
                                        if (!EnumOp2Type.NULL.equals(enumOp2Type)
                                                && !EnumOp2Type.UNKNOWN.equals(enumOp2Type)) {
                                            // op2 is built when the timer fires, so shared
                                            // variables and the cached latest message are read at
                                            // that moment, not when the message arrived.
                                            outMessage = makeMessageByOp2(message, topicKey0);
                                            topicState.outMessage = outMessage;
                                        }
                                        // The future field is cleared first, so clearState finds
                                        // nothing to cancel and does not interrupt this running
                                        // task.
                                        topicState.future = null;
                                        clearState(topicKey0);
                                        List<AbsNode> wireNodes = null;
                                        List<List<AbsNode>> wireNodeGroups = getWires();
                                        // Both timer tasks pick their output this way: outputs 2
                                        // sends to wire group index 1, any other value to index 0;
                                        // a missing group gives an empty list and nothing is sent.
                                        if (outputs == 2) {
                                            // 0 和 1
                                            wireNodes = wireNodeGroups.size() >= 2 ? wireNodeGroups.get(1) : new ArrayList<AbsNode>();
                                        } else {
                                            wireNodes = wireNodeGroups.size() >= 1 ? wireNodeGroups.get(0) : new ArrayList<AbsNode>();
                                        }
                                        // A null outMessage, as with op2 "nul" or UNKNOWN, stops
                                        // at the first wire so nothing is forwarded; each send
                                        // carries the triggering message's __instance prop.
                                        for (AbsNode wireNode : wireNodes) {
                                            try {
                                                if (outMessage != null) {
                                                    outMessage.setPropWithType("__instance", EnumDataType.JSON, message.getProp("__instance"));
                                                    wireNode.onMessage(outMessage);
                                                } else {
                                                    break;
                                                }
                                            } catch (Exception wireException) {
                                                LOGGER.info("节点消息处理异常", wireException);
                                                handleNodeException(wireNode, wireException, outMessage);
                                            }
                                        }
                                    },
                                    delayDuration,
                                    TimeUnit.MILLISECONDS
                            );
                        }
                    } else {
                        // Reached for an idle topic, for every message on a looping node, and for
                        // a pending delay with extend off. outMessage takes a clone for "pay" and
                        // a freshly built op2 for every other type except "nul" and UNKNOWN.
                        if (EnumOp2Type.PAYLOAD.equals(enumOp2Type)) {
                            topicState.outMessage = message.clone();
                        } else if (!EnumOp2Type.NULL.equals(enumOp2Type) && !EnumOp2Type.UNKNOWN.equals(enumOp2Type)) {
                            topicState.outMessage = makeMessageByOp2(message, topicKey0);
                        }
                        // op1Message stays null for "pay" and "nul"; for UNKNOWN one is built with
                        // payload "undefined", though the send below skips UNKNOWN.
                        EnumOp1Type enumOp1Type = EnumOp1Type.of(this.op1type);
                        if (!EnumOp1Type.PAYLOAD.equals(enumOp1Type) && !EnumOp1Type.NULL.equals(enumOp1Type)) {
                            op1Message = makeMessageByOp1(message);
                        }
                        // Example: delay 0 with extend off: the first message sends op1 and sets
                        // state 1; later messages take the earlier branch and send nothing until a
                        // reset clears the topic.
                        if (delayDuration == 0L) {
                            // 延时为0时只发送 op1
                            topicState.toutState = 1;
                        } else if (isLoop) {
                            // 无限触发
                            if (topicState.future != null) {
                                // A new message on a looping node replaces the running loop;
                                // cancel(true) interrupts a tick in progress, which the check at
                                // the start of a tick can observe.
                                topicState.future.cancel(true);
                            }
                            // op1 的值是 null 则不触发
                            if (!EnumOp1Type.NULL.equals(enumOp1Type) &&
                                    !EnumOp1Type.UNKNOWN.equals(enumOp1Type)) {
                                topicState.toutState = 3;
                                // Initial delay and period are both delayDuration, which is
                                // positive here because zero was handled above, as
                                // scheduleAtFixedRate requires. Example: a configured -5 with "s"
                                // sends op1 now, below, and then every 5000 ms until a reset or
                                // stop.
                                topicState.future = scheduler.scheduleAtFixedRate(
                                        () -> {
                                            // A tick whose thread carries an interrupt flag
                                            // returns before sending anything.
                                            if (Thread.currentThread().isInterrupted()) {
                                                return;
                                            }
                                            // Each tick builds a fresh op1 message from the
                                            // original message, so shared-variable sources are
                                            // read again every period; if this throws,
                                            // scheduleAtFixedRate runs no further ticks, as it
                                            // does for any task that throws.
                                            Message outMessage = makeMessageByOp1(message);
                                            List<AbsNode> wireNodes = null;
                                            List<List<AbsNode>> wireNodeGroups = getWires();
                                            if (outputs == 2) {
                                                // 0 和 1
                                                wireNodes = wireNodeGroups.size() >= 2 ? wireNodeGroups.get(1) : new ArrayList<AbsNode>();
                                            } else {
                                                wireNodes = wireNodeGroups.size() >= 1 ? wireNodeGroups.get(0) : new ArrayList<AbsNode>();
                                            }
                                            for (AbsNode wireNode : wireNodes) {
                                                try {
                                                    outMessage.setPropWithType("__instance", EnumDataType.JSON, message.getProp("__instance"));
                                                    wireNode.onMessage(outMessage);
                                                } catch (Exception wireException) {
                                                    LOGGER.info("节点消息处理异常", wireException);
                                                    handleNodeException(wireNode, wireException, outMessage);
                                                }
                                            }
                                        },
                                        delayDuration,
                                        delayDuration,
                                        TimeUnit.MILLISECONDS
                                );
                            }
                        } else if (topicState.toutState == 0) {
                            // 进入等待状态
                            topicState.toutState = 2;
                            // Only an idle topic starts a one-shot timer. With extend off,
                            // messages during the wait pass here without rescheduling, so the
                            // first one fixes the firing time, though each still sends op1 below.
                            // Example: delay 2000 ms, messages at 0 s and 1 s: op2 is sent once,
                            // at 2 s.
                            topicState.future = scheduler.schedule(
                                    () -> {
                                        Message outMessage = null;
                                        // op2 为空时只清除对应 topic 的状态
                                        if (EnumOp2Type.NULL.equals(enumOp2Type)
                                                || EnumOp2Type.UNKNOWN.equals(enumOp2Type)) {
                                            // For "nul" or UNKNOWN op2 the timer only ends the
                                            // wait, returning the topic to idle so the next
                                            // message starts a new cycle.
                                            clearState(topicKey0);
                                        } else {
                                            // 延时结束时重新生成 op2 消息
                                            outMessage = makeMessageByOp2(message, topicKey0);
                                            topicState.outMessage = outMessage;
                                            List<List<AbsNode>> wireNodeGroups = getWires();
                                            // With "payl" the message sent is the cached latest
                                            // message itself, not the op2 message just built, and
                                            // its cache entry is removed afterwards so a later
                                            // cycle does not resend it.
                                            if (EnumOp2Type.LATEST_PAYLOAD.equals(enumOp2Type)) {
                                                outMessage = flowIdNodeId2CachedPayload.get(shortKey).get(topicKey0);
                                                List<AbsNode> wireNodes = null;
                                                if (outputs == 2) {
                                                    // 0 和 1
                                                    wireNodes = wireNodeGroups.size() >= 2 ? wireNodeGroups.get(1) : new ArrayList<AbsNode>();
                                                } else {
                                                    wireNodes = wireNodeGroups.size() >= 1 ? wireNodeGroups.get(0) : new ArrayList<AbsNode>();
                                                }
                                                for (AbsNode wireNode : wireNodes) {
                                                    try {
                                                        if (outMessage != null) {
                                                            outMessage.setPropWithType("__instance", EnumDataType.JSON, message.getProp("__instance"));
                                                            wireNode.onMessage(outMessage);
                                                        } else {
                                                            break;
                                                        }
                                                    } catch (Exception wireException) {
                                                        LOGGER.info("节点消息处理异常", wireException);
                                                        handleNodeException(wireNode, wireException, outMessage);
                                                    }
                                                }
                                                Map<String, Message> cachedPayload = flowIdNodeId2CachedPayload.get(shortKey);
                                                if (MapUtils.isNotEmpty(cachedPayload)) {
                                                    cachedPayload.remove(topicKey0);
                                                }
                                            } else {
                                                // 延时结束的时候输出下游节点
                                                outMessage = topicState.outMessage;
                                                // Other op2 types send the op2 message built when
                                                // the timer fired, which was also stored in
                                                // topicState.outMessage.
                                                List<AbsNode> wireNodes = null;
                                                if (outputs == 2) {
                                                    // 0 和 1
                                                    wireNodes = wireNodeGroups.size() >= 2 ? wireNodeGroups.get(1) : new ArrayList<AbsNode>();
                                                } else {
                                                    wireNodes = wireNodeGroups.size() >= 1 ? wireNodeGroups.get(0) : new ArrayList<AbsNode>();
                                                }
                                                for (AbsNode wireNode : wireNodes) {
                                                    try {
                                                        if (outMessage != null) {
                                                            outMessage.setPropWithType("__instance", EnumDataType.JSON, message.getProp("__instance"));
                                                            wireNode.onMessage(outMessage);
                                                        } else {
                                                            break;
                                                        }
                                                    } catch (Exception wireException) {
                                                        LOGGER.info("节点消息处理异常", wireException);
                                                        handleNodeException(wireNode, wireException, outMessage);
                                                    }
                                                }
                                            }
                                            // The topic is cleared last, so its state keeps the
                                            // waiting value while sending and a message arriving
                                            // meanwhile still sees state 2.
                                            clearState(topicKey0);
                                        }
                                    },
                                    delayDuration,
                                    TimeUnit.MILLISECONDS
                            );
                        }

                        // op1 goes to the first wire group only, whatever outputs is, and only
                        // when an op1 message was built; with "pay" op1Message is null and the
                        // loop stops at the first wire.
                        if (!EnumOp1Type.NULL.equals(enumOp1Type) && !EnumOp1Type.UNKNOWN.equals(enumOp1Type)) {
                            List<List<AbsNode>> wireNodesList = getWires();
                            List<AbsNode> wireNodes = CollectionUtils.isNotEmpty(wireNodesList) ? wireNodesList.get(0) : new ArrayList<AbsNode>();
                            for (AbsNode wireNode : wireNodes) {
                                try {
                                    if (op1Message != null) {
                                        op1Message.setPropWithType("__instance", EnumDataType.JSON, message.getProp("__instance"));
                                        wireNode.onMessage(op1Message);
                                    } else {
                                        break;
                                    }
                                } catch (Exception e) {
                                    LOGGER.info("节点消息处理异常", e);
                                    handleNodeException(wireNode, e, op1Message);
                                }
                            }
                            // 如果没有输出用于记录规则引擎执行实例信息
                            if (CollectionUtils.isEmpty(wireNodes)) {
                                // When the first output has no wired nodes, the execution instance
                                // record in the runtime context is marked succeeded, with op1 as
                                // its output, and saved.
                                Map<String, Object> exeInstanceMap = getRuntimeContext().getExeInstanceMap();
                                exeInstanceMap.put("execute_id", message.getProp("__instance"));
                                exeInstanceMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                                // Spend time is the gap in milliseconds between the instance start
                                // time stored in the context and now.
                                String strInstanceExeStartTime = MapUtils.getString(exeInstanceMap, "execute_start_time");
                                Date dateInstanceExeStartTime = DateUtil.toDate(strInstanceExeStartTime);
                                Date dateInstanceExeEndTime = new Date();
                                exeInstanceMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateInstanceExeEndTime));
                                java.time.Duration duration = java.time.Duration.between(dateInstanceExeStartTime.toInstant(), dateInstanceExeEndTime.toInstant());
                                long durationMillis = duration.toMillis();
                                exeInstanceMap.put("execute_spend_millis", durationMillis);
                                exeInstanceMap.put("execute_output", op1Message != null ? (op1Message.toString()) : "{}");
                                exeInstanceRs.create(exeInstanceMap);
                            }
                        }
                    }
                }
                // Reached on every path that does not throw, including resets and ignored
                // messages, so each of these is logged as succeeded.
                this.complete(message);
                exeLogMap.put("execute_status", EnumExecuteStatus.SUCCEED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                java.time.Duration duration = java.time.Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                long durationMillis = duration.toMillis();
                exeLogMap.put("execute_spend_millis", durationMillis);
                exeLogMap.put("content", String.format("节点【%s】执行【%s】", getName(), "成功"));
                exeLogMap.put("error_message", "success");
                // Message text is shortened by CommonUtils.substr before storing; message_out is
                // op1 when built and "{}" otherwise, so op2 output never appears in this record.
                exeLogMap.put("message_in", CommonUtils.substr(message.format()));
                exeLogMap.put("message_out", op1Message != null ? CommonUtils.substr(op1Message.format()) : "{}");
                exeLogRs.create(exeLogMap);
            } catch (Exception e) {
                // A failed message gets a log record with the stack trace, is reported to the
                // debug printer, and is then passed to handleNodeException with this node and the
                // input message.
                exeLogMap.put("execute_status", EnumExecuteStatus.FAILED.getCode());
                Date dateNodeExeEndTime = new Date();
                exeLogMap.put("execute_end_time", DateUtil.formatDateMilliSecond(dateNodeExeEndTime));
                java.time.Duration duration = java.time.Duration.between(dateNodeExeStartTime.toInstant(), dateNodeExeEndTime.toInstant());
                long durationMillis = duration.toMillis();
                exeLogMap.put("execute_spend_millis", durationMillis);
                exeLogMap.put("content", String.format("节点【%s】执行【%s】", getName(), "失败"));
                exeLogMap.put("error_message", CommonUtils.substr(ExceptionUtils.getStackTrace(e)));
                exeLogMap.put("message_in", CommonUtils.substr(message.format()));
                exeLogMap.put("message_out", op1Message != null ? CommonUtils.substr(op1Message.format()) : "{}");
                exeLogRs.create(exeLogMap);

                LOGGER.error(
                        "规则引擎【{}】节点【{}】处理消息【{}】发生异常",
                        getFlowName(),
                        getName(),
                        message.format(),
                        e
                );

                // 输出调试信息
                String errName = "MessageProcessError";
                String errMessage = String.format("处理消息【%s】发生异常", message.format());
                String errStack = ExceptionUtils.getStackTrace(e);
                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
                PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                handleNodeException(this, e, message);
            }
        } catch (Exception e) {
            // Failures here are only logged and reported; no log record is written and
            // handleNodeException is not called.
            LOGGER.error(
                    "规则引擎【{}】节点【{}】处理执行日志发生异常",
                    getFlowName(),
                    getName(),
                    e
            );

            // 输出调试信息
            String errName = "ExecuteLogProcessError";
            String errMessage = "处理执行日志发生异常";
            String errStack = ExceptionUtils.getStackTrace(e);
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errMessage, errStack);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
        }
    }

    /**
     * Timer state for one topic, shared between onMessage and scheduler threads, hence the
     * volatile fields. A cleared state is removed from the map, so the next message on that topic
     * creates a fresh one with state 0.
     */
    static class TopicState {
        /**
         * Pending one-shot or periodic task, or null when there is none.
         */
        volatile ScheduledFuture<?> future;
        /**
         * Output prepared for the delayed send; only the non-"payl" waiting path reads it back.
         */
        volatile Message outMessage;
        // 0 空闲，1 延时为0已触发，2 延时等待中，3 无限触发
        volatile int toutState = 0;
    }

    /**
     * Ends a topic's cycle: removes its state from the shared map, cancels its task with interrupt
     * unless already cancelled, and sets state 0 on the removed object for any task still holding
     * it.
     */
    private void clearState(String topicKey0) {
        String shortKey = makeShortKey(getFlowId(), getId());
        // A topic with no state gives null and nothing else happens, so clearing the same topic
        // twice does nothing the second time.
        TopicState topicState = flowIdNodeId2Topics.get(shortKey).remove(topicKey0);
        if (topicState != null) {
            if (topicState.future != null) {
                if (!topicState.future.isCancelled()) {
                    // Interrupting lets a loop tick that is already running return at its
                    // interrupt check.
                    topicState.future.cancel(true);
                    topicState.future = null;
                }
            }
            topicState.toutState = 0;
        }
    }

    /**
     * Builds a new message whose payload comes from op1 as typed by op1type; the incoming message
     * is used only for "pay". Flow id and runtime context are taken from the node registered for
     * the current version rather than from this instance.
     */
    private Message makeMessageByOp1(Message message) {
        // 规则引擎配置错误，最新版本还没有发布呢。
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
        // A missing entry means start has not registered this flow version and node, and the
        // builder throws instead of producing a message.
        RuleEngineTriggerNode triggerNode = flowIdNodeId2NodeMap.get(fullKey);
        if (triggerNode == null) {
            throw new RuleEngineException(
                    String.format("规则引擎【%s】版本【%s】未发布", getFlowId(), getFlowCurrentVersionId())
            );
        }
        Message newMessage = new Message();
        newMessage.setRuleEngineId(triggerNode.getFlowId());
        newMessage.setRuntimeContext(triggerNode.getRuntimeContext());
        EnumOp1Type enumOp1Type = EnumOp1Type.of(op1type);
        switch (enumOp1Type) {
            case GLOBAL_SHARED_VAR:
                // Shared-variable values are tagged TEXT whatever their actual type.
                Object value = triggerNode.getRuntimeContext().getGlobalSharedVar(op1);
                newMessage.setPayload(EnumDataType.TEXT, value);
                break;
            case FLOW_SHARED_VAR:
                value = triggerNode.getRuntimeContext().getFlowSharedVar(op1);
                newMessage.setPayload(EnumDataType.TEXT, value);
                break;
            case ENV_SHARED_VAR:
                value = triggerNode.getRuntimeContext().getEnvSharedVar(op1);
                newMessage.setPayload(EnumDataType.TEXT, value);
                break;
            case INST_SHARED_VAR:
                value = triggerNode.getRuntimeContext().getInstSharedVar(op1);
                newMessage.setPayload(EnumDataType.TEXT, value);
                break;
            case JSON:
                newMessage.setPayload(EnumDataType.JSON, op1);
                break;
            case TEXT:
                newMessage.setPayload(EnumDataType.TEXT, op1);
                break;
            case NUMBER:
                newMessage.setPayload(EnumDataType.NUMBER, op1);
                break;
            case BOOLEAN:
                newMessage.setPayload(EnumDataType.BOOLEAN, op1);
                break;
            case BINARY:
                newMessage.setPayload(EnumDataType.BINARY, op1);
                break;
            case DATE:
                // String.valueOf turns a null op1 into "null", which is not blank. Blank gives
                // epoch milliseconds as NUMBER, "iso" gives the current time as ISO-style text,
                // and any other value leaves the payload unset.
                String strValue = String.valueOf(op1);
                if (StringUtils.isBlank(strValue)) {
                    newMessage.setPayload(EnumDataType.NUMBER, System.currentTimeMillis());
                } else if ("iso".equals(strValue)) {
                    newMessage.setPayload(EnumDataType.TEXT, DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                }
                break;
            case PAYLOAD:
                newMessage.setPayload(message.getPayloadDataType(), message.getPayload());
                break;
            default:
                // NULL and UNKNOWN both reach this default and get the text "undefined".
                newMessage.setPayload(EnumDataType.TEXT, "undefined");
                break;
        }
        return newMessage;
    }

    /**
     * 根据op2判断是发送消息还是发送静态配置的文本
     */
    private Message makeMessageByOp2(Message message, String topic) {
        // 规则引擎配置错误，最新版本还没有发布呢。
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
        // Same registration check as in makeMessageByOp1, so op2 output also needs start to have
        // run for the current version.
        RuleEngineTriggerNode triggerNode = flowIdNodeId2NodeMap.get(fullKey);
        if (triggerNode == null) {
            throw new RuleEngineException(
                    String.format("规则引擎【%s】版本【%s】未发布", getFlowId(), getFlowCurrentVersionId())
            );
        }
        Message newMessage = new Message();
        newMessage.setRuleEngineId(triggerNode.getFlowId());
        newMessage.setRuntimeContext(triggerNode.getRuntimeContext());
        EnumOp2Type enumOp2Type = EnumOp2Type.of(op2type);
        switch (enumOp2Type) {
            case GLOBAL_SHARED_VAR:
                Object value = triggerNode.getRuntimeContext().getGlobalSharedVar(op2);
                newMessage.setPayload(EnumDataType.TEXT, value);
                break;
            case FLOW_SHARED_VAR:
                value = triggerNode.getRuntimeContext().getFlowSharedVar(op2);
                newMessage.setPayload(EnumDataType.TEXT, value);
                break;
            case ENV_SHARED_VAR:
                value = triggerNode.getRuntimeContext().getEnvSharedVar(op2);
                newMessage.setPayload(EnumDataType.TEXT, value);
                break;
            case INST_SHARED_VAR:
                value = triggerNode.getRuntimeContext().getInstSharedVar(op2);
                newMessage.setPayload(EnumDataType.TEXT, value);
                break;
            case JSON:
                newMessage.setPayload(EnumDataType.JSON, op2);
                break;
            case TEXT:
                newMessage.setPayload(EnumDataType.TEXT, op2);
                break;
            case NUMBER:
                newMessage.setPayload(EnumDataType.NUMBER, op2);
                break;
            case BOOLEAN:
                newMessage.setPayload(EnumDataType.BOOLEAN, op2);
                break;
            case BINARY:
                newMessage.setPayload(EnumDataType.BINARY, op2);
                break;
            case DATE:
                String strValue = String.valueOf(op2);
                if (StringUtils.isBlank(strValue)) {
                    newMessage.setPayload(EnumDataType.NUMBER, System.currentTimeMillis());
                } else if ("iso".equals(strValue)) {
                    newMessage.setPayload(EnumDataType.TEXT, DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                }
                break;
            case PAYLOAD:
                newMessage.setPayload(message.getPayloadDataType(), message.getPayload());
                break;
            case LATEST_PAYLOAD:
                // Reads the cache under this topic's key; with no cached message the payload
                // becomes "undefined".
                String shortKey = makeShortKey(triggerNode.getFlowId(), triggerNode.getId());
                Message cachedMessage = flowIdNodeId2CachedPayload.get(shortKey).get(topic);
                if (cachedMessage != null) {
                    newMessage.setPayload(cachedMessage.getPayloadDataType(), cachedMessage.getPayload());
                } else {
                    newMessage.setPayload(EnumDataType.TEXT, "undefined");
                }
                break;
            default:
                newMessage.setPayload(EnumDataType.TEXT, "undefined");
                break;
        }
        return newMessage;
    }

    /**
     * Keys a node per flow version. Example: flow "f1", version "v2" and node "n3" give
     * "f1:v2:n3".
     */
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }

    /**
     * Example: "f1" and "n3" give "f1:n3"; leaving out the version lets topic states and caches
     * outlive a version change.
     */
    public static String makeShortKey(String flowId, String nodeId) {
        return flowId + ":" + nodeId;
    }

}
