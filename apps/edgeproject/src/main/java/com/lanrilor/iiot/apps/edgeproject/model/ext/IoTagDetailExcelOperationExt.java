/*
 * Moves IO tag detail records of edge devices to and from spreadsheets with one sheet named IO详情.
 * On export, detail records are searched in display form, each becomes an ordered map keyed by
 * Chinese column headers, and the sheets are handed to the iiot_importexportexcel model's
 * exportWithStyle. On import, excelImport reads an uploaded attachment through fileImport and
 * passes the rows to dealIODetailImportData. That method validates each row, maps headers back to
 * field names, splits the rows into updates and creates, and collects failed rows for an error
 * record. The template and the comment and validation getters reuse the same EdgeProjectConstant
 * maps as export, so column hints stay in step.
 */
package com.lanrilor.iiot.apps.edgeproject.model.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
import com.lanrilor.iiot.apps.edgeproject.common.ModelUtil;
import com.lanrilor.snest.engine.container.Meta;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared with the same name and parent as the iiot_edgesync_iotag_detail model, so the service
 * methods below are added to that model.
 */
@SDK.Model(name = "iiot_edgesync_iotag_detail", parent = "iiot_edgesync_iotag_detail")
public class IoTagDetailExcelOperationExt extends com.lanrilor.snest.sdk.Model {

	/**
	 * Used only to log a failing import row before it is turned into an error entry.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(IoTagDetailExcelOperationExt.class);

	/**
	 * Returns export rows for every detail record matching the filter, up to 100000 from offset 0.
	 * The result is an empty list when nothing matches. deviceIdNameMap maps an iotag id string to
	 * the device name shown in the first column.
	 */
	@SDK.MethodService(description = "获取IO详情数据，用于IO导出")
	public List<Map<String, Object>> getIODetailData(RecordSet rs, Filter filter, Map<String, String> deviceIdNameMap) {
		Meta meta = rs.getMeta();
		// Display mode is switched on before the search; the conversion below reads iotag_id, and
		// thing_property when it is a map, as maps holding value and label.
		meta.setArguments(new HashMap<String, Object>() {
			{
				put("useDisplayForModel", true);
			}
		});
		List<Map<String, Object>> devices = meta.get("iiot_edgesync_iotag_detail").search(filter, Arrays.asList("iotag_id", "iotag_name", "desc", "class_type", "thing_property", "thing_property_id", "is_report", "IsValueChanged",
				"consumer_dead_band", "IsTimer", "cron", "time_period", "IsCustome", "condition_type", "script"), 100000, 0, null);
		if(devices.isEmpty()) {
			return new ArrayList<>();
		}
		return getIODetailExportData(rs, devices, deviceIdNameMap);
	}

