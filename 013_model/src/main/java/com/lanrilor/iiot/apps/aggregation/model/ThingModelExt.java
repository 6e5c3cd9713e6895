/*
 * Adds aggregation-rule handling to the thing model, so rules follow a model through copy, delete,
 * Excel export and Excel import. Each override first runs the parent behaviour through
 * rs.callSuper and then adds to its result. All rule work goes through the iiot_aggregation_rule
 * record set. The Excel methods share the sheet key 聚合规则 (aggregation rule) and a leading 所属模型名称
 * (owning model name) column, so export, template, comment, validation and import stay in step.
 * Rule failures are caught and logged, so the parent result is returned even when the rule part
 * fails.
 */
package com.lanrilor.iiot.apps.aggregation.model;

import com.lanrilor.iiot.apps.aggregation.common.AggregationConstant;
import com.lanrilor.iiot.apps.aggregation.common.DataUtil2;
import com.lanrilor.iiot.apps.aggregation.common.ModelUtil;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExportExcelTitleEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.OneToMany;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_thing_model",
		parent = "iiot_thing_model",
		type = Model.ModelType.Buss,
		isAutoLog = Bool.True,
		displayFormat = "{name}"
)
public class ThingModelExt extends BaseModel<ThingModelExt> {
    private static final Logger logger = LoggerFactory.getLogger(ThingModelExt.class);

    /**
     * Non-stored one-to-many view of the rules whose model_id points at this model; store = false
     * keeps it out of this model's own columns.
     */
    @OneToMany(targetModel = "iiot_aggregation_rule", targetProperty = "model_id")
    @Property(displayName = "聚合规则", store = false)
    private List<AggregationRule> aggregation_rule;

    /**
     * After the parent copy, clones the old model's model-level rules onto the new model;
     * entity-bound rules are left behind.
     */
    public void afterCopy(RecordSet rs, String old_model_id, String new_model_id) {
        rs.callSuper(ThingModelExt.class, "afterCopy", old_model_id, new_model_id);
        // With either id blank there is no source or target to copy between, so only the parent
        // copy takes effect.
        if(StringUtils.isBlank(old_model_id) || StringUtils.isBlank(new_model_id)) {
            return;
        }
        try {
            RecordSet aggRuleRs  = rs.getMeta().get("iiot_aggregation_rule");
            RecordSet userProgRs = rs.getMeta().get("iiot_program_user_program");
            RecordSet ruleEngine = rs.getMeta().get("iiot_ruleengine");
            Filter modelFilter = Filter.equal("model_id",old_model_id);
            // Matches rules with an empty or null entity_id, meaning rules set on the model itself
            // rather than on one entity.
            modelFilter.and(Filter.equal("entity_id","").or(Filter.equalNull("entity_id")));
            // Reads at most 10000 rules, ordered by id, with all fields; rules beyond that limit
            // are not copied.
            List<Map<String, Object>> aggMapList = aggRuleRs.search(modelFilter, Arrays.asList("*"), 10000, 0, "id");
            if (CollectionUtils.isEmpty(aggMapList)) {
                return;
            }
            for (Map<String, Object> aggMap : aggMapList) {
                try {
                    // Pointing the row at the new model and dropping its id makes create insert a
                    // new record instead of clashing with the source rule.
                    aggMap.put("model_id",new_model_id);
                    aggMap.remove("id");
                    try {
                        // A failed create is logged with the row and the loop goes on, so one bad
                        // rule does not stop the rest from being copied.
                        aggRuleRs.create(aggMap);
                    } catch (Exception e) {
                        logger.error("物模型复制，聚合规则复制失败，参数：{}", aggMap, e);
                    }
                } catch (Exception e) {
                    logger.error("物模型复制，聚合规则复制失败，参数:{}", aggMap, e);
                }
            }
        } catch (Exception e) {
            logger.error("聚合规则复制失败：", e);
        }
    }

    /**
     * Runs the parent delete first, then removes every rule of the deleted models, entity-bound
     * ones included, up to 1000000 records. Errors are only logged, and the method returns true in
     * every case.
     */
    public boolean delete(RecordSet rs) {
        rs.callSuper(ThingModelExt.class, "delete");
        try {
            RecordSet aggRs = rs.getMeta().get("iiot_aggregation_rule").find(Filter.in("model_id", Arrays.asList(rs.getIds())), 1000000, 0, null);
            if (aggRs != null && aggRs.any()) {
                aggRs.delete();
            }
        } catch (Exception e) {
            logger.error("聚合规则app, 物模型删除时，删除聚合规则异常， 模型id:{}", rs.getIds(),e);
        }
        return true;
    }

