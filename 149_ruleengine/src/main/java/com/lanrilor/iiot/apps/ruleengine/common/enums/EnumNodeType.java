/*
 * Maps each rule-engine node kind to a string code and a display label. `of` turns a stored code
 * back into a constant, and `toMap` builds an ordered code-to-label map for listings. Both methods
 * scan `values()` linearly. Both treat UNKNOWN as the fallback that is never listed.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <h1>EnumNodeType</h1>
 * 规则引擎支持的节点类型枚举值
 */
public enum EnumNodeType {
	/**
	 * The code "UNKNOWN" is what `of` falls back to for null or unmatched input, and it is the key
	 * that `toMap` removes.
	 */
	UNKNOWN("UNKNOWN", "未知"),
	INJECT("node_type_inject", "注入节点"),
	DEBUG("node_type_debug", "调试节点"),
	COMPLETE("node_type_complete", "消息处理完成监听节点"),
	CATCH("node_type_catch", "异常捕获节点"),
	STATUS("node_type_status", "状态监听节点"),
	FUNCTION("node_type_function", "函数节点"),
	SWITCH("node_type_switch", "路由节点"),
	CHANGE("node_type_change", "值处理节点"),
	RANGE("node_type_range", "值映射节点"),
	TEMPLATE("node_type_template", "消息模板节点"),
	DELAY("node_type_delay", "延迟节点"),
	TRIGGER("node_type_trigger", "触发节点"),
	EXEC("node_type_exec", "命令执行节点"),
	FILTER("node_type_filter", "过滤节点"),
	MQTT_IN("node_type_mqtt_in", "MqttIn节点"),
	MQTT_OUT("node_type_mqtt_out", "MqttOut节点"),
	HTTP_IN("node_type_http_in", "HttpIn节点"),
	HTTP_RESPONSE("node_type_http_response", "HttpResponse节点"),
	HTTP_REQUEST("node_type_http_request", "HttpRequest节点"),
	WEBSOCKET_IN("node_type_websocket_in", "WebSocketIn节点"),
	WEBSOCKET_OUT("node_type_websocket_out", "WebSocketOut节点"),
	RABBITMQ_IN("node_type_rabbitmq_in", "RabbitmqIn节点"),
	RABBITMQ_OUT("node_type_rabbitmq_out", "RabbitmqOut节点"),
	IIOT_STREAM_IN("node_type_iiot_stream_in", "IiotStreamIn节点"),
	IIOT_DATA_FABRIC_MODEL_OUT("node_type_iiot_data_fabric_model_out", "IiotDataFabricModelOut节点"),
	;
	private final String code;
	private final String desc;


	public String getCode() {
		return this.code;
	}

	public String getDesc() {
		return this.desc;
	}

	EnumNodeType(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	/**
	 * Matches by exact, case-sensitive `equals` over `values()` in declaration order. For example,
	 * "node_type_delay" yields DELAY, while "NODE_TYPE_DELAY", null or an empty string all yield
	 * UNKNOWN rather than null or an exception.
	 */
	public static EnumNodeType of(String code) {
		if (code != null) {
			for (EnumNodeType enumInstance : values()) {
				if (enumInstance.code.equals(code)) {
					return enumInstance;
				}
			}
		}
		return EnumNodeType.UNKNOWN;
	}

	/**
	 * 转Map类型，不包含未知类型
	 */
	public static Map<String, String> toMap() {
		// `LinkedHashMap` keeps declaration order, so after the removal INJECT comes first and
		// IIOT_DATA_FABRIC_MODEL_OUT last. A new map is built on each call.
		Map<String, String> map = new LinkedHashMap<>();
		for (EnumNodeType value : values()) {
			map.put(value.getCode(), value.getDesc());
		}
		// 去除未知类型
		map.remove(UNKNOWN.getCode());
		return map;
	}
}
