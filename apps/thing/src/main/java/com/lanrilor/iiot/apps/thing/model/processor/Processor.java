/*
 * Runs an in-JVM pipeline for reported data. execute applies an optional before-process and then
 * the overridable process service. addMessageQueue feeds a shared static queue that consume loops
 * drain; these loops are started by addConsumer and stopped by removeConsumer or cancelConsume,
 * and each message taken goes to every registered after-process service in order. During
 * transfer-out, messages whose first map key is a listed entity id are forwarded to another
 * model's service, and a countdown set from the queue size ends the transfer with a callback.
 * During transfer-in, messages for listed entities wait in a bounded buffer until
 * consumeTransferBufferQueue moves them into the main queue and notifies the callback model.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.lanrilor.iiot.apps.thing.common.enums.TransferStatus;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_processor", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "上报数据处理")
public class Processor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Processor.class);
    /**
     * The before-process model and service are set together by setBeforeProcess and, being static,
     * apply to every instance.
     */
    private static String beforeModelName;
    private static String beforeServiceName;
    /**
     * Each element is a single-entry map from model name to service name, and consume calls them
     * in list order for every message.
     */
    private static final ArrayList<Map<String, String>> afterProcesses = new ArrayList<>();
    /**
     * Set by cancelConsume and checked by each consume loop before it waits. A loop blocked in
     * take therefore stops only after its next message or an interruption.
     */
    private static volatile boolean isStop = false;
    /**
     * Main queue, created without a capacity. When transfer logic applies, messages are Maps keyed
     * by entity id.
     */
    final static LinkedBlockingQueue<Object> messageQueue = new LinkedBlockingQueue<>();
    /**
     * Futures of the async consume calls, kept only to cancel them and to report how many exist.
     */
    final static ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    private Set<String> transferOutEntityIds;
    private String transferOutModelName;
    private String transferOutServiceName;
    private String transferOutCallbackServiceName;
    private String transferOutQueueType;
    /**
     * Messages the transfer-out still has to see. It starts at the main queue size in
     * startTransferOut and drops by one for each message taken while the status is TRANSFERING.
     */
    private AtomicInteger transferOutCount;
    /**
     * 数据转移，转移状态
     */
    private static AtomicReference<TransferStatus> transferOutStatus = new AtomicReference<>(TransferStatus.NOT_TRANSFERING);
    /**
     * TRANSFERING while incoming data is buffered, COMPLETED from the final drain until the next
     * message arrives, NOT_TRANSFERING otherwise.
     */
    private static AtomicReference<TransferStatus> transferInStatus = new AtomicReference<>(TransferStatus.NOT_TRANSFERING);
    /**
     * 迁入的实体ID
     */
    private static Set<String> transferInEntityIds;
    /**
     * The queue type, callback model and callback service are passed back unchanged when the
     * transfer-in finishes or is aborted.
     */
    private String transferInQueueType;
    private String transferInModelName;
    private String transferInCallbackServiceName;
    /**
     * 缓冲队列（大小取 transfer_buffer_queues.max_length，默认1000000）
     */
    static LinkedBlockingQueue<Object> transferTempQueue = new LinkedBlockingQueue<>(1000000);
    /**
     * Guards the check-then-buffer step in addMessageQueue against the status switch in
     * consumeTransferBufferQueue. It is reentrant because the drain calls addMessageQueue while
     * already holding it.
     */
    private final Lock switchLock = new ReentrantLock();

    public Processor() {
        try {
            // The capacity is read from iiot_system_configuration with "1000000" as the default.
            // Because the queue is static, every construction that reads a valid number replaces
            // the buffer shared by all instances.
            String maxLengthStr = (String) BaseContextHandler.getMeta().get("iiot_system_configuration")
                    .call("getByKeyOrDefault", "transfer_buffer_queues.max_length", "1000000");
            // A non-numeric value, or a failure, keeps the earlier buffer.
            if (NumberUtils.isCreatable(maxLengthStr)) {
                transferTempQueue = new LinkedBlockingQueue<>(NumberUtils.toInt(maxLengthStr));
            }
        } catch (Exception e) {
            logger.error("Processor init error", e);
        }
    }

    /**
     * 数据转移，设置迁出数据（受影响实体id，模型名，服务名，回调服务，队列类型）
     */
    public void setTransferOutData(RecordSet rs, Set<String> entityIds, String modelName, String serviceName, String callbackServiceName, String queueType) {
        // Only stores the routing. consume reads these fields once startTransferOut sets
        // TRANSFERING, so this call comes first.
        transferOutEntityIds = entityIds;
        transferOutModelName = modelName;
        transferOutServiceName = serviceName;
        transferOutCallbackServiceName = callbackServiceName;
        transferOutQueueType = queueType;
    }

    /**
     * 数据转移，迁出开始
     */
    public void startTransferOut(RecordSet rs) {
        // 修改状态为正在转移
        this.transferOutCount = new AtomicInteger(messageQueue.size());
        // The countdown is created before the status changes. Example: with 3 messages queued, the
        // third message taken ends the transfer-out, whether or not it was forwarded.
        transferOutStatus.set(TransferStatus.TRANSFERING);
    }

    /**
     * 数据转移结束，清除迁出数据
     */
    public void completedTransferOut(RecordSet rs) {
        // Clears the routing and resets the status. From the next message on, consume stops
        // forwarding.
        transferOutEntityIds = null;
        transferOutModelName = null;
        transferOutServiceName = null;
        transferOutCallbackServiceName = null;
        transferOutQueueType = null;
        transferOutCount = null;
        transferOutStatus.set(TransferStatus.NOT_TRANSFERING);
        logger.info("iiot_processor数据迁移--> completedTransferOut迁出完成，修改状态为迁移完成");
    }

    /**
     * 将迁入数据放入队列
     */
    public boolean addMessageQueueForTransferIn(RecordSet rs, List<Map<String, Object>> dataList) throws InterruptedException {
        // Each item goes through addMessageQueue, so while transfer-in is active, items for listed
        // entities are buffered. Null items are skipped but still counted in the logged size.
        for (Map<String, Object> data : dataList) {
            this.addMessageQueue(rs, data);
        }
        logger.info("iiot_processor数据迁移--> 迁入数据, 迁入数量：{}", dataList.size());
        return true;
    }

    /**
     * 数据迁移，迁入开始（受影响实体id，回调模型，回调服务，队列类型）
     */
    public void startTransferIn(RecordSet rs, Set<String> entityIds, String transferInModelName, String transferInCallbackServiceName, String transferInQueueType) {
        // The caller's set is copied into a new HashSet before the status switches to TRANSFERING.
        transferInEntityIds = new HashSet<>(entityIds);
        // 修改状态为正在转移
        transferInStatus.set(TransferStatus.TRANSFERING);
        this.transferInModelName = transferInModelName;
        this.transferInCallbackServiceName = transferInCallbackServiceName;
        this.transferInQueueType = transferInQueueType;
    }

    /**
     * 迁入异常：异步消费缓冲队列，并通知集群迁移模型
     */
    public void stopTransferIn(RecordSet rs, String message) {
        logger.info("数据迁移-->迁入异常，stopTransferIn：{}", message);
        // Drains what is already buffered into the main queue asynchronously, then reports the
        // failure and the queue type to the cluster transfer model.
        this.triggerConsumeBufferQueue(rs);
        rs.getMeta().get("iiot_cluster_queues_data_transfer").call("transferInAbnormal", rs, transferInQueueType, message);
    }

    /**
     * 数据迁移，迁移完成时使用缓冲队列数据，开始消费
     * (备注：先放入缓冲队列，当迁移完成时，开始消费，全部消费完毕后，停止缓冲队列，直接进入主队列)。
     */
    public void triggerConsumeBufferQueue(RecordSet rs) {
        try {
            // Started asynchronously so a producer that aborted the transfer inside
            // addMessageQueue is not held up by the drain. A failure to start is only logged.
            rs.callAsync("consumeTransferBufferQueue");
        } catch (Exception e) {
            logger.error("triggerConsumeBufferQueue-->数据迁移，触发迁移缓冲队列消费异常：", e);
        }
    }

    public void consumeTransferBufferQueue(RecordSet rs) {
        logger.info("consumeTransferBufferQueue-->数据迁移，开始迁移缓冲队列消费");
        try {
            Object data;
            // straight into the main queue: while transferring, addMessageQueue would buffer it again
            while ((data = transferTempQueue.poll()) != null) {
                messageQueue.put(data);
            }
            // The first drain runs without the lock so producers are not blocked. Under the
            // (reentrant) lock the state becomes COMPLETED and the id set is cleared, so nothing
            // new is buffered; what was buffered in between is drained, and the nested
            // addMessageQueue that empties it switches COMPLETED to NOT_TRANSFERING and calls back.
            this.switchLock.lock();
            try {
                transferInStatus.set(TransferStatus.COMPLETED);
                transferInEntityIds.clear();
                while ((data = transferTempQueue.poll()) != null) {
                    this.addMessageQueue(rs, data);
                }
            } finally {
                this.switchLock.unlock();
            }
        } catch (Exception e) {
            // Any exception ends the drain with only a log entry, and items still buffered stay in
            // the buffer.
            logger.error("consumeTransferBufferQueue-->数据迁移，处理迁移缓冲队列消费异常：", e);
        }
    }

    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return messageQueue.size();
    }

    @SDK.MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs) {
        return consumers.size();
    }

    /**
     * Returns false only for null. Otherwise the message is buffered or put on the main queue and
     * true is returned; for a Map message, only its first key is read as the entity id.
     */
    public boolean addMessageQueue(RecordSet rs, Object obj) throws InterruptedException {
        if (Objects.isNull(obj)) return false;
        // 当监听到数据属于迁移数据时，将其放入缓存队列中
        if (TransferStatus.TRANSFERING.equals(transferInStatus.get()) && obj instanceof Map) {
            boolean bufferFull = false;
            // The state and the id set are checked again under the lock, so nothing is buffered
            // once the drain has set COMPLETED and cleared the ids.
            this.switchLock.lock();
            try {
                if (TransferStatus.TRANSFERING.equals(transferInStatus.get())
                        && transferInEntityIds.contains(((Map<String, Object>) obj).keySet().iterator().next())) {
                    if (transferTempQueue.offer(obj)) {
                        return true;
                    }
                    logger.error("iiot_processor transferTempQueue--> 数据迁移，缓冲队列已满：{}", transferTempQueue.size());
                    // compareAndSet lets only one producer win when several find the buffer full.
                    // The status also leaves TRANSFERING, so later messages bypass the buffer.
                    bufferFull = transferInStatus.compareAndSet(TransferStatus.TRANSFERING, TransferStatus.NOT_TRANSFERING);
                }
            } finally {
                this.switchLock.unlock();
            }
            // A full buffer aborts the transfer-in once; the message then still goes to the main queue.
            if (bufferFull) {
                this.stopTransferIn(rs, "迁入缓冲队列已满");
            }
        }
        // The first message once the buffer is drained switches COMPLETED back and calls back once.
        if (TransferStatus.COMPLETED.equals(transferInStatus.get())) {
            this.switchLock.lock();
            try {
                if (transferTempQueue.isEmpty()
                        && transferInStatus.compareAndSet(TransferStatus.COMPLETED, TransferStatus.NOT_TRANSFERING)) {
                    // Notifies the transfer-in model asynchronously with the queue type. A failure
                    // is logged, and the message is still queued.
                    rs.getMeta().get(transferInModelName).callAsync(transferInCallbackServiceName, rs, transferInQueueType);
                }
            } catch (Exception e) {
                logger.error("addMessageQueue-->缓冲队列数据迁移成功，回调迁入模型异常：", e);
            } finally {
                this.switchLock.unlock();
            }
        }
        // The message is queued after any switch-back, so it follows every item the drain has
        // moved.
        messageQueue.put(obj);
        return true;
    }

    /**
     * 消费队列
     *
     * @param rs
     */
    public void consume(RecordSet rs) {
        logger.info("设备服务-->处理结果消费任务启动完成");
        // Resetting the shared flag also cancels a pending stop for other loops that have not
        // exited yet.
        isStop = false;
        while (true) {
            if (isStop) break;
            try {
                // An InterruptedException from take ends this loop. Other exceptions are logged,
                // and the loop continues with the next message.
                Object o = messageQueue.take();
                // 迁出中时，将迁移实体的数据转发到迁出服务
                if (TransferStatus.TRANSFERING.equals(transferOutStatus.get()) && o instanceof Map) {
                    boolean counted = false;
                    try {
                        String entityId = ((Map<String, Object>) o).keySet().iterator().next();
                        RecordSet transferRs = rs.getMeta().get(transferOutModelName);
                        boolean forward = transferOutEntityIds.contains(entityId);
                        if (forward) {
                            // If forwarding throws, the catch below counts the message only when
                            // it was not yet counted, and the message then falls through to the
                            // after-processes.
                            transferRs.call(transferOutServiceName, transferOutQueueType, o);
                        }
                        // Every message taken counts; the consumer that reaches zero ends the transfer-out.
                        counted = true;
                        countTransferOut(rs);
                        // A forwarded message skips the after-processes: the target node handles it.
                        if (forward) {
                            continue;
                        }
                    } catch (Exception e) {
                        logger.error("数据迁移-->实时数据迁出异常，[{},{}, {},{}]，数据：{}"
                                , transferOutModelName, transferOutServiceName, transferOutStatus, transferOutQueueType, o, e);
                        if (!counted) {
                            countTransferOut(rs);
                        }
                    }
                }
                // Every after-process is called even when an earlier one throws.
                for (Map<String, String> afterProcess : afterProcesses) {
                    for (Map.Entry<String, String> entry : afterProcess.entrySet()) {
                        String modelName = entry.getKey();
                        String serviceName = entry.getValue();
                        try {
                            rs.getMeta().get(modelName).call(serviceName, o);
                        } catch (Exception e) {
                            logger.error("设备服务-->后置处理异常，{}的{}方法，数据：{}", modelName, serviceName, o);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                logger.info("设备服务-->后置处理消费任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("设备服务-->后置处理消费发生异常：{}", ex.toString());
            }
        }
        logger.info("设备服务-->后置处理消费任务已结束");
    }

    /**
     * Counts one message taken during the transfer-out; the consumer that reaches zero ends it.
     */
    private void countTransferOut(RecordSet rs) {
        // The count can go below zero once more messages are taken than were queued at the start;
        // <= 0 covers that, and compareAndSet limits the callback to one consumer. Example: with
        // the count at 1 and two takers, one reaches 0 and wins, while the other reaches -1 and
        // fails the compareAndSet.
        if (transferOutCount.decrementAndGet() <= 0
                && transferOutStatus.compareAndSet(TransferStatus.TRANSFERING, TransferStatus.COMPLETED)) {
            logger.info("数据迁移-->迁出原子计数器为0，迁移完成，修改状态为迁移完成");
            // The callback runs on the consumer thread, and the status stays COMPLETED until
            // completedTransferOut resets it.
            rs.getMeta().get(transferOutModelName).call(transferOutCallbackServiceName, rs, transferOutQueueType);
        }
    }

    /**
     * 取消消费任务
     *
     * @param rs
     */
    public void cancelConsume(RecordSet rs) {
        // Loops stop at their next check, and pending messages are dropped. The futures stay in
        // consumers, and addConsumer refuses new ones while the flag is set.
        isStop = true;
        // 清空待处理消息
        messageQueue.clear();
    }

    /**
     * 添加消费任务
     *
     * @param rs
     * @param num
     * @return
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        // Returns -1 for a negative num and otherwise the total number of consumers. A failed
        // async start is ignored, so the total can grow by less than num.
        if (isStop) throw new UserException("设备服务-->消费服务已停止，无法添加消费者");
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            try {
                CompletableFuture<Object> consumer = rs.callAsync("consume");
                consumers.add(consumer);
            } catch (Exception ignored) {

            }
        }
        return consumers.size();
    }

    /**
     * 移除消费任务
     *
     * @param rs
     * @param num
     * @return
     */
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            // Polls from the head, so the oldest consumers are cancelled first. Once none are
            // left, the remaining iterations do nothing.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) consumer.cancel(true);
        }
        return consumers.size();
    }

    /**
     * 对外提供的数据处理服务.可以重载此方法，覆盖默认实现
     *
     * @param rs
     * @param msg
     */
    public void execute(RecordSet rs, String msg) throws InterruptedException {
        long t = System.nanoTime();
        // 前置处理
        if (StringUtils.isNotBlank(beforeModelName) && StringUtils.isNotBlank(beforeServiceName)) {
            try {
                // A non-null String result replaces msg. A null result or an exception keeps the
                // original message for process.
                String processResult = (String) rs.getMeta().get(beforeModelName).call(beforeServiceName, msg);
                if (processResult != null) msg = processResult;
            } catch (Exception e) {
                logger.error("设备服务-->前置处理异常，{}的{}方法，数据：{}", beforeModelName, beforeServiceName, msg);
            }
        }
        // 主体处理逻辑
        rs.call("process", msg);
        // Elapsed nanoseconds are divided by 1000 to log microseconds.
        logger.debug("处理消耗时间：{}微秒", (System.nanoTime() - t) / 1000);
    }

    /**
     * 设置上报数据前置处理方法
     *
     * @param rs
     * @param modelName
     * @param serviceName
     */
    public void setBeforeProcess(RecordSet rs, String modelName, String serviceName) {
        // Blank names are ignored, so any earlier hook stays in place.
        if (StringUtils.isNotBlank(modelName) && StringUtils.isNotBlank(serviceName)) {
            beforeModelName = modelName;
            beforeServiceName = serviceName;
        }
    }


    /**
     * execute reaches this through rs.call("process"), so a model that overrides it replaces this
     * no-op, which returns null.
     */
    public Object process(RecordSet rs, String msg) {
        return null;
    }

    /**
     * 添加后置处理方法，已存在的相同模型与方法不重复添加
     *
     * @param rs
     * @param modelName
     * @param serviceName
     */
    public void addAfterProcess(RecordSet rs, String modelName, String serviceName) {
        boolean isExist = false;
        for (Map<String, String> afterProcess : afterProcesses) {
            // An entry is a duplicate only when the same model maps to the same service. The same
            // model with another service is added as a new entry.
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

}
