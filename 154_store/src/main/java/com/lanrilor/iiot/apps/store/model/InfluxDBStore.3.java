package com.lanrilor.iiot.apps.store.model;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple4;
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
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
    name = "iiot_influxdb",
    parent = "time_series_store",
    type = Model.ModelType.Data,
    displayName = "InfluxDB数据库存储操作"
)
public class InfluxDBStore extends BaseModel<InfluxDBStore> {
  private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);
  static InfluxDB influxDB = null;
  static String dbUrl = null;
  static String dbUsername = null;
  static String dbPassword = null;
  static String dbName = null;

  private String getWhereSqlByFilter(Filter filter){
    StringBuilder whereSql = new StringBuilder("where 1=1 ");
    if(filter!=null) {
      for(Object filterOp: filter){
        if(!(filterOp instanceof Filter.FilterOp)){
          continue;
        }
        Filter.FilterOp child = (Filter.FilterOp)filterOp;
        String field = child.getField().toString();
        Object value = child.getValue();
        String op = child.getOp();
        if("time".equals(field)){
          whereSql.append(String.format("and time %s %sms ", op, value));
          continue;
        }
        switch (op) {
          case "=":
          case "!=":
          case ">":
          case "<":
          case ">=":
          case "<=":
            if(value instanceof String) {
              whereSql.append(String.format("and %s %s '%s' ", field, op, value));
            }else {
              whereSql.append(String.format("and %s %s %s ", field, op, value));
            }
            break;
          case "in":
            List<String> valueList = (List<String>)value;
            String ps = valueList.stream().map(p -> "^"+p+"$").collect(Collectors.joining("|"));
            whereSql.append(String.format("and %s=~/%s/ ", field, ps));
            break;
          case "like":
            String valueStr = value.toString().replace("%", "");
            whereSql.append(String.format("and %s=~/%s/ ", field, valueStr));
            break;
          default:
            throw new AppException(String.format("不支持的逻辑符号:%s", op));

        }
      }
    }
    return whereSql.toString();
  }

  /**
   * 根据时间范围和filter条件查询记录数
   * */
  public long queryCountByFilterTimeList(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement, List<Map<String, Object>> timeList){
    if(timeList == null || timeList.size() == 0){
      return 0;
    }
    if(StringUtils.isBlank(database)){
      database = dbName;
    }

    Tuple4<List, List, Long, Long> entityIdPropertyIds = getQueryParamsFilter(filter);
    List<String> entityIds = entityIdPropertyIds.getItem1();
    List<String> customPropertyIds = entityIdPropertyIds.getItem2();
    Long startTime = entityIdPropertyIds.getItem3();
    Long endTime = entityIdPropertyIds.getItem4();
    List<String> entityIdCustomPropertyIdCondition =  getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);



    InfluxDBClient client = null;
    try {
      client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), dbName,
          "autogen");
      String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);
      String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);
      String query = String
          .format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => " +
                  "%s and (%s) and  r._field==\"current_value\") |> count(column: \"_value\")", dbName, "autogen",
              startTime / 1000, endTime / 1000, measurementFilter, filterCustomPropertyId);

      List<FluxTable> tables = client.getQueryApi().query(query);
      return (long) rs.getMeta().get("iiot_influxdb_flux").call("parseFluxCount", tables);

    } catch (Exception e) {
      logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}", entityIds, customPropertyIds, e);
    } finally {
      if (client != null) {
        try {
          client.close();
        } catch (Exception e) {
          logger.error("influxdb服务，state函数的client关闭异常", e);
        }
      }
    }
    return 0;
  }



  /**
   * 从filter中获取发杀查询参数取值
   * */
  private Tuple4<List, List, Long, Long> getQueryParamsFilter(Filter filter){
    List<String> customPropertyIdsParams = new ArrayList<>();
    Long startTime = 0L;
    Long endTime = 0L;
    for(Object filterOp: filter){
      if(!(filterOp instanceof Filter.FilterOp)){
        continue;
      }
      Filter.FilterOp child = (Filter.FilterOp)filterOp;
      String field = child.getField().toString();
      String op = child.getOp().toString();
      Object value = child.getValue();
      if("custom_property_id".equals(field)){
        if("in".equals(child.getOp())){
          customPropertyIdsParams.addAll((List<String>)value);
          continue;
        }
        if("like".equals(child.getOp())){
          customPropertyIdsParams.add(value.toString().replace("%",""));
          continue;
        }
        if("=".equals(child.getOp())){
          customPropertyIdsParams.add(value.toString().replace("%",""));
          continue;
        }
      }
      if("time".equals(field)){
        if(">".equals(op) || ">=".equals(op)){
          startTime = (Long) value;
          continue;
        }
        if("<".equals(op) || "<=".equals(op)){
          endTime = (Long) value;
          continue;
        }
      }
    }

    List<String> entityIds = new ArrayList<>();
    List<String> customPropertyIds = new ArrayList<>();
    for(String customPropertyIdsParam: customPropertyIdsParams){
      int index = customPropertyIdsParam.indexOf("_");
      String entityId = customPropertyIdsParam.substring(0, index);
      String customPropertyId = customPropertyIdsParam.substring(index+1);
      if(entityIds.indexOf(entityId) <0){
        entityIds.add(entityId);
      }
      if(customPropertyIds.indexOf(customPropertyId)<0){
        customPropertyIds.add(customPropertyId);
      }
    }
    return new Tuple4(entityIds, customPropertyIds, startTime, endTime);

  }

  private String getCountSqlFromFilter(Filter filter, String countField, String database, String retentionPolicy, String measurement,
      List<List<String>> finalConditionList) {
    measurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
    StringBuilder whereSql = new StringBuilder("where 1=1 ");
    if(filter!=null) {
      for(Object filterOp: filter){
        if(!(filterOp instanceof Filter.FilterOp)){
          continue;
        }
        Filter.FilterOp child = (Filter.FilterOp)filterOp;
        String field = child.getField().toString();
        Object value = child.getValue();
        String op = child.getOp();
        if("time".equals(field)){
          whereSql.append(String.format("and time %s %sms ", op, value));
          continue;
        }
        switch (op) {
          case "=":
          case "!=":
          case ">":
          case "<":
          case ">=":
          case "<=":
            if(value instanceof String) {
              whereSql.append(String.format("and %s %s '%s' ", field, op, value));
            }else {
              whereSql.append(String.format("and %s %s %s ", field, op, value));
            }
            break;
          case "in":
            List<String> valueList = (List<String>)value;
            String ps = String.join("|", valueList);
            whereSql.append(String.format("and %s=~/^%s$/ ", field, ps));
            break;
          case "like":
            String valueStr = value.toString().replace("%", "");
            whereSql.append(String.format("and %s=~/%s/ ", field, valueStr));
            break;
          default:
            throw new AppException(String.format("不支持的逻辑符号:%s", op));

        }
      }
    }
    return String.format("SELECT count(%s) FROM %s %s", countField, measurement, whereSql);
  }

  private String getCountGroupSqlFromFilter(Filter filter, String database,
      String retentionPolicy, String measurement, String countFiled, String groupByStr) {
    measurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
    String whereSql = this.getWhereSqlByFilter(filter);

    return String
        .format("SELECT count(%s) as value FROM %s %s group by %s ", countFiled,
            measurement, whereSql, groupByStr);
  }

  private String getGroupSqlFromFilter(Filter filter, String database, String retentionPolicy,
      String measurement, long beforeTime, String groupBy, String interval) {
    measurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
    StringBuilder whereSql = new StringBuilder("where 1=1 ");

    if(filter!=null) {
      for(Object filterOp: filter){
        if(!(filterOp instanceof Filter.FilterOp)){
          continue;
        }
        Filter.FilterOp child = (Filter.FilterOp)filterOp;
        String field = child.getField().toString();
        Object value = child.getValue();
        String op = child.getOp();
        if("time".equals(field)){
          whereSql.append(String.format("and time %s %sms ", op, value));
          continue;
        }
        switch (op) {
          case "=":
          case "!=":
          case ">":
          case "<":
          case ">=":
          case "<=":
            if(value instanceof String) {
              whereSql.append(String.format("and %s %s '%s' ", field, op, value));
            }else {
              whereSql.append(String.format("and %s %s %s ", field, op, value));
            }
            break;
          case "in":
            List<String> valueList = (List<String>)value;
            String ps = String.join("|", valueList);
            whereSql.append(String.format("and %s=~/^%s$/ ", field, ps));
            break;

          default:
            throw new AppException(String.format("不支持的逻辑符号:%s", op));

        }
      }
    }
    return String.format("select time, FIRST(current_value) as value,FIRST(qs) as qs  from %s  %s and time > %sms group by time(%s),%s ", measurement, whereSql, beforeTime, interval, groupBy);
  }

  private String getConditionSqlByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList){
    List<String> entityIdConditionList = new ArrayList<>();
    for(String entityId: entityIds){
      List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean->entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
      if(timeByEntity.size()==0){
        continue;
      }

      List<String> entityCustomPropertyIds = new ArrayList<>();
      for(String customPropertyId: customPropertyIds){
        entityCustomPropertyIds.add(escapeRegexLiteral(entityId+"_"+customPropertyId));
      }

      List<String> timeConditionList = new ArrayList<>();
      for(Map<String, Object> timeItem: timeByEntity){
        Long startTimeByCondition = (Long)timeItem.get("start_time");
        Long endTimeByCondition = (Long)timeItem.get("end_time");
        String timeConditionItem = String.format("(time >= %sms and time < %sms)", startTimeByCondition, endTimeByCondition);
        timeConditionList.add(timeConditionItem);
      }
      String timeCondition = String.join(" or ", timeConditionList);
      String pidCondition = String.join("|",entityCustomPropertyIds);
      String conditionByEntity = String.format("(custom_property_id =~/%s/ and (%s))",pidCondition, timeCondition);
      entityIdConditionList.add(conditionByEntity);
    }
    if(entityIdConditionList.size()>0){
      return String.format("(%s)",  String.join(" or ", entityIdConditionList));
    }
    return "";
  }

  private List<String> getFluxConditionByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList){
    List<String> result = new ArrayList<>();
    for(String entityId: entityIds){
      List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean->entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
      if(timeByEntity.size()==0){
        continue;
      }

      List<String> entityCustomPropertyIds = new ArrayList<>();
      for(String customPropertyId: customPropertyIds){
        entityCustomPropertyIds.add(String.format("r.custom_property_id == \"%s\"",entityId+"_"+customPropertyId));

      }
      String entityIdCustomPropertyIdCondition = String.join(" or ", entityCustomPropertyIds);

      List<String> entityIdTimeList = new ArrayList<>();
      for(Map<String, Object> timeItem: timeByEntity) {
        Long startTimeByCondition = (Long) timeItem.get("start_time");
        String startTime = DateUtil.toUtcStr(startTimeByCondition);
        Long endTimeByCondition = (Long) timeItem.get("end_time");
        String endTime = DateUtil.toUtcStr(endTimeByCondition);

        String timeConditionItem = String
            .format("(r._time >= %s and r._time < %s )", startTime, endTime);

        entityIdTimeList.add(timeConditionItem);
      }
      String timeCondition = String.join(" or ", entityIdTimeList);
      String entityIdCondition = String.format("((%s) and (%s))",entityIdCustomPropertyIdCondition,
          timeCondition);
      result.add(entityIdCondition);
    }
    return result;
  }

  private static String escapeRegexLiteral(String value) {
    StringBuilder sb = new StringBuilder();
    for (char c : String.valueOf(value).toCharArray()) {
      if ("\\.+*?()|[]{}^$/".indexOf(c) >= 0) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private String getAggregationSql(String database, String retentionPolicy, String measurement,
      String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime,
      Long endTime){
     return getAggregationSql(database, retentionPolicy, measurement, method, field, entityIds, customPropertyIds, startTime, endTime, null);
  }

  private String getAggregationSql(String database, String retentionPolicy, String measurement,
      String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime,
      Long endTime, List<Map<String, Object>> timeList){
    String customPropertyIdCondition = "";

    if(StringUtils.isBlank(retentionPolicy)){
      retentionPolicy = "autogen";
    }

    String finalMeasurement = String.format("\"%s\".\"%s\".\"%s\"", database, retentionPolicy, measurement);
    if(timeList!=null && timeList.size()!=0){
      customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);
    }
    else {
      StringBuilder sbPid = new StringBuilder();
      for (String entityId : entityIds) {
        for (String customPropertyId : customPropertyIds) {
          sbPid.append("^").append(escapeRegexLiteral(entityId + "_" + customPropertyId)).append("$")
              .append("|");
        }
      }
      sbPid.setLength(sbPid.length() - 1);
      customPropertyIdCondition = String.format("custom_property_id=~/%s/", sbPid);
    }
    String methodField = String.format("%s(%s)", method, field);
    if("discount".equals(method)){
      methodField = String.format("count(distinct(%s))", field);
    }else if("stddev".equals(method)){
      methodField = String.format("sqrt( (count(\"%s\")-1)/count(\"%s\") * pow(stddev(\"%s\"), 2) )", field, field, field);
    }else if("variance".equals(method)){
      methodField = String.format("(count(\"%s\")-1)/count(\"%s\") * pow(stddev(\"%s\"), 2)", field, field, field);
    }
    return String.format("select %s as value from %s where %s and time >= %sms and time < %sms and (qs='good' or qs='1') group by custom_property_id", methodField, finalMeasurement, customPropertyIdCondition, startTime, endTime);
  }


  public List<Map<String, Object>> queryGroup(RecordSet rs, String sql){
    QueryResult results = influxDB.query(new Query(sql, dbName));
    QueryResult.Result oneResult = results.getResults().get(0);
    if(oneResult.getSeries()==null || oneResult.getSeries().size()==0){
      return new ArrayList<>();
    }
    List<Map<String, Object>> result = new ArrayList<>();
    for(QueryResult.Series series: oneResult.getSeries()){
      List<String> columns = series.getColumns();
      List<List<Object>> values = series.getValues();
      List<Map<String, Object>> resultByProperty = new ArrayList<>();
      Map<String, String> tags = series.getTags();
      String customPropertyIdStr = MapUtils.getString(tags, "custom_property_id");
      for(List<Object> value: values){
        Map<String, Object> row = new HashMap<>();
        for(String column: columns){
          int index = columns.indexOf(column);
          Object v = value.get(index);
          row.put(column, v);
        }
        row.put("custom_property_id", customPropertyIdStr);
        resultByProperty.add(row);

      }
      result.addAll(resultByProperty);
    }

    return result;
  }

  private List<Map<String, Object>> queryGroupBy(String sql){
    QueryResult results = influxDB.query(new Query(sql, dbName));
    QueryResult.Result oneResult = results.getResults().get(0);
    if(oneResult.getSeries()==null || oneResult.getSeries().size()==0){
      return new ArrayList<>();
    }
    List<Map<String, Object>> result = new ArrayList<>();

    for(QueryResult.Series series: oneResult.getSeries()){
      Map<String, Object> resultByPropertyId = new HashMap<>();
      List<String> columns = series.getColumns();
      List<List<Object>> values = series.getValues();
      List<Map<String, Object>> resultByProperty = new ArrayList<>();

      Map<String, String> tags = series.getTags();
      String tagStr = MapUtils.getString(tags, "custom_property_id");
      //拆分entity_id与custom_property_id
      int eIndex = tagStr.indexOf("_");
      String entityId = tagStr.substring(0, eIndex);
      String propertyId = tagStr.substring(eIndex+1);
      tags.put("entity_id", entityId);
      tags.put("custom_property_id", propertyId);

      resultByPropertyId.put("tags", tags);

      for(List<Object> value: values){
        Map<String, Object> row = new HashMap<>();
        for(String column: columns){
          int index = columns.indexOf(column);
          Object v = value.get(index);
          row.put(column, v);
        }

        resultByProperty.add(row);
      }
      resultByPropertyId.put("values", resultByProperty);
      result.add(resultByPropertyId);
    }

    return result;
  }



  private Object parseCurrentValueByMeasurement(String measurement, Map<String, Object> fields){
    Object currentValue;
    switch (measurement){
      case "device_tag_value_boolean":
        currentValue = MapUtils.getBoolean(fields,"current_value");
        break;
      case "device_tag_value_double":
    	//double float类型处理方法
        currentValue = MapUtils.getDouble(fields,"current_value");
        break;
      case "device_tag_value_int":
        currentValue = MapUtils.getInteger(fields,"current_value");
        break;
      default:
        currentValue = MapUtils.getString(fields,"current_value");
        break;
    }
    return currentValue;
  }

  @MethodService(description = "max最大值")
  public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    try {
      List<Map<String, Object>> result = new ArrayList<>();
      Set<String> measurements = new HashSet<>();
      measurements.add("device_tag_value_int");
      measurements.add("device_tag_value_double");

      for (String measurement : measurements) {
        String sql = getAggregationSql(dbName, "", measurement, "max",
            "current_value", entityIds, customPropertyIds, startTime, endTime);
        List<Map<String, Object>> groupResult = queryGroupBy(sql);
        installAggregationResult(groupResult, result, startTime);

      }
      return result;
    } catch (Exception e) {
      logger.error(
          "influxdbStore 查询max异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
          rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
    }
    return new ArrayList<>();
  }

}
