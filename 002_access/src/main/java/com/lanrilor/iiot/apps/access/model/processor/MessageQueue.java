/*
 * Buffers raw incoming message strings in one static blocking queue and drains it with
 * asynchronous consumer loops that route each message by type to a processor model. addMessage
 * enqueues and counts messages, and addConsumer starts consume loops through callAsync. Each loop
 * takes messages and calls processBuffer. removeConsumer cancels the oldest loops. cancelConsume
 * sets the shared stop flag and writes any unconsumed messages to restore files in batches of 100.
 * The queue, the stop flag and the consumer list are static and shared by every instance, while
 * the message counter and the cached processor belong to each instance.
 */
package com.lanrilor.iiot.apps.access.model.processor;

import com.lanrilor.iiot.apps.access.common.AccessConstant;
import com.lanrilor.iiot.apps.access.common.FileRedisUtil;
import com.lanrilor.iiot.apps.access.common.JSONHelper;
import com.lanrilor.iiot.apps.access.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 接入消息队列
 */
@SDK.Model(
        name = "iiot_access_message_queue",
        parent = "iiot_cache_model",
        displayName = "消息队列",
        type = SDK.Model.ModelType.Data
)
public class MessageQueue extends Model {
    private static final Logger logger = LoggerFactory.getLogger(MessageQueue.class);

    //消费是否已停止
    private static volatile boolean isStop;

    //共享的消息队列
    private static final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();

    //原消息消费者
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    //总消息数量
    private final AtomicInteger allMessageCount = new AtomicInteger(0);

    /**
     * The data-report processor model is looked up on first use in processBuffer and then reused.
     */
    private RecordSet dataReport;

    @SDK.MethodService(
            name = "getQueueSize",
            description = "获取消息数量",
            auth = "getQueueSize"
    )
    public int getQueueSize(RecordSet rs) {
        return messageQueue.size();
    }

    @SDK.MethodService(
            name = "getAllMessageCount",
            description = "获取总消息数量",
            auth = "getAllMessageCount"
    )
    public int getAllMessageCount(RecordSet rs) {
        return allMessageCount.get();
    }

    @SDK.MethodService(
            name = "getQueueStopStatus",
            description = "获取消息状态",
            auth = "getQueueStopStatus"
    )
    public Boolean getQueueStopStatus(RecordSet rs) {
        return isStop;
    }

    public void addMessage(RecordSet rs, String message) throws InterruptedException {
        messageQueue.put(message);
        int current = allMessageCount.incrementAndGet();
        // When the count reaches Integer.MAX_VALUE (2147483647) it is reset to 0, so it never
        // turns negative.
        if (current == Integer.MAX_VALUE) {
            allMessageCount.set(0);
        }
    }

    public void cancelConsume(RecordSet rs) {
        // The flag is set before draining, so running loops leave after the message they are
        // handling.
        isStop = true;
        if (messageQueue.size() <= 0) {
            return;
        }
        //将未消费的原始消息放入文件回补
        logger.info("共计{}个原始消息未处理完成，存入原始消息自动回补文件。", messageQueue.size());
        List<String> messages = new ArrayList<>(100);
        // The queue is drained in batches. For example, 250 pending messages give two files of 100
        // and then one file of 50 for the remainder.
        while (messageQueue.size() > 0) {
            messages.add(messageQueue.poll());
            //一个文件放100条消息
            if (messages.size() == 100) {
                saveToRestoreFile(rs, messages);
                messages.clear();
            }
        }
        //剩余部分
        if (messages.size() > 0) {
            saveToRestoreFile(rs, messages);
        }
    }

    private void saveToRestoreFile(RecordSet rs, List<String> messages) {
        // The name carries the batch size and the current millisecond, for example
        // message_100_<millis>.json.
        String fileName = "message_" + messages.size() + "_" + System.currentTimeMillis() + ".json";
        String content = JSONHelper.toJSONString(messages);
        boolean saveFileSuccess = FileRedisUtil.save(rs, AccessConstant.TEMP_DIR, fileName, content, "message");
        if (!saveFileSuccess) {
            // On failure the whole JSON batch is logged, so the messages still appear in the log.
            logger.error("接入服务-->存入恢复文件失败：{}", content);
        } else {
            logger.info("接入服务-->存入恢复文件成功：{}", fileName);
        }
    }

