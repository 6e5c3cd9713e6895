/*
 * Handles one device data report: the raw bytes are parsed into a Message2, stamped with a receive
 * time, optionally archived as an original message, and then each reported entity is checked and
 * its tag values are written and queued. process drives the flow. dealRealTimeData checks each
 * entity through checkEntityInner, which may call loadOnceEntity to initialise missing entity
 * info. getPropertyMap then groups values by timestamp, and updateTagValues checks them one tag at
 * a time. State shared across calls and instances is static: the set of entity ids already lazily
 * loaded, and a throughput counter that speedMonitorGetAndSetZero reads and resets.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import cn.hutool.core.collection.ConcurrentHashSet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.lanrilor.iiot.apps.thing.common.DataSizeUtil;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs;
import com.lanrilor.iiot.apps.thing.common.message.Entity2;
import com.lanrilor.iiot.apps.thing.common.message.Message2;
import com.lanrilor.iiot.apps.thing.model.cache.EntityInfoCache;
import com.lanrilor.iiot.apps.thing.model.cache.TagValueCache;
import com.lanrilor.iiot.apps.thing.model.main.TagValueForWrite;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据上报处理
 */
@SDK.Model(name = "iiot_datareport_processor", parent = "iiot_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class DataReportProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessor.class);

    /**
     * Counts incoming tag values, including any "qs" entry, across every instance. updateTagValues
     * adds to it and speedMonitorGetAndSetZero drains it, so each reading covers the period since
     * the previous drain.
     */
    public static final AtomicLong speedMonitorCounter = new AtomicLong(0);
    private static long speedMonitorStartTime = 0L;
    private static long speedMonitorEndTime = 0L;
    /**
     * A Jackson ObjectReader is immutable and may be shared across threads, so one static reader
     * serves all calls.
     */
    private static final ObjectReader message_reader = new ObjectMapper().readerFor(Message2.class);
    /**
     * Entity ids that have already had one lazy initialisation attempt. Nothing in this class
     * removes entries, so each id is loaded at most once for the life of the process, whether or
     * not that load succeeded.
     */
    private static final ConcurrentHashSet loadedEntityIds = new ConcurrentHashSet();

    /**
     * 执行报文消息处理
     *
     * @param rs     记录集
     * @param buffer 报文
     * @return 处理完成返回true，报文解析失败返回null
     */
    public Object process(RecordSet rs, byte[] buffer) {
        // The two catch branches differ only in logging: a JSON error is also written to the
        // reduced key log, while any other error goes only to the error log. Both return null so
        // the caller can tell a parse failure from the true of a handled message.
        Message2 message;
        try {
            // json字符串消息反序列化
            message = message_reader.readValue(buffer);
        } catch (JsonProcessingException e) {
            String msg = new String(buffer, StandardCharsets.UTF_8);
            logger.warn("建模服务-->接收到的上报数据【{}】json解析异常，处理结束", msg, e);
            KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->接收到的上报数据【%s】json解析异常，处理结束,%s", msg, e);
            return null;
        } catch (Exception e) {
            String msg = new String(buffer, StandardCharsets.UTF_8);
            logger.error("建模服务-->接收到的上报数据【{}】json解析Exception异常，处理结束", msg, e);
            return null;
        }

        // The receive time taken from the thread context becomes message.ts, which is the cloud
        // timestamp for every later step: the original-message record, the injected sie_online
        // group and the valid-work-time window.
        Long nettyTimestamp = (Long) BaseContextHandler.get("nettyTimestamp");
        if(nettyTimestamp != null){
            message.ts = nettyTimestamp;
        } else {
            message.ts = System.currentTimeMillis();
            logger.warn("executeBuffer-> nettyTimestamp获取为空");
        }

        // Archiving runs before the real-time path and swallows its own exceptions, so a storage
        // failure never stops tag values from being processed.
        if (ThingConstant.ENABLE_ORIGINAL_MESSAGE) {
            saveOriginalMessage(rs, message, buffer);
        }

        dealRealTimeData(rs, message);

        return true;
    }

    /**
     * Gateway children are looked up once per message and reused for every entity in it.
     */
    private void dealRealTimeData(RecordSet rs, Message2 message){
        Set<String> childDeviceIds = EntityInfoCache.getByGatewayStatic(message.reporter);

        for (Entity2 model : message.data.models) {
            Tuple3<Boolean, ModelMeta, RecordSet> checkResult = checkEntityInner(rs, message.reporter, model, childDeviceIds);
            // Entities that fail any check are skipped individually, so the other entities in the
            // same report are still processed.
            if (! checkResult.getItem1()) continue;

            ModelMeta modelMeta = checkResult.getItem2();

            Object reportTimeConfig = modelMeta.getAttr("report_time_config");

            double validWorkTimeHour = 0.0d;
            // A report_time_config of "2" turns the window off by leaving validWorkTimeHour at 0.
            // Otherwise the attribute may arrive as a Number or a String, and the default "0" also
            // means no limit. A value of any other type leaves 0 as well.
            if (!"2".equals(reportTimeConfig)) {
                Object validWorkTimeHourObj = modelMeta.getAttr("valid_work_time_hour", "0");
                if (validWorkTimeHourObj instanceof Number) {
                    validWorkTimeHour = ((Number)validWorkTimeHourObj).doubleValue();
                } else if (validWorkTimeHourObj instanceof String) {
                    validWorkTimeHour = Double.parseDouble((String)validWorkTimeHourObj);
                }
            }

            List<Map<String, Map<String, Object>>> propertyMapList = getPropertyMap(modelMeta, model.id, model.ps, message.ts, validWorkTimeHour);
            if (CollectionUtils.isNotEmpty(propertyMapList)) {
                // Each map goes out as its own queue message wrapped as {entityId: {tagId:
                // value}}. Because a tag appears at most once per map, every reported value of a
                // repeated tag is queued rather than overwritten.
                for (Map<String, Map<String, Object>> map : propertyMapList) {
                    Map<String, Map<String, Map<String, Object>>> entityResult = new HashMap<>(propertyMapList.size());
                    entityResult.put(model.id, map);
                    ThingConstant.Rs.RS_PROCESSOR.call("addMessageQueue", entityResult);
                }
            }
        }
    }

    /**
     * 保存原始报文
     * @param rs 记录集
     * @param message 解析后的报文
     * @param buffer 原始报文
     */
    private void saveOriginalMessage(RecordSet rs, Message2 message, byte[] buffer) {
        try {
            List<String> entityIds = new ArrayList<>();
            for (Entity2 entity2 : message.data.models) {
                entityIds.add(entity2.id);
            }

            boolean keepOriginalMessage = false;
            // The count query lets the method return early when none of the ids has entity info,
            // before the batch read runs.
            long openOriginalMessageEntityCount = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.in("id", entityIds));
            // 报文中的设备都没有实体信息时不保存
            if (openOriginalMessageEntityCount == 0) {
                return;
            }
            List<Map<String, Object>> entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityIds).read(Arrays.asList("keep_original_message"));
            for (Map<String, Object> entityInfo : entityInfos) {
                Object keepOriginalMessageObj = entityInfo.get("keep_original_message");
                if (keepOriginalMessageObj == null) {
                    continue;
                }

                // The flag may be stored as a Boolean or as the string "1". One entity in the
                // message that has it set is enough to archive the whole raw message.
                if (keepOriginalMessageObj instanceof Boolean &&
                        (boolean) entityInfo.get("keep_original_message")) {
                    keepOriginalMessage = true;
                    break;
                }
                if ("1".equals(keepOriginalMessageObj)) {
                    keepOriginalMessage = true;
                    break;
                }
            }

            if (!keepOriginalMessage) {
                return;
            }

            Map<String, Object> messageData = new HashMap<>();
            messageData.put("cloud_ts", message.ts);
            messageData.put("gateway_id", message.reporter);
            messageData.put("message_type", "original_message");
            String originalMessage = new String(buffer, StandardCharsets.UTF_8);
            messageData.put("message", originalMessage);
            // The size is a readable string built by DataSizeUtil from the byte length of the
            // re-encoded text.
            messageData.put("size", DataSizeUtil.getSizeStr(originalMessage.getBytes().length));
            List<Map<String, Object>> valuesList = new ArrayList<>();
            valuesList.add(messageData);
            rs.getMeta().get("iiot_original_message").create(valuesList);
        } catch (Exception e) {
            // 防止保存原始报文失败，影响后续的处理
            logger.error("原始报文存储异常，报文: {}", new String(buffer, StandardCharsets.UTF_8), e);
        }
    }



    /**
     * 检查实体是否合法
     * @param reporter 上报者（网关）ID
     * @param entity 上报的实体数据
     * @param childDeviceIds 网关下的子设备ID
     * @return 是否合法、模型信息、实体信息
     */
    public static Tuple3<Boolean, ModelMeta, RecordSet> checkEntity(String reporter, Entity2 entity, Set<String> childDeviceIds){
        // This static variant never lazy-loads, so an entity without entity info is rejected at
        // once. checkEntityInner is the loading counterpart used by this processor.
        RecordSet entityInfo = Rs.RS_ENTITY_INFO.browse(entity.id);
        String modelId;
        try {
            modelId = entityInfo.getStr("model_id");
            if(modelId == null) {
                KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->实体信息没有MODEL_ID，设备已停用或不存在：%s", entity.id);
                return new Tuple3<>(false, null, null);
            }
        } catch (Exception ex){
            logger.warn("建模服务-->设备已停用或不存在：{}", entity.id);

            KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->设备已停用或不存在：%s", entity.id);
            return new Tuple3<>(false, null, null);
        }

        ModelMeta modelMeta = ModelUtil.getModelMetaById(Rs.RS_TAG, modelId);
        if(modelMeta == null){
            logger.warn("建模服务-->找不到模型信息：{}, 当前entityId: {}", modelId, entity.id);

            KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entity.id);
            return new Tuple3<>(false, null, null);
        }

        // A reporter may send data for itself. Any other entity must be a known child of that
        // gateway. On this failure the tuple still carries modelMeta and entityInfo, unlike the
        // earlier failures, which return nulls.
        if(! reporter.equals(entity.id) && ! childDeviceIds.contains(entity.id)) {
            String data = JSONHelper.toJSONString(entity, true);
            logger.warn("建模服务-->网关{}下不存在子设备{}，数据: {}", reporter, entity.id, data);

            KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->网关%s下不存在子设备%s，数据: %s", reporter, entity.id, data);
            return new Tuple3<>(false, modelMeta, entityInfo);
        }

        return new Tuple3<>(true, modelMeta, entityInfo);
    }


    /**
     * 检查实体是否合法，实体信息缺失时懒加载一次
     * @param rs 记录集
     * @param reporter 上报者（网关）ID
     * @param entity 上报的实体数据
     * @param childDeviceIds 网关下的子设备ID
     * @return 是否合法、模型信息、实体信息
     */
    public Tuple3<Boolean, ModelMeta, RecordSet> checkEntityInner(RecordSet rs, String reporter, Entity2 entity, Set<String> childDeviceIds){
        RecordSet entityInfo = Rs.RS_ENTITY_INFO.browse(entity.id);
        String modelId = null;
        try {
            modelId = entityInfo.getStr("model_id");
            if(modelId == null) {
                // The id is recorded before loading, so even a failed or empty load is not retried
                // on later reports. After one attempt, a missing model_id leads straight to the
                // rejection below.
                if(!loadedEntityIds.contains(entity.id)){
                    loadedEntityIds.add(entity.id);
                    loadOnceEntity(rs, entity.id);
                    // 重新请求实体信息
                    entityInfo = Rs.RS_ENTITY_INFO.browse(entity.id);
                    modelId = entityInfo.getStr("model_id");
                }
                if(modelId == null){
                    KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->实体信息没有MODEL_ID，设备已停用或不存在：%s", entity.id);
                    return new Tuple3<>(false, null, null);
                }
            }
        } catch (Exception ex){
            logger.warn("建模服务-->实体信息读取异常：{}", entity.id);

            // The same one-time load is used when reading entity info throws. modelId stays null
            // unless the reload produces it.
            if(!loadedEntityIds.contains(entity.id)){
                loadedEntityIds.add(entity.id);
                loadOnceEntity(rs, entity.id);
                entityInfo = Rs.RS_ENTITY_INFO.browse(entity.id);
                if(entityInfo != null){
                    modelId = entityInfo.getStr("model_id");
                }
            }
            if(modelId == null){
                logger.warn("建模服务-->实体信息读取异常，设备已停用或不存在：{}", entity.id);

                KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->实体信息读取异常，设备已停用或不存在：%s", entity.id);
                return new Tuple3<>(false, null, null);
            }
        }

        ModelMeta modelMeta = ModelUtil.getModelMetaById(Rs.RS_TAG, modelId);
        if(modelMeta == null){
            logger.warn("建模服务-->找不到模型信息：{}, 当前entityId: {}", modelId, entity.id);

            KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entity.id);
            return new Tuple3<>(false, null, null);
        }

        // The gateway-membership rule here matches checkEntity.
        if(! reporter.equals(entity.id) && ! childDeviceIds.contains(entity.id)) {
            String data = JSONHelper.toJSONString(entity, true);
            logger.warn("建模服务-->网关{}下不存在子设备{}，数据: {}", reporter, entity.id, data);

            KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->网关%s下不存在子设备%s，数据: %s", reporter, entity.id, data);
            return new Tuple3<>(false, modelMeta, entityInfo);
        }

        return new Tuple3<>(true, modelMeta, entityInfo);
    }

    /**
     * 懒加载一次实体数据
     * @param rs 记录集
     * @param entityId 实体ID
     */
    private void loadOnceEntity(RecordSet rs, String entityId){
        // The load runs in a fresh Meta placed into the thread context. The finally block closes
        // that Meta and calls BaseContextHandler.remove() even when checkAndInitEntity throws, and
        // the exception itself is only logged.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            BaseContextHandler.setMeta(meta);

            KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->懒加载一次实体数据：%s", entityId);
            logger.info("建模服务-->loadOnceEntity 检查并初始化实体信息开始：{}", entityId);

            meta.get("iiot_thing_entity").call("checkAndInitEntity", entityId);

            logger.info("建模服务-->loadOnceEntity 检查并初始化实体信息结束：{}", entityId);
        } catch (Exception e){
            logger.error("建模服务-->loadOnceEntity 检查并初始化实体信息异常：{}", entityId, e);
        } finally {
            if(meta != null){
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    /**
     * 实时数据存储，按时间戳整理测点值
     * @param modelMeta 模型信息
     * @param entityId 实体ID
     * @param pMap 按时间戳分组的测点值
     * @param cloudTs 云端接收到消息的时间
     * @param validWorkTimeHour 有效工况时间（小时），0表示不限制
     * @return 测点值列表，同一测点在每个map中最多出现一次
     */
    private List<Map<String, Map<String, Object>>> getPropertyMap(ModelMeta modelMeta, String entityId, Map<String, LinkedHashMap<String, Object>> pMap, long cloudTs, double validWorkTimeHour) {
        // 子设备不在线且本次未上报在线测点时，补充在线测点值
        RecordSet entityInfo = Rs.RS_ENTITY_INFO.browse(entityId);
        // A non-blank gateway field marks a child device. For those, a value of "1" for sie_online
        // is added at the cloud timestamp when three things hold: online_version is not the
        // Integer 1, the cached sie_online value is not "1", and no timestamp group already
        // carries sie_online. If a group already exists under that timestamp key, the value is
        // merged into it.
        String gatewayId = entityInfo.getStr("gateway");
        if(StringUtils.isNotBlank(gatewayId)){
            // 是子设备
            Object onlineVersion = entityInfo.get("online_version");
            RecordSet onlineTag = TagValueCache.getTagValueStatic(entityId,"sie_online");
            if( ! Objects.equals(1, onlineVersion) && ! "1".equals(onlineTag.get("value"))){
                boolean hasSieOnline = pMap.values().stream().anyMatch(map -> map.containsKey("sie_online"));
                if(! hasSieOnline){
                    pMap.computeIfAbsent(String.valueOf(cloudTs), k->new LinkedHashMap<>())
                            .put("sie_online", "1");
                }
            }
        }

        List<Map<String, Map<String, Object>>> resultList = new ArrayList<>();    // 相同时间的点位值都在一个map中，不同时间的点放在不同的map中

        Set<String> tsSet = pMap.keySet();
        int tsSize = tsSet.size();
        List<String> tsStrList = null;
        // Timestamp keys are sorted numerically, so "900" comes before "1000", and groups are
        // handled oldest first. A single key needs no sort. Any key that is not a number makes
        // Long.parseLong throw.
        if(tsSize > 1){
            tsStrList = new ArrayList<>(tsSet);
            tsStrList.sort(Comparator.comparingLong(Long::parseLong));
        }

        for (String tsStr : tsSize > 1 ? tsStrList : tsSet) {
            long ts = Long.parseLong(tsStr);

            LinkedHashMap<String, Object> pMapItemValue = pMap.get(tsStr);
            // 超出有效工况时间的数据不进行存储
            if(validWorkTimeHour != 0 && (cloudTs - ts) > (validWorkTimeHour * 60 * 60 * 1000)){
                logger.warn("建模服务-->工况数据不在有效时间范围内，丢弃：{}，工况生产时间：{}，有效时间{}小时", entityId, DateUtil.formatByTimeUnit(new Date(ts),"second"), validWorkTimeHour);

                KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->工况数据不在有效时间范围内，丢弃：%s，工况生产时间：%s，有效时间%s小时", entityId, DateUtil.formatByTimeUnit(new Date(ts),"second"), validWorkTimeHour);
                continue;
            }

            // 获取某一个时间戳下的点位信息和值
            Map<String, Map<String, Object>> propertyMap = updateTagValues(modelMeta, entityId, pMapItemValue, ts, cloudTs);
            if(MapUtils.isNotEmpty(propertyMap)){
                // The first non-empty group becomes the first result map, and later groups are
                // merged into it. Each tag goes into the first map that does not yet hold it, or
                // into a new map if every map holds it. For example, {a,b} at ts 100 followed by
                // {a,c} at ts 200 yields [{a@100, b@100, c@200}, {a@200}]. Since groups arrive in
                // ascending order, a tag's earlier values sit in earlier maps.
                if(resultList.size() == 0){
                    resultList.add(propertyMap);
                }else{
                    for (Entry<String, Map<String, Object>> entry : propertyMap.entrySet()) {
                        boolean allMapExistKey = true;
                        for (Map<String, Map<String, Object>> map : resultList) {
                            if(! map.containsKey(entry.getKey())){
                                allMapExistKey = false;

                                map.put(entry.getKey(), entry.getValue());
                                break;
                            }
                        }

                        if(allMapExistKey){
                            Map<String, Map<String, Object>> resultItem = new HashMap<>();
                            resultItem.put(entry.getKey(), entry.getValue());
                            resultList.add(resultItem);
                        }
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * 更新测点值
     * @param modelMeta 模型信息
     * @param entityId 实体ID
     * @param propertyMap 同一时间戳下的测点值
     * @param ts 数据产生时间
     * @param cloudTs 云端接收到消息的时间
     * @return 校验通过的测点值，key为测点ID
     */
    private Map<String, Map<String, Object>> updateTagValues(ModelMeta modelMeta, String entityId, Map<String, Object> propertyMap, long ts, long cloudTs) {
        // The size is read before "qs" is removed, so the counter includes it, while the result
        // map's capacity leaves one slot for it. The removal also changes the caller's map.
        int size = propertyMap.size();
        Map<String, Map<String, Object>> resultsMap = new HashMap<>(Math.max(size - 1, 0));

        speedMonitorCounter.addAndGet(size);

        propertyMap.remove("qs");
        for (Entry<String, Object> property : propertyMap.entrySet()) {
            String propertyId = property.getKey();
            Object propertyValue = property.getValue();

            // writeValueStatic decides whether a value is accepted. An empty or null result drops
            // only that tag, and the rest of the same timestamp group carries on.
            Map<String, Object> tagValueMap = TagValueForWrite.writeValueStatic(Rs.RS_TAG, modelMeta, entityId, propertyId, propertyValue, ts, cloudTs);
            if(MapUtils.isEmpty(tagValueMap)){
                logger.warn("建模服务-->数据校验未通过（丢弃测点值），测点: {}，值: {}", entityId + "." + propertyId, propertyValue);

                KeyLogUtils.warnReduction(Rs.RS_LOG, "建模服务-->数据校验未通过（丢弃测点值），测点: %s，值: %s", entityId + "." + propertyId, propertyValue);
                continue;
            }

            resultsMap.put(propertyId, tagValueMap);
        }

        return resultsMap;
    }

    /**
     * getAndSet makes reading and resetting atomic, so increments from concurrent updateTagValues
     * calls land in either this count or the next, never neither.
     */
    public Long speedMonitorGetAndSetZero(RecordSet rs){
        long count = speedMonitorCounter.getAndSet(0L);

        return count;
    }
}
