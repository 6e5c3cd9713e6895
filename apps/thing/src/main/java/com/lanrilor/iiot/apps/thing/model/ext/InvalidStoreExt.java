/*
 * Buffers property values in static in-memory queues, one per value kind, and drains them in
 * background tasks that write batches as JSON error files through FileRedisUtil. storeTagValue
 * turns each value into a tags/fields map and enqueues it by Java type. addConsumer starts tasks
 * through RS_TASK that run consume1, which unpacks its arguments into the consume loop;
 * removeConsumer cancels those tasks and raises a per-consumer flag that the loop checks.
 * cancelConsume writes whatever is still queued straight to files in chunks of 10000. All queues,
 * consumer lists and flags are static, so every instance in the JVM shares them.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.iiot.apps.thing.common.FileRedisUtil;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.UniqueIdGenerator;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The model name given here is the one addConsumer passes to the task service and the one
 * consumeStoreQueue looks up in the record set meta.
 */
@SDK.Model(
        name = "iiot_invalid_data_store",
        displayName = "非法数据存储操作",
        description = "非法数据存储操作",
        type = SDK.Model.ModelType.Data
)
public class InvalidStoreExt extends Model {

    private final static Logger LOGGER = LoggerFactory.getLogger(InvalidStoreExt.class);

    /**
     * Shared by every consumer: addConsumer refuses to start tasks while it is true, each consume
     * call resets it to false, and each consume loop exits once it reads true.
     */
    private static Boolean isStop = false;

    /**
     * Each element of the four write queues is the two-key map built by changeToStoreMap;
     * storeTagValue chooses the queue from the value's Java class.
     */
    private final static ConcurrentLinkedQueue<Map<String, Object>> write_queue_double = new ConcurrentLinkedQueue<>();

    private final static ConcurrentLinkedQueue<Map<String, Object>> write_queue_integer = new ConcurrentLinkedQueue<>();

    private final static ConcurrentLinkedQueue<Map<String, Object>> write_queue_boolean = new ConcurrentLinkedQueue<>();

    private final static ConcurrentLinkedQueue<Map<String, Object>> write_queue_string = new ConcurrentLinkedQueue<>();

    /**
     * Each entry pairs a consumer code with the future returned by the task call; the size of each
     * list is the consumer count reported for that type.
     */
    private final static ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers_double = new ConcurrentLinkedQueue<>();

    private final static ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers_integer = new ConcurrentLinkedQueue<>();

    private final static ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers_boolean = new ConcurrentLinkedQueue<>();

    private final static ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers_string = new ConcurrentLinkedQueue<>();

    /**
     * Cancel flags keyed by consumer code: addConsumer sets false, removeConsumer sets true, and
     * the consume loop deletes the entry when it sees true.
     */
    private final static ConcurrentHashMap<Integer, Boolean> consumerCancelTagMap = new ConcurrentHashMap<>();

