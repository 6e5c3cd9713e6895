/*
 * Routes subscription messages to per-consumer blocking queues by entity and runs consumer loops
 * that turn each message into per-entity, per-timestamp property snapshots for the subscribed rule
 * engines. Real-time and history data use two parallel pipelines, each with its own queue list,
 * entity-to-queue map, stop flag, consumer futures and round-robin cursor. The first addMessage or
 * addHistoryMessage starts that pipeline's consumers through the task scheduler and waits for
 * their queues to register. Whichever pipeline starts first also starts the configuration updater
 * once. A cache of each rule engine's subscribed models, entities and properties drives both the
 * trigger check and the filtering of subscribed values. Entities that share a gateway are pinned
 * to one queue, so one consumer handles all of their messages in arrival order.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.model.datacache.RuleEngineCache;
import com.lanrilor.iiot.apps.ruleengine.model.processor.RuleEngineTimeWindowProcessor;
import com.lanrilor.iiot.apps.ruleengine.utils.CommonUtils;
import com.lanrilor.iiot.apps.ruleengine.utils.KeyLogUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎消息队列
 *
 */
@Model(name = "iiot_ruleengine_subscribe_queue", type = Model.ModelType.Data, displayName = "规则引擎订阅数据队列", displayFormat = "{name}")
public class RuleEngineSubscribeQueue extends BaseModel<RuleEngineSubscribeQueue> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineSubscribeQueue.class);

    /**
     * 实时数据队列
     */
    private static final List<LinkedBlockingQueue<Map<String, Map<String, Object>>>> queues = new ArrayList<>();

    /**
     * 历史消息队列
     */
    private static final List<LinkedBlockingQueue<Map<String, Map<String, Object>>>> history_queues = new ArrayList<>();

    /**
     * 实体队列映射
     */
    private static final ConcurrentHashMap<String, Integer> entityQueueMap = new ConcurrentHashMap<>();

    /**
     * 历史 实体队列映射
     */
    private static final ConcurrentHashMap<String, Integer> historyEntityQueueMap = new ConcurrentHashMap<>();

    /**
     * cancelConsume sets this to end every real-time consumer loop after its current message.
     * consume and addConsumer both set it back to false, so starting any consumer after a cancel
     * clears the stop for all of them.
     */
    private static volatile boolean isStop = false;

    /**
     * Stop flag for the history consumers. cancelHistoryConsume sets it, and historyConsume and
     * addHistoryConsumer reset it, the same way as the real-time flag.
     */
    private static volatile boolean historyIsStop = false;

    /**
     * Holds the futures the task scheduler returns for real-time consumers started in addConsumer.
     * Its size is the reported consumer count, and removeConsumer cancels from its tail. Consumers
     * register their queues themselves once they run, so this deque and the queue list can differ
     * in size.
     */
    private static final ConcurrentLinkedDeque<CompletableFuture<Map<String, Object>>> consumers = new ConcurrentLinkedDeque<>();

    /**
     * Futures of the history consumers started by addHistoryConsumer, used the same way as the
     * real-time deque.
     */
    private static final ConcurrentLinkedDeque<CompletableFuture<Map<String, Object>>> historyConsumers = new ConcurrentLinkedDeque<>();

    /**
     * Round-robin cursor that picks a queue for a newly seen gateway or entity. It wraps to 0 once
     * it reaches the queue count, and the modulo in selectQueueIndex keeps the result in range if
     * the count has dropped.
     */
    private static final AtomicInteger nextQueueIndex = new AtomicInteger(0);

    /**
     * Round-robin cursor for the history queues, used by selectHistoryQueueIndex.
     */
    private static final AtomicInteger historyNextQueueIndex = new AtomicInteger(0);

    /**
     * Set in a finally block when the first addMessage has started the real-time consumers, even
     * if that start threw, so the start runs at most once.
     */
    private static volatile Boolean real_queue_init = false;

    /**
     * Set the same way by the first addHistoryMessage for the history consumers.
     */
    private static volatile Boolean history_queue_init = false;

    /**
     * Lets only the first pipeline to initialise start initConfigUpdateProcess. It is read and set
     * inside the class lock held by addMessage and addHistoryMessage.
     */
    private static Boolean config_update_init = false;

    /**
     * Subscription cache keyed by rule engine id. Each value maps a model id either to "*" (the
     * whole model) or to a map from entity id to a list of property ids. A list whose first
     * element is "*" means every property of that entity.
     */
    private static final Map<String, Map<String, Object>> ruleModelPropertyMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * 获取规则引擎订阅物模型属性键值缓存[key:规则引擎id, value:缓存]
     *
     * @return 规则引擎物模型属性键值缓存
     */
    public static Map<String, Map<String, Object>> getRuleModelPropertyMapCache() {
        // Returns the live cache itself, so callers read and change the same map this class uses.
        return ruleModelPropertyMap;
    }

    /**
     * 获取规则引擎订阅物模型属性键值缓存
     *
     * @param ruleEngineId 规则引擎id
     * @return 规则引擎物模型属性键值缓存
     */
    public static Map<String, Object> getRuleModelPropertyMapCache(String ruleEngineId) {
        // Null when the rule engine has no entry, for example after it was disabled or removed.
        return ruleModelPropertyMap.get(ruleEngineId);
    }

    /**
     * 获取规则引擎物模型属性键值缓存
     *
     * @param rs           记录集
     * @param ruleEngineId 规则引擎id
     * @return 规则引擎物模型属性键值缓存
     */
    @MethodService
    public Object getRuleModelPropertyCache(RecordSet rs, String ruleEngineId) {
        // A blank id returns the whole cache; any other id returns only that rule engine's entry,
        // or null if it has none.
        if (StringUtils.isBlank(ruleEngineId)) {
            return ruleModelPropertyMap;
        }
        return ruleModelPropertyMap.get(ruleEngineId);
    }

    /**
     * 缓存规则引擎订阅物模型属性键值[key:规则引擎id, value:[key:模型id, value:[key:实体id, value:属性id列表]]]
     *
     * @param ruleengineMap 规则引擎信息
     */
    public static void addRuleModelPropertyMap(Map<String, Object> ruleengineMap) {
        try {
            if (MapUtils.isEmpty(ruleengineMap)) {
                return;
            }
            // Rows are merged into any entry the rule engine already has.
            // updateRuleModelPropertyMap removes the entry first so a rebuild starts empty.
            String id = MapUtils.getString(ruleengineMap, "id");
            Object subscribePropertyObj = MapUtils.getObject(ruleengineMap, "subscribe_property");
            if (!(subscribePropertyObj instanceof List)) {
                LOGGER.warn("规则引擎-->addRuleModelPropertyMap参数subscribe_property类型错误,应为List,但当前类型为：{}", subscribePropertyObj.getClass().getName());
                return;
            }
            List<Map<String, Object>> subscribePropertyList = (List<Map<String, Object>>) subscribePropertyObj;
            for (Map<String, Object> propertyMap : subscribePropertyList) {
                String modelId = MapUtils.getString(propertyMap, "thing_model_id");
                String entityId = MapUtils.getString(propertyMap, "thing_entity_id");
                String propertyId = MapUtils.getString(propertyMap, "property_id");

                // Example: rows {M, E1, P1}, {M, E1, P2} and {M2, *, *} build {M: {E1: [P1, P2]},
                // M2: "*"}.
                Map<String, Object> ruleMap = ruleModelPropertyMap.computeIfAbsent(id, k -> new HashMap<>());
                // Only a row with both entity and property set to "*" marks the whole model. A row
                // with entity "*" and a named property is stored under the entity key "*" like any
                // other entity id.
                if ("*".equals(entityId) && "*".equals(propertyId)) {
                    ruleMap.put(modelId, "*");
                    continue;
                }
                Map<String, Object> modelMap = (Map<String, Object>) ruleMap.computeIfAbsent(modelId, k -> new HashMap<>());
                List<String> propertyList = (List<String>) modelMap.computeIfAbsent(entityId, k -> new ArrayList<>());
                // Ids are appended in row order without removing duplicates. Readers treat the
                // list as "all properties" only when its first element is "*".
                propertyList.add(propertyId);
            }
        } catch (Exception ex) {
            // A failure such as a row of the wrong shape is logged, and rows already merged stay
            // in the cache.
            LOGGER.error("规则引擎-->addRuleModelPropertyMap发生异常：", ex);
        }
    }

    /**
     * 更新规则引擎订阅物模型属性键值缓存[key:规则引擎id, value:[key:模型id, value:[key:实体id, value:属性id列表]]]
     *
     * @param ruleengineMap 规则引擎信息
     */
    public static void updateRuleModelPropertyMap(Map<String, Object> ruleengineMap) {
        try {
            if (MapUtils.isEmpty(ruleengineMap)) {
                return;
            }
            String id = MapUtils.getString(ruleengineMap, "id");
            // The entry is always dropped, then rebuilt only when is_enable is true. A false or
            // missing flag therefore leaves the rule engine with no subscriptions.
            boolean isEnable = MapUtils.getBooleanValue(ruleengineMap, "is_enable", false);
            ruleModelPropertyMap.remove(id);
            if (isEnable) {
                addRuleModelPropertyMap(ruleengineMap);
            }
        } catch (Exception ex) {
            LOGGER.error("规则引擎-->updateRuleModelPropertyMap发生异常：", ex);
        }
    }

    /**
     * 删除规则引擎订阅物模型属性键值缓存[key:规则引擎id, value:[key:模型id, value:[key:实体id, value:属性id列表]]]
     *
     * @param ruleEngineId 规则引擎id
     */
    public static void removeRuleModelPropertyMap(String ruleEngineId) {
        try {
            if (StringUtils.isBlank(ruleEngineId)) {
                return;
            }
            ruleModelPropertyMap.remove(ruleEngineId);
        } catch (Exception ex) {
            LOGGER.error("规则引擎-->removeRuleModelPropertyMap发生异常：", ex);
        }
    }

    /**
     * 获取队列总消息数量
     *
     * @param rs 记录集
     * @return 队列总消息数量
     */
    @MethodService(description = "获取实时队列消息数量")
    public int getQueueSize(RecordSet rs) {
        // Sums the per-queue sizes. Consumers may take messages while the count runs, so the
        // result is a snapshot.
        Map<Integer, Integer> allQueueSize = getAllQueueSizes(rs);
        return allQueueSize.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * 获取每个队列的消息数量
     *
     * @param rs 记录集
     * @return 每个队列的消息数量
     */
    @MethodService(description = "获取实时队列消息数量")
    public Map<Integer, Integer> getAllQueueSizes(RecordSet rs) {
        Map<Integer, Integer> allQueueSize = new HashMap<>();
        // Keys are positions in the queue list. These positions shift when a consumer exits and
        // its queue is removed.
        for (int i = 0; i < queues.size(); i++) {
            allQueueSize.put(i, queues.get(i).size());
        }

        return allQueueSize;
    }

    /**
     * 获取队列消费者数量
     *
     * @param rs 记录集
     * @return 队列消费者数量
     */
    @MethodService(description = "获取实时队列消费者数量")
    public int getConsumerCount(RecordSet rs) {
        // Counts futures added and not yet polled by removeConsumer. A consumer whose loop ended
        // after cancelConsume still counts here.
        return consumers.size();
    }

    /**
     * 获取历史队列总消息数量
     *
     * @param rs 记录集
     * @return 历史队列总消息数量
     */
    @MethodService(description = "获取历史队列消息数量")
    public int getHistoryQueueSize(RecordSet rs) {
        Map<Integer, Integer> allQueueSize = getHistoryAllQueueSizes(rs);
        return allQueueSize.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * 获取历史队列消息数量
     *
     * @param rs 记录集
     * @return 历史队列消息数量
     */
    @MethodService(description = "获取历史队列消息数量")
    public Map<Integer, Integer> getHistoryAllQueueSizes(RecordSet rs) {
        Map<Integer, Integer> allQueueSize = new HashMap<>();
        for (int i = 0; i < history_queues.size(); i++) {
            if (history_queues.get(i) != null) {
                allQueueSize.put(i, history_queues.get(i).size());
            }
        }

        return allQueueSize;
    }

    /**
     * 获取历史队列消费者数量
     *
     * @param rs 记录集
     * @return 历史队列消费者数量
     */
    @MethodService(description = "获取消费者数量")
    public int getHistoryConsumerCount(RecordSet rs) {
        return historyConsumers.size();
    }

    /**
     * 重新分配队列
     *
     * @param rs 记录集
     */
    @MethodService(description = "重分配队列")
    public void clearEntityQueueMap(RecordSet rs) {
        // Clearing forgets every entity and gateway assignment, so each entity picks a queue again
        // through the round-robin on its next message. Messages already queued stay put, so an
        // entity may briefly have messages in two queues.
        entityQueueMap.clear();
        historyEntityQueueMap.clear();
    }

    /**
     * 清除队列中的数据
     *
     * @param rs        记录集
     * @param queueNum  队列编号
     * @param isHistory 是否为历史队列
     * @return 处理结果
     */
    @MethodService(description = "清除队列的数据")
    public String clearEntityData(RecordSet rs, Integer queueNum, Boolean isHistory) {
        // queueNum is a position in the queue list, as reported by getAllQueueSizes. The pending
        // messages in that queue are dropped, not processed.
        if (isHistory == null) {
            isHistory = false;
        }
        if (queueNum == null) {
            return "queueNum不允许为空";
        }
        if (isHistory) {
            history_queues.get(queueNum).clear();
        } else {
            queues.get(queueNum).clear();
        }
        return "成功";
    }

    /**
     * 添加消息 根据实体id，分配到指定的队列
     *
     * @param rs      记录集
     * @param message 消息内容
     * @throws InterruptedException 等待时被中断
     */
    public void addMessage(RecordSet rs, Map<String, Map<String, Object>> message) throws InterruptedException {
        // The consumers start lazily on the first message, under a class lock. The configuration
        // updater is started once, by whichever queue initialises first.
        if (!real_queue_init) {
            synchronized (RuleEngineSubscribeQueue.class) {
                if (!real_queue_init) {
                    try {
                        initRealConsumer(rs);
                        // Consumers register their own queues when they start, so routing waits
                        // until one has appeared. With no queue registered, the modulo by
                        // queues.size() in selectQueueIndex would throw.
                        Thread.sleep(1000);
                        while (queues.isEmpty() && !consumers.isEmpty()) {
                            Thread.sleep(1000);
                        }
                        if (!config_update_init) {
                            config_update_init = true;
                            initConfigUpdateProcess(rs);
                        }
                    } finally {
                        real_queue_init = true;
                    }
                }
            }
        }
        // The whole message goes to one queue, and the first entity under "data" decides which one
        // (see selectQueueIndexByData).
        Map<String, Object> entityMap = MapUtils.getMap(message, "data");
        int queueNum = selectQueueIndexByData(entityMap);
        LinkedBlockingQueue<Map<String, Map<String, Object>>> linkedBlockingQueue = queues.get(queueNum);
        // The no-argument LinkedBlockingQueue has capacity Integer.MAX_VALUE, so put waits only if
        // that limit is reached.
        linkedBlockingQueue.put(message);
    }

    /**
     * 添加各自消息 根据实体id，分配到指定的队列
     *
     * @param rs      记录集
     * @param message 消息内容
     * @throws InterruptedException 等待时被中断
     */
    public void addHistoryMessage(RecordSet rs, Map<String, Map<String, Object>> message) throws InterruptedException {
        // Same lazy start as addMessage, for the history consumers. Both methods take the same
        // class lock, so only the first to run starts the configuration updater.
        if (!history_queue_init) {
            synchronized (RuleEngineSubscribeQueue.class) {
                if (!history_queue_init) {
                    try {
                        initHistoryConsumer(rs);
                        Thread.sleep(1000);
                        while (history_queues.isEmpty() && !historyConsumers.isEmpty()) {
                            Thread.sleep(1000);
                        }
                        if (!config_update_init) {
                            config_update_init = true;
                            initConfigUpdateProcess(rs);
                        }
                    } finally {
                        history_queue_init = true;
                    }
                }
            }
        }
        Map<String, Object> entityMap = MapUtils.getMap(message, "data");
        int queueNum = selectHistoryQueueIndexByData(entityMap);
        LinkedBlockingQueue<Map<String, Map<String, Object>>> linkedBlockingQueue = history_queues.get(queueNum);
        linkedBlockingQueue.put(message);
    }

    /**
     * 实时数据消费方法
     *
     * @param rs      记录集
     */
    public void consume(RecordSet rs) {
        LOGGER.info("规则引擎服务-->实时数据消费任务启动完成");
        // Resetting the shared flag here means any consumer that starts after cancelConsume clears
        // the stop for every consumer.
        isStop = false;
        // Each consumer owns one queue and adds it under the list's lock. Its position in the list
        // is the index that routing hands out.
        LinkedBlockingQueue<Map<String, Map<String, Object>>> queue = new LinkedBlockingQueue<>();
        synchronized (queues) {
            queues.add(queue);
        }
        // The flag is checked only between messages. A consumer blocked in take stays blocked
        // until a message arrives or its thread is interrupted.
        while (!isStop) {
            try {
                Map<String, Map<String, Object>> message = queue.take();
                // Each message gets a fresh Meta set as the thread's context. The Meta is flushed
                // only when processing succeeds and destroyed in every case, so a failed message
                // never reaches flush.
                Meta meta = CommonUtils.createMeta();
                try {
                    BaseContextHandler.setMeta(meta);
                    processRealData(meta, message);
                    meta.flush();
                } catch (Exception ex1) {
                    LOGGER.error("规则引擎服务-->实时数据消费发生异常：{}", message, ex1);
                } finally {
                    CommonUtils.destroyMeta(meta);
                }
            } catch (InterruptedException ex) {
                // An interrupt while waiting ends the loop. Any other exception is logged and the
                // loop goes on with the next message.
                LOGGER.info("规则引擎服务-->实时数据消费任务已取消");
                break;
            } catch (Exception ex) {
                LOGGER.error("规则引擎服务-->实时数据消费发生异常", ex);
            }
        }
        // The consumer's own queue leaves with it; at least one queue is always kept, so routing
        // never divides by zero. Its pending messages move to queue 0, and entities mapped past
        // the end pick a queue again.
        synchronized (queues) {
            if (queues.size() > 1) {
                queues.remove(queue);
                queue.drainTo(queues.get(0));
                entityQueueMap.values().removeIf(index -> index >= queues.size());
            }
        }
        LOGGER.info("规则引擎服务-->实时数据消费任务已结束");
    }

    /**
     * Message keys: "ruleEngineIds" is a set of ids, "data" maps entity id to property id to a map
     * with value, ts and basic_ts, and "subData" feeds getSubscribePropertyValues. For each
     * snapshot and each listed rule engine, the method either calls the rule engine at once or
     * hands the snapshot to the time-window processor.
     */
    private void processRealData(Meta meta, Map<String, Map<String, Object>> message) {
        Set<String> ruleEngineIds = (Set<String>) message.get("ruleEngineIds");

        Map<String, Map<String, Map<String, Object>>> entityMap = MapUtils.getMap(message, "data");
        Map<String, Object> subEntityPropertyValueMap = MapUtils.getMap(message, "subData");

        //<实体id, <时间戳, <自定义属性key，属性值>>>
        Map<String, TreeMap<Long, Map<String, Object>>> valueMapByEntity = new HashMap<>();
        for (Entry<String, Map<String, Map<String, Object>>> entityMapEntry : entityMap.entrySet()) {
            String entityId = entityMapEntry.getKey();
            Map<String, Map<String, Object>> propertiesMap = entityMapEntry.getValue();
            for (Entry<String, Map<String, Object>> propertiesMapEntry : propertiesMap.entrySet()) {
                String customPropertyId = propertiesMapEntry.getKey();
                Map<String, Object> propertyValues = propertiesMapEntry.getValue();
                // basic_ts wins and ts is the fallback. Values of one entity with the same
                // timestamp merge into one snapshot: E1 {P1 basic_ts 100, P2 ts 100, P3 ts 200}
                // gives E1 → {100: {P1, P2}, 200: {P3}}.
                Long basicTs = (Long) propertyValues.get("basic_ts");
                if (basicTs == null) {
                    basicTs = (Long) propertyValues.get("ts");
                }
                Object value = propertyValues.get("value");
                addValueMap(valueMapByEntity, entityId, basicTs, customPropertyId, value);
            }
        }

        // Only these settings are loaded, keyed by id below, with the limit equal to the number of
        // ids. Rule engines the search does not return are skipped.
        List<Map<String, Object>> ruleEngineList = RuleEngineConstant.Rs.RULE_ENGINE_CACHE_RS.search(Filter.in("id", ruleEngineIds), Arrays.asList("subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration"), ruleEngineIds.size(), 0, null);
        Map<String, Map<String, Object>> ruleEngineMap = ruleEngineList.stream().collect(Collectors.toMap(ruleEngine -> (String) ruleEngine.get("id"), ruleEngine -> ruleEngine));

        // Because each entity's timeline is a TreeMap, its snapshots reach the rule engines in
        // ascending timestamp order.
        for (String entityId : valueMapByEntity.keySet()) {
            TreeMap<Long, Map<String, Object>> propertyMapByEntity = valueMapByEntity.get(entityId);
            for (Entry<Long, Map<String, Object>> propertyMapByEntityEntry : propertyMapByEntity.entrySet()) {
                Long timestamp = propertyMapByEntityEntry.getKey();
                Map<String, Object> propertyValues = propertyMapByEntityEntry.getValue();
                for (String ruleEngineId : ruleEngineIds) {
                    Map<String, Object> ruleEngineData = ruleEngineMap.get(ruleEngineId);
                    if (ruleEngineData == null) {
                        continue;
                    }
                    // Each rule engine gets its own copy, since time and entity_id are added to it
                    // before it is passed on.
                    Map<String, Object> propertyValuesTemp = new HashMap<>(propertyValues);
                    Boolean flag = checkSubscribeFlag(meta, ruleEngineData, entityId, propertyValuesTemp);
                    if (!flag) {
                        continue;
                    }
                    // When store_delay is false or missing, the rule engine is called right away
                    // for this snapshot. When it is true, the snapshot goes to the time-window
                    // processor instead.
                    boolean store_delay = MapUtils.getBooleanValue(ruleEngineData, "store_delay", false);
                    propertyValuesTemp.put("time", timestamp);
                    propertyValuesTemp.put("entity_id", entityId);
                    if (!store_delay) {
                        // The whole subData map is filtered by this rule engine's subscription for
                        // the entity. It is not split per timestamp, so every snapshot of the
                        // entity gets the same subscribed values.
                        Map<String, Object> subscribePropertyValues = getSubscribePropertyValues(ruleEngineId, entityId, subEntityPropertyValueMap);
                        subscribePropertyValues.put("time", timestamp);
                        subscribePropertyValues.put("entity_id", entityId);
                        Map<String, Object> params = new HashMap<>();
                        params.put("msg", propertyValuesTemp);
                        params.put("subscribe_msg", subscribePropertyValues);
                        Map<String, Object> iiotParam = new HashMap<>();
                        iiotParam.put("params", params);
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("iiot", iiotParam);
                        try {
                            // A failed call is logged and also reported through
                            // KeyLogUtils.errorReductionByKey, keyed by entity and rule engine id.
                            // The loop then moves on to the next rule engine.
                            RuleEngineConstant.Rs.RULE_ENGINE_RS.call("execRuleBySubscribe", ruleEngineId, paramMap);
                        } catch (Exception e) {
                            LOGGER.error("规则引擎服务-->实时数据处理发生异常：实体id:{}, 规则引擎id:{}, 参数:{}", entityId, ruleEngineId, paramMap, e);

                            String reductionKey = "数据订阅消费execRuleBySubscribe" + entityId + ":" + ruleEngineId;
                            String errorMsg = "规则引擎服务-->实时数据处理发生异常：实体id:" + entityId + ", 订阅规则引擎id:" + ruleEngineId + ", 订阅属性值:" + paramMap;
                            KeyLogUtils.errorReductionByKey(RuleEngineConstant.Rs.RS_LOG, reductionKey, errorMsg);
                        }
                        continue;
                    }
                    // The delay falls back to 2 when the field is missing or not numeric.
                    Integer store_delay_duration = MapUtils.getInteger(ruleEngineData, "store_delay_duration", 2);
                    RuleEngineTimeWindowProcessor.addWindowData(meta, ruleEngineId, propertyValuesTemp, store_delay_duration);
                }
            }
        }
    }

    /**
     * 过滤订阅的物模型属性
     *
     * @param ruleEngineId        规则引擎id
     * @param entityId            实体id
     * @param propertyValuesByAll 全部属性值
     * @return 订阅的属性值
     */
    public static Map<String, Object> getSubscribePropertyValues(String ruleEngineId, String entityId, Map<String, Object> propertyValuesByAll) {
        // Always returns a new map, found through rule engine → entity's model (from
        // RuleEngineCache) → entity → property ids. Example: cache {M: {E1: [P1, P3]}}, E1 in
        // model M, values {P1:1, P2:2} gives {P1:1, P3:null}. A "*" model or a list starting with
        // "*" copies every value; no matching entry gives an empty map.
        Map<String, Object> modelPropertyCache = ruleModelPropertyMap.get(ruleEngineId);
        if (modelPropertyCache == null) {
            return new HashMap<>();
        }
        Map<String, Object> result = new HashMap<>();
        String modelId = RuleEngineCache.getModelId(entityId);
        Object entityIdPropertyCache = modelPropertyCache.get(modelId);

        List<String> customPropertyIdsBySubscribe = new ArrayList<>();
        if ("*".equals(entityIdPropertyCache)) {
            result.putAll(propertyValuesByAll);
            return result;
        }

        if (entityIdPropertyCache == null) {
            return new HashMap<>();
        }
        Map<String, Object> entityPropertyCache = (Map<String, Object>) entityIdPropertyCache;
        List<String> customPropertyIds = (List<String>) entityPropertyCache.get(entityId);
        if (customPropertyIds != null) {
            customPropertyIdsBySubscribe.addAll(customPropertyIds);
        }
        if (CollectionUtils.isEmpty(customPropertyIdsBySubscribe)) {
            return new HashMap<>();
        }

        // Only the first element is checked for "*". A "*" later in the list is treated as an
        // ordinary property id.
        if ("*".equals(customPropertyIdsBySubscribe.get(0))) {
            result.putAll(propertyValuesByAll);
            return result;
        }

        for (String customPropertyId : customPropertyIdsBySubscribe) {
            // Subscribed ids with no value are still added, mapped to null, so the result's keys
            // always match the subscription list.
            result.put(customPropertyId, propertyValuesByAll.get(customPropertyId));
        }
        return result;
    }

    /**
     * Decides whether a snapshot triggers the rule engine, by subscribe_trigger_type. "1" always
     * triggers, "2" needs at least one subscribed property in the snapshot, and "3" needs every
     * subscribed property. Any other type never triggers. The snapshot's key set holds only
     * property ids at this point.
     */
    private Boolean checkSubscribeFlag(Meta meta, Map<String, Object> ruleEngine, String entityId, Map<String, Object> propertyValuesTemp) {
        Set<String> customPropertyIds = new HashSet<>(propertyValuesTemp.keySet());
        // A snapshot that carries only sie_online never triggers, whatever the trigger type.
        if (customPropertyIds.size() == 1 && customPropertyIds.contains("sie_online")) {
            return false;
        }
        String ruleEngineId = (String) ruleEngine.get("id");
        String triggerType = MapUtils.getString(ruleEngine, "subscribe_trigger_type");
        String modelId = RuleEngineCache.getModelId(entityId);
        // For types "2" and "3", the rule engine must already have an entry in the subscription
        // cache.
        Map<String, Object> modelSubscribe = ruleModelPropertyMap.get(ruleEngineId);
        if ("1".equals(triggerType)) {
            return true;
        } else if ("2".equals(triggerType)) {
            if (modelSubscribe.get(modelId) == null) {
                return false;
            }
            if ("*".equals(modelSubscribe.get(modelId))) {
                return true;
            }
            Map<String, Object> entityIdSubscribe = (Map<String, Object>) modelSubscribe.get(modelId);
            List<Object> propertyIdsBySubscribe = (List<Object>) entityIdSubscribe.get(entityId);
            if (propertyIdsBySubscribe == null || propertyIdsBySubscribe.size() == 0) {
                return false;
            }
            if ("*".equals(propertyIdsBySubscribe.get(0))) {
                return true;
            }
            // Example: subscription [P1, P2] with snapshot {P2, P9} returns true; with snapshot
            // {P9} it returns false.
            for (Object propertyId : propertyIdsBySubscribe) {
                if (customPropertyIds.contains(propertyId)) {
                    return true;
                }
            }
            return false;
        } else if ("3".equals(triggerType)) {
            if (modelSubscribe.get(modelId) == null) {
                return false;
            }
            Boolean isAll = false;
            List<String> customPropertyIdsSubscribe = new ArrayList<>();
            if ("*".equals(modelSubscribe.get(modelId))) {
                isAll = true;
            } else {
                Map<String, Object> entityIdSubscribe = (Map<String, Object>) modelSubscribe.get(modelId);
                List<String> propertyIdsByEntityId = (List<String>) entityIdSubscribe.get(entityId);
                if (propertyIdsByEntityId == null || propertyIdsByEntityId.size() == 0) {
                    return false;
                }
                if ("*".equals(propertyIdsByEntityId.get(0))) {
                    isAll = true;
                } else {
                    customPropertyIdsSubscribe = new ArrayList<>(propertyIdsByEntityId);
                }
            }
            // For a "*" model or entity subscription, the required set becomes every
            // custom_property_id stored for the entity in TAG_VALUE_RS. The large limit fetches
            // them all.
            if (isAll) {
                Filter tagFilter = Filter.equal("entity_id", entityId);
                List<Map<String, Object>> tagList = RuleEngineConstant.Rs.TAG_VALUE_RS.search(tagFilter, Arrays.asList("custom_property_id"), 10000000, 0, null);
                customPropertyIdsSubscribe = tagList.stream().map(tag -> (String) tag.get("custom_property_id")).collect(Collectors.toList());
            }
            // System properties are never required, so their absence from the snapshot does not
            // block the trigger.
            customPropertyIdsSubscribe.removeAll(RuleEngineConstant.SYSTEM_PROPERTIES);
            // Example: required [P1, P2] with snapshot {P1, P2, P3} returns true; snapshot {P1}
            // returns false. An empty required list always returns true.
            if (customPropertyIds.containsAll(customPropertyIdsSubscribe)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Merges one value into the entity's timeline. A second value for the same entity, timestamp
     * and property replaces the first. basicTs is a primitive long, so the caller's Long is
     * unboxed on the call.
     */
    private void addValueMap(Map<String, TreeMap<Long, Map<String, Object>>> valueMapByEntity, String entityId, long basicTs, String customPropertyId, Object value) {
        if (valueMapByEntity.containsKey(entityId)) {
            TreeMap<Long, Map<String, Object>> timeLines = valueMapByEntity.get(entityId);
            if (timeLines.containsKey(basicTs)) {
                Map<String, Object> columns = timeLines.get(basicTs);
                columns.put(customPropertyId, value);
            } else {
                Map<String, Object> columns = new HashMap<>();
                columns.put(customPropertyId, value);
                timeLines.put(basicTs, columns);
            }
        } else {
            TreeMap<Long, Map<String, Object>> timeLines = new TreeMap<>();
            Map<String, Object> columns = new HashMap<>();
            columns.put(customPropertyId, value);
            timeLines.put(basicTs, columns);
            valueMapByEntity.put(entityId, timeLines);
        }
    }

    /**
     * 历史数据消费方法
     *
     * @param rs      记录集
     */
    public void historyConsume(RecordSet rs) {
        // Mirrors consume for the history pipeline, with its own flag, queue list and entity map.
        // History messages go through the same processRealData.
        LOGGER.info("规则引擎服务-->历史数据消费任务启动完成");
        historyIsStop = false;
        LinkedBlockingQueue<Map<String, Map<String, Object>>> queue = new LinkedBlockingQueue<>();
        synchronized (history_queues) {
            history_queues.add(queue);
        }
        while (!historyIsStop) {
            try {
                Map<String, Map<String, Object>> message = queue.take();
                Meta meta = CommonUtils.createMeta();
                try {
                    BaseContextHandler.setMeta(meta);
                    processRealData(meta, message);
                    meta.flush();
                } catch (Exception ex1) {
                    LOGGER.error("规则引擎服务-->实时数据消费发生异常：{}", message, ex1);
                } finally {
                    CommonUtils.destroyMeta(meta);
                }
            } catch (InterruptedException ex) {
                LOGGER.info("规则引擎服务-->历史数据消费任务已取消");
                break;
            } catch (Exception ex) {
                LOGGER.error("规则引擎服务-->历史数据消费发生异常：{}", ex.toString());
            }
        }
        // Same exit handling as consume, applied to the history queues and historyEntityQueueMap.
        synchronized (history_queues) {
            if (history_queues.size() > 1) {
                history_queues.remove(queue);
                queue.drainTo(history_queues.get(0));
                historyEntityQueueMap.values().removeIf(index -> index >= history_queues.size());
            }
        }
        LOGGER.info("规则引擎服务-->历史数据消费任务已结束");
    }

    public void cancelConsume(RecordSet rs) {
        // Sets the stop flag and drops every pending message from every real-time queue. Consumers
        // end when they next pass the loop check. Their futures stay in the consumers deque, and
        // entity assignments are kept.
        isStop = true;
        for (BlockingQueue<Map<String, Map<String, Object>>> queue : queues) {
            queue.clear();
        }
        LOGGER.info("规则引擎服务-->实时数据消费任务已停止");
    }

    public void cancelHistoryConsume(RecordSet rs) {
        // Same as cancelConsume for the history queues: pending messages are dropped and the
        // futures stay in historyConsumers.
        historyIsStop = true;
        for (BlockingQueue<Map<String, Map<String, Object>>> queue : history_queues) {
            queue.clear();
        }
        LOGGER.info("规则引擎服务-->历史数据消费任务已停止");
    }

    /**
     * Starts num real-time consumers as realTimeTask jobs of the task scheduler model, each
     * running consume on this model. A negative num returns -1, and zero starts nothing.
     */
    @MethodService(description = "添加消费者")
    public int addConsumer(RecordSet rs, int num) {
        isStop = false;
        if (num < 0) {
            return -1;
        }
        int queueSize = queues.size();

        // Each returned future is kept so removeConsumer can cancel it. A consumer's queue appears
        // only when its task starts running, not when this call returns.
        RecordSet rs_task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                CompletableFuture<Map<String, Object>> consumer = (CompletableFuture<Map<String, Object>>) rs_task.call(
                        "realTimeTask",
                        "iiot_ruleengine_subscribe_queue", "consume", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }});
                consumers.add(consumer);
            } catch (Exception e) {
            }
        }

        // Returns the total number of tracked consumers, including those started earlier.
        int currentSize = consumers.size();
        LOGGER.info("规则引擎服务-->添加{}个实时数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    /**
     * Same as addConsumer for the history pipeline, starting historyConsume jobs and tracking
     * their futures in historyConsumers.
     */
    @MethodService(description = "添加历史队列消费者")
    public int addHistoryConsumer(RecordSet rs, int num) {
        historyIsStop = false;
        if (num < 0) {
            return -1;
        }
        int queueSize = history_queues.size();

        RecordSet rs_task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                CompletableFuture<Map<String, Object>> consumer = (CompletableFuture<Map<String, Object>>) rs_task.call(
                        "realTimeTask",
                        "iiot_ruleengine_subscribe_queue", "historyConsume", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }});
                historyConsumers.add(consumer);
            } catch (Exception e) {
            }
        }

        int currentSize = historyConsumers.size();
        LOGGER.info("规则引擎服务-->添加{}个历史数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    @MethodService(description = "移除消费者")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            // The newest consumer is cancelled first. Cancelling the oldest while newer ones had
            // not started yet could end every running consumer, and the last of them keeps its
            // queue (see consume), which no consumer then takes. A poll from an empty list
            // returns null and is skipped.
            CompletableFuture<Map<String, Object>> consumer = consumers.pollLast();
            // The cancelled consumer's queue is removed when its loop ends.
            if (consumer != null) {
                consumer.cancel(true);
            }
        }

        int currentSize = consumers.size();
        LOGGER.info("规则引擎服务-->移除{}个实时数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    /**
     * Same as removeConsumer for history consumers: the newest future is cancelled first, and the
     * remaining count is returned.
     */
    @MethodService(description = "移除消费者")
    public int removeHistoryConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            CompletableFuture<Map<String, Object>> consumer = historyConsumers.pollLast();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }

        int currentSize = historyConsumers.size();
        LOGGER.info("规则引擎服务-->移除{}个实时数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    /**
     * 每一个线程对应的队列长度的状态
     *
     * @return 每一个线程对应的队列长度
     */
    public static int[] getHistoryQueueSizes() {
        // Returns each history queue's size by position. The array is empty when no queue has
        // registered.
        int[] sizes = new int[history_queues.size()];
        if (history_queues == null){
            return sizes;
        }
        for (int i = 0; i < history_queues.size(); i++) {
            sizes[i] = (history_queues.get(i) != null) ? history_queues.get(i).size() : 0;
        }
        return sizes;
    }

    /**
     * Only the first entity in the map's iteration order decides the queue for the whole message.
     * An empty map goes to queue 0.
     */
    private int selectQueueIndexByData(Map<String, Object> data) {
        Set<String> entityIds = data.keySet();
        for (String entityId : entityIds) {
            return selectQueueIndex(entityId);
        }
        return 0;
    }

    private int selectHistoryQueueIndexByData(Map<String, Object> data) {
        Set<String> entityIds = data.keySet();
        for (String entityId : entityIds) {
            return selectHistoryQueueIndex(entityId);
        }
        return 0;
    }

    /**
     * A cached assignment is returned as is. Otherwise the entity's gateway is looked up: a
     * gateway that already has a queue passes it to the entity, and a new gateway takes the next
     * round-robin index for both. Example: 3 queues, cursor at 2, new entity E of unmapped gateway
     * G gives index 2; the cursor hits 3 and resets to 0, and G and E both map to 2.
     */
    private int selectQueueIndex(String entityId) {
        Integer queueIndex = entityQueueMap.get(entityId);
        if (queueIndex == null) {
            List<Map<String, Object>> entityList = RuleEngineConstant.Rs.RS_ENTITY_INFO.search(
                    Filter.equal("id", entityId),
                    Arrays.asList("gateway"),
                    1, 0, null);
            if (CollectionUtils.isEmpty(entityList)) {
                // An entity the search does not find goes to queue 0 and is not cached, so the
                // lookup repeats on each of its messages.
                return 0;
            }
            Integer gatewayQueueIndex = null;
            String gatewayId = (String) entityList.get(0).get("gateway");
            if (StringUtils.isNotBlank(gatewayId)) {
                gatewayQueueIndex = entityQueueMap.get(gatewayId);
            }
            if (gatewayQueueIndex == null) {
                // The modulo keeps the index within the current queue count even if the cursor is
                // past it.
                int index = nextQueueIndex.getAndIncrement() % queues.size();
                if (nextQueueIndex.get() >= queues.size()) {
                    nextQueueIndex.set(0);
                }
                if (StringUtils.isNotBlank(gatewayId)) {
                    entityQueueMap.put(gatewayId, index);
                }
                entityQueueMap.put(entityId, index);
                return index;
            } else {
                entityQueueMap.put(entityId, gatewayQueueIndex);
                return gatewayQueueIndex;
            }
        }
        return queueIndex;
    }

    /**
     * Same routing as selectQueueIndex, using the history map, cursor and queue list.
     */
    private int selectHistoryQueueIndex(String entityId) {
        Integer queueIndex = historyEntityQueueMap.get(entityId);
        if (queueIndex == null) {
            List<Map<String, Object>> entityList = RuleEngineConstant.Rs.RS_ENTITY_INFO.search(
                    Filter.equal("id", entityId),
                    Arrays.asList("gateway"),
                    1, 0, null);
            if (CollectionUtils.isEmpty(entityList)) {
                return 0;
            }
            Integer gatewayQueueIndex = null;
            String gatewayId = (String) entityList.get(0).get("gateway");
            if (StringUtils.isNotBlank(gatewayId)) {
                gatewayQueueIndex = historyEntityQueueMap.get(gatewayId);
            }
            if (gatewayQueueIndex == null) {
                int index = historyNextQueueIndex.getAndIncrement() % history_queues.size();
                if (historyNextQueueIndex.get() >= history_queues.size()) {
                    historyNextQueueIndex.set(0);
                }
                if (StringUtils.isNotBlank(gatewayId)) {
                    historyEntityQueueMap.put(gatewayId, index);
                }
                historyEntityQueueMap.put(entityId, index);
                return index;
            } else {
                historyEntityQueueMap.put(entityId, gatewayQueueIndex);
                return gatewayQueueIndex;
            }
        }
        return queueIndex;
    }

    /**
     * Reads the consumer count from the system configuration key ruleengine.real_process. If the
     * call throws, the local default "2" starts two consumers; a null or non-numeric value starts
     * one.
     */
    private void initRealConsumer(RecordSet rs) {
        String processThreadNumStr = "2";
        try {
            processThreadNumStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "ruleengine.real_process", "1");
        } catch (Exception e) {
            LOGGER.error("获取实时数据处理线程数失败", e);
        }
        int processThreadNum = 1;
        if (NumberUtils.isCreatable(processThreadNumStr)) {
            processThreadNum = NumberUtils.toInt(processThreadNumStr);
        }
        addConsumer(rs, processThreadNum);
    }

    /**
     * Reads the history consumer count from ruleengine.history_process. A failed call or a
     * non-numeric value starts one consumer.
     */
    private void initHistoryConsumer(RecordSet rs) {
        String processThreadNumStr = "1";
        try {
            processThreadNumStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "ruleengine.history_process", "1");
        } catch (Exception e) {
            LOGGER.error("获取历史流数据处理线程数失败", e);
        }
        int processThreadNum = 1;
        if (NumberUtils.isCreatable(processThreadNumStr)) {
            processThreadNum = NumberUtils.toInt(processThreadNumStr);
        }
        addHistoryConsumer(rs, processThreadNum);
    }

    /**
     * Asks the task scheduler to run the init method of iiot_ruleengine_config_async with the
     * single argument "iiot:queue:data:config_update". Both callers set the flag before calling
     * this method.
     */
    private void initConfigUpdateProcess(RecordSet rs) {
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        task.call("realTimeTaskWithArgs",

                        "iiot_ruleengine_config_async",
                        "init",
                        null,
                        Collections.singletonList("iiot:queue:data:config_update"));
        config_update_init = true;
    }
}
