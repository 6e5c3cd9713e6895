/*
 * Carries one rule-engine message: a payload and named props, each stored as a pair of data type
 * and raw value, plus a topic and the runtime context. Values are resolved only when read:
 * parseValue turns reference types into lookups in the context's shared variable storages, follows
 * MSG references back through getValue, and parses JSON into a Map. Dotted keys such as "a.b.c"
 * walk nested prop maps, where getValueFromMap reads and setValueToMap writes, creating missing
 * levels. A context must be set before any global, flow, env or inst value is read, since those
 * branches dereference it.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Message implements Serializable, Cloneable {

    // Data types for payload and prop values. The code is the short text form used to pick a type.
    // The five reference types (global, flow, env, inst, msg) hold a key that parseValue resolves,
    // not the value itself.
    public enum EnumDataType {
        GLOBAL_SHARED_VAR("global", "全局共享变量引用"),
        FLOW_SHARED_VAR("flow", "流程共享变量引用"),
        TEXT("str", "文本"),
        NUMBER("num", "数字"),
        BOOLEAN("bool", "布尔值"),
        JSON("json", "JSON"),
        BINARY("bin", "二进制流"),
        DATE("date", "时间戳"),
        ENV_SHARED_VAR("env", "环境变量引用"),
        MSG("msg", "消息变量引用"),
        INST_SHARED_VAR("inst", "实例共享变量引用");

        private final String code;
        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumDataType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Looks up a type by its exact code and falls back to TEXT for null or unknown input:
         * "num" gives NUMBER, while "Num" or "xyz" give TEXT.
         */
        public static EnumDataType of(String code) {
            if (code != null) {
                for (EnumDataType nStatus : EnumDataType.values()) {
                    if (nStatus.code.equals(code)) {
                        return nStatus;
                    }
                }
            }
            return TEXT;
        }

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Message.class);

    /**
     * 消息ID
     */
    private final String id;
    /**
     * 当前规则引擎ID
     */
    private String ruleEngineId;
    /**
     * Payload消息负载数据类型，默认：字符串
     */
    private EnumDataType payloadDataType;
    /**
     * 消息负载数据，默认：""
     */
    private Object payload;
    /**
     * 消息主题
     */
    private String topic;
    /**
     * 拓展属性
     */
    private Map<String, Tuple<EnumDataType, Object>> props;

    // Source of the shared variable storages and of the flow's tenant id. It is set by the full
    // constructors or by setRuntimeContext, and left null by the no-argument constructor.
    private RuntimeContext context;

    // Starts as an empty text message with no props; the rule engine id and context stay null
    // until set.
    public Message() {
        this.id = IdGenerator.nextId();
        this.payloadDataType = EnumDataType.TEXT;
        this.payload = "";
        this.topic = "";
        this.props = new HashMap<>();
    }

    public Message(String ruleEngineId, EnumDataType payloadDataType, Object payload, RuntimeContext context) {
        this(ruleEngineId, payloadDataType, payload, "", new HashMap<>(), context);
    }

    public Message(String ruleEngineId, EnumDataType payloadDataType, Object payload, String topic, RuntimeContext context) {
        this(ruleEngineId, payloadDataType, payload, topic, new HashMap<>(), context);
    }

    // The props map is copied at its top level, so later puts into the caller's map do not reach
    // this message, but nested maps stay shared. A null map throws NullPointerException in the
    // HashMap copy.
    public Message(String ruleEngineId, EnumDataType payloadDataType, Object payload, String topic, Map<String, Tuple<EnumDataType, Object>> props, RuntimeContext context) {
        this.id = IdGenerator.nextId();
        this.ruleEngineId = ruleEngineId;
        this.payloadDataType = payloadDataType;
        this.payload = payload;
        this.topic = topic;
        this.props = new HashMap<>(props);
        this.context = context;
    }

    public void setRuntimeContext(RuntimeContext context) {
        this.context = context;
    }

    public String getId() {
        return id;
    }

    public String getRuleEngineId() {
        return ruleEngineId;
    }

    public EnumDataType getPayloadDataType() {
        return payloadDataType;
    }

    // Returns the resolved payload, not the stored one: a FLOW_SHARED_VAR payload "a.b" yields the
    // flow storage value under "<ruleEngineId>:a:b".
    public Object getPayload() {
        return parseValue(new Tuple<>(this.payloadDataType, this.payload));
    }

    public String getTopic() {
        return topic;
    }

    /**
     * 获取消息prop拓展属性
     *
     * @param keyWithDot 属性key值含点
     * @return 属性值
     */
    public Object getProp(String keyWithDot) {
        // Resolved through getValueFromMap, so a missing path gives null and a reference-typed
        // prop is looked up in storage.
        return this.getValueFromMap(this.props, keyWithDot);
    }

    // Returns the live map, so changes made through it alter this message.
    public Map<String, Tuple<EnumDataType, Object>> getProps() {
        return props;
    }

    public void setRuleEngineId(String ruleEngineId) {
        this.ruleEngineId = ruleEngineId;
    }

    // Stores the raw value; conversion or lookup happens only on read, so a reference key can
    // point at a storage entry written later.
    public void setPayload(EnumDataType payloadDataType, Object payload) {
        this.payloadDataType = payloadDataType;
        this.payload = payload;
    }

    public void setGlobalVarPayload(Object payload) {
        setPayload(EnumDataType.GLOBAL_SHARED_VAR, payload);
    }

    public void setFlowVarPayload(Object payload) {
        setPayload(EnumDataType.FLOW_SHARED_VAR, payload);
    }

    public void setTextPayload(Object payload) {
        setPayload(EnumDataType.TEXT, payload);
    }

    public void setNumberVarPayload(Object payload) {
        setPayload(EnumDataType.NUMBER, payload);
    }

    public void setBooleanPayload(Object payload) {
        setPayload(EnumDataType.BOOLEAN, payload);
    }

    public void setJsonPayload(Object payload) {
        setPayload(EnumDataType.JSON, payload);
    }

    public void setBinaryPayload(Object payload) {
        setPayload(EnumDataType.BINARY, payload);
    }

    public void setDatePayload(Object payload) {
        setPayload(EnumDataType.DATE, payload);
    }

    public void setEnvVarPayload(Object payload) {
        setPayload(EnumDataType.ENV_SHARED_VAR, payload);
    }

    public void setInstVarPayload(Object payload) {
        setPayload(EnumDataType.INST_SHARED_VAR, payload);
    }

    public void setMsgPayload(Object payload) {
        setPayload(EnumDataType.MSG, payload);
    }

    public void setPayloadDataType(EnumDataType payloadDataType) {
        this.payloadDataType = payloadDataType;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * 设置消息prop拓展属性
     *
     * @param keyWithDot     属性key值含点
     * @param valueDataType  值类型
     * @param value          值
     */
    public void setProp(String keyWithDot, EnumDataType valueDataType, Object value) {
        // Missing intermediate levels are created as JSON maps by setValueToMap.
        setValueToMap(this.props, keyWithDot, new Tuple<>(valueDataType, value));
    }

    public void setGlobalVarProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.GLOBAL_SHARED_VAR, value);
    }

    public void setFlowVarProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.FLOW_SHARED_VAR, value);
    }

    public void setTextProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.TEXT, value);
    }

    public void setNumberVarProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.NUMBER, value);
    }

    public void setBooleanProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.BOOLEAN, value);
    }

    public void setJsonProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.JSON, value);
    }

    public void setBinaryProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.BINARY, value);
    }

    public void setDateProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.DATE, value);
    }

    public void setEnvVarProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.ENV_SHARED_VAR, value);
    }

    public void setMsgProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.MSG, value);
    }

    public void setInstVarProp(String keyWithDot, Object value) {
        setProp(keyWithDot, EnumDataType.INST_SHARED_VAR, value);
    }

    // Copies the given map's top level, so the caller's map object is not kept.
    public void setProps(Map<String, Tuple<EnumDataType, Object>> props) {
        this.props = new HashMap<>(props);
    }

    @Override
    public String toString() {
        // Renders the message as tab-indented JSON-like text with CRLF line ends. Reference
        // payloads are resolved against the context at call time.
        StringBuilder sb = new StringBuilder();
        sb.append("{").append("\r\n");
        sb.append("\t\"id\": \"").append(id).append("\",\r\n");
        sb.append("\t\"ruleEngineId\": \"").append(ruleEngineId).append("\",\r\n");
        sb.append("\t\"payloadDataType\": \"").append(payloadDataType.getCode()).append("\",\r\n");
        sb.append("\t\"payload\": ");
        switch (payloadDataType) {
            case GLOBAL_SHARED_VAR: {
                // Dots become colons in storage keys, so payload "a.b" is read as "a:b". The flow,
                // env and inst cases below add their own prefixes in front.
                String newGlobalKey = payload.toString().replace(".", ":");
                sb.append("\"").append(context.getSharedVarStorageManager().getGlobalSharedVarStorage().get(newGlobalKey)).append("\",\r\n");
                break;
            }
            case FLOW_SHARED_VAR: {
                // Flow keys are prefixed with the rule engine id, and env keys with the tenant id
                // of the context's flow.
                String newFlowKey = ruleEngineId + ":" + payload.toString().replace(".", ":");
                sb.append("\"").append(context.getSharedVarStorageManager().getFlowSharedVarStorage().get(newFlowKey)).append("\",\r\n");
                break;
            }
            case ENV_SHARED_VAR: {
                String tenantId = context.getFlow().getTenantId();
                String newEnvKey = tenantId + ":" + payload.toString().replace(".", ":");
                sb.append("\"").append(context.getSharedVarStorageManager().getEnvSharedVarStorage().get(newEnvKey)).append("\",\r\n");
                break;
            }
            case INST_SHARED_VAR: {
                // The execution instance id comes from the "id" entry of the "__instance" prop,
                // giving keys like "<ruleEngineId>:<instanceId>:a:b".
                Map<String, Object> exeInstanceMap = (Map<String, Object>) getProp("__instance");
                String exeInstanceId = MapUtils.getString(exeInstanceMap, "id");
                String newInstKey = ruleEngineId + ":" + exeInstanceId + ":" + payload.toString().replace(".", ":");
                sb.append("\"").append(context.getSharedVarStorageManager().getInstSharedVarStorage().get(newInstKey)).append("\",\r\n");
                break;
            }
            case MSG: {
                if (payload != null) {
                    // A MSG payload names another path in this message; getValue resolves that
                    // path and the result is written unquoted.
                    sb.append(getValue(payload.toString())).append(",\r\n");
                } else {
                    sb.append("\"\",\r\n");
                }
                break;
            }
            case JSON:
            case BINARY:
            case DATE: {
                if (payload != null) {
                    sb.append(payload).append(",\r\n");
                } else {
                    sb.append("\"\",\r\n");
                }
                break;
            }
            case TEXT: {
                if (payload != null) {
                    sb.append("\"").append(payload).append("\",\r\n");
                } else {
                    sb.append("\"\",\r\n");
                }
                break;
            }
            case NUMBER: {
                if (payload != null) {
                    try {
                        // Numbers are re-parsed as double, so "5" prints as 5.0. Text that fails
                        // to parse is written quoted, and a null payload prints as 0.
                        sb.append(Double.parseDouble(payload.toString())).append(",\r\n");
                    } catch (Exception e) {
                        sb.append("\"").append(payload.toString()).append("\",\r\n");
                    }
                } else {
                    sb.append("0,\r\n");
                }
                break;
            }
            case BOOLEAN: {
                sb.append(payload).append(",\r\n");
                break;
            }
        }
        sb.append("\t\"topic\": \"").append(topic).append("\",\r\n");
        sb.append("\t\"props\": {\r\n");
        // Each prop is resolved and then quoted whatever its type, so a JSON prop shows as its
        // Map's text inside quotes.
        for (Map.Entry<String, Tuple<EnumDataType, Object>> entry : props.entrySet()) {
            sb.append("\t\t\"").append(entry.getKey()).append("\": \"").append(parseValue(entry.getValue())).append("\",\r\n");
        }
        // Removes the last entry's trailing comma and line break. This is skipped when there are
        // no props, since no entry was written.
        if (props.size() > 0) {
            sb.setLength(sb.length() - ",\r\n".length());
            sb.append("\r\n");
        }
        sb.append("\t}\r\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * 获取某个Key的值，包含全局共享变量、流程共享变量、节点属性、消息对象msg
     *
     * @param keyWithDot key值含点
     */
    public Object getValue(String keyWithDot) {
        // Keys containing "payload" resolve against the payload, "topic" returns the topic as
        // stored, and any other key is a prop path.
        if (keyWithDot.contains("payload")) {
            Object payloadValue = parseValue(new Tuple<>(this.payloadDataType, this.payload));
            if (keyWithDot.equals("payload")) {
                return payloadValue;
            }
            // Wrapping the resolved payload under "payload" lets a path such as "payload.a.b" walk
            // into a Map payload by the same dotted rules as props.
            Map<String, Object> simpleMap = new HashMap<>();
            simpleMap.put("payload", payloadValue);
            return getValueFromSimpleMap(simpleMap, keyWithDot);
        } else if (keyWithDot.equals("topic")) {
            return topic;
        }
        return getValueFromMap(getProps(), keyWithDot);
    }

    public String getTenantId() {
        // Null-safe tenant lookup. The ENV_SHARED_VAR branches, by contrast, need both a context
        // and a flow.
        if (this.context != null && this.context.getFlow() != null) {
            return this.context.getFlow().getTenantId();
        }
        return null;
    }

    /**
     * 获取Map类型Value
     */
    private Object getValueFromMap(Map<String, Tuple<EnumDataType, Object>> targetMap, String keyWithDot) {
        // Walks the dotted path through prop tuples and resolves the last one with parseValue. An
        // empty map or a blank key gives null.
        if (MapUtils.isEmpty(targetMap) || StringUtils.isBlank(keyWithDot)) {
            return null;
        }
        String[] keys = keyWithDot.split("\\.");
        Map<String, Tuple<EnumDataType, Object>> currentValue = targetMap;
        for (int i = 0; i < keys.length; i++) {
            String currentKey = keys[i].trim();
            // Segments are trimmed, and an empty segment, as in "a..b", throws instead of
            // returning null.
            if (StringUtils.isBlank(currentKey)) {
                throw new RuleEngineException("参数【keyWithDot】各级key需非空字符串");
            }
            Tuple<EnumDataType, Object> value = currentValue.get(currentKey);
            // Example: with props {"a": (JSON, {"b": (NUMBER, 5)})}, the key "a.b" returns 5. An
            // intermediate level is entered only when its raw value is a Map, so a JSON prop held
            // as a String is not walked and gives null.
            if (i == keys.length - 1) {
                if (value != null) {
                    return parseValue(value);
                }
            }
            if (value == null || !(value.getItem2() instanceof Map)) {
                return null;
            }
            currentValue = (Map<String, Tuple<EnumDataType, Object>>) value.getItem2();
        }
        return null;
    }

    /**
     * 适用于payload类型匹配message对象，与getValueFromMap区别在于getValueFromMap用于props属性，props存在类型值存在元组
     */
    private Object getValueFromSimpleMap(Map<String, Object> targetMap, String keyWithDot) {
        // Same walk over plain values: nothing is resolved, and a Map found at the end is returned
        // as it is.
        if (MapUtils.isEmpty(targetMap) || StringUtils.isBlank(keyWithDot)) {
            return null;
        }
        String[] keys = keyWithDot.split("\\.");
        Map<String, Object> currentValue = targetMap;
        for (int i = 0; i < keys.length; i++) {
            String currentKey = keys[i].trim();
            if (StringUtils.isBlank(currentKey)) {
                throw new RuleEngineException("参数【keyWithDot】各级key需非空字符串");
            }
            Object value = currentValue.get(currentKey);
            if (i == keys.length - 1) {
                if (value != null) {
                    return value;
                }
            }
            if (!(value instanceof Map)) {
                return null;
            }
            currentValue = (Map<String, Object>) value;
        }
        return null;
    }

    /**
     * 设置key值对应的value，针对key值不含标识符
     */
    public void setValue(String keyWithDot, Tuple<EnumDataType, Object> valueWithTuple) {
        // Writes by the same key scheme that getValue reads, except that only the exact key
        // "payload" sets the payload; "payload.x" is written as a prop path.
        if (keyWithDot.equals("payload")) {
            this.payloadDataType = valueWithTuple.getItem1();
            this.payload = valueWithTuple.getItem2();
        } else if (keyWithDot.equals("topic")) {
            // Only the tuple's value is used for the topic, turned into a string; the data type is
            // dropped.
            this.topic = valueWithTuple.getItem2() != null ? valueWithTuple.getItem2().toString() : null;
        } else {
            setValueToMap(getProps(), keyWithDot, valueWithTuple);
        }
    }

    /**
     * 向Map写入数据
     *
     * @param targetMap   写入目标Map
     * @param keyWithDot  键名含点
     * @param valueWithTuple 写入值
     */
    public void setValueToMap(Map<String, Tuple<EnumDataType, Object>> targetMap, String keyWithDot, Tuple<EnumDataType, Object> valueWithTuple) {
        // Creates every missing level on the way. Writing "a.b.c" into empty props stores a as
        // JSON with a new map, b likewise inside it, and c as the given tuple.
        if (targetMap == null) {
            throw new RuleEngineException("参数【targetMap】需非空");
        }
        if (StringUtils.isBlank(keyWithDot)) {
            throw new RuleEngineException("参数【keyWithDot】需非空");
        }
        Map<String, Tuple<EnumDataType, Object>> currentMap = targetMap;
        String[] keys = keyWithDot.split("\\.");
        for (int i = 0; i < keys.length; i++) {
            // Segments are used untrimmed here, so " a" and "a" are different keys.
            String key = keys[i];
            Tuple<EnumDataType, Object> tupleValue = currentMap.get(key);
            boolean isLast = i == keys.length - 1;
            // 最后一级，直接赋值
            if (isLast) {
                // A fresh tuple is stored, so the caller's tuple object is not kept. An existing
                // entry of any type is replaced.
                currentMap.put(key, new Tuple<>(valueWithTuple.getItem1(), valueWithTuple.getItem2()));
                return;
            }
            // 中间级：若当前路径不存在，自动创建新的子 Map
            if (tupleValue == null) {
                Map<String, Tuple<EnumDataType, Object>> newSubMap = new HashMap<>();
                currentMap.put(key, new Tuple<>(EnumDataType.JSON, newSubMap));
                tupleValue = currentMap.get(key);
            }
            // 获取当前值（应为 Map）
            Object nextValue = tupleValue.getItem2();
            // An existing level that holds something other than a Map stops the write with an
            // exception. For example, if "a" is TEXT "x", writing "a.b" fails and nothing is
            // changed.
            if (!(nextValue instanceof Map)) {
                throw new RuleEngineException(String.format("路径【%s】值【%s】非 JSON 类型，写入子字段失败", key, nextValue));
            }
            currentMap = (Map<String, Tuple<EnumDataType, Object>>) nextValue;
        }
    }

    /**
     * 解析值
     */
    private Object parseValue(Tuple<EnumDataType, Object> valueWithDataType) {
        // Turns a type and raw value into the value that readers see. Each branch handles one data
        // type, and the result is null when a storage has no entry.
        Object returnValue = null;
        switch (valueWithDataType.getItem1()) {
            case GLOBAL_SHARED_VAR: {
                String newGlobalKey = valueWithDataType.getItem2().toString().replace(".", ":");
                returnValue = context.getSharedVarStorageManager().getGlobalSharedVarStorage().get(newGlobalKey);
                break;
            }
            case FLOW_SHARED_VAR: {
                String newFlowKey = ruleEngineId + ":" + valueWithDataType.getItem2().toString().replace(".", ":");
                returnValue = context.getSharedVarStorageManager().getFlowSharedVarStorage().get(newFlowKey);
                break;
            }
            case ENV_SHARED_VAR: {
                String tenantId = context.getFlow().getTenantId();
                String newEnvKey = tenantId + ":" + valueWithDataType.getItem2().toString().replace(".", ":");
                returnValue = context.getSharedVarStorageManager().getEnvSharedVarStorage().get(newEnvKey);
                break;
            }
            case INST_SHARED_VAR: {
                Map<String, Object> exeInstanceMap = (Map<String, Object>) getProp("__instance");
                String exeInstanceId = MapUtils.getString(exeInstanceMap, "id");
                String newInstKey = ruleEngineId + ":" + exeInstanceId + ":" + valueWithDataType.getItem2().toString().replace(".", ":");
                returnValue = context.getSharedVarStorageManager().getInstSharedVarStorage().get(newInstKey);
                break;
            }
            case MSG: {
                // An empty reference, such as null or "", resolves to null. Otherwise the key is
                // read through getValue, which in turn resolves whatever type is stored there.
                if (ObjectUtil.isNotEmpty(valueWithDataType.getItem2())) {
                    String keyWithDot = valueWithDataType.getItem2().toString();
                    returnValue = getValue(keyWithDot);
                }
                break;
            }
            case JSON: {
                String jsonStr = null;
                Object valueObj = valueWithDataType.getItem2();
                // Strings are parsed as JSON text. Maps are first written to JSON text and parsed
                // back, so the result is a new Map of plain values built by the shared
                // ObjectMapper.
                if (valueObj instanceof String) {
                    jsonStr = valueObj.toString();
                } else if (valueObj instanceof Map) {
                    jsonStr = JSON.toJSONString(valueObj);
                }
                if (jsonStr != null) {
                    try{
                        returnValue = RuleEngineConstant.OBJECT_MAPPER.readValue(jsonStr, new TypeReference<Map<String, Object>>() {
                        });
                    }catch (Exception e){
                        // A value that does not parse as a JSON object is logged and replaced by
                        // an empty Map, so readers never see the exception.
                        LOGGER.error("解析JSON类型值失败，值：{}", jsonStr, e);
                        returnValue = new HashMap<>();
                    }
                }else {
                    // Any other object, such as a List, is returned unconverted.
                    returnValue = valueObj;
                }
                break;
            }
            case BINARY:
            case DATE:
            case TEXT:
            case NUMBER:
            case BOOLEAN: {
                // These types are returned exactly as stored; no conversion to number, boolean or
                // date is done.
                returnValue = valueWithDataType.getItem2();
                break;
            }
        }
        return returnValue;
    }

    @Override
    public Message clone() {
        try {
            // super.clone copies every field, including the final id, so the clone keeps this
            // message's id. The setters below then reassign the same values.
            Message newMessage = (Message) super.clone();
            newMessage.setRuleEngineId(this.ruleEngineId);
            newMessage.setPayload(this.payloadDataType, this.payload);
            newMessage.setTopic(this.topic);
            newMessage.setRuntimeContext(this.context);
            if (props != null) {
                // The props map is copied at its top level twice, here and in setProps, so adding
                // or removing props on the clone leaves this message alone. Nested maps and tuple
                // objects stay shared.
                newMessage.setProps(new HashMap<>(props));
            }
            return newMessage;
        } catch (Exception e) {
            // Any failure is rethrown as the module's CloneNotSupportedException, which clone does
            // not declare.
            throw new com.lanrilor.iiot.apps.ruleengine.common.exception.CloneNotSupportedException("克隆【Message】实例发生异常", e);
        }
    }

}
