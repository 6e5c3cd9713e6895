/*
 * Buffers alarm trigger and recovery messages in an in-memory queue and drains them on background
 * consumers started through the platform's async call. Producers wrap each payload with a boolean
 * type flag. Each consume loop works through the queue in batches, looks up the alarm's rule in
 * the rule cache, and routes the message to the trigger or recovery handler. The handlers write
 * the alarm history model, the event cache model and a Redis hash keyed by alarm id, and in
 * distributed deployments they also publish a change message. The queue, consumer list and stop
 * flag are static, so every instance in the process shares them.
 */
package com.lanrilor.iiot.apps.alarm.model.alarm;

import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 报警队列 **/
@SDK.Model(name = "alarm_queue", type = SDK.Model.ModelType.Data, displayName = "报警队列")
public class AlarmQueue extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmQueue.class);

    /**
     * Shared by all instances. Each element is a map whose "type" entry is a Boolean (true for a
     * trigger, false for a recovery) and whose "msg" entry is the raw alarm payload.
     */
    static final ConcurrentLinkedQueue<Map> alarm_queue = new ConcurrentLinkedQueue<>();
    /**
     * Holds the futures of the consume loops started by addConsumer. removeConsumer polls and
     * cancels them oldest first.
     */
    static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    /**
     * Every consume loop checks this flag between passes. cancelConsume sets it, and the start of
     * any consume call clears it, which affects all loops at once.
     */
    private static Boolean isStop = false;

    @SDK.MethodService(name = "getTrueQueueSize", auth = "getTrueQueueSize")
    public int getTrueQueueSize(RecordSet rs) {
        // Counts every queued message, whatever its type flag.
        return AlarmQueue.alarm_queue.size();
    }

    @SDK.MethodService(name = "getFalseQueueSize", auth = "getFalseQueueSize")
    public int getFalseQueueSize(RecordSet rs) {
        return AlarmQueue.alarm_queue.size();
    }

    /**
     * Queues the buffer as a recovery message, which dealAlarmFalse later handles. The buffer must
     * carry alarm_id, eId and a Date under "date".
     */
    public void putToAlarmQueueFalse(RecordSet rs, Map buffer) {
        Map<String, Object> falseAlarm = new HashMap<>();
        falseAlarm.put("type", false);
        falseAlarm.put("msg", buffer);
        AlarmQueue.alarm_queue.offer(falseAlarm);
    }

    /**
     * Queues the buffer as a trigger message for dealAlarmTrue. Besides alarm_id, eId and date,
     * the buffer supplies the display fields that are copied into the history record.
     */
    public void putToAlarmQueueTrue(RecordSet rs, Map buffer) {
        Map<String, Object> trueAlarm = new HashMap<>();
        trueAlarm.put("type", true);
        trueAlarm.put("msg", buffer);
        AlarmQueue.alarm_queue.offer(trueAlarm);
    }

    /**
     * Blocking loop meant to run inside an async call. Each pass drains batches of up to 1000
     * messages and repeats at once while more than 1000 remain, then sleeps two seconds. Example:
     * with 2500 queued, the first batch leaves 1500, so a second runs immediately and leaves 500,
     * and only then does the loop sleep.
     */
    public void consume(RecordSet rs) {
        logger.info("报警服务-->报警记录消费任务启动完成");
        // Clearing the flag here lets a new consumer run after an earlier cancelConsume. It also
        // un-stops any other loop that has not yet seen the flag.
        isStop = false;
        int trueSize = 0;
        while (!isStop) {
            try {
                do {
                    consumeAlarmQueue(rs);
                    trueSize = getTrueQueueSize(rs);
                } while (trueSize > 1000);
                // Interruption surfaces here and ends the loop. Any other exception is logged and
                // the outer loop continues.
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                logger.info("报警服务-->报警记录消费任务已取消");
                break;
            } catch (Exception e) {
                logger.error("报警服务-->报警消费异常：", e);
            }
        }
        logger.info("报警服务-->报警记录消费任务已结束");
    }

    /**
     * Makes exactly 1000 poll attempts. Once the queue is empty, the remaining iterations do
     * nothing. Each message is handled on its own, so one failure is logged and the next message
     * is still processed.
     */
    public void consumeAlarmQueue(RecordSet rs) {
        for (int j = 0; j < 1000; j++) {
            Map alarmMsg = AlarmQueue.alarm_queue.poll();
            if (alarmMsg != null) {
                try {
                    Map alarmData = (Map) alarmMsg.get("msg");
                    Boolean isAlarmTrue = (Boolean) alarmMsg.get("type");
                    // The rule is found by matching the payload's alarm_id against the rule cache
                    // id.
                    Filter alarmFilter = Filter.equal("id", MapUtils.getString(alarmData, "alarm_id"));
                    //从报警缓存表中查询出来
                    List<String> properties = Arrays.asList("name","alarm_reason", "solution", "is_alarm_release_confirm", "link_custom_property_ids", "attribute_value", "alarm_type", "label");
                    // Fetches only the first matching rule row (limit 1, offset 0).
                    List<Map<String, Object>> ruleCacheList = rs.getMeta().get("iiot_alarm_rules_cache").search(alarmFilter, properties, 1, 0, null);
                    // A message with no rule row is dropped after logging and is not requeued.
                    if(ruleCacheList == null || ruleCacheList.size() == 0) {
                        logger.error("该报警找不到对应的缓存数据，丢弃，内容:{}", alarmData);
                        continue;
                    }
                    Map<String, Object> ruleCacheData = ruleCacheList.get(0);
                    // The string "true" maps to "1", meaning a recovery still needs confirmation;
                    // any other value maps to "0". A null value throws, and the message is logged
                    // as failed.
                    String state = ruleCacheData.get("is_alarm_release_confirm").toString();
                    if("true".equals(state)) state = "1"; else state = "0";
                    String finalState = state;
                    if (isAlarmTrue) {
                        dealAlarmTrue(rs, alarmData, finalState, ruleCacheData);
                    } else {
                        dealAlarmFalse(rs, alarmData, finalState, ruleCacheData);
                    }
                } catch (Exception e) {
                    logger.error("报警服务, 处理报警异常,内容:{}", alarmMsg, e);
                }
            }
        }
    }

    /**
     * Sets the shared stop flag, which each loop notices after its current batch and sleep, and
     * discards all unprocessed messages. Futures already in consumers stay there.
     */
    public void cancelConsume(RecordSet rs) {
        isStop = true;
        alarm_queue.clear();
    }

    /**
     * Starts num async consume calls and records their futures. It returns the total number
     * tracked, or -1 for a negative num. A callAsync failure is swallowed, so the total can grow
     * by less than num.
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        if(isStop) {
            throw new AppException("报警服务-->消费服务已停止，无法添加消费者");
        }
        if (num < 0) return -1;
        for(int i = 0; i < num; i++) {
            try {
                CompletableFuture<Object> consumer = rs.callAsync("consume");
                consumers.add(consumer);
            } catch (Exception e) {

            }
        }
        return consumers.size();
    }

    /**
     * Cancels up to num consumers oldest first, asking for interruption. Iterations past the end
     * of the list do nothing. Returns the number still tracked, or -1 for a negative num.
     */
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) return -1;
        for(int i = 0; i < num; i++) {
            CompletableFuture<Object> consumer = consumers.poll();
            if(consumer != null) consumer.cancel(true);
        }
        return consumers.size();
    }

    //报警处理-触发报警
    private void dealAlarmTrue(RecordSet rs, Map alarmData, String finalState, Map<String, Object> ruleCacheData){
        // Trigger path. If an open event for this alarm_id and entity exists in the event cache,
        // it is refreshed in place; otherwise a new event is created with a fresh id. Both paths
        // write history, the event cache and Redis.
        RecordSet iiot_alarm_history = rs.getMeta().get("iiot_alarm_history");
        rs.getMeta().get("redis_utils");
        List<String> linkCustomPropertyIdList = (List<String>) ruleCacheData.get("link_custom_property_ids");
        String linkCustomPropertyIdStr;
        // The custom property ids are stored as one comma-joined string, so ["a","b"] becomes
        // "a,b". An empty or missing list becomes null.
        if(linkCustomPropertyIdList != null && linkCustomPropertyIdList.size() > 0){
            linkCustomPropertyIdStr = String.join(",", linkCustomPropertyIdList);
        }else {
            linkCustomPropertyIdStr = null;
        }
        List<String> properties = Arrays.asList("trigger_time", "relieve_time", "alarm_name", "alarm_id",
                "alarm_type", "attribute_value", "alarm_trigger_value", "alarm_reason", "solution", "label", "initial_trigger_time", "confirmation_time", "state", "entity_id");
        // An open event is identified by the pair alarm_id and eId.
        Filter filter = Filter.equal("alarm_id", alarmData.get("alarm_id")).and(Filter.equal("entity_id", alarmData.get("eId")));
        List<Map<String, Object>> alarmNeedDealList = rs.getMeta().get("iiot_alarm_event_cache").search(filter, properties, 1, 0, null);

        if (alarmNeedDealList != null && alarmNeedDealList.size() != 0) {
            Map<String, Object> alarmNeedDealItem = alarmNeedDealList.get(0);
            //有未恢复的报警记录
            alarmData.put("id", alarmNeedDealItem.get("id"));
            // Reuses the existing event id so the history and cache rows stay the same record.
            // trigger_time moves to the new date, initial_trigger_time keeps the first occurrence,
            // and relieve_time is reset to 0.
            Map<String, Object> alarmUpdateData = new HashMap<>();
            alarmUpdateData.put("id", alarmNeedDealItem.get("id"));
            alarmUpdateData.put("trigger_time", alarmData.get("date"));
            alarmUpdateData.put("entity_id", alarmData.get("eId"));
            alarmUpdateData.put("alarm_name", alarmData.get("name"));
            alarmUpdateData.put("alarm_id", alarmData.get("alarm_id"));
            alarmUpdateData.put("alarm_type", alarmData.get("alarm_type"));
            alarmUpdateData.put("attribute_value", alarmData.get("attribute_value"));
            alarmUpdateData.put("alarm_reason", alarmData.get("alarm_reason"));
            alarmUpdateData.put("solution", alarmData.get("solution"));
            alarmUpdateData.put("label", alarmData.get("label"));
            alarmUpdateData.put("initial_trigger_time", alarmNeedDealItem.get("initial_trigger_time"));
            alarmUpdateData.put("state", finalState);
            alarmUpdateData.put("is_not", "0");
            alarmUpdateData.put("alarm_state", "0");
            alarmUpdateData.put("relieve_time", 0);

            List<Map<String, Object>> alarmUpdateList = new ArrayList<>();
            alarmUpdateList.add(alarmUpdateData);
            iiot_alarm_history.call("updateBatch", alarmUpdateList);
            // old_value is added after the history update, so only the event cache update and the
            // Redis hash receive it.
            alarmUpdateData.put("old_value", alarmNeedDealItem);
            rs.getMeta().get("iiot_alarm_event_cache").browse(alarmUpdateData.get("id").toString()).update(alarmUpdateData);
            putAlarmEventRedisUpdate(rs, alarmData.get("alarm_id").toString(), alarmData.get("eId").toString(), alarmUpdateData);
        } else {
            // 触发报警
            String id = IdGenerator.nextId();
            // On a first trigger, both trigger_time and initial_trigger_time take the message
            // date, and confirmation_time starts at 0.
            Map<String, Object> newAlarmData = new HashMap<String, Object>(){{
                put("id", id);
                put("trigger_time", alarmData.get("date"));
                put("entity_id", alarmData.get("eId"));
                put("alarm_name", alarmData.get("name"));
                put("alarm_id", alarmData.get("alarm_id"));
                put("alarm_type", alarmData.get("alarm_type"));
                put("attribute_value", alarmData.get("attribute_value"));
                put("alarm_reason", alarmData.get("alarm_reason"));
                put("solution", alarmData.get("solution"));
                put("label", alarmData.get("label"));
                put("initial_trigger_time", alarmData.get("date"));
                put("state", finalState);
                put("is_not", "0");
                put("alarm_state", "0");
                put("relieve_time", 0);
                put("confirmation_time", 0);
                put("attribute_value_define", ruleCacheData.get("attribute_value"));
            }};
            newAlarmData.put("link_custom_property_ids", linkCustomPropertyIdStr);
            List<Map<String, Object>> alarmCreateList = new ArrayList<>();
            alarmCreateList.add(newAlarmData);
            // The same list feeds both the history create and the event cache create, so both rows
            // share the generated id.
            iiot_alarm_history.call("create", alarmCreateList);
            rs.getMeta().get("iiot_alarm_event_cache").create(alarmCreateList);
            newAlarmData.put("id", id);
            putAlarmEventRedisAdd(rs, alarmData.get("alarm_id").toString(), alarmData.get("eId").toString(), newAlarmData);
        }
    }

    //报警恢复
    private void dealAlarmFalse(RecordSet rs, Map alarmData, String finalState, Map<String, Object> ruleCacheData){
        // Recovery path. It acts only when an open event exists for this alarm_id and entity;
        // otherwise the message is ignored.
        RecordSet iiot_alarm_history = rs.getMeta().get("iiot_alarm_history");
        List<String> alarmHistoryCacheIds = new ArrayList<>();
        Filter filter = Filter.equal("alarm_id", alarmData.get("alarm_id")).and(Filter.equal("entity_id", alarmData.get("eId")));
        RecordSet alarmNeedDeal = rs.getMeta().get("iiot_alarm_event_cache").find(filter, 1, 0, null);
        if (alarmNeedDeal != null && alarmNeedDeal.any()) {
            Date relieveTime = (Date) alarmData.get("date");
            Date triggerTime = (Date) alarmNeedDeal.get("trigger_time");
            // A recovery stamped earlier than the event's trigger_time is treated as stale and
            // leaves the event open. Example: trigger at t=100 and recovery at t=90, so it returns
            // here.
            if (relieveTime.before(triggerTime)) {
                return;
            }
            List<String> linkCustomPropertyIdList = (List<String>) ruleCacheData.get("link_custom_property_ids");
            String linkCustomPropertyIdStr;
            if(linkCustomPropertyIdList != null && linkCustomPropertyIdList.size() > 0){
                linkCustomPropertyIdStr = String.join(",", linkCustomPropertyIdList);
            }else {
                linkCustomPropertyIdStr = null;
            }
            // Copies the event's original times and id onto the payload so the history update
            // keeps them.
            alarmData.put("initial_trigger_time", alarmNeedDeal.get("initial_trigger_time"));
            alarmData.put("trigger_time", alarmNeedDeal.get("trigger_time"));
            alarmData.put("id", alarmNeedDeal.getId());
            Map<String, Object> alarmFalseData = new HashMap<>();
            String alarmHistoryId = alarmData.get("id").toString();
            alarmFalseData.put("id", alarmHistoryId);
            alarmFalseData.put("trigger_time", alarmData.get("trigger_time"));
            alarmFalseData.put("entity_id", alarmData.get("eId"));
            // Name, type, reason, solution and label come from the rule cache here, whereas the
            // trigger path takes them from the payload.
            alarmFalseData.put("alarm_name", ruleCacheData.get("name"));
            alarmFalseData.put("alarm_id", alarmData.get("alarm_id"));
            alarmFalseData.put("alarm_type", ruleCacheData.get("alarm_type"));
            alarmFalseData.put("attribute_value", alarmData.get("attribute_value"));
            alarmFalseData.put("alarm_reason", ruleCacheData.get("alarm_reason"));
            alarmFalseData.put("solution", ruleCacheData.get("solution"));
            alarmFalseData.put("label", ruleCacheData.get("label"));
            alarmFalseData.put("initial_trigger_time", alarmData.get("initial_trigger_time"));
            alarmFalseData.put("state", finalState);
            alarmFalseData.put("relieve_time", alarmData.get("date"));
            alarmFalseData.put("link_custom_property_ids", linkCustomPropertyIdStr);
            alarmFalseData.put("attribute_value_define", ruleCacheData.get("attribute_value"));

            // State "0" closes the record: confirmation_time becomes the recovery date and is_not
            // becomes "1". Otherwise is_not and alarm_state stay "0", leaving the record awaiting
            // confirmation.
            if(finalState.equals("0")) {//不需确认
                alarmFalseData.put("confirmation_time", alarmData.get("date"));
                alarmFalseData.put("is_not","1");
            }else {
                alarmFalseData.put("is_not","0");
                alarmFalseData.put("alarm_state", "0");
            }

            List<Map<String, Object>> alarmUpdateList = new ArrayList<>();
            alarmUpdateList.add(alarmFalseData);
            iiot_alarm_history.call("updateBatch", alarmUpdateList);
            // The id is collected before the delete so it is included in notice cancellation and
            // in the Redis delete message.
            alarmHistoryCacheIds.add(alarmNeedDeal.getId());
            alarmNeedDeal.delete();

            // A second lookup, with limit 100000, removes any further events still open for the
            // same pair and appends their ids.
            RecordSet alarmNeedDealAll = rs.getMeta().get("iiot_alarm_event_cache").find(filter, 100000, 0, null);
            if(alarmNeedDealAll != null && alarmNeedDealAll.any()) { // 一键恢复，同一个alarm_id存在多个触发并存在的情况
                // 清理缓存数据
                alarmNeedDealAll.delete();
                alarmHistoryCacheIds.addAll(Arrays.asList(alarmNeedDealAll.getIds()));
            }
            // Calls cancelNotice once for each removed event id.
            for(String alarmHistoryIdItem : alarmHistoryCacheIds){
                rs.getMeta().get("iiot_alarm_history").call("cancelNotice",alarmHistoryIdItem);
            }

            putAlarmEventRedisDel(rs, alarmData.get("alarm_id").toString(), alarmData.get("eId").toString(), alarmHistoryCacheIds);
        }
    }

    // 添加报警事件到Redis
    private void putAlarmEventRedisAdd(RecordSet rs, String alarm_id, String entity_id, Map<String, Object> alarmEvent){
        // Keeps one Redis hash per alarm id, with a field for each entity id holding the whole
        // event map. In distributed deployments, a request id is registered through setReqId
        // before publishing "reqId|add|alarmId|entityId|eventId".
        String key = String.format("iiot:data:alarm_event:%s", alarm_id);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hsetObject", key, entity_id, alarmEvent);
        if("distributed".equals(AlarmConstant.DEPLOYMENT) || "docker-distributed".equals(AlarmConstant.DEPLOYMENT)) {
            String reqId = IdGenerator.nextId();
            rs.getMeta().get("iiot_alarm_event_cache_datasync").call("setReqId", reqId);
            String message = String.format("%s|add|%s|%s|%s", reqId, alarm_id, entity_id, alarmEvent.get("id"));
            redis.call("publish", "iiot:queue:data:alarm_event", message);
        }
    }

    // 更新报警事件到Redis
    private void putAlarmEventRedisUpdate(RecordSet rs, String alarm_id, String entity_id, Map<String, Object> alarmEvent) {
        // Uses the same key and message layout as the add path, with the operation "update".
        String key = String.format("iiot:data:alarm_event:%s", alarm_id);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hsetObject", key, entity_id, alarmEvent);
        if("distributed".equals(AlarmConstant.DEPLOYMENT) || "docker-distributed".equals(AlarmConstant.DEPLOYMENT)) {
            String reqId = IdGenerator.nextId();
            rs.getMeta().get("iiot_alarm_event_cache_datasync").call("setReqId", reqId);
            String message = String.format("%s|update|%s|%s|%s", reqId, alarm_id, entity_id, alarmEvent.get("id"));
            redis.call("publish", "iiot:queue:data:alarm_event", message);
        }
    }

    // 删除Redis中的报警事件
    private void putAlarmEventRedisDel(RecordSet rs, String alarm_id, String entity_id, List<String> alarmHistoryCacheIds) {
        // Removes only this entity's field. The last part of the published message joins every
        // removed event id, for example "r|delete|A|E|id1,id2".
        String key = String.format("iiot:data:alarm_event:%s", alarm_id);
        RecordSet redis = rs.getMeta().get("redis_utils");
        redis.call("hdel", key, Arrays.asList(entity_id));
        if("distributed".equals(AlarmConstant.DEPLOYMENT) || "docker-distributed".equals(AlarmConstant.DEPLOYMENT)){
            String ids = String.join(",", alarmHistoryCacheIds);
            String reqId = IdGenerator.nextId();
            rs.getMeta().get("iiot_alarm_event_cache_datasync").call("setReqId", reqId);
            String message = String.format("%s|delete|%s|%s|%s", reqId, alarm_id, entity_id, ids);
            redis.call("publish", "iiot:queue:data:alarm_event", message);
        }
    }
}
