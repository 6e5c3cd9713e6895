/*
 * Imports and exports aggregation rules as one spreadsheet sheet keyed "聚合规则", with column titles
 * as row keys. Export reads rule records, overlays dest_store and exec_strategy from each linked
 * iiot_ruleengine record, and turns every rule into a title-keyed row through the label enums;
 * when no rule matches, it sends a blank template instead. Import reads the uploaded sheet and
 * converts each row back with changeExcelDataToRowData, then checks it with checkImportRowData.
 * Each row becomes a create or an update, depending on whether its aggregation_rule_id already
 * exists in the target model. Failed rows are stored as one iiot_import_error record.
 */
package com.lanrilor.iiot.apps.aggregation.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.aggregation.common.AggregationConstant;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelAggDataType;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelAggMode;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelBoolean;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelConnectType;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelDestSource;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelRepetitionFrequency;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelTimeFrequency;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelTimeRule;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelTimeUnit;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExcelWeekDay;
import com.lanrilor.iiot.apps.aggregation.common.enums.ExportExcelTitleEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聚合规则的导入导出
 */

@Model(
        name = "iiot_aggregation_rule",
        parent = "iiot_aggregation_rule",
        displayName = "聚合规则",
        displayFormat = "{name}",
        type = Model.ModelType.Buss)
public class AggregationRuleExcelExt extends BaseModel<AggregationRuleExcelExt> {

    private static final Logger logger = LoggerFactory.getLogger(AggregationRuleExcelExt.class);


