/*
 * Runs other models' services on a scheduler, either at once on one of two thread pools or after a
 * delay or at a fixed period through a Netty HashedWheelTimer. Construction reads pool sizes from
 * the iiot_system_configuration model, creating missing entries with defaults, then starts the
 * wheel timer and builds both pools, all held in static fields shared by every instance. Real-time
 * calls go through realTimeTaskBase, which records status on an iiot_task_info job record, runs
 * the service in a fresh Meta context and answers with a CompletableFuture; a failure can trigger
 * a callback and a retry with a doubling interval, scheduled as a delayed job. Delayed and cyclic
 * calls go through executeTask, which arms a timeout and keeps it in TaskUtil.taskMap under the
 * job id. Cyclic jobs are re-armed after each run until the job is canceled or leaves that map,
 * and the monitoring methods report pool counters and CPU usage of the pool threads.
 */
package com.lanrilor.iiot.apps.taskscheduler.model.main;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanrilor.iiot.apps.taskscheduler.common.TaskSchedulerConstant;
import com.lanrilor.iiot.apps.taskscheduler.common.TaskUtil;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务调度模型(通过延时和定时实现)
 * 注意：rs参数一定要传当前模型的rs(即通过当前入参模型的rs执行其他模型时要把带调用上)
 */
@SDK.Model(name = "iiot_task_scheduler", type = SDK.Model.ModelType.Data, displayName = "任务调度模型")
public class TaskScheduler extends Model {

