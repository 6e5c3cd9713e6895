/*
 * Exports a thing model's instructions to an Excel sheet and imports them back. Export takes the
 * selected records, or every record the filter finds (a blank template if none). It maps each
 * order to a row keyed by the Chinese column headers from getDefaultExportOrder, then passes the
 * sheet, cell comments and validation lists to iiot_importexportexcel's exportWithStyle. Import
 * reads the "指令" sheet and validates each row into record values with getImportRowData. Rows whose
 * model_id and order_id match an existing order are batch-updated and the rest are created;
 * rejected rows are saved as one iiot_import_error record. Import reads the same column headers
 * that export writes, so the two must stay in step.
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
import com.lanrilor.snest.engine.model.ModelMeta;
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
 * iiot_thing_orderImport/Export模型定义
 *
 **/
@SDK.Model(name = "iiot_thing_order",parent = "iiot_thing_order")
public class ThingOrderExcelOperationExt extends Model {
    /**
     * Used only by excelImport, to log row-level and batch-level failures before they are turned
     * into error rows.
     */
    private final static Logger logger = LoggerFactory.getLogger(ThingOrderExcelOperationExt.class);

    /**
     * The model_id filter parameter is always read, even when rows are already selected, because
     * the super search below fetches orders by model and only then narrows them to the selected
     * ids.
     */
    @SDK.MethodService(description = "指令Excel导出")
    public void excelExport(RecordSet rs, Filter filter) {
        List<String> model_id_list = new ArrayList<>();
        String model_id = (String) filter.getParameter("model_id");
        model_id_list.add(model_id);
        // With no selection, every record matching the filter is exported (limit 100000000); if
        // that also finds nothing, a header-only template is written instead and the export stops.
        if (!rs.any()) {
            rs = rs.find(filter, 100000000, 0, "");
            if (rs != null && !rs.any()) {
                downLoadTemplate(rs);
                return;
            }
        }
        // Columns requested from the search; property_map feeds the dynamic-write column and
        // extend_info holds the advanced settings JSON parsed per row.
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

        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        assert rs != null;
        // Ids of the records to export, used as a membership test against the model-wide search
        // result.
        List<String> order_ids = Arrays.asList(rs.getIds());
        // callSuper runs the parent model's search for all orders of the model (up to 1000000
        // rows), so rows come back as plain maps in search order rather than in selection order.
        List<Map<String, Object>> search = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_order").callSuper(ThingOrderExcelOperationExt.class, "search", new Object[]{Filter.in("model_id", model_id_list), order_property_list, 1000000, 0, ""});
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> stringObjectMap : search) {
            // Orders of the same model that were not selected are skipped, so only rs's records
            // reach the sheet.
            if (!order_ids.contains(stringObjectMap.get("id"))) {
                continue;
            }
            Map<String, Object> resultMap = getExportOrderItem(rs, stringObjectMap);
            result.add(resultMap);
        }
        // The sheet name "指令" is the key excelImport reads back, and the comment and validation
        // maps use the same key.
        exportDatas.put("指令", result);

        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);
        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);
        // The file name is the current epoch millis plus ".xlsx", e.g. 1234 gives "1234.xlsx".
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
    }

    /**
     * Starts from the empty default row so every column is present in template order even when the
     * order leaves it unset, then overwrites only the columns that apply.
     */
    public Map<String, Object> getExportOrderItem(RecordSet rs, Map<String, Object> orderItem) {
        Map<String, Object> resultMap = getDefaultExportOrder(rs);
        resultMap.put("指令名称", orderItem.get("name"));
        resultMap.put("指令ID", orderItem.get("order_id"));
        resultMap.put("命令超时时间(秒)", orderItem.get("order_timeout"));
        // Codes "1" to "5" become display labels that match the valueMap in getImportRowData, so
        // an exported file imports back to the same codes; any other code keeps the default empty
        // string.
        if (StringUtils.isBlank((String) orderItem.get("order_type"))) {
            resultMap.put("指令类型", "");
        } else {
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
            }
        }
        //属性点写值
        if ("2".equals(orderItem.get("order_type"))) {
            resultMap.put("受控属性", orderItem.get("order_display"));
            String dynamicParameterProperty = (String) rs.call("getDynamicParameterList", new Object[]{orderItem.get("property_map")});
            resultMap.put("受控属性动态写值", dynamicParameterProperty);
        } else if ("3".equals(orderItem.get("order_type"))) {
            resultMap.put("自定义命令参数", orderItem.get("order_text"));
        }
        resultMap.put("描述", orderItem.get("description"));
        String extendInfoStr = (String) orderItem.get("extend_info");
        // Stays null when extend_info is blank, which sends the row to the else branch below where
        // only periodic and offline dispatch are written, as the false display value.
        ThingOrder.AdvancedSetting advancedSetting = null;
        if (StringUtils.isNotBlank(extendInfoStr)) {
            advancedSetting = JSON.parseObject(extendInfoStr, ThingOrder.AdvancedSetting.class);
        }
        //是否为组合指令
        if (advancedSetting != null && CollectionUtils.isNotEmpty(advancedSetting.combination_orders) && "5".equals(orderItem.get("order_type"))) {
            String combinationOrdersText = JSON.toJSONString(advancedSetting.combination_orders);
            resultMap.put("组合指令内容", combinationOrdersText);
        }
        // The Boolean is turned into its yes/no display text; import turns the same text back with
        // BooleanExportEnums.getValue.
        resultMap.put("安全设置", BooleanExportEnums.getDisplayName((Boolean) orderItem.get("is_security_setting")));
        if (advancedSetting != null) {
            resultMap.put("失败后重试", BooleanExportEnums.getDisplayName(advancedSetting.need_retryon_failure));
            // Retry count and interval are written only when retry is on, otherwise those columns
            // stay empty.
            if (advancedSetting.need_retryon_failure == true) {
                resultMap.put("重试次数", advancedSetting.retry_count);
                resultMap.put("重试时间间隔(秒)", advancedSetting.retry_interval);
            }
            resultMap.put("周期下发", BooleanExportEnums.getDisplayName(advancedSetting.is_periodic_dispatch));
            // Periodic orders always get frequency and dispatch time; the end date is added for
            // every-day and every-week, and the weekday only for every-week.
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
            // Expiration time and its unit are written only for offline dispatch, mirroring the
            // required-field checks on import.
            if (advancedSetting.is_offline_dispatch) {
                resultMap.put("命令失效时间", advancedSetting.command_expiration_time);
                resultMap.put("命令失效时间单位", ThingOrder.TimeUnit.getDisplayName(advancedSetting.time_unit));
            }
        } else {
            resultMap.put("周期下发", BooleanExportEnums.EXPORT_FALSE.getDisplayName());
            resultMap.put("离线下发", BooleanExportEnums.EXPORT_FALSE.getDisplayName());
        }
        return resultMap;
    }

    /**
     * excel导入
     */
    @SDK.MethodService(description = "指令Excel导入")
    public String excelImport(RecordSet rs, String fileId, String model_id) {
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }
        // fileImport yields sheet name to rows, each row a map from column header to cell value;
        // only the "指令" sheet is used below.
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", new Object[]{fileId});

        // The attachment's name is looked up by its key to label the error record; if no
        // attachment matches, the import stops before any row is saved.
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new AppException("未找到文件，ID：" + fileId);
        }
        String fileName = (String) fileResult.get(0).get("name");

        List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();
        List<Map<String, Object>> errDataList = new LinkedList<>();
        String result = "";
        Integer successCount = 0;

        List<Map<String, Object>> orderExcelList = fileMap.get("指令");
        if (CollectionUtils.isEmpty(orderExcelList)) {
            throw new AppException("导入的指令不能为空，请检查导入文件");
        }
        // Rows are processed bottom-up, so among duplicate ids or names the lowest row in the
        // sheet is kept and the rows above it are reported as duplicates.
        Collections.reverse(orderExcelList);

        ModelMeta originModel = rs.getMeta().get("iiot_thing_order").getModel();
        rs.getMeta().get(originModel.getName()).getModel().getProperties();

        // Single handle for both the batch create and the batch update below.
        RecordSet order_rs = rs.getMeta().get("iiot_thing_order");
        List<Map<String, Object>> addList = new LinkedList<>();
        List<Map<String, Object>> addExcelList = new ArrayList<>();
        List<Map<String, Object>> updateList = new LinkedList<>();
        List<Map<String, Object>> updateExcelList = new ArrayList<>();

        // Duplicate tracking covers only this file; a row matching an existing order by model_id
        // and order_id becomes an update, and names are not checked against stored orders here.
        Set<String> orderIds = new HashSet<>();
        Set<String> orderNames = new HashSet<>();

        for (Map<String, Object> excelData : orderExcelList) {
            try {
                Map<String, Object> rowData = getImportRowData(rs, model_id, excelData);
                // Only rows that pass validation and both duplicate checks register their id and
                // name, so an invalid row never blocks a later one with the same values.
                if (orderIds.contains(rowData.get("order_id"))) {
                    throw new AppException("【指令ID】不允许重复");
                }
                if (orderNames.contains(rowData.get("name"))) {
                    throw new AppException("【指令名称】不允许重复");
                }
                orderIds.add(rowData.get("order_id").toString());
                orderNames.add(rowData.get("name").toString());
                // getImportRowData adds "id" only when an order with the same model_id and
                // order_id exists; the raw Excel row goes into a parallel list so it can be
                // reported if its batch fails.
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

        // All new orders go in one create call; if it throws, every row of the batch is reported
        // with the same message and none is counted as a success.
        if (addList.size() > 0) {
            try {
                order_rs.create(addList);
                successCount += addList.size();
            } catch (Exception e) {
                logger.error("指令导入时新增失败", e);
                for (Map<String, Object> excelData : addExcelList) {
                    LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
                    errorData.add(errorMap);
                }
            }
        }
        // Updates go through batchUpdateOrder as one call, with the same all-or-nothing reporting
        // as the create batch.
        if (updateList.size() > 0) {
            try {
                order_rs.call("batchUpdateOrder", new Object[]{updateList});
                successCount += updateList.size();
            } catch (Exception e) {
                logger.error("指令导入时批量更新失败", e);
                for (Map<String, Object> excelData : updateExcelList) {
                    LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
                    errorData.add(errorMap);
                }
            }
        }

        // Errors are stored as one record whose error_data is JSON keyed by sheet name;
        // WriteMapNullValue keeps null cells so every error row keeps all its columns.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> orderErrorMap = new LinkedHashMap<>();
            orderErrorMap.put("指令", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_thing_order");
                put("import_file_name", fileName);
                put("import_ts", new Date());
                put("error_data", JSON.toJSONString(orderErrorMap, SerializerFeature.WriteMapNullValue));
            }});

            // Example: 8 rows saved and 2 rejected give "共导入成功8条，失败2条，…"; a failed batch counts
            // all of its rows as failures.
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size()
                    + errDataList.size());
        }
        return result;
    }

    /**
     * Turns one Excel row into record values, checking columns in order and throwing at the first
     * invalid cell with a column-specific message. It ends by looking up an existing order so the
     * caller can choose between create and update.
     */
    public Map<String, Object> getImportRowData(RecordSet rs, String modelId, Map<String, Object> excelData) throws Exception {
        Map<String, Object> rowData = new HashMap<>();

        List<String> saveOrderType = new ArrayList<>();

        //所属模型名称
        String modelName = (String) excelData.get("所属模型名称");
        String name = (String) excelData.get("指令名称");
        if (StringUtils.isBlank(name)) {
            throw new AppException("【指令名称】内容不能为空,请修改");
        }
        rowData.put("name", name);
        String orderId;
        orderId = (String) excelData.get("指令ID");
        if (StringUtils.isBlank(orderId)) {
            throw new AppException("【指令ID】内容不能为空,请修改");
        }
        rowData.put("order_id", orderId);

        // Timeout is required and must parse to an integer in [3, 3600], but the original string
        // is stored; e.g. "30" is stored as "30", while "2" and "abc" are rejected.
        String orderTimeout = (String) excelData.get("命令超时时间(秒)");
        if (StringUtils.isBlank(orderTimeout)) {
            throw new Exception("【命令超时时间】内容不能为空,请修改");
        } else {
            Integer orderTimeoutInt = 0;
            try {
                orderTimeoutInt = Integer.parseInt(orderTimeout);
            } catch (Exception e) {
                throw new AppException("【命令超时时间】内容格式不正确,请输入整数");
            }
            if (orderTimeoutInt < 3 || orderTimeoutInt > 3600) {
                throw new AppException("【命令超时时间】应大于等于3，并且小于等于3600");
            } else {
                rowData.put("order_timeout", orderTimeout);
            }
        }

        // The label is mapped to its code; an unknown label makes valueMap.get return null,
        // Optional.map turns that into empty, and orElse falls back to "2", e.g. "foo" is stored
        // as type "2".
        String orderType = (String) excelData.get("指令类型");
        if (StringUtils.isBlank(orderType)) {
            throw new AppException("【指令类型】内容不能为空,请修改");
        } else {
            //类型枚举
            saveOrderType.clear();
            Map<String, String> valueMap = new HashMap<>();
            valueMap.put("标准指令", "1");
            valueMap.put("属性点写值", "2");
            valueMap.put("自定义命令", "3");
            valueMap.put("指标计算", "4");
            valueMap.put("组合指令", "5");
            Optional<String> value = Optional.ofNullable(orderType);
            rowData.put("order_type", value.map(valueMap::get).orElse(String.valueOf(2)));
            saveOrderType.add(value.map(valueMap::get).orElse(String.valueOf(2)));
        }

        // Stays false unless a type "2" row has a controlled attribute and a dynamic list that
        // splits into at least one id.
        rowData.put("is_dynamic_parameter", false);
        String type = saveOrderType.get(0);
        String dynamicParameterPropertyStr = (String) excelData.get("受控属性动态写值");
        // A missing cell becomes "" so the split below and the periodic-dispatch check can treat
        // it as blank.
        if (dynamicParameterPropertyStr == null) {
            dynamicParameterPropertyStr = "";
        }

        // property_map is set only for type "2" with a non-blank controlled attribute; otherwise
        // the key is left out of rowData.
        if ("2".equals(type)) {
            String propertyMapStr = (String) excelData.get("受控属性");
            if (StringUtils.isNotBlank(propertyMapStr)) {
                List<String> dynamicParameterPropertyList = new ArrayList<>();
                if (StringUtils.isNotBlank(dynamicParameterPropertyStr)) {
                    // A cell such as "," is not blank but splits into an empty array, so the
                    // dynamic flag stays false in that case.
                    String[] dynamicParameterPropertyArray = dynamicParameterPropertyStr.split(",");
                    if (dynamicParameterPropertyArray.length > 0) {
                        rowData.put("is_dynamic_parameter", true);
                    }
                    dynamicParameterPropertyList.addAll(Arrays.asList(dynamicParameterPropertyArray));
                }

                List<ThingOrder.OrderDefine> orderDefines = new LinkedList<>();
                // Expected form is "id:value" pairs joined by commas; e.g. "p1:10,p2:" with
                // dynamic list "p2" gives p1 = "10" (static) and p2 with no value (dynamic).
                if (!propertyMapStr.contains(":")) {
                    throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                }
                String[] orderDisplayItem;
                if (propertyMapStr.contains(",")) {
                    orderDisplayItem = propertyMapStr.split(",");
                } else {
                    orderDisplayItem = new String[1];
                    orderDisplayItem[0] = propertyMapStr;
                }

                for (String propertyStr : orderDisplayItem) {
                    Boolean matcher = propertyMapStr.contains(":");
                    if (!matcher) {
                        throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                    }
                    String[] splitString = propertyStr.split(":");
                    // More than one colon is rejected, e.g. "p1:a:b" splits into three parts.
                    if (splitString.length > 2) {
                        throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
                    }
                    ThingOrder.OrderDefine orderDefine = new ThingOrder.OrderDefine();
                    orderDefine.property_id = splitString[0];
                    // "p2:" splits to just ["p2"] because String.split drops trailing empty
                    // strings, so value stays null.
                    if (splitString.length == 2) {
                        orderDefine.value = splitString[1];
                    }
                    // Only properties named in the dynamic list may have an empty value; any other
                    // property without a value rejects the row.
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

        // Custom command text and description are copied for every type, not just type "3".
        rowData.put("order_text", excelData.get("自定义命令参数"));
        rowData.put("description", excelData.get("描述"));
        // Every advanced option below is collected here and saved as JSON in extend_info.
        ThingOrder.AdvancedSetting advancedSetting = new ThingOrder.AdvancedSetting();

        rowData.put("is_security_setting", BooleanExportEnums.getValue(MapUtils.getString(excelData, "安全设置")));
        String orderContent = (String) excelData.get("组合指令内容");

        // Combination content is parsed for any order type; malformed JSON throws from fastjson
        // and the caller reports the row with that message.
        if (StringUtils.isNotBlank(orderContent)) {
            advancedSetting.combination_orders = JSONObject.parseArray(orderContent, ThingOrder.combinationOrder.class);
        } else {
            advancedSetting.combination_orders = new ArrayList<>();
        }
        // Feedback is always switched on for imported orders; no column controls it.
        advancedSetting.need_feedback_result = BooleanExportEnums.EXPORT_TRUE.getValue();
        advancedSetting.need_retryon_failure = BooleanExportEnums.getValue(MapUtils.getString(excelData, "失败后重试"));
        // When retry is yes, both count and interval must be filled in; the range checks that
        // follow run whenever the values are present, even with retry set to no.
        if (advancedSetting.need_retryon_failure) {
            //如果失败后重试选择‘是’
            //检验重试次数为空性判断
            if (StringUtils.isBlank((String) excelData.get("重试次数"))) {
                throw new AppException("当【失败后重试】选择'是'时，【重试次数】不允许为空");
            }
            //检验重试时间为空性判断
            if (StringUtils.isBlank((String) excelData.get("重试时间间隔(秒)"))) {
                throw new AppException("当【失败后重试】选择'是'时，【重试时间间隔(秒)】不允许为空");
            }
        }
        String retryCount = (String) excelData.get("重试次数");
        if (StringUtils.isNotBlank(retryCount)) {
            try {
                advancedSetting.retry_count = Integer.parseInt(retryCount);
            } catch (Exception e) {
                throw new AppException("【重试次数】格式不正确，应输入整数");
            }
            // Count must be 1 to 5, e.g. "0" or "6" is rejected.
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
            // Interval must be 6 to 600 seconds.
            if (advancedSetting.retry_interval < 6 || advancedSetting.retry_interval > 600) {
                throw new AppException("【重试时间间隔(秒)】应大于等于6，并且小于等于600");
            }
        }
        // Periodic dispatch is refused whenever the dynamic-write cell is non-blank, whatever the
        // order type.
        advancedSetting.is_periodic_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "周期下发"));
        if (advancedSetting.is_periodic_dispatch) {
            //如果周期下发选择'是'
            if (StringUtils.isNotBlank(dynamicParameterPropertyStr)) {
                throw new AppException("当【受控属性动态写值】存在动态写值属性时，【周期下发】不能选择'是'");
            }
            //检验重复频率为空性判断
            if (StringUtils.isBlank((String) excelData.get("重复频率"))) {
                throw new AppException("当【周期下发】选择'是'时，【重复频率】不允许为空");
            }

            // The frequency is resolved by display name; an unknown name leaves null and is
            // reported with the text the user entered.
            advancedSetting.repetition_frequency = ThingOrder.RepetitionFrequency.getByName(MapUtils.getString(excelData, "重复频率"));
            if (advancedSetting.repetition_frequency == null) {
                throw new AppException("【重复频率】选项[" + MapUtils.getString(excelData, "重复频率") + "] 不存在");
            }
            //判断“不重复”的情况
            if (ThingOrder.RepetitionFrequency.NOT_REPEAT.equals(advancedSetting.repetition_frequency)) {
                //检验下发时间为空性判断
                if (StringUtils.isBlank(MapUtils.getString(excelData, "下发时间"))) {
                    throw new AppException("当【重复频率】选择'不重复'时，【下发时间】不允许为空");
                }
            }
            //是否每周情况
            else if (ThingOrder.RepetitionFrequency.EVERY_WEEK.equals(advancedSetting.repetition_frequency)) {
                //检验星期为空性判断
                if (StringUtils.isBlank(MapUtils.getString(excelData, "星期"))) {
                    throw new AppException("当【重复频率】选择'每周'时，【星期】不允许为空");
                }
            }
        }
        // Dispatch time and end date are stored as entered, even when periodic dispatch is off.
        advancedSetting.dispatch_time = MapUtils.getString(excelData, "下发时间");
        advancedSetting.end_date = MapUtils.getString(excelData, "结束日期");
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
        // The weekday text is converted only when present; otherwise dayofweek keeps its default.
        if (StringUtils.isNotBlank(weekday)) {
            advancedSetting.dayofweek = WeekDayEnums.getValue(weekday);
        }

        advancedSetting.is_offline_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "离线下发"));
        // Offline dispatch requires both the expiration time and its unit.
        if (advancedSetting.is_offline_dispatch) {
            //如果离线下发选择‘是’
            //检验命令失效时间为空性判断
            if (StringUtils.isBlank(MapUtils.getString(excelData, "命令失效时间"))) {
                throw new AppException("当【离线下发】选择'是'时，【命令失效时间】不允许为空");
            }
            //检验命令失效时间单位为空性判断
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
            // Expiration time must be 10 to 43200 whenever it is given.
            if (advancedSetting.command_expiration_time < 10 || advancedSetting.command_expiration_time > 43200) {
                throw new AppException("【命令失效时间】应大于等于10，并且小于等于43200");
            }
        }

        advancedSetting.time_unit = ThingOrder.TimeUnit.getByDisplayName(MapUtils.getString(excelData, "命令失效时间单位"));
        // An unknown non-blank unit is rejected; a blank unit passes whatever getByDisplayName
        // returns for it.
        if (StringUtils.isNotBlank(MapUtils.getString(excelData, "命令失效时间单位")) && advancedSetting.time_unit == null) {
            throw new AppException("【命令失效时间单位】选项[" + MapUtils.getString(excelData, "命令失效时间单位") + "]不存在");
        }
        //填充高级设置的json字符串
        rowData.put("extend_info", JSONObject.toJSONString(advancedSetting));
        rowData.put("model_id", modelId);
        RecordSet order_rs = rs.getMeta().get("iiot_thing_order");
        // Looks up one order of the same model with the same order_id; its id makes the caller
        // send this row to batchUpdateOrder instead of create.
        RecordSet order_exists = order_rs.find(Filter.AND(Filter.equal("model_id", rowData.get("model_id")), Filter.equal("order_id", rowData.get("order_id"))), 1, 0, "");
        if (order_exists != null && order_exists.any()) {
            rowData.put("id", order_exists.getId());
        }
        return rowData;
    }

    @SDK.MethodService(description = "获取导入模板")
    public void downLoadTemplate(RecordSet rs) {
        Map<String, Object> defaultExportOrder = getDefaultExportOrder(rs);
        //创建excel文件
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {
            {
                put("指令", new ArrayList<Map<String, Object>>() {{
                    add(defaultExportOrder);
                }
                });
            }
        };
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {
            {
                put("指令", ThingConstant.ORDER_COMMENT_MAP);
            }
        };
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {
            {
                put("指令", ThingConstant.ORDER_VALIDATION_MAP);
            }
        };
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
    }

    /**
     * Column order comes from LinkedHashMap insertion order and fixes the layout of both exports
     * and the template; the keys must match the headers getImportRowData reads.
     */
    private Map<String, Object> getDefaultExportOrder(RecordSet rs) {
        return new LinkedHashMap<String, Object>() {
            {
                put("指令名称", "");
                put("指令ID", "");
                put("命令超时时间(秒)", "");
                put("指令类型", "");
                put("受控属性", "");
                put("受控属性动态写值", "");
                put("自定义命令参数", "");
                put("描述", "");
                put("组合指令内容", "");
                put("安全设置", "");
                put("失败后重试", "");
                put("重试次数", "");
                put("重试时间间隔(秒)", "");

                put("周期下发", "");
                put("重复频率", "");

                put("下发时间", "");
                put("结束日期", "");
                put("星期", "");
                put("离线下发", "");

                put("命令失效时间", "");
                put("命令失效时间单位", "");
            }
        };
    }

    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {
            {
                put("指令", ThingConstant.ORDER_COMMENT_MAP);
            }
        };
        return commentMaps;
    }

    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {
            {
                put("指令", ThingConstant.ORDER_VALIDATION_MAP);
            }
        };
        return validationMaps;
    }

    /**
     * 单条异常日志规整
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
     * Produces the dynamic-write column from property_map, given as a JSON string or as an object
     * serialized to JSON first. Returns the comma-joined property_ids whose is_dynamic_parameter
     * is true, or "" for null input or a null parse. Example: entries p1 (true), p2 (false) and p3
     * (true) give "p1,p3", which getImportRowData splits back on commas.
     */
    public String getDynamicParameterList(RecordSet rs, Object propertyMap) {
        String result = "";
        if (propertyMap == null) return result;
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
        for (ThingOrder.OrderDefine orderDefine : orderDefines) {
            // A null is_dynamic_parameter counts as not dynamic, which avoids unboxing null.
            if (orderDefine.is_dynamic_parameter != null && orderDefine.is_dynamic_parameter) {
                dynamicParameterList.add(orderDefine.property_id);
            }
        }
        return String.join(",", dynamicParameterList);
    }
}
