/*
 * Runs sampling jobs for factory-entity tag values on a shared in-JVM queue. addSamplingJob
 * enqueues a tag value id, and consume loops started by addConsumer take the ids and run
 * execute_sampling. For an online entity, the property's property_source selects the path: "1"
 * reports the current real-time value of another entity's property, and "2" reports the constant
 * 1. Both paths end in simulateDataReport, which queues a report on iiot_processor, writes the tag
 * value, publishes each returned tag to a Redis hash queue and stores it according to that tag's
 * data_save_mode.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.model.main.FactoryEntityDeploy;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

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

/**
 * 采样消息队列.采用JVM内队列的方式实现
 */
@SDK.Model(name = "iiot_sampling_message_queue",
        parent = "iiot_cache_model",
        displayName = "工厂实体数据采样任务消息队列",
        type = SDK.Model.ModelType.Data)
public class SamplingMessageQueue extends Model {
    private static final Logger logger = LoggerFactory.getLogger(SamplingMessageQueue.class);

    /**
     * Shared by every consume loop. It is set by cancelConsume and reset by each new consume call.
     */
    private static volatile boolean isStop = false;
    private static final LinkedBlockingQueue<String> samplingJobQueue = new LinkedBlockingQueue<>();
    // 消费者用来处理消息
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();
    // 实体ID到模型ID的缓存
    private static ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();

    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return samplingJobQueue.size();
    }

    /**
     * Duplicates are kept, so the same tag value id queued twice is sampled twice.
     */
    public void addSamplingJob(RecordSet rs, String tagValueId) throws InterruptedException {
        samplingJobQueue.put(tagValueId);
    }

    public void consume(RecordSet rs) {
        logger.info("设备服务-->数据采样消费任务启动完成");
        isStop = false;
        // Declared outside the loop so the error log can name the id that failed.
        String message = null;
        while (true) {
            if (isStop) break;
            try {
                message = samplingJobQueue.take();
                // Failures other than interruption are logged, and the loop moves on to the next
                // id.
                execute_sampling(rs, message);
            } catch (InterruptedException ex) {
                logger.info("设备服务-->数据采样消费任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("设备服务-->数据采样消费【{}】发生异常：{}", message, ex.toString());
            }
        }
        logger.info("设备服务-->数据采样消费任务已结束");
    }

    /**
     * 取消消费任务
     *
     * @param rs
     */
    public void cancelConsume(RecordSet rs) {
        isStop = true;
        // 清空待处理任务
        samplingJobQueue.clear();
    }

    /**
     * 添加消费任务
     *
     * @param rs
     * @param num
     * @return
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        // Returns -1 for a negative num and otherwise the total number of consumers. A failed
        // async start is ignored, so the total can grow by less than num.
        if (isStop) throw new UserException("消费服务已停止，无法添加消费者");
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            try {
                CompletableFuture<Object> consumer = rs.callAsync("consume");
                consumers.add(consumer);
            } catch (Exception ignored) {

            }
        }
        return consumers.size();
    }

    /**
     * 移除消费任务
     *
     * @param rs
     * @param num
     * @return
     */
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            // Polls from the head, so the oldest consumers are cancelled first. Once none are
            // left, the remaining iterations do nothing.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) consumer.cancel(true);
        }
        return consumers.size();
    }

    /**
     * Only an unknown tag value id logs a warning. An offline entity or a missing model meta ends
     * the job silently.
     */
    public void execute_sampling(RecordSet rs, String tagValueId) {
        // 采样
        RecordSet tagValue = rs.getMeta().get("iiot_thing_entity_tagvalue").browse(tagValueId);
        if (Objects.isNull(tagValue) || !tagValue.any()) {
            logger.warn("设备服务-->工厂实体测点采集失败：未找到ID为【{}】的tagValue信息", tagValueId);
            return;
        }
        String entity_id = tagValue.getStr("entity_id");
        // Entities absent from the static online set in FactoryEntityDeploy are skipped without a
        // log entry.
        if (!FactoryEntityDeploy.onlineFactoryIds.contains(entity_id)) {
            return;
        }

        String property_name = tagValue.getStr("name");
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);

        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return;
        }

        PropertyMeta propertyMeta = modelMeta.getProperty(property_name);
        String propertySource = (String) propertyMeta.getAttr("property_source");
        // The source is compared as a string, and any value other than "1" or "2" does nothing.
        switch (propertySource) {
            // 透传二次点位
            case "1":
                executePassThrough(rs, entity_id, propertyMeta);
                break;
            // 逻辑点位
            case "2":
                executeLogicalVariable(rs, entity_id, tagValue.getStr("custom_property_id"), propertyMeta);
                break;
            default:
                break;
        }

    }


    private void executeLogicalVariable(RecordSet rs, String entity_id, String property_id, PropertyMeta propertyMeta) {
        // A logical point always reports the fixed value 1 under the tag value's own
        // custom_property_id.
        simulateDataReport(rs, propertyMeta, entity_id, property_id, 1);
    }

    private void executePassThrough(RecordSet rs, String entityId, PropertyMeta propertyMeta) {
        // 透传源实体与属性
        String entity_id = (String) propertyMeta.getAttr("passthrough_entity_id");
        String property_id = (String) propertyMeta.getAttr("passthrough_property_id");
        if (StringUtils.isBlank(entity_id) || StringUtils.isBlank(property_id)) {
            logger.warn("设备服务-->工厂实体采集透传属性异常，实体ID或属性ID为空");
            return;
        }
        String modelId = getModelId(rs, entity_id);
        // The source property's custom_property_id is the key used for the real-time lookup.
        PropertyMeta propertyMetaOriginal = PropertyUtil.getPropertyByOriginalId(rs, modelId, property_id);
        String customPropertyId = (String) propertyMetaOriginal.getAttr("custom_property_id");


        // Only the first returned row is used. Its value is reported under the target entity and
        // the target property's custom_property_id, not under the source's ids.
        List<Map<String, Object>> valueList =
                (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entity_id), Arrays.asList(customPropertyId));
        if (Objects.isNull(valueList) || valueList.isEmpty()) {
            logger.warn("设备服务-->工厂实体采集测点数据异常，未找到实体【{}】属性【{}】的值", entity_id, property_id);
            return;
        }
        Object value = valueList.get(0).get("value");
        String pid = (String) propertyMeta.getAttr("custom_property_id");
        // 模拟数据上报
        simulateDataReport(rs, propertyMeta, entityId, pid, value);
    }


    /**
     * One ts is used for the queued report, for both time stamps in writeValue and storeTagValue,
     * and for ts and cloud_ts in the published change.
     */
    private void simulateDataReport(RecordSet rs, PropertyMeta propertyMeta, String entity_id, String property_id, Object value) {
        // 例如：{"405":{"DBTdevice/Feeder1":{"value":12.01,"qs":"good","ts":1684983396694}}}
        long ts = System.currentTimeMillis();
        String qs = "good";
        Map<String, Map<String, Map<String, Object>>> reportData = new HashMap<>();
        Map<String, Map<String, Object>> propertyMap = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("value", value);
        map.put("qs", qs);
        map.put("ts", ts);
        propertyMap.put(property_id, map);
        reportData.put(entity_id, propertyMap);
        // Called through the model meta, so any transfer buffering or forwarding in
        // addMessageQueue also applies to this report. A false result is logged, and saving still
        // goes ahead.
        boolean addResult = (boolean) rs.getMeta().get("iiot_processor").call("addMessageQueue", reportData);
        if (!addResult) {
            logger.warn("设备服务-->工厂实体测点数据上报异常");
        }
        // 数据保存
        RecordSet redis = rs.getMeta().get("redis_utils");
        RecordSet tag_value_rs = rs.getMeta().get("iiot_thing_entity_tagvalue");
        RecordSet store = rs.getMeta().get("time_series_store");
        RecordSet tagValue = (RecordSet) tag_value_rs.call("getTagValue", entity_id, property_id);
        RecordSet tagList = (RecordSet) tagValue.call("writeValue", propertyMeta, entity_id, property_id, value, ts, ts, qs);
        // A null or empty result from writeValue stops before anything is published or stored.
        if (null == tagList || !tagList.any()) return;

        for (RecordSet tag : tagList) {
            // 发布全局变更
            final Object oldValue = tag.get("old_value");
            Object newValue = tag.get("value");
            String propertyId = tag.getStr("custom_property_id");
            final Object oldBasicTs = tag.get("old_basic_ts");
            // Old and new value and time stamps are published per tag under the entity id and that
            // tag's custom_property_id.
            redis.call("putToHashQueue", entity_id, propertyId, new HashMap<String, Object>() {{
                put("old_value", oldValue);
                put("value", newValue);
                put("ts", ts);
                put("old_basic_ts", oldBasicTs);
                put("cloud_ts", ts);
                put("qs", qs);
            }});

            // 决定存储方式：按每个返回测点自身的属性
            PropertyMeta tagPropertyMeta = PropertyUtil.getProperty(tag, getModelId(rs, entity_id), tag.getStr("name"));
            // A tag whose property meta cannot be found is skipped for storing, although its
            // change was already published.
            if (tagPropertyMeta == null) continue;
            String data_save_mode = tagPropertyMeta.getAttrAsStr("data_save_mode");
            Long basic_ts = tag.getLong("basic_ts");
            // Mode "1" stores every value, "3" stores only a non-null value that differs from
            // old_value, "4" stores all tags of the entity, and other modes store nothing.
            // Example: in mode 3, old 5 and new 5 stores nothing, while new 6 is stored.
            if ("1".equals(data_save_mode)) {
                // 存储引擎
                store.call("storeTagValue", ts, ts, entity_id, propertyId, basic_ts, qs, newValue);
            }

            if ("3".equals(data_save_mode)) {
                if (newValue != null && !newValue.equals(oldValue)) {
                    store.call("storeTagValue", ts, ts, entity_id, propertyId, basic_ts, qs, newValue);
                }
            }
            if ("4".equals(data_save_mode)) {
                store.call("storeAllTags", entity_id);
            }
        }
    }

    /**
     * Checks the cache first. On a miss, it reads model_id from the single matching entity row and
     * caches it, and it throws UserException when no row exists.
     */
    private String getModelId(RecordSet rs, String entityId) {
        if (entity2Model.containsKey(entityId)) {
            return entity2Model.get(entityId);
        }
        List<Map<String, Object>> result = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("id", entityId), Arrays.asList("model_id"), 1, 0, "");
        if (!Objects.isNull(result) && !result.isEmpty()) {
            String modelId = (String) result.get(0).get("model_id");
            entity2Model.put(entityId, modelId);
            return modelId;
        }
        throw new UserException(String.format("设备服务-->根据实体ID【%s】未获取到模型ID", entityId));
    }
}
