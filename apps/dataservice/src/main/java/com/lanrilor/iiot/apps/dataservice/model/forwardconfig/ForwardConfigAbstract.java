/*
 * Defines the abstract forward-configuration model, with its shared transient fields and the
 * services that turn incoming working-data or alarm messages into outgoing strings for one
 * configuration record. For data, getReportSendMsg reads the configuration's cache row and keeps
 * only the subscribed entities. It can stop when checkWorkingDataValueChanged finds no change,
 * fills null placeholders with real-time data, and then delegates to the linked message-transfer
 * model. For alarms, getAlarmSendMsg replaces $key$ placeholders through formatMessage.
 * getProgramConfig and getProgramProperties build the tree of selectable placeholders (model
 * properties, data-binding values, pseudo properties, alarm fields), and copyedByName derives an
 * unused numbered name.
 */
package com.lanrilor.iiot.apps.dataservice.model.forwardconfig;

import com.lanrilor.iiot.apps.dataservice.common.JSONHelper;
import com.lanrilor.iiot.apps.dataservice.common.ModelUtil;
import com.lanrilor.iiot.apps.dataservice.common.program.ModelInfo;
import com.lanrilor.iiot.apps.dataservice.common.program.ModelProperty;
import com.lanrilor.iiot.apps.dataservice.common.program.ProgramConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forwardconfig", displayName = "转发配置抽象模型", isAbstract = Bool.True,displayFormat = "{name}")
public class ForwardConfigAbstract extends Model {
	/**
	 * Not persisted (isStore False), so its value exists only on the record in memory; the same
	 * applies to type_value, debug and the three counters.
	 */
	static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").isRequired();
	static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型");
	/**
	 * Limited to 128 characters of CJK unified ideographs or word characters, so spaces and
	 * punctuation fail validation.
	 */
	static Property name = Property.String().length(128).validationType("^[\\u4e00-\\u9fa5\\w]+$").displayName("转发配置名称").isRequired();
	static Property label = Property.String().displayName("标签");
	static Property desc = Property.String().displayName("描述").length(500);
	/**
	 * Stored as the string key "1" (enabled) or "0" (disabled); new records default to "1".
	 */
	static Property is_enable = Property.Enum().displayName("启用状态").isRequired().values(new HashMap<String, String>(){{
		put("1","启用");
		put("0","停用");
	}}).defaultValue("1");
	static Property debug = Property.Enum().displayName("调试").isStore(Bool.False).values(new HashMap<String, String>(){{
		put("0","模拟上报工况");
	}}).defaultValue("0");

	/**
	 * The three message counters are transient and start at 0 on each record.
	 */
	static Property msg_total = Property.Long().isStore(Bool.False).displayName("订阅消息总数").defaultValue(0);
	static Property msg_success = Property.Long().isStore(Bool.False).displayName("转发消息总数").defaultValue(0);
	static Property msg_cache = Property.Long().isStore(Bool.False).displayName("缓存消息总数").defaultValue(0);

	private static final Logger logger = LoggerFactory.getLogger(ForwardConfigAbstract.class);

	@SDK.MethodService(description = "获取所有转发配置类型信息")
	public List<Map<String, Object>> get_forwardconfig_types(RecordSet rs){
		// Selects only dataservice type rows registered for the forwardconfig model type that are
		// not soft-deleted.
		Filter filter = Filter.AND(
				Filter.equal("model_type","forwardconfig"),
				Filter.equal("is_delete",false)
		);
		// Returns at most 1000 rows, ordered by their sort column, with only the three listed
		// fields.
		return rs.getMeta().get("iiot_dataservice_type").search(filter, Arrays.asList("model_name", "type_key", "type_value"), 1000, 0, "sort");
	}

	public void initForwardConfig(RecordSet rs, Filter filter) {
	}

