/*
 * Presents the time-series store configuration as one data row whose fields are stored as
 * key/value entries in iiot_system_configuration. create and updateConfig turn fields into keys,
 * and search rebuilds the row from those keys, the store's cluster nodes and the newest successful
 * archive instances. update tests connectivity, writes the keys, then calls init, which records
 * the default store model on time_series_store and creates the database and value tables when
 * missing. search, reset and checkDish read that recorded model back. Scheduled methods check disk
 * alarms and run the warm and cold expire-archive jobs and their retries, each under its own Redis
 * lock.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.RetryType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.tasks.ColdExpireArchiveRetryTask;
import com.lanrilor.iiot.apps.storemanagement.tasks.ColdExpireArchiveTask;
import com.lanrilor.iiot.apps.storemanagement.tasks.WarmExpireArchiveRetryTask;
import com.lanrilor.iiot.apps.storemanagement.tasks.WarmExpireArchiveTask;
import com.lanrilor.iiot.apps.storemanagement.utils.CommonUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.DateUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.ISourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.InfluxdbSourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.KeyLogUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.SysConfigUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.TDengineSourceUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as data model iiot_store_config. The properties below describe the shape of the row
 * that search returns, not columns of a table of its own.
 */
@SDK.Model(name = "iiot_store_config", type = SDK.Model.ModelType.Data, displayName = "归档存储配置")
public class StoreConfig extends Model {

	private static final Logger LOGGER = LoggerFactory.getLogger(StoreConfig.class);

	/**
	 * Holds a store model type string. create and update write it under default_db_key, and lookup
	 * offers the type of each system time-series database as the choices.
	 */
	static Property default_db = Property.ManyToOne("iiot_db_config")
			.displayName("数据存储")
			.isRequired();
	/**
	 * Declared bounds are 30 to 2000 days with a default of 365. The value is kept under
	 * warm_retention_policy_key.
	 */
	static Property warm_retention_policy = Property.Integer()
			.displayName("温数据（天）")
			.description("工况过期策略")
			.defaultValue(365)
			.minValue(30)
			.maxValue(2000)
			.isRequired();
	/**
	 * Declared bounds are 0 to 3650 days with a default of 0. createDefault and reset both write
	 * 365 for this key.
	 */
	static Property cold_retention_policy = Property.Integer()
			.displayName("冷数据（天）")
			.description("工况过期策略")
			.defaultValue(0)
			.minValue(0)
			.maxValue(3650)
			.isRequired();
	/**
	 * Each element describes one storage node's alarm: id and name of the node plus alarm_type,
	 * alarm_condition, alarm_threshold and alarm_content, as assembled in getSearchResultItem.
	 */
	static Property alarms = Property.List(Map.class)
			.displayName("监控报警配置")
			.description("监控报警策略")
			.isRequired();
	/**
	 * Read-only in practice: getSearchResultItem fills it from the newest successful warm archive
	 * instance, and updateConfig has no case for it, so values sent for it are ignored.
	 */
	static Property warm_last_archive_date = Property.Date()
			.displayName("温数据最新归档日期")
			.description("温数据最新归档日期")
			.isRequired(Bool.False);
	/**
	 * Filled the same way from cold archive instances, and likewise ignored by updateConfig.
	 */
	static Property cold_last_archive_date = Property.Date()
			.displayName("冷数据最新归档日期")
			.description("冷数据最新归档日期")
			.isRequired(Bool.False);

	/**
	 * The three base keys are fixed strings. getSearchResultItem always queries them, with or
	 * without a store type.
	 */
	final static String default_db_key = "store.default";
	final static String warm_retention_policy_key = "store.warm_retention_policy";
	final static String cold_retention_policy_key = "store.cold_retention_policy";
	/**
	 * The first %s is a store model type and the second a node id. getCreateData, updateConfig,
	 * getSearchResultItem and reset must build keys with the same pattern, or reads will not find
	 * what was written.
	 */
	final static String alarm_type_key = "store.%s.%s.alarm_type";
	final static String alarm_condition_key = "store.%s.%s.alarm_condition";
	final static String alarm_threshold_key = "store.%s.%s.alarm_threshold";
	final static String alarm_content_key = "store.%s.%s.alarm_content";

	/**
	 * Returns the same rs it was given, not the created entries. Each incoming field is turned
	 * into configuration entries by getCreateData before a single batch create.
	 */
	@Override
	public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
		// create only handles a single values map. An empty list or a batch of more than one
		// returns rs unchanged and writes nothing.
		if (CollectionUtils.isEmpty(valuesList) || valuesList.size() > 1)
			return rs;

		// Entries are written to the system configuration model, not to this model's own storage.
		RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_system_configuration");
		Map<String, Object> values = valuesList.get(0);
		List<Map<String, Object>> createList = new ArrayList<>();

		// The values live as system configuration entries. This search goes through the overridden
		// search below, so currentList holds at most one row built from those entries.
		List<Map<String, Object>> currentList = rs.search(null, Collections.singletonList("*"), 1, 0, "");
		if (CollectionUtils.isNotEmpty(currentList)) {
			Map<String, Object> currentValues = currentList.get(0);
			// search reports a stored "time_series_store" as an empty string. With that
			// placeholder stored, a later call passing default_db "time_series_store" compares ""
			// with "time_series_store" and returns early at the mismatch check.
			String curDefaultDb = MapUtils.getString(currentValues, "default_db");
			// With no stored default_db yet, every incoming field is turned into configuration
			// entries.
			if(!Objects.isNull(curDefaultDb)) {
				// 数据存储类型与当前不一致时不做处理
				String defaultDb = MapUtils.getString(values, "default_db");
				// When the stored database type differs from the incoming one, nothing is written.
				// create never overwrites an existing key.
				if(!curDefaultDb.equals(defaultDb)) {
					return rs;
				}else {
					// 只补充当前配置中缺少的项
					for (Map.Entry<String, Object> valuesEntry : values.entrySet()) {
						// Only fields missing from the current row are added, so repeating create
						// does not duplicate entries.
						if (!currentValues.containsKey(valuesEntry.getKey())) {
							// Dispatched by name to getCreateData with the field name and value.
							// Fields getCreateData does not know come back as an empty list and
							// add nothing.
							List<Map<String, Object>> newItem = (List<Map<String, Object>>) rs.call("getCreateData", valuesEntry.getKey(), valuesEntry.getValue());
							if (CollectionUtils.isNotEmpty(newItem)) {
								createList.addAll(newItem);
							}
						}
					}
				}
			}else {
				// default_db is absent from the current row, so every incoming field is converted,
				// even ones the row already shows.
				for (Map.Entry<String, Object> valuesEntry : values.entrySet()) {
					List<Map<String, Object>> newItem = (List<Map<String, Object>>) rs.call("getCreateData", valuesEntry.getKey(), valuesEntry.getValue());
					if (CollectionUtils.isNotEmpty(newItem)) {
						createList.addAll(newItem);
					}
				}
			}
		} else {
			// Reached when search yields no row at all. The whole values map is converted.
			for (Map.Entry<String, Object> valuesEntry : values.entrySet()) {
				List<Map<String, Object>> newItem = (List<Map<String, Object>>) rs.call("getCreateData", valuesEntry.getKey(), valuesEntry.getValue());
				if (CollectionUtils.isNotEmpty(newItem)) {
					createList.addAll(newItem);
				}
			}
		}

		// Entries are collected first and then created in one call. If nothing new was found,
		// nothing is written.
		if (CollectionUtils.isNotEmpty(createList)) sysConfigRs.create(createList);

