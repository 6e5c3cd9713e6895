/*
 * Turns a rule-engine Filter into query inputs, then builds SQL text over the four
 * device_tag_value tables (string, boolean, int, double). The getXByFilter methods walk the
 * filter's operations and pull out entity ids, custom property ids or a base_time range. The
 * make*SQL methods then embed those values, escaped by escapeSql, into UNION queries grouped by
 * custom_property_id. makeSelectSQL and makeCountSQL wrap the union from makeUnionSQL as a derived
 * table, so both need a time range with both ends set. All methods are static and share no state.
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CommonUtils {

    /**
     * Collects the entity_id values named by the filter, with duplicates removed. A null filter
     * gives an empty list.
     */
    public static List<String> getEntityIdsByFilter(Filter filter) {
        if (Objects.isNull(filter)) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        // Only FilterOp elements are considered; any other element the Filter yields is skipped.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("entity_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    // For "in", the value is taken to be a list of strings and all of its entries
                    // are added.
                    result.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    // For "like" and "=", every percent sign is stripped, so "%abc%" becomes
                    // "abc"; this turns a pattern into a bare id.
                    result.add(value.toString().replace("%", ""));
                }
            }
        }
        // distinct() keeps the first occurrence, so the order in which the ids first appear is
        // kept.
        return result.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Works the same way as getEntityIdsByFilter, but reads the entity_custom_property_id field.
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
            if ("entity_custom_property_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    result.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }
        }
        return result.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Reads the base_time bounds from the filter. ">" and ">=" give the start; "<" and "<=" give
     * the end. Each bound stays null when absent. There is no null check on the filter here.
     */
    public static Tuple<LocalDateTime, LocalDateTime> getTimeRangeByFilter(Filter filter) {
        String strStartTime = null;
        String strEndTime = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("base_time".equals(field)) {
                if (">=".equals(child.getOp()) || ">".equals(child.getOp())) {
                    // If several lower-bound ops appear, the last one wins; the same holds for the
                    // upper bound.
                    strStartTime = (String) value;
                } else if ("<=".equals(child.getOp()) || "<".equals(child.getOp())) {
                    strEndTime = (String) value;
                }
            }
        }
        LocalDateTime startTime = null;
        LocalDateTime endTime = null;
        // A blank or missing string leaves that bound null; otherwise it must match
        // Constants.DATE_SECOND_DTF or parsing throws.
        if (StringUtils.isNotBlank(strStartTime)) {
            startTime = LocalDateTime.parse(strStartTime, Constants.DATE_SECOND_DTF);
        }
        if (StringUtils.isNotBlank(strEndTime)) {
            endTime = LocalDateTime.parse(strEndTime, Constants.DATE_SECOND_DTF);
        }
        return new Tuple<>(startTime, endTime);
    }

    public static String makeUnionSQL(Tuple<LocalDateTime, LocalDateTime> timeRange, List<String> customPropertyIds) {
        // Both bounds are read as wall-clock times at UTC+8 and turned into epoch milliseconds,
        // since the time column is compared as a number. The tuple must therefore carry both ends.
        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        StringBuilder sb = new StringBuilder();
        // disk_usage is the row count times a per-table constant, divided by 1024 twice. For
        // example, 2048 string rows give 1240 * 2048 / 1048576 ≈ 2.42.
        sb.append("\tSELECT `custom_property_id`, count(*) AS cnt, 1240 * count(*) / 1024 / 1024 AS disk_usage FROM `sie_iiot`.`device_tag_value_string`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tGROUP BY `custom_property_id` HAVING `custom_property_id` IN ('").append(StringUtils.join(escapeSql(customPropertyIds), "','")).append("')\n");
        // UNION, not UNION ALL, so identical rows from different tables collapse into one.
        sb.append("\tUNION \n");
        sb.append("\tSELECT `custom_property_id`, count(*) AS cnt, 217 * count(*) / 1024 / 1024 AS disk_usage FROM `sie_iiot`.`device_tag_value_boolean`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tGROUP BY `custom_property_id` HAVING `custom_property_id` IN ('").append(StringUtils.join(escapeSql(customPropertyIds), "','")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT `custom_property_id`, count(*) AS cnt, 224 * count(*) / 1024 / 1024 AS disk_usage FROM `sie_iiot`.`device_tag_value_int`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tGROUP BY `custom_property_id` HAVING `custom_property_id` IN ('").append(StringUtils.join(escapeSql(customPropertyIds), "','")).append("')\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT `custom_property_id`, count(*) AS cnt, 224 * count(*) / 1024 / 1024 AS disk_usage FROM `sie_iiot`.`device_tag_value_double`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tGROUP BY `custom_property_id` HAVING `custom_property_id` IN ('").append(StringUtils.join(escapeSql(customPropertyIds), "','")).append("')");
        return sb.toString();
    }

    /**
     * Builds the union as a derived table t, then adds an optional ORDER BY, LIMIT and OFFSET.
     */
    public static String makeSelectSQL(Tuple<LocalDateTime, LocalDateTime> timeRange, List<String> customPropertyIds, List<String> properties, Integer limit, Integer offset, String order) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (\n");
        sb.append(makeUnionSQL(timeRange, customPropertyIds)).append("\n");
        sb.append(") t\n");
        // only plain column names, directions and commas may reach the ORDER BY clause
        if (StringUtils.isNotBlank(order) && order.matches("[\\w\\s,]+")) {
            // The ordering must start with cnt or disk_usage and then a space, in any case. "cnt
            // desc" passes, but a bare "cnt" or "id asc" is dropped without error.
            if (order.toLowerCase().startsWith("cnt ") || order.toLowerCase().startsWith("disk_usage ")) {
                sb.append("ORDER BY ").append(order).append("\n");
            }
        }
        // LIMIT is written before OFFSET. An offset is still emitted when limit is null.
        if (!Objects.isNull(limit)) {
            sb.append("LIMIT ").append(limit).append("\n");
        }
        if (!Objects.isNull(offset)) {
            sb.append("OFFSET ").append(offset).append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds the same four-table union, but selects custom_property_id values that begin with one
     * of the entity ids, with no disk_usage column.
     */
    public static String makeLikeSQL(Tuple<LocalDateTime, LocalDateTime> timeRange, Set<String> entityIds) {
        Long startTime = timeRange.getItem1().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        Long endTime = timeRange.getItem2().toInstant(ZoneOffset.of("+8")).toEpochMilli();
        // Escaping copies the set into a list, so its entries can be read by index. The OR order
        // follows the set's iteration order.
        List<String> cEntityIds = escapeSql(entityIds);
        StringBuilder sb = new StringBuilder();
        sb.append("\tSELECT `custom_property_id`, count(*) AS cnt FROM `sie_iiot`.`device_tag_value_string`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tGROUP BY `custom_property_id` HAVING 1 = 1");
        if (!cEntityIds.isEmpty()) {
            // "1 = 1" lets each condition be added with AND. With ids {a, b}, a branch ends
            // "HAVING 1 = 1 AND (`custom_property_id` LIKE 'a_%' OR `custom_property_id` LIKE
            // 'b_%')". In LIKE, _ matches one character, so only ids longer than the entity id
            // match.
            sb.append(" AND (").append("`custom_property_id` LIKE '").append(cEntityIds.get(0)).append("_%'");
        }
        for (int i = 1; i < cEntityIds.size(); i++) {
            sb.append(" OR `custom_property_id` LIKE '").append(cEntityIds.get(i)).append("_%'");
        }
        // The parenthesis is closed only when one was opened. With no ids, HAVING 1 = 1 keeps
        // every group.
        sb.append(cEntityIds.isEmpty() ? "\n" : ")\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT `custom_property_id`, count(*) AS cnt FROM `sie_iiot`.`device_tag_value_boolean`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tGROUP BY `custom_property_id` HAVING 1 = 1");
        if (!cEntityIds.isEmpty()) {
            sb.append(" AND (").append("`custom_property_id` LIKE '").append(cEntityIds.get(0)).append("_%'");
        }
        for (int i = 1; i < cEntityIds.size(); i++) {
            sb.append(" OR `custom_property_id` LIKE '").append(cEntityIds.get(i)).append("_%'");
        }
        sb.append(cEntityIds.isEmpty() ? "\n" : ")\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT `custom_property_id`, count(*) AS cnt FROM `sie_iiot`.`device_tag_value_int`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tGROUP BY `custom_property_id` HAVING 1 = 1");
        if (!cEntityIds.isEmpty()) {
            sb.append(" AND (").append("`custom_property_id` LIKE '").append(cEntityIds.get(0)).append("_%'");
        }
        for (int i = 1; i < cEntityIds.size(); i++) {
            sb.append(" OR `custom_property_id` LIKE '").append(cEntityIds.get(i)).append("_%'");
        }
        sb.append(cEntityIds.isEmpty() ? "\n" : ")\n");
        sb.append("\tUNION \n");
        sb.append("\tSELECT `custom_property_id`, count(*) AS cnt FROM `sie_iiot`.`device_tag_value_double`\n")
                .append("\tWHERE `time` >= ").append(startTime).append(" AND `time` <= ").append(endTime).append("\n")
                .append("\tGROUP BY `custom_property_id` HAVING 1 = 1");
        if (!cEntityIds.isEmpty()) {
            sb.append(" AND (").append("`custom_property_id` LIKE '").append(cEntityIds.get(0)).append("_%'");
        }
        for (int i = 1; i < cEntityIds.size(); i++) {
            sb.append(" OR `custom_property_id` LIKE '").append(cEntityIds.get(i)).append("_%'");
        }
        // The last branch ends without a newline, matching makeUnionSQL, so a caller can append to
        // it directly.
        if (!cEntityIds.isEmpty()) {
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Counts the rows the union yields, that is, one per distinct (custom_property_id, cnt,
     * disk_usage) row after UNION removes duplicates.
     */
    public static String makeCountSQL(Tuple<LocalDateTime, LocalDateTime> timeRange, List<String> customPropertyIds) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) AS cnt FROM (\n");
        sb.append(makeUnionSQL(timeRange, customPropertyIds)).append("\n");
        sb.append(") t");
        return sb.toString();
    }

    // escapes backslashes and single quotes so the values stay inside their SQL string literals
    private static List<String> escapeSql(Collection<String> values) {
        // A null collection gives null, and a null element stays null in the result.
        if (values == null) {
            return null;
        }
        return values.stream()
                .map(value -> value == null ? null : value.replace("\\", "\\\\").replace("'", "''"))
                .collect(Collectors.toList());
    }
}
