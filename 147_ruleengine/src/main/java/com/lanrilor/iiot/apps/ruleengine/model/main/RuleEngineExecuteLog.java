/*
 * Buffers rule-engine execution log records in a static in-memory queue and writes them in batches
 * to whichever time-series store model the "time_series_store" model names as its default. Callers
 * of create and update only enqueue rows. Consumers started by addConsumer run consume as tasks
 * that poll the queue and call batchInsert. cancelConsume raises a shared stop flag and drains
 * what is left synchronously. batchInsert splits each row into tags and fields through
 * parseTagsAndFields. search and count turn time strings in filters into epoch milliseconds before
 * querying the store, and search formats times in the returned rows back into strings.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.KeyLogUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.UniqueIdGenerator;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_ruleengine_execute_log",
        type = Model.ModelType.Data,
        displayName = "规则引擎流程执行日志",
        displayFormat = "{name}"
)
public class RuleEngineExecuteLog extends BaseModel<RuleEngineExecuteLog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineExecuteLog.class);

    /**
     * Shared by every instance and thread: create and update add rows here, and consume and
     * cancelConsume remove them, so a row stays only in memory until one of them polls it.
     */
    private static final ConcurrentLinkedQueue<Map<String, Object>> EXECUTE_LOG_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Each entry pairs the id from UniqueIdGenerator with the future of a running consume task;
     * removeConsumer polls entries from the head, so the oldest consumers are cancelled first.
     */
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> EXECUTE_LOG_CONSUMERS = new ConcurrentLinkedQueue<>();
    /**
     * Read by every consume loop on each pass; cancelConsume sets it, and each consume call clears
     * it when it starts.
     */
    private static boolean isStop = false;

    /**
     * Counts rows per start timestamp (epoch ms) to fill in the sequence_number tag; entries
     * expire 180 s after their last write and the cache holds at most 50000 keys.
     */
    private static final Cache<Long, Integer> TIMESTAMP_2_SEQUENCE_MAP = Caffeine.newBuilder()
            .expireAfterWrite(180, TimeUnit.SECONDS)
            .maximumSize(50000)
            .build();

    @Property(
            displayName = "规则引擎当前版本ID",
            length = 64,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String rule_engine_current_version_id;

    @Property(
            displayName = "规则引擎ID",
            length = 64,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String rule_engine_id;

    @Property(
            displayName = "规则引擎名称",
            length = 128,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String rule_engine_name;

    @Property(
            displayName = "规则引擎节点ID",
            length = 64,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String rule_engine_node_id;

    @Property(
            displayName = "规则引擎节点名称",
            length = 128,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String rule_engine_node_name;

    @Property(
            displayName = "执行实例ID",
            length = 64,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String execute_instance_id;

    @Property(
            displayName = "执行状态",
            length = 16,
            dataType = DataType.SELECTION,
            defaultValue = "RUNNING"
    )
    @Selection(values = {
        @Option(label = "运行中", value = "RUNNING"),
        @Option(label = "已成功", value = "SUCCEED"),
        @Option(label = "已失败", value = "FAILED"),
    })
    private String execute_status;

    @Property(
            displayName = "执行开始时间",
            dataType = DataType.DATE_TIME,
            dateFormat = "yyyy-MM-dd HH:mm:ss.SSS"
    )
    private String execute_start_time;

    @Property(
            displayName = "执行结束时间",
            dataType = DataType.DATE_TIME,
            dateFormat = "yyyy-MM-dd HH:mm:ss.SSS"
    )
    private String execute_end_time;

    @Property(
            displayName = "执行耗时（ms）",
            dataType = DataType.INTEGER,
            defaultValue = "0"
    )
    private Long execute_spend_millis;

    @Property(
            displayName = "日志内容",
            length = 10240,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String content;

    @Property(
            displayName = "错误信息",
            length = 10240,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String error_message;

    @Property(
            displayName = "输入消息",
            length = 10240,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String message_in;

    @Property(
            displayName = "输出消息",
            length = 10240,
            dataType = DataType.STRING
    )
    @Validate.NotBlank
    private String message_out;

    /**
     * Execution order; when a row lacks it, parseTagsAndFields supplies a count of rows that share
     * the same start timestamp.
     */
    @Property(
            displayName = "执行顺序",
            dataType = DataType.INTEGER
    )
    @Validate.NotBlank
    private Integer sequence_number;

    @MethodService(
            name = "getQueueSize",
            description = "获取队列长度",
            auth = "getQueueSize"
    )
    public int getQueueSize(RecordSet rs) {
        // The size counts rows queued but not yet polled by a consumer or by cancelConsume.
        return EXECUTE_LOG_QUEUE.size();
    }

    @MethodService(
            description = "获取消费者数量"
    )
    public int getConsumerCount(RecordSet rs) {
        return EXECUTE_LOG_CONSUMERS.size();
    }

    /**
     * Raises the stop flag so consume loops exit at their next check, then drains the queue on the
     * calling thread.
     */
    public void cancelConsume(RecordSet rs) {
        isStop = true;
        if (EXECUTE_LOG_QUEUE.size() <= 0) {
            return;
        }
        String message = String.format("规则引擎服务-->共计%s条执行日志存储落库", EXECUTE_LOG_QUEUE.size());
        LOGGER.info(message);
        KeyLogUtils.info(RuleEngineConstant.Rs.RS_LOG, message);

        // Rows are written in chunks of 50000: a queue of 120000 rows gives two full inserts
        // inside the loop and one insert of 20000 after it.
        List<Map<String, Object>> valuesList = new ArrayList<>(50000);
        Map<String, Object> polled;
        while ((polled = EXECUTE_LOG_QUEUE.poll()) != null) {
            valuesList.add(polled);
            if (valuesList.size() == 50000) {
                batchInsert(rs, valuesList);
                valuesList.clear();
            }
        }
        if (valuesList.size() > 0) {
            batchInsert(rs, valuesList);
        }
    }

    @MethodService(
            name = "addConsumer",
            description = "添加消费者",
            auth = "addConsumer"
    )
    public int addConsumer(RecordSet rs, int maxBatchSize, long interval, int num) {
        // Once cancelConsume has raised the flag, no consumer can be added until some consume call
        // clears it again.
        if (isStop) {
            throw new AppException("规则引擎服务-->消费服务已停止，无法添加消费者");
        }
        // A negative argument adds nothing and returns 0 rather than the current count; num of 0
        // just returns the current count.
        if (maxBatchSize < 0 || interval < 0 || num < 0) {
            return 0;
        }
        for (int i = 0; i < num; i++) {
            try {
                int consumerCode = UniqueIdGenerator.getId();
                // interval is boxed here as a Long and maxBatchSize as an Integer, which matches
                // the casts consume applies when it reads these arguments back.
                Map<String, Object> args = new HashMap<>();
                args.put("maxBatchSize", maxBatchSize);
                args.put("interval", interval);
                args.put("consumerCode", consumerCode);

                // Runs this model's consume method as a task through the task service, with
                // jobRank 1 and the argument map; the returned future is kept so removeConsumer
                // can cancel it.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) RuleEngineConstant.Rs.RS_TASK.call("realTimeTaskWithArgs",
                        "iiot_ruleengine_execute_log", "consume", new HashMap<String, Object>() {
                            {
                                put("jobRank", 1);
                            }
                        }, args);
                EXECUTE_LOG_CONSUMERS.add(new Tuple<>(consumerCode, consumer));
            } catch (Exception ex) {
                // A failed submission is only logged, so the returned total can be lower than the
                // previous count plus num.
                LOGGER.error("规则引擎服务-->添加执行日志存储消费者失败", ex);
            }
        }
        int currentSize = EXECUTE_LOG_CONSUMERS.size();
        LOGGER.info("规则引擎服务-->添加【{}】个执行日志存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    @MethodService(
            name = "removeConsumer",
            description = "移除消费者",
            auth = "removeConsumer"
    )
    public int removeConsumer(RecordSet rs, int num) {
        // Returns -1 for a negative count; asking to remove more consumers than exist simply
        // empties the queue.
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            Tuple<Integer, CompletableFuture<Object>> consumer = EXECUTE_LOG_CONSUMERS.poll();
            if (consumer != null) {
                consumer.getItem2().cancel(true);
                consumer = null;
            }
        }
        int currentSize = EXECUTE_LOG_CONSUMERS.size();
        LOGGER.info("规则引擎服务-->移除【{}】个执行日志存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    /**
     * Loops until the stop flag is raised or the thread is interrupted while sleeping; args must
     * carry maxBatchSize as Integer, interval as Long and consumerCode as Integer, otherwise the
     * casts fail.
     */
    public void consume(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return;
        }
        int maxBatchSize = (Integer)args.get("maxBatchSize");
        long interval = (Long)args.get("interval");
        int consumerCode = (Integer)args.get("consumerCode");
        isStop = false;
         while (!isStop) {
             try {
                 do {
                     List<Map<String, Object>> valuesList = new ArrayList<>();
                     // Polls up to maxBatchSize rows, skipping null or empty polls, so a batch can
                     // be smaller than the limit.
                     for (int i = 0; i < maxBatchSize; i++) {
                         Map<String, Object> values = EXECUTE_LOG_QUEUE.poll();
                         if (MapUtils.isNotEmpty(values)) {
                             valuesList.add(values);
                         }
                     }
                     batchInsert(rs, valuesList);
                 } while (maxBatchSize > 0 && EXECUTE_LOG_QUEUE.size() > maxBatchSize / 2);
                 Thread.sleep(interval);
             } catch (InterruptedException e) {
                 LOGGER.info("规则引擎服务-->执行日志存储消费任务【{}】已取消", consumerCode);
                 break;
             }
        }
    }

    /**
     * Fetches the default store model name on every call, so changing that default redirects the
     * later batches.
     */
    private void batchInsert(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        Map<String, List<Map<String, Object>>> tagsFieldsResult = parseTagsAndFields(valuesList, storeModelName);
        List<Map<String, Object>> tagsList = tagsFieldsResult.get("tags");
        List<Map<String, Object>> fieldsList = tagsFieldsResult.get("fields");

        // Writes to the "iiot_ruleengine" database and the execute-log measurement using the
        // "sub_execute_log_" prefix; any result other than "success" is only logged, and the rows
        // already polled are not put back on the queue.
        String result = (String) rs.getMeta().get(storeModelName).call("batchInsertWithSubPre", "iiot_ruleengine", "iiot_ruleengine_execute_log", "", "sub_execute_log_", tagsList, fieldsList);
        if (!"success".equals(result)) {
            LOGGER.error("规则引擎-->批量插入规则引擎执行日志数据失败，" + result);
        }
    }

    private Map<String, List<Map<String, Object>>> parseTagsAndFields(List<Map<String, Object>> valuesList, String storeModelName) {
        // These keys become string tags and are removed from the field map; the influx store model
        // also tags by id.
        List<String> tagKeys = new ArrayList<>(Arrays.asList("rule_engine_id", "rule_engine_node_id", "sequence_number"));
        if ("iiot_influxdb".equals(storeModelName)) {
            tagKeys.add("id");
        }
        List<Map<String, Object>> tagsList = new ArrayList<>();
        List<Map<String, Object>> fieldsList = new ArrayList<>();

        for (Map<String, Object> values : valuesList) {
            Long ts = getTimestamp(values.get("execute_start_time"));
            // Counts this row under its start timestamp; rows with no start time all share key 0.
            // Three rows starting at 1000 ms leave the count at 3.
            TIMESTAMP_2_SEQUENCE_MAP.asMap().merge(ts, 1, Integer::sum);

            Map<String, Object> valuesCopy = new HashMap<>(values);
            Map<String, Object> tags = new HashMap<>();
            for (String tagKey : tagKeys) {
                // A missing or null tag key makes the sequence_number tag take the current count
                // for this timestamp, for example "3" for the third row seen at 1000 ms within the
                // expiry window.
                if (valuesCopy.containsKey(tagKey) && valuesCopy.get(tagKey) != null) {
                    tags.put(tagKey, valuesCopy.get(tagKey).toString());
                } else {
                    tags.put("sequence_number", String.valueOf(TIMESTAMP_2_SEQUENCE_MAP.asMap().get(ts)));
                }
                valuesCopy.remove(tagKey);
            }

            // Stores start and end times as epoch milliseconds whether they came in as Date,
            // String or Long.
            if (values.get("execute_start_time") != null) {
                valuesCopy.put("execute_start_time", getTimestamp(values.get("execute_start_time")));
            }
            if (values.get("execute_end_time") != null) {
                valuesCopy.put("execute_end_time", getTimestamp(values.get("execute_end_time")));
            }

            // The store's time column is the start time in milliseconds; when the row has no start
            // time, it is null.
            valuesCopy.put("time", valuesCopy.get("execute_start_time"));
            tagsList.add(tags);
            fieldsList.add(valuesCopy);
        }
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        result.put("tags", tagsList);
        result.put("fields", fieldsList);
        return result;
    }

    /**
     * Returns 0 for null or any unsupported type, so such rows share timestamp key 0 in the
     * sequence cache.
     */
    private Long getTimestamp(Object date) {
        if (date == null) {
            return 0L;
        } else if (date instanceof Date) {
            return ((Date) date).getTime();
        } else if (date instanceof String) {
            return DateUtil.getTime(date.toString());
        } else if (date instanceof Long) {
            return (Long)(date);
        } else {
            return 0L;
        }
    }

    /**
     * Only enqueues the rows and returns rs unchanged; nothing is stored until a consumer or
     * cancelConsume polls them.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        EXECUTE_LOG_QUEUE.addAll(valuesList);
        return rs;
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The id comes from the record set, or from values["id"] when the record set has none; at
        // most one existing row is fetched.
        String id = rs.getId();
        if (StringUtils.isBlank(id)) {
           id = MapUtils.getString(values, "id");
        }
        List<Map<String, Object>> executeInstanceMapList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(executeInstanceMapList)) {
            return rs;
        }
        for (Map<String, Object> executeInstanceMap : executeInstanceMapList) {
            // The passed values overwrite matching keys of the stored row before the whole row is
            // queued again.
            executeInstanceMap.putAll(values);
            EXECUTE_LOG_QUEUE.add(executeInstanceMap);
        }
        // The merged row is queued, so the stored record keeps the fields that were not passed in.
        return rs;
    }

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        List<String> propertiesCustom = new ArrayList<>();
        // The first property decides the column list: "*" expands to the 15 model properties, so
        // an empty list fails here.
        if (!"*".equals(properties.get(0))) {
            propertiesCustom.addAll(properties);
        } else {
            propertiesCustom.addAll(Arrays.asList("rule_engine_current_version_id", "rule_engine_id", "rule_engine_name", "rule_engine_node_id",
                    "rule_engine_node_name", "execute_instance_id", "execute_status", "execute_start_time","execute_end_time", "execute_spend_millis",
                    "content", "error_message", "message_in", "message_out", "sequence_number"));
        }
        String propertyStr = String.join(",", propertiesCustom);
        // Time values in the filter are converted to epoch milliseconds in place, because the
        // store compares times as numbers.
        transferFilter(filter);
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.getMeta().get(storeModelName).call("queryByFilter", filter, "iiot_ruleengine", "", "iiot_ruleengine_execute_log", propertyStr, limit, offset, order);
        if (result != null && result.size() > 0) {
            for (Map<String, Object> resultItem : result) {
                if (resultItem.get("execute_start_time") != null) {
                    // Start and end times come back from the store in a raw form and are turned
                    // into strings for callers.
                    String timeStr = DateUtil.toTimeStr(resultItem.get("execute_start_time"));
                    resultItem.put("execute_start_time", timeStr);
                }
                if (resultItem.get("execute_end_time") != null) {
                    String timeStr = DateUtil.toTimeStr(resultItem.get("execute_end_time"));
                    resultItem.put("execute_end_time", timeStr);
                }
                String strTime = MapUtils.getString(resultItem, "time");
                if (StringUtils.isNotBlank(strTime)) {
                    // The store's time column is reformatted with an offset argument of 8 hours
                    // before it is returned.
                    String timeStr = DateUtil.formatDateWithAddHoursMilliSecond(DateUtil.toDate(strTime), 8);
                    resultItem.put("time", timeStr);
                }
            }
        }
        return result;
    }

    public long count(RecordSet rs, Filter filter) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        transferFilter(filter);
        // Counts over the "time" column of the same database and measurement that search queries,
        // after the same filter conversion.
        return (long) rs.getMeta().get(storeModelName).call("queryCountByFilter", filter, "time", "iiot_ruleengine", "", "iiot_ruleengine_execute_log");
    }

    private void transferFilter(Filter filter) {
        if (filter == null) {
            return;
        }
        List<String> timeProperties = Arrays.asList("time", "execute_start_time", "execute_end_time");
        // Only the elements that the filter yields as FilterOp are inspected; any other element is
        // left as it is.
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                // Converts values on time, execute_start_time and execute_end_time to
                // milliseconds, but leaves a null or a "0" value unchanged.
                if (timeProperties.contains(field) && child.getValue() != null && !child.getValue().toString().equals("0")) {
                    Long time = DateUtil.getTime(child.getValue().toString());
                    child.setValue(time);
                }
            }
        }
    }
}
