/*
 * Exports tag detail records to Excel rows with Chinese headers, and imports such rows back into
 * tag detail records. Export searches the records with display values, swaps each property record
 * id for its custom property id in one batch lookup, builds ordered row maps and passes them to
 * the iiot_importexportexcel model's exportWithStyle. Import reads an attachment through
 * fileImport, hands the "Tag详情" sheet to dealTagDetailImportData, which checks each row, maps
 * headers to field names, sorts rows into updates and creates and writes them after the loop. Rows
 * that fail are kept with their message and saved to iiot_import_error. The template, comment-map
 * and validation-map methods share the same sheet name and constants.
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
 * @Description Tag详情的导入导出
 */
@SDK.Model(name = "iiot_edgesync_engintag_detail", parent = "iiot_edgesync_engintag_detail")
public class EnginTagDetailExcelOperationExt extends Model {
    private final static Logger LOGGER = LoggerFactory.getLogger(EnginTagDetailExcelOperationExt.class);

    /**
     * Searches up to 100000 detail records matching the filter and turns them into export rows.
     * The useDisplayForModel argument is set first, because the row builder reads engintag_id,
     * thing_entity and thing_property as maps with label and value keys. tagIdNameMap must be
     * keyed by tag record id. When nothing matches, it returns an empty list and makes no lookups.
     */
    @SDK.MethodService(description = "获取Tag详情数据，用于Tag导出")
    public List<Map<String, Object>> getTagDetailData(RecordSet rs, Filter filter, Map<String, String> tagIdNameMap) {
        Meta meta = rs.getMeta();
        meta.setArguments(new HashMap<String, Object>() {{
            put("useDisplayForModel", true);
        }});
        RecordSet search = meta.get("iiot_edgesync_engintag_detail");
        // This column list must hold every field that getTagDetailExportData reads. A field left
        // out here comes back absent, and the boolean unboxing of is_report would then fail.
        List<Map<String, Object>> tags = search.search(
            filter,
            Arrays.asList("engintag_id", "thing_entity", "thing_property", "is_report", "IsValueChanged",
                "consumer_dead_band",
                "IsTimer", "cron", "time_period", "IsCustome",
                "condition_type", "script"),
            100000, 0, null);
        if (tags.isEmpty()) {
            return new ArrayList<>();
        }
        return getTagDetailExportData(rs, tags, tagIdNameMap);
    }

    /**
     * Works in two passes. The first pass collects every property record id so that a single
     * search_original call can map id to custom_property_id. The second pass builds one
     * LinkedHashMap per record. Its insertion order sets the column order, and it matches the
     * template in downLoadTemplate so a file can be edited and imported again. Boolean flags
     * become 是 or 否.
     */
    private List<Map<String, Object>> getTagDetailExportData(RecordSet rs, List<Map<String, Object>> tags, Map<String, String> tagIdNameMap) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> propertyIds = new ArrayList<>();
        for (Map<String, Object> device : tags) {
            String propertyId = getPropertyId(device.get("thing_property"));
            if (propertyId != null) {
                propertyIds.add(propertyId);
            }
        }
        Map<String, String> idCustomPropertyMap = new HashMap<>();
        // The batch lookup is skipped when no record has a property. Its page size equals the
        // number of collected ids, so one page covers them all even when ids repeat.
        if (propertyIds.size() > 0) {
            List<Map<String, String>> idCustomPropertyIdList = (List<Map<String, String>>) rs.getMeta().get("iiot_thing_property").call("search_original",
                new Object[]{Filter.in("id", propertyIds), Arrays.asList("custom_property_id"), propertyIds.size(), 0, null});
            if (idCustomPropertyIdList != null && idCustomPropertyIdList.size() > 0) {
                for (Map<String, String> item : idCustomPropertyIdList) {
                    idCustomPropertyMap.put(item.get("id"), item.get("custom_property_id"));
                }
            }
        }

