/*
 * Converts thing orders between stored records and spreadsheet rows in both directions. Export
 * takes order ids from the given record set, or from the filter when that set is empty, and reads
 * ten columns. It turns each record into a labelled row laid over the blank template from
 * getDefaultExportOrder, then hands the sheet with its comment and validation maps to the
 * iiot_importexportexcel model; with no orders it writes only the template. The two import
 * services read the "指令" sheet of an attachment, validate and convert each row through
 * getImportRowData (model scope) or getImportRowDataext (entity scope), and split rows into
 * creates and updates by whether an existing id was found. Each failed row, whether rejected in
 * validation or in a batch, is stored with its message in one iiot_import_error record.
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
 * Registered under the model name iiot_thing_order with that same model named as parent; the
 * services below are invoked with an iiot_thing_order record set as rs.
 */
@SDK.Model(name = "iiot_thing_order", parent = "iiot_thing_order")
public class ThingOrderExcelOperationExt extends Model {
	/**
	 * Shared by both import paths, for step timings and for the exception behind each rejected
	 * row.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ThingOrderExcelOperationExt.class);

	/**
	 * The incoming record set wins over the filter: only when rs holds no records is the filter
	 * run, with a limit of 100000000 rows, to pick the orders to export.
	 */
	@SDK.MethodService(description = "指令Excel导出")
	public void excelExport(RecordSet rs, Filter filter) {
		List<String> orderIds = new ArrayList<>();
		if(!rs.any()){
			RecordSet orderMapList = rs.find(filter, 100000000, 0, "");
			// 指令id集合
			orderIds = Arrays.asList(orderMapList.getIds());
		}else{
			orderIds = Arrays.asList(rs.getIds());
		}
		// 没有指令时导出模板
		if(CollectionUtils.isEmpty(orderIds)){
			// An empty selection still yields a downloadable file, the template with one blank
			// row, and the method returns before any order search.
			this.downLoadTemplate( rs);
			return;
		}
		// 要导出的属性指令
		List<String> orderPropertyList = getOrderPropertyList();

		// 要导出的数据格式
		Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
		// Reads only the ten columns from getOrderPropertyList for the collected ids through
		// callSuper, capped at 1000000 rows from offset 0; each result element is cast to a map
		// keyed by those column names.
		List<Map<String, Object>> orderMapList =
				(List<Map<String, Object>>)rs.getMeta().get("iiot_thing_order").callSuper(ThingOrderExcelOperationExt.class, "search", new Object[]{Filter.in("id", orderIds), orderPropertyList, 1000000, 0, ""});

		List<Map<String, Object>> result = new ArrayList<>();
		for(Map<String, Object> orderMap : orderMapList){
			Map<String, Object> resultMap = getExportOrderItem( rs,orderMap);
			result.add(resultMap);
		}
		// The key "指令" is the sheet name, and the comment and validation maps built next are keyed
		// by the same name; the file name passed to exportWithStyle is the current epoch
		// milliseconds followed by .xlsx.
		exportDatas.put("指令", result);
		Map<String, Map<String, String>> commentMaps = getCommentMap( rs);
		Map<String, Map<String, List<Object>>> validationMaps = getValidationMap( rs);
		// 导出excel
		rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{
				System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
	}

	/**
	 * 要导出的指令属性
	 * @return
	 */
	private List<String> getOrderPropertyList() {
		// These names must match the keys read in getExportOrderItem: property_map feeds the
		// dynamic write list and extend_info the advanced settings, so a column left out here
		// reaches the row builder as null.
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
	 * Builds one export row by overwriting values in a fresh blank template, so every column
	 * exists in template order even when the order leaves it unset. Codes 1 to 5 in order_type
	 * become their labels; a blank type writes an empty label and any other code keeps the
	 * template's empty string.
	 */
	public Map<String,Object> getExportOrderItem(RecordSet rs,Map<String, Object> orderItem){
		Map<String, Object> resultMap = getDefaultExportOrder( rs);
		resultMap.put("指令名称", orderItem.get("name"));
		resultMap.put("指令ID", orderItem.get("order_id"));
		resultMap.put("命令超时时间(秒)", orderItem.get("order_timeout"));

		if(StringUtils.isBlank((String)orderItem.get("order_type"))){
			resultMap.put("指令类型", "");
		}else{
			switch ((String)orderItem.get("order_type")){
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

		// Type-dependent columns: only type 2 fills the controlled property display and its
		// dynamic list, only type 3 the custom command text; other types keep the template blanks.
		if("2".equals(orderItem.get("order_type"))){
			resultMap.put("受控属性", orderItem.get("order_display"));
			// Reached through rs.call, getDynamicParameterList returns the comma-joined property
			// ids flagged dynamic in property_map, e.g. "t1,t3", which is the same format the
			// import reads from this column.
			String dynamicParameterProperty = (String)rs.call("getDynamicParameterList", new Object[]{orderItem.get("property_map")});
			resultMap.put("受控属性动态写值", dynamicParameterProperty); // 多个拼成字符串
		}else if("3".equals(orderItem.get("order_type"))){
			resultMap.put("自定义命令参数", orderItem.get("order_text"));
		}
		resultMap.put("描述", orderItem.get("description"));
		// extend_info holds the AdvancedSetting as JSON, as written by the import methods; a blank
		// value leaves advancedSetting null and takes the else branch below.
		String extendInfoStr = (String)orderItem.get("extend_info");
		ThingOrder.AdvancedSetting advancedSetting = null;
		if(StringUtils.isNotBlank(extendInfoStr)){
			advancedSetting = JSON.parseObject(extendInfoStr, ThingOrder.AdvancedSetting.class);
		}
		// Combination content is exported as JSON array text only for type 5 with at least one
		// entry; the import parses that same text back with parseArray.
		if(advancedSetting != null && CollectionUtils.isNotEmpty(advancedSetting.combination_orders)
				&& "5".equals(orderItem.get("order_type"))){
			String combinationOrdersText = JSON.toJSONString(advancedSetting.combination_orders);
			resultMap.put("组合指令内容", combinationOrdersText);
		}
		// is_security_setting is cast to Boolean here and turned into the display label that
		// BooleanExportEnums.getValue reads back on import.
		resultMap.put("安全设置", BooleanExportEnums.getDisplayName((Boolean) orderItem.get("is_security_setting")));
		if(advancedSetting != null){
			// Retry count and interval are written only when retry is on; otherwise those columns
			// stay blank.
			resultMap.put("失败后重试", BooleanExportEnums.getDisplayName(advancedSetting.need_retryon_failure));
			if(advancedSetting.need_retryon_failure == Boolean.TRUE){
				resultMap.put("重试次数", advancedSetting.retry_count);
				resultMap.put("重试时间间隔(秒)", advancedSetting.retry_interval);
			}

			resultMap.put("周期下发", BooleanExportEnums.getDisplayName(advancedSetting.is_periodic_dispatch));
			// For periodic dispatch the frequency label is always written, the end date only for
			// daily and weekly, the weekday only for weekly, and the dispatch time for every
			// frequency.
			if(advancedSetting.is_periodic_dispatch == Boolean.TRUE){
				resultMap.put("重复频率", ThingOrder.RepetitionFrequency.getDisplayName(advancedSetting.repetition_frequency));
				if(ThingOrder.RepetitionFrequency.EVERY_DAY.equals(advancedSetting.repetition_frequency)){
					resultMap.put("结束日期", advancedSetting.end_date);
				} else if(ThingOrder.RepetitionFrequency.EVERY_WEEK.equals(advancedSetting.repetition_frequency)){
					resultMap.put("星期", WeekDayEnums.getDisplayName(advancedSetting.dayofweek));
					resultMap.put("结束日期", advancedSetting.end_date);
				}
				resultMap.put("下发时间", advancedSetting.dispatch_time);
			}

			// Offline dispatch writes the expiration time and the unit's label only when the flag
			// is true.
			resultMap.put("离线下发", BooleanExportEnums.getDisplayName(advancedSetting.is_offline_dispatch));
			if(advancedSetting.is_offline_dispatch){
				resultMap.put("命令失效时间", advancedSetting.command_expiration_time);
				resultMap.put("命令失效时间单位", ThingOrder.TimeUnit.getDisplayName(advancedSetting.time_unit));
			}
		}else{
			// Without extend_info the retry columns stay blank while periodic and offline dispatch
			// are both exported as the false label.
			resultMap.put("周期下发", BooleanExportEnums.EXPORT_FALSE.getDisplayName());
			resultMap.put("离线下发", BooleanExportEnums.EXPORT_FALSE.getDisplayName());
		}
		return resultMap;
	}

	/**
	 * 指令Excel导入
	 * @param rs
	 * @param fileId
	 */
	@SDK.MethodService(description = "指令Excel导入")
	public String excelImport(RecordSet rs, String fileId, String modelId) {
		// Imports the "指令" sheet into the orders of one thing model. Rows are validated one at a
		// time, then written in at most two batch calls; e.g. 8 rows written and 2 rejected
		// returns 共导入成功8条，失败2条. A blank fileId or modelId throws before anything is read.
		long time1 = System.currentTimeMillis();
		if (StringUtils.isBlank(fileId)) {
			throw new ArgumentNullException("参数【fileId】不允许为空");
		}
		if (StringUtils.isBlank(modelId)) {
			throw new AppException("参数【model_id】不允许为空");
		}

		// 查询附件
		List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(
				Filter.equal("key", fileId),
				Collections.singletonList("name"),
				1, 0, ""
		);
		long time2 = System.currentTimeMillis();
		logger.info("指令导入, 1、查询附件耗时:{}ms", (time2 - time1));
		// A missing attachment or model stops the whole import with an exception; no error record
		// is written for these cases.
		if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
			throw new AppException("未找到文件，ID：" + fileId);
		}

		// 查询模型信息
		List<Map<String, Object>> modelResult = rs.getMeta().get("iiot_thing_model").search(
				Filter.equal("id", modelId),
				Collections.singletonList("id"),
				1, 0, ""
		);
		if (CollectionUtils.isEmpty(modelResult)) {
			throw new AppException("未找到模型, modelId: " + modelId);
		}
		long time3 = System.currentTimeMillis();
		logger.info("指令导入, 2、查询实体耗时:{}ms", (time3 - time2));

		// result stays empty when every row succeeds, so callers get no message in that case.
		String result = "";
		int successCount = 0;

		// 取出导入的文件名称
		String fileName = (String) fileResult.get(0).get("name");
		// 异常数据
		List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();

		// 读取excel
		Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", new Object[]{fileId});
		// fileImport returns sheet name mapped to rows, each row a map from header text to cell
		// value; only the "指令" sheet is read, and a missing or empty sheet aborts the import.
		List<Map<String, Object>> orderExcelList = (List<Map<String, Object>>) fileMap.get("指令");
		if(CollectionUtils.isEmpty(orderExcelList)){
			throw new AppException("导入的指令不能为空，请检查导入文件");
		}
		// 倒序
		Collections.reverse(orderExcelList);
		long time4 = System.currentTimeMillis();
		logger.info("指令导入, 3、读取excel耗时:{}ms", (time4 - time3));

		// addList and updateList hold converted rows while addExcelList and updateExcelList keep
		// the raw rows in the same order, so a failed batch can report every raw row it contained;
		// orderIds and orderNames hold the values accepted so far in this file.
		RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
		List<Map<String, Object>> addList = new ArrayList<>();
		List<Map<String, Object>> addExcelList = new ArrayList<>();
		List<Map<String, Object>> updateList = new ArrayList<>();
		List<Map<String, Object>> updateExcelList = new ArrayList<>();
		Set<String> orderIds = new HashSet<>();
		Set<String> orderNames = new HashSet<>();

		// 查询已存在的指令
		List<Map<String, Object>> existOrderList = (List<Map<String, Object>>) orderRs.search(
				Filter.equal("model_id", modelId),
				Arrays.asList("id","name","order_id","model_id"),
				Integer.MAX_VALUE, 0, ""
		);

		// existOrderList is read once, before any row is written, so getImportRowData matches rows
		// against the orders that existed when the import started, not against rows created by
		// this run.
		long time5 = System.currentTimeMillis();
		logger.info("指令导入, 4、查询指令耗时:{}ms", (time5 - time4));

		// The rows were reversed in place above, so the duplicate checks keep the lowest row of
		// the sheet: with order ID X on sheet rows 2 and 5, row 5 is accepted first and row 2 is
		// rejected.
		for(Map<String, Object> excelData : orderExcelList){
			try{
				// 把excel的指令数据转换为sdk的数据格式
				Map<String, Object> rowData = getImportRowData( rs,modelId, excelData, existOrderList);
				// 查本次导入文件中是否已存在重复的指令id或名称
				if(orderIds.contains(rowData.get("order_id"))){
					throw new AppException("【指令ID】不允许重复");
				}
				if(orderNames.contains(rowData.get("name"))){
					throw new AppException("【指令名称】不允许重复");
				}
				// Values are recorded only after both checks pass, so a rejected row does not
				// block a later row with the same ID or name.
				orderIds.add(rowData.get("order_id").toString());
				orderNames.add(rowData.get("name").toString());
				// 判断是新增还是更新数据
				if(rowData.containsKey("id")){
					// An id in rowData means getImportRowData found an order with this model and
					// order_id, so the row goes to the update batch.
					updateList.add(rowData);
					updateExcelList.add(excelData);
				}else{
					addList.add(rowData);
					addExcelList.add(excelData);
				}
			}catch (Exception e){
				// Any exception, including the plain Exception from the blank-timeout check or a
				// JSON parse error, becomes one error row holding the message and the raw cells,
				// and the loop continues with the next row.
				logger.error("指令导入时数据处理失败", e);
				LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
				errorData.add(errorMap);
			}
		}

		long time7 = System.currentTimeMillis();
		logger.info("指令导入, 5、数据校验总耗时:{}ms", (time7 - time5));

		// 新增
		if(addList.size() > 0){
			try{
				long time8 = System.currentTimeMillis();
				// One create call for all new rows: if it throws, none of them count as successes
				// and each row of the batch is reported with the same message.
				orderRs.create(addList);
				long time9 = System.currentTimeMillis();
				logger.info("指令导入, 6、批量插入:{}ms", (time9 - time8));
				successCount += addList.size();
			}catch(Exception e){
				logger.error("指令导入时新增失败", e);
				for(Map<String, Object> excelData : addExcelList){
					LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
					errorData.add(errorMap);
				}
			}
		}
		//更新
		if(updateList.size() > 0){
			try{
				long time10 = System.currentTimeMillis();
				// Updates go through batchUpdateOrder as one call; on failure every row of the
				// update batch is reported with the message and none counts as a success.
				orderRs.call("batchUpdateOrder", new Object[]{ updateList});
				long time11 = System.currentTimeMillis();
				logger.info("指令导入, 7、批量更新耗时:{}ms", (time11 - time10));

				successCount += updateList.size();
			}catch(Exception e){
				logger.error("指令导入时批量更新失败", e);
				for(Map<String, Object> excelData : updateExcelList){
					LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
					errorData.add(errorMap);
				}
			}
		}

		// All failures from this run go into a single iiot_import_error record; WriteMapNullValue
		// keeps null cells as keys in the JSON instead of dropping them.
		if(!errorData.isEmpty()){
			LinkedHashMap<String, Object> orderErrorMap = new LinkedHashMap<>();
			orderErrorMap.put("指令", errorData);
			rs.getMeta().get("iiot_import_error").create(
					new HashMap<String, Object>(){{
						put("source", "iiot_thing_order");
						put("import_file_name", fileName);
						put("import_ts", new Date());
						put("error_data", JSON.toJSONString(orderErrorMap, SerializerFeature.WriteMapNullValue));
					}}
			);
			// The failure count is the number of error rows, so a failed batch of 3 updates plus 2
			// invalid rows reports 失败5条.
			result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", Integer.valueOf(successCount), Integer.valueOf(errorData.size()));
		}

		return result;
	}

	/**
	 * 物实体扩展指令Excel导入
	 * @param rs
	 * @param fileId
	 */
	@SDK.MethodService(description = "物实体扩展指令Excel导入")
	public String excelImportEntityOrder(RecordSet rs, String fileId, String entityId) {

		// Same flow as excelImport but scoped to one thing entity: rows are converted by
		// getImportRowDataext, no timings are logged, and existing orders are found per row by
		// entity_id and order_id instead of from one preloaded list.
		if (StringUtils.isBlank(fileId)) {
			throw new ArgumentNullException("参数【fileId】不允许为空");
		}
		if (StringUtils.isBlank(entityId)) {
			throw new AppException("参数【entityId】不允许为空");
		}

		// 查询附件
		List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(
				Filter.equal("key", fileId),
				Collections.singletonList("name"),
				1, 0, ""
		);
		if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
			throw new AppException("未找到文件，ID：" + fileId);
		}

		// 查询实体信息
		List<Map<String, Object>> entityResult = rs.getMeta().get("iiot_thing_entity").search(
				Filter.equal("id", entityId),
				Arrays.asList("id", "model_id"),
				1, 0, ""
		);
		if (CollectionUtils.isEmpty(entityResult)) {
			throw new AppException("未找到实体, entityId: " + entityId);
		}
		// The entity's model_id is used only for the batchUpdateEntityOrder call; rows built by
		// getImportRowDataext carry entity_id and no model_id.
		String modelId = (String) MapUtils.getString(entityResult.get(0), "model_id");

		String result = "";
		int successCount = 0;

		// 取出导入的文件名称
		String fileName = (String) fileResult.get(0).get("name");
		// 异常数据
		List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();

		// 读取excel
		Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", new Object[]{fileId});
		List<Map<String, Object>> orderExcelList = (List<Map<String, Object>>) fileMap.get("指令");
		if(CollectionUtils.isEmpty(orderExcelList)){
			throw new AppException("导入的指令不能为空，请检查导入文件");
		}
		// 倒序
		Collections.reverse(orderExcelList);

		RecordSet orderRs = rs.getMeta().get("iiot_thing_order");
		List<Map<String, Object>> addList = new ArrayList<>();
		List<Map<String, Object>> addExcelList = new ArrayList<>();
		List<Map<String, Object>> updateList = new ArrayList<>();
		List<Map<String, Object>> updateExcelList = new ArrayList<>();
		Set<String> orderIds = new HashSet<>();
		Set<String> orderNames = new HashSet<>();

		// As in excelImport, rows run in reversed sheet order, so of two rows sharing an order ID
		// or name the lower one on the sheet is kept.
		for(Map<String, Object> excelData : orderExcelList){
			try{
				// 把excel的指令数据转换为sdk的数据格式
				Map<String, Object> rowData = getImportRowDataext( rs,entityId, excelData);
				// 查本次导入文件中是否已存在重复的指令id或名称
				if(orderIds.contains(rowData.get("order_id"))){
					throw new AppException("【指令ID】不允许重复");
				}
				if(orderNames.contains(rowData.get("name"))){
					throw new AppException("【指令名称】不允许重复");
				}
				orderIds.add(rowData.get("order_id").toString());
				orderNames.add(rowData.get("name").toString());
				// 判断是新增还是更新数据
				if(rowData.containsKey("id")){
					// rowData carries an id only when getImportRowDataext found an order with this
					// entity_id and order_id.
					updateList.add(rowData);
					updateExcelList.add(excelData);
				}else{
					addList.add(rowData);
					addExcelList.add(excelData);
				}
			}catch (Exception e){
				logger.error("指令导入时数据处理失败", e);
				LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
				errorData.add(errorMap);
			}
		}
		// 新增
		if(addList.size() > 0){
			try{
				orderRs.create(addList);
				successCount += addList.size();
			}catch(Exception e){
				logger.error("指令导入时新增失败", e);
				for(Map<String, Object> excelData : addExcelList){
					LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
					errorData.add(errorMap);
				}
			}
		}
		//更新
		if(updateList.size() > 0){
			try{
				// batchUpdateEntityOrder receives the entity's model id first and the rows second;
				// a failure reports every row of the update batch.
				orderRs.call("batchUpdateEntityOrder", new Object[]{ modelId,updateList});
				successCount += updateList.size();
			}catch(Exception e){
				logger.error("指令导入时批量更新失败", e);
				for(Map<String, Object> excelData : updateExcelList){
					LinkedHashMap<String, Object> errorMap = getErrorMsgMap(e.getMessage(), excelData);
					errorData.add(errorMap);
				}
			}
		}
		// Failure recording and the summary text match excelImport, including the source value
		// iiot_thing_order.
		if(!errorData.isEmpty()){
			LinkedHashMap<String, Object> orderErrorMap = new LinkedHashMap<>();
			orderErrorMap.put("指令", errorData);
			rs.getMeta().get("iiot_import_error").create(
					new HashMap<String, Object>(){{
						put("source", "iiot_thing_order");
						put("import_file_name", fileName);
						put("import_ts", new Date());
						put("error_data", JSON.toJSONString(orderErrorMap, SerializerFeature.WriteMapNullValue));
					}}
			);
			result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", Integer.valueOf(successCount), Integer.valueOf(errorData.size()));
		}

		return result;
	}

	/**
	 * Converts one sheet row into the map written to iiot_thing_order for an entity, throwing on
	 * the first invalid cell so the caller records the row as failed. Unlike getImportRowData it
	 * accepts only three order types, keeps colons inside a value, and finds the existing order
	 * with one query per row.
	 */
	public  Map<String, Object> getImportRowDataext(RecordSet rs,String entityId, Map<String, Object> excelData) throws Exception {
		Map<String, Object> rowData = new HashMap<>();
		List<String> saveOrderType = new ArrayList<>();
		String modelName = excelData.get("所属模型名称") == null ? "" : (String)excelData.get("所属模型名称");
		//获取其他参数
		String name = excelData.get("指令名称") == null ? "" : (String)excelData.get("指令名称");
		if(StringUtils.isBlank(name)){
			throw new AppException("【指令名称】内容不能为空,请修改");
		}
		rowData.put("name", name);
		String orderId = excelData.get("指令ID") == null ? "" : (String)excelData.get("指令ID");
		if(StringUtils.isBlank(orderId)){
			throw new AppException("【指令ID】内容不能为空,请修改");
		}
		rowData.put("order_id", orderId);
		// Timeout must be an integer from 3 to 3600 inclusive, e.g. "2" and "3601" fail while "3"
		// passes; the original text, not the parsed number, is stored.
		String orderTimeout = excelData.get("命令超时时间(秒)") == null ? "" : (String)excelData.get("命令超时时间(秒)");
		if(StringUtils.isBlank(orderTimeout)){
			throw new Exception("【命令超时时间】内容不能为空,请修改");
		}
		Integer orderTimeoutInt = 0;
		try{
			orderTimeoutInt = Integer.parseInt(orderTimeout);
		}catch (Exception e){
			throw new AppException("【命令超时时间】内容格式不正确,请输入整数");
		}
		if(orderTimeoutInt < 3 || orderTimeoutInt > 3600){
			throw new AppException("【命令超时时间】应大于等于3，并且小于等于3600");
		}
		rowData.put("order_timeout", orderTimeout);
		String orderType = excelData.get("指令类型") == null ? "" : (String)excelData.get("指令类型");
		if(StringUtils.isBlank(orderType)){
			throw new AppException("【指令类型】内容不能为空,请修改");
		}
		saveOrderType.clear();
		Map<String, String> valueMap = new HashMap<>();
		valueMap.put("属性点写值", "2");
		valueMap.put("自定义命令", "3");
		valueMap.put("组合指令","5");
		// Only three labels are accepted here, mapped to codes 2, 3 and 5; any other label,
		// including 标准指令 and 指标计算, rejects the row.
		if(!valueMap.containsKey(orderType)){
			throw new AppException("【指令类型】不支持此类型,请修改");
		}
		Optional<String> value = Optional.ofNullable(orderType);
		// order_type stores the numeric code as a string, e.g. 自定义命令 becomes "3".
		rowData.put("order_type", value.map(valueMap::get).orElse(String.valueOf(2)));
		saveOrderType.add(value.map(valueMap::get).orElse(String.valueOf(2)));
		// 默认给个false，下面set值是true就覆盖
		rowData.put("is_dynamic_parameter", false);
		// 属性点写值（2）需要给受控属性赋值
		String type = saveOrderType.get(0);
		// 校验受控属性动态写值字段
		String dynamicParameterPropertyStr = excelData.get("受控属性动态写值") == null ? "" : (String)excelData.get("受控属性动态写值");
		if(dynamicParameterPropertyStr == null) dynamicParameterPropertyStr = "";
		// The controlled property column is parsed only for type 2 and only when non-blank;
		// otherwise property_map is not set and is_dynamic_parameter stays false.
		if("2".equals(type)){
			// 校验受控属性字段
			String propertyMapStr = excelData.get("受控属性") == null ? "" : (String)excelData.get("受控属性");
			if(StringUtils.isNotBlank(propertyMapStr)){
				// 受控属性动态写值的属性id集合
				List<String> dynamicParameterPropertyList = new ArrayList<>();
				// Dynamic ids are the comma-separated entries taken as written, without trimming,
				// and must equal a property id from the controlled column exactly; a list that
				// splits into at least one entry marks the whole row as dynamic.
				if(StringUtils.isNotBlank(dynamicParameterPropertyStr)){
					String[] dynamicParameterPropertyArray = dynamicParameterPropertyStr.split(",");
					if(dynamicParameterPropertyArray.length > 0){
						rowData.put("is_dynamic_parameter", true);
					}
					dynamicParameterPropertyList.addAll(Arrays.asList(dynamicParameterPropertyArray));
				}
				List<ThingOrder.OrderDefine> orderDefines = new LinkedList<>();
				if(!propertyMapStr.contains(":")){
					throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
				}
				String[] orderDisplayItem;
				// A single entry without commas is wrapped in a one-element array so the loop
				// handles one or many entries alike.
				if(propertyMapStr.contains(",")){
					//如果有多条属性
					orderDisplayItem = propertyMapStr.split(",");
				}else {
					//如果只有一条属性
					orderDisplayItem = new String[1];
					orderDisplayItem[0] = propertyMapStr;
				}
				for (String  propertyStr : orderDisplayItem){
					// 判断属性的格式是否正确
					Boolean matcher1 = propertyMapStr.contains(":");
					if(!matcher1){
						throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
					}
					// Splits on the first colon only: "t1:a:b" gives property t1 with value "a:b",
					// and "t1:" gives t1 with an empty value.
					String[] splitString = propertyStr.split(":", 2);
					if(splitString.length > 2){
						throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
					}
					ThingOrder.OrderDefine orderDefine = new ThingOrder.OrderDefine();
					orderDefine.property_id = splitString[0];
					if(splitString.length == 2){
						orderDefine.value = splitString[1];
					}
					// A property listed as dynamic may have an empty value; any other property
					// needs a non-blank value, so "t1:,t2:5" passes with dynamic list "t1" and
					// fails without it.
					if(dynamicParameterPropertyList.contains(orderDefine.property_id)){
						orderDefine.is_dynamic_parameter = true;
					}else{
						orderDefine.is_dynamic_parameter = false;
						if(StringUtils.isBlank(orderDefine.value)){
							throw new AppException("【受控属性】内容格式不正确,非动态写值的属性，值不允许为空，请以'属性ID:要改的值'的格式填写");
						}
					}
					orderDefines.add(orderDefine);
				}

				// property_map holds the parsed OrderDefine list itself, not JSON text.
				rowData.put("property_map", orderDefines);
			}
		}

		// Custom command text and description are copied for every type, null or not.
		rowData.put("order_text", excelData.get("自定义命令参数"));
		rowData.put("description", excelData.get("描述"));

		// 高级设置，收集需要设置到extend_info中的参数，最后生成json格式字符串保存到表中
		ThingOrder.AdvancedSetting advancedSetting = new ThingOrder.AdvancedSetting();
		// 是否安全设置
		rowData.put("is_security_setting", BooleanExportEnums.getValue(MapUtils.getString(excelData, "安全设置")));
		// 组合指令内容
		String orderContent = excelData.get("组合指令内容") == null ? "" : (String)excelData.get("组合指令内容");
		// Combination content must be a JSON array of combinationOrder objects; invalid JSON
		// throws from fastjson and the caller records that message. A blank cell stores an empty
		// list.
		if(StringUtils.isNotBlank(orderContent)){
			advancedSetting.combination_orders = JSONObject.parseArray(orderContent, ThingOrder.combinationOrder.class);
		}else{
			advancedSetting.combination_orders = new ArrayList<>();
		}
		// 需要反馈命令结果，固定为是
		advancedSetting.need_feedback_result = BooleanExportEnums.EXPORT_TRUE.getValue();
		// 重试相关字段
		advancedSetting.need_retryon_failure = BooleanExportEnums.getValue(MapUtils.getString(excelData, "失败后重试"));
		// With retry on, both the count and interval cells must be non-blank; the numeric checks
		// below run whenever a cell is filled, even with retry off.
		if(advancedSetting.need_retryon_failure){
			if(StringUtils.isBlank((String) excelData.get("重试次数"))){
				throw new AppException("当【失败后重试】选择'是'时，【重试次数】不允许为空");
			}
			if(StringUtils.isBlank((String) excelData.get("重试时间间隔(秒)"))){
				throw new AppException("当【失败后重试】选择'是'时，【重试时间间隔(秒)】不允许为空");
			}
		}
		String retryCount = excelData.get("重试次数") == null ? "" : (String)excelData.get("重试次数");
		if(StringUtils.isNotBlank(retryCount)){
			try{
				advancedSetting.retry_count = Integer.parseInt(retryCount);
			}catch(Exception e){
				throw new AppException("【重试次数】格式不正确，应输入整数");
			}
			// Retry count must lie from 1 to 5 and the interval from 6 to 600 seconds, both
			// inclusive.
			if(advancedSetting.retry_count < 1 || advancedSetting.retry_count > 5){
				throw new AppException("【重试次数】应大于等于1，并且小于等于5");
			}
		}
		String retryInterval = excelData.get("重试时间间隔(秒)") == null ? "" : (String)excelData.get("重试时间间隔(秒)");
		if(StringUtils.isNotBlank(retryInterval)){
			try{
				advancedSetting.retry_interval = Integer.parseInt(retryInterval);
			}catch(Exception e){
				throw new AppException("【重试时间间隔(秒)】格式不正确，应输入整数");
			}
			if(advancedSetting.retry_interval < 6 || advancedSetting.retry_interval > 600){
				throw new AppException("【重试时间间隔(秒)】应大于等于6，并且小于等于600");
			}
		}
		// 是否周期下发，以及相关字段
		advancedSetting.is_periodic_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "周期下发"));
		// Periodic dispatch is refused whenever the dynamic-write cell is non-blank, for every
		// order type; it also needs a frequency that getByName resolves, a dispatch time for
		// NOT_REPEAT and a weekday for EVERY_WEEK.
		if(advancedSetting.is_periodic_dispatch){
			if(StringUtils.isNotBlank(dynamicParameterPropertyStr)){
				throw new AppException("当【受控属性动态写值】存在动态写值属性时，【周期下发】不能选择'是'");
			}
			if(StringUtils.isBlank((String) excelData.get("重复频率"))){
				throw new AppException("当【周期下发】选择'是'时，【重复频率】不允许为空");
			}
			advancedSetting.repetition_frequency = ThingOrder.RepetitionFrequency.getByName(MapUtils.getString(excelData, "重复频率"));
			if(advancedSetting.repetition_frequency == null){
				throw new AppException("【重复频率】选项[" + MapUtils.getString(excelData, "重复频率") + "] 不存在");
			}
			if(ThingOrder.RepetitionFrequency.NOT_REPEAT.equals(advancedSetting.repetition_frequency)){
				if(StringUtils.isBlank(MapUtils.getString(excelData, "下发时间"))){
					throw new AppException("当【重复频率】选择'不重复'时，【下发时间】不允许为空");
				}
			} else if(ThingOrder.RepetitionFrequency.EVERY_WEEK.equals(advancedSetting.repetition_frequency)){
				if(StringUtils.isBlank(MapUtils.getString(excelData, "星期"))){
					throw new AppException("当【重复频率】选择'每周'时，【星期】不允许为空");
				}
			}
		}
		// Dispatch time, end date and weekday are kept from the sheet whether or not periodic
		// dispatch is on.
		advancedSetting.dispatch_time = MapUtils.getString(excelData, "下发时间");
		advancedSetting.end_date = MapUtils.getString(excelData, "结束日期");
		// The end date is parsed by DateUtil.toDate and must not lie before the current time; that
		// AppException is rethrown as is so the format message used for parse failures does not
		// replace it.
		if(StringUtils.isNotBlank(advancedSetting.end_date)){
			try{
				Date endDate = DateUtil.toDate(advancedSetting.end_date);
				Date now = new Date();
				if(now.after(endDate)){
					throw new AppException("【结束日期】不允许早于当前日期");
				}
			}catch(AppException e){
				throw e;
			}catch(Exception e){
				throw new AppException("【结束日期】格式不正确，请输入yyyy-MM-dd格式的日期");
			}
		}
		String weekday = MapUtils.getString(excelData, "星期");
		if(StringUtils.isNotBlank(weekday)){
			advancedSetting.dayofweek = WeekDayEnums.getValue(weekday);
		}

		// 是否离线下发，以及相关字段
		advancedSetting.is_offline_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "离线下发"));
		// With offline dispatch on, time and unit cells are required; a filled time must be an
		// integer from 10 to 43200 inclusive and a filled unit must resolve through
		// getByDisplayName.
		if(advancedSetting.is_offline_dispatch){
			if(StringUtils.isBlank(MapUtils.getString(excelData, "命令失效时间"))){
				throw new AppException("当【离线下发】选择'是'时，【命令失效时间】不允许为空");
			}
			if(StringUtils.isBlank(MapUtils.getString(excelData, "命令失效时间单位"))){
				throw new AppException("当【离线下发】选择'是'时，【命令失效时间单位】不允许为空");
			}
		}
		String command_expiration_time = MapUtils.getString(excelData, "命令失效时间");
		if(StringUtils.isNotBlank(command_expiration_time)){
			try{
				advancedSetting.command_expiration_time = Integer.parseInt(command_expiration_time);
			}catch(Exception e){
				throw new AppException("【命令失效时间】格式不正确，应输入整数");
			}
			if(advancedSetting.command_expiration_time < 10 || advancedSetting.command_expiration_time > 43200){
				throw new AppException("【命令失效时间】应大于等于10，并且小于等于43200");
			}
		}
		advancedSetting.time_unit = ThingOrder.TimeUnit.getByDisplayName(MapUtils.getString(excelData, "命令失效时间单位"));
		// Only a non-blank unit label that does not resolve is rejected; a blank cell is stored as
		// whatever getByDisplayName returns for it.
		if(StringUtils.isNotBlank(MapUtils.getString(excelData, "命令失效时间单位")) && advancedSetting.time_unit == null){
			throw new AppException("【命令失效时间单位】选项[" + MapUtils.getString(excelData, "命令失效时间单位") + "]不存在");
		}
		// All advanced settings reach storage as one JSON string in extend_info, the text
		// getExportOrderItem parses back.
		rowData.put("extend_info", JSONObject.toJSONString(advancedSetting));
		rowData.put("entity_id", entityId);
		RecordSet order_rs=rs.getMeta().get("iiot_thing_order");
		// One find per row by entity_id and order_id with limit 1; a match turns the row into an
		// update by copying its id.
		RecordSet order_exists=order_rs.find(Filter.AND(
				Filter.equal("entity_id", rowData.get("entity_id")),
				Filter.equal("order_id", rowData.get("order_id"))
		), 1, 0, "");
		if (order_exists != null && order_exists.any()) {
			rowData.put("id", order_exists.getId());
		}
		return rowData;
	}


	/*
	* 把excel的指令数据转换为sdk的数据格式
	* */
	public  Map<String, Object> getImportRowData(RecordSet rs,String modelId, Map<String, Object> excelData, List<Map<String, Object>> existOrderList) throws Exception {
		// Model-scoped conversion with the same cell checks as getImportRowDataext, but it takes
		// five type labels, rejects values holding a colon, and resolves names and ids against the
		// preloaded existOrderList instead of querying.
		Map<String, Object> rowData = new HashMap<>();
		List<String> saveOrderType = new ArrayList<>();
		String modelName = excelData.get("所属模型名称") == null ? "" : (String)excelData.get("所属模型名称");
		//获取其他参数
		String name = excelData.get("指令名称") == null ? "" : (String)excelData.get("指令名称");
		if(StringUtils.isBlank(name)){
			throw new AppException("【指令名称】内容不能为空,请修改");
		}
		rowData.put("name", name);
		String orderId = excelData.get("指令ID") == null ? "" : (String)excelData.get("指令ID");
		if(StringUtils.isBlank(orderId)){
			throw new AppException("【指令ID】内容不能为空,请修改");
		}
		rowData.put("order_id", orderId);
		String orderTimeout = excelData.get("命令超时时间(秒)") == null ? "" : (String)excelData.get("命令超时时间(秒)");
		if(StringUtils.isBlank(orderTimeout)){
			throw new Exception("【命令超时时间】内容不能为空,请修改");
		}
		Integer orderTimeoutInt = 0;
		try{
			orderTimeoutInt = Integer.parseInt(orderTimeout);
		}catch (Exception e){
			throw new AppException("【命令超时时间】内容格式不正确,请输入整数");
		}
		if(orderTimeoutInt < 3 || orderTimeoutInt > 3600){
			throw new AppException("【命令超时时间】应大于等于3，并且小于等于3600");
		}

		rowData.put("order_timeout", orderTimeout);
		String orderType = excelData.get("指令类型") == null ? "" : (String)excelData.get("指令类型");
		if(StringUtils.isBlank(orderType)){
			throw new AppException("【指令类型】内容不能为空,请修改");
		}
		saveOrderType.clear();
		Map<String, String> valueMap = new HashMap<>();
		valueMap.put("标准指令", "1");
		valueMap.put("属性点写值", "2");
		valueMap.put("自定义命令", "3");
		valueMap.put("指标计算", "4");
		valueMap.put("组合指令","5");
		// An unknown type label is not rejected here: valueMap::get yields null, the Optional is
		// empty and the code falls back to "2", so a label such as "abc" is stored as a property
		// write.
		Optional<String> value = Optional.ofNullable(orderType);
		rowData.put("order_type", value.map(valueMap::get).orElse(String.valueOf(2)));
		saveOrderType.add(value.map(valueMap::get).orElse(String.valueOf(2)));
		// 默认给个false，下面set值是true就覆盖
		rowData.put("is_dynamic_parameter", false);
		// 属性点写值（2）需要给受控属性赋值
		String type = saveOrderType.get(0);
		// 校验受控属性动态写值字段
		String dynamicParameterPropertyStr = excelData.get("受控属性动态写值") == null ? "" : (String)excelData.get("受控属性动态写值");
		if(dynamicParameterPropertyStr == null) dynamicParameterPropertyStr = "";
		if("2".equals(type)){
			// 校验受控属性字段
			String propertyMapStr = excelData.get("受控属性") == null ? "" : (String)excelData.get("受控属性");
			if(StringUtils.isNotBlank(propertyMapStr)){
				// 受控属性动态写值的属性id集合
				List<String> dynamicParameterPropertyList = new ArrayList<>();
				if(StringUtils.isNotBlank(dynamicParameterPropertyStr)){
					String[] dynamicParameterPropertyArray = dynamicParameterPropertyStr.split(",");
					if(dynamicParameterPropertyArray.length > 0){
						rowData.put("is_dynamic_parameter", true);
					}
					dynamicParameterPropertyList.addAll(Arrays.asList(dynamicParameterPropertyArray));
				}
				List<ThingOrder.OrderDefine> orderDefines = new LinkedList<>();
				if(!propertyMapStr.contains(":")){
					throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
				}
				String[] orderDisplayItem;
				if(propertyMapStr.contains(",")){
					//如果有多条属性
					orderDisplayItem = propertyMapStr.split(",");
				}else {
					//如果只有一条属性
					orderDisplayItem = new String[1];
					orderDisplayItem[0] = propertyMapStr;
				}
				for (String  propertyStr : orderDisplayItem){
					// 判断属性的格式是否正确
					Boolean matcher1 = propertyMapStr.contains(":");
					if(!matcher1){
						throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
					}
					// Splits on every colon: "t1:a:b" gives three parts and fails, while "t1:"
					// gives one part because trailing empty strings are dropped, leaving the value
					// null, which is allowed only for a dynamic property.
					String[] splitString = propertyStr.split(":");
					if(splitString.length > 2){
						throw new AppException("【受控属性】内容格式不正确,请以'属性ID:要改的值'的格式填写");
					}
					ThingOrder.OrderDefine orderDefine = new ThingOrder.OrderDefine();
					orderDefine.property_id = splitString[0];
					if(splitString.length == 2){
						orderDefine.value = splitString[1];
					}
					if(dynamicParameterPropertyList.contains(orderDefine.property_id)){
						orderDefine.is_dynamic_parameter = true;
					}else{
						orderDefine.is_dynamic_parameter = false;
						if(StringUtils.isBlank(orderDefine.value)){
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

		// 高级设置，收集需要设置到extend_info中的参数，最后生成json格式字符串保存到表中
		ThingOrder.AdvancedSetting advancedSetting = new ThingOrder.AdvancedSetting();
		// 是否安全设置
		rowData.put("is_security_setting", BooleanExportEnums.getValue(MapUtils.getString(excelData, "安全设置")));
		// 组合指令内容
		String orderContent = excelData.get("组合指令内容") == null ? "" : (String)excelData.get("组合指令内容");
		if(StringUtils.isNotBlank(orderContent)){
			advancedSetting.combination_orders = JSONObject.parseArray(orderContent, ThingOrder.combinationOrder.class);
		}else{
			advancedSetting.combination_orders = new ArrayList<>();
		}
		// 需要反馈命令结果，固定为是
		advancedSetting.need_feedback_result = BooleanExportEnums.EXPORT_TRUE.getValue();
		// 重试相关字段
		advancedSetting.need_retryon_failure = BooleanExportEnums.getValue(MapUtils.getString(excelData, "失败后重试"));
		if(advancedSetting.need_retryon_failure){
			if(StringUtils.isBlank((String) excelData.get("重试次数"))){
				throw new AppException("当【失败后重试】选择'是'时，【重试次数】不允许为空");
			}
			if(StringUtils.isBlank((String) excelData.get("重试时间间隔(秒)"))){
				throw new AppException("当【失败后重试】选择'是'时，【重试时间间隔(秒)】不允许为空");
			}
		}
		String retryCount = excelData.get("重试次数") == null ? "" : (String)excelData.get("重试次数");
		if(StringUtils.isNotBlank(retryCount)){
			try{
				advancedSetting.retry_count = Integer.parseInt(retryCount);
			}catch(Exception e){
				throw new AppException("【重试次数】格式不正确，应输入整数");
			}
			if(advancedSetting.retry_count < 1 || advancedSetting.retry_count > 5){
				throw new AppException("【重试次数】应大于等于1，并且小于等于5");
			}
		}
		String retryInterval = excelData.get("重试时间间隔(秒)") == null ? "" : (String)excelData.get("重试时间间隔(秒)");
		if(StringUtils.isNotBlank(retryInterval)){
			try{
				advancedSetting.retry_interval = Integer.parseInt(retryInterval);
			}catch(Exception e){
				throw new AppException("【重试时间间隔(秒)】格式不正确，应输入整数");
			}
			if(advancedSetting.retry_interval < 6 || advancedSetting.retry_interval > 600){
				throw new AppException("【重试时间间隔(秒)】应大于等于6，并且小于等于600");
			}
		}
		// 是否周期下发，以及相关字段
		advancedSetting.is_periodic_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "周期下发"));
		if(advancedSetting.is_periodic_dispatch){
			if(StringUtils.isNotBlank(dynamicParameterPropertyStr)){
				throw new AppException("当【受控属性动态写值】存在动态写值属性时，【周期下发】不能选择'是'");
			}
			if(StringUtils.isBlank((String) excelData.get("重复频率"))){
				throw new AppException("当【周期下发】选择'是'时，【重复频率】不允许为空");
			}
			advancedSetting.repetition_frequency = ThingOrder.RepetitionFrequency.getByName(MapUtils.getString(excelData, "重复频率"));
			if(advancedSetting.repetition_frequency == null){
				throw new AppException("【重复频率】选项[" + MapUtils.getString(excelData, "重复频率") + "] 不存在");
			}
			if(ThingOrder.RepetitionFrequency.NOT_REPEAT.equals(advancedSetting.repetition_frequency)){
				if(StringUtils.isBlank(MapUtils.getString(excelData, "下发时间"))){
					throw new AppException("当【重复频率】选择'不重复'时，【下发时间】不允许为空");
				}
			} else if(ThingOrder.RepetitionFrequency.EVERY_WEEK.equals(advancedSetting.repetition_frequency)){
				if(StringUtils.isBlank(MapUtils.getString(excelData, "星期"))){
					throw new AppException("当【重复频率】选择'每周'时，【星期】不允许为空");
				}
			}
		}
		advancedSetting.dispatch_time = MapUtils.getString(excelData, "下发时间");
		advancedSetting.end_date = MapUtils.getString(excelData, "结束日期");
		if(StringUtils.isNotBlank(advancedSetting.end_date)){
			try{
				Date endDate = DateUtil.toDate(advancedSetting.end_date);
				Date now = new Date();
				if(now.after(endDate)){
					throw new AppException("【结束日期】不允许早于当前日期");
				}
			}catch(AppException e){
				throw e;
			}catch(Exception e){
				throw new AppException("【结束日期】格式不正确，请输入yyyy-MM-dd格式的日期");
			}
		}
		String weekday = MapUtils.getString(excelData, "星期");
		if(StringUtils.isNotBlank(weekday)){
			advancedSetting.dayofweek = WeekDayEnums.getValue(weekday);
		}

		// 是否离线下发，以及相关字段
		advancedSetting.is_offline_dispatch = BooleanExportEnums.getValue(MapUtils.getString(excelData, "离线下发"));
		if(advancedSetting.is_offline_dispatch){
			if(StringUtils.isBlank(MapUtils.getString(excelData, "命令失效时间"))){
				throw new AppException("当【离线下发】选择'是'时，【命令失效时间】不允许为空");
			}
			if(StringUtils.isBlank(MapUtils.getString(excelData, "命令失效时间单位"))){
				throw new AppException("当【离线下发】选择'是'时，【命令失效时间单位】不允许为空");
			}
		}
		String command_expiration_time = MapUtils.getString(excelData, "命令失效时间");
		if(StringUtils.isNotBlank(command_expiration_time)){
			try{
				advancedSetting.command_expiration_time = Integer.parseInt(command_expiration_time);
			}catch(Exception e){
				throw new AppException("【命令失效时间】格式不正确，应输入整数");
			}
			if(advancedSetting.command_expiration_time < 10 || advancedSetting.command_expiration_time > 43200){
				throw new AppException("【命令失效时间】应大于等于10，并且小于等于43200");
			}
		}
		advancedSetting.time_unit = ThingOrder.TimeUnit.getByDisplayName(MapUtils.getString(excelData, "命令失效时间单位"));
		if(StringUtils.isNotBlank(MapUtils.getString(excelData, "命令失效时间单位")) && advancedSetting.time_unit == null){
			throw new AppException("【命令失效时间单位】选项[" + MapUtils.getString(excelData, "命令失效时间单位") + "]不存在");
		}
		rowData.put("extend_info", JSONObject.toJSONString(advancedSetting));
		// model_id is set before the lookups below because both compare it with each existing
		// order.
		rowData.put("model_id", modelId);
		// 查重名
		Map<String, Object> existItemName = existOrderList.stream()
				.filter(item -> item.get("model_id").equals(rowData.get("model_id"))
						&& item.get("name").equals(rowData.get("name"))
						&& !item.get("order_id").equals(rowData.get("order_id")) )
				.findFirst()
				.orElse(null);
		// Another order of this model with the same name but a different order_id rejects the row;
		// an order that keeps its order_id may keep or change its name.
		if(existItemName != null){
			throw new AppException("【指令名称】[" + rowData.get("name") + "]已存在");
		}
		// 更新还是新增 根据modelID和orderID
		Map<String, Object> existItem = existOrderList.stream()
				.filter(item -> item.get("model_id").equals(rowData.get("model_id")) && item.get("order_id").equals(rowData.get("order_id")))
				.findFirst()
				.orElse(null);
		// An existing order with the same model_id and order_id supplies the id, which makes
		// excelImport send this row to the update batch.
		if (existItem != null) {
			rowData.put("id", existItem.get("id"));
		}
		return rowData;
	}

	/**
	 * Writes a template file: one row with every column empty so the header row appears, plus the
	 * model comment map and the shared validation map under the sheet key "指令".
	 */
	@SDK.MethodService(description = "获取导入模板")
	public void downLoadTemplate(RecordSet rs) {

		// 要导出的数据格式
		Map<String, Object> defaultExportOrder = getDefaultExportOrder( rs);
		Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap(){{
			put("指令", new ArrayList<Map<String, Object>>(){{
				add(defaultExportOrder);
			}});
		}};

		Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>(){{
			put("指令", ThingConstant.ORDER_COMMENT_MAP);
		}};
		Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>(){{
			put("指令", ThingConstant.ORDER_VALIDATION_MAP);
		}};
		// 导出excel
		rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{
				System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
	}

	/**
	 * Same as downLoadTemplate except that the column comments come from ORDER_ENTITY_COMMENT_MAP.
	 */
	@SDK.MethodService(description = "获取实体扩展指令导入模板")
	public void downloadTemplateEntityOrder(RecordSet rs) {

		// 要导出的数据格式
		Map<String, Object> defaultExportOrder = getDefaultExportOrder( rs);
		Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap(){{
			put("指令", new ArrayList<Map<String, Object>>(){{
				add(defaultExportOrder);
			}});
		}};

					Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>(){{
						put("指令", ThingConstant.ORDER_ENTITY_COMMENT_MAP);
					}};
		Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>(){{
			put("指令", ThingConstant.ORDER_VALIDATION_MAP);
		}};
		// 导出excel
		rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", new Object[]{
				System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps});
	}
	/**
	 * 默认导出的指令
	 * @return
	 */
	private Map<String, Object> getDefaultExportOrder(RecordSet rs){
		// The column order of every export follows this insertion order, and the import methods
		// read cells by these same header texts, so renaming one here also requires renaming it
		// where the importers read it.
		return new LinkedHashMap<String, Object>(){{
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
		}};
	}

	/**
	 * Wraps the order column comments under the sheet key "指令"; excelExport passes the result
	 * straight to exportWithStyle.
	 */
	@SDK.MethodService(description = "获取描述信息")
	public Map getCommentMap(RecordSet rs) {
		Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>(){{
			put("指令", ThingConstant.ORDER_COMMENT_MAP);
		}};
		return commentMaps;
	}
	/**
	 * Wraps the order validation lists under the same sheet key "指令" used for the data and the
	 * comments.
	 */
	@SDK.MethodService(description = "获取验证信息")
	public Map getValidationMap(RecordSet rs) {
		Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>(){{
			put("指令", ThingConstant.ORDER_VALIDATION_MAP);
		}};

		return validationMaps;
	}
	/*
	* 构建异常消息包含参数
	* */
	private LinkedHashMap<String, Object> getErrorMsgMap(String message, Map<String, Object> excelData){
		// Each error row starts with the message column, then the raw cells in their own order; a
		// blank message becomes 未知错误 and one over 1000 characters is cut to its first 1000.
		LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
		if(StringUtils.isBlank(message)){
			message = "未知错误";
		}
		if(message.length() > 1000){
			message = message.substring(0, 1000);
		}
		errorMap.put("异常信息", message);
		errorMap.putAll(excelData);
		return errorMap;
	}
	/**
	 * Accepts property_map either as JSON text or as an object, which is serialized first, then
	 * parses it as OrderDefine entries and joins with commas the ids whose is_dynamic_parameter is
	 * true. Null input or a null parse gives "", and entries with a null flag are skipped, e.g.
	 * flags true, null, true on t1, t2, t3 give "t1,t3".
	 */
	public String getDynamicParameterList(RecordSet rs, Object propertyMap) {
		String result = "";
		if(propertyMap == null) return result;
		String map_str = null;
		if (propertyMap instanceof String) {
			map_str = (String)propertyMap;
		} else {
			map_str = JSONObject.toJSONString(propertyMap);
		}
		List<ThingOrder.OrderDefine> orderDefines = JSON.parseArray(map_str, ThingOrder.OrderDefine.class);
		if( Objects.isNull(orderDefines)){
			return result;
		}
		List<String> dynamicParameterList = new ArrayList<>();
		for (ThingOrder.OrderDefine orderDefine : orderDefines) {
			if(orderDefine.is_dynamic_parameter != null && orderDefine.is_dynamic_parameter){
				dynamicParameterList.add(orderDefine.property_id);
			}
		}

		return String.join(",", dynamicParameterList);
	}
}
