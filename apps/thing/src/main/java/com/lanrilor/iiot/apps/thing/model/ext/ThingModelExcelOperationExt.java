/*
 * Moves thing models, with their properties and orders, between the platform's records and a
 * three-sheet Excel workbook whose sheets are keyed by the Chinese names for model info (模型信息),
 * properties (属性) and orders (指令). excelExport reads the models first, then only the properties
 * and orders of the exported model ids, and turns stored codes into the same display labels that
 * excelImport later maps back to codes. excelImport handles the model sheet before the property
 * and order sheets because those two look models up by name. Each import row is saved or recorded
 * as failed on its own. Export, import and the template reach getExportSheet or getSheetTemplate,
 * excelImportProcess, getCommentMap and getValidationMap by name through rs.call, and export and
 * template both hand the finished sheets to iiot_importexportexcel's exportWithStyle.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Name and parent are both iiot_thing_model, so these methods are attached to the thing model
 * itself; the rs each method receives is a record set of that model, and rs.call reaches the other
 * methods of this class by name.
 */
@SDK.Model(name = "iiot_thing_model", parent = "iiot_thing_model")
public class ThingModelExcelOperationExt extends Model {
    /**
     * One value-to-meaning pair from a property's value_map JSON array. Export joins the pairs as
     * "value:define" separated by "/", and import splits that text back into these objects before
     * storing them as JSON again.
     */
    public static class NumberDefine {
        public String value;
        public String define;
        public NumberDefine(String value, String define){
            this.value = value;
            this.define = define;
        }
    }

