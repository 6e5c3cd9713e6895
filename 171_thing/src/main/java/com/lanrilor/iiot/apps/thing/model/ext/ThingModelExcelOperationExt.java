/*
 * Exports thing models, their properties and their orders to an Excel workbook, and imports such a
 * workbook back. Export reads the models and turns coded values into readable labels under Chinese
 * column headers. It then reads the properties and orders of those models and passes all sheets,
 * with per-sheet comments and validation lists, to iiot_importexportexcel.exportWithStyle. Import
 * reads the model, property and order sheets in that order, so rows that name a model can find
 * models created earlier in the same run. Failed rows are collected per sheet, and any failures
 * are stored as one iiot_import_error record. The shared meta argument useDisplayForModel decides
 * whether relation fields come back as label objects or raw ids, and each step sets it before it
 * queries.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds this class to the iiot_thing_model model, which is also given as the parent. Every method
 * receives that model's record set as rs, and rs.getMeta() reaches the other models by name.
 */
@SDK.Model(name = "iiot_thing_model", parent = "iiot_thing_model")
public class ThingModelExcelOperationExt extends Model {
    /**
     * Used only inside excelImport, to log each row or batch that fails, together with its cell
     * data.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingModelExcelOperationExt.class);

    /**
     * One entry of a property's value_map. Export parses the stored JSON array into these and
     * writes each entry as "value:define", joined with "/". Import splits that text back into
     * these objects and serialises them to JSON. For example, entries (1, on) and (0, off) are
     * written as "1:on/0:off".
     */
    public static class NumberDefine {
        public String value;
        public String define;

        public NumberDefine(String value, String define) {
            this.value = value;
            this.define = define;
        }
    }

