/*
 * Buffers function-node log rows in a process-wide queue and writes them in batches to a
 * time-series store whose model name is looked up on each call. create and update only enqueue
 * rows. Consumer tasks started by addConsumer run consume, which polls the queue, splits rows into
 * tag and field maps, and inserts them through the store model. removeConsumer cancels tasks
 * oldest-first. cancelConsume sets a static stop flag and drains the rest of the queue
 * synchronously, after which no consumers can be added. search and count query the same store
 * after rewriting time filter values to epoch milliseconds.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_ruleengine_function_node_log", type = Model.ModelType.Data, displayName = "规则引擎流程函数节点日志", displayFormat = "{name}")
public class RuleEngineFunctionNodeLog extends BaseModel<RuleEngineFunctionNodeLog> {

    /**
     * The queue is static, so every instance in the JVM shares one buffer. Rows wait here until a
     * consumer or cancelConsume writes them.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineFunctionNodeLog.class);
    /**
     * 函数节点日志队列
     */
    private final static ConcurrentLinkedQueue<Map<String, Object>> FUNCTION_NODE_LOG_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * 函数节点日志队列消费者
     */
    private final static ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> FUNCTION_NODE_LOG_CONSUMERS = new ConcurrentLinkedQueue<>();

    /**
     * 是否停止
     */
    private static volatile boolean isStop = false;


    /**
     * 规则引擎当前版本ID
     */
    @Property(displayName = "规则引擎当前版本ID", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String rule_engine_current_version_id;

    /**
     * 规则引擎ID
     */
    @Property(displayName = "规则引擎ID", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String rule_engine_id;

    /**
     * 规则引擎名称
     */
    @Property(displayName = "规则引擎名称", dataType = DataType.STRING, length = 128)
    @Validate.NotBlank
    private String rule_engine_name;

    /**
     * 规则引擎节点ID
     */
    @Property(displayName = "规则引擎节点ID", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String rule_engine_node_id;

    /**
     * 规则引擎节点名称
     */
    @Property(displayName = "规则引擎节点名称", dataType = DataType.STRING, length = 128)
    @Validate.NotBlank
    private String rule_engine_node_name;

    /**
     * 执行实例ID
     */
    @Property(displayName = "执行实例ID", dataType = DataType.STRING, length = 64)
    @Validate.NotBlank
    private String execute_instance_id;

    /**
     * 日志级别
     */
    @Property(displayName = "日志级别", dataType = DataType.STRING, length = 16)
    @Validate.NotBlank
    @Selection(values = {@Option(label = "调试", value = "DEBUG"), @Option(label = "告警", value = "WARN"), @Option(label = "信息", value = "INFO"), @Option(label = "错误", value = "ERROR")})
    private String level;

    /**
     * 日志内容
     */
    @Property(displayName = "日志内容", dataType = DataType.STRING, length = 10240)
    @Validate.NotBlank
    private String content;

    /**
     * 异常堆栈信息
     */
    @Property(displayName = "异常堆栈信息", dataType = DataType.STRING, length = 20480)
    @Validate.NotBlank
    private String exception_stack_trace;

    /**
     * 获取队列长度
     */
    @MethodService(name = "getQueueSize", description = "获取队列长度", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return FUNCTION_NODE_LOG_QUEUE.size();
    }

    /**
     * 获取消费者数量
     */
    @MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs) {
        return FUNCTION_NODE_LOG_CONSUMERS.size();
    }


    /**
     * 取消队列消费
     */
    public void cancelConsume(RecordSet rs) {
        // 停止消费
        isStop = true;
        // The stop flag is set before the empty check, so even an empty queue stops consumers from
        // looping and blocks new ones.
        if (FUNCTION_NODE_LOG_QUEUE.size() <= 0) {
            return;
        }
        // The count is read before draining. Running consumers may still poll concurrently, and
        // the queue hands each row to only one poller.
        String message = String.format("规则引擎服务-->共计%s条函数节点日志存储落库", FUNCTION_NODE_LOG_QUEUE.size());
        LOGGER.info(message);
        KeyLogUtils.info(RuleEngineConstant.Rs.RS_LOG, message);
        // 取消时，把剩余数据落库
        List<Map<String, Object>> valuesList = new ArrayList<>(50000);
        Map<String, Object> polled;
        while ((polled = FUNCTION_NODE_LOG_QUEUE.poll()) != null) {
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

    /**
     * 添加消费者
     *
     * @param rs           Record set
     * @param maxBatchSize 批量大小
     * @param interval     间隔（ms）
     * @param num          数量
     */
    @MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int maxBatchSize, long interval, int num) {
        // Once cancelConsume has run, no consumers can be added.
        if (isStop) {
            throw new AppException("规则引擎服务-->消费服务已停止，无法添加消费者");
        }
        // Negative arguments return 0 rather than the current consumer count, and no task is
        // added.
        if (maxBatchSize < 0 || interval < 0 || num < 0) {
            return 0;
        }
        // 根据数量添加任务
        for (int i = 0; i < num; i++) {
            try {
                // Each task receives its own consumerCode through args, so its log lines can be
                // matched to the tuple stored here.
                int consumerCode = UniqueIdGenerator.getId();
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("maxBatchSize", maxBatchSize);
                args.put("interval", interval);
                args.put("consumerCode", consumerCode);
                // The task is scheduled through the task model to run consume on this model with
                // args, with jobRank set to 1. A failure is logged and skipped, so the returned
                // count can be lower than requested.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) RuleEngineConstant.Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_ruleengine_function_node_log", "consume", new HashMap<String, Object>() {
                    {
                        put("jobRank", 1);
                    }
                }, args);
                FUNCTION_NODE_LOG_CONSUMERS.add(new Tuple<>(consumerCode, consumer));
            } catch (Exception ex) {
                LOGGER.error("规则引擎服务-->添加函数节点日志存储消费者失败", ex);
            }
        }

        int currentSize = FUNCTION_NODE_LOG_CONSUMERS.size();
        LOGGER.info("规则引擎服务-->添加【{}】个函数节点日志存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    /**
     * 移除消费者
     *
     * @param rs  Record Set
     * @param num 数量
     */
    @MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        // A negative num returns -1 and leaves all consumers in place.
        if (num < 0) {
            return -1;
        }
        // 移除消费者
        for (int i = 0; i < num; i++) {
            // Consumers are polled from the head, so the oldest added are removed first. Asking
            // for more than exist simply empties the queue.
            Tuple<Integer, CompletableFuture<Object>> consumer = FUNCTION_NODE_LOG_CONSUMERS.poll();
            if (consumer != null) {
                // 取消任务
                consumer.getItem2().cancel(true);
                consumer = null;
            }
        }
        int currentSize = FUNCTION_NODE_LOG_CONSUMERS.size();
        LOGGER.info("规则引擎服务-->移除【{}】个函数节点日志存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    /**
     * 消费队列数据
     *
     * @param rs      实例
     * @param argsMap 参数
     */
    @SuppressWarnings("BusyWait")
    public void consume(RecordSet rs, Map<String, Object> argsMap) {
        if (MapUtils.isEmpty(argsMap)) {
            return;
        }
        // The casts expect the boxed types that addConsumer puts in: Integer, Long and Integer.
        int maxBatchSize = (int) argsMap.get("maxBatchSize");
        long interval = (long) argsMap.get("interval");
        int consumerCode = (int) argsMap.get("consumerCode");
        // isStop is left as set by cancelConsume.
        // 循环消费
        while (!isStop) {
            try {
                // Each pass polls up to maxBatchSize rows, and null or empty entries are not
                // added. The pass repeats while more than half a batch remains. For example, with
                // maxBatchSize 100 and 300 queued, three passes take 100 each, and the loop ends
                // at 0 before the sleep.
                do {
                    // 取数据
                    List<Map<String, Object>> valuesList = new ArrayList<>();
                    for (int i = 0; i < maxBatchSize; i++) {
                        Map<String, Object> values = FUNCTION_NODE_LOG_QUEUE.poll();
                        if (MapUtils.isNotEmpty(values)) {
                            valuesList.add(values);
                        }
                    }
                    // 批量插入数据
                    batchInsert(rs, valuesList);
                } while (maxBatchSize > 0 && FUNCTION_NODE_LOG_QUEUE.size() > maxBatchSize / 2);
                // The stop flag is checked only after a drain cycle and this sleep, so a consumer
                // can outlast cancelConsume by up to one interval.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                LOGGER.info("规则引擎服务-->函数节点日志存储消费任务【{}】已取消", consumerCode);
                break;
            }
        }
    }


    /**
     * 批量插入数据
     *
     * @param rs         实例
     * @param valuesList 数据列表
     */
    private void batchInsert(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }
        // The store model is resolved on every call, so a change of default store takes effect on
        // the next batch.
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // 解析tags和fields
        Map<String, List<Map<String, Object>>> tagsFieldsResult = parseTagsAndFields(valuesList, storeModelName);
        List<Map<String, Object>> tagsList = tagsFieldsResult.get("tags");
        List<Map<String, Object>> fieldsList = tagsFieldsResult.get("fields");
        // The tags and fields lists are index-aligned: the entry at index i in each comes from the
        // same row. On any result other than "success", the error is logged and the batch is not
        // queued again.
        String result = (String) rs.getMeta().get(storeModelName).call("batchInsertWithSubPre",
                "iiot_ruleengine", "iiot_ruleengine_function_node_log", "", "function_log_", tagsList, fieldsList);
        if (!"success".equals(result)) {
            LOGGER.error("规则引擎-->批量插入规则引擎函数节点日志数据失败，" + result);
        }
    }

    /**
     * 按照模型字段解析tags字段和fields字段
     *
     * @param valuesList 字段值列表
     * @return 解析结果
     */
    private Map<String, List<Map<String, Object>>> parseTagsAndFields(List<Map<String, Object>> valuesList, String storeModelName) {
        // 需要放到tags里面的字段
        List<String> tagKeys = new ArrayList<>(Arrays.asList("rule_engine_id", "rule_engine_node_id"));
        // For the iiot_influxdb store the row id also becomes a tag.
        if ("iiot_influxdb".equals(storeModelName)) {
            tagKeys.add("id");
        }
        List<Map<String, Object>> tagsList = new ArrayList<>();
        List<Map<String, Object>> fieldsList = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            // The copy keeps the caller's map unchanged. Tag keys are removed from the copy even
            // when their value is null, so they never appear among the fields.
            Map<String, Object> valuesCopy = new HashMap<>(values);
            // tags
            Map<String, Object> tags = new HashMap<>();
            for (String tagKey : tagKeys) {
                if (valuesCopy.containsKey(tagKey) && valuesCopy.get(tagKey) != null) {
                    // Tag values are stored as strings. For example, {rule_engine_id:"r1",
                    // rule_engine_node_id:"n1", level:"INFO"} yields tags {rule_engine_id:"r1",
                    // rule_engine_node_id:"n1"} and fields {level:"INFO"}.
                    tags.put(tagKey, valuesCopy.get(tagKey).toString());
                }
                valuesCopy.remove(tagKey);
            }
            // 时间
            if (values.get("time") != null) {
                // time is replaced with epoch milliseconds in the fields map only.
                valuesCopy.put("time", getTimestamp(values.get("time")));
            }
            tagsList.add(tags);
            fieldsList.add(valuesCopy);
        }
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        result.put("tags", tagsList);
        result.put("fields", fieldsList);
        return result;
    }

    /**
     * Converts Date, String or Long to epoch milliseconds. Null and any other type, Integer
     * included, give 0.
     */
    private Long getTimestamp(Object date) {
        if (date == null) {
            return 0L;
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
        return 0L;
    }

    /**
     * create does not write rows itself: they are persisted only when a consumer or cancelConsume
     * drains the queue. The returned record set is the one passed in.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        FUNCTION_NODE_LOG_QUEUE.addAll(valuesList);
        return rs;
    }

    /**
     * The stored row is merged with the given values and the merged row is queued.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The id comes from the record set and falls back to values.id when that is blank.
        String id = rs.getId();
        if (StringUtils.isBlank(id)){
            id = MapUtils.getString(values,"id");
        }
        List<Map<String, Object>> executeInstanceMapList = rs.search(Filter.equal("id",id), Collections.singletonList("*"), 1, 0, "");
        // If no stored row matches, nothing is queued.
        if(CollectionUtils.isEmpty(executeInstanceMapList)){
            return rs;
        }
        for (Map<String, Object> executeInstanceMap : executeInstanceMapList) {
            executeInstanceMap.putAll(values);
            FUNCTION_NODE_LOG_QUEUE.add(executeInstanceMap);
        }
        return rs;
    }


    /**
     * Only the first element of properties is checked for "*", which expands to the nine declared
     * properties. The order argument is not passed on to the store.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        List<String> propertiesCustom = new ArrayList<>();
        if (!"*".equals(properties.get(0))) {
            propertiesCustom.addAll(properties);
        } else {
            propertiesCustom.addAll(Arrays.asList(
                    "rule_engine_current_version_id",  "rule_engine_id",  "rule_engine_name",  "rule_engine_node_id",  "rule_engine_node_name",  "execute_instance_id",  "level",  "content"  ,"exception_stack_trace"));
        }
        String propertyStr = String.join(",", propertiesCustom);
        // The caller's filter is changed in place before the query.
        transferFilter(filter);
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.getMeta().get(storeModelName)
                .call("queryByFilter", filter, "iiot_ruleengine", "", "iiot_ruleengine_function_node_log", propertyStr, limit, offset);
        if (result != null && result.size() > 0) {
            for (Map<String, Object> resultItem : result) {
                String utcTimeStr = MapUtils.getString(resultItem, "time");
                if (StringUtils.isNotBlank(utcTimeStr)) {
                    // Each returned time string is parsed and re-formatted eight hours later, with
                    // milliseconds.
                    String timeStr = DateUtil.formatDateWithAddHoursMilliSecond(DateUtil.toDate(utcTimeStr), 8);
                    resultItem.put("time", timeStr);
                }
            }
        }
        return result;
    }

    /**
     * 数量
     *
     * @param rs     实例
     * @param filter 过滤条件
     * @return 数量
     */
    public long count(RecordSet rs, Filter filter) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // Filter的时候，需要把时间字段的过滤换成Long类型
        transferFilter(filter);
        // The store is given "time" as a field name along with the filter. The result is cast to
        // Long and unboxed.
        return (Long) rs.getMeta().get(storeModelName).call("queryCountByFilter", filter, "time", "iiot_ruleengine", "", "iiot_ruleengine_function_node_log");
    }

    private void transferFilter(Filter filter) {
        // Filter的时候，需要把时间字段的过滤换成Long类型
        if (filter == null) {
            return;
        }
        List<String> timeProperties = Collections.singletonList("time");
        // Only the filter's top-level FilterOp entries are examined.
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                // A time value equal to "0" is left as is. Any other time value is parsed by
                // DateUtil.getTime and replaced with a Long.
                if (timeProperties.contains(field) && child.getValue() != null && !child.getValue().toString().equals("0")) {
                    Long time = DateUtil.getTime(child.getValue().toString());
                    child.setValue(time);
                }
            }
        }
    }


}
