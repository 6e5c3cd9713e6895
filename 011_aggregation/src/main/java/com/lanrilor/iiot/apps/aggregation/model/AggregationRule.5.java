package com.lanrilor.iiot.apps.aggregation.model;
import com.lanrilor.iiot.apps.aggregation.common.AggDataUtil;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.AggregationConstant;
import com.lanrilor.iiot.apps.aggregation.common.GroovyUtils;
import com.lanrilor.iiot.apps.aggregation.common.ModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.enums.AdjacentType;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_aggregation_rule", displayName = "聚合规则", displayFormat = "{name}", isAutoLog = Bool.True, type = Model.ModelType.Buss)
public class AggregationRule extends BaseModel<AggregationRule> {

    private static final Logger logger = LoggerFactory.getLogger(AggregationRule.class);

    @Property(displayName = "规则名称", dataType = DataType.STRING, length = 128, toolTips = "请输入规则名称", displayForModel = true)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    @Property(displayName = "描述", toolTips = "请输入描述", length = 500)
    private String description;

    public void updateAggModelToEngine(RecordSet rs, Map<String, Object> values) {

        // temp is a copy, so the renaming of id and name below does not change the caller's
        // values.
        Map<String, Object> temp = new HashMap<>(values);
        String modelId = (String) temp.get("model_id");
        // 获取物模型
        ModelMeta modelMetaByModelId = ModelUtil.getModelById(rs, modelId);
        String modelNameByModelId = modelMetaByModelId.getName();
        // The rule's own id is kept as origin_id before id is replaced with the generated
        // aggregate model id.
        temp.put("origin_id", values.get("id"));
        // 给聚合规则生成聚合模型名字
        temp.put("name", AggModelUtil.getAggModelName(modelNameByModelId, (String) temp.get("name"), (String) temp.get("entity_id")));
        // 生成模型id
        String aggModelId = AggModelUtil.getAggModelId(modelId, (String) temp.get("aggregation_rule_id"), (String) temp.get("entity_id"));
        temp.put("id", aggModelId);
        ModelMeta modelMeta = AggDataUtil.transMap2ModelMeta(temp);
        // dest_store is passed as it is. The registered model gets this name as its only parent.
        String parent_name = getDataModelName(rs, values.get("dest_store"));
        // The type and abstract flags are set both before and after setAttrs. The second pair runs
        // last, so it decides the final values if setAttrs changes them.
        modelMeta.setType(ModelTypeEnum.Memory);
        modelMeta.setIsAbstract(Bool.True);
        modelMeta.setParents(Collections.singletonList(parent_name));
        modelMeta.setAttrs(temp);
        modelMeta.setType(ModelTypeEnum.Memory);
        modelMeta.setIsAbstract(Bool.True);
        // The App argument is set before registering, and before removing in
        // removeAggModelFromEngine.
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(modelMeta);
        Map<String, Object> destStore = MapUtils.getMap(values, "dest_store");
        // With no dest_store map, the model is registered but no destination store is initialised.
        if (MapUtils.isNotEmpty(destStore)) {
            initDestStore(rs, values, destStore, aggModelId);
        }
    }

    private void initDestStore(RecordSet rs, Map<String, Object> values, Map destStore, String aggModelId) {
        // A built-in source passes true to the init method. For "other", the dialect comes from
        // dest_data_type and false is passed. Unmatched values do nothing.
        if ("tdengine".equals(destStore.get("dest_source"))) {
            initTdEngineDefault(rs, aggModelId, values);
        } else if ("influxdb".equals(destStore.get("dest_source"))) {
            initInfluxDBDefault(rs, aggModelId, values);
        } else if ("mysql".equals(destStore.get("dest_source"))) {
            initMysqlDefault(rs, true, aggModelId, values);
        } else if ("oracle".equals(destStore.get("dest_source"))) {
            initOracleDefault(rs, true, aggModelId, values);
        } else if ("gaussdb".equals(destStore.get("dest_source"))) {
            initGaussdbDefault(rs, true, aggModelId, values);
        }  else if ("postgresql".equals(destStore.get("dest_source"))) {
            initPostgresqlDefault(rs, true, aggModelId, values);
        }  else if ("oceanbase".equals(destStore.get("dest_source"))) {
            initOceanBaseDefault(rs, true, aggModelId, values);
        } else if ("other".equals(destStore.get("dest_source"))) {
            if ("mysql".equals(destStore.get("dest_data_type"))) {
                initMysqlDefault(rs, false, aggModelId, values);
            } else if ("oracle".equals(destStore.get("dest_data_type"))) {
                initOracleDefault(rs, false, aggModelId, values);
            } else if ("gaussdb".equals(destStore.get("dest_data_type"))) {
                initGaussdbDefault(rs, false, aggModelId, values);
            } else if ("postgresql".equals(destStore.get("dest_data_type"))) {
                initPostgresqlDefault(rs, false, aggModelId, values);
            } else if ("oceanbase".equals(destStore.get("dest_data_type"))) {
                initOceanBaseDefault(rs, false, aggModelId, values);
            }
        }
    }

