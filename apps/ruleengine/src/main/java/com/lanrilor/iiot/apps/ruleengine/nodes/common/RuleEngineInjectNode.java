/*
 * Injects configured messages into rule-engine flows once after start, on a fixed interval, or on
 * a Unix cron schedule, by registering jobs with external scheduler record sets that call back
 * "executeInject" on "iiot_ruleengine_node". Each started node registers itself in two static maps
 * keyed by flow, version and node id, so static lookups and the shared queue consumer can find the
 * live instance for the flow's current version. Messages passed to addMessage are queued with that
 * full key. consume takes them one at a time, drops those whose node is no longer registered, and
 * otherwise runs the node's processing and forwards the result along its wires. makeMessage builds
 * the outgoing message from the configured payload, topic and props, resolving shared variables
 * and date placeholders when it is called.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cronutils.mapper.CronMapper;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> 规则引擎注入节点 </p>
 *
 */
public class RuleEngineInjectNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineInjectNode.class);

    /**
     * 规则引擎注入节点——唯一标识映射当前流程版本ID
     */
    private static final Map<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    /**
     * 规则引擎注入节点——唯一标识映射具体的注入节点实例.
     */
    private static final Map<String, RuleEngineInjectNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();

    /**
     * Shared by all inject nodes; each entry pairs a full key (flowId:versionId:nodeId) with its
     * message, which is how consume finds the target instance.
     */
    private static final BlockingQueue<Tuple<String, Message>> queue = new LinkedBlockingQueue<>();

    /**
     * Volatile flag that start reads and writes only while holding the class lock, so every thread
     * sees whether the consumer request has already succeeded.
     */
    private static volatile boolean initConsumeFinished = Boolean.FALSE;

    /**
     * 是否启动时执行
     */
    private final boolean once;
    /**
     * 启动延迟时间
     */
    private final double onceDelay;

    /**
     * 载荷信息
     */
    private final Object payload;
    /**
     * 载荷数据类型
     */
    private final String payloadType;
    /**
     * 消息主题
     */
    private final String topic;
    /**
     * 消息属性
     */
    private final List<Map<String, Object>> props;
    /**
     * 周期性执行配置参数：经过指定的时间间隔后重复注入。
     */
    private final String repeat;
    /**
     * 指定时间段/时间周期性执行配置参数：按照预设的时间点/时间段循环执行任务，要注入流程的配置参数，按UNIX时间格式(unix-crontab)
     */
    private final String crontab;


    /**
     * 根据节点配置构建注入节点
     *
     * @param ruleEngineNodeMap ruleEngineNodeMap
     */
    public RuleEngineInjectNode(Map<String, Object> ruleEngineNodeMap) {
        // The parent constructor receives the whole node map, while only the "settings" sub-map is
        // read here; every field is final, so a configuration change needs a new instance.
        super(ruleEngineNodeMap);

        // MapUtils.getMap returns null when "settings" is absent or not a map, and the MapUtils
        // getters below accept a null map and yield null or zero, so a node without settings gets
        // null strings and no delay.
        final Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");

        // A missing "once" setting, or missing settings, reads as false.
        once = MapUtils.getBooleanValue(settings, "once");
        final double dOnceDelay = MapUtils.getDoubleValue(settings, "onceDelay");
        // Negative or missing delays are clamped to 0: -3 becomes 0 while 2.5 stays 2.5 seconds,
        // which startOnceSchedule turns into milliseconds.
        onceDelay = dOnceDelay > 0 ? dOnceDelay : 0;

        payload = MapUtils.getObject(settings, "payload");

        payloadType = MapUtils.getString(settings, "payloadType");

        topic = MapUtils.getString(settings, "topic");

        // Unchecked cast to a list of maps, each read by makeMessage through "p" (key), "vt"
        // (value type) and "v" (value).
        props = (List) MapUtils.getObject(settings, "props");

        // Holds whole seconds as text and is parsed only when scheduling or stopping, so a bad
        // value surfaces there rather than at construction.
        repeat = MapUtils.getString(settings, "repeat");

        crontab = MapUtils.getString(settings, "crontab");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // Inactive nodes return before registering in either map, so scheduler callbacks and
        // queued messages for them find no instance.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】注入节点【{}】未激活", getFlowName(), getName());
            return;
        }

        super.start();

        // The short key names the node across versions and the full key names it within one
        // version: flow "f1", version "v2", node "n3" give "f1:n3" and "f1:v2:n3".
        final String shortKey = makeShortKey(getFlowId(), getId());
        final String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        final String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
        // If the short key still points to another version, that version's instance is removed
        // from the node map, so messages queued under its old full key are skipped by consume;
        // with an unchanged version nothing is removed and the put below replaces the entry.
        if (Objects.nonNull(currenVersionId) && !currenVersionId.equals(getFlowCurrentVersionId())) {
            // 移除旧版本的节点实例
            flowIdNodeId2NodeMap.remove(makeFullKey(getFlowId(), currenVersionId, getId()));
        }

        // Registration precedes scheduling, so a job that fires at once can already be resolved
        // through the maps; the entries also stay in place if scheduling below throws, since the
        // catch only logs.
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);

        try {
            // Guarded by the class lock so that, across all inject nodes, addInjectConsumer is
            // requested at most once per class load. The flag is set only after the call succeeds,
            // so if the call throws, a later start retries it.
            synchronized (RuleEngineInjectNode.class) {
                if (!initConsumeFinished) {
                    Meta meta = BaseContextHandler.getMeta();
                    meta.get("iiot_ruleengine_node").call("addInjectConsumer", 1);
                    initConsumeFinished = Boolean.TRUE;
                }
            }

            // The branches cover each mix of blank and non-blank repeat and crontab: neither set,
            // repeat only, crontab only, and both, which is rejected with an error log and
            // schedules nothing; once adds a delayed one-off run in the first three.
            if (StringUtils.isBlank(repeat) && StringUtils.isBlank(crontab)) {
                /*
                 * 当【repeat】和【crontab】均未配置，无操作。
                 * 【once】：启动后执行（true/false）
                 * 【onceDelay】：启动后执行延迟时长（秒）
                 */
                if (once) {
                    startOnceSchedule();
                }
            } else if (StringUtils.isNotBlank(repeat) && StringUtils.isBlank(crontab)) {
                /*
                 * 当仅【repeat】配置时，周期性执行配置参数，经过指定的时间间隔后重复注入。
                 * 【once】：启动后执行（true/false）
                 * 【onceDelay】：启动后执行延迟时长（秒）
                 * 【repeat】：周期性执行（秒）
                 */
                if (once) {
                    startOnceSchedule();
                }
                startIntervalScheduling();
            } else if (StringUtils.isBlank(repeat) && StringUtils.isNotBlank(crontab)) {
                /*
                 * 当仅【crontab】配置时，要注入流程的配置参数，按UNIX时间格式(unix-crontab)
                 * 【once】：启动后执行（true/false）
                 * 【onceDelay】：启动后执行延迟时长（秒）
                 * 【crontab】：指定时间段/时间周期性执行
                 */
                if (once) {
                    startOnceSchedule();
                }
                startCronScheduling();
            } else {
                LOGGER.error("规则引擎【{}】注入节点【{}】配置有误（请任选【无】/【周期性执行】/【指定时间段周期性执行】/【指定时间执行】），启动失败", getFlowName(), getName());
            }

            LOGGER.info("规则引擎【{}】注入节点【{}】启动成功", getFlowName(), getName());
        } catch (Exception e) {
            // A RuleEngineException from a bad repeat value or cron expression lands here and is
            // only logged, so start does not throw to its caller.
            LOGGER.error("规则引擎【{}】注入节点【{}】启动失败", getFlowName(), getName(), e);
        }
    }

    @Override
    public void stop() {
        // The parent stop runs first; the branches below reach the same case start chose, so the
        // same jobs are cancelled, because repeat, crontab and once are final.
        super.stop();

        try {
            if (StringUtils.isBlank(repeat) && StringUtils.isBlank(crontab)) {
                /*
                 * 当【repeat】和【crontab】均未配置，无操作。
                 * 【once】：启动后执行（true/false）
                 * 【onceDelay】：启动后执行延迟时长（秒）
                 */
                if (once) {
                    stopOnceSchedule();
                }
            } else if (StringUtils.isNotBlank(repeat) && StringUtils.isBlank(crontab)) {
                /*
                 * 当仅【repeat】配置时，周期性执行配置参数，经过指定的时间间隔后重复注入。
                 * 【once】：启动后执行（true/false）
                 * 【onceDelay】：启动后执行延迟时长（秒）
                 * 【repeat】：周期性执行（秒）
                 */
                if (once) {
                    stopOnceSchedule();
                }
                stopIntervalScheduling();
            } else if (StringUtils.isBlank(repeat) && StringUtils.isNotBlank(crontab)) {
                /*
                 * 当仅【crontab】配置时，要注入流程的配置参数，按UNIX时间格式(unix-crontab)
                 * 【once】：启动后执行（true/false）
                 * 【onceDelay】：启动后执行延迟时长（秒）
                 * 【crontab】：指定时间段/时间周期性执行
                 */
                if (once) {
                    stopOnceSchedule();
                }
                stopCronScheduling();
            } else {
                LOGGER.error("规则引擎【{}】注入节点【{}】配置有误（请任选【无】/【周期性执行】/【指定时间段周期性执行】/【指定时间执行】），启动失败", getFlowName(), getName());
            }

            // Both keys are rebuilt from the current version id, and unregistering after
            // cancellation means consume discards any messages still queued under this node's full
            // key.
            final String shortKey = makeShortKey(getFlowId(), getId());
            final String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
            flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
            flowIdNodeId2NodeMap.remove(fullKey);

            LOGGER.info("规则引擎【{}】注入节点【{}】停止成功", getFlowName(), getName());
        } catch (Exception e) {
            // A RuleEngineException from stopIntervalScheduling or stopCronScheduling is logged
            // here and not rethrown.
            LOGGER.error("规则引擎【{}】注入节点【{}】停止失败", getFlowName(), getName(), e);
        }
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * 启动后执行延迟（只执行一次）
     */
    private void startOnceSchedule() {
        try {
            // Converts seconds to milliseconds and the cast truncates the fraction: 2.5 gives
            // 2500, 0.0004 gives 0.
            final long initDelay = (long) (onceDelay * 1000.0d);
            String ruleEngineId = getFlowId();
            String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
            String ruleEngineNodeId = getId();
            //任务名
            String jobName = makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);

            Meta meta = BaseContextHandler.getMeta();
            RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
            // Asks the task scheduler for a single call of executeInject on "iiot_ruleengine_node"
            // after initDelay milliseconds; the argument map carries the flow id, version id and
            // node id.
            taskSchedulerRs.call("delay_with_args",
                    jobName,
                    "iiot_ruleengine_node",
                    "executeInject",
                    new HashMap<String, Object>() {
                        {
                            put("rule_engine_id", ruleEngineId);
                            put("rule_engine_current_version_id", ruleEngineCurrentVersionId);
                            put("rule_engine_node_id", ruleEngineNodeId);
                        }
                    }
                    , initDelay
                    , null);

            LOGGER.info("规则引擎【{}】注入节点【{}】调度单次注入成功, 延迟【{}ms】执行", getFlowName(), getName(), initDelay);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a failed one-off schedule does not prevent
            // the interval or cron scheduling that start calls next.
            LOGGER.error("规则引擎【{}】注入节点【{}】调度单次注入失败", getFlowId(), getName(), e);
        }
    }

    /**
     * 停止单次执行调度
     */
    private void stopOnceSchedule() {
        try {
            String ruleEngineId = getFlowId();
            String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
            String ruleEngineNodeId = getId();
            //任务名
            String jobName = makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);

            Meta meta = BaseContextHandler.getMeta();
            RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
            // Cancels by the job name built in startOnceSchedule; the names match only while the
            // flow's current version id equals the one used at start.
            taskSchedulerRs.call("cancelTask", jobName);

            LOGGER.info("规则引擎【{}】注入节点【{}】停止单次注入成功", getFlowName(), getName());
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】注入节点【{}】停止单次注入失败", getFlowName(), getName(), e);
        }
    }

    /**
     * 开启按照指定时间间隔重复注入
     */
    private void startIntervalScheduling() {
        long interval = 0;
        try {
            // repeat must be a plain integer count of seconds: "30" gives 30000 ms, while "1.5" or
            // " 30" fail parseLong and become a RuleEngineException.
            interval = Long.parseLong(repeat) * 1000L;
        } catch (Exception e) {
            final String message = String.format("规则引擎【%s】注入节点【%s】调度周期性执行失败，参数【repeat】配置错误:【%s】", getFlowName(), getName(), repeat);
            LOGGER.error(message, e);
            throw new RuleEngineException(message);
        }

        String ruleEngineId = getFlowId();
        String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
        String ruleEngineNodeId = getId();
        //任务名
        String jobName = makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);

        Meta meta = BaseContextHandler.getMeta();
        RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
        // Registers a repeating job with the same target, method and id map as the one-off job,
        // under the same full-key job name, firing every interval milliseconds.
        taskSchedulerRs.call("cycle_with_args",
                jobName,
                "iiot_ruleengine_node",
                "executeInject",
                new HashMap<String, Object>() {
                    {
                        put("rule_engine_id", ruleEngineId);
                        put("rule_engine_current_version_id", ruleEngineCurrentVersionId);
                        put("rule_engine_node_id", ruleEngineNodeId);
                    }
                }
                , interval
                , null);

        LOGGER.info("规则引擎【{}】注入节点【{}】调度【{}ms】周期性执行", getFlowName(), getName(), interval);
    }

    /**
     * 停止按照指定时间间隔重复注入
     */
    private void stopIntervalScheduling() {
        long interval = 0;
        try {
            // The interval is parsed only for the log message below, but a non-numeric repeat
            // still throws here before cancelTask is reached.
            interval = Long.parseLong(repeat) * 1000L;
        } catch (Exception e) {
            final String message = String.format("规则引擎【%s】注入节点【%s】停止周期性执行失败，参数【repeat】配置错误:【%s】", getFlowName(), getName(), repeat);
            LOGGER.error(message, e);
            throw new RuleEngineException(message);
        }

        String ruleEngineId = getFlowId();
        String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
        String ruleEngineNodeId = getId();
        //任务名
        String jobName = makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);

        final Meta meta = BaseContextHandler.getMeta();
        final RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
        // Cancels by the full-key job name, the same name under which startOnceSchedule and
        // startIntervalScheduling register.
        taskSchedulerRs.call("cancelTask", jobName);

        LOGGER.info("规则引擎【{}】注入节点【{}】停止【{}ms】周期性执行", getFlowName(), getName(), interval);
    }

    /**
     * 开始指定时间段/时间周期性执行
     */
    private void startCronScheduling() {
        try {
            // The stored Unix expression is converted on every start; an unparsable value throws
            // and is rethrown below as a RuleEngineException carrying the cause.
            final String cronExpr = unix2quartz(crontab);

            final Meta meta = BaseContextHandler.getMeta();
            final RecordSet cronSchedulerRs = meta.get("iiot_cron_scheduler");
            // Unlike the task-scheduler calls, the cron scheduler receives the three ids as
            // separate arguments plus the Quartz expression, with no job name.
            cronSchedulerRs.call("executeWithArgs",
                    "iiot_ruleengine_node",
                    "executeInject",
                    getFlowId(),
                    getFlowCurrentVersionId(),
                    getId(),
                    cronExpr);

            LOGGER.info("规则引擎【{}】注入节点【{}】调度【{}】指定时间段/时间周期性执行", getFlowName(), getName(), crontab);
        } catch (Exception e) {
            final String message = String.format("规则引擎【%s】注入节点【%s】调度【%s】指定时间段/时间周期性执行失败", getFlowName(), getName(), crontab);
            LOGGER.error(message, e);
            throw new RuleEngineException(message, e);
        }
    }

    /**
     * 停止指定时间段/时间周期性执行
     */
    private void stopCronScheduling() {
        try {
            final Meta meta = BaseContextHandler.getMeta();
            final RecordSet cronSchedulerRs = meta.get("iiot_cron_scheduler");
            // Cancellation names the job by target, method and the three ids; the cron expression
            // is not passed.
            cronSchedulerRs.call("cancelWithArgs",
                    "iiot_ruleengine_node",
                    "executeInject",
                    getFlowId(),
                    getFlowCurrentVersionId(),
                    getId());

            LOGGER.info("规则引擎【{}】注入节点【{}】停止【{}】指定时间段/时间周期性执行", getFlowName(), getName(), crontab);
        } catch (Exception e) {
            final String message = String.format("规则引擎【%s】注入节点【%s】停止【%s】指定时间段/时间周期性执行", getFlowName(), getName(), crontab);
            LOGGER.error(message, e);
            throw new RuleEngineException(message, e);
        }
    }

    /**
     * unix定时表达式转成quartz定时表达式
     */
    public static String unix2quartz(String unixCronExpression) {
        // 定义Unix定时表达式
        CronDefinition unixCronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);
        // 创建Unix定时表达式解析器
        CronParser unixParser = new CronParser(unixCronDefinition);
        // 解析Unix定时表达式
        Cron unixCron = unixParser.parse(unixCronExpression);

        // 转换为Quartz定时表达式
        CronMapper mapper = CronMapper.fromUnixToQuartz();
        // cron-utils maps the five Unix fields onto the Quartz layout, which adds a leading
        // seconds field; the parse above throws for any expression the Unix definition rejects.
        Cron quartzCron = mapper.map(unixCron);

        // 返回转换后的Quartz定时表达式
        return quartzCron.asString();
    }

    /**
     * 构建消息
     *
     * @return Message 消息
     */
    public Message makeMessage() {
        // The context supplies the flow id, shared variables and environment variables; values are
        // looked up while building, so each injection sees their state at that moment.
        final RuntimeContext context = getRuntimeContext();

        String ruleEngineId = context.getFlow().getId();

        Message.EnumDataType enumPayloadType = Message.EnumDataType.of(payloadType);

        // The message starts from the raw configured payload and topic, and the prop loop below
        // overwrites them when props contain "payload" or "topic" entries.
        Message message = new Message(ruleEngineId, enumPayloadType, payload, topic, context);

        // props is iterated directly, so each call requires a non-null list; entries apply in list
        // order, and a later entry for the same target overwrites an earlier one.
        for (Map<String, Object> prop : props) {
            String key = MapUtils.getString(prop, "p");
            // The "vt" and "v" of the "payload" entry are ignored: the type comes from the node's
            // payloadType and the value from payload.
            if ("payload".equals(key)) {
                // 载荷数据
                final Message.EnumDataType valueDataType = Message.EnumDataType.of(payloadType);
                switch (valueDataType) {
                    case GLOBAL_SHARED_VAR: //全局配置参数变量
                        // Shared-variable payloads use payload as the variable name, and the
                        // looked-up value is stored as TEXT whatever it holds.
                        Object globalValue = context.getGlobalSharedVar(payload.toString());
                        message.setPayload(Message.EnumDataType.TEXT, globalValue);
                        break;
                    case FLOW_SHARED_VAR: //流程配置参数变量
                        Object flowValue = context.getFlowSharedVar(payload.toString());
                        message.setPayload(Message.EnumDataType.TEXT, flowValue);
                        break;
                    case TEXT: //文本字符串
                        message.setPayload(Message.EnumDataType.TEXT, payload);
                        break;
                    case NUMBER: //数值
                        message.setPayload(Message.EnumDataType.NUMBER, payload);
                        break;
                    case BOOLEAN: //布尔
                        message.setPayload(Message.EnumDataType.BOOLEAN, payload);
                        break;
                    case JSON:
                        JSONObject object;
                        try {
                            // If parsing fails, the payload becomes TEXT holding the exception
                            // message, so downstream nodes see the error text instead of an
                            // exception.
                            object = JSON.parseObject(payload.toString());
                            message.setPayload(Message.EnumDataType.JSON, object);
                        } catch (Exception e) {
                            message.setPayload(Message.EnumDataType.TEXT, e.getMessage());
                        }
                        break;
                    case BINARY:
                        List<Integer> binaryPayload;
                        try {
                            //[104,101,108,108,111]
                            binaryPayload = JSON.parseArray(payload.toString(), Integer.class);
                            message.setPayload(Message.EnumDataType.BINARY, binaryPayload);
                        } catch (Exception e) {
                            message.setPayload(Message.EnumDataType.TEXT, e.getMessage());
                        }
                        break;
                    case DATE: //时间戳
                        // Blank text means now in epoch milliseconds and "iso" means the current
                        // time with a literal 'Z'; String.valueOf(null) is "null", so a null
                        // payload, like any other value, keeps the payload the constructor set.
                        final String strValue = String.valueOf(payload);
                        if (StringUtils.isBlank(strValue)) {
                            Long dateValue = System.currentTimeMillis();
                            message.setPayload(Message.EnumDataType.DATE, dateValue);
                        } else if ("iso".equals(strValue)) {
                            String dateValue = DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            message.setPayload(Message.EnumDataType.DATE, dateValue);
                        }
                        break;
                    case ENV_SHARED_VAR:
                        // 环境变量
                        Object envValue = context.getEnvSharedVar(payload.toString());
                        message.setPayload(Message.EnumDataType.TEXT, envValue);

                        break;
                    case MSG:
                        // 消息属性，不做任何处理
                        break;
                    default:
                        throw new RuleEngineException("暂不支持的【payload】数据类型：" + payloadType);
                }
            } else if ("topic".equals(key)) {
                // 消息主题
                final String valueType = MapUtils.getString(prop, "vt");
                final Message.EnumDataType valueDataType = Message.EnumDataType.of(valueType);
                final Object value = MapUtils.getObject(prop, "v");
                switch (valueDataType) {
                    case GLOBAL_SHARED_VAR: //全局配置参数变量
                        Object globalValue = context.getGlobalSharedVar(value.toString());
                        // A missing shared variable sets the topic to null instead of keeping the
                        // configured topic.
                        if (globalValue != null) {
                            message.setTopic(String.valueOf(globalValue));
                        } else {
                            message.setTopic(null);
                        }
                        break;
                    case FLOW_SHARED_VAR: //流程配置参数变量
                        Object flowValue = context.getFlowSharedVar(value.toString());
                        if (flowValue != null) {
                            message.setTopic(String.valueOf(flowValue));
                        } else {
                            message.setTopic(null);
                        }
                        break;
                    case TEXT: //文本字符串
                        // TEXT restores the node's configured topic field and ignores this entry's
                        // "v".
                        message.setTopic(topic);
                        break;
                    case NUMBER: //数值
                    case BOOLEAN: //布尔
                    case JSON:
                    case BINARY:
                        // These types are only turned into strings: a "v" of 5 gives the topic
                        // "5", and a null "v" sets the topic to null.
                        if (value != null) {
                            message.setTopic(String.valueOf(value));
                        } else {
                            message.setTopic(null);
                        }
                        break;
                    case DATE: //时间戳
                        // Uses the same placeholders as the payload, but the millisecond value is
                        // stored as a string because the topic is text.
                        final String strValue = String.valueOf(value);
                        if (StringUtils.isBlank(strValue)) {
                            String dateValue = String.valueOf(System.currentTimeMillis());
                            message.setTopic(dateValue);
                        } else if ("iso".equals(strValue)) {
                            String dateValue = DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            message.setTopic(dateValue);
                        }
                        break;
                    case ENV_SHARED_VAR: //环境变量
                        Object envValue = context.getEnvSharedVar(value.toString());
                        if (envValue != null) {
                            message.setTopic(String.valueOf(envValue));
                        } else {
                            message.setTopic(null);
                        }
                        break;
                    case MSG:
                        // 消息属性，不做任何处理
                        break;
                    default:
                        throw new RuleEngineException("暂不支持的【topic】数据类型：" + valueType);
                }
            } else {
                // 消息属性
                final String valueType = MapUtils.getString(prop, "vt");
                final Message.EnumDataType valueDataType = Message.EnumDataType.of(valueType);
                final Object value = MapUtils.getObject(prop, "v");
                switch (valueDataType) {
                    case GLOBAL_SHARED_VAR: //全局配置参数变量
                        Object globalValue = context.getGlobalSharedVar(value.toString());
                        message.setProp(key, valueDataType, globalValue);
                        break;
                    case FLOW_SHARED_VAR: //流程配置参数变量
                        Object flowValue = context.getFlowSharedVar(value.toString());
                        message.setProp(key, valueDataType, flowValue);
                        break;
                    case TEXT: //文本字符串
                    case NUMBER: //数值
                    case BOOLEAN: //布尔
                        message.setProp(key, valueDataType, value);
                        break;
                    case JSON:
                        JSONObject object;
                        try {
                            // A parse failure stores the exception message as a TEXT property
                            // under the same key.
                            object = JSON.parseObject(value.toString());
                            message.setProp(key, Message.EnumDataType.JSON, object);
                        } catch (Exception e) {
                            message.setProp(key, Message.EnumDataType.TEXT, e.getMessage());
                        }
                        break;
                    case BINARY:
                        List<Integer> binaryValue;
                        try {
                            //[104,101,108,108,111]
                            binaryValue = JSON.parseArray(value.toString(), Integer.class);
                            message.setProp(key, Message.EnumDataType.BINARY, binaryValue);
                        } catch (Exception e) {
                            message.setProp(key, Message.EnumDataType.TEXT, e.getMessage());
                        }
                        break;
                    case DATE: //时间戳
                        // Blank stores epoch milliseconds as a Long property and "iso" a formatted
                        // string; any other value adds no property.
                        final String strValue = String.valueOf(value);
                        if (StringUtils.isBlank(strValue)) {
                            Long dateValue = System.currentTimeMillis();
                            message.setProp(key, Message.EnumDataType.DATE, dateValue);
                        } else if ("iso".equals(strValue)) {
                            String dateValue = DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            message.setProp(key, Message.EnumDataType.DATE, dateValue);
                        }
                        break;
                    case ENV_SHARED_VAR:
                        // 环境变量
                        Object envValue = context.getEnvSharedVar(value.toString());
                        message.setProp(key, valueDataType, envValue);

                        break;
                    case MSG:
                        // 消息属性，不做任何处理
                        break;
                    default:
                        // An unknown type aborts the whole build with RuleEngineException, so
                        // entries already applied are lost along with the message.
                        throw new RuleEngineException("暂不支持的【prop】数据类型：" + valueType);
                }
            }
        }

        // Sets the node's runtime context on the finished message; it is the same context the
        // constructor received above.
        message.setRuntimeContext(getRuntimeContext());

        return message;
    }


    /***
     * 入队列
     * @param message
     */
    public static void addMessage(String flowId, String flowCurrentVersionId, String nodeId, Message message) {
        // The queue is an unbounded LinkedBlockingQueue, so add does not wait; the full key lets
        // consume route the message to the instance registered for that exact version.
        queue.add(new Tuple<>(makeFullKey(flowId, flowCurrentVersionId, nodeId), message));
    }

    /**
     * 消费队列
     */
    public static void consume() {
        // Loops forever on the calling thread and blocks in take until a message arrives; all
        // inject nodes share this loop, so one slow node delays every other queued message.
        while (true) {
            try {
                Tuple<String, Message> tMessage = queue.take();
                final String key = tMessage.getItem1();
                final Message message = tMessage.getItem2();

                // No registered instance means the node was stopped or replaced by a newer flow
                // version, and its message is discarded.
                final RuleEngineInjectNode node = flowIdNodeId2NodeMap.get(key);
                if (node == null) {
                    continue;
                }

                Message newMessage = node.processMessage(message);

                // complete receives the result even when it is null, and only a non-null result is
                // forwarded.
                node.complete(newMessage);

                // 分发消息
                if (newMessage != null) {
                    // Walks every inner wire list, and each non-null target receives the same
                    // message instance through onMessage.
                    for (List<AbsNode> absNodes : node.getWires()) {
                        for (AbsNode absNode : absNodes) {
                            if (absNode != null) {
                                absNode.onMessage(newMessage);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in processing or dispatch is logged, and the loop goes on to the
                // next message.
                LOGGER.error("注入节点消息处理异常", e);
            }
        }
    }

    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        // Null parts become "null" through string concatenation, so a null version id still yields
        // a lookup key.
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }

    public static String makeShortKey(String flowId, String nodeId) {
        return flowId + ":" + nodeId;
    }

    public static RuleEngineInjectNode getInstanceByFlowAndNode(String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId) {
        // Returns null when no instance is registered for that exact flow, version and node, for
        // example after stop or after a newer version has started.
        return flowIdNodeId2NodeMap.get(makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId));
    }
}
