/*
 * Buffers real-time and history subscription messages in per-consumer blocking queues, then feeds
 * them through rule subscription checks into the rule engine. Producers call addMessage or
 * addHistoryMessage. On the first call, consumers are started through the task scheduler. Each
 * started consume or historyConsume task appends its own queue to the shared list and loops on it.
 * Messages are routed by their first entity id to a queue index kept in a sticky entity-to-queue
 * map, so later data for that entity, or for entities on the same gateway, stays in one queue.
 * Each consumer regroups property values by entity and timestamp, then checks every rule against
 * the static rule→model→entity→property cache and its trigger type. A matching rule is either
 * called through execRuleBySubscribe or handed to the time window processor. All queues, maps,
 * flags and counters are static and shared by every instance and thread.
 */
package com.lanrilor.iiot.apps.ruleengine.model.main;

import com.lanrilor.iiot.apps.ruleengine.common.KeyLogUtils;
import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.model.datacache.RuleEngineCache;
import com.lanrilor.iiot.apps.ruleengine.model.processor.RuleEngineTimeWindowProcessor;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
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
 * 规则订阅消费任务-队列
 *
 */
@SDK.Model(
        name = "iiot_ruleengine_subscribe_queue"
        ,displayName = "规则引擎订阅数据队列"
        ,displayFormat = "{name}"
        ,type = SDK.Model.ModelType.Data)
public class RuleEngineSubscribeQueue extends Model {

    private static final Logger logger = LoggerFactory.getLogger(RuleEngineSubscribeQueue.class);

    /**
     * Each started consume task appends its own queue here. A queue's position in the list is the
     * queue number stored in entityQueueMap and accepted by clearEntityData.
     */
    private static final List<LinkedBlockingQueue<Map<String, Map<String, Object>>>> queues = new ArrayList<>();
    /**
     * History counterpart of queues: each started historyConsume task appends one queue, and the
     * list index is the history queue number.
     */
    private static final List<LinkedBlockingQueue<Map<String, Map<String, Object>>>> history_queues = new ArrayList<>();

    /**
     * Sticky routing table from an entity id or gateway id to an index in queues. It keeps all
     * messages for one entity, and for entities sharing a gateway, on the same consumer.
     * clearEntityQueueMap empties it, and removeConsumer drops indexes that no longer exist.
     */
    private static final ConcurrentHashMap<String, Integer> entityQueueMap = new ConcurrentHashMap<>();
    /**
     * Sticky routing table for history messages, from entity id or gateway id to an index in
     * history_queues.
     */
    private static final ConcurrentHashMap<String, Integer> historyEntityQueueMap = new ConcurrentHashMap<>();

    /**
     * Loop flag checked by every real-time consume task between messages. It is volatile so writes
     * from cancelConsume or addConsumer reach consumer threads. One write affects all real-time
     * consumers at once.
     */
    private static volatile boolean isStop = false;
    /**
     * Loop flag checked by every historyConsume task between messages. cancelHistoryConsume and
     * addHistoryConsumer set it, and each newly started history task clears it.
     */
    private static volatile boolean historyIsStop = false;

    // 消费者管理
    private static final ConcurrentLinkedQueue<CompletableFuture<Map<String,Object>>> consumers = new ConcurrentLinkedQueue<>();
    /**
     * Futures returned by the scheduler for history tasks. removeHistoryConsumer polls and cancels
     * them oldest first.
     */
    private static final ConcurrentLinkedQueue<CompletableFuture<Map<String,Object>>> historyConsumers = new ConcurrentLinkedQueue<>();

    /**
     * Round-robin counter used by selectQueueIndex when an entity and its gateway have no queue
     * yet.
     */
    private static final AtomicInteger nextQueueIndex = new AtomicInteger(0);
    private static final AtomicInteger historyNextQueueIndex = new AtomicInteger(0);

    /**
     * Guard for the double-checked lazy start in addMessage. It is volatile so the first, unlocked
     * read sees the value written inside the class lock.
     */
    private static volatile Boolean real_queue_init = false;
    /**
     * Set by addHistoryMessage before it starts history consumers, so later history messages skip
     * the start-up.
     */
    private static Boolean history_queue_init = false;
    /**
     * Shared by the real-time and history start-up paths, so whichever path runs first schedules
     * initConfigUpdateProcess and the other path skips it.
     */
    private static Boolean config_update_init = false;
    /**
     * 规则对模型对属性缓存map
     * 一级key[规则id]
     * 二级key[模型id]
     * 三级key[实体id]
     * value[属性id]
     *
     * demo
     * {"规则id1": {"模型id1":"*"
     *            ,"模型id2":{"实体id1":["自定义属性id1","自定义属性id2"]
     *                      ,"实体id2":["*"]}}}
     */
    private static Map<String, Map<String,Object>> ruleModelPropertyMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns the live synchronized map itself, so changes made by callers affect subscription
     * checks directly. Iterating it needs a lock on the map.
     */
    public static Map<String, Map<String, Object>> getRuleModelPropertyMapCache() {
        return ruleModelPropertyMap;
    }

    /**
     * Returns null when the rule has no entry, for example after updateRuleModelPropertyMap saw a
     * disabled rule.
     */
    public static Map<String, Object> getRuleModelPropertyMapCache(String ruleEngineId) {
        return ruleModelPropertyMap.get(ruleEngineId);
    }

    /**
     * 获取规则引擎订阅数据缓存
     * @param rs
     * @param ruleEngineId 为空返回全部缓存
     * @return
     */
    @SDK.MethodService
    public Object getRuleModelPropertyCache(RecordSet rs, String ruleEngineId){
        // A blank id returns the whole live cache rather than one rule's entry.
        if (StringUtils.isBlank(ruleEngineId)) {
            return ruleModelPropertyMap;
        }
        return ruleModelPropertyMap.get(ruleEngineId);
    }

