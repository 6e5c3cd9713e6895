/*
 * Stores, reads and confirms alarm history records in a time-series store: each call asks
 * time_series_store for the default store model, and every write splits records into tag and field
 * maps through getTagsAndFields. create inserts records directly. updateBatch inserts records not
 * marked handled; a record marked handled (is_not "1") replaces the pending point found by its
 * tags and initial trigger time. confirm and confirmByEntityId drive that replace path and then
 * clear the matching alarm event cache row and Redis hash field. search and count rewrite filter
 * values into their stored forms with transferAlarmFilter, and search turns stored timestamps and
 * literal "null" strings back into display values. searchHistoryProperty and searchAlarmValue read
 * property history for a record's time window or trigger instant, grouping property ids by data
 * type through getTypePropertyMap.
 */
package com.lanrilor.iiot.apps.alarm.model.alarm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.DateUtil;
import com.lanrilor.iiot.apps.alarm.common.ModelUtil;
import com.lanrilor.iiot.apps.alarm.common.message.Message;
import com.lanrilor.iiot.apps.alarm.common.message.MessageHelper;
import com.lanrilor.snest.engine.api.jsonrpc.JsonRpcServiceResponse;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.service.BaseService;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The four DateTime properties use a millisecond format; in the store they are kept as epoch
 * milliseconds and search formats them back through DateUtil.formatByTime.
 */
