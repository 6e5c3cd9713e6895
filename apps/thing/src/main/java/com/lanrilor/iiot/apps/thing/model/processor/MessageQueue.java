/*
 * Keeps one static in-memory queue of websocket messages, each "sessionId|payload", shared by all
 * instances. addMessage enqueues messages, and each consume task loops taking them and calling
 * processBuffer through rs. addConsumer and removeConsumer start and cancel those tasks, whose
 * futures are kept in consumers. processBuffer splits off the session id, reads the message type
 * and passes the payload to a processor model or the websocket server handler. cancelConsume sets
 * the stop flag and empties the queue, after which addConsumer refuses new consumers.
 */
package com.lanrilor.iiot.apps.thing.model.processor;

import com.lanrilor.iiot.apps.thing.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model
(
    name = "iiot_thing_message_queue",
    parent = "iiot_cache_model",
    displayName = "websocket消息队列",
    type = SDK.Model.ModelType.Data
)
public class MessageQueue extends Model{

    private static final Logger logger = LoggerFactory.getLogger(MessageQueue.class);

    // Shared by all consumer threads. cancelConsume sets it to true, and each consume call resets
    // it to false as it starts.
    private static Boolean isStop = false;

    // Default capacity is Integer.MAX_VALUE, so put in addMessage waits only if that many messages
    // are pending.
    static final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>(); // 存放各个连接收到的消息

    // Futures are held in start order; removeConsumer polls from the head, so the oldest are
    // cancelled first.
    static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<CompletableFuture<Object>>();

    @SDK.MethodService(
            name = "getQueueSize",
            description = "获取消息数量",
            auth = "getQueueSize"
    )
    public int getQueueSize(RecordSet rs) {
        return messageQueue.size();
    }

    public void addMessage(RecordSet rs, String message) throws InterruptedException {
        messageQueue.put(message);
    }

    public void consume(RecordSet rs){
        logger.info("设备服务-->websocket消息消费任务启动完成");
        // Starting any consumer clears a previous stop, so a consume call after cancelConsume runs
        // again.
        isStop = false;
        String message = null;

        while (!isStop) {
            try {
                // take blocks until a message arrives. An interrupt ends the loop; other
                // exceptions from processBuffer are logged with the message, and the loop
                // continues.
                message = messageQueue.take();
                rs.call("processBuffer",message);
            } catch(InterruptedException ex){
                logger.info("设备服务-->websocket消息消费任务已取消");
                break;
            } catch(Exception ex) {
                logger.error("设备服务-->websocket消息消费【{}】发生异常：{}",message,ex.toString());
            }
        }
        logger.info("设备服务-->websocket消息消费任务已结束");
    }

    public void cancelConsume(RecordSet rs){
        isStop = true;
        // Drops pending messages. The flag is checked only between messages, so consumers blocked
        // in take keep waiting for a message or an interrupt.
        messageQueue.clear();
    }

    @SDK.MethodService(
            name = "addConsumer",
            description = "添加消费者",
            auth = "addConsumer"
    )
    public int addConsumer(RecordSet rs,int num) {
        if(isStop){
            throw new UserException("消费服务已停止，无法添加消费者");
        }
        // A negative count returns -1 without change; zero just reports the current count.
        if(num < 0){
            return -1;
        }
        for(int i=0; i < num; i++){
            try{
                // Each consumer is an asynchronous call of consume on this record set. A failure
                // to start is ignored, so the returned size counts only registered futures.
                CompletableFuture<Object> consumer = rs.callAsync("consume");
                consumers.add(consumer);
            }catch(Exception ignored){}
        }
        return consumers.size();
    }

    @SDK.MethodService(
            name = "removeConsumer",
            description = "移除消费者",
            auth = "removeConsumer"
    )
    public int removeConsumer(RecordSet rs,int num) {
        if(num < 0){
            return -1;
        }
        // Polls at most num futures; requests beyond the number registered do nothing.
        for(int i=0; i < num; i++){
            CompletableFuture<Object> consumer = consumers.poll();
            if(consumer != null) {
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }
    public void processBuffer(RecordSet rs,String message) {
        // Only the first "|" splits, so the payload may contain more; "s1|a|b" gives session s1
        // and payload "a|b". A message without "|" is dropped silently.
        int index = message.indexOf("|");
        if (index < 0) return;
        String sessionId = message.substring(0, index);
        String msg = message.substring(index + 1);
        String type = MessageHelper.getMessageType(msg);
        RecordSet processor;
        // A blank type is logged at debug and dropped.
        if (StringUtils.isBlank(type)) {
            logger.debug("【设备服务-->协议格式错误】{}",msg);
            return;
        } else {
            // Matching is case-insensitive; other types (Write, RuleEngineNodeSubscribe, those added
            // with addTypeProcessor) go to the websocket server handler's own dispatch.
            switch (type.toLowerCase()) {
                case "ping":
                    processor = rs.getMeta().get("iiot_websocket_ping_processor");
                    break;
                case "subscribe":
                    logger.debug("【设备服务-->订阅消息】【{}】{}",sessionId,msg);
                    processor = rs.getMeta().get("iiot_subscribe_processor");
                    break;
                case "unsubscribe":
                    logger.debug("【设备服务-->取消订阅】【{}】{}",sessionId,msg);
                    processor = rs.getMeta().get("iiot_unsubscribe_processor");
                    break;
                case "alarmsubscribe":
                    processor = rs.getMeta().get("iiot_alarm_subscribe_processor");
                    break;
                case "alarmunsubscribe":
                    processor = rs.getMeta().get("iiot_alarm_unsubscribe_processor");
                    break;
                default:
                    rs.getMeta().get("websocket_server_handler").call("dealReceiveMessage", msg, sessionId);
                    return;
            }
        }
        // Processor exceptions are logged and swallowed so the consumer loop keeps going. The
        // default branch's call sits outside this try, so its exceptions reach the handler in
        // consume.
        try {
            processor.call("execute", msg, sessionId);
        } catch (Exception ex) {
            logger.error("处理消息发生异常，消息:{}，异常：{}",msg,ex.toString());
        }
    }
}
