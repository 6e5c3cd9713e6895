/*
 * Defines the rule engine model: a schema of rule properties plus services that save, start, stop,
 * delete and run rules. Writes validate cron text, turn exec_strategy and dest_store into JSON
 * strings, commit, then cancel and resubmit one-shot scheduler tasks and publish add, update,
 * delete, start, stop and low-code messages on the Redis channel iiot:queue:data:ruleengine.
 * Per-rule runtime state (run count, next_time, status, aggregation window) lives as JSON in the
 * Redis hash iiot:data:rulecontext and is merged over table rows. A timer tick runs
 * execRuleByTimer, which checks the end condition and the precondition, runs the main program,
 * then lets execModeHandler count the run and reschedule.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dto.RuleExecStrategy;
import com.lanrilor.iiot.apps.ruleengine.common.dto.RuleScriptResult;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumFinalFailExecuteStrategy;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeExecutionEnd;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeExecutionMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodeMainProgram;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHighCodePreCondition;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuntimeStatus;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumVersionStatus;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.AggModelUtil;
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
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

/**
 * 规则引擎
 * 用户直接输入一个表达式，或者界面编辑生成一个表达式，规则引擎按照指定的执行频次定时自动调用用户编写的表达式
 */
@SDK.Model(name = "iiot_ruleengine", type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "规则引擎", displayFormat = "{name}")
public class RuleEngine extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngine.class);

    /**
     * Value type bound to main_program_script through Property.Object. When the main program runs,
     * getProgramIdOfMainProgram reads the stored script as a JSON array and takes each element's
     * value entry as a user program id, so a single object in this shape is not what that parser
     * expects to find.
     */
    public static class MainProgramDefine {
        public String value;
    }

    //基本信息
    static Property name =
            Property.String()
                    .displayName("规则名称")
                    .length(128)
                    .validationType("^[\\u4e00-\\u9fa5\\w]+$")
                    .isRequired()
                    .isDisplayForModel()
                    .tooltips("请输入名称");

    /**
     * Stored as text. search and searchWithNode parse it back into a list of lists of strings, and
     * createV2 and updateV2 reject a value that is missing, empty or not a list before anything is
     * saved.
     */
    static Property group_id = Property.List(String.class)
            .displayName("分组")
            .length(1024);
    /**
     * The codes "1" and "0" are compared as strings throughout the class. create and createV2
     * treat a missing value as enabled, while updateV2 saves a missing value as "0". The timer,
     * cache and aggregation lookups all filter on is_enable equal to "1", so a disabled rule drops
     * out of those paths.
     */
    static Property is_enable =
            Property.Enum()
                    .length(16)
                    .displayName("启用状态")
                    .isRequired()
                    .values(new HashMap<String, String>() {
                        {
                            put("1", "启用");
                            put("0", "停用");
                        }
                    })
                    .defaultValue("1");
    /**
     * Free text that search returns as stored; updateV2 copies it onto both the rule row and its
     * newest version row.
     */
    static Property labels =
            Property.Text()
                    .displayName("标签")
                    .length(2048);

    //描述
    static Property describe =
            Property.String()
                    .displayName("描述")
                    .length(500);

    //前置条件
    static Property condition =
            Property.Enum()
                    .length(16)
                    .displayName("前置条件")
                    .values(EnumHighCodePreCondition.toMap())
                    .defaultValue(EnumHighCodePreCondition.NONE.getCode());
    /**
     * Script run by ruleExecConditionHandler when condition is "2". It receives the run
     * parameters: null on a timer tick, the event parameters when the rule runs through
     * execRuleBySubscribe.
     */
    static Property condition_expression =
            Property.Text()
                    .displayName("前置条件的表达式");
    /**
     * Used when condition is "3". The stored list is serialised to JSON and read with
     * Filter.parse, and its "&" and "|" operators plus the Boolean results of the referenced user
     * programs form a Polish-notation expression.
     */
    static Property condition_script =
            Property.List()
                    .displayName("前置条件的脚本")
                    .length(500000);            //[{key: '脚本id', label: '脚本名字', value: '脚本id'}]
    /**
     * Read by ruleExecConditionHandler: "1" passes on a true result, "2" on a false result, and
     * any other code compares the result text with condition_pre_result and passes only when it
     * changed.
     */
    static Property condition_judge =
            Property.Enum()
                    .length(16)
                    .displayName("前置条件判断依据")
                    .values(new LinkedHashMap<String, String>() {
                        {
                            put("1", "真");
                            put("2", "假");
                            put("3", "值变化");
                        }
                    });
    /**
     * Previous text result of the condition expression, used only by value-change judging.
     * execModeHandler puts the new value into the Redis context while the rule keeps running, so
     * the timer path reads the context copy rather than this column.
     */
    static Property condition_pre_result =
            Property.Text()
                    .displayName("前置条件上次执行的结果")
                    .length(1000);

    //主程序
    static Property main_program =
            Property.Enum()
                    .length(16)
                    .displayName("主程序")
                    .values(EnumHighCodeMainProgram.toMap())
                    .defaultValue(EnumHighCodeMainProgram.EXPRESSION.getCode());
    /**
     * Evaluated through the script processor with the run parameters when main_program is "1";
     * mainProgramHandler turns its result into text, using an empty string for null.
     */
    static Property main_program_expression =
            Property.Text()
                    .displayName("主程序表达式");
    /**
     * Used when main_program is "2". Its text is parsed as a JSON array, and each element's value
     * is a user program id; blank text or no ids makes mainProgramHandler return without running
     * anything.
     */
    static Property main_program_script =
            Property.Object(MainProgramDefine.class)
                    .displayName("主程序脚本")
                    .length(500000);

    //执行模式
    static Property execution_mode =
            Property.Enum()
                    .length(16)
                    .displayName("执行模式")
                    .values(EnumHighCodeExecutionMode.toMap())
                    .defaultValue(EnumHighCodeExecutionMode.ONCE.getCode());
    /**
     * Limit for execution_mode "2". endConditionHandler ends the rule once executed_times reaches
     * it, and needSubmitTaskScheduler stops resubmitting at the same point. The 1 to 999999999
     * range is enforced by the property definition.
     */
    static Property execution_times =
            Property.Integer()
                    .displayName("执行次数")
                    .minValue(1)
                    .maxValue(999999999)
                    .defaultValue(1);
    /**
     * Fixed interval in milliseconds. getRuleNextExecTime and create step next_time forward by
     * whole multiples of it; create parses it with Integer.parseInt, and needSubmitAgain assumes
     * 1000 when it is missing.
     */
    static Property execution_duration =
            Property.Integer()
                    .displayName("执行间隔(ms)")
                    .minValue(500)              //最小设置为500ms
                    .maxValue(2147483000)
                    .defaultValue(1000);
    /**
     * endConditionHandler treats "1" as keep running and "2" as evaluate execution_end_expression;
     * any other code, including none, ends the rule once the run limits are not hit.
     */
    static Property execution_end =
            Property.Enum()
                    .length(16)
                    .displayName("结束执行")
                    .values(EnumHighCodeExecutionEnd.toMap())
                    .defaultValue(EnumHighCodeExecutionEnd.NONE.getCode());
    /**
     * Same codes as condition_judge, applied to the end expression: "1" ends on true, "2" ends on
     * false, "3" ends when the text result differs from execution_end_pre_result. Defaults to "1".
     */
    static Property execution_end_judge =
            Property.Enum()
                    .length(16)
                    .displayName("结束执行判断依据")
                    .values(new LinkedHashMap<String, String>() {
                        {
                            put("1", "真");
                            put("2", "假");
                            put("3", "值变化");
                        }
                    })
                    .defaultValue("1");
    /**
     * Run without any parameters by endConditionHandler when execution_end is "2"; its result is
     * cast to Boolean.
     */
    static Property execution_end_expression =
            Property.Text()
                    .displayName("结束执行的表达式");
    /**
     * Previous text result of the end expression for value-change judging. execModeHandler writes
     * the new value into the Redis context while the rule is still executing.
     */
    static Property execution_end_pre_result =
            Property.Text()
                    .displayName("结束执行表达式上次执行的结果")
                    .length(1000);
    //程序执行情况
    static Property executed_times =
            Property.Integer()                //已执行次数
                    .displayName("已执行的次数");
    /**
     * Runtime status code from EnumRuntimeStatus. The Redis context keeps its own copy, which
     * execRuleByTimer and startUsing merge over the table value before deciding anything.
     */
    static Property execution_status =
            Property.Enum()
                    .length(16)
                    .displayName("状态")
                    .isRequired()
                    .values(EnumRuntimeStatus.toMap())
                    .defaultValue(EnumRuntimeStatus.PENDING.getCode());
    /**
     * Validated through iiot_cron_utils on create and update. It drives the schedule when
     * execution_mode is "4", and the aggregation window when the strategy rule is "cron".
     */
    static Property cron =
            Property.String()
                    .displayName("Cron表达式");

    /**
     * Due time of the next timer run, with milliseconds. execRuleByTimer compares it with now and
     * resubmits for the remaining gap when the tick is early; the timer path reads the Redis
     * context copy first.
     */
    static Property next_time =
            Property.DateTime()
                    .dateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                    .length(3)
                    .displayName("下次执行的时间");

    //触发方式
    static Property trigger_type =
            Property.Enum()
                    .length(16)
                    .displayName("类型")
                    .values(new LinkedHashMap<String, String>() {
                        {
                            put("timer", "定时器");
                            put("subscribe", "数据订阅");
                            put("mqtt", "MQTT消费者");
                            put("rabbitmq", "RabbitMq消费者");
                        }
                    }).isDbIndex();
    static Property mqtt_forward_config_id =
            Property.String()
                    .displayName("同步配置");
    static Property rabbitmq_forward_config_id =
            Property.String()
                    .displayName("同步配置");
    //来源
    static Property source =
            Property.Enum()
                    .length(16)
                    .displayName("来源")
                    .values(new LinkedHashMap<String, String>() {
                        {
                            put("ruleengine", "ruleengine");
                            put("order", "order");
                            put("aggregation", "aggregation");
                            put("dataservice", "dataservice");
                        }
                    });
    //开始执行时间
    static Property start_execute_time =
            Property.DateTime()
                    .dateFormat("yyyy-MM-dd HH:mm:ss")
                    .displayName("开始执行时间");

    //结束执行时间
    static Property end_execute_time =
            Property.DateTime()
                    .dateFormat("yyyy-MM-dd HH:mm:ss")
                    .displayName("结束时间");

    /**
     * delete and deleteV2 read this flag and refuse the whole call, naming the rule, when any
     * selected row is marked as seed data.
     */
    static Property is_seed =
            Property.Boolean()
                    .displayName("是否种子任务")
                    .defaultValue(false);

    //工况订阅范围
    static Property subscribe_property =
            Property.List()
                    .displayName("工况订阅范围")
                    .length(100000);

    static Property subscribe_property_ext =
            Property.Map()
                    .displayName("工况订阅范围拓展信息")
                    .length(100000);

    //订阅触发方式
    static Property subscribe_trigger_type =
            Property.Enum()
                    .length(16)
                    .displayName("触发方式")
                    .values(new LinkedHashMap<String, String>() {
                        {
                            put("1", "模型任一属性有工况值上报即触发");
                            put("2", "订阅的任一属性有工况上报即触发");
                            put("3", "订阅的所有属性同时有工况上报即触发");
                        }
                    }).defaultValue("2");

    //工况触发延时
    static Property store_delay =
            Property.Boolean()
                    .displayName("时间窗口")
                    .defaultValue(false);
    static Property store_delay_duration =
            Property.Integer()
                    .displayName("触发时延(s)")
                    .minValue(1)
                    .maxValue(600)
                    .defaultValue(2);

    //执行策略
    static Property exec_strategy = Property.Map()
            .displayName("执行策略");

    //目标存储
    static Property dest_store = Property.Map()
            .displayName("目标存储");

    //当前版本ID
    static Property current_version_id =
            Property.String()
                    .length(64)
                    .displayName("当前版本ID");

    //配置类型
    static Property mode =
            Property.Enum()
                    .length(16)
                    .displayName("配置类型")
                    .values(EnumRuleEngineMode.toMap())
                    .defaultValue(EnumRuleEngineMode.PENDING.getCode());

    //失败重试次数
    static Property fail_attempt_cnt =
            Property.Integer()
                    .displayName("失败重试次数")
                    .defaultValue(0);

    //失败重试间隔
    static Property fail_attempt_interval =
            Property.Integer()
                    .displayName("失败重试间隔")
                    .defaultValue(0);

    //最终失败执行策略
    static Property final_fail_execute_strategy =
            Property.Enum()
                    .length(16)
                    .displayName("最终失败执行策略")
                    .values(EnumFinalFailExecuteStrategy.toMap())
                    .defaultValue(EnumFinalFailExecuteStrategy.STOP.getCode());

    //节点列表
    static Property nodes =
            Property.List(String.class)
                    .displayName("节点列表")
                    .length(1024);

    //高代码规则引擎缓存
    private static RecordSet RULE_ENGINE_CACHE_RS = null;

    //用户编程模型
    private static RecordSet PROGRAM_RS = null;

    //ruleId->serviceName
    private static Map<String, String> ruleId2ServiceNameMap = new HashMap<>();

    /**
     * Create runs in three phases. Every non-blank cron is validated before any row is touched, so
     * one bad expression rejects the whole batch. Each row is then normalised and the batch is
     * written and committed. Only after the commit, with real ids in hand, are enabled timer rules
     * scheduled and aggregation contexts built, and one add message lists every created id.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");

        // Rows with no cron key, a null cron or blank text skip validation; only non-blank strings
        // are sent to the cron utility.
        for(Map<String, Object> value: valuesList){
            if(!value.containsKey("cron")
                    || Objects.isNull(value.get("cron"))){
                continue;
            }
            String cronString = (String)value.get("cron");
            if(org.apache.commons.lang3.StringUtils.isBlank(cronString)){
                continue;
            }

            Boolean validateResult = (Boolean)cronUtils.call("validate",cronString);
            if(!validateResult){
                throw new AppException(String.format("cron表达式【%s】不正确，请修改",cronString));
            }
        }

        // Each row is normalised in place: exec_strategy and dest_store maps become JSON text,
        // timer rows get a status, a next_time and a start-time adjustment, and non-timer rows are
        // forced to execution mode "3".
        for (Map<String, Object> valueItem : valuesList) {
            if (valueItem.containsKey("exec_strategy")
                    && valueItem.get("exec_strategy") instanceof Map) {
                valueItem.put("exec_strategy", JSONObject.toJSONString(valueItem.get("exec_strategy")));
            }

            // 目标存储转为JSON字符串
            if (valueItem.containsKey("dest_store")
                    && valueItem.get("dest_store") instanceof Map) {
                valueItem.put("dest_store", JSONObject.toJSONString(valueItem.get("dest_store")));
            }

            if ("timer".equals(valueItem.get("trigger_type"))) {
                // An enabled timer is started below, so it is stored as executing, the status the
                // start resumes.
                if (valueItem.get("is_enable") == null || "1".equals(MapUtils.getString(valueItem, "is_enable"))) {
                    valueItem.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                }
                //没有指定下次执行时间时，计算下次执行时间
                if (!valueItem.containsKey("next_time")) {
                    // With no next_time given, the value is computed from now. In cron mode "4" a
                    // blank cron gives null here, and the row is stored with a null next_time.
                    String nextTimeStr = getRuleNextExecTime(rs, valueItem);
                    valueItem.put("next_time", nextTimeStr);
                }

                //处理需要指定开始时间的任务
                if (valueItem.containsKey("start_execute_time")) {
                    // Both times are turned into epoch milliseconds by DateUtil.getTime, so the
                    // loop below compares plain numbers.
                    long startExecuteTime = DateUtil.getTime(valueItem.get("start_execute_time"));
                    long nextTime = DateUtil.getTime(valueItem.get("next_time"));
                    // execution_duration must be present and numeric here; a missing value makes
                    // parseInt throw and the whole create fail.
                    int executionDuration = Integer.parseInt(MapUtils.getString(valueItem, "execution_duration"));

                    // The first run is pushed forward by whole intervals until it is not before
                    // start_execute_time. For example, next 09:00, start 09:00:02.5 and a 1000 ms
                    // interval give 09:00:03.
                    while (nextTime < startExecuteTime) {
                        nextTime += executionDuration;
                    }
                    String nextTimeStr = DateUtil.formatDateMilliSecond(new Date(nextTime));
                    valueItem.put("next_time", nextTimeStr);
                }
            } else {
                //非定时器的执行方式
                valueItem.put("execution_mode", "3");
            }

            //处理执行策略中的截止日期
            if (valueItem.get("exec_strategy") != null) {
                // exec_strategy was turned into a JSON string just above, so the cast to String
                // holds for map input.
                String execStrategy = (String) valueItem.get("exec_strategy");
                // Only exec_time_end is taken from the strategy. It becomes end_execute_time,
                // which endConditionHandler and getRuleExecuteStatus compare with the current time
                // to end the rule.
                Map<String, Object> execStrategyMap = JSONObject.parseObject(execStrategy, Map.class);
                if (execStrategyMap.get("exec_time_end") != null) {
                    valueItem.put("end_execute_time", DateUtil.toDate(MapUtils.getString(execStrategyMap, "exec_time_end")));
                }
            }
        }
        // The rows are committed before the generated ids are copied back, because scheduling and
        // the aggregation context below need real ids.
        RecordSet createResult = (RecordSet) rs.callSuper(RuleEngine.class, "create", valuesList);
        createResult.getMeta().flush();
        createResult.getMeta().commit();
        //把新建的id赋值进去，后续处理需要用到id
        String[] ids = createResult.getIds();
        // This relies on getIds returning ids in the same order as valuesList.
        for (int i = 0; i < valuesList.size(); i++) {
            Map<String, Object> valueItem = valuesList.get(i);
            valueItem.put("id", ids[i]);
        }

        //如果是启用的，则刷新定时器配置
        for (Map<String, Object> ruleItem : valuesList) {
            //未传is_enable时默认启用
            String isEnable = "1";
            // A missing is_enable counts as enabled here too, matching the status set earlier in
            // this method.
            if (ruleItem.get("is_enable") != null) {
                isEnable = MapUtils.getString(ruleItem, "is_enable");
            }
            if (!"1".equals(isEnable)) {
                continue;
            }
            String triggerType = MapUtils.getString(ruleItem, "trigger_type");
            // Timer rules are scheduled from the computed delay, the gap from now to the next
            // time. The scheduler's cancelRuleTask is called for the id before submitRuleTaskOnce,
            // so the new one-shot task follows any cancellation of an earlier one.
            if ("timer".equals(triggerType)) {
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                //先取消已有的定时任务
                rs.getMeta().get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleItem.get("id"));
                //更新定时器任务
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleItem.get("id"));
            }

            //如果是聚合的规则引擎，则初始化聚合上下文
            if ("aggregation".equals(ruleItem.get("source"))) {
                // Aggregation rules get their first window (aggStartTime, aggEndTime,
                // aggNextDuration) and next_time written into the Redis context, so the first
                // timer tick has a window to work on.
                addInitAggContext(rs, ruleItem);
            }
        }

        RecordSet redis = rs.getMeta().get("redis_utils");
        // Ids are read again from the create result, so the add message names every created row,
        // including disabled rules that were not scheduled.
        String idStr = org.apache.commons.lang.StringUtils.join(createResult.getIds(), ",");
        String message = String.format("add|%s", idStr);
        // Other instances learn about new rules through this Redis channel message "add|id1,id2".
        redis.call("publish", "iiot:queue:data:ruleengine", message);
        return createResult;
    }

    /**
     * 创建V2
     *
     * @param rs
     * @param valuesList
     * @return RecordSet
     */
    @SDK.MethodService(name = "createV2", description = "创建V2")
    public RecordSet createV2(RecordSet rs, List<Map<String, Object>> valuesList) {
        // createV2 checks the list, validates names and groups, fixes status and source, then
        // writes and commits. It does none of create's cron validation, JSON conversion,
        // scheduling, aggregation set-up or Redis messaging.
        if (CollectionUtils.isEmpty(valuesList)) {
            throw new AppException("参数【valuesList】属于必填项");
        }

        // The whole list is validated first, so one bad element rejects the batch before anything
        // is saved.
        checkBaseParameters(valuesList);

        for (Map<String, Object> values : valuesList) {
            // A missing is_enable defaults to enabled. Status and source are always overwritten,
            // so callers cannot set them.
            values.put("is_enable", MapUtils.getString(values, "is_enable", "1"));
            values.put("execution_status", EnumRuntimeStatus.PENDING.getCode());
            values.put("source", "ruleengine");
        }

        // The rows are flushed and committed before returning, so their generated ids are readable
        // by the next call.
        RecordSet createResult = (RecordSet) rs.callSuper(RuleEngine.class, "create", valuesList);
        createResult.getMeta().flush();
        createResult.getMeta().commit();
        return createResult;
    }

    /**
     * Every element needs a non-blank name and a non-empty group_id list. The first failing
     * element stops the check with an AppException whose text names the field.
     */
    private void checkBaseParameters(List<Map<String, Object>> valuesList) {
        for (Map<String, Object> values : valuesList) {
            if (org.apache.commons.lang.StringUtils.isBlank(MapUtils.getString(values, "name"))) {
                throw new AppException("参数【valuesList】元素字段【name】属于必填项");
            }
            // A group_id that is not a list makes the cast fail; that failure is reported as a
            // format error. The AppException for an empty list is rethrown unchanged.
            try {
                // MapUtils.getObject gives null for a missing key, and CollectionUtils.isEmpty
                // treats null as empty, so a missing group_id gets the required-field message
                // rather than the format message.
                List<String> groupId = (List<String>) MapUtils.getObject(values, "group_id");
                if (CollectionUtils.isEmpty(groupId)) {
                    throw new AppException("参数【valuesList】元素字段【group_id】属于必填项");
                }
            } catch (AppException e) {
                throw e;
            } catch (Exception e) {
                throw new AppException("参数【valuesList】元素字段【group_id】数据格式错误，请检查");
            }
        }
    }

    /**
     * Runs create's normalisation and scheduling for rows that already carry their ids, then
     * publishes an add message. It does not save the rows itself, so callers write them
     * separately, and unlike create it never forces the status to EXECUTING.
     */
    private void historyCreate(RecordSet rs, List<Map<String, Object>> valuesList) {
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");

        // Cron text is validated for every row before any row is changed, so a bad expression
        // leaves the whole list untouched.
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
            Object execStrategy = MapUtils.getObject(values, "exec_strategy");
            if (execStrategy instanceof Map) {
                values.put("exec_strategy", JSONObject.toJSONString(execStrategy));
            }

            // 目标存储转为JSON字符串
            Object destStore = MapUtils.getObject(values, "dest_store");
            if (destStore instanceof Map) {
                values.put("dest_store", JSONObject.toJSONString(destStore));
            }

            // Unlike create, this path takes the mode code from EnumHighCodeExecutionMode.UNTIL
            // for non-timer rows and sets no status for enabled timer rows.
            if ("timer".equals(MapUtils.getString(values, "trigger_type"))) {
                //没有指定下次执行时间时，计算下次执行时间
                if (!values.containsKey("next_time")) {
                    String nextTimeStr = getRuleNextExecTime(rs, values);
                    values.put("next_time", nextTimeStr);
                }

                //处理需要指定开始时间的任务
                if (values.containsKey("start_execute_time")) {
                    // Both times are read as strings before conversion, whereas create hands
                    // DateUtil.getTime the raw objects.
                    long startExecuteTime = DateUtil.getTime(MapUtils.getString(values, "start_execute_time"));
                    long nextTime = DateUtil.getTime(MapUtils.getString(values, "next_time"));
                    int executionDuration = Integer.parseInt(MapUtils.getString(values, "execution_duration"));

                    while (nextTime < startExecuteTime) {
                        nextTime += executionDuration;
                    }
                    String nextTimeStr = DateUtil.formatDateMilliSecond(new Date(nextTime));
                    values.put("next_time", nextTimeStr);
                }
            } else {
                //非定时器的执行方式
                values.put("execution_mode", EnumHighCodeExecutionMode.UNTIL.getCode());
            }

            //处理执行策略中的截止日期
            String execStrategyString = MapUtils.getString(values, "exec_strategy");
            // exec_strategy is read back as text, so a blank or missing strategy skips the
            // end-date step entirely.
            if (org.apache.commons.lang.StringUtils.isNotBlank(execStrategyString)) {
                Map<String, Object> execStrategyMap = JSONObject.parseObject(execStrategyString, Map.class);
                if (execStrategyMap.get("exec_time_end") != null) {
                    values.put("end_execute_time", DateUtil.toDate(MapUtils.getString(execStrategyMap, "exec_time_end")));
                }
            }
        }

        //如果是启用的，则刷新定时器配置
        for (Map<String, Object> ruleItem : valuesList) {
            //未传is_enable时默认启用
            String isEnable = "1";
            if (ruleItem.get("is_enable") != null) {
                isEnable = MapUtils.getString(ruleItem, "is_enable");
            }
            if (!"1".equals(isEnable)) {
                continue;
            }
            String triggerType = MapUtils.getString(ruleItem, "trigger_type");
            if ("timer".equals(triggerType)) {
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                //先取消已有的定时任务
                rs.getMeta().get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleItem.get("id"));
                //更新定时器任务
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleItem.get("id"));
            }

            //如果是聚合的规则引擎，则初始化聚合上下文
            if ("aggregation".equals(ruleItem.get("source"))) {
                addInitAggContext(rs, ruleItem);
            }
        }

        // Ids come from the maps themselves, so every element must already contain its id for the
        // add message to name it.
        List<String> ids = valuesList.stream()
                .map(item -> MapUtils.getString(item, "id"))
                .collect(Collectors.toList());
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = org.apache.commons.lang.StringUtils.join(ids, ",");
        String message = String.format("add|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
    }

    /**
     * 更新V2
     *
     * @param rs
     * @param values
     * @return RecordSet
     */
    @SDK.MethodService(name = "updateV2", description = "更新V2")
    public RecordSet updateV2(RecordSet rs, Map<String, Object> values) {
        // Only base fields are written: name, group, enable flag, labels, description and the
        // retry settings. Other keys in values are ignored, so scheduling fields and status cannot
        // be changed through this service.
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数【values】属于必填项");
        }

        String ruleEngineId = MapUtils.getString(values, "id");

        Map<String, Object> valuesWithBaseInfo = new HashMap<>();
        valuesWithBaseInfo.put("id", ruleEngineId);
        valuesWithBaseInfo.put("name", MapUtils.getString(values, "name"));
        valuesWithBaseInfo.put("group_id", MapUtils.getObject(values, "group_id"));
        // A missing is_enable is saved as disabled ("0") here, unlike createV2, which defaults to
        // "1".
        valuesWithBaseInfo.put("is_enable", MapUtils.getString(values, "is_enable", "0"));
        valuesWithBaseInfo.put("labels", MapUtils.getObject(values, "labels"));
        valuesWithBaseInfo.put("describe", MapUtils.getString(values, "describe"));

        // Missing retry settings default to 0 and still overwrite the stored values, so omitting
        // them resets them rather than keeping them.
        valuesWithBaseInfo.put("fail_attempt_cnt", MapUtils.getInteger(values, "fail_attempt_cnt", 0));
        valuesWithBaseInfo.put("fail_attempt_interval", MapUtils.getInteger(values, "fail_attempt_interval", 0));
        // The final failure strategy is put even when absent, so a missing key writes null.
        valuesWithBaseInfo.put("final_fail_execute_strategy", MapUtils.getString(values, "final_fail_execute_strategy"));

        List<Map<String, Object>> valuesList = new ArrayList<>();
        valuesList.add(valuesWithBaseInfo);

        // The same name and group_id checks as createV2 run on the rebuilt map, not on the
        // caller's map.
        checkBaseParameters(valuesList);

        // The rule row is committed before the version row is touched, so a failure on the version
        // leaves the rule already updated.
        RecordSet updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", valuesWithBaseInfo);
        updateResult.getMeta().flush();
        updateResult.getMeta().commit();

        // 同步更新版本表
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // Only the newest version by create_date gets the same base fields.
        List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.search(Filter.equal("rule_engine_id", ruleEngineId), Collections.singletonList("id"), 1, 0, "create_date desc");
        if (CollectionUtils.isNotEmpty(ruleEngineVersionMapList)) {
            String ruleEngineVersionId = MapUtils.getString(ruleEngineVersionMapList.get(0), "id");
            // The version table calls the description column description, while the rule table
            // calls it describe; the value is taken from describe.
            ruleEngineVersionRs.browse(ruleEngineVersionId).update(new HashMap<String, Object>() {{
                put("name", MapUtils.getString(values, "name"));
                put("group_id", MapUtils.getObject(values, "group_id"));
                put("is_enable", MapUtils.getString(values, "is_enable", "0"));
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
     * 更新执行状态
     *
     * @param rs
     * @param statusCode
     * @return RecordSet
     */
    @SDK.MethodService(name = "updateExecutionStatus", description = "更新执行状态")
    public RecordSet updateExecutionStatus(RecordSet rs, String statusCode) {
        // An unknown code is rejected before any write. A known code is written to the rows in rs
        // and committed, with no scheduler call, no Redis context change and no channel message.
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
     * 删除V2
     *
     * @param rs
     * @return void
     */
    @SDK.MethodService(name = "deleteV2", description = "删除V2")
    public void deleteV2(RecordSet rs) {
        // Seeds are checked first. Rows are then split by mode, deleted and committed, and cleaned
        // up per mode: high-code rules lose cache rows and Redis context and get a delete message,
        // while low-code rules get a stopLowCode message and lose their nodes, versions and node
        // versions.
        String[] ids = rs.getIds();

        // 种子数据不允许删除
        List<Map<String, Object>> ruleEngineMapList = rs.search(Filter.in("id", ids), Arrays.asList("name", "is_seed", "mode", "current_version_id"), 100000, 0, StringUtils.EMPTY);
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
            // The mode text is mapped through EnumRuleEngineMode.of; only LOW_CODE and HIGH_CODE
            // rows are placed into the two maps.
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {
                lowCodeRuleEngineId2CurrentVersionIdMap.put(ruleEngineId, ruleEngineCurrentVersionId);
                continue;
            }
            if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                highCodeRuleEngineId2CurrentVersionIdMap.put(ruleEngineId, ruleEngineCurrentVersionId);
            }
        }

        // Rows whose mode is neither low nor high code are deleted too, but receive no cache or
        // node cleanup.
        rs.callSuper(RuleEngine.class, "delete");
        //立即提交
        rs.getMeta().flush();
        rs.getMeta().commit();

        if (MapUtils.isNotEmpty(highCodeRuleEngineId2CurrentVersionIdMap)) {
            Set<String> ruleEngineIds = highCodeRuleEngineId2CurrentVersionIdMap.keySet();

            // Cache rows share the rule ids, so the same id set removes them after the rules are
            // committed.
            RecordSet ruleEngineCacheRs = rs.getMeta().get("iiot_ruleengine_cache");
            ruleEngineCacheRs.browse(ruleEngineIds).delete();
            removeRuleContext(rs, new ArrayList<>(ruleEngineIds));

            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = org.apache.commons.lang.StringUtils.join(ruleEngineIds, ",");
            String message = String.format("delete|%s", idStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }

        if (MapUtils.isNotEmpty(lowCodeRuleEngineId2CurrentVersionIdMap)) {
            Set<String> ruleEngineIds = lowCodeRuleEngineId2CurrentVersionIdMap.keySet();
            Set<String> ruleEngineVersionIds = lowCodeRuleEngineId2CurrentVersionIdMap.values().stream().filter(org.apache.commons.lang.StringUtils::isNotBlank).collect(Collectors.toSet());

            // 通知停止低代码执行器
            RecordSet redis = rs.getMeta().get("redis_utils");
            // Only non-blank version ids go into the stopLowCode message.
            String ruleEngineVersionIdStr = String.join(",", ruleEngineVersionIds);
            String message = String.format("stopLowCode|%s", ruleEngineVersionIdStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);

            // 删除节点信息
            RecordSet ruleEngineNodeRs = rs.getMeta().get("iiot_ruleengine_node");
            // Node ids are collected before the nodes are deleted, because node versions are
            // matched by node_id rather than by rule id.
            List<Map<String, Object>> nodeMapList = ruleEngineNodeRs.search(Filter.in("rule_engine_id", ruleEngineIds), Collections.singletonList("id"), 1000000, 0, StringUtils.EMPTY);
            List<String> nodeIds = new ArrayList<>();
            for (Map<String, Object> nodeMap : nodeMapList) {
                nodeIds.add(MapUtils.getString(nodeMap, "id"));
            }
            ruleEngineNodeRs.deleteByFilter(Filter.in("rule_engine_id", ruleEngineIds));

            ruleEngineNodeRs.getMeta().flush();
            ruleEngineNodeRs.getMeta().commit();

            // 删除版本数据
            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            // Versions are removed by rule id after the nodes, and node versions last, matched by
            // the node ids gathered before the node rows were deleted.
            ruleEngineVersionRs.deleteByFilter(Filter.in("rule_engine_id", ruleEngineIds));

            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();

            // 删除版本节点数据
            RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
            ruleEngineNodeVersionRs.deleteByFilter(Filter.in("node_id", nodeIds));

            ruleEngineNodeVersionRs.getMeta().flush();
            ruleEngineNodeVersionRs.getMeta().commit();
        }
    }

    /**
     * 查询列表/详情
     *
     * @param rs
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return List<Map < String, Object>>
     */
    @SDK.MethodService(name = "search", description = "查询列表/详情")
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Calls the parent search, then overlays mode from an active version and turns group_id
        // text into a list of lists. rule_engine_id is added as a copy of id on every returned
        // row.
        List<Map<String, Object>> ruleEngineMapList = (List<Map<String, Object>>) rs.callSuper(RuleEngine.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(ruleEngineMapList)) {
            return ruleEngineMapList;
        }

        Set<String> ruleEngineIds = ruleEngineMapList.stream()
                .map(m -> MapUtils.getString(m, "id"))
                .collect(Collectors.toSet());

        // 如果版本是开发（DESIGNING）或者执行中（EXECUTING）优先展示版本信息
        Map<String, String> ruleEngineId2ModeMap = new HashMap<>();
        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // Versions are read oldest first, so a later DESIGNING or EXECUTING version overwrites the
        // mode of an earlier one in the map.
        List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.search(Filter.AND(Filter.in("rule_engine_id", ruleEngineIds), Filter.in("version_status", Arrays.asList(EnumVersionStatus.DESIGNING.getCode(), EnumVersionStatus.EXECUTING.getCode()))), Arrays.asList("rule_engine_id", "mode"), 1000000, 0, "create_date");
        if (CollectionUtils.isNotEmpty(ruleEngineVersionMapList)) {
            for (Map<String, Object> ruleEngineVersionMap : ruleEngineVersionMapList) {
                String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
                String mode = MapUtils.getString(ruleEngineVersionMap, "mode");
                ruleEngineId2ModeMap.put(ruleEngineId, mode);
            }
        }

        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");

            // Rules with no designing or executing version get null here and keep their stored
            // mode.
            String mode = MapUtils.getString(ruleEngineId2ModeMap, ruleEngineId);
            // mode is replaced only when the caller asked for that column.
            if (ruleEngineMap.containsKey("mode") && org.apache.commons.lang.StringUtils.isNotBlank(mode)) {
                ruleEngineMap.put("mode", mode);
            }

            // 补充前端所需字段
            ruleEngineMap.put("rule_engine_id", ruleEngineId);
        }

        // "group_id": [[],[]]
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            // Rows without group_id, or with blank text, are left as they are; only non-blank text
            // is parsed.
            String ruleEngineGroupIdStr = MapUtils.getString(ruleEngineMap, "group_id");
            if (org.apache.commons.lang.StringUtils.isNotBlank(ruleEngineGroupIdStr)) {
                try {
                    // group_id is stored as JSON text of a list of lists. Unparseable text becomes
                    // an empty list rather than an error.
                    ruleEngineMap.put("group_id", RuleEngineConstant.OBJECT_MAPPER.readValue(ruleEngineGroupIdStr, new TypeReference<List<List<String>>>() {
                    }));
                } catch (Exception e) {
                    ruleEngineMap.put("group_id", new ArrayList<>());
                }
            }
        }

        return ruleEngineMapList;
    }

    /**
     * 查询列表/详情[带节点信息]
     *
     * @param rs
     * @param filter
     * @param properties
     * @param limit
     * @param offset
     * @param order
     * @return List<Map < String, Object>>
     */
    @SDK.MethodService(name = "searchWithNode", description = "查询列表/详情（带节点信息）")
    public List<Map<String, Object>> searchWithNode(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Like search, it starts from the parent search, but it attaches each rule's nodes instead
        // of overlaying the version mode. Nodes for all returned rules are fetched in one query by
        // rule id.
        List<Map<String, Object>> ruleEngineMapList = (List<Map<String, Object>>) rs.callSuper(RuleEngine.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(ruleEngineMapList)) {
            return ruleEngineMapList;
        }
        Set<String> ruleEngineIds = new HashSet<>();
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            ruleEngineIds.add(MapUtils.getString(ruleEngineMap, "id"));
        }

        RecordSet ruleEngineNodeRs = rs.getMeta().get("iiot_ruleengine_node");
        List<Map<String, Object>> ruleEngineNodeMapList = ruleEngineNodeRs.search(
                Filter.in("rule_engine_id", ruleEngineIds),
                Arrays.asList("id", "rule_engine_id", "current_version_id", "name", "type_id", "description", "is_active", "extensions", "settings", "wires"), 0, 0, StringUtils.EMPTY);
        // extensions and settings are parsed from JSON text into maps, and unparseable text
        // becomes an empty map instead of an error, so one bad node does not fail the listing.
        Map<String, List<Map<String, Object>>> id2nodeMapListMap = new HashMap<>();
        for (Map<String, Object> ruleEngineNodeMap : ruleEngineNodeMapList) {
            String nodeExtensionsStr = MapUtils.getString(ruleEngineNodeMap, "extensions");
            if (org.apache.commons.lang.StringUtils.isNotBlank(nodeExtensionsStr)) {
                try {
                    ruleEngineNodeMap.put("extensions", RuleEngineConstant.OBJECT_MAPPER.readValue(nodeExtensionsStr, new TypeReference<Map<String, Object>>() {
                    }));
                } catch (Exception e) {
                    ruleEngineNodeMap.put("extensions", new HashMap<>());
                }
            }
            String nodeSettingsStr = MapUtils.getString(ruleEngineNodeMap, "settings");
            if (org.apache.commons.lang.StringUtils.isNotBlank(nodeSettingsStr)) {
                try {
                    ruleEngineNodeMap.put("settings", RuleEngineConstant.OBJECT_MAPPER.readValue(nodeSettingsStr, new TypeReference<Map<String, Object>>() {
                    }));
                } catch (Exception e) {
                    ruleEngineNodeMap.put("settings", new HashMap<>());
                }
            }

            String ruleEngineId = MapUtils.getString(ruleEngineNodeMap, "rule_engine_id");
            // Nodes are grouped by rule id, so each rule gets only its own nodes under "nodes".
            List<Map<String, Object>> nodeMapList = id2nodeMapListMap.getOrDefault(ruleEngineId, new ArrayList<>());
            nodeMapList.add(ruleEngineNodeMap);
            id2nodeMapListMap.put(ruleEngineId, nodeMapList);
        }
        // "group_id": [[],[]]
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            // Here group_id is parsed only when the caller asked for that column, with the same
            // fallback to an empty list.
            if (ruleEngineMap.containsKey("group_id")) {
                String ruleEngineGroupIdStr = MapUtils.getString(ruleEngineMap, "group_id");
                if (org.apache.commons.lang.StringUtils.isNotBlank(ruleEngineGroupIdStr)) {
                    try {
                        ruleEngineMap.put("group_id", RuleEngineConstant.OBJECT_MAPPER.readValue(ruleEngineGroupIdStr, new TypeReference<List<List<String>>>() {
                        }));
                    } catch (Exception e) {
                        ruleEngineMap.put("group_id", new ArrayList<>());
                    }
                }
            }

            // nodes is filled only when requested. A rule that has no nodes gets null under nodes,
            // not an empty list.
            if (ruleEngineMap.containsKey("nodes")) {
                String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
                ruleEngineMap.put("nodes", id2nodeMapListMap.get(ruleEngineId));
            }
        }

        return ruleEngineMapList;
    }

    /**
     * 应用某个规则引擎的版本
     *
     * @param rs
     * @param ruleEngineVersionId
     * @return void
     */
    @SDK.MethodService(name = "applyVersion", description = "应用版本")
    public void applyVersion(RecordSet rs, String ruleEngineVersionId) {
        // Copies a saved version onto its rule. A high-code version overwrites the rule row. A
        // low-code version first brings the node table in line with the version's node snapshot,
        // then sets mode, version, nodes and status on the rule, and publishes startLowCode only
        // when the version is enabled.
        if (org.apache.commons.lang.StringUtils.isBlank(ruleEngineVersionId)) {
            throw new AppException("参数【ruleEngineVersionId】属于必填项");
        }

        RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
        // All columns are read, because in high-code mode the whole version row becomes the update
        // for the rule.
        List<Map<String, Object>> ruleEngineVersionMapList = ruleEngineVersionRs.search(Filter.equal("id", ruleEngineVersionId), Collections.singletonList("*"), 1, 0, StringUtils.EMPTY);
        if (CollectionUtils.isEmpty(ruleEngineVersionMapList)) {
            throw new AppException(String.format("没有查询到规则引擎版本【%s】信息", ruleEngineVersionId));
        }

        Map<String, Object> ruleEngineVersionMap = ruleEngineVersionMapList.get(0);
        String ruleEngineId = MapUtils.getString(ruleEngineVersionMap, "rule_engine_id");
        String ruleEngineName = MapUtils.getString(ruleEngineVersionMap, "name");

        String strMode = MapUtils.getString(ruleEngineVersionMap, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
            // The version row is reused as the update for the rule: id is switched to the rule id,
            // and current_version_id points back at the version.
            ruleEngineVersionMap.put("id", ruleEngineId);
            ruleEngineVersionMap.put("current_version_id", ruleEngineVersionId);
            String versionExecutionStatus = MapUtils.getString(ruleEngineVersionMap, "execution_status");
            // changeHighCodeExecutionStatus may rewrite execution_status in this map before it is
            // written to the rule, which is why the old value is captured first.
            changeHighCodeExecutionStatus(ruleEngineVersionMap);
            // The high-code write goes through browse(...).update, while the low-code branch below
            // writes through callSuper.
            rs.browse(ruleEngineId).update(ruleEngineVersionMap);
            // 调整过的状态再回写版本
            String versionExecutionStatusNew = MapUtils.getString(ruleEngineVersionMap, "execution_status");
            // Only a status that changeHighCodeExecutionStatus actually altered is written back to
            // the version.
            if (versionExecutionStatusNew != null && !versionExecutionStatusNew.equals(versionExecutionStatus)) {
                Map<String, Object> updateMap = new HashMap<>();
                updateMap.put("execution_status", versionExecutionStatusNew);
                rs.getMeta().get("iiot_ruleengine_version").browse(ruleEngineVersionId).update(updateMap);
            }
        }
        else if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {
            RecordSet ruleEngineNodeVersionRs = rs.getMeta().get("iiot_ruleengine_node_version");
            // Node snapshots are found by version id. A version without any node snapshot is
            // rejected before the node table or the rule changes.
            List<Map<String, Object>> ruleEngineNodeVersionMapList = ruleEngineNodeVersionRs.search(Filter.equal("rule_engine_version_id", ruleEngineVersionId), Collections.singletonList("*"), 1000000, 0, StringUtils.EMPTY);
            if (CollectionUtils.isEmpty(ruleEngineNodeVersionMapList)) {
                throw new AppException(String.format("没有查询到规则引擎版本【%s】节点信息", ruleEngineVersionId));
            }

            // 版本中的节点ID
            Set<String> newNodeIds = new HashSet<>();
            for (Map<String, Object> ruleEngineNodeVersionMap : ruleEngineNodeVersionMapList) {
                newNodeIds.add(MapUtils.getString(ruleEngineNodeVersionMap, "node_id"));
            }
            // 原节点ID
            RecordSet ruleEngineNodeRs = rs.getMeta().get("iiot_ruleengine_node");
            // Current nodes are found by rule id, so the comparison below covers every node the
            // rule has now.
            List<Map<String, Object>> ruleEngineNodeMapList = ruleEngineNodeRs.search(Filter.in("rule_engine_id", ruleEngineId), Collections.singletonList("id"), 1000000, 0, StringUtils.EMPTY);
            Set<String> currentNodeIds = new HashSet<>();
            if (CollectionUtils.isNotEmpty(ruleEngineNodeMapList)) {
                for (Map<String, Object> ruleEngineNodeMap : ruleEngineNodeMapList) {
                    currentNodeIds.add(MapUtils.getString(ruleEngineNodeMap, "id"));
                }
            }
            // 迭代集合---新增、修改、删除
            List<Map<String, Object>> batchCreateNodeMapList = new ArrayList<>();
            List<Map<String, Object>> batchUpdateNodeMapList = new ArrayList<>();
            // Nodes present now but absent from the version are deleted. Nodes in both are
            // updated, and nodes only in the version are created with the same id.
            List<String> batchDeleteNodeIds = currentNodeIds.stream().filter(nodeId -> !newNodeIds.contains(nodeId)).collect(Collectors.toList());

            for (Map<String, Object> ruleEngineNodeVersionMap : ruleEngineNodeVersionMapList) {
                String nodeId = MapUtils.getString(ruleEngineNodeVersionMap, "node_id");
                // Update and create build identical node maps, id taken from node_id; only the
                // call used later differs. For example, current nodes {a, b} and a version holding
                // {b, c} give an update of b, a create of c and a delete of a.
                if (currentNodeIds.contains(nodeId)) {
                    // 修改 node 信息
                    batchUpdateNodeMapList.add(new HashMap<String, Object>() {{
                        put("id", MapUtils.getString(ruleEngineNodeVersionMap, "node_id"));
                        put("rule_engine_id", MapUtils.getString(ruleEngineVersionMap, "rule_engine_id"));
                        put("current_version_id", ruleEngineVersionId);
                        put("name", MapUtils.getString(ruleEngineNodeVersionMap, "name"));
                        put("is_enable",MapUtils.getString(ruleEngineNodeVersionMap, "is_enable"));
                        put("group_id", MapUtils.getString(ruleEngineNodeVersionMap, "group_id"));
                        put("type_id", MapUtils.getString(ruleEngineNodeVersionMap, "type_id"));
                        put("description", MapUtils.getString(ruleEngineNodeVersionMap, "description"));
                        put("is_active", MapUtils.getBooleanValue(ruleEngineNodeVersionMap, "is_active", true));
                        put("extensions", MapUtils.getObject(ruleEngineNodeVersionMap, "extensions"));
                        put("settings", MapUtils.getObject(ruleEngineNodeVersionMap, "settings"));
                        put("wires",(List<String>) MapUtils.getObject(ruleEngineNodeVersionMap, "wires"));
                    }});
                }
                else {
                    // 新增 node 信息
                    batchCreateNodeMapList.add(new HashMap<String, Object>() {{
                        put("id", MapUtils.getString(ruleEngineNodeVersionMap, "node_id"));
                        put("rule_engine_id", MapUtils.getString(ruleEngineVersionMap, "rule_engine_id"));
                        put("current_version_id", ruleEngineVersionId);
                        put("name", MapUtils.getString(ruleEngineNodeVersionMap, "name"));
                        put("is_enable",MapUtils.getString(ruleEngineNodeVersionMap, "is_enable"));
                        put("group_id", MapUtils.getString(ruleEngineNodeVersionMap, "group_id"));
                        put("type_id", MapUtils.getString(ruleEngineNodeVersionMap, "type_id"));
                        put("description", MapUtils.getString(ruleEngineNodeVersionMap, "description"));
                        put("is_active", MapUtils.getBooleanValue(ruleEngineNodeVersionMap, "is_active", true));
                        put("extensions", MapUtils.getObject(ruleEngineNodeVersionMap, "extensions"));
                        put("settings", MapUtils.getObject(ruleEngineNodeVersionMap, "settings"));
                        put("wires",(List<String>) MapUtils.getObject(ruleEngineNodeVersionMap, "wires"));
                    }});
                }
            }

            // 在更新规则引擎之前处理完节点
            if (CollectionUtils.isNotEmpty(batchCreateNodeMapList)) {
                ruleEngineNodeRs.create(batchCreateNodeMapList);
            }
            if (CollectionUtils.isNotEmpty(batchUpdateNodeMapList)) {
                ruleEngineNodeRs.batchUpdate(batchUpdateNodeMapList);
            }
            if (CollectionUtils.isNotEmpty(batchDeleteNodeIds)) {
                ruleEngineNodeRs.deleteByFilter(Filter.in("id", batchDeleteNodeIds));
            }
            // 等待数据真正完成
            ruleEngineNodeRs.getMeta().flush();
            ruleEngineNodeRs.getMeta().commit();

            // A missing is_enable is read as "0", disabled, before the Boolean check below.
            String isEnable = MapUtils.getString(ruleEngineVersionMap, "is_enable", "0");
            // a version's is_enable is a Boolean field
            if (Boolean.parseBoolean(isEnable)) {
                isEnable = "1";
            }
            // Only mode, current_version_id, nodes and execution_status are written to a low-code
            // rule; its name, group and other base fields stay as they are.
            Map<String, Object> updateMap = new HashMap<String, Object>() {{
                put("mode", strMode);
                put("current_version_id", ruleEngineVersionId);
                put("nodes", (List<String>) MapUtils.getObject(ruleEngineVersionMap, "nodes"));
            }};
            //根据启用状态设置执行状态
            if ("1".equals(isEnable)) {
                updateMap.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
            } else {
                updateMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
            }
            // The rule row is committed before the enable check below, so even a disabled version
            // is applied and saved with status STOPPED.
            rs.browse(ruleEngineId).callSuper(RuleEngine.class, "update", updateMap);

            rs.getMeta().flush();
            rs.getMeta().commit();

            // A disabled rule is still saved with status STOPPED, and then the caller gets an
            // error. No start message is sent.
            if (!"1".equals(isEnable)) {
                throw new AppException(String.format("规则引擎【%s】未启用，请启用该规则引擎", ruleEngineName));
            }

            // The executor is told to start by version id, not by rule id.
            RecordSet redis = rs.getMeta().get("redis_utils");
            String message = String.format("startLowCode|%s", ruleEngineVersionId);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }
    }

    /**
     * Validates cron, drops null JSON fields and serialises map values, loads the stored row,
     * recomputes status and next_time when a timer's execution mode is updated, writes and
     * commits, rebuilds the aggregation context when needed, and publishes an update message. Any
     * exception is logged with the rule id and rethrown.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        //校验cron表达式格式是否正确
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        //cron 表达式不为空就校验，为null执行默认值
        if (values.containsKey("cron")
                && !Objects.isNull(values.get("cron"))) {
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
            // Explicit nulls for these JSON fields are dropped, so the update leaves the stored
            // values unchanged.
            if (values.containsKey("exec_strategy") && values.get("exec_strategy") == null) {
                values.remove("exec_strategy");
            }

            if (values.containsKey("dest_store") && values.get("dest_store") == null) {
                values.remove("dest_store");
            }

            if (values.containsKey("exec_strategy") && values.get("exec_strategy") instanceof Map) {
                values.put("exec_strategy", JSONObject.toJSONString(values.get("exec_strategy")));
            }

            // 目标存储转为JSON字符串
            if (values.containsKey("dest_store") && values.get("dest_store") instanceof Map) {
                values.put("dest_store", JSONObject.toJSONString(values.get("dest_store")));
            }

            // Old values needed to compare modes, counts, next time and aggregation strategy with
            // the update.
            List<String> properties = new ArrayList<>(Arrays.asList(
                    "id",
                    "execution_mode",
                    "execution_times",
                    "next_time",
                    "execution_duration",
                    "executed_times",
                    "is_enable",
                    "start_execute_time",
                    "end_execute_time",
                    "trigger_type",
                    "exec_strategy",
                    "source",
                    "cron"));
            // All ids in rs are searched, but only the first returned row is used as the old
            // state.
            Filter filter = Filter.in("id", rs.getIds());
            List<Map<String, Object>> oldRules = rs.search(filter, properties, 0, 0, "");
            if (oldRules.size() == 0) {
                throw new AppException("找不到该规则引擎， 请检查参数");
            }

            Map<String, Object> oldRuleItem = oldRules.get(0);

            // Status and next time are recomputed only when a timer rule's execution_mode is part
            // of this update.
            if ("timer".equals(values.get("trigger_type"))
                    && values.containsKey("execution_mode")) {
                // executed_times comes from the Redis context, not the table, because timer runs
                // advance the count in the context and write the table only when the rule ends.
                Map<String, Object> ruleContext = getRuleContext(rs, rs.getId());
                Integer executed_times = MapUtils.getIntValue(ruleContext, "executed_times", 0);
                // The new status is decided from the incoming values against the old row and the
                // run count from the context.
                String executeStatus = getRuleExecuteStatus(rs, values, oldRuleItem, executed_times);
                values.put("execution_status", executeStatus);
                //更新缓存中的执行状态
                addRuleContextField(rs, rs.getId(), "execution_status", executeStatus);
                if (!EnumRuntimeStatus.END.getCode().equals(executeStatus)) {
                    Map<String, Object> ruleItemNextTime = new HashMap<>();
                    // Old values are overlaid by the new ones so the next time uses the merged
                    // configuration.
                    ruleItemNextTime.putAll(oldRuleItem);
                    ruleItemNextTime.putAll(values);
                    String nextTimeStr = getRuleNextExecTime(rs, ruleItemNextTime);
                    values.put("next_time", nextTimeStr);
                    // next_time is written both to the row, through values, and to the Redis
                    // context, because timer ticks read the context copy.
                    updateNextExecTime(rs, rs.getId(), nextTimeStr);
                }
            }

            // 写入数据库
            updateResult = (RecordSet) rs.callSuper(RuleEngine.class, "update", values);
            //立即提交
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();

            // Only aggregation rules whose update carries a non-null exec_strategy reach the
            // window check.
            if ("aggregation".equals(oldRuleItem.get("source"))
                    && values.containsKey("exec_strategy")
                    && values.get("exec_strategy") != null) {
                //执行策略变更的话，需要更新聚合的上下文数据
                boolean needInit = false;
                if (oldRuleItem.get("exec_strategy") == null) {
                    needInit = true;
                } else {
                    Map oldExecStrategy = null;
                    if (oldRuleItem.get("exec_strategy") instanceof Map) {
                        oldExecStrategy = MapUtils.getMap(oldRuleItem, "exec_strategy");
                    } else {
                        oldExecStrategy = JSONObject.parseObject(MapUtils.getString(oldRuleItem, "exec_strategy"), Map.class);
                    }
                    Map newExecStrategy = null;
                    if (values.get("exec_strategy") instanceof Map) {
                        newExecStrategy = (Map) values.get("exec_strategy");
                    } else {
                        // By this point a map strategy in values has been turned into JSON text,
                        // so this parse branch is the one taken.
                        newExecStrategy = JSONObject.parseObject(MapUtils.getString(values, "exec_strategy"));
                    }
                    // Any change to the exec_strategy map resets the aggregation window; an
                    // unchanged strategy keeps the current context.
                    if (!oldExecStrategy.equals(newExecStrategy)) {
                        needInit = true;
                    }
                }

                if (!needInit) {
                    Map<String, Object> ruleContext = getRuleContext(rs, rs.getId());
                    // The context is rebuilt even with an unchanged strategy when Redis has no
                    // aggStartTime for the rule.
                    if (ruleContext.size() == 0 || !ruleContext.containsKey("aggStartTime")) {
                        needInit = true;
                    }
                }

                if (needInit) {
                    // The id is put into values because addInitAggContext reads the rule id from
                    // the map it receives.
                    values.put("id", rs.getId());
                    addInitAggContext(rs, values);
                }
            }

            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = org.apache.commons.lang.StringUtils.join(rs.getIds(), ",");
            String message = String.format("update|%s", idStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
            return updateResult;
        } catch (Exception e) {
            // The exception is logged with the id from values, which may be absent, and rethrown
            // unchanged.
            LOGGER.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
            throw e;
        }
    }

    /**
     * Prepares one batch item before the write: validates cron, serialises JSON fields, recomputes
     * next_time for timer rules not being ended, and resets the status to EXECUTING by mode. An
     * invalid cron throws; any later exception is logged and swallowed, so the item is written as
     * far as it got.
     */
    private void beforeUpdateValuesHandler(RecordSet rs, Map<String, Object> values, Map<String, Object> oldRuleItem){
        //校验cron表达式格式是否正确
        RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
        //cron 表达式不为空就校验，为null执行默认值
        if (values.containsKey("cron")
                && !Objects.isNull(values.get("cron"))) {
            String cronString = (String) values.get("cron");
            if (org.apache.commons.lang.StringUtils.isNotBlank(cronString)) {
                Boolean validateResult = (Boolean) cronUtils.call("validate", cronString);
                if (!validateResult) {
                    throw new AppException(String.format("cron表达式【%s】不正确，请修改", cronString));
                }
            }
        }

        try {
            if (values.containsKey("exec_strategy")
                    && values.get("exec_strategy") instanceof Map) {
                values.put("exec_strategy", JSONObject.toJSONString(values.get("exec_strategy")));
            }

            // 目标存储转为JSON字符串
            if (values.containsKey("dest_store")
                    && values.get("dest_store") instanceof Map) {
                values.put("dest_store", JSONObject.toJSONString(values.get("dest_store")));
            }

            // Here the trigger type is read from the stored row, whereas update checks the
            // incoming values.
            if ("timer".equals(oldRuleItem.get("trigger_type"))
                    && !EnumRuntimeStatus.END.getCode().equals(values.get("execution_status"))) {
                Map<String, Object> ruleItemNextTime = new HashMap<>();
                ruleItemNextTime.putAll(oldRuleItem);
                ruleItemNextTime.putAll(values);
                String nextTimeStr = getRuleNextExecTime(rs, ruleItemNextTime);
                values.put("next_time", nextTimeStr);
                updateNextExecTime(rs, MapUtils.getString(oldRuleItem, "id"), nextTimeStr);
            }

            if (values.containsKey("execution_mode")
                    || values.containsKey("execution_times")
                    || "aggregation".equals(values.get("source"))) {
                //根据执行模式和次数把状态改为执行中
                String execution_mode = MapUtils.getString(values, "execution_mode", MapUtils.getString(oldRuleItem, "execution_mode"));
                // Modes 3 and 4 always return to EXECUTING. Mode 2 does so only while the
                // configured times exceed the times already run.
                if ("3".equals(execution_mode)) {
                    values.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                } else if ("2".equals(execution_mode)) {
                    Integer executed_times = (Integer) oldRuleItem.get("executed_times");
                    if (executed_times == null) {
                        executed_times = 0;
                    }
                    if (values.get("execution_times") != null) {
                        Integer execution_times = MapUtils.getInteger(values, "execution_times");
                        if (execution_times > executed_times) {
                            values.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                        }
                    }
                } else if (("4").equals(execution_mode)) {
                    values.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                }
            }
        } catch (Exception e) {
            LOGGER.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
        }
    }

    /**
     * Runs after the batch commit for one item: decides whether the timer task must be resubmitted
     * and whether the aggregation context must be rebuilt. Failures are logged and never rethrown,
     * so one item cannot stop the rest or the update message.
     */
    private void afterUpdateValues(RecordSet rs, Map<String, Object> values, Map<String, Object> oldRuleItem){
        RecordSet updateResult = null;
        try {
            // The old row overlaid with the new values is what the scheduler checks see, so
            // unchanged fields keep their stored values.
            Map<String, Object> newRuleItem = new HashMap<>(oldRuleItem);
            newRuleItem.putAll(values);
            if (values.containsKey("execution_mode")
                    || values.containsKey("execution_times")
                    || "aggregation".equals(values.get("source"))) {
                //判断是否需要重新提交定时器任务
                if ("0".equals(MapUtils.getString(newRuleItem, "is_enable"))) {
                    // Disabled rules are never resubmitted to the scheduler.
                    return;
                }
                // needSubmitAgain compares old and new settings. needSubmitTaskScheduler then
                // checks the run count from the merged row, which comes from the table rather than
                // the Redis context.
                Boolean needSubmitTaskAgain = needSubmitAgain(newRuleItem, oldRuleItem);
                if (needSubmitTaskAgain) {
                    //判断该任务是否需要重新提交
                    Boolean submitFlag = needSubmitTaskScheduler(rs, newRuleItem, (Integer) newRuleItem.get("executed_times"));
                    if (submitFlag) {
                        Long delayTime = getRuleDelayTime(rs, newRuleItem);
                        //更新定时器任务
                        RecordSet scheduler = rs.getMeta().get("iiot_ruleengine_scheduler");
                        String ruleId = MapUtils.getString(newRuleItem, "id");
                        scheduler.call("cancelRuleTask", ruleId);
                        scheduler.call("submitRuleTaskOnce", delayTime, ruleId);
                    }
                }
            }

            if ("aggregation".equals(oldRuleItem.get("source"))
                    && values.containsKey("exec_strategy")
                    && values.get("exec_strategy") != null) {
                //执行策略变更的话，需要更新聚合的上下文数据
                boolean needInit = false;
                if (oldRuleItem.get("exec_strategy") == null) {
                    needInit = true;
                } else {
                    Map oldExecStrategy = null;
                    if (oldRuleItem.get("exec_strategy") instanceof Map) {
                        oldExecStrategy = (Map) oldRuleItem.get("exec_strategy");
                    } else {
                        oldExecStrategy = JSONObject.parseObject(MapUtils.getString(oldRuleItem, "exec_strategy"), Map.class);
                    }
                    Map newExecStrategy = null;
                    if (values.get("exec_strategy") instanceof Map) {
                        newExecStrategy = (Map) values.get("exec_strategy");
                    } else {
                        newExecStrategy = JSONObject.parseObject(MapUtils.getString(values, "exec_strategy"));
                    }
                    if (!oldExecStrategy.equals(newExecStrategy)) {
                        needInit = true;
                    }
                }

                if (!needInit) {
                    Map<String, Object> ruleContext = getRuleContext(rs, MapUtils.getString(oldRuleItem, "id"));
                    if (ruleContext.size() == 0 || !ruleContext.containsKey("aggStartTime")) {
                        needInit = true;
                    }
                }

                if (needInit) {
                    values.put("id", MapUtils.getString(oldRuleItem, "id"));
                    addInitAggContext(rs, values);
                }
            }


        } catch (Exception e) {
            LOGGER.error("规则引擎update异常, 规则id:{}", values.get("id"), e);
        }
    }

    /**
     * Blocks seeds and rules bound to any published or draft data flow, then deletes the rows and
     * cache entries, commits, clears the Redis context and publishes a delete message. Returns
     * false without deleting anything when none of the ids exist.
     */
    public boolean delete(RecordSet rs) {

        String[] ids = rs.getIds();
        List<Map<String, Object>> mapList = rs.search(Filter.in("id", ids), Arrays.asList("name", "trigger_type", "is_seed"), 100000, 0, "");
        if (CollectionUtils.isEmpty(mapList)) {
            return false;
        }
        for (Map<String, Object> map : mapList) {
            // is_seed is read as a Boolean, and a null value counts as not seeded.
            Boolean isSeed = (Boolean) map.get("is_seed");
            if (isSeed != null && isSeed) {
                throw new AppException("规则引擎数据[" + map.get("name") + "]为种子数据，不允许删除");
            }
        }
        // 检验是否能删除
        checkFlowBind(rs, "删除");
        rs.callSuper(RuleEngine.class, "delete");
        // The cache rows are deleted before the flush and commit, so both deletions are committed
        // in the same step.
        rs.getMeta().get("iiot_ruleengine_cache").browse(ids).delete();
        //立即提交
        rs.getMeta().flush();
        rs.getMeta().commit();
        // The Redis context is cleared only after the commit, so a failed delete leaves the
        // runtime state in place.
        removeRuleContext(rs, Arrays.asList(ids));
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = org.apache.commons.lang.StringUtils.join(ids, ",");
        String message = String.format("delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
        return true;
    }

    /**
     * 批量更新的
     *
     * @param rs
     * @param valuesList
     */
    public void batchUpdateRuleEngine(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Batch counterpart of update with three passes: prepare each item against its stored row,
        // write all items in one batchUpdate and commit, then do per-item scheduler and
        // aggregation work and publish one update message. A null or empty list does nothing.
        if (valuesList == null || valuesList.size() == 0) {
            return;
        }

        List<String> properties = new ArrayList<>(Arrays.asList(
                "id",
                "execution_mode",
                "execution_times",
                "next_time",
                "execution_duration",
                "executed_times",
                "is_enable",
                "start_execute_time",
                "end_execute_time",
                "trigger_type",
                "exec_strategy",
                "source",
                "cron"));
        Filter filter = Filter.in("id", rs.getIds());
        // The old rows are read for the ids of rs, so the ids inside valuesList are expected to be
        // among them.
        List<Map<String, Object>> oldRules = rs.search(filter, properties, 0, 0, "");
        if (oldRules == null) {
            return;
        }

        for (Map<String, Object> valuesItem : valuesList) {
            String id = MapUtils.getString(valuesItem, "id");
            // Each item is matched to its old row by id. An id absent from rs gives null for
            // oldRuleItem.
            Map<String, Object> oldRuleItem = oldRules.stream().filter(bean -> id.equals(MapUtils.getString(bean, "id"))).findFirst().orElse(null);
            beforeUpdateValuesHandler(rs, valuesItem, oldRuleItem);
        }
        // All items are prepared before one batch write; scheduler and context work runs only
        // after the commit.
        rs.callSuper(RuleEngine.class, "batchUpdate", valuesList);
        //立即提交
        rs.getMeta().flush();
        rs.getMeta().commit();

        for (Map<String, Object> valuesItem : valuesList) {
            String id = MapUtils.getString(valuesItem, "id");
            Map<String, Object> oldRuleItem = oldRules.stream().filter(bean -> id.equals(MapUtils.getString(bean, "id"))).findFirst().orElse(null);
            afterUpdateValues(rs, valuesItem, oldRuleItem);
        }
        List<String> ids = valuesList.stream()
                .map(bean -> MapUtils.getString(bean, "id"))
                .collect(Collectors.toList());
        RecordSet redis = rs.getMeta().get("redis_utils");
        String idStr = org.apache.commons.lang.StringUtils.join(ids, ",");
        String message = String.format("update|%s", idStr);
        redis.call("publish", "iiot:queue:data:ruleengine", message);
    }

    /**
     * Writes aggregation results to the data model named by the rule's dest_store. Struct-mode
     * rows are merged per entity and time first, and rows are written in batches sized by row
     * width. Returns false when the aggregation model or cache row is missing, when any createData
     * reports false, or on any exception; an empty result returns true at once.
     */
    public Boolean store(RecordSet rs, String ruleId, List<Map<String, Object>> programResult) {
        if (programResult == null || programResult.size() == 0) {
            return true;
        }
        // false when a createData call reports the rows were not stored
        boolean stored = true;
        try {
            // An aggregation rule id is the aggregation model id with the prefix "aggregation_".
            String aggModelId = ruleId.replaceFirst("aggregation_", "");
            ModelMeta aggModel = AggModelUtil.getModelByOriginId(rs, aggModelId);
            if (aggModel == null) {
                return false;
            }
            // agg_mode comes from the aggregation model; only "struct" merges rows, and every
            // other mode stores the rows as given.
            String aggMode = aggModel.getAttrAsStr("agg_mode");
            List<Map<String, Object>> storeResult = new ArrayList<>();
            if ("struct".equals(aggMode)) {
                // For example, rows {entity 1, time t, a} and {entity 1, time t, b} become one row
                // carrying both a and b.
                Map<String, Map<String, Object>> entityIdTimeMap = new HashMap<>();
                for (Map<String, Object> programItem : programResult) {
                    // In struct mode, rows for the same entity and time are merged into one, and
                    // later fields overwrite earlier ones.
                    String entityTimeId = MapUtils.getString(programItem, "entity_id") + "_" + MapUtils.getString(programItem, "time");
                    if (entityIdTimeMap.containsKey(entityTimeId)) {
                        //合并同一设备同一时间的结果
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

            Long now = System.currentTimeMillis();
            int maxFieldSize = 0;
            for (Map<String, Object> programItem : programResult) {
                // exec_time is set on the original rows. In struct mode the first row of each
                // group is the merged map itself, so it also carries the time.
                programItem.put("exec_time", now);
                // maxFieldSize is measured on the original rows after exec_time is added, so that
                // field counts toward the width.
                if (programItem.size() > maxFieldSize) {
                    maxFieldSize = programItem.size();
                }
            }

            List<String> properties = new ArrayList<>();
            properties.add("dest_store");
            properties.add("source");
            Filter filter = Filter.equal("id", ruleId);
            // dest_store is read from the cache model, not from the rule table; with no cache row
            // nothing is stored.
            List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache").search(filter, properties, 1, 0, "");
            if (rules == null || rules.size() == 0) {
                return false;
            }
            // Wider rows get smaller batches. For example, 60 fields give 250 rows per createData
            // call, and 1000 or more fields give 1.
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
            //根据目标存储获取数据模型名称
            String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", rules.get(0).get("dest_store"));
            // Fewer rows than one batch are written in a single call. Otherwise full batches are
            // written, then the remainder.
            if (storeResult.size() < batchSize) {
                stored = (Boolean) rs.getMeta().get(dataModelName).call("createData", aggModelId, storeResult);
            } else {
                List<Map<String, Object>> storePartList = new ArrayList<>();
                for (Map<String, Object> storeItem : storeResult) {
                    storePartList.add(storeItem);
                    if (storePartList.size() >= batchSize) {
                        // The &= keeps the result false once any batch reports false, and later
                        // batches are still written.
                        stored &= (Boolean) rs.getMeta().get(dataModelName).call("createData", aggModelId, storePartList);
                        storePartList.clear();
                    }
                }
                if (storePartList.size() > 0) {
                    stored &= (Boolean) rs.getMeta().get(dataModelName).call("createData", aggModelId, storePartList);
                }
            }
            LOGGER.debug("聚合服务store, ruleId:{}, 结果:{}", ruleId, storeResult);
        } catch (Exception e) {
            LOGGER.error("聚合执行插入结果失败,规则引擎id:{}, 插入数据:{}", ruleId, programResult, e);
            return false;
        }

        return stored;
    }

    /**
     * 定时器的情况下，判断修改的时候是否需要重新提交任务流到定时器中
     *
     * @param newRuleItem
     * @param oldRuleItem
     * @return
     */
    private Boolean needSubmitAgain(Map<String, Object> newRuleItem, Map<String, Object> oldRuleItem) {
        // Missing new values default to an empty mode, 0 times and a 1000 ms interval, and a
        // missing old interval to 1000 ms, before the comparison below.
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

        // Resubmission is skipped only when mode and times are unchanged and the interval differs;
        // every other combination resubmits.
        if (newExecutionMode.equals(oldRuleItem.get("execution_mode"))
                && newExecutionTimes.compareTo((Integer) oldRuleItem.get("execution_times")) == 0
                && !newExecutionDuration.equals(oldExecutionDuration)) {
            return false;
        }

        return true;
    }

    /**
     * 启用规则引擎
     *
     * @param rs
     * @return boolean
     */
    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        // Delegates with fromDataFlow null, so the data flow bound to the rule is started as well.
        return startUsing(rs, null);
    }

    /**
     * fromDataFlow true: the data flow bound to the rule engine started this call, so it is not
     * called back.
     */
    public boolean startUsing(RecordSet rs, Boolean fromDataFlow) {
        // valueMap is shared by every rule below, so execution_status is overwritten before each
        // write and the last value set is also what the version rows receive.
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "1");

        Map<String, Map<String, Object>> highCodeRuleEngineId2RuleEngineMap = new HashMap<>();
        Map<String, Map<String, Object>> lowCodeRuleEngineId2RuleEngineMap = new HashMap<>();

        List<Map<String, Object>> ruleEngineMapList = rs.search(
                Filter.in("id", rs.getIds()),
                Arrays.asList("id", "execution_mode", "execution_times", "next_time", "execution_duration", "executed_times", "trigger_type", "start_execute_time", "end_execute_time", "source", "exec_strategy", "cron", "name", "mode", "current_version_id", "trigger_type"),
                1000000,
                0, "");
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");

            String strMode = MapUtils.getString(ruleEngineMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {
                lowCodeRuleEngineId2RuleEngineMap.put(ruleEngineId, ruleEngineMap);
                continue;
            }
            if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                highCodeRuleEngineId2RuleEngineMap.put(ruleEngineId, ruleEngineMap);
            }
        }
        // High-code rules are handled one by one. Non-timer rules are marked EXECUTING. Timer
        // rules are checked against their run count and either get a fresh next_time in the Redis
        // context and EXECUTING, or are marked END.
        if (MapUtils.isNotEmpty(highCodeRuleEngineId2RuleEngineMap)) {
            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            for (Map<String, Object> ruleEngineMap : highCodeRuleEngineId2RuleEngineMap.values()) {
                String triggerType = MapUtils.getString(ruleEngineMap, "trigger_type");
                // For non-timer rules, status is set to EXECUTING for this rule only.
                if (!"timer".equals(triggerType)) {
                    valueMap.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                    RecordSet updateResult = (RecordSet) rs.browse(MapUtils.getString(ruleEngineMap, "id")).callSuper(RuleEngine.class, "update", valueMap);
                    //立即提交
                    updateResult.getMeta().flush();
                    updateResult.getMeta().commit();
                } else {
                    String id = MapUtils.getString(ruleEngineMap, "id");
                    Map<String, Object> ruleContext = getRuleContext(rs, id);
                    // The Redis context overrides the stored executed_times and status before
                    // deciding whether the rule may still run.
                    if (ruleContext != null) {
                        ruleEngineMap.putAll(ruleContext);
                    }
                    Boolean submitFlag = needSubmitTaskScheduler(rs, ruleEngineMap, (Integer) ruleEngineMap.get("executed_times"));
                    if (submitFlag) {
                        try {
                            //获取下一次执行时间，写入上下文
                            String nextTimeStr = getRuleNextExecTime(rs, ruleEngineMap);
                            // No scheduler call is made in this method; only next_time in the
                            // Redis context and the status in the table change for a timer rule.
                            Map<String, Object> newValue = new HashMap<>();
                            newValue.put("next_time", nextTimeStr);
                            addRuleContextMap(rs, id, newValue);
                            valueMap.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
                            RecordSet updateResult = (RecordSet) rs.browse(id).callSuper(RuleEngine.class, "update", valueMap);
                            //立即提交
                            updateResult.getMeta().flush();
                            updateResult.getMeta().commit();
                        } catch (Exception e) {
                            // A failure for one timer rule is logged, and the loop moves on to the
                            // next rule.
                            LOGGER.error("启用规则引擎异常：id:{}", id, e);
                        }
                    } else {
                        // A timer rule that has used up its executions is enabled but marked END
                        // at once.
                        valueMap.put("execution_status", EnumRuntimeStatus.END.getCode());
                        RecordSet updateResult = (RecordSet) rs.browse(id).callSuper(RuleEngine.class, "update", valueMap);
                        //立即提交
                        updateResult.getMeta().flush();
                        updateResult.getMeta().commit();
                    }
                }

                // 同步更新版本表
                String ruleEngineVersionId = MapUtils.getString(ruleEngineMap, "current_version_id");
                // The version row gets the same is_enable and execution_status as the rule; rules
                // without a current version skip this step.
                if (org.apache.commons.lang.StringUtils.isNotBlank(ruleEngineVersionId)) {
                    ruleEngineVersionRs.browse(ruleEngineVersionId).update(valueMap);
                    ruleEngineVersionRs.getMeta().flush();
                    ruleEngineVersionRs.getMeta().commit();
                }

                RecordSet redis = rs.getMeta().get("redis_utils");
                // The start message lists every id of rs, and it is published once per high-code
                // rule inside the loop.
                String idStr = org.apache.commons.lang.StringUtils.join(rs.getIds(), ",");
                String message = String.format("start|%s", idStr);
                redis.call("publish", "iiot:queue:data:ruleengine", message);
            }
        }
        // Low-code rules are updated together, then their current versions, using
        // EnumVersionStatus.EXECUTING for the version rows.
        if (MapUtils.isNotEmpty(lowCodeRuleEngineId2RuleEngineMap)) {
            valueMap.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
            RecordSet updateResult = (RecordSet) rs.browse(lowCodeRuleEngineId2RuleEngineMap.keySet()).callSuper(RuleEngine.class, "update", valueMap);
            // 等待数据真正完成
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();

            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            Set<String> ruleEngineVersionIds = lowCodeRuleEngineId2RuleEngineMap.values().stream()
                    .map(ruleEngineMap -> MapUtils.getString(ruleEngineMap, "current_version_id"))
                    .filter(org.apache.commons.lang.StringUtils::isNotBlank)
                    .collect(Collectors.toSet());
            // valueMap is shared, so the version update reuses is_enable and swaps in the version
            // status code.
            valueMap.put("execution_status", EnumVersionStatus.EXECUTING.getCode());
            ruleEngineVersionRs.browse(ruleEngineVersionIds).update(valueMap);
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();

            // 通知启动低代码执行器
            RecordSet redis = rs.getMeta().get("redis_utils");
            String ruleEngineVersionIdStr = String.join(",", ruleEngineVersionIds);
            String message = String.format("startLowCode|%s", ruleEngineVersionIdStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }
        // The data flow call runs after both groups, even when rs held no rule of either mode.
        callDataFlow(rs, fromDataFlow, "startUsing");
        return true;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        // Delegates with fromDataFlow null, so the bound data flow is stopped too.
        return stopUsing(rs, null);
    }

    /**
     * Unlike startUsing, all high-code rules are stopped in one update whatever their trigger
     * type, and each gets its scheduler task cancelled before a single stop message is sent.
     */
    public boolean stopUsing(RecordSet rs, Boolean fromDataFlow) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("is_enable", "0");

        Map<String, String> highCodeRuleEngineId2CurrentVersionIdMap = new HashMap<>();
        Map<String, String> lowCodeRuleEngineId2CurrentVersionIdMap = new HashMap<>();
        List<Map<String, Object>> ruleEngineMapList = rs.search(
                Filter.in("id", rs.getIds()),
                Arrays.asList("id", "mode", "current_version_id"),
                1000000, 0,
                "");
        for (Map<String, Object> ruleEngineMap : ruleEngineMapList) {
            String ruleEngineId = MapUtils.getString(ruleEngineMap, "id");
            String ruleEngineCurrentVersionId = MapUtils.getString(ruleEngineMap, "current_version_id");

            String strMode = MapUtils.getString(ruleEngineMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {
                lowCodeRuleEngineId2CurrentVersionIdMap.put(ruleEngineId, ruleEngineCurrentVersionId);
                continue;
            }
            if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                highCodeRuleEngineId2CurrentVersionIdMap.put(ruleEngineId, ruleEngineCurrentVersionId);
            }
        }
        if (MapUtils.isNotEmpty(highCodeRuleEngineId2CurrentVersionIdMap)) {
            // Rule rows get the runtime STOPPED code and version rows the version STOPPED code,
            // both taken from the same shared map.
            valueMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
            RecordSet updateResult = (RecordSet) rs.browse(highCodeRuleEngineId2CurrentVersionIdMap.keySet()).callSuper(RuleEngine.class, "update", valueMap);
            // 等待数据真正完成
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();

            // 同步更新版本表
            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            valueMap.put("execution_status", EnumVersionStatus.STOPPED.getCode());
            ruleEngineVersionRs.browse(highCodeRuleEngineId2CurrentVersionIdMap.values()).update(valueMap);
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();

            //取消定时器
            for (String ruleEngineId : highCodeRuleEngineId2CurrentVersionIdMap.keySet()) {
                rs.getMeta().get("iiot_ruleengine_scheduler").call("cancelRuleTask", ruleEngineId);
            }
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = org.apache.commons.lang.StringUtils.join(highCodeRuleEngineId2CurrentVersionIdMap.keySet(), ",");
            String message = String.format("stop|%s", idStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }
        if (MapUtils.isNotEmpty(lowCodeRuleEngineId2CurrentVersionIdMap)) {
            valueMap.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
            RecordSet updateResult = (RecordSet) rs.browse(lowCodeRuleEngineId2CurrentVersionIdMap.keySet()).callSuper(RuleEngine.class, "update", valueMap);
            // 等待数据真正完成
            updateResult.getMeta().flush();
            updateResult.getMeta().commit();

            RecordSet ruleEngineVersionRs = rs.getMeta().get("iiot_ruleengine_version");
            valueMap.put("execution_status", EnumVersionStatus.STOPPED.getCode());
            ruleEngineVersionRs.browse(lowCodeRuleEngineId2CurrentVersionIdMap.values()).update(valueMap);
            ruleEngineVersionRs.getMeta().flush();
            ruleEngineVersionRs.getMeta().commit();

            // 通知停止低代码执行器
            RecordSet redis = rs.getMeta().get("redis_utils");
            Set<String> ruleEngineVersionIds = lowCodeRuleEngineId2CurrentVersionIdMap.values().stream().filter(org.apache.commons.lang.StringUtils::isNotBlank).collect(Collectors.toSet());
            String ruleEngineVersionIdStr = String.join(",", ruleEngineVersionIds);
            String message = String.format("stopLowCode|%s", ruleEngineVersionIdStr);
            redis.call("publish", "iiot:queue:data:ruleengine", message);
        }
        callDataFlow(rs, fromDataFlow, "stopUsing");
        return true;
    }

    /** Starts or stops the first data flow bound to the rule engine, unless that flow made the call. */
    private void callDataFlow(RecordSet rs, Boolean fromDataFlow, String service) {
        // null and false both mean the call did not come from the data flow, so the flow is
        // notified; true skips the call.
        if (fromDataFlow == null || (!fromDataFlow)) {
            RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
            // When the data flow model is not available, nothing is called.
            if (flowRs != null && flowRs.getModel() != null) {
                // The flow is looked up with rs.getId(), and only the first matching flow is
                // called.
                List<Map<String, Object>> dataflowList = flowRs.search(Filter.equal("rule_engine_id", rs.getId()), Arrays.asList("rule_engine_id"), 1, 0, null);
                if (dataflowList.size() > 0) {
                    String dataFlowId = (String) dataflowList.get(0).get("id");
                    Boolean fromRuleEngine = true;
                    flowRs.browse(dataFlowId).call(service, fromRuleEngine);
                }
            }
        }
    }

    /**
     * Throws with preMsg as prefix when any id of rs is bound to a published or draft data flow;
     * does nothing when the data flow model is not available.
     */
    public void checkFlowBind(RecordSet rs, String preMsg) {
        RecordSet flowRs = rs.getMeta().get("iiot_dataflow");
        if (flowRs != null && flowRs.getModel() != null) {
            // Both published and draft data flows are checked; the first binding found blocks the
            // action.
            Filter filter = Filter.in("rule_engine_id", rs.getIds());
            List<Map<String, Object>> dataflowList = flowRs.search(filter, Arrays.asList("name", "rule_engine_id"), 1, 0, null);
            if (dataflowList.size() > 0) {
                throw new AppException(preMsg + "失败,该规则引擎已被连接流\"" + dataflowList.get(0).get("name") + "\"绑定");
            }

            // 检测草稿的数据流
            RecordSet flowDraftRs = rs.getMeta().get("iiot_dataflow_draft");
            dataflowList = flowDraftRs.search(filter, Arrays.asList("name", "rule_engine_id"), 1, 0, null);
            if (dataflowList.size() > 0) {
                throw new AppException(preMsg + "失败,该规则引擎已被连接流\"" + dataflowList.get(0).get("name") + "\"绑定");
            }
        }
    }


    @SDK.MethodService(description = "获取规则引擎执行状态")
    public Map<String, Object> getRuleStatus(RecordSet rs, String ruleEngineId) {
        // The context is fetched through rs.call, the exposed getRuleContext service, and a null
        // result becomes an empty map before the job and service fields are added.
        Map<String, Object> ruleContext = (Map<String, Object>) rs.call("getRuleContext", ruleEngineId);
        if (ruleContext == null) {
            ruleContext = new HashMap<>();
        }
        //task 状态
        String jobName = RuleEngineConstant.CURRENT_APP_NAME + ":" + ruleEngineId;
        // The job detail is looked up under the current app name and the rule id joined by a
        // colon.
        Map<String, Object> jobDetail = (Map<String, Object>) rs.getMeta().get("iiot_task_info").call("getJobDetail", jobName);
        ruleContext.put("job_detail", jobDetail);

        String serviceKey = String.format("", ruleEngineId);
        String serviceName = (String) RuleEngineConstant.Rs.REDIS_RS.call("getString", serviceKey);
        ruleContext.put("service_name", serviceName);

        return ruleContext;
    }

    /**
     * 定时器调度
     *
     * @param rs
     * @param params
     * @return
     */
    public RecordSet execRuleByTimer(RecordSet rs, Map<String, Object> params) {
        // One timer tick for a rule. It merges the Redis context into params, claims the rule for
        // this host in distributed mode, loads the enabled rule from cache or table, waits out
        // start_execute_time and next_time by resubmitting, checks the end condition, runs the
        // precondition and main program, and lets execModeHandler count the run and submit the
        // next one.
        String ruleId = (String) params.get("ruleId");
        if (org.apache.commons.lang.StringUtils.isBlank(ruleId)) {
            LOGGER.error("规则引擎执行异常，参数没有规则id, params:{}", params);
            return null;
        }

        try {
            // The log model is used here only to record a rule that cannot be found.
            RecordSet configRs = rs.getMeta().get("iiot_log_loki");
            if (params == null) {
                params = new HashMap<>();
            }
            //合并redis中的规则上下文
            Map<String, Object> ruleContext = getRuleContext(rs, ruleId);
            if (ruleContext != null) {
                params.putAll(ruleContext);
            }

            //通过redis锁和主机记录控制同一规则同一时间只在一台主机上运行
            String hostName = "server";
            try {
                // Host identity falls back to "server" when the local name cannot be resolved.
                hostName = InetAddress.getLocalHost().getHostName();
                LOGGER.debug("规则引擎-->id:{},当前运行的主机名：{}", ruleId, hostName);
            } catch (Exception e) {
                LOGGER.debug("获取hostname异常");
            }

            RecordSet redis = rs.getMeta().get("redis_utils");
            long currentTs = System.currentTimeMillis();
            String requestId = Long.toString(currentTs);
            String lockKey = String.format("iiot-ha-ruleengine:%s", ruleId);
            // The lock and host record below exist only when the deployment string contains
            // "distributed". Otherwise every instance runs the rule with no coordination.
            if (RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                // The lock is held only while the host record is read and written. It is not held
                // for the rule run itself; the 300 s expireTs in the hash is what keeps other
                // hosts away.
                Boolean getLockResult = (Boolean) redis.call("tryGetLockV2", lockKey, 10 * 1000);
                if (!getLockResult) {
                    LOGGER.warn("规则引擎-->定时器执行失败：无法获取redis锁， ruleId:{}", ruleId);
                    // When the lock cannot be taken, the rule is resubmitted with a 180 s delay
                    // rather than dropped.
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", 180 * 1000, ruleId);
                    return null;
                }

                String redisKey = String.format("iiot:ha:ruleengine:%s", ruleId);
                // The host record holds the owning host name and its expiry time as text; expireTs
                // is parsed as a long.
                Map<String, Object> hashResult = (Map<String, Object>) redis.call("hgetAll", redisKey);
                if (!Objects.isNull(hashResult) && hashResult.size() > 0) {
                    String runHostName = (String) hashResult.get("hostName");
                    long expireTs = Long.parseLong((String) hashResult.get("expireTs"));
                    // Another host owns the rule only while its record has not expired. Once
                    // currentTs passes expireTs, this host takes over by rewriting the record
                    // below.
                    if (!hostName.equals(runHostName) && currentTs < expireTs) {
                        LOGGER.debug(String.format("规则引擎-->当前规则{}已在主机%s上运行，流程结束", ruleId, runHostName));
                        if (RuleEngineConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                            redis.call("releaseLock", lockKey);
                        }
                        rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", 180 * 1000, ruleId);
                        return null;
                    }
                }

                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("hostName", hostName);
                // The record claims the rule for 300 s from now. For example, currentTs 1000000
                // gives an expireTs of 1300000.
                hashMap.put("expireTs", currentTs + 300 * 1000);
                redis.call("hmset", redisKey, hashMap);

                redis.call("releaseLock", lockKey);
            }

            // The same column list is used for the cache search and the table fallback.
            List<String> properties = new ArrayList<>(Arrays.asList(
                    "id",
                    "name",
                    "condition",
                    "condition_expression",
                    "source",
                    "trigger_type",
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
                    "description",
                    "executed_times",
                    "condition_judge",
                    "execution_end_judge",
                    "next_time",
                    "condition_pre_result",
                    "execution_end_pre_result",
                    "start_execute_time",
                    "end_execute_time",
                    "execution_end",
                    "exec_strategy",
                    "dest_store",
                    "cron"));
            List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache")
                    .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                            properties, 1, 0, "");
            // The table is queried directly when the cache search returns null or an empty list.
            if (rules == null || rules.size() == 0) {
                rules = rs.search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                        properties, 1, 0, "");
                // A rule missing or disabled in both places ends here, and no new task is
                // submitted, so its timer chain stops.
                if (rules == null || rules.size() == 0) {
                    LOGGER.error("规则引擎找不到：{}", ruleId);
                    KeyLogUtils.info(configRs, "规则引擎找不到：" + ruleId);
                    return null;
                }
            }

            Map<String, Object> ruleItem = rules.get(0);
            // A rule whose trigger is no longer timer is dropped the same way, with no
            // resubmission.
            if (!"timer".equals(ruleItem.get("trigger_type"))) {
                LOGGER.error("规则引擎{}, 类型是:{}, 不是定时器，无法定时执行", ruleId, ruleItem.get("trigger_type"));
                return null;
            }

            // nowTime is taken once here. The start-time check and the next_time check both
            // compare against this same instant.
            long nowTime = System.currentTimeMillis();
            if (ruleItem.get("start_execute_time") != null
                    && org.apache.commons.lang.StringUtils.isNotBlank(ruleItem.get("start_execute_time").toString())) {
                Date nextDate = DateUtil.toDate(ruleItem.get("start_execute_time").toString());
                Long nextTime = nextDate.getTime();
                // Before start_execute_time, the rule is only rescheduled for the remaining delay;
                // nothing is counted or executed.
                if (nowTime < nextTime) {
                    // DateUtil.getDelayTime turns the remaining gap into the scheduler delay.
                    long delayTime = DateUtil.getDelayTime(nextTime - nowTime);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                    LOGGER.debug("规则引擎:{}, 还没到开始执行时间{}，重新提交时间轮", ruleId, ruleItem.get("start_execute_time"));
                    return null;
                }
            }

            //合并redis中的规则上下文
            Map<String, Object> ruleItemByRedis = getRuleContext(rs, ruleId);
            // The context is read again after the start check. It overrides next_time,
            // executed_times and status from the row, so the checks below use the runtime values.
            if (ruleItemByRedis != null) {
                ruleItem.putAll(ruleItemByRedis);
            }

            Object nextTimeStr = ruleItem.get("next_time");
            if (nextTimeStr != null) {
                Date nextDate = DateUtil.toDate(nextTimeStr.toString());
                Long nextTime = nextDate.getTime();
                // Too early: the rule is resubmitted for the remaining gap and this call ends
                // without running the rule.
                if (nowTime < nextTime) {
                    long delayTime = DateUtil.getDelayTime(nextTime - nowTime);
                    rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
                    LOGGER.debug("规则引擎，{}, 还没到执行时间{}，重新提交时间轮", ruleId, nextTimeStr);
                    return null;
                }
            } else {
                // With no next_time, an aggregation rule starts from its initial aggregation
                // window. Any other rule treats now as its due time.
                if ("aggregation".equals(ruleItem.get("source"))) {
                    Object exec_strategy = ruleItem.get("exec_strategy");
                    String execStrategyStr = "";
                    if (exec_strategy instanceof String) {
                        execStrategyStr = exec_strategy.toString();
                    } else {
                        execStrategyStr = JSONObject.toJSONString(exec_strategy);
                    }
                    // getInitAggBeginTime returns a Long, so in this branch next_time holds a
                    // number rather than formatted text.
                    nextTimeStr = getInitAggBeginTime(rs, MapUtils.getString(ruleItem, "cron"), execStrategyStr);
                } else {
                    nextTimeStr = DateUtil.formatDateMilliSecond(nowTime);
                }
                ruleItem.put("next_time", nextTimeStr);
            }

            LOGGER.debug("规则引擎，开始执行规则调度,{}", ruleId);
            //验证结束条件是否满足
            RuleScriptResult endConditionResult = endConditionHandler(rs, ruleItem);
            // When the end condition holds, the status is set to END both in the table and in the
            // Redis context. No further task is submitted, so the timer chain stops here.
            if (endConditionResult.result != null && endConditionResult.result) {
                Map<String, Object> updateItem = new HashMap<>();
                updateItem.put("id", ruleId);
                updateItem.put("execution_status", EnumRuntimeStatus.END.getCode());
                rs.browse(ruleId).call("update", updateItem);
                addRuleContextField(rs, ruleId, "execution_status", EnumRuntimeStatus.END.getCode());
                return null;
            }


            //判断前置条件是否满足
            RuleScriptResult preConditionResult = ruleExecConditionHandler(rs, ruleItem, null);
            // paramMap is null on timer ticks, so condition expressions run without parameters
            // here.
            Boolean ruleConditionFlag = preConditionResult.result;
            // Only a true result runs the program and the notice; false or null go straight to the
            // run accounting.
            if (ruleConditionFlag != null && ruleConditionFlag) {
                try {
                    //满足前置条件
                    mainProgramHandlerWithContext(rs, ruleItem, ruleContext);
                } catch (Exception e) {
                    // A main program failure is logged and does not stop the run count or the
                    // rescheduling below.
                    LOGGER.error("规则引擎，运行主程序异常，ruleItem：{}", ruleItem, e);
                }
                //通知
                rs.call("notice", ruleItem);
            }

            //是否执行完成
            execModeHandler(rs, ruleItem, preConditionResult, endConditionResult);
        } catch (Exception e) {
            LOGGER.error("规则引擎, execRuleByTimer执行异常，延迟一分钟重新提交，参数:{}", params, e);
            // Any unexpected failure resubmits the rule with a 60 s delay, so the timer chain
            // keeps going.
            rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", 60 * 1000, ruleId);
        }

        // Every path returns null; the return value carries no result.
        return null;
    }

    /**
     * Decides the status after a configuration update: STOPPED when disabled, END when
     * end_execute_time has passed, otherwise a fresh decision against the runs done only when
     * mode, times or end settings changed; with no change the execution_status in the incoming map
     * is returned.
     */
    private String getRuleExecuteStatus(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> oldRuleItem, Integer executedTimes) {
        if ("0".equals(ruleItem.get("is_enable"))) {
            return EnumRuntimeStatus.STOPPED.getCode();
        }
        Object end_execute_time = MapUtils.getObject(ruleItem, "end_execute_time");
        if (end_execute_time != null
                && org.apache.commons.lang.StringUtils.isNotBlank(end_execute_time.toString())) {
            Long endExecuteTime = DateUtil.getTime(end_execute_time);
            if (System.currentTimeMillis() > endExecuteTime) {
                return EnumRuntimeStatus.END.getCode();
            }
        }

        String executionMode = MapUtils.getString(ruleItem, "execution_mode");
        String oldExecutionMode = MapUtils.getString(oldRuleItem, "execution_mode");
        // Missing times default to 1 on both sides, so two missing values compare as equal.
        Integer executionTimes = MapUtils.getInteger(ruleItem, "execution_times", 1);
        Integer oldExecutionTimes = MapUtils.getInteger(oldRuleItem, "execution_times", 1);

        String executionEnd = MapUtils.getString(ruleItem, "execution_end");
        String oldExecutionEnd = MapUtils.getString(oldRuleItem, "execution_end");

        if (executedTimes == null) {
            executedTimes = 0;
        }
        //判断执行模式、执行次数发生改变的情况下
        Boolean isExecModeChanged = false;
        // Any change to mode, times, end kind, end expression or end judge re-evaluates the status
        // against the runs already done; with no change the current status is kept.
        if (!executionMode.equals(oldExecutionMode)) {
            isExecModeChanged = true;
        }

        if (!oldExecutionTimes.equals(executionTimes)) {
            isExecModeChanged = true;
        }

        if (!Objects.equals(executionEnd, oldExecutionEnd)) {
            isExecModeChanged = true;
        }

        if (EnumHighCodeExecutionEnd.EXPRESSION.getCode().equals(executionEnd)) {
            if (!MapUtils.getString(oldRuleItem, "execution_end_expression", "").equals(MapUtils.getString(ruleItem, "execution_end_expression", ""))) {
                isExecModeChanged = true;
            } else {
                String executionEndJudge = MapUtils.getString(ruleItem, "execution_end_judge", "");
                String oldExecutionEndJudge = MapUtils.getString(oldRuleItem, "execution_end_judge", "");
                if (!executionEndJudge.equals(oldExecutionEndJudge)) {
                    isExecModeChanged = true;
                }
            }
        }

        if (isExecModeChanged) {
            // For example, mode "1" with one run done gives END; mode "2" with times 3 gives END
            // after 4 runs and EXECUTING after 3.
            if ("1".equals(executionMode)) {
                if (executedTimes > 0) {
                    return EnumRuntimeStatus.END.getCode();
                }
            } else if ("2".equals(executionMode)) {
                // Mode 2 is ended only once the runs exceed the configured times; reaching them
                // exactly still gives EXECUTING.
                if (executedTimes > executionTimes) {
                    return EnumRuntimeStatus.END.getCode();
                }
            }
            return EnumRuntimeStatus.EXECUTING.getCode();
        }

        return (String) ruleItem.get("execution_status");
    }

    public Boolean needSubmitTaskScheduler(RecordSet rs, Map<String, Object> ruleItem, Integer executedTimes) {
        // A rule already at END is never resubmitted. Mode 1 runs while no run has happened, mode
        // 2 while runs are below times, and every other mode always.
        if (ruleItem.containsKey("execution_status")
                && EnumRuntimeStatus.END.getCode().equals(ruleItem.get("execution_status"))) {
            return false;
        }
        if (executedTimes == null) {
            executedTimes = 0;
        }

        String executionMode = MapUtils.getString(ruleItem, "execution_mode");
        if ("1".equals(executionMode)) {
            if (executedTimes == 0) {
                return true;
            }
        } else if ("2".equals(executionMode)) {
            // A missing execution_times counts as 0, so a mode "2" rule without times is never
            // resubmitted. With times 3, counts 0 to 2 resubmit and 3 stops.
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
     * 订阅调用
     *
     * @param rs
     * @param ruleEngineId
     * @param paramMap
     */
    public void execRuleBySubscribe(RecordSet rs, String ruleEngineId, Map<String, Object> paramMap) {
        // Runs an event-triggered rule once with the incoming paramMap: loads the enabled cached
        // rule, evaluates the precondition with those parameters and runs the main program. No run
        // count, status, next time or notice is kept on this path.
        if (PROGRAM_RS == null) {
            // PROGRAM_RS is needed by the subscribe branch of mainProgramHandler and is set here
            // on first use.
            PROGRAM_RS = rs.getMeta().get("iiot_program_user_program");
        }

        List<String> properties = Arrays.asList(
                "main_program",
                "trigger_type",
                "main_program_expression",
                "main_program_script",
                "condition",
                "condition_expression",
                "condition_judge",
                "condition_pre_result",
                "condition_script");
        if (RULE_ENGINE_CACHE_RS == null) {
            RULE_ENGINE_CACHE_RS = rs.getMeta().get("iiot_ruleengine_cache");
        }
        // The cache rowset is fetched once and reused through the static field.
        List<Map<String, Object>> ruleEngineList = RULE_ENGINE_CACHE_RS.search(Filter.equal("id", ruleEngineId).and(Filter.equal("is_enable", "1")),
                properties, 1, 0, null);
        if (CollectionUtils.isEmpty(ruleEngineList)) {
            return;
        }
        //判断前置条件是否满足
        RuleScriptResult preConditionResult = ruleExecConditionHandler(rs, ruleEngineList.get(0), paramMap);
        Boolean ruleConditionFlag = preConditionResult.result;
        if (ruleConditionFlag != null && ruleConditionFlag) {
            //满足前置条件
            mainProgramHandler(rs, ruleEngineList.get(0), paramMap);
        }
    }

    /**
     * 获取规则执行一次的时长
     *
     * @param rs
     * @param ruleId
     * @param endTime
     */
    public Long getAggDuration(RecordSet rs, String ruleId, Long endTime) {

        // Reads exec_strategy and cron of the enabled cached rule only. Unlike
        // getLastAggDurationMs there is no table fallback, so a rule missing from the cache
        // throws.
        List<String> properties = new ArrayList<>(Arrays.asList(
                "exec_strategy",
                "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache")
                .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                        properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }
        Map<String, Object> ruleMap = rules.get(0);
        String execStrategyStr = null;
        // exec_strategy may be stored as text or as an object; both become JSON text before
        // reaching DateUtil.
        if (ruleMap.get("exec_strategy") instanceof String) {
            execStrategyStr = MapUtils.getString(ruleMap, "exec_strategy");
        } else {
            execStrategyStr = JSONObject.toJSONString(ruleMap.get("exec_strategy"));
        }

        return DateUtil.getAggDurationMs(rs, endTime, execStrategyStr, MapUtils.getString(ruleMap, "cron"));
    }

    /**
     * 获取规则上一次执行起始时间所在聚合周期的时长
     *
     * @param rs
     * @param ruleId
     * @param currAggStartTime
     */
    public Long getLastAggDurationMs(RecordSet rs, String ruleId, Long currAggStartTime) {
        // Returns the length of the aggregation period before currAggStartTime: from the cron
        // utility when a cron string is set, otherwise from the frequency or cycle settings of
        // exec_strategy, and 0 when none match.
        List<String> properties = new ArrayList<>(Arrays.asList(
                "exec_strategy",
                "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache")
                .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                        properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            // Falls back to the rule table when the cache has no enabled row.
            rules = rs.getMeta().get("iiot_ruleengine")
                    .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                            properties, 1, 0, "");
        }
        if (rules == null || rules.size() == 0) {
            throw new AppException("该规则引擎不存在:" + ruleId);
        }
        Map<String, Object> ruleMap = rules.get(0);

        String cron = (String) ruleMap.get("cron");
        if(!Objects.isNull(cron)
                && org.apache.commons.lang.StringUtils.isNotBlank(cron)){
            //聚合规则中有cron表达式时按cron计算
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            // The cron case ignores the strategy entirely, whereas getInitAggBeginTime uses cron
            // only when the strategy rule is "cron".
            Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration", cron,currAggStartTime);
            return nextExecutionTime.toMillis();
        }

        String execStrategyStr = null;
        if (ruleMap.get("exec_strategy") instanceof String) {
            execStrategyStr = MapUtils.getString(ruleMap, "exec_strategy");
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

        if ("frequency".equals(execTimeRule)) {
            if ("custom".equals(execTimeFrequency)) {
                if ("m".equals(execTimeUnit)) {
                    // Custom frequency supports only minutes and hours. For example, a count of 5
                    // with unit "h" gives 18000000 ms.
                    return execTimeCount * 60 * 1000L;
                } else if ("h".equals(execTimeUnit)) {
                    // Any other custom unit falls through to the final 0.
                    return execTimeCount * 60 * 60 * 1000L;
                }
            } else {
                // For example, "15m" gives 900000 ms and "1d" gives 86400000 ms.
                if ("1m".equals(execTimeFrequency)) {
                    return 60 * 1000L;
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
        }else if ("cycle".equals(execTimeRule)) {
            if ("day".equals(execTimeRepetitionFrequency)) {
                // Daily and weekly cycles use fixed lengths of 86400000 and 604800000 ms.
                return 24 * 60 * 60 * 1000L;
            } else if ("week".equals(execTimeRepetitionFrequency)) {
                return 7 * 24 * 60 * 60 * 1000L;
            } else if ("month".equals(execTimeRepetitionFrequency)) {
                // For monthly cycles the length is the real previous month before the start. For
                // example, a start on 1 March gives the length of February.
                Date preEndTime = new Date(currAggStartTime);
                Calendar calender = Calendar.getInstance();
                calender.setTime(preEndTime);
                // Calendar uses the default time zone, so the month step follows local calendar
                // dates.
                calender.add(Calendar.MONTH, -1);
                return currAggStartTime - calender.getTimeInMillis();
            }
        }

        // Unrecognised strategies give 0.
        return 0L;
    }

    /**
     * 获取聚合规则的初始执行开始时间
     *
     * @param rs
     * @param ruleId
     * @return
     */
    public Long getInitAggStartTime(RecordSet rs, String ruleId) {
        // Same cache-then-table lookup as getLastAggDurationMs, then the start time is derived by
        // getInitAggBeginTime.
        List<String> properties = new ArrayList<>(Arrays.asList(
                "exec_strategy",
                "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine_cache")
                .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                        properties, 1, 0, "");
        if (rules == null || rules.size() == 0) {
            rules = rs.getMeta().get("iiot_ruleengine")
                    .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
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

    public Long getInitAggBeginTime(RecordSet rs, String cron, String execStrategyStr) {
        RuleExecStrategy ruleExecStrategy = JSONObject.parseObject(execStrategyStr, RuleExecStrategy.class);
        // A cron start applies only when the strategy rule is "cron" and a cron string is present;
        // otherwise DateUtil derives it from the strategy.
        if(("cron").equals(ruleExecStrategy.exec_time_rule)
                && !Objects.isNull(cron)
                && org.apache.commons.lang.StringUtils.isNotBlank(cron)){
            //按cron表达式获取上一次执行时间
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            // The cron utility is given null as its reference time.
            return (Long)cronUtils.call("getLastExecutionTime", cron,null);
        }
        return DateUtil.getInitAggBeginTime(execStrategyStr);
    }

    /**
     * 根据id重建聚合规则的缓存数据
     *
     * @param rs
     * @param ruleId
     * @return
     */
    public void initAggContextById(RecordSet rs, String ruleId) {
        // Rebuilds the aggregation window for one enabled rule from the table; nothing happens
        // when the rule is missing or disabled.
        List<String> properties = new ArrayList<>(Arrays.asList(
                "id",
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
                "end_execute_time",
                "execution_end",
                "exec_strategy",
                "dest_store",
                "cron"));
        List<Map<String, Object>> rules = rs.getMeta().get("iiot_ruleengine")
                .search(Filter.equal("id", ruleId).and(Filter.equal("is_enable", "1")),
                        properties, 1, 0, "");
        if (rules != null && rules.size() > 0) {
            addInitAggContext(rs, rules.get(0));
        }
    }

    /**
     * 更新缓存中的字段值
     *
     * @param rs
     * @param ruleId
     * @param values
     * @return
     */
    @SDK.MethodService
    public Boolean updateRuleContext(RecordSet rs, String ruleId, Map<String, Object> values) {
        //先获取再合并，然后写回
        Map<String, Object> ruleContext = getRuleContext(rs, ruleId);
        // Read, merge, write is not atomic; a concurrent writer to the same rule context can lose
        // its fields.
        ruleContext.putAll(values);
        // The merged map is written back through the addRuleContext service, which stores it under
        // the rule id in the shared context hash.
        rs.call("addRuleContext", ruleId, JSONObject.toJSONString(ruleContext));

        return true;
    }


    /**
     * The method never returns, so a caller has to give it a thread of its own; an interrupt
     * during the sleep is swallowed and the loop carries on.
     */
    public void checkRuleEngineRedisLock(RecordSet rs) {
        // This loop never ends and checks every 30 s. Each pass uses a fresh Meta, which is always
        // closed, and the context handler is always cleared.
        while (true) {
            try {
                Meta meta = rs.getMeta().createNewMeta();
                try {
                    // The context handler gets the new Meta so that calls made during the pass use
                    // it.
                    BaseContextHandler.setMeta(meta);
                    checkRuleEngineRedisLockProcess(meta);
                    meta.flush();
                } catch (Exception ex) {
                    LOGGER.error("规则引擎, 定时检测redis锁异常", ex);
                } finally {
                    if (meta != null) {
                        meta.close();
                    }
                    BaseContextHandler.remove();
                }
            } catch (Exception e) {
                LOGGER.error("rule engine redis lock error:", e);
            }
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Goes over every enabled rule and reads a service name from Redis for it. When that name is
     * blank or equals this service's name, a further Redis call is made with CURRENT_SERVICE_NAME
     * and 60, and the rule id is recorded in ruleId2ServiceNameMap; otherwise the id is removed
     * from that map.
     */
    private void checkRuleEngineRedisLockProcess(Meta meta) {
        Filter filter = Filter.equal("is_enable", "1");
        List<Map<String, Object>> rules = meta.get("iiot_ruleengine")
                .search(filter, Arrays.asList("*"), 1000000, 0, "");
        if (CollectionUtils.isEmpty(rules)) {
            return;
        }
        for (Map<String, Object> rule : rules) {
            String ruleId = (String) rule.get("id");
            String lockKey = String.format("", ruleId);
            String ruleEngineService = (String) RuleEngineConstant.Rs.REDIS_RS.call("getString", lockKey);
            if (org.apache.commons.lang.StringUtils.isBlank(ruleEngineService)
                    || ruleEngineService.equals(RuleEngineConstant.CURRENT_SERVICE_NAME)) {
                RuleEngineConstant.Rs.REDIS_RS.call("getString", lockKey, RuleEngineConstant.CURRENT_SERVICE_NAME, 60);
                //本地记录服务名
                ruleId2ServiceNameMap.put(ruleId, ruleEngineService);
            } else {
                //删除本地缓存
                ruleId2ServiceNameMap.remove(ruleId);
            }
        }

    }


    /**
     * 验证结束条件是否满足
     *
     * @param rs
     * @param ruleItem
     * @return
     */
    private RuleScriptResult endConditionHandler(RecordSet rs, Map<String, Object> ruleItem) {
        // Returns result true when the rule should stop: end_execute_time has passed, the run
        // limit of mode "1" or "2" is reached, or the end expression says so. A true result makes
        // execRuleByTimer mark the rule END and stop resubmitting.
        RuleScriptResult ruleScriptResult = new RuleScriptResult();
        String execution_end = (String) ruleItem.get("execution_end");

        // executed_times may arrive as a number or as text, so it is read as a string and parsed.
        Integer executedTimes = 0;
        if(ruleItem.get("executed_times") != null
                && !"".equals(MapUtils.getString( ruleItem, "executed_times"))){
            executedTimes = Integer.parseInt(MapUtils.getString( ruleItem, "executed_times"));
        }

        //如果结束时间不为空,且结束时间小于当前时间， 则设置为结束执行
        if (ruleItem.get("end_execute_time") != null
                && org.apache.commons.lang.StringUtils.isNotBlank(MapUtils.getString(ruleItem, "end_execute_time"))) {
            Long endExecuteTime = DateUtil.getTime(ruleItem.get("end_execute_time"));
            long currTime = System.currentTimeMillis();
            if (endExecuteTime < currTime) {
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        }

        String executionMode = (String) ruleItem.get("execution_mode");
        // For example, mode "2" with times 5 and 5 runs done ends here before the end expression
        // is looked at.
        if ("1".equals(executionMode)) {
            //一次
            if (executedTimes >= 1) {
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        } else if ("2".equals(executionMode)) {
            //多次
            Integer executionTimesConfig = 0;
            if (ruleItem.get("execution_times") != null) {
                executionTimesConfig = MapUtils.getInteger(ruleItem, "execution_times");
            }
            if (executedTimes >= executionTimesConfig) {
                ruleScriptResult.result = true;
                return ruleScriptResult;
            }
        }

        // execution_end 1 means keep running. Any code other than 1 or 2 falls through to result
        // true, which ends the rule.
        if ("1".equals(execution_end)) {
            //继续执行
            ruleScriptResult.result = false;
            return ruleScriptResult;
        } else if ("2".equals(execution_end)) {
            //表达式
            String executionEndExpression = (String) ruleItem.get("execution_end_expression");
            try {
                String executionEndJudge = (String) ruleItem.get("execution_end_judge");
                // The end expression receives no parameters, and its result is cast to Boolean.
                Boolean scriptResult = (Boolean) rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams", executionEndExpression);
                if (scriptResult != null) {
                    if ("1".equals(executionEndJudge)) {
                        //真则结束
                        ruleScriptResult.result = scriptResult;
                        return ruleScriptResult;
                    } else if ("2".equals(executionEndJudge)) {
                        //假则结束
                        ruleScriptResult.result = !scriptResult;
                        return ruleScriptResult;
                    } else {
                        //变化结束
                        String executionEndPreResult = (String) ruleItem.get("execution_end_pre_result");
                        ruleScriptResult.expressionResult = scriptResult.toString();
                        // Judge 3 (value change) ends the rule only when a previous result exists
                        // and differs from the current one. The first evaluation never ends it,
                        // and its result is returned so it can be stored as
                        // execution_end_pre_result.
                        if (executionEndPreResult != null
                                && !executionEndPreResult.equals(scriptResult.toString())) {
                            ruleScriptResult.result = true;
                            return ruleScriptResult;
                        }
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }
                }

                // A null script result does not end the rule.
                ruleScriptResult.result = false;
                return ruleScriptResult;
            } catch (Exception e) {
                // When the expression throws, the error is logged and control falls to the final
                // result true, so the rule ends.
                LOGGER.error("规则引擎:{}，的结束条件执行异常：{}", ruleItem.get("id"), executionEndExpression, e);
            }
        }
        ruleScriptResult.result = true;
        return ruleScriptResult;
    }

    /**
     * 验证是否满足执行条件
     *
     * @param rs
     * @param ruleItem
     * @return
     */
    private RuleScriptResult ruleExecConditionHandler(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> paramMap) {
        RuleScriptResult ruleScriptResult = new RuleScriptResult();
        String condition = (String) ruleItem.get("condition");
        String ruleId = (String) ruleItem.get("id");
        // Condition 1 always passes. Any unrecognised condition code also passes, through the
        // final return.
        if ("1".equals(condition)) {
            ruleScriptResult.result = true;
            return ruleScriptResult;
        } else if ("2".equals(condition)) {
            String condition_expression = (String) ruleItem.get("condition_expression");
            try {
                String conditionJudge = (String) ruleItem.get("condition_judge");
                // The expression runs with paramMap, and its result is compared through its text
                // form.
                Object scriptResult = RuleEngineConstant.Rs.SCRIPT_PROCESSOR_RS.call("execScript", condition_expression, paramMap);
                if (scriptResult != null) {
                    if ("1".equals(conditionJudge)) {
                        // Boolean.valueOf of the text counts anything other than "true", ignoring
                        // case, as false.
                        ruleScriptResult.result = Boolean.valueOf(scriptResult.toString());
                        return ruleScriptResult;
                    } else if ("2".equals(conditionJudge)) {
                        Boolean scriptResultBoolean = Boolean.valueOf(scriptResult.toString());
                        ruleScriptResult.result = !scriptResultBoolean;
                        return ruleScriptResult;
                    } else {
                        String conditionPreResult = (String) ruleItem.get("condition_pre_result");
                        // For value-change judging, the first run, with no stored previous result,
                        // does not pass. expressionResult carries the current value forward.
                        if (conditionPreResult != null
                                && !conditionPreResult.equals(scriptResult.toString())) {
                            ruleScriptResult.result = true;
                        } else {
                            ruleScriptResult.result = false;
                        }
                        ruleScriptResult.expressionResult = scriptResult.toString();
                        return ruleScriptResult;
                    }
                }

                ruleScriptResult.result = false;
                return ruleScriptResult;
            } catch (Exception e) {
                // An expression error makes the condition false, whereas an error in the end
                // expression ends the rule.
                LOGGER.error("规则引擎:{}，的前置条件执行异常：{}", ruleItem.get("id"), condition_expression);
                ruleScriptResult.result = false;
                return ruleScriptResult;
            }

        } else if ("3".equals(condition)) {
            // Condition 3 builds a Polish-notation list of "&" and "|" operators and Boolean
            // results of user programs, and PolandExpressionUtils evaluates it.
            Filter conditionScriptList = null;
            try {
                // The stored list is serialised back to JSON so that Filter.parse can read it as a
                // filter list.
                String conditionScript = JSON.toJSONString(ruleItem.get("condition_script"));
                conditionScriptList = Filter.parse(conditionScript);
            } catch (Exception e) {
                LOGGER.error("规则引擎[{}]的前置条件脚本数据异常，无法按波兰表达式解析,脚本：{}", ruleId, ruleItem.get("condition_script"));
                ruleScriptResult.result = false;
                return ruleScriptResult;
            }
            List<Object> polandExpression = new ArrayList<>();
            for (Object conditionItem : conditionScriptList) {
                // Strings other than "&" and "|" add nothing to the expression.
                if (conditionItem instanceof String) {
                    if ("&".equals(conditionItem) || "|".equals(conditionItem)) {
                        polandExpression.add(conditionItem);
                        continue;
                    }
                } else if (conditionItem instanceof Filter.FilterOp) {
                    //表达式
                    Map programMap = null;
                    try {
                        programMap = (Map) ((Filter.FilterOp)conditionItem).getValue();
                        if (programMap == null) {
                            LOGGER.error("规则引擎的前置条件解析异常，脚本内容{}", ruleItem.get("condition_script"));
                            ruleScriptResult.result = false;
                            return ruleScriptResult;
                        }
                    } catch (Exception e) {
                        LOGGER.error("规则引擎的前置条件解析异常，脚本内容{}", ruleItem.get("condition_script"), e);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }

                    // Each operand's value holds a user program id. A missing or disabled program
                    // makes the whole condition false instead of being skipped.
                    String programId = (String) programMap.get("value");
                    Filter filter = Filter.equal("id", programId).and(Filter.equal("is_enable", "1"));
                    List<Map<String, Object>> userProgramList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program")
                            .call("search", filter, Arrays.asList("id", "content"), 1, 0, null);
                    if (userProgramList == null || userProgramList.size() == 0) {
                        LOGGER.error("规则引擎：{}运行前置条件异常，用户编程id{}找不到或已停用", ruleItem.get("id"), programId);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }

                    Map<String, Object> userProgram = userProgramList.get(0);
                    try {
                        // Each operand program runs without parameters and must return a Boolean,
                        // which takes the operand's place in the list.
                        Boolean execResult = (Boolean) rs.getMeta().get("iiot_program_script_processor").call("execScriptNoParams", userProgram.get("content"));
                        polandExpression.add(execResult);
                        continue;
                    } catch (Exception e) {
                        LOGGER.error("规则引擎：{}运行前置条件异常，用户编程id{},内容：{}", ruleItem.get("id"), userProgram.get("id"), userProgram.get("content"), e);
                        ruleScriptResult.result = false;
                        return ruleScriptResult;
                    }
                }
            }
            ruleScriptResult.result = PolandExpressionUtils.getResult(polandExpression);
            return ruleScriptResult;
        }
        ruleScriptResult.result = true;
        return ruleScriptResult;
    }

    /**
     * Runs the main program with the rule's Redis context as its parameters.
     */
    private void mainProgramHandlerWithContext(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> ruleContext) {
        mainProgramHandler(rs, ruleItem, ruleContext);
    }

    /**
     * 添加初始的聚合规则缓存数据
     *
     * @param rs
     * @param ruleItem
     */
    private void addInitAggContext(RecordSet rs, Map<String, Object> ruleItem) {
        // Seeds or refreshes a rule's aggregation state in Redis: the first window's start, end
        // and next duration, the enabled entity ids when auto_exec is set, and next_time as window
        // end plus a delay. The current context is read first, so its other fields survive the
        // rewrite.
        Map<String, Object> ruleContext = getRuleContext(rs, MapUtils.getString(ruleItem, "id"));
        String execStrategy = null;
        if (ruleItem.get("exec_strategy") instanceof String) {
            execStrategy = MapUtils.getString(ruleItem, "exec_strategy");
        } else {
            execStrategy = JSONObject.toJSONString(ruleItem.get("exec_strategy"));
        }
        String cronString = (String) ruleItem.get("cron");
        Long aggBeginTime = getInitAggBeginTime(rs, cronString, execStrategy);

        // The window runs from the start plus one aggregation duration, and aggNextDuration is the
        // length of the window after it.
        Long aggEndTime = aggBeginTime + DateUtil.getAggDurationMs(rs, aggBeginTime, execStrategy, cronString);
        Long aggNextDuration = DateUtil.getAggDurationMs(rs, aggEndTime, execStrategy, cronString);
        String ruleEngineId = MapUtils.getString(ruleItem, "id");
        List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>) rs.getMeta().get("iiot_aggregation_rule").call("searchOrigin",
                Filter.equal("rule_engine_id", ruleEngineId),
                Arrays.asList("model_id", "entity_id",
                        "aggregation_rule_id", "auto_exec"), 1, 0, null);
        // When no aggregation rule points at this rule engine id, nothing is written, not even the
        // window.
        if (aggRuleList == null || aggRuleList.size() == 0) {
            return;
        }
        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        // auto_exec must be present on the aggregation rule, because it is unboxed in the test
        // below.
        Boolean autoExec = (Boolean) aggRuleItem.get("auto_exec");
        // Only rules with auto_exec get their enabled entity ids refreshed in the context.
        if (autoExec) {
            List<String> entityIds = (List<String>) rs.getMeta().get("iiot_aggregation_rule").call("getEnableEntityId",
                    aggRuleItem.get("model_id"), aggRuleItem.get("entity_id"), aggRuleItem.get("aggregation_rule_id"));
            ruleContext.put("entityIds", entityIds);
        }

        //如果缓存中的聚合时间与输入的起始时间不一致， 则写入缓存中
        if (!ruleContext.containsKey("aggNextDuration")
                || !aggNextDuration.equals(ruleContext.get("aggNextDuration"))
                || !aggBeginTime.equals(ruleContext.get("aggStartTime"))
                || !aggEndTime.equals(ruleContext.get("aggEndTime"))) {
            //更新下一次运行间隔
            ruleContext.put("aggStartTime", aggBeginTime);
            ruleContext.put("aggEndTime", aggEndTime);
            ruleContext.put("aggNextDuration", aggNextDuration);
        }
        //保存到redis
        addRuleContext(rs, MapUtils.getString(ruleItem, "id"), JSONObject.toJSONString(ruleContext));

        // The delay is chosen from the next window's length. For example, a 15-minute next window
        // gets a 5-minute delay, so the run falls due 5 minutes after aggEndTime.
        Long aggExecDelayDuration = getAggExecDelayDuration(rs, aggNextDuration);
        // The next run waits past the window end by a delay scaled to the window length, so late
        // data can arrive first.
        Long aggExecNextTime = aggEndTime + aggExecDelayDuration;
        String nextTime = DateUtil.formatDateMilliSecond(aggExecNextTime);
        Map<String, Object> updateItem = new HashMap<>();
        updateItem.put("next_time", nextTime);
        addRuleContextMap(rs, MapUtils.getString(ruleItem, "id"), updateItem);
    }

    /**
     * 运行主程序
     *
     * @param rs
     * @param ruleItem
     */
    private void mainProgramHandler(RecordSet rs, Map<String, Object> ruleItem, Map<String, Object> sysParams) {
        // Runs the rule's main program once. Mode "1" evaluates the expression directly. Mode "2"
        // looks up the listed enabled programs and either executes each at once for subscribe
        // triggers or pushes a message to each program's queue. Any other mode does nothing.
        String mainProgram = (String) ruleItem.get("main_program");

        String ruleId = (String) ruleItem.get("id");
        String trigger_type = (String) ruleItem.get("trigger_type");
        // A missing trigger_type counts as timer, so execute_times is added to the messages.
        Boolean isTimer = true;
        if (trigger_type != null && !"timer".equals(trigger_type)) {
            isTimer = false;
        }
        Integer executedTimes = 0;
        if (ruleItem.get("executed_times") != null) {
            executedTimes = MapUtils.getInteger(ruleItem, "executed_times");
            // The counter restarts at 0 before the increment, so it cannot overflow past
            // Integer.MAX_VALUE.
            if (executedTimes >= Integer.MAX_VALUE) {
                executedTimes = 0;
            }
        }
        // This value is used only as the execute_times in the outgoing messages. The stored count
        // is advanced in execModeHandler.
        executedTimes = executedTimes + 1;

        Date now = new Date();

        if ("1".equals(mainProgram)) {
            //主程序表达式
            String mainProgramExpression = (String) ruleItem.get("main_program_expression");
            // The expression receives sysParams: the Redis context on timer ticks, the event
            // parameters on subscribe runs.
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
            String mainProgramScript = MapUtils.getString(ruleItem, "main_program_script");
            if (org.apache.commons.lang.StringUtils.isBlank(mainProgramScript)) {
                return;
            }
            //主程序脚本
            List<String> programIds = getProgramIdOfMainProgram(mainProgramScript);
            if (programIds == null || programIds.size() == 0) {
                LOGGER.error("规则引擎" + ruleId + "的主程序脚本部分数据异常，无法解析到脚本id, 主程序脚本:{}", mainProgramScript);
                return;
            }
            Filter filter = Filter.in("id", programIds).and(Filter.equal("is_enable", "1"));
            // Programs come from the program cache model, while the precondition path reads
            // iiot_program_user_program.
            List<Map<String, Object>> userProgramList = (List<Map<String, Object>>) rs.getMeta().get("iiot_program_user_program_cache")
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
                // Subscribe rules run each program synchronously with the trigger parameters.
                // Other triggers queue a message on the program's own queue.
                if ("subscribe".equals(trigger_type)) {
                    // PROGRAM_RS is set in execRuleBySubscribe. This path is reached with
                    // subscribe triggers through that method.
                    PROGRAM_RS.browse(MapUtils.getString(program, "id"))
                            .call("execute", sysParams);
                } else {
                    rs.getMeta().get("iiot_program_queue")
                            .call("pushMessage", program.get("queue"), programMessage);
                }

            }

            List<String> existProgramIds = userProgramList.stream().
                    map(bean -> MapUtils.getString(bean, "id"))
                    .collect(Collectors.toList());
            // Ids that were requested but are not enabled or not found are only logged. The
            // programs that were found have already been dispatched.
            List<String> notExistProgramIds = programIds.stream().filter(programId -> !existProgramIds.contains(programId)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(notExistProgramIds)) {
                LOGGER.error("规则引擎：{}运行主程序异常，部分用户编程id：{}找不到或已停用", ruleItem.get("id"), notExistProgramIds);
            }
        }
    }


    /**
     * 处理执行模式， 判断执行次数是否合格
     *
     * @param rs
     * @param ruleItem
     * @param conditionResult
     */
    private void execModeHandler(RecordSet rs, Map<String, Object> ruleItem, RuleScriptResult conditionResult
            , RuleScriptResult endConditionResult) {
        // Books one timer run: counts it when the precondition passed, decides from the new count
        // whether another run is due, submits the next one-shot task, and records count,
        // next_time, status and previous expression results.
        Map<String, Object> updateItem = new HashMap<>();  //执行更新数据
        String ruleId = (String) ruleItem.get("id");

        Integer executedTimes = 0;
        if (ruleItem.get("executed_times") != null
                && org.apache.commons.lang.StringUtils.isNotBlank(MapUtils.getString(ruleItem, "executed_times"))) {
            executedTimes = MapUtils.getInteger(ruleItem, "executed_times");
        }

        if (executedTimes == null) {
            executedTimes = 0;
        }


        // executed_times is increased only when the precondition passed. A skipped run does not
        // use up one of the configured execution times.
        if (conditionResult.result) {
            executedTimes = executedTimes + 1;
            updateItem.put("executed_times", executedTimes);
        }

        //判断该任务是否需要重新提交
        Boolean submitFlag = needSubmitTaskScheduler(rs, ruleItem, executedTimes);
        // A next run is submitted only when a next time can be computed. A cron rule with no
        // future time yields null, and no task is submitted.
        if (submitFlag) {
            //获取下一次时间
            String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
            if (nextTimeStr != null) {
                updateItem.put("next_time", nextTimeStr);
                // The delay is computed again from the same ruleItem, whose next_time is still
                // this run's due time, so it points at the same next time.
                Long delayTime = getRuleDelayTime(rs, ruleItem);
                rs.getMeta().get("iiot_ruleengine_scheduler").call("submitRuleTaskOnce", delayTime, ruleId);
            }
        }
        if (submitFlag) {
            // The status stays EXECUTING even when no next time could be computed and no task was
            // submitted.
            updateItem.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
            //更新表达式结束的上一次结果
            if (conditionResult.expressionResult != null) {
                updateItem.put("condition_pre_result", conditionResult.expressionResult);
            }
            if (endConditionResult.expressionResult != null) {
                updateItem.put("execution_end_pre_result", endConditionResult.expressionResult);
            }
            LOGGER.debug("规则引擎，{}执行完毕，下次执行时间：{}", ruleId, updateItem.get("next_time"));
        } else {
            // On END, only this branch writes to the database. The executing branch updates only
            // the Redis context below.
            updateItem.put("execution_status", EnumRuntimeStatus.END.getCode());
            // 更新到数据库里面去
            rs.browse(ruleId).call("update", updateItem);
        }

        // The Redis context always gets the new count, the next_time and the status, whichever
        // branch was taken.
        addRuleContextMap(rs, ruleId, updateItem);

    }


    /**
     * 获取主程序列表
     *
     * @param mainProgramScript
     * @return
     */
    private List<String> getProgramIdOfMainProgram(String mainProgramScript) {
        // Blank input or unparseable JSON gives an empty list, and elements without a value entry
        // add null ids.
        if (org.apache.commons.lang.StringUtils.isBlank(mainProgramScript)) {
            return new ArrayList<>();
        }

        try {
            List<Map> maps = JSONObject.parseArray(mainProgramScript, Map.class);
            return maps.stream()
                    .map(bean -> MapUtils.getString(bean, "value"))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.error("主程序脚本数据有误，无法正确解析: {}", mainProgramScript);
        }

        return new ArrayList<>();
    }

    /**
     * Only logs at debug level; execRuleByTimer calls it through rs.call after a met precondition.
     */
    public void notice(RecordSet rs, Map<String, Object> values) {
        LOGGER.debug("规则引擎服务，运行主程序通知:{}, ", values);
    }

    /**
     * 获取规则引擎缓存内容
     *
     * @param rs
     * @param ruleEngineId
     * @return
     */
    @SDK.MethodService(description = "规则引擎上下文")
    public Map<String, Object> getRuleContext(RecordSet rs, String ruleEngineId) {
        // All rules share one Redis hash, iiot:data:rulecontext, with the rule id as field and the
        // context JSON as value.
        RecordSet redis = rs.getMeta().get("redis_utils");
        String ruleContext = (String) redis.call("hget", "iiot:data:rulecontext", ruleEngineId);
        // Missing or unparseable context yields an empty mutable map, never null.
        if (org.apache.commons.lang.StringUtils.isNotBlank(ruleContext)) {
            try {
                return (Map<String, Object>) JSON.parseObject(ruleContext, Map.class);
            } catch (Exception e) {
                LOGGER.error("规则引擎，上下文转化Map异常，规则引擎id:{},规则引擎内容：{}", ruleEngineId, ruleContext);
            }
        }
        return new HashMap<>();
    }

    /**
     * 写入规则引擎上下文
     *
     * @param rs
     * @param ruleEngineId
     * @param value
     */
    public void addRuleContext(RecordSet rs, String ruleEngineId, String value) {
        // Replaces the rule's whole context with value; callers merge first when other fields must
        // be kept.
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, value);
    }

    @SDK.MethodService
    public void addRuleContextField(RecordSet rs, String ruleEngineId, String key, Object value) {
        // Read, merge and write of a single key; like updateRuleContext, the three steps are not
        // atomic.
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        ruleContext.put(key, value);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
    }

    /**
     * 更新规则引擎的执行上下文
     *
     * @param rs
     * @param ruleEngineId
     * @param ruleEngineData
     */
    @SDK.MethodService
    public void addRuleContextMap(RecordSet rs, String ruleEngineId, Map<String, Object> ruleEngineData) {
        // A blank id or empty data returns before any Redis read or write.
        if (org.apache.commons.lang.StringUtils.isBlank(ruleEngineId)
                || ruleEngineData == null || ruleEngineData.size() == 0) {
            return;
        }
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        ruleContext.putAll(ruleEngineData);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
    }

    /**
     * 给缓存的聚合规则增加新的实体id
     *
     * @param rs
     * @param ruleEngineId
     * @param entityIds
     * @return
     */
    public void addRuleContextEntityIds(RecordSet rs, String ruleEngineId, List<String> entityIds) {
        // A missing or empty entityIds list is replaced by the given list as it is.
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        if (ruleContext.containsKey("entityIds")) {
            List<String> existEntityIds = (List<String>) ruleContext.get("entityIds");
            if (existEntityIds == null || existEntityIds.size() == 0) {
                ruleContext.put("entityIds", entityIds);
            } else {
                // New ids are appended and de-duplicated, keeping the first occurrence order.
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
     * 移除缓存的内容
     *
     * @param rs
     * @param ruleEngineIds
     */
    public void removeRuleContext(RecordSet rs, List<String> ruleEngineIds) {
        if (ruleEngineIds.isEmpty()) {
            return;
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        // hdel removes all the given rules in one call; an empty list returns before Redis is
        // touched.
        redis.call("hdel", "iiot:data:rulecontext", ruleEngineIds);
    }

    /**
     * 计算聚合执行延迟的时间
     *
     * @param rs
     * @param execDuration
     * @return
     */
    public Long getAggExecDelayDuration(RecordSet rs, Long execDuration) {
        // For example, a 30 minute window is under one hour, so the run waits 5 minutes after the
        // window ends.
        if (execDuration < 10 * 60 * 1000) {
            //10分钟内的 延迟2分钟
            return 2 * 60 * 1000L;
        }
        if (execDuration < 60 * 60 * 1000) {
            //一小时内的 延迟5分钟
            return 5 * 60 * 1000L;
        }
        // A window of exactly 24 hours is not under one day, so it gets the two-hour delay.
        if (execDuration < 24 * 60 * 60 * 1000) {
            //一天内的 延迟一小时
            return 60 * 60 * 1000L;
        }
        //两小时
        return 2 * 60 * 60 * 1000L;
    }

    /**
     * 移除聚合模型的设备id
     *
     * @param rs
     * @param ruleEngineId
     * @param entityIds
     */
    public void removeAggRuleContextEntityId(RecordSet rs, String ruleEngineId, List<String> entityIds) {
        // Does nothing when the context has no entity list or the list is empty; otherwise the
        // reduced list is written back.
        Map<String, Object> ruleContext = getRuleContext(rs, ruleEngineId);
        if (!ruleContext.containsKey("entityIds")) {
            return;
        }
        List<String> existEntityIds = (List<String>) ruleContext.get("entityIds");
        if (existEntityIds == null || existEntityIds.size() <= 0) {
            return;
        }
        // Removes every listed id; ids not present are ignored.
        existEntityIds.removeAll(entityIds);
        ruleContext.put("entityIds", existEntityIds);

        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hset", "iiot:data:rulecontext", ruleEngineId, JSONObject.toJSONString(ruleContext));
    }


    /**
     * 模拟运行规则引擎
     *
     * @param rs
     * @param ruleId
     */
    @SDK.MethodService(description = "测试规则引擎执行的脚本")
    public RecordSet testExecRule(RecordSet rs, String ruleId) throws UnknownHostException {
        // Runs the full timer path for the rule, including run counting, status changes and
        // scheduling of the next run.
        Map<String, Object> params = new HashMap<>();
        params.put("ruleId", ruleId);
        return execRuleByTimer(rs, params);
    }

    /**
     * 修改缓存中的下一次执行时间
     *
     * @param rs
     * @param ruleId
     * @param nextTimeStr
     */
    public void updateNextExecTime(RecordSet rs, String ruleId, String nextTimeStr) {
        // Only the Redis copy of next_time changes; the table row is left as it is.
        Map<String, Object> newValue = new HashMap<>();
        newValue.put("next_time", nextTimeStr);
        addRuleContextMap(rs, ruleId, newValue);
    }

    /**
     * 模拟mqtt触发, 测试脚本
     *
     * @param rs
     * @param msg
     * @param ruleId
     * @return
     */
    @SDK.MethodService(description = "测试mqtt触发的规则引擎执行脚本")
    public String testExecTrigger(RecordSet rs, String msg, String ruleId) {
        // Builds {iiot: {params: {msg}}} and runs the rule the way a subscription trigger would,
        // with no run counting.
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
     * 处理来源为null的数据
     */
    @SDK.MethodService(description = "修复规则引擎来源为null的数据")
    public String fixRuleEngineSource(RecordSet rs) {
        // Rows with a null or empty source get "ruleengine", written one row at a time.
        List<Map<String, Object>> ruleEngineList = rs.search(
                Filter.equalNull("source").or(Filter.equal("source", ""))
                , Arrays.asList("id")
                , 10000000, 0, null);
        if (ruleEngineList == null || ruleEngineList.size() <= 0) {
            return "执行完毕";
        }
        Map<String, Object> updateValue = new HashMap<>();
        updateValue.put("source", "ruleengine");
        for (Map<String, Object> ruleItem : ruleEngineList) {
            String id = MapUtils.getString(ruleItem, "id");
            rs.browse(id).update(updateValue);
        }

        return "执行完毕";
    }

    /**
     * Starts a low-code flow: every node is initialised with the shared context, then listener
     * nodes (complete, status, catch) and everything downstream of them start, then the remaining
     * nodes.
     */
    @SDK.MethodService(name = "execute", description = "执行规则引擎流程")
    public void execute(RecordSet rs, Map<String, Object> args) {
        // args must contain a Flow under "flow" and a RuntimeContext under "context".
        Flow flow = (Flow) MapUtils.getObject(args, "flow");
        RuntimeContext context = (RuntimeContext) MapUtils.getObject(args, "context");
        // Any failure during init or start is only logged. The nodes that were already started
        // stay running.
        try {
            // 设置前面创建好的上下文context
            context.setFlow(flow);
            // 获得所有节点
            List<AbsNode> nodes = flow.getNodes();
            // 初始化所有节点
            for (AbsNode node : nodes) {
                node.init(context);
            }
            // complete/status/catch 是监听事件触发的节点，优先启动它们及其下游节点，再启动其他节点
            Set<String> listenerNodeTypes = new HashSet<>(Arrays.asList("complete", "status", "catch"));
            // 用于去重
            Set<AbsNode> priorityStartNodes = new HashSet<>();
            for (AbsNode node : nodes) {
                // Node types are compared by name, and a node without a type is never treated as a
                // listener.
                if (node.getType() != null && listenerNodeTypes.contains(node.getType().getName())) {
                    // 收集监听器节点及其下游节点
                    collectListenerAndDownstreamNodes(node, priorityStartNodes);
                }
            }
            // Every node has been through init above before any node is started. This lets a
            // started node send to a downstream node that has not been started yet.
            for (AbsNode priorityNode : priorityStartNodes) {
                // The priority set is a HashSet, so priority nodes start in no fixed order among
                // themselves.
                priorityNode.start();
            }
            // 启动其他所有非优先级节点
            for (AbsNode node : nodes) {
                if (!priorityStartNodes.contains(node)) {
                    node.start();
                }
            }
        } catch (Exception e) {
            LOGGER.error("规则引擎【{}-{}】执行异常", flow.getName(), flow.getCurrentVersionId(), e);
        }
    }

    /**
     * 递归收集监听器节点及其所有下游节点
     */
    private void collectListenerAndDownstreamNodes(AbsNode currentNode, Set<AbsNode> priorityNodes) {
        // The visited check both removes duplicates and stops endless recursion when wires form a
        // cycle. A node reached from two listener nodes is collected only once, so it is started
        // only once.
        if (priorityNodes.contains(currentNode)) {
            return; // 避免环形结构导致的无限递归
        }
        priorityNodes.add(currentNode);

        // 获取当前节点的所有输出连接
        List<List<AbsNode>> wires = currentNode.getWires();
        if (wires == null || wires.isEmpty()) {
            return; // 末端节点
        }
        // 遍历所有输出端口
        for (List<AbsNode> wireNodes : wires) {
            // Each output port holds a list of target nodes; empty ports are skipped.
            if (ObjectUtil.isEmpty(wireNodes)) {
                continue;
            }
            // 递归处理每个下游节点
            for (AbsNode downstreamNode : wireNodes) {
                collectListenerAndDownstreamNodes(downstreamNode, priorityNodes);
            }
        }
    }

    /**
     * 获取规则引擎下一次执行时间
     *
     * @param rs
     * @param ruleItem
     * @return
     */
    public String getRuleNextExecTime(RecordSet rs, Map<String, Object> ruleItem) {
        // A missing next_time gives 0, and the calculation then starts from now.
        Long nextTime = DateUtil.getTime(ruleItem.get("next_time"));
        if (nextTime == 0) {
            nextTime = System.currentTimeMillis();
        }

        String executionMode = (String) ruleItem.get("execution_mode");
        if (org.apache.commons.lang.StringUtils.isBlank(executionMode)) {
            // A missing execution_mode falls back to the value held by rs itself.
            executionMode = rs.getStr("execution_mode");
        }

        // Mode "4" uses cron, aggregation rules with a strategy use DateUtil's aggregation
        // schedule, and every other rule steps by execution_duration.
        if (("4").equals(executionMode)) {
            //使用cron 表达式控制任务执行时间
            String cron = (String) ruleItem.get("cron");
            if (org.apache.commons.lang.StringUtils.isBlank(cron)) {
                LOGGER.error("规则引擎-->getRuleNextExecTime当前配置执行模式为cron，cron表达式不能为空");
                return null;
            }
            RecordSet cronUtils = rs.getMeta().get("iiot_cron_utils");
            // The duration to the next cron fire is taken relative to now, because null is passed
            // as the reference time.
            Duration nextExecutionTime = (Duration) cronUtils.call("getNextExecutionDuration",cron,null);
            if (!Objects.isNull(nextExecutionTime)) {
                Long startExecuteTime = DateUtil.getTime(ruleItem.get("start_execute_time"));
                Long currTime = System.currentTimeMillis();
                // While start_execute_time is still ahead, the next cron fire is counted from it.
                if (currTime < startExecuteTime) {
                    return (String) cronUtils.call("getNextExecutionTime", cron, startExecuteTime);
                }
                Long next = System.currentTimeMillis() + nextExecutionTime.toMillis();
                return DateUtil.formatDateMilliSecond(next);
            }else{
                LOGGER.warn("规则引擎-->getRuleNextExecTime执行Cron异常，cron：{} 不存在下次执行时间", cron);
                return null;
            }
        } else if ("aggregation".equals(ruleItem.get("source"))
                && ruleItem.get("exec_strategy") != null) {
            //用聚合的方式计算下一次执行时间
            String execStrategyStr = null;
            if (ruleItem.get("exec_strategy") instanceof String) {
                execStrategyStr = MapUtils.getString(ruleItem, "exec_strategy");
            } else {
                execStrategyStr = JSONObject.toJSONString(ruleItem.get("exec_strategy"));
            }
            // The aggregation branch starts from the stored next_time, or from now when next_time
            // is missing.
            Long aggExecNextTime = DateUtil.getAggNextExecTime(rs, nextTime, execStrategyStr);
            return DateUtil.formatDateMilliSecond(aggExecNextTime);
        } else {
            // Without execution_duration, no fixed-interval time can be derived, so null is
            // returned.
            if (!ruleItem.containsKey("execution_duration")) {
                return null;
            }
            Integer executionDuration = MapUtils.getInteger(ruleItem, "execution_duration");
            Long startExecuteTime = DateUtil.getTime(ruleItem.get("start_execute_time"));
            Long currTime = System.currentTimeMillis();

            // The time is advanced by whole intervals until it is at or past both the start time
            // and now. For example, next 10:00:00.000, a 1000 ms interval and now 10:00:02.500
            // give 10:00:03.000.
            while (nextTime < startExecuteTime || nextTime < currTime) {
                nextTime += executionDuration;
            }
            return DateUtil.formatDateMilliSecond(nextTime);
        }
    }

    /**
     * 获取一次性任务的提交间隔
     *
     * @param rs
     * @param ruleItem
     * @return
     */
    public Long getRuleDelayTime(RecordSet rs, Map<String, Object> ruleItem) {
        // The next time is recomputed rather than read, so it has already been stepped past now
        // before the delay is taken.
        String nextTimeStr = getRuleNextExecTime(rs, ruleItem);
        Long nextTime = DateUtil.getTime(nextTimeStr);
        Long currTime = System.currentTimeMillis();

        // The delay is the distance from now to the computed next time, passed through
        // DateUtil.getDelayTime.
        return DateUtil.getDelayTime(nextTime - currTime);
    }

    private void changeHighCodeExecutionStatus(Map<String, Object> values) {
        // Mutates the given map in place; applyVersion reads execution_status back from it
        // afterwards.
        if (values == null || values.isEmpty()) {
            return;
        }
        String strMode = MapUtils.getString(values, "mode");
        EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
        if (EnumRuleEngineMode.LOW_CODE.equals(enumMode)) {
            return;
        }
        // A disabled rule is STOPPED whatever its trigger. Enabled subscribe, mqtt and rabbitmq
        // rules become EXECUTING, and timer rules keep the status they had.
        if ("0".equals(values.get("is_enable"))) {
            values.put("execution_status", EnumRuntimeStatus.STOPPED.getCode());
            return;
        }

        String triggerType = MapUtils.getString(values, "trigger_type");
        if (("subscribe".equals(triggerType))
                || ("mqtt".equals(triggerType))
                || ("rabbitmq".equals(triggerType))) {
            values.put("execution_status", EnumRuntimeStatus.EXECUTING.getCode());
        }
    }
}
