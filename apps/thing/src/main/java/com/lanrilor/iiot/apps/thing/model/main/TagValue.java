/*
 * Keeps one record per entity and custom property holding the latest reported value, its previous
 * value, a quality stamp and several timestamps, on top of the iiot_cache_model parent.
 * initTagValue seeds records from property defaults and JSON snapshots in Redis hash buckets. The
 * overridden create and update derive basic_ts from ts or cloud_ts according to the model's
 * report_time_config. writeValue and calcuAndWriteForNonlinear turn incoming data into a value by
 * linear scaling or a Groovy expression whose $...$ references read sibling records, range-check
 * numbers, then shift the stored value into old_value. deleteAndCacheToRedis and asyncTagValue
 * keep records and the Redis buckets aligned through the static TagValueCache list,
 * SamplingTagValue state and the isStop flag.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DefaultValueUtils;
import com.lanrilor.iiot.apps.thing.common.GroovyUtils;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.TagValueUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.SamplingTagValue;
import com.lanrilor.iiot.apps.thing.common.datacache.TagValueCache;
import com.lanrilor.iiot.apps.thing.common.enums.GroovyTagNameEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.ModelException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @className：测点实时值模型
 * @description：提供测点实时值相关的操作
 **/
@SDK.Model(name = "iiot_thing_entity_tagvalue"
        , parent = "iiot_cache_model"
        , type = SDK.Model.ModelType.Data
        , displayName = "测点模型")
public class TagValue  extends Model {
    private static final Logger logger = LoggerFactory.getLogger(TagValue.class);
    /**
     * Every lookup in this class keys a record by entity_id plus custom_property_id, and the Redis
     * field names are built from that same pair; property_id is stored but never searched on here.
     */
    static Property entity_id = Property.String().displayName("物实体ID").isRequired().isDbIndex();
    static Property entity_name = Property.String().displayName("物实体名称");
    static Property property_id = Property.String().displayName("属性ID").isRequired().isDbIndex();
    static Property custom_property_id = Property.String().displayName("自定义属性ID").isRequired().isDbIndex();
    static Property name = Property.String().displayName("属性名称");
    /**
     * old_value and old_basic_ts receive the record's previous value and basic_ts each time
     * writeValue or calcuAndWriteForNonlinear overwrites it.
     */
    static Property old_value = Property.Object(Object.class).displayName("旧值");
    static Property value = Property.Object(Object.class).displayName("实时工况值");
    static Property qs = Property.String().displayName("质量戳");
    static Property ts = Property.Long().displayName("生产时间戳");
    static Property cloud_ts = Property.Long().displayName("入云时间戳");
    /**
     * basic_ts is not written directly by callers; create and update fill it from ts or cloud_ts.
     */
    static Property basic_ts = Property.Long().displayName("基准时间戳");
    static Property old_basic_ts = Property.Long().displayName("基准时间戳");
    static Property last_save_ts = Property.Long().displayName("上次保存时间戳");

