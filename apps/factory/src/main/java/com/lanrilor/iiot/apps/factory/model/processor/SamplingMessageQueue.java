package com.lanrilor.iiot.apps.factory.model.processor;

import com.lanrilor.iiot.apps.factory.common.FactoryConstant;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name="iiot_sampling_message_queue",parent = "iiot_cache_model",displayName = "工厂实体数据采样任务消息队列",type = Model.ModelType.Data)
public class SamplingMessageQueue extends BaseModel<SamplingMessageQueue> {

    private static final Logger logger = LoggerFactory.getLogger(SamplingMessageQueue.class);
    private static final LinkedBlockingQueue<String> samplingJobQueue = new LinkedBlockingQueue<>();
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();
    private static final ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();
    /**
     * A single flag shared by all consumers; setting it stops every consume loop after its current
     * take returns.
     */
    private volatile static boolean isStop = false;

    //查询数据量
    @MethodService(name = "getQueueSize",description = "获取消息数量",auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return samplingJobQueue.size();
    }

    /**
     * 添加采样任务
     *
     * @param rs
     * @param tagValueId 测点值主键ID
     * @throws InterruptedException
     */
    public void addSamplingJob(RecordSet rs,String tagValueId) throws InterruptedException {
        samplingJobQueue.put(tagValueId);
    }

    /**
     * 循环消费采样任务，直到停止或被中断
     *
     * @param rs
     */
    public void consume(RecordSet rs){
        logger.info("设备服务-->数据采样消费任务启动完成");
        // Each new consumer clears the flag, which reopens the queue after an earlier
        // cancelConsume.
        isStop = false;
        String message = null;
        while (!isStop){
            try{
                // take blocks while the queue is empty; cancelling the future with interruption
                // lands in the InterruptedException branch.
                message = samplingJobQueue.take();
                execute_sampling(rs, message);
            }catch (InterruptedException ex){
                logger.info("设备服务-->数据采样消费任务已取消");
                break;
            }catch (Exception ex){
                logger.error("设备服务-->数据采样消费【{}】发生异常",message,ex);
            }
        }
        logger.info("设备服务-->数据采样消费任务已结束");
    }

    //取消
    public void cancelConsume(RecordSet rs){
        isStop = true;
        // Pending jobs are discarded; consumers already blocked in take stay blocked until a new
        // message or an interrupt.
        samplingJobQueue.clear();
    }

