/*
 * Adds to the iiot_thing_property model an Excel export, an Excel import, a template download and
 * a hook that refreshes sampling tag data after a tag value update. Export reads the chosen
 * property rows with search_original and turns stored codes such as data_save_mode "2" into
 * Chinese labels. It then hands one sheet named 属性, together with header comments and validation
 * lists, to iiot_importexportexcel.exportWithStyle. Import works the other way: fileImport returns
 * the sheet, and each row is mapped from header text back to field names and codes and checked by
 * checkImportRowDataExt. The row is then updated in place or batch-created, and rejected rows are
 * gathered into one iiot_import_error record. The static comment and validation maps are shared by
 * export and template download, and entity2Model caches entity-to-model lookups for every instance
 * and thread.
 */
package com.lanrilor.iiot.apps.factory.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.factory.common.DataUtil2;
import com.lanrilor.iiot.apps.factory.common.ModelUtil;
import com.lanrilor.iiot.apps.factory.common.PropertyUtil;
import com.lanrilor.iiot.apps.factory.common.datacache.SamplingTagValue;
import com.lanrilor.iiot.apps.factory.model.FactoryEntityDeploy;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name and parent are the same model, and afterUpdateTagValue reaches the parent model's version
 * of itself through rs.callSuper.
 */
@Model(name = "iiot_thing_property", parent = "iiot_thing_property", type = Model.ModelType.Buss)
public class ThingPropertyExt extends BaseModel<ThingPropertyExt> {
    private static final Logger logger = LoggerFactory.getLogger(ThingPropertyExt.class);

    /**
     * Redis channel on which excelImportExt publishes "update|<model_id>" once per import call,
     * after the rows are processed, whether or not any row succeeded.
     */
    public static final String MODEL_ASYNC_CHANNEL = "iiot:queue:data:model";
    /**
     * One value-to-meaning pair of the value_map field. Import builds these from text like
     * 1:开启/2:关闭 and stores them as a fastjson array, and export parses that array back into the
     * same value:define/value:define text, so the public fields value and define are the JSON keys
     * on both sides.
     */
    public static class NumberDefine{
        public String value;
        public String define;

        public NumberDefine(String value, String define){
            this.value=value;
            this.define = define;
        }
    }


    /**
     * Static and concurrent, so it is shared by all instances and threads. getModelId is the only
     * code here that fills it, and nothing in this class removes entries, so once an entity's
     * model id is cached it stays for the life of the class.
     */
    private static ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();

    /**
     * 属性值更新后，刷新缓存
     * @param rs
     * @param tagValueId
     * @param values
     */
    public void afterUpdateTagValue(RecordSet rs, String tagValueId, java.util.Map<String, Object> values) {
        // The parent hook runs first and outside the try, so its own exceptions still reach the
        // caller, while failures of the cache refresh below are only logged.
        rs.callSuper(ThingPropertyExt.class, "afterUpdateTagValue", tagValueId, values);
        try {
            // Only updates that carry sampling_scheme touch the sampling data. Any other field
            // change returns right after the parent hook.
            Object value = values.get("sampling_scheme");
            if(value == null) {
                return;
            }
            // The value must arrive as an Integer. It is turned into text and parsed as a Long, so
            // Integer 30 becomes "30" and then 30L. Any other type fails the cast, and that
            // exception is caught and logged below.
            Long samplingScheme = Long.parseLong(((Integer)value).intValue()+"");
            // Zero or negative schemes leave the sampling data untouched. Only a positive scheme
            // triggers the lookup and update.
            if(samplingScheme > 0) {
                // 采样标签更新，查找实例id和属性id
                RecordSet tag = rs.getMeta().get("iiot_thing_entity_tagvalue").browse(tagValueId);
                String entityId = tag.getStr("entity_id");
                String customPropertyId = tag.getStr("custom_property_id");
                SamplingTagValue.updateSamplingTagData(tagValueId, samplingScheme, entityId, customPropertyId);
            }
        }catch (Exception e) {
            // The exception is swallowed, so a failed refresh never fails the tag value update
            // that has already gone through the parent hook.
            logger.error("工厂实体-->afterUpdateTagValue失败：", e);
        }
    }

