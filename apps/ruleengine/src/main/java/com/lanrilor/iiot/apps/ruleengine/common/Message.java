package com.lanrilor.iiot.apps.ruleengine.common;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHashFieldDataType;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.utils.ValueParseUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎中，上下流动的消息体
 *
 **/
public class Message implements Serializable, Cloneable {

    /**
     * 数据类型枚举
     */
    public enum EnumDataType {
        /**
         * 全局变量引用
         */
        GLOBAL_SHARED_VAR("global", "全局共享变量引用"),
        /**
         * 流程变量引用
         */
        FLOW_SHARED_VAR("flow", "流程共享变量引用"),
        /**
         * 文本
         */
        TEXT("str", "文本"),
        /**
         * 数字
         */
        NUMBER("num", "数字"),
        /**
         * 布尔值
         */
        BOOLEAN("bool", "布尔值"),
        /**
         * JSON
         */
        JSON("json", "JSON"),
        /**
         * 二进制流
         */
        BINARY("bin", "二进制流"),
        /**
         * 时间戳
         */
        DATE("date", "时间戳"),
        /**
         * 引用环境中的数据
         */
        ENV_SHARED_VAR("env", "环境变量引用"),
        /**
         * 存放在msg消息体中的变量引用
         */
        MSG("msg", "消息变量引用"),
        /**
         * 实例变量引用
         */
        INST_SHARED_VAR("inst", "实例共享变量引用");


        private final String code;
        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        private EnumDataType(final String code, final String desc) {
            this.code = code;
            this.desc = desc;
        }

        public static EnumDataType of(final String code) {
            if (code != null) {
                for (final EnumDataType nStatus : values()) {
                    // Codes must stay unique, because the first match wins.
                    if (nStatus.code.equalsIgnoreCase(code)) {
                        return nStatus;
                    }
                }
            }
            // Unknown or null codes fall back to TEXT rather than failing. The match ignores case,
            // so "NUM" resolves to NUMBER.
            return TEXT;
        }

    }


    /**
     * 日志logger对象
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Message.class);

    /**
     * 消息体id
     */
    private final String id;
    /**
     * 归属的规则引擎id
     */
    private String ruleEngineId;
    /**
     * 归属的规则引擎执行实例id(一个消息的流转是在一次独立执行实例中)
     */
    private String ruleEngineExeInstanceId;
    /**
     * 消息数据类型
     */
    private EnumDataType payloadDataType;
    /**
     * 消息负载
     */
    private Object payload;
    /**
     * 消息话题
     */
    private String topic;
    /**
     * 属性值
     */
    private Map<String, Object> props;

    /**
     * 规则引擎运行上下文
     */
    private RuntimeContext context;


    /**
     * constructor.
     */
    public Message() {
        // Each message gets a fresh id. The defaults mean that payload, topic and props are never
        // null for a new instance.
        this.id = IdGenerator.nextId();
        this.payloadDataType = EnumDataType.TEXT;
        this.payload = "";
        this.topic = "";
        this.props = new HashMap<>();
    }

    /**
     * constructor.
     *
     * @param ruleEngineId    ruleEngineId
     * @param payloadDataType payloadDataType
     * @param payload         payload
     * @param context         context
     */
    public Message(String ruleEngineId, EnumDataType payloadDataType, Object payload, RuntimeContext context) {
        this(ruleEngineId, payloadDataType, payload, "", new HashMap(), context);
    }

    /**
     * constructor.
     *
     * @param ruleEngineId    ruleEngineId
     * @param payloadDataType payloadDataType
     * @param payload         payload
     * @param topic           topic
     * @param context         context
     */
    public Message(String ruleEngineId, EnumDataType payloadDataType, Object payload, String topic, RuntimeContext context) {
        this(ruleEngineId, payloadDataType, payload, topic, new HashMap(), context);
    }

    /**
     * constructor.
     *
     * @param ruleEngineId    ruleEngineId
     * @param payloadDataType payloadDataType
     * @param payload         payload
     * @param topic           topic
     * @param props           props
     * @param context         context
     */
    public Message(String ruleEngineId, EnumDataType payloadDataType, Object payload, String topic, Map<String, Object> props, RuntimeContext context) {
        this.id = IdGenerator.nextId();
        this.ruleEngineId = ruleEngineId;
        this.payloadDataType = payloadDataType;
        this.payload = payload;
        this.topic = topic;
        // The props map is copied, so later changes to the caller's map do not affect this
        // message. A null props argument throws.
        this.props = new HashMap<>(props);
        this.context = context;
    }


