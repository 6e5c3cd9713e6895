/*
 * Moves two kinds of queued data, historical condition data and real-time subscription messages,
 * from a sending cluster service to a receiving one, and tracks each queue type through the
 * statuses START, DOING, COMPLETED, ABNORMAL and TIMEOUT. Both sides call init, which resets the
 * state for each queue type, sets up the RPC channel and publishes START; the receiver also
 * prepares its intake there. Status events reaching updateStatus drive the rest: on START the
 * sender begins moving a queue, on DOING the receiver arms a timeout, and on COMPLETED the
 * receiver checks the counts. The sender reads historical data in chunks, or drains real-time
 * messages through a buffer and a background consumer, and counts each batch it sends with
 * carryFrom; the receiver stores and counts each batch in carryTo. A queue is finished on the
 * receiver when its incoming count equals the outgoing total the sender reported, and the
 * completion and stop paths clear that queue's counters, status and timeout task.
 */
package com.lanrilor.iiot.apps.clusterdatatransfer.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.clusterdatatransfer.common.DataTransferConstant;
import com.lanrilor.iiot.apps.clusterdatatransfer.common.DataTransferEnums.QueueType;
import com.lanrilor.iiot.apps.clusterdatatransfer.common.DataTransferEnums.Status;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群队列数据迁移
 */
