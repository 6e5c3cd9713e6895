/*
 * Stores execution history rows for aggregation rules and exposes two services over the data those
 * rules produce: a paged, view-ready search and a matching count. Both services validate the
 * incoming filter, load the rule record from iiot_aggregation_rule, derive the aggregation model
 * id through AggModelUtil and read its dest_store attribute. They then ask the rule model for the
 * data model name and query that model, matching entity, model and rule exactly, plus any time
 * conditions copied from the caller. searchStruct then reshapes the rows according to the rule's
 * mode and attaches field and grid-view metadata built by getLoadView, getViewBody and
 * getFieldsMap.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.AggModelUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 聚合规则执行历史存储model
 */
@SDK.Model(name = "iiot_aggregation_history", displayName = "聚合执行历史",
        displayFormat = "{name}",
        type = SDK.Model.ModelType.Data)
public class AggregationHistory extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AggregationHistory.class);

    /**
     * Stored with millisecond precision, unlike start_time and end_time, which keep whole seconds.
     */
    static Property exec_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("执行时间");
    static Property time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("起始时间");
    static Property aggregation_name = Property.String().displayName("聚合规则名称");
    static Property aggregation_rule_id = Property.String().displayName("聚合规则id").isDbIndex();
    static Property aggregation_rule_origin_id = Property.String().displayName("聚合规则表里的id").isDbIndex();
    static Property rule_engine_id = Property.String().displayName("规则引擎id");
    static Property entity_ids = Property.Text().displayName("物实体ID");
    static Property custom_property_id = Property.String().displayName("规则属性名").length(1024);
    static Property value = Property.Text().displayName("计算值");
    static Property status = Property.Text().displayName("状态值");
    static Property start_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").length(3).displayName("起始时间");
    static Property end_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss").length(3).displayName("结束时间");
    static Property duration = Property.String().displayName("持续时间");



    /**
     * Throws UserException when entity_ids or id is absent or no rule matches id. Returns an empty
     * map when the aggregation model or its dest_store is missing. Otherwise returns "data"
     * together with the "fields" and "views" entries from getLoadView.
     */
    @SDK.MethodService(description = "结构化存储执行历史")
    public Map<String, Object> searchStruct(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        if(filter.getParameter("entity_ids") == null) {
            throw new UserException("物实体id必传");
        }
        if(filter.getParameter("id") == null) {
            throw new UserException("聚合规则id必传");
        }
        // Percent signs are stripped so that a like-style value can be used as an exact match,
        // e.g. "%e1%" becomes "e1".
        String entityId = filter.getParameter("entity_ids").toString().replace("%", "");
        String aggRuleOriginId = filter.getParameter("id").toString();
        // Only these five rule columns are read, and at most one row is fetched (limit 1, offset
        // 0).
        List<String> aggRuleProperties = Arrays.asList("aggregation_rule_id","agg_mode","agg_status", "model_id", "entity_id");
        List<Map<String, Object>> aggRuleList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.equal("id", aggRuleOriginId),
                aggRuleProperties, 1, 0, null);
        if(aggRuleList.size() == 0) {
            throw new UserException("找不到该聚合规则");
        }
        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        String modelId = (String) aggRuleItem.get("model_id");
        String aggregationRuleId = (String) aggRuleItem.get("aggregation_rule_id");
        String entityIdByAgg = (String) aggRuleItem.get("entity_id");
        // The key uses the entity_id stored on the rule, not the entityId requested by the caller;
        // the caller's value is used only to filter the history rows.
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityIdByAgg);

        // 获取存储对应model
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
        if(modelMeta == null) {
            return new HashMap<>();
        }

        Map<String ,Object> dest_store = (Map<String ,Object>) modelMeta.getAttr("dest_store");
        if(dest_store == null) {
            return new HashMap<>();
        }
        // The concrete table holding this rule's results is named by the rule model's
        // getDataModelName service from dest_store, so each rule can write to a different data
        // model.
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName",dest_store);

        Filter filterAggData = Filter.equal("entity_id", entityId);
        filterAggData.and(Filter.equal("model_id", modelId));
        filterAggData.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        // The entity_ids and id conditions are not forwarded; only ops on "time" are copied, with
        // the caller's operator and value, so a range such as time >= a and time < b survives as
        // two ANDed conditions. Non-FilterOp entries are skipped.
        if(filter.getParameter("time") != null) {
            for(Object filterOp : filter) {
                if(!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                if("time".equals(child.getField())) {
                    filterAggData.and(Filter.where(child.getField().toString(),child.getOp(), child.getValue()));
                }
            }
        }

        // Rows come back newest first; limit and offset are forwarded unchanged.
        List<Map<String, Object>> historyDataList = (List) rs.getMeta().get(dataModelName).call("searchData",
                filterAggData, Arrays.asList("*"), limit, offset, "time desc");
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> propertyList;
        String gridKey = null;
        // A rule without agg_status is treated as a plain value sequence.
        Boolean agg_status = (Boolean) aggRuleItem.get("agg_status");
        if(agg_status == null) {
            agg_status = false;
        }
        // Struct mode leaves gridKey null, and that null is what makes getLoadView build columns
        // from the rule's strategy. Sequence modes instead pick a stored grid view by key.
        if("struct".equals(aggRuleItem.get("agg_mode"))) {
            propertyList = toStructList(rs, entityId, historyDataList);
            result.put("data", propertyList);
        }else {
            if(agg_status) {
                propertyList = this.toSequenceStatusList(rs, entityId, historyDataList);
                result.put("data", propertyList);
                gridKey = "aggregation_rule_history_sequence_state_grid";
            }else {
                propertyList = toSequenceList(rs, entityId, historyDataList);
                result.put("data", propertyList);
                gridKey = "aggregation_rule_history_sequence_grid";
            }
        }

        // This lookup uses getModelByOriginId, whereas the dest_store lookup above uses
        // getModelById; both take the same aggModelId.
        ModelMeta aggModelMeta = AggModelUtil.getModelByOriginId(rs, aggModelId);
        Map<String, Object> loadViewData = getLoadView(rs, gridKey, aggModelMeta);
        result.putAll(loadViewData);
        return result;
    }

    /**
     * Applies the same validation, model resolution and filter as searchStruct so the total
     * matches the paged search; returns 0 where searchStruct would return an empty map.
     */
    @SDK.MethodService(description = "执行历史总数")
    public Long countHistory(RecordSet rs, Filter filter) {

        if(filter.getParameter("entity_ids") == null) {
            throw new UserException("物实体id必传");
        }
        if(filter.getParameter("id") == null) {
            throw new UserException("聚合规则id必传");
        }
        String entityId = filter.getParameter("entity_ids").toString().replace("%", "");
        String aggRuleOriginId = filter.getParameter("id").toString();
        List<String> aggRuleProperties = Arrays.asList("aggregation_rule_id","agg_mode","agg_status", "model_id", "entity_id");
        List<Map<String, Object>> aggRuleList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.equal("id", aggRuleOriginId),
                aggRuleProperties, 1, 0, null);
        if(aggRuleList.size() == 0) {
            throw new UserException("找不到该聚合规则");
        }
        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        String modelId = (String) aggRuleItem.get("model_id");
        String aggregationRuleId = (String) aggRuleItem.get("aggregation_rule_id");
        String entityIdByAgg = (String) aggRuleItem.get("entity_id");
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityIdByAgg);

        // 获取存储对应model
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
        if(modelMeta == null) {
            return 0L;
        }

        Map<String ,Object> dest_store = (Map<String ,Object>) modelMeta.getAttr("dest_store");
        if(dest_store == null) {
            return 0L;
        }
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName",dest_store);


        Filter filterAggData = Filter.equal("entity_id", entityId);
        filterAggData.and(Filter.equal("model_id", modelId));
        filterAggData.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        if(filter.getParameter("time") != null) {
            for(Object filterOp : filter) {
                if(!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                if("time".equals(child.getField())) {
                    filterAggData.and(Filter.where(child.getField().toString(),child.getOp(), child.getValue()));
                }
            }
        }

        // The countData service result is cast directly to Long.
        return (Long) rs.getMeta().get(dataModelName).call("countData",filterAggData);
    }


    /**
     * Collects every exec_time condition of the given filter into a new AND filter; a null input
     * yields an empty Filter.
     */
    private Filter getExecTimeFilter(Filter filter) {
        Filter result = new Filter();
        if(filter == null) {
            return result;
        }
        List<Filter.FilterOp> execTimeList = filter.getFilterOps("exec_time");
        for(Filter.FilterOp execTimeOp : execTimeList) {
            result.and(Filter.where(execTimeOp.getField().toString(),execTimeOp.getOp(), execTimeOp.getValue()));
        }
        return result;
    }

    /**
     * Copies each row's entries into a new HashMap, keeping order, so entries added to result
     * items do not touch the source rows; nested values are still shared.
     */
    private List<Map<String,Object>> toStructList(RecordSet rs, String entityId, List<Map<String,Object>> historyDataList) {
        List<Map<String,Object>> result = new ArrayList<>();
        for(Map<String,Object> hisData : historyDataList) {
            Map<String,Object> resultItem = new HashMap<>();
            resultItem.putAll(hisData);
            result.add(resultItem);
        }
        return result;
    }

    /**
     * Same per-row copy as toStructList, used for non-status sequences.
     */
    private List<Map<String,Object>> toSequenceList(RecordSet rs, String entityId, List<Map<String,Object>> historyDataList) {
        List<Map<String,Object>> result = new ArrayList<>();
        for(Map<String,Object> hisData : historyDataList) {
            Map<String,Object> resultItem = new HashMap<>();
            resultItem.putAll(hisData);

            result.add(resultItem);
        }
        return result;
    }

    // 状态序列：value 转为 status，持续时间换算为分钟
    private List<Map<String,Object>> toSequenceStatusList(RecordSet rs, String entityId, List<Map<String,Object>> historyDataList) {
        List<Map<String,Object>> result = new ArrayList<>();
        for(Map<String,Object> hisData : historyDataList) {
            Map<String,Object> resultItem = new HashMap<>();
            resultItem.putAll(hisData);
            // The computed value is exposed under the key status; a row without value gets a null
            // status.
            resultItem.put("status", resultItem.remove("value"));
            if(resultItem.get("duration") != null) {
                // duration is read as whole milliseconds; a value that does not parse as a long
                // throws NumberFormatException.
                Long duration = Long.parseLong(resultItem.get("duration").toString());
                DecimalFormat df = new DecimalFormat("#.##");
                // Dividing by 60000.0 gives minutes with up to two decimals, e.g. 90000 gives
                // "1.5m", 125000 gives "2.08m" and 60000 gives "1m", because the #.## pattern
                // drops trailing zeros.
                String formattedNumber = df.format(duration / 60000.0);
                resultItem.put("duration", formattedNumber+"m");
            }
            result.add(resultItem);
        }
        return result;
    }



    /**
     * Starts from the field definitions of the model this record set belongs to. In struct mode
     * (blank gridKey) it adds one synthetic field and one grid column per entry of the aggregation
     * model's agg_strategy_struct.
     */
    private Map<String, Object> getLoadView(RecordSet rs, String gridKey, ModelMeta aggModelMeta) {
        Map<String, Object> fields = getFieldsMap(rs, rs.getModel().getName());
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> fieldNameMapList = new ArrayList<>();

        // 结构化才要
        if(StringUtils.isBlank(gridKey)) {
            List<Map<String, Object>> aggStrategyStructList  = (List<Map<String, Object>>) aggModelMeta.getAttr("agg_strategy_struct");
            for(Map<String, Object> aggStrategyStruct : aggStrategyStructList) {
                // The aggregation_rule_id field definition serves as a template, so each synthetic
                // field inherits its settings and only name and displayName are overwritten.
                Map fieldTempMap = new HashMap(((Map)fields.get("aggregation_rule_id")));
                String fieldName = null;
                if("property".equals(aggStrategyStruct.get("type"))) {
                    fieldName = aggStrategyStruct.get("property").toString();
                }else {
                    // For non-property types, only the first "|" is replaced, e.g. "a|b" becomes
                    // "a_b". Property names are used as they are.
                    fieldName = aggStrategyStruct.get("property").toString().replaceFirst("\\|", "_");
                }
                // Column name is the field name plus the function, e.g. property "temp" with
                // function "avg" gives "temp_avg"; it must match the keys of the stored struct
                // rows.
                String finalFieldName = fieldName+"_"+aggStrategyStruct.get("function");
                String displayName = (String) aggStrategyStruct.get("agg_property_name");
                fieldTempMap.put("displayName", displayName);
                fieldTempMap.put("name", finalFieldName);
                fields.put(finalFieldName, fieldTempMap);

                Map<String, Object> columnMap = new HashMap<>();
                columnMap.put("name", finalFieldName);
                columnMap.put("displayName", displayName);
                fieldNameMapList.add(columnMap);
            }
        }

        result.put("fields", fields);
        Map<String, Object> body = getViewBody(rs, gridKey, fieldNameMapList);
        Map<String, Object> grid = new HashMap<>();
        // Struct mode has no stored view, so the literal "view_id" is used as its identifier.
        if(StringUtils.isNotBlank(gridKey)) {
            grid.put("view_id", gridKey);
        }else {
            grid.put("view_id", "view_id");
        }
        grid.put("body", body);
        Map<String, Object> views = new HashMap<>();
        views.put("grid", grid);
        result.put("views", views);
        return result;
    }

    /**
     * With a gridKey, returns the body of the first ui_view_seed grid view registered for
     * iiot_aggregation_history under that key, parsed from JSON, or null when none exists. Without
     * one, it builds a grid whose columns are three fixed time names followed by the
     * name/displayName maps from getLoadView.
     */
    private Map<String, Object> getViewBody(RecordSet rs, String gridKey, List<Map<String, Object>> fieldColumnList) {

        if(StringUtils.isNotBlank(gridKey)) {
            // 有指定视图，直接获取指定视图解析
            RecordSet uiView = rs.getMeta().get("ui_view_seed");
            Filter filter = Filter.equal("model", "iiot_aggregation_history");
            filter.and(Filter.equal("type", "grid"));
            filter.and(Filter.equal("key", gridKey));
            List<Map<String, Object>> viewList = uiView.search(filter,
                    Arrays.asList("name", "model","key","type","body"), null, null, null);
            if(viewList == null || viewList.size() == 0) {
                return null;
            }
            Map<String, Object> viewItem = viewList.get(0);
            String bodyStr = viewItem.get("body").toString();
            return JSONObject.parseObject(bodyStr, Map.class);
        } else {
            // 结构化的 根据聚合规则策略生成视图
            Map<String, Object> bodyResult = new HashMap<>();
            bodyResult.put("type", "grid");
            bodyResult.put("checkType", "bgSync");
            bodyResult.put("checkbox", "single_2");

            List<Object> columns = new ArrayList<>();
            columns.add("exec_time");
            columns.add("start_time");
            columns.add("end_time");

            // The columns list mixes plain names for the fixed time columns with maps for the
            // strategy columns.
            columns.addAll(fieldColumnList);
            bodyResult.put("columns", columns);
            return bodyResult;
        }

    }

    /**
     * Gathers the property names of the given model, leaving out the log-access columns when the
     * model is not auto-logged. It passes them to the ui_view loadFields service and returns only
     * the "fields" entry of its answer.
     */
    public Map<String, Object> getFieldsMap(RecordSet rs, String model) {
        List<String> fieldList = new ArrayList<>();
        Meta meta = rs.getMeta();

        RecordSet rec = meta.get(model);
        ModelMeta metaModel = rec.getModel();
        for (PropertyMeta property : metaModel.getProperties()) {
            if (!metaModel.isAutoLog() && PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                continue;
            }
            fieldList.add(property.getName());
        }
        RecordSet uiView = meta.get("ui_view");
        Map<String, Object> loadFieldsData = (Map<String, Object>) uiView.call("loadFields",model, fieldList);
        return (Map<String, Object>) loadFieldsData.get("fields");
    }
}
