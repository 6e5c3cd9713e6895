/*
 * Decodes one binary report from a gateway and writes every value in it as a real-time tag value.
 * executeBuffer checks the declared length, then walks the entity blocks. Each entity is validated
 * by checkEntity and, for a child device, marked online. The entity's timestamped groups are then
 * read, and groups older than the model's valid-work-time window are dropped. Each property value
 * goes to RS_TAG writeValue2, and the returned maps are gathered per entity and property into one
 * map that is queued in a single addMessageQueue call. saveOriginalMessage runs last and may keep
 * the raw bytes as hex.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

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

@SDK.Model(name = "iiot_datareport_processor", parent = "iiot_datareport_processor")
public class DataReportProcessorForBinary extends Model {
    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessorForBinary.class);

    /**
     * Layout, all little-endian: 2-byte type, 4-byte total length, 3 reserved bytes, then entity
     * blocks up to a 2-byte trailer. An entity block holds a 4-byte length, a 1-byte id length,
     * the id, and timestamp groups; each group holds a 4-byte length, an 8-byte timestamp and
     * property entries.
     */
    public void executeBuffer(RecordSet rs, String sessionId, String topic, String clientId, byte[] buffer) {
        //result结构示例：
        /**
         * {
         *     "entityId": { //设备ID
         *         "propertyId": { //属性ID，值为writeValue2返回的实时值信息
         *             ...
         *         }
         *     }
         * }
         * */
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();

        //消息接收时间
        long cloudTs = System.currentTimeMillis();
        // Used both for the length check and as the outer loop bound, which stops 2 bytes before
        // the end.
        int bufferLength = buffer.length;

        // The Netty buffer wraps the array without copying, and reading starts at index 0.
        ByteBuf buf = Unpooled.wrappedBuffer(buffer);

        //格式校验 省略
        //消息类型 2字节 编码预留
        buf.skipBytes(2);
        // The declared length must equal the whole array size, header and trailer included; a
        // 50-byte array must carry 50 here, otherwise AppException is thrown before anything is
        // written.
        int messageLength = buf.readIntLE();
        if (messageLength != bufferLength) {
            throw new AppException("建模服务-->消息长度解析异常");
        }
        //协议类型 0x01 1字节 编码预留
        //数据加密标识 省略
        buf.skipBytes(3);

        //当前网关下的子设备
        Set<String> childDeviceIds = (Set) ThingConstant.Rs.RS_ENTITY_INFO.call("getByGateway", clientId);

        //本次报文中解析出的设备
        List<String> entityIds = new ArrayList<>();
        //实体信息循环解析
        while (buf.readerIndex() < bufferLength - 2) { //减2是CRC校验码的长度

            //每个实体的数据信息总长度（含长度字段本身4字节），此处已读走4字节
            int entityInfoLength = buf.readIntLE();
            //减去已读的4字节长度，可以计算出entity数据结束位置的索引
            int entityInfoLastIndex = buf.readerIndex() + entityInfoLength - 4;

            //设备编号长度
            int entityIdLength = buf.readByte();
            //设备编号
            String entityId = buf.readCharSequence(entityIdLength, StandardCharsets.UTF_8).toString();
            // Added before validation, so rejected entities are still included in the
            // original-message lookup.
            entityIds.add(entityId);
            //校验设备有效性
            Tuple3<Boolean, ModelMeta, RecordSet> checkResult = checkEntity(clientId, entityId, childDeviceIds);
            // For a rejected entity, skip the rest of its block: the length minus its 4-byte
            // field, the 1-byte id length and the id bytes. For example, a length of 40 and a
            // 5-byte id skip 30 bytes, landing exactly on the next entity.
            if (!checkResult.getItem1()) {
                //校验不合法，跳过，继续读下面的设备
                buf.skipBytes(entityInfoLength - 4 - 1 - entityIdLength);
                continue;
            }
            //当前物实体的模型信息
            ModelMeta modelMeta = checkResult.getItem2();
            // This converted id is the key for the serial-number-to-property cache below.
            String modelId = DataUtil2.transFinalId2OriginalId(modelMeta.getId());

            Object reportTimeConfig = modelMeta.getAttr("report_time_config");
            // Zero means no age limit; it stays zero when report_time_config is "2" or when the
            // configured value cannot be parsed.
            double validWorkTimeHour = 0;
            if (!"2".equals(reportTimeConfig)) { //设备时间
                // The value is accepted either as a Number or as a numeric string; the default is
                // the string "0".
                Object validWorkTimeHourObj = modelMeta.getAttr("valid_work_time_hour", "0");
                if (validWorkTimeHourObj instanceof Number) {
                    validWorkTimeHour = ((Number) validWorkTimeHourObj).doubleValue();
                } else if (validWorkTimeHourObj instanceof String) {
                    try {
                        validWorkTimeHour = Double.parseDouble((String) validWorkTimeHourObj);
                    } catch (NumberFormatException e) {
                        logger.warn("建模服务-->有效时间配置无法解析：{}, 当前entityId: {}", validWorkTimeHourObj, entityId);
                    }
                }
            }

            RecordSet onlineTag = (RecordSet) ThingConstant.Rs.RS_TAG.call("getTagValue", entityId, "sie_online");
            RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId);
            Object onlineVersion = entityInfo.get("online_version");
            //子设备写入在线
            Object gatewayId = entityInfo.get("gateway");
            // Only entities with a non-empty gateway attribute, that is child devices, get an
            // online write here.
            if (null != gatewayId && !"".equals(gatewayId)) {
                // Online is written only when online_version is not Integer 1 and the current tag
                // value is not already "1". Both the data time and the receive time are set to
                // cloudTs.
                if (!Objects.equals(Integer.valueOf(1), onlineVersion) && !"1".equals(onlineTag.get("value"))) {
                    Map<String, Object> tagValueMap = (Map) ThingConstant.Rs.RS_TAG.call("writeValue2", modelMeta, entityId, "sie_online", "1", cloudTs, cloudTs);
                    if (MapUtils.isEmpty(tagValueMap)) {
                        logger.warn("建模服务-->实时值写入内存失败：{}", entityId + "." + "sie_online");
                        KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->实时值写入内存失败：%s", entityId + "." + "sie_online");
                        // A failed online write drops all of this entity's data, using the same
                        // skip offset as a rejected entity.
                        buf.skipBytes(entityInfoLength - 4 - 1 - entityIdLength);
                        continue;
                    } else {
                        if (ThingConstant.ENABLE_REAL_DATA_SUBSCRIBE) {
                            // Values are collected only when subscription is enabled; otherwise
                            // result stays empty and nothing is queued.
                            result.computeIfAbsent(entityId, k -> new HashMap<>()).put("sie_online", tagValueMap);
                        }
                    }
                }
            }

            //时间戳信息循环解析
            while (buf.readerIndex() < entityInfoLastIndex) {
                //每段时间戳数据的总长度（含长度字段本身4字节），此处已读走4字节
                int tsInfoLength = buf.readIntLE();
                //减去已读的4字节长度，可以计算出ts数据结束位置的索引
                int tsInfoLastIndex = buf.readerIndex() + tsInfoLength - 4;
                //数据生产时间
                long currentTs = buf.readLongLE();

                //工况判断：消息时间在有效时间范围内，继续处理，否则丢弃这段数据，跳过这部分消息长度。为了保证设备上线状态不受丢弃的影响，设备的上线状态消息始终通过
                if (validWorkTimeHour != 0
                        && cloudTs - currentTs > validWorkTimeHour * 60 * 60 * 1000) {
                    // The age test compares arrival time with the group time. With
                    // validWorkTimeHour 2 the limit is 7,200,000 ms, so a group stamped three
                    // hours before arrival is dropped, while the online write above has already
                    // happened.
                    logger.warn("建模服务-->工况数据不在有效时间范围内，丢弃：{}，工况生产时间：{}，有效时间{}小时"
                            , entityId, DateUtil.formatByTimeUnit(new Date(currentTs), "second"), validWorkTimeHour);
                    KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->工况数据不在有效时间范围内，丢弃：%s，工况生产时间：%s，有效时间%s小时"
                            , entityId, DateUtil.formatByTimeUnit(new Date(currentTs), "second"), validWorkTimeHour);
                    //8字节时间戳，-4字节消息有效头
                    buf.skipBytes(tsInfoLength - 8 - 4);
                    // The length field and the 8-byte timestamp are already read, so tsInfoLength
                    // minus 12 reaches the end of the group.
                    continue;
                }

				//属性列表循环解析
                while (buf.readerIndex() < tsInfoLastIndex) {
                    // readShortLE is signed, so serial numbers above 32767 come out negative.
                    int propertySerialNumber = buf.readShortLE();

                    // Serial numbers are per model, which is why the converted modelId is passed.
                    String pid = CacheManager.PropertyCache.getCustomPropertyId(modelId, propertySerialNumber);// 获取属性信息时通过此API
                    PropertyMeta currentPropertyMeta = PropertyUtil.getPropertyById(rs, modelMeta, pid);
                    // data_type fixes how many bytes the value takes. String and JSON use a 4-byte
                    // length plus UTF-8 bytes, DateTime uses 8 bytes of milliseconds that are then
                    // formatted, Integer uses 4, Long and Double use 8, and Boolean uses 1. Any
                    // other type reads nothing and leaves value null.
                    Object dataType = currentPropertyMeta.getAttr("data_type");
                    Object value = null;
                    if ("String".equals(dataType) || "JSON".equals(dataType)) {
                        int propertyValueLength = buf.readIntLE();
                        value = buf.readCharSequence(propertyValueLength, StandardCharsets.UTF_8).toString();
                    } else if ("DateTime".equals(dataType)) {
                        long timeTs = buf.readLongLE();
                        value = DateUtil.formatDateMilliSecond(timeTs);
                    } else if ("Integer".equals(dataType)) {
                        value = buf.readIntLE();
                    } else if ("Long".equals(dataType)) {
                        value = buf.readLongLE();
                    } else if ("Double".equals(dataType)) {
                        value = buf.readDoubleLE();
                    } else if ("Boolean".equals(dataType)) {
                        value = buf.readBoolean();
                    }

                    // currentTs is passed as the data time and cloudTs as the receive time.
                    Map<String, Object> tagValueMap = (Map) ThingConstant.Rs.RS_TAG.call("writeValue2", modelMeta, entityId, pid, value, currentTs, cloudTs);
                    if (MapUtils.isEmpty(tagValueMap)) {
                        logger.warn("建模服务-->实时值写入内存失败：{}", entityId + "." + pid);
                        KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->实时值写入内存失败：%s", entityId + "." + pid);
                        // The value bytes are already consumed, so skipping moves straight to the
                        // next property entry.
                        continue;
                    } else {
                        // A counter shared with DataReportProcessor counts successful value writes
                        // only.
                        DataReportProcessor.speedMonitorCounter.incrementAndGet();
                        if (ThingConstant.ENABLE_REAL_DATA_SUBSCRIBE) {
                            result.computeIfAbsent(entityId, k -> new HashMap<>()).put(pid, tagValueMap);
                        }
                    }
                }
            }
        }

        // All entities of the buffer are queued together in one call, and only if at least one
        // write succeeded while subscription was on.
        if (result.size() > 0) {
            ThingConstant.Rs.RS_PROCESSOR.call("addMessageQueue", result);
        }

        // Reached only after parsing finished without an exception.
        if (ThingConstant.ENABLE_ORIGINAL_MESSAGE) {
            saveOriginalMessage(rs, clientId, entityIds, cloudTs, buffer);
        }
    }

	//校验物实体数据有效性
    private static Tuple3<Boolean, ModelMeta, RecordSet> checkEntity(String clientId, String entityId, Set<String> childDeviceIds) {
        // Checks run in order: the entity exists and has a model_id, the model metadata resolves,
        // and for a non-gateway entity, membership in the gateway's children. The Boolean is the
        // verdict, and the caller reads the other items only when it is true.
        RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId);
        String modelId;
        try {
            modelId = entityInfo.getStr("model_id");
            if (StringUtils.isBlank(modelId)) {
                logger.warn("建模服务-->设备的所属模型已停用或不存在：{}", entityId);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->设备的所属模型已停用或不存在：%s", entityId);
                return new Tuple3<>(false,null,null);
            }
        } catch (Exception ex) {
            // Any exception while reading model_id is treated as the entity being disabled or
            // missing.
            logger.warn("建模服务-->设备已停用或不存在：{}", entityId);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->设备已停用或不存在：%s", entityId);
            return new Tuple3<>(false,null,null);
        }
        ModelMeta modelMeta = ModelUtil.getModelById(ThingConstant.Rs.RS_TAG, modelId);
        if (modelMeta == null) {
            logger.warn("建模服务-->找不到模型信息：{}, 当前entityId: {}", modelId, entityId);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entityId);
            return new Tuple3<>(false,null,null);
        }
        // An entity equal to clientId is the gateway reporting its own data and skips the
        // membership test. For any other entity, a null child set rejects it.
        if (!clientId.equals(entityId)) {
            if (childDeviceIds == null || !childDeviceIds.contains(entityId)) {
                logger.warn("建模服务-->网关{}下不存在子设备{}", clientId, entityId);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->网关%s下不存在子设备%s"
                        , clientId, entityId);
                // The metadata is still returned on this rejection, but the caller uses only the
                // false flag.
                return new Tuple3<>(false,modelMeta,entityInfo);
            }
        }
        return new Tuple3<>(true,modelMeta,entityInfo);
    }

    /**
     * Stores the whole buffer as hex when any reported entity has keep_original_message set to
     * Boolean true or "1". Every exception is logged and swallowed, so tag writes and queueing are
     * never affected.
     */
    private void saveOriginalMessage(RecordSet rs, String clientId, List<String> entityIds, long cloudTs, byte[] buffer) {
        //判断是否开启了原始报文，是：存 否：跳过
        try {
            boolean keepOriginalMessage = false;
            // Returns early when none of the listed ids match an entity record.
            long openOriginalMessageEntityCount = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.in("id", entityIds));
            if(openOriginalMessageEntityCount==0){
                return;
            }
            List<Map<String, Object>> entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityIds).read(Arrays.asList("keep_original_message"));

            if (CollectionUtils.isNotEmpty(entityInfos)) {
                // This warning is emitted whenever the read returns rows, whatever their flag
                // values are.
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->以下物实体开启了原始报文，对性能有影响，请及时关闭：" + JSONHelper.toJSONString(entityInfos));
            }

            for (Map<String, Object> entityInfo : entityInfos) {
                Object keepOriginalMessageObj = entityInfo.get("keep_original_message");
                if (keepOriginalMessageObj == null) {
                    continue;
                }
                // The first entity with the flag set ends the search, and the message is then
                // stored once for the whole buffer.
                if (keepOriginalMessageObj instanceof Boolean && (boolean) entityInfo.get("keep_original_message")) {
                    keepOriginalMessage = true;
                    break;
                } else if ("1".equals(keepOriginalMessageObj)) {
                    keepOriginalMessage = true;
                    break;
                } else {
                    continue;
                }
            }

            if (!keepOriginalMessage) {
                return;
            }

            //存储原始报文
            Map<String, Object> messageData = new HashMap();
            messageData.put("cloud_ts", cloudTs);
            messageData.put("gateway_id", clientId);
            messageData.put("message_type", "original_message");
            messageData.put("message", ByteArrayToString.bytesToHex(buffer));
            messageData.put("size", DataSizeUtil.getSizeStr(buffer.length));
            // The record is created through the iiot_original_message model obtained from the
            // caller's RecordSet metadata.
            rs.getMeta().get("iiot_original_message").create(messageData);
        } catch (Exception e) {
            logger.error("原始报文存储异常：报文:{}", ByteArrayToString.bytesToHex(buffer), e);
        }
    }
}
