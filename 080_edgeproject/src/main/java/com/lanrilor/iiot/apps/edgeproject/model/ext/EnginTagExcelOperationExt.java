/*
 * Exports, imports and builds a template for a two-sheet tag workbook whose sheets are "Tag" and
 * "Tag详情". Excel reading and writing go to iiot_importexportexcel, and the detail sheet is handled
 * by iiot_edgesync_engintag_detail. Export reads the tags and builds a map from tag id to tag
 * name, which the detail model uses to produce its sheet. Import maps each Chinese column header
 * to a model property by display name, splits rows into updates and creates by tag name, then
 * hands the accepted tag names to the detail import. Row errors from both sheets go into a single
 * iiot_import_error record. Every method pairs the same sheet names with the comment and
 * validation maps from EdgeProjectConstant.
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

@SDK.Model(name = "iiot_edgesync_engintag",
        parent = "iiot_edgesync_engintag")
public class EnginTagExcelOperationExt extends Model {

    /**
     * tag变量导出service
     */
    @SDK.MethodService(description = "tag变量Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // Reads at most 10000 matching tags from offset 0 with no sort order; any tags past that
        // limit are left out of the file.
        List<Map<String, Object>> tags = rs.getMeta()
                .get("iiot_edgesync_engintag")
                .search(filter, Arrays.asList("id", "tag_name", "desc", "entity_names"), 10000, 0, null);
        // When no tag matches, no file is produced at all.
        if (tags.isEmpty()) {
            return;
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Map<String, String> tagIdNameMap = new HashMap<>();

        for (Map<String, Object> tag : tags) {
            // Every row needs a non-null id and tag_name, because toString is called on both.
            tagIdNameMap.put(tag.get("id").toString(), tag.get("tag_name").toString());
            // The LinkedHashMap keeps the column order Tag名称, 描述, 实体名称 in the sheet.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("Tag名称", tag.get("tag_name"));
            map.put("描述", tag.get("desc"));
            map.put("实体名称", tag.get("entity_names"));
            result.add(map);
        }
        // Insertion order fixes the sheet order: Tag first, then Tag详情.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("Tag", result);
        // The detail model gets an engintag_id filter over the exported ids and the id-to-name
        // map, and its return value is used as the rows of the second sheet.
        List<Map<String, Object>> detailList = (List<Map<String, Object>>) rs.getMeta().get("iiot_edgesync_engintag_detail").call("getTagDetailData", Filter.in("engintag_id", tagIdNameMap.keySet()), tagIdNameMap);
        exportDatas.put("Tag详情", detailList);
        // The keys must match the sheet names in exportDatas so that each sheet gets its own
        // comments and validations.
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("Tag", EdgeProjectConstant.TAG_COMMENT_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("Tag", EdgeProjectConstant.TAG_VALIDATION_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
        // The file is named with the current epoch milliseconds plus ".xlsx".
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    /**
     * tag变量导入
     */
    @SDK.MethodService(description = "tag变量Excel导入")
    public String excelImport(RecordSet rs, String fileId, String edgeId) {
        // Both arguments are required, and a blank value throws before the file is read.
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }
        if (StringUtils.isBlank(edgeId)) {
            throw new ArgumentNullException("edge_id不能为空");
        }
        //读取文件
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        // The attachment is looked up by key only for its name, which is stored in the error
        // record; if nothing matches, the import stops.
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        // Stays empty when neither sheet reports errors, and that empty string is what gets
        // returned.
        String result = "";
        //成功数量
        int successCount = 0;
        //失败数量
        int errorCount = 0;
        String fileName = (String) fileResult.get(0).get("name");
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        // The result is keyed by sheet name, and each row is keyed by column header, which is
        // matched against display names below.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);
        List<Map<String, Object>> ioExcelList = fileMap.get("Tag");
        // An empty Tag sheet stops the whole import before anything is written.
        if (CollectionUtils.isEmpty(ioExcelList)) {
            throw new AppException("导入的tag名称不能为空，请检查导入文件");
        }
        List<Map<String, Object>> tagDetailExcelList = fileMap.get("Tag详情");
        if (CollectionUtils.isEmpty(ioExcelList)) {
            throw new AppException("导入的Tag详情不能为空，请检查导入文件");
        }
        ModelMeta originModel = rs.getMeta().get("iiot_edgesync_engintag").getModel();
        // Property metadata of the engintag model, used to turn each Excel header into a field
        // name by its display name.
        Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
        RecordSet tag_rs = rs.getMeta().get("iiot_edgesync_engintag");
        List<Map<String, Object>> createList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        // Holds the tag names accepted so far, both to reject repeats within the file and to pass
        // to the detail import.
        List<String> tagList = new ArrayList<>();
        // Rows are handled one by one: any exception moves the row to errorData instead of
        // stopping the import.
        for (Map<String, Object> excelData : ioExcelList) {
            try {
                Map<String, Object> rowData = new HashMap<>();
                for (String key : excelData.keySet()) {
                    // The 实体名称 column is exported but ignored here, so it never reaches rowData.
                    if (Objects.equals(key, "实体名称")) {
                        continue;
                    }
                    // A header that matches no property's display name is dropped without an
                    // error.
                    Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(key)).findFirst();
                    if (property.isPresent()) {
                        String newKey = property.get().getName();
                        if (newKey.equals("tag_name")) {
                            Object val = excelData.get(key);
                            // The tag name must start with "Tag."; e.g. "Tag.temp1" passes, while
                            // "temp1" or an empty cell fails the row.
                            if (val == null || !val.toString().startsWith("Tag.")) {
                                throw new AppException(String.format("Tag名称 %s 为空或者不合法", val));
                            }
                            String tagName = val.toString();
                            // A name already seen earlier in the file fails this row, and the
                            // first occurrence is kept.
                            if (tagList.contains(tagName)) {
                                throw new AppException(String.format("导入了相同的tag名称 %s", val));
                            }
                            tagList.add(tagName);
                        }
                        rowData.put(newKey, excelData.get(key));
                    }
                }
                rowData.put("edge_id", edgeId);
                // The lookup filters on tag_name alone; a match turns the row into an update that
                // carries that record's id.
                RecordSet io_exists = tag_rs.find(Filter.equal("tag_name", rowData.get("tag_name")), 1, 0, "");
                if (io_exists != null && io_exists.any()) {
                    rowData.put("id", io_exists.getId());
                    updateList.add(rowData);
                } else {
                    createList.add(rowData);
                }
                // Counts the row as a success before anything is written, since both batch writes
                // happen after the loop.
                successCount++;
            } catch (Exception e) {
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                // The message is cut to 1000 characters before it goes into the error row.
                if (message.length() > 1000) {
                    message = message.substring(0, 1000);
                }
                errorMap.put("异常信息", message);
                // The error row puts 异常信息 first and then the original cells in their own order.
                errorMap.putAll(excelData);
                errorData.add(errorMap);
                errorCount++;
            }
        }
        // Updates are written before creates, each in one batch after every row has been checked;
        // these calls are outside the per-row catch.
        if (!updateList.isEmpty()) {
            tag_rs.batchUpdate(updateList);
        }
        if (!createList.isEmpty()) {
            tag_rs.create(createList);
        }

        // Detail rows are imported against the tag names accepted from this file; a non-empty
        // result carries error_data and msg.
        Map<String, Object> detailRes = (Map<String, Object>) rs.getMeta().get("iiot_edgesync_engintag_detail").call("dealTagDetailImportData", tagDetailExcelList, tagList, edgeId);
        LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
        if (!errorData.isEmpty()) {
            entityErrorMap.put("Tag", errorData);
            // E.g. 8 good rows and 2 bad ones give "Tag共导入成功8条，失败2条…".
            result = String.format("Tag共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件 ", successCount, errorCount);
        }
        if (!detailRes.isEmpty()) {
            entityErrorMap.put("Tag详情", detailRes.get("error_data"));
            // The detail message is appended to the Tag summary, or stands alone when the Tag
            // sheet had no errors.
            result += detailRes.get("msg").toString();
        }
        // One error record per import covers both sheets, and it is serialized with null values
        // kept so that empty cells still appear.
        if (!entityErrorMap.isEmpty()) {
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_edgesync_engintag");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
            }});
        }
        return result;
    }


    /**
     * @description 编辑下载excel的模板
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        // Each sheet has one row of empty strings, so the file carries only the headers in this
        // order, plus the same comments and validations as an export.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {{
            put("Tag", new ArrayList<Map<String, Object>>() {{
                add(new LinkedHashMap<String, Object>() {{
                    put("Tag名称", "");
                    put("描述", "");
                    put("实体名称", "");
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
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("Tag", EdgeProjectConstant.TAG_COMMENT_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("Tag", EdgeProjectConstant.TAG_VALIDATION_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
    }

    /**
     * Builds a new map on each call, pairing each sheet name with the same column comments that
     * export and template use.
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
            put("Tag", EdgeProjectConstant.TAG_COMMENT_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_COMMENT_MAP);
        }};
        return commentMaps;
    }

    /**
     * Builds a new map on each call, pairing each sheet name with the same validation lists that
     * export and template use.
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
            put("Tag", EdgeProjectConstant.TAG_VALIDATION_MAP);
            put("Tag详情", EdgeProjectConstant.TAG_DETAIL_VALIDATION_MAP);
        }};
        return validationMaps;
    }
}