    /**
     * Builds the workbook in a fixed order: models, then properties, then orders, then any sheets
     * returned by getExportSheet. The ids collected from the model rows filter the two later
     * queries, so a model outside the filter has neither its properties nor its orders exported.
     */
    @SDK.MethodService(description = "物模型Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {

        // An empty filter means "export everything". System models from SysModelEnums are
        // excluded, and only model_type 1, 2 and 3 are kept; these are the three codes the loop
        // below turns into labels.
        if(filter.size() ==0){
            List<String> systemModelIds = SysModelEnums.getSysModel();
            filter = Filter.notIn("id",systemModelIds);
            filter.and(Filter.in("model_type", Arrays.asList("1","2","3")));
        }
        // The order of this list is the column order of the model sheet, because each row map is a
        // LinkedHashMap filled in this order. Headers come from the field metadata, not from this
        // list.
        List<String> model_property_list = new ArrayList<>();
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
        model_property_list.add("is_auto_register");
        model_property_list.add("certification");
        model_property_list.add("auth_key");
        model_property_list.add("offline_monitor");
        model_property_list.add("description");
        model_property_list.add("create_user");

        // The property sheet's headers are fixed here, as field name to header, rather than taken
        // from metadata. excelImport finds fields by metadata display name, so it renames 所属模型名称
        // and 数值定义 back before the lookup; a header changed here must also be changed there and in
        // the template.
        Map<String, String> property_list = new LinkedHashMap<String, String>();
        property_list.put("model_id", "所属模型名称");
        property_list.put("name","属性名称");
        property_list.put("custom_property_id","属性ID");
        property_list.put("data_type","数据类型");
        property_list.put("read_write_conf","读写操作设置");
        property_list.put("property_source","属性值来源");
        property_list.put("is_linear_relationship","线性关系");
        property_list.put("trigger_mode","触发方式设置");
        property_list.put("trigger_second","时间窗口设置（秒）");
        property_list.put("linear_relationship_exp","表达式");
        property_list.put("constant","常量");
        property_list.put("multi_power","倍率");
        property_list.put("offset","偏移值");
        property_list.put("value_map","数值定义");
        property_list.put("decimal_digits","属性值小数点位数保留方式");
        property_list.put("data_save_mode","历史数据保存方式");
        property_list.put("cycle_save_second","周期间隔（秒）");
        property_list.put("labels","标签");
        property_list.put("default_value","初始值");
        property_list.put("unit","工程单位");
        property_list.put("length","数据长度");
        property_list.put("min_value","最小值");
        property_list.put("max_value","最大值");
        property_list.put("description","描述");


        // Fields read for the order sheet; their headers come from the order model's metadata,
        // with some renamed in the loop below.
        List<String> order_property_list = new ArrayList<>();
        order_property_list.add("model_id");
        order_property_list.add("name");
        order_property_list.add("order_id");
        order_property_list.add("order_timeout");
        order_property_list.add("order_type");
        order_property_list.add("order_display");
        order_property_list.add("order_text");
        order_property_list.add("description");

        // Sheet name to rows. The LinkedHashMap keeps the sheets in insertion order, so the
        // workbook shows models, properties and orders first, followed by whatever extra sheets
        // are added.
        Map<String, List<Map<String,Object>>> exportDatas = new LinkedHashMap<String, List<Map<String,Object>>>();
        // Ids of every exported model row; it becomes the model_id filter for both the property
        // and the order query.
        List<String> model_id_list = new ArrayList<>();

        // Used in the order loop to browse each order's model by id and read its name.
        RecordSet model_rs = rs.getMeta().get("iiot_thing_model");

        // Reused inside the model loop: every category cell triggers its own search on this record
        // set.
        RecordSet category_rs = rs.getMeta().get("iiot_category");
        List<Map<String, Object>> categoryList = category_rs.search(new Filter(), Arrays.asList("name"), 10000, 0, "");

        // Model id to model name, filled from the finished model rows. The property sheet reads
        // model names from it, and its keys are passed to getExportSheet.
        Map<String,String> modelIdNameMap =new HashMap<String,String>();

        // The model search runs with useDisplayForModel set to true. The loop reads parents and
        // create_user as maps with value and label entries, and the flag is set back to false
        // before properties are read.
        rs.getMeta().addArgument("useDisplayForModel", true);
        // The limit of 100000000 with offset 0 stands for "all matches". An empty result throws
        // here, so no workbook is produced and none of the later queries run.
        List<Map<String, Object>> searchResult = rs.search(filter, model_property_list, 100000000, 0, "");
        if (searchResult == null || searchResult.size() == 0) {
            throw new MetaException("没有相关模型数据，导出结束");
        }
        // The metadata of the model itself supplies the display name of each field as its column
        // header.
        ModelMeta originModel = rs.getModel();
        RecordSet models = rs.getMeta().get(originModel.getName());
        Collection<PropertyMeta> properties = models.getModel().getProperties();

        List<Map<String,Object>> result = new ArrayList<>();

        for (Map<String, Object> stringObjectMap : searchResult) {
            model_id_list.add((String) stringObjectMap.get("id"));

            Map<String, Object> map = new LinkedHashMap<>();

            for (String property_key : model_property_list) {
                // A field in model_property_list that has no metadata is skipped with continue, so
                // that column is absent from every row.
                Optional<PropertyMeta> propertyMeta = properties.stream().filter(u -> u.getName().equals(property_key)).findFirst();
                if(!propertyMeta.isPresent()) continue;
                String displayName = propertyMeta.get().getDisplayName();
                // The primary key's display name 主键 is shown as 模型ID. excelImport maps 模型ID back
                // to 主键, and modelIdNameMap reads the id under this header.
                switch (displayName) {
                    case "主键":
                        displayName = "模型ID";
                        break;
                    default:
                        break;
                }
                switch (property_key) {
                    case "parents":
                        // parents holds a reference map. When the parent is a system model the
                        // cell shows 无 (none); excelImport turns 无 or a blank cell back into
                        // thing_model.
                        String modelId = ((Map<String, Object>) stringObjectMap.get(property_key)).get("value").toString();
                        if(SysModelEnums.isSystemModel(modelId)){
                            map.put(displayName, "无");
                            break;
                        }
                        String model_name = (String) ((HashMap<String,Object>) stringObjectMap.get(property_key)).get("label");
                        map.put(displayName, model_name);
                        break;
                    case "category":
                        // The category value may come back as JSON text or as an object. It is
                        // turned into JSON text either way, then parsed as a list of id paths,
                        // each path listing ids from the top category down.
                        String categoryId = stringObjectMap.get(property_key) instanceof String ? (String) stringObjectMap.get(property_key) : JSON.toJSONString(stringObjectMap.get(property_key));

                        String categoryDisplay = "";
                        try {
                            // Worked example: [["a","b"],["c"]] with names A, B and C gives
                            // "A/B,C". Ids with no matching category are left out of their path.
                            // Any exception while parsing or looking up leaves the cell empty
                            // instead of failing the export.
                            List<List> categoryIdList = JSON.parseArray(categoryId, List.class);
                            List<String> categoryDisplayList = new ArrayList<>();
                            Set<String> categoryIds = new HashSet<>();

                            for (List list : categoryIdList)
                                for (Object categoryItem : list)
                                    categoryIds.add((String) categoryItem);
                            // One search per model row fetches the names of all ids in that row's
                            // paths, capped at 1000 results.
                            List<Map<String, Object>> categoryMapList = category_rs.search(Filter.in("id", categoryIds), Arrays.asList("name"), 1000, 0, "");
                            Map<String, String> categoryMap = new HashMap<>();
                            for (Map<String, Object> cMap: categoryMapList)
                                categoryMap.put((String) cMap.get("id"), (String) cMap.get("name"));
                            for (List list : categoryIdList){
                                String display = "";
                                for (Object categoryItem : list) {
                                    if (!categoryMap.containsKey(categoryItem))
                                        continue;
                                    if (StringUtils.isBlank(display))
                                        display = categoryMap.get(categoryItem);
                                    else {
                                        // Levels within one path are joined with "/" and whole
                                        // paths with ","; this is the format the category case of
                                        // excelImport splits apart again.
                                        display = display + "/";
                                        display = display + categoryMap.get(categoryItem);
                                    }
                                }
                                categoryDisplayList.add(display);
                            }
                            categoryDisplay = String.join(",", categoryDisplayList);
                        } catch (Exception e) {
                        }
                        map.put(displayName, categoryDisplay);
                        break;

                    // Stored units second and millisecond become 秒 and 毫秒. Any other value puts
                    // nothing, so that row's map has no entry for this column.
                    case "report_time_unit":
                        switch ((String) stringObjectMap.get(property_key)) {
                            case "second":
                                map.put(displayName, "秒");
                                break;
                            case "millisecond":
                                map.put(displayName, "毫秒");
                                break;
                            default:
                                break;
                        }
                        break;

                    // Codes 1 and 2 become the two timestamp-basis labels that excelImport
                    // accepts; import rejects any other text.
                    case "report_time_config":
                        switch ((String) stringObjectMap.get(property_key)) {
                            case "1":
                                map.put(displayName, "默认为生产时间（若无生产时间则由入云时间补充）");
                                break;
                            case "2":
                                map.put(displayName, "默认为入云时间");
                                break;
                            default:
                                break;
                        }
                        break;

                    // A missing value is shown as 否 (no). On import, only the exact text 是 (yes)
                    // becomes true.
                    case "is_auto_register":
                        if (stringObjectMap.get(property_key) == null) {
                            map.put(displayName, "否");
                            break;
                        }
                        boolean is_auto = (boolean) stringObjectMap.get(property_key);
                        if (is_auto)
                            map.put(displayName, "是");
                        else
                            map.put(displayName, "否");
                        break;

                    // Codes 1, 2 and 3 become 设备 (device), 网关 (gateway) and SMDC, the only labels
                    // excelImport accepts for model_type.
                    case "model_type":
                        switch ((String) stringObjectMap.get(property_key)) {
                            case "1":
                                map.put(displayName, "设备");
                                break;
                            case "2":
                                map.put(displayName, "网关");
                                break;
                            case "3":
                                map.put(displayName, "SMDC");
                                break;
                            default:
                                break;
                        }
                        break;

                    case "model_id":
                    case "project_id":
                        String value = stringObjectMap.get(property_key) != null ? ((List<String>) stringObjectMap.get(property_key)).get(0) : "";
                        map.put(displayName, value);
                        break;

                    // create_user is a reference map like parents; only its label is exported, and
                    // a missing user gives an empty cell.
                    case "create_user":
                        if (stringObjectMap.get(property_key) != null)
                            map.put(displayName, ((HashMap<String,Object>) stringObjectMap.get(property_key)).get("label"));
                        else
                            map.put(displayName, "");
                        break;

                    // Every other field is copied exactly as the search returned it.
                    default:
                        map.put(displayName, stringObjectMap.get(property_key));

                }

            }
            // Requires the id column to carry the 模型ID header set above and the name field's
            // display name to be 模型名称. Otherwise map.get returns null and toString throws.
            modelIdNameMap.put(map.get("模型ID").toString(),map.get("模型名称").toString());
            result.add(map);
        }

        exportDatas.put("模型信息", result);

        // With the flag back to false, the property query returns raw values; model_id then
        // arrives as a plain id that can be looked up in modelIdNameMap.
        rs.getMeta().addArgument("useDisplayForModel", false);

        RecordSet property_rs = rs.getMeta().get("iiot_thing_property");

        // Properties are fetched by invoking search_original by name on the property model, with
        // every field ("*"), for all exported model ids.
        List<Map<String, Object>> properties1 = (List<Map<String, Object>>) property_rs.call("search_original", Filter.in("model_id", model_id_list), Arrays.asList("*"), 100000000, 0, "");

        List<Map<String, Object>> result1 = new ArrayList<>();

        for (Map<String,Object> property : properties1) {

            Map<String, Object> map = new LinkedHashMap<>();

            // Walks property_list in its fixed order, so every row lists its columns in the same
            // sequence. A blank or null value in a coded field becomes an empty cell.
            for (Map.Entry<String, String> property_map : property_list.entrySet()) {

                String displayName = property_map.getValue();
                String property_key = property_map.getKey();

                switch (property_key) {
                    // Codes 1, 2 and 3 become 读写, 只读 and 只写 (read-write, read-only, write-only).
                    // Import maps these back, and blank or unknown labels become 2.
                    case "read_write_conf":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())){
                            map.put(displayName, "");
                        }else {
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
                                default:
                                    break;
                            }
                        }
                        break;

                    // Codes 1, 2 and 3 become 直接变量, 逻辑变量 and 常量 (direct variable, logical
                    // variable, constant). Import defaults unknown labels to 1.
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
                                default:
                                    break;
                            }
                        }
                        break;

                    // Stored none, linear and nonlinear become their labels; an unknown stored
                    // value puts no entry for this column.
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
                                default:
                                    break;
                            }
                        }
                        break;

                    // The four trigger codes become the sentences that import's valueMap2 maps
                    // back; an unknown code puts no entry.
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
                                default:
                                    break;
                            }
                        }
                        break;

                    // Stored decimal patterns "#.0" through "#.000000000" become labels naming 1
                    // to 9 kept places. For example "#.00" becomes the 2-place label; import
                    // reverses this with formatMap and falls back to "#.0".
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
                                default:
                                    break;
                            }
                        }
                        break;

                    // Codes 1 to 5 become the five history-saving labels; import falls back to 1
                    // for blank or unknown text.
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
                                default:
                                    break;
                            }
                        }
                        break;

                    // The model column shows the model's name, taken from modelIdNameMap. A null
                    // model_id throws here.
                    case "model_id":
                        String modelId = property.get(property_key).toString();
                        map.put(displayName, modelIdNameMap.get(modelId));
                        break;

                    // value_map holds a JSON array of NumberDefine. For example
                    // [{"value":"0","define":"off"},{"value":"1","define":"on"}] becomes
                    // "0:off/1:on". A blank value or an empty array gives an empty cell.
                    case "value_map":
                        String json = (String) property.get(property_key);
                        if(StringUtils.isBlank(json)){
                            map.put(displayName, "");
                            break;
                        }
                        NumberDefine[] numberDefines = JSON.parseObject(json, NumberDefine[].class);
                        if (numberDefines.length > 0) {
                            String define_string = "";
                            for (NumberDefine numberDefine : numberDefines) {
                                if (StringUtils.isBlank(define_string)) {
                                    define_string = String.format("%s:%s", numberDefine.value, numberDefine.define);
                                } else {
                                    define_string = define_string + "/";
                                    define_string = define_string + String.format("%s:%s", numberDefine.value, numberDefine.define);
                                }
                            }
                            map.put(displayName, define_string);
                        } else
                            map.put(displayName, "");
                        break;

                    // Fields with no special handling are written as text, and null becomes an
                    // empty string.
                    default:
                        if (property.get(property_key) == null) {
                            map.put(displayName, "");
                            break;
                        }
                        map.put(displayName, property.get(property_key).toString());
                }

            }

            result1.add(map);
        }

        exportDatas.put("属性", result1);



        List<Map<String, Object>> result2 = new ArrayList<>();

        // Orders are read by calling search through callSuper with this class, filtered to the
        // exported model ids and limited to order_property_list.
        RecordSet order_rs = rs.getMeta().get("iiot_thing_order");
        List<Map<String, Object>> search =(List<Map<String, Object>>) order_rs.callSuper(ThingModelExcelOperationExt.class,"search",Filter.in("model_id",model_id_list), order_property_list, 100000000, 0, "");
        // The order model's metadata supplies the headers. It is fetched again by name from the
        // same meta context as the model search.
        ModelMeta originModel1 = order_rs.getModel();
        RecordSet models1 = rs.getMeta().get(originModel1.getName());
        Collection<PropertyMeta> order_properties = models1.getModel().getProperties();

        for (Map<String,Object> stringObjectMap : search) {

            Map<String, Object> map = new LinkedHashMap<>();

            for (String order_property : order_property_list) {
                Optional<PropertyMeta> propertyMeta = order_properties.stream().filter(u -> u.getName().equals(order_property)).findFirst();
                if(!propertyMeta.isPresent()) continue;
                String displayName = propertyMeta.get().getDisplayName();
                // The order headers are renamed to the template's wording: 模型 becomes 所属模型名称, 指令内容
                // becomes 受控属性, and the instruction-string header becomes 自定义命令参数. The order
                // switch in excelImport reverses these three renames.
                switch (displayName) {
                    case "主键":
                        displayName = "属性ID";
                        break;
                    case "模型":
                        displayName = "所属模型名称";
                        break;
                    case "标准指令|自定义指令字符串":
                        displayName = "自定义命令参数";
                        break;
                    case "指令内容":
                        displayName = "受控属性";
                        break;
                    default:
                        break;
                }

                switch (order_property) {
                    // Codes 1, 2 and 3 become 标准指令, 属性点写值 and 自定义命令 (standard, property write,
                    // custom). A blank code gives an empty cell and an unknown code puts no entry.
                    case "order_type":
                        if (StringUtils.isBlank((String) stringObjectMap.get(order_property))) {
                            map.put(displayName, "");
                            break;
                        }
                        switch ((String) stringObjectMap.get(order_property)) {
                            case "1":
                                map.put(displayName, "标准指令");
                                break;
                            case "2":
                                map.put(displayName, "属性点写值");
                                break;
                            case "3":
                                map.put(displayName, "自定义命令");
                                break;
                            default:
                                break;
                        }
                        break;
                    // Each order row browses its model by id, one lookup per row, and shows the
                    // model's name so that import can find the model by name again.
                    case "model_id":
                        model_id_list.clear();
                        String model_id = (String) stringObjectMap.get(order_property);
                        model_id_list.add(model_id);

                        String modelName = model_rs.browse(model_id).getStr("name");
                        map.put(displayName, modelName);
                        break;

                    // An empty timeout, as judged by ObjectUtils.isEmpty, is written as an empty
                    // string; any other value is copied unchanged.
                    case "order_timeout":
                        if (ObjectUtils.isEmpty(stringObjectMap.get(order_property))) {
                            map.put(displayName, "");
                            break;
                        }
                        map.put(displayName, stringObjectMap.get(order_property));
                        break;

                    default:
                        map.put(displayName, stringObjectMap.get(order_property));
                }

            }

            result2.add(map);
        }

        // This completes the three sheets; sheets from getExportSheet are added after them.
        exportDatas.put("指令", result2);



        // The header comments and the drop-down validations come from the same constants used by
        // the template.
        // the sheets that the apps extending this model add (alarm rules, aggregation rules)
        exportDatas.putAll((Map) rs.call("getExportSheet", new ArrayList<>(modelIdNameMap.keySet())));
        // Header comments per sheet, keyed by the same sheet names used in exportDatas.
        Map<String,Map<String,String>> commentMaps = (Map) rs.call("getCommentMap");

        // Drop-down choices per sheet and column. Each listed label must equal one of the labels
        // that the switches above produce and that excelImport accepts.
        Map<String,Map<String,List<Object>>> validationMaps = (Map) rs.call("getValidationMap");

        RecordSet upload_rs = rs.getMeta().get("iiot_importexportexcel");
        // The workbook is named from the current epoch milliseconds plus .xlsx. Writing the file
        // and delivering it are left to iiot_importexportexcel.
        upload_rs.call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps,validationMaps);
    }


    /**
     * Imports a workbook uploaded as an attachment, reading its sheets in this order: models,
     * properties, orders, then extension sheets through excelImportProcess. A bad row does not
     * stop the import; it is copied with its error into an iiot_import_error record. The returned
     * text is empty when nothing failed.
     */
    @SDK.MethodService(description = "物模型Excel导入")
    public String excelImport(RecordSet rs, String fileId) {

        // A blank fileId is rejected before any lookup.
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }

        RecordSet attachment = rs.getMeta().get("meta_attachment");

        // The attachment is found by its key. Only its name is used, and only for the error
        // record; the content is read by fileImport.
        List<Map<String, Object>> fileResult = attachment.search(Filter.equal("key", fileId), Arrays.asList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new UserException("未找到文件，ID：" + fileId);
        }

        // Stays empty unless a failure is recorded, so an empty string tells the caller the whole
        // import succeeded.
        String result = "";

        // These counters cover rows of the model, property and order sheets only. Extension sheets
        // report through the map returned by excelImportProcess.
        Integer successCount = 0;
        Integer errorCount = 0;

        String fileName = (String) fileResult.get(0).get("name");

        // fileImport returns sheet name to rows, each row being a map from column header to cell
        // value.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);

        // Failed rows per sheet, in the order they failed; each is the original row with a message
        // column 异常信息 placed first.
        List<LinkedHashMap<String, Object>> errorModelData = new LinkedList<>();
        List<LinkedHashMap<String, Object>> errorPropertyData = new LinkedList<>();
        List<LinkedHashMap<String, Object>> errorOrderData = new LinkedList<>();

        // A missing sheet is simply skipped, so a workbook may hold any subset of the three
        // sheets.
        Optional<List<Map<String, Object>>> modelExcelList = Optional.ofNullable(fileMap.get("模型信息"));
        if (modelExcelList.isPresent()) {
            // Headers are matched to fields by the model's metadata display names, the reverse of
            // the export.
            ModelMeta originModel = rs.getModel();
            RecordSet models = rs.getMeta().get(originModel.getName());
            Collection<PropertyMeta> properties = models.getModel().getProperties();

            // Each row has its own try block. A failure records the row and moves on, and rows
            // saved earlier stay saved.
            for (Map<String, Object> excelData : modelExcelList.get()) {
                try {
                    Map<String,Object> rowData = new HashMap<>();

                    for (String key : excelData.keySet()) {
                        String displayName;
                        // 模型ID is the export's renamed primary key; mapping it back to 主键 lets the
                        // lookup find the id field.
                        switch (key) {
                            case "模型ID":
                                displayName = "主键";
                                break;
                            default:
                                displayName = key;
                        }
                        // Headers that match no display name are ignored without error.
                        Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                        // useDisplayForModel is forced to false on the shared meta arguments
                        // before this row's lookups and its create or update. The step repeats for
                        // every column.
                        Map<String, Object> arguments = rs.getMeta().getArguments();
                        arguments.put("useDisplayForModel", false);
                        rs.getMeta().setArguments(arguments);
                        if (property.isPresent()) {
                            String newKey = property.get().getName();
                            switch (newKey) {
                                // Required. Only 设备, 网关 and SMDC are accepted and become 1, 2 and
                                // 3; anything else fails the row.
                                case "model_type":
                                    String modelTypeValue = (String) excelData.get(key);
                                    if(StringUtils.isBlank(modelTypeValue)){
                                        throw new MetaException("模型类型不能为空，请检查");
                                    }
                                    switch (modelTypeValue){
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
                                            throw new MetaException("模型类型不正确，请检查");
                                    }
                                    break;

                                case "is_auto_register":
                                    // Only the exact text 是 gives true; a blank cell or any other
                                    // text gives false.
                                    boolean is_auto = "是".equals(excelData.get(key));
                                    rowData.put(newKey, is_auto);
                                    break;

                                // A blank cell defaults to 300. Otherwise the value must be a
                                // numeric String or an Integer within 60 to 3600 inclusive: "600"
                                // is stored as 600, while "30", "abc" or a value of any other type
                                // fails the row.
                                case "offline_monitor":
                                    Object value = excelData.get(key);
                                    if (value == null || StringUtils.isBlank(value.toString())) {
                                        rowData.put(newKey, 300);
                                        break;
                                    }
                                    int offlineMonitor;

                                    if (value instanceof String) {
                                            try {
                                                offlineMonitor = Integer.parseInt((String) value);
                                            } catch (NumberFormatException e) {
                                                throw new MetaException("离线监测周期不正确，请检查");
                                            }
                                    } else if (value instanceof Integer) {
                                        offlineMonitor = (int) value;
                                    } else {
                                        throw new MetaException("离线监测周期不正确，请检查");
                                    }
                                    if (offlineMonitor < 60 || offlineMonitor > 3600) {
                                        throw new MetaException("离线监测周期不正确，请检查");
                                    }
                                    rowData.put(newKey, offlineMonitor);
                                    break;

                                // A blank cell or 无 means the root thing_model, matching how the
                                // export shows system parents. Any other text must be the name of
                                // an existing model; the first match by name is used, and no match
                                // fails the row with the name in the message.
                                case "parents":
                                    String model_name = (String) excelData.get(key);
                                    if (StringUtils.isBlank(model_name) || "无".equals(model_name)) {
                                        rowData.put(newKey, "thing_model");
                                        break;
                                    }
                                    RecordSet modelRs=rs.find(Filter.equal("name", model_name), 1, 0, "");
                                    String modelId=modelRs.getId();
                                    if (modelId == null || StringUtils.isBlank(modelId.toString())) {
                                        throw new MetaException("参数【继承于】的\"" + model_name + "\"物模型不存在");
                                    }
                                    rowData.put(newKey, modelId);
                                    break;

                                // Required. The text uses the export's format, "," between paths
                                // and "/" between levels, and each name is resolved to an id,
                                // level by level.
                                case "category":
                                    String categoryDisplay = (String) excelData.get(key);
                                    if (StringUtils.isBlank(categoryDisplay))
                                        throw new UserException("【分类】不能为空");
                                    List categoryIdList = new ArrayList<>();
                                    String[] split = categoryDisplay.split(",");
                                    Set<String> nameSet = new HashSet<>();
                                    for (String s : split) {
                                        String[] nameArray = s.split("/");
                                        for (String name : nameArray)
                                            nameSet.add(name);
                                    }
                                    // All names used in the cell are fetched in one search, with
                                    // their parent_id, capped at 10000 results.
                                    List<Map<String, Object>> mapList = rs.getMeta().get("iiot_category").search(Filter.in("name", nameSet), Arrays.asList("name", "parent_id"), 10000, 0, "");

                                    for (String s : split) {
                                        String[] nameArray = s.split("/");
                                        List<String> cateIdList = new ArrayList<>();
                                        String lastId = "";
                                        String lastName = "";
                                        for (String name : nameArray) {
                                            // A name with no category fails the row. A unique name
                                            // is taken as is. When a name is shared, the one whose
                                            // parent_id equals the previous level's id wins: in
                                            // "Pump/Motor", with Motor existing under both Pump
                                            // (id p1) and Fan, the Motor with parent_id p1 is
                                            // chosen.
                                            List<Map<String, Object>> nameList = mapList.stream().filter(u -> u.get("name").equals(name)).collect(Collectors.toList());
                                            if (Objects.isNull(nameList) || nameList.isEmpty())
                                                throw new MetaException(String.format("未找到名称【%s】的分类", name));
                                            if (nameList.size() == 1) {
                                                lastId = (String) nameList.get(0).get("id");
                                                lastName = (String) nameList.get(0).get("name");
                                            } else {
                                                // For a shared name at the first level of a path,
                                                // lastId is still the empty string, so only a
                                                // category whose parent_id equals "" can match.
                                                String finalLastId = lastId;
                                                Optional<Map<String, Object>> parentOptional = nameList.stream().filter(u -> finalLastId.equals(u.get("parent_id"))).findFirst();
                                                if (!parentOptional.isPresent())
                                                    throw new MetaException(String.format("分类名称【%s】不是分类【%s】的下级，请检查", name, lastName));
                                                lastId = (String) parentOptional.get().get("id");
                                                lastName = (String) parentOptional.get().get("name");
                                            }
                                            cateIdList.add(lastId);
                                        }
                                        categoryIdList.add(cateIdList);
                                    }
                                    // Stored as a JSON array of id paths, for example
                                    // [["p1","m1"]]. This is the shape the export parses back into
                                    // names.
                                    rowData.put(newKey, JSON.toJSON(categoryIdList));
                                    break;

                                // A blank cell defaults to millisecond. Only 秒 and 毫秒 are
                                // accepted; any other text fails the row.
                                case "report_time_unit":
                                    String reportTimeUnitValue = (String) excelData.get(key);
                                    if(StringUtils.isBlank(reportTimeUnitValue)){
                                        rowData.put(newKey, "millisecond");
                                        break;
                                    }
                                    switch (reportTimeUnitValue){
                                        case "秒":
                                            rowData.put(newKey, "second");
                                            break;
                                        case "毫秒":
                                            rowData.put(newKey, "millisecond");
                                            break;
                                        default:
                                            throw new MetaException("工况生产时间最小单位不正确，请检查");
                                    }
                                    break;

                                // Required. Only the two exported label texts are accepted,
                                // becoming 1 and 2.
                                case "report_time_config":
                                    String reportTimeConfigValue =(String)excelData.get(key);
                                    if(StringUtils.isBlank(reportTimeConfigValue)){
                                        throw new MetaException("工况基准时间设置为空，请检查");
                                    }
                                    switch (reportTimeConfigValue){
                                        case "默认为生产时间（若无生产时间则由入云时间补充）":
                                            rowData.put(newKey, "1");
                                            break;
                                        case "默认为入云时间":
                                            rowData.put(newKey, "2");
                                            break;
                                        default:
                                            throw new MetaException("工况基准时间设置不正确，请检查");
                                    }
                                    break;

                                // A blank cell defaults to 24; any other value is stored exactly
                                // as read.
                                case "valid_work_time_hour":
                                    String validWorkTimeHourValue = (String)excelData.get(key);
                                    if(StringUtils.isBlank(validWorkTimeHourValue)){
                                        rowData.put(newKey, 24);
                                        break;
                                    }
                                    rowData.put(newKey, excelData.get(key));
                                    break;

                                default:

                                    // Every other matched column is stored unchanged under its
                                    // field name.
                                    rowData.put(newKey, excelData.get(key));
                            }
                        }
                    }

                    // The parents case always fills this field, so it can only be blank here when
                    // the row had no 继承于 column at all.
                    if(StringUtils.isBlank((String) rowData.get("parents"))) {
                        throw new Exception("【继承于】不能为空");
                    }

                    // A row with an id updates the model with that id if it exists, or else
                    // creates it with that id. A row without an id drops the blank id and creates
                    // a new model, so re-importing such a row makes a duplicate.
                    String id = (String)rowData.get("id");
                    if (StringUtils.isNotBlank(id)){
                        RecordSet model_exists = rs.find(Filter.equal("id", id), 1, 0, "");
                        if (model_exists.any()){
                            model_exists.update(rowData);
                        }else {
                            rs.create(rowData);
                        }
                    }else {
                        rowData.remove("id");
                        rs.create(rowData);
                    }
                    // Counted only after the create or update returns without throwing.
                    successCount++;
                } catch (Exception e) {
                    // An exception with a blank message is recorded as 未知错误 (unknown error).
                    // putAll then appends the original cells after the message column.
                    LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                    String message = e.getMessage();
                    if(StringUtils.isBlank(message))
                        message = "未知错误";
                    errorMap.put("异常信息", message);
                    errorMap.putAll(excelData);
                    errorModelData.add(errorMap);
                    errorCount++;
                }

            }
        }


        // modelIds gathers the model_id of every property row that saved, for the publish that
        // follows.
        Optional<List<Map<String, Object>>> propertyExcelList = Optional.ofNullable(fileMap.get("属性"));
        Set<String> modelIds = new HashSet<>();
        if (propertyExcelList.isPresent()) {
            // Property headers are resolved against iiot_thing_property's metadata, and rows are
            // saved through the same model.
            ModelMeta originModel = rs.getMeta().get("iiot_thing_property").getModel();
            RecordSet models = rs.getMeta().get(originModel.getName());
            Collection<PropertyMeta> properties = models.getModel().getProperties();

            RecordSet property_rs = rs.getMeta().get("iiot_thing_property");

            for (Map<String, Object> excelData : propertyExcelList.get()) {
                try {
                    Map<String,Object> rowData = new HashMap<>();
                    for (String key : excelData.keySet()) {
                        String displayName;
                        // Reverses the two headers that the export fixed itself: 所属模型名称 back to
                        // 模型, and 数值定义 back to the metadata's own display name.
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
                        Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                        if (!property.isPresent()) continue;

                        String newKey = property.get().getName();
                        switch (newKey) {
                            case "read_write_conf":
                                // A missing cell or an unknown label maps to nothing, so
                                // Optional.map leaves the value empty and orElse stores 2
                                // (read-only).
                                Map<String, String> valueMap = new HashMap<>();
                                valueMap.put("读写", "1");
                                valueMap.put("只读", "2");
                                valueMap.put("只写", "3");
                                Optional<String> value = Optional.ofNullable(MapUtils.getString(excelData,key));
                                rowData.put(newKey, value.map(valueMap::get).orElse("2"));
                                break;

                            // The model is found by name, first match. A missing cell leaves
                            // model_id unset in rowData.
                            case "model_id":
                                Optional<String> optionalModelName = Optional.ofNullable(MapUtils.getString(excelData,key));
                                if (optionalModelName.isPresent()) {
                                    String model_name = optionalModelName.get();
                                    String modelId = rs.find(Filter.equal("name", model_name), 1, 0, "").getId();
                                    rowData.put(newKey, modelId);
                                }
                                break;
                            // A missing or unknown label stores 1 (direct variable).
                            case "property_source":
                                Map<String, String> valueMap1 = new HashMap<>();
                                valueMap1.put("直接变量", "1");
                                valueMap1.put("逻辑变量", "2");
                                valueMap1.put("常量", "3");
                                Optional<String> value1 = Optional.ofNullable(MapUtils.getString(excelData,key));
                                rowData.put(newKey, value1.map(valueMap1::get).orElse("1"));
                                break;

                            // A missing or unknown label stores none.
                            case "is_linear_relationship":
                                Map<String, String> valueMap_relationship = new HashMap<>();
                                valueMap_relationship.put("无", "none");
                                valueMap_relationship.put("线性关系", "linear");
                                valueMap_relationship.put("非线性关系", "nonlinear");
                                Optional<String> value_relationship = Optional.ofNullable(MapUtils.getString(excelData,key));
                                rowData.put(newKey, value_relationship.map(valueMap_relationship::get).orElse("none"));
                                break;

                            // A missing or unknown label stores 1, the first trigger mode.
                            case "trigger_mode":
                                Map<String, String> valueMap2 = new HashMap<>();
                                valueMap2.put("模型内任一属性有工况值上报即触发", "1");
                                valueMap2.put("参与规则的任一属性有工况上报即触发", "2");
                                valueMap2.put("参与规则的所有属性同时有工况上报即触发", "3");
                                valueMap2.put("同一时间窗口内参与规则的所有属性有工况上报即触发", "4");
                                Optional<String> value2 = Optional.ofNullable(MapUtils.getString(excelData,key));
                                rowData.put(newKey, value2.map(valueMap2::get).orElse("1"));
                                break;

                            // The value is set only when the cell is present. An unknown label
                            // stores "#.0", the 1-place pattern.
                            case "decimal_digits":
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
                                Optional<String> format = Optional.ofNullable(MapUtils.getString(excelData,key));
                                format.ifPresent(f-> rowData.put(newKey, formatMap.getOrDefault(f, "#.0")));
                                break;


                            // A missing or unknown label stores 1 (save on report).
                            case "data_save_mode":
                                Map<String, String> saveTypeMap = new HashMap<>();
                                saveTypeMap.put("上报保存", "1");
                                saveTypeMap.put("周期保存", "2");
                                saveTypeMap.put("变化保存", "3");
                                saveTypeMap.put("全部保存", "4");
                                saveTypeMap.put("不保存", "5");
                                String saveType = (String) excelData.get(key);
                                rowData.put(newKey, Optional.ofNullable(saveTypeMap.get(saveType)).orElse("1"));
                                break;

                            // Splits "value:define" pairs separated by "/" and keeps only parts
                            // that split into exactly two pieces: "0:off/bad/1:a:b" keeps only
                            // 0:off. The list is stored as JSON text; a missing cell leaves
                            // value_map unset.
                            case "value_map":
                                String define_string=(String)excelData.get(key);
                                Optional.ofNullable(define_string).map(str -> Arrays.stream(str.split("/")).map(def -> def.split(":")).filter(def -> def.length == 2).map(def -> new NumberDefine(def[0], def[1])).collect(Collectors.toList()))
                                        .map(JSON::toJSONString).ifPresent(defStr -> rowData.put(newKey, defStr));
                                break;

                            default:
                                rowData.put(newKey, excelData.get(key));
                        }
                    }

                    // A property is identified by model_id plus custom_property_id. A match is
                    // updated under its existing id; otherwise a new property is created.
                    RecordSet property_exists = property_rs.find(Filter.AND(Filter.equal("model_id", rowData.get("model_id")), Filter.equal("custom_property_id", rowData.get("custom_property_id"))), 1, 0, "");

                    if (property_exists != null && property_exists.any()){
                        rowData.put("id",property_exists.getId());
                        property_exists.update(rowData);
                    }else {
                        property_rs.create(rowData);
                    }

                    // Only rows that saved reach this line, so failed rows never add their model
                    // id.
                    modelIds.add((String)rowData.get("model_id"));
                    successCount++;
                } catch (Exception e) {
                    LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                    String message = e.getMessage();
                    if(StringUtils.isBlank(message))
                        message = "未知错误";
                    errorMap.put("异常信息", message);
                    errorMap.putAll(excelData);
                    errorPropertyData.add(errorMap);
                    errorCount++;
                }
            }
        }

        // After the property sheet, and before the order sheet, one message "update|id1,id2" is
        // published through redis_utils on iiot:queue:data:model. It lists each model whose
        // properties changed, with no duplicates; nothing is sent if no property row saved.
        if (modelIds.size() > 0) {
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(modelIds, ",");
            String message = String.format("update|%s", idStr);
            redis.call("publish", "iiot:queue:data:model", message);
        }


        // Order headers are resolved against iiot_thing_order's metadata, and rows are saved
        // through that model.
        Optional<List<Map<String, Object>>> orderPropertyExcelList = Optional.ofNullable(fileMap.get("指令"));
        if (orderPropertyExcelList.isPresent()) {
            ModelMeta originModel = rs.getMeta().get("iiot_thing_order").getModel();
            RecordSet models = rs.getMeta().get(originModel.getName());
            Collection<PropertyMeta> properties = models.getModel().getProperties();

            RecordSet order_rs = rs.getMeta().get("iiot_thing_order");

            for (Map<String, Object> excelData : orderPropertyExcelList.get()) {
                try{
                    Map<String,Object> rowData = new HashMap<>();
                    // Holds this row's order type code for the order_display case, which reads it
                    // with get(0). The order_type column must therefore come before order_display
                    // in the row's key order; otherwise get(0) throws and the row is recorded as
                    // failed.
                    List<String> saveOrderTYpe = new ArrayList<>();
                    for (String order : excelData.keySet()) {
                        String displayName;

                        // Reverses the three header renames from the order export, so that the
                        // metadata lookup finds model, command content and command string.
                        switch (order) {
                            case "所属模型名称":
                                displayName = "模型";
                                break;
                            case "受控属性":
                                displayName = "指令内容";
                                break;
                            case "自定义命令参数":
                                displayName = "标准指令|自定义指令字符串";
                                break;
                            default:
                                displayName = order;
                        }
                        Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(displayName)).findFirst();
                        if (!property.isPresent()) continue;

                        String newKey = property.get().getName();

                        switch (newKey) {
                            // Order name and order id are both required, and a blank value fails
                            // the row; together with model_id, the order id identifies the order
                            // on save.
                            case "name":
                                String name = (String) excelData.get(order);
                                if(StringUtils.isBlank(name)){
                                    throw new MetaException("【指令名称】内容不能为空,请修改");
                                }
                                rowData.put(newKey, name);
                                break;

                            case "order_id":
                                String orderId = (String) excelData.get(order);
                                if(StringUtils.isBlank(orderId)){
                                    throw new MetaException("【指令ID】内容不能为空,请修改");
                                }
                                rowData.put(newKey, orderId);
                                break;

                            // A blank timeout defaults to "15", stored as text like the given
                            // values.
                            case "order_timeout":
                                String orderTimeout = (String) excelData.get(order);
                                if(StringUtils.isBlank(orderTimeout)){
                                    orderTimeout = "15";
                                }
                                rowData.put(newKey, orderTimeout);
                                break;

                            // The model is found by name on iiot_thing_model, first match; a
                            // missing cell leaves model_id unset.
                            case "model_id":
                                Optional<String> optionalModelName = Optional.ofNullable((String) excelData.get(order));
                                if (optionalModelName.isPresent()) {
                                    String model_name = optionalModelName.get();
                                    RecordSet category = rs.getMeta().get("iiot_thing_model");
                                    String modelId = category.find(Filter.equal("name", model_name), 1, 0, "").getId();
                                    rowData.put(newKey, modelId);
                                }
                                break;

                            // Required. The three labels map to 1, 2 and 3, and any other text
                            // falls back to 2 (property write). The same code goes into
                            // saveOrderTYpe for order_display.
                            case "order_type":
                                String orderType = (String) excelData.get(order);
                                if(StringUtils.isBlank(orderType)){
                                    throw new MetaException("【指令类型】内容不能为空,请修改");
                                }
                                saveOrderTYpe.clear();
                                Map<String, String> valueMap = new HashMap<>();
                                valueMap.put("标准指令", "1");
                                valueMap.put("属性点写值", "2");
                                valueMap.put("自定义命令", "3");
                                Optional<String> value = Optional.ofNullable((String) excelData.get(order));
                                rowData.put(newKey, value.map(valueMap::get).orElse(String.valueOf(2)));
                                saveOrderTYpe.add(value.map(valueMap::get).orElse(String.valueOf(2)));
                                break;

                            // Applies only when the type is 2. For other types the column is
                            // dropped. A blank value is kept as it is, and any other value is
                            // parsed into property_map instead of being stored under
                            // order_display.
                            case "order_display":
                                String type = saveOrderTYpe.get(0);
                                if("2".equals(type)) {
                                    if (StringUtils.isBlank((String) excelData.get(order))) {
                                        rowData.put(newKey, excelData.get(order));
                                        break;
                                    }
                                    String data = (String) excelData.get(order);
                                    List<ThingOrderExcelOperationExt.OrderDefine> orderDefines = new LinkedList<>();
                                    if (data.contains(":")) {
                                        // The whole cell must match \w*:.*, word characters then a
                                        // colon. With commas, each comma-separated item must also
                                        // match on its own.
                                        String format = "\\w*:.*";
                                        Pattern pattern = Pattern.compile(format);
                                        Matcher matcher = pattern.matcher(data);
                                        if (matcher.matches() == false) {
                                            throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                        }
                                        if (data.contains(",")) {
                                            String[] orderDisplayItem = data.split(",");
                                            for (int i = 0; i < orderDisplayItem.length; i++) {
                                                matcher = pattern.matcher(orderDisplayItem[i]);
                                                if (matcher.matches() == false) {
                                                    throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                                }
                                                // Each item must split on ":" into exactly two
                                                // parts, so "temp:25,fan:1" gives two OrderDefine
                                                // entries. "temp:1:2" fails, and so does "temp:",
                                                // because split drops the trailing empty part.
                                                String[] splitString = orderDisplayItem[i].split(":");
                                                if (splitString.length != 2) {
                                                    throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                                }
                                                ThingOrderExcelOperationExt.OrderDefine orderDefine = new ThingOrderExcelOperationExt.OrderDefine();
                                                orderDefine.property_id = splitString[0];
                                                orderDefine.value = splitString[1];
                                                orderDefines.add(orderDefine);
                                            }
                                        } else {
                                            String[] splitString = data.split(":");
                                            if (splitString.length != 2) {
                                                throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                            }
                                            ThingOrderExcelOperationExt.OrderDefine orderDefine = new ThingOrderExcelOperationExt.OrderDefine();
                                            orderDefine.property_id = splitString[0];
                                            orderDefine.value = splitString[1];
                                            orderDefines.add(orderDefine);
                                        }
                                        // The parsed list is stored under property_map;
                                        // order_display itself is not put for type 2 rows that
                                        // have content.
                                        rowData.put("property_map", orderDefines);
                                    } else
                                        throw new MetaException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                                }
                                break;
                            default:
                                rowData.put(newKey, excelData.get(order));
                        }
                    }

                    // An order is identified by model_id plus order_id. A match is updated under
                    // its existing id; otherwise a new order is created.
                    RecordSet order_exists = order_rs.find(Filter.AND(Filter.equal("model_id", rowData.get("model_id")), Filter.equal("order_id", rowData.get("order_id"))), 1, 0, "");

                    if (order_exists.any()){
                        rowData.put("id",order_exists.getId());
                        order_exists.update(rowData);
                    }else {
                        order_rs.create(rowData);
                    }
                    successCount++;
                } catch (Exception e) {
                    LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                    String message = e.getMessage();
                    if(StringUtils.isBlank(message))
                        message = "未知错误";
                    errorMap.put("异常信息", message);
                    errorMap.putAll(excelData);
                    errorOrderData.add(errorMap);
                    errorCount++;
                }
            }
        }

        // Only sheets that had failures appear, keyed by the same sheet names so the error file
        // mirrors the import layout.
        LinkedHashMap<String, Object> modelErrorMap = new LinkedHashMap<>();
        if (!errorModelData.isEmpty())
            modelErrorMap.put("模型信息", errorModelData);
        if (!errorPropertyData.isEmpty())
            modelErrorMap.put("属性", errorPropertyData);
        if (!errorOrderData.isEmpty())
            modelErrorMap.put("指令", errorOrderData);

        // the sheets of the apps extending this model; their failed rows come back by sheet
        LinkedHashMap<String, Object> extensionErrors = (LinkedHashMap<String, Object>) rs.call("excelImportProcess", fileId, fileMap);
        // Keys returned by excelImportProcess are added alongside the three thing sheets; a key
        // equal to one of those sheet names would replace it.
        modelErrorMap.putAll(extensionErrors);

        // An error record is written when any thing row failed or when excelImportProcess reported
        // anything. It keeps the file name, the time, and every failed row as JSON with nulls
        // kept. The counts in the message cover only the three thing sheets.
        if (errorCount > 0 || !extensionErrors.isEmpty()) {
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_thing_model");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                put("error_data", JSON.toJSONString(modelErrorMap,SerializerFeature.WriteMapNullValue));
            }});

            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorCount);
        }
        // Empty when everything succeeded; otherwise the success and failure counts with a pointer
        // to the error file.
        return result;
    }

    /**
     * Writes the three sheets with one empty row each, whose headers match the export's, so that a
     * filled-in template imports through excelImport. Extension sheets, comments and validations
     * are added exactly as in excelExport.
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        // The nested double-brace maps are LinkedHashMaps, so both the sheet order and the column
        // order follow the put order.
        Map<String, List<Map<String,Object>>> exportDatas = new LinkedHashMap<String, List<Map<String,Object>>>(){{
            put("模型信息", new ArrayList<Map<String,Object>>(){{
                add(new LinkedHashMap<String,Object>() {{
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
                    put("是否支持自动注册物实体", "");
                    put("模型认证标识", "");
                    put("模型认证密钥", "");
                    put("离线监测周期（秒）", "");
                    put("描述", "");
                    put("创建人", "");
                }});
            }});
            put("属性", new ArrayList<Map<String,Object>>(){{
                add(new LinkedHashMap<String,Object>() {{
                    put("所属模型名称", "");
                    put("属性名称", "");
                    put("属性ID", "");
                    put("数据类型", "");
                    put("读写操作设置", "");
                    put("属性值来源", "");
                    put("线性关系", "");
                    put("触发方式设置", "");
                    put("时间窗口设置（秒）", "");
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
                }});
            }});
            put("指令", new ArrayList<Map<String,Object>>(){{
                add(new LinkedHashMap<String,Object>() {{
                    put("所属模型名称", "");
                    put("指令名称", "");
                    put("指令ID", "");
                    put("命令超时时间（秒）", "");
                    put("指令类型", "");
                    put("受控属性", "");
                    put("自定义命令参数", "");
                    put("描述", "");
                }});
            }});
        }};

        // Extra template sheets are added after the three fixed ones, using the same extension
        // call pattern as the export's getExportSheet.
        exportDatas.putAll((Map) rs.call("getSheetTemplate"));
        Map<String,Map<String,String>> commentMaps = (Map) rs.call("getCommentMap");
        Map<String,Map<String,List<Object>>> validationMaps = (Map) rs.call("getValidationMap");

        // The same writer and the same epoch-millisecond naming as the export.
        RecordSet upload_rs = rs.getMeta().get("iiot_importexportexcel");
        upload_rs.call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps,validationMaps);
    }


    /** The sheets that the apps extending this model add to the export: none of thing's own. */
    public Map getExportSheet(RecordSet rs, List<String> modelIds) {
        // Returning an empty map means putAll adds no sheets, leaving the export with only its
        // three sheets.
        return new LinkedHashMap<>();
    }

    /** The sheets that the apps extending this model add to the template. */
    public Map getSheetTemplate(RecordSet rs) {
        // Returning an empty map leaves the template with only its three fixed sheets.
        return new LinkedHashMap<>();
    }

    /** Imports the sheets of the apps extending this model; their failed rows by sheet. */
    public LinkedHashMap<String, Object> excelImportProcess(RecordSet rs, String fileId, Map<String, List<Map<String, Object>>> fileMap) {
        // An empty map reports no failed rows from extension sheets, so whether the error record
        // is written then depends on errorCount alone.
        return new LinkedHashMap<>();
    }

    /**
     * Header comments come from ThingConstant, one map per sheet, keyed by the sheet names used by
     * export and template.
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        return new HashMap<String,Map<String,String>>(){{
            put("模型信息", ThingConstant.MODEL_COMMENT_MAP);
            put("属性", ThingConstant.PROPERTY_COMMENT_MAP);
            put("指令", ThingConstant.ORDER_COMMENT_MAP);
        }};
    }

    /**
     * Drop-down choices per sheet, from ThingConstant. The listed labels must be among those the
     * import switches accept.
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        return new HashMap<String,Map<String,List<Object>>>(){{
            put("模型信息", ThingConstant.MODEL_VALIDATION_MAP);
            put("属性", ThingConstant.PROPERTY_VALIDATION_MAP);
            put("指令", ThingConstant.ORDER_VALIDATION_MAP);
        }};
    }
}
