/*
 * Defines a data model that keeps an in-memory copy of rule definitions: precondition, main
 * program, execution strategy, end condition, trigger source and runtime state. initAllRuleEngine
 * pages through the "iiot_ruleengine" model 1000 rows at a time. For each page it deletes cached
 * records that share the fetched ids and then recreates them from the fetched rows. The create and
 * update overrides drop null-valued entries before handing the values to the parent model's
 * implementation through callSuper.
 */
package com.lanrilor.iiot.apps.ruleengine.model.datacache;

import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.DateTimeProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;
import com.lanrilor.snest.sdk.properties.ListProperty;
import com.lanrilor.snest.sdk.properties.ObjectProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 规则引擎内存缓存模型
 * </p>
 *
 */
@SDK.Model(name = "iiot_ruleengine_cache", parent = "iiot_cache_model",
        type = SDK.Model.ModelType.Data,
        displayName = "规则引擎内存缓存模型")
public class RuleEngineCache extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RuleEngineCache.class);

    /**
     * Column definitions of the cache model. In each enum, the map keys are the stored codes and
     * the map values are the display labels. Numeric bounds are enforced by the property
     * definitions: execution_times ranges from 1 to 999999999, and execution_duration ranges from
     * 1000 to 267840000 ms.
     */
    static Property
            name = Property.String().displayName("规则名称").length(128).isRequired().isDisplayForModel().tooltips("请输入名称"),
    // 前置条件
    condition = Property.Enum().displayName("前置条件").length(10).isRequired().values(new LinkedHashMap<String, String>() {{
        // Precondition codes: "1" means none, "2" means expression (condition_expression), and "3"
        // means script (condition_script). The default is "1".
        put("1", "无条件");
        put("2", "表达式");
        put("3", "脚本");
    }}).defaultValue("1"),
            condition_expression = Property.Text().displayName("前置条件的表达式"),
            condition_script = Property.List().displayName("前置条件的脚本").length(5000),
            condition_judge = Property.Enum().displayName("前置条件判断依据").length(10).values(new LinkedHashMap<String, String>() {{
                // Judge codes for the precondition: "1" means true, "2" means false, and "3" means
                // value change. The same code set is repeated for execution_end_judge.
                put("1", "真");
                put("2", "假");
                put("3", "值变化");
            }}).defaultValue("1"),
            condition_pre_result = Property.Text().displayName("前置条件上次执行的结果").length(1000),
            // 主程序
            main_program = Property.Enum().displayName("主程序").isRequired().values(new LinkedHashMap<String, String>() {{
                // The main program is either an expression held as text ("1") or a script ("2").
                // The script is stored as a RuleEngine.MainProgramDefine object.
                put("1", "表达式");
                put("2", "脚本");
            }}).defaultValue("1"),
            main_program_expression = Property.Text().displayName("主程序表达式"),
            main_program_script = Property.Object(RuleEngine.MainProgramDefine.class).displayName("主程序脚本").length(5000),
            // 执行策略
            execution_mode = Property.Enum().displayName("执行模式").values(new LinkedHashMap<String, String>() {{
                // Code "4" pairs with the cron field. The other modes use execution_times and
                // execution_duration.
                put("1", "一次");
                put("2", "多次");
                put("3", "直到");
                put("4", "自定义Cron表达式");
            }}).defaultValue("1"),
            cron = Property.String().displayName("Cron表达式"),
            execution_times = Property.Integer().displayName("执行次数").minValue(1).maxValue(999999999).defaultValue(1),
            execution_duration = Property.Integer().displayName("执行间隔(ms)").minValue(1000).maxValue(267840000).defaultValue(1000),
            // 结束执行
            execution_end = Property.Enum().displayName("结束执行").values(new LinkedHashMap<String, String>() {{
                put("1", "无条件");
                put("2", "表达式");
            }}),
            execution_end_judge = Property.Enum().displayName("结束执行判断依据").length(10).values(new LinkedHashMap<String, String>() {{
                put("1", "真");
                put("2", "假");
                put("3", "值变化");
            }}).defaultValue("1"),
            execution_end_expression = Property.Text().displayName("结束执行的表达式"),
            execution_end_pre_result = Property.Text().displayName("结束执行表达式上次执行的结果").length(1000),
            labels = Property.Text().displayName("标签").length(2580),
            describe = Property.String().displayName("描述").length(500),
            executed_times = Property.Integer().displayName("已执行的次数"),
            is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {{
                // This is the only enum built on a HashMap instead of a LinkedHashMap, so the
                // order of its two options is not guaranteed to be insertion order.
                put("1", "启用");
                put("0", "停用");
            }}).defaultValue("1").isDbIndex(),
            execution_status = Property.Enum().displayName("执行模式").isRequired().values(new LinkedHashMap<String, String>() {{
                put("executing", "执行中");
                put("end", "结束");
            }}).defaultValue("executing").isDbIndex(),
            next_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("下次执行的时间"),
            trigger_type = Property.Enum().displayName("类型").isRequired().values(new LinkedHashMap<String, String>() {{
                // The trigger code decides which forward-config id is relevant:
                // mqtt_forward_config_id for "mqtt" and rabbitmq_forward_config_id for "rabbitmq".
                put("timer", "定时器");
                put("mqtt", "MQTT消费者");
                put("rabbitmq", "RabbitMq消费者");
            }}).defaultValue("timer").isDbIndex(),
            mqtt_forward_config_id = Property.String().displayName("同步配置").isDbIndex(),
            rabbitmq_forward_config_id = Property.String().displayName("同步配置").isDbIndex(),
            source = Property.Enum().displayName("来源").values(new LinkedHashMap<String, String>() {{
                put("ruleengine", "ruleengine");
                put("flow", "flow");
                put("order", "order");
            }}),
            start_execute_time = Property.DateTime().displayName("开始执行时间"),
            end_execute_time = Property.DateTime().displayName("结束时间"),
            exec_strategy = Property.Map().displayName("执行策略"),
            dest_store = Property.Map().displayName("目标存储");

    /**
     * Rebuilds the cache from the rule definitions. The rs argument is the cache model's record
     * set, and rs.getMeta() gives access to the source model.
     */
    @SDK.MethodService(description = "初始化所有的规则引擎进内存")
    public void initAllRuleEngine(RecordSet rs) {
        try {
            logger.info("规则引擎，开始初始化规则缓存数据");
            // The loop runs until a page comes back empty or shorter than the limit.
            Boolean hasNext = true;
            // These are the source columns copied into the cache. They are fetched by name, so a
            // column added to the model must also be added here to be cached.
            List<String> properties = new ArrayList<>(Arrays.asList("name", "condition", "condition_expression", "condition_script", "condition_script", "condition_judge", "condition_pre_result"
                    , "main_program", "main_program_expression", "main_program_script", "execution_mode", "execution_mode", "execution_times", "execution_duration"
                    , "execution_end_judge", "execution_end_expression", "execution_end_pre_result", "labels", "executed_times", "is_enable", "execution_status", "next_time"
                    , "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time", "end_execute_time", "execution_end", "exec_strategy", "dest_store", "cron"
            ));
            // Page size. With offsets 0, 1000, 2000 and so on, each query fetches the next block
            // of up to 1000 rules.
            Integer limit = 1000;
            Integer offset = 0;
            while (hasNext) {
                // The Filter is created with no conditions and the search is paged by limit and
                // offset.
                List<Map<String, Object>> iiotRuleEngines = rs.getMeta().get("iiot_ruleengine").search(new Filter(), properties, limit, offset, null);
                // The offset is advanced right after the query, before the rows are processed, so
                // the next pass requests the following page.
                offset += limit;
                if (iiotRuleEngines != null && iiotRuleEngines.size() > 0) {
                    List<String> ids = iiotRuleEngines.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                    // Finds which rule ids from this page already exist in the cache, asking only
                    // for the id column.
                    List<Map<String, Object>> iiotRuleEngineCaches = rs.search(Filter.in("id", ids), Collections.singletonList("id"), 0, 0, null);
                    if (iiotRuleEngineCaches != null && iiotRuleEngineCaches.size() > 0) {
                        List<String> cacheIds = iiotRuleEngineCaches.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                        // Existing cache records are deleted first so that recreating them from
                        // the source rows below replaces them rather than adding second copies.
                        rs.browse(cacheIds).delete();
                    }
                    rs.create(iiotRuleEngines);
                    // A short page, for example 350 rows, marks the end. A page of exactly 1000
                    // rows triggers one more query; that query returns nothing, and the else
                    // branch stops the loop.
                    if (iiotRuleEngines.size() < limit) {
                        hasNext = false;
                    }
                } else {
                    hasNext = false;
                }
            }
            logger.info("规则引擎，初始化规则引擎缓存数据结束");
        } catch (Exception e) {
            logger.error("规则引擎，初始化规则引擎缓存异常：", e);
        }
    }

    /**
     * A null list returns null without calling the parent. Otherwise each map is filtered first,
     * so no null-valued entry reaches the parent create.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList == null) {
            return null;
        }
        // property 处理 null
        List<Map<String, Object>> valuesNotNull = propertyDealNullList(valuesList);
        // Delegates to the parent model's create with the filtered copies and returns the parent's
        // RecordSet.
        return (RecordSet) rs.callSuper(RuleEngineCache.class, "create", new Object[]{valuesNotNull});
    }


    /**
     * Same null handling as create. A key whose value is null is dropped rather than written, so
     * update leaves that field unchanged instead of clearing it.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (values == null) {
            return null;
        }
        // property 处理 null
        Map<String, Object> valuesNotNull = propertyDealNull(values);
        return (RecordSet) rs.callSuper(RuleEngineCache.class, "update", new Object[]{valuesNotNull});
    }

    /**
     * Builds a new list in the same order as the input and leaves the caller's maps untouched. A
     * null element would throw a NullPointerException inside propertyDealNull.
     */
    private List<Map<String, Object>> propertyDealNullList(List<Map<String, Object>> valuesList) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> valueItem : valuesList) {
            result.add(propertyDealNull(valueItem));
        }
        return result;
    }

    /**
     * Copies only the non-null entries into a new HashMap, so key order is not kept. For example,
     * {name:"r1", cron:null} becomes {name:"r1"}, and an empty map yields an empty map.
     */
    private Map<String, Object> propertyDealNull(Map<String, Object> values) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