    /**
     * Writes the rules selected by filter to a spreadsheet. When the filter matches nothing, the
     * call becomes a template download, so the caller still gets an importable file.
     */
    @MethodService(description = "聚合规则Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        // Maps sheet name to rows; the insertion order is kept, and only the one sheet is filled
        // here.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        List<String> exportProperties = new ArrayList<>();
        // 规则属性
        exportProperties.add("name");
        exportProperties.add("aggregation_rule_id");
        exportProperties.add("condition_easy");
        exportProperties.add("exec_strategy");
        // 规则基本信息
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
        // 存储设置
        exportProperties.add("rule_engine_id");
        exportProperties.add("dest_store");
        exportProperties.add("exec_strategy");

        // Calls searchOrigin on this same model with the caller's filter, an empty order string
        // and the requested properties. The result is cast to a list of plain maps, which the code
        // below mutates.
        List<Map<String, Object>> aggRuleMapList = (List<Map<String, Object>>) rs.call("searchOrigin",
                filter, exportProperties, 100000000, 0, ""
        );
        // An empty or null result is not an error; the user receives the blank template instead.
        if (CollectionUtils.isEmpty(aggRuleMapList)) {
            // 下载模板
            this.downLoadTemplate(rs);
            return;
        }
        // Collects only non-blank engine ids, keeping duplicates, so that one query can fetch
        // every linked engine.
        List<String> ruleEngineIds = aggRuleMapList.stream()
                .filter(bean -> StringUtils.isNotBlank(MapUtils.getString(bean, "rule_engine_id")))
                .map(bean -> MapUtils.getString(bean, "rule_engine_id"))
                .collect(Collectors.toList());

        // These two keys are copied from the engine record over the same-named keys on the rule
        // map.
        List<String> ruleEngineProperties = Arrays.asList("dest_store", "exec_strategy");
        // Fetches the linked engines with an id IN filter, passing the id count as the size
        // argument so that every referenced engine can come back.
        List<Map<String, Object>> ruleEngineList = rs.getMeta().get(
                "iiot_ruleengine").search(Filter.in("id", ruleEngineIds),
                ruleEngineProperties,
                ruleEngineIds.size(),
                0,
                ""
        );
        // When no engine is found, each rule keeps the dest_store and exec_strategy it read
        // itself.
        if (CollectionUtils.isNotEmpty(ruleEngineList)) {
            for (Map<String, Object> aggRuleMap : aggRuleMapList) {
                String ruleEngineId = MapUtils.getString(aggRuleMap, "rule_engine_id");
                if (StringUtils.isBlank(ruleEngineId)) {
                    continue;
                }
                // Scans the engine list linearly for each rule and matches with String.equals, so
                // an engine id only matches when it comes back as a String equal to
                // rule_engine_id.
                Map<String, Object> ruleEngineItem = ruleEngineList.stream()
                        .filter(bean -> ruleEngineId.equals(bean.get("id")))
                        .findFirst()
                        .orElse(null);
                // Both keys are copied when a match exists, even when null, so a null engine value
                // replaces the rule's own value.
                if (MapUtils.isNotEmpty(ruleEngineItem)) {
                    ruleEngineProperties.forEach(bean -> {
                        aggRuleMap.put(bean, ruleEngineItem.get(bean));
                    });
                }
            }
        }


        // Converts stored values to the labels that excelImport parses back, so an exported file
        // can be imported again.
        List<Map<String, Object>> exportList = this.getExportList(rs, aggRuleMapList);
        // Falls back to the single blank template row if conversion produced nothing.
        if (CollectionUtils.isEmpty(exportList)) {
            exportList = this.getEmptyExportTemplate(rs);
        }
        // The sheet name must equal the key excelImport reads and the keys used in the comment and
        // validation maps.
        exportDatas.put("聚合规则", exportList);

        // 设置col的注释信息
        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);
        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);
        // The file is named after the current epoch milliseconds, for example 1700000000000.xlsx.
        // The column comments and dropdown validation go along with the data.
        rs.getMeta().get("iiot_importexportexcel").call(
                "exportWithStyle",
                System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps
        );
    }

    /**
     * Imports one uploaded file into model modelId and returns a summary text. The text stays
     * empty when every row succeeds, because it is only built when errors were recorded.
     */
    @MethodService(description = "聚合规则Excel导入")
    public String excelImport(RecordSet rs, String fileId, String modelId, String entityId) {
        // entityId不为空时，导入的规则关联到该实体


        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        // A missing attachment aborts the whole import before any row is read.
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId + "，请重新导入");
        }
        // The attachment name is used only in the error record written at the end.
        String fileName = (String) fileResult.get(0).get("name");
        String result = "";
        Integer successCount = 0;
        int errorCount = 0;
        // The parsed file is a map from sheet name to rows, and each row is keyed by column title;
        // that is why every cell below is read through an ExportExcelTitleEnums display name.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);

        List<Map<String, Object>> propertyExcelList = fileMap.get("聚合规则");
        if (CollectionUtils.isEmpty(propertyExcelList)) {
            // An empty or missing sheet aborts the import, and nothing is written.
            throw new AppException("导入的聚合规则不能为空，请检查导入文件");
        }
        // Reverses the rows in place, so the last spreadsheet row is converted first. The create
        // list, update list and error list all follow this reversed order.
        Collections.reverse(propertyExcelList);

        // Collects the rule ids given in the file, so that the existing rules can be loaded in one
        // query rather than one per row.
        List<String> aggRuleIdsByExcel = new ArrayList<>();
        for (int i = 0; i < propertyExcelList.size(); i++) {
            Map<String, Object> excelData = propertyExcelList.get(i);
            String aggRuleId = (String) excelData.get(ExportExcelTitleEnums.EXCEL_AGG_RULE_ID.getDisplayName());
            if (StringUtils.isNotBlank(aggRuleId)) {
                aggRuleIdsByExcel.add(aggRuleId);
            }
        }

        // These fields come back on each existing record; after the merge below, they are what
        // batchUpdateAgg receives.
        List<String> exportProperties = new ArrayList<>();
        exportProperties.add("name");
        exportProperties.add("aggregation_rule_id");
        exportProperties.add("condition_easy");// 条件过滤
        exportProperties.add("exec_strategy");// 执行策略
        exportProperties.add("description");
        exportProperties.add("condition_easy");
        exportProperties.add("auto_exec"); // 自动执行
        exportProperties.add("history_database_exec");// 应用历史库
        exportProperties.add("model_id");
        exportProperties.add("description");
        //聚合设置
        exportProperties.add("agg_mode");// 结构聚合/时序聚合
        exportProperties.add("agg_status");// 状态聚合
        exportProperties.add("agg_data_type");// 数据类型
        exportProperties.add("agg_dest_table");// 存储表
        exportProperties.add("agg_strategy_sequence");// 聚合属性
        exportProperties.add("agg_strategy_struct");// 聚合属性
        //存储设置
        exportProperties.add("dest_store");
        exportProperties.add("exec_strategy");// 执行策略

        // Limits the existing rules to the ids from the file combined with the target model, so an
        // id that exists only in another model is treated as new.
        Filter filterAgg = Filter.equal("aggregation_rule_id", aggRuleIdsByExcel);
        filterAgg.and(Filter.equal("model_id", modelId));
        List<Map<String, Object>> existList = rs.search(filterAgg, exportProperties, 100000000, 0, "");
        // A null search result is normalised so that the stream lookup in the loop never meets
        // null.
        if (existList == null) {
            existList = new ArrayList<>();
        }

        List<String> updateNameList = new ArrayList<>();
        List<Map<String, Object>> addList = new ArrayList<>();
        //记录要新建数据对应的excelData，便于出现异常时，记录Excel源数据
        List<Map<String, Object>> addExcelDataList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        //记录要更新数据对应的excelData，便于出现异常时，记录Excel源数据
        List<Map<String, Object>> updateExcelDataList = new ArrayList<>();
        List<LinkedHashMap<String, Object>> errorDataList = new LinkedList<>();

        // The allowed dest_source values are fetched once and reused for every row.
        List<String> destSourcesBySys = (List<String>) rs.call("searchDestDataSource");

        // Each row is converted and validated inside its own try block, so one bad row is only
        // recorded as an error while the rest keep going.
        for (int i = 0; i < propertyExcelList.size(); i++) {
            Map<String, Object> excelData = propertyExcelList.get(i);
            try {
                Map<String, Object> rowData = this.changeExcelDataToRowData(rs, modelId, excelData);
                // When entityId is given, every imported rule is tied to that entity and marked as
                // an extended type.
                if (StringUtils.isNotBlank(entityId)) {
                    rowData.put("entity_id", entityId);
                    rowData.put("is_extended_type", true);
                }
                // Validation runs before the data-source check, so field errors are reported
                // first.
                this.checkImportRowData(rs, rowData);
                // dest_store is always present, since the conversion always puts it. dest_source
                // is null for an unknown label, and then contains returns false unless the system
                // list holds null.
                Map<String, Object> dest_store = (Map<String, Object>) rowData.get("dest_store");
                String dest_source = (String) dest_store.get("dest_source");
                if (!destSourcesBySys.contains(dest_source)) {
                    throw new AppException("【目标数据源】在当前系统不存在，请选择其他数据源");
                }
                String aggRuleId = (String) rowData.get("aggregation_rule_id");
                // A blank rule id always means a new rule.
                if (StringUtils.isBlank(aggRuleId)) {
                    addList.add(rowData);
                    addExcelDataList.add(excelData);
                } else {
                    // Finds the existing rule by id in the preloaded list, with no further query.
                    Map<String, Object> existData = existList.stream().filter(bean -> aggRuleId.equals(bean.get("aggregation_rule_id"))).findFirst().orElse(null);

                    if (existData != null) {
                        // The agg_status cell may not change an existing rule. For example, a
                        // stored true against a cell parsed as false rejects the row and shows the
                        // old label.
                        if (!existData.get("agg_status").equals(rowData.get("agg_status"))) {
                            throw new AppException("【状态聚合】不允许修改，原来是[" + ExcelBoolean.getLabel(existData.get("agg_status")) + "]");
                        }
                        // The row is merged over the existing record, so keys the row lacks, such
                        // as the record's own identifiers, stay in the map that is sent to
                        // batchUpdateAgg.
                        existData.putAll(rowData);

                        updateList.add(existData);
                        updateExcelDataList.add(excelData);
                    } else {
                        addList.add(rowData);
                        addExcelDataList.add(excelData);
                    }
                }
            } catch (Exception e) {
                // 日志中不记录密码
                Map<String, Object> logData = new HashMap<>(excelData);
                logData.remove(ExportExcelTitleEnums.EXCEL_PASSWORD.getDisplayName());
                logger.error("导入数据异常，数据：" + logData, e);
                // The error row holds the exception message followed by every original cell,
                // including the password column, because this copy is built from excelData and not
                // from logData.
                LinkedHashMap<String, Object> errorMap = this.getErrorMap(e.getMessage(), excelData);
                errorDataList.add(errorMap);
            }
        }

        // Creates all new rows in one call. On an exception, every row in addList is reported with
        // the same message, whatever create itself may have kept.
        if (addList.size() > 0) {
            try {
                rs.create(addList);
            } catch (Exception e) {
                logger.error("聚合规则导入时，批量创建异常", e);
                List<LinkedHashMap<String, Object>> errorMapList = this.getErrorMapList(e.getMessage(), addExcelDataList);
                errorDataList.addAll(errorMapList);
            }
        }

        if (updateList.size() > 0) {
            try {
                // Updates go through batchUpdateAgg in one call, and a failure there marks every
                // row in the update batch as failed.
                rs.call("batchUpdateAgg", updateList);
            } catch (Exception e) {
                logger.error("聚合规则导入时，批量更新异常", e);
                List<LinkedHashMap<String, Object>> errorMapList = this.getErrorMapList(e.getMessage(), updateExcelDataList);
                errorDataList.addAll(errorMapList);
            }
        }

        // The error record is written only when something failed, so a clean import leaves no
        // iiot_import_error entry.
        if (!errorDataList.isEmpty()) {
            LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
            entityErrorMap.put("聚合规则", errorDataList);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_aggregation_rule");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                // WriteMapNullValue keeps null cells in the JSON, so the error file still shows
                // every column of a failed row.
                put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
            }});

            // The error count includes batch failures. For example, with 10 rows, 2 row errors and
            // a failed batch create of 3 rows, the message reports 5 successes and 5 failures.
            successCount = propertyExcelList.size() - errorDataList.size();
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件",
                    successCount,
                    errorDataList.size());
        }

        return result;
    }


    /**
     * Builds a record map from one title-keyed row and throws AppException naming the column when
     * a label cannot be mapped. Every new rule is enabled ("1") and bound to modelId, and the
     * scheduling and storage fields go into the nested maps exec_strategy and dest_store.
     */
    public Map<String, Object> changeExcelDataToRowData(RecordSet rs, String modelId, Map<String, Object> excelData) {
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("model_id", modelId);
        rowData.put("is_enable", "1");
        // 聚合规则基本信息
        rowData.put("name", excelData.get(ExportExcelTitleEnums.EXCEL_NAME.getDisplayName()));
        String autoExecLabel = (String) excelData.get(ExportExcelTitleEnums.EXCEL_AUTO_EXEC.getDisplayName());
        // An unknown or blank label gives null here with no check in this method;
        // checkImportRowData later rejects a null auto_exec.
        Boolean auto_exec = ExcelBoolean.getValue(autoExecLabel);
        rowData.put("auto_exec", auto_exec);
        rowData.put("description", excelData.get(ExportExcelTitleEnums.EXCEL_DESCRIPTION.getDisplayName()));

        rowData.put("aggregation_rule_id", excelData.get(ExportExcelTitleEnums.EXCEL_AGG_RULE_ID.getDisplayName()));
        rowData.put("condition_easy", excelData.get(ExportExcelTitleEnums.EXCEL_CONDITION_EASY.getDisplayName()));

        Object aggModeLabel = excelData.get(ExportExcelTitleEnums.EXCEL_AGG_MODE.getDisplayName());
        // The display label is turned into the stored mode value; a label that maps to nothing
        // rejects the row.
        String aggMode = ExcelAggMode.getValueByLabel(aggModeLabel);
        if (StringUtils.isBlank(aggMode)) {
            throw new AppException("【聚合模式】" + aggModeLabel.toString() + "不合法");
        }
        rowData.put("agg_mode", aggMode);

        // The status label is cast to String, so the cell must hold text; a blank status is
        // rejected before its label is looked up.
        String aggStatusLabel = (String) excelData.get(ExportExcelTitleEnums.EXCEL_AGG_STATUS.getDisplayName());
        if (StringUtils.isBlank(aggStatusLabel)) {
            throw new AppException("【状态聚合】不能为空");
        }

        Boolean aggStatus = ExcelBoolean.getValue(aggStatusLabel);
        if (aggStatus == null) {
            throw new AppException("【状态聚合】" + aggStatusLabel + "不合法");
        }
        rowData.put("agg_status", aggStatus);

        // The strategy cell is parsed as a JSON array of maps, and a parse error rejects the row.
        // The list goes under the key for the mode, so modes other than sequence or struct drop
        // it.
        String aggAttr = (String) excelData.get(ExportExcelTitleEnums.EXCEL_AGG_STRATEGY.getDisplayName());
        if (StringUtils.isNotBlank(aggAttr)) {
            List<Map> aggStrategyObj = JSONObject.parseArray(aggAttr, Map.class);
            if ("sequence".equals(aggMode)) {
                rowData.put("agg_strategy_sequence", aggStrategyObj);
            } else if ("struct".equals(aggMode)) {
                rowData.put("agg_strategy_struct", aggStrategyObj);
            }
        }
        // The data type cell is stored as its raw value, not through a label mapping, once
        // ExcelAggDataType confirms it exists.
        Object aggDataType = excelData.get(ExportExcelTitleEnums.EXCEL_AGG_DATA_TYPE.getDisplayName());

        Boolean existDataType = ExcelAggDataType.exists(aggDataType);
        if (!existDataType) {
            throw new AppException("【聚合数据类型】" + aggDataType + "不合法");
        }
        rowData.put("agg_data_type", aggDataType);
        rowData.put("agg_dest_table", excelData.get(ExportExcelTitleEnums.EXCEL_AGG_DEST_TABLE.getDisplayName()));

        String historyDatabaseExecLabel = (String) excelData.get(ExportExcelTitleEnums.EXCEL_HISTORY_DATABASE_EXEC.getDisplayName());
        // An unknown or blank label leaves history_database_exec null, and no check rejects that.
        Boolean historyDatabaseExec = ExcelBoolean.getValue(historyDatabaseExecLabel);
        rowData.put("history_database_exec", historyDatabaseExec);


        Map<String, Object> exec_strategy = new HashMap<>();
        // MapUtils.getString turns a non-String cell into its string form, whereas the plain casts
        // used for other cells need the cell to already hold a String.
        String execTimeRuleLabel = MapUtils.getString(excelData, ExportExcelTitleEnums.EXCEL_EXEC_TIME_RULE.getDisplayName());

        // The time rule is the only scheduling field required by an explicit blank check.
        if (StringUtils.isBlank(execTimeRuleLabel)) {
            throw new AppException("【时间规则】不能为空");
        }
        String execTimeRule = ExcelTimeRule.getValueByLabel(execTimeRuleLabel);
        if (StringUtils.isBlank(execTimeRule)) {
            throw new AppException("【时间规则】选项[" + execTimeRuleLabel + "]不合法");
        }
        exec_strategy.put("exec_time_rule", execTimeRule);


        String execTimeFrequencyLabel = (String) excelData.get(ExportExcelTitleEnums.EXCEL_EXEC_TIME_FREQUENCY.getDisplayName());

        // This lookup has no blank check before it, so the row passes only when the enum yields a
        // non-blank value for whatever the cell holds.
        String execTimeFrequency = ExcelTimeFrequency.getValueByLabel(execTimeFrequencyLabel);
        if (StringUtils.isBlank(execTimeFrequency)) {
            throw new AppException("【频次】选项[" + execTimeFrequencyLabel + "]不合法");
        }
        exec_strategy.put("exec_time_frequency", execTimeFrequency);

        // The custom count is copied raw, with no type or range check.
        exec_strategy.put("exec_time_count", excelData.get(ExportExcelTitleEnums.EXCEL_EXEC_TIME_COUNT.getDisplayName()));

        String execTimeUnitLabel = (String) excelData.get(ExportExcelTitleEnums.EXCEL_EXEC_TIME_UNIT.getDisplayName());

        // The unit is optional; it is mapped and stored only when the cell has text.
        if (StringUtils.isNotBlank(execTimeUnitLabel)) {
            String execTimeUnit = ExcelTimeUnit.getValueByLabel(execTimeUnitLabel);
            if (StringUtils.isBlank(execTimeUnit)) {
                throw new AppException("【时间单位】[" + execTimeUnitLabel + "]不合法");
            }
            exec_strategy.put("exec_time_unit", execTimeUnit);
        }

        String repetitionFrequencyLabel = (String) excelData.get(ExportExcelTitleEnums.EXCEL_EXEC_TIME_REPETITION_FREQUENCY.getDisplayName());
        // Repetition frequency is optional too, but a non-blank label that maps to nothing rejects
        // the row.
        if (StringUtils.isNotBlank(repetitionFrequencyLabel)) {
            String repetitionFrequency = ExcelRepetitionFrequency.getValueByLabel(repetitionFrequencyLabel);
            if (StringUtils.isBlank(repetitionFrequency)) {
                throw new AppException("【重复频率】[" + repetitionFrequencyLabel + "]不合法");
            }
            exec_strategy.put("exec_time_repetition_frequency", repetitionFrequency);

        }

        exec_strategy.put("exec_time_of_day", excelData.get(ExportExcelTitleEnums.EXCEL_EXEC_TIME_OF_DAY.getDisplayName()));
        exec_strategy.put("exec_time_end", excelData.get(ExportExcelTitleEnums.EXCEL_EXEC_TIME_END.getDisplayName()));

        String dayOfWeekLabel = (String) excelData.get(ExportExcelTitleEnums.EXCEL_EXEC_TIME_DAY_OF_WEEK.getDisplayName());
        if (StringUtils.isNotBlank(dayOfWeekLabel)) {
            // The weekday label becomes an Integer value; an unmapped label gives null and rejects
            // the row.
            Integer dayOfWeek = ExcelWeekDay.getValueByLabel(dayOfWeekLabel);
            if (dayOfWeek == null) {
                throw new AppException("【重复时间-周几】[" + dayOfWeekLabel + "]不合法");
            }
            exec_strategy.put("exec_time_day_of_week", dayOfWeek);
        }

        String execTimeDayOfMonth = (String) excelData.get(ExportExcelTitleEnums.EXCEL_EXEC_TIME_DAY_OF_MONTH.getDisplayName());
        // The day of month is only validated here. For example, "15" passes, "32" fails the range
        // test, and "abc" throws NumberFormatException; all failures end in the same message
        // because the catch rethrows.
        if (StringUtils.isNotBlank(execTimeDayOfMonth)) {
            try {
                Integer dayOfMonth = Integer.valueOf(execTimeDayOfMonth);
                if (dayOfMonth < 1 || dayOfMonth > 31) {
                    throw new AppException("【重复时间-日期】[" + execTimeDayOfMonth + "]不合法");
                }
            } catch (Exception e) {
                throw new AppException("【重复时间-日期】[" + execTimeDayOfMonth + "]不合法");
            }
        }

        // The stored value is the original cell, not the parsed Integer, so "15" stays a String.
        exec_strategy.put("exec_time_day_of_month", excelData.get(ExportExcelTitleEnums.EXCEL_EXEC_TIME_DAY_OF_MONTH.getDisplayName()));
        // The cron cell is copied as-is, with no syntax check here.
        exec_strategy.put("cron", excelData.get(ExportExcelTitleEnums.EXCEL_CORN.getDisplayName()));
        rowData.put("exec_strategy", exec_strategy);

        Map<String, Object> dest_store = new HashMap<>();
        String destSourceLabel = (String) excelData.get(ExportExcelTitleEnums.EXCEL_DEST_SOURCE.getDisplayName());
        // The source label is mapped with no validity check; excelImport later checks the result
        // against the system's data sources.
        String destSource = ExcelDestSource.getValue(destSourceLabel);
        dest_store.put("dest_source", destSource);
        String connectTypeLabel = (String) excelData.get(ExportExcelTitleEnums.EXCEL_CONNECT_TYPE.getDisplayName());
        // The connect type is mapped for every row but only stored for the database types that use
        // it.
        String connectType = ExcelConnectType.getValueByLabel(connectTypeLabel);

        dest_store.put("dest_data_type", excelData.get(ExportExcelTitleEnums.EXCEL_DEST_DATA_TYPE.getDisplayName()));

        // The raw type cell picks which prefixed connection keys are filled. The database column
        // goes to _database for mysql and postgresql and to _sid for oracle and oceanbase. Any
        // other type keeps only dest_source and dest_data_type.
        if ("mysql".equals(dest_store.get("dest_data_type"))) {
            dest_store.put("dest_mysql_connect_type", connectType);
            dest_store.put("dest_mysql_ip_port", excelData.get(ExportExcelTitleEnums.EXCEL_IP_PORT.getDisplayName()));
            dest_store.put("dest_mysql_database", excelData.get(ExportExcelTitleEnums.EXCEL_DATABASE.getDisplayName()));
            dest_store.put("dest_mysql_username", excelData.get(ExportExcelTitleEnums.EXCEL_USERNAME.getDisplayName()));
            dest_store.put("dest_mysql_password", excelData.get(ExportExcelTitleEnums.EXCEL_PASSWORD.getDisplayName()));
            dest_store.put("dest_mysql_url", excelData.get(ExportExcelTitleEnums.EXCEL_JDBC_URL.getDisplayName()));
        } else if ("oracle".equals(dest_store.get("dest_data_type"))) {
            dest_store.put("dest_oracle_connect_type", connectType);
            dest_store.put("dest_oracle_ip_port", excelData.get(ExportExcelTitleEnums.EXCEL_IP_PORT.getDisplayName()));
            dest_store.put("dest_oracle_sid", excelData.get(ExportExcelTitleEnums.EXCEL_DATABASE.getDisplayName()));
            dest_store.put("dest_oracle_username", excelData.get(ExportExcelTitleEnums.EXCEL_USERNAME.getDisplayName()));
            dest_store.put("dest_oracle_password", excelData.get(ExportExcelTitleEnums.EXCEL_PASSWORD.getDisplayName()));
            dest_store.put("dest_oracle_url", excelData.get(ExportExcelTitleEnums.EXCEL_JDBC_URL.getDisplayName()));
        } else if ("gaussdb".equals(dest_store.get("dest_data_type"))) {
            dest_store.put("dest_gaussdb_username", excelData.get(ExportExcelTitleEnums.EXCEL_USERNAME.getDisplayName()));
            dest_store.put("dest_gaussdb_password", excelData.get(ExportExcelTitleEnums.EXCEL_PASSWORD.getDisplayName()));
            dest_store.put("dest_gaussdb_url", excelData.get(ExportExcelTitleEnums.EXCEL_JDBC_URL.getDisplayName()));
        } else if ("oceanbase".equals(dest_store.get("dest_data_type"))) {
            dest_store.put("dest_oceanbase_connect_type", connectType);
            dest_store.put("dest_oceanbase_ip_port", excelData.get(ExportExcelTitleEnums.EXCEL_IP_PORT.getDisplayName()));
            dest_store.put("dest_oceanbase_sid", excelData.get(ExportExcelTitleEnums.EXCEL_DATABASE.getDisplayName()));
            dest_store.put("dest_oceanbase_username", excelData.get(ExportExcelTitleEnums.EXCEL_USERNAME.getDisplayName()));
            dest_store.put("dest_oceanbase_password", excelData.get(ExportExcelTitleEnums.EXCEL_PASSWORD.getDisplayName()));
            dest_store.put("dest_oceanbase_url", excelData.get(ExportExcelTitleEnums.EXCEL_JDBC_URL.getDisplayName()));
        } else if ("postgresql".equals(dest_store.get("dest_data_type"))) {
            dest_store.put("dest_postgresql_connect_type", connectType);
            dest_store.put("dest_postgresql_ip_port", excelData.get(ExportExcelTitleEnums.EXCEL_IP_PORT.getDisplayName()));
            dest_store.put("dest_postgresql_database", excelData.get(ExportExcelTitleEnums.EXCEL_DATABASE.getDisplayName()));
            dest_store.put("dest_postgresql_schema", excelData.get(ExportExcelTitleEnums.EXCEL_DATABASE_SCHEMA.getDisplayName()));
            dest_store.put("dest_postgresql_username", excelData.get(ExportExcelTitleEnums.EXCEL_USERNAME.getDisplayName()));
            dest_store.put("dest_postgresql_password", excelData.get(ExportExcelTitleEnums.EXCEL_PASSWORD.getDisplayName()));
            dest_store.put("dest_postgresql_url", excelData.get(ExportExcelTitleEnums.EXCEL_JDBC_URL.getDisplayName()));
        }
        rowData.put("dest_store", dest_store);

        return rowData;
    }

    /**
     * Checks required fields and lengths in a fixed order and throws at the first failure, then
     * hands the row to the model's validate call.
     */
    public void checkImportRowData(RecordSet rs, Map<String, Object> rowData) {
        // 聚合规则基本信息
        if (StringUtils.isBlank((String) rowData.get("name"))) {
            throw new AppException("【聚合规则名称】不能为空");
        }
        // Length counts Java chars, so a name of 129 characters is rejected and one of 128 passes.
        if (rowData.get("name").toString().length() > 128) {
            throw new AppException("【聚合规则名称】长度最大128");
        }
        if (rowData.get("description") != null) {
            if (rowData.get("description").toString().length() > 500) {
                throw new AppException("【描述】长度最大500");
            }
        }

        // An unknown auto_exec label also arrives here as null, so it is reported as empty rather
        // than invalid.
        if (rowData.get("auto_exec") == null || StringUtils.isBlank(rowData.get("auto_exec").toString())) {
            throw new AppException("【自动执行】不能为空");
        }

        if (StringUtils.isBlank((String) rowData.get("agg_mode"))) {
            throw new AppException("【聚合模式】不能为空");
        }

        // In sequence mode the data type must be one of seven names, compared case-sensitively;
        // for example "Float" or "string" is rejected.
        if ("sequence".equals(rowData.get("agg_mode"))) {
            if (StringUtils.isBlank((String) rowData.get("agg_data_type"))) {
                throw new AppException("【时序存储】模式下【聚合数据类型】不能为空");
            }

            List<String> agg_data_type_list = Arrays.asList("String", "Integer", "Long", "Double", "Boolean", "DateTime", "JSON");
            if (!agg_data_type_list.contains(rowData.get("agg_data_type"))) {
                throw new AppException("【时序存储】模式下【聚合数据类型】只能为：String, Integer, Long, Double, Boolean, DateTime, JSON");
            }
        }

        if ("sequence".equals(rowData.get("agg_mode"))) {
            if (StringUtils.isBlank((String) rowData.get("agg_data_type"))) {
                throw new AppException("【聚合数据类型】不能为空");
            }
        }

        // A destination table is required in every mode.
        if (StringUtils.isBlank((String) rowData.get("agg_dest_table"))) {
            throw new AppException("【目标数据表】不能为空");
        }
        // Model validation runs last, so the specific messages above take priority over the
        // generic ones.
        rs.call("validate", rowData, true);
    }


    /**
     * Sends one blank row with every column title, plus the same comments and validation as a real
     * export, so users can fill in and import it.
     */
    @MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        List<Map<String, Object>> templateList = getEmptyExportTemplate(rs);
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
            {
                put("聚合规则", templateList);
            }
        };
        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);
        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);
        rs.getMeta().get("iiot_importexportexcel").call(
                "exportWithStyle",
                System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps
        );
    }

    /**
     * Turns stored rule maps into title-keyed rows for the sheet. excelImport reads columns by
     * ExportExcelTitleEnums display names, so these literal titles must stay equal to them for a
     * round trip.
     */
    public List<Map<String, Object>> getExportList(RecordSet rs, List<Map<String, Object>> aggList) {
        List<Map<String, Object>> result = new ArrayList<>();

        for (Map<String, Object> aggItem : aggList) {
            Map<String, Object> resultMap = new LinkedHashMap<>();
            resultMap.put("聚合规则名称", aggItem.get("name"));
            resultMap.put("规则ID", aggItem.get("aggregation_rule_id"));
            resultMap.put("自动执行", ExcelBoolean.getLabel(aggItem.get("auto_exec")));
            resultMap.put("描述", aggItem.get("description"));

            // Conditions are written as JSON text, or an empty string when there are none; import
            // copies that cell back into condition_easy unchanged.
            List<Map<String, Object>> conditionEasy = (List<Map<String, Object>>) aggItem.get("condition_easy");
            String conditionEasyFinal = "";
            if (conditionEasy != null) {
                conditionEasyFinal = JSONObject.toJSONString(conditionEasy);
            }
            resultMap.put("条件滤波", conditionEasyFinal);

            resultMap.put("聚合模式", ExcelAggMode.getLabelByValue(aggItem.get("agg_mode")));
            resultMap.put("状态聚合", ExcelBoolean.getLabel(aggItem.get("agg_status")));
            resultMap.put("聚合数据类型", aggItem.get("agg_data_type"));
            resultMap.put("目标数据表", aggItem.get("agg_dest_table"));

            // Every mode other than sequence reads the struct strategy, and a missing list is
            // written as "[]" instead of empty.
            List<Map<String, Object>> agg_strategy = null;
            if ("sequence".equals(aggItem.get("agg_mode"))) {
                agg_strategy = (List<Map<String, Object>>) aggItem.get("agg_strategy_sequence");
            } else {
                agg_strategy = (List<Map<String, Object>>) aggItem.get("agg_strategy_struct");
            }
            if (agg_strategy == null) {
                agg_strategy = new ArrayList<>();
            }

            resultMap.put("聚合策略-属性", JSONObject.toJSONString(agg_strategy));

            resultMap.put("应用历史库", ExcelBoolean.getLabel(aggItem.get("history_database_exec")));

            Map<String, Object> execStrategy = (Map<String, Object>) aggItem.get("exec_strategy");
            // A rule with no execution strategy gets blank scheduling columns.
            if (MapUtils.isEmpty(execStrategy)) {
                resultMap.put("时间规则", "");
                resultMap.put("频次", "");
                resultMap.put("自定义次数", "");
                resultMap.put("自定义单位", "");
                resultMap.put("重复频率", "");
                resultMap.put("聚合时间", "");
                resultMap.put("结束日期", "");
                resultMap.put("重复时间", "");
            } else {
                String timeRule = ExcelTimeRule.getLabelByValue(execStrategy.get("exec_time_rule"));
                resultMap.put("时间规则", timeRule);

                String exec_time_frequency = ExcelTimeFrequency.getLabelByValue(execStrategy.get("exec_time_frequency"));
                resultMap.put("频次", exec_time_frequency);

                resultMap.put("自定义次数", execStrategy.get("exec_time_count"));
                String timeUnit = ExcelTimeUnit.getLabelByValue(execStrategy.get("exec_time_unit"));
                resultMap.put("自定义单位", timeUnit);

                resultMap.put("Cron表达式", execStrategy.get("cron"));

                String exec_time_repetition_frequency = ExcelRepetitionFrequency.getLabelByValue(execStrategy.get("exec_time_repetition_frequency"));
                resultMap.put("重复频率", exec_time_repetition_frequency);

                resultMap.put("聚合时间", execStrategy.get("exec_time_of_day"));
                resultMap.put("重复时间-周几", ExcelWeekDay.getLabelByValue(execStrategy.get("exec_time_day_of_week")));
                resultMap.put("重复时间-日期", execStrategy.get("exec_time_day_of_month"));
                resultMap.put("结束日期", execStrategy.get("exec_time_end"));
            }

            // Every destination column is first set blank, so each row has it even without
            // dest_store. Later puts only replace the value, and a LinkedHashMap keeps the key's
            // first position.
            resultMap.put("目标数据源", "");
            resultMap.put("存储数据类型", "");
            resultMap.put("连接方式", "");
            resultMap.put("主机IP:端口", "");
            resultMap.put("数据库名", "");
            resultMap.put("数据库schema", "");
            resultMap.put("用户名", "");
            resultMap.put("密码", "");
            resultMap.put("JDBC地址", "");

            Map<String, Object> dest_store = (Map<String, Object>) aggItem.get("dest_store");
            if (MapUtils.isNotEmpty(dest_store)) {
                String dest_source = ExcelDestSource.getLabel(dest_store.get("dest_source"));
                resultMap.put("目标数据源", dest_source);
                // Connection details are exported only for the "other" source; any other source
                // exports just its label.
                if (!"other".equals(dest_store.get("dest_source"))) {
                    resultMap.put("存储数据类型", "");
                    resultMap.put("连接方式", "");
                    resultMap.put("主机IP:端口", "");
                    resultMap.put("数据库名", "");
                    resultMap.put("用户名", "");
                    resultMap.put("密码", "");
                    resultMap.put("JDBC地址", "");
                } else {
                    resultMap.put("存储数据类型", dest_store.get("dest_data_type"));
                    if ("mysql".equals(dest_store.get("dest_data_type"))) {
                        resultMap.put("连接方式", ExcelConnectType.getLabelByValue(dest_store.get("dest_mysql_connect_type")));
                        resultMap.put("主机IP:端口", dest_store.get("dest_mysql_ip_port"));
                        resultMap.put("数据库名", dest_store.get("dest_mysql_database"));
                        resultMap.put("用户名", dest_store.get("dest_mysql_username"));
                        resultMap.put("密码", dest_store.get("dest_mysql_password"));
                        resultMap.put("JDBC地址", dest_store.get("dest_mysql_url"));
                    } else if ("oracle".equals(dest_store.get("dest_data_type"))) {
                        resultMap.put("连接方式", ExcelConnectType.getLabelByValue(dest_store.get("dest_oracle_connect_type")));
                        resultMap.put("主机IP:端口", dest_store.get("dest_oracle_ip_port"));
                        resultMap.put("数据库名", dest_store.get("dest_oracle_sid"));
                        resultMap.put("用户名", dest_store.get("dest_oracle_username"));
                        resultMap.put("密码", dest_store.get("dest_oracle_password"));
                        resultMap.put("JDBC地址", dest_store.get("dest_oracle_url"));
                    } else if ("gaussdb".equals(dest_store.get("dest_data_type"))) {
                        // gaussdb has no stored connect type, so the JDBC label is always written
                        // and host and database stay blank.
                        resultMap.put("连接方式", ExcelConnectType.CONNECT_TYPE_JDBC.getLabel());
                        resultMap.put("主机IP:端口", "");
                        resultMap.put("数据库名", "");
                        resultMap.put("用户名", dest_store.get("dest_gaussdb_username"));
                        resultMap.put("密码", dest_store.get("dest_gaussdb_password"));
                        resultMap.put("JDBC地址", dest_store.get("dest_gaussdb_url"));
                    } else if ("oceanbase".equals(dest_store.get("dest_data_type"))) {
                        resultMap.put("连接方式", ExcelConnectType.getLabelByValue(dest_store.get("dest_oceanbase_connect_type")));
                        resultMap.put("主机IP:端口", dest_store.get("dest_oceanbase_ip_port"));
                        resultMap.put("数据库名", dest_store.get("dest_oceanbase_database"));
                        resultMap.put("用户名", dest_store.get("dest_oceanbase_username"));
                        resultMap.put("密码", dest_store.get("dest_oceanbase_password"));
                        resultMap.put("JDBC地址", dest_store.get("dest_oceanbase_url"));
                    } else if ("postgresql".equals(dest_store.get("dest_data_type"))) {
                        resultMap.put("连接方式", ExcelConnectType.getLabelByValue(dest_store.get("dest_postgresql_connect_type")));
                        resultMap.put("主机IP:端口", dest_store.get("dest_postgresql_ip_port"));
                        resultMap.put("数据库名", dest_store.get("dest_postgresql_database"));
                        resultMap.put("数据库schema", dest_store.get("dest_postgresql_schema"));
                        resultMap.put("用户名", dest_store.get("dest_postgresql_username"));
                        resultMap.put("密码", dest_store.get("dest_postgresql_password"));
                        resultMap.put("JDBC地址", dest_store.get("dest_postgresql_url"));
                    }
                }
            }
            result.add(resultMap);
        }
        return result;
    }

    /**
     * Returns the shared column-comment constant under the sheet key that the export and the
     * template use.
     */
    @MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        return new HashMap<String, Map<String, String>>() {{
            put("聚合规则", AggregationConstant.AGG_RULE_COMMENT_MAP);
        }};
    }

    /**
     * Returns the shared dropdown-validation constant under the same sheet key.
     */
    @MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        return new HashMap<String, Map<String, List<Object>>>() {{
            put("聚合规则", AggregationConstant.AGG_RULE_VALIDATION_MAP);
        }};
    }


    /**
     * Builds the single blank template row, whose insertion order lists every column title, used
     * both for template downloads and as the export fallback.
     */
    public List<Map<String, Object>> getEmptyExportTemplate(RecordSet rs) {
        List<Map<String, Object>> emptyList = new ArrayList<Map<String, Object>>() {{
            add(new LinkedHashMap<String, Object>() {{
                put("聚合规则名称", "");
                put("规则ID", "");
                put("自动执行", "");
                put("描述", "");
                put("条件滤波", "");
                put("聚合模式", "");
                put("状态聚合", "");
                put("聚合数据类型", "");
                put("目标数据表", "");
                put("聚合策略-属性", "");
                put("应用历史库", "");
                put("时间规则", "");
                put("频次", "");
                put("自定义次数", "");
                put("自定义单位", "");
                put("Cron表达式", "");
                put("重复频率", "");
                put("聚合时间", "");
                put("重复时间-周几", "");
                put("重复时间-日期", "");
                put("结束日期", "");
                put("目标数据源", "");
                put("存储数据类型", "");
                put("连接方式", "");
                put("主机IP:端口", "");
                put("数据库名", "");
                put("数据库schema", "");
                put("用户名", "");
                put("密码", "");
                put("JDBC地址", "");
            }});
        }};
        return emptyList;
    }


    /**
     * Truncates messages longer than 1000 chars, so a 1500-char message keeps its first 1000. The
     * message column comes first, followed by the original cells; a cell with the same title as
     * the message column would overwrite it.
     */
    private LinkedHashMap<String, Object> getErrorMap(String errorMsg, Map<String, Object> excelData) {
        if (errorMsg != null && errorMsg.length() > 1000) {
            errorMsg = errorMsg.substring(0, 1000);
        }
        LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
        errorMap.put("异常信息", errorMsg);
        errorMap.putAll(excelData);
        return errorMap;
    }

    /**
     * Gives every row of a failed batch the same message, keeping the order of the row list.
     */
    private List<LinkedHashMap<String, Object>> getErrorMapList(String errorMsg, List<Map<String, Object>> excelDataList) {
        List<LinkedHashMap<String, Object>> errorList = new ArrayList<>();
        for (Map<String, Object> excelData : excelDataList) {
            errorList.add(getErrorMap(errorMsg, excelData));
        }
        return errorList;
    }
}
