/*
 * Runs the data-backup startup sequence against a PowerJob server, using a Redis lock so one
 * replica at a time does each shared setup step. It first sets the static deployment mode and
 * replica name in BackupConstants, then creates the PowerJob app if no app with that exact name
 * exists. Next it checks that a client can be built, initialises the worker, and submits two retry
 * jobs (backup and restore) only when Redis holds no job ID for them yet. Finally it marks every
 * backup and restore instance left pending, running or retrying as failed. Any stage that throws
 * ends startUp early, so later stages are skipped.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.InstanceStatus;
import com.lanrilor.iiot.apps.backup.utils.AppUtils;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.iiot.apps.backup.utils.PowerJobUtils;
import com.lanrilor.iiot.apps.backup.utils.SysConfigUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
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
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.common.exception.PowerJobException;
import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;
import tech.powerjob.worker.PowerJobWorker;

@Model(
        name = "iiot_data_backup_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "数据备份启动模型"
)
public class Startup extends BaseModel<Startup> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    @MethodService(
            name = "startUp", description = "数据备份启动事件", auth = "startUp"
    )
    public void startUp(RecordSet rs) {

        // 获取redis工具类
        final RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");

        String dataBackupAppName = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_app_name", "data_backup_app");
        LOGGER.info("数据备份-->往【PowerJobServer】注册数据备份应用【{}】开始...", dataBackupAppName);
        try {
            // These static fields are shared with the rest of the backup code. For example, a mode
            // of "DISTRIBUTED" lowercases to contain "distributed", so the host name becomes the
            // replica name; the default "SINGLE" gives "server".
            BackupConstants.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            if (BackupConstants.DEPLOYMENT.toLowerCase().contains("distributed")) {
                BackupConstants.CURRENT_REPLICA_NAME = AppUtils.getHostName();
            } else {
                BackupConstants.CURRENT_REPLICA_NAME = "server";
            }
            // 锁标识
            boolean isLock = (Boolean) redisRs.call("tryGetLockV2", new Object[]{ "iiot:data_backup:app_creation_lock", 60000 });
            // If the lock is not obtained, this replica skips app creation and goes on to the
            // server check; 60000 is passed as the lock's second argument.
            if (isLock) {
                try {
                    String appName = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_app_name", "data_backup_app");
                    String appPassword = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_app_password", "data_backup_app");
                    boolean isAppExist = false;
                    // An entry counts as existing only when its appName equals the configured name
                    // exactly. An empty or null list, or no exact match, leads to createApp.
                    List<Map<String, Object>> appList = PowerJobUtils.searchApp(rs, appName);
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
                        PowerJobUtils.createApp(rs, appName, appPassword);
                    } else {
                        LOGGER.info("数据备份-->数据备份应用【{}】已存在", dataBackupAppName);
                    }
                } finally {
                    // The lock is released even when the search or the create throws. That
                    // exception then reaches the outer catch, which logs it and ends startUp.
                    redisRs.call("releaseLock", new Object[]{ "iiot:data_backup:app_creation_lock" });
                }
            }
        } catch (Exception e) {
            LOGGER.error("数据备份-->往【PowerJobServer】注册数据备份应用【{}】发生异常, 详情:\n", dataBackupAppName, e);
            // Returning here skips the server check, the worker init, the retry jobs and the
            // status reset.
            return;
        }
        LOGGER.info("数据备份-->往【PowerJobServer】注册数据备份应用【{}】结束...", dataBackupAppName);

        LOGGER.info("数据备份-->检查【PowerJobServer】启动状态开始...");
        try {
            // The client is built only as a reachability check and then dropped. Only
            // PowerJobException is caught here, so other exceptions propagate out of startUp.
            PowerJobUtils.getClient(rs);
        } catch (PowerJobException e) {
            LOGGER.error("数据备份-->【PowerJobServer】启动状态异常, 详情:\n", e);
            return;
        }
        LOGGER.info("数据备份-->检查【PowerJobServer】启动状态结束...");

        LOGGER.info("数据备份-->注册【PowerJobWorker】开始...");
        try {
            final PowerJobWorker worker = PowerJobUtils.getWorker(rs);
            // A null worker is not an error: init is skipped and startup continues.
            if (!Objects.isNull(worker)) {
                worker.init();
            }
        } catch (Exception e) {
            LOGGER.error("数据备份-->注册【PowerJobWorker】失败, 详情:\n", e);
            return;
        }
        LOGGER.info("数据备份-->注册【PowerJobWorker】结束...");

        LOGGER.info("数据备份-->启动异常数据备份实例补偿任务开始...");
        boolean isRetryLock = false;
        try {
            // This stage reuses the app-creation lock key, which the previous block has already
            // released. The stored retry-task ID is read whether or not the lock was won.
            isRetryLock = (Boolean) redisRs.call("tryGetLockV2", new Object[]{ "iiot:data_backup:app_creation_lock", 60000 });
            String valueBackupRetryTask = (String) redisRs.call("getString", new Object[]{ "iiot:data_backup:backup_retry_task" });
            // A blank Redis value means no retry job has been recorded yet. A stored ID makes
            // later startups skip submission, so the job is saved on the server at most once per
            // recorded key.
            if (isRetryLock && StringUtils.isBlank(valueBackupRetryTask)) {
                try {
                    LOGGER.info("数据备份-->提交异常数据备份实例补偿任务至PowerJobServer");
                    SaveJobInfoRequest request = CommonUtils.makeBackupTaskRetryRequest();
                    PowerJobClient client = PowerJobUtils.getClient(rs);
                    if (Objects.isNull(client)) {
                        LOGGER.error("数据备份-->获取【PowerJobClient】失败");
                        // This return still passes through the finally below, so the lock is
                        // released.
                        return;
                    }
                    ResultDTO<Long> saveRes = client.saveJob(request);
                    if (saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            // The returned job ID is stored under the retry-task key, and its
                            // presence blocks resubmission on later startups. If this write fails,
                            // startUp returns with no ID stored, so the next startup submits the
                            // job again.
                            redisRs.call("setString", new Object[]{ "iiot:data_backup:backup_retry_task", taskId, -1L });
                        } catch (Exception e) {
                            LOGGER.error("数据备份-->提交异常数据备份实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
                        // An unsuccessful save result is only logged, not thrown. Startup
                        // continues to the restore stage, and since no ID is stored, a later
                        // startup retries the submission.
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
        } finally {
            // The lock is released only when this call acquired it, so a lock held by another
            // replica is left alone.
            if (isRetryLock) {
                redisRs.call("releaseLock", new Object[]{ "iiot:data_backup:app_creation_lock" });
            }
        }
        LOGGER.info("数据备份-->启动异常数据备份实例补偿任务结束...");

        LOGGER.info("数据备份-->启动异常数据备份恢复实例补偿任务开始...");
        boolean isRestoreRetryLock = false;
        try {
            // The restore retry job follows the same lock-check-save-record steps as the backup
            // retry job above, but records its ID under its own key.
            isRestoreRetryLock = (Boolean) redisRs.call("tryGetLockV2", new Object[]{ "iiot:data_backup:app_creation_lock", 60000 });
            String valueBackupRestoreRetryTask = (String) redisRs.call("getString", new Object[]{ "iiot:data_backup:backup_restore_retry_task" });
            if (isRestoreRetryLock && StringUtils.isBlank(valueBackupRestoreRetryTask)) {
                try {
                    LOGGER.info("数据备份-->提交异常数据备份恢复实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient(rs);
                    if (Objects.isNull(client)) {
                        LOGGER.error("数据备份-->获取【PowerJobClient】失败");
                        return;
                    }
                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeRestoreTaskRetryRequest());
                    if (saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString", new Object[]{ "iiot:data_backup:backup_restore_retry_task", taskId, -1L });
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
        } finally {
            if (isRestoreRetryLock) {
                // As above, release happens only if the lock was won, including when a return
                // happens inside the try.
                redisRs.call("releaseLock", new Object[]{ "iiot:data_backup:app_creation_lock" });
            }
        }
        LOGGER.info("数据备份-->启动异常数据备份恢复实例补偿任务结束...");

        LOGGER.info("数据备份-->异常数据备份&恢复实例状态更新开始...");
        try {
            // Backup instances are reset before restore instances. If the first update throws, the
            // restore instances keep their status until the next startup, and the error is logged
            // without ending the method abnormally.
            doUpdateBackupInstanceStatus(rs);
            doUpdateRestoreInstanceStatus(rs);
        } catch (Exception e) {
            LOGGER.error("数据备份-->数据备份服务，异常数据备份&恢复实例状态更新异常, 详情:\n", e);
        }
        LOGGER.info("数据备份-->异常数据备份&恢复实例状态更新结束...");
    }

    @MethodService(
            name = "stop", description = "数据备份停止事件", auth = "stop"
    )
    public void stop(RecordSet rs) {
        // Nothing is closed here; stop only writes the two log lines.
        LOGGER.info("数据备份-->关闭线程池开始...");
        LOGGER.info("数据备份-->关闭线程池结束...");
    }

    /**
     * Reads only the id field of backup instances whose status is pending, running or retrying. It
     * collects the ids into a set so a repeated id is updated once, then sets each record's status
     * to failed one at a time. An empty result updates nothing.
     */
    private void doUpdateBackupInstanceStatus(RecordSet rs) {
        RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_backup_instance");
        List<Map<String, Object>> bInstanceList = bInstanceRs.search(
                Filter.OR(
                        new Filter[]{
                                Filter.equal("status", InstanceStatus.PENDING.getV()),
                                Filter.equal("status", InstanceStatus.RUNNING.getV()),
                                Filter.equal("status", InstanceStatus.RETRYING.getV())
                        }
                ),
                Collections.singletonList("id"), 10000, 0, ""
        );
        if (CollectionUtils.isNotEmpty(bInstanceList)) {
            Set<String> bInstanceIds = bInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());
            for (String bInstanceId : bInstanceIds) {
                // Each id is browsed and updated on its own, so a failure partway leaves earlier
                // records already set to failed and later ones unchanged.
                bInstanceRs.browse(new String[]{ bInstanceId }).update(new HashMap<String, Object>(){{
                    put("status", InstanceStatus.FAILED.getV());
                }});
            }
        }
    }

    /**
     * Applies the same search-and-fail steps as the backup variant to the restore instance model,
     * with the same status filter and the same per-record update.
     */
    private static void doUpdateRestoreInstanceStatus(RecordSet rs) {
        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_data_backup_restore_instance");
        List<Map<String, Object>> rInstanceList = rInstanceRs.search(
                Filter.OR(
                        new Filter[]{
                                Filter.equal("status", InstanceStatus.PENDING.getV()),
                                Filter.equal("status", InstanceStatus.RUNNING.getV()),
                                Filter.equal("status", InstanceStatus.RETRYING.getV())
                        }
                ),
                Collections.singletonList("id"), 10000, 0, ""
        );
        if (CollectionUtils.isNotEmpty(rInstanceList)) {
            Set<String> rInstanceIds = rInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());
            for (String rInstanceId : rInstanceIds) {
                // As with backup instances, each restore record is updated separately, so an
                // exception stops the loop with only some records changed.
                rInstanceRs.browse(new String[]{ rInstanceId }).update(new HashMap<String, Object>(){{
                    put("status", InstanceStatus.FAILED.getV());
                }});
            }
        }
    }

}
