/*
 * Decodes binary telemetry frames sent by a gateway and turns them into property values for each
 * of its entities. The frame is a 2-byte header, a 4-byte little-endian total length, 3
 * type/version bytes, then length-prefixed entity blocks, each holding length-prefixed timestamp
 * blocks of serial-numbered data points. executeBuffer validates each entity with checkEntity,
 * resolves each point's property and data type to read its value, writes the values through
 * TagValueForWrite, queues the changed values on the processor, and can store the raw frame via
 * saveOriginalMessage. bufferToMap runs the same decoding over a hex string and returns the parsed
 * values and errors as a map without writing anything.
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
import com.lanrilor.iiot.apps.thing.model.cache.EntityInfoCache;
import com.lanrilor.iiot.apps.thing.model.cache.TagValueCache;
import com.lanrilor.iiot.apps.thing.model.main.TagValueForWrite;
import com.lanrilor.snest.engine.context.BaseContextHandler;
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
 * @Description 二进制数据解析相关
 */
@SDK.Model(name = "iiot_datareport_processor", parent = "iiot_datareport_processor")
public class DataReportProcessorForBinary extends Model {

    private static final Logger logger = LoggerFactory.getLogger(DataReportProcessorForBinary.class);

    private static long speedMonitorStartTime = 0;
    private static long speedMonitorEndTime = 0;
    private static Integer speedMonitorTagCount = 0;

