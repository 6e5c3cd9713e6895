/*
 * Exposes script functions that read and write tag values of thing entities by calling other
 * platform models through rs.getMeta(). Every single-field read goes through getTagValueByType:
 * the mark is resolved to an entity id, then a model id, then a custom property id, and the
 * requested field is taken from the realtime tag-value row. Only the "value" field falls back to
 * the property data table. Writes sort each property by property_source: "1" becomes a device
 * command, sent over a live session or published to a Redis queue; "2" throws AppException; "3"
 * updates the entity constant in batches per property id. The *Debug variants wrap these calls,
 * and only the value and previous-value reads consult mock parameters; the *CheckParams methods
 * validate argument counts.
 */
package com.lanrilor.iiot.apps.program.model.func;

import com.lanrilor.iiot.apps.program.common.DataUtil2;
import com.lanrilor.iiot.apps.program.common.JSONHelper;
import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.iiot.apps.program.common.SysFunctionUtils;
import com.lanrilor.iiot.apps.program.common.message.Entity;
import com.lanrilor.iiot.apps.program.common.message.Message;
import com.lanrilor.iiot.apps.program.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物实体相关的处理函数
 */
@SDK.Model(name = "iiot_program_tag_value_func", displayName = "物实体获取值相关的处理函数", type = SDK.Model.ModelType.Data)
public class TagValueFunc extends Model {

	private static final Logger logger = LoggerFactory.getLogger(TagValueFunc.class);
	
