/*
 * Mirrors rule-engine records into a cache data model and keeps rule subscriptions in step with
 * it. initAllRuleEngine pages through iiot_ruleengine rows whose mode is high-code, empty or null,
 * deletes any cache rows with the same ids, and recreates them. The create method drops null
 * values and normalises is_enable and subscribe_property. For each enabled high-code row, it then
 * registers a subscription based on trigger_type before delegating to the parent create. update
 * normalises the same way without registering anything. delete first removes each id from
 * RuleEngineSubscribeQueue. getModelId memoises entity-to-model lookups in a static map shared by
 * every instance.
 */
package com.lanrilor.iiot.apps.ruleengine.model.datacache;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumRuleEngineMode;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngine;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineSubscribeQueue;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as iiot_ruleengine_cache under iiot_cache_model; the property names below are the
 * column names that initAllRuleEngine copies from iiot_ruleengine.
 */
@Model(
   name = "iiot_ruleengine_cache",
   parent = "iiot_cache_model",
   type = Model.ModelType.Data,
   displayName = "规则引擎内存缓存模型"
)
public class RuleEngineCache extends BaseModel<RuleEngineCache> {
   private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineCache.class);
   /**
    * Must be non-blank, at most 128 characters, and made only of word characters or characters in
    * the CJK range given by the pattern.
    */
   @Property(
      displayName = "名称",
      dataType = DataType.STRING,
      length = 128,
      toolTips = "请输入名称"
   )
   @Validate.Pattern(
      regexp = "^[一-龥\\w]+$"
   )
   @Validate.NotBlank
   private String name;
   /**
    * Defaults to "1"; create and update turn a String "1" or "true" into Boolean true and any
    * other String into false.
    */
   @Property(
      displayName = "启用状态",
      defaultValue = "1",
      dbIndex = true
   )
   private Boolean is_enable;
   @Property(
      displayName = "标签",
      dataType = DataType.TEXT
   )
   private String labels;
   @Property(
      displayName = "描述",
      dataType = DataType.STRING,
      length = 500
   )
   private String describe;
   /**
    * Codes: 1 no condition, 2 expression (condition_expression), 3 script (condition_script).
    */
   @Property(
      displayName = "前置条件",
      dataType = DataType.SELECTION,
      length = 16,
      defaultValue = "1"
   )
   @Selection(
      values = {@Option(
   label = "无条件",
   value = "1"
), @Option(
   label = "表达式",
   value = "2"
), @Option(
   label = "脚本",
   value = "3"
)}
   )
   private String condition;
   @Property(
      displayName = "前置条件表达式",
      dataType = DataType.TEXT
   )
   private String condition_expression;
   @Property(
      displayName = "前置条件脚本",
      dataType = DataType.LIST
   )
   private List<String> condition_script;
   /**
    * Codes: 1 true, 2 false, 3 value change; condition_pre_result below holds the previous
    * condition result as text.
    */
   @Property(
      displayName = "前置条件判断依据",
      dataType = DataType.SELECTION,
      length = 16
   )
   @Selection(
      values = {@Option(
   label = "真",
   value = "1"
), @Option(
   label = "假",
   value = "2"
), @Option(
   label = "值变化",
   value = "3"
)}
   )
   private String condition_judge;
   @Property(
      displayName = "前置条件上次执行的结果",
      dataType = DataType.TEXT
   )
   private String condition_pre_result;
   /**
    * Codes: 1 expression (main_program_expression), 2 script (main_program_script).
    */
   @Property(
      displayName = "前置条件判断依据",
      dataType = DataType.SELECTION,
      length = 16,
      defaultValue = "1"
   )
   @Selection(
      values = {@Option(
   label = "表达式",
   value = "1"
), @Option(
   label = "脚本",
   value = "2"
)}
   )
   private String main_program;
   @Property(
      displayName = "主程序表达式",
      dataType = DataType.TEXT
   )
   private String main_program_expression;
   @Property(
      displayName = "主程序脚本",
      dataType = DataType.LIST
   )
   private List<RuleEngine.MainProgramDefine> main_program_script;
   /**
    * Codes: 1 once, 2 multiple times, 3 until, 4 custom cron expression, which is held in the cron
    * field.
    */
   @Property(
      displayName = "执行模式",
      dataType = DataType.SELECTION,
      length = 16,
      defaultValue = "1"
   )
   @Selection(
      values = {@Option(
   label = "一次",
   value = "1"
), @Option(
   label = "多次",
   value = "2"
), @Option(
   label = "直到",
   value = "3"
), @Option(
   label = "自定义Cron表达式",
   value = "4"
)}
   )
   private String execution_mode;
   /**
    * Validated to 1..999999999, default 1.
    */
   @Property(
      displayName = "执行次数",
      dataType = DataType.INTEGER,
      defaultValue = "1"
   )
   @Validate.Min(1L)
   @Validate.Max(999999999L)
   private Integer execution_times;
   /**
    * Interval in milliseconds, validated to 500..2147483000, default 1000.
    */
   @Property(
      displayName = "执行间隔(ms)",
      dataType = DataType.INTEGER,
      defaultValue = "1000"
   )
   @Validate.Min(500L)
   @Validate.Max(2147483000L)
   private Integer execution_duration;
   @Property(
      displayName = "结束执行",
      dataType = DataType.SELECTION,
      length = 16,
      defaultValue = "1"
   )
   @Selection(
      values = {@Option(
   label = "无条件",
   value = "1"
), @Option(
   label = "表达式",
   value = "2"
)}
   )
   private String execution_end;
   @Property(
      displayName = "结束执行判断依据",
      dataType = DataType.SELECTION,
      length = 16
   )
   @Selection(
      values = {@Option(
   label = "真",
   value = "1"
), @Option(
   label = "假",
   value = "2"
), @Option(
   label = "值变化",
   value = "3"
)}
   )
   private String execution_end_judge;
   @Property(
      displayName = "结束执行的表达式",
      dataType = DataType.TEXT
   )
   private String execution_end_expression;
   @Property(
      displayName = "结束执行表达式上次执行的结果",
      dataType = DataType.TEXT
   )
   private String execution_end_pre_result;
   @Property(
      displayName = "已执行的次数",
      dataType = DataType.INTEGER,
      defaultValue = "0"
   )
   private Integer executed_times;
   /**
    * Indexed status with codes pending, executing, stopped and end.
    */
   @Property(
      displayName = "执行状态",
      dataType = DataType.SELECTION,
      length = 16,
      dbIndex = true
   )
   @Selection(
      values = {@Option(
   label = "未运行",
   value = "pending"
), @Option(
   label = "运行中",
   value = "executing"
), @Option(
   label = "已停用",
   value = "stopped"
), @Option(
   label = "已结束",
   value = "end"
)}
   )
   private String execution_status;
   @Property(
      displayName = "Cron表达式",
      dataType = DataType.STRING,
      length = 240
   )
   private String cron;
   /**
    * Stored with millisecond precision, unlike the second-precision start and end execution times.
    */
   @Property(
      displayName = "下次执行的时间",
      dataType = DataType.DATE_TIME,
      dateFormat = "yyyy-MM-dd HH:mm:ss.SSS"
   )
   private String next_time;
   /**
    * create dispatches on this value: subscribe, mqtt and rabbitmq register a subscription, and
    * timer registers none there.
    */
   @Property(
      displayName = "类型",
      dataType = DataType.SELECTION,
      length = 16,
      dbIndex = true
   )
   @Selection(
      values = {@Option(
   label = "定时器",
   value = "timer"
), @Option(
   label = "数据订阅",
   value = "subscribe"
), @Option(
   label = "MQTT消费者",
   value = "mqtt"
), @Option(
   label = "RabbitMq消费者",
   value = "rabbitmq"
)}
   )
   private String trigger_type;
   /**
    * Read by create only when trigger_type is mqtt; a blank value skips registration.
    */
   @Property(
      displayName = "MQTT同步配置",
      dataType = DataType.STRING,
      length = 240
   )
   private String mqtt_forward_config_id;
   /**
    * Read by create only when trigger_type is rabbitmq; a blank value skips registration.
    */
   @Property(
      displayName = "RabbitMQ同步配置",
      dataType = DataType.STRING,
      length = 240
   )
   private String rabbitmq_forward_config_id;
   @Property(
      displayName = "来源",
      dataType = DataType.SELECTION,
      length = 16
   )
   @Selection(
      values = {@Option(
   label = "ruleengine",
   value = "ruleengine"
), @Option(
   label = "order",
   value = "order"
), @Option(
   label = "aggregation",
   value = "aggregation"
), @Option(
   label = "dataservice",
   value = "dataservice"
), @Option(
   label = "flow",
   value = "flow"
)}
   )
   private String source;
   @Property(
      displayName = "执行开始时间",
      dataType = DataType.DATE_TIME,
      dateFormat = "yyyy-MM-dd HH:mm:ss"
   )
   private String start_execute_time;
   @Property(
      displayName = "执行结束时间",
      dataType = DataType.DATE_TIME,
      dateFormat = "yyyy-MM-dd HH:mm:ss"
   )
   private String end_execute_time;
   /**
    * create and update rewrite fastjson JSONObject elements of this list into plain Maps before
    * storing.
    */
   @Property(
      displayName = "工况订阅范围",
      dataType = DataType.LIST
   )
   private List<Map<String, Object>> subscribe_property;
   @Property(
      displayName = "工况订阅范围",
      dataType = DataType.OBJECT
   )
   private Map<String, Object> subscribe_property_ext;
   @Property(
      displayName = "触发方式",
      dataType = DataType.SELECTION,
      length = 16,
      defaultValue = "2"
   )
   @Selection(
      values = {@Option(
   label = "模型任一属性有工况值上报即触发",
   value = "1"
), @Option(
   label = "订阅的任一属性有工况上报即触发",
   value = "2"
), @Option(
   label = "订阅的所有属性同时有工况上报即触发",
   value = "3"
)}
   )
   private String subscribe_trigger_type;
   @Property(
      displayName = "时间窗口",
      defaultValue = "0"
   )
   private Boolean store_delay;
   /**
    * Delay in seconds, validated to 1..600, default 2; paired with the store_delay flag above.
    */
   @Property(
      displayName = "触发时延(s)",
      dataType = DataType.INTEGER,
      defaultValue = "2"
   )
   @Validate.Min(1L)
   @Validate.Max(600L)
   private Integer store_delay_duration;
   @Property(
      displayName = "执行策略",
      dataType = DataType.OBJECT
   )
   private Map<String, Object> exec_strategy;
   @Property(
      displayName = "目标存储",
      dataType = DataType.OBJECT
   )
   private Map<String, Object> dest_store;
   /**
    * initAllRuleEngine loads only HIGH_CODE rows or rows with an empty or null mode, and create
    * registers subscriptions only for HIGH_CODE.
    */
   @Property(
      displayName = "配置类型",
      dataType = DataType.SELECTION,
      length = 16,
      defaultValue = "PENDING"
   )
   @Selection(
      values = {@Option(
   label = "待配置",
   value = "PENDING"
), @Option(
   label = "画布",
   value = "LOW_CODE"
), @Option(
   label = "高码",
   value = "HIGH_CODE"
)}
   )
   private String mode;
   /**
    * Static and synchronised, so it is shared across all instances and threads; entries are added
    * in getModelId and never removed in this class.
    */
   private static Map<String, String> entityId2ModelIdMap = Collections.synchronizedMap(new HashMap());

   /**
    * Any exception is logged and swallowed, so a failure on a later page leaves the earlier pages
    * already copied into the cache.
    */
   @MethodService(
      description = "初始化所有的规则引擎进内存"
   )
   public void initAllRuleEngine(RecordSet rs) {
      try {
         LOGGER.info("规则引擎，开始初始化规则缓存数据");
         Boolean hasNext = true;
         // Columns copied into the cache; a property missing from this list is not carried over by
         // initialisation.
         List<String> properties = new ArrayList(Arrays.asList("name", "condition", "condition_expression", "condition_script", "condition_script", "condition_judge", "condition_pre_result", "main_program", "main_program_expression", "main_program_script", "execution_mode", "execution_mode", "execution_times", "execution_duration", "execution_end_judge", "execution_end_expression", "execution_end_pre_result", "labels", "executed_times", "is_enable", "execution_status", "next_time", "trigger_type", "mqtt_forward_config_id", "rabbitmq_forward_config_id", "source", "start_execute_time", "end_execute_time", "execution_end", "exec_strategy", "dest_store", "cron", "subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration", "mode"));
         // Page size; offset advances by this amount after each page.
         Integer limit = 1000;
         Integer offset = 0;
         RecordSet ruleEngineRs = rs.getMeta().get("iiot_ruleengine");
         Filter orFilter;
         List<Map<String, Object>> iiotRuleEngines;
         while(hasNext) {
            // high-code rules, or rules whose mode is empty or unset
            orFilter = Filter.equal("mode", EnumRuleEngineMode.HIGH_CODE.getCode());
            orFilter.or(new Filter[]{Filter.equal("mode", "")});
            orFilter.or(new Filter[]{Filter.equalNull("mode")});
            // Fetches one page of matching rules with no sort order.
            iiotRuleEngines = ruleEngineRs.search(orFilter, properties, limit, offset, (String)null);
            // An empty page ends the loading.
            if (iiotRuleEngines == null || iiotRuleEngines.size() <= 0) {
               hasNext = false;
               break;
            }

            List<String> ids = (List)iiotRuleEngines.stream().map((bean) -> {
               return (String)bean.get("id");
            }).collect(Collectors.toList());
            // Deleting cache rows with the same ids first means a rerun replaces the cached copy
            // of a rule rather than adding a second one.
            List<Map<String, Object>> iiotRuleEngineCaches = rs.search(Filter.in("id", ids), Collections.singletonList("id"), 0, 0, null);
            if (iiotRuleEngineCaches != null && iiotRuleEngineCaches.size() > 0) {
               List<String> cacheIds = (List)iiotRuleEngineCaches.stream().map((bean) -> {
                  return (String)bean.get("id");
               }).collect(Collectors.toList());
               rs.browse(cacheIds).delete();
            }

            rs.create(iiotRuleEngines);
            offset = offset + limit;
            // A short page is the last one. With 2500 rules, the pages are 1000, 1000 and 500, and
            // the third ends the loop. With exactly 2000 rules, a third query returns nothing and
            // the check above stops the loop.
            if (iiotRuleEngines.size() < limit) {
               hasNext = false;
            }
         }

         LOGGER.info("规则引擎，初始化规则引擎缓存数据结束");
      } catch (Exception e) {
         LOGGER.error("规则引擎，初始化规则引擎缓存异常：", e);
      }

   }

   /**
    * Returns null for a null list. Each row is first copied without its null entries, and the
    * later normalisation changes those copies, which are what the parent create stores. A
    * subscription failure for one row is logged, and the remaining rows and the final create still
    * proceed.
    */
   public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
      if (valuesList == null) {
         return null;
      } else {
         List<Map<String, Object>> valuesNotNull = this.propertyDealNullList(valuesList);
         Iterator valueIterator = valuesNotNull.iterator();

         while(true) {
            while(valueIterator.hasNext()) {
               Map<String, Object> valueMap = (Map)valueIterator.next();
               // Only String values are converted. "1" and "true" give true, "0" or "yes" give
               // false, and a Boolean is left unchanged.
               if (valueMap.containsKey("is_enable") && valueMap.get("is_enable") instanceof String) {
                  String isEnableStr = (String)valueMap.get("is_enable");
                  valueMap.put("is_enable", "1".equals(isEnableStr) || "true".equals(isEnableStr));
               }

               // Missing key gives an empty list, so nothing is rewritten. JSONObject elements are
               // serialised and reparsed as Map, and other elements are cast to Map. Because this
               // runs outside the try below, a non-Map element makes create throw.
               List<Object> subscribePropertyObjList = (List)MapUtils.getObject(valueMap, "subscribe_property", new ArrayList());
               if (CollectionUtils.isNotEmpty(subscribePropertyObjList)) {
                  List<Map<String, Object>> subscribePropertyMapList = new ArrayList();
                  Iterator propertyIterator = subscribePropertyObjList.iterator();

                  while(propertyIterator.hasNext()) {
                     Object subscribePropertyObj = propertyIterator.next();
                     if (subscribePropertyObj instanceof JSONObject) {
                        String jsonStrObject = ((JSONObject)subscribePropertyObj).toJSONString();
                        subscribePropertyMapList.add(JSONObject.parseObject(jsonStrObject, Map.class));
                     } else {
                        subscribePropertyMapList.add((Map)subscribePropertyObj);
                     }
                  }

                  valueMap.put("subscribe_property", subscribePropertyMapList);
               }

               String triggerType = MapUtils.getString(valueMap, "trigger_type", "");
               Boolean isEnable;
               // A row without is_enable counts as enabled; after the null stripping, a null value
               // counts as missing too.
               isEnable = MapUtils.getBoolean(valueMap, "is_enable", true);
               String strMode = MapUtils.getString(valueMap, "mode");
               EnumRuleEngineMode enumMode = EnumRuleEngineMode.of(strMode);
               if (isEnable && EnumRuleEngineMode.HIGH_CODE.equals(enumMode)) {
                  try {
                     // subscribe adds the row to RuleEngineSubscribeQueue. mqtt and rabbitmq call
                     // addSubscribeByForwardConfigId on their forward-config model. Any other
                     // trigger type registers nothing.
                     if (!"subscribe".equals(triggerType)) {
                        RecordSet subService;
                        if (!"mqtt".equals(triggerType)) {
                           if ("rabbitmq".equals(triggerType)) {
                              String forwardConfigId = MapUtils.getString(valueMap, "rabbitmq_forward_config_id", "");
                              if (StringUtils.isNotBlank(forwardConfigId)) {
                                 String ruleId = MapUtils.getString(valueMap, "id");
                                 subService = rs.getMeta().get("iiot_forwardconfig_rabbitmq");
                                 // The RabbitMQ call also passes the rule id; the MQTT call below
                                 // does not.
                                 subService.call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId, ruleId, "iiot_ruleengine_rabbitmq_consume_processor", "receiveHighCode"});
                              }
                           }
                        } else {
                           String forwardConfigId = MapUtils.getString(valueMap, "mqtt_forward_config_id", "");
                           if (StringUtils.isNotBlank(forwardConfigId)) {
                              subService = rs.getMeta().get("iiot_forwardconfig_mqtt");
                              subService.call("addSubscribeByForwardConfigId", new Object[]{forwardConfigId, "iiot_ruleengine_mqtt_consume_processor", "receiveHighCode"});
                           }
                        }
                     } else {
                        RuleEngineSubscribeQueue.addRuleModelPropertyMap(valueMap);
                     }
                  } catch (Exception e) {
                     LOGGER.error("规则引擎:{}，处理订阅初始化异常", valueMap, e);
                  }
               }
            }

            // The parent create receives the stripped and normalised rows, not the caller's list.
            return (RecordSet)rs.callSuper(RuleEngineCache.class, "create", new Object[]{valuesNotNull});
         }
      }
   }

   /**
    * Returns null for null values. Unlike create, the is_enable and subscribe_property rewrites
    * are written into the caller's map, and no subscription is registered or refreshed. Null
    * values are stripped last, so this path cannot set a field to null.
    */
   public RecordSet update(RecordSet rs, Map<String, Object> values) {
      if (values == null) {
         return null;
      } else {
         if (values.containsKey("is_enable") && values.get("is_enable") instanceof String) {
            String isEnable = (String)values.get("is_enable");
            values.put("is_enable", "1".equals(isEnable) || "true".equals(isEnable));
         }

         List<Object> subscribePropertyObjList = (List)MapUtils.getObject(values, "subscribe_property", new ArrayList());
         if (CollectionUtils.isNotEmpty(subscribePropertyObjList)) {
            List<Map<String, Object>> subscribePropertyMapList = new ArrayList();
            Iterator propertyIterator = subscribePropertyObjList.iterator();

            while(propertyIterator.hasNext()) {
               Object subscribePropertyObj = propertyIterator.next();
               if (subscribePropertyObj instanceof JSONObject) {
                  String jsonStrObject = ((JSONObject)subscribePropertyObj).toJSONString();
                  subscribePropertyMapList.add(JSONObject.parseObject(jsonStrObject, Map.class));
               } else {
                  subscribePropertyMapList.add((Map)subscribePropertyObj);
               }
            }

            values.put("subscribe_property", subscribePropertyMapList);
         }

         Map<String, Object> valuesNotNull = this.propertyDealNull(values);

         return (RecordSet)rs.callSuper(RuleEngineCache.class, "update", new Object[]{valuesNotNull});
      }
   }

   /**
    * Each id is removed from RuleEngineSubscribeQueue before the parent delete runs. With no ids,
    * only the parent delete is called.
    */
   public void delete(RecordSet rs) {
      String[] ids = rs.getIds();
      if (ids != null && ids.length > 0) {
         for (String id : ids) {
            RuleEngineSubscribeQueue.removeRuleModelPropertyMap(id);
         }
      }

      rs.callSuper(RuleEngineCache.class, "delete", new Object[0]);
   }

   private List<Map<String, Object>> propertyDealNullList(List<Map<String, Object>> valuesList) {
      List<Map<String, Object>> result = new ArrayList();
      Iterator valueIterator = valuesList.iterator();

      while(valueIterator.hasNext()) {
         Map<String, Object> valueItem = (Map)valueIterator.next();
         result.add(this.propertyDealNull(valueItem));
      }

      return result;
   }

   /**
    * Returns a new HashMap holding only non-null entries and leaves the input unchanged; for
    * example, {a=1, b=null} gives {a=1}.
    */
   private Map<String, Object> propertyDealNull(Map<String, Object> values) {
      Map<String, Object> result = new HashMap();
      Iterator entryIterator = values.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Entry<String, Object> entry = (Entry)entryIterator.next();
         if (entry.getValue() != null) {
            result.put(entry.getKey(), entry.getValue());
         }
      }

      return result;
   }

   /**
    * Hits are served from a static synchronised map that is never cleared, so a changed model for an
    * entity is not seen until restart.
    */
   public static String getModelId(String entityId) {
      // A cached hit never calls the entity model again.
      if (entityId2ModelIdMap.containsKey(entityId)) {
         return (String)entityId2ModelIdMap.get(entityId);
      } else {
         // Uses the Meta of the current context because this method is static and has no
         // RecordSet.
         Meta meta = BaseContextHandler.getMeta();
         String modelId = (String)meta.get("iiot_thing_entity").call("getModelId", new Object[]{entityId});
         // A blank model id is returned as null and not stored, so the next call for that entity
         // looks it up again.
         if (org.apache.commons.lang3.StringUtils.isBlank(modelId)) {
            return null;
         } else {
            entityId2ModelIdMap.put(entityId, modelId);
            return modelId;
         }
      }
   }
}