    /**
     * ObjectMapper instance for JSON conversion
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();


    /**
     * 接收二进制消息，解析后写入并加入消息队列
     *  @param rs
     * @param sessionId
     * @param topic
     * @param clientId
     * @param buffer
     */
    @SDK.MethodService(name = "executeBuffer", description = "二进制处理消息逻辑")
    public void executeBuffer(RecordSet rs, String sessionId, String topic, String clientId, byte[] buffer) {
        //二进制消息处理后的供消息队列使用的结果
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        // The receive time put into the context by the network layer becomes the cloud timestamp;
        // if it is missing, the current time is used and a warning is logged.
        Long nettyTimestamp = (Long) BaseContextHandler.get("nettyTimestamp");

        long cloudTs;
        if (null != nettyTimestamp) {
            cloudTs = nettyTimestamp;
        } else {
            cloudTs = System.currentTimeMillis();
            logger.warn("executeBuffer-> nettyTimestamp获取为空");
        }
        int bufferLength = buffer.length;
        // The wrapper reads straight over the given array, so every index below is an offset into
        // the original frame.
        ByteBuf buf = Unpooled.wrappedBuffer(buffer);
        buf.skipBytes(2); //消息头
        // The declared length covers the whole frame, header included; a mismatch throws before
        // any entity is parsed or written.
        int messageLength = buf.readIntLE(); //消息长度
        if (messageLength != bufferLength) {
            throw new AppException("建模服务-->消息长度解析异常");
        }
        buf.skipBytes(3); //消息类型+协议版本
        //查询该设备所管理的子设备
        Set<String> childDeviceIds = EntityInfoCache.getByGatewayStatic(clientId);
        // Collects every entity id read from the frame, including ones rejected by checkEntity, so
        // that saveOriginalMessage checks them all.
        List<String> entityIds = new ArrayList<>();

        // The last two bytes of the frame are never parsed as the start of an entity block.
        while (buf.readerIndex() < bufferLength - 2) {
            int entityInfoLength = buf.readIntLE(); //消息长度
            // The entity length counts its own 4 length bytes, so the block ends at the index
            // after the length field plus length minus 4.
            int entityInfoLastIndex = buf.readerIndex() + entityInfoLength - 4; //当前物实体所有数据点集合的结束位置索引
            // The id length is a single byte and the id is read as UTF-8 of exactly that many
            // bytes.
            short entityIdLength = buf.readByte(); //物实体ID长度
            String entityId = buf.readCharSequence(entityIdLength, StandardCharsets.UTF_8).toString();
            entityIds.add(entityId);
            //检查物实体，未通过检查的跳过这部分字节
            Tuple3<Boolean, ModelMeta, RecordSet> checkResult = checkEntity(clientId, entityId, childDeviceIds);
            // A rejected entity's remaining bytes are skipped: its length minus the 4 length
            // bytes, the 1 id-length byte and the id bytes; for example, a 30-byte block with a
            // 5-byte id skips 20 bytes.
            if (!checkResult.getItem1()) {
                buf.skipBytes(entityInfoLength - 4 - 1 - entityIdLength);
                continue;
            }
            ModelMeta modelMeta = checkResult.getItem2();
            // The converted model id is used for the serial-number and property lookups below.
            String modelId = DataUtil2.transFinalId2OriginalId(modelMeta.getId());
            //工时数据有效时长配置， 0或者不存在代表不限制   根据情况确定是否开启这个功能，这个会减慢消息解析速度
            Object reportTimeConfig = modelMeta.getAttr("report_time_config");

            // Zero means no age limit, and a report_time_config of "2" keeps it at zero.
            double validWorkTimeHour = 0;
            // 2 为系统时间上报 不限制
            if (!"2".equals(reportTimeConfig)) {
                // The attribute may come back as a number or as text, so both forms are converted
                // to hours; any other type leaves the limit at zero.
                Object validWorkTimeHourObj = modelMeta.getAttr("valid_work_time_hour", "0");
                if (validWorkTimeHourObj instanceof Number) {
                    validWorkTimeHour = ((Number) validWorkTimeHourObj).doubleValue();
                } else if (validWorkTimeHourObj instanceof String) {
                    validWorkTimeHour = Double.parseDouble((String) validWorkTimeHourObj);
                }
            }

            // Maps a timestamp string to a map of property id to value; all points of one entity
            // are collected here before the single batch write.
            Map<String, Map<String, Object>> tagValueMap = new HashMap<>();
            RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{entityId});
            Object gatewayId = entityInfo.get("gateway");
            //更新在线状态
            if (null != gatewayId && !"".equals(gatewayId)) {
                Object onlineVersion = entityInfo.get("online_version");
                RecordSet onlineTag = TagValueCache.getTagValueStatic(entityId, "sie_online");
                // An online flag of "1" is added at the cloud timestamp only for entities with a
                // gateway whose online_version is not the integer 1 and whose cached sie_online
                // value is not already "1".
                if (!Objects.equals(1, onlineVersion) && !"1".equals(onlineTag.get("value"))) {
                    tagValueMap.computeIfAbsent(String.valueOf(cloudTs), p -> new HashMap<>()).put("sie_online", "1");
                }
            }
            while (buf.readerIndex() < entityInfoLastIndex) { //entityInfo下有多个时间点数据
                int tsInfoLength = buf.readIntLE(); //消息长度，表示一个时间点数据消息所有字节长度
                // As with entity blocks, the timestamp block length includes its own 4 length
                // bytes.
                int tsInfoLastIndex = buf.readerIndex() + tsInfoLength - 4; //当前时间点所有数据点集合的结束位置索引

                long currentTs = buf.readLongLE(); //数据的时间戳
                // The limit is converted from hours to milliseconds: with 2 hours the limit is
                // 7,200,000 ms, so a point produced 3 hours before cloudTs is dropped, and the
                // skip covers the block minus its 4 length bytes and 8 timestamp bytes.
                if (validWorkTimeHour != 0 && (cloudTs - currentTs) > (validWorkTimeHour * 60 * 60 * 1000)) {
                    logger.warn("建模服务-->工况数据不在有效时间范围内，丢弃：{}，工况生产时间：{}，有效时间{}小时", entityId, DateUtil.formatByTimeUnit(new Date(currentTs), "second"), validWorkTimeHour);
                    KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG,"建模服务-->工况数据不在有效时间范围内，丢弃：%s，工况生产时间：%s，有效时间%s小时", entityId, DateUtil.formatByTimeUnit(new Date(currentTs), "second"), validWorkTimeHour);
                    // 跳过该时间点下的所有字节
                    buf.skipBytes(tsInfoLength - 8 - 4);
                    continue;
                }

                while (buf.readerIndex() < tsInfoLastIndex) { //数据点会有多个
                    // Serial numbers are 2-byte little-endian values defined by the model's
                    // protocol.
                    int propertySerialNumber = buf.readShortLE(); //数据点消息序号，基于模型协议，而非物实体
                    // The model's serial-number mapping is tried first and the entity's own
                    // mapping only when the model gives a blank id.
                    String propertyId = CacheManager.PropertyCache.getCustomPropertyId(modelId, propertySerialNumber);
                    if (StringUtils.isBlank(propertyId)) { //这个数据点没缓存到模型的，尝试从实体上获取
                        propertyId = CacheManager.PropertyCache.getCustomPropertyId(entityId, propertySerialNumber);
                        if (StringUtils.isBlank(propertyId)) {
                            logger.error("建模服务-->二进制数据解析异常，模型ID：【{}】,消息序号：【{}】未找到相应的属性ID，请检查!",
                                    modelId, propertySerialNumber);
                            continue;
                        }
                    }
                    // An entity-level property definition takes precedence over the model's
                    // definition of the same id.
                    PropertyMeta propertyMeta = PropertyUtil.getEntityPropertyById(rs, entityId, propertyId);
                    if (propertyMeta == null) {
                        propertyMeta = PropertyUtil.getModelPropertyById(rs, modelId, propertyId);
                    }
                    if (propertyMeta == null) {
                        logger.error("未找到实体【{}】的属性【{}】信息，请检查",
                                entityId, propertyId);
                        continue;
                    }
                    Object dataType = propertyMeta.getAttr("data_type");

                    Object value = null;
                    // The data type decides how many bytes are consumed: 4 for Integer, 8 for
                    // Double, Long and DateTime, 1 for Boolean, and a 4-byte length plus that many
                    // UTF-8 bytes for String and JSON.
                    if ("Integer".equals(dataType)) {
                        value = buf.readIntLE();
                    } else if ("Double".equals(dataType)) {
                        value = buf.readDoubleLE();
                    } else if ("Long".equals(dataType)) {
                        value = buf.readLongLE();
                    } else if ("Boolean".equals(dataType)) {
                        value = buf.readBoolean();
                    } else if ("String".equals(dataType) || "JSON".equals(dataType)) { //json都按文本处理
                        int propertyValueLength = buf.readIntLE();
                        value = buf.readCharSequence(propertyValueLength, StandardCharsets.UTF_8).toString();
                    } else if ("DateTime".equals(dataType)) {
                        long timeTs = buf.readLongLE();
                        // DateTime values arrive as epoch milliseconds and are stored as formatted
                        // text.
                        value = DateUtil.formatDateMilliSecond(timeTs);
                    }
                    // Counts every decoded point in the shared counter held by
                    // DataReportProcessor.
                    DataReportProcessor.speedMonitorCounter.incrementAndGet();
                    // A second value for the same property and timestamp replaces the first.
                    tagValueMap.computeIfAbsent(String.valueOf(currentTs), p -> new HashMap<>()).put(propertyId, value);
                }
            }
            // Only the values returned by the batch write are forwarded, grouped by entity and
            // keyed by whatever keys each returned map carries.
            List<Map<String, Map<String, Object>>> pUpdateValueList = TagValueForWrite.batchWriteValue2(rs, modelMeta, entityId, tagValueMap, cloudTs);
            if (CollectionUtils.isNotEmpty(pUpdateValueList)) {
                for (Map<String, Map<String, Object>> pUpdateValue : pUpdateValueList) {
                    for (Map.Entry<String, Map<String, Object>> entry : pUpdateValue.entrySet()) {

                        // When the returned maps repeat a key for the same entity, the later entry
                        // replaces the earlier one.
                        result.computeIfAbsent(entityId, k -> new HashMap<>()).put(entry.getKey(), entry.getValue());

                    }
                }
            }
        }

        //调用消息队列处理相关
        if (MapUtils.isNotEmpty(result)) {
            // The message queue is called once per frame, with all entities together, and only if
            // at least one entity produced output.
            ThingConstant.Rs.RS_PROCESSOR.call("addMessageQueue", new Object[]{result});
        }

        // Raw frames are kept only when this global switch is on, and saveOriginalMessage also
        // requires the per-entity setting.
        if(ThingConstant.ENABLE_ORIGINAL_MESSAGE){
            //保存原始报文
            saveOriginalMessage(rs,clientId,entityIds,cloudTs,buffer);
        }
    }

    // 二进制处理转Map
    @SDK.MethodService(description = "二进制处理转Map")
    public Map<String, Object> bufferToMap(RecordSet rs, String clientId, String msg) {
        // Decodes the hex text into bytes, then parses them with the same layout as executeBuffer,
        // but without the age filter, online flag, counter, writes or queueing.
        byte[] buffer = hexStringToByteArray(msg);
        //二进制消息解析后的结果
        Map<String, Object> result = new HashMap<>();

        int bufferLength = buffer.length;
        ByteBuf buf = Unpooled.wrappedBuffer(buffer);
        buf.skipBytes(2); //消息头
        int messageLength = buf.readIntLE(); //消息长度
        // A length mismatch is reported in the returned map under result and msg instead of
        // throwing.
        if (messageLength != bufferLength) {
            result.put("result", "解析异常");
            result.put("msg", "消息长度解析异常, 读取消息长度" + messageLength + ",二进制消息长度" + bufferLength);
            return result;
        }
        buf.skipBytes(3); //消息类型+协议版本
        //查询该设备所管理的子设备
        Set<String> childDeviceIds = EntityInfoCache.getByGatewayStatic(clientId);
        List<String> entityIds = new ArrayList<>();


        while (buf.readerIndex() < bufferLength - 2) {
            int entityInfoLength = buf.readIntLE(); //消息长度
            int entityInfoLastIndex = buf.readerIndex() + entityInfoLength - 4; //当前物实体所有数据点集合的结束位置索引
            short entityIdLength = buf.readByte(); //物实体ID长度
            String entityId = buf.readCharSequence(entityIdLength, StandardCharsets.UTF_8).toString();
            entityIds.add(entityId);
            //检查物实体，未通过检查的跳过这部分字节
            Tuple3<Boolean, ModelMeta, RecordSet> checkResult = checkEntity(clientId, entityId, childDeviceIds);
            if (!checkResult.getItem1()) {
                buf.skipBytes(entityInfoLength - 4 - 1 - entityIdLength);
                // 在根节点记录该物实体未找到
                if (!result.containsKey(entityId)) {
                    // The failure text is stored at the root under the entity id, in place of that
                    // entity's value map.
                    result.put(entityId, "物实体校验失败,停用或者不存在,无法根据属性长度解析该实体工况数据");
                }
                continue;
            }
            ModelMeta modelMeta = checkResult.getItem2();
            String modelId = DataUtil2.transFinalId2OriginalId(modelMeta.getId());

            // Holds the decoded values of this entity; it also receives placeholder texts for
            // properties without metadata.
            Map<String, Map<String, Object>> tagValueMap = new HashMap<>();


            while (buf.readerIndex() < entityInfoLastIndex) { //entityInfo下有多个时间点数据
                int tsInfoLength = buf.readIntLE(); //消息长度，表示一个时间点数据消息所有字节长度
                int tsInfoLastIndex = buf.readerIndex() + tsInfoLength - 4; //当前时间点所有数据点集合的结束位置索引

                long currentTs = buf.readLongLE(); //数据的时间戳

                while (buf.readerIndex() < tsInfoLastIndex) { //数据点会有多个
                    int propertySerialNumber = buf.readShortLE(); //数据点消息序号，基于模型协议，而非物实体
                    String propertyId = CacheManager.PropertyCache.getCustomPropertyId(modelId, propertySerialNumber);

                    if (StringUtils.isBlank(propertyId)) { //这个数据点没缓存到模型的，尝试从实体上获取
                        propertyId = CacheManager.PropertyCache.getCustomPropertyId(entityId, propertySerialNumber);
                        if (StringUtils.isBlank(propertyId)) {
                            String errorMsg = String.format("建模服务-->二进制数据解析异常，模型ID：【%s】,消息序号：【%s】未找到相应的属性ID，请检查!",
                                    modelId, propertySerialNumber);
                            logger.error(errorMsg);
                            // Unresolved serial numbers are reported at the root of the result,
                            // keyed by the serial number as a string.
                            result.put(propertySerialNumber + "", errorMsg);
                            continue;
                        }
                    }
                    PropertyMeta propertyMeta = PropertyUtil.getEntityPropertyById(rs, entityId, propertyId);
                    if (propertyMeta == null) {
                        //到模型获取
                        propertyMeta = PropertyUtil.getModelPropertyById(rs, modelId, propertyId);
                    }
                    if (propertyMeta == null) {
                        logger.error("建模服务-->二进制数据解析异常，未找到实体【{}】的属性【{}】信息，请检查",
                                entityId, propertyId);
                        // The placeholder text stands in for the value so the caller can see which
                        // property lacked metadata.
                        tagValueMap.computeIfAbsent(String.valueOf(currentTs), p -> new HashMap<>()).put(propertyId, "未找到实体" + entityId + "的属性" + propertyId + "信息");
                        continue;
                    }
                    Object dataType = propertyMeta.getAttr("data_type");
                    Object value = null;
                    if ("Integer".equals(dataType)) {
                        value = buf.readIntLE();
                    } else if ("Double".equals(dataType)) {
                        value = buf.readDoubleLE();
                    } else if ("Long".equals(dataType)) {
                        value = buf.readLongLE();
                    } else if ("Boolean".equals(dataType)) {
                        value = buf.readBoolean();
                    } else if ("String".equals(dataType) || "JSON".equals(dataType)) { //json都按文本处理
                        int propertyValueLength = buf.readIntLE();
                        value = buf.readCharSequence(propertyValueLength, StandardCharsets.UTF_8).toString();
                    } else if ("DateTime".equals(dataType)) {
                        long timeTs = buf.readLongLE();
                        value = DateUtil.formatDateMilliSecond(timeTs);
                    }
                    tagValueMap.computeIfAbsent(String.valueOf(currentTs), p -> new HashMap<>()).put(propertyId, value);

                }

            }
            // A later block for the same entity id replaces this entity's earlier map.
            result.put(entityId, tagValueMap);
        }

        return result;
    }


    /**
     * 将十六进制字符串转换为二进制字节数组。
     *
     * @param hexString 十六进制字符串
     * @return 对应的二进制字节数组
     */
    private byte[] hexStringToByteArray(String hexString) {
        // 去除可能存在的空格并转为大写
        hexString = hexString.replaceAll("\\s+", "").toUpperCase();

        // Example: "0a 1F" becomes "0A1F", length 4, giving 2 bytes.
        int len = hexString.length();

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair forms one byte from the high and low nibbles: "1F" gives 1 shifted left by
            // 4, which is 16, plus 15, which is 31.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }



    /**
     * Returns whether the entity may report through this client, together with its model metadata
     * and entity record. A blank model id, an exception while reading it, or a missing model gives
     * false with null parts. An entity that is neither the client itself nor among its child
     * devices gives false but still carries the model and record.
     */
    private static Tuple3<Boolean, ModelMeta, RecordSet> checkEntity(String clientId, String entityId, Set<String> childDeviceIds) {
        // 获取物实体
        RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{entityId});
        String modelId;
        try {
            // An error while reading the entity record, such as a missing or disabled entity, is
            // treated the same as a blank model id.
            modelId = (entityInfo.getStr("model_id"));
            if (StringUtils.isBlank(modelId)) {
                logger.warn("建模服务-->设备的所属模型已停用或不存在：{}", entityId);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG,"建模服务-->设备的所属模型已停用或不存在：%s", entityId);
                return new Tuple3<>(false, null, null);
            }
        } catch (Exception ex) {
            logger.warn("建模服务-->设备已停用或不存在：{}", entityId);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG,"建模服务-->设备已停用或不存在：%s", entityId);
            return new Tuple3<>(false, null, null);
        }

        // 获取模型信息
        ModelMeta modelMeta = ModelUtil.getModelMetaById(ThingConstant.Rs.RS_TAG, modelId);
        if (modelMeta == null) {
            logger.warn("建模服务-->找不到模型信息：{}, 当前entityId: {}", modelId, entityId);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG,"建模服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entityId);
            return new Tuple3<>(false, null, null);
        }
        //判断消息传递的实体是否为当前网关的实体
        if (!clientId.equals(entityId)) {
            if (childDeviceIds == null || !childDeviceIds.contains(entityId)) {
                logger.warn("建模服务-->网关{}下不存在子设备{}", clientId, entityId);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG,"建模服务-->网关%s下不存在子设备%s", clientId, entityId);
                return new Tuple3<>(false, modelMeta, entityInfo);
            }
        }
        return new Tuple3<>(true, modelMeta, entityInfo);
    }


    /**
     * Stores the raw frame when at least one listed entity has keep_original_message set; any
     * error is logged with the frame in hex and never reaches executeBuffer.
     */
    private void saveOriginalMessage(RecordSet rs, String clientId,  List<String> entityIds, long cloudTs, byte[] buffer){
        try {
            boolean keepOriginalMessage = false;
            // Returns early when none of the ids in the frame match a stored entity.
            long openOriginalMessageEntityCount = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.in("id",entityIds));
            if(openOriginalMessageEntityCount == 0){
                return;
            }
            List<Map<String, Object>> entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityIds).read(Arrays.asList("keep_original_message"));
            if(CollectionUtils.isNotEmpty(entityInfos)){
                // This warning is logged whenever entity records are found, before the flag is
                // checked, and lists every record's keep_original_message value.
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG,"建模服务-->以下物实体开启了原始报文，对性能有影响，请及时关闭："+ JSONHelper.toJSONString(entityInfos));
            }
            // keep_original_message 可能是布尔值或字符串"1"
            for (Map<String, Object> entityInfo : entityInfos) {
                Object keepOriginalMessageObj = entityInfo.get("keep_original_message");
                if(keepOriginalMessageObj == null){
                    continue;
                }
                // Either a Boolean true or the string "1" turns storage on, and one matching
                // entity is enough.
                if (keepOriginalMessageObj instanceof Boolean && (Boolean) entityInfo.get("keep_original_message")){
                    keepOriginalMessage =  true;
                    break;
                }else if("1".equals(keepOriginalMessageObj)){
                    keepOriginalMessage =  true;
                    break;
                }
            }
            if(!keepOriginalMessage){
                return;
            }
            Map<String,Object> messageData = new HashMap<>();
            messageData.put("cloud_ts",cloudTs);
            messageData.put("gateway_id",clientId);
            messageData.put("message_type","original_message");
            // The stored text is the comma-joined entity ids, a vertical bar, then the whole frame
            // in hex.
            String message = String.join(",", entityIds)+"|"+ByteArrayToString.bytesToHex(buffer);
            messageData.put("message",message);
            messageData.put("size", DataSizeUtil.getSizeStr(buffer.length));
            //insert into
            rs.getMeta().get("iiot_original_message").create(messageData);
        }catch (Exception e){
            logger.error("原始报文存储异常：报文:{}",ByteArrayToString.bytesToHex(buffer),e);
        }
    }

}
