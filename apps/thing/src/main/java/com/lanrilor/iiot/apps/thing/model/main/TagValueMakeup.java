/*
 * Lists and edits tag-value write batches that failed and were parked as files. A Redis sorted set
 * per service holds one member per file, in the form "measurement|file_name|file_key", scored by
 * error time. Each file's JSON holds an "error" text and a "values" list, read through
 * FileRedisUtil. search and count page that set, and the getMakeup* methods read one file. save
 * merges edits into the file, checks every value through the report queue and writes the batch to
 * the default time-series store. excelExport and excelImport round-trip a file's values through a
 * sheet named "工况回补"; an import re-stores the file under a new name and key.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.FileRedisUtil;
import com.lanrilor.iiot.apps.thing.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * search and count are overridden, so list rows for this data model are built from the Redis
 * error-store key for the filtered service.
 */
@SDK.Model(name = "iiot_tagvalue_makeup", type = SDK.Model.ModelType.Data, displayName = "测点值回补模型")
public class TagValueMakeup extends Model {
    /**
     * These six properties describe one parked file row, as built by search and getMakeupInfo.
     */
    static Property measurement = Property.String().displayName("表名称");
    static Property file_name = Property.String().displayName("文件名称");
    static Property file_key = Property.String().displayName("文件key");
    static Property service = Property.String().displayName("异常服务").isRequired();
    static Property error_time = Property.String().displayName("异常时间");
    static Property error = Property.String().displayName("异常信息");

    /**
     * These six properties describe one value row as returned by getMakeupValuesInfo, where time,
     * ts and cloud_ts are replaced by DateUtil.formatDateMilliSecond output even though they are
     * declared Long.
     */
    static Property time = Property.Long().displayName("基准时间");
    static Property custom_property_id = Property.String().displayName("属性ID");
    static Property ts = Property.Long().displayName("生产时间");
    static Property cloud_ts = Property.Long().displayName("入云时间");
    static Property current_value = Property.Object(Object.class).displayName("当前值");
    static Property qs = Property.String().displayName("质量戳");


