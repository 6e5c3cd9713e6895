package com.lanrilor.iiot.apps.store.model;

import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_influxdb", parent = "time_series_store", type = Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends BaseModel<InfluxDBStore> {

    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);

    /**
     * 存储的数据库
     */
    static String dbName = null;

    private void installAggregationResult(List<Map<String, Object>> groupResult, List<Map<String, Object>> result, Long startTime) {
        if (Objects.isNull(groupResult) || groupResult.isEmpty()) {
            return;
        }


        for (Map<String, Object> groupMap : groupResult) {
            @SuppressWarnings("unchecked")
			List<Map<String, Object>> values = (List<Map<String, Object>>) groupMap.get("values");
            if (values == null || values.size() == 0) {
                continue;
            }
            @SuppressWarnings("unchecked")
			Map<String, Object> tagMap = (Map<String, Object>) groupMap.get("tags");
            for (Map<String, Object> valueItem : values) {
                Map<String, Object> tempMap = new HashMap<>();
                tempMap.putAll(valueItem);
                tempMap.putAll(tagMap);
                tempMap.put("time", startTime);
                result.add(tempMap);
            }
        }
    }

    @MethodService(description = "min最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询min异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "avg平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        try {


            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "mean", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询avg异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "sum求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");


        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "sum", "current_value", entityIds, customPropertyIds, startTime, endTime);


                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "first第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询first异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "middle中位数")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {

                String sql = getAggregationSql(dbName, "", measurement, "median", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询middle异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "last最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询last异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "count计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return countByMeasurement(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    @MethodService(description = "discount去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {


        try {
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            Set<String> measurements = new HashSet<String>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "discount", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询discount异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
    }

    @MethodService(description = "去重值")
    public List<Map<String, Object>> distinct(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "distinct", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询distinct异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "state状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return aggStateByCondition(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    @MethodService(description = "spread极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询spread异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "variance方差")
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        try {

            for (String measurement : measurements) {

                String sql = getAggregationSql(dbName, "", measurement, "variance", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询variance异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "stddev标准差")
    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<String> measurements = new HashSet<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {

            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "stddev", "current_value", entityIds, customPropertyIds, startTime, endTime);

                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
        } catch (Exception e) {
            logger.error("influxdbStore 查询stddev异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<Map<String, Object>>();
        }
        return result;
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        return adjacentData(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        return adjacentData(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        return adjacentData(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        return adjacentData(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "查询历史工况，分页查询")
    public List<Map<String, Object>> searchDataPage(RecordSet rs, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset) {
        // 将设备id和属性id 合并
        List<String> finalCustomPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                finalCustomPropertyIds.add(finalCustomPropertyId);
            }
        }

        String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
        List<Map<String, Object>> queryList = query(rs, sql);

        if (queryList == null || queryList.size() == 0) {
            return new ArrayList<Map<String, Object>>();
        }

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        for (Map<String, Object> item : queryList) {
            String customPropertyId = (String) item.get("custom_property_id");
            Map<String, Object> resultItem = new HashMap<String, Object>();
            resultItem.put("current_value", item.get("current_value"));
            int customPropertyIdIndex = customPropertyId.indexOf("_");
            resultItem.put("entity_id", customPropertyId.substring(0, customPropertyIdIndex));
            resultItem.put("custom_property_id", customPropertyId.substring(customPropertyIdIndex + 1));
            resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
            result.add(resultItem);
        }

        return result;
    }

    @MethodService(description = "相邻和、差、积、变化率，分页查询")
    public List<String> getAdjacentMeasurements(RecordSet rs) {
        List<String> measurements = new ArrayList<String>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        return measurements;
    }
}
