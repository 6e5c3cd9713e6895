/*
 * Runs the archive service's start and stop events. On start it registers the archive application
 * with the PowerJob server under a Redis lock, probes the server client and initializes the
 * PowerJob worker. It then submits the archive-retry and restore-retry jobs at most once across
 * replicas, keeping their job ids in Redis, and corrects the status of archive and restore
 * instances. The replica name and deployment mode go into static ArchiveConstants fields, where
 * they are visible to the whole process. Stop shuts down the shared task executor.
 */
package com.lanrilor.iiot.apps.archive.models;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.AppUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.PowerJobUtils;
import com.lanrilor.iiot.apps.archive.utils.SysConfigUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.exception.PowerJobException;
import tech.powerjob.common.response.ResultDTO;
import tech.powerjob.worker.PowerJobWorker;

@Model(name = "iiot_data_archive_startup",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "数据归档启动模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    /**
     * Stages run in a fixed order, and each logs a start and an end message. If registration, the
     * client probe, worker init or either job submission fails, the error is logged and the method
     * returns, so no later stage runs. Only the final status-correction stage logs its error and
     * carries on to the end message.
     */
    @MethodService(name = "startUp", description = "数据归档启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {

        // Redis
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");

        // Read from system config with a default; here it is used only in log messages, and the
        // same key is read again inside the lock.
        String dataArchiveAppName = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_app_name", "data_archive_app");
        LOGGER.info("数据归档-->往【PowerJobServer】注册数据归档应用【{}】开始...", dataArchiveAppName);

        try {
            // Kept in a static field, so the mode read at startup stays visible to the rest of the
            // process.
            ArchiveConstants.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");

            // Any mode whose lower-case form contains "distributed" uses the host name as the
            // replica name; the default "SINGLE" gives the fixed name "server".
            if (ArchiveConstants.DEPLOYMENT.toLowerCase().contains("distributed")) {
                ArchiveConstants.CURRENT_REPLICA_NAME = AppUtils.getHostName();
            } else {
                ArchiveConstants.CURRENT_REPLICA_NAME = "server";
            }

            // The lock owner value is replica name plus current timestamp, for example "server-"
            // followed by the formatted time. The same value goes to releaseLock in the finally
            // block.
            String kValue = String.format("%s-%s", ArchiveConstants.CURRENT_REPLICA_NAME, ArchiveConstants.TIMESTAMP_DTF.format(LocalDateTime.now()));

            try {
                // The lock key, owner value and 60 go to the Redis helper. If this replica does
                // not get the lock, it skips app creation and goes on to the next stage.
                boolean isLock = (Boolean) redisRs.call("tryGetLock", "iiot:data_archive:app_creation_lock", kValue, 60);

                if (isLock) {
                    String appName = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_app_name", "data_archive_app");
                    String appPassword = SysConfigUtils.getByKeyOrDefault("data_archive_task.pj_app_password", "data_archive_app");

                    boolean isAppExist = false;

                    // Only an exact name match counts as existing; a null or empty result leaves
                    // isAppExist false, so the app is created.
                    List<Map<String, Object>> appList = PowerJobUtils.searchApp(appName);

                    if (CollectionUtils.isNotEmpty(appList)) {
                        for (Map<String, Object> app : appList) {
                            String currentAppName = MapUtils.getString(app, "appName");

                            if (appName.equals(currentAppName)) {
                                isAppExist = true;
                                break;
                            }
                        }
                    }

                    if (!isAppExist) {
                        PowerJobUtils.createApp(appName, appPassword);
                    } else {
                        LOGGER.info("数据归档-->数据归档应用【{}】已存在", dataArchiveAppName);
                    }
                }
            } finally {
                // Runs after success and after any exception, and always passes the same owner
                // value used to take the lock.
                redisRs.call("releaseLock", "iiot:data_archive:app_creation_lock", kValue);
            }
        } catch (Exception e) {
            LOGGER.error("数据归档-->往【PowerJobServer】注册数据归档应用【{}】发生异常, 详情:\n", dataArchiveAppName, e);
            return;
        }

        LOGGER.info("数据归档-->往【PowerJobServer】注册数据归档应用【{}】结束...", dataArchiveAppName);


        LOGGER.info("数据归档-->检查【PowerJobServer】启动状态开始...");

        try {
            // The returned client is discarded; the call serves only as a probe, and a
            // PowerJobException stops startup before the worker is initialized.
            PowerJobUtils.getClient();
        } catch (PowerJobException e) {
            LOGGER.error("【PowerJobServer】启动状态异常, 详情:\n", e);
            return;
        }

        LOGGER.info("数据归档-->检查【PowerJobServer】启动状态结束...");


        LOGGER.info("数据归档-->注册【PowerJobWorker】开始...");

        try {
            // A null worker skips init without an error, and startup still continues.
            PowerJobWorker worker = PowerJobUtils.getWorker();

            if (!Objects.isNull(worker)) {
                worker.init();
            }
        } catch (Exception e) {
            LOGGER.error("数据归档-->注册【PowerJobWorker】失败, 详情:\n", e);
            return;
        }

        LOGGER.info("数据归档-->注册【PowerJobWorker】结束...");


        LOGGER.info("数据归档-->启动异常数据归档实例补偿任务开始...");

        // Computed once and used as the owner value for both the archive-retry lock and the
        // restore-retry lock below.
        String retryLockValue = String.format("%s-%s", ArchiveConstants.CURRENT_REPLICA_NAME, ArchiveConstants.TIMESTAMP_DTF.format(LocalDateTime.now()));
        try {
            // 【数据归档-->启动异常数据归档实例补偿任务】保证只有一个补偿任务
            // A lock held for 60 seconds stops several replicas from submitting the job at the
            // same time. If another replica holds it, submission is skipped here.
            boolean isRetryLock = (Boolean) redisRs.call("tryGetLock", "iiot:data_archive:archive_retry_task_lock", retryLockValue, 60);
            // Read whether or not the lock was obtained; it matters only in combination with the
            // lock result.
            String valueArchiveRetryTask = (String) redisRs.call("getString", "iiot:data_archive:archive_retry_task");

            // The job id kept in Redis is the marker that the retry job already exists. Only the
            // lock holder seeing a blank value submits, so restarts do not create duplicate jobs.
            if (isRetryLock && StringUtils.isBlank(valueArchiveRetryTask)) {
                // 保证只有任务未创建，会通过请求API创建并将TaskId存入Redis中，重启，判读Redis中是否存在TaskId
                try {
                    LOGGER.info("数据归档-->提交异常数据归档实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient();

                    if (Objects.isNull(client)) {
                        LOGGER.error("数据归档-->获取【PowerJobClient】失败");
                        return;
                    }

                    // On success the response data holds the id of the saved job, which is written
                    // to Redis with 0 as the last argument.
                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRetryRequest());

                    if (saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", "iiot:data_archive:archive_retry_task", taskId, 0);
                        } catch (Exception e) {
                            LOGGER.error("数据归档-->提交异常数据归档实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
                        // A rejected save is only logged; unlike the exception paths it does not
                        // return, so the restore-retry stage still runs.
                        LOGGER.error("数据归档-->提交异常数据归档实例补偿任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.error("数据归档-->提交异常数据归档实例补偿任务至PowerJobServer异常，详情:\n", e);
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.error("数据归档-->启动异常数据归档实例补偿任务失败, 详情:\n", e);
            return;
        } finally {
            // Also runs before each early return inside the try, because finally executes before
            // the method exits.
            redisRs.call("releaseLock", "iiot:data_archive:archive_retry_task_lock", retryLockValue);
        }

        LOGGER.info("数据归档-->启动异常数据归档实例补偿任务结束...");


        LOGGER.info("数据归档-->启动异常数据恢复实例补偿任务开始...");

        try {
            // 【数据归档-->启动异常数据恢复实例补偿任务】保证只有一个补偿任务
            boolean isRestoreRetryLock = (Boolean) redisRs.call("tryGetLock", "iiot:data_archive:archive_restore_retry_task_lock", retryLockValue, 60);
            String valueArchiveRestoreRetryTask = (String) redisRs.call("getString", "iiot:data_archive:archive_restore_retry_task");

            if (isRestoreRetryLock && StringUtils.isBlank(valueArchiveRestoreRetryTask)) {
                // 保证只有任务未创建，会通过请求API创建并将TaskId存入Redis中，重启，判读Redis中是否存在TaskId
                try {
                    LOGGER.info("数据归档-->提交异常数据归档恢复实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient();

                    if (Objects.isNull(client)) {
                        LOGGER.error("数据归档-->获取【PowerJobClient】失败");
                        return;
                    }

                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeRestoreTaskRetryRequest());

                    if (saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", "iiot:data_archive:archive_restore_retry_task", taskId, 0);
                        } catch (Exception e) {
                            LOGGER.error("数据归档-->提交异常数据恢复实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
                        LOGGER.error("数据归档-->提交异常数据恢复实例补偿任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.error("数据归档-->提交异常数据恢复实例补偿任务至PowerJobServer异常，详情:\n", e);
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.error("数据归档-->启动异常数据恢复实例补偿任务, 详情:\n", e);
            return;
        } finally {
            redisRs.call("releaseLock", "iiot:data_archive:archive_restore_retry_task_lock", retryLockValue);
        }

        LOGGER.info("数据归档-->启动异常数据恢复实例补偿任务结束...");


        LOGGER.info("数据归档-->异常数据归档&恢复实例状态更新开始...");

        try {
            // Both calls share one try, so if the archive update throws, the restore update is
            // skipped; the error is logged and the method still reaches its end message.
            AsyncArchiveUtils.doUpdateArchiveInstanceStatus();
            AsyncArchiveUtils.doUpdateRestoreInstanceStatus();
        } catch (Exception e) {
            LOGGER.error("数据归档-->数据归档服务，数据归档&恢复异常实例状态修正异常, 详情:\n", e);
        }

        LOGGER.info("数据归档-->异常数据归档&恢复实例状态更新结束...");

    }

    @MethodService(name = "stop", description = "数据归档停止事件", auth = "stop")
    public void stop(RecordSet rs) {
        LOGGER.info("数据归档-->关闭线程池开始...");

        // Only shutdown() is called on the executor from TaskExecutorService; nothing here waits
        // for tasks to end.
        TaskExecutorService.getExecutorService().shutdown();

        LOGGER.info("数据归档-->关闭线程池结束...");
    }
}
