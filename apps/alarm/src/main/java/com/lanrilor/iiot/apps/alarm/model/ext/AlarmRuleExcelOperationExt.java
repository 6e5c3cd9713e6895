/*
 * Exports alarm rules to an Excel workbook and imports them back, converting between stored
 * property values and the sheet's column titles and display labels. Export searches the records
 * and turns each one into an ordered row keyed by column title through getExportList. It then
 * passes the rows, with the comment and validation maps, to the iiot_importexportexcel model; when
 * there are no records, downLoadTemplate sends one blank row instead. Import reads the "报警规则"
 * sheet through the same model, converts and validates each row, and splits the rows into create
 * and update batches by whether their ID already exists. Rows that fail are saved with their
 * message to iiot_import_error.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.ModelUtil;
import com.lanrilor.iiot.apps.alarm.common.enums.AlarmComplexTypeEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.AlarmModeEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.AlarmTypeEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.DateTypeEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.ExportBooleanEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.ExportExcelTitleEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name and parent are both iiot_alarm_rules; each method's RecordSet is the one it searches,
 * creates, updates and validates alarm rules through.
 */
@SDK.Model(name = "iiot_alarm_rules", parent = "iiot_alarm_rules", displayName = "报警规则", type = SDK.Model.ModelType.Buss)
public class AlarmRuleExcelOperationExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmRuleExcelOperationExt.class);

    @SDK.MethodService(description = "报警规则Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // The key is the sheet name, and it must match the keys that getCommentMap and
        // getValidationMap return so that comments and validations land on the same sheet.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        // Fetches every field of all matching records in one page, with a limit of 100000000 and
        // offset 0.
        List<Map<String, Object>> searchResult = rs.search(filter, Arrays.asList("*"), 100000000, 0, "");
        // When nothing matches, the user gets the blank import template instead of an export, and
        // the method ends there.
        if(searchResult==null||searchResult.size()==0){
            downLoadTemplate(rs);
            return ;
        }
        List<Map<String, Object>> exportList = getExportList(rs, searchResult);
        // Fallback so that the workbook always has at least the header row, produced by the single
        // blank template row.
        if (exportList == null || exportList.size() == 0) {
            exportList = getEmptyExportTemplate(rs);
        }

        exportDatas.put("报警规则", exportList);
        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);

        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);
        // The file name is the current epoch milliseconds plus ".xlsx", for example
        // 1700000000000.xlsx.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    /**
     * Builds one LinkedHashMap per record, so the sheet's column order is the order of
     * exportPropertyList below, and each key is that property's display title.
     */
    public List<Map<String, Object>> getExportList(RecordSet rs, List<Map<String, Object>> alarmList) {
        // The property order here sets the column order of the export, so a new column must be
        // added at the intended position.
        List<String> exportPropertyList = new ArrayList<>();
        exportPropertyList.add("name");
        exportPropertyList.add("id");
        exportPropertyList.add("alarm_type");
        exportPropertyList.add("is_alarm_release_confirm");
        exportPropertyList.add("attribute_value");
        exportPropertyList.add("alarm_reason");
        exportPropertyList.add("solution");
        exportPropertyList.add("label");
        exportPropertyList.add("complex_rules");
        exportPropertyList.add("alarm_easy_rules");
        exportPropertyList.add("alarm_custom_rules");
        exportPropertyList.add("alarm_release_value");
        exportPropertyList.add("alarm_conditions");
        exportPropertyList.add("alarm_mode");
        exportPropertyList.add("delay_alarm");
        exportPropertyList.add("set_alarm");
        exportPropertyList.add("date_type");

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> alarmItem : alarmList) {
            Map<String, Object> resultMap = new LinkedHashMap<>();
            for (String property : exportPropertyList) {
                String nameLabel = ExportExcelTitleEnums.getDisplayNameByProperty(property);
                Object value = alarmItem.get(property);
                // A missing value becomes "" before the label lookups below, so those lookups
                // receive an empty string rather than null.
                if (null == value) {
                    value = "";
                }
                if("alarm_type".equals(property)){
                    value = AlarmTypeEnums.getLabelByValue((String) value);
                }
                if("is_alarm_release_confirm".equals(property)){
                    value = ExportBooleanEnums.getLabelByValue(value);
                }
                if("complex_rules".equals(property)){
                    value = AlarmComplexTypeEnums.getLabelByValue(value);
                }
                if("alarm_release_value".equals(property)){
                    // The release value is exported only when the record's alarm_release flag is
                    // the Boolean TRUE object, and otherwise the cell is blank.
                    if(alarmItem.get("alarm_release")!=Boolean.TRUE){
                        value = "";
                    }

                }
                if("alarm_mode".equals(property)){
                    value = AlarmModeEnums.getLabelByValue(value);
                }
                if("date_type".equals(property)){
                    value = DateTypeEnums.getLabelByValue(value);
                }
                resultMap.put(nameLabel, value);
            }
            // Compares the raw stored alarm_mode, not its converted label. For mode "0", the
            // interval duration and unit cells are blanked after the loop, which overrides any
            // converted values.
            if("0".equals(alarmItem.get("alarm_mode"))){
                resultMap.put(ExportExcelTitleEnums.EXCEL_SET_ALARM.getDisplayName(), "");
                resultMap.put(ExportExcelTitleEnums.EXCEL_DATE_TYPE.getDisplayName(), "");
            }
            result.add(resultMap);
        }
        return result;
    }

    /** 获取注释信息 */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        //获取描述
        return new HashMap<String, Map<String, String>>() {{
            // Double-brace initialisation creates an anonymous HashMap subclass holding one entry,
            // which maps the sheet name to the shared constant comment map.
            put("报警规则", AlarmConstant.ALARM_RULE_COMMENT_MAP);
        }};
    }

    /** 获取验证信息 */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        //获取验证
        return new HashMap<String, Map<String, List<Object>>>() {{
            // Same pattern as getCommentMap, using the validation lists for the same sheet name.
            put("报警规则", AlarmConstant.ALARM_RULE_VALIDATION_MAP);
        }};
    }

    @SDK.MethodService(description = "报警规则Excel导入")
    public String excelImport(RecordSet rs,String fileId,String modelId,String entityId) {
        // Looks up the uploaded attachment by its key to get the original file name, which is
        // later stored with any error record.
        List<Map<String, Object>> fileResult = (List) rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId + "，请重新导入");
        }
        String fileName = (String) fileResult.get(0).get("name");
        Filter filter = Filter.equal("model_id", modelId);
        String result = "";

        Integer successCount = 0;
        int errorCount = 0;

        // Delegates file parsing and expects a map from sheet name to rows, where each row maps a
        // header text to its cell value.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);
        List<Map<String, Object>> propertyExcelList = fileMap.get("报警规则");

        if (CollectionUtils.isEmpty(propertyExcelList)) {
            throw new AppException("导入的报警规则不能为空，请检查导入文件");
        }
        // Rows are processed in reverse sheet order. With duplicate IDs, the row lower in the
        // sheet is handled first and kept, and the earlier row is rejected.
        Collections.reverse(propertyExcelList);

        List<Map<String, Object>> addList = new ArrayList<>();
        List<Map<String, Object>> addExcelDataList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        List<Map<String, Object>> updateExcelDataList = new ArrayList<>();
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        List<String> alarmIdsByExcel = new ArrayList<>();
        // The first pass only collects non-blank IDs, so that all existing records can be fetched
        // with a single "in" query instead of one query per row.
        for (int i = 0; i < propertyExcelList.size(); i++) {
            Map<String, Object> excelData = propertyExcelList.get(i);
            String alarmId= (String) excelData.get(ExportExcelTitleEnums.EXCEL_ID.getDisplayName());
            if(StringUtils.isNotBlank(alarmId)){
                alarmIdsByExcel.add(alarmId);
            }
        }
        List<Map<String, Object>> existList = new ArrayList<>();

        if(alarmIdsByExcel.size()>0){

            // existList stays empty when no row carries an ID, and then every row is treated as
            // new.
            existList = rs.search(Filter.in("id", alarmIdsByExcel), Arrays.asList("*"), 100000000, 0, "");

        }
        List<String> alarmIds = new ArrayList<>();
        for (int i = 0; i < propertyExcelList.size(); i++) {
            Map<String, Object> excelData = propertyExcelList.get(i);
            // Any exception in this block rejects only the current row. It is recorded in
            // errorData, and the loop moves on to the next row.
            try {
                // model_id and entity_id come from the request, not from the sheet, and are set
                // before the cells are copied in.
                Map<String, Object> rowData = new HashMap<>();
                rowData.put("model_id", modelId);
                rowData.put("entity_id", entityId);

                for (String label : excelData.keySet()) {
                    // Headers are trimmed and mapped back to properties, and columns whose header
                    // has no property are ignored.
                    String property = ExportExcelTitleEnums.getPropertyByDisplayName(label.trim());
                    if (StringUtils.isBlank(property)) {
                        continue;
                    }
                    Object value = excelData.get(label);

                    if("alarm_type".equals(property)){
                        value = AlarmTypeEnums.getValueByLabel(value);
                    }
                    if("is_alarm_release_confirm".equals(property)){
                        value = ExportBooleanEnums.getValueByLabel(value);
                    }
                    if("complex_rules".equals(property)){
                        value = AlarmComplexTypeEnums.getValueByLabel(value);
                    }
                    // A non-blank release value alone switches alarm_release on. With a blank
                    // value, the flag is not set at all.
                    if("alarm_release_value".equals(property)&&value!=null&&StringUtils.isNotBlank(value.toString())){
                        rowData.put("alarm_release", true);
                    }
                    if("alarm_mode".equals(property)){
                         value = AlarmModeEnums.getValueByLabel(value);
                    }
                    // A unit that maps to no value rejects the row and quotes the cell text; a
                    // blank unit is kept as it is.
                    if("date_type".equals(property)&&value!=null&&StringUtils.isNotBlank(value.toString())){
                         String valueByLabel = DateTypeEnums.getValueByLabel(value);
                        if(StringUtils.isBlank(valueByLabel)){
                            throw new AppException("【报警间隔时间-单位】"+value+"数据错误");
                        }else{
                            value=valueByLabel;
                        }
                    }
                    // The original cell value, not the parsed Integer, is what gets stored. For
                    // example, "1.5" fails to parse and rejects the row, while "120" passes here
                    // but fails the 100 limit in checkImportRowData.
                    if("set_alarm".equals(property)&&value!=null&&StringUtils.isNotBlank(value.toString())){
                        Integer setAlarmValue;
                        try{
                            setAlarmValue = Integer.valueOf(value.toString());
                        }catch (NumberFormatException e){
                            throw new AppException("【报警间隔时间-时长】应设置整数，当前"+ value.toString());

                        }
                        if(setAlarmValue>99999999){
                            throw new AppException("【报警间隔时间-时长】不能大于99999999, 当前"+setAlarmValue);

                        }
                    }
                    rowData.put(property,value);
                }

                // Validation runs after conversion, so it sees stored values and not sheet labels.
                checkImportRowData(rs, rowData);

                checkAttributeValue(rs,rowData);

                // The duplicate check uses only rows that reached this point, so a row rejected
                // earlier does not reserve its ID.
                if(StringUtils.isNotBlank((String) rowData.get("id"))){
                    String id = rowData.get("id").toString();
                    if(alarmIds.contains(id)){
                        throw new AppException("【报警ID】"+rowData.get("id")+"已存在，不允许EXCEL里重复");
                    }else{
                        alarmIds.add(id);
                    }
                }
                if(existList.size()==0){
                    addList.add(rowData);
                    addExcelDataList.add(excelData);
                }else{
                    if (StringUtils.isBlank((String)rowData.get("id"))){
                        addList.add(rowData);
                        addExcelDataList.add(excelData);
                    }else{
                        // Matches the row's ID against the records prefetched from the first pass.
                        // An ID that is not found creates a new record carrying that ID.
                        Map<String, Object> existItem = existList.stream().filter(bean -> bean.get("id").equals(rowData.get("id"))).findFirst().orElse(null);
                        if (existItem != null){
                            // An existing ID that belongs to a different model rejects the row
                            // instead of moving the record to this model.
                            if(!modelId.equals(existItem.get("model_id"))){
                                throw new AppException("【报警ID】"+rowData.get("id")+"已在其他物模型存在，物模型id:"+existItem.get("model_id"));
                            }
                            updateList.add(rowData);
                            updateExcelDataList.add(excelData);
                        }else{
                            addList.add(rowData);
                            addExcelDataList.add(excelData);
                        }

                    }
                }
            } catch (Exception e) {
                logger.error("报警导入异常");
                // Each error row starts with the message under "异常信息", followed by all of the
                // row's original cells in their order.
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                // Messages are cut to their first 1000 characters.
                if (message.length() > 1000) {
                    message = message.substring(0, 1000);
                }
                errorMap.put("异常信息", message);
                errorMap.putAll(excelData);
                errorData.add(errorMap);

            }
        }
        if (addList.size() > 0) {
            try{
                // All new rows are created in one call. If it throws, every row in the batch is
                // reported with the same message and none is counted as a success.
                rs.create(addList);
                successCount += addList.size();
            }catch (Exception e) {
                logger.error("报警规则导入异常",e);
                for (Map<String, Object> excelData : addExcelDataList) {
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                if (message.length() > 1000) {
                    message = message.substring(0, 1000);
                }
                errorMap.put("异常信息", message);
                errorMap.putAll(excelData);
                errorData.add(errorMap);

                }
            }
        }
        if (updateList.size() > 0) {
            try {
                // Updates are flushed and committed before the notification is sent. Any exception
                // in this block, including one from the publish, marks every update row as failed
                // and adds nothing to successCount.
                rs.batchUpdate(updateList);
                rs.getMeta().flush();
                rs.getMeta().commit();
                List<String> rsIds = updateList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
                String idStr = StringUtils.join(rsIds, ",");
                RecordSet redis =  rs.getMeta().get("redis_utils");
                // The message lists the IDs joined by commas, for example ids a and b give
                // "rule|update|a,b".
                String message = String.format("rule|update|%s", idStr);
                redis.call("publish", "iiot:queue:data:alarm_rule", message);
                successCount += updateList.size();
            } catch (Exception e) {
                for (Map<String, Object> excelData : updateExcelDataList) {
                    LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                    String message = e.getMessage();
                    if (StringUtils.isBlank(message)) {
                        message = "未知错误";
                    }
                    if (message.length() > 1000) {
                        message = message.substring(0, 1000);
                    }
                    errorMap.put("异常信息", message);
                    errorMap.putAll(excelData);
                    errorData.add(errorMap);
                }
            }

        }
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("报警规则", errorData);
            // One error record is written per import, holding the file name, the time and the JSON
            // of {"报警规则": errorData}. Null values are kept in the JSON through WriteMapNullValue.
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {
                {
                    put("source", "iiot_alarm_rules");
                    put("import_file_name", fileName);
                    put("import_ts", new Date());
                    put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
                }
            });
            // successCount counts the rows whose batch create or update succeeded. When
            // there are no errors the method returns an empty string.
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        return result;
    }

    /**
     * Sends a workbook with one blank row, using the same comment and validation maps as a normal
     * export.
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        List<Map<String, Object>> templateList = getEmptyExportTemplate(rs);
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {{
            put("报警规则", templateList);
        }};

        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);

        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);

    }

    /**
     * Returns a single row whose keys are the literal column headers with empty values. The
     * LinkedHashMap keeps them in this column order, and import only reads headers that
     * getPropertyByDisplayName maps to a property.
     */
    public List<Map<String, Object>> getEmptyExportTemplate(RecordSet rs) {
        List<Map<String, Object>> emptyList = new ArrayList<Map<String, Object>>() {{
            add(new LinkedHashMap<String, Object>() {
                {
                    put("报警名称", "");
                    put("报警ID", "");
                    put("报警级别", "");
                    put("报警触发后需手动确认", "");
                    put("与报警同时上报的属性ID", "");
                    put("报警原因", "");
                    put("解决方案", "");
                    put("报警标签", "");
                    put("报警触发规则-输入方式", "");
                    put("报警触发规则-简单规则", "");
                    put("报警触发规则-复杂规则", "");
                    put("报警解除规则", "");
                    put("报警条件联动", "");
                    put("报警方式", "");
                    put("报警延迟时间(s)", "");
                    put("报警间隔时间-时长", "");
                    put("报警间隔时间-单位", "");
                }
            });
        }};
        return emptyList;
    }

    /** 检查导入明细 */
    public void checkImportRowData(RecordSet rs, Map<String, Object> rowData) {

        // The casts assume that the cells are strings. A different type throws, and the import
        // loop then rejects the row.
        if (StringUtils.isBlank((String) rowData.get("name"))) {
            throw new AppException("【报警名称】不能为空");
        }
        if (StringUtils.isNotBlank((String) rowData.get("label"))) {
            String label = (String) rowData.get("label");
            // Labels are separated by commas. For example "a,b,c" counts as 3 labels, and each
            // label may have at most 128 characters.
            String[] labelList = label.split(",");
            if (labelList.length > 20) {
                throw new AppException("【标签】最多20个");
            }
            for (String labelITem : labelList) {
                if (labelITem.length() > 128) {
                    throw new AppException("【标签】单个标签长度最大128，【" + labelITem + "】长度为" + labelITem.length());
                }
            }
        }
        // The check applies to the converted value, so a level label that converts to a blank
        // value is rejected here.
        if (StringUtils.isBlank((String) rowData.get("alarm_type"))) {
            throw new AppException("【报警级别】不能为空");
        }

        if (rowData.get("set_alarm")!=null&&StringUtils.isNotBlank(rowData.get("set_alarm").toString())) {
            Integer setAlarm = null;
            try{
                setAlarm = Integer.parseInt(rowData.get("set_alarm").toString());
            }catch (Exception e){
                throw new AppException("【报警间隔时间-时长】不合法，请输入整数");

            }
            // Allows at most 100, which is stricter than the 99999999 limit in the import loop, so
            // for rows imported there this is the limit that applies.
            if(setAlarm>100){
                throw new AppException("【报警间隔时间-时长】应小于等于100");
            }

        }

        // After these checks, the row goes through the model's own validate call with the extra
        // argument true.
        rs.call("validate", rowData, true);
    }

    /** 根据物模型判断属性是否存在*/
    public void checkAttributeValue(RecordSet rs, Map<String, Object> rowData) {
        String modelId=(String)rowData.get("model_id");
        String entityId=(String)rowData.get("entity_id");
        String attribute_value = (String)rowData.get("attribute_value");
        // The check is skipped when either the model ID or the attribute list is blank, and it is
        // also skipped when no model is found for the ID.
        if(StringUtils.isNotBlank(modelId)&& StringUtils.isNotBlank(attribute_value)){

            //获取物模型变量
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if(modelMeta==null){

                return;
            }
            String[] attributeValueList = attribute_value.split(",");
            Collection<PropertyMeta> properties = modelMeta.getProperties();

            List<PropertyMeta> propertyListAll=new ArrayList<>();
            propertyListAll.addAll(properties);
            //自定义的实体
            ModelMeta entityMeta = ModelUtil.getModelById(rs, entityId);
            if(entityMeta!=null){
                Collection<PropertyMeta> propertiesByEntity = entityMeta.getProperties();
                propertyListAll.addAll(propertiesByEntity);
            }

            // Each comma-separated ID must equal the custom_property_id of at least one property.
            // For example, with "p1,p2" and only p1 defined, the row is rejected and the message
            // names p2.
            for(String customPropertyByAttr:attributeValueList){
                Boolean existFlag=false;
                for (PropertyMeta property : propertyListAll) {
                    String customPropertyIdByMeta = property.getAttrAsStr("custom_property_id");
                    if(customPropertyByAttr.equals(customPropertyIdByMeta)){
                        existFlag=true;
                    }
                }
                if(!existFlag){
                    throw new AppException("【与报警同时上报的属性ID】【"+customPropertyByAttr+"】属性不存在");

                }
            }



        }
    }
}