    public static Map<String, List<Map<String, Object>>> getExportSheet(RecordSet rs, List<String> modelIds) {
        // The parent sheets are kept, and the rule sheet is added under its own key.
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) rs.callSuper(ThingModelExt.class, "getExportSheet", modelIds);
        try {
            // A null parent result is replaced so the rule sheet can still be added.
            if (result == null) {
                result = new HashMap<>();
            }
            Map<String, List<Map<String, Object>>> exportMap = new LinkedHashMap<>();

            List<String> exportProperties = new ArrayList<>();
            exportProperties.add("name");
            exportProperties.add("aggregation_rule_id");
            exportProperties.add("condition_easy");
            exportProperties.add("exec_strategy");
            exportProperties.add("description");
            exportProperties.add("condition_easy");
            exportProperties.add("auto_exec");
            exportProperties.add("history_database_exec");
            exportProperties.add("model_id");
            exportProperties.add("description");
            exportProperties.add("agg_mode");
            exportProperties.add("agg_status");
            exportProperties.add("agg_data_type");
            exportProperties.add("agg_dest_table");
            exportProperties.add("agg_strategy_sequence");
            exportProperties.add("agg_strategy_struct");
            exportProperties.add("dest_store");
            exportProperties.add("exec_strategy");

            Filter filter = Filter.in("model_id",modelIds);
            // Only enabled rules (is_enable "1") with no entity are exported, which matches the
            // model-level rules that afterCopy clones.
            filter.and(Filter.equal("is_enable", "1"));
            filter.and(Filter.equalNull("entity_id").or(Filter.equal("entity_id","")));
            // searchOrigin is asked for the listed columns and returns raw rows; getExportList
            // below turns them into sheet rows.
            List<Map<String, Object>> aggSearchList = (List<Map<String, Object>>) rs.getMeta().get("iiot_aggregation_rule").call("searchOrigin", filter, exportProperties, 100000000, 0, "");
            List<Map<String, Object>> exportList = new ArrayList<>();
            // With no rules, the sheet still gets a row: the first template row, with a blank
            // owning-model column put in front, is moved to the end of the list.
            if(aggSearchList == null || aggSearchList.size() == 0){
                //空，使用空模板
                 exportList = (List<Map<String, Object>>) rs.getMeta().get("iiot_aggregation_rule").call("getEmptyExportTemplate");
                Map<String, Object> templateData = new LinkedHashMap<>();
                templateData.put("所属模型名称", "");
                templateData.putAll(exportList.get(0));
                exportList.remove(0);
                exportList.add(templateData);
            }else{
                //数据，使用数据
                Map<String, List<Map<String, Object>>> modelIdDataMap = aggSearchList.stream().collect(Collectors.groupingBy(item -> item.get("model_id").toString()));

                String tenantId = rs.getMeta().getTenantId();

                for (String modelId : modelIdDataMap.keySet()) {
                    // Models that cannot be resolved are skipped, so their rules do not appear in
                    // the sheet.
                    ModelMeta modelMeta =ModelUtil.getModelById(rs, modelId);
                    if(modelMeta == null){
                        continue;
                    }
                    String modelNameWithTenantId = modelMeta.getName();
                    // The stored model name and the tenant id go through
                    // DataUtil2.transFinalName2OriginalName, and the result fills the owning-model
                    // column that import later matches against.
                    String modelName = DataUtil2.transFinalName2OriginalName(modelNameWithTenantId, tenantId);

                    List<Map<String, Object>> aggList = modelIdDataMap.get(modelId);
                    List<Map<String, Object>> exportListByModel = (List<Map<String, Object>>) rs.getMeta().get("iiot_aggregation_rule").call("getExportList", aggList);
                    for (Map<String, Object> exportItemByAgg : exportListByModel) {
                        // The name is put first so the LinkedHashMap keeps the owning-model column
                        // leftmost. If an export item has the same key, putAll overwrites the
                        // value but not the position.
                        Map<String, Object> exportData = new LinkedHashMap<>();
                        exportData.put("所属模型名称", modelName);
                        exportData.putAll(exportItemByAgg);
                        exportList.add(exportData);
                    }
                }
            }
            // This key is the one excelImportProcess reads back from the uploaded file.
            result.put("聚合规则", exportList);
        } catch (Exception e) {
            logger.error("物模型导出时，导出聚合规则异常， 模型id:{}", modelIds, e);
        }

