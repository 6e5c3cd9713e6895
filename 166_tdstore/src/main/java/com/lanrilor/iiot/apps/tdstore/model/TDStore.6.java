package com.lanrilor.iiot.apps.tdstore.model;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_tdengine", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "Tdengine工业数据库存储操作")
public class TDStore extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDStore.class);

    static String dbName = null;

    public List<Map<String, Object>> querySum(RecordSet rs, String database, String retentionPolicy,
                                              String measurement,
                                              List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "sum",
                "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    public List<Map<String, Object>> queryRange(RecordSet rs, String database, String retentionPolicy,
                                              String measurement,
                                              List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "spread",
                "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    public List<Map<String, Object>> queryFirst(RecordSet rs, String database, String retentionPolicy,
                                              String measurement,
                                              List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "first",
                "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    public List<Map<String, Object>> queryLast(RecordSet rs, String database, String retentionPolicy,
                                                String measurement,
                                                List<String> entityIds, List<String> customPropertyIds,
                                                Long startTime, Long endTime) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "last",
                "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    private String getAggregationSql(String database, String retentionPolicy, String measurement,
                                     String method, String field,
                                     List<String> entityIds, List<String> customPropertyIds,
                                     Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        String customPropertyIdCondition = "";
        if (timeList == null || timeList.size() == 0) {
            StringBuilder sbPid = new StringBuilder();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    sbPid.append(quoteLiteral(entityId + "_" + customPropertyId))
                            .append(",");
                }
            }
            sbPid.setLength(sbPid.length() - 1);
            customPropertyIdCondition = String.format("custom_property_id in (%s)", sbPid);
        } else {
            customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);
        }
        String methodField = String.format("%s(%s)", method, field);
        if ("variance".equals(method)) {
            methodField = String.format("(STDDEV(%s) * STDDEV(%s))", field, field);
        }
        return String.format("select TO_ISO8601(FIRST(time), 'Z') as time,%s as `value`,custom_property_id from %s.%s " +
                        "where %s and (qs='good' or qs='1') and time >= %s and time < %s group by custom_property_id",
                methodField, database, measurement,
                customPropertyIdCondition, startTime, endTime);
    }

    private String getConditionSqlByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList) {
        List<String> entityIdConditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            List<Map<String, Object>> timeByEntity = timeList.stream()
                    .filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }
            List<String> entityCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                entityCustomPropertyIds.add(quoteLiteral(entityId + "_" + customPropertyId));
            }
            List<String> timeConditionList = new ArrayList<>();
            for (Map<String, Object> timeItem : timeByEntity) {
                Long startTimeByCondition = (Long) timeItem.get("start_time");
                Long endTimeByCondition = (Long) timeItem.get("end_time");
                String timeConditionItem = String.format("(time >= %s and time < %s)", startTimeByCondition, endTimeByCondition);
                timeConditionList.add(timeConditionItem);
            }
            String timeCondition = String.join(" or ", timeConditionList);
            String pidCondition = String.join(",", entityCustomPropertyIds);
            String conditionByEntity = String.format("(custom_property_id in (%s) and (%s))", pidCondition, timeCondition);
            entityIdConditionList.add(conditionByEntity);
        }
        if (entityIdConditionList.size() > 0) {
            return String.format("(%s)", String.join(" or ", entityIdConditionList));
        }
        return "";
    }

    private List<String> getConditionUnionByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList) {
        List<String> entityIdConditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            List<Map<String, Object>> timeByEntity = timeList.stream()
                    .filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }
            List<String> entityCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                entityCustomPropertyIds.add(quoteLiteral(entityId + "_" + customPropertyId));
            }
            for (Map<String, Object> timeItem : timeByEntity) {
                Long startTimeByCondition = (Long) timeItem.get("start_time");
                Long endTimeByCondition = (Long) timeItem.get("end_time");
                String timeConditionItem = String.format("(time >= %s and time < %s and custom_property_id in (%s))", startTimeByCondition, endTimeByCondition,
                        String.join(",", entityCustomPropertyIds));
                entityIdConditionList.add(timeConditionItem);
            }
        }
        return entityIdConditionList;
    }

    private static String quoteLiteral(Object value) {
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private String getAggregationSql(String database, String retentionPolicy, String measurement,
                                     String method, String field,
                                     List<String> entityIds, List<String> customPropertyIds,
                                     Long startTime, Long endTime) {
        return getAggregationSql(database, retentionPolicy, measurement, method, field, entityIds, customPropertyIds, startTime, endTime, null);
    }

    public List<Map<String, Object>> queryCountGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement
            , String field, String groupByStr) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getCommonGroupSqlFromFilter(filter, database, measurement, "count",
                field, groupByStr);
        return queryCommonGroupBySql(rs, sql, groupByStr);
    }

    private String getCommonGroupSqlFromFilter(Filter filter, String database, String measurement, String method, String field, String groupByStr) {
        String whereSql = getWhereSqlByFilter(filter);
        return String.format("select TO_ISO8601(FIRST(time), 'Z') as time, %s, %s(%s) as `value`  from %s.%s  %s partition by %s  ",
                groupByStr, method, field, database, measurement, whereSql, groupByStr);
    }

    private List<Map<String, Object>> queryCommonGroupBySql(RecordSet rs, String sql, String groupByStr) throws SQLException {
        List<Map<String, Object>> queryResults = this.query(rs, sql);
        List<Map<String, Object>> result = new ArrayList<>();
        String[] tags = groupByStr.split(",");
        for (Map<String, Object> queryResult : queryResults) {
            Map<String, Object> tagData = new HashMap<>();
            for (String tag : tags) {
                tagData.put(tag, queryResult.get(tag));
                queryResult.remove(tag);
            }
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("tags", tagData);
            resultItem.put("values", new ArrayList<Map<String, Object>>() {{
                add(queryResult);
            }});
            result.add(resultItem);
        }
        return result;
    }

    private String getWhereSqlByFilter(Filter filter) {
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = ((Filter.FilterOp) filterOp);
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if ("time".equals(field)) {
                    whereSql.append(String.format("and time %s %s ", op, value));
                    continue;
                }
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s %s ", field, op, quoteLiteral(value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        List<?> valueList = (List<?>)value;
                        String ps  =  valueList.stream().map(TDStore::quoteLiteral).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return whereSql.toString();
    }

    public List<Map<String, Object>> queryLastGroup(RecordSet rs, String database, String retentionPolicy,
                                              String measurement,
                                              List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime, String interval, String groupBy) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = getLastGroupSql(database, measurement, entityIds, customPropertyIds, startTime, endTime, interval, groupBy);
        return queryGroupBy(rs, sql);
    }

    private String getLastGroupSql(String database, String measurement, List<String> entityIds, List<String> customPropertyIds,
                                   long startTime, long endTime, String interval, String groupBy) {
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append(quoteLiteral(entityId + "_" + customPropertyId))
                        .append(",");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        return String.format("select  TO_ISO8601(FIRST(time), 'Z') as time, " +
                        "FIRST(custom_property_id) as custom_property_id, last(current_value) as `value` " +
                        "from %s.%s " +
                        "where (qs='good' or qs='1') " +
                        "and custom_property_id in (%s) " +
                        "and time >= %s and time < %s " +
                        "partition by %s " +
                        "INTERVAL(%s) FILL(PREV)", database, measurement, sbPid,
                startTime, endTime, groupBy, interval);
    }

    public void createRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration, Boolean isDefault) throws SQLException {
        this.updateRetentionPolicyForDatabase(rs, database, policyName, duration);
    }

    public boolean updateRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration) throws SQLException {

        if (StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }

        // 构建ALTER DATABASE语句
        String sql = String.format("ALTER DATABASE %s KEEP %s", database, duration);

        // 使用query方法执行SQL语句
        this.query(rs, sql);
        return true;
    }

    public void createRetentionPolicy(RecordSet rs, String policyName, String duration, int replication, Boolean isDefault) {
        rs.call("createRetentionPolicyForDatabase", new Object[]{ TDStore.dbName, policyName, duration, isDefault});
    }

    public boolean existsRetentionPolicyForDatabase(RecordSet rs, String database, String policyName) throws SQLException {
        boolean result = false;
        if(StringUtils.isBlank(policyName)) {
            throw new IllegalArgumentException("policyName参数不能为空");
        }
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = String.format("show create database %s", database);
        List<Map<String, Object>> queryResult = this.query(rs, sql);
        if(!Objects.isNull(queryResult) && !queryResult.isEmpty()) {
            Map<String, Object> map = queryResult.get(0);
            if(!map.containsKey("Create Database")) {
                return false;
            }
            String policyString = (String) map.get("Create Database");
            return policyString.contains(policyName);
        }
        return result;
    }

    public int getRetentionPolicyDayForDatabase(RecordSet rs, String database, String policyName) throws SQLException {
        if(StringUtils.isBlank(database)) {
            database = TDStore.dbName;
        }
        String sql = String.format("show create database %s", database);
        List<Map<String, Object>> queryResult = this.query(rs, sql);
        int result = 0;
        if(!Objects.isNull(queryResult) && !queryResult.isEmpty()) {
            Map<String, Object> map = queryResult.get(0);
            if(!map.containsKey("Create Database")) {
                return result;
            }
            String policyString = (String) map.get("Create Database");
            return parseKeepTime(policyString);
        }
        return result;
    }

    public int parseKeepTime(String createStatement) {
        // 使用正则表达式来匹配 KEEP 后面的数字和 m
        String pattern = "KEEP\\s(\\d+m)(,\\d+m)*";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(createStatement);

        if (matcher.find()) {
            String keepStr = matcher.group(0).replace("KEEP ", "");
            return calculateDaysFromKeepString(keepStr);
        }

        // 如果没有找到匹配的内容，返回0
        return 0;
    }

    private int calculateDaysFromKeepString(String keepStr) {
        double days = 0;
        String[] keepValues = keepStr.split(",");
        for (String keepValue : keepValues) {
            // 将分钟转换为天
            String[] parts = keepValue.trim().split("m");
            String value = parts[0]; // 提取分钟值
            int numericValue = Integer.parseInt(value);
            days = (double) numericValue / 1440; // 1天 = 1440分钟
            // 只取第一个保留时长
            break;
        }
        return (int)days;
    }

    @SDK.MethodService(description = "最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            for (String measurement : measurements) {
                String sql = getAggregationSql(TDStore.dbName, "", measurement, "max",
                        "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询max异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    private void installAggregationResult(List<Map<String, Object>> groupResult, List<Map<String, Object>> result, Long startTime) {
        if (Objects.isNull(groupResult) || groupResult.isEmpty()) {
            return;
        }
        for (Map<String, Object> groupMap : groupResult) {
            List<Map<String, Object>> valueMap = (List<Map<String, Object>>) groupMap.get("values");
            Map tagMap = (Map) groupMap.get("tags");
            Map<String, Object> tempMap = new HashMap<>();
            tempMap.putAll(valueMap.get(0));
            tempMap.putAll(tagMap);
            tempMap.put("time", startTime);
            result.add(tempMap);
        }
    }

    @SDK.MethodService(description = "最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(TDStore.dbName, "", measurement, "min",
                        "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询min异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(TDStore.dbName, "", measurement, "avg",
                        "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询avg异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(TDStore.dbName, "", measurement, "sum",
                        "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

}
