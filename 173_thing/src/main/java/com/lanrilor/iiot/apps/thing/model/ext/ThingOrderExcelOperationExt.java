/*
 * Exports thing orders to an Excel workbook, imports them back from an uploaded workbook, and
 * produces blank templates, all through one sheet named "指令" whose column headers are the labels
 * built in getDefaultExportOrder. Export reads order records, turns stored codes and the
 * extend_info JSON into display text row by row, then hands the rows, header comments and
 * validation lists to the iiot_importexportexcel model. Import runs the other way: each sheet row
 * is checked and converted into an order record by getImportRowData (bound to a model) or
 * getImportRowDataext (bound to an entity), sorted into creates and updates, and written in two
 * batches. Rows that fail at any stage are gathered with their message into one iiot_import_error
 * record, and the caller gets a success/failure summary.
 */
package com.lanrilor.iiot.apps.thing.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.BooleanExportEnums;
import com.lanrilor.iiot.apps.thing.common.enums.WeekDayEnums;
import com.lanrilor.iiot.apps.thing.model.order.ThingOrder;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指令Excel导入导出
 */
@SDK.Model(name = "iiot_thing_order", parent = "iiot_thing_order")
public class ThingOrderExcelOperationExt extends Model {

    /**
     * Import failures are logged here with the full exception, while only the message text goes
     * into the stored error rows.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThingOrderExcelOperationExt.class);

    /**
     * Exports either the records already held in rs or, when rs holds none, every record matching
     * filter; the limit of 100000000 is there to fetch all matches in a single page. When neither
     * source yields an id the user gets the blank template instead.
     */
    @SDK.MethodService(description = "指令Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        List<String> orderIds = new ArrayList<>();
        // A non-empty rs takes priority, so the filter is ignored whenever records are already
        // selected.
        if (!rs.any()) {
            RecordSet orderMapList = rs.find(filter, 100000000, 0, "");
            orderIds = Arrays.asList(orderMapList.getIds());
        } else {
            orderIds = Arrays.asList(rs.getIds());
        }

        // With nothing to export, the download falls back to the template, so the file still
        // carries the header row, comments and validation lists.
        if (CollectionUtils.isEmpty(orderIds)) {
            downLoadTemplate(rs);
            return;
        }

        //命令表字段
        List<String> orderPropertyList = getOrderPropertyList();
        // Maps sheet name to rows; the LinkedHashMap keeps sheet order, and "指令" is the same sheet
        // name the import methods read, so an exported file can be imported again.
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        //查询命令表数据
        List<Map<String, Object>> orderMapList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_order")
                .callSuper(ThingOrderExcelOperationExt.class, "search", new Object[]{Filter.in("id", orderIds), orderPropertyList, 1000000, 0, ""});

        //命令表用于导出的的数据
        List<Map<String, Object>> result = new ArrayList<>();
        //遍历导出
        for (Map<String, Object> orderMap : orderMapList) {
            // Each record becomes a row with the fixed column set; see getExportOrderItem for how
            // codes and settings become display text.
            Map<String, Object> resultMap = getExportOrderItem(rs, orderMap);
            result.add(resultMap);
        }
        exportDatas.put("指令", result);

        // Comments and validations are keyed by the same sheet name as the data so the Excel model
        // can attach them to the right sheet.
        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);
        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);

        // The file name is the current time in milliseconds plus ".xlsx", so repeated exports get
        // different names.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
    }

    /**
     * Fields loaded for export; property_map and extend_info are needed because getExportOrderItem
     * derives the dynamic-parameter and advanced-setting columns from them, and leaving either out
     * would blank those columns.
     */
    private List<String> getOrderPropertyList() {
        List<String> order_property_list = new ArrayList<>();
        order_property_list.add("name");
        order_property_list.add("order_id");
        order_property_list.add("order_timeout");
        order_property_list.add("order_type");
        order_property_list.add("order_display");
        order_property_list.add("order_text");
        order_property_list.add("description");
        order_property_list.add("is_security_setting");
        order_property_list.add("property_map");
        order_property_list.add("extend_info");
        return order_property_list;
    }

    /**
     * Builds one export row starting from the blank template, so every header exists in template
     * order even when the record lacks a value; only the columns that apply to the order's type
     * and enabled settings are then filled in.
     */
    public Map<String, Object> getExportOrderItem(RecordSet rs, Map<String, Object> orderItem) {
        Map<String, Object> resultMap = getDefaultExportOrder(rs);
        resultMap.put("指令名称", orderItem.get("name"));
        resultMap.put("指令ID", orderItem.get("order_id"));
        resultMap.put("命令超时时间(秒)", orderItem.get("order_timeout"));
        // A blank type gives an empty cell; a non-blank code other than 1–5 hits the default
        // branch and keeps the template's empty string, so both cases export as "".
        if (StringUtils.isBlank((String) orderItem.get("order_type"))) {
            resultMap.put("指令类型", "");
        } else {
            // These labels are the same ones getImportRowData maps back to codes, for example "3"
            // exports as 自定义命令 and re-imports as "3".
            switch ((String) orderItem.get("order_type")) {
                case "1":
                    resultMap.put("指令类型", "标准指令");
                    break;
                case "2":
                    resultMap.put("指令类型", "属性点写值");
                    break;
                case "3":
                    resultMap.put("指令类型", "自定义命令");
                    break;
                case "4":
                    resultMap.put("指令类型", "指标计算");
                    break;
                case "5":
                    resultMap.put("指令类型", "组合指令");
                    break;
                default:
                    break;
            }
        }

        // Only write-value orders (type "2") export controlled properties, taken from the stored
        // display text, plus the dynamic ones recovered from property_map by
        // getDynamicParameterList, which returns a comma-joined ID list such as "a,b".
        if ("2".equals(orderItem.get("order_type"))) {
            resultMap.put("受控属性", orderItem.get("order_display"));
            String dynamicParameterProperty = (String) rs.call("getDynamicParameterList", new Object[]{orderItem.get("property_map")});
            resultMap.put("受控属性动态写值", dynamicParameterProperty);
        } else if ("3".equals(orderItem.get("order_type"))) {
            resultMap.put("自定义命令参数", orderItem.get("order_text"));
        }
        resultMap.put("描述", orderItem.get("description"));

        // extend_info holds the AdvancedSetting JSON; when it is blank, advancedSetting stays null
        // and only the final else branch runs.
        String extendInfoStr = (String) orderItem.get("extend_info");
        ThingOrder.AdvancedSetting advancedSetting = null;
        if (StringUtils.isNotBlank(extendInfoStr)) {
            advancedSetting = JSON.parseObject(extendInfoStr, ThingOrder.AdvancedSetting.class);
        }
        // Combination content is written only for type "5" with a non-empty list, serialized back
        // to the JSON array text that import parses with parseArray.
        if (advancedSetting != null && CollectionUtils.isNotEmpty(advancedSetting.combination_orders) && "5".equals(orderItem.get("order_type"))) {
            String combinationOrdersText = JSON.toJSONString(advancedSetting.combination_orders);
            resultMap.put("组合指令内容", combinationOrdersText);
        }
        // Boolean values become display labels through BooleanExportEnums, the same enum the
        // import side uses with getValue to read them back.
        resultMap.put("安全设置", BooleanExportEnums.getDisplayName((Boolean) orderItem.get("is_security_setting")));
        if (advancedSetting != null) {
            resultMap.put("失败后重试", BooleanExportEnums.getDisplayName(advancedSetting.need_retryon_failure));
            // Retry count and interval are written only when retry is enabled, matching import,
            // which requires them only in that case.
            if (advancedSetting.need_retryon_failure == true) {
                resultMap.put("重试次数", advancedSetting.retry_count);
                resultMap.put("重试时间间隔(秒)", advancedSetting.retry_interval);
            }
            resultMap.put("周期下发", BooleanExportEnums.getDisplayName(advancedSetting.is_periodic_dispatch));
            // Periodic sub-columns depend on frequency: every-day adds the end date, every-week
            // adds weekday and end date, and any other frequency (such as not-repeat) gets only
            // the dispatch time, which is written for every periodic order.
            if (advancedSetting.is_periodic_dispatch == true) {
                resultMap.put("重复频率", ThingOrder.RepetitionFrequency.getDisplayName(advancedSetting.repetition_frequency));
                if (ThingOrder.RepetitionFrequency.EVERY_DAY.equals(advancedSetting.repetition_frequency)) {
                    resultMap.put("结束日期", advancedSetting.end_date);
                } else if (ThingOrder.RepetitionFrequency.EVERY_WEEK.equals(advancedSetting.repetition_frequency)) {
                    resultMap.put("星期", WeekDayEnums.getDisplayName(advancedSetting.dayofweek));
                    resultMap.put("结束日期", advancedSetting.end_date);
                }
                resultMap.put("下发时间", advancedSetting.dispatch_time);
            }
            resultMap.put("离线下发", BooleanExportEnums.getDisplayName(advancedSetting.is_offline_dispatch));
            // Expiration time and its unit are exported only with offline dispatch on; the unit
            // goes through its display name, which import resolves with getByDisplayName.
            if (advancedSetting.is_offline_dispatch) {
                resultMap.put("命令失效时间", advancedSetting.command_expiration_time);
                resultMap.put("命令失效时间单位", ThingOrder.TimeUnit.getDisplayName(advancedSetting.time_unit));
            }
        } else {
            // Without advanced settings the periodic and offline columns still show the "no"
            // label, while the retry column keeps the template's blank.
            resultMap.put("周期下发", BooleanExportEnums.EXPORT_FALSE.getDisplayName());
            resultMap.put("离线下发", BooleanExportEnums.EXPORT_FALSE.getDisplayName());
        }
        return resultMap;
    }

    /**
     * 指令Excel导入
     */
    @SDK.MethodService(description = "指令Excel导入")
    public String excelImport(RecordSet rs, String fileId, String modelId) {
        // Imports orders for one thing model. Both arguments must be non-blank and refer to an
        // existing attachment (looked up by key) and an existing model, or an exception is thrown
        // before any row is read. Returns "" when every row succeeds, otherwise a summary of
        // success and failure counts, with the failures also stored as an iiot_import_error
        // record.
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("参数【fileId】不允许为空");
        }
        if (StringUtils.isBlank(modelId)) {
            throw new AppException("参数【model_id】不允许为空");
        }
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment")
                .search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        // The attachment lookup supplies only the file name, which is used later to label the
        // error record.
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        // The model must exist so that rows are not bound to a model id with no record behind it.
        List<Map<String, Object>> modelResult = rs.getMeta().get("iiot_thing_model")
                .search(Filter.equal("id", modelId), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isEmpty(modelResult)) {
            throw new AppException("未找到模型, modelId: " + modelId);
        }

        String result = "";
        int successCount = 0;
        String fileName = (String) fileResult.get(0).get("name");
        // One entry per failed row; its size is the failure count reported in the summary.
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        // fileImport returns sheet name mapped to rows, each row keyed by header text; only the
        // "指令" sheet is used.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta()
                .get("iiot_importexportexcel").call("fileImport", new Object[]{fileId});

        List<Map<String, Object>> orderExcelList = fileMap.get("指令");
        // A file without that sheet, or with the sheet but no rows, aborts the whole import
        // instead of producing an empty summary.
        if (CollectionUtils.isEmpty(orderExcelList)) {
            throw new AppException("导入的指令不能为空，请检查导入文件");
        }
        // 倒序处理
        Collections.reverse(orderExcelList);
        RecordSet orderRs = rs.getMeta().get("iiot_thing_order");

        // Parallel lists: addExcelList holds the original sheet row for each entry at the same
        // position in addList, kept so a failed batch can report the cells the user typed.
        List<Map<String, Object>> addList = new ArrayList<>();
        List<Map<String, Object>> addExcelList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        List<Map<String, Object>> updateExcelList = new ArrayList<>();


        // Order IDs and names accepted so far in this file. Because the rows were reversed, they
        // are walked from the bottom of the sheet upward, so when two rows share an order ID or
        // name the lower row is kept and the upper one is reported as a duplicate.
        Set<String> orderIds = new HashSet<>();
        Set<String> orderNames = new HashSet<>();
        for (Map<String, Object> excelData : orderExcelList) {
            try {
                Map<String, Object> rowData = getImportRowData(rs, modelId, excelData);
                // Duplicates are checked only within the file; a match with an already stored
                // order is instead turned into an update by getImportRowData.
                if (orderIds.contains(rowData.get("order_id"))) {
                    throw new AppException("【指令ID】不允许重复");
                }
                if (orderNames.contains(rowData.get("name"))) {
                    throw new AppException("【指令名称】不允许重复");
                }
                // Keys are recorded only after both checks pass, so a rejected row never blocks a
                // later row with the same values.
                orderIds.add(rowData.get("order_id").toString());
                orderNames.add(rowData.get("name").toString());
                // A row carries "id" only when an order with this order ID already exists under
                // the model, which makes it an update.
                if (rowData.containsKey("id")) {
                    updateList.add(rowData);
                    updateExcelList.add(excelData);
                } else {
                    addList.add(rowData);
                    addExcelList.add(excelData);
                }
            } catch (Exception e) {
                // Any failure, whether a validation message or another exception, becomes an error
                // entry with the message and original cells, and the loop moves on to the next
                // row.
                logger.error("指令导入时数据处理失败", e);
                LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
                errorData.add(errorMap);
            }
        }
        // All new rows are created in one call; if it throws, every row in the batch is reported
        // with the same message and none is counted as a success.
        if (addList.size() > 0) {
            try {
                orderRs.create(addList);
                successCount += addList.size();
            } catch (Exception e) {
                logger.error("指令导入时新增失败", e);
                for (Map<String, Object> excelData : addExcelList) {
                    LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
                    errorData.add(errorMap);
                }
            }
        }
        // Updates go through batchUpdateOrder and are reported the same all-or-nothing way as the
        // create batch.
        if (updateList.size() > 0) {
            try {
                orderRs.call("batchUpdateOrder", new Object[]{updateList});
                successCount += updateList.size();
            } catch (Exception e) {
                logger.error("指令导入时批量更新失败", e);
                for (Map<String, Object> excelData : updateExcelList) {
                    LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
                    errorData.add(errorMap);
                }
            }
        }


        // An error record is written only when something failed; a fully successful import stores
        // nothing.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> orderErrorMap = new LinkedHashMap<>();
            orderErrorMap.put("指令", errorData);
            // The record is tagged with the source model, file name and time; error_data is the
            // JSON of {"指令": rows} with null values kept (WriteMapNullValue) so empty cells still
            // appear as keys.
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>(){
                {
                    put("source", "iiot_thing_order");
                    put("import_file_name", fileName);
                    put("import_ts", new Date());
                    put("error_data", JSON.toJSONString(orderErrorMap, SerializerFeature.WriteMapNullValue));
                }
            });
            // Example: 10 rows, 2 rejected during checks, 5 created and 3 updated without error
            // give success 8 and failure 2.
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        // An empty string tells the caller that every row was imported.
        return result;
    }

    /**
     * 物实体扩展指令Excel导入
     */
    @SDK.MethodService(description = "物实体扩展指令Excel导入")
    public String excelImportEntityOrder(RecordSet rs, String fileId, String entityId) {
        // Same flow as excelImport but bound to one thing entity: rows are converted by
        // getImportRowDataext, matched to stored orders by entity and order ID, and updates go
        // through batchUpdateEntityOrder, which also receives the entity's model_id.
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("参数【fileId】不允许为空");
        }
        if (StringUtils.isBlank(entityId)) {
            throw new AppException("参数【entityId】不允许为空");
        }
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment")
                .search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        // The entity lookup fetches model_id along with id, because the update batch call needs
        // it.
        List<Map<String, Object>> entityResult = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("id", entityId), Arrays.asList("id", "model_id"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityResult)) {
            throw new AppException("未找到实体, entityId: " + entityId);
        }
        // MapUtils.getString yields null when the entity record has no model_id, and that null is
        // what the update call then receives.
        String  modelId = MapUtils.getString(entityResult.get(0), "model_id");
        String result = "";
        int successCount = 0;
        String fileName = (String) fileResult.get(0).get("name");
        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta()
                .get("iiot_importexportexcel").call("fileImport", new Object[]{fileId});

        // Reads the same sheet name as the model import, so one template layout serves both.
        List<Map<String, Object>> orderExcelList = fileMap.get("指令");
        if (CollectionUtils.isEmpty(orderExcelList)) {
            throw new AppException("导入的指令不能为空，请检查导入文件");
        }
        // 倒序处理
        Collections.reverse(orderExcelList);
        // Both batches below write through this order model, whatever scope the rows were built
        // for.
        RecordSet orderRs = rs.getMeta().get("iiot_thing_order");

        List<Map<String, Object>> addList = new ArrayList<>();
        List<Map<String, Object>> addExcelList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        List<Map<String, Object>> updateExcelList = new ArrayList<>();


        // Same bottom-up duplicate handling as excelImport: the lower of two rows sharing an order
        // ID or name is kept.
        Set<String> orderIds = new HashSet<>();
        Set<String> orderNames = new HashSet<>();
        for (Map<String, Object> excelData : orderExcelList) {
            try {
                // Entity-scoped conversion; the resulting rows carry entity_id and, for existing
                // orders, their id.
                Map<String, Object> rowData = getImportRowDataext(rs, entityId, excelData);
                if (orderIds.contains(rowData.get("order_id"))) {
                    throw new AppException("【指令ID】不允许重复");
                }
                if (orderNames.contains(rowData.get("name"))) {
                    throw new AppException("【指令名称】不允许重复");
                }
                orderIds.add(rowData.get("order_id").toString());
                orderNames.add(rowData.get("name").toString());
                if (rowData.containsKey("id")) {
                    updateList.add(rowData);
                    updateExcelList.add(excelData);
                } else {
                    addList.add(rowData);
                    addExcelList.add(excelData);
                }
            } catch (Exception e) {
                logger.error("指令导入时数据处理失败", e);
                LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
                errorData.add(errorMap);
            }
        }
        // All-or-nothing create, reported per row on failure exactly as in excelImport.
        if (addList.size() > 0) {
            try {
                orderRs.create(addList);
                successCount += addList.size();
            } catch (Exception e) {
                logger.error("指令导入时新增失败", e);
                for (Map<String, Object> excelData : addExcelList) {
                    LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
                    errorData.add(errorMap);
                }
            }
        }
        if (updateList.size() > 0) {
            try {
                // The model id goes first and the row list second in the argument array.
                orderRs.call("batchUpdateEntityOrder", new Object[]{modelId , updateList});
                successCount += updateList.size();
            } catch (Exception e) {
                logger.error("指令导入时批量更新失败", e);
                for (Map<String, Object> excelData : updateExcelList) {
                    LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
                    errorData.add(errorMap);
                }
            }
        }


        // The error record uses the same source value as the model import, so both kinds of import
        // errors are filed under iiot_thing_order.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> orderErrorMap = new LinkedHashMap<>();
            orderErrorMap.put("指令", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>(){
                {
                    put("source", "iiot_thing_order");
                    put("import_file_name", fileName);
                    put("import_ts", new Date());
                    put("error_data", JSON.toJSONString(orderErrorMap, SerializerFeature.WriteMapNullValue));
                }
            });
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }
        return result;
    }

    /**
     * Checks one sheet row and converts it into an order record bound to entityId. Checks run top
     * to bottom and the first failing one throws, so a row reports only its first problem. Unlike
     * getImportRowData it accepts only three type labels (属性点写值, 自定义命令, 组合指令) and splits each
     * controlled-property item at its first colon only.
     */
    public Map<String, Object> getImportRowDataext(RecordSet rs, String entityId, Map<String, Object> excelData) throws Exception{
        Map<String, Object> rowData = new HashMap<>();
        List<String> saveOrderType = new ArrayList<>();
        String modelName = (String)excelData.get("所属模型名称");
        String name = (String)excelData.get("指令名称");
        // Name and order ID are required; both are also the keys the caller uses for in-file
        // duplicate checks.
        if (StringUtils.isBlank(name)) {
            throw new AppException("【指令名称】内容不能为空,请修改");
        }
        rowData.put("name", name);

        String orderId = (String)excelData.get("指令ID");
        if (StringUtils.isBlank(orderId)) {
            throw new AppException("【指令ID】内容不能为空,请修改");
        }
        rowData.put("order_id", orderId);

        // Timeout must be an integer from 3 to 3600 but is stored as the original text: "30"
        // passes and is saved as "30", while "2", "3601" or "30s" are rejected.
        String orderTimeout = (String) excelData.get("命令超时时间(秒)");
        if (StringUtils.isBlank(orderTimeout)) {
            // A plain Exception rather than AppException; the caller still records its message
            // through getMessage.
            throw new Exception("【命令超时时间】内容不能为空,请修改");
        }
        Integer orderTimeoutInt = 0;
        try {
            orderTimeoutInt = Integer.parseInt(orderTimeout);
        } catch (Exception e) {
            throw new AppException("【命令超时时间】内容格式不正确,请输入整数");
        }
        if (orderTimeoutInt < 3 || orderTimeoutInt > 3600) {
            throw new AppException("【命令超时时间】应大于等于3，并且小于等于3600");
        }
        rowData.put("order_timeout", orderTimeout);

        String orderType = (String) excelData.get("指令类型");
        if (StringUtils.isBlank(orderType)) {
            throw new AppException("【指令类型】内容不能为空,请修改");
        }

        saveOrderType.clear();

        // Maps display labels to stored codes; only these three labels are accepted, so 标准指令 or
        // 指标计算 is rejected as an unsupported type.
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("属性点写值", "2");
        valueMap.put("自定义命令", "3");
        valueMap.put("组合指令", "5");

        if(!valueMap.containsKey(orderType)) {
            throw new AppException("【指令类型】不支持此类型,请修改");
        }

        Optional<String> value = Optional.ofNullable(orderType);
        // The label is mapped to its code, for example 组合指令 becomes "5"; saveOrderType holds the
        // same code for the type branch below.
        rowData.put("order_type", value.map(valueMap::get).orElse(String.valueOf(2)));

        saveOrderType.add(value.map(valueMap::get).orElse(String.valueOf(2)));

        // Defaults to false and turns true only when a write-value row lists at least one dynamic
        // property.
        rowData.put("is_dynamic_parameter", false);

        String type = saveOrderType.get(0);
        // Read for every type, not just type "2": a non-blank value still blocks periodic dispatch
        // further down.
        String dynamicParameterPropertyStr = (String) excelData.get("受控属性动态写值");
        if (dynamicParameterPropertyStr == null) {
            dynamicParameterPropertyStr = "";
        }
        // Controlled properties are parsed only for type "2"; a blank cell leaves property_map
        // unset.
        if ("2".equals(type)) {
            String propertyMapStr = (String) excelData.get("受控属性");
            if (StringUtils.isNotBlank(propertyMapStr)) {
                List<String> dynamicParameterPropertyList = new ArrayList<>();
                String[] dynamicParameterPropertyArray;
                List<ThingOrder.OrderDefine> orderDefines = new LinkedList<>();
                String[] orderDisplayItem;
                // The dynamic list is a comma-separated set of property IDs compared exactly,
                // without trimming, so in "p2, p3" the second entry is " p3" and will not match
                // "p3".
                if (StringUtils.isNotBlank(dynamicParameterPropertyStr)) {
                    dynamicParameterPropertyArray = dynamicParameterPropertyStr.split(",");
                    if (dynamicParameterPropertyArray.length > 0) {
                        rowData.put("is_dynamic_parameter", true);
                    }
                    dynamicParameterPropertyList.addAll(Arrays.asList(dynamicParameterPropertyArray));
                }
                if (!propertyMapStr.contains(":")) {
                    throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                }
                // Items are comma-separated; a cell without a comma is treated as a single item.
                if (propertyMapStr.contains(",")) {
                    orderDisplayItem = propertyMapStr.split(",");
                } else {
                    orderDisplayItem = new String[1];
                    orderDisplayItem[0] = propertyMapStr;
                }
                for (String propertyStr : orderDisplayItem) {
                    Boolean matcher =  propertyMapStr.contains(":");
                    if (!matcher) {
                        throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                    }
                    // Splitting at the first colon only means "p1:a:b" yields property p1 with
                    // value "a:b", and "p2:" yields p2 with an empty value.
                    String[] splitString = propertyStr.split(":",2);
                    if (splitString.length > 2) {
                        throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                    }
                    ThingOrder.OrderDefine orderDefine = new ThingOrder.OrderDefine();
                    orderDefine.property_id = splitString[0];
                    if (splitString.length == 2) {
                        orderDefine.value = splitString[1];
                    }
                    // Example: cell "p1:25,p2:" with dynamic list "p2" gives p1 fixed at 25 and p2
                    // dynamic with an empty value; if p2 is not listed as dynamic, its empty value
                    // is rejected.
                    if (dynamicParameterPropertyList.contains(orderDefine.property_id)) {
                        orderDefine.is_dynamic_parameter = true;
                    } else {
                        orderDefine.is_dynamic_parameter = false;
                        if (StringUtils.isBlank(orderDefine.value)) {
                            throw new AppException("【受控属性】内容格式不正确,非动态写值的属性，值不允许为空，请以'属性ID:要改的值'的格式填写");
                        }
                    }
                    orderDefines.add(orderDefine);
                }
                rowData.put("property_map", orderDefines);
            }
        }
        // Command text and description are copied as given, whatever the order type.
        rowData.put("order_text", excelData.get("自定义命令参数"));
        rowData.put("description", excelData.get("描述"));

        // Collects the advanced settings checked below; they are stored as JSON in extend_info,
        // which getExportOrderItem reads back.
        ThingOrder.AdvancedSetting advancedSetting = new ThingOrder.AdvancedSetting();
        rowData.put("is_security_setting", BooleanExportEnums.getValue(MapUtils.getString(excelData, "安全设置")));
        // Combination content must be a JSON array of combinationOrder objects; text the parser
        // cannot read throws and the row is reported with the parser's message, while a blank cell
        // gives an empty list.
        String orderContent = (String) excelData.get("组合指令内容");
        if (StringUtils.isNotBlank(orderContent)) {
            advancedSetting.combination_orders = JSONObject.parseArray(orderContent, ThingOrder.combinationOrder.class);
        } else {
            advancedSetting.combination_orders = new ArrayList<>();
        }
        // Feedback is always switched on for imported orders; the sheet has no column for it.
        advancedSetting.need_feedback_result = BooleanExportEnums.EXPORT_TRUE.getValue();
        advancedSetting.need_retryon_failure = BooleanExportEnums.getValue(MapUtils.getString(excelData, "失败后重试"));
        // 失败后重试， 选择是的话重试次数跟重试时间间隔不能为空
        if (advancedSetting.need_retryon_failure == true) {
            if (StringUtils.isBlank((String) excelData.get("重试次数"))) {
                throw new AppException("当【失败后重试】选择'是'时，【重试次数】不允许为空");
            }
            if (StringUtils.isBlank((String) excelData.get("重试时间间隔(秒)"))) {
                throw new AppException("当【失败后重试】选择'是'时，【重试时间间隔(秒)】不允许为空");
            }
        }

        // Retry count is parsed and range-checked whenever present, even with retry set to no; it
        // must be 1 to 5, so "3" passes and "0" fails.
        String retryCount = (String) excelData.get("重试次数");
        if (StringUtils.isNotBlank(retryCount)) {
            try {
                advancedSetting.retry_count = Integer.parseInt(retryCount);
            } catch (Exception e) {
                throw new AppException("【重试次数】格式不正确，应输入整数");
            }
            if (advancedSetting.retry_count < 1 || advancedSetting.retry_count > 5) {
                throw new AppException("【重试次数】应大于等于1，并且小于等于5");
            }
        }
        // Retry interval must be 6 to 600 seconds, so "5" is rejected and "60" accepted.
        String retryInterval = (String) excelData.get("重试时间间隔(秒)");
        if (StringUtils.isNotBlank(retryInterval)) {
            try {
                advancedSetting.retry_interval = Integer.parseInt(retryInterval);
            } catch (Exception e) {
                throw new AppException("【重试时间间隔(秒)】格式不正确，应输入整数");
            }
            if (advancedSetting.retry_interval < 6 || advancedSetting.retry_interval > 600) {
                throw new AppException("【重试时间间隔(秒)】应大于等于6，并且小于等于600");
            }
        }

        advancedSetting.is_periodic_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "周期下发"));
        // 周期下发，选择是的话不能有动态写值属性，重复频率不能为空；不重复时下发时间不能为空，每周时星期不能为空
        if (advancedSetting.is_periodic_dispatch == true) {

            // Any text in the dynamic-parameter column, for any order type, forbids periodic
            // dispatch.
            if (StringUtils.isNotBlank(dynamicParameterPropertyStr)) {
                throw new AppException("当【受控属性动态写值】存在动态写值属性时，【周期下发】不能选择'是'");
            }

            if (StringUtils.isBlank((String) excelData.get("重复频率"))) {
                throw new AppException("当【周期下发】选择'是'时，【重复频率】不允许为空");
            }
            // Frequency is resolved by its name; a name that resolves to nothing is rejected with
            // the text the user entered.
            advancedSetting.repetition_frequency = ThingOrder.RepetitionFrequency.getByName(MapUtils.getString(excelData, "重复频率"));
            if (advancedSetting.repetition_frequency == null) {
                throw new AppException("【重复频率】选项[" + MapUtils.getString(excelData, "重复频率") + "] 不存在");
            }
            // Not-repeat requires a dispatch time and every-week requires a weekday; other
            // frequencies need neither at this point.
            if (ThingOrder.RepetitionFrequency.NOT_REPEAT.equals(advancedSetting.repetition_frequency)) {
                if (StringUtils.isBlank(MapUtils.getString(excelData, "下发时间"))) {
                    throw new AppException("当【重复频率】选择'不重复'时，【下发时间】不允许为空");
                }
            } else if (ThingOrder.RepetitionFrequency.EVERY_WEEK.equals(advancedSetting.repetition_frequency)) {
                if (StringUtils.isBlank(MapUtils.getString(excelData, "星期"))) {
                    throw new AppException("当【重复频率】选择'每周'时，【星期】不允许为空");
                }
            }
        }
        // Dispatch time and end date are copied as text whether or not periodic dispatch is on.
        advancedSetting.dispatch_time = MapUtils.getString(excelData, "下发时间");
        advancedSetting.end_date = MapUtils.getString(excelData, "结束日期");
        // A non-blank end date must parse with DateUtil.toDate and must not lie before the current
        // moment.
        if (StringUtils.isNotBlank(advancedSetting.end_date)) {
            try {
                Date endDate = DateUtil.toDate(advancedSetting.end_date);
                Date now = new Date();
                if (now.after(endDate)) {
                    throw new AppException("【结束日期】不允许早于当前日期");
                }
            } catch (AppException e) {
                // The AppException is rethrown unchanged so the "earlier than now" message is not
                // replaced by the generic format message of the next catch.
                throw e;
            } catch (Exception e) {
                throw new AppException("【结束日期】格式不正确，请输入yyyy-MM-dd格式的日期");
            }
        }
        String weekday = MapUtils.getString(excelData, "星期");
        if (StringUtils.isNotBlank(weekday)) {
            // The weekday label is converted through WeekDayEnums; a blank cell leaves dayofweek
            // unset.
            advancedSetting.dayofweek = WeekDayEnums.getValue(weekday);
        }
        // 离线下发，选是的话命令失效时间和命令失效时间单位不能为空，如果失效时间不为空还要校验值
        advancedSetting.is_offline_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "离线下发"));
        // Offline dispatch needs both the expiration time and its unit.
        if (advancedSetting.is_offline_dispatch) {
            if (StringUtils.isBlank(MapUtils.getString(excelData, "命令失效时间"))) {
                throw new AppException("当【离线下发】选择'是'时，【命令失效时间】不允许为空");
            }
            if (StringUtils.isBlank(MapUtils.getString(excelData, "命令失效时间单位"))) {
                throw new AppException("当【离线下发】选择'是'时，【命令失效时间单位】不允许为空");
            }
        }
        String command_expiration_time = MapUtils.getString(excelData, "命令失效时间");
        // Expiration time is checked whenever present, even with offline dispatch off; it must be
        // 10 to 43200, so "5" fails and "60" passes.
        if (StringUtils.isNotBlank(command_expiration_time)) {
            try {
                advancedSetting.command_expiration_time = Integer.parseInt(command_expiration_time);
            } catch (Exception e) {
                throw new AppException("【命令失效时间】格式不正确，应输入整数");
            }
            if (advancedSetting.command_expiration_time < 10 || advancedSetting.command_expiration_time > 43200) {
                throw new AppException("【命令失效时间】应大于等于10，并且小于等于43200");
            }
        }

        advancedSetting.time_unit = ThingOrder.TimeUnit.getByDisplayName(MapUtils.getString(excelData, "命令失效时间单位"));
        // A non-blank unit label that does not resolve is rejected; a blank label only triggers
        // the error above when offline dispatch is on.
        if (StringUtils.isNotBlank(MapUtils.getString(excelData, "命令失效时间单位")) && advancedSetting.time_unit == null) {
            throw new AppException("【命令失效时间单位】选项[" + MapUtils.getString(excelData, "命令失效时间单位") + "]不存在");
        }

        rowData.put("extend_info", JSONObject.toJSONString(advancedSetting));
        // Binds the row to the entity; this key together with order_id decides below whether the
        // row is an update.
        rowData.put("entity_id", entityId);

        // 已存在的指令带上id，按更新处理
        RecordSet order_rs = rs.getMeta().get("iiot_thing_order");
        // One query per row: the first order matching entity and order ID supplies its id, which
        // makes excelImportEntityOrder send the row to the update batch.
        RecordSet order_exists = order_rs.find(Filter.AND(Filter.equal("entity_id", rowData.get("entity_id")),
                Filter.equal("order_id", rowData.get("order_id"))), 1, 0, "");
        if (order_exists != null && order_exists.any()) {
            rowData.put("id", order_exists.getId());
        }
        return rowData;
    }

    /**
     * Same checks as getImportRowDataext, but binds the row to modelId, accepts all five type
     * labels, and rejects controlled-property items containing more than one colon.
     */
    public Map<String, Object> getImportRowData(RecordSet rs, String modelId, Map<String, Object> excelData) throws Exception{
        Map<String, Object> rowData = new HashMap<>();
        List<String> saveOrderType = new ArrayList<>();
        String modelName = (String)excelData.get("所属模型名称");
        String name = (String)excelData.get("指令名称");
        if (StringUtils.isBlank(name)) {
            throw new AppException("【指令名称】内容不能为空,请修改");
        }
        rowData.put("name", name);

        String orderId = (String)excelData.get("指令ID");
        if (StringUtils.isBlank(orderId)) {
            throw new AppException("【指令ID】内容不能为空,请修改");
        }
        rowData.put("order_id", orderId);

        // Same 3–3600 integer rule for the timeout, kept as the original text.
        String orderTimeout = (String) excelData.get("命令超时时间(秒)");
        if (StringUtils.isBlank(orderTimeout)) {
            throw new Exception("【命令超时时间】内容不能为空,请修改");
        }
        Integer orderTimeoutInt = 0;
        try {
            orderTimeoutInt = Integer.parseInt(orderTimeout);
        } catch (Exception e) {
            throw new AppException("【命令超时时间】内容格式不正确,请输入整数");
        }
        if (orderTimeoutInt < 3 || orderTimeoutInt > 3600) {
            throw new AppException("【命令超时时间】应大于等于3，并且小于等于3600");
        }
        rowData.put("order_timeout", orderTimeout);

        String orderType = (String) excelData.get("指令类型");
        if (StringUtils.isBlank(orderType)) {
            throw new AppException("【指令类型】内容不能为空,请修改");
        }

        saveOrderType.clear();

        // All five labels are known here, so every type the export writes can be read back.
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("标准指令", "1");
        valueMap.put("属性点写值", "2");
        valueMap.put("自定义命令", "3");
        valueMap.put("指标计算", "4");
        valueMap.put("组合指令", "5");

        Optional<String> value = Optional.ofNullable(orderType);
        // A non-blank label missing from valueMap maps to no code, so orElse supplies "2" and the
        // row is handled as a write-value order.
        rowData.put("order_type", value.map(valueMap::get).orElse(String.valueOf(2)));

        saveOrderType.add(value.map(valueMap::get).orElse(String.valueOf(2)));

        rowData.put("is_dynamic_parameter", false);

        String type = saveOrderType.get(0);
        String dynamicParameterPropertyStr = (String) excelData.get("受控属性动态写值");
        if (dynamicParameterPropertyStr == null) {
            dynamicParameterPropertyStr = "";
        }
        // Controlled properties are parsed only for write-value rows, including rows whose label
        // fell back to "2".
        if ("2".equals(type)) {
            String propertyMapStr = (String) excelData.get("受控属性");
            if (StringUtils.isNotBlank(propertyMapStr)) {
                List<String> dynamicParameterPropertyList = new ArrayList<>();
                String[] dynamicParameterPropertyArray;
                List<ThingOrder.OrderDefine> orderDefines = new LinkedList<>();
                String[] orderDisplayItem;
                if (StringUtils.isNotBlank(dynamicParameterPropertyStr)) {
                    dynamicParameterPropertyArray = dynamicParameterPropertyStr.split(",");
                    if (dynamicParameterPropertyArray.length > 0) {
                        rowData.put("is_dynamic_parameter", true);
                    }
                    dynamicParameterPropertyList.addAll(Arrays.asList(dynamicParameterPropertyArray));
                }
                if (!propertyMapStr.contains(":")) {
                    throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                }
                if (propertyMapStr.contains(",")) {
                    orderDisplayItem = propertyMapStr.split(",");
                } else {
                    orderDisplayItem = new String[1];
                    orderDisplayItem[0] = propertyMapStr;
                }
                for (String propertyStr : orderDisplayItem) {
                    Boolean matcher =  propertyMapStr.contains(":");
                    if (!matcher) {
                        throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                    }
                    // Unlimited split: "p1:a:b" gives three parts and is rejected, while "p2:"
                    // gives one part because Java drops trailing empty strings, so value stays
                    // null and p2 must be listed as dynamic.
                    String[] splitString = propertyStr.split(":");
                    if (splitString.length > 2) {
                        throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                    }
                    ThingOrder.OrderDefine orderDefine = new ThingOrder.OrderDefine();
                    orderDefine.property_id = splitString[0];
                    if (splitString.length == 2) {
                        orderDefine.value = splitString[1];
                    }
                    if (dynamicParameterPropertyList.contains(orderDefine.property_id)) {
                        orderDefine.is_dynamic_parameter = true;
                    } else {
                        orderDefine.is_dynamic_parameter = false;
                        if (StringUtils.isBlank(orderDefine.value)) {
                            throw new AppException("【受控属性】内容格式不正确,非动态写值的属性，值不允许为空，请以'属性ID:要改的值'的格式填写");
                        }
                    }
                    orderDefines.add(orderDefine);
                }
                rowData.put("property_map", orderDefines);
            }
        }
        rowData.put("order_text", excelData.get("自定义命令参数"));
        rowData.put("description", excelData.get("描述"));

        // Advanced settings use the same rules as in getImportRowDataext and end up as the
        // extend_info JSON.
        ThingOrder.AdvancedSetting advancedSetting = new ThingOrder.AdvancedSetting();
        rowData.put("is_security_setting", BooleanExportEnums.getValue(MapUtils.getString(excelData, "安全设置")));
        String orderContent = (String) excelData.get("组合指令内容");
        if (StringUtils.isNotBlank(orderContent)) {
            advancedSetting.combination_orders = JSONObject.parseArray(orderContent, ThingOrder.combinationOrder.class);
        } else {
            advancedSetting.combination_orders = new ArrayList<>();
        }
        advancedSetting.need_feedback_result = BooleanExportEnums.EXPORT_TRUE.getValue();
        advancedSetting.need_retryon_failure = BooleanExportEnums.getValue(MapUtils.getString(excelData, "失败后重试"));
        // 失败后重试， 选择是的话重试次数跟重试时间间隔不能为空
        if (advancedSetting.need_retryon_failure == true) {
            if (StringUtils.isBlank((String) excelData.get("重试次数"))) {
                throw new AppException("当【失败后重试】选择'是'时，【重试次数】不允许为空");
            }
            if (StringUtils.isBlank((String) excelData.get("重试时间间隔(秒)"))) {
                throw new AppException("当【失败后重试】选择'是'时，【重试时间间隔(秒)】不允许为空");
            }
        }

        // Retry count 1 to 5, checked whenever the cell is filled.
        String retryCount = (String) excelData.get("重试次数");
        if (StringUtils.isNotBlank(retryCount)) {
            try {
                advancedSetting.retry_count = Integer.parseInt(retryCount);
            } catch (Exception e) {
                throw new AppException("【重试次数】格式不正确，应输入整数");
            }
            if (advancedSetting.retry_count < 1 || advancedSetting.retry_count > 5) {
                throw new AppException("【重试次数】应大于等于1，并且小于等于5");
            }
        }
        String retryInterval = (String) excelData.get("重试时间间隔(秒)");
        if (StringUtils.isNotBlank(retryInterval)) {
            try {
                advancedSetting.retry_interval = Integer.parseInt(retryInterval);
            } catch (Exception e) {
                throw new AppException("【重试时间间隔(秒)】格式不正确，应输入整数");
            }
            if (advancedSetting.retry_interval < 6 || advancedSetting.retry_interval > 600) {
                throw new AppException("【重试时间间隔(秒)】应大于等于6，并且小于等于600");
            }
        }

        // Periodic dispatch is refused when the dynamic-parameter cell has any text, and then
        // needs a valid frequency.
        advancedSetting.is_periodic_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "周期下发"));
        // 周期下发，选择是的话不能有动态写值属性，重复频率不能为空；不重复时下发时间不能为空，每周时星期不能为空
        if (advancedSetting.is_periodic_dispatch == true) {

            if (StringUtils.isNotBlank(dynamicParameterPropertyStr)) {
                throw new AppException("当【受控属性动态写值】存在动态写值属性时，【周期下发】不能选择'是'");
            }

            if (StringUtils.isBlank((String) excelData.get("重复频率"))) {
                throw new AppException("当【周期下发】选择'是'时，【重复频率】不允许为空");
            }
            advancedSetting.repetition_frequency = ThingOrder.RepetitionFrequency.getByName(MapUtils.getString(excelData, "重复频率"));
            if (advancedSetting.repetition_frequency == null) {
                throw new AppException("【重复频率】选项[" + MapUtils.getString(excelData, "重复频率") + "] 不存在");
            }
            if (ThingOrder.RepetitionFrequency.NOT_REPEAT.equals(advancedSetting.repetition_frequency)) {
                if (StringUtils.isBlank(MapUtils.getString(excelData, "下发时间"))) {
                    throw new AppException("当【重复频率】选择'不重复'时，【下发时间】不允许为空");
                }
            } else if (ThingOrder.RepetitionFrequency.EVERY_WEEK.equals(advancedSetting.repetition_frequency)) {
                if (StringUtils.isBlank(MapUtils.getString(excelData, "星期"))) {
                    throw new AppException("当【重复频率】选择'每周'时，【星期】不允许为空");
                }
            }
        }
        advancedSetting.dispatch_time = MapUtils.getString(excelData, "下发时间");
        advancedSetting.end_date = MapUtils.getString(excelData, "结束日期");
        // The end date must parse and not be earlier than the current moment; the format message
        // covers only parse failures.
        if (StringUtils.isNotBlank(advancedSetting.end_date)) {
            try {
                Date endDate = DateUtil.toDate(advancedSetting.end_date);
                Date now = new Date();
                if (now.after(endDate)) {
                    throw new AppException("【结束日期】不允许早于当前日期");
                }
            } catch (AppException e) {
                throw e;
            } catch (Exception e) {
                throw new AppException("【结束日期】格式不正确，请输入yyyy-MM-dd格式的日期");
            }
        }
        String weekday = MapUtils.getString(excelData, "星期");
        if (StringUtils.isNotBlank(weekday)) {
            advancedSetting.dayofweek = WeekDayEnums.getValue(weekday);
        }
        // 离线下发，选是的话命令失效时间和命令失效时间单位不能为空，如果失效时间不为空还要校验值
        advancedSetting.is_offline_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "离线下发"));
        // Offline dispatch needs both expiration time and unit cells filled.
        if (advancedSetting.is_offline_dispatch) {
            if (StringUtils.isBlank(MapUtils.getString(excelData, "命令失效时间"))) {
                throw new AppException("当【离线下发】选择'是'时，【命令失效时间】不允许为空");
            }
            if (StringUtils.isBlank(MapUtils.getString(excelData, "命令失效时间单位"))) {
                throw new AppException("当【离线下发】选择'是'时，【命令失效时间单位】不允许为空");
            }
        }
        String command_expiration_time = MapUtils.getString(excelData, "命令失效时间");
        if (StringUtils.isNotBlank(command_expiration_time)) {
            try {
                advancedSetting.command_expiration_time = Integer.parseInt(command_expiration_time);
            } catch (Exception e) {
                throw new AppException("【命令失效时间】格式不正确，应输入整数");
            }
            if (advancedSetting.command_expiration_time < 10 || advancedSetting.command_expiration_time > 43200) {
                throw new AppException("【命令失效时间】应大于等于10，并且小于等于43200");
            }
        }

        // The unit is resolved by display name, with a non-blank unknown label rejected.
        advancedSetting.time_unit = ThingOrder.TimeUnit.getByDisplayName(MapUtils.getString(excelData, "命令失效时间单位"));
        if (StringUtils.isNotBlank(MapUtils.getString(excelData, "命令失效时间单位")) && advancedSetting.time_unit == null) {
            throw new AppException("【命令失效时间单位】选项[" + MapUtils.getString(excelData, "命令失效时间单位") + "]不存在");
        }

        rowData.put("extend_info", JSONObject.toJSONString(advancedSetting));
        // Binds the row to the model; with order_id this decides below whether an existing order
        // is updated.
        rowData.put("model_id", modelId);

        // 已存在的指令带上id，按更新处理
        RecordSet order_rs = rs.getMeta().get("iiot_thing_order");
        // The first order matching model and order ID supplies the id, which sends the row to the
        // batchUpdateOrder batch in excelImport.
        RecordSet order_exists = order_rs.find(Filter.AND(Filter.equal("model_id", rowData.get("model_id")),
                Filter.equal("order_id", rowData.get("order_id"))), 1, 0, "");
        if (order_exists != null && order_exists.any()) {
            rowData.put("id", order_exists.getId());
        }
        return rowData;
    }

    /**
     * Sends a template workbook: sheet "指令" with one row whose cells are all empty, so only the
     * headers show, plus the model-level header comments and validation lists from ThingConstant.
     * excelExport also calls it when there is nothing to export.
     */
    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        Map<String, Object> defaultExportOrder = getDefaultExportOrder(rs);
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>(){
            {
                put("指令", new ArrayList<Map<String, Object>>(){
                    {
                        add(defaultExportOrder);
                    }
                });
            }
        };

        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>(){
            {
                put("指令", ThingConstant.ORDER_COMMENT_MAP);
            }
        };

        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>(){
            {
                put("指令", ThingConstant.ORDER_VALIDATION_MAP);
            }
        };

        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
    }


    /**
     * Entity template; it differs from downLoadTemplate only in using ORDER_ENTITY_COMMENT_MAP for
     * header comments, while the validation lists are shared.
     */
    @SDK.MethodService(description = "获取实体扩展指令导入模板")
    public void downloadTemplateEntityOrder(RecordSet rs) {
        Map<String, Object> defaultExportOrder = getDefaultExportOrder(rs);
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>(){
            {
                put("指令", new ArrayList<Map<String, Object>>(){
                    {
                        add(defaultExportOrder);
                    }
                });
            }
        };

        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>(){
            {
                put("指令", ThingConstant.ORDER_ENTITY_COMMENT_MAP);
            }
        };

        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>(){
            {
                put("指令", ThingConstant.ORDER_VALIDATION_MAP);
            }
        };

        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
    }


    /**
     * Defines the column order for exports and templates and the exact header texts both import
     * methods read, so renaming a header here without changing those lookups breaks the round
     * trip. Each call returns a new map, so callers can fill it freely.
     */
    private Map<String, Object> getDefaultExportOrder(RecordSet rs) {
        return new LinkedHashMap<String, Object>(){
            {
                put("指令名称", "");
                put("指令ID", "");
                put("命令超时时间(秒)", "");
                put("指令类型", "");
                put("受控属性","");
                put("受控属性动态写值", "");
                put("自定义命令参数", "");
                put("描述","");
                put("组合指令内容","");
                put("安全设置","");
                put("失败后重试","");
                put("重试次数","");
                put("重试时间间隔(秒)","");
                put("周期下发","");
                put("重复频率","");
                put("下发时间","");
                put("结束日期","");
                put("星期","");
                put("离线下发","");
                put("命令失效时间","");
                put("命令失效时间单位", "");
            }
        };
    }

    /**
     * Wraps the model-level header comments under the sheet name, in the shape exportWithStyle
     * expects.
     */
    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>(){
            {
                put("指令", ThingConstant.ORDER_COMMENT_MAP);
            }
        };

        return commentMaps;
    }

    /**
     * Wraps the validation lists under the sheet name; exports and both templates use the same
     * lists.
     */
    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>(){
            {
                put("指令", ThingConstant.ORDER_VALIDATION_MAP);
            }
        };

        return validationMaps;
    }

    /**
     * Builds one error row: the message under "异常信息" first, then the original cells in their
     * order. A blank message becomes "未知错误", and one longer than 1000 characters is cut to its
     * first 1000, for example 1500 characters become 1000.
     */
    private LinkedHashMap<String, Object> getErrorMsgMap(String message, Map<String, Object> excelData) {
        LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
        if (StringUtils.isBlank(message)) {
            message = "未知错误";
        }
        if (message.length() > 1000) {
            message = message.substring(0, 1000);
        }
        errorMap.put("异常信息", message);
        errorMap.putAll(excelData);
        return errorMap;
    }

    /**
     * 获取动态写值字段
     */
    public String getDynamicParameterList(RecordSet rs, Object propertyMap)
    {
        // Returns the IDs of dynamic properties in a property map, joined by commas; the map may
        // arrive as JSON text or as an object that is serialized first. Null input, or a parse
        // that yields null, gives "". Example:
        // [{"property_id":"a","is_dynamic_parameter":true},{"property_id":"b","is_dynamic_parameter":false}]
        // gives "a", the same comma format the import splits.
        String result = "";
        if (propertyMap == null) {
            return result;
        }
        String map_str = null;
        if (propertyMap instanceof String) {
            map_str = (String) propertyMap;
        } else {
            map_str = JSONObject.toJSONString(propertyMap);
        }
        List<ThingOrder.OrderDefine> orderDefines = JSON.parseArray(map_str, ThingOrder.OrderDefine.class);
        if (Objects.isNull(orderDefines)) {
            return result;
        }
        List<String> dynamicParameterList = new ArrayList<>();
        for (ThingOrder.OrderDefine orderDefine: orderDefines) {
            // A missing flag counts as not dynamic, so only properties explicitly marked true are
            // listed.
            if (orderDefine.is_dynamic_parameter != null && orderDefine.is_dynamic_parameter) {
                dynamicParameterList.add(orderDefine.property_id);
            }
        }
        return String.join(",", dynamicParameterList);
    }
}