    /**
     * 通过实体初始化测点实时值
     * @param entity_id
     * @param entity_name
     */
    public void initTagValue(RecordSet rs, String entity_id, String entity_name, List<Map<String, Object>> properties
            , Map<String, Map<String, Object>> redisValues){
        // The redis_utils model is looked up even when snapshots are supplied, though it is only
        // called when they are not.
        RecordSet redis = rs.getMeta().get("redis_utils");
        // Redis is read only when the caller passed no snapshots, so a non-empty redisValues map
        // skips the hash read entirely.
        if (redisValues == null || redisValues.size() == 0) {
            redisValues = new HashMap<>();
            // Bucket key: entity_id.hashCode() % 1000 lies in -999..999 and Math.abs maps it to
            // 0..999, so every property of one entity shares one hash; a hashCode of -12345 gives
            // -345, then 345, so the key is "iiot:data:tag_value:345".
            String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(entity_id.hashCode() % 1000));
            Map<String, String> valuesByRedis = (Map<String, String>)redis.call("hgetAll", key);
            if (valuesByRedis != null){
                for (Map<String, Object> property : properties){
                    String custom_property_id = (String)property.get("custom_property_id");
                    // The field is "<entity_id>_<custom_property_id>", the same format
                    // deleteAndCacheToRedis and asyncTagValue use for this hash.
                    String field = String.format("%s_%s", entity_id, custom_property_id);
                    // A missing field defaults to "{}" and parses to an empty map, so every
                    // property gets an entry even when Redis has nothing for it.
                    Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(valuesByRedis, field, "{}"), HashMap.class);
                    redisValues.put(custom_property_id, redisValue);
                }
            }
        }
        List<Map<String, Object>> valuesList = new ArrayList<>();
        for (Map<String, Object> property : properties) {
            String name = (String) property.get("name");
            String custom_property_id = (String) property.get("custom_property_id");
            HashMap<String, Object> tagValueMap = new HashMap<String, Object>();
            // The id is generated before the record exists so that the same id can key the
            // sampling state registered below.
            String tagValueId = IdGenerator.nextId();
            tagValueMap.put("id", tagValueId);
            tagValueMap.put("property_id", property.get("id"));
            tagValueMap.put("entity_id", entity_id);
            tagValueMap.put("entity_name", entity_name);
            tagValueMap.put("custom_property_id", custom_property_id);
            tagValueMap.put("name", name);
            Object default_value = property.get("default_value");
            // Only non-null defaults are stored, since create in this class drops any row that
            // carries a null entry.
            if (default_value != null) {
                tagValueMap.put("value", default_value);
            }
            // qs starts as "good"; a Redis snapshot merged below can overwrite it.
            tagValueMap.put("qs", "good");

            Object ts = property.get("ts");
            if (ts != null){
                tagValueMap.put("ts", ts);
            }
            Object cloud_ts = property.get("cloud_ts");
            if (cloud_ts != null){
                tagValueMap.put("cloud_ts", cloud_ts);
            }
            Map<String, Object> redisValue = null;
            if (redisValues != null && redisValues.containsKey(custom_property_id)){
                redisValue = redisValues.get(custom_property_id);
            }
            // The snapshot is merged last, so any key it holds replaces the default, ts, cloud_ts
            // or qs set above.
            if (redisValue != null && redisValue.size() > 0){
                tagValueMap.putAll(redisValue);
            }
            valuesList.add(tagValueMap);
            // sampling_scheme must be an Integer or absent, otherwise the cast throws; only
            // positive schemes register sampling state, starting at the current System.nanoTime().
            Integer samplingScheme = (Integer) property.get("sampling_scheme");
            if (samplingScheme != null && samplingScheme > 0){
                SamplingTagValue.initializeData(tagValueId,System.nanoTime(),  samplingScheme);
            }
        }
        // An empty properties list creates nothing.
        if (valuesList.size() > 0) {
            rs.create(valuesList);
        }
    }

    /**
     * Filters the batch before delegating to the parent create. A row is skipped when a record for
     * its entity/property pair already exists, so repeated initialisation adds no duplicates. It
     * is dropped when any entry is null. Returns null when no row is left, otherwise the created
     * records, which are also registered for cyclic saving when their property uses data_save_mode
     * "2".
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        List<Map<String, Object>> addValuesList = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            String entity_id = MapUtils.getString(values, "entity_id");
            String custom_property_id = MapUtils.getString(values, "custom_property_id");
            // getTagValue throws UserException for a blank entity_id or custom_property_id, so one
            // such row aborts the whole batch instead of being skipped.
            RecordSet temp = getTagValue(rs, entity_id, custom_property_id);
            if (temp != null && temp.any()) {
                continue;
            }
            // basic_ts is derived only when both timestamps are present; a row with just one of
            // them is created without basic_ts.
            if (values.containsKey("ts") && values.containsKey("cloud_ts")) {
                String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
                ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
                // A missing model meta throws and aborts the whole batch before anything is
                // created.
                if (modelMeta == null) {
                    throw new ModelException(String.format("找不到模型：%s", model_id));
                }
                String report_time_config = modelMeta.getAttrAsStr("report_time_config");
                Long basic_ts;
                // report_time_config "1" selects ts, any other value including null selects
                // cloud_ts; with ts=1000 and cloud_ts=1500, "1" gives basic_ts 1000 and anything
                // else gives 1500.
                if ("1".equals(report_time_config)) {
                    // 属性配置的是测点时间
                    basic_ts = MapUtils.getLong(values, "ts");
                } else {
                    // 属性配置的是云端入库时间
                    basic_ts = MapUtils.getLong(values, "cloud_ts");
                }
                values.put("basic_ts", basic_ts);
            }
            // This check runs after basic_ts is set, so a ts or cloud_ts key present with a null
            // value also yields a null basic_ts and the row is dropped.
            boolean shouldCreate = true;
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
        if (CollectionUtils.isEmpty(addValuesList)) {
            return null;
        }
        // callSuper runs the parent model's create, so this override is not re-entered.
        RecordSet result = (RecordSet) rs.callSuper(TagValue.class, "create", addValuesList);
        for (RecordSet recordSet : result) {
            String entity_id = recordSet.getStr("entity_id");
            String pid = recordSet.getStr("custom_property_id");
            String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
            PropertyMeta propertyMeta = PropertyUtil.getPropertyById(rs, model_id, pid);
            // A missing property meta throws after the records have already been created, so part
            // of the work is kept.
            if (propertyMeta == null) {
                throw new ModelException(String.format("实体id:%s找不到属性信息：%s.%s", entity_id, model_id, pid));
            }
            String data_save_mode = propertyMeta.getAttrAsStr("data_save_mode");
            if ("2".equals(data_save_mode)) {
                // 循环保存
                TagValueCache.cycleSaveModeTagValueList.add(recordSet.getId());
            }
        }
        return result;
    }

    /**
     * Groups the Redis fields to remove by bucket key so that each bucket needs one hdel. Clears
     * each record's cyclic-save and sampling state and removes its entity ids from the
     * iiot:data:entity_status hash. Deletes the records last. The Redis entries are removed before
     * the delete runs, so they are already gone if the delete then fails.
     */
    public boolean deleteAndCacheToRedis(RecordSet rs) {
        RecordSet redis = rs.getMeta().get("redis_utils");
        Map<String, List<String>> kfMaps = new HashMap<>();
        Set<String> entityIds = new HashSet<>();
        for (RecordSet recordSet : rs) {
            String entity_id = recordSet.getStr("entity_id");
            entityIds.add(entity_id);
            String property_id = recordSet.getStr("custom_property_id");
            String field = String.format("%s_%s", entity_id, property_id);
            // Same bucket formula as initTagValue, so the fields removed here are the ones it
            // reads.
            String key = String.format("%s:%s", "iiot:data:tag_value", Math.abs(entity_id.hashCode() % 1000));
            // Collections.singletonList is immutable, so the first field of a bucket is copied
            // into an ArrayList that later fields can be appended to.
            if (kfMaps.containsKey(key) && kfMaps.get(key) != null) {
                kfMaps.get(key).add(field);
            } else {
                kfMaps.put(key, new ArrayList<>(Collections.singletonList(field)));
            }
            // 循环保存
            TagValueCache.cycleSaveModeTagValueList.remove(recordSet.getId());
            // 抽稀消减
            SamplingTagValue.removeData(recordSet.getId());
        }
        for (Map.Entry<String, List<String>> kfMap : kfMaps.entrySet()) {
            // The whole list of fields for one bucket is passed in one call.
            redis.call("hdel", kfMap.getKey(), kfMap.getValue());
        }
        // The set removes repeats, so an entity with many properties is named only once in this
        // hdel.
        redis.call("hdel", "iiot:data:entity_status", new ArrayList<>(entityIds));
        return (boolean) rs.call("delete");
    }

    /**
     * Recomputes basic_ts whenever ts or cloud_ts changes and takes the timestamp that is not
     * supplied from the current record. With values {cloud_ts: 2000}, a stored ts of 1800 and
     * config "1", basic_ts becomes 1800; with any other config it becomes 2000.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        String oldEntityId = rs.getStr("entity_id");
        if (values.containsKey("ts") || values.containsKey("cloud_ts")) {
            String entity_id = MapUtils.getString(values, "entity_id");
            // An entity_id in values wins for the model lookup; otherwise the record's current
            // entity is used.
            if (StringUtils.isBlank(entity_id)) {
                entity_id = oldEntityId;
            }
            String model_id = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entity_id);
            ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
            if (modelMeta == null) {
                throw new ModelException(String.format("找不到模型：%s", model_id));
            }
            String report_time_config = modelMeta.getAttrAsStr("report_time_config");
            // Both timestamps must resolve to non-null numbers, because they are unboxed into
            // primitive longs; a null in values, or in the record when the other side is given,
            // throws NullPointerException.
            long ts = 0L;
            long cloud_ts = 0L;
            if (!values.containsKey("ts")) {
                ts = rs.getLong("ts");
                cloud_ts = MapUtils.getLong(values, "cloud_ts");
            } else if (!values.containsKey("cloud_ts")) {
                ts = MapUtils.getLong(values, "ts");
                cloud_ts = rs.getLong("cloud_ts");
            } else {
                ts = MapUtils.getLong(values, "ts");
                cloud_ts = MapUtils.getLong(values, "cloud_ts");
            }
            long basic_ts;
            if ("1".equals(report_time_config)) {
                // 属性配置的是测点时间
                basic_ts = ts;
            } else {
                // 属性配置的是云端入库时间
                basic_ts = cloud_ts;
            }
            values.put("basic_ts", basic_ts);
        }
        // callSuper runs the parent update with the enriched values.
        return (RecordSet) rs.callSuper(TagValue.class, "update", values);
    }

    /**
     * 通过属性ID获取测点实时值
     *
     * @param rs
     * @param entity_id          实体id
     * @param custom_property_id 属性ID
     * @return
     */
    public RecordSet getTagValue(RecordSet rs, String entity_id, String custom_property_id) {
        // Both ids are required. The query returns at most one record (limit 1, offset 0), and the
        // result can be empty, so callers test any().
        if (StringUtils.isBlank(entity_id)) {
            throw new UserException("参数【entity_id】不能为空");
        }
        if (StringUtils.isBlank(custom_property_id)) {
            throw new UserException("参数【custom_property_id】不能为空");
        }
        return rs.find(Filter.equal("entity_id", entity_id).and(Filter.equal("custom_property_id", custom_property_id)), 1, 0, null);
    }

    /**
     * 实体测点实时值在redis中的hash key
     */
    public String makeTagValueKey(RecordSet rs, String entityId) {
        return ThingConstant.getTagValueKey(entityId);
    }

    /**
     * 实体各属性测点实时值在redis hash中的field，与属性id顺序一致
     */
    public List<String> makeTagValueFieldBatch(RecordSet rs, String entityId, List<String> customPropertyIds) {
        // The output list keeps the order of customPropertyIds; a null list throws.
        return customPropertyIds.stream().map(id -> ThingConstant.getTagValueField(entityId, id)).collect(Collectors.toList());
    }

    /**
     * 通过实体id获取全部属性的测点实时值
     *
     * @param rs
     * @param entity_id
     * @return
     */
    public RecordSet getTagValuesByEntityId(RecordSet rs, String entity_id, List<String> property_ids) {
        if (StringUtils.isBlank(entity_id)) {
            throw new UserException("参数【entity_id】不能为空");
        }
        Filter filter = Filter.equal("entity_id", entity_id);
        // A null or empty property_ids returns every record of the entity.
        if (CollectionUtils.isNotEmpty(property_ids)) {
            filter = filter.and(Filter.in("custom_property_id", property_ids));
        }
        // The model is fetched by name from the registry instead of querying rs itself.
        return rs.getMeta().get("iiot_thing_entity_tagvalue").find(filter, null, null, null);
    }

    /**
     * 通过模型id获取拉全部实体的全部属性的最新一条测点实时值
     *
     * @param rs
     * @param model_id
     * @return
     */
    public RecordSet getTagValuesByModelId(RecordSet rs, String model_id, List<String> property_ids) {
        if (StringUtils.isBlank(model_id)) {
            throw new UserException("参数【model_id】不能为空");
        }
        // Entity ids come from iiot_thing_model; with none, null is returned rather than an empty
        // set, so callers must check for null.
        List<String> entity_ids = (List<String>) rs.getMeta().get("iiot_thing_model").call("getEntitiesByModelId", model_id);
        if (CollectionUtils.isEmpty(entity_ids)) {
            return null;
        }
        Filter filter = Filter.in("entity_id", entity_ids);
        if (CollectionUtils.isNotEmpty(property_ids)) {
            filter = filter.and(Filter.in("custom_property_id", property_ids));
        }
        return rs.find(filter, null, null, null);
    }

    /**
     * 获取默认值
     *
     * @param rs
     * @param fields 需要获取的字段
     * @return
     */
    @SDK.MethodService(description = "获取默认值")
    public Map getDefaultValue(RecordSet rs, Map<String, String> fields) {
        return DefaultValueUtils.getDefaultValue(rs, fields);
    }

    /**
     * One flag shared by every caller: asyncTagValue resets it to false when it starts, so a
     * cancel issued before a loop starts is lost, and a single cancel stops every loop running at
     * that moment.
     */
    private static Boolean isStop = false;

    /**
     * 循环将redis中较新的测点实时值同步到本地，直到被取消
     *
     * @param rs
     * @param interval 同步间隔（毫秒）
     */
    public void asyncTagValue(RecordSet rs, long interval) {
        // Runs on the calling thread until cancelled. Each round sleeps, skips itself when
        // ApiProxy reports no resources for this service, merges every tag_value bucket into one
        // field map, and copies a snapshot onto its local record when the snapshot's cloud_ts is
        // newer. Any exception, including an interrupt during the sleep, is logged and the loop
        // goes on.
        RecordSet sideCar = rs.getMeta().get("ApiProxy");
        RecordSet redis = rs.getMeta().get("redis_utils");
        isStop = false;
        while (!isStop) {
            try {
                // Sleeping first means the first sync happens one full interval after the start.
                Thread.sleep(interval);
                // The returned list only decides whether the round runs; the records synced below
                // are not limited to these ids.
                List<String> distributedEntityIds = (List<String>) sideCar.call("searchResourceByService", ThingConstant.CURRENT_SERVICE_NAME);
                if (CollectionUtils.isEmpty(distributedEntityIds)) {
                    logger.info("当前服务没有运行无实体，不需要同步测点实时值");
                    continue;
                }
                // 找出所有以iiot:data:tag_value开头的key
                Set<String> keys = (Set<String>) redis.call("scan", "iiot:data:tag_value*");
                //遍历keys查出全部val最后将 key val 都放到一个map里
                Map<String, String> allValues = new HashMap<>();
                // Fields contain the entity id and an entity lives in a single bucket, so merging
                // all buckets into one map does not mix entries from different entities.
                keys.forEach(p -> {
                    Map<String, String> values = (Map<String, String>) redis.call("hgetAll", p);
                    allValues.putAll(values);
                });
                // Loads up to 10,000,000 records in one query with no filter.
                RecordSet allTagValues = rs.find(new com.lanrilor.snest.engine.rule.Filter(), 10000000, 0, "");
                int asyncCount = 0;
                for (RecordSet tagValue : allTagValues) {
                    String entityId = tagValue.getStr("entity_id");
                    String cid = tagValue.getStr("custom_property_id");
                    String field = String.format("%s_%s", entityId, cid);
                    if (allValues.containsKey(field)) {
                        Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(allValues, field, "{}"), HashMap.class);
                        Long cloudTs = tagValue.getLong("cloud_ts");
                        // A snapshot without cloud_ts counts as 0, so any non-null local cloud_ts
                        // keeps the local record; a local null cloud_ts always takes the snapshot.
                        // With local 1500, a snapshot at 1400 is skipped and one at 1600 is
                        // applied.
                        long redisCloudTs = MapUtils.getLongValue(redisValue, "cloud_ts");
                        if (cloudTs != null && cloudTs >= redisCloudTs) {
                            // 当前值更新是最新的不需要处理
                            continue;
                        }
                        synchronized (tagValue) {
                            // The whole snapshot map is passed to update, so every key it holds
                            // becomes a field write.
                            tagValue.update(redisValue);
                            asyncCount++;
                        }
                    }
                }
                logger.info("本次同步测点实时值数量：{}", asyncCount);
            } catch (Exception ex) {
                logger.error("测点实时值同步任务发生异常：{}", ex.toString());
            }
        }
    }

    /**
     * 取消异步同步测点实时值
     *
     * @param rs
     */
    public void cancelAsyncTagValue(RecordSet rs) {
        // The running loop sees the flag only after its current sleep and round have finished.
        isStop = true;
    }

    /**
     * 写测点实时值
     *
     * @param rs
     * @param propertyMeta
     * @param entity_id
     * @param property_id       属性id
     * @param value             原始值
     * @param ts                生产时间戳
     * @param cloud_ts          入云时间戳
     * @param qs                质量戳
     * @return
     */
    public RecordSet writeValue(RecordSet rs, PropertyMeta propertyMeta, String entity_id, String property_id, Object value, long ts, long cloud_ts, String qs) {
        // Applies the property's transformation to an incoming value, range-checks numeric results
        // and writes ts, cloud_ts, qs and the value, moving the old value and basic_ts into
        // old_value and old_basic_ts. Returns the updated record, or null when the record is
        // missing or the value is out of range; in the out-of-range case nothing is written.
        RecordSet currentTag = getTagValue(rs, entity_id, property_id);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String format = simpleDateFormat.format(new Date(ts));
        RecordSet iiot_log_loki = rs.getMeta().get("iiot_log_loki");

        // A null lookup result is logged and nothing is written.
        if (Objects.isNull(currentTag)) {
            logger.error("设备服务-->TagValue写当前值失败，currentTag不存在，entity_id：{},property_id:{}", entity_id, property_id);
            return null;
        }
        String data_type = propertyMeta.getAttrAsStr("data_type");
        String property_source = propertyMeta.getAttrAsStr("property_source");
        // Only these three data types count as numeric; any other type can only pass through a
        // nonlinear expression.
        boolean isNumber = "Double".equals(data_type) || "Integer".equals(data_type) || "Long".equals(data_type);
        String is_linear_relationship = propertyMeta.getAttrAsStr("is_linear_relationship");
        synchronized (currentTag) {
            if (isNumber) {
                // Properties with property_source "3", the ones storeConstantFirstTime treats as
                // constants, are stored as given with no transformation, though numbers are still
                // range-checked.
                if (!"3".equals(property_source)) {
                    // defaultString turns a null setting into "", which matches no case, so the
                    // value passes unchanged.
                    switch (StringUtils.defaultString(is_linear_relationship)) {
                        case "linear":
                            // multi_power defaults to 1 and offset to 0 when not configured; a
                            // non-numeric setting throws NumberFormatException.
                            double multi_power = Double.parseDouble(propertyMeta.getAttrAsStr("multi_power", "1"));
                            double offset = Double.parseDouble(propertyMeta.getAttrAsStr("offset", "0"));
                            // For example "12.5" with multi_power 2 and offset 0.3 gives 25.3,
                            // which becomes 25 for an Integer property.
                            value = calculationValueForLinear(value, multi_power, offset, data_type);
                            break;
                        case "nonlinear":
                            // 获取配置的计算公式
                            String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                            value = calculation(currentTag, linear_relationship_exp, value, ts, qs, data_type);
                            break;
                    }
                }
                // 取值范围判断
                Double minValue = null;
                Double maxValue = null;
                // A blank or non-numeric bound means that side is unbounded.
                String min_str = propertyMeta.getAttrAsStr("min_value", "");
                String max_str = propertyMeta.getAttrAsStr("max_value", "");
                if (NumberUtils.isCreatable(min_str)) {
                    minValue = NumberUtils.createDouble(min_str);
                }
                if (NumberUtils.isCreatable(max_str)) {
                    maxValue = NumberUtils.createDouble(max_str);
                }
                // A null value, for instance from a non-numeric input to the linear formula, is
                // checked as 0 while the null itself is kept; a non-numeric string throws
                // NumberFormatException.
                double currentValue = Double.parseDouble(Objects.toString(value, "0"));
                // The value is rejected only when it falls outside a configured bound, and both
                // bounds are inclusive: with min 0 and max 100, 120 is rejected and 100 passes;
                // with only max 100 set, -5 passes.
                if ((minValue == null && maxValue != null && currentValue > maxValue) ||
                        (maxValue == null && minValue != null && currentValue < minValue) ||
                        (minValue != null && maxValue != null && (currentValue < minValue || currentValue > maxValue))
                ) {
                    logger.error("接入服务-->{}.{}属性的值{}不在取值范围【{},{}】内", entity_id, property_id, currentValue, minValue, maxValue);
                    KeyLogUtils.error(iiot_log_loki, "设备服务-->" + entity_id + "." + property_id + "属性的值" + currentValue + "不在取值范围【" + minValue + "," + maxValue + "】内");
                    return null;
                }
            } else {
                if ("nonlinear".equals(is_linear_relationship) && !"3".equals(property_source)) {
                    String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                    value = calculation(currentTag, linear_relationship_exp, value, ts, qs, data_type);
                }
            }
            // The current value and basic_ts are read before the update so they can be saved as
            // old_value and old_basic_ts.
            Object oldValue = currentTag.get("value");
            Object oldBasicTs = currentTag.get("basic_ts");
            HashMap<String, Object> updateValues = new HashMap<String, Object>() {{
                put("ts", ts);
                put("cloud_ts", cloud_ts);
                put("qs", qs);
            }};
            // A null result does not clear the stored value; the record keeps it and old_value is
            // set to the same value.
            if (value != null) {
                updateValues.put("value", value);
            }
            if (oldValue != null) {
                updateValues.put("old_value", oldValue);
            }
            if (oldBasicTs != null) {
                updateValues.put("old_basic_ts", oldBasicTs);
            }
            currentTag.update(updateValues);
            return currentTag;
        }
    }

    /**
     * 根据非线性计算公式计算公式更新最新值
     *
     * @param rs
     * @param propertyMeta
     * @param entity_id
     * @param property_id       属性id
     * @param ts                生产时间戳
     * @param cloud_ts          入云时间戳
     * @param qs                质量戳
     */
    public RecordSet calcuAndWriteForNonlinear(RecordSet rs, PropertyMeta propertyMeta, String entity_id, String property_id, long ts, long cloud_ts, String qs) {
        // Recomputes a nonlinear property from stored records alone, with no incoming value, then
        // applies the same range check and write as writeValue. Returns null when the record is
        // missing or empty, or when the result is out of range.
        RecordSet currentTag = getTagValue(rs, entity_id, property_id);
        if (currentTag != null && currentTag.any()) {
            String data_type = propertyMeta.getAttrAsStr("data_type");
            String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
            // The expression is evaluated before the lock is taken.
            Object value = calculation(currentTag, linear_relationship_exp, data_type);
            boolean isNumber = "Double".equals(data_type) || "Integer".equals(data_type) || "Long".equals(data_type);
            synchronized (currentTag) {
                if (isNumber) {
                    // 取值范围判断
                    Double minValue = null;
                    Double maxValue = null;
                    String min_str = propertyMeta.getAttrAsStr("min_value", "");
                    String max_str = propertyMeta.getAttrAsStr("max_value", "");
                    if (NumberUtils.isCreatable(min_str)) {
                        minValue = NumberUtils.createDouble(min_str);
                    }
                    if (NumberUtils.isCreatable(max_str)) {
                        maxValue = NumberUtils.createDouble(max_str);
                    }
                    // A null or empty-string result is checked as 0, while the result itself is
                    // still what gets written.
                    double currentValue = 0D;
                    if (value != null && !"".equals(value)) {
                        currentValue = Double.parseDouble(Objects.toString(value, "0"));
                    }
                    if ((minValue == null && maxValue != null && currentValue > maxValue) ||
                            (maxValue == null && minValue != null && currentValue < minValue) ||
                            (minValue != null && maxValue != null && (currentValue < minValue || currentValue > maxValue))
                    ) {
                        // Out-of-range results here are logged at info level with the record name
                        // and are not sent to iiot_log_loki.
                        logger.info("接入服务，" + currentTag.get("name") + "属性的值{}不在取值范围【{},{}】内", currentValue, minValue, maxValue);
                        return null;
                    }
                }
                Object oldValue = currentTag.get("value");
                Object oldBasicTs = currentTag.get("basic_ts");
                HashMap<String, Object> updateValues = new HashMap<String, Object>() {{
                    put("ts", ts);
                    put("cloud_ts", cloud_ts);
                    put("qs", qs);
                }};
                // As in writeValue, a null result leaves the stored value in place.
                if (value != null) {
                    updateValues.put("value", value);
                }
                if (oldValue != null) {
                    updateValues.put("old_value", oldValue);
                }
                if (oldBasicTs != null) {
                    updateValues.put("old_basic_ts", oldBasicTs);
                }
                currentTag.update(updateValues);
                return currentTag;
            }
        }
        return null;
    }

    /**
     * 更新上报时间
     *
     * @param rs
     * @param modelMeta
     * @param entity_id
     * @param cloud_ts
     */
    public RecordSet writeReportTime(RecordSet rs, ModelMeta modelMeta, String entity_id, long cloud_ts, Map<String, Map<String, Object>> pMap) {

        // Updates the sie_last_report_time record and its Redis copy with cloud_ts. When that
        // record held no value before, this counts as the first report: sie_first_report_time is
        // set, constant properties are stored, and defaults are added to pMap. Returns the
        // last-report record, or null when it does not exist, in which case nothing is written.
        RecordSet redis = rs.getMeta().get("redis_utils");

        RecordSet time = getTagValue(rs, entity_id, "sie_last_report_time");
        if (null != time && time.any()) {
            // An absent value reads as "", so a record that was never set counts as a first
            // report.
            String old_value = time.getStr("value", "");
            // The previous ts, not basic_ts, is saved as old_basic_ts, with 0 when it is absent.
            Object old_basic_ts = time.get("ts", 0);
            time.update(new HashMap<String, Object>() {{
                put("old_value", old_value);
                put("value", cloud_ts);
                put("ts", cloud_ts);
                put("old_basic_ts", old_basic_ts);
                put("cloud_ts", cloud_ts);
                put("qs", "good");
            }});
            // 更新缓存
            redis.call("putToHashQueue", entity_id, "sie_last_report_time", new HashMap<String, Object>() {{
                put("old_value", old_value);
                put("value", cloud_ts);
                put("ts", cloud_ts);
                put("old_basic_ts", old_basic_ts);
                put("cloud_ts", cloud_ts);
                put("qs", "good");
            }});
            // 第一次上报数据，需要更新“首次上报时间”，同时补上其他常量值
            if (StringUtils.isBlank(old_value)) {
                RecordSet time2 = getTagValue(rs, entity_id, "sie_first_report_time");
                // The record update carries no old_basic_ts, while the Redis entry below sends 0
                // for it.
                time2.update(new HashMap<String, Object>() {{
                    put("old_value", old_value);
                    put("value", cloud_ts);
                    put("ts", cloud_ts);
                    put("cloud_ts", cloud_ts);
                    put("qs", "good");
                }});
                // 更新缓存
                redis.call("putToHashQueue", entity_id, "sie_first_report_time", new HashMap<String, Object>() {{
                    put("old_value", old_value);
                    put("value", cloud_ts);
                    put("ts", cloud_ts);
                    put("old_basic_ts", 0L);
                    put("cloud_ts", cloud_ts);
                    put("qs", "good");
                }});
                // 补存常量值
                storeConstantFirstTime(rs, modelMeta, entity_id, cloud_ts);
                // 补存“首次上报数据”时，还没有赋值的属性。
                storeInitTagValue(rs, modelMeta, entity_id, cloud_ts, pMap);
            }
            return time;
        }
        return null;
    }

    /**
     * 根据线性公式计算实时值
     *
     * @param currentValue
     * @param multi_power
     * @param offset
     * @param data_type
     * @return
     */
    private Object calculationValueForLinear(Object currentValue, double multi_power, double offset, String data_type) {
        // Returns null for a null input or a string NumberUtils cannot parse, which the caller's
        // range check then treats as 0.
        if (currentValue == null) {
            return null;
        }

        String valueStr = currentValue.toString();

        if (!NumberUtils.isCreatable(valueStr)){
            return null;
        }

        BigDecimal valueDecimal = new BigDecimal(valueStr);
        // Building BigDecimals from decimal strings keeps factors like 0.1 exact;
        // Double.toString(2.0) gives "2.0".
        BigDecimal multiPowerDecimal = new BigDecimal(Double.toString(multi_power));
        BigDecimal offsetDecimal = new BigDecimal(Double.toString(offset));

        BigDecimal result = valueDecimal.multiply(multiPowerDecimal).add(offsetDecimal);

        if ("Integer".equals(data_type)) {
            // intValue and longValue drop the fraction toward zero, so -3.7 gives -3.
            return result.intValue();
        } else if ("Long".equals(data_type)) {
            return result.longValue();
        } else {
            return result.doubleValue();
        }
    }

    /**
     * 计算非线性计算公式
     *
     * @param exp
     * @param ts
     * @param qs
     * @return
     */
    private Object calculation(RecordSet tagValue, String exp, Object currentValue, long ts, String qs, String dataType) {
        // Splits the expression on '$'. Each part starting with "model" or "this" is a reference,
        // which is replaced by the next Groovy variable name and bound to a value. Example:
        // "$this.temp.value$ * 2" splits into "", "this.temp.value" and " * 2"; the reference
        // yields property "temp" and type "value" and is rewritten to the first varKey, bound to
        // currentValue when temp is the property being written. The rewritten text is run through
        // GroovyUtils and the result converted to dataType.
        Object result = null;
        if (StringUtils.isBlank(exp)) {
            return result;
        }
        String[] params = exp.split("\\$");
        if (ArrayUtils.isEmpty(params)) {
            result = exp;
        } else {
            String current_property_id = tagValue.getStr("custom_property_id");
            String entity_id = tagValue.getStr("entity_id");
            int varIndex = 0;
            Map<String, Object> variables = new HashMap<>();
            for (String param : params) {
                // Parts between references, such as operators, are skipped; a literal part that
                // happens to start with "model" or "this" is parsed as a reference.
                if (param.startsWith("model") || param.startsWith("this")) {
                    String replace = "$" + param + "$";
                    int index = param.indexOf(".");
                    // A "this.pid.type" reference needs the first dot, a "model.x.pid.type" one
                    // the second: for "model.m1.temp.value" the index moves from 5 to 8, leaving
                    // "temp.value".
                    if (param.startsWith("model")) {
                        index = param.indexOf(".", index + 1);
                    }
                    String ruleStartWithPid = param.substring(index + 1);
                    // A reference must have a dot after the property id; without one substring(0,
                    // -1) throws StringIndexOutOfBoundsException.
                    String customId = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));
                    customId = PropertyUtil.getCustomPropertyId(tagValue, entity_id, customId);
                    String valueType = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") + 1);
                    // For the property being written, value, ts and qs come from the incoming
                    // arguments, while prevalue and prets come from the record before this write.
                    if (current_property_id.equals(customId)) {
                        // 上报的测点是当前属性值
                        Object value = null;
                        switch (valueType) {
                            case "value":
                                value = currentValue;
                                break;
                            case "ts":
                                value = ts;
                                break;
                            case "qs":
                                value = qs;
                                break;
                            case "prevalue":
                                value = tagValue.get("value");
                                break;
                            case "prets":
                                value = tagValue.get("ts");
                                break;
                            // An unknown type leaves the value null but still uses up a variable
                            // slot.
                            default:
                                logger.debug("当前规则:{}", exp);
                        }
                        exp = getBoolean(replace, exp, variables, varIndex, value);
                        varIndex++;
                    } else {
                        RecordSet tag = getTagValue(tagValue, entity_id, customId);
                        if (tag == null || !tag.any()) {
                            // When the referenced record is missing, its $...$ text stays in the
                            // expression unreplaced and no variable slot is used.
                            continue;
                        }
                        Object value = null;
                        switch (valueType) {
                            case "value":
                                value = tag.get("value");
                                break;
                            case "ts":
                                value = tag.get("ts");
                                break;
                            case "qs":
                                value = tag.get("qs");
                                break;
                            case "prevalue":
                                // For other properties, prevalue and prets read old_value and
                                // old_basic_ts.
                                value = tag.get("old_value");
                                break;
                            case "prets":
                                value = tag.get("old_basic_ts");
                                break;
                            default:
                                logger.debug("当前规则:{}", exp);
                        }
                        exp = getBoolean(replace, exp, variables, varIndex, value);
                        varIndex++;
                    }
                }
            }
            result = GroovyUtils.execute(tagValue, exp, variables);
        }
        result = TagValueUtil.changeNumberValue(result, dataType);
        return result;
    }

    /**
     * Binds value under the varIndex-th key of GroovyUtils.varKeys and returns the expression with
     * every occurrence of replace swapped for that key. An index past the end of the list throws
     * UserException, which caps the number of references per expression.
     */
    private String getBoolean(String replace, String expression, Map<String, Object> variables, int varIndex, Object value) {
        if (varIndex >= GroovyUtils.varKeys.size()) {
            throw new UserException(String.format("参数个数最多不能超过%s个", GroovyUtils.varKeys.size()));
        }
        String varKey = GroovyUtils.varKeys.get(varIndex);
        variables.put(varKey, value);
        return expression.replace(replace, varKey);
    }

    /**
     * 计算非线性计算公式
     *
     * @param exp
     * @return
     */
    private Object calculation(RecordSet tagValue, String exp, String dataType) {
        // Same reference parsing as the five-argument version, but every value is read from stored
        // records, with the type mapped to a field name by GroovyTagNameEnums.getTagAttrName. A
        // missing record still binds a null variable and replaces its reference.
        Object result = null;
        if (StringUtils.isBlank(exp)) {
            return null;
        }
        String[] params = exp.split("\\$");
        if (ArrayUtils.isEmpty(params)) {
            result = exp;
        } else {
            String entityId = tagValue.getStr("entity_id");
            int varIndex = 0;
            Map<String, Object> variables = new HashMap<>();
            for (String param : params) {
                if (param.startsWith("model") || param.startsWith("this")) {
                    String replace = "$" + param + "$";
                    int index = param.indexOf(".");
                    if (param.startsWith("model")) {
                        index = param.indexOf(".", index + 1);
                    }
                    String ruleStartWithPid = param.substring(index + 1);
                    String property_id = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));
                    property_id = PropertyUtil.getCustomPropertyId(tagValue, entityId, property_id);
                    String valueType = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") + 1);
                    Object value = null;
                    RecordSet tag = getTagValue(tagValue, entityId, property_id);
                    if (tag != null && tag.any()) {
                        String nameByTag = GroovyTagNameEnums.getTagAttrName(valueType);
                        value = tag.get(nameByTag);
                    }
                    exp = getBoolean(replace, exp, variables, varIndex, value);
                    varIndex++;
                }
            }
            result = GroovyUtils.execute(tagValue, exp, variables);
        }
        result = TagValueUtil.changeNumberValue(result, dataType);
        return result;
    }

    /**
     * 存储常量的第一条数据
     *
     * @param rs
     * @param modelMeta
     * @param entity_id
     * @param cloud_ts
     */
    private void storeConstantFirstTime(RecordSet rs, ModelMeta modelMeta, String entity_id, long cloud_ts) {
        // Writes one time-series entry for each property with property_source "3", using cloud_ts
        // for every timestamp argument, quality "good", and the property's default value.
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (CollectionUtils.isEmpty(propertyMetas)) {
            return;
        }
        // No constant properties means nothing is stored.
        List<PropertyMeta> constantsPropertyMetas = propertyMetas.stream().filter(p -> "3".equals(p.getAttr("property_source"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(constantsPropertyMetas)) {
            return;
        }
        RecordSet store = rs.getMeta().get("time_series_store");
        for (PropertyMeta constantsPropertyMeta : constantsPropertyMetas) {
            String propertyId = constantsPropertyMeta.getAttrAsStr("custom_property_id");
            Object value = constantsPropertyMeta.getDefaultValue();
            store.call("storeTagValue", cloud_ts, cloud_ts, entity_id, propertyId, cloud_ts, "good", value);
        }
    }

    /**
     * 保存首次数据
     *
     * @param rs
     * @param modelMeta
     * @param entityId
     * @param ts
     * @param pMap
     */
    private void storeInitTagValue(RecordSet rs, ModelMeta modelMeta, String entityId, long ts, Map<String, Map<String, Object>> pMap) {
        // Fills pMap in place, so the caller sees the changes. Each property with property_source
        // "1" and a non-blank default, other than sie_online, gets its converted default added to
        // every inner map, unless some inner map already carries it. pMap must not be null.
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (CollectionUtils.isEmpty(propertyMetas)) {
            return;
        }
        List<PropertyMeta> constantsPropertyMetas = propertyMetas.stream().filter(p -> "1".equals(p.getAttr("property_source"))
                && StringUtils.isNotBlank(p.getAttrAsStr("default_value"))
                && !"sie_online".equals(p.getAttrAsStr("custom_property_id"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(constantsPropertyMetas)) {
            return;
        }
        for (PropertyMeta propertyMeta : constantsPropertyMetas) {
            String customPropertyId = propertyMeta.getAttrAsStr("custom_property_id");
            Boolean hasProperty = false;
            // One inner map holding the property is enough to skip it for all of them.
            for (Map.Entry<String, Map<String, Object>> tss : pMap.entrySet()) {
                Map<String, Object> propertyMap = tss.getValue();
                if (propertyMap.containsKey(customPropertyId)) {
                    hasProperty = true;
                }
            }
            if (hasProperty) {
                continue;
            }
            Object defaultValue = propertyMeta.getAttr("default_value");
            String data_type = propertyMeta.getAttrAsStr("data_type");
            defaultValue = TagValueUtil.changeNumberValue(defaultValue, data_type);
            // For example, with two entries in pMap and an Integer property p whose default is
            // "5", both inner maps gain p with the value changeNumberValue returns.
            for (String key : pMap.keySet()) {
                Map<String, Object> propertyData = pMap.get(key);
                propertyData.put(customPropertyId, defaultValue);
            }
        }
    }

    // ************************************** groovy测试接口 **************************************
    @SDK.MethodService(name = "testGroovy", description = "测试groovy触发", auth = "testGroovy")
    public Object testGroovy(RecordSet rs, String entityId, String expression, String dataType) {
        // A missing dataType defaults to "String".
        if (StringUtils.isBlank(dataType)) {
            dataType = "String";
        }
        // The entity's first record serves as the context against which the expression's
        // references are resolved.
        RecordSet tagValue = rs.find(Filter.equal("entity_id", entityId), 1, 0, null);
        return calculation(tagValue, expression, dataType);
    }

    @SDK.MethodService(name = "testGroovy2", description = "测试groovy触发", auth = "testGroovy2")
    public Object testGroovy2(RecordSet rs, String expression) {
        // No variables are bound, so the expression runs as given.
        Map<String, Object> variables = new HashMap<>();
        return GroovyUtils.execute(rs, expression, variables);
    }

    /**
     * 检查测点值的有效性（同iiot_thing_data_report_queue的checkValue）
     */
    public static Tuple4<Boolean, Object, PropertyMeta, String> checkValue(ModelMeta modelMeta, Object value, String entityId, String propertyId) {
        // Uses the shared RS_TAG record set from ThingConstant as context, so callers need no
        // RecordSet; the Tuple4 returned by iiot_thing_data_report_queue's checkValue is passed
        // back unchanged.
        RecordSet tag = ThingConstant.Rs.RS_TAG;
        return (Tuple4<Boolean, Object, PropertyMeta, String>) tag.getMeta().get("iiot_thing_data_report_queue").call("checkValue", tag, modelMeta, value, entityId, propertyId);
    }
}
