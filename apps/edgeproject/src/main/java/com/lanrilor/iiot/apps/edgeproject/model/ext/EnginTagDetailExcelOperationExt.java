/*
 * Moves tag-detail binding records between storage and Excel sheets named Tag详情; each record says
 * which entity property a tag reads and how it is reported. The export paths search the detail
 * records, then getTagDetailExportData flattens each record into an ordered row with Chinese
 * column headers, replacing stored property ids with custom property ids. The import path reads
 * one sheet through the import/export model, and dealTagDetailImportData checks every row against
 * the tag, the edge's gateway entities, their model properties, and existing IO and tag bindings.
 * It then batch-updates records that match and creates the rest. Failed rows are gathered with
 * their messages and saved as an import error record; the template, comment and validation getters
 * share the same sheet name.
 */
package com.lanrilor.iiot.apps.edgeproject.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
import com.lanrilor.iiot.apps.edgeproject.common.ModelUtil;
import com.lanrilor.snest.engine.container.Meta;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service methods below are declared on the engintag detail model; each receives the RecordSet it
 * is called on and reaches other models through that RecordSet's Meta.
 */
@SDK.Model(name = "iiot_edgesync_engintag_detail", parent = "iiot_edgesync_engintag_detail")
public class EnginTagDetailExcelOperationExt extends Model {
    /**
     * Used for import row failures and for tracing a conflict with another tag.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EnginTagDetailExcelOperationExt.class);

    //获取Tag详情的导出数据
    @SDK.MethodService(description = "获取Tag详情数据，用于Tag导出")
    public List<Map<String, Object>> getTagDetailData(RecordSet rs, Filter filter, Map<String, String> tagIdNameMap){
        Meta meta = rs.getMeta();
        // Set before searching so that reference fields come back in the label/value form that
        // getTagDetailExportData reads, such as engintag_id's "value" entry.
        meta.setArguments(new HashMap<String, Object>() {
            {
                put("useDisplayForModel", true);
            }
        });

        // 获取到IO/Tag/Schema点位详情数据
        List<Map<String, Object>> tags = meta.get("iiot_edgesync_engintag_detail")
                .search(filter, Arrays.asList("engintag_id", "thing_entity", "thing_property", "is_report",
                        "IsValueChanged", "consumer_dead_band", "IsTimer", "cron", "time_period",
                        "IsCustome", "condition_type", "script"),
                        100000, 0, null);

        // With no matching records, one row of empty strings is returned so the exported sheet
        // still carries every header, in the same order as the import template.
        if (tags.isEmpty()) {
            return new ArrayList<Map<String, Object>>() {
                {
                    add(new LinkedHashMap<String, Object>() {
                        {
                            put("所属Tag名称", "");
                            put("实体名称", "");
                            put("实体ID", "");
                            put("属性名称", "");
                            put("属性ID", "");
                            put("是否上报", "");
                            put("是否值变化上报", "");
                            put("死区", "");
                            put("是否定时上报", "");
                            put("Cron表达式", "");
                            put("定时间隔时间（ms）", "");
                            put("是否自定义上报", "");
                            put("条件上报类型", "");
                            put("脚本", "");
                        }
                    });
                }
            };
        }
        return getTagDetailExportData(rs, tags, tagIdNameMap);
    }

    /**
     * 数据格式转换
     * @param rs
     * @param tags
     * @param tagIdNameMap
     * @return
     */
    private List<Map<String, Object>> getTagDetailExportData(RecordSet rs, List<Map<String, Object>> tags, Map<String, String> tagIdNameMap) {
        List<Map<String, Object>> result = new ArrayList<>();

        // 获取原始属性id
        List<String> propertyIds = new ArrayList<>();
        // First pass collects the raw property id of every record, whether thing_property came
        // back as a plain id string or as a label/value map, so that one lookup can resolve them
        // all.
        for (Map<String, Object> device : tags) {
            String propertyId = getPropertyId(device.get("thing_property"));
            if (propertyId != null){
                propertyIds.add(propertyId);
            }
        }

        // 获取属性ID与id之间的对应关系
        Map<String, String> idCustomPropertyMap = new HashMap<>();
        // Skipped when no record has a property, so search_original is never given an empty id
        // list.
        if (propertyIds.size() > 0) {
            // Asks for as many rows as there are ids; each returned row pairs a stored property id
            // with its custom_property_id, which is what the 属性ID column shows and what the import
            // later expects back.
            List<Map<String, String>> idCustomPropertyIdList = (List<Map<String, String>>) rs.getMeta().get("iiot_thing_property").call(
                    "search_original", Filter.in("id", propertyIds), Arrays.asList("custom_property_id"), propertyIds.size(), 0, null);
            if (idCustomPropertyIdList != null && idCustomPropertyIdList.size() > 0) {
                for (Map<String, String> item : idCustomPropertyIdList) {
                    idCustomPropertyMap.put(item.get("id"), item.get("custom_property_id"));
                }
            }
        }

        for (Map<String, Object> device : tags) {
            // A LinkedHashMap is used because insertion order fixes the column order of the
            // exported sheet; a tag id missing from tagIdNameMap leaves the tag name null.
            Map<String, Object> map = new LinkedHashMap<>();

            // 获取所属Tag
            // 原始的value为 {"label"="测试冻结","value"="101"}
            map.put("所属Tag名称", tagIdNameMap.get(((Map<String, Object>)device.get("engintag_id")).get("value")));


            // 获取实体名称
            Map<String, Object> thingEntity = (Map<String, Object>) device.get("thing_entity");
            // An absent or empty entity reference writes null into both entity columns instead of
            // leaving them out, so every row has the same keys.
            if (MapUtils.isNotEmpty(thingEntity)) {
                map.put("实体名称", thingEntity.get("label"));
                map.put("实体ID", thingEntity.get("value"));
            } else {
                map.put("实体名称", null);
                map.put("实体ID",null);
            }

            // 获取属性名称
            Map<String, Object> thingProperty = device.get("thing_property") instanceof Map ? (Map<String, Object>) device.get("thing_property") : null;
            // When thing_property is a bare id string there is no label, so the name column is
            // null.
            if (MapUtils.isNotEmpty(thingProperty)) {
                map.put("属性名称", thingProperty.get("label"));
            } else {
                map.put("属性名称", null);
            }

            // 获取属性ID
            String customPropertyId = getPropertyId(device.get("thing_property"));
            // A property id that search_original did not return maps to null; for example, an id
            // p9 missing from idCustomPropertyMap gives an empty 属性ID cell.
            if (StringUtils.isNotBlank(customPropertyId)){
                map.put("属性ID", idCustomPropertyMap.get(customPropertyId));
            } else {
                map.put("属性ID", null);
            }

            // 是否上报
            map.put("是否上报", Boolean.TRUE.equals(device.get("is_report")) ? "是" : "否");
            // 获取是否值变化上报
            if (device.get("IsValueChanged") != null && (Boolean) device.get("IsValueChanged")) {
                // Null and false both export as 否; only a stored true becomes 是, which matches the
                // 是/否 pair the import accepts.
                map.put("是否值变化上报", "是");
            } else {
                map.put("是否值变化上报", "否");
            }

            // 死区
            map.put("死区", device.get("consumer_dead_band"));

            // 是否定时上报
            if (device.get("IsTimer") != null && (Boolean) device.get("IsTimer")) {
                map.put("是否定时上报", "是");
            } else {
                map.put("是否定时上报", "否");
            }

            // Cron表达式
            map.put("Cron表达式", device.get("cron"));

            // 定时间隔时间
            map.put("定时间隔时间（ms）", device.get("time_period"));

            // 是否自定义上报
            if (device.get("IsCustome") != null && (Boolean) device.get("IsCustome")) {
                map.put("是否自定义上报", "是");
            } else {
                map.put("是否自定义上报", "否");
            }

            // 条件上报类型
            map.put("条件上报类型", device.get("condition_type"));

            // 脚本
            map.put("脚本", device.get("script"));

            result.add(map);
        }
        return result;
    }

