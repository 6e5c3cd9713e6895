package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.AggModelUtil;
import com.lanrilor.iiot.apps.ruleengine.common.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.common.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.common.KeyLogUtils;
import com.lanrilor.iiot.apps.ruleengine.common.PolandExpressionUtils;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dto.RuleExecStrategy;
import com.lanrilor.iiot.apps.ruleengine.common.dto.RuleScriptResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.DateTimeProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ListProperty;
import com.lanrilor.snest.sdk.properties.ObjectProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎
 */
@SDK.Model(name = "iiot_ruleengine", displayName = "规则引擎", displayFormat = "{name}", isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss)
public class RuleEngine extends Model {

    private static final Logger logger = LoggerFactory.getLogger(RuleEngine.class);

    static Property name = Property.String().displayName("规则名称").length(128).isRequired().isDisplayForModel().tooltips("请输入名称");
    /**
     * Precondition kind read by ruleExecConditionHandler: "1" passes at once, "2" evaluates
     * condition_expression, "3" evaluates condition_script as a Polish-notation list of user
     * programs; any other value also passes.
     */
    static Property condition = Property.Enum().displayName("前置条件").length(10).isRequired().values(
            new LinkedHashMap<String, String>() {{
                put("1", "无条件");
                put("2", "表达式");
                put("3", "脚本");
            }}).defaultValue("1");
    static Property condition_expression = Property.Text().displayName("前置条件的表达式");
    /**
     * Filter-style list: "&" and "|" strings are operators, and each operand item carries a map
     * whose "value" is a user program id run by ruleExecConditionHandler.
     */
    static Property condition_script = Property.List().displayName("前置条件的脚本").length(5000);
    /**
     * How the precondition expression result is read: "1" passes on true, "2" passes on false, "3"
     * passes only when the result string differs from condition_pre_result.
     */
    static Property condition_judge = Property.Enum().displayName("前置条件判断依据").length(10).values(
            new LinkedHashMap<String, String>() {{
                put("1", "真");
                put("2", "假");
                put("3", "值变化");
            }}).defaultValue("1");
    /**
     * Result string of the last precondition evaluation under judge "3"; execModeHandler stores it
     * in the rule context after each run that will be followed by another.
     */
    static Property condition_pre_result = Property.Text().displayName("前置条件上次执行的结果").length(1000);

    // 主程序
    static Property main_program = Property.Enum().displayName("主程序").isRequired().values(
            new LinkedHashMap<String, String>() {{
                put("1", "表达式");
                put("2", "脚本");
            }}).defaultValue("1");
    static Property main_program_expression = Property.Text().displayName("主程序表达式");
    /**
     * Stored as a JSON array of maps; getProgramIdOfMainProgram reads the "value" of each map as a
     * user program id.
     */
    static Property main_program_script = Property.Object(MainProgramDefine.class).displayName("主程序脚本").length(5000);
    /**
     * "1" runs once, "2" runs execution_times times, "3" runs until the end condition says stop,
     * "4" follows the cron field; needSubmitTaskScheduler limits only modes "1" and "2".
     */
    static Property execution_mode = Property.Enum().displayName("执行模式").values(
            new LinkedHashMap<String, String>() {{
                put("1", "一次");
                put("2", "多次");
                put("3", "直到");
                put("4", "自定义Cron表达式");
            }}).defaultValue("1").isRequired();
    /**
     * Run limit that only execution mode "2" reads, compared against executed_times.
     */
    static Property execution_times = Property.Integer().displayName("执行次数").minValue(1).maxValue(999999999).defaultValue(1);
    /**
     * Interval in milliseconds that getRuleNextExecTime adds repeatedly to step next_time forward;
     * the 500 minimum keeps that stepping loop moving.
     */
    static Property execution_duration = Property.Integer().displayName("执行间隔(ms)").minValue(500).maxValue(2147483000).defaultValue(1000).isRequired();
    /**
     * "1" adds no end test beyond time and run limits; "2" also evaluates execution_end_expression
     * read through execution_end_judge.
     */
    static Property execution_end = Property.Enum().displayName("结束执行").values(
            new LinkedHashMap<String, String>() {{
                put("1", "无条件");
                put("2", "表达式");
            }}).defaultValue("1");
    static Property execution_end_judge = Property.Enum().displayName("结束执行判断依据").length(10).values(
            new LinkedHashMap<String, String>() {{
                put("1", "真");
                put("2", "假");
                put("3", "值变化");
            }}).defaultValue("1");
    static Property execution_end_expression = Property.Text().displayName("结束执行的表达式");
    /**
     * Result string of the previous end-expression evaluation under judge "3", kept so the next
     * run can detect a change.
     */
    static Property execution_end_pre_result = Property.Text().displayName("结束执行表达式上次执行的结果").length(1000);
    static Property labels = Property.Text().displayName("标签").length(2580);
    static Property describe = Property.String().displayName("描述").length(500);
    /**
     * Run counter incremented by execModeHandler; between runs it lives in the rule context and
     * reaches the table with the update that marks the rule ended.
     */
    static Property executed_times = Property.Integer().displayName("已执行的次数");
    // 扩展属性 begin
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(
            new HashMap<String, String>() {{
                put("1", "启用");
                put("0", "停用");
            }}).defaultValue("1");
    /**
     * "executing" or "end"; set to "end" when the end condition holds or no further run is due,
     * and reset to "executing" by the update paths when a changed mode or limit allows more runs.
     */
    static Property execution_status = Property.Enum().displayName("执行模式").isRequired().values(
            new LinkedHashMap<String, String>() {{
                put("executing", "执行中");
                put("end", "结束");
            }}).defaultValue("executing");
    /**
     * Cron text checked by iiot_cron_utils.validate on create and update; read when execution_mode
     * is "4" or when the aggregation strategy rule is "cron".
     */
    static Property cron = Property.String().displayName("Cron表达式");
    /**
     * Next due time in millisecond format; for timer rules the value in the rule context overrides
     * this column during execution.
     */
    static Property next_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("下次执行的时间");
    /**
     * Only "timer" rules are put on the scheduler; create forces every other trigger type to
     * execution mode "3".
     */
    static Property trigger_type = Property.Enum().displayName("类型").isRequired()
            .values(
                    new LinkedHashMap<String, String>() {{
                        put("timer", "定时器");
                        put("subscribe", "数据订阅");
                        put("mqtt", "MQTT消费者");
                        put("rabbitmq", "RabbitMq消费者");
                    }}
            ).defaultValue("timer").isDbIndex();
    static Property mqtt_forward_config_id = Property.String().displayName("同步配置");
    static Property rabbitmq_forward_config_id = Property.String().displayName("同步配置");
    /**
     * "aggregation" switches on window handling (context init, aggregation next-time calculation,
     * store); fixRuleEngineSource fills blank values with "ruleengine".
     */
    static Property source = Property.Enum().displayName("来源")
            .values(
                    new LinkedHashMap<String, String>() {{
                        put("ruleengine", "ruleengine");
                        put("flow", "flow");
                        put("order", "order");
                        put("aggregation", "aggregation");
                        put("dataservice", "dataservice");
                    }}
            ).defaultValue("ruleengine");
    /**
     * next_time is pushed forward in whole execution_duration steps until it is not before this
     * time.
     */
    static Property start_execute_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").displayName("开始执行时间");
    /**
     * Once the current time passes this value endConditionHandler ends the rule; create copies it
     * from exec_strategy.exec_time_end when that key is set.
     */
    static Property end_execute_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").displayName("结束时间");
    /**
     * delete refuses to remove any rule with this flag set to true.
     */
    static Property is_seed = Property.Boolean().displayName("是否种子任务").defaultValue(false);
    static Property subscribe_property = Property.List().displayName("工况订阅范围").length(100000);
    static Property subscribe_property_ext = Property.List().displayName("工况订阅范围拓展信息").length(100000);
    /**
     * Subscription trigger modes: "1" any property of the model reporting, "2" any subscribed
     * property reporting, "3" all subscribed properties reporting together.
     */
    static Property subscribe_trigger_type = Property.Enum().displayName("触发方式").values(
            new LinkedHashMap<String, String>() {
                {
                    put("1", "模型任一属性有工况值上报即触发");
                    put("2", "订阅的任一属性有工况上报即触发");
                    put("3", "订阅的所有属性同时有工况上报即触发");
                }
            }
    ).defaultValue("2");
    static Property store_delay = Property.Boolean().displayName("时间窗口").defaultValue(false);
    static Property store_delay_duration = Property.Integer().displayName("触发时延(s)").minValue(1).maxValue(600).defaultValue(2);
    /**
     * Accepted as a Map but written as JSON text by create and update; readers handle both forms
     * by serialising non-strings with fastjson and parsing the text as RuleExecStrategy.
     */
    static Property exec_strategy = Property.Map().displayName("执行策略");
    /**
     * Passed to iiot_aggregation_rule.getDataModelName by store to choose the model that receives
     * aggregated rows.
     */
    static Property dest_store = Property.Map().displayName("目标存储");
    // 扩展属性 end

    private static RecordSet RULE_ENGINE_CACHE_RS = null;
    /**
     * Record set of iiot_program_user_program, set on the first execRuleBySubscribe call;
     * mainProgramHandler uses it to execute programs directly for subscribe-triggered rules.
     */
    private static RecordSet PROGRAM_RS = null;


    /**
     * Value type of main_program_script, holding one string.
     */
    public static class MainProgramDefine {
        public String value;
    }


