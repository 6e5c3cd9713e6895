/*
 * Fans each reported message out to every queue record. Each queue has its own asynchronous
 * consume loop, which handles only the entities whose sort value modulo the queue count equals its
 * queue number. A consumer checks the entity against its gateway and model, marks it online when
 * needed and drops readings that are too old. It then validates each value against its property
 * metadata, writes it as the current tag value, and pushes it to Redis and, depending on the save
 * mode, to the time-series store. The batch then goes to the processor. The queue count, consumer
 * list, stop flag and speed counters are static and shared by every record and thread, so changing
 * the queue count changes which queue each entity maps to.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.DoubleFormatUtils;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.TagValueUtil;
import com.lanrilor.iiot.apps.thing.common.message.Entity;
import com.lanrilor.iiot.apps.thing.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple3;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物模型数据上报服务
 */
@SDK.Model(name = "iiot_thing_data_report_queue",
        parent = "iiot_cache_model",
        displayName = "测点处理的消息队列",
        type = SDK.Model.ModelType.Data)
public class DataReportQueue extends Model {
    private static final Logger logger = LoggerFactory.getLogger(DataReportQueue.class);
    /**
     * Each queue record owns its own blocking queue. Both creation paths here pass a fresh queue
     * in the create data, so this default is not what they end up with.
     */
    static Property messageQueue = Property.Object(LinkedBlockingQueue.class).displayName("队列").defaultValue(new LinkedBlockingQueue<Message>());
    /**
     * Queue numbers run from 0 to count minus one. The field is indexed because size, cancel and
     * removal lookups filter on it.
     */
    static Property queueNum = Property.Integer().displayName("队列号").isDbIndex();

    /**
     * Holds only the futures started by addConsumer. removeConsumer polls from the tail, so the
     * newest consumer goes first.
     */
    private static final ConcurrentLinkedDeque<CompletableFuture<Object>> consumers = new ConcurrentLinkedDeque<>();

    /**
     * Sentinel compared by identity in consume; taking it ends the loop before the Message cast is
     * reached.
     */
    private static final Object STOP_SIGNAL = new Object();

    /**
     * Queues created minus queues removed. It is the divisor in the entity-to-queue mapping and
     * the next queue number in addConsumer.
     */
    private static final AtomicInteger allQueueCount = new AtomicInteger(0);

    /**
     * 计算消费速度
     */
    private static final ConcurrentHashMap<Integer, Integer> speedMonitor = new ConcurrentHashMap<>();
    /**
     * Zero means no monitoring run is in progress; getPropertyMapPerTs counts per queue only while
     * this is positive.
     */
    private static long speedMonitorStartTime = 0;
    private static long speedMonitorEndTime = 0;

    /**
     * Creates the initial queue records from the process.thread_num setting and starts a consume
     * loop on each. A setting of "6" gives queues 0 to 5, and a non-numeric setting falls back to
     * 4. These futures are not added to consumers.
     */
    public void initAllConsume(RecordSet rs) {
        RecordSet configRs = rs.getMeta().get("iiot_system_configuration");
        String processThreadNumStr = (String)configRs.call("getByKeyOrDefault", "process.thread_num", "4");
        int processThreadNum = 4;

        // isCreatable also accepts forms such as decimals, but toInt returns 0 for text it cannot
        // parse as an int, so "6.0" yields no queues.
        if(NumberUtils.isCreatable(processThreadNumStr)){
            processThreadNum = NumberUtils.toInt(processThreadNumStr);
        }
        for (int i = 0; i < processThreadNum; i++) {
            Map<String, Object> data = new HashMap<>();
            data.put("messageQueue", new LinkedBlockingQueue<Message>());
            data.put("queueNum", i);
            // rs is replaced by the new record, so callAsync runs consume on that record and the
            // loop reads its queueNum and queue.
            rs = rs.create(data);
            rs.callAsync("consume");
            // The count is incremented after the loop is started, and consume reads it on every
            // message, so the divisor grows as queues are added.
            allQueueCount.incrementAndGet();
        }
    }

