/*
 * Keeps a table of pending alarm events in step with two sources: alarm history rows loaded once
 * at start-up, and per-rule Redis hashes read again and again by a background loop. Each Redis
 * hash key is "iiot:data:alarm_event:" plus the rule id. Its fields are entity ids and its values
 * are JSON events. The loop creates, updates or deletes table rows so that, for each rule and
 * entity, only the row whose id the hash holds remains. A shared static stop flag lets
 * cancelAsyncAlarmEventCache end the loop that asyncAlarmEventCache runs. Two service methods read
 * the Redis entries for a single entity, and one of them also reads the matching table rows.
 */
package com.lanrilor.iiot.apps.alarm.model.datacache;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.DateUtil;
import com.lanrilor.iiot.apps.alarm.common.ModelUtil;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data model for pending alarm events, registered under the cache parent model. Each row ties an
 * alarm rule (alarm_id) to an entity (entity_id) and holds its trigger, relieve and confirmation
 * times.
 */
@SDK.Model(
        name = "iiot_alarm_event_cache",
        parent = "iiot_cache_model",
        type = SDK.Model.ModelType.Data,
        displayName = "待处理的报警的内存缓存模型"
)
public class AlarmEventCache extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmEventCache.class);

    /**
     * Stored with millisecond precision. The sync loop compares this value, as a Date, with the
     * epoch-millisecond trigger_time in Redis to decide whether an existing row is older and must
     * be overwritten.
     */
    static Property trigger_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .length(3)
            .displayName("触发时间")
            .isDbIndex();

    static Property relieve_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .length(3)
            .displayName("解除时间");

    static Property alarm_name = Property.String()
            .displayName("报警名称")
            .tooltips("请输入报警名称");

    /**
     * Holds the alarm rule id, not this row's own id. It and entity_id are the two columns that
     * the sync loop's lookups and deletes filter on.
     */
    static Property alarm_id = Property.String()
            .displayName("报警ID")
            .tooltips("请输入报警ID")
            .isDbIndex();

    /**
     * Severity keys "0" to "4" run from critical through major, general and minor to hint, so a
     * smaller key means a more severe level.
     */
    static Property alarm_type = Property.Enum()
            .displayName("报警级别")
            .values(new HashMap<String, String>() {{
                put("0", "关键");
                put("1", "重要");
                put("2", "一般");
                put("3", "次要");
                put("4", "提示");
            }});

    static Property attribute_value = Property.String()
            .displayName("同时上报的属性");
    static Property initial_attribute_value = Property.String()
            .displayName("同时上报的属性初始值");

    static Property alarm_reason = Property.String()
            .length(500)
            .displayName("报警原因")
            .tooltips("请输入报警原因");

    static Property solution = Property.String()
            .length(500)
            .displayName("解决方案")
            .tooltips("请输入解决方案");

    static Property label = Property.String()
            .displayName("标签");

    static Property initial_trigger_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .length(3)
            .displayName("初次触发时间");

    static Property confirmation_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .length(3)
            .displayName("确认时间");

    /**
     * Relief mode: "0" means relieved automatically and "1" means relieved by hand.
     */
    static Property state = Property.Enum()
            .displayName("报警状态")
            .values(new HashMap<String, String>() {{
                put("0", "自动解除");
                put("1", "手动解除");
            }});
    static Property entity_id = Property.String()
            .displayName("物实体")
            .isDbIndex();

    /**
     * Free-form object. Rows written from Redis get a map here whose trigger times
     * getAlarmEventFromRedisMap has already turned into Dates.
     */
    static Property old_value = Property.Object(Object.class)
            .displayName("旧值");

    /**
     * Stop flag shared by all instances. asyncAlarmEventCache clears it on entry and checks it at
     * the top of every round, and cancelAsyncAlarmEventCache sets it.
     */
    private static Boolean isStop = false;
    private static Map<String, String> entityId2ModelId = new HashMap<>();

    /**
     * Fills each listed text field that an incoming row lacks with an empty string before the
     * parent model stores the rows, changing the maps in place. This way the start-up load, which
     * supplies only ids, keys, times and the initial value, still yields rows with these fields
     * set.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valueItem : valuesList) {
            valueItem.putIfAbsent("alarm_name", "");
            valueItem.putIfAbsent("alarm_id", "");
            valueItem.putIfAbsent("alarm_type", "");
            valueItem.putIfAbsent("attribute_value", "");
            valueItem.putIfAbsent("initial_attribute_value", "");
            valueItem.putIfAbsent("alarm_reason", "");
            valueItem.putIfAbsent("solution", "");
            valueItem.putIfAbsent("label", "");
            valueItem.putIfAbsent("state", "");
            valueItem.putIfAbsent("entity_id", "");
            valueItem.putIfAbsent("link_custom_property_ids", "");
        }
        return (RecordSet) rs.callSuper(AlarmEventCache.class, "create", valuesList);
    }

    /**
     * Hands the values to the parent model's update. putIfAbsent also replaces a value that is
     * present but null, so a field sent as null is stored as an empty string, while fields that
     * were not sent stay untouched.
     */
    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (values.containsKey("alarm_name")) {
            values.putIfAbsent("alarm_name", "");
        }
        if (values.containsKey("alarm_id")) {
            values.putIfAbsent("alarm_id", "");
        }
        if (values.containsKey("alarm_type")) {
            values.putIfAbsent("alarm_type", "");
        }
        if (values.containsKey("attribute_value")) {
            values.putIfAbsent("attribute_value", "");
        }
        if (values.containsKey("initial_attribute_value")) {
            values.putIfAbsent("initial_attribute_value", "");
        }
        if (values.containsKey("alarm_reason")) {
            values.putIfAbsent("alarm_reason", "");
        }
        if (values.containsKey("solution")) {
            values.putIfAbsent("solution", "");
        }
        if (values.containsKey("label")) {
            values.putIfAbsent("label", "");
        }
        if (values.containsKey("state")) {
            values.putIfAbsent("state", "");
        }
        if (values.containsKey("entity_id")) {
            values.putIfAbsent("entity_id", "");
        }
        return (RecordSet) rs.callSuper(AlarmEventCache.class, "update", values);
    }


    /**
     * Copies each history row that matches the filter below into this table, in pages of 1000, and
     * first deletes any cache rows carrying the same ids. It waits five seconds before starting.
     * An interrupt during that wait escapes as a RuntimeException, while any later failure is only
     * logged and ends the load at the current page.
     */
    @SDK.MethodService(description = "初始化待处理报警数据进缓存")
    public void initAllNeedDealAlarm(RecordSet rs) {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        logger.info("报警服务，初始化待处理的报警数据--start");
        try {

            boolean hasNext = true;
            // Only these columns are copied; create fills the remaining text fields with empty
            // strings.
            List<String> properties = new ArrayList(Arrays.asList("id", "alarm_id", "entity_id", "initial_trigger_time", "trigger_time", "initial_attribute_value"));
            int limit = 1000;
            int offset = 0;
            while (hasNext) {
                // Rows with is_not "0" and relieve_time 0 are the ones loaded. The same filter is
                // built again for every page while offset moves the window.
                Filter filter = Filter.equal("is_not", "0");
                filter.and(Filter.equal("relieve_time", 0));
                List<Map<String, Object>> iiotAlarmHistory = rs.getMeta().get("iiot_alarm_history").search(filter, properties, limit, offset, null);
                if (iiotAlarmHistory != null && iiotAlarmHistory.size() > 0) {
                    List<String> ids = new ArrayList<>();
                    List<Map<String, Object>> alarmCacheList = new ArrayList<>();
                    for (Map<String, Object> alarmItem : iiotAlarmHistory) {
                        String alarmId = (String) alarmItem.get("id");
                        ids.add(alarmId);
                        Map<String, Object> alarmCacheItem = new HashMap<>();
                        alarmCacheItem.put("id", alarmId);
                        alarmCacheItem.put("alarm_id", alarmItem.get("alarm_id"));
                        alarmCacheItem.put("entity_id", alarmItem.get("entity_id"));
                        // DateUtil.toDate parses the string form of the history times back into
                        // Dates for the DateTime columns.
                        alarmCacheItem.put("initial_trigger_time", DateUtil.toDate(alarmItem.get("initial_trigger_time").toString()));
                        alarmCacheItem.put("trigger_time", DateUtil.toDate(alarmItem.get("trigger_time").toString()));
                        alarmCacheItem.put("initial_attribute_value", alarmItem.get("initial_attribute_value"));
                        alarmCacheList.add(alarmCacheItem);
                    }
                    // Cache rows with the same ids are deleted before create, so running the load
                    // again replaces them rather than clashing on id.
                    List<Map<String, Object>> iiotAlarmCacheEvents = rs.search(Filter.in("id", ids), Arrays.asList("alarm_id"), 1000000, 0, null);
                    if (iiotAlarmCacheEvents != null && iiotAlarmCacheEvents.size() > 0) {
                        List<String> cacheIds = iiotAlarmCacheEvents.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                        rs.browse(cacheIds).delete();
                    }
                    rs.create(alarmCacheList);
                    offset += limit;
                    // A short page ends the loop. For 2500 rows the pages hold 1000, 1000 and 500,
                    // and the third stops it. For exactly 2000 rows a third, empty query ends it
                    // through the else branch.
                    if (iiotAlarmHistory.size() < limit) {
                        hasNext = false;
                    }
                } else {
                    hasNext = false;
                }
            }
            logger.info("报警服务，初始化待处理的报警数据结束--end");
        } catch (Exception e) {
            logger.error("报警服务，初始化待处理报警数据异常，报警触发功能异常", e);
        }
    }

    /**
     * Runs until the stop flag is set. Each round sleeps for interval milliseconds and then
     * reconciles this table with Redis for every enabled rule of the models whose entities
     * ApiProxy reports for this service. Each round gets a fresh Meta, placed in the thread
     * context and released in the finally block, which also runs on the continue statements. Any
     * exception is logged and the next round starts.
     */
    public void asyncAlarmEventCache(RecordSet rs, long interval) {
        isStop = false;
        while (true) {
            try {
                // The flag is read before the sleep, so a cancel that arrives mid-sleep still lets
                // that round do its work once more before the next check breaks out.
                if (isStop) {
                    break;
                }
                Thread.sleep(interval);
                Meta rsMeta = rs.getMeta();
                Meta meta = rsMeta.createNewMeta();
                try {
                    BaseContextHandler.setMeta(meta);
                    RecordSet redis = meta.get("redis_utils");
                    // ApiProxy returns the ids of the entities this service runs; an empty result
                    // skips the round.
                    RecordSet sideCar = meta.get("ApiProxy");
                    // 实体列表，根据实体查询模型，根据模型查询报警规则，然后根据实体和报警规则id，去查redis中的报警事件缓存
                    List<String> distributedEntityIds = (List<String>) sideCar.call("searchResourceByService", AlarmConstant.CURRENT_SERVICE_NAME);
                    if (CollectionUtils.isEmpty(distributedEntityIds)) {
                        logger.info("当前服务没有运行无实体，不需要同步报警待处理缓存值");
                        continue;
                    }
                    // 查询实体对应的模型id
                    Map<String, List<String>> modelIdEntityIds = new HashMap<>();
                    // Groups the reported entities by model; for example, entities a and b on
                    // model m give m -> [a, b]. Entities with no row or with a blank model id are
                    // left out, so none of their cache rows are touched this round.
                    for (String entityId : distributedEntityIds) {
                        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_entity_info").search(Filter.equal("id", entityId), Arrays.asList("id", "model_id"), 1, 0, null);
                        if (CollectionUtils.isEmpty(entityList)) {
                            // 实体是删除状态
                            continue;
                        }
                        String modelId = (String) entityList.get(0).get("model_id");
                        if (StringUtils.isBlank(modelId)) {
                            continue;
                        }
                        if (!modelIdEntityIds.containsKey(modelId)) {
                            modelIdEntityIds.put(modelId, new ArrayList<>());
                        }
                        modelIdEntityIds.get(modelId).add(entityId);
                    }
                    List<String> modelIds = new ArrayList<>();
                    modelIds.addAll(modelIdEntityIds.keySet());
                    // No usable model means there are no rules to match, so the round ends here.
                    if (modelIds.size() == 0) {
                        logger.info("当前服务没有运行无实体，不需要同步报警待处理缓存值");
                        continue;
                    }
                    // 查询这些模型下启用的报警规则
                    Filter filterAlarmRule = Filter.in("model_id", modelIds);
                    filterAlarmRule.and(Filter.equal("is_enable", "1"));
                    // Because rules are filtered on modelIds, modelIdEntityIds holds an entity
                    // list for each rule's model_id used below.
                    List<Map<String, Object>> alarmRulesList = meta.get("iiot_alarm_rules_cache").search(filterAlarmRule, Arrays.asList("id", "model_id"), 1000000, 0, null);
                    if (alarmRulesList == null || alarmRulesList.size() == 0) {
                        logger.info("当前服务没有运行无报警规则，不需要同步报警待处理缓存值");
                        continue;
                    }
                    int addCount = 0;
                    int updateCount = 0;
                    int delCount = 0;
                    List<String> delIds = new ArrayList<>();
                    for (Map<String, Object> alarmRuleItem : alarmRulesList) {
                        String alarmId = alarmRuleItem.get("id").toString();
                        String modelId = alarmRuleItem.get("model_id").toString();
                        // Each rule has one Redis hash. hmget fetches the fields for all of the
                        // model's entities in one call, and blank or missing values are dropped
                        // before use.
                        String key = String.format("iiot:data:alarm_event:%s", alarmId);
                        List<String> entityIdsByModelId = modelIdEntityIds.get(modelId);
                        List<String> alarmCacheListByRedis = (List<String>) redis.call("hmget", key, entityIdsByModelId);
                        if (alarmCacheListByRedis == null) {
                            alarmCacheListByRedis = new ArrayList<>();
                        }
                        List<String> alarmCacheList = new ArrayList<>();
                        for (String alarmRedisValue : alarmCacheListByRedis) {
                            if (StringUtils.isNotBlank(alarmRedisValue)) {
                                alarmCacheList.add(alarmRedisValue);
                            }
                        }
                        // When Redis holds no event for this rule and these entities, every cache
                        // row for the rule on them is deleted, up to 10000 in one query, and the
                        // loop moves on to the next rule.
                        if (alarmCacheList == null || alarmCacheList.size() == 0) {
                            // 查询数据库，数据库也删除，redis无的
                            Filter delFilter = Filter.equal("alarm_id", alarmId);
                            delFilter.and(Filter.in("entity_id", entityIdsByModelId));
                            RecordSet alarmEventRs = rs.find(delFilter, 10000, 0, null);
                            if (alarmEventRs != null && alarmEventRs.any()) {
                                delCount += alarmEventRs.size();
                                for (RecordSet alarmEventItem : alarmEventRs) {
                                    delIds.add(alarmEventItem.getId());
                                }
                                alarmEventRs.delete();
                            }
                            continue;
                        }
                        // Starts as all entities of the model. Each entity whose Redis event has
                        // an id is removed from it, and whatever remains has its rows for this
                        // rule deleted after the loop.
                        List<String> delAlarmIdEntityIds = new ArrayList<>();
                        delAlarmIdEntityIds.addAll(entityIdsByModelId);
                        for (String alarmRedisValue : alarmCacheList) {
                            if (StringUtils.isBlank(alarmRedisValue)) {
                                continue;
                            }
                            Map<String, Object> alarmEvent = JSONObject.parseObject(alarmRedisValue, Map.class);
                            // An event without a non-blank id is skipped, so its entity stays in
                            // the delete list and its rows are removed.
                            if (alarmEvent.containsKey("id") && !StringUtils.isBlank(alarmEvent.get("id").toString())) {
                                String id = alarmEvent.get("id").toString();
                                String entityId = alarmEvent.get("entity_id").toString();
                                // 删除该报警下id与redis中事件id不一致的事件
                                Filter delOldFilter = Filter.equal("alarm_id", alarmId);
                                delOldFilter.and(Filter.equal("entity_id", entityId));
                                RecordSet alarmEventRsCurr = rs.find(delOldFilter, 100000, 0, null);
                                if (alarmEventRsCurr != null && alarmEventRsCurr.any()) {
                                    for (RecordSet alarmEventRsItem : alarmEventRsCurr) {
                                        if (!id.equals(alarmEventRsItem.getId())) {
                                            alarmEventRsItem.delete();
                                            delCount += 1;
                                            delIds.add(alarmEventRsItem.getId());
                                        }
                                    }
                                }

                                // A missing row is created from the Redis event, with its times
                                // turned into Dates. An existing row is updated only when Redis
                                // holds the later trigger. For example, a Redis trigger_time of
                                // 5000 ms against a stored Date at 4000 ms updates the row, while
                                // 4000 against 4000 leaves it as it is.
                                RecordSet alarmEventRs = rs.find(Filter.equal("id", id), 1, 0, null);
                                // 数据库中不存在，是新增
                                if (alarmEventRs == null || !alarmEventRs.any()) {
                                    alarmEvent = getAlarmEventFromRedisMap(alarmEvent);
                                    rs.create(alarmEvent);
                                    addCount += 1;
                                } else {
                                    // 数据库中存在报警事件，判断redis中的数据是否是在数据库之后的数据，如果是则修改，不是就不处理
                                    long redisTriggerTs = (Long) alarmEvent.get("trigger_time");
                                    Date cacheTriggerTs = (Date) alarmEventRs.get("trigger_time");
                                    if (redisTriggerTs > cacheTriggerTs.getTime()) {
                                        // 缓存的触发时间大于数据库中，证明可修改
                                        alarmEvent = getAlarmEventFromRedisMap(alarmEvent);
                                        alarmEventRs.update(alarmEvent);
                                        updateCount += 1;
                                    }
                                }
                                // Removing the entity once it is handled keeps its rows out of the
                                // final delete below.
                                delAlarmIdEntityIds.remove(entityId);
                            }
                        }
                        if (delAlarmIdEntityIds.size() > 0) {
                            Filter delFilter = Filter.equal("alarm_id", alarmId);
                            delFilter.and(Filter.in("entity_id", delAlarmIdEntityIds));
                            RecordSet alarmEventRs = rs.find(delFilter, 100000, 0, null);
                            if (alarmEventRs != null && alarmEventRs.any()) {
                                delCount += alarmEventRs.size();
                                for (RecordSet alarmEventItem : alarmEventRs) {
                                    delIds.add(alarmEventItem.getId());
                                }
                                alarmEventRs.delete();
                            }
                        }
                    }
                    // The deleted ids are joined with commas only for the log line. The counters
                    // cover the whole round across all rules.
                    String delIdStr = "";
                    if (delIds.size() > 0) {
                        delIdStr = StringUtils.join(delIds, ",");
                    }
                    logger.info("本次同步报警缓存数量,新增数量：{}, 修改:{}，删除:{},删除的id列表:{}", addCount, updateCount, delCount, delIdStr);
                } catch (Exception e) {
                    logger.error("报警信息同步任务发生异常：", e);
                } finally {
                    if (meta != null) {
                        meta.close();
                    }
                    BaseContextHandler.remove();
                }
            } catch (Exception ex) {
                logger.error("报警信息同步任务发生异常, 错误信息：", ex);
            }
        }
    }

    /**
     * Only sets the shared flag. The running loop stops at its next top-of-round check, not at
     * once.
     */
    public void cancelAsyncAlarmEventCache(RecordSet rs) {
        isStop = true;
    }

    /**
     * Returns a map with two keys. "redisCache" holds the parsed Redis event for this rule and
     * entity, or an empty map when the hash field is blank or missing. "eventCache" holds every
     * table row for the same rule and entity, with the listed columns.
     */
    @SDK.MethodService(description = "获取待处理缓存数据")
    public Map<String, Object> getEventCache(RecordSet rs, String alarmId, String entityId) {
        String key = String.format("iiot:data:alarm_event:%s", alarmId);
        RecordSet redis = rs.getMeta().get("redis_utils");
        String alarmEventStr = (String) redis.call("hget", key, entityId);
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isNotBlank(alarmEventStr)) {
            Map<String, Object> alarmEvent = JSONObject.parseObject(alarmEventStr, Map.class);
            result.put("redisCache", alarmEvent);
        } else {
            result.put("redisCache", new HashMap<>());
        }
        // 查询存的信息
        List<String> properties = Arrays.asList("trigger_time", "relieve_time", "alarm_name", "alarm_id", "alarm_type", "attribute_value", "initial_attribute_value", "alarm_reason",
                "solution", "label", "initial_trigger_time", "confirmation_time", "state", "entity_id", "initial_attribute_value");
        Filter filter = Filter.equal("alarm_id", alarmId).and(Filter.equal("entity_id", entityId));
        List<Map<String, Object>> alarmNeedDealList = rs.getMeta().get("iiot_alarm_event_cache").search(filter, properties, 100000, 0, null);
        result.put("eventCache", alarmNeedDealList);
        return result;
    }


    /**
     * Turns the epoch-millisecond times of a parsed Redis event into Dates for the DateTime
     * columns, changing the given map in place and returning it. trigger_time must be present as a
     * Long. initial_trigger_time and the times inside old_value are converted only when they are
     * Longs. old_value is read as the JSONObject that fastjson produces for a nested object and is
     * replaced by a plain Map.
     */
    private Map<String, Object> getAlarmEventFromRedisMap(Map<String, Object> redisValue) {
        long redisTriggerTs = (Long) redisValue.get("trigger_time");
        redisValue.put("trigger_time", new Date(redisTriggerTs));
        if(redisValue.containsKey("initial_trigger_time") && redisValue.get("initial_trigger_time") instanceof Long){
            long initialTriggerTime = (Long) redisValue.get("initial_trigger_time");
            redisValue.put("initial_trigger_time", new Date(initialTriggerTime));
        }

        if (redisValue.containsKey("old_value")) {
            JSONObject oldValueJSON = (JSONObject) redisValue.get("old_value");
            Map<String, Object> oldValueMap = oldValueJSON.toJavaObject(Map.class);
            if(oldValueMap.containsKey("trigger_time") && oldValueMap.get("trigger_time") instanceof Long){
                oldValueMap.put("trigger_time", new Date((Long) oldValueMap.get("trigger_time")));
            }
            if(oldValueMap.containsKey("initial_trigger_time") && oldValueMap.get("initial_trigger_time") instanceof Long){
                oldValueMap.put("initial_trigger_time", new Date((Long) oldValueMap.get("initial_trigger_time")));
            }
            redisValue.put("old_value", oldValueMap);
        }
        return redisValue;
    }

    /**
     * Lists the Redis events for one entity. It collects the enabled rules that have an empty
     * entity_id and are defined on the entity's model or any parent model, plus the enabled rules
     * bound to this entity. It then reads this entity's field from each rule's hash. Rules with no
     * entry add nothing, so the list can be empty.
     */
    @SDK.MethodService
    public List<Map<String, Object>> searchByRedis(RecordSet rs, String entityId) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<RecordSet> alarmRules = new ArrayList<>();

        RecordSet iiot_alarm_rules_cache = rs.getMeta().get("iiot_alarm_rules_cache");
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        List<String> parentIds = ModelUtil.getParentIdsNewMeta(rs, modelId);
        // The model itself is added to its parents so that one in filter matches rules on the
        // model and on every ancestor.
        parentIds.add(modelId);
        // 查询物模型报警
        RecordSet modelAlarmRules = iiot_alarm_rules_cache.find(Filter.AND(Filter.in("model_id", parentIds), Filter.equal("is_enable", "1"), Filter.equal("entity_id", "")), null, null, "");
        if (modelAlarmRules != null && modelAlarmRules.any()) {
            for (RecordSet ruleItem : modelAlarmRules) {
                alarmRules.add(ruleItem);
            }
        }
        // 查询实体精确的
        RecordSet entityAlarmRules = iiot_alarm_rules_cache.find(Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("entity_id", entityId)), null, null, "");
        if (entityAlarmRules != null && entityAlarmRules.any()) {
            for (RecordSet ruleItem : entityAlarmRules) {
                alarmRules.add(ruleItem);
            }
        }
        if (alarmRules.size() == 0) {
            return result;
        }
        RecordSet redis = rs.getMeta().get("redis_utils");

        List<String> entityIds = Collections.singletonList(entityId);
        for (RecordSet ruleItem : alarmRules) {
            String alarmId = ruleItem.getId();
            String key = String.format("iiot:data:alarm_event:%s", alarmId);
            List<String> alarmCacheList = (List<String>) redis.call("hmget", key, entityIds);
            // hmget on a single field returns a one-element list whose element is null when the
            // hash has no such field; such rules add nothing.
            if(CollectionUtils.isNotEmpty(alarmCacheList) && alarmCacheList.get(0) != null){
                Map<String,Object> alarmEventData = JSONObject.parseObject(alarmCacheList.get(0));
                if(MapUtils.isNotEmpty(alarmEventData)){
                    result.add(alarmEventData);
                }
            }
        }
        return result;
    }
}
