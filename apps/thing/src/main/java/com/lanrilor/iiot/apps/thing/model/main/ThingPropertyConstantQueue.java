/*
 * Buffers property-constant change messages in an in-memory queue and forwards them in batches to
 * a Redis channel. Messages enter through addMessage. Consumer tasks started through the
 * iiot_task_scheduler realTimeTask call run consume, which keeps draining the queue until
 * cancelConsume sets the stop flag. The queue, the consumer futures and the stop flag are static,
 * so every instance in the JVM shares them. addConsumer and removeConsumer grow or shrink the set
 * of tracked consumer futures.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_thing_property_constant_queue",
        type = SDK.Model.ModelType.Data,
        displayName = "属性常量修改队列"
)
public class ThingPropertyConstantQueue extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ThingPropertyConstantQueue.class);
    // 消息队列
    final static ConcurrentLinkedQueue<String> message_queue = new ConcurrentLinkedQueue<>();
    /**
     * Holds futures returned by the scheduler; removeConsumer polls them oldest first.
     */
    final static ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();
    // 指示消费者不再消费
    private static Boolean isStop = false;

    @SDK.MethodService(name = "getQueueSize", auth="getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return message_queue.size();
    }

    public void addMessage(RecordSet rs, String message) {
        message_queue.add(message);
    }

    public void initAllConsume(RecordSet rs) {
        // A count of 1 means initAllConsume starts one consumer. A scheduler failure is swallowed,
        // and the failed consumer is simply not tracked.
        int count = 1;
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < count; i++) {
            try {
                // 任务优先级，最高1，最低5
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) task.call("realTimeTask", "iiot_thing_property_constant_queue", "consume", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }});
                consumers.add(consumer);
            } catch (Exception ignored) {
            }
        }
    }

    // 消费消息
    public void consume(RecordSet rs) {
        logger.info("建模服务-->常量修改队列消费任务启动完成");

        // 重置停止标志
        isStop = false;
        int trueSize = 0;
        // Drains a batch and, while more than 500 messages remain, keeps draining without
        // sleeping; otherwise it sleeps one second. For example, 1800 queued messages leave 800
        // after the first batch and 0 after the second, and then the loop sleeps.
        while (!isStop) {
            try {
                do {
                    consumeQueue(rs);
                    trueSize = getQueueSize(rs);
                } while (trueSize > 500);
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                logger.info("建模服务-->常量修改队列消费任务已取消");
                break;
            } catch (Exception e) {
                logger.error("建模服务-->常量修改消费异常：", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    logger.info("建模服务-->常量修改队列消费任务已取消");
                    break;
                }
            }
        }

        logger.info("建模服务-->常量修改消费任务已结束");
    }

    public void consumeQueue(RecordSet rs) {
        List<String> messages = new ArrayList<>();
        // Polls up to 1000 times and skips empty polls, so a batch holds at most 1000 messages.
        for (int j = 0; j < 1000; j++) {
            String message = message_queue.poll();
            if (message != null) {
                messages.add(message);
            }
        }
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }

        RecordSet redis = rs.getMeta().get("redis_utils");

        try {
            redis.call("publishBatch", "iiot:queue:data:property_service", messages);
        } catch (RuntimeException e) {
            // On a publish failure, the batch is re-queued at the tail, behind any newer messages.
            // The error is then rethrown, so consume logs it and waits.
            message_queue.addAll(messages);
            throw e;
        }
    }

    public void cancelConsume(RecordSet rs) {
        // Clearing the queue drops every unsent message. A consumer started later resets the flag
        // when it begins.
        isStop = true;
        message_queue.clear();
    }

    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth="addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        // While stopped, no consumers can be added. A negative num returns -1; otherwise the
        // method returns the number of tracked consumers.
        if (isStop) {
            throw new AppException("建模服务-->常量修改消费服务已停止，无法添加消费者");
        }
        if (num < 0) {
            return -1;
        }
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        for (int i = 0; i < num; i++) {
            try {
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) task.call("realTimeTask", "iiot_thing_property_constant_queue", "consume", new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }});
                consumers.add(consumer);
            } catch (Exception ignored) {
            }
        }
        return consumers.size();
    }

    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth="removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }

        // Cancels up to num futures, and fewer if the tracked set runs out first.
        for (int i = 0; i < num; i++) {
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }

    @SDK.MethodService(description = "获取消费者数量")
    public int getConsumerSize(RecordSet rs) {
        return consumers.size();
    }
}
