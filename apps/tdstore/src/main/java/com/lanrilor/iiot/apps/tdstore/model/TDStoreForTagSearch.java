/*
 * Builds and runs TDengine-style SQL for time-series rows of custom properties and returns them
 * grouped by property id. The filter-based path collects custom_property_id values from a Filter,
 * splits them into batches of 100, and builds one SQL statement per batch. That statement has a
 * sub-select per id, joined with union all, and each sub-select carries every filter condition.
 * The last-value path builds per-property windowed last() queries over a time range from an
 * id-to-frequency map. Both paths send the SQL through rs.call("query", ...) and group the
 * returned rows by the id after its first underscore.
 */
package com.lanrilor.iiot.apps.tdstore.model;

import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_tdengine", parent = "iiot_tdengine", type = SDK.Model.ModelType.Data, displayName = "Tdengine工业数据库存储操作")
public class TDStoreForTagSearch extends Model {
    private static final Logger logger = LoggerFactory.getLogger(TDStoreForTagSearch.class);
    /**
     * Used with matches(), so the whole name must be letters, digits or underscores: "temp_1"
     * passes, while "a.b" or "x y" are rejected.
     */
    private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("\\w+");
    /**
     * Used only to check operators on the time field; other fields are checked by the switch in
     * getSqlFromFilter.
     */
    private static final List<String> COMPARE_OPS = Arrays.asList(">", "<", "<=", ">=", "=", "!=");

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
     * not doubled again; for example a'b becomes a\'b.
     */
    private String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Every identifier spliced into SQL passes through here: field names, selected columns and the
     * measurement. A null or non-matching name aborts the whole query with an AppException.
     */
    private String checkField(String field) {
        if (field == null || !FIELD_NAME_PATTERN.matcher(field).matches()) {
            throw new AppException(String.format("不支持的字段:%s", field));
        }
        return field;
    }

