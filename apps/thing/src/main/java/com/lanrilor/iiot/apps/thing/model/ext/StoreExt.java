package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.FileRedisUtil;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.TagValueCache;
import com.lanrilor.iiot.apps.thing.common.message.Entity;
import com.lanrilor.iiot.apps.thing.common.message.Message;
import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "time_series_store", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "时序数据存储操作")
public class StoreExt extends Model {
    final static Logger logger = LoggerFactory.getLogger(StoreExt.class);

    //服务关闭标识
    private static volatile Boolean isStop = false;
    //存储通道开启标识
    private static Boolean isStoreChannelOpen = false;
    //待存储缓存队列--double
    private static final ConcurrentLinkedQueue<Map<String, Object>> write_queue_double = new ConcurrentLinkedQueue<>();
    //待存储缓存队列--integer
    private static final ConcurrentLinkedQueue<Map<String, Object>> write_queue_integer = new ConcurrentLinkedQueue<>();
    //待存储缓存队列--boolean
    private static final ConcurrentLinkedQueue<Map<String, Object>> write_queue_boolean = new ConcurrentLinkedQueue<>();
    //待存储缓存队列--string
    private static final ConcurrentLinkedQueue<Map<String, Object>> write_queue_string = new ConcurrentLinkedQueue<>();
    //存储消费者列表
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers_double = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers_integer = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers_boolean = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers_string = new ConcurrentLinkedQueue<>();

    @SDK.MethodService(name = "getQueueSize", description = "获取队列长度", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs, String dataType) {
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
    public int getConsumerCount(RecordSet rs, String dataType) {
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

    /**
     * 数据迁移，迁出：待存储队列总长达到阈值时取出全部待存储数据（key：数据类型）
     */
    public Map<String, List<Map<String, Object>>> carryFromData(RecordSet rs, Integer threshold) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        if (getQueueSize(rs, "") < threshold) {
            return result;
        }
        for (String dataType : new String[]{"Double", "Integer", "String", "Boolean"}) {
            List<Map<String, Object>> valuesList = new ArrayList<>();
            Map<String, Object> values;
            while ((values = writeQueue(dataType).poll()) != null) {
                valuesList.add(values);
            }
            if (!valuesList.isEmpty()) {
                result.put(dataType, valuesList);
            }
        }
        return result;
    }

    /**
     * 数据迁移，迁入：放入对应数据类型的待存储队列
     */
    public void carryToData(RecordSet rs, Map<String, List<Map<String, Object>>> dataMap) {
        for (Map.Entry<String, List<Map<String, Object>>> entry : dataMap.entrySet()) {
            ConcurrentLinkedQueue<Map<String, Object>> queue = writeQueue(entry.getKey());
            if (queue == null) {
                throw new UserException("设备服务-->不支持的数据类型：" + entry.getKey());
            }
            queue.addAll(entry.getValue());
        }
    }

    private static ConcurrentLinkedQueue<Map<String, Object>> writeQueue(String dataType) {
        switch (dataType) {
            case "Double":
                return write_queue_double;
            case "Integer":
                return write_queue_integer;
            case "String":
                return write_queue_string;
            case "Boolean":
                return write_queue_boolean;
            default:
                return null;
        }
    }

    /**
     * 存储时序数据
     */
    public void storeTagValue(RecordSet rs, Long ts, Long cloud_ts, String entity_id, String property_id, Long basic_ts, String qs, Object value) {
        Map<String, Object> dataMap = this.changeToStoreMap(rs, ts, cloud_ts, entity_id, property_id, basic_ts, qs, value);
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            write_queue_double.offer(dataMap);
        } else if (value instanceof Integer || value instanceof Long) {
            write_queue_integer.offer(dataMap);
        } else if (value instanceof Boolean) {
            write_queue_boolean.offer(dataMap);
        } else if (value instanceof String) {
            write_queue_string.offer(dataMap);
        } else {
            logger.error("设备服务-->不支持的数据类型[实体ID：{}，属性ID：{}，数据类型：{}]", entity_id, property_id, value.getClass().getSimpleName());
        }
    }

