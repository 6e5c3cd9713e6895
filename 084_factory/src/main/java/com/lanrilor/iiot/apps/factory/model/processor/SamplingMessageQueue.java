/*
 * Sampling is driven by one static blocking queue of tag-value IDs. Producers enqueue IDs with
 * addSamplingJob, and each consumer runs consume, which takes IDs and passes them to
 * execute_sampling until a shared stop flag is set or its thread is interrupted. addConsumer
 * starts consumers as scheduler tasks and keeps their futures so that removeConsumer can cancel
 * them, oldest first. execute_sampling resolves the entity and property metadata. Depending on the
 * property source, it either copies another entity's current real-time value or reports the
 * constant 1. Each reported value goes to the processor queue, is written through the tag value,
 * is buffered in Redis and is stored according to the property's save mode.
 */
package com.lanrilor.iiot.apps.factory.model.processor;

import com.lanrilor.iiot.apps.factory.common.ModelUtil;
import com.lanrilor.iiot.apps.factory.common.PropertyUtil;
import com.lanrilor.iiot.apps.factory.model.FactoryEntityDeploy;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_sampling_message_queue", parent = "iiot_cache_model",
        displayName = "工厂实体数据采样任务消息队列", type = Model.ModelType.Data)
public class SamplingMessageQueue extends BaseModel<SamplingMessageQueue> {

    private static final Logger logger = LoggerFactory.getLogger(SamplingMessageQueue.class);
    /**
     * Static and volatile, so every consumer loop across all instances sees one flag.
     * cancelConsume sets it, addConsumer refuses to add consumers while it is set, and consume
     * resets it when it starts.
     */
    private static volatile boolean isStop = false;

    /**
     * Unbounded, so put never waits for space, while take blocks consumers until an ID arrives.
     */
    private static final LinkedBlockingQueue<String> samplingJobQueue = new LinkedBlockingQueue<>();
    
    /**
     * Futures of the started consumers, kept in the order they were added.
     */
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    /**
     * Maps an entity ID to its model ID; getModelId fills it lazily and reads it before searching.
     */
    private static ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();


