/*
 * Runs rule-engine nodes on cron schedules through one Quartz scheduler kept in the scheduler
 * field. The constructor and start build that scheduler with a custom thread pool class and a
 * thread count read from system config, 80 when the value is missing or not numeric.
 * executeWithArgs registers a job and trigger keyed ruleEngineId:versionId:nodeId. On each firing
 * Quartz creates an InjectTask, which calls the given model service with the rule ids and the
 * average gap between firings. cancelWithArgs deletes a job by that same key, stop shuts the
 * scheduler down until start rebuilds it, and the getters report running jobs and group names.
 */
package com.lanrilor.iiot.apps.ruleengine.model.scheduler;

import com.lanrilor.iiot.apps.ruleengine.utils.SysConfigUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.orm.Ignore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 时间调度模型
 *
 */
@Model(name = "iiot_cron_scheduler", type = Model.ModelType.Data, displayName = "Cron任务调度模型")
public class CronScheduler extends BaseModel<CronScheduler> {

    private final static Logger LOGGER = LoggerFactory.getLogger(CronScheduler.class);

    // 任务调度器
    @Ignore
    private Scheduler scheduler;

    /**
     * Any SchedulerException is only logged, so the instance can exist with scheduler null or not
     * started; start later rebuilds it only when it is null or shut down.
     */
    public CronScheduler() {
        try {
            int cronExecutorSize = 0;
            Meta meta = BaseContextHandler.getMeta();
            if (meta != null) {
                // 从系统个性化配置引擎中获取自定义线程池大小
                String strCronExecutorSize = SysConfigUtils.getByKeyOrDefault(meta, "ruleengine.inject_node.cron_executor_size", String.valueOf(80));
                if (org.apache.commons.lang.StringUtils.isNumeric(strCronExecutorSize)) {
                    cronExecutorSize = Integer.parseInt(strCronExecutorSize);
                } else {
                    cronExecutorSize = 80;
                }

            } else {
                cronExecutorSize = 80;
            }
            // 初始化Quartz配置,用于维护线程池的数量一致性
            Properties props = new Properties();
            props.put("org.quartz.threadPool.threadCount", String.valueOf(cronExecutorSize));
            // Quartz instantiates this class by name and sets its threadCount property from the
            // value above.
            props.put("org.quartz.threadPool.class", "com.lanrilor.iiot.apps.ruleengine.model.scheduler.CustomQuartzThreadPool");
            // 初始化时间调度器
            StdSchedulerFactory factory = new StdSchedulerFactory();
            factory.initialize(props);
            // Only these two properties are supplied, so no job store is named and Quartz falls
            // back to its in-memory store; scheduled jobs are not persisted.
            scheduler = factory.getScheduler();
            scheduler.start();
        } catch (SchedulerException e) {
            LOGGER.error("规则引擎-->初始化CronScheduler实例失败", e);
        }
    }

    /**
     * Although exposed under the service name execute, this method only resizes: it asks
     * CustomQuartzThreadPool for the instance matching this scheduler's name and changes its
     * thread count, doing nothing when null comes back.
     */
    @MethodService(name = "execute", description = "执行QuartzCron周期性任务")
    public void updateCronExecutorSize(RecordSet rs, int cronExecutorSize) {
        try {
            String schedulerName = scheduler.getSchedulerName();
            CustomQuartzThreadPool threadPool = CustomQuartzThreadPool.getInstance(schedulerName);
            if(threadPool != null){
                // 当存在正常调度实例中的时候，将其自定义化线程池大小进行更新
                threadPool.setThreadCount(cronExecutorSize);
            }

        } catch (SchedulerException e) {
            LOGGER.error("规则引擎-->更新Cron线程池大小失败", e);
        }

    }

    @MethodService(name = "executeWithArgs", description = "执行QuartzCron周期性任务")
    public void executeWithArgs(RecordSet rs,
                                String modelName, String serviceName,
                                String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId, String cronExpression) {
        executeTask(rs, modelName, serviceName, ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId, cronExpression);
    }

