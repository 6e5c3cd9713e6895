/*
 * Serves query results for aggregation runs. Each public service resolves an aggregation rule
 * record and builds the aggregate model id from the rule's model_id, aggregation_rule_id and
 * entity_id through AggModelUtil. It then reads that model's dest_store attribute and asks
 * iiot_aggregation_rule for the name of the data model holding the rows. Rows are fetched from
 * that data model with searchData, filtered by entity, model, rule and time. searchStruct reshapes
 * the rows according to the rule's agg_mode and agg_status and attaches field and grid view
 * metadata built by getLoadView, getViewBody and getFieldsMap, while countHistory counts with the
 * same base filter and searchAggregationHistory returns reshaped rows only.
 */
package com.lanrilor.iiot.apps.aggregation.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.SeedModelUtils;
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
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared as a Data model; the query services below read rows from a separate data model named by
 * getDataModelName, while this model's own fields feed the fields map returned to the UI.
 */
@Model(name = "iiot_aggregation_history", displayName = "聚合执行历史", displayFormat = "{name}", type = Model.ModelType.Data)
public class AggregationHistory extends BaseModel<AggregationHistory> {
    private static final Logger logger = LoggerFactory.getLogger(AggregationHistory.class);

    /**
     * exec_time and time keep milliseconds in their date format, whereas start_time and end_time
     * below keep whole seconds.
     */
    @Property(displayName = "执行时间", length = 3, dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS")
    private String exec_time;
    @Property(displayName = "起始时间", length = 3, dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss.SSS")
    private String time;
    //聚合规则名称
    @Property(displayName = "聚合规则名称")
    private String aggregation_name;
    //聚合规则id
    @Property(displayName = "聚合规则id", dbIndex = true)
    private String aggregation_rule_id;
    @Property(displayName = "聚合规则表里的id", dbIndex = true)
    private String aggregation_rule_origin_id;
    //规则引擎id
    @Property(displayName = "规则引擎id")
    private String rule_engine_id;
    @Property(displayName = "物实体ID", dataType = DataType.TEXT)
    private String entity_ids;
    @Property(displayName = "实际规则属性名", length = 1024)
    private String custom_property_id;
    @Property(displayName = "规则属性名", length = 1024)
    private String custom_property_name;
    @Property(displayName = "计算值", dataType = DataType.TEXT)
    private String value;
    /**
     * Rows from status-tracking sequence rules carry their computed value under status after
     * toSequenceStatusList.
     */
    @Property(displayName = "状态值", dataType = DataType.TEXT)
    private String status;
    @Property(displayName = "起始时间", length = 3, dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String start_time;
    @Property(displayName = "结束时间", length = 3, dataType = DataType.DATE_TIME, dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String end_time;
    /**
     * Returned by toSequenceStatusList as minutes with at most two decimals and an m suffix.
     */
    @Property(displayName = "持续时间")
    private String duration;

    /**
     * Requires entity_ids and id in the filter and throws AppException otherwise, or when no rule
     * record has that id. Returns an empty map when the aggregate model or its dest_store is
     * missing; otherwise returns a map with data, fields and views, where limit and offset page
     * the data query and rows come back sorted by time desc.
     */
    @MethodService(description = "结构化存储执行历史")
    public Map<String,Object> searchStruct(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        if (filter.getParameter("entity_ids") == null) {
            throw new AppException("物实体id必传");
        }
        if (filter.getParameter("id") == null) {
            throw new AppException("聚合规则id必传");
        }
        // Removes every % character, so a value sent as %E1% matches entity_id E1 exactly.
        String entityId = filter.getParameter("entity_ids").toString().replace("%", "");
        String aggRuleOriginId = filter.getParameter("id").toString();
        // agg_strategy_sequence is read later to map custom property ids to display names;
        // agg_mode and agg_status pick the row shape.
        List<String> aggRuleProperties = Arrays.asList("aggregation_rule_id", "agg_mode", "agg_status", "model_id", "entity_id", "agg_strategy_sequence", "agg_strategy_struct");
        //查询聚合规则
        List<Map<String, Object>> aggRuleList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.equal("id", aggRuleOriginId), aggRuleProperties, 1, 0, null);
        if(aggRuleList.size()==0){
            throw new AppException("找不到该聚合规则");
        }
        // The search asks for at most one row, so this is the rule record with the given id.
        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        String modelId = (String) aggRuleItem.get("model_id");
        String aggregationRuleId = (String) aggRuleItem.get("aggregation_rule_id");
        String entityIdByAgg = (String) aggRuleItem.get("entity_id");
        // Model, rule and entity ids together give the aggregate model whose metadata holds
        // dest_store; countHistory and searchAggregationHistory resolve it the same way.
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityIdByAgg);
        // 查询模型信息
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
        if (modelMeta == null) {
            return new HashMap<>();
        }
        // dest_store describes where results are stored, and getDataModelName turns it into the
        // data model queried below.
        Map<String, Object> dest_store = (Map<String, Object>) modelMeta.getAttr("dest_store");
        if (dest_store == null) {
            return new HashMap<>();
        }
        //先查询历史表名
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);

        // Rows are narrowed to the requested entity, the rule's model and its aggregation_rule_id;
        // time and id conditions are added to this same filter.
        Filter filterAggData = Filter.equal("entity_id", entityId);
        filterAggData.and(Filter.equal("model_id", modelId));
        filterAggData.and(Filter.equal("aggregation_rule_id", aggregationRuleId));

        // Copies each top-level condition on field time from the caller's filter with its operator
        // and value, so a range such as time >= a and time < b carries over as two conditions;
        // entries that are not FilterOp, such as nested groups, are skipped.
        if (filter.getParameter("time") != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                // 查询字段，逻辑符，参数
                if ("time".equals(child.getField())) {
                    filterAggData.and(Filter.where(child.getField().toString(), child.getOp(), child.getValue()));
                }
            }
        }
        List<String> timeListByHistoryIds = new ArrayList<>();
        List<String> customPropertyIdByHistoryIds = new ArrayList<>();
        List<String> aggHistoryIdsList = new ArrayList<>();
        // agg_history_ids holds either one id or a list, and how it is applied depends on whether
        // the data model is time series.
        if (filter.getParameter("agg_history_ids") != null) {
            //判断是否是时序模型
            Boolean isTimeSeries = false;
            // Any exception from isTimeSeries leaves the flag false, so the ids are then matched
            // against the id column.
            try {
                isTimeSeries = (Boolean) rs.getMeta().get(dataModelName).call("isTimeSeries");
            } catch (Exception ignored) {
            }
            Object aggHistoryIds = filter.getParameter("agg_history_ids");
            // Non-time-series rows carry a real id, so the ids are used directly: IN for a list,
            // equality for a single value.
            if (!isTimeSeries) {
                if (aggHistoryIds instanceof List) {
                    filterAggData.and(Filter.in("id", aggHistoryIds));
                } else {
                    filterAggData.and(Filter.equal("id", aggHistoryIds));
                }
            } else {
                if (aggHistoryIds instanceof List) {
                    aggHistoryIdsList.addAll((List<String>) aggHistoryIds);
                } else {
                    aggHistoryIdsList.add((String) aggHistoryIds);
                }
                // Time-series ids are composite strings split on |, with part 0 as the time and
                // part 2, when present, as the custom property id. For T1|E1|P1 the query gets
                // time T1 and custom_property_id P1; for T1|E1 only time T1 is added.
                for (String aggHistoryId : aggHistoryIdsList) {
                    String[] aggHistoryIdArr = aggHistoryId.split("\\|");
                    timeListByHistoryIds.add(aggHistoryIdArr[0]);
                    if (aggHistoryIdArr.length > 2) {
                        customPropertyIdByHistoryIds.add(aggHistoryIdArr[2]);
                    }
                }
                //查询时间
                filterAggData.and(Filter.in("time", timeListByHistoryIds));
                // When no id has a third part, no custom property condition is added, and the
                // post-filter below matches on time|entity_id only.
                if (customPropertyIdByHistoryIds.size() > 0) {
                    filterAggData.and(Filter.in("custom_property_id", customPropertyIdByHistoryIds));
                }
            }
        }
        // 查询聚合数据
        List<Map<String, Object>> historyDataList = (List<Map<String, Object>>) rs.getMeta().get(dataModelName).call("searchData", filterAggData, Arrays.asList("*"), limit, offset, "time desc");
        // Runs only for time-series ids. A rebuilt key must equal one requested id string exactly,
        // so the row's time must print the same way it appears in the id.
        if (!aggHistoryIdsList.isEmpty() && CollectionUtils.isNotEmpty(historyDataList)) {
            if (customPropertyIdByHistoryIds.size() > 0) {
                // The time and custom_property_id IN filters match any combination of the
                // requested values, so a row can pass the query without being one of the requested
                // ids. This filter keeps only rows whose rebuilt
                // "time|entity_id|custom_property_id" key appears in aggHistoryIdsList. Rows from
                // the non-time-series branch are already filtered on id and do not reach this
                // filter.
                historyDataList = historyDataList.stream().filter(bean -> aggHistoryIdsList.contains(bean.get("time") + "|" + bean.get("entity_id") + "|" + bean.get("custom_property_id"))).collect(Collectors.toList());
            } else {
                // With two-part ids the key is time|entity_id, so T1|E1 keeps only rows with time
                // T1 for entity E1.
                historyDataList = historyDataList.stream().filter(bean -> aggHistoryIdsList.contains(bean.get("time") + "|" + bean.get("entity_id"))).collect(Collectors.toList());
            }
        }
        // 返回值
        Map<String,Object> result = new HashMap<>();
        // Stays null in struct mode, which makes getLoadView build columns from the struct
        // strategies instead of loading a stored grid view.
        String gridKey = null;
        // 判断状态
        Boolean agg_status = (Boolean) aggRuleItem.get("agg_status");
        // A missing agg_status counts as false, selecting the plain sequence shape.
        if (agg_status == null) {
            agg_status = false;
        }
        // 判断结构化
        if ("struct".equals(aggRuleItem.get("agg_mode"))) {
            // Struct rows are returned as shallow copies, without the property-name mapping
            // applied to sequence rows.
            List<Map<String, Object>> propertyList = toStructList(rs, entityId, historyDataList);
            result.put("data",propertyList);
        } else {


            List<Map<String, Object>> propertyList = null;
            // 判断聚合策略
            if (agg_status) {
                // Status rules rename value to status and format duration; each branch also picks
                // the stored grid view key used for the views entry.
                propertyList = toSequenceStatusList(rs, entityId, historyDataList);
                gridKey = "aggregation_rule_history_sequence_state_grid";
            } else {
                propertyList = toSequenceList(rs, entityId, historyDataList);
                gridKey = "aggregation_rule_history_sequence_grid";
            }
            //转换聚合策略属性名
            List<Map<String, Object>> aggStrategySequence = (List<Map<String, Object>>) aggRuleItem.get("agg_strategy_sequence");
            Map<String, String> customPropertyId2NameMap = getCustomPropertyId2NameMap(aggStrategySequence);
            // A row whose custom_property_id has no entry in the strategy map keeps the id itself
            // as custom_property_name.
            for (Map<String, Object> property : propertyList) {
                String customPropertyId = MapUtils.getString(property, "custom_property_id");

                if (customPropertyId2NameMap.containsKey(customPropertyId)) {
                    property.put("custom_property_name", customPropertyId2NameMap.get(customPropertyId));
                } else {
                    property.put("custom_property_name", customPropertyId);
                }
            }
            result.put("data", propertyList);
        }

        // Fetched with getModelByOriginId rather than getModelById; getLoadView reads
        // agg_strategy_struct from it in struct mode.
        ModelMeta aggModelMeta = AggModelUtil.getModelByOriginId(rs, aggModelId);
        // 得到ui配置信息
        Map<String,Object> loadViewData = getLoadView(rs, gridKey,aggModelMeta);
        // Adds fields and views next to data in the same result map.
        result.putAll(loadViewData);

        return result;
    }

