/*
 * Adds weekly alarm statistics and a device ranking to the overview data model. search lets the
 * parent model build its rows. It then counts alarm-history points since Monday 00:00, grouped by
 * entity and alarm type, and writes per-type and total counts into the first row. The counts come
 * from the time-series store model named by time_series_store. getAlarmRanking runs a similar
 * count grouped only by entity and returns up to ten entity names with their counts. Both methods
 * skip groups whose entity has no resolvable model or whose model belongs to another tenant. When
 * the filter carries a project_id, they also skip entities outside that project.
 */
package com.lanrilor.iiot.apps.alarm.model.ext;

import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.alarm.common.ModelUtil;
import com.lanrilor.iiot.apps.alarm.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.sql.Timestamp;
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

/**
 * 项目总览，报警一览
 */
@SDK.Model(name = "iiot_thing_overview_model", type = SDK.Model.ModelType.Data, parent = "iiot_thing_overview_model", displayName = "报警统计报表")
public class AlarmOverview extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmOverview.class);

    // 本周报警数
    static Property alarms_week_count =
            Property.Integer().displayName("本周报警数");
    // 本周关键报警数
    static Property alarms_crux_week_count =
            Property.Integer().displayName("本周关键报警数");
    // 本周重要报警数
    static Property alarms_important_week_count =
            Property.Integer().displayName("本周重要报警数");
    // 本周一般报警数
    static Property alarms_commonly_week_count =
            Property.Integer().displayName("本周一般报警数");
    // 本周次要报警数
    static Property alarms_secondary_week_count =
            Property.Integer().displayName("本周次要报警数");
    // 本周提示报警数
    static Property alarms_tips_week_count =
            Property.Integer().displayName("本周提示报警数");

    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The parent model produces the base rows; with no rows there is nowhere to attach counts,
        // so the empty result is returned unchanged.
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) rs.callSuper(AlarmOverview.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(valuesList)) {
            return valuesList;
        }
        String projectId = null;
        if (filter != null) {
            // A project_id found in the filter limits the counts to that project's entities.
            projectId = (String) FilterParamsUtils.getParamsFromFilter(filter, "project_id");
        }

        // The store model name is looked up at run time and used below as the model that runs the
        // grouped count.
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        List<Map<String, Object>> alarmResult = null;

        // Counts only points after this Monday's midnight whose is_not field equals "0".
        Filter filterIsNot = Filter.greater("time", getWeekDayStartTime().getTime());
        filterIsNot.and(Filter.equal("is_not", "0"));
        try {
            // Groups are keyed by entity_id and alarm_type. Each result item has a tags map with
            // those keys and a values list whose first element holds the count.
            alarmResult = (List<Map<String, Object>>) rs.getMeta().get(storeModelName).call("queryCountGroupByFilter",
                    filterIsNot, AlarmConstant.DATABASE_ALARM, "", "iiot_alarm_history", "trigger_time", "entity_id,alarm_type");
        } catch (Exception e) {
            logger.error("报警总览-》查询异常", e);
            // If the count query fails, the base rows are returned without the statistic columns.
            return valuesList;
        }

        Map<String, String> entityMap = new HashMap<>();
        if (StringUtils.isNotBlank(projectId)) {
            // The project's entity ids go into a map that is used as a set for the membership test
            // in the loop.
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("project_id", projectId),
                    Arrays.asList("id"), 10000000, 0, null);
            if (entityList == null || entityList.size() == 0) {
                // A project with no entities returns an empty list, dropping the base rows as
                // well.
                return new ArrayList<>();
            }
            for (Map<String, Object> entityItem : entityList) {
                entityMap.put(entityItem.get("id").toString(), "");
            }
        }

        // These locals shadow the static Property fields of the same names; the statics only
        // declare the columns.
        Long alarms_crux_week_count = 0L;
        Long alarms_important_week_count = 0L;
        Long alarms_commonly_week_count = 0L;
        Long alarms_secondary_week_count = 0L;
        Long alarms_tips_week_count = 0L;

        String tenantId = rs.getMeta().getTenantId();
        if (alarmResult != null && alarmResult.size() > 0) {
            for (Map<String, Object> alarmItem : alarmResult) {
                Map<String, String> tags = (Map<String, String>) alarmItem.get("tags");
                String alarmType = tags.get("alarm_type");
                List<Map<String, Object>> values = (List<Map<String, Object>>) alarmItem.get("values");
                if (values == null || values.size() == 0) {
                    continue;
                }

                String entityId = tags.get("entity_id");
                if (StringUtils.isNotBlank(projectId)) {
                    if (!entityMap.containsKey(entityId)) {
                        continue;
                    }
                }

                // Each group costs two lookups, entity to model id and model id to model meta,
                // before the tenant check.
                String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
                if (StringUtils.isBlank(modelId)) {
                    continue;
                }

                ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                if (modelMeta == null) {
                    continue;
                }
                String tenantIdByModel = modelMeta.getAttrAsStr("tenant_id");
                // Keeps only groups whose model belongs to the tenant of the current request.
                if (!tenantId.equals(tenantIdByModel)) {
                    continue;
                }

                Map<String, Object> valueItem = values.get(0);
                // Only the first value of a group is read as its count.
                Long total = NumberUtils.getLongValue(valueItem.get("value"));

                // Types "0" to "4" map to crux, important, commonly, secondary and tips. Groups of
                // type "0" with 3 and type "1" with 2 give crux 3, important 2 and a week total of
                // 5. Any other type is left out of every count, including the total.
                if ("0".equals(alarmType)) {
                    alarms_crux_week_count = alarms_crux_week_count + total;
                } else if ("1".equals(alarmType)) {
                    alarms_important_week_count = alarms_important_week_count + total;
                } else if ("2".equals(alarmType)) {
                    alarms_commonly_week_count = alarms_commonly_week_count + total;
                } else if ("3".equals(alarmType)) {
                    alarms_secondary_week_count = alarms_secondary_week_count + total;
                } else if ("4".equals(alarmType)) {
                    alarms_tips_week_count = alarms_tips_week_count + total;
                }
            }
        }
        Long alarms_week_count = alarms_crux_week_count + alarms_important_week_count
                + alarms_commonly_week_count + alarms_secondary_week_count + alarms_tips_week_count;

        // Each count is written only if the caller asked for that property, and only into the
        // first row.
        if (properties.contains("alarms_week_count")) {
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

    private Date getWeekDayStartTime() {
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Sunday becomes 8 so that it counts as
        // the last day of the week starting the previous Monday.
        int dayofweek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayofweek == 1) {
            dayofweek += 7;
        }
        // Moving by 2 − dayofweek days lands on Monday: Wednesday (4) moves −2 days, and Sunday
        // (8) moves −6 days.
        cal.add(Calendar.DATE, 2 - dayofweek);
        return getDayStartTime(cal.getTime());
    }

    /**
     * 传入指定时间，返回该指定时间的零点
     *
     * @param d 默认为当前时间
     */
    private Timestamp getDayStartTime(Date d) {
        Calendar calendar = Calendar.getInstance();
        if (null != d) {
            calendar.setTime(d);
        }
        // Keeps the date and sets the time to 00:00:00 in the default time zone; the line below
        // also zeroes the milliseconds.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new java.sql.Timestamp(calendar.getTimeInMillis());
    }

    private Date stringToDate(String s) {
        Date date = new Date();
        try {
            // If parsing fails, the error is logged and the current time is returned instead.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
        } catch (ParseException e) {
            logger.error("时间转换错误, string = {}", s, e);
        }
        return date;
    }


    /**
     * Ranks entities by their alarm count since Monday 00:00. Unlike search, this count has no
     * is_not condition and is grouped by entity_id only. The result is a list of at most ten
     * single-entry maps from entity name to count, in descending order of count.
     */
    @SDK.MethodService(name = "getAlarmRanking", description = "获取7日设备报警排行", auth = "getAlarmRanking")
    public List<Map<String, Integer>> getAlarmRanking(RecordSet rs, Filter filter) {
        String projectId = null;
        if (filter != null) {
            projectId = (String) FilterParamsUtils.getParamsFromFilter(filter, "project_id");
        }

        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        List<Map<String, Object>> alarmResult = (List<Map<String, Object>>) rs.getMeta().get(storeModelName).call("queryCountGroupByFilter",
                Filter.greater("time", getWeekDayStartTime().getTime()), AlarmConstant.DATABASE_ALARM, "", "iiot_alarm_history", "trigger_time", "entity_id");

        if (alarmResult == null || alarmResult.size() == 0) {
            return new ArrayList<>();
        }

        List<Map<String, Object>> entityList = null;
        Map<String, String> entityMap = new HashMap<>();
        List<Map<String, Object>> alarmCountList = new ArrayList<>();
        String tenantId = rs.getMeta().getTenantId();
        for (Map<String, Object> alarmItem : alarmResult) {
            Map<String, String> tags = (Map<String, String>) alarmItem.get("tags");
            String entityId = tags.get("entity_id");
            List<Map<String, Object>> values = (List<Map<String, Object>>) alarmItem.get("values");
            // A group without values has no count and is skipped.
            if (values == null || values.size() == 0) {
                continue;
            }
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            if (StringUtils.isBlank(modelId)) {
                continue;
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                continue;
            }
            String tenantIdByModel = modelMeta.getAttrAsStr("tenant_id");
            if (!tenantId.equals(tenantIdByModel)) {
                continue;
            }

            Map<String, Object> valueItem = values.get(0);
            Long total = NumberUtils.getLongValue(valueItem.get("value"));
            Map<String, Object> alarmCountItem = new HashMap<>();
            alarmCountItem.put("entity_id", entityId);
            alarmCountItem.put("total", total);
            alarmCountList.add(alarmCountItem);
        }

        // The project filter is applied after the tenant checks. A project with no entities
        // returns an empty list.
        if (StringUtils.isNotBlank(projectId)) {
            entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("project_id", projectId),
                    Arrays.asList("id"), 10000000, 0, null);
            if (entityList == null || entityList.size() == 0) {
                return new ArrayList<>();
            }
            for (Map<String, Object> entityItem : entityList) {
                entityMap.put(entityItem.get("id").toString(), "");
            }
        }

        // Sorting happens before project filtering, so the ten entries kept are the ten highest
        // counts among the project's entities.
        alarmCountList.sort(Comparator.comparing(bean -> (Long) bean.get("total"), Comparator.reverseOrder()));
        List<Map<String, Integer>> result = new ArrayList<>();
        for (Map<String, Object> resultItem : alarmCountList) {
            if (StringUtils.isNotBlank(projectId)) {
                if (!entityMap.containsKey(resultItem.get("entity_id").toString())) {
                    continue;
                }
            }
            // A null name skips the entity, but a blank entity id yields "" and is kept under an
            // empty name.
            String name = getEntityNameById(rs, resultItem.get("entity_id").toString());
            if (name == null)
                continue;
            Map<String, Integer> map = new HashMap<>();
            // Each entity gets its own single-entry map, so two entities with the same name still
            // appear separately and the list order carries the rank.
            map.put(name, Integer.valueOf(resultItem.get("total").toString()));
            result.add(map);
            // Stops once ten entries have been collected.
            if (result.size() >= 10) {
                break;
            }
        }

        return result;
    }

    private String getEntityNameById(RecordSet rs, String entityId) {
        if (StringUtils.isBlank(entityId)) {
            return "";
        }
        // The name is read from the entity row browsed by id; a null value makes the caller skip
        // that entity.
        Object name = rs.getMeta().get("iiot_thing_entity").browse(entityId).get("name");
        if (name == null) {
            return null;
        }
        return name.toString();
    }

}