    /**
     * set runtime context.
     *
     * @param context context
     */
    public void setRuntimeContext(RuntimeContext context) {
        this.context = context;
    }

    public String getId() {
        return id;
    }

    public String getRuleEngineId() {
        return ruleEngineId;
    }

    public String getRuleEngineExeInstanceId() {
        return ruleEngineExeInstanceId;
    }


    public EnumDataType getPayloadDataType() {
        return payloadDataType;
    }

    public Object getPayload() {
        // Reference types such as GLOBAL_SHARED_VAR are resolved on every call, so the stored
        // payload is a key and not the value.
        return parseValue(new Tuple<>(payloadDataType, payload));
    }

    public String getTopic() {
        return topic;
    }

    public void set (String keyWithDot,Object value) {
       // The type is inferred from the value, so a String is always stored as text; use setValue
       // with an explicit type to have a shared-variable key or a JSON string resolved.
       this.setValue(keyWithDot,this.parseValueType(value),value);
    }

    public Object get(String keyWithDot) {
        return this.getValue(keyWithDot);
    }

    /**
     * 设置Prop
     *
     * @param keyWithDot 属性路径，支持Map递归
     * @param value      属性
     */
    public void setProp(String keyWithDot, Object value) {
        // Unlike set(), the type comes from ValueParseUtils and is mapped by code into
        // EnumDataType, so both enums must share codes.
        EnumHashFieldDataType fieldDataType = ValueParseUtils.parseValueTypeFromObjValue(value);
        this.setValueToMap(this.props, keyWithDot, EnumDataType.of(fieldDataType.getCode()), value);
    }

    /**
     * 按指定数据类型设置prop
     */
    public void setPropWithType (String keyWithDot, EnumDataType valueDataType, Object value) {
        this.setValueToMap(this.props, keyWithDot, valueDataType, value);
    }

    /**
     * get prop value by key, which could include dot like msg.xxx.xxx.
     *
     * @param keyWithDot keyWithDot
     * @return result
     */
    public Object getProp(String keyWithDot) {
        // Values written by setProp come back decoded from their {type, data} wrapper.
        return getValueFromMap(props, keyWithDot);
    }


    public Map<String, Object> getProps() {
        // This returns the live map; changes to it alter the message.
        return props;
    }

    public void setRuleEngineId(String ruleEngineId) {
        this.ruleEngineId = ruleEngineId;
    }

    public void setRuleEngineExeInstanceId(String ruleEngineExeInstanceId) {
        this.ruleEngineExeInstanceId = ruleEngineExeInstanceId;
    }

    public void setPayload(EnumDataType payloadDataType, Object payload) {
        this.payloadDataType = payloadDataType;
        this.payload = payload;
    }

    public void setGlobalVarPayload(Object payload) {
        this.setPayload(EnumDataType.GLOBAL_SHARED_VAR, payload);
    }

    public void setFlowVarPayload(Object payload) {
        this.setPayload(EnumDataType.FLOW_SHARED_VAR, payload);
    }

    public void setTextPayload(Object payload) {
        this.setPayload(EnumDataType.TEXT, payload);
    }

    public void setNumberVarPayload(Object payload) {
        this.setPayload(EnumDataType.NUMBER, payload);
    }

    public void setBooleanPayload(Object payload) {
        this.setPayload(EnumDataType.BOOLEAN, payload);
    }

    public void setJsonPayload(Object payload) {
        this.setPayload(EnumDataType.JSON, payload);
    }

    public void setBinaryPayload(Object payload) {
        this.setPayload(EnumDataType.BINARY, payload);
    }

    public void setDatePayload(Object payload) {
        this.setPayload(EnumDataType.DATE, payload);
    }

    public void setEnvVarPayload(Object payload) {
        this.setPayload(EnumDataType.ENV_SHARED_VAR, payload);
    }

    public void setInstVarPayload(Object payload) {
        this.setPayload(EnumDataType.INST_SHARED_VAR, payload);
    }

    public void setMsgPayload(Object payload) {
        this.setPayload(EnumDataType.MSG, payload);
    }


    public void setPayloadDataType(EnumDataType payloadDataType) {
        this.payloadDataType = payloadDataType;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }


