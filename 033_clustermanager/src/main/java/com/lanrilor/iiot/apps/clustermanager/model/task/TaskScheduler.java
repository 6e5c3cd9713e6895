/*
 * Runs a service of another model again and again on a scheduled thread pool. cycle checks the
 * model name, service name and period, then schedules a task that finds the model through the
 * RecordSet's meta and calls the service with no arguments. The first run comes initialDelay
 * seconds after scheduling and later runs come every period seconds. stop shuts the pool down.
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

/**
 * 功能描述： 任务调度模型
 */
@Model(
        name = "iiot_cluster_task_scheduler",
        type = Model.ModelType.Data,
        displayName = "任务调度模型"
)
public class TaskScheduler extends BaseModel<TaskScheduler> {
    static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);

    /**
     * With one core thread, all tasks scheduled on one instance run one at a time.
     */
    private static int corePoolSize = 1;

    private ScheduledExecutorService scheduler;

    /**
     * Each instance builds its own pool here, so stop affects only tasks scheduled through this
     * instance.
     */
    public TaskScheduler() {
        this.initScheduledThreadPool();
    }

    private void initScheduledThreadPool() {
        scheduler = Executors.newScheduledThreadPool(corePoolSize);
    }

    @MethodService(
            description = "执行周期性任务",
            name = "cycle"
    )
    public void cycle(RecordSet rs, String model_name, String service_name, int initialDelay, int period) {
        executeTask(rs, model_name, service_name, initialDelay, period);
    }

    private void executeTask(RecordSet rs, String model_name, String service_name, int initialDelay, int period) {
        if (StringUtils.isBlank(model_name)) {
            throw new IllegalArgumentException("执行模型名称不能为空");
        }

        if (StringUtils.isBlank(service_name)) {
            throw new IllegalArgumentException("执行服务名称不能为空");
        }

        // A period of 0 passes this check, but scheduleAtFixedRate then throws
        // IllegalArgumentException itself.
        if(period < 0) {
            throw new IllegalArgumentException("时间不能小于0");
        }
        Runnable runnable = () -> {
            // An exception that escaped a fixed-rate task would cancel all its later runs, so each
            // failure is only logged.
            try {
                rs.getMeta().get(model_name).call(service_name, new Object[0]);
            } catch (Exception e) {
                logger.error("集群管理器 周期任务执行异常，{},{},{},{}", model_name, service_name, initialDelay, period, e);
            }
        };
        // If a run takes longer than period, the next run starts late instead of running alongside
        // it.
        scheduler.scheduleAtFixedRate(runnable, (long)initialDelay, (long)period, TimeUnit.SECONDS);
    }

    /**
     * With the executor's default policy, shutdown cancels the periodic tasks and later cycle
     * calls are rejected.
     */
    public void stop() {
        if (this.scheduler != null) {
            this.scheduler.shutdown();
        }

    }
}
