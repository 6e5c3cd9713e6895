/*
 * Extends the thing-model record type with alarm-rule behaviour, and each hook first runs the
 * parent implementation through callSuper before adding its alarm-rule part. On copy it clones the
 * old model's model-level rules (entity_id null or empty) onto the new model, rewriting the model
 * name inside their expressions. On delete it removes the model's rules. For Excel it supplies an
 * "alarm rules" sheet for export and templates, its cell comments and validation entries, and on
 * import it sorts sheet rows into creates and updates, returning failed rows with a message. Every
 * hook except afterCopy catches its own errors and logs them, returning whatever result it had
 * built, so an alarm failure does not abort the surrounding model operation.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.DataUtil2;
import com.lanrilor.iiot.apps.alarm.common.ModelUtil;
import com.lanrilor.iiot.apps.alarm.common.enums.AlarmComplexTypeEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.AlarmModeEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.AlarmTypeEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.DateTypeEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.ExportBooleanEnums;
import com.lanrilor.iiot.apps.alarm.common.enums.ExportExcelTitleEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_model", parent = "iiot_thing_model")
public class ThingModelAlarmRulesExt extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingModelAlarmRulesExt.class);

    /**
     * One-to-many link from a model to its iiot_alarm_rules records through their model_id field,
     * with cascade on delete.
     */
    static Property iiot_alarm_rules_ids = Property.OneToMany("iiot_alarm_rules", "model_id").onDelete("cascade").displayName("报警规则");

    /**
     * Runs after a model is copied; if either id is blank, nothing beyond the parent step happens.
     */
    public void afterCopy(RecordSet rs, String old_model_id, String new_model_id) {
        rs.callSuper(ThingModelAlarmRulesExt.class, "afterCopy", old_model_id, new_model_id);
        if (StringUtils.isBlank(old_model_id) || StringUtils.isBlank(new_model_id)) {
            return;
        }

        // Fetches only the name, at most one row, because the names are needed to rewrite rule
        // expressions.
        List<Map<String, Object>> oldModelList = rs.getMeta().get("iiot_thing_model").search(Filter.equal("id", old_model_id), Arrays.asList("name"), 1, 0, null);
        if (oldModelList.size() == 0) {
            logger.error("物模型复制时，报警复制异常，找不到该物模型id: {}", old_model_id);
            return;
        }

        List<Map<String, Object>> newModelList = rs.getMeta().get("iiot_thing_model").search(Filter.equal("id", new_model_id), Arrays.asList("name"), 1, 0, null);
        if (newModelList.size() == 0) {
            logger.error("物模型复制时，报警复制异常，找不到新该物模型id: {}", new_model_id);
            return;
        }

        String oldModelName = (String) oldModelList.get(0).get("name");
        String newModelName = (String) newModelList.get(0).get("name");

        RecordSet alarmRuleRs = rs.getMeta().get("iiot_alarm_rules");
        Filter modelFilter = Filter.equal("model_id", old_model_id);
        // Restricts the copy to rules not bound to an entity, whose entity_id is empty or null;
        // entity-level rules stay with the old model only.
        modelFilter.and(Filter.equal("entity_id", "").or(Filter.equalNull("entity_id")));
        // Reads at most 10000 rules, newest first by create_date and then by id.
        List<Map<String, Object>> ruleMapList = alarmRuleRs.search(modelFilter, Arrays.asList("*"), 10000, 0, "create_date desc,id");
        if (Objects.isNull(ruleMapList) || ruleMapList.isEmpty()) {
            return;
        }
        List<String> complexExpressProperties = Arrays.asList("alarm_custom_rules", "alarm_release_value");
        for (Map<String, Object> alarmRuleItem : ruleMapList) {
            // Pointing the row at the new model and dropping its id makes the later create insert
            // fresh records rather than reuse the old ids.
            alarmRuleItem.put("model_id", new_model_id);
            alarmRuleItem.remove("id");

            for (String complexProperty : complexExpressProperties) {
                if (!alarmRuleItem.containsKey(complexProperty) || StringUtils.isBlank((String) alarmRuleItem.get(complexProperty))) {
                    continue;
                }
                // Only occurrences wrapped in dots are replaced; for example, with old name pump
                // and new name pump2, the text a.pump.temp becomes a.pump2.temp, while pumpX is
                // left alone.
                String finalComplexExpress = alarmRuleItem.get(complexProperty).toString().replace("." + oldModelName + ".", "." + newModelName + ".");
                alarmRuleItem.put(complexProperty, finalComplexExpress);
            }
        }

        // All cloned rules are created in one call on the alarm-rule record set.
        alarmRuleRs.call("create", ruleMapList);
    }

    @Override
    public boolean delete(RecordSet rs) {
        rs.callSuper(ThingModelAlarmRulesExt.class, "delete");
        try {
            RecordSet alarmRs = rs.getMeta().get("iiot_alarm_rules").find(Filter.in("model_id", Arrays.asList(rs.getIds())), 1000000, 0, null);
            if (alarmRs != null && alarmRs.any()) {
                alarmRs.delete();
            }
        } catch (Exception e) {
            logger.error("报警app, 物模型删除时，删除报警规则异常， 模型id:{}", rs.getIds(), e);
        }
        return true;
    }

    /**
     * Adds an "alarm rules" sheet to the parent's export sheets for the given models, with an
     * owning-model-name column placed in front of the columns the alarm-rule type produces.
     */
    public static Map<String, List<Map<String, Object>>> getExportSheet(RecordSet rs, List<String> modelIds) {
        Map<String, List<Map<String, Object>>> result = (Map) rs.callSuper(ThingModelAlarmRulesExt.class, "getExportSheet", modelIds);
        try {
            // The parent may return no map, so a new one is started to hold the alarm sheet.
            if (result == null) {
                result = new HashMap<>();
            }
            List<Map<String, Object>> exportList = new ArrayList<>();
            RecordSet alarmRulesRs = rs.getMeta().get("iiot_alarm_rules");
            // Exports only model-level rules, whose entity_id is null or empty, for all requested
            // models in one query.
            List<Map<String, Object>> alarmSearchList = alarmRulesRs.search(Filter.AND(Filter.in("model_id", modelIds),
                    Filter.OR(Filter.equalNull("entity_id"), Filter.equal("entity_id", ""))), Arrays.asList("*"), 100000000,
                    0, "");
            // With no rules, the sheet gets a single blank template row: the first template row
            // from getEmptyExportTemplate is replaced by a copy with an empty owning-model-name
            // column in front, so for example a row with columns A and B becomes a row with
            // owning-model-name, A and B.
            if (alarmSearchList == null || alarmSearchList.size() == 0) {
                exportList = (List<Map<String, Object>>) alarmRulesRs.call("getEmptyExportTemplate");
                Map<String, Object> templateData = new LinkedHashMap<>();
                templateData.put("所属模型名称", "");
                templateData.putAll(exportList.get(0));
                exportList.remove(0);
                exportList.add(templateData);
            } else {
                // Groups rules by model_id so each model's name lookup and formatting run once.
                Map<String, List<Map<String, Object>>> modelIdDataMap = alarmSearchList.stream()
                        .collect(Collectors.groupingBy(item -> item.get("model_id").toString()));
                String tenantId = rs.getMeta().getTenantId();
                for (String modelId : modelIdDataMap.keySet()) {
                    ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                    // Rules of a model whose metadata cannot be found are left out of the sheet
                    // without an error.
                    if (modelMeta == null) {
                        continue;
                    }
                    String modelNameWithTenantId = modelMeta.getName();
                    // Converts the stored model name, with the current tenant id, into the form
                    // written to the sheet, so the import can match it back.
                    String modelName = DataUtil2.transFinalName2OriginalName(modelNameWithTenantId, tenantId);
                    List<Map<String, Object>> alarmList = modelIdDataMap.get(modelId);
                    // Row formatting is delegated to getExportList on the alarm-rule type; this
                    // method only prefixes the model name.
                    List<Map<String, Object>> exportListByModel = (List<Map<String, Object>>) rs.getMeta().get("iiot_alarm_rules").call("getExportList", alarmList);
                    for (Map<String, Object> exportItemByAlarm : exportListByModel) {
                        // A LinkedHashMap keeps the owning-model-name column first, ahead of the
                        // alarm columns in their original order.
                        Map<String, Object> exportData = new LinkedHashMap<>();
                        exportData.put("所属模型名称", modelName);
                        exportData.putAll(exportItemByAlarm);
                        exportList.add(exportData);
                    }
                }
            }
            result.put("报警规则", exportList);
        } catch (Exception e) {
            logger.error("物模型导出时，导出报警异常， 模型id:{}", modelIds, e);
        }
        return result;
    }

    /**
     * Adds cell comments for the alarm sheet: the owning-model-name column is marked as required,
     * followed by the shared alarm-rule comments; a failure leaves the parent's map as it was.
     */
    public Map<String, Map<String, String>> getCommentMap(RecordSet rs) {
        Map<String, Map<String, String>> result = (Map<String, Map<String, String>>) rs.callSuper(ThingModelAlarmRulesExt.class, "getCommentMap");
        try {
            Map<String, String> alarmComment = new HashMap<>();
            alarmComment.put("所属模型名称", "请输入所属模型名称，必填");
            alarmComment.putAll(AlarmConstant.ALARM_RULE_COMMENT_MAP);
            result.put("报警规则", alarmComment);
        } catch (Exception e) {
            logger.error("物模型导出时，获取报警批注信息异常， 模型id:{}", rs.getIds(), e);
        }
        return result;
    }

    /**
     * Adds validation entries for the alarm sheet, an entry for the owning-model-name column whose
     * message limits its length, followed by the shared alarm-rule rules.
     */
    public Map getValidationMap(RecordSet rs) {
        Map<String, Map<String, List<Object>>> result = (Map<String, Map<String, List<Object>>>) rs.callSuper(ThingModelAlarmRulesExt.class, "getValidationMap");
        try {
            Map<String, List<Object>> alarmComment = new HashMap<>();
            alarmComment.put("所属模型名称",
                    Arrays.asList(6, 7, 128, null, "长度不能大于128"));
            alarmComment.putAll(AlarmConstant.ALARM_RULE_VALIDATION_MAP);
            result.put("报警规则", alarmComment);
        } catch (Exception e) {
            logger.error("物模型导出时，获取报警批注信息异常， 模型id:{}", rs.getIds(), e);
        }
        return result;
    }

    /**
     * Imports the "alarm rules" sheet after the parent import: rows are grouped by owning model
     * name, resolved to model ids, converted from labels to stored values, checked, then created
     * or updated in batches per model; rejected rows come back under the same sheet key with a
     * leading error column.
     */
    public LinkedHashMap<String, Object> excelImportProcess(RecordSet rs, String fileId, Map<String, List<Map<String, Object>>> fileMap) {
        LinkedHashMap<String, Object> result = (LinkedHashMap<String, Object>) rs.callSuper(ThingModelAlarmRulesExt.class, "excelImportProcess", fileId, fileMap);
        try {
            if (!fileMap.containsKey("报警规则")) {
                return result;
            }
            List<Map<String, Object>> alarmDataList = fileMap.get("报警规则");
            if (alarmDataList == null || alarmDataList.size() == 0) {
                return result;
            }
            Map<String, List<Map<String, Object>>> modelNameDataMap = alarmDataList.stream()
                    .collect(Collectors.groupingBy(item -> Objects.toString(item.get("所属模型名称"), "")));
            List<String> modelNameList = modelNameDataMap.keySet().stream().collect(Collectors.toList());
            List<Map<String, Object>> modelList = rs.getMeta().get("iiot_thing_model").search(Filter.in("name", modelNameList),
                    Collections.singletonList("name"), 100000000, 0, "");
            // If none of the names matches a model, the method returns without importing and
            // without adding error rows.
            if (modelList == null || modelList.size() == 0) {
                return result;
            }
            List<String> modelIds = new ArrayList<>();
            Map<String, String> modelNameIdMap = new HashMap<>();
            for (Map<String, Object> modelItem : modelList) {
                modelNameIdMap.put(modelItem.get("name").toString(), modelItem.get("id").toString());
                modelIds.add(modelItem.get("id").toString());
            }
            List<Map<String, Object>> errorListAll = new ArrayList<>();
            // Collects alarm ids across all model groups, so a duplicate id is caught even when
            // the two rows belong to different models.
            List<String> alarmIds = new ArrayList<>();
            for (String modelName : modelNameDataMap.keySet()) {
                String modelId = modelNameIdMap.get(modelName);
                if (StringUtils.isBlank(modelId)) {
                    // Every row of an unknown model name is reported with the same message, and
                    // none of them is imported.
                    List<Map<String, Object>> errorList = getErrorMapList("所属模型名称【" + modelName + "】不存在", modelNameDataMap.get(modelName));
                    errorListAll.addAll(errorList);
                    continue;
                }

                List<Map<String, Object>> modelAlarmList = modelNameDataMap.get(modelName);
                // 根据导入的excel中的报警id列的信息，查询数据库中已经存在的报警id
                List<String> alarmIdsByExcel = new ArrayList<>();
                for (int i = 0; i < modelAlarmList.size(); i++) {
                    Map<String, Object> excelData = modelAlarmList.get(i);
                    String alarmId = (String) excelData.get(ExportExcelTitleEnums.EXCEL_ID.getDisplayName());
                    if (StringUtils.isNotBlank(alarmId)) {
                        alarmIdsByExcel.add(alarmId);
                    }
                }
                List<Map<String, Object>> existList = new ArrayList<>();
                // One query fetches the rules that already exist for the ids given in this model's
                // rows, to tell updates from creates.
                if (alarmIdsByExcel.size() > 0) {
                    existList = rs.getMeta().get("iiot_alarm_rules").search(Filter.in("id", alarmIdsByExcel), Arrays.asList("*"), 100000000, 0, "");
                }
                List<Map<String, Object>> addList = new ArrayList<>();
                List<Map<String, Object>> addExcelDataList = new ArrayList<>();
                List<Map<String, Object>> updateList = new ArrayList<>();
                List<Map<String, Object>> updateExcelDataList = new ArrayList<>();

                // Each row is handled inside its own try, so one bad row becomes an error row
                // while the others still go on to the batch steps.
                for (Map<String, Object> excelData : modelAlarmList) {
                    try {
                        Map<String, Object> rowData = new HashMap<>();
                        rowData.put("model_id", modelId);
                        for (String label : excelData.keySet()) {
                            // Headers are trimmed and mapped to property names; columns with no
                            // mapped property are dropped.
                            String property = ExportExcelTitleEnums.getPropertyByDisplayName(label.trim());
                            if (StringUtils.isBlank(property)) {
                                continue;
                            }
                            Object value = excelData.get(label);
                            // Enum columns arrive as display labels and are turned into stored
                            // values before the row is saved.
                            if ("alarm_type".equals(property)) {
                                value = AlarmTypeEnums.getValueByLabel(value);
                            }
                            if ("is_alarm_release_confirm".equals(property)) {
                                value = ExportBooleanEnums.getValueByLabel(value);
                            }
                            if ("complex_rules".equals(property)) {
                                value = AlarmComplexTypeEnums.getValueByLabel(value);
                            }
                            if ("alarm_release_value".equals(property)) {
                                rowData.put("alarm_release", true);  // 导入的时候，只要有放松值，就认为放松值可用
                            }
                            if ("alarm_mode".equals(property)) {
                                value = AlarmModeEnums.getValueByLabel(value);
                            }
                            if ("date_type".equals(property)) {
                                value = DateTypeEnums.getValueByLabel(value);
                            }

                            rowData.put(property, value);
                        }

                        // The name check runs before checkImportRowData, so a row without a name
                        // fails with this message.
                        if (StringUtils.isBlank((String) rowData.get("name"))) {
                            throw new AppException("【报警名称】不能为空");
                        }
                        // 检查每行数据的合法性
                        rs.getMeta().get("iiot_alarm_rules").call("checkImportRowData", rowData);
                        // 检查报警id在excel文件里是不是重复
                        String alarmId = MapUtils.getString(rowData, "id");
                        // An id is required on every row; a blank id is rejected here, so every
                        // row reaching the add or update decision carries one.
                        if (StringUtils.isBlank(alarmId)) {
                            throw new AppException("【报警ID】的值不能为空，请检查");
                        }
                        if (StringUtils.isNotBlank(alarmId)) {
                            if (alarmIds.contains(alarmId)) {
                                throw new AppException("【报警ID】" + rowData.get("id") + "已存在，不允许EXCEL里重复");
                            }
                            alarmIds.add(alarmId);
                        }

                        // An id found among existing rules of the same model becomes an update,
                        // one found under another model is rejected, and an id not found becomes a
                        // create; for example, ids r1 (existing here) and r9 (new) give one update
                        // and one create.
                        if (existList.size() == 0 || StringUtils.isBlank((String) rowData.get("id"))) {
                            addList.add(rowData);
                            addExcelDataList.add(excelData);
                        } else {
                            Map<String, Object> existItem = existList.stream().filter(bean -> bean.get("id").equals(rowData.get("id"))).findFirst().orElse(null);
                            if (existItem != null) {
                                if (!modelId.equals(existItem.get("model_id"))) {
                                    throw new AppException("【报警ID】" + rowData.get("id") + "已在其他物模型存在，物模型id:" + existItem.get("model_id"));
                                } else {
                                    updateList.add(rowData);
                                    updateExcelDataList.add(excelData);
                                }
                            } else {
                                addList.add(rowData);
                                addExcelDataList.add(excelData);
                            }
                        }
                    } catch (Exception e) {
                        Map<String, Object> errorMap = getErrorMap(e.getMessage(), excelData);
                        errorListAll.add(errorMap);
                    }
                }

                if (addList.size() > 0) {
                    try {
                        // Creates this model's new rows in one call; if it fails, every row of
                        // that batch is reported with the exception message, or an unknown-error
                        // text when it is blank.
                        rs.getMeta().get("iiot_alarm_rules").create(addList);
                    } catch (Exception e) {
                        logger.error("报警规则导入异常", e);
                        String message = e.getMessage();
                        if (StringUtils.isBlank(message)) {
                            message = "未知错误";
                        }
                        List<Map<String, Object>> errorList = getErrorMapList(message, addExcelDataList);
                        errorListAll.addAll(errorList);
                    }
                }
                if (updateList.size() > 0) {
                    try {
                        // After the batch update succeeds, the updated ids are published on the
                        // iiot:queue:data:alarm_rule channel through redis_utils, for example ids
                        // a and b give rule|update|a,b; a failure in either step reports every row
                        // of the update batch.
                        rs.getMeta().get("iiot_alarm_rules").batchUpdate(updateList);
                        List<String> rsIds = updateList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
                        String idStr = StringUtils.join(rsIds, ",");
                        RecordSet redis = rs.getMeta().get("redis_utils");
                        String message = String.format("rule|update|%s", idStr);
                        redis.call("publish", "iiot:queue:data:alarm_rule", message);
                    } catch (Exception e) {
                        String message = e.getMessage();
                        if (StringUtils.isBlank(message)) {
                            message = "未知错误";
                        }
                        List<Map<String, Object>> errorList = getErrorMapList(message, updateExcelDataList);
                        errorListAll.addAll(errorList);
                    }
                }
            }
            // The sheet entry is added only when some row failed, so an import with no errors
            // leaves the parent result without it.
            if (errorListAll.size() > 0) {
                result.put("报警规则", errorListAll);
            }
        } catch (Exception e) {
            logger.error("物模型导入里，报警规则拓展异常", e);
        }
        return result;
    }

    /**
     * Adds a one-row blank "alarm rules" sheet to the parent template, with an empty
     * owning-model-name column in front of the alarm-rule template's first row.
     */
    public Map getSheetTemplate(RecordSet rs) {
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) rs.callSuper(ThingModelAlarmRulesExt.class, "getSheetTemplate");
        try {
            List<Map<String, Object>> exportList = (List<Map<String, Object>>) rs.getMeta().get("iiot_alarm_rules").call("getEmptyExportTemplate");
            Map<String, Object> templateData = new LinkedHashMap<>();
            templateData.put("所属模型名称", "");
            templateData.putAll(exportList.get(0));
            result.put("报警规则", Arrays.asList(templateData));
        } catch (Exception e) {
            logger.error("物模型导出模板，报警规则的sheet导出异常", e);
        }
        return result;
    }

    /**
     * Builds an error row with the message as its first column followed by the original cells;
     * messages over 1000 characters are cut, so a 1500-character message keeps its first 1000.
     */
    private Map<String, Object> getErrorMap(String errorMsg, Map<String, Object> excelData) {
        if (errorMsg != null && errorMsg.length() > 1000) {
            errorMsg = errorMsg.substring(0, 1000);
        }
        LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
        errorMap.put("异常信息", errorMsg);
        errorMap.putAll(excelData);
        return errorMap;
    }

    /**
     * Gives every row of a failed group or batch the same message, keeping the rows in their input
     * order.
     */
    private List<Map<String, Object>> getErrorMapList(String errorMsg, List<Map<String, Object>> excelDataList) {
        List<Map<String, Object>> errorList = new ArrayList<>();
        for (Map<String, Object> excelData : excelDataList) {
            errorList.add(getErrorMap(errorMsg, excelData));
        }
        return errorList;
    }

}
