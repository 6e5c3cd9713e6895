/*
 * Moves property records between the iiot_thing_property model and an Excel workbook, using the
 * iiot_importexportexcel model to write and read the file. Export picks the ids to write, reads
 * raw stored rows, and turns each coded value into the label shown in the sheet. Column headers
 * come from the property display names. Import runs the other way: it maps headers back to field
 * names and labels back to codes, then checks each row. It updates rows whose custom_property_id
 * already exists under the target model and creates the rest, storing any failed rows as an import
 * error record. The template download and export both attach the same comment and drop-down
 * validation maps from ThingConstant.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.exception.MetaException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_property", parent = "iiot_thing_property")
public class ThingPropertyExcelOperationExt extends Model {

    /**
     * Declared but not referenced by any method shown here; errors are reported through exceptions
     * and the import error record instead.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingPropertyExcelOperationExt.class);

    /**
     * Export decides its rows in three ways. If nothing is selected, it exports every record
     * matching the filter. If rows are selected, it exports only selected ids that also match the
     * filter. If either set comes out empty, it writes the blank template instead. Example: the
     * filter matches a, b and c, and b and d are selected, so only b is exported.
     */
    @SDK.MethodService(description = "属性Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        //判断选中数据中是否有真实选中的条数
        RecordSet rsByCustomAll = rs.find(filter, 100000000, 0, "");
        // Arrays.asList returns a fixed-size list, so it is copied before retainAll below;
        // removing from it directly would throw UnsupportedOperationException.
        List<String> ids = Arrays.asList(rsByCustomAll.getIds());
        //判断选中数据中是否存在行数据，如果没有就按全表枚举数据来处理
        if(rs == null || !rs.any()){
            // With no selection the filter result itself becomes the working record set, so rs is
            // non-empty from here on for this branch.
            rs = rsByCustomAll;
            if (rs == null || !rs.any()) {
                downLoadTemplate(rs);
                return;
            }
        }else{
            // Set if at least one selected row is also among the filter matches; the loop keeps
            // scanning after a hit, which does not change the outcome.
            Boolean hasCustomFlag = false;
            for(RecordSet property : rs){
                if(ids.contains(property.getId())){
                    hasCustomFlag = true;
                }
            }
            if(!hasCustomFlag){
                downLoadTemplate(rs);
                return;
            }
            // Intersects the filter matches with the selected ids, leaving only rows that are both
            // selected and matching.
            ids = new ArrayList<>(ids);
            ids.retainAll(Arrays.asList(rs.getIds()));
        }
        // Fixed export column order; the row maps are LinkedHashMaps filled in this order, so this
        // list decides left-to-right column order in the sheet.
        List<String> propertyExportlist = new ArrayList<>();
        propertyExportlist.add("name");
        propertyExportlist.add("custom_property_id");
        propertyExportlist.add("data_type");
        propertyExportlist.add("read_write_conf");
        propertyExportlist.add("property_source");
        propertyExportlist.add("is_linear_relationship");
        propertyExportlist.add("trigger_mode");
        propertyExportlist.add("linear_relationship_exp");
        propertyExportlist.add("constant");
        propertyExportlist.add("multi_power");
        propertyExportlist.add("offset");
        propertyExportlist.add("value_map");
        propertyExportlist.add("decimal_digits");
        propertyExportlist.add("data_save_mode");
        propertyExportlist.add("cycle_save_second");
        propertyExportlist.add("labels");
        propertyExportlist.add("default_value");
        propertyExportlist.add("unit");
        propertyExportlist.add("length");
        propertyExportlist.add("min_value");
        propertyExportlist.add("max_value");
        propertyExportlist.add("description");
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        // The model is looked up by name and then looked up again by its own name, so both steps
        // resolve the same model; its properties supply the display names used as headers.
        ModelMeta originModel = rs.getMeta().get("iiot_thing_property").getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        rs.getMeta().addArgument("useDisplayForModel", false);
        // The export reads rows through search_original, with display values turned off just
        // before, so coded fields such as data_type and property_source come back as stored codes
        // that the switch below can translate. Only ids that matched the filter are exported, and of
        // those only the selected ones when rows are selected.
        List<Map<String, Object>> propertyList= (List) rs.getMeta().get("iiot_thing_property").call("search_original",
                com.lanrilor.snest.engine.rule.Filter.in("id", ids), Arrays.asList("*"), 100000000, 0, "");
        // Builds one sheet row per stored record, keyed by header text rather than field name.
        for (Map<String, Object> property : propertyList){
            Map map = new LinkedHashMap();
            for(String property_key : propertyExportlist){
                // Linear search of the model's properties for each export key; a key with no
                // matching property produces no column for that row.
                Optional<PropertyMeta> propertyMeta = properties.stream().filter(u -> u.getName().equals(property_key)).findFirst();
                if(propertyMeta.isPresent()){
                    //属性名称转为表头名称
                    String displayNameMete = propertyMeta.get().getDisplayName();
                    String displayName = "";
                    // The display name "主键" is written under the header "属性ID", the same header
                    // the template uses; every other display name is used unchanged.
                    switch (displayNameMete){
                        case "主键":
                            displayName = "属性ID";
                            break;
                        default:
                            displayName = displayNameMete;
                            break;
                    }
					// Coded fields are translated from their stored code to a label. A null or
					// blank code writes an empty cell. A code matching no case writes nothing for
					// that key, so that row has no entry under the header.
					switch (property_key){
                        case "property_source":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                                break;
                            }
                            switch (property.get(property_key).toString()){
                                case "1":
                                    map.put(displayName, "直接变量");
                                    break;
                                case "2":
                                    map.put(displayName, "逻辑变量");
                                    break;
                                case "3":
                                    map.put(displayName, "常量");
                                    break;
                            }
                            break;
                        case "read_write_conf":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                                break;
                            }
                            switch (property.get(property_key).toString()){
                                case "1":
                                    map.put(displayName, "读写");
                                    break;
                                case "2":
                                    map.put(displayName, "只读");
                                    break;
                                case "3":
                                    map.put(displayName, "只写");
                                    break;
                            }
                            break;
                        case "is_linear_relationship":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                                break;
                            }
                            switch (property.get(property_key).toString()){
                                case "none":
                                    map.put(displayName, "无");
                                    break;
                                case "linear":
                                    map.put(displayName, "线性关系");
                                    break;
                                case "nonlinear":
                                    map.put(displayName, "非线性关系");
                                    break;
                            }
                            break;
                        case "trigger_mode":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                                break;
                            }
                            switch (property.get(property_key).toString()){
                                case "1":
                                    map.put(displayName, "模型内任一属性有工况值上报即触发");
                                    break;
                                case "2":
                                    map.put(displayName, "参与规则的任一属性有工况上报即触发");
                                    break;
                                case "3":
                                    map.put(displayName, "参与规则的所有属性同时有工况上报即触发");
                                    break;
                                case "4":
                                    map.put(displayName, "同一时间窗口内参与规则的所有属性有工况上报即触发");
                                    break;
                            }
                            break;
                        case "data_save_mode":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                                break;
                            }
                            switch (property.get(property_key).toString()){
                                case "1":
                                    map.put(displayName, "上报保存");
                                    break;
                                case "2":
                                    map.put(displayName, "周期保存");
                                    break;
                                case "3":
                                    map.put(displayName, "变化保存");
                                    break;
                                case "4":
                                    map.put(displayName, "全部保存");
                                    break;
                                case "5":
                                    map.put(displayName, "不保存");
                                    break;
                            }
                            break;
                        // The stored format pattern maps to a label by its count of zeros, e.g.
                        // "#.00" becomes "保留2位（例如：9.99）"; import reverses this mapping.
                        case "decimal_digits":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                                break;
                            }
                            switch (property.get(property_key).toString()){
                                case "#.0":
                                    map.put(displayName, "保留1位（例如：9.9）");
                                    break;
                                case "#.00":
                                    map.put(displayName, "保留2位（例如：9.99）");
                                    break;
                                case "#.000":
                                    map.put(displayName, "保留3位（例如：9.999）");
                                    break;
                                case "#.0000":
                                    map.put(displayName, "保留4位（例如：9.9999）");
                                    break;
                                case "#.00000":
                                    map.put(displayName, "保留5位（例如：9.99999）");
                                    break;
                                case "#.000000":
                                    map.put(displayName, "保留6位（例如：9.999999）");
                                    break;
                                case "#.0000000":
                                    map.put(displayName, "保留7位（例如：9.9999999）");
                                    break;
                                case "#.00000000":
                                    map.put(displayName, "保留8位（例如：9.99999999）");
                                    break;
                                case "#.000000000":
                                    map.put(displayName, "保留9位（例如：9.999999999）");
                                    break;
                            }
                            break;
                        // value_map is stored as a JSON array of NumberDefine objects and
                        // flattened to "value:define" pairs joined by "/". For example, two
                        // entries (1, 开启) and (2, 关闭) become "1:开启/2:关闭", the format excelImport
                        // parses back.
                        case "value_map":
                            String json = null;
                            if (property.get(property_key) != null){
                                json = property.get(property_key).toString();
                            }
						    if (StringUtils.isBlank(json)){
                                map.put(displayName, "");
                                break;
                            }
                            ThingModelExcelOperationExt.NumberDefine[] numberDefines = JSON.parseObject(json, ThingModelExcelOperationExt.NumberDefine[].class);
                            // An empty JSON array writes no entry for this column.
                            if (numberDefines.length > 0){
                                String define_string = "";
                                for (ThingModelExcelOperationExt.NumberDefine numberDefine : numberDefines){
                                    // The first pair is written without a separator; every later
                                    // pair is preceded by "/".
                                    if (StringUtils.isBlank(define_string)){
                                        define_string = String.format("%s:%s", numberDefine.value, numberDefine.define);
                                    }else {
                                        define_string += "/";
                                        define_string += String.format("%s:%s", numberDefine.value, numberDefine.define);
                                    }
                                }
                                map.put(displayName, define_string);
                            }
                            break;
                        default:
                            // Uncoded fields are written as their toString, with null turned into
                            // an empty cell.
                            if(property.get(property_key) == null){
                                map.put(displayName, "");
                                break;
                            }
                            //属性名称转为表头名称
                            map.put(displayName, property.get(property_key).toString());
                            break;
                    }
                }
            }
            result.add( map);
        }
        // "属性" is the sheet name; excelImport reads rows from the same key.
        exportDatas.put("属性", result);


        //注释
        Map<String, Map<String,String>> commentMaps = getCommentMap(rs);

        //下拉框校验
        Map<String, Map<String,List<Object>>> validationMaps = getValidationMap(rs);
        // The file name is the current epoch milliseconds plus ".xlsx", so each export gets a
        // fresh name.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis()+".xlsx", exportDatas, commentMaps, validationMaps);
    }

    /**
     * Two passes. The first converts and checks every sheet row, collecting failures without
     * stopping. The second saves the accepted rows, updating existing ones and creating the rest.
     * Returns an empty string when nothing failed, otherwise a message with success and failure
     * counts.
     */
    @SDK.MethodService(description = "属性Excel导入")
    public String excelImport(RecordSet rs, String fileId, String model_id) {
        if(StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }

        // Only the attachment name is read; it is kept to label the import error record.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Arrays.asList("name"), 1, 0, "");
        if(Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new UserException("未找到文件，ID：" + fileId);
        }
        String result = "";
        Integer successCount = 0;
        String fileName = (String)fileResult.get(0).get("name");
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        // fileImport returns a map from sheet name to rows, each row a map from header text to
        // cell value.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>)rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);

        List<Map<String, Object>> propertyExcelList = fileMap.get("属性");


        ModelMeta originModel = rs.getMeta().get("iiot_thing_property").getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        List<String> allModel = new ArrayList<>();
        List<Map<String, Object>> rowDataList = new ArrayList<>();
        // Parallel to rowDataList: holds each accepted row's index in the sheet, so failures in
        // the save pass can report the original cells.
        List<Integer> excelDataIndexList = new ArrayList<>();
        // Names and custom ids of rows accepted so far; checkImportRowData uses them to reject
        // duplicates within the same file.
        List<String> propertyNamesByExcel = new ArrayList<>();
        List<String> customPropertyIdsByExcel = new ArrayList<>();
        for(int i = 0; i < propertyExcelList.size(); i++) {
            Map<String, Object> excelData = propertyExcelList.get(i);
            // Any exception while converting or checking this row turns the row into an error
            // entry, and processing continues with the next row.
            try {
                Map<String, Object> rowData = new HashMap<>();
                for (String key : excelData.keySet()) {
                    String displayName;
                    // Two headers are renamed to the model's display names before matching; all
                    // other headers must equal a display name exactly, and headers that match none
                    // are ignored.
                    switch (key){
                        case "所属模型名称":
                            displayName = "模型";
                            break;
                        case "数值定义":
                            displayName = "为属性值添加定义";
                            break;
                        default:
                            displayName = key;
                            break;
                    }
                    Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                    if(property.isPresent()){
                        String newKey = property.get().getName();
                        switch (newKey) {
                            // The id resolved here from the model name is replaced at the end of
                            // the row by the model_id argument.
                            case "model_id"://所属模型名称
                                String model_name = (String)excelData.get(key);
                                String modelId = rs.getMeta().get("iiot_thing_model").find(Filter.equal("name", model_name), 1, 0, "").getId();
                                rowData.put(newKey, modelId);
                                break;
                            case "read_write_conf"://读写操作设置
                                // Required. The label is stored as code 1, 2 or 3; a label
                                // matching no case leaves the field out of the row.
                                if(StringUtils.isBlank((String)excelData.get(key)))
                                    throw new UserException("【读写操作设置】不能为空");
                                switch ((String)excelData.get(key)) {
                                    case "读写":
                                        rowData.put(newKey,1);
                                        break;
                                    case "只读":
                                        rowData.put(newKey,2);
                                        break;
                                    case "只写":
                                        rowData.put(newKey,3);
                                        break;
                                }
                                break;
                            case "property_source"://属性值来源设置
                                // A blank cell defaults to 1, the code export shows as "直接变量".
                                if(StringUtils.isBlank((String)excelData.get(key)))
                                    rowData.put(newKey,1);
                                else{
                                    switch ((String)excelData.get(key)) {
                                        case "直接变量":
                                            rowData.put(newKey,1);
                                            break;
                                        case "逻辑变量":
                                            rowData.put(newKey,2);
                                            break;
                                        case "常量":
                                            rowData.put(newKey,3);
                                            break;
                                    }
                                }
                                break;
                            case "is_linear_relationship"://是否线性关系
                                Map<String, String> valueMap_relationship = new HashMap<String, String>();
                                valueMap_relationship.put("无", "none");
                                valueMap_relationship.put("线性关系", "linear");
                                valueMap_relationship.put("非线性关系", "nonlinear");
                                // Unrecognised labels make the map lookup return null, which
                                // Optional.map turns into empty, so "none" is stored; a missing
                                // cell takes the same path.
                                Optional < String > value_relationship = Optional.ofNullable(MapUtils.getString(excelData, key));
                                //未填写或无法识别时默认为none
                                rowData.put(newKey,value_relationship.map(valueMap_relationship::get).orElse("none"));
                                break;
                            case "trigger_mode"://触发方式设置
                                // Required; labels map to codes 1 to 4, the reverse of the export
                                // table.
                                if(StringUtils.isBlank((String) excelData.get(key)))
                                    throw new MetaException("\"触发方式设置\"不能为空");
                                switch ((String)excelData.get(key)) {
                                    case "模型内任一属性有工况值上报即触发":
                                        rowData.put(newKey,1);
                                        break;
                                    case "参与规则的任一属性有工况上报即触发":
                                        rowData.put(newKey,2);
                                        break;
                                    case "参与规则的所有属性同时有工况上报即触发":
                                        rowData.put(newKey,3);
                                        break;
                                    case "同一时间窗口内参与规则的所有属性有工况上报即触发":
                                        rowData.put(newKey,4);
                                        break;
                                }
                                break;
                            case "decimal_digits"://小数位数
                                // A blank cell defaults to one decimal place, "#.0".
                                if(StringUtils.isBlank((String)excelData.get(key)))
                                    rowData.put(newKey,"#.0");
                                else {
                                    switch ((String)excelData.get(key)) {
                                        case "保留1位（例如：9.9）":
                                            rowData.put(newKey,"#.0");
                                            break;
                                        case "保留2位（例如：9.99）":
                                            rowData.put(newKey,"#.00");
                                            break;
                                        case "保留3位（例如：9.999）":
                                            rowData.put(newKey,"#.000");
                                            break;
                                        case "保留4位（例如：9.9999）":
                                            rowData.put(newKey,"#.0000");
                                            break;
                                        case "保留5位（例如：9.99999）":
                                            rowData.put(newKey,"#.00000");
                                            break;
                                        case "保留6位（例如：9.999999）":
                                            rowData.put(newKey,"#.000000");
                                            break;
                                        case "保留7位（例如：9.9999999）":
                                            rowData.put(newKey,"#.0000000");
                                            break;
                                        case "保留8位（例如：9.99999999）":
                                            rowData.put(newKey,"#.00000000");
                                            break;
                                        case "保留9位（例如：9.999999999）":
                                            rowData.put(newKey,"#.000000000");
                                            break;
                                    }
                                }
                                break;
                            case "data_save_mode"://历史数据保存方式
                                // Required; labels map to save-mode codes 1 to 5, the reverse of
                                // export.
                                if(StringUtils.isBlank((String)excelData.get(key)))
                                    throw new UserException("【触发方式设置】不能为空");
                                else {
                                    switch ((String)excelData.get(key)) {
                                        case "上报保存":
                                            rowData.put(newKey,1);
                                            break;
                                        case "周期保存":
                                            rowData.put(newKey,2);
                                            break;
                                        case "变化保存":
                                            rowData.put(newKey,3);
                                            break;
                                        case "全部保存":
                                            rowData.put(newKey,4);
                                            break;
                                        case "不保存":
                                            rowData.put(newKey,5);
                                            break;
                                    }
                                }
                                break;
                            case "value_map"://rowData放值时的获取数值定义的格式
                                //格式：1:开启/2:关闭
                                String define_string = (String)excelData.get(key);
                                // Parses "1:开启/2:关闭" into two NumberDefine objects and stores them
                                // as a JSON array. A pair without ":" fails at split1[1], and that
                                // failure is rethrown as the format error below. A blank cell is
                                // stored as read.
                                if(!StringUtils.isBlank(define_string)){
                                    List<ThingModelExcelOperationExt.NumberDefine> defineList = new ArrayList<>();
                                    try {
                                        String[] split = define_string.split("/");
                                        for(String define : split){
                                            String[] split1 = define.split(":");
                                            ThingModelExcelOperationExt.NumberDefine define_obj = new ThingModelExcelOperationExt.NumberDefine(split1[0], split1[1]);
                                            defineList.add(define_obj);
                                        }
                                        define_string = JSON.toJSONString(defineList);
                                    }catch (Exception ex){
                                        throw new MetaException("数值定义格式不正确，参考格式【1:开启/2:关闭】");
                                    }
                                }
                                rowData.put(newKey, define_string);
                                break;
                            default:
                                // Uncoded fields keep the raw cell value as returned by
                                // fileImport.
                                rowData.put(newKey, excelData.get(key));
                                break;
                        }
                    }
                }

                // Every row is bound to the model given by the caller, whatever the sheet says.
                rowData.put("model_id", model_id);
                // Checked before this row's name and id are recorded, so a row is compared only
                // with earlier accepted rows. A row that fails is not recorded, so a later
                // duplicate of it is not flagged as one.
                checkImportRowData(rs, rowData, propertyNamesByExcel, customPropertyIdsByExcel);
                rowDataList.add(rowData);
                excelDataIndexList.add(i);
                propertyNamesByExcel.add(rowData.get("name").toString());
                customPropertyIdsByExcel.add(rowData.get("custom_property_id").toString());
            } catch(Exception e) {
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                // An exception without a message is still recorded, under a generic text.
                if(StringUtils.isBlank(message))
                    message = "未知错误";
                errorMap.put("异常信息", message);
                errorMap.putAll(excelData);
                errorData.add(errorMap);
            }
        }


        // Save pass: only rows that passed the first pass reach here.
        if(rowDataList.size() > 0){
            List<Map<String, Object>> newDataList = new ArrayList<>();
            List<Integer> newDataRowDataIndexList = new ArrayList<>();
            List<Integer> newDataExcelDataIndexList = new ArrayList<>();
            List<Integer> updateDataRowDataIndexList = new ArrayList<>();

            //去查询前缓存起来的属性ID，是否存在于系统中
            List<String> customPropertyIds = rowDataList.stream().map(bean -> bean.get("custom_property_id").toString()).collect(Collectors.toList());
            Filter filterProperty = Filter.equal("model_id", model_id);
            filterProperty.and(Filter.in("custom_property_id", customPropertyIds));
            List<Map<String, Object>> existPropertyList = rs.search(filterProperty, Arrays.asList("custom_property_id"), customPropertyIds.size(), 0, null);
            if(existPropertyList == null) {
                existPropertyList = new ArrayList<>();
            }

            for(int i = 0; i < rowDataList.size(); i++) {
                Map<String, Object> rowData = rowDataList.get(i);
                int excelDataIndex = excelDataIndexList.get(i);
                // Matches by custom_property_id; a hit means update, a miss queues the row for
                // creation.
                Map<String, Object> propertyExistItem = existPropertyList.stream().filter(bean -> bean.get("custom_property_id").equals(rowData.get("custom_property_id"))).findFirst().orElse(null);
                if(propertyExistItem != null) {
                    try {
                        // Each update runs on its own, so one failure records an error for that
                        // row only and the others still count.
                        RecordSet recNew = rs.browse(propertyExistItem.get("id").toString());
                        recNew.update(rowData);
                        successCount++;
                    } catch (Exception e) {
                        Map<String, Object> excelData = propertyExcelList.get(excelDataIndex);
                        addErrorMsg(errorData, excelData, e.getMessage());
                    }
                } else {
                    newDataList.add(rowData);
                    newDataExcelDataIndexList.add(excelDataIndex);
                }
            }

            if(newDataList.size() > 0) {
                try {
                    // New rows are created in a single call. If it throws, every queued row gets
                    // that same error message and none is counted as a success.
                    rs.create(newDataList);
                    successCount += newDataList.size();
                } catch (Exception e) {
                    for(int i = 0; i < newDataList.size(); i++) {
                        int excelDataIndex = newDataExcelDataIndexList.get(i);
                        Map<String, Object> excelData = propertyExcelList.get(excelDataIndex);
                        addErrorMsg(errorData, excelData, e.getMessage());
                    }
                }
            }
        }

        //发布信息到数据平台
		RecordSet redis = rs.getMeta().get("redis_utils");
		String message = String.format("update|%s", model_id);
		// Message format is "update|<model_id>" on the iiot:queue:data:model channel.
		redis.call("publish", "iiot:queue:data:model", message);

        //将错误数据保存为导入异常记录
        if(!errorData.isEmpty()) {
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("属性", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {
                {
                    put("source", "iiot_thing_property");
                    put("import_file_name", fileName);
                    put("import_ts", new Date());
                    put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
                }
            });
            // For example, 8 saved and 2 failed rows give "共导入成功8条，失败2条，…"; with no failures the
            // method returns the empty string set above.
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        return result;
    }

    /**
     * Writes a sheet with one row of empty cells, which fixes the header names and their order;
     * only rs.getMeta() is used, so an empty record set is enough.
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
            {
                put("属性", new ArrayList<Map<String, Object>>() {
                    {
                        add(new LinkedHashMap<String, Object>() {
                            {
                                put("属性名称", "");
                                put("属性ID", "");
                                put("数据类型", "");
                                put("读写操作设置", "");
                                put("属性值来源", "");
                                put("线性关系", "");
                                put("触发方式设置", "");
                                put("表达式", "");
                                put("常量", "");
                                put("倍率", "");
                                put("偏移值", "");
                                put("为属性值添加定义", "");
                                put("属性值小数点位数保留方式", "");
                                put("历史数据保存方式", "");
                                put("周期间隔（秒）", "");
                                put("标签", "");
                                put("初始值", "");
                                put("工程单位", "");
                                put("数据长度", "");
                                put("最小值", "");
                                put("最大值", "");
                                put("描述", "");
                            }
                        });
                    }
                });
            }
        };

        //注释
        Map<String, Map<String,String>> commentMaps = new HashMap<String, Map<String,String>>(){
            {
                put("属性", ThingConstant.PROPERTY_COMMENT_MAP);
            }
        };

        //下拉框校验
        Map<String, Map<String,List<Object>>> validationMaps = new HashMap<String, Map<String,List<Object>>>(){
            {
                put("属性", ThingConstant.PROPERTY_VALIDATION_MAP);
            }
        };
        // Same export call and naming as excelExport, so the template carries the same comments
        // and drop-down lists.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    /**
     * Ignores its argument. It returns a new map each call, but the inner map is the ThingConstant
     * object itself, so changes made through it reach the shared constant.
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs){
        //注释
        return new HashMap<String, Map<String,String>>(){
            {
                put("属性", ThingConstant.PROPERTY_COMMENT_MAP);
            }
        };
    }

    /**
     * Same shape as getCommentMap, with the drop-down values; the inner map is likewise the shared
     * ThingConstant object.
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs){
        //下拉框校验
        return new HashMap<String, Map<String,List<Object>>>(){
            {
                put("属性", ThingConstant.PROPERTY_VALIDATION_MAP);
            }
        };
    }

    /**
     * Checks run in this order: required fields, numeric range, duplicates within the file, then
     * the model's own validate service. The first failure throws and becomes that row's error
     * message.
     */
    private void checkImportRowData(RecordSet rs, Map<String, Object> rowData, List<String> propertyNames, List<String> customPropertyIds) {
        if(StringUtils.isBlank((String) rowData.get("data_type"))) {
            throw new UserException("【数据类型】不能为空");
        }
        if(StringUtils.isBlank((String) rowData.get("custom_property_id"))) {
            throw new UserException("【属性ID】不能为空");
        }
        //只有数值型属性才校验范围
        List<String> numberTypes = new ArrayList<>();
        numberTypes.add("Integer");
        numberTypes.add("Long");
        numberTypes.add("Double");
        if(numberTypes.contains(rowData.get("data_type"))) {
            if((rowData.get("min_value") != null) && (StringUtils.isNotBlank(rowData.get("min_value").toString()))) {
                // Non-numeric min, max, constant or default text makes Double.valueOf throw, which
                // the caller records as the row's error.
                Double minValue = Double.valueOf(rowData.get("min_value").toString());
                // property_source was stored as the Integer 3 for "常量", so it is compared through
                // toString. Only constants have their value range-checked.
                if("3".equals(rowData.get("property_source").toString())) {
                    if((rowData.get("constant") != null) && (StringUtils.isNotBlank(rowData.get("constant").toString()))) {
                        Double constantValue = Double.valueOf(rowData.get("constant").toString());
                        if(constantValue < minValue) {
                            throw new UserException("【常量】的值[" + rowData.get("constant") + "] 不在【最小值】的值[" + rowData.get("min_value") + "]范围内");
                        }
                    }
                }
                if((rowData.get("default_value") != null) && (StringUtils.isNotBlank(rowData.get("default_value").toString()))) {
                    Double defaultValue = Double.valueOf(rowData.get("default_value").toString());
                    // Example: min 0 and default -5 fail here; min 0 and default 0 pass, since the
                    // bounds are inclusive.
                    if(defaultValue < minValue) {
                        throw new UserException("【初始值】的值[" + rowData.get("default_value") + "] 不在【最小值】的值[" + rowData.get("min_value") + "]范围内");
                    }
                }
            }
            if((rowData.get("max_value") != null) && (StringUtils.isNotBlank(rowData.get("max_value").toString()))) {
                Double maxValue = Double.valueOf(rowData.get("max_value").toString());
                if("3".equals(rowData.get("property_source").toString())) {
                    if((rowData.get("constant") != null) && (StringUtils.isNotBlank(rowData.get("constant").toString()))) {
                        Double constantValue = Double.valueOf(rowData.get("constant").toString());
                        if(constantValue > maxValue) {
                            throw new UserException("【常量】的值[" + rowData.get("constant") + "] 不在【最大值】的值[" + rowData.get("max_value") + "]范围内");
                        }
                    }
                }
                if((rowData.get("default_value") != null) && (StringUtils.isNotBlank(rowData.get("default_value").toString()))) {
                    Double defaultValue = Double.valueOf(rowData.get("default_value").toString());
                    // Example: max 100 and default 150 fail here.
                    if(defaultValue > maxValue) {
                        throw new UserException("【初始值】的值[" + rowData.get("default_value") + "] 不在【最大值】的值[" + rowData.get("max_value") + "]范围内");
                    }
                }
            }
        }

        String name = rowData.get("name").toString();
        // The names and ids lists hold only rows accepted earlier in this file; existing database
        // rows are not checked here.
        if(propertyNames.contains(name)) {
            throw new UserException("【属性名称】的值[" + name + "] 在表格里存在多条，不允许重复");
        }
        String custom_property_id = rowData.get("custom_property_id").toString();
        if(customPropertyIds.contains(custom_property_id)) {
            throw new UserException("【属性ID】的值[" + custom_property_id + "] 在表格里存在多条，不允许重复");
        }

        // Passes the converted row to the model's validate service; any exception it throws
        // becomes this row's error.
        rs.call("validate", rowData, true);
    }

    /**
     * Builds an error row the same way as the first-pass catch block: the message column comes
     * first, followed by the original cells in order.
     */
    private void addErrorMsg(List<LinkedHashMap<String, Object>> errorData, Map<String, Object> excelData, String errorMsg) {
        LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
        if(StringUtils.isBlank(errorMsg))
            errorMsg = "未知错误";
        errorMap.put("异常信息", errorMsg);
        errorMap.putAll(excelData);
        errorData.add(errorMap);
    }
}
