/*
 * Keeps a data-model cache of alarm events that are still pending, and mirrors newer event data
 * from Redis into it. create and update fill the text and enum fields with empty strings before
 * passing to the parent model. initAllNeedDealAlarm pages through unrelieved rows of
 * iiot_alarm_history and loads them into this cache, replacing any rows with the same id.
 * asyncAlarmEventCache then loops on the calling thread, copying each Redis entry whose
 * trigger_time is newer onto the matching cache row, until cancelAsyncAlarmEventCache sets the
 * shared static isStop flag from another thread. getEventCache returns the Redis entry and the
 * cached rows for one alarm/entity pair side by side.
 */
package com.lanrilor.iiot.apps.alarm.model.datacache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.alarm.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警缓存事件模型<br>
 * 报警缓存触发表记录。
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
     * Trigger time is stored with millisecond precision and indexed, because the sync loop
     * compares it at millisecond level against the Redis value.
     */
    static Property trigger_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("触发时间").isDbIndex();
    static Property relieve_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("解除时间");
    static Property alarm_name = Property.String().displayName("报警名称").tooltips("请输入报警名称");
    static Property alarm_id = Property.String().displayName("报警ID").tooltips("请输入报警ID").isDbIndex();
    /**
     * Alarm level is kept as the string codes "0" to "4", from most to least severe.
     */
    static Property alarm_type = Property.Enum().displayName("报警级别").values(new HashMap<String, String>() {{
        put("0", "关键");
        put("1", "重要");
        put("2", "一般");
        put("3", "次要");
        put("4", "提示");
    }});
    static Property attribute_value = Property.String().displayName("同时上报的属性");
    static Property alarm_trigger_value = Property.String().displayName("报警触发的值");
    static Property alarm_reason = Property.String().length(500).displayName("报警原因").tooltips("请输入报警原因");
    static Property solution = Property.String().length(500).displayName("解决方案").tooltips("请输入解决方案");
    static Property label = Property.String().displayName("标签");
    static Property initial_trigger_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("初次触发时间");
    static Property confirmation_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("确认时间");
    static Property state = Property.Enum().displayName("报警状态").values(new HashMap<String, String>() {{
        put("0", "自动解除");
        put("1", "手动解除");
    }});
    static Property entity_id = Property.String().displayName("物实体").isDbIndex();
    /**
     * The previous values of the event, kept as a free-form object rather than a typed column.
     */
    static Property old_value = Property.Object(Object.class).displayName("旧值");
    /**
     * Static, so it is shared by every instance: asyncAlarmEventCache clears it on entry and loops
     * while it is false, and cancelAsyncAlarmEventCache sets it to end that loop.
     */
    private static Boolean isStop = false;

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // putIfAbsent also replaces keys that map to null, so on create a missing or null field
        // becomes "". For example, {alarm_id: null} is stored with alarm_id "".
        for (Map<String, Object> valueItem: valuesList) {
            // 补齐参数
            valueItem.putIfAbsent("alarm_name", "");
            valueItem.putIfAbsent("alarm_id", "");
            valueItem.putIfAbsent("alarm_type", "");
            valueItem.putIfAbsent("attribute_value", "");
            valueItem.putIfAbsent("alarm_trigger_value", "");
            valueItem.putIfAbsent("alarm_reason", "");
            valueItem.putIfAbsent("solution", "");
            valueItem.putIfAbsent("label", "");
            valueItem.putIfAbsent("state", "");
            valueItem.putIfAbsent("entity_id", "");
        }
        // The list passed on is the one changed in place above, so the parent create gets the
        // filled-in maps.
        return (RecordSet) rs.callSuper(AlarmEventCache.class, "create", new Object[]{valuesList});
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // 补齐参数
        values.replace("alarm_name", null, "");
        // Unlike create, replace(key, null, "") only changes keys that are present with a null
        // value. Absent keys stay absent, so a partial update does not overwrite columns it did
        // not name.
        values.replace("alarm_id", null, "");
        values.replace("alarm_type", null, "");
        values.replace("attribute_value", null, "");
        values.replace("alarm_trigger_value", null, "");
        values.replace("alarm_reason", null, "");
        values.replace("solution", null, "");
        values.replace("label", null, "");
        values.replace("state", null, "");
        values.replace("entity_id", null, "");
        return (RecordSet) rs.callSuper(AlarmEventCache.class, "update", new Object[]{values});
    }

    /**
     * 初始化待处理的报警，加载到内存中
     */
    @SDK.MethodService(description = "初始化待处理报警数据进缓存")
    public void initAllNeedDealAlarm(RecordSet rs) {
        // The five-second pause comes before the load. If the thread is interrupted during it, the
        // method throws at once, because this try is outside the logging catch below.
        try {
            // 先暂停五秒
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        logger.info("报警服务，初始化待处理的报警数据--start");
        try {
            boolean hasNext = true;
            List<String> properties = new ArrayList<>(
                    Arrays.asList("id", "alarm_id", "entity_id", "initial_trigger_time", "trigger_time")
            );
            int limit = 1000;
            int offset = 0;
            while (hasNext) {
                // The filter is rebuilt on each pass, so each page query gets a fresh condition
                // object.
                Filter filter = Filter.equal("is_not", "0");
                filter.and(Filter.equal("relieve_time", 0 /* 未解除的报警 */));

                // Only the five columns the cache row needs are read, one page of limit rows
                // starting at offset.
                List<Map<String, Object>> iiotAlarmHistory = rs.getMeta().get("iiot_alarm_history").search(filter, properties, limit, offset, null);
                // An empty page ends the loop. This covers a table that has no pending alarms at
                // all.
                if (iiotAlarmHistory == null || iiotAlarmHistory.size() <= 0) {
                    hasNext = false;
                    continue;
                }
                List<String> ids = new ArrayList<>();
                List<Map<String, Object>> alarmCacheList = new ArrayList<>();
                for (Map<String, Object> alarmItem: iiotAlarmHistory) {
                    String alarmId = (String) alarmItem.get("id");
                    ids.add(alarmId);
                    Map<String, Object> alarmCacheItem = new HashMap<>();
                    alarmCacheItem.put("id", alarmId);
                    alarmCacheItem.put("alarm_id", alarmItem.get("alarm_id"));
                    alarmCacheItem.put("entity_id", alarmItem.get("entity_id"));
                    // Both times are turned to text and parsed back into Date. A null time throws
                    // here, and the outer catch logs it and ends the whole load.
                    alarmCacheItem.put("initial_trigger_time", DateUtil.toDate(alarmItem.get("initial_trigger_time").toString()));
                    alarmCacheItem.put("trigger_time", DateUtil.toDate(alarmItem.get("trigger_time").toString()));
                    alarmCacheList.add(alarmCacheItem);
                }
                // 数据往缓存中塞之前，先清掉缓存中存在的数据
                List<Map<String, Object>> iiotAlarmCacheEvents = rs.search(Filter.in("id", ids), Arrays.asList("alarm_id"), 1000000, 0, null);
                // Cache rows with the same ids as this page are deleted first, so re-running the
                // load replaces rows instead of adding duplicates.
                if (iiotAlarmCacheEvents != null && iiotAlarmCacheEvents.size() > 0) {
                    List<String> cacheIds = iiotAlarmCacheEvents.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                    rs.browse(cacheIds).delete();
                }
                rs.create(alarmCacheList);
                offset += limit;
                // A short page means the last one. With 2500 pending rows the offsets are 0, 1000
                // and 2000, and the 500-row page stops the loop. With exactly 2000 rows, a third,
                // empty query at offset 2000 stops it.
                if (iiotAlarmHistory.size() < limit) {
                    hasNext = false;
                }
            }
            logger.info("报警服务，初始化待处理的报警数据结束--end");
        } catch (Exception e) {
            // Any failure after the pause is only logged, so the caller continues without a fully
            // loaded cache.
            logger.error("报警服务，初始化待处理报警数据异常，报警触发功能异常", e);
        }
    }

    /**
     * 异步同步报警缓存数据，保证报警缓存中的数据进入实际的表中
     */
    public void asyncAlarmEventCache(RecordSet rs, long interval) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        // The flag is reset on entry, so the loop can start again after an earlier cancel.
        isStop = false;
        while (!isStop) {
            try {
                // Each pass sleeps first, so the first sync happens one interval after the call.
                Thread.sleep(interval);
                // Each matching hash is keyed by alarm id and holds one field per entity id, whose
                // value is a JSON event.
                Set<String> redisKeys = (Set<String>) redis.call("scan", "iiot:data:alarm_event*");
                Map<String, Map<String, String>> allRedisValues = new HashMap<>();
                // All hashes are fetched before the table is read, so one pass compares the table
                // against a single Redis snapshot.
                redisKeys.forEach(redisKey -> {
                    Map<String, String> values = (Map<String, String>) redis.call("hgetAll", redisKey);
                    allRedisValues.put(redisKey, values);
                });
                // 拉取全部缓存数据，上限一千万
                RecordSet allAlarmEvents = rs.find(new Filter(), 10000000, 0, "");
                // continue goes back to the loop, so an empty result just waits for the next
                // interval.
                if (Objects.isNull(allAlarmEvents)) continue;
                int asyncCount = 0;
                for (RecordSet alarmEvent: allAlarmEvents) {
                    String entityId = alarmEvent.getStr("entity_id");
                    String alarmId = alarmEvent.getStr("alarm_id");
                    String hashKey = String.format("iiot:data:alarm_event:%s", alarmId);
                    // A row is synced only when its alarm's hash exists and has a field for its
                    // entity.
                    if (redisKeys.contains(hashKey) && allRedisValues.get(hashKey).containsKey(entityId)) {
                        String redisValueStr = allRedisValues.get(hashKey).get(entityId);
                        Map<String, Object> redisValue = JSON.parseObject(redisValueStr, HashMap.class);
                        // 只允许值更新，而不允许值落后
                        Date triggerTime = alarmEvent.getDate("trigger_time");
                        // A row without a trigger time cannot be compared, so it is skipped rather
                        // than overwritten.
                        if (Objects.isNull(triggerTime)) continue;
                        long alarmEventTriggerTs = triggerTime.getTime();
                        long redisTriggerTs = (long)redisValue.get("trigger_time");
                        // Only a strictly newer Redis time wins. Redis 5000 ms against the row's
                        // 4000 ms updates the row; 4000 against 4000, or 3000 against 4000, leaves
                        // it unchanged.
                        if (redisTriggerTs > alarmEventTriggerTs) {
                            // 将时间戳转成date
                            redisValue.put("trigger_time", new Date(redisTriggerTs));
                            // 初次触发时间也需要转成date
                            if (redisValue.containsKey("initial_trigger_time") && redisValue.get("initial_trigger_time") instanceof Long) {
                                long initialTriggerTime = (long)redisValue.get("initial_trigger_time");
                                redisValue.put("initial_trigger_time", new Date(initialTriggerTime));
                            }
                            // 旧值也需要反序列化
                            if (redisValue.containsKey("old_value")) {
                                Map oldValueMap = ((JSONObject)redisValue.get("old_value")).toJavaObject(Map.class);
                                if (oldValueMap.containsKey("trigger_time") && oldValueMap.get("trigger_time") instanceof Long) {
                                    oldValueMap.put("trigger_time", new Date((long)oldValueMap.get("trigger_time")));
                                }
                                if (oldValueMap.containsKey("initial_trigger_time") && oldValueMap.get("initial_trigger_time") instanceof Long) {
                                    oldValueMap.put("initial_trigger_time", new Date((long)oldValueMap.get("initial_trigger_time")));
                                }
                            }
                            synchronized (alarmEvent) {
                                // Every field of the Redis event, not just the times, is written
                                // onto the cache row.
                                alarmEvent.update(redisValue);
                                asyncCount++;
                            }
                        }
                    }
                }
                // The count covers only the rows actually updated in this pass.
                logger.info("报警本次同步报警信息数量：{}", asyncCount);
            } catch (Exception ex) {
                // The exception is logged and the loop goes on, so one bad entry or Redis error
                // does not end syncing.
                logger.error("报警信息同步任务发生异常：{}", ex.toString());
            }
        }
    }

    /**
     * 取消异步同步
     */
    public void cancelAsyncAlarmEventCache(RecordSet rs) {
        // The running loop sees the flag only when it next checks the loop condition, so it can
        // still finish its current sleep and pass.
        isStop = true;
    }

    /**
     * 获取待处理报警数据
     */
    @SDK.MethodService(description = "获取待处理缓存数据")
    public Map<String, Object> getEventCache(RecordSet rs, String alarmId, String entityId) {
        // The key format matches the one the sync loop uses, so both read the same hash.
        String key = String.format("iiot:data:alarm_event:%s", alarmId);
        // 先获取 redis 缓存
        RecordSet redis = rs.getMeta().get("redis_utils");
        String alarmEventStr = (String) redis.call("hget", key, entityId);
        // 定义结果集
        Map<String, Object> result = new HashMap<>();
        // redisCache is always present: a missing or blank Redis value gives an empty map instead
        // of null.
        if (StringUtils.isNotBlank(alarmEventStr)) {
            Map<String, Object> alarmEvent = JSONObject.parseObject(alarmEventStr, Map.class);
            result.put("redisCache", alarmEvent);
        } else {
            result.put("redisCache", new HashMap<>());
        }
        List<String> properties = Arrays.asList(
                "trigger_time", "relieve_time", "alarm_name", "alarm_id", "alarm_type", "attribute_value",
                "alarm_trigger_value", "alarm_reason", "solution", "label", "initial_trigger_time", "confirmation_time",
                "state", "entity_id"
        );
        Filter filter = Filter.equal("alarm_id", alarmId).and(Filter.equal("entity_id", entityId));
        // The cache rows are read through the meta registry by model name, capped at 100000 rows
        // for the pair.
        List<Map<String, Object>> alarmNeedDealList = rs.getMeta().get("iiot_alarm_event_cache").search(filter, properties, 100000, 0, null);
        result.put("eventCache", alarmNeedDealList);
        return result;
    }

}
