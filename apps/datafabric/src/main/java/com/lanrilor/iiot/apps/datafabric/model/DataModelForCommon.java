/*
 * Validates and completes records of a data model: checkTimeFilterRange bounds a time-range query,
 * checkValidate enforces per-field rules taken from field definition maps, and fillValue supplies
 * missing field values according to each field's fill strategy. fillValue loads the model
 * definition through the "iiot_data_model" meta and shares a per-entity last-value cache with the
 * history or realtime store handler, writing present values into it and reading missing ones back
 * out. On the realtime path, when that cache has no value, it falls back to the thing property's
 * real data through getPropertyValueByRedis. Rule violations surface as AppException with a
 * message naming the field.
 */
package com.lanrilor.iiot.apps.datafabric.model;

import com.lanrilor.iiot.apps.datafabric.common.DateUtil;
import com.lanrilor.iiot.apps.datafabric.common.enums.DataFieldTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_data_model", parent = "iiot_data_model",
        type = Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "数据建模模型")
public class DataModelForCommon extends BaseModel<DataModelForCommon> {
    /**
     * Used only when the real-data lookup in getPropertyValueByRedis fails.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataModelForCommon.class);

    /**
     * 检查时间过滤范围的有效性。
     *
     * <p>该方法用于验证给定的时间过滤条件是否符合逻辑，包括开始时间不能大于结束时间，
     * 以及查询的时间跨度不能超过180天。</p>
     *
     * @param rs     数据集对象。
     * @param filter 过滤条件对象，包含时间过滤的条件。
     * @throws AppException 当开始时间大于结束时间或查询时间跨度超过180天时抛出此异常。
     */

