/*
 * Builds SQL query text for paged history queries over tag values, aggregation results and alarms.
 * Each kind has a select builder and a matching count builder that use the same time filter. Every
 * builder reads the LocalDateTime range at a fixed UTC+8 offset, turns it into epoch milliseconds,
 * and compares it inclusively against the `time` column. Tag-value queries UNION the four typed
 * value tables and match rows by ids of the form entityId + "_" + customPropertyId. Quoted
 * literals and backquoted table names pass through the two private escape helpers before
 * concatenation, and each result is a plain string with no bound parameters.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.snest.engine.utils.Tuple;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SqlUtils {

    /**
     * Prepares text for a single-quoted literal by doubling backslashes and then doubling each
     * quote, so O'B\x becomes O''B\\x. A null value stays null, because StringUtils.replace
     * returns null for null text.
     */
    private static String escapeLiteral(String value) {
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
    }

    /**
     * Doubles each backquote so the name can sit between backquotes, so a`b becomes a``b. The
     * caller adds the surrounding backquotes itself.
     */
    private static String escapeIdentifier(String name) {
        return StringUtils.replace(name, "`", "``");
    }

    /**
     * Builds the paged select across all four typed tag-value tables. The same properties list,
     * joined with commas as given, is the column list of every branch, so each column must exist
     * in all four tables. The order text follows ORDER BY unchanged.
     */
    public static String makeHistoryTagValueSelectSQL(
            String entityId,
            List<String> customPropertyIds,
            Tuple<LocalDateTime, LocalDateTime> timeRange,
            List<String> properties,
            Integer limit,
            Integer offset,
            String order) {

        // Reads both bounds as UTC+8 wall-clock time, so 08:00 on a given day becomes the epoch
        // millisecond of midnight UTC that day. A null bound throws NullPointerException here.
        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();

        // Stored ids combine entity and property, so entity E1 with ids a and b gives E1_a and
        // E1_b. These are joined below into IN ('E1_a','E1_b'), and an empty list yields IN ('').
        List<String> cPropertyIds = customPropertyIds.stream().map(id -> escapeLiteral(entityId + "_" + id)).collect(Collectors.toList());

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (\t");
        sb.append("\tSELECT ").append(StringUtils.join(properties,", ")).append(" FROM `device_tag_value_string`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "','")).append("')\n");
        // UNION rather than UNION ALL, so rows that are identical across branches collapse into
        // one.
        sb.append("\tUNION \n");
        sb.append("\tSELECT ").append(StringUtils.join(properties,", ")).append(" FROM `device_tag_value_boolean`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "','")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT ").append(StringUtils.join(properties,", ")).append(" FROM `device_tag_value_int`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "','")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT ").append(StringUtils.join(properties,", ")).append(" FROM `device_tag_value_double`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "','")).append("')");
        // The outer wrapper makes ORDER BY, LIMIT and OFFSET apply to the combined result. The
        // derived table needs the alias t.
        sb.append(") t\n");
        if (StringUtils.isNotBlank(order)) {
            sb.append("ORDER BY ").append(order).append("\n");
        }
        // A null or non-positive limit adds no LIMIT, so every matching row is returned.
        if (!Objects.isNull(limit) && limit > 0) {
            sb.append("LIMIT ").append(limit);
        }
        // OFFSET follows the same rule: it is added only for a positive value, so null or 0 means
        // starting from the first row.
        if (!Objects.isNull(offset) && offset > 0) {
            sb.append(" OFFSET ").append(offset);
        }

        return sb.toString();
    }

    /**
     * Counts with the same time bounds and id list as the tag-value select, but uses SELECT * in
     * each branch and applies no paging. Because UNION deduplicates whole rows, the count is of
     * distinct full rows.
     */
    public static String makeHistoryTagValueCountSQL(
            String entityId,
            List<String> customPropertyIds,
            Tuple<LocalDateTime, LocalDateTime> timeRange) {

        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();

        List<String> cPropertyIds = customPropertyIds.stream().map(id -> escapeLiteral(entityId + "_" + id)).collect(Collectors.toList());

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) AS cnt FROM (\t");
        sb.append("\tSELECT * FROM `device_tag_value_string`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "','")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT * FROM `device_tag_value_boolean`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "','")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT * FROM `device_tag_value_int`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "','")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT * FROM `device_tag_value_double`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\t\tAND `custom_property_id` IN ('").append(StringUtils.join(cPropertyIds, "','")).append("')");
        sb.append(") t");

        return sb.toString();
    }


    /**
     * Builds the paged select for one aggregation result table. Only the time range filters rows,
     * and order, limit and offset follow the same rules as the tag-value select.
     */
    public static String makeHistoryAggregationSelectSQL(
            String entityId,
            String aggDestTable,
            Tuple<LocalDateTime, LocalDateTime> timeRange,
            List<String> properties,
            Integer limit,
            Integer offset,
            String order) {

        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();

        // The caller gives only the suffix, so aggDestTable hourly targets `iiot_hourly` after
        // escaping.
        String targetTable = escapeIdentifier("iiot_"+aggDestTable);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(StringUtils.join(properties,", ")).append(" FROM `").append(targetTable).append("`\n")
                .append("WHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n");
        if (StringUtils.isNotBlank(order)) {
            sb.append("ORDER BY ").append(order).append("\n");
        }
        if (!Objects.isNull(limit) && limit > 0) {
            sb.append("LIMIT ").append(limit);
        }
        if (!Objects.isNull(offset) && offset > 0) {
            sb.append(" OFFSET ").append(offset);
        }

        return sb.toString();
    }


    /**
     * Counts the rows of the same iiot_ table within the inclusive range, with no paging, to pair
     * with the aggregation select.
     */
    public static String makeHistoryAggregationCountSQL(
            String entityId,
            String aggDestTable,
            Tuple<LocalDateTime, LocalDateTime> timeRange) {

        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();

        String targetTable = escapeIdentifier("iiot_" + aggDestTable);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) AS cnt FROM `").append(targetTable).append("`\n")
                .append("WHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime);

        return sb.toString();
    }


    /**
     * Alarm history sits in a single table, so rows are filtered by time and by the escaped entity
     * id instead of by property ids.
     */
    public static String makeHistoryAlarmSelectSQL(
            String entityId,
            Tuple<LocalDateTime, LocalDateTime> timeRange,
            List<String> properties,
            Integer limit,
            Integer offset,
            String order) {

        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();

        StringBuilder sb = new StringBuilder();
        // The entity id is written as a quoted literal after escaping, so a'b appears as 'a''b'.
        sb.append("SELECT ").append(StringUtils.join(properties,", ")).append(" FROM `iiot_alarm_history`\n")
                .append("WHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tAND `entity_id` = '").append(escapeLiteral(entityId)).append("'\n");
        if (StringUtils.isNotBlank(order)) {
            sb.append("ORDER BY ").append(order).append("\n");
        }
        if (!Objects.isNull(limit) && limit > 0) {
            sb.append("LIMIT ").append(limit);
        }
        if (!Objects.isNull(offset) && offset > 0) {
            sb.append(" OFFSET ").append(offset);
        }

        return sb.toString();
    }


    /**
     * Counts alarm rows for the entity with the same filter as the alarm select and no paging.
     */
    public static String makeHistoryAlarmCountSQL(
            String entityId,
            Tuple<LocalDateTime, LocalDateTime> timeRange) {

        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) AS cnt FROM `iiot_alarm_history`\n")
                .append("WHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tAND `entity_id` = '").append(escapeLiteral(entityId)).append("'");

        return sb.toString();
    }


}
