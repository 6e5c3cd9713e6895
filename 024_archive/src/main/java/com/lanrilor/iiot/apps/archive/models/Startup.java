/*
 * Wires the data-archive service into a PowerJob scheduler at startup and tears down its task pool
 * at stop. Startup runs in a fixed order. It checks that a PowerJob client can be obtained, then
 * initialises the worker. It then submits two retry jobs, one for archive and one for restore,
 * each only when its Redis marker key is blank. Last, it marks every archive and restore instance
 * left pending, running or retrying as failed. The Redis keys are shared state between startups:
 * they hold the job ids returned by the server.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.PowerJobUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.exception.PowerJobException;
import tech.powerjob.common.response.ResultDTO;
import tech.powerjob.worker.PowerJobWorker;

/**
 * Registered as a data model under the parent model, so the two annotated methods below are
 * reachable as the services named startUp and stop.
 */
@Model(name = "iiot_data_archive_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "数据归档启动模型")
public class Startup extends BaseModel<Startup> {

    // 日志
    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    /**
     * Any failure in the server check, worker registration or either job submission returns early
     * and skips every later phase, including the instance status repair. A failure during the
     * status repair is only logged.
     */
    @MethodService(name = "startUp", description = "数据归档启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        LOGGER.info("检查【PowerJobServer】启动状态开始...");
        try {
            // The returned client is discarded, so this call serves only as a reachability check.
            // A PowerJobException stops startup before the worker is touched.
            PowerJobUtils.getClient();
        } catch (PowerJobException e) {
            LOGGER.error("【PowerJobServer】启动状态异常, 详情:\n", e);
            return ;
        }
        LOGGER.info("检查【PowerJobServer】启动状态结束...");

        LOGGER.info("注册【PowerJobWorker】开始...");
        try {
            // A null worker is skipped without error, and startup goes on to job submission.
            PowerJobWorker worker = PowerJobUtils.getWorker();
            if (!Objects.isNull(worker)) {
                worker.init();
            }
        } catch (Exception e) {
            LOGGER.error("注册【PowerJobWorker】失败, 详情:\n", e);
            return ;
        }
        LOGGER.info("注册【PowerJobWorker】结束...");

        // 获取redis_utils
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");

        // The same redis_utils record set serves both marker keys below.
        LOGGER.info("启动异常数据归档实例补偿任务开始...");
        try {
            // The key holds the job id saved on an earlier startup. Any non-blank value skips
            // submission, while a missing or blank value submits the job. For example, a stored
            // "42" means no new job is saved.
            String valueArchiveRetryTask = (String) redisRs.call("getString", "iiot:data_archive:archive_retry_task");
            if (StringUtils.isBlank(valueArchiveRetryTask)) {
                // Redis内不存在值，继续执行提交操作
                try {
                    LOGGER.info("提交异常数据归档实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient();
                    // Returning here also skips the restore job and the status repair, not just
                    // this submission.
                    if (Objects.isNull(client)) {
                        LOGGER.error("获取【PowerJobClient】失败");
                        return ;
                    }
                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRetryRequest());
                    // When the server reports failure, only the message is logged and no marker is
                    // written, so startup continues and the next startup will try to submit again.
                    if (saveRes.isSuccess()) {
                        // 执行成功
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            // Writing the id is what stops later startups from resubmitting. If
                            // this write throws, the job already exists on the server but the key
                            // stays blank, and startup returns.
                            redisRs.call("setString", "iiot:data_archive:archive_retry_task", taskId, 0);
                        } catch (Exception e) {
                            LOGGER.error("提交异常数据归档实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return ;
                        }
                    } else {
                        // 执行不成功
                        LOGGER.error("提交异常数据归档实例补偿任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.error("提交异常数据归档实例补偿任务至PowerJobServer异常，详情:\n", e);
                    return ;
                }
            }
        } catch (Exception e) {
            LOGGER.error("启动异常数据归档实例补偿任务失败, 详情:\n", e);
            return ;
        }
        LOGGER.info("启动异常数据归档实例补偿任务结束...");

        LOGGER.info("启动异常数据恢复实例补偿任务开始...");
        try {
            // Uses a separate key from the archive job, so each job is tracked and submitted
            // independently.
            String valueArchiveRestoreRetryTask = (String) redisRs.call("getString", "iiot:data_archive:archive_restore_retry_task");
            if (StringUtils.isBlank(valueArchiveRestoreRetryTask)) {
                // Redis内不存在值，继续执行提交操作
                try {
                    LOGGER.info("提交异常数据归档恢复实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient();
                    if (Objects.isNull(client)) {
                        LOGGER.error("获取【PowerJobClient】失败");
                        return ;
                    }
                    // Same flow as the archive job, but the request is built by the restore
                    // builder.
                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeRestoreTaskRetryRequest());
                    if (saveRes.isSuccess()) {
                        // 执行成功
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", "iiot:data_archive:archive_restore_retry_task", taskId, 0);
                        } catch (Exception e) {
                            LOGGER.error("提交异常数据恢复实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return ;
                        }
                    } else {
                        // 执行不成功
                        LOGGER.error("提交异常数据恢复实例补偿任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.error("提交异常数据恢复实例补偿任务至PowerJobServer异常，详情:\n", e);
                    return ;
                }
            }
        } catch (Exception e) {
            LOGGER.error("启动异常数据恢复实例补偿任务, 详情:\n", e);
            return ;
        }
        LOGGER.info("启动异常数据恢复实例补偿任务结束...");

        // 归档实例故障状态修复
        LOGGER.info("异常数据归档&恢复实例状态更新开始...");
        try {
            // Both updates share one try block, so an exception from the archive update skips the
            // restore update.
            this.doUpdateArchiveInstanceStatus(rs);

            this.doUpdateRestoreInstanceStatus(rs);
        } catch (Exception e) {
            LOGGER.error("数据归档服务，数据归档&恢复异常实例状态修正异常, 详情:\n", e);
        }
        LOGGER.info("异常数据归档&恢复实例状态更新结束...");
    }

    // 更新异常归档实例
    private void doUpdateArchiveInstanceStatus(RecordSet rs) {
        RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_instance");
        // Fetches only the id field of instances in any of the three unfinished states, with a row
        // cap of 10000 passed to search.
        List<Map<String, Object>> aInstanceList = aInstanceRs.search(Filter.OR(
                Filter.equal("status", InstanceStatus.PENDING.getV()), // 待执行
                Filter.equal("status", InstanceStatus.RUNNING.getV()), // 执行中
                Filter.equal("status", InstanceStatus.RETRYING.getV()) // 失败重试中
                ), Collections.singletonList("id"), 10000, 0, "");
        if (CollectionUtils.isNotEmpty(aInstanceList)) {
            // Collecting into a set means a duplicated id is updated once. A row without an id
            // yields a null entry.
            Set<String> aInstanceIds = aInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());
            for (String aInstanceId : aInstanceIds) {
                // Each instance is browsed and updated on its own record, setting only the status
                // field.
                aInstanceRs.browse(aInstanceId).update(new HashMap<String, Object>() {{
                    put("status", InstanceStatus.FAILED.getV()); // 执行失败
                }});
            }
        }
    }

    // 更新异常恢复实例状态
    private void doUpdateRestoreInstanceStatus(RecordSet rs) {
        // Mirrors the archive repair against the restore instance model, with the same three
        // states and the same cap.
        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_archive_restore_instance");
        List<Map<String, Object>> rInstanceList = rInstanceRs.search(Filter.OR(
                Filter.equal("status", InstanceStatus.PENDING.getV()), // 待执行
                Filter.equal("status", InstanceStatus.RUNNING.getV()), // 执行中
                Filter.equal("status", InstanceStatus.RETRYING.getV()) // 失败重试中
        ), Collections.singletonList("id"), 10000, 0, "");
        if (CollectionUtils.isNotEmpty(rInstanceList)) {
            // Deduplicates ids exactly as in the archive repair.
            Set<String> rInstanceIds = rInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());
            for (String rInstanceId : rInstanceIds) {
                rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {{
                    put("status", InstanceStatus.FAILED.getV()); // 执行失败
                }});
            }
        }
    }

    /**
     * Stop does not touch the PowerJob worker or the Redis markers. The next startup therefore
     * still finds the stored job ids and skips resubmission.
     */
    @MethodService(name = "stop", description = "数据归档停止事件", auth = "stop")
    public void stop(RecordSet rs) {
        // 关闭线程池
        LOGGER.info("关闭线程池开始...");
        // Shuts down the shared task executor obtained from TaskExecutorService.
        TaskExecutorService.getExecutorService().shutdown();
        LOGGER.info("关闭线程池结束...");
    }
}
