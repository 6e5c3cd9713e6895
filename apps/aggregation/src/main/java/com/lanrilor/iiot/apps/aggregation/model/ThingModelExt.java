/*
 * Extends the thing-model business model so that copying, deleting, exporting and importing a
 * thing model also carries its aggregation rules. Each hook first runs the parent implementation
 * through rs.callSuper and then adds or adjusts aggregation-rule data. Any exception in the
 * aggregation part is caught and logged, so the parent's result is still returned. The export,
 * comment, validation and template hooks each add an entry keyed "聚合规则" to the map the parent
 * returned. Import reads the sheet of that name, matches rows to models by name and to existing
 * rules by rule id, and splits them into creates, updates and error rows. Rules bound to a
 * specific entity (non-empty entity_id) are left out of both copying and export.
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
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared with the same name as its parent model, so these methods act as hooks on
 * iiot_thing_model and reach the base behaviour through rs.callSuper.
 */
@Model(name = "iiot_thing_model", parent = "iiot_thing_model", type = Model.ModelType.Buss, isAutoLog = Bool.True, displayFormat = "{name}")
public class ThingModelExt extends BaseModel<ThingModelExt> {
    private static final Logger logger = LoggerFactory.getLogger(ThingModelExt.class);


    /**
     * Non-stored list of the aggregation rules whose model_id points at this model; with store =
     * false the thing model keeps no column for it.
     */
    @OneToMany(targetModel = "iiot_aggregation_rule", targetProperty = "model_id")
    @Property(displayName = "聚合规则", store = false)
    private List<AggregationRule> aggregation_rule;

