/*
 * Defines the stored model for aggregation run history and answers queries for one aggregation
 * rule's results on one thing entity. Each query looks up the rule in iiot_aggregation_rule and
 * derives the aggregation model id through AggModelUtil. That model's dest_store attribute names
 * the data model holding the results, and its searchData or countData is called with entity, model
 * and rule conditions. Rows are then reshaped by the rule's mode: struct, sequence with status, or
 * plain sequence. searchStruct also attaches field metadata and a grid view built by getLoadView,
 * getFieldsMap and getViewBody, while searchAggregationHistory returns rows only.
 */
package com.lanrilor.iiot.apps.aggregation.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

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
 * 聚合规则执行历史记录
 */
@Model(
        name = "iiot_aggregation_history",
        displayName = "聚合执行历史",
        displayFormat = "{name}",
        type = Model.ModelType.Data
)
public class AggregationHistory extends BaseModel<AggregationHistory> {
    private final static Logger logger = LoggerFactory.getLogger(AggregationHistory.class);

    /**
     * Run timestamp kept to milliseconds; getExecTimeFilter copies request conditions on this
     * field name.
     */
    @Property(displayName = "执行时间", length = 3, dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS")
    private String exec_time;

    /**
     * The history queries filter on a field of this name in the results data model and sort it
     * descending, newest first.
     */
    @Property(displayName = "起始时间", length = 3, dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS")
    private String time;

    @Property(displayName = "聚合规则名称")
    private String aggregation_name;

    @Property(displayName = "聚合规则id", dbIndex = true)
    private String aggregation_rule_id;

    @Property(displayName = "聚合规则表里的id", dbIndex = true)
    private String aggregation_rule_origin_id;

    @Property(displayName = "规则引擎id")
    private String rule_engine_id;

    @Property(displayName = "物实体ID", dataType = DataType.TEXT)
    private String entity_ids;

    @Property(displayName = "规则属性名", length = 1024)
    private String custom_property_id;

    /**
     * In status-mode results, toSequenceStatusList moves the content of this key to status.
     */
    @Property(displayName = "计算值", dataType = DataType.TEXT)
    private String value;

    @Property(displayName = "状态值", dataType = DataType.TEXT)
    private String status;

    @Property(displayName = "起始时间", length = 3, dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;

    @Property(displayName = "结束时间", length = 3, dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;

    /**
     * toSequenceStatusList reads this as a number of milliseconds and shows it in minutes, e.g.
     * 90000 becomes 1.5m.
     */
    @Property(displayName = "持续时间")
    private String duration;

    @MethodService(description = "结构化存储执行历史")
    public Map<String, Object> searchStruct(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Both entity_ids and id must be present in the request filter; of its other conditions
        // only those on time are used.
        if (filter.getParameter("entity_ids") == null) {
            throw new AppException("物实体id必传");
        }
        if (filter.getParameter("id") == null) {
            throw new AppException("聚合规则id必传");
        }
        // The entity id may arrive as a like pattern, so percent signs are stripped to get the
        // bare id, e.g. %e01% becomes e01.
        String entityId = filter.getParameter("entity_ids").toString().replace("%", "");
        String aggRuleOriginId = filter.getParameter("id").toString();
        // 规则信息
        List<String> aggRuleProperties = Arrays.asList("aggregation_rule_id", "agg_mode", "agg_status", "model_id", "entity_id");
        // The request's id is matched against the rule record's own id, so at most one rule row is
        // read.
        List<Map<String, Object>> aggRuleList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.equal("id", aggRuleOriginId), aggRuleProperties, 1, 0, null);
        if (aggRuleList.size() == 0) {
            throw new AppException("找不到该聚合规则");
        }
        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        // 规则对应模型信息
        String modelId = (String) aggRuleItem.get("model_id");
        String aggregationRuleId = (String) aggRuleItem.get("aggregation_rule_id");
        String entityIdByAgg = (String) aggRuleItem.get("entity_id");
        // The aggregation model id is built from the rule's model, rule id and entity. If no model
        // exists under it, or that model has no dest_store, there is no result store and an empty
        // map is returned.
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityIdByAgg);
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
        if (modelMeta == null) {
            return new HashMap<>();
        }
        // 存储数据的数据模型
        Map<String, Object> dest_store = (Map<String, Object>) modelMeta.getAttr("dest_store");
        if (dest_store == null) {
            return new HashMap<>();
        }
        // The rule model turns the dest_store settings into the name of the data model that holds
        // the result rows.
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);
        // Results are narrowed to the entity from the request together with the rule's model and
        // rule id, so a rule on a whole model still yields this one entity's rows.
        Filter filterAggData = Filter.equal("entity_id", entityId);
        filterAggData.and(Filter.equal("model_id", modelId));
        filterAggData.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        // 时间字段筛选
        if (filter.getParameter("time") != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                if ("time".equals(child.getField())) {
                    filterAggData.and(Filter.where(child.getField().toString(), child.getOp(), child.getValue()));
                }
            }
        }
        // Rows come newest first and are paged by limit and offset.
        List<Map<String, Object>> historyDataList = (List<Map<String, Object>>) rs.getMeta().get(dataModelName).call("searchData", filterAggData, Arrays.asList("*"), limit, offset, "time desc");
        Map<String, Object> result = new HashMap<>();
        String gridKey = null;
        // A missing agg_status counts as false, which selects the plain sequence form.
        Boolean agg_status = (Boolean) aggRuleItem.get("agg_status");
        if (agg_status == null) {
            agg_status = false;
        }
        // Struct mode leaves gridKey null, which makes getLoadView build columns from the model's
        // strategy list; the two sequence modes name a stored grid view instead.
        if ("struct".equals(aggRuleItem.get("agg_mode"))) {
            List<Map<String, Object>> propertyList = toStructList(rs, entityId, historyDataList);
            result.put("data", propertyList);
        } else {
            if (agg_status) {
                // 顺序状态存储->序列状态执行历史
                List<Map<String, Object>> propertyList = toSequenceStatusList(rs, entityId, historyDataList);
                result.put("data", propertyList);
                gridKey = "aggregation_rule_history_sequence_state_grid";
            } else {
                // 顺序存储->序列执行历史
                List<Map<String, Object>> propertyList = toSequenceList(rs, entityId, historyDataList);
                result.put("data", propertyList);
                gridKey = "aggregation_rule_history_sequence_grid";
            }
        }
        // The view is built from the model found by origin id, a separate lookup from the one by
        // id above.
        ModelMeta aggModelMeta = AggModelUtil.getModelByOriginId(rs, aggModelId);
        Map<String, Object> loadViewData = getLoadView(rs, gridKey, aggModelMeta);
        // The view data adds the fields and views keys beside data.
        result.putAll(loadViewData);
        return result;
    }

