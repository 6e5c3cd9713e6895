/*
 * Receives reported data maps keyed by entity id and spreads them over per-consumer blocking
 * queues, keeping each entity, and every entity of one gateway, on a single queue. Each consume
 * task owns one queue, takes its messages and passes each to every registered after-process
 * service. During a transfer-out, consumers forward messages of listed entities to another model's
 * service until a snapshot counter of queued messages runs out, then call a callback. During a
 * transfer-in, messages of incoming entities are held in a bounded buffer until
 * consumeTransferBufferQueue moves them into the main queues. The state then becomes COMPLETED,
 * and the next arriving message fires the transfer-in callback. The queues, the entity-to-queue
 * map, the hooks and both transfer states are static, so every instance shares them.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.TransferStatus;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_processor",parent = "iiot_cache_model",type = SDK.Model.ModelType.Data,displayName = "上报数据处理")
public class Processor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Processor.class);
    /**
     * Set by setBeforeProcess and read by execute; both names must be non-blank for the hook to
     * run.
     */
    private static String beforeModelName;
    private static String beforeServiceName;
    /**
     * Each element is a single-entry map of model name to service name, called for every consumed
     * message in registration order.
     */
    private static final ArrayList<Map<String, String>> afterProcesses = new ArrayList<>();
    /**
     * Read by every consume loop, so one cancelConsume stops all of them, but only once their
     * current take returns.
     */
    private static volatile boolean isStop = false;
    /**
     * One queue is appended per started consume call, and a queue's position is the index stored
     * in entityQueueMap; the copy-on-write list lets the size loops iterate while consumers are
     * added.
     */
    private static List<LinkedBlockingQueue<Map<String, Object>>> queues = new CopyOnWriteArrayList<>();
    /**
     * Maps entity or gateway id to a queue index; once assigned an index is reused, so one
     * entity's messages always reach the same consumer in arrival order.
     */
    private static final ConcurrentHashMap<String, Integer> entityQueueMap = new ConcurrentHashMap<>();
    private static final AtomicInteger nextQueueIndex = new AtomicInteger(0);
    /**
     * 共享消费者池
     */
    final static ConcurrentLinkedQueue<CompletableFuture<Map<String, Object>>> consumers = new ConcurrentLinkedQueue<>();

    private Set<String> transferOutEntityIds;
    private String transferOutModelName;
    private String transferOutServiceName;
    private String transferOutCallbackServiceName;
    private String transferOutQueueType;
    /**
     * Counts down from the number of messages queued when transfer-out started; messages enqueued
     * later are not counted.
     */
    private AtomicInteger transferOutCount;
    /**
     * 数据转移，转移状态
     */
    private static AtomicReference<TransferStatus> transferOutStatus =new AtomicReference<>(TransferStatus.NOT_TRANSFERING);
    /**
     * Moves NOT_TRANSFERING to TRANSFERING in startTransferIn, then TRANSFERING to COMPLETED in
     * consumeTransferBufferQueue, then COMPLETED to NOT_TRANSFERING on the next message; a full
     * buffer switches TRANSFERING straight back to NOT_TRANSFERING.
     */
    private static AtomicReference<TransferStatus> transferInStatus =new AtomicReference<>(TransferStatus.NOT_TRANSFERING);
    /**
     * 迁入的实体ID
     */
    private static Set<String> transferInEntityIds;
    private String transferInQueueType;
    /**
     * 缓冲队列大小
     */
    static Integer transferTempQueueSize;
    private String transferInModelName;
    private String transferInCallbackServiceName;
    /**
     * 缓冲队列
     */
    static LinkedBlockingQueue<Map<String, Object>> transferTempQueue;

    public Processor(){
        try {
            // Reads the buffer capacity from system configuration, falling back to "1000000" when
            // the key is absent.
            String maxLengthStr = (String) BaseContextHandler.getMeta().get("iiot_system_configuration")
                    .call("getByKeyOrDefault", "transfer_buffer_queues.max_length", "1000000");
            if (NumberUtils.isCreatable(maxLengthStr)) {
                transferTempQueueSize = NumberUtils.toInt(maxLengthStr);
            }
            // The bound matters: when offer fails on a full buffer, addMessageQueue aborts the
            // transfer-in.
            transferTempQueue = new LinkedBlockingQueue<>(transferTempQueueSize);
        } catch (Exception e) {
            logger.error("Processor init error", e);
        }
    }
    /**
     * 数据转移，设置迁出数据（受影响实体id，模型名，服务名，回调服务，队列类型）
     *
     * @param entityIds 受影响实体id
     */
    public void setTransferOutData(RecordSet rs, Set<String> entityIds, String modelName, String serviceName,String callbackServiceName, String queueType) {
        // Only stores the targets; forwarding begins once startTransferOut sets the status.
        transferOutEntityIds = entityIds;
        transferOutModelName = modelName;
        transferOutServiceName = serviceName;
        transferOutCallbackServiceName = callbackServiceName;
        transferOutQueueType = queueType;
    }
    /**
     * 数据转移，迁出开始
     *
     * @param rs 上下文
     */
    public void startTransferOut(RecordSet rs) {
        // 修改状态为正在转移
        this.transferOutCount = new AtomicInteger(this.getAllQueueSizes());
        // Set after the counter, so a consumer that reads TRANSFERING through this atomic also
        // sees the new counter.
        transferOutStatus.set(TransferStatus.TRANSFERING);
    }
    /**
     * 数据转移结束，清除迁出数据
     *
     * @param rs 上下文
     */
    public void completedTransferOut(RecordSet rs) {
        transferOutEntityIds = null;
        transferOutModelName = null;
        transferOutServiceName = null;
        transferOutCallbackServiceName = null;
        transferOutQueueType = null;
        transferOutCount = null;
        // Consumers reading NOT_TRANSFERING stop forwarding and send every message to the
        // after-process services again.
        transferOutStatus.set(TransferStatus.NOT_TRANSFERING);
        logger.info("iiot_processor数据迁移--> completedTransferOut迁出完成，修改状态为迁移完成");
    }

    /**
     * 将迁入数据放入队列
     *
     * @param rs       ctx
     * @param dataList 数据
     * @return 是否成功
     */
    public boolean addMessageQueueForTransferIn(RecordSet rs, List<Map<String, Object>> dataList) throws InterruptedException {
        // Transferred items go through the same routing as live data, so listed entities still
        // land in the buffer; an interrupt propagates and leaves the rest unqueued.
        for (Map<String, Object> data : dataList) {
            this.addMessageQueue(rs, data);
        }
        logger.info("iiot_processor数据迁移--> 迁入数据, 迁入数量：{}", dataList.size());
        return true;
    }

    @SDK.MethodService(name ="getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        // Counts only the main queues, not the transfer-in buffer.
        return getAllQueueSizes();
    }

    @SDK.MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs) {
        // Counts stored futures, including any that have already finished.
        return consumers.size();
    }

    /**
     * 将数据放入对应的队列，自动负载均衡
     *
     * @param rs  上下文
     * @param obj 待放入的数据
     * @return 是否成功
     * @throws InterruptedException 异常
     */
    public boolean addMessageQueue(RecordSet rs, Map<String, Object> obj) throws InterruptedException {
        // 数据为空时丢弃
        if (Objects.isNull(obj)) {
            return false;
        }
        // 当监听到数据属于迁移数据时，将其放入缓存队列中
        if (TransferStatus.TRANSFERING.equals(transferInStatus.get()) && obj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)obj;
            Set<String> entityIds = map.keySet();
            String entityId = entityIds.iterator().next();
            boolean bufferFull = false;
            // The state and id set are checked again under the lock, so no message is buffered
            // after consumeTransferBufferQueue has switched the state.
            this.switchLock.lock();
            try {
                if (TransferStatus.TRANSFERING.equals(transferInStatus.get()) && transferInEntityIds.contains(entityId)) {
                    boolean offerResult = transferTempQueue.offer(obj);
                    if (offerResult) {
                        return true;
                    }
                    logger.error("iiot_processor transferTempQueue--> 数据迁移，缓冲队列已满：{}", transferTempQueue.size());
                    bufferFull = transferInStatus.compareAndSet(TransferStatus.TRANSFERING, TransferStatus.NOT_TRANSFERING);
                }
            } finally {
                this.switchLock.unlock();
            }
            // When the buffer is full, the transfer-in is aborted, which starts draining the
            // buffer and reports the failure to iiot_cluster_queues_data_transfer. Only the first
            // producer to find it full aborts it, and the message falls through to the main-queue
            // put below.
            if (bufferFull) {
                this.stopTransferIn(rs, "迁入缓冲队列已满");
            }
        }
        // COMPLETED is set only by consumeTransferBufferQueue. The first message to arrive once
        // the buffer is empty switches the state back to NOT_TRANSFERING under switchLock and fires the
        // transfer-in callback exactly once. Later messages see NOT_TRANSFERING and skip this
        // block.
        if (TransferStatus.COMPLETED.equals(transferInStatus.get())) {
            long start = System.nanoTime();
            this.switchLock.lock();
            try {
                long end = System.nanoTime();
                logger.info("addMessageQueue-->缓冲队列数据迁移成功并获取到锁，耗时 {} 纳秒", end - start);
                // If the buffer still holds items, the state stays COMPLETED and a later message
                // retries the switch.
                if (transferTempQueue.isEmpty()
                        && transferInStatus.compareAndSet(TransferStatus.COMPLETED, TransferStatus.NOT_TRANSFERING)) {
                    rs.getMeta().get(transferInModelName).callAsync(transferInCallbackServiceName, rs, transferInQueueType);
                }
            } catch (Exception e) {
                logger.error("addMessageQueue-->缓冲队列数据迁移成功，回调迁入模型异常：", e);
            } finally {
                this.switchLock.unlock();
            }
        }
        // The queue is chosen by entity, so the put order within one entity is preserved.
        int queueNum = this.selectQueueIndexByData(obj);
        queues.get(queueNum).put(obj);
        return true;
    }

    /**
     * 数据迁移，迁移完成时使用缓冲队列数据，开始消费
     * (备注：先放入缓冲队列，当迁移完成时，开始消费，全部消费完毕后，停止缓冲队列，直接进入主队列)。
     *
     * @param rs 上下文
     */
    public void triggerConsumeBufferQueue(RecordSet rs) {
        try {
            // Runs the drain as a separate task, so the caller, for example a producer that
            // aborted the transfer, returns without waiting.
            rs.callAsync("consumeTransferBufferQueue");
        } catch (Exception e) {
            logger.error("triggerConsumeBufferQueue-->数据迁移，触发迁移缓冲队列消费异常：", e);
        }
    }

    /**
     * 数据迁移，迁移完成时使用缓冲队列数据，开始消费
     * (备注：先放入缓冲队列，当迁移完成时，开始消费，全部消费完毕后，停止缓冲队列，直接进入主队列)。
     *
     * @param rs 上下文
     */
    public void consumeTransferBufferQueue(RecordSet rs) {
        logger.info("consumeTransferBufferQueue-->数据迁移，开始迁移缓冲队列消费");
        try {
            Map<String, Object> data;
            // Pass without the lock so producers keep going; each item re-enters addMessageQueue
            // and reaches a main queue only once the state no longer routes its entity to the
            // buffer, as after stopTransferIn set NOT_TRANSFERING.
            while ((data = transferTempQueue.poll()) != null) {
                try {
                    this.addMessageQueue(rs, data);
                } catch (InterruptedException e) {
                    logger.error("consumeTransferBufferQueue-->数据迁移，put主队列处理异常:", e);
                    break;
                }
            }
            // Second pass under the lock empties whatever arrived since the first pass; the nested
            // addMessageQueue calls re-acquire the reentrant lock on this thread.
            this.switchLock.lock();
            logger.info("consumeTransferBufferQueue-->数据迁移，lock");
            try {
                transferInStatus.set(TransferStatus.COMPLETED);
                // Emptying the shared id set means later messages of those entities bypass the
                // buffer.
                transferInEntityIds.clear();
                while ((data = transferTempQueue.poll()) != null) {
                    logger.info("consumeTransferBufferQueue-->数据迁移，lock后，put主队列");
                    try {
                        // The state is already COMPLETED, so a nested call that finds the buffer
                        // empty performs the switch to NOT_TRANSFERING and the callback itself.
                        this.addMessageQueue(rs, data);
                    } catch (InterruptedException e) {
                        logger.error("consumeTransferBufferQueue-->数据迁移，lock后，put主队列处理异常:", e);
                        break;
                    }
                }
            } finally {
                logger.info("consumeTransferBufferQueue-->数据迁移，unlock");
                this.switchLock.unlock();
            }
        } catch (Exception e) {
            logger.error("consumeTransferBufferQueue-->数据迁移，处理迁移缓冲队列消费异常：", e);
        }
    }

    /**
     * 消费主队列
     *
     * @param rs 上下文
     */
    public void consume(RecordSet rs) {
        logger.info("建模服务-->实时数据消费任务启动完成");
        isStop = false;
        // Unbounded, so put in addMessageQueue does not wait on capacity.
        LinkedBlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();
        queues.add(queue);
        while (!isStop) {
            try {
                Object o = queue.take();
                // 迁出中时，将迁移实体的数据转发到迁出服务
                if (TransferStatus.TRANSFERING.equals(transferOutStatus.get())) {
                    try {
                        if (o instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>)o;
                            Set<String> entityIds = map.keySet();
                            String entityId = entityIds.iterator().next();
                            // Decremented for every taken message, transferring entity or not,
                            // because the snapshot counted all queued messages; e.g. from 2, the
                            // second message reaches 0.
                            int count = transferOutCount.decrementAndGet();
                            // 数据转移，更新状态
                            if (count <= 0 && transferOutStatus.compareAndSet(TransferStatus.TRANSFERING, TransferStatus.COMPLETED)) {
                                transferOutStatus.set(TransferStatus.COMPLETED);
                                logger.info("数据迁移-->迁出原子计数器为0，迁移完成，修改状态为迁移完成");
                                // 处理最后一条数据
                                if (transferOutEntityIds.contains(entityId)) {
                                    // The message that ends the count is forwarded before the
                                    // callback is sent.
                                    rs.getMeta().get(transferOutModelName).call(transferOutServiceName, transferOutQueueType, o);
                                    rs.getMeta().get(transferOutModelName).call(transferOutCallbackServiceName, rs, transferOutQueueType);
                                    continue;
                                }
                                rs.getMeta().get(transferOutModelName).call(transferOutCallbackServiceName, rs, transferOutQueueType);
                            }
                            if (transferOutEntityIds.contains(entityId)) {
                                rs.getMeta().get(transferOutModelName).call(transferOutServiceName, transferOutQueueType, o);
                                // Forwarded messages skip the after-process services; messages of
                                // other entities fall through to them.
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        // On failure the message is not forwarded and still goes to the
                        // after-process services.
                        logger.error("数据迁移-->实时数据迁出异常，[{},{}, {},{}]，数据：{}"
                                , transferOutModelName, transferOutServiceName, transferOutStatus, transferOutQueueType, o);
                    }
                }
                for (Map<String, String> afterProcess : afterProcesses) {
                    for (Map.Entry<String, String> entry : afterProcess.entrySet()) {
                        String modelName = entry.getKey();
                        String serviceName = entry.getValue();
                        try {
                            // A failing service is logged and the remaining services still receive
                            // the message.
                            rs.getMeta().get(modelName).call(serviceName, o);
                        } catch (Exception e) {
                            logger.error("建模服务-->实时数据消费异常，{}的{}方法，数据：{}", modelName, serviceName, o, e);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                logger.info("建模服务-->实时数据消费任务已取消");
                // An interrupt during take or a service call ends this consumer's loop.
                break;
            } catch (Exception ex) {
                logger.error("建模服务-->实时数据消费发生异常：{}", ex.toString());
            }
        }
        logger.info("建模服务-->实时数据消费任务已结束");
    }

    /**
     * 取消实时数据消费任务
     *
     * @param rs 上下文
     */
    public void cancelConsume(RecordSet rs) {
        // Loops waiting in take on an empty queue stay blocked until a message or an interrupt
        // arrives; queued messages are dropped by the clear.
        isStop = true;
        for (BlockingQueue<Map<String, Object>> queue : queues) {
            queue.clear();
        }
        logger.info("建模服务-->实时数据消费任务已停止");
    }

    /**
     * Each task call starts a realTimeTask running consume on iiot_processor; its queue appears
     * only when consume begins, and failed starts are skipped, so the returned total can grow by
     * less than num.
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        // Each consume call resets the stop flag to false when it begins.
        if (num < 0) {
            return -1;
        }
        queues.size();
        for (int i = 0; i < num; i++) {
            try {
                CompletableFuture<Map<String, Object>> consumer = (CompletableFuture<Map<String, Object>>) ThingConstant.Rs.RS_TASK
                        .call("realTimeTask"
                            , "iiot_processor"
                            , "consume"
                            , new HashMap<String, Object>() {{
                                this.put("jobRank", 1);
                            }});
                consumers.add(consumer);
            } catch (Exception e) {
                // 创建失败的消费者忽略
            }
        }
        int currentSize = consumers.size();
        logger.info("建模服务-->添加{}个实时数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num <0){
            return -1;
        }
        for (int i = 0; i < num; i++) {
            CompletableFuture<Map<String, Object>> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
            if (queues.size() > 1) {
                queues.remove(queues.size() - 1);
            }
        }
        int currentSize = consumers.size();
        logger.info("建模服务-->移除{}个实时数据消费者，当前总消费者{}个", num, currentSize);
        return currentSize;
    }

    /**
     * The optional hook may rewrite msg; a null result or an exception keeps the original text.
     */
    public void execute(RecordSet rs, String msg) {
        // 对数据进行前置处理
        if (StringUtils.isNotBlank(beforeModelName) && StringUtils.isNotBlank(beforeServiceName)) {
            try {
                String processResult = (String) rs.getMeta().get(beforeModelName).call(beforeServiceName, msg);
                if (processResult != null) {
                    msg = processResult;
                }
            } catch (Exception e) {
                logger.error("建模服务-->前置处理异常，{}的{}方法，数据：{}", beforeModelName, beforeServiceName, msg);
            }
        }
        // 数据流转，调用处理方法
        rs.call("process", msg);
    }

    public void setBeforeProcess(RecordSet rs, String modelName, String serviceName) {
        // A blank argument leaves any earlier hook in place.
        if (!StringUtils.isNotBlank(modelName) || !StringUtils.isNotBlank(serviceName)) {
            return;
        }
        beforeModelName = modelName;
        beforeServiceName = serviceName;
    }

    public Object process(RecordSet rs, String msg) {
        // Default returns null.
        return null;
    }

    /**
     * An identical model and service pair is ignored; the same model with another service is added
     * as a second entry.
     */
    public void addAfterProcess(RecordSet rs, String modelName, String serviceName) {
        boolean isExist = false;
        for (Map<String, String> afterProcess : afterProcesses) {
            if (afterProcess.containsKey(modelName) && afterProcess.get(modelName).equals(serviceName)) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            Map<String, String> process = new HashMap<>();
            process.put(modelName, serviceName);
            afterProcesses.add(process);
        }
    }

    /**
     * Time in milliseconds at which the latest transfer-in started.
     */
    static Long beginTransferTs;
    /**
     * 数据迁移，迁入开始（受影响实体id，回调模型，回调服务，队列类型）
     *
     * @param rs                            上下文
     * @param entityIds                     受影响实体id
     * @param transferInModelName           回调模型
     * @param transferInCallbackServiceName 回调服务
     * @param transferInQueueType           队列类型
     */
    public void startTransferIn(RecordSet rs, Set<String> entityIds, String transferInModelName, String transferInCallbackServiceName,String transferInQueueType) {
        // Copies the ids into a new set, so clearing it after the drain does not touch the
        // caller's set.
        transferInEntityIds = new HashSet<>();
        transferInEntityIds.addAll(entityIds);
        // 修改状态为正在转移
        transferInStatus.set(TransferStatus.TRANSFERING);
        beginTransferTs = System.currentTimeMillis();

        this.transferInModelName = transferInModelName;
        this.transferInCallbackServiceName = transferInCallbackServiceName;
        this.transferInQueueType = transferInQueueType;
    }

    public void stopTransferIn(RecordSet rs, String message){
        logger.info("数据迁移-->迁入异常，stopTransferIn：{}", message);
        // Drains the buffer asynchronously, then reports the failure with the queue type and
        // reason.
        this.triggerConsumeBufferQueue(rs);
        rs.getMeta().get("iiot_cluster_queues_data_transfer").call("transferInAbnormal", rs, transferInQueueType, message);
    }

    /**
     * Guards the hand-off between buffering and direct queueing; it must be reentrant because
     * consumeTransferBufferQueue calls addMessageQueue while holding it.
     */
    private final Lock switchLock = new ReentrantLock();


    /**
     * Routes on the first key only; an empty map goes to queue 0.
     */
    private int selectQueueIndexByData(Map<String, Object> data) {
        int index = 0;
        Set<String> entityIds = data.keySet();
        for (String entityId : entityIds) {
            return selectQueueIndex(entityId);
        }
        return index;
    }

    private int selectQueueIndex(String entityId) {
        Integer queueIndex = entityQueueMap.get(entityId);
        if (queueIndex == null) {
            // 实体未分配队列时，查询实体所属网关，与网关共用队列
            List<Map<String, Object>> entityList = ThingConstant.Rs.RS_ENTITY_INFO.search(
                    Filter.equal("id", entityId)
                    , Arrays.asList("gateway")
                    ,1
                    ,0
                    ,null);
            // An entity with no stored record goes to queue 0 without being cached, so each of its
            // messages repeats the search.
            if (CollectionUtils.isEmpty(entityList)) {
                return 0;
            }
            Integer gatewayQueueIndex = null;
            String gatewayId = (String) entityList.get(0).get("gateway");
            // 实体设置了网关时，取网关对应的队列
            if (StringUtils.isNotBlank(gatewayId)) {
                gatewayQueueIndex = entityQueueMap.get(gatewayId);
            }
            // 网关也未分配队列时，轮询分配
            if (gatewayQueueIndex == null) {
                // Round-robin, e.g. with 3 queues a counter of 2 gives index 2, reaches 3 and is
                // reset, so the next entity gets 0.
                int index = nextQueueIndex.getAndIncrement() % queues.size();
                if (nextQueueIndex.get() >= queues.size()) {
                    nextQueueIndex.set(0);
                }
                if (StringUtils.isNotBlank(gatewayId)) {
                    // Caching the gateway too places the gateway's other entities on the same
                    // queue.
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

    private int getAllQueueSizes() {
        Integer sizes = 0;
        for (int i = 0; i < queues.size(); i++) {
            if (queues.get(i) != null) {
                sizes = sizes + queues.get(i).size();
            }
        }
        return sizes;
    }

    /**
     * Per-queue snapshot; a missing queue reports 0.
     */
    public static int[] getQueueSizes() {
        int[] sizes = new int[queues.size()];
        if (queues == null) {
            return sizes;
        }

        for (int i = 0; i < queues.size(); i++) {
            sizes[i] = queues.get(i) != null ? queues.get(i).size() : 0;
        }
        return sizes;
    }
}
