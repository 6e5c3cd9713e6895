/*
 * Runs a rule-engine node that injects messages into a flow once after a delay, at a fixed
 * interval, or on a cron schedule, by registering jobs that name the "executeInject" method of the
 * "iiot_ruleengine_node" record set with the platform's task and cron schedulers. start() records
 * each running node in static maps keyed by flow id, flow version id and node id, and stop()
 * removes it. Injected messages travel through one static queue shared by all inject nodes.
 * consume() takes each message, resolves the live node for its key, runs processMessage and
 * complete, and forwards the result to every wired node. makeMessage builds a message from the
 * node's settings and its props.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.common;

import com.alibaba.fastjson.JSON;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 注入
public class RuleEngineInjectNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineInjectNode.class);

    /**
     * Maps "flowId:nodeId" to the flow version id this node was last started under, so start() can
     * find and evict the previous version's entry in flowIdNodeId2NodeMap.
     */
    private static final Map<String, String> flowIdNodeId2CurrentVersionIdMap = new ConcurrentHashMap<>();
    /**
     * Maps "flowId:versionId:nodeId" to the running node. consume() and getInstanceByFlowAndNode
     * resolve nodes only through this map, so a node is reachable only between its start() and
     * stop().
     */
    private static final Map<String, RuleEngineInjectNode> flowIdNodeId2NodeMap = new ConcurrentHashMap<>();
    /**
     * Unbounded queue, so addMessage never blocks; consume() blocks on take() until an entry
     * arrives.
     */
    private static final BlockingQueue<Tuple<String, Message>> queue = new LinkedBlockingQueue<>();
    /**
     * Read and written only under the class lock in start(), so later starts skip the
     * addInjectConsumer call once it has gone through.
     */
    private static volatile boolean initConsumeFinished = false;

    /**
     * When true, one extra injection is scheduled at start, alongside any interval or cron
     * schedule.
     */
    private final boolean once;
    /**
     * Delay in seconds before the one-shot injection; the constructor clamps it to be
     * non-negative.
     */
    private final double onceDelay;
    private final Object payload;
    private final String payloadType;
    private final String topic;
    /**
     * Each entry is read in makeMessage through the keys "p" (property name), "vt" (value type)
     * and "v" (value).
     */
    private final List<Map<String, Object>> props;
    /**
     * Interval in whole seconds, kept as text and parsed only when scheduling.
     */
    private final String repeat;
    /**
     * Five-field Unix cron expression, converted to Quartz form by unix2quartz before it is
     * scheduled.
     */
    private final String crontab;

    public RuleEngineInjectNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        // A missing "settings" entry gives null; the MapUtils getters below then return false, 0
        // or null.
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        once = MapUtils.getBooleanValue(settings, "once");
        double dOnceDelay = MapUtils.getDoubleValue(settings, "onceDelay");
        // Example: a missing or negative value such as -2 becomes 0, while 1.5 is kept and later
        // becomes 1500 ms.
        onceDelay = dOnceDelay > 0d ? dOnceDelay : 0d;
        payload = MapUtils.getObject(settings, "payload");
        payloadType = MapUtils.getString(settings, "payloadType");
        topic = MapUtils.getString(settings, "topic");
        // Unchecked cast: the "props" setting must be a list of maps.
        props = (List<Map<String, Object>>) MapUtils.getObject(settings, "props");
        repeat = MapUtils.getString(settings, "repeat");
        crontab = MapUtils.getString(settings, "crontab");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node neither calls super.start() nor registers in the static maps, so it
        // never receives queued messages.
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】注入节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
        // 启动节点
        String shortKey = makeShortKey(getFlowId(), getId());
        String currenVersionId = flowIdNodeId2CurrentVersionIdMap.get(shortKey);
        String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
        // Example: "f1:n1" was registered under version "v1" and the node now starts as "v2". The
        // entry "f1:v1:n1" is removed, so consume() drops messages still queued for the old
        // version.
        if (currenVersionId != null && !currenVersionId.equals(getFlowCurrentVersionId())) {
            flowIdNodeId2NodeMap.remove(makeFullKey(getFlowId(), currenVersionId, getId()));
        }
        // Registration comes before scheduling, so a job that fires with no delay can already
        // resolve this node by its full key.
        flowIdNodeId2CurrentVersionIdMap.put(shortKey, getFlowCurrentVersionId());
        flowIdNodeId2NodeMap.put(fullKey, this);
        try {
            // The class-level lock makes concurrent start() calls on different inject nodes invoke
            // addInjectConsumer one at a time.
            synchronized (RuleEngineInjectNode.class) {
                // The flag is set only after the consumer call succeeds. If addInjectConsumer
                // throws, a later start() retries it.
                if (!initConsumeFinished) {
                    Meta meta = BaseContextHandler.getMeta();
                    RecordSet ruleEngineNodeRs = meta.get("iiot_ruleengine_node");
                    // 启动消息处理
                    ruleEngineNodeRs.call("addInjectConsumer", 1);
                    initConsumeFinished = true;
                }
            }
            // Chooses by which settings are non-blank. Neither repeat nor crontab schedules only
            // the one-shot injection, and only if once is set. Repeat alone adds an interval job,
            // and crontab alone adds a cron job. With both set, an error is logged and nothing is
            // scheduled.
            if (StringUtils.isBlank(repeat) && StringUtils.isBlank(crontab)) {
                if (once) {
                    startOnceSchedule(); // 调度单次注入
                }
            } else if (StringUtils.isNotBlank(repeat) && StringUtils.isBlank(crontab)) {
                if (once) {
                    startOnceSchedule(); // 调度单次注入
                }
                startIntervalScheduling(); // 调度周期性执行
            } else if (StringUtils.isBlank(repeat) && StringUtils.isNotBlank(crontab)) {
                if (once) {
                    startOnceSchedule(); // 调度单次注入
                }
                startCronScheduling(); // 调度指定时间段周期性执行
            } else {
                LOGGER.error("规则引擎【{}】注入节点【{}】配置有误（请任选【无】/【周期性执行】/【指定时间段周期性执行】/【指定时间执行】），启动失败", getFlowName(), getName());
            }
            LOGGER.info("规则引擎【{}】注入节点【{}】启动成功", getFlowName(), getName());
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】注入节点【{}】启动失败", new Object[]{getFlowName(), getName(), e});
        }
    }

    @Override
    public void stop() {
        // The branch structure mirrors start(), so stop() cancels the same kinds of jobs that
        // start() created for the same settings.
        super.stop();
        try {
            if (StringUtils.isBlank(repeat) && StringUtils.isBlank(crontab)) {
                if (once) {
                    stopOnceSchedule(); // 停止单次注入
                }
            } else if (StringUtils.isNotBlank(repeat) && StringUtils.isBlank(crontab)) {
                if (once) {
                    stopOnceSchedule(); // 停止单次注入
                }
                stopIntervalScheduling(); // 停止周期性执行
            } else if (StringUtils.isBlank(repeat) && StringUtils.isNotBlank(crontab)) {
                if (once) {
                    stopOnceSchedule(); // 停止单次注入
                }
                stopCronScheduling(); // 停止指定时间段周期性执行
            } else {
                LOGGER.error("规则引擎【{}】注入节点【{}】配置有误（请任选【无】/【周期性执行】/【指定时间段周期性执行】/【指定时间执行】），启动失败", getFlowName(), getName());
            }
            // 停止节点
            String shortKey = makeShortKey(getFlowId(), getId());
            String fullKey = makeFullKey(getFlowId(), getFlowCurrentVersionId(), getId());
            flowIdNodeId2CurrentVersionIdMap.remove(shortKey);
            flowIdNodeId2NodeMap.remove(fullKey);
            LOGGER.info("规则引擎【{}】注入节点【{}】停止成功", getFlowName(), getName());
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】注入节点【{}】停止失败", new Object[]{getFlowName(), getName(), e});
        }
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    // 单次注入
    private void startOnceSchedule() {
        try {
            // Seconds become milliseconds, truncated: 2.5 gives 2500 and 0.0005 gives 0.
            long initDelay = (long) (onceDelay * 1000d);
            String ruleEngineId = getFlowId();
            String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
            String ruleEngineNodeId = getId();
            // The job name equals the registry's full key, so stopOnceSchedule can cancel the job
            // by rebuilding the same name, and each flow version gets its own name.
            String jobName = makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
            Meta meta = BaseContextHandler.getMeta();
            RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
            // Passes the job name, the target record set and method, the ids that identify this
            // node version, and the delay in milliseconds.
            taskSchedulerRs.call(
                    "delay_with_args",
                    jobName,
                    "iiot_ruleengine_node",
                    "executeInject",
                    new HashMap<String, Object>() {
                        {
                            put("rule_engine_id", ruleEngineId);
                            put("rule_engine_current_version_id", ruleEngineCurrentVersionId);
                            put("rule_engine_node_id", ruleEngineNodeId);
                        }
                    },
                    initDelay,
                    null
            );
            LOGGER.info("规则引擎【{}】注入节点【{}】调度单次注入成功, 延迟【{}ms】执行", getFlowName(), getName(), initDelay);
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】注入节点【{}】调度单次注入失败", new Object[]{getFlowName(), getName(), e});
        }
    }

    // 单次注入
    private void stopOnceSchedule() {
        try {
            String ruleEngineId = getFlowId();
            String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
            String ruleEngineNodeId = getId();
            String jobName = makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
            Meta meta = BaseContextHandler.getMeta();
            RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
            taskSchedulerRs.call("cancelTask", jobName);
            LOGGER.info("规则引擎【{}】注入节点【{}】停止单次注入成功", getFlowName(), getName());
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}】注入节点【{}】停止单次注入失败", new Object[]{getFlowName(), getName(), e});
        }
    }

    // 间隔周期性执行
    private void startIntervalScheduling() {
        long interval = 0;
        try {
            // Example: "30" gives 30000 ms. A value such as "1.5" or " 30" makes Long.parseLong
            // throw, and the error is rethrown as a RuleEngineException, which start() catches.
            interval = Long.parseLong(repeat) * 1000L;
        } catch (Exception e) {
            String message = String.format("规则引擎【%s】注入节点【%s】调度周期性执行失败，参数【repeat】配置错误:【%s】", getFlowName(), getName(), repeat);
            LOGGER.error(message, e);
            throw new RuleEngineException(message);
        }
        String ruleEngineId = getFlowId();
        String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
        String ruleEngineNodeId = getId();
        String jobName = makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
        Meta meta = BaseContextHandler.getMeta();
        RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
        // The interval job uses the same naming and arguments as the one-shot job, with the
        // interval in milliseconds in place of the delay.
        taskSchedulerRs.call(
                "cycle_with_args",
                jobName,
                "iiot_ruleengine_node",
                "executeInject",
                new HashMap<String, Object>() {
                    {
                        put("rule_engine_id", ruleEngineId);
                        put("rule_engine_current_version_id", ruleEngineCurrentVersionId);
                        put("rule_engine_node_id", ruleEngineNodeId);
                    }
                },
                interval,
                null
        );
        LOGGER.info("规则引擎【{}】注入节点【{}】调度【{}ms】周期性执行", getFlowName(), getName(), interval);
    }

    // 间隔周期性执行
    private void stopIntervalScheduling() {
        // The parsed interval is used only in the log line after cancelling; cancellation itself
        // needs only the job name.
        long interval = 0;
        try {
            interval = Long.parseLong(repeat) * 1000L;
        } catch (Exception e) {
            String message = String.format("规则引擎【%s】注入节点【%s】停止周期性执行失败，参数【repeat】配置错误:【%s】", getFlowName(), getName(), repeat);
            LOGGER.error(message, e);
            throw new RuleEngineException(message);
        }
        String ruleEngineId = getFlowId();
        String ruleEngineCurrentVersionId = getFlowCurrentVersionId();
        String ruleEngineNodeId = getId();
        String jobName = makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
        Meta meta = BaseContextHandler.getMeta();
        RecordSet taskSchedulerRs = meta.get("iiot_task_scheduler");
        taskSchedulerRs.call(
                "cancelTask",
                jobName
        );
        LOGGER.info("规则引擎【{}】注入节点【{}】停止【{}ms】周期性执行", getFlowName(), getName(), interval);
    }

    // 指定时间段周期性执行
    private void startCronScheduling() {
        try {
            // The conversion runs first, so an invalid expression fails before the cron scheduler
            // is contacted.
            String cronExpr = unix2quartz(crontab);
            Meta meta = BaseContextHandler.getMeta();
            RecordSet cronSchedulerRs = meta.get("iiot_cron_scheduler");
            // Cron jobs are identified by the target record set, the method and the three ids
            // rather than by a job name; stopCronScheduling passes the same values to cancel.
            cronSchedulerRs.call(
                    "executeWithArgs",
                    "iiot_ruleengine_node",
                    "executeInject",
                    getFlowId(),
                    getFlowCurrentVersionId(),
                    getId(),
                    cronExpr
            );
            LOGGER.info("规则引擎【{}】注入节点【{}】调度【{}】指定时间段/时间周期性执行", getFlowName(), getName(), crontab);
        } catch (Exception e) {
            String message = String.format("规则引擎【%s】注入节点【%s】调度【%s】指定时间段/时间周期性执行失败", getFlowName(), getName(), crontab);
            LOGGER.error(message, e);
            throw new RuleEngineException(message, e);
        }
    }

    // 指定时间段周期性执行
    private void stopCronScheduling() {
        try {
            Meta meta = BaseContextHandler.getMeta();
            RecordSet cronSchedulerRs = meta.get("iiot_cron_scheduler");
            cronSchedulerRs.call(
                    "cancelWithArgs",
                    "iiot_ruleengine_node",
                    "executeInject",
                    getFlowId(),
                    getFlowCurrentVersionId(),
                    getId()
            );
            LOGGER.info("规则引擎【{}】注入节点【{}】停止【{}】指定时间段/时间周期性执行", getFlowName(), getName(), crontab);
        } catch (Exception e) {
            String message = String.format("规则引擎【%s】注入节点【%s】停止【%s】指定时间段/时间周期性执行", getFlowName(), getName(), crontab);
            LOGGER.error(message, e);
            throw new RuleEngineException(message, e);
        }
    }

    // 将Unix格式的Cron表达式转换为Quartz格式的Cron表达式
    public static String unix2quartz(String unixCronExpression) {
        // Unix Cron表达式
        // 分 时 日 月 星期
        // 创建Unix定义
        CronDefinition unixCronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);
        // 解析Unix表达式
        CronParser unixParser = new CronParser(unixCronDefinition);
        // The parser accepts only Unix cron syntax and throws on anything else;
        // startCronScheduling wraps that failure in a RuleEngineException.
        Cron unixCron = unixParser.parse(unixCronExpression);
        // 映射Unix到Quartz的转换器
        CronMapper mapper = CronMapper.fromUnixToQuartz();
        // The mapper translates the parsed Unix fields into the Quartz layout, and asString()
        // renders the result.
        Cron quartzCron = mapper.map(unixCron);
        // 返回Quartz表达式
        return quartzCron.asString();
        // Quartz Cron 表达式：
        // 秒 分 时 日 月 星期 每年
    }

    /**
     * Starts from the settings' payload, payload type and topic, then applies each prop in list
     * order. A "payload" prop resolves the payload again from payloadType and the settings'
     * payload, ignoring the prop's own value. A "topic" prop resolves its own value by its own
     * type. Any other key becomes a custom property stored as given.
     */
    public Message makeMessage() {
        // Uses "" as the flow id when there is no runtime context or flow.
        String ruleEngineId = getRuntimeContext() != null ? getRuntimeContext().getFlow() != null ? getRuntimeContext().getFlow().getId() : "" : "";
        Message message = new Message(ruleEngineId, Message.EnumDataType.of(payloadType), payload, topic, getRuntimeContext());
        // Later props with the same key overwrite what earlier ones set.
        for (Map<String, Object> prop : props) {
            String key = MapUtils.getString(prop, "p");
            if ("payload".equals(key)) {
                Message.EnumDataType valueDataType = Message.EnumDataType.of(payloadType);
                switch (valueDataType) {
                    // For the shared-variable types, the payload text is the variable name, and
                    // the resolved value is stored as TEXT.
                    case GLOBAL_SHARED_VAR: { // 全局共享变量
                        Object value = getRuntimeContext().getGlobalSharedVar(payload.toString());
                        message.setPayload(Message.EnumDataType.TEXT, value);
                        break;
                    }
                    case FLOW_SHARED_VAR: { // 规则引擎共享变量
                        Object value = getRuntimeContext().getFlowSharedVar(getFlowId(), payload.toString());
                        message.setPayload(Message.EnumDataType.TEXT, value);
                        break;
                    }
                    case TEXT:
                        message.setPayload(Message.EnumDataType.TEXT, payload);
                        break;
                    case NUMBER:
                        message.setPayload(Message.EnumDataType.NUMBER, payload);
                        break;
                    case BOOLEAN:
                        message.setPayload(Message.EnumDataType.BOOLEAN, payload);
                        break;
                    case JSON:
                        message.setPayload(Message.EnumDataType.JSON, payload);
                        break;
                    case BINARY:
                        message.setPayload(Message.EnumDataType.BINARY, payload);
                        break;
                    // A blank payload gives the current epoch milliseconds as NUMBER, and "iso"
                    // gives the current time as text. A null payload becomes "null" through
                    // String.valueOf, which is neither, so the payload from the constructor is
                    // kept.
                    case DATE: {
                        String strValue = String.valueOf(payload);
                        if (StringUtils.isBlank(strValue)) {
                            message.setPayload(Message.EnumDataType.NUMBER, System.currentTimeMillis());
                        } else {
                            // The 'Z' in the pattern is a literal character, not a zone field.
                            if ("iso".equals(strValue)) {
                                message.setPayload(Message.EnumDataType.TEXT, DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                            }
                        }
                        break;
                    }
                    case ENV_SHARED_VAR: { // 环境变量
                        Object value = getRuntimeContext().getEnvSharedVar(getTenantId(), payload.toString());
                        message.setPayload(Message.EnumDataType.TEXT, value);
                        break;
                    }
                    // MSG has no incoming message to read from, so the payload becomes the literal
                    // text "undefined".
                    case MSG:
                        message.setPayload(Message.EnumDataType.TEXT, "undefined");
                        break;
                    default:
                        throw new RuleEngineException("暂不支持的payload数据类型：" + payloadType);
                }
            } else if ("topic".equals(key)) {
                String valueType = MapUtils.getString(prop, "vt");
                Message.EnumDataType valueDataType = Message.EnumDataType.of(valueType);
                Object value = MapUtils.getObject(prop, "v");
                switch (valueDataType) {
                    case GLOBAL_SHARED_VAR: { // 全局共享变量
                        // Topic shared variables are read straight from the storage manager, keyed
                        // by the prop's value. A missing variable gives null, which String.valueOf
                        // turns into the topic "null".
                        Object value1 = getRuntimeContext().getSharedVarStorageManager().getGlobalSharedVarStorage().get(value.toString());
                        message.setTopic(String.valueOf(value1));
                        break;
                    }
                    case FLOW_SHARED_VAR: { // 规则引擎共享变量
                        Object value2 = getRuntimeContext().getSharedVarStorageManager().getFlowSharedVarStorage().get(value.toString());
                        message.setTopic(String.valueOf(value2));
                        break;
                    }
                    // A TEXT topic prop uses the settings topic, not the prop's own value.
                    case TEXT:
                        message.setTopic(topic);
                        break;
                    case NUMBER:
                        message.setTopic(String.valueOf(value));
                        break;
                    case BOOLEAN:
                        message.setTopic(String.valueOf(value));
                        break;
                    case JSON: {
                        // Example: v = abc serializes to "abc" with surrounding quotes; the first
                        // check strips one character from each end, leaving abc, and the second
                        // check does not match.
                        String jsonValue = JSON.toJSONString(value);
                        if (jsonValue.startsWith("\"")) { // 去掉首尾引号
                            jsonValue = jsonValue.substring(1, jsonValue.length() - 1);
                        }
                        if (jsonValue.endsWith("\"")) { // 去掉首尾引号
                            jsonValue = jsonValue.substring(0, jsonValue.length() - 2);
                        }
                        message.setTopic(jsonValue);
                        break;
                    }
                    case BINARY:
                        message.setTopic(String.valueOf(value));
                        break;
                    // A blank value gives the epoch milliseconds as text, "iso" gives the
                    // formatted current time, and any other value gives "undefined".
                    case DATE: {
                        String strValue = String.valueOf(value);
                        if (StringUtils.isBlank(strValue)) {
                            message.setTopic(String.valueOf(System.currentTimeMillis()));
                        } else {
                            if ("iso".equals(strValue)) {
                                message.setTopic(DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                            } else {
                                message.setTopic("undefined");
                            }
                        }
                        break;
                    }
                    case ENV_SHARED_VAR: { // 环境变量
                        // Here the tenant id comes from the flow, whereas the payload branch uses
                        // getTenantId().
                        String tenantId = getRuntimeContext().getFlow().getTenantId();
                        Object value9 = getRuntimeContext().getEnvSharedVar(tenantId, value.toString());
                        message.setTopic(String.valueOf(value9));
                        break;
                    }
                    case MSG:
                        message.setTopic("undefined");
                        break;
                    default:
                        throw new RuleEngineException("暂不支持的topic数据类型：" + valueType);
                }
            } else {
                // Custom properties are stored with their declared type without resolving shared
                // variables.
                String valueType = MapUtils.getString(prop, "vt");
                Message.EnumDataType valueDataType = Message.EnumDataType.of(valueType);
                Object value = MapUtils.getObject(prop, "v");
                message.setProp(key, valueDataType, value);
            }
        }
        // Sets the runtime context on the finished message after all props have been applied.
        message.setRuntimeContext(getRuntimeContext());
        return message;
    }

    /**
     * Enqueues whether or not the node is registered; consume() filters out unknown keys when it
     * takes the entry.
     */
    public static void addMessage(String flowId, String flowCurrentVersionId, String nodeId, Message message) {
        queue.add(new Tuple<>(makeFullKey(flowId, flowCurrentVersionId, nodeId), message));
    }

    /**
     * Never returns. Each failure, including an InterruptedException from take(), is caught inside
     * the loop, which then waits for the next entry.
     */
    public static void consume() {
        while (true) {
            try {
                Tuple<String, Message> tMessage = queue.take();
                String key = tMessage.getItem1();
                Message message = tMessage.getItem2();
                // Messages for stopped nodes or superseded versions find no entry and are
                // discarded.
                RuleEngineInjectNode node = flowIdNodeId2NodeMap.get(key);
                if (node == null) { // 注入的节点为null（可能已停止）则跳过
                    continue;
                }
                // 节点消息处理
                Message newMessage = node.processMessage(message);
                node.complete(newMessage);
                // 节点连接发送消息
                if (newMessage != null) {
                    // Each inner list of wires is a group of targets; every non-null target in
                    // every group gets the same message instance.
                    for (List<AbsNode> absNodes : node.getWires()) {
                        for (AbsNode absNode : absNodes) {
                            if (absNode != null) {
                                absNode.onMessage(newMessage);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("注入节点消息处理异常", e);
            }
        }
    }

    /**
     * Example: flow "f1", version "v2", node "n1" give "f1:v2:n1".
     */
    public static String makeFullKey(String flowId, String flowCurrentVersionId, String nodeId) {
        return flowId + ":" + flowCurrentVersionId + ":" + nodeId;
    }

    public static String makeShortKey(String flowId, String nodeId) {
        return flowId + ":" + nodeId;
    }

    /**
     * Returns null when the node is not started or was started under a different version id.
     */
    public static RuleEngineInjectNode getInstanceByFlowAndNode(String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId) {
        return flowIdNodeId2NodeMap.get(makeFullKey(ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId));
    }
}
