/*
 * Buffers alarm events in a process-wide queue and writes them to Redis hashes in batches.
 * Producers queue events with putAlarmEventToHashQueue, and a long-running consumeAlarmEvent loop
 * drains up to maxbatch of them at a time. Each batch is grouped by alarm id and entity id,
 * serialized to JSON and handed to the record set's "hmsetAll" call. The queue and stop flag are
 * static, so every instance shares them, and cancelConsumeAlarmEvent ends the loop after giving it
 * up to ten seconds to drain.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.common.JSONHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "redis_utils",
        parent = "redis_utils",
        type = SDK.Model.ModelType.Data,
        description = "扩展redis，新增写入消费缓冲区")
public class RedisExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RedisExt.class);
    /**
     * Read by the consume loop; each start resets it to false and cancelConsumeAlarmEvent sets it
     * to true.
     */
    private static Boolean isStop = false;

    //待写入redis hash的报警事件队列：alarm_id -> entity_id -> 报警事件
    private static final ConcurrentLinkedQueue<Map<String,
            Map<String,
                    Map<String,
                            Object>>>> write_hash_queue = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    @SDK.MethodService(name = "getQueueSize", description = "获取队列长度", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return write_hash_queue.size();
    }

    /**
     * Queues a one-entry map alarm_id -> entity_id -> event; nothing reaches Redis until the
     * consumer polls it.
     */
    public void putAlarmEventToHashQueue(RecordSet rs, String alarm_id, String entity_id, Map<String, Object> alarmEvent) {
        write_hash_queue.offer(new HashMap<String, Map<String, Map<String, Object>>>() {
            {
                put(alarm_id, new HashMap<String, Map<String, Object>>() {{
                    put(entity_id, alarmEvent);
                }});
            }
        });
    }

    /**
     * Runs until the stop flag is set or the thread is interrupted.
     */
    public void consumeAlarmEvent(RecordSet rs, int maxbatch, long interval) {
        isStop = false;
        while (!isStop) {
            try {
                // Drains batches back to back while more than half a batch remains. For example,
                // with maxbatch 100 and 180 queued, the first pass takes 100, leaving 80 > 50, so
                // a second pass takes the other 80 before sleeping for interval.
                do {
                    //当队列长度不超过maxbatch的一半时，进入等待
                    consumeRedisQueue(rs, maxbatch);
                    Thread.sleep(0L);
                } while (write_hash_queue.size() > maxbatch / 2);
                //等待interval毫秒
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                logger.info("报警服务-->报警历史缓存消费任务已取消");
                break;
            }
        }
    }

    /**
     * Waits up to 10 seconds for the consumer to empty the queue, then stops it; whatever is still
     * queued after that is discarded unwritten.
     */
    public void cancelConsumeAlarmEvent(RecordSet rs) throws InterruptedException {
        try {
            if (write_hash_queue.isEmpty()) {
                return;
            }
            // Checks once a second, ten times at most.
            for (int second = 0; second < 10; second++) {
                if (write_hash_queue.isEmpty()) {
                    return;
                }
                Thread.sleep(1000);
            }
        } finally {
            // The flag is set on every exit path, including the early returns and an interrupted
            // sleep.
            isStop = true;
        }
        // Reached only after the ten-second wait runs out, because the early returns skip it.
        write_hash_queue.clear();
    }

    private void consumeRedisQueue(RecordSet rs, int maxbatch) {
        try {
            Map<String, Map<String,
                    Map<String, Object>>> maps = new HashMap<>();

            int dealCount = 0;
            // Takes at most maxbatch entries; poll returns null on an empty queue, which
            // MapUtils.isEmpty treats as empty and ends the batch.
            for (int i = 0; i < maxbatch; i++) {
                Map<String, Map<String,
                        Map<String, Object>>> map = write_hash_queue.poll();
                if (MapUtils.isEmpty(map)) {
                    break;
                }
                for (Map.Entry<String, Map<String,
                        Map<String, Object>>> kv : map.entrySet()) {
                    String key = kv.getKey();
                    Map<String, Map<String, Object>> value = kv.getValue();
                    // Events for the same alarm id share one inner map, and a later event for the
                    // same entity replaces the earlier one.
                    maps.merge(key, value, (v1, v2) -> {
                        v1.putAll(v2);
                        return v1;
                    });
                }
                // dealCount counts polled events, while cacheCount below counts hash fields after
                // merging, so it can be smaller.
                dealCount++;
            }
            if (MapUtils.isEmpty(maps)) {
                return;
            }
            long currentTs = System.currentTimeMillis();
            // redis写入maps数据的结构：
            // key: "iiot:data:alarm_event:{alarm_id}", value: {entity_id1: 报警事件JSON, ...}
            // hset格式：hset key subKey value
            int cacheCount = 0;
            Map<String, Map<String, String>> hashes = new HashMap<>();
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : maps.entrySet()) {
                String alarm_id = entry.getKey();
                // Each alarm id gets its own Redis hash, with one field per entity id.
                String key = String.format("iiot:data:alarm_event:%s", alarm_id);
                Map<String, String> hash = null;
                if (hashes.containsKey(key)) {
                    hash = hashes.get(key);
                } else {
                    hash = new HashMap<>();
                }

                for (Map.Entry<String, Map<String, Object>> entry1 : entry.getValue().entrySet()) {
                    String entity_id = entry1.getKey();
                    Map<String, Object> alarmEvent = entry1.getValue();
                    hash.put(entity_id, JSONHelper.toJSONString(alarmEvent));
                }
                hashes.put(key, hash);
                cacheCount += hash.size();
            }
            // Writes the whole batch in one call.
            rs.call("hmsetAll", hashes);
            logger.info("报警redis缓存，共处理报警历史数量：{}；实际缓存数量：{}，花费毫秒数：{}", dealCount, cacheCount, System.currentTimeMillis() - currentTs);
        } catch (Exception ex) {
            logger.error("报警数据redis缓存发生异常：{}", ex.toString());
        }
    }
}