    /**
     * 转换为存储的数据
     */
    public Map<String, Object> changeToStoreMap(RecordSet rs, Long ts, Long cloud_ts, String entity_id, String property_id, Long basic_ts, String qs, Object value) {
        Map<String, String> tagMap = new LinkedHashMap<>();
        String customPropertyId = entity_id + "_" + property_id;
        tagMap.put("custom_property_id", customPropertyId);
        if (basic_ts == null || basic_ts == 0L) {
            basic_ts = ts;
        }
        Map<String, Object> valueMap = new LinkedHashMap<>();
        valueMap.put("ts", ts);
        valueMap.put("cloud_ts", cloud_ts);
        valueMap.put("time", basic_ts);
        valueMap.put("qs", qs);
        valueMap.put("current_value", value);
        Map<String, Object> valueStrMap = new LinkedHashMap<>();
        valueStrMap.put("ts", ts);
        valueStrMap.put("cloud_ts", cloud_ts);
        valueStrMap.put("time", basic_ts);
        valueStrMap.put("qs", "'" + StringUtils.replace(StringUtils.replace(StringUtils.replace(qs, "\\", "\\\\"), "'", "\\'"), "\"", "\\\"") + "'");
        valueStrMap.put("current_value", value);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("tags", tagMap);
        dataMap.put("fields", valueMap);
        dataMap.put("fieldStrs", valueStrMap);
        if (value instanceof String) {
            String valueStr = (String) value;
            valueStr = valueStr.replace('\u0000', ' ');
            if (valueStr.contains("\\")) {
                valueStr = StringUtils.replace(valueStr, "\\", "\\\\");
            }
            if (valueStr.contains("'")) {
                valueStr = StringUtils.replace(valueStr, "'", "\\'");
            }
            valueStr = "'" + valueStr + "'";
            if (valueStr.contains("\"")) {
                valueStr = StringUtils.replace(valueStr, "\"", "\\\"");
            }
            valueStrMap.put("current_value", valueStr);
        }
        return dataMap;
    }

    /**
     * 存储全量测点
     */
    public void storeAllTags(RecordSet rs, String entity_id) {
        String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
        if (StringUtils.isBlank(model_id)) {
            logger.error("设备服务-->找不到设备{}的模型{}", entity_id, model_id);
            return;
        }
        ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
        if (modelMeta == null) {
            logger.error("设备服务-->找不到设备{}的模型{}", entity_id, model_id);
            return;
        }
        //获取模型属性列表
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        //获取测点列表
        RecordSet tags = rs.getMeta().get("iiot_thing_entity_tagvalue");
        //遍历属性获取响应的测点
        for (PropertyMeta propertyMeta : propertyMetas) {
            //判断数据存储模式
            String data_save_mode = propertyMeta.getAttrAsStr("data_save_mode");
            if (!"4".equals(data_save_mode)) {
                continue;
            }
            //设备自定义属性ID
            String custom_property_id = propertyMeta.getAttrAsStr("custom_property_id");
            //获取设备的测点
            RecordSet tagValue = tags.find(Filter.equal("entity_id", entity_id).and(Filter.equal("custom_property_id", custom_property_id)),
                    1, 0, null);
            if (tagValue == null || !tagValue.any()) {
                continue;
            }
            //获取当前时间戳
            Long basic_ts = tagValue.getLong("basic_ts");
            if (null == basic_ts || 0 == basic_ts) {
                continue;
            }
            //测点ID
            String property_id = tagValue.getStr("custom_property_id");
            //时间戳
            Long ts = tagValue.getLong("ts");
            //云端下发的时间戳
            Long cloud_ts = tagValue.getLong("cloud_ts");
            //测点数据质量标识
            String qs = tagValue.getStr("qs");
            //测点值
            Object value = tagValue.get("value");
            //存储测点信息
            rs.call("storeTagValue", ts, cloud_ts, entity_id, property_id, basic_ts, qs, value);
        }
    }

