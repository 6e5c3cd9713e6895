/*
 * Builds SQL text for reading backup source data over a time window: tag values from four typed
 * tables, rows of an aggregation table, and alarm history for one entity. Each data query has a
 * matching count query with the same filters. Start and end times become epoch milliseconds at
 * UTC+8 and are compared inclusively on the time column. String literals pass through
 * escapeLiteral and table names through escapeIdentifier, while column lists and the order clause
 * are appended as given.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.snest.engine.utils.Tuple;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL数据处理工具类
 */
@SuppressWarnings("all")
public class SqlUtils {

    /**
     * 生成数值数据查询 SQL
     *
     * @param entityId          节点id
     * @param customPropertyIds 自定义属性id列表
     * @param timeRange         时间范围 (start_time, end_time)
     * @param properties        返回字段列表（id, time, value, custom_property_id）
     * @param limit             返回数量限制
     * @param offset            开始位置
     * @param order             结果排序
     * @return 数据查询SQL
     */
    public static String makeHistoryTagValueSelectSQL(String entityId, List<String> customPropertyIds,
                                                      Tuple<LocalDateTime, LocalDateTime> timeRange,
                                                      List<String> properties, Integer limit, Integer offset, String order) {
        // Both bounds are read as UTC+8 wall-clock times, not in the JVM zone; a start of 08:00
        // becomes the epoch milliseconds of 00:00 UTC on the same day. Both ends are inclusive
        // below.
        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        // Each id is prefixed with entityId and an underscore, then escaped: entityId "e1" with
        // ids ["a", "b'c"] gives e1_a and e1_b\'c, joined below into IN ('e1_a','e1_b\'c'). An
        // empty id list yields IN ('').
        List<String> cPropertyIds = customPropertyIds.stream().map(id -> escapeLiteral(entityId + "_" + id)).collect(Collectors.toList());

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (\t");
        // properties is joined with ", " and used as the column list in all four branches, so
        // every typed table needs those columns for the UNION to line up; ["id", "time", "value"]
        // becomes "id, time, value".
        sb.append("\tSELECT ").append(StringUtils.join(properties, ", ")).append(" FROM `device_tag_value_string`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "\',\'")).append("')\n");
        // UNION, not UNION ALL, drops rows that are exact duplicates across the branches.
        sb.append("\tUNION \n");
        sb.append("\tSELECT ").append(StringUtils.join(properties, ", "))
                .append(" FROM `device_tag_value_boolean`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "\',\'")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT ").append(StringUtils.join(properties, ", ")).append(" FROM `device_tag_value_int`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "\',\'")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT ").append(StringUtils.join(properties, ", ")).append(" FROM `device_tag_value_double`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "\',\'")).append("')");
        // Wrapping the union as derived table t makes ordering, limit and offset apply to the
        // combined rows rather than to the last branch alone.
        sb.append(") t\n");
        if (StringUtils.isNotBlank(order)) {
            // The order text goes in verbatim, e.g. "time DESC".
            sb.append("ORDER BY ").append(order).append("\n");
        }
        // A null, zero or negative limit adds no LIMIT clause, so all matching rows come back.
        if (!Objects.isNull(limit) && limit > 0) {
            sb.append("LIMIT ").append(limit).append("\n");
        }
        if (!Objects.isNull(offset) && offset > 0) {
            // OFFSET is written even without a LIMIT; a null or non-positive offset leaves it out.
            sb.append("OFFSET ").append(offset);
        }
        return sb.toString();
    }

    /**
     * 生成数值结果数量查询 SQL
     *
     * @param entityId          节点id
     * @param customPropertyIds 自定义属性id列表
     * @param timeRange         时间范围 (start_time, end_time)
     * @return 数据查询SQL
     */
    public static String makeHistoryTagValueCountSQL(String entityId, List<String> customPropertyIds,
                                                     Tuple<LocalDateTime, LocalDateTime> timeRange) {
        // Same time conversion and id list as makeHistoryTagValueSelectSQL, so the count sees the
        // same tables and filters.
        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        List<String> cPropertyIds = customPropertyIds.stream().map(id -> escapeLiteral(entityId + "_" + id)).collect(Collectors.toList());

        StringBuilder sb = new StringBuilder();
        // The count runs over a union of full rows, so a row that appears identically in two
        // tables is counted once.
        sb.append("SELECT count(*) AS cnt FROM (\t");
        sb.append("\tSELECT * FROM `device_tag_value_string`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "\',\'")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT * FROM `device_tag_value_boolean`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "\',\'")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT * FROM `device_tag_value_int`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "\',\'")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT * FROM `device_tag_value_double`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "\',\'")).append("')");
        sb.append(") t");
        return sb.toString();
    }

    /**
     * 生成数据聚合查询 SQL
     *
     * @param entityId       节点id
     * @param aggDestTable   聚合目标表
     * @param timeRange      时间范围 (start_time, end_time)
     * @param properties     返回字段列表（id, time, value, custom_property_id）
     * @param limit          返回数量限制
     * @param offset         开始位置
     * @param order          结果排序
     * @return 数据查询SQL
     */
    public static String makeHistoryAggregationSelectSQL(String entityId, String aggDestTable,
                                                         Tuple<LocalDateTime, LocalDateTime> timeRange,
                                                         List<String> properties, Integer limit,
                                                         Integer offset, String order) {
        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        // The table name is aggDestTable with an iiot_ prefix, e.g. "hour" gives iiot_hour, which
        // is then escaped and wrapped in backticks.
        String targetTable = "iiot_" + aggDestTable;

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(StringUtils.join(properties, ", ")).append(" FROM `").append(escapeIdentifier(targetTable)).append("`\n")
                .append("WHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n");
        if (StringUtils.isNotBlank(order)) {
            sb.append("ORDER BY ").append(order).append("\n");
        }
        if (!Objects.isNull(limit) && limit > 0) {
            sb.append("LIMIT ").append(limit).append("\n");
        }
        if (!Objects.isNull(offset) && offset > 0) {
            sb.append("OFFSET ").append(offset);
        }
        return sb.toString();
    }

    /**
     * 生成数据聚合结果数量查询 SQL
     *
     * @param entityId     节点id
     * @param aggDestTable 聚合目标表
     * @param timeRange    时间范围 (start_time, end_time)
     * @return 数据查询SQL
     */
    public static String makeHistoryAggregationCountSQL(String entityId, String aggDestTable,
                                                        Tuple<LocalDateTime, LocalDateTime> timeRange) {
        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        String targetTable = "iiot_" + aggDestTable;

        StringBuilder sb = new StringBuilder();
        // Same table and window as makeHistoryAggregationSelectSQL, without ordering or paging, so
        // it counts every row the select could page through.
        sb.append("SELECT count(*) AS cnt FROM `").append(escapeIdentifier(targetTable)).append("`\n")
                .append("WHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime);
        return sb.toString();
    }

    /**
     * 生成告警历史信息查询 SQL
     *
     * @param entityId  节点id
     * @param timeRange 时间范围 (start_time, end_time)
     * @param properties  返回字段列表（id, time, value, entity_id）
     * @param limit     返回数量限制
     * @param offset    开始位置
     * @param order     结果排序
     * @return 数据查询SQL
     */
    public static String makeHistoryAlarmSelectSQL(String entityId, Tuple<LocalDateTime, LocalDateTime> timeRange,
                                                   List<String> properties, Integer limit, Integer offset,
                                                   String order) {
        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(StringUtils.join(properties, ", ")).append(" FROM `iiot_alarm_history`\n")
                .append("WHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tAND `entity_id` = '").append(escapeLiteral(entityId)).append("'\n");
        if (StringUtils.isNotBlank(order)) {
            sb.append("ORDER BY ").append(order).append("\n");
        }
        if (!Objects.isNull(limit) && limit > 0) {
            sb.append("LIMIT ").append(limit).append("\n");
        }
        if (!Objects.isNull(offset) && offset > 0) {
            sb.append("OFFSET ").append(offset);
        }
        return sb.toString();
    }

    /**
     * 生成告警历史信息结果数量查询 SQL
     *
     * @param entityId  节点id
     * @param timeRange 时间范围 (start_time, end_time)
     * @return 数据查询SQL
     */
    public static String makeHistoryAlarmCountSQL(String entityId, Tuple<LocalDateTime, LocalDateTime> timeRange) {
        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();

        StringBuilder sb = new StringBuilder();
        // Same window and entity filter as makeHistoryAlarmSelectSQL, without ordering or paging.
        sb.append("SELECT count(*) AS cnt FROM `iiot_alarm_history`\n")
                .append("WHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tAND `entity_id` = '").append(escapeLiteral(entityId)).append("'");
        return sb.toString();
    }

    /**
     * 转义字符串常量中的特殊字符
     *
     * @param value 原始值
     * @return 转义后的值
     */
    private static String escapeLiteral(String value) {
        // A null value is returned as null, and StringBuilder.append then writes the four letters
        // null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, then quotes get a backslash; the reverse order would
        // double the backslash just added. Example: a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 转义反引号标识符中的特殊字符
     *
     * @param name 原始标识符
     * @return 转义后的标识符
     */
    private static String escapeIdentifier(String name) {
        if (name == null) {
            return null;
        }
        // Backticks are doubled so the name stays one quoted identifier: a`b becomes a``b.
        return name.replace("`", "``");
    }
}
