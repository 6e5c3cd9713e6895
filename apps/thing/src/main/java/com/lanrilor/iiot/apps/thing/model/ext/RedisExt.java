/*
 * Buffers property values per entity in a static in-memory queue and drains them in batches into
 * Redis hashes sharded by entity id. Online-state changes also go to the entity_status hash, the
 * iiot_thing_entity table and the factory entities the device is deployed under. Producers call
 * putToHashQueue, and addConsumer starts asynchronous consume loops that share the queue.
 * cancelConsume raises the shared stop flag so the loops drain and exit. The factory-entity logic
 * reads and updates FactoryEntityDeploy's static deployMap and onlineFactoryIds.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.iiot.apps.thing.common.CustomSqlUtils;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.model.main.FactoryEntityDeploy;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "redis_utils",
        parent = "redis_utils",
        type = SDK.Model.ModelType.Data,
        description = "扩展redis，新增写入消费缓冲区"
)
public class RedisExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(RedisExt.class);
    /**
     * Static and shared by every instance and consumer loop. cancelConsume sets it, after which
     * addConsumer refuses new consumers until a consume call resets it to false.
     */
    private static Boolean isStop = false;

    /**
     * Each element is a one-entry map entity_id -> property_id -> value map, as built by
     * putToHashQueue.
     */
    private static final ConcurrentLinkedQueue<Map<String, Map<String, Map<String, Object>>>> write_hash_queue = new ConcurrentLinkedQueue<>();
    /**
     * Futures returned by callAsync in addConsumer; removeConsumer takes them back in insertion
     * order.
     */
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    @SDK.MethodService(
            name = "getQueueSize",
            description = "获取队列长度",
            auth = "getQueueSize"
    )
    public int getQueueSize(RecordSet rs) {
        return write_hash_queue.size();
    }

    public void putToHashQueue(RecordSet rs, String entity_id, final String property_id, final Map<String, Object> tagValue) {
        // Queues a single property value; nesting it by entity lets consumeRedisQueue merge many
        // such items per entity.
        write_hash_queue.offer(new HashMap<String, Map<String, Map<String, Object>>>() {
            {
                put(entity_id, new HashMap<String, Map<String, Object>>() {
                    {
                        put(property_id, tagValue);
                    }
                });
            }
        });
    }

    /**
     * Each pass writes one batch, then keeps writing batches without sleeping while more than half
     * a batch is queued, then sleeps interval ms. With maxbatch 100 it keeps looping while size >
     * 50; with maxbatch 1 the threshold is 0, so it drains fully.
     */
    public void consume(RecordSet rs, int maxbatch, long interval) {
        // Resetting the shared flag here also re-enables addConsumer for all callers.
        isStop = false;
        while (!isStop) {
            try {
                do {
                    consumeRedisQueue(rs, maxbatch);
                    Thread.sleep(0);
                } while (write_hash_queue.size() > maxbatch / 2);
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
                // Interruption leaves the loop with isStop still false, so the final drain below
                // is skipped unless cancelConsume has also run.
                logger.info("设备服务-->缓存消费任务已取消");
                break;
            }
        }

        // once stopped, write out whatever is still queued before exiting
        while (isStop && !write_hash_queue.isEmpty()) {
            consumeRedisQueue(rs, maxbatch);
        }
    }

    /**
     * Checks once per second for up to ten seconds for running loops to empty the queue, then
     * returns.
     */
    public void cancelConsume(RecordSet rs) throws InterruptedException {
        isStop = true;

        if (write_hash_queue.isEmpty()) {
            return;
        }
        for (int second = 0; second < 10; second++) {
            if (write_hash_queue.isEmpty()) {
                return;
            }
            Thread.sleep(1000);
        }
        // Anything still queued after about ten seconds is discarded and never written to Redis.
        write_hash_queue.clear();
    }

    @SDK.MethodService(
            name = "addConsumer",
            description = "添加消费者",
            auth = "addConsumer"
    )
    public int addConsumer(RecordSet rs, int maxbatch, long interval, int num) {
        if (isStop) {
            throw new UserException("接入服务-->消费服务已停止，无法添加消费者");
        }
        // Negative arguments return 0 instead of the consumer count; num of 0 just returns the
        // current count.
        if (maxbatch < 0 || interval < 0 || num < 0) {
            return 0;
        }
        for (int i = 0; i < num; i++) {
            try {
                // Each call starts a separate consume loop over the same static queue; a failure
                // to start is swallowed, so the returned size counts only successful starts.
                CompletableFuture<Object> consumer = rs.callAsync("consume", maxbatch, interval);
                consumers.add(consumer);
            } catch (Exception ignored) {

            }
        }
        // Counts every tracked future, including ones whose loop may already have finished.
        return consumers.size();
    }

    @SDK.MethodService(
            name = "removeConsumer",
            description = "移除消费者",
            auth = "removeConsumer"
    )
    public int removeConsumer(RecordSet rs, int num) {
        // -1 signals a negative request; num above the tracked count just empties the list.
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                // Only the future is cancelled here; the shown code keeps no other handle on the
                // running consume loop.
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }

    /**
     * Takes up to maxbatch queued items, merges them per entity, writes one shard map to Redis,
     * then records online/offline changes. Errors are logged and the polled items are not
     * re-queued.
     */
    private void consumeRedisQueue(RecordSet rs, int maxbatch) {
        try {
            Map<String, Map<String, Map<String, Object>>> maps = new HashMap<>();
            int k;
            for (k = 0; k < maxbatch; k++) {
                Map<String, Map<String, Map<String, Object>>> map = write_hash_queue.poll();
                // A null poll means the queue is drained, ending the batch early; k then holds the
                // number of items taken.
                if (MapUtils.isEmpty(map)) {
                    break;
                }

                for (Map.Entry<String, Map<String, Map<String, Object>>> kv : map.entrySet()) {
                    String key = kv.getKey();
                    Map<String, Map<String, Object>> value = kv.getValue();

                    // Later values overwrite earlier ones for the same property. Queued
                    // {e1:{p1:a}}, {e1:{p2:b}}, {e1:{p1:c}} merge to {e1:{p1:c, p2:b}}, so only
                    // the newest value per property is written.
                    maps.merge(key, value,
                            (v1, v2) -> {
                                v1.putAll(v2);
                                return v1;
                            }
                    );
                }
            }

            if (MapUtils.isNotEmpty(maps)) {
                long t = System.currentTimeMillis();
                int i = 0;
                Map<String, Map<String, String>> hashes = new HashMap<>();
                Map<String, String> entityStatus = new HashMap<>();
                Set<String> onlineEntityIds = new HashSet<>();
                Set<String> offlineEntityIds = new HashSet<>();

                for (Map.Entry<String, Map<String, Map<String, Object>>> entry : maps.entrySet()) {
                    String entity_id = entry.getKey();
                    // Spreads entities over 1000 shard hashes; abs after the remainder keeps the
                    // suffix in 0..999, e.g. hashCode -1234 gives -234, then 234. Fields inside
                    // are named entity_property.
                    String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(entity_id.hashCode() % 1000));
                    Map<String, String> hash = null;
                    // Entities that land in the same shard share one field map, so one hmsetAll
                    // call writes them all.
                    if (hashes.containsKey(key)) {
                        hash = hashes.get(key);
                    } else {
                        hash = new HashMap<>();
                    }
                    for (Map.Entry<String, Map<String, Object>> entry1 : entry.getValue().entrySet()) {
                        String property_id = entry1.getKey();
                        Map<String, Object> v = entry1.getValue();
                        String field = String.format("%s_%s", entity_id, property_id);
                        hash.put(field, JSONHelper.toJSONString(v));
                        // Only the string "1" counts as online; any other value, including null,
                        // marks the entity "2".
                        if ("sie_online".equals(property_id)) {
                            if ("1".equals(v.get("value"))) {
                                entityStatus.put(entity_id, "1");
                                onlineEntityIds.add(entity_id);
                            } else {
                                entityStatus.put(entity_id, "2");
                                offlineEntityIds.add(entity_id);
                            }
                            // Runs per online-state property, before this batch's own Redis and
                            // SQL writes, and does its own writes for the affected factory
                            // entities.
                            dealFactoryEntity(rs, entity_id, (String) v.get("value"));
                        }
                    }
                    hashes.put(key, hash);
                    i += hash.size();
                }
                // One call writes every shard hash of the batch.
                rs.call("hmsetAll", hashes);
                if (MapUtils.isNotEmpty(entityStatus)) {
                    rs.call("hmset", "iiot:data:entity_status", entityStatus);
                }
                if (onlineEntityIds.size() > 0) {
                    // The generated SQL only touches rows whose sie_online differs from the new
                    // status.
                    String onlineSql = getUpdateSieOnlineSql(rs, "1", onlineEntityIds);
                    CustomSqlUtils.execute(rs, onlineSql);
                }
                if (offlineEntityIds.size() > 0) {
                    String offlineSql = getUpdateSieOnlineSql(rs, "2", offlineEntityIds);
                    CustomSqlUtils.execute(rs, offlineSql);
                }

                logger.info("redis缓存，共处理测点数量：{}；实际缓存数量：{}，花费毫秒数：{}", k, i, System.currentTimeMillis() - t);
            }
        } catch (Exception ex) {
            logger.error("数据redis缓存发生异常：{}", ex.toString());
        }
    }

    /**
     * Finds the factory entities whose deployed set contains this device. Going online marks them
     * and all their parents online unconditionally. Going offline marks such a factory offline
     * only if it is recorded online, none of its other deployed entities is online in the table,
     * and none of its child factory entities is in onlineFactoryIds.
     */
    private void dealFactoryEntity(RecordSet rs, String entity_id, String onlineValue) {
        try {
            // Scans the whole deployMap; a device deployed under several factory entities yields
            // all of them.
            List<String> factoryEntityIds = FactoryEntityDeploy.deployMap.entrySet().stream().filter(entry -> entry.getValue().contains(entity_id)).map(Map.Entry::getKey).collect(Collectors.toList());
            if (factoryEntityIds.isEmpty()) {
                return;
            }
            Map<String, Map<String, String>> hashes = new HashMap<>();
            Map<String, String> entityStatus = new HashMap<>();
            Set<String> onlineEntityIds = new HashSet<>();
            Set<String> offlineEntityIds = new HashSet<>();
            long ts = System.currentTimeMillis();
            Map<String, Object> valueMap = new HashMap<>();
            valueMap.put("qs", "good");
            valueMap.put("cloud_ts", ts);
            valueMap.put("ts", ts);
            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
            Set<String> checkOfflineFactoryIds = new LinkedHashSet<>();
            // This set gets factoryEntityIds added into it on the online path, so the call must
            // return a mutable set.
            Set<String> parentFactoryEntityIds = (Set<String>) entityRs.call("getParentFactoryEntityIds", factoryEntityIds);

            if ("1".equals(onlineValue)) {
                valueMap.put("value", "1");
                valueMap.put("old_value", "2");
                parentFactoryEntityIds.addAll(factoryEntityIds);
                for (String factoryEntityId : parentFactoryEntityIds) {
                    String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(factoryEntityId.hashCode() % 1000));
                    Map<String, String> hash = hashes.getOrDefault(key, new HashMap<>());
                    String field = String.format("%s_%s", factoryEntityId, "sie_online");
                    hash.put(field, JSONHelper.toJSONString(valueMap));
                    hashes.put(key, hash);
                    entityStatus.put(factoryEntityId, "1");
                    onlineEntityIds.add(factoryEntityId);
                    // Recording the factory here lets the offline path later skip factories never
                    // marked online.
                    FactoryEntityDeploy.onlineFactoryIds.add(factoryEntityId);
                    writeTagValue(rs, factoryEntityId, "1");
                }
            } else {
                valueMap.put("value", "2");
                valueMap.put("old_value", "1");
                // Direct factories come first, then parents, without duplicates. Order matters
                // because the child check below reads onlineFactoryIds, which this loop updates: a
                // direct factory removed first lets its parent see that child as offline.
                checkOfflineFactoryIds.addAll(factoryEntityIds);
                checkOfflineFactoryIds.addAll(parentFactoryEntityIds);
                for (String checkOfflineFactoryId : checkOfflineFactoryIds) {
                    // Factories not recorded online are already offline, so nothing is written for
                    // them.
                    if (!FactoryEntityDeploy.onlineFactoryIds.contains(checkOfflineFactoryId)) {
                        continue;
                    }
                    Set<String> deployEntityIds = FactoryEntityDeploy.deployMap.get(checkOfflineFactoryId);
                    // a factory entity with no devices of its own (only child factory entities) has none
                    Set<String> checkEntityIds = deployEntityIds == null ? new HashSet<>() : new HashSet<>(deployEntityIds);
                    // The device going offline is excluded because its table row may still read
                    // "1"; consumeRedisQueue updates the table only after this method returns.
                    checkEntityIds.remove(entity_id);
                    boolean haveOnline = false;
                    if (!checkEntityIds.isEmpty()) {
                        // Asks for at most one id, only to test whether any other deployed entity
                        // is online.
                        List<Map<String, Object>> onlineDeployEntityMapList = entityRs.search(Filter.AND(Filter.in("id", checkEntityIds), Filter.equal("sie_online", "1")), Arrays.asList("id"), 1, 0, "");
                        if (!onlineDeployEntityMapList.isEmpty()) {
                            haveOnline = true;
                        }
                    }
                    // The labelled block lets the first online child factory end the scan.
                    checkChildren:
                    {
                        if (!haveOnline) {
                            Set<String> childFactoryEntityIds = (Set<String>) entityRs.call("getChildFactoryEntityIds", checkOfflineFactoryId);
                            if (childFactoryEntityIds != null && !childFactoryEntityIds.isEmpty()) {
                                for (String childFactoryEntityId : childFactoryEntityIds) {
                                    if (FactoryEntityDeploy.onlineFactoryIds.contains(childFactoryEntityId)) {
                                        haveOnline = true;
                                        break checkChildren;
                                    }
                                }
                            }
                        }
                    }
                    if (!haveOnline) {
                        String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(checkOfflineFactoryId.hashCode() % 1000));
                        Map<String, String> hash = hashes.getOrDefault(key, new HashMap<>());
                        String field = String.format("%s_%s", checkOfflineFactoryId, "sie_online");
                        hash.put(field, JSONHelper.toJSONString(valueMap));
                        hashes.put(key, hash);
                        entityStatus.put(checkOfflineFactoryId, "2");
                        offlineEntityIds.add(checkOfflineFactoryId);
                        FactoryEntityDeploy.onlineFactoryIds.remove(checkOfflineFactoryId);
                        writeTagValue(rs, checkOfflineFactoryId, "2");
                    }
                }
            }
            // Called even when no factory changed state and the map is empty.
            rs.call("hmsetAll", hashes);
            if (!entityStatus.isEmpty()) {
                rs.call("hmset", "iiot:data:entity_status", entityStatus);
            }
            if (!onlineEntityIds.isEmpty()) {
                String onlineSql = getUpdateSieOnlineSql(rs, "1", onlineEntityIds);
                CustomSqlUtils.execute(rs, onlineSql);
            }
            if (!offlineEntityIds.isEmpty()) {
                String offlineSql = getUpdateSieOnlineSql(rs, "2", offlineEntityIds);
                CustomSqlUtils.execute(rs, offlineSql);
            }
        } catch (Exception e) {
            logger.error("设备服务-->工厂实体在线状态更新失败：" + e);
        }
    }


    /**
     * Resolves the entity's model id and model, then writes the new online value with the current
     * time as both timestamps and quality "good". Lookup failures log and return; other errors are
     * logged without the exception.
     */
    private void writeTagValue(RecordSet rs, String factoryEntityId, final String online_status) {
        try {
            final String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", factoryEntityId);
            if (StringUtils.isBlank(modelId)) {
                logger.error("设备服务-->找不到实体{}的模型ID", factoryEntityId);
                return;
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                logger.error("设备服务-->找不到模型信息：{}, 当前entityId: {}", modelId, factoryEntityId);
                return;
            }
            // 更新测点状态表
            long ts = System.currentTimeMillis();
            rs.getMeta().get("iiot_thing_entity_tagvalue").call("writeValue",
                    modelMeta.getProperty("在线状态"),     // 模型属性
                    factoryEntityId,
                    "sie_online",
                    online_status,           // 当前值
                    ts,
                    ts,
                    "good"
            );
        } catch (Exception e) {
            logger.error("设备服务-->工厂实体更新在线状态失败：factoryEntityId:{}," +
                    "online_status:{}", factoryEntityId, online_status);
        }
    }

    private String getUpdateSieOnlineSql(RecordSet rs, String onlineStatus, Set<String> entityIds) {
        // 转义单引号，避免实体id破坏SQL语句
        List<String> entityIdsStr = entityIds.stream().map(entityId -> "'" + entityId.replace("'", "''") + "'").collect(Collectors.toList());
        String msg = "...........................................................在线状态修改为" + onlineStatus + "实体id:" + entityIds.toString();
        logger.info(msg);
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        KeyLogUtils.info(logRs,msg);
        // Builds an IN list from the quoted ids, e.g. {a, O'b} gives 'a','O''b'. onlineStatus is
        // inserted unquoted-escaped and is only "1" or "2" from the callers shown. The message
        // above also goes to the iiot_log_loki record set via KeyLogUtils.
        return String.format("update iiot_thing_entity set sie_online = '%s' where id in (%s) and sie_online != '%s'", onlineStatus, String.join(",",entityIdsStr), onlineStatus);
    }
}
