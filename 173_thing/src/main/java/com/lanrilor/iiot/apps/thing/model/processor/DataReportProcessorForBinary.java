/*
 * Decodes a little-endian binary telemetry packet from a gateway, checks each device block in it
 * against the gateway's registered children and the device's model, and writes each device's
 * decoded values in one call to TagValueForWrite.batchWriteValue2. executeBuffer reads three
 * nested length-prefixed layers (device, timestamp, property) through one shared ByteBuf reader.
 * Before each variable-size read or skip it calls checkLength, so a bad length raises AppException
 * instead of reading past the end. checkEntity decides whether a device block is decoded or
 * skipped. The merged write results go to the processor's message queue when real-time
 * subscription is on, and saveOriginalMessage may then store the raw packet as hex.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.thing.common.ByteArrayToString;
import com.lanrilor.iiot.apps.thing.common.DataSizeUtil;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.model.main.TagValueForWrite;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 二进制数据处理类
 */
@SDK.Model(name = "iiot_datareport_processor", parent = "iiot_datareport_processor")
public class DataReportProcessorForBinary extends Model
{

    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessorForBinary.class);

    /** 测试速率使用 */
    private static long speedMonitorStartTime = 0L;
    private static long speedMonitorEndTime = 0L;
    private static Integer speedMonitorTagCount = 0;

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 二进制处理消息逻辑
     * 
     * @param rs
     * @param sessionId
     * @param topic
     * @param clientId
     * @param buffer
     */
    @SDK.MethodService(name = "executeBuffer", description = "二进制处理消息逻辑")
    public void executeBuffer(RecordSet rs, String sessionId, String topic, String clientId, byte[] buffer)
    {
        // entityId--> 写入结果
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        // Taken once and reused as the receive time for the age check, the online-marker key, the
        // batch write and the raw-message record.
        long cloudTs = System.currentTimeMillis();
        int bufferLength = buffer.length;
        // Every read below advances one reader index over the array, so the order of reads must
        // match the packet layout byte for byte.
        ByteBuf buf = Unpooled.wrappedBuffer(buffer);
        // 跳过两个字节的消息头
        buf.skipBytes(2);
        // 读取四个字节，代表整条消息的长度
        int messageLength = buf.readIntLE();
        // The length field counts the whole packet, header included; for example, a 120-byte array
        // must carry 120 here.
        if (messageLength != bufferLength) {
            throw new AppException("建模服务-->消息长度解析异常");
        }
        // 跳过三个字节
        buf.skipBytes(3);
        // 获取当前网关下合法子设备Ids
        Set<String> childDeviceIds = ThingConstant.Rs.RS_ENTITY_INFO.call("getByGateway", clientId);

        // 当前数据包所包含的子设备Ids
        List<String> entityIds = new ArrayList<>();
        // The loop stops while two bytes are still unread, so the last two bytes of the packet are
        // never parsed as device data.
        while (buf.readerIndex() < bufferLength - 2) {
            // 读取四个字节: 体域长度
            int entityInfoLength = buf.readIntLE();
            // The block length includes its own four bytes, hence the minus 4; a length of 30
            // leaves 26 bytes for the id length, the id and the timestamp layers.
            checkLength(buf, entityInfoLength - 4);
            // The absolute end of this device block, which bounds the timestamp loop below.
            int entityInfoLastIndex = buf.readerIndex() + entityInfoLength - 4;
            // 读取一个字节：子设备ID长度
            int entityIdLength = buf.readByte();
            checkLength(buf, entityIdLength);
            // 读取子设备Id
            String entityId = buf.readCharSequence(entityIdLength, StandardCharsets.UTF_8).toString();
            // The id is recorded before validation, so devices that are skipped still appear in
            // the saved raw message.
            entityIds.add(entityId);

            // 判定设备模型，设备模型是否存在
            Tuple3<Boolean, ModelMeta, RecordSet> checkResult = checkEntity(clientId, entityId, childDeviceIds);
            if (!checkResult.getItem1()) {
                // 跳过当前设备剩余数据
                checkLength(buf, entityInfoLength - 4 - 1 - entityIdLength);
                buf.skipBytes(entityInfoLength - 4 - 1 - entityIdLength);
                continue;
            }
            // 设备模型
            ModelMeta modelMeta = checkResult.getItem2();
            String modelId = DataUtil2.transFinalId2OriginalId(modelMeta.getId());
            Object reportTimeConfig = modelMeta.getAttr("report_time_config");
            double validWorkTimeHour = 0D;
            // 只有非以时间为准，才判定是否在有效时间内
            if (!"2".equals(reportTimeConfig)) {
                // 获取设备模型定义的有效数据时间
                Object validWorkTimeHourObj = modelMeta.getAttr("valid_work_time_hour", "0");
                if (validWorkTimeHourObj instanceof Number) {
                    validWorkTimeHour = ((Number) validWorkTimeHourObj).doubleValue();
                }
                else if (validWorkTimeHourObj instanceof String) {
                    validWorkTimeHour = Double.parseDouble((String) validWorkTimeHourObj);
                }
            }
            // 局部变量，每个设备独占，避免同网关下的设备数据污染
            Map<String, Map<String, Object>> tagValueMap = new HashMap<>();
            // 读取设备在线遥测，用于补发上线报文
            RecordSet onlineTag = ThingConstant.Rs.RS_TAG.call("getTagValue", entityId, "sie_online");
            // 获取是否为在线发布标识
            RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId);
            Object onlineVersion = entityInfo.get("online_version");
            Object gatewayId = entityInfo.get("gateway");
            // 在线发布的无需补发上线报文；上级不为网关的设备无需补发上线
            if (null != gatewayId && !"".equals(gatewayId) && !Objects.equals(Integer.valueOf(1), onlineVersion)) {
                if (!"1".equals(onlineTag.get("value"))) {
                    tagValueMap.computeIfAbsent(String.valueOf(cloudTs), p -> new HashMap<>())
                            .put("sie_online", "1");
                }
            }
            // 读取每个时间戳下的属性层
            while (buf.readerIndex() < entityInfoLastIndex) {
                // 读取四个字节: 时间层长度
                int tsInfoLength = buf.readIntLE();
                checkLength(buf, tsInfoLength - 4);
                // The absolute end of this timestamp layer, which bounds the property loop.
                int tsInfoLastIndex = buf.readerIndex() + tsInfoLength - 4;
                // 读取八个字节，数据时间戳
                long currentTs = buf.readLongLE();

                // 判定报文是否需要丢弃
                if (validWorkTimeHour != 0 && (cloudTs - currentTs) > (validWorkTimeHour * 60 * 60 * 1000)) {
                    logger.warn("建模服务-->工况数据不在有效时间范围内，丢弃：{}，工况生产时间：{}，有效时间{}小时", entityId, DateUtil.formatByTimeUnit(new Date(currentTs), "second"), validWorkTimeHour);
                    KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->工况数据不在有效时间范围内，丢弃：%s，工况生产时间：%s，有效时间%s小时", entityId, DateUtil.formatByTimeUnit(new Date(currentTs), "second"), validWorkTimeHour);
                    // 跳过当前时间戳
                    checkLength(buf, tsInfoLength - 8 - 4);
                    buf.skipBytes(tsInfoLength - 8 - 4);
                    continue;
                }

                // 读取属性层
                while (buf.readerIndex() < tsInfoLastIndex) {
                    // 获取属性序号，两个字节
                    int propertySerialNumber = buf.readShortLE();
                    // 获取属性Id，该属性为自定义属性，一定位于某个模型上
                    String propertyId = CacheManager.PropertyCache.getCustomPropertyId(modelId, propertySerialNumber);
                    if (StringUtils.isBlank(propertyId)) {
                        logger.error("建模服务-->二进制数据解析异常，模型ID：【{}】,消息序号：【{}】未找到相应的属性ID，请检查!", modelId, propertySerialNumber);
                        // Returning here abandons the rest of the packet: this device is not
                        // written, nothing is queued, and no raw message is saved, while batch
                        // writes already made for earlier devices stay.
                        return;
                    }
                    // 获取到属性元数据信息
                    PropertyMeta propertyMeta = PropertyUtil.getEntityPropertyById(rs, entityId, propertyId);
                    if (propertyMeta == null) {
                        propertyMeta = PropertyUtil.getModelPropertyById(rs, modelId, propertyId);
                    }
                    if (propertyMeta == null) {
                        logger.error("未找到实体【{}】的属性【{}】信息，请检查", entityId, propertyId);
                        continue;
                    }
                    // 获取到值类型
                    Object dataType = propertyMeta.getAttr("data_type");
                    Object value = null;
                    // Value widths follow data_type: Integer 4 bytes, Double 8, Long 8, Boolean 1,
                    // DateTime 8 (milliseconds, formatted to a string); String and JSON carry a
                    // 4-byte length prefix before their UTF-8 bytes.
                    if ("Integer".equals(dataType)) {
                        value = buf.readIntLE();
                    }
                    else if ("Double".equals(dataType)) {
                        value = buf.readDoubleLE();
                    }
                    else if ("Long".equals(dataType)) {
                        value = buf.readLongLE();
                    }
                    else if ("Boolean".equals(dataType)) {
                        value = buf.readBoolean();
                    }
                    // 如果值类型字符串，则需要读取长度，默认四个字节表示长度
                    else if ("String".equals(dataType)
                            || "JSON".equals(dataType)) {
                        int propertyValueLength = buf.readIntLE();
                        checkLength(buf, propertyValueLength);
                        value = buf.readCharSequence(propertyValueLength, StandardCharsets.UTF_8).toString();
                    }
                    else if ("DateTime".equals(dataType)) {
                        long timeTs = buf.readLongLE();
                        value = DateUtil.formatDateMilliSecond(timeTs);
                    }
                    // 统计工况速率
                    DataReportProcessor.speedMonitorCounter.incrementAndGet();
                    // 封装值到特定结果
                    tagValueMap.computeIfAbsent(String.valueOf(currentTs), p -> new HashMap<>()).put(propertyId, value);
                }
            }

            // 通过批量写入模式，一个消息一次调用
            List<Map<String, Map<String, Object>>> pUpdateValueList = TagValueForWrite.batchWriteValue2(rs, modelMeta, entityId, tagValueMap, cloudTs);
            // 存储影响结果
            if (CollectionUtils.isNotEmpty(pUpdateValueList)) {
                // 使用返回结果循环
                for (Map<String, Map<String, Object>> pUpdateValue : pUpdateValueList) {
                    for (Map.Entry<String, Map<String, Object>> entry : pUpdateValue.entrySet()) {
                        // Entries are merged per entity, and a later entry with the same key
                        // replaces an earlier one.
                        result.computeIfAbsent(entityId, (k) -> new HashMap<>()).put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        // 添加到消息订阅队列
        if (ThingConstant.ENABLE_REAL_DATA_SUBSCRIBE && MapUtils.isNotEmpty(result)) {
            // Queued only when subscription is enabled and at least one device produced write
            // results.
            ThingConstant.Rs.RS_PROCESSOR.call("addMessageQueue", result);
        }

        // 如果开启了原始报文记录，再执行此动作
        if (ThingConstant.ENABLE_ORIGINAL_MESSAGE) {
            // 记录原始报文
            saveOriginalMessage(rs, clientId, entityIds, cloudTs, buffer);
        }
    }

    private static void checkLength(ByteBuf buf, int length)
    {
        // A negative length and one longer than the unread bytes both raise the same exception
        // that a wrong total length raises.
        if (length < 0 || length > buf.readableBytes()) {
            throw new AppException("建模服务-->消息长度解析异常");
        }
    }

    /**
     * 检测子设备是否合法
     *
     * @param clientId
     * @param entityId
     * @param childDeviceIds
     * @return
     */
    private static Tuple3<Boolean, ModelMeta, RecordSet> checkEntity(String clientId, String entityId, Set<String> childDeviceIds)
    {
        // 获取物实体信息
        RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId);
        // Item1 decides whether the caller decodes the block, and item2 supplies the model used
        // for property lookup and writing.
        String modelId;
        // 如果设备类型不存在，则视为当前主题下的消息不合法
        try {
            // Any exception while reading model_id, such as for an entity that cannot be read, is
            // treated as a missing device.
            modelId = entityInfo.getStr("model_id");
            if (StringUtils.isBlank(modelId)) {
                logger.warn("建模服务-->设备的所属模型已停用或不存在：{}", entityId);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->设备的所属模型已停用或不存在：%s", entityId);
                return new Tuple3<>(false, null, null);
            }
        }
        catch (Exception ex) {
            logger.warn("建模服务-->设备已停用或不存在：{}", entityId);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->设备已停用或不存在：%s", entityId);
            return new Tuple3<>(false, null, null);
        }
        // 获取模型信息，如果不存，则视为当前主题下的消息不合法
        ModelMeta modelMeta = ModelUtil.getModelMetaById(ThingConstant.Rs.RS_TAG, modelId);
        if (modelMeta == null) {
            logger.warn("建模服务-->找不到模型信息：{}, 当前entityId: {}", modelId, entityId);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entityId);
            return new Tuple3<>(false, null, null);
        }
        // 如果不是网关自身且不在网关的子设备列表中，则视为当前子设备是非法的
        if (!clientId.equals(entityId) && (childDeviceIds == null || !childDeviceIds.contains(entityId))) {
            logger.warn("建模服务-->网关{}下不存在子设备{}", clientId, entityId);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->网关%s下不存在子设备%s", clientId, entityId);
            return new Tuple3<>(false, modelMeta, entityInfo);
        }
        return new Tuple3<>(true, modelMeta, entityInfo);
    }

    private void saveOriginalMessage(RecordSet rs, String clientId, List<String> entityIds, long cloudTs, byte[] buffer)
    {
        try {
            boolean keepOriginalMessage = false;
            // 检测报文中的设备是否存在
            long openOriginalMessageEntityCount = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.in("id", entityIds));
            if (openOriginalMessageEntityCount == 0) {
                return;
            }
            // 查询设备信息
            String keepOriginalMessageKey = "keep_original_message";
            List<Map<String, Object>> entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityIds).read(Arrays.asList(keepOriginalMessageKey));
            // 日志提醒
            if (CollectionUtils.isNotEmpty(entityInfos)) {
                // The warning lists the flag values of all devices that were read, before any flag
                // is checked.
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->以下物实体开启了原始报文，对性能有影响，请及时关闭：" + JSONHelper.toJSONString(entityInfos));
            }
            for (Map<String, Object> entityInfo : entityInfos) {
                Object keepOriginalMessageObj = entityInfo.get(keepOriginalMessageKey);
                if (keepOriginalMessageObj == null) {
                    continue;
                }
                // 是否记录原始数据，布尔值
                if (keepOriginalMessageObj instanceof Boolean && (Boolean) entityInfo.get(keepOriginalMessageKey)) {
                    keepOriginalMessage = true;
                    break;
                }
                // 是否记录原始数据，字符串值
                if ("1".equals(keepOriginalMessageObj)) {
                    keepOriginalMessage = true;
                    break;
                }
            }
            if (!keepOriginalMessage) {
                return;
            }
            // 如果存在，则记录原始报文
            Map<String, Object> messageData = new HashMap<>();
            messageData.put("cloud_ts", cloudTs);
            messageData.put("gateway_id", clientId);
            messageData.put("message_type", "original_message");
            // For ids A and B this gives "A,B|" followed by the hex of the whole packet.
            String message = String.join(",", entityIds) + "|" + ByteArrayToString.bytesToHex(buffer);
            messageData.put("message", message);
            messageData.put("size", DataSizeUtil.getSizeStr(buffer.length));
            rs.getMeta().get("iiot_original_message").create(messageData);
        }
        catch (Exception e) {
            // The exception is logged and not rethrown, so a storage failure does not reach
            // executeBuffer or undo the writes already made.
            logger.error("原始报文存储异常：报文:{}", ByteArrayToString.bytesToHex(buffer), e);
        }
    }

}