    public void setProp(String keyWithDot, EnumDataType valueDataType, Object value) {
        setValueToMap(props, keyWithDot, valueDataType, value);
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

    public void setProps(Map<String, Object> props) {
        // The argument is copied; passing null throws.
        this.props = new HashMap<>(props);
    }


    /**
     * get the value from message by key, note that payload could be also included in key, such as
     * msg.pressure, msg.payload, msg.payload.temper.fahrenheit.
     *
     * @param keyWithDot keyWithDot
     * @return result
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object getValue(String keyWithDot) {
        // The keys "payload" and "msg.payload", and paths below them, are routed to the payload.
        // The text after the first "payload." is used as the inner path, so "msg.payload.a.b"
        // looks up "a.b".
        if (isPayloadKey(keyWithDot)) {
            Object payloadValue = parseValue(new Tuple<>(payloadDataType, payload));
            if (keyWithDot.equals("payload") || keyWithDot.equals("msg.payload")) {
                return payloadValue;
            } else if (payloadValue instanceof Map) {
                String newKey = keyWithDot.substring(keyWithDot.indexOf("payload.") + "payload.".length());
                return getValueFromMap((Map) payloadValue, newKey);
            } else {
                return null;
            }
        } else if (keyWithDot.equals("topic")) {
            return topic;
        } else {
            return getValueFromMap(getProps(), keyWithDot);
        }
    }

    private static boolean isPayloadKey(String keyWithDot) {
        return keyWithDot.equals("payload") || keyWithDot.equals("msg.payload")
                || keyWithDot.startsWith("payload.") || keyWithDot.startsWith("msg.payload.");
    }

    public String getTenantId() {
        if (this.context != null && this.context.getFlow() != null) {
            return context.getFlow().getTenantId();
        }
        return null;
    }

    /**
     * get the value of key (maybe with dot like xx.xx.xx) from targetMap. Note that the key of
     * targetMap only includes attr or prop.
     *
     * @param targetMap  targetMap
     * @param keyWithDot keyWithDot
     * @return result
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object getValueFromMap(Map<String, Object> targetMap, String keyWithDot) {
        // An empty map or a blank key yields null without logging.
        if (MapUtils.isEmpty(targetMap) || StringUtils.isBlank(keyWithDot)) {
            return null;
        }

        Map<String, Object> currentMap = targetMap;
        // Keys are split on dots, so "a.b.c" descends three levels. Each segment is trimmed, and
        // an empty segment such as "a..b" aborts with null.
        String[] keys = keyWithDot.split("\\.");
        for (int i = 0; i < keys.length; i++) {
            String currentKey = keys[i].trim();
            if (StringUtils.isBlank(currentKey)) {
                LOGGER.error("规则引擎服务-->字典【{}】获取键【{}】的值存在空键", targetMap, keyWithDot);
                return null;
            }

            Object value = currentMap.get(currentKey);
            // Typed decoding happens only at the last segment.
            if (i == keys.length - 1 && value != null) {
                //判断是否是按照指定类型存储的数据
                if (value instanceof Map) {
                    Map mapValue = (Map) value;
                    String type = MapUtils.getString(mapValue, "type");
                    Object data = MapUtils.getObject(mapValue, "data");
                    if (StringUtils.isNotBlank(type)) {
                        // A leaf stored as a map with a non-blank "type" is treated as a typed
                        // entry: for example {type:"num", data:5} is decoded as NUMBER 5 instead
                        // of being returned as the raw map.
                        return parseValue(new Tuple<>(EnumDataType.of(type), data));
                    }
                }
                // A leaf without a type tag is returned as TEXT, which means the value itself,
                // whatever its runtime class.
                return parseValue(new Tuple<>(EnumDataType.TEXT, value));
            }

            if (!(value instanceof Map)) {
                return null;
            }
            currentMap = (Map<String, Object>) value;

            //判断是否是按照指定类型存储的数据
            Object currentDataValue = currentMap.get("data");
            if (currentDataValue instanceof Map && StringUtils.isNotBlank(MapUtils.getString(currentMap, "type"))) {
                currentMap = (Map) currentDataValue;
            }
        }
        return null;
    }


    /**
     * set the message`s attr or prop value by keyWithDot. Note that the key of dataMap only
     * includes attr or prop.
     *
     * @param keyWithDot keyWithDot
     * @param value      value
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setValue(String keyWithDot, EnumDataType valueDataType, Object value) {
        if (isPayloadKey(keyWithDot)) {
            if (keyWithDot.equals("payload") || keyWithDot.equals("msg.payload")) {
                this.payloadDataType = valueDataType;
                this.payload = value;
            } else if (this.payloadDataType.equals(EnumDataType.JSON)) {
                String newKey = keyWithDot.substring(keyWithDot.indexOf("payload.") + "payload.".length());
                // This casts the raw payload field, so a JSON payload still held as a String is
                // parsed and kept as a Map first.
                if (this.payload instanceof String) {
                    this.payload = parseValue(new Tuple<>(payloadDataType, payload));
                }
                Map<String, Object> payloadMap = (Map<String, Object>) this.payload;
                setValueToMap(payloadMap, newKey, valueDataType, value);
            }
        } else if (keyWithDot.equals("topic")) {
            // The topic is stored as a string; a null value becomes "null".
            this.topic = String.valueOf(value);
        } else {
            setValueToMap(getProps(), keyWithDot, valueDataType, value);
        }

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setValueToMap(Map<String, Object> targetMap, String keyWithDot, EnumDataType valueDataType, Object value) {
        if (targetMap == null) {
            throw new RuleEngineException("参数【targetMap】需非空");
        }
        if (StringUtils.isBlank(keyWithDot)) {
            throw new RuleEngineException("参数【keyWithDot】需非空");
        }
        Map<String, Object> currentMap = targetMap;
        String[] keys = keyWithDot.split("\\.");
        for (int i = 0; i < keys.length; i++) {
            String currentKey = keys[i].trim();
            if (StringUtils.isBlank(currentKey)) {
                LOGGER.error("规则引擎服务-->字典【{}】设置键【{}】数据类型是【{}】的值【{}】存在空键", targetMap, keyWithDot, valueDataType, value);
                return;
            }
            Object currentValue = currentMap.get(currentKey);
            boolean isLast = i == keys.length - 1;
            if (isLast) {
                // The value is resolved by its type and stored as is, so the map holds plain
                // values. This overwrites any existing entry at the leaf, including a whole nested
                // subtree.
                currentMap.put(currentKey, parseValue(new Tuple<>(valueDataType, value)));
                return;
            } else {
                // Missing intermediate levels are created as plain maps, without a {type, data}
                // wrapper.
                if (currentValue == null) {
                    currentMap.put(currentKey, new HashMap<String, Object>());
                    currentValue = currentMap.get(currentKey);
                }
            }

            Object nextValue = currentValue;
            // If an existing non-map value lies on the path, the write is dropped and only logged,
            // so callers get no exception.
            if (!(nextValue instanceof Map)) {
                LOGGER.error("规则引擎服务-->字典【{}】设置键【{}】数据类型是【{}】的值【{}】存在非字典类型层值", targetMap, keyWithDot, valueDataType, value);
                return;
            }
            currentMap = (Map<String, Object>) nextValue;

            //判断是否是按照指定类型存储的数据
            Object currentDataValue = currentMap.get("data");
            // The walk mirrors getValueFromMap. It steps into "data" of a typed wrapper so that
            // reads and writes resolve the same path.
            if (currentDataValue instanceof Map && StringUtils.isNotBlank(MapUtils.getString(currentMap, "type"))) {
                currentMap = (Map) currentDataValue;
            }

        }
    }


    /**
     * 解析参数值
     *
     * @return 返回解析结果
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object parseValue(Tuple<EnumDataType, Object> valueWithDataType) {
        Object returnValue = null;
        // A null data type throws here.
        switch (valueWithDataType.getItem1()) {
            case GLOBAL_SHARED_VAR:
                //从全局共享域中获取值
                String newGlobalKey = valueWithDataType.getItem2().toString().replace(".", ":");
                // These variable types need a non-null context; a Message built with the no-arg
                // constructor has none until setRuntimeContext is called.
                returnValue = context.getGlobalSharedVar(newGlobalKey);
                break;
            case FLOW_SHARED_VAR:
                //流程变量
                String newFlowKey = valueWithDataType.getItem2().toString().replace(".", ":");
                returnValue = context.getFlowSharedVar(newFlowKey);
                break;
            case ENV_SHARED_VAR:
                context.getFlow().getTenantId();
                String newEnvKey = valueWithDataType.getItem2().toString().replace(".", ":");
                returnValue = context.getEnvSharedVar(newEnvKey);
                break;
            case INST_SHARED_VAR:
                //实例变量
                String newInstKey = valueWithDataType.getItem2().toString().replace(".", ":");
                returnValue = context.getInstSharedVar(newInstKey);
                break;
            case MSG:
                // A MSG value is a dotted key into this same message. It is resolved through
                // getValue, so a key that resolves back to itself would recurse.
                if (ObjectUtil.isNotEmpty(valueWithDataType.getItem2())) {
                    String keyWithDot = valueWithDataType.getItem2().toString();
                    returnValue = getValue(keyWithDot);
                }
                break;
            case JSON:
                String jsonStr = null;
                Object valueObj = valueWithDataType.getItem2();
                // Strings and maps are both normalised to a fresh Map through a JSON round trip.
                // Any other object is passed through unchanged.
                if (valueObj instanceof String) {
                    jsonStr = valueObj.toString();
                } else if (valueObj instanceof Map) {
                    jsonStr = JSON.toJSONString(valueObj);
                }
                if (jsonStr != null) {
                    try {
                        returnValue = RuleEngineConstant.OBJECT_MAPPER.readValue(jsonStr, new TypeReference<Map<String, Object>>() {
                        });
                    } catch (Exception e) {
                        LOGGER.error("解析JSON类型值失败，值：{}", jsonStr, e);
                        // Unparseable JSON yields an empty map rather than an exception.
                        returnValue = new HashMap<>();
                    }
                } else {
                    returnValue = valueObj;
                }
                break;
            case TEXT:
            case NUMBER:
            case BOOLEAN:
            case BINARY:
            case DATE:
                returnValue = valueWithDataType.getItem2();
                break;
        }
        return returnValue;
    }

    /**
     * 解析参数值类型
     *
     * @return 返回解析结果
     */
    public EnumDataType parseValueType(Object value) {
        // This is the inverse hint used by clone: a Map maps to JSON and a List maps to BINARY.
        if (value instanceof Map) {
            return EnumDataType.JSON;
        } else if (value instanceof List) {
            return EnumDataType.BINARY;
        } else if (value instanceof Boolean) {
            return EnumDataType.BOOLEAN;
        } else if (value instanceof Number) {
            return EnumDataType.NUMBER;
        } else {
            return EnumDataType.TEXT;
        }

    }

    @Override
    public Message clone() {
        try {
            // super.clone copies every field, including the final id, so the clone keeps the same
            // id.
            Message newMessage = (Message) super.clone();
            newMessage.setRuleEngineId(this.ruleEngineId);
            newMessage.setRuleEngineExeInstanceId(this.ruleEngineExeInstanceId);
            if (this.payload instanceof Map) {
                // A map payload is copied one level deep and retyped as JSON. Nested maps are
                // still shared with the original.
                newMessage.setPayload(EnumDataType.JSON, new HashMap<>((Map) this.payload));
            } else if (this.payload instanceof List) {
                // A list payload is copied and retyped as BINARY.
                newMessage.setPayload(EnumDataType.BINARY, new ArrayList<>((List<Integer>) this.payload));
            } else {
                newMessage.setPayload(this.payloadDataType, this.payload);
            }
            newMessage.setTopic(this.topic);
            // The runtime context is shared, not copied.
            newMessage.setRuntimeContext(this.context);
            // The props map is re-copied, even when empty, so the clone never shares it with the
            // original.
            if (this.props != null) {
                newMessage.setProps(new HashMap<>(this.props));
            }
            return newMessage;
        } catch (Exception e) {
            throw new com.lanrilor.iiot.apps.ruleengine.common.exception.CloneNotSupportedException("克隆【Message】实例发生异常", e);
        }
    }

    /**
     * 格式化消息
     *
     * @return 格式化后的消息
     */
    public String format() {
        return JSON.toJSONString(this, SerializerFeature.WriteEnumUsingToString);
    }

    /**
     * Only top-level prop keys are checked; dotted paths are not walked and "payload" or "topic"
     * always count as present.
     */
    public boolean isContainsKey(String key) {
        if ("payload".equals(key) || "topic".equals(key)) {
            return true;
        }

        return this.props.containsKey(key);
    }
}
