package com.lanrilor.iiot.apps.dataserviceopcua.model.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Data2;
import com.lanrilor.iiot.apps.dataserviceopcua.common.message.Message2;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 与上报消息处理器解耦，mq在内存中维护一个队列，处理器接收数据直接插入到队列中，由消费者任务去消费队列里面的消息
 */
@Model(name = "iiot_dataservice_opcua_message_queue", parent = "iiot_cache_model", displayName = "消息队列", type = Model.ModelType.Data)
public class MessageQueue extends BaseModel {
    private final static Logger logger = LoggerFactory.getLogger(MessageQueue.class);

    //消费停止标记
    private static volatile boolean isStop = false;
    //消息队列
    private static final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
    //消费者任务
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();
    //累计消息数
    private final AtomicInteger allMessageCount = new AtomicInteger(0);
    //处理器
    private RecordSet dataReport;
    private RecordSet alarmDataReport;

    private static ObjectMapper objectMapper = null;

    //构造函数
    public MessageQueue() {
        objectMapper = new ObjectMapper();
        // 配置ObjectMapper在遇到未知属性时不抛出异常
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return messageQueue.size();
    }

    @MethodService(name = "getAllMessageCount", description = "获取总消息数量", auth = "getAllMessageCount")
    public int getAllMessageCount(RecordSet rs) {
        return allMessageCount.get();
    }

    @MethodService(name = "getQueueStopStatus", description = "获取消息状态", auth = "getQueueStopStatus")
    public Boolean getQueueStopStatus(RecordSet rs) {
        return isStop;
    }

    public void addMessage(RecordSet rs, String message) throws InterruptedException {
        // Blocks only if the queue is bounded; this one is created without a capacity, so put does
        // not wait for space.
        messageQueue.put(message);
        int current = allMessageCount.incrementAndGet();
        // Resets the running total to 0 when it reaches Integer.MAX_VALUE, so the count wraps
        // instead of going negative.
        if (current == Integer.MAX_VALUE) {
            allMessageCount.set(0);
        }
    }

    /**
     * 转发接收端的回调：data 为 转发配置ID -> 消息，每条消息放入消息队列
     */
    public void addMessageToQueue(RecordSet rs, Map<String, Object> data) throws InterruptedException {
        if (data == null) {
            return;
        }
        for (Object message : data.values()) {
            if (message != null) {
                addMessage(rs, message.toString());
            }
        }
    }

    /**
     * 启动消费任务
     *
     * @param num 消费者数量
     * @return 当前消费者数量，num为负时返回-1
     */
    @MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        //消费已停止
        if (isStop) {
            throw new AppException("opcua转发服务-->消费服务已停止，无法添加消费者");
        }

        if (num < 0) {
            return -1;
        }

        RecordSet task = rs.getMeta().get("iiot_task_scheduler");

        // 每个消费者为一个独立的实时任务
        for (int i = 0; i < num; i++) {
            try {
                // 创建 CompletableFuture
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) task.call("realTimeTask", "iiot_dataservice_opcua_message_queue", "consume", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }});
                consumers.add(consumer);
            } catch (Exception ignored) {
            }
        }

        return consumers.size();
    }

    @MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }

        for (int i = 0; i < num; i++) {
            // Removes the oldest consumers first; asking for more than exist just empties the
            // queue.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }

        return consumers.size();
    }

    public void consume(RecordSet rs) {
        logger.info("OPCUA转发服务-->上报消息消费任务启动完成");
        isStop = false;
        String message = null;
        // 循环消费，无消息时阻塞等待
        while (!isStop) {
            try {
                // Blocks until a message arrives; cancelling the future interrupts this wait and
                // ends the loop.
                message = messageQueue.take();
                logger.debug("opcua转发队列开始消费:{}", message);
                rs.call("processBuffer", message);
            } catch (InterruptedException in) {
                logger.info("opcua转发服务-->上报消息消费任务已取消");
                break;
            } catch (Exception ex) {
                logger.error("opcua转发服务-->上报消息消费【{}】发生异常：{}", message, ex.toString());
            }
        }
        logger.info("opcua转发服务-->上报消息消费任务已结束");
    }

    public void processBuffer(RecordSet rs, String message) {
        Message2 msg = null;
        try {
            msg = objectMapper.readValue(message, Message2.class);
        } catch (JsonProcessingException e) {
            logger.warn("OPCUA转发服务-->接收到的上报数据【{}】json解析异常，处理结束", message, e);
            return;
        }

        String type = msg.type;
        if (StringUtils.isBlank(type)) {
            logger.info("【opcua转发服务-->协议格式错误】{}", message);
            return;
        }

        Data2 data = msg.data;
        //非数据上报
        if (!"DataReport".equals(type) && !"Subscribe".equals(type)) {
            return;
        }

        // Processor handles are looked up once and then reused for later messages on this
        // instance.
        if (dataReport == null) {
            dataReport = rs.getMeta().get("iiot_opcua_datareport_processor");
            alarmDataReport = rs.getMeta().get("iiot_opcua_alarm_datareport_processor");
        }

        // Alarm payloads go to the alarm processor and everything else to the data report
        // processor.
        RecordSet processor = "ReportAlarm".equals(data.dataType) ? alarmDataReport : dataReport;
        try {
            processor.call("process", message);
        } catch (Exception ex) {
            logger.error("处理消息发生异常：消息{}，异常：{}", message, ex.toString());
            ex.printStackTrace();
        }

        logger.debug("opcua队列消费完成:{}", message);

    }
}
