/*
 * Runs rule-engine injection jobs on Quartz cron schedules as a platform data model whose
 * annotated methods are exposed as services. executeWithArgs packs the target model, service and
 * flow ids into a JobDataMap and schedules an InjectTask under the key "flowId:versionId:nodeId".
 * At each firing, Quartz fills the task's setters from that map, and the task calls the named
 * service on the model found through the RecordSet metadata. cancelWithArgs deletes the job by the
 * same key. stop and start shut down and rebuild the single Quartz scheduler held in the field
 * that every service shares.
 */
package com.lanrilor.iiot.apps.ruleengine.model.scheduler;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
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
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * body为cron语法表达式的任务调度器
 */
@SDK.Model(name = "iiot_cron_scheduler", type = SDK.Model.ModelType.Data, displayName = "Cron任务调度模型")
public class CronScheduler extends Model {

    /**
     * Static so the nested static InjectTask can log with it as well.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(CronScheduler.class);

    /**
     * quartz调度器
     */
    private Scheduler scheduler;

    /**
     * 构造函数
     */
    public CronScheduler() {
        // If initialization throws, the error is only logged and the scheduler field stays null;
        // start() rebuilds it when it is null.
        try {
            //配置调度器参数
            Properties props = new Properties();
            // At most 80 jobs can run at the same time; firings beyond that wait for a free pool
            // thread.
            props.put("org.quartz.threadPool.threadCount", "80");
            props.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");

            //初始化调度器
            StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
            schedulerFactory.initialize(props);
            // The scheduler is created in standby and only begins firing once executeTask calls
            // start() on it.
            this.scheduler = schedulerFactory.getScheduler();
        } catch (SchedulerException e) {
            LOGGER.error("初始化CronScheduler实例失败", e);
        }
    }

    /**
     * 向场景流程中注入数据
     *
     * @param rs         模型
     * @param modelName  模型名称
     * @param serviceName  模型下的服务名称
     * @param ruleEngineId   场景流程id
     * @param ruleEngineCurrentVersionId 场景流程发布版本id
     * @param ruleEngineNodeId 场景流程节点id
     * @param cronExpression cron表达式
     */
    @SDK.MethodService(name = "executeWithArgs", description = "执行QuartzCron周期性任务")
    public void executeWithArgs(RecordSet rs, String modelName, String serviceName, String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId, String cronExpression) {
        // Thin service entry point; all checks and scheduling happen in executeTask.
        executeTask(rs, modelName, serviceName, ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId, cronExpression);
    }

    /**
     * 执行定时任务
     *
     * @param modelName                  模型名称
     * @param serviceName                模型下的服务名称
     * @param ruleEngineId               规则引擎id
     * @param ruleEngineCurrentVersionId 规则引擎执行版本id
     * @param ruleEngineNodeId           规则引擎执行节点id
     * @param cronExpression             计划任务表达式
     */
    private void executeTask(RecordSet rs, String modelName, String serviceName, String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId, String cronExpression) {
        // Blank model or service names are rejected before anything is scheduled, so the exception
        // reaches the service caller rather than being logged.
        if (StringUtils.isBlank(modelName)) {
            throw new RuntimeException("模型名称需非空");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new RuntimeException("服务名称需非空");
        }
        // A cron expression Quartz cannot parse makes cronSchedule throw an unchecked exception,
        // which this catch does not handle, so it also reaches the caller; only SchedulerException
        // is logged here.
        try {
            //构造任务数据字典
            JobDataMap jobDataMap = new JobDataMap();
            // Each key matches a setter on InjectTask, such as "modelName" and setModelName; the
            // Quartz default job factory relies on this to copy values into the task before each
            // run.
            jobDataMap.put("recordSet", rs);
            jobDataMap.put("modelName", modelName);
            jobDataMap.put("serviceName", serviceName);
            jobDataMap.put("ruleEngineId", ruleEngineId);
            jobDataMap.put("ruleEngineCurrentVersionId", ruleEngineCurrentVersionId);
            jobDataMap.put("ruleEngineNodeId", ruleEngineNodeId);

            // Job and trigger share this name in the default group, for example "r1:v2:n3" for
            // flow r1, version v2, node n3; null ids become the text "null". Scheduling the same
            // name twice fails with a SchedulerException that is logged below.
            String name = ruleEngineId + ":" + ruleEngineCurrentVersionId + ":" + ruleEngineNodeId;
            //创建任务
            JobDetail job = JobBuilder.newJob(InjectTask.class)
                    .withIdentity(name)
                    .usingJobData(jobDataMap)
                    .build();
            //创建并设置触发器
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(name)
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                    .build();
            //执行任务
            this.scheduler.scheduleJob(job, trigger);
            //启动调度
            scheduler.start();
        } catch (SchedulerException e) {
            // The exception is passed last so SLF4J logs its stack trace instead of using it for a
            // placeholder.
            LOGGER.error("任务调度模型【iiot_cron_scheduler】执行【{}.{}】失败，流程: {}，版本: {}, 节点: {}", modelName, serviceName, ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId, e);
        }
    }

