/*
 * Exports the thing properties of a record set to an Excel workbook and imports them back,
 * translating between stored codes and the labels shown in the sheet named "属性". Export picks
 * records from the filter and the current selection, converts each stored value into sheet text
 * column by column, and passes the rows, together with per-sheet comment and validation maps, to
 * the exportWithStyle call of the iiot_importexportexcel model. If there is nothing to export, it
 * writes the blank template instead. Import reads the uploaded sheet through the same model, maps
 * header text back to property names and codes, and checks each row with checkImportRowData. It
 * then updates rows whose custom_property_id already exists in the target model and creates the
 * rest in one batch. Rejected rows are gathered with their original cells into one
 * iiot_import_error record, and a model update message is published on Redis once the file checks
 * have passed.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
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
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 属性Excel操作
 */
@SDK.Model(name = "iiot_thing_property", parent = "iiot_thing_property")
public class ThingPropertyExcelOperationExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingPropertyExcelOperationExt.class);

    /**
     * Records matching filter bound the export, and a non-empty selection in rs narrows it to the
     * selected ids that the filter also matches. Example: the filter matches A, B and C and the
     * user selected B and D, so only B is exported. If that intersection is empty, or nothing is
     * selected and the filter matches nothing, the blank template is exported and the method
     * returns early.
     */
    @SDK.MethodService(description = "属性Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {

        // A limit of 100000000 with offset 0 fetches all matching records in practice; their ids
        // are the default export list when nothing is selected.
        RecordSet rsByCustomAll = rs.find(filter, 100000000, 0, "");
        List<String> ids = Arrays.asList(rsByCustomAll.getIds());

        if (!rs.any()) {//没有选中
            rs = rsByCustomAll;
            if (!rs.any()) {
                downLoadTemplate(rs);
                return;
            }
        } else {
            boolean hasCustomFlag = false;
            List<String> selectIds = new ArrayList<>();
            // Keeps only selected records that the filter also matched; selected ids outside the
            // filter are dropped without notice.
            for (RecordSet property : rs) {
                if (ids.contains(property.getId())) {
                    hasCustomFlag = true;
                    selectIds.add(property.getId());
                }
            }
            // hasCustomFlag is true exactly when selectIds is non-empty, so either test would
            // choose the template branch.
            if (!hasCustomFlag) {
                downLoadTemplate(rs);
                return;
            } else {
                ids = selectIds;
            }
        }

        // Column order in the sheet follows this list, because each row is a LinkedHashMap filled
        // in this order. A key with no matching property metadata produces no column.
        List<String> propertyExportlist = new ArrayList<>();
        //需要导出的字段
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
        propertyExportlist.add("sequence");
        // Maps sheet name to rows; only the sheet "属性" is filled here.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>();
        // Headers come from the display names configured in the metadata of the
        // iiot_thing_property model, fetched again through the model's own name.
        ModelMeta originModel = rs.getMeta().get("iiot_thing_property").getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        List<Map<String, Object>> result = new ArrayList<>();

        // The switch below compares raw stored codes such as "1", "linear" or "#.00". This
        // argument is set on the meta right before the search_original call that returns those
        // values.
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Reads every column ("*") of exactly the ids chosen above, with the same 100000000 row
        // cap.
        List<Map<String, Object>> propertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original",
                new Object[]{Filter.in("id", ids),
                        Arrays.asList(new String[]{"*"}), 100000000, 0, ""});

        for (Map<String, Object> property : propertyList) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String property_key : propertyExportlist) {
                // Linear search of the metadata for every key of every row; a key missing from the
                // metadata adds nothing to that row.
                Optional<PropertyMeta> propertyMeta = properties.stream().filter(u -> u.getName().equals(property_key)).findFirst();
                if (propertyMeta.isPresent()) {
                    String displayNameMete = propertyMeta.get().getDisplayName();
                    String displayName = "";
                    // The metadata label "主键" is written as "属性ID", which is the header the
                    // template uses for that column.
                    if ("主键".equals(displayNameMete)) {
                        displayName = "属性ID";
                    } else {
                        displayName = displayNameMete;
                    }
                    // Coded columns are translated to their labels. A null or blank stored value
                    // gives an empty cell. A non-blank code that matches no case puts nothing, so
                    // that column is missing from that row's map.
                    switch (property_key) {
                        case "property_source":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                            } else {
                                switch (property.get(property_key).toString()) {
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
                            }
                            break;
                        case "is_linear_relationship":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                            } else {
                                switch (property.get(property_key).toString()) {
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
                            }
                            break;
                        case "trigger_mode":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                            } else {
                                switch (property.get(property_key).toString()) {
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
                            }
                            break;
                        case "read_write_conf":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                            } else {
                                switch (property.get(property_key).toString()) {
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
                            }
                            break;
                        case "data_save_mode":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                            } else {
                                switch (property.get(property_key).toString()) {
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
                            }
                            break;
                        // Format strings "#.0" through "#.0000000000" map to the labels for
                        // keeping 1 to 10 decimal digits, the same labels import maps back.
                        case "decimal_digits":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                            } else {
                                switch (property.get(property_key).toString()) {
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
                                    case "#.0000000000":
                                        map.put(displayName, "保留10位（例如：9.9999999999）");
                                        break;
                                }
                                // Runs after the label switch, so it replaces the label with an
                                // empty cell for every type other than exactly "Double". That
                                // includes a missing data_type, which defaults to "". Example: an
                                // Integer property stored with "#.00" exports an empty cell.
                                String dataType = MapUtils.getString(property, "data_type", "");
                                if (!dataType.equals("Double")) {
                                    map.put(displayName, "");
                                }
                            }
                            break;
                        // The stored JSON array of NumberDefine is joined as value:define pairs
                        // separated by "/". Example: entries (1, 开启) and (2, 关闭) give "1:开启/2:关闭",
                        // the format import splits back apart. An empty array puts no cell at all.
                        case "value_map":
                            String json = null;
                            if (property.get(property_key) != null) {
                                json = property.get(property_key).toString();
                            }
                            if (StringUtils.isBlank(json)) {
                                map.put(displayName, "");
                            } else {
                                // parseObject throws on malformed JSON. Nothing in this method
                                // catches it, so one bad value_map ends the whole export.
                                ThingModelExcelOperationExt.NumberDefine[] numberDefines = JSON.parseObject(json, ThingModelExcelOperationExt.NumberDefine[].class);
                                if (numberDefines.length > 0) {
                                    String define_string = "";
                                    for (ThingModelExcelOperationExt.NumberDefine numberDefine : numberDefines) {
                                        // The accumulated string being blank marks the first pair,
                                        // which is written without a leading "/".
                                        if (StringUtils.isBlank(define_string)) {
                                            define_string = String.format("%s:%s", numberDefine.value, numberDefine.define);
                                        } else {
                                            define_string += "/";
                                            define_string += String.format("%s:%s", numberDefine.value, numberDefine.define);
                                        }
                                    }
                                    map.put(displayName, define_string);
                                }
                            }
                            break;
                        // The multiplier is exported only for Integer, Long or Double properties
                        // whose is_linear_relationship is exactly "linear". Any other combination
                        // gives an empty cell even when a value is stored.
                        case "multi_power":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                            } else {
                                String dataType = MapUtils.getString(property, "data_type", "");
                                if (dataType.equals("Integer") || dataType.equals("Long") || dataType.equals("Double")) {
                                    if ("linear".equals(MapUtils.getString(property, "is_linear_relationship"))) {
                                        map.put(displayName, property.get(property_key).toString());
                                    } else {
                                        map.put(displayName, "");
                                    }
                                } else {
                                    map.put(displayName, "");
                                }
                            }
                            break;
                        // Same rule as multi_power: a numeric data_type and a "linear"
                        // relationship, otherwise an empty cell.
                        case "offset":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                            } else {
                                String dataType = MapUtils.getString(property, "data_type", "");
                                if (dataType.equals("Integer") || dataType.equals("Long") || dataType.equals("Double")) {
                                    if ("linear".equals(MapUtils.getString(property, "is_linear_relationship"))) {
                                        map.put(displayName, property.get(property_key).toString());
                                    } else {
                                        map.put(displayName, "");
                                    }
                                } else {
                                    map.put(displayName, "");
                                }
                            }
                            break;
                        // MapUtils.getInteger converts the stored value and falls back to 0 when
                        // the key is absent; the number is written as text.
                        case "sequence":
                            if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                                map.put(displayName, "");
                            } else {
                                Integer sequence = 0;
                                // The put after the try always runs. If the conversion throws, the
                                // empty cell put in the catch is overwritten with "0", the initial
                                // value.
                                try {
                                    sequence = MapUtils.getInteger(property, "sequence", 0);
                                } catch (Exception e) {
                                    map.put(displayName, "");
                                }
                                map.put(displayName, sequence.toString());
                            }
                            break;
                        // Every other column is written with toString, and null becomes an empty
                        // cell.
                        default:
                            if (property.get(property_key) == null) {
                                map.put(displayName, "");
                            } else {
                                map.put(displayName, property.get(property_key).toString());
                            }
                            break;
                    }
                }
            }
            result.add(map);
        }
        exportDatas.put("属性", result);

        // The comment and validation maps use the same sheet key "属性" as exportDatas, which is how
        // they attach to this sheet.
        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);
        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);
        // The file name is the current epoch milliseconds plus ".xlsx"; exportWithStyle produces
        // the workbook from the three maps.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});

    }

    /**
     * Imports the "属性" sheet of an uploaded attachment into the model given by model_id. Problems
     * in a row are collected, not thrown. A blank fileId, an unknown attachment or an empty sheet
     * abort with an exception. Returns an empty string when no row failed, otherwise a summary of
     * success and failure counts.
     */
    @SDK.MethodService(description = "属性Excel导入")
    public String excelImport(RecordSet rs, String fileId, String model_id) {
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }
        String result = "";

        // The attachment is found by its key, and only its name is read, for the error record
        // saved at the end.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(
                Filter.equal("key", fileId),
                Collections.singletonList("name"),
                1, 0, "");

        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }

        int successCount = 0;
        String fileName = (String) fileResult.get(0).get("name");

        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        // fileImport returns, keyed by sheet name, each sheet's rows as header-to-cell maps; only
        // the "属性" sheet is used.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", new Object[]{fileId});
        List<Map<String, Object>> propertyExcelList = fileMap.get("属性");
        if (CollectionUtils.isEmpty(propertyExcelList)) {
            throw new AppException("导入的物实体不能为空，请检查导入文件");
        }
        // Rows are handled from last to first. When two rows share a name or custom_property_id,
        // the lower one in the sheet is accepted and the upper one is reported as a duplicate.
        // Error entries also appear in this reversed order.
        Collections.reverse(propertyExcelList);
        ModelMeta originModel = rs.getMeta().get("iiot_thing_property").getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        List<String> propertyList = new ArrayList<>();
        //校验并组装数据
        List<Map<String, Object>> rowDataList = new ArrayList<>();

        // Runs parallel to rowDataList: the index of each accepted row in the reversed list, used
        // later to attach save errors to that row's original cells.
        List<Integer> excelDataIndexList = new ArrayList<>();

        // Holds the names and custom_property_ids of rows accepted so far; checkImportRowData
        // rejects a row that repeats either one within the file.
        List<String> propertyNamesByExcel = new ArrayList<>();

        List<String> customPropertyIdsByExcel = new ArrayList<>();
        for (int i = 0; i < propertyExcelList.size(); i++) {
            Map<String, Object> excelData = propertyExcelList.get(i);
            try {
                Map<String, Object> rowData = new HashMap<>();
                // Headers are matched to properties by display name after two headers are renamed.
                // A header that matches no display name is ignored.
                for (String key : excelData.keySet()) {
                    String displayName;
                    switch (key) {
                        case "所属模型名称":
                            displayName = "模型";
                            break;
                        case "数值定义":
                            displayName = "为属性值添加定义";
                            break;
                        default:
                            displayName = key;
                    }
                    // displayName is assigned exactly once on every branch, so it is effectively
                    // final and can be used in the lambda.
                    Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                    if (property.isPresent()) {
                        String newKey = property.get().getName();
                        switch (newKey) {
                            // Looks up a model by name with find. The model_id argument is put
                            // into rowData after this loop, so it replaces the value set here.
                            case "model_id":
                                String model_name = (String) excelData.get(key);
                                String modelId = rs.getMeta().get("iiot_thing_model").find(Filter.equal("name", model_name), 1, 0, "").getId();
                                rowData.put(newKey, modelId);
                                break;
                            // A blank source defaults to 1. A non-blank label that matches no case
                            // leaves property_source unset in rowData.
                            case "property_source":
                                if (StringUtils.isBlank((String) excelData.get(key))) {
                                    rowData.put(newKey, 1);
                                } else {
                                    switch ((String) excelData.get(key)) {
                                        case "直接变量":
                                            rowData.put(newKey, 1);
                                            break;
                                        case "逻辑变量":
                                            rowData.put(newKey, 2);
                                            break;
                                        case "常量":
                                            rowData.put(newKey, 3);
                                            break;
                                    }
                                }
                                break;
                            case "is_linear_relationship":
                                // Unknown or blank text makes the map return null, which
                                // Optional.map turns into empty, so the stored value falls back to
                                // "none".
                                Map<String, String> valueMap_relationship = new HashMap<>();
                                valueMap_relationship.put("无", "none");
                                valueMap_relationship.put("线性关系", "linear");
                                valueMap_relationship.put("非线性关系", "nonlinear");
                                Optional<String> value_relationship = Optional.ofNullable(MapUtils.getString(excelData, key));
                                rowData.put(newKey, value_relationship.map(valueMap_relationship::get).orElse("none"));
                                break;
                            // Required column: blank text throws, and the outer catch records the
                            // row as failed. A non-blank label that matches no case leaves
                            // trigger_mode unset.
                            case "trigger_mode":
                                if (StringUtils.isBlank((String) excelData.get(key))) {
                                    throw new AppException("\"触发方式设置\"不能为空");
                                }
                                switch ((String) excelData.get(key)) {
                                    case "模型内任一属性有工况值上报即触发":
                                        rowData.put(newKey, 1);
                                        break;
                                    case "参与规则的任一属性有工况上报即触发":
                                        rowData.put(newKey, 2);
                                        break;
                                    case "参与规则的所有属性同时有工况上报即触发":
                                        rowData.put(newKey, 3);
                                        break;
                                    case "同一时间窗口内参与规则的所有属性有工况上报即触发":
                                        rowData.put(newKey, 4);
                                        break;
                                }
                                break;
                            // Required in the same way as trigger_mode; the labels map to codes 1,
                            // 2 and 3.
                            case "read_write_conf":
                                if (StringUtils.isBlank((String) excelData.get(key))) {
                                    throw new AppException("【读写操作设置】不能为空");
                                }
                                switch ((String) excelData.get(key)) {
                                    case "读写":
                                        rowData.put(newKey, 1);
                                        break;
                                    case "只读":
                                        rowData.put(newKey, 2);
                                        break;
                                    case "只写":
                                        rowData.put(newKey, 3);
                                        break;
                                }
                                break;
                            // Blank text defaults to "#.0". The labels map back to the format
                            // strings that export translated them from.
                            case "decimal_digits":
                                String decimalDigits = (String) excelData.get(key);
                                if (StringUtils.isBlank(decimalDigits)) {
                                    rowData.put(newKey, "#.0");
                                } else {
                                    switch ((String) excelData.get(key)) {
                                        case "保留1位（例如：9.9）":
                                            rowData.put(newKey, "#.0");
                                            break;
                                        case "保留2位（例如：9.99）":
                                            rowData.put(newKey, "#.00");
                                            break;
                                        case "保留3位（例如：9.999）":
                                            rowData.put(newKey, "#.000");
                                            break;
                                        case "保留4位（例如：9.9999）":
                                            rowData.put(newKey, "#.0000");
                                            break;
                                        case "保留5位（例如：9.99999）":
                                            rowData.put(newKey, "#.00000");
                                            break;
                                        case "保留6位（例如：9.999999）":
                                            rowData.put(newKey, "#.000000");
                                            break;
                                        case "保留7位（例如：9.9999999）":
                                            rowData.put(newKey, "#.0000000");
                                            break;
                                        case "保留8位（例如：9.99999999）":
                                            rowData.put(newKey, "#.00000000");
                                            break;
                                        case "保留9位（例如：9.999999999）":
                                            rowData.put(newKey, "#.000000000");
                                            break;
                                        case "保留10位（例如：9.9999999999）":
                                            rowData.put(newKey, "#.0000000000");
                                            break;
                                    }
                                }
                                break;
                            // Required in the same way; the five labels map to codes 1 to 5, the
                            // inverse of the export translation.
                            case "data_save_mode":
                                if (StringUtils.isBlank((String) excelData.get(key))) {
                                    throw new AppException("【历史数据保存方式】不能为空");
                                }
                                switch ((String) excelData.get(key)) {
                                    case "上报保存":
                                        rowData.put(newKey, 1);
                                        break;
                                    case "周期保存":
                                        rowData.put(newKey, 2);
                                        break;
                                    case "变化保存":
                                        rowData.put(newKey, 3);
                                        break;
                                    case "全部保存":
                                        rowData.put(newKey, 4);
                                        break;
                                    case "不保存":
                                        rowData.put(newKey, 5);
                                        break;
                                }
                                break;
                            // Text such as "1:开启/2:关闭" is split on "/" and then on ":". Each pair
                            // becomes a NumberDefine built from its first two parts, and the list
                            // is stored as a JSON array. Blank text is stored as read.
                            case "value_map":
                                String define_string = ((String) excelData.get(key));
                                if (!StringUtils.isBlank(define_string)) {
                                    //使用/分割字符串
                                    List<ThingModelExcelOperationExt.NumberDefine> defineList = new ArrayList<>();
                                    try {
                                        String[] split = define_string.split("/");
                                        for (String define : split) {
                                            String[] split1 = define.split(":");
                                            // A pair with no ":" fails on split1[1] and is
                                            // reported with the expected format. Parts after a
                                            // second ":" are ignored, so "1:a:b" keeps "1" and
                                            // "a".
                                            ThingModelExcelOperationExt.NumberDefine define_obj = new ThingModelExcelOperationExt.NumberDefine(split1[0], split1[1]);
                                            defineList.add(define_obj);
                                        }
                                        define_string = JSON.toJSONString(defineList);
                                    } catch (Exception ex) {
                                        throw new AppException("数值定义格式不正确，参考格式【1:开启/2:关闭】");
                                    }
                                }
                                rowData.put(newKey, define_string);
                                break;
                            // Other columns are copied unchanged under the property name.
                            default:
                                rowData.put(newKey, excelData.get(key));
                        }
                    }
                }
                // Binds every row to the target model, whatever the sheet's model column held.
                rowData.put("model_id", model_id);
                //数据校验
                checkImportRowData(rs, rowData, propertyNamesByExcel, customPropertyIdsByExcel);
                //校验通过
                rowDataList.add(rowData);
                // Bookkeeping runs only after the checks pass, so a rejected row does not make a
                // later row with the same name or id count as a duplicate.
                excelDataIndexList.add(i);
                propertyNamesByExcel.add(rowData.get("name").toString());
                customPropertyIdsByExcel.add(rowData.get("custom_property_id").toString());
            } catch (Exception e) {
                // An exception from mapping or checking becomes an error entry: the message (or
                // "未知错误" when blank), cut to 1000 characters and stored under "异常信息", followed by
                // the row's original cells.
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

        // Second phase: only rows that passed the checks are saved. Existing properties are
        // updated one at a time, and new ones are created in a single call.
        if (rowDataList.size() > 0) {
            ///数据组装完成
            List<Map<String, Object>> newDataList = new ArrayList<>();
            List<String> existPropertyUids = new ArrayList<>();
            List<Integer> newDataExcelDataIndexList = new ArrayList<>();
            List<String> customPropertyIds;

            //  判断流程（分批判断是新增还是修改）
            //  获取需要导入的所有customPropertyId
            customPropertyIds = rowDataList.stream().map(bean -> bean.get("custom_property_id").toString()).collect(Collectors.toList());
            //按属性ID去查重
            Filter filterProperty = Filter.equal("model_id", model_id);
            // Existing properties are matched only within the target model, so a
            // custom_property_id used in another model counts as new here.
            filterProperty.and(Filter.in("custom_property_id", customPropertyIds));
            // The row limit equals the number of ids, enough for one record per id. Only
            // custom_property_id is listed as a field, yet the update below reads "id" from these
            // same result maps.
            List<Map<String, Object>> existPropertyList = rs.search(filterProperty, Collections.singletonList("custom_property_id"), customPropertyIds.size(), 0, null);

            // A null result is treated as no existing properties, so every row goes to creation.
            if (existPropertyList == null) {
                existPropertyList = new ArrayList<>();
            }
            for (int i = 0; i < rowDataList.size(); i++) {
                Map<String, Object> rowData = rowDataList.get(i);
                int excelDataIndex = excelDataIndexList.get(i);

                //在已存在属性中查找;
                Map<String, Object> propertyExistItem = existPropertyList.stream()
                        .filter(bean -> bean.get("custom_property_id")
                                .equals(rowData.get("custom_property_id")))
                        .findFirst().orElse(null);
                // The first existing record whose custom_property_id equals the row's value is
                // updated; otherwise the row is queued for creation.
                if (propertyExistItem != null) {
                    //存在则更新
                    try {
                        // Each update is its own call, so one failing update does not stop the
                        // others. successCount counts only updates that returned normally.
                        rs.browse(propertyExistItem.get("id").toString()).update(rowData);
                        successCount++;
                    } catch (Exception e) {
                        // excelDataIndex points into the reversed list, the same list it was
                        // recorded against, so the error carries this row's original cells.
                        Map<String, Object> excelData = propertyExcelList.get(excelDataIndex);
                        addErrorMsg(errorData, excelData, e.getMessage());
                    }
                } else {
                    //不存在，添加到新增列表中
                    newDataList.add(rowData);
                    newDataExcelDataIndexList.add(excelDataIndex);
                }
            }

            //保存新增数据
            if (newDataList.size() > 0) {
                try {
                    // All new rows go in one create call. If it throws, none of them is counted,
                    // and every new row is reported with the same message.
                    rs.create(newDataList);
                    successCount += newDataList.size();
                } catch (Exception e) {
                    for (int i = 0; i < newDataList.size(); i++) {
                        int excelDataIndex = newDataExcelDataIndexList.get(i);
                        Map<String, Object> excelData = propertyExcelList.get(excelDataIndex);
                        addErrorMsg(errorData, excelData, e.getMessage());
                    }
                }
            }
        }

        //触发模型数据变化事件
        String message = String.format("update|%s", model_id);
        // Publishes "update|" followed by model_id on the iiot:queue:data:model channel on every
        // run that gets this far, even when no row was saved.
        ThingConstant.Rs.RS_REDIS.call("publish", new Object[]{"iiot:queue:data:model", message});
        // Failures are stored as one iiot_import_error record whose error_data is the JSON of
        // {"属性": errorData}; WriteMapNullValue keeps cells whose value is null in that JSON.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("属性", errorData);
            // The double-brace initializer is an anonymous HashMap subclass filled in its instance
            // initializer before create receives it.
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {
                {
                    put("source", "iiot_thing_property");
                    put("import_file_name", fileName);
                    put("import_ts", new Date());
                    put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
                }
            });
            // A result message is produced only when something failed; a run with no failures
            // returns the initial empty string.
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());

        }
        return result;
    }

    /**
     * Builds the import template: a single row of empty cells whose 23 headers follow the same
     * order as the export column list. The template's comments and validations come from the same
     * ThingConstant maps that export uses.
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        // Headers exist only as keys of this one row of empty strings; the LinkedHashMaps keep the
        // sheet and column order.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {{
            put("属性", new ArrayList<Map<String, Object>>() {{
                add(new LinkedHashMap<String, Object>() {{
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
                    put("排序", "");
                }});
            }});
        }};

        // Builds the same per-sheet maps that getCommentMap and getValidationMap return, keyed by
        // the sheet name "属性".
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {
            {
                put("属性", ThingConstant.PROPERTY_COMMENT_MAP);
            }
        };
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("属性", ThingConstant.PROPERTY_VALIDATION_MAP);
        }};
        // Same export call and epoch-millisecond file name as excelExport.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle",
                new Object[]{System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
    }

    /**
     * Wraps ThingConstant.PROPERTY_COMMENT_MAP under the sheet name "属性". The return type is a raw
     * Map, and excelExport assigns it to a sheet-name-to-comment-map variable, relying on the
     * shape built here.
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("属性", ThingConstant.PROPERTY_COMMENT_MAP);
        }};
        return commentMaps;
    }

    /**
     * Wraps ThingConstant.PROPERTY_VALIDATION_MAP under the sheet name "属性", returned as a raw Map
     * in the same way as getCommentMap.
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("属性", ThingConstant.PROPERTY_VALIDATION_MAP);
        }};
        return validationMaps;
    }

    /**
     * Throws AppException with a message for the user at the first rule a row breaks, and the
     * caller turns that into an error row. The checks run in this order: data_type present and
     * listed in ThingConstant.DATA_TYPE_LIST, custom_property_id present, numeric bounds,
     * duplicates within the file, and finally the record set's validate call on the row.
     */
    private void checkImportRowData(RecordSet rs, Map<String, Object> rowData, List<String> propertyNames, List<String> customPropertyIds) {
        if (StringUtils.isBlank((String) rowData.get("data_type"))) {
            throw new AppException("【" + "数据类型" + "】不能为空");
        }
        if (!ThingConstant.DATA_TYPE_LIST.contains(rowData.get("data_type"))) {
            throw new AppException("【" + "数据类型" + "】【" + rowData.get("data_type") + "】不合法");
        }
        if (StringUtils.isBlank((String) rowData.get("custom_property_id"))) {
            throw new AppException("【" + "属性ID" + "】不能为空");
        }
        //当数据类型为数字时校验
        List<String> numberTypes = new ArrayList<>();
        numberTypes.add("Integer");
        numberTypes.add("Long");
        numberTypes.add("Double");
        // Bounds apply only to Integer, Long and Double, and the comparisons are inclusive, so a
        // value equal to the minimum or maximum passes. Example: min 0, max 100 and default 150
        // pass the minimum check and fail the maximum check.
        if (numberTypes.contains(rowData.get("data_type"))) {
            //初始值在最小最大值范围内
            if (rowData.get("min_value") != null && StringUtils.isNotBlank(rowData.get("min_value").toString())) {
                // A bound that is not a number makes parseDouble throw NumberFormatException,
                // which the caller also records as a row error.
                double minValue = Double.parseDouble(rowData.get("min_value").toString());
                // The constant is bounded only when property_source is 3, the code import gives
                // the "常量" label. toString lets the Integer 3 put by the import mapping compare as
                // the text "3".
                if ("3".equals(rowData.get("property_source").toString())) {
                    if (rowData.get("constant") != null && StringUtils.isNotBlank(rowData.get("constant").toString())) {
                        //常量值在最小值范围内
                        double constantValue = Double.parseDouble(rowData.get("constant").toString());
                        if (constantValue < minValue) {
                            throw new AppException("【常量】的值[" + rowData.get("constant") + "] 不在【最小值】的值[" + rowData.get("min_value") + "]范围内");
                        }
                    }
                }

                // The default value is compared with the minimum whatever the property source;
                // blank or absent values are skipped.
                if (rowData.get("default_value") != null && StringUtils.isNotBlank(rowData.get("default_value").toString())) {
                    //初始值在最小值范围内
                    double defaultValue = Double.parseDouble(rowData.get("default_value").toString());
                    if (defaultValue < minValue) {
                        throw new AppException("【初始值】的值[" + rowData.get("default_value") + "] 不在【最小值】的值[" + rowData.get("min_value") + "]范围内");
                    }
                }
            }

            // Mirror of the minimum check: the constant (for source 3) and the default value must
            // not exceed max_value.
            if (rowData.get("max_value") != null && StringUtils.isNotBlank(rowData.get("max_value").toString())) {
                double maxValue = Double.parseDouble(rowData.get("max_value").toString());
                if ("3".equals(rowData.get("property_source").toString())) {
                    if (rowData.get("constant") != null && StringUtils.isNotBlank(rowData.get("constant").toString())) {
                        //常量值在最大值范围内
                        double constantValue = Double.parseDouble(rowData.get("constant").toString());
                        if (constantValue > maxValue) {
                            throw new AppException("【常量】的值[" + rowData.get("constant") + "] 不在【最大值】的值[" + rowData.get("max_value") + "]范围内");
                        }
                    }
                }
                if (rowData.get("default_value") != null && StringUtils.isNotBlank(rowData.get("default_value").toString())) {
                    //初始值在最大值范围内
                    double defaultValue = Double.parseDouble(rowData.get("default_value").toString());
                    if (defaultValue > maxValue) {
                        throw new AppException("【初始值】的值[" + rowData.get("default_value") + "] 不在【最大值】的值[" + rowData.get("max_value") + "]范围内");
                    }
                }
            }
        }

        // Duplicate checks look only at rows already accepted in this import. A stored record with
        // the same custom_property_id is not an error here; that row updates the record later.
        String name = rowData.get("name").toString();
        if (propertyNames.contains(name)) {
            throw new AppException("【属性名称】的值[" + name + "] 在表格里存在多条，不允许重复");
        }

        String custom_property_id = rowData.get("custom_property_id").toString();
        if (customPropertyIds.contains(custom_property_id)) {
            throw new AppException("【属性ID】的值[" + custom_property_id + "] 在表格里存在多条，不允许重复");
        }
        //校验数据
        rs.call("validate", new Object[]{rowData, true});
    }

    /**
     * Builds the same error entry as the row-check catch in excelImport: a blank message becomes
     * "未知错误", and the row's original cells follow "异常信息".
     */
    private void addErrorMsg(List<LinkedHashMap<String, Object>> errorData, Map<String, Object> excelData, String errorMsg) {
        LinkedHashMap<String, Object> errorMap = new LinkedHashMap<String, Object>();
        if (StringUtils.isBlank(errorMsg)) {
            errorMsg = "未知错误";
        }
        // Long messages are cut to their first 1000 characters; for example, a 1500-character
        // message keeps characters 0 to 999.
        if (errorMsg.length() > 1000) {
            errorMsg = errorMsg.substring(0, 1000);
        }
        errorMap.put("异常信息", errorMsg);
        errorMap.putAll(excelData);
        errorData.add(errorMap);
    }
}
