/*
 * Holds OPC UA forwarding configurations as cached data records and keeps process-wide statistics
 * next to them. The persisted fields say which thing model, entities and properties a forward
 * covers, which event kind it sends and how messages are formatted. Static maps hold an
 * entity-to-model lookup and per-configuration message counters. Those counters live in memory
 * until a scheduled task started by incrStatTotal adds them into hashes in the redis_utils model
 * every ten seconds. create and update fill in values for missing or null formatting fields before
 * delegating to the parent model.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.model.main;

import com.lanrilor.iiot.apps.dataserviceopcua.common.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model whose parent is iiot_cache_model, which is what rs.callSuper in
 * create and update reaches.
 */
@Model(
        name = "iiot_forwardconfig_opcua_cache"
        , parent = "iiot_cache_model"
        , type = Model.ModelType.Data
        , displayName = "OPCUA转发配置缓存模型"
)
public class OpcuaForwardConfigCache extends BaseModel {
    /**
     * 转发协议ID
     */
    @Property(displayName = "转发协议ID", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String forward_id;
    /**
     * 转发协议名称
     */
    @Property(displayName = "转发协议名称", dataType = DataType.STRING)
    @Validate.NotBlank
    private String forward_name;
    /**
     * 转发配置ID
     */
    @Property(displayName = "转发配置ID", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String forward_config_id;
    /**
     * 转发配置名称
     */
    @Property(displayName = "转发配置名称", dataType = DataType.STRING)
    @Validate.NotBlank
    private String name;
    /**
     * 物模型ID
     */
    @Property(displayName = "物模型ID", dataType = DataType.STRING, dbIndex = true)
    @Validate.NotBlank
    private String model_id;
    /**
     * 应用物实体ID集合
     */
    @Property(displayName = "物实体ID集合", dataType = DataType.LIST)
    private List<String> entity_ids;

    /**
     * 应用所有物实体
     */
    @Property(displayName = "应用全实体")
    private Boolean use_all_entity;

    /**
     * 发送方式设置
     */
    @Property(displayName = "发送方式设置", defaultValue = "direct")
    @Selection(values = {@Option(value = "direct", label = "上报即转发")})
    private String dispatcher_config;
    /**
     * 转发事件类型
     */
    @Property(displayName = "转发事件类型", defaultValue = "working_data", dbIndex = true)
    @Selection(values = {@Option(value = "working_data", label = "工况数据"), @Option(value = "alarm", label = "报警事件")})
    private String event_mode;
    /**
     * 消息格式
     */
    @Property(displayName = "消息格式", dataType = DataType.TEXT)
    private String message_format;
    /**
     * 消息格式类型
     */
    @Property(displayName = "消息格式类型", defaultValue = "json")
    @Selection(values = {@Option(value = "json", label = "json"), @Option(value = "xml", label = "xml"), @Option(value = "custom", label = "custom")})
    private String message_format_type;
    /**
     * 终止符
     */
    @Property(displayName = "终止符", defaultValue = "%")
    private String terminator;
    /**
     * 变量标识符
     */
    @Property(displayName = "变量标识符", defaultValue = "$", dataType = DataType.STRING)
    private String variable_flag;
    /**
     * 键值对分隔符
     */
    @Property(displayName = "键值对分隔符", defaultValue = ":", dataType = DataType.STRING)
    private String kv_separator;
    /**
     * 数据关联
     */
    @Property(displayName = "数据关联", dataType = DataType.MAP)
    private String data_binding;
    /**
     * 表达式
     */
    @Property(displayName = "表达式", dataType = DataType.MAP)
    private String expression;
    /**
     * 应用全属性
     */
    @Validate.NotBlank
    @Property(displayName = "应用全属性")
    private Boolean use_all_properties;

    /**
     * 需要监听的模型属性ID集合
     */
    @Property(displayName = "需要监听的模型属性CUSTOM_PROPERTY_ID集合", dataType = DataType.LIST)
    private List<String> thing_custom_property_ids;

    /**
     * 需要监听的实体属性ID集合
     */
    @Property(displayName = "需要监听的实体属性CUSTOM_PROPERTY_ID集合", dataType = DataType.MAP)
    private Map<String, List<String>> thing_entity_property_ids;

    /**
     * Maps entity ID to model ID for the whole process, shared by every instance and thread and
     * filled on first lookup by getModelId.
     */
    private static ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();
    /**
     * 某配置总转发消息与总转发条数
     */
    static Map<String, AtomicLong> statTotalCount = new ConcurrentHashMap<>();
    /**
     * Counts successful forwards per forward_config_id since the last flush, the same way
     * statTotalCount counts all forwards.
     */
    static Map<String, AtomicLong> statSuccessCount = new ConcurrentHashMap<>();

    /**
     * Set by the first incrStatTotal call so that the flush task is scheduled only once per
     * process.
     */
    private static Boolean updateRedisStarted = false;
    /**
     * The loop in startUpdateRedisStat ends once this is true, and that method resets it to false
     * on entry.
     */
    private static Boolean statStop = false;
    private static final Logger logger = LoggerFactory.getLogger(OpcuaForwardConfigCache.class);

    /**
     * Returns the cached model ID when one exists. Otherwise it asks the iiot_thing_entity model
     * and caches the answer. A blank answer throws AppException and is not cached, so the lookup
     * is retried on every later call for that entity.
     */
    public String getModelId(RecordSet rs, String entityId) {
        if (entity2Model.containsKey(entityId))
            return entity2Model.get(entityId);
        RecordSet iiotThingEntity = rs.getMeta().get("iiot_thing_entity");
        // The token is set on the entity record set before the call is made through it.
        CommonUtils.setToken(iiotThingEntity);
        String modelId = (String) iiotThingEntity.call("getModelId", entityId);
        if (StringUtils.isBlank(modelId)) {
            throw new AppException(String.format("转发服务-->根据实体ID【%s】未获取到模型ID", entityId));
        }
        entity2Model.put(entityId, modelId);

        return modelId;
    }

    /**
     * On the first call, this asks iiot_task_scheduler to run startUpdateRedisStat on this model
     * as a real-time task, then raises the flag so later calls skip the lock.
     */
    public void incrStatTotal(RecordSet rs, String forward_config_id) {
        if (!updateRedisStarted) {
            synchronized (this) {
                if (!updateRedisStarted)
                    rs.getMeta().get("iiot_task_scheduler").call("realTimeTask", "iiot_forwardconfig_opcua_cache",
                            "startUpdateRedisStat", null);
                updateRedisStarted = true;
            }
        }

        AtomicLong count;
        // An unseen configuration gets a new counter starting at 1, and a known one is incremented
        // in place. For example, three calls for one ID between flushes leave 3 to be flushed.
        if (!statTotalCount.containsKey(forward_config_id)) {
            //第一次初始化
            count = new AtomicLong(1L);
        } else {
            count = statTotalCount.get(forward_config_id);
            count.incrementAndGet();
        }
        statTotalCount.put(forward_config_id, count);
    }

    /**
     * Blank IDs are ignored. This method never schedules the flush task, so success counts reach
     * redis_utils only after incrStatTotal has run at least once.
     */
    public void incrStatSuccessTotal(RecordSet rs, String forward_config_id) {
        if (StringUtils.isBlank(forward_config_id)) {
            return;
        }
        AtomicLong count = null;
        if (!statSuccessCount.containsKey(forward_config_id)) {
            //第一次初始化
            count = new AtomicLong(1L);
        } else {
            count = statSuccessCount.get(forward_config_id);
            count.incrementAndGet();
        }
        statSuccessCount.put(forward_config_id, count);
    }

    /**
     * Blocks its thread in a loop that flushes the counters and then sleeps ten seconds. An
     * interrupted sleep is logged and the loop continues, so only statStop ends it.
     */
    public void startUpdateRedisStat(RecordSet rs) {
        logger.info("转发服务，启动统计功能定时器");

        statStop = false;
        while (true && !statStop) {
            updateRedisStat(rs);
            try {
                Thread.sleep(1000 * 10); // 10s执行1次
            } catch (InterruptedException e) {
                logger.error("转发服务，Thread.sleep异常", e);
            }
        }
    }

    /**
     * Flushes the total counters into the hash field msg_total and the success counters into
     * msg_success.
     */
    public void updateRedisStat(RecordSet rs) {
        RecordSet redis = rs.getMeta().get("redis_utils");

        updateRedisStat(redis, statTotalCount, "msg_total");
        updateRedisStat(redis, statSuccessCount, "msg_success");
    }

    /**
     * For each configuration, this reads the stored field from the hash
     * iiot-dataservice:msg:stat:<configId>, treating a missing field as 0. It adds the pending
     * count and writes the sum back. For example, a stored "40" with 3 pending becomes 43 and the
     * counter drops to 0. A non-numeric stored value makes Long.valueOf throw, which stops the
     * remaining entries.
     */
    private void updateRedisStat(RecordSet redis, Map<String, AtomicLong> statMap, String type) {
        for (Map.Entry<String, AtomicLong> totalConfigItem : statMap.entrySet()) {
            String configId = totalConfigItem.getKey();
            AtomicLong currentTotal = totalConfigItem.getValue();

            String redisKey = String.format("iiot-dataservice:msg:stat:%s", configId);
            String totalByRedis = (String) redis.call("hget", redisKey, type);

            AtomicLong total = new AtomicLong();
            if (totalByRedis != null) {
                total.set(Long.valueOf(totalByRedis));
            }
            total.addAndGet(currentTotal.get());

            redis.call("hset", redisKey, type, total.get());
            // The same AtomicLong stays in the map and is zeroed, so later increments keep adding
            // to it. The put on the next line re-stores that same object.
            currentTotal.set(0);
            statMap.put(configId, currentTotal);
        }
    }

    /**
     * Mutates each caller-supplied value map in place. Absent formatting keys get an empty string
     * and absent property-ID keys get an empty list. Keys that are present but null are left as
     * they are. The list is then passed to the parent create.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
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
        }
        return (RecordSet) rs.callSuper(OpcuaForwardConfigCache.class, "create", valuesList);
    }

    /**
     * Only keys that are present with a null value are replaced, because Map.putIfAbsent treats a
     * null mapping as absent. Keys not sent are never added, so a partial update leaves other
     * fields untouched. Most nulls become an empty string, but variable_flag becomes false,
     * expression an empty map, and the two property-ID keys empty lists.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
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
        return (RecordSet) rs.callSuper(OpcuaForwardConfigCache.class, "update", values);
    }
}
