/*
 * Loads thing entity records, then fills two caches with each entity's connection info and
 * rebuilds its in-memory tag values. Entities are chosen by enable flag, by a single id, or in
 * distributed deployment by the id list the ApiProxy sidecar returns. Connection info goes to the
 * Redis hash "iiot:data:entity_info", but only for entities not already there. It also goes to
 * RS_ENTITY_INFO for every loaded entity. Tag values are then built by merging each entity's model
 * properties with the tag-value hashes read from Redis and passing them to RS_TAG "initTagValue".
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_ENTITY_INFO;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_LOG;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_REDIS;
import static com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs.RS_TAG;
import static com.lanrilor.snest.engine.rule.Filter.equal;
import static com.lanrilor.snest.engine.rule.Filter.in;

/**
 * Registered under the same model name as its parent, so this startup loader runs against the
 * iiot_thing_entity data.
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityForRegister extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingEntityForRegister.class);

    /**
     * Full load: only enabled entities (is_enable "1"), with no single-entity restriction, so
     * distributed deployments fall through to the sidecar id list.
     */
    @SuppressWarnings("Duplicates")
    public void initTagValues(RecordSet rs) {
        initTagValuesByFilter(rs,"1",null);
    }

    /**
     * A blank isEnable drops the enable filter. A non-blank entityId limits everything to that one
     * entity, including the Redis tag key read later, and skips the distributed lookup.
     */
    public void initTagValuesByFilter(RecordSet rs, String isEnable,String entityId) {
        Filter filter = new Filter();
        if (StringUtils.isNotBlank(isEnable)){
            filter.and(equal("is_enable",isEnable));
        }
        List<String> distributedEntityIds = null;
        if(StringUtils.isNotBlank(entityId)){
            filter.and(equal("id",entityId));
        }else if(ThingConstant.DEPLOYMENT.toLowerCase().contains("distributed")){
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            // Asks the sidecar which entity ids belong to this service instance; only those ids
            // are loaded here.
            distributedEntityIds = sideCar.call("searchResourceByService", ThingConstant.CURRENT_SERVICE_NAME);
            logger.info("建模服务-->当前为分布式部署，需要加载的设备实体ID列表：{}",distributedEntityIds);
            // An empty id list means this instance owns no entities, so it returns before
            // searching. Without this return the filter would carry no id restriction and load
            // every entity.
            if(CollectionUtils.isEmpty(distributedEntityIds)){
                return;
            }
            filter.and(in("id",distributedEntityIds));
        }
        //获取设备实体数据
        rs.getMeta().addArgument("useDisplayForModel",false);
        // The 100000000 limit makes the search return effectively all matching rows in one call.
        // Rows are later read by "id" as well as the listed fields.
        List<Map<String, Object>> entities = rs.search(filter, Arrays.asList("name","model_id","create_date","networkmode","conn_account"
                ,"conn_password","gateway","entity_type","keep_original_message","first_original_message_time","mark","online_version","data_format"
                ,"cert_file_key","old_cert_file_key","auth_type","old_cert_file_remain_type"), 100000000, null, null);
        logger.info("建模服务-->加载设备实体数量：{}", CollectionUtils.isEmpty(entities) ? 0 : entities.size());
        KeyLogUtils.info(RS_LOG, "建模服务-->加载设备实体数量："+(CollectionUtils.isEmpty(entities) ? 0 : entities.size()));
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }

        // Ids already present in the Redis entity hash. A null reply is treated as an empty set,
        // so every loaded entity is then written.
        Set<String> allEntityIds = RS_REDIS.call("hkeys", "iiot:data:entity_info");
        if (null == allEntityIds) {
            allEntityIds = new HashSet<>();
        }
        // Copy needed because allEntityIds is reassigned above and a lambda may only capture an
        // effectively final variable.
        final Set<String> finalAllEntityIds = allEntityIds;
        // Entries already in Redis are not rewritten, so changed fields of a cached entity are not
        // refreshed by this step.
        List<Map<String, Object>> notCacheEntities = entities.stream().filter(p -> !finalAllEntityIds.contains(MapUtils.getString(p, "id"))).collect(Collectors.toList());
        ConcurrentHashMap<String,String> entityInfoMap = new ConcurrentHashMap<>();
        notCacheEntities.forEach(notCacheEntity -> {
            HashMap<String, Object> values = new HashMap<String, Object>() {{
                put("model_id", MapUtils.getString(notCacheEntity, "model_id"));
                put("gateway", MapUtils.getString(notCacheEntity, "gateway"));
                put("keep_original_message",notCacheEntity.get("keep_original_message"));
                put("first_original_message_time", notCacheEntity.get("first_original_message_time"));
                put("online_version", notCacheEntity.get("online_version"));
                put("data_format", notCacheEntity.get("data_format"));
            }};

            // Only direct-connect entities get account, password and certificate fields. The
            // gateway value is stored for every entity in this Redis entry.
            if ("directConn".equals(MapUtils.getString(notCacheEntity, "networkmode"))) {
                values.put("account", MapUtils.getString(notCacheEntity, "conn_account"));
                values.put("password", MapUtils.getString(notCacheEntity, "conn_password"));
                values.put("cert_file_key", MapUtils.getString(notCacheEntity, "cert_file_key"));
                values.put("old_cert_file_key", MapUtils.getString(notCacheEntity, "old_cert_file_key"));
                values.put("auth_type", MapUtils.getString(notCacheEntity, "auth_type"));
                values.put("old_cert_file_remain_type", MapUtils.getString(notCacheEntity, "old_cert_file_remain_type"));
            }
            entityInfoMap.put(MapUtils.getString(notCacheEntity, "id"),
                    JSONHelper.toJSONString(values));
        });

        // hmset is skipped when every entity was already cached.
        if (MapUtils.isNotEmpty(entityInfoMap)) {
            RS_REDIS.call("hmset", "iiot:data:entity_info", entityInfoMap);
        }
        logger.info("建模服务-->redis缓存设备信息数量：{}", entityInfoMap.size());

        //开始循环内存缓存
        entities.forEach(p -> {

            String entity_id = MapUtils.getString(p, "id");
            String model_id = MapUtils.getString(p, "model_id");

            Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
                put("id", entity_id);
                put("model_id", model_id);
                put("mark", p.get("mark"));
                put("keep_original_message", p.get("keep_original_message"));
                put("first_original_message_time", p.get("first_original_message_time"));
                put("online_version", p.get("online_version"));
                put("data_format", p.get("data_format"));
            }};

            // In memory the fields are exclusive: direct-connect entities get credentials and
            // certificate fields, all others get only gateway.
            if ("directConn".equals(MapUtils.getString(p, "networkmode"))) {
                String account = MapUtils.getString(p, "conn_account");
                String password = MapUtils.getString(p, "conn_password");
                entityInfoValues.put("account", account);
                entityInfoValues.put("password", password);
                entityInfoValues.put("cert_file_key", MapUtils.getString(p, "cert_file_key"));
                entityInfoValues.put("old_cert_file_key", MapUtils.getString(p, "old_cert_file_key"));
                entityInfoValues.put("auth_type", MapUtils.getString(p, "auth_type"));
                entityInfoValues.put("old_cert_file_remain_type", MapUtils.getString(p, "old_cert_file_remain_type"));
            } else {
                String gateway = MapUtils.getString(p, "gateway");
                entityInfoValues.put("gateway", gateway);
            }

            RS_ENTITY_INFO.create(entityInfoValues);
        });
        logger.info("建模服务-->内存缓存设备信息数量：{}", entities.size());

        //开始获取redis缓存
        logger.info("建模服务-->开始获取redis测点缓存");
        ConcurrentHashMap<String, String> allValues = new ConcurrentHashMap<>();
        Set<String> keys = new HashSet<>();
        // A single-entity call reads just that entity's tag-value key. Otherwise all keys matching
        // "iiot:data:tag_value*" are scanned.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(entityId)) {
            String key = ThingConstant.getTagValueKey(entityId);
            keys.add(key);
        }else{
            keys = RS_REDIS.call("scan", "iiot:data:tag_value*");
        }
        // A null scan result leaves allValues empty, so every tag starts from its model defaults.
        if(keys != null){
            keys.forEach(p -> {
                Map<String, String> values = RS_REDIS.call("hgetAll", p);
                // All hashes are merged into one field map. A field present under two keys keeps
                // the value from whichever key is read last.
                allValues.putAll(values);
            });
        }
        logger.info("建模服务-->完成获取redis测点缓存，数量：{}", allValues.size());
        logger.info("建模服务-->开始初始化测点内存");
        AtomicInteger i = new AtomicInteger(0);
        AtomicInteger j = new AtomicInteger(0);
        entities.forEach(entity -> {
            String entity_id = MapUtils.getString(entity, "id");
            String entity_name = MapUtils.getString(entity, "name");
            String model_id = MapUtils.getString(entity, "model_id");

            // Entities with no model id, or whose model cannot be resolved below, are logged and
            // skipped without stopping the loop.
            if (org.apache.commons.lang3.StringUtils.isBlank(model_id)) {
                logger.error("建模服务-->实体（{}）的模型ID为空", entity_id);
                KeyLogUtils.error(RS_LOG, "建模服务-->实体（" + entity_id + "）的模型ID为空");
                return;
            }
            ModelMeta model_meta = ModelUtil.getModelById(rs, model_id);
            if (null == model_meta) {
                logger.error("建模服务-->找不到模型【{}】", model_id);
                KeyLogUtils.error(RS_LOG, "建模服务-->找不到模型" + model_id);
                return;
            }

            Collection<PropertyMeta> model_properties = model_meta.getProperties();
            List<Map<String, Object>> model_propertyMaps = Collections.synchronizedList(new ArrayList<>());

            ConcurrentHashMap<String, Map<String, Object>> redisValues = new ConcurrentHashMap<>();
            // Collects each property's attribute map and, where Redis holds a value for this
            // entity and property, its parsed JSON keyed by custom_property_id.
            model_properties.forEach(model_property -> {
                Map<String, Object> model_propertyMap = model_property.getAttrs();
                String custom_property_id = MapUtils.getString(model_propertyMap, "custom_property_id");

                /*来源为3的属性以constant作为默认值*/
                if ("3".equals(model_propertyMap.get("property_source"))) {
                    // The constant attribute is written into the attribute map itself, so RS_TAG
                    // receives it as default_value.
                    model_propertyMap.put("default_value", model_property.getAttr("constant"));
                }

                model_propertyMaps.add(model_propertyMap);

                // The field name combines entity id and custom_property_id in the same form used
                // inside the Redis tag-value hashes, so lookups match across keys.
                String field = ThingConstant.getTagValueField(entity_id, custom_property_id);
                if (allValues.containsKey(field)) {
                    // A missing string defaults to "{}", giving an empty map rather than null.
                    Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(allValues, field, "{}"), HashMap.class);
                    redisValues.put(custom_property_id, redisValue);
                }
            });
            // Hands the entity's full property list and any cached values to RS_TAG, which builds
            // the in-memory tag values from them.
            RS_TAG.call("initTagValue", entity_id, entity_name, model_propertyMaps, redisValues);
            // i counts tags (properties) and j counts entities. Progress is logged each time j
            // reaches a multiple of 10000, e.g. after entity 10000 and 20000, with the tag total
            // so far.
            i.addAndGet(model_propertyMaps.size());
            j.getAndIncrement();
            if(j.get() % 10000 == 0){
                logger.info("建模服务-->已初始化测点数量：{}", i.get());

            }
        });
        // The final tag count covers only entities that had a resolvable model.
        logger.info("建模服务-->初始化测点内存完成，测点数量：{}", i.get());
        KeyLogUtils.info(RS_LOG, "建模服务-->初始化测点内存完成，测点数量："+i.get());
    }

}