    /**
     * Excel导出功能
     *
     * @param rs
     */
    @MethodService(description = "属性Excel导出")
    public void excelExportExt(RecordSet rs, Filter filter) {
        // Loads every record matching the filter (limit 100000000, offset 0, no order) only to get
        // its ids. Those ids bound which records may be exported, whatever the page selection
        // holds.
        RecordSet rsByCustomAll = rs.find(filter, 100000000, 0, "");
        List<String> ids = Arrays.asList(rsByCustomAll.getIds());
        // With no records selected, the whole filtered set is exported. If even that set is empty,
        // a blank import template is downloaded instead and nothing else runs.
        if (!rs.any()) {
            rs = rsByCustomAll;
            if (!rs.any()) {
                this.downLoadTemplateExt(rs);
                return;
            }
        }else{
            //判断页面选中的是否存在自定义实体
            boolean hasCustomFlag = false;
            // With a selection, only selected records that also match the filter are kept.
            // Example: selected {a, b} and a filter matching {b, c} exports b alone. If no
            // selected record matches, the template is downloaded instead.
            List<String> selectIds = new ArrayList<>();
            for (RecordSet property : rs) {
                if (ids.contains(property.getId())) {
                    hasCustomFlag = true;
                    selectIds.add(property.getId());
                }
            }
            if (!hasCustomFlag) {
                this.downLoadTemplateExt(rs);
                return;
            }
            ids =  selectIds;
        }

        // Fixed column list of the export. Each row is a LinkedHashMap filled in this order, so
        // the keys of every row follow this list.
        List<String> propertyExportlist = new ArrayList<>();
        propertyExportlist.add("name");
        propertyExportlist.add("custom_property_id");
        propertyExportlist.add("data_type");
        propertyExportlist.add("read_write_conf");
        propertyExportlist.add("property_source");
        propertyExportlist.add("data_save_mode");
        propertyExportlist.add("passthrough_entity_id");
        propertyExportlist.add("passthrough_property_id");
        propertyExportlist.add("sampling_scheme");
        propertyExportlist.add("description");
        propertyExportlist.add("is_linear_relationship");
        propertyExportlist.add("length");
        propertyExportlist.add("unit");
        propertyExportlist.add("labels");
        propertyExportlist.add("sequence");
        propertyExportlist.add("trigger_mode");
        propertyExportlist.add("constant");
        propertyExportlist.add("multi_power");
        propertyExportlist.add("offset");
        propertyExportlist.add("value_map");
        propertyExportlist.add("default_value");
        propertyExportlist.add("min_value");
        propertyExportlist.add("max_value");
        propertyExportlist.add("linear_relationship_exp");
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        // The model's property metadata supplies each field's display name, and those names become
        // the keys of the row maps, that is, the sheet headers.
        ModelMeta originModel = rs.getMeta().get("iiot_thing_property").getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();


        List<Map<String, Object>> result = new ArrayList<>();
        // The switch below compares raw stored codes such as "1" or "linear", and
        // useDisplayForModel is set to false on the meta before the search that returns those
        // rows.
        rs.getMeta().addArgument("useDisplayForModel", false);

        // One query reads every field of the kept ids, so the row loop below works from memory.
        List<Map<String, Object>> propertyList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original", Filter.in("id", ids), Arrays.asList("*"), 100000000, 0, "");
        // Passthrough references hold internal property ids. They are collected so that a single
        // second query can turn them into the custom property ids shown in the sheet.
        List<String> passthroughPropertyIds = propertyList.stream().filter(u -> u.get("passthrough_property_id") != null).map(u -> (String) u.get("passthrough_property_id")).collect(Collectors.toList());
        Map<String, String> pid2CustomePeropertyId = new HashMap<>();
        if (CollectionUtils.isNotEmpty(passthroughPropertyIds)) {
            // Only custom_property_id is asked for, with id still read from each result. Example:
            // a row whose passthrough_property_id is p9 gives the entry p9 → that property's
            // custom_property_id.
            List<Map<String, Object>> propertyMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original", Filter.in("id", passthroughPropertyIds), Collections.singletonList("custom_property_id"), 100000000, 0, "");
            for (Map<String, Object> map : propertyMapList) {
                String pid = (String) map.get("id");
                String propertyId = (String) map.get("custom_property_id");
                pid2CustomePeropertyId.put(pid, propertyId);
            }
        }

        // Builds one sheet row per property. Fields named in the export list but absent from the
        // model are skipped, so the columns follow the model.
        for (Map<String, Object> property : propertyList) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String property_key : propertyExportlist) {

                //只导出模型中存在的字段
                Optional<PropertyMeta> propertyMeta_notNull = properties.stream().filter(u -> u.getName().equals(property_key)).findFirst();
                if (!propertyMeta_notNull.isPresent()) continue;

                // A field whose display name is 主键 is headed 属性ID instead, the same header text
                // the template uses.
                String displayNameMete = propertyMeta_notNull.get().getDisplayName();
                String displayName;
                if ("主键".equals(displayNameMete)) {
                    displayName = "属性ID";
                } else {
                    displayName = displayNameMete;
                }
                switch (property_key) {
                    // Each coded field below follows one pattern. A null or blank value gives an
                    // empty cell, a known code gives its label, and a code outside the listed ones
                    // adds no cell for that row.
                    case "data_save_mode":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
                        // Save modes 1 to 5 map to the five labels that excelImportExt maps back.
                        // Example: "2" exports as 周期保存, and 周期保存 imports as 2.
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
                    // Property source codes 1 to 3 map to 透传, 逻辑变量 and 常量. On import a blank cell
                    // is read back as 透传, code 1.
                    case "property_source":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
                        switch (property.get(property_key).toString()) {
                            case "1":
                                map.put(displayName, "透传");
                                break;
                            case "2":
                                map.put(displayName, "逻辑变量");
                                break;
                            case "3":
                                map.put(displayName, "常量");
                                break;
                        }
                        break;
                    // The linear relationship is stored as the words none, linear and nonlinear,
                    // not as numeric codes, so the labels are matched against those words.
                    case "is_linear_relationship":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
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
                    // Trigger modes 1 to 4 map to the four labels that excelImportExt accepts on
                    // import.
                    case "trigger_mode":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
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
                    // Read/write codes 1 to 3 map to 读写, 只读 and 只写, the same labels the import
                    // requires.
                    case "read_write_conf":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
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
                    case "passthrough_property_id":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        }
                        // Replaces the internal id with the custom property id found by the second
                        // query. This is the form the import expects, because it resolves such ids
                        // back to internal ones through the passthrough entity's model.
                        String passthroughPropertyId = MapUtils.getString(property, "passthrough_property_id", "");
                        String customPropertyId = pid2CustomePeropertyId.get(passthroughPropertyId);
                        map.put(displayName, customPropertyId);
                        break;
                    case "sequence":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        } else {
                            // MapUtils.getInteger converts the stored value to an Integer and
                            // falls back to 0 when it cannot, so the cell holds the number's text.
                            // Example: stored 5 gives "5".
                            Integer sequence = 0;
                            try {
                                sequence = MapUtils.getInteger(property, "sequence", 0);
                            } catch (Exception e) {
                                map.put(displayName, "");
                            }
                            map.put(displayName, sequence.toString());
                        }
                        break;
                    // Multiplier and offset are exported only for Integer, Long or Double rows
                    // whose relationship is "linear". Otherwise the cell is blank. Every branch
                    // ends in break, so control never falls through to offset.
                    case "multi_power":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        } else {
                            // Data types are compared by exact name. Only Integer, Long and Double
                            // pass, so a Boolean row with a multiplier still exports a blank cell.
                            String dataType = MapUtils.getString(property, "data_type", "");
                            if (dataType.equals("Integer") || dataType.equals("Long") || dataType.equals("Double")) {
                                if ("linear".equals(MapUtils.getString(property, "is_linear_relationship"))) {
                                    map.put(displayName, property.get(property_key).toString());
                                    break;
                                } else {
                                    map.put(displayName, "");
                                    break;
                                }
                            } else {
                                map.put(displayName, "");
                                break;
                            }
                        }
                    // Same rule as multi_power. Example: data_type Double, is_linear_relationship
                    // linear and offset 2.5 give "2.5", while the same row with nonlinear gives a
                    // blank cell.
                    case "offset":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        } else {
                            String dataType = MapUtils.getString(property, "data_type", "");
                            if (dataType.equals("Integer") || dataType.equals("Long") || dataType.equals("Double")) {
                                if ("linear".equals(MapUtils.getString(property, "is_linear_relationship"))) {
                                    map.put(displayName, property.get(property_key).toString());
                                    break;
                                } else {
                                    map.put(displayName, "");
                                    break;
                                }
                            } else {
                                map.put(displayName, "");
                                break;
                            }
                        }
                    // value_map holds a JSON array of NumberDefine objects, which is flattened
                    // into value:define pairs joined by "/". Example: the pairs (1, 开启) and (2,
                    // 关闭) give 1:开启/2:关闭, the exact text the import splits again. An empty array
                    // adds no cell.
                    case "value_map":
                        String json = null;
                        if (property.get(property_key) != null) {
                            json = property.get(property_key).toString();
                        }
                        if (StringUtils.isBlank(json)) {
                            map.put(displayName, "");
                        } else {
                            NumberDefine[] numberDefines = JSON.parseObject(json, NumberDefine[].class);
                            if (numberDefines.length > 0) {
                                String define_string = "";
                                for (NumberDefine numberDefine : numberDefines) {
                                    // define_string is blank only before the first pair, because
                                    // each formatted pair contains ":". So "/" is put between
                                    // pairs and never in front of the first one.
                                    if (StringUtils.isBlank(define_string)) {
                                        define_string = String.format("%s:%s", numberDefine.value, numberDefine.define);
                                    } else {
                                        define_string = define_string + "/";
                                        define_string += String.format("%s:%s", numberDefine.value, numberDefine.define);
                                    }
                                }
                                map.put(displayName, define_string);
                            }
                        }
                        break;
                    case "decimal_digits":
                        if (property.get(property_key) == null || StringUtils.isBlank(property.get(property_key).toString())) {
                            map.put(displayName, "");
                            break;
                        } else {
                            // Maps a number-format pattern to its label. Example: #.00 gives
                            // 保留2位（例如：9.99）. A pattern outside #.0 to #.0000000000 puts nothing
                            // here.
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

                            // Only Double rows keep the label. For any other data type, including
                            // a missing one (read as ""), the cell is overwritten with blank.
                            String dataType = MapUtils.getString(property, "data_type", "");
                            if (!dataType.equals("Double")) {
                                map.put(displayName, "");
                            }
                            break;
                        }
                    // All other fields are copied as text, with null becoming an empty cell.
                    default:
                        if (property.get(property_key) == null) {
                            map.put(displayName, "");
                        } else {
                            map.put(displayName, property.get(property_key).toString());
                        }
                        break;
                }
            }
            result.add(map);
        }
        // All rows go into a single sheet named 属性, the sheet name excelImportExt reads back.
        exportDatas.put("属性", result);
        //表头批注
        Map<String, Map<String, String>> commentMaps = this.getCommentMapExt(rs);
        //下拉框
        Map<String, Map<String, List<Object>>> validationMaps = this.getValidationMapExt(rs);

        // Header comments and validation lists come from the same static maps the template uses,
        // and the file is named by the current time in milliseconds.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
        return;
    }

    /**
     * Excel导入
     *
     * @param rs
     * @param fileId
     * @return 导入结果提示信息
     */
    @MethodService(description = "属性Excel导入")
    public String excelImportExt(RecordSet rs, String fileId, String model_id) {
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }
        //根据文件ID获取文件名称
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        String result = "";
        int successCount = 0;
        String fileName = (String) fileResult.get(0).get("name");

        //errorData:格式是每行数据添加一个异常信息列，后面是excel中属性的业务数据
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();

        // Takes the first iiot_thing_entity with this model id (limit 1) as the factory entity.
        // Its id selects the deployed entities that passthrough rows may reference, and no
        // matching entity stops the import.
        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("model_id", model_id), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityMapList)) {
            throw new AppException(String.format("根据模型ID：%s未找到当前工厂实体信息", model_id));
        }
        Map<String, Object> factoryEntityMap = entityMapList.get(0);
        String factoryEntityId = (String) factoryEntityMap.get("id");

        // fileImport returns rows per sheet, keyed by sheet name. Only the 属性 sheet is read, and
        // an empty or absent sheet stops the import.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);

        List<Map<String, Object>> propertyExcelList = fileMap.get("属性");
        if (CollectionUtils.isEmpty(propertyExcelList)) {
            throw new AppException("导入的物实体不能为空，请检查导入文件");
        }
        Collections.reverse(propertyExcelList);

        ModelMeta originModel = rs.getMeta().get("iiot_thing_property").getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        List<Map<String, Object>> newPropertyList = new ArrayList<>();
        // rowDataList and excelDataIndexList grow together, so entry i of one matches entry i of
        // the other. Later update or create failures use this index to report the original sheet
        // row.
        List<Map<String, Object>> rowDataList = new ArrayList<>();
        //excelDataIndexList表示rowDataList的excel索引
        List<Integer> excelDataIndexList = new ArrayList<>();

        // Hold the names and custom ids of rows that already passed checkImportRowDataExt. A row
        // is added only after it passes, so a rejected row does not block a later row with the
        // same values.
        List<String> propertyNamesByExcel = new ArrayList<>();
        List<String> customPropertyIdsByExcel = new ArrayList<>();
        for (int i = 0; i < propertyExcelList.size(); i++) {
            Map<String, Object> excelData = propertyExcelList.get(i);
            // Any exception in this block rejects the whole row with its message and moves on to
            // the next row. Rows do not depend on each other.
            try {
                Map<String, Object> rowData = new HashMap<>();
                // Each header is matched to a model field by display name, and headers with no
                // matching field are dropped from rowData.
                for (String key : excelData.keySet()) {
                    String displayName;
                    // Two headers differ from the field display names and are renamed before
                    // matching: 所属模型名称 becomes 模型, and 数值定义 becomes 为属性值添加定义.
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
                    if (property.isPresent()) {
                        String newKey = property.get().getName();
                        switch (newKey) {
                            case "passthrough_property_id":
                                // Turns the user-facing ids into the stored form by going from
                                // entity to model, then to the property with that custom id, then
                                // to its original id. A blank entity id or property id leaves the
                                // field out of rowData.
                                String passthroughEntityId = (String) excelData.get("透传实体节点ID");
                                String passthroughPropertyId = (String) excelData.get(key);
                                if (StringUtils.isNotBlank(passthroughEntityId) && StringUtils.isNotBlank(passthroughPropertyId)) {
                                    String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", passthroughEntityId);
                                    PropertyMeta propertyById = PropertyUtil.getPropertyById(rs, modelId, passthroughPropertyId);
                                    String finalId = DataUtil2.transFinalId2OriginalId((String) propertyById.getAttr("id"));
                                    rowData.put(newKey, finalId);
                                }
                                break;
                            case "read_write_conf":
                                // Required. A label other than the three known ones leaves the
                                // field out of rowData.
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
                            case "property_source":
                                if (StringUtils.isBlank((String) excelData.get(key))) {
                                    // A blank source means 透传, code 1, so a row without a source
                                    // is treated as passthrough and checked below.
                                    rowData.put(newKey, 1);
                                } else {
                                    switch ((String) excelData.get(key)) {
                                        case "透传":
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
                                // Passthrough rows need both ids. The entity must be in the
                                // factory entity's deployment set, and the property id must belong
                                // to that entity's model. Each failed check throws and rejects the
                                // row.
                                if (((Integer) rowData.get(newKey)).intValue() == 1) {//属性值来源为透传
                                    String passEntityId = (String) excelData.get("透传实体节点ID");
                                    String passPropertyId = (String) excelData.get("透传属性ID");
//                                    1.透传实体节点ID不能为空
                                    if (StringUtils.isBlank(passEntityId)) {
                                        throw new AppException("【透传属性】的【透传实体节点ID】不能为空");
                                    }
//                                    2.透传属性ID不能为空
                                    if (StringUtils.isBlank(passPropertyId)) {
                                        throw new AppException("【透传属性】的【透传属性ID】不能为空");
                                    }
//                                    3.factoryEntityId对应的自定义物实体必须部署透传实体节点ID对应的自定义物实体
                                    Set<String> deployEntityIds = FactoryEntityDeploy.deployMap.get(factoryEntityId);
                                    if (CollectionUtils.isEmpty(deployEntityIds)) {
                                        throw new AppException("部署物实体为空，请检查");
                                    }
                                    if (!deployEntityIds.contains(passEntityId)) {
                                        throw new AppException(String.format("透传实体节点ID【%s】未在部署物实体列表", passEntityId));
                                    }
//                                    4.透传属性ID 必须为透传实体节点ID对应的自定义物实体的属性
                                    String modelId = getModelId(rs, passEntityId);
                                    ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                                    // Compares against the custom_property_id attribute of each
                                    // property of that model, not against internal ids.
                                    boolean b = modelMeta.getProperties().stream().anyMatch(u -> passPropertyId.equals(u.getAttr("custom_property_id")));
                                    if (!b) {
                                        throw new AppException(String.format("透传属性ID【%s】未在实体ID【%s】的属性列表", passPropertyId, passEntityId));
                                    }

                                }
                                break;
                            case "is_linear_relationship":
                                Map<String, String> valueMap_relationship = new HashMap<>();
                                valueMap_relationship.put("无", "none");
                                valueMap_relationship.put("线性关系", "linear");
                                valueMap_relationship.put("非线性关系", "nonlinear");
                                // A missing cell defaults to none. An unknown label makes the map
                                // lookup return null, which Optional.map turns into empty, so it
                                // also gives none. Example: 线性关系 gives linear, and abc gives none.
                                Optional<String> value_relationship = Optional.ofNullable(MapUtils.getString(excelData, key));
                                rowData.put(newKey, value_relationship.map(valueMap_relationship::get).orElse("none"));
                                break;
                            case "data_save_mode":
                                // Required. The five labels map back to codes 1 to 5, and an
                                // unknown label leaves the field out.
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
                            case "trigger_mode":
                                // Required for every row, whatever the property source. The
                                // message quotes the header name and reads "触发方式设置"不能为空.
                                if (StringUtils.isBlank((String) excelData.get(key))) {
                                    throw new AppException(new StringBuilder().append("\"").append("触发方式设置").append("\"").append("不能为空").toString());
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
                            case "decimal_digits":
                                // A blank cell defaults to #.0, one decimal place. An unknown
                                // label leaves the field out.
                                String decimalDigits = (String) excelData.get(key);
                                if(StringUtils.isBlank(decimalDigits)){
                                    rowData.put(newKey, "#.0");
                                    break;
                                }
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
                                break;
                            case "value_map":
                                // Parses value:define pairs separated by "/" into a JSON array of
                                // NumberDefine. Example: 1:开启/2:关闭 gives two objects. A pair
                                // without ":" fails on split1[1] and is reported with the format
                                // hint. Extra ":" parts are dropped, so 1:a:b keeps a as the
                                // meaning.
                                String define_string = (String) excelData.get(key);
                                if (StringUtils.isBlank(define_string)) {
                                    // A blank cell is stored as it came, empty or null, with no
                                    // JSON conversion.
                                    rowData.put(newKey, define_string);
                                } else {
                                    List<NumberDefine> defineList = new ArrayList<>();
                                    try {
                                        String[] split = define_string.split("/");
                                        for (String define : split) {
                                            String[] split1 = define.split(":");
                                            NumberDefine define_obj = new NumberDefine(split1[0], split1[1]);
                                            defineList.add(define_obj);
                                        }
                                        define_string = JSON.toJSONString(defineList);
                                    }catch (Exception ex){
                                            throw new AppException("数值定义格式不正确，参考格式【1:开启/2:关闭】");
                                    }
                                    rowData.put(newKey, define_string);
                                }
                                break;
                            default:
                                // Any other mapped field keeps the raw cell value unchanged.
                                rowData.put(newKey, excelData.get(key));
                        }
                    }
                }
                // Set after the header loop, so the model_id argument replaces any value mapped
                // from a 模型 column.
                rowData.put("model_id", model_id);
                //导入校验数据不能有空行 一行数据里有一个不符合 整行数据不能成功
                this.checkImportRowDataExt(rs, rowData, propertyNamesByExcel, customPropertyIdsByExcel);
                rowDataList.add(rowData);
                excelDataIndexList.add(i);
                // checkImportRowDataExt has already read name and custom_property_id with
                // toString, so both are known to be present here.
                propertyNamesByExcel.add(rowData.get("name").toString());
                customPropertyIdsByExcel.add(rowData.get("custom_property_id").toString());
            } catch (Exception e) {
                // Error rows put 异常信息 first and then the original cells in header order. A blank
                // message becomes 未知错误, and a message longer than 1000 characters is cut to 1000,
                // the same shape addErrorMsgExt builds.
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
        if (rowDataList.size() > 0) {
            //新增集合
            List<Map<String, Object>> newDataList = new ArrayList<>();
            //新增集合对应的excel索引
            List<Integer> newDataExcelDataIndexList = new ArrayList<>();
            //更新集合
            List<Map<String, Object>> updateDataList = new ArrayList<>();
            //更新集合对应的excel索引
            List<Integer> updateDataExcelDataIndexList = new ArrayList<>();
            //避免在循环中频繁进行数据库查询，所以一次性拿到已经存在的属性列表
            List<String> customPropertyIds = rowDataList.stream().map((bean) -> bean.get("custom_property_id").toString()).collect(Collectors.toList());
            // One query finds which custom ids already exist under this model. The limit equals
            // the number of ids, which is enough because rowDataList holds no duplicate custom
            // ids.
            Filter filterProperty = Filter.equal("model_id", model_id);
            filterProperty.and(Filter.in("custom_property_id", customPropertyIds));
            List<Map<String, Object>> existPropertyList = rs.search(filterProperty, Collections.singletonList("custom_property_id"), customPropertyIds.size(), 0, null);
            if (existPropertyList == null) {
                existPropertyList = new ArrayList<>();
            }
            for (int i = 0; i < rowDataList.size(); i++) {
                Map<String, Object> rowData = rowDataList.get(i);
                int excelDataIndex = excelDataIndexList.get(i);
                // Rows are matched by custom_property_id. Existing properties are updated one at a
                // time, each with its own error handling, so one failed update does not stop the
                // rest.
                Map<String, Object> propertyExistItem = existPropertyList.stream().filter(bean -> bean.get("custom_property_id").equals(rowData.get("custom_property_id"))).findFirst().orElse(null);
                if (propertyExistItem != null) {
                    try {
                        // The update sends the whole rowData, including model_id and any fields
                        // the sheet supplied, to the existing record.
                        rs.browse(propertyExistItem.get("id").toString()).update(rowData);
                        successCount++;
                    } catch (Exception e) {
                        Map<String, Object> excelData = propertyExcelList.get(excelDataIndex);
                        this.addErrorMsgExt(errorData, excelData, e.getMessage());
                    }
                } else {
                    newDataList.add(rowData);
                    newDataExcelDataIndexList.add(excelDataIndex);
                }
            }
            if (newDataList.size() > 0) {
                try{
                    //校验通过的直接批量创建
                    rs.create(newDataList);
                    successCount += newDataList.size();
                }catch (Exception e){
                    for (int i = 0; i < newDataList.size(); i++) {
                        int excelDataIndex = newDataExcelDataIndexList.get(i);
                        Map<String, Object> excelData = propertyExcelList.get(excelDataIndex);
                        this.addErrorMsgExt(errorData, excelData, e.getMessage());

                    }
                }

            }
        }

        // 数据更新，通过redis发布消息
        String message = String.format("update|%s", model_id);
        // Published after every import that gets this far, even when no row was stored.
        rs.getMeta().get("redis_utils").call("publish", MODEL_ASYNC_CHANNEL, message);

        //导入异常文件
        if (!errorData.isEmpty()) {
            // Errors are saved under the 属性 sheet name as JSON with null values kept, so empty
            // cells still appear as keys in each error row.
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("属性", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                this.put("source", "iiot_factory_thing_property");
                this.put("import_file_name", fileName);
                this.put("import_ts", new Date());
                this.put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
            }});
            // Result text is set only when some row failed, so a fully successful import returns
            // "". Example: 8 stored and 2 rejected give 共导入成功8条，失败2条…
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        return result;
    }

    /**
     * 物实体excel导入模板下载
     *
     * @param rs
     */
    @MethodService(description = "获取导入模板")
    public void downLoadTemplateExt(RecordSet rs) {
        //key：sheet页名称， value:表单数据，一个map对应一行（第一行乃表头数据）
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {{
            //属性表
            this.put("属性", new ArrayList<Map<String, Object>>() {{
                // The single row of empty strings only carries the header names, in the template's
                // column order.
                this.add(new LinkedHashMap<String, Object>() {
                    {
                        this.put("属性名称", "");
                        this.put("属性ID", "");
                        this.put("数据类型", "");
                        this.put("读写操作设置", "");
                        this.put("属性值来源", "");
                        this.put("历史数据保存方式", "");
                        this.put("透传实体节点ID", "");
                        this.put("透传属性ID", "");
                        this.put("周期间隔（秒）", "");
                        this.put("描述", "");
                        this.put("线性关系", "");
                        this.put("数据长度", "");
                        this.put("工程单位", "");
                        this.put("标签", "");
                        this.put("排序", "");
                        this.put("触发方式设置", "");
                        this.put("常量", "");
                        this.put("倍率", "");
                        this.put("偏移值", "");
                        this.put("为属性值添加定义", "");
                        this.put("初始值", "");
                        this.put("最小值", "");
                        this.put("最大值", "");
                        this.put("表达式", "");
                    }
                });
            }});
        }};
        //每列表头的注解
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            // The inner map is the shared static map itself, not a copy, so every caller sees the
            // same header notes.
            this.put("属性", PROPERTY_COMMENT_MAP_EXT);
        }};


        //每列表头的数据验证
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            this.put("属性", PROPERTY_VALIDATION_MAP_EXT);
        }};
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
        return;
    }

    /**
     * Wraps the shared header comment map under the 属性 sheet name. The outer map is new on each
     * call, but the inner one is the static PROPERTY_COMMENT_MAP_EXT.
     */
    @MethodService(description = "获取描述信息")
    public java.util.Map getCommentMapExt(RecordSet rs) {
        return new HashMap<String, Map<String, String>>() {{
            this.put("属性", PROPERTY_COMMENT_MAP_EXT);
        }};
    }

    /**
     * Same shape as getCommentMapExt, with PROPERTY_VALIDATION_MAP_EXT as the inner map under 属性.
     */
    @MethodService(description = "获取验证信息")
    public java.util.Map getValidationMapExt(RecordSet rs) {
        //每列表头的数据验证
        return new HashMap<String, Map<String, List<Object>>>() {{
            this.put("属性", PROPERTY_VALIDATION_MAP_EXT);
        }};
    }

    /**
     * 导入属性表格时需要数据校验
     */
    private void checkImportRowDataExt(RecordSet rs, Map<String, Object> rowData, List<String> propertyNames, List<String> customPropertyIds) {
        // data_type must be non-blank and one of DATA_TYPE_LIST. Because of the String cast, a
        // cell that is not text is rejected here too.
        if (StringUtils.isBlank((String) rowData.get("data_type"))) {
            throw new AppException("【数据类型】不能为空");
        }
        if (!DATA_TYPE_LIST.contains(rowData.get("data_type"))) {
            throw new AppException("【数据类型】【" + rowData.get("data_type") + "】不合法");
        }
        if (StringUtils.isBlank((String) rowData.get("custom_property_id"))) {
            throw new AppException("【属性ID】不能为空");
        }
        List<String> numberTypes = new ArrayList<>();
        numberTypes.add("Integer");
        numberTypes.add("Long");
        numberTypes.add("Double");
        //数据类型为数值类型，才需要判断  最小值、最大值、初始值之间的逻辑关系
        if (numberTypes.contains(rowData.get("data_type"))) {
            if (rowData.get("min_value") != null && StringUtils.isNotBlank(rowData.get("min_value").toString())) {
                double minValue = Double.parseDouble(rowData.get("min_value").toString());
//                属性值来源是“常量”时，“最小值”<=“常量”≤“最大值”；
                if("3".equals(rowData.get("property_source").toString()) && (rowData.get("constant") != null && StringUtils.isNotBlank(rowData.get("constant").toString()))){

                    double constantValue = Double.parseDouble(rowData.get("constant").toString());

                    if (constantValue < minValue) {
                        throw new AppException("【常量】的值["+rowData.get("constant")+"] 不在【最小值】的值"
                                + "[" + rowData.get("min_value") + "]范围内");
                    }
                }
//                “初始值”≥“最小值”
                if (rowData.get("default_value") != null && StringUtils.isNotBlank(rowData.get("default_value").toString())) {
                    double defaultValue = Double.parseDouble(rowData.get("default_value").toString());
                    if (defaultValue < minValue) {
                        throw new AppException("【初始值】的值["+rowData.get("default_value")+"] 不在【最小值】的值"
                                + "[" + rowData.get("min_value") + "]范围内");
                    }
                }
            }
            if (rowData.get("max_value") != null && StringUtils.isNotBlank(rowData.get("max_value").toString())) {
                double maxValue = Double.parseDouble(rowData.get("max_value").toString());
//                属性值来源是“常量”时，“最小值”<=“常量”≤“最大值”；
                if("3".equals(rowData.get("property_source").toString()) && (rowData.get("constant") != null && StringUtils.isNotBlank(rowData.get("constant").toString()))){

                    double constantValue = Double.parseDouble(rowData.get("constant").toString());

                    if (constantValue > maxValue) {
                        throw new AppException("【常量】的值["+rowData.get("constant")+"] 不在【最大值】的值"
                                + "[" + rowData.get("max_value") + "]范围内");
                    }
                }
//                “初始值”≤“最大值”
                if (rowData.get("default_value") != null && StringUtils.isNotBlank(rowData.get("default_value").toString())) {
                    double defaultValue = Double.parseDouble(rowData.get("default_value").toString());
                    if (defaultValue > maxValue) {
                        throw new AppException("【初始值】的值["+rowData.get("default_value")+"] 不在【最大值】的值"
                                + "[" + rowData.get("max_value") + "]范围内");
                    }
                }
            }
        }
        // The name and custom id are checked only against rows accepted earlier in this sheet, as
        // passed in by excelImportExt.
        String name = rowData.get("name").toString();
        if(propertyNames.contains(name)){
            throw new AppException("【属性名称】的值["+name+"] 在表格里存在多条，不允许重复");
        }
        String custom_property_id = rowData.get("custom_property_id").toString();
        if(customPropertyIds.contains(custom_property_id)){
            throw new AppException("【属性ID】的值["+custom_property_id+"] 在表格里存在多条，不允许重复");
        }
//        验证必填信息
        rs.call("validate", rowData, true);

    }

    /**
     * Builds the same error row as the inline handler in excelImportExt and appends it to
     * errorData: 异常信息 first, then the original cells. A blank message becomes 未知错误, and a message
     * longer than 1000 characters is cut to 1000.
     */
    private void addErrorMsgExt(List<LinkedHashMap<String, Object>> errorData, Map<String, Object> excelData, String errorMsg) {
        LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
        if (StringUtils.isBlank(errorMsg)) {
            errorMsg = "未知错误";
        }
        if (errorMsg.length() > 1000) {
            errorMsg = errorMsg.substring(0, 1000);
        }
        errorMap.put("异常信息", errorMsg);
        errorMap.putAll(excelData);
        errorData.add(errorMap);
    }

    /**
     * The data type names the import accepts. The 数据类型 validation list below repeats the same
     * seven names for the sheet's dropdown.
     */
    public static final List<String> DATA_TYPE_LIST = Arrays.asList("String", "Integer",
            "Long", "Double", "Boolean", "DateTime", "JSON");
    /**
     * Rules for each column header, handed to exportWithStyle under the 属性 sheet name by the
     * export and the template download. That method reads the numeric entries of each list, and
     * the keys are header texts as they appear in the sheet.
     */
    public static final Map<String, List<Object>> PROPERTY_VALIDATION_MAP_EXT = new HashMap<String, List<Object>>() {{
        this.put("所属模型名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        this.put("所属实体名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        this.put("属性名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        this.put("属性ID", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        this.put("数据类型", Arrays.asList(3, new String[]{"String", "Integer",
                "Long", "Double", "Boolean", "DateTime", "JSON"}));
        this.put("读写操作设置", Arrays.asList(3, new String[]{"读写", "只读", "只写"}));
        this.put("属性值来源", Arrays.asList(3, new String[]{"透传", "逻辑变量", "常量"}));
        this.put("是否sie_online除外", Arrays.asList(3, new String[]{"是", "否"}));
        this.put("触发方式设置", Arrays.asList(3, new String[]{"模型内任一属性有工况值上报即触发",
                "参与规则的任一属性有工况上报即触发",
                "参与规则的所有属性同时有工况上报即触发"}));
        this.put("线性关系", Arrays.asList(3, new String[]{"无", "线性关系", "非线性关系"}));
        this.put("属性值小数点位数保留方式", Arrays.asList(3, new String[]{"无", "保留1位（例如：9.9）", "保留2位（例如：9.99）", "保留3位（例如：9.999）",
                "保留4位（例如：9.9999）", "保留5位（例如：9.99999）", "保留6位（例如：9.999999）",
                "保留7位（例如：9.9999999）", "保留8位（例如：9.99999999）", "保留9位（例如：9.999999999）"}));
        this.put("历史数据保存方式", Arrays.asList(3, new String[]{"上报保存", "周期保存", "变化保存", "全部保存", "不保存"}));
        this.put("周期间隔（秒）", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        this.put("标签", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
        this.put("数据长度", Arrays.asList(1, 0, 1, 999999999, "输入范围为1到999999999"));
        this.put("描述", Arrays.asList(6, 7, 500, null, "长度不能大于500"));
        this.put("排序", Arrays.asList(1, 0, 1, 999999999, null, "长度不能大于999999999"));

    }};

    /**
     * 定义表头注解的map
     */
    public static final Map<String, String> PROPERTY_COMMENT_MAP_EXT = new HashMap<String, String>() {{
        this.put("所属模型名称", "请输入模型名称，必填");
        this.put("所属实体名称", "请输入实体名称，最大长度为128位");
        this.put("属性名称", "1.最大长度为128位，支持中文、字母、数字或者“_”\n2.必填");
        this.put("属性ID", "1.最大长度128位，.支持字母、数字或者“_”\n2.必填");
        this.put("数据类型", "1.只能输入或选择选项内容\n2.必填");
        this.put("读写操作设置", "1.只能输入或选择选项内容\n2.必填");
        this.put("属性值来源", "1.只能输入或选择选项内容\n2.必填");
        this.put("是否sie_online除外", "1.当且仅当【属性值来源】选择【透传】或者【逻辑变量】时填写\n2.只能输入或选择选项内容\n3.选填");
        this.put("触发方式设置", "1.当且仅当【属性值来源】选择【透传】或者【逻辑变量】时填写\n" +
                "2.只能输入或选择选项内容\n" +
                "3.当且仅当【属性值来源】选择【常量】，【触发方式设置】只能设置“模型内任一属性有工况值上报即触发");
        this.put("线性关系", "1.只能输入或选择选项内容\n2.必填");
        this.put("表达式", "当属性值来源列选择【透传/逻辑变量】时，涉及到非线性关系\n" +
                "1.请使用groovy规则进行表达式填写\n" +
                "2.获取变量名称使用$Model的前缀");
        this.put("常量", "当属性值来源列选择【常量】时\n" +
                "1.选填\n" +
                "2.请填写对应数据类型内容");
        this.put("倍率", "1.当数据类型为数值类型时填写\n" +
                "2.只能输入数字");
        this.put("偏移值", "1.当数据类型为数值类型时填写\n" +
                "2.只能输入数字");
        this.put("为属性值添加定义", "1.当且仅当数据类型为Boolean或整型类型时填写\n" +
                "2.填写参考：\n" +
                "值1:定义1/值2:定义2/值3:定义3……\n" +
                "3.属性值处请输入true/false或整数");
        this.put("属性值小数点位数保留方式", "1.当且仅当浮点型为时填写\n" +
                "2.只能输入或选择选项内容");
        this.put("历史数据保存方式", "1.只能输入或选择选项内容\n" +
                "2.当且仅当【属性值来源】选择”常量“时，只能选择“变化保存和不保存”");
        this.put("周期间隔（秒）", "1.当且仅当前列选择【周期保存】时填写\n" +
                "2.请输入不超过10位的正整数");
        this.put("标签", "1.最大长度为128\n" +
                "2.标签之间用半角逗号“,”隔开，标签最多为20个");
        this.put("初始值", "输入属性的初始值");
        this.put("工程单位", "输入标准格式单位");
        this.put("数据长度", "1.当数据类型为字符串时填写\n" +
                "2.只能输入正整数");
        this.put("最小值", "1.当数据类型为数值类型时填写\n" +
                "2.只能输入数字");
        this.put("最大值", "1.当数据类型为数值类型时填写\n" +
                "2.只能输入数字");
        this.put("描述", "最大长度500位");
        this.put("排序", "只能输入数字");
        this.put("透传实体节点ID", "1.当属性值来源为透传时必填\n" +
                "2.填写已部署物实体的实体ID");
        this.put("透传属性ID", "1.当属性值来源为透传时必填\n" +
                "2.填写已部署物实体关联的属性ID");
    }};

    /**
     * Returns the cached model id when present. Otherwise it asks iiot_thing_entity.getModelId and
     * caches the answer. A blank answer throws and is not cached, so a later call asks again.
     */
    public String getModelId(RecordSet rs, String entityId) {
        if (entity2Model.containsKey(entityId)) {
            return entity2Model.get(entityId);
        }

        RecordSet iiotThingEntity = rs.getMeta().get("iiot_thing_entity");
        String modelId = (String) iiotThingEntity.call("getModelId", entityId);
        if (StringUtils.isBlank(modelId)) {
            throw new AppException(String.format("工厂实体-->根据实体ID【%s】未获取到模型ID", entityId));
        }
        entity2Model.put(entityId, modelId);
        return modelId;
    }
}