    public void removeAggModelFromEngine(RecordSet rs, Set<String> modelIds) {
        rs.getMeta().addArgument("App", AggregationConstant.CURRENT_APP_NAME);
        for (String modelId : modelIds) {
            // Incoming ids are converted to their final ids before removal.
            rs.getMeta().removeBaseMeta(AggDataUtil.transOriginalId2FinalId(modelId));
        }
    }

    /**
     * 查询下拉-本地数据源表格
     */
    @MethodService(description = "查询下拉数据源表格")
    public List<String> searchDestDataSource(RecordSet rs) {
        List<String> result = new ArrayList<>();
        Properties dbcpProperty = ConfigUtils.load("dbcp.properties");
        String url = dbcpProperty.getProperty("url", "");
        // Only the first matching dialect found in the dbcp url is offered. An empty or missing
        // url adds none of them. The time-series option depends on the default store model, and
        // "other" is always last.
        if (url.contains("mysql")) {
            result.add("mysql");
        } else if (url.contains("oracle")) {
            result.add("oracle");
        } else if (url.contains("gaussdb")) {
            result.add("gaussdb");
        } else if (url.contains("oceanBase")) {
            result.add("oceanBase");
        } else if (url.contains("postgresql")) {
            result.add("postgresql");
        }

        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        if (!"time_series_store".equals(storeModelName)) {
            if ("iiot_tdengine".equals(storeModelName)) {
                result.add("tdengine");
            } else if ("iiot_influxdb".equals(storeModelName)) {
                result.add("influxdb");
            }
        }
        result.add("other");

        return result;
    }

    /**
     * 查询其他下拉-第三方数据源表格
     */
    @MethodService(description = "查询其他下拉数据源")
    public List<Map<String, String>> searchOtherDataSource(RecordSet rs) {
        List<Map<String, String>> result = new ArrayList<>();
        // 首先查询当前数据源都支持哪些方言
        Filter filter = Filter.equal("is_delete", false);
        filter.and(Filter.equal("is_delete", false));
        filter.and(Filter.equal("is_time_series_db", false));
        List<Map<String, Object>> dbList = rs.getMeta().get("iiot_db_config").search(filter, Arrays.asList("type"), 1000, 0, "");

        if (CollectionUtils.isNotEmpty(dbList)) {
            List<String> typeList = dbList.stream().map(map -> map.get("type").toString()).collect(Collectors.toList());
            List<Map<String, Object>> dbTypeList = rs.getMeta().get("iiot_db_config_type").search(Filter.in("db_type_value", typeList), Arrays.asList("db_type_key"), 1000, 0, "");

            if (CollectionUtils.isNotEmpty(dbTypeList)) {
                Set<String> typeKeyList = new HashSet<>();
                for (Map<String, Object> map : dbTypeList) {
                    // Duplicate db_type_key values are skipped. The label keeps the key's original
                    // case and the value is lower-cased.
                    if (typeKeyList.contains(map.get("db_type_key").toString())) {
                        continue;
                    }
                    result.add(new HashMap<String, String>() {{
                        put("label", map.get("db_type_key").toString());
                        put("value", map.get("db_type_key").toString().toLowerCase());
                    }});
                    typeKeyList.add(map.get("db_type_key").toString());
                }
            }
        }
        return result;
    }

