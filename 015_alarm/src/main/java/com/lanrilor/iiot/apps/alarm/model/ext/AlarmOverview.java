/*
 * Fills a one-row weekly alarm report. search runs the parent search, asks the default time-series
 * store for alarm counts since Monday 00:00, and writes five per-level totals and their sum into
 * the first returned row. getAlarmRanking runs a similar count grouped by entity and returns the
 * ten highest entities as name-to-count maps. When the filter carries a project_id, both methods
 * load that project's entity ids from iiot_thing_entity and drop counts from other entities.
 * getWeekDayStartTime and getDayStartTime supply the week-start boundary that both queries share.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.alarm.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_overview_model", type = SDK.Model.ModelType.Data, parent = "iiot_thing_overview_model", displayName = "报警统计报表")
public class AlarmOverview extends Model {

  private static final Logger logger = LoggerFactory.getLogger(AlarmOverview.class);

  //统计项
  static Property alarms_week_count = Property.Integer().displayName("本周报警数");
  /**
   * Each of these field names is also the string key that search checks in properties and writes
   * into the row, so renaming one means changing both places.
   */
  static Property alarms_crux_week_count = Property.Integer().displayName("本周关键报警数");
  static Property alarms_important_week_count = Property.Integer().displayName("本周重要报警数");
  static Property alarms_commonly_week_count = Property.Integer().displayName("本周一般报警数");
  static Property alarms_secondary_week_count = Property.Integer().displayName("本周次要报警数");
  static Property alarms_tips_week_count = Property.Integer().displayName("本周提示报警数");

  /**
   * When the parent returns no rows, the empty result comes back unchanged. Otherwise only row 0
   * gets the counts, and only for column names listed in properties.
   */
  @Override
  public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties,
                                          Integer limit, Integer offset, String order) {
    List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(AlarmOverview.class,
        "search", new Object[]{filter, properties, limit, offset, order});
    if (CollectionUtils.isEmpty(valuesList)) {
      return valuesList;
    }
    String projectId = null;
    if (filter != null) {
      projectId = (String) FilterParamsUtils.getParamsFromFilter(filter, "project_id");
    }
    // The store model name is looked up on each call, so counts come from whichever store
    // time_series_store reports as its default.
    String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
    List<Map<String, Object>> alarmResult = null;
    // Counts rows whose time is after this week's Monday midnight and whose is_not tag is "0".
    Filter filterIsNot = Filter.greater("time", getWeekDayStartTime().getTime());//设置开始时间 本周的 起始 周一
    filterIsNot.and(Filter.equal("is_not", "0"));
    // With a project, counts are grouped by entity and level so each group can be checked against
    // the project's entities below. Without one, grouping by level alone already gives the totals.
    if (StringUtils.isNotBlank(projectId)) {  //按照项目查询
      alarmResult = (List<Map<String, Object>>) rs.getMeta()
          .get(storeModelName).call("queryCountGroupByFilter",
              new Object[]{filterIsNot, AlarmConstant.DATABASE_ALARM, "", "iiot_alarm_history", "trigger_time", "entity_id,alarm_type"});
    } else { //查询所有项目
      alarmResult = (List<Map<String, Object>>) rs.getMeta()
          .get(storeModelName).call("queryCountGroupByFilter",
              new Object[]{filterIsNot, AlarmConstant.DATABASE_ALARM, "", "iiot_alarm_history", "trigger_time", "alarm_type"});
    }

    Map<String, String> entityMap = new HashMap<>();
    if (StringUtils.isNotBlank(projectId)) {  //按照项目查询
      // Loads only ids, with a limit of ten million. A project with no entities yields an empty
      // list instead of a report row.
      List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("project_id", projectId),
          Arrays.asList("id"), 10000000, 0, null);
      if (entityList == null || entityList.size() == 0) {
        return new ArrayList<>();
      }
      for (Map<String, Object> entityItem : entityList) {
        // Only the keys matter, because the map serves as a set for membership tests.
        entityMap.put(entityItem.get("id").toString(), "");
      }
    }


    Long alarms_crux_week_count = 0L;//一级
    Long alarms_important_week_count = 0L;  // 二级
    Long alarms_commonly_week_count = 0L;   //  三级
    Long alarms_secondary_week_count = 0L;
    Long alarms_tips_week_count = 0L;
    // With no groups, all five counters stay at zero and the report still shows zeros.
    if (alarmResult == null || alarmResult.size() <= 0){
      //如果查询不到数据 直接降 默认统计结果直接赋值
    }else {
      for (Map<String, Object> alarmItem : alarmResult) { //遍历统计结果
        // Each group carries its tag values under tags and its aggregates under values. Only the
        // first value entry is read.
        Map<String, String> tags = (Map<String, String>) alarmItem.get("tags");
        String alarmType = tags.get("alarm_type");
        List<Map<String, Object>> values = (List<Map<String, Object>>) alarmItem.get("values");
        if (values == null || values.size() == 0){
          continue;
        }
        if (StringUtils.isNotBlank(projectId)) {  //按照项目过滤
          String entity_id = tags.get("entity_id");
          if (!entityMap.containsKey(entity_id)) {
            continue;
          }
        }
        Map<String, Object> valueItem = values.get(0);
          Long total = NumberUtils.getLongValue(valueItem.get("value"));
          // alarm_type "0" to "4" each pick one of five counters, and any other type is skipped
          // and so left out of the weekly total. Example: groups (e1,"0",3), (e2,"0",2) and
          // (e1,"4",1) give crux 5, tips 1 and a total of 6.
          if ("0".equals(alarmType)) {  // 一级
            alarms_crux_week_count += total;
          } else if ("1".equals(alarmType)) { //二级
            alarms_important_week_count += total;
          } else if ("2".equals(alarmType)) {
            alarms_commonly_week_count += total;
          } else if ("3".equals(alarmType)) {
            alarms_secondary_week_count += total;
          } else if ("4".equals(alarmType)) {
            alarms_tips_week_count += total;
          }
      }
    }

    Long alarms_week_count = alarms_crux_week_count + alarms_important_week_count + alarms_commonly_week_count + alarms_secondary_week_count + alarms_tips_week_count;

    //结果集赋值
    if (properties.contains("alarms_week_count")) {
      // Only row 0 receives the figures, since the report is a single summary row.
      valuesList.get(0).put("alarms_week_count", alarms_week_count);
    }
    if (properties.contains("alarms_crux_week_count")) {
      valuesList.get(0).put("alarms_crux_week_count", alarms_crux_week_count);
    }
    if (properties.contains("alarms_important_week_count")) {
      valuesList.get(0).put("alarms_important_week_count", alarms_important_week_count);
    }
    if (properties.contains("alarms_commonly_week_count")) {
      valuesList.get(0).put("alarms_commonly_week_count", alarms_commonly_week_count);
    }
    if (properties.contains("alarms_secondary_week_count")) {
      valuesList.get(0).put("alarms_secondary_week_count", alarms_secondary_week_count);
    }
    if (properties.contains("alarms_tips_week_count")) {
      valuesList.get(0).put("alarms_tips_week_count", alarms_tips_week_count);
    }


    return valuesList;
  }


  /**
   * Finds Monday of the current week at 00:00 local time. Calendar numbers Sunday 1 and Monday 2,
   * so adding 2 minus the weekday steps back to Monday; for Wednesday (4) that adds -2 days.
   * Sunday is first raised to 8, so it goes back six days to the preceding Monday rather than
   * forward one.
   */
  private Date getWeekDayStartTime() {
    Date date = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    int dayofweek = cal.get(Calendar.DAY_OF_WEEK);
    if (dayofweek == 1) {
      dayofweek = dayofweek + 7;
    }
    cal.add(Calendar.DATE, 2 - dayofweek);

    return getDayStartTime(cal.getTime());
  }


  /**
   * Truncates to midnight of the given day in the default time zone; a null date means today.
   */
  private java.sql.Timestamp getDayStartTime(Date d) {
    Calendar calendar = Calendar.getInstance();
    if (null != d)
      calendar.setTime(d);

    calendar.set(calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DATE),
        0, 0, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return new java.sql.Timestamp(calendar.getTimeInMillis());
  }

  /**
   * Parses yyyy-MM-dd HH:mm:ss text. On a parse error it logs and returns the current time instead
   * of throwing.
   */
  private Date stringToDate(String s) {
    DateFormat format;
    Date date = new Date();
    try {
      format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      date = format.parse(s);
    } catch (ParseException e) {
      logger.error("时间转换错误, string = {}", s, e);
    }
    return date;
  }

  /**
   * Ranks entities by alarm rows since Monday midnight and returns at most ten single-entry maps
   * of entity name to count, largest first.
   */
  @SDK.MethodService(description = "获取7日设备报警排行", name = "getAlarmRanking", auth = "getAlarmRanking")
  public List<Map<String, Integer>> getAlarmRanking(RecordSet rs, Filter filter) {
    String projectId = null;
    if (filter != null) {
      projectId = (String) FilterParamsUtils.getParamsFromFilter(filter, "project_id");
    }
    String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
    // This count is grouped by entity_id only and carries no is_not condition, so it covers every
    // row since the week start.
    List<Map<String, Object>> alarmResult = (List<Map<String, Object>>) rs.getMeta()
        .get(storeModelName).call("queryCountGroupByFilter",
            new Object[]{Filter.greater("time", getWeekDayStartTime().getTime()), AlarmConstant.DATABASE_ALARM, "", "iiot_alarm_history", "trigger_time", "entity_id"});

    if (alarmResult == null || alarmResult.size() == 0) {
      return new ArrayList<>();
    }
    List<Map<String, Object>> entityList = null;
    Map<String, String> entityMap = new HashMap<>();
    if (StringUtils.isNotBlank(projectId)) {  //按照项目查询
      entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("project_id", projectId),
              Arrays.asList("id"), 10000000, 0, null);
      if (entityList == null || entityList.size() == 0) {
        return new ArrayList<>();
      }

      for (Map<String, Object> entityItem : entityList) {
        entityMap.put(entityItem.get("id").toString(), "");
      }
    }

    //取值 设备名称 间隔 设备的报警数量
    List<Map<String, Object>> alarmCountList = new ArrayList<>();
    for (Map<String, Object> alarmItem : alarmResult) { //遍历统计结果
      Map<String, String> tags = (Map<String, String>) alarmItem.get("tags");
      String entityId = tags.get("entity_id");
      List<Map<String, Object>> values = (List<Map<String, Object>>) alarmItem.get("values");
      if (values == null || values.size() == 0){
        continue;
      }
      Map<String, Object> valueItem = values.get(0);
      Long total = NumberUtils.getLongValue(valueItem.get("value"));
      Map<String, Object> alarmCountItem = new HashMap<>();
      alarmCountItem.put("entity_id", entityId);
      alarmCountItem.put("total", total);
      alarmCountList.add(alarmCountItem);
    }
    // Sorts in descending order before project filtering and name lookup, so the ten taken are the
    // top ten that pass both checks.
    alarmCountList.sort(Comparator.comparing(bean -> (Long) bean.get("total"), Comparator.reverseOrder()));
    List<Map<String, Integer>> result = new ArrayList<>();
    for (Map<String, Object> resultItem : alarmCountList) {
      if (StringUtils.isNotBlank(projectId)) {
        if (!entityMap.containsKey(resultItem.get("entity_id").toString())) {
          continue;
        }
      }
      // Entities whose name is null are skipped and do not use one of the ten slots.
      String name = getEntityNameById(rs, resultItem.get("entity_id").toString());
      if (name == null){
        continue;
      }
      //将结果转为 map
      Map<String, Integer> map = new HashMap<>();
      // The total is narrowed to Integer through its text form. Each map holds one entry, so two
      // entities with the same name stay as separate list items.
      map.put(name, Integer.valueOf(resultItem.get("total").toString()));
      result.add(map);
      if (result.size() >= 10) {
        break;
      }
    }
    return result;
  }

  private String getEntityNameById(RecordSet rs, String entityId) {
    // A blank id gives an empty name rather than null, so such a row is kept in the ranking.
    if (StringUtils.isBlank(entityId)) {
      return "";
    }
    // One browse per ranked row visited, until ten results are collected.
    Object name = rs.getMeta().get("iiot_thing_entity").browse(new String[]{entityId}).get("name");
    if(name == null){
      return null;
    }
    return name.toString();
  }

}
