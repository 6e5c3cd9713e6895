package com.lanrilor.iiot.apps.tdstore.model;

import com.lanrilor.iiot.apps.tdstore.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_tdengine", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "Tdengine工业数据库存储操作")
public class TDStore extends Model {

    static String dbName = null;

    public List<Map<String, Object>> queryByFilterTimeListAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement,
                                                                       String propertyStr, int limit, int offset, List<Map<String, Object>> timeList, String frequency) throws SQLException {
        //添加limit offset 默认按照时间降序
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        } else {
            if (StringUtils.isBlank(database)) {
                database = dbName;
            }
            Tuple<List<String>, List<String>> entityIdPropertyIds = getEntityIdPropertyId(filter);
            List<String> entityIds = entityIdPropertyIds.getItem1();
            List<String> customPropertyIds = entityIdPropertyIds.getItem2();
            List<String> entityIdCustomPropertyIdCondition = getConditionUnionByTimeList(entityIds, customPropertyIds, timeList);
            List<List<String>> finalConditionList = new ArrayList<>();
            // 条件超过100条时拆成100组，每组单独查询后union
            int unionSize = 1;
            int pageSize = entityIdCustomPropertyIdCondition.size();
            if (entityIdCustomPropertyIdCondition.size() > 100) {
                unionSize = 100;
                pageSize = entityIdCustomPropertyIdCondition.size() / 100;
            }
            for (int i = 0; i < unionSize; i++) {
                int endIndex = i * pageSize + pageSize;
                // 最后一组包含剩余的全部条件
                if (endIndex > entityIdCustomPropertyIdCondition.size() || i == unionSize - 1) {
                    endIndex = entityIdCustomPropertyIdCondition.size();
                }
                List<String> partList = entityIdCustomPropertyIdCondition.subList(i * pageSize, endIndex);
                finalConditionList.add(partList);
            }
            String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset, finalConditionList, frequency);
            return query(rs, sql);
        }
    }

    private Tuple<List<String>, List<String>> getEntityIdPropertyId(Filter filter) {
        List<String> customPropertyIdsParams = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            final String field = child.getField().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    //in
                    customPropertyIdsParams.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    //like ,数据库还是按=处理
                    customPropertyIdsParams.add(value.toString().replace("%", ""));
                }
            }
        }
        List<String> entityIds = new ArrayList<>();
        List<String> customPropertyIds = new ArrayList<>();
        for (String customPropertyIdsParam : customPropertyIdsParams) {
            int index = customPropertyIdsParam.indexOf("_");
            String entityId = customPropertyIdsParam.substring(0, index);
            String customPropertyId = customPropertyIdsParam.substring(index + 1);
            if (entityIds.indexOf(entityId) < 0) {
                entityIds.add(entityId);
            }
            if (customPropertyIds.indexOf(customPropertyId) < 0) {
                customPropertyIds.add(customPropertyId);
            }
        }
        return new Tuple(entityIds, customPropertyIds);
    }

    /**
     * 根据filter构建查询sql，有分组条件时构建union sql
     */
    private String getSqlFromFilter(Filter filter, String database, String measurement, String propertyStr,
                                    int limit, int offset, List<List<String>> finalConditionList, String frequency) {
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            final String field = child.getField().toString();
            Object value = child.getValue();
            String op = child.getOp();

            if ("time".equals(field)) {
                whereSql.append(String.format("and time %s %s ", op, value));
            } else {
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escapeSqlString(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        final List<String> valueList = (List<String>) value;
                        final String ps = valueList.stream().map(p -> String.format("'%s'", escapeSqlString(p))).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        final String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("and %s like '%%%s%%' ", field, escapeSqlString(valueStr)));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        String limitStr = "";
        if (limit > 0 && offset >= 0) {
            limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        }
        String orderBy = "order by time desc ";

        String[] propertyList = propertyStr.split(",");
        for (int i = 0; i < propertyList.length; i++) {
            // state是关键字
            if ("state".equals(propertyList[i])) {
                propertyList[i] = "`state`";
            }
        }
        propertyStr = String.join(",", propertyList);

        String propertyStrPart = "time," + propertyStr;
        propertyStr = "TO_ISO8601(time, 'Z') as time," + propertyStr;
        if (finalConditionList != null && finalConditionList.size() > 0) {
            List<String> sqlList = new ArrayList<>();
            for (List<String> partList : finalConditionList) {
                String conditionSql = String.join(" or ", partList);
                String partSql = String.format("(SELECT %s FROM %s.%s %s and (%s))", propertyStrPart, database, measurement, whereSql, conditionSql);
                sqlList.add(partSql);
            }
            if (StringUtils.isNotBlank(frequency)) {
                String windowStr = String.format("INTERVAL('%s')", frequency);
                propertyStr = propertyStr.replace("current_value", "last(current_value) as current_value");
                String getLastRowSql = String.format("SELECT %s FROM (SELECT %s FROM (%s) t1 ) t2 %s %s %s %s", propertyStr, propertyStrPart,
                        String.join(" union all ", sqlList), whereSql, windowStr, orderBy, limitStr);
                return getLastRowSql;
            } else {
                return String.format("SELECT %s FROM (%s) %s %s %s", propertyStr, String.join(" union all ", sqlList), whereSql, orderBy, limitStr);
            }
        } else {
            if (StringUtils.isNotBlank(frequency)) {
                String windowStr = String.format("INTERVAL('%s')", frequency);
                propertyStr = propertyStr.replace("current_value", "last(current_value) as current_value");
                String getLastRowSql = String.format("SELECT %s FROM %s.%s %s %s %s %s", propertyStr, database, measurement, whereSql, windowStr, orderBy, limitStr);
                return getLastRowSql;
            } else {
                return String.format("SELECT %s FROM %s.%s %s %s %s", propertyStr, database, measurement, whereSql, orderBy, limitStr);
            }

        }
    }

    public long queryCountByFilter(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        final String sql = getCountSqlFromFilter(filter, countField, database, measurement, null);
        final List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0L;
        }
        final Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
    }

    public long queryCountByFilterTimeList(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement,
                                           List<Map<String, Object>> timeList) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        List<List<String>> finalConditionList = new ArrayList<>();
        if (timeList != null && timeList.size() > 0) {
            Tuple<List<String>, List<String>> entityIdPropertyIds = getEntityIdPropertyId(filter);
            List<String> entityIds = entityIdPropertyIds.getItem1();
            List<String> customPropertyIds = entityIdPropertyIds.getItem2();
            List<String> entityIdCustomPropertyIdCondition = getConditionUnionByTimeList(entityIds, customPropertyIds, timeList);

            // 条件超过100条时拆成100组，每组单独统计后求和
            int unionSize = 1;
            int pageSize = entityIdCustomPropertyIdCondition.size();
            if (entityIdCustomPropertyIdCondition.size() > 100) {
                unionSize = 100;
                pageSize = entityIdCustomPropertyIdCondition.size() / 100;
            }

            for (int i = 0; i < unionSize; i++) {
                int endIndex = i * pageSize + pageSize;
                // 最后一组包含剩余的全部条件
                if (endIndex > entityIdCustomPropertyIdCondition.size() || i == unionSize - 1) {
                    endIndex = entityIdCustomPropertyIdCondition.size();
                }
                List<String> partList = entityIdCustomPropertyIdCondition.subList(i * pageSize, endIndex);
                finalConditionList.add(partList);
            }
        }

        final String sql = getCountSqlFromFilter(filter, countField, database, measurement, finalConditionList);
        final List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0L;
        }
        final Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
    }

    private String getCountSqlFromFilter(Filter filter, String countField, String database, String measurement, List<List<String>> finalConditionList) {
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            final String field = child.getField().toString();
            Object value = child.getValue();
            String op = child.getOp();

            if ("time".equals(field)) {
                whereSql.append(String.format("and time %s %s ", op, value));
            } else {
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escapeSqlString(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        valueList = valueList.stream().map(bean -> {
                            return "'" + escapeSqlString(bean) + "'";
                        }).collect(Collectors.toList());
                        final String ps = String.join(",", valueList);
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("and %s like '%%%s%%' ", field, escapeSqlString(valueStr)));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        if (finalConditionList != null && finalConditionList.size() > 0) {
            List<String> sqlList = new ArrayList<>();
            for (List<String> partList : finalConditionList) {
                String conditionSql = String.join(" or ", partList);
                String partSql = String.format("(SELECT count(%s) as `count` FROM %s.%s %s and (%s))", countField, database, measurement, whereSql, conditionSql);
                sqlList.add(partSql);
            }
            return String.format("SELECT sum(`count`) FROM (%s)", String.join(" union all ", sqlList));
        } else {
            return String.format("SELECT count(%s) FROM %s.%s %s", countField, database, measurement, whereSql);
        }
    }

    public List<Map<String, Object>> queryGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement,
                                                        long beforeTime, String groupBy, String interval) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getGroupSqlFromFilter(filter, database, measurement, beforeTime, groupBy, interval);
        List<Map<String, Object>> result = queryGroupBy(rs, sql);
        return result;
    }

    private String getGroupSqlFromFilter(Filter filter, String database, String measurement, long beforeTime, String groupBy, String interval) {
        measurement = String.format("%s.%s", database, measurement);
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            final String field = child.getField().toString();
            Object value = child.getValue();
            String op = child.getOp();

            if ("time".equals(field)) {
                whereSql.append(String.format("and time %s %s ", op, value));
            } else {
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", field, op, escapeSqlString(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        valueList = valueList.stream().map(bean -> {
                            return "'" + escapeSqlString(bean) + "'";
                        }).collect(Collectors.toList());
                        final String ps = String.join(",", valueList);
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }

        String sql = String.format("select _wstart as time,first(current_value) as `value`,first(qs) as `qs`,%s  \nfrom %s  \n%s and time>%s  partition by %s interval(%s) FILL(null) order by _wstart", groupBy, measurement, whereSql.toString(), beforeTime, groupBy, interval);

        return sql;
    }

    private static String escapeSqlString(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    private List<Map<String, Object>> queryGroupBy(RecordSet rs, String sql) throws SQLException {
        List<Map<String, Object>> queryResults = query(rs, sql);
        if (queryResults == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        for (Map<String, Object> queryResult : queryResults) {
            if (queryResult.containsKey("time") && queryResult.get("time") instanceof Date) {
                Date time = (Date) queryResult.get("time");
                String timeStr = DateUtil.formatDateMilliSecond(time.getTime());
                queryResult.put("time", timeStr);
            }

            String tag = MapUtils.getString(queryResult, "custom_property_id");
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
            int index = tags.indexOf(tag);
            queryResult.remove("custom_property_id");
            if (result.size() > index) {
                List<Map<String, Object>> values = (List<Map<String, Object>>) result.get(index).get("values");
                values.add(queryResult);
            } else {
                Map<String, Object> map = new HashMap<>();
                int eIndex = tag.indexOf("_");
                map.put("tags", new HashMap<String, String>() {
                    {
                        put("entity_id", tag.substring(0, eIndex));
                        put("custom_property_id", tag.substring(eIndex + 1));
                    }
                });
                map.put("values", new ArrayList<Map<String, Object>>() {
                    {
                        add(queryResult);
                    }
                });
                result.add(map);
            }
        }
        return result;
    }
}