	/**
	 * Works in two passes. The first collects bound property ids and resolves them to
	 * custom_property_id in one search_original call rather than one query per row. The second
	 * builds a LinkedHashMap per record, so cells come out in template column order.
	 */
	private List<Map<String, Object>> getIODetailExportData(RecordSet rs, List<Map<String, Object>> devices, Map<String, String> deviceIdNameMap) {
		List<Map<String, Object>> result = new ArrayList<>();
		List<String> propertyIds = new ArrayList<>();
		for(Map<String, Object> device:devices) {
			String propertyId = getPropertyId(device.get("thing_property"));
			if(propertyId != null)
				propertyIds.add(propertyId);
		}
		Map<String, String> idCustomPropertyMap = new HashMap<>();
		// The query runs only when some id was found, and its row limit equals the number of ids,
		// so every match fits in one page.
		if (propertyIds.size() > 0) {
			List<Map<String, String>> idCustomPropertyIdList = (List<Map<String, String>>) rs.getMeta().get("iiot_thing_property")
																							 .call("search_original", Filter.in("id", propertyIds), Arrays.asList("custom_property_id"), propertyIds.size(), 0, null);
			if (idCustomPropertyIdList != null && idCustomPropertyIdList.size() > 0) {
				for (Map<String, String> item : idCustomPropertyIdList) {
					idCustomPropertyMap.put(item.get("id"), item.get("custom_property_id"));
				}
			}
		}
		for(Map<String, Object> device:devices) {
			Map<String, Object> map = new LinkedHashMap<>();
			String ioTagName = MapUtils.getString(device, "iotag_name");
			// System status tags are dropped by name suffix; for example, IO.Dev1.System_IsOnLine
			// is not exported.
			if (ioTagName.endsWith("System_WorkState") || ioTagName.endsWith("System_IsOnLine")) {
				continue;
			}
			// The iotag_id display map's value is the lookup key; a device missing from the map
			// gives a null cell.
			map.put("所属设备名称", deviceIdNameMap.get(((Map<String, Object>) device.get("iotag_id")).get("value").toString()));
			map.put("IOTag名称", ioTagName);
			map.put("描述", device.get("desc"));
			map.put("IOTag数据类型", device.get("class_type"));
			Map<String, Object> thingProperty = device.get("thing_property") instanceof Map ? (Map<String, Object>) device.get("thing_property") : null;
			if (MapUtils.isNotEmpty(thingProperty)) {
				String propertyName = MapUtils.getString(thingProperty, "label");
				// Rows bound to a property labelled System_WorkState are skipped as well, even
				// when the tag name itself passes the suffix check.
				if (Objects.equals(propertyName, "System_WorkState")) {
					continue;
				}
				map.put("属性名称", propertyName);
			} else {
				map.put("属性名称", null);
			}
			String propertyId = getPropertyId(device.get("thing_property"));
			// The 属性ID column holds the property's custom_property_id, not its internal id. An
			// empty string is written when the row is unbound or no match was found. Import
			// resolves this custom id back to the internal id.
			if (propertyId != null && idCustomPropertyMap.containsKey(propertyId)) {
				map.put("属性ID", idCustomPropertyMap.get(propertyId));
			} else {
				map.put("属性ID", "");
			}
			// is_report is null-checked like the other flags, so a null value gives 否.
			map.put("是否上报", device.get("is_report") != null && (boolean)device.get("is_report") ? "是":"否");
			// Boolean flags are written as 是 or 否, the same words the import accepts; null counts
			// as false.
			if(device.get("IsValueChanged") != null && (boolean)device.get("IsValueChanged")) {
				map.put("是否值变化上报", "是");
			} else {
				map.put("是否值变化上报", "否");
			}
			map.put("死区", device.get("consumer_dead_band"));
			if(device.get("IsTimer") != null && (boolean)device.get("IsTimer")) {
				map.put("是否定时上报", "是");
			} else {
				map.put("是否定时上报", "否");
			}
			map.put("Cron表达式", device.get("cron"));
			map.put("定时间隔时间（ms）", device.get("time_period"));
			if(device.get("IsCustome") != null && (boolean)device.get("IsCustome")) {
				map.put("是否自定义上报", "是");
			} else {
				map.put("是否自定义上报", "否");
			}
			map.put("条件上报类型", device.get("condition_type"));
			map.put("脚本", device.get("script"));
			result.add(map);
		}
		return result;
	}

	/**
	 * Accepts either a raw id string or a display map, and returns the map's value entry. It
	 * returns null for null, an empty map or any other type.
	 */
	private String getPropertyId(Object thingProperty) {
		if(thingProperty == null) {
			return null;
		}
		if(thingProperty instanceof String) {
			return thingProperty.toString();
		}else if(thingProperty instanceof Map) {
			Map<String, String> thingPropertyMap = (Map<String, String>) thingProperty;
			if(MapUtils.isNotEmpty(thingPropertyMap)) {
				return MapUtils.getString(thingPropertyMap, "value");
			}
		}
		return null;
	}

