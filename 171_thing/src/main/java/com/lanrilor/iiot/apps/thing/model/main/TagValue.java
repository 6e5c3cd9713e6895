/*
 * Keeps one record of the latest reported value for each entity and custom property, and checks
 * incoming values against the property's definition. create inserts only pairs that getTagValue
 * does not return, sets basic_ts from ts or cloud_ts according to the owning model's
 * report_time_config, and adds the ids of records whose property has data_save_mode "2" to the
 * static TagValueCache.cycleSaveModeTagValueList. deleteAndCacheToRedis takes ids out of that
 * shared list and removes the matching Redis hash fields before it deletes the records. update
 * recomputes basic_ts in the same way and fills a timestamp that was not passed from the stored
 * record. checkValue is static and returns a flag, the value to store, the property metadata and a
 * message.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.DoubleFormatUtils;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.TagValueUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.TagValueCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

/**
 * 属性值模型类
 **/
@SDK.Model(name = "iiot_thing_entity_tagvalue", parent = "iiot_thing_entity_tagvalue",
        type = SDK.Model.ModelType.Data, displayName = "测点模型")
public class TagValue extends Model {

    private static final Logger logger = LoggerFactory.getLogger(TagValue.class);

    static Property entity_id = Property.String().displayName("物实体ID").isRequired().isDbIndex();
    static Property entity_name = Property.String().displayName("物实体名称");
    static Property property_id = Property.String().displayName("属性ID").isRequired().isDbIndex();
    static Property custom_property_id = Property.String().displayName("自定义属性ID").isRequired().isDbIndex();
    static Property name = Property.String().displayName("属性名称");
    static Property old_value = Property.Object(Object.class).displayName("旧值");
    static Property value = Property.Object(Object.class).displayName("实时工况值");
    static Property qs = Property.String().displayName("质量戳");
    static Property ts = Property.Long().displayName("生产时间戳");
    static Property cloud_ts = Property.Long().displayName("入云时间戳");
    static Property basic_ts = Property.Long().displayName("基准时间戳");
    static Property old_basic_ts = Property.Long().displayName("基准时间戳");
    static Property last_save_ts = Property.Long().displayName("上次保存时间戳");