    /**
     * 添加设备实体ID到该物模型下所有的聚合规则
     */
    public void addEntityIdToAllAggRule(RecordSet rs, List<String> entityIds) {
        for (String entityId : entityIds) {
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            Filter filter = Filter.equal("entity_id", entityId);
            filter.and(Filter.equal("model_id", modelId));
            // This finds the rules for this entity and its model.
            List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("rule_engine_id", "is_enable", "auto_exec"), 1000000, 0, null);
            if (aggRuleList.size() == 0) {
                continue;
            }
            for (Map<String, Object> aggRuleItem : aggRuleList) {
                // Rules that have no rule engine are skipped.
                if (aggRuleItem.get("rule_engine_id") == null) {
                    continue;
                }
                String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();

                // 启动规则引擎
                if (aggRuleItem.get("auto_exec") == null || ((Boolean) aggRuleItem.get("auto_exec"))) {
                    // 规则引擎上下文中没有设备时，则启动规则引擎
                    Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine").call("getRuleContext", ruleEngineId);
                    // The engine is started only when its context lists no entities yet. Either
                    // way, the entity is added to the context afterwards.
                    if (ruleContext != null && ruleContext.containsKey("entityIds")) {
                        List<String> entityIdsByRuleEngine = (List<String>) ruleContext.get("entityIds");
                        if (entityIdsByRuleEngine == null || entityIdsByRuleEngine.size() == 0) {
                            rs.getMeta().get("iiot_ruleengine")
                                    .browse(new String[]{ruleEngineId})
                                    .call("startUsing", false);
                        }
                    } else {
                        rs.getMeta().get("iiot_ruleengine")
                                .browse(new String[]{ruleEngineId})
                                .call("startUsing", false);
                    }
                }
                // 将设备添加到规则引擎的entityIds中
                rs.getMeta().get("iiot_ruleengine").call("addRuleContextEntityIds", ruleEngineId, Arrays.asList(entityId));
            }
        }
    }

    /**
     * 从该物模型下所有的聚合规则中移除设备实体ID
     */
    public void removeEntityIdToAllAggRule(RecordSet rs, List<String> entityIds) {
        for (String entityId : entityIds) {
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            Filter filter = Filter.equal("entity_id", entityId);
            filter.and(Filter.equal("model_id", modelId));
            List<Map<String, Object>> aggRuleList = rs.search(filter, Arrays.asList("rule_engine_id"), 1000000, 0, null);
            if (aggRuleList.size() == 0) {
                continue;
            }
            for (Map<String, Object> aggRuleItem : aggRuleList) {
                if (aggRuleItem.get("rule_engine_id") == null) {
                    continue;
                }
                String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
                // 将设备从规则引擎的entityIds中删除
                rs.getMeta().get("iiot_ruleengine").call("removeAggRuleContextEntityId", ruleEngineId, Arrays.asList(entityId));
            }
        }
    }

    /**
     * 根据聚合策略生成用户编程脚本
     */
    @MethodService(description = "时序存储-用户编程脚本")
    public String getAggProgramSequence(RecordSet rs, String condition, List<Map<String, Object>> aggStrategy, String modelId, String entityId) {
        // A null or empty strategy list yields an empty script, not a script that stores nothing.
        if (aggStrategy == null || aggStrategy.size() == 0) {
            return "";
        }
        // 获取是否有过滤条件
        Boolean hasCondition = hasEasyCondition(rs, condition);
        // 遍历聚合策略列表，将相同function的放在同个列表
        Map<String, List<String>> propertyIdsMap = new HashMap();
        // Strategies that reference another rule use "ruleId|property". Non-adjacent ones are
        // grouped as ruleId, then function, then properties. Adjacent ones are grouped in
        // adjacentAggPropertiesIdsMap as ruleId, then property, then functions.
        Map<String, Map<String, List<String>>> aggPropertiesIdsMap = new HashMap();

        Map<String, Map<String, List<String>>> adjacentAggPropertiesIdsMap = new HashMap();
        // 存储自定义的function集合
        Map<String, List<String>> customPropertyIdFunction = new HashMap<>();
        for (Map<String, Object> propertyItem : aggStrategy) {
            String type = (String) propertyItem.get("type");
            String propertyId = (String) propertyItem.get("property");
            // 函数
            String function = (String) propertyItem.get("function");
            // 聚合属性名称
            String agg_property_name = (String) propertyItem.get("agg_property_name");
            List<String> propertyIds = new ArrayList<>();
            if ("property".equals(type)) {
                if (AdjacentType.isAdjacentFunction(function)) {
                    //需要考虑相同属性存在不同function
                    List<String> functionList = new ArrayList<>();
                    if (customPropertyIdFunction.containsKey(propertyId)) {
                        functionList = customPropertyIdFunction.get(propertyId);
                    }
                    functionList.add(function);
                    customPropertyIdFunction.put(propertyId, functionList);
                    continue;
                }

                if (propertyIdsMap.containsKey(function)) {
                    propertyIds = propertyIdsMap.get(function);
                }
                propertyIds.add(propertyId);
                propertyIdsMap.put(function, propertyIds);
            } else {
                if (AdjacentType.isAdjacentFunction(function)) {
                    String property = propertyItem.get("property").toString();
                    // Only the first "|" splits the value, so "r1|a|b" gives rule r1 and property
                    // "a|b". A value with no "|" throws AppException.
                    int splitChar = property.indexOf("|");
                    if (splitChar < 0) {
                        throw new AppException(propertyItem.get("property") + "数据不合法");
                    }
                    String aggRuleId = property.substring(0, splitChar);
                    String propertyByAggRule = property.substring(splitChar + 1);
                    Map<String, List<String>> propertyIdFuntionMap = null;
                    if (adjacentAggPropertiesIdsMap.containsKey(aggRuleId)) {
                        propertyIdFuntionMap = adjacentAggPropertiesIdsMap.get(aggRuleId);
                    } else {
                        propertyIdFuntionMap = new HashMap<String, List<String>>();
                    }
                    List<String> functionList = null;
                    if (propertyIdFuntionMap.containsKey(propertyByAggRule)) {
                        functionList = propertyIdFuntionMap.get(propertyByAggRule);
                    } else {
                        functionList = new ArrayList<>();
                    }
                    functionList.add(function);
                    propertyIdFuntionMap.put(propertyByAggRule, functionList);
                    adjacentAggPropertiesIdsMap.put(aggRuleId, propertyIdFuntionMap);
                    continue;
                }
                String property = propertyItem.get("property").toString();
                int splitChar = property.indexOf("|");
                if (splitChar < 0) {
                    throw new AppException(propertyItem.get("property") + "数据不合法");
                }
                String aggRuleId = property.substring(0, splitChar);
                String propertyByAggRule = property.substring(splitChar + 1);
                Map<String, List<String>> functionPropertyIdMap = null;
                if (aggPropertiesIdsMap.containsKey(aggRuleId)) {
                    functionPropertyIdMap = aggPropertiesIdsMap.get(aggRuleId);
                } else {
                    functionPropertyIdMap = new HashMap<String, List<String>>();
                }
                List<String> propertyList = null;
                if (functionPropertyIdMap.containsKey(function)) {
                    propertyList = functionPropertyIdMap.get(function);
                } else {
                    propertyList = new ArrayList<>();
                }
                propertyList.add(propertyByAggRule);
                functionPropertyIdMap.put(function, propertyList);
                aggPropertiesIdsMap.put(aggRuleId, functionPropertyIdMap);
            }
        }
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("def context = iiot.context.getParams();\n");
        contentBuilder.append("def storeModelName = iiot.rs.getMeta().get(\"time_series_store\").call(\"getDefault_store_model\");\n");
        contentBuilder.append("def entityIds = context.get('entityIds');\n");
        contentBuilder.append("def aggStartTime = context.get('aggStartTime');\n");
        contentBuilder.append("def aggEndTime = context.get('aggEndTime');\n");
        contentBuilder.append("def ruleId = context.get('ruleId');\n");
        contentBuilder.append("def aggDataParams = new HashMap(context);\n");
        contentBuilder.append("List<Map> aggDataList = new ArrayList();\n");
        // 有过滤条件时，获取timeList
        if (hasCondition) {
            contentBuilder.append("def easyCondition = iiot.rs.getMeta().get('iiot_aggregation_rule').call('getEasyConditionByRuleEngineId', ruleId);\n");
            contentBuilder.append("List<Map> timeList = iiot.rs.getMeta().get(storeModelName).call('searchTimeList', entityIds, easyCondition, aggStartTime, aggEndTime);\n");
        }
        if (!customPropertyIdFunction.isEmpty()) {
            contentBuilder.append("def customPropertyIdFunction = " + GroovyUtils.mapToStr(customPropertyIdFunction) + ";\n");
            if (!hasCondition) {
                contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacent\",ruleId,entityIds, customPropertyIdFunction, aggStartTime, aggEndTime);\n");
            } else {
                contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacentTimeList\",ruleId, entityIds, customPropertyIdFunction, aggStartTime, aggEndTime, timeList);\n");
            }
        }

        for (Map.Entry<String, List<String>> entry : propertyIdsMap.entrySet()) {
            // The function name becomes a variable prefix and a store-model method name, for
            // example "avg" gives avgPropertyIds, avgAggData and the call 'avg'. With a condition
            // it calls 'avgByTimeList' instead.
            String function = scriptIdentifier(entry.getKey());
            List<String> propertyIds = entry.getValue();
            String propertyIdsStr = propertyIds.stream().map(bean -> "'" + scriptString(bean) + "'").collect(Collectors.joining(","));
            String finalPropertyIdsStr = "[" + propertyIdsStr + "]";

            String funcPropertyIds = function + "PropertyIds";
            String funcAggResult = function + "AggData";
            contentBuilder.append("def " + funcPropertyIds + " = " + finalPropertyIdsStr + ";\n");
            if (!hasCondition) {
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('" + function + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
            } else {
                String functionByTimeList = function + "ByTimeList";
                contentBuilder.append("List<Map> " + funcAggResult + " = iiot.rs.getMeta().get(storeModelName).call('" + functionByTimeList + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime, timeList);\n");
            }


            // aggDataParams is one map shared by every block, so each block overwrites these keys
            // before its own aggDataSequenceFunction call. Keys written by an earlier block stay
            // in the map unless a later block overwrites them.
            contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
            contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
            contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
            contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataSequenceFunction', aggDataParams);\n");
            contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
        }
        // 获取所有聚合规则id的属性function数组
        for (Map.Entry<String, Map<String, List<String>>> entry : aggPropertiesIdsMap.entrySet()) {
            // The rule id goes into generated variable names (agg_<ruleId>_<function>AggData), so
            // it must pass scriptIdentifier. The same checked value is also the one used to build
            // the aggregate model id.
            String aggRuleId = scriptIdentifier(entry.getKey());
            String aggModelId = scriptString(AggModelUtil.getAggModelId(modelId, aggRuleId, entityId));
            Map<String, List<String>> functionPropertyMap = entry.getValue();
            for (Map.Entry<String, List<String>> functionEntry : functionPropertyMap.entrySet()) {
                String function = scriptIdentifier(functionEntry.getKey());
                List<String> propertyList = functionEntry.getValue();
                String propertyIdsStr = propertyList.stream().map(bean -> "'" + scriptString(bean) + "'").collect(Collectors.joining(","));
                String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
                String funcPropertyIds = "agg_" + aggRuleId + "_" + function + "AggPropertyIds";
                String funcAggResult = "agg_" + aggRuleId + "_" + function + "AggData";
                contentBuilder.append("def " + funcPropertyIds + " = " + finalPropertyIdsStr + ";\n");
                // 相邻类函数调用相邻聚合存储
                if (AdjacentType.isAdjacentFunction(function)) {
                    contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"aggStoreAdjacent\", '" + aggModelId + "',ruleId, entityIds, " + finalPropertyIdsStr + ",aggStartTime, aggEndTime);\n");
                } else {
                    // Non-adjacent functions on another rule's aggregate model are called as
                    // iiot.sys.agg_<function>. Their result goes through aggDataSequenceFunction
                    // before it is collected.
                    contentBuilder.append("List<Map> " + funcAggResult + " = iiot.sys.agg_" + function + "('" + aggModelId + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
                    contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
                    contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
                    contentBuilder.append("aggDataParams.put('aggregationRuleId', '" + aggRuleId + "');\n");
                    contentBuilder.append("aggDataParams.put('aggregationModelId', '" + aggModelId + "');\n");
                    contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
                    contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataSequenceFunction', aggDataParams);\n");
                    contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
                }
            }
        }
        // Cross-rule adjacent functions are sent to aggStoreAdjacent in one call that carries the
        // whole nested map.
        if (adjacentAggPropertiesIdsMap.size() > 0) {
            contentBuilder.append("def adjacentAggPropertiesIdsMap = " + GroovyUtils.mapToStr2(adjacentAggPropertiesIdsMap) + ";\n");
            contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"aggStoreAdjacent\", ruleId, entityIds, adjacentAggPropertiesIdsMap, aggStartTime, aggEndTime);\n");
        }
        // Everything collected is stored and returned once, after all function blocks have run.
        contentBuilder.append("iiot.rs.getMeta().get('iiot_ruleengine').call('store', ruleId, aggDataList);\n");
        contentBuilder.append("return aggDataList;\n");
        logger.debug("聚合规则生成的脚本为:\n{}", contentBuilder);
        return contentBuilder.toString();
    }

    /**
     * Checks that a value can be pasted into the generated Groovy as part of a variable or method
     * name. Every character must be a Java identifier part and must not be identifier-ignorable;
     * anything else throws AppException. A null passes through unchanged and would print as "null"
     * wherever it is concatenated.
     */
    private static String scriptIdentifier(String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                throw new AppException(value + "数据不合法");
            }
        }
        return value;
    }

    /**
     * Escapes a value for use inside a single-quoted Groovy string literal. Backslashes are
     * doubled first, so the backslashes added for quotes and newlines are not escaped a second
     * time. A null becomes the bare word null, not a quoted string.
     */
    private static String scriptString(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
