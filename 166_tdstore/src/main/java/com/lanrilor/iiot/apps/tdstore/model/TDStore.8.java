package com.lanrilor.iiot.apps.tdstore.model;
import com.lanrilor.iiot.apps.tdstore.common.DateUtil;
import com.lanrilor.iiot.apps.tdstore.common.FilterUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_tdengine", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "Tdengine工业数据库存储操作")
public class TDStore extends Model {

	private final static Logger LOGGER = LoggerFactory.getLogger(TDStore.class);

	/**
	 * Shared by every instance and read into the SQL as the database qualifier. It must be set
	 * before any query runs.
	 */
	static String dbName = null;

	@SDK.MethodService(description = "按时间分组取中位数值")
	public List<Map<String, Object>> middleByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
			Integer interval, Long startTime, Long endTime) throws SQLException {
		List<Map<String, Object>> result = new ArrayList<>();
		long start = startTime;
		// Windows are half-open, [start, start + interval). Example: start 0, interval 10, end 25
		// queries [0,10), [10,20) and [20,30). The last window runs past endTime. An interval of
		// zero or less never advances start, so the loop never ends.
		long end = startTime + interval;
		while (start < endTime) {
			List<Map<String, Object>> curResult = middle(rs, entityIds, customPropertyIds, start, end);
			if (CollectionUtils.isNotEmpty(curResult)) {
				result.addAll(curResult);
			}
			start = end;
			end += interval;
		}
		return result;
	}

	@SDK.MethodService(description = "按时间分组取最后一条值")
	public List<Map<String, Object>> lastByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
			Integer interval, Long startTime, Long endTime) {
		return aggregationByTime(rs, "last", interval, entityIds, customPropertyIds, startTime, endTime);
	}

	@SDK.MethodService(description = "按时间分组取计数值")
	public List<Map<String, Object>> countByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
			Integer interval, Long startTime, Long endTime) {
		return aggregationByTime(rs, "count", interval, entityIds, customPropertyIds, startTime, endTime);
	}

	@SDK.MethodService(description = "按时间分组取极差值")
	public List<Map<String, Object>> spreadByTime(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
		return aggregationByTime(rs, "spread", interval, entityIds, customPropertyIds, startTime, endTime);
	}

	@SDK.MethodService(description = "按时间分组取去重计数值")
	public List<Map<String, Object>> discountByTime(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
		List<Map<String, Object>> result = new ArrayList<>();
		Set<String> measurements = new HashSet<>();
		measurements.add("device_tag_value_string");
		measurements.add("device_tag_value_boolean");
		measurements.add("device_tag_value_int");
		measurements.add("device_tag_value_double");

		StringBuilder sbPid = new StringBuilder();
		//拼接组合entityId和customPropertyId
		for (String entityId : entityIds) {
			for (String customPropertyId : customPropertyIds) {
				sbPid.append("'").append(escapeSqlLiteral(entityId)).append("_")
						.append(escapeSqlLiteral(customPropertyId)).append("',");
			}
		}
		// Each combined id was written with a trailing comma, so the last character is dropped.
		// With no entity ids or no property ids the builder is empty and this call throws
		// StringIndexOutOfBoundsException.
		sbPid.setLength(sbPid.length() - 1);

		for (String measurement : measurements) {
			// The inner query keeps distinct values per id in each window, and the outer count
			// then counts those distinct values. Only samples with qs 'good' or '1' are counted.
			// Here the interval has no unit suffix, unlike aggregationByTime, which appends "s".
			String sql = String.format(
					"select first(time) as time,custom_property_id,count(current_value) as value from"
							+ " (\nselect distinct current_value as `value`,custom_property_id from %s.%s where custom_property_id in(%s)"
							+ " and (qs='good' or qs='1') and time >= %s and time < %s interval(%s)\n) "
							+ "group by custom_property_id",
					dbName, measurement, sbPid, startTime, endTime, interval);

			// An empty or null result for one table skips that table. The other types are still
			// queried.
			List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
			if (CollectionUtils.isEmpty(temps)) {
				continue;
			}
			for (Map<String, Object> temp : temps) {

				String tempStr = (String) temp.get("custom_property_id");
				// Stored ids have the form entityId_customPropertyId. The limit of 2 splits only
				// at the first underscore, so a property id that contains underscores stays whole,
				// e.g. "e1_temp_max" gives "e1" and "temp_max". An entity id that contains an
				// underscore would be split wrongly.
				String[] parts = tempStr.split("_", 2);

				if (parts.length != 2) {
					continue;
				}

				String entityId = parts[0];
				String customPropertyId = parts[1];
				Object value = temp.get("value");
				Object time = temp.get("time");
				Map<String, Object> map = new HashMap<>();
				map.put("time", time);
				map.put("entity_id", entityId);
				map.put("custom_property_id", customPropertyId);
				map.put("value", value);
				result.add(map);
			}
		}
		return result;
	}

	@SDK.MethodService(description = "查询条件滤波的时间段")
	public List<Map<String, Object>> searchTimeList(RecordSet rs, List<String> entityIds, String condition,
			Long startTime, Long endTime) {
		List<Map<String, Object>> result = new ArrayList<>();
		if (StringUtils.isBlank(condition)) {
			return result;
		}
		Filter filter = Filter.parse(condition);
		List<String> propertyIds = FilterUtils.getAllConditionFields(filter);

		List<Map<String, Object>> propertyStateList = new ArrayList<>();
		try {
			//首先查询上一条记录
			List<Map<String, Object>> lastPropertyData = (List<Map<String, Object>>) rs.call("last", entityIds,
					propertyIds, 0L, startTime);
			if (lastPropertyData != null && lastPropertyData.size() > 0) {
				//默认置上一条数据为开始时间的前一毫秒
				for (Map<String, Object> propertyItem : lastPropertyData) {
					// The value in force before the range is pinned one millisecond before
					// startTime. The filter then sees the state at the start of the range even
					// when no new sample falls inside it.
					propertyItem.put("time", startTime - 1);
				}
				propertyStateList.addAll(lastPropertyData);
			}

			List<Map<String, Object>> statePropertyData = (List<Map<String, Object>>) rs.call("state", entityIds,
					propertyIds, startTime, endTime);
			if (statePropertyData != null && statePropertyData.size() > 0) {
				// Normalises every time to epoch milliseconds so it matches the long values set on
				// the carried-over records above. Any other type is left unchanged.
				for (Map<String, Object> propertyItem : statePropertyData) {
					Object time = propertyItem.get("time");
					if (time instanceof Timestamp) {
						propertyItem.put("time", ((Timestamp) time).getTime());
					} else if (time instanceof Date) {
						propertyItem.put("time", ((Date) time).getTime());
					} else if (time instanceof String) {
						Date dateTime = DateUtil.toDate(time.toString());
						propertyItem.put("time", dateTime.getTime());
					}
				}
				propertyStateList.addAll(statePropertyData);
			}
		} catch (Exception e) {
			LOGGER.error("条件滤波异常, 实体id:{}, 条件：{}, 开始时间:{}, 结束时间:{}", entityIds, condition, startTime, endTime);
			return new ArrayList<>();
		}
		// The Polish-notation parser is called only when there is at least one state record.
		if (propertyStateList.size() == 0) {
			return new ArrayList<>();
		}
		List<Map<String, Object>> timeList = (List<Map<String, Object>>) rs.getMeta()
				.get("iiot_poland", new String[0]).call("parsePolandList", condition, propertyStateList, endTime);
		if (timeList.size() > 0) {
			for (Map<String, Object> timeItem : timeList) {
				// 给未结束的时间段增加结束时间
				if (timeItem.get("start_time") != null && timeItem.get("end_time") == null) {
					timeItem.put("end_time", endTime);
				}
			}
		}

		return timeList;
	}

	@SDK.MethodService(description = "查询时间段内的最大值")
	public List<Map<String, Object>> maxByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "max", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的最小值")
	public List<Map<String, Object>> minByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "min", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的求和值")
	public List<Map<String, Object>> sumByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "sum", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的平均值")
	public List<Map<String, Object>> avgByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "avg", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的第一条值")
	public List<Map<String, Object>> firstByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "first", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的最后一条值")
	public List<Map<String, Object>> lastByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "last", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的极差值")
	public List<Map<String, Object>> spreadByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "spread", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的中位数值")
	public List<Map<String, Object>> middleByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		// timeList is used only as a non-empty guard here. The median is taken over the whole
		// startTime to endTime range, not per segment.
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}
		return middle(rs, entityIds, customPropertyIds, startTime, endTime);

	}

	@SDK.MethodService(description = "查询时间段内的计数值")
	public List<Map<String, Object>> countByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}

		String customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);

		return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition);
	}

	@SDK.MethodService(description = "查询时间段内的去重计数值")
	public List<Map<String, Object>> discountByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}

		String customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);

		return aggDisCountByCondition(rs, startTime, endTime, customPropertyIdCondition);
	}

	@SDK.MethodService(description = "查询时间段内的方差值")
	public List<Map<String, Object>> varianceByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "variance", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的标准差值")
	public List<Map<String, Object>> stddevByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		return aggByTimeList(rs, "stddev", entityIds, customPropertyIds, startTime, endTime, timeList);
	}

	@SDK.MethodService(description = "查询时间段内的状态聚合值")
	public List<Map<String, Object>> stateByTimeList(RecordSet rs, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}
		try {
			List<String> conditionList = new ArrayList<>();
			for (String entityId : entityIds) {

				//首先筛选和当前实体id相同的时间段
				List<Map<String, Object>> timeByEntity = timeList.stream()
						.filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
				// Entities with no matching segment add no condition. If no entity matches,
				// conditionList stays empty.
				if (timeByEntity.size() == 0) {
					continue;
				}

				List<String> conditionByEntityId = new ArrayList<>();
				for (String customPropertyId : customPropertyIds) {
					String condition = String.format("custom_property_id='%s_%s'", escapeSqlLiteral(entityId),
							escapeSqlLiteral(customPropertyId));
					conditionByEntityId.add(condition);
				}
				if (timeByEntity.size() > 0) {
					List<String> timeConditionList = new ArrayList<>();
					for (Map<String, Object> timeItem : timeByEntity) {
						Long startTimeByCondition = (Long) timeItem.get("start_time");
						Long endTimeByCondition = (Long) timeItem.get("end_time");
						// Segment bounds are read as Long, so each start_time and end_time must be
						// a Long. An Integer value throws ClassCastException, which is caught and
						// gives an empty result.
						String timeConditionItem = String.format("(time >= %s and time < %s)", startTimeByCondition,
								endTimeByCondition);
						timeConditionList.add(timeConditionItem);
					}
					String timeCondition = String.join(" or ", timeConditionList);
					String pidCondition = String.join(" or ", conditionByEntityId);
					// Example: ids e1_p1 and e1_p2 with segments [0,10) and [20,30) give
					// ((custom_property_id='e1_p1' or custom_property_id='e1_p2') and ((time >= 0
					// and time < 10) or (time >= 20 and time < 30))).
					String conditionByEntity = String.format("((%s) and (%s))", pidCondition, timeCondition);
					conditionList.add(conditionByEntity);
				}
			}
			return aggStateByCondition(rs, startTime, endTime, conditionList);
		} catch (Exception e) {
			LOGGER.error(
					"tdStore 查询stateByTimeList异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(),
					entityIds, customPropertyIds, startTime, endTime, e);
			return new ArrayList<>();
		}
	}

	/**
	 * 按照时间范围聚合
	 */
	private List<Map<String, Object>> aggByTimeList(RecordSet rs, String function, List<String> entityIds,
			List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
		if (timeList == null || timeList.size() == 0) {
			return new ArrayList<>();
		}
		List<Map<String, Object>> result = new ArrayList<>();
		Set<String> measurements = new HashSet<>();
		measurements.add("device_tag_value_int");
		measurements.add("device_tag_value_double");
		// first and last also work on strings and booleans, so those tables are queried only for
		// these two functions. Numeric aggregates read only the int and double tables.
		if ("first".equals(function) || "last".equals(function)) {
			measurements.add("device_tag_value_string");
			measurements.add("device_tag_value_boolean");
		}
		for (String measurement : measurements) {
			String sql = getAggregationSql(dbName, "", measurement, function, "current_value", entityIds,
					customPropertyIds, startTime, endTime, timeList);
			try {
				List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
				installAggregationResult(groupResult, result, startTime);
			} catch (Exception e) {
				LOGGER.error(
						"tdengine服务，查询{}的aggByTimeList异常, sql:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}, 前置的时间范围：{}", function,
						sql, entityIds, customPropertyIds, startTime, endTime, timeList);
				// One failing table discards the results already gathered from the other tables,
				// so the caller never gets a partial result.
				return new ArrayList<>();
			}
		}
		return result;
	}

	/**
	 * 聚合当前方法
	 */
	private List<Map<String, Object>> aggregationByTime(RecordSet rs, String method, Integer interval,
			List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
		try {
			List<Map<String, Object>> result = new ArrayList<>();
			Set<String> measurements = new HashSet<>();
			measurements.add("device_tag_value_int");
			measurements.add("device_tag_value_double");
			StringBuilder sbPid = new StringBuilder();

			//拼接组合entityId和customPropertyId
			for (String entityId : entityIds) {
				for (String customPropertyId : customPropertyIds) {
					sbPid.append("'").append(escapeSqlLiteral(entityId)).append("_")
							.append(escapeSqlLiteral(customPropertyId)).append("',");
				}
			}
			// Drops the trailing comma after the last quoted id. If either id list is empty the
			// builder is empty, the call throws, and the surrounding catch returns an empty list.
			sbPid.setLength(sbPid.length() - 1);

			for (String measurement : measurements) {
				// The interval is taken as seconds ("s" is appended), while the time bounds are
				// compared as raw values.
				String sql = String.format(
						"select first(time) as time,%s(current_value) as `value`,first(custom_property_id) as custom_property_id from %s.%s "
								+ "\nwhere custom_property_id in(%s) and (qs='good' or qs='1') and time >= %s and time < %s interval(%ss)",
						method, dbName, measurement, sbPid, startTime, endTime, interval);

				List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
				if (CollectionUtils.isEmpty(temps)) {
					continue;
				}
				for (Map<String, Object> temp : temps) {
					String tempStr = (String) temp.get("custom_property_id");
					// Splits only at the first underscore, as in discountByTime. Rows whose id has
					// no underscore are skipped instead of failing.
					String[] parts = tempStr.split("_", 2);
					if (parts.length != 2) {
						continue;
					}

					String entityId = parts[0];
					String customPropertyId = parts[1];
					Object value = temp.get("value");
					Object time = temp.get("time");
					Map<String, Object> map = new HashMap<>();
					map.put("time", time);
					map.put("entity_id", entityId);
					map.put("custom_property_id", customPropertyId);
					map.put("value", value);
					result.add(map);
				}
			}
			return result;
		} catch (Exception e) {
			LOGGER.error("tdStore查询 id：:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}", rs.getIds(), entityIds,
					customPropertyIds, startTime, endTime);
			return new ArrayList<>();
		}
	}

	/**
	 * 转义SQL字符串常量中的反斜杠和单引号
	 */
	private static String escapeSqlLiteral(String value) {
		// A null id passes through unchanged. The StringBuilder calls then append the text "null".
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped. In the reverse order the backslash
		// added for a quote would be doubled again. Example: a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
