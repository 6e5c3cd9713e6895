/*
 * Looks up one aggregation rule by rule id and thing-model id, finds the aggregation model that
 * holds that rule's output, and returns its stored rows with time fields rewritten as millisecond
 * strings. The shape of the caller's entityId decides how the rule is found. A single string uses
 * a plain search on the rule model with no entity condition. A collection, or no entityId at all,
 * uses searchOrigin and keeps only rules whose entity_id is null or empty. The given entity ids
 * later narrow the data query, not the rule lookup.
 */
package com.lanrilor.iiot.apps.aggregation.model;

import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据聚合日志
 *
 */
@Model(name = "iiot_aggregation_history", parent = "iiot_aggregation_history", isAutoLog = Bool.True,
        displayName = "聚合规则执行历史", displayFormat = "{name}", type = Model.ModelType.Buss
)
public class AggregationHistoryForThird extends BaseModel<AggregationRule> {

    /**
     * 查询聚合规则对应的聚合数据
     *
     * @param rs
     * @return
     */
    @MethodService
    public List<Map<String, Object>> searchAggData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // All three inputs come from the filter's parameters rather than its conditions; a blank
        // rule id or model id stops the call with an AppException before any query runs.
        String aggregationRuleId = (String) filter.getParameter("aggregation_rule_id");
        String modelId = (String) filter.getParameter("model_id");
        Object entityIdObj = filter.getParameter("entityId");
        if (StringUtils.isBlank(aggregationRuleId)) {
            throw new AppException("请指定聚合规则ID");
        }
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("物模型ID不允许为空");
        }
        Filter filterAggRule = Filter.equal("aggregation_rule_id", aggregationRuleId);
        if (StringUtils.isNotBlank(modelId)) {
            filterAggRule.and(Filter.equal("model_id", modelId));
        }
        // 获取聚合规则
        List<Map<String, Object>> aggRuleList = null;
        List<String> entityIds = new ArrayList<>();
        // Both branches add the given ids to entityIds, but only the String branch leaves the rule
        // search free of an entity_id condition.
        if (entityIdObj != null) {
            if (entityIdObj instanceof String) {
                String entityId = entityIdObj.toString();
                entityIds.add(entityId);
                // Returns at most 10000 rules from offset 0 with no ordering; only the first is
                // used below.
                aggRuleList = rs.getMeta().get("iiot_aggregation_rule").search(filterAggRule, Arrays.asList("*"), 10000, 0, null);
            } else {
                // If entityIdObj is neither a String nor a Collection, entityIds stays empty, so
                // the later data query is not narrowed by entity.
                if (entityIdObj instanceof Collection) {
                    entityIds.addAll((Collection) entityIdObj);
                }
                // Keeps only rules not bound to an entity, where entity_id is null or the empty
                // string.
                filterAggRule.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")));
                aggRuleList = (List<Map<String, Object>>) rs.getMeta().get("iiot_aggregation_rule").call("searchOrigin", filterAggRule, Arrays.asList("*"), 10000, 0, null);
            }
        } else {
            filterAggRule.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id", "")));
            aggRuleList = (List<Map<String, Object>>) rs.getMeta().get("iiot_aggregation_rule").call("searchOrigin", filterAggRule, Arrays.asList("*"), 10000, 0, null);
        }
        if (CollectionUtils.isEmpty(aggRuleList)) {
            throw new AppException("未找到匹配的聚合规则" + aggregationRuleId);
        }
        // With several matches, the first returned row wins; its entity_id may be null or empty
        // for an unbound rule and still feeds the model-id lookup.
        Map<String, Object> aggRule = aggRuleList.get(0);
        String aggEntityId = (String) aggRule.get("entity_id");
        // 获取聚合模型
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, aggEntityId);
        // A missing aggregation model or a missing dest_store attribute ends the call with an
        // empty list rather than an error.
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
        if (modelMeta == null) {
            return new ArrayList<>();
        }
        // The rule model's getDataModelName turns this storage description into the name of the
        // model that actually holds the aggregated rows.
        Map<String, Object> dest_store = (Map<String, Object>) modelMeta.getAttr("dest_store");
        if (dest_store == null) {
            return new ArrayList<>();
        }
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);
        // 查询聚合数据
        Filter filterAggData = Filter.equal("aggregation_rule_id", aggregationRuleId);
        filterAggData.and(Filter.equal("model_id", modelId));
        // With no entity ids, every entity's rows for this rule and model are returned.
        if (!entityIds.isEmpty()) {
            filterAggData.and(Filter.in("entity_id", entityIds));
        }
        // The data query filters on rule id, model id and any given entity ids; paging, ordering and the property
        // list are passed through unchanged.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) rs.getMeta().get(dataModelName).call("searchData", filterAggData, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(dataList)) {
            return new ArrayList<>();
        }
        // 聚合数据不同时间格式兼容
        for (Map<String, Object> data : dataList) {
            // Each of the four time fields is converted in place, and only when its key is
            // present; the same list returned by searchData is handed back.
            if (data.containsKey("time")) {
                data.put("time", DateUtil.objToTimeMillisStr(data.get("time")));
            }
            if (data.containsKey("start_time")) {
                data.put("start_time", DateUtil.objToTimeMillisStr(data.get("start_time")));
            }
            if (data.containsKey("end_time")) {
                data.put("end_time", DateUtil.objToTimeMillisStr(data.get("end_time")));
            }
            if (data.containsKey("exec_time")) {
                data.put("exec_time", DateUtil.objToTimeMillisStr(data.get("exec_time")));
            }
        }
        return dataList;
    }

}