    @MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        // Counts only IDs still waiting, not those currently being sampled.
        return samplingJobQueue.size();
    }

    /***
     * 向消息队列中添加消息
     *
     * @param rs
     * @param tagValueId
     */
    public void addSamplingJob(RecordSet rs, String tagValueId) throws InterruptedException {
        // The same ID queued twice is not merged and is sampled twice.
        samplingJobQueue.put(tagValueId);
    }

    /***
     * 消费消息
     *
     * @param rs
     */
    public void consume(RecordSet rs) {
        logger.info("设备服务-->数据采样消费任务启动完成");
        // Because the flag is shared, this restarts consumption after cancelConsume for this loop
        // and for any loop that checks the flag later.
        isStop = false;
        String message = null;
        // The flag is checked only between messages, so a loop blocked in take keeps waiting until
        // a message arrives or the thread is interrupted.
        while (!isStop) {
            try {
                // 取出tagValue ID，针对该测点进行采集
                message = samplingJobQueue.take();
                execute_sampling(rs, message);

            } catch (InterruptedException ex) {
                // An interrupt while waiting or sampling ends this consumer for good.
                logger.info("设备服务-->数据采样消费任务已取消");
                break;
            } catch (Exception ex) {
                // Other failures are logged with the ID and the loop goes on, so one bad tag value
                // does not stop the consumer.
                logger.error("设备服务-->数据采样消费【{}】发生异常：{}", message, ex.toString());
            }
        }
        logger.info("设备服务-->数据采样消费任务已结束");
    }

    public void cancelConsume(RecordSet rs) {
        // Pending IDs are discarded rather than sampled, and the stop takes effect only after each
        // loop finishes its current message.
        isStop = true;
        samplingJobQueue.clear();
    }

    /**
     * 添加消费者
     * @param rs
     * @param num 消费者数量
     * @return 总消费者数量
     */
    @MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        if (isStop) {
            throw new AppException("消费服务已停止，无法添加消费者");
        }

        // A negative count returns -1, and zero returns the current total unchanged.
        if (num < 0) {
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                // Each consumer is a realTimeTask that runs this model's consume with jobRank 1. A
                // failed call is silently skipped, so with 2 existing consumers, num 3 and one
                // failure, the method returns 4.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) task.call("realTimeTask", "iiot_sampling_message_queue", "consume", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }});
                // 添加到消费者列表中
                consumers.add(consumer);
            } catch (Exception e) {
            }
        }
        return consumers.size();
    }

    /**
     * 移除消费者
     * @param rs
     * @param num 移除数量
     * @return 剩余消费者数量
     */
    @MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            // 从消费者列表中移除一个消费者
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                // 取消任务
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }

    public void execute_sampling(RecordSet rs, String tagValueId) {
        // A missing tag value is logged and skipped, so the consume loop continues.
        RecordSet tagValue = rs.getMeta().get("iiot_thing_entity_tagvalue").browse(tagValueId);
        if (Objects.isNull(tagValue) || !tagValue.any()) {
            logger.warn("设备服务-->工厂实体测点采集失败：未找到ID为【{}】的tagValue信息", tagValueId);
            return;
        }

        // Sampling proceeds only if this entity ID is in FactoryEntityDeploy.onlineFactoryIds;
        // otherwise it stops silently.
        String entity_id = tagValue.getStr("entity_id");

        // 判断所属的工厂是否在线，如果不在线，则不执行采样
        if (!FactoryEntityDeploy.onlineFactoryIds.contains(entity_id)) {
            return;
        }
        String customPropertyId = tagValue.getStr("custom_property_id");
        // The model ID comes from the entity model's getModelId call, not from the entity2Model
        // cache, which only pass-through sources use.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return;
        }
        PropertyMeta propertyMeta = modelMeta.getProperty(customPropertyId);
        String propertySource = (String) propertyMeta.getAttr("property_source");
        // Source "1" copies another property and "2" reports a logical variable; any other source
        // does nothing.
        switch (propertySource) {
            case "1":
                executePassThrough(rs, entity_id, propertyMeta);
                break;
            case "2":
                executeLogicalVariable(rs, entity_id, tagValue.getStr("custom_property_id"), propertyMeta);
                break;

            default:
                break;
        }

    }

    private void executeLogicalVariable(RecordSet rs, String entity_id, String property_id, PropertyMeta propertyMeta) {
        // A logical variable always reports the value 1 for this entity and property.
        simulateDataReport(rs, propertyMeta, entity_id, property_id, 1);
        return;
    }

    private void executePassThrough(RecordSet rs, String entityId, PropertyMeta propertyMeta) {
        // The source entity and property are read from the target property's own attributes.
        String entity_id = (String) propertyMeta.getAttr("passthrough_entity_id");
        String property_id = (String) propertyMeta.getAttr("passthrough_property_id");
        // 透传模式下，判断属性ID和实体ID是否为空
        if (StringUtils.isBlank(entity_id) || StringUtils.isBlank(property_id)) {
            logger.warn("设备服务-->工厂实体采集透传属性异常，实体ID或属性ID为空");
            return;
        }
        String modelId = getModelId(rs, entity_id);
        // property_id is an original ID, so it is mapped to the source model's custom property ID
        // before the real-data search.
        PropertyMeta propertyMetaOriginal = PropertyUtil.getPropertyByOriginalId(rs, modelId, property_id);
        String customPropertyId = (String) propertyMetaOriginal.getAttr("custom_property_id");
        List<Map<String, Object>> valueList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entity_id), Arrays.asList(customPropertyId));
        if (!Objects.isNull(valueList) && !valueList.isEmpty()) {

            // Only the first row is used, and the value is reported under the target entity and
            // the target's own custom_property_id.
            Object value = valueList.get(0).get("value");
            String pid = (String) propertyMeta.getAttr("custom_property_id");
            simulateDataReport(rs, propertyMeta, entityId, pid, value);
        } else {
            logger.warn("设备服务-->工厂实体采集测点数据异常，未找到实体【{}】属性【{}】的值", entity_id, property_id);
        }
    }

    // 模拟数据上报
    private void simulateDataReport(RecordSet rs, PropertyMeta propertyMeta, String entity_id, String property_id, Object value) {
        long ts = System.currentTimeMillis();
        String qs = "Good";
        // Nested as entity, then property, then fields, e.g. {"E1": {"P1": {"value": 1, "qs":
        // "Good", "ts": now}}}.
        Map<String, Map<String, Map<String, Object>>> reportData = new HashMap<>();
        Map<String, Map<String, Object>> propertyMap = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("value", value);
        map.put("qs", qs);
        map.put("ts", ts);
        propertyMap.put(property_id, map);
        reportData.put(entity_id, propertyMap);

        // 推送到数据队列
        boolean addResult = (boolean) rs.getMeta().get("iiot_processor").call("addMessageQueue", reportData);
        if (!addResult) {
            logger.warn("设备服务-->工厂实体测点数据上报异常");
        }

        // 数据处理到数据库
        RecordSet redis = rs.getMeta().get("redis_utils");
        RecordSet tag_value_rs = rs.getMeta().get("iiot_thing_entity_tagvalue");
        RecordSet store = rs.getMeta().get("time_series_store");
        // 获取原始tagValue存储
        RecordSet tagValue = (RecordSet) tag_value_rs.call("getTagValue", entity_id, property_id);
        // 写入数据，并返回结果
        RecordSet tagList = (RecordSet) tagValue.call("writeValue", propertyMeta, entity_id, property_id, value, ts, ts, qs);

        // If nothing was written, nothing is buffered or stored.
        if (tagList == null || !tagList.any()) {
            return;
        }
        // 逐个测点写入redis缓冲，并按存储方式进行存储
        for (RecordSet tag : tagList) {
            Object oldValue = tag.get("old_value");
            Object newValue = tag.get("value");
            String propertyId = tag.getStr("custom_property_id");
            Object oldBasicTs = tag.get("old_basic_ts");
            // 放入缓冲队列中
            redis.call("putToHashQueue", entity_id, propertyId, new HashMap<String, Object>() {{
                put("old_value", oldValue);
                put("value", newValue);
                put("ts", ts);
                put("old_basic_ts", oldBasicTs);
                put("cloud_ts", ts);
                put("qs", qs);
            }});

            // The save mode comes from the reported property and applies to every tag in tagList.
            String data_save_mode = propertyMeta.getAttrAsStr("data_save_mode");
            Long basic_ts = tag.getLong("basic_ts");
            // Mode "1" stores every sample.
            if ("1".equals(data_save_mode)) {
                // 数据库存储
                store.call("storeTagValue", ts, ts, entity_id, propertyId, basic_ts, qs, newValue);
            }
            // 数据更新时才记录，value为null时不存储
            if ("3".equals(data_save_mode) && newValue != null && !newValue.equals(oldValue)) {
                // Mode "3" compares with equals, so old 5 and new 5 stores nothing, while old 5
                // and new 6 stores one row.
                store.call("storeTagValue", ts, ts, entity_id, propertyId, basic_ts, qs, newValue);

            }
            // 存储全部
            if ("4".equals(data_save_mode)) {
                // Mode "4" stores all of the entity's tags, once per tag in this loop.
                store.call("storeAllTags", entity_id);
            }
        }
    }

    private String getModelId(RecordSet rs, String entityId) {
        // A cache hit skips the entity search.
        if (entity2Model.containsKey(entityId)) {
            return entity2Model.get(entityId);
        }
        // Looks up the entity by id and requests only model_id.
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", entityId),
                Arrays.asList("model_id"), 1, 0, "");
        if (!Objects.isNull(result) && !result.isEmpty()) {
            String modelId = (String) result.get(0).get("model_id");
            entity2Model.put(entityId, modelId);
            return modelId;
        }
        // An unknown entity throws AppException and leaves the cache unchanged.
        throw new AppException(String.format("设备服务-->根据实体ID【%s】未获取到模型ID", entityId));
    }

}