    /**
     * Runs after the parent copy and duplicates the model-level aggregation rules of old_model_id
     * under new_model_id; if either id is blank, nothing is copied.
     */
    public void afterCopy(RecordSet rs, String old_model_id, String new_model_id) {
        rs.callSuper(ThingModelExt.class, "afterCopy", old_model_id, new_model_id);
        if (StringUtils.isBlank(old_model_id) || StringUtils.isBlank(new_model_id)) {
            return;
        }
        try {
            RecordSet aggRuleRs = rs.getMeta().get("iiot_aggregation_rule");

            rs.getMeta().get("iiot_program_user_program");

            rs.getMeta().get("iiot_ruleengine");
            //聚合规则
            Filter modelFilter = Filter.equal("model_id", old_model_id);
            // Only rules with an empty or null entity_id are copied, meaning those defined on the
            // model as a whole rather than on a single entity.
            modelFilter.and(Filter.equal("entity_id", "").or(Filter.equalNull("entity_id")));
            // Reads all fields of at most 10000 matching rules, ordered by id.
            List<Map<String, Object>> aggMapList = aggRuleRs.search(modelFilter, Arrays.asList("*"), 10000, 0, "id");
            if (CollectionUtils.isEmpty(aggMapList)) {
                return;
            }
            for (Map<String, Object> aggMap : aggMapList) {
                try {
                    // Each search row is reused as the create payload: model_id is pointed at the
                    // new model and id is dropped, so create inserts a fresh record instead of
                    // targeting the source rule.
                    aggMap.put("model_id", new_model_id);
                    aggMap.remove("id");
                    try {
                        // A failed create is logged and the loop continues, so one bad rule does
                        // not stop the remaining rules from being copied.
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
     * After the parent delete, removes every aggregation rule whose model_id is one of the deleted
     * record ids (up to 1000000). It returns true even when removing the rules fails, because that
     * error is only logged.
     */
    public boolean delete(RecordSet rs) {
        rs.callSuper(ThingModelExt.class, "delete");
        try {
            RecordSet aggRs = rs.getMeta().get("iiot_aggregation_rule").find(Filter.in("model_id", Arrays.asList(rs.getIds())), 1000000, 0, null);
            // The any() check skips the delete call when no rule matches.
            if (aggRs != null && aggRs.any()) {
                aggRs.delete();
            }
        } catch (Exception e) {
            logger.error("聚合规则app, 物模型删除时，删除聚合规则异常， 模型id:{}", rs.getIds(), e);
        }
        return true;
    }

    /**
     * Adds an "聚合规则" sheet to the sheets the parent export built for modelIds; a null parent
     * result is replaced by an empty map first.
     */
    public static Map<String, List<Map<String, Object>>> getExportSheet(RecordSet rs, List<String> modelIds) {
        Map<String, List<Map<String, Object>>> result = rs.callSuper(ThingModelExt.class, "getExportSheet", modelIds);
        try {
            if (result == null) {
                result = new HashMap<>();
            }
            // Fields read for each rule. dest_store and exec_strategy are overwritten further down
            // with values from the linked rule engine when one is found.
            List<String> exportProperties = new ArrayList<>();
            exportProperties.add("name");
            exportProperties.add("aggregation_rule_id");
            exportProperties.add("condition_easy");
            exportProperties.add("exec_strategy");
            exportProperties.add("auto_exec");
            exportProperties.add("history_database_exec");
            exportProperties.add("exec_time_rule");

            exportProperties.add("exec_time_frequency");
            exportProperties.add("exec_time_count");
            exportProperties.add("exec_time_unit");

            exportProperties.add("exec_time_repetition_frequency");
            exportProperties.add("exec_time_of_day");
            exportProperties.add("exec_time_day_of_week");
            exportProperties.add("exec_time_day_of_month");
            exportProperties.add("exec_time_end");

            exportProperties.add("model_id");
            exportProperties.add("description");
            exportProperties.add("agg_mode");
            exportProperties.add("agg_status");
            exportProperties.add("agg_data_type");
            exportProperties.add("agg_dest_table");
            exportProperties.add("agg_strategy_sequence");
            exportProperties.add("agg_strategy_struct");
            exportProperties.add("rule_engine_id");
            exportProperties.add("dest_store");
            exportProperties.add("exec_strategy");
            //聚合规则
            RecordSet aggregationRuleRs = rs.getMeta().get("iiot_aggregation_rule");
            // Only enabled rules (is_enable "1") that are model-level (entity_id null or empty)
            // for the requested models are exported.
            List<Map<String, Object>> aggRuleMapList = aggregationRuleRs.call("searchOrigin", Filter.AND(Filter.in("model_id", modelIds), Filter.equal("is_enable", "1"), Filter.OR(Filter.equalNull("entity_id"), Filter.equal("entity_id", ""))), exportProperties, 100000000, 0, "");
            List<Map<String, Object>> exportList = new ArrayList<>();
            if (CollectionUtils.isEmpty(aggRuleMapList)) {
                // With no rules to export, the sheet holds a single template row with the
                // model-name column placed first. For example, template row {A:"",B:""} becomes
                // {所属模型名称:"",A:"",B:""}. LinkedHashMap keeps that column order.
                exportList = aggregationRuleRs.call("getEmptyExportTemplate");
                Map<String, Object> templateData = new LinkedHashMap<>();
                templateData.put("所属模型名称", "");
                templateData.putAll(exportList.get(0));
                exportList.remove(0);
                exportList.add(templateData);
            } else {
                //需要导出的规则
                List<String> ruleEngineIds = aggRuleMapList.stream().filter(bean -> StringUtils.isNotBlank(MapUtils.getString(bean, "rule_engine_id"))).map(bean -> MapUtils.getString(bean, "rule_engine_id")).collect(Collectors.toList());

                //目标库
                List<String> ruleEngineProperties = Arrays.asList("dest_store", "exec_strategy");
                // One query fetches dest_store and exec_strategy for every referenced rule engine;
                // the limit equals the number of collected ids.
                List<Map<String, Object>> ruleEngineList = rs.getMeta().get("iiot_ruleengine").search(Filter.in("id", ruleEngineIds), ruleEngineProperties, ruleEngineIds.size(), 0, "");

                if (CollectionUtils.isNotEmpty(ruleEngineList)) {
                    for (Map<String, Object> aggRuleMap : aggRuleMapList) {
                        String ruleEngineId = MapUtils.getString(aggRuleMap, "rule_engine_id");
                        if (StringUtils.isBlank(ruleEngineId)) {
                            continue;
                        }
                        // Linear lookup of the rule's engine by id. A rule whose engine was not
                        // returned keeps the values from its own record.
                        Map<String, Object> ruleEngineItem = ruleEngineList.stream().filter(bean -> ruleEngineId.equals(bean.get("id"))).findFirst().orElse(null);
                        if (MapUtils.isNotEmpty(ruleEngineItem)) {
                            // Copies both engine properties onto the rule row, replacing the
                            // rule's own values, including with null when the engine has none.
                            ruleEngineProperties.forEach(bean -> aggRuleMap.put(bean, ruleEngineItem.get(bean)));
                        }
                    }
                }
                // 补全 所属模型 供参考  （模型使用租户id进行拓展后，导出给用户看的时候要将租户id去掉。）
                Map<String, List<Map<String, Object>>> mId2AggRuleMapList = aggRuleMapList.stream().collect(Collectors.groupingBy(item -> MapUtils.getString(item, "model_id")));
                String modelName, modelNameWithTenantId;
                String tenantId = rs.getMeta().getTenantId();
                for (String mId : mId2AggRuleMapList.keySet()) {
                    // A model id that does not resolve to model metadata is skipped, so its rules
                    // are left out of the sheet.
                    ModelMeta modelMeta = ModelUtil.getModelById(rs, mId);
                    if (modelMeta == null) {
                        continue;
                    }
                    modelNameWithTenantId = modelMeta.getName();
                    modelName = DataUtil2.transFinalName2OriginalName(modelNameWithTenantId, tenantId);
                    List<Map<String, Object>> aggRuleList = mId2AggRuleMapList.get(mId);
                    // The aggregation-rule model turns the raw rows of one model into sheet rows.
                    // Each sheet row then gets the model-name column prepended in the loop below.
                    List<Map<String, Object>> exportListByModel = aggregationRuleRs.call("getExportList", aggRuleList);
                    for (Map<String, Object> exportItemByAgg : exportListByModel) {
                        Map<String, Object> exportData = new LinkedHashMap<>();
                        exportData.put("所属模型名称", modelName);
                        exportData.putAll(exportItemByAgg);
                        exportList.add(exportData);
                    }
                }
            }
            // An exception earlier in the try leaves result without this sheet; the parent's
            // sheets are still returned.
            result.put("聚合规则", exportList);
        } catch (Exception e) {
            logger.error("物模型导出时，导出聚合规则异常， 模型id:{}", modelIds, e);
        }
        return result;
    }

    /**
     * Supplies the cell notes for the rule sheet: a note for the model-name column, followed by
     * the shared rule notes from AggregationConstant.
     */
    public Map<String, Map<String, String>> getCommentMap(RecordSet rs) {
        Map<String, Map<String, String>> result = rs.callSuper(ThingModelExt.class, "getCommentMap");
        try {
            //聚合规则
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
     * Supplies the column checks for the rule sheet. The model-name entry comes first, followed by
     * the shared entries from AggregationConstant.
     */
    public Map getValidationMap(RecordSet rs) {
        Map<String, Map<String, List<Object>>> result = rs.callSuper(ThingModelExt.class, "getValidationMap");
        try {
            //聚合规则
            Map<String, List<Object>> alarmComment = new HashMap<>();
            // Uses the same list form as the entries merged from AGG_RULE_VALIDATION_MAP; its
            // message limits the model name to 128 characters.
            alarmComment.put("所属模型名称", Arrays.asList(6, 7, 128, null, "长度不能大于128"));
            alarmComment.putAll(AggregationConstant.AGG_RULE_VALIDATION_MAP);
            result.put("聚合规则", alarmComment);
        } catch (Exception e) {
            logger.error("物模型导出时，获取聚合规则批注信息异常， 模型id:{}", rs.getIds(), e);
        }
        return result;
    }

    //导入
    public LinkedHashMap<String, Object> excelImportProcess(RecordSet rs, String fileId, Map<String, List<Map<String, Object>>> fileMap) {
        // Imports the "聚合规则" sheet after the parent import. Rows that fail are returned under the
        // same key with an error column, and rows that import are not reported. A missing or empty
        // sheet returns the parent result unchanged.
        LinkedHashMap<String, Object> result = rs.callSuper(ThingModelExt.class, "excelImportProcess", fileId, fileMap);
        try {
            if (!fileMap.containsKey("聚合规则")) {
                return result;
            }
            List<Map<String, Object>> aggDataList = fileMap.get("聚合规则");
            if (aggDataList == null || aggDataList.size() == 0) {
                return result;
            }
            // Rows are grouped by the model name column; a row with no value there is grouped
            // under an empty name and is reported as an error row below.
            Map<String, List<Map<String, Object>>> modelNameDataMap = aggDataList.stream().collect(Collectors.groupingBy(item -> MapUtils.getString(item, "所属模型名称", "")));
            List<String> modelNameList = new ArrayList<>(modelNameDataMap.keySet());

            // One query resolves all model names in the sheet to their ids.
            List<Map<String, Object>> modelList = rs.getMeta().get("iiot_thing_model").search(
                    Filter.in("name", modelNameList),
                    Collections.singletonList("name"),
                    100000000,
                    0,
                    "");
            // If none of the named models exist, every row is reported as an error below.
            if (modelList == null) {
                modelList = new ArrayList<>();
            }
            // Maps name to id; if a name occurs more than once, the first record wins.
            Map<String, String> modelNameIdMap = modelList.stream().collect(Collectors.toMap(item -> item.get("name").toString(), item -> item.get("id").toString(), (k, v) -> k));
            //异常数据
            List<Map<String, Object>> errorListAll = new ArrayList<>();
            //新增数据
            List<Map<String, Object>> addList = new ArrayList<>();
            List<Map<String, Object>> addExcelDataList = new ArrayList<>();
            //修改数据
            List<Map<String, Object>> updateList = new ArrayList<>();
            List<Map<String, Object>> updateExcelDataList = new ArrayList<>();

            for (Map.Entry<String, List<Map<String, Object>>> entry : modelNameDataMap.entrySet()) {
                String modelName = entry.getKey();
                List<Map<String, Object>> modelAggList = entry.getValue();
                String modelId = modelNameIdMap.get(modelName);
                if (StringUtils.isBlank(modelId)) {
                    // Every row naming an unknown model becomes an error row carrying the same
                    // message.
                    List<Map<String, Object>> errorList = getErrorMapList("所属模型名称【" + modelName + "】不存在", modelNameDataMap.get(modelName));
                    errorListAll.addAll(errorList);
                    continue;
                }
                //过滤规则id为空的数据
                List<String> validAggRuleIds = new ArrayList<>();
                // Iterates backwards so that remove(i) only shifts rows already visited. With
                // three rows, for example, removing index 2 still leaves indexes 1 and 0 to visit.
                for (int i = modelAggList.size() - 1; i >= 0; i--) {
                    Map<String, Object> excelData = modelAggList.get(i);
                    // The rule id is read from the column whose title is the enum's display name,
                    // not from a field key.
                    String aggRuleId = (String) excelData.get(ExportExcelTitleEnums.EXCEL_AGG_RULE_ID.getDisplayName());
                    if (StringUtils.isBlank(aggRuleId)) {
                        Map<String, Object> errorMap = getErrorMap(String.format("【%s】的值不能为空，请检查", ExportExcelTitleEnums.EXCEL_AGG_RULE_ID.getDisplayName()), excelData);
                        errorListAll.add(errorMap);
                        modelAggList.remove(i);
                    } else {
                        validAggRuleIds.add(aggRuleId);
                    }
                }
                if (modelAggList.isEmpty()) {
                    continue;
                }

                List<Map<String, Object>> existList = new ArrayList<>();
                // Skipped when no row has an id, so the search is never run with an empty id list.
                if (!validAggRuleIds.isEmpty()) {
                    Filter filterAgg = Filter.in("aggregation_rule_id", validAggRuleIds);
                    filterAgg.and(Filter.equal("model_id", modelId));
                    // Finds the rules of this model that already carry one of the sheet's rule
                    // ids; such rows are updated rather than created.
                    existList = rs.getMeta().get("iiot_aggregation_rule").search(
                            filterAgg,
                            Arrays.asList("*"),
                            100000000,
                            0,
                            "");
                }
                Map<String, Map<String, Object>> existDataMap = new HashMap<>();
                if (existList != null && !existList.isEmpty()) {
                    // Keyed by aggregation_rule_id; on duplicates the first record is kept.
                    existDataMap = existList.stream().collect(Collectors.toMap(data -> data.get("aggregation_rule_id").toString(), data -> data, (k, v) -> k));
                }
                for (Map<String, Object> excelData : modelAggList) {
                    try {
                        // Converts the sheet row to record fields, forces model_id and validates
                        // it. Any exception thrown by the conversion or the check turns only this
                        // row into an error row, using the exception message.
                        Map<String, Object> rowData = (Map<String, Object>) rs.getMeta().get("iiot_aggregation_rule").call("changeExcelDataToRowData", modelId, excelData);
                        rowData.put("model_id", modelId);
                        //校验
                        rs.getMeta().get("iiot_aggregation_rule").call("checkImportRowData", rowData);
                        String aggRuleId = (String) rowData.get("aggregation_rule_id");
                        Map<String, Object> existData = existDataMap.get(aggRuleId);
                        if (existData != null) {
                            // Merging onto the existing record keeps its id and untouched fields
                            // for batchUpdate. The original sheet row is kept in a parallel list
                            // so that failures can report it.
                            existData.putAll(rowData);
                            updateList.add(existData);
                            updateExcelDataList.add(excelData);
                        } else {
                            addList.add(rowData);
                            addExcelDataList.add(excelData);
                        }
                    } catch (Exception e) {
                        Map<String, Object> errorMap = getErrorMap(e.getMessage(), excelData);
                        errorListAll.add(errorMap);
                    }
                }
            }
            if (!addList.isEmpty()) {
                try {
                    // All new rows are created in one call. If it fails, every row in the batch
                    // becomes an error row with the same message, or "未知错误" when the message is
                    // blank.
                    rs.getMeta().get("iiot_aggregation_rule").create(addList);
                } catch (Exception e) {
                    logger.error("聚合规则导入异常", e);
                    String message = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : "未知错误";
                    List<Map<String, Object>> errorList = getErrorMapList(message, addExcelDataList);
                    errorListAll.addAll(errorList);
                }
            }
            if (!updateList.isEmpty()) {
                try {
                    // Updates are applied in one batch, with the same all-rows error reporting as
                    // creation but without logging.
                    rs.getMeta().get("iiot_aggregation_rule").batchUpdate(updateList);
                } catch (Exception e) {
                    String message = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : "未知错误";
                    List<Map<String, Object>> errorList = getErrorMapList(message, updateExcelDataList);
                    errorListAll.addAll(errorList);
                }
            }

            // The sheet key is set only when errors exist, so a clean import leaves the parent
            // result unchanged.
            if (!errorListAll.isEmpty()) {
                result.put("聚合规则", errorListAll);
            }
        } catch (Exception e) {
            logger.error("物模型导入里，聚合规则拓展异常", e);
        }
        return result;
    }

    /**
     * Adds a one-row template sheet for aggregation rules: the model-name column, then the columns
     * of the rule model's first empty-template row.
     */
    public Map getSheetTemplate(RecordSet rs) {
        Map<String, List<Map<String, Object>>> result = rs.callSuper(ThingModelExt.class, "getSheetTemplate");
        try {
            List<Map<String, Object>> exportList = rs.getMeta().get("iiot_aggregation_rule").call("getEmptyExportTemplate");
            Map<String, Object> templateData = new LinkedHashMap<>();
            templateData.put("所属模型名称", "");
            templateData.putAll(exportList.get(0));
            result.put("聚合规则", Arrays.asList(templateData));
        } catch (Exception e) {
            logger.error("物模型导出模板，聚合规则的sheet导出异常", e);
        }
        return result;
    }

    /**
     * Builds an error row with the error column first, then the original cells. Messages longer
     * than 1000 characters are cut to their first 1000.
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
     * Gives every row in the list the same message, keeping the input order.
     */
    private List<Map<String, Object>> getErrorMapList(String errorMsg, List<Map<String, Object>> excelDataList) {
        List<Map<String, Object>> errorList = new ArrayList<>();
        for (Map<String, Object> excelData : excelDataList) {
            errorList.add(getErrorMap(errorMsg, excelData));
        }
        return errorList;
    }
}
