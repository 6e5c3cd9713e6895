/*
 * Buffers rule engine function node log records in memory, writes them in batches to a time-series
 * store, and reads them back from that store. create and update only append value maps to a static
 * queue. Consumers started through addConsumer run consume as background tasks that poll batches
 * and hand them to batchInsert. Before insertion, each record is split into string tags and
 * remaining fields, with time held as epoch milliseconds and a per-timestamp counter supplying
 * sequence_number when absent. cancelConsume raises a shared stop flag and drains what is left on
 * the calling thread.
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
        name = "iiot_ruleengine_function_node_log",
        type = Model.ModelType.Data,
        displayName = "规则引擎流程函数节点日志",
        displayFormat = "{name}"
)
public class RuleEngineFunctionNodeLog extends BaseModel<RuleEngineFunctionNodeLog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineFunctionNodeLog.class);

    /**
     * Static and shared by all instances: create and update append to it, while consume and
     * cancelConsume poll from it. Entries are raw value maps, not yet split into tags and fields.
     */
    private static final ConcurrentLinkedQueue<Map<String, Object>> FUNCTION_NODE_LOG_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Pairs each consumer's generated code with the future returned by the task call;
     * removeConsumer polls from the head, so the oldest consumers are cancelled first.
     */
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> FUNCTION_NODE_LOG_CONSUMERS = new ConcurrentLinkedQueue<>();

    /**
     * Counts records seen per epoch-millisecond timestamp so that records sharing a timestamp get
     * distinct sequence_number tags. Each merge counts as a write, so an entry lives 180 seconds
     * past its latest record, and at most 50000 timestamps are kept.
     */
    private static final Cache<Long, Integer> TIMESTAMP_2_SEQUENCE_MAP = Caffeine.newBuilder()
            .expireAfterWrite(180, TimeUnit.SECONDS)
            .maximumSize(50000)
            .build();

    /**
     * Shared stop flag read by every consume loop and by addConsumer; cancelConsume sets it and
     * each consume task clears it when it starts.
     */
    private static boolean isStop = false;

    @Property(displayName = "规则引擎当前版本ID", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String rule_engine_current_version_id;

    @Property(displayName = "规则引擎ID", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String rule_engine_id;

    @Property(displayName = "规则引擎名称", dataType = DataType.STRING, length = 128)
    @Validate.NotBlank
    private String rule_engine_name;

    @Property(displayName = "规则引擎节点ID", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String rule_engine_node_id;

    @Property(displayName = "规则引擎节点名称", dataType = DataType.STRING, length = 128)
    @Validate.NotBlank
    private String rule_engine_node_name;

    @Property(displayName = "执行实例ID", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String execute_instance_id;

    @Property(displayName = "执行顺序", dataType = DataType.INTEGER)
    @Validate.NotBlank
    private Integer sequence_number;

    @Property(displayName = "日志级别", dataType = DataType.STRING, length = 16)
    @Validate.NotBlank
    @Selection(
            values = {
                @Option(label = "调试", value = "DEBUG"),
                @Option(label = "告警", value = "WARN"),
                @Option(label = "信息", value = "INFO"),
                @Option(label = "错误", value = "ERROR")
            }
    )
    private String level;

    @Property(displayName = "日志内容", dataType = DataType.STRING, length = 10240)
    @Validate.NotBlank
    private String content;

    @Property(displayName = "异常堆栈信息", dataType = DataType.STRING, length = 20480)
    @Validate.NotBlank
    private String exception_stack_trace;

    @MethodService(
            name = "getQueueSize",
            description = "获取队列长度",
            auth = "getQueueSize"
    )
    public int getQueueSize(RecordSet rs) {
        return FUNCTION_NODE_LOG_QUEUE.size();
    }

    @MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs) {
        return FUNCTION_NODE_LOG_CONSUMERS.size();
    }

    /**
     * Stops consumers and flushes the remaining queue on the calling thread, in chunks of at most
     * 50000 records per insert call. Example: 120000 queued records are written as 50000 and 50000
     * inside the loop, then 20000 after it.
     */
    public void cancelConsume(RecordSet rs) {
        isStop = true;
        // Returns before logging when nothing is queued, but the stop flag stays raised.
        if (FUNCTION_NODE_LOG_QUEUE.size() <= 0) {
            return;
        }

        String message = String.format("规则引擎服务-->共计%s条函数节点日志存储落库", FUNCTION_NODE_LOG_QUEUE.size());
        LOGGER.info(message);
        KeyLogUtils.info(RuleEngineConstant.Rs.RS_LOG, message);

        List<Map<String, Object>> valuesList = new ArrayList<>(50000);
        while (FUNCTION_NODE_LOG_QUEUE.size() > 0) {
            valuesList.add(FUNCTION_NODE_LOG_QUEUE.poll());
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
        // Refuses new consumers after cancelConsume, until some consume task starts again and
        // clears the flag.
        if (isStop) {
            throw new AppException("规则引擎服务-->消费服务已停止，无法添加消费者");
        }
        // Any negative argument adds nothing and returns 0 rather than the current count; zero
        // values pass.
        if (maxBatchSize < 0 || interval < 0 || num < 0) {
            return 0;
        }

        for (int i = 0; i < num; i++) {
            try {
                // Each consumer gets its own code, carried in args so consume can log which task
                // ended.
                int consumerCode = UniqueIdGenerator.getId();
                Map<String, Object> args = new HashMap<>();
                args.put("maxBatchSize", maxBatchSize);
                args.put("interval", interval);
                args.put("consumerCode", consumerCode);
                // Schedules this model's consume method as a background task with args as its
                // second parameter; the returned future is kept so removeConsumer can cancel it.
                CompletableFuture<Object> consumer = (CompletableFuture) RuleEngineConstant.Rs.RS_TASK.call(
                        "realTimeTaskWithArgs",
                        "iiot_ruleengine_function_node_log", "consume", new HashMap<String, Object>() {
                            {
                                put("jobRank", 1);
                            }
                        },
                        args);
                FUNCTION_NODE_LOG_CONSUMERS.add(new Tuple<>(consumerCode, consumer));
            } catch (Exception ex) {
                // A failed task call is logged and skipped, so the total may grow by fewer than
                // num.
                LOGGER.error("规则引擎服务-->添加函数节点日志存储消费者失败", ex);
            }
        }
        int currentSize = FUNCTION_NODE_LOG_CONSUMERS.size();
        LOGGER.info("规则引擎服务-->添加【{}】个函数节点日志存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    @MethodService(
            name = "removeConsumer",
            description = "移除消费者",
            auth = "removeConsumer"
    )
    public int removeConsumer(RecordSet rs, int num) {
        // A negative count returns -1; asking for more consumers than exist removes them all and
        // stops without error.
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            Tuple<Integer, CompletableFuture<Object>> consumer = FUNCTION_NODE_LOG_CONSUMERS.poll();
            if (consumer != null) {
                consumer.getItem2().cancel(true);
                consumer = null;
            }
        }
        int currentSize = FUNCTION_NODE_LOG_CONSUMERS.size();
        LOGGER.info("规则引擎服务-->移除【{}】个函数节点日志存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    /**
     * args must hold maxBatchSize as Integer, interval as Long and consumerCode as Integer, or the
     * unboxing casts throw. The loop is left only when the stop flag is set or the sleep is
     * interrupted; any other exception from an insert escapes the loop and ends the task.
     */
    public void consume(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return;
        }
        int maxBatchSize = (int) args.get("maxBatchSize");
        long interval = (long) args.get("interval");
        int consumerCode = (int) args.get("consumerCode");

        // Clears a stop left by an earlier cancelConsume so this consumer can run.
        isStop = false;

        while (!isStop) {
            try {
                // Keeps draining without sleeping while more than half a batch remains. Example:
                // maxBatchSize 100 with 180 queued polls 100, sees 80 > 50, polls the last 80,
                // then sleeps interval milliseconds.
                do {
                    List<Map<String, Object>> valuesList = new ArrayList<>();
                    // Polls up to maxBatchSize times; nulls from an empty queue and empty maps are
                    // skipped, so a batch can be short or empty, and batchInsert ignores an empty
                    // batch.
                    for (int i = 0; i < maxBatchSize; i++) {
                        Map<String, Object> values = FUNCTION_NODE_LOG_QUEUE.poll();
                        if (MapUtils.isNotEmpty(values)) {
                            valuesList.add(values);
                        }
                    }

                    batchInsert(rs, valuesList);

                } while (FUNCTION_NODE_LOG_QUEUE.size() > (maxBatchSize / 2));

                Thread.sleep(interval);
            } catch (InterruptedException e) {
                LOGGER.info("规则引擎服务-->函数节点日志存储消费任务【{}】已取消", consumerCode);
                break;
            }
        }
    }

    /**
     * Writes one batch through the default time-series store model into sub-tables prefixed
     * sub_function_node_log_. A result other than success is only logged; the records were already
     * removed from the queue, so that batch is not retried.
     */
    private void batchInsert(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }

        // The store model name is looked up on each call, so a change of default store applies
        // from the next batch.
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");

        Map<String, List<Map<String, Object>>> tagsFieldsResult = parseTagsAndFields(valuesList, storeModelName);
        List<Map<String, Object>> tagsList = tagsFieldsResult.get("tags");
        List<Map<String, Object>> fieldsList = tagsFieldsResult.get("fields");

        String result = (String) rs.getMeta().get(storeModelName).call(
                "batchInsertWithSubPre",
                "iiot_ruleengine", "iiot_ruleengine_function_node_log", "",
                "sub_function_node_log_",
                tagsList, fieldsList
        );

        if (!"success".equals(result)) {
            LOGGER.error("规则引擎-->批量插入规则引擎函数节点日志数据失败，" + result);
        }
    }

    /**
     * Splits each record into a tag map of string values and a field map holding everything else,
     * returned under the keys tags and fields in matching order.
     */
    private Map<String, List<Map<String, Object>>> parseTagsAndFields(List<Map<String, Object>> valuesList, String storeModelName) {
        // 处理tag及field
        List<String> tagKeys = new ArrayList<>(Arrays.asList(
                "rule_engine_id", "rule_engine_node_id", "sequence_number"
        ));
        // For the influx store model, id is also a tag, so it is removed from the fields too.
        if ("iiot_influxdb".equals(storeModelName)) {
            tagKeys.add("id");
        }

        List<Map<String, Object>> tagsList = new ArrayList<>();
        List<Map<String, Object>> fieldsList = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            // 统一用utc时间
            Long ts = getTimestamp(values.get("time"));
            // The counter is incremented before it is read, so the first record at a timestamp
            // gets 1. Example: three records at the same millisecond without sequence_number get
            // 1, 2 and 3, even across batches within the cache lifetime.
            TIMESTAMP_2_SEQUENCE_MAP.asMap().merge(ts, 1, Integer::sum);

            Map<String, Object> valuesCopy = new HashMap<>(values);
            Map<String, Object> tags = new HashMap<>();
            for (String tagKey : tagKeys) {
                if (valuesCopy.containsKey(tagKey) && valuesCopy.get(tagKey) != null) {
                    tags.put(tagKey, String.valueOf(valuesCopy.get(tagKey)));
                } else {
                    // A missing or null value for any tag key writes the timestamp counter into
                    // sequence_number, not into that key's own tag.
                    tags.put("sequence_number", String.valueOf(TIMESTAMP_2_SEQUENCE_MAP.asMap().get(ts)));
                }
                // Tag keys are removed from the fields whether or not they had a value, so no tag
                // is also sent as a field.
                valuesCopy.remove(tagKey);
            }

            // time is replaced by the resolved milliseconds, so Date and String inputs reach the
            // store as a Long.
            valuesCopy.put("time", ts);

            tagsList.add(tags);
            fieldsList.add(valuesCopy);
        }

        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        result.put("tags", tagsList);
        result.put("fields", fieldsList);
        return result;
    }

    /**
     * Accepts Date, String parsed by DateUtil, or Long; null and any other type, Integer included,
     * fall back to the current time.
     */
    private Long getTimestamp(Object date) {
        if (date == null) {
            return System.currentTimeMillis();
        }
        if (date instanceof Date) {
            return ((Date) date).getTime();
        }
        if (date instanceof String) {
            return DateUtil.getTime(date.toString());
        }
        if (date instanceof Long) {
            return (Long) date;
        }
        return System.currentTimeMillis();
    }

    /**
     * Only enqueues: nothing is stored until a consumer or cancelConsume drains the queue, so
     * returning rs does not mean the rows exist yet. A null list makes addAll throw.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList){
        FUNCTION_NODE_LOG_QUEUE.addAll(valuesList);
        return rs;
    }

    /**
     * Resolves the id from rs first, then from values; if no existing record matches, nothing is
     * queued.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values){
        String id = rs.getId();
        if (StringUtils.isBlank(id)) {
            id = MapUtils.getString(values, "id");
        }
        List<Map<String, Object>> executeInstanceMapList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");

        if(CollectionUtils.isEmpty(executeInstanceMapList)){
            return rs;
        }

        for(Map<String, Object> executeInstanceMap : executeInstanceMapList){
            executeInstanceMap.putAll(values);
        }

        // Only the incoming values are queued, and they are written through the same batch path as
        // create.
        FUNCTION_NODE_LOG_QUEUE.add(values);
        return rs;
    }

    /**
     * properties must be non-empty, since its first entry is read; a first entry of * expands to
     * the ten stored log columns.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        List<String> propertiesCustom = new ArrayList<>();
        if (!"*".equals(properties.get(0))) {
            propertiesCustom.addAll(properties);
        } else {
            propertiesCustom.addAll(Arrays.asList("rule_engine_current_version_id", "rule_engine_id", "rule_engine_name", "rule_engine_node_id", "rule_engine_node_name", "execute_instance_id", "sequence_number", "level", "content", "exception_stack_trace"));
        }
        String propertyStr = String.join(",", propertiesCustom);

        // Rewrites the caller's filter in place, so the same Filter object holds millisecond
        // values afterwards.
        transferFilter(filter);

        List<Map<String, Object>> searchResults = (List<Map<String, Object>>) rs.getMeta().get(storeModelName).call("queryByFilter", filter, "iiot_ruleengine", "", "iiot_ruleengine_function_node_log", propertyStr, limit, offset, order);

        if (CollectionUtils.isNotEmpty(searchResults)) {
            for (Map<String, Object> searchResult : searchResults) {
                String utcTimeStr = MapUtils.getString(searchResult, "time");
                // Only non-blank time values are shifted, by eight hours; for example, a stored
                // 02:00 becomes 10:00.
                if (StringUtils.isNotBlank(utcTimeStr)) {
                    // 换成北京时间
                    String timeStr = DateUtil.formatDateWithAddHoursMilliSecond(DateUtil.toDate(utcTimeStr), 8);
                    searchResult.put("time", timeStr);
                }
            }
        }

        return searchResults;
    }

    /**
     * Counts over the time column, with the same in-place time conversion of the filter as search.
     */
    public long count(RecordSet rs, Filter filter) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");

        transferFilter(filter);

        return (long)rs.getMeta().get(storeModelName).call("queryCountByFilter", filter, "time", "iiot_ruleengine", "", "iiot_ruleengine_function_node_log");
    }

    /**
     * Walks the elements yielded by iterating the filter and, for each condition on time, replaces
     * its value with epoch milliseconds via DateUtil.getTime. Null values and the string 0 are
     * left unchanged.
     */
    private void transferFilter(Filter filter) {
        if (filter == null) {
            return;
        }

        List<String> timeProperties = Collections.singletonList("time");

        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                if (timeProperties.contains(field) && child.getValue() != null && !child.getValue().toString().equals("0")) {
                    Long time = DateUtil.getTime(child.getValue().toString());
                    child.setValue(time);
                }
            }
        }
    }

}
