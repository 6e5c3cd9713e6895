/*
 * Runs the forwarding service's scheduled jobs. It disconnects forward clients that have stopped
 * reporting, pushes periodic working-data and alarm forwards, and retries API forwards that failed
 * and were cached in Redis. The periodic path starts at forwardByCycle, which reads
 * time-dispatched configs from iiot_forwardconfig_cache and hands each due one to cycleWorkingData
 * or cycleAlarm. Both resolve entity ids, load real-time values, keep online entities, pass rows
 * to the datareport processor model and write back the next run time. State shared with other code
 * lives in ForwardCache's static maps and in the iiot_forwardconfig_cache records.
 */
package com.lanrilor.iiot.apps.dataservice.model.scheduler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.dataservice.common.ForwardCache;
import com.lanrilor.iiot.apps.dataservice.common.ModelUtil;
import com.lanrilor.iiot.apps.dataservice.common.OkHttpUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_dataservice_scheduler", displayName = "转发调度器", type = SDK.Model.ModelType.Data)
public class DataServiceScheduler extends Model {

    private static final Logger logger = LoggerFactory.getLogger(DataServiceScheduler.class);

    /**
     * 定时任务,没有上报数据的客户端直接断开
     */
    public void exit_client_when_no_data_reported(RecordSet rs) {
        // Works on millisecond timestamps, so fiveMinutesAgo is 300,000 ms before now. For
        // example, now = 1,400,000 gives a cutoff of 1,100,000.
        long currentTime = System.currentTimeMillis();
        long fiveMinutesAgo = currentTime - 5 * 60 * 1000; // 五分钟前的时间戳

        // Picks ids whose last report time is strictly older than the cutoff. With a cutoff of
        // 1,100,000, an entry at 1,000,000 is picked and one at 1,200,000 is kept.
        List<String> forwardIds = ForwardCache.last_reportdata_time.entrySet().stream()
                .filter(entry -> entry.getValue() < fiveMinutesAgo)
                .map(HashMap.Entry::getKey)
                .collect(Collectors.toList());

        if (Objects.isNull(forwardIds) || forwardIds.isEmpty()) return;
        // The forward config cache maps each forward id to its protocol type, and that type
        // decides which client model handles the disconnect.
        RecordSet cacheRs = rs.getMeta().get("iiot_forwardconfig_cache");
        for (String forwardId : forwardIds) {
            // Fetches at most one row with only the type field. A forward id without a cache row
            // is skipped and stays in last_reportdata_time, so it is checked again on the next
            // run.
            List<Map<String, Object>> mapList = cacheRs.search(Filter.equal("forward_id", forwardId), Collections.singletonList("type"), 1, 0, "");
            if (Objects.isNull(mapList) || mapList.isEmpty()) continue;
            String type = (String) mapList.get(0).get("type");
            // If exitClient throws, the exception leaves this method before the entry is removed
            // below and before the remaining ids are handled.
            this.exitClient(rs, type, forwardId);
            logger.info(String.format("转发服务-->转发协议【%s】5分钟没有接收到数据上报，客户端连接断开", forwardId));
            // Removing the entry keeps the same id from being disconnected again on later runs
            // unless it is added back.
            ForwardCache.last_reportdata_time.remove(forwardId);
        }
    }

    /**
     * Resolves the client model for a forward type through ForwardCache and calls that model's
     * exitClient with the forward id. An empty type map, or a type with no client model name,
     * throws AppException instead of skipping.
     */
    private void exitClient(RecordSet rs, String typeKey, String id) {
        Map<String, String> clientTypeMap = ForwardCache.getForwardConfigType2ClientModel(rs);
        if (clientTypeMap.isEmpty()) {
            throw new AppException("转发服务-->运行时异常:getForwardConfigType2ClientModel缓存未正常初始化");
        }
        String clientModelName = clientTypeMap.get(typeKey);
        if (StringUtils.isBlank(clientModelName))
            throw new AppException(String.format("转发服务-->未找到typeKey：【%s】对应的客户端模型信息", typeKey));
        RecordSet client_manager = rs.getMeta().get(clientModelName);
        client_manager.call("exitClient", id);
    }

