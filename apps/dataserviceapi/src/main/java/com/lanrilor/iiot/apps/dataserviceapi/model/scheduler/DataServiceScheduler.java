/*
 * Runs timed forwarding for configs whose dispatcher_config is "time". For each config whose
 * next_execute_ts is due, it dispatches on event_mode to either working-data or alarm forwarding.
 * Both paths resolve an entity list, either every entity of the model through ForwardCache with a
 * ten-minute refresh or the config's own list. They then read real-time values that include
 * sie_online and sie_first_report_time, keep only online entities, and hand the data to a report
 * processor. After a completed run, next_execute_ts in the config cache record is set to now plus
 * time_period, which gates the next run.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.scheduler;

import com.lanrilor.iiot.apps.dataserviceapi.common.CommonUtils;
import com.lanrilor.iiot.apps.dataserviceapi.common.ForwardCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_api_dataservice_scheduler",
        displayName = "数据上报处理",
        type = Model.ModelType.Data
)
public class DataServiceScheduler extends BaseModel {

    private final static Logger logger = LoggerFactory.getLogger(DataServiceScheduler.class);

    /**
     * Sets the token before any lookup; an exception from one config is only logged and the loop
     * goes on with the next config.
     */
    public void forwardByCycle(RecordSet rs) {
        CommonUtils.setToken(rs);
        try {
            RecordSet recordSet = rs.getMeta().get("iiot_forwardconfig_api_cache");
            // Reads at most 10000 configs from offset 0, fetching only the listed fields.
            List<Map<String, Object>> cycleConfigMapList = recordSet.search(Filter.equal("dispatcher_config", "time"),
                    Arrays.asList("forward_config_id", "model_id", "entity_ids", "property_ids", "use_all_entity", "use_all_property",
                            "event_mode","time_mode","next_execute_ts","time_period","absolute_time"),
                    10000, 0, "");
            if (Objects.isNull(cycleConfigMapList) || cycleConfigMapList.isEmpty()) {
                return;
            }
            for (Map<String, Object> configMap : cycleConfigMapList) {
                try {
                // A missing next_execute_ts, or one that is not a Long, leaves nextExecuteTs at 0,
                // so the config runs now. For example, with next 5000 and now 4000 the config is
                // skipped; with now 6000 it runs.
                Object nextExecuteTsObj = configMap.get("next_execute_ts");
                long currentTs = System.currentTimeMillis();
                long nextExecuteTs = 0;
                if (!Objects.isNull(nextExecuteTsObj)) {
                    if (nextExecuteTsObj instanceof Long){
                        nextExecuteTs = (long) nextExecuteTsObj;
                    }
                    if (nextExecuteTs > currentTs) {
                        continue;
                    }
                }
                // Any other event_mode does nothing. A null event_mode makes the switch throw,
                // which the per-config catch logs before the loop moves on to the next config.
                String eventMode = (String) configMap.get("event_mode");
                switch (eventMode) {
                    case "working_data":
                        cycleWorkingData(rs, configMap);
                        break;
                    case "alarm":
                        cycleAlarm(rs, configMap);
                        break;
                    default:
                        break;
                }
                } catch (Exception e) {
                    logger.error("转发服务-->定时转发任务异常：", e);
                }
            }
        } catch (Exception e) {
            logger.error("转发服务-->定时转发任务异常：", e);
        }
    }

    /**
     * Forwards cached alarm events for online entities of a due config, with each alarm row sent
     * to processAlarmCycle separately.
     */
    private void cycleAlarm(RecordSet rs, Map<String, Object> configMap) {
        String timeMode = (String) configMap.get("time_mode");
        // In absolute_time mode nothing runs before the given local time; an unparseable time
        // throws and skips this config for this run.
        if ("absolute_time".equals(timeMode)) {
            String absolute_time = (String) configMap.get("absolute_time");

            String pattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            try {
                Date date = sdf.parse(absolute_time);
                long absoluteTs = date.getTime();
                if (System.currentTimeMillis() < absoluteTs) {
                    return;
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

        }
        // "id" is the cache record id, used at the end to store next_execute_ts. configId is used
        // only in log messages.
        String configCacheId = (String) configMap.get("id");
        String configId = (String) configMap.get("forward_config_id");
        boolean useAllEntity = (boolean) configMap.get("use_all_entity");

        String modelId = (String) configMap.get("model_id");

        // For whole-model configs, the cached entity list is refreshed when it is older than
        // 600000 ms. For example, updateTs 1,000,000 at now 1,700,000 gives 1,600,000 < 1,700,000,
        // so the list is refetched and re-stamped.
        List<String> entity_ids = null;
        if (useAllEntity) {
            if (ForwardCache.model2EntityIds.containsKey(modelId)) {
                Tuple<Long, List<String>> tuple = ForwardCache.model2EntityIds.get(modelId);
                Long updateTs = tuple.getItem1();
                entity_ids = tuple.getItem2();
                // cached entity list expires after ten minutes
                if (updateTs + 600000L < System.currentTimeMillis()) {
                    entity_ids = (List<String>) rs.getMeta().get("iiot_thing_model").call("getEntitiesByModelId", modelId);
                    ForwardCache.model2EntityIds.put(modelId, new Tuple<>(System.currentTimeMillis(), entity_ids));
                }
            } else {
                entity_ids = (List<String>) rs.getMeta().get("iiot_thing_model").call("getEntitiesByModelId", modelId);
                ForwardCache.model2EntityIds.put(modelId, new Tuple<>(System.currentTimeMillis(), entity_ids));
            }
        } else {
            entity_ids = (List<String>) configMap.get("entity_ids");
        }
        // This early return, like the absolute-time return, leaves next_execute_ts unchanged, so
        // the config is checked again on the next scheduler run.
        if (Objects.isNull(entity_ids) || entity_ids.isEmpty()) {
            logger.warn("数据服务-->周期转发报警信息，转发配置ID:{} 没有可转发的实体列表", configId);
            return;
        }
        // Only the two status properties are requested here; the alarm content itself comes from
        // the alarm event cache.
        Set<String> propertyIds = new HashSet<>();
        //加上首次上报时间和离线状态
        propertyIds.add("sie_first_report_time");
        propertyIds.add("sie_online");

        RecordSet processor = rs.getMeta().get("iiot_api_alarm_datareport_processor");

        //1、查询到符合规则的属性在线值，判断是否符合条件，
        RecordSet datasource = rs.getMeta().get("iiot_thing_property");
        List<Map<String, Object>> realDataMapList = (List<Map<String, Object>>) datasource.call("searchRealData", entity_ids, propertyIds);

        // Rows are grouped by entity_id, so an entity with no real-data rows is never visited.
        Map<String, List<Map<String, Object>>> entityDataMap = new HashMap<>();
        for (Map<String, Object> realDataMap : realDataMapList) {
            String entityId = (String) realDataMap.get("entity_id");
            if (!entityDataMap.containsKey(entityId)) {
                entityDataMap.put(entityId, new ArrayList<>());
            }
            entityDataMap.get(entityId).add(realDataMap);
        }
        for (Map.Entry<String, List<Map<String, Object>>> entityEntry : entityDataMap.entrySet()) {
            List<Map<String, Object>> entityProperties = entityEntry.getValue();
            // An entity counts as online only when the sie_online value equals the string "1". A
            // missing row or any other value, including a non-string 1, skips it.
            Map<String, Object> onlineMap = entityProperties.stream().filter(u -> u.get("custom_property_id").equals("sie_online")).findFirst().orElse(null);
            if (onlineMap == null || !"1".equals(onlineMap.get("value"))) {
                continue;
            }
            // In start mode an entity with no sie_first_report_time row, or with a null or future
            // timestamp, is skipped.
            if ("start".equals(timeMode)) {
                Map<String, Object> firstReportMap = entityProperties.stream().filter(u -> u.get("custom_property_id").equals("sie_first_report_time")).findFirst().orElse(Collections.emptyMap());
                Long firstReportTs = (Long) firstReportMap.get("value");
                if (firstReportTs == null || firstReportTs > System.currentTimeMillis()) {
                    continue;
                }
            }
            String entityId = entityEntry.getKey();
            // These fields are read for each online entity, up to 10000 alarm rows per entity.
            List<String> alarmProperties = Arrays.asList("trigger_time", "relieve_time", "alarm_name", "alarm_id",
                    "alarm_type", "attribute_value", "initial_attribute_value", "alarm_reason", "solution", "label", "initial_trigger_time", "confirmation_time", "state", "entity_id");
            List<Map<String, Object>> alarmMapList = rs.getMeta().get("iiot_alarm_event_cache").search(Filter.equal("entity_id", entityId),
                    alarmProperties, 10000,
                    0, "");
            if (Objects.isNull(alarmMapList) || alarmMapList.isEmpty()) {
                continue;
            }
            //获取报警信息。
            for (Map<String, Object> alarmMap : alarmMapList) {
                processor.call("processAlarmCycle", alarmMap);
            }
        }
        // The next run is due time_period milliseconds after now; for example, 60000 schedules it
        // one minute later.
        Integer time_period = (Integer) configMap.get("time_period");
        rs.getMeta().get("iiot_forwardconfig_api_cache").browse(configCacheId).update(new HashMap<String, Object>() {{
            put("next_execute_ts", System.currentTimeMillis() + time_period);
        }});
    }

    /**
     * Builds one message holding the current real-time values of every online entity of a due
     * config, and passes it to the data report processor in a single call.
     */
    private void cycleWorkingData(RecordSet rs, Map<String, Object> configMap) {
        String timeMode = (String) configMap.get("time_mode");
        // In absolute_time mode nothing runs before the given local time, and a time that cannot
        // be parsed throws and skips this config for this run.
        if ("absolute_time".equals(timeMode)) {
            String absolute_time = (String) configMap.get("absolute_time");

            String pattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            try {
                Date date = sdf.parse(absolute_time);
                long absoluteTs = date.getTime();
                if (System.currentTimeMillis() < absoluteTs) {
                    return;
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

        }
        String configCacheId = (String) configMap.get("id");
        String configId = (String) configMap.get("forward_config_id");
        boolean useAllEntity = (boolean) configMap.get("use_all_entity");
        boolean useAllProperty = (boolean) configMap.get("use_all_property");
        String modelId = (String) configMap.get("model_id");
        List<String> entity_ids = null;
        if (useAllEntity) {
            if (ForwardCache.model2EntityIds.containsKey(modelId)) {
                Tuple<Long, List<String>> tuple = ForwardCache.model2EntityIds.get(modelId);
                Long updateTs = tuple.getItem1();
                entity_ids = tuple.getItem2();
                // cached entity list expires after ten minutes
                if (updateTs + 600000L < System.currentTimeMillis()) {
                    entity_ids = (List<String>) rs.getMeta().get("iiot_thing_model").call("getEntitiesByModelId", modelId);
                    ForwardCache.model2EntityIds.put(modelId, new Tuple<>(System.currentTimeMillis(), entity_ids));
                }
            } else {
                entity_ids = (List<String>) rs.getMeta().get("iiot_thing_model").call("getEntitiesByModelId", modelId);
                ForwardCache.model2EntityIds.put(modelId, new Tuple<>(System.currentTimeMillis(), entity_ids));
            }
        } else {
            entity_ids = (List<String>) configMap.get("entity_ids");
        }
        if (Objects.isNull(entity_ids) || entity_ids.isEmpty()) {
            logger.warn("数据服务-->周期转发上报工况，转发配置ID:{} 没有可转发的实体列表", configId);
            return;
        }

        Set<String> propertyIds = new HashSet<>();
        // With use_all_property, every custom_property_id of the model is requested, up to 10000.
        // If none are found, only the two status properties remain.
        if (useAllProperty) {
            RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
            List<Map<String, Object>> properties = (List<Map<String, Object>>) propertyRs.call("search",
                    Filter.equal("model_id", modelId),
                    Collections.singleton("custom_property_id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(properties)) {
                propertyIds = properties.stream().map(u -> (String) u.get("custom_property_id")).collect(Collectors.toSet());
            }
        } else {
            List<String> ids = (List<String>) configMap.get("property_ids");
            // An explicit but empty property list returns early without updating next_execute_ts.
            if (Objects.isNull(ids) || ids.isEmpty()) {
                return;
            }
            propertyIds = new HashSet<>(ids);
        }
        //加上首次上报时间和离线状态
        propertyIds.add("sie_first_report_time");
        propertyIds.add("sie_online");
        RecordSet processor = rs.getMeta().get("iiot_api_datareport_processor");
        RecordSet datasource = rs.getMeta().get("iiot_thing_property");
        Map<String, Map<String, Map<String, Object>>> message;
        List<Map<String, Object>> realDataMapList = (List<Map<String, Object>>) datasource.call("searchRealData", entity_ids, propertyIds);

        Map<String, List<Map<String, Object>>> entityDataMap = new HashMap<>();
        for (Map<String, Object> realDataMap : realDataMapList) {
            String entityId = (String) realDataMap.get("entity_id");
            if (!entityDataMap.containsKey(entityId)) {
                entityDataMap.put(entityId, new ArrayList<>());
            }
            entityDataMap.get(entityId).add(realDataMap);
        }
        message = new HashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entityEntry : entityDataMap.entrySet()) {
            List<Map<String, Object>> entityProperties = entityEntry.getValue();
            Map<String, Object> onlineMap = entityProperties.stream().filter(u -> u.get("custom_property_id").equals("sie_online")).findFirst().orElse(null);
            if (onlineMap == null || !"1".equals(onlineMap.get("value"))) {
                continue;
            }
            if ("start".equals(timeMode)) {
                Map<String, Object> firstReportMap = entityProperties.stream().filter(u -> u.get("custom_property_id").equals("sie_first_report_time")).findFirst().orElse(Collections.emptyMap());
                // A sie_first_report_time value that is not a Long throws here, and the exception
                // is swallowed, so that entity is still forwarded. A null or future Long skips the
                // entity.
                try {
                    Long firstReportTs = (Long) firstReportMap.get("value");
                    if (firstReportTs == null || firstReportTs > System.currentTimeMillis()) {
                        continue;
                    }
                } catch (Exception e) {
                }
            }
            for (Map<String, Object> dataMap : entityProperties) {
                String entityId = (String) dataMap.get("entity_id");
                String customPropertyId = (String) dataMap.get("custom_property_id");
                Object value = dataMap.get("value");
                // Every timestamp field is set to now and old_value equals value, so each
                // forwarded value carries no earlier reading.
                long currentTs = System.currentTimeMillis();
                Map<String, Map<String, Object>> propertyMap = new HashMap<>();
                Map<String, Object> valueMap = new HashMap<>();
                valueMap.put("old_basic_ts", currentTs);
                valueMap.put("qs", "good");
                valueMap.put("basic_ts", currentTs);
                valueMap.put("ts", currentTs);
                valueMap.put("value", value);
                valueMap.put("old_value", value);
                // The first property of an entity creates its property map in message, and later
                // properties are added to that existing map.
                if (message.containsKey(entityId)) {
                    message.get(entityId).put(customPropertyId, valueMap);
                } else {
                    propertyMap.put(customPropertyId, valueMap);
                    message.put(entityId, propertyMap);
                }

            }
        }
        // Called once per run with the true flag, even when no entity passed the filters and
        // message is empty.
        processor.call("process", message, true);
        Integer time_period = (Integer) configMap.get("time_period");
        rs.getMeta().get("iiot_forwardconfig_api_cache").browse(configCacheId).update(new HashMap<String, Object>() {{
            put("next_execute_ts", System.currentTimeMillis() + time_period);
        }});
    }


}
