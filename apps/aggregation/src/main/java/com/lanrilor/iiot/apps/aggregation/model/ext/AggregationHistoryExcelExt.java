/*
 * Exports aggregation execution history as an Excel file. excelExport runs searchStruct with the
 * caller's filter, reads the grid column list from the returned views, and resolves each column to
 * a header label. It then builds one ordered row per record keyed by those labels. The rows go as
 * one sheet to the iiot_importexportexcel model's exportWithStyle.
 */
package com.lanrilor.iiot.apps.aggregation.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Model(name = "iiot_aggregation_history", parent = "iiot_aggregation_history", displayName = "聚合执行历史", displayFormat = "{name}", type = Model.ModelType.Buss)
public class AggregationHistoryExcelExt extends BaseModel<AggregationHistoryExcelExt> {

    @MethodService(description = "聚合规则Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // The returned structure carries the field definitions under "fields", the grid layout
        // under "views" and the records under "data".
        Map<String, Object> searchStruct = (Map<String, Object>) rs.call("searchStruct", filter, Arrays.asList("*"), 1000000, 0, null);
        Map<String, Object> fields = (Map<String, Object>) searchStruct.get("fields");
        List<Object> columns = getColumns(searchStruct);
        List<String> columnNameList = new ArrayList<>();
        Map<String, String> column2Name = new HashMap<>();
        // A column is either a bare field name or a map with "name" and an optional "displayName";
        // entries of any other type are left out of the export.
        for (Object columnItem : columns) {
            if (columnItem instanceof String) {
                String field = columnItem.toString();
                columnNameList.add(field);
                String columnNameByField = getColumnNameByField(fields, columnItem.toString());
                column2Name.put(field, columnNameByField);
            } else if (columnItem instanceof Map) {
                Map<String, Object> column = (Map<String, Object>) columnItem;
                String field = column.get("name").toString();
                columnNameList.add(field);
                //如果指定了展示名那么就用配置的，不然就用字段定义上查找的
                if(column.get("displayName") != null) {
                    column2Name.put(field, column.get("displayName").toString());
                } else {
                    column2Name.put(field, getColumnNameByField(fields, field));
                }
            }
        }
        List<Map<String, Object>> data = (List<Map<String, Object>>) searchStruct.get("data");
        if(data == null) {
            data = new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // With no records, one row of empty strings is still produced so its keys carry every
        // header label.
        if (data.size() == 0) {
            Map<String, Object> emptyData = new LinkedHashMap<String, Object>();
            for (String columnName: columnNameList) {
                String displayName = column2Name.get(columnName);
                emptyData.put(displayName, "");
            }
            result.add(emptyData);
        } else {
            for (Map<String, Object> row : data) {
                // LinkedHashMap keeps grid column order; two columns with the same label share one
                // key, and the later column's value wins.
                Map<String, Object> resultItem = new LinkedHashMap<>();
                for (String columnName: columnNameList) {
                    String displayName = column2Name.get(columnName);
                    // Null values become empty strings and others are converted with toString, so
                    // a numeric 42 is written as "42".
                    if (row.get(columnName) == null) {
                        resultItem.put(displayName, "");
                        continue;
                    }

                    resultItem.put(displayName, row.get(columnName).toString());
                }
                result.add(resultItem);
            }
        }

        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("聚合历史", result);

        rs.getMeta().get("iiot_importexportexcel").
                call("exportWithStyle",
                        System.currentTimeMillis() + ".xlsx", exportDatas, null, null);
    }

    private List<Object> getColumns(Map<String, Object> searchStruct) {
        // Walks views.grid.body.columns; a missing level at any step throws NullPointerException.
        Map<String, Object> views = (Map<String, Object>) searchStruct.get("views");
        Map<String, Object> grid = (Map<String, Object>) views.get("grid");
        Map<String, Object> body = (Map<String, Object>) grid.get("body");
        return (List<Object>) body.get("columns");
    }


    private String getColumnNameByField(Map<String, Object> fields, String field) {
        Map<String, Object> fieldItem = (Map<String, Object>) fields.get(field);
        // Falls back to the raw field name when the field has no definition or its definition has
        // no displayName, so an undefined "status" column is headed "status".
        if (fieldItem == null) {
            return field;
        }

        return fieldItem.get("displayName") != null? fieldItem.get("displayName").toString() : field;
    }

}