@Model(
    name = "iiot_cluster_queues_data_transfer",
    type = Model.ModelType.Data,
    displayName = "集群队列数据迁移",
    displayFormat = "{name}"
)
public class ClusterQueuesDataTransfer extends BaseModel<ClusterQueuesDataTransfer> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterQueuesDataTransfer.class);

    // rpc任务状态 [队列类型，任务状态]
    private final Map<String, AtomicReference<Status>> transferStatusMap = new HashMap<>();

    /**
     * Client type of the side that reads its local queues and sends them; init, startTransfer and
     * updateStatus branch on this value.
     */
    public static final String CLIENT_TRANSMIT = "transmit";
    /**
     * Client type of the side that takes data in; init and startTransfer do nothing for a client
     * type that is neither this nor CLIENT_TRANSMIT.
     */
    public static final String CLIENT_RECEIVE = "receive";

    private String currentClientType; // 当前客户端类型: transmit-数据发送方；receive-数据接收方
    /**
     * Kept from init; the RPC setup call uses the origin service, the destination service and the
     * destination endpoint, but not the origin endpoint.
     */
    private String originService;
    private String destService;
    private String originEndpoint;
    private String destEndpoint;
    /**
     * Built as a set from init's device list, so duplicate ids collapse to one; it is passed to
     * the processor model when real-time transfer starts on either side.
     */
    private Set<String> entityIdList; // 转移数据到设备集合
    private List<String> queueTypeList; //  需要迁移的队列
    /**
     * The minimum real-time queue size worth moving, and also the argument given to the
     * time-series store when historical data is read out.
     */
    private Integer transferQueueThreshold;

    // 迁出计数统计
    private final Map<String, AtomicLong> carryFromCount = new HashMap<>();
    // 迁入计数统计
    private final Map<String, AtomicLong> carryToCount = new HashMap<>();
    // 迁出时将数据临时缓存队列 key--队列枚举key, value--缓冲队列
    private final ConcurrentHashMap<String, LinkedBlockingQueue<Object>> carryFromTmpQueue = new ConcurrentHashMap<>();
    // 消费者集合
    private final ConcurrentHashMap<String, CompletableFuture<Object>> tmpQueueConsumers = new ConcurrentHashMap<>();
    // 消费者队列标识
    private final Map<String, AtomicBoolean> tmpQueueConsumerFlag = new HashMap<>();
    // 超时检测任务
    private final ConcurrentHashMap<String, ScheduledFuture> timeoutCheckFutureMap = new ConcurrentHashMap<>();

    /**
     * Static, so every instance of this model shares it; each init replaces it, and carryFrom
     * publishes through whichever record set the latest init stored.
     */
    static RecordSet rpcRecordSet;

    /**
     * 初始化数据迁移模型
     *
     * @param rs               record set
     * @param queueTypeList    队列类型
     * @param clientType       当前客户端类型，transmit-数据发送方；receive-数据接收方
     */
    public void init(RecordSet rs, String originService, String destService
            , String originEndpoint, String destEndpoint
            , List<String> deviceIdList, List<String> queueTypeList
            , Integer transferQueueThreshold, String clientType) {

        // Resets the counters, the status and any pending timeout for each listed type before the
        // new settings are stored, so a rerun counts from nothing.
        for (String type : queueTypeList) {
            clearData(type);
        }
        this.originService = originService;
        this.destService = destService;
        this.originEndpoint = originEndpoint;
        this.destEndpoint = destEndpoint;
        this.entityIdList = new HashSet<>(deviceIdList);
        this.queueTypeList = queueTypeList;
        this.currentClientType = clientType;
        this.transferQueueThreshold = transferQueueThreshold;

        // Setup arguments for the iiot_cluster_rpc model; the destination endpoint, not the origin
        // one, is sent under the endpoint key.
        HashMap<String, Object> args = new HashMap<>();
        args.put("sourceServiceName", originService);
        args.put("targetServiceName", destService);
        args.put("endpoint", destEndpoint);
        args.put("implModelName", "iiot_cluster_rpc_http");
        // This must be set before any carryFrom runs, because carryFrom publishes every batch
        // through it.
        ClusterQueuesDataTransfer.rpcRecordSet = rs.getMeta().get("iiot_cluster_rpc");
        ClusterQueuesDataTransfer.rpcRecordSet.call("init", args);
        // 接收方初始化接收队列，等待数据
        switch (this.currentClientType) {
            // Only the receiver prepares its side here; the sender starts moving data only from
            // updateStatus, once a START status arrives there.
            case CLIENT_RECEIVE:
                startTransfer(rs, queueTypeList);
                break;
            case CLIENT_TRANSMIT:
                break;
            default:
                break;
        }
        // 初始化完成
        pubStatus(Status.STATUS_START, queueTypeList, null);

        logger.info("iiot_cluster_queues_data_transfer-->初始化完成，[{}]服务开始迁移工作", clientType);
    }

    /**
     * 检查当前服务是否在调度迁移中
     *
     * @param rs record set
     * @return true or false
     */
    @MethodService(name = "checkIsTransferIng", description = "检查当前服务是否在调度迁移中")
    public Boolean checkIsTransferIng(RecordSet rs) {
        // Returns true as soon as any queue type is in DOING. START, terminal statuses and cleared
        // entries count as not transferring, and an empty map gives false.
        for (Map.Entry<String, AtomicReference<Status>> entry : transferStatusMap.entrySet()) {
            AtomicReference<Status> status = entry.getValue();
            if (null != status && Status.STATUS_DOING.equals(status.get())) {
                logger.info("iiot_cluster_queues_data_transfer-->当前服务有队列在迁移中：[{}, {}]", entry.getKey(), status.get());
                return true;
            }
        }
        return false;
    }

    /**
     * 停止迁移
     *
     * @param rs            record set
     * @param queueTypeList 队列类型
     * @param status        状态
     * @param msg           终止原因
     */
    private void stopTransfer(RecordSet rs, List<String> queueTypeList, Status status, Object msg) {
        // For the historical queue, the given status is published only when the stored status
        // differs, so a caller that already published it does not send it twice. The real-time
        // queue publishes nothing here: the sender tears down its buffer consumer, and the
        // receiver has the processor consume what it holds. Other queue types are left as they
        // are.
        logger.info("iiot_cluster_queues_data_transfer-->停止迁移工作：[{}, {}, {}]", JSONObject.toJSONString(queueTypeList), status.getKey(), msg);
        for (String queueType : queueTypeList) {
            QueueType type = QueueType.getByKey(queueType);
            switch (type) {
                case HISTORICAL_CONDITION_QUEUE:
                    if (!transferStatusMap.get(queueType).get().equals(status)) {
                        pubStatus(status, Collections.singletonList(queueType), msg);
                    }
                    // Clearing removes the status entry, so isStop then returns true for this type
                    // and any later batches are dropped on both sides.
                    clearData(type.getKey());
                    break;
                case REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE:
                    if (CLIENT_TRANSMIT.equals(currentClientType)) {
                        stopConsumeTmpQueue(rs, queueType);
                    } else {  // 数据接收方，通知埋点模型消费缓冲队列
                        notifyPointConsumeBufferQueue(rs, queueType);
                    }
                    clearData(type.getKey());
                    break;
                default:
                    break;
            }
        }
    }

    // 清理迁入，迁出计数与状态
    private void clearData(String queueType) {
        // After this the queue type has no state at all: isStop reads it as stopped, carryTo
        // rejects its data, and counting starts again from the first value added.
        carryFromCount.remove(queueType);
        carryToCount.remove(queueType);
        transferStatusMap.remove(queueType);
        // 取消并移除超时任务
        clearTimeoutTask(queueType);
    }

    // 取消并移除超时任务
    private void clearTimeoutTask(String queueType) {
        // The future is removed only while it is still uncancelled. An already cancelled future
        // stays in the map until a later put for this type replaces it.
        ScheduledFuture timeoutCheckFuture = timeoutCheckFutureMap.get(queueType);
        if (null != timeoutCheckFuture && !timeoutCheckFuture.isCancelled()) {
            logger.info("iiot_cluster_queues_data_transfer-->清理[{}]队列超时检测任务", queueType);
            timeoutCheckFuture.cancel(true);
            timeoutCheckFutureMap.remove(queueType);
        }
    }

    // 迁入异常
    public void transferInAbnormal(RecordSet rs, String queueType, String msg) {
        // ABNORMAL is published first, so stopTransfer finds the historical queue already in that
        // status and does not publish it a second time.
        List<String> queueTypeList = Collections.singletonList(queueType);
        pubStatus(Status.STATUS_ABNORMAL, queueTypeList, msg);
        stopTransfer(rs, queueTypeList, Status.STATUS_ABNORMAL, msg);
    }


    /**
     * 更新状态
     *
     * @param rs   record set
     * @param info info
     */
    public void updateStatus(RecordSet rs, Map<String, Object> info) {
        // Handles a status event with the keys that pubStatus builds: status, queueTypeList and an
        // optional msg. The reaction depends on which side this instance is. An unknown status key
        // is logged and ignored.
        logger.info("iiot_cluster_queues_data_transfer--> updateStatus接收到状态更新：{}", JSONObject.toJSONString(info));
        String status = (String) info.get("status");
        List<String> queueTypeList = (List<String>) info.get("queueTypeList");
        Object msg = info.get("msg");
        Status statusEnum = Status.getByKey(status);
        if (null == statusEnum) {
            logger.error("iiot_cluster_queues_data_transfer--> updateStatus状态更新异常，非法状态：{}", status);
            return;
        }
        switch (statusEnum) {
            case STATUS_START:
                if (Objects.equals(this.currentClientType, CLIENT_TRANSMIT)) {
                    for (String queueType : queueTypeList) {
                        // Throws NullPointerException if this queue type has no status entry yet.
                        // A queue already in DOING is not started a second time: the check marks it
                        // DOING in one step, as the receiver's START comes again per queue type.
                        if (!Status.STATUS_DOING.equals(transferStatusMap.get(queueType).getAndSet(Status.STATUS_DOING))) {
                            startTransfer(rs, Collections.singletonList(queueType));
                        }
                    }
                } else {
                    // On the receiver, a START for a queue it is not moving yet is answered with
                    // its own START for that single queue.
                    for (String queueType : queueTypeList) {
                        if (!Status.STATUS_DOING.equals(transferStatusMap.get(queueType).get())) {
                            pubStatus(Status.STATUS_START, Collections.singletonList(queueType), null);
                        }
                    }
                }
                break;
            case STATUS_DOING:
                // Only the receiver reacts to DOING. For each type it schedules a one-off
                // timeoutCheck after DataTransferConstant.TRANSFER_TIMEOUT and marks the type
                // DOING, so carryTo keeps accepting its data.
                if (Objects.equals(this.currentClientType, CLIENT_RECEIVE)) {
                    for (String type : queueTypeList) {
                        // 异步检查是否停滞，发现停滞，直接发布超时错误状态
                        RecordSet scheduler = rs.getMeta().get("iiot_data_transfer_task_scheduler");
                        // Each scheduled check receives the whole queueTypeList, not just this
                        // type, but its future is stored under this type so that clearData for the
                        // type can cancel it.
                        ScheduledFuture timeoutCheckFuture = (ScheduledFuture) scheduler.call("once",
                                "iiot_cluster_queues_data_transfer",
                                "timeoutCheck", queueTypeList,
                                DataTransferConstant.TRANSFER_TIMEOUT);
                        timeoutCheckFutureMap.put(type, timeoutCheckFuture);
                        // 状态记录
                        setTransferStatus(type, Status.STATUS_DOING);
                    }
                }
                break;
            case STATUS_COMPLETED:
                // The receiver learns the sender's outgoing total here. If every batch has already
                // arrived, completion is detected now; otherwise carryTo detects it when the last
                // batch lands.
                if (Objects.equals(this.currentClientType, CLIENT_RECEIVE)) {  // 接收器检测
                    for (String type : queueTypeList) {
                        // A message instead of a count (the sender's "nothing to move" map)
                        // takes the completion path straight away with whatever counts exist,
                        // substituting 0 for any missing counter.
                        if (msg instanceof String || msg instanceof Map) {
                            logger.info("iiot_cluster_queues_data_transfer--> 接收端接收到completed状态，msg消息：{}", msg);
                            long fromCount = this.carryFromCount.get(type) != null ? this.carryFromCount.get(type).get() : 0L;
                            long toCount = this.carryToCount.get(type) != null ? this.carryToCount.get(type).get() : 0L;
                            carryToCompletedHandler(rs, type, fromCount, toCount);
                            continue;
                        }
                        // 记录发送方的迁出数量
                        if (msg instanceof Long) {
                            // The total is added rather than set, so a repeated COMPLETED for the
                            // same run raises the expected total.
                            addCarryFromCount(type, (Long) msg);
                        } else if (msg instanceof Integer) {
                            addCarryFromCount(type, (Integer) msg);
                        }
                        // No carryTo yet counts 0 in. A completed message with a msg of another
                        // type leaves the outgoing entry absent and fails with NullPointerException.
                        long carryToCountLong = this.carryToCount.get(type) != null ? this.carryToCount.get(type).get() : 0L;
                        // Example: the sender reports 2500 and 2500 rows have been counted in, so
                        // the queue completes here; with only 1500 counted in, it waits for
                        // carryTo.
                        if (carryToCountLong == this.carryFromCount.get(type).get()) {
                            carryToCompletedHandler(rs, type, this.carryFromCount.get(type).get(), carryToCountLong);
                        }
                    }
                }
                break;
            case STATUS_ABNORMAL:
                // An ABNORMAL or TIMEOUT event stops the listed queues locally under that status.
                // For the historical queue nothing is republished when the local status already
                // matches.
                stopTransfer(rs, queueTypeList, Status.STATUS_ABNORMAL, msg);
                break;
            case STATUS_TIMEOUT:
                stopTransfer(rs, queueTypeList, Status.STATUS_TIMEOUT, msg);
                break;
            default:
                break;
        }
    }

    /**
     * 开始迁移
     *
     * @param rs            record set
     * @param queueTypeList 队列类型
     */
    public void startTransfer(RecordSet rs, List<String> queueTypeList) {

        // 按客户端类型开始迁出或准备迁入
        switch (currentClientType) {
            // The sender starts reading and sending each listed queue, while the receiver only
            // prepares its intake.
            case CLIENT_TRANSMIT:
                transferByQueueType(rs, queueTypeList);
                break;
            case CLIENT_RECEIVE:
                initReceiveModel(rs, queueTypeList);
                break;
            default:
                break;
        }
    }

    // 接收方初始化接收队列，等待数据
    private void initReceiveModel(RecordSet rs, List<String> queueTypeList) {
        // On the receiver only the real-time queue needs setup. The processor gets the entity set,
        // this model's name and bufferQueueCompleted as its callback; historical data needs no
        // preparation.
        for (String type : queueTypeList) {
            QueueType queueType = QueueType.getByKey(type);
            switch (queueType) {
                case REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE:
                    // 迁入前将迁入数据队列设置为待消费
                    RecordSet r = rs.getMeta().get("iiot_processor");
                    r.call("startTransferIn", rs, entityIdList, "iiot_cluster_queues_data_transfer", "bufferQueueCompleted", type);
                    logger.info("iiot_cluster_queues_data_transfer-->初始化接收端埋点模型iiot_processor[{}]", entityIdList);
                    break;
                default:
                    break;
            }
        }
    }

    // 同步方式，迁出队列
    private void transferByQueueType(RecordSet rs, List<String> queueTypeList) {
        // Runs each queue's outgoing transfer on the caller's thread, one queue after another.
        for (String type : queueTypeList) {
            logger.info("iiot_cluster_queues_data_transfer--> transferByQueueType队列迁移：{}", type);
            // DOING must be set before any data is read, because carryFrom drops batches for a
            // queue that is not in DOING. The whole list is published on each pass; from
            // updateStatus the list always holds one entry.
            pubStatus(Status.STATUS_DOING, queueTypeList, null);
            QueueType queueType = QueueType.getByKey(type);
            switch (queueType) {
                case HISTORICAL_CONDITION_QUEUE:
                    carryFromTimeStoreQueue(rs);
                    break;
                case REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE:
                    carryFromRealTimeQueue(rs);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads historical data from the time-series store as a map from a type key to a list of rows,
     * sends it in batches, and then reports the outgoing total. An empty result is reported as
     * COMPLETED with a message map, which sends the receiver straight down its completion path.
     */
    private void carryFromTimeStoreQueue(RecordSet rs) {
        try {
            RecordSet timeSeriesRs = rs.getMeta().get("time_series_store");
            Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) timeSeriesRs.call("carryFromData", rs, this.transferQueueThreshold);
            if (MapUtils.isEmpty(result)) {
                logger.info("iiot_cluster_queues_data_transfer-->迁出历史工况存储队列迁出为空，无需迁移");
                HashMap<String, Object> msgMap = new HashMap<>();
                msgMap.put("msg", String.format("历史工况存储队列迁出为空，无需迁移[%d]", this.transferQueueThreshold));
                pubStatus(Status.STATUS_COMPLETED, Collections.singletonList(QueueType.HISTORICAL_CONDITION_QUEUE.getKey()), msgMap);
                // 停止迁出
                stopTransfer(rs, Collections.singletonList(QueueType.HISTORICAL_CONDITION_QUEUE.getKey()), Status.STATUS_COMPLETED, msgMap);
                return;
            }
            for (Map.Entry<String, List<Map<String, Object>>> entry : result.entrySet()) {
                String type = entry.getKey();
                List<Map<String, Object>> value = entry.getValue();
                // A list over the per-message limit is sent in pieces of 1000 rows. For 2500 rows,
                // numChunks is (2500 + 999) / 1000 = 3, sending rows 0–999, 1000–1999 and
                // 2000–2499, each wrapped in a one-key map like the unsplit case.
                if (value.size() > DataTransferConstant.TRANSFER_DATA_MAX_COUNT_PRE) {
                    int size = value.size();
                    int numChunks = (size + 1000 - 1) / 1000;
                    logger.info("iiot_cluster_queues_data_transfer-->迁出历史工况存储队列，数据过大拆包发送：[{},{}]", size, numChunks);
                    for (int i = 0; i < numChunks; i++) {
                        int fromIndex = i * 1000;
                        int toIndex = Math.min(fromIndex + 1000, size);
                        // The sublist is copied, so the chunk that is sent no longer depends on
                        // the full list behind it.
                        List<Map<String, Object>> chunk = new ArrayList<>(value.subList(fromIndex, toIndex));
                        Map<String, Object> data = new HashMap<>(1);
                        data.put(type, chunk);
                        // Each chunk is counted on its own in carryFrom, so the outgoing total
                        // still equals the full row count.
                        this.carryFrom(rs, data, chunk.size(), QueueType.HISTORICAL_CONDITION_QUEUE.getKey());
                    }
                } else {
                    logger.info("iiot_cluster_queues_data_transfer-->迁出历史工况存储队列，数据发送：{}", value.size());
                    Map<String, Object> data = new HashMap<>(1);
                    data.put(type, value);
                    this.carryFrom(rs, data, value.size(), QueueType.HISTORICAL_CONDITION_QUEUE.getKey());
                }
            }
        } catch (Exception e) {
            logger.error("iiot_cluster_queues_data_transfer-->迁出历史工况存储队列异常", e);
            // A failure while reading or sending stops the queue as ABNORMAL. Because the queue is
            // normally still in DOING here, stopTransfer publishes that status.
            stopTransfer(rs, Collections.singletonList(QueueType.HISTORICAL_CONDITION_QUEUE.getKey()), Status.STATUS_ABNORMAL, e.getMessage());
            return;
        }
        // If the queue was stopped in the meantime, for example by a TIMEOUT or ABNORMAL event
        // that cleared its status, no COMPLETED is sent.
        if (isStop(QueueType.HISTORICAL_CONDITION_QUEUE.getKey())) {
            logger.info("iiot_cluster_queues_data_transfer-->迁出历史工况存储队列，迁移状态不是迁移中，停止操作");
            return;
        }
        carryFromCompleted(rs, QueueType.HISTORICAL_CONDITION_QUEUE.getKey());
    }

    /**
     * Moves the processor's real-time queue only when it holds at least transferQueueThreshold
     * messages. With a threshold of 500, a size of 499 is reported as COMPLETED with a message and
     * stopped, while a size of 500 goes ahead.
     */
    private void carryFromRealTimeQueue(RecordSet rs) {
        Object queueSizeObj = rs.getMeta().get("iiot_processor").call("getQueueSize", rs);
        Integer queueSize = (Integer) queueSizeObj;
        if (queueSize < this.transferQueueThreshold) {
            logger.info("iiot_cluster_queues_data_transfer-->迁出实时流队列，队列大小小于阈值,不做迁移：[{}, {}]",
                    queueSize, this.transferQueueThreshold);
            HashMap<String, Object> msgMap = new HashMap<>();
            msgMap.put("msg", String.format("队列大小[%d]小于阈值[%d],不做迁移", queueSize, this.transferQueueThreshold));
            pubStatus(Status.STATUS_COMPLETED, Collections.singletonList(QueueType.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey()), msgMap);
            // 停止迁出
            stopTransfer(rs, Collections.singletonList(QueueType.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey()), Status.STATUS_COMPLETED, msgMap);
            return;
        }

        // The processor is given this model's name, with putTmpQueue and carryFromCompleted as
        // callbacks, before it starts sending out. The consumer is started first, so handed-over
        // messages are drained into batches. Errors here, including one rethrown by
        // addTmpQueueConsumer, are only logged, and the local status stays as it was.
        try {
            rs.getMeta().get("iiot_processor").call("setTransferOutData", rs, entityIdList,
                    "iiot_cluster_queues_data_transfer", "putTmpQueue", "carryFromCompleted",
                    QueueType.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey());
            if (tmpQueueConsumers.get(QueueType.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey()) == null) {
                addTmpQueueConsumer(QueueType.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey());
            }
            rs.getMeta().get("iiot_processor").call("startTransferOut", rs);
        } catch (Exception e) {
            logger.error("iiot_cluster_queues_data_transfer-->迁出实时流队列启动异常", e);
        }
    }

    /**
     * 迁出发送完成
     *
     * @param rs        record set
     * @param queueType 队列类型
     */
    public void carryFromCompleted(RecordSet rs, String queueType) {

        // Publishes the outgoing total as the msg of COMPLETED; the receiver adds it to its
        // expected count.
        QueueType queueTypeEnum = QueueType.getByKey(queueType);
        if (null == queueTypeEnum) {
            logger.error("iiot_cluster_queues_data_transfer-->队列迁出完成，队列类型不存在：{}", queueType);
        }
        // The real-time queue's consumer is stopped first: it sends its last batch and then calls
        // back here, so the completion carries the full count.
        if (QueueType.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.equals(queueTypeEnum) && tmpQueueConsumerFlag.get(queueType).getAndSet(false)) {
            return;
        }
        // Nothing counted is 0. An unknown queue type throws NullPointerException at the switch,
        // because the null check above only logs and does not return.
        Long count = null != this.carryFromCount.get(queueType) ? this.carryFromCount.get(queueType).get() : 0L;
        // The count is a Long, so the receiver takes its counting branch and compares totals
        // rather than completing at once.
        pubStatus(Status.STATUS_COMPLETED, Collections.singletonList(queueType), count);
        switch (queueTypeEnum) {
            case HISTORICAL_CONDITION_QUEUE:
                logger.info("iiot_cluster_queues_data_transfer-->队列迁出完成，历史工况存储队列迁出完成：[{},{}]", queueType, count);
                break;
            case REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE:
                // 停止消费端,不管是否为0
                stopConsumeTmpQueue(rs, queueType);
                logger.info("iiot_cluster_queues_data_transfer-->队列迁出完成，实时订阅处理队列迁出完成：[{},{}]", queueType, count);
                break;
            default:
                break;
        }
    }

    /**
     * 数据提交到临时队列中
     *
     * @param queueType 队列类型
     * @param msg       消息
     */
    public void putTmpQueue(String queueType, Object msg) {
        // Callback for the processor's outgoing real-time messages. A message is buffered only
        // while its queue is in DOING and dropped otherwise. The buffer is created on first use
        // with no capacity bound, so put waits only once it holds Integer.MAX_VALUE items.
        if (isStop(queueType)) {
            logger.info("iiot_cluster_queues_data_transfer-->putTmpQueue，迁移状态不是迁移中，停止操作：[{}]", queueType);
            return;
        }
        LinkedBlockingQueue<Object> queue = carryFromTmpQueue.get(queueType);
        if (null == queue) {  // 设置队列
            queue = new LinkedBlockingQueue<>();
            carryFromTmpQueue.put(queueType, queue);
        }
        try {
            queue.put(msg);
        } catch (InterruptedException e) {
            // An interrupted put loses this message; it is logged but neither counted nor retried.
            logger.error("iiot_cluster_queues_data_transfer-->添加迁移数据到临时队列异常：[{}, {}, {}],{}", msg, queueType, queue.size(), e.toString());
        }
    }

    /**
     * 临时队列中数据消费
     *
     * @param rs        rs
     * @param queueType 队列类型
     */
    public void consumeTmpQueue(RecordSet rs, String queueType) {
        // Runs as a background task until its flag is cleared, gathering buffered messages into
        // batches of 1000 and sending each full batch through carryFrom. The flag is read once at
        // the start, so the loop still sees set(false) on that same object after its map entry has
        // been removed.
        AtomicBoolean flag = tmpQueueConsumerFlag.get(queueType);
        List<Object> bucket = new ArrayList<>(1000);
        while (flag.get()) {
            LinkedBlockingQueue<Object> queue = carryFromTmpQueue.get(queueType);
            try {
                if (null == queue) {
                    // No buffer yet means nothing has been handed over, so the loop checks again
                    // after 5 s instead of spinning.
                    Thread.sleep(5000L);
                    continue;
                }
                // The 5 s poll timeout bounds how long the loop takes to notice that its flag was
                // cleared.
                Object data = queue.poll(5L, TimeUnit.SECONDS);
                if (null != data) {
                    bucket.add(data);
                    if (bucket.size() >= 1000) {
                        // A copy is sent because the bucket is reused and cleared straight after;
                        // a partial batch such as 999 messages waits for more data or for the loop
                        // to end.
                        List<Object> tmp = new ArrayList<>(bucket.size());
                        tmp.addAll(bucket);
                        bucket.clear();
                        this.carryFrom(rs, tmp, tmp.size(), queueType);
                    }
                }
            } catch (Exception e) {
                // Errors are logged and the loop goes on. A batch whose carryFrom threw has
                // already been removed from the bucket and is not sent again.
                logger.error("iiot_cluster_queues_data_transfer-->消费临时队列异常：{}", queueType, e);
            }
        }
        // The last partial batch, with what the loop left in the queue, is sent after the loop
        // ends. carryFrom drops it if the status is no longer DOING.
        Optional.ofNullable(carryFromTmpQueue.get(queueType)).ifPresent(q -> q.drainTo(bucket));
        if (!bucket.isEmpty()) {
            logger.info("iiot_cluster_queues_data_transfer-->消费临时队列，循环结束后还有数据,发送最后一批数据：[{}, {}]", queueType, bucket.size());
            this.carryFrom(rs, bucket, bucket.size(), queueType);
            bucket.clear();
        }
        // 迁出完成（未被停止时），发布完成状态与迁出总数
        if (!isStop(queueType)) {
            carryFromCompleted(rs, queueType);
        }
        // 通知结束迁出
        rs.getMeta().get("iiot_processor").call("completedTransferOut", rs);
    }

    // 停止消费迁出数据
    private void stopConsumeTmpQueue(RecordSet rs, String queueType) {
        // Tears down the real-time outgoing path for a queue type. It clears the consumer's flag
        // so its loop ends, cancels its future, discards whatever is still buffered without
        // sending it, and removes all three map entries.
        logger.info("iiot_cluster_queues_data_transfer-->停止消费迁出临时队列：[{}]", queueType);
        // 通知结束迁出
        rs.getMeta().get("iiot_processor").call("completedTransferOut", rs);
        // 停止消费者
        AtomicBoolean flag = tmpQueueConsumerFlag.get(queueType);
        if (null != flag) {
            flag.set(false);
        }
        // The consumer and its flag exist only once addTmpQueueConsumer has run for this queue
        // type, so either may be absent here.
        CompletableFuture<Object> consumer = tmpQueueConsumers.get(queueType);
        if (null != consumer) {
            consumer.cancel(true);
        }
        // 清理队列
        LinkedBlockingQueue<Object> queue = carryFromTmpQueue.get(queueType);
        if (null != queue) {
            logger.info("iiot_cluster_queues_data_transfer-->停止消费迁出临时队列，清理队列数据：[{}, {}]", queueType, queue.size());
            queue.clear();
        }
        // 删除标识
        tmpQueueConsumerFlag.remove(queueType);
        tmpQueueConsumers.remove(queueType);
        carryFromTmpQueue.remove(queueType);
    }

    // 添加临时队列消费者
    private void addTmpQueueConsumer(String queueType) {
        try {
            // The flag is stored before the task is submitted, so consumeTmpQueue finds it on its
            // first read.
            tmpQueueConsumerFlag.put(queueType, new AtomicBoolean(true));
            // The task runner is asked to call consumeTmpQueue on this model, with queueType as
            // its argument and a jobRank of 1. Its return value is kept as a CompletableFuture for
            // later cancellation.
            Object future = DataTransferConstant.Rs.RS_TASK.call("realTimeTaskWithArgs",
                    "iiot_cluster_queues_data_transfer", "consumeTmpQueue",
                    new HashMap<String, Object>() {{
                        put("jobRank", 1);
                    }}, queueType);
            CompletableFuture<Object> consumer = (CompletableFuture<Object>) future;
            this.tmpQueueConsumers.put(queueType, consumer);
        } catch (Exception e) {
            logger.error("iiot_cluster_queues_data_transfer-->添加临时队列消费者异常：{}", queueType, e);
            // The exception is rethrown unchecked, so carryFromRealTimeQueue's catch logs it and
            // never reaches startTransferOut.
            throw new RuntimeException(e);
        }
    }

    // 是否为停止状态
    private boolean isStop(String queueType) {
        // A queue counts as running only while its status entry exists and holds DOING; START,
        // every terminal status and a cleared entry all read as stopped.
        if (null != transferStatusMap.get(queueType)
                && Status.STATUS_DOING.equals(transferStatusMap.get(queueType).get())) {
            return false;
        }
        return true;
    }

    /**
     * 迁出数据，异步发送出去
     *
     * @param msg       消息
     * @param count     数量
     * @param queueType 队列类型
     */
    public void carryFrom(RecordSet rs, Object msg, int count, String queueType) {
        // Sends one batch to the receiver and adds it to the outgoing total. The count is added
        // before publishing, so chunks of 1000, 1000 and 500 raise the total to 2500 even if a
        // publish call throws.
        if (isStop(queueType)) {
            logger.info("iiot_cluster_queues_data_transfer-->carryFrom，迁移状态不是迁移中，不做迁出操作：[{}]", queueType);
            return;
        }
        // 增加迁出计数
        addCarryFromCount(queueType, count);
        logger.info("iiot_cluster_queues_data_transfer-->迁出数据，队列类型：{}, 迁移数量：{}", queueType, count);
        HashMap<String, Object> sendMsg = new HashMap<>();
        sendMsg.put("queueType", queueType);
        sendMsg.put("data", msg);
        // Published through the static RPC record set, naming this model and carryTo as the
        // target; the queueType and data keys are the ones carryTo reads.
        rpcRecordSet.call("publish", "iiot_cluster_queues_data_transfer", "carryTo", sendMsg);
    }

    // 增加迁出计数
    private long addCarryFromCount(String queueType, long count) {
        // Returns the new total. The first call for a type creates the counter at count; for
        // example, 1000 and then 500 return 1000 and then 1500.
        AtomicLong atomicLong = carryFromCount.get(queueType);
        if (null == atomicLong) {
            carryFromCount.put(queueType, new AtomicLong(count));
            return count;
        } else {
            return atomicLong.addAndGet(count);
        }
    }

    /**
     * 迁入数据，异步接收
     *
     * @param msg 消息
     */
    public void carryTo(RecordSet rs, Object msg) {
        // Receiver entry point for one batch. A message that is not a map is ignored; otherwise
        // the batch is stored according to its queue type, and completion is checked if an
        // outgoing total has arrived.
        if (msg instanceof Map) {
            Map<String,Object> msgMap = (Map<String,Object>) msg;
            String queueType = (String) msgMap.get("queueType");
            // Incoming data is accepted while the receiver's status for that queue is START (it is
            // ready from init on; the sender's DOING notice over Redis may come after its data) or DOING.
            AtomicReference<Status> current = transferStatusMap.get(queueType);
            if (isStop(queueType) && (null == current || !Status.STATUS_START.equals(current.get()))) {
                logger.info("iiot_cluster_queues_data_transfer-->carryFrom，迁移状态不是迁移中，不做迁入操作：[{}]", queueType);
                return;
            }
            // 根据不同类型，迁入不同的队列
            QueueType type = QueueType.getByKey(queueType);
            switch (type) {
                case HISTORICAL_CONDITION_QUEUE:
                    carryToTimeStoreQueue(rs, msgMap.get("data"));
                    break;
                case REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE:
                    carryToRealTimeQueue(rs, msgMap.get("data"));
                    break;
                default:
                    break;
            }
            try {
                // 迁出数量与迁入数量相等时视为迁移完成
                AtomicLong carryFromCount = this.carryFromCount.get(queueType);
                // Until the sender's COMPLETED with its count arrives there is no outgoing
                // counter, so no check is made. A reported total of 0 is skipped here as well.
                if (null != carryFromCount && carryFromCount.get() > 0) {
                    long carryToCount = this.carryToCount.get(queueType).get();
                    logger.info("iiot_cluster_queues_data_transfer-->carryTo，检查迁出数量与迁入数量：[{}, {}, {}]", queueType, carryToCount, carryFromCount.get());
                    // Equality ends the transfer; for example, an outgoing total of 2500 is
                    // matched once the third batch of 500 brings the incoming count to 2500.
                    if (carryToCount == carryFromCount.get()) {
                        carryToCompletedHandler(rs, queueType, carryFromCount.get(), carryToCount);
                    }
                }
            } catch (Exception e) {
                logger.error("iiot_cluster_queues_data_transfer-->carryTo，检查迁出数量与迁入数量异常：[{}]", queueType, e);
                // 停止迁入
                stopTransfer(rs, Collections.singletonList(queueType), Status.STATUS_ABNORMAL, e.getMessage());
            }
        }

    }

    // 增加迁入计数
    private long addCarryToCount(String queueType, int count) {
        // Works like addCarryFromCount but for incoming rows; the int count widens to the
        // counter's long.
        AtomicLong atomicLong = carryToCount.get(queueType);
        if (null == atomicLong) {
            carryToCount.put(queueType, new AtomicLong(count));
            return count;
        } else {
            return atomicLong.addAndGet(count);
        }
    }

    // 迁入完成，迁入端处理
    private void carryToCompletedHandler(RecordSet rs, String queueType, long carryFromCount, long carryToCount) {
        // Ends the incoming side of a queue once the counts match. The historical queue publishes
        // COMPLETED now. The real-time queue instead has the processor consume its buffer, and its
        // COMPLETED comes from bufferQueueCompleted, the callback given in initReceiveModel.
        logger.info("iiot_cluster_queues_data_transfer-->carryTo，迁出数量与迁入数量相等，迁移完成：[{}, {}, {}]", queueType, carryToCount, carryFromCount);
        QueueType type = QueueType.getByKey(queueType);
        switch (type) {
            case HISTORICAL_CONDITION_QUEUE:
                pubStatus(Status.STATUS_COMPLETED, Collections.singletonList(queueType), null);
                break;
            case REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE:
                // 通知埋点模型消费缓冲队列
                notifyPointConsumeBufferQueue(rs, queueType);
                break;
            default:
                break;
        }
        // 清除计数、状态与超时任务
        clearData(queueType);
    }

    /**
     * 缓冲队列消费完成，发布完成状态
     *
     * @param rs        rs
     * @param queueType 队列类型
     */
    public void bufferQueueCompleted(RecordSet rs, String queueType) {
        // Publishes COMPLETED without a count. On a sending instance, updateStatus does nothing
        // for COMPLETED.
        pubStatus(Status.STATUS_COMPLETED, Collections.singletonList(queueType), null);
    }

    /**
     * Calls the processor's triggerConsumeBufferQueue; only the real-time queue type makes this
     * call, and other types do nothing.
     */
    private void notifyPointConsumeBufferQueue(RecordSet rs, String queueType) {
        logger.info("iiot_cluster_queues_data_transfer-->通知埋点模型开始消费缓冲队列");
        QueueType type = QueueType.getByKey(queueType);
        switch (type) {
            case REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE:
                rs.getMeta().get("iiot_processor").call("triggerConsumeBufferQueue", rs);
                break;
            default:
                break;
        }
    }

    /**
     * Counts every row in the map under the historical key, whatever each entry's own key is, and
     * then hands the whole map to the time-series store. For example, entries of 600 and 400 rows
     * add 1000. A payload that is not a map is neither stored nor counted.
     */
    private void carryToTimeStoreQueue(RecordSet rs, Object msg) {
        if (msg instanceof Map) {
            try {
                Map<String, List<Map<String, Object>>> dataMap = (Map<String, List<Map<String, Object>>>) msg;
                for (Map.Entry<String, List<Map<String, Object>>> entry : dataMap.entrySet()) {
                    int size = entry.getValue().size();
                    // 增加迁入个数
                    long sum = addCarryToCount(QueueType.HISTORICAL_CONDITION_QUEUE.getKey(), size);
                    logger.info("iiot_cluster_queues_data_transfer--> carryToTimeStoreQueue迁入数据：[{}, {}, {}]", entry.getKey(), size, sum);
                }
                RecordSet timeSeriesRs = rs.getMeta().get("time_series_store");
                // The counts are added before the data is stored. If storing fails, the transfer
                // of this queue is reported as abnormal and stopped.
                timeSeriesRs.call("carryToData", rs, dataMap);
            } catch (Exception e) {
                logger.error("iiot_cluster_queues_data_transfer--> carryToTimeStoreQueue 迁入历史工况存储队列数据异常：", e);
                transferInAbnormal(rs, QueueType.HISTORICAL_CONDITION_QUEUE.getKey(), e.getMessage());
            }
        }
    }

    /**
     * Only a List payload is handled. The count is added before the hand-off, so a failed hand-off
     * still counts as arrived while the queue is reported as abnormal and stopped.
     */
    private void carryToRealTimeQueue(RecordSet rs, Object datas) {
        if (datas instanceof List) {
            RecordSet iiotProcessor = rs.getMeta().get("iiot_processor");
            List<Object> dataList = (List<Object>) datas;
            int size = dataList.size();
            // 增加迁入个数
            long sum = addCarryToCount(QueueType.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey(), size);
            try {
                iiotProcessor.call("addMessageQueueForTransferIn", rs, dataList);
                logger.info("iiot_cluster_queues_data_transfer--> carryToRealTimeQueue迁入数据：[{}, {}]", size, sum);
            } catch (Exception e) {
                logger.error("iiot_cluster_queues_data_transfer-->迁入实时流队列数据异常, 数量：{}", dataList.size(), e);
                transferInAbnormal(rs, QueueType.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey(), e.getMessage());
            }
        }
    }

    /**
     * 数据迁移是否已经超时
     *
     * @param rs            rs
     * @param queueTypeList 队列类型
     */
    public void timeoutCheck(RecordSet rs, List<String> queueTypeList) {
        // Runs once after the delay scheduled in updateStatus. Every listed type still in DOING is
        // published as TIMEOUT and stopped; types whose status was cleared by completion are
        // logged and skipped, and START or other statuses are left alone.
        logger.info("iiot_cluster_queues_data_transfer-->数据迁移超时检查");
        List<String> stopType = new ArrayList<>(queueTypeList.size());
        for (String type : queueTypeList) {
            AtomicReference<Status> statusAtomicReference = transferStatusMap.get(type);
            if (null == statusAtomicReference) {
                logger.error("iiot_cluster_queues_data_transfer-->数据迁移超时检查，迁移状态未找到：{}", type);
                continue;
            }
            Status status = statusAtomicReference.get();
            if (Objects.equals(status, Status.STATUS_DOING)) {  // 如果迁移还在继续，判断超时
                stopType.add(type);
            }
        }
        if (CollectionUtils.isNotEmpty(stopType)) {
            logger.info("iiot_cluster_queues_data_transfer-->数据迁移,迁移超时，停止迁移[{}, {}]", JSONObject.toJSONString(stopType), JSONObject.toJSONString(carryToCount));
            // TIMEOUT is published before stopTransfer, so for the historical queue stopTransfer
            // finds the status equal and does not publish it again.
            pubStatus(Status.STATUS_TIMEOUT, stopType, null);
            stopTransfer(rs, stopType, Status.STATUS_TIMEOUT, null);
        }
    }


    // 更新并发布迁移状态
    private void pubStatus(Status status, List<String> queueTypeList, Object msg) {
        // 设置当前状态
        for (String type : queueTypeList) {
            // The local status is set first, so checks in this instance see it at once; then
            // clientType, queueTypeList, the status key and any msg are broadcast through the
            // cluster notify model.
            setTransferStatus(type, status);
        }
        // 通知状态改变
        HashMap<String, Object> statusInfo = new HashMap<>();
        statusInfo.put("clientType", currentClientType);
        statusInfo.put("queueTypeList", queueTypeList);
        statusInfo.put("status", status.getKey());
        // When msg is null the key is left out entirely, so a reader gets null from
        // info.get("msg").
        Optional.ofNullable(msg).ifPresent(m -> statusInfo.put("msg", m));
        DataTransferConstant.Rs.RS_CLUSTER_NOTIFY.call("pubDataTransferStatusEvent", statusInfo);
    }

    /**
     * Updates the existing AtomicReference in place instead of replacing it, so a reference taken
     * from the map earlier, as in updateStatus's getAndSet, stays current.
     */
    private void setTransferStatus(String queueType, Status status) {
        AtomicReference<Status> atomicStatus = transferStatusMap.get(queueType);
        if (null == atomicStatus) {
            atomicStatus = new AtomicReference<>(status);
            transferStatusMap.put(queueType, atomicStatus);
        } else {
            atomicStatus.set(status);
        }
    }

}