    /**
     * Loads up to 10,000 configs whose dispatcher_config is time and runs those that are due. The
     * whole loop sits inside one try, so an exception from any config is only logged and ends this
     * run for the configs after it. This includes the RuntimeException that wraps a bad
     * absolute_time.
     */
    public void forwardByCycle(RecordSet rs) {
        try {
            List<Map<String, Object>> cycleConfigMapList = rs.getMeta().get("iiot_forwardconfig_cache").search(Filter.equal("dispatcher_config", "time"), Arrays.asList("forward_config_id", "model_id", "entity_ids", "property_ids", "use_all_entity", "use_all_property", "event_mode", "time_mode", "next_execute_ts", "time_period", "absolute_time"), 10000, 0, "");
            if (Objects.isNull(cycleConfigMapList) || cycleConfigMapList.isEmpty()) return;
            for (Map<String, Object> configMap : cycleConfigMapList) {
                Object nextExecuteTsObj = configMap.get("next_execute_ts");
                long currentTs = System.currentTimeMillis();
                long nextExecuteTs = 0;
                // A missing next_execute_ts, or one that is not a Long and so stays 0, makes the
                // config due now. Otherwise the config waits until the stored time is reached; for
                // example, a stored 5,000 with now = 4,000 is skipped.
                if (!Objects.isNull(nextExecuteTsObj)) {
                    if (nextExecuteTsObj instanceof Long) {
                        nextExecuteTs = (long) nextExecuteTsObj;
                    }
                    if (nextExecuteTs > currentTs) {
                        continue;
                    }
                }
                String eventMode = (String) configMap.get("event_mode");
                // Only working_data and alarm are handled. Any other event_mode matches no case,
                // so the config is neither forwarded nor rescheduled.
                switch (eventMode) {
                    case "working_data":
                        this.cycleWorkingData(rs, configMap);
                        break;
                    case "alarm":
                        this.cycleAlarm(rs, configMap);
                        break;
                }
            }
        } catch (Exception e) {
            logger.error("转发服务-->定时转发任务异常：" + e);
        }
    }

    /**
     * Forwards the cached alarm events of online entities for one due config, then schedules its
     * next run. It makes the same entity and time checks as cycleWorkingData but reads only the
     * two status properties.
     */
    private void cycleAlarm(RecordSet rs, Map<String, Object> configMap) {
        //计划执行时间
        String timeMode = (String) configMap.get("time_mode");
        // In absolute_time mode nothing happens before the configured start time. The early return
        // also leaves next_execute_ts untouched, so the config is checked again on every run until
        // that time passes.
        if ("absolute_time".equals(timeMode)) {
            String absolute_time = (String) configMap.get("absolute_time");
            String pattern = "yyyy-MM-dd HH:mm:ss";
            // SimpleDateFormat parses in the JVM's default time zone, so the start time is read as
            // local time.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            try {
                // 将字符串解析为Date对象
                Date date = sdf.parse(absolute_time);
                //指定时间 起始 时间戳
                long absoluteTs = date.getTime();
                if (System.currentTimeMillis() < absoluteTs) {
                    return;
                }
            } catch (ParseException e) {
                // The wrapped exception reaches forwardByCycle's catch, where it is logged.
                throw new RuntimeException(e);
            }
        }

        String configCacheId = (String) configMap.get("id");
        String configId = (String) configMap.get("forward_config_id");
        boolean useAllEntity = (boolean) configMap.get("use_all_entity");
        String modelId = (String) configMap.get("model_id");

        List<String> entity_ids = null;
        // With use_all_entity, the entity list comes from the thing model's getEntitiesByModelId.
        // It is cached per model in ForwardCache.model2EntityIds together with its fetch time.
        if (useAllEntity) {
            //优先从缓存中获取实体列表
            if (ForwardCache.model2EntityIds.containsKey(modelId)) {
                Tuple<Long, List<String>> tuple = ForwardCache.model2EntityIds.get(modelId);
                Long updateTs = tuple.getItem1();
                //缓存 10分钟
                if (updateTs + 10 * 60 * 1000 < System.currentTimeMillis()) {
                    entity_ids = (List<String>) rs.getMeta().get("iiot_thing_model").call("getEntitiesByModelId", modelId);
                    ForwardCache.model2EntityIds.put(modelId, new Tuple<>(System.currentTimeMillis(), entity_ids));
                } else {
                    entity_ids = tuple.getItem2();
                }
            } else {
                entity_ids = (List<String>) rs.getMeta().get("iiot_thing_model").call("getEntitiesByModelId", modelId);
                ForwardCache.model2EntityIds.put(modelId, new Tuple<>(System.currentTimeMillis(), entity_ids));
            }
        } else {
            entity_ids = (List<String>) configMap.get("entity_ids");
        }
        // An empty or null list ends the call without updating next_execute_ts, so the config
        // stays due and is retried on every run.
        if (Objects.isNull(entity_ids) || entity_ids.isEmpty()) {
            logger.warn("数据服务-->周期转发报警信息，转发配置ID:{} 没有可转发的实体列表", configId);
            return;
        }

