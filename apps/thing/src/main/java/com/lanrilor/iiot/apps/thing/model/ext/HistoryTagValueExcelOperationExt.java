/*
 * Exports history tag values to an xlsx file through the iiot_importexportexcel model. excelExport
 * is excelExportByCondition without an extra condition. Rows come either from the rows the caller
 * passed in or from a searchByCondition query built from the filter, limited to 100000 rows. Each
 * row is rebuilt with Chinese column headers taken from PropertyHeadName, in a fixed column order.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.MetaException;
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

/**
 * 历史工况数据导出
 */
@SDK.Model(
        name = "iiot_thing_entity_history_tagvalue",
        parent = "iiot_thing_entity_history_tagvalue",
        type = SDK.Model.ModelType.Data
)
public class HistoryTagValueExcelOperationExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(HistoryTagValueExcelOperationExt.class);




    /**
    * @Description 历史工况excel导出
    *
    *
    * @param rs
    * @param filter 导出过滤条件
    * @param exportDataList 页面选中行数据
    * @return void
    **/
    @SDK.MethodService(description = "历史工况Excel导出")
    public void excelExport(RecordSet rs, Filter filter, List<Map<String, Object>> exportDataList) {
            excelExportByCondition(rs, filter, exportDataList, null);
    }


    /**
    * @Description 历史工况Excel导出：按照过滤条件导出
    *
    *
    * @param rs
    * @param filter 筛选条件
    * @param exportDataList 页面选中行数据
    * @param condition
    * @return void
    **/
    @SDK.MethodService(description = "历史工况Excel导出")
    public void excelExportByCondition(RecordSet rs, Filter filter, List<Map<String, Object>> exportDataList, String condition) {
        // A condition that iiot_aggregation_rule does not report as an easy condition is dropped
        // before the query.
        Boolean hasCondition = (Boolean) rs.getMeta().get("iiot_aggregation_rule").call("hasEasyCondition", condition);
        if (!hasCondition) {
            condition = null;
        }

        // At least one of a non-empty filter or non-empty selected rows is required, or the export
        // is refused.
        if ((filter == null || filter.size() == 0) && (exportDataList == null || exportDataList.size() == 0)) {
            throw new MetaException("请选择要导出的数据或条件");
        }
        List<String> property_list = new ArrayList<>();
        property_list.add("basic_time");
        property_list.add("generation_time");
        property_list.add("cloud_time");
        property_list.add("name");
        property_list.add("custom_property_id");
        property_list.add("current_value");
        property_list.add("qs");
        List<Map<String, Object>> searchResult = null;
        // Selected rows take precedence, so when any are passed, the filter and the condition are
        // ignored.
        if (exportDataList != null && exportDataList.size() > 0) {
            searchResult = exportDataList;
        } else {
            // Queries at offset 0, with an empty sort and at most 100000 rows.
            searchResult = (List<Map<String, Object>>) rs.call("searchByCondition", filter, property_list, 100000, 0, "", condition);
        }
        List<Map<String,Object>> result = new ArrayList<>();
        if (searchResult == null) {
            searchResult = new ArrayList<>();
        }
        if (searchResult.size() == 0) {
            // An empty result gets one row of blank values, so the sheet is still written with its
            // header row.
            searchResult.add(PropertyHeadName.getEmptyData());
        }
        for (Map<String,Object> stringObjectMap : searchResult) {
            // LinkedHashMap keeps the columns in property_list order; a key missing from a row
            // gives a null cell.
            Map<String,Object> map = new LinkedHashMap<>();
            for (String property_key : property_list) {
                String displayName = PropertyHeadName.getDisplayName(property_key);
                map.put(displayName, stringObjectMap.get(property_key));
            }
            result.add(map);
        }

        Map<String,List<Map<String,Object>>> exportResult = new LinkedHashMap<>();
        exportResult.put("历史工况",result);
        // 注释
        Map<String,Map<String,String>> commentMaps = new HashMap<String,Map<String,String>>(){{
            // The comment map is keyed by the same sheet name used in exportResult.
            put("历史工况", ThingConstant.ENTITY_COMMENT_MAP);
        }};
        // 校验项(目前没有)
        Map<String, Map<String,List<Object>>> validationMaps = new HashMap<>();

        // The file name is the current epoch milliseconds followed by ".xlsx".
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle",System.currentTimeMillis()+ ".xlsx",exportResult, commentMaps,validationMaps);
    }



    /**
    * @Desription 表头名称枚举
    **/
    enum PropertyHeadName{
        BASIC_TIME("basic_time","基准时间"),
        GENERATION_TIME("generation_time","生成时间"),
        CLOUD_TIME("cloud_time","入云时间"),
        NAME("name", "属性名称"),
        CUSTOM_PROPERTY_ID("custom_property_id", "属性ID"),
        CURRENT_VALUE("current_value", "工况值"),
        QS("qs", "质量戳")
        ;

        private String property;
        private String displayName;

        PropertyHeadName(String property, String displayName) {
            this.property = property;
            this.displayName = displayName;
        }

        /**
         * Scans the constants one by one; a blank or unknown property gives an empty header name.
         */
        public static String getDisplayName(String property) {
            if (StringUtils.isBlank(property)) {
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
         * Produces a row with every known property set to "", and is used as the placeholder for
         * an empty export.
         */
        public static Map getEmptyData() {
            Map<String, Object> result = new HashMap<>();
            for (PropertyHeadName propertyHeadName : PropertyHeadName.values()) {
                result.put(propertyHeadName.property, "");
            }
            return result;
        }



    }

}