    private void executeTask(RecordSet rs,
                             String modelName, String serviceName,
                             String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId, String cronExpression) {
        // Blank model or service names fail at once with a RuntimeException, before any job data
        // is built.
        if (StringUtils.isBlank(modelName)) {
            throw new RuntimeException("模型名称需非空");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new RuntimeException("服务名称需非空");
        }
        // An invalid cronExpression makes CronScheduleBuilder throw a RuntimeException, which the
        // SchedulerException catch below does not handle, so it reaches the caller.
        try {
            // 构建即将执行的任务信息
            JobDataMap jobDataMap = new JobDataMap();
            // The RecordSet given here is stored with the job and reused on every later firing.
            jobDataMap.put("rs", rs);
            jobDataMap.put("modelName", modelName);
            jobDataMap.put("serviceName", serviceName);
            jobDataMap.put("ruleEngineId", ruleEngineId);
            jobDataMap.put("ruleEngineCurrentVersionId", ruleEngineCurrentVersionId);
            jobDataMap.put("ruleEngineNodeId", ruleEngineNodeId);

            // The same key names both job and trigger in Quartz's default group; ids r1, v2 and n3
            // give r1:v2:n3. Scheduling a key that already exists fails with a SchedulerException,
            // which is only logged below.
            String name = ruleEngineId + ":" + ruleEngineCurrentVersionId + ":" + ruleEngineNodeId;
            // 创建任务触发器
            Trigger trigger = TriggerBuilder
                                .newTrigger()
                                .withIdentity(name)
                                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                                .build();

            // 每次Cron会话的平均时间窗口大小
            long windowSeconds = getAverageWindowSeconds(trigger, 10);
            // The average gap is taken from the trigger's upcoming fire times before it is
            // scheduled, and the job passes it on as windowSeconds.
            jobDataMap.put("windowSeconds", windowSeconds);

            // 创建Job任务
            JobDetail job = JobBuilder
                                .newJob(InjectTask.class)
                                .withIdentity(name)
                                .usingJobData(jobDataMap)
                                .build();

            // 调度器提交调度任务
            scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException e) {
            LOGGER.error("规则引擎-->任务调度模型【iiot_cron_scheduler】执行【{}.{}】失败，流程: {}，版本: {}, 节点: {}", modelName, serviceName, ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId, e);
        }
    }

