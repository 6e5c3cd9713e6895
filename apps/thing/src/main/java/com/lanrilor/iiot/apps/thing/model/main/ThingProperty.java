/*
 * Defines the engine model that stores the properties of thing models and answers property queries
 * for thing entities. Create, update and delete check bounds and clashes of property ID and name
 * across the model tree, and keep orders in step. After committing, create pushes constant or
 * numeric initial values to the Redis cache and the time-series store for the model's enabled
 * entities. Search and count rewrite entity_id or model_id conditions into the model plus its
 * ancestors. The computed value, qs and basic_timeStr fields read the entity's cached reading from
 * a Redis hash keyed by a 1000-way bucket of the entity ID, and search and search_ext set the
 * request's "filter" argument that these computations read. Other methods count tags against a
 * configured limit, read realtime values in bulk, publish or apply constant-value changes, and
 * maintain property metadata and tag records in the engine.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.common.AESUtils;
import com.lanrilor.iiot.apps.thing.common.CustomSqlUtils;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.DoubleFormatUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.TagValueUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.SamplingTagValue;
import com.lanrilor.iiot.apps.thing.common.datacache.TagValueCache;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with the engine under the name "iiot_thing_property", and rows are listed newest
 * first by default through orderBy "id desc". The static Property fields below declare the model's
 * fields. Their names are the keys read from and written to the value maps throughout this class,
 * for example "custom_property_id", "property_source" and "data_save_mode".
 */
@SDK.Model(name="iiot_thing_property", type = SDK.Model.ModelType.Buss, isAutoLog=Bool.True, orderBy = "id desc")
public class ThingProperty extends  Model {


    private static final Logger logger = LoggerFactory.getLogger(ThingProperty.class);

    //属性所在模型对象
    static Property model_id = Property.ManyToOne("iiot_thing_model").displayName("模型").length(50).isRequired();
    //属性名称
    static Property name = Property.String().displayName("属性名称")
            .tooltips("请输入属性名称")
            .isRequired()
            .validationType("english_chinese")
            .length(128)
            .isDbIndex().isDisplayForModel();
    //属性ID
    static Property custom_property_id = Property.String().displayName("属性ID").isRequired()
            .tooltips("请输入属性ID").length(128).isDbIndex();
    //数据类型
    static Property data_type = Property.Enum().displayName("数据类型")
            .tooltips("请选择数据类型")
            .isRequired()
            .values(new LinkedHashMap<String, String>() {{
                // These keys drive type handling elsewhere in the class.
                // executeUpdateRealtimeValue parses and range-checks Integer, Long and Double and
                // parses Boolean from text, while String, DateTime and JSON values pass through it
                // unchanged. In create, the three numeric types get initial values, and constants
                // of every type except String and DateTime are converted.
                put("String", "String");
                put("Integer", "Integer");
                put("Long", "Long");
                put("Double", "Double");
                put("Boolean", "Boolean");
                put("DateTime", "DateTime");
                put("JSON","JSON");
            }})
            .defaultValue("String");

    //读写配置
    static Property read_write_conf = Property.Enum().displayName("读写操作设置").isRequired().values(new LinkedHashMap<String, String>() {{
        // update reacts only to "2": setting read_write_conf to it removes the property from
        // orders through deleteOrderPropertyByPropertyId. The codes "1" and "3" trigger nothing in
        // this class.
        put("1", "读写");
        put("2", "只读");
        put("3", "只写");
    }}).defaultValue("1");

    //启用停用状态
    static Property status = Property.Enum().displayName("启用停用状态").values(new LinkedHashMap<String, String>() {{
        put("1", "启用");
        put("2", "停用");
    }}).defaultValue("1");

    //属性值来源
    static Property property_source = Property.Enum().displayName("属性值来源").isRequired().values(new LinkedHashMap<String, String>() {
    {
        // create treats these codes differently after saving. "3" copies constant into
        // default_value and writes it to the model's entities, "1" writes default_value only for
        // Integer, Long and Double properties, and "2" gets no initial value here. initTagValue
        // also stamps "3" rows with each entity's creation time.
        put("1", "直接变量");
        put("2", "逻辑变量");
        put("3", "常量");
    }
    }).defaultValue("1");
    // 线性关系
    static Property is_linear_relationship = Property.Enum().displayName("线性关系").isRequired().values(new LinkedHashMap<String, String>() {{
        put("none", "无");
        put("linear", "线性关系");
        put("nonlinear", "非线性关系");
    }}).defaultValue("none");

    // 触发方式设置
    static Property trigger_mode = Property.Enum().displayName("触发方式设置")
            .tooltips("请选择触发方式")
            .isRequired().values(new LinkedHashMap<String, String>() {{
        put("1", "模型内任一属性有工况值上报即触发");
        put("2", "参与规则的任一属性有工况上报即触发");
        put("3", "参与规则的所有属性同时有工况上报即触发");
    }}).defaultValue("2");
    // 时间窗口设置
    static Property trigger_second = Property.Long().displayName("时间窗口设置（秒）")
            .tooltips("请输入时间窗口设置")
            .defaultValue(0L)
            .maxValue(300).minValue(0);
    //线性表达式
    static Property linear_relationship_exp = Property.Text().displayName("表达式")
            .tooltips("请输入表达式")
            .length(10000);
    //倍率
    static Property multi_power = Property.Double().displayName("倍率").scale(6)
            .tooltips("请输入倍率")
            .defaultValue(1.0);
    //偏移值
    static Property offset = Property.Double().displayName("偏移值")
            .tooltips("请输入偏移值")
            .defaultValue(0.0);
    //常量
    static Property constant = Property.String().displayName("常量")
            .tooltips("请输入常量");

    //定义结构体
    public static class NumberDefine {
        /**
         * Shape of one entry in value_map. searchNodeData parses value_map as a JSON list of such
         * entries and replaces a current value whose text equals value with the matching define.
         * Entries missing either key are ignored.
         */
        public String value;
        public String define;
    }


    //为属性值添加定义
    static Property value_map = Property.Object(NumberDefine.class).displayName("为属性值添加定义");

    //属性值小数点位数保留方式
    static Property decimal_digits = Property.Enum().displayName("属性值小数点位数保留方式")
            .tooltips("请选择属性值小数点位数保留方式")
            .values(new LinkedHashMap<String, String>() {{
                // The key, not the label, is stored and handed to DoubleFormatUtils.formatDigits
                // in searchNodeData. Each key is therefore a number-format pattern with as many
                // zeros as decimal places, and it applies only to Double properties.
                put("#.0", "保留1位（例如：9.9）");
                put("#.00", "保留2位（例如：9.99）");
                put("#.000", "保留3位（例如：9.999）");
                put("#.0000", "保留4位（例如：9.9999）");
                put("#.00000", "保留5位（例如：9.99999）");
                put("#.000000", "保留6位（例如：9.999999）");
                put("#.0000000", "保留7位（例如：9.9999999）");
                put("#.00000000", "保留8位（例如：9.99999999）");
                put("#.000000000", "保留9位（例如：9.999999999）");
            }}).defaultValue("#.00");

    //历史数据保存方式
    static Property data_save_mode = Property.Enum().displayName("历史数据保存方式").tooltips("请选择历史数据保存方式").values(new LinkedHashMap<String, String>() {{
        // In this class "1" and "3" decide whether executeUpdateRealtimeValue stores each write or
        // only changed values. "2" adds the property's tags to the cycle-save list in
        // updateTagValue. "4" and "5" cause no storeTagValue call in executeUpdateRealtimeValue,
        // though storeAllTags still runs there for every returned tag.
        put("1", "上报保存");
        put("2", "周期保存");
        put("3", "变化保存");
        put("4", "全部保存");
        put("5", "不保存");
    }}).defaultValue("3");

    /*
     * 周期间隔（秒）
     * */
    static Property cycle_save_second = Property.Integer().displayName("周期间隔（秒）").tooltips("请输入周期间隔").defaultValue(1).minValue(1).maxValue(999999999);

    //初始值
    static Property default_value = Property.String().displayName("初始值").tooltips("请输入初始值");

    //数据长度
    static Property length = Property.Integer().displayName("数据长度").minValue(1).maxValue(999999999).tooltips("请输入数据长度");

    //工程单位
    static Property unit = Property.String().displayName("工程单位").tooltips("请输入工程单位").length(128);

    // 最小值
    static Property min_value = Property.Double().displayName("最小值").tooltips("请输入最小值");

    // 最大值
    static Property max_value = Property.Double().displayName("最大值").tooltips("请输入最大值");

    // 标签集
    static Property labels = Property.String().displayName("标签");

    // 属性描述
    static Property description = Property.String().displayName("描述").tooltips("请输入描述").length(500);

    // 采样周期
    static Property sampling_scheme = Property.Integer().displayName("采样周期方案（秒）").minValue(5).maxValue(600);

    //  透传节点的实体ID
    static Property passthrough_entity_id = Property.ManyToOne("iiot_thing_entity").displayName("透传实体节点ID");
    // 透传属性的ID
    static Property passthrough_property_id = Property.ManyToOne("iiot_thing_property").displayName("透传属性ID");
    //实体ID
    static Property entity_id = Property.ManyToOne("iiot_thing_entity").displayName("实体ID");

    /** 属性类型，"0"为普通属性；测点和变量只取普通属性 */
    static Property property_type = Property.String().displayName("属性类型").defaultValue("0");
    // 属性序号：二进制上报按模型的属性序号指明属性
    static Property serial_number = Property.Integer().displayName("属性序号");
    // 实例工况时间
    static Property basic_timeStr = Property.String().displayName("基准时间").isStore(Bool.False).computeMethod("getBasicTimeStr");
    // 实时工况值
    static Property value = Property.String().displayName("实时工况值").isStore(Bool.False).computeMethod("getCurrentValue");
    //	质量戳
    static Property qs = Property.String().displayName("质量戳").isStore(Bool.False).computeMethod("getCurrentValue");




    /**
     * This computes both "value" and "qs"; propertyName picks which key is read from the cached
     * JSON. The entity comes only from an entity_id condition in the request's "filter" argument.
     * Without that condition, or when nothing is cached, the result is null.
     */
    public Object getCurrentValue(RecordSet rs, String propertyName) {
        // Filter objects are indexed and sized like lists elsewhere in this class. The cast
        // therefore accepts both a raw filter list and the Filter that search and search_ext place
        // under "filter" before the computed fields are evaluated.
        List<Object> filters = (List<Object>) rs.getMeta().getArgument("filter");
        String entityId = null;
        if (Objects.isNull(filters) || filters.size() <= 0) {
        } else {
            Filter filter = Filter.parse(filters);
            // Only conditions at the top level are inspected, and the first one on entity_id wins
            // whatever its operator. Conditions nested in groups are skipped.
            for (Object filterOp : filter) {
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = child.getField().toString();
                    if ("entity_id".equals(field)) {
                        entityId = (String) child.getValue();
                        break;
                    }
                }
            }
        }
        if (StringUtils.isBlank(entityId)) {
            return null;
        } else {
            String customPropertyId = rs.getStr("custom_property_id");
            // redis_utils is an engine model whose call method runs a Redis command by name. hget
            // returns the stored text for one field of the hash, or nothing when the field is
            // absent.
            RecordSet redis = rs.getMeta().get("redis_utils");
            // The hash bucket is taken modulo 1000 before Math.abs, so the result is always in
            // 0..999 and abs cannot overflow. For example, a hashCode of -12345 gives -345 and
            // then 345, so the key is "iiot:data:tag_value:345". The field is
            // "<entityId>_<customPropertyId>".
            String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(entityId.hashCode() % 1000));
            String field = String.format("%s_%s", entityId, customPropertyId);
            String redisValueStr = (String) redis.call("hget", key, field);

