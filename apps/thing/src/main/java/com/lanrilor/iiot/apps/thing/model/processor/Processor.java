package com.lanrilor.iiot.apps.thing.model.processor;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_processor", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "上报数据处理")
public class Processor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Processor.class);
    private static String beforeModelName;
    private static String beforeServiceName;
    /**
     * Static, so after-process hooks and the before-process target are shared by every instance in
     * the JVM and live until restart.
     */
    private static final ArrayList<Map<String, String>> afterProcesses = new ArrayList<>();
    private static volatile boolean isStop = false;
    final static LinkedBlockingQueue<Object> messageQueue = new LinkedBlockingQueue<>();
    final static ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<>();

    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return messageQueue.size();
    }

    public boolean addMessageQueue(RecordSet rs, Object obj) throws InterruptedException {
        if (Objects.isNull(obj)) return false;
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
        // Starting any consumer clears the stop flag again, so cancelConsume only holds until the
        // next consume call.
        isStop = false;
        // Runs until isStop is set or the thread is interrupted; take() blocks, so a stop flag
        // alone wakes nothing while the queue is empty.
        while (true) {
            if (isStop) break;
            try {
                Object o = messageQueue.take();
                // Each queued message is sent to every registered after-process in order; a
                // failing hook is logged and the rest still run.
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
     * 取消消费任务
     *
     * @param rs
     */
    public void cancelConsume(RecordSet rs) {
        // Setting the flag and clearing the queue leaves consumers blocked in take() until a new
        // message arrives or they are cancelled.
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
        if (isStop) throw new UserException("设备服务-->消费服务已停止，无法添加消费者");
        if (num < 0) {
            return -1;
        }
        for (int i = 0; i < num; i++) {
            try {
                // Each consumer is an asynchronous call of consume; a failed launch is skipped, so
                // the returned size can be smaller than requested.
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
            CompletableFuture<Object> consumer = consumers.poll();
            // cancel(true) asks for interruption, which consume treats as a shutdown and leaves
            // its loop.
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
                String processResult = (String) rs.getMeta().get(beforeModelName).call(beforeServiceName, msg);
                // A null result keeps the original message; if the before-process throws, the
                // unchanged message is processed anyway.
                if (processResult != null) msg = processResult;
            } catch (Exception e) {
                logger.error("设备服务-->前置处理异常，{}的{}方法，数据：{}", beforeModelName, beforeServiceName, msg);
            }
        }
        // 主体处理逻辑
        rs.call("process", msg);
        // nanoTime divided by 1000 gives microseconds, e.g. 2,500,000 ns is logged as 2500.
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
        // Blank arguments leave the earlier settings untouched, so the hook cannot be cleared this
        // way.
        if (StringUtils.isNotBlank(modelName) && StringUtils.isNotBlank(serviceName)) {
            beforeModelName = modelName;
            beforeServiceName = serviceName;
        }
    }


    /**
     * Returns null by default; subclasses supply the real processing that execute reaches through
     * rs.call("process").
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
            // Duplicates are detected by the exact model and service pair; one model can still
            // register several different services.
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