    static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);

    // 支持任务取消的任务调度
    static HashedWheelTimer wheel_timer = null;

    // 线程池相关配置
    private static int core_corePoolSize;
    /**
     * Pool sizes are filled by initConfiguration before initThreadPool reads them; a max below its
     * core size makes the ThreadPoolExecutor constructor throw IllegalArgumentException.
     */
    private static int core_maxPoolSize;
    private static int general_corePoolSize;
    private static int general_maxPoolSize;

    // 使用线程安全的计数器
    private static AtomicLong coreRejectedCount = new AtomicLong(0);
    /**
     * Static, so the counts add up over every instance; they are only incremented by
     * submitTaskToThreadPool, while rejections on executeTask's timer path leave them unchanged.
     */
    private static AtomicLong generalRejectedCount = new AtomicLong(0);

    // 使用 ThreadMXBean 获取线程的 CPU 使用时间（更准确）
    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    /**
     * 核心线程池(优先级10)与普通线程池(优先级7)
     * 核心线程数:核心线程不会被销毁,会一直存活
     * 存活时间这里是60s,就是非核心线程在闲置60s后就会被销毁
     */
    public static ThreadPoolExecutor coreThreadPool;

    /**
     * Every rank other than 1, including the default 2 and any negative rank, lands on this pool;
     * both pools are reassigned each time an instance is constructed.
     */
    public static ThreadPoolExecutor generalThreadPool;

    /**
     * initConfiguration must run before initThreadPool, since it sets the four pool sizes and the
     * service name their keys are built from; the wheel timer depends on neither, and any failure
     * in these steps escapes the constructor.
     */
    public TaskScheduler() {
        initConfiguration();
        initWheelTimer();
        initThreadPool();
    }

    /**
     * 提交实时任务，返回CompletableFuture用于异步处理结果
     * @param rs 记录集合，用于操作数据库或其他数据源
     * @param modelName 模型名称，用于标识需要执行的模型
     * @param serviceName 模型中的服务名称，表示要调用的具体方法
     * @param params 一个包含额外参数的map，可用于配置任务的执行
     * @param hasArgs 一个布尔值，指示调用的服务方法是否需要参数
     * @param argument 可选的参数对象，需要时传递给服务方法
     * @return CompletableFuture<Object> 异步操作的结果
     */
    public CompletableFuture<Object> realTimeTaskBase(RecordSet rs, String modelName, String serviceName, Map<String, Object> params, Boolean hasArgs, Object argument) {
        // 验证模型名称和服务名称的有效性
        validateParameters(modelName, serviceName);

        // 获取线程池中的任务等级，默认为2（普通任务）
        int jobRank = getJobRankOrDefault(params, 2);

        // 创建 CompletableFuture 用于异步处理任务结果
        CompletableFuture<Object> future = new CompletableFuture<>();

        // 提交任务到线程池执行
        Runnable task = () -> {
            // cancel(true) of the answer interrupts the task while it runs (how removeConsumer ends a consumer)
            Thread runner = Thread.currentThread();
            // Registered on the runner thread once the task starts: a cancel before completion
            // interrupts this thread, and if the future was already canceled before the task
            // began, the action runs at once here and sets this thread's own interrupt flag.
            future.whenComplete((r, e) -> {
                if (future.isCancelled()) {
                    runner.interrupt();
                }
            });
            // Name has the form model.service, e.g. pump.start for model pump and service start.
            String jobName = String.format("%s.%s", modelName, serviceName);
            // The job record is looked up or created before the status updates. A failure here
            // completes the future exceptionally.
            RecordSet jobRs;
            try {
                jobRs = (RecordSet) rs.getMeta().get("iiot_task_info").call("getJob", jobName, modelName, serviceName);
            } catch (Exception e) {
                future.completeExceptionally(e);
                return;
            }
            try {
                // 在任务日志中记录任务开始状态、启动时间和入参
                HashMap<String, Object> executingMap = new HashMap<String, Object>() {{
                    put("status", "executing");
                    put("start_time", System.currentTimeMillis());
                }};
                // input_args is left out of the update when there is no argument.
                if (argument != null) {
                    executingMap.put("input_args", argument);
                }
                jobRs.update(executingMap);
                // 执行实际的任务
                Object result = executeRealTimeTask(rs, modelName, serviceName, params, hasArgs, argument);
                // 任务执行成功后，记录执行完成时的状态、时间和返回值
                HashMap<String, Object> executedMap = new HashMap<String, Object>() {{
                    put("end_time", System.currentTimeMillis());
                    put("status", "executed");
                }};
                // executeRealTimeTask returns null after it has handled a failed service call, so
                // that case also reaches this point, with no return_value written.
                if (result != null) {
                    executedMap.put("return_value", result);
                }
                jobRs.update(executedMap);
                // 完成异步结果的设置
                future.complete(result);
            } catch (Exception e) {
                // 任务执行异常时，记录执行状态和异常时间
                jobRs.update(new HashMap<String, Object>() {{
                    // Reached when a status update or the failure handling throws; a missing
                    // exception message is stored as an empty string, and the status is still
                    // executed.
                    put("end_time", System.currentTimeMillis());
                    put("status", "executed");
                    put("error_msg", e.getMessage() == null ? "" : e.getMessage());
                }});
                // 完成异步结果，标记为异常状态
                future.completeExceptionally(e);
            }
        };

        // 将任务提交到线程池，以便稍后执行
        try {
            // submitTaskToThreadPool counts and rethrows a rejection; catching it here turns it
            // into an exceptionally completed future, so the caller sees every outcome through the
            // future, and the job record is never touched for a rejected task.
            submitTaskToThreadPool(jobRank, task, modelName, serviceName);
        } catch (RejectedExecutionException e) {
            future.completeExceptionally(e);
        }

        // 返回CompletableFuture以供客户端查询任务执行结果
        return future;
    }

    /**
     * 提交带参数的实时任务
     *
     * @param rs 记录集
     * @param modelName 模型名称
     * @param serviceName 服务名称
     * @param params 参数
     * @param argument 参数
     * @return CompletableFuture对象,用于处理异步结果
     */
    public CompletableFuture<Object> realTimeTaskWithArgs(RecordSet rs, String modelName, String serviceName, Map<String, Object> params, Object argument) {
        // With hasArgs true the argument is passed as the single service parameter, even when it
        // is null.
        return realTimeTaskBase(rs, modelName, serviceName, params, true, argument);
    }

    /**
     * 延时任务,有参数
     * job_name:任务名称,任务名称不能重复
     * model_name:执行任务模型名称
     * service_name:执行模型的服务名
     * argument:传参
     * delay_time:延时毫秒数
     */
    public void delay_with_args(RecordSet rs, String job_name, String model_name, String service_name, Object argument, long delay_time, Map<String, String> extend_args) {
        // delay_time 0 is accepted and fires at the wheel's next tick; a negative value throws
        // before any job record is read.
        executeTask(rs, job_name, model_name, service_name, true, argument, delay_time, extend_args, false);
    }

    /**
     * 周期任务,有参数
     * job_name:任务名称,任务名称不能重复
     * model_name:执行任务模型名称
     * service_name:执行模型的服务名
     * argument:传参
     * period_time:定时间隔毫秒数
     */
    public void cycle_with_args(RecordSet rs, String job_name, String model_name, String service_name, Object argument, long period_time, Map<String, String> extend_args) {
        // The same period is used for the first run and for each re-arm, and a re-arm is made only
        // after doTask returns, so runs are spaced from the end of the previous run.
        executeTask(rs, job_name, model_name, service_name, true, argument, period_time, extend_args, true);
    }

    /**
     * 实时任务调用
     *
     * @param rs 记录集
     * @param modelName 模型名称
     * @param serviceName 服务名称
     * @param params 参数
     * @return CompletableFuture对象,用于处理异步结果
     */
    public CompletableFuture<Object> realTimeTask(RecordSet rs, String modelName, String serviceName, Map<String, Object> params) {
        // With hasArgs false the service is called with no parameter; a null or empty params map
        // gives rank 2 and no browse.
        return realTimeTaskBase(rs, modelName, serviceName, params, false, null);
    }

    /**
     * 延时任务,无参数
     * job_name:任务名称,任务名称不能重复
     * model_name:执行任务模型名称
     * service_name:执行模型的服务名
     * delay_time:延时毫秒数
     */
    public void delay(RecordSet rs, String job_name, String model_name, String service_name, long delay_time, Map<String, String> extend_args) {
        // A null extend_args runs on the general pool with no pre or post hooks.
        executeTask(rs, job_name, model_name, service_name, false, null, delay_time, extend_args, false);
    }

    /**
     * 周期任务,无参数
     * job_name:任务名称,任务名称不能重复
     * model_name:执行任务模型名称
     * service_name:执行模型的服务名
     * period_time:定时间隔时间
     */
    public void cycle(RecordSet rs, String job_name, String model_name, String service_name, long period_time, Map<String, String> extend_args) {
        executeTask(rs, job_name, model_name, service_name, false, null, period_time, extend_args, true);
    }

    /**
     * 监控线程池的每个线程的cpu利用率,查看线程是否忙碌,监控实时任务调度的效果
     *
     * @param sleepIntervalMillis 两次采样的间隔时间，单位：毫秒,最小值200毫秒
     * @return 各线程名称对应的 CPU 使用率，单位：百分数
     */
    public Map<String, Object> monitorThreads(RecordSet rs, long sleepIntervalMillis) {
        // Clamps the window to 200 ms, so a request of 50 ms samples over 200 ms, and percentages
        // are divided by 200.
        if (sleepIntervalMillis < 200L) {
            sleepIntervalMillis = 200L;
        }
        Map<String, Object> result = new HashMap<>();
        Map<Long, Map<String, Object>> firstSample = sampleAllThreads();
        try {
            // An interrupt during the sleep is only printed; the second sample is still taken, and
            // usage is still divided by the full requested interval.
            Thread.sleep(sleepIntervalMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Map<Long, Map<String, Object>> secondSample = sampleAllThreads();

        // 遍历第一次采样的线程信息
        for (Map.Entry<Long, Map<String, Object>> first : firstSample.entrySet()) {
            Long threadId = first.getKey();
            // 如果两次采样都有该线程的信息
            if (secondSample.containsKey(threadId)) {
                Map<String, Object> secondMap = secondSample.get(threadId);
                Map<String, Object> firstMap = first.getValue();

                long firstCpuTime = (long) firstMap.get("cpuTime");
                long secondCpuTime = (long) secondMap.get("cpuTime");

                // 如果获取了线程的 CPU 时间，计算 CPU 使用率
                double cpuTimeDiff = (secondCpuTime - firstCpuTime) / 1000000.0; // 纳秒转毫秒
                // getThreadCpuTime gives -1 when CPU time measurement is unsupported or disabled
                // or the thread is no longer alive, so such threads are left out. Example: CPU
                // time growing by 100,000,000 ns is 100 ms, and over a 200 ms window that is
                // 50.00%.
                if (firstCpuTime != -1 && secondCpuTime != -1) {
                    double cpuUsagePercentage = (cpuTimeDiff / sleepIntervalMillis) * 100;

                    String threadName = (String) firstMap.get("threadName");
                    // Keyed by thread name rather than id, with the value already formatted as
                    // text such as 12.50%.
                    result.put(threadName, String.format("%.2f%%", cpuUsagePercentage));
                }
            }
        }
        // 返回结果映射
        return result;
    }

    /**
     * 工作台：核心线程池监控
     *
     * @param rs 记录集
     * @return 一个表示核心线程池监控信息的Map对象
     */
    public Map<String, Object> getCoreThreadPoolMonitor(RecordSet rs) {

        // 初始化一个Map用于存放线程池的各个指标信息
        Map<String, Object> map = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the workbench shows the metrics in this fixed
        // sequence; the keys are display labels.
        map.put("name", "核心线程池");

        // 获取线程池的核心线程数
        int corePoolSize = coreThreadPool.getCorePoolSize();
        map.put("当前核心线程数", corePoolSize);

        // 获取线程池的最大线程数
        int maximumPoolSize = coreThreadPool.getMaximumPoolSize();
        map.put("当前最大线程数", maximumPoolSize);

        // 获取线程池当前的活动线程数
        int activeCount = coreThreadPool.getActiveCount();
        map.put("当前活跃线程数", activeCount);

        // 计算当前空闲线程数，若小于0则设为0
        int idleThreadCount = corePoolSize - coreThreadPool.getPoolSize();
        // Idle count is core size minus the threads currently in the pool, floored at 0: core 32
        // with 20 live threads gives 12, with 40 live threads gives 0.
        map.put("当前空闲线程数", idleThreadCount > 0 ? idleThreadCount : 0);

        // 获取线程池当前任务队列的长度
        int queueSize = coreThreadPool.getQueue().size();
        // The queue holds at most 100 waiting tasks, the bound set in initThreadPool.
        map.put("任务队列长度", queueSize);

        // 获取线程池已完成任务的总数
        long completedTaskCount = coreThreadPool.getCompletedTaskCount();
        map.put("已完成任务数", completedTaskCount);

        // 获取线程池创建以来，线程数到达过的最大数量
        int largestPoolSize = coreThreadPool.getLargestPoolSize();
        map.put("线程池创建以来，线程数到达过的最大数量", largestPoolSize);

        // 获取线程池拒绝策略的触发次数
        long rejectedCount = coreRejectedCount.get();
        // Counts only real-time submissions rejected through submitTaskToThreadPool since the
        // class was loaded.
        map.put("线程池拒绝策略触发次数", rejectedCount);
        return map;
    }

    /**
     * 工作台：普通线程池监控
     *
     * @param rs 记录集
     * @return 一个包含普通线程池监控信息的Map对象
     */
    public Map<String, Object> getGeneralThreadPoolMonitor(RecordSet rs) {

        // 初始化一个Map用于存放线程池的各个指标信息
        Map<String, Object> map = new LinkedHashMap<>();
        // Same metrics and labels as getCoreThreadPoolMonitor, read from the general pool and its
        // own rejection counter.
        map.put("name", "普通线程池");

        // 获取线程池的核心线程数
        int corePoolSize = generalThreadPool.getCorePoolSize();
        map.put("当前核心线程数", corePoolSize);

        // 获取线程池的最大线程数
        int maximumPoolSize = generalThreadPool.getMaximumPoolSize();
        map.put("当前最大线程数", maximumPoolSize);

        // 获取线程池当前的活动线程数
        int activeCount = generalThreadPool.getActiveCount();
        map.put("当前活跃线程数", activeCount);

        // 计算当前空闲线程数，若小于0则设为0
        int idleThreadCount = corePoolSize - generalThreadPool.getPoolSize();
        map.put("当前空闲线程数", idleThreadCount > 0 ? idleThreadCount : 0);

        // 获取线程池当前任务队列的长度
        int queueSize = generalThreadPool.getQueue().size();
        map.put("任务队列长度", queueSize);

        // 获取线程池已完成任务的总数
        long completedTaskCount = generalThreadPool.getCompletedTaskCount();
        map.put("已完成任务数", completedTaskCount);

        // 获取线程池创建以来，线程数到达过的最大数量
        int largestPoolSize = generalThreadPool.getLargestPoolSize();
        map.put("线程池创建以来，线程数到达过的最大数量", largestPoolSize);

        // 获取线程池拒绝策略的触发次数
        long rejectedCount = generalRejectedCount.get();
        // Each value is a separate live read from the executor, so under load they can shift
        // between reads and need not add up exactly.
        map.put("线程池拒绝策略触发次数", rejectedCount);
        return map;
    }

    /**
     * 取消调度
     * job_name:任务名称,任务名称不能重复
     */
    public void cancelTask(RecordSet rs, String job_name) {
        // Looks up the job record by name in iiot_task_info; the cancellation itself is done by
        // that record's cancelTask service.
        RecordSet job = rs.getMeta().get("iiot_task_info").find(Filter.equal("name", job_name),1,0,"");
        // A missing job is not an error: it is only logged as a warning, and the method returns
        // normally.
        if (Objects.isNull(job) || !job.any()) {
            logger.warn(String.format("未找到【%s】的调度任务，取消结束", job_name));
        } else {
            job.call("cancelTask");
        }
    }

    /**
     * 根据指定的参数执行任务调度。
     * @param rs 记录集，任务相关的数据集。
     * @param job_name 任务名称，不能为空。
     * @param model_name 执行任务的模型名称，不能为空。
     * @param service_name 执行模型的服务名称，不能为空。
     * @param hasArgs 是否带有参数，决定调用服务时是否传递参数。
     * @param argument 传递给服务的参数，可为null。
     * @param time 定时时间，不能小于0。
     * @param extend_args 扩展参数集合，可为null。
     * @param isCycle 是否为周期性任务。
     */
    private void executeTask(RecordSet rs, String job_name, String model_name, String service_name, Boolean hasArgs, Object argument, long time, Map<String, String> extend_args, boolean isCycle) {
        // All checks run before any record is read or written, so bad input leaves no job record
        // and no timeout behind.
        if (StringUtils.isBlank(job_name)) {
            throw new IllegalArgumentException("任务名称不能为空");
        }
        if (StringUtils.isBlank(model_name)) {
            throw new IllegalArgumentException("执行模型名称不能为空");
        }
        if (StringUtils.isBlank(service_name)) {
            throw new IllegalArgumentException("执行服务名称不能为空");
        }
        if (time < 0L) {
            throw new IllegalArgumentException("时间不能小于0");
        }
        //在任务日志中记录任务信息
        RecordSet job = (RecordSet) rs.getMeta().get("iiot_task_info").call("getJob",job_name,model_name,service_name);
        // startTask is called on the job record before the timeout is armed; if getJob or
        // startTask throws, nothing is scheduled.
        job.call("startTask");
        // MapUtils.getInteger yields 2 for a null map, a missing key or a value it cannot read as
        // a number; only rank 1 selects the core pool, and the pool is fixed when the job is
        // armed.
        Integer jobRank = MapUtils.getInteger(extend_args, "jobRank", 2);
        ThreadPoolExecutor executor = (jobRank == 1) ? coreThreadPool : generalThreadPool;
        // Runs on the wheel timer's worker thread; the same TimerTask instance is handed back to
        // newTimeout on each re-arm, so one object drives every run of a cyclic job.
        TimerTask timerTask = new TimerTask() {
            public void run(Timeout timeout) {
                // The timer thread only hands the run to a pool, so slow services do not stall the
                // wheel's ticks. If the pool rejects the run, it is armed again after the same
                // time unless the job has been cancelled.
                try {
                executor.submit(() -> {
                    // Each run gets its own Meta context, closed by try-with-resources when the
                    // run ends, so doTask's commits and closes act on that context; the captured
                    // rs is only used to create it.
                    try (Meta meta = rs.getMeta().createNewMeta()) {
                        RecordSet rs = meta.get("iiot_task_scheduler");
                        String status = doTask(rs, job_name, model_name, service_name, hasArgs, argument, extend_args, isCycle);
                        // 如果是定时任务，继续等待
                        if (isCycle) {
                            // 检查任务是否被取消
                            // status is the one doTask read, in this run's context, before the
                            // run; a cancel made while the run was under way has taken the job out
                            // of taskMap.
                            if (!"canceled".equals(status) && TaskUtil.taskMap.containsKey(job.getId())) {
                                // 任务未取消，继续定时器
                                TaskUtil.taskMap.put(job.getId(), wheel_timer.newTimeout(this, time, TimeUnit.MILLISECONDS));
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions that doTask does not catch itself, such as a failing job
                        // lookup, end up here; the re-arm is then skipped, so a cyclic job does
                        // not run again after one.
                        logger.error("时间戳执行异常，{},{},{},{},{},{},{},{},{},{},{}", job_name, model_name, service_name, hasArgs, argument, time, extend_args, isCycle, ex);
                    }
                });
                } catch (RejectedExecutionException e) {
                    // This applies to delayed jobs as well as cyclic ones, since the re-arm
                    // depends only on taskMap, and no rejection counter is incremented on this
                    // path.
                    logger.error("时间戳执行异常，{},{},{},{},{},{},{},{},{},{},{}", job_name, model_name, service_name, hasArgs, argument, time, extend_args, isCycle, e);
                    if (TaskUtil.taskMap.containsKey(job.getId())) {
                        TaskUtil.taskMap.put(job.getId(), wheel_timer.newTimeout(this, time, TimeUnit.MILLISECONDS));
                    }
                }
            }
        };
        // A later re-arm replaces this entry, so the map holds the most recent timeout for the
        // job; scheduling a job whose id is already in the map overwrites the entry, and the
        // earlier timeout is not canceled here and still fires.
        TaskUtil.taskMap.put(job.getId(), wheel_timer.newTimeout(timerTask, time, TimeUnit.MILLISECONDS));
    }

    /**
     * 执行定时任务或延迟任务。
     * 此方法首先检查任务是否已被取消，如果未取消，则执行指定的模型和服务。
     * 如果任务定义了前执行模型和服务，则会先执行这些前执行步骤。
     * 后执行模型和服务也会在任务执行完成后执行。
     * 任务执行的总耗时和执行状态会被记录到任务信息记录集中。
     *
     * @param rs 数据集，用于数据库操作。
     * @param job_name 任务的名称。
     * @param model_name 执行任务的模型名称。
     * @param service_name 执行任务的服务名称。
     * @param hasArgs 任务是否有参数。
     * @param argument 任务的参数值。
     * @param extend_args 扩展参数映射，包含前执行和后执行模型及服务的信息。
     * @param is_period 任务是否为周期性任务。
     * @return 执行前读取的任务状态
     */
    private String doTask(RecordSet rs, String job_name, String model_name, String service_name, Boolean hasArgs, Object argument, Map<String, String> extend_args, Boolean is_period) {
        // 查询任务信息，判断任务是否已被取消
        RecordSet job = (RecordSet) rs.getMeta().get("iiot_task_info").call("getJob", job_name, model_name, service_name);
        // status is read once, before any hook runs, and is also the return value, so executeTask
        // decides on re-arming from the status as it was at the start of this run.
        String status = job.getStr("status");
        // A cancelled job ends here without running; the status is handed back, so cycle
        // re-arming in executeTask stops too.
        if ("canceled".equals(status)) {
            logger.info(String.format("%s任务【%s】已取消，调度结束", is_period ? "定时" : "延时", job_name));
            return status;
        }

        try {
            // 记录任务开始执行的时间
            long startTime = System.currentTimeMillis();
            // startTime also feeds last_execution_time below.
            job.set("start_time", startTime);

            // 处理前执行模型和服务
            if (Objects.nonNull(extend_args) && extend_args.containsKey("pre_execute_model") && extend_args.containsKey("pre_execute_service")) {
                // Pre and post hooks run only when both the model key and the service key are
                // present; each is called without arguments in the same context, before the first
                // commit.
                String pre_model_name = extend_args.get("pre_execute_model");
                String pre_service_name = extend_args.get("pre_execute_service");
                rs.getMeta().get(pre_model_name).call(pre_service_name);
            }

            // 执行实际的任务
            if (!hasArgs) {
                // A failure in a hook or in the main call skips the rest, including both commits,
                // and goes to the catch, which logs and closes the context without updating the
                // job record.
                rs.getMeta().get(model_name).call(service_name);
            } else {
                rs.getMeta().get(model_name).call(service_name, argument);
            }

            // 处理后执行模型和服务
            if (Objects.nonNull(extend_args) && extend_args.containsKey("post_execute_model") && extend_args.containsKey("post_execute_service")) {
                String post_model_name = extend_args.get("post_execute_model");
                String post_service_name = extend_args.get("post_execute_service");
                rs.getMeta().get(post_model_name).call(post_service_name);
            }

            // 提交事务
            rs.getMeta().commit();

            // 记录任务执行的总耗时和执行状态
            long endTime = System.currentTimeMillis();
            // last_execution_time covers the pre hook, main call, post hook and first commit, e.g.
            // a start at 1000 and an end at 1350 give 350 ms.
            long milliseconds = endTime - startTime;
            job.update(new HashMap<String, Object>() {{
                put("end_time", endTime);
                put("last_execution_time", milliseconds);
                // If the job left taskMap while this run was under way, the run is recorded as
                // canceled rather than executed.
                put("status", TaskUtil.taskMap.containsKey(job.getId()) ? "executed" : "canceled");
            }});
            // A second commit stores the status update apart from the work committed above.
            rs.getMeta().commit();

            logger.debug("{}任务【{}】调度成功，模型【{}】,服务【{}】,执行总耗时{}毫秒", is_period ? "定时" : "延时", job_name, model_name, service_name, milliseconds);

            // 关闭数据库连接
            rs.getMeta().close();
        } catch (Exception ex) {
            // 任务执行失败，记录错误信息
            logger.error("{}任务【{}】调度失败，模型【{}】,服务【{}】,错误信息：{}", is_period ? "定时" : "延时", job_name, model_name, service_name, ex.getMessage());

            // 关闭数据库连接
            rs.getMeta().close();
        }
        // Returned on both the success and the failure path, so a failed run of a cyclic job is
        // still re-armed unless it was already canceled.
        return status;
    }

    /**
     * 初始化配置设置。
     * 此方法负责从系统配置中读取和初始化各种参数，包括部署方式、服务名称、线程池配置等。
     * 它还确保在数据库中创建缺失的配置项，并设置默认值。
     */
    private void initConfiguration() {
        // 获取配置记录集
        RecordSet rs = BaseContextHandler.getMeta().get("iiot_system_configuration");

        // 从系统配置中加载部署模式
        TaskSchedulerConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        logger.info("任务调度服务-->当前部署方式：{}", TaskSchedulerConstant.DEPLOYMENT);

        // 根据部署模式配置服务名称
        if ("distributed".equals(TaskSchedulerConstant.DEPLOYMENT) || "docker-distributed".equals(TaskSchedulerConstant.DEPLOYMENT)) {
            // In distributed modes the service name comes from the ApiProxy model; any failure
            // there becomes a UserException that aborts construction. Every other mode, including
            // the default SINGLE, uses the fixed name server.
            try {
                TaskSchedulerConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
                logger.info("当前服务名称：{}", TaskSchedulerConstant.CURRENT_SERVICE_NAME);
            } catch (Exception e) {
                throw new UserException("当前配置为分布式部署，请安装分布式适配应用apiadapt");
            }
        } else {
            TaskSchedulerConstant.CURRENT_SERVICE_NAME = "server";
        }

        // 初始化核心线程池的 corePoolSize 配置
        final String corePoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".core.corePoolSize";
        // Keys are prefixed by the service name, e.g. server.core.corePoolSize in single mode, so
        // each service in a distributed deployment keeps its own pool sizes.
        String corePoolSizeValue = (String) rs.call("getByKey", corePoolSizeKey);
        if (StringUtils.isBlank(corePoolSizeValue)) {
            // A blank or missing value creates the record with the default and uses that default
            // now; a stored value that is not an integer makes parseInt throw
            // NumberFormatException out of the constructor.
            rs.create(new HashMap<String, Object>() {{
                put("key", corePoolSizeKey);
                put("value", 32);
                put("description", "服务" + TaskSchedulerConstant.CURRENT_SERVICE_NAME + "核心线程池的核心线程数，请根据实际情况配置");
            }});
            core_corePoolSize = 32;
        } else {
            core_corePoolSize = Integer.parseInt(corePoolSizeValue);
        }

        // 初始化核心线程池的 maxPoolSize 配置
        final String maxPoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".core.maxPoolSize";
        // Defaults are 32 core and 64 max threads for the core pool, and 40 and 80 for the general
        // pool; each key is checked and created on its own.
        String maxPoolSizeValue = (String) rs.call("getByKey", maxPoolSizeKey);
        if (StringUtils.isBlank(maxPoolSizeValue)) {
            rs.create(new HashMap<String, Object>() {{
                put("key", maxPoolSizeKey);
                put("value", 64);
                put("description", "服务" + TaskSchedulerConstant.CURRENT_SERVICE_NAME + "核心线程池的最大线程数，请根据实际情况配置");
            }});
            core_maxPoolSize = 64;
        } else {
            core_maxPoolSize = Integer.parseInt(maxPoolSizeValue);
        }

        // 初始化普通线程池的 corePoolSize 配置
        final String corePoolSizeKey1 = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".general.corePoolSize";
        String corePoolSizeValue1 = (String) rs.call("getByKey", corePoolSizeKey1);
        if (StringUtils.isBlank(corePoolSizeValue1)) {
            rs.create(new HashMap<String, Object>() {{
                put("key", corePoolSizeKey1);
                put("value", 40);
                put("description", "服务" + TaskSchedulerConstant.CURRENT_SERVICE_NAME + "普通线程池的核心线程数，请根据实际情况配置");
            }});
            general_corePoolSize = 40;
        } else {
            general_corePoolSize = Integer.parseInt(corePoolSizeValue1);
        }

        // 初始化普通线程池的 maxPoolSize 配置
        final String maxPoolSizeKey1 = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".general.maxPoolSize";
        String maxPoolSizeValue1 = (String) rs.call("getByKey", maxPoolSizeKey1);
        if (StringUtils.isBlank(maxPoolSizeValue1)) {
            rs.create(new HashMap<String, Object>() {{
                put("key", maxPoolSizeKey1);
                put("value", 80);
                put("description", "服务" + TaskSchedulerConstant.CURRENT_SERVICE_NAME + "普通线程池的最大线程数，请根据实际情况配置");
            }});
            general_maxPoolSize = 80;
        } else {
            general_maxPoolSize = Integer.parseInt(maxPoolSizeValue1);
        }
    }

    /**
     * 初始化线程池。
     * 该方法负责创建并初始化核心线程池和普通线程池。
     * 核心线程池用于执行重要任务，普通池用于执行一般优先级任务。
     */
    private void initThreadPool() {
        // 初始化核心线程池的工厂和线程池
        ThreadFactory coreThreadFactory = new ThreadFactoryBuilder().setNameFormat("iiot_thread_core-%d").setPriority(Thread.MAX_PRIORITY).setDaemon(true).build();
        // Both pools use a 100-slot bounded deque and the default abort policy: with 32 core and
        // 64 max threads, 32 tasks run, the next 100 queue, then up to 32 extra threads start, and
        // the 165th task in flight is rejected with RejectedExecutionException. Extra threads end
        // after 60 s idle.
        coreThreadPool = new ThreadPoolExecutor(core_corePoolSize, core_maxPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(100), coreThreadFactory);

        // 初始化普通线程池的工厂和线程池
        ThreadFactory generalThreadFactory = new ThreadFactoryBuilder().setNameFormat("iiot_thread_general-%d").setPriority(7).setDaemon(true).build();
        // Names start with iiot_thread, the prefix sampleAllThreads filters on, so other names
        // would drop the threads from monitorThreads; threads are daemon, so they never keep the
        // JVM alive, and the priorities 10 and 7 are only hints to the scheduler.
        generalThreadPool = new ThreadPoolExecutor(general_corePoolSize, general_maxPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(100), generalThreadFactory);
    }

    /**
     * 初始化轮询计时器。
     * 该方法负责设置轮询计时器的各种参数，并启动计时器。
     */
    private static void initWheelTimer() {
        // 默认的时间间隔和槽位数量
        long tickDuration = 200L;
        // Defaults of 200 ms per tick and 1024 slots give one wheel revolution of 204.8 s, and
        // longer delays wait extra rounds; timeouts fire on tick boundaries, so a 50 ms delay runs
        // after about 200 ms.
        int wheelSize = 1024;

        // 尝试从配置中读取时间间隔
        try {
            // A non-numeric value keeps the default and logs a warning; zero or negative values
            // pass parsing but make the HashedWheelTimer constructor throw.
            String duration = ConfigUtils.get("iiot_task_scheduler.wheeltimer.tickduration");
            if (StringUtils.isNotBlank(duration)) {
                tickDuration = Long.parseLong(duration); // 时间槽时间间隔
            }
            logger.info(String.format("时间轮时间间隔配置为%s毫秒", tickDuration));
        } catch (NumberFormatException ex) {
            logger.warn("时间轮时间间隔配置有误，已设置为默认值200毫秒");
        }

        // 尝试从配置中读取每个时间轮的槽位数量
        try {
            String size = ConfigUtils.get("iiot_task_scheduler.wheeltimer.wheelsize");
            if (StringUtils.isNotBlank(size)) {
                // Netty rounds the slot count up to a power of two, so 1000 becomes 1024.
                wheelSize = Integer.parseInt(size); //每个时间轮上的槽位数量
            }
            logger.info(String.format("每个时间轮的槽位数量配置为%s毫秒", wheelSize));
        } catch (NumberFormatException ex) {
            logger.warn("每个时间轮的槽位数量配置有误，已设置为默认值1024");
        }

        // 创建并启动轮询计时器
        wheel_timer = new HashedWheelTimer(tickDuration, TimeUnit.MILLISECONDS, wheelSize);
        // start launches the worker thread now rather than on the first newTimeout call; the timer
        // is static, and each construction assigns a new one.
        wheel_timer.start();
    }

    /**
     * 通用方法：验证参数有效性
     *
     * @param modelName   模型名称
     * @param serviceName 服务名称
     */
    private void validateParameters(String modelName, String serviceName) {
        // Blank means null, empty or whitespace only; the exception reaches the caller directly,
        // before any future exists.
        if (StringUtils.isBlank(modelName)) {
            throw new IllegalArgumentException("模型名称不能为空");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new IllegalArgumentException("服务名称不能为空");
        }
    }

    /**
     * 通用方法：获取任务等级或返回默认值
     *
     * @param params       扩展参数
     * @param defaultValue 默认值
     * @return 任务等级或默认值
     */
    private int getJobRankOrDefault(Map<String, Object> params, int defaultValue) {
        // Only an Integer value counts, so a Long or String jobRank falls back to the default; the
        // value is raised to at least -1, e.g. -5 becomes -1, and only 1 later selects the core
        // pool.
        if (!MapUtils.isEmpty(params) && params.containsKey("jobRank") && params.get("jobRank") instanceof Integer) {
            return Math.max(-1, (Integer) params.get("jobRank"));
        }
        return defaultValue;
    }

    /**
     * 通用方法：执行实时任务
     *
     * @param rs          数据集
     * @param modelName   模型名称
     * @param serviceName 服务名称
     * @param params      扩展参数
     * @param hasArgs     是否有参数
     * @param argument    参数值
     * @return 任务执行结果
     */
    private Object executeRealTimeTask(RecordSet rs, String modelName, String serviceName, Map<String, Object> params, Boolean hasArgs, Object argument) {
        // These checks sit outside the try below, so their AppException is not handled here and
        // reaches realTimeTaskBase's catch.
        if (StringUtils.isBlank(modelName)) {
            throw new AppException("executeRealTimeTask modelName不能为空");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new AppException("executeRealTimeTask serviceName不能为空");
        }

        RecordSet runRs = null;
        // A fresh Meta context for each run, closed when the call returns or throws; the result is
        // computed before the close.
        try (Meta meta = rs.getMeta().createNewMeta()) {
            runRs = meta.get("iiot_task_scheduler");

            // 解析 browseIds 参数
            List<String> browseIds = null;
            Boolean useBrowse = false;
            // browseIds may be a String array, a List or a single String; any other type, or no
            // key, calls the service on the record set from get(modelName) unchanged.
            if (MapUtils.isNotEmpty(params) && params.containsKey("browseIds")) {

                if (params.get("browseIds") instanceof String[]) {
                    browseIds = Arrays.asList((String[]) params.get("browseIds"));
                    useBrowse = true;
                } else if (params.get("browseIds") instanceof List<?>) {
                    browseIds = (List<String>) params.get("browseIds");
                    useBrowse = true;
                } else if (params.get("browseIds") instanceof String) {
                    browseIds = Collections.singletonList((String) params.get("browseIds"));
                    useBrowse = true;
                }
            }

            // 获取模型并根据 browseIds 进行浏览
            RecordSet modelRs = runRs.getMeta().get(modelName);
            if (useBrowse) {
                // The service is then called on the browsed record set instead.
                modelRs = modelRs.browse(browseIds);
            }

            // 根据hasArgs调用服务
            if (!hasArgs) {
                return modelRs.call(serviceName);
            } else {
                return modelRs.call(serviceName, argument);
            }
        } catch (Exception e) {
            // 任务执行失败，处理异常和重试逻辑
            handleTaskFailure(rs, modelName, serviceName, params, e, hasArgs, argument);
            return null;
        }
    }

    /**
     * 处理任务失败时的逻辑：包括失败回调和重试机制
     *
     * @param rs          数据集
     * @param modelName   模型名称
     * @param serviceName 服务名称
     * @param params      扩展参数
     * @param e           异常信息
     * @param hasArgs     是否有参数
     * @param argument    参数值
     */
    private void handleTaskFailure(RecordSet rs, String modelName, String serviceName,
                                   Map<String, Object> params, Exception e, Boolean hasArgs, Object argument) {
        // The exception is also passed as the last argument, so SLF4J logs its stack trace after
        // filling the three placeholders.
        logger.error("任务调度-->实时任务执行失败：模型【{}】，服务【{}】，异常【{}】",
                modelName, serviceName, e.getMessage(), e);

        // 执行失败回调（如果配置了）
        String failedModelName = (String) params.get("failedModelName");
        String failedServiceName = (String) params.get("failedServiceName");
        // The callback runs only when both names are non-blank, and before any retry is scheduled;
        // its own failures are logged and do not stop the retry.
        if (StringUtils.isNotBlank(failedModelName) && StringUtils.isNotBlank(failedServiceName)) {
            performFailedCallback(rs, failedModelName, failedServiceName);
        }

        // 处理重试逻辑
        if (shouldRetry(params)) {
            // shouldRetry sees the count from before this attempt; scheduleRetryTask then
            // increments it in the caller's params map, which is changed in place.
            scheduleRetryTask(rs, modelName, serviceName, params, hasArgs, argument);
        }
    }

    /**
     * 安排重试任务的方法。
     *
     * @param rs          记录集合，用于数据存储或访问数据仓库。
     * @param modelName   模型名称，表示需要重试的任务所属的模型。
     * @param serviceName 服务名称，表示需要重试的具体服务。
     * @param params      参数映射，包含重试任务所需的各种参数。
     * @param hasArgs     指示重试任务是否需要参数。
     * @param argument    重试任务需要的参数。
     */
    private void scheduleRetryTask(RecordSet rs, String modelName, String serviceName,
                                   Map<String, Object> params, Boolean hasArgs, Object argument) {
        // 获取当前已重试次数和重试间隔（以毫秒为单位）
        int currentRetryCount = (int) params.getOrDefault("alreadyRetryCount", 0) + 1;
        // Any number is taken (a JSON call gives an Integer, Java callers a Long).
        long retryIntervalMillis = ((Number) params.getOrDefault("retryIntervalMillis", 2000L)).longValue();

        // 重试间隔小于32秒（32000毫秒）时递增为2倍
        if (retryIntervalMillis < 32000L) {
            // Doubling happens before the first retry too: from the default 2000 ms the waits are
            // 4000, 8000, 16000, then 32000 from then on, since 32000 is not below the limit. An
            // interval of 20000 becomes 40000 once and stays there.
            retryIntervalMillis = retryIntervalMillis * 2;
        }

        // 更新重试次数和重试间隔
        params.put("alreadyRetryCount", currentRetryCount);
        // Written back to params, so a later call with the same map continues the count and
        // interval; the retry itself runs as a delayed job named retry_model_service through
        // executeTask, with no extend_args, on the general pool.
        params.put("retryIntervalMillis", retryIntervalMillis);

        // 记录重试日志
        logger.info("任务调度-->实时任务正在进行第【{}】次重试,重试间隔为【{}】毫秒", currentRetryCount, retryIntervalMillis);

        // 创建定时任务名称，用于标识此次重试任务
        String jobName = String.format("retry_%s_%s", modelName, serviceName);

        // 根据是否有参数，选择相应的延时任务调度方法
        if (hasArgs) {
            // 如果有参数，调用带参数的延时任务调度方法
            delay_with_args(rs, jobName, modelName, serviceName, argument, retryIntervalMillis, null);
        } else {
            // 如果没有参数，调用不带参数的延时任务调度方法
            delay(rs, jobName, modelName, serviceName, retryIntervalMillis, null);
        }
    }

    /**
     * 判断任务是否应该重试的方法
     *
     * @param params 包含重试参数的映射
     * @return 如果应该重试则返回true，否则返回false
     */
    private boolean shouldRetry(Map<String, Object> params) {
        // 从params中获取是否允许重试、重试次数和已经重试的次数
        Boolean failedRetry = (Boolean) params.getOrDefault("failedRetry", false);
        // failedRetry defaults to false, so retries must be asked for; failedRetryCount defaults
        // to 3, and a negative value means no limit. Example: a count of 3 allows retries while
        // alreadyRetryCount is 0, 1 or 2. Values are cast directly, so they must be Boolean and
        // Integer.
        Integer retryCount = (Integer) params.getOrDefault("failedRetryCount", 3);
        Integer alreadyRetryCount = (Integer) params.getOrDefault("alreadyRetryCount", 0);

        // 判断是否应该重试：允许重试，且重试次数为负数（不限次数）或已经重试的次数小于重试次数
        return failedRetry && (retryCount < 0 || alreadyRetryCount < retryCount);
    }

    /**
     * 执行失败回调的方法。
     * 当任务执行失败时，此方法将被调用，以执行预定义的回调服务。
     *
     * @param runRs              记录集，用于存储和管理任务执行过程中的数据。
     * @param failedModelName    模型名称，指定需要调用服务的模型。
     * @param failedServiceName  服务名称，指定在模型中需要执行的具体服务。
     */
    private void performFailedCallback(RecordSet runRs, String failedModelName, String failedServiceName) {
        // Calls the callback service with no arguments in the given rs's context; an exception is
        // caught and logged, so the callback does not stop the rest of the failure handling.
        try {
            // 尝试获取指定模型，并调用其服务
            runRs.getMeta().get(failedModelName).call(failedServiceName);
        } catch (Exception ex) {
            // 当调用失败时，记录错误日志
            logger.error("任务调度-->实时任务失败回调执行失败，任务模型服务【{}.{}】，回调模型服务【{}.{}】",
                    failedModelName, failedServiceName, failedModelName, failedServiceName);
        }
    }

    /**
     * 通用方法：提交任务到线程池
     *
     * @param jobRank     任务等级
     * @param task        任务
     * @param modelName   模型名称
     * @param serviceName 服务名称
     */
    private void submitTaskToThreadPool(int jobRank, Runnable task, String modelName, String serviceName) {
        // execute runs the Runnable as is; its outcome is reported through the CompletableFuture
        // that the task completes.
        try {
            (jobRank == 1 ? coreThreadPool : generalThreadPool).execute(task);
        } catch (RejectedExecutionException e) {
            if (jobRank == 1) {
                // A rejected real-time task never runs; the rejection is counted, logged and passed
                // on to the caller.
                coreRejectedCount.incrementAndGet();
            } else {
                generalRejectedCount.incrementAndGet();
            }
            // The exception fills the third placeholder, so its text rather than a stack trace is
            // logged.
            logger.error("任务调度-->实时任务触发拒绝策略：模型【{}】，服务【{}】，信息【{}】",
                    modelName, serviceName, e);
            throw e;
        }
    }

    /**
     * 采样所有线程，并返回包含线程信息的映射。
     * 该方法通过 ThreadMXBean 接口获取当前所有线程的信息，然后筛选并创建一个映射，
     * 其中键为线程的 ID，值为包含线程 CPU 时间和线程名称的映射。
     *
     * @return 包含线程信息的映射，键为线程 ID，值为包含 CPU 时间和线程名称的映射。
     */
    private static Map<Long, Map<String, Object>> sampleAllThreads() {
        // 通过 ThreadMXBean 接口获取所有线程的信息
        ThreadInfo[] threads = threadMXBean.dumpAllThreads(true, true);
        // 创建一个映射用于存储筛选后的线程信息
        Map<Long, Map<String, Object>> result = new HashMap<>();
        // 遍历所有线程，筛选出特定前缀的线程，并将它们的信息添加到结果映射中
        for (int i = 0; i < threads.length; i++) {
            final ThreadInfo thread = threads[i];
            // Only threads of the two pools, named by initThreadPool with the iiot_thread prefix,
            // are sampled.
            if (thread.getThreadName().startsWith("iiot_thread")) {
                long threadId = thread.getThreadId();
                // CPU time is in nanoseconds and can be -1, which monitorThreads filters out; a
                // thread that ended after the dump also yields -1.
                long cpuTime = threadMXBean.getThreadCpuTime(threadId);
                result.put(threadId, new HashMap<String, Object>() {{
                    put("cpuTime", cpuTime);
                    put("threadName", thread.getThreadName());
                }});
            }
        }
        // Keys are thread ids, so monitorThreads can match the same thread across two samples even
        // if names repeat.
        return result;
    }
}
