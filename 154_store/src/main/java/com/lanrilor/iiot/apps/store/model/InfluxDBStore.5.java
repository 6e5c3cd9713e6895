package com.lanrilor.iiot.apps.store.model;
import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.AdjacentUtils;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.iiot.apps.store.common.FilterUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_influxdb",parent = "time_series_store",type = Model.ModelType.Data,displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends BaseModel<InfluxDBStore> {

    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);
    static String dbName = null;

    private List<Map<String, Object>> adjacentData(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<String> finalCustomPropertyIds = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    // The combined key is entityId + "_" + customPropertyId, for example "e1" and
                    // "p2" give "e1_p2". Results are split on "_" later, so an ID that itself
                    // contains "_" would be split at the wrong place.
                    String finalCustomPropertyId = entityId + "_" + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            //数值类型属性所在的测量表
            Set<String> measurements =new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");

            // The value before startTime seeds the adjacent calculation, so the first row of each
            // key in the window has a predecessor. A key with no earlier value gets null from the
            // map, and getAdjacent receives that null.
            Map<String,Double> preCustomPropertyIdValue = getInitLastData(rs,entityIds,customPropertyIds,startTime);
            List<Map<String, Object>> result = new ArrayList<>();
            // measurements is a HashSet, so the int and double tables are read in no fixed order.
            // Rows for the same key from the two tables are not merged into one time order.
            for (String measurement : measurements) {
                Integer limit=5000,offset=0;
                Boolean hasNext=true;
                while(hasNext){
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime,limit,offset);
                    //执行查询
                    List<Map<String, Object>> queryList = query(rs,sql);
                    if(queryList==null){
                        queryList=new ArrayList<>();
                    }
                    // A short page ends the loop. A page of exactly 5000 rows causes one more
                    // query, which comes back empty and then stops. For example 12000 rows are
                    // read at offsets 0, 5000 and 10000.
                    if(queryList.size()<limit){
                        hasNext=false;
                    }
                    for (Map<String, Object> item : queryList) {
                        String customPropertyId = (String) item.get("custom_property_id");
                        // current_value must be present and parse as a double. A null or
                        // non-numeric value throws, and the catch below drops every row already
                        // collected.
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue));
                        // The split takes only parts [0] and [1]. A key "e_1_p2" yields entity "e"
                        // and property "1", and any parts after the second are dropped.
                        String[] customPropertyIdPart = customPropertyId.split("_");
                        resultItem.put("entity_id", customPropertyIdPart[0]);
                        resultItem.put("custom_property_id", customPropertyIdPart[1]);
                        resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
                        result.add(resultItem);
                        // The current value becomes the predecessor of the next row with the same
                        // key. This only gives neighbouring pairs because the query orders by
                        // time, and it only holds within one measurement, since each measurement
                        // is read in full before the next.
                        preCustomPropertyIdValue.put(customPropertyId, currentValue);
                    }
                    offset+=limit;
                }

            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询{}异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", adjacentType.getFunctionName(), rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @MethodService(description = "获取指定时间、物实体下的属性的last值，只查最近一个月")
    public Map getInitLastData(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime) {
        Map<String,Double> preCustomPropertyIdValue =new HashMap<>();
        //只查最近一个月
        Long beforeOneMonth = startTime - 30L * 24 * 60 * 60 * 1000;
        List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
        if(lastData!=null) {
            for (Map<String, Object> dataItem : lastData) {
                // Entries with a null value are skipped, so those keys stay absent from the map.
                if (dataItem.get("value") == null) {
                    continue;
                }
                // The key is built the same way as in adjacentData, so lookups there find these
                // values.
                String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId,value);
            }
        }
        return preCustomPropertyIdValue;
    }

    private String getQuerySql(String measurement, List<String> finalCustomPropertyIds, Long startTime, Long endTime,Integer limit,Integer offset) {
        String database = dbName;
        String retentionPolicy = "autogen";
        // The measurement is fully qualified as "db"."autogen"."measurement". dbName is static and
        // shared by every instance; it is null until something assigns it.
        String finalMeasurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
        //转义正则元字符和分隔符，按属性ID精确匹配
        String customPropertyIdsCondition = finalCustomPropertyIds.stream().map(customPropertyId -> "^" + customPropertyId.replaceAll("[\\\\^$.|?*+()\\[\\]{}/]", "\\\\$0") + "$").collect(Collectors.joining("|"));
        // The time range is half-open, start inclusive and end exclusive, with both bounds given
        // in milliseconds through the ms suffix.
        String whereSql = String.format("where custom_property_id=~/%s/ and time >= %sms and time < %sms", customPropertyIdsCondition, startTime, endTime);
        // LIMIT/OFFSET paging only stays stable because of the time ordering before it.
        String limitStr=String.format(" LIMIT %s OFFSET %s",limit,offset);
        String orderBy="order by time  ";
        return String.format("SELECT custom_property_id,current_value FROM %s %s %s %s", finalMeasurement, whereSql,orderBy,limitStr);
    }

    @MethodService(description = "maxByTime按时间间隔最大值")
    public List<Map<String, Object>> maxByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs,"max", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "minByTime按时间间隔最小值")
    public List<Map<String, Object>> minByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"min", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "sumByTime按时间间隔求和值")
    public List<Map<String, Object>> sumByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"sum", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "avgByTime按时间间隔求和值")
    public List<Map<String, Object>> avgByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        // The average is passed on as "mean", the name of the InfluxDB function.
        return aggregationByTime(rs,"mean", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "firstByTime按时间间隔第一条值")
    public List<Map<String, Object>> firstByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"first", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "middleByTime按时间间隔中位数")
    public List<Map<String, Object>> middleByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        // The median is passed on as "median".
        return aggregationByTime(rs,"median", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "lastByTime按时间间隔最后一条值")
    public List<Map<String, Object>> lastByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"last", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "countByTime按时间间隔计数值")
    public List<Map<String, Object>> countByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"count", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "spreadByTime按时间间隔极差值")
    public List<Map<String, Object>> spreadByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"spread", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "discountByTime按时间间隔去重计数值")
    public List<Map<String, Object>> discountByTime(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Integer interval,Long startTime,Long endTime) {
        return aggregationByTime(rs,"discount", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "searchTimeList查询条件滤波范围")
    public List<Map<String, Object>> searchTimeList(RecordSet rs, List<String> entityIds, String condition, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        // A blank condition returns an empty list before anything is parsed or queried.
        if(StringUtils.isBlank(condition)) {
            return result;
        }
        Filter filter = Filter.parse(condition);
        //解析所有条件中的属性
        List<String> propertyIds = FilterUtils.getAllConditionFields(filter);
        List<Map<String, Object>> propertyStateList = new ArrayList<>();
        try {
            //当前时间的 上一时间的最近状态（state）
            List<Map<String, Object>> lastPropertyData = (List) rs.call("last", new Object[]{entityIds, propertyIds, 0L, startTime});
            if(lastPropertyData!=null && lastPropertyData.size()>0) {
                for (Map<String, Object> propertyItem : lastPropertyData) {
                    //为了不和 下一个status的时间冲突，自动减去1 个毫秒
                    propertyItem.put("time", startTime - 1L);
                }
                propertyStateList.addAll(lastPropertyData);
            }
            //获取当前时间之后的 状态（state）
            List<Map<String, Object>> statePropertyData = (List) rs.call("state", new Object[]{entityIds, propertyIds, startTime, endTime});
            if(statePropertyData!=null && statePropertyData.size()>0) {
                for (Map<String, Object> propertyItem : statePropertyData) {
                    Object time = propertyItem.get("time");
                    propertyItem.put("time", time);
                }
                propertyStateList.addAll(statePropertyData);
            }
        } catch (Exception e) {
            // The exception itself is not logged here, only the inputs.
            logger.error("条件滤波异常, 实体id:{}, 条件：{}, 开始时间:{}, 结束时间:{}", entityIds, condition, startTime, endTime);
            return new ArrayList<>();
        }
        // When there is no state at all, evaluating the condition is skipped and an empty list is
        // returned.
        if(propertyStateList.size()==0) {
            return new ArrayList<>();
        }
        // The timeList returned here is used without a null check. A null result would throw on
        // size().
        List<Map<String, Object>> timeList = (List<Map<String, Object>>) rs.getMeta().get("iiot_poland").call("parsePolandList", new Object[]{condition, propertyStateList, endTime});
        //有开始时间但没有结束时间的区间，以传过来的结束时间补齐
        if(timeList.size()>0 ) {
            for (Map<String, Object> timeItem : timeList) {
                // An interval still open at the end of the data is closed at endTime, so every
                // returned interval with a start also has an end.
                if(timeItem.get("start_time")!=null && timeItem.get("end_time")==null) {
                    timeItem.put("end_time", endTime);
                }
            }
        }
        return timeList;
    }

    @MethodService(description = "maxByTimeList查询条件滤波最大值")
    public List<Map<String, Object>> maxByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"max", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "minByTimeList查询条件滤波最小值")
    public List<Map<String, Object>> minByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"min", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "sumByTimeList查询条件滤波求和值")
    public List<Map<String, Object>> sumByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"sum", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "avgByTimeList查询条件滤波平均值")
    public List<Map<String, Object>> avgByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"avg", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "firstByTimeList查询条件滤波首条值")
    public List<Map<String, Object>> firstByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"first", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "lastByTimeList查询条件滤波最后一条值")
    public List<Map<String, Object>> lastByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"last", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "spreadByTimeList查询条件滤波极差值")
    public List<Map<String, Object>> spreadByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"spread", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "middleByTimeList查询条件滤波极中位数值")
    public List<Map<String, Object>> middleByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        // An empty or null interval list short-circuits to an empty result without calling
        // aggByTimeList. The same guard applies to count, discount and state.
        if(timeList==null || timeList.size()==0) {
            return new ArrayList<>();
        }
        return aggByTimeList(rs,"median", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "countByTimeList查询条件滤波极计数值")
    public List<Map<String, Object>> countByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        if(timeList==null || timeList.size()==0) {
            return new ArrayList<>();
        }
        return aggByTimeList(rs,"count", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "discountByTimeList查询条件滤波极去重计数值")
    public List<Map<String, Object>> discountByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        if(timeList==null || timeList.size()==0) {
            return new ArrayList<>();
        }
        return aggByTimeList(rs,"discount", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "varianceByTimeList查询条件滤波极方差值")
    public List<Map<String, Object>> varianceByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"variance", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "stddevByTimeList查询条件滤波极标准差值")
    public List<Map<String, Object>> stddevByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        return aggByTimeList(rs,"stddev", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @MethodService(description = "stateByTimeList查询条件滤波极状态聚合值")
    public List<Map<String, Object>> stateByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> timeList) {
        if(timeList == null || timeList.size()==0) {
            return new ArrayList<>();
        }
        // A failure during state aggregation is logged and returned as an empty list rather than
        // passed on to the caller.
        try {
            return aggStateByCondition(rs, entityIds, customPropertyIds, startTime, endTime, timeList);
        } catch (Exception e) {
            logger.error("influxdbStore 查询stateByTimeList异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @MethodService(description = "adjacentSumByTimeList查询条件滤波极 相邻和值")
    public List<Map<String, Object>> adjacentSumByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> entityIdTimeList){
        return aggAdjacentByTimeList(rs,AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @MethodService(description = "adjacentDiffByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentDiffByTimeList(RecordSet rs,List<String> entityIds,List<String> customPropertyIds,Long startTime,Long endTime,List<Map<String, Object>> entityIdTimeList){
        return aggAdjacentByTimeList(rs,AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

}