    /**
     * 添加规则订阅数据缓存
     * @param ruleengineMap 规则引擎数据
     */
    public static void addRuleModelPropertyMap(Map<String, Object> ruleengineMap){
        // Rows are merged into any existing entry for the rule instead of replacing it, so adding
        // the same rule twice appends its property ids twice. Example: rows (m1,*,*), (m2,e1,p1),
        // (m2,e1,p2) build {"m1":"*","m2":{"e1":["p1","p2"]}}. Any exception is logged and
        // swallowed, which can leave a partly built entry.
        try {
            if(MapUtils.isEmpty(ruleengineMap)){
                // 规则引擎数据为空，不进行处理
                return;
            }
            // The rule id becomes the first-level key. A rule whose subscribe_property list is
            // empty gets no entry, because the entry is created inside the loop.
            String id = MapUtils.getString(ruleengineMap, "id");

            Object subscribePropertyObj = MapUtils.getObject(ruleengineMap, "subscribe_property");
            if(!(subscribePropertyObj instanceof List)){
                logger.warn("规则引擎-->addRuleModelPropertyMap参数subscribe_property类型错误,应为List,但当前类型为：{}", subscribePropertyObj.getClass().getName());
                return;
            }
            List<Map<String, Object>> subscribePropertyList = (List<Map<String, Object>>) subscribePropertyObj;
            // 一级:规则id
            for(Map<String, Object> propertyMap : subscribePropertyList){
                String modelId = MapUtils.getString(propertyMap, "thing_model_id");
                String entityId = MapUtils.getString(propertyMap, "thing_entity_id");
                String propertyId = MapUtils.getString(propertyMap, "property_id");
                // 获取或者创建初始化map
                Map<String,Object> ruleMap = ruleModelPropertyMap.computeIfAbsent(id, k -> new HashMap<String,Object>());
                // A model-wide wildcard needs both the entity and the property to be "*". A row
                // with entity "*" and a concrete property falls through and is stored under the
                // entity key "*". A later "*" row overwrites any entity map already built for that
                // model.
                if("*".equals(entityId) && "*".equals(propertyId)){
                    ruleMap.put(modelId, "*");
                    continue;
                }
                // 获取或创建模型订阅对象,二级：模型id
                Map<String,Object> modelMap = (Map<String,Object>)ruleMap.computeIfAbsent(modelId, k -> new HashMap<String,Object>());
                // 获取或创建实体订阅对象,三级：实体id
                List<String> propertyList = (List<String>) modelMap.computeIfAbsent(entityId, k -> new ArrayList<String>());
                // Duplicates are kept. A "*" property is honoured only when it is the first
                // element of the list, because the readers check index 0 only.
                propertyList.add(propertyId);
            }
        }catch (Exception ex){
            logger.error("规则引擎-->addRuleModelPropertyMap发生异常：", ex);
        }
    }

    /**
     * 规则修改
     * @param ruleengineMap
     */
    public static void updateRuleModelPropertyMap(Map<String, Object> ruleengineMap){
        try {
            if(MapUtils.isEmpty(ruleengineMap)){
                // 规则引擎数据为空，不进行处理
                return;
            }
            // The old entry is removed before the rebuild, so the rule starts from an empty map
            // instead of merging with stale rows.
            String id = MapUtils.getString(ruleengineMap, "id");
            String isEnable = MapUtils.getString(ruleengineMap, "is_enable", "");
            ruleModelPropertyMap.remove(id);
            // Only an is_enable value of exactly "1" re-adds the rule. A missing value defaults to
            // "", so a missing or other value leaves the rule with no entry.
            if("1".equals(isEnable)){
                addRuleModelPropertyMap(ruleengineMap);
            }
        }catch (Exception ex){
            logger.error("规则引擎-->updateRuleModelPropertyMap发生异常：", ex);
        }
    }

    /**
     * 移除规则订阅数据缓存
     * @param ruleEngineId
     */
    public static void removeRuleModelPropertyMap(String ruleEngineId){
        try {
            // Blank ids are ignored instead of being passed to remove.
            if (StringUtils.isBlank(ruleEngineId)) {
                return;
            }
            ruleModelPropertyMap.remove(ruleEngineId);
        }catch (Exception ex){
            logger.error("规则引擎-->removeRuleModelPropertyMap发生异常：", ex);
        }
    }

    @SDK.MethodService(description = "获取实时队列消息数量")
    public int getQueueSize(RecordSet rs){
        // Sums the per-queue sizes. Each size is read separately while producers and consumers
        // keep running, so the total is approximate.
        Map<Integer, Integer> allQueueSize = getAllQueueSizes(rs);
        return allQueueSize.values().stream().mapToInt(Integer::intValue).sum();
    }

    @SDK.MethodService(description = "获取实时队列消息数量")
    public Map<Integer, Integer> getAllQueueSizes(RecordSet rs){
        Map<Integer, Integer> allQueueSize = new HashMap<>();
        // Keys are queue indexes, 0 to queues.size()-1, in the same numbering that clearEntityData
        // accepts.
        for(int i = 0;i < queues.size(); i++){
            allQueueSize.put(i, queues.get(i).size());
        }
        return allQueueSize;
    }

    @SDK.MethodService(description = "获取实时队列消费者数量")
    public int getConsumerCount(RecordSet rs){
        return consumers.size();
    }
    @SDK.MethodService(description = "获取历史队列消息数量")
    public int getHistoryQueueSize(RecordSet rs){
        Map<Integer, Integer> allQueueSize = getHistoryAllQueueSizes(rs);
        return allQueueSize.values().stream().mapToInt(Integer::intValue).sum();
    }