    /**
     * 周期存储测点信息
     */
    public void storeTagsByCycle(RecordSet rs, long interval) {
        isStop = false;
        while (!isStop) {
            try {
                Thread.sleep(interval);
                //获取待保存的测点ID列表
                ConcurrentSkipListSet<String> ids = TagValueCache.cycleSaveModeTagValueList;
                if (ids.isEmpty()) {
                    continue;
                }
                //获取测点数据
                RecordSet tags = rs.getMeta().get("iiot_thing_entity_tagvalue");
                //获取设备实体数据
                RecordSet entities = rs.getMeta().get("iiot_thing_entity");
                //check cycle定义测点是否需要保存
                for (String id : ids) {
                    //获取调点数据
                    RecordSet tagValue = tags.browse(id);
                    //最后存储时间
                    Long last_save_ts = tagValue.getLong("last_save_ts");
                    //当前时间
                    Long currentTs = System.currentTimeMillis();
                    //实体ID
                    String entity_id = tagValue.getStr("entity_id");
                    //模型ID
                    String model_id = (String) entities.call("getModelId", entity_id);
                    //属性ID
                    String property_id = tagValue.getStr("custom_property_id");
                    PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, model_id, property_id);
                    if (propertyMeta == null) {
                        continue;
                    }
                    //周期频率
                    long cycle_save_second = Long.parseLong(propertyMeta.getAttrAsStr("cycle_save_second"));
                    //取上次在线时间
                    RecordSet lastReportTimeTag = (RecordSet) tags.call("getTagValue", entity_id, "sie_last_report_time");
                    if (null == lastReportTimeTag || !lastReportTimeTag.any()) {
                        continue;
                    }
                    //上次在线时间
                    Long lastReportTime = (Long) lastReportTimeTag.get("ts", 0L);
                    //设备下线至少两个点周期
                    if (currentTs > lastReportTime + (2 * cycle_save_second * 1000)) {
                        continue;
                    }
                    //是否已经存储
                    if (last_save_ts != null) {
                        //是否到达存储时间--精确到秒
                        if (cycle_save_second <= 0 || ((currentTs - last_save_ts) / 1000) <= cycle_save_second) {
                            continue;
                        }
                    }
                    //获取当前时间戳
                    Long basic_ts = tagValue.getLong("basic_ts");
                    if (null == basic_ts || 0 == basic_ts) {
                        continue;
                    }
                    //测点记录时间戳
                    Long ts = tagValue.getLong("ts");
                    //云端下发的时间戳
                    Long cloud_ts = tagValue.getLong("cloud_ts");
                    //测点数据质量标识
                    String qs = tagValue.getStr("qs");
                    //测点值
                    Object value = tagValue.get("value");
                    //存储测点信息
                    rs.call("storeTagValue", ts, cloud_ts, entity_id, property_id, basic_ts, qs, value);
                    //更新最后存储时间
                    tagValue.set("last_save_ts", basic_ts);
                }
            } catch (Exception e) {
                logger.error("设备服务-->周期存储发生异常：{}", e);
            }
        }
    }

    /**
     * 跳出while意味着关闭线程
     */
    public void cancelConsume(RecordSet rs) {
        isStop = true;
        //将未存储的测点值存入自动补偿文件中
        this.saveQueueToRestoreFile(rs, write_queue_double, "device_tag_value_double");
        this.saveQueueToRestoreFile(rs, write_queue_string, "device_tag_value_string");
        this.saveQueueToRestoreFile(rs, write_queue_boolean, "device_tag_value_boolean");
        this.saveQueueToRestoreFile(rs, write_queue_integer, "device_tag_value_int");
    }

    private void saveQueueToRestoreFile(RecordSet rs, ConcurrentLinkedQueue<Map<String, Object>> write_queue, String measurement) {
        if (write_queue.size() <= 0) {
            return;
        }
        logger.info("共计{}个测点未存储完成，存入自动回补文件，表名：{}", write_queue.size(), measurement);
        List<Map<String, Object>> valuesList = new ArrayList<>(50000);
        while (write_queue.size() > 0) {
            valuesList.add(write_queue.poll());
            if (valuesList.size() == 50000) {
                saveToRestoreFile(rs, valuesList, measurement);
                valuesList.clear();
            }
        }
        if (valuesList.size() > 0) {
            saveToRestoreFile(rs, valuesList, measurement);
        }
    }

    /**
     * 添加消费者
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, String dataType, int maxbatch, long interval, int num) {
        if (isStop) {
            throw new UserException("设备服务-->消费服务已停止，无法添加消费者");
        }
        if (maxbatch < 0 || interval < 0 || num < 0 || StringUtils.isBlank(dataType)) {
            return 0;
        }
        ConcurrentLinkedQueue<CompletableFuture<Object>> target;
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
                CompletableFuture<Object> consumer = rs.callAsync("consume", dataType, maxbatch, interval);
                target.add(consumer);
            } catch (Exception ex) {
            }
        }
        return target.size();
    }

    /**
     * 移除消费者
     */
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, String dataType, int num) {
        if (num < 0 || StringUtils.isBlank(dataType)) {
            return -1;
        }
        ConcurrentLinkedQueue<CompletableFuture<Object>> target;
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
            CompletableFuture<Object> consumer = target.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }
        return target.size();
    }

    /**
     * 开始消费
     */
    public void consume(RecordSet rs, String dataType, int maxbatch, long interval) {
        if (isStop) {
            return;
        }
        ConcurrentLinkedQueue<Map<String, Object>> target;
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
                do {
                    consumeStoreQueue(rs, dataType, target, maxbatch);
                    Thread.sleep(0L);
                } while (target.size() > (maxbatch / 2));
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                logger.info("设备服务-->存储消费任务已取消");
                break;
            }
        }
    }

    /**
     * 消费存储（优先存储队列中缓存的测点值）
     */
    private void consumeStoreQueue(RecordSet rs, String dataType, ConcurrentLinkedQueue<Map<String, Object>> queue, int maxbatch) {
        try {
            String storeModel = (String) rs.call("getDefault_store_model");
            RecordSet storeRs = rs.getMeta().get(storeModel);
            List<Map<String, Object>> valuesList = new ArrayList<>();
            for (int i = 0; i < maxbatch; i++) {
                Map<String, Object> values = queue.poll();
                if (MapUtils.isEmpty(values)) break;
                valuesList.add(values);
            }
            if (CollectionUtils.isNotEmpty(valuesList)) {
                String measurement;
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
                this.batchInsertData(storeRs, measurement, valuesList);
            }
        } catch (Exception ex) {
            logger.error("存储任务发生异常：", ex);
        }
    }

    /**
     * 存储测点
     */
    private void batchInsertData(RecordSet storeRs, String measurement, List<Map<String, Object>> valuesList) {
        long t = System.currentTimeMillis();
        String result = (String) storeRs.call("batchInsert2", measurement, valuesList);
        if ("success".equals(result)) {
            isStoreChannelOpen = true;
            logger.info("设备服务-->测点存储，共存储测点数量：{}；花费毫秒数：{}", valuesList.size(), System.currentTimeMillis() - t);
        } else {
            logger.error("设备服务-->测点存储【测点数量-{}】失败：{}", valuesList.size(), result);
            //1.重试
            //2.自动补偿
            //3.过期数据丢弃不做补偿
            //4.格式异常存入错误日志
            //5.存储通道异常进行补偿
            if (result.startsWith("timeout")) {
                isStoreChannelOpen = true;
                RetryBatchInsert(storeRs, measurement, valuesList, 3);
            } else if (result.startsWith("disconnect")) {
                isStoreChannelOpen = false;
                saveToRestoreFile(storeRs, valuesList, measurement);
            } else if (result.startsWith("expire")) {
                int durationDay = (int) storeRs.call("getRetentionPolicyDayForDatabase", "", "");
                List<Map<String, Object>> validValuesList = getValidValuesList(valuesList, durationDay);
                if (CollectionUtils.isNotEmpty(validValuesList)) {
                    // 处理有效数据，存储
                    batchInsertData(storeRs, measurement, validValuesList);
                }
                // 处理过期数据，直接丢弃
            } else {
                // 其他错误情况
                // 直接存入错误文件
                isStoreChannelOpen = true;
                saveToErrorFile(storeRs, valuesList, result, measurement);
            }
        }
    }

    /**
     * 批量存储发生异常之后，进行重试（成功或者达到最大重试次数为止）
     */
    private boolean RetryBatchInsert(RecordSet storeRs, String measurement, List<Map<String, Object>> valuesList, int times) {
        long t = System.currentTimeMillis();
        boolean success = false;
        String result = null;
        int currentTimes = 0;
        while (currentTimes < times && !success) {
            result = (String) storeRs.call("batchInsert2", measurement, valuesList);
            success = "success".equals(result);
            currentTimes++;
        }
        if (success) {
            //重试成功
            logger.info("设备服务-->重试测点存储，重试次数：{}；共存储测点数量：{}；花费毫秒数：{}", currentTimes, valuesList.size(), System.currentTimeMillis() - t);
            return true;
        }
        logger.error("设备服务-->重试测点存储【测点数量-{}】失败：{}", valuesList.size(), result);
        //重试失败存入错误文件
        saveToErrorFile(storeRs, valuesList, result, measurement);
        return false;
    }

    public void makeupData(RecordSet rs, long interval) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        String key = StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:file:store:%s", "server") : String.format("iiot:file:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
        isStop = false;
        String fileFlag = null;
        while (!isStop) {
            try {
                Thread.sleep(interval);
                //初始化存储数据
                String storeModel = (String) rs.call("getDefault_store_model");
                RecordSet storeRs = rs.getMeta().get(storeModel);
                if (!isStoreChannelOpen) {
                    isStoreChannelOpen = (Boolean) storeRs.call("ping");
                    if (!isStoreChannelOpen) {
                        logger.error("设备服务-->存储服务不可用");
                        continue;
                    }
                }
                //do-while
                boolean isSuccess = false;
                do {
                    //取文件描述
                    fileFlag = (String) redis.call("zfirst", key);
                    if (StringUtils.isBlank(fileFlag)) {
                        isSuccess = false;
                        continue;
                    }
                    String[] fileFlagArray = StringUtils.split(fileFlag, "|");
                    if (fileFlagArray.length != 3) {
                        isSuccess = false;
                        logger.error("设备服务-->回补文件标识长度异常，删除标识{}", fileFlag);
                        key = StringUtils.isBlank(ThingConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:file:store:%s", "server") : String.format("iiot:file:store:%s", ThingConstant.CURRENT_SERVICE_NAME);
                        rs.getMeta().get("redis_utils").call("zrem", key, new String[]{fileFlag});
                        continue;
                    }
                    String measurement = fileFlagArray[0];
                    String fileName = fileFlagArray[1];
                    String fileKey = fileFlagArray[2];
                    //读取内容
                    String valuesListStr = FileRedisUtil.read(rs, ThingConstant.TEMP_DIR, fileName, fileKey);
                    if (StringUtils.isBlank(valuesListStr)) {
                        //删除文件和缓存标识
                        logger.warn("设备服务-->回补内容【{}】为空，删除标识缓存", fileFlag);
                        FileRedisUtil.remove(rs, ThingConstant.TEMP_DIR, fileName, fileKey, measurement);
                        isSuccess = true;
                        continue;
                    }
                    List<Map<String, Object>> valuesList;
                    try {
                        valuesList = JSON.parseObject(valuesListStr, List.class);
                    } catch (Exception ex) {
                        logger.error("设备服务-->文件可能损坏，不是标准的json文件：{}", fileFlag);
                        FileRedisUtil.remove(rs, ThingConstant.TEMP_DIR, fileName, fileKey, measurement);
                        isSuccess = false;
                        continue;
                    }
                    //解析测点列表
                    isSuccess = restoreData(storeRs, measurement, valuesList);
                    //删除文件和缓存标识（存储通道断开时保留，待恢复后再回补）
                    if (isSuccess || isStoreChannelOpen) {
                        FileRedisUtil.remove(rs, ThingConstant.TEMP_DIR, fileName, fileKey, measurement);
                    }
                    if (isSuccess) {
                        logger.info("设备服务-->回补文件【{}】回补成功", fileFlag);
                    } else {
                        logger.error("设备服务-->回补文件【{}】回补失败", fileFlag);
                    }
                } while (isSuccess);
            } catch (Exception ex) {
                logger.error("设备服务-->测点存储,存储异常自动补偿发生异常：【{}】{}", fileFlag, ex.toString());
            }
        }
    }

    /**
     * 消息补传
     */
    public boolean makeupMessage(RecordSet rs, List<String> messages) {
        try {
            List<Map<String, Object>> doubleValuesList = new ArrayList<>();
            List<Map<String, Object>> stringValuesList = new ArrayList<>();
            List<Map<String, Object>> booleanValuesList = new ArrayList<>();
            List<Map<String, Object>> integerValuesList = new ArrayList<>();
            RecordSet processorQueueRs = rs.getMeta().get("iiot_thing_data_report_queue");
            //获取测点数据
            RecordSet tagRs = rs.getMeta().get("iiot_thing_entity_tagvalue");
            for (String message : messages) {
                //转换为对象
                Message msg = MessageHelper.parseDataReportMessage(message);
                //查找子设备
                RecordSet childDevices = rs.getMeta().get("iiot_entity_info").find(Filter.equal("gateway", msg.reporter), 1000000, 0, null);
                String[] childDeviceIds = childDevices == null ? new String[0] : childDevices.getIds();
                //遍历models
                for (Entity model : msg.data.models) {
                    Tuple3<Boolean, ModelMeta, RecordSet> checkEntityResult = (Tuple3<Boolean, ModelMeta, RecordSet>)
                            processorQueueRs.call("checkEntity", childDevices, msg.reporter, model, childDeviceIds);
                    if (!checkEntityResult.getItem1()) {
                        //不合法
                        continue;
                    }
                    //实体ID
                    String entityId = model.id;
                    //模型对象
                    ModelMeta modelMeta = checkEntityResult.getItem2();
                    //遍历时间戳
                    for (Map.Entry<String, Map<String, Object>> tss : model.ps.entrySet()) {
                        //获取时间戳
                        long ts = Long.parseLong(tss.getKey());
                        //获取时间戳内的内容
                        Map<String, Object> propertyMap = tss.getValue();
                        //质量戳
                        Map<String, List<String>> qsMap = (Map<String, List<String>>) propertyMap.get("qs");
                        propertyMap.remove("qs");
                        //遍历测点数据
                        for (Map.Entry<String, Object> property : propertyMap.entrySet()) {
                            //属性ID
                            String currentPropertyId = property.getKey();
                            //测点数据
                            RecordSet currentTag = (RecordSet) tagRs.call("getTagValue", entityId, currentPropertyId);
                            if (null == currentTag || !currentTag.any()) {
                                logger.info("设备服务-->找不到测点：{}.{}", entityId, currentPropertyId);
                                continue;
                            }
                            Tuple4<Boolean, Object, PropertyMeta, String> checkValueResult = (Tuple4<Boolean, Object, PropertyMeta, String>)
                                    processorQueueRs.call("checkValue", currentTag, modelMeta, property.getValue(), entityId, currentPropertyId);
                            if (!checkValueResult.getItem1()) {
                                //不合法
                                continue;
                            }
                            Object value = checkValueResult.getItem2();
                            //测点质量标识
                            String qs = "good";
                            for (Map.Entry<String, List<String>> qsEntry : qsMap.entrySet()) {
                                List<String> pids = qsEntry.getValue();
                                if (null != pids && pids.contains(currentPropertyId)) {
                                    qs = qsEntry.getKey();
                                    break;
                                }
                            }
                            Map<String, Object> valueMap = this.changeToStoreMap(rs, ts, ts, entityId, currentPropertyId, ts, qs, value);
                            //判断类型
                            if (value instanceof Double) {
                                doubleValuesList.add(valueMap);
                            } else if (value instanceof String) {
                                stringValuesList.add(valueMap);
                            } else if (value instanceof Boolean) {
                                booleanValuesList.add(valueMap);
                            } else if (value instanceof Integer) {
                                integerValuesList.add(valueMap);
                            }
                        }
                    }
                }
            }
            if (doubleValuesList.size() > 0) {
                this.saveToRestoreFile(rs, doubleValuesList, "device_tag_value_double");
            }
            if (stringValuesList.size() > 0) {
                this.saveToRestoreFile(rs, stringValuesList, "device_tag_value_string");
            }
            if (booleanValuesList.size() > 0) {
                this.saveToRestoreFile(rs, booleanValuesList, "device_tag_value_boolean");
            }
            if (integerValuesList.size() > 0) {
                this.saveToRestoreFile(rs, integerValuesList, "device_tag_value_int");
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 数据存入本地恢复文件
     */
    public void saveToRestoreFile(RecordSet rs, List<Map<String, Object>> valuesList, String measurement) {
        //构造文件名
        String fileName = "store_" + valuesList.size() + "_" + System.currentTimeMillis() + ".json";
        String content = JSONHelper.toJSONString(valuesList);
        Tuple<Boolean, String> save = FileRedisUtil.save(rs, ThingConstant.TEMP_DIR, fileName, content, measurement);
        if (!save.getItem1()) {
            logger.error("设备服务-->存入恢复文件失败：{}", content);
        } else {
            logger.info("设备服务-->存入恢复文件成功：{}", fileName);
        }
    }

    /**
     * 自动补偿存储（按照文件存储）
     */
    private boolean restoreData(RecordSet storeRs, String measurement, List<Map<String, Object>> valuesList) {
        long t = System.currentTimeMillis();
        String result = (String) storeRs.call("batchInsert2", measurement, valuesList);
        if ("success".equals(result)) {
            isStoreChannelOpen = true;
            logger.info("设备服务-->测点存储，共存储测点数量：{}；花费毫秒数：{}", valuesList.size(), System.currentTimeMillis() - t);
            return true;
        } else {
            logger.error("设备服务-->测点存储【测点数量-{}】失败：{}", valuesList.size(), result);
        }
        //1.需要进行过期数据判定 2.需要进行重试动作 3.无法处理的错误存入错误文件
        if (result.startsWith("timeout")) {
            isStoreChannelOpen = true;
            return RetryBatchInsert(storeRs, measurement, valuesList, 3);
        } else if (result.startsWith("disconnect")) {
            isStoreChannelOpen = false;
            return false;
        } else if (result.startsWith("expire")) {
            int durationDay = (int) storeRs.call("getRetentionPolicyDayForDatabase", "", "");
            List<Map<String, Object>> validValuesList = getValidValuesList(valuesList, durationDay);
            if (CollectionUtils.isNotEmpty(validValuesList)) {
                // 处理有效数据，存储
                return restoreData(storeRs, measurement, validValuesList);
            }
            // 过期数据直接丢弃
            return true;
        } else {
            // 其他错误情况
            // 直接存入错误文件
            isStoreChannelOpen = true;
            saveToErrorFile(storeRs, valuesList, result, measurement);
            return false;
        }
    }

    /**
     * 存储异常文件
     */
    public Tuple<Boolean, String> saveToErrorFile(RecordSet rs, List<Map<String, Object>> valuesList, String result, String measurement) {
        //构造错误文件
        String fileName = "error_store_" + valuesList.size() + "_" + System.currentTimeMillis() + ".json";
        Map<String, Object> errorValuesMap = new HashMap<>();
        errorValuesMap.put("values", valuesList);
        errorValuesMap.put("error", result);
        String content = JSONHelper.toJSONString(errorValuesMap);
        Tuple<Boolean, String> saveResult = FileRedisUtil.save(rs, ThingConstant.TEMP_DIR, fileName, content, measurement);
        if (!saveResult.getItem1()) {
            logger.error("设备服务-->存入异常文件失败：{}", content);
        } else {
            logger.info("设备服务-->存入异常文件成功：{}", fileName);
        }
        return saveResult;
    }

    /**
     * 进行过期判定，获取有效数据
     */
    private List<Map<String, Object>> getValidValuesList(List<Map<String, Object>> valuesList, int durationDay) {
        List<Map<String, Object>> validValuesList = new ArrayList<>();
        long currentTimestamp = System.currentTimeMillis();
        for (Map<String, Object> values : valuesList) {
            long time = MapUtils.getLongValue(MapUtils.getMap(values, "fields"), "time");
            // 计算数据的过期时间
            long expirationTime = time + (durationDay * 24 * 60 * 60 * 1000L); // durationDay 天的毫秒数
            if (currentTimestamp < expirationTime) {
                validValuesList.add(values);
            }
        }
        return validValuesList;
    }
}