        for (Map<String, Object> device : tags) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Takes the tag id from the display map's value key. An id missing from tagIdNameMap
            // gives a null cell, not an error.
            map.put("所属Tag名称", tagIdNameMap.get(((Map<String, String>) device.get("engintag_id")).get("value")));
            Map<String, Object> thingEntity = (Map<String, Object>) device.get("thing_entity");
            if (MapUtils.isNotEmpty(thingEntity)) {
                map.put("实体名称", thingEntity.get("label"));
                map.put("实体ID", thingEntity.get("value"));
            } else {
                map.put("实体名称", null);
                map.put("实体ID", null);
            }
            Map<String, Object> thingProperty = (Map<String, Object>) device.get("thing_property");
            if (MapUtils.isNotEmpty(thingProperty)) {
                map.put("属性名称", thingProperty.get("label"));
            } else {
                map.put("属性名称", null);
            }
            // Holds the property record id. idCustomPropertyMap turns it into the custom property
            // id, and that is what the 属性ID column shows and what import expects back.
            String customPropertyId = getPropertyId(device.get("thing_property"));
            if (StringUtils.isNotBlank(customPropertyId)) {
                map.put("属性ID", idCustomPropertyMap.get(customPropertyId));
            } else {
                map.put("属性ID", null);
            }
            // is_report is unboxed without a null check. The three flags below treat null as 否.
            map.put("是否上报", (boolean) device.get("is_report") ? "是" : "否");
            if (device.get("IsValueChanged") != null && (boolean) device.get("IsValueChanged")) {
                map.put("是否值变化上报", "是");
            } else {
                map.put("是否值变化上报", "否");
            }
            map.put("死区", device.get("consumer_dead_band"));
            if (device.get("IsTimer") != null && (boolean) device.get("IsTimer")) {
                map.put("是否定时上报", "是");
            } else {
                map.put("是否定时上报", "否");
            }
            map.put("Cron表达式", device.get("cron"));
            map.put("定时间隔时间（ms）", device.get("time_period"));
            if (device.get("IsCustome") != null && (boolean) device.get("IsCustome")) {
                map.put("是否自定义上报", "是");
            } else {
                map.put("是否自定义上报", "否");
            }
            map.put("条件上报类型", device.get("condition_type"));
            map.put("脚本", device.get("script"));
            result.add(map);
        }
        return result;
    }

    /**
     * Accepts either a plain id string or a display map, and returns the map's value. A null, an
     * empty map or any other type gives null.
     */
    private String getPropertyId(Object thingProperty) {
        if (thingProperty == null) {
            return null;
        }
        if (thingProperty instanceof String) {
            return thingProperty.toString();
        } else if (thingProperty instanceof Map) {
            Map<String, Object> thingPropertyMap = (Map<String, Object>) thingProperty;
            if (MapUtils.isNotEmpty(thingPropertyMap)) {
                return thingPropertyMap.get("value").toString();
            }
        }

        return null;
    }

    /**
     * Validates and stages each Excel row on its own, inside a try, so a bad row is recorded and
     * the remaining rows still go through. Three caches live across all rows: tag lookups, entity
     * property tables and properties already bound in this file. The returned map is empty when
     * the input is empty or every row passed. Otherwise it holds msg and error_data.
     */
    @SDK.MethodService(description = "处理Tag详情导入数据")
    public Map<String, Object> dealTagDetailImportData(RecordSet rs,
                                                       List<Map<String, Object>> tagDetailExcelList,
                                                       List<String> tagList,
                                                       String edgeId) {
        Map<String, Object> result = new HashMap<>();
        int successCount = 0;
        int errorCount = 0;
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        if (tagDetailExcelList == null || tagDetailExcelList.isEmpty()) {
            return result;
        }
        ModelMeta originModel = rs.getMeta().get("iiot_edgesync_engintag_detail").getModel();
        // Model properties are used to map Excel headers that are not special-cased onto field
        // names, by matching display names.
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        RecordSet tag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");
        RecordSet io_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");

        // 获取网关id
        List<Map<String, Object>> edgeMap = rs.getMeta().get("iiot_edgesync").search(Filter.equal("id", edgeId), Arrays.asList("id", "belong_smdc"), 1, 0, null);
        // Needs the edge record to exist. An empty search makes get(0) throw before any row is
        // handled, outside the per-row error capture.
        String gateway = edgeMap.get(0).get("belong_smdc").toString();
        // 获取实体名称列表
        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(
            Filter.equal("gateway", gateway).and(Filter.equal("is_enable", "1")),
            Arrays.asList("id", "name"),
            10000, 0, null);
        // Maps entity name to entity id for enabled entities on the edge's gateway, up to 10000 of
        // them. Later only the ids are checked, through containsValue.
        Map<String, String> entityNameIdMap = new HashMap<>();
        for (Map<String, Object> entity : entities) {
            entityNameIdMap.put(entity.get("name").toString(), entity.get("id").toString());
        }


        List<Map<String, Object>> createList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        // Maps entity id to a table keyed by custom_property_id, whose entries hold the property
        // record id and data_type. It is filled once per entity.
        Map<String, Map<String, Map<String, String>>> entityPropertyMap = new HashMap<>();
        // Custom property ids already bound per entity earlier in this same file. It rejects a
        // second row that binds the same property.
        Map<String, List<String>> usedEntityPropertyMap = new HashMap<>();
        // Caches tag name to tag id and class_type, so each tag is looked up at most once per
        // import.
        Map<String, Map<String, String>> tagNameIdMap = new HashMap<>();

        for (Map<String, Object> excelData : tagDetailExcelList) {
            try {
                Map<String, Object> rowData = new HashMap<>();
                String tagName = "";
                // tag_name 柱获取edge_engtag tag_id

                for (String key : excelData.keySet()) {
                    // The 属性ID branch reads the thing_entity value and tagName that were set
                    // earlier for this row. The row's key order must therefore visit 所属Tag名称 and
                    // 实体ID before 属性ID, as the template and export column order do.
                    if (Objects.equals(key, "实体名称") || Objects.equals(key, "属性名称")) {
                        // 跳过，用ID做绑定
                        continue;
                    }
                    String newKey = "";
                    // The tag name must not be null, must be in tagList and must exist on this
                    // edge. Only the resolved id goes into the row.
                    if (Objects.equals(key, "所属Tag名称")) {
                        // tag name -> id
                        if (excelData.get(key) == null) {
                            throw new AppException("所属Tag名称为空");
                        }
                        tagName = excelData.get(key).toString();
                        // When called from excelImport, tagList holds only the chosen tag's name,
                        // so rows naming any other tag fail here.
                        if (!tagList.contains(tagName)) {
                            throw new AppException(String.format("所属Tag名称 %s 未在导入设备中", tagName));
                        }
                        if (!tagNameIdMap.containsKey(tagName)) {
                            List<Map<String, Object>> iotagRes = rs.getMeta().get("iiot_edgesync_engintag").search(
                                Filter.equal("tag_name", tagName).and(Filter.equal("edge_id", edgeId)),
                                Arrays.asList("id", "class_type"),
                                1, 0, null);
                            if (iotagRes.isEmpty()) {
                                throw new AppException(String.format("所属Tag名称 %s 未找到", tagName));
                            }
                            Map<String, String> map = new HashMap<>();
                            map.put("id", iotagRes.get(0).get("id").toString());
                            map.put("class_type", iotagRes.get(0).get("class_type").toString());
                            tagNameIdMap.put(tagName, map);
                        }
                        rowData.put("engintag_id", tagNameIdMap.get(tagName).get("id"));
                        continue;
                    } else if (Objects.equals(key, "属性ID")) {
                        newKey = "thing_property";
                    } else if (Objects.equals(key, "实体ID")) {
                        newKey = "thing_entity";
                    } else {
                        // A header that matches no display name leaves newKey empty, and that
                        // column is silently ignored.
                        Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(key)).findFirst();
                        if (property.isPresent()) {
                            newKey = property.get().getName();
                        }
                    }
                    if (!newKey.isEmpty()) {
                        switch (newKey) {
                            case "thing_entity":
                                // The entity id must belong to an enabled entity on the gateway.
                                // The first time an entity appears, its thing model's properties
                                // are loaded into entityPropertyMap. A null value skips the checks
                                // but is still copied into the row.
                                Object val = excelData.get(key);
                                if (val != null) {
                                    String entityId = val.toString();
                                    if (!entityNameIdMap.containsValue(entityId)) {
                                        throw new AppException(String.format("当前设备与实体【%s】不存在关联关系，绑定失败", entityId));
                                    }
                                    if (!entityPropertyMap.containsKey(entityId)) {
                                        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", new Object[]{entityId});
                                        ModelMeta modelMeta = ModelUtil.getModelById(rs.getMeta().get("iiot_thing_model"), modelId);
                                        Map<String, Map<String, String>> propertyIds = new HashMap<>();
                                        if (modelMeta != null) {
                                            Collection<PropertyMeta> properties1 = modelMeta.getProperties();
                                            for (PropertyMeta propertyMeta : properties1) {
                                                Map<String, String> map = new HashMap<>();
                                                map.put("id", ModelUtil.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id")));
                                                map.put("data_type", propertyMeta.getAttrAsStr("data_type"));
                                                // Keyed by custom_property_id because that is what
                                                // the 属性ID column holds. The stored id is the
                                                // property record id that the detail record actually
                                                // references.
                                                propertyIds.put(propertyMeta.getAttrAsStr("custom_property_id"), map);
                                            }
                                            entityPropertyMap.put(entityId, propertyIds);
                                        }
                                    }
                                }
                                rowData.put(newKey, excelData.get(key));
                                break;
                            // Needs both the entity and the property cells. The custom property id
                            // must exist on the entity's model, and its data_type must equal the
                            // tag's class_type: a property typed int passes for a tag whose
                            // class_type is int. The property must not be bound twice in this
                            // file, nor already be bound to an IO detail or to a different tag.
                            case "thing_property":
                                if (rowData.get("thing_entity") == null) {
                                    throw new AppException("实体ID为空");
                                }
                                if (excelData.get(key) == null) {
                                    throw new AppException("属性ID为空");
                                }
                                String entity = rowData.get("thing_entity").toString();
                                Object propertyVal = excelData.get(key);
                                if (propertyVal == null) {
                                    break;
                                }
                                String propertyName = propertyVal.toString();
                                if (!entityPropertyMap.get(entity).containsKey(propertyName)) {
                                    throw new AppException(String.format("实体id %s 不存在属性id %s", entity, propertyName));
                                }
                                String propertyType = entityPropertyMap.get(entity).get(propertyName).get("data_type");
                                String tagType = tagNameIdMap.get(tagName).get("class_type");
                                if (!propertyType.equals(tagType)) {
                                    throw new AppException(String.format("实体id %s 属性id %s 数据类型与Tag数据类型不一致", entity, propertyName));
                                }
                                // Records the binding only after the type check passes, so a
                                // property rejected for type does not block a later row.
                                if (usedEntityPropertyMap.containsKey(entity)) {
                                    if (usedEntityPropertyMap.get(entity).contains(propertyName)) {
                                        throw new AppException(String.format("实体id %s 属性id %s 已被其他点位绑定", entity, propertyName));
                                    }
                                } else {
                                    usedEntityPropertyMap.put(entity, new ArrayList<>());
                                }
                                usedEntityPropertyMap.get(entity).add(propertyName);
                                // 判断同一设备的IO点或Tag点位里是否存在相同物模型下的同实体属性
                                String propertyId = entityPropertyMap.get(entity).get(propertyName).get("id");
                                // This IO check filters only on property and entity, not on edge,
                                // so a binding anywhere counts as taken.
                                RecordSet io_exists = io_detail_rs.find(
                                    Filter.equal("thing_property", propertyId)
                                        .and(Filter.equal("thing_entity", entity)),
                                    1, 0, null);
                                if (io_exists != null && io_exists.any()) {
                                    throw new AppException(String.format("设备id %s 属性id %s 已被其他io点位绑定", entity, propertyName));
                                }
                                List<Map<String, Object>> tag_exists = tag_detail_rs.search(
                                    Filter.equal("thing_property", propertyId)
                                        .and(Filter.equal("thing_entity", entity)),
                                    Collections.singletonList("engintag_id"),
                                    1, 0, null);
                                // An existing tag detail on the same tag is allowed. That row then
                                // becomes an update in the upsert below.
                                if (tag_exists != null && !tag_exists.isEmpty()) {
                                    Map<String, Object> tag_detail = tag_exists.get(0);
                                    if (!tag_detail.get("engintag_id").equals(rowData.get("engintag_id"))) {
                                        LOGGER.info("####");
                                        LOGGER.info("tag_detail: {}, rowData: {}", tag_detail, rowData.get("engintag_id"));
                                        throw new AppException(String.format("实体id %s 属性id %s 已被其他tag点位绑定", entity, propertyName));
                                    }
                                }
                                // The row stores the property record id, not the custom id read
                                // from Excel.
                                rowData.put(newKey, propertyId);
                                break;
                            // 是 becomes true and any other value in YES_OR_NO_LIST becomes false.
                            // Values outside the list are rejected.
                            case "is_report":
                                if (excelData.get(key) == null) {
                                    throw new AppException("是否上报不能为空");
                                }
                                if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                    throw new AppException("是否上报只能填是或否");
                                }
                                rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                break;
                            case "IsValueChanged":
                                if (excelData.get(key) == null) {
                                    throw new AppException("是否值变化上报不能为空");
                                }
                                if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                    throw new AppException("是否值变化上报只能填是或否");
                                }
                                rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                break;
                            // An empty cell defaults to 0. Otherwise the text must parse as an
                            // int: "5" gives 5, while "1.5" or "5 " fails the row.
                            case "consumer_dead_band":
                                if (excelData.get(key) == null) {
                                    rowData.put(newKey, 0);
                                } else {
                                    try {
                                        rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
                                    } catch (Exception e) {
                                        throw new AppException("死区不是int类型");
                                    }
                                }
                                break;
                            // An empty interval defaults to 1000 ms and must otherwise parse as an
                            // int.
                            case "time_period":
                                if (excelData.get(key) == null) {
                                    rowData.put(newKey, 1000);
                                } else {
                                    try {
                                        rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
                                    } catch (Exception e) {
                                        throw new AppException("定时间隔时间不是int类型");
                                    }
                                }
                                break;
                            case "IsTimer":
                                if (excelData.get(key) == null) {
                                    throw new AppException("是否定时上报不能为空");
                                }
                                if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                    throw new AppException("是否定时上报只能填是或否");
                                }
                                rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                break;
                            case "IsCustome":
                                if (excelData.get(key) == null) {
                                    throw new AppException("是否条件上报不能为空");
                                }
                                if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                    throw new AppException("是否条件上报只能填是或否");
                                }
                                rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                break;
                            // Other mapped fields, such as cron, condition_type and script, are
                            // copied unchanged.
                            default:
                                rowData.put(newKey, excelData.get(key));
                        }
                    }
                }
                rowData.put("edge_id", edgeId);
                // Upsert key: edge, tag, entity and property. A match gets the existing id and
                // goes to the batch update, and anything else is created. Rows with no entity are
                // always created.
                if (rowData.get("thing_entity") != null) {
                    RecordSet tag_exists = tag_detail_rs.find(Filter.equal("edge_id", edgeId)
                        .and(Filter.equal("engintag_id", rowData.get("engintag_id")))
                        .and(Filter.equal("thing_entity", rowData.get("thing_entity")))
                        .and(Filter.equal("thing_property", rowData.get("thing_property"))),
                        1, 0, "");
                    if (tag_exists != null && tag_exists.any()) {
                        rowData.put("id", tag_exists.getId());
                        updateList.add(rowData);
                    } else {
                        createList.add(rowData);
                    }
                } else {
                    createList.add(rowData);
                }
                // Counts rows staged for writing. The writes happen only after the loop.
                successCount++;
            } catch (Exception e) {
                LOGGER.error("处理IO详情导入数据异常", e);
                // 存储错误原因 <<<
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                // Messages are capped at 1000 characters.
                if (message.length() > 1000) {
                    message = message.substring(0, 1000);
                }
                errorMap.put("异常信息", message);
                // The message column comes first, followed by the row's original cells, so the
                // error file keeps the import layout.
                errorMap.putAll(excelData);
                errorData.add(errorMap);
                // 存储错误原因 >>>
                errorCount++;
            }
        }
        // Updates run before creates. An exception from either write leaves this method rather
        // than being recorded per row.
        if (!updateList.isEmpty()) {
            tag_detail_rs.batchUpdate(updateList);
        }
        if (!createList.isEmpty()) {
            tag_detail_rs.create(createList);
        }

        // Data goes into result only when some row failed. excelImport relies on an empty map
        // meaning full success.
        if (errorCount > 0) {
            String resMsg = String.format("Tag详情共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorCount);
            result.put("msg", resMsg);
            result.put("error_data", errorData);
        }
        return result;
    }

    @SDK.MethodService(description = "单一Tag设备Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        Meta meta = rs.getMeta();
        meta.setArguments(new HashMap<String, Object>() {{
            put("useDisplayForModel", true);
        }});
        RecordSet search = meta.get("iiot_edgesync_engintag_detail");
        List<Map<String, Object>> tags = search.search(
            filter, Arrays.asList("engintag_id", "thing_entity", "thing_property", "is_report", "IsValueChanged",
                "consumer_dead_band",
                "IsTimer", "cron", "time_period", "IsCustome",
                "condition_type", "script"),
            100000, 0, null);
        if (tags.isEmpty()) {
            return;
        }
        String engintagId = ((Map<String, String>) tags.get(0).get("engintag_id")).get("value").toString();
        List<Map<String, Object>> tagid = rs.getMeta().get("iiot_edgesync_engintag").search(
            Filter.equal("id", engintagId),
            Arrays.asList("id", "tag_name"),
            1, 0,
            null);
        List<Map<String, Object>> result = getTagDetailExportData(rs, tags, new HashMap<String, String>() {{
            put(engintagId, tagid.get(0).get("tag_name").toString());
        }});

        // The sheet name key must be the same in the data, comment and validation maps, so that
        // exportWithStyle can pair them.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("Tag详情", result);
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle",
            new Object[]{System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
    }

    @SDK.MethodService(description = "单一Tag设备Excel导入")
    public String excelImport(RecordSet rs, String fileId, String edgeId, String enginTagId) {
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }
        if (StringUtils.isBlank(edgeId)) {
            throw new ArgumentNullException("edgeId不能为空");
        }
        if (StringUtils.isBlank(enginTagId)) {
            throw new ArgumentNullException("edginTagId不能为空");
        }
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        String result = "";
        // 保存文件原始名称
        String fileName = (String) fileResult.get(0).get("name");
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().
            get("iiot_importexportexcel").call("fileImport", new Object[]{fileId});
        List<Map<String, Object>> ioExcelList = fileMap.get("Tag详情");
        if (CollectionUtils.isEmpty(ioExcelList)) {
            throw new AppException("导入的Tag详情不能为空，请检查导入文件");
        }
        // 获取 tag name
        List<Map<String, Object>> tagId = rs.getMeta().get("iiot_edgesync_engintag").search(
            Filter.equal("id", enginTagId),
            Arrays.asList("id", "tag_name", "edge_id"), 1, 0, null);
        List<String> tagList = new ArrayList<>();
        tagList.add(tagId.get(0).get("tag_name").toString());
        Map<String, Object> dealResult = dealTagDetailImportData(rs, ioExcelList, tagList, edgeId);
        // A non-empty result always carries msg and error_data, because dealTagDetailImportData
        // fills both together.
        if (!dealResult.isEmpty()) {
            result = dealResult.get("msg").toString();
            // 将错误数据存入数据库
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("Tag详情", dealResult.get("error_data"));
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_edgesync_engintag_detail");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                // WriteMapNullValue keeps null cells in the JSON, so every error row keeps all its
                // columns.
                put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
            }});
        }
        return result;
    }

    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {{
            put("Tag详情", new ArrayList<Map<String, Object>>() {{
                add(new LinkedHashMap<String, Object>() {{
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
                }});
            }});
        }};
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle",
            new Object[]{System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
    }

    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        return new HashMap<String, Map<String, String>>() {{
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
    }

    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        return new HashMap<String, Map<String, List<Object>>>() {{
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
    }
}