    /**
     * Builds three fixed sheets (model info, properties, orders), adds any sheets the
     * getExportSheet hook returns, and writes the workbook through iiot_importexportexcel. The
     * filter chooses the models, and the property and order sheets cover only those models' ids.
     * Every sheet is a list of LinkedHashMaps keyed by header text, so the order of insertion is
     * the column order.
     */
    @SDK.MethodService(
            description = "物模型Excel导出"
    )
    public void excelExport(RecordSet rs, Filter filter){
        // An empty filter means "all user models": ids listed by SysModelEnums.getSysModel() are
        // excluded, and model_type is limited to the codes 1, 2 and 3 that the model_type switch
        // below turns into labels.
        if (filter.size() == 0){
            List<String> systemModelIds = SysModelEnums.getSysModel();
            filter = Filter.notIn("id", systemModelIds);
            filter.and(Filter.in("model_type", Arrays.asList("1", "2", "3")));
        }

        // 需要导出的模型属性
        List<String> model_property_list = new ArrayList<>();
        // The order of this list is both the set of fields the search fetches and the column order
        // of the model sheet. A field that has no PropertyMeta on the model is left out of every
        // row.
        model_property_list.add("model_type");
        model_property_list.add("name");
        model_property_list.add("id");
        model_property_list.add("parents");
        model_property_list.add("category");
        model_property_list.add("manufactor");
        model_property_list.add("model_number");
        model_property_list.add("firmware_version");
        model_property_list.add("hardware_version");
        model_property_list.add("labels");
        model_property_list.add("report_time_config");
        model_property_list.add("report_time_unit");
        model_property_list.add("valid_work_time_hour");
        model_property_list.add("certification");
        model_property_list.add("auth_key");
        model_property_list.add("offline_monitor");
        model_property_list.add("description");
        model_property_list.add("create_user");
        // 需要导出的属性属性
        Map<String, String> property_list = new LinkedHashMap<>();
        // Maps each property field to the header it is exported under. The LinkedHashMap keeps the
        // column order, and excelImport maps headers back to fields through PropertyMeta display
        // names, except for the two headers it renames.
        property_list.put("model_id", "所属模型名称");
        property_list.put("name", "属性名称");
        property_list.put("custom_property_id", "属性ID");
        property_list.put("data_type", "数据类型");
        property_list.put("read_write_conf", "读写操作设置");
        property_list.put("property_source", "属性值来源");
        property_list.put("is_linear_relationship", "线性关系");
        property_list.put("trigger_mode", "触发方式设置");
        property_list.put("trigger_second", "时间窗口设置（秒）");
        property_list.put("linear_relationship_exp", "表达式");
        property_list.put("constant", "常量");
        property_list.put("multi_power", "倍率");
        property_list.put("offset", "偏移值");
        property_list.put("value_map", "数值定义");
        property_list.put("decimal_digits", "属性值小数点位数保留方式");
        property_list.put("data_save_mode", "历史数据保存方式");
        property_list.put("cycle_save_second", "周期间隔（秒）");
        property_list.put("labels", "标签");
        property_list.put("default_value", "初始值");
        property_list.put("unit", "工程单位");
        property_list.put("length", "数据长度");
        property_list.put("min_value", "最小值");
        property_list.put("max_value", "最大值");
        property_list.put("description", "描述");
        property_list.put("sequence", "排序");
        //第一步：查询模型数据，以及创建人对象关联显示名称
        //最终输出的模型数据列表
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        // Collects the id of every exported model. The property and order queries are filtered on
        // this list, and so is the getExportSheet hook.
        List<String> model_id_list = new ArrayList<>();
        RecordSet iiot_thing_model = rs.getMeta().get("iiot_thing_model");
        //获取所有的分类数据
        RecordSet iiotcategory_rs = rs.getMeta().get("iiot_category");
        List<Map<String, Object>> maps1 = iiotcategory_rs.search(
                new Filter(), Collections.singletonList("name"), 10000, 0, "");
        // Model id to model name, filled from the finished model rows. The property sheet uses it
        // to show the owning model's name instead of its id.
        Map<String, String> modelIdNameMap = new HashMap<>();
        //设置开关，模型数据自行结为具体的对象
        rs.getMeta().addArgument("useDisplayForModel", true);
        // The very large limit with offset 0 fetches every matching model in one call. No match
        // aborts the export with an AppException before any file is written.
        List<Map<String, Object>> searchResult = rs.search(filter, model_property_list, 100000000, 0, "");
        if (searchResult == null || searchResult.size() == 0) {
            throw new AppException("没有相关模型数据，导出结束");
        }
        //获取属性定义信息
        ModelMeta originModel = rs.getModel();
        // Field metadata of the model. It supplies the display name that becomes each column
        // header.
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> stringObjectMap : searchResult) {
            model_id_list.add((String) stringObjectMap.get("id"));
            Map<String, Object> map = new LinkedHashMap<>();
            for (String property_key : model_property_list) {
                // Linear search over the metadata for every cell. Fields without metadata add no
                // column.
                Optional<PropertyMeta> propertyMeta = properties.stream().filter(u -> u.getName().equals(property_key)).findFirst();
                // 导出文件以中文显示
                if (propertyMeta.isPresent()) {
                    String displayNameMete = propertyMeta.get().getDisplayName();
                    String displayName;
                    // The primary key's display name is replaced by "模型ID". excelImport maps
                    // "模型ID" back to "主键" so that the column resolves to id again. Other display
                    // names pass through unchanged.
                    switch (displayNameMete) {
                        case "主键":
                            displayName = "模型ID";
                            break;
                        case "创建时间":
                            displayName = displayNameMete;
                            break;
                        default:
                            displayName = displayNameMete;
                    }
                    switch (property_key) {
                        case "create_user":
                            if (stringObjectMap.get(property_key) != null) {
                                // create_user arrives as a label map under useDisplayForModel, and
                                // the cell shows its label. Without a creator the cell is an empty
                                // string.
                                map.put(displayName, ((HashMap)stringObjectMap.get(property_key)).get("label"));
                            } else {
                                map.put(displayName, "");
                            }
                            break;
                        case "category":
                            // category holds a list of id paths, each a list running from the top
                            // category down. It may arrive as a JSON string or as a List. All ids
                            // are resolved to names with one query. Each path is joined with "/"
                            // and the paths with ",". For example, [["c1","c2"],["c3"]] with names
                            // A, B, C gives "A/B,C". Any exception in this block leaves the cell
                            // empty.
                            String categoryDisplay = "";
                            try {
                                List<List> categoryIdList = null;
                                if (stringObjectMap.get(property_key) instanceof String) {
                                    String categoryId = (String)stringObjectMap.get(property_key);
                                    categoryIdList = JSON.parseArray(categoryId, List.class);
                                } else if (stringObjectMap.get(property_key) instanceof List) {
                                    categoryIdList = (List<List>)stringObjectMap.get(property_key);
                                }
                                List<String> categoryDisplayList = new ArrayList<>();
                                Set<String> categoryIds = new HashSet<>();
                                for (List list : categoryIdList) {
                                    for (Object categoryObj : list) {
                                        categoryIds.add((String)categoryObj);
                                    }
                                }
                                // One batched name lookup for the ids of this row. At most 1000
                                // categories are returned.
                                List<Map<String, Object>> categoryMapList = rs.getMeta().get("iiot_category")
                                        .search(Filter.in("id", categoryIds), Collections.singletonList("name"), 1000, 0, "");
                                Map<String, String> categoryMap = new HashMap<>();
                                for (Map<String, Object> cMap : categoryMapList) {
                                    categoryMap.put((String)cMap.get("id"), (String)cMap.get("name"));
                                }
                                for (List list : categoryIdList) {
                                    String display = "";
                                    for (Object categoryObj : list) {
                                        // Ids with no category record are skipped, so the path
                                        // text keeps only the names that resolve.
                                        if (!categoryMap.containsKey(categoryObj)) {
                                            continue;
                                        }
                                        if (StringUtils.isBlank(display)) {
                                            display = categoryMap.get(categoryObj);
                                        } else {
                                            display += "/";
                                            display += categoryMap.get(categoryObj);
                                        }
                                    }
                                    categoryDisplayList.add(display);
                                }
                                categoryDisplay = String.join(",", categoryDisplayList);
                            } catch (Exception ignored) {
                            }
                            map.put(displayName, categoryDisplay);
                            break;
                        case "report_time_unit":
                            // Turns the unit code into its label. excelImport turns the label back
                            // and uses millisecond when the cell is blank.
                            switch ((String)stringObjectMap.get(property_key)) {
                                case "second":
                                    map.put(displayName, "秒");
                                    break;
                                case "millisecond":
                                    map.put(displayName, "毫秒");
                                    break;
                            }
                            break;
                        case "report_time_config":
                            // Turns the time-base code into the descriptive text. excelImport
                            // accepts only these two exact texts.
                            switch ((String)stringObjectMap.get(property_key)) {
                                case "1":
                                    map.put(displayName, "默认为生产时间（若无生产时间则由入云时间补充）");
                                    break;
                                case "2":
                                    map.put(displayName, "默认为入云时间");
                                    break;
                            }
                            break;
                        case "model_type":
                            // Turns the type codes 1, 2 and 3 into labels. These are the same
                            // three codes the default filter allows, and the same three labels
                            // excelImport accepts.
                            switch ((String)stringObjectMap.get(property_key)) {
                                case "1":
                                    map.put(displayName, "设备");
                                    break;
                                case "2":
                                    map.put(displayName, "网关");
                                    break;
                                case "3":
                                    map.put(displayName, "SMDC");
                                    break;
                            }
                            break;
                        //对于需要查询其他表数据的，需要特殊处理
                        case "model_id":
                        case "project_id":
                            String value = stringObjectMap.get(property_key) != null?
                                    (String)((List)stringObjectMap.get(property_key)).get(0) : "";
                            map.put(displayName, value);
                            break;
                        // parents is written as "无" when there is no parent, when the map has no
                        // value, or when the parent is a system model. excelImport turns "无" or a
                        // blank back into thing_model. A plain String is written as it is. A map
                        // is written as its label, the parent model's name, which excelImport
                        // resolves back to an id by name.
                        case "parents":
                            //继承于对应为对象  无对应模型时候是String类型
                            Object parentsObj = stringObjectMap.get(property_key);
                            if (parentsObj == null) {
                                map.put(displayName, "无");
                            } else if (parentsObj instanceof String) {
                                map.put(displayName, parentsObj);
                            } else if (parentsObj instanceof Map) {
                                String modelId = "";
                                if (stringObjectMap.get(property_key) != null && ((Map) stringObjectMap
                                        .get(property_key)).get("value") != null) {
                                    modelId = ((Map) stringObjectMap.get(property_key)).get("value").toString();
                                }
                                if (StringUtils.isBlank(modelId)) {
                                    map.put(displayName, "无");
                                } else if (SysModelEnums.isSystemModel(modelId)) {
                                    map.put(displayName, "无");
                                } else {
                                    String model_name =  (String) ((HashMap) stringObjectMap
                                            .get(property_key)).get("label");
                                    map.put(displayName, model_name);
                                }
                            }
                            break;
                        default:
                            // Any other field is copied as returned by the display-mode search.
                            map.put(displayName, stringObjectMap.get(property_key));
                            break;
                    }
                }
            }
            // Row keys are headers, so this depends on the id column being titled "模型ID" by the
            // rename above, and on the name field's display name being "模型名称".
            modelIdNameMap.put(map.get("模型ID").toString(), map.get("模型名称").toString());
            result.add(map);
        }
        // exportDatas keeps insertion order, so the sheets appear as model info, properties and
        // orders, followed by hook sheets.
        exportDatas.put("模型信息", result);
        //第二步：查询属性定义信息
        rs.getMeta().addArgument("useDisplayForModel", false);
        // Reads every column of every property whose model_id is in the exported list, through the
        // property model's search_original method, with the very large limit used to fetch all
        // rows.
        List<Map<String, Object>> properties1 = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_property")
                .call("search_original", Filter.in("model_id", model_id_list), Arrays.asList("*"),
                        100000000, 0, "");
        List<Map<String, Object>> result1 = new ArrayList<>();
        for (Map<String, Object> property : properties1) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, String> property_map : property_list.entrySet()) {
                String displayName = property_map.getValue();
                String property_key = property_map.getKey();
                // Each header is filled in property_list order. Coded fields get labels, and a
                // blank or missing stored value gives an empty cell.
                switch (property_key) {
                    case "model_id":
                        // The raw model id becomes the model's name from modelIdNameMap. A
                        // property whose id is not in that map gets a null cell.
                        String modelId = property.get(property_key).toString();
                        map.put(displayName, modelIdNameMap.get(modelId));
                        break;
                    case "read_write_conf":
                        // The blank check comes before the label switch, so an empty code yields
                        // "" rather than no entry. Codes 1, 2 and 3 become read-write, read-only
                        // and write-only. excelImport defaults to code 2 for an unknown label.
                        if (property.get(property_key) == null
                                || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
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
                        break;
                    case "property_source":
                        // Codes 1, 2 and 3 become direct variable, logical variable and constant.
                        // excelImport defaults to 1.
                        if (property.get(property_key) == null
                                || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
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
                        break;
                    case "is_linear_relationship":
                        // The stored values none, linear and nonlinear become labels. multi_power
                        // and offset are exported only when this value is linear.
                        if (property.get(property_key) == null
                                || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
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
                        break;
                    case "trigger_mode":
                        // Codes 1 to 4 become the trigger descriptions. excelImport maps the same
                        // four texts back and defaults to 1.
                        if (property.get(property_key) == null
                                || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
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
                        break;
                    case "decimal_digits":
                        // Turns a DecimalFormat-style pattern into a label, for example "#.00"
                        // into keep 2 digits (9.99). The data_type check afterwards blanks the
                        // cell for anything but Double, so an Integer property always exports an
                        // empty cell here.
                        if (property.get(property_key) == null
                                || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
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
                        String dataType = MapUtils.getString(property, "data_type", "");
                        if (!dataType.equals("Double")) {
                            map.put(displayName, "");
                        }
                        break;
                    case "data_save_mode":
                        // Codes 1 to 5 become the save-mode labels. excelImport falls back to code
                        // 1 for a blank or unknown label.
                        if (property.get(property_key) == null
                                || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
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
                        break;
                    case "value_map":
                        //导出时将多数值定义合并成一个string字段
                        String json = (String)property.get(property_key);
                        if (StringUtils.isBlank(json)) {
                            map.put(displayName, "");
                            break;
                        }
                        NumberDefine[] numberDefines = JSON.parseObject(json, NumberDefine[].class);
                        if (numberDefines.length > 0) {
                            String define_string = "";
                            for (NumberDefine numberDefine : numberDefines) {
                                if (StringUtils.isBlank(define_string)) {
                                    define_string = String.format("%s:%s", numberDefine.value,
                                            numberDefine.define);
                                } else {
                                    define_string += "/";
                                    define_string += String.format("%s:%s", numberDefine.value,
                                            numberDefine.define);
                                }
                            }
                            map.put(displayName, define_string);
                        } else {
                            map.put(displayName, "");
                        }
                        break;
                    case "multi_power":
                        // The multiplier is exported only for Integer, Long or Double properties
                        // whose is_linear_relationship is linear. For example, data_type Double,
                        // linear and multi_power 10 export "10", while the same values with
                        // nonlinear export "".
                        if (property.get(property_key) == null
                                || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
                        String dataType1 = MapUtils.getString(property, "data_type", "");
                        if (!(dataType1.equals("Integer") || dataType1.equals("Long") ||
                                dataType1.equals("Double"))) {
                            map.put(displayName, "");
                            break;
                        }
                        if ("linear".equals(property.get("is_linear_relationship").toString())) {
                            map.put(displayName, property.get(property_key).toString());
                        } else {
                            map.put(displayName, "");
                        }
                        break;
                    case "offset":
                        // Same rule as multi_power: a numeric data type and a linear relationship
                        // are both needed, or the cell is empty.
                        if (property.get(property_key) == null
                                || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
                        String dataType2 = MapUtils.getString(property, "data_type", "");
                        if (!(dataType2.equals("Integer") || dataType2.equals("Long") ||
                                dataType2.equals("Double"))) {
                            map.put(displayName, "");
                            break;
                        }
                        if ("linear".equals(property.get("is_linear_relationship").toString())) {
                            map.put(displayName, property.get(property_key).toString());
                        } else {
                            map.put(displayName, "");
                        }
                        break;
                    default:
                        // Other fields become strings, and null becomes an empty cell.
                        if (property.get(property_key) == null) {
                            map.put(displayName, "");
                        } else {
                            map.put(displayName, property.get(property_key).toString());
                        }
                        break;
                }
            }
            result1.add(map);
        }
        exportDatas.put("属性", result1);

        //第三步：查询指令定义数据
        List<String> order_property_list = new ArrayList<>();
        // The fields read for each order. The order model's getExportOrderItem then turns each
        // order into its export columns.
        order_property_list.add("model_id");
        order_property_list.add("name");
        order_property_list.add("order_id");
        order_property_list.add("order_timeout");
        order_property_list.add("order_type");
        order_property_list.add("order_display");
        order_property_list.add("order_text");
        order_property_list.add("description");
        order_property_list.add("is_security_setting");
        order_property_list.add("property_map");
        order_property_list.add("extend_info");
        List<Map<String, Object>> result2 = new ArrayList<>();
        // Reads every order of the exported models in one query with the very large limit. It is
        // called through callSuper with this class rather than through call.
        List<Map<String, Object>> orderList = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_order")
                .callSuper(ThingModelExcelOperationExt.class, "search", Filter.in("model_id",
                        model_id_list), order_property_list, 100000000,
                        0, "");
        //查询对应的模型名字
        List<Map<String, Object>> modelList = rs.getMeta().get("iiot_thing_model").search(Filter.in("id",
                        model_id_list), Arrays.asList("id", "name"),
                        1000000000, 0, "");
        Map<String, String> orderModelIdNameMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(modelList)) {
            orderModelIdNameMap = modelList.stream()
                    .collect(Collectors.toMap(item -> (String) item.get("id"), item -> (String) item.get("name")));
        }

        for (Map<String, Object> orderItem : orderList) {
            Map<String, Object> resultMap = new LinkedHashMap<>();
            String model_id = (String) orderItem.get("model_id");
            String modelName = orderModelIdNameMap.get(model_id);
            // Orders whose model id has no name in the lookup are left out of the sheet.
            if (StringUtils.isBlank(modelName)){
                continue;
            }
            // The model-name column is put first. The columns returned by getExportOrderItem
            // follow it in their own order.
            resultMap.put("所属模型名称", modelName);
            //调用指令模型暴露的方法处理特殊数据
            Map<String, Object> orderDataMap = (Map<String, Object>)rs.getMeta().get("iiot_thing_order")
                    .call("getExportOrderItem", orderItem);
            resultMap.putAll(orderDataMap);
            result2.add(resultMap);
        }
        // When no order qualifies, one blank template row is written so that the order sheet still
        // carries its headers.
        if (result2.size() == 0){
            //给个模板
            List<Map<String, Object>> orderTemplate = getOrderTemplate();
            result2.addAll(orderTemplate);
        }
        exportDatas.put("指令", result2);

        //第四步：查询其他导出表(暴露 getExportSheet 方法，默认返回空)
        Map<String, List<Map<String, Object>>> otherSheet = (Map<String, List<Map<String, Object>>>)rs.call("getExportSheet" ,model_id_list);
        if (otherSheet != null && otherSheet.size() > 0) {
            exportDatas.putAll(otherSheet);
        }

        //第五步：做描述信息
        Map<String, Map<String, String>> commentMaps = (Map<String, Map<String, String>>)rs.call("getCommentMap");
        Map<String, Map<String, List<Object>>> validationMaps = (Map<String, Map<String, List<Object>>>)rs.call("getValidationMap");

        //第六步：开始调用接口开始导出
        rs.getMeta().get("iiot_importexportexcel")
                .call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);

    }

    /**
     * Default for the extra-sheet hook that excelExport calls with the exported model ids. The
     * empty map adds no sheets.
     */
    public static Map<String, List<Map<String, Object>>> getExportSheet(RecordSet rs, List<String> modelIds) {
        return new HashMap<>();
    }

    /**
     * Imports the model, property and order sheets of an uploaded workbook. Each row is processed
     * in its own try block, so a bad row is recorded and the import goes on. Rows that name a
     * model are resolved through the models that already exist, including those created by earlier
     * rows. The result is "" when nothing failed, and otherwise a summary of success and failure
     * counts. All failed rows are then saved as one iiot_import_error record.
     */
    @SDK.MethodService(
            description = "物模型Excel导入"
    )
    public String excelImport(RecordSet rs, String fileId){
        // A blank fileId is rejected before any lookup.
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }

        // Finds the attachment by its key, only to get its file name for the error record. No
        // match stops the import.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment")
                .search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if(Objects.isNull(fileResult) || fileResult.isEmpty()){
            throw new AppException("未找到文件，ID：" + fileId);
        }
        String result = "";
        // Both counters run across all three sheets and the batch inserts. successCount is boxed
        // because it is only incremented and formatted.
        Integer successCount = 0;
        int errorCount = 0;
        // fileImport returns sheet name mapped to rows, each row keyed by header text. The lists
        // are reversed in place below, so the later hook sees them reversed too.
        String fileName = (String)fileResult.get(0).get("name");
        //开始时调用一次，读取文件
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) (rs.getMeta()
                .get("iiot_importexportexcel")
                .call("fileImport", fileId));

        //用来存放导入异常的模型数据
        List<LinkedHashMap<String, Object>> errorModelData = new LinkedList<>();
        // One list per sheet. Each failed row is stored as the error message followed by its
        // original cells, and non-empty lists become sheets in the error record.
        List<LinkedHashMap<String, Object>> errorPropertyData = new LinkedList<>();
        List<LinkedHashMap<String, Object>> errorOrderData = new LinkedList<>();

        List<Map<String, Object>> modelExcelList = fileMap.get("模型信息");
        // Only the model sheet is mandatory. The property and order sheets are skipped when absent
        // or empty.
        if(CollectionUtils.isEmpty(modelExcelList)){
            throw new AppException("导入的物模型不能为空，请检查导入文件");
        }
        //将excel数据进行反转，从下至上导入
        Collections.reverse(modelExcelList);

        //获取属性定义信息
        ModelMeta originModel = rs.getModel();
        // Field metadata of the model, used to turn each header back into a field name through its
        // display name.
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();

        // Because the list was reversed, the last sheet row is handled first. A parent listed
        // below its child in the sheet therefore exists before the child's parents lookup.
        for (Map<String, Object> excelData: modelExcelList) {
            try {
                Map<String, Object> rowData = new HashMap<>();
                for (String key: excelData.keySet()) {
                    String displayName;
                    // Reverses the export rename of the primary key header, so that "模型ID"
                    // resolves to the id field.
                    if ("模型ID".equals(key)) {
                        displayName = "主键";
                    } else {
                        displayName = key;
                    }
                    // Headers that match no display name are ignored. So are the annotation
                    // columns, such as the error message column of an error sheet.
                    Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                    //强制关闭模型自动转化
                    Map<String, Object> arguments = rs.getMeta().getArguments();
                    arguments.put("useDisplayForModel", false);
                    rs.getMeta().setArguments(arguments);
                    if (property.isPresent()){
                        String newKey = property.get().getName();
                        switch (newKey) {
                            // A blank cell defaults to 24. Otherwise the cell value is stored as
                            // it stands.
                            case "valid_work_time_hour":
                                String validWorkTimeHourValue = (String)excelData.get(key);
                                if (StringUtils.isBlank(validWorkTimeHourValue)) {
                                    rowData.put(newKey, 24);
                                } else {
                                    rowData.put(newKey, excelData.get(key));
                                }
                                break;
                            case "category":
                                // 处理categoryId，名称可能重复，需要判断上下级id
                                String categoryDisplay = (String) excelData.get(key);
                                if (StringUtils.isBlank(categoryDisplay)) {
                                    throw new AppException("【分类】不能为空");
                                }
                                List<List<String>> categoryIdList = new ArrayList<>();
                                // 区分每个多分类
                                String[] split = categoryDisplay.split(",");
                                Set<String> nameSet = new HashSet<>();
                                // 需要批量查询，不然嵌套查询太多
                                for (String s : split) {
                                    String[] nameArray = s.split("/");
                                    nameSet.addAll(Arrays.asList(nameArray));
                                }
                                List<Map<String, Object>> mapList = rs.getMeta().get("iiot_category")
                                        .search(Filter.in("name", nameSet),
                                                Arrays.asList("name", "parent_id"), 10000, 0, "");
                                // Resolves each path left to right. A name with one match is taken
                                // directly. A name with several matches takes the one whose
                                // parent_id is the id just resolved, and fails when none is a
                                // child of it. For example, in "Plant/Line" where two categories
                                // are named Line, the one whose parent is Plant is chosen.
                                for (String s : split) {
                                    String[] nameArray = s.split("/");
                                    List<String> cateIdList = new ArrayList<>();
                                    String lastId = "";
                                    String lastName = "";
                                    for (String name : nameArray) {
                                        List<Map<String, Object>> nameList = mapList.stream().filter(u -> u.get("name")
                                                .equals(name)).collect(Collectors.toList());
                                        if (Objects.isNull(nameList) || nameList.isEmpty()) {
                                            throw new AppException(String.format("未找到名称【%s】的分类", name));
                                        }
                                        if (nameList.size() == 1) {
                                            lastId = (String) nameList.get(0).get("id");
                                            lastName = (String) nameList.get(0).get("name");
                                        } else {
                                            //存在多个相同的name，需要用到parent_id做层级区分
                                            String finalLastId = lastId;
                                            Optional<Map<String, Object>> parentOptional = nameList.stream()
                                                    .filter(u -> finalLastId.equals(u.get("parent_id")))
                                                    .findFirst();
                                            if (!parentOptional.isPresent()) {
                                                throw new AppException(String.format("分类名称【%s】不是分类【%s】的下级，请检查",
                                                        name, lastName));
                                            }
                                            lastId = (String) parentOptional.get().get("id");
                                            lastName = (String) parentOptional.get().get("name");
                                        }
                                        cateIdList.add(lastId);
                                    }
                                    categoryIdList.add(cateIdList);
                                }
                                // The id paths are stored as a fastjson JSON array, the same shape
                                // excelExport accepts as a List.
                                rowData.put(newKey, JSON.toJSON(categoryIdList));
                                break;
                            case "model_type":
                                // Required, and it must be one of the three labels the export
                                // writes. Any other text rejects the row.
                                String modelTypeValue = (String)excelData.get(key);
                                if (StringUtils.isBlank(modelTypeValue)) {
                                    throw new AppException("模型类型不能为空，请检查");
                                }
                                switch (modelTypeValue) {
                                    case "设备":
                                        rowData.put(newKey, "1");
                                        break;
                                    case "网关":
                                        rowData.put(newKey, "2");
                                        break;
                                    case "SMDC":
                                        rowData.put(newKey, "3");
                                        break;
                                    default:
                                        throw new AppException("模型类型不正确，请检查");
                                }
                                break;
                            case "report_time_unit":
                                // Blank means millisecond. Only the two unit labels are accepted.
                                String reportTimeUnitValue = (String)excelData.get(key);
                                if (StringUtils.isBlank(reportTimeUnitValue)) {
                                    rowData.put(newKey, "millisecond");
                                } else {
                                    switch (reportTimeUnitValue) {
                                        case "秒":
                                            rowData.put(newKey, "second");
                                            break;
                                        case "毫秒":
                                            rowData.put(newKey, "millisecond");
                                            break;
                                        default:
                                            throw new AppException("工况生产时间最小单位不正确，请检查");
                                    }
                                }
                                break;
                            case "report_time_config":
                                // Required, and it must exactly match one of the two texts written
                                // by the export.
                                String reportTimeConfigValue = (String)excelData.get(key);
                                if (StringUtils.isBlank(reportTimeConfigValue)) {
                                    throw new AppException("工况基准时间设置为空，请检查");
                                }
                                switch (reportTimeConfigValue) {
                                    case "默认为生产时间（若无生产时间则由入云时间补充）":
                                        rowData.put(newKey, "1");
                                        break;
                                    case "默认为入云时间":
                                        rowData.put(newKey, "2");
                                        break;
                                    default:
                                        throw new AppException("工况基准时间设置不正确，请检查");
                                }
                                break;
                            case "offline_monitor":
                                // 为空时默认300秒，否则须为60到3600之间的整数
                                Object value = excelData.get(key);
                                if (value == null || StringUtils.isBlank(value.toString())) {
                                    rowData.put(newKey, 300);
                                } else {
                                    int offlineMonitor;
                                    if (value instanceof String) {
                                        try {
                                            offlineMonitor = Integer.parseInt((String) value);
                                        } catch (NumberFormatException e) {
                                            throw new AppException("离线监测周期不正确，请检查");
                                        }
                                    } else if (value instanceof Integer) {
                                        offlineMonitor = (Integer) value;
                                    } else {
                                        throw new AppException("离线监测周期不正确，请检查");
                                    }
                                    if (offlineMonitor < 60 || offlineMonitor > 3600) {
                                        throw new AppException("离线监测周期不正确，请检查");
                                    }
                                    rowData.put(newKey, offlineMonitor);
                                }
                                break;
                            case "parents" :
                                //继承于 传入的是 模型名称 需要转化  若模型名称为空或者为无 转为thing_model
                                String model_name = (String)excelData.get(key);
                                String modelId;
                                if (StringUtils.isBlank(model_name) || "无".equals(model_name)) {
                                    modelId = "thing_model";
                                } else {
                                    modelId = rs.find(Filter.equal("name", model_name), 1, 0, "").getId();
                                    if (modelId == null || StringUtils.isBlank(modelId.toString())) {
                                        throw new AppException("参数【继承于】的\"" + model_name + "\"物模型不存在");
                                    }
                                }
                                rowData.put(newKey, modelId);
                                break;
                            default:
                                rowData.put(newKey, excelData.get(key));
                                break;
                        }
                    }
                }
                // parents is filled only when the "继承于" column is present, so a sheet without that
                // column fails every row here.
                if (StringUtils.isBlank((String) rowData.get("parents"))) {
                    throw new Exception("【继承于】不能为空");
                }
                //通过模型id 判断模型是否存在
                String id = (String) rowData.get("id");
                if(StringUtils.isNotBlank(id)){
                    RecordSet model_exists =  rs.find(Filter.equal("id", id), 1, 0, "");
                    if (model_exists.any()) {
                        model_exists.update(rowData);
                    } else {
                        rs.create(rowData);
                    }
                }else {
                    rowData.remove("id");
                    rs.create(rowData);
                }
                // Counted only after the create or update returned without an exception.
                successCount++;
            } catch (Exception e){
                // The message defaults to an unknown-error text and is cut to 1000 characters
                // before it is stored with the row's cells.
                logger.error("物模型导入数据异常，excelData:{}", excelData, e);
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
                errorModelData.add(errorMap);
                errorCount++;
            }
        }

        // modelIds collects every model whose properties this import touches, for the notification
        // after the property sheet.
        List<Map<String, Object>> propertyExcelList = fileMap.get("属性");
        Set<String> modelIds = new HashSet<>();
        if(CollectionUtils.isNotEmpty(propertyExcelList)){
            Collections.reverse(propertyExcelList);
            //获取属性定义信息
            ModelMeta propertyOriginModel = rs.getMeta().get("iiot_thing_property").getModel();
            // Metadata of iiot_thing_property, used to turn property headers into field names.
            Collection<PropertyMeta> propertyMetas = rs.getMeta().get(propertyOriginModel.getName()).getModel().getProperties();
            RecordSet property_rs = rs.getMeta().get("iiot_thing_property");
            List<Map<String, Object>> newDataList = new ArrayList<>();
            // Caches for model-name lookups. Known names keep their id, and unknown names fail at
            // once without another query. Both last only for this import.
            Map<String, String> existModelNameId = new HashMap<>();
            Set<String> notExistModelName = new HashSet<>();
            for(Map<String, Object> excelData: propertyExcelList) {
                try {
                    Map<String, Object> rowData = new HashMap<>();
                    for (String key: excelData.keySet()){
                        String displayName;
                        // Two export headers differ from the property display names and are
                        // renamed. Every other header must equal a display name exactly.
                        switch (key) {
                            case "所属模型名称":
                                displayName = "模型";
                                break;
                            case "数值定义":
                                //导入时转化成JSON数组
                                displayName = "为属性值添加定义";
                                break;
                            default:
                                displayName = key;
                                break;
                        }
                        Optional<PropertyMeta> property = propertyMetas.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                        if (property.isPresent()){
                            String newKey = property.get().getName();
                            switch (newKey) {
                                // Unknown or missing labels default to code 2. The map lookup
                                // returns null for an unknown label, which empties the Optional.
                                // For example, "只写" gives "3" and "abc" gives "2".
                                case "read_write_conf":
                                    Map<String, String> valueMap = new HashMap<>();
                                    valueMap.put("读写", "1");
                                    valueMap.put("只读", "2");
                                    valueMap.put("只写", "3");
                                    Optional<String> value = Optional.ofNullable(MapUtils.getString(excelData, key));
                                    rowData.put(newKey, value.map(valueMap::get).orElse("2"));
                                    break;
                                case "model_id":
                                    // The owning model name is resolved to an id with rs.find over
                                    // thing models. Models created from the model sheet in this
                                    // run are found too.
                                    Optional<String> optionalModelName = Optional.ofNullable(MapUtils.getString(excelData, key));
                                    if (optionalModelName.isPresent()) {
                                        String model_name = optionalModelName.get();
                                        if (notExistModelName.contains(model_name)) {
                                            throw new Exception("所属模型名称不存在：" + model_name);
                                        } else {
                                            if (!existModelNameId.containsKey(model_name) &&
                                                    !notExistModelName.contains(model_name)) {
                                                String modelId = rs.find(Filter.equal("name", model_name), 1, 0, "").getId();
                                                if (!StringUtils.isNotBlank(modelId)) {
                                                    notExistModelName.add(model_name);
                                                    throw new Exception("所属模型名称不存在：" + model_name);
                                                } else {
                                                    existModelNameId.put(model_name, modelId);
                                                }
                                            }
                                        }
                                        String modelId = existModelNameId.get(model_name);
                                        rowData.put(newKey, modelId);
                                    }
                                    break;
                                case "property_source":
                                    // Unknown or missing labels default to code 1.
                                    valueMap = new HashMap<>();
                                    valueMap.put("直接变量", "1");
                                    valueMap.put("逻辑变量", "2");
                                    valueMap.put("常量", "3");
                                    value = Optional.ofNullable(MapUtils.getString(excelData, key));
                                    rowData.put(newKey, value.map(valueMap::get).orElse("1"));
                                    break;
                                case "is_linear_relationship":
                                    // Unknown or missing labels default to none, which also keeps
                                    // multi_power and offset off in a later export.
                                    Map<String, String> valueMap_relationship = new HashMap<>();
                                    valueMap_relationship.put("无", "none");
                                    valueMap_relationship.put("线性关系", "linear");
                                    valueMap_relationship.put("非线性关系", "nonlinear");
                                    Optional<String> value_relationship = Optional.ofNullable(MapUtils.getString(excelData, key));
                                    rowData.put(newKey, value_relationship.map(valueMap_relationship::get).orElse("none"));
                                    break;
                                case "trigger_mode":
                                    // Unknown or missing texts default to code 1.
                                    valueMap = new HashMap<>();
                                    valueMap.put("模型内任一属性有工况值上报即触发", "1");
                                    valueMap.put("参与规则的任一属性有工况上报即触发", "2");
                                    valueMap.put("参与规则的所有属性同时有工况上报即触发", "3");
                                    valueMap.put("同一时间窗口内参与规则的所有属性有工况上报即触发", "4");
                                    value = Optional.ofNullable(MapUtils.getString(excelData, key));
                                    rowData.put(newKey, value.map(valueMap::get).orElse("1"));
                                    break;
                                case "decimal_digits":
                                    // No entry is written when the cell is absent. An unrecognised
                                    // label falls back to "#.0".
                                    Map<String, String> formatMap = new HashMap<>();
                                    formatMap.put("保留1位（例如：9.9）", "#.0");
                                    formatMap.put("保留2位（例如：9.99）", "#.00");
                                    formatMap.put("保留3位（例如：9.999）", "#.000");
                                    formatMap.put("保留4位（例如：9.9999）", "#.0000");
                                    formatMap.put("保留5位（例如：9.99999）", "#.00000");
                                    formatMap.put("保留6位（例如：9.999999）", "#.000000");
                                    formatMap.put("保留7位（例如：9.9999999）", "#.0000000");
                                    formatMap.put("保留8位（例如：9.99999999）", "#.00000000");
                                    formatMap.put("保留9位（例如：9.999999999）", "#.000000000");
                                    formatMap.put("保留10位（例如：9.9999999999）", "#.0000000000");
                                    Optional<String> format = Optional.ofNullable(MapUtils.getString(excelData, key));
                                    format.ifPresent(f -> rowData.put(newKey, formatMap.getOrDefault(f, "#.0")));
                                    break;
                                case "data_save_mode":
                                    // A blank or unknown label stores code 1.
                                    Map<String, String> saveTypeMap = new HashMap<>();
                                    saveTypeMap.put("上报保存", "1");
                                    saveTypeMap.put("周期保存", "2");
                                    saveTypeMap.put("变化保存", "3");
                                    saveTypeMap.put("全部保存", "4");
                                    saveTypeMap.put("不保存", "5");
                                    String saveType = (String)excelData.get(key);
                                    rowData.put(newKey, Optional.ofNullable(saveTypeMap.get(saveType)).orElse("1"));
                                    break;
                                case "value_map":
                                    // Splits "v:d/v:d" into NumberDefine entries and stores their
                                    // JSON. Parts that do not split into exactly two pieces on ":"
                                    // are dropped. For example, "1:on/x/2:a:b" keeps only 1:on. No
                                    // entry is written when the cell is absent.
                                    String define_string = (String)excelData.get(key);
                                    Optional.ofNullable(define_string)
                                            .map(text -> Arrays.stream(text.split("/"))
                                                    .map(def -> def.split(":"))
                                                    .filter(def -> def.length == 2)
                                                    .map(def -> new NumberDefine(def[0], def[1]))
                                                    .collect(Collectors.toList()))
                                            .map(JSON::toJSONString)
                                            .ifPresent(defStr -> rowData.put(newKey, defStr));
                                    break;
                                default:
                                    rowData.put(newKey, excelData.get(key));
                                    break;

                            }
                        }
                    }
                    // Every property row must resolve to a model id.
                    if (StringUtils.isBlank((String) rowData.get("model_id"))) {
                        throw new Exception("【所属模型名称】不能为空");
                    }
                    //判断属性是否存在
                    RecordSet property_exists = property_rs.find(
                            Filter.AND(Filter.equal("model_id", rowData.get("model_id")),
                                    Filter.equal("custom_property_id", rowData.get("custom_property_id"))), 1, 0, "");
                    // An existing property is matched by model_id plus custom_property_id. It is
                    // updated at once with the found id and counted. Other rows wait for the
                    // batched create.
                    if(property_exists != null && property_exists.any()) {
                        rowData.put("id", property_exists.getId());
                        property_exists.update(rowData);
                        successCount++;
                    } else {
                        // modelIds gets the model id both for updated rows and for rows still
                        // waiting to be inserted.
                        newDataList.add(rowData);
                    }
                    //收集涉及到的修改的模型
                    modelIds.add((String) rowData.get("model_id"));
                } catch (Exception e) {
                    logger.error("物模型属性导入数据异常，excelData:{}", excelData, e);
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
                    errorPropertyData.add(errorMap);
                    errorCount++;
                }
            }
            //把新增的分组后批量插入
            if (newDataList.size() > 0) {
                // New rows are grouped by model and created one group at a time. A failed group
                // marks every row in it as failed with the same message, while the other groups
                // still go in.
                Map<String, List<Map<String, Object>>> modelMap = newDataList.stream()
                        .collect(Collectors.groupingBy(map -> (String) map.get("model_id")));
                for (String modelId : modelMap.keySet()) {
                    List<Map<String, Object>> dataList = modelMap.get(modelId);
                    try {
                        property_rs.create(dataList);
                        successCount += dataList.size();
                    } catch (Exception e) {
                        logger.error("物模型属性导入数据异常，excelData:{}", newDataList, e);
                        for (Map<String, Object> dataMap : dataList) {
                            LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                            String message = e.getMessage();
                            if (StringUtils.isBlank(message)) {
                                message = "未知错误";
                            }
                            if (message.length() > 1000) {
                                message = message.substring(0, 1000);
                            }
                            errorMap.put("异常信息", message);
                            errorMap.putAll(dataMap);
                            errorPropertyData.add(errorMap);
                            errorCount++;
                        }
                    }
                }
            }
        }

        //有属性修改，就通过redis发一个消息
        if (modelIds.size() > 0) {
            // Publishes "update|" followed by the comma-joined model ids, for example
            // "update|m1,m2", on the iiot:queue:data:model channel through RS_REDIS. The ids come
            // from a HashSet, so their order is not fixed.
            String idStr = StringUtils.join(modelIds, ",");
            String message = String.format("update|%s", idStr);
            ThingConstant.Rs.RS_REDIS.call("publish", "iiot:queue:data:model", message);
        }

        // Orders are collected first and then written in two batches, one create for new orders
        // and one batchUpdateOrder for existing ones.
        List<Map<String, Object>> orderPropertyExcelList = fileMap.get("指令");
        if(CollectionUtils.isNotEmpty(orderPropertyExcelList)){
            Collections.reverse(orderPropertyExcelList);
            RecordSet order_rs = rs.getMeta().get("iiot_thing_order");
            List<Map<String, Object>> addList = new ArrayList<>();
            List<Map<String, Object>> addExcelList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            List<Map<String, Object>> updateExcelList = new ArrayList<>();
            Set<String> modelNameSet = new HashSet<>();
            // The first pass gathers the distinct model names, so that all of them are resolved
            // with one query.
            for(Map<String, Object> excelData: orderPropertyExcelList) {
                String model_name = (String)excelData.get("所属模型名称");
                if(StringUtils.isNotBlank(model_name)) {
                    modelNameSet.add(model_name);
                }
            }
            List<String> modelNameList = new ArrayList<>(modelNameSet);
            List<Map<String, Object>> modelList = rs.getMeta().get("iiot_thing_model").search(Filter.in("name",
                            modelNameList), Arrays.asList("id", "name"),
                    1000000000, 0, "");
            Map<String, String> modelNameIdMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(modelList)) {
                modelNameIdMap = modelList.stream()
                        .collect(Collectors.toMap(item -> (String) item.get("name"), item -> (String) item.get("id")));
            }
            // Per model, the order ids and names already accepted from this file. A repeat of
            // either inside the file rejects the later row. These sets track only rows of this
            // file.
            Map<String, Set<String>> modelIdOrderIds = new HashMap<>();
            Map<String, Set<String>> modelIdOrderNames = new HashMap<>();
            for(Map<String, Object> excelData: orderPropertyExcelList) {
                try {
                    String model_name = (String)excelData.get("所属模型名称");
                    if (StringUtils.isBlank(model_name)) {
                        throw new Exception("【所属模型名称】不能为空");
                    }
                    String modelId = modelNameIdMap.get(model_name);
                    if (StringUtils.isBlank(modelId)) {
                        throw new Exception("【所属模型名称】【" + model_name + "】不存在");
                    }
                    // The order model's getImportRowData turns the sheet row into order fields. A
                    // row it returns with an id is an update, and one without an id is a new
                    // order.
                    Map<String, Object> rowData = (Map<String, Object>)rs.getMeta().get("iiot_thing_order")
                            .call("getImportRowData", modelId, excelData);
                    // 需要判断指令相关的重复校验：指令id、指令名称不能重复
                    Set<String> orderIds = modelIdOrderIds.getOrDefault(modelId, new HashSet<>());
                    if (orderIds.contains(rowData.get("order_id"))) {
                        throw new AppException("【指令ID】不允许重复");
                    }
                    Set<String> orderNames = modelIdOrderNames.getOrDefault(modelId, new HashSet<>());
                    if (orderNames.contains(rowData.get("name"))) {
                        throw new AppException("【指令名称】不允许重复");
                    }
                    // The id and name are recorded only after both checks pass, so a rejected row
                    // does not block later rows.
                    orderIds.add(rowData.get("order_id").toString());
                    modelIdOrderIds.put(modelId, orderIds);
                    orderNames.add(rowData.get("name").toString());
                    modelIdOrderNames.put(modelId, orderNames);
                    //判断指令是否存在
                    if (rowData.containsKey("id")) {
                        updateList.add(rowData);
                        // The original sheet rows are kept in lists parallel to the data rows, so
                        // a failed batch can report the cells the user entered.
                        updateExcelList.add(excelData);
                    } else {
                        addList.add(rowData);
                        addExcelList.add(excelData);
                    }
                } catch (Exception e){
                    logger.error("物模型导入数据异常，excelData:{}", excelData, e);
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
                    errorOrderData.add(errorMap);
                    errorCount++;
                }
            }
            //批量插入新增的指令
            if (addList.size() > 0) {
                // A single create inserts all new orders. If it throws, every new order row is
                // recorded as failed with that one message.
                try {
                    order_rs.create(addList);
                    successCount += addList.size();
                } catch (Exception e) {
                    logger.error("指令导入时新增失败", e);
                    for (Map<String, Object> excelData : addExcelList) {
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
                        errorOrderData.add(errorMap);
                        errorCount++;
                    }
                }
            }
            if (updateList.size() > 0) {
                // Updates go through the order model's batchUpdateOrder. A failure marks every
                // update row as failed.
                try {
                    order_rs.call("batchUpdateOrder", updateList);
                    successCount += updateList.size();
                } catch (Exception e) {
                    logger.error("指令导入时批量更新失败", e);
                    for (Map<String, Object> excelData : updateExcelList) {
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
                        errorOrderData.add(errorMap);
                        errorCount++;
                    }
                }
            }
        }

        // Keys are the sheet names, so the stored error data has the same layout as the import
        // file.
        LinkedHashMap<String, Object> modelErrorMap = new LinkedHashMap<>();
        if (!errorModelData.isEmpty()) {
            modelErrorMap.put("模型信息", errorModelData);
        }
        if (!errorPropertyData.isEmpty()) {
            modelErrorMap.put("属性", errorPropertyData);
        }
        if (!errorOrderData.isEmpty()) {
            modelErrorMap.put("指令", errorOrderData);
        }

        //通过外部进行处理多余sheet页
        LinkedHashMap<String, Object> otherErrorMap = (LinkedHashMap<String, Object>)rs.call("excelImportProcess",
                fileId, fileMap);
        // Hook results are added to the error data but do not change errorCount. They are saved
        // only when the three fixed sheets produced at least one failure.
        if (otherErrorMap != null && !otherErrorMap.isEmpty()) {
            modelErrorMap.putAll(otherErrorMap);
        }

        // WriteMapNullValue keeps null cells as keys in the stored JSON. The result then reads,
        // for example, 5 imported and 2 failed when successCount is 5 and errorCount is 2.
        if (errorCount > 0) {
            rs.getMeta().get("iiot_import_error").create(
                    new HashMap<String, Object>() {
                        {
                            put("source", "iiot_thing_model");
                            put("import_file_name", fileName);
                            put("import_ts", new Date());
                            put("error_data", JSON.toJSONString(modelErrorMap, SerializerFeature.WriteMapNullValue));
                        }
                    });
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorCount);
        }
        return result;

    }

    /**
     * Default for the extra-sheet import hook. It receives fileId and the parsed, partly reversed
     * sheets, and the empty map adds no error sheets.
     */
    public LinkedHashMap<String, Object> excelImportProcess(RecordSet rs, String fileId,
                                                            Map<String, List<Map<String, Object>>> fileMap) {
        return new LinkedHashMap<>();
    }

    /**
     * Writes an import template with one blank row per sheet, so that each sheet carries only its
     * headers. Hook sheets, comments and validation lists are added the same way as in
     * excelExport.
     */
    @SDK.MethodService(
            description = "获取导入模板"
    )
    public void downLoadTemplate(RecordSet rs){
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>(){
            {
                put("模型信息", new ArrayList<Map<String, Object>>(){
                    {
                        add(new LinkedHashMap<String, Object>(){
                            {
                                // These headers follow the model sheet's export column order,
                                // including the renamed "模型ID" and the time-unit header.
                                put("模型类型", "");
                                put("模型名称", "");
                                put("模型ID", "");
                                put("继承于", "");
                                put("分类", "");
                                put("厂商", "");
                                put("型号", "");
                                put("固件版本号", "");
                                put("硬件版本号", "");
                                put("标签", "");
                                put("工况基准时间设置", "");
                                put("工况生产时间最小单位（秒/毫秒）", "");
                                put("有效工况时间范围（小时）", "");
                                put("模型认证标识", "");
                                put("模型认证密钥", "");
                                put("离线监测周期（秒）", "");
                                put("描述", "");
                                put("创建人", "");
                            }
                        });
                    }
                });
                put("属性", new ArrayList<Map<String, Object>>(){
                    {
                        add(new LinkedHashMap<String, Object>(){
                            {
                                // These headers follow the order of property_list in excelExport.
                                put("所属模型名称", "");
                                put("属性名称", "");
                                put("属性ID", "");
                                put("数据类型", "");
                                put("读写操作设置", "");
                                put("属性值来源", "");
                                put("线性关系", "");
                                put("触发方式设置", "");
                                put("时间窗口设置(秒)", "");
                                put("表达式", "");
                                put("常量", "");
                                put("倍率", "");
                                put("偏移值", "");
                                put("数值定义", "");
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
                            }
                        });
                    }
                });
                // The same blank order row that excelExport uses when no order qualifies.
                List<Map<String, Object>> orderTemplate = getOrderTemplate();
                put("指令", orderTemplate);
            }
        };
        // Extra template sheets come from getSheetTemplate. A null or empty result adds nothing.
        Map<String, List<Map<String, Object>>> otherSheetMap = (Map<String, List<Map<String, Object>>>)rs.call("getSheetTemplate");
        if (otherSheetMap != null && !otherSheetMap.isEmpty()) {
            exportDatas.putAll(otherSheetMap);
        }
        Map<String, Map<String, String>> commentMaps = (Map<String, Map<String, String>>)rs.call("getCommentMap");
        Map<String, Map<String, List<Object>>> validationMaps = (Map<String, Map<String, List<Object>>>)rs.call("getValidationMap");
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx",
                exportDatas, commentMaps, validationMaps);
    }

    /**
     * A one-row list of blank order columns. A new list is built on each call.
     */
    private List<Map<String, Object>> getOrderTemplate() {
        return new ArrayList<Map<String, Object>>(){
            {
                add(new LinkedHashMap<String, Object>(){
                    {
                        put("所属模型名称", "");
                        put("指令名称", "");
                        put("指令ID", "");
                        put("命令超时时间(秒)", "");
                        put("指令类型", "");
                        put("受控属性", "");
                        put("受控属性动态写值", "");
                        put("自定义命令参数", "");
                        put("描述", "");
                        put("组合指令内容", "");
                        put("安全设置", "");
                        put("失败后重试", "");
                        put("重试次数", "");
                        put("重试时间间隔(秒)", "");
                        put("周期下发", "");
                        put("重复频率", "");
                        put("下发时间", "");
                        put("结束日期", "");
                        put("星期", "");
                        put("离线下发", "");
                        put("命令失效时间", "");
                        put("命令失效时间单位", "");
                    }
                });
            }
        };
    }

    /**
     * Default for the template hook. The empty map adds no sheets.
     */
    public Map<String, List<Map<String, Object>>> getSheetTemplate(RecordSet rs) {
        return new LinkedHashMap<>();
    }

    /**
     * Cell comments keyed by the three fixed sheet names, with the maps taken from ThingConstant.
     * Both export and template download pass this to exportWithStyle.
     */
    @SDK.MethodService(
            description = "获取描述信息"
    )
    public Map getCommentMap(RecordSet rs){
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>(){
            {
                put("模型信息", ThingConstant.MODEL_COMMENT_MAP);
                put("属性", ThingConstant.PROPERTY_COMMENT_MAP);
                put("指令", ThingConstant.ORDER_COMMENT_MAP);
            }
        };
        return commentMaps;
    }

    /**
     * Validation lists keyed by the three fixed sheet names, taken from ThingConstant. Both export
     * and template download pass them to exportWithStyle.
     */
    @SDK.MethodService(
            description = "获取验证信息"
    )
    public Map getValidationMap(RecordSet rs){
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>(){
            {
                put("模型信息", ThingConstant.MODEL_VALIDATION_MAP);
                put("属性", ThingConstant.PROPERTY_VALIDATION_MAP);
                put("指令", ThingConstant.ORDER_VALIDATION_MAP);
            }
        };
        return validationMaps;
    }


}
