/*
 * Holds rule-engine execution logs in a time-series store, buffering writes in a static in-memory
 * queue. create and update only enqueue rows. Consumer tasks started through RS_TASK run consume,
 * which polls the queue in batches and sends each batch to the default store through batchInsert.
 * cancelConsume sets the shared isStop flag, which ends every consumer loop and blocks
 * addConsumer, then drains the rest of the queue itself. search and count query the same store,
 * turning time filter values into epoch milliseconds before the call.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.utils.UniqueIdGenerator;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumExecuteStatus;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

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

/**
 * 规则引擎流程执行日志
 */
@SDK.Model(name = "iiot_ruleengine_execute_log",
        type = SDK.Model.ModelType.Data,
        displayName = "规则引擎流程执行日志",
        displayFormat = "{name}")
public class RuleEngineExecuteLog extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineExecuteLog.class);

    //**************************************** 消费队列执行日志 ****************************************//

    /**
     * 执行日志队列
     */
    private static final ConcurrentLinkedQueue<Map<String, Object>> EXECUTE_LOG_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * 执行日志消费队列
     */
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> EXECUTE_LOG_CONSUMERS = new ConcurrentLinkedQueue<>();

    /**
     * Shared by every consumer loop: cancelConsume sets it true to end them all; a consumer
     * started later leaves it set.
     */
    private static volatile boolean isStop = false;

    //**************************************** 数据模型属性定义 ****************************************//
    static Property rule_engine_current_version_id = Property.String().length(64).isRequired().
            displayName("规则引擎版本ID");
    static Property rule_engine_id = Property.String().length(64).isRequired().
            displayName("规则引擎ID");
    static Property rule_engine_name = Property.String().length(128).isRequired().
            displayName("规则引擎名称");
    static Property rule_engine_node_id = Property.String().length(64).isRequired().
            displayName("规则引擎节点ID");
    static Property rule_engine_node_name = Property.String().length(128).isRequired().
            displayName("规则引擎节点名称");
    static Property execute_instance_id = Property.String().length(64).isRequired().
            displayName("执行实例ID");
    /**
     * Allowed values come from EnumExecuteStatus.toMap(); a row without a status gets the RUNNING
     * code.
     */
    static Property execute_status = Property.Enum().length(16).isRequired()
            .displayName("执行状态")
            .values(EnumExecuteStatus.toMap()).defaultValue(EnumExecuteStatus.RUNNING.getCode());
    /**
     * Start time is required and kept to milliseconds; parseTagsAndFields also copies it into the
     * time-series "time" field.
     */
    static Property execute_start_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).isRequired()
            .displayName("执行开始时间");
    static Property execute_end_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3)
            .displayName("执行结束时间");
    static Property execute_spend_millis = Property.Long()
            .displayName("执行耗时");
    static Property content = Property.String().length(10240).isRequired()
            .displayName("日志内容");
    static Property error_message = Property.String().length(10240).isRequired()
            .displayName("错误信息");
    static Property message_in = Property.String().length(10240).isRequired()
            .displayName("输入消息");
    static Property message_out = Property.String().length(10240).isRequired()
            .displayName("输出消息");

    //**************************************** 方法 ****************************************//

    /**
     * 获取消息队列大小
     *
     * @param rs
     * @param dataType
     * @return 队列数量
     */
    @SDK.MethodService(name = "getQueueSize", description = "获取队列长度", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs, String dataType) {
        // size() on a ConcurrentLinkedQueue walks the whole queue, so the count is a snapshot that
        // producers and consumers may already have changed.
        return EXECUTE_LOG_QUEUE.size();
    }

    /**
     * 获取消费者数量
     *
     * @param rs
     * @return 消费者数量
     */
    @SDK.MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs) {
        // Counts the tuples added by addConsumer and not yet polled by removeConsumer; a consumer
        // task that has finished stays counted until removed.
        return EXECUTE_LOG_CONSUMERS.size();
    }

    /**
     * 取消消费，并将队列中剩余的执行日志写入
     *
     * @param rs
     */
    public void cancelConsume(RecordSet rs) {
        //设置停止消费
        isStop = true;
        // The flag is already set at this point, so running consumers stop even when nothing is
        // left to write.
        if (EXECUTE_LOG_QUEUE.size() <= 0) {
            return;
        }
        String message = String.format("规则引擎服务-->共计%s条执行日志存储落库", EXECUTE_LOG_QUEUE.size());
        LOGGER.info(message);
        KeyLogUtils.info(RuleEngineConstant.Rs.RS_LOG, message);

        // Writes in chunks of 50000; for example, 120000 queued rows go out as two chunks inside
        // the loop and 20000 after it, and rows added while draining are picked up because polling
        // runs until the queue is empty.
        List<Map<String, Object>> valuesList = new ArrayList<>(50000);
        Map<String, Object> polled;
        while ((polled = EXECUTE_LOG_QUEUE.poll()) != null) {
            valuesList.add(polled);
            if (valuesList.size() == 50000) {
                //批量写入
                batchInsert(rs, valuesList);
                // Clearing is allowed because batchInsert passes on new lists built by
                // parseTagsAndFields, not this one.
                valuesList.clear();
            }
        }
        if (valuesList.size() > 0) {
            //写入剩余部分
            batchInsert(rs, valuesList);
        }
    }

    /**
     * 添加消费者
     *
     * @param rs
     * @param maxBatchSize 单次消费数量
     * @param interval     消费间隔（单位：ms）
     * @param num          消费者数量
     * @return 当前消费者数量
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int maxBatchSize, long interval, int num) {
        // isStop is never reset here, so after cancelConsume no consumer can be added.
        if (isStop) {
            throw new AppException("规则引擎服务-->消费服务已停止，无法添加消费者");
        }
        // Any negative argument returns 0 rather than the current count; num 0 skips the loop and
        // returns the current count.
        if (maxBatchSize < 0 || interval < 0 || num < 0) {
            return 0;
        }
        for (int i = 0; i < num; i++) {
            try {
                // The code identifies the task in consume's cancellation log.
                int consumerCode = UniqueIdGenerator.getId();
                Map<String, Object> args = new HashMap<>();
                args.put("maxBatchSize", maxBatchSize);
                args.put("interval", interval);
                args.put("consumerCode", consumerCode);

                // Runs this model's consume method as a task, with jobRank 1, and passes the args
                // map. The long interval is boxed to a Long, which matches the (long) cast in
                // consume. The returned future is kept so removeConsumer can cancel it.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>)
                        RuleEngineConstant.Rs.RS_TASK.call("realTimeTaskWithArgs",
                                "iiot_ruleengine_execute_log", "consume",
                                new HashMap<String, Object>() {{
                                    put("jobRank", 1);
                                }}, args);
                EXECUTE_LOG_CONSUMERS.add(new Tuple<>(consumerCode, consumer));
            } catch (Exception ex) {
                // A failure is logged and the loop goes on, so the returned count covers only the
                // consumers actually registered.
                LOGGER.error("规则引擎服务-->添加执行日志存储消费者失败", ex);
            }
        }
        int currentSize = EXECUTE_LOG_CONSUMERS.size();
        LOGGER.info("规则引擎服务-->添加【{}】个执行日志存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    /**
     * 移除消费者
     *
     * @param rs
     * @param num 移除消费者数量
     * @return 剩余消费者数量
     */
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        // A negative num returns -1, which cannot be a count.
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            // Removes the oldest-registered consumers first; once the list is empty, the remaining
            // polls return null and are skipped.
            Tuple<Integer, CompletableFuture<Object>> consumer = EXECUTE_LOG_CONSUMERS.poll();
            if (consumer != null) {
                // The tuple has already left the list, so getConsumerCount drops at once whatever
                // state the task is in.
                consumer.getItem2().cancel(true);
                consumer = null;
            }
        }
        int currentSize = EXECUTE_LOG_CONSUMERS.size();
        LOGGER.info("规则引擎服务-->移除【{}】个执行日志存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    /**
     * 消费执行日志
     *
     * @param rs
     * @param args
     */
    public void consume(RecordSet rs, Map<String, Object> args) {
        // A null or empty map returns at once, without looping.
        if (MapUtils.isEmpty(args)) {
            return;
        }
        // The casts need the types addConsumer puts in; a missing key fails on unboxing.
        int maxBatchSize = (int) args.get("maxBatchSize");
        long interval = (long) args.get("interval");
        int consumerCode = (int) args.get("consumerCode");
        // isStop is left as set by cancelConsume, so a consumer task started after it ends at once.
        while (!isStop) {
            //任务被取消（线程中断）时结束消费
            try {
                //从队列中获取执行日志
                do {
                    // A batch is written, and the do-while repeats at once while the queue holds
                    // more than half of maxBatchSize. For example, with 1000 per batch and 600
                    // waiting it writes again; with 400 waiting it stops and sleeps.
                    List<Map<String, Object>> valuesList = new ArrayList<>();
                    Map<String, Object> values;
                    // With maxBatchSize 0 nothing is polled, and the inner loop ends at once.
                    for (int i = 0; i < maxBatchSize; i++) {
                        // poll returns null on an empty queue; null and empty maps are skipped, so
                        // a batch can hold fewer than maxBatchSize rows, but the loop still runs
                        // maxBatchSize times.
                        values = EXECUTE_LOG_QUEUE.poll();
                        if (MapUtils.isNotEmpty(values)) {
                            valuesList.add(values);
                        }
                    }
                    //批量写入
                    batchInsert(rs, valuesList);
                } while (maxBatchSize > 0 && EXECUTE_LOG_QUEUE.size() > (maxBatchSize / 2));
                // Thread.sleep is the one call in this try block declared to throw
                // InterruptedException; an interval of 0 makes the loop poll again without a
                // pause.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Only InterruptedException is caught, so a runtime exception from batchInsert
                // also ends the task.
                LOGGER.info("规则引擎服务-->执行日志存储消费任务【{}】已取消", consumerCode);
                break;
            }
        }
    }

    /**
     * 批量插入
     *
     * @param rs
     * @param valuesList
     */
    private void batchInsert(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Empty batches, common when consumers idle, make no store call.
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }

        // The store model is looked up on every batch, so a change of default store applies from
        // the next batch on.
        String storeModelName = (String) rs.getMeta().get("time_series_store")
                .call("getDefault_store_model");

        Map<String, List<Map<String, Object>>> tagsFieldsResult = parseTagsAndFields(valuesList, storeModelName);
        List<Map<String, Object>> tagsList = tagsFieldsResult.get("tags");
        List<Map<String, Object>> fieldsList = tagsFieldsResult.get("fields");

        // 执行批量插入
        String result = (String) rs.getMeta().get(storeModelName)
                .call("batchInsert", "iiot_ruleengine", "iiot_ruleengine_execute_log", "", tagsList, fieldsList);
        // Any result other than "success" is logged with the store's text; nothing is retried
        // here.
        if (!"success".equals(result)) {
            LOGGER.error("规则引擎-->批量插入规则引擎执行日志数据失败，" + result);
        }
    }


    /**
     * 解析出Tags和Fields
     *
     * @param valuesList
     * @param storeModelName
     * @return
     */
    private Map<String, List<Map<String, Object>>> parseTagsAndFields(List<Map<String, Object>> valuesList, String storeModelName) {
        // 构造消息体
        List<String> tagKeys = new ArrayList<>(Arrays.asList(
                "rule_engine_id",
                "rule_engine_node_id"
        ));
        // 根据不同时序库的差异，给出不同需要的特定tagKey
        if ("iiot_influxdb".equals(storeModelName)) {
            // For the InfluxDB store, the row id also becomes a tag.
            tagKeys.add("id");
        }
        // 修正所有时间格式
        List<Map<String, Object>> tagsList = new ArrayList<>();
        List<Map<String, Object>> fieldsList = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            // Works on a copy so the queued map is untouched. Tag keys are removed from the copy
            // even when their value is null, so they never appear among the fields.
            Map<String, Object> valuesCopy = new HashMap<>(values);
            Map<String, Object> tags = new HashMap<>();
            for (String tagKey : tagKeys) {
                if (valuesCopy.containsKey(tagKey) && valuesCopy.get(tagKey) != null) {
                    tags.put(tagKey, valuesCopy.get(tagKey).toString());
                }
                valuesCopy.remove(tagKey);
            }
            // Both times are stored as epoch milliseconds; rows without a start time get a null
            // "time".
            if (values.get("execute_start_time") != null) {
                valuesCopy.put("execute_start_time", getTimestamp(values.get("execute_start_time")));
            }
            if (values.get("execute_end_time") != null) {
                valuesCopy.put("execute_end_time", getTimestamp(values.get("execute_end_time")));
            }
            // 时序库的时间取执行开始时间
            valuesCopy.put("time", valuesCopy.get("execute_start_time"));
            // The two lists stay index-aligned: entry i of each comes from the same row.
            tagsList.add(tags);
            fieldsList.add(valuesCopy);
        }

        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        result.put("tags", tagsList);
        result.put("fields", fieldsList);
        return result;
    }

    /**
     * 获取时间戳
     *
     * @param date
     * @return
     */
    private Long getTimestamp(Object date) {
        // Null and unrecognised types, an Integer for example, both give 0.
        if (date == null) {
            return 0L;
        }
        if (date instanceof java.util.Date) {
            return ((Date) date).getTime();
        }
        if (date instanceof String) {
            // Strings are parsed by DateUtil.getTime; Date and Long give their millisecond value
            // directly.
            return DateUtil.getTime(date.toString());
        }
        if (date instanceof Long) {
            return (Long) date;
        }
        return 0L;
    }

    @SuppressWarnings("unused")
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Only enqueues; nothing reaches the store until a consumer or cancelConsume polls these
        // rows, and rs is returned unchanged.
        EXECUTE_LOG_QUEUE.addAll(valuesList);
        return rs;
    }

    @SuppressWarnings("unused")
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Takes the id from the record set, falling back to the "id" entry of values.
        String id = rs.getId();
        if (StringUtils.isBlank(id)) {
            id = MapUtils.getString(values, "id");
        }

        // The stored row is looked up and merged with the incoming values; the merged row is
        // queued, so the stored record keeps the fields that were not passed in.
        List<Map<String, Object>> executeInstanceMapList = rs.search(Filter.equal("id", id),
                Collections.singletonList("*"), 1, 0, "");
        // When no stored row matches, the incoming values are dropped.
        if (CollectionUtils.isEmpty(executeInstanceMapList)) {
            return rs;
        }
        // With limit 1, at most one row comes back; the incoming values overwrite stored fields of
        // the same name.
        for (Map<String, Object> executeInstanceMap : executeInstanceMapList) {
            executeInstanceMap.putAll(values);
            EXECUTE_LOG_QUEUE.add(executeInstanceMap);
        }
        return rs;
    }

    @SuppressWarnings("unused")
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String storeModelName = (String) rs.getMeta().get("time_series_store")
                .call("getDefault_store_model");

        // Only a first entry of "*" selects the fixed column list, and an empty properties list
        // makes get(0) throw.
        List<String> propertiesCustom = new ArrayList<>();

        // 由于时序库的特殊性，需要定制支持返回的字段集
        if (!"*".equals(properties.get(0))) {
            propertiesCustom.addAll(properties);
        } else {
            // The fixed list names the 14 model properties, but neither id nor time.
            propertiesCustom.addAll(Arrays.asList(
                    "rule_engine_current_version_id",
                    "rule_engine_id",
                    "rule_engine_name",
                    "rule_engine_node_id",
                    "rule_engine_node_name",
                    "execute_instance_id",
                    "execute_status",
                    "execute_start_time",
                    "execute_end_time",
                    "execute_spend_millis",
                    "content",
                    "error_message",
                    "message_in",
                    "message_out"
            ));
        }

        // For example, ["rule_engine_id", "content"] becomes "rule_engine_id,content".
        String propertyStr = String.join(",", propertiesCustom);

        // The caller's filter is changed in place.
        transferFilter(filter);

        // 执行查询
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.getMeta().get(storeModelName)
                .call("queryByFilter", filter, "iiot_ruleengine", "", "iiot_ruleengine_execute_log", propertyStr, limit, offset);

        // Stored millisecond times go back out as strings through DateUtil.toTimeStr; a null
        // result is returned as it is.
        if (result != null && result.size() > 0) {
            for (Map<String, Object> resultItem : result) {
                if (resultItem.get("execute_start_time") != null) {
                    String timeStr = DateUtil.toTimeStr(resultItem.get("execute_start_time"));
                    resultItem.put("execute_start_time", timeStr);
                }
                if (resultItem.get("execute_end_time") != null) {
                    String timeStr = DateUtil.toTimeStr(resultItem.get("execute_end_time"));
                    resultItem.put("execute_end_time", timeStr);
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unused")
    public long count(RecordSet rs, Filter filter) {
        String storeModelName = (String) rs.getMeta().get("time_series_store")
                .call("getDefault_store_model");

        // Uses the same store lookup and filter conversion as search, but without a property list
        // or paging.
        transferFilter(filter);

        // 执行查询
        return (long) rs.getMeta().get(storeModelName)
                .call("queryCountByFilter", filter, "time", "iiot_ruleengine", "", "iiot_ruleengine_execute_log");
    }

    /**
     * 转换传入的时间类字段，类型 -> Long（指定的字段）
     *
     * @param filter
     */
    private void transferFilter(Filter filter) {
        if (filter == null) {
            return;
        }
        // 仅转换以下字段
        List<String> timeProperties = Arrays.asList(
                "time",
                "execute_start_time",
                "execute_end_time"
        );
        // Only direct Filter.FilterOp elements are converted; any other element stays as it is.
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                // Only the three time fields are rewritten, and a value whose text is "0" is kept;
                // other values become DateUtil.getTime milliseconds to match how
                // parseTagsAndFields stored them.
                if (timeProperties.contains(field)
                        && child.getValue() != null && !child.getValue().toString().equals("0")) {
                    Long time = DateUtil.getTime(child.getValue().toString());
                    child.setValue(time);
                }
            }
        }
    }

}
