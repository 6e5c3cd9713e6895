/*
 * Runs framework services on a timer. cycle checks its arguments and schedules a task that looks
 * up the named model in the RecordSet's metadata and calls the named service at a fixed rate
 * measured in seconds. Every scheduled task runs on one shared single-thread
 * ScheduledExecutorService created in the constructor. stop shuts that pool down, and start
 * replaces it with a fresh one.
 */
package com.lanrilor.iiot.apps.clustermanager.model.task;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_cluster_task_scheduler", type = Model.ModelType.Data, displayName = "任务调度模型"
)
public class TaskScheduler extends BaseModel<TaskScheduler> {
    static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);
    /**
     * With one thread, scheduled tasks run one after another, so a slow service delays the others.
     */
    private static int corePoolSize = 1;
    private ScheduledExecutorService scheduler;

    public TaskScheduler() {
        initScheduledThreadPool();
    }

    private void initScheduledThreadPool() {
        scheduler = Executors.newScheduledThreadPool(corePoolSize);
    }

    @MethodService(
            name = "cycle", description = "执行周期性任务"
    )
    public void cycle(RecordSet rs, String model_name, String service_name, int initialDelay, int period) {
        executeTask(rs, model_name, service_name, initialDelay, period);
    }

    /**
     * 定时任务：在一定的延迟后执行，可以设置周期性重复执行
     */
    private void executeTask(RecordSet rs, String model_name, String service_name, int initialDelay, int period) {
        if (StringUtils.isBlank(model_name)) {
            throw new IllegalArgumentException("执行模型名称不能为空");
        }
        if (StringUtils.isBlank(service_name)) {
            throw new IllegalArgumentException("执行服务名称不能为空");
        }
        // A period of 0 passes this check, but scheduleAtFixedRate then rejects it with
        // IllegalArgumentException. initialDelay is not checked, and a negative delay makes the
        // first run start at once.
        if (period < 0) {
            throw new IllegalArgumentException("时间不能小于0");
        }
        // 将要执行的任务包装在Runnable中
        Runnable runnable = () -> {
            // Catching here keeps a failing run from cancelling the schedule, because an exception
            // escaping a fixed-rate task suppresses all later runs. Every run reuses the same
            // RecordSet captured from cycle.
            try {
                rs.getMeta().get(model_name).call(service_name);
            } catch (Exception e) {
                logger.error("集群管理器 周期任务执行异常，{},{},{},{}", model_name, service_name, initialDelay, period, e);
            }
        };
        // 定期执行任务
        scheduler.scheduleAtFixedRate(runnable, initialDelay, period, TimeUnit.SECONDS);
    }

    /**
     * After shutdown it waits up to 5 seconds for running tasks, then interrupts them. If the
     * calling thread is interrupted while waiting, it forces shutdown and restores the interrupt
     * flag.
     */
    public void stop() {
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            logger.warn("iiot_cluster_task_scheduler 停止定时任务");
        }
    }

    /**
     * Creating a new pool does not bring back tasks scheduled before stop; cycle must be called
     * again for each one.
     */
    public void start() {
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(corePoolSize);
            logger.warn("iiot_cluster_task_scheduler 重新启动定时任务");
        }
    }
}