	/**
	 * Handles each row in its own try block, so one bad row becomes an error entry without
	 * stopping the others. Device and model lookups are cached per device name. The returned map
	 * is empty when every row succeeds; msg and error_data are filled only when at least one row
	 * fails.
	 */
	@SDK.MethodService(description = "处理IO详情导入数据")
	public Map<String, Object> dealIODetailImportData(RecordSet rs, List<Map<String, Object>> ioDetailExcelList, List<String> deviceList, String edgeId) {
		Map<String, Object> result = new HashMap<>();
		if(ioDetailExcelList == null || ioDetailExcelList.isEmpty()) {
			return result;
		}
		int successCount = 0;
		int errorCount = 0;
		List<LinkedHashMap<String, Object>> errorData = new LinkedList<>();

		// 倒序
		Collections.reverse(ioDetailExcelList);
		ModelMeta originModel = rs.getMeta().get("iiot_edgesync_iotag_detail").getModel();
		// Model properties used to map a column header to a field name through its display name.
		Collection<PropertyMeta> properties = rs.getMeta().get(originModel.getName()).getModel().getProperties();
		RecordSet iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");
		RecordSet tag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");
		List<Map<String, Object>> createList = new ArrayList<>();
		List<Map<String, Object>> updateList = new ArrayList<>();

		// entityPropertyMap maps iotag id to custom property id to its internal id and data_type.
		// ioDeviceEntityMap maps iotag id to entity id. usedEntityPropertyMap records custom ids
		// already claimed by earlier rows of this import.
		Map<String, Map<String, Map<String, String>>> entityPropertyMap = new HashMap<>();
		Map<String, String> ioDeviceEntityMap  = new HashMap<>();
		Map<String, String> deviceNameIdMap = new HashMap<>();
		Map<String, List<String>> usedEntityPropertyMap = new HashMap<>();

		for(Map<String, Object> excelData:ioDetailExcelList) {
			try {
				Map<String, Object> rowData = new HashMap<>();
				// The 属性ID branch reads iotag_id and iotag_name from rowData. So 所属设备名称 and
				// IOTag名称 must be visited before 属性ID in this key order, as they are in the
				// template.
				for(String key: excelData.keySet()) {
					// 属性名称列不导入，跳过
					if(Objects.equals(key, "属性名称")) {
						continue;
					}
					String newKey = "";
					if (Objects.equals(key, "属性ID")) {
						newKey = "thing_property";
					} else if (Objects.equals(key, "所属设备名称")) {
						if(excelData.get(key) == null) {
							throw new AppException("所属设备名称为空");
						}
						String iotagName = excelData.get(key).toString();
						if(!deviceList.contains(iotagName)) {
							throw new AppException(String.format("所属设备名称 %s 未在导入设备中", iotagName));
						}
						// First sight of a device name: find the tag by name within this edge,
						// then index the entity model's properties by custom_property_id. A device
						// without an entity gets an empty map, so any 属性ID it names fails the
						// existence check.
						if(!deviceNameIdMap.containsKey(iotagName)) {
							List<Map<String, Object>> iotagRes = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.equal("device_name", iotagName).and(Filter.equal("edge_id", edgeId)), Arrays.asList("id", "thing_entity"), 1, 0, null);
							if(iotagRes.isEmpty()) {
								throw new AppException(String.format("所属设备名称 %s 未找到", iotagName));
							}
							String iotag_id = iotagRes.get(0).get("id").toString();
							deviceNameIdMap.put(iotagName, iotag_id);
							if(iotagRes.get(0).get("thing_entity") == null) {
								entityPropertyMap.put(iotag_id, new HashMap<>());
							} else {
								String thing_entity_id = iotagRes.get(0).get("thing_entity").toString();
								String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", thing_entity_id);
								ModelMeta modelMeta = ModelUtil.getModelById(rs.getMeta().get("iiot_thing_model"), modelId);
								Map<String, Map<String, String>> propertyMap = new HashMap<>();
								if(modelMeta != null) {
									Collection<PropertyMeta> properties1 = modelMeta.getProperties();
									Map<String, String> map;
									for(PropertyMeta propertyMeta:properties1) {
										map = new HashMap<>();
										// The converted id is what gets written to thing_property
										// and used in the binding checks below.
										map.put("id", ModelUtil.transFinalId2OriginalId(propertyMeta.getAttrAsStr("id")));
										map.put("data_type", propertyMeta.getAttrAsStr("data_type"));
										propertyMap.put(propertyMeta.getAttrAsStr("custom_property_id"), map);
									}
									entityPropertyMap.put(iotag_id, propertyMap);
									ioDeviceEntityMap.put(iotag_id, thing_entity_id);
								}
							}
						}
						rowData.put("iotag_id", deviceNameIdMap.get(iotagName));
						// The device column is already stored as iotag_id, so the generic copy at
						// the end of the loop is skipped.
						continue;
					} else {
						if (key.equals("IOTag数据类型")) {
							newKey = "class_type";
						} else {
							// Other headers resolve through a model property's display name. A
							// header with no match leaves newKey empty, and that column is
							// dropped.
							Optional<PropertyMeta> property = properties.stream().filter(u -> u.getDisplayName().equals(key)).findFirst();
							if (property.isPresent()) {
								newKey = property.get().getName();
							}
						}
					}
					if(!newKey.isEmpty()) {
						// IOTag名称校验
						if(newKey.equals("iotag_name")) {
							Object val = excelData.get(key);
							// Names must start with IO.; for example, Temp1 is rejected and
							// IO.Temp1 passes.
							if(val == null || !val.toString().startsWith("IO.")) {
								throw new AppException(String.format("iotag名称 %s 为空或者不合法", val));
							}
						} else if(newKey.equals("class_type")) {
							// 数据类型校验
							if(Objects.isNull(excelData.get(key))) {
								throw new AppException("数据类型不能为空");
							}
						} else if(newKey.equals("thing_property")) {
							// 属性ID校验
							Object val = excelData.get(key);
							// A null 属性ID skips these checks and falls through to the generic
							// copy, storing null, so the tag ends up unbound.
							if(val != null) {
								String iotagId = rowData.get("iotag_id").toString();
								String propertyName = val.toString();
								String entityId = ioDeviceEntityMap.get(iotagId);
								// 校验属性id是否存在
								if(!entityPropertyMap.get(iotagId).containsKey(propertyName)) {
									throw new AppException(String.format("所属设备 %s 不存在属性id %s", iotagId, propertyName));
								}
								// 校验是否已被其他点位绑定
								if(usedEntityPropertyMap.containsKey(iotagId) && usedEntityPropertyMap.get(iotagId).contains(propertyName)) {
									throw new AppException(String.format("所属设备 %s 属性id %s 已被其他点位绑定", iotagId, propertyName));
								}
								if(!usedEntityPropertyMap.containsKey(iotagId)) {
									usedEntityPropertyMap.put(iotagId, new ArrayList<>());
								}
								// The id is claimed before the remaining checks. If this row then
								// fails, later rows naming the same id are still rejected as
								// already bound.
								usedEntityPropertyMap.get(iotagId).add(propertyName);
								String propertyId = entityPropertyMap.get(iotagId).get(propertyName).get("id");
								// 是否已被tag点位绑定
								RecordSet tag_exists = tag_detail_rs.find(Filter.equal("thing_property", propertyId).and(Filter.equal("thing_entity", entityId)), 1, 0, null);
								if(tag_exists != null && tag_exists.any()) {
									throw new AppException(String.format("所属设备id %s 属性id %s 已被其他tag点位绑定", iotagId, propertyName));
								}
								// 是否已被IO点位绑定
								List<Map<String, Object>> iotag_exists = iotag_detail_rs.search(Filter.equal("thing_property", propertyId).and(Filter.equal("thing_entity", entityId)), Collections.singletonList("iotag_name"), 1, 0, null);
								if(iotag_exists != null && !iotag_exists.isEmpty()) {
									// 是否绑定了其他IO点位
									Map<String, Object> iotag_detail = iotag_exists.get(0);
									// An existing binding is accepted when it belongs to a record
									// with the same iotag_name, so re-importing a tag with its
									// current property passes.
									if(!iotag_detail.get("iotag_name").equals(rowData.get("iotag_name"))) {
										throw new AppException(String.format("所属设备id %s 属性id %s 已被其他IO点位绑定", iotagId, propertyName));
									}
								}
								// 校验数据类型一致性
								String dataType = excelData.get("IOTag数据类型").toString();
								// The IOTag数据类型 cell must equal the property's data_type string
								// exactly; otherwise the row fails.
								if(dataType.equals(entityPropertyMap.get(iotagId).get(propertyName).get("data_type"))) {
									rowData.put(newKey, propertyId);
								}else {
									throw new AppException(String.format("实体id %s 属性id %s 数据类型与iotag数据类型不一致", iotagId, propertyName));
								}
								continue;
							}
						} else if(newKey.equals("is_report")) {
							if(excelData.get(key) == null) {
								throw new AppException("是否上报不能为空");
							}
							if(!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
								throw new AppException("是否上报只能填是或否");
							}
							// Values outside EdgeProjectConstant.YES_OR_NO_LIST are rejected, and
							// only exactly 是 becomes true.
							rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
							continue;
						} else if(newKey.equals("IsValueChanged")) {
							if(excelData.get(key) == null) {
								throw new AppException("是否值变化上报不能为空");
							}
							if(!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
								throw new AppException("是否值变化上报只能填是或否");
							}
							rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
							continue;
						} else if(newKey.equals("consumer_dead_band")) {
							// An empty dead band defaults to 0. Text that Integer.parseInt
							// rejects, such as 1.5, fails the row.
							if(excelData.get(key) == null) {
								rowData.put(newKey, 0);
								continue;
							} else {
								try {
									rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
									continue;
								}catch (Exception e) {
									throw new AppException("死区不是int类型");
								}
							}
						} else if(newKey.equals("time_period")) {
							// An empty interval defaults to 1000. A value like 500ms fails parsing
							// and the row.
							if(excelData.get(key) == null) {
								rowData.put(newKey, 1000);
								continue;
							} else {
								try {
									rowData.put(newKey, Integer.parseInt(excelData.get(key).toString()));
									continue;
								}catch (Exception e) {
									throw new AppException("定时间隔时间不是int类型");
								}
							}
						} else if(newKey.equals("IsTimer")) {
							if(excelData.get(key) == null) {
								throw new AppException("是否定时上报不能为空");
							}
							if(!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
								throw new AppException("是否定时上报只能填是或否");
							}
							rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
							continue;
						} else if(newKey.equals("IsCustome")) {
							if(excelData.get(key) == null) {
								throw new AppException("是否条件上报不能为空");
							}
							if(!EdgeProjectConstant.YES_OR_NO_LIST.contains(excelData.get(key).toString())) {
								throw new AppException("是否条件上报只能填是或否");
							}
							rowData.put(newKey, Objects.equals(excelData.get(key).toString(), "是"));
							continue;
						}
						// Mapped columns without special handling, such as desc, cron or script,
						// are copied unchanged.
						rowData.put(newKey, excelData.get(key));
					}
				}

				rowData.put("edge_id", edgeId);
				// An existing record is matched by iotag_name together with iotag_id. A match gets
				// its id and goes to the update list; otherwise the row is created.
				RecordSet io_exists = iotag_detail_rs.find(Filter.equal("iotag_name", rowData.get("iotag_name")).and(Filter.equal("iotag_id", rowData.get("iotag_id"))), 1, 0, "");
				if(io_exists != null && io_exists.any()) {
					rowData.put("id", io_exists.getId());
					updateList.add(rowData);
				}else {
					createList.add(rowData);
				}
				successCount++;
			}catch (Exception e) {
				LOGGER.error("处理IO详情导入数据异常", e);
				LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
				// A blank message becomes 未知错误 and a long one is cut to 1000 characters. The
				// original cells follow the 异常信息 column, so the error sheet mirrors the input row.
				String message = e.getMessage();
				if(StringUtils.isBlank(message)) {
					message = "未知错误";
				}
				if(message.length() > 1000) {
					message = message.substring(0, 1000);
				}
				errorMap.put("异常信息", message);
				errorMap.putAll(excelData);
				errorData.add(errorMap);
				errorCount++;
			}
		}
		// Writes happen only after every row has been processed, as one batch update and one
		// create call.
		if(!updateList.isEmpty())
			iotag_detail_rs.batchUpdate(updateList);
		if(!createList.isEmpty())
			iotag_detail_rs.create(createList);

