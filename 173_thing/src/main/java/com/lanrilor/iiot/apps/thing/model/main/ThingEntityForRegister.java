/*
 * Loads device entities and their cached real-time tag values into the engine's memory structures,
 * and registers entities that have extended properties as in-memory model metadata.
 * initTagValuesByFilter and lazyInitByGatewayIds follow the same path: search entity rows, add
 * rows missing from the Redis hash "iiot:data:entity_info", upsert each row into RS_ENTITY_INFO,
 * merge the Redis tag-value hashes into one map, then call RS_TAG "initTagValue" per entity for
 * its model properties and then its entity-level properties. registerMetaModelToEngine builds an
 * abstract Memory ModelMeta per entity, assigns missing property serial numbers, adds the property
 * metas through registerBaseMetaBatch and fills the CacheManager caches. removeMetaModelFromEngine
 * drops those registrations and serial-number entries again.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.iiot.apps.thing.common.exception.ThingException;
import com.lanrilor.snest.engine.container.EngineContainer;
import com.lanrilor.snest.engine.container.builders.MetaModelBuilderFactory;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.Bool;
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
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 建模服务->模型模块->设备实体注册扩展
 */
@SDK.Model(name = "iiot_thing_entity", parent = "iiot_thing_entity")
public class ThingEntityForRegister extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityForRegister.class);

    /**
     * 初始化实时值内存（Rs.RS_TAG 接口）
     */
    public void initTagValues(RecordSet rs) {

        // Passes isEnable "1" and no entity id, so only enabled entities are loaded and, in a
        // distributed deployment, the replica or service narrowing in initTagValuesByFilter
        // applies.
        initTagValuesByFilter(rs, "1", null);
    }

    /**
     * 当前部署模式为分布式部署时，在分布式副本名称中查找设备实体ID列表
     */
    private Set<String> searchDistributedEntityIdsFromReplica(RecordSet rs) {

        // Each matching key has the form iiot:entity_connect:<entityId>; the last colon-separated
        // segment is taken as the entity id below.
        String keys = "iiot:entity_connect:*";
        // Returns null rather than an empty set when nothing matches; the caller tests with
        // isNotEmpty, so null and an empty result both send it to the service-name lookup.
        Set<String> entityKeys = (Set<String>) ThingConstant.Rs.RS_REDIS.call("scan", keys);
        if (CollectionUtils.isEmpty(entityKeys)) {
            logger.info("建模服务-->searchDistributedEntityIdsFromReplica当前为分布式部署，但未找到任何实体信息");
            return null;
        }
        Set<String> distributedEntityIds = new HashSet<>();
        for (String entityKey : entityKeys) {
            // Each connection hash is read separately; keys whose hash comes back empty are
            // skipped.
            Map<String, String> values = (Map<String, String>) ThingConstant.Rs.RS_REDIS.call("hgetAll", entityKey);
            if (MapUtils.isNotEmpty(values)) {
                String replicaName = values.get("replicaName");
                // Only entries whose replicaName equals this process's CURRENT_REPLICA_NAME are
                // kept; a blank replicaName never matches.
                if (StringUtils.isNotEmpty(replicaName) && ThingConstant.CURRENT_REPLICA_NAME.equals(replicaName)) {
                    // The -1 limit keeps trailing empty segments, e.g. "iiot:entity_connect:E1"
                    // gives ["iiot","entity_connect","E1"] and id "E1", while a key ending in ':'
                    // would yield an empty id.
                    String[] parts = entityKey.split(":", -1);
                    String entityId = parts[parts.length - 1];
                    distributedEntityIds.add(entityId);
                }
            }
        }
        // Can be an empty set when keys exist but none belong to this replica; the caller treats
        // that the same as null.
        return distributedEntityIds;
    }

    /**
     * 初始化实时值内存（Rs.RS_TAG 接口）
     */
    public void initTagValuesByFilter(RecordSet rs, String isEnable, String entityId) {

        // Conditions are added step by step; with a blank isEnable both enabled and disabled
        // entities match.
        Filter filter = new Filter();
        if (StringUtils.isNotBlank(isEnable)) {
            filter.and(Filter.equal("is_enable", isEnable));
        }
        List<String> distributedEntityIds = null;
        // An explicit entity id takes priority, so the distributed narrowing is skipped and only
        // that one entity is loaded.
        if (StringUtils.isNotBlank(entityId)) {
            filter.and(Filter.equal("id", entityId));
        } else if (ThingConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            //先通过副本名，在redis中读取设备实体连接信息，若存在，以redis数据为准
            Set<String> entityIdsFromReplica = searchDistributedEntityIdsFromReplica(rs);
            // Ids claimed by this replica in Redis win; only when there are none is the
            // service-wide resource list from ApiProxy used.
            if (CollectionUtils.isNotEmpty(entityIdsFromReplica)) {
                logger.info("建模服务-->当前为分布式部署，通过副本名[{}]加载设备实体ID列表", ThingConstant.CURRENT_REPLICA_NAME);
                distributedEntityIds = new ArrayList<>(entityIdsFromReplica);
                logger.info("建模服务-->当前为分布式部署，通过副本名[{}]加载的设备实体ID列表：{}",
                        ThingConstant.CURRENT_REPLICA_NAME, String.join(",", entityIdsFromReplica));
            } else {
                logger.info("建模服务-->当前为分布式部署，通过服务名[{}]加载设备实体ID列表", ThingConstant.CURRENT_SERVICE_NAME);
                // The ApiProxy record set's searchResourceByService supplies the entity ids of
                // this service; an empty list ends the method before any cache is written.
                RecordSet sideCar = rs.getMeta().get("ApiProxy");
                distributedEntityIds = (List<String>) sideCar.call("searchResourceByService", ThingConstant.CURRENT_SERVICE_NAME);
                if (CollectionUtils.isEmpty(distributedEntityIds)) {
                    return;
                }
                logger.info("建模服务-->当前为分布式部署，通过服务名[{}]加载的设备实体ID列表：{}",
                        ThingConstant.CURRENT_SERVICE_NAME, String.join(",", distributedEntityIds));
            }
            // Restricts the search to the collected ids; outside distributed mode with no entity
            // id, no id condition is added.
            filter.and(Filter.in("id", distributedEntityIds));
        }

        // Makes model_id come back as the raw id rather than its display value, which the metadata
        // lookups below need.
        rs.getMeta().addArgument("useDisplayForModel", false);  //取modelid
        // The field list is read back per row below, together with "id", which every later step
        // uses as the key; 100000000 is the row limit.
        List<Map<String, Object>> entities = rs.search(filter
                , Arrays.asList("name", "model_id",
                        "create_date", "networkmode", "conn_account", "conn_password", "gateway",
                        "entity_type", "keep_original_message",
                        "first_original_message_time",
                        "mark", "online_version", "data_format", "cert_file_key", "old_cert_file_key", "auth_type", "old_cert_file_remain_type")
                , 100000000, null, null);

        // The loaded count goes both to the local logger and to the RS_LOG key log.
        logger.info("建模服务-->加载设备实体数量：{}", CollectionUtils.isEmpty(entities) ? 0 : entities.size());
        KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->加载设备实体数量：" + (CollectionUtils.isEmpty(entities) ? 0 : entities.size()));

        // With no entities nothing is written to Redis, RS_ENTITY_INFO or RS_TAG.
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        //redis缓存尚未缓存的设备信息
        Set<String> allEntityIds = (Set<String>) ThingConstant.Rs.RS_REDIS.call("hkeys", "iiot:data:entity_info");
        // hkeys may yield null; an empty set then makes every loaded entity count as not yet
        // cached.
        if (allEntityIds == null) {
            allEntityIds = new HashSet<>();
        }
        // Effectively final copy so the stream lambda below can capture it.
        Set<String> finalAllEntityIds = allEntityIds;
        // Only entities whose id is not already a field of the hash are written, so existing Redis
        // entries are not rewritten by this pass even if the row changed.
        List<Map<String, Object>> notCacheEntities = entities.stream()
                .filter(p -> !finalAllEntityIds.contains(MapUtils.getString(p, "id")))
                .collect(Collectors.toList());

        // Maps entity id to the JSON of its Redis record, so all new entries go out in a single
        // hmset.
        ConcurrentHashMap<String, String> entityInfoMap = new ConcurrentHashMap<>();
        notCacheEntities.forEach(notCacheEntity -> {
            // The Redis record always carries model_id and gateway plus the message, version and
            // format attributes, whatever the network mode.
            HashMap<String, Object> values = new HashMap<String, Object>() {{
                put("model_id", MapUtils.getString(notCacheEntity, "model_id"));
                put("gateway", MapUtils.getString(notCacheEntity, "gateway"));
                put("keep_original_message", notCacheEntity.get("keep_original_message"));
                put("first_original_message_time", notCacheEntity.get("first_original_message_time"));
                put("online_version", notCacheEntity.get("online_version"));
                put("data_format", notCacheEntity.get("data_format"));
            }};
            // Only "directConn" entities get connection credentials and certificate fields; other
            // modes store none of them.
            if ("directConn".equals(MapUtils.getString(notCacheEntity, "networkmode"))) {
                values.put("account", MapUtils.getString(notCacheEntity, "conn_account"));
                values.put("password", MapUtils.getString(notCacheEntity, "conn_password"));
                values.put("cert_file_key", MapUtils.getString(notCacheEntity, "cert_file_key"));
                values.put("old_cert_file_key", MapUtils.getString(notCacheEntity, "old_cert_file_key"));
                values.put("auth_type", MapUtils.getString(notCacheEntity, "auth_type"));
                values.put("old_cert_file_remain_type", MapUtils.getString(notCacheEntity, "old_cert_file_remain_type"));
            }
            entityInfoMap.put(MapUtils.getString(notCacheEntity, "id"), JSONHelper.toJSONString(values));
        });
        // Skipped when every entity was already cached, so no empty hmset is sent.
        if (MapUtils.isNotEmpty(entityInfoMap)) {
            ThingConstant.Rs.RS_REDIS.call("hmset", "iiot:data:entity_info", entityInfoMap);
        }
        logger.info("建模服务-->redis缓存设备信息数量：{}", entityInfoMap.size());

        //内存缓存设备信息
        entities.forEach(p -> {
            // The memory record differs from the Redis one: it carries id and mark, and gateway is
            // added only for entities that are not "directConn".
            Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
                put("id", MapUtils.getString(p, "id"));
                put("model_id", MapUtils.getString(p, "model_id"));
                put("mark", MapUtils.getString(p, "mark"));

                put("keep_original_message", p.get("keep_original_message"));
                put("first_original_message_time", p.get("first_original_message_time"));

                put("online_version", p.get("online_version"));
                put("data_format", p.get("data_format"));
            }};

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

            // Upsert by id: an existing record is updated, otherwise one is created, so reloading
            // the same entity leaves one record.
            long count = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.equal("id", entityInfoValues.get("id")));
            if (count > 0) {
                ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{MapUtils.getString(p, "id")}).update(entityInfoValues);
            } else {
                ThingConstant.Rs.RS_ENTITY_INFO.create(entityInfoValues);
            }
        });
        logger.info("建模服务-->内存缓存设备信息数量：{}", entities.size());

        logger.info("建模服务-->开始获取redis测点缓存");
        // All tag-value hash fields merged into one map; a field present in several hashes keeps
        // the last value read.
        ConcurrentHashMap<String, String> allValues = new ConcurrentHashMap<>();
        Set<String> keys = new HashSet<>();
        // With a single entity only its own tag-value key is read; otherwise every key matching
        // iiot:data:tag_value* is scanned.
        if (StringUtils.isNotBlank(entityId)) {
            String key = ThingConstant.getTagValueKey(entityId);
            keys.add(key);
        } else {
            // The scan result replaces the empty set and may be null or empty, which the following
            // check covers.
            keys = (Set<String>) ThingConstant.Rs.RS_REDIS.call("scan", "iiot:data:tag_value*");
        }
        if (CollectionUtils.isNotEmpty(keys)) {
            keys.forEach(p -> {
                Map<String, String> values = (Map<String, String>) ThingConstant.Rs.RS_REDIS.call("hgetAll", p);
                allValues.putAll(values);
            });
        }
        logger.info("建模服务-->完成获取redis测点缓存，数量：{}", allValues.size());

        logger.info("建模服务-->开始初始化测点内存");
        // tagValueCounter sums the properties handed to RS_TAG; counter counts initTagValue calls,
        // up to two per entity, and drives the progress log.
        AtomicInteger tagValueCounter = new AtomicInteger(0);
        AtomicInteger counter = new AtomicInteger(0);
        entities.forEach(entity -> {
            String eId = MapUtils.getString(entity, "id");
            String eName = MapUtils.getString(entity, "name");
            String eModelId = MapUtils.getString(entity, "model_id");
            // An entity without a model id is logged and skipped; return inside the lambda acts as
            // continue.
            if (StringUtils.isBlank(eModelId)) {
                logger.error("建模服务-->实体（{}）的模型ID为空", eId);
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->实体（" + eId + "）的模型ID为空");
                return;
            }

            // Model properties are initialised first, then the entity's own extended properties,
            // both drawing on the same merged cache map.
            initModelPropertyTagValue(rs, eId, eName, eModelId, allValues, tagValueCounter, counter);
            initEntityPropertyTagValue(rs, eId, eName, eModelId, allValues, tagValueCounter, counter);
        });
        logger.info("建模服务-->初始化测点内存完成，测点数量：{}", tagValueCounter.get());
        KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->初始化测点内存完成，测点数量：" + tagValueCounter.get());
    }

    /**
     * 初始化模型属性测点
     */
    private void initModelPropertyTagValue(RecordSet rs, String eId, String eName, String eModelId,
                                           ConcurrentHashMap<String, String> allValues,
                                           AtomicInteger tagValueCounter, AtomicInteger counter) {
        // An unknown model id is logged and the entity's model properties are skipped without
        // touching either counter.
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, eModelId);
        if (null == modelMeta) {
            logger.error("建模服务-->找不到模型【{}】", eModelId);
            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->找不到模型" + eModelId);
            return;
        }
        Collection<PropertyMeta> properties = modelMeta.getProperties();
        List<Map<String, Object>> propertyMaps = Collections.synchronizedList(new ArrayList<>());
        ConcurrentHashMap<String, Map<String, Object>> redisValues = new ConcurrentHashMap<>();

        properties.forEach(property -> {
            // default_value is written into the map returned by getAttrs, and that same map is
            // what RS_TAG receives.
            Map<String, Object> propertyMap = property.getAttrs();
            String pCustomId = MapUtils.getString(propertyMap, "custom_property_id");
            // Properties with property_source "3" take their default_value from the "constant"
            // attribute.
            if ("3".equals(propertyMap.get("property_source"))) {
                propertyMap.put("default_value", property.getAttr("constant"));
            }
            propertyMaps.add(propertyMap);

            // The cache field is derived from entity id and custom_property_id; only properties
            // with a cached value get an entry in redisValues, keyed by custom_property_id.
            String field = ThingConstant.getTagValueField(eId, pCustomId);
            if (allValues.containsKey(field)) { //缓存中包含的数据才放入
                // Parses the cached JSON into a HashMap; containsKey was checked first, so the
                // "{}" fallback applies only if the value is absent.
                Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(allValues, field, "{}"), HashMap.class);
                redisValues.put(pCustomId, redisValue);
            }
        });
        // One RS_TAG call per entity carries all property attributes and whatever cached values
        // were found.
        ThingConstant.Rs.RS_TAG.call("initTagValue", eId, eName, propertyMaps, redisValues);
        tagValueCounter.addAndGet(propertyMaps.size());
        counter.getAndIncrement();
        // Checked after incrementing, so progress is logged at 10000, 20000 and so on calls.
        if (counter.get() % 10000 == 0) {
            logger.info("建模服务-->已初始化测点数量：{}", tagValueCounter.get());
        }
    }

    /**
     * 初始化实体扩展属性测点
     */
    private void initEntityPropertyTagValue(RecordSet rs, String eId, String eName, String eModelId,
                                            ConcurrentHashMap<String, String> allValues,
                                            AtomicInteger tagValueCounter, AtomicInteger counter) {
        // Same steps as initModelPropertyTagValue but over the entity's own metadata; when none
        // exists nothing is sent and the counters stay unchanged.
        ModelMeta entityMeta = ModelUtil.getEntityMetaById(rs, eId);
        if (entityMeta != null) {
            Collection<PropertyMeta> properties = entityMeta.getProperties();
            List<Map<String, Object>> propertyMaps = Collections.synchronizedList(new ArrayList<>());
            ConcurrentHashMap<String, Map<String, Object>> redisValues = new ConcurrentHashMap<>();

            properties.forEach(property -> {
                Map<String, Object> propertyMap = property.getAttrs();
                String pCustomId = MapUtils.getString(propertyMap, "custom_property_id");
                // As for model properties, source "3" takes its default value from the "constant"
                // attribute.
                if ("3".equals(propertyMap.get("property_source"))) {
                    propertyMap.put("default_value", property.getAttr("constant"));
                }
                propertyMaps.add(propertyMap);

                String field = ThingConstant.getTagValueField(eId, pCustomId);
                // Only properties with a cached tag value are passed on with one, keyed by
                // custom_property_id.
                if (allValues.containsKey(field)) { //缓存中包含的数据才放入
                    Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(allValues, field, "{}"), HashMap.class);
                    redisValues.put(pCustomId, redisValue);
                }
            });
            ThingConstant.Rs.RS_TAG.call("initTagValue", eId, eName, propertyMaps, redisValues);
            tagValueCounter.addAndGet(propertyMaps.size());
            counter.getAndIncrement();
            // Shares counter with the model pass, so the 10000-step progress log counts both kinds
            // of calls.
            if (counter.get() % 10000 == 0) {
                logger.info("建模服务-->已初始化测点数量：{}", tagValueCounter.get());
            }
        }
    }

    /**
     * 初始化已注册带扩展属性的物实体
     */
    public Integer initEntitiesWithExtendedProperty(RecordSet rs) {
        // A null id makes the property search cover every property row with a non-null entity_id.
        return initEntitiesWithExtendedPropertyById(rs, null);
    }

    /**
     * 初始化已注册带扩展属性的物实体
     */
    public Integer initEntitiesWithExtendedPropertyById(RecordSet rs, String entityId) {
        // Keeps model_id as the raw id in the entity rows that registerMetaModelToEngine reads.
        rs.getMeta().addArgument("useDisplayForModel", false);  //取modelid

        Filter propertyFilter;
        // Property rows tied to an entity_id are the extended properties; a blank id selects those
        // of all entities.
        if (StringUtils.isNotBlank(entityId)) {
            propertyFilter = Filter.equal("entity_id", entityId);
        } else {
            propertyFilter = Filter.notEqualNull("entity_id");
        }
        // search_original on iiot_thing_property with all fields, offset 0 and an empty order.
        List<Map<String, Object>> properties = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original"
                , propertyFilter, Collections.singletonList("*")
                , 100000000, 0, "");

        // No extended properties means nothing is registered and 0 is returned.
        if (CollectionUtils.isNotEmpty(properties)) {
            try {
                int count = 0;
                //根据所有扩展属性对应的物实体数据
                Set<String> entityIdSet = properties.stream().map(p -> MapUtils.getString(p, "entity_id")).collect(Collectors.toSet());
                //根据实体ID获取实体数据，并且只初始化状态为「启用」的实体
                Filter entityFilter = Filter.equal("is_enable", "1");
                // Only enabled entities that own at least one of the found properties are fetched.
                entityFilter.and(Filter.in("id", entityIdSet));
                // Entities come back ordered by id, so registration runs in id order.
                List<Map<String, Object>> entityList =
                        rs.search(entityFilter, Collections.singletonList("*")
                                , 100000000, 0, "id");
                // Properties whose entities are all disabled or missing give 0.
                if (CollectionUtils.isEmpty(entityList)) {
                    return 0;
                }
                for (Map<String, Object> entity : entityList) {
                    String eId = MapUtils.getString(entity, "id");
                    // The full property list is filtered again for each entity, picking rows whose
                    // entity_id equals this id.
                    List<Map<String, Object>> extendedProperties = properties.stream().filter(p -> eId.equals(p.get("entity_id"))).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(extendedProperties)) {
                        // The returned count includes only entities actually registered, not
                        // properties.
                        registerMetaModelToEngine(rs, entity, extendedProperties);
                        count++;
                    }
                }
                return count;
            } catch (Exception ex) {
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "带扩展属性的物实体初始化失败：" + ex);
                throw new AppException("带扩展属性的物实体初始化失败：" + ex);
            }
        }
        // Reached only when no extended property exists.
        return 0;
    }

    /**
     * 注册物实体扩展属性到引擎中
     */
    public void registerMetaModelToEngine(RecordSet rs, Map<String, Object> entity, List<Map<String, Object>> extendedProperties) {
        // Works on a copy so the id-prefixed name below does not change the caller's map.
        Map<String, Object> entityTemp = new HashMap<>(entity);
        String entityId = MapUtils.getString(entityTemp, "id");
        // 实体名称前加上实体ID，确保实体名称是唯一的
        entityTemp.put("name", entityId + "_" + MapUtils.getString(entityTemp, "name"));
        // Metadata is built from the renamed copy; clearing the parents leaves the entity model
        // without inherited models.
        ModelMeta entityMeta = DataUtil2.transMap2ModelMeta(entityTemp);
        entityMeta.setParents(Collections.emptyList());

        // Serial numbers as stored; missing values appear as null.
        List<Integer> serialNumbers = extendedProperties.stream().map(p -> MapUtils.getInteger(p, "serial_number")).collect(Collectors.toList());

        // Despite its name this holds the non-null, non-zero numbers and is not deduplicated.
        List<Integer> distinctSerialNumbers = serialNumbers.stream().filter(p -> p != null && p != 0).collect(Collectors.toList());
        // Enters when any number is null or 0, or when numbers repeat. Example: [5, null, 7]
        // filters to [5, 7], size 2 versus 3, so the null one is renumbered.
        if (serialNumbers.size() != distinctSerialNumbers.size() || serialNumbers.size() != serialNumbers.stream().distinct().count()) {
            Integer currentMaxSerialNumber = null;
            if (distinctSerialNumbers.size() > 0) {
                currentMaxSerialNumber = Collections.max(distinctSerialNumbers);
            }
            // Numbering continues after the highest existing number, or starts at 10000 when none
            // exists, so the first assigned value is 10001.
            currentMaxSerialNumber = ((currentMaxSerialNumber == null) ? 10000 : currentMaxSerialNumber);
            List<Map<String, Object>> updateExtendedProperties = new ArrayList<>();
            for (Map<String, Object> extendedProperty : extendedProperties) {
                // getIntValue with default 0 treats a missing serial number the same as 0; only
                // these properties are renumbered.
                if (MapUtils.getIntValue(extendedProperty, "serial_number", 0) == 0) {
                    // Increments the counter and writes the new number into the property map
                    // itself, so the metadata built below already carries it. Example: max 7 gives
                    // 8, then 9.
                    extendedProperty.put("serial_number", currentMaxSerialNumber = currentMaxSerialNumber + 1);
                    // Final copy so the anonymous map below can capture the current number.
                    Integer finalCurrentMaxSerialNumber = currentMaxSerialNumber;
                    // Each update row carries only id and the new serial_number.
                    updateExtendedProperties.add(
                            new HashMap<String, Object>() {
                                {
                                    put("serial_number", finalCurrentMaxSerialNumber);
                                    put("id", extendedProperty.get("id"));
                                }
                            }
                    );
                }
            }
            if (!updateExtendedProperties.isEmpty()) {
                logger.info("建模服务-->正在初始化物实体{}的属性序号", entityId);
                // Persists the assigned numbers so later loads find them set.
                rs.getMeta().get("iiot_thing_property").batchUpdate(updateExtendedProperties);
            }
        }

        // The renamed copy becomes the entity's attributes; it is registered as an abstract
        // in-memory model.
        entityMeta.setAttrs(entityTemp);
        entityMeta.setType(ModelTypeEnum.Memory);
        entityMeta.setIsAbstract(Bool.True);

        // The App argument is set before the registration calls that follow on the same meta.
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(entityMeta);
        rs.getMeta().registerMemoryModel(entityMeta);
        rs.getMeta().registerMemoryBaseMeta(entityMeta);

        //注册扩展属性到引擎中
        List<BaseMeta> baseMetaList = new ArrayList<>();
        // Each extended property gets its map as attributes and is attached to the entity model,
        // with the model id as its parent path.
        for (Map<String, Object> extendedProperty : extendedProperties) {
            PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(extendedProperty);
            propertyMeta.setAttrs(extendedProperty);
            propertyMeta.setModel(entityMeta);
            propertyMeta.setParentPath(entityMeta.getId());
            baseMetaList.add(propertyMeta);
        }
        registerBaseMetaBatch(rs, entityId, baseMetaList);

        // Drops and reloads ModelUtil's cached metadata for the entity so it reflects the newly
        // added properties; the reloaded value is not used here.
        ModelUtil.removeModelMetaById(rs, entityId);
        ModelUtil.getModelMetaById(rs, entityId);
        // Extended properties come first, then the properties of the entity's model, if it is
        // found and has any.
        List<Map<String, Object>> allProperties = new ArrayList<>();
        allProperties.addAll(extendedProperties);
        String modelId = MapUtils.getString(entity, "model_id");
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        if (modelMeta != null && modelMeta.getProperties() != null && modelMeta.getProperties().size() > 0) {
            List<Map<String, Object>> allPropertiesByModel = (List<Map<String, Object>>) modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
            allProperties.addAll(allPropertiesByModel);
        }
        //缓存序列号，方便其他流程使用
        for (Map<String, Object> propertyItem : allProperties) {
            // Records each property's serial number under entity id and custom_property_id.
            String serialNumber = MapUtils.getString(propertyItem, "serial_number");
            String pid = MapUtils.getString(propertyItem, "custom_property_id");
            CacheManager.PropertyCache.putProperty(entityId, pid, serialNumber);
            String status = MapUtils.getString(propertyItem, "status");  //禁用的属性，不参与计算
            String dataSaveMode = MapUtils.getString(propertyItem, "data_save_mode");
            // Enabled properties (status "1") with data_save_mode "4" are added to the entity's
            // set, keyed by the id that transFinalId2OriginalId returns.
            if ("4".equals(dataSaveMode) && "1".equals(status)) {
                CacheManager.EntityStoreConfig_Four.computeIfAbsent(DataUtil2.transFinalId2OriginalId(entityId), p -> new ConcurrentSkipListSet<>()).add(pid);
            }

            String isLinearRelationship = MapUtils.getString(propertyItem, "is_linear_relationship");
            String propertySource = MapUtils.getString(propertyItem, "property_source");
            String script = MapUtils.getString(propertyItem, "linear_relationship_exp");
            String triggerMode = MapUtils.getString(propertyItem, "trigger_mode");
            // PropertyUtil.getOrderedProperties works over all properties; the property's own id
            // is removed, and a non-empty chain is stored under the entity model name.
            List<String> quoteChain = PropertyUtil.getOrderedProperties(allProperties, pid, MapUtils.getString(propertyItem, "name"));
            quoteChain.remove(pid);
            if (CollectionUtils.isNotEmpty(quoteChain)) {
                CacheManager.QuoteCache.putTwo(entityMeta.getName(), pid, quoteChain);
            }
            // Nonlinear scripts are cached only for enabled properties whose source is not "3" and
            // whose script is not blank.
            if ("nonlinear".equals(isLinearRelationship) && !"3".equals(propertySource) && StringUtils.isNotBlank(script)) {
                //放入非线性脚本
                if ("1".equals(status)) {
                    CacheManager.QuoteCache.putScript(entityMeta.getName(), pid, script);
                    // A null trigger mode becomes "", which matches no case; modes other than "1"
                    // and "3" cache only the script.
                    switch (StringUtils.defaultString(triggerMode)) {
                        case "1":
                            CacheManager.QuoteCache.putOne(entityMeta.getName(), pid);
                            break;
                        case "3":
                            // Variable names in the script are matched by name or
                            // custom_property_id against the entity model's properties, the
                            // extended properties added during batch registration.
                            Set<String> names = PropertyUtil.getVariables(script);
                            //获取引用的属性pid
                            Set<String> pids = entityMeta.getProperties().stream().filter(p -> names.contains(p.getAttrAsStr("name")) || names.contains(p.getAttrAsStr("custom_property_id"))).map(PropertyMeta::getName).collect(Collectors.toSet());
                            if (CollectionUtils.isNotEmpty(pids)) {
                                // The ids of those properties are stored only when at least one
                                // matches.
                                CacheManager.QuoteCache.putThree(entityMeta.getName(), pid, pids);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * 更新元模型到Engine
     */
    public void updateMetaModelToEngine(RecordSet rs, String entityId) {
        // Fetches at most one row with all fields for the id.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity")
                .search(Filter.equal("id", entityId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(entityList)) {
            // An unknown entity stops the update before anything is registered.
            throw new ThingException(String.format("物实体【%s】不存在", entityId));
        }
        Map<String, Object> entity = entityList.get(0);
        // 修改名称，拼接实体实例ID
        entity.put("name", entityId + "_" + MapUtils.getString(entity, "name"));

        // Unlike registerMetaModelToEngine, the name is prefixed on the fetched map itself, which
        // then serves as the model's attributes.
        ModelMeta entityMeta = DataUtil2.transMap2ModelMeta(entity);
        entityMeta.setParents(Collections.emptyList());

        entityMeta.setAttrs(entity);
        entityMeta.setType(ModelTypeEnum.Memory);
        entityMeta.setIsAbstract(Bool.True);
        // Same registration sequence as registerMetaModelToEngine, with the App argument set
        // first.
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(entityMeta);

        rs.getMeta().registerMemoryModel(entityMeta);
        rs.getMeta().registerMemoryBaseMeta(entityMeta);

        // Loads up to 10000 of the entity's property rows with property_type "2"; serial numbers
        // are not assigned here.
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property")
                .search(Filter.equal("entity_id", entityId).and(Filter.equal("property_type", "2")), Collections.singletonList("*"), 10000, 0, "");
        // Without such properties the entity model stays registered with none added.
        if (CollectionUtils.isNotEmpty(propertyList)) {
            List<BaseMeta> baseMetaList = new ArrayList<>();
            for (Map<String, Object> property : propertyList) {
                PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(property);
                propertyMeta.setAttrs(property);
                propertyMeta.setModel(entityMeta);
                propertyMeta.setParentPath(entityMeta.getId());
                baseMetaList.add(propertyMeta);
            }
            registerBaseMetaBatch(rs, entityId, baseMetaList);
        }

        //删除模型缓存后重新获取模型元数据
        ModelUtil.removeModelMetaById(rs, entityId);
        // The reloaded metadata is not used; the property list below is read from entityMeta.
        ModelUtil.getModelMetaById(rs, entityId);
        // Entity properties first, then model properties; reference computation is handed to
        // iiot_thing_property's "computeReferences" instead of filling CacheManager directly.
        List<Map<String, Object>> allProperties = (List<Map<String, Object>>) entityMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        String modelId = MapUtils.getString(entity, "model_id");
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        if (modelMeta != null && modelMeta.getProperties() != null && modelMeta.getProperties().size() > 0) {
            List<Map<String, Object>> allPropertiesByModel = (List<Map<String, Object>>) modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
            allProperties.addAll(allPropertiesByModel);
        }
        rs.getMeta().get("iiot_thing_property").call("computeReferences", entityMeta, allProperties);
    }

    public void registerBaseMetaBatch(RecordSet rs, String entityId, List<BaseMeta> baseMetas) {
        // A null list returns before the ModelUtil cache for the entity is refreshed.
        if (null == baseMetas) return;
        // Writes go straight into the engine's dynamic container map of metas keyed by id.
        Map<String, BaseMeta> metas = EngineContainer.getDynamicContainer().getMetas();
        //按所属模型分组属性元数据
        Map<String, List<BaseMeta>> groupedPropertyMetaList = baseMetas.stream().filter(baseMeta -> baseMeta instanceof PropertyMeta)
                .filter(baseMeta -> ((PropertyMeta) baseMeta).getModel().getId() != null)
                .collect(Collectors.groupingBy(baseMeta -> ((PropertyMeta) baseMeta).getModel().getId()));
        // Properties are grouped by model id; entries that are not PropertyMeta or whose model id
        // is null are dropped.
        for (Map.Entry<String, List<BaseMeta>> entry : groupedPropertyMetaList.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                // All members of a group share the model, so it is taken from the first one.
                ModelMeta modelMeta = ((PropertyMeta) entry.getValue().get(0)).getModel();
                // The model and then each property are stored by id and the properties added to
                // the model before the type-specific builder runs buildAdd on it.
                metas.put(modelMeta.getId(), modelMeta);
                List<BaseMeta> propertyMetaList = entry.getValue();
                propertyMetaList.forEach(e -> {
                    PropertyMeta propertyMeta = (PropertyMeta) e;
                    modelMeta.addProperty(propertyMeta);
                    metas.put(propertyMeta.getId(), propertyMeta);
                });
                MetaModelBuilderFactory.getMetaModelBuilder(modelMeta.getType()).buildAdd(modelMeta, EngineContainer.getDynamicContainer());
            }
        }
        // Clears the ModelUtil cache for the entity and reloads it so lookups see the new
        // properties.
        ModelUtil.removeModelMetaById(null, entityId);
        ModelUtil.getModelMetaById(rs, entityId);
    }

    public void removeMetaModelFromEngine(RecordSet rs, Set<String> entityIds) {
        // The App argument is set once before removals for all ids.
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        for (String entityId : entityIds) {
            ModelMeta entityMeta = ModelUtil.getEntityMetaById(rs, entityId);
            // Ids without entity metadata are skipped.
            if (entityMeta == null) continue;
            Collection<PropertyMeta> properties = entityMeta.getProperties();
            for (PropertyMeta property : properties) {
                // Serial-number entries are removed by the serial number each property carries.
                String serialNumber = property.getAttrAsStr("serial_number");
                CacheManager.PropertyCache.removeProperty(entityId, serialNumber);
            }
            // The engine base meta is removed under the id from transOriginalId2FinalId, while
            // ModelUtil's cache entry is removed under the id as given.
            rs.getMeta().removeBaseMeta(DataUtil2.transOriginalId2FinalId(entityId));
            ModelUtil.id2ModelMeta.remove(entityId);
        }
    }

    public void lazyInitByGatewayId(RecordSet rs, String gatewayId) {
        // Wraps the single gateway in a list so both entry points share one path.
        lazyInitByGatewayIds(rs, Arrays.asList(gatewayId));
    }

    public void lazyInitByGatewayIds(RecordSet rs, List<String> gatewayIds) {
        // The gateway ids are loaded as entities themselves, along with their devices.
        List<String> loadEntityIds = new ArrayList<>(gatewayIds);
        //加载网关下已启用的设备
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.call("search_origin", Filter.equal("is_enable", "1").and(Filter.in("gateway", gatewayIds)), Collections.singletonList("id"), 100000, 0, "");
        // Device ids come from a "search_origin" call for enabled entities under the given
        // gateways, capped at 100000 rows and returning only id.
        List<String> deviceIdList = deviceList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
        loadEntityIds.addAll(deviceIdList);

        // Filters by id only, so the gateways are loaded whether enabled or not.
        Filter filter = new Filter();
        filter.and(Filter.in("id", loadEntityIds));
        rs.getMeta().addArgument("useDisplayForModel", false);  //取modelid
        // Same fields as in initTagValuesByFilter, so records built below have the same shape.
        List<Map<String, Object>> entities = rs.search(filter
                , Arrays.asList("name", "model_id", "create_date", "networkmode", "conn_account",
                        "conn_password", "gateway", "entity_type", "keep_original_message",
                        "first_original_message_time",
                        "mark", "online_version", "data_format", "cert_file_key", "old_cert_file_key", "auth_type", "old_cert_file_remain_type")
                , 100000000, null, null);
        logger.info("建模服务-->网关连接IOT平台，加载设备实体数量：{}", CollectionUtils.isEmpty(entities) ? 0 : entities.size());
        KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->加载设备实体数量：" + (CollectionUtils.isEmpty(entities) ? 0 : entities.size()));
        // With nothing found, no cache is written.
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        //redis缓存尚未缓存的设备信息
        Set<String> allEntityIds = (Set<String>) ThingConstant.Rs.RS_REDIS.call("hkeys", "iiot:data:entity_info");
        // A null result means no entity is cached yet.
        if (allEntityIds == null) {
            allEntityIds = new HashSet<>();
        }
        Set<String> finalAllEntityIds = allEntityIds;
        // Only entities missing from the Redis hash are written there; existing entries stay as
        // they are.
        List<Map<String, Object>> notCacheEntities = entities.stream()
                .filter(p -> !finalAllEntityIds.contains(MapUtils.getString(p, "id")))
                .collect(Collectors.toList());

        ConcurrentHashMap<String, String> entityInfoMap = new ConcurrentHashMap<>();
        notCacheEntities.forEach(notCacheEntity -> {
            HashMap<String, Object> values = new HashMap<String, Object>() {{
                put("model_id", MapUtils.getString(notCacheEntity, "model_id"));
                put("gateway", MapUtils.getString(notCacheEntity, "gateway"));
                put("keep_original_message", notCacheEntity.get("keep_original_message"));
                put("first_original_message_time", notCacheEntity.get("first_original_message_time"));
                put("online_version", notCacheEntity.get("online_version"));
                put("data_format", notCacheEntity.get("data_format"));
            }};
            // Credentials and certificate fields are stored only for "directConn" entities.
            if ("directConn".equals(MapUtils.getString(notCacheEntity, "networkmode"))) {
                values.put("account", MapUtils.getString(notCacheEntity, "conn_account"));
                values.put("password", MapUtils.getString(notCacheEntity, "conn_password"));
                values.put("cert_file_key", MapUtils.getString(notCacheEntity, "cert_file_key"));
                values.put("old_cert_file_key", MapUtils.getString(notCacheEntity, "old_cert_file_key"));
                values.put("auth_type", MapUtils.getString(notCacheEntity, "auth_type"));
                values.put("old_cert_file_remain_type", MapUtils.getString(notCacheEntity, "old_cert_file_remain_type"));

            }
            entityInfoMap.put(MapUtils.getString(notCacheEntity, "id"), JSONHelper.toJSONString(values));
        });
        // Skipped when every entity was already cached.
        if (MapUtils.isNotEmpty(entityInfoMap)) {
            ThingConstant.Rs.RS_REDIS.call("hmset", "iiot:data:entity_info", entityInfoMap);
        }
        logger.info("建模服务-->redis缓存设备信息数量：{}", entityInfoMap.size());

        //内存缓存设备信息
        entities.forEach(p -> {
            String entity_id = MapUtils.getString(p, "id");
            String model_id = MapUtils.getString(p, "model_id");
            // Same memory record as in initTagValuesByFilter, except that mark is stored as read
            // rather than as a string.
            Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
                put("id", entity_id);
                put("model_id", model_id);
                put("mark", p.get("mark"));
                put("keep_original_message", p.get("keep_original_message"));
                put("first_original_message_time", p.get("first_original_message_time"));
                put("online_version", p.get("online_version"));
                put("data_format", p.get("data_format"));
            }};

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
                // Non-direct entities record the gateway they connect through.
                String gateway = MapUtils.getString(p, "gateway");
                entityInfoValues.put("gateway", gateway);
            }
            // As in initTagValuesByFilter, an existing record is updated rather than created, so
            // entities loaded again do not leave duplicates.
            long count = ThingConstant.Rs.RS_ENTITY_INFO.count(Filter.equal("id", entity_id));
            if (count > 0) {
                ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{entity_id}).update(entityInfoValues);
            } else {
                ThingConstant.Rs.RS_ENTITY_INFO.create(entityInfoValues);
            }
        });
        logger.info("建模服务-->内存缓存设备信息数量：{}", entities.size());

        logger.info("建模服务-->开始获取redis测点缓存");
        ConcurrentHashMap<String, String> allValues = new ConcurrentHashMap<>();
        Set<String> keys = new HashSet<>();
        // Tag-value keys are built directly for every id loaded, gateways included, instead of
        // scanning Redis.
        for (String loadEntityId : loadEntityIds) {
            String key = ThingConstant.getTagValueKey(loadEntityId);
            keys.add(key);
        }
        // keys was created just above, so this check always passes.
        if (keys != null) {
            keys.forEach(p -> {
                Map<String, String> values = (Map<String, String>) ThingConstant.Rs.RS_REDIS.call("hgetAll", p);
                allValues.putAll(values);
            });
        }

        logger.info("建模服务-->完成获取redis测点缓存，数量：{}", allValues.size());

        logger.info("建模服务-->开始初始化测点内存");
        AtomicInteger tagValueCounter = new AtomicInteger(0);
        AtomicInteger counter = new AtomicInteger(0);
        // Same per-entity initialisation as the full load: entities without a model id are
        // skipped, then model and entity properties go to RS_TAG.
        entities.forEach(entity -> {
            String eId = MapUtils.getString(entity, "id");
            String eName = MapUtils.getString(entity, "name");
            String eModelId = MapUtils.getString(entity, "model_id");

            if (StringUtils.isBlank(eModelId)) {
                logger.error("建模服务-->实体（{}）的模型ID为空", eId);
                KeyLogUtils.error(ThingConstant.Rs.RS_LOG, "建模服务-->实体（" + eId + "）的模型ID为空");
                return;
            }

            initModelPropertyTagValue(rs, eId, eName, eModelId, allValues, tagValueCounter, counter);
            initEntityPropertyTagValue(rs, eId, eName, eModelId, allValues, tagValueCounter, counter);
        });
        // The total counts properties from both passes for all entities loaded here.
        logger.info("建模服务-->初始化测点内存完成，测点数量：{}", tagValueCounter.get());
        KeyLogUtils.info(ThingConstant.Rs.RS_LOG, "建模服务-->初始化测点内存完成，测点数量：" + tagValueCounter.get());
    }
}