    /**
     * Resolves the rule, aggregate model and data model like searchStruct, then counts rows with
     * the same entity, model, rule and time conditions. agg_history_ids plays no part here.
     * Returns 0 when the aggregate model is missing or its dest_store is null or empty.
     */
    @MethodService(description = "执行历史总数")
    public Long countHistory(RecordSet rs, Filter filter) {
        if (filter.getParameter("entity_ids") == null) {
            throw new AppException("物实体id必传");
        }
        if (filter.getParameter("id") == null) {
            throw new AppException("聚合规则id必传");
        }
        String entityId = filter.getParameter("entity_ids").toString().replace("%", "");
        String aggRuleOriginId = filter.getParameter("id").toString();
        List<String> aggRuleProperties = Arrays.asList("aggregation_rule_id", "agg_mode", "agg_status", "model_id", "entity_id");
        //查询聚合规则
        List<Map<String, Object>> aggRuleList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.equal("id", aggRuleOriginId), aggRuleProperties, 1, 0, null);
        if(aggRuleList.size()==0){
            throw new AppException("找不到该聚合规则");
        }
        Map<String, Object> aggRuleItem = aggRuleList.get(0);
        String modelId = (String) aggRuleItem.get("model_id");
        String aggregationRuleId = (String) aggRuleItem.get("aggregation_rule_id");
        String entityIdByAgg = (String) aggRuleItem.get("entity_id");
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityIdByAgg);
        // 查询模型信息
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
        if (modelMeta == null) {
            return 0L;
        }
        Map<String, Object> destStore = (Map<String, Object>) modelMeta.getAttr("dest_store");
        if (MapUtils.isEmpty(destStore)) {
            return 0L;
        }
        //先查询历史表名
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", destStore);

        Filter filterAggData = Filter.equal("entity_id", entityId);
        filterAggData.and(Filter.equal("model_id", modelId));
        filterAggData.and(Filter.equal("aggregation_rule_id", aggregationRuleId));
        if (filter.getParameter("time") != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                // 查询字段，逻辑符，参数
                if ("time".equals(child.getField())) {
                    filterAggData.and(Filter.where(child.getField().toString(), child.getOp(), child.getValue()));
                }
            }
        }
        // The result is the data model's countData value cast to Long.
        return (Long) rs.getMeta().get(dataModelName).call("countData", filterAggData);
    }

    /**
     * Builds a new filter that joins with and every exec_time condition of the given filter,
     * keeping each operator and value; a null filter yields an empty Filter.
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
    //结构化存储
    private List<Map<String, Object>> toStructList(RecordSet rs, String entityId,
                                                  List<Map<String, Object>> historyDataList) {
        // Copies each row into a new map one level deep, so nested values stay shared; rs and
        // entityId are not used.
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> hisData : historyDataList) {
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.putAll(hisData);
            result.add(resultItem);
        }
        return result;
    }

    private List<Map<String, Object>> toSequenceList(RecordSet rs, String entityId,
                                                     List<Map<String, Object>> historyDataList) {
        // Same shallow copy as toStructList; searchStruct then adds custom_property_name to these
        // copies, leaving the fetched rows unchanged.
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> hisData : historyDataList) {
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.putAll(hisData);
            result.add(resultItem);
        }
        return result;
    }

    private List<Map<String, Object>> toSequenceStatusList(RecordSet rs, String entityId,
                                                           List<Map<String, Object>> historyDataList) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Null input gives an empty list.
        if (historyDataList == null) {
            return result;
        }
        for (Map<String, Object> hisData : historyDataList) {

            Map<String, Object> resultItem = new HashMap<>();
            resultItem.putAll(hisData);
            // remove returns the old value, so value moves to status and the value key disappears;
            // a row without value gets status null.
            resultItem.put("status", resultItem.remove("value"));
            if (resultItem.get("duration") != null) {
                // duration is parsed as a number, truncated to a whole value, divided by 60000 and
                // printed with at most two decimals: 90000 gives 1.5m and 125000 gives 2.08m. A
                // non-numeric duration throws NumberFormatException.
                Double durationDouble = Double.parseDouble(resultItem.get("duration").toString());
                Long duration = durationDouble.longValue();
                DecimalFormat df = new DecimalFormat("#.##");
                String formattedNumber = df.format(duration / (1000 * 60.0));
                resultItem.put("duration", formattedNumber + "m");
            }

            result.add(resultItem);
        }
        return result;
    }
    /**
     * Builds the fields map of the current model and a views.grid entry whose body is either a
     * stored grid view, when gridKey is set, or a grid generated from the struct strategies.
     */
    private Map<String, Object> getLoadView(RecordSet rs, String gridKey, ModelMeta aggModelMeta){
        Map<String, Object> fields = getFieldsMap(rs, rs.getModel().getName());
        Map<String, Object> result = new HashMap<>(); // 返回结果
        List<Map<String,Object>> fieldNameMapList = new ArrayList<>();
        //只有结构化聚合规则返回fieldNameMapList
        if(StringUtils.isBlank(gridKey)){
            //结构化聚合策略
            List<Map<String, Object>> aggStrategyStructList = (List<Map<String, Object>>)aggModelMeta.getAttr("agg_strategy_struct");
            // Each struct strategy becomes one column whose field definition copies the
            // aggregation_rule_id field with name and displayName replaced. Type property with
            // temp and avg gives temp_avg; other types replace the first | with _, so dev1|temp
            // with max gives dev1_temp_max, the same key rule as getCustomPropertyId2NameMap.
            for(Map<String, Object> aggStrategyStruct : aggStrategyStructList){
                Map fieldTempMap = new HashMap<String, Object>((Map<String, Object>) fields.get("aggregation_rule_id"));
                String fieldName = null;
                if("property".equals(aggStrategyStruct.get("type"))){
                    fieldName = aggStrategyStruct.get("property").toString();
                }else{
                    fieldName = aggStrategyStruct.get("property").toString().replaceFirst("\\|","_");
                }
                String finalFieldName = fieldName + "_" +aggStrategyStruct.get("function");
                String displayName = (String) aggStrategyStruct.get("agg_property_name");
                fieldTempMap.put("displayName",displayName);
                fieldTempMap.put("name",finalFieldName);
                // The generated field is added to fields under its column name, next to the
                // model's own fields.
                fields.put(finalFieldName,fieldTempMap);
                Map<String,Object> columnMap = new HashMap<>();
                columnMap.put("name", finalFieldName);
                columnMap.put("displayName",displayName);
                fieldNameMapList.add(columnMap);
            }
        }

        result.put("fields", fields);
        Map<String, Object> body = getViewBody(rs, gridKey,fieldNameMapList);
        Map<String, Object> grid = new HashMap<>();
        // Struct grids have no stored view, so the literal view_id is used as the identifier.
        if(StringUtils.isNotBlank(gridKey)){
            grid.put("view_id",gridKey);
        }else{
            grid.put("view_id","view_id");

        }
        grid.put("body", body);
        Map<String, Object> views = new HashMap<>();
        views.put("grid", grid);
        result.put("views", views);
        return result;
    }

    /**
     * For a set gridKey, returns the parsed body of the first ui view record with model
     * iiot_aggregation_history, type grid and that key, or null when none exists. Otherwise
     * generates a grid body with exec_time, start_time and end_time followed by one column map per
     * struct strategy, plus a toolbar with one export action.
     */
    private Map<String, Object> getViewBody(RecordSet rs, String gridKey, List<Map<String,Object>> fieldColumnList){
        if (StringUtils.isNotBlank(gridKey)) {
            RecordSet uiView = SeedModelUtils.getSeedViewModel(rs);
            Filter filter = Filter.equal("model", "iiot_aggregation_history");
            filter.and(Filter.equal("type", "grid"));
            filter.and(Filter.equal("key", gridKey));
            List<Map<String, Object>> viewList = uiView.search(filter, Arrays.asList("name","model","key","type","body"),null,null,null);
            if(viewList!=null &&viewList.size()!=0){
                Map<String, Object> viewItem = viewList.get(0);
                String bodyStr = viewItem.get("body").toString();
                // body is stored as a JSON string and parsed into a map here.
                return JSONObject.parseObject(bodyStr, Map.class);
            }
            return null;
        }
        //动态生成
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
        Map<String, Object> tarExport = new HashMap<>();
        tarExport.put("name", "导出");
        tarExport.put("action", "export");
        tarExport.put("auth", "export");
        tarExport.put("disabled", false);
        List<Map<String, Object>> tbar = new ArrayList<>();
        tbar.add(tarExport);
        bodyResult.put("tbar", tbar);
        return bodyResult;

    }

    /**
     * Collects the property names of the named model, skipping the log access columns when the
     * model does not log automatically, and returns the fields entry from ui_view loadFields for
     * those names; getLoadView passes the current model's name.
     */
    public Map<String, Object> getFieldsMap(RecordSet rs, String model) {
        List<String> fieldList = new ArrayList<>();
        Meta meta = rs.getMeta();
        RecordSet rec = meta.get(model);
        ModelMeta metaModel = rec.getModel();
        for (PropertyMeta property : metaModel.getProperties()) {
            if (!metaModel.isAutoLog() && PropertyMeta.LOG_ACCESS_COLUMNS.contains(property.getName())) {
                // 去掉自动日志字段
                continue;
            }
            fieldList.add(property.getName());
        }
        // 查询字段
        RecordSet uiView = meta.get("ui_view");
        Map<String, Object> loadFieldsData = (Map<String, Object>) uiView.call("loadFields", model, fieldList);
        return (Map<String, Object>) loadFieldsData.get("fields");

    }


    /**
     * Looks up rows for one entity and rule in a half-open time range, from startTime inclusive to
     * endTime exclusive, and returns them reshaped like searchStruct data, without UI metadata or
     * name mapping. Throws AppException on blank ids or when no rule matches; returns an empty
     * list when the aggregate model or dest_store is missing.
     */
    @MethodService(description = "聚合结果查询")
    public List<Map<String,Object>> searchAggregationHistory(RecordSet rs, String entityId,String ruleId,String startTime,
                                                             String endTime,Integer limit,Integer offset){
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("物实体id必传");
        }
        if (StringUtils.isBlank(ruleId)) {
            throw new AppException("聚合规则id必传");
        }
        // 通过物理实体id得到物模型id
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId",entityId);
        // 通过模型id和聚合规则id查询聚合规则
        List<String> aggRuleProperties = Arrays.asList("aggregation_rule_id", "agg_mode", "agg_status", "model_id", "entity_id");
        //查询聚合规则
        List<Map<String, Object>> aggRuleList = rs.getMeta().get("iiot_aggregation_rule").search(Filter.equal("model_id",modelId).and(Filter.equal("aggregation_rule_id",ruleId)),
                aggRuleProperties,2, 0, "id");
        if(aggRuleList.size()==0){
            throw new AppException("找不到该聚合规则");
        }
        // Up to two rule records sharing this model and rule id are fetched, ordered by id; the
        // one bound to this entity is preferred, otherwise the first is used.
        Map<String, Object> aggRuleItem = aggRuleList.stream().filter(p -> entityId.equals(p.get("entity_id"))).findFirst().orElse(null);
        if(aggRuleItem==null){
            aggRuleItem = aggRuleList.get(0);
        }
        String entityIdByAgg = (String) aggRuleItem.get("entity_id");
        // The caller's ruleId is used directly here, because the search above already required it
        // to equal aggregation_rule_id.
        String aggModelId = AggModelUtil.getAggModelId(modelId, ruleId, entityIdByAgg);
        // 查询模型信息
        ModelMeta modelMeta = AggModelUtil.getModelById(rs, aggModelId);
        if (modelMeta == null) {
            return new ArrayList<>();
        }
        Map<String, Object> dest_store = (Map<String, Object>) modelMeta.getAttr("dest_store");
        if (dest_store == null) {
            return new ArrayList<>();
        }
        //先查询历史表名
        String dataModelName = (String) rs.getMeta().get("iiot_aggregation_rule").call("getDataModelName", dest_store);

        Filter filterAggData = Filter.equal("entity_id", entityId);
        filterAggData.and(Filter.equal("model_id", modelId));
        filterAggData.and(Filter.equal("aggregation_rule_id",ruleId));

        filterAggData.and(Filter.greaterOrEqual("time", startTime));
        filterAggData.and(Filter.less("time", endTime));

        // 查询聚合数据
        List<Map<String, Object>> historyDataList = (List<Map<String, Object>>) rs.getMeta().get(dataModelName).call("searchData", filterAggData, Arrays.asList("*"), limit, offset, "time desc");


        // 判断是否启用状态
        Boolean agg_status = (Boolean) aggRuleItem.get("agg_status");
        if (agg_status == null) {
            agg_status = false;
        }
        // 判断数据存储方式
        if ("struct".equals(aggRuleItem.get("agg_mode"))) {
            return toStructList(rs, entityId, historyDataList);
        } else {
            // Same shape choice as searchStruct: struct rows and plain sequence rows are returned
            // as copies, and status rules get value renamed and duration formatted.
            if (agg_status) {
                return   toSequenceStatusList(rs, entityId, historyDataList);
            } else {
                return toSequenceList(rs, entityId, historyDataList);
            }
        }

    }

    /**
     * Maps each sequence strategy's column key to its agg_property_name. The key is
     * property_function for type property, so temp and avg give temp_avg; otherwise the first | in
     * property becomes _, so dev1|temp with max gives dev1_temp_max. A later strategy with the
     * same key overwrites the earlier name.
     */
    private Map<String, String> getCustomPropertyId2NameMap(List<Map<String, Object>> aggStrategySequence) {
        Map<String, String> result = new HashMap<>();
        for (Map<String, Object> aggStrategySequenceItem : aggStrategySequence) {
            String type = MapUtils.getString(aggStrategySequenceItem, "type");
            String agg_property_name = MapUtils.getString(aggStrategySequenceItem, "agg_property_name");
            String function = MapUtils.getString(aggStrategySequenceItem, "function");
            String property = MapUtils.getString(aggStrategySequenceItem, "property");
            String finalProperty = null;

            if ("property".equals(type)) {
                finalProperty = property + "_" + function;
            } else {
                finalProperty = property.replaceFirst("\\|", "_") + "_" + function;
            }
            result.put(finalProperty, agg_property_name);
        }
        return result;
    }
}
