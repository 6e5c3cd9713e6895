/*
 * Parses a JSON device report into a Message2 and stamps it with the receive time. It can store
 * the raw payload, then writes each reported entity's property values and queues the results. For
 * each entity, checkEntity confirms it exists, has a model and belongs to the reporting gateway.
 * getPropertyMap then orders the readings by timestamp, drops stale ones and passes each to
 * updateTagValues, which writes the values. The write results are split into batches that each
 * hold a property at most once and are handed to RS_PROCESSOR one by one. A static counter
 * collects the number of properties seen until speedMonitorGetAndSetZero reads and clears it.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.lanrilor.iiot.apps.thing.common.DataSizeUtil;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.message.Entity2;
import com.lanrilor.iiot.apps.thing.common.message.Message2;
import com.lanrilor.iiot.apps.thing.model.cache.EntityInfoCache;
import com.lanrilor.iiot.apps.thing.model.cache.TagValueCache;
import com.lanrilor.iiot.apps.thing.model.main.TagValueForWrite;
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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_datareport_processor", parent = "iiot_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class DataReportProcessor extends Model {

	private static final Logger logger = LoggerFactory.getLogger(DataReportProcessor.class);

	/**
	 * Shared by all instances; updateTagValues adds each timestamp group's size, counted before
	 * "qs" is removed, and speedMonitorGetAndSetZero swaps it back to zero.
	 */
	public final static AtomicLong speedMonitorCounter = new AtomicLong(0);
	private static long speedMonitorStartTime = 0L;
	private static long speedMonitorEndTime = 0L;
	/**
	 * Jackson ObjectReader instances are immutable, so one static reader serves concurrent calls.
	 */
	private static final ObjectReader message_reader = new ObjectMapper().readerFor(Message2.class);

	/**
	 * Returns null when the payload cannot be parsed and true otherwise; errors for individual
	 * entities are logged, not reported through the return value.
	 */
	public Object process(RecordSet rs, byte[] buffer) {
		Message2 message;
		try {
			message = message_reader.readValue(buffer);
		} catch (JsonProcessingException e) {
			String msg = new String(buffer, StandardCharsets.UTF_8);
			logger.warn("建模服务-->接收到的上报数据【{}】json解析异常，处理结束", msg, e);
			KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->接收到的上报数据【%s】json解析异常，处理结束,%s", msg,e);
			return null;
		} catch (Exception e) {
			String msg = new String(buffer, StandardCharsets.UTF_8);
			logger.error("建模服务-->接收到的上报数据【{}】json解析Exception异常，处理结束", msg, e);
			return null;
		}
		
		// message.ts becomes the cloud timestamp for both the raw-message record and the
		// reading-age check, so it must be set before either step runs.
		Long nettyTimestamp = (Long) BaseContextHandler.get("nettyTimestamp");
		if (nettyTimestamp != null) {
			message.ts = nettyTimestamp;
		} else {
			message.ts = System.currentTimeMillis();
			logger.warn("executeBuffer-> nettyTimestamp获取为空");
		}
		//保存原始报文
		if(ThingConstant.ENABLE_ORIGINAL_MESSAGE){
			saveOriginalMessage(rs, message,buffer);
		}
		
        //处理实时数据
        dealRealTimeData(rs,message);

		return true;
	}

	/**
	 * 实时值处理
	 */
	private void dealRealTimeData(RecordSet rs, Message2 message) {
        // Children of the reporting gateway, used by checkEntity to reject entities that do not
        // belong to this reporter.
        Set<String> childDeviceIds = EntityInfoCache.getByGatewayStatic(message.reporter);

        for (Entity2 model : message.data.models) {
            // A false first item means the entity is skipped entirely; no values are written for
            // it.
            Tuple3<Boolean, ModelMeta, RecordSet> checkResult = checkEntity(message.reporter, model, childDeviceIds);
            if (!checkResult.getItem1()) {//实体检查结果
                continue;
            }
            ModelMeta modelMeta = checkResult.getItem2();

            /** 计算有效时间 */
            Object reportTimeConfig = modelMeta.getAttr("report_time_config");
            // Hours; for example 2 becomes a window of 7,200,000 ms in getPropertyMap.
            double validWorkTimeHour = 0;

            // A report_time_config of "2" leaves the window at 0, which means no reading is ever
            // dropped for age. A non-numeric string in valid_work_time_hour is logged and
            // treated as 0.
            if (!"2".equals(reportTimeConfig)) {
                // A missing attribute defaults to "0", which disables the age check the same way
                // report_time_config "2" does.
                Object validWorkTimeHourObj = modelMeta.getAttr("valid_work_time_hour", "0");
                if (validWorkTimeHourObj instanceof Number) {
                    validWorkTimeHour = ((Number) validWorkTimeHourObj).doubleValue();
                } else if (validWorkTimeHourObj instanceof String) {
                    try {
                        validWorkTimeHour = Double.parseDouble((String) validWorkTimeHourObj);
                    } catch (NumberFormatException e) {
                        logger.warn("建模服务-->有效时间配置无法解析：{}, 当前entityId: {}", validWorkTimeHourObj, model.id);
                    }
                }
            }
            /** 封装成一个列表，用于后续的处理 */
            List<Map<String, Map<String, Object>>> propertyMapList = getPropertyMap(modelMeta, model.id, model.ps, message.ts, validWorkTimeHour);

            if (CollectionUtils.isNotEmpty(propertyMapList)) {
                for (Map<String, Map<String, Object>> map : propertyMapList) {
                    // Each batch goes out as its own single-entity map in list order, so earlier
                    // timestamps for a property reach the queue before later ones.
                    Map<String, Map<String, Map<String, Object>>> entityResult = new HashMap<>(propertyMapList.size());
                    entityResult.put(model.id, map);
                    ThingConstant.Rs.RS_PROCESSOR.call("addMessageQueue", new Object[]{entityResult});
                }
            }
        }
    }
	
	/**
	 * 原始报文存储
	 * 
	 * @param rs
	 * @param message
	 * @param buffer
	 */
	private void saveOriginalMessage(RecordSet rs, Message2 message, byte[] buffer) {
		// Stores the payload once per message, and only if at least one reported entity has
		// keep_original_message set to Boolean true or "1". Failures are caught and logged so
		// real-time processing in process still runs.
		try {
			//先判断实体是否开启了保存原始报文
			List<String> entityIds = new ArrayList<>();
			for (Entity2 entity2 : message.data.models) {
				entityIds.add(entity2.id);
			}
			boolean keepOriginalMessage = false;
			// A zero count means none of the reported ids has an entity record, which avoids the
			// browse and read that follow.
			long openOriginalMessageEntityCount = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.in("id",entityIds));
			if(openOriginalMessageEntityCount == 0){
				return;
			}
			List<Map<String, Object>> entityInfos = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityIds).read(Arrays.asList("keep_original_message"));
			
			for (Map<String, Object> entityInfo : entityInfos) {
				Object keepOriginalMessageObj = entityInfo.get("keep_original_message");
				if(keepOriginalMessageObj == null){
					continue;
				}
				if(keepOriginalMessageObj instanceof Boolean){
					if((Boolean) entityInfo.get("keep_original_message")){
						keepOriginalMessage = true;
						break;
					}
				}else if("1".equals(keepOriginalMessageObj)){
					keepOriginalMessage = true;
					break;
				}
			}
			if(!keepOriginalMessage){
				return;
			}
			//记录警告日志，防止忘记关闭原始报文
			KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->以下物实体开启了原始报文，对性能有影响，请及时关闭："+JSONHelper.toJSONString(entityInfos));
			
			Map<String, Object> messageData = new HashMap<>();
			messageData.put("cloud_ts", message.ts);
			messageData.put("gateway_id", message.reporter);
			messageData.put("message_type", "original_message");
			String originalMessage = new String(buffer,StandardCharsets.UTF_8);
			messageData.put("message", originalMessage);
			// Size is derived from the byte length of the decoded text, not from the buffer.
			messageData.put("size", DataSizeUtil.getSizeStr(originalMessage.getBytes().length));
			List<Map<String, Object>> valuesList = new ArrayList<>();
			valuesList.add(messageData);
			// One record per message, not per entity, even when several entities enable the flag.
			rs.getMeta().get("iiot_original_message").create(valuesList);
		} catch (Exception e) {
			logger.error("原始报文存储异常，报文: {}", new String(buffer,StandardCharsets.UTF_8), e);
		}
	}

	/**
	 * Item1 is true only when the entity has a model_id, its ModelMeta resolves, and it is either
	 * the reporter itself or in childDeviceIds. For a gateway mismatch the meta and entity info
	 * are still returned alongside false. An exception while reading model_id is treated as a
	 * disabled or missing device.
	 */
	public static Tuple3<Boolean, ModelMeta, RecordSet> checkEntity(String reporter, Entity2 entity,
			Set<String> childDeviceIds) {
		RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entity.id);
		String modelId;
		try {
			modelId = entityInfo.getStr("model_id");
			if (modelId == null) {
				KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->设备已停用或不存在：%s", entity.id);
				return new Tuple3<>(false, null, null);
			}
		}catch (Exception ex){
			logger.warn("建模服务-->设备已停用或不存在：{}", entity.id);
			KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->设备已停用或不存在：%s", entity.id);
			return new Tuple3<>(false, null, null);
		}

		ModelMeta modelMeta = ModelUtil.getModelMetaById(ThingConstant.Rs.RS_TAG, modelId);
		if (modelMeta == null) {
			logger.warn("建模服务-->找不到模型信息：{}, 当前entityId: {}", modelId, entity.id);
			KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entity.id);
			return new Tuple3<>(false, null, null);
		}
		// A device reporting its own data passes without being in the child set.
		if (!reporter.equals(entity.id) && !childDeviceIds.contains(entity.id)) {
			String data = JSONHelper.toJSONString(entity, true);
			logger.warn("建模服务-->网关{}下不存在子设备{}，数据: {}", reporter, entity.id, data);
			KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->网关%s下不存在子设备%s，数据: %s", reporter, entity.id, data);
			return new Tuple3<>(false, modelMeta, entityInfo);
		}
		return new Tuple3<>(true, modelMeta, entityInfo);
	}

	/**
	 * 获取entity和属性及对应时间的关系
	 * 
	 * @param modelMeta
	 * @param entityId
	 * @param pMap 按时间戳分组的属性值
	 * @param cloudTs 云端时间戳
	 * @param validWorkTimeHour 有效时间（小时）
	 * @return
	 */
	private List<Map<String, Map<String, Object>>> getPropertyMap(ModelMeta modelMeta, String entityId,
																  Map<String, LinkedHashMap<String, Object>> pMap, long cloudTs, double validWorkTimeHour) {
		// Before splitting by timestamp, a child device behind a gateway may get an injected
		// "sie_online" reading so it is marked online.
		RecordSet entityInfo = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId);
        String gatewayId = entityInfo.getStr("gateway");
        //设备有所属网关时,更新子设备为在线
        if(StringUtils.isNotBlank(gatewayId)) {
            //已经开启了标签上下线属性就不用处理了
            Object onlineVersion = entityInfo.get("online_version");
            RecordSet onlineTag = TagValueCache.getTagValueStatic(entityId, "sie_online");
            // Skipped when online_version is 1 or the cached sie_online value is already "1".
            // Otherwise, if no timestamp group carries sie_online, "1" is added. This changes the
            // caller's model.ps map.
            if(!Objects.equals(Integer.valueOf(1), onlineVersion) && !"1".equals(onlineTag.get("value"))){
                boolean hasSieOnline = pMap.values().stream().anyMatch(map -> map.containsKey("sie_online"));
                if (!hasSieOnline) {
                    // The value goes under the cloud timestamp key and joins an existing group if
                    // a reading already has that exact timestamp.
                    pMap.computeIfAbsent(String.valueOf(cloudTs), k -> new LinkedHashMap<>()).put("sie_online", "1");
                }
            }
        }

		List<Map<String, Map<String, Object>>> resultList = new ArrayList<>();
		Set<String> tsSet = pMap.keySet();
		int tsSize = tsSet.size();
		List<String> tsStrList = null;
        // Keys are compared as longs because string order would put "900" after "1000"; each key
        // must parse as a long. A single key needs no sorting.
        if(tsSize>1) {
            //多个时间戳时按时间升序排序
            tsStrList = new ArrayList<String>(tsSet);
            tsStrList.sort(Comparator.comparingLong(Long::parseLong));
        }

		for (String tsStr : tsSize > 1 ? tsStrList : tsSet) {
			long ts = Long.parseLong(tsStr);
			LinkedHashMap<String, Object> pMapItemValue = pMap.get(tsStr);
			// Kept when the window is 0 or the age is within it. Example: cloudTs 10,000,000, ts
			// 2,000,000 and a 2-hour window give an age of 8,000,000 > 7,200,000, so the group is
			// dropped. A timestamp later than cloudTs has a negative age and is kept.
			if (!(validWorkTimeHour != 0 && (cloudTs - ts > validWorkTimeHour * 60 * 60 * 1000))) {
				/** 更新标签的值 */
				Map<String, Map<String, Object>> propertyMap = updateTagValues(modelMeta, entityId, pMapItemValue, ts, cloudTs);
				if (MapUtils.isNotEmpty(propertyMap)) {
					// Example: groups {a,b} then {a,c} give [{a1,b1}], then a2 finds "a" in every
					// batch and opens {a2}, and c2 joins the first batch, so the result is
					// [{a1,b1,c2},{a2}].
					if (resultList.size() == 0) {
						resultList.add(propertyMap);
					} else {
						// 对应相同属性的数据确保有多批消息。
						// 遍历map，去判断target中是否存在，如果不存在就直接添加到存在值的这个map中
						// 如果所有map中都已存在该属性，就直接新建一个加入list中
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
			} else {
				//超出有效时间范围
				logger.warn("建模服务-->工况数据不在有效时间范围内，丢弃：{}，工况生产时间：{}，有效时间{}小时",
						entityId, DateUtil.formatByTimeUnit(new Date(ts), "second"), validWorkTimeHour);
				// Throttled log entry for the discarded group; the other groups of the same entity
				// are still processed.
				KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG,
						"建模服务-->工况数据不在有效时间范围内，丢弃：%s，工况生产时间：%s，有效时间%s小时",
						entityId, DateUtil.formatByTimeUnit(new Date(ts), "second"), validWorkTimeHour);
			}
		}
		return resultList;
	}

	/**
	 * 写入属性实时值，返回属性id与写入结果的映射
	 */
	private Map<String, Map<String, Object>> updateTagValues(ModelMeta modelMeta, String entityId,
			Map<String, Object> propertyMap, long ts, long cloudTs) {
		// Size is taken before "qs" is removed, so the speed counter includes it.
		int size = propertyMap.size();
		Map<String, Map<String, Object>> resultsMap = new HashMap<>(Math.max(size-1, 0));
		speedMonitorCounter.addAndGet(size);
		// 先删除qs属性，不然写入值的时候，可能没有这个属性id对应的tag
		propertyMap.remove("qs");
        for (Map.Entry<String, Object> property : propertyMap.entrySet()) {
            String propertyId = property.getKey();
            Object propertyValue = property.getValue();
            // An empty or null result means the write failed; the property is logged and left out
            // of the returned map, so it is never queued.
            Map<String, Object> tagValueMap = TagValueForWrite.writeValueStatic(ThingConstant.Rs.RS_TAG, modelMeta, entityId, propertyId, propertyValue, ts, cloudTs);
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
	 * Returns the property count since the previous call and resets it atomically, so concurrent
	 * increments are never lost; rs is not used.
	 */
	public Long speedMonitorGetAndSetZero(RecordSet rs) {
		long count = speedMonitorCounter.getAndSet(0L);
		return count;
	}
}
