/*
 * Moves the engineering tags of one edge between the data model and a two-sheet Excel workbook,
 * with a "Tag" sheet and a "Tag详情" detail sheet. Export reads the tags and turns them into rows
 * keyed by Chinese column headers. It asks the detail model for the matching detail rows and hands
 * both sheets, with per-sheet header comments and validation lists, to the import/export model.
 * Import resolves an uploaded attachment, parses it into per-sheet row lists, writes the tag rows
 * as creates or updates, then passes the detail sheet to the detail model and records any failed
 * rows in an import-error record. The sheet names used as map keys must match across all these
 * calls.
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
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_edgesync_engintag", parent = "iiot_edgesync_engintag")
public class EnginTagExcelOperationExt extends Model {

    /**
     * Exports the tags matching filter as a workbook; the file comes from the exportWithStyle call
     * rather than from a return value.
     */
    @SDK.MethodService(description = "tag变量Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // Reads at most 10000 tags from offset 0, fetching only the five fields the sheet needs;
        // tags beyond that limit are not exported.
        List<Map<String, Object>> tags = rs.getMeta().get("iiot_edgesync_engintag").search(
                filter,
                Arrays.asList("id", "tag_name", "desc", "entity_names", "class_type"),
                10000, 0, null);
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        // With no matching tags the workbook falls back to the blank template, so the user still
        // gets both sheets with their headers.
        if (tags.isEmpty()) {
            exportDatas.putAll(getTemplate());
        } else {
            List<Map<String, Object>> result = new ArrayList<>();
            // Keyed by tag id as a string; its keys select the detail rows, and its values let the
            // detail model show each detail's owning tag by name.
            Map<String, String> tagIdNameMap = new HashMap<>();
            for (Map<String, Object> tag : tags) {
                tagIdNameMap.put(tag.get("id").toString(), tag.get("tag_name").toString());
                // LinkedHashMap keeps the columns in this order in the sheet; the header texts are
                // the same ones getTemplate writes for the Tag sheet.
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("Tag名称", tag.get("tag_name"));
                map.put("描述", tag.get("desc"));
                map.put("实体名称", tag.get("entity_names"));
                map.put("Tag数据类型", tag.get("class_type"));
                result.add(map);
            }

            exportDatas.put("Tag", result);
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) rs.getMeta().get("iiot_edgesync_engintag_detail").call("getTagDetailData", Filter.in("engintag_id", tagIdNameMap.keySet()), tagIdNameMap);
            exportDatas.put("Tag详情", detailList);
        }

        // Keyed by sheet name, so each sheet gets its own header comments and cell validation
        // lists.
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("Tag", EdgeProjectConstant.TAG_COMMENT_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("Tag", EdgeProjectConstant.TAG_VALIDATION_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
        rs.getMeta().get("iiot_importexportexcel")
                .call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);

    }

    /**
     * Imports an uploaded workbook into the tags of edgeId and returns the combined summary
     * messages; it returns an empty string when neither the tag step nor the detail step reports
     * anything.
     */
    @SDK.MethodService(description = "tag变量Excel导入")
    public String excelImport(RecordSet rs, String fileId, String edgeId) {
        if(StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }
        if(StringUtils.isBlank(edgeId)) {
            throw new ArgumentNullException("edge_id不能为空");
        }
        // The attachment is looked up by its key, which is the fileId; only its name is read, for
        // the error record.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment")
                .search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        String result = "";
        String fileName = (String) fileResult.get(0).get("name");

        // fileImport yields one row list per sheet name, and each row maps a column header to its
        // cell value.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta()
                .get("iiot_importexportexcel")
                .call("fileImport", fileId);

        List<Map<String, Object>> tagExcelList = fileMap.get("Tag");
        if(CollectionUtils.isEmpty(tagExcelList)) throw new AppException("导入的tag名称不能为空，请检查导入文件");
        List<Map<String, Object>> tagDetailExcelList = fileMap.get("Tag详情");
        if(CollectionUtils.isEmpty(tagExcelList)) throw new AppException("导入的Tag详情不能为空，请检查导入文件");
        // Messages are joined with the tag sheet first and then the detail sheet, with no
        // separator added.
        Map<String, Map<String, Object>> resultMap = excelImportByMap(rs, edgeId, tagExcelList, tagDetailExcelList);
        LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
        if (resultMap.containsKey("Tag")) {
            result = resultMap.get("Tag").get("msg").toString();
            entityErrorMap.put("Tag", resultMap.get("Tag").get("error_data"));
        }
        if (resultMap.containsKey("Tag详情")) {
            result += resultMap.get("Tag详情").get("msg").toString();
            entityErrorMap.put("Tag详情", resultMap.get("Tag详情").get("error_data"));
        }


        // An error record is written only when at least one sheet reported something; error_data
        // is JSON with null values kept, so empty cells still appear in the error file.
        if(!entityErrorMap.isEmpty()) {
            rs.getMeta().get("iiot_import_error").create(
                    new HashMap<String, Object>() {{
                        put("source","iiot_edgesync_engintag");
                        put("import_file_name", fileName);
                        put("import_ts", new Date());
                        put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
                    }});
        }
        return result;
    }

    /**
     * Validates and writes the tag rows, then delegates the detail rows; returns per-sheet result
     * maps holding msg and error_data, containing only the sheets that reported something.
     */
    @SDK.MethodService(description = "通过Map集合导入Tag点位")
    public Map<String, Map<String, Object>> excelImportByMap(RecordSet rs, String edgeId, List<Map<String, Object>> tagExcelList, List<Map<String, Object>> tagDetailExcelList) {
        Map<String, Map<String, Object>> reslutMap = new HashMap<>();
        int successCount = 0;
        int errorCount = 0;
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        ModelMeta originModel = rs.getMeta().get("iiot_edgesync_engintag").getModel();
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        RecordSet tag_rs = rs.getMeta().get("iiot_edgesync_engintag");
        List<Map<String, Object>> createList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        // Holds the tag names seen so far in this file, mapped to their Tag数据类型 value; it rejects
        // duplicates within the file and is passed on to the detail import.
        Map<String, Object> tagMap = new HashMap<>();
        // Each row is handled on its own: any exception moves that row into errorData and the loop
        // continues with the next row.
        for (Map<String, Object> excelData : tagExcelList) {
            try {
                Map<String, Object> rowData = new HashMap<>();
                for (String key : excelData.keySet()) {
                    // The entity name column is not written to the tag record.
                    if (Objects.equals(key, "实体名称")) {
                        continue;
                    }
                    // The type column is stored directly as class_type, and a missing value fails
                    // the row.
                    if (Objects.equals(key, "Tag数据类型")) {
                        if (Objects.isNull(excelData.get(key))) {
                            throw new AppException("数据类型不能为空");
                        }
                        rowData.put("class_type", excelData.get(key));
                        continue;
                    }
                    // map the Excel column header to the model property by its display name
                    Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(key)).findFirst();
                    // Headers that match no property display name are dropped silently.
                    if (property.isPresent()) {
                        String newKey = property.get().getName();
                        if(newKey.equals("tag_name")) {
                            Object val = excelData.get(key);
                            // A tag name must begin with "Tag.", so "Tag.Speed" passes while
                            // "Speed" or an empty cell fails the row.
                            if(val == null || !val.toString().startsWith("Tag.")) {
                                throw new AppException(String.format("Tag名称 %s 为空或者不合法", val));
                            }
                            String tagName = val.toString();
                            // A repeated name fails the later row, while the first row with that
                            // name stays queued.
                            if(tagMap.containsKey(tagName)) {
                                throw new AppException(String.format("导入了相同的tag名称 %s", val));
                            } else {
                                tagMap.put(tagName, excelData.get("Tag数据类型"));
                            }

                        }
                        rowData.put(newKey, excelData.get(key));
                    }
                }

                // edge_id comes from the call rather than the sheet, so every row lands in the
                // given edge.
                rowData.put("edge_id", edgeId);
                // An existing tag is matched by tag_name within this project. A match turns the row
                // into an update that carries the existing id; otherwise the row is created.
                RecordSet io_exists = tag_rs.find(Filter.equal("tag_name", rowData.get("tag_name")).and(Filter.equal("edge_id", edgeId)), 1, 0, "");
                if (io_exists != null && io_exists.any()) {
                    rowData.put("id", io_exists.getId());
                    updateList.add(rowData);
                } else {
                    createList.add(rowData);
                }

                // Counts rows queued for writing; the writes happen after the loop, so the counts
                // reflect validation only.
                successCount++;
            } catch (Exception e) {
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if(StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                // Messages are capped at 1000 characters before they are stored.
                if(message.length() > 1000) {
                    message = message.substring(0, 1000);
                }
                // The message goes in first so it becomes the first column of the error row,
                // followed by the row's original cells.
                errorMap.put("异常信息", message);
                errorMap.putAll(excelData);
                errorData.add(errorMap);
                errorCount++;
            }
        }

        // Writes happen once, after all rows are checked: updates first, then creates, and only
        // then is the detail sheet imported with the collected tag names.
        if (!updateList.isEmpty()) {
            tag_rs.batchUpdate(updateList);
        }

        if (!createList.isEmpty()) {
            tag_rs.create(createList);
        }

        // The detail sheet is passed on together with tagMap and edgeId; its result map is
        // returned under Tag详情 when it is non-empty.
        Map<String, Object> detailRes = (Map<String, Object>) rs.getMeta().get("iiot_edgesync_engintag_detail").call("dealTagDetailImportData", tagDetailExcelList, tagMap, edgeId);

        // The tag entry is added only when rows failed; for example, 5 rows with 2 failures give
        // msg "Tag共导入成功3条，失败2条，...".
        if (!errorData.isEmpty()) {
            Map<String, Object> result = new HashMap<>();
            result.put("error_data", errorData);
            String msg = String.format("Tag共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件 ", successCount, errorCount);
            result.put("msg", msg);
            reslutMap.put("Tag", result);
        }

        if (!detailRes.isEmpty()) {
            reslutMap.put("Tag详情", detailRes);
        }

        return reslutMap;
    }

    /**
     * Builds the blank workbook: each sheet has one row of empty strings, which fixes its column
     * headers and their order.
     */
    private Map<String, List<Map<String, Object>>> getTemplate() {
        return new LinkedHashMap<String, List<Map<String, Object>>>() {{
            put("Tag", new ArrayList<Map<String, Object>>() {{
                add(new LinkedHashMap<String, Object>() {{
                    put("Tag名称", "");
                    put("描述", "");
                    put("实体名称", "");
                    put("Tag数据类型", "");
                }});
            }});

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
    }


    /**
     * Sends the blank template with the same comments and validations as an export, so a user can
     * fill it in and import it.
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        Map<String, List<Map<String, Object>>> exportDatas = getTemplate();
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("Tag", EdgeProjectConstant.TAG_COMMENT_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("Tag", EdgeProjectConstant.TAG_VALIDATION_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
        rs.getMeta().get("iiot_importexportexcel")
                .call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps,validationMaps);
    }

    /**
     * Returns the per-sheet header comment maps used by export and template download.
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        return new HashMap<String, Map<String, String>>() {{
            put("Tag", EdgeProjectConstant.TAG_COMMENT_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
    }

    /**
     * Returns the per-sheet validation lists used by export and template download.
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        return new HashMap<String, Map<String, List<Object>>>() {{
            put("Tag", EdgeProjectConstant.TAG_VALIDATION_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
    }

}
