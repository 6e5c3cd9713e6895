/*
 * Buffers alarm trigger and release messages, and alarm history records, in static in-memory
 * queues shared by every instance, and drains them from long-running loops started through a task
 * scheduler. The put methods wrap a payload with a Boolean "type" flag. consume polls up to 1000
 * messages per pass, looks up the rule cache and routes each message to the trigger or release
 * handler. Those handlers create, update or delete event cache rows, mirror the event in a Redis
 * hash keyed by alarm id, call the history model's notice or cancelNotice, and queue a history
 * record. consumeStore batches those records, merges them by id and writes them with updateBatch;
 * a shared stop flag ends both loops.
 */
package com.lanrilor.iiot.apps.alarm.model.alarm;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警服务队列：专门处理报警内容
 */
@SDK.Model(name = "alarm_queue", type = SDK.Model.ModelType.Data, displayName = "报警队列")
public class AlarmQueue extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmQueue.class);

    /**
     * Pending alarm messages, each a map whose Boolean "type" is true for a trigger and false for
     * a release and whose "msg" holds the payload. Being static, it is shared by all model
     * instances and every consumer thread.
     */
    static final ConcurrentLinkedQueue<Map<String, Object>> alarm_queue = new ConcurrentLinkedQueue<>();

    /**
     * History records waiting for consumeAlarmStoreQueue, where entries that share an "id" are
     * merged into one write.
     */
    static final ConcurrentLinkedQueue<Map<String, Object>> alarm_store_queue = new ConcurrentLinkedQueue<>();
    /**
     * Records from a failed updateBatch. Each store pass swaps this list for a new one and uses
     * the old one as the head of its batch.
     */
    private static List<Map<String, Object>> alarm_store_retry = new ArrayList<>();

    /**
     * Futures returned by the task scheduler for each consume task that addConsumer starts;
     * removeConsumer polls and cancels them oldest first.
     */
    static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    /**
     * Stop flag read by both consume loops and by addConsumer; cancelConsume sets it and each loop
     * resets it to false when it starts.
     */
    private static Boolean isStop = false;

    @SDK.MethodService(name = "getQueueSize", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        // Counts triggers and releases together; ConcurrentLinkedQueue.size walks the whole queue,
        // so its cost grows with the backlog.
        return alarm_queue.size();
    }

    @SDK.MethodService(name = "getTrueQueueSize", auth = "getTrueQueueSize")
    public int getTrueQueueSize(RecordSet rs) {
        // Scans the whole queue and counts only trigger messages; both put methods always set a
        // non-null flag, so the unboxing does not fail on their entries.
        return (int) alarm_queue.stream().filter(map -> (Boolean) map.get("type") == true).count();
    }

    @SDK.MethodService(name = "getFalseQueueSize", auth = "getFalseQueueSize")
    public int getFalseQueueSize(RecordSet rs) {
        return (int) alarm_queue.stream().filter(map -> (Boolean) map.get("type") == false).count();
    }

    @SDK.MethodService(description = "获取储存的队列大小")
    public int getStoreQueueSize(RecordSet rs) {
        return alarm_store_queue.size();
    }


    /**
     * The payload map is stored as given, not copied, so changes made to buffer after this call
     * are seen by the consumer.
     */
    public void putToAlarmQueueFalse(RecordSet rs, Map<String, Object> buffer) {
        Map<String, Object> negativeData = new HashMap<>();
        negativeData.put("type", false);
        negativeData.put("msg", buffer);
        alarm_queue.offer(negativeData);
    }

    public void putToAlarmQueueTrue(RecordSet rs, Map<String, Object> buffer) {
        Map<String, Object> positiveData = new HashMap<>();
        positiveData.put("type", true);
        positiveData.put("msg", buffer);
        alarm_queue.offer(positiveData);
    }

    /**
     * Records need a non-blank "id", or consumeAlarmStoreQueue drops them.
     */
    public void addStoreMsg(Map<String, Object> alarmHistoryData) {
        alarm_store_queue.offer(alarmHistoryData);
    }

    /**
     * Runs until the stop flag is seen or the thread is interrupted; addConsumer schedules it by
     * the name "consume". Each round drains batches while more than 1000 messages remain, then
     * sleeps 2 s. Example: with 2500 queued, the first pass leaves 1500, which is over 1000, so it
     * loops; the second pass leaves 500, so it sleeps.
     */
    public void consume(RecordSet rs) {
        logger.info("报警服务-->报警记录消费任务启动完成");
        // Because the flag is reset here, a loop started after cancelConsume runs again even
        // though cancelConsume set the flag.
        isStop = false;
        int trueSize = 0;
        while (!isStop) {
            try {
                do {
                    consumeAlarmQueue(rs);
                    trueSize = getQueueSize(rs);
                } while (trueSize > 1000);
                // An interrupt during the sleep ends the loop through the InterruptedException
                // branch. Any other exception is logged and the loop goes on to its next round.
                Thread.sleep(2000);
            }catch (InterruptedException ex){
               logger.info("报警服务-->报警记录消费任务已取消");
               break;
            } catch (Exception e) {
                logger.error("报警服务-->报警消费异常：", e);
            }
        }
        logger.info("报警服务-->报警记录消费任务已结束");
    }

    /**
     * Same loop shape as consume, but the store queue is drained again only while more than 200
     * records remain. Example: with 1200 queued, one pass polls 1000, leaves 200, which is not
     * over 200, and sleeps 2 s.
     */
    public void consumeStore(RecordSet rs) {
        logger.info("报警服务-->报警记录存储消费任务启动完成");
        isStop = false;
        int queueSize = 0;
        while (!isStop) {
            try {
                do {
                    consumeAlarmStoreQueue(rs);
                    queueSize = getStoreQueueSize(rs);
                } while (queueSize > 200);
                Thread.sleep(2000);
            }catch (InterruptedException ex){
                logger.info("报警服务-->报警记录存储消费任务已取消");
                break;
            } catch (Exception e) {
                logger.error("报警服务-->报警存储消费异常：", e);
            }
        }
        logger.info("报警服务-->报警记录存储消费任务已结束");

    }


    public void consumeAlarmStoreQueue(RecordSet rs) {
        // Taking the retry list first puts records from a failed write ahead of newly polled ones;
        // the fresh list receives this pass's records if the write fails again.
        List<Map<String, Object>> alarmMsgList = alarm_store_retry;
        alarm_store_retry = new ArrayList<>();
        // Polls at most 1000 records per pass. Once the queue is empty, the remaining iterations
        // add nothing.
        for (int j = 0; j < 1000; j++) {
            Map<String, Object> alarmData = alarm_store_queue.poll();
            if (alarmData != null) {
                alarmMsgList.add(alarmData);
            }
        }

        if (alarmMsgList.size() == 0) {    //存储为空
            return;
        }

        try {
            List<Map<String, Object>> storeList = new ArrayList<>();
            Map<String, Map<String, Object>> id2AlarmData = new HashMap<>();
            Set<String> delAlarmHistoryIds = new HashSet<>();

            // Merges by id. A later record overwrites the keys it shares with an earlier one, and
            // keys found only in the earlier one stay. Example: a trigger record with relieve_time
            // 0 followed by a release record for the same id gives one map carrying the release's
            // relieve_time. Records with a blank id are dropped.
            for (Map<String, Object> alarmHistoryData : alarmMsgList) {
                String alarmHistoryId = (String) alarmHistoryData.get("id");
                if (StringUtils.isBlank(alarmHistoryId)) {
                    continue;
                }

                Map<String, Object> alarmDataExist = id2AlarmData.get(alarmHistoryId);
                if (alarmDataExist == null) {
                    alarmDataExist = new HashMap<>();
                }
                alarmDataExist.putAll(alarmHistoryData);
                id2AlarmData.put(alarmHistoryId, alarmDataExist);

                // Trigger records carry relieve_time 0, so a non-zero value marks a released event
                // whose id must be evicted from the rule-side cache. A Date value never equals
                // Integer 0, so it counts as released.
                if (alarmDataExist.get("relieve_time") != null && !alarmDataExist.get("relieve_time").equals(0)) {
                    delAlarmHistoryIds.add(alarmHistoryId);
                }
            }

            // The batch follows HashMap key order, not queue order.
            for (String alarmHistoryId : id2AlarmData.keySet()) {
                storeList.add(id2AlarmData.get(alarmHistoryId));
            }

            // If updateBatch throws, the merged entries are kept ahead of the next polled entries,
            // so a later pass writes them again in order, and the failure is logged.
            try {
                AlarmConstant.Rs.RS_ALARM_HISTORY.call("updateBatch", new Object[]{storeList});
            } catch (Exception e) {
                // The rethrow reaches the outer catch, which logs it, and the Redis publish is
                // skipped for this batch.
                alarm_store_retry.addAll(storeList);
                throw e;
            }
            logger.info("报警存储，数量:{}", storeList.size());


            // Runs only after updateBatch succeeds. The released ids are joined with commas and
            // published on the alarm rule channel.
            if (delAlarmHistoryIds.size() > 0) {
                String eventIdStr = StringUtils.join(delAlarmHistoryIds, ",");
                String message = String.format("rule|delEventCache|%s", eventIdStr);    //移除报警缓存
                AlarmConstant.Rs.RS_REDIS.call("publish", new Object[]{"iiot:queue:data:alarm_rule", message});
            }

        } catch (Exception e) {
            logger.error("报警服务, 处理报警落库异常", e);
        }
    }


    /**
     * One pass over at most 1000 messages. Each message is handled on its own: a failure is logged
     * and the rest of the batch continues, and a message with no matching rule in the cache is
     * dropped.
     */
    public void consumeAlarmQueue(RecordSet rs) {
        for (int j = 0; j < 1000; j++) {   //消费1000条数据
            Map<String, Object> alarmMsg = alarm_queue.poll();
            if (alarmMsg != null) {
                try {
                    Map<String, Object> alarmData = (Map<String, Object>) alarmMsg.get("msg");
                    Boolean isAlarmTrue = (Boolean) alarmMsg.get("type");
                    // MapUtils.getString yields null when the payload has no alarm_id, and the
                    // search then simply finds no rule.
                    Filter alarmFilter = Filter.equal("id", MapUtils.getString(alarmData, "alarm_id"));
                    List<String> properties = Arrays.asList("name", "alarm_reason", "solution", "is_alarm_release_confirm",
                            "link_custom_property_ids", "attribute_value", "alarm_type", "label");
                    // Limit 1 and offset 0, so only the first matching rule is used.
                    List<Map<String, Object>> ruleCacheList = rs.getMeta().get("iiot_alarm_rules_cache").search(alarmFilter, properties, 1, 0, null);
                    if (CollectionUtils.isEmpty(ruleCacheList)) {
                        logger.error("该报警找不到对应的缓存数据，丢弃，内容:{}", alarmData);
                        continue;
                    }
                    Map<String, Object> ruleCacheData = ruleCacheList.get(0);
                    // A missing flag throws here and the message is logged and skipped. Only the
                    // string "true" maps to "1"; any other value maps to "0".
                    String state = ruleCacheData.get("is_alarm_release_confirm").toString();

                    //需要解除确认为"1"，否则为"0"
                    if ("true".equals(state)) {
                        state = "1";
                    } else {
                        state = "0";
                    }
                    String finalState = state;
                    if (isAlarmTrue) {   //报警触发
                        dealAlarmTrue(rs, alarmData, finalState, ruleCacheData);

                    } else {  //报警解除
                        dealAlarmFalse(rs, alarmData, finalState, ruleCacheData);
                    }
                } catch (Exception e) {
                    logger.error("报警服务, 处理报警异常,内容:{}", alarmMsg, e);
                }
            }
        }
    }

    /**
     * Clears pending trigger and release messages only. The store queue and the consumer futures
     * stay, and each loop sees the flag at its next check.
     */
    public void cancelConsume(RecordSet rs) {
        isStop = true;
        alarm_queue.clear();
    }

    /**
     * 添加消费者
     *
     * @param rs
     * @param num 消费者数量
     * @return 当前消费者数量：-1表示传递的参数不正确
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        if (isStop) {
            throw new AppException("报警服务-->消费服务已停止，无法添加消费者");
        }
        // A num of 0 starts nothing and returns the current count.
        if (num < 0) {  //num 不能小于0
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                // Each call schedules this model's "consume" method with jobRank 1. If the call
                // throws or does not return a future, that consumer is skipped without logging.
                // The returned count includes consumers added earlier.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) task.call("realTimeTask", new Object[]{"alarm_queue", "consume", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }}});
                consumers.add(consumer);
            } catch (Exception e) {
                continue;
            }
        }
        return consumers.size();
    }

    /**
     * 移除消费者
     *
     * @param rs
     * @param num 消费者数量
     * @return 当前消费者数量：-1表示传递的参数不正确
     */
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {  //num 不能小于0
            return -1;
        }
        for (int i = 0; i < num; i++) {
            // If num exceeds the number of consumers, the extra polls return null and the result
            // is 0.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }

    /**
     * 处理报警触发，添加缓存
     *
     * @param rs
     * @param alarmData
     * @param finalState
     * @param ruleCacheData
     */
    private void dealAlarmTrue(RecordSet rs, Map<String, Object> alarmData, String finalState, Map<String, Object> ruleCacheData) {
        RecordSet alarmHistoryRs = rs.getMeta().get("iiot_alarm_history");
        RecordSet redisUtilsRs = rs.getMeta().get("redis_utils");
        RecordSet alarmEventCacheRs = rs.getMeta().get("iiot_alarm_event_cache");

        //关联自定义属性转为逗号分隔的字符串
        List<String> linkCustomPropertyIdList = (List<String>) ruleCacheData.get("link_custom_property_ids");
        String linkCustomPropertyIdStr = null;
        if (linkCustomPropertyIdList != null && linkCustomPropertyIdList.size() > 0) {
            linkCustomPropertyIdStr = String.join(",", linkCustomPropertyIdList);
        }
        List<String> properties = Arrays.asList("trigger_time", "relieve_time", "alarm_name", "alarm_id", "alarm_type", "attribute_value", "initial_attribute_value", "alarm_reason", "solution", "label", "initial_trigger_time", "confirmation_time", "state", "entity_id");
        Filter filter = Filter.equal("alarm_id", alarmData.get("alarm_id")).and(Filter.equal("entity_id", alarmData.get("eId")));
        // Looks first in the event cache model for an open event with this alarm id and entity id.
        List<Map<String, Object>> alarmNeedDealList = alarmEventCacheRs.search(filter, properties, 1, 0, null);

        //数据库中没有则从redis中查找
        if (CollectionUtils.isEmpty(alarmNeedDealList)) {
            // Fallback to the Redis hash: one key per alarm, one field per entity, with the value
            // held as JSON. A found entry is written back into the event cache model so the next
            // lookup hits the database; an empty parse result is skipped.
            String key = String.format("iiot:data:alarm_event:%s", alarmData.get("alarm_id").toString());
            List<String> entityIds = Collections.singletonList(alarmData.get("eId").toString());
            List<String> alarmCacheList = (List<String>) redisUtilsRs.call("hmget", new Object[]{key, entityIds});
            if (CollectionUtils.isNotEmpty(alarmCacheList)) {
                alarmNeedDealList = new ArrayList<>();
                Map<String, Object> alarmEventData = JSONObject.parseObject(alarmCacheList.get(0));

                if (MapUtils.isNotEmpty(alarmEventData)) {
                    alarmNeedDealList.add(alarmEventData);
                    alarmEventCacheRs.create(alarmNeedDealList);
                }
            }
        }

        // New event: it gets a fresh id, trigger_time and initial_trigger_time both take the
        // message date, and relieve_time and confirmation_time start at 0, which the store pass
        // reads as not released.
        if (CollectionUtils.isEmpty(alarmNeedDealList)) { //不存在旧数据
            String id = IdGenerator.nextId();
            Map<String, Object> newAlarmData = new HashMap<String, Object>() {{
                put("id", id);
                put("trigger_time", alarmData.get("date"));    //触发时间
                put("entity_id", alarmData.get("eId"));          //实例id
                put("alarm_name", alarmData.get("name"));
                put("alarm_id", alarmData.get("alarm_id"));
                put("alarm_type", alarmData.get("alarm_type"));
                put("attribute_value", alarmData.get("attribute_value"));     //报警触发时值
                put("initial_attribute_value", alarmData.get("attribute_value"));
                put("alarm_reason", alarmData.get("alarm_reason"));   //原因
                put("solution", alarmData.get("solution"));  //解决方案
                put("label", alarmData.get("label"));

                //属于状态
                put("initial_trigger_time", alarmData.get("date")); //首次发生时触发时间
                put("state", finalState);  //确认状态：
                put("is_not", "0");  //通知情况： 0 ==》无 ； 1 ==》有
                put("alarm_state", "0");   //报警状态： 0 ==》未解除
                put("relieve_time", 0);  //解除时间
                put("confirmation_time", 0);  //确认时间

                //扩展字段
                put("attribute_value_define", ruleCacheData.get("attribute_value"));  //去掉值的报警内容
            }};

            //关联自定义属性以字符串形式传输
            newAlarmData.put("link_custom_property_ids", linkCustomPropertyIdStr);

            List<Map<String, Object>> alarmCreateList = new ArrayList<>();
            alarmCreateList.add(newAlarmData);
            // The same map object goes to the store queue, the event cache create and Redis, so
            // later changes to it show up in the queued history record.
            addStoreMsg(newAlarmData); //历史记录

            alarmEventCacheRs.create(alarmCreateList);

            //数据库事件插入后，再插入缓存
            newAlarmData.put("id", id);
            // Written after the database create so Redis holds the event the database already has;
            // it overwrites any field already present for this entity.
            putAlarmEventRedisAdd(rs, alarmData.get("alarm_id").toString(), alarmData.get("eId").toString(), newAlarmData);

            alarmHistoryRs.call("notice", new Object[]{alarmCreateList});
        } else {  //存在旧数据
            // Existing event: its id, initial_attribute_value and initial_trigger_time are kept,
            // and the other fields are refreshed from the message. An id is generated when the
            // cached entry has none, as an entry rebuilt from Redis may.
            Map<String, Object> alarmNeedDealItem = alarmNeedDealList.get(0);

            if (alarmNeedDealItem.get("id") == null) {
                alarmNeedDealItem.put("id", IdGenerator.nextId());
            }
            // Writes the event id back into the message payload so the payload carries the event
            // id from here on.
            alarmData.put("id", alarmNeedDealItem.get("id"));  //事件id透传
            Map<String, Object> alarmUpdateData = new HashMap<>();
            alarmUpdateData.put("id", alarmNeedDealItem.get("id"));
            alarmUpdateData.put("trigger_time", alarmData.get("date"));    //触发时间 ====》修改时间
            alarmUpdateData.put("entity_id", alarmData.get("eId"));          //实例id
            alarmUpdateData.put("alarm_name", alarmData.get("name"));
            alarmUpdateData.put("alarm_id", alarmData.get("alarm_id"));
            alarmUpdateData.put("alarm_type", alarmData.get("alarm_type"));
            alarmUpdateData.put("attribute_value", alarmData.get("attribute_value"));     //报警触发时值

            alarmUpdateData.put("initial_attribute_value", alarmNeedDealItem.get("initial_attribute_value"));
            alarmUpdateData.put("alarm_reason", alarmData.get("alarm_reason"));   //原因
            alarmUpdateData.put("solution", alarmData.get("solution"));  //解决方案
            alarmUpdateData.put("label", alarmData.get("label"));
            alarmUpdateData.put("initial_trigger_time", alarmNeedDealItem.get("initial_trigger_time"));   //首次触发时间
            alarmUpdateData.put("state", finalState);  //确认状态：
            alarmUpdateData.put("is_not", "0");  //通知情况： 0 ==》无 ； 1 ==》有
            alarmUpdateData.put("alarm_state", "0");   //报警状态： 0 ==》未解除
            alarmUpdateData.put("relieve_time", 0);  //解除时间
            alarmUpdateData.put("link_custom_property_ids", linkCustomPropertyIdStr); //关联自定义属性
            alarmUpdateData.put("attribute_value_define", ruleCacheData.get("attribute_value"));  //去掉值的报警内容


            List<Map<String, Object>> alarmUpdateList = new ArrayList<>();
            alarmUpdateList.add(alarmUpdateData);

            // old_value is attached before the copy, so both the notice list and the queued
            // history record carry the previous state.
            alarmUpdateData.put("old_value", alarmNeedDealItem);  //附带旧值
            // The JSON round trip gives the notice call a copy that is separate from
            // alarmUpdateData.
            List<Map<String, Object>> noticeList = JSONObject.parseObject(JSONObject.toJSONString(alarmUpdateList), List.class);

            addStoreMsg(alarmUpdateData); //历史记录

            String updateId = alarmUpdateData.get("id").toString();
            // Updates the row if one has this id, otherwise creates it, for example when the id
            // was just generated above.
            Long count = alarmEventCacheRs.count(Filter.equal("id", updateId));
            if (count > 0) {
                alarmEventCacheRs.browse(new String[]{updateId}).update(alarmUpdateData);
            } else {
                alarmEventCacheRs.create(alarmUpdateList);
            }
            // Overwrites the entity's field in the alarm's Redis hash with the refreshed event.
            putAlarmEventRedisUpdate(rs, alarmData.get("alarm_id").toString(), alarmData.get("eId").toString(), alarmUpdateData);

            alarmHistoryRs.call("notice", new Object[]{noticeList});
        }
    }

    /**
     * 处理报警解除，删除缓存，解除通知服务
     *
     * @param rs
     * @param alarmData
     * @param finalState
     * @param ruleCacheData
     */
    private void dealAlarmFalse(RecordSet rs, Map<String, Object> alarmData, String finalState, Map<String, Object> ruleCacheData) {
        RecordSet alarmHistoryRs = rs.getMeta().get("iiot_alarm_history");
        RecordSet alarmEventCacheRs = rs.getMeta().get("iiot_alarm_event_cache");

        List<String> alarmHistoryCacheIds = new ArrayList<>();    //用于删除缓存的
        Filter filter = Filter.equal("alarm_id", alarmData.get("alarm_id")).and(Filter.equal("entity_id", alarmData.get("eId")));
        RecordSet alarmNeedDeal = alarmEventCacheRs.find(filter, 1, 0, null);

        // A release with no open event for this alarm and entity is ignored.
        if (alarmNeedDeal == null || !alarmNeedDeal.any()) { //没有对应的报警事件则不处理
            return;
        }

        Date relieveTime = (Date) alarmData.get("date");
        Date triggerTime = (Date) alarmNeedDeal.get("trigger_time");
        // Drops a late release: if its date is before the stored trigger_time, a newer trigger has
        // already refreshed the event. Example: stored trigger at t=105 and a release stamped
        // t=103 gives a return with no change. Both values must be Dates, or the cast fails and
        // the caller logs the error.
        if (relieveTime.before(triggerTime)) { //当前数据已经被处理过。
            return;
        }

        //关联自定义属性转为逗号分隔的字符串
        List<String> linkCustomPropertyIdList = (List<String>) ruleCacheData.get("link_custom_property_ids");
        String linkCustomPropertyIdStr = null;
        if (linkCustomPropertyIdList != null && linkCustomPropertyIdList.size() > 0) {
            linkCustomPropertyIdStr = String.join(",", linkCustomPropertyIdList);
        }

        //解除还是要保存一些初始数据等等
        alarmData.put("initial_trigger_time", alarmNeedDeal.get("initial_trigger_time")); //首次触发时间
        alarmData.put("trigger_time", alarmNeedDeal.get("trigger_time")); //触发时间
        // The cached event's id becomes the history id, so the store pass merges this release with
        // that event's earlier records.
        alarmData.put("id", alarmNeedDeal.getId());
        Map<String, Object> alarmFalseData = new HashMap<>();

        String alarmHistoryId = alarmData.get("id").toString();
        alarmFalseData.put("id", alarmHistoryId);
        alarmFalseData.put("trigger_time", alarmData.get("trigger_time"));    //触发时间
        alarmFalseData.put("entity_id", alarmData.get("eId"));          //实例id

        // Name, type, reason, solution and label come from the rule cache here, while the trigger
        // path takes them from the message.
        alarmFalseData.put("alarm_name", ruleCacheData.get("name"));
        alarmFalseData.put("alarm_id", alarmData.get("alarm_id"));   //报警规则id
        alarmFalseData.put("alarm_type", ruleCacheData.get("alarm_type"));
        alarmFalseData.put("attribute_value", alarmData.get("attribute_value"));     //报警触发时值
        alarmFalseData.put("initial_attribute_value", alarmNeedDeal.get("initial_attribute_value"));
        alarmFalseData.put("alarm_reason", ruleCacheData.get("alarm_reason"));   //原因
        alarmFalseData.put("solution", ruleCacheData.get("solution"));  //解决方案
        alarmFalseData.put("label", ruleCacheData.get("label"));
        alarmFalseData.put("initial_trigger_time", alarmData.get("initial_trigger_time")); //首次触发时间
        alarmFalseData.put("state", finalState);  //确认状态

        alarmFalseData.put("relieve_time", alarmData.get("date"));  //解除时间

        alarmFalseData.put("link_custom_property_ids", linkCustomPropertyIdStr);

        //扩展字段
        alarmFalseData.put("attribute_value_define", ruleCacheData.get("attribute_value"));  //去掉值的报警内容

        // State "0" means no confirmation is needed, so the release time doubles as the
        // confirmation time and is_not becomes "1". Otherwise alarm_state "0" is written and
        // is_not stays "0".
        if (finalState.equals("0")) {  //免确认
            alarmFalseData.put("confirmation_time", alarmData.get("date"));   //用解除时间
            alarmFalseData.put("is_not", "1");  //通知情况： 0 ==》无 ； 1 ==》有
        } else {
            alarmFalseData.put("is_not", "0");  //通知情况： 0 ==》无 ； 1 ==》有
            alarmFalseData.put("alarm_state", "0");   //报警状态： 0 ==》未解除  1==》解除中
        }
        List<Map<String, Object>> alarmUpdateList = new ArrayList<>();
        alarmUpdateList.add(alarmFalseData);

        // Queued before the database delete, so the history write proceeds even if the steps below
        // throw.
        addStoreMsg(alarmFalseData); //历史记录


        alarmHistoryCacheIds.add(alarmNeedDeal.getId());
        // Deletes the first matching row, then looks up to 100000 further rows for the same alarm
        // and entity and deletes those too.
        alarmNeedDeal.delete();  //删除数据库

        //数据库删除后，再删除缓存
        RecordSet alarmNeedDealAll = alarmEventCacheRs.find(filter, 100000, 0, null);
        if (alarmNeedDealAll != null && alarmNeedDealAll.any()) {
            alarmNeedDealAll.delete();
            alarmHistoryCacheIds.addAll(Arrays.asList(alarmNeedDealAll.getIds()));
        }
        // Called after the database deletes so the Redis entry goes last.
        putAlarmEventRedisDel(rs, alarmData.get("alarm_id").toString(), alarmData.get("eId").toString(), alarmHistoryCacheIds);  //更新缓存
        // The history model receives the release record to end notification for this event.
        alarmHistoryRs.call("cancelNotice", new Object[]{alarmUpdateList});   //解除报警通知服务
    }

    /**
     * 添加报警事件到redis
     *
     * @param rs
     * @param alarm_id
     * @param entity_id
     * @param alarmEvent
     */
    private void putAlarmEventRedisAdd(RecordSet rs, String alarm_id, String entity_id, Map<String, Object> alarmEvent) {
        // One Redis hash per alarm id, with one field per entity holding the event object.
        String key = String.format("iiot:data:alarm_event:%s", alarm_id);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hsetObject", new Object[]{key, entity_id, alarmEvent});
    }

    /**
     * 更新报警事件
     *
     * @param rs
     * @param alarm_id
     * @param entity_id
     * @param alarmEvent
     */
    private void putAlarmEventRedisUpdate(RecordSet rs, String alarm_id, String entity_id, Map<String, Object> alarmEvent) {
        // Performs the same write as the add path; hsetObject replaces the entity's field.
        String key = String.format("iiot:data:alarm_event:%s", alarm_id);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hsetObject", new Object[]{key, entity_id, alarmEvent});
    }

    /**
     * 删除报警事件缓存
     *
     * @param rs
     * @param alarm_id
     */
    private void putAlarmEventRedisDel(RecordSet rs, String alarm_id, String entity_id, List<String> alarmHistoryCacheIds) {
        String key = String.format("iiot:data:alarm_event:%s", alarm_id);
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Removes only this entity's field; other entities under the same alarm keep their
        // entries.
        redis.call("hdel", new Object[]{key, Collections.singletonList(entity_id)});
    }
}