    private static final Logger logger = LoggerFactory.getLogger(TagValueMakeup.class);

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // A service filter is required, and a blank one yields null rather than an empty list.
        // Percent signs are stripped so that a like-style value such as "%srv1%" becomes "srv1".
        String serviceFilterValue = (String) FilterParamsUtils.getParamsFromFilter(filter, "service");
        if (StringUtils.isBlank(serviceFilterValue)) {
            return null;
        }
        String service = serviceFilterValue.replace("%", "");
        if (StringUtils.isBlank(service)) {
            return null;
        }
        // Uses the same key format as count, so both read one sorted set per service.
        String key = String.format("iiot:file:error:store:%s", service);
        // Each returned Tuple carries the member string as item 1 and its score, the error time,
        // as item 2. offset and limit are passed straight through as range bounds.
        List<Tuple> results = (List<Tuple>) rs.getMeta().get("redis_utils").call("zrangeWithScores", key, offset, offset + limit);
        List<Map<String, Object>> valuesList = new ArrayList<>();
        if (CollectionUtils.isEmpty(results)) {
            return valuesList;
        }
        for (Tuple result : results) {
            // Members without a score are skipped; the score is cut to a long and formatted by
            // DateUtil.formatDateSecond.
            Double ts = (Double) result.getItem2();
            if (ts == null) {
                continue;
            }
            String time = DateUtil.formatDateSecond(ts.longValue());

            String valueStr = (String) result.getItem1();
            // StringUtils.split drops empty tokens, so a member such as "m||k" gives two parts and
            // is skipped along with any member that does not have exactly three parts.
            String[] valueArray = StringUtils.split(valueStr, "|");
            if (ArrayUtils.isEmpty(valueArray) || valueArray.length != 3) {
                continue;
            }
            String measurement = valueArray[0];
            String file_name = valueArray[1];
            String file_key = valueArray[2];

            valuesList.add(new HashMap<String, Object>() {{
                put("measurement", measurement);
                put("file_name", file_name);
                put("file_key", file_key);
                put("service", service);
                put("error_time", time);
                // The id is generated anew on every call, so it does not identify the file across
                // calls; file_name and file_key do.
                put("id", IdGenerator.nextId());
            }});
        }
        return valuesList;
    }


    @SDK.MethodService(description = "获取异常文件详细信息")
    public List<Map<String, Object>> getMakeupInfo(RecordSet rs, String measurement, String fileName, String fileKey, String service, String error_time) {
        // The file is read once, without the retry loop used by getMakeupValuesInfo. Only "error"
        // comes from the file; the other fields echo the arguments.
        String fileStr = FileRedisUtil.read(rs, ThingConstant.TEMP_DIR, fileName, fileKey);
        Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
        String error = MapUtils.getString(errorValuesMap, "error");
        Map<String, Object> values = new HashMap<String, Object>() {{
            put("measurement", measurement);
            put("file_name", fileName);
            put("file_key", fileKey);
            put("service", service);
            put("error_time", error_time);
            put("error", error);
            put("id", IdGenerator.nextId());
        }};
        return Collections.singletonList(values);
    }

    @SDK.MethodService(description = "获取异常文件测点信息")
    public List<Map<String, Object>> getMakeupValuesInfo(RecordSet rs, String fileName, String fileKey, long limit, long offset) {
        // A blank first read is followed by up to five more reads, with a one-second sleep after
        // each failed one. That makes six reads and about five seconds at worst before the
        // UserException. An interrupt during the sleep is rethrown wrapped in a RuntimeException.
        String fileStr = FileRedisUtil.read(rs, ThingConstant.TEMP_DIR, fileName, fileKey);
        if (StringUtils.isBlank(fileStr)) {
            int currentTime = 0;
            while (currentTime < 5) {
                fileStr = FileRedisUtil.read(rs, ThingConstant.TEMP_DIR, fileName, fileKey);
                if (StringUtils.isNotBlank(fileStr)) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                currentTime++;
            }
            if (StringUtils.isBlank(fileStr)) {
                String msg = String.format("获取文件内容失败，fileName：%s,fileKey:%s", fileName, fileKey);
                logger.error(msg);
                throw new UserException(msg);
            }
        }
        Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
        // Each element of "values" has "tags" holding custom_property_id, a typed "fields" map,
        // and a "fieldStrs" map whose strings are single-quoted.
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) errorValuesMap.get("values");
        // A zero limit means 1000 rows and a negative offset is clamped to 0. Paging is done in
        // memory, so offset 20 with limit 10 returns elements 21 to 30.
        if (limit == 0L) {
            limit = 1000L;
        }
        if (offset < 0L) {
            offset = 0L;
        }
        return valuesList.stream().skip(offset)
                .limit(limit)
                .map(p -> {
                    // custom_property_id is lifted from the tags map into the flattened row.
                    String custom_property_id = MapUtils.getString(MapUtils.getMap(p, "tags"), "custom_property_id");
                    Map<String, Object> map = MapUtils.getMap(p, "fields");
                    // When the typed map is empty the string form is used. Quotes are removed so
                    // that "'good'" becomes "good". A current value that starts with a quote loses
                    // all its single quotes and has \" turned back into a plain double quote.
                    // These edits touch the freshly parsed map only, never the stored file.
                    if (MapUtils.isEmpty(map)) {
                        map = MapUtils.getMap(p, "fieldStrs");
                        String qs = MapUtils.getString(map, "qs");
                        qs = qs.replace("'", "");
                        map.put("qs", qs);
                        String currentValue = MapUtils.getString(map, "current_value");
                        if (currentValue.startsWith("'")) {
                            currentValue = currentValue.replace("'", "");
                            currentValue = currentValue.replace("\\\"", "\"");
                        }
                        map.put("current_value", currentValue);
                    }
                    map.put("custom_property_id", custom_property_id);
                    // MapUtils.getLongValue returns 0 when a timestamp is missing, so the row then
                    // shows the formatted epoch 0.
                    map.put("ts", DateUtil.formatDateMilliSecond(MapUtils.getLongValue(map, "ts")));
                    map.put("cloud_ts", DateUtil.formatDateMilliSecond(MapUtils.getLongValue(map, "cloud_ts")));
                    map.put("time", DateUtil.formatDateMilliSecond(MapUtils.getLongValue(map, "time")));
                    map.put("id", IdGenerator.nextId());
                    return map;
                }).collect(Collectors.toList());
    }

    @Override
    public long count(RecordSet rs, Filter filter) {
        // Uses the same filter handling and key as search. zcard counts every member, including
        // malformed ones that search skips, so the total can exceed the number of rows search can
        // show.
        String serviceFilterValue = (String) FilterParamsUtils.getParamsFromFilter(filter, "service");
        if (StringUtils.isBlank(serviceFilterValue)) {
            return 0L;
        }
        String service = serviceFilterValue.replace("%", "");
        if (StringUtils.isBlank(service)) {
            return 0L;
        }
        String key = String.format("iiot:file:error:store:%s", service);
        return (long) rs.getMeta().get("redis_utils").call("zcard", key);
    }

    @SDK.MethodService(description = "获取异常文件测点数量")
    public long getMakeupValuesCount(RecordSet rs, String fileName, String fileKey) {
        // Reads once with no retry and reports the size of the whole "values" list.
        String fileStr = FileRedisUtil.read(rs, ThingConstant.TEMP_DIR, fileName, fileKey);
        Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
        List<Map<String, Object>> valuesList = (List<Map<String, Object>>) errorValuesMap.get("values");
        return valuesList.size();
    }

    @SDK.MethodService(description = "保存")
    public boolean save(RecordSet rs, String measurement, String fileName, String fileKey, List<Map<String, Object>> valuesList) {
        // The file is reparsed on each call; a file with no values returns false without writing
        // anything.
        String fileStr = FileRedisUtil.read(rs, ThingConstant.TEMP_DIR, fileName, fileKey);
        Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
        List<Map<String, Object>> oldValuesList = (List<Map<String, Object>>) errorValuesMap.get("values");
        if (CollectionUtils.isEmpty(oldValuesList)) {
            return false;
        }

        /**
         *  组装新值
         */
        newValueLoop:
        for (Map<String, Object> newValue : valuesList) {
            // An edited row is matched to a stored value by time, parsed back from the formatted
            // string by DateUtil.toDate, and by custom_property_id. Both must be equal.
            long newValueTime = Objects.requireNonNull(DateUtil.toDate(MapUtils.getString(newValue, "time"))).getTime();
            String newValueCustomPropertyId = MapUtils.getString(newValue, "custom_property_id");
            for (Map<String, Object> oldValue : oldValuesList) {
                // The stored value maps are changed in place, and both the typed and the string
                // forms get the new value, so the whole oldValuesList becomes the batch written
                // below.
                Map<String, Object> filedValueMap = MapUtils.getMap(oldValue, "fields");
                Map<String, Object> filedValueStrMap = MapUtils.getMap(oldValue, "fieldStrs");
                Map<String, String> tagMap = MapUtils.getMap(oldValue, "tags");

                // Values stored only in string form have their time in fieldStrs, so that map is
                // the fallback.
                Long oldValueTime = MapUtils.getLong(filedValueMap, "time");
                if (oldValueTime == null) {
                    oldValueTime = MapUtils.getLong(filedValueStrMap, "time");
                }
                String oldValueCustomPropertyId = MapUtils.getString(tagMap, "custom_property_id");
                if (newValueTime == oldValueTime && Objects.equals(newValueCustomPropertyId, oldValueCustomPropertyId)) {
                    // The measurement picks the conversion for the typed map. The string case also
                    // wraps the value in single quotes in fieldStrs, the form that
                    // getMakeupValuesInfo strips when it shows the value.
                    switch (measurement) {
                        case "device_tag_value_double":
                            filedValueMap.put("current_value", MapUtils.getDouble(newValue, "current_value"));
                            filedValueStrMap.put("current_value", newValue.get("current_value"));
                            break;
                        case "device_tag_value_int":
                            filedValueMap.put("current_value", MapUtils.getInteger(newValue, "current_value"));
                            filedValueStrMap.put("current_value", newValue.get("current_value"));
                            break;
                        case "device_tag_value_boolean":
                            filedValueMap.put("current_value", MapUtils.getBoolean(newValue, "current_value"));
                            filedValueStrMap.put("current_value", newValue.get("current_value"));
                            break;
                        case "device_tag_value_string":
                        default:
                            filedValueMap.put("current_value", newValue.get("current_value"));
                            filedValueStrMap.put("current_value", "'" + newValue.get("current_value") + "'");
                            break;
                    }
                    // only the first matching old value is updated
                    continue newValueLoop;
                }
            }
        }



        /**
         *  校验值
         */
        RecordSet processorQueueRs = rs.getMeta().get("iiot_thing_data_report_queue");
        // Every stored value is checked, not only the edited ones. custom_property_id is split at
        // its first underscore only, so "e1_p_a" gives entity "e1" and property "p_a".
        for (Map<String, Object> valueMap : oldValuesList) {
            Map<String, String> tagMap = MapUtils.getMap(valueMap, "tags");
            String tempId = MapUtils.getString(tagMap, "custom_property_id");
            String[] parts = tempId.split("_", 2);

            String entityId = parts[0];
            String customPropertyId = parts[1];
            // The entity's model id and then its ModelMeta are resolved, and a missing one throws.
            // That aborts the whole save before anything is written.
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            if (StringUtils.isBlank(modelId)) {
                String msg = String.format("设备服务-->找不到实体%s的模型ID", entityId);
                throw new UserException(msg);
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                String msg = String.format("设备服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entityId);
                throw new UserException(msg);
            }
            Map fieldsMap = MapUtils.getMap(valueMap, "fields");
            if (MapUtils.isEmpty(fieldsMap)) {
                // 字符串值存储入库
                fieldsMap = MapUtils.getMap(valueMap, "fieldStrs");
            }
            // The typed map is preferred and fieldStrs is the fallback, mirroring how values were
            // stored.
            Object currentValue = MapUtils.getObject(fieldsMap, "current_value");
            Tuple4<Boolean, Object, PropertyMeta, String> checkValueResult = (Tuple4<Boolean, Object, PropertyMeta, String>) processorQueueRs.call("checkValue", rs, modelMeta, currentValue, entityId, customPropertyId);
            // A failed check blocks the save only when it carries a non-blank reason; a failure
            // with a blank reason lets the value through to the write.
            if (!checkValueResult.getItem1()) {
                String errorReason = checkValueResult.getItem4();
                if (StringUtils.isNotBlank(errorReason)) {
                    throw new UserException(errorReason);
                }
            }
        }
        // The target store is whichever model time_series_store names as its default store model.
        String storeModel = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
        RecordSet storeRs = rs.getMeta().get(storeModel);
        //写入数据库
        boolean result = batchInsertData(storeRs, measurement, oldValuesList);

        // The parked file is removed only after a true result; any exception thrown by
        // batchInsertData leaves it in place for another try.
        if (result) {
            FileRedisUtil.remove(rs, ThingConstant.TEMP_DIR, fileName, fileKey, measurement);
        }
        return result;
    }

    @SDK.MethodService(description = "批量保存")
    public Tuple<Boolean, String> batchSave(RecordSet rs, List<Map<String, String>> valueList) {
        if (Objects.isNull(valueList) || valueList.isEmpty()) {
            throw new UserException("valueList不能为空");
        }
        Integer successCount = 0;
        Integer failCount = 0;
        for (Map<String, String> valueMap : valueList) {
            try {
                String measurement = valueMap.get("measurement");
                String fileName = valueMap.get("fileName");
                String fileKey = valueMap.get("fileKey");
                boolean saveResult = save(rs, measurement, fileName, fileKey, Collections.emptyList());
                if (saveResult) {
                    successCount++;
                } else {
                    failCount++;
                }
            } catch (Exception e) {
                failCount++;
            }
        }
        String saveMessage = String.format("成功%s条，失败%s条", successCount, failCount);
        return new Tuple<>(failCount == 0, saveMessage);
    }

    @SDK.MethodService(description = "获取正在运行的服务列表")
    public List<Map<String, Object>> getServiceNames(RecordSet rs, Boolean isValid) {
        List<Map<String, Object>> valuesList = new ArrayList<>();
        if ("distributed".equals(ThingConstant.DEPLOYMENT) || "docker-distributed".equals(ThingConstant.DEPLOYMENT)) {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            List<Map<String, Object>> services = (List<Map<String, Object>>) sideCar.call("searchAllServiceNames", "iiot_thing");
            for (Map<String, Object> service : services) {
                if (isValid == null) {
                    valuesList.add(new HashMap<String, Object>() {{
                        put("label", service.get("name"));
                        put("value", service.get("name"));
                    }});
                    continue;
                }
                if (isValid.equals(service.get("isValid"))) {
                    valuesList.add(new HashMap<String, Object>() {{
                        put("label", service.get("name"));
                        put("value", service.get("name"));
                    }});
                }
            }
        } else {
            valuesList.add(new HashMap<String, Object>() {{
                put("label", "server");
                put("value", "server");
            }});
        }
        return valuesList;
    }

    @SDK.MethodService(description = "丢弃")
    public boolean discard(RecordSet rs, String measurement, String fileName, String fileKey) {
        return FileRedisUtil.remove(rs, ThingConstant.TEMP_DIR, fileName, fileKey, measurement);
    }

    @SDK.MethodService(description = "回补的工况导出")
    public void excelExport(RecordSet rs, String fileName, String fileKey) {
        // Reuses getMakeupValuesInfo with offset 0 and a cap of 1,000,000 rows, so the export gets
        // the same retry and the same formatted timestamps.
        List<Map<String, Object>> valuesList = getMakeupValuesInfo(rs, fileName, fileKey, 1000000L, 0L);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            // A LinkedHashMap keeps the column order. The Chinese headers match the property
            // display names and are the exact keys that excelImport reads back.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("基准时间", MapUtils.getString(values, "time"));
            map.put("属性ID", MapUtils.getString(values, "custom_property_id"));
            map.put("生产时间", MapUtils.getString(values, "ts"));
            map.put("入云时间", MapUtils.getString(values, "cloud_ts"));
            // getMakeupValuesInfo has already stripped rows stored in string form, so this second
            // pass leaves them unchanged unless the cleaned text still begins with a quote.
            String qs = MapUtils.getString(values, "qs");
            qs = qs.replace("'", "");
            map.put("质量戳", qs);
            String currentValue = MapUtils.getString(values, "current_value");
            if (currentValue.startsWith("'")) {
                currentValue = currentValue.replace("'", "");
                currentValue = currentValue.replace("\\\"", "\"");
            }
            map.put("当前值", currentValue);
            result.add(map);
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("工况回补", result);
        Map<String, Map<String, String>> commentMaps = getCommentMap(rs);
        Map<String, Map<String, List<Object>>> validationMaps = getValidationMap(rs);

        // The workbook is named after the current epoch milliseconds, and the comment and
        // validation maps below are passed along to styled export.
        rs.getMeta().get("iiot_importexportexcel").call("exportWithStyle", System.currentTimeMillis()+".xlsx", exportDatas, commentMaps, validationMaps);
    }

    @SDK.MethodService(description = "回补的工况导入")
    public Map<String, Object> excelImport(RecordSet rs, String measurement, String fileName, String fileKey, String fileId) {
        if (StringUtils.isBlank(fileId)) {
            throw new ArgumentNullException("fileId不能为空");
        }
        List<Map<String, Object>> fileResult = rs.getMeta().get("meta_attachment").search(Filter.equal("key", fileId), Arrays.asList("name"), 1, 0, "");
        if (Objects.isNull(fileResult) || fileResult.isEmpty()) {
            throw new UserException("未找到文件，ID：" + fileId);
        }
        String result = "";
        Integer successCount = 0;
        String excelFileName = (String) fileResult.get(0).get("name");
        Map<String, List<Map<String, Object>>> fileMap = (Map<String, List<Map<String, Object>>>) rs.getMeta().get("iiot_importexportexcel").call("fileImport", fileId);
        List<Map<String, Object>> excelList = fileMap.get("工况回补");
        if (CollectionUtils.isEmpty(excelList)) {
            throw new UserException("导入的工况不能为空");
        }
        RecordSet storeRs = rs.getMeta().get("time_series_store");
        List<Map<String, Object>> errorData = new LinkedList<>();
        List<Map<String, Object>> valuesList = new ArrayList<>();
        // Each row is parsed on its own. A bad row is recorded with its message and original
        // columns and left out of valuesList, so it is missing from the re-stored file.
        for (Map<String, Object> excel : excelList) {
            try {
                // DateUtil.toTimeMillis results of 0 are treated as missing times by the checks
                // below.
                long ts = DateUtil.toTimeMillis(MapUtils.getString(excel, "生产时间"));
                long cloud_ts = DateUtil.toTimeMillis(MapUtils.getString(excel, "入云时间"));
                long time = DateUtil.toTimeMillis(MapUtils.getString(excel, "基准时间"));
                String qs = MapUtils.getString(excel, "质量戳");
                String customPropertyId = MapUtils.getString(excel, "属性ID");

                Object current_value;
                // The value is read as the type the measurement implies. MapUtils returns null
                // when the cell cannot be converted, which is reported as missing or of the wrong
                // type.
                switch (measurement) {
                    case "device_tag_value_boolean":
                        current_value = MapUtils.getBoolean(excel, "当前值");
                        break;
                    case "device_tag_value_double":
                        current_value = MapUtils.getDouble(excel, "当前值");
                        break;
                    case "device_tag_value_int":
                        current_value = MapUtils.getInteger(excel, "当前值");
                        break;
                    case "device_tag_value_string":
                    default:
                        current_value = MapUtils.getString(excel, "当前值");
                }

                if (ts == 0L) {
                    throw new UserException("导入的文件中有缺失生产时间数据，请补充后重新导入。");
                }
                if (cloud_ts == 0L) {
                    throw new UserException("导入的文件中有缺失入云时间数据，请补充后重新导入。");
                }
                if (time == 0L) {
                    throw new UserException("导入的文件中有缺失基准时间数据，请补充后重新导入。");
                }
                if (StringUtils.isBlank(qs)) {
                    throw new UserException("导入的文件中有缺失质量戳数据，请补充后重新导入。");
                }
                if (StringUtils.isBlank(customPropertyId)) {
                    throw new UserException("导入的文件中有缺失属性ID数据，请补充后重新导入。");
                }
                if (Objects.isNull(current_value)) {
                    throw new UserException("导入的文件中有缺失当前值数据，或当前值数据类型错误，请补充后重新导入。");
                }
                Map<String, String> tagMap = new LinkedHashMap<>();
                tagMap.put("custom_property_id", customPropertyId);
                Map<String, Object> valueMap = new LinkedHashMap<>();
                valueMap.put("ts", ts);
                valueMap.put("cloud_ts", cloud_ts);
                valueMap.put("time", time);
                valueMap.put("qs", qs);
                valueMap.put("current_value", current_value);
                Map<String, Object> valueStrMap = new LinkedHashMap<>();
                valueStrMap.put("ts", ts);
                valueStrMap.put("cloud_ts", cloud_ts);
                valueStrMap.put("time", time);
                // Backslashes are escaped first, then single and then double quotes, so the
                // backslashes added for quotes are not doubled; a'b becomes 'a\'b'.
                valueStrMap.put("qs", "'" + StringUtils.replace(StringUtils.replace(StringUtils.replace(qs, "\\", "\\\\"), "'", "\\'"), "\"", "\\\"") + "'");
                // String values are wrapped in single quotes without escaping, unlike qs.
                if (current_value instanceof String) {
                    valueStrMap.put("current_value", "'" + current_value + "'");
                } else {
                    valueStrMap.put("current_value", current_value);
                }
                // The map mirrors the stored value layout of tags, fields and fieldStrs that save
                // and getMakeupValuesInfo expect.
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("tags", tagMap);
                dataMap.put("fields", valueMap);
                dataMap.put("fieldStrs", valueStrMap);

                valuesList.add(dataMap);
            } catch (Exception e) {
                LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "未知错误";
                }
                errorMap.put("异常信息", message);
                errorMap.putAll(excel);
                errorData.add(errorMap);
                continue;
            }
            successCount++;

        }
        // Errors are stored as one iiot_import_error record with null values kept in the JSON.
        // result stays an empty string when every row parsed.
        if (!errorData.isEmpty()) {
            LinkedHashMap<String, Object> tagValueMakeupErrorMap = new LinkedHashMap<>();
            tagValueMakeupErrorMap.put("工况回补", errorData);
            rs.getMeta().get("iiot_import_error").create(new HashMap<String, Object>() {{
                put("source", "iiot_tagvalue_makeup");
                put("import_file_name", excelFileName);
                put("import_ts", new Date());
                put("error_data", JSON.toJSONString(tagValueMakeupErrorMap, SerializerFeature.WriteMapNullValue));
            }});
            result = String.format("共导入成功%s条，失败%s条，详细的数据格式错误请下载导入异常文件", successCount, errorData.size());
        }

        // The old file is read after the rows are built, only to carry its error text into the new
        // file.
        String fileStr = FileRedisUtil.read(rs, ThingConstant.TEMP_DIR, fileName, fileKey);
        Map<String, Object> errorValuesMap = JSON.parseObject(fileStr, Map.class);
        String error = MapUtils.getString(errorValuesMap, "error");
        // saveToErrorFile returns a success flag and a file flag. On success the old file is
        // removed before the flag's format is checked.
        Tuple<Boolean, String> saveResult = (Tuple<Boolean, String>) storeRs.call("saveToErrorFile", valuesList, error, measurement);
        if (!Boolean.TRUE.equals(saveResult.getItem1())) {
            throw new UserException("异常列表数据存储异常，fileFlag：" + saveResult.getItem2());
        }
        FileRedisUtil.remove(rs, ThingConstant.TEMP_DIR, fileName, fileKey, measurement);
        String fileFlag = saveResult.getItem2();
        // The flag is split on a literal pipe and must have three parts, matching the sorted-set
        // member form read by search. Parts 1 and 2 are the new file name and key the caller must
        // use from now on.
        String[] split = fileFlag.split("\\|");
        if (split.length != 3) {
            throw new UserException("异常列表数据存储异常，fileFlag：" + fileFlag);
        }
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("importResult", result);
        resultMap.put("fileName", split[1]);
        resultMap.put("fileKey", split[2]);

        return resultMap;
    }

    private boolean batchInsertData(RecordSet storeRs, String measurement, List<Map<String, Object>> valuesList) {
        // The store answers with a status string. "success" ends the call, timeout and disconnect
        // prefixes become user messages, and an unknown text is thrown as it is.
        long startTime = System.currentTimeMillis();
        String result = (String) storeRs.call("batchInsert2", measurement, valuesList);
        if ("success".equals(result)) {
            return true;
        } else if (result.startsWith("timeout")) {
            throw new UserException("保存超时，请重试");
        } else if (result.startsWith("disconnect")) {
            throw new UserException("保存失败，请检查存储服务器运行情况");
        } else if (result.startsWith("expire")) {
            // On an "expire" answer, values older than the retention days are dropped and the rest
            // are retried by recursion. If nothing is left the call returns true, so save still
            // removes the file.
            int durationDay = (int) storeRs.call("getRetentionPolicyDayForDatabase", "", "");
            List<Map<String, Object>> validValuesList = getValidValuesList(valuesList, durationDay);
            if (CollectionUtils.isNotEmpty(validValuesList)) {
                return batchInsertData(storeRs, measurement, validValuesList);
            } else {
                return true;
            }
        } else {
            throw new UserException(result);
        }
    }

    /**
     * A value is kept while the current time is before its time plus durationDay times 86,400,000
     * ms. With a time ten days back, seven retention days drop the value and thirty keep it. A
     * value with no time in either map is treated as time 0.
     */
    private List<Map<String, Object>> getValidValuesList(List<Map<String, Object>> valuesList, int durationDay) {
        List<Map<String, Object>> validValuesList = new ArrayList<>();
        long currentTimestamp = System.currentTimeMillis();
        for (Map<String, Object> values : valuesList) {
            Long time = MapUtils.getLong(MapUtils.getMap(values, "fields"), "time");
            if (time == null) {
                time = MapUtils.getLongValue(MapUtils.getMap(values, "fieldStrs"), "time");
            }
            long expirationTime = time + durationDay * 24 * 60 * 60 * 1000L;
            if (currentTimestamp < expirationTime) {
                validValuesList.add(values);
            }
        }
        return validValuesList;
    }

    @SDK.MethodService(description = "获取描述信息")
    public Map getCommentMap(RecordSet rs) {
        return new HashMap<String, Map<String, String>>() {{
            put("工况回补", new HashMap<String, String>() {{
                put("基准时间", "不允许修改，格式必须为yyyy-MM-dd HH:mm:ss.SSS");
                put("属性ID", "不允许修改，格式必须为 设备ID_自定义属性ID");
                put("生产时间", "不允许修改，格式必须为yyyy-MM-dd HH:mm:ss.SSS");
                put("入云时间", "不允许修改，格式必须为yyyy-MM-dd HH:mm:ss.SSS");
                put("当前值", "允许修改，按实际情况修改后，可导入进行工况回补");
                put("质量戳", "不允许修改");
            }});
        }};
    }


    @SDK.MethodService(description = "获取验证信息")
    public Map getValidationMap(RecordSet rs) {
        return new HashMap<String, Map<String, List<Object>>>() {{
            put("工况回补", new HashMap<String, List<Object>>() {{
                put("模型名称", Arrays.asList(6, 7, 1024, null, "长度不能大于1024"));
            }});
        }};
    }
}