            Map<String, Object> redisValue = null;
            // A missing or blank entry leaves redisValue null, so the result is null rather than
            // an error.
            if (StringUtils.isNotBlank(redisValueStr)) {
                redisValue = JSON.parseObject(redisValueStr, HashMap.class);
            }
            Object result = null;
            // propertyName is the field being computed, "value" or "qs". Both fields share one
            // lookup, and each returns its own key of the same cached JSON object.
            if (redisValue != null && redisValue.containsKey(propertyName)) {
                result = redisValue.get(propertyName);
            }
            return result;
        }
    }

    /**
     * Returns the base time of the cached reading. Both "ts" and "cloud_ts" must be cached, or
     * null is returned; the model then decides which of the two is shown.
     */
    public Object getBasicTimeStr(RecordSet rs, String propertyName) {
        // Entity lookup, bucket key and hash field are built the same way as in getCurrentValue
        // and searchRealData. A change to the key format has to be made in all three, or the reads
        // miss the cache.
        List<Object> filters = (List<Object>) rs.getMeta().getArgument("filter");
        String entityId = null;
        if (Objects.isNull(filters) || filters.size() <= 0) {
        } else {
            Filter filter = Filter.parse(filters);
            for (Object filterOp : filter) {
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = child.getField().toString();
                    if ("entity_id".equals(field)) {
                        entityId = (String) child.getValue();
                        break;
                    }
                }
            }
        }
        if (StringUtils.isBlank(entityId)) {
            return null;
        } else {
            RecordSet redis = rs.getMeta().get("redis_utils");
            String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(entityId.hashCode() % 1000));
            String customPropertyId = rs.getStr("custom_property_id");
            String field = String.format("%s_%s", entityId, customPropertyId);
            String redisValueStr = (String) redis.call("hget", key, field);
            Map<String, Object> redisValue = null;
            if (StringUtils.isNotBlank(redisValueStr)) {
                redisValue = JSON.parseObject(redisValueStr, HashMap.class);
            }
            Long ts = null;
            Long cloudTs = null;
            if (redisValue != null) {
                // MapUtils.getLong accepts a number or numeric text and gives null for a missing
                // key, so a reading without either timestamp ends in null below.
                ts = MapUtils.getLong(redisValue, "ts");
                cloudTs = MapUtils.getLong(redisValue, "cloud_ts");
            }
            if (ts != null && cloudTs != null) {
                // formatBasicTs returns an empty string when either timestamp is 0. A zero
                // timestamp therefore shows as "", while a missing one shows as null.
                return formatBasicTs(rs, entityId, ts, cloudTs);
            } else {
                return null;
            }
        }
    }


    /**
     * All rows must belong to one model. IDs and names must be non-blank-unique within the batch
     * and must not clash with existing properties. Constants become default_value before saving.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

        // An empty batch returns rs untouched, before any model lookup or limit check.
        if (valuesList == null || valuesList.isEmpty()) {
            return rs;
        }

        // Every row needs model_id, otherwise toString throws.
        List<String> model_ids = valuesList.stream().map(p -> p.get("model_id").toString()).collect(Collectors.toList());

        // 一次只能新增一个模型的属性
        if (model_ids.stream().distinct().count() != 1) {
            throw new UserException("只能新增同一个物模型的属性");
        }

        // 根据已存在的物实体数量，判断是否超属性上限
        checkLimitBeforeAdd(rs, model_ids.get(0));

        // pids and pNames are filled in row order with trimmed values. They feed every duplicate
        // check that follows, both inside the batch and against existing properties.
        List<String> pids = new ArrayList<>();
        List<String> pNames = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            // 验证最小值、最大值的合法性
            Object minValue = values.getOrDefault("min_value", null);
            Object maxValue = values.getOrDefault("max_value", null);
            // A row with only one bound, or with a blank bound, passes. For example, min 10 with
            // max 5 fails, while min 10 with no max passes.
            if (!validateMinAndMaxValue(minValue, maxValue)) {
                throw new UserException("最大值或最小值格式错误或范围错误");
            }

            // 若是属性值来源的常量选项属性。则将常量作为属性的初始值存储
            String property_source = MapUtils.getString(values, "property_source");
            if ("3".equals(property_source)) {
                String constant = MapUtils.getString(values, "constant");
                values.put("default_value", constant);
            }

            // 属性ID不能为空
            if (StringUtils.isBlank((String) values.get("custom_property_id"))) {
                throw new UserException("【属性ID】不能为空");
            }

            // IDs are trimmed before the duplicate checks, so " a" and "a" count as the same ID.
            String custom_property_id = Objects.toString(values.get("custom_property_id")).trim();
            // The trimmed name is used only for the checks. Unlike the ID it is not written back
            // into values, so the stored name keeps any surrounding spaces.
            String propertyName = Objects.toString(values.get("name")).trim();

            values.put("custom_property_id", custom_property_id);
            pids.add(custom_property_id);
            pNames.add(propertyName);
        }

        // Checks inside the batch run before any database or metadata lookup, so a batch with two
        // rows sharing ID "t1" fails without querying.
        if (containSameElement(pids)) {
            throw new UserException("属性ID重复，请修改");
        }

        if (containSameElement(pNames)) {
            throw new UserException("属性名称重复，请修改");
        }

        String model_id = model_ids.get(0);
        // ModelUtil.getModelById returns the model as the engine metadata knows it. The two
        // branches below differ in where existing properties are read from, and in whether
        // anything is committed or pushed out.
        ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
        // When the model is not in engine metadata, duplicates are checked against stored rows,
        // and the rows are saved without writing initial values.
        if (modelMeta == null) {
            // browse gives an empty record set for an unknown ID, and the any() check turns that
            // into an error naming the model ID.
            RecordSet model = rs.getMeta().get("iiot_thing_model").browse(model_id);
            if (model == null || !model.any()) {
                throw new UserException(String.format("找不到模型【%s】", model_id));
            } else {
                List<String> custom_property_ids = new ArrayList<>();
                List<String> propertyNames = new ArrayList<>();
                // Existing properties are read from the stored rows of this model only, so
                // descendants are not consulted in this branch.
                RecordSet model_properties = rs.find(Filter.equal("model_id", model_id), 0, 0, "");
                model_properties.forEach(u -> {
                    custom_property_ids.add((String) u.get("custom_property_id"));
                    propertyNames.add(u.getStr("name"));
                });
                if (pids.stream().anyMatch(custom_property_ids::contains)) {
                    throw new UserException("属性ID重复，请修改");
                }

                if (pNames.stream().anyMatch(propertyNames::contains)) {
                    throw new UserException("属性名称重复，请修改");
                }

                return (RecordSet) rs.callSuper(ThingProperty.class, "create", valuesList);
            }

        }

        String model_name = modelMeta.getName();
        // 若存在模型继承，则进行定义重复验证
        Set<String> custom_property_ids_Set = new HashSet<>();
        Set<String> propertyNames_Set = new HashSet<>();
        // The duplicate check covers the model and all its descendants, so a new property cannot
        // clash with one already defined further down the tree.
        Set<String> allChildrenModelIds = getAllChildrenModelIds(rs, model_name);
        for (String childrenModelId : allChildrenModelIds) {
            // Descendants missing from metadata are skipped, so their properties take no part in
            // the clash check.
            ModelMeta childrenModel = ModelUtil.getModelById(rs, childrenModelId);
            if (Objects.isNull(childrenModel)) continue;
            Collection<PropertyMeta> childrenModelProperties = childrenModel.getProperties();
            if (Objects.isNull(childrenModelProperties) || childrenModelProperties.size() == 0) {
                continue;
            }
            List<String> customIdList = childrenModelProperties.stream().map(p -> p.getAttrAsStr("custom_property_id")).collect(Collectors.toList());
            custom_property_ids_Set.addAll(customIdList);
            List<String> nameList = childrenModelProperties.stream().map(BaseMeta::getName).collect(Collectors.toList());
            propertyNames_Set.addAll(nameList);
        }

        // Example: if a child model already defines ID "temp", adding "temp" to its parent fails
        // here, because the set holds the IDs of the model and all its descendants.
        if (pids.stream().anyMatch(custom_property_ids_Set::contains)) {
            throw new UserException("属性ID重复，请修改");
        }

        if (pNames.stream().anyMatch(propertyNames_Set::contains)) {
            throw new UserException("属性名称重复，请修改");
        }

        // Rows are flushed and committed before initial values are pushed out, so the properties
        // exist when the cache and history are written.
        RecordSet result = (RecordSet) rs.callSuper(ThingProperty.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        // One timestamp is taken for the whole batch, so every initial value written below carries
        // the same ts, cloud_ts and base time.
        long ts = System.currentTimeMillis();
        for (Map<String, Object> values : valuesList) {

            String property_source = MapUtils.getString(values, "property_source");
            String dataType = MapUtils.getString(values, "data_type");
            // 常量属性写入常量值；直接变量的数值类型属性写入已设置的初始值
            if ("3".equals(property_source)) {
                // The constant text is read again here. It is the same text that was copied into
                // default_value before saving.
                Object constant = MapUtils.getString(values, "constant");
                // Constants of types other than String and DateTime are converted to their number
                // type. Boolean and JSON constants also go through that conversion.
                if (!"String".equals(dataType) && !"DateTime".equals(dataType)) {
                    constant = TagValueUtil.changeNumberValue(constant, dataType);
                }
                String propertyId = MapUtils.getString(values, "custom_property_id");
                // storeEntityDefaultData receives the batch's model_id and reaches only entities
                // whose model_id equals it, page by page.
                storeEntityDefaultData(rs, model_id, MapUtils.getString(values, "custom_property_id"), constant, ts);
            } else if ("1".equals(property_source)) {
                // Only numeric direct-variable properties with a non-blank default get an initial
                // value written.
                List<String> hasDefaultValueType = Arrays.asList("Integer", "Long", "Double");
                // Example: data_type "Double" with default "1.5" is written. "Double" with default
                // "", or a "String" property with any default, is not.
                if (hasDefaultValueType.indexOf(dataType) > -1 && values.get("default_value") != null && StringUtils.isNotBlank(values.get("default_value").toString())) {
                    Object defaultValue = values.get("default_value");
                    Object finalValue = TagValueUtil.changeNumberValue(defaultValue, dataType);

                    storeEntityDefaultData(rs, model_id, MapUtils.getString(values, "custom_property_id"),
                            finalValue, ts);
                }
            }
        }
        return result;
    }

    /**
     * min and max are validated only as far as the update map itself carries them.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {


        // 验证最小值、最大值的合法性
        Object minValue = values.getOrDefault("min_value", null);
        Object maxValue = values.getOrDefault("max_value", null);
        // Only bounds present in this update map are compared. A blank or missing bound passes, as
        // in create.
        if (!validateMinAndMaxValue(minValue, maxValue)) {
            throw new UserException("最大值或最小值格式错误或范围错误");
        }

        // 属性ID不能为空
        if (values.containsKey("custom_property_id") && StringUtils.isBlank((String) values.get("custom_property_id"))) {
            throw new UserException("【属性ID】不能为空");
        }

        // 更新模型属性
        String model_id = rs.getStr("model_id");
        ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
        if (modelMeta == null) {
            // Only existence matters, so the search asks for one row with two fields.
            List<Map<String, Object>> searchResult = rs.getMeta().get("iiot_thing_model").search(Filter.equal("id", model_id), Arrays.asList("id", "name"), 1, 0, "");
            if (searchResult.isEmpty()) {
                throw new UserException(String.format("找不到模型【%s】", model_id));
            } else {
                // 对属性ID进行判重
                if (values.containsKey("custom_property_id")) {
                    List<String> custom_property_ids = new ArrayList<>();
                    // notEqual on the record's own id excludes the property being updated, so
                    // saving it with its own unchanged ID passes.
                    RecordSet model_properties = rs.find(Filter.AND(Filter.equal("model_id", model_id), Filter.notEqual("id", rs.getId())), 0, 0, "");
                    model_properties.forEach(u -> custom_property_ids.add((String) u.get("custom_property_id")));
                    String current_custom_property_id = (String) values.get("custom_property_id");
                    // Unlike create, the new ID and name are compared as sent, without trimming.
                    if (custom_property_ids.stream().anyMatch(u -> u.equals(current_custom_property_id))) {
                        throw new UserException("属性ID重复，请修改");
                    }
                }

                // 对属性名称进行判重
                if (values.containsKey("name")) {
                    List<String> propertyNames = new ArrayList<>();
                    RecordSet model_properties = rs.find(Filter.AND(Filter.equal("model_id", model_id), Filter.notEqual("id", rs.getId())), 0, 0, "");
                    model_properties.forEach(u -> propertyNames.add(u.getStr("name")));
                    String currentPropertyName = (String) values.get("name");
                    if (propertyNames.stream().anyMatch(s -> s.equals(currentPropertyName))) {
                        throw new UserException("属性名称重复，请修改");
                    }
                }
                // In this branch the update is neither flushed nor committed here, and no order
                // tables are touched.
                return (RecordSet) rs.callSuper(ThingProperty.class, "update", values);
            }
        }


        // This starts as the new ID and is replaced by the stored ID when one is found. If no old
        // ID is found, the order update below does not run.
        String oldCustomPropertyId = MapUtils.getString(values, "custom_property_id");
        String model_name = modelMeta.getName();
        String finalCurrRsId = DataUtil2.transOriginalId2FinalId(rs.getId());

        // 对属性ID进行判重，属性id在该模型下不能重复
        if (values.containsKey("custom_property_id")) {
            Collection<PropertyMeta> custom_properties = rs.getMeta().get(model_name).getModel().getProperties();
            String current_custom_property_id = (String) values.get("custom_property_id");
            // With an empty property list both checks are skipped, and oldCustomPropertyId stays
            // equal to the new ID.
            if (custom_properties.size() > 0) {
                // Metadata IDs are in final form, so the record ID is converted before comparing,
                // which excludes the property itself.
                if (custom_properties.stream().anyMatch(p -> !finalCurrRsId.equals(p.getId()) && current_custom_property_id.equals(p.getAttrAsStr("custom_property_id")))) {
                    throw new UserException("属性ID重复，请修改");
                } else {
                    // The stored ID is taken only when the clash check passes. It is the value
                    // that updateOrderProperty later replaces.
                    PropertyMeta propertyMetaOld = custom_properties.stream().filter(p -> finalCurrRsId.equals(p.getId())).findFirst().orElse(null);
                    if (propertyMetaOld != null) {
                        oldCustomPropertyId = propertyMetaOld.getAttrAsStr("custom_property_id");
                    }
                }
            }
        }

        // 对属性名称进行判重，属性名称在该模型下不能重复
        if (values.containsKey("name")) {
            Collection<PropertyMeta> custom_properties = rs.getMeta().get(model_name).getModel().getProperties();
            String currentPropertyName = (String) values.get("name");
            // Names are compared against the model's property metadata, excluding this property by
            // its final-form ID, as the ID check above does.
            if (custom_properties.stream().anyMatch(p -> !finalCurrRsId.equals(p.getId()) && currentPropertyName.equals(p.getName()))) {
                throw new UserException("属性名称重复，请修改");
            }
        }

        // 若是属性值来源的常量选项属性。则将常量作为属性的初始值存储
        String property_source = MapUtils.getString(values, "property_source", "");
        if ("3".equals(property_source)) {
            String constant = MapUtils.getString(values, "constant");
            values.put("default_value", constant);
        }

        // The order tables are updated only after the property change is committed.
        RecordSet result = (RecordSet) rs.callSuper(ThingProperty.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        // 属性ID变更后，同步更新指令使用的属性ID
        String currCustomPropertyId = MapUtils.getString(values, "custom_property_id");
        // Example: stored ID "t1" changed to "t2" calls updateOrderProperty(model_id, "t1", "t2").
        // An update that omits custom_property_id has currCustomPropertyId null and skips the
        // call.
        if (currCustomPropertyId != null && !currCustomPropertyId.equals(oldCustomPropertyId)) {
            rs.getMeta().get("iiot_thing_order").call("updateOrderProperty", model_id, oldCustomPropertyId, currCustomPropertyId);
        }
        // Read-only ("2") properties cannot be written, so orders that refer to them are removed.
        if (values.containsKey("read_write_conf") && "2".equals(values.get("read_write_conf"))) {
            logger.info("设备服务-->属性改为只读，需要删除指令相关的属性");
            // This passes the property ID from the update map, or the stored ID when the update
            // does not change it.
            rs.getMeta().get("iiot_thing_order").call("deleteOrderPropertyByPropertyId", currCustomPropertyId != null ? currCustomPropertyId : rs.getStr("custom_property_id"));
        }
        return result;
    }

    /**
     * This only publishes the request. The change itself is applied by whichever subscriber
     * handles "iiot:queue:data:property_service". The message format is
     * "updateRealtimeValue|<id>|<JSON id list>|<value>".
     */
    @SDK.MethodService(name = "updateRealtimeValue",description = "修改常量值")
    public Boolean updateRealtimeValue(RecordSet rs,List<String> entity_ids,Object value) {
        // rs must hold at least one record. Its id, from rs.getId(), is the property record ID
        // placed in the message.
        if(!rs.any()){
            throw new UserException("请输入要修改的属性模型");
        }
        if(CollectionUtils.isEmpty(entity_ids)){
            throw new UserException("实体ID列表不能为空");
        }

        String pid = rs.getId();
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Example: pid "p1", entity_ids ["e1","e2"] and value 5 give
        // updateRealtimeValue|p1|["e1","e2"]|5. The value travels as its toString text, so its
        // Java type is not carried.
        String message = String.format("updateRealtimeValue|%s|%s|%s", pid,
                JSON.toJSONString(entity_ids),value);
        // The method returns true as soon as the publish call returns, whether or not any
        // subscriber received the message.
        redis.call("publish", "iiot:queue:data:property_service", message);
        return true;
    }

    /**
     * Every entity must already have a tag and a property definition; the first one that is
     * missing aborts the loop. Entities handled before that point keep their writes.
     */
    public Boolean executeUpdateRealtimeValue(RecordSet rs,List<String> entity_ids,Object value){
        // pid is the record's custom_property_id, not its record ID. It keys the tag lookup, the
        // queue message and the value written below.
        String pid = rs.getStr("custom_property_id");
        RecordSet redis = rs.getMeta().get("redis_utils");
        RecordSet tag_value_rs = rs.getMeta().get("iiot_thing_entity_tagvalue");
        RecordSet store = rs.getMeta().get("time_series_store");
        for(String entity_id:entity_ids){
            // getTagValue is asked, per entity, for the tag of this property. An empty result
            // aborts the whole call with an error naming both IDs.
            RecordSet tagValue = (RecordSet) tag_value_rs.call("getTagValue",entity_id,pid);
            if(Objects.isNull(tagValue) || !tagValue.any()) {
                throw new UserException(String.format("未找到entity_id:%s,property_id:%s的测点模型数据", entity_id, pid));
            }
            String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
            // Property metadata is looked up in the entity's own model by the tag's
            // custom_property_id, so the type and bounds used below are the ones that model
            // defines.
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(tagValue, model_id, tagValue.getStr("custom_property_id"));
            if (propertyMeta == null) {
                throw new UserException(String.format("未找到entity_id:%s,property_id:%s的属性模型数据", entity_id, pid));
            }
            //对于数字，如果配置有最大值最小值，修改后的值在范围内，否则抛出异常
            boolean isNumber = false;
            // Integer, Long and Double values are parsed from their text, so a non-numeric input
            // throws NumberFormatException. Boolean values become false for anything other than
            // "true", and are not range checked.
            if(value!=null){
                String data_type = propertyMeta.getAttrAsStr("data_type");
                // Example: data_type "Integer" with value "7" becomes Integer 7 and is
                // range-checked. "Boolean" with "yes" becomes false. "String" keeps the value as
                // sent. A null value skips both conversion and the range check.
                switch (data_type){
                    case "Integer":
                        value = Integer.valueOf(value.toString());
                        isNumber = true;
                        break;
                    case "Long":
                        value = Long.valueOf(value.toString());
                        isNumber = true;
                        break;
                    case "Double":
                        value = Double.valueOf(value.toString());
                        isNumber = true;
                        break;
                    case "Boolean":
                        value = Boolean.valueOf(value.toString());
                        break;
                    default:
                        break;
                }
            }
            if(isNumber){
                Double minValue = null;
                Double maxValue = null;
                // Bounds are read as text with "" as default, so a missing bound is not creatable
                // and stays null.
                String min_str = propertyMeta.getAttrAsStr("min_value","");
                String max_str = propertyMeta.getAttrAsStr("max_value","");
                if(NumberUtils.isCreatable(min_str)){
                    minValue = NumberUtils.createDouble(min_str);
                }
                if(NumberUtils.isCreatable(max_str)){
                    maxValue = NumberUtils.createDouble(max_str);
                }

                double currentValue = 0.0;
                // The converted value's text is parsed again as a double, so Integer and Long
                // values are compared with the bounds in double precision.
                currentValue = Double.parseDouble(value.toString());

                // A bound that is missing or not numeric is ignored, and each bound is inclusive.
                // For example, with min 0 and max 10, both 0 and 10 pass and 10.5 fails.
                if (( minValue == null && maxValue != null && currentValue > maxValue )||
                        (maxValue == null && minValue != null && currentValue < minValue ) ||
                        ( minValue != null && maxValue != null && (currentValue < minValue || currentValue > maxValue ))) {

                    throw new UserException("修改常量失败，属性的值" + value + "不在取值范围【" + minValue + "," + maxValue + "】内");
                }
            }

            long ts = System.currentTimeMillis();
            // The quality stamp is kept from the existing tag rather than set to a fixed value, so
            // this write does not change the tag's quality.
            String qs = tagValue.getStr("qs");

            // The message maps entity ID to property ID to {value, qs, ts}. For example, {"e1":
            // {"t1": {"value": 7, "qs": <tag's qs>, "ts": now}}}.
            Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
            Map<String, Map<String, Object>> propertyMap = new HashMap<>();
            Map<String, Object> map = new HashMap<>();
            map.put("value", value);
            map.put("qs", qs);
            map.put("ts", ts);
            propertyMap.put(pid, map);
            result.put(entity_id, propertyMap);

            // 将数据转入队列
            rs.getMeta().get("iiot_processor").call("addMessageQueue", result);

            // 此处写值入埋点
            RecordSet tagList = (RecordSet) tagValue.call("writeValue", propertyMeta, entity_id, pid, value, ts, ts, qs);
            // writeValue can return several tags. Each is handled with its own name, metadata and
            // custom_property_id, not with pid or propertyMeta from above.
            if (tagList != null && tagList.any()) {
                for (RecordSet tag : tagList) {
                    String propertyName = tag.getStr("name");
                    // Metadata is looked up by the tag's name in the entity's model. Tags without
                    // metadata get no cache entry and no history record.
                    PropertyMeta propertyMeta1 = PropertyUtil.getProperty(tag, model_id, propertyName);
                    if (propertyMeta1 == null) {
                        continue;
                    }

                    // 记录每次逻辑变量的上报数据值
                    Object oldValue = tag.get("old_value");
                    Object newValue = tag.get("value");
                    String propertyId = tag.getStr("custom_property_id");

                    // The cache entry takes the old value, new value and old_basic_ts from the
                    // tag, and uses the same ts for both ts and cloud_ts.
                    redis.call("putToHashQueue", entity_id, propertyId, new HashMap<String, Object>() {{
                        put("old_value", oldValue);
                        put("value", newValue);
                        put("ts", ts);
                        put("old_basic_ts", tag.get("old_basic_ts"));
                        put("cloud_ts", ts);
                        put("qs", qs);
                    }});

                    // The save mode is read from each returned tag's own property (propertyMeta1).
                    String data_save_mode = propertyMeta1.getAttrAsStr("data_save_mode");
                    Long basic_ts = tag.getLong("basic_ts");
                    // Mode "1" stores every write. Mode "3" stores only when the value differs
                    // from the previous one.
                    if ("1".equals(data_save_mode)) {
                        store.call("storeTagValue", ts, ts, entity_id, propertyId, basic_ts, qs, newValue);
                    }
                    if ("3".equals(data_save_mode)) {
                        // newValue must be non-null here, otherwise the equals call throws.
                        if (!newValue.equals(oldValue)) {
                            store.call("storeTagValue", ts, ts, entity_id, propertyId, basic_ts, qs, newValue);
                        }
                    }
                    // storeAllTags runs for each returned tag whatever its save mode, after any
                    // storeTagValue call for that tag.
                    store.call("storeAllTags", entity_id);
                }
            }
        }
        return true;
    }

    /**
     * 保存物实体的默认值
     *
     * @param modelId
     * @param customPropertyId
     * @param defaultValue
     * @param ts
     */
    public void storeEntityDefaultData(RecordSet rs, String modelId, String customPropertyId, Object defaultValue, long ts) {

        RecordSet store = rs.getMeta().get("time_series_store");
        RecordSet redis = rs.getMeta().get("redis_utils");

        // Entities are read in pages of 5000. A page shorter than the limit ends the loop, so an
        // exact multiple of 5000 causes one more, empty query.
        int limit = 5000;
        int offset = 0;
        boolean hasNext = true;
        while (hasNext) {
            // 分页查询该模型下在线且启用的物实体
            Filter filter = Filter.equal("model_id", modelId);
            // Only enabled entities with sie_online "1" or "2" receive the initial value.
            filter.and(Filter.in("sie_online", Arrays.asList("1", "2")));
            filter.and(Filter.equal("is_enable", "1"));
            List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search_origin", filter, Arrays.asList("id", "name", "sie_first_report_time"), limit, offset, null);
            // A null page ends the method at once, and pages already handled keep their writes.
            if (entityList == null) {
                return;
            } else {
                // Example: 12000 matching entities are read as 5000, 5000 and 2000. The last page
                // is short, so the loop stops after writing it.
                if (entityList.size() < limit) {
                    hasNext = false;
                }
                offset += limit;
            }

            for (Map<String, Object> entityItem : entityList) {
                String entityId = MapUtils.getString(entityItem, "id");
                // Each entity gets both a cache entry with quality "good" and no previous value,
                // and a history record with the same ts used as base time.
                redis.call("putToHashQueue", entityId, customPropertyId,
                        new HashMap<String, Object>() {{
                            put("old_value", null);
                            put("value", defaultValue);
                            put("ts", ts);
                            put("old_basic_ts", null);
                            put("cloud_ts", ts);
                            put("qs", "good");
                        }});

                // Arguments follow the order used in executeUpdateRealtimeValue: two timestamps,
                // entity ID, property ID, base time, quality and value. Here all three times are
                // the same ts.
                store.call("storeTagValue", ts, ts, entityId, customPropertyId, ts, "good", defaultValue);
            }
        }
    }

    /**
     * All rows must share one model. A property referenced by any order of order_type "2" on that
     * model blocks the whole delete.
     */
    public boolean delete(RecordSet rs) {
        // Only the fields needed for the checks are read, before anything is deleted.
        List<Map<String, Object>> valuesList = rs.read(Arrays.asList("custom_property_id", "model_id", "name"));
        // An empty record set has zero distinct model IDs, so it also fails this check.
        if (valuesList.stream().map(p -> MapUtils.getString(p, "model_id")).distinct().count() != 1) {
            throw new UserException("只能删除同一个物模型的属性");
        }
        String model_id = null;
        // model_id may come back as a related RecordSet or as a plain value.
        if (valuesList.get(0).get("model_id") instanceof RecordSet) {
            model_id = ((RecordSet) valuesList.get(0).get("model_id")).getId();
        } else {
            model_id = valuesList.get(0).get("model_id").toString();
        }

        // Only orders of order_type "2" on the same model are searched. Orders of other types
        // never block the delete.
        Filter orderFilter = Filter.equal("model_id", model_id).and(Filter.equal("order_type", "2"));
        // Orders are read with an upper limit of 100000.
        List<Map<String, Object>> orderList = rs.getMeta().get("iiot_thing_order").search(orderFilter, Arrays.asList("name", "property_map"), 100000, 0, null);
        if (orderList != null && orderList.size() > 0) {
            List<String> propertyIds = valuesList.stream().map(bean -> bean.get("custom_property_id").toString()).collect(Collectors.toList());
            for (Map<String, Object> orderItem : orderList) {
                if (orderItem.containsKey("property_map") && orderItem.get("property_map") != null) {
                    String orderName = (String) orderItem.get("name");
                    String propertyMap = orderItem.get("property_map").toString();
                    // property_map is stored as a JSON array of objects. Each object's property_id
                    // is compared with the custom_property_id values being deleted.
                    List<Map> propertyMapList = JSONObject.parseArray(propertyMap, Map.class);
                    for (Map propertyItem : propertyMapList) {
                        String currPropertyId = propertyItem.get("property_id").toString();
                        // Example: deleting "t1" while an order of type "2" lists property_id "t1"
                        // throws with the property's name and the order's name. Nothing is
                        // deleted, because the check runs before the super delete.
                        if (propertyIds.indexOf(currPropertyId) > -1) {
                            String propertyName = valuesList.stream().filter(bean -> currPropertyId.equals(bean.get("custom_property_id").toString())).map(bean -> bean.get("name").toString()).findFirst().orElse(null);
                            throw new UserException("属性：'"+ propertyName +"' 已被指令'" + orderName + "'使用，不能删除");
                        }
                    }
                }
            }
        }

        boolean result = (Boolean) rs.callSuper(ThingProperty.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    /**
     * 工程协同删除边缘端已没有的实体属性：与删除相同，不校验属性的注册类型
     */
    public boolean deleteNotCheckRegisterType(RecordSet rs) {
        return (Boolean) rs.call("delete");
    }

    @SDK.MethodService(name = "searchByEntityId", description = "根据实体ID查询属性列表")
    public List<Map<String, Object>> searchByEntityId(RecordSet rs,
                                                      Filter filter,
                                                      List<String> properties,
                                                      Integer limit,
                                                      Integer offset,
                                                      String order) {
        // A null filter becomes an empty one, which has no entity_id parameter, so the method then
        // returns an empty list.
        if (Objects.isNull(filter)) {
            filter = new Filter();
        }

        List<Map<String, Object>> ePropertyList = new ArrayList<>();

        // Reads only a top-level "entity_id" parameter; a blank value returns an empty list
        // without searching.
        String entityId = (String) filter.getParameter("entity_id");
        if (StringUtils.isBlank(entityId)) {
            return ePropertyList;
        }

        RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
        // Confirms the entity exists and gets its name, which is used as a prefix in the composite
        // name below.
        List<Map<String, Object>> entityList = entityRs.search(Filter.equal("id", entityId),
                Arrays.asList("id", "name"), 1, 0, "");

        if (CollectionUtils.isNotEmpty(entityList)) {
            //根据filter 查询属性
            List<Map<String, Object>> mPropertyList = rs.search(filter, properties, limit, offset, order);
            if (CollectionUtils.isNotEmpty(mPropertyList)) {
                for (Map<String, Object> mProperty : mPropertyList) {
                    // 追加实体标识，区分不同实体的同名属性
                    mProperty.put("entity_custom_property_id", entityId + "_" + MapUtils.getString(mProperty, "custom_property_id"));
                    mProperty.put("entity_custom_property_name", MapUtils.getString(entityList.get(0), "name") + "_" + MapUtils.getString(mProperty, "name"));
                }
                ePropertyList.addAll(mPropertyList);
            }
        }
        return ePropertyList;
    }

    @SDK.MethodService(description = "获取转发配置里的模型的属性")
    public List<Map<String, Object>> getDataServiceProgramProperties(RecordSet rs, final String modelId, Filter property_filter) {
        // A blank modelId and an unknown model both return null rather than an empty list.
        if (StringUtils.isBlank(modelId)) {
            return null;
        }
        ModelMeta modelMeta = (ModelMeta) rs.getMeta().get("iiot_thing_model").call("getModelMeta", modelId);
        if (modelMeta == null) {
            return null;
        }
        final Map<String, String> tagvalue_property_map = new HashMap<String, String>() {
            {
                put("value$", "当前值");
                put("ts$", "时间戳");
                put("qs$", "质量戳");
                put("_propertyId$", "属性ID");
            }
        };
        List<Map<String, Object>> result = new ArrayList<>();
        Collection<PropertyMeta> properties = modelMeta.getProperties();
        // Only a single "!=" condition in the form [field, op, value] is applied. Any other
        // operator leaves the property list unchanged.
        if (CollectionUtils.isNotEmpty(property_filter)) {
            String field = (String) property_filter.get(0);
            String op = (String) property_filter.get(1);
            String value = (String) property_filter.get(2);
            if ("!=".equals(op)) {
                // Example: ["property_type", "!=", "0"] keeps only properties whose property_type
                // is not "0".
                properties = properties.stream().filter(u -> !u.getAttrAsStr(field).equals(value)).collect(Collectors.toList());
            }
        }
        for (PropertyMeta propertyMeta : properties) {
            String property_name = propertyMeta.getName();
            String property_id = propertyMeta.getAttrAsStr("custom_property_id");
            String desc = propertyMeta.getDescription();
            // A blank description falls back to the property name, so description is blank only
            // when the name is too.
            if (StringUtils.isBlank(desc)) {
                desc = propertyMeta.getName();
            }
            String finalDesc = desc;
            Map<String, Object> resultItem = new HashMap<>();
            // name and display_name both carry the property name, and id carries
            // custom_property_id rather than the record ID.
            resultItem.put("name", property_name);
            resultItem.put("id", property_id);
            resultItem.put("display_name", property_name);
            resultItem.put("description", finalDesc);
            // Every property shares the same map of value, timestamp, quality and property-id
            // subfields.
            resultItem.put("properties", tagvalue_property_map);
            result.add(resultItem);
        }
        return result;
    }

    @SDK.MethodService(description = "获取属性名称")
    public String getNameByCustomPropertyId(RecordSet rs, final String modelId, final String readyCustomPropertyId) {
        PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, readyCustomPropertyId);
        if (propertyMeta == null) {
            // A missing property raises AppException instead of returning null.
            throw new AppException("找不到属性信息");
        }
        return propertyMeta.getAttrAsStr("name");
    }

    /**
     * entity_id is resolved to the entity's model plus its ancestors. When nothing is found, the
     * model the entity had before it was stopped is tried.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        // 根据实体ID查询属性模型
        String entityId = getPropertyIdByFilter(filter, "entity_id");
        String modelId = getPropertyIdByFilter(filter, "model_id");
        // model_id is requested so each row can be marked as an own or inherited property; it is
        // added to a copy, so the caller's list is untouched.
        List<String> propertiesCustom = new ArrayList<>(properties);
        // convertFilter edits the condition objects inside the given filter and may append
        // conditions to it, so the caller's filter object is changed by this call.
        Filter filter1 = convertFilter(rs, filter);
        if (StringUtils.isNotBlank(modelId) && !propertiesCustom.contains("model_id")){
            propertiesCustom.add("model_id");
        }
        if (StringUtils.isNotBlank(entityId)){
            // This replaces the request arguments so the computed "value" and "qs" fields see this
            // entity.
            rs.getMeta().setArguments(new HashMap<String, Object>() {{
                put("filter", Filter.equal("entity_id", entityId));
            }});
        }

        // callSuper asks for the superclass search of ThingProperty, so this override is not
        // re-entered.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) rs.callSuper(ThingProperty.class, "search", filter1, propertiesCustom, limit, offset, order);

        // 若当前物实体无属性模型，则查询物实体停用前的模型，查询该模型的属性模型
        if (resultList == null || resultList.size() <= 0) {
            if (StringUtils.isBlank(entityId)) {
                return resultList;
            }
            Filter filterByStop = getStopEntityFilter(rs, filter, entityId);
            if (filterByStop == null) {
                return resultList;
            } else {
                Filter filterByModel = convertFilter(rs, filterByStop);
                // The fallback search uses the caller's original property list, so
                // isParentsProperty is not set on these rows.
                return (List<Map<String, Object>>) rs.callSuper(ThingProperty.class, "search", filterByModel, properties, limit, offset, order);
            }
        } else {
            // 若返回的属性模型，标记是否是父级模型的属性
            for (Map<String, Object> propertyItem : resultList) {
                // Example: model m2 inherits from m1 and is searched with model_id m2. Rows owned
                // by m2 are marked false and rows from m1 are marked true. Without a model_id
                // condition, no row is marked.
                if (StringUtils.isNotBlank(modelId) && propertyItem.get("model_id") != null) {
                    String modelIdByProperty = null;
                    Object modelIdObj = propertyItem.get("model_id");

                    // A related field may come back as a map holding "value".
                    if (modelIdObj instanceof Map) {
                        modelIdByProperty = ((Map) modelIdObj).get("value").toString();
                    } else {
                        modelIdByProperty = propertyItem.get("model_id").toString();
                    }
                    if (modelId.equals(modelIdByProperty)) {
                        propertyItem.put("isParentsProperty", false);
                    } else {
                        propertyItem.put("isParentsProperty", true);
                    }
                }
            }
            return resultList;
        }

    }

    public List<Map<String, Object>> search_original(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        // Runs the engine search directly. It skips filter rewriting, the inherited-model lookup
        // and setting the filter argument used by the computed fields.
        return (List<Map<String, Object>>) rs.callSuper(ThingProperty.class, "search", filter, properties, limit, offset, order);
    }

    @SDK.MethodService(name="search_ext",description = "根据模型ID和属性ID获取属性信息")
    public List<Map<String, Object>> search_ext(RecordSet rs, Filter filter,String model_id,String property_id,Integer limit, Integer offset) {
        // One result map is produced per matching entity, holding the entity's cached value, its
        // ID and its name.
        List<Map<String, Object>> result = new ArrayList<>();

        // limit and offset apply to the entities, not to properties, and the caller's filter is
        // ANDed with the model condition.
        RecordSet entities = rs.getMeta().get("iiot_thing_entity").find(Filter.AND(filter,Filter.equal("model_id",model_id)), limit, offset, "");
        if(!entities.any()){
            return result;
        }
        for(RecordSet entity: entities){
            Map<String,Object> map = new HashMap<>();
            String entity_id = entity.getId();
            // This sets the filter argument that getCurrentValue reads, for each entity in turn.
            rs.getMeta().setArguments(new HashMap<String, Object>() {{
                put("filter", Filter.equal("entity_id", entity_id));
            }});
            // property_id is a property record ID. getCurrentValue reads that record's
            // custom_property_id and the entity argument just set, so each item holds that
            // entity's cached value, or null.
            Object value = getCurrentValue(rs.browse(property_id), "value");
            map.put("value",value);
            map.put("entity_id",entity_id);
            map.put("entity_name",entity.getStr("name"));
            result.add(map);
        }
        return result;

    }
    /**
     * Changes the caller's properties list by adding value_map. value_map is always removed from
     * each row before it is returned.
     */
    @SDK.MethodService(description = "物实体的详情，对里面工况值进行转义输出")
    public List<Map<String, Object>> searchNodeData(RecordSet rs,Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (!properties.contains("value_map")) {
            properties.add("value_map");
        }

        // Entity IDs are read before the search, because the search path rewrites entity_id
        // conditions into model_id conditions.
        List<String> entityIds = getPropertyByFilter(filter, "entity_id");

        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.call("search", filter, properties, limit, offset, order);

        if(result==null || result.size()==0){
            return result;
        }

        // is_enable is fetched for the filtered entities, up to 1000 rows.
        List<Map<String, Object>> entityList = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search", Filter.in("id", entityIds), Arrays.asList("is_enable"), 1000, 0, order);
        Map<String, Object> sieAuthorizationStatusMap = result.stream().filter(bean -> bean.get("custom_property_id") != null && "sie_AuthorizationStatus".equals(bean.get("custom_property_id").toString())).findFirst().orElse(null);
        // When the authorization row is not among the current results, it is fetched separately,
        // for the first entity only.
        if (sieAuthorizationStatusMap==null && entityIds.size()>0){
            String entityId = entityIds.get(0);
            Filter filterByAuthorizationStatus = Filter.equal("entity_id",entityId).and(Filter.equal("custom_property_id","sie_AuthorizationStatus"));
            List<Map<String, Object>> resultByAuthorizationStatus = (List<Map<String, Object>>) rs.call("search", filterByAuthorizationStatus, properties, 1, 0, null);
            if (resultByAuthorizationStatus!=null && resultByAuthorizationStatus.size()>0){
                sieAuthorizationStatusMap = resultByAuthorizationStatus.get(0);
            }
        }
        // The first entity ID decides is_enable and the model used for metadata below, so the
        // filter must name at least one entity. Rows of other entities are read against that same
        // model.
        String entityId = entityIds.get(0);
        final String isEnable = (String) entityList.stream().filter(bean -> entityId.equals(bean.get("id"))).map(bean -> bean.get("is_enable")).findFirst().orElse(null);
        final String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);

        for (Map<String, Object> propertyMap : result) {
            String customIdByMap = MapUtils.getString(propertyMap, "custom_property_id", null);
            // Rows whose property has no metadata in that model are left as the search returned
            // them.
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, customIdByMap);
            if (propertyMeta == null) {
                continue;
            }

            // A disabled entity ("0") shows online status "4". An enabled entity with no value
            // shows "3".
            if ("sie_online".equals(customIdByMap)) {
                // isEnable is compared as text, so only the string "0" counts as disabled.
                if ("0".equals(isEnable)) {
                    propertyMap.put("value", "4");
                } else {
                    if(propertyMap.get("value") == null){
                        propertyMap.put("value", "3");
                    }
                }
            }

            String dataType = propertyMeta.getAttrAsStr("data_type");
            if ("Double".equals(dataType) && propertyMap.get("value")!=null){
                String decimalDigits = propertyMeta.getAttrAsStr("decimal_digits");
                Object valueFormat = DoubleFormatUtils.formatDigits(propertyMap.get("value"),decimalDigits);
                propertyMap.put("value",valueFormat);
            }

            //授权状态，对所有上报属性进行修正
            if (customIdByMap!=null && sieAuthorizationStatusMap!=null && sieAuthorizationStatusMap.get("value")!=null){
                String valueByMap = MapUtils.getString(propertyMap, "value", null);
                // Example: sie_MaxTagCount with value "-1" becomes "不限制" when the authorization
                // value is "1", and "未授权" otherwise. Other values are left as they are.
                if (("sie_MaxTagCount".equals(customIdByMap) || "sie_MaxDeviceCount".equals(customIdByMap))
                        && "-1".equals(valueByMap)){
                    if ("1".equals(sieAuthorizationStatusMap.get("value").toString())){
                        propertyMap.put("value","不限制");
                    }else {
                        propertyMap.put("value","未授权");
                    }
                }
            }
            //取值类型为数字，但是没有添加数据定义
            if (propertyMap.get("value_map")==null || StringUtils.isBlank(propertyMap.get("value_map").toString())) {
                propertyMap.remove("value_map");
                continue;
            }

            if(propertyMap.get("value")==null){
                propertyMap.remove("value_map");
                continue;
            }
            //数字类型添加定义
            String valueMap = propertyMap.get("value_map").toString();
            // The value_map text is parsed as a JSON list of maps shaped like NumberDefine.
            List<Map> valueMapList = JSON.parseObject(valueMap, List.class);
            for(Map valueDefMap:valueMapList){
                if (!valueDefMap.containsKey("value") || valueDefMap.get("value")==null || !valueDefMap.containsKey("define") || valueDefMap.get("define")==null){
                    continue;
                }
                String valueByDef = valueDefMap.get("value").toString();
                // Values are compared as text, so a current value 1 matches define value "1" but
                // 1.0 does not. The loop does not stop at a match, so later entries are compared
                // with the already replaced text.
                if (valueByDef.equals(propertyMap.get("value").toString())){
                    propertyMap.put("value",valueDefMap.get("define"));
                }
            }
            propertyMap.remove("value_map");
        }
        return result;
    }

    /**
     * Works like search: an empty count for an entity is retried against the model the entity had
     * before it was stopped.
     */
    public long count(RecordSet rs, Filter filter) {
        // 根据实体ID查询属性模型
        String entityId = getPropertyIdByFilter(filter, "entity_id");
        // entityId was read before this rewrite for the same reason as in search, and the count
        // runs on the rewritten filter.
        filter = convertFilter(rs, filter);
        Long countResult = (Long) rs.callSuper(ThingProperty.class, "count", filter);
        // The Long is unboxed for the comparison, so only an exact 0 triggers the fallback.
        if (countResult != 0) {
            return countResult;
        } else {
            if (StringUtils.isBlank(entityId)) {
                return countResult;
            }
            Filter filterByStop = getStopEntityFilter(rs, filter, entityId);
            if (filterByStop == null) {
                return countResult;
            } else {
                filterByStop = convertFilter(rs, filterByStop);
                return (Long) rs.callSuper(ThingProperty.class, "count", filterByStop);
            }
        }
    }

    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }

    /**
     * Returns only labels whose properties all share one data type. For example, a label used by
     * Double and String properties is left out.
     */
    @SDK.MethodService(description = "获取属性的标签列表，只返回同一数据类型的标签")
    public Set<String> getLabels(RecordSet rs, Filter filter) {
        Filter filter1 = convertFilter(rs, filter);
        // notEqualNull keeps properties without labels out of the search. convertFilter has
        // already turned a labels "=" condition into its four-way match.
        filter1.and(Filter.notEqualNull("labels"));
        List<Map<String, String>> resultByLabel = (List<Map<String, String>>) rs.callSuper(ThingProperty.class, "search", filter1, Arrays.asList("labels", "data_type"), 0, 0, "");
        if (resultByLabel == null || resultByLabel.size() == 0) {
            return new HashSet<>();
        }

        Map<String, Set<String>> labelDataTypeMap = new HashMap<>();

        for (Map<String, String> labelMap : resultByLabel) {
            if (labelMap.containsKey("labels") && StringUtils.isNotBlank(labelMap.get("labels"))) {
                // Labels are split on commas without trimming, so "a, b" yields "a" and " b" as
                // separate labels.
                String[] labels = labelMap.get("labels").split(",");
                String dataType = labelMap.get("data_type");
                for (String label : labels) {
                    if (labelDataTypeMap.containsKey(label)) {
                        labelDataTypeMap.get(label).add(dataType);
                    } else {
                        labelDataTypeMap.put(label, new HashSet<>(Collections.singletonList(dataType)));
                    }
                }
            }
        }
        Set<String> result = new HashSet<>();
        labelDataTypeMap.forEach((label, dataTypes) -> {
            if (dataTypes.size() == 1) {
                result.add(label);
            }
        });
        return result;

    }

    @SDK.MethodService(description = "获取属性的类型列表")
    public Set<String> getDataTypes(RecordSet rs, Filter filter) {
        Filter filter1 = convertFilter(rs, filter);
        List<Map<String, String>> resultByLabel = (List<Map<String, String>>) rs.callSuper(ThingProperty.class, "search", filter1, Arrays.asList("data_type"), 0, 0, "");
        if (resultByLabel == null || resultByLabel.size() == 0) {
            return new HashSet<>();
        } else {
            Set<String> result = new HashSet<>();
            for (Map<String, String> dataTypeMap : resultByLabel) {
                // Rows with a blank data_type are skipped. The result is the set of distinct
                // types, in no particular order.
                if (dataTypeMap.containsKey("data_type") && StringUtils.isNotBlank(dataTypeMap.get("data_type"))) {
                    String dataType = dataTypeMap.get("data_type");
                    result.add(dataType);
                }
            }
            return result;
        }

    }

    @SDK.MethodService(name="searchRealData",description="查询实时工况",auth = "searchRealData")
    public List<Map<String,Object>> searchRealData(RecordSet rs,List<String> entityIds,List<String> customPropertyIds){
        if(entityIds==null || entityIds.size()==0){
            throw new UserException("物实体id不能为空");
        }

        List<Map<String,Object>> result = new ArrayList<>();
        RecordSet redis = rs.getMeta().get("redis_utils");
        for (String entityId:entityIds){
            // Entities without a model ID, model metadata or properties are skipped silently, so
            // the result can cover fewer entities than were asked for.
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            if (StringUtils.isBlank(modelId)){
                continue;
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs,modelId);
            if (modelMeta==null){
                continue;
            }
            Collection<PropertyMeta> propertiesByModel = modelMeta.getProperties();
            if (propertiesByModel==null || propertiesByModel.size()==0){
                continue;
            }
            List<Map<String, Object>> modelProperties = propertiesByModel.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
            // A null or empty ID list returns every property of the model. Otherwise only
            // properties whose custom_property_id is listed are kept.
            if (customPropertyIds!=null && customPropertyIds.size()>0){
                modelProperties = modelProperties.stream().filter(map -> map.containsKey("custom_property_id") && customPropertyIds.contains(map.get("custom_property_id"))).collect(Collectors.toList());
            }
            // Example: an entity ID whose hashCode is 4321 reads hash "iiot:data:tag_value:321",
            // with fields such as "<entityId>_temp".
            String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(entityId.hashCode() % 1000));
            List<String> fields = new ArrayList<>();
            for (Map<String, Object> propertyMap:modelProperties){
                String field = String.format("%s_%s", entityId, propertyMap.get("custom_property_id"));
                fields.add(field);
            }

            if (CollectionUtils.isEmpty(fields)){
                continue;
            }
            // hmget returns values in the same order as the fields list, so index i below refers
            // back to modelProperties.get(i). The two lists must stay built in the same order.
            List<String> propertyRealData = (List<String>) redis.call("hmget", key, fields );
            if(propertyRealData==null || propertyRealData.size()==0){
                continue;
            }
            for(int i=0;i<propertyRealData.size();i++){
                Map<String, Object> propertyAttrMap = modelProperties.get(i);
                String propertyItem = propertyRealData.get(i);
                // A blank entry means nothing is cached for that property, so it is left out of
                // the result.
                if (StringUtils.isBlank(propertyItem)){
                    continue;
                }
                Map<String, Object> propertyDataMap = JSON.parseObject(propertyItem);
                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put("entity_id",entityId);
                // property_id is the metadata ID converted back to the original record form.
                resultItem.put("property_id", DataUtil2.transFinalId2OriginalId((String) propertyAttrMap.get("id")));
                resultItem.put("custom_property_id",propertyAttrMap.get("custom_property_id"));
                resultItem.put("value",propertyDataMap.get("value"));
                if(propertyDataMap.get("ts")!=null){
                    // The cached "ts" is cast straight to Long, so it must be stored as a long
                    // millisecond value.
                    String basicTsStr = DateUtil.formatDateMilliSecond((Long) propertyDataMap.get("ts"));
                    resultItem.put("time", basicTsStr);
                }else {
                    // Without a cached ts the time is null.
                    resultItem.put("time", propertyDataMap.get("ts"));
                }
                result.add(resultItem);
            }
        }
        return result;
    }

    @SDK.MethodService(description = "判断测点数是否超限制")
    public Boolean checkPropertyLimit(RecordSet rs, List<String> addEntityModelIds, String addPropertyModelId) {

        // 从数据库中获取测点限制的密钥，再对其进行解码，得到测点限制数值
        String maxTagConfig = (String) rs.getMeta().get("iiot_system_configuration").call("getByKey", "thing.tag_secret_key");
        if (StringUtils.isBlank(maxTagConfig)) {
            throw new UserException("系统配置'thing.tag_secret_key'的值不能为空， 请联系管理员处理");
        }

        String limitStr = "";
        try {
            limitStr = AESUtils.decrypt(maxTagConfig);
        } catch (Exception e) {
            throw new UserException("系统配置'thing.tag_secret_key'的值不对， 请联系管理员处理");
        }

        // No project filter and no overview exclusion apply here. Every entity counts toward the
        // limit, plus the entities and the property about to be added.
        Long currTagCount = getTagCount(rs, addEntityModelIds, addPropertyModelId,null,false);

        // The check fails once the current count reaches the limit, not only when it passes it.
        // The decrypted text must parse as a long.
        if (currTagCount >= Long.parseLong(limitStr)) {
            throw new UserException("测点数量已超系统限制" + Long.parseLong(limitStr) + "，请删除不使用的物实体");
        }
        return true;

    }

    public Long getOverviewTagCount(RecordSet rs,String projectId){
        // Counts tags for one project under the overview rule, so entities with sie_online "3" are
        // left out, and nothing is added for pending entities or properties.
        return getTagCount(rs,null,null,projectId,true);
    }

    @SDK.MethodService(name="getTagCount",description="查询总测点数",auth = "getTagCount")
    public Long getTagCount(RecordSet rs,List<String> addEntityModelIds, String addPropertyModelId,String projectId,Boolean statOverviewFlag){

        // 计算每一个模型的属性总数（包含继承的）
        String countPropertySql = "SELECT m.id as model_id,m.model_type, count(p.id) as total from iiot_thing_model m left join iiot_thing_property p on m.id = p.model_id  GROUP BY m.id,m.model_type";
        // The left join keeps models with no properties, with a total of 0.
        List<Map<String,Object>> countPropertyResult = CustomSqlUtils.query(rs,countPropertySql);
        if(countPropertyResult==null || countPropertyResult.size()==0){
            // With no models there are no tags, so 0 is returned before entities are queried.
            return 0L;
        }

        Map<String,Long> modelPropertyMap = new HashMap<>();

        Set<String> factoryModelSet = new HashSet<>();

        for(Map<String,Object> modelItem:countPropertyResult){
            // IDs are handled as text, and totals are parsed from their text, so any numeric type
            // the query returns is accepted.
            String modelId = modelItem.get("model_id").toString();
            if(modelItem.get("model_type")!=null) {
                String modelType = modelItem.get("model_type").toString();
                if (modelType.equals("4")) {
                    factoryModelSet.add(modelId);
                }
            }
            Long countItem = Long.parseLong(modelItem.get("total").toString()) ;

            if(StringUtils.isNotBlank(addPropertyModelId) && modelId.equals(addPropertyModelId)){
                // This counts the property about to be added, so the limit check runs as if it
                // already existed.
                countItem = countItem + 1L;
            }
            modelPropertyMap.put(modelId,countItem);
        }

        Map<String,Long> finalModelPropertyMap = new HashMap<>();

        for(Map.Entry<String, Long> entry: modelPropertyMap.entrySet()){
            String modelId = entry.getKey();
            Long countItem = entry.getValue();

            try {
                List<String> parentIds = ModelUtil.getParentIds(rs, modelId);

                // Models of type "4" do not inherit the count of the system thing model parent.
                if (factoryModelSet.contains(modelId)) {
                    parentIds.remove(SysModelEnums.SYS_THING_MODEL.getId());
                }

                // Parent counts are taken from the direct per-model totals, not from the inherited
                // totals. Each ancestor is therefore added once, assuming getParentIds returns
                // every ancestor.
                for (String parentId : parentIds) {
                    Long parentPropertyCount = modelPropertyMap.get(parentId);
                    if (parentPropertyCount != null) {
                        countItem = countItem + parentPropertyCount;
                    }
                }
            }catch (Exception e){
                // A model whose parents cannot be resolved is logged and left out of
                // finalModelPropertyMap, so its entities add no tags below.
                logger.error("查询模型属性异常，模型id:{}",modelId,e);
                continue;
            }
            finalModelPropertyMap.put(modelId,countItem);
        }


        // 计算每一个模型的实体总数
        StringBuilder countEntitySqlBuilding = new StringBuilder();
        // "where 1=1" lets each optional condition be appended with a leading "and".
        countEntitySqlBuilding.append("SELECT model_id,count(1) as total from iiot_thing_entity where 1=1");

        if(StringUtils.isNotBlank(projectId)) {
            // 转义单引号，防止SQL注入
            countEntitySqlBuilding.append(" and project_id = '" + projectId.replace("'", "''") + "' ");
        }

        // For the overview figure, entities with sie_online "3" are not counted.
        if(statOverviewFlag!=null && statOverviewFlag){
            countEntitySqlBuilding.append(" and sie_online != '3'");
        }
        countEntitySqlBuilding.append(" GROUP BY model_id");

        List<Map<String, Object>> countEntityResult = CustomSqlUtils.query(rs, countEntitySqlBuilding.toString());
        // With no entity rows at all the total is 0, even when entities are about to be added.
        if (countEntityResult == null || countEntityResult.size() == 0) {
            return 0L;
        }

        Map<String, Long> entityCountMap = new HashMap<>();
        Long result = 0L;

        Map<String, Long> addEntityModelIdCount = null;
        if (addEntityModelIds != null && addEntityModelIds.size() > 0) {
            // Entities about to be added are counted per model. For example, ["m1","m1","m2"]
            // gives m1→2 and m2→1.
            addEntityModelIdCount = addEntityModelIds.stream().collect(Collectors.groupingBy(s -> s, Collectors.counting()));
        }

        for (Map<String, Object> modelCountItem : countEntityResult) {
            entityCountMap.put(modelCountItem.get("model_id").toString(), Long.parseLong(modelCountItem.get("total").toString()));
            String modelId = modelCountItem.get("model_id").toString();
            Long entityCount = Long.parseLong(modelCountItem.get("total").toString());

            if (addEntityModelIdCount != null && addEntityModelIdCount.containsKey(modelId)) {
                entityCount = entityCount + addEntityModelIdCount.get(modelId);
            }
            // Entity rows whose model has no property total contribute no tags.
            if (!finalModelPropertyMap.containsKey(modelId)) {
                continue;
            }
            Long propertyCount = finalModelPropertyMap.get(modelId);
            // Tags for a model are its entity count times its property count, where inherited
            // properties are included. For example, 3 entities with 4 own and 2 parent properties
            // give 3 × 6 = 18.
            Long modelTags = entityCount * propertyCount;

            result = result + modelTags;
        }

        return result;
    }

    /**
     * 获取属性的属性ID
     *
     * @param rs
     * @param modelId
     * @param propertyName
     * @return
     */
    public String getCustomPropertyId(RecordSet rs, String modelId, String propertyName) {
        return PropertyUtil.getCustomPropertyIdByModel(rs, modelId, propertyName);
    }

    /**
     * 获取实体或模型上属性的属性ID：规则里的属性名称或属性ID，先按实体自身的属性找，再按模型的属性找，都找不到时原样返回
     */
    public String getCustomPropertyIdByEntity(RecordSet rs, String modelId, String entityId, String customId) {
        ModelMeta entityMeta = StringUtils.isBlank(entityId) ? null : ModelUtil.getEntityMetaById(rs, entityId);
        // existsProperty and getProperty are keyed by customId, so a rule value naming an
        // entity-level property resolves to that property's custom_property_id before the model is
        // consulted.
        if (entityMeta != null && entityMeta.existsProperty(customId)) {
            return entityMeta.getProperty(customId).getAttrAsStr("custom_property_id");
        }
        return PropertyUtil.getCustomPropertyIdByModel(rs, modelId, customId);
    }

    /**
     * 根据模型ID和属性ID获取属性元数据，找不到时返回null
     */
    public PropertyMeta getPropertyMetaByCustomPropertyId(RecordSet rs, String modelId, String customPropertyId) {
        return PropertyUtil.getPropertyById(rs, modelId, customPropertyId);
    }

    /**
     * 验证实例是否存在指定属性
     *
     * @param rs
     * @param entityId         物实体节点ID
     * @param customPropertyId 属性ID
     * @return
     */
    public Boolean entityExistProperty(RecordSet rs, String entityId, String customPropertyId) {
        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, modelId, customPropertyId);
        if (propertyMeta != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 将新建的property属性，注册至元数据引擎
     *
     * @param rs
     * @param modelMeta
     * @param valuesList
     */
    public void registerPropertyToEngine(RecordSet rs, ModelMeta modelMeta, List<Map<String, Object>> valuesList) {


        for (Map<String, Object> values : valuesList) {
            PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(values);
            // Attributes are set from the value map, and the model's ID is set as parent path, so
            // the property is registered under that model.
            propertyMeta.setAttrs(values);
            propertyMeta.setModel(modelMeta);
            propertyMeta.setParentPath(modelMeta.getId());
            rs.getMeta().registerBaseMeta(propertyMeta);
        }
    }

    public void updatePropertyToEngine(RecordSet rs, ModelMeta modelMeta, Map<String, Object> values) {

        // The incoming values are merged into the stored attributes of the matching property. All
        // references are then recomputed before the property is registered again.
        List<Map<String, Object>> allProperties = modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        for (Map<String, Object> property : allProperties) {
            // Metadata IDs are in final form, so each is converted back before it is compared with
            // the id in values.
            String propertyId = DataUtil2.transFinalId2OriginalId(MapUtils.getString(property, "id"));
            if (propertyId.equals(MapUtils.getString(values, "id"))) {
                property.putAll(values);
                // values now points at the merged attribute map, so the property is rebuilt from
                // its stored attributes overlaid with the changes. With no match, the incoming map
                // is used alone.
                values = property;
                break;
            }
        }
        computeReferences(rs, modelMeta, allProperties);
        PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(values);
        propertyMeta.setAttrs(values);
        propertyMeta.setModel(modelMeta);
        propertyMeta.setParentPath(modelMeta.getId());
        // The old metadata is removed before the new one is registered under the same id.
        rs.getMeta().removeBaseMeta(MapUtils.getString(values, "id"));
        rs.getMeta().registerBaseMeta(propertyMeta);
    }

    /**
     * 计算各属性表达式引用的属性路径（exp_paths），并写回属性元数据
     */
    public void computeReferences(RecordSet rs, ModelMeta modelMeta, List<Map<String, Object>> allProperties) {
        // exp_paths is set when a property's expression refers to others, and removed otherwise.
        for (Map<String, Object> p : allProperties) {
            PropertyMeta propertyMeta = modelMeta.getProperty(MapUtils.getString(p, "name"));
            if (propertyMeta == null) continue;
            // getOrderedProperties is given all properties of the model, so references are worked
            // out against the merged attributes passed in.
            List<String> exp_paths = PropertyUtil.getOrderedProperties(allProperties, MapUtils.getString(p, "custom_property_id"), MapUtils.getString(p, "name"));
            if (CollectionUtils.isNotEmpty(exp_paths)) {
                p.put("exp_paths", exp_paths);
                propertyMeta.setAttrs(p);
            } else {
                propertyMeta.getAttrs().remove("exp_paths");
            }

        }
    }

    /**
     * 将删除的property属性，从元数据引擎中移除
     *
     * @param rs
     * @param propertyIds
     */
    public void removePropertyFromEngine(RecordSet rs, String[] propertyIds) {
        // Metadata removal is attributed to the current app.
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        for (String propertyId : propertyIds) {
            rs.getMeta().removeBaseMeta(propertyId);
        }
    }

    /**
     * 初始化物实体得属性测点数据
     */
    public void initTagValue(RecordSet rs, String model_name, List<Map<String, Object>> valuesList) {
        // Entities of the model and of every descendant get tags, since they all share the new
        // properties.
        Set<String> childrenModelIds = getAllChildrenModelIds(rs, model_name);
        if (CollectionUtils.isEmpty(childrenModelIds)) {
            return;
        }
        List<String> distributedEntityIds = new ArrayList<>();
        // In distributed deployments only entities assigned to this service are loaded; if none
        // are assigned, nothing is done.
        if("distributed".equals(ThingConstant.DEPLOYMENT)
                || "docker-distributed".equals(ThingConstant.DEPLOYMENT)) {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            distributedEntityIds = (List<String>) sideCar.call("searchResourceByService",ThingConstant.CURRENT_SERVICE_NAME);
            if(CollectionUtils.isEmpty(distributedEntityIds)){
                logger.info("设备服务-->ThingProperty initTagValue结束，当前服务{}没有需要加载的实体信息",ThingConstant.CURRENT_SERVICE_NAME);
                return;
            }
        }
        RecordSet tag_model = rs.getMeta().get("iiot_thing_entity_tagvalue");
        for (String childrenModelId : childrenModelIds) {
            Filter filter = Filter.equal("model_id", childrenModelId);
            filter.and(Filter.equal("is_enable", "1"));
            if(CollectionUtils.isNotEmpty(distributedEntityIds)){
                filter.and(Filter.in("id",distributedEntityIds));
            }
            // The limit of 100000000 loads all matching enabled entities in one find.
            RecordSet entities = rs.getMeta().get("iiot_thing_entity").find(filter, 100000000, null, null);
            if (entities == null || !entities.any()) {
                continue;
            } else {
                for (RecordSet entity : entities) {

                    // Constant properties take the entity's creation time as ts and cloud_ts. The
                    // same valuesList maps are changed for every entity.
                    long ts = entity.getDate("create_date").getTime();

                    for (Map<String, Object> values : valuesList) {
                        String property_source = MapUtils.getString(values, "property_source");
                        if ("3".equals(property_source)) {
                            values.put("ts", ts);
                            values.put("cloud_ts", ts);
                        }
                    }

                    String entity_id = entity.getId();
                    String entity_name = entity.getStr("name");
                    // The values maps, including the ts and cloud_ts just set, are passed for this
                    // entity before the next entity overwrites them.
                    tag_model.call("initTagValue", entity_id, entity_name, valuesList, null);
                }
            }
        }
    }

    public void removeTagValue(RecordSet rs, String model_id, List<String> propertyIds) {

        ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
        // An unknown model throws, but a model that exists only in the database is a no-op.
        if (modelMeta == null) {
            RecordSet browse = rs.getMeta().get("iiot_thing_model").browse(model_id);
            if (!browse.any()) {
                throw new UserException(String.format("找不到模型【%s】", model_id));
            }
            return;
        }
        String model_name = modelMeta.getName();
        Set<String> childrenModelIds = getAllChildrenModelIds(rs, model_name);
        RecordSet tag_model = rs.getMeta().get("iiot_thing_entity_tagvalue");
        for (String modelId : childrenModelIds) {
            // Tags of the given properties are looked up per model, for the model and every
            // descendant, and deleteAndCacheToRedis is called on each non-empty set.
            RecordSet tags = (RecordSet) tag_model.call("getTagValuesByModelId", modelId, propertyIds);
            if (tags == null || !tags.any()) {
                continue;
            } else {
                tags.call("deleteAndCacheToRedis");
            }
        }

    }

    public void updateTagValue(RecordSet rs, String model_name, String propertyId, String oldDataSaveMode, Map<String, Object> values) {

        RecordSet tag_model = rs.getMeta().get("iiot_thing_entity_tagvalue");
        Set<String> childrenModelIds = getAllChildrenModelIds(rs, model_name);

        // Only custom_property_id and name are copied to the tags. Other property changes are not
        // written to them here.
        Map<String, Object> tag_update_map = new HashMap<>();
        tag_update_map.put("custom_property_id", values.get("custom_property_id"));
        tag_update_map.put("name", values.get("name"));

        String data_save_mode = MapUtils.getString(values,"data_save_mode");
        Object value = values.get("sampling_scheme");
        Long samplingScheme = null;
        if(value != null) {
            // The value is cast to int, so sampling_scheme must arrive as an Integer.
            samplingScheme = Long.valueOf((int)value);
        }

        for (String modelId : childrenModelIds) {
            RecordSet tags = (RecordSet) tag_model.call("getTagValuesByModelId", modelId, Collections.singletonList(propertyId));
            if (tags == null || !tags.any()) {
                continue;
            } else {
                for (RecordSet tag : tags) {
                    tag.update(tag_update_map);

                    // 更新周期存储方式缓存
                    if("2".equals(oldDataSaveMode)){
                        TagValueCache.cycleSaveModeTagValueList.remove(tag.getId());
                    }
                    if("2".equals(data_save_mode)){
                        TagValueCache.cycleSaveModeTagValueList.add(tag.getId());
                    }

                    // 更新采样周期方案
                    if(samplingScheme != null && samplingScheme > 0){
                        SamplingTagValue.updateSamplingPeriod(tag.getId(), samplingScheme);
                    }
                }
            }
        }
    }

    /**
     * Collects entity IDs from "in", "like" and "=" conditions. "%" is removed from like and equal
     * values.
     */
    private List<String> getPropertyByFilter(Filter filter, String property) {
        if (filter == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();

                Object value = child.getValue();
                if (property.equals(field)) {
                    // An "in" value is expected to be a list of strings and is added whole.
                    // Operators other than "in", "like" and "=" are ignored.
                    if ("in".equals(child.getOp())) {
                        result.addAll((List<String>) value);
                    } else if ("like".equals(child.getOp())) {
                        // Example: "like" with "%e1%" and "=" with "e1" both yield "e1".
                        result.add(value.toString().replace("%", ""));
                    } else if ("=".equals(child.getOp())) {
                        result.add(value.toString().replace("%", ""));
                    }

                }
            }

        }
        return result;
    }

    /**
     * Returns "" when either timestamp is missing or zero, and null when the entity has no model
     * id. If report_time_config is "1" the device time "ts" is used, otherwise the cloud time.
     * With no model metadata, ts is formatted with no unit.
     */
    private String formatBasicTs(RecordSet rs, String entityId, Long ts, Long cloud_ts) {
        if (ts == null || cloud_ts == null || ts == 0 || cloud_ts == 0) {
            return "";
        }
        String modelId = (String) rs.getMeta().get("iiot_thing_entity")
                .call("getModelId", entityId);
        if (StringUtils.isBlank(modelId)) {
            return null;
        }
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta != null) {
            String reportTimeConfig = modelMeta.getAttrAsStr("report_time_config");
            String reportTimeUnit = modelMeta.getAttrAsStr("report_time_unit");
            long basicTs = 0L;
            // Example: with report_time_config "1", ts 1000 and cloud_ts 2000, the date is built
            // from 1000. With any other value, it is built from 2000.
            if ("1".equals(reportTimeConfig)) {
                basicTs = ts;
            } else {
                basicTs = cloud_ts;
            }
            Date date = new Date(basicTs);
            return DateUtil.formatByTimeUnit(date, reportTimeUnit);
        }
        Date date = new Date(ts);
        return DateUtil.formatByTimeUnit(date, null);
    }

    private Filter getStopEntityFilter(RecordSet rs, Filter filter, String entityId) {
        List<String> propertyByEntity = new ArrayList<>();
        propertyByEntity.add("model_id");
        // The entity's stored model_id is read from the entity table. When several rows come back,
        // the last non-null model_id wins.
        List<Map<String, Object>> entityDatas = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", entityId), propertyByEntity, 0, 0, null);
        if (entityDatas == null || entityDatas.size() == 0) {
            return null;
        }
        String modelId = null;
        for (Map<String, Object> entityItem : entityDatas) {
            if (entityItem.containsKey("model_id") && entityItem.get("model_id") != null) {
                Object modelIdObj = entityItem.get("model_id");
                if (modelIdObj instanceof Map) {
                    modelId = ((Map) modelIdObj).get("value").toString();
                } else {
                    modelId = entityItem.get("model_id").toString();
                }
            }
        }

        // Every top-level entity_id condition is rewritten in place to model_id with the same
        // operator, so the filter passed in is changed and then returned.
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                if ("entity_id".equals(field)) {
                    child.setField("model_id");
                    child.setValue(modelId);
                }
            }

        }
        return filter;
    }

    /**
     * Passes when either bound is blank. It fails when a bound is not numeric or min is greater
     * than max; equal values pass.
     */
    private boolean validateMinAndMaxValue(Object minValue, Object maxValue) {

        String min_value_str = Objects.toString(minValue, "");
        String max_value_str = Objects.toString(maxValue, "");

        if (StringUtils.isBlank(min_value_str) || StringUtils.isBlank(max_value_str)) {
            return true;
        } else {
            // Example: "a" and "5" fails as not numeric, "5" and "5" passes, and "6" and "5"
            // fails.
            if (!NumberUtils.isCreatable(min_value_str) || !NumberUtils.isCreatable(max_value_str)) {
                return false;
            }
            double min_value = Double.parseDouble(min_value_str);
            double max_value = Double.parseDouble(max_value_str);
            return (min_value <= max_value);
        }
    }

    /**
     * This is true when any value repeats. For example, ["a","b","a"] has 2 distinct values
     * against 3 items.
     */
    private boolean containSameElement(List<String> list) {
        long count = list.stream().distinct().count();
        return count != list.size();
    }

    /**
     * The result includes the model itself and every descendant, found depth-first, with IDs in
     * original form.
     */
    private Set<String> getAllChildrenModelIds(RecordSet rs, String modelName) {
        ModelMeta modelMeta = rs.getMeta().get(modelName).getModel();
        Set<String> result = new HashSet<>();
        Deque<String> stack = new ArrayDeque<>();
        result.add(DataUtil2.transFinalId2OriginalId(modelMeta.getId()));
        // The stack holds model names, while the result holds original-form IDs. A son reached
        // through two parents is pushed twice but stored once.
        stack.push(modelName);
        while (!stack.isEmpty()) {
            ModelMeta current = rs.getMeta().get(stack.pop()).getModel();
            // getSons may be null for a leaf model, which Optional turns into no work.
            Optional.ofNullable(current.getSons()).ifPresent(sons -> {
                for (ModelMeta son : sons) {
                    result.add(DataUtil2.transFinalId2OriginalId(son.getId()));
                    stack.push(son.getName());
                }
            });
        }
        return result;
    }

    /**
     * The result includes the model itself and every ancestor.
     */
    private Set<String> getAllParentModelIds(RecordSet rs, String modelName) {
        ModelMeta modelMeta = rs.getMeta().get(modelName).getModel();
        Set<String> result = new HashSet<>();
        Deque<String> stack = new ArrayDeque<>();
        result.add(DataUtil2.transFinalId2OriginalId(modelMeta.getId()));
        stack.push(modelName);
        while (!stack.isEmpty()) {
            ModelMeta current = rs.getMeta().get(stack.pop()).getModel();
            Optional.ofNullable(current.getParents()).ifPresent(parents -> {
                for (String parent : parents) {
                    // getParents yields model names, so each is resolved through the engine to get
                    // its ID.
                    result.add(DataUtil2.transFinalId2OriginalId(rs.getMeta().get(parent).getModel().getId()));
                    stack.push(parent);
                }
            });
        }
        return result;
    }

    /**
     * Returns the value of the first condition on the field, whatever its operator, or null.
     */
    private String getPropertyIdByFilter(Filter filter, String propertyId) {
        if (filter == null) {
            return null;
        }
        // Only top-level conditions are inspected. A null value on the first matching condition
        // returns null, even if a later condition has a value.
        for (Object filterOp : filter) {
            if (filterOp instanceof Filter.FilterOp) {
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();

                Object value = child.getValue();
                if (propertyId.equals(field)) {
                    if (value == null) {
                        return null;
                    }
                    return value.toString();
                }
            }
        }
        return null;
    }

    private Filter convertFilter(RecordSet rs, Filter filter) {
        Filter.FilterOp modelChild = null;
        String model_id = null;
        if (filter != null) {

            Filter.FilterOp filterOpByLabel = null;
            int indexByLabelOp = -1;

            for (int i=0;i< filter.size();i++) {
                Object filterOp = filter.get(i);
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = child.getField().toString();
                    String op = child.getOp();
                    Object value = child.getValue();

                    if ("model_id".equals(field)) {
                        // A model_id condition with any operator other than "=" is left as it is
                        // and is not expanded to ancestors.
                        if (child.getOp().equals("=")) {
                            modelChild = child;
                            model_id = value.toString();
                        }
                    } else if ("entity_id".equals(field)) {
                        // An entity_id condition is resolved to the entity's model id here. The
                        // same FilterOp is then rewritten below, so entity_id is never passed to
                        // the engine.
                        modelChild = child;
                        model_id = (String) rs.getMeta().get("iiot_thing_entity")
                                .call("getModelId", value.toString());
                    }else if("labels".equals(field) && "=".equals(op)){
                        filterOpByLabel = child;
                        if (filter.size()>1 && "&".equals(filter.get(0))){
                            // The leading "&" at index 0 is removed with the label, so the
                            // remaining conditions stay joined.
                            indexByLabelOp = 0;
                        }
                    }
                }
            }

            // 单独处理查询标签
            if (filterOpByLabel != null) {
                // The label condition is removed by identity first. Index 0 is removed next and
                // still holds "&", because the label condition sits after it.
                filter.remove(filterOpByLabel);
                if (indexByLabelOp>-1){
                    filter.remove(indexByLabelOp);
                }

                String field = filterOpByLabel.getField().toString();
                String value = filterOpByLabel.getValue().toString();
                // The exact match is kept as the first alternative, so a property whose only label
                // is the value also matches.
                Filter filterByLabel = Filter.equal(field,value);
                // Labels are stored as one comma-separated string, so four patterns cover the
                // value on its own, first, in the middle and last. For example, "a,b,c" matches
                // value "b" through "%,b,%".
                filterByLabel.or(Filter.like(field,value + ",%"));
                filterByLabel.or(Filter.like(field,"%," + value + ",%"));
                filterByLabel.or(Filter.like(field,"%," + value));

                // The grouped label match is appended to the filter in place, and the value
                // returned by and is not used.
                filter.and(filterByLabel);
            }
        }

        // An entity_id or model_id "=" condition is rewritten in place to "model_id in" the model
        // plus all its ancestors, so inherited properties are also found. The two report-time
        // system properties are always excluded in that case.
        if (StringUtils.isNotBlank(model_id)) {
            Set<String> modelIds = getModelAndParentIds(rs,model_id);
            modelChild.setField("model_id");
            modelChild.setOp("in");
            // Example: model m3, whose parent is m2, whose parent is m1, turns model_id = m3 into
            // model_id in {m1, m2, m3}.
            modelChild.setValue(modelIds);
            filter = filter.and(Filter.notIn("custom_property_id",Arrays.asList("sie_first_report_time","sie_last_report_time")));
        }
        return filter;
    }

    private Set<String> getModelAndParentIds(RecordSet rs,String modelId){
        // Metadata is preferred and follows every parent of each model. The stored fallback
        // follows a single "parents" value per step.
        ModelMeta model = ModelUtil.getModelById(rs, modelId);
        if(model != null){
            String modelName = model.getName();
            return getAllParentModelIds(rs, modelName);
        }else {
            RecordSet modelRs = rs.getMeta().get("iiot_thing_model");
            Set<String> modelIds = new HashSet<>();
            // When the model is not in metadata, the chain is followed through each stored
            // "parents" value until one is blank.
            while (StringUtils.isNotBlank(modelId)) {
                modelIds.add(modelId);
                RecordSet browse = modelRs.browse(modelId);
                modelId = browse.getStr("parents");
            }
            return modelIds;
        }
    }

    private void checkLimitBeforeAdd(RecordSet rs,String modelId) {
        // 若当前模型无物实体无需判定数量
        Filter filter = Filter.equal("model_id",modelId);
        long count = rs.getMeta().get("iiot_thing_entity").count(filter);
        // With no entities yet, a new property adds no tags, so no limit check is needed.
        if (count == 0) {
            return;
        }
        // modelId is passed as the model receiving a property, so getTagCount adds one property to
        // that model before comparing with the limit.
        checkPropertyLimit(rs, null, modelId);
    }



    /**
     * 根据实体id和属性id查询实时工况
     *
     * @param rs                         record set
     * @param entityIdCustomPropertyIds  实体ID(entityId)与属性ID列表(customPropertyId)的集合，必输
     * @return 各实体指定属性的当前值
     */
    @SDK.MethodService(name = "searchPropertyRealData", description = "指定测点查询实时工况", auth = "searchPropertyRealData")
    public List<Map<String, Object>> searchPropertyRealData(RecordSet rs, List<Map<String, Object>> entityIdCustomPropertyIds) {
        if (entityIdCustomPropertyIds == null || entityIdCustomPropertyIds.size() == 0) {
            throw new AppException("参数不能为空");
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> entityItem : entityIdCustomPropertyIds) {
            // Each item uses camelCase keys, entityId and customPropertyId. A blank entityId
            // aborts the whole call.
            String entityId = (String) entityItem.get("entityId");
            if (StringUtils.isBlank(entityId)) {
                throw new AppException("物实体id不能为空");
            }
            String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            if (StringUtils.isBlank(modelId)) {
                continue;
            }
            ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
            if (modelMeta == null) {
                continue;
            }
            Collection<PropertyMeta> propertiesByModel = modelMeta.getProperties();
            if (propertiesByModel == null || propertiesByModel.size() == 0) {
                continue;
            }
            // customPropertyId must be a list. Each entry needs an entityId, otherwise the whole
            // call fails.
            if (!(entityItem.get("customPropertyId") instanceof List)) {
                // customPropertyId is checked only after the model checks, so an item for an
                // entity without a model is skipped even when its ID list is missing.
                throw new AppException("属性id不能为空");
            } else {
                List<String> customPropertyIds = (List<String>) entityItem.get("customPropertyId");
                if (customPropertyIds != null && customPropertyIds.size() == 0) {
                }
                // An empty id list falls through to every property of the model, as in
                // searchRealData.
                List<Map<String, Object>> modelProperties = propertiesByModel.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
                //根据customPropertyId过滤出需要的属性
                if (customPropertyIds != null && customPropertyIds.size() > 0) {
                    modelProperties = modelProperties.stream().filter(map -> map.containsKey("custom_property_id") && customPropertyIds.contains(map.get("custom_property_id"))).collect(Collectors.toList());
                }
                // Key and field come from ThingConstant helpers rather than the String.format used
                // in searchRealData and getCurrentValue.
                String key = ThingConstant.getTagValueKey(entityId);
                List<String> fields = new ArrayList<>();
                for (Map<String, Object> propertyMap : modelProperties) {
                    String field = ThingConstant.getTagValueField(entityId, MapUtils.getString(propertyMap, "custom_property_id"));
                    fields.add(field);
                }
                if (CollectionUtils.isEmpty(fields)) {
                    continue;
                }
                // The Redis model is taken from ThingConstant.Rs.RS_REDIS rather than from the
                // request's meta. hmget returns values in field order, so index i maps back to
                // modelProperties.get(i).
                List<String> propertyRealData = (List) ThingConstant.Rs.RS_REDIS.call("hmget", key, fields);
                if(propertyRealData == null || propertyRealData.size() == 0){
                    continue;
                }
                for (int i = 0; i < propertyRealData.size(); i++) {
                    Map<String, Object> propertyAttrMap = modelProperties.get(i);
                    String propertyItem = propertyRealData.get(i);
                    if (StringUtils.isBlank(propertyItem)) {
                        continue;
                    }
                    Map<String, Object> propertyDataMap = JSON.parseObject(propertyItem);
                    Map<String, Object> resultItem = new HashMap<>();
                    resultItem.put("entity_id", entityId);
                    resultItem.put("property_id", DataUtil2.transFinalId2OriginalId((String) propertyAttrMap.get("id")));
                    resultItem.put("custom_property_id", propertyAttrMap.get("custom_property_id"));
                    resultItem.put("value", propertyDataMap.get("value"));
                    if (propertyDataMap.get("ts") != null){
                        // As in searchRealData, the cached ts is cast to Long before formatting,
                        // so it must be stored as a long millisecond value.
                        String  basicTsStr = DateUtil.formatDateMilliSecond((Long) propertyDataMap.get("ts"));
                        resultItem.put("time",basicTsStr);
                    }else{
                        resultItem.put("time", propertyDataMap.get("ts"));
                    }
                    result.add(resultItem);
                }
            }

        }
        return result;
    }

}
