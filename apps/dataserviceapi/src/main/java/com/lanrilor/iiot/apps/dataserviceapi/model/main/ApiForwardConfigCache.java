/*
 * Holds a cached copy of API forwarding configurations plus the per-config message counters used
 * on the forwarding path. getModelId resolves an entity's model id through the thing-entity model
 * and memoises it in a static map. incrStatTotal and incrStatSuccessTotal add to static in-memory
 * counters. The first incrStatTotal call also asks the task scheduler to run startUpdateRedisStat,
 * which flushes those counters into per-config Redis hashes every ten seconds as running totals.
 * resetStat zeroes both the memory and Redis counts. create and update put defaults in place of
 * missing or null format fields before the parent save.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import cn.hutool.core.date.DateTime;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_forwardconfig_api_cache", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "API转发配置缓存模型")
public class ApiForwardConfigCache extends BaseModel<ApiForwardConfigCache> {


    @Property(dataType = DataType.STRING, displayName = "服务编码ID", dbIndex = true)
    private String api_id;

    @Property(dataType = DataType.STRING, displayName = "服务编码")
    private String api_code;

    @Property(dataType = DataType.STRING, displayName = "转发配置ID", dbIndex = true)
    @Validate.NotBlank
    private String forward_config_id;

    @Property(dataType = DataType.STRING, displayName = "转发配置名称")
    @Validate.NotBlank
    private String name;

    @Property(dataType = DataType.STRING, displayName = "物模型ID", dbIndex = true)
    @Validate.NotBlank
    private String model_id;

    @Property(dataType = DataType.LIST, displayName = "物实体ID集合")
    private List<String> entity_ids;

    @Property(displayName = "应用全实体")
    private Boolean use_all_entity;

    @Property(displayName = "发送方式设置", defaultValue = "direct", dbIndex = true)
    @Selection(values = {
            @Option(label = "上报即转发", value = "direct"),
            @Option(label = "定时", value = "time"),
            @Option(label = "值变化", value = "valuechange")
    })
    private String dispatcher_config;

    @Property(displayName = "定时发送方式", defaultValue = "start")
    @Selection(values = {
            @Option(label = "工程启动时间", value = "start"),
            @Option(label = "绝对时间", value = "absolute_time")
    })
    private String time_mode;

    @Property(dataType = DataType.LONG, displayName = "下次执行时间(周期)", defaultValue = "0L")
    private Long next_execute_ts;

    @Property(dataType = DataType.INTEGER, displayName = "定时周期", defaultValue = "1000")
    private Integer time_period;

    @Property(dataType = DataType.DATE_TIME, displayName = "定时发送绝对时间")
    private DateTime absolute_time;

    @Property(displayName = "转发事件类型", defaultValue = "working_data", dbIndex = true)
    @Selection(values = {
            @Option(label = "工况数据", value = "working_data"),
            @Option(label = "报警事件", value = "alarm")
    })
    private String event_mode;

    @Property(displayName = "消息格式", dataType = DataType.TEXT)
    private String message_format;

    @Property(displayName = "消息格式类型", defaultValue = "json")
    @Selection(values = {
            @Option(label = "json", value = "json"),
            @Option(label = "xml", value = "xml"),
            @Option(label = "custom", value = "custom")
    })
    private String message_format_type;

    @Property(dataType = DataType.STRING, displayName = "终止符", defaultValue = "%")
    private String terminator;

    @Property(dataType = DataType.STRING, displayName = "变量标识符", defaultValue = "$")
    private String variable_flag;

    @Property(dataType = DataType.STRING, displayName = "键值对分隔符", defaultValue = ":")
    private String kv_separator;

    @Property(dataType = DataType.MAP, displayName = "数据关联")
    private String data_binding;

    @Property(dataType = DataType.MAP, displayName = "表达式")
    private String expression;

    @Property(displayName = "应用全属性")
    @Validate.NotBlank
    private Boolean use_all_properties;

    @Property(dataType = DataType.LIST, displayName = "需要监听的设备实体属性CUSTOM_PROPERTY_ID集合")
    private List<String> property_ids;


    // 缓存 key为实体id  value为model_id
    private static ConcurrentHashMap<String, String> entity2Model = new ConcurrentHashMap<>();

    // 统计数量 key为forward_config_id  value为总数和成功数 消息条数
    static Map<String, AtomicLong> statTotalCount = new ConcurrentHashMap<>();
    static Map<String, AtomicLong> statSuccessCount = new ConcurrentHashMap<>();

    /**
     * Set once the flush task has been requested, so the scheduler is only asked by an
     * incrStatTotal call that still sees it false.
     */
    private static Boolean updateRedisStarted = false;
    /**
     * startUpdateRedisStat clears this flag on entry and keeps flushing for as long as it stays
     * false.
     */
    private static Boolean statStop = false;
    private static final Logger logger = LoggerFactory.getLogger(ApiForwardConfigCache.class);

    /**
     * Lookups are served from the static entity2Model map when present, so each entity id goes to
     * the thing-entity model at most once per successful resolve.
     */
    public String getModelId(RecordSet rs, String entityId) {
        // 缓存判断
        if(entity2Model.containsKey(entityId)){
            return entity2Model.get(entityId);
        }

        String modelId = rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        // A blank id throws instead of being cached, so a failed entity is looked up again on its
        // next call.
        if (StringUtils.isBlank(modelId)) {
            throw new AppException(String.format("转发服务-->根据实体ID【%s】未获取到模型ID", entityId));
        }
        entity2Model.put(entityId, modelId);
        return modelId;
    }

    public static void incrStatTotal(RecordSet rs, String forward_config_id){
        // 首次进入创建定时任务
        if (!updateRedisStarted) {
            // The flag is checked again under a lock on the passed record set before scheduling,
            // and it is set true after that check either way.
            synchronized (rs) {
                if (!updateRedisStarted)
                    rs.getMeta().get("iiot_task_scheduler").call("realTimeTask", "iiot_forwardconfig_api_cache", "startUpdateRedisStat", null);
                updateRedisStarted = true;
            }
        }

        AtomicLong count;

        // A new counter starts at 1 to count this message, while an existing one is incremented in
        // place and put back. For example, three calls for one config leave 3 pending until the
        // next flush.
        if (!statTotalCount.containsKey(forward_config_id)) {
            count = new AtomicLong(1);
        } else {
            count = statTotalCount.get(forward_config_id);
            count.incrementAndGet();
        }
        statTotalCount.put(forward_config_id, count);
    }

    public static void incrStatSuccessTotal(String forward_config_id){
        // Blank config ids are ignored, so messages without a config never count as successes.
        if(StringUtils.isBlank(forward_config_id))
            return;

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
     * Runs as a long-lived scheduled task that flushes and then sleeps 10 * 1000 ms, which is 10
     * seconds, until statStop becomes true.
     */
    public void startUpdateRedisStat(RecordSet rs) {
        logger.info("转发服务，启动统计功能定时器");
        statStop = false;
        while (!statStop) {
            updateRedisStat(rs);
            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                // An interruption is only logged, and the loop goes on with the next flush.
                logger.error("转发服务，Thread.sleep异常",e);
            }
        }

    }

    public void updateRedisStat(RecordSet rs) {
        RecordSet redis = rs.getMeta().get("redis_utils");

        // Totals and successes share one Redis hash per config, under the fields msg_total and
        // msg_success.
        updateRedisStat(redis, statTotalCount, "msg_total");
        updateRedisStat(redis, statSuccessCount, "msg_success");

    }

    @MethodService(description = "重置统计数据")
    public void resetStat(RecordSet rs, List<String> forwardConfigIds) {
        RecordSet redis = rs.getMeta().get("redis_utils");

        for (String forwardConfigId : forwardConfigIds) {
            // Memory counters are replaced with zero so pending deltas are dropped; otherwise the
            // next flush would add them onto the freshly reset Redis value.
            statTotalCount.put(forwardConfigId, new AtomicLong(0));
            statSuccessCount.put(forwardConfigId, new AtomicLong(0));

            // This uses the same key format as the flush, so reset and flush act on the same hash.
            String redisKey = String.format("iiot-dataservice:msg:stat:%s", forwardConfigId);
            redis.call("hset", redisKey, "msg_total", 0L);
            redis.call("hset", redisKey, "msg_success", 0L);
        }

    }



    /**
     * Adds each in-memory counter onto the total stored in Redis, then zeroes the counter.
     * In-memory values are therefore deltas since the last flush. For example, a Redis value of 40
     * plus 5 pending gives 45 in Redis and 0 in memory. Only the flushed delta is taken off, after
     * the write, so counts made meanwhile, or a failed write's, stay for the next flush.
     */
    private void updateRedisStat(RecordSet redis, Map<String, AtomicLong> statMap, String type) {

        for (Map.Entry<String, AtomicLong> totalConfigItem : statMap.entrySet()) {
            String configId = totalConfigItem.getKey();
            AtomicLong currentTotal = totalConfigItem.getValue();
            String redisKey = String.format("iiot-dataservice:msg:stat:%s", configId);
            // The stored total is read back as a string, and a missing field makes the total start
            // from 0.
            String totalByRedis = redis.call("hget", redisKey, type);
            AtomicLong total = new AtomicLong();
            if (totalByRedis != null) {
                total.set(Long.valueOf(totalByRedis));
            }
            long delta = currentTotal.get();
            total.addAndGet(delta);
            redis.call("hset", redisKey, type, total.get());
            currentTotal.addAndGet(-delta);
            // Putting the same counter object back keeps the entry in the map with whatever
            // remains after the subtraction.
            statMap.put(configId, currentTotal);
        }
    }


    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

        for (Map<String, Object> valueItem : valuesList) {
            // putIfAbsent fills only fields the caller left out or set to null, so values that
            // were given are kept as they are.
            valueItem.putIfAbsent("message_format", "");
            valueItem.putIfAbsent("message_format_type", "");
            valueItem.putIfAbsent("terminator", "");
            valueItem.putIfAbsent("variable_flag", "");
            valueItem.putIfAbsent("kv_separator", "");
            valueItem.putIfAbsent("data_binding", "");
            valueItem.putIfAbsent("expression", "");
        }

        // The filled list is then saved by the parent model's create.
        return rs.callSuper(ApiForwardConfigCache.class, "create", valuesList);
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // Only keys that the caller sends explicitly as null are replaced; keys that are absent
        // are not added to the update.
        if (values.containsKey("message_format") && values.get("message_format") == null){
            values.putIfAbsent("message_format", "");
        }
        if (values.containsKey("message_format_type") && values.get("message_format_type") == null){
            values.putIfAbsent("message_format_type", "");
        }
        if (values.containsKey("terminator") && values.get("terminator") == null){
            values.putIfAbsent("terminator", "");
        }
        if (values.containsKey("variable_flag") && values.get("variable_flag") == null){
            // A null variable_flag becomes false rather than an empty string.
            values.putIfAbsent("variable_flag", false);
        }
        if (values.containsKey("kv_separator") && values.get("kv_separator") == null){
            values.putIfAbsent("kv_separator", "");
        }
        if (values.containsKey("data_binding") && values.get("data_binding") == null){
            values.putIfAbsent("data_binding", "");
        }
        if (values.containsKey("expression") && values.get("expression") == null){
            // A null expression becomes an empty map rather than an empty string.
            values.putIfAbsent("expression", new HashMap<>());
        }
        // The adjusted values map is then handed to the parent model's update.
        return rs.callSuper(ApiForwardConfigCache.class, "update", values);
    }

}