	/**
	 * The callbacks of dataservice's websocket clients to node websocket servers: received messages
	 * and connection events go to iiot_dataservice_websocket_processor.
	 */
	public Map<String, String> getDataserviceCallMap(RecordSet rs) {
		Map<String, String> callMap = new HashMap<>();
		callMap.put("receive_callback_model", "iiot_dataservice_websocket_processor");
		callMap.put("receive_callback_service", "onReceive");
		callMap.put("connected_callback_model", "iiot_dataservice_websocket_processor");
		callMap.put("connected_callback_service", "onClientConnected");
		callMap.put("disconnected_callback_model", "iiot_dataservice_websocket_processor");
		callMap.put("disconnected_callback_service", "onClientDisconnected");
		return callMap;
	}

	public String copyedByName(RecordSet recordSet, String modelName, String baseName) {
		// Loads the name of every record of the given model (up to 1,000,000) so candidates can be
		// checked in memory.
		List<Map<String, Object>> recordList = recordSet.getMeta().get(modelName).search(null, Arrays.asList("name"), 1000000, 0, "");
		final List<String> existingNames = recordList.stream().map(record -> (String) record.get("name"))
				.collect(Collectors.toList());
		int index = 0;
		String[] nameParts;
		// A numeric last segment becomes the starting index: "pump_3" gives index 3 and parts
		// ["pump","3"], so the first candidate is "pump_4". "pump_x" is not numeric, so it becomes
		// "pump_x_0" and the candidates start at "pump_x_1".
		if(baseName.contains("_")){
			nameParts = baseName.split("_");
			String lastPart = nameParts[nameParts.length - 1];
			try {
				index = Integer.parseInt(lastPart);
			} catch (NumberFormatException ex) {
				// 如果解析失败，说明这部分不是数字，需要添加"_0"
				baseName += "_0";
				nameParts = baseName.split("_");
			}
		}else {
			// No underscore at all: "pump" becomes "pump_0", parts ["pump","0"], so the first
			// candidate is "pump_1".
			baseName += "_0";
			nameParts = baseName.split("_");
		}

		boolean shouldContinue = true;
		do {
			// The index is incremented before the first check, so the number already in baseName
			// is never returned.
			index++;
			StringBuilder checkNameBuilder = new StringBuilder();
			// Rebuilds the prefix from every part except the numeric last one, joined again with
			// underscores.
			for (int i = 0; i < nameParts.length - 1; i++) {
				if (i > 0) {
					checkNameBuilder.append("_");
				}
				checkNameBuilder.append(nameParts[i]);
			}
			String checkName = checkNameBuilder.toString() + "_" + index;
			// Check if the generated name already exists
			String finalCheckName = checkName;
			if (!existingNames.stream().anyMatch(name -> name.equals(finalCheckName))) {
				// If not, we can stop and use checkName
				shouldContinue = false;
				baseName = checkName;
			}
			// If it exists, we loop again and generate a new name
		} while (shouldContinue);

		return baseName;
	}