        return result;
    }

    /**
     * Adds cell comments for the rule sheet: the owning-model column is marked as required,
     * followed by the shared rule comments. A null parent map makes put throw; the catch logs it
     * and null is returned.
     */
    public Map<String, Map<String, String>> getCommentMap(RecordSet rs) {
        Map<String, Map<String, String>> result = (Map) rs.callSuper(ThingModelExt.class, "getCommentMap");
        try {
            Map<String, String> alarmComment = new HashMap<>();
            alarmComment.put("所属模型名称", "请输入所属模型名称，必填");
            alarmComment.putAll(AggregationConstant.AGG_RULE_COMMENT_MAP);
            result.put("聚合规则", alarmComment);
        } catch (Exception e) {
            logger.error("物模型导出时，获取聚合规则批注信息异常， 模型id:{}", rs.getIds(), e);
        }
        return result;
    }


    /**
     * Adds the validation rules for the rule sheet: the owning-model column gets its own rule
     * list, ending in the message for lengths over 128, and the shared rule validations follow.
     */
    public Map getValidationMap(RecordSet rs) {
        Map<String, Map<String, List<Object>>> result = (Map) rs.callSuper(ThingModelExt.class, "getValidationMap");
        try {
            Map<String, List<Object>> alarmComment = new HashMap<>();
            alarmComment.put("所属模型名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
            alarmComment.putAll(AggregationConstant.AGG_RULE_VALIDATION_MAP);
            result.put("聚合规则", alarmComment);
        } catch (Exception e) {
            logger.error("物模型导出时，获取聚合规则批注信息异常， 模型id:{}", rs.getIds(), e);
        }
        return result;
    }

    /**
     * Imports the rule sheet. Rows are grouped by owning-model name and the names are resolved to
     * model ids. Each row is converted and checked, then sorted into update (its
     * aggregation_rule_id already exists for that model) or insert. Inserts are created in one
     * batch and updates saved in one batch. Failed rows are returned under the sheet key with an
     * error column added.
     */
    public LinkedHashMap<String, Object> excelImportProcess(RecordSet rs, String fileId, Map<String, List<Map<String, Object>>> fileMap) {
        LinkedHashMap<String, Object> result = (LinkedHashMap<String, Object>) rs.callSuper(ThingModelExt.class, "excelImportProcess", fileId,fileMap);
        try {
            // A file without a rule sheet, or with an empty one, leaves the parent result
            // unchanged.
            if(!fileMap.containsKey("聚合规则")){
                return result;
            }
            List<Map<String, Object>> aggDataList = fileMap.get("聚合规则");
            if(aggDataList == null || aggDataList.size() == 0){
                return result;
            }

            // A row without an owning-model name throws here; the outer catch logs it and no rows
            // from this sheet are imported or reported.
            Map<String, List<Map<String, Object>>> modelNameDataMap = aggDataList.stream().collect(Collectors.groupingBy(item -> item.get("所属模型名称").toString()));
            List<String> modelNameList = modelNameDataMap.keySet().stream().collect(Collectors.toList());
            // Names must match exactly. Each returned row's id is read below as well as the name
            // that was asked for.
            List<Map<String, Object>> modelList = rs.getMeta().get("iiot_thing_model").search(Filter.in("name",modelNameList), Collections.singletonList("name"), 100000000, 0, "");

            if(modelList == null){
                modelList = new ArrayList<>();
            }
            Map<String, String> modelNameIdMap = new HashMap<>();
            for (Map<String, Object> modelItem : modelList) {
                // If two models share a name, the later row's id wins.
                modelNameIdMap.put(modelItem.get("name").toString(), modelItem.get("id").toString());
            }

            List<Map<String, Object>> errorListAll = new ArrayList<>();
            List<Map<String, Object>> addList = new ArrayList<>();
            List<Map<String, Object>> addExcelDataList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            List<Map<String, Object>> updateExcelDataList = new ArrayList<>();

            for (String modelName : modelNameDataMap.keySet()) {
                String modelId = modelNameIdMap.get(modelName);
                // An unknown name fails every row in its group with the same message, which quotes
                // the name.
                if(StringUtils.isBlank(modelId)){
                    List<Map<String, Object>> errorList = getErrorMapList("所属模型名称【" + modelName + "】不存在", modelNameDataMap.get(modelName));
                    errorListAll.addAll(errorList);
                    continue;
                }

                List<Map<String, Object>> modelAggList = modelNameDataMap.get(modelName);
                List<String> aggRuleIdsByExcel = new ArrayList<>();
                for (int i = 0; i < modelAggList.size(); i++) {
                    Map<String, Object> excelData = modelAggList.get(i);
                    // The rule id is read by the Excel column title before conversion; blank ids
                    // are not collected, so those rows can only be inserted.
                    String aggRuleId = (String)excelData.get(ExportExcelTitleEnums.EXCEL_AGG_RULE_ID.getDisplayName());
                    if(StringUtils.isNotBlank(aggRuleId)){
                        aggRuleIdsByExcel.add(aggRuleId);
                    }
                }

                List<Map<String, Object>> existList = new ArrayList<>();
                // With no ids there is nothing to match, so the query is skipped and existList
                // stays empty.
                if(aggRuleIdsByExcel.size() > 0){
                    Filter filterAgg = Filter.equal("aggregation_rule_id", aggRuleIdsByExcel);
                    filterAgg.and(Filter.equal("model_id",modelId));
                    existList = rs.getMeta().get("iiot_aggregation_rule").search(filterAgg,Arrays.asList("*"), 100000000, 0, "");
                }

                for (Map<String, Object> excelData : modelAggList) {
                    try {
                        // The conversion and checkImportRowData throw on a bad row, and the
                        // message becomes that row's error. model_id is set before the check so
                        // the check can see it.
                        Map<String, Object> rowData = (Map<String, Object>) rs.getMeta().get("iiot_aggregation_rule").call("changeExcelDataToRowData", modelId, excelData);
                        rowData.put("model_id", modelId);
                        rs.getMeta().get("iiot_aggregation_rule").call("checkImportRowData", rowData);
                        String aggRuleId = (String) rowData.get("aggregation_rule_id");

                        // The match is by rule id. Merging the row into the stored record keeps
                        // its id, so batchUpdate changes that record. Two rows with the same id
                        // merge into the same map, and the later row's values win.
                        Map<String, Object> existData = existList.stream().filter(data -> aggRuleId.equals(data.get("aggregation_rule_id"))).findFirst().orElse(null);
                        if(existData != null){
                            existData.putAll(rowData);
                            updateList.add(existData);
                            updateExcelDataList.add(excelData);
                        }else{
                            addList.add(rowData);
                            addExcelDataList.add(excelData);
                        }
                    } catch (Exception e) {
                        Map<String, Object> errorMap = getErrorMap(e.getMessage(), excelData);
                        errorListAll.add(errorMap);
                    }
                }
            }

            // Inserts go as one batch. If it fails, every pending insert row gets the same
            // message, or 未知错误 (unknown error) when the message is blank.
            if (addList.size() > 0) {
                try {
                    rs.getMeta().get("iiot_aggregation_rule").create(addList);
                } catch (Exception e) {
                    logger.error("聚合规则导入异常", e);
                    String message = e.getMessage();
                    if (StringUtils.isBlank(message)) {
                        message = "未知错误";
                    }
                    List<Map<String, Object>> errorList = getErrorMapList(message, addExcelDataList);
                    errorListAll.addAll(errorList);
                }
            }

            // Updates are handled the same way: one batch, and one shared message on failure.
            if (updateList.size() > 0) {
                try {
                    rs.getMeta().get("iiot_aggregation_rule").batchUpdate(updateList);
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (StringUtils.isBlank(message)) {
                        message = "未知错误";
                    }
                    List<Map<String, Object>> errorList = getErrorMapList(message, updateExcelDataList);
                    errorListAll.addAll(errorList);
                }
            }

            // The sheet key is set only when errors exist, so its absence means every row was
            // saved.
            if (errorListAll.size() > 0) {
                result.put("聚合规则", errorListAll);
            }
        } catch (Exception e) {
            logger.error("物模型导入里，聚合规则拓展异常", e);
        }

        return result;
    }

    /**
     * Builds the blank download template for the rule sheet: only the first template row is used,
     * with the owning-model column put in front.
     */
    public Map getSheetTemplate(RecordSet rs) {
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) rs.callSuper(ThingModelExt.class, "getSheetTemplate");
        try {
            List<Map<String, Object>> exportList = (List<Map<String, Object>>) rs.getMeta().get("iiot_aggregation_rule").call("getEmptyExportTemplate");
            Map<String, Object> templateData = new LinkedHashMap<>();
            templateData.put("所属模型名称", "");
            templateData.putAll(exportList.get(0));
            // Arrays.asList gives a fixed-size list, so callers cannot add rows to it.
            result.put("聚合规则", Arrays.asList(templateData));
        } catch (Exception e) {
            logger.error("物模型导出模板，聚合规则的sheet导出异常", e);
        }

        return result;
    }

    /**
     * Builds one error row: the 异常信息 (error info) column comes first, then the row's original
     * cells. A message over 1000 characters is cut down, so a 1500-character message keeps its
     * first 1000.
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
     * Gives the same message to each row, used when a whole group or batch fails together.
     */
    private List<Map<String, Object>> getErrorMapList(String errorMsg, List<Map<String, Object>> excelDataList) {
        List<Map<String, Object>> errorList = new ArrayList<>();
        for (Map<String, Object> excelData : excelDataList) {
            errorList.add(getErrorMap(errorMsg, excelData));
        }
        return errorList;
    }
}
