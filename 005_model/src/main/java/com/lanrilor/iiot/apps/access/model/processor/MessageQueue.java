/*
 * Buffers raw message strings in a static LinkedBlockingQueue and drains them with consumer tasks
 * that run consume asynchronously. addMessage enqueues and counts each message. Each consumer
 * loops taking messages and calling processBuffer, which reads the message type, dispatches to the
 * matching processor model's execute and logs slow runs. The queue, the stop flag and the consumer
 * futures are static, so every instance shares them. cancelConsume sets the stop flag and writes
 * whatever is still queued to restore files in batches of 100. addConsumer refuses to start
 * consumers while stopped, and consume clears the flag when it starts.
 */
package com.lanrilor.iiot.apps.access.model.processor;

import com.lanrilor.iiot.apps.access.common.AccessConstant;
import com.lanrilor.iiot.apps.access.common.FileRedisUtil;
import com.lanrilor.iiot.apps.access.common.JSONHelper;
import com.lanrilor.iiot.apps.access.common.KeyLogUtils;
import com.lanrilor.iiot.apps.access.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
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

@SDK.Model(name = "iiot_access_message_queue", parent = "iiot_cache_model", displayName = "消息队列", type = SDK.Model.ModelType.Data)
public class MessageQueue extends Model {

    private static final Logger logger = LoggerFactory.getLogger(MessageQueue.class);

    // 消息队列是否停止
    private static volatile boolean isStop = false;

    // 存放消息队列，消息是json格式字符串
    private static final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();

    // 存放消费者的Future对象
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    // 总消息数量
    private final AtomicInteger allMessageCount = new AtomicInteger(0);

    /**
     * The DataReport processor is looked up on the first DataReport message and reused; the other
     * processor types are looked up for every message.
     */
    private RecordSet dataReport;

    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        // Counts only messages still waiting, not ones a consumer has already taken.
        return messageQueue.size();
    }

    @SDK.MethodService(name = "getAllMessageCount", description = "获取总消息数量", auth = "getAllMessageCount")
    public int getAllMessageCount(RecordSet rs) {
        // A running total since start or since the last reset in addMessage, not the current
        // backlog.
        return allMessageCount.get();
    }

    @SDK.MethodService(name = "getQueueStopStatus", description = "获取消息状态", auth = "getQueueStopStatus")
    public Boolean getQueueStopStatus(RecordSet rs) {
        return isStop;
    }

    public void addMessage(RecordSet rs, String message) throws InterruptedException {
        // The queue was created without a capacity, so its bound is Integer.MAX_VALUE and put
        // blocks only at that size.
        messageQueue.put(message);
        int current = allMessageCount.incrementAndGet();
        // Once the counter reaches Integer.MAX_VALUE it restarts at 0 instead of continuing; the
        // 2147483647th message sets it back to 0.
        if (current == Integer.MAX_VALUE) {
            allMessageCount.set(0);
        }
    }

    public void cancelConsume(RecordSet rs) {
        // With the flag set, consumer loops stop before their next take, and addConsumer refuses
        // new consumers.
        isStop = true;
        if (messageQueue.size() <= 0) {
            return;
        }
        // 有剩余的消息
        logger.info("共计{}个原始消息未处理完成，存入原始消息自动回补文件。", messageQueue.size());
        // 每满100个消息存储到文件中
        List<String> messages = new ArrayList<>(100);
        // Messages leave in arrival order; for example, 250 leftovers are saved as two files of
        // 100 here and one of 50 below.
        while (messageQueue.size() > 0) {
            messages.add(messageQueue.poll());
            if (messages.size() == 100) {
                saveToRestoreFile(rs, messages);
                messages.clear();
            }
        }
        // 剩余的不足100
        if (messages.size() > 0) {
            saveToRestoreFile(rs, messages);
        }
    }

    private void saveToRestoreFile(RecordSet rs, List<String> messages) {
        // The name carries the batch size and the current time in milliseconds, for example
        // message_100_<millis>.json.
        String fileName = "message_" + messages.size() + "_" + System.currentTimeMillis() + ".json";
        String content = JSONHelper.toJSONString(messages);
        // 保存到redis中
        boolean saveFileSuccess = FileRedisUtil.save(rs, AccessConstant.TEMP_DIR, fileName, content, "message");
        // A failed save only logs the batch content; the messages are not put back on the queue.
        if (!saveFileSuccess) {
            logger.error("接入服务-->存入恢复文件失败：{}", content);
        } else {
            logger.info("接入服务-->存入恢复文件成功：{}", fileName);
        }
    }

    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        if (isStop) {
            throw new UserException("接入服务-->消费服务已停止，无法添加消费者");
        }
        // A negative count returns -1 and changes nothing; zero just returns the current consumer
        // count.
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            try {
                // If a consumer fails to start, the error is ignored and that consumer is not
                // counted.
                CompletableFuture<Object> consumer = rs.callAsync("consume");
                consumers.add(consumer);
            } catch (Exception ignored) {
            }
        }
        // Futures leave this queue only through removeConsumer, so the count includes consumers
        // whose loops have already ended.
        return consumers.size();
    }

    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            // Oldest consumers are removed first; asking for more than exist just polls null and
            // does nothing.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }

    public void consume(RecordSet rs) {
        logger.info("接入服务-->上报消息消费任务启动完成");
        isStop = false;
        // Declared outside the try so the catch below can log the message that failed.
        String message = null;
        while (!isStop) {
            try {
                // 从队列中取出一个任务
                message = messageQueue.take();
                logger.debug("access队列开始消费:{}", message);
                rs.call("processBuffer", message);
            } catch (InterruptedException ex) {
                // 队列取消
                logger.info("接入服务-->上报消息消费任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("接入服务-->上报消息消费【{}】发生异常：{}", message, ex.toString());
            }
        }
        logger.info("接入服务-->上报消息消费任务已结束");
    }

    public void processBuffer(RecordSet rs, String message) {
        long startTime = System.currentTimeMillis();
        // 解析消息体，判断消息类型
        String type = MessageHelper.getMessageType(message);
        // Messages whose type cannot be read are logged and dropped without reaching a processor.
        if (StringUtils.isBlank(type)) {
            logger.info("【接入服务-->协议格式错误】{}", message);
            return;
        }
        RecordSet processor;
        // Each known type maps to one processor model; an unknown type is logged and dropped, and
        // it also skips the timing check.
        switch (type) {
            case "DataReport":
                if (dataReport == null) {
                    dataReport = rs.getMeta().get("iiot_datareport_processor");
                }
                processor = dataReport;
                break;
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
            // A processor exception is logged here and not passed back to consume.
            processor.call("execute", message);
        } catch (Exception ex) {
            logger.error("处理消息发生异常：消息{}，异常：{}", message, ex.toString());
        }
        long endTime = System.currentTimeMillis();
        // 记录处理的时间
        if (endTime - startTime > 120000) {
            logger.warn("access队列阻塞-->接收到的上报数据【{}】，耗时:{}ms", message, endTime - startTime);
            RecordSet logRs = rs.getMeta().get("iiot_log_loki");
            KeyLogUtils.warn(logRs, "access队列阻塞-->接收到的上报数据【" + message + "】，耗时:" + (endTime - startTime) + "ms");
        }
        logger.debug("access队列消费完成:{}", message);
    }

}