		// Success and failure counts are reported only when something failed, together with the
		// failed rows.
		if(errorCount > 0) {
			String resMsg = String.format("IO详情共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorCount);
			result.put("msg", resMsg);
			result.put("error_data", errorData);
		}

		return result;
	}

	@SDK.MethodService(description = "单一IO设备Excel导出")
	public void excelExport(RecordSet rs, Filter filter) {
		Meta meta = rs.getMeta();
		meta.setArguments(new HashMap<String, Object>() {
			{
				put("useDisplayForModel", true);
			}
		});
		List<Map<String, Object>> devices = meta.get("iiot_edgesync_iotag_detail").search(filter, Arrays.asList("iotag_id", "iotag_name", "desc", "class_type", "thing_property", "thing_property_id", "is_report", "IsValueChanged",
				"consumer_dead_band", "IsTimer", "cron", "time_period", "IsCustome", "condition_type", "script"), 100000, 0, null);
		if(devices.isEmpty()) {
			return;
		}
		// iotag_id is in display form here too, so its value entry is the id.
		String iotagId = ((Map<String, Object>)devices.get(0).get("iotag_id")).get("value").toString();
		List<Map<String, Object>> deviceId = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.equal("id", iotagId), Arrays.asList("id", "device_name"), 1, 0, null);
		List<Map<String, Object>> result = getIODetailExportData(rs, devices, new HashMap<String, String>(){{
			put(iotagId, deviceId.get(0).get("device_name").toString());
		}});

		Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
		exportDatas.put("IO详情", result);
		Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
			put("IO详情", EdgeProjectConstant.IO_DETAIL_COMMENT_MAP);
		}};
		Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
			put("IO详情", EdgeProjectConstant.IO_DETAIL_VALIDATION_MAP);
		}};
		rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
	}

	@SDK.MethodService(description = "单一IO设备Excel导入")
	public String excelImport(RecordSet rs, String fileId, String iotagId) {
		String result = "";
		if(StringUtils.isBlank(fileId)) {
			throw new ArgumentNullException("fileId不能为空");
		}
		if(StringUtils.isBlank(iotagId)) {
			throw new ArgumentNullException("iotagId不能为空");
		}
		List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Collections.singletonList("name"), 1, 0, "");

		if(Objects.isNull(fileResult) || fileResult.isEmpty()) {
			throw new AppException("未找到文件，ID：" + fileId);
		}
		String fileName = (String) fileResult.get(0).get("name");

		Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);
		List<Map<String, Object>> ioExcelList = fileMap.get("IO详情");
		if(CollectionUtils.isEmpty(ioExcelList)) {
			throw new AppException("导入的IO详情不能为空，请检查导入文件");
		}
		// Together with the reversal inside dealIODetailImportData, this restores sheet order.
		Collections.reverse(ioExcelList);
		List<Map<String, Object>> deviceId = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.equal("id", iotagId), Arrays.asList("id", "device_name", "edge_id"), 1, 0, null);
		List<String> deviceList = new ArrayList<>();
		// Only this device's name is allowed, so rows naming any other device fail.
		deviceList.add(deviceId.get(0).get("device_name").toString());
		Map<String, Object> dealResult = dealIODetailImportData(rs, ioExcelList, deviceList, deviceId.get(0).get("edge_id").toString());
		if(!dealResult.isEmpty()) {
			LinkedHashMap<String, Object> entityErrorMap = new LinkedHashMap<>();
			entityErrorMap.put("IO详情", dealResult.get("error_data"));
			result = dealResult.get("msg").toString();
			// Failures are saved as one error record whose JSON keeps null cells through
			// WriteMapNullValue, so every column still appears.
			rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>(){{
				put("source", "iiot_edgesync_iotag_detail");
				put("import_file_name", fileName);
				put("import_ts", new Date());
				put("error_data", JSON.toJSONString(entityErrorMap, SerializerFeature.WriteMapNullValue));
			}});
		}

		return result;
	}

	@SDK.MethodService(description = "获取导入模板")
	public void downLoadTemplate(RecordSet rs) {
		// One row of empty strings makes the exporter write the header row in this column order.
		// These are the same columns that export produces and import reads.
		Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<String, List<Map<String, Object>>>() {{
			put("IO详情", new ArrayList<Map<String, Object>>(){{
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
		}};
		Map<String, Map<String, String>> commentMaps = new HashMap<String, Map<String, String>>() {{
			put("IO详情", EdgeProjectConstant.IO_DETAIL_COMMENT_MAP);
		}};
		Map<String, Map<String, List<Object>>> validationMaps = new HashMap<String, Map<String, List<Object>>>() {{
			put("IO详情", EdgeProjectConstant.IO_DETAIL_VALIDATION_MAP);
		}};
		rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis() + ".xlsx", exportDatas, commentMaps, validationMaps);
	}

	@SDK.MethodService(description = "获取描述信息")
	public Map getCommentMap(RecordSet rs) {
		// Exposes the header hint map keyed by sheet name, the same map the exports attach.
		return new HashMap<String, Map<String, String>>() {{
			put("IO详情", EdgeProjectConstant.IO_DETAIL_COMMENT_MAP);
		}};
	}

	@SDK.MethodService(description = "获取验证信息")
	public Map getValidationMap(RecordSet rs) {
		// Exposes the per-column validation lists keyed by sheet name, the same map the exports
		// attach.
		return new HashMap<String, Map<String, List<Object>>>() {{
			put("IO详情", EdgeProjectConstant.IO_DETAIL_VALIDATION_MAP);
		}};
	}




}
