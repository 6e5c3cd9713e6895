/*
 * Buffers tag values in a static in-memory queue and writes them to Redis hashes in batches from
 * background consumer tasks. putToHashQueue enqueues one entity/property value at a time.
 * addConsumer starts tasks through RS_TASK that run consume1, which unpacks its arguments and
 * calls consume; consume repeatedly drains batches through consumeRedisQueueV1, which sends them
 * with rs.call("hmsetAll", ...). All instances share the queue, the consumer list, the
 * per-consumer cancel flags and the stop flag. removeConsumer stops individual consumers, while
 * cancelConsume stops all of them and lets them flush what is left.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.UniqueIdGenerator;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "redis_utils",
        parent = "redis_utils",
        description = "扩展redis，新增写入消费缓冲区",
        type = SDK.Model.ModelType.Data)
public class RedisExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(RedisExt.class);

    private static Boolean isStop = false;
    /**
     * Each element holds exactly one entity id mapped to one property id mapped to that property's
     * value map.
     */
    private static final ConcurrentLinkedQueue<Map<String, Map<String, Map<String, Object>>>> write_hash_queue = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers = new ConcurrentLinkedQueue<>();
    /**
     * Maps a consumer code to its cancel flag; true makes that consumer's consume loop return
     * before its next batch.
     */
    private static final ConcurrentHashMap<Integer, Boolean> consumerCancelTagMap = new ConcurrentHashMap<>();

    private ObjectMapper objectMapper = new ObjectMapper();

    @SDK.MethodService(name = "getQueueSize", description = "获取队列长度", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return write_hash_queue.size();
    }

    /**
     * The value map is enqueued as given, so later changes by the caller can still show up when it
     * is serialized.
     */
    public void putToHashQueue(RecordSet rs, String entity_id, String property_id, Map<String, Object> tagValue) {
        write_hash_queue.offer(new HashMap<String, Map<String, Map<String, Object>>>() {{
            put(entity_id, new HashMap<String, Map<String, Object>>() {{
                put(property_id, tagValue);
            }});
        }});
    }

    /**
     * Every call resets the shared stop flag to false. For example, with maxbatch 100, a backlog
     * of 120 is above 50, so another batch is drained at once; when 50 or fewer remain, the loop
     * waits interval ms.
     */
    public void consume(RecordSet rs, int maxbatch, long interval, int consumerCode) {
        isStop = false;

        while (!isStop) {
            try {
                // keep draining while the backlog exceeds half a batch, then wait
                do {
                    if (MapUtils.getBooleanValue(consumerCancelTagMap, consumerCode, false)) {
                        // Removing the entry lets a cancelled code leave no trace in the map.
                        consumerCancelTagMap.remove(consumerCode);
                        return;
                    }

                    consumeRedisQueueV1(rs, maxbatch);

                    Thread.sleep(0);
                } while (write_hash_queue.size() > (maxbatch / 2));

                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the task runner can still see the interruption
                // after this return.
                Thread.currentThread().interrupt();
                logger.info("建模服务-->缓存消费任务已取消");
                return;
            }
        }

        // once stopped, write out whatever is still queued before exiting
        while (isStop && !write_hash_queue.isEmpty()) {
            consumeRedisQueueV1(rs, maxbatch);
        }
    }

    public void consume1(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args))
            return;

        // These casts need Integer values, which is why addConsumer stores interval as an int; a
        // missing key throws NullPointerException.
        int maxbatch = (int) args.get("maxbatch");
        int interval = (int) args.get("interval");
        int consumerCode = (int) args.get("consumerCode");

        consume(rs, maxbatch, interval, consumerCode);
    }

    /**
     * Consumers only notice the flag between drain rounds; this method polls the queue for up to
     * about ten seconds while they flush it.
     */
    public void cancelConsume(RecordSet rs) throws InterruptedException {
        isStop = true;

        if (write_hash_queue.isEmpty())
            return;

        // If items remain after ten one-second checks, they are discarded without being written.
        for (int i = 0; i < 10; i++) {
            if (write_hash_queue.isEmpty())
                return;

            Thread.sleep(1000);
        }

        write_hash_queue.clear();
    }

    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int maxbatch, long interval, int num) {
        // Once any cancelConsume has run, new consumers are refused until some consume call resets
        // the flag.
        if (isStop) {
            throw new AppException("接入服务-->消费服务已停止，无法添加消费者");
        }

        // Any negative argument returns 0 without starting a consumer, not the current count.
        if (maxbatch < 0 || interval < 0 || num < 0) {
            return 0;
        }

        for (int i = 0; i < num; i++) {
            try {
                // The code is recorded before the cancel flag is set, so removeConsumer can find
                // the consumer by it.
                int consumerCode = UniqueIdGenerator.getId();
                Map<String, Object> args = new HashMap<>();
                args.put("maxbatch", maxbatch);
                // Narrowed because consume1 reads interval as an int; values above
                // Integer.MAX_VALUE wrap around.
                args.put("interval", (int)interval);
                args.put("consumerCode", consumerCode);

                // Runs consume1 as a real-time task with jobRank 1, passing the argument map built
                // above.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) ThingConstant.Rs.RS_TASK.call(
                        "realTimeTaskWithArgs",
                        "redis_utils", "consume1",
                        new HashMap<String, Object>() {{ put("jobRank", 1); }},
                        args);

                consumers.add(new Tuple<>(consumerCode, consumer));
                consumerCancelTagMap.put(consumerCode, false);
            } catch (Exception ex) {
                // A failed launch is skipped silently, so the count returned can be smaller than
                // the previous total plus num.
                continue;
            }
        }

        int currentSize = consumers.size();
        logger.info("建模服务-->添加{}个redis缓存消费者，当前总消费者{}个", num, currentSize);

        return currentSize;
    }

    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }

        for (int i = 0; i < num; i++) {
            Tuple<Integer, CompletableFuture<Object>> consumer = consumers.poll();

            if (consumer != null) {
                consumer.getItem2().cancel(true);

                // The flag makes the consume loop return at its next check, which does not depend
                // on how the task runner handles the cancelled future.
                consumerCancelTagMap.put(consumer.getItem1(), true);

                consumer = null;
            }
        }

        int currentSize = consumers.size();
        logger.info("建模服务-->移除{}个redis缓存消费者，当前总消费者{}个", num, currentSize);

        return currentSize;
    }

    private void consumeRedisQueue(RecordSet rs, int maxbatch) {
        try {
            int k = 0;
            Map<String, Map<String, Map<String, Object>>> maps = new HashMap<>();
            Map<String, Map<String, Map<String, Object>>> map;

            for (k = 0; k < maxbatch; k++) {
                if (MapUtils.isEmpty((map = write_hash_queue.poll()))) {
                    break;
                }

                for (Map.Entry<String, Map<String, Map<String, Object>>> kv : map.entrySet()) {
                    String key = kv.getKey();
                    Map<String, Map<String, Object>> value = kv.getValue();

                    maps.merge(key, value, (v1, v2) -> { v1.putAll(v2); return v1; });
                }
            }

            if (MapUtils.isNotEmpty(maps)) {
                long t = System.currentTimeMillis();
                int i = 0;

                Map<String, Map<String, String>> hashes = new HashMap<>();
                String key;
                Map<String, String> hash;
                for (Map.Entry<String, Map<String, Map<String, Object>>> entry : maps.entrySet()) {
                    String entity_id = entry.getKey();
                    key = ThingConstant.getTagValueKey(entity_id);

                    if (hashes.containsKey(key)) {
                        hash = hashes.get(key);
                    } else {
                        hash = new HashMap<>();
                    }

                    for (Map.Entry<String, Map<String, Object>> entry1 : entry.getValue().entrySet()) {
                        String property_id = entry1.getKey();
                        Map<String, Object> v = entry1.getValue();

                        String field = ThingConstant.getTagValueField(entity_id, property_id);
                        hash.put(field, JSONHelper.toJSONString(v));
                    }

                    hashes.put(key, hash);
                    i += hash.size();
                }

                logger.info("redis缓存，开始处理测点数量：{}；实际缓存数量：{}，花费毫秒数：{}", k, i, System.currentTimeMillis() - t);

                rs.call("hmsetAll", hashes);

                logger.info("redis缓存，共处理测点数量：{}；实际缓存数量：{}，花费毫秒数：{}", k, i, System.currentTimeMillis() - t);
            }
        } catch (Exception ex) {
            logger.error("数据redis缓存发生异常：{}", ex.toString());
        }
    }

    /**
     * Polls up to maxbatch elements and stops at the first null or empty one, then writes all of
     * them with one hmsetAll call. Fields are grouped under the Redis key derived from each
     * entity, and a later value for the same field overwrites an earlier one. For example, three
     * polled items where two share an entity and property give k=3 and i=2.
     */
    private void consumeRedisQueueV1(RecordSet rs, int maxbatch) {
        try {
            Map<String, Map<String, String>> hashes = new HashMap<>();
            Map<String, Map<String, Map<String, Object>>> map;
            int k = 0, i = 0;
            long t = System.currentTimeMillis();

            for (k = 0; k < maxbatch; k++) {
                if (MapUtils.isEmpty((map = write_hash_queue.poll())))
                    break;

                for (Map.Entry<String, Map<String, Map<String, Object>>> kv : map.entrySet()) {
                    String entity_id = kv.getKey();
                    Map<String, Map<String, Object>> value = kv.getValue();

                    String key = ThingConstant.getTagValueKeyByCache(entity_id);
                    // The default map is not stored by getOrDefault, so the put at the end of this
                    // entity's loop is what adds a new hash to hashes.
                    Map<String, String> hash = hashes.getOrDefault(key, new HashMap<>());

                    for (Map.Entry<String, Map<String, Object>> entry : value.entrySet()) {
                        String property_id = entry.getKey();
                        Map<String, Object> v = entry.getValue();

                        String field = ThingConstant.getTagValueField(entity_id, property_id);

                        // i counts distinct fields only, so repeated updates to one property are
                        // logged once.
                        if (!hash.containsKey(field)) {
                            ++i;
                        }

                        hash.put(field, objectMapper.writeValueAsString(v));
                    }

                    hashes.put(key, hash);
                }
            }

            if (MapUtils.isNotEmpty(hashes)) {
                logger.info("consumeRedisQueueV1->redis缓存，开始处理测点数量：{}；实际缓存数量：{}，花费毫秒数：{}", k, i, System.currentTimeMillis() - t);

                rs.call("hmsetAll", hashes);

                logger.info("consumeRedisQueueV1->redis缓存，共处理测点数量：{}；实际缓存数量：{}，花费毫秒数：{}", k, i, System.currentTimeMillis() - t);
            }
        } catch (Exception ex) {
            logger.error("consumeRedisQueueV1->数据redis缓存发生异常：{}", ex.toString());
        }
    }
}
