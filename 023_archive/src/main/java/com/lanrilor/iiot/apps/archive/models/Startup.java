/*
 * Runs the data-archive startup sequence when the platform fires the start event, and shuts the
 * shared task thread pool down on the stop event. startUp stores the container meta in a static
 * field, checks that a PowerJob client can be obtained, and initializes the PowerJob worker. It
 * then makes sure two compensation jobs, archive retry and restore retry, are registered on the
 * PowerJob server, using Redis keys to remember their job ids. Each step runs only if the previous
 * one succeeded, because any failure that returns ends startup with a logged error.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.PowerJobUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.exception.PowerJobException;
import tech.powerjob.common.response.ResultDTO;
import tech.powerjob.worker.PowerJobWorker;

@Model(name = "iiot_data_archive_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "数据归档启动模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    // 容器信息
    public static Meta meta;

    /**
     * Step order matters: a client failure prevents worker init, and the restore retry job is only
     * considered after the archive retry step finishes without returning.
     */
    @MethodService(name = "startUp", description = "数据归档启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {

        // 获得容器信息
        meta = rs.getMeta();

        // 检查PowerJobServer健康状态
        LOGGER.info("检查【PowerJobServer】启动状态开始...");
        // Only a PowerJobException is caught here and ends startup; the returned client is
        // discarded, so this call serves purely as a reachability check.
        try {
            PowerJobUtils.getClient();
        } catch (PowerJobException e) {
            LOGGER.error("【PowerJobServer】启动状态异常, 详情:\n", e);
            return;
        }
        LOGGER.info("检查【PowerJobServer】启动状态结束...");

        // 注册PowerJob到远端服务
        LOGGER.info("注册【PowerJobWorker】开始...");
        try {
            PowerJobWorker worker = PowerJobUtils.getWorker();
            // A null worker is skipped silently and startup continues as if registration
            // succeeded.
            if(!Objects.isNull(worker)) worker.init();
        } catch (Exception e) {
            LOGGER.error("注册【PowerJobWorker】失败, 详情:\n", e);
            return;
        }
        LOGGER.info("注册【PowerJobWorker】结束...");

        // 获取RedisRecordSet
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");

        // 启动异常数据归档实例补偿
        LOGGER.info("启动异常数据归档实例补偿任务开始...");
        try {

            // 获取归档补偿任务已保存的taskId
            String valueArchiveRetryTask = (String) redisRs.call("getString", new Object[] {"iiot:data_archive:archive_retry_task"});

            // A null, empty or whitespace-only value means no job id was saved, so the job is
            // submitted; a stored id means the job already exists and resubmission is skipped, so
            // repeated starts do not create duplicate jobs.
            if(StringUtils.isBlank(valueArchiveRetryTask)) {
                // 获取归档任务的taskId为空时，提交异常重试任务至PowerJobServer
                try {
                    LOGGER.info("提交异常数据归档实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient();
                    // Returning here also skips the restore retry step below.
                    if(Objects.isNull(client)) {
                        LOGGER.error("获取【PowerJobClient】失败");
                        return;
                    }
                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRetryRequest());
                    if(saveRes.isSuccess()) {
                        try {
                            // The server-assigned job id is a Long and is stored in Redis as its
                            // decimal string, under the same key read above.
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", new Object[] {"iiot:data_archive:archive_retry_task", taskId, 0});
                        } catch (Exception e) {
                            LOGGER.error("提交异常数据归档实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
                        // No return on this path, so the key stays blank, the next start submits
                        // again, and the restore step below still runs.
                        LOGGER.error("提交异常数据归档实例补偿任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.error("提交异常数据归档实例补偿任务至PowerJobServer异常，详情:\n", e);
                    return;
                }
            }

        } catch (Exception e) {
            // Reached, for example, when reading the key from Redis throws; the restore step is
            // then skipped.
            LOGGER.error("启动异常数据归档实例补偿任务失败, 详情:\n", e);
            return;
        }
        LOGGER.info("启动异常数据归档实例补偿任务结束...");

        // 启动异常数据恢复实例补偿任务
        LOGGER.info("启动异常数据恢复实例补偿任务开始...");
        try {
            // 获取恢复补偿任务已保存的taskId
            String valueArchiveRestoreRetryTask = (String) redisRs.call("getString", new Object[] {"iiot:data_archive:archive_restore_retry_task"});

            // Same check-then-submit pattern as the archive retry job, but with its own Redis key
            // and job request.
            if(StringUtils.isBlank(valueArchiveRestoreRetryTask)) {
                // 获取恢复任务的taskId为空时，提交异常重试任务至PowerJobServer
                try {
                    LOGGER.info("提交异常数据归档恢复实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient();
                    if(Objects.isNull(client)) {
                        LOGGER.error("获取【PowerJobClient】失败");
                        return;
                    }
                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeRestoreTaskRetryRequest());
                    if(saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", new Object[] {"iiot:data_archive:archive_restore_retry_task", taskId, 0});
                        } catch (Exception e) {
                            LOGGER.error("提交异常数据恢复实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
                        // As with the archive job, a rejected save is only logged, and the
                        // following log line still reports the step as finished.
                        LOGGER.error("提交异常数据恢复实例补偿任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.error("提交异常数据恢复实例补偿任务至PowerJobServer异常，详情:\n", e);
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.error("启动异常数据恢复实例补偿任务, 详情:\n", e);
            return;
        }
        LOGGER.info("启动异常数据恢复实例补偿任务结束...");

    }

    /**
     * Stop handler; it only touches the local thread pool, leaving the PowerJob worker and the
     * registered jobs and their Redis keys in place.
     */
    @MethodService(name = "stop", description = "数据归档停止事件", auth = "stop")
    public void stop(RecordSet rs) {
        LOGGER.info("关闭线程池开始...");
        // Shuts down the single executor held by TaskExecutorService; later task submissions
        // through it are likely to fail until it is recreated.
        TaskExecutorService.getExecutorService().shutdown();
        LOGGER.info("关闭线程池结束...");
    }
}