    /**
     * 新增规则引擎，提交定时任务并发布新增消息
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Cron utility model used to validate each supplied cron before any row is written.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        // cron表达式进行校验
        for (Map<String, Object> value : valuesList) {
            if (value.containsKey("cron") && !Objects.isNull(value.get("cron"))) {
                String cronString = (String) value.get("cron");
                if (StringUtils.isBlank(cronString)) {
                    continue;
                }
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }
        // Second pass normalises each row in place; valuesList is then what the superclass writes.
        for (Map<String, Object> valueItem : valuesList) {
            // Map values become JSON text here; the exec_strategy read below casts the field to
            // String and relies on this step having run.
            if (valueItem.containsKey("exec_strategy") && valueItem.get("exec_strategy") instanceof Map) {
                valueItem.put("exec_strategy", JSONObject.toJSONString(valueItem.get("exec_strategy")));
            }
            if (valueItem.containsKey("dest_store") && valueItem.get("dest_store") instanceof Map) {
                valueItem.put("dest_store", JSONObject.toJSONString(valueItem.get("dest_store")));
            }

            // Timer rules get a next_time unless the caller supplied one; getRuleNextExecTime
            // starts from the current time when the missing next_time gives 0.
            if ("timer".equals(valueItem.get("trigger_type"))) {
                if (!valueItem.containsKey("next_time")) {
                    String nextTimeStr = getRuleNextExecTime(rs, valueItem);
                    valueItem.put("next_time", nextTimeStr);
                }
                // 保证下次执行时间不早于开始执行时间
                if (valueItem.containsKey("start_execute_time")) {
                    // Steps next_time by execution_duration until it reaches start_execute_time;
                    // e.g. next 10:00:00.000, start 10:00:02.500 and duration 1000 give 10:00:01,
                    // 10:00:02, then 10:00:03.000. execution_duration must be present, as toString
                    // is called on it.
                    long startExecuteTime = DateUtil.getTime(valueItem.get("start_execute_time"));
                    long nextTime = DateUtil.getTime(valueItem.get("next_time"));
                    Integer executionDuration = Integer.parseInt(valueItem.get("execution_duration").toString());
                    while (nextTime < startExecuteTime) {
                        nextTime = nextTime + executionDuration;
                    }
                    String nextTimeStr = DateUtil.formatDateMilliSecond(new Date(nextTime));
                    valueItem.put("next_time", nextTimeStr);
                }
            } else {
                // Non-timer rules are set to mode "3" so run-count limits never end them.
                valueItem.put("execution_mode", "3");
            }

            // exec_time_end inside the strategy JSON becomes end_execute_time via DateUtil.toDate,
            // which endConditionHandler then checks each run.
            if (valueItem.get("exec_strategy") != null) {
                String execStrategy = (String) valueItem.get("exec_strategy");
                Map<String, Object> execStrategyMap = JSONObject.parseObject(execStrategy, Map.class);
                if (execStrategyMap.get("exec_time_end") != null) {
                    valueItem.put("end_execute_time", DateUtil.toDate(execStrategyMap.get("exec_time_end").toString()));
                }
            }
        }
        // Rows are written and committed before scheduling and publishing, so listeners and the
        // scheduler can read the new ids from the store.
        RecordSet createResult = (RecordSet) rs.callSuper(RuleEngine.class, "create", valuesList);
        createResult.getMeta().flush();
        createResult.getMeta().commit();

        // The returned ids are taken in the same order as valuesList; each input map receives its
        // id because scheduling and context keys below need it.
        String[] ids = createResult.getIds();
        for (int i = 0; i < valuesList.size(); i++) {
            Map<String, Object> valueItem = valuesList.get(i);
            valueItem.put("id", ids[i]);
        }
        // A missing is_enable counts as "1", matching the property default; disabled rules are
        // neither scheduled nor given aggregation context.
        for (Map<String, Object> ruleItem : valuesList) {
            String isEnable = "1";
            if (ruleItem.get("is_enable") != null) {
                isEnable = ruleItem.get("is_enable").toString();
            }
            if (!"1".equals(isEnable)) {
                continue;
            }
            // 提交调度任务
            String triggerType = ruleItem.get("trigger_type").toString();
            // Cancelling before submitting leaves one pending one-shot task per rule; the delay
            // comes from a fresh next-time calculation.
            if ("timer".equals(triggerType)) {
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                rs.getMeta().get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleItem.get("id"));
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleItem.get("id"));
            }
            // 初始化聚合上下文
            if ("aggregation".equals(ruleItem.get("source"))) {
                // Aggregation rules get their window bounds and first next_time written to the
                // rule context.
                addInitAggContext(rs, ruleItem);
            }
        }

        // Publishes one message for the whole batch, e.g. "add|id1,id2".
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(createResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
        return createResult;
    }

    /**
     * 更新规则引擎
     * 发布更新消息到iiot:queue:data:ruleengine中，规则引擎监听订阅
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Same cron check as create, applied to a single values map shared by every record in rs.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        // cron表达式进行校验
        if (values.containsKey("cron") && !Objects.isNull(values.get("cron"))) {
            String cronString = (String) values.get("cron");
            if (StringUtils.isNotBlank(cronString)) {
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }

        RecordSet updateResult = null;
        try {
            // A null exec_strategy or dest_store is removed so this update leaves the stored value
            // in place rather than writing null.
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

            // 查找更新前的数据
            List<String> properties = new ArrayList<>(Arrays.asList("id", "execution_mode", "execution_times", "next_time", "execution_duration",
                    "executed_times", "is_enable", "start_execute_time", "end_execute_time",
                    "trigger_type", "exec_strategy", "source", "cron"));
            // Old rows are read before writing; only the first one found serves as the baseline
            // for every record in rs, and no match raises an error.
            Filter filter = Filter.in("id", rs.getIds());
            List<Map<String, Object>> oldRules = rs.search(filter, properties, 0, 0, "");
            if (oldRules.size() == 0) {
                throw new AppException("找不到该规则引擎， 请检查参数");
            }
            Map<String, Object> oldRuleItem = oldRules.get(0);

            // For timer rules not being ended, next_time is recomputed from the old row overlaid
            // with the new values, then written to values and to each rule's context.
            if ("timer".equals(oldRuleItem.get("trigger_type")) && (!"end".equals(values.get("execution_status")))) {
                Map<String, Object> ruleItemNextTime = new HashMap<>();
                ruleItemNextTime.putAll(oldRuleItem);
                ruleItemNextTime.putAll(values);
                String nextTimeStr = getRuleNextExecTime(rs, ruleItemNextTime);
                values.put("next_time", nextTimeStr);
                for (String ruleId : rs.getIds()) {
                    updateNextExecTime(rs, ruleId, nextTimeStr);
                }
            }
            // A timer rule whose mode, run limit or aggregation source changes may be allowed to
            // run again, so its status and task are re-evaluated.
            if ("timer".equals(oldRuleItem.get("trigger_type")) && (values.containsKey("execution_mode") || values.containsKey("execution_times") || "aggregation".equals(values.get("source")))) {
                String execution_mode = String.valueOf(values.containsKey("execution_mode") ? values.get("execution_mode") : oldRuleItem.get("execution_mode"));
                // Mode "3" and "4" go back to executing; mode "2" only when the new limit exceeds
                // runs done, e.g. 5 done and a new limit of 8 resumes, a new limit of 5 leaves the
                // status alone; mode "1" is left as is.
                if ("3".equals(execution_mode)) {
                    values.put("execution_status", "executing");
                } else if ("2".equals(execution_mode)) {
                    Integer executed_times = (Integer) oldRuleItem.get("executed_times");
                    if (executed_times == null) {
                        executed_times = 0;
                    }
                    if (values.get("execution_times") != null) {
                        Integer execution_times = Integer.parseInt(values.get("execution_times").toString());
                        if (execution_times > executed_times) {
                            values.put("execution_status", "executing");
                        }
                    }
                } else if ("4".equals(execution_mode)) {
                    values.put("execution_status", "executing");
                }

                // Written and committed first so the re-read below sees the stored new values.
                updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", values);

                updateResult.getMeta().flush();
                updateResult.getMeta().commit();
                // Each re-read rule that is not disabled and is still a timer rule is compared
                // with the old baseline before any task change.
                List<Map<String, Object>> newRules = rs.search(filter, properties, 0, 0, "");
                if (newRules != null && newRules.size() > 0) {
                    for (Map<String, Object> newRuleItem : newRules) {
                        if (!"0".equals(newRuleItem.get("is_enable").toString())) {
                            // 修改前和修改后数据对比，是否需要提交任务
                            if ("timer".equals(newRuleItem.get("trigger_type"))) {
                                // False only when mode and limit are unchanged but the interval
                                // changed; a task is then resubmitted only if the rule still has
                                // runs left by needSubmitTaskScheduler.
                                Boolean needSubmitTaskAgain = needSubmitAgain(newRuleItem, oldRuleItem);
                                if (needSubmitTaskAgain) {
                                    Boolean submitFlag = needSubmitTaskScheduler(rs, newRuleItem, (Integer) newRuleItem.get("executed_times"));
                                    if (submitFlag) {
                                        Long delayTime = getRuleDelayTime(rs, newRuleItem);
                                        RecordSet scheduler = rs.getMeta().get("iiot_ruleengine_scheduler");
                                        String ruleId = newRuleItem.get("id").toString();
                                        // Cancel, then submit, so the rule keeps a single pending
                                        // task with the recalculated delay.
                                        scheduler.call("cancelRuleTask", ruleId);
                                        scheduler.call("submitRuleTaskOnce", delayTime, ruleId);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Non-timer rules, or timer rules with no mode, limit or source change, are only
                // written.
                updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", values);
            }

            // 更新聚合规则引擎的时间
            // 如果修改了聚合策略，则更新初始时间和下边界时间
            if ("aggregation".equals(oldRuleItem.get("source")) && values.containsKey("exec_strategy")
                    && values.get("exec_strategy") != null) {
                // Context is rebuilt when the rule had no strategy, when old and new strategies
                // differ, or when the context lacks aggStartTime.
                Boolean needInit = false;
                if (oldRuleItem.get("exec_strategy") == null) {
                    needInit = true;
                } else {
                    Map oldExecStrategy = null;
                    if (oldRuleItem.get("exec_strategy") instanceof Map) {
                        oldExecStrategy = (Map) oldRuleItem.get("exec_strategy");
                    } else {
                        // Both strategies are parsed into maps before comparing, so key order in
                        // the JSON text does not affect the result.
                        oldExecStrategy = (Map) JSONObject.parseObject(oldRuleItem.get("exec_strategy").toString(), Map.class);
                    }
                    Map newExecStrategy = null;
                    if (values.get("exec_strategy") instanceof Map) {
                        newExecStrategy = (Map) values.get("exec_strategy");
                    } else {
                        newExecStrategy = (Map) JSONObject.parseObject(values.get("exec_strategy").toString());
                    }
                    if (!oldExecStrategy.equals(newExecStrategy)) {
                        needInit = true;
                    }
                }
                if (!needInit) {
                    // The context is looked up for the single id from rs.getId().
                    Map<String, Object> ruleContext = getRuleContext(rs, rs.getId());
                    if (ruleContext.size() == 0 || !ruleContext.containsKey("aggStartTime")) {
                        needInit = true;
                    }
                }

                if (needInit) {
                    // The id is added so addInitAggContext can key the context; values carries the
                    // new exec_strategy text and whatever cron the caller passed.
                    values.put("id", rs.getId());
                    addInitAggContext(rs, values);
                }
            }

            // Second flush and commit covers the write made in the else branch; then subscribers
            // are told which ids changed, e.g. "update|id1".
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(rs.getIds(), ",");
            String message = String.format("update|%s", idStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);

            return updateResult;
        } catch (Exception e) {
            // Any failure is logged and thrown on to the caller. Writes made before the failure
            // may already be committed.
            logger.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
            throw e;
        }
    }


    /**
     * Per-row preparation for batchUpdateRuleEngine: cron validation, JSON serialisation,
     * next_time recalculation and status reset. Unlike update, the status reset does not check
     * trigger_type, and errors after the cron check are only logged.
     */
    private void beforeUpdateValuesHandler(RecordSet rs, Map<String, Object> values, Map<String, Object> oldRuleItem) {
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        // cron表达式进行校验
        if (values.containsKey("cron") && !Objects.isNull(values.get("cron"))) {
            String cronString = (String) values.get("cron");
            if (StringUtils.isNotBlank(cronString)) {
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

            // The old row overlaid with the new values feeds getRuleNextExecTime; the result is
            // only put into values, not into the rule context.
            if ("timer".equals(oldRuleItem.get("trigger_type")) && (!"end".equals(values.get("execution_status")))) {
                Map<String, Object> ruleItemNextTime = new HashMap<>();
                ruleItemNextTime.putAll(oldRuleItem);
                ruleItemNextTime.putAll(values);
                String nextTimeStr = getRuleNextExecTime(rs, ruleItemNextTime);
                values.put("next_time", nextTimeStr);
            }

            // Same status rule as update: mode "3" and "4" resume, mode "2" resumes only when the
            // new limit exceeds runs already done.
            if ((values.containsKey("execution_mode") || values.containsKey("execution_times")) || "aggregation".equals(values.get("source"))) {
                String execution_mode = String.valueOf(values.containsKey("execution_mode") ? values.get("execution_mode") : oldRuleItem.get("execution_mode"));
                if ("3".equals(execution_mode)) {
                    values.put("execution_status", "executing");
                } else if ("2".equals(execution_mode)) {
                    Integer executed_times = (Integer) oldRuleItem.get("executed_times");
                    if (executed_times == null) {
                        executed_times = 0;
                    }
                    if (values.get("execution_times") != null) {
                        Integer execution_times = Integer.parseInt(values.get("execution_times").toString());
                        if (execution_times > executed_times) {
                            values.put("execution_status", "executing");
                        }
                    }
                } else if ("4".equals(execution_mode)) {
                    values.put("execution_status", "executing");
                }
            }

        } catch (Exception e) {
            logger.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
        }
    }

    /**
     * Per-row follow-up after the batch write: re-read the row, resubmit its timer task when
     * needed and refresh its aggregation context; errors are logged per row and do not stop the
     * other rows.
     */
    private void afterUpdateValues(RecordSet rs, Map<String, Object> values, Map<String, Object> oldRuleItem) {
        RecordSet updateResult = null;
        try {
            // newRuleItem is re-read after the batch write, so the comparison and scheduling below
            // work on the updated values.
            List<String> properties = new ArrayList<>(Arrays.asList("id", "execution_mode", "execution_times", "next_time", "execution_duration",
                    "executed_times", "is_enable", "start_execute_time", "end_execute_time",
                    "trigger_type", "exec_strategy", "source", "cron"));
            List<Map<String, Object>> newRules = rs.search(Filter.equal("id", oldRuleItem.get("id").toString()), properties, 0, 0, "");
            // Works on a copy so later puts do not touch the search result; when the re-read finds
            // nothing the old row stands in.
            Map<String, Object> newRuleItem = new HashMap<>(newRules == null || newRules.isEmpty() ? oldRuleItem : newRules.get(0));
            if (values.containsKey("execution_mode") || values.containsKey("execution_times") || "aggregation".equals(values.get("source"))) {
                // is_enable is taken from the re-read row; "0" skips scheduling.
                if ("0".equals(String.valueOf(newRuleItem.get("is_enable")))) {
                    return;
                }
                // 修改前和修改后数据对比，是否需要提交任务
                Boolean needSubmitTaskAgain = needSubmitAgain(newRuleItem, oldRuleItem);
                if (needSubmitTaskAgain) {
                    Boolean submitFlag = needSubmitTaskScheduler(rs, newRuleItem, (Integer) newRuleItem.get("executed_times"));
                    if (submitFlag) {
                        Long delayTime = getRuleDelayTime(rs, newRuleItem);
                        RecordSet scheduler = rs.getMeta().get("iiot_ruleengine_scheduler");
                        String ruleId = newRuleItem.get("id").toString();
                        scheduler.call("cancelRuleTask", ruleId);
                        scheduler.call("submitRuleTaskOnce", delayTime, ruleId);
                    }
                }
            }

            // 更新聚合规则引擎的时间
            // 如果修改了聚合策略，则更新初始时间和下边界时间
            if ("aggregation".equals(oldRuleItem.get("source")) && values.containsKey("exec_strategy")
                    && values.get("exec_strategy") != null) {
                Boolean needInit = false;
                if (oldRuleItem.get("exec_strategy") == null) {
                    needInit = true;
                } else {
                    Map oldExecStrategy = null;
                    if (oldRuleItem.get("exec_strategy") instanceof Map) {
                        oldExecStrategy = (Map) oldRuleItem.get("exec_strategy");
                    } else {
                        oldExecStrategy = (Map) JSONObject.parseObject(oldRuleItem.get("exec_strategy").toString(), Map.class);
                    }
                    Map newExecStrategy = null;
                    if (values.get("exec_strategy") instanceof Map) {
                        newExecStrategy = (Map) values.get("exec_strategy");
                    } else {
                        newExecStrategy = (Map) JSONObject.parseObject(values.get("exec_strategy").toString());
                    }
                    if (!oldExecStrategy.equals(newExecStrategy)) {
                        needInit = true;
                    }
                }
                if (!needInit) {
                    // Context is keyed by the old row's id, since values here may lack one.
                    Map<String, Object> ruleContext = getRuleContext(rs, oldRuleItem.get("id").toString());
                    if (ruleContext.size() == 0 || !ruleContext.containsKey("aggStartTime")) {
                        needInit = true;
                    }
                }

                if (needInit) {
                    values.put("id", oldRuleItem.get("id").toString());
                    addInitAggContext(rs, values);
                }
            }
        } catch (Exception e) {
            logger.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
        }
    }


    /**
     * 删除规则引擎及其缓存、上下文和关联的数据流
     */
    @Override
    public void delete(RecordSet rs) {
        // Ids are captured first because the rows and their cache entries are gone after the
        // superclass delete.
        String[] ids = rs.getIds();

        // Reads up to 100000 rows; finding none raises an error before anything is removed.
        List<Map<String, Object>> mapList = rs.search(Filter.in("id", ids), Arrays.asList("name", "trigger_type", "is_seed"), 100000, 0, "");
        if (CollectionUtils.isEmpty(mapList)) {
            throw new AppException("未找到规则引擎数据，请检查参数");
        }
        // Any seed rule in the set stops the whole delete before a single row is removed.
        for (Map<String, Object> map : mapList) {
            Boolean isSeed = (Boolean) map.get("is_seed");
            if (isSeed != null && isSeed) {
                throw new AppException("规则引擎数据[" + map.get("name") + "]为种子数据，不允许删除");
            }
        }
        // 检验是否能删除
        checkFlowBind(rs, "删除");

        // Rows, cache entries, committed data and the rule contexts are removed in that order,
        // then subscribers get "delete|ids".
        rs.callSuper(RuleEngine.class, "delete");
        // 删除缓存数据
        rs.getMeta().get("iiot_ruleengine_cache").browse(ids).delete();

        rs.getMeta().flush();
        rs.getMeta().commit();
        // Drops each id's field from the iiot:data:rulecontext hash.
        removeRuleContext(rs, Arrays.asList(ids));

        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(ids, ",");
        String message = String.format("delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);

        // 删除关联的数据流
        RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
        // Data flow rows that reference the deleted ids are removed, up to 1000, when that model
        // is present.
        if (flowRs != null && flowRs.getModel() != null) {
            RecordSet dataflowListRs = flowRs.find(Filter.in("rule_engine_id", ids), 1000, 0, null);
            if (dataflowListRs != null && dataflowListRs.any()) {
                dataflowListRs.delete();
            }
        }
    }

    /**
     * Each map in valuesList must carry an "id" matching one of rs's ids; rows are prepared,
     * written in one superclass batchUpdate, committed, then followed up one by one.
     */
    public void batchUpdateRuleEngine(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 更新前value的处理
        // 查找更新前的数据
        if (valuesList == null || valuesList.size() == 0) {
            return;
        }
        List<String> properties = new ArrayList<>(Arrays.asList("id", "execution_mode", "execution_times", "next_time", "execution_duration",
                "executed_times", "is_enable", "start_execute_time", "end_execute_time",
                "trigger_type", "exec_strategy", "source", "cron"));
        // Old rows are fetched once for all ids and matched to each map by id string; a map with
        // no match gets null as its old row.
        Filter filter = Filter.in("id", rs.getIds());
        List<Map<String, Object>> oldRules = rs.search(filter, properties, 0, 0, "");
        if (oldRules == null) {
            return;
        }
        for (Map<String, Object> valuesItem : valuesList) {
            String id = valuesItem.get("id").toString();
            Map<String, Object> oldRuleItem = oldRules.stream().filter(bean -> id.equals(bean.get("id").toString())).findFirst().orElse(null);
            beforeUpdateValuesHandler(rs, valuesItem, oldRuleItem);
        }

        // Everything prepared above is written in one call and committed before the follow-up, so
        // afterUpdateValues re-reads stored values.
        rs.callSuper(RuleEngine.class, "batchUpdate", valuesList);

        rs.getMeta().flush();
        rs.getMeta().commit();

        for (Map<String, Object> valuesItem : valuesList) {
            String id = valuesItem.get("id").toString();
            Map<String, Object> oldRuleItem = oldRules.stream().filter(bean -> id.equals(bean.get("id").toString())).findFirst().orElse(null);
            afterUpdateValues(rs, valuesItem, oldRuleItem);
        }
        // The published ids come from valuesList, not from rs.
        List<String> ids = valuesList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(ids, ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
    }


    /**
     * Writes main-program results for an aggregation rule into its destination model; returns true
     * for empty input, false when the model or rule is not found, when a write reports false or
     * when anything throws.
     */
    public Boolean store(RecordSet rs, String ruleId, List<Map<String, Object>> programResult) {
        if (programResult == null || programResult.size() == 0) {
            return true;
        }
        // false when a createData call reports the rows were not stored
        boolean stored = true;
        try {
            // Strips the first "aggregation_" from the rule id to get the aggregation model id,
            // e.g. "aggregation_m1" gives "m1".
            String aggModelId = ruleId.replaceFirst("aggregation_", "");
            ModelMeta aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
            if (aggModel == null) {
                return false;
            }
            String aggMode = aggModel.getAttrAsStr("agg_mode");

            List<Map<String, Object>> storeResult = new ArrayList<>();
            // In "struct" mode rows sharing entity_id and time are merged into the first such map,
            // later keys overwriting earlier ones; e.g. {entity_id:e1,time:t,a:1} and
            // {entity_id:e1,time:t,b:2} become one row with a and b.
            if ("struct".equals(aggMode)) {
                Map<String, Map<String, Object>> entityIdTimeMap = new HashMap<>();
                for (Map<String, Object> programItem : programResult) {
                    // entity_id and time must be present on every row in struct mode, as toString
                    // is called on both.
                    String entityTimeId = programItem.get("entity_id").toString() + "_" + programItem.get("time").toString();
                    if (entityIdTimeMap.containsKey(entityTimeId)) {
                        Map<String, Object> existProgramResult = entityIdTimeMap.get(entityTimeId);
                        existProgramResult.putAll(programItem);
                        entityIdTimeMap.put(entityTimeId, existProgramResult);
                    } else {
                        entityIdTimeMap.put(entityTimeId, programItem);
                    }
                }
                for (Map.Entry<String, Map<String, Object>> entry : entityIdTimeMap.entrySet()) {
                    Map<String, Object> resultItem = entry.getValue();
                    storeResult.add(resultItem);
                }
            } else {
                storeResult = programResult;
            }
            // exec_time is stamped on every input map; merged rows are those same map objects, so
            // they carry it too, and the widest row after merging sets maxFieldSize.
            Long now = System.currentTimeMillis();
            Integer maxFieldSize = 0;
            for (Map<String, Object> programItem : programResult) {
                programItem.put("exec_time", now);
                if (programItem.size() > maxFieldSize) {
                    maxFieldSize = programItem.size();
                }
            }
            List<String> properties = new ArrayList<>();
            properties.add("dest_store");
            properties.add("source");
            Filter filter = Filter.equal("id", ruleId);
            // 获取目标存储
            List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(filter, properties, 1, 0, "");
            // The rule is looked up in the cache without an enabled filter, only to read
            // dest_store.
            if (rules == null || rules.size() == 0) {
                return false;
            }
            // Wider rows get smaller batches: under 25 keys 1000, under 50 500, under 100 250,
            // under 500 100, under 1000 50, else 1; e.g. 30 keys and 1200 rows give batches of
            // 500, 500 and 200.
            int batchSize = 1000;
            if (maxFieldSize < 25) {
                batchSize = 1000;
            } else if (maxFieldSize < 50) {
                batchSize = 500;
            } else if (maxFieldSize < 100) {
                batchSize = 250;
            } else if (maxFieldSize < 500) {
                batchSize = 100;
            } else if (maxFieldSize < 1000) {
                batchSize = 50;
            } else {
                batchSize = 1;
            }

            // The destination model name is resolved from dest_store, and each createData call
            // passes the aggregation model id with a batch of rows.
            String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", rules.get(0).get("dest_store"));
            // Fewer rows than one batch go in a single call; otherwise full batches are sent and
            // any remainder last, and one false result makes the whole store false.
            if (storeResult.size() < batchSize) {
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
            logger.debug("聚合服务store, ruleId:{}, 结果:{}", ruleId, storeResult);
        } catch (Exception e) {
            logger.error("聚合执行插入结果失败,规则引擎id:{}, 插入数据:{}", ruleId, programResult, e);
            return false;
        }
        return stored;
    }


    /**
     * Decides whether an update should replace the timer task: false only when execution mode and
     * run limit are unchanged and the interval changed, true in every other case.
     */
    private Boolean needSubmitAgain(Map<String, Object> newRuleItem, Map<String, Object> oldRuleItem) {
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
            oldExecutionDuration = Integer.valueOf(oldRuleItem.get("execution_duration").toString());
        }

        // E.g. mode "2", limit 5 in both and interval 1000 changed to 2000 gives false; with the
        // same interval it gives true. Missing new values default to "", 0 and 1000.
        if (newExecutionMode.equals(oldRuleItem.get("execution_mode"))
                && newExecutionTimes.compareTo((Integer) oldRuleItem.get("execution_times")) == 0
                && !newExecutionDuration.equals(oldExecutionDuration)) {
            // 执行模式和执行次数未变而执行间隔变化时，不重新提交任务
            return false;
        }
        return true;
    }


    /**
     * Enables the rule, schedules its timer task if runs remain, enables a bound data flow and
     * publishes an update message; returns true even when scheduling failed and was logged.
     */
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs, Boolean fromDataFlow) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "1");
        // Goes through the model's update with is_enable "1" before the timer rows are read.
        rs.call("update", valueMap);

        List<String> properties = new ArrayList<>(Arrays.asList("id", "execution_mode", "execution_times", "next_time", "execution_duration",
                "executed_times", "trigger_type", "start_execute_time", "end_execute_time",
                "source", "exec_strategy", "cron"));
        Filter filter = Filter.equal("id", rs.getId());
        filter.and(Filter.equal("trigger_type", "timer"));
        List<Map<String, Object>> rules = rs.search(filter, properties, 0, 0, "");
        // Only timer rules with runs left by needSubmitTaskScheduler get a task.
        for (Map<String, Object> ruleItem : rules) {
            Boolean submitFlag = needSubmitTaskScheduler(rs, ruleItem, (Integer) ruleItem.get("executed_times"));
            if (submitFlag) {
                try {
                    // The new next_time is written to the rule context, which overrides the column
                    // during execution.
                    String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
                    Map<String, Object> newValue = new HashMap<>();
                    newValue.put("next_time", nextTimeStr);
                    addRuleContextMap(rs, ruleItem.get("id").toString(), newValue);
                    // The enable flag is written again through the superclass and committed before
                    // the task is submitted.
                    RecordSet updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", valueMap);
                    updateResult.getMeta().flush();
                    updateResult.getMeta().commit();
                    Long delayTime = getRuleDelayTime(rs, ruleItem);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleItem.get("id").toString());
                } catch (Exception e) {
                    logger.error("启用规则引擎异常：id:{}", ruleItem.get("id"), e);
                }
            }
        }

