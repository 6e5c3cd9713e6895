/*
 * Keeps a cache data model of rule engine definitions, whose properties mirror the rule fields,
 * and ties writes to that cache to live subscriptions. initAllRuleEngine copies high-code rules
 * (mode HIGH_CODE, empty or null) from the iiot_ruleengine model in pages, replacing cache rows
 * that have the same ids. The create, update and delete overrides register or drop subscribe-type
 * rules in RuleEngineSubscribeQueue, and ask the MQTT forward-config model to subscribe for
 * mqtt-type rules. They then hand the data to the parent implementation with null-valued keys
 * removed. getModelId resolves a device entity id to its model id and keeps each answer in a
 * static map.
 */
package com.lanrilor.iiot.apps.ruleengine.model.datacache;

import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngine;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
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

/**
 * @description 规则引擎模型对应的内存缓存
 */
@SDK.Model(name = "iiot_ruleengine_cache",
        parent = "iiot_cache_model",
        type = SDK.Model.ModelType.Data,
        displayName = "规则引擎内存缓存模型")
public class RuleEngineCache extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineCache.class);

    static Property name = Property.String()
            .displayName("规则名称")
            .length(128)
            .isRequired()
            .isDisplayForModel()
            .tooltips("请输入名称");
    /**
     * Code 1 means no condition, 2 an expression (condition_expression) and 3 a script
     * (condition_script); a rule with no value gets 1.
     */
    static Property condition = Property.Enum()
            .displayName("前置条件")
            .length(10)
            .isRequired()
            .values(new LinkedHashMap<String, String>() {{
                put("1", "无条件");
                put("2", "表达式");
                put("3", "脚本");
            }})
            .defaultValue("1");
    static Property condition_expression = Property.Text()
            .displayName("前置条件的表达式");
    static Property condition_script = Property.List()
            .displayName("前置条件的脚本")
            .length(5000);
    static Property condition_judge = Property.Enum()
            .displayName("前置条件判断依据")
            .length(10)
            .values(new LinkedHashMap<String, String>() {{
                put("1", "真");
                put("2", "假");
                put("3", "值变化");
            }})
            .defaultValue("1");
    static Property condition_pre_result = Property.Text()
            .displayName("前置条件上次执行的结果")
            .length(1000);

    static Property main_program = Property.Enum()
            .displayName("主程序")
            .isRequired()
            .values(new LinkedHashMap<String, String>() {{
                put("1", "表达式");
                put("2", "脚本");
            }})
            .defaultValue("1");
    static Property main_program_expression = Property.Text()
            .displayName("主程序表达式");
    static Property main_program_script = Property.Object(RuleEngine.MainProgramDefine.class)
            .displayName("主程序脚本")
            .length(5000);

    /**
     * Codes are 1 once, 2 several times, 3 until, and 4 a custom Cron expression, which is held in
     * the cron property below; the default is 1.
     */
    static Property execution_mode = Property.Enum()
            .displayName("执行模式")
            .values(new LinkedHashMap<String, String>() {{
                put("1", "一次");
                put("2", "多次");
                put("3", "直到");
                put("4", "自定义Cron表达式");
            }})
            .defaultValue("1");

    static Property cron = Property.String()
            .displayName("Cron表达式");

    /**
     * Bounded from 1 to 999999999 runs, with a default of 1.
     */
    static Property execution_times = Property.Integer()
            .displayName("执行次数")
            .minValue(1)
            .maxValue(999999999)
            .defaultValue(1);

    /**
     * Milliseconds between runs, from 1000 (one second) up to 267840000 (74.4 hours); the default
     * is one second.
     */
    static Property execution_duration = Property.Integer()
            .displayName("执行间隔(ms)")
            .minValue(1000)
            .maxValue(267840000)
            .defaultValue(1000);
    static Property execution_end = Property.Enum()
            .displayName("结束执行")
            .values(new LinkedHashMap<String, String>() {{
                put("1", "无条件");
                put("2", "表达式");
            }});
    static Property execution_end_judge = Property.Enum()
            .displayName("结束执行判断依据")
            .length(10)
            .values(new LinkedHashMap<String, String>() {{
                put("1", "真");
                put("2", "假");
                put("3", "值变化");
            }})
            .defaultValue("1");
    static Property execution_end_expression = Property.Text()
            .displayName("结束执行的表达式");
    static Property execution_end_pre_result = Property.Text()
            .displayName("结束执行表达式上次执行的结果")
            .length(1000);

    static Property labels = Property.Text()
            .displayName("标签")
            .length(2580);
    static Property description = Property.String()
            .displayName("描述")
            .length(500);

    static Property executed_times = Property.Integer()
            .displayName("已执行的次数");

    /**
     * The codes are "1" and "0". create treats only "1" as enabled, while update also accepts
     * "true" for mqtt rules.
     */
    static Property is_enable = Property.Enum()
            .displayName("启用状态")
            .isRequired()
            .values(new HashMap<String, String>() {
                {
                    put("1", "启用");
                    put("0", "停用");
                }
            })
            .defaultValue("1")
            .isDbIndex();

    static Property execution_status = Property.Enum()
            .displayName("执行模式")
            .isRequired()
            .values(new LinkedHashMap<String, String>() {{
                put("executing", "执行中");
                put("end", "结束");
            }})
            .defaultValue("executing")
            .isDbIndex();
    static Property next_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .length(3)
            .displayName("下次执行的时间");
    /**
     * create and update act only on "subscribe" and "mqtt". Timer and rabbitmq rows are stored
     * without any subscription work in this class.
     */
    static Property trigger_type = Property.Enum()
            .displayName("类型")
            .isRequired()
            .values(new LinkedHashMap<String, String>() {{
                put("timer", "定时器");
                put("subscribe", "数据订阅");
                put("mqtt", "MQTT消费者");
                put("rabbitmq", "RabbitMq消费者");
            }})
            .defaultValue("timer")
            .isDbIndex();
    /**
     * For mqtt rules, a non-blank value is passed to addSubscribeByForwardConfigId on the
     * iiot_forwardconfig_mqtt model.
     */
    static Property mqtt_forward_config_id = Property.String()
            .displayName("同步配置")
            .isDbIndex();
    static Property rabbitmq_forward_config_id = Property.String()
            .displayName("同步配置")
            .isDbIndex();

    static Property source = Property.Enum()
            .displayName("来源")
            .values(new LinkedHashMap<String, String>() {{
                put("ruleengine", "ruleengine");
                put("flow", "flow");
                put("order", "order");
            }});
    static Property start_execute_time = Property.DateTime()
            .displayName("开始执行时间");
    static Property end_execute_time = Property.DateTime()
            .displayName("结束时间");

    /**
     * Static map shared by every caller of getModelId. Entries are added only for non-blank model
     * ids, and nothing in this class ever removes them.
     */
    private static Map<String, String> entityId2ModelIdMap = new HashMap<>();

    static Property subscribe_property = Property.List()
            .displayName("工况订阅范围")
            .length(100000);
    /**
     * Code 1 fires on any reported property of the model, 2 on any subscribed property, and 3 only
     * when all subscribed properties report together.
     */
    static Property subscribe_trigger_type = Property.Enum()
            .displayName("触发方式")
            .values(new LinkedHashMap<String, String>() {{
                put("1", "模型任一属性有工况值上报即触发");
                put("2", "订阅的任一属性有工况上报即触发");
                put("3", "订阅的所有属性同时有工况上报即触发");
            }})
            .defaultValue("1");

    static Property store_delay = Property.Boolean()
            .displayName("时间窗口")
            .defaultValue(false);
    /**
     * Window length in seconds, from 1 to 600 with a default of 5; it pairs with the store_delay
     * flag above.
     */
    static Property store_delay_duration = Property.Integer()
            .displayName("触发时延(s)")
            .minValue(1)
            .maxValue(600)
            .defaultValue(5);

    static Property exec_strategy = Property.Map()
            .displayName("执行策略");
    static Property dest_store = Property.Map()
            .displayName("目标存储");

    /**
     * New rows default to PENDING. initAllRuleEngine loads only HIGH_CODE rows or rows with an
     * empty or null mode, and create and update register subscriptions only for HIGH_CODE.
     */
    static Property mode = Property.Enum()
            .length(16)
            .displayName("配置类型")
            .values(EnumRuleEngineMode.toMap())
            .defaultValue(EnumRuleEngineMode.PENDING.getCode());

    /**
     * @description 初始化所有的规则引擎进内存
     */
    @SDK.MethodService(description = "初始化所有的规则引擎进内存")
    public void initAllRuleEngine(RecordSet rs) {
        // Any exception ends the load and is only logged, so pages copied before the failure stay
        // in the cache.
        try {
            LOGGER.info("规则引擎，开始初始化规则缓存数据");
            Boolean hasNext = true;
            // Only these columns are read from the source model and copied into the cache.
            List<String> properties = new ArrayList<>(Arrays.asList("name",
                    "condition",
                    "condition_expression",
                    "condition_script",
                    "condition_script",
                    "condition_judge",
                    "condition_pre_result",
                    "main_program",
                    "main_program_expression",
                    "main_program_script",
                    "execution_mode",
                    "execution_mode",
                    "execution_times",
                    "execution_duration",
                    "execution_end_judge",
                    "execution_end_expression",
                    "execution_end_pre_result",
                    "labels",
                    "executed_times",
                    "is_enable",
                    "execution_status",
                    "next_time",
                    "trigger_type",
                    "mqtt_forward_config_id",
                    "rabbitmq_forward_config_id",
                    "source",
                    "start_execute_time",
                    "end_execute_time",
                    "execution_end",
                    "exec_strategy",
                    "dest_store",
                    "cron",
                    "subscribe_property",
                    "subscribe_trigger_type",
                    "store_delay",
                    "store_delay_duration",
                    "mode"));
            // Example: 2500 matching rules are read as pages of 1000, 1000 and 500, and the
            // 500-row page, being shorter than limit, ends the loop. With exactly 2000 rules, a
            // third, empty search ends it instead.
            Integer limit = 1000;
            Integer offset = 0;
            // The source rules come from the iiot_ruleengine model reached through the same meta,
            // while rs itself is this cache model.
            RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");

            while (hasNext) {
                // A blank or null mode counts as high code here, alongside an explicit HIGH_CODE.
                Filter filter = Filter.equal("mode", EnumRuleEngineMode.HIGH_CODE.getCode());
                filter.or(Filter.equal("mode", ""));
                filter.or(Filter.equalNull("mode"));

                // 查找规则引擎资源表里所有的高代码模式的
                List<Map<String, Object>> iiotRuleEngines = ruleEngineRs.search(filter, properties, limit, offset, null);
                if (iiotRuleEngines != null && iiotRuleEngines.size() > 0) {
                    List<String> ids = iiotRuleEngines.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                    // Finds which of this page's ids already exist in the cache, fetching only the
                    // id column.
                    List<Map<String, Object>> iiotRuleEngineCaches = rs.search(Filter.in("id", ids), Collections.singletonList("id"), 0, 0, null);

                    // 先找到要创建和更新的数据id
                    if (iiotRuleEngineCaches != null && iiotRuleEngineCaches.size() > 0) {
                        List<String> cacheIds = iiotRuleEngineCaches.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                        // 删除要更新的数据
                        rs.browse(cacheIds).delete();
                    }

                    // 执行插入数据
                    rs.create(iiotRuleEngines);
                    // The offset grows by one page per pass, so each search continues after the
                    // rows already copied.
                    offset = offset + limit;
                    if (iiotRuleEngines.size() < limit) {
                        hasNext = false;
                    }
                } else {
                    hasNext = false;
                }
            }
            LOGGER.info("规则引擎，初始化规则引擎缓存数据结束");
        } catch (Exception e) {
            LOGGER.error("规则引擎，初始化规则引擎缓存异常：", e);
        }
    }

    /**
     * @param valuesList 插入的数据
     * @return 结果
     * @description 规则引擎插入处理，如果是高代码的话，加入订阅
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // A null list returns null without calling the parent create.
        if (valuesList == null) {
            return null;
        }
        // The null-stripped copies go to the parent create. The loop below reads the original
        // maps, where MapUtils.getString substitutes its default for null values.
        List<Map<String, Object>> valuesNotNull = propertyDealNullList(valuesList);
        for (Map<String, Object> valueMap : valuesList) {
            String triggerType = MapUtils.getString(valueMap, "trigger_type", "");
            String isEnable = MapUtils.getString(valueMap, "is_enable", "");

            String strMode = MapUtils.getString(valueMap, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            // Only rows whose is_enable is exactly "1" and whose mode resolves to HIGH_CODE get
            // subscriptions; all other rows are only stored.
            if ("1".equals(isEnable) && EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                // A failure is caught per row and logged, so later rows are still handled and
                // every row still reaches the parent create.
                try {
                    if ("subscribe".equals(triggerType)) {
                        RuleEngineSubscribeQueue.addRuleModelPropertyMap(valueMap);
                    } else if ("mqtt".equals(triggerType)) {
                        String forwardConfigId = MapUtils.getString(valueMap, "mqtt_forward_config_id", "");
                        if (StringUtils.isNotBlank(forwardConfigId)) {
                            // Passes the forward config id, the processor model name
                            // iiot_ruleengine_mqtt_consume_processor and the method name
                            // receiveHighCode to the MQTT forward-config model.
                            rs.getMeta().get("iiot_forwardconfig_mqtt").call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("规则引擎:{}，处理订阅初始化异常", valueMap, e);
                }
            }
        }
        // Subscriptions are registered before the rows are stored. The parent create's record set
        // is returned.
        return (RecordSet) rs.callSuper(RuleEngineCache.class, "create", new Object[]{valuesNotNull});
    }

    /**
     * @param values 更新的数据
     * @description 规则引擎更新处理，如果是高代码的话，加入订阅
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // A null map returns null without calling the parent update.
        if (values == null) {
            return null;
        }
        Map<String, Object> valuesNotNull = propertyDealNull(values);
        String triggerType = MapUtils.getString(values, "trigger_type", "");
        // Subscription handling runs only when the update carries a mode key. An update without
        // one, even if it changes trigger_type or is_enable, goes straight to the parent update.
        if (values.containsKey("mode")) {
            String strMode = MapUtils.getString(values, "mode");
            EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
            // Unlike create, nothing here catches exceptions, so a failure in the queue or the
            // remote call stops the parent update from running.
            if (EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                // Subscribe rules reach updateRuleModelPropertyMap whatever is_enable holds,
                // unlike in create.
                if ("subscribe".equals(triggerType)) {
                    RuleEngineSubscribeQueue.updateRuleModelPropertyMap(values);
                } else if ("mqtt".equals(triggerType)) {
                    String forwardConfigId = MapUtils.getString(values, "mqtt_forward_config_id", "");
                    String isEnableStr = MapUtils.getString(values, "is_enable", "");
                    Boolean isEnable = false;
                    // A missing is_enable key yields "" and so counts as disabled.
                    if ("1".equals(isEnableStr) || "true".equals(isEnableStr)) {
                        isEnable = true;
                    }
                    // This branch only adds an MQTT subscription; a disabled mqtt rule leaves
                    // existing subscriptions untouched here.
                    if (StringUtils.isNotBlank(forwardConfigId) && isEnable) {
                        rs.getMeta().get("iiot_forwardconfig_mqtt").call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                    }
                }
            }
        }

        return (RecordSet) rs.callSuper(RuleEngineCache.class, "update", new Object[]{valuesNotNull});
    }

    public void delete(RecordSet rs) {
        // Each id is removed from the subscribe queue whatever its trigger type, before the parent
        // delete.
        String ids[] = rs.getIds();
        if (ids != null && ids.length > 0) {
            for (String id : ids) {
                RuleEngineSubscribeQueue.removeRuleModelPropertyMap(id);
            }
        }
        // The parent delete runs even when the record set has no ids.
        rs.callSuper(RuleEngineCache.class, "delete", new Object[]{});
    }


    /**
     * @description 去除属性值为null的数据项
     */
    private List<Map<String, Object>> propertyDealNullList(List<Map<String, Object>> valuesList) {
        // Keeps the input order and copies each map, so the caller's maps are not changed.
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> valueItem : valuesList) {
            result.add(propertyDealNull(valueItem));
        }
        return result;
    }

    /**
     * @description 去除属性值为null的数据项
     */
    private Map<String, Object> propertyDealNull(Map<String, Object> values) {
        // Example: {name="a", cron=null, mode=""} becomes {name="a", mode=""}, because only nulls
        // are dropped and empty strings stay. A new HashMap does not keep the input's key order.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * @description 根据设备ID找到模型ID
     */
    public static String getModelId(String entityId) {
        // A cache hit returns at once without calling iiot_thing_entity.
        if (entityId2ModelIdMap.containsKey(entityId)) {
            return entityId2ModelIdMap.get(entityId);
        } else {
            CommonUtils.setMetaIfNull();
            Meta meta = BaseContextHandler.getMeta();
            // On a miss, the model id is fetched through getModelId on the iiot_thing_entity model
            // of the context meta.
            String modelId = (String) meta.get("iiot_thing_entity").call("getModelId", new Object[]{entityId});
            // A blank answer returns null and is not cached, so the next call for the same id asks
            // again.
            if (StringUtils.isBlank(modelId)) {
                return null;
            } else {
                entityId2ModelIdMap.put(entityId, modelId);
                return modelId;
            }
        }
    }
}
