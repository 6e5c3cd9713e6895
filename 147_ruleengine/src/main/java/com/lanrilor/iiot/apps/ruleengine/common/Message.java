/*
 * Message carries one rule-engine message: a typed payload, a topic, a nested props map and the
 * RuntimeContext that shared-variable references resolve against. Dot paths select the target: a
 * path the payload pattern accepts goes to the payload, "topic" goes to the topic field, and any
 * other path walks the props map, for reading in getValue/getValueFromMap and for writing in
 * setValue/setValueToMap. parseValue converts each value according to its EnumDataType. The
 * payload is stored raw and converted on every read, while props are converted once when written.
 * The shared-variable types need a non-null context at conversion time, and clone gives the copy a
 * new id and serializes Map/List payloads and props into deep copies.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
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
import java.util.regex.Matcher;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息体
 *
 */
public class Message implements Serializable, Cloneable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Message.class);

    /**
     * 消息id
     */
    private String id = IdGenerator.nextId();
    
    /**
     * 归属规则引擎id
     */
    private String ruleEngineId;

    /**
     * 归属规则引擎运行实例id
     */
    private String ruleEngineExeInstanceId;

    /**
     * 有效载荷数据类型，主要包括三类，第一类基本类型例如：String、Long、Double等，第二类是Map，第三类是特殊类---二进制流类型
     */
    @JSONField(serializeUsing = EnumDataTypeSerializer.class)
    private EnumDataType payloadDataType;

    /**
     * 有效载荷的值，传输的实际数据，可能是基本类型、二进制流、Map类型
     */
    private Object payload;

    /**
     * topic字段
     */
    private String topic;



    /**
     * 自定义消息特性，Map类型
     */
    private Map<String, Object> props;

    /**
     * 规则引擎上下文
     */
    private RuntimeContext context;


    /**
     * The no-arg form starts as an empty TEXT payload with an empty topic and a non-null props
     * map, so isContainsKey and prop writes work at once; context stays null until
     * setRuntimeContext is called.
     */
    public Message() {
        this.payloadDataType = EnumDataType.TEXT;
        this.payload = "";
        this.topic = "";
        this.props = new HashMap<>();
    }

    /**
     * 构造方法
     *
     * @param ruleEngineId    规则引擎唯一标识
     * @param payloadDataType 有效载荷数据类型
     * @param payload         有效载荷对应的值
     */
    public Message(String ruleEngineId, EnumDataType payloadDataType, Object payload,RuntimeContext context) {
        // Passes an empty topic and a fresh map; the full constructor copies the map again.
        this(ruleEngineId, payloadDataType, payload, "", new HashMap<>(), context);
    }

    /**
     * 构造方法
     *
     * @param ruleEngineId    规则引擎唯一标识
     * @param payloadDataType 有效载荷数据类型
     * @param payload         有效载荷对应的值
     * @param topic           消息topic
     * @param context 环境变量
     */
    public Message(String ruleEngineId, EnumDataType payloadDataType, Object payload, String topic,RuntimeContext context) {
        this(ruleEngineId, payloadDataType, payload, topic, new HashMap<>(),context);
    }

    /**
     * 构造方法
     *
     * @param ruleEngineId    规则引擎唯一标识
     * @param payloadDataType 有效载荷数据类型
     * @param payload         有效载荷对应的值
     * @param topic           消息topic
     * @param props           prop字段
     * @param context 环境变量
     */
    public Message(String ruleEngineId, EnumDataType payloadDataType, Object payload, String topic, Map<String, Object> props,RuntimeContext context) {
        this.ruleEngineId = ruleEngineId;
        this.payloadDataType = payloadDataType;
        this.payload = payload;
        this.topic = topic;
        // Copying into a new HashMap keeps later prop writes out of the caller's map at the top
        // level; nested maps are still shared with the caller.
        this.props = new HashMap<>(props);
        this.context = context;
    }

    /**
     * 设置上下文
     *
     * @param context 上下文对象
     */
    public void setRuntimeContext(RuntimeContext context) {
        this.context = context;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取归属规则引擎id，
     *
     * @return 归属规则引擎id，
     */
    public String getRuleEngineId() {
        return ruleEngineId;
    }

    /**
     * 获取归属规则引擎运行实例id
     *
     * @return 归属规则引擎运行实例id
     */
    public String getRuleEngineExeInstanceId() {
        return ruleEngineExeInstanceId;
    }

    /**
     * 获取有效载荷数据类型，主要包括三类，第一类基本类型例如：String、Long、Double等，第二类是Map，第三类是特殊类---二进制流类型
     *
     * @return 有效载荷数据类型，主要包括三类，第一类基本类型例如：String、Long、Double等，第二类是Map，第三类是特殊类---二进制流类型
     */
    public EnumDataType getPayloadDataType() {
        return payloadDataType;
    }

    /**
     * 获取有效载荷的值
     *
     * @return 返回有效载荷的值
     */
    public Object getPayload() {
        // Returns the resolved value, not the raw field: with type FLOW_SHARED_VAR and payload
        // "a.b" it returns context.getFlowSharedVar("a:b"), and a JSON string "{\"x\":1}" yields a
        // newly parsed Map on each call.
        return this.parseValue(new Tuple<>(this.payloadDataType, this.payload));
    }

    /**
     * 获取topic
     *
     * @return topic
     */
    public String getTopic() {
        return topic;
    }

    /**
     * 获取Prop字段 支持递归
     * @param keyWithDot 对应要找的键
     *
     * @return Prop字段值
     */
    public Object getProp(String keyWithDot) {
        // Walks props by dot path; a missing key, or a non-map value on the way, gives null.
        return this.getValueFromMap(this.props, keyWithDot);
    }

    /**
     * 获取Prop
     *
     * @return 实际上还是返回一个Map
     */
    public Map<String, Object> getProps() {
        // Returns the live map, so entries put here skip the conversion that setProp applies.
        return props;
    }


    /**
     * The type is inferred from the Java class alone, so a String is always stored as TEXT, even
     * when it looks like JSON or a number.
     */
    public void set (String keyWithDot,Object value) {
       this.setValue(keyWithDot,this.parseValueType(value),value);
    }

    public Object get(String keyWithDot) {
        return this.getValue(keyWithDot);
    }

    /**
     * 设置归属规则引擎id
     *
     * @param ruleEngineId 归属规则引擎id
     */
    public void setRuleEngineId(String ruleEngineId) {
        this.ruleEngineId = ruleEngineId;
    }

    /**
     * 设置归属规则引擎运行实例id
     *
     * @param ruleEngineExeInstanceId 归属规则引擎运行实例id
     */
    public void setRuleEngineExeInstanceId(String ruleEngineExeInstanceId) {
        this.ruleEngineExeInstanceId = ruleEngineExeInstanceId;
    }

    /**
     * 设置有效载荷
     *
     * @param payloadDataType 有效载荷数据类型
     * @param payload         有效载荷
     */
    public void setPayload(EnumDataType payloadDataType, Object payload) {
        // Stores both parts as given; conversion happens only when the payload is read.
        this.payloadDataType = payloadDataType;
        this.payload = payload;
    }

    /**
     * 设置全局共享变量载荷
     *
     * @param payload 有效载荷数据
     */
    public void setGlobalVarPayload(Object payload) {
        // The payload then holds the variable's key, not its value, so each read looks up the
        // current value in the context.
        this.setPayload(EnumDataType.GLOBAL_SHARED_VAR, payload);
    }

    /**
     * 设置流程共享变量载荷
     *
     * @param payload 有效载荷数据
     */
    public void setFlowVarPayload(Object payload) {
        this.setPayload(EnumDataType.FLOW_SHARED_VAR, payload);
    }

    /**
     * 设置文本载荷
     *
     * @param payload 有效载荷数据
     */
    public void setTextPayload(Object payload) {
        this.setPayload(EnumDataType.TEXT, payload);
    }

    /**
     * 设置数值载荷
     *
     * @param payload 有效载荷数据
     */
    public void setNumberVarPayload(Object payload) {
        this.setPayload(EnumDataType.NUMBER, payload);
    }

    /**
     * 设置布尔载荷
     *
     * @param payload 有效载荷数据
     */
    public void setBooleanPayload(Object payload) {
        this.setPayload(EnumDataType.BOOLEAN, payload);
    }

    /**
     * 设置json载荷
     *
     * @param payload 有效载荷数据
     */
    public void setJsonPayload(Object payload) {
        this.setPayload(EnumDataType.JSON, payload);
    }

    /**
     * 设置二进制载荷
     *
     * @param payload 有效载荷数据
     */
    public void setBinaryPayload(Object payload) {
        this.setPayload(EnumDataType.BINARY, payload);
    }

    /**
     * 设置日期载荷
     *
     * @param payload 有效载荷数据
     */
    public void setDatePayload(Object payload) {
        this.setPayload(EnumDataType.DATE, payload);
    }

    /**
     * 设置环境共享变量载荷
     *
     * @param payload 有效载荷数据
     */
    public void setEnvVarPayload(Object payload) {
        this.setPayload(EnumDataType.ENV_SHARED_VAR, payload);
    }

    /**
     * 设置实例共享变量载荷
     *
     * @param payload 有效载荷数据
     */
    public void setInstVarPayload(Object payload) {
        this.setPayload(EnumDataType.INST_SHARED_VAR, payload);
    }

    /**
     * 设置消息引用载荷
     *
     * @param payload 有效载荷数据
     */
    public void setMsgPayload(Object payload) {
        // The payload holds a message path that getValue resolves on read, so a payload of "topic"
        // reads back the current topic.
        this.setPayload(EnumDataType.MSG, payload);
    }

    /**
     * 设置有效载荷数据类型
     *
     * @param payloadDataType 有效载荷数据类型
     */
    public void setPayloadDataType(EnumDataType payloadDataType) {
        this.payloadDataType = payloadDataType;
    }

    /**
     * 设置消息topic
     *
     * @param topic 消息topic
     */
    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * 设置Prop
     *
     * @param keyWithDot 属性路径，支持Map递归
     * @param value      属性
     */
    public void setProp(String keyWithDot, Object value) {
        // Inference goes through ValueParseUtils and the shared code of the two enums, which can
        // differ from parseValueType used by set.
        EnumHashFieldDataType fieldDataType = ValueParseUtils.parseValueTypeFromObjValue(value);
        this.setValueToMap(this.props, keyWithDot, EnumDataType.of(fieldDataType.getCode()), value);
    }

    /**
     * 按指定数据类型设置prop
     */
    public void setPropWithType (String keyWithDot, EnumDataType valueDataType, Object value) {
        // The value is converted before storing: setPropWithType("a.b", NUMBER, "3.5") puts Double
        // 3.5 under props.a.b and creates map "a" if it is absent.
        this.setValueToMap(this.props, keyWithDot, valueDataType, value);
    }


    /**
     * Unlike setGlobalVarPayload, this resolves the shared variable now and stores its value; if
     * the lookup gives null, the key is removed instead.
     */
    public void setGlobalVarProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.GLOBAL_SHARED_VAR,value);
    }

    public void setFlowVarProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.FLOW_SHARED_VAR,value);
    }

    public void setTextProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.TEXT,value);
    }

    public void setNumberVarProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.NUMBER,value);
    }

    public void setBooleanProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.BOOLEAN,value);
    }

    public void setJsonProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.JSON,value);
    }

    public void setBinaryProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.BINARY,value);
    }

    public void setDateProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.DATE,value);
    }

    public void setEnvVarProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.ENV_SHARED_VAR,value);
    }

    public void setMsgProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.MSG,value);
    }

    public void setInstVarProp(String keyWithDot, Object value) {
        this.setPropWithType(keyWithDot,EnumDataType.INST_SHARED_VAR,value);
    }


    /**
     * 设置所有属性
     *
     * @param props 所有属性
     */
    public void setProps(Map<String, Object> props) {
        // A shallow copy, so nested maps stay shared with the argument.
        this.props = new HashMap<>(props);
    }



    /**
     * 直接获取消息指定路径的值
     *
     * @param keyWithDot 消息路径
     * @return 值
     */
    public Object getValue(String keyWithDot) {
        // For paths the payload pattern accepts, only exact "payload", or a "payload." sub-path on
        // a JSON payload, yields a value.
        Matcher matcher = RuleEngineConstant.PATTERN_MSG_PAYLOAD.matcher(keyWithDot);
        if (matcher.matches()) {
            // 消息payload部分
            Object payloadValue = this.parseValue(new Tuple<>(this.payloadDataType, this.payload));
            if ("payload".equals(keyWithDot)) {
                return payloadValue;
            }

            if (this.payloadDataType.equals(EnumDataType.JSON)) {
                // Drops the "payload." prefix: with payload {"a":{"b":1}}, "payload.a.b" becomes
                // "a.b" and returns 1.
                String subKey = keyWithDot.substring("payload.".length());
                Map<String, Object> payloadMap = (Map<String, Object>) payloadValue;
                return this.getValueFromMap(payloadMap, subKey);
            }

            // 只有payload类型是json的情况才能从payload深层中获取key值
            return null;
        } else if ("topic".equals(keyWithDot)) {
            return this.topic;
        } else {
            // Every other path, nested or not, is read from props.
            return this.getValueFromMap(this.getProps(), keyWithDot);
        }
    }

    /**
     * 获取租户id
     *
     * @return 租户id
     */
    public String getTenantId() {
        // Both the context and its flow must be present; otherwise there is no tenant and null is
        // returned.
        if (this.context != null && this.context.getFlow() != null) {
            return this.context.getFlow().getTenantId();
        }

        return null;
    }

    /**
     * 从map中获取指定key的值
     *
     * @param targetMap  目标map
     * @param keyWithDot 路径key
     * @return key对应的值
     */
    private Object getValueFromMap(Map<String, Object> targetMap, String keyWithDot) {
        // An empty map or a blank key returns null without logging.
        if (MapUtils.isEmpty(targetMap) || StringUtils.isBlank(keyWithDot)) {
            return null;
        }

        Map<String, Object> currentMap = targetMap;
        // String.split drops trailing empty parts, so "a." reads like "a", and a key made only of
        // dots gives no parts and falls through to the final null; "a..b" keeps an empty middle
        // part and is logged below.
        String[] keys = keyWithDot.split("\\.");
        for (int i = 0; i < keys.length; i++) {
            // Parts are trimmed, so " a . b " finds a.b.
            String currentKey = keys[i].trim();
            if (StringUtils.isBlank(currentKey)) {
                LOGGER.error("规则引擎服务-->字典【{}】获取键【{}】的值存在空键", targetMap, keyWithDot);
                return null;
            }

            Object value = currentMap.get(currentKey);
            // A non-null leaf goes through the TEXT case, which returns it unchanged; a null leaf
            // fails the Map test below and returns null.
            if (i == keys.length - 1 && value != null) {
                return this.parseValue(new Tuple<>(EnumDataType.TEXT, value));
            }

            // Each intermediate value must be a Map: with props {a:5}, the path "a.b" returns
            // null.
            if (value instanceof Map) {
                currentMap = (Map<String, Object>) value;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * 设置消息指定路径的值
     *
     * @param keyWithDot 消息路径
     * @param value      值
     */
    public void setValue(String keyWithDot, EnumDataType valueDataType, Object value) {
        Matcher matcher = RuleEngineConstant.PATTERN_MSG_PAYLOAD.matcher(keyWithDot);
        if (matcher.matches()) {
            // Exact "payload" replaces both type and raw value, with no conversion. A sub-path on
            // a payload that is not JSON falls through both branches and is dropped without a log.
            if ("payload".equals(keyWithDot)) {
                // 无下级payload，直接覆盖
                this.payloadDataType = valueDataType;
                this.payload = value;
            } else if (this.payloadDataType.equals(EnumDataType.JSON)) {
                // 第一层已经为json类型，才能继续payload下级细化赋值
                String subKey = keyWithDot.substring("payload.".length());
                // Unlike getValue, this writes into the raw payload object; a JSON object held as
                // a String is parsed and kept as a Map first, and a List payload fails on this cast.
                if (this.payload instanceof String) {
                    // The stored payload is replaced only when parsing gives a Map, so the message
                    // then keeps a Map payload of type JSON.
                    Object parsedPayload = this.parseValue(new Tuple<>(EnumDataType.JSON, this.payload));
                    if (parsedPayload instanceof Map) {
                        this.payload = parsedPayload;
                    }
                }
                Map<String, Object> payloadMap = (Map<String, Object>) this.payload;
                // Nested payload writes follow setValueToMap, so missing intermediate maps are
                // created.
                this.setValueToMap(payloadMap, subKey, valueDataType, value);
            }
        } else if ("topic".equals(keyWithDot)) {
            // String.valueOf turns a null value into the text "null".
            this.topic = String.valueOf(value);
        } else {
            // Any other path is written into the live props map.
            this.setValueToMap(this.getProps(), keyWithDot, valueDataType, value);
        }
    }

    /**
     * 设置Map中某个key递归路径下的值
     *
     * @param targetMap  目标map
     * @param keyWithDot 设置路径
     * @param value      值
     */
    public void setValueToMap(Map<String, Object> targetMap, String keyWithDot, EnumDataType valueDataType, Object value) {
        // A null map or a blank key throws, whereas an empty segment inside the key is only logged
        // and ignored.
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
                // Converted at write time, so a shared-variable type stores the variable's current
                // value. A null result (null input, or a lookup that finds nothing) removes the
                // key rather than storing null.
                Object valueToSet = this.parseValue(new Tuple<>(valueDataType, value));
                if (valueToSet != null) {
                    currentMap.put(currentKey, valueToSet);
                } else {
                    currentMap.remove(currentKey);
                }
                return;
            }

            // Missing levels are created: an empty map with "a.b.c" = 1 becomes {a:{b:{c:1}}}.
            if (currentValue == null) {
                currentMap.put(currentKey, new HashMap<String, Object>());
                currentValue = currentMap.get(currentKey);
            }

            // An existing non-map level stops the write with an error log: with {b:{c:5}}, writing
            // "b.c.d" changes nothing.
            if (currentValue instanceof Map) {
                currentMap = (Map<String, Object>) currentValue;
            } else {
                LOGGER.error("规则引擎服务-->字典【{}】设置键【{}】数据类型是【{}】的值【{}】存在非字典类型层值", targetMap, keyWithDot, valueDataType, value);
                return;
            }
        }
    }

    /**
     * 换算得出有效值
     */
    private Object parseValue(Tuple<EnumDataType, Object> valueWithDataType) {
        // A missing type or value converts to null, which callers treat as "absent".
        if (valueWithDataType == null || valueWithDataType.getItem1() == null || valueWithDataType.getItem2() == null) {
            return null;
        }

        Object returnValue = null;
        EnumDataType valueType = valueWithDataType.getItem1();
        switch (valueType) {
            case GLOBAL_SHARED_VAR:
                // Dots become colons before the lookup, e.g. "a.b" is looked up as "a:b"; the same
                // mapping applies to the other three shared-variable scopes.
                String newGlobalKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = this.context.getGlobalSharedVar(newGlobalKey);
                break;
            case FLOW_SHARED_VAR:
                String newFlowKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = this.context.getFlowSharedVar(newFlowKey);
                break;
            case ENV_SHARED_VAR:
                String newEnvKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = this.context.getEnvSharedVar(newEnvKey);
                break;
            case INST_SHARED_VAR:
                String newInstKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = this.context.getInstSharedVar(newInstKey);
                break;
            case MSG:
                String keyWithDot = String.valueOf(valueWithDataType.getItem2());
                // MSG re-enters getValue, so the referenced path follows the payload, topic and
                // props rules above.
                returnValue = this.getValue(keyWithDot);
                break;
            case JSON:
                String jsonStr = null;
                Object valueObj = valueWithDataType.getItem2();
                if (valueObj instanceof String) {
                    jsonStr = String.valueOf(valueObj).trim();
                    // Text wrapped in braces becomes a Map and text in brackets becomes a List;
                    // any other text, such as "abc", is returned unchanged. Malformed text inside
                    // the braces makes fastjson throw.
                    if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
                        returnValue = JSON.parseObject(jsonStr, Map.class);
                    } else if (jsonStr.startsWith("[") && jsonStr.endsWith("]")) {
                        returnValue = JSON.parseArray(jsonStr, Object.class);
                    } else {
                        returnValue = valueObj;
                    }
                } else if (valueObj instanceof Map) {
                    // Round-tripping through JSON text gives a new, fully separate Map, so callers
                    // cannot change the stored payload through the result.
                    jsonStr = JSON.toJSONString(valueObj);
                    returnValue = JSON.parseObject(jsonStr, Map.class);
                } else if (valueObj instanceof List) {
                    jsonStr = JSON.toJSONString(valueObj);
                    returnValue = JSON.parseArray(jsonStr, Object.class);
                } else {
                    returnValue = valueObj;
                }

                break;
            case NUMBER:
                String numberStr = String.valueOf(valueWithDataType.getItem2());
                // A dot picks Double, otherwise Long: "3.5" → 3.5 and "42" → 42L. Unparseable text
                // gives 0 through NumberUtils' default, and "1e3" has no dot, so it becomes 0L.
                if (numberStr.contains(".")) {
                    returnValue = NumberUtils.toDouble(valueWithDataType.getItem2().toString());
                } else {
                    returnValue = NumberUtils.toLong(valueWithDataType.getItem2().toString());
                }
                break;
            case BOOLEAN:
                // commons-lang accepts "true", "on" and "yes" in any case as true; any other text,
                // such as "1", gives false.
                returnValue = BooleanUtils.toBoolean(String.valueOf(valueWithDataType.getItem2()));
                break;
            case BINARY:
                // The value is turned into text and read as a JSON integer array: "[1,2,255]"
                // becomes a BinaryStream built from three integers.
                List<Integer> intList = JSON.parseArray(String.valueOf(valueWithDataType.getItem2()), Integer.class);
                returnValue = new BinaryStream(intList);
                break;
            case DATE:
            case TEXT:
                // DATE and TEXT pass through unchanged; any enum constant not listed here converts
                // to null.
                returnValue = valueWithDataType.getItem2();
                break;
            default:
                break;
        }

        return returnValue;
    }


    /**
     * Checked in this order; null and every String fall to TEXT, and both Map and List count as
     * JSON.
     */
    public EnumDataType parseValueType(Object value) {
        if (value instanceof Number) {
            return EnumDataType.NUMBER;
        } else if (value instanceof Boolean) {
            return EnumDataType.BOOLEAN;
        } else if (value instanceof BinaryStream) {
            return EnumDataType.BINARY;
        } else if (value instanceof Map || value instanceof List) {
            return EnumDataType.JSON;
        } else {
            return EnumDataType.TEXT;
        }
    }

    /**
     * 通过序列化和反序列化算法进行深拷贝处理
     */
    @Override
    public Message clone() {

        try {
            // super.clone copies every field reference; a new id follows, so the copy never shares
            // the original's id.
            Message newMessage = (Message) super.clone();
            newMessage.setId(IdGenerator.nextId());

            newMessage.setRuleEngineId(this.ruleEngineId);
            newMessage.setRuleEngineExeInstanceId(this.ruleEngineExeInstanceId);

            // BinaryStream is copied through its constructor. Map and List payloads are copied,
            // then serialized and deserialized into deep copies marked JSON whatever their
            // previous type, so their contents must be Serializable. Any other payload is shared
            // by reference along with its type.
            if (this.payload instanceof BinaryStream) {
                BinaryStream payload = new BinaryStream((BinaryStream) this.payload);
                newMessage.setPayload(EnumDataType.BINARY, payload);
            } else if (this.payload instanceof Map) {
                HashMap<String, Object> payloadCopy = new HashMap<>((Map<String, Object>) this.payload);
                newMessage.setPayload(EnumDataType.JSON, SerializationUtils.clone(payloadCopy));
            } else if (this.payload instanceof List) {
                ArrayList<Object> payloadCopy = new ArrayList<>((List<Object>) this.payload);
                newMessage.setPayload(EnumDataType.JSON, SerializationUtils.clone(payloadCopy));
            } else {
                // 其他类型沿用原类型和值
                newMessage.setPayload(this.payloadDataType, this.payload);
            }

            newMessage.setTopic(this.topic);
            // The context is shared with the original, not copied.
            newMessage.setRuntimeContext(this.context);

            // Null or empty props give the copy a fresh map of its own.
            if (ObjectUtil.isEmpty(this.props)) {
                newMessage.setProps(new HashMap<>());
            } else {
                HashMap<String, Object> propsCopy = new HashMap<>(this.props);
                newMessage.setProps((Map<String, Object>) SerializationUtils.clone(propsCopy));
            }

            return newMessage;
        } catch (Exception e) {
            // Any failure, including a serialization error, surfaces as the project's clone
            // exception.
            throw new com.lanrilor.iiot.apps.ruleengine.common.exception.CloneNotSupportedException("克隆【Message】实例发生异常", e);
        }
    }

    /**
     * 格式化消息
     *
     * @return 格式化后的消息
     */
    public String format() {
        // fastjson reads the getters, so the payload appears in resolved form; payloadDataType
        // goes through the serializer named on its field, and other enums are written through
        // toString.
        return JSON.toJSONString(this, SerializerFeature.WriteEnumUsingToString);
    }

    public boolean isContainsKey(String key) {
        // "payload" and "topic" always count as present, whatever their values.
        if ("payload".equals(key) || "topic".equals(key)) {
            return true;
        }

        // Checks only a literal top-level key: "a.b" is looked up as that exact string and is not
        // walked as a path.
        return this.props.containsKey(key);
    }


}
