/*
 * Buffers time-series rows in a shared in-memory queue and writes them to TDengine in grouped
 * batches, with file-backed recovery when a write fails. addStoreValue tags each row with its
 * table and subtable and appends it; consume loops, started as tasks by init or addConsumer, poll
 * up to maxbatch rows, group them and pass them to batchInsertData, which calls the time-series
 * store model once per table. A failed write is retried, filtered for expired rows, or saved
 * through FileRedisUtil as a restore file or an error file, and saving a file starts one makeup
 * loop of the matching kind if none is registered. The makeupData and makeupErrorData loops pop
 * file markers from per-service Redis sorted sets and replay them, through restoreData or row by
 * row. All state is static and shared by these loops: the queue, the consumer registries, the stop
 * flag, the cancel flags and counts, and an isStoreChannelOpen flag that makes the makeup loops
 * ping the store before replaying.
 */
package com.lanrilor.iiot.apps.datafabric.model.store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.datafabric.common.FabricConstant;
import com.lanrilor.iiot.apps.datafabric.common.FileRedisUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field below is static, so all instances of this model share one queue, one set of
 * consumers, one stop flag and one channel state.
 */
@Model(name = "iiot_data_fabric_tdengine_batch_store", type = Model.ModelType.Data, displayName = "td时序数据批量存储操作")
public class TDengineBatchStore extends BaseModel<TDengineBatchStore> {
    private static final Logger logger = LoggerFactory.getLogger(TDengineBatchStore.class);

    /**
     * Shared stop flag read by every consume, makeupData and makeupErrorData loop. cancelConsume
     * sets it, and the start of any of those loops clears it. While it is true, addConsumer and
     * addMakeupConsumer throw.
     */
    private static Boolean isStop = false;
    /**
     * Set false when a store call throws or replies disconnect, and true on success and on most
     * other replies. While it is false, the makeup loops ping the store instead of popping files.
     * It starts false, so the first makeup pass after startup always pings.
     */
    private static Boolean isStoreChannelOpen = false;
    /**
     * Consumer codes start at 1, because incrementAndGet is used before the first code is handed
     * out.
     */
    private static final AtomicInteger IdCounter = new AtomicInteger();
    /**
     * Stays at -1 until updateGlobalInterval is called. Only makeupErrorData reads it.
     */
    private static final AtomicLong globalInterval = new AtomicLong(-1L);
    /**
     * The count is 1 and nothing in this class counts it down, so await with a timeout always
     * waits the full interval unless the thread is interrupted. In practice it is an interruptible
     * timed pause.
     */
    private static final CountDownLatch latch = new CountDownLatch(1);

    /**
     * The queue is unbounded. Each element is one row map that carries the routing keys tableName
     * and subTableName from addStoreValue to consumeStoreQueue.
     */
    private static final ConcurrentLinkedQueue<Map<String, Object>> write_queue = new ConcurrentLinkedQueue<>();

    /**
     * Holds pairs of consumer code and the future returned by the task service. Its size is what
     * getConsumerCount and addConsumer report.
     */
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> consumers = new ConcurrentLinkedQueue<>();
    /**
     * Maps each consumer code to its cancel flag: false when the consumer is added, true when it
     * is removed. The makeup loops never read this map and stop through the cancel counts below,
     * so only consume removes entries.
     */
    private static final ConcurrentHashMap<Integer, Boolean> consumerCancelTagMap = new ConcurrentHashMap<>();

    /**
     * Registry of makeupData loops. initMakeUpConsumer and initMakeUpConsumerWithRedis start a
     * loop only while this is empty.
     */
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> MAKEUP_DATA_CONSUMERS = new ConcurrentLinkedQueue<>();
    /**
     * Registry of makeupErrorData loops, checked the same way by the error-file init methods.
     */
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> MAKEUP_ERROR_DATA_CONSUMERS = new ConcurrentLinkedQueue<>();
    /**
     * removeMakeupConsumer adds one per consumer it removes. After each sleep a makeupData loop
     * takes one from the count, if the count is positive, and exits. With two loops running and
     * one removal, whichever loop wakes first exits, and that need not be the loop whose future
     * was cancelled.
     */
    private static final AtomicInteger MAKEUP_DATA_CANCEL_COUNT = new AtomicInteger();
    /**
     * Works the same way as the count above, for makeupErrorData loops.
     */
    private static final AtomicInteger MAKEUP_ERROR_DATA_CANCEL_COUNT = new AtomicInteger();

    /**
     * Reads the batch size, interval and thread count from the system configuration model under a
     * fresh meta, then starts that many consumers through addConsumer with the caller's rs.
     */
    @MethodService(description = "初始化")
    public void init(RecordSet rs) {
        // Consumers are only started when none exist, so calling init again does not add threads.
        // A config value that is not a number keeps its default: 2000 ms, 10000 rows, 1 thread.
        if (consumers.isEmpty()) {
            long store_interval = 2000L;// 默认2秒
            int store_maxbatch = 10000; // 最大批量10000
            int thread_num = 1; // 默认1个线程

            // A new meta is bound to the thread only for the config lookups. The finally closes it
            // and clears the binding, so the thread's context is empty again when init returns.
            Meta meta = rs.getMeta().createNewMeta();
            try {
                BaseContextHandler.setMeta(meta);
                RecordSet configRs = meta.get("iiot_system_configuration");
                // The defaults passed to getByKeyOrDefault equal the local defaults, so a missing
                // key and a value that is not a number give the same result.
                String maxbatchStr = (String) configRs.call("getByKeyOrDefault", "fabric.store.maxbatch", "10000");
                if (NumberUtils.isCreatable(maxbatchStr)) {
                    // isCreatable also accepts forms such as 1.5, which make createInteger throw.
                    // That lands in the catch below, and no consumer is started.
                    store_maxbatch = NumberUtils.createInteger(maxbatchStr);
                }
                String intervalStr = (String) configRs.call("getByKeyOrDefault", "fabric.store.interval", "2000");
                if (NumberUtils.isCreatable(intervalStr)) {
                    store_interval = NumberUtils.createLong(intervalStr);
                }
                String threadNumStr = (String) configRs.call("getByKeyOrDefault", "fabric.store.thread", "1");
                if (NumberUtils.isCreatable(threadNumStr)) {
                    thread_num = NumberUtils.createInteger(threadNumStr);
                }

                logger.info("iiot_data_fabric_time_series_batch_store-->初始化消费者, interval:{}, maxbatch:{}, thread_num:{}", store_interval, store_maxbatch, thread_num);
                // addConsumer is called directly, so its isStop check applies. After
                // cancelConsume, init throws inside this try, and the catch only logs it.
                addConsumer(rs, store_maxbatch, store_interval, thread_num);
            } catch (Exception e) {
                logger.error("iiot_data_fabric_tdengine_batch_store-> init初始化异常", e);
            } finally {
                if (meta != null) {
                    meta.close();
                }
                BaseContextHandler.remove();
            }
        }
    }

    @MethodService(description = "获取队列长度")
    public int getQueueSize(RecordSet rs) {
        // ConcurrentLinkedQueue.size walks the whole queue, so it is linear in the backlog. Under
        // concurrent offers and polls it is only a snapshot.
        return write_queue.size();
    }