    @SDK.MethodService(description = "获取历史队列消息数量")
    public Map<Integer, Integer> getHistoryAllQueueSizes(RecordSet rs){
        Map<Integer, Integer> allQueueSize = new HashMap<>();
        for(int i = 0;i < history_queues.size(); i++){
            // Null slots are skipped, so a missing index in the result means that slot held no
            // queue.
            if(history_queues.get(i) != null) {
                allQueueSize.put(i, history_queues.get(i).size());
            }
        }
        return allQueueSize;
    }

    @SDK.MethodService(description = "获取消费者数量")
    public int getHistoryConsumerCount(RecordSet rs){
        return historyConsumers.size();
    }

    @SDK.MethodService(description = "重分配队列")
    public void clearEntityQueueMap(RecordSet rs){
        // Every entity is routed again on its next message, by gateway or round-robin. Messages
        // already queued stay where they are, so for a short time an entity can have messages in
        // two queues and lose its ordering.
        entityQueueMap.clear();
        historyEntityQueueMap.clear();
    }

    @SDK.MethodService(description = "清除队列的数据")
    public String clearEntityData(RecordSet rs, Integer queueNum, Boolean isHistory){
        // A null isHistory means the real-time queues are used.
        if(isHistory == null){
            isHistory = false;
        }
        if(queueNum == null){
            return "queueNum不允许为空";
        }
        if(isHistory){
            // queueNum must be between 0 and the list size minus 1, otherwise get throws
            // IndexOutOfBoundsException to the caller. Cleared messages are discarded and never
            // processed.
            history_queues.get(queueNum).clear();
        }else {
            queues.get(queueNum).clear();
        }
        return "成功";
    }

    /**
     * 添加实时消息到队列
     * @param rs
     * @param message
     */
    public void addMessage(RecordSet rs, Map<String, Map<String, Object>> message) throws InterruptedException {
        // Lazy start on the first message, under a class lock: consumers are scheduled, then the
        // thread waits until a consume task has registered its own queue in queues before routing
        // reads queues.size().
        if (!real_queue_init) {
            synchronized (RuleEngineSubscribeQueue.class) {
                if (!real_queue_init) {
                    try {
                        // Reads the consumer count from configuration and schedules that many
                        // consume tasks. The tasks start asynchronously, so queues may still be
                        // empty right after this call.
                        initRealConsumer(rs);
                        Thread.sleep(1000);
                        // The wait ends once some consume task has registered its queue, or at
                        // once if no consumer future was recorded, for example when every
                        // scheduling call failed.
                        while (queues.isEmpty() && !consumers.isEmpty()) {
                            Thread.sleep(1000);
                        }
                        if(!config_update_init) {
                            config_update_init = true;
                            initConfigUpdateProcess(rs);
                        }
                    } finally {
                        // Set in finally, so a failed start-up is not retried by later messages.
                        real_queue_init = true;
                    }
                }
            }
        }

        Map<String, Object> entityMap = MapUtils.getMap(message,"data");
        // A message holding several entities goes as a whole to the queue of the first key the map
        // iterates. Empty data selects queue 0.
        int queueNum = selectQueueIndexByData(entityMap);
        // The queues are unbounded LinkedBlockingQueues, so put does not block on capacity.
        queues.get(queueNum).put(message);
    }

    /**
     * 添加历史消息到队列
     * @param rs
     * @param message
     */
    public void addHistoryMessage(RecordSet rs, Map<String, Map<String, Object>> message) throws InterruptedException {
        if (!history_queue_init) {
            // The flag is set before start-up, so a failing start-up is not retried. There is no
            // lock here, and the code waits a fixed second rather than for a history queue to
            // register.
            history_queue_init = true;
            initHistoryConsumer(rs);
            Thread.sleep(1000);
            if(!config_update_init) {
                config_update_init = true;
                initConfigUpdateProcess(rs);
            }
        }

        Map<String, Object> entityMap = MapUtils.getMap(message,"data");
        // History routing uses historyEntityQueueMap, which is separate from the real-time routing
        // table.
        int queueNum = selectHistoryQueueIndexByData(entityMap);
        history_queues.get(queueNum).put(message);
    }



    /**
     * 实时消费规则引擎数据
     * @param rs
     */
    public void consume(RecordSet rs){
        logger.info("规则引擎服务-->实时数据消费任务启动完成");
        // Starting any consumer clears the shared flag, which affects every real-time consumer.
        isStop = false;
        LinkedBlockingQueue<Map<String, Map<String, Object>>> queue = new LinkedBlockingQueue<>();
        // The queue's index is its position in queues at this moment. removeConsumer removes
        // queues from the end of the list, not necessarily the queue of the consumer it cancels.
        queues.add(queue);
        while (!isStop) {
            try {
                // take blocks until a message arrives. isStop is read only between messages, so a
                // consumer waiting here after cancelConsume keeps waiting until a new message
                // arrives or the thread is interrupted. An interrupt ends the loop through the
                // catch below.
                Map<String, Map<String, Object>> message  = queue.take();
                // 创建新的元数据
                Meta meta = rs.getMeta().createNewMeta();
                try{
                    // The Meta is bound to the current thread for the rule engine calls and
                    // unbound in finally, so the next message does not run with a closed Meta.
                    BaseContextHandler.setMeta(meta);
                    // 处理实时数据，发送到规则引擎服务
                    processRealData(meta, message);
                    // Flush runs only when processing succeeds. After an exception the Meta is
                    // closed without a flush.
                    meta.flush();
                }catch (Exception ex){
                    logger.error("规则引擎服务-->实时数据消费发生异常：{}", message, ex);
                }finally {
                    if(meta != null){
                        meta.close();
                    }
                    BaseContextHandler.remove();
                }

            }catch (InterruptedException ex){
                logger.info("规则引擎服务-->实时数据消费任务已取消");
                break;
            }catch (Exception ex){
                // Other failures, such as one from createNewMeta, are logged and the loop goes on
                // with the next message.
                logger.error("规则引擎服务-->实时数据消费发生异常：{}", ex);
            }
        }

        logger.info("规则引擎服务-->实时数据消费任务已结束");
    }