	/**
	 * Reads the old_value field of the realtime row; unlike getTagValue there is no property-table
	 * fallback, so it returns null when the entity has no realtime row for the property.
	 */
	public Object getPreTagValue(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "old_value");
	}
	
	/**
	 * Reads the value field, falling back to the first searchRealData row when no realtime row
	 * exists.
	 */
	public Object getTagValue(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "value");
	}

	/**
	 * 根据物实体id获取标签值
	 * @param rs      meta
	 * @param entityId  物实体id
	 * @param customPropertyIds  自定义属性id集合
	 * @return 自定义属性id到值的映射
	 */
	public Map<String,Object> getTagValueByEntity(RecordSet rs, String entityId, List<String> customPropertyIds){
		// Example: ids [a, b] where only a has a realtime row with 5 gives resultMap {a: 5} and
		// missingIds [b]; the batch lookup then adds b's value from the property table.
		Map<String,Object> resultMap=new HashMap<>();
		List<String> missingIds=new ArrayList<>();
		for(String customPropertyId:customPropertyIds){
			RecordSet tagValue = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue").call("getTagValue", entityId, customPropertyId);
			if (tagValue != null && tagValue.any()) {
				resultMap.put(customPropertyId,tagValue.get("value"));
			}else {
				// Ids with no realtime row are collected for the property-table lookup below.
				missingIds.add(customPropertyId);
			}
		}
		// The fallback runs for the ids that had no realtime row and fetches them in one batch (an
		// empty id list still fetches all of the entity's properties).
		if(missingIds.isEmpty() && resultMap.size()>0){
			return resultMap;
		}
		List<Map<String,Object>> valueMapList=(List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData",Collections.singleton(entityId),missingIds);
		// An empty or null batch result gives the realtime values found so far rather than null, so
		// callers can always read from the result.
		if(CollectionUtils.isEmpty(valueMapList)){
			return resultMap;
		}
		for(Map<String,Object> valueMap:valueMapList){
			Object value = valueMap.get("value");
			// Batch rows are keyed by their custom_property_id string, so a row with an id already
			// present replaces the value stored for it.
			resultMap.put(valueMap.get("custom_property_id").toString(),value);
		}
		return resultMap;
	}

	/**
	 * Accepts one id or mark, or a List of them; any non-List argument is turned into a single id
	 * through toString(). Each property is first classified for every entity, and writes happen
	 * only after that loop. An AppException for a "2" source therefore aborts the call before any
	 * constant is updated or any command is sent.
	 */
	public void setTagValueByEntity(RecordSet rs, Object entityIdObj, Map<String,Object> valueMap) {
		List<String> entityIds=new ArrayList<>();
		if(entityIdObj instanceof List){
			entityIds.addAll((List<String>) entityIdObj);
		}else {
			entityIds.add(entityIdObj.toString());
		}

		// Accumulators filled by the loop: constant property id to the entities to update,
		// constant property id to its value, and entity id to its physical values.
		Map<String, List<String>> constantPropertyId2EntityIds = new HashMap<>();
		Map<String, Object> propertyIdToValue = new HashMap<>();
		Map<String, Map<String, Object>> entityId2PropertyValue = new HashMap<>();
		for (String entityIdOrMark : entityIds) {
			//获取实体id
			String entityId = SysFunctionUtils.getEntityIdByMark (rs, entityIdOrMark);

			String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
			// An entity without a model is skipped with only a debug log, not an error.
			if(StringUtils.isBlank(modelId)){
				logger.debug("setTagValueByEntity函数失败，物标识/id{}找不到物模型", entityIdOrMark);
				continue;
			}
			for(String customPropertyId:valueMap.keySet()) {
				Object value = valueMap.get(customPropertyId);
				//根据物模型和标签名称获取自定义属性id
				PropertyMeta propertyMeta = (PropertyMeta) rs.getMeta().get("iiot_thing_property").call(
						"getPropertyMetaByCustomPropertyId", modelId, customPropertyId);
				// The property is looked up by model first, then by entity id for properties
				// defined on the entity itself. A property found by neither lookup is skipped
				// without a log.
				if (propertyMeta == null) {
					//表示cusid是否为新增字段
					propertyMeta = (PropertyMeta) rs.getMeta().get("iiot_thing_property").call(
							"getPropertyMetaByCustomPropertyId", entityId, customPropertyId);
					if (propertyMeta == null) {
						//为空表示没找到，不执行
						continue;
					}
				}
				Map<String, Object> propertyData = new HashMap<>();
				// The converted id is the key later passed to browse() for constant updates.
				propertyData.put("id", DataUtil2.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id")));
				propertyData.put("name", propertyMeta.getAttrAsStr("name"));
				propertyData.put("property_source", propertyMeta.getAttrAsStr("property_source"));

				// A property_source other than "1", "2" or "3" is ignored for this entity.
				if ("1".equals(propertyData.get("property_source"))) {
					//物理变量
					if (!entityId2PropertyValue.containsKey(entityId)) {
						entityId2PropertyValue.put(entityId, new HashMap<>());
					}
					entityId2PropertyValue.get(entityId).put(customPropertyId, value);
				} else if ("2".equals(propertyData.get("property_source"))) {
					//逻辑变量，抛出异常
					throw new AppException("实体id为" + entityId + "的逻辑变量" + customPropertyId + "不支持setTagValue函数");
				} else if ("3".equals(propertyData.get("property_source"))) {
					//实体常量
					String propertyId = propertyData.get("id").toString();
					if (!constantPropertyId2EntityIds.containsKey(propertyId)) {
						constantPropertyId2EntityIds.put(propertyId, new ArrayList<>());
					}
					constantPropertyId2EntityIds.get(propertyId).add(entityId);
					// Every entity receives the same valueMap, so one value per constant property
					// id covers all of its entities.
					propertyIdToValue.put(propertyId, value);
				}
			}

		}
		//实体常量，更新实体常量
		if (constantPropertyId2EntityIds.size() > 0) {
			// One updateRealtimeValue call per constant property, applied to all collected
			// entities at once.
			for (String propertyId : constantPropertyId2EntityIds.keySet()) {
				List<String> entityIdsBatch = constantPropertyId2EntityIds.get(propertyId);
				Object value = propertyIdToValue.get(propertyId);
				rs.getMeta().get("iiot_thing_property").browse(propertyId).call("updateRealtimeValue", entityIdsBatch, value);
			}
		}

		//物理变量，下发控制指令
		if (entityId2PropertyValue.size() > 0) {

			// One message per entity carries all of that entity's physical values together.
			for (String entityId : entityId2PropertyValue.keySet()) {
				Map<String, Object> propertyValue = entityId2PropertyValue.get(entityId);
				Message msg = MessageHelper.getPropertyUpdateMsg(rs, entityId, propertyValue);
				Entity entity = msg.data.params;
				// An entity whose message has no params is skipped, and nothing is sent for it.
				if (entity == null) {
					continue;
				}
				// A failure is logged per entity and does not stop the commands for the remaining
				// entities.
				try {
					String app_name = "iiot_access";
					RecordSet netManager = rs.getMeta().get("net_manager");
					//判断sn是否在线，如果在线，走netty容器队列，否则，走common消息队列
					RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel", app_name, "1", entity.client_id);
					if (sessions != null && sessions.any()) {
						//走容器队列
						rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice", entity.client_id, entity.sn, msg);
					} else {
						//走common消息队列
						//下发设备指令
						String topic = String.format("SIIOT/ORDER/%s", entity.sn);
						String messageStr = JSONHelper.toJSONString(msg, true);
						//封装mq消息
						String redisMsg = (String) rs.getMeta().get("iiot_order_common_schedule").call("getMsg",entityId, topic, messageStr);
						rs.getMeta().get("redis_utils").call("publish", "iiot:queue:data:execute_order_common", redisMsg);
					}

				} catch (Exception e) {
					logger.error("setTagValue函数执行异常，实体id：{}, 属性值:{}", entityId, propertyValue, e);
				}
			}
		}
	}

	public Object getTagQs(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "qs");
	}

	public Object getTagTs(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "ts");
	}
	
	public Object getPreTagTs(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "old_basic_ts");
	}
	
	public Object getTagCloudTs(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "cloud_ts");
	}

	public Object getTagBasicTs(RecordSet rs, String entityMark, String propertyName) {
		return getTagValueByType(rs, entityMark, propertyName, "basic_ts");
	}
	
	/**
	 * Blank arguments throw, and an unresolved mark returns null. When a realtime row exists, the
	 * field named by type is returned from it. For example, getTagTs with no realtime row returns
	 * null, while getTagValue in the same case reads the property table.
	 */
	private Object getTagValueByType(RecordSet rs, String entityMark, String propertyName, String type) {
		if (StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName)) {
			throw new AppException("参数不能为空");
		}
		//获取实体id
		String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
		if (StringUtils.isBlank(entityId)) {
			return null;
		}
		//根据实体id获取标签值
		String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
		// modelId is not checked for blank here; the lookups are called with whatever getModelId
		// returned.
		String customPropertyId = (String) rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, propertyName);

		RecordSet tagValue = (RecordSet) rs.getMeta().get("iiot_thing_entity_tagvalue").call("getTagValue", entityId, customPropertyId);
		if (tagValue != null && tagValue.any()) {
			return tagValue.get(type);
		}

		//只有value才从物属性数据表里面获取，即上边是从实时值表里面获取
		if ("value".equals(type)) {
			List<Map<String, Object>> valueMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("searchRealData", Collections.singleton(entityId), Collections.singleton(customPropertyId));
			if (CollectionUtils.isEmpty(valueMapList)) {
				return null;
			} else {
				// Only the first returned row is used.
				return valueMapList.get(0).get("value");
			}
		}
		return null;
	}

	/**
	 * Writes one value to one property of every entity in a comma-separated mark list. Physical
	 * commands are sent inside the loop, per entity, as each is reached. A missing property meta,
	 * a message without params or an unknown source returns from the whole method, so later
	 * entities and any collected constants are not written. A "2" source throws after earlier
	 * entities' commands may already have been sent; for example, with "a,b" where a is physical
	 * and b is logical, a's command goes out and then the exception is raised.
	 */
	public void setTagValue(RecordSet rs, String entityMark, String propertyName, Object value) {
		//entityMark中通过,分割的
		String[] entityMarks = entityMark.split(",");
		List<String> entityIds = new ArrayList<>();
		for (String mark : entityMarks) {
			String entityId = SysFunctionUtils.getEntityIdByMark (rs, mark);
			if (StringUtils.isNotBlank(entityId)) {
				entityIds.add(entityId);
			}
		}
		// Marks that resolve to a blank id are dropped; if none resolve, nothing is written.
		if (entityIds.size() == 0) {
			return;
		}
		Map<String, List<String>> constantPropertyId2EntityIds = new HashMap<>();
		for (String entityId : entityIds) {
			String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
			String customPropertyId = (String) rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, propertyName);
			//根据物模型和标签名称获取自定义属性id
			PropertyMeta propertyMeta = (PropertyMeta) rs.getMeta().get("iiot_thing_property").call(
					"getPropertyMetaByCustomPropertyId", modelId, customPropertyId);
			if (propertyMeta == null) {
				//表示cusid是否为新增字段
				propertyMeta = (PropertyMeta) rs.getMeta().get("iiot_thing_property").call(
						"getPropertyMetaByCustomPropertyId", entityId, customPropertyId);
				if (propertyMeta == null) {
					//为空表示没找到，不执行
					return;
				}
			}
			Map<String, Object> propertyData = new HashMap<>();
			propertyData.put("id", DataUtil2.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id")));
			propertyData.put("name", propertyMeta.getAttrAsStr("name"));
			propertyData.put("property_source", propertyMeta.getAttrAsStr("property_source"));

			if ("1".equals(propertyData.get("property_source"))) {
				//物理变量
				Message msg = MessageHelper.getPropertyUpdateMsg(rs, entityId, customPropertyId, value);
				Entity entity = msg.data.params;
				if (entity == null) {
					return;
				}
				try {
					String app_name = "iiot_access";
					RecordSet netManager = rs.getMeta().get("net_manager");
					//判断sn是否在线，如果在线，走netty容器队列，否则，走common消息队列
					RecordSet sessions = (RecordSet) netManager.call("findSessions", "netty_channel", app_name, "1", entity.client_id);
					if (sessions != null && sessions.any()) {
						//走容器队列
						rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice", entity.client_id, entity.sn, msg);
					} else {
						//走common消息队列
						//下发设备指令
						String topic = String.format("SIIOT/ORDER/%s", entity.sn);
						String messageStr = JSONHelper.toJSONString(msg, true);
						//封装mq消息
						String redisMsg = (String) rs.getMeta().get("iiot_order_common_schedule").call("getMsg",entityId, topic, messageStr);
						rs.getMeta().get("redis_utils").call("publish", "iiot:queue:data:execute_order_common", redisMsg);
					}
				} catch (Exception e) {
					logger.error("setTagValue函数执行异常，物标识：{}, 属性:{}, 值:{}", entityMark, customPropertyId, value, e);
				}
			} else if ("2".equals(propertyData.get("property_source"))) {
				//逻辑变量，抛出异常
				throw new AppException("物标识为" + entityMark + "的逻辑变量" + customPropertyId + "不支持setTagValue函数");
			} else if ("3".equals(propertyData.get("property_source"))) {
				//实体常量
				String propertyId = propertyData.get("id").toString();
				if (!constantPropertyId2EntityIds.containsKey(propertyId)) {
					constantPropertyId2EntityIds.put(propertyId, new ArrayList<>());
				}
				// Constants are grouped by property id so the update after the loop applies the
				// single value to all of these entities in one call.
				constantPropertyId2EntityIds.get(propertyId).add(entityId);
			} else {
				return;
			}
		}

		//实体常量，更新实体常量
		if (constantPropertyId2EntityIds.size() > 0) {
			for (String propertyId : constantPropertyId2EntityIds.keySet()) {
				List<String> entityIdsBatch = constantPropertyId2EntityIds.get(propertyId);
				rs.getMeta().get("iiot_thing_property").browse(propertyId).call("updateRealtimeValue", entityIdsBatch, value);
			}
		}
	}

	/**
	 * mockParams is ignored, and the real write is performed.
	 */
	public void setTagValueDebug(RecordSet rs, String entityMark, String propertyName, Object value, List<MockScriptParam> mockParams) {
		setTagValue(rs, entityMark, propertyName, value);
	}

	/**
	 * A value read takes two script arguments, entity mark and property name; a null list or any
	 * other count throws.
	 */
	public void getTagValueCheckParams(RecordSet rs, List<Object> params) {
		if (params == null) {
			throw new AppException("参数不能为空");
		}
		if (params.size() != 2) {
			throw new AppException("参数个数应为2, 当前参数个数为" + params.size());
		}
	}

	public void getPreTagValueCheckParams(RecordSet rs, List<Object> params) {
		if (params == null) {
			throw new AppException("参数不能为空");
		}
		if (params.size() != 2) {
			throw new AppException("参数个数应为2, 当前参数个数为" + params.size());
		}
	}

	/**
	 * A write takes three script arguments: mark, property name and value.
	 */
	public void setTagValueCheckParams(RecordSet rs, List<Object> params) {
		if (params == null) {
			throw new AppException("参数不能为空");
		}
		if (params.size() != 3) {
			throw new AppException("参数个数应为3, 当前参数个数为" + params.size());
		}
	}

	/**
	 * The first mock that is a property parameter with the same literal entity mark and a dataId
	 * equal to the resolved custom property id is returned. The mark is compared as given, not as
	 * the resolved entity id. Without a match, the real current value is read.
	 */
	public Object getTagValueDebug(RecordSet rs, String entityMark, String propertyName, List<MockScriptParam> mockParams) {
		if (StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName)) {
			throw new AppException("参数不能为空");
		}

		//获取实体id
		String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
		String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
		String customPropertyId = (String) rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, propertyName);

		if (mockParams != null && mockParams.size() > 0) {
			for (MockScriptParam mockParamItem : mockParams) {
				if (mockParamItem.isPropertyParam()) {
					if (entityMark.equals(mockParamItem.entityMark) && customPropertyId.equals(mockParamItem.dataId)) {
						return mockParamItem.value;
					}
				}
			}
		}


		return getTagValue(rs, entityMark, propertyName);
	}

	/**
	 * Matching mirrors getTagValueDebug, so one mock value answers both the current and the
	 * previous read; without a match the real old_value is read.
	 */
	public Object getPreTagValueDebug(RecordSet rs, String entityMark, String propertyName, List<MockScriptParam> mockParams) {
		if (StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName)) {
			throw new AppException("参数不能为空");
		}

		//获取实体id
		String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
		String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
		String customPropertyId = (String) rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, propertyName);

		if (mockParams != null && mockParams.size() > 0) {
			for (MockScriptParam mockParamItem : mockParams) {
				if (mockParamItem.isPropertyParam()) {
					if (entityMark.equals(mockParamItem.entityMark) && customPropertyId.equals(mockParamItem.dataId)) {
						return mockParamItem.value;
					}
				}
			}
		}


		return getPreTagValue(rs, entityMark, propertyName);
	}

	/**
	 * The quality and timestamp debug variants ignore mockParams and always perform the real read.
	 */
	public Object getTagQsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
		return getTagQs(rs, entityMark, propertyName);
	}

	public Object getTagTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
		return getTagTs(rs, entityMark, propertyName);
	}
	
	public Object getPreTagTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
		return getPreTagTs(rs, entityMark, propertyName);
	}

	public Object getTagCloudTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
		return getTagCloudTs(rs, entityMark, propertyName);
	}

	public Object getTagBasicTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
		return getTagBasicTs(rs, entityMark, propertyName);
	}
}