    @MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs) {
        // Counts only live-queue consumers that are still registered, not makeup loops. A loop
        // that has stopped because of cancelConsume still counts, because cancelConsume leaves the
        // registry as it is.
        return consumers.size();
    }

    @MethodService(description = "添加数据到存储队列")
    public void addStoreValue(RecordSet rs, String tableName, Map<String, List<Map<String, Object>>> subTableDatas) {
        // A null or empty table name or map is ignored without error, and nothing is queued.
        if (StringUtils.isEmpty(tableName) || MapUtils.isEmpty(subTableDatas)) {
            return;
        }
        Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = subTableDatas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, Object>>> entry = iterator.next();
            String subTableName = entry.getKey();
            List<Map<String, Object>> values = entry.getValue();
            // A null list for a subtable throws here, and records already offered before that
            // point stay queued.
            for (Map<String, Object> value : values) {
                // These routing keys are added to the caller's own maps, and consumeStoreQueue
                // removes them again before storing. A field named tableName or subTableName in
                // the data is overwritten.
                value.put("tableName", tableName);
                value.put("subTableName", subTableName);
                // The queue is unbounded, so offer always succeeds and the producer never blocks.
                // The backlog only shrinks as consumers poll it.
                write_queue.offer(value);
            }
        }
    }


    @MethodService(description = "取消消费者")
    public void cancelConsume(RecordSet rs) {
        logger.info("iiot_data_fabric_time_series_batch_store--> cancelConsume 取消消费");
        // Only the shared flag is set. Futures are not cancelled and registry entries stay. Each
        // consume loop sees the flag after its current pause, and each makeup loop sees it after
        // its current pass.
        isStop = true;
    }

    @MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int maxbatch, long interval, int num) {
        if (isStop) {
            throw new AppException("iiot_data_fabric_time_series_batch_store-->消费服务已停止，无法添加消费者");
        }
        // Zero is accepted and starts no consumer. A negative value returns 0 without touching the
        // current count.
        if (maxbatch < 0 || interval < 0 || num < 0) {
            return 0;
        }
        ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> target = consumers;
        for (int i = 0; i < num; i++) {
            try {
                // One counter feeds live and makeup consumers alike, so codes never collide in the
                // shared cancel map.
                int consumerCode = IdCounter.incrementAndGet();
                // These three keys are exactly the ones consume1 reads back.
                Map<String, Object> args = new HashMap<>();
                args.put("maxbatch", maxbatch);
                // The interval is cast to int because consume1 unboxes it as Integer. Values above
                // Integer.MAX_VALUE wrap around.
                args.put("interval", (int) interval);
                args.put("consumerCode", consumerCode);

                //执行异步数据存储任务
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) FabricConstant.Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_data_fabric_tdengine_batch_store", "consume1", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }}, args);

                target.add(new Tuple<>(consumerCode, consumer));
                // The flag is put after the task is submitted. If the loop checks before this put,
                // getBooleanValue falls back to false and the loop keeps running, so the order
                // does no harm.
                consumerCancelTagMap.put(consumerCode, false);
            } catch (Exception ignored) {
                logger.error("iiot_data_fabric_time_series_batch_store-->添加{}个数据存储消费者异常", num);
            }
        }
        int currentSize = target.size();
        logger.info("iiot_data_fabric_time_series_batch_store-->添加{}个数据存储消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    @MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        // A negative count returns -1, while removing more consumers than exist just empties the
        // queue.
        if (num < 0) {
            return -1;
        }

        ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> target = consumers;
        for (int i = 0; i < num; i++) {
            // poll takes from the head and add appends at the tail, so the oldest consumers are
            // removed first.
            Tuple<Integer, CompletableFuture<Object>> consumer = target.poll();
            if (consumer != null) {
                // Both the future cancel and the flag are set. The consumer loop itself only
                // leaves when it reads the flag or is interrupted.
                consumer.getItem2().cancel(true);
                consumerCancelTagMap.put(consumer.getItem1(), true);
                consumer = null;
            }
        }

        int currentSize = target.size();
        logger.info("iiot_data_fabric_time_series_batch_store-->移除{}个数据存储消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    //从参数映射中取出消费参数后启动消费
    public void consume1(RecordSet rs, Map<String, Object> args) {
        // An empty or null args map ends the task at once, with no loop started.
        if (MapUtils.isEmpty(args)) {
            return;
        }
        // The three values are unboxed from the Integers that addConsumer put. A missing key would
        // throw while unboxing and end the task.
        int maxbatch = (Integer) args.get("maxbatch");
        int interval = (Integer) args.get("interval");
        int consumerCode = (Integer) args.get("consumerCode");

        // The int interval widens to long here. consume uses it as milliseconds for each pause.
        consume(rs, maxbatch, interval, consumerCode);
    }

    /**
     * Each round drains the shared queue in batches while it stays above half of maxbatch, then
     * pauses for interval milliseconds and checks isStop again.
     */
    public void consume(RecordSet rs, int maxbatch, long interval, int consumerCode) {
        // Starting any consumer clears the shared stop flag, so a consumer started after
        // cancelConsume runs again and lets the other loops keep running too.
        isStop = false;
        // Every consumer polls this one queue. poll hands each row to exactly one consumer, so
        // batches from parallel consumers interleave but never overlap.
        ConcurrentLinkedQueue<Map<String, Object>> target = write_queue;
        while (!isStop) {
            // Only InterruptedException is caught here. consumeStoreQueue catches its own
            // exceptions, so a failed store does not end the loop.
            try {
                // For example, with maxbatch 10000 the loop repeats while more than 5000 rows
                // remain. From 25000 queued rows, the first batch leaves 15000 and the second
                // leaves 5000, which ends the round. At least one batch runs each round, even on
                // an empty queue, and then it simply stores nothing.
                do {
                    // A removed consumer is flagged true here and leaves at the next batch. Its
                    // entry is dropped so the map does not grow with finished codes.
                    if (MapUtils.getBooleanValue(consumerCancelTagMap, consumerCode, false)) {
                        consumerCancelTagMap.remove(consumerCode);
                        return;
                    }

                    //消费单次存储
                    consumeStoreQueue(rs, target, maxbatch);
                    //主动让出调度权，让其他线程得到执行
                    Thread.sleep(0);
                } while (target.size() > maxbatch / 2);
                //阻塞interval毫秒
                latch.await(interval, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Any interrupt during a sleep or the timed await ends the consumer here. Its
                // entry in the cancel map, if it has one, is left in place.
                logger.info("iiot_data_fabric_time_series_batch_store-->存储消费任务已取消");
                return;
            }
        }
    }

    /**
     * Takes up to maxbatch rows off the queue, strips their routing keys, groups them, and stores
     * the whole group with one batchInsertData call under a fresh meta that is closed in the
     * finally.
     */
    private void consumeStoreQueue(RecordSet rs, ConcurrentLinkedQueue<Map<String, Object>> queue, int maxbatch) {
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);
            Map<String, Map<String, List<Map<String, Object>>>> datas = new HashMap<>();
            for (int i = 0; i < maxbatch; i++) {
                //从队列头部拿出一个元素
                Map<String, Object> value = queue.poll();
                // poll returns null once the queue is drained, and that ends the batch early. So a
                // batch can be anything from zero to maxbatch rows.
                if (MapUtils.isEmpty(value)) {
                    //队列中没有元素，退出循环
                    break;
                }

                // Records are grouped as table -> subtable -> rows, so each table is sent in one
                // call no matter how its records were interleaved in the queue.
                String tableName = (String) value.get("tableName");
                String subTableName = (String) value.get("subTableName");
                // The routing keys are removed from the row map itself, so the stored row carries
                // only its own fields.
                value.remove("tableName");
                value.remove("subTableName");
                // For example, queued rows A(t1,s1), B(t1,s2), C(t2,s1) and D(t1,s1) group as t1
                // with s1 holding A and D and s2 holding B, and t2 with s1 holding C. Rows keep
                // their queue order within each subtable.
                if (datas.containsKey(tableName)) {
                    Map<String, List<Map<String, Object>>> subTableDatas = datas.get(tableName);
                    if (subTableDatas.containsKey(subTableName)) {
                        subTableDatas.get(subTableName).add(value);
                    } else {
                        List<Map<String, Object>> subTableData = new ArrayList<>();
                        subTableData.add(value);
                        subTableDatas.put(subTableName, subTableData);
                    }
                } else {
                    Map<String, List<Map<String, Object>>> subTableDatas = new HashMap<>();
                    List<Map<String, Object>> subTableData = new ArrayList<>();
                    subTableData.add(value);
                    subTableDatas.put(subTableName, subTableData);
                    datas.put(tableName, subTableDatas);
                }
            }
            //批量存储测点
            RecordSet batchStore = meta.get("iiot_data_fabric_tdengine_batch_store");
            batchInsertData(batchStore, datas);
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so consume keeps looping. Rows already
            // polled are not put back on the queue.
            logger.error("iiot_data_fabric_time_series_batch_store-> 存储任务发生异常：", ex);
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * Sends each table separately and handles each reply on its own. On success it only logs. A
     * thrown call or a disconnect goes to a restore file, timeout and 401 are retried three times,
     * expire filters out old rows and resends, and any other reply goes to an error file.
     */
    public void batchInsertData(RecordSet rs, Map<String, Map<String, List<Map<String, Object>>>> datas) {
        for (Map.Entry<String, Map<String, List<Map<String, Object>>>> tableEntry : datas.entrySet()) {
            String tableName = tableEntry.getKey();
            // The timer restarts for each table, so the logged milliseconds cover only that
            // table's store call.
            long t = System.currentTimeMillis();
            String result = "";
            Map<String, List<Map<String, Object>>> subTableDatas = tableEntry.getValue();
            // This counts subtables, not rows, so the logged number is the count of subtables in
            // the batch.
            int size = subTableDatas.values().size();

            try {
                // The time-series store model is looked up from the meta of the rs passed in, once
                // for each table.
                RecordSet timeseriesStore = rs.getMeta().get("iiot_data_fabric_timeseries_store");
                // A return value that is not a String throws ClassCastException here, and the
                // catch handles that like a failed call.
                result = (String) timeseriesStore.call("createDataAndReturn", "TDengine", tableName, subTableDatas);
            } catch (Exception e) {
                logger.error("iiot_data_fabric_time_series_batch_store-->测点存储调用【batchInsertData】发生异常", e);
                // Marking the channel closed makes the makeup loops ping before they replay any
                // file.
                isStoreChannelOpen = false;
                //存储异常文件
                saveToRestoreFile(rs, subTableDatas, tableName);
                // Continuing here means the tables after this one in the same datas map are still
                // attempted in this call.
                continue;
            }

            // Only the exact text success counts. A reply that merely contains it goes down the
            // failure branches.
            if ("success".equals(result)) {
                isStoreChannelOpen = true;
                //成功
                logger.info("iiot_data_fabric_time_series_batch_store--> batchInsertData 测点存储[{}]，共存储测点数量({}),花费毫秒数：{}", tableName, size, (System.currentTimeMillis() - t));
            } else {
                logger.error("iiot_data_fabric_time_series_batch_store--> batchInsertData 测点存储 [{}]【测点数量-{}】失败：{}", tableName, size, result);
                // Result texts are matched with contains in the order timeout, disconnect, expire,
                // 401. A text that holds more than one of these takes the first branch that
                // matches.
                if (result.contains("timeout")) {
                    // A timeout reply still shows the service answered, so the channel stays
                    // marked open.
                    isStoreChannelOpen = true;
                    logger.info("iiot_data_fabric_time_series_batch_store--> batchInsertData 存储服务连接超时，准备重试");
                    //重试
                    RetryBatchInsert(tableName, subTableDatas, 3);
                } else if (result.contains("disconnect")) {
                    isStoreChannelOpen = false;
                    logger.info("iiot_data_fabric_time_series_batch_store--> batchInsertData 存储服务连接失败，存入自动回补文件");
                    //存储异常文件
                    saveToRestoreFile(rs, subTableDatas, tableName);
                } else if (result.contains("expire")) {
                    logger.info("iiot_data_fabric_time_series_batch_store--> batchInsertData 包含过期数据，过滤数据后重试");
                    RecordSet timeseriesStore = rs.getMeta().get("iiot_data_fabric_timeseries_store");
                    // The retention period is asked for again on every expire reply, not cached.
                    int durationDay = (int) timeseriesStore.call("getRetentionPolicyDayForDatabase", "TDengine");
                    //判断并打印无效数据
                    if (durationDay <= 0) {
                        logger.error("iiot_data_fabric_time_series_batch_store--> batchInsertData [{}]数据过期策略天数错误", "TDengine");
                    }

                    //更新存储数据，只存储未过期数据到存储服务
                    updateValidValuesList(subTableDatas, durationDay);
                    //重新提交数据
                    if (MapUtils.isNotEmpty(subTableDatas)) {
                        HashMap<String, Map<String, List<Map<String, Object>>>> tmpDatas = new HashMap<>();
                        tmpDatas.put(tableName, subTableDatas);
                        // The filtered data is sent again through the same method, so a second
                        // expire reply filters once more. An empty result after filtering is
                        // dropped without a store call.
                        batchInsertData(timeseriesStore, tmpDatas);
                    }
                } else if (result.contains("401 (Unauthorized)")) {
                    // A 401 reply is retried the same way as a timeout, with three attempts and no
                    // pause between them.
                    isStoreChannelOpen = true;
                    logger.info("iiot_data_fabric_time_series_batch_store--> batchInsertData 存储服务发生401认证异常，准备重试");
                    RetryBatchInsert(tableName, subTableDatas, 3);
                } else {
                    isStoreChannelOpen = true;
                    logger.info("iiot_data_fabric_time_series_batch_store--> batchInsertData 存储服务发生未知异常，存入异常文件");
                    //存储异常错误记录
                    saveToErrorFile(rs, subTableDatas, result, tableName);
                }
            }
        }
    }

    /**
     * Live-queue retries have no source file, so no old marker is removed on failure.
     */
    private boolean RetryBatchInsert(String measurement, Map<String, List<Map<String, Object>>> subTableDatas, int times) {
        return RetryBatchInsert(measurement, null, null, subTableDatas, times);
    }

    /**
     * 重试插入数据
     */
    private boolean RetryBatchInsert(String tableName, String fileName, String fileKey, Map<String, List<Map<String, Object>>> subTableDatas, int times) {
        long t = System.currentTimeMillis();
        boolean success = false;
        String result = null;
        int currentTimes = 0;
        // This counts subtables, not rows, the same as in batchInsertData.
        int size = subTableDatas.values().size();

        // At most times attempts are made. An exception stops retrying at once and moves the data
        // to the restore file, not the error file.
        while ((currentTimes < times) && !success) {
            try {
                // The shared RS_TIMESERIES_STORE record set from FabricConstant is used, not one
                // from a meta, so retries do not depend on which meta the caller had bound.
                result = (String) FabricConstant.Rs.RS_TIMESERIES_STORE.call("createDataAndReturn", "TDengine", tableName, subTableDatas);
            } catch (Exception e) {
                logger.error("iiot_data_fabric_time_series_batch_store--> RetryBatchInsert 测点存储调用【createDataAndReturn】发生异常，存入自动回补文件：", e);
                isStoreChannelOpen = false;
                saveToRestoreFile(FabricConstant.Rs.RS_TIMESERIES_STORE, subTableDatas, tableName);
                return false;
            }

            // Any reply other than exactly success, including another timeout, uses up one
            // attempt, and the next attempt follows at once with no pause. For example, with times
            // 3 and replies timeout, timeout, success, this ends after 3 attempts with success
            // true.
            success = "success".equals(result);
            currentTimes++;
            // This is logged after every attempt, including the one that succeeds.
            logger.error("iiot_data_fabric_time_series_batch_store--> RetryBatchInsert 重试测点存储，第{}次重试失败, 详情: {}", currentTimes, result);
        }
        if (success) {
            logger.info("iiot_data_fabric_time_series_batch_store--> RetryBatchInsert 重试测点存储，重试次数: {}, 共存储测点数量({})：{}；花费毫秒数：{}", currentTimes, tableName, size, (System.currentTimeMillis() - t));
            // True means the data is now stored. restoreData passes this straight back to
            // makeupData, which then removes the file.
            return true;
        } else {
            logger.error("iiot_data_fabric_time_series_batch_store--> RetryBatchInsert 重试测点存储失败, 存入异常文件，详情: {}", result);
            // When the data came from a file being restored, its marker is removed first, so the
            // failed rows live on only in the new error file.
            if (StringUtils.isNotBlank(fileName) && StringUtils.isNotBlank(fileKey)) {
                FileRedisUtil.removeNonResult(FabricConstant.Rs.RS_TIMESERIES_STORE, FabricConstant.TEMP_DIR, tableName, fileName, fileKey);
            }
            // The error file stores the reply from the last attempt, cleaned up by
            // handleInsertError.
            saveToErrorFile(FabricConstant.Rs.RS_TIMESERIES_STORE, subTableDatas, result, tableName);
            return false;
        }
    }


    private String handleInsertError(String errorInfo) {
        // Blank input, including null, comes back unchanged, and saveToErrorFile then stores that
        // as the error.
        if (StringUtils.isBlank(errorInfo)) {
            return errorInfo;
        }

        try {
            String error = null;

            // Only a JSON object text is parsed for its "error" field. Any other text, or an
            // object with no "error", is searched as it stands.
            if (errorInfo.trim().startsWith("{")) {
                // A JSON parse failure goes to the catch, which returns the raw text, cut to 500
                // characters plus "..." if it is longer.
                JSONObject errorJson = JSON.parseObject(errorInfo);
                error = errorJson.getString("error");
            }

            if (StringUtils.isBlank(error)) {
                error = errorInfo;
            }

            // "desc:" and "desc :" are checked in that order. The offset skips the 5 or 6
            // characters of the marker, so the text after it is returned, cut to 500 characters
            // plus "...".
            int descIndex = error.indexOf("desc:");
            if (descIndex == -1) {
                descIndex = error.indexOf("desc :");
                if (descIndex != -1) {
                    descIndex += 6;
                }
            } else {
                descIndex += 5;
            }

            // For example, "code 5, desc: table not found" gives "table not found". When the
            // marker ends the text, the index equals the length and the whole error text is
            // returned instead.
            if (descIndex > 0 && descIndex < error.length()) {
                String desc = error.substring(descIndex).trim();
                if (desc.length() > 500) {
                    desc = desc.substring(0, 500) + "...";
                }
                logger.debug("iiot_data_fabric_time_series_batch_store--> handleInsertError 提取 TDengine 错误描述：{}", desc);
                return desc;
            }

            // With no desc marker, the text is returned whole and is not cut to 500 characters.
            return error;

        } catch (Exception e) {
            logger.warn("iiot_data_fabric_time_series_batch_store--> handleInsertError 解析错误信息失败：{}", e.getMessage());
            if (errorInfo.length() > 500) {
                return errorInfo.substring(0, 500) + "...";
            }
            return errorInfo;
        }
    }

    /**
     * 更新存储数据，过滤掉已过期的数据
     */
    public void updateValidValuesList(Map<String, List<Map<String, Object>>> subTableDatas, int durationDay) {
        // One timestamp is taken for the whole call, so every row is judged against the same now.
        long currentTimestamp = System.currentTimeMillis();
        Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = subTableDatas.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, Object>>> subTableEntry = iterator.next();
            String subTableName = subTableEntry.getKey();
            List<Map<String, Object>> validValuesList = new ArrayList<>();
            List<Map<String, Object>> dataValues = subTableEntry.getValue();

            for (Map<String, Object> value : dataValues) {
                // A missing time, or one that cannot be read as a number, reads as 0. The row then
                // counts as written at the epoch and is dropped unless the retention period is
                // very long.
                long time = MapUtils.getLongValue(value, "time");

                // 检查数据是否过期
                long expirationTime = time + durationDay * 24 * 60 * 60 * 1000L;
                // The comparison is strict, so a row whose expiry equals now is dropped.
                if (currentTimestamp < expirationTime) {
                    validValuesList.add(value);
                }
            }

            // When no row is dropped, the entry keeps its original list object.
            if (!validValuesList.isEmpty()) {
                if (validValuesList.size() != dataValues.size()) {
                    logger.info("iiot_data_fabric_time_series_batch_store--> getValidValuesList, 有过期无效数据，子表名[{}]原数据大小{}，过滤后大小{}", subTableName, dataValues.size(), validValuesList.size());
                    // Replacing the value of a key that already exists is not a structural change,
                    // so it is allowed while the iterator is open. Only removal goes through
                    // iterator.remove().
                    subTableDatas.put(subTableName, validValuesList);
                }
            } else {
                logger.info("iiot_data_fabric_time_series_batch_store--> getValidValuesList, 数据全部过期无效，子表名[{}]原数据大小{}", subTableName, dataValues.size());
                iterator.remove();
            }
        }
    }

    private void initMakeUpConsumer(RecordSet rs) {
        // Starts one makeupData loop only when none is registered. The call goes through the
        // model, so addMakeupConsumer's isStop check applies.
        if (MAKEUP_DATA_CONSUMERS.isEmpty()) {
            RecordSet test = rs.getMeta().get("iiot_data_fabric_tdengine_batch_store");
            test.call("addMakeupConsumer", "makeupData", 1);
            logger.info("iiot_data_fabric_time_series_batch_store-->历史流数据自动回补任务启动完成");
        }
    }

    private void initMakeUpErrorConsumer(RecordSet rs) {
        // The same single-loop rule as above, for makeupErrorData.
        if (MAKEUP_ERROR_DATA_CONSUMERS.isEmpty()) {
            RecordSet test = rs.getMeta().get("iiot_data_fabric_tdengine_batch_store");
            test.call("addMakeupConsumer", "makeupErrorData", 1);
            logger.info("iiot_data_fabric_time_series_batch_store-->存储异常数据自动回补任务启动完成");
        }
    }

    public void initMakeUpConsumerWithRedis(RecordSet rs) {
        String key;
        // A blank service name falls back to "server", so every instance without a name shares one
        // sorted set.
        if (StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME)) {
            key = String.format("iiot:datafabric:file:store:%s", "server");
        } else {
            key = String.format("iiot:datafabric:file:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        }
        // zcard gives the number of markers in the sorted set. A null reply is treated as zero
        // below.
        Long count = (Long) FabricConstant.Rs.RS_REDIS.call("zcard", key);
        // The consumer is only started when the sorted set holds at least one file marker.
        if (null == count || count == 0L) {
            logger.info("iiot_data_fabric_time_series_batch_store-->initMakeUpConsumerWithRedis redis[{}]文件为空，无需启动回补", key);
            return;
        }
        // Even when markers exist, a second loop is not started if one is already registered.
        if (MAKEUP_DATA_CONSUMERS.isEmpty()) {
            RecordSet test = rs.getMeta().get("iiot_data_fabric_tdengine_batch_store");
            test.call("addMakeupConsumer", "makeupData", 1);
            logger.info("iiot_data_fabric_time_series_batch_store-->initMakeUpConsumerWithRedis 历史流数据自动回补任务启动完成");
        }
    }

    public void initMakeUpErrorConsumerWithRedis(RecordSet rs) {
        String key;
        // The same key scheme as the store markers, under the error prefix that makeupErrorData
        // pops from.
        if (StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME)) {
            key = String.format("iiot:datafabric:file:error:store:%s", "server");
        } else {
            key = String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        }
        Long count = (Long) FabricConstant.Rs.RS_REDIS.call("zcard", key);
        // An empty or missing sorted set starts nothing.
        if (null == count || count == 0L) {
            logger.info("iiot_data_fabric_time_series_batch_store-->initMakeUpErrorConsumerWithRedis redis[{}]文件为空，无需启动回补", key);
            return;
        }
        // At most one makeupErrorData loop is started this way.
        if (MAKEUP_ERROR_DATA_CONSUMERS.isEmpty()) {
            RecordSet test = rs.getMeta().get("iiot_data_fabric_tdengine_batch_store");
            test.call("addMakeupConsumer", "makeupErrorData", 1);
            logger.info("iiot_data_fabric_time_series_batch_store-->initMakeUpErrorConsumerWithRedis 存储异常数据自动回补任务启动完成");
        }
    }

    /**
     * Starts num loops of one makeup method through the task service. The makeupType string both
     * picks the registry and names the method the task calls.
     */
    @MethodService(name = "addMakeupConsumer", description = "添加回补消费者", auth = "addMakeupConsumer")
    public int addMakeupConsumer(RecordSet rs, String makeupType, int num) {
        if (isStop) {
            throw new AppException("iiot_data_fabric_time_series_batch_store-->消费服务已停止，无法添加回补消费者");
        }
        // An unknown makeupType returns 0 and starts nothing.
        if (num < 0 || StringUtils.isBlank(makeupType)) {
            return 0;
        }
        long interval = 0L;
        ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> target;
        switch (makeupType) {
            case "makeupData":
                target = MAKEUP_DATA_CONSUMERS;
                // Both types get a fixed 60-second pause. For makeupErrorData it can be overridden
                // at run time through updateGlobalInterval.
                interval = 60L * 1000;
                break;
            case "makeupErrorData":
                target = MAKEUP_ERROR_DATA_CONSUMERS;
                interval = 60L * 1000;
                break;
            default:
                return 0;
        }
        for (int i = 0; i < num; i++) {
            try {
                // The same counter is used as for live consumers, so the codes in the shared
                // cancel map stay unique.
                int consumerCode = IdCounter.incrementAndGet();

                //执行回补任务
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) FabricConstant.Rs.RS_TASK.call(
                        "realTimeTaskWithArgs",
                        "iiot_data_fabric_tdengine_batch_store",
                        makeupType,
                        new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }},
                        (Object) interval);

                target.add(new Tuple<>(consumerCode, consumer));
                // The map flag is kept as for live consumers, but the makeup loops stop through
                // the cancel counts, not this map.
                consumerCancelTagMap.put(consumerCode, false);
            } catch (Exception ex) {
                // A failure for one consumer is logged, and the loop moves on to the next.
                logger.error("iiot_data_fabric_time_series_batch_store-->添加第【{}】个【{}】类型数据回补消费者异常", num, makeupType, ex);
            }
        }
        int currentSize = target.size();
        logger.info("iiot_data_fabric_time_series_batch_store-->添加【{}】个【{}】类型数据回补消费者，当前总消费者【{}】个", num, makeupType, currentSize);
        return currentSize;
    }

    @MethodService(name = "removeMakeupConsumer", description = "移除回补消费者", auth = "removeMakeupConsumer")
    public int removeMakeupConsumer(RecordSet rs, String makeupType, int num) {
        // A negative count or blank type returns -1, while an unknown type returns 0.
        // addMakeupConsumer returns 0 in all three cases.
        if (num < 0 || StringUtils.isBlank(makeupType)) {
            return -1;
        }
        ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> target;
        switch (makeupType) {
            case "makeupData":
                target = MAKEUP_DATA_CONSUMERS;
                break;
            case "makeupErrorData":
                target = MAKEUP_ERROR_DATA_CONSUMERS;
                break;
            default:
                return 0;
        }

        for (int i = 0; i < num; i++) {
            // Removes from the head, so the oldest makeup consumers go first.
            Tuple<Integer, CompletableFuture<Object>> consumer = target.poll();
            if (consumer != null) {
                consumer.getItem2().cancel(true);
                // The makeup loops check the cancel count, not this flag. Each increment lets
                // exactly one running loop of this type exit after its next sleep.
                consumerCancelTagMap.put(consumer.getItem1(), true);
                (target == MAKEUP_DATA_CONSUMERS ? MAKEUP_DATA_CANCEL_COUNT : MAKEUP_ERROR_DATA_CANCEL_COUNT).incrementAndGet();
                consumer = null;
            }
        }
        int currentSize = target.size();
        logger.info("iiot_data_fabric_time_series_batch_store-->移除【{}】个【{}】类型数据回补消费者，当前总消费者【{}】个", num, makeupType, currentSize);
        return currentSize;
    }

    /**
     * Sets the pause for makeupErrorData loops. A null interval throws when it is unboxed for set.
     * Zero or a negative value turns the override off, and a running loop picks up a change only
     * at its next pause.
     */
    @MethodService(description = "修改makeupErrorData回补消费者速率")
    public long updateGlobalInterval(RecordSet rs, Long interval) {
        globalInterval.set(interval);
        logger.info("iiot_data_fabric_time_series_batch_store-->updateGlobalInterval 修改makeupErrorData回补消费者速率[{}]", interval);
        return globalInterval.get();
    }

    /**
     * Reports registered entries for the type. A loop that has ended because of cancelConsume
     * still counts.
     */
    @MethodService(description = "获取回补消费者数量")
    public int getMakeupConsumerCount(RecordSet rs, String makeupType) {
        int num = 0;
        // An unknown type gives 0, and a null type throws on the switch.
        switch (makeupType) {
            case "makeupData":
                num = MAKEUP_DATA_CONSUMERS.size();
                break;
            case "makeupErrorData":
                num = MAKEUP_ERROR_DATA_CONSUMERS.size();
                break;
            default:
                break;
        }
        return num;
    }

    /**
     * The file name holds the subtable count and the current millis. The payload is the bare
     * subtable -> rows map, which is the shape makeupData reads back.
     */
    public void saveToRestoreFile(RecordSet rs, Map<String, List<Map<String, Object>>> valuesList, String measurement) {
        // For example, a map with 3 subtables saved at millis 1000 becomes store_3_1000.json.
        String fileName = "store_" + valuesList.size() + "_" + System.currentTimeMillis() + ".json";
        String content = JSONObject.toJSONString(valuesList);
        // The second item of the result is logged on success. In makeUpErrorDataHandler the same
        // item is split on | and expected to give the three-part table|file|key marker.
        Tuple<Boolean, String> save = FileRedisUtil.save(rs, FabricConstant.TEMP_DIR, fileName, content, measurement);

        if (!save.getItem1()) {
            // On a failed save the whole JSON payload is written to the error log.
            logger.error("iiot_data_fabric_time_series_batch_store-->存入恢复文件失败：{}", content);
        } else {
            logger.info("iiot_data_fabric_time_series_batch_store-->存入恢复文件成功：{}", save.getItem2());
        }
        // 9.初始化回补消费者
        initMakeUpConsumer(rs);
    }

    /**
     * Writes a JSON object whose values key holds the subtable-to-rows map and whose error key
     * holds the cleaned error text, the shape makeUpErrorDataHandler reads. The save result is
     * returned so that caller can check the new marker.
     */
    public Tuple<Boolean, String> saveToErrorFile(RecordSet rs, Map<String, List<Map<String, Object>>> valuesList, String result, String measurement) {
        // The reply is reduced to its desc part, or cut to 500 characters if it cannot be parsed,
        // before it goes into the file.
        String handlerError = handleInsertError(result);

        //存储异常错误记录
        String fileName = "error_store_" + valuesList.size() + "_" + System.currentTimeMillis() + ".json";
        Map<String, Object> errorValuesMap = new HashMap<>();
        errorValuesMap.put("values", valuesList);
        errorValuesMap.put("error", handlerError);
        String content = JSONObject.toJSONString(errorValuesMap);
        Tuple<Boolean, String> saveResult = FileRedisUtil.save(rs, FabricConstant.TEMP_DIR, fileName, content, measurement);

        if (!saveResult.getItem1()) {
            logger.error("iiot_data_fabric_time_series_batch_store-->存入异常文件失败：{}", content);
        } else {
            logger.info("iiot_data_fabric_time_series_batch_store-->存入异常文件成功：{}", saveResult.getItem2());
        }

        // 9.初始化回补消费者
        initMakeUpErrorConsumer(rs);
        return saveResult;
    }

    /**
     * Each pass sleeps, checks the cancel count, binds a fresh meta, pings the store while the
     * channel is marked closed, and then pops and replays markers in score order until the set is
     * empty or a replay fails.
     */
    public void makeupData(RecordSet rs, long interval) {
        String key;
        if (StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME)) {
            key = String.format("iiot:datafabric:file:store:%s", "server");
        } else {
            key = String.format("iiot:datafabric:file:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        }
        isStop = false;
        // Declared outside the loop so that both catch blocks can log the last popped marker.
        String fileFlag = null;
        while (!isStop) {
            try {
                // 回补间隔
                Thread.sleep(interval);
                // If more cancellations are queued than loops of this type are running, the
                // leftover count stops the next makeupData loop that starts.
                if (MAKEUP_DATA_CANCEL_COUNT.getAndUpdate(n -> n > 0 ? n - 1 : n) > 0) {
                    return;
                }
                Meta meta = rs.getMeta().createNewMeta();
                try {
                    BaseContextHandler.setMeta(meta);

                    // 3.如果存储通道不可用，则检查存储通道
                    RecordSet storeRs = meta.get("iiot_data_fabric_timeseries_store");
                    // While the channel is marked closed, each pass only pings. Files are popped
                    // only once a ping succeeds or a store call has marked the channel open.
                    if (!isStoreChannelOpen) {
                        isStoreChannelOpen = (boolean) storeRs.call("ping", "TDengine");
                        if (!isStoreChannelOpen) {
                            logger.error("iiot_data_fabric_time_series_batch_store-->存储服务不可用");
                            // The continue still runs the finally below, which closes the meta
                            // before the next sleep.
                            continue;
                        }
                    }

                    //循环处理redis
                    boolean isSuccess = false;
                    // The round goes on only while isSuccess is true, so one failed file ends it
                    // and the remaining markers wait for the next pass.
                    do {
                        // 回补文件进行回补
                        fileFlag = (String) FabricConstant.Rs.RS_REDIS.call("zpopmin", key);
                        if (StringUtils.isBlank(fileFlag)) {
                            isSuccess = false;
                        } else {
                            logger.info("iiot_data_fabric_time_series_batch_store-->历史流数据回补文件【{}】回补开始", fileFlag);
                            // A marker has the form table|file|key. Any other number of parts is
                            // dropped for good.
                            String[] fileFlagArray = StringUtils.split(fileFlag, "|");
                            if (fileFlagArray.length != 3) {
                                isSuccess = false;
                                logger.error("iiot_data_fabric_time_series_batch_store-->历史流数据回补文件【{}】标识长度异常，删除标识", fileFlag);
                                key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:store:%s", "server") : String.format("iiot:datafabric:file:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
                                FabricConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
                            } else {
                                String tableName = fileFlagArray[0];
                                String fileName = fileFlagArray[1];
                                String fileKey = fileFlagArray[2];

                                // The file is read under this pass's meta, using the file name and
                                // key taken from the marker.
                                String valuesListStr = FileRedisUtil.read(meta, FabricConstant.TEMP_DIR, fileName, fileKey);
                                if (StringUtils.isBlank(valuesListStr)) {
                                    logger.warn("iiot_data_fabric_time_series_batch_store-->历史流数据回补文件【{}】内容为空，删除标识缓存", fileFlag);
                                    // In a do-while, continue jumps to the while test, so with
                                    // isSuccess true the next marker is popped at once.
                                    FileRedisUtil.removeNonResult(meta, FabricConstant.TEMP_DIR, tableName, fileName, fileKey);
                                    // 记录完成
                                    isSuccess = true;
                                    // 跳过这次循环继续
                                    continue;
                                }

                                //文件内容转换为map，判断文件是否损坏
                                Map<String, List<Map<String, Object>>> valuesList;
                                try {
                                    // The JSON is parsed into a raw Map, so the nested types are
                                    // not checked when it is assigned to valuesList.
                                    valuesList = JSON.parseObject(valuesListStr, Map.class);
                                } catch (Exception ex) {
                                    logger.error("iiot_data_fabric_time_series_batch_store-->历史流数据回补文件【{}】可能损坏，不是标准的json文件", fileFlag);
                                    // 结束这次循环，继续下次循环，记录错误
                                    FileRedisUtil.removeNonResult(meta, FabricConstant.TEMP_DIR, tableName, fileName, fileKey);

                                    // A corrupt file ends this drain round after its marker is
                                    // removed. The remaining files wait for the next interval.
                                    isSuccess = false;
                                    continue;
                                }

                                // 4.使用回补数据，进行存储
                                RecordSet batchStore = meta.get("iiot_data_fabric_tdengine_batch_store");
                                // This goes through the model call so restoreData runs with this
                                // pass's meta. A false result ends the round, and restoreData has
                                // already moved the data to another file.
                                isSuccess = (boolean) batchStore.call("restoreData", tableName, fileName, fileKey, valuesList);

                                if (isSuccess) {
                                    // The marker's file is handed to removeNonResult only when
                                    // restoreData reports success, here with the loop's own rs and
                                    // not the pass meta.
                                    FileRedisUtil.removeNonResult(rs, FabricConstant.TEMP_DIR, tableName, fileName, fileKey);
                                    logger.info("iiot_data_fabric_time_series_batch_store-->历史流数据回补文件【{}】回补成功", fileFlag);
                                } else {
                                    logger.error("iiot_data_fabric_time_series_batch_store-->历史流数据回补文件【{}】回补失败", fileFlag);
                                }
                            }

                        }
                    } while (isSuccess);

                    // The flush runs only when the round finishes without an exception. The
                    // continue after a failed ping skips it.
                    meta.flush();
                } catch (Exception ex) {
                    // Unlike makeupErrorData, this catch does not put the popped marker back in
                    // the sorted set.
                    logger.error("iiot_data_fabric_time_series_batch_store-->历史流数据回补文件【{}】失败", fileFlag, ex);
                } finally {
                    if (meta != null) {
                        meta.close();
                    }
                    BaseContextHandler.remove();
                }
            } catch (Exception ex) {
                // This also catches an InterruptedException from the sleep, so an interrupt is
                // logged and the loop goes on to its next pass instead of ending.
                logger.error("iiot_data_fabric_time_series_batch_store-->测点存储，历史流数据回补文件【{}】回补任务发生异常", fileFlag, ex);
            }
        }
    }

    //异常数据执行回补任务
    public void makeupErrorData(RecordSet rs, long interval) {
        String key;
        if (StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME)) {
            key = String.format("iiot:datafabric:file:error:store:%s", "server");
        } else {
            key = String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        }
        isStop = false;
        String fileFlag = null;
        while (!isStop) {
            Meta meta  = null;
            // Both are reset each pass, so the catch and finally below act only on this pass's
            // meta and marker.
            fileFlag = null;
            try {
                // 回补间隔
                long globalIntervalValue = globalInterval.get();
                // A positive global interval set through updateGlobalInterval overrides the
                // per-consumer interval. The default of -1 keeps the per-consumer value.
                if (globalIntervalValue > 0L) {
                    Thread.sleep(globalIntervalValue);
                } else {
                    Thread.sleep(interval);
                }
                // A leftover cancel count stops the next makeupErrorData loop in the same way as
                // for makeupData.
                if (MAKEUP_ERROR_DATA_CANCEL_COUNT.getAndUpdate(n -> n > 0 ? n - 1 : n) > 0) {
                    return;
                }
                meta = rs.getMeta().createNewMeta();
                BaseContextHandler.setMeta(meta);
                // 如果存储通道不可用，则检查存储通道
                RecordSet storeRs = meta.get("iiot_data_fabric_timeseries_store");
                // A failed ping ends the pass. The continue still runs the finally, which closes
                // the meta created above.
                if (!isStoreChannelOpen) {
                    isStoreChannelOpen = (boolean) storeRs.call("ping", "TDengine");
                    if (!isStoreChannelOpen) {
                        logger.error("makeupErrorData-->存储服务不可用");
                        continue;
                    }
                }

                //循环处理redis
                boolean isSuccess = false;
                do {
                    // 回补文件进行回补
                    fileFlag = (String) FabricConstant.Rs.RS_REDIS.call("zpopmin", key);
                    if (StringUtils.isBlank(fileFlag)) {
                        isSuccess = false;
                    } else {
                        String[] fileFlagArray = StringUtils.split(fileFlag, "|");
                        // Unlike makeupData, markers with more than three parts are accepted and
                        // only the first three are used.
                        if (fileFlagArray.length < 3) {
                            isSuccess = false;
                            logger.error("makeupErrorData-->存储异常数据回补文件【{}】标识长度异常，删除标识", fileFlag);
                            key = StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:datafabric:file:error:store:%s", "server") : String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
                            FabricConstant.Rs.RS_REDIS.call("zrem", key, new String[]{fileFlag});
                        } else {
                            String tableName = fileFlagArray[0];
                            String fileName = fileFlagArray[1];
                            String fileKey = fileFlagArray[2];

                            // The handler reads the file, stores it row by row, and removes,
                            // re-adds or replaces the marker itself.
                            Map<String, Object> storeResult = makeUpErrorDataHandler(storeRs, tableName, fileName, fileKey, fileFlag);

                            // Every return path of the handler puts isSuccess, so the unboxing
                            // here always has a value.
                            isSuccess = MapUtils.getBoolean(storeResult, "isSuccess");
                        }
                    }
                    // The marker is cleared once the handler has taken it over, so the catch below
                    // only re-adds a marker that was popped but not passed on.
                    fileFlag = null;
                } while (isSuccess);
                // The flush runs only when a drain round ends without an exception.
                meta.flush();
            } catch (Exception ex) {
                logger.error("makeupErrorData-->存储异常数据回补文件【{}】回补任务发生异常", fileFlag, ex);
                // Any failure in the pass puts a popped marker that was not yet handled back,
                // scored with the current time.
                if (StringUtils.isNotBlank(fileFlag)) {
                    reAddRedis(key, fileFlag);
                }
            } finally {
                if (meta != null) {
                    meta.close();
                }
                BaseContextHandler.remove();
            }
        }
    }

    private void reAddRedis(String key, String fileFlag) {
        // zscore gives the marker's current score, or null when the marker is not in the set.
        Double score = (Double) FabricConstant.Rs.RS_REDIS.call("zscore", key, fileFlag);
        // The marker is only re-added when it is absent or has a negative score, so an existing
        // entry keeps its place in the order.
        boolean isRePush = null == score || score < 0.0;
        if (isRePush) {
            // The marker is stored with the current millis as its score, so it is popped after
            // every older marker.
            FabricConstant.Rs.RS_REDIS.call("saddOne", key, System.currentTimeMillis(), fileFlag);
        } else {
            logger.info("makeupErrorData-> redis已存在file[{}],无需重新插入", fileFlag);
        }
    }

    /**
     * Replays one error file. An empty file drops the marker and counts as success, and an
     * unreadable file drops it and counts as failure. When every row stores, the file is removed.
     * A partial failure moves the failed rows to a new error file and removes the old one, while a
     * full failure re-adds the marker and keeps the file.
     */
    private Map<String, Object> makeUpErrorDataHandler(RecordSet rs, String tableName, String fileName, String fileKey, String fileFlag) {
        String key;
        if (StringUtils.isBlank(FabricConstant.CURRENT_SERVICE_NAME)) {
            key = String.format("iiot:datafabric:file:error:store:%s", "server");
        } else {
            key = String.format("iiot:datafabric:file:error:store:%s", FabricConstant.CURRENT_SERVICE_NAME);
        }
        // The map carries isSuccess on every return path, and msg on the paths that fail.
        Map<String, Object> result = new HashMap<>();
        boolean isSuccess = false;
        try {
            Map<String, List<Map<String, Object>>> valuesList;
            try {
                // rs here is the time-series store record set the loop passed in, so the file is
                // read through its meta.
                String valuesListStr = FileRedisUtil.read(rs, FabricConstant.TEMP_DIR, fileName, fileKey);
                if (StringUtils.isBlank(valuesListStr)) {
                    logger.warn("makeUpErrorDataHandler-->存储异常数据回补文件【{}】内容为空，删除标识缓存", fileFlag);
                    FileRedisUtil.removeNonResult(rs, FabricConstant.TEMP_DIR, tableName, fileName, fileKey);
                    // 记录完成
                    isSuccess = true;
                    result.put("isSuccess", isSuccess);
                    return result;
                }

                Map<String, Object> valuesObject = JSON.parseObject(valuesListStr, Map.class);
                MapUtils.getString(valuesObject, "error");
                // A file with no values key leaves valuesList null. The stream below then throws
                // into the outer catch, which re-adds the marker.
                valuesList = (Map<String, List<Map<String, Object>>>) MapUtils.getObject(valuesObject, "values");
            } catch (Exception ex) {
                logger.error("makeUpErrorDataHandler-->存储异常数据回补文件【{}】可能损坏，不是标准的json文件", fileFlag);
                // 结束这次循环，继续下次循环，记录错误
                FileRedisUtil.removeNonResult(rs, FabricConstant.TEMP_DIR, tableName, fileName, fileKey);
                isSuccess = false;
                result.put("isSuccess", isSuccess);
                result.put("msg", String.format("存储异常数据回补文件【%s】可能损坏，不是标准的json文件", fileFlag));
                return result;
            }

            String error = null;
            // 逐条存储
            RecordSet storeRs = rs.getMeta().get("iiot_data_fabric_timeseries_store");
            // Rows are stored one at a time so that only the rows that fail are kept. totalSize is
            // used to tell a partial failure from a full one.
            long totalSize = valuesList.values().stream().mapToInt(List::size).sum();
            // Collects the rows that failed, keyed by the renamed subtable, to be written to the
            // next error file.
            Map<String, List<Map<String, Object>>> fieldDatas = new HashMap<>();
            for (Map.Entry<String, List<Map<String, Object>>> dataEntry : valuesList.entrySet()) {
                // Dots in subtable names become underscores before storing, and failed rows are
                // kept under the new name.
                String subTableName = dataEntry.getKey().replace(".","_");
                for (Map<String, Object> dataMap : dataEntry.getValue()) {
                    Map<String, List<Map<String, Object>>> tmpDatas = new HashMap<>();
                    // Each call sends a one-row, one-subtable map, so one bad row cannot fail the
                    // rest.
                    tmpDatas.put(subTableName, Stream.of(dataMap).collect(Collectors.toList()));
                    try {
                        String storeResult = (String) storeRs.call("createDataAndReturn",
                                "TDengine",
                                tableName,
                                tmpDatas);
                        // Here any reply that contains "success" counts as stored, and only the
                        // first error text is kept for the new file.
                        if (StringUtils.isEmpty(storeResult) || !storeResult.contains("success")) {
                            fieldDatas.computeIfAbsent(subTableName, k -> new ArrayList<>());
                            fieldDatas.get(subTableName).add(dataMap);
                            if (null == error) {
                                error = storeResult;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("makeUpErrorDataHandler--> 插入数据异常: fileName: {}, fileKey: {}}, values: {}", fileName, fileKey, JSON.toJSONString(tmpDatas), e);
                        if (null == error) {
                            error = e.getMessage();
                        }
                        fieldDatas.computeIfAbsent(subTableName, k -> new ArrayList<>());
                        fieldDatas.get(subTableName).add(dataMap);
                    }
                }
            }
            // No failed rows means every row stored, so the file and its marker are removed and
            // the round goes on.
            if (MapUtils.isEmpty(fieldDatas)) {
                FileRedisUtil.removeNonResult(rs, FabricConstant.TEMP_DIR, tableName, fileName, fileKey);
                isSuccess = true;
                result.put("isSuccess", isSuccess);
                logger.info("makeUpErrorDataHandler-->存储异常数据回补文件【{}】回补成功", fileFlag);
            } else {
                long fieldSize = fieldDatas.values().stream().mapToInt(List::size).sum();
                // For example, with 10 rows and 3 failures successSize is 7: the 3 rows go to a
                // new error file and the old file is removed. With 10 failures successSize is 0,
                // so the marker is re-added and the file is kept.
                long successSize = totalSize - fieldSize;
                logger.error("makeUpErrorDataHandler-->异常列表数据存储: fileName: {}, fileKey: {}}, 成功: {}, 失败: {}, error: {}", fileName, fileKey, successSize, fieldSize, error);
                // If nothing was stored, the marker is put back and the file is kept. isSuccess
                // stays false, so the drain round stops and the same file is retried later.
                if (successSize == 0L) {
                    reAddRedis(key, fileFlag);
                } else {
                    // 失败部分重新保存为异常文件
                    isSuccess = true;
                    // This saves the failed rows with the first error seen. If no makeupErrorData
                    // loop is registered, it also starts one.
                    Tuple<Boolean, String> saveResult = saveToErrorFile(rs, fieldDatas, error, tableName);
                    String newFileFlag = saveResult.getItem2();
                    String[] split = newFileFlag.split("\\|");
                    // When the returned marker does not split into three parts, the old marker is
                    // re-added and the old file is kept.
                    if (split.length != 3) {
                        logger.error("iiot_data_fabric_file_makeup-->save, 异常列表数据存储异常: fileName: {}, fileKey: {}}, values: {}", fileName, fileKey, JSON.toJSONString(fieldDatas));
                        reAddRedis(key, fileFlag);
                    } else {
                        // The old file is removed only once the new error file's marker has the
                        // expected form.
                        FileRedisUtil.removeFile(rs, FabricConstant.TEMP_DIR, tableName, fileName, fileKey);
                    }
                }
            }
            result.put("isSuccess", isSuccess);
            return result;
        } catch (Exception e) {
            // Any other failure, for example an unexpected type in the file, puts the marker back
            // so that a later pass tries it again.
            logger.error("makeUpErrorDataHandler-->存储异常数据回补文件【{}】回补任务发生异常", fileFlag, e);
            result.put("isSuccess", false);
            result.put("msg", e.getMessage());
            reAddRedis(key, fileFlag);
        }
        return result;
    }

    /**
     * Stores one restore file's data in a single call and reports whether it is now handled. On
     * false the data has already gone to a new restore file or an error file. fileName and fileKey
     * are only passed on to RetryBatchInsert, which uses them to clear the old marker when its
     * retries fail.
     */
    public boolean restoreData(RecordSet rs, String tableName, String fileName, String fileKey, Map<String, List<Map<String, Object>>> valuesList) {
        long t = System.currentTimeMillis();
        String result = "";
        // The store model comes from the meta of the rs given, which for makeupData is the pass
        // meta.
        RecordSet storeRs = rs.getMeta().get("iiot_data_fabric_timeseries_store");
        try {
            //批量存储测点
            result = (String) storeRs.call("createDataAndReturn",
                    "TDengine",
                    tableName,
                    valuesList);
        } catch (Exception e) {
            logger.error("iiot_data_fabric_time_series_batch_store-->测点存储，调用【batchInsert2】发生异常，存入自动回补文件：", e);
            isStoreChannelOpen = false;
            // A call that throws marks the channel closed, so the makeup loops ping before popping
            // more files.
            saveToRestoreFile(rs, valuesList, tableName);
            return false;
        }

        // Only the exact text success counts here too.
        if ("success".equals(result)) {
            isStoreChannelOpen = true;
            //成功
            logger.info("iiot_data_fabric_time_series_batch_store-->测点存储，存储测点类型({}), 数量：{}, 花费毫秒数：{}", tableName, valuesList.size(), (System.currentTimeMillis() - t));
            return true;
        } else {
            logger.error("iiot_data_fabric_time_series_batch_store-->测点存储，存储测点类型({}), 数量：{}, 失败详情：{}", tableName, valuesList.size(), result);
            // Unlike batchInsertData, restoreData matches these keywords only at the start of the
            // reply, except for 401, which is matched anywhere.
            if (result.startsWith("timeout")) {
                // A timeout reply counts as the service being reachable, so the channel stays
                // marked open while retrying.
                isStoreChannelOpen = true;
                logger.info("iiot_data_fabric_time_series_batch_store-->测点存储，存储服务连接超时，准备重试");
                //重试
                return RetryBatchInsert(tableName, fileName, fileKey, valuesList, 3);
            } else if (result.startsWith("disconnect")) {
                // The data goes to a new restore file, and makeupData stops this round because
                // false is returned.
                isStoreChannelOpen = false;
                logger.info("iiot_data_fabric_time_series_batch_store-->测点存储，存储服务连接失败，存入自动回补文件");
                //存储异常文件
                saveToRestoreFile(rs, valuesList, tableName);
                return false;
            } else if (result.startsWith("expire")) {
                logger.info("iiot_data_fabric_time_series_batch_store-->测点存储，包含过期数据，过滤数据后重试");
                // The expire branch here looks up the retention days for TDengine. A
                // non-positive day count makes every row expire, and true is then returned with
                // nothing stored.
                int durationDay = (int) storeRs.call("getRetentionPolicyDayForDatabase", "TDengine");

                //更新存储数据，只存储未过期数据到存储服务
                updateValidValuesList(valuesList, durationDay);

                //重新提交数据
                if (MapUtils.isNotEmpty(valuesList)) {
                    // The recursion ends once a reply is not an expire, or once every row has been
                    // filtered out.
                    return restoreData(rs, tableName, fileName, fileKey, valuesList);
                } else {
                    // True is returned with nothing stored, so makeupData treats the file as
                    // replayed and removes its marker.
                    return true;
                }
            } else if (result.contains("401 (Unauthorized)")) {
                // A 401 reply is retried three times, and a final failure moves the data to an
                // error file.
                isStoreChannelOpen = true;
                logger.info("iiot_data_fabric_time_series_batch_store-->测点存储，存储服务发生401认证异常，准备重试");
                //重试
                return RetryBatchInsert(tableName, fileName, fileKey, valuesList, 3);
            } else {
                isStoreChannelOpen = true;
                logger.info("iiot_data_fabric_time_series_batch_store-->测点存储，存储服务发生未知异常，存入异常文件");
                // Unknown errors are retried three times, and then written to the error file by
                // RetryBatchInsert.
                return RetryBatchInsert(tableName, fileName, fileKey, valuesList, 3);
            }
        }
    }
}
