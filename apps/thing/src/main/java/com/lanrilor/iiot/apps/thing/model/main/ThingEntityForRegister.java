package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.ThingConstant.Rs;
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
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name and parent are both iiot_thing_entity; the record set passed in as rs is searched here for
 * entity rows such as name, model_id and gateway.
 */
@SDK.Model(
        name = "iiot_thing_entity",
        parent = "iiot_thing_entity"
)
public class ThingEntityForRegister extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingEntityForRegister.class);

    /**
     * 建模服务初始化
     */
    public void initTagValues(RecordSet rs) {
        // 设备库所有数据的redis-->实体ID和各个测点在engine中的缓存映射

        String isEnable = "1";
        // Passing "1" limits the load to enabled entities, and the null id list lets the
        // deployment mode choose which entities this instance loads.
        initTagValuesByFilter(rs, isEnable, null);
    }

    // 从redis实体连接信息中按当前副本名加载实体ID
    private Set<String> searchDistributedEntityIdsFromReplica(RecordSet rs) {
        // The pattern matches every entity-connect key, and each key ends in the entity id that is
        // cut out further down.
        String keys = String.format("iiot:entity_connect:%s", "*");
        Set<String> entityKeys = (Set<String>) Rs.RS_REDIS.call("scan", keys);

        if (CollectionUtils.isEmpty(entityKeys)) {
            logger.info("建模服务-->searchDistributedEntityIdsFromReplica当前为分布式部署，但未找到任何实体信息");
            // Returns null rather than an empty set; the caller's isNotEmpty check treats both the
            // same and falls back to the service-name lookup.
            return null;
        }

        Set<String> distributedEntityIds = new HashSet<>();
        for (String entityKey : entityKeys) {
            Map<String, String> values = (Map<String, String>) Rs.RS_REDIS.call("hgetAll", entityKey);

            if (MapUtils.isNotEmpty(values)) {
                String replicaName = values.get("replicaName");
                // Only hashes whose replicaName field equals this replica's name count, so
                // entities bound to other replicas are skipped.
                if (StringUtils.isNotEmpty(replicaName) && ThingConstant.CURRENT_REPLICA_NAME.equals(replicaName)) {
                    // The id is the last colon-separated part, for example
                    // "iiot:entity_connect:E1" splits into three parts and yields "E1"; the -1
                    // limit keeps a trailing empty part, so a key ending in ':' gives an empty id
                    // rather than the part before it.
                    String[] parts = entityKey.split(":", -1);
                    String entityId = parts[parts.length - 1];
                    distributedEntityIds.add(entityId);
                }
            }
        }
        return distributedEntityIds;
    }

    /**
     * 建模服务初始化
     */
    public void initTagValuesByFilter(RecordSet rs, String isEnable, List<String> entityIds) {
        // 设备库所有数据的redis-->实体ID和各个测点在engine中的缓存映射
        Filter filter = new Filter();
        // A blank isEnable adds no enable condition, so disabled entities are loaded as well.
        if (StringUtils.isNotBlank(isEnable)) {
            filter.and(Filter.equal("is_enable", isEnable));
        }

        List<String> distributedEntityIds = null;
        // An explicit id list takes precedence, and the deployment check below is skipped
        // entirely.
        if (CollectionUtils.isNotEmpty(entityIds)) {
            filter.and(Filter.in("id", entityIds));
        } else {
            // The check is a case-insensitive substring match; in any other deployment with no
            // ids, the filter holds only the enable condition and every matching entity is loaded.
            if (ThingConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                // 分布式部署先从副本名加载，找不到再按服务名加载
                Set<String> entityIdsFromReplica = searchDistributedEntityIdsFromReplica(rs);
                if (CollectionUtils.isNotEmpty(entityIdsFromReplica)) {
                    logger.info("建模服务-->当前为分布式部署，通过副本名[{}]加载设备实体ID列表", ThingConstant.CURRENT_REPLICA_NAME);
                    distributedEntityIds = new ArrayList<>(entityIdsFromReplica);
                    logger.info("建模服务-->当前为分布式部署，通过副本名[{}]加载的设备实体ID列表：{}", ThingConstant.CURRENT_REPLICA_NAME, String.join(",", entityIdsFromReplica));
                } else {
                    logger.info("建模服务-->当前为分布式部署，通过服务名[{}]加载设备实体ID列表", ThingConstant.CURRENT_SERVICE_NAME);
                    // Fallback used when the replica lookup found nothing: the ApiProxy sidecar is
                    // asked for the resources bound to this service name.
                    RecordSet sideCar = rs.getMeta().get("ApiProxy");
                    distributedEntityIds = (List<String>) sideCar.call("searchResourceByService", ThingConstant.CURRENT_SERVICE_NAME);
                    if (CollectionUtils.isEmpty(distributedEntityIds)) {
                        // Returns before any cache is touched when neither the replica nor the
                        // service lookup yields ids.
                        return;
                    }
                    logger.info("建模服务-->当前为分布式部署，通过服务名[{}]加载的设备实体ID列表：{}", ThingConstant.CURRENT_SERVICE_NAME, String.join(",", distributedEntityIds));
                }
                // Matches an entity whose own id or whose gateway is in the list, so the devices
                // under a listed gateway are loaded with it.
                filter.and(Filter.in("id", distributedEntityIds).or(Filter.in("gateway", distributedEntityIds)));
            }
        }

        // 查数据库
        rs.getMeta().addArgument("useDisplayForModel", false);
        // The limit of 100000000 with no offset or order returns every matching row in one result
        // list.
        List<Map<String, Object>> entities = rs.search(filter, Arrays.asList("name", "model_id", "create_date", "networkmode",
                "conn_account", "conn_password", "gateway", "entity_type", "keep_original_message", "first_original_message_time", "mark", "online_version", "data_format",
                "cert_file_key", "old_cert_file_key", "auth_type", "old_cert_file_remain_type", "tenant_id"), 100000000, null, null);
        logger.info("建模服务-->加载设备实体数量：{}", CollectionUtils.isEmpty(entities) ? 0 : entities.size());
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->加载设备实体数量：" + (CollectionUtils.isEmpty(entities) ? 0 : entities.size()));

        // Nothing to cache, so the Redis and memory stages below are skipped.
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }

        // hkeys returns the field names of the entity-info hash, which are the entity ids that
        // already have a Redis entry.
        Set<String> allEntityIds = (Set<String>) Rs.RS_REDIS.call("hkeys", "iiot:data:entity_info");
        // A null result is treated as an empty set, so every loaded entity counts as uncached.
        if (allEntityIds == null) {
            allEntityIds = new HashSet<>();
        }
        // Copied into an effectively final variable so the filter lambda below can capture it.
        Set<String> finalAllEntityIds = allEntityIds;
        // Only entities without a Redis entry get one written; existing entries are not
        // overwritten here, so a database change to a cached entity does not reach Redis on this
        // path.
        List<Map<String, Object>> notCacheEntities = entities.stream().filter(p -> !finalAllEntityIds.contains(MapUtils.getString(p, "id"))).collect(Collectors.toList());

        ConcurrentHashMap<String, String> entityInfoMap = new ConcurrentHashMap<>();
        notCacheEntities.forEach(notCacheEntity -> {
            // 加载所有设备的entityInfo信息到redis缓存
            HashMap<String, Object> values = new HashMap<String, Object>() {{
                // 统一设置建模ID
                put("model_id", MapUtils.getString(notCacheEntity, "model_id"));
                // The Redis entry holds no id, since the id is the hash field, and no mark;
                // gateway is always included, even for direct-connect devices.
                put("gateway", MapUtils.getString(notCacheEntity, "gateway"));
                put("keep_original_message", notCacheEntity.get("keep_original_message"));
                put("first_original_message_time", notCacheEntity.get("first_original_message_time"));
                put("online_version", notCacheEntity.get("online_version"));
                put("data_format", notCacheEntity.get("data_format"));
            }};
            // 直连设备才用到
            if ("directConn".equals(MapUtils.getString(notCacheEntity, "networkmode"))) {
                // Credentials and certificate fields are stored only when networkmode is
                // "directConn".
                values.put("account", MapUtils.getString(notCacheEntity, "conn_account"));
                values.put("password", MapUtils.getString(notCacheEntity, "conn_password"));
                values.put("cert_file_key", MapUtils.getString(notCacheEntity, "cert_file_key"));
                values.put("old_cert_file_key", MapUtils.getString(notCacheEntity, "old_cert_file_key"));
                values.put("auth_type", MapUtils.getString(notCacheEntity, "auth_type"));
                values.put("old_cert_file_remain_type", MapUtils.getString(notCacheEntity, "old_cert_file_remain_type"));
            }
            // Each value is the JSON text of the map, keyed by entity id; the concurrent map
            // becomes the field/value set of one hmset.
            entityInfoMap.put(MapUtils.getString(notCacheEntity, "id"), JSONHelper.toJSONString(values));
        });

        // 批量写入redis
        if (MapUtils.isNotEmpty(entityInfoMap)) {
            // One hmset writes all new entries at once; it is skipped when every entity was
            // already cached.
            Rs.RS_REDIS.call("hmset", "iiot:data:entity_info", entityInfoMap);
        }
        logger.info("建模服务-->redis缓存设备信息数量：{}", entityInfoMap.size());

        // 重新注册设备信息到内存缓存
        entities.forEach(p -> {
            // Unlike the Redis entry, this record carries id and mark, and gateway only for
            // entities that are not "directConn".
            Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
                put("id", MapUtils.getString(p, "id"));
                // 统一设置建模ID
                put("model_id", MapUtils.getString(p, "model_id"));
                put("mark", MapUtils.getString(p, "mark"));
                put("keep_original_message", p.get("keep_original_message"));
                put("first_original_message_time", p.get("first_original_message_time"));
                put("online_version", p.get("online_version"));
                put("data_format", p.get("data_format"));
            }};
            // Direct-connect entities get their credentials in memory; all others get their
            // gateway instead.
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
            // Runs for every loaded entity, cached in Redis or not, so the in-memory record is
            // always refreshed from the database row.
            upsertEntityInfo(entityInfoValues);
        });
        logger.info("建模服务-->内存缓存设备信息数量：{}", entities.size());

        logger.info("建模服务-->开始获取redis测点缓存");
        // Collects Redis tag-value fields (field name to JSON text) from all hashes read below
        // into one map that both tag initialisers look up.
        ConcurrentHashMap<String, String> allValues = new ConcurrentHashMap<>();
        Set<String> keys = new HashSet<>();
        // With explicit ids only the hash of each listed entity is read; otherwise the fixed keys
        // iiot:data:tag_value:0 through iiot:data:tag_value:999 are read.
        if (CollectionUtils.isNotEmpty(entityIds)) {
            for (String entityId : entityIds) {
                String key = ThingConstant.getTagValueKey(entityId);
                keys.add(key);
            }
        } else {
            for (int i = 0; i < 1000; i++) {
                keys.add("iiot:data:tag_value:" + i);
            }
        }
        if (CollectionUtils.isNotEmpty(keys)) {
            List<String> keysList = new ArrayList<>();
            // Keys are sent in batches of 10, so 1000 keys make 100 calls and 23 keys make two
            // calls of 10 followed by one of 3 at the remainder step below.
            for (String key : keys) {
                keysList.add(key);

                // 当列表达到批量大小时执行调用并清空列表
                if (keysList.size() >= 10) {
                    // Fields from all hashes are merged into one map, so a field name present in
                    // two hashes keeps the value from the later batch.
                    Map<String, String> allValuesPart = (Map<String, String>) Rs.RS_REDIS.call("hgetAllBatch", keysList);
                    if (allValuesPart != null) {
                        allValues.putAll(allValuesPart);
                    }
                    // Clearing the same list after each call keeps each batch at exactly 10 keys.
                    keysList.clear(); // 清空列表以准备下一批数据
                }
            }

            // Sends the last partial batch that the loop left behind.
            if (keysList.size() > 0) {
                Map<String, String> allValuesPart = (Map<String, String>) Rs.RS_REDIS.call("hgetAllBatch", keysList);
                if (allValuesPart != null) {
                    allValues.putAll(allValuesPart);
                }
            }
        }

        logger.info("建模服务-->完成获取redis测点缓存，keys数量:{}, 测点数量：{}", keys.size(), allValues.size());

        // 重新注册模型，标签等信息
        logger.info("建模服务-->开始初始化测点内存");

        // tagValueCounter sums the properties sent to "initTagValue", and counter counts the calls
        // themselves, up to two per entity.
        AtomicInteger tagValueCounter = new AtomicInteger(0);
        AtomicInteger counter = new AtomicInteger(0);
        entities.forEach(entity -> {
            String eId = MapUtils.getString(entity, "id");
            String eName = MapUtils.getString(entity, "name");
            String eModelId = MapUtils.getString(entity, "model_id");

            // An entity with a blank model id is skipped entirely, including its own entity-level
            // properties.
            if (StringUtils.isBlank(eModelId)) {
                logger.error("建模服务-->实体（{}）的模型ID为空", eId);
                KeyLogUtils.error(Rs.RS_LOG, "建模服务-->实体（" + eId + "）的模型ID为空");
                return;
            }
            // Model properties are sent first, then the entity's own properties, each as a
            // separate "initTagValue" call with the shared value map.
            initModelPropertyTagValue(rs, eId, eName, eModelId, allValues, tagValueCounter, counter);
            initEntityPropertyTagValue(rs, eId, eName, eModelId, allValues, tagValueCounter, counter);
        });
        logger.info("建模服务-->初始化测点内存完成，测点数量：{}", tagValueCounter.get());
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->初始化测点内存完成，测点数量：" + tagValueCounter.get());
    }

    /**
     * Sends all properties of the entity's model, with any stored values, to Rs.RS_TAG
     * "initTagValue" and adds to the two counters.
     */
    public void initModelPropertyTagValue(RecordSet rs, String eId, String eName,
                                          String eModelId, ConcurrentHashMap<String, String> allValues,
                                          AtomicInteger tagValueCounter, AtomicInteger counter) {
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, eModelId);
        // An unknown model id sends nothing and leaves the counters unchanged.
        if (null == modelMeta) {
            logger.warn("建模服务-->找不到模型【{}】", eModelId);
            KeyLogUtils.warn(Rs.RS_LOG, "建模服务-->找不到模型" + eModelId);
            return;
        }
        Collection<PropertyMeta> properties = modelMeta.getProperties();

        List<Map<String, Object>> propertyMaps = Collections.synchronizedList(new ArrayList<>());
        ConcurrentHashMap<String, Map<String, Object>> redisValues = new ConcurrentHashMap<>();
        properties.forEach(property -> {
            Map<String, Object> propertyMap = property.getAttrs();
            String pCustomId = MapUtils.getString(propertyMap, "custom_property_id");

            // For a property_source of "3", default_value is replaced by the property's constant
            // attribute before the map is sent.
            if ("3".equals(propertyMap.get("property_source"))) {
                // 以常量值作为初始值
                propertyMap.put("default_value", property.getAttr("constant"));
            }
            propertyMaps.add(propertyMap);

            // The field name is derived from the entity id and the custom property id; it must
            // match the field name under which the tag-value hashes were written.
            String field = ThingConstant.getTagValueField(eId, pCustomId);
            if (allValues.containsKey(field)) {
                // ConcurrentHashMap holds no null values, so a field that is present always has
                // text; the "{}" default is only a fallback.
                Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(allValues, field, "{}"), HashMap.class);
                // Stored values are keyed by custom property id, not by the Redis field name, and
                // properties with no stored value get no entry.
                redisValues.put(pCustomId, redisValue);
            }
        });
        // One call per entity passes every property map together with the values that were found.
        Rs.RS_TAG.call("initTagValue", eId, eName, propertyMaps, redisValues);
        tagValueCounter.addAndGet(propertyMaps.size());
        counter.getAndIncrement();

        List<String> pCustomIds = propertyMaps.stream().map(m -> MapUtils.getString(m, "custom_property_id")).collect(Collectors.toList());
        logger.info("建模服务-->实体{}已初始化模型测点：{}", eId, pCustomIds);
        KeyLogUtils.info(Rs.RS_LOG, String.format("建模服务-->实体%s初始化模型测点数量：%s", eId, propertyMaps.size()));
    }


    /**
     * Same steps as initModelPropertyTagValue but for the entity's own meta; an entity with no
     * registered meta is skipped silently and the counters stay unchanged.
     */
    public void initEntityPropertyTagValue(RecordSet rs, String eId, String eName,
                                           String eModelId, ConcurrentHashMap<String, String> allValues,
                                           AtomicInteger tagValueCounter, AtomicInteger counter) {
        ModelMeta entityMeta = ModelUtil.getEntityMetaById(rs, eId);
        if (entityMeta != null) {
            Collection<PropertyMeta> properties = entityMeta.getProperties();

            List<Map<String, Object>> propertyMaps = Collections.synchronizedList(new ArrayList<>());
            ConcurrentHashMap<String, Map<String, Object>> redisValues = new ConcurrentHashMap<>();
            properties.forEach(property -> {
                Map<String, Object> propertyMap = property.getAttrs();
                String pCustomId = MapUtils.getString(propertyMap, "custom_property_id");

                if ("3".equals(propertyMap.get("property_source"))) {
                    propertyMap.put("default_value", property.getAttr("constant"));
                }
                propertyMaps.add(propertyMap);
                String field = ThingConstant.getTagValueField(eId, pCustomId);
                if (allValues.containsKey(field)) {
                    Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(allValues, field, "{}"), HashMap.class);
                    redisValues.put(pCustomId, redisValue);
                }
            });
            Rs.RS_TAG.call("initTagValue", eId, eName, propertyMaps, redisValues);
            tagValueCounter.addAndGet(propertyMaps.size());
            counter.getAndIncrement();

            List<String> pCustomIds = propertyMaps.stream().map(m -> MapUtils.getString(m, "custom_property_id")).collect(Collectors.toList());
            logger.info("建模服务-->实体{}已初始化实体测点：{}", eId, pCustomIds);
            KeyLogUtils.info(Rs.RS_LOG, String.format("建模服务-->实体%s初始化实体测点数量：%s", eId, propertyMaps.size()));
        }
    }

    /**
     * A null entity id makes the search cover properties of every entity.
     */
    public Integer initEntitiesWithExtendedProperty(RecordSet rs) {
        return initEntitiesWithExtendedPropertyById(rs, null);
    }

    /**
     * Registers a memory model for each enabled entity that owns extended properties and returns
     * how many were registered.
     */
    public Integer initEntitiesWithExtendedPropertyById(RecordSet rs, String entityId) {
        rs.getMeta().addArgument("useDisplayForModel", false);
        Filter propertyFilter;
        // With an id only that entity's properties are read; otherwise every property with a
        // non-null entity_id is read.
        if (StringUtils.isNotBlank(entityId)) {
            propertyFilter = Filter.equal("entity_id", entityId);
        } else {
            propertyFilter = Filter.notEqualNull("entity_id");
        }

        // search_original with limit 100000000 and offset 0 returns every matching property row in
        // one list.
        List<Map<String, Object>> properties = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_property").call("search_original",

                        propertyFilter,
                        Collections.singletonList("*"),
                        100000000,
                        0,
                        "");
        if (CollectionUtils.isNotEmpty(properties)) {
            try {
                int count = 0;
                // The distinct owning entity ids become the id filter for the entity query.
                Set<String> entityIdSet = properties.stream().map(p -> MapUtils.getString(p, "entity_id")).collect(Collectors.toSet());
                // Properties of disabled entities are fetched but their entities are filtered out
                // here, so nothing is registered for them.
                Filter entityFilter = Filter.equal("is_enable", "1");
                entityFilter.and(Filter.in("id", entityIdSet));
                List<Map<String, Object>> entityList = rs.search(
                        entityFilter,
                        Collections.singletonList("*"),
                        100000000,
                        0,
                        "id"
                );
                // Returns 0 when the properties exist but none of their entities is enabled.
                if (CollectionUtils.isEmpty(entityList)) {
                    return 0;
                }
                for (Map<String, Object> entity : entityList) {
                    String eId = MapUtils.getString(entity, "id");
                    // Scans the full property list once per entity, so the cost grows with
                    // property rows times entities.
                    List<Map<String, Object>> extendedProperties = properties.stream().filter(p -> eId.equals(p.get("entity_id"))).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(extendedProperties)) {
                        // Only entities with at least one matching property are registered and
                        // counted.
                        registerMetaModelToEngine(rs, entity, extendedProperties);
                        count++;
                    }
                }
                return count;
            } catch (Exception ex) {
                KeyLogUtils.error(Rs.RS_LOG, "带扩展属性的物实体初始化失败：" + ex);
                throw new AppException("带扩展属性的物实体初始化失败：", ex);
            }
        }
        return 0;
    }

    /**
     * Registers one entity as an abstract memory model carrying its extended properties, assigns
     * missing serial numbers, and fills the CacheManager property, store-config and quote caches.
     */
    public void registerMetaModelToEngine(RecordSet rs, Map<String, Object> entity, List<Map<String, Object>> extendedProperties) {
        // 修改实体名称
        Map<String, Object> entityTemp = new HashMap<>(entity);
        String entityId = MapUtils.getString(entityTemp, "id");
        // The engine name is "<id>_<name>", for example id E1 and name Pump give "E1_Pump".
        entityTemp.put("name", entityId + "_" + MapUtils.getString(entityTemp, "name"));

        // 实体注册
        ModelMeta entityMeta = DataUtil2.transMap2ModelMeta(entityTemp);
        // No parents are set, so model properties are not inherited through the engine; they are
        // merged in explicitly for the caches further down.
        entityMeta.setParents(Collections.emptyList());

        // Raw serial numbers, which may contain null for a missing value.
        List<Integer> serialNumbers = extendedProperties.stream().map(p -> MapUtils.getInteger(p, "serial_number")).collect(Collectors.toList());
        // Despite its name, this list keeps only the non-null, non-zero numbers; duplicates remain
        // in it.
        List<Integer> distinctSerialNumbers = serialNumbers.stream().filter(p -> p != null && p != 0).collect(Collectors.toList());

        // The block is entered when any number is missing or zero, or any two raw numbers are
        // equal; for [5, 0, null] the sizes differ (3 versus 1), and for [5, 5] the distinct count
        // is 1 against 2.
        if ((serialNumbers.size() != distinctSerialNumbers.size()) || (serialNumbers.size() != serialNumbers.stream().distinct().count())) {
            Integer currentMaxSerialNumber = null;
            if (distinctSerialNumbers.size() > 0) {
                // The highest valid number is where new numbering continues.
                currentMaxSerialNumber = Collections.max(distinctSerialNumbers);
            }
            if (currentMaxSerialNumber == null) {
                // With no valid number at all, numbering continues after 10000, so the first
                // assigned number is 10001.
                currentMaxSerialNumber = 10000;
            }

            List<Map<String, Object>> updateExtendedProperties = new ArrayList<>();
            for (Map<String, Object> extendedProperty : extendedProperties) {
                // Only properties whose number is missing or 0 are renumbered; for [5, 0, null]
                // they receive 6 and 7, while duplicates such as [5, 5] are left as they are.
                if (MapUtils.getIntValue(extendedProperty, "serial_number", 0) == 0) {
                    // The property map is updated in place, so the property metas built below
                    // already carry the new number.
                    extendedProperty.put("serial_number", ++currentMaxSerialNumber);
                    // Copied into a final variable because the anonymous map initialiser cannot
                    // capture the changing counter.
                    Integer finalCurrentMaxSerialNumber = currentMaxSerialNumber;
                    // Each update row carries only the property id and its new serial number.
                    updateExtendedProperties.add(new HashMap<String, Object>() {{
                        put("serial_number", finalCurrentMaxSerialNumber);
                        put("id", extendedProperty.get("id"));
                    }});
                }
            }
            if (!updateExtendedProperties.isEmpty()) {
                logger.info("建模服务-->正在初始化物实体{}的属性序号", entityId);
                // Writes the new numbers back to iiot_thing_property so later loads read the same
                // numbers.
                rs.getMeta().get("iiot_thing_property").batchUpdate(updateExtendedProperties);
            }
        }


        // The model's attributes are the renamed copy, so its name attribute is "<id>_<name>".
        entityMeta.setAttrs(entityTemp);
        entityMeta.setType(ModelTypeEnum.Memory);
        entityMeta.setIsAbstract(Bool.True);
        // The App argument is set before the three register calls that follow, which read the
        // record-set meta.
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(entityMeta);
        rs.getMeta().registerMemoryModel(entityMeta);
        rs.getMeta().registerMemoryBaseMeta(entityMeta);

        // 物实体属性注册
        // 批量注册
        List<BaseMeta> baseMetaList = new ArrayList<>();
        for (Map<String, Object> extendedProperty : extendedProperties) {
            // Each property meta keeps the raw row as attributes and points to the entity meta as
            // its model and parent path.
            PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(extendedProperty);
            propertyMeta.setAttrs(extendedProperty);
            propertyMeta.setModel(entityMeta);
            propertyMeta.setParentPath(entityMeta.getId());
            baseMetaList.add(propertyMeta);
        }
        // Tenant id comes from the caller's map, which the copy left unchanged.
        registerBaseMetaBatch(rs, entityId, (String) entity.get("tenant_id"), baseMetaList);

        ModelUtil.refreshModelMetaById(rs.getMeta(), entityId);

        // The caches below cover the extended properties plus the properties of the entity's
        // model.
        List<Map<String, Object>> allProperties = new ArrayList<>();
        // 需要将所属行业模型的属性，一块考虑进去
        allProperties.addAll(extendedProperties);

        String modelId = MapUtils.getString(entity, "model_id");
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        if (modelMeta != null && modelMeta.getProperties() != null && modelMeta.getProperties().size() > 0) {
            List<Map<String, Object>> allPropertiesByModel = modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
            allProperties.addAll(allPropertiesByModel);
        }

        // 记录属性缓存
        for (Map<String, Object> propertyItem : allProperties) {
            // Records the serial number of each property under the entity id and custom property
            // id.
            String serialNumber = MapUtils.getString(propertyItem, "serial_number");
            String pid = MapUtils.getString(propertyItem, "custom_property_id");
            CacheManager.PropertyCache.putProperty(entityId, pid, serialNumber);

            String status = MapUtils.getString(propertyItem, "status");
            String dataSaveMode = MapUtils.getString(propertyItem, "data_save_mode");
            // For data_save_mode "4" with status "1" the custom id is added to a per-entity set
            // keyed by the original id; computeIfAbsent creates the concurrent set once.
            if ("4".equals(dataSaveMode) &&
                    "1".equals(status)) {
                CacheManager.EntityStoreConfig_Four.computeIfAbsent(DataUtil2.transFinalId2OriginalId(entityId), p -> new ConcurrentSkipListSet<>()).add(pid);
            }

            // 存储虚拟关系缓存
            String isLinearRelationship = MapUtils.getString(propertyItem, "is_linear_relationship");
            String propertySource = MapUtils.getString(propertyItem, "property_source");
            String script = MapUtils.getString(propertyItem, "linear_relationship_exp");
            String triggerMode = MapUtils.getString(propertyItem, "trigger_mode");
            // The ordered reference chain is computed over all properties; the property itself is
            // removed, and an empty chain is not stored.
            List<String> quoteChain = PropertyUtil.getOrderedProperties(allProperties, pid, MapUtils.getString(propertyItem, "name"));
            quoteChain.remove(pid);

            if (CollectionUtils.isNotEmpty(quoteChain)) {
                CacheManager.QuoteCache.putTwo(entityMeta.getName(), pid, quoteChain);
            }

            // Scripts are cached only for nonlinear properties whose property_source is not "3",
            // whose script is not blank and whose status is "1".
            if ("nonlinear".equals(isLinearRelationship) &&
                    !"3".equals(propertySource) &&
                    StringUtils.isNotBlank(script) &&
                    "1".equals(status)) {
                CacheManager.QuoteCache.putScript(entityMeta.getName(), pid, script);

                // defaultString turns a null trigger mode into "", so the switch never sees null;
                // modes other than "1" and "3" store only the script.
                switch (StringUtils.defaultString(triggerMode)) {
                    case "1":
                        CacheManager.QuoteCache.putOne(entityMeta.getName(), pid);
                        break;
                    case "3":
                        // Script variables are matched against the name or custom_property_id of
                        // the entity meta's own properties, and the matching meta names are
                        // stored; model properties are not matched here.
                        Set<String> names = PropertyUtil.getVariables(script);
                        Set<String> pids = entityMeta.getProperties().stream().filter(p -> {
                            return names.contains(p.getAttrAsStr("name")) || names.contains(p.getAttrAsStr("custom_property_id"));
                        }).map(BaseMeta::getName).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(pids)) {
                            CacheManager.QuoteCache.putThree(entityMeta.getName(), pid, pids);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Re-registers one entity as a memory model from its current database row and reruns reference
     * computation; unlike registerMetaModelToEngine it has no enable filter, reads only
     * property_type "2", assigns no serial numbers and fills no CacheManager cache.
     */
    public void updateMetaModelToEngine(RecordSet rs, String entityId) {
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(
                Filter.equal("id", entityId),
                Collections.singletonList("*"),
                1,
                0,
                ""
        );
        if (CollectionUtils.isEmpty(entityList)) {
            // A missing entity raises ThingException before anything is registered.
            throw new ThingException("物实体【" + entityId + "】不存在");
        }

        // 实体注册
        Map<String, Object> entity = entityList.get(0);
        // The fetched row itself is renamed to "<id>_<name>" and used as the model's attributes.
        entity.put("name", entityId + "_" + MapUtils.getString(entity, "name"));
        ModelMeta entityMeta = DataUtil2.transMap2ModelMeta(entity);
        entityMeta.setParents(Collections.emptyList());
        entityMeta.setAttrs(entity);
        entityMeta.setType(ModelTypeEnum.Memory);
        entityMeta.setIsAbstract(Bool.True);
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);
        rs.getMeta().registerBaseMeta(entityMeta);
        rs.getMeta().registerMemoryModel(entityMeta);
        rs.getMeta().registerMemoryBaseMeta(entityMeta);

        // 查扩展属性
        List<Map<String, Object>> propertyList = rs.getMeta().get("iiot_thing_property").search(
                Filter.equal("entity_id", entityId).and(Filter.equal("property_type", "2")),
                Collections.singletonList("*"),
                10000,
                0,
                ""
        );
        // Without extended properties the entity model is still registered, just with no property
        // metas attached.
        if (CollectionUtils.isNotEmpty(propertyList)) {
            // 属性注册
            // 批量注册
            List<BaseMeta> baseMetaList = new ArrayList<>();
            for (Map<String, Object> property : propertyList) {
                PropertyMeta propertyMeta = DataUtil2.transMap2PropertyMeta(property);
                propertyMeta.setAttrs(property);
                propertyMeta.setModel(entityMeta);
                propertyMeta.setParentPath(entityMeta.getId());
                baseMetaList.add(propertyMeta);
            }
            registerBaseMetaBatch(rs, entityId, (String) entity.get("tenant_id"), baseMetaList);
        }


        ModelUtil.refreshModelMetaById(rs.getMeta(), entityId);

        // Uses the entity meta's properties after registerBaseMetaBatch attached them, then
        // appends the model's properties.
        List<Map<String, Object>> allProperties = entityMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
        // 需要将所属行业模型的属性，一块考虑进去
        String modelId = MapUtils.getString(entity, "model_id");
        ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);
        if (modelMeta != null && modelMeta.getProperties() != null && modelMeta.getProperties().size() > 0) {
            List<Map<String, Object>> allPropertiesByModel = modelMeta.getProperties().stream().map(BaseMeta::getAttrs).collect(Collectors.toList());
            allProperties.addAll(allPropertiesByModel);
        }

        // Reference computation over the combined list is left to iiot_thing_property.
        rs.getMeta().get("iiot_thing_property").call("computeReferences",
                entityMeta, allProperties);
    }

    /**
     * Adds property metas to their owning models in the dynamic engine container and builds each
     * model; a null list returns before the refresh at the end.
     */
    public void registerBaseMetaBatch(RecordSet rs, String entityId, String tenantId, List<BaseMeta> baseMetas) {
        if (null == baseMetas) {
            return;
        }

        // The container's meta map is mutated directly, so models and properties become visible by
        // id as soon as they are put.
        Map<String, BaseMeta> metas = EngineContainer.getDynamicContainer().getMetas();
        // Groups by owning model id, ignoring elements that are not PropertyMeta or whose model id
        // is null.
        Map<String, List<BaseMeta>> groupedPropertyMetaList = baseMetas.stream()
                .filter(baseMeta -> baseMeta instanceof PropertyMeta)
                .filter(baseMeta -> ((PropertyMeta) baseMeta).getModel().getId() != null)
                .collect(Collectors.groupingBy(baseMeta -> ((PropertyMeta) baseMeta).getModel().getId()));

        for (Map.Entry<String, List<BaseMeta>> entry : groupedPropertyMetaList.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                // All metas in a group share the same model id, so the first one's model stands
                // for the group.
                ModelMeta modelMeta = ((PropertyMeta) entry.getValue().get(0)).getModel();
                metas.put(modelMeta.getId(), modelMeta);
                List<BaseMeta> propertyMetaList = entry.getValue();
                propertyMetaList.forEach(p -> {
                    PropertyMeta propertyMeta = (PropertyMeta) p;
                    modelMeta.addProperty(propertyMeta);
                    metas.put(propertyMeta.getId(), propertyMeta);
                });
                // The builder for the model's type adds the model, now holding its properties, to
                // the dynamic container.
                MetaModelBuilderFactory.getMetaModelBuilder(modelMeta.getType()).buildAdd(modelMeta, EngineContainer.getDynamicContainer());
            }
        }

        ModelUtil.refreshModelMetaById(rs.getMeta(), entityId);
    }

    /**
     * For each id with a registered entity meta, removes its property-cache entries and its engine
     * meta; ids with no meta are skipped.
     */
    public void removeMetaModelFromEngine(RecordSet rs, Set<String> entityIds) {
        rs.getMeta().addArgument("App", ThingConstant.CURRENT_APP_NAME);

        for (String entityId : entityIds) {
            ModelMeta entityMeta = ModelUtil.getEntityMetaById(rs, entityId);
            if (entityMeta == null) {
                continue;
            }

            // 移除缓存
            Collection<PropertyMeta> properties = entityMeta.getProperties();
            for (PropertyMeta property : properties) {
                String serialNumber = property.getAttrAsStr("serial_number");
                // Removal is keyed by entity id and serial number, the same pair stored by
                // CacheManager.PropertyCache.putProperty during registration.
                CacheManager.PropertyCache.removeProperty(entityId, serialNumber);
            }

            // engine移除
            rs.getMeta().removeBaseMeta(DataUtil2.transOriginalId2FinalId(entityId));
            ModelUtil.id2ModelMeta.remove(entityId);
        }
    }

    /**
     * 懒加载网关及其下启用设备的实体信息和测点缓存，异常只记录日志
     */
    public void lazyInitByGatewayId(RecordSet rs, String gatewayId) {
        // Wraps the list variant for a single gateway, so any exception is logged instead of
        // reaching the caller.
        try {
            lazyInitByGatewayIds(rs, Arrays.asList(gatewayId));
        } catch (Exception e) {
            logger.error("ThingEntityForRegister 设备懒加载异常，gatewayId:{}", gatewayId, e);
        }
    }

    /**
     * 懒加载网关及其下启用设备的实体信息和测点缓存
     */
    public void lazyInitByGatewayIds(RecordSet rs, List<String> gatewayIds) {

        // 查询
        List<String> loadEntityIds = new ArrayList<>(gatewayIds);

        // Loads the listed gateways themselves plus every enabled device under them; the gateways'
        // own enable state is not checked here.
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.call("search_origin",
                Filter.equal("is_enable", "1").and(Filter.in("gateway", gatewayIds)),
                Collections.singletonList("id"), 100000, 0, "");
        List<String> deviceIdList = deviceList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
        loadEntityIds.addAll(deviceIdList);
        // registerEntities filters only by id, so every id in this list that exists in the
        // database is loaded.
        registerEntities(rs, loadEntityIds);
    }

    /**
     * Registers only those enabled devices under the gateway that have no RS_ENTITY_INFO record
     * yet; the gateway itself is not included.
     */
    public void checkAndInitEntities(RecordSet rs, String gatewayId) {
        // 查询
        List<String> loadEntityIds = new ArrayList<>();
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.call("search_origin",
                Filter.equal("is_enable", "1").and(Filter.equal("gateway", gatewayId)),
                Collections.singletonList("id"), 100000, 0, "");

        if (CollectionUtils.isEmpty(deviceList)) {
            logger.warn("接入与建模-->checkAndInitEntities-->网关{}下没有设备", gatewayId);
            return;
        }
        List<String> deviceIdList = deviceList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());

        // A single query fetches the in-memory records for all devices, and each device is then
        // looked up in that result.
        List<Map<String, Object>> entityInfoMapList = Rs.RS_ENTITY_INFO.search(Filter.in("id", deviceIdList), Collections.singletonList("id"), 100000, 0, "");
        // For example, with devices D1 and D2 and a record only for D1, only D2 is queued for
        // loading.
        for (String deviceId : deviceIdList) {
            if (CollectionUtils.isEmpty(entityInfoMapList) || !entityInfoMapList.stream()
                    .anyMatch(entityInfoMap -> MapUtils.getString(entityInfoMap, "id").equals(deviceId))) {
                loadEntityIds.add(deviceId);
            }
        }

        if (CollectionUtils.isEmpty(loadEntityIds)) {
            return;
        }
        logger.info("接入与建模-->checkAndInitEntities-->网关{}下缺少设备缓存数据，开始初始化设备数据，实体列表{}", gatewayId, loadEntityIds);
        registerEntities(rs, loadEntityIds);
    }

    /**
     * Requires the entity to be enabled in the database, then registers it whether or not it is
     * already cached.
     */
    public void checkAndInitEntity(RecordSet rs, String entityId) {
        // 查询
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.call("search_origin",
                Filter.equal("is_enable", "1").and(Filter.equal("id", entityId)),
                Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isEmpty(deviceList)) {
            logger.warn("接入与建模-->checkAndInitEntity-->数据库没有找到启用的实体[{}]", entityId);
            return;
        }

        List<String> loadEntityIds = new ArrayList<>();
        loadEntityIds.add(entityId);
        logger.info("接入与建模-->checkAndInitEntity-->开始注册实体信息{}", entityId);
        registerEntities(rs, loadEntityIds);
    }


    /**
     * Repeats the load stages of initTagValuesByFilter for the given ids, catching failures per
     * entity, reading each entity's tag-value hash separately, and finally binding the ids to this
     * service.
     */
    public void registerEntities(RecordSet rs, List<String> loadEntityIds) {
        Filter filter = new Filter();
        filter.and(Filter.in("id", loadEntityIds));

        // 查数据库
        rs.getMeta().addArgument("useDisplayForModel", false);
        List<Map<String, Object>> entities = rs.search(filter, Arrays.asList("name", "model_id", "create_date", "networkmode",
                "conn_account", "conn_password", "gateway", "entity_type", "keep_original_message", "first_original_message_time", "mark", "online_version", "data_format",
                "cert_file_key", "old_cert_file_key", "auth_type", "old_cert_file_remain_type", "tenant_id"), 100000000, null, null);
        logger.info("ThingEntityForRegister 初始化实体信息 建模服务-->网关连接IOT平台，加载设备实体数量：{}", CollectionUtils.isEmpty(entities) ? 0 : entities.size());
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->加载设备实体数量：" + (CollectionUtils.isEmpty(entities) ? 0 : entities.size()));
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }

        // As in initTagValuesByFilter, only entities missing from the Redis hash get a new Redis
        // entry.
        Set<String> allEntityIds = (Set<String>) Rs.RS_REDIS.call("hkeys", "iiot:data:entity_info");
        if (allEntityIds == null) {
            allEntityIds = new HashSet<>();
        }
        Set<String> finalAllEntityIds = allEntityIds;
        List<Map<String, Object>> notCacheEntities = entities.stream().filter(p -> !finalAllEntityIds.contains(MapUtils.getString(p, "id"))).collect(Collectors.toList());

        ConcurrentHashMap<String, String> entityInfoMap = new ConcurrentHashMap<>();
        notCacheEntities.forEach(notCacheEntity -> {
            // A failure while building one entity's entry is logged and skips only that entity.
            try {
                // 加载所有设备的entityInfo信息到redis缓存
                HashMap<String, Object> values = new HashMap<String, Object>() {{
                    // 统一设置建模ID
                    put("model_id", MapUtils.getString(notCacheEntity, "model_id"));
                    put("gateway", MapUtils.getString(notCacheEntity, "gateway"));
                    put("keep_original_message", notCacheEntity.get("keep_original_message"));
                    put("first_original_message_time", notCacheEntity.get("first_original_message_time"));
                    put("online_version", notCacheEntity.get("online_version"));
                    put("data_format", notCacheEntity.get("data_format"));
                }};
                // 直连设备才用到
                if ("directConn".equals(MapUtils.getString(notCacheEntity, "networkmode"))) {
                    values.put("account", MapUtils.getString(notCacheEntity, "conn_account"));
                    values.put("password", MapUtils.getString(notCacheEntity, "conn_password"));
                    values.put("cert_file_key", MapUtils.getString(notCacheEntity, "cert_file_key"));
                    values.put("old_cert_file_key", MapUtils.getString(notCacheEntity, "old_cert_file_key"));
                    values.put("auth_type", MapUtils.getString(notCacheEntity, "auth_type"));
                    values.put("old_cert_file_remain_type", MapUtils.getString(notCacheEntity, "old_cert_file_remain_type"));
                }
                entityInfoMap.put(MapUtils.getString(notCacheEntity, "id"), JSONHelper.toJSONString(values));
            } catch (Exception e1) {
                logger.error("ThingEntityForRegister 初始化实体信息 建模服务，设备懒加载设备数据异常, 设备:{}", notCacheEntity, e1);
            }
        });

        // 批量写入redis
        if (MapUtils.isNotEmpty(entityInfoMap)) {
            Rs.RS_REDIS.call("hmset", "iiot:data:entity_info", entityInfoMap);
        }
        logger.info("ThingEntityForRegister 初始化实体信息 建模服务-->redis缓存设备信息数量：{}", entityInfoMap.size());

        // 重新注册设备信息到内存缓存
        entities.forEach(p -> {
            // Every loaded entity is upserted into memory even if its Redis entry already existed.
            try {
                String entity_id = MapUtils.getString(p, "id");
                String model_id = MapUtils.getString(p, "model_id");
                Map<String, Object> entityInfoValues = new HashMap<String, Object>() {{
                    put("id", entity_id);
                    // 统一设置建模ID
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
                    String gateway = MapUtils.getString(p, "gateway");
                    entityInfoValues.put("gateway", gateway);
                }
                // As in initTagValuesByFilter; a failure is only logged.
                upsertEntityInfo(entityInfoValues);
            } catch (Exception e1) {
                logger.error("ThingEntityForRegister 初始化实体信息 建模服务，懒加载初始化iiot_entity_info信息异常, 设备信息:{}", p, e1);
            }
        });
        logger.info("ThingEntityForRegister 初始化实体信息 建模服务-->内存缓存设备信息数量：{}", entities.size());

        logger.info("ThingEntityForRegister 初始化实体信息 建模服务-->开始获取redis测点缓存");
        ConcurrentHashMap<String, String> allValues = new ConcurrentHashMap<>();
        Set<String> keys = new HashSet<>();
        // Keys come from the requested ids, not from the rows found, so hashes are read even for
        // ids the database query did not return.
        for (String loadEntityId : loadEntityIds) {
            String key = ThingConstant.getTagValueKey(loadEntityId);
            keys.add(key);
        }
        keys.forEach(p -> {
            // One hgetAll call per key, with no batching.
            Map<String, String> values = (Map<String, String>) Rs.RS_REDIS.call("hgetAll", p);
            allValues.putAll(values);
        });

        logger.info("ThingEntityForRegister 初始化实体信息 建模服务-->完成获取redis测点缓存，数量：{}", allValues.size());

        // 重新注册模型，标签等信息
        logger.info("ThingEntityForRegister 初始化实体信息 建模服务-->开始初始化测点内存");

        AtomicInteger tagValueCounter = new AtomicInteger(0);
        AtomicInteger counter = new AtomicInteger(0);
        // A failure for one entity is logged, and the remaining entities are still processed.
        entities.forEach(entity -> {
            try {
                String eId = MapUtils.getString(entity, "id");
                String eName = MapUtils.getString(entity, "name");
                String eModelId = MapUtils.getString(entity, "model_id");

                if (StringUtils.isBlank(eModelId)) {
                    logger.error("ThingEntityForRegister 初始化实体信息 建模服务-->实体（{}）的模型ID为空", eId);
                    KeyLogUtils.error(Rs.RS_LOG, "建模服务-->实体（" + eId + "）的模型ID为空");
                    return;
                }
                initModelPropertyTagValue(rs, eId, eName, eModelId, allValues, tagValueCounter, counter);
                initEntityPropertyTagValue(rs, eId, eName, eModelId, allValues, tagValueCounter, counter);
            } catch (Exception e1) {
                logger.error("ThingEntityForRegister 初始化实体信息 建模服务-->懒加载初始化测点失败，设备:{}", entity, e1);
                KeyLogUtils.error(Rs.RS_LOG, "建模服务-->初始化测点内存异常，设备：" + entity);
            }
        });
        logger.info("ThingEntityForRegister 初始化实体信息 建模服务-->初始化测点内存完成，测点数量：{}", tagValueCounter.get());
        KeyLogUtils.info(Rs.RS_LOG, "建模服务-->初始化测点内存完成，测点数量：" + tagValueCounter.get());

        // 非单机部署时，将实体注册到当前服务
        try {
            // Service registration runs after all tag initialisation, even if some entities
            // failed; its own failure is only logged.
            RegisterToServiceAfterInitTagValue(rs, loadEntityIds);
        } catch (Exception e) {
            logger.error("ThingEntityForRegister 初始化实体信息 lazyInitByGatewayIds-->processScheduleReplica失败", e);
        }
    }

    /**
     * Returns true only if the gateway and every enabled device under it have an RS_ENTITY_INFO
     * record, and each record's entity meta and model meta can be found.
     */
    public boolean hasAllInfoByGatewayId(RecordSet rs, String gatewayId) {
        // 查询
        List<String> loadEntityIds = new ArrayList<>();
        loadEntityIds.add(gatewayId);
        List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.call("search_origin",
                Filter.equal("is_enable", "1").and(Filter.equal("gateway", gatewayId)),
                Collections.singletonList("id"), 100000, 0, "");
        List<String> deviceIdList = deviceList.stream().map(p -> MapUtils.getString(p, "id")).collect(Collectors.toList());
        loadEntityIds.addAll(deviceIdList);

        // 校验这些id的基本信息是否都有加载到内存
        List<Map<String, Object>> entityInfoMapList = Rs.RS_ENTITY_INFO.search(Filter.in("id", loadEntityIds),
                Stream.of("id", "model_id").collect(Collectors.toList()), 100000, 0, "");

        List<String> missingEntityIds = new ArrayList<>();
        for (String entityId : loadEntityIds) {
            // Linear search in the fetched records for each id.
            boolean found = entityInfoMapList.stream().anyMatch(entityInfoMap -> entityId.equals(MapUtils.getString(entityInfoMap, "id")));

            if (!found) {
                missingEntityIds.add(entityId);
            }
        }
        // Any missing record fails the check before the meta lookups run.
        if (CollectionUtils.isNotEmpty(missingEntityIds)) {
            logger.warn("ThingEntityForRegister hasAllInfoByGatewayId-->部分设备信息尚未初始化到内存，缺失的设备ID列表: {}", String.join(",", missingEntityIds));
            return false;
        }


        // 校验基本模型是否都已加载到内存
        for (Map<String, Object> entityMap : entityInfoMapList) {
            // 获取实体模型
            String entityId = MapUtils.getString(entityMap, "id");
            // Both meta lookups go through Rs.RS_TAG rather than the passed record set, and the
            // first missing meta ends the check.
            ModelMeta entityMeta = ModelUtil.getEntityMetaById(Rs.RS_TAG, entityId);
            if (entityMeta == null) {
                logger.warn("ThingEntityForRegister hasAllInfoByGatewayId-->实体内存模型不存在: {}", entityId);
                return false;
            }

            // 获取基本模型
            String modelId = MapUtils.getString(entityMap, "model_id");
            ModelMeta modelMeta = ModelUtil.getModelMetaById(Rs.RS_TAG, modelId);
            if (modelMeta == null) {
                logger.warn("ThingEntityForRegister hasAllInfoByGatewayId-->模型内存模型不存在: {}", modelId);
                return false;
            }
        }
        return true;
    }

    /**
     * Outside the SINGLE deployment, asks the ApiProxy sidecar to bind the loaded ids to this
     * service, retrying while it reports failure.
     */
    private void RegisterToServiceAfterInitTagValue(RecordSet rs, List<String> loadEntityIds) {
        // An exact, case-sensitive match on "SINGLE"; every other deployment value goes to the
        // sidecar.
        if ("SINGLE".equals(ThingConstant.DEPLOYMENT)) {
            // 单机部署无需注册到服务
            logger.info("建模服务-->设备懒加载执行调度：设备实体的测点初始化完成：{}", loadEntityIds);
        } else {
            RecordSet sideCar = rs.getMeta().get("ApiProxy");
            Boolean succeed = (Boolean) sideCar.call("registerAndRemoveResourcesToService", loadEntityIds, ThingConstant.CURRENT_SERVICE_NAME);
            logger.info("建模服务-->设备懒加载执行调度：registerAndRemoveResourcesToService({},{})，{}", loadEntityIds, ThingConstant.CURRENT_SERVICE_NAME, Boolean.FALSE.equals(succeed) ? "失败" : "成功");
            // 重试
            int i = 0;
            // Retries run only while the result is exactly FALSE, at most 10 times with 200 ms
            // sleeps, about 2 s of waiting in the worst case; a null result is not retried and
            // ends in the error branch below.
            try {
                while (i++ < 10 && Boolean.FALSE.equals(succeed)) {
                    Thread.sleep(200);
                    succeed = (Boolean) sideCar.call("registerAndRemoveResourcesToService", loadEntityIds, ThingConstant.CURRENT_SERVICE_NAME);
                    logger.warn("建模服务-->设备懒加载执行调度：registerAndRemoveResourcesToService重试{}次，{}", i, Boolean.FALSE.equals(succeed) ? "失败" : "成功");
                    KeyLogUtils.warn(Rs.RS_LOG, "建模服务-->设备懒加载执行调度：registerAndRemoveResourcesToService重试" + i + "次," + (Boolean.FALSE.equals(succeed) ? "失败" : "成功"));
                }
            } catch (InterruptedException e) {
            }

            if (Boolean.TRUE.equals(succeed)) {
                logger.info("建模服务-->设备懒加载执行调度：设备实体的测点初始化完成：{}", loadEntityIds);
            } else {
                logger.error("建模服务-->设备懒加载执行调度：边车接口（registerResourcesToService）调用失败，参数：{},{}", loadEntityIds, ThingConstant.CURRENT_SERVICE_NAME);
                KeyLogUtils.error(Rs.RS_LOG, "建模服务-->设备懒加载执行调度：边车接口（registerResourcesToService）调用失败，参数：" + loadEntityIds + "," + ThingConstant.CURRENT_SERVICE_NAME);
            }
        }
    }

    /**
     * An upsert of the in-memory entity info: an existing record is updated in place, so repeated
     * initialisation does not create duplicates.
     */
    private static void upsertEntityInfo(Map<String, Object> entityInfoValues) {
        String entityId = (String) entityInfoValues.get("id");
        // Existence is decided by counting records with this id; browse then opens the record
        // under the same id for the update.
        if (Rs.RS_ENTITY_INFO.count(Filter.equal("id", entityId)) > 0) {
            Rs.RS_ENTITY_INFO.browse(entityId).update(entityInfoValues);
        } else {
            Rs.RS_ENTITY_INFO.create(entityInfoValues);
        }
    }
}
