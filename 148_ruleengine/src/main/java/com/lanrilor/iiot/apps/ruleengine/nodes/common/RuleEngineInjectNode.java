/*
 * Builds and dispatches the messages of a rule-engine inject node. When an active node starts, it
 * registers itself in static maps keyed by flow, version and node id. It makes sure a consumer is
 * requested once, then hands a one-shot, fixed-interval or cron job to scheduler record sets that
 * refer to the node by the same ids. Messages enter through addMessage into one static queue, and
 * consume takes them one at a time, finds the registered node by key, runs it and forwards the
 * result along its wires. makeMessage builds a message from the configured payload, topic and
 * props, and stop cancels the jobs and removes the registry entries.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cronutils.mapper.CronMapper;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.lanrilor.iiot.apps.ruleengine.common.BinaryStream;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHashFieldDataType;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PrinterUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.ValueParseUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注入节点
 *     一个注入节点被激活则执行注入（active属性）
 *
 * 注入消息
 *     注入消息会放入内存队列，由一个消费者线程消费内存队列
 */
public class RuleEngineInjectNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineInjectNode.class);
    /**
     * Maps the flow:node short key to the flow version most recently started for that node, so
     * start can find and drop the instance registered under an older version.
     */
    private static final Map<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    /**
     * Registry from the flow:version:node full key to the started node instance; consume and
     * getInstanceByFlowAndNode look nodes up here, and a missing key makes the message or lookup
     * come to nothing.
     */
    private static final Map<String, RuleEngineInjectNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();
    /**
     * One queue shared by every inject node in the JVM; each entry pairs the target node's full
     * key with a message, so the node is chosen when the entry is taken, not when it is added.
     */
    private static final BlockingQueue<Tuple<String, Message>> queue = new LinkedBlockingQueue<>();
    /**
     * Read and written only inside the class lock in start; it is set before the consumer request
     * is made, so a request that throws is not repeated by later starts.
     */
    private static volatile boolean initConsumeFinished = false;

    private final boolean once;
    /**
     * Seconds to wait before the one-shot injection; the constructor clamps negative values to
     * zero.
     */
    private final double onceDelay;
    private final Object payload;
    private final String payloadType;
    private final String topic;
    /**
     * Ordered list of maps with keys p (target), vt (value type) and v (value), applied in list
     * order by makeMessage.
     */
    private final List<Map<String, Object>> props;
    /**
     * Interval in whole seconds as text; it is parsed with Long.parseLong only when scheduling or
     * stopping, not here.
     */
    private final String repeat;
    /**
     * Five-field Unix cron expression, converted to Quartz form by unix2quartz before it goes to
     * the cron scheduler.
     */
    private final String crontab;

    /**
     * Reads every setting from the settings submap without validating it, so a bad repeat or
     * crontab only shows up when start tries to schedule it.
     */
    public RuleEngineInjectNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.once = MapUtils.getBoolean(settings, "once");
        double dOnceDelay = MapUtils.getDoubleValue(settings, "onceDelay");
        // Example: onceDelay -2.5 becomes 0, while 1.5 stays 1.5 and later becomes a 1500 ms
        // delay.
        this.onceDelay = dOnceDelay > 0 ? dOnceDelay : 0;
        this.payload = MapUtils.getObject(settings, "payload");
        this.payloadType = MapUtils.getString(settings, "payloadType");
        this.topic = MapUtils.getString(settings, "topic");
        this.props = (List<Map<String, Object>>)MapUtils.getObject(settings, "props");
        this.repeat = MapUtils.getString(settings, "repeat");
        this.crontab = MapUtils.getString(settings, "crontab");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    /**
     * 启动注入节点
     */
    @Override
    public void start() {
        // An inactive node is never registered or scheduled, and super.start is not called for it.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】注入节点【{}】未激活", getFlowName(), getName());
            return;
        }

        super.start();

        // 获取生成消息用的必要属性
        String shortKey = RuleEngineInjectNode.makeShortKey(getFlowId(), getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = RuleEngineInjectNode.makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
        // If the node was last started under a different flow version, its old full key is removed
        // so only one instance per flow and node stays registered. Example: short key f:n holds v1
        // while the flow is now at v2, so f:v1:n is removed before f:v2:n is added, and messages
        // still queued under f:v1:n are skipped by consume.
        if (currenVersionId != null && !currenVersionId.equals(getFlowCurrentVersionId())) {
            flowIdNodeId2NodeMap.remove(RuleEngineInjectNode.makeFullKey(getFlowId(), currenVersionId, getId()));
        }
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);

        try {
            // 首次注入节点的调度则需要初始化一个消费者线程
            synchronized (RuleEngineInjectNode.class) {
                // The class lock makes this check-and-set atomic across nodes starting at the same
                // time; the request is a call to addInjectConsumer on the iiot_ruleengine_node
                // record set with argument 1.
                if (!initConsumeFinished) {
                    initConsumeFinished = true;
                    Meta meta = BaseContextHandler.getMeta();
                    RecordSet nodeRs = meta.get("iiot_ruleengine_node");
                    nodeRs.call("addInjectConsumer", 1);
                }
            }

            // The mode depends on which of repeat and crontab is non-blank. Neither gives only the
            // optional one-shot, repeat alone adds an interval job, crontab alone adds a cron job,
            // and both set is logged as an error. In each valid mode, once adds the delayed
            // one-shot as well.
            if (StringUtils.isBlank(repeat) && StringUtils.isBlank(crontab)) {
                // 无周期性执行
                if (once) {
                    startOnceSchedule();
                }
            } else if (StringUtils.isNotBlank(repeat) && StringUtils.isBlank(crontab)) {
                // 周期性执行
                if (once) {
                    startOnceSchedule();
                }
                startIntervalScheduling();
            } else if (StringUtils.isBlank(repeat) && StringUtils.isNotBlank(crontab)) {
                // 指定时间执行/指定时间段周期性执行
                if (once) {
                    startOnceSchedule();
                }
                startCronScheduling();
            } else {
                LOGGER.error("规则引擎【{}】注入节点【{}】配置有误（请任选【无】/【周期性执行】/【指定时间段周期性执行】/【指定时间执行】），启动失败", getFlowName(), getName());
            }

            LOGGER.info("规则引擎【{}】注入节点【{}】启动成功", getFlowName(), getName());
        } catch (Exception e) {
            // Scheduling exceptions end up here and are only logged, including the
            // RuleEngineException thrown for a non-numeric repeat or an unparseable crontab, so
            // start itself does not throw.
            LOGGER.error("规则引擎【{}】注入节点【{}】启动失败", getFlowName(), getName(), e);
        }
    }

    @Override
    public void stop() {
        // Repeats start's mode choice so that each job start created is cancelled with the same
        // job name or the same cron arguments.
        super.stop();

        try {
            if (StringUtils.isBlank(repeat) && StringUtils.isBlank(crontab)) {
                // 无周期性执行
                if (once) {
                    stopOnceSchedule();
                }
            } else if (StringUtils.isNotBlank(repeat) && StringUtils.isBlank(crontab)) {
                // 周期性执行
                if (once) {
                    stopOnceSchedule();
                }
                stopIntervalScheduling();
            } else if (StringUtils.isBlank(repeat) && StringUtils.isNotBlank(crontab)) {
                // 指定时间执行/指定时间段周期性执行
                if (once) {
                    stopOnceSchedule();
                }
                stopCronScheduling();
            } else {
                LOGGER.error("规则引擎【{}】注入节点【{}】配置有误（请任选【无】/【周期性执行】/【指定时间段周期性执行】/【指定时间执行】），启动失败", getFlowName(), getName());
            }

            // 清除缓存
            String shortKey = RuleEngineInjectNode.makeShortKey(getFlowId(), getId());
            String fullKey = RuleEngineInjectNode.makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());

            // With these entries removed, consume skips any message still queued for this node and
            // getInstanceByFlowAndNode returns null for it.
            flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
            flowIdNodeId2NodeMap.remove(fullKey);

            LOGGER.info("规则引擎【{}】注入节点【{}】停止成功", getFlowName(), getName());
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】注入节点【{}】停止失败", getFlowName(), getName(), e);
        }
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * Asks the task scheduler for a single delayed call named by the full key, so stopOnceSchedule
     * can cancel it under the same name.
     */
    private void startOnceSchedule() {
        try {
            // 触发时间（ms）
            long initDelay = (long)(onceDelay * 1000);
            // 创建任务
            String ruleEngineId = getFlowId();
            String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
            String ruleEngineNodeId = getId();
            // The job name is the same full key used by the registry and the queue, e.g. f1:v2:n3,
            // which links the scheduled call, the queued messages and the cancel call.
            String jobName = RuleEngineInjectNode.makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
            Meta meta = BaseContextHandler.getMeta();
            RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
            // The scheduler is asked to invoke executeInjectWithRedisLock on the
            // iiot_ruleengine_node record set with the three ids and windowSeconds 0. initDelay is
            // in milliseconds, so onceDelay 0.25 gives 250. Failures are logged and not rethrown,
            // so a failed one-shot does not stop the interval or cron job from being scheduled
            // after it.
            taskSchedulerRs.call("delay_with_args", jobName, "iiot_ruleengine_node", "executeInjectWithRedisLock", new HashMap<String, Object>(){{
                put("rule_engine_id", ruleEngineId);
                put("rule_engine_current_version_id", ruleEngineCurrentVersionId);
                put("rule_engine_node_id", ruleEngineNodeId);
                put("windowSeconds", 0L);
            }}, initDelay, null);

            LOGGER.info("规则引擎【{}】注入节点【{}】调度单次注入成功, 延迟【{}ms】执行", getFlowName(), getName(), initDelay);
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】注入节点【{}】调度单次注入失败", getFlowId(), getName(), e);
        }
    }

    /**
     * Cancels under the same full-key job name that startOnceSchedule used; a failure is logged
     * and swallowed so stop goes on to the other cancels.
     */
    private void stopOnceSchedule() {
        try {
            // 取消任务
            String ruleEngineId = getFlowId();
            String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
            String ruleEngineNodeId = getId();
            String jobName = RuleEngineInjectNode.makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);

            Meta meta = BaseContextHandler.getMeta();
            RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
            taskSchedulerRs.call("cancelTask", jobName);

            LOGGER.info("规则引擎【{}】注入节点【{}】停止单次注入成功", getFlowName(), getName());
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】注入节点【{}】停止单次注入失败", getFlowName(), getName(), e);
        }
    }

    /**
     * Turns repeat seconds into a cycling scheduler job. Example: repeat "30" gives interval 30000
     * ms and windowSeconds 30. Repeat "1.5" or "abc" fails Long.parseLong and raises
     * RuleEngineException, which start catches and logs.
     */
    private void startIntervalScheduling() {
        long interval = 0;
        try {
            interval = Long.parseLong(repeat) * 1000;
        } catch (Exception e) {
            String message = String.format("规则引擎【%s】注入节点【%s】调度周期性执行失败，参数【repeat】配置错误:【%s】", getFlowName(), getName(), repeat);
            LOGGER.error(message, e);
            throw new RuleEngineException(message);
        }

        // 创建任务
        String ruleEngineId = getFlowId();
        String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
        String ruleEngineNodeId = getId();
        String jobName = RuleEngineInjectNode.makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
        Meta meta = BaseContextHandler.getMeta();
        RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
        // windowSeconds is the interval converted back to seconds and is passed with each call
        // together with the three ids.
        final long windowSeconds = interval / 1000;
        taskSchedulerRs.call("cycle_with_args", jobName, "iiot_ruleengine_node", "executeInjectWithRedisLock", new HashMap<String, Object>(){{
            put("rule_engine_id", ruleEngineId);
            put("rule_engine_current_version_id", ruleEngineCurrentVersionId);
            put("rule_engine_node_id", ruleEngineNodeId);
            put("windowSeconds", windowSeconds);
        }}, interval, null);

        LOGGER.info("规则引擎【{}】注入节点【{}】调度【{}ms】周期性执行", getFlowName(), getName(), interval);
    }

    /**
     * Parses repeat only to report the interval in the log. If repeat is non-numeric, the method
     * throws before cancelTask runs, and stop's catch then skips the registry removal that follows
     * in the same try.
     */
    private void stopIntervalScheduling() {
        long interval = 0;
        try {
            interval = Long.parseLong(repeat) * 1000;
        } catch (Exception e) {
            String message = String.format("规则引擎【%s】注入节点【%s】停止周期性执行失败，参数【repeat】配置错误:【%s】", getFlowName(), getName(), repeat);
            LOGGER.error(message, e);
            throw new RuleEngineException(message);
        }

        // 取消任务
        String ruleEngineId = getFlowId();
        String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
        String ruleEngineNodeId = getId();
        String jobName = RuleEngineInjectNode.makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
        Meta meta = BaseContextHandler.getMeta();
        RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
        taskSchedulerRs.call("cancelTask", jobName);

        LOGGER.info("规则引擎【{}】注入节点【{}】停止【{}ms】周期性执行", getFlowName(), getName(), interval);
    }

    /**
     * Converts crontab to Quartz form and passes it to the iiot_cron_scheduler record set together
     * with the target record set, the method name and the three ids. No job name is passed, so
     * stopCronScheduling cancels by the same target and ids.
     */
    private void startCronScheduling() {
        try {
            String cronExpr = RuleEngineInjectNode.unix2quartz(crontab);
            Meta meta = BaseContextHandler.getMeta();
            RecordSet cronSchedulerRs = meta.get("iiot_cron_scheduler");
            cronSchedulerRs.call("executeWithArgs", "iiot_ruleengine_node", "executeInjectWithRedisLock", getFlowId(), getFlowCurrentVersionId(), getId(), cronExpr);

            LOGGER.info("规则引擎【{}】注入节点【{}】调度【{}】指定时间段/时间周期性执行", getFlowName(), getName(), crontab);
        } catch (Exception e) {
            // Any failure, including an expression the cron parser rejects, is wrapped in
            // RuleEngineException with the cause kept.
            String message = String.format("规则引擎【%s】注入节点【%s】调度【%s】指定时间段/时间周期性执行失败", getFlowName(), getName(), crontab);
            LOGGER.error(message, e);
            throw new RuleEngineException(message, e);
        }
    }

    /**
     * Cancels with the same record set, method and ids as startCronScheduling; the expression
     * itself is not needed to cancel.
     */
    private void stopCronScheduling() {
        try {
            Meta meta = BaseContextHandler.getMeta();
            RecordSet cronSchedulerRs = meta.get("iiot_cron_scheduler");
            cronSchedulerRs.call("cancelWithArgs", "iiot_ruleengine_node", "executeInjectWithRedisLock", getFlowId(), getFlowCurrentVersionId(), getId());

            LOGGER.info("规则引擎【{}】注入节点【{}】停止【{}】指定时间段/时间周期性执行", getFlowName(), getName(), crontab);
        } catch (Exception e) {
            String message = String.format("规则引擎【%s】注入节点【%s】停止【%s】指定时间段/时间周期性执行", getFlowName(), getName(), crontab);
            LOGGER.error(message, e);
            throw new RuleEngineException(message, e);
        }
    }

    /**
     * Parses a five-field Unix cron expression with cron-utils and maps it to the Quartz dialect,
     * which adds a leading seconds field. Text that does not fit the Unix definition makes the
     * parser throw IllegalArgumentException, which startCronScheduling wraps.
     */
    public static String unix2quartz(String unixCronExpression) {
        CronDefinition unixCronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);
        CronParser unixParser = new CronParser(unixCronDefinition);
        Cron unixCron = unixParser.parse(unixCronExpression);
        CronMapper mapper = CronMapper.fromUnixToQuartz();
        Cron quartzCron = mapper.map(unixCron);
        return quartzCron.asString();
    }

    /**
     * 生成注入消息
     */
    public Message makeMessage() {
        // Starts from a message built with the configured payload, payload type and topic, then
        // applies each prop in list order, so the result depends on that order. For example, a
        // payload prop that comes after payload.* props replaces the map those props built.
        RuntimeContext context = getRuntimeContext();
        String ruleEngineId = context.getFlow().getId();
        // The switch below handles only the listed kinds; any other kind reaches the default
        // branch and throws.
        EnumDataType enumPayloadType = EnumDataType.of(payloadType);
        Message message = new Message(ruleEngineId, enumPayloadType, payload, topic, context);

        // 依次处理配置的props：payload及其子字段、topic、其他属性
        boolean jsonPayloadParsed = false;
        for (Map<String, Object> prop : props) {
            String key = MapUtils.getString(prop, "p");
            // Keys matched by PATTERN_MSG_PAYLOAD are handled either as the payload itself (the
            // exact key payload) or as a path inside it; topic and all other keys go to the
            // branches further down.
            final Matcher matcher = RuleEngineConstant.PATTERN_MSG_PAYLOAD.matcher(key);
            if (matcher.matches()) {
                // For the exact payload key, the prop's own v and vt are not read; the payload is
                // rebuilt from the configured payload and payloadType.
                if ("payload".equals(key)) {
                    switch (enumPayloadType) {
                        // The shared-variable kinds treat the configured payload text as a
                        // variable name, infer the type of the looked-up value with
                        // ValueParseUtils and map its code back to EnumDataType, so the payload
                        // carries the inferred type rather than the shared-variable kind.
                        case GLOBAL_SHARED_VAR: {
                            Object globalValue = context.getGlobalSharedVar(String.valueOf(payload));
                            EnumHashFieldDataType enumGlobalValueType = ValueParseUtils.parseValueTypeFromObjValue(globalValue);
                            message.setPayload(EnumDataType.of(enumGlobalValueType.getCode()), globalValue);
                            break;
                        }
                        case FLOW_SHARED_VAR: {
                            Object flowValue = context.getFlowSharedVar(String.valueOf(payload));
                            EnumHashFieldDataType enumFlowValueType = ValueParseUtils.parseValueTypeFromObjValue(flowValue);
                            message.setPayload(EnumDataType.of(enumFlowValueType.getCode()), flowValue);
                            break;
                        }
                        case ENV_SHARED_VAR: {
                            Object envValue = context.getEnvSharedVar(String.valueOf(payload));
                            EnumHashFieldDataType enumEnvValueType = ValueParseUtils.parseValueTypeFromObjValue(envValue);
                            message.setPayload(EnumDataType.of(enumEnvValueType.getCode()), envValue);
                            break;
                        }
                        case TEXT: {
                            message.setPayload(EnumDataType.TEXT, payload);
                            break;
                        }
                        case NUMBER: {
                            message.setPayload(EnumDataType.NUMBER, payload);
                            break;
                        }
                        case BOOLEAN: {
                            message.setPayload(EnumDataType.BOOLEAN, payload);
                            break;
                        }
                        // Parses once to learn the top-level shape and again into plain Java
                        // collections: an object becomes a Map and an array a List. A scalar such
                        // as 42 is reported through PrinterUtils and the payload stays as first
                        // built. Malformed text turns the payload into TEXT holding the parser's
                        // message, and a null payload is left unchanged.
                        case JSON: {
                            try {
                                if (payload != null) {
                                    Object jsonValue = JSON.parse(payload.toString());
                                    if (jsonValue instanceof JSONObject) {
                                        Map<String, Object> mapValue = JSON.parseObject(payload.toString(), Map.class);
                                        message.setPayload(EnumDataType.JSON, mapValue);
                                    } else if (jsonValue instanceof JSONArray) {
                                        List<Object> arrayValue = JSON.parseArray(payload.toString(), Object.class);
                                        message.setPayload(EnumDataType.JSON, arrayValue);
                                    } else {
                                        String errName = "UnsupportedJsonValueTypeError";
                                        String errInfo = String.format("暂未支持的JSON类型数值【%s】", jsonValue);
                                        Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                                        PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                                    }
                                }
                            } catch (Exception e) {
                                message.setPayload(EnumDataType.TEXT, e.getMessage());
                            }

                            break;
                        }
                        // The payload text must be a JSON array of integers, e.g. [1,2,255], which
                        // becomes a BinaryStream; text that fails to parse turns the payload into
                        // TEXT holding the error message.
                        case BINARY: {
                            try {
                                if (payload != null) {
                                    List<Integer> intList = JSON.parseArray(payload.toString(), Integer.class);
                                    BinaryStream binaryPayload = new BinaryStream(intList);
                                    message.setPayload(EnumDataType.BINARY, binaryPayload);
                                }
                            } catch (Exception e) {
                                message.setPayload(EnumDataType.TEXT, e.getMessage());
                            }
                            break;
                        }
                        // Blank text stores the current epoch milliseconds as a Long, and the word
                        // iso stores the current time as a formatted string. Any other text leaves
                        // the payload as constructed, and so does a null payload, because
                        // String.valueOf turns null into the text null.
                        case DATE: {
                            String strValue = String.valueOf(payload);
                            if (StringUtils.isBlank(strValue)) {
                                Long dateValue = System.currentTimeMillis();
                                message.setPayload(EnumDataType.DATE, dateValue);
                            } else if ("iso".equals(strValue)) {
                                String dateValue = DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                message.setPayload(EnumDataType.DATE, dateValue);
                            }
                            break;
                        }
                        // Reads a value from the message being built, using the path held in
                        // payload, then retypes the payload by that value's inferred type.
                        case MSG: {
                            Object msgValue = message.getValue(String.valueOf(payload));
                            EnumHashFieldDataType enumMsgValueType = ValueParseUtils.parseValueTypeFromObjValue(msgValue);
                            message.setPayload(EnumDataType.of(enumMsgValueType.getCode()), msgValue);
                            break;
                        }
                        // An unlisted payload type aborts makeMessage with RuleEngineException,
                        // which propagates to its caller.
                        default: {
                            throw new RuleEngineException("暂不支持的【payload】数据类型：" + payloadType);
                        }
                    }
                } else {
                    // Picks the map that subfield writes go into. A null payload starts with an
                    // empty JSON map, and an existing JSON payload is reused. A JSON-typed config
                    // is parsed from the raw payload text once, for the first subfield prop.
                    Map<String, Object> jsonPayload = null;
                    if (payload == null) {
                        jsonPayload = new HashMap<>();
                        message.setPayload(EnumDataType.JSON, jsonPayload);
                    }
                    // Reusing the map the message already holds lets several payload.* props add
                    // to one map.
                    if (message.getPayloadDataType().equals(EnumDataType.JSON)) {
                        jsonPayload = (Map<String, Object>)message.getPayload();
                    }
                    if (EnumDataType.JSON.equals(enumPayloadType)) {
                        if (payload != null && !jsonPayloadParsed) {
                            jsonPayloadParsed = true;
                            try {
                                // A payload that is a JSON array or malformed text cannot become a
                                // Map, so parseObject throws and the subfield writes start from an
                                // empty map instead.
                                jsonPayload = JSON.parseObject(payload.toString(), Map.class);
                            } catch (Exception ignored){
                                jsonPayload = new HashMap<>();
                            }
                        }
                    }

                    // jsonPayload stays null when a non-null payload is not JSON-typed and the
                    // message payload is not JSON, e.g. payloadType TEXT with payload hello; the
                    // subfield prop is then skipped without error.
                    if (jsonPayload != null) {
                        String strValueType = MapUtils.getString(prop, "vt");
                        EnumDataType enumValueType = EnumDataType.of(strValueType);
                        Object value = MapUtils.getObject(prop, "v");

                        // Drops everything up to and including the first payload. so the remainder
                        // is the path inside the map, e.g. payload.a.b gives a.b, which
                        // setValueToMap receives as the key.
                        int keyBeginIndex = key.indexOf("payload.") + "payload.".length();
                        String newKey = key.substring(keyBeginIndex);
                        // Each case writes into jsonPayload and then stores it back as a JSON
                        // payload. This also covers the first write after a fresh parse, when the
                        // map is not yet the message's payload.
                        switch (enumValueType) {
                            // Shared-variable values are written with the shared-variable kind as
                            // their type, while the MSG case below infers the type from the value.
                            case GLOBAL_SHARED_VAR: {
                                Object globalValue = context.getGlobalSharedVar(value.toString());
                                message.setValueToMap(jsonPayload, newKey, enumValueType, globalValue);
                                message.setPayload(EnumDataType.JSON, jsonPayload);
                                break;
                            }
                            case FLOW_SHARED_VAR: {
                                Object flowValue = context.getFlowSharedVar(value.toString());
                                message.setValueToMap(jsonPayload, newKey, enumValueType, flowValue);
                                message.setPayload(EnumDataType.JSON, jsonPayload);
                                break;
                            }
                            case ENV_SHARED_VAR: {
                                Object envValue = context.getEnvSharedVar(value.toString());
                                message.setValueToMap(jsonPayload, newKey, enumValueType, envValue);
                                message.setPayload(EnumDataType.JSON, jsonPayload);
                                break;
                            }
                            case TEXT:
                            case NUMBER:
                            case BOOLEAN: {
                                message.setValueToMap(jsonPayload, newKey, enumValueType, value);
                                message.setPayload(EnumDataType.JSON, jsonPayload);
                                break;
                            }
                            // A JSON value that fails to parse is written as an empty map rather
                            // than as error text, and a scalar JSON value is reported while
                            // nothing is written.
                            case JSON: {
                                try {
                                    Object jsonValue = JSON.parse(value.toString());
                                    if (jsonValue instanceof JSONObject) {
                                        Map<String, Object> mapValue = JSON.parseObject(value.toString(), Map.class);
                                        message.setValueToMap(jsonPayload, newKey, enumValueType, mapValue);
                                        message.setPayload(EnumDataType.JSON, jsonPayload);
                                    } else if (jsonValue instanceof JSONArray) {
                                        List<Object> arrayValue = JSON.parseArray(value.toString(), Object.class);
                                        message.setValueToMap(jsonPayload, newKey, enumValueType, arrayValue);
                                        message.setPayload(EnumDataType.JSON, jsonPayload);
                                    } else {
                                        String errName = "UnsupportedJsonValueTypeError";
                                        String errInfo = String.format("暂未支持的JSON类型数值【%s】", jsonValue);
                                        Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                                        PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                                    }
                                } catch (Exception e) {
                                    message.setValueToMap(jsonPayload, newKey, enumValueType, new HashMap<>());
                                    message.setPayload(EnumDataType.JSON, jsonPayload);
                                }
                                break;
                            }
                            // Binary text that cannot be parsed is written as an empty
                            // BinaryStream.
                            case BINARY: {
                                try {
                                    List<Integer> intList = JSON.parseArray(value.toString(), Integer.class);
                                    BinaryStream binaryPayload = new BinaryStream(intList);
                                    message.setValueToMap(jsonPayload, newKey, enumValueType, binaryPayload);
                                    message.setPayload(EnumDataType.JSON, jsonPayload);
                                } catch (Exception e) {
                                    message.setValueToMap(jsonPayload, newKey, enumValueType, new BinaryStream());
                                    message.setPayload(EnumDataType.JSON, jsonPayload);
                                }
                                break;
                            }
                            // Follows the same blank and iso rules as the payload DATE case; any
                            // other text writes nothing.
                            case DATE: {
                                String strValue = String.valueOf(value);
                                if (StringUtils.isBlank(strValue)) {
                                    Long dateValue = System.currentTimeMillis();
                                    message.setValueToMap(jsonPayload, newKey, enumValueType, dateValue);
                                    message.setPayload(EnumDataType.JSON, jsonPayload);
                                } else if ("iso".equals(strValue)) {
                                    String dateValue = DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                    message.setValueToMap(jsonPayload, newKey, enumValueType, dateValue);
                                    message.setPayload(EnumDataType.JSON, jsonPayload);
                                }
                                break;
                            }
                            case MSG: {
                                Object msgValue = message.getValue(String.valueOf(value));
                                EnumHashFieldDataType enumMsgValueType = ValueParseUtils.parseValueTypeFromObjValue(msgValue);
                                message.setValueToMap(jsonPayload, newKey, EnumDataType.of(enumMsgValueType.getCode()), msgValue);
                                message.setPayload(EnumDataType.JSON, jsonPayload);
                                break;
                            }
                            default: {
                                throw new RuleEngineException("暂不支持的【payload】子字段数据类型：" + strValueType);
                            }
                        }
                    }
                }
            } else if ("topic".equals(key)) {
                // The topic prop replaces the topic set by the constructor. Shared-variable and
                // scalar values become text through String.valueOf, and a missing value clears the
                // topic to null.
                String strValueType = MapUtils.getString(prop, "vt");
                EnumDataType enumValueType = EnumDataType.of(strValueType);
                Object value = MapUtils.getObject(prop, "v");

                switch (enumValueType) {
                    case GLOBAL_SHARED_VAR: {
                        Object globalValue = context.getGlobalSharedVar(value.toString());
                        if (globalValue != null) {
                            message.setTopic(String.valueOf(globalValue));
                        } else {
                            message.setTopic(null);
                        }
                        break;
                    }
                    case FLOW_SHARED_VAR: {
                        Object flowValue = context.getFlowSharedVar(value.toString());
                        if (flowValue != null) {
                            message.setTopic(String.valueOf(flowValue));
                        } else {
                            message.setTopic(null);
                        }
                        break;
                    }
                    case ENV_SHARED_VAR: {
                        Object envValue = context.getEnvSharedVar(value.toString());
                        if (envValue != null) {
                            message.setTopic(String.valueOf(envValue));
                        } else {
                            message.setTopic(null);
                        }
                        break;
                    }
                    // TEXT takes the configured topic field rather than the prop's v, so it sets
                    // the constructor's topic again.
                    case TEXT: {
                        message.setTopic(topic);
                        break;
                    }
                    case NUMBER:
                    case BOOLEAN: {
                        if (value != null) {
                            message.setTopic(String.valueOf(value));
                        } else {
                            message.setTopic(null);
                        }
                        break;
                    }
                    // JSON.toJSONString is applied to the value's text, so the topic becomes that
                    // text as a JSON string literal, wrapped in quotes with its inner quotes
                    // escaped.
                    case JSON: {
                        if (value != null) {
                            message.setTopic(JSON.toJSONString(value.toString()));
                        } else {
                            message.setTopic(null);
                        }
                        break;
                    }
                    // An integer array is wrapped in BinaryStream and its toString becomes the
                    // topic. A null value leaves the topic unchanged, and a parse error is not
                    // caught here, so it propagates out of makeMessage.
                    case BINARY: {
                        if (value != null) {
                            List<Integer> intList = JSON.parseArray(value.toString(), Integer.class);
                            BinaryStream binaryValue = new BinaryStream(intList);
                            message.setTopic(binaryValue.toString());
                        }
                        break;
                    }
                    case DATE: {
                        String strValue = String.valueOf(value);
                        if (StringUtils.isBlank(strValue)) {
                            String dateValue = String.valueOf(System.currentTimeMillis());
                            message.setTopic(dateValue);
                        } else if ("iso".equals(strValue)) {
                            String dateValue = DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            message.setTopic(dateValue);
                        }
                        break;
                    }
                    // A missing message value yields the text null rather than a null topic,
                    // because of String.valueOf.
                    case MSG: {
                        Object msgValue = message.getValue(String.valueOf(value));
                        message.setTopic(String.valueOf(msgValue));
                        break;
                    }
                    default: {
                        throw new RuleEngineException("暂不支持的【topic】数据类型：" + strValueType);
                    }
                }
            } else {
                // Any other key becomes a message property set through setPropWithType, using the
                // same value kinds. A JSON or binary value that fails to parse is stored under the
                // key as a TEXT property holding the parser's message.
                String strValueType = MapUtils.getString(prop, "vt");
                EnumDataType enumValueType = EnumDataType.of(strValueType);
                Object value = MapUtils.getObject(prop, "v");

                switch (enumValueType) {
                    // For shared variables, the prop's v names the variable and the stored type is
                    // inferred from the looked-up value.
                    case GLOBAL_SHARED_VAR: {
                        Object globalValue = context.getGlobalSharedVar(value.toString());
                        EnumHashFieldDataType enumGlobalFieldType = ValueParseUtils.parseValueTypeFromObjValue(globalValue);
                        EnumDataType enumGlobalValueType = EnumDataType.of(enumGlobalFieldType.getCode());
                        message.setPropWithType(key, enumGlobalValueType, globalValue);
                        break;
                    }
                    case FLOW_SHARED_VAR: {
                        Object flowValue = context.getFlowSharedVar(value.toString());
                        EnumHashFieldDataType enumFlowFieldType = ValueParseUtils.parseValueTypeFromObjValue(flowValue);
                        EnumDataType enumFlowValueType = EnumDataType.of(enumFlowFieldType.getCode());
                        message.setPropWithType(key, enumFlowValueType, flowValue);
                        break;
                    }
                    case ENV_SHARED_VAR: {
                        Object envValue = context.getEnvSharedVar(value.toString());
                        EnumHashFieldDataType enumEnvFieldType = ValueParseUtils.parseValueTypeFromObjValue(envValue);
                        EnumDataType enumEnvValueType = EnumDataType.of(enumEnvFieldType.getCode());
                        message.setPropWithType(key, enumEnvValueType, envValue);
                        break;
                    }
                    case TEXT:
                    case NUMBER:
                    case BOOLEAN: {
                        message.setPropWithType(key, enumValueType, value);
                        break;
                    }
                    case JSON: {
                        try {
                            Object jsonValue = JSON.parse(value.toString());
                            if (jsonValue instanceof JSONObject) {
                                Map<String, Object> mapValue = JSON.parseObject(value.toString(), Map.class);
                                message.setPropWithType(key, EnumDataType.JSON, mapValue);
                            } else if (jsonValue instanceof JSONArray) {
                                List<Object> arrayValue = JSON.parseArray(value.toString(), Object.class);
                                message.setPropWithType(key, EnumDataType.JSON, arrayValue);
                            } else {
                                String errName = "UnsupportedJsonValueTypeError";
                                String errInfo = String.format("暂未支持的JSON类型数值【%s】", jsonValue);
                                Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                                PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                            }
                        } catch (Exception e) {
                            message.setPropWithType(key, EnumDataType.TEXT, e.getMessage());
                        }
                        break;
                    }
                    case BINARY: {
                        try {
                            List<Integer> intList = JSON.parseArray(value.toString(), Integer.class);
                            BinaryStream binaryValue = new BinaryStream(intList);
                            message.setPropWithType(key, EnumDataType.BINARY, binaryValue);
                        } catch (Exception e) {
                            message.setPropWithType(key, EnumDataType.TEXT, e.getMessage());
                        }
                        break;
                    }
                    // A blank v stores epoch milliseconds and iso stores a formatted time; any
                    // other text sets no property.
                    case DATE: {
                        String strValue = String.valueOf(value);
                        if (StringUtils.isBlank(strValue)) {
                            Long dateValue = System.currentTimeMillis();
                            message.setPropWithType(key, EnumDataType.DATE, dateValue);
                        } else if ("iso".equals(strValue)) {
                            String dateValue = DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            message.setPropWithType(key, EnumDataType.DATE, dateValue);
                        }
                        break;
                    }
                    case MSG: {
                        Object msgValue = message.getValue(String.valueOf(value));
                        EnumHashFieldDataType enumMsgValueType = ValueParseUtils.parseValueTypeFromObjValue(msgValue);
                        message.setPropWithType(key, EnumDataType.of(enumMsgValueType.getCode()), msgValue);
                        break;
                    }
                    default: {
                        throw new RuleEngineException("暂不支持的【prop】数据类型：" + strValueType);
                    }
                }
            }
        }

        // Sets the node's runtime context on the finished message before it is returned.
        message.setRuntimeContext(getRuntimeContext());

        return message;
    }

    /**
     * Logs the formatted message and enqueues it under the node's full key. The node is not looked
     * up here, so a message for an unregistered node is accepted and later dropped by consume. The
     * queue is an unbounded LinkedBlockingQueue, so add does not block.
     */
    public static void addMessage(String flowId, String flowCurrentVersionId, String nodeId, Message message) {
        LOGGER.info("规则引擎【{}】注入节点【{}】生成消息: {}", flowId, nodeId, message.format());
        queue.add(new Tuple<>(RuleEngineInjectNode.makeFullKey(flowId, flowCurrentVersionId, nodeId), message));
    }

    /**
     * 循环消费注入消息队列，并将处理后的消息发送给下游节点
     */
    public static void consume() {
        // Loops forever on the calling thread, and within that thread entries are handled one at a
        // time in queue order.
        while (true) {
            RuleEngineInjectNode node = null;
            try {
                // take blocks until an entry arrives; an InterruptedException from it is caught
                // below and the loop goes on.
                Tuple<String, Message> keyMessageTuple = queue.take();
                String key = keyMessageTuple.getItem1();
                Message message = keyMessageTuple.getItem2();
                node = flowIdNodeId2NodeMap.get(key);
                // A key with no registered node, because the node stopped or its flow version
                // changed, drops the message silently.
                if (node == null) {
                    continue;
                }

                // complete runs even when processMessage returns null, but only a non-null message
                // is forwarded.
                Message newMessage = node.processMessage(message);
                node.complete(newMessage);
                if (newMessage != null) {
                    // getWires holds one list of target nodes per output; the same message object
                    // goes to every target of every output, and null entries are skipped.
                    for (List<AbsNode> absNodes : node.getWires()) {
                        for (AbsNode absNode : absNodes) {
                            if (absNode != null) {
                                absNode.onMessage(newMessage);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are logged only when a node was found, so failures before the lookup are
                // swallowed; in every case the loop continues with the next entry.
                if (node != null) {
                    LOGGER.error("规则引擎【{}】注入节点【{}】处理消息发生异常", node.getFlowName(), node.getName(), e);
                }
            }
        }
    }

    /**
     * Example: flow f1, version v2, node n3 gives f1:v2:n3, which serves as the registry key, the
     * queue key and the one-shot and interval job name.
     */
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        // 包含版本Id
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }

    /**
     * Example: flow f1, node n3 gives f1:n3, which names the node across versions so start can
     * find the version it replaced.
     */
    public static String makeShortKey(String flowId, String nodeId) {
        // 不包含版本Id
        return flowId + ":" + nodeId;
    }

    /**
     * Returns null when no node is registered for exactly that version, including after stop or
     * after a newer version has started.
     */
    public static RuleEngineInjectNode getInstanceByFlowAndNode(String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId) {
        return flowIdNodeId2NodeMap.get(RuleEngineInjectNode.makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId));
    }
}
