/*
 * Schedules named jobs that call a service on another model, either once after a delay or
 * repeatedly. A shared Netty hashed wheel timer does the waiting and a shared thread pool does the
 * running. Every public scheduling method goes through executeTask, which finds or creates the
 * job's iiot_time_window_task_info record, marks it executing, and registers a timer entry; the
 * returned Timeout is stored in TaskUtil.taskMap under the record id so cancellation can reach it.
 * When the timer fires, the work goes to the pool, where doTask runs the optional pre service, the
 * main service and the optional post service in a fresh Meta, records timing and status, and on
 * failure may queue a retry job with a growing interval.
 */
package com.lanrilor.iiot.apps.ruleengine.model.timewindow.task;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.SDK;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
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

@SDK.Model(name = "iiot_time_window_task_scheduler", type = SDK.Model.ModelType.Data, displayName = "数据编织任务调度模型")
public class TaskScheduler {
	
	static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);
	// 采用netty的时间轮实现任务调度
	static HashedWheelTimer wheel_timer = null;
	// 被线程池拒绝的任务数量统计
	private static AtomicLong coreRejectedCount = new AtomicLong(0L);
	private static int core_corePoolSize = 8;
	private static int core_maxPoolSize = 16;
	/**
	 * Static, so all instances and timer callbacks share one pool, and each constructor call
	 * replaces it with a new executor.
	 */
	public static ThreadPoolExecutor coreThreadPool;
	
	public TaskScheduler() {
		this.initThreadPool();
	}
	
	/**
	 * 执行延时任务(有参数)
	 *
	 * @param rs           内置record对象
	 * @param jobName      任务名称，任务唯一标识符
	 * @param modelName    模型名称
	 * @param serviceName  服务名称
	 * @param argument     入参
	 * @param delayTime    任务延时执行时间，单位：ms
	 * @param extendArgs   扩展参数
	 */
	@SDK.MethodService(name = "delayWithArgs",description = "执行延时任务(有参数)")
	public void delayWithArgs(RecordSet rs, String jobName, String modelName, String serviceName, Object argument, long delayTime, Map<String, Object> extendArgs) {
		// The flags tell executeTask to pass argument to the service and to fire only once. A
		// delayTime of 0 fires on the next timer tick.
		this.executeTask(rs, jobName, modelName, serviceName, true, argument, delayTime, extendArgs, false);
	}
	
	/**
	 * 执行周期性任务(有参数)
	 *
	 * @param rs           内置record对象
	 * @param jobName      任务名称，任务唯一标识符
	 * @param modelName    模型名称
	 * @param serviceName  服务名称
	 * @param argument     入参
	 * @param periodTime   任务执行周期，单位：ms
	 * @param extendArgs   扩展参数
	 */
	@SDK.MethodService(name = "cycleWithArgs",description = "执行周期性任务(有参数)")
	public void cycleWithArgs(RecordSet rs, String jobName, String modelName, String serviceName, Object argument, long periodTime, Map<String, Object> extendArgs) {
		// Same path as delayWithArgs, but the callback re-registers itself every periodTime ms
		// until the job's status reads canceled. The first run also waits one full period.
		this.executeTask(rs, jobName, modelName, serviceName, true, argument, periodTime, extendArgs, true);
	}
	
	/**
	 * 执行延时任务(无参数)
	 *
	 * @param rs           内置record对象
	 * @param jobName      任务名称，任务唯一标识符
	 * @param modelName    模型名称
	 * @param serviceName  服务名称
	 * @param delayTime    任务延时执行时间，单位：ms
	 * @param extendArgs   扩展参数
	 */
	@SDK.MethodService(name = "delay",description = "执行延时任务(无参数)")
	public void delay(RecordSet rs, String jobName, String modelName, String serviceName, long delayTime, Map<String, Object> extendArgs) {
		// hasArgs is false and argument null, so doTask calls the service with no parameters.
		this.executeTask(rs, jobName, modelName, serviceName, false, null, delayTime, extendArgs, false);
	}
	
	/**
	 * 执行周期性任务(无参数)
	 *
	 * @param rs           内置record对象
	 * @param jobName      任务名称，任务唯一标识符
	 * @param modelName    Model名称
	 * @param serviceName  服务名称
	 * @param periodTime   任务执行周期，单位：ms
	 * @param extendArgs   扩展参数
	 */
	@SDK.MethodService(name = "cycle",description = "执行周期性任务(无参数)")
	public void cycle(RecordSet rs, String jobName, String modelName, String serviceName, long periodTime, Map<String, Object> extendArgs) {
		this.executeTask(rs, jobName, modelName, serviceName, false, null, periodTime, extendArgs, true);
	}
	
	/**
	 * 任务取消
	 *
	 * @param rs      内置record对象
	 * @param jobName 任务名称，任务唯一标识符
	 */
	public void cancelTask(RecordSet rs, String jobName) {
		// Looks the job up by its unique name and delegates to TaskInfo.cancelTask, which cancels
		// the pending timeout and sets status canceled. An unknown name only logs a warning.
		RecordSet job = rs.getMeta().get("iiot_time_window_task_info").find(
			Filter.equal("name", jobName),
			1,
			0,
			""
		);
		if (!Objects.isNull(job) && job.any()) {
			job.call("cancelTask");
		} else {
			logger.warn("{}->cancelTask 未找到【{}】的调度任务，取消结束", "iiot_time_window_task_scheduler", jobName);
		}
	}
	
	/**
	 * 执行任务
	 *
	 * @param rs              内置record对象
	 * @param jobName         任务名称，任务唯一标识符
	 * @param modelName       任务指定模型名称
	 * @param serviceName     任务指定服务名称
	 * @param hasArgs         是否有入参
	 * @param argument        入参
	 * @param time            延时时间或执行周期
	 * @param extendArgs      扩展参数
	 * @param isCycle         是否周期性任务
	 */
	private void executeTask(RecordSet rs, String jobName, String modelName, String serviceName, Boolean hasArgs, Object argument, long time, Map<String, Object> extendArgs, boolean isCycle) {
		// All checks run before any record is created, so a rejected call leaves neither a job
		// record nor a timer entry. A time of 0 is allowed.
		if (StringUtils.isBlank(jobName)) {
			throw new IllegalArgumentException("任务名称不能为空");
		}
		if (StringUtils.isBlank(modelName)) {
			throw new IllegalArgumentException("执行模型名称不能为空");
		}
		if (StringUtils.isBlank(serviceName)) {
			throw new IllegalArgumentException("执行服务名称不能为空");
		}
		if (time < 0) {
			throw new IllegalArgumentException("时间不能小于0");
		}
		// 获取任务
		RecordSet job = (RecordSet) rs.getMeta().get("iiot_time_window_task_info").call("getJob",

				jobName,
				modelName,
				serviceName
		);
		// 执行任务
		job.call("startTask");
		// 任务类
		ThreadPoolExecutor executor = coreThreadPool;
		// The callback runs on the timer thread and only submits to the pool, so a slow service
		// does not hold up other timers. If the pool rejects the submission, the run is skipped
		// and only counted, and a cyclic job is not re-registered.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run(Timeout timeout) {
				try {
					executor.submit(() -> {
						// Each run opens its own Meta, closed by try-with-resources, so it does
						// not share the scheduling call's context.
						try (Meta meta = rs.getMeta().createNewMeta()) {
							RecordSet taskRecordSet = meta.get("iiot_task_scheduler");
							TaskScheduler.this.doTask(taskRecordSet, jobName, modelName, serviceName, hasArgs, argument, extendArgs, isCycle);
							// 周期性任务未取消时重新加入时间轮
							if (isCycle) {
								// Reads status from the job record captured when the job was
								// scheduled. doTask's finally block has already removed this job's
								// taskMap entry, so the put below restores a cancellable handle
								// for the next run, reusing this same TimerTask and period.
								String status = job.getStr("status");
								if (!"canceled".equals(status)) {
									TaskUtil.taskMap.put(job.getId(), wheel_timer.newTimeout(this, time, TimeUnit.MILLISECONDS));
								}
							}
						} catch (Exception ex) {
							// Errors in the pooled run must be logged here, or they would stay
							// inside the Future returned by submit, which nothing reads.
							logger.error("{}-> 定时任务执行异常，{},{},{},{},{},{},{},{}", "iiot_time_window_task_scheduler", jobName, modelName, serviceName, hasArgs, argument, time, extendArgs, isCycle, ex);
						}
					});
				} catch (RejectedExecutionException e) {
					coreRejectedCount.incrementAndGet();
				}
			}
		};
		// 启动任务
		this.initWheelTimer();
		// wheel_timer starts as null, so initWheelTimer must run before newTimeout. The handle is
		// keyed by job record id, so scheduling the same job name again replaces the stored
		// handle.
		TaskUtil.taskMap.put(job.getId(), wheel_timer.newTimeout(timerTask, time, TimeUnit.MILLISECONDS));
	}
	
	/**
	 * 执行工作方法
	 *
	 * @param rs          内置record对象
	 * @param jobName     工作名称
	 * @param modelName   执行模型名称
	 * @param serviceName 执行模型中的服务名称
	 * @param hasArgs     是否有入参
	 * @param argument    任务执行的入参
	 * @param extendArgs  扩展参数，可设置前/后置任务
	 * @param isPeriod    是否为周期性任务
	 */
	private void doTask(RecordSet rs, String jobName, String modelName, String serviceName, Boolean hasArgs, Object argument, Map<String, Object> extendArgs, Boolean isPeriod) {
		// Re-reads the job through the run's own Meta before deciding whether to run; getJob
		// recreates the record if none exists with this name.
		RecordSet job = (RecordSet) rs.getMeta().get("iiot_time_window_task_info").call("getJob",

				jobName,
				modelName,
				serviceName
		);
		String status = job.getStr("status");
		// 如果任务被取消了
		if ("canceled".equals(status)) {
			// This return comes before the try, so the finally block does not run here; cancelTask
			// has already removed the taskMap entry.
			logger.info("{}->doTask {}任务 [{}] 已取消，调度结束", "iiot_time_window_task_scheduler", isPeriod ? "定时" : "延时", jobName);
			return;
		}
		try {
			long startTime = System.currentTimeMillis();
			// start_time is taken before the pre service, so the measured time covers the pre,
			// main and post services and the commit.
			job.set("start_time", startTime);
			// 前置任务，支持IIoT中所有模型
			if (!Objects.isNull(extendArgs) && extendArgs.containsKey("pre_execute_model") && extendArgs.containsKey("pre_execute_service")) {
				// The hook runs only when both keys are present. Their values must be Strings, or
				// the cast throws, which lands in the catch below and can trigger a retry.
				String preModelName = (String) extendArgs.get("pre_execute_model");
				String preServiceName = (String) extendArgs.get("pre_execute_service");
				rs.getMeta().get(preModelName).call(preServiceName);
			}
			// 执行任务，支持IIoT中所有模型
			if (!hasArgs) {
				rs.getMeta().get(modelName).call(serviceName);
			} else {
				// When hasArgs is true, argument is always passed as the single parameter, even
				// when it is null.
				rs.getMeta().get(modelName).call(serviceName, argument);
			}
			// 后置任务，支持IIoT中所有模型
			if (!Objects.isNull(extendArgs) && extendArgs.containsKey("post_execute_model") && extendArgs.containsKey("post_execute_service")) {
				String postModelName = (String) extendArgs.get("post_execute_model");
				String postServiceName = (String) extendArgs.get("post_execute_service");
				rs.getMeta().get(postModelName).call(postServiceName);
			}
			// The commit happens only after all three services succeed. An exception in any of
			// them skips the commit, the timing update and the executed status.
			rs.getMeta().commit();
			long endTime = System.currentTimeMillis();
			long milliseconds = endTime - startTime;
			// Example: start 1000 and end 1250 give a last_execution_time of 250 ms. Cyclic jobs
			// are also set to executed after each successful run.
			job.update(new HashMap<String, Object>() {{
				put("end_time", endTime);
				put("last_execution_time", milliseconds);
				put("status", "executed");
			}});
			logger.debug("{}->doTask {}任务【{}】调度成功，模型【{}】,服务【{}】,执行总耗时{}毫秒", "iiot_time_window_task_scheduler", isPeriod ? "定时" : "延时", jobName, modelName, serviceName, milliseconds);
			rs.getMeta().close();
		} catch (Exception ex) {
			logger.error("{}->doTask {}任务【{}】调度失败，模型【{}】,服务【{}】,错误信息：{}", "iiot_time_window_task_scheduler", isPeriod ? "定时" : "延时", jobName, modelName, serviceName, ex.getMessage(), ex);
			// The retry receives the same extendArgs map, so the counters written by
			// scheduleRetryTask carry into the next failure's shouldRetry check.
			if (this.shouldRetry(extendArgs)) {
				this.scheduleRetryTask(rs, modelName, serviceName, extendArgs, hasArgs, argument);
			}
			rs.getMeta().close();
		} finally {
			// Runs after both success and failure, so a finished one-shot job stops counting in
			// getTaskSize. A retry registers its own entry under the retry job's record id.
			TaskUtil.taskMap.remove(job.getId());
		}
	}
	
	/**
	 * 初始化Core线程池
	 */
	private void initThreadPool() {
		// Daemon threads at maximum priority with indexed names, so pool threads do not keep the
		// JVM alive.
		ThreadFactory coreThreadFactory = new ThreadFactoryBuilder().setNameFormat("iiot_time_window_task_scheduler_core-%d")
			.setPriority(Thread.MAX_PRIORITY)
			.setDaemon(true)
			.build();
		// The pool keeps 8 threads and queues up to 10000 tasks. It grows toward 16 threads only
		// once the queue is full; past that, submit throws RejectedExecutionException, counted in
		// coreRejectedCount. Extra threads stop after 60 s idle.
		coreThreadPool = new ThreadPoolExecutor(
			core_corePoolSize,
			core_maxPoolSize,
			60L, TimeUnit.SECONDS,
			new LinkedBlockingDeque<>(10000),
			coreThreadFactory
		);
	}
	
	/**
	 * 生成时间轮定时器
	 */
	private static void initWheelTimer() {
		// Created once; later calls keep the existing timer and its settings.
		if (Objects.nonNull(wheel_timer)) {
			return;
		}
		// 默认时间间隔500ms
		long tickDuration = 500L;
		// 默认槽位数量，这里为60w
		int wheelSize = 600000;
		try {
			// A missing or blank setting keeps the default, and a non-numeric one is logged while
			// the default stays. The wheel size setting below follows the same rule.
			String duration = ConfigUtils.get("iiot_ruleengine.wheeltimer.tickduration");
			if (StringUtils.isNotBlank(duration)) {
				tickDuration = Long.parseLong(duration);
			}
			logger.info("{}->时间轮时间间隔配置为{}毫秒", "iiot_time_window_task_scheduler", tickDuration);
		} catch (NumberFormatException ex) {
			logger.warn("{}->时间轮时间间隔配置有误，已设置为默认值{}毫秒", "iiot_time_window_task_scheduler", tickDuration);
		}
		try {
			String size = ConfigUtils.get("iiot_ruleengine.wheeltimer.wheelsize");
			if (StringUtils.isNotBlank(size)) {
				wheelSize = Integer.parseInt(size);
			}
			logger.info("{}->每个时间轮的槽位数量配置为{}", "iiot_time_window_task_scheduler", wheelSize);
		} catch (NumberFormatException ex) {
			logger.warn("{}->时间轮的槽位数量配置有误，已设置为默认值{}", "iiot_time_window_task_scheduler", wheelSize);
		}
		// A single daemon thread drives the wheel and runs every timer callback, so callbacks must
		// stay short and the timer never blocks shutdown.
		ThreadFactory threadFactory = runnable -> {
			Thread thread = new Thread(runnable, "iiotTimeWindowHashedWheelTimer-Thread");
			thread.setDaemon(true);
			return thread;
		};
		// Runs are triggered only on tick boundaries, so delays are accurate to about one
		// tickDuration, 500 ms by default.
		wheel_timer = new HashedWheelTimer(threadFactory, tickDuration, TimeUnit.MILLISECONDS, wheelSize);
		wheel_timer.start();
	}
	
	/**
	 * 失败重试
	 *
	 * @param rs          内置record对象
	 * @param modelName   执行模型名称
	 * @param serviceName 执行模型中的服务名称
	 * @param params      任务执行参数
	 * @param hasArgs     是否有入参
	 * @param argument    任务执行的入参
	 */
	private void scheduleRetryTask(RecordSet rs, String modelName, String serviceName, Map<String, Object> params, Boolean hasArgs, Object argument) {
		// 获得已经重试的次数，因为是新任务，所以已经重试次数需要+1
		int currentRetryCount = ((Integer) params.getOrDefault("alreadyRetryCount", 0)) + 1;
		// The stored values must be an Integer and a Long, or the casts throw ClassCastException.
		// The interval doubles while below 32000 ms: the default 2000 gives 4000, then 8000, 16000
		// and 32000, and stays at 32000 after that.
		long retryIntervalMillis = ((Long) params.getOrDefault("retryIntervalMillis", 2000L));
		if (retryIntervalMillis < 32000L) {
			retryIntervalMillis = retryIntervalMillis * 2L;
		}
		// Writes into the caller's extendArgs, which is the map handed to the retry job, so counts
		// and intervals add up across attempts.
		params.put("alreadyRetryCount", currentRetryCount);
		params.put("retryIntervalMillis", retryIntervalMillis);
		logger.info("{}任务调度-->实时任务【{}.{}】正在进行第【{}】次重试,重试间隔为【{}】毫秒", "iiot_time_window_task_scheduler", modelName, serviceName, currentRetryCount, retryIntervalMillis);
		// All retries for one model and service share this name, so getJob gives them one task
		// record.
		String jobName = String.format("retry_%s_%s", modelName, serviceName);
		if (hasArgs) {
			this.delayWithArgs(rs, jobName, modelName, serviceName, argument, retryIntervalMillis, params);
		} else {
			this.delay(rs, jobName, modelName, serviceName, retryIntervalMillis, params);
		}
	}
	
	/**
	 * 判断是否需要重试
	 *
	 * @param params 延时任务参数
	 * @return boolean 是否需要重试
	 */
	private boolean shouldRetry(Map<String, Object> params) {
		if (MapUtils.isEmpty(params)) {
			return false;
		}
		// Retries only when failedRetry is true. failedRetryCount defaults to 3, and a negative
		// value means no limit. With 3, an alreadyRetryCount of 0, 1 or 2 allows a retry and 3
		// stops, so at most three retries follow the first failure.
		Boolean failedRetry = (Boolean) params.getOrDefault("failedRetry", false);
		Integer retryCount = (Integer) params.getOrDefault("failedRetryCount", 3);
		Integer alreadyRetryCount = (Integer) params.getOrDefault("alreadyRetryCount", 0);
		return failedRetry && (retryCount < 0 || alreadyRetryCount < retryCount);
	}
	
}