        // The bound data flow is skipped when fromDataFlow is true, that is when the data flow
        // started this call; otherwise it is started with fromRuleEngine set to true.
        if (fromDataFlow == null || (!fromDataFlow)) {
            RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
            if (flowRs != null && flowRs.getModel() != null) {
                List<Map<String, Object>> dataflowList = flowRs.search(Filter.equal("rule_engine_id", rs.getId()), Arrays.asList("rule_engine_id"), 1, 0, null);
                if (dataflowList.size() > 0) {
                    String dataFlowId = (String) dataflowList.get(0).get("id");
                    Boolean fromRuleEngine = true;
                    rs.getMeta().get("iiot_dataflow").browse(new String[]{dataFlowId}).call("startUsing", fromRuleEngine);
                }
            }
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
        return true;
    }


    /**
     * Disables the rule, stops a bound data flow unless the call came from it, cancels the pending
     * task and publishes an update message.
     */
    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs, Boolean fromDataFlow) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "0");
        // Writes is_enable "0" through the superclass and commits before touching the data flow or
        // scheduler.
        RecordSet updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", valueMap);
        updateResult.getMeta().flush();
        updateResult.getMeta().commit();
        if (fromDataFlow == null || (!fromDataFlow)) {
            RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
            if (flowRs != null && flowRs.getModel() != null) {
                List<Map<String, Object>> dataflowList = flowRs.search(Filter.equal("rule_engine_id", rs.getId()), Arrays.asList("rule_engine_id"), 1, 0, null);
                if (dataflowList.size() > 0) {
                    String dataFlowId = (String) dataflowList.get(0).get("id");
                    Boolean fromRuleEngine = true;
                    flowRs.browse(new String[]{dataFlowId}).call("stopUsing", fromRuleEngine);
                }
            }
        }
        // Cancelling the task means execRuleByTimer is not entered again for this rule until it is
        // rescheduled.
        rs.getMeta().get("iiot_ruleengine_scheduler").call("cancelRuleTask", rs.getId());
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
        return true;
    }


    /**
     * Returns the rule's context map, or a new empty map, with the scheduler's job detail added
     * under "job_detail".
     */
    @SDK.MethodService(description = "获取规则引擎执行状态")
    public Map<String, Object> getRuleStatus(RecordSet rs, String ruleEngineId) {
        Map<String, Object> ruleContext = (Map<String, Object>) rs.call("getRuleContext", ruleEngineId);
        if (ruleContext == null) {
            ruleContext = new HashMap<>();
        }
        // Job names take the form "<CURRENT_APP_NAME>:<ruleId>".
        String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleEngineId;
        Map<String, Object> jobDetail = (Map<String, Object>) rs.getMeta().get("iiot_task_info").call("getJobDetail", jobName);
        ruleContext.put("job_detail", jobDetail);
        return ruleContext;
    }


    /**
     * 调度定时执行
     */
    public RecordSet execRuleByTimer(RecordSet rs, Map<String, Object> params) {
        // A blank or missing ruleId is logged and nothing is rescheduled, so that task chain ends.
        String ruleId = (String) params.get("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            logger.error("规则引擎执行异常，参数没有规则id, params:{}", params);
            return null;
        }
        try {
            // Record set passed to KeyLogUtils when the rule cannot be found.
            RecordSet configRs = rs.getMeta().get("iiot_log_loki");

            // 添加配置的参数和上下文
            if (params == null) params = new HashMap<>();
            // The rule's context is merged into params.
            Map<String, Object> ruleContext = getRuleContext(rs, ruleId);
            if (ruleContext != null) {
                params.putAll(ruleContext);
            }

            // Host name identifies this node in the ownership hash; "server" is used when the
            // lookup fails.
            String hostName = "server";
            try {
                InetAddress localHost = InetAddress.getLocalHost();
                hostName = localHost.getHostName();
                logger.debug("规则引擎-->id:{},当前运行的主机名：{}", ruleId, hostName);
            } catch (Exception e) {
                logger.debug("获取hostname异常");
            }
            // 控制调度任务不重复执行
            RecordSet redis = rs.getMeta().get("redis_utils");
            long currentTs = System.currentTimeMillis();
            String requestId = Long.toString(currentTs);
            String lockKey = String.format("iiot-ha-ruleengine:%s", ruleId);
            // In distributed deployments a short lock (tryGetLock with 10) guards reading and
            // writing the ownership hash; failing to get it defers the rule by 180000 ms, three
            // minutes.
            if (RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                // 获取到锁
                Boolean getLockResult = (Boolean) redis.call("tryGetLock", lockKey, requestId, 10);
                if (!getLockResult) {
                    logger.warn("规则引擎-->定时器执行失败：无法获取redis锁， ruleId:{}", ruleId);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", 180000, ruleId);
                    return null;
                }
                // 判断是否已有其他主机在运行
                String redisKey = String.format("iiot:ha:ruleengine:%s", ruleId);
                // The hash holds hostName and expireTs; another host with an unexpired entry owns
                // the rule, so this node releases the lock and retries in three minutes.
                Map<String, Object> hashResult = (Map<String, Object>) redis.call("hgetAll", redisKey);
                if (!Objects.isNull(hashResult) && hashResult.size() > 0) {
                    String runHostName = (String) hashResult.get("hostName");
                    long expireTs = Long.parseLong((String) hashResult.get("expireTs"));
                    // E.g. host A wrote expireTs = T+300000: host B calling at T+100000 backs off,
                    // while a call after T+300000 takes over.
                    if (!hostName.equals(runHostName) && currentTs < expireTs) {
                        logger.debug(String.format("规则引擎-->当前规则{}已在主机%s上运行，流程结束", ruleId, runHostName));
                        if (RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                            redis.call("releaseLock", lockKey, requestId);
                        }
                        // 默认3分钟后执行
                        rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", 180000, ruleId);
                        return null;
                    }
                }
                // 更新主机名和过期时间
                Map<String, Object> hashMap = new HashMap<>();
                // Claims the rule for 300000 ms, five minutes, from now; each run by the owner
                // renews the claim.
                hashMap.put("hostName", hostName);
                hashMap.put("expireTs", currentTs + 300000);
                redis.call("hmset", redisKey, hashMap);
                redis.call("releaseLock", lockKey, requestId);
            }

            List<String> properties = new ArrayList<>(Arrays.asList("id", "name", "condition", "condition_expression", "source",
                                    "condition_script", "main_program", "main_program_expression",
                                    "main_program_script", "execution_mode", "execution_times",
                                    "execution_duration", "execution_end", "execution_end_expression",
                                    "labels", "describe", "executed_times", "condition_judge",
                                    "execution_end_judge", "next_time",
                                    "condition_pre_result", "execution_end_pre_result",
                                    "start_execute_time", "end_execute_time", "execution_end",
                                    "exec_strategy", "dest_store", "cron"));
            // 先查缓存，查不到再查数据库
            List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId).and(
                    Filter.equal("is_enable", "1")), properties, 1, 0, "");
            // The cache is tried first and then the table, both only for enabled rules; a rule
            // found in neither is logged and not rescheduled.
            if (rules == null || rules.size() == 0) {
                rules = rs.search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
                if (rules == null || rules.size() == 0) {
                    logger.error("规则引擎找不到：{}", ruleId);
                    KeyLogUtils.info(configRs, "规则引擎找不到：" + ruleId);
                    return null;
                }
            }
            // A rule found in the cache may come back with no main_program_script.
            Map<String, Object> ruleItem = rules.get(0);
            // Context values override the row, so the live next_time, executed_times and
            // pre-results win.
            Map<String, Object> ruleItemByRedis = getRuleContext(rs, ruleId);
            if (ruleItemByRedis != null) {
                ruleItem.putAll(ruleItemByRedis);
            }
            // 判断是否到执行时间
            Object nextTimeStr = ruleItem.get("next_time");
            long nowTime = System.currentTimeMillis();
            // A task firing early is resubmitted for the remaining delay and the run is skipped.
            if (nextTimeStr != null) {
                Date nextDate = DateUtil.toDate(nextTimeStr.toString());
                Long nextTime = nextDate.getTime();
                if (nowTime < nextTime) {
                    long delayTime = DateUtil.getDelayTime(nextTime - nowTime);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                    logger.debug("规则引擎，{}, 还没到执行时间{}，重新提交时间轮", ruleId, nextTimeStr);
                    return null;
                }
            } else {
                // With no next_time, an aggregation rule uses its initial window begin time (a
                // Long in ms) and any other rule uses the current time.
                if ("aggregation".equals(ruleItem.get("source"))) {
                    Object exec_strategy = ruleItem.get("exec_strategy");
                    String execStrategyStr = "";
                    if (exec_strategy instanceof String) {
                        execStrategyStr = exec_strategy.toString();
                    } else {
                        execStrategyStr = JSONObject.toJSONString(exec_strategy);
                    }
                    nextTimeStr = getInitAggBeginTime(rs, (String) ruleItem.get("cron"),execStrategyStr);
                } else {
                    nextTimeStr = DateUtil.formatDateMilliSecond(nowTime);
                }

                ruleItem.put("next_time", nextTimeStr);
            }
            // 执行条件判断
            logger.debug("规则引擎，开始执行规则调度,{}", ruleId);
            // The end check runs before the precondition; when it holds, status becomes "end" in
            // the table and in the context and no further task is submitted.
            RuleScriptResult endConditionResult = endConditionHandler(rs, ruleItem);
            if (endConditionResult.result != null && endConditionResult.result) {
                // 修改数据库状态
                Map<String, Object> updateItem = new HashMap<>();
                updateItem.put("id", ruleId);
                updateItem.put("execution_status", "end");

                // The status change goes through the model's update for this one id.
                rs.browse(new String[]{ruleId}).call("update", updateItem);
                addRuleContextField(rs, ruleId, "execution_status", "end");
                return null;
            }

            // The precondition decides whether the main program runs; execModeHandler runs in
            // either case and gets both results for its counters and pre-results.
            RuleScriptResult preConditionResult = ruleExecConditionHandler(rs, ruleItem);
            Boolean ruleConditionFlag = preConditionResult.result;
            if (ruleConditionFlag != null && ruleConditionFlag) {
                // A main-program failure is logged and does not stop notice or execModeHandler, so
                // the rule is still rescheduled.
                try {
                    mainProgramHandlerWithContext(rs, ruleItem, ruleContext);
                } catch (Exception e) {
                    logger.error("规则引擎，运行主程序异常，ruleItem：{}", ruleItem, e);
                }
                rs.call("notice", ruleItem);
            }

            // 更新执行次数
            execModeHandler(rs, ruleItem, preConditionResult, endConditionResult);

        } catch (Exception e) {
            // Any other failure in the run retries the rule in 60000 ms, one minute.
            logger.error("规则引擎, execRuleByTimer执行异常，延迟一分钟重新提交，参数:{}", params, e);
            rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", 60000, ruleId);
        }
        return null;
    }

    /**
     * True when another run is allowed: mode "1" only before the first run, mode "2" while runs
     * done are below execution_times, any other mode in every case. A null count counts as 0.
     */
    public Boolean needSubmitTaskScheduler(RecordSet rs, Map<String, Object> ruleItem, Integer executedTimes) {
        if (executedTimes == null) {
            executedTimes = 0;
        }

        String executionMode = (String) ruleItem.get("execution_mode");
        if ("1".equals(executionMode)) {
            if (executedTimes == 0) {
                return true;
            }
        } else if ("2".equals(executionMode)) {
            // A missing execution_times counts as 0, so mode "2" then allows no runs; e.g. limit 3
            // allows a run after 2 done and not after 3.
            Integer executionTimesConfig = 0;
            if (ruleItem.get("execution_times") != null) {
                executionTimesConfig = Integer.parseInt(ruleItem.get("execution_times").toString());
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
     * Runs a subscribe or consumer-triggered rule once with the incoming parameters, skipping
     * preconditions, end checks and counters.
     */
    public void execRuleBySubscribe(RecordSet rs, String ruleEngineId, Map<String, Object> paramMap) {
        CommonUtils.setMetaIfNull();
        // Both shared record sets are filled on first use here; mainProgramHandler needs
        // PROGRAM_RS for subscribe rules.
        if (PROGRAM_RS == null) {
            PROGRAM_RS = rs.getMeta().get("iiot_program_user_program");
        }
        Map<String, Object> ruleItem = new HashMap<>();
        ruleItem.put("ruleId", ruleEngineId);
        List<String> properties = Arrays.asList("main_program", "trigger_type", "main_program_expression", "main_program_script");
        if (RULE_ENGINE_CACHE_RS == null) {
            RULE_ENGINE_CACHE_RS = rs.getMeta().get("iiot_ruleengine_cache");
        }
        // Only enabled rules found in the cache run; anything else returns quietly.
        List<Map<String, Object>> ruleEngineList = RULE_ENGINE_CACHE_RS.search(
                Filter.equal("id", ruleEngineId).and(Filter.equal("is_enable", "1")), properties, 1, 0, null);
        if (CollectionUtils.isEmpty(ruleEngineList)) {
            return;
        }
        // paramMap becomes the script parameters passed to the main program.
        mainProgramHandler(rs, ruleEngineList.get(0), paramMap);
    }


    /**
     * Length in ms of the aggregation window ending at endTime, worked out by DateUtil from the
     * rule's strategy and cron; the rule must be enabled and in the cache, else an error is
     * raised.
     */
    public Long getAggDuration(RecordSet rs, String ruleId, Long endTime) {
        List<String> properties = new ArrayList<>(Arrays.asList("exec_strategy", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId).and(
                Filter.equal("is_enable", "1")), properties, 1, 0, "");
        if (rules != null && rules.size() != 0) {
            Map<String, Object> ruleMap = rules.get(0);
            String execStrategyStr = null;
            if (ruleMap.get("exec_strategy") instanceof String) {
                execStrategyStr = ruleMap.get("exec_strategy").toString();
            } else {
                execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
            }
            return DateUtil.getAggDurationMs(rs, endTime, execStrategyStr, (String) ruleMap.get("cron"));
        } else {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }
    }

    /**
     * 获取上一次聚合的时长
     */
    public Long getLastAggDurationMs(RecordSet rs, String ruleId, Long currAggStartTime) {
        // Cache first, then the iiot_ruleengine table, both only for enabled rules; none found
        // raises an error.
        List<String> properties = new ArrayList<>(Arrays.asList("exec_strategy", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(
                Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            rules = rs.getMeta().get("iiot_ruleengine").search(
                    Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
        }
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }

        Map<String, Object> ruleMap = rules.get(0);
        String cron =  (String) ruleMap.get("cron");
        // A non-blank cron wins: the result is the time from currAggStartTime to the cron's next
        // fire.
        if (!Objects.isNull(cron) && StringUtils.isNotBlank(cron)) {
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron, currAggStartTime);
            return nextExecutionTime.toMillis();
        }
        String execStrategyStr = null;
        if (ruleMap.get("exec_strategy") instanceof String) {
            execStrategyStr = ruleMap.get("exec_strategy").toString();
        } else {
            execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
        }
        RuleExecStrategy ruleExecStrategy = JSONObject.parseObject(execStrategyStr, RuleExecStrategy.class);
        String execTimeRule = ruleExecStrategy.exec_time_rule;
        String execTimeFrequency = ruleExecStrategy.exec_time_frequency;
        Integer execTimeCount = ruleExecStrategy.exec_time_count;
        String execTimeUnit = ruleExecStrategy.exec_time_unit;


        String execTimeRepetitionFrequency = ruleExecStrategy.exec_time_repetition_frequency;
        Integer execTimeDayOfWeek = ruleExecStrategy.exec_time_day_of_week;
        Integer execTimeDayOfMonth = ruleExecStrategy.exec_time_day_of_month;
        String execTimeOfDay = ruleExecStrategy.exec_time_of_day;

        // "frequency" with "custom" multiplies the count by its unit, e.g. 15 and "m" give 900000,
        // 2 and "h" give 7200000; preset frequencies 1m, 15m, 30m, 1h and 1d map to fixed values.
        if ("frequency".equals(execTimeRule)) {
            if ("custom".equals(execTimeFrequency)) {
                // An unknown unit or preset falls through to the final 0.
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
                    return 60 * 60 * 1000L;
                } else if ("1d".equals(execTimeFrequency)) {
                    return 24 * 60 * 60 * 1000L;
                }
            }
        } else if ("cycle".equals(execTimeRule)) {
            if ("day".equals(execTimeRepetitionFrequency)) {
                return 24 * 60 * 60 * 1000L;
            } else if ("week".equals(execTimeRepetitionFrequency)) {
                return 7 * 24 * 60 * 60 * 1000L;
            } else if ("month".equals(execTimeRepetitionFrequency)) {
                // For monthly cycles the length is the span back to the same instant one month
                // earlier, e.g. a start on 1 March in a non-leap year gives 28 days, 2419200000
                // ms.
                Date preEndTime = new Date(currAggStartTime);
                Calendar calender = Calendar.getInstance();
                calender.setTime(preEndTime);
                calender.add(Calendar.MONTH, -1);
                return currAggStartTime - calender.getTimeInMillis();
            }
        }

        // Combinations not covered above give 0.
        return 0L;
    }

    /**
     * 获取初始聚合时间
     */
    public Long getInitAggStartTime(RecordSet rs, String ruleId) {
        // Same cache-then-table lookup as getLastAggDurationMs; the strategy is normalised to JSON
        // text before delegating.
        List<String> properties = new ArrayList<>(Arrays.asList("exec_strategy", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId).and(
                Filter.equal("is_enable", "1")), properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            rules = rs.getMeta().get("iiot_ruleengine").search(
                    Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
        }
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }

        Map<String, Object> ruleMap = rules.get(0);
        String cron =  (String) ruleMap.get("cron");
        String execStrategyStr = null;
        if (ruleMap.get("exec_strategy") instanceof String) {
            execStrategyStr = ruleMap.get("exec_strategy").toString();
        } else {
            execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
        }
        return getInitAggBeginTime(rs, cron, execStrategyStr);
    }

    /**
     * 获取初始聚合时间
     */
    public Long getInitAggBeginTime(RecordSet rs, String cron, String execStrategyStr) {
        // The strategy text is parsed into RuleExecStrategy; only a "cron" rule with a non-blank
        // cron uses the cron's last fire time.
        RuleExecStrategy ruleExecStrategy = JSONObject.parseObject(execStrategyStr, RuleExecStrategy.class);
        if ("cron".equals(ruleExecStrategy.exec_time_rule) && !Objects.isNull(cron) && StringUtils.isNotBlank(cron)) {
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            return (Long) cronUtils.call("getLastExecutionTime", cron, null);
        }

        // Every other strategy gets its initial begin time from DateUtil.
        return DateUtil.getInitAggBeginTime(execStrategyStr);
    }

    /**
     * 根据id初始化规则的聚合上下文
     */
    public void initAggContextById(RecordSet rs, String ruleId) {
        // Loads the enabled rule from the table (not the cache) and rebuilds its aggregation
        // context; nothing happens when it is missing or disabled.
        List<String> properties = new ArrayList<>(Arrays.asList("id", "name", "condition", "condition_expression", "source",
                "condition_script", "main_program", "main_program_expression",
                "main_program_script", "execution_mode", "execution_times",
                "execution_duration", "execution_end", "execution_end_expression",
                "labels", "describe", "executed_times", "condition_judge",
                "execution_end_judge", "next_time",
                "condition_pre_result", "execution_end_pre_result",
                "start_execute_time", "end_execute_time", "execution_end",
                "exec_strategy", "dest_store", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", ruleId).and(
                Filter.equal("is_enable", "1")), properties, 1, 0, "");
        if (rules != null && rules.size() > 0) {
            Map<String, Object> ruleItem = rules.get(0);
            addInitAggContext(rs, ruleItem);
        }
    }

    /**
     * Merges the given keys into the rule's context and writes the whole JSON back through
     * addRuleContext; returns true.
     */
    @SDK.MethodService
    public Boolean updateRuleContext(RecordSet rs, String ruleId, Map<String, Object> values) {
        Map<String, Object> ruleContext = getRuleContext(rs, ruleId);
        ruleContext.putAll(values);
        rs.call("addRuleContext", ruleId, JSONObject.toJSONString(ruleContext));
        return true;
    }



    // 结束条件的判断，为true时执行状态改为end
    private RuleScriptResult endConditionHandler(RecordSet rs, Map<String, Object> ruleItem) {
        // Decides whether the rule should stop, checked in order: end time passed, mode "1" with a
        // run done, mode "2" with the limit reached, then the end expression; expressionResult is
        // set only for judge "3".
        RuleScriptResult ruleScriptResult = new RuleScriptResult();
        String execution_end = (String) ruleItem.get("execution_end");
        Integer executedTimes = 0;
        if (ruleItem.get("executed_times") != null && !"".equals(ruleItem.get("executed_times").toString())) {
            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
        }
        // 当前时间比配置的结束时间大
        if (ruleItem.get("end_execute_time") != null && StringUtils.isNotBlank(ruleItem.get("end_execute_time").toString())) {
            // end_execute_time is converted to ms by DateUtil; a time already in the past ends the
            // rule whatever the mode.
            Long endExecuteTime = DateUtil.getTime(ruleItem.get("end_execute_time"));

            long currTime = System.currentTimeMillis();
            if (endExecuteTime < currTime) {
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        }
        // executed_times here comes from the row overlaid with the context, so the run counts
        // recorded since the last write are included.
        String executionMode = (String) ruleItem.get("execution_mode");
        if ("1".equals(executionMode)) {
            if (executedTimes >= 1) {
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        } else if ("2".equals(executionMode)) {
            Integer executionTimesConfig = 0;
            if (ruleItem.get("execution_times") != null) {
                executionTimesConfig = Integer.parseInt(ruleItem.get("execution_times").toString());
            }
            if (executedTimes >= executionTimesConfig) {
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        }
        // "1" means time and run limits are the only end tests, so reaching here returns false and
        // the rule continues.
        if ("1".equals(execution_end)) {
            ruleScriptResult.result = false;
            return ruleScriptResult;
        } else if ("2".equals(execution_end)) {
            // 按结束表达式的结果判断
            String executionEndExpression = (String) ruleItem.get("execution_end_expression");
            try {
                String executionEndJudge = (String) ruleItem.get("execution_end_judge");
                // Runs the end expression with no parameters; a null result gives false.
                Boolean scriptResult = (Boolean) rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams", executionEndExpression);
                if (scriptResult != null) {
                    if ("1".equals(executionEndJudge)) {
                        ruleScriptResult.result = scriptResult;
                        return ruleScriptResult;
                    } else if ("2".equals(executionEndJudge)) {
                        ruleScriptResult.result = !scriptResult;
                        return ruleScriptResult;
                    } else {
                        // Value-change mode ends the rule only when a previous result exists and
                        // differs, e.g. previous "false" and now true ends it; the first
                        // evaluation never ends it.
                        String executionEndPreResult = (String) ruleItem.get("execution_end_pre_result");
                        ruleScriptResult.expressionResult = scriptResult.toString();
                        if (executionEndPreResult == null || executionEndPreResult.equals(scriptResult.toString())) {
                            ruleScriptResult.result = false;
                            return ruleScriptResult;
                        } else{
                            ruleScriptResult.result = true;
                            return ruleScriptResult;
                        }
                    }
                }
                ruleScriptResult.result = false;
                return ruleScriptResult;
            } catch (Exception e) {
                logger.error("规则引擎:{}，的结束条件执行异常：{}", ruleItem.get("id"), executionEndExpression, e);
            }
        }
        // Reached when execution_end is neither "1" nor "2", or when the end expression throws;
        // the result ends the rule.
        ruleScriptResult.result = true;
        return ruleScriptResult;
    }


    /**
     * 前置条件的判断，为true执行主程序
     */

    private RuleScriptResult ruleExecConditionHandler(RecordSet rs, Map<String, Object> ruleItem) {
        // Returns whether the main program should run; expressionResult is set only in expression
        // mode with judge "3", for storing as condition_pre_result.
        RuleScriptResult ruleScriptResult = new RuleScriptResult();
        String condition = (String) ruleItem.get("condition");
        String ruleId = (String) ruleItem.get("id");
        if ("1".equals(condition)) {
            ruleScriptResult.result = true;
            return ruleScriptResult;
        } else if ("2".equals(condition)) {
            // 直接执行表达式
            String condition_expression = (String) ruleItem.get("condition_expression");
            try {
                // 获取判断依据
                String conditionJudge = (String) ruleItem.get("condition_judge");
                // Runs condition_expression with no parameters; any exception or a null result
                // gives false.
                Object scriptResult = rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams", condition_expression);
                if (scriptResult != null) {
                    // Results are turned into booleans through their text, so only a
                    // case-insensitive "true" counts as true.
                    if ("1".equals(conditionJudge)) {
                        // 直接判断是否为true
                        ruleScriptResult.result = Boolean.valueOf(scriptResult.toString());
                        return ruleScriptResult;
                    } else if ("2".equals(conditionJudge)) {
                        // 判断是否为false
                        Boolean scriptResultBoolean = Boolean.valueOf(scriptResult.toString());
                        ruleScriptResult.result = !scriptResultBoolean;
                        return ruleScriptResult;
                    } else {
                        // Value-change mode passes only when a previous result exists and differs;
                        // the first evaluation does not pass.
                        String conditionPreResult = (String) ruleItem.get("condition_pre_result");
                        if (conditionPreResult == null || conditionPreResult.equals(scriptResult.toString())) {
                            ruleScriptResult.result = false;
                        } else {
                            ruleScriptResult.result = true;
                        }
                        ruleScriptResult.expressionResult = scriptResult.toString();
                    }
                    return ruleScriptResult;
                }
                ruleScriptResult.result = false;
                return ruleScriptResult;
            } catch (Exception e) {
                logger.error("规则引擎:{}，的前置条件执行异常：{}", ruleItem.get("id"), condition_expression);
                ruleScriptResult.result = false;
                return ruleScriptResult;
            }

        } else if ("3".equals(condition)) {
            // 按波兰表达式依次执行并计算结果
            Filter conditionScriptList = null;
            try {
                // condition_script is serialised to JSON and parsed as a Filter, whose items form
                // a Polish-notation sequence.
                String conditionScript = JSON.toJSONString(ruleItem.get("condition_script"));
                conditionScriptList = Filter.parse(conditionScript);
            } catch (Exception e) {
                logger.error("规则引擎[{}]的前置条件脚本数据异常，无法按波兰表达式解析,脚本：{}", ruleId, ruleItem.get("condition_script"));
            }
            List<Object> polandExpression = new ArrayList<>();
            // Operators are copied as they stand and each operand is replaced by the boolean its
            // user program returns, e.g. "&", op(p1), op(p2) may become "&", true, false.
            for (Object conditionItem : conditionScriptList) {
                if (conditionItem instanceof String && ("&".equals(conditionItem) || "|".equals(conditionItem))) {
                    polandExpression.add(conditionItem);
                    continue;
                }
                // The value of each operand item must be a map; a null value or a failed cast
                // gives false.
                if (conditionItem instanceof Filter.FilterOp) {
                    Map programMap = null;
                    try {
                        programMap = (Map) ((Filter.FilterOp) conditionItem).getValue();
                        if (programMap == null) {
                            logger.error("规则引擎的前置条件解析异常，脚本内容{}", ruleItem.get("condition_script"));
                            ruleScriptResult.result = false;
                            return ruleScriptResult;
                        }
                    } catch (Exception e) {
                        logger.error("规则引擎的前置条件解析异常，脚本内容{}", ruleItem.get("condition_script"), e);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }
                    // The program must exist and be enabled; otherwise, or when its script throws,
                    // the precondition is false.
                    String programId = (String)programMap.get("value");
                    Filter filter = Filter.equal("id", programId).and(Filter.equal("is_enable", "1"));
                    List<Map<String, Object>> userProgramList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program").call("search", filter, Arrays.asList("id", "content"), 1, 0, null);
                    if (userProgramList == null || userProgramList.size() == 0) {
                        logger.error("规则引擎：{}运行前置条件异常，用户编程id{}找不到或已停用", ruleItem.get("id"), programId);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    } else {
                        Map<String, Object> userProgram = userProgramList.get(0);
                        try {
                            Boolean execResult = (Boolean)rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams", userProgram.get("content"));
                            polandExpression.add(execResult);
                        } catch (Exception e) {
                            logger.error("规则引擎：{}运行前置条件异常，用户编程id{},内容：{}", ruleItem.get("id"), userProgram.get("id"), userProgram.get("content"), e);
                            ruleScriptResult.result = false;
                            return ruleScriptResult;
                        }
                    }
                }
            }
            // PolandExpressionUtils reduces the operator and boolean list to the final result.
            ruleScriptResult.result = PolandExpressionUtils.getResult(polandExpression);
            return ruleScriptResult;
        } else {
            // Any condition value other than "1", "2" or "3" passes.
            ruleScriptResult.result = true;
            return ruleScriptResult;
        }
    }

    /**
     * Runs the main program for a timer run with null script parameters.
     */
    private void mainProgramHandlerWithContext(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> ruleContext) {
        mainProgramHandler(rs, ruleItem, null);
    }

    /**
     * 初始化聚合规则的上下文和下次执行时间
     */
    private void addInitAggContext(RecordSet rs, Map<String, Object> ruleItem){
        // Computes the first aggregation window and writes it, together with the bound entity ids,
        // into the rule context, then sets next_time. It stops early, writing nothing, when no
        // aggregation rule is bound to this rule.
        Map<String, Object> ruleContext = getRuleContext(rs, ruleItem.get("id").toString());
        String execStrategy = null;
        if (ruleItem.get("exec_strategy") instanceof String) {
            execStrategy = ruleItem.get("exec_strategy").toString();
        } else {
            execStrategy = JSONObject.toJSONString(ruleItem.get("exec_strategy"));
        }
        String cronString = (String) ruleItem.get("cron");
        // Window begins at the initial begin time; its end adds the duration measured from the
        // begin, and the next duration is measured from the end.
        Long aggBeginTime = getInitAggBeginTime(rs, cronString, execStrategy);
        // E.g. begin 10:00 with a 15-minute strategy gives end 10:15 and a next duration of 15
        // minutes.
        Long aggEndTime = aggBeginTime + DateUtil.getAggDurationMs(rs, aggBeginTime, execStrategy, cronString);
        Long aggNextDuration = DateUtil.getAggDurationMs(rs, aggEndTime, execStrategy, cronString);
        String ruleEngineId = ruleItem.get("id").toString();
        // Takes the first aggregation rule bound to this rule id, with its model, entity, rule id
        // and auto_exec flag.
        List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>) (rs.getMeta().get("iiot_aggregation_rule")).call("searchOrigin", Filter.equal("rule_engine_id", ruleEngineId), Arrays.asList("model_id", "entity_id", "aggregation_rule_id", "auto_exec"), 1, 0, null);
        if (aggRuleList == null || aggRuleList.size() == 0) {
            return;
        }
        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        Boolean autoExec = (Boolean)aggRuleItem.get("auto_exec");
        // With auto_exec set, the enabled entity ids for that model and rule replace entityIds in
        // the context.
        if (autoExec) {
            List<String> entityIds = (List<String>)(rs.getMeta().get("iiot_aggregation_rule").call("getEnableEntityId", aggRuleItem.get("model_id"), aggRuleItem.get("entity_id"), aggRuleItem.get("aggregation_rule_id")));
            ruleContext.put("entityIds", entityIds);
        }
        // The three window keys are replaced together when any one of them differs or the context
        // lacks them.
        if (!ruleContext.containsKey("aggNextDuration") || !aggNextDuration.equals(ruleContext.get("aggNextDuration")) || !aggBeginTime.equals(ruleContext.get("aggStartTime")) || !aggEndTime.equals(ruleContext.get("aggEndTime"))) {
            ruleContext.put("aggStartTime", aggBeginTime);
            ruleContext.put("aggEndTime", aggEndTime);
            ruleContext.put("aggNextDuration", aggNextDuration);
        }
        // The context is written before next_time is merged in below, because addRuleContextMap
        // reads the hash again and would otherwise lose the window keys.
        addRuleContext(rs, ruleItem.get("id").toString(), JSONObject.toJSONString(ruleContext));
        // next_time is the window end plus a delay from getAggExecDelayDuration; with the example
        // above, a 15-minute next duration gives 5 minutes, so next_time is 10:20.
        Long aggExecDelayDuration = getAggExecDelayDuration(rs, aggNextDuration);
        Long aggExecNextTime = aggEndTime + aggExecDelayDuration;
        String nextTime = DateUtil.formatDateMilliSecond(aggExecNextTime);
        Map<String, Object> updateItem = new HashMap<>();
        updateItem.put("next_time", nextTime);
        addRuleContextMap(rs, ruleItem.get("id").toString(), updateItem);

    }


    /**
     * 主程序处理
     */
    private void mainProgramHandler(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> sysParams) {
        // Runs the rule's main program once; sysParams goes to expression scripts and to directly
        // executed programs.
        String mainProgram = (String) ruleItem.get("main_program");
        String ruleId = (String) ruleItem.get("id");

        // 判断是否为定时器触发
        String trigger_type = (String) ruleItem.get("trigger_type");
        // A null trigger_type counts as a timer; only timer runs add execute_times to the
        // messages.
        Boolean isTimer = true;
        if (trigger_type != null && !"timer".equals(trigger_type)) {
            isTimer = false;
        }

        // The count is the stored value plus one, used only in messages; the stored counter is
        // updated by execModeHandler.
        Integer executedTimes = 0;
        if (ruleItem.get("executed_times") != null) {
            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
            // 有可能是Integer的最大值，执行会越界
            if (executedTimes >= Integer.MAX_VALUE) {
                executedTimes = 0;
            }
        }

        executedTimes++;

        Date now = new Date();
        // Expression mode runs the expression with sysParams and builds a record of rule id,
        // expression, result text ("" for null), execute_times for timers and create_time.
        if ("1".equals(mainProgram)) {
            String mainProgramExpression = (String) ruleItem.get("main_program_expression");
            Object result = rs.getMeta().get("iiot_program_script_processor").call("execScript", mainProgramExpression, sysParams);
            Map<String, Object> message = new HashMap<>();
            message.put("rule_id", ruleId);
            // 按照表达式执行
            message.put("program_content", mainProgramExpression);
            if (result != null) {
                message.put("result", result.toString());
            } else {
                message.put("result", "");
            }

            if (isTimer) {
                message.put("execute_times", executedTimes);
            }
            message.put("create_time", DateUtil.formatDateMilliSecond(now));
        } else if ("2".equals(mainProgram)) {
            // Script mode does nothing when main_program_script is null or blank.
            if (ruleItem.get("main_program_script") == null) {
                return;
            }
            String mainProgramScript = ruleItem.get("main_program_script").toString();
            if (StringUtils.isBlank(mainProgramScript)) {
                return;
            }

            // No parsable program ids is logged and ends the call.
            List<String> programIds = getProgramIdOfMainProgram(mainProgramScript);
            if (programIds == null || programIds.size() == 0) {
                logger.error("规则引擎" + ruleId + "的主程序脚本部分数据异常，无法解析到脚本id, 主程序脚本:{}", mainProgramScript);
                return;
            }

            Filter filter = Filter.in("id", programIds).and(Filter.equal("is_enable", "1"));
            // Only enabled programs found in the user-program cache run, fetched with their id,
            // content and queue.
            List<Map<String, Object>> userProgramList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program_cache").call("search", filter, Arrays.asList("id", "content", "queue"), 0, 0, null);
            if (userProgramList == null || userProgramList.size() == 0) {
                logger.error("规则引擎：{}运行主程序异常，用户编程id：{}找不到或已停用", ruleItem.get("id"), Arrays.asList(programIds));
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
                // Subscribe rules execute each program at once with sysParams through PROGRAM_RS,
                // which execRuleBySubscribe must have set; other triggers push a message onto the
                // program's queue.
                if ("subscribe".equals(trigger_type)) {
                    PROGRAM_RS.browse(new String[]{program.get("id").toString()}).call("execute", sysParams);
                } else {
                    // 用户编程消息发送到队列中
                    rs.getMeta().get("iiot_program_queue").call("pushMessage", program.get("queue"), programMessage);
                }
            }
            // 如果没有找到配置的程序
            List<String> existProgramIds = userProgramList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            // Ids configured but not found, or disabled, are logged after the others have run.
            List<String> notExistProgramIds = programIds.stream().filter(programId -> !existProgramIds.contains(programId)).collect(Collectors.toList());
            if (notExistProgramIds != null && notExistProgramIds.size() > 0) {
                logger.error("规则引擎：{}运行主程序异常，部分用户编程id：{}找不到或已停用", ruleItem.get("id"), notExistProgramIds);
            }
        }
    }


    /**
     * 执行模式的处理
     * 计算执行次数，判断是否执行完成
     * 计算下次执行的时间
     */
    private void execModeHandler(RecordSet rs, Map<String, Object> ruleItem, RuleScriptResult conditionResult, RuleScriptResult endConditionResult) {
        // Updates the run counter and status after a timer run, schedules the next run when one is
        // allowed, and merges the changes into the rule context.
        Map<String, Object> updateItem = new HashMap<>();
        String ruleId = (String) ruleItem.get("id");
        // 执行次数的判断
        Integer executedTimes = 0;
        // Blank or missing executed_times counts as 0.
        if (ruleItem.get("executed_times") != null && StringUtils.isNotBlank(ruleItem.get("executed_times").toString())) {
            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
        }
        if (executedTimes == null) {
            executedTimes = 0;
        }
        // 执行了主程序，执行次数+1
        if (conditionResult.result) {
            // Counts only runs whose precondition passed; the new count goes to the context.
            executedTimes++;
            // 不更新数据库，只更新到缓存
            updateItem.put("executed_times", executedTimes);
        }

        // The check uses the updated count, e.g. mode "2" with limit 3 and 2 done: this run makes
        // 3, so no further run is scheduled.
        Boolean submitFlag = needSubmitTaskScheduler(rs, ruleItem, executedTimes);
        if (submitFlag) {
            // next_time steps on from the current value past now; a null result (such as a cron
            // with no next fire) leaves no task submitted.
            String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
            if (nextTimeStr != null) {
                updateItem.put("next_time", nextTimeStr);
                // getRuleDelayTime recomputes the next time from ruleItem and turns it into a
                // scheduler delay.
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
            }
        }

        // While runs remain, status stays "executing" and the latest expression results are kept
        // for the next value-change comparison.
        if (submitFlag) {
            updateItem.put("execution_status", "executing");
            if (conditionResult.expressionResult != null) {
                updateItem.put("condition_pre_result", conditionResult.expressionResult);
            }
            if (endConditionResult.expressionResult != null) {
                updateItem.put("execution_end_pre_result", endConditionResult.expressionResult);
            }
            logger.debug("规则引擎，{}执行完毕，下次执行时间：{}", ruleId, updateItem.get("next_time"));
        } else {
            // 终态
            updateItem.put("execution_status", "end");
            // In the end state the counter, status and any next_time are written to the table
            // through the model's update for this id.
            rs.browse(new String[]{ruleId}).call("update", updateItem);
        }
        // The context receives the same changes in both cases, so the next run reads them.
        addRuleContextMap(rs, ruleId, updateItem);
    }


    /**
     * Parses the JSON array of maps and returns each map's "value" as text, e.g.
     * [{"value":"p1"},{"value":"p2"}] gives p1 and p2; blank or unparsable input gives an empty
     * list.
     */
    private List<String> getProgramIdOfMainProgram(String mainProgramScript) {
        if (StringUtils.isBlank(mainProgramScript)) {
            return new ArrayList<>();
        }
        try {
            List<Map> maps = JSONObject.parseArray(mainProgramScript, Map.class);
            return maps.stream().map(bean -> bean.get("value").toString()).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("主程序脚本数据有误，无法正确解析: {}", mainProgramScript);
        }
        return new ArrayList<>();
    }

    /**
     * Called by execRuleByTimer after the main program with the rule's data; it only writes a
     * debug log.
     */
    public void notice(RecordSet rs, Map<String, Object> values) {
        logger.debug("规则引擎服务，运行主程序通知:{}, ", values);
    }


    /**
     * Reads the rule's field from the iiot:data:rulecontext hash and parses it as a map; a blank
     * value or bad JSON gives a new empty map, so callers can add keys and write it back.
     */
    @SDK.MethodService(description = "规则引擎上下文")
    public Map<String, Object> getRuleContext(RecordSet rs, String ruleEngineId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String ruleContext = (String) redis.call("hget", "iiot:data:rulecontext", ruleEngineId);
        if (StringUtils.isNotBlank(ruleContext)) {
            try {
                Map<String, Object> ruleContextObj = JSON.parseObject(ruleContext, Map.class);
                return ruleContextObj;
            } catch (Exception e) {
                logger.error("规则引擎，上下文转化Map异常，规则引擎id:{},规则引擎内容：{}", ruleEngineId, ruleContext);
            }
        }
        return new HashMap<>();
    }

    /**
     * Replaces the rule's whole context with the given JSON string.
     */
    public void addRuleContext(RecordSet rs, String ruleEngineId, String value) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, value);
    }

    /**
     * Sets one key by reading the context, changing it and writing the whole JSON back.
     */
    @SDK.MethodService
    public void addRuleContextField(RecordSet rs, String ruleEngineId, String key, Object value) {
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        ruleContext.put(key, value);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
    }

    /**
     * Merges several keys into the context the same way; a blank id or a null or empty map does
     * nothing.
     */
    @SDK.MethodService
    public void addRuleContextMap(RecordSet rs, String ruleEngineId, Map<String, Object> ruleEngineData) {
        if (StringUtils.isBlank(ruleEngineId) || ruleEngineData == null || ruleEngineData.size() == 0) {
            return;
        }
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        ruleContext.putAll(ruleEngineData);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
    }

    /**
     * Adds entity ids to the context list with duplicates removed, keeping the first occurrence,
     * e.g. [a,b] plus [b,c] gives [a,b,c].
     */
    public void addRuleContextEntityIds(RecordSet rs,  String ruleEngineId, List<String> entityIds) {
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
     * Removes the given rules' fields from the context hash in one call; an empty list does
     * nothing.
     */
    public void removeRuleContext(RecordSet rs, List<String> ruleEngineIds) {
        if (ruleEngineIds.isEmpty()) {
            return;
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hdel", "iiot:data:rulecontext", ruleEngineIds);
    }

    /**
     * Delay added after a window closes before aggregating it: under 10 minutes 2 minutes, under 1
     * hour 5 minutes, under 1 day 1 hour, else 2 hours; e.g. a 15-minute window gets 5 minutes.
     */
    public Long getAggExecDelayDuration(RecordSet rs, Long execDuration) {
        if (execDuration < 10 * 60 * 1000L) {
            // 10分
            return 2 * 60 * 1000L;
        } else if (execDuration < 60 * 60 * 1000L) {
            // 1小时
            return 5 * 60 * 1000L;
        } else if (execDuration < 24 * 60 * 60 * 1000L) {
            return 60 * 60 * 1000L;
        } else {
            return 120 * 60 * 1000L;
        }
    }

    /**
     * 从聚合上下文中移除实体id
     */
    public void removeAggRuleContextEntityId(RecordSet rs,  String ruleEngineId, List<String> entityIds) {
        // Removes every occurrence of the given ids from the context list; without a non-empty
        // list nothing is written.
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        if (!ruleContext.containsKey("entityIds")) {
            return;
        }
        List<String> existEntityIds = (List<String>) ruleContext.get("entityIds");
        if (existEntityIds != null && existEntityIds.size() > 0) {
            existEntityIds.removeAll(entityIds);
            ruleContext.put("entityIds", existEntityIds);
            RecordSet redis = rs.getMeta().get("redis_utils");
            redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
        }
    }

    // 测试定时规则引擎运行脚本, 只能作用于定时类型
    @SDK.MethodService(description = "测试规则引擎执行的脚本")
    public RecordSet testExecRule(RecordSet rs, String ruleId) throws UnknownHostException {
        // Runs the full timer path for one rule, so the lock, counters, context and rescheduling
        // are affected as in a real run; it returns whatever execRuleByTimer returns.
        Map<String, Object> params = new HashMap<>();
        params.put("ruleId", ruleId);
        return execRuleByTimer(rs, params);
    }

    /**
     * Sets next_time only in the rule context, which overrides the column during execution.
     */
    public void updateNextExecTime(RecordSet rs, String ruleId, String nextTimeStr) {
        Map<String, Object> newValue = new HashMap<>();
        newValue.put("next_time", nextTimeStr);
        addRuleContextMap(rs, ruleId, newValue);
    }

    /**
     * Wraps msg as {"iiot":{"params":{"msg":msg}}} and runs the rule through the subscribe path
     * with that as script parameters.
     */
    @SDK.MethodService(description = "测试mqtt触发的规则引擎执行脚本")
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

    @SDK.MethodService(description = "修复规则引擎来源为null的数据")
    public String fixRuleEngineSource(RecordSet rs) {
        // Finds rules with a null or empty source, up to 10000000, and sets each to "ruleengine"
        // with its own update call.
        List<Map<String, Object>> ruleEngineList = rs.search(Filter.equalNull("source").or(Filter.equal("source", "")), Arrays.asList("id"), 10000000, 0, null);
        if (ruleEngineList != null && ruleEngineList.size() > 0) {
            Map<String, Object> updateValue = new HashMap<>();
            updateValue.put("source", "ruleengine");
            for (Map<String, Object> ruleItem : ruleEngineList) {
                String id = ruleItem.get("id").toString();
                rs.browse(new String[]{id}).update(updateValue);
            }
        }
        return "执行完毕";
    }



    /**
     * Raises an error, prefixed with preMsg, when any of rs's ids is bound to a data flow or a
     * draft data flow; nothing is checked when the data flow model is absent.
     */
    public void checkFlowBind(RecordSet rs, String preMsg) {
        RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
        if (flowRs != null && flowRs.getModel() != null) {
            Filter filter = Filter.in("rule_engine_id", rs.getIds());
            List<Map<String, Object>> dataflowList = flowRs.search(filter, Arrays.asList("name", "rule_engine_id"), 1, 0, null);
            if (dataflowList.size() > 0) {
                throw new AppException(preMsg + "失败,该规则引擎已被连接流\"" + dataflowList.get(0).get("name") + "\"绑定");
            }

            // 检测草稿的数据流
            RecordSet flowDraftRs = rs.getMeta().get("iiot_dataflow_draft");
            // Draft data flows are checked with the same filter after the published ones.
            dataflowList = flowDraftRs.search(filter, Arrays.asList("name", "rule_engine_id"), 1, 0, null);
            if (dataflowList.size() > 0) {
                throw new AppException(preMsg + "失败,该规则引擎已被连接流\"" + dataflowList.get(0).get("name") + "\"绑定");
            }
        }
    }


    /**
     * Works out the next due time as millisecond-format text, or null when it cannot be
     * determined; the base is the item's next_time, or now when that gives 0.
     */
    private String getRuleNextExecTime(RecordSet rs, Map<String, Object> ruleItem) {
        Long nextTime = DateUtil.getTime(ruleItem.get("next_time"));

        if (nextTime == 0) {
            nextTime = System.currentTimeMillis();
        }

        String executionMode = (String) ruleItem.get("execution_mode");
        if (StringUtils.isBlank(executionMode)) {
            executionMode = rs.getStr("execution_mode");
        }

        // Cron mode: when start_execute_time is still ahead the first fire after the start is
        // used, otherwise now plus the time to the next fire; a blank cron or no next fire gives
        // null.
        if ("4".equals(executionMode)) {
            // 按cron表达式计算下次执行时间
            String cron = (String) ruleItem.get("cron");
            if (StringUtils.isBlank(cron)) {
                logger.error("规则引擎-->getRuleNextExecTime当前配置执行模式为cron，cron表达式不能为空");
                return null;
            }
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            Duration nextExecutionTime = (Duration)cronUtils.call("getNextExecutionDuration", cron, null);
            if (!Objects.isNull(nextExecutionTime)) {
                Long startExecuteTime = DateUtil.getTime(ruleItem.get("start_execute_time"));
                Long currTime = System.currentTimeMillis();
                if (currTime < startExecuteTime) {
                    Duration startDuration = (Duration) cronUtils.call("getNextExecutionDuration", cron, startExecuteTime);
                    return Objects.isNull(startDuration) ? null : DateUtil.formatDateMilliSecond(startExecuteTime + startDuration.toMillis());
                } else {
                    Long next = System.currentTimeMillis() + nextExecutionTime.toMillis();
                    return DateUtil.formatDateMilliSecond(next);
                }
            } else {
                logger.warn("规则引擎-->getRuleNextExecTime执行Cron异常，cron：{} 不存在下次执行时间", cron);
                return null;
            }


        }
        // Aggregation rules with a strategy take the next time from DateUtil based on the current
        // base.
        if ("aggregation".equals(ruleItem.get("source")) && ruleItem.get("exec_strategy") != null) {
            String execStrategyStr = null;
            if (ruleItem.get("exec_strategy") instanceof String) {
                execStrategyStr = ruleItem.get("exec_strategy").toString();
            } else {
                execStrategyStr = JSONObject.toJSONString(ruleItem.get("exec_strategy"));
            }
            // 聚合规则引擎
            Long aggExecNextTime = DateUtil.getAggNextExecTime(rs, nextTime, execStrategyStr);
            return DateUtil.formatDateMilliSecond(aggExecNextTime);
        }

        // Without an execution_duration key no time is produced.
        if (!ruleItem.containsKey("execution_duration")) {
            return null;
        }
        Integer executionDuration = Integer.valueOf(ruleItem.get("execution_duration").toString());
        // 保证下次执行时间不早于开始执行时间和当前时间
        Long startExecuteTime = DateUtil.getTime(ruleItem.get("start_execute_time"));
        Long currTime = System.currentTimeMillis();
        // Steps the base by whole intervals until it is not before the start or now; e.g. base
        // 10:00:00.000, interval 60000, now 10:02:30 gives 10:01, 10:02, then 10:03:00.000. A
        // positive interval is needed here, which the 500 minimum on the property provides.
        while (nextTime < startExecuteTime || nextTime < currTime) {
            nextTime = nextTime + executionDuration;
        }
        return DateUtil.formatDateMilliSecond(nextTime);
    }

    /**
     * Recomputes the next due time and turns the gap from now into a scheduler delay through
     * DateUtil.getDelayTime.
     */
    private Long getRuleDelayTime(RecordSet rs, Map<String, Object> ruleItem) {
        String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
        Long nextTime = DateUtil.getTime(nextTimeStr);
        Long currTime = System.currentTimeMillis();
        Long delayTime = DateUtil.getDelayTime(nextTime - currTime);
        return delayTime;
    }
}
