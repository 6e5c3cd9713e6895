/*
 * Implements a rule-engine node that either reads or writes the tag values of entity properties,
 * depending on the is_query_enable setting. The constructor turns the "map" list in the settings
 * into a nested lookup from entity ID to custom property ID to field mapping items, and
 * processMessage walks that lookup for every message. In query mode it builds a Redis hash key and
 * field names through the meta record sets, reads the stored values in one batch per entity,
 * renames fields through toField, and puts the result into the payload of a cloned message. In
 * write mode it resolves each property's value through parseValue from shared variables, the
 * message or a literal, and passes the values of each entity to setTagValueByEntity.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.BinaryStream;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.Message.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PrinterUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 实体-测点。
 * </p>
 *
 */
public class RuleEngineEntityTagNode extends AbsNode {

    /**
     * 日志记录器。
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineEntityTagNode.class);

    /**
     * 是否是查询。
     */
    private final boolean isQueryEnable;

    /**
     * 实体变量类型。全局共享变量，流程共享变量，实例共享变量，消息变量，选择框。
     */
    private final EnumVarType entityVarType;

    /**
     * 实体变量名称。
     */
    private final String entityVarName;

    /**
     * 属性变量类型。全局共享变量，流程共享变量，实例共享变量，消息变量，选择框。
     */
    private final EnumVarType propertyVarType;

    /**
     * 属性变量名称。
     */
    private final String propertyVarName;

    /**
     * 实体属性字段映射关系。
     */
    private final Map<String, Map<String, List<FieldMappingItem>>> map;

    /**
     * 变量类型枚举。
     */
    enum EnumVarType {
        /**
         * 未知
         */
        UNKNOWN("unknown", "未知"),

        /**
         * 消息变量
         */
        MSG("msg", "msg."),

        /**
         * 流程共享变量
         */
        FLOW("flow", "flow."),

        /**
         * 实例共享变量
         */
        INST("inst", "inst."),

        /**
         * 全局共享变量
         */
        GLOBAL("global", "global."),

        /**
         * 选择框
         */
        SELECT("select", "选择框");

        /**
         * 枚举代码。
         */
        private final String code;

        /**
         * 获取枚举代码。
         *
         * @return 枚举代码。
         */
        public String getCode() {
            return code;
        }

        /**
         * 枚举描述。
         */
        private final String desc;

        /**
         * 获取枚举描述。
         *
         * @return 枚举描述。
         */
        public String getDesc() {
            return desc;
        }

        /**
         * 构造函数。
         *
         * @param code 类型代码。
         * @param desc 类型描述。
         */
        private EnumVarType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /**
         * 解析枚举代码找到对应的枚举值。
         *
         * @param code 枚举代码。
         * @return 枚举值。
         */
        public static EnumVarType of(String code) {
            // A null code skips the search, and values are matched on code rather than on desc, so
            // "msg" gives MSG but "msg." does not.
            if (code != null) {
                for (EnumVarType value : EnumVarType.values()) {
                    if (value.code.equals(code)) {
                        return value;
                    }
                }
            }

            // A null or unmatched code falls back to UNKNOWN instead of throwing, so an
            // unrecognized setting still lets the node be constructed.
            return UNKNOWN;
        }
    }

    /**
     * 属性字段映射关系项。
     */
    public static class FieldMappingItem {

        /**
         * 模型ID。
         */
        private String modelId;

        /**
         * 实体ID。
         */
        private String entityId;

        /**
         * 属性ID。
         */
        private String propertyId;

        /**
         * 自定义属性ID。
         */
        private String propertyCustomId;

        /**
         * 流入字段名称。
         */
        private String inName;

        /**
         * 流入字段说明。
         */
        private String inDesc;

        /**
         * 流出字段名称。
         */
        private String outName;

        /**
         * 流出字段值数据类型。
         */
        private String outDataType;

        /**
         * 流出字段值引用变量类型。
         */
        private String outValueRefVarType;

        /**
         * 流出字段值引用变量名称。
         */
        private String outValueRefVarName;

