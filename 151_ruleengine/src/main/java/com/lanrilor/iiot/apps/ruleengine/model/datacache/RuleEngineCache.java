/*
 * Keeps a cache model of rule-engine definitions copied from iiot_ruleengine, and keeps
 * RuleEngineSubscribeQueue's registry of subscribe-triggered rules in step with it.
 * initAllRuleEngine copies the source rows page by page and replaces cache rows that have the same
 * id. The create, update and delete overrides change the registry first. create and update also
 * drop null-valued fields. All three then hand the work to the parent model through callSuper. The
 * static block defines each field's type, range, enum codes and default. getModelId separately
 * memoizes entity-to-model id lookups made through iiot_thing_entity.
 */
package com.lanrilor.iiot.apps.ruleengine.model.datacache;

import com.lanrilor.iiot.apps.ruleengine.common.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngine;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_ruleengine_cache", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "规则引擎内存缓存模型")
public class RuleEngineCache extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RuleEngineCache.class);

    //规则引擎主体的属性
    static Property name;
    /**
     * Each static Property is assigned in the static block below, and the field name is the column
     * name used in the property list of initAllRuleEngine.
     */
    static Property condition;
    static Property condition_expression;
    static Property condition_script;
    static Property condition_judge;
    static Property condition_pre_result;
    static Property main_program;
    static Property main_program_expression;
    static Property main_program_script;
    static Property execution_mode;
    static Property cron;
    static Property execution_times;
    static Property execution_duration;
    static Property execution_end;
    static Property execution_end_judge;
    static Property execution_end_expression;
    static Property execution_end_pre_result;
    static Property labels;
    static Property describe;
    static Property executed_times;
    static Property is_enable;
    static Property execution_status;
    static Property next_time;
    static Property trigger_type;
    static Property mqtt_forward_config_id;
    static Property rabbitmq_forward_config_id;
    static Property source;//ruleengine、flow、order 区分是规则引擎主动创建的，还是通过流程创建的,或者是通过工单创建的
    static Property start_execute_time;
    static Property end_execute_time;
    
    static Property subscribe_property;
    static Property subscribe_trigger_type;
    static Property store_delay;
    static Property store_delay_duration;
    static Property exec_strategy;
    static Property dest_store;
    //如果增加了属性，需要将添加到这个initAllRuleEngine里面


    @SDK.MethodService(description = "初始化所有的规则引擎进内存")
    public void initAllRuleEngine(RecordSet rs) {
        // Any exception is logged and not rethrown, so pages written before a failure stay in the
        // cache and the caller sees a normal return.
        try {
            logger.info("规则引擎，开始初始化规则缓存数据");
            Boolean hasNext = true;

            // Only the columns named here are read from iiot_ruleengine and copied. Each returned
            // row also carries its id, which the code below uses to match cache rows.
            List<String> properties = new ArrayList<>(Arrays.asList("name", "condition", "condition_expression"
                    , "condition_script", "condition_script", "condition_judge", "condition_pre_result", "main_program"
                    , "main_program_expression", "main_program_script", "execution_mode", "execution_mode", "execution_times"
                    , "execution_duration", "execution_end_judge", "execution_end_expression", "execution_end_pre_result"
                    , "labels", "executed_times", "is_enable", "execution_status", "next_time", "trigger_type", "mqtt_forward_config_id"
                    , "rabbitmq_forward_config_id", "source", "start_execute_time", "end_execute_time"
                    , "execution_end","exec_strategy","dest_store","cron","subscribe_property","subscribe_trigger_type"
                    ,"store_delay","store_delay_duration"));

            // Paging example: with 2500 source rows the offsets are 0, 1000 and 2000, and the
            // third page returns 500 rows, under the limit, so the loop ends without a fourth
            // query; with exactly 2000 rows the query at offset 2000 comes back empty and stops
            // the loop.
            Integer limit = 1000;
            Integer offset = 0;
            while (hasNext) {
                List<Map<String, Object>> iiotRuleEngines = rs.getMeta().get("iiot_ruleengine", new String[0]).search(new Filter(), properties, limit, offset, null);
                if (iiotRuleEngines == null || iiotRuleEngines.size() <= 0) {
                    hasNext = false;
                    continue;
                }

                // 先删除已存在的缓存记录，再重新创建
                List<String> ids = iiotRuleEngines.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                // Finds the cache rows whose id is in this page, so they can be removed before the
                // same ids are created again from the source rows.
                List<Map<String, Object>> iiotRuleEngineCaches = rs.search(Filter.in("id", ids), Collections.singletonList("id"),0,0,null);
                if (iiotRuleEngineCaches != null && iiotRuleEngineCaches.size() > 0) {
                    List<String> cacheIds = iiotRuleEngineCaches.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                    rs.browse(cacheIds).delete();
                }
                // The source maps are passed as they are, ids included, so each cache row keeps
                // the id of the rule it copies.
                rs.create(iiotRuleEngines);


                // The offset advances after every page that is not empty, including the final
                // short page; hasNext is what ends the loop.
                offset += limit;
                if (iiotRuleEngines.size() < limit) {
                    hasNext = false;
                }

            }
            logger.info("规则引擎，初始化规则引擎缓存数据结束");
        } catch (Exception e) {
            logger.error("规则引擎，初始化规则引擎缓存异常：", e);
        }
    }


    /**
     * A null list returns null and writes nothing. The parent create receives copies with null
     * values removed, but registration reads the original maps.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList == null) {
            return null;
        }
        List<Map<String, Object>> valuesNotNull = propertyDealNullList(valuesList);

        for (Map<String, Object> valueMap : valuesList) {
            // MapUtils.getString turns a missing key into "" and a non-string value into its text,
            // so is_enable stored as the Integer 1 still matches "1".
            String triggerType = MapUtils.getString(valueMap, "trigger_type", "");
            String isEnable = MapUtils.getString(valueMap, "is_enable", "");
            if ("subscribe".equals(triggerType) && "1".equals(isEnable)) {
                // Only rules that are both subscribe-triggered and enabled are registered, and
                // this happens before the parent create runs.
                RuleEngineSubscribeQueue.addRuleModelPropertyMap(valueMap);
            }
        }

        return (RecordSet) rs.callSuper(RuleEngineCache.class,"create",new Object[]{valuesNotNull});
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if(values==null){
            return null;
        }
        // Null-valued keys are stripped for the parent update, but the branch below inspects the
        // original map.
        Map<String, Object> valuesNotNull=propertyDealNull(values);

        String triggerType = MapUtils.getString(values, "trigger_type", "");
        String isEnable = MapUtils.getString(values, "is_enable", "");
        // An update that sets another trigger type or disables the rule removes it from the queue
        // map; otherwise the map is refreshed only when the update carries trigger_type "subscribe".
        if ((values.get("trigger_type") != null && !"subscribe".equals(triggerType))
                || (values.get("is_enable") != null && !"1".equals(isEnable))) {
            // Example: {"is_enable":"0"} removes every id in this RecordSet from the registry;
            // {"trigger_type":"subscribe","is_enable":"1"} refreshes it from the values;
            // {"name":"x"} touches neither branch.
            String[] ids = rs.getIds();
            if (ids != null) {
                for (String id : ids) {
                    RuleEngineSubscribeQueue.removeRuleModelPropertyMap(id);
                }
            }
        } else if ("subscribe".equals(triggerType)) {
            RuleEngineSubscribeQueue.updateRuleModelPropertyMap(values);
        }

        // Keys whose value was null are not passed on to the parent update.
        return (RecordSet) rs.callSuper(RuleEngineCache.class,"update",new Object[]{valuesNotNull});
    }

    public void delete(RecordSet rs) {
        // Each id is dropped from the subscribe registry before the parent delete runs; an empty
        // or null id array skips that step.
        String[] ids = rs.getIds();
        if (ids != null && ids.length > 0) {
            for (String id : ids) {
                RuleEngineSubscribeQueue.removeRuleModelPropertyMap(id);
            }
        }

        rs.callSuper(RuleEngineCache.class,"delete",new Object[]{});
    }


    //处理多个为null的属性
    private List<Map<String, Object>> propertyDealNullList(List<Map<String, Object>> valuesList) {
        // Applies propertyDealNull to each map in turn, so the result keeps the input's order and
        // length.
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> valueItem : valuesList) {
            result.add(propertyDealNull(valueItem));
        }

        return result;
    }

    //处理为null的属性
    private Map<String, Object> propertyDealNull(Map<String, Object> values) {
        // Builds a new HashMap holding only the non-null entries, so the caller's map is left as
        // it is and the key order is not kept.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }


    /**
     * A static map shared by all callers; only non-blank model ids are stored, so an entity with
     * no model id is looked up again on every call, and no entry is ever removed here.
     */
    private static Map<String,String> entityId2ModelIdMap = new HashMap<>();
    public static String getModelId(String entityId) {
        if (entityId2ModelIdMap.containsKey(entityId)) {
            return entityId2ModelIdMap.get(entityId);
        }
        CommonUtils.setMetaIfNull();
        Meta meta = BaseContextHandler.getMeta();
        // On a cache miss the model id comes from the iiot_thing_entity model's getModelId
        // service, through the Meta held by the current context.
        String modelId = (String) meta.get("iiot_thing_entity").call("getModelId", entityId);
        if (StringUtils.isBlank(modelId)) {
            return null;
        }
        entityId2ModelIdMap.put(entityId, modelId);
        return modelId;
    }

    static {
        // Enum keys such as "1" or "subscribe" are the stored codes and the map values are display
        // labels; create and update compare against these keys, trigger_type "subscribe" and
        // is_enable "1".
        name = Property.String().displayName("规则名称").length(128).isRequired().isDisplayForModel().tooltips("请输入名称");

        //前置条件
        condition = Property.Enum().displayName("前置条件").length(10).isRequired()
                .values(new LinkedHashMap<String, String>() {
                    {
                        put("1", "无条件");
                        put("2", "表达式");
                        put("3", "脚本");
                    }
                }).defaultValue("1");
        condition_expression = Property.Text().displayName("前置条件的表达式");
        condition_script = Property.List().displayName("前置条件的脚本").length(5000);
        condition_judge = Property.Enum().displayName("前置条件判断依据").length(10)
                .values(new LinkedHashMap<String, String>() {
                    {
                        put("1", "真");
                        put("2", "假");
                        put("3", "值变化");
                    }
                }).defaultValue("1");
        condition_pre_result = Property.Text().displayName("前置条件上次执行的结果").length(1000);

        //主程序
        main_program = Property.Enum().displayName("主程序").isRequired().values(new LinkedHashMap<String, String>() {
            {
                put("1", "表达式");
                put("2", "脚本");
            }
        }).defaultValue("1");
        main_program_expression = Property.Text().displayName("主程序表达式");
        main_program_script = Property.Object(RuleEngine.MainProgramDefine.class).displayName("主程序脚本").length(5000);

        //执行模式
        execution_mode = Property.Enum().displayName("执行模式").values(new LinkedHashMap<String, String>() {
            {
                put("1", "一次");
                put("2", "多次");
                put("3", "直到");
                put("4", "自定义Cron表达式");
            }
        }).defaultValue("1");

        cron = Property.String().displayName("Cron表达式");

        // execution_duration is in milliseconds, from 1000 up to 267840000, which is 267840
        // seconds or 74.4 hours; it defaults to 1000.
        execution_times = Property.Integer().displayName("执行次数").minValue(1).maxValue(999999999).defaultValue(1);
        execution_duration = Property.Integer().displayName("执行间隔(ms)").minValue(1000).maxValue(267840000).defaultValue(1000);

        //结束执行
        execution_end = Property.Enum().displayName("结束执行").values(new LinkedHashMap<String, String>() {
            {
                put("1", "无条件");
                put("2", "表达式");
            }
        });
        execution_end_judge = Property.Enum().displayName("结束执行判断依据").length(10)
                .values(new LinkedHashMap<String, String>() {
                    {
                        put("1", "真");
                        put("2", "假");
                        put("3", "值变化");
                    }
                }).defaultValue("1");
        execution_end_expression = Property.Text().displayName("结束执行的表达式");
        execution_end_pre_result = Property.Text().displayName("结束执行表达式上次执行的结果").length(1000);

        labels = Property.Text().displayName("标签").length(2580);
        describe = Property.String().displayName("描述").length(500);
        executed_times = Property.Integer().displayName("已执行的次数");
        // A plain HashMap is used here, so unlike the LinkedHashMap enums the order of these two
        // options is not fixed.
        is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>() {
            {
                put("1", "启用");
                put("0", "停用");
            }
        }).defaultValue("1").isDbIndex();

        execution_status = Property.Enum().displayName("执行模式").isRequired().values(new LinkedHashMap<String, String>() {
            {
                put("executing", "执行中");
                put("end", "结束");
            }
        }).defaultValue("executing").isDbIndex();

        // next_time keeps milliseconds in its date format.
        next_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("下次执行的时间");

        //触发类型，含mqtt和rabbitmq的消费者
        trigger_type = Property.Enum().displayName("类型").isRequired().values(new LinkedHashMap<String, String>() {
            {
                put("timer", "定时器");
                put("subscribe", "数据订阅");
                put("mqtt", "MQTT消费者");
                put("rabbitmq", "RabbitMq消费者");
            }
        }).defaultValue("timer").isDbIndex();

        mqtt_forward_config_id = Property.String().displayName("同步配置").isDbIndex();
        rabbitmq_forward_config_id = Property.String().displayName("同步配置").isDbIndex();
        source = Property.Enum().displayName("来源").values(new LinkedHashMap<String, String>() {
            {
                put("ruleengine", "ruleengine");
                put("flow", "flow");
                put("order", "order");
            }
        });

        start_execute_time = Property.DateTime().displayName("开始执行时间");
        end_execute_time = Property.DateTime().displayName("结束时间");

        //订阅类型的
        subscribe_property = Property.List().displayName("工况订阅范围").length(1000 * 100);
        subscribe_trigger_type = Property.Enum().displayName("触发方式").values(new LinkedHashMap<String, String>() {
            {
                put("1", "模型任一属性有工况值上报即触发");
                put("2", "订阅的任一属性有工况上报即触发");
                put("3", "订阅的所有属性同时有工况上报即触发");
            }
        }).defaultValue("1");

        store_delay=Property.Boolean().displayName("时间窗口").defaultValue(false);
        // The delay is in seconds, from 1 to 10 * 60 = 600, and defaults to 5.
        store_delay_duration=Property.Integer().displayName("触发时延(s)").minValue(1)
                            .maxValue(10*60).defaultValue(5);

        // exec_strategy and dest_store are free-form maps with no values list or default.
        exec_strategy=Property.Map().displayName("执行策略");
        dest_store=Property.Map().displayName("目标存储");
        
    }
}