    @MethodService(name = "addConsumer",description = "添加消费者",auth = "addConsumer")
    public int addConsumer(RecordSet rs,int num ) {
        if (isStop){
            throw new AppException("消费服务已停止，无法添加消费者");
        }
        // A negative count returns -1; a count of 0 just returns the current number of consumers.
        if (num < 0) {
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");

        for (int i = 0; i < num; i++) {
            try {
                // Each consumer is a long-running task that runs consume on this model; a failure
                // to start one is skipped, so the returned size may be below the request.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) task.call("realTimeTask", "iiot_sampling_message_queue", "consume", new HashMap<String, Object>() {
                    {
                        put("jobRank", 1);
                    }
                });
                consumers.add(consumer);
            } catch (Exception e) {

            }
        }
        return consumers.size();
    }

    @MethodService(name = "removeConsumer",description = "移除消费者",auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num ){
        if(num < 0){
            return -1;
        }
        for(int i = 0;i<num;i++){
            // Consumers are removed oldest first; asking for more than exist simply stops at an
            // empty queue.
            CompletableFuture<Object> consumer = consumers.poll();
            if(consumer != null){
                consumer.cancel(true);
            }
        }

        return consumers.size();
    }

    public void execute_sampling(RecordSet rs, String key){
        RecordSet tagValueRs = rs.getMeta().get(FactoryConstant.IIOT_THING_TAGVALUE).browse(key);
        if (tagValueRs == null || !tagValueRs.any()) {
            logger.error("工厂实体-->数据采样任务tagValueId【{}】对应的测点不存在", key);
            return;
        }
        String entityId = tagValueRs.getStr(FactoryConstant.ENTITY_ID);
        // Samples are only taken for entities that are currently online; offline ones are dropped
        // without logging.
        if(!FactoryEntityDeploy.onlineFactoryIds.contains(entityId)){
            return;
        }
        String pCustomId  = tagValueRs.getStr(FactoryConstant.CUSTOM_PROPERTY_ID);
        String modelId = (String)rs.getMeta().get(FactoryConstant.IIOT_THING_ENTITY).call("getModelId",entityId);
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null) {
            return;
        }

        // A model's properties go by their names.
        PropertyMeta propertyMeta = modelMeta.getProperty(tagValueRs.getStr(FactoryConstant.NAME));
        if (propertyMeta == null) {
            logger.warn("设备服务-->工厂实体采集测点数据异常，未找到属性【{}】,实体ID：【{}】,模型ID：【{}】",
                    pCustomId, entityId, modelId);
            return;
        }

        String propertySource = (String) propertyMeta.getAttr("property_source");

        // A null property_source would throw a NullPointerException here; the consume loop catches
        // and logs it.
        switch (propertySource) {
            // "1" copies a value from another entity's property; "2" is a logical variable; any
            // other source is ignored.
            case "1":
                executePassThrough(rs,entityId,propertyMeta);
                break;
            case "2":
                executeLogicalVariable(rs,entityId,pCustomId,propertyMeta);
                break;
            default:
                break;
        }
    }

    private void executeLogicalVariable(RecordSet rs, String entity_id, String property_id,
                                        PropertyMeta propertyMeta) {
        // 逻辑变量以固定值 1 上报
        simulateDataReport(rs, propertyMeta, entity_id, property_id, 1);

    }

    /**
     * 实体数据透传 将透传属性对应实体属性的值，设置到当前属性中
     * @param rs 模型数据集
     * @param entityId 实体ID
     * @param propertyMeta 当前属性元数据
     */
    private void executePassThrough(RecordSet rs, String entityId, PropertyMeta propertyMeta) {

        String passEntityId = (String) propertyMeta.getAttr("passthrough_entity_id");
        String passPropertyId = (String) propertyMeta.getAttr("passthrough_property_id");

        if (StringUtils.isBlank(passEntityId) || StringUtils.isBlank(passPropertyId)) {
            logger.warn("设备服务-->工厂实体采集透传属性异常，实体ID或属性ID为空");
            return;
        }

        // Throws when the pass-through entity has no model; the exception ends this message only.
        String modelId =  getModelId(rs, passEntityId);

        PropertyMeta propertyMetaOriginal = PropertyUtil.getPropertyByOriginalId(rs, modelId, passPropertyId);

        if (propertyMetaOriginal == null) {
            logger.warn("设备服务-->工厂实体采集透传属性异常，未找到属性【{}】,实体ID：【{}】,模型ID：【{}】",
                    passPropertyId, passEntityId, modelId);
            return;
        }

        String customPropertyId = (String) propertyMetaOriginal.getAttr("custom_property_id");
        List<Map<String, Object>> valueList = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_property").call("searchRealData",
                Arrays.asList(passEntityId),Arrays.asList(customPropertyId));

        if (CollectionUtils.isEmpty(valueList)) {
            logger.warn("设备服务-->工厂实体采集测点数据异常，未找到实体【{}】属性【{}】的值", passEntityId, customPropertyId);
            return;
        }

        // Only the first returned row is used, since the query asks for a single entity and
        // property.
        Object value = valueList.get(0).get(FactoryConstant.VALUE);

        String pCustomId = (String) propertyMeta.getAttr(FactoryConstant.CUSTOM_PROPERTY_ID);

        // 模拟数据上报
        simulateDataReport(rs, propertyMeta, entityId, pCustomId, value);

        logger.info("设备服务-->工厂实体采集透传属性，entityId: {}, passEntityId: {}, passPropertyId: {}", entityId, passEntityId, passPropertyId);
    }

    /**
     * 模拟数据上报并写入测点值
     *
     * @param rs
     * @param propertyMeta
     * @param entity_id
     * @param property_id
     * @param value
     */
    private void simulateDataReport(RecordSet rs, PropertyMeta propertyMeta, String entity_id, String property_id, Object value) {
        // The same millisecond timestamp is used as both device and cloud time across the queue,
        // tag and store writes.
        long ts = System.currentTimeMillis();
        String qs = "good";
        Map<String, Map<String, Map<String, Object>>> reportData = new HashMap<>();
        Map<String, Map<String, Object>> propertyMap = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put(FactoryConstant.VALUE, value);
        map.put(FactoryConstant.QS, qs);
        map.put(FactoryConstant.TS, ts);
        propertyMap.put(property_id, map);
        reportData.put(entity_id, propertyMap);

        // A failed enqueue is only logged; the tag value and storage are still written below.
        boolean addResult = (boolean) rs.getMeta().get("iiot_processor").call("addMessageQueue", reportData);
        if (!addResult) {
            logger.warn("设备服务-->工厂实体测点数据上报异常");
        }
        RecordSet redis = rs.getMeta().get("redis_utils");
        RecordSet tag_value_rs = rs.getMeta().get(FactoryConstant.IIOT_THING_TAGVALUE);
        RecordSet store = rs.getMeta().get("time_series_store");
        RecordSet tagValue = (RecordSet) tag_value_rs.call("getTagValue", entity_id, property_id);
        // writeValue returns the tags it changed; an empty result means there is nothing to cache
        // or store.
        RecordSet tagList = (RecordSet) tagValue.call("writeValue",
                propertyMeta, entity_id, property_id, value, ts, ts, qs);
        if (tagList == null || !tagList.any()) {
            return;
        }
        //设备服务-->遍历新增、删除、修改的测点
        for (RecordSet tag : tagList) {
            Object oldValue = tag.get(FactoryConstant.OLD_VALUE);
            Object newValue = tag.get(FactoryConstant.VALUE);
            String propertyId = tag.getStr(FactoryConstant.CUSTOM_PROPERTY_ID);
            final Object oldBasicTs = tag.get(FactoryConstant.OLD_BASIC_TS);
            redis.call("putToHashQueue", entity_id, propertyId,
                    new HashMap<String, Object>() {
                        {
                            put(FactoryConstant.OLD_VALUE, oldValue);
                            put(FactoryConstant.VALUE, newValue);
                            put(FactoryConstant.TS, ts);
                            put(FactoryConstant.OLD_BASIC_TS, oldBasicTs);
                            put(FactoryConstant.CLOUD_TS, ts);
                            put(FactoryConstant.QS, qs);
                        }
                    });
            String data_save_mode = propertyMeta.getAttrAsStr("data_save_mode");
            Long basic_ts = tag.getLong(FactoryConstant.BASIC_TS);
            // Save mode "1" stores every sample, "3" only when the new non-null value differs from
            // the old, and "4" stores a snapshot of all tags.
            if ("1".equals(data_save_mode)) {
                store.call("storeTagValue", ts, ts, entity_id, propertyId, basic_ts, qs, newValue);
            }
            if ("3".equals(data_save_mode)) {
                if (newValue != null && !newValue.equals(oldValue)) {
                    store.call("storeTagValue", ts, ts, entity_id, propertyId, basic_ts, qs, newValue);
                }
            }
            if ("4".equals(data_save_mode)) {
                store.call("storeAllTags", entity_id, basic_ts);
            }
        }
    }

    private String getModelId(RecordSet rs, String entityId) {
        // Entity-to-model ids are cached for the life of the JVM and never invalidated, so a
        // changed model is not picked up.
        if (entity2Model.containsKey(entityId)) {
            return entity2Model.get(entityId);
        }
        List<Map<String, Object>> result = rs.getMeta().get(FactoryConstant.IIOT_THING_ENTITY)
                .search(Filter.equal("id", entityId),
                        Arrays.asList(FactoryConstant.MODEL_ID), 1, 0, "");
        if (Objects.isNull(result) || result.isEmpty()) {
            throw new AppException(String.format("设备服务-->根据实体ID【%s】未获取到模型ID", entityId));
        }

        String modelId = (String) result.get(0).get(FactoryConstant.MODEL_ID);
        entity2Model.put(entityId, modelId);
        return modelId;
    }
}