    @MethodService(name = "cancelWithArgs", description = "取消QuartzCron周期性任务")
    public void cancelWithArgs(RecordSet rs,
                               String modelName, String serviceName,
                               String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId){
        cancelTask(rs, modelName, serviceName, ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
    }

    private void cancelTask(RecordSet rs,
                            String modelName, String serviceName,
                            String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId){
        if (StringUtils.isBlank(modelName)) {
            throw new RuntimeException("模型名称需非空");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new RuntimeException("服务名称需非空");
        }
        try {
            // 定位运行时任务
            String name = ruleEngineId + ":" + ruleEngineCurrentVersionId + ":" + ruleEngineNodeId;
            // The JobDetail is built only to obtain a JobKey equal to the scheduled one. deleteJob
            // removes that job together with its trigger, and returns false for an unknown key,
            // which is ignored here.
            JobDetail job = JobBuilder
                                .newJob(InjectTask.class)
                                .withIdentity(name)
                                .build();
            // 取消调度任务
            scheduler.deleteJob(job.getKey());
        } catch (SchedulerException e) {
            LOGGER.error("规则引擎-->任务调度模型【iiot_cron_scheduler】取消【{}.{}】失败，流程: {}，节点: {}", modelName, serviceName, ruleEngineId, ruleEngineNodeId, e);
        }
    }

    @MethodService(name = "stop", description = "停止任务调度器")
    public void stop() {
        if (scheduler != null) {
            try {
                // shutdown() returns without waiting for running jobs; if the scheduler still does
                // not report shut down, shutdown(true) waits for them to finish.
                scheduler.shutdown();
                if (!scheduler.isShutdown()) {
                    scheduler.shutdown(true);
                }
            } catch (SchedulerException e) {
                try {
                    scheduler.shutdown(true);
                } catch (SchedulerException ex) {
                    // ignore
                }
                // After a failed shutdown the current thread's interrupt flag is set, so code
                // further up the same thread can observe it.
                Thread.currentThread().interrupt();
            }
            LOGGER.info("规则引擎-->任务调度模型【iiot_cron_scheduler】停止调度器失败");
        }
    }

    @MethodService(name = "start", description = "启动任务调度器")
    public void start() {
        try {
            // Only a missing or shut-down scheduler is rebuilt; on a running one this method has
            // no effect.
            if (scheduler == null || scheduler.isShutdown()) {
                int cronExecutorSize = 0;
                Meta meta = BaseContextHandler.getMeta();
                if (meta != null) {
                    // 从系统个性化配置引擎中获取自定义线程池大小
                    String strCronExecutorSize = SysConfigUtils.getByKeyOrDefault(meta, "ruleengine.inject_node.cron_executor_size", String.valueOf(80));
                    if (org.apache.commons.lang.StringUtils.isNumeric(strCronExecutorSize)) {
                        cronExecutorSize = Integer.parseInt(strCronExecutorSize);
                    } else {
                        cronExecutorSize = 80;
                    }

                } else {
                    cronExecutorSize = 80;
                }
                // 初始化Quartz配置,用于维护线程池的数量一致性
                Properties props = new Properties();
                props.put("org.quartz.threadPool.threadCount", String.valueOf(cronExecutorSize));
                props.put("org.quartz.threadPool.class", "com.lanrilor.iiot.apps.ruleengine.model.scheduler.CustomQuartzThreadPool");
                // 初始化时间调度器
                StdSchedulerFactory factory = new StdSchedulerFactory();
                factory.initialize(props);
                // A shut-down scheduler is dropped from Quartz's repository, so this yields a new
                // instance with an empty in-memory store, and every earlier schedule must be
                // registered again.
                scheduler = factory.getScheduler();
                scheduler.start();
                LOGGER.info("规则引擎-->任务调度模型【iiot_cron_scheduler】重新启动调度器");
            }

        } catch (SchedulerException e) {
            LOGGER.error("规则引擎-->任务调度模型【iiot_cron_scheduler】重新启动调度器失败", e);
        }
    }

    /**
     * 具体定义执行任务注入器(实现Job接口)
     */
    public static class InjectTask implements Job {

        /**
         * Quartz's default job factory creates a new InjectTask for each firing and fills these
         * fields through the setters below, matched by JobDataMap key name; a key with no matching
         * setter leaves its field unset.
         */
        private RecordSet rs;               // 引擎对象
        private String modelName;           // 待执行模型名称
        private String serviceName;         // 待执行模型服务名称

        private String ruleEngineId;                // 规则引擎ID
        private String ruleEngineCurrentVersionId;  // 规则引擎版本ID
        private String ruleEngineNodeId;            // 规则引擎节点ID

        /**
         * Seconds between firings, averaged when the job was scheduled, or -1 when fewer than two
         * fire times were found.
         */
        private long windowSeconds;         // 相邻两次时间调度的平均时间窗口

        public void setRs(RecordSet rs) {
            this.rs = rs;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public void setRuleEngineId(String ruleEngineId) {
            this.ruleEngineId = ruleEngineId;
        }

        public void setRuleEngineCurrentVersionId(String ruleEngineCurrentVersionId) {
            this.ruleEngineCurrentVersionId = ruleEngineCurrentVersionId;
        }

        public void setRuleEngineNodeId(String ruleEngineNodeId) {
            this.ruleEngineNodeId = ruleEngineNodeId;
        }

        public void setWindowSeconds(long windowSeconds) {
            this.windowSeconds = windowSeconds;
        }

        @Override
        public void execute(JobExecutionContext context) {
            try {
                // The target service receives one map with the three ids and windowSeconds. Any
                // exception is logged here and not rethrown, so the trigger keeps firing on
                // schedule.
                rs.getMeta().get(modelName).call(serviceName,
                    new HashMap<String, Object>() {{
                        put("rule_engine_id", ruleEngineId);
                        put("rule_engine_current_version_id", ruleEngineCurrentVersionId);
                        put("rule_engine_node_id", ruleEngineNodeId);
                        put("windowSeconds", windowSeconds);
                    }});
            } catch (Exception e) {
                LOGGER.error("规则引擎-->任务调度模型【iiot_cron_scheduler】执行任务【{}.{}】失败，流程: {}，节点: {}", modelName, serviceName, ruleEngineId, ruleEngineNodeId, e);
            }
        }

    }

    @MethodService(name = "getExecutionJobs", description = "获取正在执行的作业列表")
    public List<String> getExecutionJobs(RecordSet rs) {
        // Each entry is group_name; jobs from this class sit in the DEFAULT group, so ids r1, v2
        // and n3 show as DEFAULT_r1:v2:n3. Only jobs running at this moment are listed, and a
        // lookup error gives an empty list.
        List<String> jobs = new ArrayList<>();
        try {
            List<JobExecutionContext> jobExecutionContextList = scheduler.getCurrentlyExecutingJobs();
            for(JobExecutionContext jobExecutionContext : jobExecutionContextList){
                JobDetail jobDetail = jobExecutionContext.getJobDetail();
                JobKey jobKey = jobDetail.getKey();
                jobs.add(jobKey.getGroup() + "_" + jobKey.getName());
            }
        } catch (SchedulerException e) {
            LOGGER.error("规则引擎-->任务调度模型【iiot_cron_scheduler】获取正在执行的作业列表失败", e);
        }
        return jobs;
    }

    @MethodService(name = "getJobGroupNames", description = "获取作业组及名称列表")
    public List<String> getJobGroupNames(RecordSet rs) {
        try {
            return scheduler.getJobGroupNames();
        } catch (SchedulerException e) {
            LOGGER.error("规则引擎-->任务调度模型【iiot_cron_scheduler】获取作业组及名称列表失败", e);
        }
        // On failure an empty list is returned instead of null, so callers can iterate without a
        // null check.
        return new ArrayList<>();
    }

    @MethodService(name = "getTriggerGroupNames", description = "获取触发器组及名称列表")
    public List<String> getTriggerGroupNames(RecordSet rs) {
        try {
            return scheduler.getTriggerGroupNames();
        } catch (SchedulerException e) {
            LOGGER.error("规则引擎-->任务调度模型【iiot_cron_scheduler】获取触发器组及名称列表失败", e);
        }
        // As with job groups, an error yields an empty list rather than null.
        return new ArrayList<>();
    }

    /**
     * 获取平均时间窗口长度(相邻两次调度的间隔, 单位: 秒)
     *
     * @param trigger           触发器
     * @param testComputeLength 平均测试长度
     * @return 平均间隔秒数, 调度次数少于两次时返回-1
     */
    private long getAverageWindowSeconds(Trigger trigger, int testComputeLength) {
        // The cast holds because CronScheduleBuilder builds a CronTriggerImpl. With a null
        // calendar, computeFireTimes returns up to testComputeLength upcoming fire times counted
        // from the trigger's start time, which defaults to now.
        CronTriggerImpl cronTriggerImpl = (CronTriggerImpl) trigger;
        List<Date> fireTimes = TriggerUtils.computeFireTimes(cronTriggerImpl, null,testComputeLength);
        // A schedule that fires once or never within the sample has no gap to average.
        if (fireTimes.size() < 2) {
            return -1L;
        }
        long totalInterval = 0L;
        // 计算每n次调度的间隔
        for (int i = 0; i < fireTimes.size() - 1; i++) {
            // Consecutive gaps are summed in milliseconds. For a cron firing every 5 minutes, ten
            // fire times give nine gaps of 300000 ms, and 2700000 / 9 / 1000 = 300; integer
            // division drops any fraction of a second.
            long interval = fireTimes.get(i + 1).getTime() - fireTimes.get(i).getTime();
            totalInterval += interval;
        }

        // 计算平均间隔时间
        return totalInterval / (fireTimes.size() - 1) / 1000;
    }

}