    /**
     * Reduces a thing_property value to its id: a String is returned as is, and a non-empty map
     * gives its "value" entry as a string, or null when that entry is absent. Null, an empty map
     * or any other type gives null.
     */
    private String getPropertyId(Object thingProperty){
        if (thingProperty == null){
            return null;
        }
        if (thingProperty instanceof String){
            return thingProperty.toString();
        }
        if (thingProperty instanceof Map) {
            Map thingPropertyMap = (Map) thingProperty;
            if (MapUtils.isNotEmpty(thingPropertyMap)) {
                return MapUtils.getString(thingPropertyMap, "value");
            }
        }
        return null;
    }

    //处理Tag详情导入数据
    @SDK.MethodService(description = "处理Tag详情导入数据")
    public Map<String, Object> dealTagDetailImportData(RecordSet rs, List<Map<String, Object>> tagDetailExcelList, Map<String, Object> tagMap, String edgeId){
        // The result stays empty unless some row fails, and excelImport treats an empty map as
        // success; on failure it carries msg and error_data.
        Map<String, Object> result = new HashMap<>();
        int successCount = 0;
        int errorCount = 0;
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        // A null or empty sheet returns before any lookup, so nothing is written.
        if (tagDetailExcelList == null || tagDetailExcelList.isEmpty()) {
            return result;
        }
        ModelMeta originModel = rs.getMeta().get("iiot_edgesync_engintag_detail").getModel();
        // Property metadata of the detail model is used below to turn the remaining Chinese
        // headers into field names by matching display names.
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        RecordSet tag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");
        // The IO detail model is used only to reject properties that are already bound to an IO
        // point.
        RecordSet io_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");
        //查询边缘计算id属于哪个网关
        List<Map<String, Object>> edgeMap = rs.getMeta().get("iiot_edgesync").search(
                Filter.equal("id", edgeId),
                Arrays.asList("id", "belong_smdc"),
                1, 0, null);
        // Takes the first edge found for edgeId; belong_smdc is the gateway whose entities may be
        // bound. An unknown edgeId leaves the list empty, and get(0) then throws before any row is
        // processed and outside the per-row catch.
        String gateway = edgeMap.get(0).get("belong_smdc").toString();
        // The filter is built as gateway match and enabled, then or'd with the entity whose id is
        // the gateway itself, with up to 10000 rows.
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(
                Filter.equal("gateway",gateway).and(Filter.equal("is_enable","1"))
                        .or(Filter.equal("id",gateway)),
                Arrays.asList("id", "name"),
                10000, 0, null);
        // The map is keyed by name, but rows are checked against its values, that is, the entity
        // ids.
        Map<String,String> entityNameIdMap= new HashMap<>();
        for (Map<String, Object> entity : entities) {
            entityNameIdMap.put(entity.get("name").toString(),entity.get("id").toString());
        }
        List<Map<String, Object>> createList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        // These caches last for the whole file. entityPropertyMap maps each entity id to its
        // custom property ids, each with its original id and data type. usedEntityPropertyMap
        // records properties already bound by earlier rows of this file. tagNameIdMap caches each
        // tag name's id and class_type.
        Map<String, Map<String, Map<String,String>>> entityPropertyMap = new HashMap<>();
        Map<String,List<String>> usedEntityPropertyMap = new HashMap<>();
        Map<String, Map<String,String>> tagNameIdMap = new HashMap<>();
        // Each row is checked inside its own try, so a bad row is reported and skipped while later
        // rows are still processed.
        for (Map<String, Object> excelData : tagDetailExcelList) {
            try {
                // rowData collects values keyed by field name; tagName stays empty until the
                // 所属Tag名称 cell of this row has been handled.
                Map<String, Object> rowData = new HashMap<>();
                String tagName = "";
                for (String key : excelData.keySet()) {
                    // The name columns are for reading only; binding uses the ID columns.
                    if (Objects.equals(key, "实体名称") || Objects.equals(key, "属性名称")) {
                        // 这两项填写后不需要做入库处理
                        continue;
                    }
                    String newKey = "";
                    if (Objects.equals(key, "所属Tag名称")) {
                        if (excelData.get(key) == null) {
                            throw new AppException("所属Tag名称为空");
                        }
                        tagName = excelData.get(key).toString();

                        // tagMap comes from the caller, so a tag name not in it fails the row; for
                        // example, another tag's name fails in a single-tag import.
                        if (!tagMap.containsKey(tagName)) {
                            throw new AppException(String.format("所属Tag名称 %s 未在导入设备中", tagName));
                        }
                        // The tag is resolved by name within this edge only once; later rows with
                        // the same name reuse the cached id and class_type.
                        if (!tagNameIdMap.containsKey(tagName)){
                            List<Map<String,Object>> iotagRes = rs.getMeta().get("iiot_edgesync_engintag").search(
                                    Filter.equal("tag_name",tagName).and(Filter.equal("edge_id",edgeId)),
                                    Arrays.asList("id", "class_type"),
                                    1,0,null);
                            if (iotagRes.isEmpty()){
                                throw new AppException(String.format("所属Tag名称 %s 未找到", tagName));
                            }else {
                                Map<String,String> map = new HashMap<>();
                                map.put("id",iotagRes.get(0).get("id").toString());
                                map.put("class_type",iotagRes.get(0).get("class_type").toString());
                                tagNameIdMap.put(tagName,map);
                            }
                        }
                        // Only the id is stored on the record; class_type stays in the cache for
                        // the type check on the property column.
                        rowData.put("engintag_id",tagNameIdMap.get(tagName).get("id"));
                        continue;
                    } else if (Objects.equals(key, "属性ID")) {
                        newKey = "thing_property";
                    } else if (Objects.equals(key, "实体ID")) {
                        newKey = "thing_entity";
                    } else {
                        // Any other header is matched to the first detail-model property whose
                        // display name equals it, and that property's field name becomes the key.
                        Optional<PropertyMeta> property = properties.stream()
                                .filter(u -> u.getDisplayName().equals(key))
                                .findFirst();
                        if (property.isPresent()) {
                            newKey = property.get().getName();
                        }
                        // NOTE: 意外数据直接丢弃
                    }

                    if (newKey.isEmpty()) {
                        // 新的键为空，不需要导入
                        continue;
                    }
                    // Each field is checked and converted here; any AppException thrown is caught
                    // by the row's catch and becomes that row's error message.
                    switch (newKey) {
                        case "is_report": {
                            if (excelData.get(key) == null) {
                                throw new AppException("是否上报不能为空");
                            }
                            // The cell text must be in EdgeProjectConstant.YES_OR_NO_LIST; only 是
                            // is stored as true, so any other accepted value stores false.
                            if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                throw new AppException("是否上报只能填是或否");
                            }
                            rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                            break;
                        }
                        case "IsValueChanged": {
                            if (excelData.get(key) == null) {
                                throw new AppException("是否值变化上报不能为空");
                            }
                            if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                throw new AppException("是否值变化上报只能填是或否");
                            }
                            rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                            break;
                        }
                        case "consumer_dead_band": {
                            if (excelData.get(key) == null) {
                                // 死区默认是0
                                rowData.put(newKey,0);
                            } else {
                                try {
                                    // Parsed with Integer.parseInt, so 5 and -5 are accepted,
                                    // while 5.0 or 0.5 fail the row with the dead band message.
                                    rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
                                } catch (Exception e) {
                                    throw new AppException("死区不是int类型");
                                }
                            }
                            break;
                        }
                        case "IsTimer": {
                            if (excelData.get(key) == null) {
                                throw new AppException("是否定时上报不能为空");
                            }
                            if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                throw new AppException("是否定时上报只能填是或否");
                            }
                            rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                            break;
                        }
                        case "time_period": {
                            if (excelData.get(key) == null) {
                                // 定时间隔默认是1000
                                rowData.put(newKey,1000);
                            } else {
                                try {
                                    // The same integer rule as the dead band applies: for example,
                                    // 500 is kept, and a null cell stores 1000 instead.
                                    rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
                                } catch (Exception e) {
                                    throw new AppException("定时间隔时间不是int类型");
                                }
                            }
                            break;
                        }
                        case "IsCustome": {
                            if (excelData.get(key) == null) {
                                throw new AppException("是否条件上报不能为空");
                            }
                            if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                throw new AppException("是否条件上报只能填是或否");
                            }
                            rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                            break;
                        }
                        case "thing_entity": {
                            Object val = excelData.get(key);
                            if (val != null){
                                String entityId = val.toString();
                                // The entity id must be among the ids found for the edge's
                                // gateway; an id outside that set fails the row here.
                                if(!entityNameIdMap.containsValue(entityId)) {
                                    throw new AppException(String.format("当前设备与实体【%s】不存在关联关系，绑定失败", entityId));
                                }
                                // Properties are loaded once per entity: model-level properties
                                // first, then the entity's own. An entity property with the same
                                // custom_property_id therefore replaces the model one.
                                if (!entityPropertyMap.containsKey(entityId)) {
                                    String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
                                    Map<String,Map<String,String>> propertyIds = new HashMap<>();

                                    // 获取模型中的属性id
                                    ModelMeta modelMeta = ModelUtil.getModelById(rs.getMeta().get("iiot_thing_model"), modelId);
                                    if (modelMeta != null) {
                                        Collection<PropertyMeta> properties1 = modelMeta.getProperties();
                                        for (PropertyMeta propertyMeta : properties1) {
                                            Map<String,String> map = new HashMap<>();
                                            // The id is converted with transFinalId2OriginalId;
                                            // that converted form is used in the binding conflict
                                            // queries and saved into thing_property.
                                            map.put("id",ModelUtil.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id")));
                                            map.put("data_type",propertyMeta.getAttrAsStr("data_type"));

                                            propertyIds.put(propertyMeta.getAttrAsStr("custom_property_id"), map);
                                        }
                                    }

                                    // 获取实体的属性id
                                    ModelMeta entityMeta = ModelUtil.getModelById(rs.getMeta().get("iiot_thing_entity"), entityId);
                                    if (entityMeta != null) {
                                        Collection<PropertyMeta> properties1 = entityMeta.getProperties();
                                        for (PropertyMeta propertyMeta : properties1) {
                                            Map<String,String> map = new HashMap<>();
                                            map.put("id",ModelUtil.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id")));
                                            map.put("data_type",propertyMeta.getAttrAsStr("data_type"));

                                            propertyIds.put(propertyMeta.getAttrAsStr("custom_property_id"), map);
                                        }
                                    }

                                    entityPropertyMap.put(entityId,propertyIds);
                                }
                            }

                            // The entity cell is stored even when it is null, and a row whose
                            // entity stays null goes to the create list at the end.
                            rowData.put(newKey, excelData.get(key));
                            break;
                        }
                        case "thing_property": {
                            // This needs 实体ID to have been handled earlier in this row's key
                            // order, and tagName to be set from 所属Tag名称, because the checks below
                            // use both.
                            if (rowData.get("thing_entity") == null) {
                                throw new AppException("实体ID为空");
                            }
                            if (excelData.get(key) != null) {
                                String entity = rowData.get("thing_entity").toString();
                                Object propertyVal = excelData.get(key);
                                if (propertyVal != null) {
                                    String propertyName = propertyVal.toString();
                                    // The cell holds a custom property id, looked up in the
                                    // entity's cached map; for example, entity E1 with custom ids
                                    // temp and hum rejects pres.
                                    if (!entityPropertyMap.get(entity).containsKey(propertyName)) {
                                        throw new AppException(String.format("实体id %s 不存在属性id %s", entity, propertyName));
                                    }
                                    //判断tag和点位数据类型一致性
                                    String dataType = tagMap.get(tagName).toString();
                                    // dataType is the class_type that excelImport read by tag id;
                                    // tagType is the one found by name and edge. If they differ,
                                    // the row passes only when both are string or json in any
                                    // letter case: String against JSON passes, int against string
                                    // fails.
                                    String tagType = tagNameIdMap.get(tagName).get("class_type");
                                    if(!dataType.equals(tagType)){
                                        boolean flag = (dataType.equalsIgnoreCase("string") || dataType.equalsIgnoreCase("json")) && (tagType.equalsIgnoreCase("string") || tagType.equalsIgnoreCase("json"));
                                        if (!flag){
                                            throw new AppException(String.format("实体id %s 属性id %s 数据类型与Tag数据类型不一致", entity, propertyName));
                                        }
                                    }
                                    // 判断属性是否已经被使用过
                                    if (usedEntityPropertyMap.containsKey(entity)
                                            && usedEntityPropertyMap.get(entity).contains(propertyName)) {
                                        // If the same entity and custom property appear twice in
                                        // the file, the first row claims the pair and the second
                                        // fails here.
                                        throw new AppException(String.format("实体id %s 属性id %s 已被其他点位绑定", entity, propertyName));
                                    }
                                    // The pair is recorded before the storage checks below, so
                                    // this file cannot bind it a second time.
                                    if (!usedEntityPropertyMap.containsKey(entity)) {
                                        usedEntityPropertyMap.put(entity,new ArrayList<>());
                                    }
                                    usedEntityPropertyMap.get(entity).add(propertyName);

                                    // IO and tag detail records store the original id, so both
                                    // conflict queries use that id.
                                    String propertyId = entityPropertyMap.get(entity).get(propertyName).get("id");
                                    RecordSet io_exists = io_detail_rs.find(Filter.equal("thing_property",propertyId)
                                            .and(Filter.equal("thing_entity", entity)), 1, 0, null);
                                    // Any IO detail bound to this entity and property blocks the
                                    // row, whatever its edge.
                                    if (io_exists != null && io_exists.any()) {
                                        throw new AppException(String.format("设备id %s 属性id %s 已被其他io点位绑定", entity, propertyName));
                                    }
                                    List<Map<String, Object>> tag_exists = tag_detail_rs.search(
                                            Filter.equal("thing_property", propertyId).and(Filter.equal("thing_entity", entity).and(Filter.equal("edge_id",edgeId))),
                                            Collections.singletonList("engintag_id"), 1, 0, null);
                                    if (tag_exists != null && !tag_exists.isEmpty()) {
                                        Map<String, Object> tag_detail = tag_exists.get(0);
                                        // A tag detail on this edge with the same entity and
                                        // property is allowed only when it belongs to the same
                                        // engintag, so a file can be imported again over its own
                                        // bindings.
                                        if (!tag_detail.get("engintag_id").equals(rowData.get("engintag_id"))){
                                            LOGGER.info("####");
                                            LOGGER.info("tag_detail: {}, rowData: {}", tag_detail, rowData.get("engintag_id"));
                                            throw new AppException(String.format("实体id %s 属性id %s 已被其他tag点位绑定", entity, propertyName));
                                        }
                                    }

                                    // thing_property is saved as the original id, not the custom
                                    // id from the cell.
                                    rowData.put(newKey, propertyId);
                                }
                            } else {
                                // A null 属性ID cell fails the row; a row with a property also needs
                                // its entity, as checked above.
                                throw new AppException("属性ID为空");
                            }
                            break;
                        }
                        // Fields without a special case, such as cron, condition_type or script
                        // when their headers match, are copied unchanged.
                        default: {
                            rowData.put(newKey, excelData.get(key));
                            break;
                        }
                    }
                }

                // edge_id is set after all columns are processed, so every record is tied to the
                // importing edge.
                rowData.put("edge_id",edgeId);
                // A row with an entity looks for an existing record with the same edge, tag,
                // entity and property; a match is updated under its id, and otherwise a new record
                // is created.
                if (rowData.get("thing_entity") != null) {
                    RecordSet tag_exists = tag_detail_rs.find(
                            Filter.equal("edge_id", edgeId)
                                    .and(Filter.equal("engintag_id", rowData.get("engintag_id")))
                                    .and(Filter.equal("thing_entity", rowData.get("thing_entity")))
                                    .and(Filter.equal("thing_property", rowData.get("thing_property")
                                    )), 1, 0, "");
                    if (tag_exists != null && tag_exists.any()) {
                        rowData.put("id", tag_exists.getId());
                        updateList.add(rowData);
                    } else {
                        createList.add(rowData);
                    }
                }else{
                    // Without an entity there is nothing to match on, so the row is always
                    // created.
                    createList.add(rowData);
                }
                // A row is counted only after it has been placed in a list.
                successCount+=1;
            }catch (Exception e){
                LOGGER.error("处理IO详情导入数据异常",e);
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                // A blank message becomes 未知错误, and a message over 1000 characters is cut to its
                // first 1000, before it becomes the first column.
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                if (message.length() > 1000) {
                    message = message.substring(0,1000);
                }
                errorMap.put("异常信息",message);
                // The original cells follow the message in excelData's iteration order, so the
                // error file repeats the input with the reason added in front.
                errorMap.putAll(excelData);
                errorData.add(errorMap);
                errorCount+=1;
            }
        }

        // Writes happen once after all rows, and only for rows that passed; updates are written
        // before creates.
        if (!updateList.isEmpty()) {
            tag_detail_rs.batchUpdate(updateList);
        }
        if (!createList.isEmpty()) {
            tag_detail_rs.create(createList);
        }

        // msg and error_data are set only when some row failed; for example, 8 passing and 2
        // failing rows give a message containing 8 and 2, plus two error rows.
        if (errorCount > 0) {
            String resMsg = String.format("Tag详情共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件",successCount,errorCount);
            result.put("msg",resMsg);
            result.put("error_data",errorData);
        }
        return result;
    }

    //单一Tag设备Excel导出
    @SDK.MethodService(description = "单一Tag设备Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        Meta meta = rs.getMeta();
        // This uses the same display-form setting as getTagDetailData, so the shared row builder
        // gets label/value references.
        meta.setArguments(new HashMap<String, Object>() {
            {
                put("useDisplayForModel", true);
            }
        });

        // 获取到IO/Tag/Schema点位详情数据
        List<Map<String, Object>> tags = meta.get("iiot_edgesync_engintag_detail")
                .search(filter, Arrays.asList("engintag_id", "thing_entity", "thing_property", "is_report",
                                "IsValueChanged", "consumer_dead_band", "IsTimer", "cron", "time_period",
                                "IsCustome", "condition_type", "script"),
                        100000, 0, null);
        // When no records match, nothing is exported.
        if (tags.isEmpty()) {
            return;
        }
        //获取tag的名称
        String engintagId = ((Map<String, Object>)tags.get(0).get("engintag_id")).get("value").toString();
        // The tag id comes from the first record only, so the filter is expected to select the
        // details of a single tag, whose name then labels every row.
        List<Map<String,Object>> tagid = rs.getMeta().get("iiot_edgesync_engintag").search(
                Filter.equal("id", engintagId),
                Arrays.asList("id", "tag_name"),
                1, 0, null);
        // A one-entry map from id to name feeds the shared row builder, so rows of any other tag
        // would get a null tag name.
        List<Map<String, Object>> result = getTagDetailExportData(rs,tags, new HashMap<String, String>(){
            {
                put(engintagId,tagid.get(0).get("tag_name").toString());
            }
        });
        // The sheet name Tag详情 must match the key that excelImport reads and the keys of the
        // comment and validation maps.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("Tag详情", result);
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {
            {
                put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
            }
        };
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {
            {
                put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
            }
        };
        // The file is named with the current millisecond timestamp plus .xlsx.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    //单一Tag设备Excel导入
    @SDK.MethodService(description = "单一Tag设备Excel导入")
    public String excelImport(RecordSet rs, String fileId, String edgeId, String enginTagId) {
        // All three ids are required before any storage is touched.
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }
        if (StringUtils.isBlank(edgeId)) {
            throw new ArgumentNullException("edgeId不能为空");
        }
        if (StringUtils.isBlank(enginTagId)) {
            throw new ArgumentNullException("edginTagId不能为空");
        }
        // The attachment is looked up by key only to recover its file name for the error record.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        String result="";
        String fileName = (String) fileResult.get(0).get("name");

        // fileImport returns the sheets keyed by name; only the Tag详情 sheet is used.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);
        List<Map<String, Object>> ioExcelList = fileMap.get("Tag详情");
        if (CollectionUtils.isEmpty(ioExcelList)){
            throw new AppException("导入的Tag详情不能为空，请检查导入文件");
        }
        // 拿到tag的名称和数据类型
        List<Map<String,Object>> tagId = rs.getMeta().get("iiot_edgesync_engintag").search(
                Filter.equal("id", enginTagId),
                Arrays.asList("id", "tag_name","edge_id","class_type"),
                1, 0, null);
        // The only entry maps the target tag's name to its class_type, so every row must name this
        // tag, and the type check compares against this class_type. An unknown enginTagId gives an
        // empty search, and get(0) throws.
        Map<String,Object> tagMap = new HashMap<>();
        tagMap.put(tagId.get(0).get("tag_name").toString(),tagId.get(0).get("class_type"));
        Map<String,Object> dealResult = dealTagDetailImportData(rs,ioExcelList,tagMap ,edgeId);

        // An empty result means every row succeeded, and an empty string is returned.
        if (!dealResult.isEmpty()) {
            result = dealResult.get("msg").toString();
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("Tag详情",dealResult.get("error_data"));
            // Failed rows are stored as JSON under the sheet name; WriteMapNullValue keeps null
            // cells as keys, so their columns are kept.
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_edgesync_engintag_detail");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
            }});
        }
        return result;
    }

    //获取导入模板
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        // The template is one blank row carrying the headers in export order, the same set that
        // dealTagDetailImportData reads.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
            {
                put("Tag详情", new ArrayList<Map<String, Object>>() {{
                    add(new LinkedHashMap<String, Object>() {
                        {
                            put("所属Tag名称", "");
                            put("实体名称", "");
                            put("实体ID", "");
                            put("属性名称", "");
                            put("属性ID", "");
                            put("是否上报", "");
                            put("是否值变化上报", "");
                            put("死区", "");
                            put("是否定时上报", "");
                            put("Cron表达式", "");
                            put("定时间隔时间（ms）", "");
                            put("是否自定义上报", "");
                            put("条件上报类型", "");
                            put("脚本", "");
                        }
                    });
                }});
            }
        };
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {
            {
                put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
            }
        };
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {
            {
                put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
            }
        };
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    // 获取描述
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        // Keyed by sheet name so that callers can pair it with the Tag详情 data, as excelExport
        // does.
        return new HashMap<String, Map<String, String>>() {
            {
                put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
            }
        };
    }

    // 获取验证
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        // Uses the same sheet-name key as getCommentMap, so the two maps line up with the exported
        // sheet.
        return new HashMap<String, Map<String, List<Object>>>() {
            {
                put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
            }
        };
    }
}
