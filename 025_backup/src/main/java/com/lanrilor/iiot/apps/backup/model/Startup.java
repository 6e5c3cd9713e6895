/*
 * Runs the data backup module's start and stop events. On start it records the deployment mode and
 * replica name, then registers the PowerJob application. It next checks that the PowerJob client
 * can be obtained and initialises the worker. It then submits the backup and restore retry jobs,
 * each only when its Redis key is blank, and finally updates the status of backup and restore
 * instances. Most failures in the earlier stages log and return, which skips every later stage.
 * Stop shuts down the shared task executor.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.backup.utils.AppUtils;
import com.lanrilor.iiot.apps.backup.utils.AsyncBackupUtils;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.iiot.apps.backup.utils.PowerJobUtils;
import com.lanrilor.iiot.apps.backup.utils.SysConfigUtils;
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
import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;
import tech.powerjob.worker.PowerJobWorker;

@Model(name = "iiot_data_backup_startup", parent = "iiot_cache_model", type = Model.ModelType.Data,
        displayName="数据备份启动模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    @MethodService(name = "startUp", description = "数据备份启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        // Every lock and key operation below goes through this record set's call method, with the
        // operation named as a string.
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, BackupConstants.IIOT_REDIS_UTILS);
        // This value is used only in log messages; the name actually registered is read again
        // inside the lock.
        final String dataBackupAppName = SysConfigUtils.getByKeyOrDefault(
                "data_backup_task.pj_app_name", "data_backup_app");
        LOGGER.info("数据备份-->往【PowerJobServer】注册数据备份应用【{}】开始...", dataBackupAppName);
        try {
            // The test lowercases the mode and checks whether it contains "distributed", so a mode
            // such as "DISTRIBUTED" also selects the host name.
            BackupConstants.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            if (BackupConstants.DEPLOYMENT.toLowerCase().contains("distributed")) {
                BackupConstants.CURRENT_REPLICA_NAME = AppUtils.getHostName();
            } else {
                BackupConstants.CURRENT_REPLICA_NAME = "server";
            }

            // 锁值由副本名与当前时间戳组成
            String kValue = String.format("%s-%s", BackupConstants.CURRENT_REPLICA_NAME, BackupConstants.TIMESTAMP_DTF.format(LocalDateTime.now()));
            // The lock value looks like "server-" followed by 17 timestamp digits, so it differs
            // per replica and per millisecond of the attempt.
            try {
                // The cast to primitive boolean throws if call returns null; the outer catch turns
                // that into a logged failure and a return.
                boolean isLock = (boolean)redisRs.call("tryGetLock", new Object[]{BackupConstants.RedisKey.KEY_PJ_APP_REGISTER_LOCK, kValue, BackupConstants.PJ_APP_REGISTER_LOCK_TTL});
                // A caller that does not get the lock skips registration but still runs the
                // finally block and then continues with the later stages.
                if (isLock) {
                    final String appName = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_app_name", "data_backup_app");
                    final String appPassword = SysConfigUtils.getByKeyOrDefault("data_backup_task.pj_app_password", "data_backup_app");
                    boolean isAppExist = false;
                    // Only an exact, case-sensitive appName match counts as existing; a null or
                    // empty result means the app is created.
                    List<Map<String, Object>> appList = PowerJobUtils.searchApp(appName);
                    if (CollectionUtils.isNotEmpty(appList)) {
                        for (Map<String, Object> app : appList) {
                            final String currentAppName = MapUtils.getString(app, "appName");
                            if (appName.equals(currentAppName)) {
                                isAppExist = true;
                                break;
                            }
                        }
                    }
                    if (!isAppExist) {
                        // The password comes from configuration under its own key.
                        PowerJobUtils.createApp(appName, appPassword);
                    } else {
                        LOGGER.info("数据备份-->数据备份应用【{}】已存在", dataBackupAppName);
                    }
                }
            } finally {
                // This runs whether or not tryGetLock returned true, and also when the search or
                // the create call threw. It passes this caller's own key and value.
                redisRs.call("releaseLock", new Object[]{BackupConstants.RedisKey.KEY_PJ_APP_REGISTER_LOCK, kValue});
            }
        } catch (Exception e) {
            LOGGER.error("数据备份-->往【PowerJobServer】注册数据备份应用【{}】发生异常, 详情:\n", dataBackupAppName, e);
            return;
        }
        LOGGER.info("数据备份-->往【PowerJobServer】注册数据备份应用【{}】结束...", dataBackupAppName);

        LOGGER.info("数据备份-->检查【PowerJobServer】启动状态开始...");
        try {
            // The returned client is ignored here; only a PowerJobException stops startup, and
            // other exception types propagate out of startUp.
            PowerJobUtils.getClient();
        } catch (PowerJobException e) {
            LOGGER.error("数据备份-->【PowerJobServer】启动状态异常, 详情:\n", e);
            return;
        }
        LOGGER.info("数据备份-->检查【PowerJobServer】启动状态结束...");

        LOGGER.info("数据备份-->注册【PowerJobWorker】开始...");
        try {
            // A null worker skips init without an error, and startup goes on to the retry jobs.
            PowerJobWorker worker = PowerJobUtils.getWorker();
            if (!Objects.isNull(worker)) {
                worker.init();
            }
        } catch (Exception e) {
            LOGGER.error("数据备份-->注册【PowerJobWorker】失败, 详情:\n", e);
            return;
        }
        LOGGER.info("数据备份-->注册【PowerJobWorker】结束...");

        LOGGER.info("数据备份-->启动异常数据备份实例补偿任务开始...");
        try {
            // A non-blank value means a job id was saved by an earlier start, so submission is
            // skipped; a null or blank value triggers submission.
            String valueBackupRetryTask = (String) redisRs.call("getString", new Object[]{BackupConstants.RedisKey.KEY_BACKUP_RETRY_TASK});
            if (StringUtils.isBlank(valueBackupRetryTask)) {
                try {
                    LOGGER.info("数据备份-->提交异常数据备份实例补偿任务至PowerJobServer");
                    SaveJobInfoRequest request = CommonUtils.makeBackupTaskRetryRequest();
                    PowerJobClient client = PowerJobUtils.getClient();
                    if (Objects.isNull(client)) {
                        LOGGER.error("数据备份-->获取【PowerJobClient】失败");
                        return;
                    }
                    // An unsuccessful save only logs and does not return, so the restore stage
                    // still runs, and the key stays blank so the next start tries again.
                    ResultDTO<Long> saveRes = client.saveJob(request);
                    if (saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", new Object[]{BackupConstants.RedisKey.KEY_BACKUP_RETRY_TASK, taskId, 0});
                        } catch (Exception e) {
                            LOGGER.error("数据备份-->提交异常数据备份实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
                        LOGGER.error("数据备份-->提交异常数据备份实例补偿任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.error("数据备份-->提交异常数据备份实例补偿任务至PowerJobServer异常，详情:\n", e);
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.error("数据备份-->启动异常数据备份实例补偿任务失败, 详情:\n", e);
            return;
        }

        LOGGER.info("数据备份-->启动异常数据备份实例补偿任务结束...");

        LOGGER.info("数据备份-->启动异常数据备份恢复实例补偿任务开始...");
        try {
            String valueBackupRestoreRetryTask = (String) redisRs.call("getString", new Object[]{BackupConstants.RedisKey.KEY_BACKUP_RESTORE_RETRY_TASK});
            // Same rule as the backup stage: a non-blank stored job id skips submission.
            if (StringUtils.isBlank(valueBackupRestoreRetryTask)) {
                try {
                    LOGGER.info("数据备份-->提交异常数据备份恢复实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient();
                    if (Objects.isNull(client)) {
                        LOGGER.error("数据备份-->获取【PowerJobClient】失败");
                        return;
                    }
                    // Apart from building the request inline, this follows the backup stage step
                    // for step, including leaving the key blank when the save fails.
                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeRestoreTaskRetryRequest());
                    if (saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", new Object[]{BackupConstants.RedisKey.KEY_BACKUP_RESTORE_RETRY_TASK, taskId, 0});
                        } catch (Exception e) {
                            LOGGER.error("数据备份-->提交异常数据备份恢复实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
                        LOGGER.error("数据备份-->提交异常数据备份恢复实例补偿任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.error("数据备份-->提交异常数据备份恢复实例补偿任务至PowerJobServer异常，详情:\n", e);
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.error("数据备份-->启动异常数据备份恢复实例补偿任务, 详情:\n", e);
            return;
        }
        LOGGER.info("数据备份-->启动异常数据备份恢复实例补偿任务结束...");

        LOGGER.info("数据备份-->异常数据备份&恢复实例状态更新开始...");
        // Both updates share one try block, so an exception in the backup update skips the restore
        // update. A failure here only logs, and startUp still finishes normally.
        try {
            AsyncBackupUtils.doUpdateBackupInstanceStatus();
            AsyncBackupUtils.doUpdateRestoreInstanceStatus();
        } catch (Exception e) {
            LOGGER.error("数据备份-->数据备份服务，异常数据备份&恢复实例状态更新异常, 详情:\n", e);
        }
        LOGGER.info("数据备份-->异常数据备份&恢复实例状态更新结束...");
    }

    @MethodService(name = "stop", description = "数据备份停止事件", auth = "stop")
    public void stop(RecordSet rs) {
        LOGGER.info("数据备份-->关闭线程池开始...");
        // Calls shutdown on the shared executor without checking whether startUp ran or succeeded.
        TaskExecutorService.getExecutorService().shutdown();
        LOGGER.info("数据备份-->关闭线程池结束...");
    }
}