    /**
     * Sums the sizes of the matching queues, or of up to 10000 records when queueNum is null.
     * Every message sits in every queue, so 3 pending messages with 4 queues report 12.
     */
    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs, Integer queueNum) {
        Integer result = new Integer(0);
        Filter filter = new Filter();
        if(queueNum != null) {
            filter = Filter.equal("queueNum", queueNum);
        }
        RecordSet queueRs = rs.find(filter, 10000, 0, null);
        for(RecordSet rsItem : queueRs) {
            LinkedBlockingQueue messageQueueByNum = (LinkedBlockingQueue) rsItem.get("messageQueue");
            result += messageQueueByNum.size();
        }
        return result;
    }

    @SDK.MethodService(name = "getQueueCount", description = "获取队列数量", auth = "getQueueCount")
    public int getQueueCount(RecordSet rs){
        // Reflects additions and removals, not whether the consume loops are still running.
        return allQueueCount.get();
    }

    /**
     * 开始测点处理速度监控
     */
    @SDK.MethodService(description = "开始测点处理速度监控")
    public String startSpeedMonitor(RecordSet rs) {
        // Calling this again restarts the clock but keeps the counts already gathered in
        // speedMonitor.
        speedMonitorStartTime = System.currentTimeMillis();
        return DateUtil.formatDateMilliSecond(speedMonitorStartTime);
    }

    /**
     * 完成测点处理速度监控
     */
    @SDK.MethodService(description = "完成测点处理速度监控")
    public String endSpeedMonitor(RecordSet rs) {
        if(speedMonitorStartTime == 0) {
            return "请先执行开始监控";
        }
        speedMonitorEndTime = System.currentTimeMillis();
        // Millisecond difference turned into seconds; two calls within the same millisecond give
        // zero, which is handled next.
        double seconds = (speedMonitorEndTime - speedMonitorStartTime)/(double)1000;
        if(seconds == 0) {
            return "时间太短，无法得到监控数据";
        }
        StringBuilder sb = new StringBuilder(String.format("共花费%.3f秒，其中：\r\n", seconds));
        for(Entry<Integer, Integer> kv : speedMonitor.entrySet()) {
            Integer threadNum = kv.getKey();
            Integer tagCount = kv.getValue();
            // The rate is the count over the whole period, for example 1000 tags in 2.5 seconds
            // gives 400.0 per second.
            sb.append(String.format("线程%s处理测点总数为%s,处理速度为%s测点/秒\r\n", threadNum, tagCount, tagCount/seconds));
        }
        // Resetting the start time to zero stops per-queue counting, and clearing the map lets the
        // next run start from nothing.
        speedMonitorStartTime = 0;
        speedMonitorEndTime = 0;
        speedMonitor.clear();
        return sb.toString();
    }

    /**
     * Adds the same message to every queue record, up to 10000. Each consumer later skips entities
     * not mapped to its number, so entities are split between queues rather than messages.
     */
    public void addMessage(RecordSet rs, Message msg) {
        RecordSet queueRs = rs.find(new Filter(), 10000, 0, null);
        for(RecordSet rsItem : queueRs) {
            LinkedBlockingQueue messageQueueByNum = (LinkedBlockingQueue) rsItem.get("messageQueue");
            messageQueueByNum.add(msg);
        }
    }

    /**
     * 消息消费者
     */
    public void consume(RecordSet rs) {
        // 队列号
        Integer queueNum = rs.getInt("queueNum");
        // Runs until the shared flag is set, the sentinel is taken or the thread is interrupted.
        // Any other exception is logged with the message, and the loop moves on to the next item.
        logger.info("设备服务-->测点消息iiot_thing_data_report_queue消费任务启动完成, 队列号：{}", queueNum);
        // isStop is static, so starting any consumer clears the flag for all of them.
        isStop = false;
        Message message = null;
        LinkedBlockingQueue messageQueueByNum = (LinkedBlockingQueue) rs.get("messageQueue");
        while (!isStop) {
            try {
                // take blocks until the record's queue has an item.
                Object taken = messageQueueByNum.take();
                if (taken == STOP_SIGNAL) {
                    break;
                }
                message = (Message) taken;
                // The queue count is read per message, so consumers added or removed between
                // messages change the modulo used.
                reportData(rs, message, queueNum, allQueueCount.get());
            } catch (InterruptedException ex) {
                logger.info("设备服务-->测点消息iiot_thing_data_report_queue消费任务已取消");
                break;
            } catch (Exception ex) {
                // message still holds the last item taken, which is the one that failed.
                logger.error("设备服务-->测点消息iiot_thing_data_report_queue消费【{}】发生异常：{}", message, ex.toString());
            }
        }
        logger.info("设备服务-->测点消息iiot_thing_data_report_queue消费任务已结束,队列号：{}", queueNum);
    }

    /**
     * Only empties the queue with the given number. The record and its consume loop remain, and
     * the loop goes on waiting for new messages.
     */
    public void cancelConsume(RecordSet rs, Integer queueNum) {
        RecordSet queueRs = rs.find(Filter.equal("queueNum", queueNum), 1, 0, null);
        if(queueRs==null || !queueRs.any()) {
            logger.error("设备服务-->测点消息iiot_thing_data_report_queue找不到，队列号:{}", queueNum);
            return;
        }
        LinkedBlockingQueue messageQueueByNum = (LinkedBlockingQueue) queueRs.get("messageQueue");
        messageQueueByNum.clear();
    }

    // 添加Consumer
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        // Additions are refused with a user error while the shared stop flag is set.
        if(isStop) {
            throw  new UserException(  "消费服务已停止，无法添加消费者");
        }
        // A negative count returns -1; zero adds nothing and returns the current list size.
        if(num<0){
            return -1;
        }
        for (int i = 0; i < num; i++) {
            try {
                // 队列计数在每次添加后已递增，直接作为新队列号
                Integer queueNum = getQueueCount(rs);
                Map<String, Object> data = new HashMap<>();
                data.put("messageQueue", new LinkedBlockingQueue<Message>());
                data.put("queueNum", queueNum);
                rs = rs.create(data);
                CompletableFuture<Object> consumer = rs.callAsync("consume");
                consumers.add(consumer);
                allQueueCount.incrementAndGet();
            } catch (Exception e) {
            }
        }
        // The size of the tracked list, which excludes queues started by initAllConsume.
        return consumers.size();
    }

    // 移除Consumer
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if(num<0){
            return -1;
        }
        for (int i = 0; i < num; i++) {
            // The last added consumer is the one of the highest-numbered queue removed below;
            // cancelling interrupts its take(), and the stop signal ends its loop otherwise.
            CompletableFuture<Object> consumer = consumers.pollLast();
            // With an empty list nothing is removed, even if initial queues still exist.
            if (consumer != null) {
                consumer.cancel(true); // 取消CompletableFuture
                // decrementAndGet gives the highest queue number, so a count of 5 targets queue 4.
                int queueNum = allQueueCount.decrementAndGet();
                RecordSet queueRs = rs.find(Filter.equal("queueNum", queueNum), 1, 0, null);
                if(queueRs!=null && queueRs.any()) {
                    ((LinkedBlockingQueue) queueRs.get("messageQueue")).add(STOP_SIGNAL);
                    // Deleting the record removes the queue from addMessage and from the size
                    // lookups.
                    queueRs.delete();
                }
            }
        }
        return consumers.size();
    }

    /**
     * Groups entities by the same sort modulo queue count that reportData uses, each with its tag
     * count, which shows which queue handles which entity. When number is given, only that group
     * is kept.
     */
    @SDK.MethodService(name = "getQueueEntityIds", description = "getQueueEntityIds", auth = "getQueueEntityIds")
    public Map<Integer, List<Map<String, Object>>> getQueueEntityIds(RecordSet rs, Integer number) {
        // Reads id and sort for up to one million entities.
        List<Map<String, Object>> entityList = rs.getMeta().get("iiot_entity_info").search(new Filter(), Arrays.asList("id", "sort"), 1000000, 0, null);
        Map<Integer, List<Map<String, Object>>> result = new HashMap<>();
        int queueSize = allQueueCount.get();
        for(Map<String, Object> entityItem: entityList) {
            String entityId = entityItem.get("id").toString();
            // An entity with sort 7 and 4 queues falls in group 3.
            Integer numByEntityId = MapUtils.getInteger(entityItem, "sort") % queueSize;
            if(number != null && !number.equals(numByEntityId)) continue;
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("entity_id", entityId);
            // One count query per entity.
            long count = rs.getMeta().get("iiot_thing_entity_tagvalue").count(Filter.equal("entity_id", entityId));
            resultItem.put("tagCount", count);
            List<Map<String, Object>> list;
            if (result.containsKey(numByEntityId)) {
                list = result.get(numByEntityId);
            } else {
                list = new ArrayList<>();
            }
            list.add(resultItem);
            result.put(numByEntityId, list);
        }
        return result;
    }

    private volatile RecordSet tagRs;

    /**
     * This and the following lookups are per instance and are filled together on the first message
     * in reportData.
     */
    private RecordSet entityInfoRs;

    private RecordSet entityRs;

    private RecordSet redisRs;

    private RecordSet storeRs;

    private RecordSet logRs;

    private RecordSet processorRs;

    private static Boolean isStop = false;

    /**
     * Builds a map of entity id to property key to value for the entities that pass checks and map
     * to this queue, then forwards it in one call. Nothing is sent when no entity passes.
     */
    private void reportData(RecordSet rs, Message msg, Integer queueNum, Integer queueSize) {
        // The lookups are cached per instance on the first message. Only tagRs is checked: it is
        // set last and is volatile, so a consumer that sees it sees the other six too.
        if (tagRs == null) {
            entityInfoRs = rs.getMeta().get("iiot_entity_info");
            entityRs = rs.getMeta().get("iiot_thing_entity");
            redisRs = rs.getMeta().get("redis_utils");
            storeRs = rs.getMeta().get("time_series_store");
            logRs = rs.getMeta().get("iiot_log_loki");
            processorRs = rs.getMeta().get("iiot_processor");
            tagRs = rs.getMeta().get("iiot_thing_entity_tagvalue");
        }
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>();
        String reporter = msg.reporter;
        // Devices under the reporting gateway are looked up once per message and shared by every
        // entity checked.
        RecordSet childDevices = entityInfoRs.find(Filter.equal("gateway", reporter), 1000000, 0, null);
        String[] childDeviceIds = childDevices==null ? new String[0] :childDevices.getIds();
        for (Entity model : msg.data.models) {
            Tuple3<Boolean, ModelMeta, RecordSet> checkResult = checkEntity(childDevices, reporter, model, childDeviceIds);
            if(!checkResult.getItem1()) continue;

            String entityId = model.id;
            // sort comes from the entity info record, which checkEntity returns only when the
            // check passed. Sort 10 with queueSize 4 gives 2, so only consumer 2 continues.
            Integer numByEntityId = checkResult.getItem3().getInt("sort") % queueSize;
            if(!Objects.equals(queueNum, numByEntityId)) {
                continue;
            }

            // The result is null when the entity has no online tag; isNotEmpty treats null as
            // empty.
            Map<String, Map<String, Object>> propertyMap = getPropertyMap(checkResult.getItem2(), entityId, model.ps, msg.ts, queueNum);
            if(MapUtils.isNotEmpty(propertyMap)) {
                // If an entity id appears twice in one message, its property maps are merged and
                // later keys overwrite earlier ones.
                result.computeIfAbsent(entityId, k -> new HashMap<>()).putAll(propertyMap);

            }
        }
        if(result.size() > 0) {
            processorRs.call("addMessageQueue", result);
        }

    }

    /**
     * 检查实体
     */
    public Tuple3<Boolean, ModelMeta, RecordSet> checkEntity(RecordSet childDevices, String reporter, Entity entity, String[] childDeviceIds) {
        // Returns a pass flag, the model metadata and the entity info. Checks run in this order:
        // properties present, id not blank, model id found, model metadata found, entity info
        // found, and child membership for an entity other than the reporter. A failure returns
        // false with whatever had been found so far.
        String entityId = entity.id;
        // Empty property maps are dropped without a log.
        if (MapUtils.isEmpty(entity.ps)) {
            return new Tuple3(false, null, null);
        }

        if (StringUtils.isBlank(entityId)) {
            String args = JSONHelper.toJSONString(entity, true);
            logger.warn("设备服务-->实体ID为空，请检查上报数据配置：{}", args);
            // Each failure is logged locally and again through warnReduction to the log record
            // set.
            KeyLogUtils.warnReduction(logRs, "设备服务-->实体ID为空，请检查上报数据配置：%s", args);
            return new Tuple3(false, null, null);
        }

        String modelId = (String)entityRs.call("getModelId", entityId);
        if (StringUtils.isBlank(modelId)) {
            logger.warn("设备服务-->找不到实体{}的模型ID", entityId);
            KeyLogUtils.warnReduction(logRs, "设备服务-->找不到实体%s的模型ID", entityId);
            return new Tuple3(false, null, null);
        }

        ModelMeta modelMeta = ModelUtil.getModelById(tagRs, modelId);
        if (modelMeta == null) {
            logger.warn("设备服务-->找不到模型信息：{}, 当前entityId: {}", modelId, entityId);
            KeyLogUtils.warnReduction(logRs, "设备服务-->找不到模型信息：%s, 当前entityId: %s", modelId, entityId);
            return new Tuple3(false, null, null);
        }

        RecordSet entityInfo = entityInfoRs.find(Filter.equal("id", entityId),1,0, null);
        if(entityInfo == null || !entityInfo.any()) {
            logger.warn("设备服务-->设备已停用或不存在：{}", entityId);
            KeyLogUtils.warnReduction(logRs, "设备服务-->设备已停用或不存在：%s", entityId);
            return new Tuple3(false, modelMeta, null);
        }

        // 校验网关下存不存在子设备
        if(!reporter.equals(entityId)) {
            // 查不到子设备
            if(childDevices == null || !childDevices.any()) {
                logger.warn("设备服务-->网关{}下不存在子设备{}", reporter, entityId);
                KeyLogUtils.warnReduction(logRs, "设备服务-->网关%s下不存在子设备%s", reporter, entityId);
                return new Tuple3(false, modelMeta, entityInfo);
            }
            // Membership is tested against the ids fetched once in reportData.
            boolean existDevice = ArrayUtils.contains(childDeviceIds, entityId);
            if(!existDevice) {
                String args = JSONHelper.toJSONString(entity, true);
                logger.warn("设备服务-->网关{}下不存在子设备{}：{}", reporter, entityId, args);
                KeyLogUtils.warnReduction(logRs, "设备服务-->网关%s下不存在子设备%s：%s", reporter, entityId, args);
                return new Tuple3(false, modelMeta, entityInfo);
            }
        }
        return new Tuple3(true, modelMeta, entityInfo);
    }

    /**
     * Returns a map of property key to value. It holds the sie_online change when a gatewayed
     * device came online, plus validated values from every reading within the valid time. It
     * returns null when the online tag is missing.
     */
    private Map<String, Map<String, Object>> getPropertyMap(ModelMeta modelMeta, String entityId, Map<String, Map<String, Object>> pMap, long cloudTs,  Integer queueNum) {
        Object reportTimeConfig = modelMeta.getAttr("report_time_config");
        double validWorkTimeHour = 0;
        // The age limit is read only when report_time_config is not "2". In that case, or when
        // parsing fails, it stays 0, and 0 disables the check.
        if(!"2".equals(reportTimeConfig)) {
            //从物模型中获取实体有效工况的时间范围：小时
            try {
                validWorkTimeHour = Double.parseDouble(modelMeta.getAttrAsStr("valid_work_time_hour", "0"));
            } catch (NumberFormatException e) {
                logger.warn("设备服务-->有效时间配置无法解析：{}, 当前entityId: {}", modelMeta.getAttrAsStr("valid_work_time_hour"), entityId);
            }
        }

        Map<String, Map<String, Object>> resultsMap = new HashMap<>();

        RecordSet tag = (RecordSet) tagRs.call("getTagValue", entityId, "sie_online");
        if(tag == null) {
            logger.warn("设备服务-->找不到设备的在线状态测点：{}", entityId);
            KeyLogUtils.warnReduction(logRs, "设备服务-->找不到设备的在线状态测点：%s", entityId);
            return null;
        }

        // 在线状态测点值不为1时，上线并写入T表
        if(!"1".equals(tag.get("value"))) {
            //判断网关还是设备
            RecordSet entityInfo = entityInfoRs.browse(entityId);
            String gatewayId = entityInfo.getStr("gateway");
            // A blank gateway marks a directly connected device.
            boolean isDirect = StringUtils.isBlank(gatewayId);
            // The write returns the quality, old value and old basic time used below.
            RecordSet sieOnline = (RecordSet) tagRs.call("writeValue", modelMeta.getProperty("在线状态"), entityId, "sie_online", "1", cloudTs, cloudTs, "good");
            Object qs = sieOnline.get("qs");
            Object oldValue = sieOnline.get("old_value");
            Object oldBasicTs = sieOnline.get("old_basic_ts");

            Map<String, Object> redisMap = new HashMap<>();
            redisMap.put("old_value", oldValue);
            redisMap.put("value", "1"); // 这里不用返回，设备在线一定是：1
            redisMap.put("ts", cloudTs);
            redisMap.put("old_basic_ts", oldBasicTs);
            redisMap.put("cloud_ts", cloudTs);
            redisMap.put("qs", qs);
            // Redis receives the online change for both direct and gatewayed devices.
            redisRs.call("putToHashQueue", entityId, "sie_online", redisMap);

            //如果是直连设备不需要进行落库
            if(!isDirect) {
                // 存入时序数据库
                storeRs.call("storeTagValue", cloudTs, cloudTs, entityId, "sie_online", cloudTs, qs, "1");
                logger.info("cloudTs为"+cloudTs);
                logger.info("开始调用onLineLog,entityId:{},oldValue:{}",entityId,oldValue);
                logger.info("开始调用onLineLog,entityId:{},Value:{}",entityId,sieOnline.get("value"));
                Map<String, Object> extendArgs = new HashMap<>();
                extendArgs.put("connectTs", cloudTs);
                extendArgs.put("isReconnectOnline", false);
                String remoteIp = getRemoteIp(entityInfoRs, gatewayId);
                extendArgs.put("remote_ip", remoteIp);
                entityRs.call("onLineLog", entityId, oldValue, extendArgs);
                // Closes the Buss data access for the entity model after onLineLog.
                ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(entityRs.getMeta());

                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("old_value", oldValue);
                resultMap.put("value", "1"); // 这里不用返回，设备在线一定是：1
                resultMap.put("qs", qs);
                resultMap.put("ts", cloudTs);
                resultMap.put("old_basic_ts", oldBasicTs);
                resultsMap.put("sie_online", resultMap);
            }
        }
        // The report time is written for all readings before the age filter below, so dropped
        // readings still reach it.
        tagRs.call("writeReportTime", modelMeta, entityId, cloudTs, pMap);

        // 校验上报时间是否在配置的有效时间内
        for(Entry<String, Map<String, Object>> tss : pMap.entrySet()) {
            // pMap keys are millisecond timestamps as strings. A non-numeric key throws out of
            // reportData into consume's catch, which drops the rest of that message.
            long ts = Long.parseLong(tss.getKey());
            // 1.5 hours gives 5,400,000 ms. A reading 6,000,000 ms older than cloudTs is dropped,
            // while one exactly 5,400,000 ms older is kept.
            if(validWorkTimeHour == 0 || ((cloudTs-ts) <= validWorkTimeHour*60*60*1000)) {
                Map<String, Map<String, Object>> propertyMap = getPropertyMapPerTs(modelMeta, entityId, tss.getValue(), ts, cloudTs, queueNum);
                if(MapUtils.isNotEmpty(propertyMap)) {
                    // All timestamps share one result map, so for a repeated property the entry
                    // met last in pMap's iteration order wins.
                    resultsMap.putAll(propertyMap);
                }
            }else{
                logger.warn("设备服务-->工况数据不在有效时间范围内，丢弃：{}，工况生产时间：{}，有效时间{}小时", entityId, DateUtil.formatByTimeUnit(new Date(ts), "second"), validWorkTimeHour);
                KeyLogUtils.warnReduction(logRs, "设备服务-->工况数据不在有效时间范围内，丢弃：%s，工况生产时间：%s，有效时间%s小时", entityId, DateUtil.formatByTimeUnit(new Date(ts), "second"), validWorkTimeHour);
            }
        }
        return resultsMap;
    }

    /**
     * Writes each property at one timestamp and returns a map keyed by custom property id. The
     * properties are the map keys other than qs.
     */
    private Map<String, Map<String, Object>> getPropertyMapPerTs(ModelMeta modelMeta, String entityId, Map<String, Object> propertyMap, long ts, long cloudTs, Integer queueNum) {
        Map<String, Map<String, Object>> resultsMap = new HashMap<>();
        // qs
        Map<String, List<String>> qsMap = (Map)propertyMap.get("qs");
        // Removing qs keeps it from being treated as a property; this also changes the caller's
        // map.
        propertyMap.remove("qs");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        simpleDateFormat.format(new Date(ts));
        for (Map.Entry<String, Object> property : propertyMap.entrySet()) {
            String currentPropertyId = property.getKey();
            RecordSet currentTag = (RecordSet) tagRs.call("getTagValue", entityId, currentPropertyId);
            if(null == currentTag || !currentTag.any()) {
                logger.warn("设备服务-->找不到测点：{}.{}",  entityId, currentPropertyId);
                KeyLogUtils.warnReduction(logRs, "设备服务-->找不到测点：%s.%s", entityId, currentPropertyId);
                continue;
            }

            Tuple4<Boolean, Object, PropertyMeta, String> checkResult = checkValue(currentTag, modelMeta, property.getValue(), entityId, currentPropertyId);
            if(!checkResult.getItem1()) {
                continue;
            }
            Object value = checkResult.getItem2();
            PropertyMeta currentPropertyMeta = checkResult.getItem3();
            String qs = "good";
            // The qs map goes from quality to property ids. The first quality whose list contains
            // the property wins; otherwise the quality is good.
            for (Entry<String, List<String>> qsEntry : qsMap.entrySet()) {
                List<String> pids = qsEntry.getValue();
                if (null != pids && pids.contains(currentPropertyId)) {
                    qs = qsEntry.getKey();
                    break;
                }
            }

            // The write is called on the tag record itself, unlike sie_online, which goes through
            // tagRs.
            RecordSet tag = (RecordSet) currentTag.call("writeValue", currentPropertyMeta, entityId, currentPropertyId, value, ts, cloudTs, qs);
            if(tag== null || !tag.any()) {
                logger.warn("设备服务-->实时值写入内存失败：{}", entityId + "." + currentPropertyId);
                KeyLogUtils.warnReduction(logRs, "设备服务-->实时值写入内存失败：%s", entityId + "." + currentPropertyId);
                continue;
            }

            Object oldValue = tag.get("old_value");
            Object newValue = tag.get("value");
            //当前的测点的oldBasicTs
            Object oldBasicTs = currentTag.get("old_basic_ts");
            //实时表中测点的id
            Object propertyId = tag.get("custom_property_id");

            // 存入实时值map
            Map<String, Object> redisMap = new HashMap<>();
            redisMap.put("old_value", oldValue);
            redisMap.put("value", newValue);
            redisMap.put("ts", ts);
            redisMap.put("old_basic_ts", oldBasicTs);
            redisMap.put("cloud_ts", cloudTs);
            redisMap.put("qs", qs);
            // The Redis field is the custom property id, not the reported key.
            redisRs.call("putToHashQueue", entityId, propertyId, redisMap);
            String propertyName = tag.getStr("name");
            // Looked up by tag name, separately from the metadata that checkValue found by id.
            PropertyMeta propertyMeta = modelMeta.getProperty(propertyName);
            Object dataSaveMode=propertyMeta.getAttr("data_save_mode");
            Object basicTs = tag.get("basic_ts");
            // 存入时序数据库
            if("1".equals(dataSaveMode)){
                storeRs.call("storeTagValue",ts, cloudTs, entityId, propertyId, basicTs, qs, newValue);
            }else if("3".equals(dataSaveMode)){
                if(!newValue.equals(oldValue)){
                    storeRs.call("storeTagValue",ts, cloudTs, entityId, propertyId, basicTs, qs, newValue);
                }
            }
            // basic_ts is added to the map that goes into the returned result.
            redisMap.put("basic_ts", basicTs);
            resultsMap.put((String) propertyId, redisMap);
            // The processor counter rises for every written tag, whether or not monitoring is on.
            DataReportProcessor.speedMonitorCounter.incrementAndGet();
            //监控处理速度
            if(speedMonitorStartTime > 0) {
                // Counts per queue, starting at 1 for the first tag.
                speedMonitor.compute(queueNum, (k, v)->{
                    if(v == null) {
                        return 1;
                    }else {
                        return v+1;
                    }
                });
            }
        }
        return resultsMap;
    }

    /**
     * 检查测点值的有效性
     */
    public Tuple4<Boolean, Object, PropertyMeta, String> checkValue(RecordSet tag, ModelMeta modelMeta, Object value, String entityId, String propertyId) {
        // Returns a pass flag, the value to write, the property metadata and a message; the
        // property is looked up by id.
        PropertyMeta currentPropertyMeta = PropertyUtil.getPropertyById(tag, modelMeta, propertyId);
        // 如果在元数据中找不到当前的属性，或者属性已经被停用，则跳过
        if (currentPropertyMeta==null
                || "2".equals(currentPropertyMeta.getAttr("status"))) {
            String msg = String.format("设备服务-->找不到属性，或属性已停用：%s.%s", entityId, propertyId);
            logger.warn(msg);
            return new Tuple4(false, null, null, msg);
        }

        Object dataType = currentPropertyMeta.getAttr("data_type");
        // Null becomes an empty string. That passes for text types, while numeric types then fail
        // as a type mismatch.
        if (value == null) {
            value = "";
        }
        if ("String".equals(dataType) || "DateTime".equals(dataType) || "JSON".equals(dataType)) {
            if (!(value instanceof String)) {
                String msg = String.format("设备服务-->数据类型异常【%s】：%s.%s", value, entityId, propertyId);
                logger.warn(msg);
                KeyLogUtils.warnReduction(logRs, "设备服务-->数据类型异常【%s】：%s.%s", value, entityId, propertyId);
                return new Tuple4(false, null, currentPropertyMeta, msg);
            }
            if ("String".equals(dataType)) {
                // A length of 0 or an unset length means no limit; a length of 10 rejects an
                // 11-character string.
                int length = currentPropertyMeta.getAttrAsInt("length", 0);
                if (length != 0 && value.toString().length() > length) {
                    String msg = String.format("设备服务-->数据长度异常【%s】：%s.%s", value, entityId, propertyId);
                    logger.warn(msg);
                    KeyLogUtils.warnReduction(logRs, "设备服务-->数据长度异常【%s】：%s.%s", value, entityId, propertyId);
                    return new Tuple4(false, null, currentPropertyMeta, msg);
                }
            }
            //当数据类型为String、DateTime、JSON时，进来是String的类型
        } else {
            // Numeric types accept only non-string values, so a number sent as "12" is rejected.
            if (!(value instanceof String)) {
                // 最小值
                Double minValue = (Double) currentPropertyMeta.getAttr("min_value");
                // 最大值
                Double maxValue = (Double) currentPropertyMeta.getAttr("max_value");
                // 如果设置了阈值，则判断是否大于最大值或小于最小值
                if (!(Objects.isNull(minValue) && Objects.isNull(maxValue))) {
                    double doubleValue = DoubleFormatUtils.toDouble(value);
                    if (!Objects.isNull(minValue) && doubleValue < minValue) {
                        String msg = String.format("设备服务-->数据当前值【%s】低于设置的最小值【%s】，属性：%s.%s", value, minValue, entityId, propertyId);
                        logger.warn(msg);
                        KeyLogUtils.warnReduction(logRs, "设备服务-->数据当前值【%s】低于设置的最小值【%s】，属性：%s.%s", value, minValue, entityId, propertyId);
                        return new Tuple4(false, null, currentPropertyMeta, msg);
                    } else if (!Objects.isNull(maxValue) && doubleValue > maxValue) {
                        String msg = String.format("设备服务-->数据当前值【%s】大于设置的最大值【%s】，属性：%s.%s", value, maxValue, entityId, propertyId);
                        logger.warn(msg);
                        KeyLogUtils.warnReduction(logRs, "设备服务-->数据当前值【%s】大于设置的最大值【%s】，属性：%s.%s", value, maxValue, entityId, propertyId);
                        return new Tuple4(false, null, currentPropertyMeta, msg);
                    }
                }
                // After the range check passes, the value is converted according to its data type.
                value = TagValueUtil.changeNumberValue(value, dataType);
            } else {
                String msg = String.format("设备服务-->数据类型异常【%s】：%s.%s", value, entityId, propertyId);
                logger.warn(msg);
                KeyLogUtils.warnReduction(logRs, "设备服务-->数据类型异常【%s】：%s.%s", value, entityId, propertyId);
                return new Tuple4(false, null, currentPropertyMeta, msg);
            }
        }
        return new Tuple4(true, value, currentPropertyMeta, "");
    }

    /**
     * Finds the sessions of the given client in iiot_access. It returns "无" when there are none,
     * the first session's remote_ip when there are several, and "" when any lookup throws.
     */
    private String getRemoteIp(RecordSet rs, String client_id){
        try {
            String app_name = "iiot_access";
            RecordSet sessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", app_name, "1", client_id);
            if (sessions == null || !sessions.any()) {
                return "无";
            } else {
                if (sessions.size() != 1) {
                    RecordSet nettyChannel = rs.getMeta().get("netty_channel").browse(sessions.getIds()[0]);
                    return nettyChannel.getStr("remote_ip");
                } else {
                    RecordSet nettyChannel = rs.getMeta().get("netty_channel").browse(sessions.getId());
                    return nettyChannel.getStr("remote_ip");
                }
            }
        }catch (Exception e){
            logger.warn("getRemoteIp失败："+e);
        }
        return "";
    }
}