    /**
     * 取消数据注入定时任务
     *
     * @param rs                         模型
     * @param modelName                  模型名称
     * @param serviceName                模型服务名称
     * @param ruleEngineId               目标流程id
     * @param ruleEngineCurrentVersionId 目标流程发布版本id
     * @param ruleEngineNodeId           计划任务节点id
     */
    @SDK.MethodService(name = "cancelWithArgs", description = "取消QuartzCron周期性任务")
    public void cancelWithArgs(RecordSet rs, String modelName, String serviceName, String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId) {
        // Thin service entry point; rs is passed along, but cancelTask does not use it.
        cancelTask(rs, modelName, serviceName, ruleEngineId, ruleEngineCurrentVersionId, ruleEngineNodeId);
    }

    /**
     * 取消定时任务
     *
     * @param modelName                  模型名称
     * @param serviceName                模型下的服务名称
     * @param ruleEngineId               目标流程id
     * @param ruleEngineCurrentVersionId 目标流程发布版本id
     * @param ruleEngineNodeId           计划任务节点id
     */
    private void cancelTask(RecordSet rs, String modelName, String serviceName, String ruleEngineId, String ruleEngineCurrentVersionId, String ruleEngineNodeId) {
        if (StringUtils.isBlank(modelName)) {
            throw new RuntimeException("模型名称需非空");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new RuntimeException("服务名称需非空");
        }
        try {
            // The key must be built exactly as in executeTask, or deleteJob will not find the job.
            String name = ruleEngineId + ":" + ruleEngineCurrentVersionId + ":" + ruleEngineNodeId;
            // The JobDetail is built only to derive the JobKey for that name in the default group.
            JobDetail job = JobBuilder.newJob(InjectTask.class)
                    .withIdentity(name)
                    .build();
            // Deleting the job also removes its trigger; the returned flag for an unknown key is
            // ignored, so cancelling a missing job does nothing.
            this.scheduler.deleteJob(job.getKey());
        } catch (SchedulerException e) {
            LOGGER.error("任务调度模型【iiot_cron_scheduler】取消【{}.{}】失败，流程: {}，节点: {}", modelName, serviceName, ruleEngineId, ruleEngineNodeId, e);
        }
    }

    /**
     * 停止任务调度器
     */
    @SDK.MethodService(name = "stop", description = "停止任务调度器")
    public void stop() {
        // A scheduler that failed to initialize is null, so there is nothing to shut down.
        if (null != this.scheduler) {
            try {
                // The no-argument shutdown does not wait for running jobs; the waiting
                // shutdown(true) is only tried when the first call leaves the scheduler still
                // running or fails.
                this.scheduler.shutdown();
                if (!this.scheduler.isShutdown()) {
                    this.scheduler.shutdown(true);
                }
            } catch (SchedulerException e) {
                // A failure in the second shutdown attempt is swallowed, so stop never throws
                // SchedulerException to the caller.
                try {
                    this.scheduler.shutdown(true);
                } catch (SchedulerException ex) {
                    //ignore
                }
                Thread.currentThread().interrupt();
            }
            LOGGER.info("任务调度模型【iiot_cron_scheduler】停止调度器失败");
        }
    }

