/*
 * Buffers time-series tag values in four in-memory queues, split by value type (double, integer,
 * boolean, string), and drains them into a configurable store model through batch inserts.
 * storeTagValue, storeAllTags and storeTagsByCycle feed the queues. Consumer tasks started by
 * addConsumer run consume1/consume, which pull batches and pass them to batchInsertData. Failed
 * batches are written to restore files, which makeupData later replays through the store's
 * restoreData call, or to error files that nothing here reads back. cancelConsume raises the
 * shared stop flag and writes everything still queued to restore files, so calling it before
 * shutdown keeps buffered values.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.thing.common.FileRedisUtil;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.UniqueIdGenerator;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.common.datacache.TagValueCache;
import com.lanrilor.iiot.apps.thing.common.message.Entity2;
import com.lanrilor.iiot.apps.thing.common.message.Message2;
import com.lanrilor.iiot.apps.thing.model.main.TagValue;
import com.lanrilor.iiot.apps.thing.model.processor.DataReportProcessor;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时数据库操作微服务。
 */
@SDK.Model(name = "time_series_store", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "时序数据存储操作")
public class StoreExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(StoreExt.class);
    /**
     * Declared volatile so that a stop raised by cancelConsume on one thread is seen by the loops
     * running on other threads without further locking.
     */
    private static volatile Boolean isStop = false;
    /**
     * Becomes false when a batch insert throws or reports a disconnect, and true after a success,
     * timeout, 401 or unknown error result. While it is false, makeupData pings the store before
     * each replay pass and skips the replay until a ping succeeds. Because it starts false, the
     * first makeupData pass always pings.
     */
    private static Boolean isStoreChannelOpen = false;
    /**
     * Each write queue holds maps built by changeToStoreMap, with a "tags" entry and a "fields"
     * entry. storeTagValue picks the queue from the runtime type of the value.
     */
    private static final ConcurrentLinkedQueue<Map<String, Object>> write_queue_double = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Map<String, Object>> write_queue_integer = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Map<String, Object>> write_queue_boolean = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Map<String, Object>> write_queue_string = new ConcurrentLinkedQueue<>();
    /**
     * Each entry pairs a consumer code from UniqueIdGenerator with the future returned when the
     * consume task was scheduled. removeConsumer polls from the head, so the oldest consumers are
     * removed first.
     */
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers_double = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers_integer = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers_boolean = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers_string = new ConcurrentLinkedQueue<>();
    /**
     * Maps each live consumer code to its cancel flag. addConsumer puts false, removeConsumer puts
     * true, and consume removes the entry when it sees true and exits.
     */
    private static final ConcurrentHashMap<Integer, Boolean> consumerCancelTagMap = new ConcurrentHashMap<>();

    /**
     * Any dataType other than the four names, including an empty one, returns the combined length
     * of all four write queues.
     */
    @SDK.MethodService(name = "getQueueSize", description = "获取队列长度", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs, String dataType) {
        switch (dataType) {
            case "Double":
                return write_queue_double.size();
            case "Integer":
                return write_queue_integer.size();
            case "String":
                return write_queue_string.size();
            case "Boolean":
                return write_queue_boolean.size();
            default:
                // Sums the four sizes at slightly different moments, so under concurrent offers
                // and polls the total is approximate.
                return write_queue_double.size() +
                        write_queue_integer.size() +
                        write_queue_string.size() +
                        write_queue_boolean.size();
        }
    }

    /**
     * Unlike getQueueSize, an unknown dataType yields 0 rather than a total.
     */
    @SDK.MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs, String dataType) {
        switch (dataType) {
            case "Double":
                return consumers_double.size();
            case "Integer":
                return consumers_integer.size();
            case "String":
                return consumers_string.size();
            case "Boolean":
                return consumers_boolean.size();
            default:
                return 0;
        }
    }

    /**
     * 存储一个测点
     */
    public void storeTagValue(RecordSet rs, Long ts, Long cloud_ts, String entity_id, String property_id, Long basic_ts, String qs, Object value) {
        // Null values are dropped before a map is built. Double, Float and BigDecimal share the
        // double queue, and Integer and Long share the integer queue. Any other type is logged and
        // not stored.
        if (value == null) {
            return;
        }
        Map<String, Object> dataMap = changeToStoreMap(rs, ts, cloud_ts, entity_id, property_id, basic_ts, qs, value);
        // 将数据存入消息队列
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            write_queue_double.offer(dataMap);
        } else if (value instanceof Integer || value instanceof Long) {
            write_queue_integer.offer(dataMap);
        } else if (value instanceof Boolean) {
            write_queue_boolean.offer(dataMap);
        } else if (value instanceof String) {
            write_queue_string.offer(dataMap);
        } else {
            logger.error("建模服务-->不支持的数据类型[实体ID：{}，属性ID：{}，数据类型：{}]", entity_id, property_id, value.getClass().getSimpleName());
        }
    }

    /**
     * 转化为入库数据
     */
    public Map<String, Object> changeToStoreMap(RecordSet rs, Long ts, Long cloud_ts, String entity_id, String property_id, Long basic_ts, String qs, Object value) {
        Map<String, String> tagMap = new HashMap<>(1);
        // The store tag key joins entity and property ids with an underscore, so entity "e1" and
        // property "p1" become "e1_p1".
        String customPropertyId = entity_id + "_" + property_id;
        tagMap.put("custom_property_id", customPropertyId);

        // A missing or zero basic_ts falls back to ts. The "time" field, which getValidValuesList
        // later reads for expiry checks, is therefore never null unless ts is null too.
        if (basic_ts == null || basic_ts == 0L) {
            basic_ts = ts;
        }
        Map<String, Object> valueMap = new HashMap<>(5);
        valueMap.put("ts", ts);
        valueMap.put("cloud_ts", cloud_ts);
        valueMap.put("time", basic_ts);
        valueMap.put("qs", qs);
        valueMap.put("current_value", value);

        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("tags", tagMap);
        dataMap.put("fields", valueMap);
        return dataMap;
    }

    /**
     * 存储所有测点
     */
    public void storeAllTags(RecordSet rs, String entity_id, Long basicTs) {
        // 已有测点只更新，不增加测点
        String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
        // The model id is resolved through the iiot_thing_entity model. Without it, the per-model
        // property list in CacheManager.StoreConfig_Four cannot be found.
        if (StringUtils.isBlank(model_id)) {
            logger.error("建模服务-->找不到设备{}的模型{}", entity_id, model_id);
            return;
        }
        // A null or zero basicTs stops the method before any tag is touched, because the value is
        // used as every timestamp written below.
        if (null == basicTs || 0L == basicTs) {
            return;
        }
        // Only properties listed for the model in StoreConfig_Four are handled. Tags that do not
        // exist yet are skipped, not created.
        if (CacheManager.StoreConfig_Four.containsKey(model_id)) {
            for (String pid : CacheManager.StoreConfig_Four.get(model_id)) {
                try {
                    // Each tag is handled inside its own try block, so one failing property is
                    // logged and the rest are still stored.
                    RecordSet tagValue = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", entity_id, pid);
                    if (tagValue == null || !tagValue.any()) {
                        continue;
                    }
                    // The id passed on to storeTagValue is the tag's own custom_property_id field,
                    // not the loop's pid.
                    String property_id = tagValue.getStr("custom_property_id");
                    String qs = tagValue.getStr("qs");
                    Object value = tagValue.get("value");
                    if (value == null) {
                        continue;
                    }
                    // The map is built before tagValue.update runs. old_basic_ts therefore
                    // captures the tag's previous basic_ts, while value, old_value and all three
                    // timestamps are set to the current value and basicTs.
                    HashMap<String, Object> updateValues = new HashMap<String, Object>() {{
                        put("old_value", value);
                        put("value", value);
                        put("ts", basicTs);
                        put("cloud_ts", basicTs);
                        put("basic_ts", basicTs);
                        put("old_basic_ts", tagValue.getLong("basic_ts"));
                    }};
                    // The same map is applied to the tag record and handed to the Redis hash
                    // queue, so both hold identical values.
                    tagValue.update(updateValues);
                    // 放入入库队列
                    ThingConstant.Rs.RS_REDIS.call("putToHashQueue", entity_id, pid, updateValues);
                    // The call goes through rs.call rather than a direct call, so the framework
                    // dispatches it as the storeTagValue service. ts, cloud_ts and basic_ts are
                    // all basicTs.
                    rs.call("storeTagValue", basicTs, basicTs, entity_id, property_id, basicTs, qs, value);
                } catch (Exception ex) {
                    logger.error("建模服务-->storeAllTags存储数据异常", ex);
                }
            }
        }
    }

    /**
     * 按周期存储测点
     */
    public void storeTagsByCycle(RecordSet rs, long interval) {
        // Clearing the flag when the loop starts also lifts a stop that was set earlier for the
        // other loops sharing it.
        isStop = false;
        while (!isStop) {
            try {
                // The sleep comes first, so the first pass runs one interval after start, and an
                // empty id set simply waits for the next interval.
                Thread.sleep(interval);
                // The ids are tag record ids registered for cycle-save mode. Each pass reads the
                // live set and does not copy it.
                ConcurrentSkipListSet<String> ids = TagValueCache.cycleSaveModeTagValueList;
                if (ids.isEmpty()) {
                    continue;
                }
                RecordSet entities = rs.getMeta().get("iiot_thing_entity");
                for (String id : ids) {
                    try {
                        RecordSet tagValue = ThingConstant.Rs.RS_TAG.browse(new String[]{id});
                        Long last_save_ts = tagValue.getLong("last_save_ts");
                        Long basic_ts = tagValue.getLong("basic_ts");
                        // A tag with no basic_ts has never received data, so it has nothing to
                        // store yet.
                        if (null == basic_ts || 0L == basic_ts) {
                            continue;
                        }
                        String entity_id = tagValue.getStr("entity_id");
                        if (StringUtils.isBlank(entity_id)) {
                            continue;
                        }
                        String model_id = (String) entities.call("getModelId", entity_id);
                        String property_id = tagValue.getStr("custom_property_id");
                        // cycle_save_second is read from the property metadata on the next line. A
                        // missing or non-numeric value makes parseLong throw, which the per-id
                        // catch logs.
                        PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, model_id, property_id);
                        if (propertyMeta == null) {
                            continue;
                        }
                        // 缓存保存周期
                        long cycle_save_second = Long.parseLong(propertyMeta.getAttrAsStr("cycle_save_second"));
                        // The entity's sie_last_report_time tag decides whether the device counts
                        // as online. When that tag is absent, nothing is stored for the id.
                        RecordSet lastReportTimeTag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", entity_id, "sie_last_report_time");
                        if (null != lastReportTimeTag && lastReportTimeTag.any()) {
                            // get("ts", 0L) defaults to 0 when the tag has no ts. In that case any
                            // basic_ts greater than twice the cycle in milliseconds counts as
                            // offline.
                            Long lastReportTime = (Long) lastReportTimeTag.get("ts", 0L);
                            // Worked example with cycle_save_second 60 and lastReportTime
                            // 1,000,000 ms: the online bound is 1,120,000, so basic_ts 1,100,000
                            // passes. The inner test then stores when last_save_ts is null, or
                            // when the integer seconds between basic_ts and last_save_ts exceed
                            // the cycle. A gap of 61,000 ms gives 61 and stores; 60,999 ms gives
                            // 60 and does not. When the cycle is 0 or less, only the first save
                            // happens.
                            if (!(basic_ts > (lastReportTime + cycle_save_second * 2 * 1000))) {//如果数据最后一次上报事件还在2个缓存保存周期内，认为设备还在线
                                // 从未存储过，或距上次存储已超过存储周期
                                if (last_save_ts == null
                                        || (cycle_save_second > 0 && (basic_ts - last_save_ts) / 1000 > cycle_save_second)) {
                                    // 入库时，使用采集时间，而不是入库当前时间。
                                    Long ts = tagValue.getLong("ts");
                                    // The stored times come from the tag's collection values, and
                                    // last_save_ts is then set to basic_ts, not the wall clock.
                                    // The next cycle is therefore measured in the device's time
                                    // base.
                                    Long cloud_ts = tagValue.getLong("cloud_ts");
                                    String qs = tagValue.getStr("qs");
                                    Object value = tagValue.get("value");
                                    rs.call("storeTagValue", ts, cloud_ts, entity_id, property_id, basic_ts, qs, value);
                                    // 记录上次存储时间
                                    tagValue.set("last_save_ts", basic_ts);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("建模服务-->周期存储发生异常：测点的id:{}", id, e);
                    }
                }
            } catch (Exception e) {
                logger.error("建模服务-->周期存储发生异常：", e);
            }
        }
    }

    /**
     * The stop flag is raised before the queues are drained so that consumers stop taking batches
     * while the remaining entries are written out. The flag is only read between batches, so a
     * batch already taken may still be inserted.
     */
    public void cancelConsume(RecordSet rs) {
        // 通知消费者停止存储
        isStop = true;
        // 未入库的测点存入恢复缓存
        saveQueueToRestoreFile(rs, write_queue_double, "device_tag_value_double");
        saveQueueToRestoreFile(rs, write_queue_string, "device_tag_value_string");
        saveQueueToRestoreFile(rs, write_queue_boolean, "device_tag_value_boolean");
        saveQueueToRestoreFile(rs, write_queue_integer, "device_tag_value_int");
    }

    /**
     * Drains one queue into restore files named for the given measurement, which makeupData later
     * replays by that measurement name.
     */
    private void saveQueueToRestoreFile(RecordSet rs, ConcurrentLinkedQueue<Map<String, Object>> write_queue, String measurement) {
        if (write_queue.size() <= 0) {
            return;
        }
        String infoMsg = String.format("建模服务-->共计%s个测点未存储完成，存入自动回补文件，表名：%s。", write_queue.size(), measurement);
        logger.info(infoMsg);
        KeyLogUtils.info(ThingConstant.Rs.RS_LOG, infoMsg);
        // Entries are flushed every 50,000. For example, 120,000 queued values produce three files
        // holding 50,000, 50,000 and 20,000 entries.
        List<Map<String, Object>> valuesList = new ArrayList<>(50000);
        while (write_queue.size() > 0) {
            valuesList.add(write_queue.poll());
            if (valuesList.size() == 50000) {
                saveToRestoreFile(rs, valuesList, measurement);
                valuesList.clear();
            }
        }
        if (valuesList.size() > 0) {
            saveToRestoreFile(rs, valuesList, measurement);
        }
    }

    /**
     * Returns the size of the chosen consumer queue after adding, or 0 for negative arguments, a
     * blank or unknown dataType. Once cancelConsume has raised the stop flag it throws instead of
     * scheduling.
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, String dataType, int maxbatch, long interval, int num) {
        if (isStop) {
            throw new AppException("建模服务-->消费服务已停止，无法添加消费者");
        }
        // A num of zero passes this check and adds nothing, so the call just reports the current
        // count.
        if (maxbatch < 0 || interval < 0 || num < 0 || StringUtils.isBlank(dataType)) {
            return 0;
        }
        ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> target;
        switch (dataType) {
            case "Double":
                target = consumers_double;
                break;
            case "Integer":
                target = consumers_integer;
                break;
            case "String":
                target = consumers_string;
                break;
            case "Boolean":
                target = consumers_boolean;
                break;
            default:
                return 0;
        }

        for (int i = 0; i < num; i++) {
            try {
                // The code links the entry in the consumer queue with the cancel flag that consume
                // polls.
                int consumerCode = UniqueIdGenerator.getId();
                // 处理消费存储逻辑
                Map<String, Object> args = new HashMap<>();
                args.put("dataType", dataType);
                args.put("maxbatch", maxbatch);
                // interval is narrowed to int because consume1 casts the argument back with
                // (Integer). A Long in the map would fail that cast.
                args.put("interval", (int) interval);
                args.put("consumerCode", consumerCode);
                // Each consumer is a separate real-time task that runs the consume1 method of
                // time_series_store with rank 1. The returned future is kept so the consumer can
                // be cancelled later.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) ThingConstant.Rs.RS_TASK.call("realTimeTaskWithArgs", "time_series_store", "consume1", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }}, args);
                target.add(new Tuple<>(consumerCode, consumer));
                // The flag is registered after scheduling. Until it appears, consume's lookup
                // defaults to false and the consumer keeps running.
                consumerCancelTagMap.put(consumerCode, false);
            } catch (Exception e) {

            }
        }
        // A consumer whose scheduling throws is not added, so the returned size can be smaller
        // than the previous size plus num.
        int currentSize = target.size();
        logger.info("建模服务-->添加{}个{}类型数据存储消费者，当前总消费者{}个", num, dataType, currentSize);
        return currentSize;
    }

    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, String dataType, int num) {
        // Negative num or blank dataType return -1. An unknown non-blank type returns 0, so the
        // two cases can be told apart.
        if (num < 0 || StringUtils.isBlank(dataType)) {
            return -1;
        }
        ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> target;
        switch (dataType) {
            case "Double":
                target = consumers_double;
                break;
            case "Integer":
                target = consumers_integer;
                break;
            case "String":
                target = consumers_string;
                break;
            case "Boolean":
                target = consumers_boolean;
                break;
            default:
                return 0;
        }
        for (int i = 0; i < num; i++) {
            // When fewer than num consumers exist, poll returns null for the extra rounds and they
            // do nothing.
            Tuple<Integer, CompletableFuture<Object>> consumer = target.poll();
            if (consumer != null) {
                // 将消费者标识放入取消任务队列
                consumer.getItem2().cancel(true);
                // Besides cancelling the future, the true flag is what consume checks at the top
                // of each drain pass, so a running consumer ends at its next pass.
                consumerCancelTagMap.put(consumer.getItem1(), true);
                consumer = null;
            }
        }
        int currentSize = target.size();
        logger.info("建模服务-->移除{}个{}类型数据存储消费者，当前总消费者{}个", num, dataType, currentSize);
        return currentSize;
    }

    /**
     * Unpacks the argument map built by addConsumer. Each value must have the exact boxed type
     * cast here, and an empty or null map does nothing.
     */
    public void consume1(RecordSet rs, Map<String, Object> args) {
        if(MapUtils.isEmpty(args)){
            return;
        }
        String dataType=(String)args.get("dataType");
        int maxbatch=(Integer) args.get("maxbatch");
        int interval=(Integer) args.get("interval");
        int consumerCode=(Integer) args.get("consumerCode");
        consume(rs, dataType, maxbatch, interval, consumerCode);
    }

    /**
     * 消费测点队列   入库
     */
    public void consume(RecordSet rs, String dataType, int maxbatch, long interval, int consumerCode) {
        // isStop is one static flag shared by consume, storeTagsByCycle and makeupData. Starting
        // storeTagsByCycle or makeupData clears a stop that cancelConsume set for all of them; a
        // consumer that starts after a stop exits at once.
        if (isStop) {
            return;
        }
        // Each consumer works on the write queue for its own dataType. An unknown type returns at
        // once.
        ConcurrentLinkedQueue<Map<String, Object>> target;
        switch (dataType) {
            case "Double":
                target = write_queue_double;
                break;
            case "Integer":
                target = write_queue_integer;
                break;
            case "String":
                target = write_queue_string;
                break;
            case "Boolean":
                target = write_queue_boolean;
                break;
            default:
                return;
        }
        // The inner do-while keeps draining while the queue holds more than half a batch. With
        // maxbatch 1000, it loops while more than 500 entries remain and otherwise sleeps interval
        // before checking again.
        while (!isStop) {
            try {
                do {
                    // 查看当前消费者有没有被取消
                    if (MapUtils.getBooleanValue(consumerCancelTagMap, consumerCode, false)) {
                        // 删除消费者标识
                        consumerCancelTagMap.remove(consumerCode);
                        // The flag entry is removed before returning, so consumerCancelTagMap does
                        // not keep codes of finished consumers.
                        return;
                    }
                    // 消费队列入库逻辑
                    consumeStoreQueue(rs, dataType, target, maxbatch);
                    Thread.sleep(0);
                    // 队列长度超过最大批次一半时继续消费，否则等待interval
                } while (target.size() > maxbatch / 2);
                // An interrupt during either sleep ends the consumer through the catch below,
                // without checking the cancel flag.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                logger.info("建模服务-->存储消费任务已取消");
                return;
            }
        }
    }

    /**
     * 消费存储队列数据
     */
    private void consumeStoreQueue(RecordSet rs, String dataType, ConcurrentLinkedQueue<Map<String, Object>> queue, int maxbatch) {
        // All failures, including a missing store model, are logged here, so one bad batch never
        // ends the consume loop.
        try {
            // The store model name is looked up on every batch, so a change to the default store
            // model takes effect without restarting consumers.
            String storeModel = (String) rs.call("getDefault_store_model");
            RecordSet storeRs = rs.getMeta().get(storeModel);
            List<Map<String, Object>> valuesList = new ArrayList<>();
            // Takes up to maxbatch entries, stopping at the first empty poll. A maxbatch of 0
            // takes nothing.
            for (int i = 0; i < maxbatch; i++) {
                Map<String, Object> values = queue.poll();
                if (MapUtils.isEmpty(values)) {
                    break;
                }
                valuesList.add(values);
            }

            if (CollectionUtils.isNotEmpty(valuesList)) {
                String measurement;
                // Integer values go to "device_tag_value_int", while the other three types use
                // their lowercase type name as the suffix.
                switch (dataType) {
                    case "Double":
                        measurement = "device_tag_value_double";
                        break;
                    case "Integer":
                        measurement = "device_tag_value_int";
                        break;
                    case "String":
                        measurement = "device_tag_value_string";
                        break;
                    case "Boolean":
                        measurement = "device_tag_value_boolean";
                        break;
                    default:
                        return;
                }
                batchInsertData(storeRs, measurement, valuesList);
            }
        } catch (Exception e) {
            logger.error("存储任务发生异常：", e);
        }
    }

    /**
     * 批量插入数据
     */
    public void batchInsertData(RecordSet storeRs, String measurement, List<Map<String, Object>> valuesList) {
        // Times the whole insert so the success log can report elapsed milliseconds.
        long t = System.currentTimeMillis();
        String result = "";
        // 测点批量存储
        try {
            // batchInsert2 reports its outcome as a string. "success" is checked exactly, and
            // failures are classified by prefix or substring below.
            result = (String) storeRs.call("batchInsert2", measurement, valuesList);
        } catch (Exception e) {
            logger.error("建模服务-->测点存储调用【batchInsert2】发生异常，存入自动回补文件：", e);
            // A thrown call is treated like a lost connection. The batch goes to a restore file
            // for makeupData, and the channel is marked closed so the next replay pass pings
            // first.
            isStoreChannelOpen = false;
            saveToRestoreFile(storeRs, valuesList, measurement);
            return;
        }
        if ("success".equals(result)) {
            isStoreChannelOpen = true;
            logger.info("建模服务-->测点存储，共存储测点数量({})：{}；花费毫秒数：{}", measurement, valuesList.size(), System.currentTimeMillis() - t);
        } else {
            logger.error("建模服务-->测点存储【测点数量-{}】失败：{}", valuesList.size(), result);
            // 判断什么错误
            if (result.startsWith("timeout")) {
                isStoreChannelOpen = true;
                logger.info("建模服务-->存储服务连接超时，准备重试");
                RetryBatchInsert(storeRs, measurement, valuesList, 3);
            } else if (result.startsWith("disconnect")) {
                // 存入恢复缓存
                isStoreChannelOpen = false;
                // Unlike a timeout, a disconnect closes the channel and is not retried here. The
                // batch waits in a restore file until makeupData finds the store reachable again.
                logger.info("建模服务-->存储服务连接失败，存入自动回补文件");
                saveToRestoreFile(storeRs, valuesList, measurement);
            } else if (result.startsWith("expire")) {
                logger.info("建模服务-->包含过期数据，过滤数据后重试");
                // The retention period in days is fetched so that values already past it can be
                // dropped before the batch is sent again.
                int durationDay = (int) storeRs.call("getRetentionPolicyDayForDatabase", "", "");
                List<Map<String, Object>> validValuesList = getValidValuesList(valuesList, durationDay);
                if (CollectionUtils.isNotEmpty(validValuesList)) {
                    // Only the still-valid values are sent again, through this same method, so the
                    // retry goes through the same classification. When every value has expired,
                    // the batch is dropped.
                    batchInsertData(storeRs, measurement, validValuesList);
                }
            } else if(result.contains("401 (Unauthorized)")){
                // A 401 answer is matched anywhere in the text, not as a prefix, and is retried
                // like a timeout.
                isStoreChannelOpen = true;
                logger.info("建模服务-->存储服务发生401认证异常，准备重试");
                RetryBatchInsert(storeRs, measurement, valuesList, 3);
            }else {
                // 存入异常文件
                isStoreChannelOpen = true;
                // Any other result keeps the channel open and writes the batch together with the
                // result text to an error file.
                logger.info("建模服务-->存储服务发生未知异常，存入异常文件");
                saveToErrorFile(storeRs,valuesList,result,measurement);
            }
        }
    }

    /**
     * Returns true if any of up to times attempts reports "success". An exception ends the retries
     * at once and writes a restore file; exhausted retries write an error file.
     */
    private boolean RetryBatchInsert(RecordSet storeRs, String measurement, List<Map<String, Object>> valuesList, int times) {
        long t = System.currentTimeMillis();
        boolean success = false;
        String result = null;
        int currentTimes = 0;
        // The loop stops on the first success. With times 3, at most three calls are made, and
        // currentTimes ends at the attempt that succeeded.
        while (currentTimes < times && !success) {
            // 测点批量存储
            try {
                result = (String) storeRs.call("batchInsert2", measurement, valuesList);
            } catch (Exception e) {
                // An exception during a retry marks the channel closed and hands the batch to the
                // restore-file path, like the first attempt in batchInsertData.
                logger.error("建模服务-->测点存储调用【batchInsert2】发生异常，存入自动回补文件：", e);
                isStoreChannelOpen = false;
                saveToRestoreFile(storeRs, valuesList, measurement);
                success = false;
                return success;
            }
            success = "success".equals(result);
            currentTimes += 1;
            logger.error("建模服务-->重试测点存储，第{}次重试失败, 详情: {}", currentTimes, result);
        }
        if (success) {
            logger.info("建模服务-->重试测点存储，重试次数: {}, 共存储测点数量({})：{}；花费毫秒数：{}", currentTimes, measurement, valuesList.size(), System.currentTimeMillis() - t);
            return success;
        }
        // 超过重试次数，将数据存入异常文件
        logger.error("建模服务-->重试测点存储失败, 存入异常文件，详情: {}", result);
        // The last result text is stored with the values, so the error file shows why the final
        // attempt failed.
        saveToErrorFile(storeRs, valuesList, result, measurement);
        success = false;
        return success;
    }

    /**
     * 将自动补偿的数据重新存入
     */
    public void makeupData(RecordSet rs, long interval) {
        // Restore-file flags live under "iiot:file:store:" followed by the current service name,
        // or "server" when no name is set.
        String key = StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME) ?
                String.format("iiot:file:store:%s", "server") :
                String.format("iiot:file:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
        // This loop shares the stop flag with the consumers and the cycle store, so starting it
        // lifts an earlier stop for all of them.
        isStop = false;
        String fileFlag = null;
        while (!isStop) {
            try {
                Thread.sleep(interval);
                String storeModel = (String) rs.call("getDefault_store_model");
                RecordSet storeRs = rs.getMeta().get(storeModel);
                // The store is pinged only while the channel is marked closed. An open channel
                // goes straight to replay, and a failed ping waits another interval.
                if (!isStoreChannelOpen) {
                    // 判断存储服务是否可用
                    isStoreChannelOpen = (boolean) storeRs.call("ping");
                    if (!isStoreChannelOpen) {
                        logger.error("建模服务-->存储服务不可用");
                        continue;
                    }
                }
                // 消费缓存文件，补偿规则：先进先出
                boolean isSuccess = false;
                // The inner loop keeps replaying the oldest flagged file while each replay
                // succeeds. A missing flag, a corrupt file or a failed restore sets isSuccess
                // false and ends the pass until the next interval.
                do {
                    fileFlag = (String) ThingConstant.Rs.RS_REDIS.call("zfirst", key);
                    // A continue inside a do-while still evaluates the while condition. Setting
                    // isSuccess to false here is what ends the pass when no flag is left.
                    if (StringUtils.isBlank(fileFlag)) {
                        isSuccess = false;
                        continue;
                    }
                    // StringUtils.split merges adjacent separators and drops empty tokens, so a
                    // flag with an empty segment yields fewer than three parts and is deleted as
                    // malformed.
                    String[] fileFlagArray = StringUtils.split(fileFlag, "|");
                    if (fileFlagArray.length != 3) {
                        isSuccess = false;
                        // 标识长度异常，删除标识
                        logger.error("建模服务-->回补文件标识长度异常，删除标识{}", fileFlag);
                        // The key is rebuilt from the service name before the malformed flag is
                        // removed, so the removal targets the same key the flag was read from.
                        key = StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME) ?
                                String.format("iiot:file:store:%s", "server") :
                                String.format("iiot:file:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
                        ThingConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
                        continue;
                    }
                    // fileFlag格式：表名|文件名|文件键
                    String measurement = fileFlagArray[0];
                    String fileName = fileFlagArray[1];
                    String fileKey = fileFlagArray[2];
                    // 从文件中读取数据
                    String valuesListStr = FileRedisUtil.read(rs, ThingConstant.TEMP_DIR, fileName, fileKey);
                    // An empty file counts as a success, so the pass moves on to the next flag
                    // after its flag and file are removed.
                    if (StringUtils.isBlank(valuesListStr)) {
                        logger.warn("建模服务-->回补内容【{}】为空，删除标识缓存", fileFlag);
                        FileRedisUtil.remove(rs, ThingConstant.TEMP_DIR, measurement, fileName, fileKey);
                        isSuccess = true;
                        continue;
                    }
                    List<Map<String, Object>> valuesList;
                    try {
                        // A file that fastjson cannot parse as a list is removed, and the pass
                        // stops until the next interval.
                        valuesList = JSON.parseObject(valuesListStr, List.class);
                    } catch (Exception ex) {
                        logger.error("建模服务-->文件可能损坏，不是标准的json文件：{}", fileFlag);
                        FileRedisUtil.remove(rs, ThingConstant.TEMP_DIR, measurement, fileName, fileKey);
                        isSuccess = false;
                        continue;
                    }
                    // 数据回补
                    isSuccess = (boolean) storeRs.call("restoreData", measurement, valuesList);
                    // The file and its flag are removed whether or not restoreData succeeded. Only
                    // the log line records a failure.
                    FileRedisUtil.remove(rs, ThingConstant.TEMP_DIR, measurement, fileName, fileKey);
                    if (isSuccess) {
                        logger.info("建模服务-->回补文件【{}】回补成功", fileFlag);
                    } else {
                        logger.error("建模服务-->回补文件【{}】回补失败", fileFlag);
                    }
                } while (isSuccess);
            } catch (Exception ex) {
                // fileFlag holds the last flag read, so the log names the file that was being
                // handled when the exception occurred.
                logger.error("建模服务-->测点存储,存储异常自动补偿发生异常：【{}】{}", fileFlag, ex.toString());
            }
        }
    }

    /**
     * 消息队列恢复缓存数据
     */
    public boolean makeupMessage(RecordSet rs, List<String> messages) {
        // Returns false on any exception, including a missing qs map, and true after all parsed
        // values have been written to restore files.
        try {
            List<Map<String, Object>> doubleValuesList = new ArrayList<>();
            List<Map<String, Object>> stringValuesList = new ArrayList<>();
            List<Map<String, Object>> booleanValuesList = new ArrayList<>();
            List<Map<String, Object>> integerValuesList = new ArrayList<>();
            for (String message : messages) {
                // A message that Jackson cannot map to Message2 is skipped, and the remaining
                // messages are still processed.
                ObjectMapper objectMapper = new ObjectMapper();
                Message2 msg;
                try {
                    msg = objectMapper.readValue(message, Message2.class);
                } catch (JsonProcessingException e) {
                    continue;
                }

                // get child devices
                Set<String> childDeviceIds = (Set<String>) ThingConstant.Rs.RS_ENTITY_INFO.call("getByGateway", msg.reporter);
                // The child device set of the reporting gateway is used by checkEntity to decide
                // whether each entity may be accepted from this reporter.
                for (Entity2 model : msg.data.models) {
                    // 验证实体存不存在，状态正不正常
                    Tuple3<Boolean, ModelMeta, RecordSet> checkEntityResult = DataReportProcessor.checkEntity(msg.reporter, model, childDeviceIds);
                    if (!checkEntityResult.getItem1()) {
                        continue;
                    }
                    String entityId = model.id;
                    ModelMeta modelMeta = checkEntityResult.getItem2();
                    // Each key of ps is a timestamp in string form. That one number is used below
                    // as ts, cloud_ts and basic_ts for every property under it.
                    for (Map.Entry<String, LinkedHashMap<String, Object>> tss : model.ps.entrySet()) {
                        long ts = Long.parseLong(tss.getKey());
                        Map<String, Object> propertyMap = tss.getValue();
                        // The qs map is taken out of the property map before iteration, so it is
                        // not read as a property. This removal changes the message's own map.
                        Map<String, List<String>> qsMap = (Map<String, List<String>>) propertyMap.get("qs");
                        propertyMap.remove("qs");
                        for (Map.Entry<String, Object> property : propertyMap.entrySet()) {
                            String currentPropertyId = property.getKey();
                            // 检查测点是否存在
                            RecordSet currentTag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", entityId, currentPropertyId);
                            // Properties without an existing tag record are logged and skipped, as
                            // in storeAllTags, so no tag is created from replayed messages.
                            if (null == currentTag || !currentTag.any()) {
                                logger.info("建模服务-->找不到测点：{}.{}", entityId, currentPropertyId);
                                continue;
                            }
                            // checkValue returns the verdict in item1 and the checked value in
                            // item2.
                            Tuple4<Boolean, Object, PropertyMeta, String> checkValueResult = TagValue.checkValue(modelMeta, property.getValue(), entityId, currentPropertyId);
                            String qs = "good";
                            // A FALSE verdict drops the property. A TRUE verdict takes the first
                            // qs key whose id list contains the property, for example "bad" when
                            // the "bad" list names it, and keeps "good" when no list does. A null
                            // verdict stores the value with qs "invalid".
                            if (Boolean.FALSE.equals(checkValueResult.getItem1())) {
                                continue;
                            } else if (null != checkValueResult.getItem1()) {
                                // 检查是否为 invalid，nolink， bad
                                for (Map.Entry<String, List<String>> qsEntry : qsMap.entrySet()) {
                                    List<String> pids = qsEntry.getValue();
                                    if (null != pids && pids.contains(currentPropertyId)) {
                                        qs = qsEntry.getKey();
                                        break;
                                    }
                                }
                            } else {
                                qs = "invalid";
                            }

                            Object value = checkValueResult.getItem2();
                            Map<String, Object> valueMap = changeToStoreMap(rs, ts, ts, entityId, currentPropertyId, ts, qs, value);
                            // Only Double, String, Boolean and Integer values are collected here.
                            // Long, Float or BigDecimal values, which storeTagValue would queue,
                            // are not written to any file.
                            if (value instanceof Double) {
                                doubleValuesList.add(valueMap);
                            } else if (value instanceof String) {
                                stringValuesList.add(valueMap);
                            } else if (value instanceof Boolean) {
                                booleanValuesList.add(valueMap);
                            } else if (value instanceof Integer) {
                                integerValuesList.add(valueMap);
                            }
                        }
                    }
                }
            }
            // Recovered values go to restore files, not to the write queues, so they are stored
            // only once makeupData replays them.
            logger.info("建模服务-->更新或重启时的缓存消息回补，存入自动回补文件");
            if (doubleValuesList.size() > 0) {
                saveToRestoreFile(rs, doubleValuesList, "device_tag_value_double");
            }
            if (stringValuesList.size() > 0) {
                saveToRestoreFile(rs, stringValuesList, "device_tag_value_string");
            }
            if (booleanValuesList.size() > 0) {
                saveToRestoreFile(rs, booleanValuesList, "device_tag_value_boolean");
            }
            if (integerValuesList.size() > 0) {
                saveToRestoreFile(rs, integerValuesList, "device_tag_value_int");
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 将批量存储的数据存入恢复缓存
     */
    public void saveToRestoreFile(RecordSet rs, List<Map<String, Object>> valuesList, String measurement) {
        // The name records the entry count and the current millisecond, for example
        // "store_500_<millis>.json" for 500 entries.
        String fileName = "store_" + valuesList.size() + "_" + System.currentTimeMillis() + ".json";
        String content = JSONHelper.toJSONString(valuesList);
        // The measurement is passed along with the file, and makeupData later reads it back as the
        // first part of the flag to choose the target table.
        Tuple<Boolean, String> save = FileRedisUtil.save(rs, ThingConstant.TEMP_DIR, fileName, content, measurement);
        // On failure the full JSON content is logged, so the values can still be found in the log.
        if (!save.getItem1()) {
            logger.error("建模服务-->存入恢复文件失败：{}", content);
        } else {
            logger.info("建模服务-->存入恢复文件成功：{}", save.getItem2());
        }
    }
    /**
     * Writes a batch that cannot be stored together with the store's result text, under "values"
     * and "error" keys. The name starts with "error_store_", and the save outcome is returned to
     * the caller.
     */
    public Tuple<Boolean, String> saveToErrorFile(RecordSet rs, List<Map<String, Object>> valuesList, String result, String measurement){
        String fileName = "error_" + "store_" + valuesList.size() + "_" + System.currentTimeMillis() + ".json";
        Map<String, Object> errorValuesMap = new HashMap<>();
        errorValuesMap.put("values", valuesList);
        errorValuesMap.put("error", result);
        String content = JSONHelper.toJSONString(errorValuesMap);
        Tuple<Boolean, String> saveResult = FileRedisUtil.save(rs, ThingConstant.TEMP_DIR, fileName, content, measurement);
        if (!saveResult.getItem1()) {
            logger.error("建模服务-->存入异常文件失败：{}", content);
        } else {
            logger.info("建模服务-->存入异常文件成功：{}", saveResult.getItem2());
        }
        return saveResult;
    }
    /**
     * 恢复批量存储数据，失败存入异常缓存
     */
    public boolean restoreData(RecordSet storeRs, String measurement, List<Map<String, Object>> valuesList) {
        // Classifies batchInsert2 results like batchInsertData but returns whether the batch
        // reached the store. Timeouts report RetryBatchInsert's outcome, a disconnect or exception
        // writes a restore file and reports false, and unknown errors write an error file and
        // report false.
        String result = "";
        long t = System.currentTimeMillis();
        // 测点批量存储
        try {
            result = (String) storeRs.call("batchInsert2", measurement, valuesList);
        } catch (Exception e) {
            logger.error("建模服务-->测点存储调用【batchInsert2】发生异常，存入自动回补文件：", e);
            // The exception path writes the batch back to a new restore file, after which the
            // caller in makeupData removes the old file.
            isStoreChannelOpen = false;
            saveToRestoreFile(storeRs, valuesList, measurement);
            return false;
        }
        if ("success".equals(result)) {
            isStoreChannelOpen = true;
            logger.info("建模服务-->测点存储，共存储测点数量({})：{}；花费毫秒数：{}", measurement, valuesList.size(), System.currentTimeMillis() - t);
            return true;
        } else {
            logger.error("建模服务-->测点存储【测点数量-{}】失败：{}", valuesList.size(), result);
            // 判断什么错误
            if (result.startsWith("timeout")) {
                isStoreChannelOpen = true;
                logger.info("建模服务-->存储服务连接超时，准备重试");
                // 重试3次
                return RetryBatchInsert(storeRs, measurement, valuesList, 3);
            } else if (result.startsWith("disconnect")) {
                // 存入恢复缓存
                isStoreChannelOpen = false;
                logger.info("建模服务-->存储服务连接失败，存入自动回补文件");
                saveToRestoreFile(storeRs, valuesList, measurement);
                return false;
            } else if (result.startsWith("expire")) {
                logger.info("建模服务-->包含过期数据，过滤数据后重试");
                // The retention period comes from the store with empty arguments. Values older
                // than that many days are filtered out before the retry.
                int durationDay = (int) storeRs.call("getRetentionPolicyDayForDatabase", "", "");
                List<Map<String, Object>> validValuesList = getValidValuesList(valuesList, durationDay);
                if (CollectionUtils.isNotEmpty(validValuesList)) {
                    // With valid values remaining, the result of restoring just those values is
                    // returned. When every value has expired, the method returns true, so the
                    // source file counts as handled.
                    return restoreData(storeRs, measurement, validValuesList);
                }
                return true;
            } else if(result.contains("401 (Unauthorized)")){
                isStoreChannelOpen = true;
                logger.info("建模服务-->存储服务发生401认证异常，准备重试");
                RetryBatchInsert(storeRs, measurement, valuesList, 3);
                return false;
            }else {
                // 存入异常文件
                isStoreChannelOpen = true;
                logger.info("建模服务-->存储服务发生未知异常，存入异常文件");
                saveToErrorFile(storeRs, valuesList, result, measurement);
                return false;
            }
        }
    }

    /**
     * Keeps the entries whose fields.time plus the retention period is still in the future. A
     * missing time reads as 0 and is therefore dropped.
     */
    private List<Map<String, Object>> getValidValuesList(List<Map<String, Object>> valuesList, int durationDay) {
        List<Map<String, Object>> validValuesList = new ArrayList<>();
        long currentTimestamp = System.currentTimeMillis();
        for (Map<String, Object> values : valuesList) {
            // 时间存在 fields 中
            long time = MapUtils.getLongValue(MapUtils.getMap(values, "fields"), "time");
            // Seven days give 7 × 86,400,000 = 604,800,000 ms. An entry with time 1,000 ms then
            // expires at 604,801,000 ms.
            long expirationTime = time + (durationDay * 24 * 60 * 60 * 1000L);
            if (currentTimestamp < expirationTime) {
                validValuesList.add(values);
            }
        }
        return validValuesList;
    }
}