    @SDK.MethodService(
            name = "addConsumer",
            description = "添加消费者",
            auth = "addConsumer"
    )
    public int addConsumer(RecordSet rs, int num) {
        // After cancelConsume no consumers can be added until a consume loop clears the flag
        // again.
        if (isStop) {
            throw new AppException("接入服务-->消费服务已停止，无法添加消费者");
        }
        // A negative count returns -1. Zero adds nothing and returns the current consumer count.
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            try {
                // Each future runs one consume loop on another thread. A failed start is skipped,
                // so fewer consumers than requested may be added.
                CompletableFuture<Object> consumer = rs.callAsync("consume");
                consumers.add(consumer);
            } catch (Exception ignored) {
            }
        }
        // The returned count covers every tracked future, including ones whose loops have already
        // ended.
        return consumers.size();
    }

    @SDK.MethodService(
            name = "removeConsumer",
            description = "移除消费者",
            auth = "removeConsumer"
    )
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            // A negative count returns -1 and leaves the consumers unchanged.
            return -1;
        }
        for (int i = 0; i < num; i++) {
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                // The consumer removed is the oldest one. cancel(true) interrupts a consumer
                // blocked in take(), which leaves its loop through the InterruptedException branch.
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }

    public void consume(RecordSet rs) {
        logger.info("接入服务-->上报消息消费任务启动完成");

        isStop = false;

        String message = null;
        while (!isStop) {
            try {
                // take blocks until a message arrives, and it is interrupted when removeConsumer
                // cancels this loop.
                message = messageQueue.take();
                logger.debug("access队列开始消费:{}", message);
                rs.call("processBuffer", message);
            } catch (InterruptedException ex) {
                logger.info("接入服务-->上报消息消费任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("接入服务-->上报消息消费【{}】发生异常：{}", message, ex.toString());
            }
        }

        logger.info("接入服务-->上报消息消费任务已结束");
    }

    public void processBuffer(RecordSet rs, final String message) {
        String type = MessageHelper.getMessageType(message);
        // A message whose type cannot be read is logged and dropped.
        if (StringUtils.isBlank(type)) {
            logger.info("【接入服务-->协议格式错误】{}", message);
            return;
        }
        RecordSet processor = null;
        //根据类型区分处理
        if ("DataReport".equals(type)) {
            // DataReport messages run synchronously on the consumer thread, so that consumer waits
            // for each one to finish.
            if (dataReport == null) {
                dataReport = rs.getMeta().get("iiot_datareport_processor");
            }
            processor = dataReport;
            try {
                processor.call("execute", message);
            } catch (Exception ex) {
                logger.error("处理消息发生异常：消息{}，异常：{}", message, ex.toString());
            }
            logger.debug("access队列消费完成:{}", message);
            return;
        }
        // Every other known type goes to its processor asynchronously. Unknown types are logged
        // and dropped.
        switch (type) {
            case "OrderAck":
                processor = rs.getMeta().get("iiot_orderack_processor");
                break;
            case "EdgeProjectAck":
                processor = rs.getMeta().get("iiot_edgeprojectack_processor");
                break;
            case "EdgeFirmwareAck":
                processor = rs.getMeta().get("iiot_edgefirmwareack_processor");
                break;
            case "EdgeConfigAck":
                processor = rs.getMeta().get("iiot_config_ack_processor");
                break;
            case "EdgeConfigAddress":
                processor = rs.getMeta().get("iiot_config_address_processor");
                break;
            case "PullProjectAck":
                processor = rs.getMeta().get("iiot_edgepullprojectack_processor");
                break;
            default:
                logger.error("不支持的类型");
                return;
        }
        try {
            //异步处理消息
            processor.callAsync("execute", message);
        } catch (Exception ex) {
            logger.error("处理消息发生异常：消息{}，异常：{}", message, ex.toString());
        }

        logger.debug("access队列消费完成:{}", message);
    }
}