		// Callers get the same rs back whether entries were written, skipped or rejected by the
		// type check.
		return rs;
	}

	/**
	 * Maps one store_config field to system configuration rows in category iiot_store_management
	 * at level "20". Any other field, such as alarm_retention_policy from createDefault, yields an
	 * empty list and is skipped.
	 */
	public List<Map<String, Object>> getCreateData(RecordSet rs, String key, Object value) {
		// Each case builds rows with the same category, level and description pattern. Only the
		// key and value differ, so they line up with what getSearchResultItem queries.
		switch (key) {
			case "default_db":
				Map<String, Object> ddMap = new HashMap<String, Object>() {{
					put("category", "iiot_store_management");
					put("level", "20");
					put("key", default_db_key);
					// The value is stored as given, so an Integer from createDefault and a String
					// from a form are both passed through unchanged.
					put("value", value);
					put("description", "时序数据存储的默认数据库配置，如需修改，请移步到系统运维-存储管理页面修改");
				}};
				return new ArrayList<Map<String, Object>>() {{
					add(ddMap);
				}};
			case "warm_retention_policy":
				Map<String, Object> wrpMap = new HashMap<String, Object>() {{
					put("category", "iiot_store_management");
					put("level", "20");
					put("key", warm_retention_policy_key);
					put("value", value);
					put("description", "时序数据存储的温数据保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
				}};
				return new ArrayList<Map<String, Object>>() {{
					add(wrpMap);
				}};
			case "cold_retention_policy":
				Map<String, Object> crpMap = new HashMap<String, Object>() {{
					put("category", "iiot_store_management");
					put("level", "20");
					put("key", cold_retention_policy_key);
					put("value", value);
					put("description", "时序数据存储的冷数据保留天数配置，如需修改，请移步到系统运维-存储管理页面修改");
				}};
				return new ArrayList<Map<String, Object>>() {{
					add(crpMap);
				}};
			case "alarms":
				List<Map<String, Object>> alarms = new ArrayList<>();
				// value must be a list of maps. Each alarm yields four rows whose keys are built
				// from its type and id, e.g. type t and id 1 give "store.t.1.alarm_type".
				for (Map<String, Object> alarm : ((List<Map<String, Object>>) value)) {
					// Here the type part of each key comes from the alarm's own type field,
					// whereas updateConfig and getSearchResultItem use the default_db store type.
					String alarmType = MapUtils.getString(alarm, "type");
					// A missing id is formatted as the text "null", so type t with no id gives
					// "store.t.null.alarm_type".
					String nodeId = MapUtils.getString(alarm, "id");
					alarms.add(new HashMap<String, Object>() {{
						put("category", "iiot_store_management");
						put("level", "20");
						put("key", String.format(alarm_type_key, alarmType, nodeId));
						put("value", MapUtils.getString(alarm, "alarm_type"));
						put("description", "时序数据存储的告警策略配置，如需修改，请移步到系统运维-存储管理页面修改");
					}});
					alarms.add(new HashMap<String, Object>() {{
						put("category", "iiot_store_management");
						put("level", "20");
						put("key", String.format(alarm_condition_key, alarmType, nodeId));
						put("value", MapUtils.getString(alarm, "alarm_condition"));
						put("description", "时序数据存储的告警条件配置，如需修改，请移步到系统运维-存储管理页面修改");
					}});
					alarms.add(new HashMap<String, Object>() {{
						put("category", "iiot_store_management");
						put("level", "20");
						put("key", String.format(alarm_threshold_key, alarmType, nodeId));
						// The threshold goes through getString here, so 50.0 is stored as "50.0",
						// while updateConfig stores it through getDoubleValue.
						put("value", MapUtils.getString(alarm, "alarm_threshold"));
						put("description", "时序数据存储的告警阈值（G）配置，如需修改，请移步到系统运维-存储管理页面修改");
					}});
					alarms.add(new HashMap<String, Object>() {{
						put("category", "iiot_store_management");
						put("level", "20");
						put("key", String.format(alarm_content_key, alarmType, nodeId));
						put("value", MapUtils.getString(alarm, "alarm_content"));
						put("description", "时序数据存储的告警内容配置，如需修改，请移步到系统运维-存储管理页面修改");
					}});
				}
				return alarms;
		}
		// Fields with no case, including the archive-date fields, produce no configuration rows.
		return new ArrayList<>();
	}

	/**
	 * Filter, properties, limit, offset and order are ignored. The result is always zero or one
	 * row, built for the current default store model.
	 */
	@Override
	public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
		List<Map<String, Object>> results = new ArrayList<>();
		// The store model type comes from time_series_store, which init sets. Until init has run,
		// the row is built for whatever that model reports.
		String storeModelType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
		Map<String, Object> result = (Map<String, Object>) rs.call("getSearchResultItem", storeModelType);
		// An empty map is not added, so callers see an empty list rather than a row with no
		// fields.
		if (MapUtils.isNotEmpty(result)) results.add(result);
		return results;
	}

	/**
	 * Lets a caller read the configuration for a chosen store type instead of the recorded
	 * default.
	 */
	@SDK.MethodService(name = "searchByStoreModelType", description = "根据数据存储类型获取配置信息")
	public List<Map<String, Object>> searchByStoreModelType(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
		List<Map<String, Object>> results = new ArrayList<>();
		// A null filter gives an empty list.
		if (Objects.isNull(filter)) return new ArrayList<>();
		// The type is read from the filter parameter storeModelType. A null parameter leads to the
		// base keys only, because getSearchResultItem reads nodes only for a non-blank type.
		String storeModelType = (String) filter.getParameter("storeModelType");
		Map<String, Object> result = (Map<String, Object>) rs.call("getSearchResultItem", storeModelType);
		if (MapUtils.isNotEmpty(result)) results.add(result);
		return results;
	}

	/**
	 * Builds the single config row from key/value entries. With a blank type no nodes are read, so
	 * only the three base keys are queried.
	 */
	public Map<String, Object> getSearchResultItem(RecordSet rs, String storeModelType) {
		RecordSet configRs = CommonUtils.getRecordSetByModelName(rs, "iiot_system_configuration");
		// The list is copied into an ArrayList because the per-node alarm keys are appended to it
		// below.
		List<String> properties = new ArrayList<>(Arrays.asList(default_db_key, warm_retention_policy_key, cold_retention_policy_key));
		List<Map<String, Object>> nodeList = new ArrayList<>();
		if (StringUtils.isNotBlank(storeModelType)) {
			// 获取节点数据
			List<String> alarmProperties = new ArrayList<>();
			// Each node map must carry id, and name is used when building the alarm entries. For
			// example, two nodes add eight alarm keys, for eleven in total.
			nodeList = (List<Map<String, Object>>) rs.call("getSeriesStoreNodeList", storeModelType);
			for (Map<String, Object> node : nodeList) {
				String nodeId = MapUtils.getString(node, "id");
				alarmProperties.add(String.format(alarm_type_key, storeModelType, nodeId));
				alarmProperties.add(String.format(alarm_condition_key, storeModelType, nodeId));
				alarmProperties.add(String.format(alarm_threshold_key, storeModelType, nodeId));
				alarmProperties.add(String.format(alarm_content_key, storeModelType, nodeId));
			}
			if (CollectionUtils.isNotEmpty(alarmProperties)) {
				properties.addAll(alarmProperties);
			}
		}
		// The key list is the three base keys plus four per node. With the limit of 100, 3 + 4 ×
		// 24 = 99 keys fit.
		List<Map<String, Object>> configs = configRs.search(Filter.in("key", properties), Arrays.asList("key", "value"), 100, 0, "");
		Map<String, Object> alarmItem = new HashMap<>();
		Map<String, Object> result = new HashMap<>();
		// Each returned entry is sorted by its key. Anything that does not match a base key or the
		// store/alarm pattern is dropped.
		for (Map<String, Object> config : configs) {
			String key = MapUtils.getString(config, "key");
			if (key.equals(default_db_key)) {
				// time_series_store作为特殊值，返回空
				String db = MapUtils.getString(config, "value");
				// "time_series_store" marks that no concrete database is chosen. It is reported as
				// an empty string.
				if ("time_series_store".equals(db)) {
					db = "";
				}
				result.put("default_db", db);
			} else if (key.equals(warm_retention_policy_key)) result.put("warm_retention_policy", config.get("value"));
			else if (key.equals(cold_retention_policy_key)) result.put("cold_retention_policy", config.get("value"));
			else if (key.startsWith("store") && key.contains("alarm")) {
				alarmItem.put(key, config.get("value"));
			}
		}
		// 添加告警配置
		List<Map<String, Object>> alarms = new ArrayList<>();
		// An entry is built for every node even when none of its keys are stored. Such a node gets
		// null text fields and a threshold of 0.0. Stored keys for nodes not in the list are not
		// returned.
		for (Map<String, Object> node : nodeList) {
			String nodeId = MapUtils.getString(node, "id");
			String nodeName = MapUtils.getString(node, "name");
			Map<String, Object> alarm = new HashMap<>();
			alarm.put("id", nodeId);
			alarm.put("name", nodeName);
			String alarmTypeKey = String.format(alarm_type_key, storeModelType, nodeId);
			alarm.put("alarm_type", MapUtils.getString(alarmItem, alarmTypeKey));
			String alarmConditionKey = String.format(alarm_condition_key, storeModelType, nodeId);
			alarm.put("alarm_condition", MapUtils.getString(alarmItem, alarmConditionKey));
			String alarmThresholdKey = String.format(alarm_threshold_key, storeModelType, nodeId);
			// getDoubleValue gives 0.0 when the threshold is missing or not numeric.
			alarm.put("alarm_threshold", MapUtils.getDoubleValue(alarmItem, alarmThresholdKey));
			String alarmContentKey = String.format(alarm_content_key, storeModelType, nodeId);
			alarm.put("alarm_content", MapUtils.getString(alarmItem, alarmContentKey));
			alarms.add(alarm);
		}
		// With no nodes, the alarms field is left out of the row altogether rather than set to an
		// empty list.
		if (CollectionUtils.isNotEmpty(alarms))
			result.put("alarms", alarms);

		// 最新归档日期
		RecordSet warmInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_warm_expire_archive_instance");
		// Takes the newest successful instance that archived at least one record, sorted by
		// execute_date descending with limit 1. An empty string is returned when there is none.
		List<Map<String, Object>> warmInstanceList = warmInstanceRs.search(Filter.AND(
						Filter.equal("store_type", DataSourceType.ofL2(storeModelType).getV()),
						Filter.equal("status", ExpireArchiveInstanceStatus.SUCCEED.getV()),
						Filter.greater("data_archive_cnt", 0)
				), Collections.singletonList("*"), 1, 0, "execute_date desc");
		// execute_date is returned as text. It stays an empty string when no instance matches, so
		// the field is always present in the row.
		if (CollectionUtils.isNotEmpty(warmInstanceList)) {
			result.put("warm_last_archive_date", MapUtils.getString(warmInstanceList.get(0), "execute_date"));
		}else {
			result.put("warm_last_archive_date", "");
		}
		// Cold dates follow the same filter and ordering as the warm ones, against the cold
		// instance model.
		RecordSet coldInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_cold_expire_archive_instance");
		List<Map<String, Object>> coldInstanceList = coldInstanceRs.search(Filter.AND(
				Filter.equal("store_type", DataSourceType.ofL2(storeModelType).getV()),
				Filter.equal("status", ExpireArchiveInstanceStatus.SUCCEED.getV()),
				Filter.greater("data_archive_cnt", 0)
		), Collections.singletonList("*"), 1, 0, "execute_date desc");
		// When no cold instance has archived anything yet, the field is an empty string.
		if (CollectionUtils.isNotEmpty(coldInstanceList)) {
			result.put("cold_last_archive_date", MapUtils.getString(coldInstanceList.get(0), "execute_date"));
		}else {
			result.put("cold_last_archive_date", "");
		}

		return result;
	}

	/**
	 * Connectivity is checked before any write, so a failed check throws and leaves the
	 * configuration untouched. updateConfig runs before init, so init reads the new default_db.
	 */
	@Override
	public RecordSet update(RecordSet rs, Map<String, Object> values) {
		// default_db in the values is the store model type used both for the connectivity check
		// and, through updateConfig, for the alarm keys.
		String storeModelType = MapUtils.getString(values, "default_db");
		// 验证连通性
		RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
		// Only a database config marked as system database and of the same type is tested, and
		// only the first match is used.
		List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(
				Filter.equal("type", storeModelType),
				Filter.equal("is_sys_db", true)
		), Collections.singletonList("*"), 1, 0, "");
		// Thrown before anything is written, so an unknown type leaves the stored keys as they
		// were.
		if (CollectionUtils.isEmpty(dbConfigList)) throw new AppException("找不到数据库配置");
		Map<String, Object> dbConfig = dbConfigList.get(0);
		String testResult = (String) dbConfigRs.call("testConnection", dbConfig);
		// Success is recognised only by this exact result message. Any other text is reported back
		// in the exception.
		if (!"连通性测试通过".equals(testResult))
			throw new AppException(String.format("数据库%s连接失败，请前往数据库管理查看数据库配置是否正确，并确认数据库能成功连接：%s", storeModelType, testResult));
		rs.call("updateConfig", values);
		// init can still throw AppException after the keys have been written, so a failure here
		// reaches the caller with the new configuration already stored.
		rs.call("init");
		return rs;
	}

	/**
	 * storeModelType is read up front because every alarm key is built from it, whatever order the
	 * entries come in.
	 */
	public void updateConfig(RecordSet rs, Map<String, Object> values) {
		// 更新系统配置
		String storeModelType = MapUtils.getString(values, "default_db");
		// Writes go through setValue per key, one call for each field and four for each alarm.
		RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
		// Entries are handled in map order. The alarm keys do not depend on that order, because
		// storeModelType was read beforehand.
		for (Map.Entry<String, Object> valuesEntry : values.entrySet()) {
			String key = valuesEntry.getKey();
			switch (key) {
				case "default_db":
					configRs.call("setValue", default_db_key, valuesEntry.getValue());
					break;
				case "warm_retention_policy":
					configRs.call("setValue", warm_retention_policy_key, valuesEntry.getValue());
					break;
				case "cold_retention_policy":
					configRs.call("setValue", cold_retention_policy_key, valuesEntry.getValue());
					break;
				// If default_db is missing from values, storeModelType is null and alarm keys are
				// written as "store.null.<id>...".
				case "alarms":
					List<Map<String, Object>> alarms = (List<Map<String, Object>>) valuesEntry.getValue();
					for (Map<String, Object> alarm : alarms) {
						// The node id comes from each alarm's id field, matching the pattern
						// getSearchResultItem reads per node.
						String alarmTypeKey = String.format(alarm_type_key, storeModelType, MapUtils.getString(alarm, "id"));
						configRs.call("setValue", alarmTypeKey, MapUtils.getString(alarm, "alarm_type"));
						String alarmConditionKey = String.format(alarm_condition_key, storeModelType, MapUtils.getString(alarm, "id"));
						configRs.call("setValue", alarmConditionKey, MapUtils.getString(alarm, "alarm_condition"));
						String alarmThresholdKey = String.format(alarm_threshold_key, storeModelType, MapUtils.getString(alarm, "id"));
						// The threshold is stored as a double. A missing or non-numeric value
						// stores 0.0.
						configRs.call("setValue", alarmThresholdKey, MapUtils.getDoubleValue(alarm, "alarm_threshold"));
						String alarmContentKey = String.format(alarm_content_key, storeModelType, MapUtils.getString(alarm, "id"));
						configRs.call("setValue", alarmContentKey, MapUtils.getString(alarm, "alarm_content"));
					}
					break;
			}
		}
	}

	/**
	 * The value of each option is the database type, which is the string stored as default_db.
	 */
	@Override
	public List<Map<String, Object>> lookup(RecordSet rs, Filter filter, String field, String keyword, Integer limit, Integer offset, String order) {
		// Offers only system time-series databases, up to 1000, as label/value options.
		List<Map<String, Object>> valuesList = rs.getMeta().get("iiot_db_config").search(Filter.equal("is_sys_db", true).and(Filter.equal("is_time_series_db", true)), Arrays.asList("name", "type"), 1000, 0, "");
		return valuesList.stream().map(p -> new HashMap<String, Object>() {{
			put("label", p.get("name"));
			put("value", p.get("type"));
		}}).collect(Collectors.toList());
	}

	/**
	 * Returns silently when there is no row, or when default_db is blank or the placeholder. Any
	 * failure is logged and rethrown as AppException naming the store model.
	 */
	public void init(RecordSet rs) {
		// Declared outside the try so the catch block can name the store model in its log and
		// exception. It is still null if the failure happens before default_db is read.
		String storeModel = null;
		try {
			// This goes through the overridden search, so the row reflects the stored default_db
			// key.
			List<Map<String, Object>> valuesList = rs.search(null, null, 1, 0, "");
			if (CollectionUtils.isEmpty(valuesList))
				return;

			storeModel = MapUtils.getString(valuesList.get(0), "default_db");
			if (StringUtils.isBlank(storeModel) || "time_series_store".equals(storeModel))
				return;

			// 读取系统数据库配置
			List<Map<String, Object>> dbValuesList = rs.getMeta().get("iiot_db_config").search(Filter.AND(Filter.equal("type", storeModel), Filter.equal("is_sys_db", true)), Collections.singletonList("*"), 1, 0, "");
			// A missing system database config is only logged. init returns without throwing, and
			// time_series_store keeps its previous default.
			if (CollectionUtils.isEmpty(dbValuesList)) {
				LOGGER.error("找不到存储类型【{}】相关系统数据库配置", storeModel);
				return;
			}

			// 存储默认数据库类型
			rs.getMeta().get("time_series_store").call("setDefault_store_model", storeModel);

			// 读取数据库连接信息
			String url = MapUtils.getString(dbValuesList.get(0), "url");
			String database = MapUtils.getString(dbValuesList.get(0), "database");
			String username = MapUtils.getString(dbValuesList.get(0), "username");
			String password = MapUtils.getString(dbValuesList.get(0), "password");

			// 初始化当前存储
			rs.getMeta().get(storeModel).call("init", dbValuesList.get(0));
			// 初始化数据库及表
			if (!(boolean) rs.getMeta().get(storeModel).call("existsDB", database))
				rs.getMeta().get(storeModel).call("createDB", database);
			// Each of the four value tables, for string, boolean, int and double, is created only
			// if missing. All share the same columns and a custom_property_id tag, and differ only
			// in the type of current_value.
			if (!(boolean) rs.getMeta().get(storeModel).call("existsTable", database, "device_tag_value_string"))
				rs.getMeta().get(storeModel).call("createTable", database, "device_tag_value_string", " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BINARY(40960)) TAGS (custom_property_id BINARY(128))");
			if (!(boolean) rs.getMeta().get(storeModel).call("existsTable", database, "device_tag_value_boolean"))
				rs.getMeta().get(storeModel).call("createTable", database, "device_tag_value_boolean", " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BOOL) TAGS (custom_property_id BINARY(128))");
			if (!(boolean) rs.getMeta().get(storeModel).call("existsTable", database, "device_tag_value_int"))
				rs.getMeta().get(storeModel).call("createTable", database, "device_tag_value_int", " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value BIGINT) TAGS (custom_property_id BINARY(128))");
			if (!(boolean) rs.getMeta().get(storeModel).call("existsTable", database, "device_tag_value_double"))
				rs.getMeta().get(storeModel).call("createTable", database, "device_tag_value_double", " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value DOUBLE) TAGS (custom_property_id BINARY(128))");

			// 非单机部署时发布存储类型变更消息
			if(!"SINGLE".equals(StoreConstant.DEPLOYMENT)) {
				RecordSet redis = rs.getMeta().get("redis_utils");
				String message = String.format("update|%s", storeModel);
				redis.call("publish", "iiot:queue:data:store_model", message);
			}
		} catch (Exception e) {
			LOGGER.error("初始化时序数据库【{}】失败，详情：{}", storeModel, e.getMessage(), e);
			throw new AppException("初始化时序数据库【" + storeModel + "】失败");
		}
	}

	/**
	 * 创建默认配置
	 */
	public void createDefault(RecordSet rs) {
		// Goes through create, so only entries missing from the current configuration are added.
		rs.create(new HashMap<String, Object>() {{
			// The placeholder value means no concrete database. init and checkDish return early
			// while it is stored.
			put("default_db", "time_series_store");
			put("warm_retention_policy", 365);
			put("cold_retention_policy", 365);
			put("alarm_retention_policy", 180);
			// Three alarms, for node ids 1, 2 and 3, all of type DataSourceType.TDENGINE. Each
			// uses condition ">", a threshold of 50.0 and content with the #host# and #store#
			// markers that checkAlarm replaces.
			put("alarms", new ArrayList<Map<String, Object>>() {{
				add(new HashMap<String, Object>() {{
					put("type", DataSourceType.TDENGINE.getL2());
					put("id", "1");
					put("alarm_type", "disk");
					put("alarm_condition", ">");
					put("alarm_threshold", 50.0);
					put("alarm_content", "节点【#host#】磁盘占用达到预警值【#store#G】");
				}});
				add(new HashMap<String, Object>() {{
					put("type", DataSourceType.TDENGINE.getL2());
					put("id", "2");
					put("alarm_type", "disk");
					put("alarm_condition", ">");
					put("alarm_threshold", 50.0);
					put("alarm_content", "节点【#host#】磁盘占用达到预警值【#store#G】");
				}});
				add(new HashMap<String, Object>() {{
					put("type", DataSourceType.TDENGINE.getL2());
					put("id", "3");
					put("alarm_type", "disk");
					put("alarm_condition", ">");
					put("alarm_threshold", 50.0);
					put("alarm_content", "节点【#host#】磁盘占用达到预警值【#store#G】");
				}});
			}});
		}});
	}

	/**
	 * 恢复默认存储
	 */
	public void reset(RecordSet rs) {
		// 默认存储
		RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_system_configuration");
		// Each find takes at most one entry for the key, and the update then applies to whatever
		// was found.
		RecordSet config = sysConfigRs.find(Filter.equal("key", default_db_key), 1, 0, "");
		config.update(new HashMap<String, Object>() {{
			put("value", "time_series_store");
		}});
		RecordSet warm = sysConfigRs.find(Filter.equal("key", warm_retention_policy_key), 1, 0, "");
		warm.update(new HashMap<String, Object>() {{
			put("value", 365);
		}});
		RecordSet cold = sysConfigRs.find(Filter.equal("key", cold_retention_policy_key), 1, 0, "");
		cold.update(new HashMap<String, Object>() {{
			put("value", 365);
		}});

		// The node list comes from the store model currently recorded as default, not from the
		// reset value.
		String storeModelType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
		// Alarm keys are reset only for nodes of the currently recorded store model. Keys of other
		// store types keep their values.
		List<Map<String, Object>> nodeList = (List<Map<String, Object>>) rs.call("getSeriesStoreNodeList", storeModelType);
		for (Map<String, Object> node : nodeList) {
			String nodeId = MapUtils.getString(node, "id");
			String alarmTypeKey = String.format(alarm_type_key, storeModelType, nodeId);
			RecordSet alarm_type = sysConfigRs.find(Filter.equal("key", alarmTypeKey), 1, 0, "");
			alarm_type.update(new HashMap<String, Object>() {{
				put("value", "disk");
			}});
			String alarmConditionKey = String.format(alarm_condition_key, storeModelType, nodeId);
			RecordSet alarm_condition = sysConfigRs.find(Filter.equal("key", alarmConditionKey), 1, 0, "");
			alarm_condition.update(new HashMap<String, Object>() {{
				put("value", ">");
			}});
			String alarmThresholdKey = String.format(alarm_threshold_key, storeModelType, nodeId);
			RecordSet alarm_threshold = sysConfigRs.find(Filter.equal("key", alarmThresholdKey), 1, 0, "");
			alarm_threshold.update(new HashMap<String, Object>() {{
				put("value", 50.0);
			}});
			String alarmContentKey = String.format(alarm_content_key, storeModelType, nodeId);
			RecordSet alarm_content = sysConfigRs.find(Filter.equal("key", alarmContentKey), 1, 0, "");
			// The reset content differs from createDefault's text, which has brackets around
			// #store#G. Both contain the #host# and #store# markers that checkAlarm replaces.
			alarm_content.update(new HashMap<String, Object>() {{
				put("value", "节点【#host#】磁盘占用达到预警值#store#G");
			}});
		}
	}

	/**
	 * 磁盘预警检查
	 */
	public void checkDish(RecordSet rs) {
		// Runs only when exactly one configuration row exists, and only for a concrete store
		// model.
		List<Map<String, Object>> valuesList = rs.search(new Filter(), Arrays.asList("default_db"), 1000, 0, "");
		if (CollectionUtils.isEmpty(valuesList) || valuesList.size() > 1)
			return;
		String storeModelName = MapUtils.getString(valuesList.get(0), "default_db");
		if (StringUtils.isBlank(storeModelName) || "time_series_store".equals(storeModelName))
			return;
		// The alarm list is the one getSearchResultItem built from the node list, so ids here are
		// node ids.
		List<Map<String, Object>> alarms = (List<Map<String, Object>>) MapUtils.getObject(valuesList.get(0), "alarms");
		Map<String, Map<String, Object>> alarmMap = new HashMap<>();
		// 磁盘警报
		for (Map<String, Object> alarm : alarms) {
			// Indexed by node id so each node below can find its own threshold, condition and
			// content.
			alarmMap.put(MapUtils.getString(alarm, "id"), alarm);
		}
		// Nodes come from the model recorded on time_series_store, while the disk size is asked of
		// the model named by the stored default_db.
		String storeModelType = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
		List<Map<String, Object>> nodeList = (List<Map<String, Object>>) rs.call("getSeriesStoreNodeList", storeModelType);
		for (Map<String, Object> node : nodeList) {
			String name = MapUtils.getString(node, "name");
			String nodeId = MapUtils.getString(node, "id");
			Filter filter = Filter.equal("cluster_node_id", nodeId);
			// getDiskSize must return a Double. It is unboxed here.
			double diskSize = (Double) rs.getMeta().get(storeModelName).call("getDiskSize", filter);
			// getMap gives null for a node id with no alarm. The getters then yield 0.0 and null,
			// and a null condition makes checkAlarm return at once.
			Map<String, Object> alarm = MapUtils.getMap(alarmMap, nodeId);
			double threshold = MapUtils.getDoubleValue(alarm, "alarm_threshold");
			String content = MapUtils.getString(alarm, "alarm_content");
			String condition = MapUtils.getString(alarm, "alarm_condition");
			checkAlarm(rs, name, diskSize, threshold, content, condition);
		}
	}

	/**
	 * A null condition returns at once. An unknown condition raises no alarm.
	 */
	private void checkAlarm(RecordSet rs, String name, double diskSize, double threshold, String content, String condition) {
		// Stays false for an unknown condition. In that case nothing is recorded, but the data
		// access is still closed at the end.
		boolean isNeedAlarm = false;
		if (condition == null) return;
		switch (condition) {
			case ">":
				// Comparisons are made in the same unit as the threshold, which is stored in G.
				// For example, 52.5 against 50.0 with ">" raises an alarm, while 50.0 does not.
				isNeedAlarm = diskSize > threshold;
				break;
			case ">=":
				isNeedAlarm = diskSize >= threshold;
				break;
			case "<":
				isNeedAlarm = diskSize < threshold;
				break;
			case "<=":
				isNeedAlarm = diskSize <= threshold;
				break;
			default:
				break;
		}
		if (isNeedAlarm) {
			//发送告警
			content = content.replace("#host#", name);
			// The disk size is formatted to four decimals, e.g. 52.5 becomes "52.5000".
			content = content.replace("#store#", String.format("%.4f", diskSize));
			String finalContent = content;
			// For example, condition ">" with threshold 50.0 gives "磁盘空间>50.0G".
			String conditionStr = String.format("磁盘空间%s%sG", condition, threshold);
			HashMap<String, Object> map = new HashMap<String, Object>() {{
				// The alarm time is the moment of the check, formatted to seconds, not the time of
				// the disk reading.
				put("time", DateUtils.formatDateSeconds(new Date()));
				put("condition", conditionStr);
				put("content", finalContent);
			}};
			RecordSet storeAlarmHistoryRs = rs.getMeta().get("iiot_store_alarm_history");
			// The alarm is first stored as history, then passed as a one-element list to notice.
			storeAlarmHistoryRs.create(map);
			storeAlarmHistoryRs.call("notice", Arrays.asList(map));
		}
		// Closes the business data access for this meta after every check that reaches this point.
		ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
	}

	@SDK.MethodService(name = "getStringMaxLength", description = "获取字符串类型字段的最大长度")
	public int getStringMaxLength(RecordSet rs) {
		// Reads through the overridden search, so the answer follows the stored default_db.
		List<Map<String, Object>> valuesList = rs.search(null, Collections.singletonList("default_db"), 1, 0, "");
		if (CollectionUtils.isEmpty(valuesList))
			return Integer.MAX_VALUE;

		String storeModel = MapUtils.getString(valuesList.get(0), "default_db");
		if (StringUtils.isBlank(storeModel) || "time_series_store".equals(storeModel))
			return Integer.MAX_VALUE;

		// Matches the BINARY(40960) current_value column created in init for TDengine.
		if (DataSourceType.TDENGINE.getL2().equals(storeModel)) return 40960;
		else return Integer.MAX_VALUE;
	}

	/**
	 * 获取存储的节点列表
	 */
	@SDK.MethodService(name = "getSeriesStoreNodeList", description = "获取时序存储的节点信息")
	public List<Map<String, Object>> getSeriesStoreNodeList(RecordSet rs, String storeModelType) {
		// Returned unchanged for any store type other than DataSourceType.TDENGINE or
		// DataSourceType.INFLUXDB.
		List<Map<String, Object>> nodeList = new ArrayList<>();
		// storeModelType must be non-null. Only TDengine and InfluxDB have nodes, and any other
		// type gets an empty list. A missing system database config throws.
		if (storeModelType.equals(DataSourceType.TDENGINE.getL2())) {
			RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
			List<Map<String, Object>> dbList = dbConfigRs.search(Filter.AND(
					Filter.equal("is_sys_db", true),
					Filter.equal("type", DataSourceType.TDENGINE.getL2())
			), Collections.singletonList("*"), 1, 0, "");
			if (Objects.isNull(dbList) || dbList.isEmpty())
				throw new AppException(String.format("系统没有设置默认数据库【%s】", storeModelType));
			Map<String, Object> db = dbList.get(0);
			// Node maps come from the cluster of the first system TDengine database config.
			// Callers expect id and name in each map.
			ISourceUtils sourceUtils = new TDengineSourceUtils();
			return sourceUtils.getClusterNodeList(db);
		} else if (storeModelType.equals(DataSourceType.INFLUXDB.getL2())) {
			RecordSet dbConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_db_config");
			List<Map<String, Object>> dbList = dbConfigRs.search(Filter.AND(
					Filter.equal("is_sys_db", true),
					Filter.equal("type", DataSourceType.INFLUXDB.getL2())
			), Collections.singletonList("*"), 1, 0, "");
			if (Objects.isNull(dbList) || dbList.isEmpty())
				throw new AppException(String.format("系统没有设置默认数据库【%s】", storeModelType));
			Map<String, Object> db = dbList.get(0);
			// Same lookup as the TDengine branch, using the InfluxDB source utilities.
			ISourceUtils sourceUtils = new InfluxdbSourceUtils();
			return sourceUtils.getClusterNodeList(db);
		}
		return nodeList;
	}

	/**
	 * Daily warm archive job. The steps are: enable flag, Redis lock, time of day, store config,
	 * then at most one new instance per store type and date. Every early return after the lock
	 * still passes through the finally block.
	 */
	@SDK.MethodService(name = "checkWarmExpireArchive", description = "温数据过期归档任务")
	public void checkWarmExpireArchive(RecordSet rs) {
		// Task outcomes, including the disabled case, are written both to the local logger and
		// through KeyLogUtils to this log model.
		RecordSet logLokiRs = CommonUtils.getRecordSetByModelName(rs, "iiot_log_loki");
		
		////////////////////////////////////////////////////////////////////////
		// 判断是否开启任务，避免无效执行 /////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		try {
			// A missing key defaults to enabled. Any value other than "true" (ignoring case)
			// disables the task.
			boolean isEnable = Boolean.parseBoolean(SysConfigUtils.getByKeyOrDefault("expire_archive.enable", "true"));
			if(!isEnable) {
				String message = "温数据过期归档任务已禁用";
				LOGGER.info(message);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
		}catch (Exception e) {
			String message = String.format("温数据过期归档任务解析配置参数【%s】发生异常", "expire_archive.enable");
			LOGGER.error(message, e);
			KeyLogUtils.error(logLokiRs, message);
			return;
		}
		RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
		// The lock holder is logged by this service replica's name.
		String kValue = String.format("%s-%s", StoreConstant.CURRENT_SERVICE_NAME, StoreConstant.CURRENT_REPLICA_NAME);
		try {
			////////////////////////////////////////////////////////////////////////
			// 获取分布式锁，避免集群任务重复执行 ///////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			boolean isLock = (boolean)redisRs.call("tryGetLockV2", "iiot:store_management:warm_expire_archive_lock", StoreConstant.RedisKey.EXPIRE_ARCHIVE_LOCK_TTL);
			if(!isLock) {
				return;
			}
			////////////////////////////////////////////////////////////////////////
			// 已获取分布式锁，开始任务 //////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			LOGGER.info("温数据过期归档任务分布式锁由【{}】获得", kValue);
			
			////////////////////////////////////////////////////////////////////////
			// 时间要大于配置时间 ////////////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			LocalDateTime executeTime = null;
			String strExecuteTime = null;
			try {
				// The time must parse with StoreConstant.SECOND_DTF. The default "00:10:00" is
				// used when the key is absent, and a bad value stops the run with a logged error.
				strExecuteTime = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.warm_execute_time", "00:10:00");
				// Today's date combined with the configured time. The task proceeds only on calls
				// made after that moment.
				executeTime = LocalDateTime.now().with(LocalTime.parse(strExecuteTime, StoreConstant.SECOND_DTF));
			}catch (Exception e) {
				String message = String.format("温数据过期归档任务解析每日执行时间配置参数【%s】发生异常", "expire_archive_instance.warm_execute_time");
				LOGGER.error(message, e);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
			
			// For example, with 00:10:00 configured, a call at 00:05 returns here and a call at
			// 00:15 proceeds. Later calls the same day are stopped by the per-date instance check
			// below.
			LocalDateTime now = LocalDateTime.now();
			if(!now.isAfter(executeTime)) {
				return;
			}
			
			////////////////////////////////////////////////////////////////////////
			// 读取存储管理配置 /////////////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			RecordSet storeConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_store_config");
			// Goes through this model's overridden search, so the row reflects the stored
			// default_db and the current default store model.
			List<Map<String, Object>> storeConfigList = storeConfigRs.search(Filter.EMPTY_FILTER, 
					Collections.singletonList("*"), 1, 0, "");
			if(CollectionUtils.isEmpty(storeConfigList)) {
				String message = "温数据过期归档任务查询【存储管理】没有找到存储配置信息";
				LOGGER.error(message);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
			
			////////////////////////////////////////////////////////////////////////
			// 判断当天是否已经存储过，避免重复插入冗余数据 ///////////////////////////
			////////////////////////////////////////////////////////////////////////
			Map<String, Object> storeConfig = storeConfigList.get(0);
			// The stored default_db decides the store type. Only the two types listed below are
			// archived, and any other is logged as unsupported.
			DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(storeConfig, "default_db"));
			if(dsType.equals(DataSourceType.TDENGINE) || dsType.equals(DataSourceType.INFLUXDB)) {
				RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_warm_expire_archive_instance");
				// One instance per store type per date. An existing record for today, in any
				// status, skips the run.
				List<Map<String, Object>> wInstanceList = wInstanceRs.search(Filter.AND(
						Filter.equal("store_type", dsType.getV()),
						Filter.equal("execute_date", now.format(StoreConstant.DATE_DTF))
					), Collections.singletonList("*"), 1, 0, "");
				if(CollectionUtils.isEmpty(wInstanceList)) {
					LOGGER.info("1、温数据过期归档任务执行【{}】当天任务", now.format(StoreConstant.DATE_DTF));
					// run() is called directly, so the lock is held while it runs.
					new WarmExpireArchiveTask(storeConfig).run();
				}
			}else {
				// Reported through both the logger and KeyLogUtils, with the store type's L2 name
				// in the message.
				String message = String.format("系统不支持存储类型【%s】温数据过期归档", dsType.getL2());
				LOGGER.error(message);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
		}finally {
			// 此处一定要释放锁
			redisRs.call("releaseLock", "iiot:store_management:warm_expire_archive_lock");
		}
	}
	
	@SDK.MethodService(name = "checkWarmExpireArchiveRetry", description = "温数据过期归档重试任务")
	public void checkWarmExpireArchiveRetry(RecordSet rs) {
		// Captured before any checks and used below as the retry's start_time, so it may be
		// earlier than the moment the retry actually begins.
		LocalDateTime execStartTime = LocalDateTime.now();
		
		////////////////////////////////////////////////////////////////////////
		// 判断是否开启任务，避免无效执行 /////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		RecordSet logLokiRs = CommonUtils.getRecordSetByModelName(rs, "iiot_log_loki");
		try {
			boolean isEnable = Boolean.parseBoolean(SysConfigUtils.getByKeyOrDefault("expire_archive.enable", "true"));
			if(!isEnable) {
				String message = "温数据过期归档重试任务已禁用";
				LOGGER.info(message);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
		}catch (Exception e) {
			String message = String.format("温数据过期归档重试任务解析配置参数【%s】发生异常", "expire_archive.enable");
			LOGGER.error(message, e);
			KeyLogUtils.error(logLokiRs, message);
			return;
		}
		
		RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
		String kValue = String.format("%s-%s", StoreConstant.CURRENT_SERVICE_NAME, StoreConstant.CURRENT_REPLICA_NAME);
		try {
			////////////////////////////////////////////////////////////////////////
			// 获取分布式锁，避免集群任务重复执行 ///////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			boolean isLock = (boolean)redisRs.call("tryGetLockV2", "iiot:store_management:warm_expire_archive_retry_lock", StoreConstant.RedisKey.EXPIRE_ARCHIVE_LOCK_TTL);
			if(!isLock) {
				return;
			}
			
			////////////////////////////////////////////////////////////////////////
			// 已获取分布式锁，开始任务 //////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			LOGGER.info("温数据过期归档重试任务分布式锁由【{}】获得", kValue);
			
			////////////////////////////////////////////////////////////////////////
			// 处理执行超时实例，以失败状态处理 //////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			int timeout = Integer.parseInt("1440");
			try {
				String strTimeout = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.timeout", "1440");
				timeout = Integer.parseInt(strTimeout);
			}catch (Exception e) {
				String message = String.format("查询实例执行超时时间【%s】发生异常, 详情：%s", "expire_archive_instance.timeout", e.getMessage());
				LOGGER.error(message, e);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
			LOGGER.info("1、温数据过期归档重试任务处理执行超时实例...");
			
			RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_warm_expire_archive_instance");
			// Finds instances still pending, running or retrying that started at or before now
			// minus the timeout. For example, with 1440 at 10:00 it finds those started by 10:00
			// the previous day. Up to 10000 are handled per run.
			List<Map<String, Object>> wInstanceTimeOutList = wInstanceRs.search(Filter.AND(
					Filter.OR(
							Filter.equal("status", ExpireArchiveInstanceStatus.PENDING.getV()),
							Filter.equal("status", ExpireArchiveInstanceStatus.RUNNING.getV()),
							Filter.equal("status", ExpireArchiveInstanceStatus.RETRYING.getV())
					),
					Filter.lessOrEqual("execute_start_time", LocalDateTime.now().minusMinutes(timeout).format(StoreConstant.DATE_SECOND_DTF))
			), Collections.singletonList("*"), 10000, 0, "");
			if(CollectionUtils.isNotEmpty(wInstanceTimeOutList)) {
				int finalTimeout = timeout;
				// 将上述超时实例设置为失败，记录失败原因，并记录系统日志
				for(Map<String, Object> wInstanceTimeOut : wInstanceTimeOutList) {
					// 更新实例状态
					String wInstanceTimeOutId = MapUtils.getString(wInstanceTimeOut, "id");
					// Each timed-out instance is marked FAILED with an end time and a description
					// giving the timeout. This makes it a candidate for the retry step further
					// down in the same run.
					wInstanceRs.browse(wInstanceTimeOutId).update(new HashMap<String, Object>() {
						{
							put("status", ExpireArchiveInstanceStatus.FAILED.getV());
							put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
							put("description", String.format("任务实例执行时间超出最大预设阈值【%s】分钟，强制失败", finalTimeout));
						}
					});
					
					String executeDateStr = MapUtils.getString(wInstanceTimeOut, "execute_date");
					LOGGER.info("温数据过期归档重试任务处理执行超时实例【{}-{}】成功", wInstanceTimeOutId, executeDateStr);
				}
			}
			
			////////////////////////////////////////////////////////////////////////
			// 执行失败的任务实例，进行重试 ////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			LOGGER.info("2、温数据过期归档重试任务查询【失败】状态实例信息...");
			// Only one failed instance is retried per run, the one with the fewest automatic retries,
			// so an instance left failed at the limit does not hold back the others.
			List<Map<String, Object>> wInstanceList = wInstanceRs.search(Filter.equal("status", ExpireArchiveInstanceStatus.FAILED.getV())
					, Collections.singletonList("*"), 1, 0, "auto_retry_cnt");
			
			if(CollectionUtils.isEmpty(wInstanceList)) {
				LOGGER.info("温数据过期归档重试任务没有查找到【失败】状态实例");
				return;
			}
			
			// 重试一次
			Map<String, Object> wInstance = wInstanceList.get(0);
			String wInstanceId = MapUtils.getString(wInstance, "id");
			LOGGER.info("3、温数据过期归档重试任务执行实例【{}】重试...", wInstanceId);
			
						
			// 获取最大重试次数
			int autoRetryCnt = MapUtils.getIntValue(wInstance, "auto_retry_cnt");
			int maxAutoRetryCnt = Integer.parseInt("3");
			try {
				String strMaxRetryNum = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.max_auto_retry_num", "3");
				maxAutoRetryCnt = Integer.parseInt(strMaxRetryNum);
			}catch (Exception e) {
				String message = String.format("查询实例最大重试次数【%s】发生异常, 详情：%s", "expire_archive_instance.max_auto_retry_num", e.getMessage());
				LOGGER.error(message, e);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
			
			// 执行重试
			ExpireArchiveInstanceStatus wStatus = ExpireArchiveInstanceStatus.of(MapUtils.getIntValue(wInstance, "status"));
			// Retries while the count is below the maximum, e.g. with a max of 3 the retries
			// happen at counts 0, 1 and 2.
			if(wStatus.equals(ExpireArchiveInstanceStatus.FAILED) && autoRetryCnt < maxAutoRetryCnt) {
				// 更新最新开始执行时间，执行记录
				wInstanceRs.browse(wInstanceId).update(new HashMap<String, Object>() {
					{
						put("start_time", execStartTime.format(StoreConstant.DATE_SECOND_DTF));
						put("end_time", null);
						put("status", ExpireArchiveInstanceStatus.RETRYING.getV());
						put("description", "实例重试执行中...");
					}
				});
				// 记录重试次数
				wInstanceRs.browse(wInstanceId).update(new HashMap<String, Object>() {
					{
						// The count is based on the value read before this update. For example, 1
						// becomes 2.
						put("auto_retry_cnt", autoRetryCnt + 1);
					}
				});
				// 执行重试任务
				new WarmExpireArchiveRetryTask(wInstance, RetryType.AUTO_RETRY).run();
			}
		}finally {
			// 此处一定要释放锁
			redisRs.call("releaseLock", "iiot:store_management:warm_expire_archive_retry_lock");
		}
	}
	
	/**
	 * Daily cold archive job with the same steps as the warm job, using cold-specific keys, lock,
	 * instance model and task.
	 */
	@SDK.MethodService(name = "checkColdExpireArchive", description = "冷数据过期归档任务")
	public void checkColdExpireArchive(RecordSet rs) {
		RecordSet logLokiRs = CommonUtils.getRecordSetByModelName(rs, "iiot_log_loki");
		
		////////////////////////////////////////////////////////////////////////
		// 判断是否开启任务，避免无效执行 /////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		try {
			boolean isEnable = Boolean.parseBoolean(SysConfigUtils.getByKeyOrDefault("expire_archive.enable", "true"));
			if(!isEnable) {
				String message = "冷数据过期归档任务已禁用";
				LOGGER.info(message);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
		}catch (Exception e) {
			String message = String.format("冷数据过期归档任务解析配置【%s】发生异常", "expire_archive.enable");
			LOGGER.error(message, e);
			KeyLogUtils.error(logLokiRs, message);
			return;
		}
		RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
		String kValue = String.format("%s-%s", StoreConstant.CURRENT_SERVICE_NAME, StoreConstant.CURRENT_REPLICA_NAME);
		try {
			////////////////////////////////////////////////////////////////////////
			// 获取分布式锁，避免集群任务重复执行 ///////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			boolean isLock = (boolean)redisRs.call("tryGetLockV2", "iiot:store_management:cold_expire_archive_lock", StoreConstant.RedisKey.EXPIRE_ARCHIVE_LOCK_TTL);
			if(!isLock) {
				return;
			}
			////////////////////////////////////////////////////////////////////////
			// 已获取分布式锁，开始任务 //////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			
			LOGGER.info("冷数据过期归档任务分布式锁由【{}】获得", kValue);
			
			////////////////////////////////////////////////////////////////////////
			// 时间要大于配置时间 ////////////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			LocalDateTime executeTime = null;
			String strExecuteTime = null;
			try {
				strExecuteTime = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.cold_execute_time", "00:10:00");
				// The cold job has its own execution-time key, so it can be scheduled apart from
				// the warm job. It uses the same default of 00:10:00.
				executeTime = LocalDateTime.now().with(LocalTime.parse(strExecuteTime, StoreConstant.SECOND_DTF));
			}catch (Exception e) {
				String message = String.format("冷数据过期归档任务解析每天执行时间配置参数【%s】发生异常", "expire_archive_instance.cold_execute_time");
				LOGGER.error(message, e);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
			
			LocalDateTime now = LocalDateTime.now();
			if(!now.isAfter(executeTime)) {
				return;
			}
			
			////////////////////////////////////////////////////////////////////////
			// 读取存储管理配置 /////////////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			RecordSet storeConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_store_config");
			List<Map<String, Object>> storeConfigList = storeConfigRs.search(Filter.EMPTY_FILTER, 
					Collections.singletonList("*"), 1, 0, "");
			if(CollectionUtils.isEmpty(storeConfigList)) {
				String message = "冷数据过期归档任务查询【存储管理】没有找到存储配置信息";
				LOGGER.error(message);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
			
			////////////////////////////////////////////////////////////////////////
			// 判断当天是否已经存储过，避免重复插入冗余数据 ///////////////////////////
			////////////////////////////////////////////////////////////////////////
			Map<String, Object> storeConfig = storeConfigList.get(0);
			// The same store config row as the warm job. Types other than DataSourceType.TDENGINE
			// and DataSourceType.INFLUXDB are logged and skipped.
			DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(storeConfig, "default_db"));
			if(dsType.equals(DataSourceType.TDENGINE) || dsType.equals(DataSourceType.INFLUXDB)) {
				RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_cold_expire_archive_instance");
				// Same rule as the warm task: one instance per store type per date, and an
				// existing record for today skips the run.
				List<Map<String, Object>> cInstanceList = cInstanceRs.search(Filter.AND(
						Filter.equal("store_type", dsType.getV()),
						Filter.equal("execute_date", now.format(StoreConstant.DATE_DTF))
					), Collections.singletonList("*"), 1, 0, "");
				if(CollectionUtils.isEmpty(cInstanceList)) {
					LOGGER.info("1、冷数据过期归档任务执行【{}】当天任务", now.format(StoreConstant.DATE_DTF));
					// Runs synchronously while the cold lock is held.
					new ColdExpireArchiveTask(storeConfig).run();
				}
			}else {
				String message = String.format("系统不支持存储类型【%s】冷数据过期归档", dsType.getL2());
				LOGGER.error(message);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
		}finally {
			// 此处一定要释放锁
			redisRs.call("releaseLock", "iiot:store_management:cold_expire_archive_lock");
		}
	}
	
	/**
	 * Cold counterpart of the warm retry job. It forces timed-out cold instances to FAILED and
	 * then retries at most one failed cold instance.
	 */
	@SDK.MethodService(name = "checkColdExpireArchiveRetry", description = "冷数据过期归档重试任务")
	public void checkColdExpireArchiveRetry(RecordSet rs) {
		// Taken at entry and later written as start_time of the retried instance.
		LocalDateTime execStartTime = LocalDateTime.now();
		
		////////////////////////////////////////////////////////////////////////
		// 判断是否开启任务，避免无效执行 /////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		RecordSet logLokiRs = CommonUtils.getRecordSetByModelName(rs, "iiot_log_loki");
		try {
			boolean isEnable = Boolean.parseBoolean(SysConfigUtils.getByKeyOrDefault("expire_archive.enable", "true"));
			if(!isEnable) {
				String message = "冷数据过期归档重试任务已禁用";
				LOGGER.info(message);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
		}catch (Exception e) {
			String message = String.format("冷数据过期归档重试任务解析配置参数【%s】发生异常", "expire_archive.enable");
			LOGGER.error(message, e);
			KeyLogUtils.error(logLokiRs, message);
			return;
		}
		
		RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
		String kValue = String.format("%s-%s", StoreConstant.CURRENT_SERVICE_NAME, StoreConstant.CURRENT_REPLICA_NAME);
		try {
			////////////////////////////////////////////////////////////////////////
			// 获取分布式锁，避免集群任务重复执行 ///////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			boolean isLock = (boolean)redisRs.call("tryGetLockV2", "iiot:store_management:cold_expire_archive_retry_lock", StoreConstant.RedisKey.EXPIRE_ARCHIVE_LOCK_TTL);
			if(!isLock) {
				return;
			}
			
			////////////////////////////////////////////////////////////////////////
			// 已获取分布式锁，开始任务 //////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			LOGGER.info("冷数据过期归档重试任务分布式锁由【{}】获得", kValue);
			
			////////////////////////////////////////////////////////////////////////
			// 处理执行超时实例，以失败状态处理 //////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			int timeout = Integer.parseInt("1440");
			try {
				String strTimeout = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.timeout", "1440");
				timeout = Integer.parseInt(strTimeout);
			}catch (Exception e) {
				String message = String.format("查询实例执行超时时间【%s】发生异常, 详情：%s", "expire_archive_instance.timeout", e.getMessage());
				LOGGER.error(message, e);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
			LOGGER.info("1、冷数据过期归档重试任务处理执行超时实例...");
			
			RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_cold_expire_archive_instance");
			// Same timeout handling as the warm retry task, applied to cold instances.
			List<Map<String, Object>> cInstanceTimeOutList = cInstanceRs.search(Filter.AND(
					Filter.OR(
							Filter.equal("status", ExpireArchiveInstanceStatus.PENDING.getV()),
							Filter.equal("status", ExpireArchiveInstanceStatus.RUNNING.getV()),
							Filter.equal("status", ExpireArchiveInstanceStatus.RETRYING.getV())
					),
					Filter.lessOrEqual("execute_start_time", LocalDateTime.now().minusMinutes(timeout).format(StoreConstant.DATE_SECOND_DTF))
			), Collections.singletonList("*"), 10000, 0, "");
			if(CollectionUtils.isNotEmpty(cInstanceTimeOutList)) {
				int finalTimeout = timeout;
				for(Map<String, Object> cInstanceTimeOut : cInstanceTimeOutList) {
					// 更新实例状态
					String cInstanceTimeOutId = MapUtils.getString(cInstanceTimeOut, "id");
					// Timed-out cold instances become FAILED in this run and may be picked for
					// retry below.
					cInstanceRs.browse(cInstanceTimeOutId).update(new HashMap<String, Object>() {
						{
							put("status", ExpireArchiveInstanceStatus.FAILED.getV());
							put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
							put("description", String.format("任务实例执行时间超出最大预设阈值【%s】分钟，强制失败", finalTimeout));
						}
					});
					
					String executeDateStr = MapUtils.getString(cInstanceTimeOut, "execute_date");
					LOGGER.info("冷数据过期归档重试任务处理执行超时实例【{}-{}】成功", cInstanceTimeOutId, executeDateStr);
				}
			}
			
			////////////////////////////////////////////////////////////////////////
			// 执行失败的任务实例，进行重试 ////////////////////////////////////////////
			////////////////////////////////////////////////////////////////////////
			LOGGER.info("2、冷数据过期归档重试任务查询【失败】状态实例信息...");
			// Only one failed cold instance is retried per run, the one with the fewest automatic
			// retries, so an instance left failed at the limit does not hold back the others.
			List<Map<String, Object>> cInstanceList = cInstanceRs.search(Filter.equal("status", ExpireArchiveInstanceStatus.FAILED.getV())
					, Collections.singletonList("*"), 1, 0, "auto_retry_cnt");
			
			if(CollectionUtils.isEmpty(cInstanceList)) {
				LOGGER.info("冷数据过期归档重试任务没有查找到【失败】状态实例");
				return;
			}
			
			// 重试一次
			Map<String, Object> cInstance = cInstanceList.get(0);
			String cInstanceId = MapUtils.getString(cInstance, "id");
			LOGGER.info("3、冷数据过期归档重试任务执行实例【{}】重试...", cInstanceId);
			
						
			// 获取最大重试次数
			int autoRetryCnt = MapUtils.getIntValue(cInstance, "auto_retry_cnt");
			// The maximum retry key and its default of 3 are shared with the warm retry job.
			int maxAutoRetryCnt = Integer.parseInt("3");
			try {
				String strMaxRetryNum = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.max_auto_retry_num", "3");
				maxAutoRetryCnt = Integer.parseInt(strMaxRetryNum);
			}catch (Exception e) {
				String message = String.format("查询实例最大重试次数【%s】发生异常, 详情：%s", "expire_archive_instance.max_auto_retry_num", e.getMessage());
				LOGGER.error(message, e);
				KeyLogUtils.error(logLokiRs, message);
				return;
			}
			
			// 执行重试
			ExpireArchiveInstanceStatus cStatus = ExpireArchiveInstanceStatus.of(MapUtils.getIntValue(cInstance, "status"));
			// Retries while auto_retry_cnt is below the configured maximum, which defaults to 3.
			if(cStatus.equals(ExpireArchiveInstanceStatus.FAILED) && autoRetryCnt < maxAutoRetryCnt) {
				// 更新最新开始执行时间，执行记录
				cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {
					{
						put("start_time", execStartTime.format(StoreConstant.DATE_SECOND_DTF));
						put("end_time", null);
						put("status", ExpireArchiveInstanceStatus.RETRYING.getV());
						put("description", "实例重试执行中...");
					}
				});
				// 记录重试次数
				cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {
					{
						put("auto_retry_cnt", autoRetryCnt + 1);
					}
				});
				// 执行重试任务
				new ColdExpireArchiveRetryTask(cInstance, RetryType.AUTO_RETRY).run();
			}
		}finally {
			// 此处一定要释放锁
			redisRs.call("releaseLock", "iiot:store_management:cold_expire_archive_retry_lock");
		}
	}
}
