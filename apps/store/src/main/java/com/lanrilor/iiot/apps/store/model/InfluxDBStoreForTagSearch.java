/*
 * Builds InfluxQL SELECT statements and runs them one property at a time through the RecordSet
 * calls "query" and "queryGroup", returning the rows keyed by property id. queryBatchLimitByFilter
 * and queryBatchLimitByFilterAndFrequency both delegate to queryBatchLimit. That method pulls the
 * custom_property_id values out of a Filter and builds one statement per id with getSqlFromFilter;
 * a non-blank frequency switches the call to "queryGroup". queryLastBatchLimit instead takes a map
 * from property id to window size and uses getLastSqlFromProperty to fetch the last values in each
 * time window. Both paths fall back to rs.call("getDatabase") when no database is given.
 * Identifiers, string literals and regex literals go through the quote and escape helpers before
 * they are placed into the statement text.
 */
package com.lanrilor.iiot.apps.store.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自研influxDb时序数据库存储操作接口
 */
@Model(name = "iiot_influxdb", parent = "time_series_store", type = Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStoreForTagSearch extends BaseModel<InfluxDBStoreForTagSearch> {
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStoreForTagSearch.class);


    /**
     * 根据tagSearch查询时序性数据
     *
     * @param rs
     * @param filter
     * @param database
     * @param limit
     * @param offset
     * @param measurement
     * @return
     * @throws SQLException
     */
    public Map<String, List<Map<String, Object>>> queryBatchLimitByFilterAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, String frequency) throws SQLException {
        // A non-blank frequency makes queryBatchLimit build a GROUP BY time statement and call
        // "queryGroup".
        return queryBatchLimit(rs, filter, database, retentionPolicy, measurement, propertyStr, limit, offset, frequency);
    }


    /**
     * 根据tagSearch查询时序性数据
     *
     * @param rs
     * @param filter
     * @param database
     * @param limit
     * @param offset
     * @param measurement
     * @return
     * @throws SQLException
     */
    public Map<String, List<Map<String, Object>>> queryBatchLimitByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset) throws SQLException {
        // A null frequency gives plain rows, newest first, with no time windows.
        return queryBatchLimit(rs, filter, database, retentionPolicy, measurement, propertyStr, limit, offset, null);
    }

    /**
     * 根据tagSearch查询时序性数据
     *
     * @param rs
     * @param measurement
     * @param entityId
     * @param propertyId2Frequency
     * @param startTime
     * @param endTime
     * @param limit
     * @param offset
     * @return
     * @throws SQLException
     */
    public Map<String, List<Map<String, Object>>> queryLastBatchLimit(RecordSet rs, String database, String retentionPolicy, String measurement, String entityId, Map<String, String> propertyId2Frequency, Long startTime, Long endTime, int limit, int offset) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = (String) rs.call("getDatabase");
        }
        // Runs one statement per key of the map; an empty map returns an empty result without any
        // query.
        List<String> propertyIds = new ArrayList<>(propertyId2Frequency.keySet());
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (String customPropertyId : propertyIds) {
            // The id is a suffix: entityId "e1" with id "temp" makes the statement match
            // custom_property_id 'e1_temp'.
            String sql = this.getLastSqlFromProperty(database, measurement, entityId, customPropertyId, propertyId2Frequency, startTime, endTime, limit, offset);
            List<Map<String, Object>> valueList = rs.call("query", sql);
            if (valueList == null) {
                continue;
            }
            // Drops rows whose current_value is null, such as windows with no points under the
            // default null fill, and writes the full entityId_propertyId back into each kept row.
            valueList = valueList.stream().filter(bean -> bean.get("current_value") != null).map(bean -> {
                bean.put("custom_property_id", entityId + "_" + customPropertyId);
                return bean;
            }).collect(Collectors.toList());
            Map<String, List<Map<String, Object>>> valueMap = new HashMap<>();
            valueMap.put(customPropertyId, valueList);
            // Keys come from the map's key set, so no entry overwrites another.
            result.putAll(valueMap);
        }
        return result;
    }


    /**
     * 根据tagSearch查询时序性数据
     *
     * @param rs
     * @param filter
     * @param measurement
     * @return
     * @throws SQLException
     */
    private Map<String, List<Map<String, Object>>> queryBatchLimit(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, String frequency) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = (String) rs.call("getDatabase");
        }
        // With no custom_property_id in the filter, the loop does not run and the result is empty.
        List<String> customPropertyList = this.getCustomPropertyFromFilter(filter);
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (String customPropertyId : customPropertyList) {
            String sql = this.getSqlFromFilter(filter, database, retentionPolicy, measurement, customPropertyId, propertyStr, limit, offset, frequency);
            List<Map<String, Object>> valueList = null;
            if (StringUtils.isBlank(frequency)) {
                valueList = rs.call("query", sql);
            } else {
                valueList = rs.call("queryGroup", sql);
            }
            if (valueList == null) {
                continue;
            }
            // The key drops everything up to and including the first underscore: "e1_temp" gives
            // "temp" and "e1_temp_max" gives "temp_max"; an id with no underscore is kept whole,
            // because indexOf returns -1 and -1 + 1 is 0.
            String finalCustomPropertyId = customPropertyId.substring(customPropertyId.indexOf("_") + 1);
            result.put(finalCustomPropertyId, valueList);
        }
        return result;
    }


    /**
     * Wraps the single id in a one-element list, so the list version builds exactly one WHERE
     * clause and one plain statement.
     */
    private String getSqlFromFilter(Filter filter, String database, String retentionPolicy, String measurement, String customPropertyId, String propertyStr, int limit, int offset, String frequency) {
        return getSqlFromFilter(filter, database, retentionPolicy, measurement, Arrays.asList(customPropertyId), propertyStr, limit, offset, frequency);
    }

    private String getSqlFromFilter(Filter filter, String database, String retentionPolicy, String measurement, List<String> customPropertyList, String propertyStr, int limit, int offset, String frequency) {
        // A null filter gives a null statement, which is passed on to the RecordSet call
        // unchanged.
        if (filter == null) {
            return null;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // Makes database.retentionPolicy."measurement"; only the measurement is quoted.
        String finalMeasurement = String.format("%s.%s.%s", database, retentionPolicy, quoteIdentifier(measurement));
        List<StringBuilder> whereSqlList = new ArrayList<>();
        for (String customPropertyId : customPropertyList) {
            // Starting with "1=1" lets every condition below begin with "and" whatever its
            // position.
            StringBuilder whereSql = new StringBuilder("where 1=1 ");
            // Each Filter.FilterOp becomes one "and" condition; other elements of the filter are
            // skipped.
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                // Time is written as an epoch-millisecond literal, e.g. op ">=" with value 1000
                // gives "and time >= 1000ms "; a string value must parse as a long or
                // Long.parseLong throws NumberFormatException.
                if ("time".equals(field)) {
                    if (!isComparisonOp(op)) {
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                    }
                    long timeMs = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
                    whereSql.append(String.format("and time %s %dms ", op, timeMs));
                    continue;
                }
                String quotedField = quoteIdentifier(field);

                // 处理需要特殊转换的情况
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // Strings are single-quoted; null, numbers and booleans are written bare;
                        // any other object is turned into a string and quoted.
                        if (value instanceof String) {
                            // 转义单引号，避免拼接后的语句被篡改
                            whereSql.append(String.format("and %s %s %s ", quotedField, op, quoteString((String) value)));
                        } else if (value == null || value instanceof Number || value instanceof Boolean) {
                            whereSql.append(String.format("and %s %s %s ", quotedField, op, value));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", quotedField, op, quoteString(String.valueOf(value))));
                        }
                        break;
                    case "in":
                        // Whatever list the filter held, the custom_property_id condition is
                        // narrowed to the one id of this loop pass, so each clause selects a
                        // single property.
                        if ("custom_property_id".equals(field)) {
                            whereSql.append(String.format("and %s = %s ", quotedField, quoteString(customPropertyId)));
                        } else {
                            // list 字符串
                            List<String> valueList = (List<String>) value;
                            // Other "in" values must be a List of strings and become an anchored
                            // alternation: ["a", "b.c"] gives /^a$|^b\.c$/.
                            String ps = valueList.stream().map(p -> "^" + escapeRegex(p) + "$").collect(Collectors.joining("|"));
                            whereSql.append(String.format("and %s=~/%s/ ", quotedField, ps));
                        }
                        break;
                    case "like":
                        // Removes "%" and leaves the regex unanchored, so "%pump%" becomes
                        // =~/pump/ and matches anywhere in the value; "_" gets no special meaning.
                        String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("and %s=~/%s/ ", quotedField, escapeRegex(valueStr)));
                        break;
                    default:
                        // Any other operator stops the build with an AppException.
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
            whereSqlList.add(whereSql);
        }
        // LIMIT and OFFSET apply to each subquery on its own, not to the union as a whole.
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        String orderBy = "order by time desc ";

        // propertyStr must be a comma-separated list whose trimmed entries are word characters
        // only; an entry exactly "state" is wrapped in backticks.
        String[] propertyList = propertyStr.split(",");
        for (int i = 0; i < propertyList.length; i++) {
            if (!propertyList[i].trim().matches("\\w+")) {
                throw new AppException(String.format("不支持的字段:%s", propertyList[i]));
            }
            if ("state".equals(propertyList[i])) {
                propertyList[i] = "`state`";
            }
        }
        propertyStr = String.join(",", propertyList);
        // time is always the first selected column.
        propertyStr = "time," + propertyStr;

        if (StringUtils.isNotBlank(frequency)) {
            // The window comes from InfluxDBStore.checkFrequency and is grouped by
            // custom_property_id as well, and fill(previous) carries the last value forward into
            // empty windows.
            String windowStr = String.format("GROUP BY time(%s),%s fill(previous)", InfluxDBStore.checkFrequency(frequency), "custom_property_id");
            // Substring replace, e.g. "time,current_value,qs" becomes "time,last(current_value) as
            // current_value,qs"; the other columns are left as they are.
            propertyStr = propertyStr.replace("current_value", "last(current_value) as current_value");
            // One clause gives a single statement; several clauses are each put in parentheses,
            // joined with "union all" and wrapped in an outer SELECT *.
            if (whereSqlList.size() == 1) {
                return String.format("SELECT %s FROM %s %s %s %s %s ", propertyStr, finalMeasurement, whereSqlList.get(0), windowStr, orderBy, limitStr);
            } else {
                List<String> sqlList = new ArrayList<>();
                for (StringBuilder whereSql : whereSqlList) {
                    String sqlItem = String.format("(SELECT %s FROM %s %s %s %s %s)", propertyStr, finalMeasurement, whereSql, windowStr, orderBy, limitStr);
                    sqlList.add(sqlItem);
                }
                return String.format("SELECT * FROM (%s) ", String.join(" union all ", sqlList));
            }
        } else {
            if (whereSqlList.size() == 1) {
                return String.format("SELECT %s FROM %s %s %s %s", propertyStr, finalMeasurement, whereSqlList.get(0), orderBy, limitStr);
            } else {
                List<String> sqlList = new ArrayList<>();
                for (StringBuilder whereSql : whereSqlList) {
                    String sqlItem = String.format("(SELECT %s FROM %s %s %s %s)", propertyStr, finalMeasurement, whereSql, orderBy, limitStr);
                    sqlList.add(sqlItem);
                }

                if (sqlList.size() > 1) {
                    return String.format("SELECT * FROM (%s) ", String.join(" union all ", sqlList));
                } else {
                    return sqlList.get(0);
                }

            }
        }
    }

    /**
     * Collects ids from every custom_property_id FilterOp, whatever its operator: a String adds
     * one id, a List adds all of its items, and other value types are ignored. Duplicates are
     * kept, so an id can be queried twice and the later result replaces the earlier one.
     */
    private List<String> getCustomPropertyFromFilter(Filter filter) {
        List<String> customPropertyList = new ArrayList<>();
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if ("custom_property_id".equals(field)) {
                    if (value instanceof String) {
                        customPropertyList.add(value.toString());
                    } else if (value instanceof List) {
                        customPropertyList.addAll((List<String>) value);
                    }
                }
            }
        }
        return customPropertyList;
    }

    /**
     * Only these six operators are accepted for time conditions.
     */
    private static boolean isComparisonOp(String op) {
        return "=".equals(op) || "!=".equals(op) || ">".equals(op) || "<".equals(op) || ">=".equals(op) || "<=".equals(op);
    }

    private static String quoteString(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: it's becomes 'it\'s'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String quoteIdentifier(String s) {
        // Same order as quoteString, applied to double quotes for identifiers.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String escapeRegex(Object v) {
        String s = String.valueOf(v);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Every regex metacharacter, and "/" because it ends the regex literal, gets a leading
            // backslash: "a.b" becomes "a\.b".
            if ("\\^$.|?*+()[]{}/".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private List<List<String>> partitionList(List<String> list, int size) {
        List<List<String>> partitionedList = new ArrayList<>();
        // Splits the list into chunks of size items, the last one shorter: size 2 on [a, b, c]
        // gives [[a, b], [c]]. size must be positive. The chunks are subList views backed by the
        // input list.
        for (int i = 0; i < list.size(); i += size) {
            int end = Math.min(i + size, list.size());
            partitionedList.add(list.subList(i, end));
        }
        return partitionedList;
    }

    private String getLastSqlFromProperty(String database, String measurement, String entityId, String customPropertyId, Map<String, String> propertyId2Frequency, Long startTime, Long endTime, int limit, int offset) {
        // The retention policy is always "autogen" on this path.
        String retentionPolicy = "autogen";
        String finalMeasurement = String.format("%s.%s.%s", database, retentionPolicy, quoteIdentifier(measurement));
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        String orderBy = "order by time desc ";
        StringBuilder whereSql = new StringBuilder("where ");
        // Inclusive range in milliseconds, built from the two Long values as given.
        whereSql.append("time >= " + startTime + "ms and time <= " + endTime + "ms ");
        whereSql.append("and custom_property_id = " + quoteString(entityId + "_" + customPropertyId) + " ");
        String frequency = propertyId2Frequency.get(customPropertyId);
        // The window for this property comes from the map and is passed through
        // InfluxDBStore.checkFrequency when present.
        String windowStr = String.format("GROUP BY time(%s)", frequency == null ? null : InfluxDBStore.checkFrequency(frequency));

        // Each time window returns the last value of each column, with ts renamed to
        // generation_time and cloud_ts to cloud_time; rows come newest first.
        return String.format("SELECT last(custom_property_id) as custom_property_id, last(current_value) as current_value" +
                        ",last(ts) as generation_time, last(cloud_ts) as cloud_time" +
                        ", last(qs) as qs,last(qs) as qs FROM %s %s %s %s %s",
                finalMeasurement, whereSql, windowStr, orderBy, limitStr);
    }


}