    @MethodService(description = "执行历史总数")
    public Long countHistory(RecordSet rs, Filter filter) {
        // Applies the same lookups and filter as searchStruct, so the count matches the rows
        // searchStruct pages through; a missing model or dest_store yields 0.
        if (filter.getParameter("entity_ids") == null) {
            throw new AppException("物实体id必传");
        }
        if (filter.getParameter("id") == null) {
            throw new AppException("聚合规则id必传");
        }
        String entityId = filter.getParameter("entity_ids").toString().replace("%", "");
        String aggRuleOriginId = filter.getParameter("id").toString();
        // 规则信息
        List<String> aggRuleProperties = Arrays.asList("aggregation_rule_id", "agg_mode", "agg_status", "model_id", "entity_id");
        List<Map<String, Object>> aggRuleList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.equal("id", aggRuleOriginId), aggRuleProperties, 1, 0, null);
        if (aggRuleList.size() == 0) {
            throw new AppException("找不到该聚合规则");
        }
        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        // 规则对应模型信息
        String modelId = (String) aggRuleItem.get("model_id");
        String aggregationRuleId = (String) aggRuleItem.get("aggregation_rule_id");
        String entityIdByAgg = (String) aggRuleItem.get("entity_id");
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityIdByAgg);
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
        if (modelMeta == null) {
            return 0L;
        }
        // 存储数据的数据模型
        Map<String, Object> dest_store = (Map<String, Object>) modelMeta.getAttr("dest_store");
        if (dest_store == null) {
            return 0L;
        }
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);
        Filter filterAggData = Filter.equal("entity_id", entityId);
        filterAggData.and(Filter.equal("model_id", modelId));
        filterAggData.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        // 时间字段筛选
        if (filter.getParameter("time") != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                if ("time".equals(child.getField())) {
                    filterAggData.and(Filter.where(child.getField().toString(), child.getOp(), child.getValue()));
                }
            }
        }
        return (Long) rs.getMeta().get(dataModelName).call("countData", filterAggData);
    }

    /**
     * Builds a filter that holds only the exec_time conditions of the given one, each joined with
     * and; a null input gives an empty filter.
     */
    private Filter getExecTimeFilter(Filter filter) {
        Filter result = new Filter();
        if (filter == null) {
            return result;
        }
        List<Filter.FilterOp> execTimeList = filter.getFilterOps("exec_time");
        for (Filter.FilterOp execTimeOp : execTimeList) {
            result.and(Filter.where(execTimeOp.getField().toString(), execTimeOp.getOp(), execTimeOp.getValue()));
        }
        return result;
    }

    /**
     * Copies each row into a new map, so later changes to the result do not reach the row maps
     * returned by searchData; struct rows need no reshaping.
     */
    private List<Map<String, Object>> toStructList(RecordSet rs, String entityId, List<Map<String, Object>> historyDataList) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> hisData : historyDataList) {
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.putAll(hisData);
            result.add(resultItem);
        }
        return result;
    }

    /**
     * Makes the same shallow copy as toStructList; plain sequence rows keep their keys as stored.
     */
    private List<Map<String, Object>> toSequenceList(RecordSet rs, String entityId, List<Map<String, Object>> historyDataList) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> hisData : historyDataList) {
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.putAll(hisData);
            result.add(resultItem);
        }
        return result;
    }

    /**
     * Status-mode rows hold the state under value, and it is moved to status; a null history list
     * gives an empty list.
     */
    private List<Map<String, Object>> toSequenceStatusList(RecordSet rs, String entityId, List<Map<String, Object>> historyDataList) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (historyDataList == null) {
            return result;
        }
        for (Map<String, Object> hisData : historyDataList) {
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.putAll(hisData);
            resultItem.put("status", resultItem.remove("value"));
            if (resultItem.get("duration") != null) {
                // duration is parsed as a double and cut to whole milliseconds, then divided by
                // 60000 and shown with at most two decimals: 125000 gives 2.0833, printed as
                // 2.08m, and 60000 prints as 1m.
                Double durationDouble = Double.parseDouble(resultItem.get("duration").toString());
                Long duration = durationDouble.longValue();
                DecimalFormat df = new DecimalFormat("#.##");
                String formattedNumber = df.format((double) duration / 60000); // 精确到分钟
                resultItem.put("duration", formattedNumber + "m");
            }
            result.add(resultItem);
        }
        return result;
    }

    /**
     * 获得详情的视图
     */
    private Map<String, Object> getLoadView(RecordSet rs, String gridKey, ModelMeta aggModelMeta) {
        Map<String, Object> fields = getFieldsMap(rs, rs.getModel().getName());
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> fieldColumnList = new ArrayList<>(); // field -> displayName 对应
        // 动态增添fields
        if (StringUtils.isBlank(gridKey)) {
            List<Map<String, Object>> aggStrategyStructList = (List<Map<String, Object>>) aggModelMeta.getAttr("agg_strategy_struct");
            for (Map<String, Object> aggStrategyStruct : aggStrategyStructList) {
                Map fieldTempMap = new HashMap<>((Map) fields.get("aggregation_rule_id"));
                String fieldName = null;
                if ("property".equals(aggStrategyStruct.get("type"))) {
                    fieldName = aggStrategyStruct.get("property").toString();
                } else {
                    fieldName = aggStrategyStruct.get("property").toString().replaceFirst("\\|", "_");
                }
                // The name joins property and function, and entries whose type is not property
                // have their first pipe replaced, e.g. a|b with avg gives a_b_avg, while a
                // property entry x with max gives x_max.
                String finalFieldName = fieldName + "_" + aggStrategyStruct.get("function"); // 唯一规则
                String displayName = (String) aggStrategyStruct.get("agg_property_name");
                fieldTempMap.put("displayName", displayName);
                fieldTempMap.put("name", finalFieldName);
                fields.put(finalFieldName, fieldTempMap);
                Map<String, Object> columnMap = new HashMap<>();
                columnMap.put("name", finalFieldName);
                columnMap.put("displayName", displayName);
                fieldColumnList.add(columnMap);
            }
        }
        result.put("fields", fields);
        // views
        Map<String, Object> body = getViewBody(rs, gridKey, fieldColumnList);
        Map<String, Object> grid = new HashMap<>();
        // The view id is the grid key when one is set, otherwise the fixed text view_id.
        if (StringUtils.isNotBlank(gridKey)) {
            grid.put("view_id", gridKey);
        } else {
            grid.put("view_id", "view_id");
        }
        grid.put("body", body);
        Map<String, Object> views = new HashMap<>();
        views.put("grid", grid);
        result.put("views", views);
        return result;
    }

    private Map<String, Object> getViewBody(RecordSet rs, String gridKey, List<Map<String, Object>> fieldColumnList) {
        // A named grid is read from ui_view_seed for this model by type and key, and its stored
        // JSON body is parsed; if none exists, null is returned and becomes the grid's body.
        if (StringUtils.isNotBlank(gridKey)) {
            RecordSet uiView = rs.getMeta().get("ui_view_seed");
            Filter filter = Filter.equal("model", "iiot_aggregation_history");
            filter.and(Filter.equal("type", "grid"));
            filter.and(Filter.equal("key", gridKey));
            List<Map<String, Object>> viewList = uiView.search(filter, Arrays.asList("name", "model", "key", "type", "body"), null, null, null);
            if (viewList == null || viewList.size() == 0) {
                return null;
            }
            Map<String, Object> viewItem = viewList.get(0);
            String bodyStr = viewItem.get("body").toString();
            Map body = JSONObject.parseObject(bodyStr, Map.class);
            return body;
        } else {
            // Struct mode builds the grid body on the spot: three fixed time columns first, then
            // one column map per dynamic field in strategy order.
            Map<String, Object> bodyResult = new HashMap<>();
            bodyResult.put("type", "grid");
            bodyResult.put("checkType", "bgSync");
            bodyResult.put("checkbox", "single_2");
            List<Object> columns = new ArrayList<>();
            columns.add("exec_time");
            columns.add("start_time");
            columns.add("end_time");
            columns.addAll(fieldColumnList);
            bodyResult.put("columns", columns);
            return bodyResult;
        }
    }

    /**
     * Gathers the model's property names, leaving out the log access columns when the model does
     * not log automatically, and lets ui_view.loadFields turn them into metadata, of which only
     * the fields entry is returned.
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
        Map<String, Object> loadFieldsData = (Map<String, Object>) uiView.call("loadFields", model, fieldList);
        Map<String, Object> fields = (Map<String, Object>) loadFieldsData.get("fields");
        return fields;
    }

    @MethodService(description = "聚合结果查询")
    public List<Map<String, Object>> searchAggregationHistory(RecordSet rs, String entityId, String ruleId, String startTime, String endTime, Integer limit, Integer offset) {
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("物实体id必传");
        }
        if (StringUtils.isBlank(ruleId)) {
            throw new AppException("聚合规则id必传");
        }
        // Unlike searchStruct, the rule is found by the entity's model and the rule id rather than
        // by record id.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        // 规则信息
        List<String> aggRuleProperties = Arrays.asList("aggregation_rule_id", "agg_mode", "agg_status", "model_id", "entity_id");
        // Up to two rules are read in id order. One tied to this entity wins, otherwise the first
        // is used, so an entity's own rule takes priority over another rule that shares the model
        // and rule id.
        List<Map<String, Object>> aggRuleList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.equal("model_id", modelId).and(Filter.equal("aggregation_rule_id", ruleId)), aggRuleProperties, 2, 0, "id");
        if (aggRuleList.size() == 0) {
            throw new AppException("找不到该聚合规则");
        }
        Map<String, Object> aggRuleItem = aggRuleList.stream().filter(p -> entityId.equals(p.get("entity_id"))).findFirst().orElse(null);
        if (aggRuleItem == null) {
            aggRuleItem = aggRuleList.get(0);
        }
        // 规则对应模型信息
        String entityIdByAgg = (String) aggRuleItem.get("entity_id");
        String aggModelId = AggModelUtil.getAggModelId(modelId, ruleId, entityIdByAgg);
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
        if (modelMeta == null) {
            return new ArrayList<>();
        }
        // 存储数据的数据模型
        Map<String, Object> dest_store = (Map<String, Object>) modelMeta.getAttr("dest_store");
        if (dest_store == null) {
            return new ArrayList<>();
        }
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);
        Filter filterAggData = Filter.equal("entity_id", entityId);
        filterAggData.and(Filter.equal("model_id", modelId));
        filterAggData.and(Filter.equal("aggregation_rule_id", ruleId));
        // 时间字段筛选
        filterAggData.and(Filter.greaterOrEqual("time", startTime));
        filterAggData.and(Filter.less("time", endTime));
        List<Map<String, Object>> historyDataList = (List<Map<String, Object>>) rs.getMeta().get(dataModelName).call("searchData", filterAggData, Arrays.asList("*"), limit, offset, "time desc");
        Boolean agg_status = (Boolean) aggRuleItem.get("agg_status");
        if (agg_status == null) {
            agg_status = false;
        }
        // Rows are reshaped by the same mode rules as searchStruct, but no view data is added.
        if ("struct".equals(aggRuleItem.get("agg_mode"))) {
            return toStructList(rs, entityId, historyDataList);
        } else {
            if (agg_status) {
                // 顺序状态存储->序列状态执行历史
                return toSequenceStatusList(rs, entityId, historyDataList);
            } else {
                // 顺序存储->序列执行历史
                return toSequenceList(rs, entityId, historyDataList);
            }
        }
    }


}