    public void checkTimeFilterRange(RecordSet rs, Filter filter) {
        // A null filter carries no time bounds, so nothing is checked.
        if (filter == null) {
            return;
        }
        String startTime = null;
        String endTime = null;
        // Only top-level FilterOp elements on the field "time" are read; other elements are
        // skipped, and when several ops set the same bound the last one wins.
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            child.getValue();
            if ("time".equals(field)) {
                if (">=".equals(child.getOp()) || ">".equals(child.getOp())) {
                    startTime = (String) child.getValue();
                } else if ("<".equals(child.getOp()) || "<=".equals(child.getOp())) {
                    endTime = (String) child.getValue();
                }

            }
        }
        // Both bounds must be present and non-blank; a one-sided or open range passes unchecked.
        if (StringUtils.isNotBlank(startTime) && StringUtils.isNotBlank(endTime)) {
            Long startTimeLong = DateUtil.toTimeMillis(startTime);
            Long endTimeLong = DateUtil.toTimeMillis(endTime);
            // Equal start and end times are allowed.
            if (startTimeLong > endTimeLong) {
                throw new AppException("开始时间不能大于结束时间");
            }
            // 180 days is 180*24*60*60*1000 = 15,552,000,000 ms, beyond int range, hence the long
            // literals; exactly 180 days passes, one millisecond more fails.
            if (endTimeLong - startTimeLong > 180L * 24L * 60L * 60L * 1000L) {
                throw new AppException("查询时间跨度不能大于180天");
            }
        }
    }


    /**
     * 验证字段的合法性。
     *
     * <p>该方法用于验证给定的字段列表和数据是否符合业务规则，包括检查字段是否为空、长度是否超过限制、数值范围是否合法等。</p>
     *
     * @param rs        数据集对象。
     * @param fieldList 字段列表，包含需要验证的字段及其相关约束条件。
     * @param data      实际数据，包含需要验证的字段值。
     * @throws AppException 当字段验证失败时抛出此异常。
     */

    @SuppressWarnings("unchecked")
    public void checkValidate(RecordSet rs, List<Map<String, Object>> fieldList, Map<String, Object> data) {
        // An empty field list or an empty data map skips validation entirely.
        if (CollectionUtils.isEmpty(fieldList) || data.size() == 0) {
            return;
        }
        for (Map<String, Object> field : fieldList) {
            // The field's "identify" value is the key under which data holds that field's value.
            String fieldName = field.get("identify").toString();
            // 判断是否为空
            Boolean not_blank = MapUtils.getBoolean(field, "not_blank", false);
            // not_blank defaults to false; when set, a missing value or one whose string form is
            // only whitespace, e.g. "  ", fails.
            if (not_blank && (data.get(fieldName) == null || StringUtils.isBlank(data.get(fieldName).toString()))) {
                throw new AppException("字段" + fieldName + "不能为空");
            }
            String type = MapUtils.getString(field, "type");
            // Only string and numeric types get further checks; other types, such as Date or Text,
            // get just the required check above.
            if (DataFieldTypeEnums.TYPE_STRING.getType().equals(type)) {
                // 判断长度
                Integer string_length = MapUtils.getInteger(field, "string_length", 50);
                if (data.get(fieldName) == null) {
                    continue;
                }
                int length = data.get(fieldName).toString().length();
                if (length > string_length) {
                    throw new AppException("字段" + fieldName + "长度不能超过" + string_length +
                            "当前值(" + data.get(fieldName) + ")长度为" + length);
                }
            } else if (DataFieldTypeEnums.TYPE_DOUBLE.getType().equals(type) ||
                    DataFieldTypeEnums.TYPE_INTEGER.getType().equals(type) ||
                    DataFieldTypeEnums.TYPE_INTEGER.getType().equals(type) ||
                    DataFieldTypeEnums.TYPE_BIGDECIMAL.getType().equals(type)) {
                if (data.get(fieldName) == null) {
                    continue;
                }
                // min_value is read as a Double and converted through its string form, while the
                // data value is parsed from its own string form; with min 10, a value "9.5"
                // compares below and throws, while exactly 10 passes.
                if (field.get("min_value") != null) {
                    Double minValue = MapUtils.getDouble(field, "min_value");
                    BigDecimal currentValue = new BigDecimal(data.get(fieldName).toString());
                    BigDecimal minValueDecimal = new BigDecimal(minValue.toString());
                    // 比较当前值是否小于最小值
                    if (currentValue.compareTo(minValueDecimal) < 0) {
                        throw new AppException("字段" + fieldName + "的值" + data.get(fieldName) +
                                "小于设置的最小值" + minValue);
                    }
                }
                // With max 100, a value of 100 passes and 100.01 throws, because only a strictly
                // greater value fails.
                if (field.get("max_value") != null) {
                    Double maxValue = MapUtils.getDouble(field, "max_value");
                    BigDecimal currentValue = new BigDecimal(data.get(fieldName).toString());
                    BigDecimal maxValueDecimal = new BigDecimal(maxValue.toString());
                    // 比较当前值是否大于最大值
                    if (currentValue.compareTo(maxValueDecimal) > 0) {
                        throw new AppException("字段" + fieldName + "的值" + data.get(fieldName) +
                                "大于设置的最大值" + maxValueDecimal);
                    }
                }
            }
        }
    }

    /**
     * 填充数据值。
     *
     * <p>该方法用于根据数据模型标识和实体ID填充字段值。</p>
     *
     * @param rs               数据集对象，用于执行查询操作。
     * @param dataModelIdentify 数据模型标识。
     * @param entityId         实体ID。
     * @param values           待填充的字段值映射。
     * @param isHistory        是否为历史数据。
     * @return 返回填充后的字段值映射。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> fillValue(RecordSet rs, String dataModelIdentify, String entityId,
                                         Map<String, Object> values, Boolean isHistory) {
        // A null flag is treated as realtime data.
        if (isHistory == null) {
            isHistory = false;
        }
        // The cache lookup takes a set of identifiers and returns a map keyed by identifier, so a
        // one-element set is passed and its single entry read back.
        Set<String> dataModelIdentifySet = new HashSet<>();
        dataModelIdentifySet.add(dataModelIdentify);
        // 根据数据模型标识从缓存中获取数据模型
        Map<String, Map<String, Object>> dataModelMap =
                (Map<String, Map<String, Object>>) rs.getMeta().get("iiot_data_model").call(
                        "getDataModelAndFieldByCache",
                        dataModelIdentifySet);
        // 获取指定数据模型
        Map<String, Object> dataModelInfo = dataModelMap.get(dataModelIdentify);
        // For an unknown model the values come back unchanged.
        if (dataModelInfo != null) {
            List<Map<String, Object>> fieldList = (List<Map<String, Object>>) dataModelInfo.get("fields");
            for (Map<String, Object> field : fieldList) {
                String pId = MapUtils.getString(field, "custom_property_id");
                field.get("fill_strategy");
                // A field with no fill_strategy defaults to "None" and is never filled.
                String fillStrategy = MapUtils.getString(field, "fill_strategy", "None");
                if ("None".equals(fillStrategy)) {
                    continue;
                }
                // 获取字段标识
                String fieldIdentify = MapUtils.getString(field, "identify", "");
                // A present value is stored as the latest for this model, entity and field, so a
                // later record missing the field can reuse it under PreviousValue; the value in
                // the map itself is left unchanged.
                if (values.get(fieldIdentify) != null) {
                    if (isHistory) {
                        rs.getMeta().get("iiot_fabric_history_store_handler").call(
                                "setDataModelFieldValueCache",
                                dataModelIdentify, entityId, fieldIdentify,
                                        values.get(fieldIdentify));
                    } else {
                        rs.getMeta().get("iiot_fabric_realtime_store_handler").call(
                                "setDataModelFieldValueCache",
                                dataModelIdentify, entityId, fieldIdentify, values.get(fieldIdentify));
                    }
                    continue;
                }
                // Only PreviousValue and Zero fill anything; any other strategy string leaves the
                // field missing.
                switch (fillStrategy) {
                    case "PreviousValue":
                        Object preValue = null;
                        if (isHistory) {
                            // The history path reads only its own cache and has no further
                            // fallback.
                            preValue = rs.getMeta().get("iiot_fabric_history_store_handler").call(
                                    "getDataModelFieldValueCache",
                                    dataModelIdentify, entityId, fieldIdentify);
                        } else {
                            // 获取数据模型字段值缓存
                            preValue = rs.getMeta().get("iiot_fabric_realtime_store_handler").call(
                                    "getDataModelFieldValueCache",
                                    dataModelIdentify, entityId, fieldIdentify);
                            // On the realtime path, an empty cache falls back to the thing
                            // property identified by custom_property_id.
                            if (preValue == null) {
                                Object redisPreValue = getPropertyValueByRedis(rs, entityId, pId);
                                if (redisPreValue != null) {
                                    preValue = redisPreValue;
                                }
                            }

                        }
                        // When no earlier value is found, the field stays absent rather than being
                        // set to null.
                        if (preValue != null) {
                            values.put(fieldIdentify, preValue);
                        }
                        break;
                    case "Zero":
                        String type = MapUtils.getString(field, "type");
                        // String, DateTime and JSON fields get the text "0", Boolean fields get
                        // false, and every other type gets the integer 0.
                        if ("String".equals(type) || "DateTime".equals(type) || "JSON".equals(type)) {
                            values.put(fieldIdentify, "0");
                        } else if ("Boolean".equals(type)) {
                            values.put(fieldIdentify, false);
                        } else {
                            values.put(fieldIdentify, 0);
                        }
                        break;
                }
            }
        }
        // The same map that was passed in is returned, now modified in place.
        return values;
    }

    /**
     * 根据 Redis 获取属性值。
     *
     * <p>该方法用于从 Redis 缓存中获取指定实体的属性值。</p>
     *
     * @param rs         数据集对象，用于执行查询操作。
     * @param entityId   实体ID。
     * @param propertyId 属性ID。
     * @return 返回获取到的属性值，如果未找到则返回 null。
     */
    @SuppressWarnings("unchecked")
    private Object getPropertyValueByRedis(RecordSet rs, String entityId, String propertyId) {
        try {
            // Asks for the real data of one entity and one property, so at most the first row
            // matters.
            List<Map<String, Object>> result = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").
                    call("searchRealData", Arrays.asList(entityId), Arrays.asList(propertyId));
            // An empty or null result means no value is known.
            if (!CollectionUtils.isNotEmpty(result)) {
                return null;
            }
            Map<String, Object> entityMap = result.get(0);
            Object value = entityMap.get("value");
            if (Objects.nonNull(value)) {
                return value;
            }
        } catch (Exception e) {
            // Any failure is logged and yields null, so fillValue behaves as though there were no
            // previous value.
            logger.error("iiot_fabric_realtime_store_handler-> getPropertyValueByRedis 异常", e);
        }
        return null;
    }
}
