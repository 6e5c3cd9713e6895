/*
 * Holds incoming messages in an unbounded blocking queue shared by all instances. Background
 * consumers hand each message to the process method of iiot_alarm_datareport_processor. addMessage
 * enqueues, and consumers started by addConsumer block on take until a message arrives.
 * cancelConsume sets the shared stop flag and clears pending messages, and removeConsumer cancels
 * consumer futures oldest first.
 */
package com.lanrilor.iiot.apps.alarm.model.alarm;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_alarm_receive_queue", parent = "iiot_cache_model", displayName = "消息队列", type = SDK.Model.ModelType.Data)
public class AlarmReceiveQueue extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmReceiveQueue.class);

    /**
     * Checked before each take, so a loop blocked in take sees the flag only after its next
     * message or an interruption.
     */
    private static Boolean isStop = false;
    /**
     * Has no capacity bound, so put never waits for space, while take blocks consumers when the
     * queue is empty.
     */
    static final LinkedBlockingQueue<Map<String, Object>> messageQueue = new LinkedBlockingQueue<>();
    static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return AlarmReceiveQueue.messageQueue.size();
    }

    public void addMessage(RecordSet rs, Map<String, Object> msg) throws InterruptedException {
        messageQueue.put(msg);
    }


    /**
     * Processes one message at a time. A failure is logged together with the message and the loop
     * continues, while an interruption during take ends the loop.
     */
    public void consume(RecordSet rs) {
        logger.info("报警服务-->接收消息消费任务启动完成");
        isStop = false;
        while(!isStop) {
            Map<String, Object> message = null;
            try{
                message = messageQueue.take();
                rs.getMeta().get("iiot_alarm_datareport_processor").call("process", message);
            }catch (InterruptedException ex) {
                logger.info("报警服务-->接收消息消费任务已取消");
                break;
            }catch (Exception ex) {
                logger.error("报警服务:消费接收队列处理异常, message:{}", message, ex);
            }
        }
        logger.info("报警服务-->接收消息消费任务已结束");
    }

    public void cancelConsume(RecordSet rs) {
        isStop = true;
        messageQueue.clear();
    }

    /**
     * Refuses new consumers while the stop flag is set, and returns the tracked count or -1 for a
     * negative num. callAsync failures are ignored.
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        if(isStop) {
            throw new AppException("报警服务-->消费服务已停止，无法添加消费者");
        }
        if (num < 0) return -1;
        for(int i = 0; i < num; i++) {
            try {
                CompletableFuture<Object> consumer = rs.callAsync("consume");
                consumers.add(consumer);
            } catch (Exception e) {

            }
        }
        return consumers.size();
    }

    /**
     * Cancels up to num consumers oldest first, requesting interruption.
     */
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) return -1;
        for(int i = 0; i < num; i++) {
            CompletableFuture<Object> consumer = consumers.poll();
            if(consumer != null) consumer.cancel(true);
        }
        return consumers.size();
    }
}
