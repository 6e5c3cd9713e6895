package com.lanrilor.iiot.apps.tdstore.model;
import com.lanrilor.iiot.apps.tdstore.common.AdjacentType;
import com.lanrilor.iiot.apps.tdstore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.tdstore.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

    private static final Logger LOGGER = LoggerFactory.getLogger(TDStore.class);
    /**
     * Used as the database prefix in every SQL string built here. It stays null until set.
     */
    static String dbName = null;
    // 数据库中最早时间
    private static Long dbFirstTime = 0L;

    /**
     * 聚合函数 count
     *
     * @param rs                record set
     * @param entityIds         实体id列表
     * @param customPropertyIds 自定义属性id列表
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @param measurement       表名, 为空时查询所有类型的表
     * @return 聚合后的结果
     */
    private List<Map<String, Object>> countByMeasurement(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, String measurement) {
        //拼接实体属性id
        StringBuilder sbPid = new StringBuilder();
        // Every entity id is paired with every custom property id, giving ids of the form
        // entityId_customPropertyId. If either list is empty, nothing is appended, and trimming
        // the trailing comma then sets a negative length and throws.
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append(quoteLiteral(entityId + "_" + customPropertyId)).append(",");
            }
        }
        //移除末尾逗号
        sbPid.setLength(sbPid.length() - 1);
        //拼成 in 条件
        String customPropertyIdCondition = String.format("custom_property_id in (%s)", sbPid); //xxxx_xxxx,xxxx_xxx

        //TDengine聚合计算
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, measurement);
    }

    /**
     * aggCountByCondition
     * TDengine根据条件对数据进行聚合计算
     */
    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition) {
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, null);
    }

    /**
     * A blank measurement means all four value tables are queried, and their rows are appended
     * into one list.
     */
    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition, String measurement) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        if (StringUtils.isNotBlank(measurement)) {
            measurements.add(measurement);
        } else {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
        }
        for (String measurementItem : measurements) {
            // count函数的参数不用*, 只统计质量为good的数据
            String sql = String.format(
                    "select custom_property_id,count(time) as procount from %s.%s where %sand (qs='good' or qs='1') and time >= %s and time < %s group by custom_property_id",
                    dbName, measurementItem, customPropertyIdCondition, startTime, endTime
            );
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                // The limit of 2 splits only at the first underscore. The entity id is the text
                // before it, and the custom property id keeps any later underscores.
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                // Each count covers the whole query range, so every row is stamped with the range
                // start and not with a data time.
                map.put("time", startTime);
                result.add(map);
            }
        }
        return result;
    }

    /**
     * 累计不重复值
     */
    private List<Map<String, Object>> aggDisCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();

        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        // Values are made distinct per id before counting, so repeated values count once. Only
        // rows with quality good or 1 are included.
        for (String measurement : measurements) {
            // 先去重再count, 只统计质量为good的数据
            String sql = String.format(
                    "select custom_property_id,count(current_value) as procount from " +
                            "(select distinct current_value,custom_property_id  from %s.%s where %s and (qs='good' or qs='1') " +
                            "and time >= %s and time < %s) group by custom_property_id",
                    dbName, measurement, customPropertyIdCondition, startTime, endTime);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                map.put("time", startTime);
                result.add(map);
            }
        }
        return result;
    }

    /**
     * aggStateByCondition
     * TDengine按状态窗口聚合, 返回每个状态的起始时间、值和持续时间
     */
    public List<Map<String, Object>> aggStateByCondition(RecordSet rs, Long startTime, Long endTime, List<String> customerPropertyIdConditions) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            List<String> sqls = new ArrayList<>();
            //多个customer_property_id分开查询, 再用union all合并
            for (String customerPropertyIdCondition : customerPropertyIdConditions) {
                // Casting current_value to binary(1024) gives STATE_WINDOW one column type for all
                // four tables. A new window starts whenever the text of the value changes. first()
                // then yields the start time, the value and the id of each window.
                String sql = String.format(
                        "select first(time) time,first(current_value) current_value,first(custom_property_id) custom_property_id, concat_value from (\n" +
                                "\tselect *,cast(current_value as binary(1024)) as concat_value \n" +
                                "\tfrom %s.%s where %s and " +
                                " time>=%s and time<%s\n" +
                                ") STATE_WINDOW (concat_value)",
                        dbName, measurement, customerPropertyIdCondition, startTime, endTime);
                sqls.add(sql);
            }
            // One query per condition is built, and the queries are joined with union all, so
            // every table needs only one round trip. Rows from different ids come back mixed and
            // are grouped again below.
            String sql = String.join(" union all ", sqls);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            // 通过custom_property_id进行分组
            Map<String, List<Map<String, Object>>> groupedTemps = temps.stream()
                    .collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));

            // 对每个分组计算持续时间
            for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
                String key = entry.getKey();
                List<Map<String, Object>> mapList = entry.getValue();
                // 对每组的日期进行从小到大排序
                Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                    Object time1 = m1.get("time");
                    Object time2 = m2.get("time");
                    Long timestamp1 = DateUtil.objToTimeMillis(time1);
                    Long timestamp2 = DateUtil.objToTimeMillis(time2);
                    return timestamp1.compareTo(timestamp2);
                };
                // The rows from union all have no guaranteed order. Durations are computed between
                // neighbours, so each group must be sorted by time first.
                Collections.sort(mapList, timestampComparator);
                // 持续时间为到下一个状态的时间, 最后一个状态持续到结束时间
                for (int i = 0; i < mapList.size(); i++) {
                    Map<String, Object> currentMap = mapList.get(i);
                    long duration = 0L;
                    Long currentTime = DateUtil.objToTimeMillis(currentMap.get("time"));
                    // A state lasts until the next state in the same group begins, and the last
                    // state lasts until endTime. For example, with starts at 1000 and 4000 and
                    // endTime 10000, the durations are 3000 and 6000.
                    if (i < mapList.size() - 1) {
                        Map<String, Object> nextMap = mapList.get(i + 1);
                        Long nextTime = DateUtil.objToTimeMillis(nextMap.get("time"));
                        duration = (nextTime - currentTime);
                    } else {
                        duration = (endTime - currentTime);
                    }
                    String tempStr = (String) currentMap.get("custom_property_id");
                    String[] parts = tempStr.split("_", 2);

                    // Ids without an underscore cannot be split into entity and property parts, so
                    // their rows are left out of the result.
                    if (parts.length == 2) {
                        String entityId = parts[0];
                        String customPropertyId = parts[1];

                        Object value = currentMap.get("current_value");
                        Object time = currentMap.get("time");
                        Map<String, Object> map = new HashMap<>();
                        map.put("entity_id", entityId);
                        map.put("custom_property_id", customPropertyId);
                        map.put("value", value);
                        map.put("time", time);
                        map.put("duration", duration);

                        result.add(map);
                    }
                }
            }
        }
        return result;
    }


    /**
     * 获取数据库中最小的时间
     *
     * @param rs record set
     * @return 最小的时间
     */
    public Long getFirstTime(RecordSet rs) {
        // Zero means "not computed yet". The result is cached in a static field and shared by all
        // instances. If every table is empty, firstTime stays 0, so the tables are queried again
        // on the next call.
        if (dbFirstTime != 0) {
            return dbFirstTime;
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        Long firstTime = 0L;
        for (String measurement : measurements) {
            String sql = String.format(
                    "select time from %s.%s limit 1",
                    dbName, measurement
            );
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                Object timeObj = temp.get("time");
                Long time = null;
                if (timeObj instanceof Timestamp) {
                    time = ((Timestamp) timeObj).getTime();
                } else if (timeObj instanceof Date) {
                    time = ((Date) timeObj).getTime();
                } else if (timeObj instanceof Long) {
                    time = (Long) timeObj;
                } else {
                    continue;
                }
                // Keeps the smallest time seen across the tables. Rows whose time is not a
                // Timestamp, Date or Long are ignored.
                if (firstTime == 0 || firstTime > time) {
                    firstTime = time;
                }
            }
        }
        dbFirstTime = firstTime;
        return firstTime;
    }

    //按时间顺序逐条计算相邻值
    private List<Map<String, Object>> adjacentData(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            //拼接实体属性id
            List<String> finalCustomPropertyIds = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String finalCustomPropertyId = entityId + '_' + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            //查询数据
            Set<String> measurements = new HashSet<>();
            //差分只支持数字类型
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");

            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();

            //查询开始时间前一个月的最后一条值,用于算差分
            Long beforeOneMonth = (startTime - 30 * 86400000L);
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if (lastData != null) {
                for (Map<String, Object> dataItem : lastData) {
                    if (dataItem.get("value") == null) {
                        continue;
                    }
                    // The seed map is keyed by the same entityId_customPropertyId text that the
                    // queried rows carry in custom_property_id.
                    String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                    Double value = Double.parseDouble(dataItem.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }

            List<Map<String, Object>> result = new ArrayList<>();
            for (String measurement : measurements) {
                //分页循环取值
                Integer limit = 5000;
                Integer offset = 0;
                Boolean hasNext = true;
                // Rows are fetched in pages of 5000 by offset, which relies on the order by time
                // in getQuerySql to keep pages stable. A page shorter than the limit ends the
                // loop. An exact multiple of 5000 rows costs one extra empty query.
                while (hasNext) {
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
                    List<Map<String, Object>> queryList = query(rs, sql);
                    if (queryList == null) {
                        queryList = new ArrayList<>();
                    }
                    //判断是否需要继续查下一页
                    if (queryList.size() < limit) {
                        hasNext = false;
                    }
                    //单个measurement的差分计算
                    for (Map<String, Object> item : queryList) {
                        String customPropertyId = (String) item.get("custom_property_id");
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        // The difference uses the previous value of the same id. The map is
                        // updated after each row, so rows must arrive in time order. The int and
                        // double tables are handled one after the other, and the HashSet gives no
                        // fixed order between them.
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue));
                        String[] customPropertyIdPart = customPropertyId.split("_");
                        resultItem.put("entity_id", customPropertyIdPart[0]);
                        resultItem.put("custom_property_id", customPropertyIdPart[1]);
                        resultItem.put("time", DateUtil.objToTimeMillis(item.get("time")));
                        result.add(resultItem);
                        preCustomPropertyIdValue.put(customPropertyId, currentValue);
                    }
                    offset = offset + limit;
                }
            }
            return result;
        } catch (Exception e) {
            LOGGER.error("TDStore 查询{}异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", adjacentType.getFunctionName(), rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
        }
        return new ArrayList<>();
    }

    private String getQuerySql(String measurement, List<String> finalCustomPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset) {
        String finalMeasurement = String.format("%s.%s", dbName, measurement);
        String customPropertyIdsCondition = finalCustomPropertyIds.stream().map(TDStore::quoteLiteral).collect(Collectors.joining(","));
        String whereSql = String.format("where custom_property_id in (%s) and time >= %s and time < %s", customPropertyIdsCondition, startTime, endTime);
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        // Time order is needed both for stable paging and for the row-to-row difference.
        String orderBy = "order by time  ";
        return String.format("SELECT time,custom_property_id,current_value FROM %s %s %s %s", finalMeasurement, whereSql, orderBy, limitStr);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. For example, a'b becomes 'a\'b'. A null value becomes the text null.
     */
    private static String quoteLiteral(String value) {
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * 根据多个时间段聚合差分计算
     */
    private List<Map<String, Object>> aggAdjacentByTimeList(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds,
                                                            Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // Without any time periods, nothing can pass the filter, so no query is made.
        if (entityIdTimeList == null || entityIdTimeList.size() == 0) {
            return new ArrayList<>();
        }
        try {
            //整块查询,然后根据时间段过滤
            Map<String, List<Tuple<Long, Long>>> entityIdTimeMap = new HashMap<>();
            // Collects the (start_time, end_time) periods of each entity. The casts require these
            // values to be Long.
            for (Map<String, Object> entityIdTime : entityIdTimeList) {
                String entityId = entityIdTime.get("entity_id").toString();
                Long startTimeByCondition = (Long) entityIdTime.get("start_time");
                Long endTimeByCondition = (Long) entityIdTime.get("end_time");
                List<Tuple<Long, Long>> timeTupleByEntity = new ArrayList<>();
                if (entityIdTimeMap.containsKey(entityId)) {
                    timeTupleByEntity = entityIdTimeMap.get(entityId);
                }
                timeTupleByEntity.add(new Tuple<>(startTimeByCondition, endTimeByCondition));
                entityIdTimeMap.put(entityId, timeTupleByEntity);
            }

            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            //查询开始时间前一个月的最后一条值,用于算差分
            Long beforeOneMonth = (startTime - 30 * 86400000L);
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if (lastData != null) {
                for (Map<String, Object> dataItem : lastData) {
                    if (dataItem.get("value") == null) {
                        continue;
                    }
                    String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                    Double value = Double.parseDouble(dataItem.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }
            List<Map<String, Object>> result = new ArrayList<>();
            //差分只支持数字类型
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            List<String> finalCustomPropertyIds = new ArrayList<>();
            //拼接实体属性id
            for (String entityId : entityIds) {
                // Only entities that have at least one period are queried. If none remain, an
                // empty result is returned.
                if (!entityIdTimeMap.containsKey(entityId)) {
                    continue;
                }
                for (String customPropertyId : customPropertyIds) {
                    String finalCustomPropertyId = entityId + '_' + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            if (finalCustomPropertyIds.size() == 0) {
                return new ArrayList<>();
            }
            for (String measurement : measurements) {
                //分页循环取值
                Integer limit = 5000;
                Integer offset = 0;
                Boolean hasNext = true;
                while (hasNext) {
                    // The whole startTime to endTime range is queried once, and rows are filtered
                    // by each entity's periods afterwards.
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
                    List<Map<String, Object>> queryList = query(rs, sql);
                    if (queryList == null) {
                        queryList = new ArrayList<>();
                    }
                    //判断是否需要继续查下一页
                    if (queryList.size() < limit) {
                        hasNext = false;
                    }
                    //单个measurement的差分计算
                    for (Map<String, Object> item : queryList) {
                        String entityIdCustomPropertyId = (String) item.get("custom_property_id");
                        String[] entityIdCustomPropertyIdPart = entityIdCustomPropertyId.split("_");
                        String entityId = entityIdCustomPropertyIdPart[0];
                        String customPropertyId = entityIdCustomPropertyIdPart[1];
                        List<Tuple<Long, Long>> entityTimeList = entityIdTimeMap.get(entityId);
                        Long timeByItem = DateUtil.objToTimeMillis(item.get("time").toString());
                        // Rows outside the periods are skipped before the previous value is
                        // updated. The next difference therefore spans back to the last row that
                        // was inside a period, or to the seed value.
                        if (!DateUtil.checkTimeValid(timeByItem, entityTimeList)) {
                            continue;
                        }
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(entityIdCustomPropertyId), currentValue));
                        resultItem.put("entity_id", entityId);
                        resultItem.put("custom_property_id", customPropertyId);
                        resultItem.put("time", timeByItem);
                        result.add(resultItem);
                        preCustomPropertyIdValue.put(entityIdCustomPropertyId, currentValue);
                    }
                    offset = offset + limit;
                }
            }
            return result;
        } catch (Exception e) {
            // Errors are logged and an empty list is returned, so partial results are dropped.
            LOGGER.error("influxdbStore 查询aggAdjacentByTimeList异常,聚合函数:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", adjacentType, entityIds, customPropertyIds, startTime, endTime, e);
        }
        return new ArrayList<>();
    }

}
