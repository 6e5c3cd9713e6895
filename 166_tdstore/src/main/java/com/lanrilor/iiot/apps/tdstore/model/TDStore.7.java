package com.lanrilor.iiot.apps.tdstore.model;
import com.lanrilor.iiot.apps.tdstore.common.AdjacentType;
import com.lanrilor.iiot.apps.tdstore.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_tdengine", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "Tdengine工业数据库存储操作")
public class TDStore extends Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(TDStore.class);

    static String dbName = null;

    @SDK.MethodService(description = "第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询first异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "中位数值")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            for (String measurement : measurements) {
                List<Map<String, Object>> countsList = countByMeasurement(rs, entityIds, customPropertyIds, startTime, endTime, measurement);
                int pageSize = 100;
                int pageCount = (countsList.size() + pageSize - 1) / pageSize;//计算总页数

                for (int i = 0; i < pageCount; i++) {
                    List<Map<String, Object>> currentList = countsList.stream().skip(i * pageSize)
                            .limit(pageSize).collect(Collectors.toList());
                    List<String> sqlList = new ArrayList<>();
                    for (Map<String, Object> counts : currentList) {
                        String entityId = MapUtils.getString(counts, "entity_id");
                        String custom_property_id = MapUtils.getString(counts, "custom_property_id");
                        int count = MapUtils.getIntValue(counts, "value");
                        if (count == 0) {
                            //count为0，当前entity中没有数据
                            continue;
                        }

                        String sql;
                        if (count % 2 == 1) {
                            sql = String.format("select * from (select time,current_value as `value`,'%s' as entity_id,'%s' as custom_property_id from %s.%s where custom_property_id='%s' and time>=%s and time<%s order by current_value limit 1 offset %s)",
                                    entityId, custom_property_id, dbName, measurement, entityId + "_" + custom_property_id, startTime, endTime, count / 2);
                        } else {
                            sql = String.format("select first(time) as time, avg(current_value) as `value`,'%s' as entity_id,'%s' as custom_property_id from (select current_value,time from %s.%s where " +
                                    " custom_property_id='%s' and time >= %s and time < %s order by current_value limit 2 offset %s)", entityId, custom_property_id, dbName, measurement, entityId + "_" + custom_property_id, startTime, endTime, count / 2 - 1);
                        }
                        sqlList.add(sql);
                    }
                    if (sqlList.size() > 0) {
                        List<Map<String, Object>> currentResult = query(rs, String.join(" union all ", sqlList));
                        for (Map<String, Object> item : currentResult) {
                            item.put("time", startTime);
                        }
                        result.addAll(currentResult);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            LOGGER.error("tdStore 查询middle异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询last异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return countByMeasurement(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    @SDK.MethodService(description = "去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(entityId).append("_").append(customPropertyId).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        String customPropertyIdCondition = String.format("custom_property_id in (%s)", sbPid);
        return aggDisCountByCondition(rs, startTime, endTime, customPropertyIdCondition);
    }

    @SDK.MethodService(description = "状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        List<String> conditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String condition = String.format("custom_property_id=\'%s_%s\'", entityId, customPropertyId);
                conditionList.add(condition);
            }
        }
        return aggStateByCondition(rs, startTime, endTime, conditionList);
    }

    @SDK.MethodService(description = "极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询spread异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "方差")
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "variance", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "标准差")
    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "stddev", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            LOGGER.error("tdStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
        return result;
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "历史工况，分页查询")
    public List<Map<String, Object>> searchDataPage(RecordSet rs, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset) {
        List<String> finalCustomPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                finalCustomPropertyIds.add(finalCustomPropertyId);
            }
        }
        String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
        List<Map<String, Object>> queryList = null;
        try {
            queryList = query(rs, sql);
        } catch (SQLException e) {
            LOGGER.error("查询td异常:{}", sql, e);
            return new ArrayList<>();
        }
        if (queryList == null || queryList.size() == 0) {
            return new ArrayList<>();
        }


        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : queryList) {
            String customPropertyId = (String) item.get("custom_property_id");
            // fails on a non-numeric value
            Double.parseDouble(item.get("current_value").toString());
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("current_value", item.get("current_value"));
            int customPropertyIdIndex = customPropertyId.indexOf("_");
            resultItem.put("entity_id", customPropertyId.substring(0, customPropertyIdIndex));
            resultItem.put("custom_property_id", customPropertyId.substring(customPropertyIdIndex + 1));
            resultItem.put("time", DateUtil.objToTimeMillis(item.get("time")));
            result.add(resultItem);
        }
        return result;
    }

    @SDK.MethodService(description = "获取相邻和、差等用到的表")
    public List<String> getAdjacentMeasurements(RecordSet rs) {
        List<String> measurements = new ArrayList<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        return measurements;
    }

    @SDK.MethodService(description = "adjacentSumByTimeList查询条件滤波极 相邻和值")
    public List<Map<String, Object>> adjacentSumByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentDiffByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentDiffByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentMultiByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentMultiByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentDiffRateByTimeList查询条件滤波极 相邻变化率值")
    public List<Map<String, Object>> adjacentDiffRateByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "按时间分组取最大值")
    public List<Map<String, Object>> maxByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "max", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取最小值")
    public List<Map<String, Object>> minByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "min", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取求和值")
    public List<Map<String, Object>> sumByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "sum", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取平均值")
    public List<Map<String, Object>> avgByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "avg", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取第一条值")
    public List<Map<String, Object>> firstByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "first", interval, entityIds, customPropertyIds, startTime, endTime);
    }
}
