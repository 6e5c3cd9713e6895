/*
 * Caches forwarding configuration records for an OPC UA data service and keeps process-wide
 * forwarding counters. On create and update, each "entityId|propertyId" entry in
 * thing_entity_property_ids is looked up in iiot_thing_property. The results become per-entity
 * lists of custom_property_id, stored as thing_entity_custom_property_ids before the parent model
 * saves the record. incrStatTotal and incrStatSuccessTotal bump per-config counters held in static
 * maps. The first incrStatTotal call asks iiot_task_scheduler to run startUpdateRedisStat, which
 * every ten seconds adds the pending counts into Redis hashes and subtracts what it flushed.
 * getModelId memoizes entity-to-model lookups in a static map.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.main;

import com.lanrilor.iiot.apps.dataserviceopcua.common.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registered name here is the same string incrStatTotal passes to the scheduler, so renaming
 * the model also changes which model the flush loop runs on.
 */
@Model(name = "iiot_forwardconfig_opcua_cache",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "OPCUA转发配置缓存模型")
public class OpcuaForwardConfigCache extends BaseModel<OpcuaForwardConfigCache> {
    @Property(displayName = "转发协议ID", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String forward_id;
    @Property(displayName = "转发协议名称", dataType = DataType.STRING)
    @Validate.NotBlank
    private String forward_name;
    @Property(displayName = "转发配置ID", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String forward_config_id;
    @Property(displayName = "转发配置名称", dataType = DataType.STRING)
    @Validate.NotBlank
    private String name;
    @Property(displayName = "物模型ID", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String model_id;
    /**
     * Read together with use_all_entity, which is declared as a separate flag next to this
     * explicit list.
     */
    @Property(displayName = "物实体ID集合", dataType = DataType.LIST)
    private List<String> entity_ids;
    @Property(displayName = "应用全实体")
    private Boolean use_all_entity;
    @Property(displayName = "发送方式设置", defaultValue = "direct")
    @Selection(values = {@Option(label = "上报即转发", value = "direct")})
    private String dispatcher_config;
    @Property(displayName = "转发事件类型", defaultValue = "working_data", dbIndex = true)
    @Selection(values = {@Option(label = "工况数据", value = "working_data"), @Option(label = "报警事件", value = "alarm")})
    private String event_mode;
    @Property(displayName = "消息格式", dataType = DataType.TEXT)
    private String message_format;
    @Property(displayName = "消息格式类型", defaultValue = "json")
    @Selection(values = {@Option(label = "json", value = "json"),
            @Option(label = "xml", value = "xml"),
            @Option(label = "custom", value = "custom")})
    private String message_format_type;
    @Property(displayName = "终止符", defaultValue = "%")
    private String terminator;
    @Property(displayName = "变量标识符", defaultValue = "$", dataType = DataType.STRING)
    private String variable_flag;
    @Property(displayName = "键值对分隔符", defaultValue = ":", dataType = DataType.STRING)
    private String kv_separator;
    /**
     * Declared as String but tagged DataType.MAP; create defaults it to an empty string when
     * absent.
     */
    @Property(displayName = "数据关联", dataType = DataType.MAP)
    private String data_binding;
    /**
     * Same String/MAP pairing as data_binding, but update replaces an explicit null here with an
     * empty HashMap rather than an empty string.
     */
    @Property(displayName = "表达式", dataType = DataType.MAP)
    private String expression;
    @Validate.NotBlank
    @Property(displayName = "应用全属性")
    private Boolean use_all_properties;
    @Property(displayName = "需要监听的模型属性CUSTOM_PROPERTY_ID集合", dataType = DataType.LIST)
    private List<String> thing_custom_property_ids;
    /**
     * Although typed as a map, create and update read this key from the incoming values as a list
     * of "entityId|propertyId" strings.
     */
    @Property(displayName = "需要监听的实体属性PROPERTY_ID集合", dataType = DataType.MAP)
    private Map<String, List<String>> thing_entity_property_ids;
    /**
     * Derived by create and update from thing_entity_property_ids and overwritten whenever that
     * list is non-empty.
     */
    @Property(displayName = "需要监听的实体属性CUSTOM_PROPERTY_ID集合", dataType = DataType.MAP)
    private Map<String, List<String>> thing_entity_custom_property_ids;

    /**
     * Filled only by getModelId and never cleared in this class, so a mapping lasts as long as the
     * class stays loaded.
     */
    private static ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();
    /**
     * Package-private static counters keyed by forward_config_id and shared by every instance;
     * each value holds the count not yet flushed to Redis.
     */
    static Map<String, AtomicLong> statTotalCount = new ConcurrentHashMap<>();
    static Map<String, AtomicLong> statSuccessCount = new ConcurrentHashMap<>();
    /**
     * Guards the one-time scheduling of startUpdateRedisStat.
     */
    private static Boolean updateRedisStarted = false;
    /**
     * Ends the flush loop when true; this class only ever sets it to false.
     */
    private static Boolean statStop = false;

    private static final Logger logger = LoggerFactory.getLogger(OpcuaForwardConfigCache.class);

    /**
     * A cache hit skips the remote call; a miss asks iiot_thing_entity with a token attached, and
     * a blank answer throws AppException before anything is cached, so blanks are never memoized.
     */
    public String getModelId(RecordSet rs, String entityId) {
        if (entity2Model.containsKey(entityId)) {
            return entity2Model.get(entityId);
        }
        RecordSet iiotThingEntity = rs.getMeta().get("iiot_thing_entity");
        CommonUtils.setToken(iiotThingEntity);
        String modelId = iiotThingEntity.call("getModelId", entityId);
        if (StringUtils.isBlank(modelId)) {
            throw new AppException(String.format("转发服务-->根据实体ID【%s】未获取到模型ID", entityId));
        }
        entity2Model.put(entityId, modelId);
        return modelId;
    }

    /**
     * 总统计信号添加：每次进行转发统计+1
     *
     * @param rs
     */
    public void incrStatTotal(RecordSet rs, String forward_config_id){
        // Double-checked start so only the first caller schedules the flush loop, and later calls
        // skip the lock entirely.
        if(!updateRedisStarted){
            synchronized (this){
                if(!updateRedisStarted){
                    // Passes this model's name and the method name so the scheduler invokes
                    // startUpdateRedisStat; no extra arguments are sent.
                    rs.getMeta().get("iiot_task_scheduler").call("realTimeTask", "iiot_forwardconfig_opcua_cache", "startUpdateRedisStat", null);
                }
                updateRedisStarted = true;
            }
        }
        AtomicLong count;
        // The first count for an id starts at 1 and later calls increment the same object. For
        // example, three calls for "c1" leave 3 pending until the next flush.
        if(!statTotalCount.containsKey(forward_config_id)){
            count = new AtomicLong(1);
        } else {
            count = statTotalCount.get(forward_config_id);
            count.incrementAndGet();
        }
        statTotalCount.put(forward_config_id, count);
    }

    public void incrStatSuccessTotal(RecordSet rs, String forward_config_id){
        // Blank ids are ignored here, while incrStatTotal counts whatever id it receives.
        if(StringUtils.isBlank(forward_config_id)){
            return;
        }
        AtomicLong count = null;
        if (!statSuccessCount.containsKey(forward_config_id)) {
            count = new AtomicLong(1);
        } else {
            count = statSuccessCount.get(forward_config_id);
            count.incrementAndGet();
        }
        statSuccessCount.put(forward_config_id, count);
    }

    /**
     * 定时刷入redis线程
     * @param rs
     */
    public void startUpdateRedisStat(RecordSet rs){
        logger.info("转发服务，启动统计功能定时器");
        // Reset before looping so the loop can run again after having been stopped.
        statStop = false;
        while (!statStop){
            updateRedisStat(rs);
            try {
                // Ten-second flush interval; an interrupt is only logged and the loop carries on.
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                logger.error("转发服务，Thread.sleep异常", e);
            }
        }
    }

    /**
     * 写入Redis
     * @param rs
     */
    public void updateRedisStat(RecordSet rs){
        RecordSet redis = rs.getMeta().get("redis_utils");
        updateRedisStat(redis, statTotalCount, "msg_total");
        updateRedisStat(redis, statSuccessCount, "msg_success");
    }

    private void updateRedisStat(RecordSet redis, Map<String, AtomicLong> statMap, String type){
        for(Map.Entry<String, AtomicLong> totalConfigItem : statMap.entrySet()){
            String configId = totalConfigItem.getKey();
            AtomicLong currentTotal = totalConfigItem.getValue();

            // One hash per config id, with field msg_total or msg_success. For example, "c1" with
            // 5 pending and a stored "12" becomes 17, and the pending count drops to 0.
            String redisKey = String.format("iiot-dataservice:msg:stat:%s", configId);
            String totalByRedis = redis.call("hget", redisKey, type);
            AtomicLong total = new AtomicLong();
            if (totalByRedis != null) {
                // The stored field must parse as a long, otherwise Long.valueOf throws and the
                // flush stops at this entry.
                total.set(Long.valueOf(totalByRedis));
            }
            long delta = currentTotal.get();
            total.addAndGet(delta);

            redis.call("hset", redisKey, type, total.get());
            // clear
            currentTotal.addAndGet(-delta);
            statMap.put(configId, currentTotal);
        }
    }

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // Missing optional keys get empty values, so the stored record carries empty strings or
        // lists rather than absent fields.
        for (Map<String, Object> valueItem : valuesList) {
            valueItem.putIfAbsent("message_format", "");
            valueItem.putIfAbsent("message_format_type", "");
            valueItem.putIfAbsent("terminator", "");
            valueItem.putIfAbsent("variable_flag", "");
            valueItem.putIfAbsent("kv_separator", "");
            valueItem.putIfAbsent("data_binding", "");
            valueItem.putIfAbsent("expression", "");
            valueItem.putIfAbsent("thing_custom_property_ids", new ArrayList<>());
            valueItem.putIfAbsent("thing_entity_property_ids", new ArrayList<>());

            // Each entry must have the form "entityId|propertyId"; the split is on a literal pipe,
            // and an entry without one fails at split[1].
            List<String> thingEntityPropertyIds = (List<String>) MapUtils.getObject(valueItem, "thing_entity_property_ids");
            if (CollectionUtils.isNotEmpty(thingEntityPropertyIds)) {
                Map<String, List<String>> thingEntityPropertyIdMap = new HashMap<>();
                thingEntityPropertyIds.forEach(idStr -> {
                    String[] split = idStr.split("\\|");
                    String entityId = split[0];
                    String propertyId = split[1];

                    // per entity per rs
                    RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
                    CommonUtils.setToken(propertyRs);
                    List<Map<String, Object>> propertyList =
                            propertyRs.search(Filter.equal("id", propertyId), Arrays.asList("id", "custom_property_id"), 1, 0, "");
                    // A property id that matches nothing is skipped silently and adds no entry for
                    // its entity.
                    if (CollectionUtils.isNotEmpty(propertyList)) {
                        Map<String, Object> propertyMap = propertyList.get(0);
                        String customPropertyId = MapUtils.getString(propertyMap, "custom_property_id");
                        // Groups custom ids by entity. For example, ["e1|p1","e1|p2","e2|p3"]
                        // mapping to custom ids a, b and c gives {e1:[a,b], e2:[c]}.
                        thingEntityPropertyIdMap.computeIfAbsent(entityId, p -> new ArrayList<>()).add(customPropertyId);
                    }
                });
                // Only written when the input list is non-empty; otherwise whatever the caller
                // passed under this key is kept.
                valueItem.put("thing_entity_custom_property_ids", thingEntityPropertyIdMap);
            }
        }
        return rs.callSuper(OpcuaForwardConfigCache.class, "create", valuesList);
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Only explicit nulls are replaced, and putIfAbsent treats a null value as absent. Keys
        // the caller omits stay out, so a partial update leaves those stored fields alone.
        if (values.containsKey("message_format") && values.get("message_format") == null) {
            values.putIfAbsent("message_format", "");
        }
        if (values.containsKey("message_format_type") && values.get("message_format_type") == null) {
            values.putIfAbsent("message_format_type", "");
        }
        if (values.containsKey("terminator") && values.get("terminator") == null) {
            values.putIfAbsent("terminator", "");
        }
        if (values.containsKey("variable_flag") && values.get("variable_flag") == null) {
            // Unlike the other text fields, a null variable_flag becomes false rather than an
            // empty string.
            values.putIfAbsent("variable_flag", false);
        }
        if (values.containsKey("kv_separator") && values.get("kv_separator") == null) {
            values.putIfAbsent("kv_separator", "");
        }
        if (values.containsKey("data_binding") && values.get("data_binding") == null) {
            values.putIfAbsent("data_binding", "");
        }
        if (values.containsKey("expression") && values.get("expression") == null) {
            values.putIfAbsent("expression", new HashMap<>());
        }
        if (values.containsKey("thing_custom_property_ids") && values.get("thing_custom_property_ids") == null) {
            values.putIfAbsent("thing_custom_property_ids", new ArrayList<>());
        }
        if (values.containsKey("thing_entity_property_ids") && values.get("thing_entity_property_ids") == null) {
            values.putIfAbsent("thing_entity_property_ids", new ArrayList<>());
        }
        // Same translation as in create, applied to the single values map being updated.
        List<String> thingEntityPropertyIds = (List<String>) MapUtils.getObject(values, "thing_entity_property_ids");
        if (CollectionUtils.isNotEmpty(thingEntityPropertyIds)) {
            Map<String, List<String>> thingEntityPropertyIdMap = new HashMap<>();
            thingEntityPropertyIds.forEach(idStr -> {
                String[] split = idStr.split("\\|");
                String entityId = split[0];
                String propertyId = split[1];

                // per entity per rs
                RecordSet propertyRs = rs.getMeta().get("iiot_thing_property");
                CommonUtils.setToken(propertyRs);
                List<Map<String, Object>> propertyList =
                        propertyRs.search(Filter.equal("id", propertyId), Arrays.asList("id", "custom_property_id"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(propertyList)) {
                    Map<String, Object> propertyMap = propertyList.get(0);
                    String customPropertyId = MapUtils.getString(propertyMap, "custom_property_id");
                    thingEntityPropertyIdMap.computeIfAbsent(entityId, p -> new ArrayList<>()).add(customPropertyId);
                }
            });
            // The freshly built map replaces the stored one as a whole, dropping entities that are
            // no longer listed.
            values.put("thing_entity_custom_property_ids", thingEntityPropertyIdMap);
        }
        return rs.callSuper(OpcuaForwardConfigCache.class, "update", values);
    }
}
