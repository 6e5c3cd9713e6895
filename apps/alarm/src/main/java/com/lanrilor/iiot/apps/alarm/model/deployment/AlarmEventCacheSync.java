/*
 * Keeps the pending-alarm cache model iiot_alarm_event_cache in line through pipe-separated
 * messages of the form reqId|action|alarmId|entityId|alarmHistoryId. messageCallBack gets each
 * message, asks analysisMessageFlag for the action and invokes the method of that name, which is
 * how add, update and delete are reached. Request ids registered with setReqId go into a shared
 * static map, and analysisMessageFlag drops one message per registered id. Event data is read from
 * a Redis hash before being written into the cache.
 */
package com.lanrilor.iiot.apps.alarm.model.deployment;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_alarm_event_cache_datasync", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data, displayName = "待处理报警的调度模型")
public class AlarmEventCacheSync extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmEventCacheSync.class);
    /**
     * Static, so it is shared by every instance of this class. It maps a request id to its
     * registration time in milliseconds.
     */
    private static Map<String, Long> syncReqIdMap = new ConcurrentHashMap<String, Long>();

    public void setReqId(RecordSet rs, String reqId) {
        // Registering an id again only refreshes its time.
        syncReqIdMap.put(reqId, System.currentTimeMillis());
    }


    public String analysisMessageFlag(RecordSet rs, String message) {


        String[] arrays = message.split("\\|");
        // The request id is checked before the length test, so even a one-part message can consume
        // a registered id.
        String reqId = arrays[0];

        // 超过阈值时清理一天前登记的请求id
        if (syncReqIdMap.size() > 10000) {
            // Keys are gathered first and removed afterwards.
            List<String> needDelKeys = new ArrayList<>();
            // Pruning runs only when the map holds more than 10000 ids. It collects entries older
            // than 86,400,000 ms (24 hours), so an entry from 25 hours ago goes while one from 23
            // hours ago stays.
            Long nowTime = System.currentTimeMillis();
            for (String key : syncReqIdMap.keySet()) {
                Long timeByKey = syncReqIdMap.get(key);
                if (timeByKey != null && timeByKey < nowTime - 86400000L) {
                    needDelKeys.add(key);
                }
            }
            if (needDelKeys.size() > 0) {
                for (String key : needDelKeys) {
                    syncReqIdMap.remove(key);
                }
            }
        }

        // 本节点自己发出的消息不再处理
        if (syncReqIdMap.containsKey(reqId)) {
            // Each registered id filters exactly one message. Because it is removed here, a later
            // message with the same id is processed normally.
            syncReqIdMap.remove(reqId);
            return null;
        }

        if (arrays.length < 2) {
            return null;
        }

        return arrays[1];
    }


    public void messageCallBack(RecordSet rs, String channel, String message) {
        logger.info("状态调度-->接收到状态调度消息：频道-{}，消息-{}", channel, message);


        if (StringUtils.isBlank(message)) {
            return;
        }

        // The flag comes back through rs.call and is then used as the name of the method to
        // invoke, so r1|update|A1|E1|H1 reaches update.
        String flag = (String) rs.call("analysisMessageFlag", message);
        if (flag == null) {
            return;
        }

        rs.call(flag, message);
        return;
    }





    public void add(RecordSet rs, String message) {
        if (org.apache.commons.lang.StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        // Exactly five parts are required. Trailing empty parts are dropped by split, so a message
        // ending in an empty history id is ignored.
        if (arrays.length != 5) {
            return;
        }
        String alarmId = arrays[2];
        String entityId = arrays[3];
        String alarmHistoryId = arrays[4];

        initEventCache(rs, alarmId, entityId, alarmHistoryId);
    }

    public void delete(RecordSet rs, String message) {
        if (org.apache.commons.lang.StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 5) {
            return;
        }
        String alarmId = arrays[2];
        String entityId = arrays[3];
        String alarmHistoryId = arrays[4];

        // Only delete accepts several comma-separated history ids. Empty tokens are dropped, and
        // if none remain nothing is deleted.
        String[] ids = org.apache.commons.lang.StringUtils.split(alarmHistoryId, ",");

        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        delEventCache(rs, Arrays.asList(ids));
    }

    public void update(RecordSet rs, String message) {
        if (org.apache.commons.lang.StringUtils.isBlank(message)) {
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 5) {
            return;
        }
        String alarmId = arrays[2];
        String entityId = arrays[3];
        String alarmHistoryId = arrays[4];

        updateEventCache(rs, alarmId, entityId, alarmHistoryId);
    }


    /**
     * If a row with this history id is already cached, the method returns after the log and leaves
     * that row as it is.
     */
    private void initEventCache(RecordSet rs, String alarmId, String entityId, String alarmHistoryId) {
        // 判断是否存在缓存数据中
        Set<String> notExistHistoryIds = new HashSet<>();

        RecordSet eventCache = rs.getMeta().get("iiot_alarm_event_cache");
        RecordSet recordSet = eventCache.find(Filter.equal("id", alarmHistoryId), 1, 0, null);
        if (recordSet == null || !recordSet.any()) {
            notExistHistoryIds.add(alarmHistoryId);
        }

        logger.info("报警服务-->报警待处理缓存数据同步：准备注入的规则id：{}", notExistHistoryIds);
        if (CollectionUtils.isEmpty(notExistHistoryIds)) {
            return;
        }

        RecordSet redis = rs.getMeta().get("redis_utils");
        // 查询redis缓存中的待处理报警
        String key = String.format("iiot:data:alarm_event:%s", alarmId);
        String alarmEventStr = (String) redis.call("hget", key, entityId);

        if (org.apache.commons.lang.StringUtils.isBlank(alarmEventStr)) {
            logger.error("报警服务-->报警待处理缓存数据同步：待处理报警注入失败，找不到待处理报警，待缓存id:{}", alarmHistoryId);
            return;
        }

        Map alarmEvent = JSONObject.parseObject(alarmEventStr, Map.class);
        // The Redis field holds the entity's current pending event for the alarm. If that event's
        // id differs from the history id in the message, nothing is written.
        if (!alarmHistoryId.equals(alarmEvent.get("id"))) {
            logger.error("报警服务-->报警待处理缓存数据同步：待处理报警注入失败，找不到待处理报警，待缓存id:{}", alarmHistoryId);
            return;
        }
        List<Map<String, Object>> alarmEventList = new ArrayList<>();
        alarmEventList.add(alarmEvent);
        rs.getMeta().get("iiot_alarm_event_cache").call("create", alarmEventList);
        logger.info("报警服务-->报警待处理缓存数据同步：报警缓存注入已完成");
    }


    /**
     * Reads Redis first and then upserts: an existing cached row is updated, and a missing one is
     * created.
     */
    private void updateEventCache(RecordSet rs, String alarmId, String entityId, String alarmHistoryId) {
        logger.info("报警服务-->报警待处理缓存数据同步：准备注入的规则id：{}", alarmHistoryId);

        RecordSet redis = rs.getMeta().get("redis_utils");
        // 查询redis缓存中的待处理报警
        String key = String.format("iiot:data:alarm_event:%s", alarmId);
        String alarmEventStr = (String) redis.call("hget", key, entityId);
        if (org.apache.commons.lang.StringUtils.isBlank(alarmEventStr)) {
            logger.error("报警服务-->报警待处理缓存数据同步：待处理报警注入失败，找不到待处理报警，待缓存id:{}", alarmHistoryId);
            return;
        }
        Map alarmEvent = JSONObject.parseObject(alarmEventStr, Map.class);
        if (!alarmHistoryId.equals(alarmEvent.get("id"))) {
            logger.error("报警服务-->报警待处理缓存数据同步：待处理报警注入失败，找不到待处理报警，待缓存id:{}", alarmHistoryId);
            return;
        }

        RecordSet eventCache = rs.getMeta().get("iiot_alarm_event_cache");
        RecordSet recordSet = eventCache.find(Filter.equal("id", alarmHistoryId), 1, 0, null);
        if (recordSet != null && recordSet.any()) {
            rs.getMeta().get("iiot_alarm_event_cache").browse(alarmHistoryId).update(alarmEvent);
        } else {
            List<Map<String, Object>> alarmEventList = new ArrayList<>();
            alarmEventList.add(alarmEvent);
            rs.getMeta().get("iiot_alarm_event_cache").call("create", alarmEventList);
        }

        logger.info("报警服务-->报警待处理缓存数据同步：报警缓存更新已完成：报警id：{}， 实体id:{}, 报警历史id:{}", alarmId, entityId, alarmHistoryId);

    }

    private void delEventCache(RecordSet rs, List<String> alarmHistoryIds) {
        // Deletes by history id in a single call without reading Redis.
        rs.getMeta().get("iiot_alarm_event_cache").browse(alarmHistoryIds).call("delete");
        logger.info("报警服务-->报警待处理缓存数据同步：报警缓存删除已完成：{}", alarmHistoryIds);
    }

}
