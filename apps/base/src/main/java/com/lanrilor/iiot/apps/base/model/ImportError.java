/*
 * Stores data from a failed spreadsheet import (source model name, file name, import time and
 * error data as JSON text) and exports that data back to an .xlsx file. Both download methods need
 * exactly one record. Each parses that record's error_data into an ordered map and passes it to
 * exportWithStyle on the iiot_importexportexcel model. Only download also fetches comment and
 * validation maps from the model named in source.
 */
package com.lanrilor.iiot.apps.base.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

@Model(name = "iiot_import_error", parent = "iiot_factory_scope", type = Model.ModelType.Buss, displayName = "Excel导入异常模型", isAutoLog = Bool.True)
public class ImportError extends BaseModel<ImportError> {
    /**
     * Must be non-blank, because download uses it as a model name for metadata lookup.
     */
    @Property(displayName = "来源", dataType = DataType.STRING, length = 255, toolTips = "请输入来源")
    @Validate.NotBlank
    private String source;
    @Property(displayName = "导入文件名称", dataType = DataType.STRING, length = 500, toolTips = "请输入导入文件名称")
    private String import_file_name;
    @Property(displayName = "导入时间", dataType = DataType.DATE_TIME, toolTips = "导入时间", dateFormat = "yyyy-MM-dd HH:mm:ss")
    private String import_ts;
    /**
     * Holds JSON object text, parsed into a LinkedHashMap so the top-level key order is kept in
     * the export.
     */
    @Property(displayName = "异常数据", dataType = DataType.TEXT, length = 100000000, toolTips = "异常数据")
    private String error_data;

    @MethodService(description = "导入异常文件下载")
    public void download(RecordSet rs) throws JsonProcessingException {
        // Rejects null, empty or multi-record sets, since getStr reads values from a single
        // record.
        if (Objects.isNull(rs) || rs.size() != 1)
            throw new AppException("导入异常参数rs期望单一记录");

        String error_data = rs.getStr("error_data");
        String source = rs.getStr("source");

        ObjectMapper objectMapper = new ObjectMapper();

        // Invalid JSON makes readValue throw JsonProcessingException, which reaches the caller.
        LinkedHashMap<String, Object> hashMap = objectMapper.readValue(error_data, LinkedHashMap.class);
        // The model named by source must answer both getCommentMap and getValidationMap.
        Map commentMap = (Map) rs.getMeta().get(source).call("getCommentMap");
        Map validationMap = (Map) rs.getMeta().get(source).call("getValidationMap");

        // The file name is the current epoch milliseconds, so a call at millisecond 1000 produces
        // 1000.xlsx.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", hashMap, commentMap, validationMap);
    }

    @MethodService(description = "导入异常文件下载")
    public void downloadNonCommentAndValidate(RecordSet recordSet) throws JsonProcessingException {
        if (Objects.isNull(recordSet) || recordSet.size() != 1)
            throw new AppException("导入异常参数rs期望单一记录");

        String error_data = recordSet.getStr("error_data");
        String source = recordSet.getStr("source");

        ObjectMapper objectMapper = new ObjectMapper();

        LinkedHashMap<String, Object> errorDataMap = objectMapper.readValue(error_data, LinkedHashMap.class);

        // Passes null for both maps, so no metadata is read from the source model.
        recordSet.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", errorDataMap, null, null);
    }
}