    /**
     * 处理实时数据
     * @param meta
     * @param message
     */
    private void processRealData(Meta meta, Map<String, Map<String, Object>> message){
        // 获取订阅此消息的规则引擎id
        Set<String> ruleEngineIds = (Set<String>) message.get("ruleEngineIds");
        // 获取实体和自定义属性id数据结构{"实体id1":{"自定义属性id1": {"value": 值,"ts":时间}}}
        Map<String, Map<String, Map<String, Object>>> entityMap = MapUtils.getMap(message,"data");
        // 获取实体订阅的自定义属性id的最新值数据结构
        Map<String, Object> subEntityPropertyValueMap = MapUtils.getMap(message, "subData");
        /**
         * 转成数据结构{"实体id1":{1626346771:{"属性1":value1, "属性2":value2}}}
         */
        Map<String, TreeMap<Long, Map<String, Object>>> valueMapByEntity = new HashMap<>();
        // Regroups data per entity and per timestamp. Example:
        // {"e1":{"p1":{"value":5,"ts":100},"p2":{"value":7,"ts":100,"basic_ts":90}}} becomes
        // {"e1":{90:{"p2":7},100:{"p1":5}}}. TreeMap keys make timestamps run in ascending order.
        for (Map.Entry<String, Map<String, Map<String, Object>>> entityMapEntry : entityMap.entrySet()) {
            String entityId = entityMapEntry.getKey();
            Map<String, Map<String, Object>> propertiesMap = entityMapEntry.getValue();
            for (Map.Entry<String, Map<String, Object>> propertiesMapEntry : propertiesMap.entrySet()) {
                String customPropertyId = propertiesMapEntry.getKey();
                // {"value": 值,"ts":时间, “basic_ts”:时间}
                Map<String, Object> propertyValues = propertiesMapEntry.getValue();
                // basic_ts wins over ts. Both must be Long when present; any other numeric type
                // makes this cast throw, and the whole message is dropped by the caller's catch.
                Long basicTs = (Long)propertyValues.get("basic_ts");
                if(basicTs == null){
                    // 没有basic_ts时取ts
                    basicTs = (Long)propertyValues.get("ts");
                }
                Object value = propertyValues.get("value");
                // If both timestamps are null, unboxing into addValueMap's long parameter throws,
                // and the whole message fails.
                addValueMap(valueMapByEntity, entityId, basicTs, customPropertyId,value);
            }
        }
        // 获取规则引擎
        List<Map<String, Object>> ruleEngineList = RuleEngineConstant.Rs.RULE_ENGINE_CACHE_RS.search(
                Filter.in("id", ruleEngineIds)
                , Arrays.asList("subscribe_property", "subscribe_trigger_type", "store_delay", "store_delay_duration")
                , ruleEngineIds.size(), 0, null);
        // Ids are mapped to the cached rule rows. If a rule id from ruleEngineIds is not in the
        // cache, ruleEngineData below is null and that rule is skipped.
        Map<String, Map<String, Object>> ruleEngineMap = ruleEngineList.stream().collect(Collectors.toMap(ruleEngine -> (String) ruleEngine.get("id"), ruleEngine -> ruleEngine));
        // 循环实体
        for(String entityId : valueMapByEntity.keySet()){
            // {1626346771:{"属性1":value1, "属性2":value2}}
            TreeMap<Long, Map<String, Object>> propertyMapByEntity = valueMapByEntity.get(entityId);
            // 循环时间戳
            for(Map.Entry<Long, Map<String, Object>> propertyMapByEntityEntry : propertyMapByEntity.entrySet()){
                // Each timestamp group is checked against every rule on its own, so one message
                // can fire the same rule several times, once per distinct timestamp.
                Long timestamp = propertyMapByEntityEntry.getKey();
                // 属性和属性值{"属性1":value1, "属性2":value2}
                Map<String, Object> propertyValues = propertyMapByEntityEntry.getValue();
                // 循环规则
                for(String ruleEngineId : ruleEngineIds){
                    Map<String, Object> ruleEngineData = ruleEngineMap.get(ruleEngineId);
                    if(ruleEngineData == null){
                        continue;
                    }
                    // A per-rule copy is needed because "time" and "entity_id" are added below.
                    // Without it, those keys would leak into the key set the next rule's check
                    // sees, and the payload of the previous rule.
                    Map<String, Object> propertyValuesTemp = new HashMap<>(propertyValues);
                    // 判断是否满足订阅
                    Boolean flag = checkSubscribeFlag(meta,ruleEngineData, entityId, propertyValuesTemp);
                    if(!flag){
                        continue;
                    }

                    // 获取“数据延迟处理标志”
                    Boolean store_delay = MapUtils.getBoolean(ruleEngineData, "store_delay", false);
                    // 添加当前处理数据的时间
                    propertyValuesTemp.put("time",timestamp);
                    propertyValuesTemp.put("entity_id", entityId);
                    // Without store_delay, the rule is called at once with the changed values and
                    // the subscribed latest values. With store_delay, the changed values go to the
                    // time window with store_delay_duration, which defaults to 2 when missing.
                    if(!store_delay){

                        // 获取订阅属性值,使用新的对象
                        Map<String, Object> subscribePropertyValues = getSubscribePropertyValues(ruleEngineId, entityId, subEntityPropertyValueMap);
                        // 添加当前处理数据的时间
                        subscribePropertyValues.put("time",timestamp);
                        subscribePropertyValues.put("entity_id", entityId);

                        // The payload shape is {"iiot":{"params":{"msg":changed
                        // values,"subscribe_msg":subscribed values}}}. Both inner maps also carry
                        // time and entity_id.
                        Map<String,Object> params = new HashMap<>();
                        params.put("msg", propertyValuesTemp);
                        params.put("subscribe_msg", subscribePropertyValues);
                        Map<String,Object> iiotParam = new HashMap<>();
                        iiotParam.put("params", params);
                        Map<String,Object> paramMap = new HashMap<>();
                        paramMap.put("iiot", iiotParam);
                        // 调用规则引擎进行数据处理
                        try {
                            // Failures are caught per rule, so one failing rule does not stop the
                            // other rules or the later timestamps of the message.
                            meta.get("iiot_ruleengine").call("execRuleBySubscribe", ruleEngineId, paramMap);
                        }catch (Exception e){
                            logger.error("规则引擎服务-->实时数据处理发生异常：实体id:{}, 规则引擎id:{}, 参数:{}", entityId, ruleEngineId, paramMap, e);
                            // The key combines entity id and rule id, so errors are grouped per
                            // entity-rule pair when passed to KeyLogUtils.
                            String reductionKey = "数据订阅消费execRuleBySubscribe" + entityId + ":" + ruleEngineId;
                            String errorMsg = "规则引擎服务-->实时数据处理发生异常：实体id:" + entityId + ", 订阅规则引擎id:" +  ruleEngineId + ", 订阅属性值:" + paramMap;
                            KeyLogUtils.errorReductionByKey(RuleEngineConstant.Rs.RS_LOG, reductionKey, errorMsg);
                        }
                    }else {
                        // 获取“数据延迟范围”
                        Integer store_delay_duration = MapUtils.getInteger(ruleEngineData, "store_delay_duration", 2);

                        // 放入时间窗口
                        RuleEngineTimeWindowProcessor.addWindowData(meta, ruleEngineId, propertyValuesTemp, store_delay_duration);
                    }
                }
            }
        }
    }

