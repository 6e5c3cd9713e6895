/*
 * Handles the archive app's start and stop events. startUp stores the record set's Meta in a
 * static field, checks that a PowerJob client can be obtained, and initializes the worker. Then,
 * for the archive and restore retry jobs in turn, it saves a PowerJob job only when that job's
 * Redis key is absent, and writes the returned job id under the key. Most failures log and return,
 * which skips every later step. stop shuts down the shared pool from TaskExecutorService.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.common.exception.PowerJobException;
import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;
import tech.powerjob.worker.PowerJobWorker;

@Model(name = "iiot_data_archive_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "数据归档任务启动模型")
public class Startup extends BaseModel<Startup> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);
    /**
     * Null until startUp first runs, and overwritten on each later call.
     */
    public static Meta meta;

    @MethodService(name = "startUp", description = "数据归档应用启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        // Assigned before any check, so it is set even when a later step fails and returns.
        meta = rs.getMeta();
        // 初始化 powerjob 客户端及单例worker实例
        LOGGER.info("检查【PowerJobServer】启动状态开始...");
        try {
            // The returned client is discarded; the call is made only so that a PowerJobException
            // aborts startup before the worker is registered.
            PowerJobUtils.getClient();
        } catch (PowerJobException e) {
            LOGGER.error("【PowerJobServer】启动状态异常, 详情:\n", e);
            return;
        }
        LOGGER.info("检查【PowerJobServer】启动状态结束...");
        LOGGER.info("注册【PowerJobWorker】开始...");
        try {
            // Any exception here returns, so neither retry job is submitted.
            PowerJobWorker worker = PowerJobUtils.getWorker();
            worker.init();
        } catch (Exception e) {
            LOGGER.error("注册【PowerJobWorker】失败, 详情:\n", e);
            return;
        }
        LOGGER.info("注册【PowerJobWorker】结束...");
        // 启动后判断是否存在异常数据归档实例补偿任务
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
        LOGGER.info("启动异常数据归档实例补偿任务开始...");
        try {
            // The key holds the job id written below; while it exists, saving is skipped, so
            // repeated startups do not submit the archive retry job again.
            boolean isExists = (boolean) redisRs.call("exists", new Object[]{"iiot:data_archive:archive_retry_task"});
            if (!isExists) {
                try {
                    SaveJobInfoRequest request = CommonUtils.makeArchiveTaskRetryRequest();
                    ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);
                    // A failed response is only logged: there is no return, so the end log still
                    // prints and the restore step still runs, with the key left unset for the next
                    // startup.
                    if (saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", new Object[]{"iiot:data_archive:archive_retry_task", taskId, 0});
                        } catch (Exception e) {
                            LOGGER.error("提交异常数据归档实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            // Returning here skips the restore step, although the job was already
                            // saved on the server.
                            return;
                        }
                    } else {
                        LOGGER.error("提交异常数据归档实例补偿任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.error("提交异常数据归档实例补偿任务至PowerJobServer异常，详情:\n", e);
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.error("启动异常数据归档实例补偿任务失败, 详情:\n", e);
            return;
        }
        LOGGER.info("启动异常数据归档实例补偿任务结束...");
        // 启动后判断是否存在异常数据恢复实例补偿任务
        LOGGER.info("启动异常数据恢复实例补偿任务...");
        try {
            // Same pattern as the archive step, keyed separately so each job is checked and saved
            // on its own.
            boolean isExists = (boolean) redisRs.call("exists", new Object[]{"iiot:data_archive:restore_retry_task"});
            if (!isExists) {
                try {
                    SaveJobInfoRequest request = CommonUtils.makeRestoreTaskRetryRequest();
                    ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);
                    if (saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", new Object[]{"iiot:data_archive:restore_retry_task", taskId, 0});
                        } catch (Exception e) {
                            LOGGER.error("提交异常数据恢复实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
                        // As above, failure here is only logged and the end log still prints.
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

    @MethodService(name = "stop", description = "数据归档应用关闭事件", auth = "stop")
    public void stop(RecordSet rs) {
        LOGGER.info("关闭线程池开始...");
        // No await follows the shutdown call, so stop may return while submitted tasks are still
        // running.
        TaskExecutorService.getExecutorService().shutdown();
        LOGGER.info("关闭线程池结束...");
    }
}