    @SDK.MethodService(name = "getQueueSize", description = "获取队列长度", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs, String dataType) {
        // Matching is exact and case-sensitive, so "double" falls to the default and returns the
        // total of all four queues; a null dataType throws NullPointerException from the switch.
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
                return write_queue_double.size() + write_queue_integer.size() + write_queue_string.size() + write_queue_boolean.size();
        }
    }

    @SDK.MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs,String dataType) {
        // Unlike getQueueSize, an unknown type gives 0 here rather than a total.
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

    public void storeTagValue(RecordSet rs, Long ts, Long cloudTs, String entityId, String propertyId, Long basicTs, String qs, Object value) {

        // Null values are dropped silently before any map is built.
        if (value == null) {
            return;
        }
        Map<String, Object> dataMap = changeToStoreMap(ts, cloudTs, entityId, propertyId, basicTs, qs, value);
        // Float and BigDecimal share the Double queue and Long shares the Integer queue; any other
        // class, such as Short, is only logged, and its already built map is discarded.
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            write_queue_double.offer(dataMap);
        } else if (value instanceof Integer || value instanceof Long) {
            write_queue_integer.offer(dataMap);
        } else if (value instanceof Boolean) {
            write_queue_boolean.offer(dataMap);
        } else if (value instanceof String) {
            write_queue_string.offer(dataMap);
        } else {
            LOGGER.error("建模服务-->非法数据存储，暂不支持的数据类型，实体ID：{}，属性ID：{}，数据类型：{}", entityId, propertyId, value.getClass().getSimpleName());
        }
    }

    private static Map<String, Object> changeToStoreMap(Long ts, Long cloud_ts, String entity_id, String property_id, Long basic_ts, String qs, Object value) {

        Map<String, String> tagMap = new HashMap<>(1);
        // The single tag joins the two ids with an underscore, so entity "E1" and property "P7"
        // give "E1_P7".
        String customPropertyId = entity_id + "_" + property_id;
        tagMap.put("custom_property_id", customPropertyId);
        // A missing or zero basic time falls back to ts, so ts 1000 with basic_ts 0 stores time
        // 1000.
        if (basic_ts == null || basic_ts == 0) {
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
     * Flushes the queues in the order double, string, boolean, int; it neither sets isStop nor
     * cancels consumers, so running consumers may still poll the same queues meanwhile.
     */
    public void cancelConsume(RecordSet rs) {
        saveQueueToErrorFile(rs, write_queue_double, "device_tag_value_double");

        saveQueueToErrorFile(rs, write_queue_string, "device_tag_value_string");

        saveQueueToErrorFile(rs, write_queue_boolean, "device_tag_value_boolean");

        saveQueueToErrorFile(rs, write_queue_integer, "device_tag_value_int");
    }

    private void saveQueueToErrorFile(RecordSet rs, ConcurrentLinkedQueue<Map<String, Object>> write_queue, String measurement) {
        // size() on ConcurrentLinkedQueue walks the whole queue, and it is called again on each
        // pass of the drain loop below.
        if (write_queue.size() <= 0) {
            return;
        }
        String infoMsg = String.format("建模服务-->共计%s个非法测点未存储完成，存入错误回补文件，表名：%s。", write_queue.size(), measurement);
        LOGGER.info(infoMsg);
        KeyLogUtils.info(ThingConstant.Rs.RS_LOG, infoMsg);
        String errorMessage = "数据异常（服务重启触发数据落盘），包含数据类型异常、数据值范围异常、数据长度异常";
        List<Map<String, Object>> valuesList = new ArrayList<>(10000);
        // Items are grouped into files of at most 10000, so 25000 queued items produce files of
        // 10000, 10000 and 5000.
        while (write_queue.size() > 0) {
            valuesList.add(write_queue.poll());
            if (valuesList.size() == 10000) {
                saveToErrorFile(rs, valuesList, errorMessage, measurement);
                valuesList.clear();
            }
        }
        if (valuesList.size() > 0) {
            saveToErrorFile(rs, valuesList, errorMessage, measurement);
        }
    }

    public Tuple<Boolean, String> saveToErrorFile(RecordSet rs, List<Map<String, Object>> valuesList, String result, String measurement) {
        // The name carries the entry count and the current milliseconds, so 500 entries give
        // error_store_500_ followed by the time and .json.
        String fileName = "error_store_" + valuesList.size() + "_" +
                System.currentTimeMillis() + ".json";
        // The file body is one JSON object with the entries under "values" and the reason text
        // under "error".
        Map<String, Object> errorValuesMap = new HashMap<>();
        errorValuesMap.put("values", valuesList);
        errorValuesMap.put("error", result);
        String content = JSONHelper.toJSONString(errorValuesMap);
        // The returned tuple comes straight from FileRedisUtil: item1 is success and item2 is
        // logged on success, while a failure logs the full JSON content instead.
        Tuple<Boolean, String> saveResult = FileRedisUtil.save(rs, ThingConstant.TEMP_DIR, fileName, content, measurement);
        if (!saveResult.getItem1()) {
            LOGGER.error("建模服务-->存入异常文件失败：{}", content);
        } else {
            LOGGER.info("建模服务-->存入异常文件成功：{}", saveResult.getItem2());
        }
        return saveResult;
    }

    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, String dataType, int maxbatch, long interval, int num) {
        // A stopped service throws instead of returning a count, unlike the invalid-argument cases
        // below.
        if (isStop) {
            throw new AppException("建模服务-->消费服务已停止，无法添加消费者");
        }
        // Negative numbers or a blank type return 0 without starting anything; num 0 passes and
        // just returns the current count.
        if (maxbatch < 0 || interval < 0 || num < 0 || StringUtils.isBlank(dataType)) {
            return 0;
        }
        ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> target = null;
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
                // The code goes both into the task arguments and into the cancel map, so the
                // running loop can find its own flag.
                final int consumerCode = UniqueIdGenerator.getId();
                Map<String, Object> args = new HashMap<>();
                args.put("dataType", dataType);
                args.put("maxbatch", maxbatch);
                // Stored as int because consume1 unboxes it with an int cast, which would fail on
                // a Long.
                args.put("interval", (int) interval);
                args.put("consumerCode", consumerCode);
                // Asks the task service to run consume1 of this model with jobRank 1; a failure is
                // logged and the loop goes on, so fewer than num consumers may be added.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) ThingConstant.Rs.RS_TASK.call("realTimeTaskWithArgs",
                        "iiot_invalid_data_store", "consume1", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }}, args);
                target.add(new Tuple<>(consumerCode, consumer));
                consumerCancelTagMap.put(consumerCode, false);
            } catch (Exception e) {
                LOGGER.error("建模服务-->添加消费者失败", e);
            }
        }
        // Returns the total in the list for that type, not the number just added.
        int currentSize = target.size();
        LOGGER.info("建模服务-->添加{}个{}类型非法数据存储消费者，当前总消费者{}个", num, dataType, currentSize);
        return currentSize;
    }

    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, String dataType, int num) {
        // Bad arguments return -1 but an unknown type returns 0, so callers cannot treat both the
        // same.
        if (num < 0 || StringUtils.isBlank(dataType)) {
            return -1;
        }
        ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> target = null;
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
            // Consumers are removed oldest first; if fewer than num exist, the extra passes find
            // null and do nothing.
            Tuple<Integer, CompletableFuture<Object>> consumer = target.poll();
            if (consumer != null) {
                // Cancelling a CompletableFuture does not interrupt the thread running it, so the
                // flag set next is what ends the loop at its next check.
                consumer.getItem2().cancel(true);
                consumerCancelTagMap.put(consumer.getItem1(), true);
                consumer = null;
            }
        }
        int currentSize = target.size();
        LOGGER.info("建模服务-->移除{}个{}类型非法数据存储消费者，当前总消费者{}个", num, dataType, currentSize);
        return currentSize;
    }

    public void consume1(RecordSet rs, Map<String, Object> args) {
        // The keys read here must match those addConsumer puts; a missing key makes the int cast
        // throw.
        if (MapUtils.isEmpty(args)) {
            return;
        }
        String dataType = (String) args.get("dataType");
        int maxbatch = (int) args.get("maxbatch");
        int interval = (int) args.get("interval");
        int consumerCode = (int) args.get("consumerCode");
        consume(rs, dataType, maxbatch, interval, consumerCode);
    }

    public void consume(RecordSet rs, String dataType, int maxbatch, long interval, int consumerCode) {
        // Every consumer start clears the shared stop flag for all consumers.
        isStop = false;
        ConcurrentLinkedQueue<Map<String, Object>> target = null;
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
        while (!isStop) {
            try {
                // The flag is checked before each batch and its entry removed, so the map does not
                // keep codes of finished consumers.
                if (MapUtils.getBooleanValue(consumerCancelTagMap, consumerCode, false)) {
                    consumerCancelTagMap.remove(consumerCode);
                    return;
                }
                consumeStoreQueue(rs, dataType, target, maxbatch);
                Thread.sleep(0);
                // Sleeps only when a quarter of maxbatch or fewer items remain: with maxbatch
                // 1000, 300 left loops at once while 200 left sleeps interval ms; with maxbatch
                // below 4 the threshold is 0, so any leftover item skips the sleep.
                if (target.size() > maxbatch / 4) continue;
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // An interrupt ends the loop but leaves this consumer's flag entry in the map.
                LOGGER.info("建模服务-->非法数据存储消费任务已取消");
                break;
            }
        }
    }

    private void consumeStoreQueue(RecordSet rs, String dataType, ConcurrentLinkedQueue<Map<String, Object>> queue, int maxbatch) {
        // Files are saved with the record set of this model taken from meta, not with the caller's
        // own record set.
        RecordSet storeRs = rs.getMeta().get("iiot_invalid_data_store");
        List<Map<String, Object>> valuesList = new ArrayList<>();
        try {
            // Polls at most maxbatch entries and stops at the first null, which means the queue is
            // empty; maxbatch 0 takes nothing.
            for (int i = 0; i < maxbatch; i++) {
                Map<String, Object> values = queue.poll();
                if (MapUtils.isEmpty(values)) {
                    break;
                }
                valuesList.add(values);
            }
            if (CollectionUtils.isNotEmpty(valuesList)) {
                String measurement = null;
                // These measurement names match those cancelConsume uses, so both paths label
                // files for a type the same way.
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
                String errorMessage = "数据异常，包含数据类型异常、数据值范围异常、数据长度异常";
                saveToErrorFile(storeRs, valuesList, errorMessage, measurement);
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed so that the calling consume loop keeps running.
            LOGGER.error("建模服务-->非法数据存储任务发生异常", ex);
        }
    }
}
