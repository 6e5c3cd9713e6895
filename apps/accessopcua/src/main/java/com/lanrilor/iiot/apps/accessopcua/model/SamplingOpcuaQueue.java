/*
 * Holds a process-wide queue of sampling job ids and the workers that drain it. addSamplingJob
 * enqueues ids, and each consumer started by addConsumer runs the consume loop, which hands every
 * id to execute_sampling. execute_sampling resolves the job and asks that entity's OPC UA client
 * record to pull the value. All state is static, so every instance of the model shares the queue,
 * the consumer futures and the stop flag. cancelConsume stops the loops through the flag plus wake
 * tokens, while removeConsumer cancels individual futures.
 */
package com.lanrilor.iiot.apps.accessopcua.model;

import com.lanrilor.iiot.apps.accessopcua.common.SamplingData;
import com.lanrilor.iiot.apps.accessopcua.common.samplingOpcuaJob;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：定时采集消息队列
 */
@Model(name = "iiot_sampling_opcua_queue",
        parent = "iiot_cache_model",
        displayName = "OPCUA poll模式任务队列",
        type = Model.ModelType.Data)
public class SamplingOpcuaQueue extends BaseModel<SamplingOpcuaQueue> {
    private static final Logger logger = LoggerFactory.getLogger(SamplingOpcuaQueue.class);
    /**
     * Volatile so that consumer threads blocked in or looping around take see cancelConsume's
     * write. Once it is set, addConsumer refuses new consumers until some consume call resets it.
     */
    private static volatile boolean isStop = false;
    private static final LinkedBlockingQueue<String> samplingJobQueue = new LinkedBlockingQueue<String>();
    private static final ConcurrentLinkedQueue<CompletableFuture<Object>> consumers = new ConcurrentLinkedQueue<CompletableFuture<Object>>();
    // Wake-up marker put on the queue by cancelConsume; compared by identity only.
    private static final String WAKE_TOKEN = new String("wake");
    /**
     * Looked up lazily on the first execute_sampling and then reused by every later job on every
     * consumer thread.
     */
    private static RecordSet opcuaClientRs;

    public SamplingOpcuaQueue() {
        super();
    }

    @MethodService(name = "getQueueSize", description = "获取消息数量", auth = "getQueueSize")
    public int getQueueSize(RecordSet rs) {
        return samplingJobQueue.size();
    }

    /**
     * 添加采集任务
     *
     * @param rs           rs
     * @param tagValueId tag id
     */
    public void addSamplingJob(RecordSet rs, String tagValueId) throws InterruptedException {
        // 生产者生产消息
        samplingJobQueue.put(tagValueId);
    }

    public void consume(RecordSet rs) {
        logger.info("opcua接入服务-->数据采样消费任务启动完成");
        // Starting any consumer clears a previous stop, so a consume launched after cancelConsume
        // runs normally again.
        isStop = false;
        String message = null;
        while (!isStop) {
            try {
                // 消费者消费消息
                message = samplingJobQueue.take();
                // Identity comparison: a real job id whose text is "wake" is still sampled,
                // because only the WAKE_TOKEN object itself is skipped.
                if (message == WAKE_TOKEN) {
                    continue;
                }
                // 处理消息
                execute_sampling(rs, message);
            } catch (InterruptedException ex) {
                // An interrupt while blocked in take ends this consumer's loop outright, unlike
                // other exceptions.
                logger.info("opcua接入服务-->数据采样消费任务已取消");
                break;
            } catch (Exception ex) {
                // A failing job is only logged, and the loop continues with the next id.
                logger.error("opcua接入服务-->数据采样消费【{}】发生异常：{}", message, ex);
            }
        }
        logger.info("opcua接入服务-->数据采样消费任务已结束");
    }

    public void cancelConsume(RecordSet rs) {
        // 设置停止标志
        isStop = true;
        // 清空消息队列
        samplingJobQueue.clear();
        // 唤醒阻塞的消费者以检查停止标志
        for (int i = 0; i < consumers.size(); i++) {
            // Offers one token per tracked future, so each consumer blocked in take gets one
            // object, returns, rechecks isStop and exits.
            samplingJobQueue.offer(WAKE_TOKEN);
        }
    }

    /**
     * 添加消费者
     */
    @MethodService(name = "addConsumer", description = "添加消费者", auth = "addConsumer")
    public int addConsumer(RecordSet rs, int num) {
        // 如果停止标志为true，则抛出异常
        if (isStop) {
            throw new AppException("消费服务已停止，无法添加消费者");
        }

        // 如果数量小于0，则返回-1
        if (num < 0) {
            // A num of 0 adds nothing and just reports the current consumer count.
            return -1;
        }

        RecordSet task = rs.getMeta().get("iiot_task_scheduler");

        // 通过实时任务异步添加指定数量的消费者
        for (int i = 0; i < num; i++) {
            try {
                // Each consumer is a realTimeTask on the scheduler that invokes this model's
                // consume at jobRank 1. A call that throws is skipped, so adding 3 to 2 consumers
                // may return fewer than 5.
                CompletableFuture<Object> consumer = (CompletableFuture<Object>) task.call("realTimeTask",
                        SamplingOpcuaQueue.class.getAnnotation(Model.class).name(),
                        "consume", new HashMap<String, Object>() {{
                            put("jobRank", 1);
                        }});
                consumers.add(consumer);
            } catch (Exception ignored) {
            }
        }
        return consumers.size();
    }

    /**
     * 移除消费者
     */
    @MethodService(name = "removeConsumer", description = "移除消费者", auth = "removeConsumer")
    public int removeConsumer(RecordSet rs, int num) {
        // 如果数量小于0，则返回-1
        if (num < 0) {
            return -1;
        }
        // 取消指定数量的消费者
        for (int i = 0; i < num; i++) {
            // Consumers are removed oldest-first. If num exceeds the count, the extra polls return
            // null and are ignored.
            CompletableFuture<Object> consumer = consumers.poll();
            if (consumer != null) {
                consumer.cancel(true);
            }
        }
        return consumers.size();
    }

    /**
     * 执行采样任务
     *
     * @param rs    rs
     * @param jobId 任务id
     */
    public void execute_sampling(RecordSet rs, String jobId) {
        SamplingData samplingData = samplingOpcuaJob.getSamplingData(jobId);
        // An id with no registered sampling data, including one whose job was removed after
        // queuing, is dropped with a warning.
        if (Objects.isNull(samplingData)) {
            logger.warn("未找到nodeId为【{}】的采集任务", jobId);
            return;
        }
        String entityId = samplingData.getEntityId();
        String propertyId = samplingData.getPropertyId();
        String address = samplingData.getAddress();

        if (Objects.isNull(opcuaClientRs)) {
            opcuaClientRs = rs.getMeta().get("iiot_access_opcua_client");
        }
        // Fetches at most one client record (limit 1, offset 0, no ordering) bound to the entity.
        RecordSet entityClientRs = opcuaClientRs.find(Filter.equal("entity_id", entityId), 1, 0, "");
        if (Objects.isNull(entityClientRs) || !entityClientRs.any()) {
            logger.warn("opcua接入服务-->数据采样任务【{}】对应的实体OPCUA客户端【{}】不存在", jobId, entityId);
            return;
        }
        entityClientRs.call("pullValue", entityId, propertyId, address);
    }

}