    /**
     * 获取订阅属性值
     * @param ruleEngineId
     * @param entityId
     * @param propertyValuesByAll
     * @return 订阅属性值
     */
    public static Map<String, Object> getSubscribePropertyValues(String ruleEngineId, String entityId, Map<String, Object> propertyValuesByAll) {
        // 获取规则引擎订阅数据缓存
        Map<String, Object> modelPropertyCache = ruleModelPropertyMap.get(ruleEngineId);
        // Every path returns a newly created map, so callers can add time and entity_id without
        // touching the cache or subData.
        if (modelPropertyCache == null) {
            return new HashMap<>();
        }
        Map<String, Object> result = new HashMap<>();

        // Subscriptions are keyed by model, so the entity's model is looked up first through
        // RuleEngineCache.
        String modelId = RuleEngineCache.getModelId(entityId);
        Object entityIdPropertyCache = modelPropertyCache.get(modelId);
        List<String> customPropertyIdsBySubscribe = new ArrayList<>();
        // A model-wide wildcard copies every latest value supplied in subData.
        if ("*".equals(entityIdPropertyCache)){
            // 订阅此模型下的所有属性
            result.putAll(propertyValuesByAll);
            return result;
        }
        Map<String, Object> entityPropertyCache = (Map<String, Object>) entityIdPropertyCache;
        List<String> customPropertyIds = (List<String>) entityPropertyCache.get(entityId);
        if (customPropertyIds != null) {
            customPropertyIdsBySubscribe.addAll(customPropertyIds);
        }
        if (CollectionUtils.isEmpty(customPropertyIdsBySubscribe)) {
            return new HashMap<>();
        }
        // Only the first element is checked for the wildcard, which matches how
        // addRuleModelPropertyMap stores an entity-wide "*" row.
        if ("*".equals(customPropertyIdsBySubscribe.get(0))) {
            result.putAll(propertyValuesByAll);
            return result;
        }
        for (String customPropertyId : customPropertyIdsBySubscribe) {
            // Subscribed ids missing from subData are still put, with a null value. Example:
            // subscribed [p1,p2] with subData {p1:3} gives {p1:3,p2:null}.
            result.put(customPropertyId, propertyValuesByAll.get(customPropertyId));
        }
        return result;
    }

