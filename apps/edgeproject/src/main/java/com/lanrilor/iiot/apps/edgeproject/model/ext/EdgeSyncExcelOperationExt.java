/*
 * Moves an edge project's configuration between a four-sheet spreadsheet and four record types: IO
 * devices, IO details, engineering Tags and Tag details, each tied to the project through edge_id.
 * Export picks one project by the caller's filter, turns its records into rows keyed by the
 * Chinese column headers, and hands them to the iiot_importexportexcel model's exportWithStyle
 * together with per-sheet cell comments and dropdown validations from EdgeProjectConstant. Import
 * does the reverse: it parses an uploaded attachment through fileImport, maps headers back to
 * property names by display name, validates and converts each row, and upserts sheet by sheet
 * while collecting failed rows into one iiot_import_error record. The detail sheets look up their
 * parent IO or Tag by name in the database, so the IO sheet is written before IO详情 and Tag before
 * Tag详情. The template download and the two getters reuse the same sheet names and constant maps.
 */
package com.lanrilor.iiot.apps.edgeproject.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
import com.lanrilor.iiot.apps.edgeproject.common.ModelUtil;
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
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attaches the service methods below to the iiot_edgesync model, since name and parent both name
 * it; each method reaches the related models through rs.getMeta().get(name).
 */
@SDK.Model(name = "iiot_edgesync", parent = "iiot_edgesync")
public class EdgeSyncExcelOperationExt extends Model {

    /**
     * Written to only by the IO详情 row error handler; the other sheets record their errors without
     * logging.
     */
    private static final Logger logger = LoggerFactory.getLogger(EdgeSyncExcelOperationExt.class);

    /**
     * Builds the export for a single project. Rows for the IO and Tag sheets come from direct
     * searches. Rows for the two detail sheets come from the detail models' own getIODetailData
     * and getTagDetailData calls, which receive the id-to-name maps gathered while building the
     * parent sheets. Nothing is returned; the file comes from the exportWithStyle call at the end.
     */
    @SDK.MethodService(description = "工程协同Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // Sheet里面数据, Map的顺序就是excel 中sheet的顺序
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        // Only the id is requested and only the first record matching the filter is used, so a
        // filter matching several projects exports just one of them; no match ends the export with
        // an AppException.
        List<Map<String, Object>> edgeMapList = rs.search(filter, Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isEmpty(edgeMapList)) {
            throw new AppException("没有找到相关工程信息");
        }
        // 获取工程id
        Map<String, Object> edgeMap = edgeMapList.get(0);
        // Every later query is scoped with this edge_id filter, so the sheets hold only this
        // project's records.
        String edgeId = (String) edgeMap.get("id");
        Filter edgeFilter = Filter.equal("edge_id", edgeId);

        // IO sheet数据
        Map<String, String> deviceIdNameMap = new HashMap<>();
        // 为了得到实体名称
        List<Map<String, Object>> devices = rs.getMeta().get("iiot_edgesync_iotag").search(edgeFilter,
                Arrays.asList("device_name", "thing_entity", "thing_entity_id"), 10000, 0, null);
        // With no devices the IO sheet key is never added and deviceIdNameMap stays empty, so the
        // IO详情 call below gets an in-filter over an empty key set.
        if (CollectionUtils.isNotEmpty(devices)) {
            // 自定义属性
            Map<String, String> property_list = new LinkedHashMap<>();
            property_list.put("device_name", "设备名称");
            property_list.put("thing_entity", "实体名称");
            property_list.put("thing_entity_id", "实体ID");

            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> device : devices) {
                // The id is read even though it is not in the requested field list. Both the id
                // and device_name go through toString, so every device row needs non-null values
                // for the export to finish. The id-to-name map lets the detail call label each
                // detail row with its device.
                deviceIdNameMap.put(device.get("id").toString(), device.get("device_name").toString());
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("设备名称", device.get("device_name"));
                // thing_entity comes back as a map, and its name fills the 实体名称 column. A null or
                // empty map gives an empty cell rather than a missing key, so every IO row has the
                // same three columns in the same order.
                Map<String, Object> thingEntity = (Map<String, Object>) device.get("thing_entity");
                if (MapUtils.isNotEmpty(thingEntity)) {
                    map.put("实体名称", thingEntity.get("name"));
                } else {
                    map.put("实体名称", "");
                }
                // The raw thing_entity_id is exported under 实体ID, the header the import maps back
                // onto thing_entity.
                map.put("实体ID", device.get("thing_entity_id"));
                result.add(map);
            }
            exportDatas.put("IO", result);
        }

        // IO详情sheet数据
        List<Map<String, Object>> detailList = (List<Map<String, Object>>) rs.getMeta().get("iiot_edgesync_iotag_detail")
                .call("getIODetailData", Filter.in("iotag_id", deviceIdNameMap.keySet()), deviceIdNameMap);
        // Added unconditionally, so the IO详情 sheet is present even when the IO sheet is not; it
        // holds whatever getIODetailData returns.
        exportDatas.put("IO详情", detailList);


