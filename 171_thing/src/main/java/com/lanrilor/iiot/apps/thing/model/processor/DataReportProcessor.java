/*
 * Handles device data reports end to end: `process` parses the JSON text into a `Message2` and
 * stamps it with the server receive time. It may store the raw text, then hands the message to
 * `dealRealTimeData`. For each reported entity, `checkEntity` confirms the entity, its model and
 * its link to the reporting gateway. `getPropertyMap` then drops stale timestamped groups and
 * writes values through `updateTagValues`, and the written values are queued through
 * `RS_PROCESSOR`. The static speed-monitor fields are shared by all instances: `startSpeedMonitor`
 * opens a window, `getPropertyMap` counts written values while it is open, and `endSpeedMonitor`
 * reports the rate and resets everything.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.thing.common.DataSizeUtil;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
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
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import static com.lanrilor.iiot.apps.thing.common.ModelUtil.getModelById;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.ENABLE_ORIGINAL_MESSAGE;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.ENABLE_REAL_DATA_SUBSCRIBE;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_ENTITY_INFO;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_LOG;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_PROCESSOR;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_TAG;

@SDK.Model(name = "iiot_datareport_processor", parent = "iiot_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
@Slf4j
public class DataReportProcessor extends Model {

    /**
     * Count of tag values written while a monitoring window is open; it is incremented only when
     * `speedMonitorStartTime` is positive and cleared by `endSpeedMonitor`.
     */
    private static final AtomicLong speedMonitorCounter = new AtomicLong(0);
    /**
     * Zero means no monitoring window is open; `getPropertyMap` and `endSpeedMonitor` both test
     * this before acting.
     */
    private static long speedMonitorStartTime = 0L;
    private static long speedMonitorEndTime = 0L;
    private static Integer speedMonitorTagCount = 0;
    /**
     * One shared mapper turns every incoming report string into a `Message2`.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @SDK.MethodService(name = "startSpeedMonitor", description = "开始监控速度", auth = "startSpeedMonitor")
    public String startSpeedMonitor(RecordSet rs) {
        // A second call only moves the start time; it does not clear counts already gathered since
        // the earlier start.
        speedMonitorStartTime = System.currentTimeMillis();
        return DateUtil.formatDateMilliSecond(speedMonitorStartTime);
    }

    @SDK.MethodService(name = "endSpeedMonitor", description = "停止监控速度", auth = "endSpeedMonitor")
    public String endSpeedMonitor(RecordSet rs) {
        // A window must have been opened first, otherwise there is no start time to measure from.
        if (speedMonitorStartTime == 0) {
            return "请先执行开始监控";
        } else {
            speedMonitorEndTime = System.currentTimeMillis();
        }
        // Elapsed milliseconds become fractional seconds, e.g. a 2500 ms window gives 2.5.
        double seconds = (speedMonitorEndTime - speedMonitorStartTime) / 1000.0;
        // Both calls falling in the same millisecond would make the rate a division by zero.
        if (seconds == 0) {
            return "时间太短，无法得到监控数据";
        }
        StringBuilder sb = new StringBuilder(String.format("共花费%.3f秒，其中：\r\n", seconds));
        // Rate is count over seconds, e.g. 5000 values in 2.5 s reports 2000.0 per second.
        sb.append(String.format("消费者处理测点总数为%s,处理速度为%s测点/秒\r\n", speedMonitorCounter.get(), speedMonitorCounter.get() / seconds));
        // Resetting the start time to zero also stops `getPropertyMap` from counting until the
        // next start.
        speedMonitorStartTime = 0;
        speedMonitorEndTime = 0;
        speedMonitorCounter.set(0);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public Object process(RecordSet rs, String msg) {
        Message2 message;
        try {
            // A report that is not valid JSON ends processing with a null result; a parsed report
            // always returns true.
            message = objectMapper.readValue(msg, Message2.class);
        } catch (JsonProcessingException e) {
            log.warn("建模服务-->接收到的上报数据【{}】json解析异常，处理结束", msg, e);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->接收到的上报数据【%s】json解析异常，处理结束,%s", msg, e);
            return null;
        }
        // Any reported value is replaced by the server receive time, which later serves as the
        // reference for staleness checks and as the key for the injected online flag.
        message.ts = System.currentTimeMillis();
        // Raw storage runs before real-time handling, and `saveOriginalMessage` catches its own
        // errors, so a storage failure never blocks tag updates.
        if (ENABLE_ORIGINAL_MESSAGE) {
            saveOriginalMessage(rs, message, msg);
        }
        dealRealTimeData(rs, message);
        return true;

    }


    @SuppressWarnings("unchecked")
    private void dealRealTimeData(RecordSet rs, Message2 message) {

        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>(message.data.models.size());

        // Child devices of the reporting gateway are looked up once per message and reused for
        // every entity check.
        Set<String> childDeviceIds = (Set<String>) RS_ENTITY_INFO.call("getByGateway", new Object[]{message.reporter});

        for (Entity2 model : message.data.models) {
            // Entities that fail the check are skipped here; `checkEntity` already logged why.
            Tuple3<Boolean, ModelMeta, RecordSet> checkResult = checkEntity(message.reporter, model, childDeviceIds);
            if (!checkResult.getItem1()) {
                continue;
            }
            ModelMeta modelMeta = checkResult.getItem2();
            Object reportTimeConfig = modelMeta.getAttr("report_time_config");
            double validWorkTimeHour = 0d;
            // A `report_time_config` of "2" leaves the window at 0, which disables the staleness
            // check; otherwise `valid_work_time_hour` is read as a number or numeric string, and a
            // non-numeric string throws `NumberFormatException`.
            if (!"2".equals(reportTimeConfig)) {
                Object validWorkTimeHourObj = modelMeta.getAttr("valid_work_time_hour", "0");
                if (validWorkTimeHourObj instanceof Number) {
                    validWorkTimeHour = ((Number) validWorkTimeHourObj).doubleValue();
                } else if (validWorkTimeHourObj instanceof String) {
                    validWorkTimeHour = Double.parseDouble((String) validWorkTimeHourObj);
                }
            }
            List<Map<String, Map<String, Object>>> propertyMapList = getPropertyMap(modelMeta, model.id, model.ps, message.ts, validWorkTimeHour);

            // Each map in the list holds any property id at most once, so each queue call carries
            // a single value per property for this entity.
            if ((ENABLE_REAL_DATA_SUBSCRIBE && CollectionUtils.isNotEmpty(propertyMapList))) {
                for (Map<String, Map<String, Object>> map : propertyMapList) {
                    Map<String, Map<String, Map<String, Object>>> entityResult = new HashMap<>(propertyMapList.size());
                    entityResult.put(model.id, map);
                    RS_PROCESSOR.call("addMessageQueue", new Object[]{entityResult});
                }
            }
        }
    }

    private void saveOriginalMessage(RecordSet rs, Message2 message, String originalMessage) {
        try {
            List<String> entityIds = new ArrayList<>();
            for (Entity2 entity : message.data.models) {
                entityIds.add(entity.id);
            }
            boolean keepOriginalMessage = false;
            // If none of the reported ids exist in entity info, there is nothing to check and the
            // message is not stored.
            long openOriginalMessageEntityCount = RS_ENTITY_INFO.count(Filter.in("id", entityIds));
            if (openOriginalMessageEntityCount == 0) {
                return;
            }
            List<Map<String, Object>> entityInfos = RS_ENTITY_INFO
                    .browse(entityIds)
                    .read(Arrays.asList("keep_original_message"));
            // One entity with the flag set, as Boolean true or the string "1", is enough to store
            // the whole message.
            for (Map<String, Object> entityInfo : entityInfos) {
                Object keepOriginalMessageObj = entityInfo.get("keep_original_message");
                if (keepOriginalMessageObj == null) {
                    continue;
                }
                // 对布尔值遍历
                if ((keepOriginalMessageObj instanceof Boolean) && (Boolean) entityInfo.get("keep_original_message")) {
                    keepOriginalMessage = true;
                    break;
                }
                // 字符串 "1" 也视为开启
                if ("1".equals(keepOriginalMessageObj)) {
                    keepOriginalMessage = true;
                    break;
                }
            }
            if (!keepOriginalMessage) {
                return;
            }
            // The logged list holds the flag of every reported entity, not only the ones that
            // enabled storage.
            KeyLogUtils.warnReduction(RS_LOG, "建模服务-->以下物实体开启了原始报文，对性能有影响，请及时关闭：" + JSONHelper.toJSONString(entityInfos));
            Map<String, Object> messageData = new HashMap<>();
            messageData.put("cloud_ts", message.ts);
            messageData.put("gateway_id", message.reporter);
            messageData.put("message_type", "original_message");
            messageData.put("message", originalMessage);
            // Size is measured on the bytes in the platform default charset.
            messageData.put("size", DataSizeUtil.getSizeStr(originalMessage.getBytes().length));
            List<Map<String, Object>> valuesList = new ArrayList<>();
            valuesList.add(messageData);
            // The message is saved as one new record in the `iiot_original_message` model reached
            // through the record set's metadata.
            rs.getMeta().get("iiot_original_message").create(valuesList);
        } catch (Exception e) {
            log.error("原始报文存储异常：报文:{}", originalMessage, e);
        }
    }


    /**
     * Returns (passed, model meta, entity record); when the gateway check fails, the meta and
     * record are still filled but the flag is false.
     */
    public static Tuple3<Boolean, ModelMeta, RecordSet> checkEntity(String reporter, Entity2 entity, Set<String> childDeviceIds) {
        RecordSet entityInfo = RS_ENTITY_INFO.browse(entity.id);
        String modelId;
        try {
            // Reading `model_id` throws when the entity record is absent or disabled, and that
            // case is reported as such.
            modelId = entityInfo.getStr("model_id");
        } catch (Exception ex) {
            log.warn("建模服务-->设备已停用或不存在：{}", entity.id);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->设备已停用或不存在：%s", entity.id);
            return new Tuple3<>(false, null, null);
        }
        ModelMeta modelMeta = getModelById(RS_TAG, modelId);
        if (modelMeta == null) {
            log.warn("建模服务-->找不到模型信息：{}, 当前entityId: {}", modelId, entity.id);
            KeyLogUtils.warnReduction(RS_LOG, "建模服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entity.id);
            return new Tuple3<>(false, null, null);
        }
        // An entity passes when it is the reporter itself or a registered child of that gateway.
        if (!reporter.equals(entity.id) && !childDeviceIds.contains(entity.id)) {
            String args = JSONHelper.toJSONString(entity, true);
            log.warn("建模服务-->网关{}下不存在子设备{}：{}", reporter, entity.id, args);
            KeyLogUtils.warnReduction(RS_LOG, "建模服务-->网关%s下不存在子设备%s：%s", reporter, entity.id, args);
            return new Tuple3<>(false, modelMeta, entityInfo);
        }
        return new Tuple3<>(true, modelMeta, entityInfo);
    }


    private List<Map<String, Map<String, Object>>> getPropertyMap(ModelMeta modelMeta, String entityId, Map<String, LinkedHashMap<String, Object>> pMap, long cloudTs, double validWorkTimeHour) {
        Map<String, Map<String, Object>> propertyMap = new HashMap<>();

        // 更新设备在线值
        RecordSet onlineTag = (RecordSet) RS_TAG.call("getTagValue", new Object[]{entityId, "sie_online"});
        // The online flag is injected only for entities with a non-empty gateway whose
        // `online_version` is not 1 and whose current `sie_online` value is not "1".
        RecordSet entityInfo = RS_ENTITY_INFO.browse(entityId);
        Object onlineVersion = entityInfo.get("online_version");
        Object gatewayId = entityInfo.get("gateway");
        // The flag is added to the caller's map under the `cloudTs` key; if the device reported a
        // group at that same millisecond, the flag merges into that group.
        if (null != gatewayId && !"".equals(gatewayId)) {
            if (!Objects.equals(1, onlineVersion)) {
                if (!"1".equals(onlineTag.get("value"))) {
                    pMap.computeIfAbsent(String.valueOf(cloudTs), p -> new LinkedHashMap<>()).put("sie_online", "1");
                }
            }
        }

        List<Map<String, Map<String, Object>>> resultList = new ArrayList<>();

        for (Map.Entry<String, LinkedHashMap<String, Object>> tss : pMap.entrySet()) {
            // Group keys must be epoch-millisecond strings; a non-numeric key throws
            // `NumberFormatException`.
            long ts = Long.parseLong(tss.getKey());
            // With a 2-hour window the limit is 7,200,000 ms, so a group stamped 3 hours before
            // receipt is dropped.
            if (validWorkTimeHour != 0 && cloudTs - ts > validWorkTimeHour * 60 * 60 * 1000) {
                log.warn("建模服务-->工况数据不在有效时间范围内，丢弃：{}，工况生产时间：{}，有效时间{}小时", entityId, DateUtil.formatByTimeUnit(new Date(ts), "second"), validWorkTimeHour);
                KeyLogUtils.warnReduction(RS_LOG, "建模服务-->工况数据不在有效时间范围内，丢弃：%s，工况生产时间：%s，有效时间%s小时", entityId, DateUtil.formatByTimeUnit(new Date(ts), "second"), validWorkTimeHour);
                continue;
            }
            propertyMap = updateTagValues(modelMeta, entityId, tss.getValue(), ts, cloudTs);

            // With subscription disabled, values are still written, but the result list stays
            // empty.
            if (ENABLE_REAL_DATA_SUBSCRIBE && MapUtils.isNotEmpty(propertyMap)) {
                if (speedMonitorStartTime > 0) {
                    speedMonitorCounter.addAndGet(propertyMap.size());
                }
                // The first non-empty group becomes the first result map unchanged.
                if (resultList.size() == 0) {
                    resultList.add(propertyMap);
                    continue;
                }
                // Each property goes into the first result map that lacks its key, and a new map
                // is opened when all have it. Example: groups t1 {a,b}, t2 {a,c}, t3 {a} give
                // [{a@t1,b,c@t2},{a@t2},{a@t3}], so repeated values of one property travel in
                // separate queue messages.
                for (Map.Entry<String, Map<String, Object>> entry : propertyMap.entrySet()) {
                    Boolean allMapExistKey = true;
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
        return resultList;
    }

    /**
     * 写入各属性的实时值，返回写入成功的属性及其测点值
     */
    private Map<String, Map<String, Object>> updateTagValues(ModelMeta modelMeta, String entityId, Map<String, Object> propertyMap, long ts, long cloudTs) {
        // Capacity leaves out the "qs" entry that is removed next.
        Map<String, Map<String, Object>> resultsMap = new HashMap<>(Math.max(propertyMap.size() - 1, 0));
        // "qs" is taken out of the caller's group map so it is not written as a property.
        propertyMap.remove("qs");
        for (Map.Entry<String, Object> property : propertyMap.entrySet()) {
            String propertyId = property.getKey();
            Map<String, Object> tagValueMap = (Map<String, Object>) RS_TAG.call("writeValue2", new Object[]{modelMeta, entityId, propertyId, property.getValue(), ts, cloudTs});
            // A null or empty reply means the write failed; that property is left out of the
            // result while the rest continue.
            if (MapUtils.isEmpty(tagValueMap)) {
                log.warn("建模服务-->实时值写入内存失败：{}", entityId + "." + propertyId);
                KeyLogUtils.warnReduction(RS_LOG, "建模服务-->实时值写入内存失败：%s", entityId + "." + propertyId);
                continue;
            }
            resultsMap.put(propertyId, tagValueMap);
        }
        return resultsMap;
    }

}
