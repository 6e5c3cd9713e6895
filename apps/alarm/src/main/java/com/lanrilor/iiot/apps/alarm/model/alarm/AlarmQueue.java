/*
 * Buffers alarm trigger and relieve messages in an in-process queue, turns each into open-event
 * cache rows, Redis hash entries and notifications, and funnels the resulting history rows through
 * a second queue that is written in batches. Producers call putToAlarmQueueTrue or
 * putToAlarmQueueFalse. Loops running consume, which addConsumer asks the task scheduler to start,
 * drain alarm_queue through consumeAlarmQueue; it looks up the rule cache and routes each message
 * to dealAlarmTrue or dealAlarmFalse, and both hand rows to addStoreMsg. consumeStore drains that
 * store queue, merging rows per id before calling updateBatch and publishing cache evictions for
 * relieved alarms. The queues, retry list and stop flag are static, so every instance and consumer
 * thread shares them.
 */
package com.lanrilor.iiot.apps.alarm.model.alarm;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.CommonUtils;
import com.lanrilor.iiot.apps.alarm.common.DateUtil;
import com.lanrilor.iiot.apps.alarm.model.ext.StoreConfigExt;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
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
 * 报警队列
 */
@SDK.Model(name = "alarm_queue", displayName = "报警队列",type = SDK.Model.ModelType.Data)
public class AlarmQueue extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmQueue.class);
    /**
     * Holds wrappers built by the put methods: key type is the Boolean trigger flag and key msg is
     * the raw alarm message; consumeAlarmQueue drains it.
     */
    static final ConcurrentLinkedQueue<Map<String, Object>> alarm_queue = new ConcurrentLinkedQueue<>();
    /**
     * History rows produced by dealAlarmTrue and dealAlarmFalse through addStoreMsg, waiting for
     * consumeAlarmStoreQueue to write them in batches.
     */
    static final ConcurrentLinkedQueue<Map<String, Object>> alarm_store_queue = new ConcurrentLinkedQueue<>();
    /**
     * Rows whose batch write failed; consumeAlarmStoreQueue swaps this list out at the start of
     * each pass, so its contents go ahead of newly polled rows.
     */
    private static List<Map<String, Object>> alarm_store_retry = new ArrayList<>();
    /**
     * Futures for the consume loops started by addConsumer, oldest first, so removeConsumer
     * cancels them in the order they were added.
     */
    static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();
    /**
     * Stop flag shared by the consume and consumeStore loops; cancelConsume sets it and either
     * loop resets it to false when it starts.
     */
    private static Boolean isStop = false;

    private static String superUserToken = "";

    @SDK.MethodService(name = "getQueueSize", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        // Counts trigger and relieve wrappers still waiting; consume also uses it to decide
        // whether to drain again without sleeping.
        return alarm_queue.size();
    }

    @SDK.MethodService(name = "getTrueQueueSize", auth = "getTrueQueueSize")
    public int getTrueQueueSize(RecordSet rs) {

        // Walks the queue at call time, so the count is a snapshot that can differ from
        // getQueueSize called separately while producers and consumers run; each wrapper from the
        // put methods carries a non-null type, which the cast needs.
        return (int) alarm_queue
                .stream()
                .filter(map -> (Boolean) map.get("type"))
                .count();
    }

    @SDK.MethodService(name = "getFalseQueueSize", auth = "getFalseQueueSize")
    public int getFalseQueueSize(RecordSet rs) {
       // Same walk as getTrueQueueSize, but counting relieve wrappers, those with type false.
       return (int) alarm_queue
                .stream()
                .filter(map -> !(Boolean) map.get("type"))
                .count();
    }

    @SDK.MethodService(description = "获取储存的队列大小")
    public int getStoreQueueSize(RecordSet rs) {
        // consumeStore drains again without sleeping while this exceeds 200.
        return alarm_store_queue.size();
    }

    public void putToAlarmQueueFalse(RecordSet rs, Map<String, Object> buffer) {
        // The buffer map is stored by reference, so changes the consumer later makes to msg, such
        // as the id put by dealAlarmFalse, act on the producer's map.
        Map<String, Object> falseAlarm = new HashMap<>();
        falseAlarm.put("type", false);
        falseAlarm.put("msg", buffer);
        alarm_queue.offer(falseAlarm);
    }

    public void putToAlarmQueueTrue(RecordSet rs, Map<String, Object> buffer) {
        // Trigger wrapper; consumeAlarmQueue routes type true to dealAlarmTrue, and like the
        // relieve wrapper it keeps the caller's map.
        Map<String, Object> trueAlarm = new HashMap<>();
        trueAlarm.put("type", true);
        trueAlarm.put("msg", buffer);
        alarm_queue.offer(trueAlarm);
    }

    public void addStoreMsg(Map<String, Object> alarmHistoryData) {
        // Rows with the same id may be queued several times; consumeAlarmStoreQueue merges them
        // before writing.
        alarm_store_queue.offer(alarmHistoryData);
    }

    public void consume(RecordSet rs) {
        logger.info("报警服务-->报警记录消费任务启动完成");
        // Resetting the flag here lets a loop started after cancelConsume run again; because
        // consumeStore shares the flag, starting one kind of loop also lifts a stop meant for the
        // other.
        isStop = false;
        int trueSize = 0;
        while (!isStop) {
            try {
                // Each pass drains up to 1000 wrappers; while more than 1000 remain it drains
                // again at once, otherwise it sleeps 2 s. Example: 2500 queued gives passes
                // leaving 1500, then 500, then a sleep.
                do {
                    consumeAlarmQueue(rs);
                    trueSize = getQueueSize(rs);
                } while (trueSize > 1000);

                // An interrupt during the sleep ends the loop; any other exception is logged and
                // the loop goes on with the next pass.
                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
                logger.info("报警服务-->报警记录消费任务已取消");
                break;
            } catch (Exception e) {
                logger.error("报警服务-->报警消费异常：", e);
            }
        }
        logger.info("报警服务-->报警记录消费任务已结束");
    }

    public void consumeStore(RecordSet rs) {
        logger.info("报警服务-->报警记录存储消费任务启动完成");
        // Same shared-flag reset as in consume.
        isStop = false;
        int queueSize = 0;
        while (!isStop) {
            try {
                // Each pass writes up to 1000 new rows plus any retried ones; a backlog above 200
                // is drained again without the 2 s pause.
                do {
                    consumeAlarmStoreQueue(rs);
                    queueSize = getStoreQueueSize(rs);
                } while (queueSize > 200);

                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
                logger.info("报警服务-->报警记录存储消费任务已取消");
                break;
            } catch (Exception e) {
                logger.error("报警服务-->报警存储消费异常：", e);
            }
        }
        logger.info("报警服务-->报警记录存储消费任务已结束");
    }

    public void consumeAlarmStoreQueue(RecordSet rs){
        // Taking the retry list and replacing it before polling means rows that fail again in this
        // pass land in the fresh list, while the old one becomes the head of this batch.
        List<Map<String, Object>> alarmMsgList = alarm_store_retry;
        alarm_store_retry = new ArrayList<>();
        // Polls 1000 times even when the queue empties early; null polls are skipped.
        for (int j = 0; j < 1000; j++) {
            Map<String, Object> alarmData = alarm_store_queue.poll();
            if(alarmData!=null){
                alarmMsgList.add(alarmData);
            }
        }
        // Nothing queued and nothing to retry: no write and no publish.
        if(alarmMsgList.size()==0){
            return;
        }

        try {
            List<Map<String, Object>> storeList = new ArrayList<>();
            Map<String,Map<String, Object>> id2AlarmData = new HashMap<>();
            Set<String> delAlarmHistoryIds = new HashSet<>();
            // Merging by id: later rows for the same id overwrite earlier fields through putAll,
            // while fields present only in earlier rows survive; rows with a blank id are dropped.
            for (Map<String, Object> alarmHistoryData : alarmMsgList) {
                String alarmHistoryId=(String) alarmHistoryData.get("id");
                if(StringUtils.isBlank(alarmHistoryId)){
                    continue;
                }
                Map<String, Object> alarmDataExist = id2AlarmData.get(alarmHistoryId);
                if (alarmDataExist == null) {
                    alarmDataExist = new HashMap<>();
                }
                alarmDataExist.putAll(alarmHistoryData);
                id2AlarmData.put(alarmHistoryId,alarmDataExist);
                // An id is marked for cache eviction once its merged row has a relieve_time other
                // than the integer 0 that dealAlarmTrue writes. Example: a trigger row
                // (relieve_time 0) followed by a relieve row (a Date) for id A merges into one row
                // holding the Date, so A is evicted; the trigger row alone would not be.
                if(alarmDataExist.get("relieve_time")!=null && !alarmDataExist.get("relieve_time").equals(0)){
                    delAlarmHistoryIds.add(alarmHistoryId);
                }
            }
            // One merged row per id, in HashMap order rather than queue order.
            for (String alarmHistoryId : id2AlarmData.keySet()) {
                storeList.add(id2AlarmData.get(alarmHistoryId));
            }
            // If updateBatch throws, the merged entries are kept ahead of the next polled entries,
            // so a later pass writes them again in order, and the failure is logged.
            try {
                AlarmConstant.Rs.RS_ALARM_HISTORY.call("updateBatch", storeList);
            } catch (Exception e) {
                alarm_store_retry.addAll(storeList);
                // Rethrowing skips the publish below, so eviction only follows a successful write;
                // the outer catch logs it.
                throw e;
            }
            logger.info("报警存储，数量:{}", storeList);

            if(delAlarmHistoryIds.size()>0){
                // Example: ids A and B give the message rule|delEventCache|A,B (or B,A, since set
                // order is not fixed) on channel iiot:queue:data:alarm_rule.
                String eventIdStr = StringUtils.join(delAlarmHistoryIds, ",");
                String message = String.format("rule|delEventCache|%s", eventIdStr);
                AlarmConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:alarm_rule", message);
            }
        } catch (Exception e) {
            // Errors are only logged; rows already placed in alarm_store_retry are written on the
            // next pass.
            logger.error("报警服务, 处理报警落库异常", e);
        }
    }

    public void consumeAlarmQueue(RecordSet rs) {
        // Polls 1000 times per call; each message gets its own try block, so a failing one is
        // logged and the rest still run.
        for (int j = 0; j < 1000; j++) {
            Map<String, Object> alarmMsg = alarm_queue.poll();
            if(alarmMsg!=null){
                // A fresh Meta per message carries the token and is bound to the thread context;
                // the finally block closes it and clears the context, also when continue skips a
                // message.
                Meta meta = rs.getMeta().createNewMeta();
                try {
                    CommonUtils.setToken(meta);
                    BaseContextHandler.setMeta(meta);
                    Map<String, Object> alarmData = (Map<String, Object>) alarmMsg.get("msg");
                    Boolean isAlarmTrue = (Boolean) alarmMsg.get("type");
                    //这里先返回是统一id，报警恢复也需要取规则的信息
                    Filter alarmFilter = Filter.equal("id", MapUtils.getString(alarmData, "alarm_id"));
                    List<String> properties = Arrays.asList("name", "alarm_reason", "solution", "is_alarm_release_confirm", "link_custom_property_ids", "attribute_value", "alarm_type","label");
                    // Reads at most one rule cache row by the message's alarm_id; these fields
                    // feed both deal methods.
                    List<Map<String, Object>> ruleCacheList = meta.get("iiot_alarm_rules_cache").search(alarmFilter, properties, 1, 0, null);
                    if(CollectionUtils.isEmpty(ruleCacheList)){
                        logger.error("该报警找不到对应的缓存数据，丢弃，内容:{}",alarmData);
                        continue;
                    }
                    Map<String, Object> ruleCacheData = ruleCacheList.get(0);
                    // Any value other than the text true maps to state 0, meaning no confirmation
                    // is needed; a missing value throws here, so the message is logged and
                    // dropped.
                    String state = ruleCacheData.get("is_alarm_release_confirm").toString();
                    if ("true".equals(state)) {
                        state = "1";
                    } else {
                        state = "0";
                    }
                    String finalState = state;
                    if(isAlarmTrue){
                        dealAlarmTrue(meta, alarmData, finalState,ruleCacheData);
                    }else{
                        dealAlarmFalse(meta, alarmData, finalState,ruleCacheData);
                    }
                    // Flush runs only after the deal method returns; if it throws, flush is
                    // skipped and the exception is logged.
                    meta.flush();
                } catch (Exception e) {
                    logger.error("报警服务, 处理报警异常,内容:{}",alarmMsg, e);
                } finally {
                    if(meta != null)
                    {
                        meta.close();
                    }
                    BaseContextHandler.remove();
                }
            }

        }
    }



    public void cancelConsume(RecordSet rs) {
        // Stops both loop kinds after their current pass and discards waiting alarm wrappers; the
        // store queue is left as it is.
        isStop = true;
        alarm_queue.clear();
    }

    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {

        // Only the flag set by cancelConsume blocks here; once any loop has started again the flag
        // is false.
        if (isStop) {
            throw new AppException("报警服务-->消费服务已停止，无法添加消费者");
        }

        // num 0 schedules nothing and returns the current count.
        if (num < 0) {
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                // Asks the scheduler model to run this model's consume method with jobRank 1,
                // casting the result to a future so removeConsumer can cancel it; a call that
                // throws adds nothing, so the returned size counts only registered futures.
                CompletableFuture<Object> consumer  = (CompletableFuture<Object>) task.call("realTimeTask",
                        "alarm_queue",
                        "consume",
                        new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }});
                consumers.add(consumer);
            }catch (Exception e){

            }
        }

        return consumers.size();
    }

    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }

        for (int i = 0; i < num; i++) {
            // Oldest futures go first; when num exceeds the registered count the extra polls
            // return null and are skipped.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }



    private void dealAlarmTrue(Meta meta, Map<String, Object> alarmData, String finalState,Map<String, Object> ruleCacheData){
        RecordSet alarmHistoryRs = meta.get("iiot_alarm_history");
        RecordSet redisUtilsRs = meta.get("redis_utils");
        RecordSet alarmEventCacheRs = meta.get("iiot_alarm_event_cache");
        // The rule's linked property ids are joined with commas, e.g. [p1, p2] becomes p1,p2; an
        // empty or missing list leaves null.
        List<String> linkCustomPropertyIdList = (List<String>) ruleCacheData.get("link_custom_property_ids");
        String linkCustomPropertyIdStr = null;
        if (linkCustomPropertyIdList != null && linkCustomPropertyIdList.size() > 0) {
            linkCustomPropertyIdStr = String.join(",", linkCustomPropertyIdList);
        }
        List<String> properties = Arrays.asList("trigger_time", "relieve_time", "alarm_name", "alarm_id", "alarm_type", "attribute_value", "initial_attribute_value", "alarm_reason", "solution", "label", "initial_trigger_time", "confirmation_time", "state", "entity_id");
        // An open event is keyed by the pair of alarm_id and entity id, which the message carries
        // as eId.
        Filter filter = Filter.equal("alarm_id", alarmData.get("alarm_id")).and(Filter.equal("entity_id", alarmData.get("eId")));
        List<Map<String, Object>> alarmNeedDealList = alarmEventCacheRs.search(filter, properties, 1, 0, null);
        // On a cache miss the Redis hash iiot:data:alarm_event:<alarm_id> is read at field eId; a
        // found JSON event is copied back into the event cache and treated as the open event. If
        // the parsed map is empty the list stays empty and a new alarm is raised.
        if(CollectionUtils.isEmpty(alarmNeedDealList)){
            String key = String.format("iiot:data:alarm_event:%s", alarmData.get("alarm_id").toString());
            List<String> entityIds = Collections.singletonList(alarmData.get("eId").toString());
            List<String> alarmCacheList = (List<String>) redisUtilsRs.call("hmget", key, entityIds);
            if (CollectionUtils.isNotEmpty(alarmCacheList)) {
                alarmNeedDealList = new ArrayList<>();
                Map<String, Object> alarmEventData = JSONObject.parseObject(alarmCacheList.get(0));
                if (MapUtils.isNotEmpty(alarmEventData)) {
                    alarmNeedDealList.add(alarmEventData);
                    alarmEventCacheRs.create(alarmNeedDealList);
                }
            }
        }
        //如果当前不存在该事件报警，则是报警发生，如果报警存在，则是报警的中间值更新
        if(CollectionUtils.isEmpty(alarmNeedDealList)){
            // New alarm: the initial fields equal the current ones, relieve and confirmation times
            // are 0, and the same map is queued for storage, cached, written to Redis and sent to
            // notice.
            String id = IdGenerator.nextId();
            Map<String, Object> newAlarmData = new HashMap<String, Object>() {
                {
                    put("id", id);
                    put("trigger_time",alarmData.get("date"));
                    put("entity_id",alarmData.get("eId"));
                    put("alarm_name",alarmData.get("name"));
                    put("alarm_id",alarmData.get("alarm_id"));
                    put("alarm_type",alarmData.get("alarm_type"));
                    put("attribute_value",alarmData.get("attribute_value"));
                    put("initial_attribute_value",alarmData.get("attribute_value"));
                    put("alarm_reason",alarmData.get("alarm_reason"));
                    put("solution",alarmData.get("solution"));
                    put("label",alarmData.get("label"));
                    put("initial_trigger_time",alarmData.get("date"));
                    put("state",finalState);
                    put("is_not", "0");
                    put("alarm_state", "0");
                    put("relieve_time", 0);
                    put("confirmation_time", 0);
                    put("attribute_value_define",ruleCacheData.get("attribute_value"));
                }
            };
            newAlarmData.put("link_custom_property_ids",linkCustomPropertyIdStr);
            List<Map<String, Object>> alarmCreateList = new ArrayList<>();
            alarmCreateList.add(newAlarmData);
            // Queued with relieve_time 0, so consumeAlarmStoreQueue writes it without publishing
            // an eviction.
            addStoreMsg(newAlarmData);
            //报警创建事件缓存数据
            alarmEventCacheRs.create(alarmCreateList);
            newAlarmData.put("id",id);
            putAlarmEventRedisAdd(meta, alarmData.get("alarm_id").toString(), alarmData.get("eId").toString(), newAlarmData);
            alarmHistoryRs.call("notice",alarmCreateList);
        }else{
            // Ongoing alarm: the event keeps its id, one is generated if the cached event lacks
            // it, and the id is written back into the message map.
            Map<String, Object> alarmNeedDealItem = alarmNeedDealList.get(0);
            if(alarmNeedDealItem.get("id")==null){
                alarmNeedDealItem.put("id",IdGenerator.nextId());
            }
            alarmData.put("id",alarmNeedDealItem.get("id"));
            Map<String, Object> alarmUpdateData = new HashMap<>();
            alarmUpdateData.put("id",alarmNeedDealItem.get("id"));
            alarmUpdateData.put("trigger_time",alarmData.get("date"));
            alarmUpdateData.put("entity_id",alarmData.get("eId"));
            alarmUpdateData.put("alarm_name",alarmData.get("name"));
            alarmUpdateData.put("alarm_id",alarmData.get("alarm_id"));
            alarmUpdateData.put("alarm_type",alarmData.get("alarm_type"));
            alarmUpdateData.put("attribute_value",alarmData.get("attribute_value"));
            // initial_attribute_value and initial_trigger_time come from the open event, while the
            // other fields take the newest message values.
            alarmUpdateData.put("initial_attribute_value",alarmNeedDealItem.get("initial_attribute_value"));
            alarmUpdateData.put("alarm_reason",alarmData.get("alarm_reason"));
            alarmUpdateData.put("solution",alarmData.get("solution"));
            alarmUpdateData.put("label",alarmData.get("label"));
            alarmUpdateData.put("initial_trigger_time",alarmNeedDealItem.get("initial_trigger_time"));
            alarmUpdateData.put("state",finalState);
            alarmUpdateData.put("is_not", "0");
            alarmUpdateData.put("alarm_state", "0");
            alarmUpdateData.put("relieve_time", 0);
            alarmUpdateData.put("link_custom_property_ids",linkCustomPropertyIdStr);
            alarmUpdateData.put("attribute_value_define",ruleCacheData.get("attribute_value"));

            // May reset initial_trigger_time to this trigger time once the retention period has
            // passed.
            checkFinalInitTriggerTime(alarmUpdateData);


            List<Map<String, Object>> alarmUpdateList = new ArrayList<>();
            alarmUpdateList.add(alarmUpdateData);
            // old_value is set after the map joins the list, and the list holds the same map, so
            // the notice copy, the stored row, the event cache and Redis all receive it.
            alarmUpdateData.put("old_value",alarmNeedDealItem);
            //注意这里需要将alarmUpdateList转一次json
            List<Map<String, Object>> noticeList = JSONObject.parseObject(JSONObject.toJSONString(alarmUpdateList), List.class);
            addStoreMsg(alarmUpdateData);

            String updateId = alarmUpdateData.get("id").toString();
            // Updates the cached event when a row with this id exists, else creates one, for
            // example when the id was just generated above.
            Long count = alarmEventCacheRs.count(Filter.equal("id", updateId));
            if(count>0){
                alarmEventCacheRs.browse(updateId).update(alarmUpdateData);
            }else{
                alarmEventCacheRs.create(alarmUpdateList);
            }
            putAlarmEventRedisUpdate(meta, alarmData.get("alarm_id").toString(), alarmData.get("eId").toString(), alarmUpdateData);
            alarmHistoryRs.call("notice",noticeList);
        }
    }

    private void dealAlarmFalse(Meta meta, Map<String, Object> alarmData, String finalState,Map<String, Object> ruleCacheData) {

        RecordSet alarmHistoryRs = meta.get("iiot_alarm_history");
        RecordSet alarmEventCacheRs = meta.get("iiot_alarm_event_cache");
        List<String> alarmHistoryCacheIds = new ArrayList<>();
        Filter filter = Filter.equal("alarm_id", alarmData.get("alarm_id")).and(Filter.equal("entity_id", alarmData.get("eId")));
        // One open event is enough to relieve; with none, the relieve message is dropped without
        // any write.
        RecordSet alarmNeedDeal = alarmEventCacheRs.find(filter, 1, 0, null);
        if(alarmNeedDeal!=null && alarmNeedDeal.any()){

            //如果当前恢复时间，小于报警时间，则说明是早期数据，丢弃
            Date relieveTime = (Date) alarmData.get("date");
            Date triggerTime = (Date) alarmNeedDeal.get("trigger_time");
            // Example: a relieve dated 10:00 for an event triggered at 10:05 is older than the
            // trigger and is ignored.
            if (relieveTime.before(triggerTime)) {
                return;
            }

            List<String> linkCustomPropertyIdList = (List<String>) ruleCacheData.get("link_custom_property_ids");
            String linkCustomPropertyIdStr = null;
            if(linkCustomPropertyIdList!=null && linkCustomPropertyIdList.size()>0){
                linkCustomPropertyIdStr = String.join(",", linkCustomPropertyIdList);
            }
            // The message map is filled with the event's times and id, so the row below reuses the
            // open event's id and trigger history.
            alarmData.put("initial_trigger_time",alarmNeedDeal.get("initial_trigger_time"));
            alarmData.put("trigger_time",alarmNeedDeal.get("trigger_time"));
            alarmData.put("id",alarmNeedDeal.getId());

            Map<String, Object> alarmFalseData = new HashMap<>();
            String alarmHistoryId=alarmData.get("id").toString();
            alarmFalseData.put("id", alarmHistoryId);
            alarmFalseData.put("trigger_time",alarmData.get("trigger_time"));
            alarmFalseData.put("entity_id",alarmData.get("eId"));
            // Name, type, reason, solution and label come from the rule cache here, while the
            // trigger path takes them from the message.
            alarmFalseData.put("alarm_name",ruleCacheData.get("name"));
            alarmFalseData.put("alarm_id",alarmData.get("alarm_id"));
            alarmFalseData.put("alarm_type",ruleCacheData.get("alarm_type"));
            alarmFalseData.put("attribute_value",alarmData.get("attribute_value"));
            alarmFalseData.put("initial_attribute_value",alarmNeedDeal.get("initial_attribute_value"));
            alarmFalseData.put("alarm_reason",ruleCacheData.get("alarm_reason"));
            alarmFalseData.put("solution",ruleCacheData.get("solution"));
            alarmFalseData.put("label",ruleCacheData.get("label"));
            alarmFalseData.put("initial_trigger_time",alarmData.get("initial_trigger_time"));
            alarmFalseData.put("state",finalState);
            // A relieve date here makes consumeAlarmStoreQueue publish a cache eviction for this
            // id after writing.
            alarmFalseData.put("relieve_time",alarmData.get("date"));

            alarmFalseData.put("link_custom_property_ids",linkCustomPropertyIdStr);
            alarmFalseData.put("attribute_value_define",ruleCacheData.get("attribute_value"));
            //无需确认时，以恢复时间作为确认时间
            if(finalState.equals("0")){
                alarmFalseData.put("confirmation_time",alarmData.get("date"));
                //报警缓存 不确认 不通知
                //这里本身的报警列表，是否告警是为了给报警表中区分，是规则中是否通知那一个
                alarmFalseData.put("is_not", "1");
            }else{
                // State 1 leaves confirmation_time unset and sets alarm_state 0, so the alarm
                // still awaits confirmation.
                alarmFalseData.put("is_not", "0");
                alarmFalseData.put("alarm_state","0");
            }

            checkFinalInitTriggerTime(alarmFalseData);

            List<Map<String, Object>> alarmUpdateList = new ArrayList<>();
            alarmUpdateList.add(alarmFalseData);
            addStoreMsg(alarmFalseData);
            alarmHistoryCacheIds.add(alarmNeedDeal.getId());
            // The found event is deleted first, then up to 100000 more with the same alarm and
            // entity are removed, so no open event remains for the pair.
            alarmNeedDeal.delete();
            RecordSet alarmNeedDealAll = alarmEventCacheRs.find(filter, 100000, 0, null);
            if(alarmNeedDealAll!=null && alarmNeedDealAll.any()){
                alarmNeedDealAll.delete();
                alarmHistoryCacheIds.addAll(Arrays.asList(alarmNeedDealAll.getIds()));
            }
            // Removing the entity's field keeps the trigger path's Redis fallback from finding
            // this relieved event.
            putAlarmEventRedisDel(meta, alarmData.get("alarm_id").toString(), alarmData.get("eId").toString(), alarmHistoryCacheIds);

            // cancelNotice gets the relieve row, which carries no old_value.
            alarmHistoryRs.call("cancelNotice",alarmUpdateList);
        }

    }

    //按实体把报警事件写入redis
    private void putAlarmEventRedisAdd(Meta meta,String alarm_id, String entity_id,Map<String, Object> alarmEvent) {
        // One hash per alarm rule and one field per entity, holding the event map; dealAlarmTrue
        // reads the same key on a cache miss.
        String key  = String.format("iiot:data:alarm_event:%s", alarm_id);
        RecordSet redis = meta.get("redis_utils");
        redis.call("hsetObject", key,entity_id,alarmEvent);
    }
    private void putAlarmEventRedisUpdate(Meta meta,String alarm_id, String entity_id,Map<String, Object> alarmEvent) {
        // Writes exactly like the add case, overwriting the entity's field.
        String key  = String.format("iiot:data:alarm_event:%s", alarm_id);
        RecordSet redis = meta.get("redis_utils");
        redis.call("hsetObject", key,entity_id,alarmEvent);
    }
    private void putAlarmEventRedisDel(Meta meta,String alarm_id, String entity_id,List<String> alarmHistoryCacheIds) {
        // Deletes only this entity's field; the hash and other entities' fields stay.
        String key  = String.format("iiot:data:alarm_event:%s", alarm_id);
        RecordSet redis = meta.get("redis_utils");
        redis.call("hdel", key,Collections.singletonList(entity_id));
    }

    //配置中心的最大保留周期有变化，如果已经超过了，那告警就需要重新计时
    private void checkFinalInitTriggerTime(Map<String, Object> alarmData) {
        // A missing or unreadable initial time gives 0, which always counts as expired, so the row
        // restarts from trigger_time.
        Long initialTriggerTime = getTimestamp(alarmData.get("initial_trigger_time"));
        // Retention is in days, defaulting to 180 when unset or not positive.
        Integer alarmRetentionPolicyTime = StoreConfigExt.alarm_retention_policy_time;
        if(alarmRetentionPolicyTime ==null || alarmRetentionPolicyTime <=0){
            alarmRetentionPolicyTime=180;
        }
        // Expired when initial time + days × 86,400,000 ms + 10 minutes is at or before now.
        // Example with 180 days: 15,552,000,000 + 600,000 ms after the first trigger. days × 86400
        // is an int product before the long multiply, which holds below about 24,855 days.
        if(initialTriggerTime+alarmRetentionPolicyTime*24*60*60*1000L+1000*60*10<=System.currentTimeMillis()){
            // If trigger_time is also missing, the field becomes null.
            alarmData.put("initial_trigger_time", alarmData.get("trigger_time"));
        }
    }

    private Long getTimestamp(Object date) {
        // Strings go through DateUtil.getTime; Integer and other types give 0, as null does.
        if(date == null){
            return 0L;
        }else if(date instanceof Date){
            return ((Date)date).getTime();
        }else if(date instanceof String){
            return DateUtil.getTime(date.toString());
        }else if(date instanceof Long){
            return (Long)date;
        }else{
            return 0L;
        }
    }
}
