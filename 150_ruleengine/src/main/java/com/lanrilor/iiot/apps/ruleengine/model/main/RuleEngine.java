/*
 * Manages rule-engine records and runs them: each rule has an optional precondition, a main
 * program (an expression or a list of user programs), an execution mode and an end condition.
 * Create, update, batch update, enable, disable and delete write the record, then hand timer rules
 * to the iiot_ruleengine_scheduler model with a delay and publish "add|ids", "update|ids" or
 * "delete|ids" on the Redis channel iiot:queue:data:ruleengine. When a scheduled task fires,
 * execRuleByTimer lays the rule's Redis context over the stored rule, checks the end condition and
 * the precondition, and runs the main program. execModeHandler then writes the new counters and
 * next run time into that context and schedules the next firing. Running state (next_time,
 * executed_times, the aggregation window, entity ids) is one JSON string per rule in the Redis
 * hash iiot:data:rulecontext, and the context helpers read and rewrite it whole.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.AggModelUtil;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 主规则引擎
 */
@SDK.Model(name = "iiot_ruleengine", displayName = "规则引擎", displayFormat = "{name}", isAutoLog = Bool.True, type = SDK.Model.ModelType.Buss)
public class RuleEngine extends Model {

    private static final Logger logger = LoggerFactory.getLogger(RuleEngine.class);

    static Property name = Property.String().displayName("规则名称").length(128).isRequired().isDisplayForModel().tooltips("请输入名称");

    /**
     * ruleExecConditionHandler maps "1" to always satisfied, "2" to condition_expression judged by
     * condition_judge, and "3" to condition_script. A value outside these three is also treated as
     * satisfied.
     */
    static Property condition = Property.Enum().displayName("前置条件").length(10).isRequired().values(new LinkedHashMap<String, String>() {{
        put("1", "无条件");
        put("2", "表达式");
        put("3", "脚本");
    }}).defaultValue("1");


    static Property condition_expression = Property.Text().displayName("前置条件的表达式");

    /**
     * Serialized to JSON and parsed with Filter.parse when the precondition runs. Each operand
     * carries a value map whose "value" entry is the id of a user program that must return a
     * Boolean.
     */
    static Property condition_script = Property.List().displayName("前置条件的脚本").length(5000);

    /**
     * "1" takes the script result as is and "2" negates it. Any other value compares the result
     * text with condition_pre_result, and with no stored previous result the precondition counts
     * as not met.
     */
    static Property condition_judge = Property.Enum().displayName("前置条件判断依据").length(10).values(new LinkedHashMap<String, String>() {{
        put("1", "真");
        put("2", "假");
        put("3", "值变化");
    }}).defaultValue("1");

    /**
     * Compared as text with the current script result when condition_judge is value-change, so the
     * stored value must be the result's toString form, such as "true".
     */
    static Property condition_pre_result = Property.Text().displayName("前置条件上次执行的结果").length(1000);

    /**
     * "1" evaluates main_program_expression directly. "2" pushes one message to the queue of each
     * enabled user program listed in main_program_script, and the programs run elsewhere.
     */
    static Property main_program = Property.Enum().displayName("主程序").isRequired().values(new LinkedHashMap<String, String>() {{
        put("1", "表达式");
        put("2", "脚本");
    }}).defaultValue("1");


    static Property main_program_expression = Property.Text().displayName("主程序表达式");

    static Property main_program_script = Property.Object(MainProgramDefine.class).displayName("主程序脚本").length(5000);


    /**
     * "1" stops after one counted run and "2" after execution_times counted runs. "3" and "4" are
     * always resubmitted by needSubmitTaskScheduler, so only the end condition or end_execute_time
     * stops them. "4" takes its timing from cron instead of execution_duration.
     */
    static Property execution_mode = Property.Enum().displayName("执行模式").values(new LinkedHashMap<String, String>() {{
        put("1", "一次");
        put("2", "多次");
        put("3", "直到");
        put("4", "自定义Cron表达式");
    }}).defaultValue("1").isRequired();


    /**
     * Read only in mode "2": endConditionHandler and needSubmitTaskScheduler compare it with
     * executed_times, and a null value counts as zero, which ends the rule at once.
     */
    static Property execution_times = Property.Integer().displayName("执行次数").minValue(1).maxValue(999999999).defaultValue(1);


    /**
     * Step in milliseconds added to next_time for rules that use neither cron nor an aggregation
     * strategy. The 500 ms minimum keeps the stepping loops in create and getRuleNextExecTime
     * moving forward.
     */
    static Property execution_duration = Property.Integer().displayName("执行间隔(ms)").minValue(500).maxValue(2147483000).defaultValue(1000).isRequired();


    /**
     * "1" never ends the rule by itself, and "2" ends it when execution_end_expression, judged by
     * execution_end_judge, says so. endConditionHandler ends the rule for any other value.
     */
    static Property execution_end = Property.Enum().displayName("结束执行").values(new LinkedHashMap<String, String>() {{
        put("1", "无条件");
        put("2", "表达式");
    }}).defaultValue("1");


    static Property execution_end_judge = Property.Enum().displayName("结束执行判断依据").length(10).values(new LinkedHashMap<String, String>() {{
        put("1", "真");
        put("2", "假");
        put("3", "值变化");
    }}).defaultValue("1");


    static Property execution_end_expression = Property.Text().displayName("结束执行的表达式");

    /**
     * Written by execModeHandler from the last end-expression result, and read back only when
     * execution_end_judge is value-change.
     */
    static Property execution_end_pre_result = Property.Text().displayName("结束执行表达式上次执行的结果").length(1000);


    /**
     * Not read anywhere in this class. execRuleByTimer and initAggContextById only fetch it along
     * with the rest of the rule.
     */
    static Property labels = Property.Text().displayName("标签").length(2580);


    static Property describe = Property.String().displayName("描述").length(500);

    /**
     * Counts runs whose precondition held. While a rule keeps running, execModeHandler stores the
     * count only in the Redis rule context. It writes the count to the database only in the update
     * that ends the rule.
     */
    static Property executed_times = Property.Integer().displayName("已执行的次数");


    /**
     * Keys are "1" and "0". create treats a missing value as "1", and the timer path only loads
     * rules whose value is "1".
     */
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {{
        put("1", "启用");
        put("0", "停用");
    }}).defaultValue("1");

    /**
     * Set to "end" when the end condition or the run limit stops a rule. update sets it back to
     * "executing" for modes "3" and "4", and for mode "2" when the new execution_times exceeds the
     * count already run.
     */
    static Property execution_status = Property.Enum().displayName("执行模式").isRequired().values(new LinkedHashMap<String, String>() {{
        put("executing", "执行中");
        put("end", "结束");
    }}).defaultValue("executing");

    /**
     * Checked with iiot_cron_utils "validate" on create and update, and a blank string skips the
     * check. getRuleNextExecTime requires it when execution_mode is "4".
     */
    static Property cron = Property.String().displayName("Cron表达式");
