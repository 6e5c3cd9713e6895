/*
 * Keeps an in-memory copy of rule-engine records and keeps the subscription side in step with it.
 * initAllRuleEngine reads the "iiot_ruleengine" model in pages of 1000 and keeps rows whose mode
 * is high-code, empty or null. It deletes cached rows with the same ids, then recreates them in
 * this model. The create override drops null values and registers each enabled high-code rule by
 * trigger type: subscribe-queue rules go to the queue map, MQTT and RabbitMQ rules to their
 * forward config. update and delete remove rule ids from the queue map, and getModelId memoises
 * entity-to-model lookups in a static map.
 */
package com.lanrilor.iiot.apps.ruleengine.model.datacache;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngine;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared as a data model under the "iiot_cache_model" parent; initAllRuleEngine fills it with
 * rows copied field by field from "iiot_ruleengine".
 */
@SDK.Model(name = "iiot_ruleengine_cache", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "规则引擎内存缓存模型")
public class RuleEngineCache extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineCache.class);

    // 规则引擎名称
    static Property name = Property.String().displayName("规则名称").length(128).isRequired().isDisplayForModel().tooltips("请输入名称");
    // 前置条件
    static Property condition = Property.Enum().displayName("前置条件").length(10).isRequired().values(
            new LinkedHashMap<String,String>(){{
                put("1", "无条件");
                put("2", "表达式");
                put("3", "脚本");
            }}).defaultValue("1");
    // 前置条件-表达式
    static Property condition_expression = Property.Text().displayName("前置条件的表达式");
    // 前置条件-脚本
    static Property condition_script = Property.List().displayName("前置条件的脚本").length(5000);
    // 前置条件-脚本-判断依据
    static Property condition_judge = Property.Enum().displayName("前置条件判断依据").length(10).values(
            new LinkedHashMap<String,String>(){{
                put("1", "真");
                put("2", "假");
                put("3", "值变化");
            }}).defaultValue("1");
    // 前置条件-脚本-上次执行结果
    static Property condition_pre_result = Property.Text().displayName("前置条件上次执行的结果").length(1000);

    // 主程序
    static Property main_program = Property.Enum().displayName("主程序").isRequired().values(
            new LinkedHashMap<String,String>(){{
                put("1", "表达式");
                put("2", "脚本");
            }}).defaultValue("1");
    // 主程序-表达式
    static Property main_program_expression = Property.Text().displayName("主程序表达式");
    // 主程序-脚本
    static Property main_program_script = Property.Object(RuleEngine.MainProgramDefine.class).displayName("主程序脚本").length(5000);

    // 执行模式
    static Property execution_mode = Property.Enum().displayName("执行模式").values(
            new LinkedHashMap<String,String>(){{
                put("1", "一次");
                put("2", "多次");
                put("3", "直到");
                put("4", "自定义Cron表达式");
            }}).defaultValue("1");
    // 执行模式cron
    static Property cron = Property.String().displayName("Cron表达式");
    // 执行模式次数
    static Property execution_times = Property.Integer().displayName("执行次数").minValue(1).maxValue(999999999).defaultValue(1);
    // 执行模式间隔
    static Property execution_duration = Property.Integer().displayName("执行间隔(ms)").minValue(1000).maxValue(267840000).defaultValue(1000);
    // 结束执行模式
    static Property execution_end = Property.Enum().displayName("结束执行").values(
            new LinkedHashMap<String,String>(){{
                put("1", "无条件");
                put("2", "表达式");
            }});
    // 结束表达式判断依据
    static Property execution_end_judge = Property.Enum().displayName("结束执行判断依据").length(10).values(
            new LinkedHashMap<String,String>(){{
                put("1", "真");
                put("2", "假");
                put("3", "值变化");
            }}).defaultValue("1");
    // 直到模式表达式
    static Property execution_end_expression = Property.Text().displayName("结束执行的表达式");
    // 直到模式表达式上次执行的结果
    static Property execution_end_pre_result = Property.Text().displayName("结束执行表达式上次执行的结果").length(1000);

    // 标签
    static Property labels = Property.Text().displayName("标签").length(2580);
    // 描述
    static Property description = Property.String().displayName("描述").length(500);
    // 已执行的次数
    static Property executed_times = Property.Integer().displayName("已执行的次数");
    // 状态（启用、禁用）
    static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(
            new HashMap<String,String>(){{
                // Only the string "1" counts as enabled: create registers a rule only when
                // is_enable equals "1", and update treats any other non-null value as disabled.
                put("1", "启用");
                put("0","停用");
            }}).defaultValue("1").isDbIndex();
    //执行状态
    static Property execution_status = Property.Enum().displayName("执行模式").isRequired().values(
            new LinkedHashMap<String,String>(){{
                put("executing", "执行中");
                put("end","结束");
            }}).defaultValue("executing").isDbIndex();

    // 下次执行的时间
    static Property next_time = Property.DateTime().length(3).displayName("下次执行的时间").dateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    // 触发器类型
    static Property trigger_type = Property.Enum().displayName("类型").isRequired().values(
            new LinkedHashMap<String,String>(){{
                // create acts on "subscribe", "mqtt" and "rabbitmq"; a "timer" rule, or any other
                // value, gets no registration there.
                put("timer", "定时器");
                put("subscribe", "数据订阅");
                put("mqtt", "MQTT消费者");
                put("rabbitmq", "RabbitMq消费者");
            }}).defaultValue("timer").isDbIndex();
    //mqtt消费者的forward_config_id
    static Property mqtt_forward_config_id = Property.String().displayName("同步配置").isDbIndex();
    //rabbitmq消费者的forward_config_id
    static Property rabbitmq_forward_config_id = Property.String().displayName("同步配置").isDbIndex();

    // 来源
    static Property source = Property.Enum().displayName("来源").values(
            new LinkedHashMap<String,String>(){{
                put("ruleengine", "ruleengine");
                put("flow", "flow");
                put("order", "order");
            }});
    // 开始执行时间
    static Property start_execute_time = Property.DateTime().displayName("开始执行时间");
    // 结束执行时间
    static Property end_execute_time = Property.DateTime().displayName("结束时间");

    // 目标属性
    static Property subscribe_property = Property.List().displayName("工况订阅范围").length(100000);
    // 触发方式
    static Property subscribe_trigger_type = Property.Enum().displayName("触发方式").values(
            new LinkedHashMap<String,String>(){{
                put("1", "模型任一属性有工况值上报即触发");
                put("2", "订阅的任一属性有工况上报即触发");
                put("3", "订阅的所有属性同时有工况上报即触发");
            }}).defaultValue("1");
    // 是否存储延迟
    static Property store_delay = Property.Boolean().displayName("时间窗口").defaultValue(false);
    // 存储延迟时长/秒
    static Property store_delay_duration = Property.Integer().displayName("触发时延(s)").minValue(1).maxValue(600).defaultValue(5);

    // 执行策略
    static Property exec_strategy = Property.Map().displayName("执行策略");
    // 目标存储
    static Property dest_store = Property.Map().displayName("目标存储");

    /**
     * New rows default to PENDING; initAllRuleEngine loads HIGH_CODE, empty and null modes, but
     * create registers only rules whose mode parses to HIGH_CODE.
     */
    static Property mode = Property.Enum().length(16).displayName("配置类型").values(EnumRuleEngineMode.toMap()).defaultValue(EnumRuleEngineMode.PENDING.getCode());


    /**
     * Safe to run again: each page first deletes cached rows with matching ids, so a rerun
     * replaces rows instead of adding a second copy.
     */
    @SDK.MethodService(description = "初始化所有的规则引擎进内存")
    public void initAllRuleEngine(RecordSet rs) {
        try {
            LOGGER.info("规则引擎，开始初始化规则缓存数据");
            Boolean hasNext = true;
            // The returned maps go straight into rs.create, so these names decide which cache
            // fields get filled; a field left out here stays unset in the cache.
            List<String> properties = new ArrayList<>(Arrays.asList("name","condition","condition_expression", "condition_script", "condition_script", "condition_judge", "condition_pre_result",
                    "main_program", "main_program_expression", "main_program_script",
                    "execution_mode", "execution_mode", "execution_times", "execution_duration", "execution_end_judge", "execution_end_expression", "execution_end_pre_result",
                    "labels", "executed_times", "is_enable","execution_status", "next_time", "trigger_type", "mqtt_forward_config_id","rabbitmq_forward_config_id",  "source",
                    "start_execute_time", "end_execute_time","execution_end", "exec_strategy", "dest_store", "cron" ,  "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "mode"));
            // Paging example: 2500 source rules give pages at offsets 0, 1000 and 2000, and the
            // third page has 500 rows (< 1000), so the loop ends. With exactly 2000 rules, the
            // third search comes back empty and the else branch ends it.
            Integer limit = 1000;
            Integer offset = 0;
            // The source records come from the "iiot_ruleengine" model reached through this record
            // set's Meta, not from this cache model.
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
            while (hasNext) {
                //高代码模式，才进内存
                Filter filter = Filter.equal("mode", EnumRuleEngineMode.HIGH_CODE.getCode());
                // The three clauses are OR-ed, so a row matches when mode is HIGH_CODE, the empty
                // string or null; rows in any other mode are never cached.
                filter.or(Filter.equal("mode",""));
                filter.or(Filter.equalNull("mode"));
                List<Map<String, Object>> iiotRuleEngines = ruleEngineRs.search(filter,properties,limit,offset,null);
                if(iiotRuleEngines != null && iiotRuleEngines.size() > 0){
                    List<String> ids = iiotRuleEngines.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                    // Finds which ids of this page already sit in the cache; only "id" is fetched,
                    // because the ids are needed only to delete those rows.
                    List<Map<String, Object>> iiotRuleEngineCaches = rs.search(Filter.in("id",ids),Collections.singletonList("id"),0,0,null);
                    if(iiotRuleEngineCaches != null && iiotRuleEngineCaches.size() > 0) {
                        List<String> cacheIds = iiotRuleEngineCaches.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                        // Removing the old rows before the create keeps one cached row per rule
                        // id.
                        rs.browse(cacheIds).delete();
                    }
                    // The whole page is created in one call, and each map still carries its mode
                    // and enable flag, which create checks per rule.
                    rs.create(iiotRuleEngines);
                    // The offset moves by the page size even when the page is short; the size
                    // check below then ends the loop.
                    offset = offset + limit;
                    if(iiotRuleEngines.size() < limit){
                        hasNext = false;
                    }
                }else{
                    hasNext = false;
                }
            }
            LOGGER.info("规则引擎，初始化规则引擎缓存数据结束");
        }catch (Exception e){
            // Any exception stops the loading at that point; pages created before the failure stay
            // in the cache and are not rolled back.
            LOGGER.error("规则引擎，初始化规则引擎缓存异常：", e);
        }
    }


    /**
     * 进内存前处理
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // A null list returns null without calling the parent create; an empty list still reaches
        // the parent with an empty list.
        if (valuesList == null) {
            return null;
        }
        // Registration below reads the stripped copies; a field whose value was null reads as
        // absent, so the given defaults apply ("" for trigger_type and is_enable).
        List<Map<String, Object>> valuesNotNull = propertyDealNullList(valuesList);
        for (Map<String, Object> valueMap : valuesNotNull) {
            String triggerType = MapUtils.getString(valueMap, "trigger_type", "");
            String isEnable = MapUtils.getString(valueMap, "is_enable", "");
            String strMode = MapUtils.getString(valueMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            // Both tests must pass. For example, a subscribe rule with is_enable "0", or one whose
            // mode is not HIGH_CODE, is stored but not registered anywhere.
            if("1".equals(isEnable) && EnumRuleEngineMode.HIGH_CODE.equals(enumMode)){
                // Registration errors are caught per rule and logged, so one failing rule neither
                // stops the others nor blocks the parent create.
                try{
                    if ("subscribe".equals(triggerType)) {
                        RuleEngineSubscribeQueue.addRuleModelPropertyMap(valueMap);
                    }else if("mqtt".equals(triggerType)){
                        String forwardConfigId = MapUtils.getString(valueMap, "mqtt_forward_config_id", "");
                        if(StringUtils.isNotBlank(forwardConfigId)){
                            // The MQTT forward config is given the config id plus the processor
                            // model name and method ("receiveHighCode") to call for consumed
                            // messages; no rule id is passed.
                            rs.getMeta().get("iiot_forwardconfig_mqtt").call("addSubscribeByForwardConfigId",
                                    forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode");
                        }
                    }else if("rabbitmq".equals(triggerType)){
                        String forwardConfigId = MapUtils.getString(valueMap, "rabbitmq_forward_config_id", "");
                        if(StringUtils.isNotBlank(forwardConfigId)){
                            String ruleId = MapUtils.getString(valueMap, "id");
                            // Unlike the MQTT branch, the rule id is passed along with the config
                            // id, processor model and method.
                            rs.getMeta().get("iiot_forwardconfig_rabbitmq").call("addSubscribeByForwardConfigId",
                                    forwardConfigId, ruleId, "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode");
                        }
                    }
                }catch (Exception e){
                    LOGGER.error("规则引擎:{}，处理订阅初始化异常", valueMap, e);
                }
            }
        }
        // Every non-null row is stored, including rules that were skipped or whose registration
        // failed.
        return (RecordSet) rs.callSuper(RuleEngineCache.class, "create", valuesNotNull);
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (values == null) {
            return null;
        }
        // The parent update receives the null-stripped copy, while the trigger and enable checks
        // below read the original map.
        Map<String, Object> valuesNotNull = propertyDealNull(values);
        String triggerType = MapUtils.getString(values, "trigger_type", "");
        String isEnable = MapUtils.getString(values, "is_enable", "");
        // An update that sets another trigger type or disables the rule removes it from the queue
        // map.
        if ((values.get("trigger_type") != null && !"subscribe".equals(triggerType))
                || (values.get("is_enable") != null && !"1".equals(isEnable))) {
            // Examples: {is_enable:"0"} or {trigger_type:"timer"} removes every id in rs from the
            // queue map. {trigger_type:"subscribe", is_enable:"1"} removes nothing, and nothing in
            // update adds an entry back. A null trigger_type is neither checked nor written.
            String[] ids = rs.getIds();
            if (ids != null) {
                for (String id : ids) {
                    RuleEngineSubscribeQueue.removeRuleModelPropertyMap(id);
                }
            }
        }
        return (RecordSet) rs.callSuper(RuleEngineCache.class, "update", valuesNotNull);
    }

    public boolean delete(RecordSet rs) {
        String[] ids = rs.getIds();
        if(ids != null && ids.length > 0){
            // Queue entries are removed for every id, whatever its trigger type, before the parent
            // delete runs.
            for (String id : ids) {
                RuleEngineSubscribeQueue.removeRuleModelPropertyMap(id);
            }
        }
         // The parent delete's result is returned as is; queue entries removed above are not
         // restored if that delete fails.
         return rs.callSuper(RuleEngineCache.class, "delete");
    }

    /**
     * Builds a new list with one stripped map per input, in the same order; the input list is left
     * as given.
     */
    private List<Map<String, Object>>  propertyDealNullList(List<Map<String, Object>> valuesList) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> valueItem : valuesList) {
            result.add(propertyDealNull(valueItem));
        }
        return result;
    }

    /**
     * Copies entries into a new HashMap and skips null values, so a caller cannot set a field to
     * null through create or update here.
     */
    private Map<String, Object> propertyDealNull(Map<String, Object> values) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (Objects.nonNull(entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
    /**
     * Static synchronised cache shared by all callers. Entries are never evicted, and only
     * non-blank results are cached.
     */
    private static Map<String, String> entityId2ModelIdMap = Collections.synchronizedMap(new HashMap<>());
    /*
     * 根据entityId获取modelId
     */
    public static String getModelId(String entityId) {
        // A cached id is answered without calling the entity model.
        if(entityId2ModelIdMap.containsKey(entityId)){
            return entityId2ModelIdMap.get(entityId);
        }
        // The Meta is taken from BaseContextHandler's context rather than from a record set, so
        // this static method needs that context to be set when it is called.
        Meta meta = BaseContextHandler.getMeta();
        String modelId = (String) meta.get("iiot_thing_entity").call("getModelId", entityId);
        // A blank or null answer becomes null and is left uncached, so the same entity id is
        // looked up again on the next call.
        if(org.apache.commons.lang3.StringUtils.isBlank(modelId)){
            return null;
        }
        entityId2ModelIdMap.put(entityId, modelId);
        return modelId;
    }
}
