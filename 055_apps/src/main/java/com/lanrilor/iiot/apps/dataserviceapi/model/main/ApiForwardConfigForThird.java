/*
 * Builds the request field list and message template for a forward configuration from a
 * third-party API's field definitions. searchRequestFields reads one configuration's saved
 * request_fields and passes them to mergeRequestFieldsByApi. That method keeps the API's fields
 * and order, reusing saved entries matched by fieldName. getMessageFormatByFields turns such a
 * list into a JSON-style template.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

@Model(name = "iiot_dataservice_forwardconfig_api", parent = "iiot_dataservice_forwardconfig_api",
		type = Model.ModelType.Buss, displayName = "API转发配置", isAutoLog = Bool.True)
public class ApiForwardConfigForThird extends BaseModel<ApiForwardConfigForThird> {

	@MethodService(description = "根据服务编码查询字段列表")
	public List<Map<String, Object>> searchRequestFields(RecordSet rs, String apiId, String forwardConfigId) {
		List<Map<String, Object>> fieldsByConfig = new ArrayList<>();
		// A missing configuration leaves the list empty, so the merge returns the API's own
		// fields.
		List<Map<String, Object>> configList = rs.search(Filter.equal("id", forwardConfigId), Arrays.asList("request_fields"), 1, 0, null);
		if (CollectionUtils.isNotEmpty(configList)) {
			fieldsByConfig = (List<Map<String, Object>>) configList.get(0).get("request_fields");
		}
		return mergeRequestFieldsByApi(rs, apiId, fieldsByConfig);
	}

	@MethodService(description = "合并转发配置字段")
	public List<Map<String, Object>> mergeRequestFieldsByApi(RecordSet rs, String apiId, List<Map<String, Object>> fieldsByConfig) {
		// Fields belong to the API when thirdModel equals apiId; the 10000000 page size fetches
		// them all in one page.
		List<Map<String, Object>> fieldsByThird = rs.getMeta().get(DataServiceAPIConstant.API_INFO_THIRD_IN_FIELD)
				.search(Filter.equal("thirdModel", apiId), Arrays.asList("fieldName", "fieldType"), 10000000, 0, null);
		if (CollectionUtils.isEmpty(fieldsByThird)) {
			return new ArrayList<Map<String, Object>>();
		}
		if (CollectionUtils.isEmpty(fieldsByConfig)) {
			return fieldsByThird;
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> fieldByThird : fieldsByThird) {
			// A saved entry with the same fieldName replaces the API field but takes the API's
			// fieldType, written into the saved map itself; saved fields the API lacks are
			// dropped.
			Map<String, Object> fieldItemByConfig=fieldsByConfig.stream().filter(bean->bean.get("fieldName").equals(fieldByThird.get("fieldName"))).findFirst().orElse(null);
			if (fieldItemByConfig != null) {
				fieldItemByConfig.put("fieldType", fieldByThird.get("fieldType"));
				result.add(fieldItemByConfig);
			}else{
				result.add(fieldByThird);
			}
		}
		return result;
	}

	/**
	 * For example, a:string with variable x and b of another type with variable y give
	 * {"a":"x","b":y} with a newline after each comma; a non-string field with no variable prints
	 * null.
	 */
	public String getMessageFormatByFields(RecordSet rs, List<Map<String, Object>> fields) {
		if (CollectionUtils.isEmpty(fields)) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("{\n");
		for (int i = 0; i < fields.size(); i++) {
			Map<String, Object> fieldItem = fields.get(i);
			if ("string".equals(fieldItem.get("fieldType"))) {
				String variable = "";
				if (fieldItem.get("variable") != null) {
					variable = fieldItem.get("variable").toString();
				}
				stringBuilder.append("\"" + fieldItem.get("fieldName") + "\":\"" + variable + "\"");
			} else {
				stringBuilder.append("\"" + fieldItem.get("fieldName") + "\":" + fieldItem.get("variable") + "");
			}
			if (i != fields.size() - 1) {
				stringBuilder.append(",\n");
			}
		}
		stringBuilder.append("}");
		return stringBuilder.toString();
	}
}
