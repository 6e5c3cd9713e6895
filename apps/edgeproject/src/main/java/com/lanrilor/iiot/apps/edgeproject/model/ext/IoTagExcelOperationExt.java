/*
 * Builds and reads a two-sheet Excel workbook, with sheets keyed "IO" and "IO详情", for IO device
 * records and their detail rows. Workbook building and parsing are handed to the
 * iiot_importexportexcel model, and detail rows are handed to the iiot_edgesync_iotag_detail
 * model. On import, device rows are validated one by one, updates and creates are written in
 * batches, and only then is the detail sheet processed with the accepted device names. Errors from
 * both sheets go into a single iiot_import_error record. Every method uses the same sheet keys and
 * the same constant comment and validation maps.
 */
package com.lanrilor.iiot.apps.edgeproject.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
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

/**
 * 模型扩展Model
 */
@SDK.Model(name = "iiot_edgesync_iotag", parent = "iiot_edgesync_iotag")
public class IoTagExcelOperationExt extends Model {

    @SDK.MethodService(description = "IO设备Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // The search starts at offset 0 and returns at most 10000 rows, so devices beyond that cap
        // do not appear in the export.
        List<Map<String, Object>> devices = rs.getMeta().get("iiot_edgesync_iotag").search(filter, Arrays.asList("id", "device_name","thing_entity","thing_entity_id"), 10000, 0, null);
        // With no matching devices the method returns without calling the exporter, so no file is
        // produced at all.
        if (devices.isEmpty())
            return;

        List<Map<String, Object>> result = new ArrayList<>();
        // The keys of this id-to-name map filter the detail rows by iotag_id. The whole map is
        // also passed to getIODetailData.
        Map<String, String> deviceIdNameMap = new HashMap<>();
        for (Map<String, Object> device : devices) {
            deviceIdNameMap.put(device.get("id").toString(), device.get("device_name").toString());
            // Using LinkedHashMap keeps the column order the same as the template: 设备名称, 实体名称,
            // 实体ID.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("设备名称", device.get("device_name"));
            // thing_entity comes back as a nested map. When it is missing or empty, 实体名称 is still
            // written as null so every row has the same columns.
            Map<String, Object> thingEntity = MapUtils.getMap(device, "thing_entity");
            if (MapUtils.isNotEmpty(thingEntity)) {
                map.put("实体名称",thingEntity.get("name"));
            }else {
                map.put("实体名称",null);
            }
            map.put("实体ID",device.get("thing_entity_id"));
            result.add(map);
        }

        // Using LinkedHashMap keeps the sheets in the order IO, then IO详情.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("IO", result);

        //查询io详情
        List<Map<String, Object>> detailList = (List<Map<String, Object>>) rs.getMeta().get("iiot_edgesync_iotag_detail").call("getIODetailData", Filter.in("iotag_id", deviceIdNameMap.keySet()), deviceIdNameMap);
        exportDatas.put("IO详情", detailList);

        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("IO", EdgeProjectConstant.IO_COMMENT_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_COMMENT_MAP);
        }};

        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("IO", EdgeProjectConstant.IO_VALIDATION_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_VALIDATION_MAP);
        }};

        // The file name is the current epoch milliseconds plus ".xlsx".
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);

    }

    @SDK.MethodService(description = "IO设备Excel导入")
    public String excelImport(RecordSet rs, String fileId, String edgeId) {
        if (StringUtils.isBlank(fileId))
            throw new ArgumentNullException("fileId不能为空");

        if (StringUtils.isBlank(edgeId))
            throw new ArgumentNullException("edge_id不能为空");

        //从附件表中获取文件信息
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }

        // The result stays empty when neither sheet reports errors.
        String result = "";
        int successCount = 0, errorCount = 0;
        String fileName = (String) fileResult.get(0).get("name");

        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        //解析导入文件
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);
        List<Map<String, Object>> ioExcelList = fileMap.get("IO");
        // A missing or empty sheet aborts the import before anything is written.
        if (CollectionUtils.isEmpty(ioExcelList)) {
            throw new AppException("导入的设备名称不能为空，请检查导入文件");
        }

        List<Map<String, Object>> ioDetailExcelList = fileMap.get("IO详情");
        if (CollectionUtils.isEmpty(ioDetailExcelList)) {
            throw new AppException("导入的IO详情不能为空，请检查导入文件");
        }

        //查询边缘所属网关下启用的实体
        List<Map<String, Object>> edgeMap = rs.getMeta().get("iiot_edgesync").search(Filter.equal("id", edgeId), Arrays.asList("id", "belong_smdc"), 1, 0, null);
        // belong_smdc of the edge gives the gateway. Only enabled entities of that gateway, capped
        // at 10000, may be bound to the imported devices.
        String gateway = edgeMap.get(0).get("belong_smdc").toString();

        List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("gateway", gateway).and(Filter.equal("is_enable", "1")), Arrays.asList("id", "name"), 10000, 0, null);
        Map<String, String> entityNameIdMap = new HashMap<>();
        for (Map<String, Object> entity : entities) {
            entityNameIdMap.put(entity.get("name").toString(), entity.get("id").toString());
        }

        // 初始化数据
        String newKey;
        // The property metadata of the iotag model is used to turn header display names into
        // property names.
        ModelMeta originModel = rs.getMeta().get("iiot_edgesync_iotag").getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        RecordSet iotag_rs = rs.getMeta().get("iiot_edgesync_iotag");
        List<Map<String, Object>> createList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        List<String> deviceList = new ArrayList<>();

        // Each row has its own try, so a bad row is moved to errorData and the remaining rows
        // still run.
        for (Map<String, Object> excelData : ioExcelList) {
            try {
                Map<String, Object> rowData = new HashMap<>();
                for (String key : excelData.keySet()) {
                    // The entity name column is ignored, and binding relies only on 实体ID.
                    if (Objects.equals(key, "实体名称"))
                        continue;

                    // newKey is reset for every header, so a header that matches no property
                    // display name stays empty and its cell is dropped.
                    newKey = "";
                    if (Objects.equals(key, "实体ID")) {
                        newKey = "thing_entity";
                    } else {
                        Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(key)).findFirst();
                        if (property.isPresent())
                            newKey = property.get().getName();
                    }

                    if (!newKey.isEmpty()) {
                        if (newKey.equals("device_name")) {
                            Object val = excelData.get(key);
                            // Device names must start with "IO.". For example, "IO.pump1" is
                            // accepted, while "pump1" or an empty cell throws and becomes an error
                            // row.
                            if (val == null || !val.toString().startsWith("IO.")) {
                                throw new AppException(String.format("设备名称 %s 为空或者不合法", val));
                            }

                            String deviceName = val.toString();
                            // Duplicates are checked only within this file. A name enters
                            // deviceList only after its row has fully passed validation.
                            if (deviceList.contains(deviceName)) {
                                throw new AppException(String.format("导入了相同的设备名称 %s", val));
                            }

                        } else if (newKey.equals("thing_entity")) {
                            Object val = excelData.get(key);
                            // An empty entity ID is allowed. Otherwise the ID must match one of
                            // the gateway's enabled entity ids.
                            if (val != null) {
                                String entityId = val.toString();
                                if (!entityNameIdMap.containsValue(entityId)) {
                                    throw new AppException(String.format("当前设备与实体【%s】不存在关联关系，绑定失败", entityId));
                                }
                            }
                        }

                        rowData.put(newKey, excelData.get(key));
                    }
                }

                // A row with no mapped device name column throws here and is reported through the
                // catch like any other bad row.
                deviceList.add(rowData.get("device_name").toString());
                rowData.put("edge_id", edgeId);
                // An existing device is matched by name within the same edge. When one is found,
                // its id is added so batchUpdate targets that record instead of creating a
                // duplicate.
                RecordSet io_exists = iotag_rs.find(Filter.equal("device_name", rowData.get("device_name")).and(Filter.equal("edge_id", edgeId)), 1, 0, "");
                if (io_exists != null && io_exists.any()) {
                    rowData.put("id", io_exists.getId());
                    updateList.add(rowData);
                } else {
                    createList.add(rowData);
                }

                // A row counts as a success once it is queued. The actual writes happen after the
                // loop.
                successCount++;
            } catch (Exception e) {
                // The error row puts the message first, followed by the original Excel columns in
                // their original order.
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message))
                    message = "未知错误";

                // Messages longer than 1000 characters are cut to their first 1000.
                if (message.length() > 1000)
                    message = message.substring(0, 1000);

                errorMap.put("异常信息", message);
                errorMap.putAll(excelData);
                errorData.add(errorMap);
                errorCount++;
            }
        }

        // Updates run before creates. An exception from either batch is not caught here and leaves
        // the method.
        if (!updateList.isEmpty())
            iotag_rs.batchUpdate(updateList);

        if (!createList.isEmpty())
            iotag_rs.create(createList);

        //处理IO详情
        Map<String, Object> detailRes = (Map<String, Object>) rs.getMeta().get("iiot_edgesync_iotag_detail").call("dealIODetailImportData", ioDetailExcelList, deviceList, edgeId);
        LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();

        if (!errorData.isEmpty()) {
            entityErrorMap.put("IO", errorData);
            // For example, 8 good rows and 2 bad rows give "IO共导入成功8条，失败2条…".
            result = String.format("IO共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件 ",successCount,errorCount);
        }

        if (!detailRes.isEmpty()) {
            entityErrorMap.put("IO详情", detailRes.get("error_data"));
            // The detail message is appended after any IO message. If only the detail sheet
            // failed, the result holds just that message.
            result = result + detailRes.get("msg").toString();
        }

        if (!entityErrorMap.isEmpty()) {
            // One error record is written per import, tagged with this model as the source.
            // WriteMapNullValue keeps null cells as keys in the stored JSON.
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_edgesync_iotag");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
            }});
        }

        return result;
    }


    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        // Each sheet gets a single row of empty strings, which gives the exporter the header
        // names. The IO headers match those written by excelExport and read by excelImport.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
            {
                put("IO", new ArrayList<Map<String, Object>>() {{
                    add(new LinkedHashMap<String, Object>() {{
                        put("设备名称", "");
                        put("实体名称", "");
                        put("实体ID", "");
                    }});
                }});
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
            }
        };

        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("IO", EdgeProjectConstant.IO_COMMENT_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_COMMENT_MAP);
        }};

        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("IO", EdgeProjectConstant.IO_VALIDATION_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_VALIDATION_MAP);
        }};

        // The template goes through the same exporter, comment maps and validation maps as a real
        // export.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        // These are the same comment maps that excelExport and downLoadTemplate pass to the
        // exporter, keyed by sheet name.
        return new HashMap<String, Map<String, String>>() {{
            put("IO", EdgeProjectConstant.IO_COMMENT_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_COMMENT_MAP);
        }};
    }

    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        // These are the same per-sheet validation maps that the export and template methods pass
        // to exportWithStyle.
        return new HashMap<String, Map<String, List<Object>>>() {{
            put("IO", EdgeProjectConstant.IO_VALIDATION_MAP);
            put("IO详情", EdgeProjectConstant.IO_DETAIL_VALIDATION_MAP);
        }};
    }
}
