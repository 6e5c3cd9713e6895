/*
 * Keeps rule engine execution instances in a time-series store instead of the model's own table.
 * create, update, search and count all go to the storage model named by time_series_store. Start
 * and end times are written and filtered as epoch millis and read back as strings. A static
 * in-memory queue of instance maps is drained by background consumer tasks started through
 * addConsumer. Each consumer polls a batch, inserts it and sleeps. cancelConsume sets a shared
 * stop flag and flushes whatever is left in the queue in large batches.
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

@SDK.Model(
        name = "iiot_ruleengine_execute_instance",
        type = SDK.Model.ModelType.Data,
        displayName = "规则引擎流程执行实例",
        displayFormat = "{name}"
)
public class RuleEngineExecuteInstance extends Model {
    private static final Logger log = LoggerFactory.getLogger(RuleEngineExecuteInstance.class);
    /**
     * Static, so all model instances, every consumer and cancelConsume poll the same queue. poll
     * hands each map to exactly one taker.
     */
    private static final ConcurrentLinkedQueue<Map<String, Object>> executeInstanceQueue = new ConcurrentLinkedQueue<>();
    /**
     * Pairs each consumer's code with its running future. removeConsumer takes entries from the
     * head and cancels them.
     */
    private static final ConcurrentLinkedQueue<Tuple<Integer, CompletableFuture<Object>>> executeInstanceConsumers = new ConcurrentLinkedQueue<>();
    /**
     * Volatile, so consumer threads see cancelConsume's change at once.
     */
    private static volatile boolean isStop = false;

    static Property id = Property.String().length(64).isRequired().displayName("ID");//ID
    static Property rule_engine_id = Property.String().length(64).isRequired().displayName("规则引擎ID");//规则引擎ID
    static Property rule_engine_name = Property.String().length(128).isRequired().displayName("规则引擎名称");//规则引擎名
    static Property rule_engine_current_version_id = Property.String().length(64).isRequired().displayName("规则引擎版本ID");//规则引擎版本ID
    static Property execute_input = Property.String().length(20 * 1024).isRequired().displayName("执行入参");//执行入参
    static Property execute_status = Property.Enum().length(16).isRequired().displayName("执行状态").values(EnumExecuteStatus.toMap()).defaultValue(EnumExecuteStatus.RUNNING.getCode());//执行状态
    static Property execute_start_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).isRequired().displayName("执行开始时间");//开始时间
    static Property execute_end_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("执行结束时间");//结束时间
    static Property execute_spend_millis = Property.Long().displayName("执行耗时");//执行耗时
    static Property execute_output = Property.String().length(20 * 1024).displayName("执行结果");//执行结果

    @SDK.MethodService(
            name = "getQueueSize",
            description = "获取队列长度",
            auth = "getQueueSize"
    )
    public int getQueueSize(RecordSet rs, String dataType) {
        // Returns the number of queued maps at this moment. ConcurrentLinkedQueue counts its size
        // by walking its nodes.
        return executeInstanceQueue.size();
    }

    @SDK.MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs) {
        return executeInstanceConsumers.size();
    }

    /**
     * The flag is set before draining, so running consumers stop at their next loop check and
     * addConsumer refuses new ones. The drain then polls alongside any consumer that is still
     * finishing a batch.
     */
    public void cancelConsume(RecordSet rs) {
        isStop = true;
        if (executeInstanceQueue.size() <= 0) {
            return;
        }
        String message = String.format("规则引擎服务-->共计%s条执行实例存储落库", executeInstanceQueue.size());
        log.info(message);
        KeyLogUtils.info(RuleEngineConstant.Rs.RS_LOG, message);
        // Example: 120000 queued maps are written as batches of 50000, 50000 and 20000.
        int batchMaxSize = 50000;
        List<Map<String, Object>> valuesList = new ArrayList<>(batchMaxSize);
        Map<String, Object> polled;
        while ((polled = executeInstanceQueue.poll()) != null) {
            valuesList.add(polled);
            if (valuesList.size() == batchMaxSize) {
                batchInsert(rs, valuesList);
                valuesList.clear();
            }
        }
        if (valuesList.size() > 0) {
            batchInsert(rs, valuesList);
        }
    }

    @SDK.MethodService(
            name = "addConsumer",
            description = "添加消费者",
            auth = "addConsumer"
    )
    public int addConsumer(RecordSet rs, int maxBatchSize, long interval, int num) {
        if (isStop) {
            throw new AppException("建模服务-->消费服务已停止，无法添加消费者");
        }
        if (maxBatchSize < 0 || interval < 0 || num < 0) {
            return 0;
        }
        for (int i = 0; i < num; i++) {
            try {
                int consumerCode = UniqueIdGenerator.getId();
                Map<String, Object> args = new HashMap<>();
                args.put("maxBatchSize", maxBatchSize);
                args.put("interval", interval);
                args.put("consumerCode", consumerCode);
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) RuleEngineConstant.Rs.RS_TASK.call("realTimeTaskWithArgs", "iiot_ruleengine_execute_instance", "consume", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }}, args);
                // The code stored here is the one consume logs when its task is cancelled.
                executeInstanceConsumers.add(new Tuple<>(consumerCode, consumer));
            } catch (Exception ex) {
                log.error("规则引擎服务-->添加执行实例存储消费者失败", ex);
            }
        }
        int currentSize = executeInstanceConsumers.size();
        log.info("规则引擎服务-->添加【{}】个执行实例存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    @SDK.MethodService(
            name = "removeConsumer",
            description = "移除消费者",
            auth = "removeConsumer"
    )
    public int removeConsumer(RecordSet rs, int num) {
        // A negative num returns -1. Otherwise, up to num consumers are cancelled in the order
        // they were added, and removal stops once the list is empty.
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            Tuple<Integer, CompletableFuture<Object>> consumer = executeInstanceConsumers.poll();
            if (consumer != null) {
                consumer.getItem2().cancel(true);
                consumer = null;
            }
        }
        int currentSize = executeInstanceConsumers.size();
        log.info("规则引擎服务-->移除【{}】个执行实例存储消费者，当前总消费者【{}】个", num, currentSize);
        return currentSize;
    }

    /**
     * args must hold an Integer maxBatchSize, a Long interval and an Integer consumerCode, because
     * the casts below unbox them.
     */
    public void consume(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return;
        }
        int maxBatchSize = (int) args.get("maxBatchSize");
        long interval = (long) args.get("interval");
        int consumerCode = (int) args.get("consumerCode");
        // isStop is left as set by cancelConsume, so a consumer started after it ends at once.
        while (!isStop) {
            try {
                // Polls up to maxBatchSize maps, skipping nulls from an empty queue, so a batch
                // may be short or empty. batchInsert returns at once on an empty batch.
                do {
                    List<Map<String, Object>> valuesList = new ArrayList<>();
                    for (int i = 0; i < maxBatchSize; i++) {
                        Map<String, Object> values = executeInstanceQueue.poll();
                        if (MapUtils.isNotEmpty(values)) {
                            valuesList.add(values);
                        }
                    }
                    //入库
                    this.batchInsert(rs, valuesList);
                } while (maxBatchSize > 0 && executeInstanceQueue.size() > maxBatchSize / 2);
                // Cancellation reaches the loop here as InterruptedException. Only that exception
                // is caught, so a runtime exception from batchInsert ends this consumer.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                log.info("规则引擎服务-->执行实例存储消费任务【{}】已取消", consumerCode);
                break;
            }
        }
    }


    // 批量插入接口
    private void batchInsert(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            return;
        }
        // The store model name is looked up again on every batch.
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        Map<String, List<Map<String, Object>>> tagsFieldsResult = this.parseTagsAndFields(valuesList, storeModelName);
        List<Map<String, Object>> tagsList = tagsFieldsResult.get("tags");
        List<Map<String, Object>> fieldsList = tagsFieldsResult.get("fields");
        // Passes the app name, the model name, an empty string, and the parallel tag and field
        // lists. A non-"success" result is only logged, and those rows are not queued again.
        String result = (String) rs.getMeta().get(storeModelName).call("batchInsert", "iiot_ruleengine", "iiot_ruleengine_execute_instance", "", tagsList, fieldsList);
        if (!"success".equals(result)) {
            log.error("规则引擎-->批量插入规则引擎执行实例数据失败，" + result);
        }
    }


    /**
     * 解析 tags 和 fields
     *
     * @param valuesList 入库数据
     * @return 标量和字段集合，分别匹配 tags、fields 参数
     */
    private Map<String, List<Map<String, Object>>> parseTagsAndFields(List<Map<String, Object>> valuesList, String storeModelName) {
        // rule_engine_id is always a tag. id becomes a tag too only when the store is
        // iiot_influxdb.
        List<String> tagKeys = new ArrayList<>(Collections.singletonList("rule_engine_id"));
        if ("iiot_influxdb".equals(storeModelName)) {
            tagKeys.add("id");
        }
        List<Map<String, Object>> tagsList = new ArrayList<>();
        List<Map<String, Object>> fieldsList = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            // Works on a copy so the caller's maps keep their own keys and values. Each tag key is
            // removed from the fields even when its value was null.
            Map<String, Object> valuesCopy = new HashMap<>(values);
            Map<String, Object> tags = new HashMap<>();
            for (String tagKey : tagKeys) {
                if (valuesCopy.containsKey(tagKey) && valuesCopy.get(tagKey) != null) {
                    tags.put(tagKey, valuesCopy.get(tagKey).toString());
                }
                valuesCopy.remove(tagKey);
            }
            if (values.get("execute_start_time") != null) {
                valuesCopy.put("execute_start_time", getTimestamp(values.get("execute_start_time")));
            }
            if (values.get("execute_end_time") != null) {
                valuesCopy.put("execute_end_time", getTimestamp(values.get("execute_end_time")));
            }
            // time takes the start time, in millis when one was given, and stays null when there
            // is none. Example with iiot_influxdb: {id:"a", rule_engine_id:"r1",
            // execute_start_time:Date} gives tags {rule_engine_id:"r1", id:"a"}, and the fields
            // hold the start time and time as the same millis.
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
     * A Date gives its millis, a String goes through DateUtil.getTime, and a Long is returned as
     * it is. null and any other type give 0.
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


    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // The maps are written as given, with no id added. The same rs is returned, not a set of
        // the new records.
        this.batchInsert(rs, valuesList);
        return rs;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The id is taken from rs and falls back to the "id" entry in values.
        String id = rs.getId();
        if (StringUtils.isBlank(id)) {
            id = MapUtils.getString(values, "id");
        }
        // At most one stored row is read. If there is none, nothing is written.
        List<Map<String, Object>> executeInstanceMapList = rs.search(Filter.equal("id", id), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(executeInstanceMapList)) {
            return rs;
        }
        // 合并 values
        for (Map<String, Object> executeInstanceMap : executeInstanceMapList) {
            // Incoming values override the stored columns, and then the whole merged row is
            // inserted again. Time strings coming back from search are turned into millis again in
            // parseTagsAndFields.
            executeInstanceMap.putAll(values);
        }
        // 入库
        this.batchInsert(rs, executeInstanceMapList);
        return rs;
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // 查询字段
        String propertyStr;
        List<String> propertiesCustom = new ArrayList<>();
        // properties must be non-empty, since its first element is read. A "*" becomes the fixed
        // list of ten columns, and any other list always gains id.
        if (!"*".equals(properties.get(0))) {
            propertiesCustom.addAll(properties);
            // 添加 id 字段
            if (!propertiesCustom.contains("id")) {
                propertiesCustom.add("id");
            }
        } else {
            propertiesCustom.addAll(Arrays.asList("id", "rule_engine_current_version_id", "rule_engine_id", "rule_engine_name",
                    "execute_input", "execute_status", "execute_start_time", "execute_end_time", "execute_spend_millis", "execute_output"));
        }
        propertyStr = String.join(",", propertiesCustom);
        // 转化时间字段
        transferFilter(filter);
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.getMeta().get(storeModelName).call("queryByFilter", filter, "iiot_ruleengine", "", "iiot_ruleengine_execute_instance", propertyStr, limit, offset);
        // 处理时间字段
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

    @Override
    public long count(RecordSet rs, Filter filter) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // 转化时间字段
        transferFilter(filter);
        // Counts with "time" as the column argument. The store's result must be a Long for the
        // cast to long.
        return (long) rs.getMeta().get(storeModelName).call("queryCountByFilter", filter, "time", "iiot_ruleengine", "", "iiot_ruleengine_execute_instance");
    }

    /**
     * 将字符串转时间为时间戳
     *
     * @param filter 过滤条件
     */
    private void transferFilter(Filter filter) {
        // Walks the filter's elements and rewrites only FilterOp entries on the two time fields.
        // Their string value becomes millis through DateUtil.getTime. A null value or the value
        // "0" is left unchanged.
        if (filter == null) {
            return;
        }
        List<String> timeProperties = Arrays.asList("execute_start_time", "execute_end_time");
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