        // Tag sheet 数据
        Map<String, String> tagIdNameMap = new HashMap<>();
        // 只有返回中文
        rs.getMeta().addArgument("useDisplayForModel", true);
        // The useDisplayForModel argument was added to the meta just before this search, so the IO
        // queries above ran without it.
        List<Map<String, Object>> tags = rs.getMeta().get("iiot_edgesync_engintag").search(edgeFilter,
                Arrays.asList("tag_name", "desc", "entity_names"), 10000, 0, null);
        if (CollectionUtils.isNotEmpty(tags)) {
            Map<String, String> property_list = new LinkedHashMap<>();
            property_list.put("tag_name", "Tag名称");
            property_list.put("desc", "描述");
            property_list.put("entity_names", "实体名称");

            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> tag : tags) {
                // Same requirement as the device loop: id and tag_name must be non-null for
                // toString. The map tells getTagDetailData which engintag ids belong to the
                // project and what their names are.
                tagIdNameMap.put(tag.get("id").toString(), tag.get("tag_name").toString());
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("Tag名称", tag.get("tag_name"));
                map.put("描述", tag.get("desc"));
                // entity_names is exported for reading; the Tag import drops the 实体名称 column.
                map.put("实体名称", tag.get("entity_names"));
                result.add(map);
            }
            // Insertion order of exportDatas fixes sheet order, so with both parent lists
            // non-empty the sheets are IO, IO详情, Tag, Tag详情.
            exportDatas.put("Tag", result);
        }

        // Tag详情sheet数据
        List<Map<String, Object>> detailList1 = (List<Map<String, Object>>) rs.getMeta().get("iiot_edgesync_engintag_detail")
                .call("getTagDetailData", Filter.in("engintag_id", tagIdNameMap.keySet()), tagIdNameMap);
        // Like IO详情, this sheet is always added; the in-filter over tagIdNameMap keys is empty
        // when the project has no Tags.
        exportDatas.put("Tag详情", detailList1);

        // 批注map
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            // Uses the same four sheet names as exportDatas. The map is built by double-brace
            // initialisation, an anonymous HashMap subclass filled in its instance initialiser.
            put("IO", EdgeProjectConstant.IO_COMMENT_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_COMMENT_MAP);
            put("Tag", EdgeProjectConstant.TAG_COMMENT_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};

        // 验证、下拉框信息
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            // Dropdown and validation settings per sheet, built the same way and keyed by the same
            // sheet names; downLoadTemplate and getValidationMap build an identical map.
            put("IO", EdgeProjectConstant.IO_VALIDATION_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_VALIDATION_MAP);
            put("Tag", EdgeProjectConstant.TAG_VALIDATION_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};

        // The file name is the current epoch milliseconds followed by .xlsx, a digits-only name
        // such as 1234567890123.xlsx.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle",
                System.currentTimeMillis() + ".xlsx",
                exportDatas, commentMaps, validationMaps);
    }

    /**
     * Reads the four sheets of an uploaded workbook into the project that belongs to smdcId,
     * creating that project when none exists. Each sheet is reversed and each row is validated and
     * converted inside its own try block. Good rows are queued for batchUpdate or create once the
     * sheet's loop ends, and a bad row only adds an error entry. The returned string is a summary
     * when any row failed and keeps its initial value otherwise.
     */
    @SDK.MethodService(description = "工程协同Excel导入")
    public String excelImport(RecordSet rs, String fileId, String smdcId) {

        // Both ids are required before any lookup or write happens.
        if (StringUtils.isBlank(fileId)) {
            throw new AppException("文件ID不能为空");
        }
        if (StringUtils.isBlank(smdcId)) {
            throw new AppException("SMDC不能为空");
        }
        String edgeId;
        // A project is found by belong_smdc and the first match is used. If none exists, a new
        // iiot_edgesync record is created with only belong_smdc, so an import for a fresh smdc
        // still has an edge_id to attach rows to.
        List<Map<String, Object>> edgeMapList = rs.getMeta().get("iiot_edgesync").search(
                Filter.equal("belong_smdc", smdcId), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isEmpty(edgeMapList)) {
            RecordSet edge_rs = rs.getMeta().get("iiot_edgesync");
            // create returns the new record, and its id becomes the edgeId stamped on every
            // imported row.
            edgeId = edge_rs.create(Collections.singletonMap("belong_smdc", smdcId)).getId();
        } else {
            edgeId = edgeMapList.get(0).get("id").toString();
        }

        // Only the attachment's name is read, for the error record. A missing attachment stops the
        // import before the file is parsed, though a project created above stays.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment")
                .search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：".concat(fileId));
        }
        String result = "";
        // successCount and errorCount are shared by all four sheets, so the final summary totals
        // rows across the whole workbook; rows skipped with continue add to neither.
        int successCount = 0;
        int errorCount = 0;
        String fileName = (String) fileResult.get(0).get("name");

        // 读取导入文件
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta()
                .get("iiot_importexportexcel").call("fileImport", fileId);

        //标记：每个index对应excel里所有的sheet内容
        LinkedHashMap<String, Object> errorMapSheet = new LinkedHashMap<>();

        // IO数据
        List<Map<String, Object>> ioExcelList = fileMap.get("IO");
        // 用于标记每个sheet内容
        List<LinkedHashMap<String, Object>> ioErrorData = new LinkedList<>();
        // fileMap is keyed by sheet name, and a missing or empty IO sheet skips the whole block.
        // The list is reversed in place, so rows are handled from the last sheet row to the first.
        if (CollectionUtils.isNotEmpty(ioExcelList)) {
            //倒序
            Collections.reverse(ioExcelList);
            // The iotag model's properties turn header text into property names by exact match on
            // getDisplayName.
            ModelMeta originModel = rs.getMeta().get("iiot_edgesync_iotag").getModel();
            Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
            RecordSet iotag_rs = rs.getMeta().get("iiot_edgesync_iotag");
            // Rows are split by whether a matching record already exists, then written in two
            // batches after the loop.
            List<Map<String, Object>> createList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            for (Map<String, Object> excelData : ioExcelList) {
                try {
                    // IO表信息
                    Map<String, Object> rowData = new HashMap<>();
                    for (String key : excelData.keySet()) {
                        // 实体名称 is an export-only column and is dropped on import; the entity comes
                        // from 实体ID instead.
                        if (Objects.equals(key, "实体名称")) {
                            continue;
                        }
                        String newKey = "";
                        // 实体ID is written straight into thing_entity. Every other header must
                        // equal a property display name; headers that match nothing leave newKey
                        // empty and are ignored.
                        if (Objects.equals(key, "实体ID")) {
                            newKey = "thing_entity";
                        } else {
                            Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(key)).findFirst();
                            if (property.isPresent()) {
                                newKey = property.get().getName();
                            }
                        }
                        if (!newKey.isEmpty()) {
                            // 数据格式校验
                            if (newKey.equals("device_name")) {
                                Object val = excelData.get(key);
                                // device_name must be present and start with IO.: for example,
                                // IO.pump1 passes, while pump1 or an empty cell raises an
                                // AppException that fails only this row.
                                if (val == null || !val.toString().startsWith("IO.")) {
                                    throw new AppException(String.format("设备名称 %s 为空或者不合法", val));
                                }
                            } else if (newKey.equals("thing_entity")) {
                                // 校验实体id是否存在
                                Object val = excelData.get(key);
                                // An empty entity cell is accepted and stored as null; a filled
                                // one must match an iiot_thing_entity id, checked with one find
                                // per row.
                                if (val != null) {
                                    String entityId = val.toString();
                                    RecordSet thing_exists = rs.getMeta().get("iiot_thing_entity").find(
                                            Filter.equal("id", entityId), 1, 0, null);
                                    if (thing_exists == null || !thing_exists.any()) {
                                        throw new AppException(String.format("实体id %s 不存在", val));
                                    }
                                }
                            }
                            rowData.put(newKey, excelData.get(key));
                        }
                    }
                    // Project scoping is stamped on every row. The match below uses device_name
                    // plus edge_id, so a device name already in this project is updated rather
                    // than created again.
                    rowData.put("edge_id", edgeId);
                    RecordSet io_exists = iotag_rs.find(Filter.equal("device_name", rowData.get("device_name")).and(
                                    Filter.equal("edge_id", edgeId)),
                            1, 0, "");
                    if (io_exists != null && io_exists.any()) {
                        // Carrying the found record's id is what lets batchUpdate target that
                        // record.
                        rowData.put("id", io_exists.getId());
                        updateList.add(rowData);
                    } else {
                        createList.add(rowData);
                    }
                    // A row counts as a success when it is queued, before the batch write runs.
                    successCount++;
                } catch (Exception e) {
                    // The error entry keeps the original cells so the failed row can be shown
                    // again, with the message placed first in the LinkedHashMap.
                    LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                    String message = e.getMessage();
                    if (StringUtils.isBlank(message)) {
                        message = "未知错误";
                    }
                    // 避免数据太长超出范围
                    if (message.length() > 1000) {
                        message = message.substring(0, 1000);
                    }
                    errorMap.put("异常信息", message);
                    errorMap.putAll(excelData);
                    ioErrorData.add(errorMap);
                    errorCount++;
                }
            }
            // Writes happen once per sheet after every row is checked, updates before creates. An
            // exception from batchUpdate or create is outside the row try blocks and leaves
            // excelImport, skipping the later sheets and the error record.
            if (!updateList.isEmpty()) {
                iotag_rs.batchUpdate(updateList);
            }
            if (!createList.isEmpty()) {
                iotag_rs.create(createList);
            }
        }

        // The IO key enters errorMapSheet only when at least one IO row failed, so the stored
        // error data lists just the sheets with failures.
        if (ioErrorData.size() > 0) {
            errorMapSheet.put("IO", ioErrorData);
        }

        // IO 详情数据
        List<LinkedHashMap<String, Object>> ioDetailErrorData = new LinkedList<>();
        // Runs after the IO writes above. Each detail row finds its parent iotag by device_name in
        // the database, and that includes devices created from the IO sheet of this same file.
        List<Map<String, Object>> ioDetailExcelList = fileMap.get("IO详情");
        if (CollectionUtils.isNotEmpty(ioDetailExcelList)) {
            //倒序
            Collections.reverse(ioDetailExcelList);
            ModelMeta originModel = rs.getMeta().get("iiot_edgesync_iotag_detail").getModel();
            Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
            RecordSet iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");
            List<Map<String, Object>> createList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            // device_name对应的实体id
            Map<String, String> deviceNameToEntityIdMap = new HashMap<>();
            // device_name对应的 iotag_id
            Map<String, String> deviceNameToIoTagIdMap = new HashMap<>();
            // Maps each entity:property pair to the iotag name that claimed it. It lives for the
            // whole sheet, so the one-tag-per-property rule holds across different devices that
            // share an entity.
            Map<String, String> customPropertyIdTagMap = new HashMap<>();
            for (Map<String, Object> excelData : ioDetailExcelList) {
                try {
                    // Rows without a 所属设备名称 key are skipped without counting as success or error.
                    if (!excelData.containsKey("所属设备名称")) {
                        continue;
                    }

                    // IO表信息
                    Map<String, Object> rowData = new HashMap<>();

                    // 校验所属设备名称是否存在，并获取到对应对应的iotag实体id
                    String deviceName = (String) excelData.get("所属设备名称");
                    String thing_entity_id;
                    String iotagId = "";
                    // The device lookup is cached per device name. A hit stores the entity and
                    // iotag ids; an unknown device, or one without an entity, caches an empty
                    // entity id, and every later row for that name is skipped by the isBlank check
                    // without a query.
                    if (!deviceNameToEntityIdMap.containsKey(deviceName)) {
                        List<Map<String, Object>> deviceResult = rs.getMeta().get("iiot_edgesync_iotag").search(
                                Filter.AND(
                                        Filter.equal("edge_id", edgeId),
                                        Filter.equal("device_name", deviceName)),
                                Collections.singletonList("thing_entity"),
                                1, 0, "");
                        // An unknown device skips the row silently. Only the entity map is filled
                        // here, which is enough because later rows stop at the blank entity id
                        // before reading the iotag map.
                        if (CollectionUtils.isEmpty(deviceResult)) {
                            deviceNameToEntityIdMap.put(deviceName, "");
                            continue;
                        } else {
                            Map<String, Object> map = deviceResult.get(0);
                            // A device with no entity is cached with empty entity and iotag ids,
                            // and its detail rows are skipped.
                            if (map.get("thing_entity") == null) {
                                deviceNameToEntityIdMap.put(deviceName, "");
                                deviceNameToIoTagIdMap.put(deviceName, "");
                                continue;
                            } else {
                                // id is read although only thing_entity was requested; the string
                                // form of thing_entity is what the entity lookups below receive.
                                thing_entity_id = map.get("thing_entity").toString();
                                iotagId = map.get("id").toString();
                                deviceNameToEntityIdMap.put(deviceName, thing_entity_id);
                                deviceNameToIoTagIdMap.put(deviceName, iotagId);
                            }
                        }
                    } else {
                        thing_entity_id = deviceNameToEntityIdMap.get(deviceName);
                        if (StringUtils.isBlank(thing_entity_id)) {
                            continue;
                        } else {
                            // Reached only for a cached device with a non-blank entity id, which
                            // is exactly the case where the iotag id was stored as well.
                            iotagId = deviceNameToIoTagIdMap.get(deviceName);
                        }
                    }

                    // 校验实体id、属性存在，并顺便转换为属性真实id
                    String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", thing_entity_id);
                    // The entity's model is resolved on every row, even for cached devices.
                    // Without a model the property map stays empty, so any filled 属性ID then fails
                    // the check below.
                    ModelMeta modelMeta = ModelUtil.getModelById(rs.getMeta().get("iiot_thing_model"), modelId);
                    Map<String, String> entityPropertyMap = new HashMap<>();
                    Map<String, String> entityPropertyDataTypeMap = new HashMap<>();
                    if (modelMeta != null) {
                        Collection<PropertyMeta> properties1 = modelMeta.getProperties();
                        for (PropertyMeta propertyMeta : properties1) {
                            // Keys are the custom_property_id values users type in 属性ID; values
                            // are the model property ids converted by transFinalId2OriginalId, and
                            // those are what get stored in thing_property.
                            entityPropertyMap.put(propertyMeta.getAttrAsStr("custom_property_id"),
                                    ModelUtil.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id")));
                            entityPropertyDataTypeMap.put(
                                    propertyMeta.getAttrAsStr("custom_property_id"),
                                    propertyMeta.getAttrAsStr("data_type"));
                        }
                    }

                    // Keeps the id as typed in the sheet, for the duplicate-binding key, while
                    // rowData gets the converted id.
                    String customPropertyId = "";

                    for (String key : excelData.keySet()) {
                        // 所属设备名称 was already used to find the parent and 属性名称 is display only, so
                        // neither becomes a field.
                        if (Objects.equals(key, "所属设备名称") || Objects.equals(key, "属性名称")) {
                            continue;
                        }
                        String newKey = "";
                        // Two headers are mapped by hand, 属性ID to thing_property and IOTag数据类型 to
                        // class_type; the rest are matched against the iotag_detail properties'
                        // display names.
                        if (Objects.equals(key, "属性ID")) {
                            newKey = "thing_property";
                        } else if (Objects.equals(key, "IOTag数据类型")) {
                            newKey = "class_type";
                        } else {
                            Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(key)).findFirst();
                            if (property.isPresent()) {
                                newKey = property.get().getName();
                            }
                        }
                        if (!newKey.isEmpty()) {
                            // 数据格式校验
                            if (newKey.equals("iotag_name")) {
                                Object val = excelData.get(key);
                                // iotag_name follows the same prefix rule as device_name: it must
                                // start with IO.
                                if (val == null || !val.toString().startsWith("IO.")) {
                                    throw new AppException(String.format("iotag名称 %s 为空或者不合法", val));
                                }
                            } else if (newKey.equals("class_type")) {
                                Object val = excelData.get(key);
                                // class_type is stored as the text in the cell, with no
                                // conversion; only a null cell is rejected here.
                                if (val == null) {
                                    throw new AppException("数据类型不能为空");
                                }
                                // 直接存的中文
                            } else if (newKey.equals("thing_property")) {
                                // 校验属性id是否存在
                                Object val = excelData.get(key);
                                if (val != null) {
                                    String propertyId = val.toString();
                                    // The typed property id must belong to the entity's model. For
                                    // example, with a model map holding only temp, a 属性ID of speed
                                    // fails the row, and the message names the entity id.
                                    if (!entityPropertyMap.containsKey(propertyId)) {
                                        throw new AppException(String.format("实体id %s 不存在不存在属性id %s", thing_entity_id, propertyId));
                                    }
                                    customPropertyId = propertyId;
                                    // 转换属性真实id
                                    rowData.put(newKey, entityPropertyMap.get(propertyId));
                                    // continue moves to the next column and skips the generic put
                                    // below, so the raw cell does not replace the converted id. An
                                    // empty 属性ID instead falls through and stores null.
                                    continue;
                                }
                            } else if (newKey.equals("is_report")) {
                                // 转换布尔值
                                Object val = excelData.get(key);
                                if (val == null) {
                                    throw new AppException("是否上报不能为空");
                                }
                                // The cell text must be one of EdgeProjectConstant.YES_OR_NO_LIST.
                                // The stored value is true only when the text equals 是, so any
                                // other listed value becomes false.
                                if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                    throw new AppException("是否上报只能填是或否");
                                }
                                rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                continue;
                            } else if (newKey.equals("IsValueChanged")) {
                                // 转换布尔值
                                Object val = excelData.get(key);
                                if (val == null) {
                                    throw new AppException("是否值变化上报不能为空");
                                }
                                if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                    throw new AppException("是否值变化上报只能填是或否");
                                }
                                rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                continue;
                            } else if (newKey.equals("consumer_dead_band")) {
                                // 校验int类型
                                Object val = excelData.get(key);
                                // An empty 死区 cell defaults to 0. A filled one must parse as an
                                // int, so 5 stores 5 while abc or 1.5 fails the row with
                                // 死区不是int类型.
                                if (val == null) {
                                    // 填默认值
                                    rowData.put(newKey, 0);
                                    continue;
                                } else {
                                    try {
                                        rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
                                        continue;
                                    } catch (Exception e) {
                                        throw new AppException("死区不是int类型");
                                    }
                                }
                            } else if (newKey.equals("time_period")) {
                                // 校验int类型
                                Object val = excelData.get(key);
                                // time_period defaults to 1000 when empty; otherwise it needs the
                                // same integer parse as the dead band.
                                if (val == null) {
                                    // 填默认值
                                    rowData.put(newKey, 1000);
                                    continue;
                                } else {
                                    try {
                                        rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
                                        continue;
                                    } catch (Exception e) {
                                        throw new AppException("定时间隔时间不是int类型");
                                    }
                                }
                            } else if (newKey.equals("IsTimer")) {
                                // 转换布尔值
                                Object val = excelData.get(key);
                                // IsTimer and IsCustome follow the same yes/no rule as is_report,
                                // each with its own error text.
                                if (val == null) {
                                    throw new AppException("是否定时上报不能为空");
                                }
                                if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                    throw new AppException("是否定时上报只能填是或否");
                                }
                                rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                continue;
                            } else if (newKey.equals("IsCustome")) {
                                // 转换布尔值
                                Object val = excelData.get(key);
                                if (val == null) {
                                    throw new AppException("是否条件上报不能为空");
                                }
                                if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                    throw new AppException("是否条件上报只能填是或否");
                                }
                                rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                continue;
                            }

                            rowData.put(newKey, excelData.get(key));
                        }
                    }

                    // Checked again on the assembled row because the per-column check only runs
                    // when an IOTag数据类型 column exists. This check also catches a sheet without
                    // that column, and a blank cell.
                    Object val = rowData.get("class_type");
                    if (val == null || StringUtils.isBlank(val.toString())) {
                        throw new AppException("【IoTag数据类型】不能为空");
                    }
                    String tagName = MapUtils.getString(rowData, "iotag_name");
                    //1.自定义属性ID与IoTag名称不为空才进行唯一校验
                    //2.同一个属性只能绑定1个iotag
                    if (StringUtils.isNotBlank(customPropertyId) && StringUtils.isNotBlank(tagName)) {
                        // The key pairs the entity with the typed property id, e.g. e1:temp.
                        // Because the sheet was reversed, the lowest row in the sheet claims a
                        // pair first. Any row above it binding the same pair fails, naming the
                        // iotag already bound, even if its iotag name is the same. Rows without a
                        // property id or iotag name are not checked.
                        String bindKey = thing_entity_id + ":" + customPropertyId;
                        if (customPropertyIdTagMap.containsKey(bindKey)) {
                            throw new AppException("属性" + customPropertyId + "已绑定IoTag:" +
                                    customPropertyIdTagMap.get(bindKey) + ",请勿重复绑定");
                        }
                        customPropertyIdTagMap.put(bindKey, tagName);
                    }

                    // iotag_id comes from the device lookup, and the existing-record match uses
                    // iotag_name within that iotag, so the same iotag name under two devices
                    // yields two records.
                    rowData.put("iotag_id", iotagId);
                    rowData.put("edge_id", edgeId);
                    RecordSet io_exists = iotag_detail_rs.find(Filter.equal("iotag_name", rowData.get("iotag_name")).and(
                                    Filter.equal("iotag_id", iotagId)),
                            1, 0, "");
                    if (io_exists != null && io_exists.any()) {
                        rowData.put("id", io_exists.getId());
                        updateList.add(rowData);
                    } else {
                        createList.add(rowData);
                    }
                    successCount++;
                } catch (Exception e) {
                    // Only this sheet logs the full exception before turning it into an error row.
                    logger.error("工程协同导入异常:", e);
                    LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                    String message = e.getMessage();
                    if (StringUtils.isBlank(message)) {
                        message = "未知错误";
                    }
                    // 避免数据太长超出范围
                    if (message.length() > 1000) {
                        message = message.substring(0, 1000);
                    }
                    errorMap.put("异常信息", message);
                    errorMap.putAll(excelData);
                    ioDetailErrorData.add(errorMap);
                    errorCount++;
                }
            }
            if (!updateList.isEmpty()) {
                iotag_detail_rs.batchUpdate(updateList);
            }
            if (!createList.isEmpty()) {
                iotag_detail_rs.create(createList);
            }
        }
        // Added under IO详情 only when some detail row failed.
        if (ioDetailErrorData.size() > 0) {
            errorMapSheet.put("IO详情", ioDetailErrorData);
        }

        // Tag数据
        List<Map<String, Object>> tagExcelList = fileMap.get("Tag");
        List<LinkedHashMap<String, Object>> tagErrorData = new LinkedList<>();
        // Tag rows are processed like IO rows, reversed and mapped by display name, but no headers
        // are mapped by hand: 实体名称 is the only one dropped.
        if (CollectionUtils.isNotEmpty(tagExcelList)) {
            //倒序
            Collections.reverse(tagExcelList);
            ModelMeta originModel = rs.getMeta().get("iiot_edgesync_engintag").getModel();
            Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
            RecordSet tag_rs = rs.getMeta().get("iiot_edgesync_engintag");
            List<Map<String, Object>> createList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            for (Map<String, Object> excelData : tagExcelList) {
                try {
                    // Tag表信息
                    Map<String, Object> rowData = new HashMap<>();
                    for (String key : excelData.keySet()) {
                        if (Objects.equals(key, "实体名称")) {
                            continue;
                        }
                        Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(key)).findFirst();
                        if (property.isPresent()) {
                            String newKey = property.get().getName();
                            // 数据格式校验
                            if (newKey.equals("tag_name")) {
                                Object val = excelData.get(key);
                                // tag_name must start with Tag.: for example, Tag.flow passes and
                                // flow fails the row.
                                if (val == null || !val.toString().startsWith("Tag.")) {
                                    throw new AppException(String.format("Tag名称 %s 为空或者不合法", val));
                                }
                            }
                            // Every other matched column is copied as read, without type
                            // conversion.
                            rowData.put(newKey, excelData.get(key));
                        }
                    }
                    rowData.put("edge_id", edgeId);
                    // An existing Tag is matched by tag_name within this project.
                    RecordSet io_exists = tag_rs.find(Filter.equal("tag_name", rowData.get("tag_name")).and(
                                    Filter.equal("edge_id", edgeId)),
                            1, 0, "");
                    if (io_exists != null && io_exists.any()) {
                        rowData.put("id", io_exists.getId());
                        updateList.add(rowData);
                    } else {
                        createList.add(rowData);
                    }
                    successCount++;
                } catch (Exception e) {
                    LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                    String message = e.getMessage();
                    if (StringUtils.isBlank(message)) {
                        message = "未知错误";
                    }
                    // 避免数据太长超出范围
                    if (message.length() > 1000) {
                        message = message.substring(0, 1000);
                    }
                    errorMap.put("异常信息", message);
                    errorMap.putAll(excelData);
                    tagErrorData.add(errorMap);
                    errorCount++;
                }
            }
            // Writing the Tag sheet before Tag详情 lets detail rows refer to Tags created from this
            // same file.
            if (!updateList.isEmpty()) {
                tag_rs.batchUpdate(updateList);
            }
            if (!createList.isEmpty()) {
                tag_rs.create(createList);
            }
        }

        if (tagErrorData.size() > 0) {
            errorMapSheet.put("Tag", tagErrorData);
        }

        // Tag详情数据
        List<LinkedHashMap<String, Object>> tagDetailErrorData = new LinkedList<>();
        List<Map<String, Object>> tagDetailExcelList = fileMap.get("Tag详情");
        // Reversed like the other sheets. Unlike IO详情, parent Tags are fetched in one query before
        // the row loop rather than once per name.
        if (CollectionUtils.isNotEmpty(tagDetailExcelList)) {
            //倒序
            Collections.reverse(tagDetailExcelList);
            ModelMeta originModel = rs.getMeta().get("iiot_edgesync_engintag_detail").getModel();
            Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
            RecordSet tag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");
            List<Map<String, Object>> createList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            // 校验实体id、属性存在，并顺便转换为属性真实id
            Map<String, Map<String, String>> entityPropertyMap = new HashMap<>();
            // tag_name对应的 engintag_id
            Map<String, String> deviceNameToEngineTagIdMap = new HashMap<>();

            // Collects every 所属Tag名称, duplicates and nulls included, for the in-filter below.
            List<String> tagNameList = new ArrayList<>();
            for (Map<String, Object> excelData : tagDetailExcelList) {
                // 所属Tag名称
                String tagName = (String) excelData.get("所属Tag名称");
                tagNameList.add(tagName);
            }


            // The limit equals the number of rows, which is at least the number of distinct names,
            // so all matching Tags of the project come back in one call; the result fills a
            // tag_name-to-id map.
            List<Map<String, Object>> tagNameIdList = rs.getMeta().get("iiot_edgesync_engintag").search(
                    Filter.AND(Filter.equal("edge_id", edgeId), Filter.in("tag_name", tagNameList)),
                    Arrays.asList("id", "tag_name"), tagNameList.size(), 0, "");
            if (tagNameList.size() > 0) {
                for (Map<String, Object> tagItem : tagNameIdList) {
                    deviceNameToEngineTagIdMap.put(tagItem.get("tag_name").toString(), tagItem.get("id").toString());
                }
            }


            Map<String, String> customPropertyIdTagMap = new HashMap<>();
            for (Map<String, Object> excelData : tagDetailExcelList) {
                try {
                    // 校验所属Tag名称是否存在，并获取到对应的engintag id
                    String tagName = (String) excelData.get("所属Tag名称");
                    String enginTagId = "";
                    // A name missing from the project is cached as empty and its row skipped, and
                    // later rows with that name stop at the blank check; neither counts as success
                    // or error.
                    if (!deviceNameToEngineTagIdMap.containsKey(tagName)) {
                        deviceNameToEngineTagIdMap.put(tagName, "");
                        continue;
                    } else {
                        enginTagId = deviceNameToEngineTagIdMap.get(tagName);
                        if (StringUtils.isBlank(enginTagId)) {
                            continue;
                        }
                    }

                    // Tag详情表信息
                    Map<String, Object> rowData = new HashMap<>();


                    // 实体名称 and 属性名称 are display only and 所属Tag名称 was used to find the parent, so
                    // all three are skipped; 属性ID and 实体ID map by hand to thing_property and
                    // thing_entity.
                    for (String key : excelData.keySet()) {
                        if (Objects.equals(key, "所属Tag名称") || Objects.equals(key, "实体名称") || Objects.equals(key, "属性名称")) {
                            continue;
                        }
                        String newKey = "";
                        if (Objects.equals(key, "属性ID")) {
                            newKey = "thing_property";
                        } else if (Objects.equals(key, "实体ID")) {
                            // 直接转原有的字段
                            newKey = "thing_entity";
                        } else {
                            Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(key)).findFirst();
                            if (property.isPresent()) {
                                newKey = property.get().getName();
                            }
                        }
                        if (!newKey.isEmpty()) {
                            // Inside this switch, continue applies to the enclosing column loop
                            // and skips the generic put after the switch, keeping the converted
                            // value. break falls through to that put and stores the raw cell.
                            switch (newKey) {
                                // 数据格式校验
                                case "thing_entity":
                                    // 校验实体id是否存在
                                    Object val = excelData.get(key);
                                    // Each entity id is checked against iiot_thing_entity once per
                                    // sheet. Its property map is cached in entityPropertyMap, so
                                    // later rows with the same entity skip both the existence
                                    // query and the model lookup.
                                    if (val != null) {
                                        String entityId = val.toString();
                                        if (!entityPropertyMap.containsKey(entityId)) {
                                            RecordSet thing_exists = rs.getMeta().get("iiot_thing_entity").find(
                                                    Filter.equal("id", entityId), 1, 0, null);
                                            if (thing_exists == null || !thing_exists.any()) {
                                                throw new AppException(String.format("实体id %s 不存在", val));
                                            } else {
                                                // 缓存属性
                                                String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
                                                ModelMeta modelMeta = ModelUtil.getModelById(rs.getMeta().get("iiot_thing_model"), modelId);
                                                Map<String, String> propertyIds = new HashMap<>();
                                                if (modelMeta != null) {
                                                    Collection<PropertyMeta> properties1 = modelMeta.getProperties();
                                                    for (PropertyMeta propertyMeta : properties1) {
                                                        propertyIds.put(propertyMeta.getAttrAsStr("custom_property_id"),
                                                                ModelUtil.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id")));
                                                    }
                                                    // The cache entry is made only when the model is
                                                    // found; with no model, the entity is looked up
                                                    // again on its next occurrence.
                                                    entityPropertyMap.put(entityId, propertyIds);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // Depends on 实体ID having been handled earlier in the same key
                                // iteration. If 属性ID comes first, rowData has no thing_entity yet
                                // and a filled 属性ID fails with 实体ID为空.
                                case "thing_property":
                                    // 校验实体id是否存在
                                    if (rowData.get("thing_entity") == null && excelData.get(key) != null) {
                                        throw new AppException("实体ID为空");
                                    }
                                    if (excelData.get(key) != null) {
                                        String entity = rowData.get("thing_entity").toString();
                                        Object val1 = excelData.get(key);
                                        if (val1 != null) {
                                            String propertyId = val1.toString();
                                            // The property id is checked against the cached map
                                            // for that entity and replaced by the converted
                                            // original id, the same conversion the IO详情 sheet
                                            // applies.
                                            if (!entityPropertyMap.get(entity).containsKey(propertyId)) {
                                                throw new AppException(String.format("实体id %s 不存在不存在属性id %s", entity, propertyId));
                                            }
                                            // 转换属性真实id
                                            rowData.put(newKey, entityPropertyMap.get(entity).get(propertyId));
                                            continue;
                                        }
                                    }
                                    // An empty 属性ID reaches here and the put after the switch
                                    // stores it as null.
                                    break;

                                // The yes/no, dead band and interval cases repeat the IO详情 rules.
                                // Yes/no values must be in YES_OR_NO_LIST and become true only for
                                // 是. 死区 defaults to 0 and time_period to 1000, and filled numbers
                                // must parse as int.
                                case "is_report":
                                    // 转换布尔值
                                    Object val2 = excelData.get(key);
                                    if (val2 == null) {
                                        throw new AppException("是否上报不能为空");
                                    }
                                    if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                        throw new AppException("是否上报只能填是或否");
                                    }
                                    rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                    continue;
                                case "IsValueChanged":
                                    // 转换布尔值
                                    Object val3 = excelData.get(key);
                                    if (val3 == null) {
                                        throw new AppException("是否值变化上报不能为空");
                                    }
                                    if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                        throw new AppException("是否值变化上报只能填是或否");
                                    }
                                    rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                    continue;
                                case "consumer_dead_band":
                                    // 校验int类型
                                    Object val4 = excelData.get(key);
                                    if (val4 == null) {
                                        // 填默认值
                                        rowData.put(newKey, 0);
                                        continue;
                                    } else {
                                        try {
                                            rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
                                            continue;
                                        } catch (Exception e) {
                                            throw new AppException("死区不是int类型");
                                        }
                                    }
                                case "time_period":
                                    // 校验int类型
                                    Object val5 = excelData.get(key);
                                    if (val5 == null) {
                                        // 填默认值
                                        rowData.put(newKey, 1000);
                                        continue;
                                    } else {
                                        try {
                                            rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
                                            continue;
                                        } catch (Exception e) {
                                            throw new AppException("定时间隔时间不是int类型");
                                        }
                                    }
                                case "IsTimer":
                                    // 转换布尔值
                                    Object val6 = excelData.get(key);
                                    if (val6 == null) {
                                        throw new AppException("是否定时上报不能为空");
                                    }
                                    if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                        throw new AppException("是否定时上报只能填是或否");
                                    }
                                    rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                    continue;
                                case "IsCustome":
                                    // 转换布尔值
                                    Object val7 = excelData.get(key);
                                    if (val7 == null) {
                                        throw new AppException("是否条件上报不能为空");
                                    }
                                    if (!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
                                        throw new AppException("是否条件上报只能填是或否");
                                    }
                                    rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
                                    continue;
                                // Other mapped columns get no validation and are copied as read.
                                default:
                                    break;
                            }
                            rowData.put(newKey, excelData.get(key));
                        }
                    }

                    // Unlike IO详情, the uniqueness key here is the entity with the converted original
                    // property id read back from rowData.
                    String customPropertyId = MapUtils.getString(rowData, "thing_property");
                    //1.属性ID与Tag名称不为空才进行唯一校验
                    //2.同一个属性只能绑定1个tag
                    if (StringUtils.isNotBlank(customPropertyId) && StringUtils.isNotBlank(tagName)) {
                        // Here the key is the entity plus the converted property id, e.g. e1 with
                        // original id p7 gives e1:p7. As with IO详情, the first row handled, which
                        // is the last in the sheet, keeps the binding.
                        String bindKey = rowData.get("thing_entity") + ":" + customPropertyId;
                        if (customPropertyIdTagMap.containsKey(bindKey)) {
                            throw new AppException("【属性ID】" + customPropertyId + "已绑定Tag:" + customPropertyIdTagMap.get(bindKey)
                                    + ",请勿重复绑定");
                        }
                        customPropertyIdTagMap.put(bindKey, tagName);
                    }

                    rowData.put("edge_id", edgeId);
                    rowData.put("engintag_id", enginTagId);
                    // Without both an entity and a property there is nothing to match an existing
                    // detail on, so such rows go straight to createList.
                    if (rowData.get("thing_entity") == null || rowData.get("thing_property") == null) {
                        createList.add(rowData);
                    } else {
                        // Existing detail rows are matched on project, parent Tag, entity and
                        // property together.
                        RecordSet tag_exists = tag_detail_rs.find(Filter.equal("edge_id", edgeId)
                                .and(Filter.equal("engintag_id", enginTagId))
                                .and(Filter.equal("thing_entity", rowData.get("thing_entity")))
                                .and(Filter.equal("thing_property", rowData.get("thing_property"))),
                                1, 0, "");
                        if (tag_exists != null && tag_exists.any()) {
                            rowData.put("id", tag_exists.getId());
                            updateList.add(rowData);
                        } else {
                            createList.add(rowData);
                        }
                    }

                    successCount++;
                } catch (Exception e) {
                    LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                    String message = e.getMessage();
                    if (StringUtils.isBlank(message)) {
                        message = "未知错误";
                    }
                    // 避免数据太长超出范围
                    if (message.length() > 1000) {
                        message = message.substring(0, 1000);
                    }
                    errorMap.put("异常信息", message);
                    errorMap.putAll(excelData);
                    tagDetailErrorData.add(errorMap);
                    errorCount++;
                }
            }
            if (!updateList.isEmpty()) {
                tag_detail_rs.batchUpdate(updateList);
            }
            if (!createList.isEmpty()) {
                tag_detail_rs.create(createList);
            }
        }
        if (tagDetailErrorData.size() > 0) {
            errorMapSheet.put("Tag详情", tagDetailErrorData);
        }

        // The error record is written only when some row failed. It stores the source model name,
        // the attachment name, the import time and all failed rows as JSON grouped by sheet.
        if (errorCount > 0) {
            // 记录导入错误信息
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_edgesync");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                // WriteMapNullValue keeps keys whose cell was null, so an error row shows every
                // column it had instead of dropping empty ones.
                put("error_data", JSON.toJSONString(errorMapSheet, SerializerFeature.WriteMapNullValue));
            }});
            // The summary covers all sheets: for example, 8 queued rows and 2 failures give
            // 共导入成功8条，失败2条 followed by the download hint.
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorCount);
        }

        // With no failures, result still holds the value it was given at the start of the method,
        // even if rows were skipped.
        return result;
    }

    /**
     * Produces the import template through the same exportWithStyle call as excelExport. Each
     * sheet gets one row whose keys are the header texts and whose values are empty.
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        // LinkedHashMap subclasses keep both the sheet order and the column order within each
        // sheet.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {{

            put("IO", new ArrayList<Map<String, Object>>() {{
                add(new LinkedHashMap<String, Object>() {{
                    put("设备名称", "");
                    put("实体名称", "");
                    put("实体ID", "");
                }});
            }});

            // For the import to pick up a column, its header must be one of the hand-mapped names,
            // such as 所属设备名称, IOTag数据类型 or 属性ID, or equal the display name of an iotag_detail
            // property; any other header is ignored on import.
            put("IO详情", new ArrayList<Map<String, Object>>() {{
                add(new LinkedHashMap<String, Object>() {{
                    put("所属设备名称", "");
                    put("IOTag名称", "");
                    put("描述", "");
                    put("IOTag数据类型", "");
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

            // The Tag import drops the 实体名称 column, so only headers matching Tag property display
            // names, such as Tag名称 or 描述 if they match, reach the Tag record.
            put("Tag", new ArrayList<Map<String, Object>>() {{
                add(new LinkedHashMap<String, Object>() {{
                    put("Tag名称", "");
                    put("描述", "");
                    put("实体名称", "");
                }});
            }});

            // Tag详情 headers include 实体ID and 属性ID, which the import maps to thing_entity and
            // thing_property, while it skips 实体名称 and 属性名称.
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

        // 批注map
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            // Same comment maps as the export, so a template and an exported file carry the same
            // header notes.
            put("IO", EdgeProjectConstant.IO_COMMENT_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_COMMENT_MAP);
            put("Tag", EdgeProjectConstant.TAG_COMMENT_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};

        // 验证、下拉框信息
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("IO", EdgeProjectConstant.IO_VALIDATION_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_VALIDATION_MAP);
            put("Tag", EdgeProjectConstant.TAG_VALIDATION_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};

        // The template file is named by the current epoch milliseconds, like an export.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle",
                System.currentTimeMillis() + ".xlsx",
                exportDatas, commentMaps, validationMaps);
    }

    /**
     * Returns the same sheet-name-to-comment-map structure that excelExport and downLoadTemplate
     * pass to exportWithStyle.
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        // 批注map
        return new HashMap<String, Map<String, String>>() {{
            put("IO", EdgeProjectConstant.IO_COMMENT_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_COMMENT_MAP);
            put("Tag", EdgeProjectConstant.TAG_COMMENT_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
    }

    /**
     * Returns the per-sheet validation maps in the same shape as the validationMaps passed to
     * exportWithStyle by the export and the template.
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        // 验证、下拉框信息
        return new HashMap<String, Map<String, List<Object>>>() {{
            put("IO", EdgeProjectConstant.IO_VALIDATION_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_VALIDATION_MAP);
            put("Tag", EdgeProjectConstant.TAG_VALIDATION_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
    }
}
