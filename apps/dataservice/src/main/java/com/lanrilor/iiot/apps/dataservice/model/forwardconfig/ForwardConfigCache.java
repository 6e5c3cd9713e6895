/*
 * Stores the cached forward configurations as a data model and uses them to pick which configs
 * apply to a data report, keyed by entity and by the property ids reported for it. Message counts
 * per config build up in two static maps. The first total increment asks the task scheduler to run
 * a loop that flushes those counts into Redis every 10 seconds. A separate 60-second loop walks
 * the subscribe-mode configs, and a Redis lock plus an owner key with a 180-second expiry lets one
 * instance claim each subscription and keep renewing it.
 */
package com.lanrilor.iiot.apps.dataservice.model.forwardconfig;

import com.lanrilor.iiot.apps.dataservice.model.Startup;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parent model and the data-model type come from the SDK annotation, and the Property fields
 * below become the model's stored fields.
 */
@SDK.Model(
        name = "iiot_forwardconfig_cache",
        type = SDK.Model.ModelType.Data,
        displayName = "转发配置缓存模型", parent = "iiot_cache_model")
public class ForwardConfigCache extends Model {

    // 转发配置中的个性化私有字段
    static Property forward_id = Property.String().displayName("转发协议ID").isRequired().isDbIndex();
    static Property forward_name = Property.String().displayName("转发协议名称").isRequired().isDbIndex();
    /**
     * Unique, so each forward config has at most one cached record, and this value is the key for
     * the stat maps and Redis keys.
     */
    static Property forward_config_id = Property.String().displayName("转发配置ID").isUnique().isRequired().isDbIndex();
    static Property name = Property.String().displayName("转发配置名称");
    static Property model_id = Property.String().displayName("物模型ID").isDbIndex();
    // 消息转发所携带物属相字段
    static Property entity_ids = Property.List(String.class).displayName("物实体ID");
    static Property property_ids = Property.List(String.class).displayName("属性ID");
    /**
     * When true, matching ignores entity_ids and accepts every entity of the config's model.
     */
    static Property use_all_entity = Property.Boolean().displayName("应用全实体").isDbIndex();
    /**
     * When true, matching ignores property_ids and accepts any reported property.
     */
    static Property use_all_property = Property.Boolean().displayName("应用全属性").isDbIndex();
    // 转发协议共有字段
    static Property message_format = Property.String().displayName("消息格式");
    static Property consumer_dead_band = Property.Integer().displayName("死区");
    static Property has_send_sub = Property.Boolean().displayName("是否已发送订阅");
    // 转发协议Mqtt配置
    static Property custom_topic = Property.String().isRequired().displayName("主题格式").isDbIndex();
    static Property type = Property.String().isRequired().displayName("转发配置类型").isDbIndex();
    // 转发协议配置
    static Property is_retain = Property.Boolean().displayName("是否保留");
    /**
     * In each enum map below, the keys are the stored values and the map values are display
     * labels, so a QoS level is stored as "0", "1" or "2".
     */
    static Property publish_qos_level = Property.Enum().isRequired().displayName("发布服务等级").values(new HashMap<String, String>() {
        {
            put("0", "QoS0");
            put("1", "QoS1");
            put("2", "QoS2");
        }
    }).defaultValue("0");
    static Property sub_qos_level = Property.Enum().isRequired().displayName("订阅服务等级").values(new HashMap<String, String>() {
        {
            put("0", "QoS0");
            put("1", "QoS1");
            put("2", "QoS2");
        }
    }).defaultValue("0");
    /**
     * Only "subscribe" records are picked up by checkSubscribe.
     */
    static Property rw_model = Property.Enum().isRequired().displayName("读写模式").values(new HashMap<String, String>() {
        {
            put("publish", "发布");
            put("subscribe", "订阅");
        }
    }).defaultValue("publish").isDbIndex();
    static Property dispatcher_config = Property.Enum().isRequired().displayName("发送方式设置").values(new HashMap<String, String>() {
        {
            put("direct", "上报即转发");
            put("time", "定时");
            put("valuechange", "值变化");
        }
    }).defaultValue("valuechange").isDbIndex();
    static Property event_mode = Property.Enum().isRequired().displayName("转发事件类型").values(new HashMap<String, String>() {
        {
            put("working_data", "工况数据");
            put("alarm", "报警");
        }
    }).defaultValue("working_data").isDbIndex();

    static Property time_period = Property.Integer().defaultValue(1000).displayName("定时周期");
    // 发送数据时指定的模式
    static Property time_mode = Property.Enum().displayName("定时发送方式").values(new HashMap<String, String>() {
        {
            put("start", "工程启动时间");
            put("absolute_time", "绝对时间");
        }
    }).defaultValue("start");
    // 指定的时间
    static Property absolute_time = Property.DateTime().displayName("定时发送绝对时间");
    // 下次定时执行时间
    static Property next_execute_ts = Property.Long().displayName("下次执行时间(周期)").defaultValue(0L);
    // mqtt是否使用#通配符
    static Property use_wildcard = Property.Boolean().displayName("是否使用#通配符").defaultValue(false);

