/*
 * Runs a one-off forwarding test for an API forward configuration and returns the third-party
 * response. It checks the request values and creates a temporary forward transfer record from the
 * template settings. It then picks one entity and one custom property of the bound thing model,
 * gives that property a random value and renders the outgoing message. With no template, a fixed
 * DataReport JSON is formatted; otherwise the transfer record renders the messages, which are
 * SM4-encrypted or unwrapped according to the encryption config. The first message is sent through
 * callThird, and getDebugLog and getVal supply the timestamped stop messages and typed random
 * values.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.iiot.apps.dataserviceapi.common.RandomHelper;
import com.lanrilor.iiot.apps.dataserviceapi.common.Sm4Util;
import com.lanrilor.iiot.apps.dataserviceapi.common.TransferHelper;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Data;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Entity;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_dataservice_forwardconfig_api", parent = "iiot_dataservice_forwardconfig_api",
		type = Model.ModelType.Buss, displayName = "API转发配置", isAutoLog = Bool.True)
public class ApiForwardConfigForDebug extends BaseModel<ApiForwardConfigForDebug> {
	/**
	 * Not stored; its only selectable option "0" stands for simulating a working-condition report.
	 */
	@Property(displayName = "调试", length = 20, defaultValue = "0", store = false)
	@Selection(values = {@Option(label = "模拟上报工况", value = "0")})
	private String debug;


	private static final Logger logger = LoggerFactory.getLogger(ApiForwardConfigForDebug.class);

	@MethodService(description = "转发配置调试")
	public List<String> debugConfig(RecordSet rs, Map<String, Object> values) {
		if (!values.containsKey("debug")) {
			throw new IllegalArgumentException("缺少debug字段传递");
		}
		if (!values.containsKey("use_all_entity")) {
			throw new IllegalArgumentException("缺少use_all_entity字段传递");
		}
		if (!values.containsKey("thing_model_id") || Objects.isNull(values.get("thing_model_id"))) {
			throw new IllegalArgumentException("关联物模型不能为空");
		}
		String eventMode = (String) values.get("event_mode");
		if ("alarm".equals(eventMode)) {
			throw new AppException("报警事件暂不支持调试");
		}
		List<String> result = new ArrayList<>();
		String apiCode = (String) values.get("api_code");
		String modelId = (String) values.get("thing_model_id");
		String message_format = (String) values.get("message_format");
		String terminator = (String) values.get("terminator");
		String variable_flag = (String) values.get("variable_flag");
		Map data_binding = (Map) values.get("data_binding");
		String expression = (String) values.get("expression");
		// Built from the current epoch milliseconds, as "debug_" followed by that number.
		String debug_id = "debug_" + System.currentTimeMillis();
		RecordSet transfer_model = rs.getMeta().get("iiot_messagetransfer_model");
		// The temporary transfer record uses a fixed ":" key-value separator; getVariables,
		// getReadyDataInfo and transfer are called on it below, and it is deleted after the call.
		RecordSet transferRs = transfer_model.create(new HashMap<String, Object>() {{
			put("bus_id", debug_id);
			put("type", "forward");
			put("message_format", message_format);
			put("terminator", terminator);
			put("variable_flag", variable_flag);
			put("kv_separator", ":");
			put("data_binding", data_binding);
			put("expression", expression);
		}});
		String sendContent = null;
		String readyEntityId = null;
		String readyCustomPropertyId = null;
		String readyCustomPropertyIdType = null;

		if (!StringUtils.isBlank(message_format)) {
			Set<String> variables = (Set<String>) transferRs.call("getVariables");
			// A variable containing "#" means no property is pre-selected here, so one is taken
			// from the entity's property list below.
			if (variables.stream().anyMatch(u -> u.contains("#"))) {
				// 直接走后面硬逻辑
			} else {
				Set<String> pids = TransferHelper.getPidsByVariables(variables);
				if (pids.size() == 0) {
					// 不需要绑定了相关了,直接更新
					sendContent = message_format;
				} else {
					// The entity-id variable is dropped so that only custom property ids remain;
					// the first remaining one, if any, is the property to simulate.
					pids.remove("._entityId");
					// 理论只会有一个或0个属性id
					if (pids.size() > 0) readyCustomPropertyId = pids.iterator().next();

					// 走后面硬逻辑
				}
			}
		}


		long ts = System.currentTimeMillis();
		// use_all_entity is cast to Boolean; when true the model's first entity (page size 1) is
		// used, otherwise the "id" of the first map in thing_entity_ids.
		if ((Boolean) values.get("use_all_entity")) {
			RecordSet entities = rs.getMeta().get("iiot_thing_entity")
					.find(Filter.AND(Filter.equal("model_id", modelId)), 1, 0, "");
			if (entities == null || !entities.any()) {
				result.add(getDebugLog("关联物模型没有任何实体信息，模型id:【" + modelId + "】，调试结束"));
				return result;
			}
			readyEntityId = entities.getId();
		} else {
			if (values.get("thing_entity_ids") == null) {
				result.add(getDebugLog("关联物模型没有任何已选实体信息，模型id:【" + modelId + "】，调试结束"));
				return result;
			}
			readyEntityId = ((Map<String, String>) ((ArrayList) values.get("thing_entity_ids")).get(0)).get("id");
		}
		// Always taken when message_format is blank, since no property was chosen above; only on
		// this path is readyCustomPropertyIdType set, from the same first property row as the id.
		if (StringUtils.isBlank(readyCustomPropertyId)) {
			List<Map<String, Object>> propertyResult = rs.getMeta().get("iiot_thing_property")
					.search(Filter.equal("entity_id", readyEntityId), Arrays.asList("name", "custom_property_id", "data_type"), 1, 0, "");

			if (propertyResult.size() == 0) {
				result.add(getDebugLog("物实体属性列表为空，请检查，实体id:【" + readyEntityId + "】，调试结束"));
				return result;
			}
			readyCustomPropertyId = (String) propertyResult.get(0).get("custom_property_id");
			readyCustomPropertyIdType = (String) propertyResult.get(0).get("data_type");
		}

		Message oriMsg = new Message();
		oriMsg.reporter = "iiot_dataservice";
		oriMsg.ts = ts;
		oriMsg.type = "DataReport";
		oriMsg.data = new Data();
		oriMsg.data.type = "ReportData";
		oriMsg.data.models = new ArrayList<>();
		Entity entity = new Entity();
		entity.id = readyEntityId;
		entity.ps = new HashMap<>();
		// 给入属性信息随机数
		final Map<String, Object> ps;
		{
			ps = new HashMap<>();
			Object randomValue = RandomHelper.getRandomValue(rs, readyEntityId, readyCustomPropertyId);
			ps.put(readyCustomPropertyId, randomValue);
			entity.ps.put(ts, ps);
		}

		oriMsg.data.models.add(entity);
		Map<String, HashMap<String, Map<String, Object>>> originalMsg = new HashMap<>();

		String finalReadyCustomPropertyId = readyCustomPropertyId;
		String propertyName = (String) rs.getMeta().get("iiot_thing_property")
				.call("getNameByCustomPropertyId", modelId, readyCustomPropertyId);
		// Shape is entity id to property id to a field map of value, _propertyName, ts and a null
		// qs, which is what getReadyDataInfo receives.
		originalMsg.put(readyEntityId, new HashMap<String, Map<String, Object>>() {{
			put(finalReadyCustomPropertyId, new HashMap<String, Object>() {{
				put("value", ps.get(finalReadyCustomPropertyId));
				put("_propertyName", propertyName);
				put("ts", System.currentTimeMillis());
				put("qs", null);
			}});
		}});
		if (StringUtils.isBlank(message_format)) { // 没有消息模板
			// Placeholders in order: entity id, timestamp as the ps key, property id, getVal's
			// random value (always written inside quotes), and the report ts.
			String config_message = "{\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"%s\",\"ps\":{\"%s\":{\"%s\":\"%s\"}}}]},\"reporter\":\"iiot_dataservice\",\"ts\":%s,\"type\":\"DataReport\"}";
			long timestamp = System.currentTimeMillis();
			sendContent = String.format(config_message, readyEntityId, timestamp, readyCustomPropertyId, getVal(readyCustomPropertyIdType), timestamp);
		} else {
			// Yields entity id to property id to field map; an empty result aborts the run.
			Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) transferRs.call("getReadyDataInfo", originalMsg);
			if (ObjectUtils.isEmpty(dataMap)) {
				throw new IllegalArgumentException("获取实体工况实时信息数据失败,本次调试失败");
			}

			for (Map.Entry<String, Map<String, Map<String, Object>>> data : dataMap.entrySet()) {
				String entity_id = data.getKey();
				for (Map.Entry<String, Map<String, Object>> property : data.getValue().entrySet()) {
					String property_id = property.getKey();
					List<Map<String, Object>> valueList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property")
							.call("searchRealData", Arrays.asList(entity_id), Arrays.asList(property_id));
					for (Map.Entry<String, Object> entry : property.getValue().entrySet()) {
						String key = entry.getKey();
						Object value = entry.getValue();
						// Only fields left null by getReadyDataInfo are filled: _propertyId gets
						// the property id, value gets the first real-time value from
						// searchRealData or "" if none, others come from originalMsg; a null
						// lookup leaves the field unchanged.
						if (!Objects.isNull(value)) {
							continue;
						}
						if ("_propertyId".equals(key)) {
							value = property_id;
						} else if ("_propertyName".equals(key)) {
							value = originalMsg.get(readyEntityId).get("_propertyName");
						} else if ("value".equals(key)) {
							if (CollectionUtils.isEmpty(valueList)) value = "";
							else value = valueList.get(0).get("value");
						} else {
							value = originalMsg.get(readyEntityId).get(key);
						}
						if (value != null) {
							entry.setValue(value);
						}
					}
				}
			}
			List<String> sendmsgs = (List<String>) transferRs.call("transfer", dataMap);
			if (CollectionUtils.isNotEmpty(sendmsgs)) {
				Map<String, Object> encryptionAlgorithmConfig = MapUtils.getMap(values, "encryption_algorithm_config");
				// With a non-blank type, each PAT_FOR_SM4 match is replaced by the SM4 encryption
				// of its group 1 using mode, padding, key and salt. Other types leave matches
				// unchanged, and a failed encryption is logged and leaves that match as it was.
				if (MapUtils.isNotEmpty(encryptionAlgorithmConfig) && StringUtils.isNotBlank(MapUtils.getString(encryptionAlgorithmConfig, "type"))) {
					List<String> encryptedMessages = new ArrayList<>();
					for (String sendMessage : sendmsgs) {
						Matcher matcher = DataServiceAPIConstant.PAT_FOR_SM4.matcher(sendMessage);
						while (matcher.find()) {
							String type = MapUtils.getString(encryptionAlgorithmConfig, "type");
							if (StringUtils.equalsIgnoreCase(type, "SM4")) {
								try {
									String mode = MapUtils.getString(encryptionAlgorithmConfig, "mode");
									String padding = MapUtils.getString(encryptionAlgorithmConfig, "padding");
									String key = MapUtils.getString(encryptionAlgorithmConfig, "key");
									String salt = MapUtils.getString(encryptionAlgorithmConfig, "salt");
									String encryptedData = Sm4Util.encrypt(mode, padding, key, salt, matcher.group(1));
									sendMessage = sendMessage.replace(matcher.group(0), encryptedData);
								} catch (Exception e) {
									logger.error(String.format("消息【%s】执行SM4加密失败", sendMessage), e);
								}
							}
						}
						encryptedMessages.add(sendMessage);
					}
					sendmsgs = encryptedMessages;
				} else {
					// Without encryption, each marked segment is unwrapped to its group 1 so the
					// plain text is sent.
					List<String> noEncryptedMessages = new ArrayList<>();
					for (String sendMessage : sendmsgs) {
						Matcher matcher = DataServiceAPIConstant.PAT_FOR_SM4.matcher(sendMessage);
						while (matcher.find()) {
							sendMessage = sendMessage.replace(matcher.group(0), matcher.group(1));
						}
						noEncryptedMessages.add(sendMessage);
					}
					sendmsgs = noEncryptedMessages;
				}
			}
			// Only the first rendered message is sent.
			sendContent = sendmsgs.get(0);
		}

		// 调用第三方接口
		Map<String, Object> msgMap = JSONObject.parseObject(sendContent, Map.class);
		// The content is parsed into a map and passed with apiCode to callThird on the third-party
		// API model.
		Object res = rs.getMeta().get(DataServiceAPIConstant.API_INFO_THIRD).call("callThird", apiCode, msgMap);
		String respBody = JSONObject.toJSONString(res);
		result.add(respBody);
		transferRs.delete();
		return result;
	}


	/**
	 * Prefixes msg with local time as yyyy-MM-dd HH:mm:ss and a colon.
	 */
	private String getDebugLog(String msg) {
		// 获取当前日期时间
		LocalDateTime now = LocalDateTime.now();

		// 定义日期时间格式化器，格式为 YYYY-MM-DD HH:MM:SS
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

		// 使用格式化器进行格式化
		String secondString = now.format(formatter);
		return secondString + ":" + msg;
	}

	/**
	 * String gives 6 characters drawn from 62 letters and digits, DateTime the current epoch
	 * millis, the numeric and Boolean types an unbounded Random value; any other type is logged
	 * and yields null.
	 */
	private Object getVal(String type) {
		switch (type) {
			case "String":
				String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
				int length = 6;
				Random random = new Random();
				StringBuilder sb = new StringBuilder(length);
				for (int i = 0; i < length; i++) {
					int index = random.nextInt(characters.length());
					char randomChar = characters.charAt(index);
					sb.append(randomChar);
				}
				return sb.toString();
			case "DateTime":
				return System.currentTimeMillis();
			case "Integer":
				return new Random().nextInt();
			case "Long":
				return new Random().nextLong();
			case "Double":
				return new Random().nextDouble();
			case "Boolean":
				return new Random().nextBoolean();
			default:
				logger.error("未支持的类型：{}", type);
		}
		return null;
	}
}
