/*
 * Exports historical tag values to an Excel workbook with one sheet per group.
 * excelExportByCondition first checks whether the caller's condition is usable through
 * hasEasyCondition, then runs the model's own searchByCondition. It merges those rows with any
 * rows the caller supplied and reshapes each row into ordered columns with Chinese headers from
 * PropertyHeadName. Everything then goes to exportWithStyle on iiot_importexportexcel. excelExport
 * is the same export with no condition.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.poland.ConditionCustom;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity_history_tagvalue", parent = "iiot_thing_entity_history_tagvalue", type = SDK.Model.ModelType.Data)
public class HistoryTagValueExcelOperationExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(HistoryTagValueExcelOperationExt.class);


    @SDK.MethodService(description = "历史工况Excel导出")
    public void excelExportByCondition(RecordSet rs, Filter filter, Map<String, List<Map<String, Object>>> exportDataMap, String condition) {
        // A condition that fails the check is dropped, so the query runs on the filter alone.
        Boolean hasCondition = hasEasyCondition(condition);
        if (!hasCondition) {
            condition = null;
        }
        // The check passes if either filter or exportDataMap is non-empty; the loop below
        // falls back to the query result when exportDataMap is null.
        if ((filter == null || filter.isEmpty()) && (exportDataMap == null || exportDataMap.isEmpty())) {
            throw new AppException("请选择要导出的数据或条件");
        }

        // Sets the column order of every sheet; the same list is passed to the query as the fields
        // to fetch and drives the header mapping below.
        List<String> property_list = new ArrayList<>();
        property_list.add("basic_time");
        property_list.add("generation_time");
        property_list.add("cloud_time");
        property_list.add("name");
        property_list.add("custom_property_id");
        property_list.add("current_value");
        property_list.add("qs");

        Map<String, List<Map<String, Object>>> searchResult = new HashMap<>();

        // The query always runs, even when the caller supplies rows, because groups with empty row
        // lists are filled from it; it asks for up to 1000000 rows from offset 0.
        Map<String, List<Map<String, Object>>> searchByConditionResult = (Map<String, List<Map<String, Object>>>) rs.call("searchByCondition", new Object[]{filter, property_list, 1000000, 0, "", condition});

        // Caller rows win per group: for exportDataMap {A: [], B: [row]}, A takes the query's rows
        // for key A while B keeps its own row. When exportDataMap is given, only its keys become
        // sheets.
        for (Map.Entry<String, List<Map<String, Object>>> entry : (exportDataMap != null ? exportDataMap : searchByConditionResult).entrySet()) {
            String key = entry.getKey();
            List<Map<String, Object>> value = entry.getValue();
            if (value == null || value.size() <= 0) {
                searchResult.put(key, searchByConditionResult.get(key));
            } else {
                searchResult.put(key, value);
            }
        }

        Map<String, List<Map<String, Object>>> exportResult = new LinkedHashMap<>();
        Map<String, Map<String, String>> commentMaps = new HashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : searchResult.entrySet()) {
            String key = entry.getKey();
            List<Map<String, Object>> value = entry.getValue();
            if (value == null) {
                value = new ArrayList<>();
            }
            // The sheet name comes from the first row's name field, or from the group key when
            // there are no rows; if two groups resolve to the same name, only the later one stays
            // in exportResult.
            String name = value.isEmpty() ? key : value.get(0).get("name").toString();
            List<Map<String, Object>> result = new ArrayList<>();
            // An empty group gets one placeholder row of blank strings for every column, so its
            // sheet is not empty.
            if (value.isEmpty()) {
                value.add(PropertyHeadName.getEmptyData());
            }
            for (Map<String, Object> stringObjectMap : value) {
                // LinkedHashMap keeps the columns in property_list order, keyed by display name;
                // e.g. current_value becomes the 工况值 column.
                Map<String, Object> map = new LinkedHashMap<>();
                for (String property_key : property_list) {
                    String displayName = PropertyHeadName.getDisplayName(property_key);
                    map.put(displayName, stringObjectMap.get(property_key));
                }
                result.add(map);
            }
            exportResult.put(name, result);
            // Every sheet shares the same comment map from ThingConstant, and the validation maps
            // are left empty.
            commentMaps.put(name, ThingConstant.ENTITY_COMMENT_MAP);
        }
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<>();
        // The file name is the current epoch milliseconds plus .xlsx.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{System.currentTimeMillis() + ".xlsx", exportResult, commentMaps,validationMaps});
    }

    /**
     * Returns true when the condition is usable. Several filter ops always count, while a single
     * op needs a non-blank property_id and at least one complete bound, meaning a symbol with its
     * value on the left or the right. Example: {property_id p1, left_symbol >, lvalue 5} passes,
     * but the same with lvalue blank and no right side fails.
     */
    private Boolean hasEasyCondition(Object condition) {
        if (condition == null || StringUtils.isBlank(condition.toString())) {
            return false;
        }
        String conditionStr = null;
        // Non-string conditions are turned into JSON so Filter.parse can read them.
        if (condition instanceof String) {
            conditionStr = condition.toString();
        } else {
            conditionStr = JSONObject.toJSONString(condition);
        }
        Filter filter = Filter.parse(conditionStr);
        if (filter.size() == 0) {
            return false;
        }
        if (filter.size() != 1) {
            return true;
        }
        for (Object filterOp : filter) {
            Filter.FilterOp filterOpTemp = (Filter.FilterOp) filterOp;
            Object value = filterOpTemp.getValue();
            // The op's value goes to JSON and back to bind it to the ConditionCustom fields.
            ConditionCustom conditionCustom = JSONObject.parseObject(JSONObject.toJSONString(value), ConditionCustom.class);
            if (StringUtils.isBlank(conditionCustom.property_id)) {
                return false;
            }
            if ((!StringUtils.isBlank(conditionCustom.left_symbol) && !StringUtils.isBlank(conditionCustom.lvalue)) || (!StringUtils.isBlank(conditionCustom.right_symbol) && !StringUtils.isBlank(conditionCustom.rvalue))) {
                continue;
            }
            return false;
        }
        return true;
    }

    @SDK.MethodService(description = "历史工况Excel导出")
    public void excelExport(RecordSet rs, Filter filter, Map<String, List<Map<String, Object>>> exportDataMap) {
        excelExportByCondition(rs, filter, exportDataMap, null);
    }

    /**
     * Maps each exported field to its Chinese column header.
     */
    enum PropertyHeadName {
        BASIC_TIME("basic_time", "基准时间"),
        GENERATION_TIME("generation_time", "生成时间"),
        CLOUD_TIME("cloud_time", "入云时间"),
        NAME("name", "属性名称"),
        CUSTOM_PROPERTY_ID("custom_property_id", "属性ID"),
        CURRENT_VALUE("current_value", "工况值"),
        QS("qs", "质量戳");
        private String property;
        private String displayName;

        PropertyHeadName(String property, String displayName) {
            this.property = property;
            this.displayName = displayName;
        }

        /**
         * Blank or unknown property names give an empty header.
         */
        public static String getDisplayName(String property) {
            if (StringUtils.isBlank(property)) {
                return "";
            }
            for (PropertyHeadName propertyHeadName : values()) {
                if (propertyHeadName.property.equals(property)) {
                    return propertyHeadName.displayName;
                }
            }
            return "";
        }

        /**
         * Builds a placeholder row with an empty string for each of the seven fields, used for
         * groups with no data.
         */
        public static Map getEmptyData() {
            Map<String, Object> result = new HashMap<>();
            for (PropertyHeadName propertyHeadName : values()) {
                result.put(propertyHeadName.property, "");
            }
            return result;
        }
    }
}
