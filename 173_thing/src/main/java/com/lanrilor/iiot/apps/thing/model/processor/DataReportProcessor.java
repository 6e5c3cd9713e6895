/*
 * Parses a JSON report from a gateway, stamps it with this machine's time, and optionally stores
 * the raw text. It then handles each reported entity in turn: checkEntity confirms the entity
 * exists, has a model, and is the reporter or one of its child devices. getPropertyMap walks the
 * entity's timestamps in numeric order and drops stale ones. updateTagValues writes each property
 * through RS_TAG's writeValue2. When real-time subscription is enabled, the written values are
 * grouped into maps and queued, one queue call per map. The static counter accumulates the number
 * of reported properties until speedMonitorGetAndSetZero reads and resets it.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.thing.common.DataSizeUtil;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.message.Entity2;
import com.lanrilor.iiot.apps.thing.common.message.Message2;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上报数据处理
 */
@SDK.Model(name = "iiot_datareport_processor", parent = "iiot_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class DataReportProcessor extends Model {
    // region 变量
    /**
     * 日志
     */
    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessor.class);

    /**
     * 上报数据的属性总个数
     */
    public static final AtomicLong speedMonitorCounter = new AtomicLong(0L);
    /* 数据监控器 */
    private static long speedMonitorStartTime = 0;
    private static long speedMonitorEndTime = 0;

    private static final ObjectMapper objectMapper = new ObjectMapper();

    //endregion

    //region 静态方法和方法

    /**
     * message2上报的实时数据
     */
    public Object process(RecordSet rs, String msg) {

        Message2 message;
        try {
            message = objectMapper.readValue(msg, Message2.class);
        } catch (JsonProcessingException e) {
            logger.warn("建模服务-->接收到的上报数据【{}】json解析异常，处理结束", msg, e);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->接收到的上报数据【%s】json解析异常，处理结束,%s", msg, e);
            // A parse failure returns null, while a message that gets past parsing returns true,
            // even if every entity in it is later skipped.
            return null;
        }
        //以调用的机器的时间为准
        message.ts = System.currentTimeMillis();

        // This runs after message.ts is overwritten, so the stored cloud_ts is the local receive
        // time and not a time sent by the device.
        if (ThingConstant.ENABLE_ORIGINAL_MESSAGE) {
            saveOriginalMessage(rs, message, msg);
        }

        // 上报数据处理
        dealRealTimeData(rs, message);
        return true;
    }

    /**
     * 处理实时数据
     */
    private void dealRealTimeData(RecordSet rs, Message2 message) {
        // 参数准备
        Set<String> childDeviceIds = (Set<String>) ThingConstant.Rs.RS_ENTITY_INFO.call("getByGateway", new Object[]{message.reporter});

        // childDeviceIds is fetched once per message and shared by every entity check in this
        // loop.
        for (Entity2 model : message.data.models) {

            // 上报的设备有效性检验
            Tuple3<Boolean, ModelMeta, RecordSet> checkResult = checkEntity(message.reporter, model, childDeviceIds);
            Boolean isValid = checkResult.getItem1();
            // Only item1 is consulted here, so an entity from a foreign gateway is skipped even
            // though checkEntity still returns its model.
            if (!isValid) {
                continue;
            }
            ModelMeta modelMeta = checkResult.getItem2();

            // 工况的数据过滤, 每一个entity的合法工况时间范围
            Object reportTimeConfig = modelMeta.getAttr("report_time_config");
            // A value of 0 turns off the age filter in getPropertyMap; this is always the case
            // when report_time_config equals "2".
            double validWorkTimeHour = 0;
            if (!"2".equals(reportTimeConfig)) {
                Object validWorkTimeHourObj = modelMeta.getAttr("valid_work_time_hour", "0");
                if (validWorkTimeHourObj instanceof Number) {
                    validWorkTimeHour = ((Number) validWorkTimeHourObj).doubleValue();
                } else if (validWorkTimeHourObj instanceof String) {
                    // A non-numeric string makes parseDouble throw NumberFormatException, which is
                    // not caught in this method or in process.
                    validWorkTimeHour = Double.parseDouble((String) validWorkTimeHourObj);
                }
            }

            // Each map in the list holds any property id at most once, so one queued message never
            // carries two values of the same property.
            List<Map<String, Map<String, Object>>> propertyMapList = this.getPropertyMap(modelMeta, model.id, model.ps, message.ts, validWorkTimeHour);

            // 发布上报实时数据
            if (ThingConstant.ENABLE_REAL_DATA_SUBSCRIBE && CollectionUtils.isNotEmpty(propertyMapList)) {
                // Every map is wrapped under the entity id in its own result and queued
                // separately, in the order getPropertyMap built them.
                for (Map<String, Map<String, Object>> map : propertyMapList) {
                    Map<String, Map<String, Map<String, Object>>> entityResult = new HashMap<>(propertyMapList.size());
                    entityResult.put(model.id, map);
                    // 把数据加入到队列
                    ThingConstant.Rs.RS_PROCESSOR.call("addMessageQueue", new Object[]{entityResult});
                }
            }
        }
    }

    /**
     * 原始报文存储
     *
     * @param rs
     * @param message             message对象
     * @param originalMessage json
     */
    private void saveOriginalMessage(RecordSet rs, Message2 message, String originalMessage) {
        try {
            // 收集上报的物实体ID
            List<String> entityIds = new ArrayList<>();
            for (Entity2 entity2 : message.data.models) {
                entityIds.add(entity2.id);
            }
            boolean keepOriginalMessage = false;
            // 上报的物实体都不存在时直接返回
            long openOriginalMessageEntityCount = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.in("id", entityIds));
            // If none of the reported ids exist, the method returns before the browse and before
            // any log or record is written.
            if (openOriginalMessageEntityCount == 0) {
                return;
            }
            // 批量拉取映射关系
            List<Map<String, Object>> entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityIds).read(Arrays.asList("keep_original_message"));
            // 但凡有一个物实体开放就需要存储原始报文
            for (Map<String, Object> entityInfo : entityInfos) {
                Object keepOriginalMessageObj = entityInfo.get("keep_original_message");
                if (keepOriginalMessageObj == null) {
                    continue;
                }
                // The flag counts as on when it is Boolean true or the string "1"; any other type
                // or value leaves it off.
                if (keepOriginalMessageObj instanceof Boolean && (boolean) entityInfo.get("keep_original_message")) {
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
            // The warning lists the flag of every reported entity, not only the ones that switched
            // storage on.
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->以下物实体开启了原始报文，对性能有影响，请及时关闭：" + JSONHelper.toJSONString(entityInfos));
            Map<String, Object> messageData = new HashMap<>();
            messageData.put("cloud_ts", message.ts);
            messageData.put("gateway_id", message.reporter);
            messageData.put("message_type", "original_message");
            messageData.put("message", originalMessage);
            // getBytes() uses the platform default charset, so the recorded size depends on that
            // encoding.
            messageData.put("size", DataSizeUtil.getSizeStr(originalMessage.getBytes().length));
            List<Map<String, Object>> valuesList = new ArrayList<>();
            valuesList.add(messageData);
            // One record is written per message, however many entities turned the flag on.
            rs.getMeta().get("iiot_original_message").create(valuesList);
            return;
        } catch (Exception e) {
            // The exception is logged and swallowed, so process still goes on to the real-time
            // handling.
            logger.error("原始报文存储异常，报文: {}", originalMessage, e);
        }
    }

    /**
     * 对终端设备状态进行校验
     *
     * @return 三元组(校验结果, 模型元数据, 物实体信息)
     */
    public static Tuple3<Boolean, ModelMeta, RecordSet> checkEntity(String reporter, Entity2 entity, Set<String> childDeviceIds) {
        // 获得自由实体信息
        RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{entity.id}); // 自由实体ID就是: deviceId
        String modelId;
        try {
            // getStr throwing is treated as "disabled or missing", and the entity is rejected with
            // no model and no entity info.
            modelId = entityInfo.getStr("model_id");
        } catch (Exception ex) {
            logger.warn("建模服务-->设备已停用或不存在：{}", entity.id);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->设备已停用或不存在：%s", entity.id);
            return new Tuple3<>(false, null, null);
        }

        // 获得自由实体的模型信息
        ModelMeta modelMeta = ModelUtil.getModelMetaById(ThingConstant.Rs.RS_TAG, modelId);
        if (modelMeta == null) {
            logger.warn("建模服务-->找不到模型信息：{}, 当前entityId: {}", modelId, entity.id);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entity.id);
            return new Tuple3<>(false, null, null);
        }
        // The entity passes if it is the reporter itself or is listed under the reporter. For
        // example, gateway G reporting for device D passes only if D is in G's child set.
        if (!reporter.equals(entity.id) && //子设备行驶网关
                !childDeviceIds.contains(entity.id)) {
            String data = JSONHelper.toJSONString(entity, true);
            logger.warn("建模服务-->网关{}下不存在子设备{}，数据: {}", reporter, entity.id, data);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->网关%s下不存在子设备%s，数据: %s", reporter, entity.id, data);
            // The model and entity info are still returned on this failure, unlike the two earlier
            // failures.
            return new Tuple3<>(false, modelMeta, entityInfo);
        }
        return new Tuple3<>(true, modelMeta, entityInfo);
    }

    /**
     * 获取数据
     *
     * @param modelMeta          模型信息
     * @param entityId           自由实体ID
     * @param pMap               属性数据
     * @param cloudTs            云端时间戳
     * @param validWorkTimeHour  有效工作时间
     * @return 属性值Map列表：[{"model1.tag1":{剩余属性}}]
     */
    private List<Map<String, Map<String, Object>>> getPropertyMap(ModelMeta modelMeta, String entityId, Map<String, LinkedHashMap<String, Object>> pMap, long cloudTs, double validWorkTimeHour) {
        // 验证是否存在sie_online这个属性，有则不做处理
        RecordSet onlineTag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", new Object[]{entityId, "sie_online"});
        RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{entityId}); // 自由实体ID就是: deviceId
        // Objects.equals(1, onlineVersion) matches only an Integer 1, so a Long or String "1" does
        // not count as version 1.
        Object onlineVersion = entityInfo.get("online_version");
        String gatewayId = entityInfo.getStr("gateway");
        // 子设备的sie_online不为在线且在线版本不为1时，发现属性上报就将子设备更新为在线状态
        if (StringUtils.isNotBlank(gatewayId) && !Objects.equals(1, onlineVersion) && !"1".equals(onlineTag.get("value"))) {
            // This injects sie_online="1" under the cloud timestamp into the caller's map, so the
            // device is marked online along with its other values. It only happens for a device
            // with a gateway whose current sie_online value is not "1".
            pMap.computeIfAbsent(String.valueOf(cloudTs), p -> new LinkedHashMap<>()).put("sie_online", "1");
        }
        List<Map<String, Map<String, Object>>> resultList = new ArrayList<>();
        // 保证数据遍历顺序
        Set<String> tsSet = pMap.keySet();
        int tsSize = tsSet.size();
        List<String> tsStrList = null;
        // The keys are sorted numerically only when there is more than one. For example, "900" and
        // "1700" are walked as 900 then 1700, whereas string order would put "1700" first. A
        // non-numeric key makes parseLong throw.
        if (tsSize > 1) {
            tsStrList = new ArrayList<>(tsSet);
            tsStrList.sort(Comparator.comparingLong(Long::parseLong));
        }
        for (String tsStr : tsSize > 1 ? tsStrList : tsSet) {
            long ts = Long.parseLong(tsStr);
            LinkedHashMap<String, Object> pMapItemValue = pMap.get(tsStr);

            // 工况的数据过滤
            if (validWorkTimeHour != 0 && cloudTs - ts > validWorkTimeHour * 60 * 60 * 1000) {
                logger.warn("建模服务-->工况数据不在有效时间范围内，丢弃：{}，工况生产时间：{}，有效时间{}小时", entityId, DateUtil.formatByTimeUnit(new Date(ts), "second"), validWorkTimeHour);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->工况数据不在有效时间范围内，丢弃：%s，工况生产时间：%s，有效时间%s小时", entityId, DateUtil.formatByTimeUnit(new Date(ts), "second"), validWorkTimeHour);
                continue;
            }
            // Values are written to memory whether or not subscription is enabled; the flag only
            // controls whether results are collected.
            Map<String, Map<String, Object>> propertyMap = updateTagValues(modelMeta, entityId, pMapItemValue, ts, cloudTs);
            // 发布上报实时数据
            if (ThingConstant.ENABLE_REAL_DATA_SUBSCRIBE && MapUtils.isNotEmpty(propertyMap)) {
                // Each property goes into the first map that lacks it, and a new map is appended
                // when all maps already have it. For example, ts 100 {a,b} then ts 200 {a} gives
                // [{a,b} from 100, {a} from 200], which keeps each property's values in time order
                // across the queue.
                if (resultList.size() == 0) {
                    resultList.add(propertyMap);
                } else {
                    for (Map.Entry<String, Map<String, Object>> entry : propertyMap.entrySet()) {
                        boolean allMapExistKey = true;
                        for (Map<String, Map<String, Object>> map : resultList) {
                            if (!map.containsKey(entry.getKey())) {
                                allMapExistKey = false;
                                map.put(entry.getKey(), entry.getValue());
                                break;
                            }
                        }
                        if (allMapExistKey) {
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


    private Map<String, Map<String, Object>> updateTagValues(ModelMeta modelMeta, String entityId, Map<String, Object> propertyMap, long ts, long cloudTs) {
        // 记录到内存
        int size = propertyMap.size();
        // The capacity allows for the "qs" entry removed below; Math.max keeps it non-negative
        // when the map is empty.
        Map<String, Map<String, Object>> resultsMap = new HashMap<>(Math.max(size - 1, 0));
        // 属性值Map：{"model1.tag1":{剩余属性}}
        speedMonitorCounter.addAndGet(size);

        // The removal changes the map passed in, which is the caller's per-timestamp entry in the
        // entity's ps.
        propertyMap.remove("qs"); // 过滤多余属性

        for (Map.Entry<String, Object> property : propertyMap.entrySet()) {
            String propertyId = property.getKey();
            Object propertyValue = property.getValue();
            // writeValue2 returns the stored tag value as a map. A null or empty result means the
            // write failed, and that property is logged and left out of the result.
            Map<String, Object> tagValueMap = (Map<String, Object>) ThingConstant.Rs.RS_TAG.call("writeValue2", new Object[]{modelMeta, entityId, propertyId, propertyValue, ts, cloudTs});
            // 内存写值失败，打印日志
            if (MapUtils.isEmpty(tagValueMap)) {
                logger.warn("建模服务-->实时值写入内存失败：{}", entityId + "." + propertyId);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->实时值写入内存失败：%s", entityId + "." + propertyId);
                continue;
            }
            resultsMap.put(propertyId, tagValueMap);


        }
        return resultsMap;
    }


    /**
     * 获取上报属性计数并清零
     */
    public Long speedMonitorGetAndSetZero(RecordSet rs) {
        // getAndSet reads and clears in one atomic step, so properties counted concurrently land
        // in the next interval rather than being lost.
        long countDiff = speedMonitorCounter.getAndSet(0L);
        return countDiff;
    }
    //endregion
}