        /**
         * 获取模型ID。
         *
         * @return 模型ID。
         */
        public String getModelId() {
            return modelId;
        }

        /**
         * 设置模型ID。
         *
         * @param modelId 模型ID。
         */
        public void setModelId(String modelId) {
            this.modelId = modelId;
        }

        /**
         * 获取实体ID。
         *
         * @return 实体ID。
         */
        public String getEntityId() {
            return entityId;
        }

        /**
         * 设置实体ID。
         *
         * @param entityId 实体ID。
         */
        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        /**
         * 获取属性ID。
         *
         * @return 属性ID。
         */
        public String getPropertyId() {
            return propertyId;
        }

        /**
         * 设置属性ID。
         *
         * @param propertyId 属性ID。
         */
        public void setPropertyId(String propertyId) {
            this.propertyId = propertyId;
        }

        /**
         * 获取自定义属性ID。
         *
         * @return 自定义属性ID。
         */
        public String getPropertyCustomId() {
            return propertyCustomId;
        }

        /**
         * 设置自定义属性ID。
         *
         * @param propertyCustomId 自定义属性ID。
         */
        public void setPropertyCustomId(String propertyCustomId) {
            this.propertyCustomId = propertyCustomId;
        }

        /**
         * 获取流入字段名称。
         *
         * @return 流入字段名称。
         */
        public String getInName() {
            return inName;
        }

        /**
         * 设置流入字段名称。
         *
         * @param inName 流入字段名称。
         */
        public void setInName(String inName) {
            this.inName = inName;
        }

        /**
         * 获取流入字段说明。
         *
         * @return 流入字段说明。
         */
        public String getInDesc() {
            return inDesc;
        }

        /**
         * 设置流入字段说明。
         *
         * @param inDesc 流入字段说明。
         */
        public void setInDesc(String inDesc) {
            this.inDesc = inDesc;
        }

        /**
         * 获取流出字段名称。
         *
         * @return 流出字段名称。
         */
        public String getOutName() {
            return outName;
        }

        /**
         * 设置流出字段名称。
         *
         * @param outName 流出字段名称。
         */
        public void setOutName(String outName) {
            this.outName = outName;
        }

        /**
         * 获取流出字段值数据类型。
         *
         * @return 流出字段值数据类型。
         */
        public String getOutDataType() {
            return outDataType;
        }

        /**
         * 设置流出字段值数据类型。
         *
         * @param outDataType 流出字段值数据类型。
         */
        public void setOutDataType(String outDataType) {
            this.outDataType = outDataType;
        }

        /**
         * 获取流出字段值引用变量类型。
         *
         * @return 流出字段值引用变量类型。
         */
        public String getOutValueRefVarType() {
            return outValueRefVarType;
        }

        /**
         * 设置流出字段值引用变量类型。
         *
         * @param outValueRefVarType 流出字段值引用变量类型。
         */
        public void setOutValueRefVarType(String outValueRefVarType) {
            this.outValueRefVarType = outValueRefVarType;
        }

        /**
         * 获取流出字段值引用变量名称。
         *
         * @return 流出字段值引用变量名称。
         */
        public String getOutValueRefVarName() {
            return outValueRefVarName;
        }

        /**
         * 设置流出字段值引用变量名称。
         *
         * @param outValueRefVarName 流出字段值引用变量名称。
         */
        public void setOutValueRefVarName(String outValueRefVarName) {
            this.outValueRefVarName = outValueRefVarName;
        }
    }