	/**
	 * 校验WorkingDataMessage中缓存表所订阅的属性是否有值的变化
	 * @param message
	 */
	public boolean checkWorkingDataValueChanged(RecordSet rs, Object message) {
		// The message is expected as entity id, then property id, then a map of that property's
		// fields such as value and old_value.
		Map<String, Map<String, Map<String, Object>>> entities = castToMap(message);
		if (entities == null) return false;
		Map<String, Object> cacheMap = getCacheMap(rs);
		if (cacheMap == null) return false;
		boolean useAllProperty = (boolean) cacheMap.get("use_all_property");
		// A null list means use_all_property is set, so every property of every entity is checked.
		List<String> propertyIds = useAllProperty ? null : castToList(cacheMap.get("property_ids"));
		for (Map<String, Map<String, Object>> valueMap : entities.values()) {
			for (Map.Entry<String, Map<String, Object>> entry : valueMap.entrySet()) {
				// Properties outside the subscribed property_ids list are ignored even if their
				// value changed.
				if (propertyIds != null && !propertyIds.contains(entry.getKey())) {
					continue;
				}
				Map<String, Object> propertyValues = entry.getValue();
				// Returns on the first changed property; the remaining entities are not examined.
				if (hasValueChanged(propertyValues)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads this configuration's single cache row (property_ids, use_all_property), or null when
	 * none exists, which makes the caller report no change.
	 */
	private Map<String, Object> getCacheMap(RecordSet rs) {
		List<Map<String, Object>> cacheMapList = rs.getMeta().get("iiot_forwardconfig_cache").search(
				Filter.equal("forward_config_id", rs.getId()),
				Arrays.asList("property_ids", "use_all_property"),
				1, 0, "");
		return cacheMapList.isEmpty() ? null : cacheMapList.get(0);
	}

	/**
	 * Both keys must be present; a property without old_value counts as unchanged. Example: value
	 * 5 and old_value 4 gives true, 5 and 5 gives false, and two nulls are equal.
	 */
	private boolean hasValueChanged(Map<String, Object> propertyValues) {
		return propertyValues.containsKey("value") &&
				propertyValues.containsKey("old_value") &&
				!Objects.equals(propertyValues.get("value"), propertyValues.get("old_value"));
	}

	/**
	 * Unchecked generic cast: a wrong runtime type fails only where the result is used, not here.
	 */
	@SuppressWarnings("unchecked")
	private <T> T castToMap(Object obj) {
		return (T) obj;
	}

	@SuppressWarnings("unchecked")
	private <T> T castToList(Object obj) {
		return (T) obj;
	}
	/**
	 * 获取真正要发送的数据消息
	 * @param message
	 */
	public List<String> getReportSendMsg(RecordSet rs, Object message) {
		// Cache row of this configuration, which holds the subscription settings (entity_ids or
		// model_id) and the dispatch mode.
		RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(
				Filter.equal("forward_config_id", rs.getId()),
				1,0,"");
		String dispatcherConfig = configCacheRs.getStr("dispatcher_config");
		Map<String, Map<String, Map<String, Object>>> allEntities = (Map<String, Map<String, Map<String, Object>>>) message;
		Map<String, Map<String, Map<String, Object>>> entities = new HashMap<String, Map<String, Map<String, Object>>>();
		//订阅的对象是否是全部实体;
		Boolean useAllEntity = configCacheRs.getBoolean("use_all_entity");
		// With an explicit subscription, only entities listed in entity_ids are kept from the
		// incoming message.
		if(!useAllEntity){
			List<String> entityIds = (List<String>)configCacheRs.getObject("entity_ids");
			for (Map.Entry<String, Map<String, Map<String, Object>>> entry : allEntities.entrySet()) {
				String entityId = entry.getKey();
				if(entityIds.contains(entityId)){
					entities.put(entityId, entry.getValue());
				}
			}
		}else{//此时应该使用的是选中的模型中的所有实体
			// With all entities subscribed, each entity is kept only when the getModelId service
			// maps it to the configured model_id.
			String modelId = configCacheRs.getStr("model_id");
			for (Map.Entry<String, Map<String, Map<String, Object>>> entry : allEntities.entrySet()) {
				String entityId = entry.getKey();
				String curModelId = (String)configCacheRs.call("getModelId", entityId);
				if(modelId.equals(curModelId)){
					entities.put(entityId, entry.getValue());
				}
			}
		}
		//数据消息类型为valuechange时，需要先调用checkWorkingDataValueChanged方法来校验是否有值的变更，没有变更的话，不往下执行了
		if("valuechange".equals(dispatcherConfig)){
			boolean changed = checkWorkingDataValueChanged(rs, entities);
			if (!changed) return null;
		}
		// The message-transfer model is linked by bus_id equal to this configuration's id; without
		// one the call fails with AppException.
		RecordSet transfer = rs.getMeta().get("iiot_messagetransfer_model").find(Filter.equal("bus_id", rs.getId()), 1, 0, null);
		if (transfer == null || (!transfer.any())) throw new AppException("找不到转发配置的消息协转模型");

		String message_format = transfer.getStr("message_format");
		// With no message format, the filtered entities are sent unchanged as one JSON string and
		// no transfer step runs.
		if(StringUtils.isBlank(message_format))return Collections.singletonList(JSONHelper.toJSONString(entities));

		// The transfer model returns an entity, property and field map whose null fields still
		// need values.
		Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>)transfer.call("getReadyDataInfo",entities);
		if(MapUtils.isNotEmpty(dataMap)){
			for (Map.Entry<String, Map<String, Map<String, Object>>> data : dataMap.entrySet()) {
				String entity_id = data.getKey();
				for (Map.Entry<String, Map<String, Object>> property : data.getValue().entrySet()) {
					String property_id = property.getKey();
					List<Map<String, Object>> valueList =  null;
					for (Map.Entry<String, Object> entry : property.getValue().entrySet()) {
						String key = entry.getKey();
						Object value = entry.getValue();
						// Only null fields are filled; fields that already have a value pass
						// through unchanged.
						if(!Objects.isNull(value))continue;
						//属性值的信息下面两个特殊字段
						if("_propertyId".equals(key)){
							value = property_id;
						}else{
							// Real-time data is fetched at most once per property and reused for
							// that property's other null fields.
							if(Objects.isNull(valueList))valueList = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_property").call("searchRealData",Arrays.asList(entity_id), Arrays.asList(property_id));
							// Without real-time data the field stays null.
							if (Objects.isNull(valueList) || valueList.isEmpty())continue;
							// Only value and _propertyName are filled from the first real-time
							// row; any other null key stays null.
							if("value".equals(key)){
								value = valueList.get(0).get("value");
							}else if("_propertyName".equals(key)){
								value = valueList.get(0).get("name");
							}
						}
						if(value != null){
							// Writes into dataMap in place, so the filled values reach the
							// transfer call below.
							entry.setValue(value);
						}
					}
				}
			}
		}
		return (List<String>)transfer.call("transfer",dataMap);
	}

	/**
	 * 获取真正要发送的告警消息
	 * @param message
	 */
	public List<String> getAlarmSendMsg(RecordSet rs, Object message) {
		// Alarm formatting reads message_format from the cache row, not from the message-transfer
		// model as the data path does.
		RecordSet configCacheRs = rs.getMeta().get("iiot_forwardconfig_cache").find(
				Filter.equal("forward_config_id", rs.getId()),
				1,0,"");
		String messageFormat = configCacheRs.getStr("message_format");
		if (StringUtils.isBlank(messageFormat)) {
			logger.warn("数据服务-->报警转发配置ID：{}配置的消息格式为空，请检查，流程结束", rs.getId());
			return null;
		}

		String dispatcherConfig = configCacheRs.getStr("dispatcher_config");
		//告警消息类型为valuechange时，比较新旧值格式化后的消息，没有变化的话，不往下执行了
		if("valuechange".equals(dispatcherConfig)){
			// In valuechange mode the alarm map carries its previous state as a nested old_value
			// map.
			Map<String, Object> alarmMessage = castToMap(message);
			if (alarmMessage == null) return null;

			Map<String, Object> oldValue = castToMap(alarmMessage.get("old_value"));
			// formatMessage returns null for a missing or empty old_value, so that null never
			// equals the formatted current message and the alarm is sent.
			String oldValueMessage = formatMessage(messageFormat, oldValue);
			String currentValueMessage = formatMessage(messageFormat, alarmMessage);
			if(Objects.equals(oldValueMessage, currentValueMessage)) return null;
			return Collections.singletonList(currentValueMessage);
		}else{
			// In any other mode the alarm is always formatted and returned as a one-element list.
			String formattedMessage = formatMessage(messageFormat, (Map<String, Object>)message);
			return Collections.singletonList(formattedMessage);
		}
	}

	/**
	 * 替换消息中的占位符
	 *
	 * @param messageFormat 消息格式
	 * @param alarmMessage 告警消息
	 * @return 处理后的消息
	 */
	private static String formatMessage(String messageFormat, Map<String, Object> alarmMessage) {
		// A null or empty map yields null rather than the unchanged format.
		if(MapUtils.isEmpty(alarmMessage))return null;
		for (Map.Entry<String, Object> entry : alarmMessage.entrySet()) {
			// The key is escaped only for the dollar signs, while checkPattern is a literal string
			// used to skip keys not present. Example: "$alarm_name$ at $trigger_time$" with
			// alarm_name=Overheat becomes "Overheat at $trigger_time$".
			String pattern= "\\$" + entry.getKey() + "\\$";
			String checkPattern = String.format("$%s$", entry.getKey());
			if(!messageFormat.contains(checkPattern))continue;
			try {
				// quoteReplacement keeps any $ or \ in the value literal, and a null value becomes
				// an empty string.
				messageFormat = messageFormat.replaceAll(pattern, Matcher.quoteReplacement((entry.getValue() != null)? entry.getValue().toString() : ""));
			}catch (Exception e){
				logger.error("iiot_forwardconfig formatMessage异常："+e);
				logger.info("entry.getValue():"+entry.getValue());
				e.printStackTrace();
			}
		}
		return messageFormat;
	}

	@SDK.MethodService(description = "获取编程元素")
	public ProgramConfig getProgramConfig(RecordSet rs, String modelId, Filter property_filter) {
		// When rs holds a record, its thing_model_id overrides the modelId argument.
		if(rs != null && rs.any())modelId = rs.getStr("thing_model_id");
		List<Map<String, Object>> modelMapList = rs.getMeta().get("iiot_thing_model")
				.search(Filter.equal("id",modelId),Arrays.asList("name","description"), 1,0,"");
		// Returns null when the thing model id matches no record.
		if(Objects.isNull(modelMapList) || modelMapList.isEmpty())return null;
		Map<String, Object> modelMap = modelMapList.get(0);
		String modelName = (String)modelMap.get("name");
		String description = (String)modelMap.get("description");

		List<ModelProperty> properties = getProgramProperties(rs, modelId, property_filter);
		//编辑中，data_binding映射不为空时，为属性追加维表值
		Set<String> propertyDbNames = null;
		//_entityId对应的DB名
		String entityIdDbName = null;
		if(rs != null && rs.any()){
			// data_binding maps each DB name to a list of mapping maps; only the first mapping's
			// "local" value is checked for _entityId.
			HashMap<String, List<LinkedHashMap<String, String>>> data_binding = (HashMap<String, List<LinkedHashMap<String, String>>>)rs.getObject("data_binding");
			if(!Objects.isNull(data_binding)){
				propertyDbNames = new HashSet<String>(data_binding.keySet());
				//找到_entityId对应的DB，只取第一个
				Map.Entry<String, List<LinkedHashMap<String, String>>> entityIdKV = data_binding.entrySet().stream().filter(p -> "_entityId".equals(p.getValue().get(0).get("local"))).findFirst().orElse(null);
				if(entityIdKV != null){
					entityIdDbName = entityIdKV.getKey();
					// The DB bound to _entityId is offered only under the entity pseudo property,
					// not under every property.
					propertyDbNames.remove(entityIdDbName);
				}
			}
		}
		if(CollectionUtils.isNotEmpty(propertyDbNames)){
			for (String dbName : propertyDbNames) {
				for (ModelProperty property : properties) {
					// Each remaining DB adds a "<db>.value$" option. The properties from
					// getProgramProperties share one sub-field map, so this put adds the option to
					// all of them at once.
					property.properties.put(String.format("%s.value$",dbName),"属性维表值");
				}
			}
		}

		//某物模型下所有实体的ID
		ModelProperty entity = new ModelProperty(){{
			this.name = "实体ID";this.id="_entityId$";this.display_name = "实体ID";this.description="实体ID";this.properties = new HashMap<String, String>(){{
				this.put("value$","当前值");
			}};
		}};
		if(StringUtils.isNotBlank(entityIdDbName)){
			entity.properties.put(String.format("%s.value$",entityIdDbName),"实体ID维表值");
		}
		properties.add(entity);

		// The four wildcard pseudo properties are appended after the entity pseudo property, so
		// they come last in the list.
		addWildCardProperties(properties);
		ProgramConfig config = new ProgramConfig();
		ModelInfo modelInfo = new ModelInfo();
		modelInfo.name = modelName;
		modelInfo.display_name = modelName;
		modelInfo.description = description;
		modelInfo.properties = properties;
		// Alarm placeholders use the same $key$ syntax that formatMessage replaces.
		modelInfo.alarms = getAlarmProgram();
		config.models.add(modelInfo);
		return config;
	}

	private Map<String,Object> getAlarmProgram(){
		Map<String,Object> result = new HashMap<>();
		result.put("触发时间","$trigger_time$");
		result.put("解除时间","$relieve_time$");
		result.put("报警名称","$alarm_name$");
		result.put("报警ID","$alarm_id$");
		result.put("报警级别","$alarm_type$");
		result.put("同时上报的属性","$attribute_value$");
		result.put("报警触发的值","$alarm_trigger_value$");
		result.put("报警原因","$alarm_reason$");
		result.put("解决方案","$solution$");
		result.put("标签","$label$");
		result.put("初次触发时间","$initial_trigger_time$");
		result.put("确认时间","$confirmation_time$");
		result.put("报警状态","$state$");
		result.put("实体ID","$entity_id$");
		return result;
	}
	//在模型属性后追加4个虚表，分别为属性id，属性名称，值，时间戳
	private void addWildCardProperties(List<ModelProperty> properties) {
		ModelProperty entity = new ModelProperty(){{
			this.name = "属性ID";
			this.id="#_propertyId$"; this.display_name = "属性ID"; this.description="属性ID";this.properties = new HashMap<String, String>(){{

			}};
		}};
		properties.add(entity);

		entity = new ModelProperty(){{
			this.name = "属性名称";
			this.id="#_propertyName$"; this.display_name = "属性名称"; this.description="属性名称";this.properties = new HashMap<String, String>(){{

			}};
		}};
		properties.add(entity);

		entity = new ModelProperty(){{
			this.name = "实时值";
			this.id="#value$"; this.display_name = "实时值"; this.description="实时值";this.properties = new HashMap<String, String>(){{

			}};
		}};
		properties.add(entity);

		entity = new ModelProperty(){{
			this.name = "时间戳";
			this.id="#ts$"; this.display_name = "时间戳"; this.description="时间戳";this.properties = new HashMap<String, String>(){{

			}};
		}};
		properties.add(entity);
	}


	@SDK.MethodService(description = "获取模型的属性")
	public List<ModelProperty> getProgramProperties(RecordSet rs, String modelId, Filter property_filter) {
		// Returns null for a blank model id or when the model metadata cannot be found.
		if (StringUtils.isBlank(modelId)) return null;
		ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
		if (modelMeta == null) return null;
		// One map instance is shared by every property built below.
		final Map<String, String> tagvalue_property_map = new HashMap<String, String>(){{
			this.put("value$", "当前值");
			this.put("ts$", "时间戳");
			this.put("qs$", "质量戳");
			this.put("_propertyId$","属性ID");
			this.put("_propertyName$","属性名称");
		}};
		List<ModelProperty> result = new ArrayList<>();

		Collection<PropertyMeta> properties = modelMeta.getProperties();
		// The filter is read as a [field, op, value] triple, and only "!=" is applied. Example:
		// ["x","!=","1"] drops properties whose x attribute equals "1"; any other operator keeps
		// all properties.
		if (CollectionUtils.isNotEmpty(property_filter)) {
			String field = (String)property_filter.get(0);
			String op = (String)property_filter.get(1);
			String value = (String)property_filter.get(2);
			if ("!=".equals(op)) {
				properties = properties.stream().filter(u -> !u.getAttrAsStr(field).equals(value)).collect(Collectors.toList());
			}
		}

		for(PropertyMeta propertyMeta : properties){
			String property_name = propertyMeta.getName();
			// The placeholder id comes from the custom_property_id attribute, not from the
			// property name.
			String property_id = propertyMeta.getAttrAsStr("custom_property_id");
			String desc = propertyMeta.getDescription();
			// A blank description falls back to the property name.
			if(StringUtils.isBlank(desc))desc = propertyMeta.getName();
			String finalDesc = desc;
			result.add(new ModelProperty() {{
				this.name = property_name;this.id=property_id;this.display_name = property_name;description = finalDesc;this.properties = tagvalue_property_map;
			}});
		}
		return result;
	}
}