    /**
     * 校验是否满足数据订阅消费规则
     * @param meta
     * @param ruleEngine
     * @param entityId
     * @param propertyValuesTemp 属性值,不能使用原始对象,此方法会对其做修改
     * @return true-满足,false-不满足
     */
    private Boolean checkSubscribeFlag(Meta meta, Map<String, Object> ruleEngine, String entityId, Map<String, Object> propertyValuesTemp) {
        // The keys are copied up front, so the check works on the property ids that arrived,
        // independent of later changes to the map.
        Set<String> customPropertyIds = new HashSet<>(propertyValuesTemp.keySet());
        // 若只有一个属性且为这sie_online,则不进行推送
        if(customPropertyIds.size() == 1 && customPropertyIds.contains("sie_online")){
            return false;
        }

        String ruleEngineId = (String) ruleEngine.get("id");
        String triggerType = MapUtils.getString(ruleEngine, "subscribe_trigger_type");
        String modelId = RuleEngineCache.getModelId(entityId);
        Map<String, Object> modelSubscribe = ruleModelPropertyMap.get(ruleEngineId);
        //1.任何属性变更,那么发送缓存属性的最新值.
        if("1".equals(triggerType)){
            return true;
        }
        //2.任意属性值变更,则触发并发送属性最新值.
        if("2".equals(triggerType)){
            // Type "2" triggers when at least one arrived property is subscribed. Example:
            // subscribed [p1,p2] with arrived {p2,p9} gives true; arrived {p9} gives false.
            if(modelSubscribe.get(modelId) == null){
                return false;
            }
            if("*".equals(modelSubscribe.get(modelId))){
                // 订阅此模型下的所有属性
                return true;
            }
            Map<String,Object> entityIdSubscribe = (Map<String,Object>)modelSubscribe.get(modelId);
            // 所有订阅属性id
            List<Object> propertyIdsBySubscribe = (List<Object>)entityIdSubscribe.get(entityId);
            if(propertyIdsBySubscribe == null || propertyIdsBySubscribe.size() == 0){
                return false;
            }
            // 订阅此实体下的所有属性
            if("*".equals(propertyIdsBySubscribe.get(0))){
                return true;
            }
            // 选择订阅的属性，若有个一属性在推送的属性中则发送
            for(Object propertyId : propertyIdsBySubscribe){
                if(customPropertyIds.contains(propertyId)){
                    return true;
                }
            }
            return false;
        }
        //3.全部属性都变更,则触发并同时发送属性最新值.
        if("3".equals(triggerType)){
            // Type "3" triggers only when every subscribed property arrived in this timestamp
            // group.
            if(modelSubscribe.get(modelId) == null){
                return false;
            }

            Boolean isAll = false;
            List<String> customPropertyIdsSubscribe = new ArrayList<>();
            if("*".equals(modelSubscribe.get(modelId))){
                // 订阅此模型下的所有属性
                isAll = true;
            }else {
                Map<String,Object> entityIdSubscribe = (Map<String,Object>)modelSubscribe.get(modelId);
                List<String> propertyIdsByEntityId = (List<String>)entityIdSubscribe.get(entityId);
                if(propertyIdsByEntityId == null || propertyIdsByEntityId.size() == 0){
                    return false;
                }
                // 订阅此实体下的所有属性
                if("*".equals(propertyIdsByEntityId.get(0))){
                    isAll = true;
                }else {
                    // 订阅的属性id
                    customPropertyIdsSubscribe = new ArrayList<>(propertyIdsByEntityId);
                }
            }
            // For wildcard subscriptions, the required set is every custom_property_id that has a
            // tag value row for the entity, read with a very large row limit.
            if(isAll){
                // 订阅此实体下的所有属性
                Filter tagFilter = Filter.equal("entity_id", entityId);
                List<Map<String, Object>> tagList = RuleEngineConstant.Rs.TAG_VALUE_RS.search(tagFilter, Arrays.asList("custom_property_id"),10000000,0,null);
                customPropertyIdsSubscribe = tagList.stream().map(tag -> (String)tag.get("custom_property_id")).collect(Collectors.toList());
            }
            // 移除系统属性
            customPropertyIdsSubscribe.removeAll(RuleEngineConstant.SYSTEM_PROPERTIES);

            // Example: required [p1,p2] with arrived {p1,p2,p3} gives true; arrived {p1} gives
            // false. An empty required list gives true, because containsAll of an empty list
            // holds.
            if(customPropertyIds.containsAll(customPropertyIdsSubscribe)){
                // 全部属性都变更
                return true;
            }
            return false;
        }
        // A null or unknown trigger type never triggers.
        return false;
    }

    /**
     * Values with the same entity and timestamp merge into one column map. A repeated property id
     * at the same timestamp keeps the last value.
     */
    private void addValueMap(Map<String, TreeMap<Long, Map<String, Object>>> valueMapByEntity, String entityId, long basicTs, String customPropertyId, Object value) {
        if(valueMapByEntity.containsKey(entityId)){
            TreeMap<Long, Map<String, Object>> timeLines = valueMapByEntity.get(entityId);
            if(timeLines.containsKey(basicTs)){
                Map<String, Object> columns = timeLines.get(basicTs);
                columns.put(customPropertyId, value);
            }else {
                Map<String, Object> columns = new HashMap<String, Object>();
                columns.put(customPropertyId, value);
                timeLines.put(basicTs, columns);
            }
        }else {
            TreeMap<Long, Map<String, Object>> timeLines = new TreeMap<Long, Map<String, Object>>();
            Map<String, Object> columns = new HashMap<String, Object>();
            columns.put(customPropertyId, value);
            timeLines.put(basicTs, columns);
            valueMapByEntity.put(entityId, timeLines);
        }
    }

    /**
     * 历史数据消费到规则引擎执行
     * @param rs
     */
    public void historyConsume(RecordSet rs){
        // Same processing path as consume, through processRealData. It uses the history queue list
        // and historyIsStop instead.
        logger.info("规则引擎服务-->历史数据消费任务启动完成");
        historyIsStop = false;
        LinkedBlockingQueue<Map<String, Map<String, Object>>> queue = new LinkedBlockingQueue<>();
        // Registers this task's queue. Its index in history_queues is the number used by history
        // routing.
        history_queues.add(queue);
        while(!historyIsStop){
            try {
                Map<String, Map<String, Object>> message  = queue.take();
                // 创建新的元数据
                Meta meta = rs.getMeta().createNewMeta();
                try{
                    BaseContextHandler.setMeta(meta);
                    // 处理数据，发送到规则引擎服务
                    processRealData(meta, message);
                    meta.flush();
                }catch (Exception ex){
                    logger.error("规则引擎服务-->实时数据消费发生异常：{}", message, ex);
                }finally {
                    if(meta != null){
                        meta.close();
                    }
                    BaseContextHandler.remove();
                }
            }catch (InterruptedException ex){
                logger.info("规则引擎服务-->历史数据消费任务已取消");
                break;
            }catch (Exception ex){
                // Only the exception's toString is logged here, without the stack trace.
                logger.error("规则引擎服务-->历史数据消费发生异常：{}", ex.toString());
            }
        }
        logger.info("规则引擎服务-->历史数据消费任务已结束");
    }

