/*
 * Buffers raw message strings in a static unbounded queue that every instance shares, and drains
 * it with consumer tasks that the task scheduler record set runs. Each consumer runs consume,
 * which passes every message to processBuffer; processBuffer picks a processor record set from the
 * message type. cancelConsume sets the shared stop flag and writes any queued messages to restore
 * files in batches of 100 through FileRedisUtil. makeupMessage later reads those files back
 * through a Redis sorted set and passes their messages to the time-series store. Because consume
 * resets the stop flag, consumption can resume after a stop.
 */
package com.lanrilor.iiot.apps.access.model.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.lanrilor.iiot.apps.access.common.AccessConstant;
import com.lanrilor.iiot.apps.access.common.FileRedisUtil;
import com.lanrilor.iiot.apps.access.common.JSONHelper;
import com.lanrilor.iiot.apps.access.common.KeyLogUtils;
import com.lanrilor.iiot.apps.access.common.message.MessageHelper;
import com.lanrilor.iiot.apps.access.model.MessageProcessorCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息队列
 *
 */
@SDK.Model(name = "iiot_access_message_queue", parent = "iiot_cache_model", displayName = "消息队列", type = SDK.Model.ModelType.Data)
public class MessageQueue extends Model {
    private static final Logger logger = LoggerFactory.getLogger(MessageQueue.class);
    /**
     * Static and volatile, so a write on one thread is seen by every instance's consume and
     * makeupMessage loops; cancelConsume sets it and consume clears it.
     */
    private static volatile boolean isStop = false;
    // 定义原始消息缓冲消息队列
    private static final LinkedBlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
    // 消费者集合
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();
    // 总消息数
    private final AtomicInteger allMessageCount = new AtomicInteger(0);
    // 数据上报处理器
    private RecordSet dataReport;

    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        // Counts messages not yet taken by any consumer of any instance, since the queue is
        // static.
        return messageQueue.size();
    }

    @SDK.MethodService(description = "获取消费者数量")
    public int getConsumerCount(RecordSet rs) {
        // Only removeConsumer takes futures out of the list, so tasks that have already finished
        // still count here.
        return consumers.size();
    }

    @SDK.MethodService(name = "getAllMessageCount", description = "获取总消息数量", auth = "getAllMessageCount")
    public int getAllMessageCount(RecordSet rs) {
        // Per-instance counter, unlike the static queue, so it counts only messages added through
        // this instance; it restarts at 0 after reaching Integer.MAX_VALUE.
        return allMessageCount.get();
    }

    @SDK.MethodService(name = "getQueueStopStatus", description = "获取消息状态", auth = "getQueueStopStatus")
    public Boolean getQueueStopStatus(RecordSet rs) {
        return isStop;
    }

    /**
     * 添加消息至消息队列
     *
     * @param rs 记录集合
     * @param message 消息
     * @throws java.lang.InterruptedException interrupted exception
     */
    public void addMessage(RecordSet rs, String message) throws InterruptedException {
        // The queue has no capacity given, so put waits only if it already holds Integer.MAX_VALUE
        // entries.
        messageQueue.put(message);

        // 处理自增值超出量
        int current = allMessageCount.incrementAndGet();
        // Resetting at the maximum keeps the next increment from wrapping to a negative count; for
        // example, the message that brings the count to 2147483647 sets it back to 0.
        if (current == Integer.MAX_VALUE) {
            allMessageCount.set(0);
        }
    }

    /**
     * 停止消息消费
     */
    public void cancelConsume(RecordSet rs) {
        // Set before draining so that consume and makeupMessage loops stop at their next check
        // instead of competing for the remaining messages.
        isStop = true;
        if (messageQueue.size() <= 0) {
            return;
        }
        String infoMsg = String.format("设备服务-->共计%s个原始消息未处理完成，存入原始消息自动回补文件。", messageQueue.size());
        logger.info(infoMsg);
        KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), infoMsg);

        // 批次存入文件和redis，减少文件写入次数
        List<String> messages = new ArrayList<>(100);
        // poll never waits, so this loop cannot block if the queue empties between the size check
        // and the removal.
        while (messageQueue.size() > 0) {
            // 防止阻塞
            messages.add(messageQueue.poll());

            // 批量存入文件
            if (messages.size() == 100) {
                // Each full batch becomes one file; for example, 250 queued messages give files of
                // 100 and 100 here, and a final file of 50 below.
                saveToRestoreFile(rs, messages);
                messages.clear();
            }
        }

        // 非100倍数的原始消息存入文件
        if (messages.size() > 0) {
            saveToRestoreFile(rs, messages);
            messages.clear();
            messages = null;
        }
    }

    /**
     * 存入原始消息恢复文件
     * 【文件名规则】message_消息数_时间戳.json
     *
     * @param rs         记录集合
     * @param messages 文件内容
     */
    public void saveToRestoreFile(RecordSet rs, List<String> messages) {
        // 文件名规则
        String fileName = "message_" + messages.size() + "_" + System.currentTimeMillis() + ".json";
        // 文件内容
        String content = JSONHelper.toJSONString(messages);

        // The file name carries the batch size and the current milliseconds; for example, a full
        // batch gives message_100_<millis>.json.
        boolean saveFileSuccess = FileRedisUtil.save(rs, AccessConstant.TEMP_DIR, fileName, content, "message");
        if (!saveFileSuccess) {
            // On failure the whole JSON batch goes to the error log, which is then the only
            // remaining record of those messages.
            logger.error("接入服务-->存入恢复文件失败：{}", content);
        } else {
            logger.info("接入服务-->存入恢复文件成功：{}", fileName);
        }
    }

    /**
     * 添加消费者
     */
    @SDK.MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        // Once stopped, no new consumers are accepted; only a running consume call clears the flag
        // again.
        if (isStop) {
            throw new AppException("接入服务-->消费服务已停止，无法添加消费者");
        }

        // A negative count returns -1; zero schedules nothing and returns the current size.
        if (num < 0) {
            return -1;
        }

        RecordSet taskRs = rs.getMeta().get("iiot_task_scheduler");

        for (int i = 0; i < num; i++) {
            try {
                // Asks the scheduler to run consume on this model as a real-time task with jobRank
                // 1, and keeps the returned future so removeConsumer can cancel it.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) taskRs.call("realTimeTask",
                        "iiot_access_message_queue", "consume", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }});
                // If scheduling or the cast throws, nothing is added, so the returned size can be
                // less than the old size plus num.
                consumers.add(consumer);
            } catch (Exception ignored) {
            }
        }

        int currentSize = consumers.size();
        logger.info("接入服务-->添加{}个上报消息消费者，当前总消费者{}个", num, currentSize);

        return currentSize;
    }

    /**
     * 移除消费者
     *
     * @param rs  记录集合
     * @param num 消费者数量
     * @return 当前消费者数量
     */
    @SDK.MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        if (num < 0) {
            return -1;
        }

        for (int i = 0; i < num; i++) {
            // poll returns null once the list is empty; for example, with 3 consumers and num 5,
            // three are cancelled and 0 is returned.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }

        int currentSize = consumers.size();
        logger.info("接入服务-->移除{}个上报消息消费者，当前总消费者{}个", num, currentSize);

        return currentSize;
    }

    /**
     * 消费消息
     *
     * @param rs 消费服务记录集合
     */
    public void consume(RecordSet rs) {
        logger.info("接入服务-->上报消息消费任务启动完成");

        // A newly started consumer clears a stop set by cancelConsume, which also lets
        // makeupMessage loops run again.
        isStop = false;
        String message = null;
        while (!isStop) {
            try {
                // Blocks until a message arrives, so the stop flag is only checked between
                // messages.
                message = messageQueue.take();
                // 处理原始消息
                logger.debug("access队列开始消费:{}", message);
                rs.call("processBuffer", message);
            } catch (InterruptedException ex) {
                logger.info("接入服务-->上报消息消费任务已取消");
                // Interruption ends only this consumer; any other exception is logged and the loop
                // moves on to the next message.
                break;
            } catch (Exception ex) {
                logger.error("接入服务-->上报消息消费【{}】发生异常：{}", message, ex.toString());
            }
        }
        logger.info("接入服务-->上报消息消费任务已结束");
    }

    public void processBuffer(RecordSet rs, String message) {

        String type = MessageHelper.getMessageType(message);
        // A null or blank type drops the message after logging it.
        if (StringUtils.isBlank(type)) {
            logger.info("【接入服务-->协议格式错误】{}", message);
            return;
        }

        if ("DataReport".equals(type)) {
            // The DataReport processor is looked up once and cached in the instance. Unlike the
            // other types, it runs synchronously through call.
            if (dataReport == null) {
                dataReport = rs.getMeta().get("iiot_datareport_processor");
            }

            RecordSet processor = dataReport;
            try {
                processor.call("execute", message);
            } catch (Exception ex) {
                logger.error("处理消息发生异常：消息{}，异常：", message, ex);
            }
            logger.debug("access队列消费完成:{}", message);
            return;
        }

        RecordSet processor;
        // These fixed types map to named processor record sets; any other type is looked up in
        // MessageProcessorCache under the "Json" format.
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
            case "DriveUpgradeAck":
                processor = rs.getMeta().get("iiot_edgedriveack_processor");
                break;
            default:
                // the types that the other apps' starts register in iiot_message_processor_cache
                String processorName = MessageProcessorCache.getProcessor("Json", type);
                if (processorName == null) {
                    // An unregistered type is dropped with an error log.
                    logger.error("不支持的类型");
                    return;
                }
                processor = rs.getMeta().get(processorName);
        }

        try {
            // callAsync returns without waiting, so this catch sees only errors raised while
            // starting the call.
            processor.callAsync("execute", message);
        } catch (Exception ex) {
            logger.error("处理消息发生异常：消息{}，异常：", message, ex);
        }

        logger.debug("access队列消费完成:{}", message);
    }

    public void makeupMessage(RecordSet rs) {
        logger.info("接入服务-->原始消息自动回补任务已启动");

        RecordSet redis = rs.getMeta().get("redis_utils");
        // With a blank service name the key becomes iiot:file:message:server; otherwise the
        // service name takes the place of "server".
        String key = StringUtils.isBlank(AccessConstant.CURRENT_SERVICE_NAME) ? String.format("iiot:file:message:%s", "server") : String.format("iiot:file:message:%s", AccessConstant.CURRENT_SERVICE_NAME);
        String fileFlag = null;
        String measurement = null;
        String fileName = null;
        String fileKey = null;
        String messagesStr = null;
        while (!isStop) {
            try {
                // A 1 ms pause between files.
                Thread.sleep(1);
                // 1、从redis获取回补文件标识
                fileFlag = (String) redis.call("zfirst", key);
                // 无回补文件标识时结束任务
                if (StringUtils.isBlank(fileFlag)) {
                    break;
                }

                // 2、分割文件标识，格式：measurement|fileName|fileKey
                String[] fileFlagArray = StringUtils.split(fileFlag, "|");
                // A flag that does not split into exactly three parts is removed directly from the
                // sorted set, so it is not read again.
                if (fileFlagArray.length != 3) {
                    logger.error("接入服务-->原始消息回补文件标识【{}】长度异常，删除标识缓存", fileFlag);
                    rs.getMeta().get("redis_utils").call("zrem", key, new String[]{fileFlag});
                    continue;
                }

                measurement = fileFlagArray[0];
                fileName = fileFlagArray[1];
                fileKey = fileFlagArray[2];

                // 3、从文件或redis中获取文件内容(文件内容均为json队列消息)
                messagesStr = FileRedisUtil.read(rs, AccessConstant.TEMP_DIR, fileName, fileKey);
                // Empty content removes the file and its flag, then moves on to the next flag.
                if (StringUtils.isBlank(messagesStr)) {
                    logger.warn("接入服务-->原始消息回补内容为空，删除标识缓存【{}】", fileFlag);
                    FileRedisUtil.remove(rs, AccessConstant.TEMP_DIR, fileName, fileKey, measurement);
                    continue;
                }

                // 4、将json字符串解析为列表对象
                List<String> messages = JSON.parseObject(messagesStr, List.class);

                // 5、将获取对象转工转储服务
                boolean isSaveSuccess = (boolean) rs.getMeta().get("time_series_store").call("makeupMessage", messages);

                // 6、根据存入结构进行后处理
                if (isSaveSuccess) {
                    // Whether the store succeeds or fails, the file and flag are removed below, so
                    // a failed batch is not retried.
                    logger.info("接入服务-->原始消息回补文件【{}】转工况回补文件成功", fileFlag);
                } else {
                    logger.error("接入服务-->原始消息回补文件【{}】转工况回补文件失败", fileFlag);
                }
                // 7、删除文件标识和文件
                FileRedisUtil.remove(rs, AccessConstant.TEMP_DIR, fileName, fileKey, measurement);
            } catch (JSONException ex) {
                // A parse failure removes the file and flag, since the same content would fail
                // again.
                logger.error("接入服务-->原始消息【{}】自动回补任务发生异常：【{}】{}", messagesStr, fileFlag, ex.toString());
                KeyLogUtils.errorReduction(rs.getMeta().get("iiot_log_loki"), "接入服务-->原始消息自动回补任务发生异常：【" + fileFlag + "】" + ex);
                FileRedisUtil.remove(rs, AccessConstant.TEMP_DIR, fileName, fileKey, measurement);
            } catch (Exception ex) {
                // Other failures leave the flag in place, so the next iteration reads the same
                // file again.
                logger.error("接入服务-->原始消息【{}】自动回补任务发生异常：【{}】{}", messagesStr, fileFlag, ex.toString());
                KeyLogUtils.errorReduction(rs.getMeta().get("iiot_log_loki"), "接入服务-->原始消息自动回补任务发生异常：【" + fileFlag + "】" + ex);
            }
        }
    }
}