    /**
     * 启动任务调度器
     */
    @SDK.MethodService(name = "start", description = "启动任务调度器")
    public void start() {
        try {
            // A Quartz scheduler cannot be restarted after shutdown, so a new one is built with
            // the same properties; jobs scheduled on the old instance are not moved to it.
            if (null == this.scheduler || this.scheduler.isShutdown()) {
                //配置调度器参数
                Properties props = new Properties();
                props.put("org.quartz.threadPool.threadCount", "80");
                props.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
                //初始化调度器
                StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
                schedulerFactory.initialize(props);
                this.scheduler = schedulerFactory.getScheduler();
                LOGGER.info("任务调度模型【iiot_cron_scheduler】重新启动调度器");
            }
        } catch (SchedulerException e) {
            LOGGER.error("任务调度模型【iiot_cron_scheduler】重新启动调度器失败", e);
        }
    }

    /**
     * 定时执行任务
     */
    public static class InjectTask implements Job {

        //数据集
        private RecordSet recordSet;
        //模型名称
        private String modelName;
        //服务名称
        private String serviceName;
        //规则引擎id
        private String ruleEngineId;
        /**
         * Flow version and node ids are only passed through to the called service as parameters.
         */
        private String ruleEngineCurrentVersionId;
        private String ruleEngineNodeId;

        /**
         * Setters like these are filled by Quartz from the JobDataMap of each firing, just before
         * execute runs.
         */
        public void setRecordSet(RecordSet recordSet) {
            this.recordSet = recordSet;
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

        @Override
        public void execute(JobExecutionContext jobExecutionContext) {
            try {
                // The service receives a map with rule_engine_id, rule_engine_current_version_id
                // and rule_engine_node_id; the anonymous HashMap reads these values from the task
                // fields.
                recordSet.getMeta().get(this.modelName).call(this.serviceName, new HashMap<String, Object>() {
                    {
                        put("rule_engine_id", ruleEngineId);
                        put("rule_engine_current_version_id", ruleEngineCurrentVersionId);
                        put("rule_engine_node_id", ruleEngineNodeId);
                    }
                });
            } catch (Exception e) {
                // Every exception is caught and logged, so a failing service call never reaches
                // Quartz and the cron trigger keeps firing.
                LOGGER.error("任务调度模型【iiot_cron_scheduler】执行任务【{}.{}】失败，流程: {}，节点: {}", modelName, serviceName, ruleEngineId, ruleEngineNodeId, e);
            }
        }
    }

    /**
     * 获取正在执行的作业列表
     *
     * @param rs 模型
     */
    @SDK.MethodService(name = "getExecutionJobs", description = "获取正在执行的作业列表")
    public List<String> getExecutionJobs(RecordSet rs) {
        List<String> jobs = new ArrayList<>();
        try {
            // This covers only jobs running at the moment of the call, not every scheduled job.
            List<JobExecutionContext> jobExecutionContextList = this.scheduler.getCurrentlyExecutingJobs();
            for(JobExecutionContext jobExecutionContext : jobExecutionContextList) {
                JobDetail jobDetail = jobExecutionContext.getJobDetail();
                JobKey jobKey = jobDetail.getKey();
                // Entries read as group, underscore, name; with the default group this gives, for
                // example, "DEFAULT_r1:v2:n3".
                jobs.add(jobKey.getGroup() + "_" + jobKey.getName());
            }
            return jobs;
        } catch (SchedulerException e) {
            LOGGER.error("任务调度模型【iiot_cron_scheduler】获取正在执行的作业列表失败", e);
            // On failure, the jobs collected so far are returned rather than an error.
            return jobs;
        }
    }

    /**
     * 获取 作业组及名称列表
     *
     * @param rs 模型
     */
    @SDK.MethodService(name = "getJobGroupNames", description = "获取作业组及名称列表")
    public List<String> getJobGroupNames(RecordSet rs) {
        try {
            // Only group names come back, not job names; jobs from executeTask all sit in the
            // default group.
            return this.scheduler.getJobGroupNames();
        } catch (SchedulerException e) {
            LOGGER.error("任务调度模型【iiot_cron_scheduler】获取作业组及名称列表失败", e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取 触发器组及名称列表
     *
     * @param rs 模型
     */
    @SDK.MethodService(name = "getTriggerGroupNames", description = "获取触发器组及名称列表")
    public List<String> getTriggerGroupNames(RecordSet rs) {
        try {
            // An empty list is returned on failure, so callers cannot tell an error apart from
            // having no triggers.
            return this.scheduler.getTriggerGroupNames();
        } catch (SchedulerException e) {
            LOGGER.error("任务调度模型【iiot_cron_scheduler】获取触发器组及名称列表失败", e);
            return new ArrayList<>();
        }
    }

}
