package com.lanrilor.iiot.apps.aggregation.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.AggregationConstant;
import com.lanrilor.iiot.apps.aggregation.common.DateUtil;
import com.lanrilor.iiot.apps.aggregation.common.GroovyUtils;
import com.lanrilor.iiot.apps.aggregation.common.enums.AdjacentType;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_aggregation_rule",
        displayName = "聚合规则",
        displayFormat = "{name}",
        isAutoLog = Bool.True,
        type = Model.ModelType.Buss)
public class AggregationRule extends BaseModel<AggregationRule> {
	
	private static final Logger logger = LoggerFactory.getLogger(AggregationRule.class);
	
    @Property(displayName = "规则名称",
            dataType = DataType.STRING,
            length = 128,
            toolTips = "请输入规则名称",
            displayForModel = true)
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    @Property(displayName = "描述",
            toolTips = "请输入描述",
            length = 500)
    private String description;

    @Property(displayName = "聚合策略的属性-时序存储",
            dataType = DataType.LIST,
            length = 50000)
    private List agg_strategy_sequence;

    @Property(displayName = "聚合策略的属性-结构化存储",
            dataType = DataType.LIST,
            length = 50000)
    private List agg_strategy_struct;

	/**
	 * Builds a Groovy script from the strategy entries. Entries are first grouped by source (own
	 * property or another rule's result) and by whether the function is an adjacent-value
	 * function; each group then emits one block of script. Results are collected in aggDataList,
	 * stored through the rule engine and returned.
	 */
	@MethodService(description = "结构化存储-用户编程脚本")
	public String getAggProgramStruct(RecordSet rs, String condition, List<Map<String, Object>> aggStrategy,
			String modelId, String entityId) {
		if (aggStrategy == null || aggStrategy.size() == 0) {
			return "";
		}
		// When a simple condition exists, the script computes timeList before anything uses it,
		// and every later call switches to its time-list variant.
		Boolean hasCondition = hasEasyCondition(rs, condition);
		Map<String, List<String>> propertyIdsMap = new HashMap<>(); // 相邻值之外的属性
		Map<String, List<String>> customPropertyIdFunction = new HashMap<>(); // 相邻值的属性
		Map<String, Map<String, List<String>>> aggPropertiesIdsMap = new HashMap<>(); // 引用其他聚合规则的属性 {aggRuleId:{function:[property]}}
		Map<String, Map<String, List<String>>> adjacentAggPropertiesIdsMap = new HashMap<>(); // 引用其他聚合规则的相邻值属性 {aggRuleId:{property:[function]}}

		for (Map<String, Object> propertyItem : aggStrategy) {
			String type = (String) propertyItem.get("type");
			String propertyId = (String) propertyItem.get("property");
			String function = (String) propertyItem.get("function");
			String agg_property_name = (String) propertyItem.get("agg_property_name");
			// A fresh list is made for every entry but only used when its function has no list
			// yet; otherwise the existing list for that function is extended.
			List<String> propertyIds = new ArrayList<>();
			// 直接引用模型属性
			if ("property".equals(type)) {
				// Adjacent-value functions are grouped by property (property -> functions); all
				// other functions are grouped by function (function -> properties), because each
				// function becomes one store call.
				if (AdjacentType.isAdjacentFunction(function)) {
					List<String> functionList = new ArrayList<>();
					if (customPropertyIdFunction.containsKey(propertyId)) {
						functionList = customPropertyIdFunction.get(propertyId);
					}
					functionList.add(function);
					customPropertyIdFunction.put(propertyId, functionList);
				} else {
					if (propertyIdsMap.containsKey(function)) {
						propertyIds = propertyIdsMap.get(function);
					}
					propertyIds.add(propertyId);
					propertyIdsMap.put(function, propertyIds);
				}
			} else { // 引用其他聚合规则的属性，格式为 aggRuleId|property
				String property = propertyItem.get("property").toString();
				// Only the first "|" separates the rule id from the property. Example: "r1|a|b"
				// gives rule id r1 and property "a|b". Input with no "|" is rejected.
				int splitChar = property.indexOf("|");
				if (splitChar < 0) {
					throw new AppException(propertyItem.get("property") + "数据不合法");
				}
				String aggRuleId = property.substring(0, splitChar);
				String propertyByAggRule = property.substring(splitChar + 1);
				if (AdjacentType.isAdjacentFunction(function)) {
					Map<String, List<String>> propertyIdFunctionMap = null;
					if (adjacentAggPropertiesIdsMap.containsKey(aggRuleId)) {
						propertyIdFunctionMap = adjacentAggPropertiesIdsMap.get(aggRuleId);
					} else {
						propertyIdFunctionMap = new HashMap<>();
					}
					List<String> functionList = null;
					if (propertyIdFunctionMap.containsKey(propertyByAggRule)) {
						functionList = propertyIdFunctionMap.get(propertyByAggRule);
					} else {
						functionList = new ArrayList<>();
					}
					functionList.add(function);
					propertyIdFunctionMap.put(propertyByAggRule, functionList);
					adjacentAggPropertiesIdsMap.put(aggRuleId, propertyIdFunctionMap);
				} else {
					Map<String, List<String>> functionPropertyIdMap = null;
					if (aggPropertiesIdsMap.containsKey(aggRuleId)) {
						functionPropertyIdMap = aggPropertiesIdsMap.get(aggRuleId);
					} else {
						functionPropertyIdMap = new HashMap<>();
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
		}
		StringBuilder contentBuilder = new StringBuilder();
		contentBuilder.append("def context = iiot.context.getParams();\n");
		contentBuilder.append("def storeModelName = iiot.rs.getMeta().get(\"time_series_store\").call(\"getDefault_store_model\");\n");
		contentBuilder.append("def entityIds = context.get('entityIds');\n");
		contentBuilder.append("def aggStartTime = context.get('aggStartTime');\n");
		contentBuilder.append("def aggEndTime = context.get('aggEndTime');\n");
		contentBuilder.append("def ruleId = context.get('ruleId');\n");
		contentBuilder.append("List<Map> aggDataList = new ArrayList();\n");
		contentBuilder.append("def aggDataParams = new HashMap(context);\n");
		if (hasCondition) {
			contentBuilder.append("def easyCondition = iiot.rs.getMeta().get('iiot_aggregation_rule').call('getEasyConditionByRuleEngineId', ruleId);\n");
			contentBuilder.append("List<Map> timeList = iiot.rs.getMeta().get(storeModelName).call('searchTimeList', entityIds, easyCondition, aggStartTime, aggEndTime);\n");
		}
		// All adjacent-value properties go in a single call, placed after timeList is defined when
		// a condition exists.
		if (!customPropertyIdFunction.isEmpty()) {
			contentBuilder.append("def customPropertyIdFunction = " + GroovyUtils.mapToStr(customPropertyIdFunction) + ";\n");
			if(!hasCondition) {
				contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacent\",ruleId,entityIds, customPropertyIdFunction, aggStartTime, aggEndTime);\n");
			}else {
				contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"storeAdjacentTimeList\",ruleId, entityIds, customPropertyIdFunction, aggStartTime, aggEndTime, timeList);\n");
			}
		}
		for (Map.Entry<String, List<String>> entry : propertyIdsMap.entrySet()) {
			String function = entry.getKey();
			checkScriptIdentifier(function);
			List<String> propertyIds = entry.getValue();
			String propertyIdsStr = propertyIds.stream().map(bean -> "'" + escapeScriptString(bean) + "'")
					.collect(Collectors.joining(","));
			String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
			// Variable names are built from the function name, so each function gets its own
			// variables; duplicate properties under one function stay in the list.
			String funcPropertyIds = function + "PropertyIds";
			String funcAggResult = function + "AggData";
			contentBuilder.append("def " + funcPropertyIds + " = " + finalPropertyIdsStr + ";\n");
			if(!hasCondition) {
				contentBuilder.append("List<Map> " + funcAggResult
					+ " = iiot.rs.getMeta().get(storeModelName).call('" + function + "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
			}else {
				String functionByTimeList = function + "ByTimeList";
				contentBuilder.append("List<Map> " + funcAggResult
				+ " = iiot.rs.getMeta().get(storeModelName).call('"+functionByTimeList+"', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime, timeList);\n");
			}
			// aggDataParams is one shared map. Each block overwrites customPropertyIds, function
			// and aggDataList right before its own call, so these puts must stay ahead of the call
			// they feed.
			contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
			contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
			contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
			contentBuilder.append(funcAggResult + " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataStructFunction', aggDataParams);\n");
			contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
		}

		for (Map.Entry<String, Map<String, List<String>>> entry : aggPropertiesIdsMap.entrySet()) {
			String aggRuleId = entry.getKey();
			checkScriptIdentifier(aggRuleId);
			// The model id is escaped because it is placed inside a quoted string literal, while
			// the rule id is checked because it also forms part of variable names.
			String aggModelId = escapeScriptString(AggModelUtil.getAggModelId(modelId, aggRuleId, entityId));
			contentBuilder.append("aggDataParams.put('aggModelId', '" + aggModelId + "');\n");
			Map<String, List<String>> functionPropertyMap = entry.getValue();
			for (Map.Entry<String, List<String>> functionEntry : functionPropertyMap.entrySet()) {
				String function = functionEntry.getKey();
				checkScriptIdentifier(function);
				List<String> propertyList = functionEntry.getValue();
				String propertyIdsStr = propertyList.stream().map(bean -> "'" + escapeScriptString(bean) + "'")
						.collect(Collectors.joining(","));
				String finalPropertyIdsStr = "[" + propertyIdsStr + "]";
				// Names carry both the rule id and the function, so the same function used against
				// two rules does not collide.
				String funcPropertyIds = "agg_" + aggRuleId + "_" + function + "AggPropertyIds";
				String funcAggResult = "agg_" + aggRuleId + "_" + function + "AggData";
				contentBuilder.append("def " + funcPropertyIds + " = " + finalPropertyIdsStr + ";\n");
				contentBuilder.append("List<Map> " + funcAggResult + " = iiot.sys.agg_" + function + "('" + aggModelId
						+ "', entityIds, " + funcPropertyIds + ", aggStartTime, aggEndTime);\n");
				contentBuilder.append("aggDataParams.put('customPropertyIds', " + funcPropertyIds + ");\n");
				contentBuilder.append("aggDataParams.put('function', '" + function + "');\n");
				contentBuilder.append("aggDataParams.put('aggregationRuleId', '" + aggRuleId + "');\n");
				contentBuilder.append("aggDataParams.put('aggregationModelId', '" + aggModelId + "');\n");
				contentBuilder.append("aggDataParams.put('aggDataList', " + funcAggResult + ");\n");
				contentBuilder.append(funcAggResult
						+ " = iiot.rs.getMeta().get('iiot_program_user_program').call('aggDataStructFunction', aggDataParams);\n");
				contentBuilder.append("aggDataList.addAll(" + funcAggResult + ");\n");
			}
		}
		// Adjacent values from other rules are handled in one call after all other blocks. This
		// path does not use timeList.
		if (adjacentAggPropertiesIdsMap.size() > 0) {
			contentBuilder.append(
					"def adjacentAggPropertiesIdsMap = " + GroovyUtils.mapToStr2(adjacentAggPropertiesIdsMap) + ";\n");
			contentBuilder.append("iiot.rs.getMeta().get(\"iiot_ruleengine_adjacent\").call(\"aggStoreAdjacent\", ruleId, entityIds, adjacentAggPropertiesIdsMap, aggStartTime, aggEndTime);\n");
		}
		// Storing happens once, after every block has added its results.
		contentBuilder.append("iiot.rs.getMeta().get('iiot_ruleengine').call('store', ruleId, aggDataList);\n");
		contentBuilder.append("return aggDataList;\n");
		logger.debug("聚合规则生成的脚本为:\n{}",contentBuilder);
		return contentBuilder.toString();
	}

	/**
	 * An empty or null store config reports false with no message. tdengine and mysql sources
	 * report success without connecting. For "other", the check is delegated to the model for the
	 * given database type, and its result pair is copied into result and msg. Any other
	 * combination reports unsupported.
	 */
	@MethodService
	public Map<String, Object> testConnection(RecordSet rs, Map<String, Object> destStore) {
		Map<String,Object> result = new HashMap();
		if(destStore==null||destStore.size()==0) {
			result.put("result", Boolean.valueOf(false));
			result.put("msg", null);
			return result;
		}
		if("tdengine".equals(destStore.get("dest_source"))) {
			//连接时序存储引擎
			result.put("result", Boolean.valueOf(true));
			result.put("msg", null);
			return result;
		}
		if("mysql".equals(destStore.get("dest_source"))) {
			result.put("result", Boolean.valueOf(true));
			result.put("msg", null);
			return result;
		}
		if("other".equals(destStore.get("dest_source"))) {
			if("mysql".equals(destStore.get("dest_data_type"))) {
				//连接mysql
				Map<String, Object> connectInfoByStore = this.getMysqlConnectInfo(destStore);
				Tuple resultByMysql = (Tuple)rs.getMeta().get("iiot_mysql_data_model", new String[0])
				.call("testConnection", new Object[] { connectInfoByStore });
				result.put("result", resultByMysql.getItem1());
				result.put("msg", resultByMysql.getItem2());
				return result;
			}
			
			if("oracle".equals(destStore.get("dest_data_type"))) {
				Map<String, Object> connectInfoByStore = this.getOracleConnectInfo(destStore);
				Tuple resultByOracle = (Tuple)rs.getMeta().get("iiot_oracle_data_model", new String[0])
				.call("testConnection", new Object[] { connectInfoByStore});
				result.put("result", resultByOracle.getItem1());
				result.put("msg", resultByOracle.getItem2());
				return result;
			}
			if("gaussdb".equals(destStore.get("dest_data_type"))) {
				Map<String, Object> connectInfoByStore = this.getGaussdbConnectInfo(destStore);
				Tuple resultByGaussdb = (Tuple)rs.getMeta().get("iiot_gaussdb_data_model", new String[0])
				.call("testConnection", new Object[] { connectInfoByStore});
				result.put("result", resultByGaussdb.getItem1());
				result.put("msg", resultByGaussdb.getItem2());
				return result;
			}
			if("postgresql".equals(destStore.get("dest_data_type"))) {
				Map<String, Object> connectInfoByStore = this.getPostgresqlConnectInfo(destStore);
				Tuple resultByGaussdb = (Tuple)rs.getMeta().get("iiot_postgresql_data_model", new String[0])
				.call("testConnection", new Object[] { connectInfoByStore});
				result.put("result", resultByGaussdb.getItem1());
				result.put("msg", resultByGaussdb.getItem2());
				return result;
			}
			if("oceanbase".equals(destStore.get("dest_data_type"))) {
				Map<String, Object> connectInfoByStore = this.getOceanBaseConnectInfo(destStore);
				Tuple resultByOceanBase = (Tuple)rs.getMeta().get("iiot_oceanbase_data_model", new String[0])
				.call("testConnection", new Object[] { connectInfoByStore});
				result.put("result", resultByOceanBase.getItem1());
				result.put("msg", resultByOceanBase.getItem2());
				return result;
			}
		}
		result.put("result", Boolean.valueOf(false));
		result.put("msg", "暂不支持该数据源类型测试");
		return result;
	}

	/**
	 * At most 1000 rules matching the model, and optionally the rule and entity, are returned.
	 * Each rule is enriched with its rule engine context and job details.
	 */
	@MethodService(description = "查询聚合执行状态是否正常")
	public List<Map<String, Object>> getAggExecStatus(RecordSet rs, String aggRuleId, String modelId, String entityId) {
		Filter filter = Filter.equal("model_id", modelId);
		if (StringUtils.isNotBlank(aggRuleId)) {
			filter.and(Filter.equal("aggregation_rule_id", aggRuleId));
		}
		if (StringUtils.isNotBlank(entityId)) {
			filter.and(Filter.equal("entity_id", entityId));
		}
		List<Map<String, Object>> aggRuleList = (List<Map<String, Object>>) rs.callSuper(AggregationRule.class, "search", new Object[]{filter, Arrays.asList("name","aggregation_rule_id","rule_engine_id"), 1000, 0, null});
		rs.getMeta().get("redis_utils", new String[0]);
		// 获取每个规则对应规则引擎的上下文，如开始时间、结束时间、执行的业务实体，以及任务详情
		for (Map<String, Object> aggRuleItem : aggRuleList) {
			// Rules without a rule engine id have no context or job to look up, so they are
			// returned as searched.
			if(aggRuleItem.get("rule_engine_id")==null||StringUtils.isBlank(aggRuleItem.get("rule_engine_id").toString())) {
				continue;
			}
			String ruleEngineId = aggRuleItem.get("rule_engine_id").toString();
			//查询该rule_engine_id的上下文参数
			Map<String, Object> ruleContext = (Map<String, Object>) rs.getMeta().get("iiot_ruleengine",new String[] {} )
					.call("getRuleContext", new Object[] {ruleEngineId});
			// Context keys are copied as they are, which can replace same-named fields. The
			// millisecond times are then also added in readable form.
			aggRuleItem.putAll(ruleContext);
			if (ruleContext.containsKey("aggStartTime")) {
				aggRuleItem.put("start_time", DateUtil.formatDateMilliSecond((Long) ruleContext.get("aggStartTime")));
			}
			if (ruleContext.containsKey("aggEndTime")) {
				aggRuleItem.put("end_time", DateUtil.formatDateMilliSecond((Long) ruleContext.get("aggEndTime")));
			}
			if (ruleContext.containsKey("entityIds")) {
				aggRuleItem.put("entity_ids_context", ruleContext.get("entityIds"));
			}
			String jobName = AggregationConstant.RULE_ENGINE_APP_NAME + ":" + ruleEngineId;
			Map<String,Object> jobDetail = (Map<String,Object>)rs.getMeta().get("iiot_task_info",new String[] {} )
					.call("getJobDetail", new Object[] {jobName});
			aggRuleItem.put("job_detail", jobDetail);
		}
		return aggRuleList;
	}

	// 脚本中作为标识符使用的名称
	private static void checkScriptIdentifier(String value) {
		if (value == null || value.isEmpty() || !value.chars()
				.allMatch(c -> Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c))) {
			throw new AppException(value + "数据不合法");
		}
	}

	// 脚本中单引号字符串的内容
	private static String escapeScriptString(String value) {
		// Backslashes are doubled first; if quotes were escaped first, the backslash added before
		// each quote would itself be doubled. Example: a'b becomes a\'b, and a\b becomes a\\b. A
		// null value turns into the text null instead of throwing.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	// 规则引擎程序参数
	private List<Map<String, Object>> getRuleEngineProgramParams(List<String> programIds) {
		List<Map<String, Object>> result = new ArrayList();
		for (String programId : programIds) {
			Map<String, Object> programMap = new HashMap();
			programMap.put("value", programId);
			result.add(programMap);
		}
		return result;
	}

	// 组装生成新的聚合规则中的program
	private Map<String, Object> getAddProgram(RecordSet rs, Map<String, Object> valueItem, String modelId, String entityId) {
		String aggMode = valueItem.get("agg_mode").toString();
		String programContent = null;
		String condition = null;
		// A condition that is not already a string is serialized to JSON text before use.
		if(valueItem.get("condition_easy")!=null){
			if(valueItem.get("condition_easy") instanceof String){
				condition = valueItem.get("condition_easy").toString();
			}else{
				condition = JSONObject.toJSONString(valueItem.get("condition_easy"));
			}
		}

		if ("sequence".equals(aggMode)) {
			List<Map<String, Object>> agg_strategy_sequence = (List) valueItem.get("agg_strategy_sequence");
			programContent = getAggProgramSequence(rs, condition, agg_strategy_sequence, modelId, entityId);
		} else {
			List<Map<String, Object>> agg_strategy_struct = (List) valueItem.get("agg_strategy_struct");
			programContent = getAggProgramStruct(rs, condition, agg_strategy_struct, modelId, entityId);
		}
		// An empty strategy list makes the script builders return an empty string, so a minimal
		// script is stored instead so the program still has content.
		if (StringUtils.isBlank(programContent)) {
			programContent = "1";
		}
		Map<String, Object> programMap = new HashMap();
		programMap.put("source", "aggregation");
		programMap.put("content", programContent);
		programMap.put("name", "aggregation_" + valueItem.get("name"));
		String programId = getProgramId(valueItem);
		// The remainder of hashCode by 9 lies in -8..8, so the absolute value is a queue number
		// 0..8. Example: a hash of -20 gives -2, so the queue is 2. The same program id always
		// maps to the same queue.
		int queue = Math.abs(programId.hashCode() % 9);
		programMap.put("id", programId);
		programMap.put("queue", Integer.valueOf(queue));
		return programMap;
	}

	/**
	 * Updates the program if its id already exists, otherwise creates it, so repeated saves do not
	 * duplicate it.
	 */
	private String addProgram(RecordSet rs, Map<String, Object> valueItem, String modelId, String entityId) {
		Map<String, Object> programMap = getAddProgram(rs, valueItem, modelId, entityId);
		String programId = programMap.get("id").toString();

		List<Map<String, Object>> programList = rs
				.getMeta().get("iiot_program_user_program", new String[0])
				.search(Filter.equal("id", programId),
						Arrays.asList("*"), 1, 0, null);

		// 修改规则引擎program
		if (programList != null && programList.size() > 0) {
			rs.getMeta().get("iiot_program_user_program", new String[0])
					.browse(new String[]{programId}).update(programMap);
		} else {
			rs.getMeta().get("iiot_program_user_program", new String[0]).create(programMap);
		}
		return programId;
	}
}