    /**
     * Returns null, not an empty set, when every input row is skipped, so callers must handle null
     * as well as a RecordSet.
     */
    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // 只新增尚不存在的属性值
        List<Map<String, Object>> addValuesList = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            String entity_id = MapUtils.getString(values, "entity_id");
            String custom_property_id = MapUtils.getString(values, "custom_property_id");
            // The existence check goes to getTagValue with the entity and custom property ids, and
            // a null or empty result marks the pair as new; rows whose pair already exists are
            // dropped without any error.
            RecordSet temp = (RecordSet) rs.call("getTagValue",
                    new Object[]{entity_id, custom_property_id});
            if (temp == null || !temp.any()) {
                // basic_ts is derived only when both timestamps are present. For example, ts=1000
                // and cloud_ts=1200 give basic_ts=1000 when report_time_config is "1", and 1200
                // for any other value, including a missing one.
                if (values.containsKey("ts") && values.containsKey("cloud_ts")) {
                    // 判断数据是以生产时间还是以入云时间为准：report_time_config:1-生产时间；其他-入云时间
                    String model_id = (String) rs.getMeta().get("iiot_thing_entity", new String[0])
                            .call("getModelId", new Object[]{entity_id});
                    ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);  // 获取模型元信息
                    if(modelMeta == null) throw new AppException(String.format("找不到模型：%s", model_id));

                    String report_time_config = (String) modelMeta.getAttrAsStr("report_time_config"); // 模型的：报表统计时间依据
                    Long basic_ts; // 计算统计工况值时使用的报表工况时间戳是哪个
                    // MapUtils.getLong returns null for a null or non-numeric value, and the null
                    // basic_ts stored here then fails the completeness check below, so the row is
                    // skipped.
                    if("1".equals(report_time_config)) basic_ts = MapUtils.getLong(values, "ts");
                    else basic_ts = MapUtils.getLong(values, "cloud_ts");
                    // This writes into the caller's map, even for rows that the null check below
                    // rejects.
                    values.put("basic_ts", basic_ts);
                }
                //检测数据的完整性，只要其中一个值为空，就不允许存储该值。
                boolean shouldCreate = true;
                // A single null value under any key drops the whole row, and only the first null
                // key found is logged.
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    Object entryValue = entry.getValue();
                    if (Objects.isNull(entryValue)) {
                        logger.error("TagValue,{}值为空，终止创建,实体ID：{}，属性ID：{}", entry.getKey(), entity_id, custom_property_id);
                        shouldCreate = false;
                        break;
                    }
                }
                if (shouldCreate) {
                    addValuesList.add(values);
                }
            }
        }
        if (CollectionUtils.isEmpty(addValuesList)) {
            return null;
        }
        // The parent create does the insert for the filtered rows only; the loop below reads the
        // records it returns.
        RecordSet result = (RecordSet) rs.callSuper(TagValue.class, "create", new Object[]{addValuesList});
        //把周期存储放入特定地方，无需额外查询
        for (RecordSet recordSet : result) {
            String entity_id = recordSet.getStr("entity_id");
            String pid = recordSet.getStr("custom_property_id");
            String model_id = (String) rs.getMeta().get("iiot_thing_entity", new String[0])
                    .call("getModelId", new Object[]{entity_id});
            // Property metadata is looked up by model and custom property id, and this runs after
            // the parent create for every created record.
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, model_id, pid);
            if(propertyMeta == null) {
                throw new AppException(String.format("实体id:%s找不到属性信息：%s.%s", entity_id, model_id, pid));
            }
            String data_save_mode = (String) propertyMeta.getAttrAsStr("data_save_mode");
            if ("2".equals(data_save_mode)) {
                // The list is static and shared by all callers, so an id added here stays until
                // deleteAndCacheToRedis removes it.
                TagValueCache.cycleSaveModeTagValueList.add(recordSet.getId());
            }
        }

        return result;


    }

    /**
     * Collects Redis hash fields grouped by key so that each key gets a single hdel call. For
     * example, two records of entity E with properties p1 and p2 produce one key for E with two
     * fields. The entity_status entries go next, and the record deletion comes last.
     */
    public boolean deleteAndCacheToRedis(RecordSet rs) {
        Map<String, List<String>> kfMaps = new HashMap<>();
        Set<String> entityIds = new HashSet<>();
        for (RecordSet recordSet : rs) {
            String entity_id = recordSet.getStr("entity_id");
            entityIds.add(entity_id);
            String property_id = recordSet.getStr("custom_property_id");
            String field = ThingConstant.getTagValueField(entity_id, property_id);
            String key = ThingConstant.getTagValueKey(entity_id);

            // Starts a mutable list for the first field of a key. Collections.singletonList on its
            // own is fixed-size, so it is wrapped in an ArrayList to allow the add below.
            if(!kfMaps.containsKey(key) || kfMaps.get(key) == null) {
                kfMaps.put(key, new ArrayList<>(Collections.singletonList(field)));
            } else {
                kfMaps.get(key).add(field);
            }

            TagValueCache.cycleSaveModeTagValueList.remove(recordSet.getId());
            // Called once per record with its id, before any Redis entries or records are deleted.
            rs.call("deleteAndCacheToRedising", new Object[]{recordSet.getId()});

        }
        // 删除Redis 缓存的数据
        for(Map.Entry<String, List<String>> kfMap : kfMaps.entrySet()) {
            ThingConstant.Rs.RS_REDIS.call("hdel", new Object[]{kfMap.getKey(), kfMap.getValue()});
        }
        // Removes the status field of every entity touched by this delete, whether or not that
        // entity has other values still stored.
        ThingConstant.Rs.RS_REDIS.call("hdel", new Object[]{"iiot:data:entity_status", new ArrayList<>(entityIds)});
        // The boolean result of the record deletion is returned; the Redis calls above do not
        // affect it.
        return (boolean)rs.call("delete");
    }





    public void deleteAndCacheToRedising(RecordSet rs, String tagValueId) {

    }

    /**
     *  更新记录
     * @param values
     * @return
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // The entity id already on the record is the fallback when values carries no non-blank
        // entity_id.
        String oldEntityId = (String)rs.getStr("entity_id");
        // basic_ts is recalculated only when at least one timestamp is passed. For example, with
        // only cloud_ts=1500 passed and a stored ts of 900, basic_ts becomes 900 when
        // report_time_config is "1" and 1500 otherwise.
        if ((values.containsKey("ts")) || (values.containsKey("cloud_ts"))) {
            // 判断数据是以生产时间还是以入云时间为准：report_time_config:1-生产时间；其他-入云时间
            String entity_id = MapUtils.getString(values, "entity_id");
            if (StringUtils.isBlank(entity_id)) {
                entity_id = oldEntityId;
            }
            String model_id = (String) rs.getMeta().get("iiot_thing_entity", new String[0])
                    .call("getModelId", new Object[]{entity_id});
            ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);  // 获取模型元信息
            if (modelMeta == null) {
                throw new AppException(String.format("找不到模型：%s", model_id));
            }
            String report_time_config = (String) modelMeta.getAttrAsStr("report_time_config"); // 模型的：报表统计时间依据
            long ts = 0;
            long cloud_ts = 0;

            // 未传入的时间戳取记录中已有的值
            if (!values.containsKey("ts")) {
                // A key that is present but holds a null or non-numeric value makes
                // MapUtils.getLong return null, and unboxing that into a primitive long throws
                // NullPointerException.
                ts = rs.getLong("ts");
                cloud_ts = MapUtils.getLong(values, "cloud_ts");
            } else {
                if (!values.containsKey("cloud_ts")) {
                    ts = MapUtils.getLong(values, "ts");
                    cloud_ts = rs.getLong("cloud_ts");
                } else {
                    ts = MapUtils.getLong(values, "ts");
                    cloud_ts = MapUtils.getLong(values, "cloud_ts");
                }
            }
            long basic_ts;
            if ("1".equals(report_time_config)) {
                basic_ts = ts;
            } else {
                basic_ts = cloud_ts;
            }
            values.put("basic_ts", basic_ts);
        }
        // The parent update writes values, including any basic_ts added above.
        return (RecordSet) rs.callSuper(TagValue.class, "update", new Object[]{values});
    }

    /**
     * 根据实体ID获取实体的所有工况值
     */
    public RecordSet getTagValuesByEntityId(RecordSet rs, String entity_id, List<String> property_ids) {
        // A null or empty property_ids returns every value of the entity; a non-empty one
        // restricts the result to those custom property ids.
        if(StringUtils.isBlank(entity_id)) throw new AppException("参数【entity_id】不能为空");
        Filter filter = Filter.equal("entity_id", entity_id);
        if(CollectionUtils.isNotEmpty(property_ids))
            filter = filter.and(Filter.in("custom_property_id", property_ids));
        return rs.find(filter, null, null, null);
    }

    /**
     * 根据模型ID获取实体的所有工况值
     */
    public RecordSet getTagValuesByModelId(RecordSet rs, String model_id, List<String> property_ids) {
        // Returns null rather than an empty set when the model has no entities.
        if(StringUtils.isBlank(model_id)) throw new AppException("参数【model_id】不能为空");
        List<String> entity_ids = (List<String>) rs.getMeta()
                .get("iiot_thing_model", new String[0])
                .call("getEntitiesByModelId", new Object[]{model_id});
        if(CollectionUtils.isEmpty(entity_ids)) return null;

        // One IN filter over all entity ids of the model, narrowed by property ids in the same way
        // as the entity lookup.
        Filter filter = Filter.in("entity_id", entity_ids);
        if(CollectionUtils.isNotEmpty(property_ids))
            filter = filter.and(Filter.in("custom_property_id", property_ids));
        return rs.find(filter, null, null, null);
    }

    /**
     * Exposed as a method service that passes straight through to DefaultValueUtils.
     */
    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs,fields);
    }


    // 按属性定义校验上报的工况值，必要时替换为特定值
    public static Tuple4<Boolean, Object, PropertyMeta, String> checkValue(ModelMeta modelMeta, Object value, String entityId, String propertyId) {
        // The first tuple element is TRUE when the value is accepted, possibly converted, null
        // when a configured specific value replaces it, and FALSE when it is rejected with a
        // message. The metadata element is null only in the two not-found or disabled cases.
        PropertyMeta currentPropertyMeta = PropertyUtil.getPropertyById(modelMeta, propertyId);
        if (Objects.isNull(currentPropertyMeta)) {
            String msg = String.format("建模服务-->找不到属性：%s.%s", entityId, propertyId);
            logger.warn(msg);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, msg);
            return new Tuple4<>(Boolean.FALSE, null, null, msg);
        }
        // A status attribute of "2" is handled the same as a missing property.
        if ("2".equals(currentPropertyMeta.getAttr("status"))) {
            String msg = String.format("建模服务-->找不到属性，或属性已停用：%s.%s", entityId, propertyId);
            logger.warn(msg);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, msg);
            return new Tuple4<>(Boolean.FALSE, null, null, msg);
        }
        Object dataType = currentPropertyMeta.getAttr("data_type");
        // Null becomes an empty string, so a null numeric value fails the String check below,
        // while a null text value counts as empty.
        if (value == null) {
            value = "";
        }

        // 按数据类型校验
        if ("Integer".equals(dataType)
                || "Double".equals(dataType) || "Long".equals(dataType)) {

            // Numbers sent as text, such as "12", are rejected rather than parsed.
            if (value instanceof String) {
                String msg = String.format("建模服务-->数据类型异常【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType, value.getClass().getSimpleName());
                logger.warn(msg);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->数据类型异常【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType, value.getClass().getSimpleName());
                return new Tuple4<>(Boolean.FALSE, null, currentPropertyMeta, msg);
            }
            Double minValue = (Double) currentPropertyMeta.getAttr("min_value");
            Double maxValue = (Double) currentPropertyMeta.getAttr("max_value");
            if ((minValue != null || maxValue != null)) {
                double doubleValue = DoubleFormatUtils.toDouble(value);
                // Either bound may be absent. With min 0 and max 100, a value of 120 is out of
                // range; with only max 100, a value of -5 passes. An in-range value is returned
                // without the changeValue1 conversion used when no bounds are set.
                if ((minValue == null && doubleValue > maxValue) || (maxValue == null && doubleValue < minValue) ||
                        (minValue != null && maxValue != null && (doubleValue < minValue || doubleValue > maxValue))
                ) {
                    // Both the default argument and the null check below are needed to turn a
                    // missing flag into FALSE.
                    Boolean is_specific_value_valid = (Boolean) currentPropertyMeta.getAttr("is_specific_value_valid", Boolean.FALSE);
                    if (Objects.isNull(is_specific_value_valid)) {
                        is_specific_value_valid = Boolean.FALSE;
                    }
                    if (Boolean.TRUE.equals(is_specific_value_valid)) {
                        Object specific_value = currentPropertyMeta.getAttr("specific_value");
                        // The replacement is converted to the property's data type, and the null
                        // first element tells the caller that a substitution took place.
                        value = TagValueUtil.changeValue1(specific_value, dataType);
                        return new Tuple4<>(null, value, currentPropertyMeta, "");
                    }
                    String msg = String.format("建模服务-->物实体【%s】的属性【%s】的值【%s】不在取值范围【%s,%s】内", entityId, propertyId, doubleValue, minValue, maxValue);
                    logger.warn(msg);
                    KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->物实体【%s】的属性【%s】的值【%s】不在取值范围【%s,%s】内", entityId, propertyId, doubleValue, minValue, maxValue);
                    return new Tuple4<>(Boolean.FALSE, null, currentPropertyMeta, msg);
                }
            } else {
                // With no bounds configured, the value is only converted to the declared type.
                value = TagValueUtil.changeValue1(value, dataType);
            }
        } else if ("String".equals(dataType)
                || "DateTime".equals(dataType) || "JSON".equals(dataType)) {
            // Text types need a real String; for example, a JSON value sent as a map is rejected.
            if (!(value instanceof String)) {
                String msg = String.format("建模服务-->数据类型异常【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType,
                        value.getClass().getSimpleName());
                logger.warn(msg);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->数据类型异常【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType,
                        value.getClass().getSimpleName());
                return new Tuple4<>(Boolean.FALSE, null, currentPropertyMeta, msg);
            }

            Boolean is_specific_value_valid = (Boolean) currentPropertyMeta.getAttr("is_specific_value_valid", Boolean.FALSE);
            if (Objects.isNull(is_specific_value_valid)) {
                is_specific_value_valid = Boolean.FALSE;
            }

            // A length of 0 means no limit, and any configured length is capped at
            // ThingConstant.DB_STRING_MAX_LENGTH. With a length of 50, a 60-character value counts
            // as too long.
            int length = currentPropertyMeta.getAttrAsInt("length", 0);
            length = Math.min(length, ThingConstant.DB_STRING_MAX_LENGTH);
            boolean isLengthTooLong = (length != 0 && value.toString().length() > length);

            // With substitution on, a value that is too long or empty is replaced by
            // specific_value as a string. With it off, a value that is too long is rejected and an
            // empty string is accepted.
            if (Boolean.TRUE.equals(is_specific_value_valid)) {
                if (isLengthTooLong || "".equals(value)) {
                    value = currentPropertyMeta.getAttrAsStr("specific_value");
                    return new Tuple4<>(null, value, currentPropertyMeta, "");
                }
            } else {
                if (isLengthTooLong) {
                    String msg = String.format("建模服务-->数据长度异常【%s】物实体ID：%s；属性ID：%s；要求的长度：%s;上报的长度：%s", value, entityId, propertyId, length, value.toString().length());
                    logger.warn(msg);
                    KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->数据长度异常【%s】物实体ID：%s；属性ID：%s；要求的长度：%s;上报的长度：%s", value, entityId, propertyId, length,
                            value.toString().length());
                    return new Tuple4<>(Boolean.FALSE, null, currentPropertyMeta, msg);
                }
            }
        } else if ("Boolean".equals(dataType)) {
            // The empty case also covers a null input, because of the replacement made earlier.
            if ("".equals(value)) {
                Boolean is_specific_value_valid = (Boolean) currentPropertyMeta.getAttr("is_specific_value_valid", Boolean.FALSE);
                if (Objects.isNull(is_specific_value_valid)) {
                    is_specific_value_valid = Boolean.FALSE;
                }
                if (is_specific_value_valid) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other specific_value, including a missing one, becomes false.
                    value = Boolean.parseBoolean(currentPropertyMeta.getAttrAsStr("specific_value"));
                    return new Tuple4<>(null, value, currentPropertyMeta, "");
                }
                String msg = String.format("建模服务-->数据类型异常【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType, value.getClass().getSimpleName());
                logger.warn(msg);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->数据类型异常【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType, value.getClass().getSimpleName());
                return new Tuple4<>(Boolean.FALSE, null, currentPropertyMeta, msg);
            } else if (!(value instanceof Boolean)) {

                String msg = String.format("建模服务-->数据类型异常【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType, value.getClass().getSimpleName());
                logger.warn(msg);
                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->数据类型异常【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType, value.getClass().getSimpleName());
                return new Tuple4<>(Boolean.FALSE, null, currentPropertyMeta, msg);
            }
        } else {
            // Covers any other data_type, including a missing one.
            String msg = String.format("建模服务-->不支持的数据类型【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType, value.getClass().getSimpleName());
            logger.warn(msg);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, "建模服务-->不支持的数据类型【%s】，物实体ID：%s；属性ID：%s；要求的类型：%s;上报的类型：%s", value, entityId, propertyId, dataType, value.getClass().getSimpleName());
            return new Tuple4<>(Boolean.FALSE, null, currentPropertyMeta, msg);
        }
        // Reached by every branch that does not return earlier, with the value possibly converted
        // by changeValue1.
        return new Tuple4<>(Boolean.TRUE, value, currentPropertyMeta, "");
    }


}