    /**
     * 构造函数。
     *
     * @param ruleEngineNodeMap 规则引擎节点信息Map。
     */
    public RuleEngineEntityTagNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);

        // All node options live under "settings"; the MapUtils getters give null or false for
        // absent keys, so a missing is_query_enable means write mode.
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        isQueryEnable = MapUtils.getBooleanValue(settings, "is_query_enable");
        entityVarType = EnumVarType.of(MapUtils.getString(settings, "entity_var_type"));
        entityVarName = MapUtils.getString(settings, "entity_var_name");
        propertyVarType = EnumVarType.of(MapUtils.getString(settings, "property_var_type"));
        propertyVarName = MapUtils.getString(settings, "property_var_name");

        // The "map" entry must be present as a list, because the loop below iterates it directly;
        // each element describes one field mapping of one entity property.
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) MapUtils.getObject(settings, "map");

        Map<String, Map<String, List<FieldMappingItem>>> eId2pCustomId2FieldMappingItemList = new HashMap<>();

        for (Map<String, Object> dataMap : dataMapList) {
            String mixId = MapUtils.getString(dataMap, "id");
            // The id must be an entity ID and a property ID joined by "-": "e1-p7" gives eId "e1"
            // and pId "p7"; an id with no "-" has no second part, and the [1] index throws.
            String eId = mixId.split("-")[0];
            String pId = mixId.split("-")[1];
            String pCustomId = MapUtils.getString(dataMap, "custom_property_id");

            // Items are grouped by entity first, and the inner map is created the first time an
            // entity appears.
            if (!eId2pCustomId2FieldMappingItemList.containsKey(eId)) {
                Map<String, List<FieldMappingItem>> pCustomId2FieldMappingItemList = new HashMap<>();
                eId2pCustomId2FieldMappingItemList.put(eId, pCustomId2FieldMappingItemList);
            }

            Map<String, List<FieldMappingItem>> pId2FieldMappingItemList = eId2pCustomId2FieldMappingItemList.get(eId);
            // The inner key is the custom property ID, not pId, so rows sharing a
            // custom_property_id (for example one row per in_name) collect into one list.
            if (!pId2FieldMappingItemList.containsKey(pCustomId)) {
                pId2FieldMappingItemList.put(pCustomId, new ArrayList<FieldMappingItem>());
            }

            List<FieldMappingItem> fieldMappingItems = pId2FieldMappingItemList.get(pCustomId);
            FieldMappingItem fieldMappingItem = new FieldMappingItem();
            String model = MapUtils.getString(dataMap, "model");
            // Keeps the text after the last "(" and drops any ")": "Pump(m01)" gives "m01", while
            // a model with no "(" is kept whole because lastIndexOf returns -1 and the substring
            // starts at 0.
            fieldMappingItem.setModelId(model.substring(model.lastIndexOf("(") + 1).replace(")", ""));
            fieldMappingItem.setEntityId(eId);
            fieldMappingItem.setPropertyId(pId);
            fieldMappingItem.setPropertyCustomId(pCustomId);
            fieldMappingItem.setInName(MapUtils.getString(dataMap, "in_name"));
            fieldMappingItem.setOutName(MapUtils.getString(dataMap, "out_name"));
            fieldMappingItem.setOutDataType(MapUtils.getString(dataMap, "out_data_type"));
            fieldMappingItem.setOutValueRefVarType(MapUtils.getString(dataMap, "out_value_ref_var_type"));
            fieldMappingItem.setOutValueRefVarName(MapUtils.getString(dataMap, "out_value_ref_var_name"));
            fieldMappingItems.add(fieldMappingItem);
        }

        // Assigned once here; processMessage only reads this lookup afterwards.
        this.map = eId2pCustomId2FieldMappingItemList;
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        // An inactive node logs its flow and node names and IDs, then returns before
        // super.start(), so the base start logic does not run for it.
        if (!this.getActive()) {
            LOGGER.info("规则引擎【{}({})】节点【{}({})】未激活", this.getFlowName(), this.getFlowId(), this.getName(), this.getId());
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

    @Override
    public Message processMessage(Message message) {
        // Works on a clone so the incoming message stays unchanged; the clone is what both modes
        // return.
        Message newMessage = message.clone();
        RuntimeContext context = this.getRuntimeContext();

        Meta meta = context.getMeta();
        // Without meta no record set can be reached, so the node sends an error message describing
        // a null meta and returns null instead of a message.
        if (meta == null) {
            LOGGER.error("规则引擎【{}】节点【{}】获取到的【meta】是空指针", this.getFlowName(), this.getName());

            // 构造error错误消息
            String errName = "NullPointerException";
            String errInfo = "变量【meta】是空指针";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);

            // 发送错误消息
            PrinterUtils.sendErrorMessage(this.getFlowId(), this.getId(), this.getName(), this.getType().getName(), msgMap);
            return null;
        }
        // Record sets are looked up by name: eTagValueRs builds the tag value key and field names,
        // and redisRs performs the hash read.
        RecordSet eTagValueRs = meta.get("iiot_thing_entity_tagvalue");
        RecordSet redisRs = meta.get("redis_utils");

        // The mode is fixed at construction, so a given node instance only reads or only writes.
        if (isQueryEnable) {
            Map<String, Map<String, Map<String, Object>>> payload = new HashMap<>();

            // First pass: collect the custom property IDs to read for each entity, so each entity
            // needs one key build and one batched read.
            Map<String, List<String>> eId2pCustomIdListMap = new HashMap<>();
            for (Map.Entry<String, Map<String, List<FieldMappingItem>>> entry1 : this.map.entrySet()) {
                String eId = entry1.getKey();
                if (!eId2pCustomIdListMap.containsKey(eId)) {
                    eId2pCustomIdListMap.put(eId, new ArrayList<String>());
                }

                Map<String, List<FieldMappingItem>> pCustomId2FieldMappingItemList = entry1.getValue();
                for (Map.Entry<String, List<FieldMappingItem>> entry2 : pCustomId2FieldMappingItemList.entrySet()) {
                    String pCustomId = entry2.getKey();
                    eId2pCustomIdListMap.get(eId).add(pCustomId);
                }
            }

            Map<String, Map<String, Map<String, Object>>> eId2pCustomId2FieldValueMap = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : eId2pCustomIdListMap.entrySet()) {
                String eId = entry.getKey();
                if (!eId2pCustomId2FieldValueMap.containsKey(eId)) {
                    eId2pCustomId2FieldValueMap.put(eId, new HashMap<String, Map<String, Object>>());
                }

                List<String> pCustomIds = entry.getValue();
                // One hash key per entity; every property of that entity is read as a field of
                // that one hash.
                String tagValueKey = (String) eTagValueRs.call("makeTagValueKey", eId);

                List<String> tagValueFieldList = (List<String>) eTagValueRs.call("makeTagValueFieldBatch", eId, pCustomIds);
                // HMGET returns one value per requested field, and the loop below pairs the i-th
                // value with pCustomIds.get(i), so the field list has to keep the order of
                // pCustomIds.
                List<String> tagValueFieldValues = (List<String>) redisRs.call("hmget", tagValueKey, tagValueFieldList.toArray(new String[]{}));
                for (int i = 0; i < tagValueFieldValues.size(); i++) {
                    String tagValueFieldValue = tagValueFieldValues.get(i);

                    Map<String, Object> fieldValueMap = new HashMap<>();
                    // A missing or blank stored value becomes an empty map, so later field lookups
                    // give null instead of failing.
                    if (StringUtils.isNotBlank(tagValueFieldValue)) {
                        fieldValueMap = (Map<String, Object>) JSON.parseObject(tagValueFieldValue, Map.class);
                    }

                    String pCustomId = pCustomIds.get(i);
                    // Logs the parsed value of each property as JSON, one line per entity and
                    // property read.
                    LOGGER.info("规则引擎-->实体【{}】获取属性【{}】测点值：{}", eId, pCustomId, JSON.toJSONString(fieldValueMap));
                    eId2pCustomId2FieldValueMap.get(eId).put(pCustomId, fieldValueMap);
                }
            }

            // Second pass: projects the stored fields of each entity and property onto the
            // configured output names.
            for (Map.Entry<String, Map<String, List<FieldMappingItem>>> entry1 : this.map.entrySet()) {
                String eId = entry1.getKey();
                Map<String, List<FieldMappingItem>> pCustomId2FieldMappingItemList = entry1.getValue();

                Map<String, Map<String, Object>> pId2FieldValueMap = new HashMap<>();
                for (Map.Entry<String, List<FieldMappingItem>> entry2 : pCustomId2FieldMappingItemList.entrySet()) {
                    String pCustomId = entry2.getKey();
                    List<FieldMappingItem> fieldMappingItems = entry2.getValue();

                    // When two items share an in_name, the later item's out_name wins, since the
                    // map keeps one entry per key.
                    Map<String, String> inName2outNameMap = new HashMap<>();
                    for (FieldMappingItem fieldMappingItem : fieldMappingItems) {
                        inName2outNameMap.put(fieldMappingItem.getInName(), fieldMappingItem.getOutName());
                    }

                    Map<String, Object> tagValueFieldValue = new HashMap<>();
                    for (Map.Entry<String, String> entry3 : inName2outNameMap.entrySet()) {
                        String inName = entry3.getKey();
                        // Translates the configured input name into the stored field name, for
                        // example "prets" into "old_basic_ts", before the parsed value is read.
                        String newInName = this.toField(inName);
                        String outName = entry3.getValue();

                        // Example: an item with in_name "ts" and out_name "time" reads "basic_ts"
                        // from the stored map and writes it under "time"; an absent stored key
                        // writes null.
                        tagValueFieldValue.put(outName, eId2pCustomId2FieldValueMap.get(eId).get(pCustomId).get(newInName));
                    }

                    pId2FieldValueMap.put(pCustomId, tagValueFieldValue);
                }

                payload.put(eId, pId2FieldValueMap);
            }

            // The result is shaped as entity ID to custom property ID to output name to value, and
            // it replaces the clone's payload as JSON.
            newMessage.setPayload(EnumDataType.JSON, payload);
        } else {
            // Write mode: the clone keeps its payload, and the resolved values are only pushed to
            // the tag store.
            Map<String, Map<String, Object>> data = new HashMap<>();
            for (Map.Entry<String, Map<String, List<FieldMappingItem>>> entry : this.map.entrySet()) {
                String eId = entry.getKey();
                Map<String, List<FieldMappingItem>> pCustomId2FieldMappingItemList = entry.getValue();

                Map<String, Object> pCustomId2FieldValueMap = new HashMap<>();
                for (Map.Entry<String, List<FieldMappingItem>> entry1 : pCustomId2FieldMappingItemList.entrySet()) {
                    String pCustomId = entry1.getKey();
                    List<FieldMappingItem> fieldMappingItems = entry1.getValue();

                    Map<String, Object> tagValueFieldValue = new HashMap<>();
                    for (FieldMappingItem fieldMappingItem : fieldMappingItems) {
                        // Only mappings whose in_name is "value" are written; other fields such as
                        // "ts" are skipped in this mode.
                        if (!fieldMappingItem.getInName().equals("value")) {
                            continue;
                        }

                        String inName = fieldMappingItem.getInName();
                        String outValueRefVarType = fieldMappingItem.getOutValueRefVarType();
                        String outValueRefVarName = fieldMappingItem.getOutValueRefVarName();
                        // The stored type code is converted to a message data type and paired in a
                        // tuple with the reference name, which is the form parseValue takes.
                        EnumDataType enumOutValueRefVarType = EnumDataType.of(outValueRefVarType);
                        tagValueFieldValue.put(inName, this.parseValue(context, message, new Tuple(enumOutValueRefVarType, outValueRefVarName)));
                    }
                    // A property with no "value" mapping still gets an entry, holding null,
                    // because get on the empty map returns null.
                    pCustomId2FieldValueMap.put(pCustomId, tagValueFieldValue.get("value"));
                }

                data.put(eId, pCustomId2FieldValueMap);
            }

            // Values are written one entity at a time, each call passing that entity's whole map
            // from custom property ID to value.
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

    private Object parseValue(RuntimeContext context, Message message, Tuple<EnumDataType, Object> valueWithDataType) {
        // A missing tuple, type or name gives null, so the cases below can rely on getItem2() not
        // being null.
        if (valueWithDataType == null || valueWithDataType.getItem1() == null || valueWithDataType.getItem2() == null) {
            return null;
        }

        Object returnValue = null;

        switch (valueWithDataType.getItem1()) {
            // The shared-variable cases turn dotted names into colon-separated keys, so
            // "line.temp" becomes "line:temp", before looking them up in the runtime context.
            case GLOBAL_SHARED_VAR:
                // 解析全局共享变量
                String newGlobalKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = context.getGlobalSharedVar(newGlobalKey);
                break;

            case FLOW_SHARED_VAR:
                // 解析流程共享变量
                String newFlowKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = context.getFlowSharedVar(newFlowKey);
                break;

            case ENV_SHARED_VAR:
                // 解析环境变量
                String newEnvKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = context.getEnvSharedVar(newEnvKey);
                break;

            case INST_SHARED_VAR:
                // 解析实例共享变量
                String newInstKey = String.valueOf(valueWithDataType.getItem2()).replace(".", ":");
                returnValue = context.getInstSharedVar(newInstKey);
                break;

            case MSG:
                // 解析消息变量
                String keyWithDot = String.valueOf(valueWithDataType.getItem2());
                returnValue = message.getValue(keyWithDot);
                break;

            case JSON:
                // 解析JSON变量，字符串和Map解析为Map，List解析为数组
                String jsonStr = null;
                Object valueObj = valueWithDataType.getItem2();
                // A String is parsed as a JSON object; a Map is serialized and parsed again, which
                // gives a new map instead of the same instance.
                if (valueObj instanceof String) {
                    jsonStr = valueObj.toString();
                    returnValue = JSON.parseObject(jsonStr, Map.class);
                } else if (valueObj instanceof Map) {
                    jsonStr = JSON.toJSONString(valueObj);
                    returnValue = JSON.parseObject(jsonStr, Map.class);
                } else if (valueObj instanceof List) {
                    jsonStr = JSON.toJSONString(valueObj);
                    returnValue = JSON.parseArray(jsonStr, Object.class);
                } else {
                    // Any other type is returned as given.
                    returnValue = valueObj;
                }
                break;

            case NUMBER:
                // 解析数字变量
                String numberStr = String.valueOf(valueWithDataType.getItem2());
                // A dot selects floating point: "3.5" gives the Double 3.5 and "42" gives the Long
                // 42; text that NumberUtils cannot parse gives 0.
                if (numberStr.contains(".")) {
                    returnValue = NumberUtils.toDouble(valueWithDataType.getItem2().toString());
                } else {
                    returnValue = NumberUtils.toLong(valueWithDataType.getItem2().toString());
                }
                break;

            case BOOLEAN:
                // 解析逻辑变量
                returnValue = BooleanUtils.toBoolean(String.valueOf(valueWithDataType.getItem2()));
                break;

            case BINARY:
                // 解析二进制变量
                returnValue = new BinaryStream(JSON.parseArray(String.valueOf(valueWithDataType.getItem2()), Integer.class));
                break;

            case DATE:
                // 解析时间日期变量
                String strValue = String.valueOf(valueWithDataType.getItem2());
                // Blank text gives the current epoch milliseconds, "iso" gives the current time
                // formatted with the pattern below, and any other text leaves the result null.
                if (StringUtils.isBlank(strValue)) {
                    returnValue = System.currentTimeMillis();
                } else if ("iso".equals(strValue)) {
                    returnValue = DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                }
                break;

            case TEXT:
                // 解析字符串变量
                returnValue = valueWithDataType.getItem2();
                break;

            // Data types that have no case here give null.
            default:
                break;
        }

        return returnValue;
    }

    private String toField(String inName) {
        // Maps configured input names onto the stored field names used in query mode: "value"
        // stays "value", "prevalue" becomes "old_value", "ts" becomes "basic_ts", "prets" becomes
        // "old_basic_ts", and any other name is returned unchanged.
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
}