    /**
     * Same as queryBatchLimitByFilter, but a non-blank frequency switches the query to windowed
     * aggregation with INTERVAL.
     */
    public Map<String, List<Map<String, Object>>> queryBatchLimitByFilterAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, String frequency) throws SQLException {
        return queryBatchLimit(rs, filter, database,retentionPolicy, measurement,propertyStr, limit,offset,frequency);
    }

    /**
     * Passes a null frequency, so rows come back raw, newest first, without windowing.
     */
    public Map<String, List<Map<String, Object>>> queryBatchLimitByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset) throws SQLException {
        return queryBatchLimit(rs, filter, database,retentionPolicy, measurement,propertyStr, limit,offset,null);
    }

    /**
     * Each key of propertyId2Frequency is queried with its own window size over [startTime,
     * endTime]. Rows are keyed by property id with the entityId prefix stripped.
     */
    public Map<String, List<Map<String, Object>>> queryLastBatchLimit(RecordSet rs, String database,String retentionPolicy,String measurement, String entityId, Map<String,String> propertyId2Frequency, Long startTime, Long endTime, int limit, int offset) throws SQLException {
        if(StringUtils.isBlank(database)){
            database = (String) rs.call("getDatabase");
        }
        List<String> propertyIds = new ArrayList<>(propertyId2Frequency.keySet());
        // Batches of 100 ids keep each union all statement bounded; 250 ids give three queries of
        // 100, 100 and 50.
        List<List<String>> customPropertyPartList = partitionList(propertyIds, 100);
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for(List<String> partPropertyList: customPropertyPartList){
            String sql = getLastSqlFromProperty(database, measurement, entityId, partPropertyList,  propertyId2Frequency,startTime, endTime,limit, offset);
            List<Map<String, Object>> valueList = (List<Map<String, Object>>)rs.call("query",sql);
            // A batch that returns null adds nothing and the remaining batches still run.
            if(valueList == null){
                continue;
            }
            Map<String, List<Map<String, Object>>> valueMap = valueList.stream().collect(Collectors.groupingBy(map->{
                String customPropertyId = (String) map.get(TDStoreConstant.CUSTOM_PROPERTY_ID);
                // The key keeps the text after the first underscore, so "e1_p7" becomes "p7". With
                // no underscore, indexOf gives -1, so the whole id is kept.
                customPropertyId = customPropertyId.substring(customPropertyId.indexOf("_") + 1);
                return customPropertyId;
            }));
            // Keys from a later batch replace equal keys from earlier batches.
            result.putAll(valueMap);
        }
        return result;
    }

    /**
     * With a null filter, or a filter without custom_property_id values, no batches are built, no
     * query runs and an empty map is returned.
     */
    private Map<String, List<Map<String, Object>>> queryBatchLimit(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, String frequency) throws SQLException {
        if(StringUtils.isBlank(database)){
            database = (String) rs.call("getDatabase");
        }
        // The ids come from the filter itself, so the filter must name custom_property_id for any
        // data to be read.
        List<String> customPropertyList = getCustomPropertyFromFilter(filter);
        List<List<String>> customPropertyPartList = partitionList(customPropertyList, 100);
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for(List<String> partList: customPropertyPartList){
            String sql = getSqlFromFilter(filter, database, measurement,partList, propertyStr, limit,offset,frequency);
            List<Map<String, Object>> valueList = (List<Map<String, Object>>)rs.call("query",sql);
            if(valueList == null){
                continue;
            }
            Map<String, List<Map<String, Object>>> valueMap = valueList.stream().collect(Collectors.groupingBy(map->{
                String customPropertyId = (String) map.get(TDStoreConstant.CUSTOM_PROPERTY_ID);
                customPropertyId = customPropertyId.substring(customPropertyId.indexOf("_") + 1);
                return customPropertyId;
            }));
            result.putAll(valueMap);
        }
        return result;
    }

    /**
     * Builds one where clause per id in customPropertyList and turns each into a sub-select. The
     * custom_property_id "in" condition is narrowed to that single id, so LIMIT and OFFSET apply
     * per property, not to the whole batch.
     */
    private String getSqlFromFilter(Filter filter,String database, String measurement, List<String> customPropertyList,  String propertyStr, int limit, int offset,String frequency){
        if(filter==null){
            return null;
        }
        List<StringBuilder> whereSqlList = new ArrayList<>();
        for(String customPropertyId: customPropertyList){
            StringBuilder whereSql = new StringBuilder("where 1=1 ");
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                // The time field skips the name check but is limited to the compare operators.
                // Numbers stay unquoted and other values become escaped string literals.
                if("time".equals(field)){
                    if (!COMPARE_OPS.contains(op)) {
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                    }
                    Object timeValue = value instanceof Number ? value : "'" + escapeLiteral(String.valueOf(value)) + "'";
                    whereSql.append(String.format("and time %s %s ",op,timeValue));
                    continue;
                }
                field = checkField(field);
                switch (op) {
                    case ">":
                    case "<":
                    case "<=":
                    case ">=":
                    case "=":
                    case "!=": {
                        // Numbers and booleans are written bare so the comparison stays typed;
                        // anything else is quoted and escaped.
                        if(value instanceof Number || value instanceof Boolean){
                            whereSql.append(String.format("and %s %s %s ",field, op,value));
                        }
                        else{
                            whereSql.append(String.format("and %s %s '%s' ",field, op,escapeLiteral(String.valueOf(value))));
                        }

                        break;
                    }
                    case "in": {
                        // Each per-id clause compares with its own id, so the filter's full id
                        // list is not repeated in every sub-select.
                        if (TDStoreConstant.CUSTOM_PROPERTY_ID.equals(field)) {
                            whereSql.append(String.format("and %s = '%s' ",field, escapeLiteral(customPropertyId)));
                        }
                        else{
                            // Any other "in" value is assumed to be a List, and each element is
                            // quoted and escaped.
                            List<String> valueList = (List<String>) value;
                            String ps = valueList.stream().map(p -> String.format("'%s'", escapeLiteral(String.valueOf(p)))).collect(Collectors.joining(","));
                            whereSql.append(String.format("and %s in (%s) ",field, ps));
                        }
                        break;
                    }

                    case "like": {
                        // Percent signs in the value are removed and the text is wrapped as a
                        // contains match: "ab%c" gives like '%abc%'. The doubled %% in the format
                        // string produces a literal %.
                        String valueStr = escapeLiteral(value.toString().replace("%", ""));
                        whereSql.append(String.format("and %s like '%%%s%%' ",field, valueStr));
                        break;
                    }
                    default: {
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                    }

                }
            }
            whereSqlList.add(whereSql);
        }

        //拼装sql
        String limitStr = String.format(" LIMIT %s OFFSET %s",limit,offset);
        String orderBy = "order by time desc ";
        // Each requested column is trimmed and checked, and state is back-quoted. time is always
        // placed first, so "current_value, state" becomes time,current_value,`state`.
        String[] propertyList = propertyStr.split(",");
        for(int i = 0; i < propertyList.length;++i){
            propertyList[i] = checkField(propertyList[i].trim());
            if("state".equals(propertyList[i])){
                propertyList[i] = "`state`";
            }
        }
        propertyStr = String.join(",",propertyList);
        propertyStr = "time,"+propertyStr;
        measurement = checkField(measurement);
        if(StringUtils.isNotBlank(frequency)){
            String windowStr =  String.format("INTERVAL('%s')",escapeLiteral(frequency));
            // Under windowing, the current_value column is replaced with its last value in each
            // interval.
            propertyStr = propertyStr.replace(TDStoreConstant.CURRENT_VALUE,"last(current_value) as current_value");
            // A single clause still gets the outer SELECT * wrapper, so the windowed statement has
            // the same shape as the union case.
            if(whereSqlList.size() == 1){
                return String.format("SELECT * FROM (SELECT %s FROM %s.%s %s %s %s %s) ",propertyStr, database, measurement,whereSqlList.get(0),windowStr ,orderBy, limitStr);
            }
            List<String> sqlList = new ArrayList<>();
            for(StringBuilder whereSql: whereSqlList){
                String sqlItem = String.format("(SELECT %s FROM %s.%s %s %s %s %s)",propertyStr, database, measurement,whereSql,windowStr ,orderBy, limitStr);
                sqlList.add(sqlItem);
            }
            return String.format("SELECT * FROM (%s) ",String.join(" union all ",sqlList));
        }
        else{
            if (whereSqlList.size() == 1) {
                return String.format("SELECT %s FROM %s.%s %s %s %s",propertyStr, database, measurement,whereSqlList.get(0), orderBy,limitStr);
            }
            List<String> sqlList = new ArrayList<>();
            for (StringBuilder whereSql : whereSqlList) {
                String sqlItem = String.format("(SELECT %s FROM %s.%s %s %s %s)",propertyStr, database, measurement,whereSql, orderBy, limitStr);
                sqlList.add(sqlItem);
            }
            // Each sub-select is parenthesized so its own order by and LIMIT stay inside it before
            // the union all.
            if(sqlList.size() > 1){
                return String.format("SELECT * FROM (%s) ",String.join(" union all ",sqlList));
            }
            return sqlList.get(0);
        }
    }

    /**
     * Gathers ids from every custom_property_id condition, whatever its operator: a String adds
     * one id and a List adds all of them. Duplicates are kept.
     */
    private List<String> getCustomPropertyFromFilter(Filter filter){
        List<String> customPropertyList = new ArrayList<>();
        if(filter != null) {
            //拼接filter
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if (TDStoreConstant.CUSTOM_PROPERTY_ID.equals(field)) {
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
     * Returns subList views of the input, each holding at most size elements; an empty input gives
     * an empty list.
     */
    private List<List<String>> partitionList(List<String> list, int size){
        List<List<String>> partitionedList = new ArrayList<>();
        for (int i=0; i<list.size(); i+=size) {
            int end = Math.min(i + size, list.size());
            partitionedList.add(list.subList(i, end));
        }
        return partitionedList;
    }

    /**
     * Each property gets a windowed sub-select for the rows whose custom_property_id equals
     * entityId + "_" + the property id, using that property's frequency from the map.
     */
    private String getLastSqlFromProperty(String database, String measurement, String entityId, List<String> customPropertyList,Map<String,String> propertyId2Frequency, Long startTime, Long endTime, int limit, int offset){
        //拼装sql
        String limitStr = String.format(" LIMIT %s OFFSET %s",limit,offset);
        String orderBy = "order by time desc ";
        List<String> sqlList = new ArrayList<>();
        int sqlCount = customPropertyList.size();
        for (String customPropertyId : customPropertyList) {
            StringBuilder whereSql = new StringBuilder("where ");
            // startTime and endTime are concatenated as they are and bound the range inclusively
            // at both ends.
            whereSql.append("time >= " + startTime + " and time <= "+ endTime+" ");
            whereSql.append("and custom_property_id = '" + escapeLiteral(entityId + "_" + customPropertyId) + "' ");
            String frequency = propertyId2Frequency.get(customPropertyId);
            String windowStr =  String.format("INTERVAL('%s')",escapeLiteral(String.valueOf(frequency)));
            String sql = String.format("SELECT last(time) as time,last(custom_property_id) as custom_property_id, " +
                    "last(current_value) as current_value,last(ts) as generation_time, last(cloud_ts) as cloud_time, last(qs) as qs," +
                    "last(qs) as qs FROM %s.%s %s %s %s %s", database, measurement, whereSql, windowStr, orderBy, limitStr);
            // Parentheses are added only when several statements will be joined by union all; a
            // single statement is returned bare.
            if (sqlCount > 1) {
                sql = "(" + sql + ")";
            }
            sqlList.add(sql);
        }
        if (sqlList.size() == 1) {
            return sqlList.get(0);
        }
        return String.format("SELECT * FROM (%s) ",String.join(" union all ",sqlList));

    }

}