    // 转发协议消息总量统计
    static Map<String, AtomicLong> statTotalCount = new ConcurrentHashMap<>();
    // 转发协议消息成功量统计
    static Map<String, AtomicLong> statSuccessCount = new ConcurrentHashMap<>();
    static Property send_topic_prefix = Property.String().displayName("发送消息主题前缀");
    static Property receive_topic_prefix = Property.String().displayName("接收消息主题前缀");
    static Property client_id = Property.String().displayName("客户端ID").isDbIndex();
    //是否缓存
    static Property is_cache = Property.Boolean().displayName("是否缓存").isDbIndex();
    //缓存时间（分钟）
    static Property cache_time = Property.Long().displayName("缓存时间（分钟）");

    private static final Logger logger = LoggerFactory.getLogger(ForwardConfigCache.class);

    private static Boolean statStop = false;
    /**
     * Static, so the scheduler call in incrStatTotal is made at most once per flag reset for all
     * instances in this JVM.
     */
    private static Boolean updateRedisStarted = false;

    /**
     * Holds entity id to model id, filled by getModelId; the shown code never removes entries.
     */
    private static ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();


    /**
     * Takes reportDataMap as entity id to reported property ids, and returns the matched config
     * records or null. Null comes back for a null or empty map or when nothing matches. For
     * example, with {e1:{p1}} where e1 belongs to model m1: config A (use_all_entity, property_ids
     * [p1,p2]) matches. Config B (entity_ids [e2]) does not.
     */
    public RecordSet matchingConfigByReportData(RecordSet rs, Map<String, Set<String>> reportDataMap) {
        if (Objects.isNull(reportDataMap) || reportDataMap.size() == 0) {
            return null;
        }

        //entity_id列表
        Set<String> entityIds = reportDataMap.keySet();
        Set<String> config_ids = new HashSet<>();
        for (String entityId : entityIds) {
            //先根据entityId获取模型ID
            String modelId = getModelId(rs, entityId);
            //再根据modelId获取所有配置
            RecordSet configRs = rs.find(Filter.AND(Filter.equal("model_id", modelId)), null, null, "");
            if (Objects.isNull(configRs) || !configRs.any()) continue;
            //循环判断所有配置是否满足规则
            for (RecordSet config : configRs) {
                //如果应用全实体，则直接使用该规则
                Boolean use_all = config.getBoolean("use_all_entity");
                if(use_all){
                    String matchForwardConfigId = getMatchConfigId(config, reportDataMap, entityId);
                    // Blank results mean the property check failed, so the config is not added.
                    if (!StringUtils.isNotBlank(matchForwardConfigId)) continue;
                    config_ids.add(matchForwardConfigId);
                }
                //否则，循环判断是否包含当前实体
                else {
                    //获取选择的实体
                    List<String> choose_entity_ids = (List<String>) config.getObject("entity_ids");
                    if (Objects.isNull(choose_entity_ids) || choose_entity_ids.isEmpty()) continue;
                    // The match is run against the current entityId, which must be one of
                    // choose_entity_ids. A config therefore applies only to the reported entities
                    // it selects.
                    for (String choose_entity_id : choose_entity_ids) {
                        //只判断当前报文里的实体id
                        if (!entityId.equals(choose_entity_id)) {
                            continue;
                        }
                        String matchForwardConfigId = getMatchConfigId(config, reportDataMap, entityId);
                        if (!StringUtils.isNotBlank(matchForwardConfigId)) continue;
                        // A Set keeps each config id once even when several reported entities
                        // match it.
                        config_ids.add(matchForwardConfigId);

                    }
                }

            }

        }

        if (config_ids.size() == 0) return null;
        // The collected values are record ids from getId(), not forward_config_id values.
        return rs.browse(config_ids);
    }

    /**
     * Returns the record id when use_all_property is set or when the reported properties overlap
     * property_ids. For example, property_ids [t,h] and reported {h,p} overlap on h and match. An
     * empty or null property_ids list never matches.
     */
    private String getMatchConfigId(RecordSet config, Map<String, Set<String>> reportDataMap, String entityId) {
        //如果应用全属性，则直接使用该规则
        Boolean useAllProperty = config.getBoolean("use_all_property");
        if (useAllProperty) {
            return config.getId();
        }
        //否则，循环判断属性id
        List<String> propertyList = (List<String>) config.get("property_ids");
        if (Objects.isNull(propertyList) || propertyList.isEmpty()) {
            return null;
        }
        //判断两边属性列表有无交集
        Set<String> propertyIds = reportDataMap.get(entityId);
        // Only one shared property is needed, not all of them.
        boolean hasMatchingProperty = propertyIds.stream().anyMatch(propertyList::contains);
        if (hasMatchingProperty) {
            return config.getId();
        }
        return null;
    }