        // Only the online flag and the first report time are needed to decide which entities get
        // their alarms forwarded.
        Set<String> propertyIds = new HashSet<>();
        propertyIds.add("sie_first_report_time");
        propertyIds.add("sie_online");
        RecordSet processor = rs.getMeta().get("iiot_dataservice_datareport_processor");
        // Rows are read below by entity_id, custom_property_id and value, and are grouped by
        // entity before the checks.
        List<Map<String, Object>> realDataMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", entity_ids, propertyIds);
        //先按实体分组
        Map<String, List<Map<String, Object>>> entityDataMap = new HashMap<>();
        for (Map<String, Object> realDataMap : realDataMapList) {
            String entityId = (String) realDataMap.get("entity_id");
            if (!entityDataMap.containsKey(entityId)) {
                entityDataMap.put(entityId, new ArrayList<>());
            }
            entityDataMap.get(entityId).add(realDataMap);
        }


        //遍历获取所有实体的属性实时数据
        for (Map.Entry<String, List<Map<String, Object>>> entityEntry : entityDataMap.entrySet()) {
            List<Map<String, Object>> entityProperties = entityEntry.getValue();
            // An entity whose rows have no sie_online row is skipped.
            Map<String, Object> onlineMap = entityProperties.stream()
                    .filter(u -> u.get("custom_property_id").equals("sie_online"))
                    .findFirst().orElse(null);
            // Online means the sie_online value equals the string "1". Any other value, including
            // a numeric 1, skips the entity.
            if (onlineMap == null || !"1".equals(onlineMap.get("value"))) continue;
            // In start mode an entity also needs a sie_first_report_time value that is not in the
            // future. A missing row yields an empty map and a null value, which skips the entity.
            if ("start".equals(timeMode)) {
                //启动首次执行时间 筛选
                Map<String, Object> firstReportMap = entityProperties.stream()
                        .filter(u -> u.get("custom_property_id").equals("sie_first_report_time"))
                        .findFirst().orElse(Collections.emptyMap());
                Long firstReportTs = (Long) firstReportMap.get("value");
                if (firstReportTs == null || firstReportTs > System.currentTimeMillis()) continue;
            }
            String entityId = entityEntry.getKey();
            //根据实体检索出报警信息
            List<String> alarmProperties = Arrays.asList("trigger_time", "relieve_time", "alarm_name", "alarm_id", "alarm_type",
                    "attribute_value", "alarm_trigger_value", "alarm_reason", "solution", "label", "initial_trigger_time",
                    "confirmation_time", "state", "entity_id");
            // Reads up to 10,000 cached alarm events for the entity and hands each one to the
            // processor's processAlarmCycle separately.
            List<Map<String, Object>> alarmMapList = rs.getMeta().get("iiot_alarm_event_cache").search(Filter.equal("entity_id", entityId), alarmProperties, 10000, 0, "");
            if (Objects.isNull(alarmMapList) || alarmMapList.isEmpty()) continue;
            for (Map<String, Object> alarmMap : alarmMapList) {
                processor.call("processAlarmCycle", alarmMap);
            }

        }

