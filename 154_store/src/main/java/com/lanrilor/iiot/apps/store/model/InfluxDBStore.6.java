package com.lanrilor.iiot.apps.store.model;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import java.util.ArrayList;
import java.util.Arrays;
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

@Model(name = "iiot_influxdb", type = Model.ModelType.Data, parent = "time_series_store", displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends BaseModel<InfluxDBStore> {

    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);

    static String dbUrl = null;
    static String dbUsername = null;
    static String dbPassword = null;
    static String dbName = null;

    @MethodService(description = "adjacentMultiByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentMultiByTimeList(RecordSet rs, List<String> entityIds,
                                                        List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @MethodService(description = "adjacentDiffRateByTimeList查询条件滤波极 相邻变化率值")
    public List<Map<String, Object>> adjacentDiffRateByTimeList(RecordSet rs, List<String> entityIds,
                                                                List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    private List<Map<String, Object>> aggByTimeList(RecordSet rs, String function, List<String> entityIds,
                                                    List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // With a null or empty timeList, this returns an empty list before any client or query is
        // created.
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        // Only first, last, count and discount can work on string and boolean series. The other
        // functions query just the int and double measurements.
        if ("first".equals(function) || "last".equals(function) || "count".equals(function) || "discount".equals(function)) {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
        }
        List<String> entityIdCustomPropertyIdCondition = this.getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
        InfluxDBClient client = null;
        String query = null;
        try {
            // A new v1-compatible client is opened for each call and closed in finally, including
            // when the query fails.
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), dbName, "autogen");
            List<String> measurementFilterList = new ArrayList<>();
            for (String measurement : measurements) {
                String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);
                measurementFilterList.add(measurementFilter);
            }
            String filterMeasurement = String.join(" or ", measurementFilterList);
            String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);
            String methodFunction = String.format("|> %s()", function);
            // "discount" is not a Flux function. It is handled as a count of distinct values.
            if ("discount".equals(function)) {
                methodFunction = "|> distinct() |> count()";
            }
            query = String.format("from(bucket: \"%s/%s\") "
                            + "|> range(start: %s, stop: %s) "
                            + "|> filter(fn:(r) => (%s) and (%s) and r._field==\"current_value\") "
                            + "|> group(columns: [\"custom_property_id\"]) %s  ",
                    dbName,
                    "autogen",
                    startTime / 1000,
                    endTime / 1000,
                    filterMeasurement,
                    filterCustomPropertyId,
                    methodFunction
            );
            List<FluxTable> tables = client.getQueryApi().query(query);
            // Parsing is delegated to the iiot_influxdb_flux model's parseFluxAgg. On any
            // exception the method returns the empty list it started with.
            result = (List<Map<String, Object>>) rs.getMeta().get("iiot_influxdb_flux", new String[0]).call("parseFluxAgg", tables, startTime);
        } catch (Exception e) {
            logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}, sql：{}", entityIds, customPropertyIds, query, e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
        return result;
    }

    private List<Map<String, Object>> aggregationByTime(RecordSet rs, String method, Integer interval, List<String> entityIds,
                                                        List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            // These are the same four methods that get string and boolean measurements in
            // aggByTimeList.
            List<String> otherMethod = Arrays.asList("count", "discount", "first", "last");
            if (otherMethod.contains(method)) {
                measurements.add("device_tag_value_string");
                measurements.add("device_tag_value_boolean");
            }

            StringBuilder sbPid = new StringBuilder();
            for(String entityId:entityIds){
                for(String customPropertyId:customPropertyIds){
                    // Each entity_property pair becomes an anchored, escaped alternative, such as
                    // ^e1_p2$|^e1_p3$. The trailing "|" is trimmed off below.
                    sbPid.append("^").append(escapeRegex(entityId)).append("_").append(escapeRegex(customPropertyId)).append("$").append("|");
                }
            }
            // If entityIds or customPropertyIds is empty, this setLength(-1) throws. Here the
            // catch returns an empty list, but in countByMeasurement the exception reaches the
            // caller.
            sbPid.setLength(sbPid.length()-1);
            String methodField=String.format("%s(current_value)",method);
            if("discount".equals(method)){
                //去重
                methodField="count(distinct(current_value))";
            }
            for (String measurement : measurements) {
                String finalMeasurement = this.getFinalMeasurement(dbName, "", measurement);
                // Time bounds are millisecond literals, with a start that includes its value and
                // an end that excludes it. Only points with qs of 'good' or '1' are counted.
                // Bucket boundaries follow the Asia/Shanghai timezone.
                String sql =  String.format("select %s as value from %s where custom_property_id =~/%s/ and " +
                                "(qs='good' or qs='1') and time >= %sms and time < %sms group by time(%ss),custom_property_id TZ('Asia/Shanghai')",
                        methodField, finalMeasurement,
                        sbPid,startTime, endTime, interval);
                List<Map<String, Object>> temps = this.queryGroupBy(sql);
                if(CollectionUtils.isEmpty(temps)){
                    continue;
                }
                for(Map<String, Object> groupMap:temps) {
                    List<Map<String, Object>> valueMap = (List<Map<String, Object>>) groupMap.get("values");
                    if(valueMap==null || valueMap.size()==0){
                        continue;
                    }
                    Map tagMap=(Map) groupMap.get("tags");
                    for(Map<String, Object> valueItem:valueMap) {
                        Map<String, Object> tempMap = new HashMap<>();
                        // Each output row copies the group's tags, such as custom_property_id, and
                        // adds one bucket's time and value.
                        tempMap.putAll(tagMap);
                        tempMap.put("time", DateUtil.formatHistoryTz((String) valueItem.get("time")));
                        tempMap.put("value", valueItem.get("value"));
                        result.add(tempMap);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore查询 id：:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}", new Object[]{rs.getIds(), entityIds, customPropertyIds, startTime, endTime});
        }
        return new ArrayList<>();
    }
    private List<Map<String, Object>> countByMeasurement(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                         Long startTime, Long endTime, String measurement) {
        StringBuilder sbPid = new StringBuilder();
        for(String entityId:entityIds){
            for(String customPropertyId:customPropertyIds){
                sbPid.append("^").append(escapeRegex(entityId)).append("_").append(escapeRegex(customPropertyId)).append("$").append("|");
            }
        }
        sbPid.setLength(sbPid.length()-1);
        String customPropertyIdCondition=String.format("custom_property_id=~/%s/",sbPid);
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, measurement);
    }

    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime,
                                                          String customPropertyIdCondition) {
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, null);
    }

    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime,
                                                          String customPropertyIdCondition, String measurement) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        // A blank measurement means all four value measurements are counted.
        if (StringUtils.isNotBlank(measurement)) {
            measurements.add(measurement);
        } else {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
        }
        for (String measurementItem : measurements) {
            String finalMeasurement = this.getFinalMeasurement(dbName, "", measurementItem);
            String sql = String.format("select count(ts) as value from %s where %s  and " +
                            "(qs='good' or qs='1') and time >= %sms and time < %sms group by custom_property_id",
                    finalMeasurement, customPropertyIdCondition,
                    startTime, endTime);
            List<Map<String, Object>> temps = this.queryGroupBy(sql);
            if(CollectionUtils.isEmpty(temps)){
                continue;
            }
            // Results from each measurement are appended to the same list, so a property stored in
            // several measurements can appear more than once.
            installAggregationResult(temps, result, startTime);
        }
        return result;
    }

    private List<Map<String, Object>> aggDisCountByCondition(RecordSet rs, Long startTime, Long endTime,
                                                             String customPropertyIdCondition) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = String.format("select custom_property_id,count(current_value) as procount from (select distinct current_value,custom_property_id  from %s where %s and " +
                            "(qs='good' or qs='1') and time >= %sms  and time < %sms) group by custom_property_id",
                    measurement,
                    customPropertyIdCondition, startTime, endTime);
            // This query uses rs.call("query") with the raw measurement name, unlike the methods
            // above, which go through getFinalMeasurement and queryGroupBy.
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if(CollectionUtils.isEmpty(temps)){
                continue;
            }
            for(Map<String,Object> temp:temps){
                String tempStr=(String) temp.get("custom_property_id");
                // The id is split at the first underscore only. Anything after it, including
                // further underscores, becomes the custom property id. An id with no underscore
                // would throw here.
                String[] parts = tempStr.split("_",2);
                String entityId=parts[0];
                String customPropertyId=parts[1];
                Object procount=temp.get("procount");
                Map<String,Object> map=new HashMap<>();
                map.put("entity_id",entityId);
                map.put("custom_property_id",customPropertyId);
                map.put("value",procount);
                // Every row is stamped with startTime rather than a bucket time.
                map.put("time",startTime);
                result.add(map);
            }
        }
        return result;
    }

    private List<Map<String, Object>> aggStateByCondition(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                          Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        List<Map<String, Object>> result = new ArrayList<>();
        // State queries only cover entity/property pairs that distinct() returned values for. When
        // it returns nothing, the result is an empty list and no InfluxDB client is opened.
        List<Map<String, Object>> distinctResult = distinct(rs, entityIds, customPropertyIds, startTime, endTime);
        if (distinctResult == null || distinctResult.size() == 0) {
            return new ArrayList<>();
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        List<String> measurementList = new ArrayList<>();
        for (String measurement : measurements) {
            measurementList.add(String.format("r._measurement ==\"%s\"", measurement));
        }
        String measurementFilter = String.join(" or ", measurementList);
        InfluxDBClient client = null;
        String sql = null;
        try {
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), dbName, "autogen");
            List<String> customPropertyIdList = new ArrayList<>();
            StringBuilder stateCountBuilder = new StringBuilder();
            List<String> countColList = new ArrayList<>();
            //查询一个实体属性的所有状态
            Map<String, List<Map<String, Object>>> entityIdPropertyIdStatusMap = distinctResult.stream()
                    .collect(Collectors.groupingBy(map -> map.get("entity_id") + "_" + map.get("custom_property_id")));
            // Each batch holds at most 30 stateCount columns, so one Flux query carries at most 30
            // stateCount steps and a final filter with at most 30 alternatives. Raising this makes
            // each query longer; lowering it means more queries per call.
            int partCount = 30;
            List<Map<String, Object>> colPartList = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String entityIdCustomPropertyId = entityId + "_" + customPropertyId;
                    if (!entityIdPropertyIdStatusMap.containsKey(entityIdCustomPropertyId)) {
                        continue;
                    }
                    // Key and value text is escaped before it is put into a Flux string literal.
                    String customPropertyIdCondition = String.format("r.custom_property_id ==\"%s\"", escapeFlux(entityIdCustomPropertyId));
                    customPropertyIdList.add(customPropertyIdCondition);
                    List<Map<String, Object>> statusList = entityIdPropertyIdStatusMap.get(entityIdCustomPropertyId);
                    for (Map<String, Object> statusMap : statusList) {
                        Object value = statusMap.get("value");
                        String rValue = null;
                        if (value instanceof String) {
                            rValue = String.format("\"%s\"", escapeFlux((String) value));
                        } else {
                            // Anything that is not a String goes into the Flux predicate unquoted
                            // through toString(). A null "value" would throw here, and the catch
                            // below would then drop every batch.
                            rValue = value.toString();
                        }
                        // The column name joins the entity_property key and the formatted state
                        // value, with dots turned into underscores. For example, "e1_p2" with
                        // value 1.5 gives "col_e1_p2_1_5". A string value keeps its quotes inside
                        // the name.
                        String countCol = ("col_" + entityIdCustomPropertyId + "_" + rValue).replace(".", "_");
                        stateCountBuilder.append("|> stateCount(fn:(r) => r._field==\"current_value\" and r."
                                + "custom_property_id == \"" + escapeFlux(entityIdCustomPropertyId) + "\" and r._value==" + rValue + ",column: \"" + escapeFlux(countCol) + "\") ");
                        // The final filter keeps only rows where one of this batch's stateCount
                        // columns equals 1. That selects the first row of each run of a given
                        // state.
                        countColList.add(String.format("r[\"%s\"]==1", escapeFlux(countCol)));
                        if (countColList.size() >= partCount) {
                            Map<String, Object> partData = new HashMap<>();
                            List<String> customPropertyIdPart = new ArrayList<>();
                            customPropertyIdPart.addAll(customPropertyIdList);
                            partData.put("customPropertyId", customPropertyIdPart);
                            partData.put("stateCountBuilder", stateCountBuilder.toString());
                            List<String> countColListPart = new ArrayList<>();
                            countColListPart.addAll(countColList);
                            partData.put("countColList", countColListPart);
                            //转为下一次分批使用
                            customPropertyIdList.clear();
                            // The property that filled the batch starts the next batch's filter
                            // too. Its remaining states still have to match r.custom_property_id,
                            // even though the entries already emitted went into the batch just
                            // closed.
                            customPropertyIdList.add(customPropertyIdCondition);
                            countColList.clear();
                            stateCountBuilder = new StringBuilder();
                            colPartList.add(partData);
                        }
                    }
                }
            }
            if (countColList.size() > 0) {
                Map<String, Object> partData = new HashMap<>();
                List<String> customPropertyIdPart = new ArrayList<>();
                customPropertyIdPart.addAll(customPropertyIdList);
                partData.put("customPropertyId", customPropertyIdPart);
                partData.put("stateCountBuilder", stateCountBuilder.toString());
                List<String> countColListPart = new ArrayList<>();
                countColListPart.addAll(countColList);
                partData.put("countColList", countColListPart);
                customPropertyIdList.clear();
                countColList.clear();
                colPartList.add(partData);
            }
            for (Map<String, Object> partData : colPartList) {
                List<String> customPropertyIdPart = (List<String>) partData.get("customPropertyId");
                String stateCountBuilderPart = (String) partData.get("stateCountBuilder");
                List<String> countColListPart = (List<String>) partData.get("countColList");
                String countColFilter = String.join(" or ", countColListPart);
                String filterCustomPropertyId = String.join(" or ", customPropertyIdPart);
                String filterTimeList = "";
                // When timeList is given, each batch's filter is also narrowed by the per-entity
                // time conditions from getFluxConditionByTimeList. That condition is built again
                // for every batch, from the full entity and property lists.
                if (timeList != null && timeList.size() > 0) {
                    List<String> entityIdCustomPropertyIdCondition = this.getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
                    //各个时间段设计的实体属性
                    String filterCustomPropertyIdTime = String.join(" or ", entityIdCustomPropertyIdCondition);
                    filterTimeList = String.format("and (%s) ", filterCustomPropertyIdTime);
                }
                sql = String.format("from(bucket: \"%s/%s\") "
                                + "|> range(start: %s, stop: %s) "
                                + "|> filter(fn:(r) => (%s) and (%s) %s and r._field==\"current_value\") "
                                + "%s "
                                + "|> filter(fn:(r)=>(%s)) ",
                        dbName,
                        "autogen",
                        startTime / 1000,
                        endTime / 1000,
                        measurementFilter,
                        filterCustomPropertyId,
                        filterTimeList,
                        stateCountBuilderPart,
                        countColFilter
                );
                List<FluxTable> tables = client.getQueryApi().query(sql);
                // Each batch's tables are parsed on their own with endTime, and the non-empty
                // results are appended in batch order.
                List<Map<String, Object>> partResult = this.getStateResultByFlux(tables, endTime);
                if (partResult.size() > 0) {
                    result.addAll(partResult);
                }
            }
        } catch (Exception e) {
            logger.error("influxdb服务，state查询异常, entityIds:{}, customPropertyIds:{}, startTime:{}, endTime:{}, sql:{}", entityIds, customPropertyIds, startTime, endTime, sql, e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
        return result;
    }

    private static String escapeRegex(String value) {
        StringBuilder sb = new StringBuilder();
        // String.valueOf makes a null value into the text "null" instead of throwing.
        for (char c : String.valueOf(value).toCharArray()) {
            // Regex metacharacters, and "/" (which ends an InfluxQL regex literal), get a
            // backslash in front, so ids match literally.
            if ("\\.+*?()|[]{}^$/".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String escapeFlux(String value) {
        // The backslash is escaped first, so the backslashes added for quotes and "${" are not
        // doubled. "${" is escaped so Flux does not read it as string interpolation.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("${", "\\${");
    }
}