    /**
     * 取消消费
     * @param rs
     */
    public void cancelConsume(RecordSet rs){
        // Queued messages are discarded unprocessed. Queues and futures stay registered, and
        // consumers blocked in take see the flag only after their next message.
        isStop = true;
        for (BlockingQueue<Map<String, Map<String, Object>>> queue:queues){
            queue.clear();
        }
        logger.info("规则引擎服务-->实时数据消费任务已停止");
    }
    /**
     * 取消消费
     * @param rs
     */
    public void cancelHistoryConsume(RecordSet rs){
        // Same as cancelConsume for history. Cleared history messages are lost, and registered
        // queues and futures remain.
        historyIsStop = true;
        for (BlockingQueue<Map<String, Map<String, Object>>> queue:history_queues){
            queue.clear();
        }
        logger.info("规则引擎服务-->历史数据消费任务已停止");
    }

    @SDK.MethodService(description = "添加消费者")
    public int addConsumer(RecordSet rs, int num) {
        // Clearing isStop here keeps running consumers alive. Each newly scheduled consume call
        // also resets it to false. Scheduling failures are swallowed, so the returned count can
        // be lower than expected.
        isStop = false;
        if (num < 0) {
            return -1;
        }
        int size = queues.size();
        // Consumers run as scheduler tasks that call consume on this model by name. The returned
        // futures are kept so removeConsumer can cancel them.
        RecordSet rs_task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                CompletableFuture<Map<String, Object>> consumer =  (CompletableFuture<Map<String, Object>>)rs_task.call("realTimeTask", "iiot_ruleengine_subscribe_queue", "consume", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }});
                consumers.add(consumer);
            }catch (Exception e){

            }
        }
        // Returns the number of tracked futures, not the number of queues. Queues appear only when
        // the scheduled tasks actually start running consume.
        int currentSize = consumers.size();
        logger.info("规则引擎服务-->添加{}个实时数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    @SDK.MethodService(description = "添加历史队列消费者")
    public int addHistoryConsumer(RecordSet rs, int num){
        // The history flag is set here. Each historyConsume started afterwards clears it again
        // when it begins.
        historyIsStop = true;

        if (num < 0) {
            return -1;
        }
        int currentSize = history_queues.size();
        RecordSet rs_task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                CompletableFuture<Map<String, Object>> consumer = (CompletableFuture<Map<String, Object>>)rs_task.call("realTimeTask", "iiot_ruleengine_subscribe_queue", "historyConsume", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }});
                // Futures are tracked in FIFO order, so removeHistoryConsumer cancels the oldest
                // first.
                historyConsumers.add(consumer);
            }catch (Exception e){

            }
        }
        // As in addConsumer, scheduling failures are swallowed, and the count reflects the futures
        // actually recorded.
        currentSize = historyConsumers.size();
        logger.info("规则引擎服务-->添加{}个历史数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    @SDK.MethodService(description = "移除消费者")
    public int removeConsumer(RecordSet rs, int num){
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            // The oldest future is cancelled first. Whether cancel interrupts the running task
            // depends on the scheduler's future.
            CompletableFuture<Map<String, Object>> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
            // The last queue is dropped together with one consumer, but at least one queue always
            // stays. Messages still in the dropped queue move to queue 0, and entities mapped to
            // removed indexes lose their mapping and pick a queue again.
            if(queues.size() > 1){
                queues.remove(queues.size() - 1).drainTo(queues.get(0));
            }
        }
        // Example: with 3 queues, removing 1 consumer drains queue 2 into queue 0, and entities
        // mapped to index 2 are routed again on their next message.
        entityQueueMap.values().removeIf(index -> index >= queues.size());
        int currentSize = consumers.size();
        logger.info("规则引擎服务-->移除{}个实时数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    @SDK.MethodService(description = "移除消费者")
    public int removeHistoryConsumer(RecordSet rs, int num){
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            CompletableFuture<Map<String, Object>> consumer = historyConsumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
            // The last history queue is removed without draining it, so its pending messages are
            // discarded with it. At least one queue is kept.
            if(history_queues.size() > 1){
                history_queues.remove(history_queues.size() - 1);
            }
        }
        int currentSize = historyConsumers.size();
        logger.info("规则引擎服务-->移除{}个实时数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    /**
     * Static view of the history queue sizes for other classes. A null slot is reported as 0.
     */
    public static int[] getHistoryQueueSizes() {
        int[] sizes = new int[history_queues.size()];
        if (history_queues == null) {
            return sizes;
        }
        for (int i = 0; i < history_queues.size(); i++) {
            sizes[i] = history_queues.get(i) != null ? history_queues.get(i).size() : 0;
        }
        return sizes;
    }

    /**
     * 选择队列序号
     * @param data
     * @return
     */
    private int selectQueueIndexByData(Map<String, Object> data){
        // Only the first entity key iterated decides the queue. Empty data goes to queue 0.
        Set<String> entityIds = data.keySet();
        for(String entityId : entityIds){
            return selectQueueIndex(entityId);
        }
        return 0;
    }

    /**
     * 选择队列序号
     * @param data
     * @return
     */
    private int selectHistoryQueueIndexByData(Map<String, Object> data){
        // History version of selectQueueIndexByData, with the same first-key rule and queue 0 for
        // empty data.
        Set<String> entityIds = data.keySet();
        for(String entityId : entityIds){
            return selectHistoryQueueIndex(entityId);
        }
        return 0;
    }

    /**
     * 选择队列序号，保证同一实体的消息都放在同一个队列里
     * @param entityId
     * @return
     */
    private int selectQueueIndex(String entityId) {
        // A cached entity keeps its queue. Otherwise the gateway's queue is reused if known, and
        // only when neither exists is a new queue chosen round-robin. Entities not found in
        // RS_ENTITY_INFO go to queue 0 uncached, so they are looked up again on every message.
        Integer queueIndex = entityQueueMap.get(entityId);
        if (queueIndex == null) {
            // 如果实体ID未在映射中，选择下一个队列并记录映射
            List<Map<String, Object>> entityList =
                    RuleEngineConstant.Rs.RS_ENTITY_INFO.search(Filter.equal("id", entityId), Arrays.asList("gateway"), 1, 0, null);
            if (CollectionUtils.isEmpty(entityList)) {
                return 0;
            }
            Integer gatewayQueueIndex =  null;
            String gatewayId = (String)entityList.get(0).get("gateway");
            if (StringUtils.isNotBlank(gatewayId)) {
                gatewayQueueIndex = entityQueueMap.get(gatewayId);
            }
            if (gatewayQueueIndex == null) {
                // Example with 2 queues: counter 0 gives index 0 and counter 1; the next entity
                // gets index 1, the counter reaches 2 and is reset to 0. The modulo keeps the
                // index in range even when the list has shrunk.
                int index = nextQueueIndex.getAndIncrement() % queues.size();
                if (nextQueueIndex.get() >= queues.size()) {
                    nextQueueIndex.set(0); // 防止索引超出边界
                }
                if(StringUtils.isNotBlank(gatewayId)){
                    // The gateway is mapped too, so later entities behind the same gateway reuse
                    // this index.
                    entityQueueMap.put(gatewayId, index);
                }
                entityQueueMap.put(entityId, index);
                return index;
            }else {
                entityQueueMap.put(entityId, gatewayQueueIndex);
            }
            return gatewayQueueIndex;
        }
        return queueIndex;
    }

    /**
     * 选择队列序号，保证同一实体的消息都放在同一个队列里
     * @param entityId
     * @return
     */
    private int selectHistoryQueueIndex(String entityId) {
        // History counterpart of selectQueueIndex, using historyEntityQueueMap,
        // historyNextQueueIndex and history_queues.
        Integer queueIndex = historyEntityQueueMap.get(entityId);
        if (queueIndex == null) {
            // 如果实体ID未在映射中，选择下一个队列并记录映射
            List<Map<String, Object>> entityList =
                    RuleEngineConstant.Rs.RS_ENTITY_INFO.search(Filter.equal("id", entityId), Arrays.asList("gateway"), 1, 0, null);
            if (CollectionUtils.isEmpty(entityList)) {
                return 0;
            }
            Integer gatewayQueueIndex =  null;
            String gatewayId = (String)entityList.get(0).get("gateway");
            if (StringUtils.isNotBlank(gatewayId)) {
                gatewayQueueIndex = historyEntityQueueMap.get(gatewayId);
            }
            if (gatewayQueueIndex == null) {
                int index = historyNextQueueIndex.getAndIncrement() % history_queues.size();
                if (historyNextQueueIndex.get() >= history_queues.size()) {
                    historyNextQueueIndex.set(0); // 防止索引超出边界
                }
                if(StringUtils.isNotBlank(gatewayId)){
                    historyEntityQueueMap.put(gatewayId, index);
                }
                historyEntityQueueMap.put(entityId, index);
                return index;
            }else {
                historyEntityQueueMap.put(entityId, gatewayQueueIndex);
            }
            return gatewayQueueIndex;
        }
        return queueIndex;
    }

    /**
     * "2" is kept only when the configuration call throws; the call itself defaults to "1".
     * Non-numeric text gives 1, and "1.5" passes isCreatable but toInt yields 0, so no consumer
     * starts. A negative count makes addConsumer return -1 without scheduling anything.
     */
    private void initRealConsumer(RecordSet rs){
        // 开启2个流程实时数据处理流程
        String processThreadNumStr = "2";
        try{
             processThreadNumStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "ruleengine.real_process", "1");
        }catch (Exception e){
            logger.error("获取实时数据处理线程数失败", e);
        }
        int processThreadNum = 1;
        if(NumberUtils.isCreatable(processThreadNumStr)){
            processThreadNum = NumberUtils.toInt(processThreadNumStr);
        }
        addConsumer(rs, processThreadNum);
    }

    /**
     * "1" is kept when the configuration call throws. The same parsing as in initRealConsumer
     * applies, and the result goes to addHistoryConsumer.
     */
    private void initHistoryConsumer(RecordSet rs){
        // 开启1个流程历史流数据
        String processThreadNumStr = "1";
        try{
            processThreadNumStr = (String) rs.getMeta().get("iiot_system_configuration").call("getByKeyOrDefault", "ruleengine.history_process", "1");
        }catch (Exception e){
            logger.error("获取历史流数据处理线程数失败", e);
        }
        int processThreadNum = 1;
        if(NumberUtils.isCreatable(processThreadNumStr)){
            processThreadNum = NumberUtils.toInt(processThreadNumStr);
        }
        addHistoryConsumer(rs, processThreadNum);
    }

    /**
     * Schedules the init method of iiot_ruleengine_config_async as a real-time task, passing one
     * argument list that holds the configuration update queue key. Both start-up paths reach this
     * call through config_update_init.
     */
    private void initConfigUpdateProcess(RecordSet rs) {
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        task.call("realTimeTaskWithArgs", "iiot_ruleengine_config_async", "init", null, Collections.singletonList("iiot:queue:data:config_update"));
        config_update_init = true;
    }
}
