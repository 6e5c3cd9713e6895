/*
 * Exports historical tag values of one thing entity to an Excel workbook with one sheet per
 * property, and hands the sheets to the "iiot_importexportexcel" model's "exportWithStyle" call.
 * excelExport and excelExportByCondition check the input and build sheets through getExportData,
 * which runs the RecordSet's "searchByCondition". excelExportByFrequency sorts each requested
 * property by request type: rows the caller already selected, every stored row fetched through the
 * filter, or a frequency value sent to the store model's "queryLastBatchLimit" per measurement.
 * Every row is rebuilt as an ordered map keyed by the header titles of PropertyHeadName. A
 * property with no data still gets a sheet holding one blank row.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.HistoryTagLimitUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.HistoryExportReqEnums;
import com.lanrilor.iiot.apps.thing.common.enums.QualityEnum;
import com.lanrilor.iiot.apps.thing.common.poland.ConditionCustom;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model that extends the history tag-value model. Its public methods are
 * exposed as method services, and each call builds its own maps with no state kept between calls.
 */
@SDK.Model(name = "iiot_thing_entity_history_tagvalue",
        parent = "iiot_thing_entity_history_tagvalue",
        type = SDK.Model.ModelType.Data)
public class HistoryTagValueExcelOperationExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(HistoryTagValueExcelOperationExt.class);

    /**
     * Each propertyFrequency entry carries a "customPropertyId" and a "type". The type either
     * selects caller rows, asks for all rows, or is itself passed on as the down-sampling
     * frequency.
     */
    @SDK.MethodService(description = "历史工况Excel降频导出")
    public void excelExportByFrequency(RecordSet rs,
                         Filter filter,
                         Map<String, List<Map<String, Object>>> exportDataMap,
                         String condition,
                         List<Map<String, Object>> propertyFrequency) {
        // A null or empty request list falls back to the plain condition export, whose null limit
        // then becomes the default cap of 1,000,000 rows.
        if(CollectionUtils.isEmpty(propertyFrequency)) {
            excelExportByCondition(rs, filter, exportDataMap, condition,null);
            return;
        }
        Map<String, List<Map<String, Object>>> exportResult = new HashMap<>();
        List<String> propertyIdsByFrequencyAll = new ArrayList<>();
        Map<String,String> propertyId2Frequency = new HashMap<>();
        // The order of this list fixes the column order of every sheet, because each row is copied
        // into a LinkedHashMap in this order.
        List<String> property_list = new ArrayList<>();
        property_list.add("basic_time");
        property_list.add("generation_time");
        property_list.add("cloud_time");
        property_list.add("name");
        property_list.add("custom_property_id");
        property_list.add("current_value");
        property_list.add("qs");

        // Selected properties are turned into sheets right away, EXPORT_ALL ids are gathered for
        // one filtered search, and any other type value is kept as that property's frequency.
        for (Map<String, Object> propertyFrequencyItem : propertyFrequency) {
            String customPropertyId = (String) propertyFrequencyItem.get("customPropertyId");
            String type = (String) propertyFrequencyItem.get("type");
            if(HistoryExportReqEnums.EXPORT_SELECT.getType().equals(type)) {
                if(exportDataMap != null) {
                    // Sheets on this path are keyed by the custom property id, while the other
                    // paths key their sheets by property name.
                    List<Map<String, Object>> selectValues = exportDataMap.get(customPropertyId);
                    if(CollectionUtils.isNotEmpty(selectValues)) {
                        List<Map<String, Object>> resultBySelect = new ArrayList<>();
                        for(Map<String, Object> selectValue : selectValues) {
                            Map<String, Object> map = new LinkedHashMap<>();
                            for (String property_key : property_list) {
                                String displayName = PropertyHeadName.getDisplayName(property_key);
                                map.put(displayName, selectValue.get(property_key));
                            }
                            resultBySelect.add(map);
                        }
                        exportResult.put(customPropertyId, resultBySelect);
                    } else {
                        List<Map<String, Object>> dataList = new ArrayList<>();
                        dataList.add(PropertyHeadName.getEmptyData());
                        exportResult.put(customPropertyId, dataList);
                    }
                } else {
                    List<Map<String, Object>> dataList = new ArrayList<>();
                    dataList.add(PropertyHeadName.getEmptyData());
                    exportResult.put(customPropertyId, dataList);
                }
            } else if (HistoryExportReqEnums.EXPORT_ALL.getType().equals(type)) {
                propertyIdsByFrequencyAll.add(customPropertyId);
            } else {
                propertyId2Frequency.put(customPropertyId, type);
            }
        }
        // One row cap is derived from the total number of requested properties of all types, and
        // both the EXPORT_ALL search and the down-sampled queries share it.
        int tagLimit = HistoryTagLimitUtils.getHistoryTagLimit(propertyFrequency.size());

        if(propertyIdsByFrequencyAll.size() > 0) {
            // The search is narrowed to the EXPORT_ALL ids by overwriting the filter's
            // custom_property_id condition with this list.
            Filter exportFilter = covertExportFilter(filter, propertyIdsByFrequencyAll);
            // empty lists make every property be fetched through the filter
            Map<String, List<Map<String, Object>>> exportDataMapByAllTag = new HashMap<>();
            for (String customPropertyId : propertyIdsByFrequencyAll) {
                exportDataMapByAllTag.put(customPropertyId, new ArrayList<>());
            }
            // getExportData keys these sheets by the "name" of their first row, or by the id when
            // no row came back.
            Map<String, List<Map<String, Object>>> dataByTypeAll = getExportData(rs, exportFilter, exportDataMapByAllTag, condition, tagLimit);
            exportResult.putAll(dataByTypeAll);
        }
        // The filter must carry a String "entity_id" parameter, because the model lookup and every
        // store query below depend on it.
        String entity_id = (String) filter.getParameter("entity_id");
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        // This defaults to "1", so basic_time copies generation_time. A found model replaces the
        // default with its attribute, and any value other than "1", null included, makes
        // basic_time copy cloud_time.
        String report_time_config = "1";
        if (modelMeta != null) {
            report_time_config = modelMeta.getAttrAsStr("report_time_config");
        }
        // Only the down-sampled property ids are grouped here, by the measurement that stores
        // their data type.
        Map<String, List<String>> measurement2Property = getMeasurement2Property(rs, entity_id, propertyId2Frequency.keySet());
        String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
        // Start and end times come from the filter's basic_time bounds and stay null when the
        // filter has no such bound.
        Tuple<Long, Long> timeTuple = getSearchTimeByFilter(filter);
        // Names are collected across all measurements so the final pass can find sheets that are
        // still empty.
        Map<String,String> propertyId2NameAll = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : measurement2Property.entrySet()) {
            String measurement = entry.getKey();
            List<String> propertyList = entry.getValue();
            Map<String,String> property2FrequencyByMeasurement = new HashMap<>();
            for (String property : propertyList) {
                property2FrequencyByMeasurement.put(property, propertyId2Frequency.get(property));
            }
            Map<String, String> propertyId2Name = getPropertyId2Name(rs, entity_id, propertyList);
            propertyId2NameAll.putAll(propertyId2Name);

            // One query runs per measurement, taking the entity, the property-to-frequency map for
            // that measurement, the time bounds and the shared cap. The keys of the result are
            // looked up as property ids.
            Map<String, List<Map<String, Object>>> dataByMeasurement = (Map<String, List<Map<String, Object>>>) rs.getMeta().get(storeModel).call("queryLastBatchLimit",
                    new Object[]{"", "",measurement, entity_id, property2FrequencyByMeasurement, timeTuple.getItem1(), timeTuple.getItem2(),tagLimit,0});
            ZoneId zoneId = ZoneId.systemDefault();
            // When a measurement returns nothing it is skipped. Its properties are then given
            // blank sheets by the pass after this loop.
            if (dataByMeasurement == null || dataByMeasurement.size() <= 0) {
                continue;
            }
            for(Map.Entry<String, List<Map<String, Object>>> entryProperty: dataByMeasurement.entrySet()) {
                List<Map<String, Object>> value = entryProperty.getValue();
                if (value == null) {
                    value = new ArrayList<>();
                }
                String propertyName = propertyId2Name.get(entryProperty.getKey());
                List<Map<String, Object>> result = new ArrayList<>();
                for(Map<String, Object> tagValue : value) {
                    // Rows whose value is null or blank are dropped before they are formatted.
                    if(tagValue.get("current_value") == null || StringUtils.isBlank(tagValue.get("current_value").toString())) {
                        continue;
                    }
                    // The stored id holds an entity prefix and is split at its first underscore:
                    // "e1_temp_a" gives entity "e1" and property "temp_a". An id with no
                    // underscore makes substring throw StringIndexOutOfBoundsException.
                    String cPid = MapUtils.getString(tagValue, "custom_property_id");
                    String entityId = cPid.substring(0, cPid.indexOf("_"));
                    tagValue.put("entity_id",entityId);
                    String customPropertyId = cPid.substring(cPid.indexOf("_")+1);
                    tagValue.put("custom_property_id", customPropertyId);
                    tagValue.put("name", propertyId2Name.get(entryProperty.getKey()));
                    tagValue.remove("time");
                    // Both timestamps are rewritten by DateUtil as date strings with milliseconds
                    // before basic_time is chosen from them.
                    tagValue.put("cloud_time", DateUtil.objToDateMillisStr(tagValue.get("cloud_time")));
                    tagValue.put("generation_time", DateUtil.objToDateMillisStr(tagValue.get("generation_time")));
                    if ("1".equals(report_time_config)) {
                        tagValue.put("basic_time", tagValue.get("generation_time"));
                    } else {
                        tagValue.put("basic_time", tagValue.get("cloud_time"));
                    }
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (String property_key : property_list) {
                        String displayName = PropertyHeadName.getDisplayName(property_key);
                        // The quality stamp is normalised. A missing value becomes
                        // QualityEnum.Good's V2, a String is kept as it is, an Integer is used
                        // directly and a Double is rounded (3.6 becomes 4). Any other type falls
                        // to 0, and the result is then mapped through QualityEnum.of.
                        if ("qs".equals(property_key)) {
                            if (tagValue.get(property_key) == null) {
                                map.put(displayName, QualityEnum.Good.getV2());
                                continue;
                            }
                            if (tagValue.get(property_key) instanceof String) {
                                map.put(displayName, tagValue.get(property_key));
                                continue;
                            }
                            Integer qs = 0;
                            if (tagValue.get(property_key) instanceof Integer) {
                                qs = (Integer) tagValue.get(property_key);
                            } else if (tagValue.get(property_key) instanceof Double) {
                                qs = (int) Math.round(((Double) tagValue.get(property_key)).doubleValue());
                            }
                            QualityEnum qualityEnum = QualityEnum.of(qs);
                            map.put(displayName, qualityEnum.getV2());
                        } else {
                            map.put(displayName, tagValue.get(property_key));
                        }
                    }
                    result.add(map);
                }
                // When every row was filtered out, one blank row keyed by the header titles keeps
                // the sheet in the workbook.
                if(result.isEmpty()) {
                    Map<String, Object> emptyMap = PropertyHeadName.getEmptyData();
                    Map<String, Object> resultItem = new HashMap<>();
                    for (String property_key : property_list) {
                        String displayName = PropertyHeadName.getDisplayName(property_key);
                        resultItem.put(displayName, emptyMap.get(property_key));
                    }
                    result.add(resultItem);
                }
                exportResult.put(propertyName, result);
            }
        }
        // Every requested property should end with at least one row. The lookup uses names
        // collected only for down-sampled properties, so ids of other types resolve to a null name
        // and are skipped, as their sheets were already filled above.
        for (Map<String, Object> propertyFrequencyItem : propertyFrequency) {
            String customPropertyId = (String) propertyFrequencyItem.get("customPropertyId");
            String propertyName = propertyId2NameAll.get(customPropertyId);
            if(propertyName != null && (exportResult.get(propertyName) == null || exportResult.get(propertyName).isEmpty())) {
                List<Map<String, Object>> resultByProperty = new ArrayList<>();
                Map<String, Object> emptyMap = PropertyHeadName.getEmptyData();
                Map<String, Object> resultItem = new HashMap<>();
                for (String property_key : property_list) {
                    String displayName = PropertyHeadName.getDisplayName(property_key);
                    resultItem.put(displayName, emptyMap.get(property_key));
                }
                resultByProperty.add(resultItem);
                exportResult.put(propertyName, resultByProperty);
            }
        }
        // Every sheet gets the same ENTITY_COMMENT_MAP and no validation lists. The file name is
        // the current epoch milliseconds with ".xlsx" appended.
        Map<String, Map<String, String>> commentMaps = new HashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : exportResult.entrySet()) {
            commentMaps.put(entry.getKey(), ThingConstant.ENTITY_COMMENT_MAP);
        }
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<>();
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportResult, commentMaps, validationMaps);

    }


    /**
     * Exports whatever getExportData yields for the filter, the caller-selected rows and an
     * optional condition, capped by limit.
     */
    @SDK.MethodService(description = "历史工况Excel导出")
    public void excelExportByCondition(RecordSet rs,
                                       Filter filter,
                                       Map<String, List<Map<String, Object>>> exportDataMap,
                                       String condition,Integer limit) {
        // A condition with no property id and no complete bound is dropped, so the search then
        // runs on the filter alone.
        Boolean hasCondition = hasEasyCondition(condition);
        if(!hasCondition) {
            condition = null;
        }
        // An AppException is thrown only when both the filter and the selected-data map are null
        // or empty. One of the two is enough to proceed.
        if((filter == null || filter.isEmpty()) && (exportDataMap == null || exportDataMap.isEmpty())) {
            throw new AppException("请选择要导出的数据或条件");
        }
        // The default cap is 1,000,000 rows per search.
        if(limit == null) {
            limit = 1000000;
        }
        Map<String, List<Map<String, Object>>> exportResult = getExportData(rs, filter, exportDataMap, condition,limit);
        Map<String, Map<String, String>> commentMaps = new HashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : exportResult.entrySet()) {
            commentMaps.put(entry.getKey(), ThingConstant.ENTITY_COMMENT_MAP);
        }
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<>();
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportResult, commentMaps, validationMaps);

    }

    /**
     * Merges caller-selected rows with search results and returns sheets keyed by property name,
     * each row reshaped into header-titled columns.
     */
    private Map<String, List<Map<String, Object>>> getExportData(RecordSet rs, Filter filter, Map<String, List<Map<String, Object>>> exportDataMap, String condition, Integer limit) {
        List<String> property_list = new ArrayList<>();
        property_list.add("basic_time");
        property_list.add("generation_time");
        property_list.add("cloud_time");
        property_list.add("name");
        property_list.add("custom_property_id");
        property_list.add("current_value");
        property_list.add("qs");
        Map<String, List<Map<String, Object>>> searchResult = new HashMap<>();
        // The search always runs with the fixed column list, the limit, offset 0, an empty string
        // and the condition, even when the caller supplied rows for every key.
        Map<String, List<Map<String, Object>>> searchByConditionResult = (Map<String, List<Map<String, Object>>>) rs.call("searchByCondition",
                filter, property_list, limit, 0, "", condition);
        // When exportDataMap is given, its keys decide which sheets exist and a searched key that
        // is not in this map is never exported; without it, every searched key is exported.
        for (Map.Entry<String, List<Map<String, Object>>> entry : (exportDataMap != null ? exportDataMap : searchByConditionResult).entrySet()) {
            String key = entry.getKey();
            List<Map<String, Object>> value = entry.getValue();
            // A non-empty caller list wins for its key. An empty or null one falls back to the
            // search result for that key, which may also be null.
            if (value != null && value.size() > 0) {
                searchResult.put(key, value);
            } else {
                searchResult.put(key, searchByConditionResult.get(key));
            }
        }
        // Insertion order follows searchResult's HashMap iteration. Two keys whose rows share a
        // name end up as one sheet, and the later one overwrites the earlier.
        Map<String, List<Map<String, Object>>> exportResult = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : searchResult.entrySet()) {
            String key = entry.getKey();
            List<Map<String, Object>> value = entry.getValue();
            if (value == null) {
                value = new ArrayList<>();
            }
            // The sheet title comes from the first row's "name", so key "temp" with rows named
            // "Temperature" yields sheet "Temperature". A first row without "name" raises a
            // NullPointerException.
            String name = value.isEmpty() ? key : value.get(0).get("name").toString();
            List<Map<String, Object>> result = new ArrayList<>();
            // The blank row is added to the same list object held in the source map, so an empty
            // caller list ends up holding it.
            if(value.isEmpty()) {
                value.add(PropertyHeadName.getEmptyData());
            }
            for(Map<String, Object> stringObjectMap : value) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (String property_key : property_list) {
                    String displayName = PropertyHeadName.getDisplayName(property_key);
                    map.put(displayName, stringObjectMap.get(property_key));
                }
                result.add(map);
            }
            exportResult.put(name, result);
        }
        return exportResult;
    }

    /**
     * Decides whether a condition is usable. It is usable when it parses to more than one
     * operation, or to a single one whose value has a property_id plus a full left bound
     * (left_symbol and lvalue) or a full right bound (right_symbol and rvalue).
     */
    private Boolean hasEasyCondition(Object condition) {
        if(condition == null || StringUtils.isBlank(condition.toString())) {
            return false;
        }
        String conditionStr = null;
        // A non-String condition is serialized to JSON with fastjson so that Filter.parse can read
        // it.
        if (condition instanceof String) {
            conditionStr = condition.toString();
        } else {
            conditionStr = JSONObject.toJSONString(condition);
        }
        Filter filter = Filter.parse(conditionStr);
        if (filter.size() == 0) {
            return false;
        }
        // With several operations the contents are not inspected, and the condition counts as
        // usable.
        if (filter.size() != 1) {
            return true;
        }
        //only one condition ;
        for (Object filterOp : filter) {
            Filter.FilterOp filterOpTemp = (Filter.FilterOp) filterOp;
            Object value = filterOpTemp.getValue();
            // The operation value is round-tripped through JSON into ConditionCustom, which reads
            // its property and bound fields. For example {property_id:"p1", left_symbol:">",
            // lvalue:"5"} passes.
            ConditionCustom conditionCustom = JSONObject.parseObject(
                    JSONObject.toJSONString(value),
                    ConditionCustom.class);
            if (StringUtils.isBlank(conditionCustom.property_id)) {
                return false;
            }
            if (StringUtils.isBlank(conditionCustom.left_symbol) || StringUtils.isBlank(conditionCustom.lvalue)) {
                if (StringUtils.isBlank(conditionCustom.right_symbol) || StringUtils.isBlank(conditionCustom.rvalue)) {
                    //neither a complete left bound nor a complete right bound
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Exports with no condition and the default row cap, passing straight through to
     * excelExportByCondition.
     */
    @SDK.MethodService(description = "历史工况Excel导出")
    public void excelExport(RecordSet rs,Filter filter,
                            Map<String, List<Map<String, Object>>> exportDataMap) {
        excelExportByCondition(rs, filter, exportDataMap,null,null);
    }

    /**
     * Maps each raw column key to the header title used in the exported sheets. These seven keys
     * match the column list of the export methods one for one.
     */
    enum PropertyHeadName {
        BASIC_TIME("basic_time","基准时间"),
        GENERATION_TIME("generation_time","生成时间"),
        CLOUD_TIME("cloud_time","入云时间"),
        NAME("name","属性名称"),
        CUSTOM_PROPERTY_ID("custom_property_id","属性ID"),
        CURRENT_VALUE("current_value","工况值"),
        QS("qs","质量戳");

        private String property;
        private String displayName;

        PropertyHeadName(String property, String displayName) {
            this.property = property;
            this.displayName = displayName;
        }

        /**
         * Scans the constants in order. A blank or unknown key returns "", so unknown keys would
         * all share one empty header.
         */
        public static String getDisplayName(String property) {
            if(StringUtils.isBlank(property)) {
                return "";
            }
            for (PropertyHeadName propertyHeadName : PropertyHeadName.values()) {
                if (propertyHeadName.property.equals(property)) {
                    return propertyHeadName.displayName;
                }
            }
            return "";
        }

        /**
         * Returns a fresh map of raw column keys, not header titles, each set to an empty string.
         */
        public static Map getEmptyData() {
            Map<String, Object> result = new HashMap<>();
            for(PropertyHeadName propertyHeadName : PropertyHeadName.values()) {
                result.put(propertyHeadName.property,"");
            }
            return result;
        }
    }

    /**
     * Works on the result of Filter.copyTo and sets the value of the first top-level
     * custom_property_id operation to the given id list. If there is no such operation, the copy
     * is returned with no id restriction.
     */
    private Filter covertExportFilter(Filter filter,List<String> customPropertyIds) {
        Filter exportFilter = Filter.copyTo(filter);
        for (Object filterOp : exportFilter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            if ("custom_property_id".equals(field)) {
                child.setValue(customPropertyIds);
                break;
            }
        }
        return exportFilter;
    }

    /**
     * Groups property ids into the four value measurements by data_type. The entity's own property
     * definition is tried first, then the model's.
     */
    private Map<String,List<String>> getMeasurement2Property(RecordSet rs, String entityId, Set<String> propertyIds) {
        Map<String,List<String>> measurement2Property = new HashMap<>();
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        for (String propertyId : propertyIds) {
            PropertyMeta propertyMeta = PropertyUtil.getEntityPropertyById(rs, entityId, propertyId);
            if (propertyMeta == null) {
                propertyMeta = PropertyUtil.getModelPropertyById(rs, modelId, propertyId);
            }
            // Ids with no definition at either level are left out. They are never queried and get
            // no name, so no sheet is made for them.
            if(propertyMeta == null) {
                continue;
            }
            String data_type = propertyMeta.getAttrAsStr("data_type");
            // Integer and Long share the int measurement, and any other type goes to the string
            // measurement. A null data_type makes the switch throw a NullPointerException.
            switch (data_type) {
                case "Integer":
                case "Long":
                    if (!measurement2Property.containsKey("device_tag_value_int")) {
                        measurement2Property.put("device_tag_value_int", new ArrayList<String>());
                    }
                    measurement2Property.get("device_tag_value_int").add(propertyId);
                    break;
                case "Double":
                    if (!measurement2Property.containsKey("device_tag_value_double")) {
                        measurement2Property.put("device_tag_value_double", new ArrayList<String>());
                    }
                    measurement2Property.get("device_tag_value_double").add(propertyId);
                    break;
                case "Boolean":
                    if (!measurement2Property.containsKey("device_tag_value_boolean")) {
                        measurement2Property.put("device_tag_value_boolean", new ArrayList<String>());
                    }
                    measurement2Property.get("device_tag_value_boolean").add(propertyId);
                    break;
                default:
                    if (!measurement2Property.containsKey("device_tag_value_string")) {
                        measurement2Property.put("device_tag_value_string", new ArrayList<String>());
                    }
                    measurement2Property.get("device_tag_value_string").add(propertyId);
                    break;
            }
        }
        return measurement2Property;
    }

    /**
     * Reads the time window from the top-level basic_time operations of the filter. ">" and ">="
     * both set the start and "<" and "<=" both set the end, with no difference kept between strict
     * and inclusive bounds.
     */
    private Tuple<Long, Long> getSearchTimeByFilter(Filter filter) {
        Long startTime = null;
        Long endTime = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("basic_time".equals(field)) {
                if (">=".equals(child.getOp()) || ">".equals(child.getOp())) {
                    String startTimeStr = value.toString();
                    // When several operations bound the same side, the last one parsed by DateUtil
                    // wins.
                    startTime = DateUtil.toTimeMillis(startTimeStr);
                } else if ("<".equals(child.getOp()) || "<=".equals(child.getOp())) {
                    String endTimeStr = value.toString();
                    endTime = DateUtil.toTimeMillis(endTimeStr);
                }
            }
        }
        return new Tuple<>(startTime, endTime);
    }

    /**
     * Resolves each id to its "name" attribute, checking the entity's property first and then the
     * model's. Ids with neither are left out of the map.
     */
    private Map<String,String> getPropertyId2Name(RecordSet rs, String entityId, List<String> customPropertyIdList) {
        Map<String,String> result = new HashMap<>();
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        for (String propertyId : customPropertyIdList) {
            PropertyMeta propertyMeta = PropertyUtil.getEntityPropertyById(rs, entityId, propertyId);
            if(propertyMeta == null) {
                propertyMeta = PropertyUtil.getModelPropertyById(rs, modelId, propertyId);
            }
            if(propertyMeta != null) {
                String name = propertyMeta.getAttrAsStr("name");
                result.put(propertyId,name);
            }
        }
        return result;
    }


}