@SDK.Model(name = "iiot_alarm_history", displayName = "报警历史", type = SDK.Model.ModelType.Data, displayFormat = "{name}")
public class AlarmHistory extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmHistory.class);

    /**
     * Indexed. searchHistory filters its optional time window on this field, and count passes it
     * by name to queryCountByFilter.
     */
    static Property trigger_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).dateRange(null, null)
            .displayName("触发时间").isDbIndex();
    static Property relieve_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("解除时间");
    static Property alarm_name = Property.String().displayName("报警名称")
            .tooltips("请输入报警名称");
    static Property alarm_id = Property.String()
            .displayName("报警ID").tooltips("请输入报警ID").isDbIndex();
    /**
     * Stored codes are the strings "0" to "4", five levels. The value is written as a store tag,
     * so it is also part of the key updateBatch uses to find the point to replace.
     */
    static Property alarm_type = Property.Enum().displayName("报警级别")
            .values(new HashMap<String, String>() {{
                put("0", "关键");
                put("1", "重要");
                put("2", "一般");
                put("3", "次要");
                put("4", "提示");
            }});
    /**
     * searchAlarmValue reads this as a comma-separated list of name=value pairs. search turns a
     * stored literal "null" here, and in initial_attribute_value, into an empty string.
     */
    static Property attribute_value = Property.String().displayName("同时上报的属性");
    static Property initial_attribute_value = Property.String().displayName("同时上报的属性初始值");
    static Property alarm_reason = Property.String().length(500)
            .displayName("报警原因").tooltips("请输入报警原因");
    static Property solution = Property.String().length(500)
            .displayName("解决方案").tooltips("请输入解决方案");
    static Property label = Property.String().displayName("标签");
    /**
     * getTagsAndFields copies this timestamp into each point's "time" field. updateBatch uses it
     * with the tags to locate the pending point that a handled record replaces, so it must stay
     * the same between insert and confirmation.
     */
    static Property initial_trigger_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("初次触发时间");
    static Property confirmation_time = Property.DateTime()
            .dateFormat("yyyy-MM-dd HH:mm:ss.SSS").length(3).displayName("确认时间");
    /**
     * Codes "0" and "1" label automatic and manual release. No method in this class sets it.
     */
    static Property state = Property.Enum().displayName("报警状态")
            .values(new HashMap<String, String>() {{
                put("0", "自动解除");
                put("1", "手动解除");
            }});
    /**
     * Only code "0" is declared. confirm and confirmByEntityId set it to null, and search maps a
     * stored literal "null" back to null.
     */
    static Property alarm_state = Property.Enum().displayName("报警状态")
            .values(new HashMap<String, String>() {{
                put("0", "持续中");
            }});
    /**
     * The code treats "0" as pending and "1" as handled: updateBatch routes on "1", the confirm
     * methods set it, and searchHistory maps isDeal true to "1". It is written as a tag, and
     * transferAlarmFilter turns filter values on it into strings.
     */
    static Property is_not = Property.Enum()
            .displayName("是否待处理").isDbIndex().values(new HashMap<String, String>() {{
                put("0", "是");
                put("1", "否");
            }});
    /**
     * Many-to-one link to iiot_thing_entity, written as a store tag. create skips the event cache
     * lookup when this or alarm_id is blank.
     */
    static Property entity_id = Property.ManyToOne("iiot_thing_entity")
            .displayName("物实体").isDbIndex();
    /**
     * Comma-separated custom property ids. searchHistoryProperty reads this field when its
     * argument a is "1" and attribute_value_define otherwise, then charts those properties'
     * history.
     */
    static Property link_custom_property_ids = Property.String().displayName("报警的关联属性");
    static Property attribute_value_define = Property.String().displayName("同时上报属性的关联");


    /**
     * Writes all records to the store first. Then, for each record with both alarm_id and
     * entity_id set, it copies old_value from the first matching iiot_alarm_event_cache row into
     * that record's map. Because the insert has already run, old_value reaches only the caller's
     * maps, not the stored points. Records with no cache match are left as they were, and rs is
     * returned as passed.
     */
    @SuppressWarnings("unchecked")
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Any store failure throws AppException from batchInsert here, before any cache lookup
        // runs.
        batchInsert(rs, valuesList);

        // The cache record set is fetched once and searched again for each record below.
        RecordSet iiotAlarmEventCache = rs.getMeta().get("iiot_alarm_event_cache");

        for (Map<String, Object> valueMap : valuesList) {
            String alarmId = (String) valueMap.get("alarm_id");
            String entityId = (String) valueMap.get("entity_id");
            if (StringUtils.isBlank(alarmId) || StringUtils.isBlank(entityId)) {
                continue;
            }

            // Limit 1 and offset 0 fetch at most one cache row, so when several rows share the
            // pair only the first one returned is used.
            List<Map<String, Object>> oldMapList = iiotAlarmEventCache.search(Filter.AND(
                    Filter.equal("alarm_id", alarmId),
                    Filter.equal("entity_id", entityId))
                    , Collections.singletonList("old_value"),1,0, "");

            if (Objects.isNull(oldMapList) || oldMapList.isEmpty()) {
                continue;
            }
            Map<String, Object> oldMap = oldMapList.get(0);
            Object oldValue = oldMap.get("old_value");
            valueMap.put("old_value", oldValue);
        }
        return rs;

    }


    /**
     * Reads the full stored record, overlays the given values and hands the result to updateBatch,
     * so the written point carries every field and not only the changed ones. If no record matches
     * the id, nothing is written and rs is returned.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        String id = rs.getId();
        // Falls back to values.get("id") when the record set has no id; if both are blank, that
        // blank value goes into the filter.
        if (StringUtils.isBlank(id)) {
            id = (String) values.get("id");
        }

        List<Map<String, Object>> valuesList = rs.search(
                Filter.equal("id", id),
                Arrays.asList("*"),
                1,
                0,
                null);

        if (valuesList == null || valuesList.size() == 0) {
            return rs;
        }
        // putAll lets the new values win over stored ones. A record whose is_not becomes "1" here
        // takes the replace path in updateBatch; any other value leads to a plain insert.
        for (Map<String, Object> valueItem : valuesList) {
            valueItem.putAll(values);
        }
        updateBatch(rs, valuesList);

        return rs;
    }


    /**
     * Splits the list by is_not. Records whose is_not is not the string "1" are inserted as new
     * points; handled records replace the pending point with the same tags and initial trigger
     * time through the store's updateByTag. For {entity_id:e1, alarm_id:a1, alarm_type:2,
     * is_not:"1"} the delete key is {entity_id:e1, alarm_id:a1, alarm_type:2, is_not:"0"} plus its
     * initial trigger timestamp. A null or empty list does nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updateBatch(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList == null || valuesList.size() == 0) {
            return;
        }

        List<Map<String, Object>> updateList = new ArrayList<>();
        List<Map<String, Object>> newList = new ArrayList<>();
        List<Map<String, String>> deleteTagList = new ArrayList<>();
        List<Long> deleteTimeList = new ArrayList<>();


        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        for (Map<String, Object> valueItem : valuesList) {

            // Strips the old_value that create attaches, so it is never written as a field. This
            // changes the caller's maps.
            valueItem.remove("old_value");

            // Only the exact string "1" counts as handled; null, an Integer 1 or any other value
            // goes to the insert list.
            if (!"1".equals(valueItem.get("is_not"))) {
                newList.add(valueItem);
                continue;
            }

            // 已处理的报警按原标签（is_not 为 0）和初次触发时间定位旧记录后替换
            List<String> tagKeys = Arrays.asList("id", "entity_id", "alarm_id", "is_not", "alarm_type");
            Map<String, String> deleteTagItem = new HashMap<>();
            for (String tagName : tagKeys) {
                if (valueItem.containsKey(tagName) && valueItem.get(tagName) != null) {
                    // The delete key always uses "0" for is_not, because the stored point being
                    // replaced is the pending one. Keys that are absent or null are left out of
                    // the key, not set to null.
                    if ("is_not".equals(tagName)) {
                        deleteTagItem.put(tagName, "0");
                    } else {
                        deleteTagItem.put(tagName, valueItem.get(tagName).toString());
                    }
                }
            }
            // A missing or unsupported initial_trigger_time gives 0, and that 0 becomes the delete
            // time.
            long time = getTimestamp((valueItem.get("initial_trigger_time")));

            deleteTagList.add(deleteTagItem);
            deleteTimeList.add(time);
            updateList.add(valueItem);

        }

        // New points are written before the replacement call, so an insert failure throws from
        // batchInsert and the handled records are not replaced.
        if (newList.size() > 0) {
            batchInsert(rs, newList);
        }

        if (updateList.size() > 0) {
            // deleteTagList, deleteTimeList and the tags and fields built here are all filled from
            // updateList in the same order, so index i in each list refers to the same record.
            Map<String, List> tagsFieldsResult = getTagsAndFields(updateList, storeModelName);
            List newTagsList = tagsFieldsResult.get("tags");
            List newFieldsList = tagsFieldsResult.get("fields");
            rs.getMeta().get(storeModelName).call("updateByTag", deleteTagList, deleteTimeList, newTagsList, newFieldsList,
                    AlarmConstant.DATABASE_ALARM, "", "iiot_alarm_history");
        }
    }

    /**
     * Converts records to tag and field maps and writes them in one batchInsert call on the store
     * model. Any result other than the string "success" is logged and thrown as AppException, so a
     * failed write stops the caller.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void batchInsert(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList == null || valuesList.size() == 0) {
            return;
        }

        // The name from time_series_store selects the model that receives the call, and inside
        // getTagsAndFields it decides whether id becomes a tag.
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        Map<String, List> tagsFieldsResult = getTagsAndFields(valuesList, storeModelName);
        List tagsList = tagsFieldsResult.get("tags");
        List fieldsList = tagsFieldsResult.get("fields");

        String result = (String) rs.getMeta().get(storeModelName).call("batchInsert",
                AlarmConstant.DATABASE_ALARM, "iiot_alarm_history", "", tagsList, fieldsList);
        if (!"success".equals(result)) {
            logger.error("报警服务，插入数据失败，" + result);
            throw new AppException("报警服务，插入数据失败，" + result);
        }
    }

    /**
     * Builds two lists aligned by index: tag maps with string values, and field maps holding
     * everything else. For {id:h1, entity_id:e1, alarm_id:a1, is_not:"0", alarm_type:"2",
     * solution:null, trigger_time:Date(1000)} on iiot_influxdb, the tags are {id:h1, entity_id:e1,
     * alarm_id:a1, is_not:0, alarm_type:2} and the fields are {solution:null, trigger_time:1000,
     * time:null}.
     */
    private Map<String, List> getTagsAndFields(List<Map<String, Object>> valuesList, String storeModelName) {
        List<String> tagKeys = new ArrayList<>();
        tagKeys.addAll(Arrays.asList("entity_id", "alarm_id", "is_not", "alarm_type"));
        // On any other store, id is not a tag and stays in the field map.
        if ("iiot_influxdb".equals(storeModelName)) {
            tagKeys.add("id");
        }
        List<Map<String, String>> tagsList = new ArrayList<>();
        List<Map<String, Object>> fieldsList = new ArrayList<>();

        for (Map<String, Object> valueItem : valuesList) {
            Map<String, Object> alarmData = new HashMap<>();
            // Works on a copy, so removing tag keys and replacing dates leaves the caller's map
            // unchanged.
            alarmData.putAll(valueItem);

            Map<String, String> tagItem = new HashMap<>();
            for (String tagName : tagKeys) {
                if (alarmData.containsKey(tagName) && alarmData.get(tagName) != null) {
                    tagItem.put(tagName, alarmData.get(tagName).toString());
                }
                // Tag keys are removed from the fields even when their value is null, so a null
                // tag appears in neither map.
                alarmData.remove(tagName);
            }
            // Each non-null time field is rewritten as epoch milliseconds through getTimestamp; a
            // value of an unsupported type becomes 0 instead of staying as given.
            if (valueItem.get("initial_trigger_time") != null) {
                alarmData.put("initial_trigger_time", getTimestamp(valueItem.get("initial_trigger_time")));
            }
            if (valueItem.get("trigger_time") != null) {
                alarmData.put("trigger_time", getTimestamp(valueItem.get("trigger_time")));
            }
            if (valueItem.get("confirmation_time") != null) {
                alarmData.put("confirmation_time", getTimestamp(valueItem.get("confirmation_time")));
            }
            if (valueItem.get("relieve_time") != null) {
                alarmData.put("relieve_time", getTimestamp(valueItem.get("relieve_time")));
            }
            // The point's time is the initial trigger timestamp, or null when the record has none.
            // updateBatch computes its delete time from the same field.
            alarmData.put("time", alarmData.get("initial_trigger_time"));

            tagsList.add(tagItem);
            fieldsList.add(alarmData);
        }

        Map<String, List> result = new HashMap<>();
        result.put("tags", tagsList);
        result.put("fields", fieldsList);
        return result;
    }

    /**
     * Turns a Date, a date string parsed by DateUtil.getTime, or a Long into epoch milliseconds.
     * null and any other type, such as Integer or Double, give 0. A Date of 1000 ms gives 1000L.
     */
    private Long getTimestamp(Object date) {
        if (date == null) {
            return 0L;
        }
        if (date instanceof Date) {
            return ((Date) date).getTime();
        }
        if (date instanceof String) {
            return DateUtil.getTime(date.toString());
        }
        if (date instanceof Long) {
            return (Long) date;
        }
        return 0L;
    }

    /**
     * Settles the column list, rewrites the filter in place, runs queryByFilter on the store
     * model, then converts the returned values for display. Timestamps come back as strings from
     * DateUtil.formatByTime, and a literal "null" string becomes null or an empty string depending
     * on the field.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> search(RecordSet rs,
                                            Filter filter,
                                            List<String> properties,
                                            Integer limit,
                                            Integer offset,
                                            String order) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        List<String> propertiesCustom = new ArrayList<>();

        // properties must hold at least one entry, because get(0) throws on an empty list. Only a
        // first entry of "*" selects every column; a "*" in any other position is passed on as a
        // name.
        if (!"*".equals(properties.get(0))) {
            propertiesCustom.addAll(properties);
            // id and trigger_time are always queried, whatever the caller asked for; attribute and
            // name are removed before the query.
            if (propertiesCustom.indexOf("id") < 0) {
                propertiesCustom.add("id");
            }
            if (propertiesCustom.indexOf("trigger_time") < 0) {
                propertiesCustom.add("trigger_time");
            }
            propertiesCustom.remove("attribute");
            propertiesCustom.remove("name");
        } else {
            // The 18 declared properties plus id.
            List<String> allProperties = Arrays.asList("id", "trigger_time",
                    "relieve_time",
                    "alarm_name", "alarm_id", "alarm_type",
                    "attribute_value",
                    "initial_attribute_value",
                    "alarm_reason", "solution",
                    "label",
                    "initial_trigger_time", "confirmation_time",
                    "state",
                    "alarm_state", "is_not", "entity_id",
                    "link_custom_property_ids", "attribute_value_define");
            propertiesCustom.addAll(allProperties);
        }
        String propertyStr = String.join(",", propertiesCustom);

        // The caller's Filter object is changed by this call.
        transferAlarmFilter(filter);

        // The arguments are the filter, the alarm database constant, an empty string, the
        // measurement name, the comma-joined columns, limit and offset. A null or empty result is
        // returned as it came.
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.getMeta().get(storeModelName)
                .call("queryByFilter", filter, AlarmConstant.DATABASE_ALARM, "", "iiot_alarm_history", propertyStr, limit, offset);

        // Each row is rewritten in place; a time field that getTimeStr cannot turn into a time
        // becomes null.
        if (result != null && result.size() > 0) {
            for (Map<String, Object> resultItem : result) {
                // 时间戳转换为时间字符串
                if (resultItem.get("confirmation_time") != null) {
                    String timeStr = getTimeStr(resultItem.get("confirmation_time"));
                    resultItem.put("confirmation_time", timeStr);
                }

                if (resultItem.get("initial_trigger_time") != null) {
                    String timeStr = getTimeStr(resultItem.get("initial_trigger_time"));
                    resultItem.put("initial_trigger_time", timeStr);

                }

                if (resultItem.get("trigger_time") != null) {
                    String timeStr = getTimeStr(resultItem.get("trigger_time"));
                    resultItem.put("trigger_time", timeStr);
                }

                if (resultItem.get("relieve_time") != null) {
                    String timeStr = getTimeStr(resultItem.get("relieve_time"));
                    resultItem.put("relieve_time", timeStr);
                }

                // A stored literal string "null" in alarm_state, solution, alarm_reason or label
                // is turned back into a real null.
                if (resultItem.get("alarm_state") != null && "null".equals(resultItem.get("alarm_state"))) {
                    resultItem.put("alarm_state", null);

                }
                if ("null".equals(resultItem.get("solution"))) {
                    resultItem.put("solution", null);
                }

                if ("null".equals(resultItem.get("alarm_reason"))) {
                    resultItem.put("alarm_reason", null);
                }

                if ("null".equals(resultItem.get("label"))) {
                    resultItem.put("label", null);
                }

                // The two attribute fields become an empty string instead of null.
                if ("null".equals(resultItem.get("attribute_value"))) {
                    resultItem.put("attribute_value", "");
                }

                if ("null".equals(resultItem.get("initial_attribute_value"))) {
                    resultItem.put("initial_attribute_value", "");
                }
            }
        }

        return result;
    }


    /**
     * Returns null for null, "", "0" and "null". Otherwise it reads the value as epoch
     * milliseconds from a String, Double or Long and formats it with DateUtil.formatByTime. Any
     * other type, such as Integer, leaves the timestamp at 0 and also gives null. A String that is
     * not a plain number, such as an already formatted date, makes Long.parseLong throw
     * NumberFormatException.
     */
    private String getTimeStr(Object timeObj) {
        if (timeObj == null || "".equals(timeObj.toString())
                || "0".equals(timeObj.toString())
                || "null".equals(timeObj.toString())) {
            return null;
        }
        Long timestamp = 0L;
        if (timeObj instanceof String) {
            timestamp = Long.parseLong(timeObj.toString());
        } else if (timeObj instanceof Double) {
            // longValue drops any fraction, so 1500.7 becomes 1500.
            timestamp = ((Double) timeObj).longValue();
        } else if (timeObj instanceof Long) {
            timestamp = ((Long) timeObj);
        }
        if (timestamp == 0L) {
            return null;
        }

        return DateUtil.formatByTime(timestamp);
    }

    /**
     * Rewrites each FilterOp the filter yields so its value matches how points are stored,
     * changing the Filter in place. "is not" on alarm_id or relieve_time becomes "!= 0", is_not
     * values become strings, and time field values are parsed into epoch milliseconds. A null
     * filter is ignored.
     */
    @SuppressWarnings("unchecked")
    private void transferAlarmFilter(Filter filter) {
        if (filter == null) {
            return;
        }
        List<String> timeProperties = Arrays.asList(
                "confirmation_time",
                "initial_trigger_time",
                "trigger_time",
                "relieve_time");
        // Elements that are not FilterOp instances are skipped, so only operations the iterator
        // yields directly are rewritten.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();

            // "is not" on any other field is left as it is and skips the remaining checks.
            if (child.getOp().equals("is not")) {
                if ("alarm_id".equals(field) || "relieve_time".equals(field)) {
                    child.setOp("!=");
                    child.setValue(0);
                }
                continue;
            }

            // 待处理标记按字符串查询
            if ("is_not".equals(field)) {
                // String concatenation turns 0 into "0" and a null value into "null", matching the
                // string form in which tag values are written.
                child.setValue(child.getValue() + "");
                continue;
            }

            // A null value or a value of "0" is kept; any other value goes through
            // DateUtil.getTime, so a date string comes in and a Long goes out.
            if (timeProperties.indexOf(field) > -1 && child.getValue() != null && !child.getValue().toString().equals("0")) {
                Long time = DateUtil.getTime(child.getValue().toString());
                child.setValue(time);
            }
        }
    }

    /**
     * Forwards each alarm record through forwardAlarmByCurrentForward on the data-forward factory.
     * The try wraps the whole loop, so the first failure ends forwarding for the rest of the list
     * and is only logged; a null list ends up in the same catch.
     */
    public void notice(RecordSet rs, List<Map<String, Object>> valuesList) {
        logger.debug("报警服务，报警产生数据通知:{}", valuesList);
        try {

            for (Map<String, Object> alarmData : valuesList) {
                AlarmConstant.Rs.RS_DATAFORWARD_FORWARDER_FACTORY.call("forwardAlarmByCurrentForward", alarmData);
            }
        } catch (Exception e) {
            logger.error("报警服务，报警数据通知异常:{}", e);
        }
    }

    /**
     * Sends cancelled alarms through the same forwardAlarmByCurrentForward call as notice, with
     * the same handling: the first failure stops the loop and is only logged.
     */
    public void cancelNotice(RecordSet rs, List<Map<String, Object>> valuesList) {
        logger.debug("报警服务，报警取消数据通知:{}", valuesList);
        try {
            for (Map<String, Object> alarmData : valuesList) {
                AlarmConstant.Rs.RS_DATAFORWARD_FORWARDER_FACTORY.call("forwardAlarmByCurrentForward", alarmData);
            }
        } catch (Exception e) {
            logger.error("报警服务，报警数据通知异常:{}", e);
        }
    }

    /**
     * For each record, sends a trigger message to every netty_channel session subscribed either to
     * all entities or to the record's entity, and removes subscriptions whose session no longer
     * has a channel. Any error, including a record without entity_id, ends the loop and is only
     * logged.
     */
    private void subscribeNotice(RecordSet rs, List<Map<String, Object>> valuesList) {
        try {
            rs.getMeta().get("iiot_alarm_event_cache");

            RecordSet subscribeRs = rs.getMeta().get("iiot_alarm_subscribe");
            for (Map<String, Object> valueItem : valuesList) {

                // 推送的消息需要包含确认时间属性，与查询结果保持一致
                if (!valueItem.containsKey(AlarmConstant.CONFIRMATION_TIME)) {
                    valueItem.put(AlarmConstant.CONFIRMATION_TIME, null);
                }

                // Both subscription queries run again for each record; the "all" query returns the
                // same set every time.
                Filter filterAll = Filter.equal(AlarmConstant.ENTITY_ID, "all");
                RecordSet subscribesAll = subscribeRs.find(filterAll, null, null, null);
                List<RecordSet> subscribesFinal = new ArrayList<>();
                if (subscribesAll != null && subscribesAll.any()) {
                    subscribesFinal.add(subscribesAll);
                }

                // toString on a missing entity_id throws NullPointerException; the outer catch
                // logs it, and the remaining records are skipped.
                String entityId = valueItem.get("entity_id").toString();
                Filter filterEntity = Filter.equal(AlarmConstant.ENTITY_ID, entityId);
                RecordSet subscribesEntity = subscribeRs.find(filterEntity, null, null, null);
                if (subscribesEntity != null && subscribesEntity.any()) {
                    subscribesFinal.add(subscribesEntity);
                }
                if (subscribesFinal.isEmpty()) {
                    continue;
                }
                Message message = MessageHelper.getAlarmTriggerMessage(valueItem);
                // WriteMapNullValue keeps null-valued keys, such as confirmation_time, in the JSON
                // instead of dropping them.
                String responseStr = JSON.toJSONString(message, SerializerFeature.WriteMapNullValue);

                for (RecordSet subscribes : subscribesFinal) {
                    // A session subscribed both to "all" and to this entity appears in both record
                    // sets and receives the message once for each.
                    for (RecordSet subscribeItem : subscribes) {
                        String sessionId = subscribeItem.getStr("session_id");

                        // The subscription's session_id is matched against netty_channel ids, with
                        // a limit of one channel record per session.
                        RecordSet subSession = rs.getMeta().get("netty_channel").find(Filter.equal("id", sessionId), 1, 0, null);
                        if (null != subSession && subSession.any()) {
                            // The write runs as a real-time scheduled task on netty_channel, with
                            // the channel ids as browseIds and the JSON encoded as UTF-8 bytes.
                            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "netty_channel", "write", new HashMap<String, Object>() {{
                                put("browseIds", subSession.getIds());
                            }}, responseStr.getBytes(StandardCharsets.UTF_8));
                            logger.debug("【报警服务-->发送消息给订阅者】【{}】{}", sessionId, responseStr);
                        } else {
                            // When the session has no live channel, its subscriptions are removed
                            // through deleteBySessionId.
                            subscribeRs.call("deleteBySessionId", sessionId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("报警服务，发送报警订阅数据异常, valuesList：{}", valuesList, e);
        }
    }

    /**
     * 单个报警确认
     */
    @BaseService.Spec(doc = "确认")
    @SDK.MethodService(isRecordSet = true, description = "确认")
    public JsonRpcServiceResponse confirm(
            RecordSet rs,
            String solution) {
        // Reads the record this record set points to and marks it handled with the given solution,
        // setting confirmation and relieve time to the same instant. It writes the record back
        // through updateBatch, then removes the event cache row with the same id and its Redis
        // hash field. A missing record throws AppException before anything is written.
        Date date = new Date();
        List<Map<String, Object>> alarmHistoryList = rs.search(
                Filter.equal("id", rs.getId()),
                Arrays.asList("*"),
                1,
                0,
                null
        );
        if (alarmHistoryList == null || alarmHistoryList.size() == 0) {
            throw new AppException("报警确认失败，该报警不存在，请确认参数");
        }
        Map<String, Object> alarmHistory = alarmHistoryList.get(0);
        // 保存解决方案和确认时间
        alarmHistory.put("solution", solution);
        alarmHistory.put("confirmation_time", date);
        alarmHistory.put("relieve_time", date);
        // Setting is_not to "1" sends the record down updateBatch's replace path, which deletes
        // the pending point tagged is_not "0" at the same initial trigger time.
        alarmHistory.put("is_not", "1");
        alarmHistory.put("alarm_state", null);
        // search returns time fields as formatted strings; they are parsed back into Date objects
        // before updateBatch converts them to epoch milliseconds.
        if (alarmHistory.get("trigger_time") != null &&
                alarmHistory.get("trigger_time") instanceof String) {
            alarmHistory.put("trigger_time",
                    DateUtil.toDate(alarmHistory.get("trigger_time").toString()));
        }
        if (alarmHistory.get("initial_trigger_time") != null &&
                alarmHistory.get("initial_trigger_time") instanceof String) {
            alarmHistory.put("initial_trigger_time",
                    DateUtil.toDate(alarmHistory.get("initial_trigger_time").toString()));
        }

        this.updateBatch(rs, alarmHistoryList);

        // The cache row is matched on the same id as the history record, with limit 0 and offset 0
        // passed to find.
        RecordSet alarmEventRs = rs.getMeta().get("iiot_alarm_event_cache")
                .find(Filter.equal("id", rs.getId()), 0, 0, null);
        if (alarmEventRs != null && alarmEventRs.any()) {
            // The Redis hash key is iiot:data:alarm_event: followed by the cache row's alarm_id,
            // and the removed field is its entity_id. The cache row itself is deleted afterwards.
            rs.getMeta().get("redis_utils").call("hdel", String.format("iiot:data:alarm_event:%s", alarmEventRs.get("alarm_id")),
                    Collections.singletonList(alarmEventRs.get("entity_id")));
            alarmEventRs.delete();
        }

        return JsonRpcServiceResponse.message("确认成功");
    }


    /**
     * 按实体确认单个报警
     */
    @BaseService.Spec(doc = "确认(通过实体id)")
    @SDK.MethodService(isRecordSet = true, description = "确认")
    public JsonRpcServiceResponse confirmByEntityId(
            RecordSet rs,
            String entityId,
            String solution) {
        // Works like confirm, but first lists up to 10000 pending records of the given entity and
        // requires the record set's id to be among them. A record that is already handled, or that
        // belongs to another entity, throws AppException.
        Date date = new Date();
        List<Map<String, Object>> alarmHistoryList = rs.search(
                Filter.AND(
                        Filter.equal("entity_id", entityId),
                        Filter.equal("is_not", "0")
                ),
                Arrays.asList("*"),
                10000,
                0,
                null
        );
        if (alarmHistoryList == null || alarmHistoryList.size() == 0) {
            logger.error("报警确认失败，实体id[{}]报警不存在，请确认参数", entityId);
            throw new AppException("报警确认失败，该报警不存在，请确认参数");
        }
        Map<String, Object> alarmHistory = null;
        for (Map<String, Object> stringObjectMap : alarmHistoryList) {
            // getOrDefault gives "" for a row with no id key, so such a row never matches.
            String id = (String) stringObjectMap.getOrDefault("id", "");
            if (id.equals(rs.getId())) {
                alarmHistory = stringObjectMap;
                break;
            }
        }

        if (alarmHistory == null) {
            logger.error("报警确认失败，实体id[{}]报警id[{}]不存在，请确认参数", rs.getStr("entity_id"), rs.getId());
            throw new AppException("报警确认失败，该报警不存在，请确认参数");
        }

        // 保存解决方案和确认时间
        alarmHistory.put("solution", solution);
        alarmHistory.put("confirmation_time", date);
        alarmHistory.put("relieve_time", date);
        alarmHistory.put("is_not", "1");
        alarmHistory.put("alarm_state", null);
        if (alarmHistory.get("trigger_time") != null &&
                alarmHistory.get("trigger_time") instanceof String) {
            alarmHistory.put("trigger_time",
                    DateUtil.toDate(alarmHistory.get("trigger_time").toString()));
        }
        if (alarmHistory.get("initial_trigger_time") != null &&
                alarmHistory.get("initial_trigger_time") instanceof String) {
            alarmHistory.put("initial_trigger_time",
                    DateUtil.toDate(alarmHistory.get("initial_trigger_time").toString()));
        }

        // The whole list goes to updateBatch. The confirmed row, now with is_not "1", takes the
        // replace path; every other pending row of the entity still has is_not "0" and is written
        // again through batchInsert with its stored values.
        this.updateBatch(rs, alarmHistoryList);

        RecordSet alarmEventRs = rs.getMeta().get("iiot_alarm_event_cache")
                .find(Filter.equal("id", rs.getId()), 0, 0, null);
        if (alarmEventRs != null && alarmEventRs.any()) {
            rs.getMeta().get("redis_utils").call("hdel", String.format("iiot:data:alarm_event:%s", alarmEventRs.get("alarm_id")),
                    Collections.singletonList(alarmEventRs.get("entity_id")));
            alarmEventRs.delete();
        }

        return JsonRpcServiceResponse.message("确认成功");
    }

    /**
     * 参数 a 为 "1" 时查询报警的关联属性，否则查询同时上报的属性
     */
    @SuppressWarnings({"unchecked"})
    @SDK.MethodService(name = "searchHistoryProperty",
            description = "查询报警历史属性", auth = "searchHistoryProperty")
    public Map<String, Object> searchHistoryProperty(RecordSet rs,
                                                     String eid,
                                                     String hid,
                                                     String a,
                                                     String is_not) {

        // Looks up record hid, works out its time window, and returns getMapList's history chart
        // for either its linked properties or its co-reported properties. The window runs from the
        // initial trigger time to the relieve time. For a pending record with no relieve time, it
        // ends at the entity's alarm disable time when alarms are disabled, otherwise now. An
        // unknown hid or an empty property list gives an empty map.
        List<Map<String, Object>> historyDataList = rs.getMeta().get("iiot_alarm_history").search(
                Filter.equal("id", hid),
                Arrays.asList("initial_trigger_time",
                        "relieve_time",
                        "alarm_id",
                        "link_custom_property_ids",
                        "attribute_value_define"),
                1, 0, null);


        if (historyDataList == null || historyDataList.size() == 0) {
            return new HashMap<>();
        }
        Map<String, Object> historyData = historyDataList.get(0);
        // initial_trigger_time must be present; a record without it makes toString throw.
        Date initialTriggerTimeDate = DateUtil.toDate(historyData.get("initial_trigger_time").toString());
        Date relieveTime = null;

        if (historyData.get("relieve_time") != null) {
            relieveTime = DateUtil.toDate(historyData.get("relieve_time").toString());
        }
        // Only is_not "0" fills in a missing end time; for any other value, relieveTime stays as
        // read.
        if ("0".equals(is_not)) {
            // 如果是未处理
            if (relieveTime == null) {
                List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(
                        Filter.equal("id", eid),
                        Arrays.asList("is_alarm_enable",
                                "alarm_disable_time"),
                        1, 0, null);
                if (entityList != null && entityList.size() > 0) {
                    Map<String, Object> entityItem = entityList.get(0);
                    if ("0".equals(entityItem.get("is_alarm_enable"))
                            && entityItem.get("alarm_disable_time") != null) {
                        // 如果是禁用状态
                        String alarmDisableTime = (String) entityItem.get("alarm_disable_time");
                        // The disable time is read as a date string and becomes the end of the
                        // window.
                        relieveTime = DateUtil.toDate(alarmDisableTime);
                    }
                }
                if (relieveTime == null) {
                    relieveTime = new Date();
                }
            }
        }
        String customPropertyIdStr = null;
        if ("1".equals(a)) {
            customPropertyIdStr = (String) historyData.get("link_custom_property_ids");
        } else {
            customPropertyIdStr = (String) historyData.get("attribute_value_define");
        }

        if (StringUtils.isBlank(customPropertyIdStr)) {
            return new HashMap<>();
        }

        // Ids are split on commas as they stand; getMapList removes duplicates.
        List<String> customPropertyIds = Arrays.asList(customPropertyIdStr.split(","));

        return getMapList(rs, eid, initialTriggerTimeDate, relieveTime, customPropertyIds);
    }

    /**
     * Lists records by handled state, optionally for one entity and for a trigger_time window,
     * through this class's search with a fixed set of 13 columns; search adds id to them. The
     * window applies only when both bounds are non-blank, so a single bound is ignored.
     */
    @SuppressWarnings("unchecked")
    @SDK.MethodService(description = "查询报警历史")
    public List<Map<String, Object>> searchHistory(
            RecordSet rs,
            String entityId,
            boolean isDeal,
            Integer limit,
            Integer offset,
            String order,
            String triggerStartTime,
            String triggerEndTime) {
        // isDeal true selects handled records (is_not "1"); false selects pending ones.
        Filter filter = Filter.equal("is_not", isDeal ? "1" : "0");
        if (StringUtils.isNotBlank(entityId)) {
            filter = filter.and(Filter.equal("entity_id", entityId));
        }

        if (StringUtils.isNotBlank(triggerStartTime) && StringUtils.isNotBlank(triggerEndTime)) {
            filter = filter.and(Filter.greaterOrEqual("trigger_time", triggerStartTime)
                    .and(Filter.lessOrEqual("trigger_time", triggerEndTime)));
        }

        return search(rs,
                filter,
                Arrays.asList(
                        "trigger_time",
                        "relieve_time",
                        "alarm_name",
                        "alarm_id",
                        "alarm_type",
                        "attribute_value",
                        "alarm_reason",
                        "solution",
                        "label",
                        "initial_trigger_time",
                        "confirmation_time",
                        "alarm_state",
                        "state"),
                limit,
                offset,
                order);
    }

    /**
     * Charts the history of the given custom properties for one entity between two dates. Ids are
     * de-duplicated and grouped by data type, and each group gets its own bitMap "line" query on
     * iiot_thing_entity_history_tagvalue; several results are merged by mergeHistoryData. No
     * usable result gives null, while a null or empty id list gives an empty map. For ids p1,p2,p1
     * where p1 and p2 have different data types, two queries run and their charts are merged.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getMapList(RecordSet rs,
                                           String entityId,
                                           Date initialTriggerTime,
                                           Date relieveTime,
                                           List<String> customPropertyIds) {
        if (customPropertyIds == null || customPropertyIds.size() == 0) {
            return new HashMap<>();
        }
        customPropertyIds = customPropertyIds.stream().distinct().collect(Collectors.toList());

        // The entity's model id lets getTypePropertyMap read property metadata from both the model
        // and the entity.
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        Map<String, List<String>> typePropertyIds = getTypePropertyMap(rs, modelId, entityId, customPropertyIds);
        List<Map<String, Object>> historyDataList = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : typePropertyIds.entrySet()) {
            List<String> propertyIdByType = entry.getValue();

            Filter filter = Filter.in("custom_property_id", propertyIdByType);
            filter.and(Filter.equal("entity_id", entityId));
            // The bounds are ordered so greaterOrEqual gets the earlier date and lessOrEqual the
            // later one. Equal dates take the else branch, with the same value on both sides.
            if (initialTriggerTime.before(relieveTime)) {
                filter.and(Filter.greaterOrEqual("basic_time", DateUtil.formatDateMs(initialTriggerTime)));
                filter.and(Filter.lessOrEqual("basic_time", DateUtil.formatDateMs(relieveTime)));
            } else {
                filter.and(Filter.greaterOrEqual("basic_time", DateUtil.formatDateMs(relieveTime)));
                filter.and(Filter.lessOrEqual("basic_time", DateUtil.formatDateMs(initialTriggerTime)));
            }

            Map<String, Object> historyData = (Map<String, Object>) rs.getMeta()
                    .get("iiot_thing_entity_history_tagvalue").call("bitMap", filter, "line");

            if (historyData != null) {
                historyDataList.add(historyData);
            }
        }

        // A single chart is returned unchanged, without going through the merge.
        if (historyDataList.size() == 0) {
            return null;
        } else if (historyDataList.size() == 1) {
            return historyDataList.get(0);
        }

        return mergeHistoryData(historyDataList);
    }

    /**
     * Maps each data_type to the requested custom property ids that have it, taking the entity's
     * own properties first and the model's properties for ids the entity lacks. An id found in
     * neither is dropped. A blank model id or an empty id list gives an empty map. For requested
     * [p1,p2] with data types X and Y, the result is {X:[p1], Y:[p2]}; if both are X, it is
     * {X:[p1,p2]}.
     */
    @SuppressWarnings("unchecked")
    private Map<String, List<String>> getTypePropertyMap(RecordSet rs, String modelId, String entityId, List<String> customPropertyIds) {
        if (StringUtils.isBlank(modelId) || customPropertyIds == null || customPropertyIds.size() == 0) {
            return new HashMap<>();
        }

        Map<String, List<String>> typePropertyIds = new HashMap<>();
        List<PropertyMeta> propertiesAll = new ArrayList<>();

        ModelMeta entityMeta = ModelUtil.getModelById(rs, entityId);
        if (entityMeta != null) {
            Collection<PropertyMeta> entityProperties = entityMeta.getProperties();
            if (entityProperties != null) {
                propertiesAll.addAll(entityProperties);
            }
        }

        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        Collection<PropertyMeta> properties = modelMeta.getProperties();

        // 动静属性表可能会存在同名属性，需要处理
        for (PropertyMeta propertyByModel : properties) {
            // A model property is added only if no collected property has the same
            // custom_property_id, so an entity property overrides the model's definition,
            // including its data_type.
            String customPropertyIdByModel = propertyByModel.getAttrAsStr("custom_property_id");

            Boolean exist = false;
            for (PropertyMeta propertyMeta : propertiesAll) {
                String customPropertyId = propertyMeta.getAttrAsStr("custom_property_id");
                if (customPropertyIdByModel.equals(customPropertyId)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                propertiesAll.add(propertyByModel);
            }
        }

        // The groups are kept in a HashMap, so the order in which types are queried is not fixed.
        for (PropertyMeta propertyMeta : propertiesAll) {
            String customPropertyId = propertyMeta.getAttrAsStr("custom_property_id");
            if (!customPropertyIds.contains(customPropertyId)) {
                continue;
            }
            String dataType = propertyMeta.getAttrAsStr("data_type");

            List<String> propertyIdsByType = null;
            if (typePropertyIds.containsKey(dataType)) {
                propertyIdsByType = typePropertyIds.get(dataType);
            } else {
                propertyIdsByType = new ArrayList<>();
            }
            propertyIdsByType.add(customPropertyId);
            typePropertyIds.put(dataType, propertyIdsByType);
        }

        return typePropertyIds;
    }

    /**
     * Combines several bitMap charts on one time axis. Each series' data is keyed by its own
     * chart's xAxis labels; then the labels of all charts are united, sorted in reverse string
     * order, and each series is rebuilt on that axis with null where it had no point. Charts A
     * {xAxis:[t2,t1], data [5,4]} and B {xAxis:[t3,t1], data [7,6]}, with t3 > t2 > t1 as strings,
     * give xAxis [t3,t2,t1], A [null,5,4] and B [7,null,6]. Series maps are changed in place.
     */
    private Map<String, Object> mergeHistoryData(List<Map<String, Object>> historyDataList) {
        Map<String, Object> result = new HashMap<>();
        HashSet<String> xAxisAll = new HashSet<>();
        HashSet<String> legendAll = new HashSet<>();
        List<Map> seriesDataAll = new ArrayList<>();
        for (Map<String, Object> dataItem : historyDataList) {
            List<String> xAxisItem = (List<String>) dataItem.get("xAxis");
            // legend must be a HashSet; any other Set type fails the cast.
            HashSet<String> legendItem = (HashSet<String>) dataItem.get("legend");
            legendAll.addAll(legendItem);
            xAxisAll.addAll(xAxisItem);

            List<Map> seriesData = (List<Map>) dataItem.get("series");
            for (Map seriesItem : seriesData) {
                Map<String, Object> timeDataMap = new HashMap<>();
                Object dataObj = seriesItem.get("data");
                // data may be a List or an Object array. Each value is paired with xAxis label i
                // of its own chart, so a label repeated within one chart keeps only its last
                // value.
                if (dataObj instanceof List) {
                    List data = (List) dataObj;
                    for (int i = 0; i < data.size(); i++) {
                        timeDataMap.put(xAxisItem.get(i), data.get(i));
                    }
                } else {
                    Object[] data = (Object[]) dataObj;
                    for (int i = 0; i < data.length; i++) {
                        timeDataMap.put(xAxisItem.get(i), data[i]);
                    }
                }
                seriesItem.put("timeData", timeDataMap);
                seriesItem.remove("data");
            }
            seriesDataAll.addAll(seriesData);
        }

        // Reverse string order puts later labels first when the labels share a fixed-width date
        // format.
        List<String> xAxisResult = xAxisAll.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        result.put("xAxis", xAxisResult);

        result.put("legend", legendAll);

        for (int i = 0; i < seriesDataAll.size(); i++) {
            Map seriesItem = seriesDataAll.get(i);
            Map<String, Object> timeDataMap = (Map<String, Object>) seriesItem.get("timeData");
            List<Object> seriesPropertyData = new ArrayList<>();
            for (String time : xAxisResult) {
                if (timeDataMap.containsKey(time)) {
                    seriesPropertyData.add(timeDataMap.get(time));
                } else {
                    seriesPropertyData.add(null);
                }
            }
            seriesItem.put("data", seriesPropertyData);
            seriesItem.remove("timeData");
        }
        result.put("series", seriesDataAll);
        return result;
    }

    /**
     * For each requested history record, returns its id and an alarmValue string: the rule's
     * properties as read from history at the record's initial trigger time, with gaps filled from
     * the stored attribute_value. A record whose rule no longer exists gets "", and one with no
     * history values gets its stored attribute_value unchanged. Requested ids that match no record
     * are left out of the result.
     */
    @SuppressWarnings("unchecked")
    @SDK.MethodService(name = "searchAlarmValue",
            description = "查询报警触发值", auth = "searchAlarmValue")
    public List<Map<String, String>> searchAlarmValue(RecordSet rs,
                                                      List<String> alarmIds) {

        // A null or empty id list throws AppException.
        if (alarmIds == null || alarmIds.size() == 0) {
            throw new AppException("报警的id不能为空");
        }
        Filter alarmFilter = Filter.in("id", alarmIds);

        // Up to 100000 records are read in one query.
        List<Map<String, Object>> iiotAlarmHistoryList = rs.search(
                alarmFilter,
                Arrays.asList("id", "alarm_id", "initial_trigger_time", "entity_id", "attribute_value"),
                100000, 0, null);

        if (iiotAlarmHistoryList == null || iiotAlarmHistoryList.size() == 0) {
            return new ArrayList<>();
        }

        List<String> alarmRuleIds = new ArrayList<>();
        for (Map<String, Object> iiotAlarmHistoryItem : iiotAlarmHistoryList) {
            alarmRuleIds.add(iiotAlarmHistoryItem.get("alarm_id").toString());
        }

        // All rules are fetched in one find call and matched to each record below.
        RecordSet iiotAlarmRules = rs.getMeta().get("iiot_alarm_rules")
                .find(Filter.in("id", alarmRuleIds), 0, 0, null);

        List<Map<String, String>> result = new ArrayList<>();

        for (Map<String, Object> iiotAlarmHistory : iiotAlarmHistoryList) {
            Map alarmValue = new HashMap<>();
            alarmValue.put("id", iiotAlarmHistory.get("id"));
            // initial_trigger_time must be present; it is parsed back from the formatted string
            // that search returns.
            Date triggerTime = DateUtil.toDate(iiotAlarmHistory.get("initial_trigger_time").toString());
            String alarmRuleId = iiotAlarmHistory.get("alarm_id").toString();
            RecordSet iiotAlarmRule = null;
            // The scan does not stop at a match, so if several rules share the id, the last one
            // wins.
            for (RecordSet iiotAlarmRuleItem : iiotAlarmRules) {
                if (iiotAlarmRuleItem.getId().equals(alarmRuleId)) {
                    iiotAlarmRule = iiotAlarmRuleItem;
                }
            }

            if (iiotAlarmRule == null) {
                // 报警规则不存在时，触发值为空
                alarmValue.put("alarmValue", "");
                result.add(alarmValue);
                continue;
            }
            String alarmTriggerValue = getAlarmValueByTime(rs, triggerTime, iiotAlarmRule, (String) iiotAlarmHistory.get("entity_id"));

            // A non-blank result is merged with the stored attribute_value, so properties with no
            // history value take the stored one.
            if (StringUtils.isNotBlank(alarmTriggerValue)) {
                String attributeValue = (String) iiotAlarmHistory.get("attribute_value");
                String alarmValueResult = mergerAlarmValue(alarmTriggerValue, attributeValue);
                alarmValue.put("alarmValue", alarmValueResult);
            } else {
                // 此处只有数据缺失时，才用报警内部的值，否则要获取实时值
                alarmValue.put("alarmValue", iiotAlarmHistory.get("attribute_value"));
            }

            result.add(alarmValue);
        }
        return result;
    }

    /**
     * Walks the keys of the trigger-time string and, for each blank value, takes the stored value
     * for the same key if that one is non-blank. Trigger "temp=,press=3" with stored
     * "temp=21,press=2" gives "temp=21,press=3", though pair order follows HashMap iteration, not
     * the input. Keys found only in the stored string are dropped, and a key with no usable value
     * in either string comes out as, for example, "temp=null".
     */
    private String mergerAlarmValue(String alarmTriggerValue, String attributeValue) {
        Map<String, String> alarmTriggerValueMap = strToMap(alarmTriggerValue);
        Map<String, String> attributeValueMap = strToMap(attributeValue);

        List<String> valueList = new ArrayList<>();
        for (Map.Entry<String, String> entry : alarmTriggerValueMap.entrySet()) {
            String value = entry.getValue();
            if (StringUtils.isBlank(value)) {
                if (StringUtils.isNotBlank(attributeValueMap.get(entry.getKey()))) {
                    value = attributeValueMap.get(entry.getKey());
                }
            }
            String valueItem = String.format("%s=%s", entry.getKey(), value);
            valueList.add(valueItem);
        }

        return String.join(",", valueList);
    }

    /**
     * Parses a "k=v,k=v" string into a map. Blank segments are skipped, a segment with nothing
     * after = maps its key to null, and only the part between the first and second = is kept:
     * "a=1,b=,c=2=3" gives {a:1, b:null, c:2}. A later duplicate key overwrites an earlier one.
     */
    private Map<String, String> strToMap(String alarmTriggerValue) {
        String[] alarmValues = alarmTriggerValue.split(",");
        Map<String, String> alarmValueMap = new HashMap<>();
        for (String alarmAttr : alarmValues) {
            if (StringUtils.isBlank(alarmAttr)) {
                continue;
            }
            String[] attrValue = alarmAttr.split("=");
            if (attrValue.length < 2) {
                alarmValueMap.put(attrValue[0], null);
            } else {
                alarmValueMap.put(attrValue[0], attrValue[1]);
            }

        }
        return alarmValueMap;
    }

    /**
     * Builds a "name=value" list of the rule's co-reported properties as recorded exactly at the
     * trigger time. Property ids come from the rule's attribute_value, are grouped by data type
     * and queried per group; names come from iiot_thing_property for the rule's model. Returns ""
     * when the rule lists no properties, no history row matches, or no names are found. A named
     * property without a history value is written as "name=".
     */
    @SuppressWarnings("unchecked")
    private String getAlarmValueByTime(RecordSet rs,
                                       Date triggerTime,
                                       RecordSet iiot_alarm_rules,
                                       String entityId) {
        List<String> propertyIds = new ArrayList<>();

        if (Objects.isNull(iiot_alarm_rules.getStr("attribute_value"))) {
            return "";
        }

        // StringUtils.split drops empty tokens, so "p1,,p2" yields [p1, p2].
        String[] attribute_values = StringUtils.split(iiot_alarm_rules.getStr("attribute_value"), ",");

        for (String attribute_value : attribute_values) {
            propertyIds.add(attribute_value);
        }
        String modelId = iiot_alarm_rules.getStr("model_id");

        // The entity id lets entity-level properties override the model's data types, as in
        // getMapList.
        Map<String, List<String>> typePropertyMap = getTypePropertyMap(rs, modelId, entityId, propertyIds);
        List<Map<String, Object>> propertyIdValueList = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : typePropertyMap.entrySet()) {
            List<String> customPropertyIds = entry.getValue();
            Filter filter = Filter.in("custom_property_id", customPropertyIds);
            filter.and(Filter.equal("entity_id", entityId));
            // Only rows whose basic_time equals the trigger time, as formatted by
            // DateUtil.formatDateMs, are requested, not the nearest earlier value.
            filter.and(Filter.equal("basic_time", DateUtil.formatDateMs(triggerTime)));
            List<String> properties = new ArrayList<>();
            properties.add("custom_property_id");
            properties.add("current_value");

            List<Map<String, Object>> hisValueList = (List<Map<String, Object>>) rs.getMeta()
                    .get("iiot_thing_entity_history_tagvalue").call("search", filter, properties, 100000, 0, null);

            if (hisValueList != null) {
                propertyIdValueList.addAll(hisValueList);
            }
        }


        if (propertyIdValueList == null || propertyIdValueList.size() == 0) {
            return "";
        }

        // Each returned name row adds one pair, in the order the rows arrive, so the output order
        // follows this query rather than the rule's list.
        List<Map<String, Object>> propertyNameList = rs.getMeta().get("iiot_thing_property").search(
                Filter.AND(Filter.equal("model_id", modelId), Filter.in("custom_property_id", propertyIds)),
                Arrays.asList("name", "custom_property_id"), 0, 0, null);

        if (propertyNameList == null || propertyNameList.size() == 0) {
            return "";
        }

        List<String> attList = new ArrayList<>();
        for (Map<String, Object> propertyNameItem : propertyNameList) {
            String customPropertyId = (String) propertyNameItem.get("custom_property_id");
            String name = (String) propertyNameItem.get("name");
            if (StringUtils.isBlank(customPropertyId)) {
                continue;
            }
            String value = "";
            // The first history row for the id supplies the value; any further matching rows are
            // ignored.
            Map<String, Object> customPropertyIdItem = propertyIdValueList.stream().filter(bean -> customPropertyId.equals(bean.get("custom_property_id")))
                    .findFirst().orElse(null);
            if (customPropertyIdItem != null && customPropertyIdItem.get("current_value") != null) {
                value = customPropertyIdItem.get("current_value").toString();
            }
            String attInfo = String.format("%s=%s", name, value);
            attList.add(attInfo);
        }

        if (attList.size() > 0) {
            return String.join(",", attList);
        }

        return "";

    }

    /**
     * Counts matching records in the store. Like search, it first rewrites the caller's filter in
     * place through transferAlarmFilter, then passes trigger_time to queryCountByFilter along with
     * the database and measurement.
     */
    public long count(RecordSet rs, Filter filter) {
        String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        transferAlarmFilter(filter);
        // The store's result must be a Long, because the cast unboxes it; a null or another boxed
        // type throws.
        return (long) rs.getMeta().get(storeModelName)
                .call("queryCountByFilter", filter, "trigger_time",
                        AlarmConstant.DATABASE_ALARM, "", "iiot_alarm_history");
    }
}
