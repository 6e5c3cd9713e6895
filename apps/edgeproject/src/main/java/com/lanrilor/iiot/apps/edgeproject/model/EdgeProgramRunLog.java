/*
 * Stores and reads edge program run logs through a time-series store model instead of a table of
 * its own. Every operation first asks the "time_series_store" model for the default store model
 * name and then calls that model by name. create splits rows into tags and fields for batchInsert,
 * search runs queryByFilter and turns time values into strings, and count runs queryCountByFilter.
 * searchWithName wraps search and fills program_name from the Name of each program_id in the
 * iiot_edge_program model, since search's full column list leaves program_name out.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.iiot.apps.edgeproject.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_program_run_log", type = SDK.Model.ModelType.Data, displayName = "边缘编程运行日志")
public class EdgeProgramRunLog extends Model {

    private static final Logger logger = LoggerFactory.getLogger(EdgeProgramRunLog.class);

    static Property time = Property.Long().displayName("所属smdc的物实体id");

    static Property entity_id = Property.String().displayName("所属smdc的物实体id");

    static Property program_name = Property.String().displayName("编程名称");

    static Property program_id = Property.String().displayName("编程id");

    static Property full_path = Property.String().displayName("全路径");

    /**
     * The pattern keeps milliseconds, and length 3 matches those three fraction digits; start_time
     * and end_time use the same setup.
     */
    static Property report_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("上报时间");

    static Property start_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("开始时间");

    static Property end_time = Property.DateTime().dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("结束时间");

    static Property run_duration = Property.Long().displayName("耗时ms");

    /**
     * Stored codes are "1" for success and "2" for failure, and a row without a value gets "1".
     */
    static Property result = Property.Enum().displayName("运行结果").values(new LinkedHashMap<String, String>() {{
        this.put("1", "成功");
        this.put("2", "失败");
    }}).defaultValue("1");

    static Property remark = Property.String().displayName("备注");

    /**
     * Writes the rows in one batch and returns a record set built from the ids that the callers
     * supplied.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        String storeModelName = rs.getMeta().get("time_series_store").call("getDefault_store_model");
        Map<String, List> tagsFieldsResult = this.getTagsAndFields(valuesList, storeModelName);
        List tagsList = tagsFieldsResult.get("tags");
        List fieldsList = tagsFieldsResult.get("fields");
        // A failed insert is only logged and not thrown, so the caller still gets a record set
        // even when nothing was stored.
        String result = rs.getMeta().get(storeModelName).call("batchInsert", "iiot_edge_project", "iiot_edge_program_run_log", "", tagsList, fieldsList);
        if (!"success".equals(result)) {
            logger.error("边缘编程，运行日志服务，插入数据失败，" + result);
        }
        // Only rows that carry an explicit id are browsed, so rows without one are sent to the
        // store but are missing from the result.
        List<String> ids = valuesList.stream().filter(item -> item.containsKey("id")).map(item -> item.get("id").toString()).collect(Collectors.toList());
        if (ids == null) {
            ids = new ArrayList<>();
        }
        return rs.browse(ids);
    }

    /**
     * 通过 method service 的方式注册服务
     */
    @SDK.MethodService
    public List<Map<String, Object>> searchWithName(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // The list is copied so the caller's list is not changed. For example, ["program_name"]
        // becomes empty after the removal, so it turns into ["program_id"], and search then asks
        // for "program_id,id" so that names can still be joined.
        if (properties != null) {
            properties = new ArrayList<>(properties);
            properties.remove("program_name");
            if (properties.isEmpty()) {
                properties.add("program_id");
            }
        }
        List<Map<String, Object>> result = search(rs, filter, properties, limit, offset, order);
        if (CollectionUtils.isEmpty(result)) {
            return result;
        }
        List<String> programIds = result.stream().filter(item -> item.containsKey("program_id")).map(item -> item.get("program_id").toString())
                .distinct().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(programIds)) {
            // The limit equals the number of distinct ids, which is enough for one program row per
            // id.
            List<Map<String, Object>> programList = rs.getMeta().get("iiot_edge_program").search(Filter.in("id", programIds), Arrays.asList("Name"),
                    programIds.size(), null, null);
            if (CollectionUtils.isNotEmpty(programList)) {
                Map<String, String> programMap = programList.stream().collect(Collectors.toMap(item -> item.get("id").toString(), item -> item.get("Name").toString()));
                for (Map<String, Object> item : result) {
                    // A row whose program is not found gets a null program_name rather than being
                    // dropped.
                    String programId = item.get("program_id").toString();
                    item.put("program_name", programMap.get(programId));
                }
            }
        }
        return result;
    }

    /**
     * Builds a comma-separated column list, queries the store, and converts the three time columns
     * of every row with getTimeStr.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        String storeModelName = rs.getMeta().get("time_series_store").call("getDefault_store_model");
        List<String> propertiesCustom = new ArrayList<>();
        if (properties == null) {
            properties = new ArrayList<>();
            properties.add("*");
        }
        // Only the first element is checked, so "*" selects the fixed full column list only when
        // it comes first.
        if (!"*".equals(properties.get(0))) {
            propertiesCustom.addAll(properties);
            // The id column is always requested, so ["result"] becomes "result,id".
            if (propertiesCustom.indexOf("id") < 0) {
                propertiesCustom.add("id");
            }
        } else {
            List<String> allProperties = Arrays.asList("id", "entity_id", "program_id", "full_path", "report_time", "start_time", "end_time", "run_duration", "result", "remark");
            propertiesCustom.addAll(allProperties);
        }
        String propertyStr = String.join(",", propertiesCustom);
        List<Map<String, Object>> result = rs.getMeta().get(storeModelName).call("queryByFilter", filter, "iiot_edge_project",
                "", "iiot_edge_program_run_log", propertyStr, limit, offset);
        List<String> programIds = result.stream().filter(item -> item.containsKey("program_id")).map(item -> item.get("program_id").toString())
                .distinct().collect(Collectors.toList());

        if (result != null && result.size() > 0) {
            for (Map<String, Object> resultItem : result) {
                if (resultItem.get("report_time") != null) {
                    String timeStr = this.getTimeStr(resultItem.get("report_time"));
                    resultItem.put("report_time", timeStr);
                }

                if (resultItem.get("start_time") != null) {
                    String timeStr = this.getTimeStr(resultItem.get("start_time"));
                    resultItem.put("start_time", timeStr);
                }

                if (resultItem.get("end_time") != null) {
                    String timeStr = this.getTimeStr(resultItem.get("end_time"));
                    resultItem.put("end_time", timeStr);
                }
            }
        }
        return result;
    }

    public long count(RecordSet rs, Filter filter) {
        String storeModelName = rs.getMeta().get("time_series_store").call("getDefault_store_model");
        // Counting is done on the result column of the run log measurement, and the returned value
        // is cast straight to long.
        return (long) rs.getMeta().get(storeModelName).call("queryCountByFilter", filter, "result", "iiot_edge_project", "", "iiot_edge_program_run_log");
    }

    /**
     * Sends entity_id and program_id as string tags and every other key as a field. For example,
     * {id:"a", entity_id:"e1", program_id:"p1", remark:"x"} gives the tag {entity_id:"e1",
     * program_id:"p1"} and the field {id:"a", remark:"x"}.
     */
    private Map<String, List> getTagsAndFields(List<Map<String, Object>> valuesList, String storeModelName) {
        List<String> tagKeys = new ArrayList<>();
        tagKeys.addAll(Arrays.asList("entity_id", "program_id"));

        // 构造tags和fields
        List<Map<String, String>> tagsList = new ArrayList<>();
        List<Map<String, Object>> fieldsList = new ArrayList<>();
        for (Map<String, Object> valueItem : valuesList) {
            // Each row is copied before the tag keys are removed from it, so the caller's maps
            // stay whole for the id lookup in create.
            Map<String, Object> alarmData = new HashMap<>();
            alarmData.putAll(valueItem);

            Map<String, String> tagItem = new HashMap<>();
            for (String tagName : tagKeys) {
                if (alarmData.containsKey(tagName) && alarmData.get(tagName) != null) {
                    tagItem.put(tagName, alarmData.get(tagName).toString());
                }
                // A tag key is removed even when its value is null, so a key never shows up as
                // both a tag and a field.
                alarmData.remove(tagName);
            }
            tagsList.add(tagItem);
            fieldsList.add(alarmData);
        }
        Map<String, List> result = new HashMap<>();
        result.put("tags", tagsList);
        result.put("fields", fieldsList);

        return result;
    }

    /**
     * 获取time标签的时间
     */
    private String getTimeStr(Object timeObj) {
        // Blank values, "0" and "null" all count as having no time.
        if (timeObj == null || "".equals(timeObj.toString()) || "0".equals(timeObj.toString()) || "null".equals(timeObj.toString())) {
            return null;
        }
        Long timestamp = 0L;
        // Strings come back unchanged, with no parsing or reformatting.
        if (timeObj instanceof String) {
            return timeObj.toString();
        } else if (timeObj instanceof Double) {
            // A Double such as 1.5E12 is cut down to the long 1500000000000 before it is
            // formatted.
            timestamp = ((Double) timeObj).longValue();
        } else if (timeObj instanceof Long) {
            timestamp = (Long) timeObj;
        }
        // Types other than Double and Long, such as Integer, leave the timestamp at 0 and so also
        // give null.
        if (timestamp == 0L) {
            return null;
        }
        return DateUtil.formatByTime(timestamp);
    }
}