//在引擎执行的时候计算
    static Property next_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("下次执行的时间");

    /**
     * Only "timer" rules are submitted to the scheduler in this class. execRuleBySubscribe runs a
     * rule's main program with an incoming message instead.
     */
    static Property trigger_type = Property.Enum().displayName("类型").isRequired().values(
            new LinkedHashMap<String, String>() {{
                put("timer", "定时器");
                put("mqtt", "MQTT消费者");
                put("rabbitmq", "RabbitMq消费者");
            }}).defaultValue("timer").isDbIndex();

    static Property mqtt_forward_config_id = Property.String().displayName("同步配置");
    static Property rabbitmq_forward_config_id = Property.String().displayName("同步配置");

    /**
     * "aggregation" changes several paths: the next run time comes from exec_strategy, create and
     * update build an initial aggregation window, and store writes results to an aggregation data
     * model.
     */
    static Property source = Property.Enum().displayName("来源")
            .values(new LinkedHashMap<String, String>() {{
                put("ruleengine", "ruleengine");
                put("flow", "flow");
                put("order", "order");
                put("aggregation", "aggregation");
                put("dataservice", "dataservice");
            }}).defaultValue("ruleengine");

    /**
     * Lower bound for next_time: create and getRuleNextExecTime step next_time forward until it is
     * not earlier than this value.
     */
    static Property start_execute_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").displayName("开始执行时间");
    /**
     * Once this time has passed, endConditionHandler ends the rule before anything else is
     * checked. create fills it from exec_strategy's exec_time_end.
     */
    static Property end_execute_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").displayName("结束时间");
    /**
     * A Map value is serialized to a JSON string before it is written, so stored values can come
     * back as a string or as a map, and readers check instanceof String before converting.
     */
    static Property exec_strategy = Property.Map().displayName("执行策略");
    /**
     * Serialized the same way as exec_strategy. store passes it to iiot_aggregation_rule
     * "getDataModelName" to choose the model that receives aggregation results.
     */
    static Property dest_store = Property.Map().displayName("目标存储");

    /**
     * Value type declared for the main_program_script property.
     */
    public static class MainProgramDefine {
        public String value;
    }

    //默认添加，新增自定义next_time和start_execute_time,则需要更新next_time
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Every cron string in the batch is validated before any value is changed, so one invalid
        // expression rejects the whole batch with nothing written. Null or blank cron values are
        // skipped.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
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
        // 添加next_time, 1:定时器的规则，如果传入了开始执行时间，需要修改开始执行时间
        for (Map<String, Object> valueItem : valuesList) {
            // Maps are turned into JSON strings in place, so the caller's value maps are changed
            // and the exec_strategy cast to String further down holds for map input.
            if (valueItem.containsKey("exec_strategy") && (valueItem.get("exec_strategy") instanceof Map)) {
                valueItem.put("exec_strategy", JSONObject.toJSONString(valueItem.get("exec_strategy")));
            }
            if (valueItem.containsKey("dest_store") && (valueItem.get("dest_store") instanceof Map)) {
                valueItem.put("dest_store", JSONObject.toJSONString(valueItem.get("dest_store")));
            }
            // For timer rules, next_time is computed only when the caller gave none, and a
            // caller-supplied next_time is still pushed forward past start_execute_time below.
            if ("timer".equals(valueItem.get("trigger_type"))) {
                if (!valueItem.containsKey("next_time")) {
                    String nextTimeStr = getRuleNextExecTime(rs, valueItem);
                    valueItem.put("next_time", nextTimeStr);
                }
                if (valueItem.containsKey("start_execute_time")) {
                    long startExecuteTime = DateUtil.getTime(valueItem.get("start_execute_time"));
                    long nextTime = DateUtil.getTime(valueItem.get("next_time"));
                    // execution_duration must be present whenever start_execute_time is given for
                    // a timer rule, because it is parsed here without a null check.
                    Integer executionDuration = Integer.parseInt(valueItem.get("execution_duration").toString());
                    // Steps forward in whole durations until next_time is not before the start.
                    // For example, next_time 1000 ms, start 3500 ms and duration 1000 ms end at
                    // 4000 ms.
                    while (nextTime < startExecuteTime) {
                        nextTime += executionDuration;
                    }
                    String nextTimeStr = DateUtil.formatDateMilliSecond(new Date(nextTime));
                    valueItem.put("next_time", nextTimeStr);
                }
            }
            // exec_time_end, when present, becomes end_execute_time, so endConditionHandler stops
            // the rule after that moment.
            if (valueItem.get("exec_strategy") != null) {
                String execStrategy = (String) valueItem.get("exec_strategy");
                Map<String, Object> execStrategyMap = JSONObject.parseObject(execStrategy, Map.class);

                if (execStrategyMap.get("exec_time_end") != null) {
                    valueItem.put("end_execute_time", DateUtil.toDate(execStrategyMap.get("exec_time_end").toString()));
                }
            }

        }
        // The insert is flushed and committed before any task is submitted and before the add
        // message is published, so the new rows are written by the time later steps read them.
        RecordSet createResult = (RecordSet) rs.callSuper(RuleEngine.class, "create", valuesList);
        createResult.getMeta().flush();
        createResult.getMeta().commit();
        String[] ids = createResult.getIds();
        // Ids are copied back by position, which relies on getIds returning them in the same order
        // as valuesList. Later steps need "id" in each map.
        for (int i = 0; i < valuesList.size(); i++) {
            Map<String, Object> valueItem = valuesList.get(i);
            valueItem.put("id", ids[i]);
        }
        //启用状态的广播给执行器
        for (Map<String, Object> ruleItem : valuesList) {
            // A missing is_enable counts as enabled, matching the property default. Disabled rules
            // are neither scheduled nor given an aggregation context.
            String isEnable = "1";
            if (ruleItem.get("is_enable") != null) {
                isEnable = ruleItem.get("is_enable").toString();
            }
            if (!"1".equals(isEnable)) {
                continue;
            }
            String triggerType = ruleItem.get("trigger_type").toString();
            if ("timer".equals(triggerType)) { //定时器的类型
                // The delay comes from getRuleNextExecTime applied again to the item, so it
                // matches the next_time stored above.
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleItem.get("id"));
            }
            // Aggregation rules get their first window and next_time written into the Redis
            // context here, whatever their trigger_type.
            if ("aggregation".equals(ruleItem.get("source"))) { //聚合服务需要初始计算
                addInitAggContext(rs, ruleItem);
            }
        }
        //同步一个新增事件
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Message format is "add|" followed by comma-separated ids, for example "add|a,b".
        String idStr = StringUtils.join(createResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
        return createResult;
    }


    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Same cron check as create, done before anything else so an invalid cron leaves the
        // record unchanged.
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        if (values.containsKey("cron") && !Objects.isNull(values.get("cron"))) {
            String cronString = (String) values.get("cron");
            if (StringUtils.isNotBlank(cronString)) {
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                //校验表达式
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }
        RecordSet updateResult = null;
        try {
            if (values.containsKey("exec_strategy") && (values.get("exec_strategy") instanceof Map)) {
                values.put("exec_strategy", JSONObject.toJSONString(values.get("exec_strategy")));
            }
            if (values.containsKey("dest_store") && (values.get("dest_store") instanceof Map)) {
                values.put("dest_store", JSONObject.toJSONString(values.get("dest_store")));
            }

            // Old state is read before the write. needSubmitAgain and the aggregation check
            // compare it with the new values.
            List<String> properties = new ArrayList<>(Arrays.asList("id",
                    "execution_mode",
                    "execution_times",
                    "next_time",
                    "execution_duration",
                    "executed_times",
                    "is_enable",
                    "start_execute_time",
                    "end_execute_time", "trigger_type", "exec_strategy", "source",  "cron"));
            Filter filter = Filter.in("id", rs.getIds());
            List<Map<String, Object>> oldRules = rs.search(filter, properties, 0, 0, "");
            // With no matching row the update is refused. When rs holds several ids, only the
            // first row found serves as the old state.
            if (oldRules.size() == 0) {
                throw new AppException("找不到该规则引擎， 请检查参数");
            }
            Map<String, Object> oldRuleItem = oldRules.get(0);
            //处理开始执行时间
            if ("timer".equals(oldRuleItem.get("trigger_type")) && !"end".equals(values.get("execution_status"))) {
                Map<String, Object> ruleItemNextTime = new HashMap<>();
                ruleItemNextTime.putAll(oldRuleItem);
                ruleItemNextTime.putAll(values);
                String nextTimeStr = getRuleNextExecTime(rs, ruleItemNextTime);
                values.put("next_time", nextTimeStr);
            }
            // Updates that change neither execution_mode nor execution_times, and do not set
            // source to "aggregation", take the plain write with no status change and no
            // rescheduling.
            if (!values.containsKey("execution_mode") && !values.containsKey("execution_times")
                    && !"aggregation".equals(values.get("source"))) {
                updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", values);
            } else {
                // The effective mode is the new one if given, otherwise the stored one, so
                // changing only execution_times is judged under the current mode.
                String execution_mode = String.valueOf(values.containsKey("execution_mode") ? values.get("execution_mode") : oldRuleItem.get("execution_mode"));
                if ("3".equals(execution_mode)) { //直到模式 需要置状态为执行中
                    values.put("execution_status", "executing");
                } else if ("2".equals(execution_mode)) {
                    //多次的情况下，修改了执行次数，比原执行次数多,需要置状态为执行中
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
                } else if ("4".equals(execution_mode)) { // cron表达式
                    values.put("execution_status", "executing");
                }
                // Committed and then read again, so the rescheduling below works on the values as
                // stored, including fields the caller did not send.
                updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", values);
                updateResult.getMeta().flush();
                updateResult.getMeta().commit();
                List<Map<String, Object>> newRules = rs.search(filter, properties, 0, 0, "");
                if (newRules != null && newRules.size() > 0) {
                    for (Map<String, Object> newRuleItem : newRules) {
                        // Disabled rules are not rescheduled even if runs remain. Enabling them
                        // goes through startUsing.
                        if ("0".equals(newRuleItem.get("is_enable").toString())) { //停用的规则里面有剩余执行次数无需执行
                            continue;
                        }
                        // Two gates: needSubmitAgain compares the new row with the old one, and
                        // needSubmitTaskScheduler checks that the run limit still allows a run.
                        Boolean needSubmitTaskAgain = needSubmitAgain(newRuleItem, oldRuleItem);
                        if (needSubmitTaskAgain) { //需要重新的提交定时器
                            Boolean submitFlag = needSubmitTaskScheduler(rs, newRuleItem, (Integer) newRuleItem.get("executed_times"));
                            if (submitFlag) {
                                Long delayTime = getRuleDelayTime(rs, newRuleItem);
                                RecordSet scheduler = rs.getMeta().get("iiot_ruleengine_scheduler");
                                String ruleId = newRuleItem.get("id").toString();
                                // cancelRuleTask is called before submitRuleTaskOnce, so a rule
                                // that already had a pending task is resubmitted with the newly
                                // computed delay.
                                scheduler.call("cancelRuleTask", ruleId);
                                scheduler.call("submitRuleTaskOnce", delayTime, ruleId);
                            }
                        }
                    }
                }
            }

            // 2. 聚合服务触发类型的更新，聚合周期的时间有变化
            if ("aggregation".equals(oldRuleItem.get("source")) &&
                    values.containsKey("exec_strategy") &&
                    values.get("exec_strategy") != null) {
                // The aggregation window is rebuilt when there was no old strategy, when the
                // strategy changed, or when the Redis context has no aggStartTime.
                Boolean needInit = false;
                // 2.1 如果exec_strategy发生了改变
                if (oldRuleItem.get("exec_strategy") == null) {
                    needInit = true;
                } else {
                    // The stored strategy may come back as a map or as a JSON string, so both
                    // shapes are turned into a map before comparing.
                    Map oldExecStrategy = null;
                    if (oldRuleItem.get("exec_strategy") instanceof Map) {
                        oldExecStrategy = (Map) oldRuleItem.get("exec_strategy");
                    } else {
                        oldExecStrategy = JSONObject.parseObject(oldRuleItem.get("exec_strategy").toString(), Map.class);
                    }

                    Map newExecStrategy = null;
                    if (values.get("exec_strategy") instanceof Map) {
                        newExecStrategy = (Map) values.get("exec_strategy");
                    } else {
                        newExecStrategy = JSONObject.parseObject(values.get("exec_strategy").toString());
                    }

                    // Maps are compared entry by entry, so the same settings in a different key
                    // order do not trigger a rebuild.
                    if (!oldExecStrategy.equals(newExecStrategy)) {
                        needInit = true;
                    }

                }

                // 2.2 redis中的数据是否存在
                if (!needInit) {
                    // With an unchanged strategy, a missing or empty context, or one lacking
                    // aggStartTime, still needs a rebuild.
                    Map<String, Object> ruleContext = getRuleContext(rs, rs.getId());
                    if (ruleContext.size() == 0 || !ruleContext.containsKey("aggStartTime")) {
                        needInit = true;
                    }
                }

                if (needInit) {
                    // values may not carry the id, and addInitAggContext reads "id" from the map
                    // it receives.
                    values.put("id", rs.getId());
                    addInitAggContext(rs, values);
                }
            }
            // This flush and commit also covers the plain update path, which does not commit on
            // its own.
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();
            // 通知规则引擎更新
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(rs.getIds(), ",");
            String message = String.format("update|%s", idStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
            return updateResult;
        } catch (Exception e) {
            // Logged with the rule id and rethrown, so the caller still sees the failure.
            logger.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
            throw e;
        }
    }

    /**
     * Prepares one item of a batch update the way update prepares its values: cron check, JSON
     * serialization, next_time for timer rules and execution_status by mode. It writes nothing
     * itself.
     */
    private void beforeUpdateValuesHandler(RecordSet rs, Map<String, Object> values, Map<String, Object> oldRuleItem)  {
        // cron 校验
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        if (values.containsKey("cron") && !Objects.isNull(values.get("cron"))) {
            String cronString = (String) values.get("cron");
            if (StringUtils.isNotBlank(cronString)) {
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                //校验表达式
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }

        // Only the cron check can throw to the caller, and later failures are just logged. If no
        // old row matched the item, oldRuleItem is null, the first read of it throws here, and the
        // item is written with only its strategy serialized.
        try {
            if (values.containsKey("exec_strategy") && (values.get("exec_strategy") instanceof Map)) {
                values.put("exec_strategy", JSONObject.toJSONString(values.get("exec_strategy")));
            }
            if (values.containsKey("dest_store") && (values.get("dest_store") instanceof Map)) {
                values.put("dest_store", JSONObject.toJSONString(values.get("dest_store")));
            }
            //处理开始执行时间
            if ("timer".equals(oldRuleItem.get("trigger_type")) && !"end".equals(values.get("execution_status"))) {
                Map<String, Object> ruleItemNextTime = new HashMap<>();
                ruleItemNextTime.putAll(oldRuleItem);
                ruleItemNextTime.putAll(values);
                String nextTimeStr = getRuleNextExecTime(rs, ruleItemNextTime);
                values.put("next_time", nextTimeStr);
            }
            // The condition is the reverse of update's plain-path test, so the same values get the
            // same status as in update.
            if (values.containsKey("execution_mode") || values.containsKey("execution_times") || "aggregation".equals(values.get("source"))) {
                String execution_mode = String.valueOf(values.containsKey("execution_mode") ? values.get("execution_mode") : oldRuleItem.get("execution_mode"));
                if ("3".equals(execution_mode)) { //直到模式 需要置状态为执行中
                    values.put("execution_status", "executing");
                } else if ("2".equals(execution_mode)) {
                    //多次的情况下，修改了执行次数，比原执行次数多,需要置状态为执行中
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
                } else if ("4".equals(execution_mode)) { // cron表达式
                    values.put("execution_status", "executing");
                }
            }
        } catch (Exception e) {
            logger.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
        }
    }

    /**
     * Post-write steps for one batch item: rescheduling and aggregation window rebuild, following
     * the same rules as update. Every exception is logged and none reaches the caller.
     */
    private void afterUpdateValues(RecordSet rs, Map<String, Object> values, Map<String, Object> oldRuleItem) {
        RecordSet updateResult = null;
        try {
            // The new state here is the old record overlaid with the written values, not a re-read after the write.
            Map<String, Object> newRuleItem = new HashMap<>(oldRuleItem);
            newRuleItem.putAll(values);
            if (values.containsKey("execution_mode") || values.containsKey("execution_times") || "aggregation".equals(values.get("source"))) {
                //启用状态的广播给执行器
                if ("0".equals(values.get("is_enable").toString())) { //停用的规则里面有剩余执行次数无需执行
                    return;
                }
                // Unlike update, the new state is not read back from the database, so fields the
                // item did not send keep their old values in this check.
                Boolean needSubmitTaskAgain = needSubmitAgain(newRuleItem, oldRuleItem);
                if (needSubmitTaskAgain) { //需要重新的提交定时器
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

            // 2. 聚合服务触发类型的更新，聚合周期的时间有变化
            if ("aggregation".equals(oldRuleItem.get("source")) &&
                    values.containsKey("exec_strategy") &&
                    values.get("exec_strategy") != null) {
                // Same rebuild rule as in update: no old strategy, a changed strategy, or a Redis
                // context without aggStartTime.
                Boolean needInit = false;
                // 2.1 如果exec_strategy发生了改变
                if (oldRuleItem.get("exec_strategy") == null) {
                    needInit = true;
                } else {
                    Map oldExecStrategy = null;
                    if (oldRuleItem.get("exec_strategy") instanceof Map) {
                        oldExecStrategy = (Map) oldRuleItem.get("exec_strategy");
                    } else {
                        oldExecStrategy = JSONObject.parseObject(oldRuleItem.get("exec_strategy").toString(), Map.class);
                    }
                    Map newExecStrategy = null;
                    if (values.get("exec_strategy") instanceof Map) {
                        newExecStrategy = (Map) values.get("exec_strategy");
                    } else {
                        newExecStrategy = JSONObject.parseObject(values.get("exec_strategy").toString());
                    }
                    if (!oldExecStrategy.equals(newExecStrategy)) {
                        needInit = true;
                    }
                }
                // 2.2 redis中的数据是否存在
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

        } catch (Exception e) {
            logger.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
        }
    }

    /**
     * checkFlowBind runs first and throws if any published or draft dataflow references these
     * rules, so a bound rule is neither deleted nor taken off the scheduler.
     */
    public void delete(RecordSet rs) {
        checkFlowBind(rs, "删除");
        rs.callSuper(RuleEngine.class, "delete");
        RecordSet ruleCacheRs = rs.getMeta().get("iiot_ruleengine_cache");
        // The cache rows are deleted under the same ids, so cache lookups in execRuleByTimer and
        // store stop finding the rule.
        ruleCacheRs.browse(rs.getIds()).delete();
        rs.getMeta().flush();
        rs.getMeta().commit();
        // The Redis context is removed only after the commit, so a failed delete keeps its running
        // state.
        removeRuleContext(rs, Arrays.asList(rs.getIds()));
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);

        // Deletes up to 1000 dataflow records that reference the deleted rules, and only when the
        // dataflow model is present.
        RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
        if (flowRs != null && flowRs.getModel() != null) {
            RecordSet dataflowListRs = flowRs.find(Filter.in("rule_engine_id", rs.getIds()), 1000, 0, null);
            if (dataflowListRs != null && dataflowListRs.any()) {
                dataflowListRs.delete();
            }
        }
    }

    /**
     * 批量更新
     */
    public void batchUpdateRuleEngine(RecordSet rs, List<Map<String, Object>> valuesList) {
        // A null or empty list does nothing and publishes no message.
        if (valuesList == null || valuesList.size() == 0) {
            return;
        }
        List<String> properties = new ArrayList<>(Arrays.asList("id",
                "execution_mode",
                "execution_times",
                "next_time",
                "execution_duration",
                "executed_times",
                "is_enable",
                "start_execute_time",
                "end_execute_time", "trigger_type", "exec_strategy", "source", "cron"));
        Filter filter = Filter.in("id", rs.getIds());
        // Old rows are read once for all ids in rs, and each item is matched to its row by id. A
        // null search result stops the batch before any write.
        List<Map<String, Object>> oldRules = rs.search(filter, properties, 0, 0, "");
        if (oldRules == null) {
            return;
        }

        // Every item must carry "id". Each item is prepared before the single batch write, so the
        // whole list is written together.
        for (Map<String, Object> valuesItem : valuesList) {
            String id = valuesItem.get("id").toString();
            Map<String, Object> oldRuleItem = oldRules.stream().filter(bean -> id.equals(bean.get("id").toString())).findFirst().orElse(null);
            beforeUpdateValuesHandler(rs, valuesItem, oldRuleItem);
        }

        // One batchUpdate call writes all items, then flush and commit run before the post-write
        // steps reschedule anything.
        rs.callSuper(RuleEngine.class, "batchUpdate", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        for (Map<String, Object> valuesItem : valuesList) {
            String id = valuesItem.get("id").toString();
            Map<String, Object> oldRuleItem = oldRules.stream().filter(bean -> id.equals(bean.get("id").toString())).findFirst().orElse(null);
            afterUpdateValues(rs, valuesItem, oldRuleItem);
        }

        // 通知规则引擎更新
        List<String> ids = valuesList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
        // The published ids come from valuesList rather than from rs.
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(ids, ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
    }

    /**
     * Writes aggregation results for one rule. It returns true for empty input, false when the
     * aggregation model or the cached rule is missing or any step throws, and otherwise the AND of
     * every createData result.
     */
    public Boolean store(RecordSet rs, String ruleId, List<Map<String, Object>> programResult) {
        if (programResult == null || programResult.size() == 0) {
            return true;
        }
        // false when a createData call reports the rows were not stored
        boolean stored = true;
        try {

            // Only the first "aggregation_" is removed: "aggregation_m1" gives model id "m1", and
            // an id without the prefix is used unchanged.
            String aggModelId = ruleId.replaceFirst("aggregation_", "");
            ModelMeta aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
            if (aggModel == null) {
                return false;
            }

            String aggMode = aggModel.getAttrAsStr("agg_mode");
            List<Map<String, Object>> storeResult = new ArrayList<>();
            // In "struct" mode, rows with the same entity_id and time are merged into one map, and
            // later rows overwrite earlier keys. For example {entity_id:e1,time:t,a:1} and
            // {entity_id:e1,time:t,b:2} become one row holding a and b.
            if ("struct".equals(aggMode)) {
                //相同设备和时间需要合并成一行记录
                Map<String, Map<String, Object>> entityIdTimeMap = new HashMap<>();
                for (Map<String, Object> programItem : programResult) {
                    String entityTimeId = programItem.get("entity_id").toString() + "_" + programItem.get("time").toString();
                    if (entityIdTimeMap.containsKey(entityTimeId)) {
                        Map<String, Object> existProgramResult = entityIdTimeMap.get(entityTimeId);
                        existProgramResult.putAll(programItem);
                        entityIdTimeMap.put(entityTimeId, existProgramResult);
                    } else {
                        entityIdTimeMap.put(entityTimeId, programItem);
                    }
                }
                // Merged rows are taken in HashMap order, so they are stored in no fixed order.
                for (Map.Entry<String, Map<String, Object>> entry : entityIdTimeMap.entrySet()) {
                    Map<String, Object> resultItem = entry.getValue();
                    storeResult.add(resultItem);
                }
            } else {
                storeResult = programResult;
            }

            //填入当前时间
            Long now = System.currentTimeMillis();
            // exec_time is set on every input row. Merged rows are the first input map of each
            // group, so they get exec_time as well.
            for (Map<String, Object> programItem : programResult) {
                programItem.put("exec_time", now);
            }

            List<String> properties = new ArrayList<>();
            properties.add("dest_store");
            properties.add("source");
            Filter filter = Filter.equal("id", ruleId);
            // dest_store is read from the cache model only. A rule missing from the cache returns
            // false even if the database has it.
            List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(filter, properties, 1, 0, "");
            if (rules == null || rules.size() == 0) {
                return false;
            }

            String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", rules.get(0).get("dest_store"));
            // Rows go to createData in chunks of at most 3000. For example, 7000 rows become calls
            // of 3000, 3000 and 1000.
            if (storeResult.size() < 3000) {
                stored = (Boolean) rs.getMeta().get(dataModelName).call("createData", aggModelId, storeResult);
            } else {
                List<Map<String, Object>> storePartList = new ArrayList<>();
                for (Map<String, Object> storeItem : storeResult) {
                    storePartList.add(storeItem);
                    if (storePartList.size() >= 3000) {
                        // &= keeps false once any chunk reports failure, but the remaining chunks
                        // are still written.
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
            // The failure is logged with the input rows and false is returned, so callers cannot
            // tell a partial write from a full failure.
            logger.error("聚合执行插入结果失败,规则引擎id:{}, 插入数据:{}", ruleId, programResult, e);
            return false;
        }
        return stored;
    }

    /**
     * Compares a rule before and after an update to decide whether its task is resubmitted. A null
     * new mode becomes "", null new execution_times becomes 0, and a null duration on either side
     * becomes 1000 ms.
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
        //只有if条件成立才不用继续提交
        Integer oldExecutionDuration = 1000;
        if (oldRuleItem.get("execution_duration") != null) {
            oldExecutionDuration = Integer.valueOf(oldRuleItem.get("execution_duration").toString());
        }
        if (newExecutionMode.equals(oldRuleItem.get("execution_mode")) && newExecutionTimes.compareTo((Integer) oldRuleItem.get("execution_times")) == 0
                && !newExecutionDuration.equals(oldExecutionDuration)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Enables the rule through this model's update, then resubmits each of its timer rules that
     * still has runs left, and by default enables the bound dataflow too. It returns true even if
     * a rule's resubmission failed, because those errors are only logged.
     */
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs, Boolean fromDataFlow) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "1");
        // Going through rs.call("update") runs this class's update, which may already reschedule
        // and publishes its own update message.
        rs.call("update", valueMap);

        List<String> properties = new ArrayList<>(Arrays.asList("id",
                "execution_mode",
                "execution_times",
                "next_time",
                "execution_duration",
                "executed_times",
                "trigger_type",
                "start_execute_time",
                "end_execute_time", "source", "exec_strategy","cron"));
        // Only rs.getId() is searched, so this acts on one rule, and non-timer rules are not
        // scheduled here.
        Filter filter = Filter.equal("id", rs.getId());
        filter.and(Filter.equal("trigger_type", "timer"));
        List<Map<String, Object>> rules = rs.search(filter, properties, 0, 0, "");
        for (Map<String, Object> ruleItem : rules) {
            // 1. 判断是否需要重新提交定时器
            Boolean submitFlag = needSubmitTaskScheduler(rs, ruleItem, (Integer) ruleItem.get("executed_times"));
            if (submitFlag) {
                try {
                    //2. 计算下次执行的时间  //下次执行 3.提交执行时间轮
                    String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
                    Map<String, Object> newValue = new HashMap<>();
                    newValue.put("next_time", nextTimeStr);
                    // The new next_time is stored in the Redis context, which execRuleByTimer lays
                    // over the database row when the task fires.
                    this.addRuleContextMap(rs, ruleItem.get("id").toString(), newValue);
                    RecordSet updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", valueMap);
                    updateResult.getMeta().flush();
                    updateResult.getMeta().commit();

                    // getRuleDelayTime recomputes the next time from the row, so the delay follows
                    // the same rule as the next_time stored above.
                    Long delayTime = getRuleDelayTime(rs, ruleItem);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleItem.get("id").toString());
                } catch (Exception e) {
                    logger.error("启用规则引擎异常：id:{}",ruleItem.get("id"),e);
                }
            }
        }

        // Propagates to the bound dataflow only when the call did not come from one. Passing
        // fromRuleEngine=true lets the dataflow know the call came from here.
        if (fromDataFlow == null || !fromDataFlow ){
            RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
            if (flowRs != null && flowRs.getModel() != null) {
                List<Map<String, Object>> dataflowList = flowRs.search(Filter.equal("rule_engine_id", rs.getId()), Arrays.asList("rule_engine_id"), 1, 0, null);
                if (dataflowList.size() > 0) {
                    String dataFlowId = (String) dataflowList.get(0).get("id");
                    Boolean fromRuleEngine = true;
                    rs.getMeta().get("iiot_dataflow").browse(dataFlowId).call("startUsing", fromRuleEngine);
                }
            }
        }

        // 通知规则引擎更新
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
        return true;
    }


    /**
     * Disables the rule, by default disables the bound dataflow, cancels the rule's scheduled task
     * and publishes an update message.
     */
    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs, Boolean fromDataFlow) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "0");
        // The parent update is called directly, so this class's update logic (next_time,
        // rescheduling, its own message) does not run.
        RecordSet updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", valueMap);
        updateResult.getMeta().flush();
        updateResult.getMeta().commit();

        if (fromDataFlow == null || !fromDataFlow) {
            RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
            if (flowRs != null && flowRs.getModel() != null) {
                List<Map<String, Object>> dataflowList = flowRs.search(Filter.equal("rule_engine_id", rs.getId()), Arrays.asList("rule_engine_id"), 1, 0, null);
                if (dataflowList.size() > 0) {
                    String dataFlowId = (String) dataflowList.get(0).get("id");
                    Boolean fromRuleEngine = true;
                    flowRs.browse(dataFlowId).call("stopUsing", fromRuleEngine);
                }
            }
        }

        //1. 移除定时器中该规则引擎
        rs.getMeta().get("iiot_ruleengine_scheduler").call("cancelRuleTask", rs.getId());
        // 通知规则引擎更新
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = StringUtils.join(rs.getIds(), ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
        return true;
    }

    /**
     * Returns the rule's Redis context, or an empty map, with the scheduler job details added
     * under "job_detail".
     */
    @SDK.MethodService(description = "获取规则引擎执行状态")
    public Map<String, Object> getRuleStatus(RecordSet rs, String ruleEngineId) {
        Map<String, Object> ruleContext = (Map<String, Object>) rs.call("getRuleContext", ruleEngineId);
        if (ruleContext == null) {
            ruleContext = new HashMap<>();
        }
        // 定时器任务信息
        String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleEngineId;
        // The job name is RuleEngineConstant.CURRENT_APP_NAME, a colon and the rule id, for
        // example CURRENT_APP_NAME + ":r1".
        Map<String, Object> jobDetail = (Map<String, Object>) rs.getMeta().get("iiot_task_info").call("getJobDetail", jobName);
        ruleContext.put("job_detail", jobDetail);
        return ruleContext;
    }


    /**
     * Entry point when a rule's timer fires. After the distributed host check it loads the enabled
     * rule, waits if next_time is still ahead, stops the rule if the end condition holds,
     * otherwise evaluates the precondition, maybe runs the main program, and lets execModeHandler
     * schedule the next run. On an exception the rule is resubmitted in 60000 ms.
     */
    public RecordSet execRuleByTimer(RecordSet rs, Map<String, Object> params) {
        String ruleId = (String) params.get("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            logger.error("规则引擎执行异常，参数没有规则id, params:{}", params);
            return null;
        }
        try {
            // The log model is fetched only to record a missing rule through KeyLogUtils.
            RecordSet configRs = rs.getMeta().get("iiot_log_loki");
            if (params == null) { //如果没有参数则传递空的map
                params = new HashMap<>();
            }
            //获取缓存的上下文数据
            Map<String, Object> ruleContext = getRuleContext(rs, ruleId);
            if (ruleContext != null) {
                params.putAll(ruleContext);
            }
            // 避免该规则在多个主机上被执行
            String hostName = "server";
            // If the host name lookup fails, "server" is used, so all hosts that fail the lookup
            // share one identity in the ownership check.
            try {
                hostName = InetAddress.getLocalHost().getHostName();
                logger.debug("规则引擎-->id:{},当前运行的主机名：", ruleId, hostName);
            } catch (Exception e) {
                logger.debug("获取hostname异常");
            }
            RecordSet redis = rs.getMeta().get("redis_utils");
            long currentTs = System.currentTimeMillis();
            // The current millisecond time serves as the lock request id, and the same value is
            // passed when the lock is released.
            String requestId = Long.toString(currentTs);
            String lockKey = String.format("iiot-ha-ruleengine:%s", ruleId);
            // The lock and host-ownership check run only in the two distributed deployment modes.
            // Other modes run the rule on whichever host fires it.
            if ("distributed".equals(RuleEngineConstant.DEPLOYMENT) || "docker-distributed".equals(RuleEngineConstant.DEPLOYMENT)) {
                // If the lock is not obtained, the rule is resubmitted 180000 ms (3 minutes) later
                // and this run is skipped.
                Boolean getLockResult = (Boolean) redis.call("tryGetLock", lockKey, requestId, 10);
                if (!getLockResult) {
                    logger.warn("规则引擎-->定时器执行失败：无法获取redis锁， ruleId:{}", ruleId);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", 180000, ruleId);
                    return null;
                }

                String redisKey = String.format("iiot:ha:ruleengine:%s", ruleId);
                Map<String, Object> hashResult = (Map<String, Object>) redis.call("hgetAll", redisKey);
                if (!Objects.isNull(hashResult) && hashResult.size() > 0) {
                    String runHostName = (String) hashResult.get("hostName");
                    long expireTs = Long.parseLong((String) hashResult.get("expireTs"));
                    // If another host has claimed the rule and its claim has not yet expired, this
                    // host releases the lock, retries in 3 minutes and returns, so only one host
                    // runs the rule.
                    if (!hostName.equals(runHostName) && currentTs < expireTs) {
                        logger.debug(String.format("规则引擎-->当前规则%s已在主机%s上运行，流程结束", ruleId, runHostName));
                        if ("distributed".equals(RuleEngineConstant.DEPLOYMENT) || "docker-distributed".equals(RuleEngineConstant.DEPLOYMENT)) {
                            redis.call("releaseLock", lockKey, requestId);
                        }
                        rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", 180000, ruleId);
                        return null;
                    }
                }
                // 更新hash记录：主机，过期时间
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("hostName", hostName);
                // The claim lasts five minutes (currentTs + 300000 ms) and is renewed on every
                // run. Another host can take the rule only after five minutes without a run on the
                // owning host.
                hashMap.put("expireTs", currentTs + 5 * 60 * 1000);
                redis.call("hmset", redisKey, hashMap);
                // The lock only guards the read and write of the ownership hash, so it is released
                // before the rule itself runs.
                redis.call("releaseLock", lockKey, requestId);
            }

            List<String> properties = new ArrayList<>(Arrays.asList("id",
                    "name",
                    "condition",
                    "condition_expression",
                    "source",
                    "condition_script",
                    "main_program",
                    "main_program_expression",
                    "main_program_script",
                    "execution_mode",
                    "execution_times",
                    "execution_duration",
                    "execution_end",
                    "execution_end_expression",
                    "labels",
                    "describe",
                    "executed_times",
                    "condition_judge",
                    "execution_end_judge",
                    "next_time",
                    "condition_pre_result",
                    "execution_end_pre_result",
                    "start_execute_time",
                    "end_execute_time", "execution_end", "exec_strategy", "dest_store", "cron"));

            // The cache is tried first. The database is used when the cache search returns null
            // or an empty list.
            List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
            // Both lookups require is_enable = "1", so a disabled rule is logged as not found and
            // not resubmitted.
            if (rules == null || rules.size() == 0) {
                rules = rs.search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
                if (rules == null || rules.size() == 0) {
                    logger.error("规则引擎找不到：{}", ruleId);
                    KeyLogUtils.info(configRs, "规则引擎找不到："+ ruleId);
                    return null;
                }
            }
            Map<String, Object> ruleItem = rules.get(0);
            // Values in the Redis context (next_time, executed_times, execution_status,
            // aggregation fields) replace the stored columns, because the running state is kept
            // there between runs.
            Map<String, Object> ruleItemByRedis = getRuleContext(rs, ruleId);
            if (ruleItemByRedis != null) {
                ruleItem.putAll(ruleItemByRedis);
            }

            //如果的开始执行时间大于当前时间 需要先等等再处理
            Object nextTimeStr = ruleItem.get("next_time");
            // If the task fires before next_time, it is resubmitted for the remaining delay and
            // nothing runs.
            long nowTime = System.currentTimeMillis();
            if (nextTimeStr != null) { // 不传时间可能为立即执行
                Date nextDate = DateUtil.toDate(nextTimeStr.toString());
                Long nextTime = nextDate.getTime();

                //还没到执行时间 重新提交
                if (nowTime < nextTime) {
                    long delayTime = DateUtil.getDelayTime(nextTime - nowTime);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                    logger.debug("规则引擎，{}, 还没到执行时间{}，重新提交时间轮", ruleId, nextTimeStr);
                    return null;
                }
            } else {
                // With no next_time, an aggregation rule uses its initial aggregation begin time
                // (a Long) and other rules use now, so the run goes ahead right away.
                if ("aggregation".equals(ruleItem.get("source"))) {
                    Object exec_strategy = ruleItem.get("exec_strategy");
                    String execStrategyStr = "";
                    if (exec_strategy instanceof String) {
                        execStrategyStr = exec_strategy.toString();
                    } else {
                        execStrategyStr = JSONObject.toJSONString(exec_strategy);
                    }
                    nextTimeStr = getInitAggBeginTime(rs, (String) ruleItem.get("cron"), execStrategyStr);
                } else {
                    nextTimeStr = DateUtil.formatDateMilliSecond(nowTime);
                }
                ruleItem.put("next_time", nextTimeStr);
            }
            logger.debug("规则引擎，开始执行规则调度,{}", ruleId);
            // 结束条件判断
            RuleScriptResult endConditionResult = endConditionHandler(rs, ruleItem);
            // Ending writes execution_status "end" through update and into the Redis context. No
            // new task is submitted, so the rule stops firing.
            if (endConditionResult.result != null && endConditionResult.result) {
                // 结束执行
                Map<String, Object> updateItem = new HashMap<>();
                updateItem.put("id", ruleId);
                updateItem.put("execution_status", "end");
                rs.browse(ruleId).call("update", updateItem);
                addRuleContextField(rs, ruleId, "execution_status", "end");
                return null;
            }

            // 前置条件判断
            RuleScriptResult preConditionResult = ruleExecConditionHandler(rs, ruleItem);
            // A null result counts as not met, and the main program is skipped.
            Boolean ruleConditionFlag = preConditionResult.result;
            //执行主程序
            if (ruleConditionFlag != null && ruleConditionFlag) {
                // A failing main program is only logged. notice and execModeHandler still run, so
                // the run is counted and the next one is scheduled.
                try {
                    mainProgramHandlerWithContext(rs, ruleItem, ruleContext);
                } catch (Exception e) {
                    logger.error("规则引擎，运行主程序异常，ruleItem：{}", ruleItem, e
                    );
                }
                rs.call("notice", ruleItem); //通知表
            }

            // Runs whether or not the precondition held, so a rule whose precondition fails is
            // still rescheduled and only met runs are counted.
            execModeHandler(rs, ruleItem, preConditionResult, endConditionResult);
        } catch (Exception e) {
            logger.error("规则引擎, execRuleByTimer执行异常，延迟一分钟重新提交，参数:{}", params, e);
            // Any error in this run resubmits the rule 60000 ms later instead of dropping it.
            rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", 60000, ruleId);
        }
        return null;
    }

    /**
     * Decides from the run count whether another run is allowed. Mode "1" allows one only while
     * executedTimes is 0, mode "2" while executedTimes is below execution_times (null counts as
     * 0), and any other mode, including null, always allows one.
     */
    public Boolean needSubmitTaskScheduler(RecordSet rs, Map<String, Object> ruleItem, Integer executedTimes) {
        if (executedTimes == null) {
            executedTimes = 0;
        }
        String executionMode = (String) ruleItem.get("execution_mode"); //执行模式
        if ("1".equals(executionMode)) {
            if (executedTimes == 0) {
                return true;
            }
        } else if ("2".equals(executionMode)) {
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
     * @param ruleEngineId 通知表关联的规则id
     * @param msg          通知内容
     */
    public void execRuleBySubscribe(RecordSet rs, String ruleEngineId, String msg) {
        // Runs a rule's main program once with an incoming message. The rule comes from the cache
        // model and must be found there.
        Map<String, Object> ruleItem = new HashMap<>(); //触发主程序执行的相关数据
        ruleItem.put("ruleId", ruleEngineId);
        List<String> properties = Arrays.asList("main_program",
                "trigger_type",
                "main_program_expression",
                "main_program_script");
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id", ruleEngineId), properties, 1, 0, null);

        Map<String, Object> params = new HashMap<>();
        params.put("msg", msg);

        Map<String, Object> iiotParam = new HashMap<>();
        iiotParam.put("params", params);

        // The script gets the message under {"iiot": {"params": {"msg": msg}}}.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("iiot", iiotParam); //iiot的内嵌key名称
        mainProgramHandler(rs, ruleEngineList.get(0), paramMap);
    }

    /**
     * 规则引擎中的获取聚合执行时长
     */
    public Long getAggDuration(RecordSet rs, String ruleId, Long endTime) {

        // Loads the strategy and cron of an enabled rule from the cache only, throws if none is
        // found, and hands the strategy as a JSON string to DateUtil.getAggDurationMs.
        List<String> properties = new ArrayList<>(Arrays.asList("exec_strategy", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }
        Map<String, Object> ruleMap = rules.get(0);
        String execStrategyStr = null;
        if (ruleMap.get("exec_strategy") instanceof String) {
            execStrategyStr = (String) ruleMap.get("exec_strategy").toString();
        } else {
            execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
        }
        return DateUtil.getAggDurationMs(rs, endTime, execStrategyStr, (String) ruleMap.get("cron"));
    }

    /**
     * Length in ms of the aggregation window that starts at currAggStartTime. It looks up the
     * cache model, then the database, and throws if the enabled rule is in neither.
     */
    public Long getLastAggDurationMs(RecordSet rs, String ruleId, Long currAggStartTime) {
        List<String> properties = new ArrayList<>(Arrays.asList("exec_strategy", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            rules = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
        }
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }
        Map<String, Object> ruleMap = rules.get(0);
        String cron = (String) ruleMap.get("cron");
        // A non-blank cron takes priority over exec_strategy, and the duration comes from
        // iiot_cron_utils measured from currAggStartTime.
        if (!Objects.isNull(cron) && StringUtils.isNotBlank(cron)) {
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron, currAggStartTime);
            return nextExecutionTime.toMillis();
        } else {
            String execStrategyStr = null;
            if (ruleMap.get("exec_strategy") instanceof String) {
                execStrategyStr = (String) ruleMap.get("exec_strategy").toString();
            } else {
                execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
            }
            RuleExecStrategy ruleExecStrategy = JSONObject.parseObject(execStrategyStr, RuleExecStrategy.class);
            String exec_time_rule = ruleExecStrategy.exec_time_rule;
            String exec_time_frequency = ruleExecStrategy.exec_time_frequency;
            Integer exec_time_count = ruleExecStrategy.exec_time_count;
            String exec_time_unit = ruleExecStrategy.exec_time_unit;
            String exec_time_repetition_frequency = ruleExecStrategy.exec_time_repetition_frequency;
            Integer exec_time_day_of_week = ruleExecStrategy.exec_time_day_of_week;
            Integer exec_time_day_of_month = ruleExecStrategy.exec_time_day_of_month;
            String exec_time_of_day = ruleExecStrategy.exec_time_of_day;
            // Fixed table. For example, custom 5 "m" gives 300000 and custom 2 "h" gives 7200000,
            // "15m" gives 900000 and "1d" gives 86400000. A custom unit other than "m" or "h"
            // falls through to 0.
            if ("frequency".equals(exec_time_rule)) { // 间隔
                if ("custom".equals(exec_time_frequency)) {
                    if ("m".equals(exec_time_unit)) {
                        return exec_time_count * 60 * 1000L;
                    } else if ("h".equals(exec_time_unit)) {
                        return exec_time_count * 60 * 60 * 1000L;
                    }
                } else {
                    if ("1m".equals(exec_time_frequency)) {
                        return 60 * 1000L;
                    } else if ("15m".equals(exec_time_frequency)) {
                        return 15 * 60 * 1000L;
                    } else if ("30m".equals(exec_time_frequency)) {
                        return 30 * 60 * 1000L;
                    } else if ("1h".equals(exec_time_frequency)) {
                        return 60 * 60 * 1000L;
                    } else if ("1d".equals(exec_time_frequency)) {
                        return 24 * 60 * 60 * 1000L;
                    }
                }
            } else if ("cycle".equals(exec_time_rule)) { //周期
                if ("day".equals(exec_time_repetition_frequency)) {
                    return 24 * 60 * 60 * 1000L;
                } else if ("week".equals(exec_time_repetition_frequency)) {
                    return 7 * 24 * 60 * 60 * 1000L;
                } else if ("month".equals(exec_time_repetition_frequency)) {
                    // A monthly window is the real length of the month before currAggStartTime.
                    // For example, a start on the first day after a 28-day month gives 2419200000
                    // ms.
                    Date preEndTime = new Date(currAggStartTime);
                    Calendar calender = Calendar.getInstance();
                    calender.setTime(preEndTime);
                    calender.add(Calendar.MONTH, -1);
                    return currAggStartTime - calender.getTimeInMillis();
                }
            }
            // 0 means no rule or frequency matched.
            return 0L;
        }
    }

    /**
     * 获取聚合规则的第一次聚合开始时间
     */
    public Long getInitAggStartTime(RecordSet rs, String ruleId) {
        // Looks up the enabled rule in the cache model, then in the database, throws if it is in
        // neither, and delegates to getInitAggBeginTime.
        List<String> properties = new ArrayList<>(Arrays.asList("exec_strategy", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            rules = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
        }
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }
        Map<String, Object> ruleMap = rules.get(0);
        String cron = (String) ruleMap.get("cron");
        String execStrategyStr = null;
        if (ruleMap.get("exec_strategy") instanceof String) {
            execStrategyStr = (String) ruleMap.get("exec_strategy").toString();
        } else {
            execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
        }
        return getInitAggBeginTime(rs, cron, execStrategyStr);

    }

    /**
     * The cron path is used only when exec_time_rule is "cron" and a non-blank cron is given.
     * Otherwise the begin time comes from DateUtil.getInitAggBeginTime on the strategy.
     */
    public Long getInitAggBeginTime(RecordSet rs, String cron, String execStrategyStr) {
        RuleExecStrategy ruleExecStrategy = JSONObject.parseObject(execStrategyStr, RuleExecStrategy.class);
        if ("cron".equals(ruleExecStrategy.exec_time_rule) && !Objects.isNull(cron) && StringUtils.isNotBlank(cron)) {
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            return (Long) cronUtils.call("getLastExecutionTime", cron, null);
        }
        return DateUtil.getInitAggBeginTime(execStrategyStr);
    }

    /**
     * 根据规则id初始化聚合上下文
     */
    public void initAggContextById(RecordSet rs, String ruleId) {
        // Reads the enabled rule from the database, not the cache, and rebuilds its aggregation
        // context. A missing or disabled rule does nothing.
        List<String> properties = new ArrayList<>(Arrays.asList("id",
                "name",
                "condition",
                "condition_expression",
                "source",
                "condition_script",
                "main_program",
                "main_program_expression",
                "main_program_script",
                "execution_mode",
                "execution_times",
                "execution_duration",
                "execution_end",
                "execution_end_expression",
                "labels",
                "describe",
                "executed_times",
                "condition_judge",
                "execution_end_judge",
                "next_time",
                "condition_pre_result",
                "execution_end_pre_result",
                "start_execute_time",
                "end_execute_time", "execution_end", "exec_strategy", "dest_store", "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine").search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")), properties, 1, 0, "");
        if (rules != null && rules.size() > 0) {
            addInitAggContext(rs, rules.get(0));
        }
    }

    /**
     * Reads, merges and rewrites the whole context. The write goes through
     * rs.call("addRuleContext"), so it uses whatever addRuleContext the model provides.
     */
    @SDK.MethodService
    public Boolean updateRuleContext(RecordSet rs, String ruleId, Map<String, Object> values) {
        Map<String, Object> ruleContext = getRuleContext(rs, ruleId);
        ruleContext.putAll(values);
        rs.call("addRuleContext", ruleId, JSONObject.toJSONString(ruleContext));
        return true;
    }

    /**
     * Decides whether the rule should stop: first the end time, then the run limit of modes "1"
     * and "2", then execution_end. A result of true makes execRuleByTimer mark the rule ended.
     */
    private RuleScriptResult endConditionHandler(RecordSet rs, Map<String, Object> ruleItem) {
        RuleScriptResult ruleScriptResult = new RuleScriptResult();
        String execution_end = (String) ruleItem.get("execution_end"); //结束执行
        Integer executedTimes = 0;
        if (ruleItem.get("executed_times") != null && !"".equals(ruleItem.get("executed_times").toString())) {
            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
        }
        // A past end_execute_time ends the rule whatever its mode or count.
        if (ruleItem.get("end_execute_time") != null && StringUtils.isNotBlank(ruleItem.get("end_execute_time").toString())) {
            Long endExecuteTime = DateUtil.getTime(ruleItem.get("end_execute_time"));
            long currTime = System.currentTimeMillis();
            if (endExecuteTime < currTime) {
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        }
        //情况1：执行模式中的执行次数限制
        String executionMode = (String) ruleItem.get("execution_mode"); //执行模式
        // Example: mode "2" with execution_times 3 and executed_times 3 ends here, and mode "1"
        // ends after one counted run.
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

        // 情况2：执行脚本的判断
        if ("1".equals(execution_end)) { //无条件
            // No end condition, so only the time and count checks above can stop the rule.
            ruleScriptResult.result = false;
            return ruleScriptResult;
        } else if ("2".equals(execution_end)) {//表达式脚本
            String executionEndExpression = (String) ruleItem.get("execution_end_expression");
            try {
                String executionEndJudge = (String) ruleItem.get("execution_end_judge");
                Boolean scriptResult = (Boolean) rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams", executionEndExpression);
                if (scriptResult != null) {
                    // The end script must return a Boolean. null counts as not ended, and any
                    // other type fails the cast and is handled like an exception.
                    if ("1".equals(executionEndJudge)) {
                        ruleScriptResult.result = scriptResult;
                        return ruleScriptResult;
                    } else if ("2".equals(executionEndJudge)) {
                        ruleScriptResult.result = !scriptResult;
                        return ruleScriptResult;
                    } else { //值变化
                        // The current result is always kept in expressionResult for
                        // execModeHandler to store. The rule ends only when a stored previous
                        // result exists and differs, so the first run never ends it.
                        String executionEndPreResult = (String) ruleItem.get("execution_end_pre_result");
                        ruleScriptResult.expressionResult = scriptResult.toString();
                        if (executionEndPreResult != null && !executionEndPreResult.equals(scriptResult.toString())) { //值发生了变化
                            ruleScriptResult.result = true;
                            return ruleScriptResult;
                        } else {
                            ruleScriptResult.result = false;
                            return ruleScriptResult;
                        }
                    }
                } else {
                    ruleScriptResult.result = false;
                    return ruleScriptResult;
                }
            } catch (Exception e) {
                logger.error("规则引擎:{}，的结束条件执行异常：{}", ruleItem.get("id"), executionEndExpression, e);
            }
        }
        // Reached when execution_end is neither "1" nor "2", or when the end script throws, so
        // both cases end the rule.
        ruleScriptResult.result = true;
        return ruleScriptResult;
    }

    /**
     * Evaluates the precondition and returns the result in RuleScriptResult.result. Every parse,
     * lookup or script failure gives false, so the main program is skipped but execModeHandler
     * still reschedules the rule.
     */
    private RuleScriptResult ruleExecConditionHandler(RecordSet rs, Map<String, Object> ruleItem) {
        RuleScriptResult ruleScriptResult = new RuleScriptResult();
        String condition = (String) ruleItem.get("condition"); //前置条件
        String ruleId = (String) ruleItem.get("id");
        if ("1".equals(condition)) { //无条件
            ruleScriptResult.result = true;
            return ruleScriptResult;
        } else if ("2".equals(condition)) {//表达式脚本
            String condition_expression = (String) ruleItem.get("condition_expression");
            try {
                String conditionJudge = (String) ruleItem.get("condition_judge");
                Object scriptResult = rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams", condition_expression);
                if (scriptResult != null) {
                    if ("1".equals(conditionJudge)) {
                        // The result is read through its text, so only "true" in any letter case
                        // counts as true and other values are false.
                        ruleScriptResult.result = Boolean.valueOf(scriptResult.toString());
                        return ruleScriptResult;
                    } else if ("2".equals(conditionJudge)) {
                        Boolean scriptResultBoolean = Boolean.valueOf(scriptResult.toString());
                        ruleScriptResult.result = !scriptResultBoolean;
                        return ruleScriptResult;
                    } else { //值变化
                        // Same rule as the end condition: it is met only when a stored previous
                        // result exists and differs from the current one.
                        String conditionPreResult = (String) ruleItem.get("condition_pre_result");
                        if (conditionPreResult != null && !conditionPreResult.equals(scriptResult.toString())) { //值发生了变化
                            ruleScriptResult.result = true;
                        } else {
                            ruleScriptResult.result = false;
                        }
                        ruleScriptResult.expressionResult = scriptResult.toString();
                        return ruleScriptResult;
                    }
                } else {
                    ruleScriptResult.result = false;
                    return ruleScriptResult;
                }
            } catch (Exception e) {
                // A failing expression means not met.
                logger.error("规则引擎:{}，的前置条件执行异常：{}", ruleItem.get("id"), condition_expression);
                ruleScriptResult.result = false;
                return ruleScriptResult;
            }
        } else if ("3".equals(condition)) {
            Filter conditionScriptList = null;
            try {
                // The list is turned into JSON and parsed with Filter.parse, so any structure
                // Filter cannot read gives false.
                String conditionScript = JSON.toJSONString(ruleItem.get("condition_script"));
                conditionScriptList = Filter.parse(conditionScript);
            } catch (Exception e) {
                logger.error("规则引擎[{}]的前置条件脚本数据异常，无法按波兰表达式解析,脚本：{}", ruleId, ruleItem.get("condition_script"));
                ruleScriptResult.result = false;
                return ruleScriptResult;
            }
            //条件脚本和辅助计算成波兰表达式列表
            List<Object> polandExpression = new ArrayList<>();
            // Builds a list of "&"/"|" strings and Boolean program results in Filter's order.
            // Items of other kinds are left out.
            for (Object conditionItem : conditionScriptList) {
                if (conditionItem instanceof String && ("&".equals(conditionItem) || "|".equals(conditionItem))) {
                    polandExpression.add(conditionItem);
                } else if (conditionItem instanceof Filter.FilterOp) {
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
                    // Each operand names a user program by id, which must exist and be enabled in
                    // iiot_program_user_program, otherwise the whole precondition is false.
                    String programId = (String) programMap.get("value");
                    Filter filter = Filter.equal("id", programId).and(Filter.equal("is_enable", "1"));
                    List<Map<String, Object>> userProgramList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program").call("search", filter, Arrays.asList("id", "content"), 1, 0, null);

                    if (userProgramList == null || userProgramList.size() == 0) {
                        logger.error("规则引擎：{}运行前置条件异常，用户编程id{}找不到或已停用", ruleItem.get("id"), programId);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }
                    Map<String, Object> userProgram = userProgramList.get(0);
                    try {
                        // The program must return a Boolean. A thrown error or a failed cast gives
                        // false for the whole precondition.
                        Boolean execResult = (Boolean) rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams", userProgram.get("content"));
                        polandExpression.add(execResult);
                    } catch (Exception e) {
                        logger.error("规则引擎：{}运行前置条件异常，用户编程id{},内容：{}", ruleItem.get("id"), userProgram.get("id"), userProgram.get("content"), e);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }
                }
            }
            // PolandExpressionUtils.getResult combines the operators and Boolean results into the
            // final answer.
            ruleScriptResult.result = PolandExpressionUtils.getResult(polandExpression);
            return ruleScriptResult;
        }
        // A condition other than "1", "2" or "3", including null, counts as met.
        ruleScriptResult.result = true;
        return ruleScriptResult;
    }


    /**
     * Passes the rule's Redis context to the main program as its system parameters.
     */
    private void mainProgramHandlerWithContext(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> ruleContext) {
        mainProgramHandler(rs, ruleItem, ruleContext);
    }


    /**
     * Builds the first aggregation window for a rule, stores it in the Redis context with the
     * entity ids, and sets next_time to the window end plus a delay that depends on the next
     * window's length.
     */
    private void addInitAggContext(RecordSet rs, Map<String, Object> ruleItem) {
        Map<String, Object> ruleContext = getRuleContext(rs, ruleItem.get("id").toString());
        String execStrategy = null;
        if (ruleItem.get("exec_strategy") instanceof String) {
            execStrategy = ruleItem.get("exec_strategy").toString();
        } else {
            execStrategy = JSONObject.toJSONString(ruleItem.get("exec_strategy"));
        }
        String cronString = (String) ruleItem.get("cron");
        Long aggBeginTime = getInitAggBeginTime(rs, cronString, execStrategy);
        // Each window length comes from DateUtil.getAggDurationMs measured from its own start. For
        // example, begin 0 with a 3600000 ms window gives end 3600000, and the next length is
        // measured from 3600000.
        Long aggEndTime = aggBeginTime + DateUtil.getAggDurationMs(rs, aggBeginTime, execStrategy, cronString);
        Long aggNextDuration = DateUtil.getAggDurationMs(rs, aggEndTime, execStrategy, cronString);

        String ruleEngineId = ruleItem.get("id").toString();
        // Only the first aggregation rule linked to this rule engine id is used. With none,
        // nothing is written to the context.
        List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>) rs.getMeta().get("iiot_aggregation_rule").call("searchOrigin", Filter.equal("rule_engine_id", ruleEngineId), Arrays.asList("model_id", "entity_id", "aggregation_rule_id", "auto_exec"), 1, 0, null);

        if (aggRuleList == null || aggRuleList.size() == 0) {
            return;
        }


        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        Boolean autoExec = (Boolean) aggRuleItem.get("auto_exec");
        // auto_exec must be non-null. When true, the entity list is replaced with the currently
        // enabled entity ids.
        if (autoExec) {
            List<String> entityIds = (List<String>) rs.getMeta().get("iiot_aggregation_rule").call("getEnableEntityId", aggRuleItem.get("model_id"), aggRuleItem.get("entity_id"), aggRuleItem.get("aggregation_rule_id"));
            ruleContext.put("entityIds", entityIds);
        }
        // After this step aggStartTime, aggEndTime and aggNextDuration always hold the computed
        // values. The check only avoids rewriting values that are already equal.
        if (!ruleContext.containsKey("aggNextDuration") || !aggNextDuration.equals(ruleContext.get("aggNextDuration")) || !aggBeginTime.equals(ruleContext.get("aggStartTime")) || !aggEndTime.equals(ruleContext.get("aggEndTime"))) {
            ruleContext.put("aggStartTime", aggBeginTime);
            ruleContext.put("aggEndTime", aggEndTime);
            ruleContext.put("aggNextDuration", aggNextDuration);
        }

        // The context is written before next_time is merged in, because addRuleContextMap reads
        // the stored context back and would otherwise lose the window.
        addRuleContext(rs, ruleItem.get("id").toString(), JSONObject.toJSONString(ruleContext));

        // For example, a next window of 3600000 ms gets a 1-hour delay, so with aggEndTime 3600000
        // the next_time is 7200000.
        Long aggExecDelayDuration = getAggExecDelayDuration(rs, aggNextDuration);
        Long aggExecNextTime = aggEndTime + aggExecDelayDuration;
        String nextTime = DateUtil.formatDateMilliSecond(aggExecNextTime);
        Map<String, Object> updateItem = new HashMap<>();
        updateItem.put("next_time", nextTime);
        addRuleContextMap(rs, ruleItem.get("id").toString(), updateItem);
    }

    /**
     * Runs the main program as expression or user programs. executedTimes here is the stored count
     * plus one and is used only in queue messages, while the counter itself is kept by
     * execModeHandler.
     */
    private void mainProgramHandler(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> sysParams) {
        String mainProgram = (String) ruleItem.get("main_program");

        String ruleId = (String) ruleItem.get("id");
        String trigger_type = (String) ruleItem.get("trigger_type");
        Boolean isTimer = true;
        // Rules with no trigger_type count as timer rules, and only timer runs send an
        // execute_times value.
        if (trigger_type != null && !"timer".equals(trigger_type)) {
            isTimer = false;
        }
        Integer executedTimes = 0;
        if (ruleItem.get("executed_times") != null) {
            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
            // A count at Integer.MAX_VALUE restarts: 2147483647 becomes 0 and then 1 after the
            // increment.
            if (executedTimes >= Integer.MAX_VALUE) { //当达到int的上限的时候将次数归0
                executedTimes = 0;
            }
        }
        executedTimes++;
        Date now = new Date();
        // The expression is evaluated with sysParams, and its result is not stored or returned by
        // this method.
        if ("1".equals(mainProgram)) {
            String mainProgramExpression = (String) ruleItem.get("main_program_expression");
            Object result = rs.getMeta().get("iiot_program_script_processor").call("execScript", mainProgramExpression, sysParams);
            Map<String, Object> message = new HashMap<>();
            message.put("rule_id", ruleId);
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
            if (ruleItem.get("main_program_script") == null) {
                return;
            }
            String mainProgramScript = ruleItem.get("main_program_script").toString();
            if (StringUtils.isBlank(mainProgramScript)) {
                return;
            }
            // main_program_script must be a JSON array of objects with "value" ids. Blank or
            // unreadable scripts end the run with an error log.
            List<String> programIds = getProgramIdOfMainProgram(mainProgramScript);
            if (programIds == null || programIds.size() == 0) {
                logger.error("规则引擎" + ruleId + "的主程序脚本部分数据异常，无法解析到脚本id, 主程序脚本:{}", mainProgramScript);
                return;
            }
            Filter filter = Filter.in("id", programIds).and(Filter.equal("is_enable", "1"));
            // Programs are looked up in the cache model and only enabled ones are used. Every
            // listed program that is found gets a message.
            List<Map<String, Object>> userProgramList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program_cache").call("search", filter, Arrays.asList("id", "content", "queue"), 0, 0, null);

            if (userProgramList == null || userProgramList.size() == 0) {
                logger.error("规则引擎：{}运行主程序异常，用户编程id：{}找不到或已停用", ruleItem.get("id"), Arrays.asList(programIds));
                return;
            }
            for (Map<String, Object> program : userProgramList) {
                Map<String, Object> programMessage = new HashMap<>();
                programMessage.put("rule_id", ruleId);
                programMessage.put("program_id", program.get("id"));
                if (isTimer) {
                    programMessage.put("execute_times", executedTimes);
                }
                programMessage.put("create_time", DateUtil.formatDateMilliSecond(now));
                // Each message goes to the queue named by the program's own "queue" field.
                rs.getMeta().get("iiot_program_queue").call("pushMessage", program.get("queue"), programMessage);
            }
            List<String> existProgramIds = userProgramList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            // Ids that were listed but are not found or not enabled are logged together after the
            // found ones were queued.
            List<String> notExistProgramIds = programIds.stream().filter(programId -> {
                return !existProgramIds.contains(programId);
            }).collect(Collectors.toList());
            if (notExistProgramIds != null && notExistProgramIds.size() > 0) {
                logger.error("规则引擎：{}运行主程序异常，部分用户编程id：{}找不到或已停用", ruleItem.get("id"), notExistProgramIds);
            }
        }
    }

    /**
     * Updates the counters, decides between continuing and ending, and records the outcome. A
     * continuing rule gets a new next_time and task, and its state goes only into the Redis
     * context. An ending rule is also written to the database through update.
     */
    private void execModeHandler(RecordSet rs, Map<String, Object> ruleItem, RuleScriptResult conditionResult, RuleScriptResult endConditionResult) {

        Map<String, Object> updateItem = new HashMap<>();
        String ruleId = (String) ruleItem.get("id");
        Integer executedTimes = 0;
        if (ruleItem.get("executed_times") != null && StringUtils.isNotBlank(ruleItem.get("executed_times").toString())) {
            executedTimes = Integer.parseInt(ruleItem.get("executed_times").toString());
        }
        if (executedTimes == null) {
            executedTimes = 0;
        }
        // Only runs whose precondition held are counted.
        if (conditionResult.result) { //条件满足一定次数
            executedTimes++;
            updateItem.put("executed_times", executedTimes);
        }

        //计算是否还需要提交
        Boolean submitFlag = needSubmitTaskScheduler(rs, ruleItem, executedTimes);
        //下次执行 1.更新下次执行的时间 2.提交执行时间轮
        if (submitFlag) {
            // A null next time, from a cron with no next execution or a missing
            // execution_duration, stores no next_time and submits no task, though the status stays
            // "executing".
            String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
            if (nextTimeStr != null) {
                updateItem.put("next_time", nextTimeStr);
                // getRuleDelayTime computes the next time again from the same item, so the delay
                // matches the next_time stored above.
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
            }
        }

        if (submitFlag) {
            //执行状态更新
            updateItem.put("execution_status", "executing");
            if (endConditionResult.expressionResult != null) {
                updateItem.put("execution_end_pre_result", endConditionResult.expressionResult);
            }
            logger.debug("规则引擎，{}执行完毕，下次执行时间：{}", ruleId, updateItem.get("next_time"));
        } else {
            //结束执行
            updateItem.put("execution_status", "end");
            // Only ending is written to the database, going through update, whose "timer" branch
            // skips next_time for an "end" status.
            rs.browse(ruleId).call("update", updateItem);
        }
        // The counters, next_time and status always go to the Redis context, which execRuleByTimer
        // lays over the database row on the next run.
        addRuleContextMap(rs, ruleId, updateItem);
    }

    /**
     * 从主程序脚本包含的内容中读取程序id
     */
    private List<String> getProgramIdOfMainProgram(String mainProgramScript) {
        // Returns the "value" entry of each array element as text. Blank or unreadable input gives
        // an empty list, and the parse failure is logged.
        if (StringUtils.isBlank(mainProgramScript)) {
            return new ArrayList<>();
        }
        try {
            //格式：[{"value":"7d1bf7e9-f081-4ff1-900f-7bed05defecb"}]
            List<Map> maps = JSONObject.parseArray(mainProgramScript, Map.class);
            return maps.stream().map(bean -> bean.get("value").toString()).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("主程序脚本数据有误，无法正确解析: {}", mainProgramScript);
        }
        return new ArrayList<>();
    }

    /**
     * Called once after each main program run. This implementation only writes a debug log.
     */
    public void notice(RecordSet rs, Map<String, Object> values) {
        logger.debug("规则引擎服务，运行主程序通知:{}, ", values);
    }

    /**
     * Reads the rule's JSON from the Redis hash iiot:data:rulecontext. A missing, blank or
     * unreadable entry gives a new empty HashMap, so callers never get null and may change the
     * map.
     */
    @SDK.MethodService(description = "规则引擎上下文")
    public Map<String, Object> getRuleContext(RecordSet rs, String ruleEngineId) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String ruleContext = (String) redis.call("hget", "iiot:data:rulecontext", ruleEngineId);
        if (StringUtils.isNotBlank(ruleContext)) {
            try {
                Map<String, Object> ruleContextMap = JSON.parseObject(ruleContext, Map.class);
                return ruleContextMap;
            } catch (Exception e) {
                logger.error("规则引擎，上下文转化Map异常，规则引擎id:{},规则引擎内容：{}", ruleEngineId, ruleContext);
            }
        }
        return new HashMap<>();
    }

    /**
     * Replaces the rule's whole context with the given JSON string. Other callers build that
     * string from a full read-modify-write.
     */
    public void addRuleContext(RecordSet rs, String ruleEngineId, String value) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, value);
    }

    /**
     * Sets one key while keeping the rest of the context, by reading, changing and writing the
     * whole JSON.
     */
    @SDK.MethodService
    public void addRuleContextField(RecordSet rs, String ruleEngineId, String key, Object value) {
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        ruleContext.put(key, value);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
    }

    /**
     * A blank id or an empty or null map does nothing. Otherwise the entries are merged over the
     * stored context and the whole context is written back.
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
     * Adds ids to the context's entity list and removes duplicates, keeping first-seen order. For
     * example, [a,b] plus [b,c] gives [a,b,c].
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
     * All given rule ids are removed from the context hash in one hdel call, and an empty list
     * skips the call.
     */
    public void removeRuleContext(RecordSet rs, List<String> ruleEngineIds) {
        if (ruleEngineIds.isEmpty()) {
            return;
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hdel", "iiot:data:rulecontext", ruleEngineIds);
    }

    /**
     * 获取聚合执行的延迟执行时间
     *
     * @param execDuration 聚合执行时长(ms)
     */
    public Long getAggExecDelayDuration(RecordSet rs, Long execDuration) {
        // Delay before an aggregation run, based on window length: under 10 minutes gives 2
        // minutes, under 1 hour gives 5 minutes, under 1 day gives 1 hour, and longer gives 2
        // hours. For example, 900000 ms gives 300000 ms.
        if (execDuration < 1000 * 60 * 10) { //10分钟以下 延后2分钟执行
            return 1000 * 60 * 2L;
        } else if (execDuration < 1000 * 60 * 60) { // 1小时以下 延后5分钟执行
            return 1000 * 60 * 5L;
        } else if (execDuration < 1000 * 60 * 60 * 24) { //一天以下，延后1小时执行
            return 1000 * 60 * 60L;
        } else { //周或者月聚合 延后2小时执行
            return 1000 * 60 * 60 * 2L;
        }
    }

    /**
     * Removes every occurrence of the given ids. The context is written only when an entity list
     * exists and is not empty.
     */
    public void removeAggRuleContextEntityId(RecordSet rs, String ruleEngineId, List<String> entityIds) {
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

    /**
     * Runs the full timer path with only the rule id, including the host check and the next_time
     * wait, so a rule whose next_time is still ahead is just resubmitted.
     */
    @SDK.MethodService(description = "测试规则引擎执行的脚本")
    public RecordSet testExecRule(RecordSet rs, String ruleId) throws UnknownHostException {
        Map<String, Object> params = new HashMap<>();
        params.put("ruleId", ruleId);
        return execRuleByTimer(rs, params);
    }

    /**
     * Writes next_time only into the Redis context, which takes precedence over the stored column
     * on the next timer run.
     */
    public void updateNextExecTime(RecordSet rs, String ruleId, String nextTimeStr) {
        Map<String, Object> newValue = new HashMap<>();
        newValue.put("next_time", nextTimeStr);
        addRuleContextMap(rs, ruleId, newValue);
    }

    /**
     * Runs the subscription path with a test message and returns a fixed text. Errors propagate to
     * the caller.
     */
    @SDK.MethodService(description = "测试mqtt触发的规则引擎执行脚本")
    public String testExecTrigger(RecordSet rs, String msg, String ruleId) {
        this.execRuleBySubscribe(rs, ruleId, msg);
        return "执行完毕";
    }

    /**
     * Sets source to "ruleengine" on every record whose source is null or empty, with one update
     * per record so each goes through the model's update.
     */
    @SDK.MethodService(description = "修复规则引擎来源为null的数据")
    public String fixRuleEngineSource(RecordSet rs) {
        List<Map<String, Object>> ruleEngineList = rs.search(Filter.equalNull("source").or(Filter.equal("source", "")), Arrays.asList("id"), 10000000, 0, null);
        if (ruleEngineList != null && ruleEngineList.size() > 0) {
            Map<String, Object> updateValue = new HashMap<>();
            updateValue.put("source", "ruleengine");
            for (Map<String, Object> ruleItem : ruleEngineList) {
                String id = ruleItem.get("id").toString();
                rs.browse(id).update(updateValue);
            }
        }
        return "执行完毕";
    }

    /**
     * Returns the next run time as formatted text, or null when none can be computed. Cron rules
     * use iiot_cron_utils, aggregation rules use their strategy, and all others step next_time
     * forward by execution_duration.
     */
    private String getRuleNextExecTime(RecordSet rs, Map<String, Object> ruleItem) {
        Long nextTime = DateUtil.getTime(ruleItem.get("next_time"));
        if (nextTime == 0) { //不传为立即执行
            nextTime = System.currentTimeMillis();
        }
        String executionMode = (String) ruleItem.get("execution_mode");
        if (StringUtils.isBlank(executionMode)) {
            // If the item has no mode, the current record's stored mode is used.
            executionMode = rs.getStr("execution_mode");
        }
        // 4:如果是cron 表达式的执行模式
        if ("4".equals(executionMode)) {
            // In cron mode the stored next_time is ignored, and the time is worked out from the
            // current time or from a future start_execute_time.
            String cron = (String) ruleItem.get("cron");
            if (StringUtils.isBlank(cron)) {
                logger.error("规则引擎-->getRuleNextExecTime当前配置执行模式为cron，cron表达式不能为空");
                return null;
            }
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron, null);
            if (!Objects.isNull(nextExecutionTime)) {
                Long startExecuteTime = DateUtil.getTime(ruleItem.get("start_execute_time"));
                Long currTime = System.currentTimeMillis();

                // 传入的开始时间为大于当前时间的
                if (currTime < startExecuteTime) {
                    // With a start still ahead, the next cron time is measured from the start, so
                    // the first run follows start_execute_time.
                    Duration startDuration = (Duration) cronUtils.call("getNextExecutionDuration", cron, startExecuteTime);
                    return Objects.isNull(startDuration) ? null : DateUtil.formatDateMilliSecond(startExecuteTime + startDuration.toMillis());
                }

                Long next = System.currentTimeMillis() + nextExecutionTime.toMillis();
                return DateUtil.formatDateMilliSecond(next);
            } else {
                logger.warn("规则引擎-->getRuleNextExecTime执行Cron异常，cron：{} 不存在下次执行时间", cron);
                return null;
            }
        } else if ("aggregation".equals(ruleItem.get("source")) && ruleItem.get("exec_strategy") != null) { //聚合的情况需要特殊处理
            String execStrategyStr = null;
            if (ruleItem.get("exec_strategy") instanceof String) {
                execStrategyStr = (String) ruleItem.get("exec_strategy").toString();
            } else {
                execStrategyStr = JSONObject.toJSONString(ruleItem.get("exec_strategy"));
            }
            // The aggregation next time comes from DateUtil.getAggNextExecTime, starting at the
            // stored next_time or, when none is stored, the current time.
            Long aggExecNextTime = DateUtil.getAggNextExecTime(rs, nextTime, execStrategyStr);
            return DateUtil.formatDateMilliSecond(aggExecNextTime);
        } else {
            // Without execution_duration no interval time can be computed, so null is returned.
            if (!ruleItem.containsKey("execution_duration")) {
                return null;
            }
            Integer executionDuration = Integer.valueOf(ruleItem.get("execution_duration").toString());
            Long startExecuteTime = DateUtil.getTime(ruleItem.get("start_execute_time"));
            long currTime = System.currentTimeMillis();
            // Steps until neither the start nor the current time is still ahead. For example, next
            // 1000, start 0, now 3500 and duration 1000 give 4000.
            while (nextTime < startExecuteTime || nextTime < currTime) {
                nextTime += executionDuration;
            }
            return DateUtil.formatDateMilliSecond(nextTime);
        }
    }

    /**
     * Computes the next time again and turns the gap to now into a scheduler delay with
     * DateUtil.getDelayTime.
     */
    private Long getRuleDelayTime(RecordSet rs, Map<String, Object> ruleItem) {
        String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
        Long nextTime = DateUtil.getTime(nextTimeStr);
        long currTime = System.currentTimeMillis();
        return DateUtil.getDelayTime(nextTime - currTime);
    }


    /**
     * Throws an AppException naming the first published or draft dataflow bound to any rule in rs.
     * The check is skipped when the dataflow model is not available.
     */
    public void checkFlowBind(RecordSet rs, String preMsg) {
        RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
        if (flowRs != null && flowRs.getModel() != null) {
            Filter filter = Filter.in("rule_engine_id", rs.getIds());
            List<Map<String, Object>> dataflowList = flowRs.search(filter, Arrays.asList("name", "rule_engine_id"), 1, 0, null);
            if (dataflowList.size() > 0) {
                throw new AppException(preMsg + "失败,该规则引擎已被连接流\"" + dataflowList.get(0).get("name") + "\"绑定");
            }

            RecordSet flowDraftRs = rs.getMeta().get("iiot_dataflow_draft");
            dataflowList = flowDraftRs.search(filter, Arrays.asList("name", "rule_engine_id"), 1, 0, null);
            if (dataflowList.size() > 0) {
                throw new AppException(preMsg + "失败,该规则引擎已被连接流\"" + dataflowList.get(0).get("name") + "\"绑定");
            }
        }
    }

}