        // time_period is added directly to the millisecond clock. For example, 60,000 sets the
        // next run one minute after this run ends.
        Integer time_period = (Integer) configMap.get("time_period");
        rs.getMeta().get("iiot_forwardconfig_cache").browse(configCacheId).update(new HashMap<String, Object>() {{
            put("next_execute_ts", System.currentTimeMillis() + (int) time_period);
        }});
    }

    /**
     * Forwards the current property values of online entities for one due config as data-report
     * messages, then schedules its next run.
     */
    private void cycleWorkingData(RecordSet rs, Map<String, Object> configMap) {
        //计划执行时间
        String timeMode = (String) configMap.get("time_mode");
        if ("absolute_time".equals(timeMode)) {
            String absolute_time = (String) configMap.get("absolute_time");
            String pattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            try {
                // 将字符串解析为Date对象
                Date date = sdf.parse(absolute_time);
                //指定时间 起时间戳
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
                //缓存 10分钟
                if (updateTs + 10 * 60 * 1000 < System.currentTimeMillis()) {
                    entity_ids = (List<String>) rs.getMeta().get("iiot_thing_model").call("getEntitiesByModelId", modelId);
                    ForwardCache.model2EntityIds.put(modelId, new Tuple<>(System.currentTimeMillis(), entity_ids));
                } else {
                    entity_ids = tuple.getItem2();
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
        if (useAllProperty) {
            // With use_all_property, the property ids are the custom_property_id attributes of
            // every property in the model metadata. A model that ModelUtil cannot find ends the
            // call without rescheduling.
            ModelMeta model_meta = ModelUtil.getModelById(rs, modelId);
            if (null == model_meta) {
                logger.error("数据服务-->周期转发找不到模型【{}】", modelId);
                return;
            }
            Collection<PropertyMeta> model_properties = model_meta.getProperties();
            for (PropertyMeta model_property : model_properties) {
                Map<String, Object> model_propertyMap = model_property.getAttrs();
                String custom_property_id = MapUtils.getString(model_propertyMap, "custom_property_id");
                propertyIds.add(custom_property_id);
            }
        } else {
            List<String> ids = (List<String>) configMap.get("property_ids");
            // An empty property_ids list returns before rescheduling, so the config stays due on
            // later runs.
            if (Objects.isNull(ids) || ids.isEmpty()) return;
            propertyIds = new HashSet<>(ids);
        }
        // The two status properties are always requested so the online and start-mode checks can
        // run. Because the loop below sends every row, they are forwarded as well.
        propertyIds.add("sie_first_report_time");
        propertyIds.add("sie_online");

        RecordSet processor = rs.getMeta().get("iiot_dataservice_datareport_processor");
        List<Map<String, Object>> realDataMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", entity_ids, propertyIds);
        //先按实体分组
        Map<String, List<Map<String, Object>>> entityDataMap = new HashMap<>();
        for (Map<String, Object> realDataMap : realDataMapList) {
            String entityId = (String) realDataMap.get("entity_id");
            if (!entityDataMap.containsKey(entityId)) {
                entityDataMap.put(entityId, new ArrayList<>());
            }
            entityDataMap.get(entityId).add(realDataMap);
        }
        //遍历获取所有实体的属性实时数据
        for (Map.Entry<String, List<Map<String, Object>>> entityEntry : entityDataMap.entrySet()) {
            List<Map<String, Object>> entityProperties = entityEntry.getValue();
            Map<String, Object> onlineMap = entityProperties.stream()
                    .filter(u -> u.get("custom_property_id").equals("sie_online"))
                    .findFirst().orElse(null);
            // An entity with no sie_online row has a null onlineMap here and is skipped.
            if (onlineMap == null) {
                continue;
            } else if (!"1".equals(onlineMap.get("value"))) {
                continue;
            }

            if ("start".equals(timeMode)) {
                //启动首次执行时间 筛选
                Map<String, Object> firstReportMap = entityProperties.stream()
                        .filter(u -> u.get("custom_property_id").equals("sie_first_report_time"))
                        .findFirst().orElse(Collections.emptyMap());
                Long firstReportTs = (Long) firstReportMap.get("value");
                if (firstReportTs == null || firstReportTs > System.currentTimeMillis()) continue;
            }
            // Each property row becomes its own message, shaped entityId -> propertyId ->
            // valueMap, with its own processDataReportCycle call. An entity with five rows
            // therefore gives five calls.
            for (Map<String, Object> dataMap : entityProperties) {
                String entityId = (String) dataMap.get("entity_id");
                String customPropertyId = (String) dataMap.get("custom_property_id");
                Object value = dataMap.get("value");

                long currentTs = System.currentTimeMillis();
                Map<String, Map<String, Map<String, Object>>> message = new HashMap<>();
                Map<String, Map<String, Object>> propertyMap = new HashMap<>();
                Map<String, Object> valueMap = new HashMap<>();
                // The value is resent as a fresh good-quality report: every timestamp is now, and
                // old_value equals value.
                valueMap.put("old_basic_ts", currentTs);
                valueMap.put("qs", "good");
                valueMap.put("basic_ts", currentTs);
                valueMap.put("ts", currentTs);
                valueMap.put("value", value);
                valueMap.put("old_value", value);

                propertyMap.put(customPropertyId, valueMap);
                message.put(entityId, propertyMap);
                processor.call("processDataReportCycle", message);
            }
        }
        // Rescheduled the same way as in cycleAlarm, only after every online entity has been
        // processed.
        Integer time_period = (Integer) configMap.get("time_period");
        rs.getMeta().get("iiot_forwardconfig_cache").browse(configCacheId).update(new HashMap<String, Object>() {{
            put("next_execute_ts", System.currentTimeMillis() + (int) time_period);
        }});
    }


    /**
     * 1.定时任务，调用API配置的定时处理调用失败的缓存报文
     */
    public boolean dealApiCache(RecordSet rs) {
        logger.info("调用API定时任务，处理调用失败的缓存数据...");
        // Reads up to 1,000 enabled API forward configs. False means none were found; true is
        // returned after any retry attempt, whether it succeeded or not.
        List<Map<String, Object>> frowardConfigList = rs.getMeta().get("iiot_forwardconfig_api").search(Filter.equal("is_enable", "1"), Collections.singletonList("*"), 1000, 0, null);
        if(CollectionUtils.isEmpty(frowardConfigList)) {
            logger.info("调用API定时任务，未查询到启用中的配置，跳过处理调用失败的缓存数据...");
            return false;
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        List<Tuple<String, String>> mapKey = new ArrayList<>();
        for (Map<String, Object> map : frowardConfigList) {
            String forwardConfigId = map.get("id").toString();
            // The failed messages of a config are fields of one Redis hash, keyed by that config's
            // id.
            String redisKey = String.format("iiot:data:dataservice:hashCache:%s", forwardConfigId);
            Object hkeys = redis.call("hkeys", redisKey);
            JSONArray hkeysArray = JSONArray.parseArray(JSONObject.toJSONString(hkeys));
            if (ObjectUtils.isEmpty(hkeysArray)) {
                continue;
            }
            // Only the first field of each hash is taken, so each run retries at most one cached
            // message per config. For example, three cached failures need at least three runs to
            // clear.
            String valKey = hkeysArray.get(0).toString();
            mapKey.add(new Tuple<>(valKey, forwardConfigId));
        }
        for (Tuple<String, String> key : mapKey) {
            // Each entry pairs the hash field with its config id.
            String redisValKey = key.getItem1();
            String forwardConfigId = key.getItem2();
            // The URL, timeout and success field and code for the retry come from the config's
            // cache record, not from the API config rows read above.
            RecordSet cacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(Filter.equal("forward_config_id", forwardConfigId), 0, 0, "");
            String redisKey = String.format("iiot:data:dataservice:hashCache:%s", forwardConfigId);
//            获取redis的缓存数据
            Object val = redis.call("hget", redisKey, redisValKey);
            // The cached value is a JSON object whose sendMsg.SendMessage holds a JSON array, and
            // only its first element is posted.
            JSONObject sendMsgObj = JSONObject.parseObject(val.toString());
            JSONObject sendMessage = JSONObject.parseObject(JSONObject.toJSONString(sendMsgObj.get("sendMsg")));
            JSONArray resultSendMsg = JSONArray.parseArray(sendMessage.get("SendMessage").toString());
//            缓存的调用地址
            String url = cacheRs.getStr("url");
//            超时时间
            int timeOut = cacheRs.getInt("time_out");
//            成功字段
            String successField = cacheRs.getStr("success_field");
//            成功字段值
            String successCode = cacheRs.getStr("success_code");
            Map<String, String> respMap = OkHttpUtil.post(url, resultSendMsg.get(0).toString(), timeOut, successField, successCode);
            // Success is signalled by a success key in the returned map. On success the counter is
            // incremented and the field deleted; on failure the field stays for the next run.
            if (respMap.containsKey("success")) {
                logger.info("=======缓存失败数据转发成功,key【{}】======", redisValKey);
//                统计转发成功+1
                rs.getMeta().get("iiot_forwardconfig_cache").call("incrStatSuccessTotal", forwardConfigId);
//                删除redis中的失败缓存
                redis.call("hdel", redisKey, Arrays.asList(redisValKey));
            } else {
                logger.info("=======缓存失败数据转发失败，key【{}】======", redisValKey);
            }
        }
        logger.info("调用API定时任务，处理调用失败的缓存数据完毕...");
        return true;
    }

}
