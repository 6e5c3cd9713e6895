/*
 * Turns a rule-engine Filter into query inputs and builds the text of statistics queries from
 * them. The three getXxxByFilter methods read entity ids, custom property ids and a base_time
 * range from the filter's FilterOp entries. The make*SQL methods then take that range plus id sets
 * and render count and disk_usage queries, either as TDengine SQL with backquoted names and a
 * UNION of per-table selects, or as InfluxQL with ms time literals and regex tag matches. Each
 * builder converts both range ends to epoch milliseconds with the fixed Constants.ZONE_OFFSET, so
 * both tuple items must be non-null before any builder is called.
 */
package com.lanrilor.iiot.apps.monitor.utils;

import com.lanrilor.iiot.apps.monitor.common.Constants;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CommonUtils {

  /**
   * 从传入的Filter中获取entityID
   */
  public static List<String> getEntityIdsByFilter(Filter filter) {
    // A null filter yields an empty mutable list, so callers can add to the result or iterate it
    // without a null check.
    if (Objects.isNull(filter)) {
      return new ArrayList<>();
    }
    List<String> result = new ArrayList<>();
    // Filter is iterated as raw Objects; entries that are not FilterOp are skipped, and only ops
    // whose field text equals entity_id count.
    for (Object filterOp : filter) {
      if (!(filterOp instanceof Filter.FilterOp)) {
        continue;
      }
      Filter.FilterOp child = (Filter.FilterOp) filterOp;
      String field = child.getField().toString();
      Object value = child.getValue();
      if (!Constants.ENTITY_ID.equals(field)) {
        continue;
      }
      // An "in" value is cast straight to a List of ids and added as a whole; any other op besides
      // like and = is ignored.
      if ("in".equals(child.getOp())) {
        result.addAll((List<String>) value);
      } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
        // Every '%' is stripped, so a like pattern such as "%abc%" is added as the bare id "abc".
        result.add(value.toString().replace("%", ""));
      }
    }
    // Duplicates from overlapping ops are dropped, keeping the order in which each id first
    // appeared.
    return result.stream().distinct().collect(Collectors.toList());
  }

  /**
   * 从传入的Filter中获取entity_custom_property_id
   */
  public static List<String> getCustomPropertyIdsByFilter(Filter filter) {
    if (Objects.isNull(filter)) {
      return new ArrayList<>();
    }
    List<String> result = new ArrayList<>();
    for (Object filterOp : filter) {
      if (!(filterOp instanceof Filter.FilterOp)) {
        continue;
      }
      Filter.FilterOp child = (Filter.FilterOp) filterOp;
      String field = child.getField().toString();
      Object value = child.getValue();
      // Same rules as getEntityIdsByFilter, applied to the entity_custom_property_id field
      // instead.
      if (!Constants.ENTITY_CUSTOM_PROPERTY_ID.equals(field)) {
        continue;
      }
      if ("in".equals(child.getOp())) {
        result.addAll((List<String>) value);
      } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
        result.add(value.toString().replace("%", ""));
      }
    }
    return result.stream().distinct().collect(Collectors.toList());
  }

  /**
   * 从传入的Filter中获取时间范围
   */
  public static Tuple<LocalDateTime, LocalDateTime> getTimeRangeByFilter(Filter filter) {
    String strStartTime = null;
    String strEndTime = null;
    // The filter is not null-checked here. When several ops bound the same side, the last one in
    // iteration order wins.
    for (Object filterOp : filter) {
      if (!(filterOp instanceof Filter.FilterOp)) {
        continue;
      }
      Filter.FilterOp child = (Filter.FilterOp) filterOp;
      String field = child.getField().toString();
      Object value = child.getValue();
      if (!Constants.BASE_TIME.equals(field)) {
        continue;
      }
      // Strict and inclusive bounds are treated alike; the strictness is lost and the builders
      // always emit inclusive >= and <=.
      if (">=".equals(child.getOp()) || ">".equals(child.getOp())) {
        strStartTime = (String) value;
      } else if ("<=".equals(child.getOp()) || "<".equals(child.getOp())) {
        strEndTime = (String) value;
      }
    }
    LocalDateTime startTime = null;
    LocalDateTime endTime = null;
    // Values must match yyyy-MM-dd HH:mm:ss or parse throws. A blank or absent bound leaves its
    // tuple item null.
    if (StringUtils.isNotBlank(strStartTime)) {
      startTime = LocalDateTime.parse(strStartTime, Constants.DATE_SECOND_DTF);
    }
    if (StringUtils.isNotBlank(strEndTime)) {
      endTime = LocalDateTime.parse(strEndTime, Constants.DATE_SECOND_DTF);
    }
    return new Tuple<>(startTime, endTime);
  }

  // 转义单引号字符串字面量中的反斜杠和单引号
  private static String escapeSqlLiteral(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
    // doubled again; a'b becomes a\'b and a\b becomes a\\b.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * A null collection passes through as null, and each element goes through escapeSqlLiteral,
   * which also keeps null elements null.
   */
  private static List<String> escapeSqlLiterals(Collection<String> values) {
    if (values == null) {
      return null;
    }
    return values.stream().map(CommonUtils::escapeSqlLiteral).collect(Collectors.toList());
  }

  // 转义InfluxDB正则字面量的分隔符
  private static List<String> escapeRegexDelimiter(Collection<String> values) {
    // "\" and "/" are escaped (backslashes first); other regex metacharacters in ids keep their
    // regex meaning.
    return values.stream().map(value -> value == null ? null : value.replace("\\", "\\\\").replace("/", "\\/"))
        .collect(Collectors.toList());
  }

  /**
   * 构造SQL
   */
  public static String makeUnionSQL(Tuple<LocalDateTime, LocalDateTime> timeRange,
      Map<String, Set<String>> pMeasurementsMap) {
    // Both bounds become epoch milliseconds at the fixed offset and are written as bare numbers in
    // the TDengine time comparisons.
    Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of(Constants.ZONE_OFFSET)).toEpochMilli();
    Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of(Constants.ZONE_OFFSET)).toEpochMilli();
    StringBuilder sb = new StringBuilder();
    // Emits one grouped SELECT per measurement key, in the map's iteration order, with the ids for
    // that key quoted and escaped inside IN (...).
    for (String measurement : pMeasurementsMap.keySet()) {
      Set<String> customPropertyIds = pMeasurementsMap.get(measurement);
      // Only the disk_usage multiplier differs between branches: boolean and double use 224, int
      // uses 217, and any other key, including the string table, uses 1240.
      if (measurement.equals(Constants.MEASUREMENT_BOOLEAN)) {
        sb.append(String.format("\tSELECT `custom_property_id`, count(*) AS cnt, "
                + "224 * count(*) / 1024 / 1024 AS disk_usage FROM `%s`\n", measurement))
            .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime)
            .append("\n")
            .append("\tGROUP BY `custom_property_id` HAVING `custom_property_id` IN ('")
            .append(StringUtils.join(escapeSqlLiterals(customPropertyIds), "','"))
            .append("')\n");
      } else if (measurement.equals(Constants.MEASUREMENT_DOUBLE)) {
        sb.append(String.format("\tSELECT `custom_property_id`, count(*) AS cnt, "
                + "224 * count(*) / 1024 / 1024 AS disk_usage FROM `%s`\n", measurement))
            .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime)
            .append("\n")
            .append("\tGROUP BY `custom_property_id` HAVING `custom_property_id` IN ('")
            .append(StringUtils.join(escapeSqlLiterals(customPropertyIds), "','")).append("')\n");
      } else if (measurement.equals(Constants.MEASUREMENT_INT)) {
        sb.append(String.format("\tSELECT `custom_property_id`, count(*) AS cnt, "
                + "217 * count(*) / 1024 / 1024 AS disk_usage FROM `%s`\n", measurement))
            .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime)
            .append("\n")
            .append("\tGROUP BY `custom_property_id` HAVING `custom_property_id` IN ('")
            .append(StringUtils.join(escapeSqlLiterals(customPropertyIds), "','")).append("')\n");
      } else {
        sb.append(String.format("\tSELECT `custom_property_id`, count(*) AS cnt, "
                + "1240 * count(*) / 1024 / 1024 AS disk_usage FROM `%s`\n", measurement))
            .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime)
            .append("\n")
            .append("\tGROUP BY `custom_property_id` HAVING `custom_property_id` IN ('")
            .append(StringUtils.join(escapeSqlLiterals(customPropertyIds), "','"))
            .append("')\n");
      }
      // A separator is appended after every SELECT, and the final one is cut off below.
      sb.append("\tUNION \n");
    }
    // The map must hold at least one measurement; with none, the builder is shorter than the
    // separator and setLength throws.
    sb.setLength(sb.length() - "\tUNION \n".length());
    return sb.toString();
  }

  /**
   * 构造查询SQL(TDengine)
   */
  public static String makeTDengineSelectSQL(Tuple<LocalDateTime, LocalDateTime> timeRange,
      Map<String, Set<String>> pMeasurementsMap, List<String> properties, Integer limit, Integer offset, String order) {
    // Wraps the union as derived table t, so ORDER BY, LIMIT and OFFSET act on the combined rows
    // across all measurements.
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT * FROM (\n");
    sb.append(CommonUtils.makeUnionSQL(timeRange, pMeasurementsMap)).append("\n");
    sb.append(") t\n");
    // The order text is used only if it starts with "cnt " or "disk_usage " and what follows the
    // first space, trimmed and upper-cased, is ASC or DESC. For example, "disk_usage desc" passes,
    // while "cnt asc, x" fails because "ASC, X" is not in the set, so no ORDER BY is written.
    if (StringUtils.isNotBlank(order) && (order.toLowerCase().startsWith("cnt ")
        || order.toLowerCase().startsWith("disk_usage "))
        && Constants.ORDER_METHODS.contains(order.substring(order.indexOf(' ') + 1).trim().toUpperCase())) {
      // The validated text is appended as given, keeping the caller's letter case.
      sb.append("ORDER BY ").append(order).append("\n");
    }
    // Null limit or offset leaves that clause out; the integers are written without any range
    // check.
    if (!Objects.isNull(limit)) {
      sb.append("LIMIT ").append(limit).append("\n");
    }
    if (!Objects.isNull(offset)) {
      sb.append("OFFSET ").append(offset).append("\n");
    }
    return sb.toString();
  }

  /**
   * 构造模糊查询SQL(TDengine)
   */
  public static String makeTDengineLikeSQL(Tuple<LocalDateTime, LocalDateTime> timeRange, Set<String> entityIds) {
    // Builds the same four-table UNION as makeUnionSQL, but for prefix matching and without
    // disk_usage.
    Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of(Constants.ZONE_OFFSET)).toEpochMilli();
    Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of(Constants.ZONE_OFFSET)).toEpochMilli();
    List<String> cEntityIds = new ArrayList<>(entityIds);
    StringBuilder sb = new StringBuilder();
    // HAVING 1 = 1 gives the optional OR group something to attach to with AND, so an empty id set
    // just counts every property.
    sb.append("\tSELECT `custom_property_id`, count(*) AS cnt FROM `device_tag_value_string`\n")
        .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
        .append("\tGROUP BY `custom_property_id` HAVING 1 = 1");
    // Each id becomes a LIKE 'id_%' test. In SQL LIKE, '_' matches exactly one character, so "abc"
    // matches "abcX..." but not "abc" itself. The tests are joined with OR and the trailing " OR "
    // is trimmed.
    if (!cEntityIds.isEmpty()) {
      sb.append(" AND (");
      for (String cEntityId : cEntityIds) {
        sb.append("`custom_property_id` LIKE '").append(escapeSqlLiteral(cEntityId)).append("_%'").append(" OR ");
      }
      sb.setLength(sb.length() - " OR ".length());
      sb.append(")\n");
    }
    // The copy of the id set is reused for all four tables, so each table gets the same OR group.
    sb.append("\tUNION \n");
    sb.append("\tSELECT `custom_property_id`, count(*) AS cnt FROM `device_tag_value_boolean`\n")
        .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
        .append("\tGROUP BY `custom_property_id` HAVING 1 = 1");
    if (!cEntityIds.isEmpty()) {
      sb.append(" AND (");
      for (String cEntityId : cEntityIds) {
        sb.append("`custom_property_id` LIKE '").append(escapeSqlLiteral(cEntityId)).append("_%'").append(" OR ");
      }
      sb.setLength(sb.length() - " OR ".length());
      sb.append(")\n");
    }
    sb.append("\tUNION \n");
    sb.append("\tSELECT `custom_property_id`, count(*) AS cnt FROM `device_tag_value_int`\n")
        .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
        .append("\tGROUP BY `custom_property_id` HAVING 1 = 1");
    if (!cEntityIds.isEmpty()) {
      sb.append(" AND (");
      for (String cEntityId : cEntityIds) {
        sb.append("`custom_property_id` LIKE '").append(escapeSqlLiteral(cEntityId)).append("_%'").append(" OR ");
      }
      sb.setLength(sb.length() - " OR ".length());
      sb.append(")\n");
    }
    sb.append("\tUNION \n");
    sb.append("\tSELECT `custom_property_id`, count(*) AS cnt FROM `device_tag_value_double`\n")
        .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
        .append("\tGROUP BY `custom_property_id` HAVING 1 = 1");
    if (!cEntityIds.isEmpty()) {
      sb.append(" AND (");
      for (String cEntityId : cEntityIds) {
        sb.append("`custom_property_id` LIKE '").append(escapeSqlLiteral(cEntityId)).append("_%'").append(" OR ");
      }
      sb.setLength(sb.length() - " OR ".length());
      // The last block ends without a newline, so whatever the caller appends follows directly.
      sb.append(")");
    }
    return sb.toString();
  }

  /**
   * 构造查询SQL(InfluxDB)
   */
  public static String makeInfluxDBSelectSQL(Tuple<LocalDateTime, LocalDateTime> timeRange, String measurement,
      Set<String> customPropertyIds) {
    // Times are written with an "ms" suffix so that InfluxQL reads the epoch numbers as
    // milliseconds.
    Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of(Constants.ZONE_OFFSET)).toEpochMilli();
    Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of(Constants.ZONE_OFFSET)).toEpochMilli();
    StringBuilder sb = new StringBuilder();
    // The inner query groups by the custom_property_id tag, which the outer SELECT then exposes
    // next to cnt and disk_usage.
    sb.append("SELECT custom_property_id, cnt, disk_usage FROM (\n");
    if (measurement.equals(Constants.MEASUREMENT_BOOLEAN)) {
      sb.append(String.format("\tSELECT count(current_value) AS cnt, "
          + "224 * count(current_value) / 1024 / 1024 * 1000 AS disk_usage FROM %s\n", measurement))
          .append("\tWHERE time >= ").append(startTime).append("ms AND time <= ").append(endTime)
          .append("ms");
      // The ids are joined into ^(a|b)$, anchored for whole-value matches; an empty set writes no
      // tag condition, so every series is counted.
      if (!customPropertyIds.isEmpty()) {
        sb.append(" AND custom_property_id =~ /^(")
            .append(StringUtils.join(escapeRegexDelimiter(customPropertyIds), "|"))
            .append(")$/\n");
      } else {
        sb.append("\n");
      }
      sb.append("\tGROUP BY custom_property_id");
    } else if (measurement.equals(Constants.MEASUREMENT_DOUBLE)) {
      sb.append(String.format("\tSELECT count(current_value) AS cnt, "
          + "224 * count(current_value) / 1024 / 1024 * 1000 AS disk_usage FROM %s\n", measurement))
          .append("\tWHERE time >= ").append(startTime).append("ms AND time <= ").append(endTime)
          .append("ms");
      if (!customPropertyIds.isEmpty()) {
        sb.append(" AND custom_property_id =~ /^(")
            .append(StringUtils.join(escapeRegexDelimiter(customPropertyIds), "|"))
            .append(")$/\n");
      } else {
        sb.append("\n");
      }
      sb.append("\tGROUP BY custom_property_id");
    } else if (measurement.equals(Constants.MEASUREMENT_INT)) {
      sb.append(String.format("\tSELECT count(current_value) AS cnt, "
          + "217 * count(current_value) / 1024 / 1024 * 1000 AS disk_usage FROM %s\n", measurement))
          .append("\tWHERE time >= ").append(startTime).append("ms AND time <= ").append(endTime)
          .append("ms");
      if (!customPropertyIds.isEmpty()) {
        sb.append(" AND custom_property_id =~ /^(")
            .append(StringUtils.join(escapeRegexDelimiter(customPropertyIds), "|"))
            .append(")$/\n");
      } else {
        sb.append("\n");
      }
      sb.append("\tGROUP BY custom_property_id");
    } else {
      // The multiplier is chosen per measurement as in makeUnionSQL, but here it is scaled by a
      // further 1000.
      sb.append(String.format("\tSELECT count(current_value) AS cnt, "
          + "1240 * count(current_value) / 1024 / 1024 * 1000 AS disk_usage FROM %s\n", measurement))
          .append("\tWHERE time >= ").append(startTime).append("ms AND time <= ").append(endTime)
          .append("ms");
      if (!customPropertyIds.isEmpty()) {
        sb.append(" AND custom_property_id =~ /^(")
            .append(StringUtils.join(escapeRegexDelimiter(customPropertyIds), "|"))
            .append(")$/\n");
      } else {
        sb.append("\n");
      }
      sb.append("\tGROUP BY custom_property_id");
    }
    // The closing parenthesis ends the subquery opened by the outer SELECT.
    sb.append(")");
    return sb.toString();
  }

  /**
   * 构造模糊查询SQL(InfluxDB)
   */
  public static String makeInfluxDBLikeSQL(Tuple<LocalDateTime, LocalDateTime> timeRange,
      String measurement, Set<String> entityIds) {
    // Builds the query for a single measurement, unlike the TDengine version, which covers all
    // four tables.
    Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of(Constants.ZONE_OFFSET)).toEpochMilli();
    Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of(Constants.ZONE_OFFSET)).toEpochMilli();
    List<String> cEntityIds = new ArrayList<>(entityIds);
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT custom_property_id, cnt FROM (\n");
    sb.append(String.format("\tSELECT count(current_value) AS cnt FROM %s\n", measurement))
        .append("\tWHERE time >= ").append(startTime).append("ms AND time <= ").append(endTime)
        .append("ms");
    if (!cEntityIds.isEmpty()) {
      // This regex has no anchors, so an entity id matches any custom_property_id that contains it
      // anywhere; "abc" matches both "abc_1" and "xabc".
      sb.append(" AND custom_property_id =~ /")
          .append(StringUtils.join(escapeRegexDelimiter(cEntityIds), "|"))
          .append("/\n");
    } else {
      sb.append("\n");
    }
    sb.append("\tGROUP BY custom_property_id");
    sb.append(")");
    return sb.toString();
  }
}
