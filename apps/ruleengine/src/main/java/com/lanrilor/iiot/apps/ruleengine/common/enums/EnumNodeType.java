/*
 * Maps node-type code strings to enum constants and back. of() looks up a constant by its exact
 * code and falls back to UNKNOWN. toMap() builds a code-to-description map of every type except
 * UNKNOWN, in declaration order.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

public enum EnumNodeType {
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
    FOR_LOOP("node_type_for", "For循环节点"),
    WHILE_LOOP("node_type_while", "While循环节点"),
    ENTITY_TAG("node_type_entity_tag", "实体测点节点"),
    MODEL_SERVICE("node_type_model_service", "模型服务节点"),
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
    IIOT_DATA_FABRIC_MODEL("node_type_iiot_data_fabric_model", "IiotDataFabricModel节点"),
    IIOT_DATA_FABRIC_MODEL_OUT("node_type_iiot_data_fabric_model_out", "IiotDataFabricModelOut节点"),

    AND_GATE("node_type_and_gate", "RuleEngineAndNode节点"),

    OR_GATE("node_type_or_gate", "RuleEngineOrNode节点"),

    SPLIT("node_type_split", "消息拆分节点");

    /**
     * 节点类型编码
     */
    private final String code;
    /**
     * 节点类型描述
     */
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    EnumNodeType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans values() in declaration order using case-sensitive equals and never returns null. For
     * example, of("node_type_split") gives SPLIT, while of("NODE_TYPE_SPLIT") and of(null) both
     * give UNKNOWN. of("UNKNOWN") also returns UNKNOWN because that is its own code.
     */
    public static EnumNodeType of(String code) {
        if (code != null) {
            for (EnumNodeType enumInstance : values()) {
                if (enumInstance.code.equals(code)) {
                    return enumInstance;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Builds a new LinkedHashMap on each call, so entries keep declaration order and the caller
     * may modify the result. UNKNOWN is put in and then removed, and since every code is distinct,
     * the remaining 33 of the 34 constants stay, starting with node_type_inject.
     */
    public static Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (EnumNodeType value : EnumNodeType.values()) {
            map.put(value.getCode(), value.getDesc());
        }
        map.remove(UNKNOWN.getCode());
        return map;
    }
}
