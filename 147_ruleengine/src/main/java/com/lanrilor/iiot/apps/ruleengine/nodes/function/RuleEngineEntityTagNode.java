/*
 * Resolves a set of entity and custom-property pairs and either reads their current tag values
 * from Redis or writes new values for them, passing the result on in a cloned message. The pairs,
 * with their in/out field names and value sources, come from the node settings "map" list when
 * both var types are custom, built once in the constructor; otherwise they are rebuilt on every
 * message from referenced variables and the message's own "map" list. processMessage reaches the
 * backing services through named RecordSets in the runtime Meta and turns each configured value
 * source into an object through parseValue. The shared field map is the hand-off between the parse
 * step and both the read and write branches.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.BinaryStream;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PrinterUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineEntityTagNode extends AbsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineEntityTagNode.class);

    /**
     * Where the entity list and the property map come from; CUSTOM means they are fixed by the
     * node settings, every other known code means they are read at run time through parseValue.
     */
    enum EnumVarType {
        UNKNOWN("unknown", "未知"),
        MSG("msg", "msg."),
        FLOW("flow", "flow."),
        INST("inst", "inst."),
        GLOBAL("global", "global."),
        CUSTOM("custom", "CUSTOM");

        private final String code;
        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumVarType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Matches on the exact code; null or any code not declared here maps to UNKNOWN, which
         * parseVarInVarReference then rejects.
         */
        public static EnumVarType of(String code) {
            if (code != null) {
                for (EnumVarType value : EnumVarType.values()) {
                    if (value.getCode().equals(code)) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }

        /**
         * Keeps declaration order and leaves out UNKNOWN, so the keys read msg, flow, inst,
         * global, custom; only the key set is used, in error texts.
         */
        public static Map<String, String> toMap() {
            Map<String, String> map = new LinkedHashMap<>();
            for (EnumVarType value : EnumVarType.values()) {
                if (UNKNOWN.equals(value)) {
                    continue;
                }
                map.put(value.getCode(), value.getDesc());
            }
            return map;
        }
    }

    /**
     * One row of the field mapping for an entity and custom property: inName is the stored field
     * alias to read (value, prevalue, ts, prets or a raw name), outName the key it is copied to in
     * the output, and valueVarType with valueVar describe the value to write in push mode.
     */
    public static class FieldMappingItem {
        private String entityId;
        private String propertyCustomId;
        private String inName;
        private String inDesc;
        private String outName;
        private String valueVarType;
        private String valueVar;

        public String getEntityId() {
            return entityId;
        }

        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        public String getPropertyCustomId() {
            return propertyCustomId;
        }

        public void setPropertyCustomId(String propertyCustomId) {
            this.propertyCustomId = propertyCustomId;
        }

        public String getInName() {
            return inName;
        }

        public void setInName(String inName) {
            this.inName = inName;
        }

        public String getInDesc() {
            return inDesc;
        }

        public void setInDesc(String inDesc) {
            this.inDesc = inDesc;
        }

        public String getOutName() {
            return outName;
        }

        public void setOutName(String outName) {
            this.outName = outName;
        }

        public String getValueVarType() {
            return valueVarType;
        }

        public void setValueVarType(String valueVarType) {
            this.valueVarType = valueVarType;
        }

        public String getValueVar() {
            return valueVar;
        }

        public void setValueVar(String valueVar) {
            this.valueVar = valueVar;
        }
    }

    /**
     * Shape of the query result payload; a nested map or a flat list built by formatOut.
     */
    enum EnumOutFormatType {
        MAP("map", "字典"),
        ARRAY("array", "列表");

        private final String code;
        private final String desc;

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        EnumOutFormatType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * Null or any unmatched code falls back to MAP, so the query branch always produces a
         * payload.
         */
        public static EnumOutFormatType of(String code) {
            if (code != null) {
                for (EnumOutFormatType value : EnumOutFormatType.values()) {
                    if (value.getCode().equals(code)) {
                        return value;
                    }
                }
            }
            return MAP;
        }
    }

    /**
     * True reads tag values into the payload, false writes values to the tags.
     */
    private final boolean isQueryEnable;
    private final EnumVarType entityVarType;
    private final String entityVar;
    private final EnumVarType propertyVarType;
    private final String propertyVar;
    /**
     * Raw elements of the "map" list last parsed, from settings or from the message.
     */
    private List<Map<String, Object>> dataMapList;
    private final EnumOutFormatType outFormat;

    /**
     * Entity id to custom property id to mapping items; set in the constructor for the
     * custom-custom case, otherwise replaced on each processed message before it is read.
     */
    private Map<String, Map<String, List<FieldMappingItem>>> map;

    public RuleEngineEntityTagNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.isQueryEnable = MapUtils.getBooleanValue(settings, "is_query_enable");
        // A missing entity_var_type key defaults to custom, while a present but unknown code
        // becomes UNKNOWN.
        this.entityVarType = EnumVarType.of(MapUtils.getString(settings, "entity_var_type", EnumVarType.CUSTOM.getCode()));
        this.entityVar = MapUtils.getString(settings, "entity_var");
        this.propertyVarType = EnumVarType.of(MapUtils.getString(settings, "property_var_type", EnumVarType.CUSTOM.getCode()));
        this.propertyVar = MapUtils.getString(settings, "property_var");
        // Only when both sources are custom is the mapping built here; in every other case it
        // stays unset until processMessage calls parseVarInVarReference.
        if (EnumVarType.CUSTOM.equals(this.entityVarType) && EnumVarType.CUSTOM.equals(this.propertyVarType)) {
            parseVarInUserSettings(settings);
        }
        this.outFormat = EnumOutFormatType.of(MapUtils.getString(settings, "out_format", EnumOutFormatType.MAP.getCode()));
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node only logs and skips super.start().
        if (!getActive()) {
            LOGGER.info("规则引擎【{}({})】节点【{}({})】未激活", getFlowName(), getFlowId(), getName(), getId());
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    /**
     * Works on the clone and returns it; returns null, so nothing is passed on, when Meta is
     * missing or the referenced variables fail validation, after an error message has been sent.
     */
    @Override
    public Message processMessage(Message message) {
        Message newMessage = message.clone();
        RuntimeContext context = getRuntimeContext();
        Meta meta = context.getMeta();
        if (meta == null) {
            LOGGER.error("规则引擎【{}】节点【{}】获取到的【meta】是空指针", getFlowName(), getName());
            String errName = "NullPointerException";
            String errInfo = "变量【meta】是空指针";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return null;
        }
        // Both RecordSets are looked up before the branch but used only by the query branch.
        RecordSet tagValueRs = meta.get("iiot_thing_entity_tagvalue");
        RecordSet redisRs = meta.get("redis_utils");
        if (isQueryEnable) { // 查询属性值
            // Rebuilds this.map from the message whenever either source is not custom; a false
            // result means an error was already reported.
            if (!EnumVarType.CUSTOM.equals(this.entityVarType) || !EnumVarType.CUSTOM.equals(this.propertyVarType)) {
                boolean isSuccess = parseVarInVarReference(context, message);
                if (!isSuccess) return null;
            }
            Map<String, Map<String, Map<String, Object>>> eId2pCustomId2ValueItemMap = new HashMap<>();
            // 组装需要查询的实体-自定义属性列表
            Map<String, List<String>> eId2pCustomIdListMap = new HashMap<>();
            for (Map.Entry<String, Map<String, List<FieldMappingItem>>> entry1 : this.map.entrySet()) {
                String eId = entry1.getKey();
                if (!eId2pCustomIdListMap.containsKey(eId)) eId2pCustomIdListMap.put(eId, new ArrayList<>());
                Map<String, List<FieldMappingItem>> pCustomId2FieldMappingItemList = entry1.getValue();
                for (Map.Entry<String, List<FieldMappingItem>> entry2 : pCustomId2FieldMappingItemList.entrySet()) {
                    String pCustomId = entry2.getKey();
                    eId2pCustomIdListMap.get(eId).add(pCustomId);
                }
            }
            // 逐个实体进行循环查询
            Map<String, Map<String, Map<String, Object>>> eId2pCustomId2FieldValueMap = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : eId2pCustomIdListMap.entrySet()) {
                String eId = entry.getKey();
                if (!eId2pCustomId2FieldValueMap.containsKey(eId)) eId2pCustomId2FieldValueMap.put(eId, new HashMap<>());
                List<String> pCustomIds = entry.getValue();
                // The field list returned by makeTagValueFieldBatch is passed to hmget, and the
                // i-th returned value is paired with the i-th entry of pCustomIds, so the lookup
                // relies on that list keeping the order of pCustomIds.
                String tagValueKey = (String) tagValueRs.call("makeTagValueKey", eId);
                List<String> tagValueFieldList = (List<String>) tagValueRs.call("makeTagValueFieldBatch", eId, pCustomIds);
                List<String> tagValueFieldValues = (List<String>) redisRs.call("hmget", tagValueKey, tagValueFieldList.toArray(new String[0]));
                for (int i = 0; i < tagValueFieldValues.size(); i++) {
                    String tagValueFieldValue = tagValueFieldValues.get(i);
                    Map<String, Object> fieldValueMap = new HashMap<>();
                    // A blank or absent hash field stays an empty map, so every output name for
                    // that property ends up null.
                    if (StringUtils.isNotBlank(tagValueFieldValue)) {
                        fieldValueMap = JSON.parseObject(tagValueFieldValue, Map.class);
                    }
                    String pCustomId = pCustomIds.get(i);
                    LOGGER.info("规则引擎-->实体【{}】获取属性【{}】测点值：{}", eId, pCustomId, JSON.toJSONString(fieldValueMap));
                    eId2pCustomId2FieldValueMap.get(eId).put(pCustomId, fieldValueMap);
                }
            }
            // 转换测点返回值
            for (Map.Entry<String, Map<String, List<FieldMappingItem>>> entry1 : this.map.entrySet()) {
                String eId = entry1.getKey();
                Map<String, List<FieldMappingItem>> pCustomId2FieldMappingItemList = entry1.getValue();
                Map<String, Map<String, Object>> pId2FieldValueMap = new HashMap<>();
                for (Map.Entry<String, List<FieldMappingItem>> entry2 : pCustomId2FieldMappingItemList.entrySet()) {
                    String pCustomId = entry2.getKey();
                    List<FieldMappingItem> fieldMappingItems = entry2.getValue();
                    Map<String, String> inName2outNameMap = new HashMap<>();
                    // When two items share an inName, the later item's outName replaces the
                    // earlier one and only one output key is produced for it.
                    for (FieldMappingItem fieldMappingItem : fieldMappingItems) {
                        inName2outNameMap.put(fieldMappingItem.getInName(), fieldMappingItem.getOutName());
                    }
                    Map<String, Object> tagValueFieldValue = new HashMap<>();
                    for (Map.Entry<String, String> entry3 : inName2outNameMap.entrySet()) {
                        String inName = entry3.getKey();
                        // Translates the alias to the stored field name: an item with inName
                        // prevalue and outName last reads old_value and stores it under last.
                        String newInName = toField(inName);
                        String outName = entry3.getValue();
                        tagValueFieldValue.put(outName, eId2pCustomId2FieldValueMap.get(eId).get(pCustomId).get(newInName));
                    }
                    pId2FieldValueMap.put(pCustomId, tagValueFieldValue);
                }
                eId2pCustomId2ValueItemMap.put(eId, pId2FieldValueMap);
            }
            // 结构化返回值
            if (EnumOutFormatType.MAP.equals(this.outFormat)) { // 字典
                // Payload shape here is {entityId: {customPropertyId: {outName: value}}}.
                newMessage.setPayload(EnumDataType.JSON, eId2pCustomId2ValueItemMap);
            } else if (EnumOutFormatType.ARRAY.equals(this.outFormat)) { // 列表
                List<Map<String, Object>> valueItemList = formatOut(eId2pCustomId2ValueItemMap);
                newMessage.setPayload(EnumDataType.JSON, valueItemList);
            }
        } else { // 推送属性值
            if (!EnumVarType.CUSTOM.equals(this.entityVarType) || !EnumVarType.CUSTOM.equals(this.propertyVarType)) {
                boolean isSuccess = parseVarInVarReference(context, message);
                if (!isSuccess) return null;
            }
            Map<String, Map<String, Object>> data = new HashMap<>();
            // 转换测点返回值
            for (Map.Entry<String, Map<String, List<FieldMappingItem>>> entry : this.map.entrySet()) {
                String eId = entry.getKey();
                Map<String, List<FieldMappingItem>> pCustomId2FieldMappingItemList = entry.getValue();
                Map<String, Object> pCustomId2FieldValueMap = new HashMap<>();
                for (Map.Entry<String, List<FieldMappingItem>> entry1 : pCustomId2FieldMappingItemList.entrySet()) {
                    String pCustomId = entry1.getKey();
                    List<FieldMappingItem> fieldMappingItems = entry1.getValue();
                    Map<String, Object> tagValueFieldValue = new HashMap<>();
                    for (FieldMappingItem fieldMappingItem : fieldMappingItems) {
                        // Only items whose inName is value are written; items naming ts or
                        // prevalue contribute nothing in push mode.
                        if (!fieldMappingItem.getInName().equals("value")) continue; // 强制仅适用于测点值
                        String inName = fieldMappingItem.getInName();
                        String valueVarType = fieldMappingItem.getValueVarType();
                        String valueVar = fieldMappingItem.getValueVar();
                        // A blank valueVar writes null rather than resolving through parseValue.
                        if (StringUtils.isNotBlank(valueVar)) {
                            tagValueFieldValue.put(inName, parseValue(context, message, new Tuple<>(EnumDataType.of(valueVarType), valueVar)));
                        } else {
                            tagValueFieldValue.put(inName, null);
                        }
                    }
                    // Each property gets a single value: with several value items the last one
                    // wins, and with none the lookup yields null, so that property is still sent
                    // with a null value.
                    pCustomId2FieldValueMap.put(pCustomId, tagValueFieldValue.get("value"));
                }
                data.put(eId, pCustomId2FieldValueMap);
            }
            // 调用设置属性值函数
            RecordSet tagValueFuncRs = meta.get("iiot_program_tag_value_func");
            for (Map.Entry<String, Map<String, Object>> entry1 : data.entrySet()) {
                String eId = entry1.getKey();
                Map<String, Object> pCustomId2FieldValueMap = entry1.getValue();
                LOGGER.info("规则引擎-->实体【{}】设置测点值：{}", eId, JSON.toJSONString(pCustomId2FieldValueMap));
                tagValueFuncRs.call("setTagValueByEntity", eId, pCustomId2FieldValueMap);
            }
        }
        return newMessage;
    }

    /**
     * 获取变量值
     *
     * @return 注意数字精度问题
     */
    private Object parseValue(RuntimeContext context, Message message, Tuple<EnumDataType, Object> valueWithDataType) {
        // Returns null when either the type or the raw value is missing, so an absent setting
        // reads as a null value rather than an error.
        if (valueWithDataType == null || valueWithDataType.getItem1() == null || valueWithDataType.getItem2() == null)
            return null;
        Object returnValue = null;
        switch (valueWithDataType.getItem1()) {
            case GLOBAL_SHARED_VAR:
                // Shared variable keys use colons, so a dotted path such as line.speed is looked
                // up as line:speed; the same rewrite applies to the flow, env and inst cases.
                String newGlobalKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = context.getGlobalSharedVar(newGlobalKey);
                break;
            case FLOW_SHARED_VAR:
                String newFlowKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = context.getFlowSharedVar(newFlowKey);
                break;
            case ENV_SHARED_VAR:
                String newEnvKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = context.getEnvSharedVar(newEnvKey);
                break;
            case INST_SHARED_VAR:
                String newInstKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = context.getInstSharedVar(newInstKey);
                break;
            case MSG:
                // Message lookups keep the dotted path as written, unlike the shared variable
                // cases.
                String keyWithDot = String.valueOf(valueWithDataType.getItem2());
                returnValue = message.getValue(keyWithDot);
                break;
            case JSON:
                String jsonStr = null;
                Object valueObj = valueWithDataType.getItem2();
                // A string is parsed as a JSON object, so a JSON array string given as a string
                // does not yield a List here.
                if (valueObj instanceof String) { //JSON字符串或字符
                    jsonStr = valueObj.toString();
                    returnValue = JSON.parseObject(jsonStr, Map.class);
                } else if (valueObj instanceof Map) { //Map
                    jsonStr = JSON.toJSONString(valueObj);
                    returnValue = JSON.parseObject(jsonStr, Map.class);
                } else if (valueObj instanceof List) { //List
                    jsonStr = JSON.toJSONString(valueObj);
                    returnValue = JSON.parseArray(jsonStr, Object.class);
                } else { //其他JSON数据类型: 字符、数字、BOOL
                    returnValue = valueObj;
                }
                break;
            case NUMBER:
                String numberStr = String.valueOf(valueWithDataType.getItem2());
                // The presence of a dot picks the type: "3.5" gives Double 3.5 and "42" gives Long
                // 42; NumberUtils returns 0 instead of throwing when the text cannot be parsed,
                // e.g. "abc".
                if (numberStr.contains(".")) {
                    returnValue = NumberUtils.toDouble(valueWithDataType.getItem2().toString());
                } else {
                    returnValue = NumberUtils.toLong(valueWithDataType.getItem2().toString());
                }
                break;
            case BOOLEAN:
                // BooleanUtils accepts true, yes and on in any case; any other text, including
                // null, gives false.
                returnValue = BooleanUtils.toBoolean(String.valueOf(valueWithDataType.getItem2()));
                break;
            case BINARY:
                // Expects a JSON array of integers such as [1,2,255], wrapped as a BinaryStream.
                returnValue = new BinaryStream(JSON.parseArray(String.valueOf(valueWithDataType.getItem2()), Integer.class));
                break;
            case DATE:
                String strValue = String.valueOf(valueWithDataType.getItem2());
                // A blank value means the current time as epoch milliseconds, and "iso" means the
                // current time formatted as an ISO-style string with a literal Z suffix.
                if (StringUtils.isBlank(strValue)) {
                    returnValue = System.currentTimeMillis();
                } else {
                    returnValue = "iso".equals(strValue) ? DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : returnValue;
                }
                break;
            case TEXT:
                returnValue = valueWithDataType.getItem2();
                break;
        }
        return returnValue;
    }

    /**
     * Maps the alias names offered to users onto the field names stored in the tag value JSON; any
     * other name is used unchanged.
     */
    private String toField(String inName) {
        switch (inName) {
            case "value":
                return "value";
            case "prevalue":
                return "old_value";
            case "ts":
                return "basic_ts";
            case "prets":
                return "old_basic_ts";
            default:
                return inName;
        }
    }

    /**
     * Flattens the nested query result into one map per entity and property: {"e1":{"p1":{"v":5}}}
     * becomes [{"v":5,"entity_id":"e1","custom_property_id":"p1"}].
     */
    private List<Map<String, Object>> formatOut(Map<String, Map<String, Map<String, Object>>> eId2pCustomId2ValueItemMap) {
        List<Map<String, Object>> outList = new ArrayList<>();
        if (MapUtils.isNotEmpty(eId2pCustomId2ValueItemMap)) {
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : eId2pCustomId2ValueItemMap.entrySet()) {
                String eId = entry.getKey();
                Map<String, Map<String, Object>> pCustomId2ValueItemMap = entry.getValue();
                for (Map.Entry<String, Map<String, Object>> entry1 : pCustomId2ValueItemMap.entrySet()) {
                    String pCustomId = entry1.getKey();
                    Map<String, Object> valueItemMap = entry1.getValue();
                    // Keys are added in place to the value maps, so an out_name of entity_id or
                    // custom_property_id is replaced by these identifiers.
                    valueItemMap.put("entity_id", eId);
                    valueItemMap.put("custom_property_id", pCustomId);
                    outList.add(valueItemMap);
                }
            }
        }
        return outList;
    }

    /**
     * 转换【用户设置】中的存储变量
     */
    private void parseVarInUserSettings(final Map<String, Object> settings) {
        Map<String, Map<String, List<FieldMappingItem>>> eId2pCustomId2FieldMappingItemList = new HashMap<>();
        this.dataMapList = (List<Map<String, Object>>) MapUtils.getObject(settings, "map");
        for (Map<String, Object> dataMap : this.dataMapList) {
            String mixId = MapUtils.getString(dataMap, "id");
            // The id field is split on hyphens and only the first two parts are read, so "a-b-c"
            // yields entity a and property segment b.
            String eId = mixId.split("-")[0];
            String pId = mixId.split("-")[1];
            String pCustomId = MapUtils.getString(dataMap, "custom_property_id");
            if (!eId2pCustomId2FieldMappingItemList.containsKey(eId)) {
                Map<String, List<FieldMappingItem>> pCustomId2FieldMappingItemList = new HashMap<>();
                eId2pCustomId2FieldMappingItemList.put(eId, pCustomId2FieldMappingItemList);
            }
            Map<String, List<FieldMappingItem>> pId2FieldMappingItemList = eId2pCustomId2FieldMappingItemList.get(eId);
            if (!pId2FieldMappingItemList.containsKey(pCustomId)) {
                pId2FieldMappingItemList.put(pCustomId, new ArrayList<>());
            }
            List<FieldMappingItem> fieldMappingItems = pId2FieldMappingItemList.get(pCustomId);
            FieldMappingItem fieldMappingItem = new FieldMappingItem();
            fieldMappingItem.setEntityId(eId);
            fieldMappingItem.setPropertyCustomId(pCustomId);
            // Unlike the message-driven path, in_name and out_name get no default here and stay
            // null when absent.
            fieldMappingItem.setInName(MapUtils.getString(dataMap, "in_name"));
            fieldMappingItem.setOutName(MapUtils.getString(dataMap, "out_name"));
            fieldMappingItem.setValueVarType(MapUtils.getString(dataMap, "value_var_type"));
            fieldMappingItem.setValueVar(MapUtils.getString(dataMap, "value_var"));
            fieldMappingItems.add(fieldMappingItem);
        }
        this.map = eId2pCustomId2FieldMappingItemList;
    }

    /**
     * 转换【引用变量】中的存储变量
     */
    private boolean parseVarInVarReference(final RuntimeContext context, final Message message) {
        Map<String, String> varTypeMap = EnumVarType.toMap();
        // Custom is removed too, because in this path it is not an accepted source; the listed
        // range is msg, flow, inst, global.
        varTypeMap.remove(EnumVarType.CUSTOM.getCode());
        if (EnumVarType.UNKNOWN.equals(this.entityVarType) || EnumVarType.CUSTOM.equals(this.entityVarType)) {
            String errName = "IllegalArgumentException";
            String errInfo = String.format("变量【entity_var_type】值【%s】暂未支持，取值范围:【%s】", this.entityVarType.getCode(), varTypeMap.keySet());
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return false;
        }
        if (StringUtils.isBlank(this.entityVar)) {
            String errName = "IllegalArgumentException";
            String errInfo = "变量【entity_var】值需非空，数据格式：[\"entity_id1\", \"entity_id2\"]";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return false;
        }
        if (EnumVarType.UNKNOWN.equals(this.propertyVarType) || EnumVarType.CUSTOM.equals(this.propertyVarType)) {
            String errName = "IllegalArgumentException";
            String errInfo = String.format("变量【property_var_type】值【%s】暂未支持，取值范围:【%s】", this.propertyVarType.getCode(), varTypeMap.keySet());
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return false;
        }
        if (StringUtils.isBlank(this.propertyVar)) {
            String errName = "IllegalArgumentException";
            String errInfo = "变量【property_var】值需非空，数据格式：{\"entity_id1\": [\"custom_property_id1\",\"custom_property_id2\"]}";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return false;
        }
        // The var type's code is passed to EnumDataType.of to choose how parseValue reads
        // entityVar; the result must be a List of entity ids.
        Object objEntityVar = parseValue(context, message, new Tuple<>(EnumDataType.of(this.entityVarType.getCode()), this.entityVar));
        if (!(objEntityVar instanceof List)) {
            String errName = "IllegalArgumentException";
            String errInfo = "变量【entity_var】值数据类型错误，数据格式：[\"entity_id1\", \"entity_id2\"]";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return false;
        }
        // The property source must resolve to a Map from entity id to a list of custom property
        // ids.
        Object objPropertyVar = parseValue(context, message, new Tuple<>(EnumDataType.of(this.propertyVarType.getCode()), this.propertyVar));
        if (!(objPropertyVar instanceof Map)) {
            String errName = "IllegalArgumentException";
            String errInfo = "变量【property_var】值数据类型错误，数据格式：{\"entity_id1\": [\"custom_property_id1\",\"custom_property_id2\"]}";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return false;
        }
        // The mapping rows always come from the message's "map" value, whatever the var types are,
        // and every element must be a map.
        Object objMapVar = parseValue(context, message, new Tuple<>(EnumDataType.MSG, "map"));
        if (!(objMapVar instanceof List)) {
            String errName = "IllegalArgumentException";
            String errInfo = "变量【map】值数据类型错误，请参考输入参数数据格式";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
            return false;
        } else {
            List<Object> listMapVar = (List<Object>) objMapVar;
            for (Object objMap : listMapVar) {
                if (!(objMap instanceof Map)) {
                    String errName = "IllegalArgumentException";
                    String errInfo = "变量【map】值元素数据类型错误，请参考输入参数数据格式";
                    Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
                    PrinterUtils.sendErrorMessage(getFlowId(), getId(), getName(), getType().getName(), msgMap);
                    return false;
                }
            }
        }
        this.dataMapList = (List<Map<String, Object>>) objMapVar;
        Map<String, Map<String, Map<String, String>>> eId2pCustomId2ValueSettingsMap = new HashMap<>();
        for (Map<String, Object> dataMap : this.dataMapList) {
            String eId = MapUtils.getString(dataMap, "entity_id");
            // Rows without an entity id are skipped entirely and never produce items.
            if (StringUtils.isBlank(eId)) continue;
            if (!eId2pCustomId2ValueSettingsMap.containsKey(eId)) {
                Map<String, Map<String, String>> pCustomId2ValueSettingMap = new HashMap<>();
                eId2pCustomId2ValueSettingsMap.put(eId, pCustomId2ValueSettingMap);
            }
            Map<String, Map<String, String>> pCustomId2ValueSettingMap = eId2pCustomId2ValueSettingsMap.get(eId);
            String pCustomId = MapUtils.getString(dataMap, "custom_property_id");
            // Only the first row for an entity and property sets its value source; value_var_type
            // defaults to the TEXT code and value_var to an empty string, which push mode then
            // writes as null.
            if (StringUtils.isNotBlank(pCustomId) && !pCustomId2ValueSettingMap.containsKey(pCustomId)) {
                pCustomId2ValueSettingMap.put(pCustomId, new HashMap<String, String>() {{
                    put("value_var_type", MapUtils.getString(dataMap, "value_var_type", EnumDataType.TEXT.getCode()));
                    put("value_var", MapUtils.getString(dataMap, "value_var", ""));
                }});
            }
        }
        List<String> eIds = (List<String>) objEntityVar;
        Map<String, List<String>> eId2pCustomIdsMap = (Map<String, List<String>>) objPropertyVar;
        Map<String, Map<String, List<FieldMappingItem>>> eId2pCustomId2FieldMappingItemList = new HashMap<>();
        // One item is created for each pair of entity and listed property from each element of the
        // message "map" list that names that entity and property, with that element's own names.
        for (String eId : eIds) {
            // An entity missing from the property map gets an empty list and so produces no entry
            // in the result.
            List<String> pCustomIds = (List<String>) MapUtils.getObject(eId2pCustomIdsMap, eId, new ArrayList<>());
            for (String pCustomId : pCustomIds) {
                for (Map<String, Object> dataMap : this.dataMapList) {
                    // The containers are created before the match check, so a pair listed in the
                    // property map but absent from every row still appears with an empty item
                    // list: queried it yields an empty map, pushed it sends null.
                    if (!eId2pCustomId2FieldMappingItemList.containsKey(eId)) {
                        Map<String, List<FieldMappingItem>> pCustomId2FieldMappingItemList = new HashMap<>();
                        eId2pCustomId2FieldMappingItemList.put(eId, pCustomId2FieldMappingItemList);
                    }
                    Map<String, List<FieldMappingItem>> pId2FieldMappingItemList = eId2pCustomId2FieldMappingItemList.get(eId);
                    if (!pId2FieldMappingItemList.containsKey(pCustomId)) {
                        pId2FieldMappingItemList.put(pCustomId, new ArrayList<>());
                    }
                    if (!eId.equals(MapUtils.getString(dataMap, "entity_id")) || !pCustomId.equals(MapUtils.getString(dataMap, "custom_property_id"))) continue;
                    List<FieldMappingItem> fieldMappingItems = pId2FieldMappingItemList.get(pCustomId);
                    FieldMappingItem fieldMappingItem = new FieldMappingItem();
                    fieldMappingItem.setEntityId(eId);
                    fieldMappingItem.setPropertyCustomId(pCustomId);
                    // Missing names default to value, so a row with only ids reads or writes the
                    // current value under the key value.
                    fieldMappingItem.setInName(MapUtils.getString(dataMap, "in_name", "value"));
                    fieldMappingItem.setOutName(MapUtils.getString(dataMap, "out_name", "value"));
                    // The value source comes from the first row for this pair, not from the
                    // current row, so two rows for one pair with different value_var both carry
                    // the first one's setting.
                    Map<String, Map<String, String>> pCustomId2ValueSettingsMap = eId2pCustomId2ValueSettingsMap.get(eId);
                    if (MapUtils.isNotEmpty(pCustomId2ValueSettingsMap)) {
                        Map<String, String> valueSettingsMap = pCustomId2ValueSettingsMap.get(pCustomId);
                        if (MapUtils.isNotEmpty(valueSettingsMap)) {
                            fieldMappingItem.setValueVarType(MapUtils.getString(valueSettingsMap, "value_var_type"));
                            fieldMappingItem.setValueVar(MapUtils.getString(valueSettingsMap, "value_var"));
                        }
                    }
                    fieldMappingItems.add(fieldMappingItem);
                }
            }
        }
        // Replaces the mapping built for any earlier message, so each message sees only its own
        // pairs.
        this.map = eId2pCustomId2FieldMappingItemList;
        return true;
    }
}