    /**
     * Checks the memory cache first and only asks the entity model on a miss. Blank results are
     * not cached, so the next call for that entity queries again.
     */
    public String getModelId(RecordSet rs, String entityId) {
        //先从内存缓存获取，没有再查询实体模型
        if(entity2Model.containsKey(entityId)) return entity2Model.get(entityId);

        String modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        if (StringUtils.isBlank(modelId)) {
            throw new AppException(String.format("转发服务-->根据实体ID【%s】未获取到模型ID", entityId));
        }
        entity2Model.put(entityId, modelId);
        return modelId;
    }

    /**
     * Forward config id -> entity id -> property ids of the cached configs the filter selects; "*"
     * stands for all properties, and a config on all entities names every entity of its model.
     */
    public Map<String, Map<String, Set<String>>> getConfigId2EntityProperty(RecordSet rs, Filter filter) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>();
        for (RecordSet config : rs.find(filter, null, null, "")) {
            Set<String> propertyIds = new HashSet<>();
            // Boolean.TRUE.equals treats a null flag as false.
            if (Boolean.TRUE.equals(config.getBoolean("use_all_property"))) {
                propertyIds.add("*");
            } else if (config.get("property_ids") != null) {
                propertyIds.addAll((List<String>) config.get("property_ids"));
            }
            List<String> entityIds = new ArrayList<>();
            if (Boolean.TRUE.equals(config.getBoolean("use_all_entity"))) {
                // Asks only for the id field and takes at most 100000 entities of the model.
                for (Map<String, Object> entity : rs.getMeta().get("iiot_thing_entity").search(Filter.equal("model_id", config.getStr("model_id")),
                        Collections.singletonList("id"), 100000, 0, null)) {
                    entityIds.add((String) entity.get("id"));
                }
            } else if (config.getObject("entity_ids") != null) {
                entityIds.addAll((List<String>) config.getObject("entity_ids"));
            }
            // Every entity of one config is mapped to the same Set instance, so changing one
            // entity's set changes them all.
            Map<String, Set<String>> entity2Properties = result.computeIfAbsent(config.getStr("forward_config_id"), k -> new HashMap<>());
            for (String entityId : entityIds) {
                // A repeated entity id overwrites its earlier entry with the same set.
                entity2Properties.put(entityId, propertyIds);
            }
        }
        return result;
    }

    /**
     * The double-checked flag makes the scheduler request for startUpdateRedisStat happen once,
     * before the first count. Unlike incrStatSuccessTotal, a blank id is counted here.
     */
    public void incrStatTotal(RecordSet rs, String forward_config_id) {

        if(!updateRedisStarted){
            synchronized (this){
                if(!updateRedisStarted){
                    //启动定时任务
                    rs.getMeta().get("iiot_task_scheduler")
                            .call("realTimeTask", "iiot_forwardconfig_cache","startUpdateRedisStat", null);
                }
                updateRedisStarted = true;
            }
        }

        AtomicLong count = null;
        // A new counter starts at 1, while an existing one is incremented in place; the put then
        // stores the same object again.
        if (!statTotalCount.containsKey(forward_config_id)) {
            count = new AtomicLong(1);
        } else {
            count = statTotalCount.get(forward_config_id);
            count.incrementAndGet();
        }
        statTotalCount.put(forward_config_id, count);


    }

    /**
     * Blank ids are ignored, so no success count is kept for them.
     */
    public void incrStatSuccessTotal(RecordSet rs, String forward_config_id) {
        if (StringUtils.isBlank(forward_config_id)) {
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
     * Blocks the calling thread, flushing every 10 seconds until statStop is true. An interrupted
     * sleep is logged and the loop goes on.
     */
    public void startUpdateRedisStat(RecordSet rs) {
        logger.info("转发服务，启动统计功能定时器");
        statStop = false;
        while (!statStop){
            this.updateRedisStat(rs);
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                logger.error("转发服务，Thread.sleep异常", e);
            }
        }
    }


    /**
     * 每10秒将消息总量和成功量更新到Redis中
     */
    public void updateRedisStat(RecordSet rs) {
        RecordSet redis = rs.getMeta().get("redis_utils");

        // Both counters go into one hash per config, under the fields msg_total and msg_success.
        updateRedisStat(redis, statTotalCount, "msg_total");

        updateRedisStat(redis, statSuccessCount, "msg_success");

    }

    /**
     * Flushes the local deltas into the Redis hash field and then resets them to zero, so Redis
     * holds the running total. For example, Redis at 40 with a local 5 becomes 45, and the local
     * count becomes 0. Only the flushed delta is taken off, after the write, so counts made
     * meanwhile, or a failed write's, stay for the next flush.
     */
    private void updateRedisStat(RecordSet redis, Map<String, AtomicLong> statMap, String type) {
        for (Map.Entry<String, AtomicLong> totalConfigItem : statMap.entrySet()) {
            String configId = totalConfigItem.getKey();
            AtomicLong currentTotal = totalConfigItem.getValue();
            // One Redis hash per config id, shared by every instance that flushes into it.
            String redisKey = String.format("iiot-dataservice:msg:stat:%s", configId);
            // 从Redis中查询该configId的消息总量
            String totalByRedis = (String) redis.call("hget", redisKey, type);
            AtomicLong total = new AtomicLong();
            if (totalByRedis != null) {
                total.set(Long.valueOf(totalByRedis));
            }
            // 将该configId的消息总量更新到Redis中
            long delta = currentTotal.get();
            total.addAndGet(delta);
            redis.call("hset", redisKey, type, total.get());

            //一轮结束后，清空缓存
            currentTotal.addAndGet(-delta);
            // Entries are kept at zero rather than removed, so each later flush still reads and
            // writes Redis for every known config.
            statMap.put(configId, currentTotal);
        }
    }

    /**
     * 订阅检查
     */
    public void checkSubscribe(RecordSet rs) {
        // Runs forever on the calling thread, checking once a minute. An interrupted sleep skips
        // straight to the next wait.
        while (true) {
            try {
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                logger.error("sleep异常", e);
                continue;
            }
            Filter filter = Filter.equal("rw_model", "subscribe");
            // Reads at most 100000 subscribe-mode configs per round.
            RecordSet configRs = rs.getMeta().get("iiot_forwardconfig_cache").find(filter, 100000, 0, null);
            if (configRs == null || !configRs.any()) {
                continue;
            }
            for (RecordSet configItem : configRs) {
                String type = configItem.getStr("type");
                String forward_id = configItem.getStr("forward_id");
                String forward_config_id = configItem.getStr("forward_config_id");
                String client_id = configItem.getStr("client_id");

                this.addSubscribeWithLock(rs, type, forward_id, forward_config_id, client_id);
            }
        }
    }

    /**
     * Lets one instance own a config's subscription. If the 60 * 1000 lock is taken elsewhere it
     * returns at once. With no owner recorded, it writes this pod's id with a 180-second expiry
     * and subscribes through the MQTT or RabbitMQ consumer. If this pod already owns it, only the
     * expiry is renewed. Checks run every 60 seconds, so the owner renews well before 180 seconds.
     * When an owner stops renewing, the key lapses and another instance claims it on a later
     * check.
     */
    public void addSubscribeWithLock(RecordSet rs, String type, String forwardId, String forwardConfigId, String clientId) {
        RecordSet redis = rs.getMeta().get("redis_utils");

        String redisKey = String.format("iiot:dataservice:subscribe:%s", forwardConfigId);
        String lockRedisKey = String.format("iiot:dataservice:subscribe:lock:%s", forwardConfigId);

        Boolean getLock = (Boolean) redis.call("tryGetLockV2", lockRedisKey, 60 * 1000);
        if (!getLock) return;

        String dataServicePodId = (String) redis.call("getString", redisKey);
        if (StringUtils.isBlank(dataServicePodId)) {
            redis.call("setString", redisKey, Startup.dataServicePodId, 180);

            if ("mqtt".equals(type)) {
                rs.getMeta().get("iiot_mqtt_consumer").call("addSubscribe", forwardId, forwardConfigId, clientId);
            } else {
                // The RabbitMQ consumer is passed an empty client id; only MQTT passes clientId.
                rs.getMeta().get("iiot_rabbitmq_consumer").call("addSubscribe", forwardId, forwardConfigId, "");
            }
        } else {
            // Another pod's ownership is left alone, so this instance neither subscribes nor
            // renews it.
            if (Startup.dataServicePodId.equals(dataServicePodId)) {
                redis.call("expire", redisKey, 180);
            }

        }
        redis.call("releaseLock", lockRedisKey);
    }

    /**
     * Returns true when no owner is recorded. The key suffix is forwardId_clientId, so f1 and c1
     * give iiot:dataservice:subscribe:f1_c1.
     */
    public Boolean needAddSubscribe(RecordSet rs, String forwardId, String clientId) {
        RecordSet redis = rs.getMeta().get("redis_utils");

        String redisField = forwardId + "_" + clientId;
        String redisKey = String.format("iiot:dataservice:subscribe:%s", redisField);

        String dataServicePodId = (String) redis.call("getString", redisKey);
        if (StringUtils.isBlank(dataServicePodId)) {
            return true;
        }
        return false;
    }


}
