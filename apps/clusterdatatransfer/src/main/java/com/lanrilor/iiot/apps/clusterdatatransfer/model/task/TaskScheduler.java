/*
 * Schedules calls to another model's service on a scheduled executor with a single thread: cycle
 * repeats at a fixed rate in seconds, and once runs a single time after a delay. Both check names
 * and timing, then wrap the call in a Runnable that resolves the target model through rs.getMeta()
 * on each run and logs any exception instead of rethrowing it. Each instance builds its own
 * executor in the constructor; after stop, the executor rejects new scheduling.
 */
package com.lanrilor.iiot.apps.clusterdatatransfer.model.task;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_data_transfer_task_scheduler", type = Model.ModelType.Data, displayName = "定时器模型")
public class TaskScheduler extends BaseModel<TaskScheduler>{

    final static Logger logger = LoggerFactory.getLogger(TaskScheduler.class);
    /**
     * With one thread per instance, a slow task delays every other task; runs of the same
     * fixed-rate task never overlap.
     */
    private static int corePoolSize=1;
    private ScheduledExecutorService scheduler;
    public TaskScheduler() {
        initScheduledThreadPool();
    }

    // 初始化线程池
    private void initScheduledThreadPool() {
        //初始化定时线程池，核心线程数为 corePoolSize
        scheduler=Executors.newScheduledThreadPool(corePoolSize);

    }

    /**
     * 周期定时器
     * */
    @MethodService(name = "cycle", description = "执行周期性任务")
    public void cycle(RecordSet rs, String model_name, String service_name, Object args, int initialDelay, int period) {
        // The ScheduledFuture from executeTask is not returned here, so callers of cycle hold no
        // handle to cancel the periodic task; only stop ends it.
        executeTask(rs, model_name, service_name, args, initialDelay, period);
    }

    /**
     * 只执行一次定时器(延迟 initialDelay 秒后执行)
     * */
    @MethodService(name = "once", description = "执行只执行一次的定时任务")
    public ScheduledFuture once(RecordSet rs, String model_name, String service_name, Object args, int initialDelay) {
        return executeOnce(rs, model_name, service_name, args, initialDelay);
    }

    private ScheduledFuture executeTask(RecordSet rs, String model_name, String service_name, Object args, int initialDelay, int period) {
        if (StringUtils.isBlank(model_name)) {
            throw new IllegalArgumentException("执行模型名称不能为空");
        }
        if (StringUtils.isBlank(service_name)) {
            throw new IllegalArgumentException("执行服务名称不能为空");
        }
        // Only negative periods are rejected here; scheduleAtFixedRate itself also throws
        // IllegalArgumentException for a period of 0.
        if (period<0) {
            throw new IllegalArgumentException("时间不能小于0");
        }
        Runnable runnable = () -> {
            // Catching Exception keeps the schedule alive, because an exception escaping a
            // fixed-rate task would suppress all later runs.
            try {
                if (null != args) {
                    // The model is looked up on every run, so rs must stay usable for as long as
                    // the schedule lasts; a null args selects the call overload without arguments.
                    rs.getMeta().get(model_name).call(service_name, args);
                }else {
                    rs.getMeta().get(model_name).call(service_name);
                }
            } catch (Exception e) {
                logger.error("集群管理器 周期任务执行异常，{},{}, {}, {},{}", model_name, service_name, args, initialDelay, period, e);
            }

        };
        // E.g. initialDelay 5 and period 60 run the call at 5s, 65s and 125s after scheduling; a
        // run longer than period makes the next one start late, never concurrently.
        return scheduler.scheduleAtFixedRate(runnable, initialDelay, period, TimeUnit.SECONDS);
    }

    private ScheduledFuture executeOnce(RecordSet rs, String model_name, String service_name, Object args, int initialDelay) {
        if (StringUtils.isBlank(model_name)) {
            throw new IllegalArgumentException("执行模型名称不能为空");
        }
        if (StringUtils.isBlank(service_name)) {
            throw new IllegalArgumentException("执行服务名称不能为空");
        }
        // Zero runs the call as soon as the single thread is free.
        if (initialDelay<0) {
            throw new IllegalArgumentException("初始延迟时间不能小于0");
        }
        Runnable runnable = () -> {
            try {

                if (null != args) {
                    rs.getMeta().get(model_name).call(service_name, args);
                }else {
                    rs.getMeta().get(model_name).call(service_name);
                }
            } catch (Exception e) {
                logger.error("集群管理器 一次性任务执行异常，{},{}, {}, {}", model_name, service_name, args, initialDelay, e);
            }
        };
        // The caller can cancel through the returned future before it fires; its get() yields null
        // because the task is a Runnable.
        return scheduler.schedule(runnable, initialDelay, TimeUnit.SECONDS);
    }

    // 关闭线程池
    public void stop() {
        if (scheduler != null) {
            // After shutdown, already-queued one-shot delayed tasks still run by default, but
            // periodic tasks are cancelled.
            scheduler.shutdown();  // 关闭线程池
        }
    }
}
