package com.lanrilor.iiot.apps.ruleengine.model.main;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dto.RuleExecStrategy;
import com.lanrilor.iiot.apps.ruleengine.common.dto.RuleScriptResult;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeExecutionEnd;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeExecutionMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.AggModelUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.KeyLogUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.PolandExpressionUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "规则引擎", displayFormat = "{name}")
public class RuleEngine extends BaseModel<RuleEngine> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngine.class);

    /**
     * Accepts only CJK ideographs and word characters (letters, digits, underscore), so a name
     * containing spaces or punctuation fails validation.
     */
    @Property(displayName = "名称", dataType = DataType.STRING, length = 128, toolTips = "请输入名称")
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    @Validate.NotBlank
    private String name;

    /**
     * Stored as JSON text. create fills a missing value with a one-element list holding
     * ["ruleengine_group_all"]. search and searchWithNode parse the text back into a list, and
     * text that is not a JSON array becomes an empty list.
     */
    @Property(displayName = "分组", dataType = DataType.LIST, length = 1024)
    @Validate.NotBlank
    private List<String> group_id;

    @Property(displayName = "启用状态", defaultValue = "1")
    private Boolean is_enable;

    @Property(displayName = "标签", dataType = DataType.TEXT)
    private String labels;

    @Property(displayName = "描述", dataType = DataType.STRING, length = 500)
    private String describe;

    /**
     * Precondition kind read by ruleExecConditionHandler: "1" always passes, "2" evaluates
     * condition_expression and "3" evaluates the program chain in condition_script. Any other
     * value, null included, also passes.
     */
    @Property(displayName = "前置条件", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {@Option(label = "无条件", value = "1"), @Option(label = "表达式", value = "2"),
            @Option(label = "脚本", value = "3"),})
    private String condition;

    @Property(displayName = "前置条件表达式", dataType = DataType.TEXT)
    private String condition_expression;

    @Property(displayName = "前置条件脚本", dataType = DataType.LIST, length = 1024)
    private List<String> condition_script;

    /**
     * How a "2" precondition is judged: "1" takes the expression value as is and "2" negates it.
     * Any other value fires only when the result differs from condition_pre_result.
     */
    @Property(displayName = "前置条件判断依据", dataType = DataType.SELECTION, length = 16)
    @Selection(values = {@Option(label = "真", value = "1"), @Option(label = "假", value = "2"),
            @Option(label = "值变化", value = "3"),})
    private String condition_judge;

    /**
     * Previous precondition value used by the value-change judge; while it is null, that judge
     * never fires.
     */
    @Property(displayName = "前置条件上次执行的结果", dataType = DataType.TEXT)
    private String condition_pre_result;

    /**
     * Main program kind read by mainProgramHandler: "1" runs main_program_expression and "2" runs
     * the user programs listed in main_program_script. Other values run nothing.
     */
    @Property(displayName = "前置条件判断依据", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {@Option(label = "表达式", value = "1"), @Option(label = "脚本", value = "2"),})
    private String main_program;

    @Property(displayName = "主程序表达式", dataType = DataType.TEXT)
    private String main_program_expression;

    /**
     * The value of each entry is a user program id; getProgramIdOfMainProgram accepts either this
     * list or its JSON text.
     */
    @Property(displayName = "主程序脚本", dataType = DataType.LIST, length = 2048)
    private List<MainProgramDefine> main_program_script;

    /**
     * Codes are compared as strings throughout: "1" runs once, "2" runs execution_times times, "3"
     * runs until the end condition holds, and "4" follows cron. create and historyCreate force "3"
     * onto every non-timer rule.
     */
    @Property(displayName = "执行模式", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {@Option(label = "一次", value = "1"), @Option(label = "多次", value = "2"),
            @Option(label = "直到", value = "3"), @Option(label = "自定义Cron表达式", value = "4")})
    private String execution_mode;

    /**
     * Compared only when execution_mode is "2". endConditionHandler ends the rule once the run
     * count reaches this value, and needSubmitTaskScheduler stops resubmitting at the same count.
     */
    @Property(displayName = "执行次数", dataType = DataType.INTEGER, defaultValue = "1")
    @Validate.Min(1)
    @Validate.Max(999999999)
    private Integer execution_times;

    /**
     * Step in milliseconds that getRuleNextExecTime and the start-time catch-up loops in create
     * and historyCreate add to next_time.
     */
    @Property(displayName = "执行间隔(ms)", dataType = DataType.INTEGER, defaultValue = "1000")
    @Validate.Min(500)
    @Validate.Max(2147483000L)
    private Integer execution_duration;

    /**
     * Checked by endConditionHandler after the count and end-time checks: "1" never ends the rule
     * there, while "2" evaluates execution_end_expression as judged by execution_end_judge.
     */
    @Property(displayName = "结束执行", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {@Option(label = "无条件", value = "1"), @Option(label = "表达式", value = "2"),})
    private String execution_end;

    @Property(displayName = "结束执行判断依据", dataType = DataType.SELECTION, length = 16)
    @Selection(values = {@Option(label = "真", value = "1"), @Option(label = "假", value = "2"),
            @Option(label = "值变化", value = "3"),})
    private String execution_end_judge;

    @Property(displayName = "结束执行的表达式", dataType = DataType.TEXT)
    private String execution_end_expression;

    @Property(displayName = "结束执行表达式上次执行的结果", dataType = DataType.TEXT)
    private String execution_end_pre_result;

    /**
     * Row value only. The live count used by timer runs is the copy in the Redis rule context,
     * which execRuleByTimer merges over the row and execModeHandler increments.
     */
    @Property(displayName = "已执行的次数", dataType = DataType.INTEGER, defaultValue = "0")
    private Integer executed_times;

    /**
     * Codes come from EnumRuntimeStatus. END stops resubmission in needSubmitTaskScheduler, and
     * timer code paths mirror the value into the Redis rule context.
     */
    @Property(displayName = "执行状态", dataType = DataType.SELECTION, length = 16)
    @Selection(values = {@Option(label = "未运行", value = "pending"), @Option(label = "运行中", value = "executing"),
            @Option(label = "已停用", value = "stopped"), @Option(label = "已结束", value = "end")})
    private String execution_status;

    @Property(displayName = "Cron表达式", dataType = DataType.STRING, length = 240)
    private String cron;

    /**
     * Written as text in this millisecond format by DateUtil.formatDateMilliSecond;
     * execRuleByTimer postpones a run until this instant has passed.
     */
    @Property(displayName = "下次执行的时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date next_time;

    /**
     * execRuleByTimer returns early for any rule that is not "timer". A "subscribe" rule runs its
     * user programs directly in mainProgramHandler, and changeHighCodeExecutionStatus marks
     * subscribe, mqtt and rabbitmq rules EXECUTING as soon as they are applied enabled.
     */
    @Property(displayName = "类型", dataType = DataType.SELECTION, length = 16, dbIndex = true)
    @Selection(values = {@Option(label = "定时器", value = "timer"), @Option(label = "数据订阅", value = "subscribe"),
        @Option(label = "MQTT消费者", value = "mqtt"), @Option(label = "RabbitMq消费者", value = "rabbitmq")})
    private String trigger_type;

    @Property(displayName = "MQTT同步配置", dataType = DataType.STRING, length = 240)
    private String mqtt_forward_config_id;
    
    @Property(displayName = "RabbitMQ同步配置", dataType = DataType.STRING, length = 240)
    private String rabbitmq_forward_config_id;

    @Property(displayName = "来源", dataType = DataType.SELECTION, length = 16, defaultValue = "ruleengine")
    @Selection(values = {@Option(label = "ruleengine", value = "ruleengine"), @Option(label = "order", value = "order"),
            @Option(label = "aggregation", value = "aggregation"), @Option(label = "dataservice", value = "dataservice"),
            @Option(label = "flow", value = "flow")})
    private String source;

    /**
     * While this start lies in the future, execRuleByTimer resubmits the rule with the remaining
     * delay, and create pushes next_time forward to it.
     */
    @Property(displayName = "执行开始时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_execute_time;

    @Property(displayName = "执行结束时间", dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_execute_time;

    /**
     * deleteV2 and delete refuse the whole request when any selected record carries this flag.
     */
    @Property(displayName = "是否种子任务", defaultValue = "0")
    private Boolean is_seed;

    @Property(displayName = "工况订阅范围", dataType = DataType.TEXT)
    private String subscribe_property;

    @Property(displayName = "工况订阅范围（前端使用）", dataType = DataType.TEXT)
    private String subscribe_property_ext;

    @Property(displayName = "触发方式", dataType = DataType.SELECTION, length = 16, defaultValue = "2")
    @Selection(values = {@Option(label = "模型任一属性有工况值上报即触发", value = "1"),
            @Option(label = "订阅的任一属性有工况上报即触发", value = "2"),
            @Option(label = "订阅的所有属性同时有工况上报即触发", value = "3"),})
    private String subscribe_trigger_type;

    @Property(displayName = "时间窗口", defaultValue = "0")
    private Boolean store_delay;

    @Property(displayName = "触发时延(s)", dataType = DataType.INTEGER, defaultValue = "2")
    @Validate.Min(1)
    @Validate.Max(600)
    private Integer store_delay_duration;

    /**
     * Kept as JSON text: create, update and the batch handlers serialize a map, and readers accept
     * text or a map before parsing it into RuleExecStrategy for aggregation timing. On create its
     * exec_time_end entry is copied into end_execute_time.
     */
    @Property(displayName = "执行策略", dataType = DataType.OBJECT)
    private Map<String, Object> exec_strategy;

    @Property(displayName = "目标存储", dataType = DataType.OBJECT)
    private Map<String, Object> dest_store;

    @Property(displayName = "规则引擎当前版本ID", dataType = DataType.STRING, length = 64)
    private String current_version_id;

    /**
     * EnumRuleEngineMode picks the branch in deleteV2, startUsing, stopUsing and applyVersion; a
     * record that is neither LOW_CODE nor HIGH_CODE matches none of those branches.
     */
    @Property(displayName = "配置类型", dataType = DataType.SELECTION, length = 16, defaultValue = "PENDING")
    @Selection(values = {@Option(label = "待配置", value = "PENDING"), @Option(label = "画布", value = "LOW_CODE"),
            @Option(label = "高码", value = "HIGH_CODE")})
    private String mode;

    @Property(displayName = "失败重试次数", dataType = DataType.INTEGER, defaultValue = "0")
    private Integer fail_attempt_cnt;

    @Property(displayName = "失败重试间隔", dataType = DataType.INTEGER, defaultValue = "0")
    private Integer fail_attempt_interval;

    @Property(displayName = "最终失败执行策略", dataType = DataType.SELECTION, length = 16, defaultValue = "1")
    @Selection(values = {@Option(label = "停止", value = "1"), @Option(label = "跳过", value = "2")})
    private String final_fail_execute_strategy;

    /**
     * Canvas node list; in searchWithNode results it is replaced by the iiot_ruleengine_node rows
     * of the rule.
     */
    @Property(displayName = "节点列表", dataType = DataType.LIST, length = 4096)
    private List<String> nodes;

    /**
     * Entry shape of main_program_script; getProgramIdOfMainProgram reads only value, the program
     * id.
     */
    public static class MainProgramDefine {
        public String value;
        public Integer index;
        public Map<String, Object> value___values;
    }

    /**
     * Static handles shared by every instance and thread. execRuleBySubscribe fills them lazily
     * from the first caller's meta and keeps them. PROGRAM_RS has to be set before
     * mainProgramHandler runs a subscribe rule.
     */
    private static RecordSet RULE_ENGINE_CACHE_RS = null;
    private static RecordSet PROGRAM_RS = null;
    /**
     * Maps rule id to service name; checkRuleEngineRedisLockProcess adds and removes entries on
     * each pass.
     */
    private static Map<String, String> ruleId2ServiceNameMap = new HashMap<>();

    /**
     * Creates rules in three passes over valuesList. The first validates cron and normalizes group
     * and is_enable. The second serializes strategy maps and works out next_time for timers. The
     * third builds copies with list fields as JSON. After the super create and commit, new ids are
     * written back into valuesList by position, enabled timers are scheduled, aggregation context
     * is initialized and one "add|id1,id2" message goes out. The positional copy assumes getIds
     * returns ids in input order.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        for (Map<String, Object> value : valuesList) {
            // A missing, null or blank cron is allowed. Any other cron must pass the helper's
            // validation.
            if (!value.containsKey("cron") || Objects.isNull(value.get("cron"))) {
                // do nothing
            } else {
                String cronString = (String) value.get("cron");
                if (StringUtils.isBlank(cronString)) {
                    // A blank cron needs no validation.
                } else {
                    Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                    if (!validateResult) {
                        throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                    }
                }
            }
            // A missing group becomes a list containing ["ruleengine_group_all"], a nested shape
            // that checkBaseParameters would accept as a non-empty list.
            if (value.get("group_id") == null) {
                List<List<String>> groupAllList = new ArrayList<>();
                List<String> groupList = new ArrayList<>();
                groupList.add("ruleengine_group_all");
                groupAllList.add(groupList);
                value.put("group_id", groupAllList);
            }
            // Only string flags are rewritten: "1" and "true" become true, and any other string
            // becomes false. A null flag stays null, so the scheduling pass below reads it as
            // disabled.
            if (value.get("is_enable") == null) {

            } else {
                if (value.get("is_enable") instanceof String) {
                    if (!"1".equals(value.get("is_enable")) && 
                        !"true".equals(value.get("is_enable"))) {
                        value.put("is_enable", false);
                    }
                    else {
                        value.put("is_enable", true);
                    }
                }
            }
        }
        // Serializing exec_strategy at this point is what lets the later cast to String succeed
        // when the caller sent a map.
        for (Map<String, Object> valueItem : valuesList) {
            if (valueItem.containsKey("exec_strategy") && valueItem.get("exec_strategy") instanceof Map) {
                valueItem.put("exec_strategy", JSONObject.toJSONString(valueItem.get("exec_strategy")));
            }
            if (valueItem.containsKey("dest_store") && valueItem.get("dest_store") instanceof Map) {
                valueItem.put("dest_store", JSONObject.toJSONString(valueItem.get("dest_store")));
            }
            // For timers, next_time is filled only when absent; getRuleNextExecTime treats a
            // missing time as now and steps by execution_duration.
            if ("timer".equals(valueItem.get("trigger_type"))) {
                if (!valueItem.containsKey("next_time")) {
                    String nextTimeStr = getRuleNextExecTime(rs, valueItem);
                    if (org.apache.commons.lang.StringUtils.isNotBlank(nextTimeStr)) {
                        valueItem.put("next_time", nextTimeStr);
                    }
                }
                // Advances next_time in whole execution_duration steps until it is no longer
                // before start_execute_time. Example: next_time 10:00:00.000, start 10:00:02.500
                // and duration 1000 step through 10:00:01 and 10:00:02 and stop at 10:00:03.000. A
                // missing execution_duration makes Integer.parseInt throw NumberFormatException,
                // which aborts the create.
                if (valueItem.containsKey("start_execute_time")) {
                    long startExecuteTime = DateUtil.getTime(valueItem.get("start_execute_time"));
                    long nextTime = DateUtil.getTime(valueItem.get("next_time"));
                    int executionDuration = Integer.parseInt(MapUtils.getString(valueItem, "execution_duration"));
                    for(; nextTime < startExecuteTime; nextTime += executionDuration) {

                    }
                    // Only a positive instant is formatted back, so a result of 0 or less leaves
                    // next_time as it was.
                    if (nextTime > 0) {
                        String nextTimeStr = DateUtil.formatDateMilliSecond(new Date(nextTime));
                        valueItem.put("next_time", nextTimeStr);
                    }
                }
            } else {
                // Non-timer rules run in "until" mode whatever the caller sent.
                valueItem.put("execution_mode", "3");
            }

            // 如果执行策略有exec_time_end结束时间，单独存一下
            if (valueItem.get("exec_strategy") != null) {
                // The cast relies on the serialization at the top of this loop. Parsing the text
                // back yields exec_time_end, which is stored as end_execute_time through
                // DateUtil.toDate.
                String execStrategy = (String) valueItem.get("exec_strategy");
                Map<String, Object> execStrategyMap = (Map) JSONObject.parseObject(execStrategy, Map.class);
                if (execStrategyMap.get("exec_time_end") != null) {
                    valueItem.put("end_execute_time", DateUtil.toDate(MapUtils.getString(execStrategyMap, "exec_time_end")));
                }
            }

        }
        // Copies are made so the stored rows get JSON text for these fields, while valuesList
        // keeps the original objects for the scheduling pass. exec_strategy and dest_store were
        // already converted inside valuesList itself.
        List<Map<String, Object>> finalList = new ArrayList<>();
        for (Map<String, Object> valueItem : valuesList) {
            Map<String, Object> finalItem = new HashMap(valueItem);
            if (finalItem.containsKey("subscribe_property") && finalItem.get("subscribe_property") instanceof List) {
                finalItem.put("subscribe_property", JSONObject.toJSONString(finalItem.get("subscribe_property")));
            }
            if (finalItem.containsKey("subscribe_property_ext") && finalItem.get("subscribe_property_ext") instanceof Map) {
                finalItem.put("subscribe_property_ext", JSONObject.toJSONString(finalItem.get("subscribe_property_ext")));
            }
            if (finalItem.containsKey("nodes") && finalItem.get("nodes") instanceof List) {
                finalItem.put("nodes", JSONObject.toJSONString(finalItem.get("nodes")));
            }
            if (finalItem.containsKey("condition_script") && finalItem.get("condition_script") instanceof List) {
                finalItem.put("condition_script", JSONObject.toJSONString(finalItem.get("condition_script")));
            }
            finalList.add(finalItem);
        }
        // The rows are committed before any scheduler task or Redis message refers to their ids.
        RecordSet createResult = (RecordSet) rs.callSuper(RuleEngine.class, "create", finalList);
        createResult.getMeta().flush();
        createResult.getMeta().commit();
        String[] ids = createResult.getIds();
        for (int i = 0; i < valuesList.size(); i++) {
            Map<String, Object> valueItem = valuesList.get(i);
            valueItem.put("id", ids[i]);
        }
        // Only enabled rules are scheduled. Timers get cancelRuleTask followed by
        // submitRuleTaskOnce with the delay from getRuleDelayTime, the same pairing that
        // afterUpdateValues uses.
        for (Map<String, Object> ruleItem : valuesList) {
            boolean isEnable = MapUtils.getBooleanValue(ruleItem, "is_enable", false);
            if (!isEnable) {
                continue;
            }
            String triggerType = MapUtils.getString(ruleItem, "trigger_type");
            if ("timer".equals(triggerType)) {
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                rs.getMeta().get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleItem.get("id"));
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime,
                                                                            ruleItem.get("id"));
            }
            // Aggregation rules get their window times and first next_time written to the Redis
            // rule context whatever their trigger type.
            if ("aggregation".equals(ruleItem.get("source"))) {
                addInitAggContext(rs, ruleItem);
            }
        }
        // One message lists every created id, comma separated, for example "add|r1,r2".
        RecordSet redis = rs.getMeta().get("redis_utils");

        String idStr = org.apache.commons.lang.StringUtils.join(createResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
        return createResult;
    }

    /**
     * Plain super create: no cron check, JSON conversion, scheduling, flush, commit or Redis
     * message.
     */
    @MethodService
    public RecordSet create_origin (RecordSet rs, List<Map<String, Object>> valuesList) {
        return (RecordSet) rs.callSuper(RuleEngine.class, "create", valuesList);
    }


    /**
     * Leaner create for the versioned flow. It validates name and group, normalizes is_enable,
     * forces execution_status PENDING and source "ruleengine", then commits. It neither schedules
     * nor publishes.
     */
    @MethodService(name = "createV2", description = "创建V2")
    public RecordSet createV2(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException("参数【valuesList】属于必填项");
        }
        // 基本信息校验
        checkBaseParameters(valuesList);
        // 判断是否启用
        for (Map<String, Object> values : valuesList) {
            if (values.get("is_enable") != null && values.get("is_enable") instanceof String) {
                if (!"1".equals(values.get("is_enable")) && !"true".equals(values.get("is_enable"))) {
                    values.put("is_enable", false);
                } else {
                    values.put("is_enable", true);
                }
            } else {
                // Non-string flags go through MapUtils.getBoolean with a default of true, so an
                // absent flag enables the rule here, unlike create.
                values.put("is_enable", MapUtils.getBoolean(values,"is_enable",true));
            }
            values.put("execution_status", EnumRuntimeStatus.PENDING.getCode());
            values.put("source", "ruleengine");
        }
        RecordSet createResult = (RecordSet) rs.callSuper(RuleEngine.class, "create", valuesList);
        createResult.getMeta().flush();
        createResult.getMeta().commit();
        return createResult;
    }

    /**
     * Checks the items in order and throws AppException at the first failure, either a blank name
     * or a group_id that is empty or not a List. Any exception raised inside the group check, a
     * failed cast included, is reported with the format-error message.
     */
    private void checkBaseParameters(List<Map<String, Object>> valuesList) {
        for (Map<String, Object> values : valuesList) {
            if (org.apache.commons.lang.StringUtils.isBlank(MapUtils.getString(values, "name"))) {
                throw new AppException("参数【valuesList】元素字段【name】属于必填项");
            }
            try {
                List<String> groupId = (List<String>) MapUtils.getObject(values, "group_id");
                if (CollectionUtils.isEmpty(groupId)) {
                    throw new AppException("参数【valuesList】元素字段【group_id】属于必填项");
                }
            } catch (Exception e) {
                throw new AppException("参数【valuesList】元素字段【group_id】数据格式错误，请检查");
            }
        }
    }

    /**
     * Same normalization as create, applied to rows the caller has already saved. Each map must
     * carry id, because scheduling and the "add|" message read it from there. Nothing in this
     * method writes a record.
     */
    private void historyCreate (RecordSet rs, List<Map<String, Object>> valuesList) {
        // 校验cron表单式
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        for (Map<String, Object> values : valuesList) {
            String cronString = MapUtils.getString(values, "cron");
            if (org.apache.commons.lang.StringUtils.isNotBlank(cronString)) {
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }
        for (Map<String, Object> values : valuesList) {
            // 策略对象转JSON
            Object executStrategy = MapUtils.getObject(values, "exec_strategy");
            if (executStrategy instanceof Map) {
                values.put("exec_strategy", JSONObject.toJSONString(executStrategy));
            }
            // 目标存储
            Object destStore = MapUtils.getObject(values, "dest_store");
            if (destStore instanceof Map) {
                values.put("dest_store", JSONObject.toJSONString(destStore));
            }
            // 根据执行策略获取下次执行时间
            if ("timer".equals(MapUtils.getString(values, "trigger_type"))) {
                if (!values.containsKey("next_time")) {
                    String nextTimeStr = getRuleNextExecTime(rs, values);
                    if (org.apache.commons.lang.StringUtils.isNotBlank(nextTimeStr)) {
                        values.put("next_time", nextTimeStr);
                    }
                }
                // 根据开始执行时间获取下次执行时间
                if (values.containsKey("start_execute_time")) {
                    long startExecuteTime = DateUtil.getTime(MapUtils.getString(values, "start_execute_time"));
                    long nextTime = DateUtil.getTime(MapUtils.getString(values, "next_time"));
                    int executionDuration = Integer.parseInt(MapUtils.getString(values, "execution_duration"));
                    for(; nextTime < startExecuteTime; nextTime += executionDuration) {
                        // do nothing
                    }
                    if (nextTime > 0) {
                        String nextTimeStr = DateUtil.formatDateMilliSecond(new Date(nextTime));
                        values.put("next_time", nextTimeStr);
                    }
                }
            } else {
                values.put("execution_mode", EnumHighCodeExecutionMode.UNTIL.getCode());
            }
            // 如果执行策略有exec_time_end结束时间，单独存一下
            String execStrategyString = MapUtils.getString(values, "exec_strategy");
            if (org.apache.commons.lang.StringUtils.isNotBlank(execStrategyString)) {
                Map<String, Object> execStrategyMap = (Map) JSONObject.parseObject(execStrategyString, Map.class);
                if (execStrategyMap.get("exec_time_end") != null) {
                    values.put("end_execute_time", DateUtil.toDate(MapUtils.getString(execStrategyMap, "exec_time_end")));
                }
            }
        }


        for (Map<String, Object> ruleItem : valuesList) {
            boolean isEnable = MapUtils.getBooleanValue(ruleItem, "is_enable", false);
            if (!isEnable) {
                continue;
            }
            String triggerType = MapUtils.getString(ruleItem, "trigger_type");
            if ("timer".equals(triggerType)) {
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                rs.getMeta().get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleItem.get("id"));
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime,
                        ruleItem.get("id"));
            }
            if ("aggregation".equals(ruleItem.get("source"))) {
                addInitAggContext(rs, ruleItem);
            }
        }

        List<String> ids = valuesList.stream().map(item -> MapUtils.getString(item, "id")).collect(Collectors.toList());

        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = org.apache.commons.lang.StringUtils.join(ids, ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
    }

    /**
     * Updates only the base fields copied into valuesWithBaseInfo, then mirrors them onto the
     * newest version row of the rule. Fields absent from values are still sent: is_enable defaults
     * to true, the retry counts default to 0, and other absent keys go through as null.
     */
    @MethodService(name = "updateV2", description = "更新V2")
    public RecordSet updateV2(RecordSet rs, Map<String, Object> values) {
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数【values】属于必填项");
        }
        if (values.get("is_enable") == null) {
        } else {
            if (values.get("is_enable") instanceof String) {
                if (!"1".equals(values.get("is_enable")) && !"true".equals(values.get("is_enable"))) {
                    values.put("is_enable", false);
                } else {
                    values.put("is_enable", true);
                }

            }
        }
        String ruleEngineId = MapUtils.getString(values, "id");
        // 首先需要处理一下元数据对应的规则引擎数据
        Map<String, Object> valuesWithBaseInfo = new HashMap<>();
        valuesWithBaseInfo.put("id", ruleEngineId);
        valuesWithBaseInfo.put("name", MapUtils.getString(values, "name"));
        valuesWithBaseInfo.put("group_id", MapUtils.getObject(values, "group_id"));
        valuesWithBaseInfo.put("is_enable", MapUtils.getBoolean(values, "is_enable", true));
        valuesWithBaseInfo.put("labels", MapUtils.getObject(values, "labels"));
        valuesWithBaseInfo.put("describe", MapUtils.getString(values, "describe"));
        valuesWithBaseInfo.put("fail_attempt_cnt", MapUtils.getInteger(values, "fail_attempt_cnt", 0));
        valuesWithBaseInfo.put("fail_attempt_interval", MapUtils.getInteger(values, "fail_attempt_interval", 0));
        valuesWithBaseInfo.put("final_fail_execute_strategy", MapUtils.getString(values, "final_fail_execute_strategy"));

        //基本信息校验
        List<Map<String, Object>> valuesList = new ArrayList<>();
        valuesList.add(valuesWithBaseInfo);
        checkBaseParameters(valuesList);

        RecordSet updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", valuesWithBaseInfo);
        updateResult.getMeta().flush();
        updateResult.getMeta().commit();
        // Takes the single newest version by create_date descending and writes the same fields
        // there; the rule's describe is stored in the version's description column.
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.search(
                Filter.equal("rule_engine_id", ruleEngineId),
                Collections.singletonList("id"),
                1, 0, "create_date desc");
        if (CollectionUtils.isNotEmpty(ruleEngineVersionMapList)) {
            // 只更新最新的一个版本
            String ruleEngineVersionId = MapUtils.getString( ruleEngineVersionMapList.get(0), "id");
            ruleEngineVersionRs.browse(ruleEngineVersionId).update(new HashMap<String, Object>(){{
                put("name", MapUtils.getString(values, "name"));
                put("group_id", MapUtils.getObject(values, "group_id"));
                put("is_enable", MapUtils.getBoolean(values, "is_enable", true));
                put("labels", MapUtils.getObject(values, "labels"));
                put("description", MapUtils.getString(values, "describe"));
                put("fail_attempt_cnt", MapUtils.getInteger(values, "fail_attempt_cnt", 0));
                put("fail_attempt_interval", MapUtils.getInteger(values, "fail_attempt_interval", 0));
                put("final_fail_execute_strategy", MapUtils.getString(values, "final_fail_execute_strategy"));
            }});
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();
        }
        return updateResult;
    }

    /**
     * EnumRuntimeStatus.of maps an unsupported code to UNKNOWN, which is rejected; an accepted
     * code is written to every record in rs.
     */
    @MethodService(name = "updateExecutionStatus", description = "更新执行状态")
    public RecordSet updateExecutionStatus(RecordSet rs, String statusCode) {
        EnumRuntimeStatus status = EnumRuntimeStatus.of(statusCode);
        if (EnumRuntimeStatus.UNKNOWN.equals(status)) {
            throw new AppException("参数【execution_status】暂不支持状态: {}", statusCode);
        }
        Map<String, Object> values = new HashMap<>();
        values.put("execution_status", statusCode);
        RecordSet updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", values);
        updateResult.getMeta().flush();
        updateResult.getMeta().commit();
        return updateResult;
    }

    /**
     * Deletes rules together with their per-mode data. The seed check runs over all selected rows
     * before anything is removed, so a single seed row blocks the whole call. Rows whose mode is
     * neither LOW_CODE nor HIGH_CODE are deleted without cache, context or node cleanup.
     */
    @MethodService(name = "deleteV2", description = "删除V2")
    public void deleteV2(RecordSet rs) {
        String[] ids = rs.getIds();
        List<Map<String, Object>> ruleEngineMapList = rs.search(Filter.in("id", ids),
                Arrays.asList("name", "is_seed", "mode", "current_version_id"), 100000, 0, "");
        if (CollectionUtils.isEmpty(ruleEngineMapList)) {
            throw new AppException("未找到规则引擎数据，请检查参数");
        }

        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            boolean isSeed = MapUtils.getBooleanValue(ruleEngineMap, "is_seed", false);
            if (isSeed) {
                throw new AppException("规则引擎数据[" + ruleEngineMap.get("name") + "]为种子数据，不允许删除");
            }
        }

        Map<String, String> highCodeRuleEngineId2CurrentVersionIdMap = new HashMap<>();
        Map<String, String> lowCodeRuleEngineId2CurrentVersionIdMap = new HashMap<>();

        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
            String ruleEngineCurrentVersionId = MapUtils.getString(ruleEngineMap, "current_version_id");
            String strMode = MapUtils.getString(ruleEngineMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)){
                lowCodeRuleEngineId2CurrentVersionIdMap.put(ruleEngineId, ruleEngineCurrentVersionId);
            }else if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                highCodeRuleEngineId2CurrentVersionIdMap.put(ruleEngineId, ruleEngineCurrentVersionId);
            }
        }

        // The main rows are removed and committed before any dependent data is touched.
        rs.callSuper(RuleEngine.class, "delete");

        rs.getMeta().flush();
        rs.getMeta().commit();

        // 高码
        if (MapUtils.isNotEmpty(highCodeRuleEngineId2CurrentVersionIdMap)) {
            // High-code rules lose their cache rows and Redis contexts, and a "delete|" message
            // names the rule ids.
            Set<String> ruleEngineIds = highCodeRuleEngineId2CurrentVersionIdMap.keySet();
            RecordSet ruleEngineCacheRs = rs.getMeta().get("iiot_ruleengine_cache");
            ruleEngineCacheRs.browse(ruleEngineIds).delete();
            removeRuleContext(rs, new ArrayList(ruleEngineIds));
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = org.apache.commons.lang.StringUtils.join(ruleEngineIds, ",");
            String message = String.format("delete|%s", idStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }
        // 画布
        if (MapUtils.isNotEmpty(lowCodeRuleEngineId2CurrentVersionIdMap)) {
            // Canvas rules are announced by version id, not by rule id, and blank current version
            // ids are dropped from the list.
            Set<String> ruleEngineIds = lowCodeRuleEngineId2CurrentVersionIdMap.keySet();
            Set<String> ruleEngineVersionIds = lowCodeRuleEngineId2CurrentVersionIdMap.values().stream()
                    .filter(org.apache.commons.lang.StringUtils::isNotBlank)
                    .collect(Collectors.toSet());

            // 通知停用
            RecordSet redis = rs.getMeta().get("redis_utils");
            String ruleEngineVersionIdStr = String.join(",", ruleEngineVersionIds);
            String message = String.format("stopLowCode|%s", ruleEngineVersionIdStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);

            // 删除节点
            RecordSet ruleEngineNodeRs = rs.getMeta().get("iiot_ruleengine_node");
            // Node ids are read before the nodes are deleted because node versions are linked by
            // node_id. Once the node rows are gone, this list is the only way to find those
            // versions.
            List<Map<String, Object>> nodeMapList = ruleEngineNodeRs.search(Filter.in("rule_engine_id", ruleEngineIds),
                    Collections.singletonList("id"), 1000000, 0, "");
            List<String> nodeIds = new ArrayList<>();
            for (Map<String, Object> nodeMap : nodeMapList) {
                nodeIds.add(MapUtils.getString(nodeMap, "id"));
            }
            ruleEngineNodeRs.deleteByFilter(Filter.in("rule_engine_id", ruleEngineIds));
            ruleEngineNodeRs.getMeta().flush();
            ruleEngineNodeRs.getMeta().commit();

            // 删除版本
            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            ruleEngineVersionRs.deleteByFilter(Filter.in("rule_engine_id", ruleEngineIds));
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();

            // 删除节点版本
            RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
            ruleEngineNodeVersionRs.deleteByFilter(Filter.in("node_id", nodeIds));
            ruleEngineNodeVersionRs.getMeta().flush();
            ruleEngineNodeVersionRs.getMeta().commit();
        }
    }

    /**
     * Wraps the base search: it fills mode from the rule's versions and decodes JSON columns into
     * lists and maps. An empty result is returned as received.
     */
    @MethodService(name = "search", description = "查询列表/详情")
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> ruleEngineMapList = (List<Map<String, Object>>) rs.callSuper(RuleEngine.class,"search",filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(ruleEngineMapList)) {
            return ruleEngineMapList;
        }
        Set<String> ruleEngineIds = ruleEngineMapList.stream().map(m->MapUtils.getString(m, "id")).collect(Collectors.toSet());
        Map<String, String> ruleEngineId2ModeMap = new HashMap<>();
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // Only versions in DESIGNING or EXECUTING state count. Rows are processed in create_date
        // order and the last one for a rule wins, which is the newest under ascending order. For
        // example, v1 HIGH_CODE followed by v2 LOW_CODE leaves LOW_CODE.
        List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.search(
                Filter.AND(Filter.in("rule_engine_id", ruleEngineIds),
                        Filter.in("version_status", Arrays.asList(EnumVersionStatus.DESIGNING.getCode(),
                                EnumVersionStatus.EXECUTING.getCode()))),
                Arrays.asList("rule_engine_id", "mode"), 1000000, 0, "create_date");
        if (CollectionUtils.isNotEmpty(ruleEngineVersionMapList)) {
            for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
                String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
                String mode = MapUtils.getString(ruleEngineVersionMap, "mode");
                ruleEngineId2ModeMap.put(ruleEngineId, mode);
            }
        }
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
            String mode = MapUtils.getString(ruleEngineId2ModeMap, ruleEngineId);
            // Mode is replaced only when the caller asked for the mode column and a version
            // supplied a non-blank value. rule_engine_id is added to every row as a copy of id.
            if (ruleEngineMap.containsKey("mode") && org.apache.commons.lang.StringUtils.isNotBlank(mode)) {
                ruleEngineMap.put("mode", mode);
            }
            ruleEngineMap.put("rule_engine_id", ruleEngineId);
        }
        // Text columns are parsed back: group_id and subscribe_property into lists,
        // subscribe_property_ext into a map. Unparsable text becomes an empty list or map instead
        // of failing the search.
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            String ruleEngineGroupIdStr = MapUtils.getString(ruleEngineMap, "group_id");
            if (org.apache.commons.lang.StringUtils.isNotBlank(ruleEngineGroupIdStr)) {
                try {
                    ruleEngineMap.put("group_id", com.alibaba.fastjson.JSON.parseArray(ruleEngineGroupIdStr, List.class));
                } catch (Exception e) {
                    ruleEngineMap.put("group_id", new ArrayList<>());
                }
            }
            Object subscribeProperty = ruleEngineMap.get("subscribe_property");
            if (subscribeProperty instanceof String) {
                try {
                    ruleEngineMap.put("subscribe_property", JSONObject.parseObject(subscribeProperty.toString(), List.class));
                } catch (Exception e) {
                    ruleEngineMap.put("subscribe_property", new ArrayList<>());
                }
            }
            Object subscribePropertyExt = ruleEngineMap.get("subscribe_property_ext");
            if (subscribePropertyExt instanceof String) {
                try {
                    ruleEngineMap.put("subscribe_property_ext", JSONObject.parseObject(subscribePropertyExt.toString(), Map.class));
                } catch (Exception e) {
                    ruleEngineMap.put("subscribe_property_ext", new HashMap<>());
                }
            }
        }
        return ruleEngineMapList;
    }

    /**
     * Like search, but instead of mode it fills nodes, using one node query for all rules in the
     * result.
     */
    @MethodService(name = "searchWithNode", description = "查询列表/详情（带节点信息）")
    public List<Map<String, Object>> searchWithNode(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        List<Map<String, Object>> ruleEngineMapList = (List<Map<String, Object>>) rs.callSuper(RuleEngine.class,"search",filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(ruleEngineMapList)) {
            return ruleEngineMapList;
        }
        Set<String> ruleEngineIds = new HashSet<>();
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            ruleEngineIds.add(MapUtils.getString(ruleEngineMap, "id"));
        }
        RecordSet ruleEngineNodeRs = rs.getMeta().get("iiot_ruleengine_node");
        List<Map<String, Object>> ruleEngineNodeMapList = ruleEngineNodeRs.search(Filter.in("rule_engine_id", ruleEngineIds),
                Arrays.asList("id","rule_engine_id","current_version_id","name","type_id","description","is_active","extensions","settings","wires"), 0, 0, "");
        // Groups node rows by rule_engine_id. A rule with no nodes gets an empty list, and nodes
        // is filled only when it was among the requested columns.
        Map<String, List<Map<String, Object>>> id2nodeMapListMap = new HashMap<>();
        for (Map<String, Object> ruleEngineNodeMap : ruleEngineNodeMapList) {
            String ruleEngineId = MapUtils.getString(ruleEngineNodeMap, "rule_engine_id");
            List<Map<String, Object>> nodeMapList = id2nodeMapListMap.getOrDefault(ruleEngineId, new ArrayList<>());
            nodeMapList.add(ruleEngineNodeMap);
            id2nodeMapListMap.put(ruleEngineId, nodeMapList);
        }
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            if (ruleEngineMap.containsKey("group_id")) {
                String ruleEngineGroupIdStr = MapUtils.getString(ruleEngineMap, "group_id");
                if (org.apache.commons.lang.StringUtils.isNotBlank(ruleEngineGroupIdStr)) {
                    try {
                        ruleEngineMap.put("group_id", com.alibaba.fastjson.JSON.parseArray(ruleEngineGroupIdStr, List.class));
                    } catch (Exception e) {
                        ruleEngineMap.put("group_id", new ArrayList<>());
                    }
                }
            }
            if (ruleEngineMap.containsKey("nodes")) {
                String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
                if (id2nodeMapListMap.containsKey(ruleEngineId)) {
                    ruleEngineMap.put("nodes", id2nodeMapListMap.get(ruleEngineId));
                }else {
                    ruleEngineMap.put("nodes", new ArrayList<>());
                }
            }
        }
        return ruleEngineMapList;
    }

    /**
     * Makes a version current. A high-code version is copied field by field onto the rule row. A
     * canvas version rewrites the rule's node rows to match its node versions, updates the rule
     * and publishes "startLowCode|versionId". Any other mode does nothing.
     */
    @MethodService(name = "applyVersion", description = "应用版本")
    public void applyVersion(RecordSet rs, String ruleEngineVersionId) {
        if (org.apache.commons.lang.StringUtils.isBlank(ruleEngineVersionId)) {
            throw new AppException("参数【ruleEngineVersionId】属于必填项");
        }
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.search(Filter.equal("id", ruleEngineVersionId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            throw new AppException(String.format("没有查询到规则引擎版本【%s】信息", ruleEngineVersionId));
        }
        Map<String, Object> ruleEngineVersionMap = ruleEngineVersionMapList.get(0);
        String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
        String ruleEngineName = MapUtils.getString(ruleEngineVersionMap, "name");
        String strMode = MapUtils.getString(ruleEngineVersionMap, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        // The version row itself becomes the update map: its id is replaced by the rule id, and
        // current_version_id points back to the version.
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            ruleEngineVersionMap.put("id", ruleEngineId);
            ruleEngineVersionMap.put("current_version_id", ruleEngineVersionId);

            // Entries may arrive as fastjson JSONObject or as plain maps; both become plain maps,
            // stored together as one JSON string.
            List<Object> subscribePropertyObjList = (List) MapUtils.getObject(ruleEngineVersionMap, "subscribe_property", new ArrayList<>());
            if (CollectionUtils.isNotEmpty(subscribePropertyObjList)) {
                List<Map<String, Object>> subscribePropertyMapList = new ArrayList<>();
                for (Object subscribePropertyObj : subscribePropertyObjList) {
                    if (subscribePropertyObj instanceof JSONObject) {
                        String jsonStrObject = ((JSONObject) subscribePropertyObj).toJSONString();
                        subscribePropertyMapList.add(JSONObject.parseObject(jsonStrObject, Map.class));
                    } else {
                        subscribePropertyMapList.add((Map) subscribePropertyObj);
                    }
                }
                ruleEngineVersionMap.put("subscribe_property", JSON.toJSONString(subscribePropertyMapList));
            }

            Map<String, Object> subscribePropertyExtObj = MapUtils.getMap(ruleEngineVersionMap, "subscribe_property_ext", new HashMap<>());
            ruleEngineVersionMap.put("subscribe_property_ext", JSON.toJSONString(subscribePropertyExtObj));

            // The status is read before changeHighCodeExecutionStatus may rewrite it in the same
            // map, so comparing the two reads shows whether it changed.
            String versionExecutionStatus = MapUtils.getString(ruleEngineVersionMap, "execution_status");
            changeHighCodeExecutionStatus(ruleEngineVersionMap);
            rs.browse(ruleEngineId).update(ruleEngineVersionMap);

            String versionExecutionStatusNew = MapUtils.getString(ruleEngineVersionMap, "execution_status");

            // Only a changed, non-null status is copied back to the version row; for example, a
            // version applied with is_enable false ends up STOPPED on both rows.
            if (versionExecutionStatusNew != null && !versionExecutionStatusNew.equals(versionExecutionStatus)) {
                Map<String, Object> updateMap = new HashMap<>();
                updateMap.put("execution_status", versionExecutionStatusNew);
                rs.getMeta().get("iiot_ruleengine_version").browse(ruleEngineVersionId).update(updateMap);
            }

        } else if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)){
            // 更新画布节点
            RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
            // A canvas version without node versions is rejected before anything changes.
            List<Map<String, Object>> ruleEngineNodeVersionMapList = ruleEngineNodeVersionRs.search(
                    Filter.equal("rule_engine_version_id", ruleEngineVersionId), Collections.singletonList("*")
                    , 1000000, 0, "");
            if (CollectionUtils.isEmpty(ruleEngineNodeVersionMapList)) {
                throw new AppException(String.format("没有查询到规则引擎版本【%s】节点信息", ruleEngineVersionId));
            }
            Set<String> newNodeIds = new HashSet<>();
            for (Map<String, Object> ruleEngineNodeVersionMap : ruleEngineNodeVersionMapList) {
                newNodeIds.add(MapUtils.getString(ruleEngineNodeVersionMap, "node_id"));
            }
            RecordSet ruleEngineNodeRs = rs.getMeta().get("iiot_ruleengine_node");
            List<Map<String, Object>> ruleEngineNodeMapList = ruleEngineNodeRs.search(
                    Filter.in("rule_engine_id", ruleEngineId), Collections.singletonList("id")
                    , 1000000, 0, "");
            Set<String> currentNodeIds = new HashSet<>();
            if (CollectionUtils.isNotEmpty(ruleEngineNodeMapList)) {
                for (Map<String, Object> ruleEngineNodeMap : ruleEngineNodeMapList) {
                    currentNodeIds.add(MapUtils.getString(ruleEngineNodeMap, "id"));
                }
            }
            List<Map<String, Object>> batchCreateNodeMapList = new ArrayList<>();
            List<Map<String, Object>> batchUpdateNodeMapList = new ArrayList<>();
            // Diffs by node id: current nodes missing from the version are deleted, nodes present
            // in both are updated and new ones are created. Example: current {a, b} with version
            // {b, c} updates b, creates c and deletes a.
            List<String> batchDeleteNodeIds = currentNodeIds.stream().filter(nodeId -> !newNodeIds.contains(nodeId))
                    .collect(Collectors.toList());
            for (Map<String, Object> ruleEngineNodeVersionMap : ruleEngineNodeVersionMapList) {
                String nodeId = MapUtils.getString(ruleEngineNodeVersionMap, "node_id");
                if (currentNodeIds.contains(nodeId)) {
                    batchUpdateNodeMapList.add(new HashMap<String, Object>() {{
                        put("id", MapUtils.getString(ruleEngineNodeVersionMap, "node_id"));
                        put("rule_engine_id", MapUtils.getString(ruleEngineVersionMap, "rule_engine_id"));
                        put("current_version_id", ruleEngineVersionId);
                        put("name", MapUtils.getString(ruleEngineNodeVersionMap, "name"));
                        put("is_enable", MapUtils.getBoolean(ruleEngineNodeVersionMap, "is_enable"));
                        put("group_id", MapUtils.getString(ruleEngineNodeVersionMap, "group_id"));
                        put("type_id", MapUtils.getString(ruleEngineNodeVersionMap, "type_id"));
                        put("description", MapUtils.getString(ruleEngineNodeVersionMap, "description"));
                        put("is_active", MapUtils.getBooleanValue(ruleEngineNodeVersionMap, "is_active", true));
                        put("extensions", MapUtils.getObject(ruleEngineNodeVersionMap, "extensions"));
                        put("settings", MapUtils.getObject(ruleEngineNodeVersionMap, "settings"));
                        put("wires", MapUtils.getObject(ruleEngineNodeVersionMap, "wires"));
                    }});
                } else {
                    batchCreateNodeMapList.add(new HashMap<String, Object>() {{
                        put("id", MapUtils.getString(ruleEngineNodeVersionMap, "node_id"));
                        put("rule_engine_id", MapUtils.getString(ruleEngineVersionMap, "rule_engine_id"));
                        put("current_version_id", ruleEngineVersionId);
                        put("name", MapUtils.getString(ruleEngineNodeVersionMap, "name"));
                        put("is_enable", MapUtils.getBoolean(ruleEngineNodeVersionMap, "is_enable"));
                        put("group_id", MapUtils.getString(ruleEngineNodeVersionMap, "group_id"));
                        put("type_id", MapUtils.getString(ruleEngineNodeVersionMap, "type_id"));
                        put("description", MapUtils.getString(ruleEngineNodeVersionMap, "description"));
                        put("is_active", MapUtils.getBooleanValue(ruleEngineNodeVersionMap, "is_active", true));
                        put("extensions", MapUtils.getObject(ruleEngineNodeVersionMap, "extensions"));
                        put("settings", MapUtils.getObject(ruleEngineNodeVersionMap, "settings"));
                        put("wires", MapUtils.getObject(ruleEngineNodeVersionMap, "wires"));
                    }});
                }
            }
            // The create, batch update and delete share the single flush and commit that follows.
            if (CollectionUtils.isNotEmpty(batchCreateNodeMapList)) {
                ruleEngineNodeRs.create(batchCreateNodeMapList);
            }
            if (CollectionUtils.isNotEmpty(batchUpdateNodeMapList)) {
                ruleEngineNodeRs.batchUpdate(batchUpdateNodeMapList);
            }
            if (CollectionUtils.isNotEmpty(batchDeleteNodeIds)) {
                ruleEngineNodeRs.deleteByFilter(Filter.in("id", batchDeleteNodeIds));
            }
            ruleEngineNodeRs.getMeta().flush();
            ruleEngineNodeRs.getMeta().commit();
            // 更新mode和current_version_id
            boolean isEnable = MapUtils.getBooleanValue(ruleEngineVersionMap, "is_enable", false);
            // nodes, mode and current_version_id always move to the new version, and the status
            // follows the version's is_enable as EXECUTING or STOPPED.
            Map<String, Object> updateMap = new HashMap<String, Object>() {{
                put("mode", strMode);
                put("current_version_id", ruleEngineVersionId);
                put("nodes",(List) MapUtils.getObject(ruleEngineVersionMap, "nodes"));
            }};
            if (isEnable) {
                updateMap.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
            } else {
                updateMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
            }
            rs.browse(ruleEngineId).callSuper(RuleEngine.class, "update", updateMap);
            rs.getMeta().flush();
            rs.getMeta().commit();
            // The update is committed first, so a disabled rule is saved as STOPPED; the caller
            // then gets an AppException and no start message is published.
            if (!isEnable) {//停用状态
                throw new AppException(String.format("规则引擎【%s】未启用，请启用该规则引擎", ruleEngineName));
            }

            // 推送redis队列
            RecordSet redis = rs.getMeta().get("redis_utils");
            String message = String.format("startLowCode|%s", ruleEngineVersionId);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }
    }

    /**
     * Single-record update. It validates the cron, turns strategy maps into JSON, recomputes
     * status and next time for timer rules that carry an execution mode, saves, refreshes the
     * aggregation context when the strategy changed, and publishes "update". Any exception is
     * logged and thrown on.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // 校验cron表单式
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        // Cron is checked outside the try, so an invalid expression throws AppException without
        // the error log below.
        if (!values.containsKey("cron") || Objects.isNull(values.get("cron"))) {
            // do nothing
        } else {
            String cronString = (String) values.get("cron");
            if (org.apache.commons.lang.StringUtils.isNotBlank(cronString)) {
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }
        RecordSet updateResult = null;
        try {
            // Null strategy or store entries are removed, so the update map carries no value for
            // those columns.
            if (values.containsKey("exec_strategy") && values.get("exec_strategy") == null) {
                values.remove("exec_strategy");
            }
            if (values.containsKey("dest_store") && values.get("dest_store") == null) {
                values.remove("dest_store");
            }
            if (values.containsKey("exec_strategy") && values.get("exec_strategy") instanceof Map) {
                values.put("exec_strategy", JSONObject.toJSONString(values.get("exec_strategy")));
            }
            if (values.containsKey("dest_store") && values.get("dest_store") instanceof Map) {
                values.put("dest_store", JSONObject.toJSONString(values.get("dest_store")));
            }
            // Old values are loaded for every id in rs, but only the first row serves as the
            // previous state.
            List<String> properties = new ArrayList(Arrays.asList("id", "execution_mode", "execution_times", "next_time",
                    "execution_duration", "executed_times", "is_enable", "start_execute_time", "end_execute_time",
                    "trigger_type", "exec_strategy", "source", "cron"));
            Filter filter = Filter.in("id", rs.getIds());
            List<Map<String, Object>> oldRules = rs.search(filter, properties, 0, 0, "");
            if (oldRules.size() == 0) {
                throw new AppException("找不到该规则引擎， 请检查参数");
            }
            Map<String, Object> oldRuleItem = oldRules.get(0);

            // Status and next_time are recomputed only when this update itself states trigger_type
            // "timer" and carries execution_mode; a partial update without them keeps the stored
            // status.
            if ("timer".equals(values.get("trigger_type")) && values.containsKey("execution_mode")) {
                // executed_times comes from the Redis context, which holds the live count, rather
                // than from the row.
                Map<String, Object> ruleContext = getRuleContext(rs, rs.getId());
                Integer executed_times = MapUtils.getIntValue(ruleContext, "executed_times", 0);
                String executeStatus = getRuleExecuteStatus(rs, values, oldRuleItem, executed_times);
                values.put("execution_status", executeStatus);
                // The new status is also written to the Redis context, where execRuleByTimer reads
                // it.
                addRuleContextField(rs, rs.getId(), "execution_status", executeStatus);
                if (!EnumRuntimeStatus.END.getCode().equals(executeStatus)) {
                    Map<String, Object> ruleItemNextTime = new HashMap<>();
                    ruleItemNextTime.putAll(oldRuleItem);
                    ruleItemNextTime.putAll(values);
                    // next_time is computed from values alone, so only the fields sent in this
                    // update, plus the rs fallback for execution_mode, shape it.
                    String nextTimeStr = getRuleNextExecTime(rs, values);
                    if (org.apache.commons.lang.StringUtils.isNotBlank(nextTimeStr)) {
                        values.put("next_time", nextTimeStr);
                    }
                }
            }

            updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", values);
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();

            // Aggregation rules are reinitialized when the strategy is new, differs as a parsed
            // map, or when the context lacks aggStartTime. Comparing parsed maps ignores key
            // order: {"a":1,"b":2} and {"b":2,"a":1} compare equal.
            if ("aggregation".equals(oldRuleItem.get("source")) && values.containsKey("exec_strategy") && values.get("exec_strategy") != null) {
                boolean needInit = false;
                if (oldRuleItem.get("exec_strategy") == null) {
                    needInit = true;
                } else {
                    Map<String, Object> oldExecStrategy = null;
                    if(oldRuleItem.get("exec_strategy") instanceof Map) {
                        oldExecStrategy = MapUtils.getMap(oldRuleItem, "exec_strategy");
                    }else {
                        oldExecStrategy = (Map) JSONObject.parseObject(MapUtils.getString(oldRuleItem, "exec_strategy"), Map.class);
                    }
                    Map<String, Object> newExecStrategy = null;
                    if(values.get("exec_strategy") instanceof Map) {
                        newExecStrategy = MapUtils.getMap(values, "exec_strategy");
                    }else {
                        newExecStrategy = JSONObject.parseObject(MapUtils.getString(values, "exec_strategy"));
                    }
                    if (!oldExecStrategy.equals(newExecStrategy)) {
                        needInit = true;
                    }
                }
                if (!needInit) {
                    Map<String, Object> ruleContext = getRuleContext(rs, rs.getId());
                    if (ruleContext.size() == 0 || !ruleContext.containsKey("aggStartTime")) {
                        needInit = true;
                    }
                }
                if (needInit) {
                    values.put("id", rs.getId());
                    addInitAggContext(rs, values);
                }
            }
            // One "update|" message covers every id in rs.
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = org.apache.commons.lang.StringUtils.join(rs.getIds(), ",");
            String message = String.format("update|%s", idStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
            return updateResult;
        }
        catch (Exception e) {
            // The exception is logged and rethrown; anything committed above stays committed.
            LOGGER.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
            throw e;
        }
    }

    /**
     * Pre-write hook for one item of batchUpdateRuleEngine, mutating values in place. Strategy and
     * store maps become JSON, timers not being ended get a new next_time, and execution_status is
     * derived from execution_mode. Errors inside the try are logged and swallowed, which leaves
     * the item partly processed. The cron check sits outside the try, so an invalid expression
     * aborts the batch before any write.
     */
    private void beforeUpdateValuesHandler(RecordSet rs, Map<String, Object> values, Map<String, Object> oldRuleItem) {
        // 校验cron表单式
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        if (!values.containsKey("cron") || Objects.isNull(values.get("cron"))) {
            // do nothing
        } else {
            String cronString = (String) values.get("cron");
            if (org.apache.commons.lang.StringUtils.isNotBlank(cronString)) {
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }
        try {
            if (values.containsKey("exec_strategy") && values.get("exec_strategy") instanceof Map) {
                values.put("exec_strategy", JSONObject.toJSONString(values.get("exec_strategy")));
            }
            if (values.containsKey("dest_store") && values.get("dest_store") instanceof Map) {
                values.put("dest_store", JSONObject.toJSONString(values.get("dest_store")));
            }
            // The timer test uses the stored trigger type, while the END test looks only at a
            // status the caller placed in values.
            if ("timer".equals(oldRuleItem.get("trigger_type")) &&
                    !EnumRuntimeStatus.END.getCode().equals(values.get("execution_status"))) {
                Map<String, Object> ruleItemNextTime = new HashMap<>();
                ruleItemNextTime.putAll(oldRuleItem);
                ruleItemNextTime.putAll(values);
                String nextTimeStr = getRuleNextExecTime(rs, values);
                if (org.apache.commons.lang.StringUtils.isNotBlank(nextTimeStr)) {
                    values.put("next_time", nextTimeStr);
                }
            }
            // Mode "3" and mode "4" set EXECUTING. Mode "2" sets EXECUTING only when values
            // carries execution_times and it exceeds the stored executed_times: 8 over 5
            // qualifies, 5 over 5 does not. Mode "1" leaves the status alone.
            if (values.containsKey("execution_mode") || values.containsKey("execution_times") ||
                    "aggregation".equals(values.get("source"))) {
                String executionMode = MapUtils.getString(values, "execution_mode");
                if ("3".equals(executionMode)) {
                    values.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                } else if ("2".equals(executionMode)) {
                    Integer executed_times = (Integer) oldRuleItem.get("executed_times");
                    if (executed_times == null) {
                        executed_times = 0;
                    }
                    if (values.get("execution_times") != null) {
                        Integer execution_times = MapUtils.getInteger(values, "execution_times");
                        if (execution_times.intValue() > executed_times.intValue()) {
                            values.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                        }
                    }
                } else if ("4".equals(executionMode)) {
                    values.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                }
            }
        }
        catch (Exception e) {
            LOGGER.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
        }
    }

    /**
     * Post-write hook for one item of batchUpdateRuleEngine. It decides whether a timer must be
     * resubmitted and whether aggregation context must be rebuilt. Exceptions are logged, not
     * thrown, so a failing item does not stop the others.
     */
    private void afterUpdateValues(RecordSet rs, Map<String, Object> values, Map<String, Object> oldRuleItem) {
        RecordSet updateResult = null;
        try {
            // The new state starts as a copy of the old row merged with the new values.
            Map<String, Object> newRuleItem = new HashMap<>(oldRuleItem);
            newRuleItem.putAll(values);
            // The merged map gives the scheduler checks the full row with the new values on top.
            if (values.containsKey("execution_mode") || values.containsKey("execution_times") ||
                    "aggregation".equals(values.get("source"))) {
                // Only the string "0" counts as disabled here, and returning also skips the
                // aggregation block below.
                if ("0".equals(MapUtils.getString(values, "is_enable"))) {
                    return;
                }
                // 修改执行次数，可能需要立即执行任务
                Boolean needSubmitTaskAgain = needSubmitAgain(newRuleItem, oldRuleItem);
                // needSubmitAgain filters out configuration changes that need no new task.
                // needSubmitTaskScheduler then checks mode and count, using executed_times from
                // the merged row.
                if (needSubmitTaskAgain) {
                    Boolean submitFlag = needSubmitTaskScheduler(rs, newRuleItem, (Integer) newRuleItem.get("executed_times"));
                    if (submitFlag) {
                        Long delayTime = getRuleDelayTime(rs, newRuleItem);
                        RecordSet scheduler = rs.getMeta().get("iiot_ruleengine_scheduler");
                        String ruleId = MapUtils.getString(newRuleItem, "id");
                        scheduler.call("cancelRuleTask", ruleId);
                        scheduler.call("submitRuleTaskOnce", delayTime, ruleId);
                    }
                }
            }
            // Same reinitialization test as in update, run after the batch write.
            if ("aggregation".equals(oldRuleItem.get("source")) && values.containsKey("exec_strategy") &&
                    values.get("exec_strategy") != null) {
                boolean needInit = false;
                if (oldRuleItem.get("exec_strategy") == null) {
                    needInit = true;
                } else {
                    Map<String, Object> oldExecStrategy = null;
                    if(oldRuleItem.get("exec_strategy") instanceof Map) {
                        oldExecStrategy = MapUtils.getMap(oldRuleItem, "exec_strategy");
                    }else {
                        oldExecStrategy = (Map) JSONObject.parseObject(MapUtils.getString(oldRuleItem, "exec_strategy"), Map.class);
                    }
                    Map<String, Object> newExecStrategy = null;
                    if(values.get("exec_strategy") instanceof Map) {
                        newExecStrategy = MapUtils.getMap(values, "exec_strategy");
                    }else {
                        newExecStrategy = (Map) JSONObject.parseObject(MapUtils.getString(values, "exec_strategy"), Map.class);
                    }
                    if (!oldExecStrategy.equals(newExecStrategy)) {
                        needInit = true;
                    }
                }
                if (!needInit) {
                    Map<String, Object> ruleContext = getRuleContext(rs, rs.getId());
                    if (ruleContext.size() == 0 || !ruleContext.containsKey("aggStartTime")) {
                        needInit = true;
                    }
                }
                if (needInit) {
                    values.put("id", rs.getId());
                    addInitAggContext(rs, values);
                }
            }
        }
        catch (Exception e) {
            LOGGER.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
        }
    }

    /**
     * Deletes rules that are not seed data, together with their cache rows and Redis contexts,
     * then publishes "delete|ids". When none of the ids exist it returns without deleting
     * anything.
     */
    public void delete(RecordSet rs) {
        String[] ids = rs.getIds();
        List<Map<String, Object>> mapList = rs.search(Filter.in("id", ids),
                Arrays.asList("name", "trigger_type", "is_seed"), 100000, 0, "");
        if (CollectionUtils.isEmpty(mapList)) {
            return;
        }
        for (Map<String, Object> map : mapList) {
            boolean isSeed = MapUtils.getBooleanValue(map, "is_seed", false);
            if (isSeed) {
                throw new AppException("规则引擎数据[" + map.get("name") + "]为种子数据，不允许删除");
            }
        }
        // The super delete and the cache delete share one flush and commit, and the Redis contexts
        // are cleared only after that commit.
        rs.callSuper(RuleEngine.class, "delete");
        rs.getMeta().get("iiot_ruleengine_cache").browse(ids).delete();
        rs.getMeta().flush();
        rs.getMeta().commit();

        removeRuleContext(rs, Arrays.asList(ids));

        // 使用redis通知
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = org.apache.commons.lang.StringUtils.join(ids, ",");
        String message = String.format("delete|%s", idStr);

        redis.call("publish", "iiot:queue:data:ruleengine", message);
    }

    /**
     * 批量更新规则引擎
     * @param rs
     * @param valuesList
     */
    public void batchUpdateRuleEngine(RecordSet rs, List<Map<String, Object>> valuesList) {

        // Runs beforeUpdateValuesHandler for each item, writes all items with one batchUpdate and
        // commit, runs afterUpdateValues for each item and publishes one "update|" message. Old
        // rows are loaded for rs's ids. Every item must carry an id, which is matched against
        // those rows.
        if (valuesList == null || valuesList.size() == 0) {
            return;
        }
        List<String> properties = new ArrayList(Arrays.asList("id", "execution_mode", "execution_times", "next_time",
                "execution_duration", "executed_times", "is_enable", "start_execute_time", "end_execute_time", "trigger_type",
                "exec_strategy", "source", "cron"));
        Filter filter = Filter.in("id", rs.getIds());
        List<Map<String, Object>> oldRules = rs.search(filter, properties, 0, 0, "");
        if (oldRules == null) {
            return;
        }
        // An item whose id is not among the loaded rows gets a null oldRuleItem.
        for (Map<String, Object> valuesItem : valuesList) {
            String id = MapUtils.getString(valuesItem,"id");
            Map<String, Object> oldRuleItem = oldRules.stream().filter(bean -> id.equals(MapUtils.getString(bean, "id"))).findFirst().orElse(null);
            beforeUpdateValuesHandler(rs, valuesItem, oldRuleItem);
        }
        rs.callSuper(RuleEngine.class, "batchUpdate", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        for (Map<String, Object> valuesItem : valuesList) {
            String id = MapUtils.getString(valuesItem,"id");
            Map<String, Object> oldRuleItem = oldRules.stream().filter(bean -> id.equals(MapUtils.getString(bean, "id"))).findFirst().orElse(null);
            afterUpdateValues(rs, valuesItem, oldRuleItem);
        }

        // The message lists the item ids from valuesList, not the ids of rs.
        List<String> ids = valuesList.stream().map(bean -> MapUtils.getString(bean, "id")).collect(Collectors.toList());

        // 使用redis通知
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = org.apache.commons.lang.StringUtils.join(ids, ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);

    }

    /**
     * Writes aggregation results for an "aggregation_" rule into the data model chosen by the
     * rule's dest_store. Returns true for empty input. Returns false when the model or the cached
     * rule is missing or any step throws. Otherwise it returns the AND of every createData result.
     */
    public Boolean store(RecordSet rs, String ruleId, List<Map<String, Object>> programResult) {
        if (programResult == null || programResult.size() == 0) {
            return true;
        }
        // false when a createData call reports the rows were not stored
        boolean stored = true;
        try {
            // Only the first occurrence of "aggregation_" is removed, so "aggregation_m1" gives
            // the model origin id "m1".
            String aggModelId = ruleId.replaceFirst("aggregation_", "");
            ModelMeta aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
            if (aggModel == null) {
                return false;
            }
            String aggMode = aggModel.getAttrAsStr("agg_mode");
            List<Map<String, Object>> storeResult = new ArrayList<>();
            // In struct mode, rows sharing entity_id and time merge into one, with later keys
            // winning: {entity_id:e1,time:t,a:1} and {entity_id:e1,time:t,b:2} become
            // {entity_id:e1,time:t,a:1,b:2}. The merged map is the first row object itself, so
            // stamps added to programResult below reach it too.
            if ("struct".equals(aggMode)) {
                Map<String, Map<String, Object>> entityIdTimeMap = new HashMap<>();
                for (Map<String, Object> programItem : programResult) {
                    String entityTimeId = MapUtils.getString(programItem, "entity_id") + "_" + MapUtils.getString(programItem, "time");
                    if (entityIdTimeMap.containsKey(entityTimeId)) {
                        Map<String, Object> existProgramResult = entityIdTimeMap.get(entityTimeId);
                        existProgramResult.putAll(programItem);
                        entityIdTimeMap.put(entityTimeId, existProgramResult);
                    }
                    else {
                        entityIdTimeMap.put(entityTimeId, programItem);
                    }
                }
                for (Map.Entry<String, Map<String, Object>> entry : entityIdTimeMap.entrySet()) {
                    Map<String, Object> resultItem = entry.getValue();
                    storeResult.add(resultItem);
                }
            }
            else {
                storeResult = programResult;
            }

            // 每条结果都加上exec_time字段，并统计最大字段数
            Long now = System.currentTimeMillis();
            // Every input row gets the same exec_time instant, and the widest row, counted after
            // that stamp, sets the batch size.
            int maxFieldSize = 0;
            for (Object  programItem : programResult) {
                ((Map<String, Object>)programItem).put("exec_time", now);
                if (((Map<String, Object>)programItem).size() > maxFieldSize) {
                    maxFieldSize = ((Map<String, Object>)programItem).size();
                }
            }
            List<String> properties = new ArrayList<>();
            properties.add("dest_store");
            properties.add("source");
            Filter filter = Filter.equal("id", ruleId);
            // The rule has to exist in iiot_ruleengine_cache, because its dest_store picks the
            // target model.
            List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(filter, properties, 1, 0, "");
            if (rules == null || rules.size() == 0) {
                return false;
            }

            // Wider rows mean smaller batches: under 25 fields gives 1000 rows, under 50 gives
            // 500, under 100 gives 250, under 500 gives 100, under 1000 gives 50, and anything
            // wider gives one row per call.
            int batchSize = 1000;
            if (maxFieldSize < 25) {
                batchSize = 1000;
            }
            else if (maxFieldSize < 50) {
                batchSize = 500;
            }
            else if (maxFieldSize < 100) {
                batchSize = 250;
            }
            else if (maxFieldSize < 500) {
                batchSize = 100;
            }
            else if (maxFieldSize < 1000) {
                batchSize = 50;
            }
            else {
                batchSize = 1;
            }
            String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", rules.get(0).get("dest_store"));
            // Example: a widest row of 30 fields gives a batch of 500, so 1200 rows go out as 500,
            // 500 and 200. A single false result makes the method return false.
            if(storeResult.size() < batchSize) {
                stored = (Boolean) rs.getMeta().get(dataModelName).call("createData", aggModelId, storeResult);
            } else {
                List<Map<String, Object>> storePartList = new ArrayList<>();
                for (Map<String, Object> storeItem : storeResult) {
                    storePartList.add(storeItem);
                    if (storePartList.size() >= batchSize) {
                        stored &= (Boolean) rs.getMeta().get(dataModelName).call("createData", aggModelId, storePartList);
                        storePartList.clear();
                    }
                }
                if (storePartList.size() > 0) {
                    stored &= (Boolean) rs.getMeta().get(dataModelName).call("createData", aggModelId, storePartList);
                }
            }
            LOGGER.debug("聚合服务store, ruleId:{}, 结果:{}", ruleId, storeResult);
        }
        catch (Exception e) {
            LOGGER.error("聚合执行插入结果失败,规则引擎id:{}, 插入数据:{}", ruleId, programResult, e);
            return false;
        }
        return stored;
    }

    // 针对定时规则引擎，更新配置是否需要再次提交
    private Boolean needSubmitAgain(Map<String, Object> newRuleItem, Map<String, Object> oldRuleItem) {
        // Returns false only when mode and execution_times match the old row while
        // execution_duration differs; every other combination returns true. Missing new values
        // count as "", 0 and 1000 ms, and a missing old duration as 1000. Example: old and new
        // mode "2" with times 5 and durations 1000 and 2000 give false; equal durations give true.
        String newExecutionMode = (String) newRuleItem.get("execution_mode");
        if (newExecutionMode == null) {
            newExecutionMode = "";
        }
        Integer newExecutionTimes = (Integer) newRuleItem.get("execution_times");
        if (newExecutionTimes == null) {
            newExecutionTimes = 0;
        }
        Integer newExecutionDuration = (Integer) newRuleItem.get("execution_duration");
        if (newExecutionDuration == null) {
            newExecutionDuration = 1000;
        }
        Integer oldExecutionDuration = 1000;
        if (oldRuleItem.get("execution_duration") != null) {
            oldExecutionDuration = MapUtils.getInteger(oldRuleItem, "execution_duration");
        }
        if (newExecutionMode.equals(oldRuleItem.get("execution_mode")) &&
                newExecutionTimes.compareTo((Integer) oldRuleItem.get("execution_times")) == 0 &&
                (!newExecutionDuration.equals(oldExecutionDuration))) {
            return false;
        }
        return true;
    }

    @MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", true);

        Map<String, Map<String, Object>> highCodeRuleEngineId2RuleEngineMap = new HashMap<>();
        Map<String, Map<String, Object>> lowCodeRuleEngineId2RuleEngineMap = new HashMap<>();

        List<Map<String, Object>> ruleEngineMapList = rs.search(Filter.in("id", rs.getIds()),
                Arrays.asList("id", "execution_mode", "execution_times", "next_time",
                        "execution_duration", "executed_times", "trigger_type", "start_execute_time",
                        "end_execute_time", "source", "exec_strategy", "cron", "name","mode","current_version_id","trigger_type"),
                1000000, 0, "");
        // Rows whose mode is neither LOW_CODE nor HIGH_CODE fall into neither map and stay
        // unchanged.
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
            String strMode = MapUtils.getString(ruleEngineMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)){
                lowCodeRuleEngineId2RuleEngineMap.put(ruleEngineId, ruleEngineMap);
            }else if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                highCodeRuleEngineId2RuleEngineMap.put(ruleEngineId, ruleEngineMap);
            }
        }
        // 高码
        if (MapUtils.isNotEmpty(highCodeRuleEngineId2RuleEngineMap)) {
            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            for (Map<String, Object> ruleEngineMap: highCodeRuleEngineId2RuleEngineMap.values()) {
                String triggerType = MapUtils.getString(ruleEngineMap, "trigger_type");
                // For a non-timer rule, the update targets every high-code id in rs, not only the
                // current one.
                if (!"timer".equals(triggerType)) {
                    valueMap.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                    RecordSet updateResult = (RecordSet) rs.browse(highCodeRuleEngineId2RuleEngineMap.keySet()).callSuper(RuleEngine.class, "update", valueMap);
                    updateResult.getMeta().flush();
                    updateResult.getMeta().commit();
                } else{
                    // For timer rules the Redis context overrides the row, and
                    // needSubmitTaskScheduler then chooses between EXECUTING with a fresh
                    // next_time in the context, or END.
                    String id = MapUtils.getString(ruleEngineMap, "id");
                    Map<String, Object> ruleContext = getRuleContext(rs, id);
                    if (ruleContext != null) {
                        ruleEngineMap.putAll(ruleContext);
                    }
                    Boolean submitFlag = needSubmitTaskScheduler(rs, ruleEngineMap, (Integer) ruleEngineMap.get("executed_times"));
                    if (submitFlag) {
                        RecordSet updateResult = null;
                        try{
                            Map<String, Object> newValue = new HashMap<>();
                            // next_time is written only to the context. A failure in this block is
                            // logged and leaves the rule's status unchanged.
                            String nextTimeStr = getRuleNextExecTime(rs, ruleEngineMap);
                            if (org.apache.commons.lang.StringUtils.isNotBlank(nextTimeStr)) {
                                newValue.put("next_time", nextTimeStr);
                            }
                            addRuleContextMap(rs, id, newValue);
                            valueMap.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                            updateResult = (RecordSet) rs.browse(id).callSuper(RuleEngine.class, "update", valueMap);
                            updateResult.getMeta().flush();
                            updateResult.getMeta().commit();
                        } catch (Exception e) {
                            LOGGER.error("启用规则引擎异常：id:{}", id, e);
                        }
                    } else {
                        valueMap.put("execution_status", EnumRuntimeStatus.END.getCode());
                        RecordSet updateResult = (RecordSet) rs.browse(id).callSuper(RuleEngine.class, "update", valueMap);
                        updateResult.getMeta().flush();
                        updateResult.getMeta().commit();
                    }
                }
                // The version receives the same valueMap, including the status set in this
                // iteration.
                String ruleEngineVersionId = MapUtils.getString(ruleEngineMap, "current_version_id");
                if (org.apache.commons.lang.StringUtils.isNotBlank(ruleEngineVersionId)) {
                    ruleEngineVersionRs.browse(ruleEngineVersionId).update(valueMap);
                    ruleEngineVersionRs.getMeta().flush();
                    ruleEngineVersionRs.getMeta().commit();
                }
                // Published once per high-code rule, and each time it lists every id in rs.
                RecordSet redis = rs.getMeta().get("redis_utils");
                String idStr = org.apache.commons.lang.StringUtils.join(rs.getIds(), ",");
                String message = String.format("start|%s", idStr);
                redis.call("publish", "iiot:queue:data:ruleengine", message);
            }
        }
        // 画布
        if (MapUtils.isNotEmpty(lowCodeRuleEngineId2RuleEngineMap)) {
            valueMap.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
            // 更新主表
            RecordSet updateResult = (RecordSet) rs.browse(lowCodeRuleEngineId2RuleEngineMap.keySet()).callSuper(RuleEngine.class, "update", valueMap);
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();

            // 更新当前版本
            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            Set<String> ruleEngineVersionIds = lowCodeRuleEngineId2RuleEngineMap.values().stream()
                    .map(ruleEngineMap -> MapUtils.getString(ruleEngineMap, "current_version_id"))
                    .filter(org.apache.commons.lang.StringUtils::isNotBlank).collect(Collectors.toSet());
            // Versions take the EnumVersionStatus code, while the main rows above took the
            // EnumRuntimeStatus code.
            valueMap.put("execution_status", EnumVersionStatus.EXECUTING.getCode());
            ruleEngineVersionRs.browse(ruleEngineVersionIds).update(valueMap);
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();
            // 通知执行
            RecordSet redis = rs.getMeta().get("redis_utils");
            String ruleEngineVersionIdStr = String.join(",", ruleEngineVersionIds);
            String message = String.format("startLowCode|%s", ruleEngineVersionIdStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }
        return true;
    }

    @MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", false);

        Map<String, String> highCodeRuleEngineId2CurrentVersionIdMap = new HashMap<>();
        Map<String, String> lowCodeRuleEngineId2CurrentVersionIdMap = new HashMap<>();

        List<Map<String, Object>> ruleEngineMapList = rs.search(Filter.in("id", rs.getIds()),
                Arrays.asList("id", "mode", "current_version_id"),
                1000000, 0, "");
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
            String ruleEngineCurrentVersionId = MapUtils.getString(ruleEngineMap, "current_version_id");
            String strMode = MapUtils.getString(ruleEngineMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)){
                lowCodeRuleEngineId2CurrentVersionIdMap.put(ruleEngineId, ruleEngineCurrentVersionId);
            }else if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                highCodeRuleEngineId2CurrentVersionIdMap.put(ruleEngineId, ruleEngineCurrentVersionId);
            }
        }
        // 高码
        if (MapUtils.isNotEmpty(highCodeRuleEngineId2CurrentVersionIdMap)) {
            valueMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
            RecordSet updateResult = (RecordSet) rs.browse(highCodeRuleEngineId2CurrentVersionIdMap.keySet()).callSuper(RuleEngine.class, "update", valueMap);
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();

            // 更新当前版本
            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            valueMap.put("execution_status", EnumVersionStatus.STOPPED.getCode());
            ruleEngineVersionRs.browse(highCodeRuleEngineId2CurrentVersionIdMap.values()).update(valueMap);
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();

            rs.getMeta().get("iiot_ruleengine_scheduler").call("cancelRuleTask", rs.getId());

            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = org.apache.commons.lang.StringUtils.join(highCodeRuleEngineId2CurrentVersionIdMap.keySet(), ",");
            String message = String.format("stop|%s", idStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }
        // 画布
        if (MapUtils.isNotEmpty(lowCodeRuleEngineId2CurrentVersionIdMap)) {
            valueMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
            // 更新主表
            RecordSet updateResult = (RecordSet) rs.browse(lowCodeRuleEngineId2CurrentVersionIdMap.keySet()).callSuper(RuleEngine.class, "update", valueMap);
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();
            // 更新当前版本
            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            valueMap.put("execution_status", EnumVersionStatus.STOPPED.getCode());
            ruleEngineVersionRs.browse(lowCodeRuleEngineId2CurrentVersionIdMap.values()).update(valueMap);
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();
            // 通知停用
            RecordSet redis = rs.getMeta().get("redis_utils");
            // Blank version ids are left out of the message.
            Set<String> ruleEngineVersionIds = lowCodeRuleEngineId2CurrentVersionIdMap.values().stream()
                    .filter(org.apache.commons.lang.StringUtils::isNotBlank).collect(Collectors.toSet());
            String ruleEngineVersionIdStr = String.join(",", ruleEngineVersionIds);
            String message = String.format("stopLowCode|%s", ruleEngineVersionIdStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }

        return true;
    }

    @MethodService(description = "获取规则引擎执行状态")
    public Map<String, Object> getRuleStatus(RecordSet rs, String ruleEngineId) {
        Map<String, Object> ruleContext = (Map<String, Object>) rs.call("getRuleContext", ruleEngineId);
        if (ruleContext == null) {
            ruleContext = new HashMap<>();
        }
        String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleEngineId;
        Map<String, Object> jobDetail = (Map<String, Object>) rs.getMeta().get("iiot_task_info").call("getJobDetail",jobName);
        ruleContext.put("job_detail", jobDetail);
        String serviceKey = String.format("", ruleEngineId);
        String serviceName = (String) RuleEngineConstant.Rs.REDIS_RS.call("getString", serviceKey);
        ruleContext.put("service_name", serviceName);
        // 主机名称
        String redisKey = String.format("iiot:ha:ruleengine:%s", ruleEngineId);
        Map<String, Object> hashResult = (Map<String, Object>) RuleEngineConstant.Rs.REDIS_RS.call("hgetAll", redisKey);
        if (hashResult != null) {
            ruleContext.put("replica", hashResult.get("hostName"));
        } else {
            ruleContext.put("replica", "未知");
        }
        return ruleContext;
    }

    /**
     * Timer entry point for one rule. It checks the HA lease in distributed deployments, loads the
     * enabled rule from the cache or the main table, and waits for start_execute_time and
     * next_time. It then runs the end condition, the precondition and the main program, and lets
     * execModeHandler record the run and resubmit. A missing ruleId, a missing or non-timer rule,
     * and END stop without resubmission; other early exits resubmit, and any exception resubmits
     * after 60000 ms.
     */
    public RecordSet execRuleByTimer(RecordSet rs, Map<String, Object> params) {
        String ruleId = (String) params.get("ruleId");
        if (org.apache.commons.lang.StringUtils.isBlank(ruleId)) {
            LOGGER.error("规则引擎执行异常，参数没有规则id, params:{}", params);
            return null;
        }
        RecordSet configRs = null;
        try {
            configRs = rs.getMeta().get("iiot_log_loki");
            if (params == null) {
                params = new HashMap<>();
            }
            Map<String, Object> ruleContext = getRuleContext(rs, ruleId);
            if (ruleContext != null) {
                params.putAll(ruleContext);
            }
            RecordSet redis = rs.getMeta().get("redis_utils");
            long currentTs = System.currentTimeMillis();
            String lockKey = String.format("iiot-ha-ruleengine:%s", ruleId);
            // In distributed deployments a Redis lock from tryGetLockV2 guards the lease check. If
            // the lock cannot be had, the rule is resubmitted 180000 ms (3 minutes) later.
            if (RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                Boolean getLockResult = (Boolean) redis.call("tryGetLockV2", lockKey, 10000);
                if (!getLockResult) {
                    LOGGER.warn("规则引擎-->定时器执行失败：无法获取redis锁， ruleId:{}", ruleId);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce",
                            60 * 1000 * 3, ruleId);
                    return null;
                }
                // The hash iiot:ha:ruleengine:<id> holds hostName and expireTs. If another host
                // holds an unexpired lease, that host keeps the rule: the lock is released and the
                // rule is retried 3 minutes later.
                String redisKey = String.format("iiot:ha:ruleengine:%s", ruleId);
                Map<String, Object> hashResult = (Map<String, Object>) redis.call("hgetAll", redisKey);
                if (Objects.isNull(hashResult) || hashResult.size() <= 0) {
                    //empty do nothing
                } else {
                    String runHostName = (String) hashResult.get("hostName");
                    long expireTs = Long.parseLong((String) hashResult.get("expireTs"));
                    if (!RuleEngineConstant.CURRENT_REPLICA_NAME.equals(runHostName)) {
                        if (currentTs < expireTs) {
                            LOGGER.debug(String.format(
                                    "规则引擎-->当前规则%s已在主机%s上运行，流程结束", ruleId, runHostName));
                            if (RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                                redis.call("releaseLock", lockKey);
                            }
                            rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce",
                                    60 * 1000 * 3, ruleId);
                            return null;
                        }
                    }
                }
                // This replica takes or renews the lease for 300000 ms: with currentTs at
                // 1,000,000 the stored expireTs is 1,300,000. The lock is released right after.
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("hostName", RuleEngineConstant.CURRENT_REPLICA_NAME);
                hashMap.put("expireTs", currentTs + 1000 * 60 * 5);
                redis.call("hmset", redisKey, hashMap);
                redis.call("releaseLock", lockKey);
            }
            List<String> properties = new ArrayList(Arrays.asList("id", "name", "condition", "condition_expression",
                    "source", "trigger_type", "condition_script", "main_program", "main_program_expression",
                    "main_program_script", "execution_mode", "execution_times", "execution_duration", "execution_end",
                    "execution_end_expression", "labels", "executed_times", "condition_judge", "execution_end_judge",
                    "next_time", "condition_pre_result", "execution_end_pre_result", "start_execute_time", "end_execute_time",
                    "execution_end", "exec_strategy", "dest_store", "cron"));
            // The cache table is tried first and the main table second, and both require is_enable
            // true.
            List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId)
                            .and(Filter.equal("is_enable", true)),
                    properties, 1, 0, "");
            if (rules == null || rules.size() == 0) {
                rules = rs.search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", true)),
                        properties, 1, 0, "");
                if (rules == null || rules.size() == 0) {
                    LOGGER.error("规则引擎找不到：{}", ruleId);
                    KeyLogUtils.info(configRs, "规则引擎找不到：" + ruleId);
                    return null;
                }
            }
            Map<String, Object> ruleItem = rules.get(0);

            if (!"timer".equals(ruleItem.get("trigger_type"))) {
                LOGGER.error("规则引擎{}, 类型是:{}, 不是定时器，无法定时执行", ruleId, ruleItem.get("trigger_type"));
                return null;
            }
            long nowTime = System.currentTimeMillis();
            // 未到开始执行时间，重新提交
            if (ruleItem.get("start_execute_time") != null && org.apache.commons.lang.StringUtils.isNotBlank(ruleItem.get("start_execute_time").toString())) {
                // Before start_execute_time, the run is postponed by the remaining time as
                // adjusted by DateUtil.getDelayTime.
                Date nextDate = DateUtil.toDate(ruleItem.get("start_execute_time").toString());
                Long nextTime = nextDate.getTime();

                if (nowTime < nextTime) {
                    long delayTime = DateUtil.getDelayTime(nextTime - nowTime);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                    LOGGER.debug("规则引擎:{}, 还没到开始执行时间{}，重新提交时间轮",
                            ruleId, ruleItem.get("start_execute_time"));
                    return null;
                }
            }

            // Context values such as next_time, executed_times and execution_status override the
            // row, so the Redis copy is the state that gates this run.
            Map<String, Object> ruleItemByRedis = getRuleContext(rs, ruleId);
            if (ruleItemByRedis != null) {
                ruleItem.putAll(ruleItemByRedis);
            }
            Object nextTimeStr = ruleItem.get("next_time");
            // A next_time in the future postpones the run. Without one, aggregation rules take
            // their initial aggregation time as next_time, and other rules take now.
            if (nextTimeStr != null) {

                // 配置项存在下次执行时间的校验：1.未到达执行时间，不执行规则，并重新提交 2.已到达执行时间，执行规则
                Date nextDate = DateUtil.toDate(nextTimeStr.toString());
                Long nextTime = nextDate.getTime();

                if (nowTime < nextTime) {
                    long delayTime = DateUtil.getDelayTime(nextTime - nowTime);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                    LOGGER.debug("规则引擎，{}, 还没到执行时间{}，重新提交时间轮",
                            ruleId, nextTimeStr);
                    return null;
                }
            } else if ("aggregation".equals(ruleItem.get("source"))) {
                Object exec_strategy = ruleItem.get("exec_strategy");
                String execStrategyStr = "";
                if (exec_strategy instanceof String) {
                    execStrategyStr = exec_strategy.toString();
                } else {
                    execStrategyStr = JSONObject.toJSONString(exec_strategy);
                }
                // The Long start time returned here is formatted into next_time.
                nextTimeStr = getInitAggBeginTime(rs, MapUtils.getString(ruleItem, "cron"), execStrategyStr);
                String nextTime = DateUtil.formatDateMilliSecond(Long.parseLong(String.valueOf(nextTimeStr)));
                if (org.apache.commons.lang.StringUtils.isNotBlank(nextTime)) {
                    ruleItem.put("next_time", nextTime);
                }
            } else {
                nextTimeStr = DateUtil.formatDateMilliSecond(nowTime);
                if (org.apache.commons.lang.StringUtils.isNotBlank(String.valueOf(nextTimeStr))) {
                    ruleItem.put("next_time", nextTimeStr);
                }
            }

            LOGGER.debug("规则引擎，开始执行规则调度,{}", ruleId);
            // A true end condition marks the rule END in both the row and the context, then
            // returns without resubmitting, which ends the timer chain.
            RuleScriptResult endConditionResult = endConditionHandler(rs, ruleItem);
            if (endConditionResult.result != null && endConditionResult.result) {
                Map<String, Object> updateItem = new HashMap<>();
                updateItem.put("id", ruleId);
                updateItem.put("execution_status", EnumRuntimeStatus.END.getCode());
                rs.browse(ruleId).call("update", updateItem);
                addRuleContextField(rs, ruleId, "execution_status", EnumRuntimeStatus.END.getCode());
                return null;
            }
            // Main program errors are logged and do not stop execModeHandler, so the count and the
            // next submission still happen.
            RuleScriptResult preConditionResult = ruleExecConditionHandler(rs, ruleItem, null);
            Boolean ruleConditionFlag = preConditionResult.result;
            if (ruleConditionFlag != null && ruleConditionFlag) {
                try {
                    mainProgramHandlerWithContext(rs, ruleItem, ruleContext);
                } catch (Exception e) {
                    LOGGER.error("规则引擎，运行主程序异常，ruleItem：{}", ruleItem, e);
                }
                rs.call("notice", ruleItem);
            }
            // Reached by every run that passed the end check, including runs whose precondition
            // failed; it decides the next submission.
            execModeHandler(rs, ruleItem, preConditionResult, endConditionResult);
        } catch (Exception e) {
            LOGGER.error("规则引擎, execRuleByTimer执行异常，延迟一分钟重新提交，参数:{}", params, e);
            // 如果执行异常，就把当前任务往后延迟一分钟
            rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce",
                    60 * 1000, ruleId);
        }
        return null;
    }

    /**
     * 根据启用状态、结束执行时间以及执行模式的变化计算执行状态
     *
     * @param ruleItem
     * @param executedTimes
     * @return
     */
    private String getRuleExecuteStatus(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> oldRuleItem,
                                        Integer executedTimes) {
        // The checks run in order: a disabled rule gives STOPPED, a passed end_execute_time gives
        // END, and after that a change in the execution settings decides.
        Boolean isEnable = MapUtils.getBooleanValue(ruleItem, "is_enable");
        if (!isEnable) {
            return EnumRuntimeStatus.STOPPED.getCode();
        }

        Object end_execute_time = MapUtils.getObject(ruleItem, "end_execute_time");
        if (end_execute_time != null &&
                org.apache.commons.lang.StringUtils.isNotBlank(end_execute_time.toString())) {
            Long endExecuteTime = DateUtil.getTime(end_execute_time);
            if (System.currentTimeMillis() > endExecuteTime) {
                return EnumRuntimeStatus.END.getCode();
            }
        }

        // Both executionMode and executionEnd are compared with equals and have no default, so
        // both must be present in ruleItem.
        String executionMode = MapUtils.getString(ruleItem, "execution_mode");
        String oldExecutionMode = MapUtils.getString(oldRuleItem, "execution_mode");
        Integer executionTimes = MapUtils.getInteger(ruleItem, "execution_times", 1);
        Integer oldExecutionTimes = MapUtils.getInteger(oldRuleItem, "execution_times", 1);
        String executionEnd = MapUtils.getString(ruleItem, "execution_end");
        String oldExecutionEnd = MapUtils.getString(oldRuleItem, "execution_end");
        if (executedTimes == null) {
            executedTimes = 0;
        }

        Boolean isExecModeChanged = false;
        if (!executionMode.equals(oldExecutionMode)) {
            isExecModeChanged = true;
        }
        if (!oldExecutionTimes.equals(executionTimes)) {
            isExecModeChanged = true;
        }
        if (!executionEnd.equals(oldExecutionEnd)) {
            isExecModeChanged = true;
        }
        // The end expression and its judge count as changes only when execution_end is the
        // expression kind.
        if (EnumHighCodeExecutionEnd.EXPRESSION.getCode().equals(executionEnd)) {
            if (!MapUtils.getString(oldRuleItem, "execution_end_expression", "").equals(MapUtils.getString(ruleItem, "execution_end_expression", ""))) {
                isExecModeChanged = true;
            }
            else {
                String executionEndJudge = MapUtils.getString(ruleItem, "execution_end_judge", "");
                String oldExecutionEndJudge = MapUtils.getString(oldRuleItem, "execution_end_judge", "");
                if (!executionEndJudge.equals(oldExecutionEndJudge)) {
                    isExecModeChanged = true;
                }
            }
        }
        // When the settings changed: a mode "1" rule that has already run is END. A mode "2" rule
        // is END only when executedTimes exceeds execution_times: times 3 with 3 runs stays
        // EXECUTING, while 4 runs gives END. Everything else is EXECUTING.
        if (isExecModeChanged) {
            if ("1".equals(executionMode)) {
                if (executedTimes > 0) {
                    return EnumRuntimeStatus.END.getCode();
                }
            } else if ("2".equals(executionMode)) {
                if (executedTimes > executionTimes) {
                    return EnumRuntimeStatus.END.getCode();
                }
            }
            return EnumRuntimeStatus.EXECUTING.getCode();
        }
        // Without a settings change, the status given in ruleItem is returned as is, which is null
        // when the caller sent none.
        return (String)ruleItem.get("execution_status");
    }

    /**
     * Decides whether another timer run should be submitted. END never resubmits, and mode "4"
     * always does. Mode "1" resubmits only before the first run. Mode "2" resubmits while
     * executedTimes is below execution_times: times 3 with 2 runs gives true, with 3 runs false,
     * and a missing setting counts as 0. Any other mode, "3" and blank included, resubmits.
     */
    public Boolean needSubmitTaskScheduler(RecordSet rs, Map<String, Object> ruleItem, Integer executedTimes) {
        if (ruleItem.containsKey("execution_status") && EnumRuntimeStatus.END.getCode()
                .equals(ruleItem.get("execution_status"))) {
            return false;
        }
        if (executedTimes == null) {
            executedTimes = 0;
        }
        String executionMode = MapUtils.getString(ruleItem, "execution_mode");
        if ("4" .equals(executionMode)) {
            // Cron表达式规则引擎，每次执行完毕，都默认提交一次任务，判断下次执行时间
            return true;
        } else if ("1".equals(executionMode)) {
            if (executedTimes == 0) {
                return true;
            }
        } else if ("2".equals(executionMode)) {
            Integer executionTimesConfig = 0;
            if (ruleItem.get("execution_times") != null) {
                executionTimesConfig = MapUtils.getInteger(ruleItem, "execution_times");
            }
            if (executedTimes < executionTimesConfig) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Runs a subscribe-triggered rule once with paramMap, covering only the precondition and the
     * main program: no count, no end condition and no rescheduling. The rule must be enabled in
     * iiot_ruleengine_cache; otherwise a warning is logged and nothing runs.
     */
    public void execRuleBySubscribe(RecordSet rs, String ruleEngineId, Map<String, Object> paramMap) {

        if (PROGRAM_RS == null) {
            PROGRAM_RS = rs.getMeta().get("iiot_program_user_program");
        }

        List<String> properties = Arrays.asList("main_program", "trigger_type", "main_program_expression",
                "main_program_script", "condition", "condition_expression", "condition_judge",
                "condition_pre_result", "condition_script");

        if (RULE_ENGINE_CACHE_RS == null) {
            RULE_ENGINE_CACHE_RS = rs.getMeta().get("iiot_ruleengine_cache");
        }

        // 查询规则引擎缓存表
        List<Map<String, Object>> ruleEngineList = RULE_ENGINE_CACHE_RS.search(
                Filter.equal("id", ruleEngineId).and(Filter.equal("is_enable", true)),
                properties,
                1,
                0,
                null);

        if (CollectionUtils.isEmpty(ruleEngineList)) {
            LOGGER.warn("规则引擎服务-->规则引擎缓存不存在规则引擎【{}】", ruleEngineId);
            return;
        }

        // paramMap reaches the precondition expression and, for subscribe rules, each executed
        // program.
        RuleScriptResult preConditionResult = ruleExecConditionHandler(rs, ruleEngineList.get(0), paramMap);
        Boolean ruleConditionFlag = preConditionResult.result;
        if (ruleConditionFlag != null && ruleConditionFlag) {
            mainProgramHandler(rs, ruleEngineList.get(0), paramMap);
        }
    }

    /**
     * Looks up the enabled cached rule, normalizes exec_strategy to JSON text and lets
     * DateUtil.getAggDurationMs size the window at endTime. A rule missing from the cache throws
     * AppException.
     */
    public Long getAggDuration(RecordSet rs, String ruleId, Long endTime) {
        List<String> properties = new ArrayList(Arrays.asList("exec_strategy", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(
                Filter.equal("id", ruleId).and(Filter.equal("is_enable", true)),
                properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }
        Map<String, Object> ruleMap = rules.get(0);
        String execStrategyStr = null;
        if (ruleMap.get("exec_strategy") instanceof String) {
            execStrategyStr = MapUtils.getString(ruleMap, "exec_strategy");
        } else {
            execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
        }
        return DateUtil.getAggDurationMs(rs, endTime, execStrategyStr, MapUtils.getString(ruleMap, "cron"));
    }

    // 获取上一个聚合周期的时长
    public Long getLastAggDurationMs(RecordSet rs, String ruleId, Long currAggStartTime) {
        // Tries the cached rule first and the main table second. A non-blank cron wins, and the
        // length is then the cron duration from currAggStartTime. Otherwise exec_strategy decides,
        // and any combination not handled below returns 0.
        List<String> properties = new ArrayList(Arrays.asList("exec_strategy", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(
                Filter.equal("id", ruleId).and(Filter.equal("is_enable", true)),
                properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            rules = rs.getMeta().get("iiot_ruleengine").search(
                    Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                    properties, 1, 0, "");
        }
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }
        Map<String, Object> ruleMap = rules.get(0);
        String cron = (String) ruleMap.get("cron");
        if (!Objects.isNull(cron) && org.apache.commons.lang.StringUtils.isNotBlank(cron)) {
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron, currAggStartTime);
            return nextExecutionTime.toMillis();
        }

        String execStrategyStr = null;
        if (ruleMap.get("exec_strategy") instanceof String) {
            execStrategyStr = MapUtils.getString(ruleMap, "exec_strategy");
        } else {
            execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
        }
        RuleExecStrategy ruleExecStrategy = (RuleExecStrategy) JSONObject.parseObject(execStrategyStr,
                RuleExecStrategy.class);
        String execTimeRule = ruleExecStrategy.exec_time_rule;
        String execTimeFrequency = ruleExecStrategy.exec_time_frequency;
        Integer execTimeCount = ruleExecStrategy.exec_time_count;
        String execTimeUnit = ruleExecStrategy.exec_time_unit;
        String execTimeRepetitionFrequency = ruleExecStrategy.exec_time_repetition_frequency;
        Integer execTimeDayOfWeek = ruleExecStrategy.exec_time_day_of_week;
        Integer execTimeDayOfMonth = ruleExecStrategy.exec_time_day_of_month;
        String execTimeOfDay = ruleExecStrategy.exec_time_of_day;

        // Frequency rules: custom counts minutes or hours, so count 5 with unit "h" gives
        // 18,000,000 ms. The fixed choices 1m, 15m, 30m, 1h and 1d give 60,000, 900,000,
        // 1,800,000, 3,600,000 and 86,400,000 ms.
        if ("frequency".equals(execTimeRule)) {
            if ("custom".equals(execTimeFrequency)) {
                if ("m".equals(execTimeUnit)) {
                    return execTimeCount * 60 * 1000L;
                } else if ("h".equals(execTimeUnit)) {
                    return execTimeCount * 60 * 60 * 1000L;
                }
            } else {
                if ("1m".equals(execTimeFrequency)) {
                    return 1 * 60 * 1000L;
                } else if ("15m".equals(execTimeFrequency)) {
                    return 15 * 60 * 1000L;
                } else if ("30m".equals(execTimeFrequency)) {
                    return 30 * 60 * 1000L;
                } else if ("1h".equals(execTimeFrequency)) {
                    return 1 * 60 * 60 * 1000L;
                } else if ("1d".equals(execTimeFrequency)) {
                    return 1 * 60 * 60 * 24 * 1000L;
                }
            }
        } else if ("cycle".equals(execTimeRule)) {

            // Cycle rules: day is 86,400,000 ms and week is 604,800,000 ms. Month is the span back
            // to the same time one calendar month earlier in the default time zone, for example 28
            // days when stepping back into a 28-day February.
            if ("day".equals(execTimeRepetitionFrequency)) {
                return 1 * 60 * 60 * 24 * 1000L;
            } else if ("week".equals(execTimeRepetitionFrequency)) {
                return 1 * 60 * 60 * 24 * 7 * 1000L;
            } else if ("month".equals(execTimeRepetitionFrequency)) {
                Date preEndTime = new Date(currAggStartTime);
                Calendar calender = Calendar.getInstance();
                calender.setTime(preEndTime);
                calender.add(Calendar.MONTH, -1);
                return currAggStartTime - calender.getTimeInMillis();
            }
        }
        return 0L;
    }

    /**
     * Same two-table lookup as getLastAggDurationMs, followed by getInitAggBeginTime with the
     * rule's cron and strategy.
     */
    public Long getInitAggStartTime(RecordSet rs, String ruleId) {
        List<String> properties = new ArrayList(Arrays.asList("exec_strategy", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(
                Filter.equal("id", ruleId).and(Filter.equal("is_enable", true)),
                properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            rules = rs.getMeta().get("iiot_ruleengine").search(
                    Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                    properties, 1, 0, "");
        }
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }
        Map<String, Object> ruleMap = rules.get(0);
        String cron = MapUtils.getString(ruleMap, "cron");
        String execStrategyStr = null;
        if (ruleMap.get("exec_strategy") instanceof String) {
            execStrategyStr = MapUtils.getString(ruleMap, "exec_strategy");
        } else {
            execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
        }
        return getInitAggBeginTime(rs, cron, execStrategyStr);
    }

    /**
     * Cron sets the start only when the strategy's exec_time_rule is "cron" and a non-blank cron
     * exists; the start is then the cron's last execution time. Every other strategy goes to
     * DateUtil.getInitAggBeginTime.
     */
    public Long getInitAggBeginTime(RecordSet rs, String cron, String execStrategyStr) {
        RuleExecStrategy ruleExecStrategy = (RuleExecStrategy) JSONObject.parseObject(execStrategyStr,
                RuleExecStrategy.class);
        if ("cron".equals(ruleExecStrategy.exec_time_rule) && !Objects.isNull(cron) && org.apache.commons.lang.StringUtils.isNotBlank(cron)) {
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            return (Long) cronUtils.call("getLastExecutionTime", cron, null);
        } else {
            return DateUtil.getInitAggBeginTime(execStrategyStr);
        }
    }

    /**
     * Reads the enabled rule from the main table only, matching is_enable as "1", and rebuilds its
     * aggregation context; a missing rule is ignored.
     */
    public void initAggContextById(RecordSet rs, String ruleId) {
        List<String> properties = new ArrayList(Arrays.asList("id", "name", "condition", "condition_expression",
                "source", "condition_script", "main_program", "main_program_expression", "main_program_script",
                "execution_mode", "execution_times", "execution_duration", "execution_end", "execution_end_expression",
                "labels", "describe", "executed_times", "condition_judge", "execution_end_judge", "next_time",
                "condition_pre_result", "execution_end_pre_result", "start_execute_time", "end_execute_time",
                "execution_end", "exec_strategy", "dest_store", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine").search(
                Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                properties, 1, 0, "");

        if (rules != null && rules.size() > 0) {
            addInitAggContext(rs, rules.get(0));
        }
    }

    @MethodService
    public Boolean updateRuleContext(RecordSet rs, String ruleId, Map<String, Object> values) {
        Map<String, Object> ruleContext = getRuleContext(rs, ruleId);
        ruleContext.putAll(values);
        rs.call("addRuleContext", ruleId, JSONObject.toJSONString(ruleContext));
        return true;
    }

    /**
     * Endless loop meant for a dedicated thread. Each pass creates a Meta, sets it as the thread's
     * context meta, runs the check, flushes, and always destroys the meta before sleeping 30 s.
     * Errors are logged and interrupts ignored, so the loop keeps going.
     */
    public void checkRuleEngineRedisLock(RecordSet rs) {
        while (true) {
            try {
                Meta meta = CommonUtils.createMeta();
                try {
                    BaseContextHandler.setMeta(meta);
                    checkRuleEngineRedisLockProcess(meta);
                    meta.flush();
                } catch (Exception ex) {
                    LOGGER.error("规则引擎, 定时检测redis锁异常", ex);
                } finally {
                    CommonUtils.destroyMeta(meta);
                }
            } catch (Exception e) {
                LOGGER.error("rule engine redis lock error:", e);
            }
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                // DO NOTHING
            }
        }

    }

    /**
     * Reads a service name from Redis for every enabled rule. A name belonging to another service
     * removes the rule from ruleId2ServiceNameMap. A blank name, or this service's own name, leads
     * to a three-argument getString call and records the rule in the map with the value that was
     * read.
     */
    private void checkRuleEngineRedisLockProcess(Meta meta) {
        Filter filter = Filter.equal("is_enable", "1");
        List<Map<String, Object>> rules = meta.get("iiot_ruleengine").search(filter, Collections.singletonList("*"),
                1000000, 0, "");
        if (CollectionUtils.isEmpty(rules)) {
            return;
        }
        for (Map<String, Object> rule : rules) {
            String ruleId = (String) rule.get("id");
            String lockKey = String.format("", ruleId);
            String ruleEngineService = (String) RuleEngineConstant.Rs.REDIS_RS.call("getString", lockKey);
            if (org.apache.commons.lang.StringUtils.isBlank(ruleEngineService)) {
            } else if (!ruleEngineService.equals(RuleEngineConstant.CURRENT_SERVICE_NAME)) {
                // 不是同一服务，直接清除
                ruleId2ServiceNameMap.remove(ruleId);
                continue;
            }
            RuleEngineConstant.Rs.REDIS_RS.call("getString", lockKey, RuleEngineConstant.CURRENT_SERVICE_NAME, 60);
            ruleId2ServiceNameMap.put(ruleId, ruleEngineService);
        }
    }

    /**
     * 判断规则引擎是否应结束执行：
     * 已过结束执行时间、执行次数已满，或结束条件表达式满足时返回真
     *
     * @param ruleItem
     * @return
     */
    private RuleScriptResult endConditionHandler(RecordSet rs, Map<String, Object> ruleItem) {

        // Checks a passed end_execute_time first, then the count limit of mode "1" or "2", then
        // execution_end. Any other execution_end value, null included, and any exception from the
        // end expression fall through to the final true, which makes execRuleByTimer mark the rule
        // END.
        RuleScriptResult ruleScriptResult = new RuleScriptResult();
        String executionEnd = (String) ruleItem.get("execution_end");
        Integer executedTimes = 0;
        // executed_times may arrive as text from the context; an empty value counts as 0.
        if (ruleItem.get("executed_times") != null && !"".equals(MapUtils.getString(ruleItem, "executed_times"))) {
            executedTimes = Integer.parseInt(MapUtils.getString(ruleItem, "executed_times"));
        }

        if (ruleItem.get("end_execute_time") != null &&
                org.apache.commons.lang.StringUtils.isNotBlank(MapUtils.getString(ruleItem, "end_execute_time"))) {
            Long endExecuteTime = DateUtil.getTime(ruleItem.get("end_execute_time"));
            long currTime = System.currentTimeMillis();
            if (endExecuteTime < currTime) {
                // 如果当前时间晚于结束时间
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        }

        // Mode "1" ends after one run. Mode "2" ends once runs reach execution_times, so a missing
        // setting, read as 0, ends the rule at once.
        String executionMode = (String) ruleItem.get("execution_mode");
        if ("1" .equals(executionMode)) {
            if (executedTimes >= 1) {
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        } else if ("2".equals(executionMode)) {
            Integer executionTimesConfig = 0;
            if (ruleItem.get("execution_times") != null) {
                executionTimesConfig = MapUtils.getInteger(ruleItem, "execution_times");
            }
            if (executedTimes >= executionTimesConfig) {
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        }

        // With "1" the condition check stops here and the rule does not end.
        if ("1".equals(executionEnd)) {
            ruleScriptResult.result = false;
            return ruleScriptResult;
        }
        if ("2".equals(executionEnd)) {
            String executionEndExpression = (String) ruleItem.get("execution_end_expression");
            try {
                String executionEndJudge = (String) ruleItem.get("execution_end_judge");
                // The end expression runs without parameters; a non-Boolean result fails the cast
                // and lands in the catch.
                Boolean scriptResult = (Boolean) rs.getMeta().get("iiot_program_script_processor")
                        .call("execScriptNoParams", executionEndExpression);
                if (scriptResult == null) {
                    // 给定一个默认值
                    ruleScriptResult.result =  false;
                    return ruleScriptResult;
                }
                if ("1".equals(executionEndJudge)) {
                    ruleScriptResult.result = scriptResult;
                    return ruleScriptResult;
                }
                if ("2".equals(executionEndJudge)) {
                    ruleScriptResult.result =! scriptResult;
                    return ruleScriptResult;
                }
                // Value-change judge: the new value is returned in expressionResult, which
                // execModeHandler saves as execution_end_pre_result. The rule ends only when a
                // previous value exists and differs, for example a previous "false" followed by
                // true, so the first evaluation never ends it.
                String executionEndPreResult = (String) ruleItem.get("execution_end_pre_result");
                ruleScriptResult.expressionResult = scriptResult.toString();
                if (executionEndPreResult != null &&
                        !executionEndPreResult.equals(scriptResult.toString())) {
                    ruleScriptResult.result = true;
                    return ruleScriptResult;
                }
                ruleScriptResult.result = false;
                return ruleScriptResult;
            } catch(Exception e) {
                LOGGER.error("规则引擎:{}，的结束条件执行异常：{}", ruleItem.get("id"), executionEndExpression, e);
            }
        }
        ruleScriptResult.result =  true;
        return ruleScriptResult;
    }

    /**
     * 执行前置条件
     *
     * @param ruleItem
     * @return
     */
    private RuleScriptResult ruleExecConditionHandler(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> paramMap) {

        // Evaluates the precondition into a RuleScriptResult; only the value-change judge of kind
        // "2" also fills expressionResult.
        RuleScriptResult ruleScriptResult = new RuleScriptResult();

        String condition = (String) ruleItem.get("condition");
        String ruleId = (String) ruleItem.get("id");
        if ("1".equals(condition)) {
            ruleScriptResult.result = true;
            return ruleScriptResult;
        }
        if ("2".equals(condition)) {
            String condition_expression = (String) ruleItem.get("condition_expression");
            try {
                String conditionJudge = (String) ruleItem.get("condition_judge");
                // The expression runs with the trigger's paramMap, which is null for timer runs.
                // Results are read through toString, so Boolean.valueOf gives true only for "true"
                // in any letter case; 1 or "yes" count as false.
                Object scriptResult = RuleEngineConstant.Rs.SCRIPT_PROCESSOR_RS.call("execScript", condition_expression, paramMap);
                if (scriptResult == null) {
                    // 给定一个默认值
                    ruleScriptResult.result = false;
                    return ruleScriptResult;
                }
                if ("1".equals(conditionJudge)) {
                    ruleScriptResult.result = Boolean.valueOf(scriptResult.toString());
                    return ruleScriptResult;
                }
                if ("2".equals(conditionJudge)) {
                    Boolean scriptResultBoolean = Boolean.valueOf(scriptResult.toString());
                    ruleScriptResult.result = (!scriptResultBoolean);
                    return ruleScriptResult;
                }
                // Value-change judge: true only when a previous value exists and differs from the
                // current text, which is returned in expressionResult.
                String conditionPreResult = (String) ruleItem.get("condition_pre_result");
                if (conditionPreResult != null &&
                        !conditionPreResult.equals(scriptResult.toString())) {
                    ruleScriptResult.result = true;
                }
                else {
                    ruleScriptResult.result = false;
                }
                ruleScriptResult.expressionResult = scriptResult.toString();
                return ruleScriptResult;
            } catch(Exception e) {
                // Any error during evaluation gives false.
                LOGGER.error("规则引擎:{}，的前置条件执行异常：{}", ruleItem.get("id"), condition_expression);
                ruleScriptResult.result = false;
                return ruleScriptResult;
            }
        }
        if ("3".equals(condition)) {
            // 前置条件脚本按波兰表达式解析，程序执行结果以 & 或 | 组合
            Filter conditionScriptList = null;
            // condition_script goes through Filter.parse, either directly as text or after
            // serializing a list. A parse failure is logged and leaves an empty filter.
            try {
                Object conditionScriptObj = ruleItem.get("condition_script");
                if (conditionScriptObj != null) {
                    if(conditionScriptObj instanceof String) {
                        conditionScriptList  = Filter.parse(conditionScriptObj.toString());
                    }else {
                        String conditionScript = com.alibaba.fastjson.JSON.toJSONString(ruleItem.get("condition_script"));
                        conditionScriptList  = Filter.parse(conditionScript);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("规则引擎[{}]的前置条件脚本数据异常，无法按波兰表达式解析,脚本：{}", ruleId, ruleItem.get("condition_script"));
            }
            if(conditionScriptList == null){
                conditionScriptList = new Filter();
            }
            // Builds the operand list for PolandExpressionUtils. "&" and "|" entries pass through
            // unchanged. Each FilterOp becomes the Boolean result of running the enabled user
            // program whose id is the "value" entry of the op's value. Example: [&, op(p1),
            // op(p2)] becomes [&, true, false].
            List<Object> polandExpression = new ArrayList<>();
            for (Object conditionItem : conditionScriptList) {
                if (conditionItem instanceof String && ("&".equals(conditionItem) || "|".equals(conditionItem))) {
                    polandExpression.add(conditionItem);
                }
                else if(conditionItem instanceof Filter.FilterOp) {
                    // A missing op value, a missing or disabled program, or a failing program
                    // returns false at once.
                    Map programMap = null;
                    try {
                        programMap = (Map)((Filter.FilterOp) conditionItem).getValue();
                        if(programMap == null) {
                            LOGGER.error("规则引擎的前置条件解析异常，脚本内容{}",ruleItem.get("condition_script"));
                            ruleScriptResult.result = false;
                            return ruleScriptResult;
                        }
                    }
                    catch (Exception e) {
                        LOGGER.error("规则引擎的前置条件解析异常，脚本内容{}",ruleItem.get("condition_script"),e);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }
                    String programId = (String)programMap.get("value");
                    Filter filter = Filter.equal("id", programId)
                            .and(Filter.equal("is_enable", "1"));
                    List<Map<String, Object>> userProgramList = (List<Map<String, Object>>) rs
                            .getMeta().get("iiot_program_user_program")
                            .call("search", filter, Arrays.asList("id", "content"), 1, 0, null);
                    if (userProgramList == null || userProgramList.size() == 0) {
                        LOGGER.error("规则引擎：{}运行前置条件异常，用户编程id{}找不到或已停用",ruleItem.get("id"),programId);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }
                    Map<String, Object> userProgram = userProgramList.get(0);
                    // The program content runs without parameters, and the cast expects a Boolean
                    // result.
                    try {
                        Boolean execResult = (Boolean) rs.getMeta().get("iiot_program_script_processor")
                                .call("execScriptNoParams", userProgram.get("content"));
                        polandExpression.add(execResult);
                    } catch (Exception e) {
                        LOGGER.error("规则引擎：{}运行前置条件异常，用户编程id{},内容：{}", ruleItem.get("id"), userProgram.get("id"), userProgram.get("content"),e);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }
                }
            }
            ruleScriptResult.result = PolandExpressionUtils.getResult(polandExpression);
            return ruleScriptResult;
        }
        // Any other condition value, null included, passes.
        ruleScriptResult.result = true;
        return ruleScriptResult;
    }

    /**
     * Timer runs call the main program without parameters; ruleContext is not passed on.
     */
    private void mainProgramHandlerWithContext(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> ruleContext) {
        mainProgramHandler(rs, ruleItem, null);
    }

    /**
     * Computes the first aggregation window and stores it in the Redis context together with
     * next_time. Example: an aggNextDuration of 3,600,000 ms gets a delay of 3,600,000 from
     * getAggExecDelayDuration, so next_time is aggEndTime plus one hour.
     */
    private void addInitAggContext(RecordSet rs, Map<String, Object> ruleItem) {
        // 初始化聚合规则引擎的上下文

        Map<String, Object> ruleContext = getRuleContext(rs, MapUtils.getString(ruleItem, "id"));
        // 聚合引擎初始化--------------------start
        String execStrategy = null;
        if (ruleItem.get("exec_strategy") instanceof String) {
            execStrategy = MapUtils.getString(ruleItem, "exec_strategy");
        } else {
            execStrategy = JSONObject.toJSONString(ruleItem.get("exec_strategy"));
        }
        String cronString = (String) ruleItem.get("cron");
        // The end is the begin plus the window starting at the begin, and aggNextDuration is the
        // window starting at that end.
        Long aggBeginTime = getInitAggBeginTime(rs, cronString, execStrategy);
        Long aggEndTime = aggBeginTime + DateUtil.getAggDurationMs(rs, aggBeginTime, execStrategy, cronString);
        Long aggNextDuration = DateUtil.getAggDurationMs(rs, aggEndTime, execStrategy, cronString);

        String ruleEngineId = MapUtils.getString(ruleItem, "id");
        List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>) rs.getMeta().get("iiot_aggregation_rule")
                .call("searchOrigin",
                        Filter.equal("rule_engine_id", ruleEngineId),
                        Arrays.asList("model_id", "entity_id", "aggregation_rule_id", "auto_exec"), 1, 0, null);
        // Without an aggregation rule linked by rule_engine_id nothing is written, not even the
        // window.
        if (aggRuleList == null || aggRuleList.size() == 0) {
            return;
        }
        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        Boolean autoExec  = (Boolean) aggRuleItem.get("auto_exec");
        // When auto_exec is set, the enabled entity ids are refreshed into the context.
        if (autoExec) {
            List<String> entityIds = (List<String>) rs.getMeta().get("iiot_aggregation_rule").call("getEnableEntityId",
                    aggRuleItem.get("model_id"), aggRuleItem.get("entity_id"), aggRuleItem.get("aggregation_rule_id"));
            ruleContext.put("entityIds", entityIds);
        }

        // The three window keys are rewritten only when one of them differs; when all match, the
        // context keeps its values.
        if (!ruleContext.containsKey("aggNextDuration") ||
                !aggNextDuration.equals(ruleContext.get("aggNextDuration")) ||
                !aggBeginTime.equals(ruleContext.get("aggStartTime")) ||
                !aggEndTime.equals(ruleContext.get("aggEndTime"))) {
            ruleContext.put("aggStartTime", aggBeginTime);
            ruleContext.put("aggEndTime", aggEndTime);
            ruleContext.put("aggNextDuration", aggNextDuration);
        }
        // The context is written twice: first with the window, then addRuleContextMap rereads it
        // and adds next_time when formatting produced one.
        addRuleContext(rs, MapUtils.getString(ruleItem, "id"), JSONObject.toJSONString(ruleContext));
        Long aggExecDelayDuration = getAggExecDelayDuration(rs, aggNextDuration);
        Long aggExecNextTime = aggEndTime + aggExecDelayDuration;
        Map<String, Object> updateItem = new HashMap<>();
        String nextTime = DateUtil.formatDateMilliSecond(aggExecNextTime);
        if (org.apache.commons.lang.StringUtils.isNotBlank(nextTime)) {
            updateItem.put("next_time", nextTime);
        }
        addRuleContextMap(rs, MapUtils.getString(ruleItem, "id"), updateItem);
        // 聚合引擎初始化--------------------end
    }

    /**
     * 运行主程序
     *
     * @param ruleItem
     */
    private void mainProgramHandler(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> sysParams) {

        // Runs the main program. Kind "1" evaluates main_program_expression with sysParams. Kind
        // "2" resolves program ids and loads the enabled programs from
        // iiot_program_user_program_cache. Each program then either runs at once, for subscribe
        // rules, or is pushed as a message to its queue.
        String mainProgram = (String) ruleItem.get("main_program");
        String ruleId = (String) ruleItem.get("id");
        String trigger_type = (String) ruleItem.get("trigger_type");
        // A null trigger_type is treated as a timer.
        Boolean isTimer = true;
        if (trigger_type != null && !"timer".equals(trigger_type)) {
            isTimer = false;
        }
        // The incremented count only labels the queue messages, and nothing is stored here. A
        // stored count at Integer.MAX_VALUE restarts at 0, so the message says 1.
        Integer executedTimes = 0;
        if (ruleItem.get("executed_times") != null) {
            executedTimes = MapUtils.getInteger(ruleItem, "executed_times");
            if (executedTimes >= Integer.MAX_VALUE) {
                executedTimes = 0;
            }
        }
        executedTimes++;
        Date now = new Date();
        if ("1".equals(mainProgram)) {
            String mainProgramExpression = (String) ruleItem.get("main_program_expression");
            Object result = rs.getMeta().get("iiot_program_script_processor").call(
                    "execScript", mainProgramExpression, sysParams);
            Map<String, Object> message = new HashMap<>();
            message.put("rule_id", ruleId);
            message.put("program_content", mainProgramExpression);
            if (result != null) {
                message.put("result", result.toString());
            }
            else {
                message.put("result", "");
            }
            if (isTimer) {
                message.put("execute_times", executedTimes);
            }
            message.put("create_time", DateUtil.formatDateMilliSecond(now));
        } else if ("2".equals(mainProgram)) {
            if (ruleItem.get("main_program_script") == null) {
                return;
            }
            Object mainProgramScriptObj = ruleItem.get("main_program_script");

            if (mainProgramScriptObj == null) {
                return;
            }

            // An empty id list, like a result with no enabled program, stops here with an error
            // log.
            List<String> programIds = getProgramIdOfMainProgram(mainProgramScriptObj);
            if (programIds == null || programIds.size() == 0) {
                LOGGER.error("规则引擎" + ruleId + "的主程序脚本部分数据异常，无法解析到脚本id, 主程序脚本:{}", mainProgramScriptObj);
                return;
            }

            Filter filter = Filter.in("id", programIds)
                    .and(Filter.equal("is_enable", "1"));
            List<Map<String, Object>> userProgramList = (List<Map<String, Object>>) rs.getMeta()
                    .get("iiot_program_user_program_cache")
                    .call("search", filter, Arrays.asList("id", "content", "queue"), 0, 0, null);
            if (userProgramList == null || userProgramList.size() == 0) {
                LOGGER.error("规则引擎：{}运行主程序异常，用户编程id：{}找不到或已停用", ruleItem.get("id"), Arrays.asList(programIds));
                return;
            }
            for (Map<String, Object> program : userProgramList) {
                Map<String, Object> programMessage = new HashMap<>();
                programMessage.put("rule_id", ruleId);
                programMessage.put("program_id", program.get("id"));
                programMessage.put("create_time", DateUtil.formatDateMilliSecond(now));
                if (isTimer) {
                    programMessage.put("execute_times", executedTimes);
                }
                // Subscribe rules run through the static PROGRAM_RS set by execRuleBySubscribe,
                // with sysParams passed in. Other rules enqueue a message with rule_id,
                // program_id, create_time and, for timers, execute_times.
                if ("subscribe".equals(trigger_type)) {
                    PROGRAM_RS.browse(MapUtils.getString(program, "id")).call("execute", sysParams);
                } else {
                    rs.getMeta().get("iiot_program_queue").call("pushMessage", program.get("queue"), programMessage);
                }
            }
            // Ids that were requested but not found enabled are logged after the others have run.
            List<String> existProgramIds = userProgramList.stream().map(bean -> MapUtils.getString(bean, "id")).collect(Collectors.toList());
            List<String> notExistProgramIds = programIds.stream().filter(programId -> !existProgramIds.contains(programId)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(notExistProgramIds)) {
                LOGGER.error("规则引擎：{}运行主程序异常，部分用户编程id：{}找不到或已停用", ruleItem.get("id"), notExistProgramIds);
            }
        }
    }

    /**
     * Records a finished timer run in the Redis context and submits the next one. Example: mode
     * "2", execution_times 3, stored count 2 and a passing precondition. The count becomes 3,
     * needSubmitTaskScheduler says no, and the rule is marked END in both the row and the context.
     */
    private void execModeHandler(RecordSet rs, Map<String, Object> ruleItem, RuleScriptResult conditionResult, RuleScriptResult endConditionResult) {
        Map<String, Object> updateItem = new HashMap<>();
        String ruleId = (String) ruleItem.get("id");
        Integer executedTimes = 0;
        if (ruleItem.get("executed_times") != null && org.apache.commons.lang.StringUtils.isNotBlank(MapUtils.getString(ruleItem, "executed_times"))) {
            executedTimes = MapUtils.getInteger(ruleItem, "executed_times");
        }
        if(executedTimes == null) {
            executedTimes = 0;
        }
        // Only runs whose precondition passed are counted.
        if (conditionResult.result) {
            updateItem.put("executed_times", ++executedTimes);
        }
        Boolean submitFlag = needSubmitTaskScheduler(rs, ruleItem, executedTimes);
        if (submitFlag) {//已执行次数小于执行次数
            // getRuleDelayTime recomputes the same next time from ruleItem to get the delay. A
            // null next time submits nothing but still leaves the status EXECUTING; this happens
            // for a cron without a next run, or a map without execution_duration.
            String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
            if (nextTimeStr != null) {
                updateItem.put("next_time", nextTimeStr);
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
            }
        }

        if (submitFlag) {
            updateItem.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
            if (endConditionResult.expressionResult != null) {
                updateItem.put("execution_end_pre_result", endConditionResult.expressionResult);
            }
            LOGGER.debug("规则引擎，{}执行完毕，下次执行时间：{}", ruleId, updateItem.get("next_time"));
        } else {
            // Only the END path updates the row; otherwise the count, next_time and status live in
            // the context alone.
            updateItem.put("execution_status", EnumRuntimeStatus.END.getCode());
            rs.browse(ruleId).call("update", updateItem);
        }
        addRuleContextMap(rs, ruleId, updateItem);
    }

    /**
     * 解析主程序脚本中的程序id，支持JSON字符串和MainProgramDefine列表
     *
     * @param mainProgramScriptObj
     * @return
     */
    private List<String> getProgramIdOfMainProgram(Object mainProgramScriptObj) {

        // Accepts JSON text holding an array of objects with a value key, or a List of
        // MainProgramDefine. Blank input, any other type, and parse or cast failures give an empty
        // list.
        if (mainProgramScriptObj == null || org.apache.commons.lang.StringUtils
                .isBlank(mainProgramScriptObj.toString())) {
            return new ArrayList<>();
        }
        try {
            if (mainProgramScriptObj instanceof String) {
                List<Map> maps = JSONObject.parseArray(mainProgramScriptObj.toString(), Map.class);
                return maps.stream().map(bean -> MapUtils.getString(bean, "value")).collect(Collectors.toList());
            } else if (mainProgramScriptObj instanceof List) {
                List<MainProgramDefine> programDefines = (List<MainProgramDefine>) (mainProgramScriptObj);
                List<String> values = programDefines.stream().map(bean -> bean.value).collect(Collectors.toList());
                return values;
            }
        } catch (Exception e) {
            LOGGER.error("主程序脚本数据有误，无法正确解析: {}", mainProgramScriptObj);
        }
        return new ArrayList<>();
    }

    /**
     * Called through rs.call after a timer main program runs; it only writes a debug log.
     */
    public void notice(RecordSet rs, Map<String, Object> values) {
        LOGGER.debug("规则引擎服务，运行主程序通知:{}, ", values);
    }

    /**
     * 获取规则引擎的上下文环境
     */
    @MethodService(description = "规则引擎上下文")
    public Map<String, Object> getRuleContext(RecordSet rs, String ruleEngineId) {
        // The context lives in the Redis hash iiot:data:rulecontext as one JSON string per rule
        // id. A blank or unparsable entry gives a new empty map, which callers can fill and write
        // back.
        RecordSet redis = rs.getMeta().get("redis_utils");
        String ruleContext = (String) redis.call("hget",
                "iiot:data:rulecontext", ruleEngineId);
        if (org.apache.commons.lang.StringUtils.isNotBlank(ruleContext)) {
            try {
                Map<String, Object> callResult = (Map<String, Object>) com.alibaba.fastjson.JSON.parseObject(ruleContext, Map.class);
                return callResult;
            } catch (Exception e) {
                LOGGER.error("规则引擎，上下文转化Map异常，规则引擎id:{},规则引擎内容：{}", ruleEngineId, ruleContext);
            }
        }
        return new HashMap<>();
    }

    /**
     * Replaces the whole entry with the given JSON.
     */
    public void addRuleContext(RecordSet rs, String ruleEngineId, String value) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, value);
    }

    @MethodService
    public void addRuleContextField(RecordSet rs, String ruleEngineId, String key, Object value) {
        // Every context writer reads the whole object, changes it and writes it all back, so the
        // last hset for a rule decides its full content.
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        ruleContext.put(key, value);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
    }

    @MethodService
    public void addRuleContextMap(RecordSet rs, String ruleEngineId, Map<String, Object> ruleEngineData) {
        // A blank id or empty data leaves Redis untouched.
        if (org.apache.commons.lang.StringUtils.isBlank(ruleEngineId) || ruleEngineData == null || ruleEngineData.size() == 0) {
            return;
        }
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        ruleContext.putAll(ruleEngineData);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
    }

    /**
     * Adds entity ids, dropping duplicates while keeping first-seen order: [a, b] plus [b, c]
     * gives [a, b, c].
     */
    public void addRuleContextEntityIds(RecordSet rs, String ruleEngineId, List<String> entityIds) {
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        if (ruleContext.containsKey("entityIds")) {
            List<String> existEntityIds = (List<String>) ruleContext.get("entityIds");
            if (existEntityIds == null || existEntityIds.size() == 0) {
                ruleContext.put("entityIds", entityIds);
            } else {
                existEntityIds.addAll(entityIds);
                existEntityIds = existEntityIds.stream().distinct().collect(Collectors.toList());
                ruleContext.put("entityIds", existEntityIds);
            }
        } else {
            ruleContext.put("entityIds", entityIds);
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
    }

    /**
     * An empty list skips the Redis call; otherwise all ids go out in one hdel.
     */
    public void removeRuleContext(RecordSet rs, List<String> ruleEngineIds) {
        if (ruleEngineIds.isEmpty()) {
            return;
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hdel", "iiot:data:rulecontext", ruleEngineIds);
    }

    // 根据聚合周期估算执行延迟
    public Long getAggExecDelayDuration(RecordSet rs, Long execDuration) {
        // Delay after a window closes, chosen by window length: under 10 min gives 2 min, under 1
        // h gives 5 min, under 1 day gives 1 h, and anything longer gives 2 h. Example: 900,000 ms
        // (15 min) gives 300,000 ms.
        if (execDuration < 10 * 60 * 1000) {
            return 2 * 60 * 1000L;
        } else if (execDuration < 60 * 60 * 1000) {
            return 5 * 60 * 1000L;
        } else if (execDuration < 24 * 60 * 60 * 1000) {
            return 60 * 60 * 1000L;
        }
        return 120 * 60 * 1000L;
    }

    /**
     * Removes every occurrence of the given ids; nothing is written when the context holds no ids.
     */
    public void removeAggRuleContextEntityId(RecordSet rs, String ruleEngineId, List<String> entityIds) {
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        if (!ruleContext.containsKey("entityIds")) {
            return;
        }
        List<String> existEntityIds = (List<String>) ruleContext.get("entityIds");
        if (existEntityIds == null || existEntityIds.size() <= 0) {
            return;
        } else {
            existEntityIds.removeAll(entityIds);
            ruleContext.put("entityIds", existEntityIds);
            RecordSet redis = rs.getMeta().get("redis_utils");
            redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
        }
    }

    /**
     * Runs execRuleByTimer once with only ruleId, including its locking, gating and resubmission.
     */
    @MethodService(description = "测试规则引擎执行的脚本")
    public RecordSet testExecRule(RecordSet rs, String ruleId) throws UnknownHostException {
        Map<String, Object> params = new HashMap<>();
        params.put("ruleId", ruleId);
        return execRuleByTimer(rs, params);
    }

    /**
     * Touches only the Redis context, which is where execRuleByTimer and getRuleNextExecTime read
     * next_time.
     */
    public void updateNextExecTime(RecordSet rs, String ruleId, String nextTimeStr) {

        Map<String, Object> newValue = new HashMap<>();
        newValue.put("next_time", nextTimeStr);
        addRuleContextMap(rs, ruleId, newValue);
    }

    /**
     * Wraps msg as {"iiot": {"params": {"msg": msg}}} and runs the rule as a subscribe trigger.
     */
    @MethodService(description = "测试mqtt触发的规则引擎执行脚本")
    public String testExecTrigger(RecordSet rs, String msg, String ruleId) {
        Map<String, Object> params = new HashMap<>();
        params.put("msg", msg);
        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params", params);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot", iiotParam);
        execRuleBySubscribe(rs, ruleId, paramMap);
        return "执行完毕";
    }

    /**
     * Sets source "ruleengine" on each row whose source is null or empty, with one update per row.
     */
    @MethodService(description = "修复规则引擎来源为null的数据")
    public String fixRuleEngineSource(RecordSet rs) {
        List<Map<String, Object>> ruleEngineList = rs.search(Filter.equalNull("source").or(Filter.equal("source", "")), Arrays.asList("id"), 10000000, 0, null);
        if (ruleEngineList != null && ruleEngineList.size() > 0) {
            Map<String, Object> updateValue = new HashMap<>();
            updateValue.put("source", "ruleengine");
            for (Map<String, Object> ruleItem : ruleEngineList) {
                String id = MapUtils.getString(ruleItem, "id");
                rs.browse(id).update(updateValue);
            }
        }
        return "执行完毕";
    }

    /**
     * Starts a Flow. Every node is initialized with the context first. Listener nodes of type
     * complete, status or catch, and every node reachable from them, start next, and the remaining
     * nodes start last. Errors are logged with the flow name and version, and nodes started before
     * the error are not stopped here.
     */
    @MethodService(name = "execute", description = "执行规则引擎流程")
    public void execute(RecordSet rs, Map<String, Object> args) {
        Flow flow = (Flow) MapUtils.getObject(args, "flow");
        RuntimeContext context = (RuntimeContext) MapUtils.getObject(args, "context");
        try {
            context.setFlow(flow);
            List<AbsNode> nodes = flow.getNodes();
            for (AbsNode node : nodes) {
                node.init(context);
            }
            // 监听类节点及其下游节点优先启动
            Set<String> listenerNodeTypes = new HashSet<>(Arrays.asList("complete", "status", "catch"));
            // Example: a catch node C wired to D starts together with D, ahead of the other nodes.
            // Start order inside this group follows HashSet iteration and is not fixed.
            Set<AbsNode> priorityStartNodes = new HashSet<>();
            for (AbsNode node : nodes) {
                if (node.getType() != null && listenerNodeTypes.contains(node.getType().getName())) {
                    collectListenerAndDownstreamNodes(node, priorityStartNodes);
                }
            }
            for (AbsNode priorityNode : priorityStartNodes) {
                priorityNode.start();
            }
            for (AbsNode node : nodes) {
                if (!priorityStartNodes.contains(node)) {
                    node.start();
                }
            }
        }
        catch (Exception e) {
            LOGGER.error("规则引擎【{}-{}】执行异常", flow.getName(), flow.getCurrentVersionId(), e);
        }
    }

    /**
     * Depth-first walk along wires; the visited check stops on cycles and on nodes already
     * collected from another listener.
     */
    private void collectListenerAndDownstreamNodes(AbsNode currentNode, Set<AbsNode> priorityNodes) {
        if (priorityNodes.contains(currentNode)) {
            return;
        }
        priorityNodes.add(currentNode);

        List<List<AbsNode>> wires = currentNode.getWires();
        if (wires == null || wires.isEmpty()) {
            return;
        }
        for (List<AbsNode> wireNodes : wires) {
            if (ObjectUtil.isEmpty(wireNodes)) {
                continue;
            }
            for (AbsNode downstreamNode : wireNodes) {
                collectListenerAndDownstreamNodes(downstreamNode, priorityNodes);
            }
        }
    }

    /**
     * Returns the next run time as formatted text, or null. Mode "4" returns now plus the cron's
     * next duration. Aggregation rules with a strategy delegate to DateUtil.getAggNextExecTime.
     * Other rules step next_time by execution_duration until it is before neither
     * start_execute_time nor now.
     */
    public String getRuleNextExecTime(RecordSet rs, Map<String, Object> ruleItem) {
        // A next_time that DateUtil.getTime reads as 0 is replaced by now.
        Long nextTime = DateUtil.getTime(ruleItem.get("next_time"));
        if (nextTime == 0) {
            nextTime = System.currentTimeMillis();
        }
        String executionMode = (String) ruleItem.get("execution_mode");
        // A blank mode in the map falls back to the mode of the current record in rs.
        if (org.apache.commons.lang.StringUtils.isBlank(executionMode)) {
            executionMode = rs.getStr("execution_mode");
        }
        if ("4" .equals(executionMode)) {
            String cron = (String) ruleItem.get("cron");
            if (org.apache.commons.lang.StringUtils.isBlank(cron)) {
                LOGGER.error("规则引擎-->getRuleNextExecTime当前配置执行模式为cron，cron表达式不能为空");
                return null;
            }
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron, null);
            if (!Objects.isNull(nextExecutionTime)) {
                Long startExecuteTime = DateUtil.getTime(ruleItem.get("start_execute_time"));
                Long currTime = System.currentTimeMillis();
                // Both branches return now plus the cron duration.
                if (currTime < startExecuteTime) {
                    return DateUtil.formatDateMilliSecond(currTime + nextExecutionTime.toMillis());
                } else {
                    Long next = System.currentTimeMillis() + nextExecutionTime.toMillis();
                    return DateUtil.formatDateMilliSecond(next);
                }
            } else {
                LOGGER.warn("规则引擎-->getRuleNextExecTime执行Cron异常，cron：{} 不存在下次执行时间", cron);
                return null;
            }
        } else if ("aggregation".equals(ruleItem.get("source")) && ruleItem.get("exec_strategy") != null) {
            String execStrategyStr = null;
            if (ruleItem.get("exec_strategy") instanceof String) {
                execStrategyStr = MapUtils.getString(ruleItem, "exec_strategy");
            } else {
                execStrategyStr = JSONObject.toJSONString(ruleItem.get("exec_strategy"));
            }
            Long aggExecNextTime = DateUtil.getAggNextExecTime(rs, nextTime, execStrategyStr);
            return DateUtil.formatDateMilliSecond(aggExecNextTime);
        } else {
            if (!ruleItem.containsKey("execution_duration")) {
                return null;
            }
            Integer executionDuration = MapUtils.getInteger(ruleItem, "execution_duration");
            Long startExecuteTime = DateUtil.getTime(ruleItem.get("start_execute_time"));
            Long currTime = System.currentTimeMillis();
            // Example: next_time 10:00:00, now 10:00:04.2, a start time earlier than now and
            // duration 1000 stop the loop at 10:00:05.000. Without execution_duration in the map
            // the method returns null before reaching this loop.
            while (nextTime < startExecuteTime || nextTime < currTime) {
                nextTime += executionDuration;
            }
            return DateUtil.formatDateMilliSecond(nextTime);
        }
    }

    /**
     * Delay in ms until the next run computed by getRuleNextExecTime, passed through
     * DateUtil.getDelayTime; the next time is recomputed from ruleItem on every call.
     */
    public Long getRuleDelayTime(RecordSet rs, Map<String, Object> ruleItem) {
        String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
        Long nextTime = DateUtil.getTime(nextTimeStr);
        Long currTime = System.currentTimeMillis();
        return DateUtil.getDelayTime(nextTime - currTime);
    }

    /**
     * Adjusts execution_status in place for a version being applied. Canvas versions are left
     * alone, and disabled ones become STOPPED. Subscribe, mqtt and rabbitmq triggers become
     * EXECUTING, while timers keep the status they had.
     */
    private void changeHighCodeExecutionStatus(Map<String, Object> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        String strMode = MapUtils.getString(values, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)){
            // 画布不处理
            return;
        }
        Boolean isEnable = MapUtils.getBoolean(values, "is_enable");
        if (!isEnable) {
            values.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
            return;
        }
        String triggerType = MapUtils.getString(values, "trigger_type");
        if ("subscribe".equals(triggerType) || "mqtt".equals(triggerType) || "rabbitmq".equals(triggerType)) {
            values.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
        }
    }
}
