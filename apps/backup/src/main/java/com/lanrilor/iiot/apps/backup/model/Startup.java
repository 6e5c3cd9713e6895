/*
 * Runs the backup service's startup sequence in a single call. It records the deployment mode and
 * replica name in BackupConstants, registers the PowerJob application under a Redis lock when it
 * is missing, and checks that a PowerJob client can be obtained. It then initialises the PowerJob
 * worker and submits the backup-retry and restore-retry jobs, at most once each. Finally it marks
 * every backup and restore instance left pending, running or retrying as failed. A caught failure
 * in registration, the client check or worker setup ends the method early, as do most failures
 * while submitting a retry job. The one Redis lock key guards app registration and both retry
 * submissions, taken and released in turn.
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

import java.time.LocalDateTime;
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
import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;
import tech.powerjob.worker.PowerJobWorker;

/**
 * Registered as a data model whose parent is iiot_cache_model; the annotated methods below are
 * exposed as method services under their names.
 */
@Model(
        name = "iiot_data_backup_startup",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "数据备份启动模型")
public class Startup extends BaseModel<Startup> {


    /**
     * 日志
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    /**
     * The RecordSet argument serves as a handle for reaching other models (the Redis helper,
     * system configuration, backup and restore instances). The method returns nothing, so its
     * outcome shows only in the log and in the Redis and PowerJob state.
     */
    @MethodService(
            name = "startUp",
            description = "数据备份启动事件",
            auth = "startUp")
    public void startUp(RecordSet rs) {

        // REDIS 模型
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, BackupConstants.IIOT_REDIS_UTILS);

        // 注册数据备份应用
        String dataBackupAppName = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_app_name", "data_backup_app");
        // This copy of the app name uses the same key and default as appName below and feeds only
        // the log messages.
        LOGGER.info("数据备份-->往【PowerJobServer】注册数据备份应用【{}】开始...", dataBackupAppName);
        // Any exception in registration, including from the lock calls, is caught below and ends
        // startUp before the client check and worker setup.
        try {

            // * 注册数据备份应用
            //    - 获取IIOT引擎部署模式
            //    - IIOT以分布式部署模式启动时，需获取当前主机名
            //    - 设置当前副本名 - 用于提供数据备份服务的IIOT节点标识
            //    - 获取注册数据备份应用分布式锁
            //    - 判断是否存在数据备份应用
            //    - 若不存在数据备份应用 - 开始注册PowerJob数据备份应用
            //    - 释放注册数据备份应用分布式锁
            //    - 结束

            // 以 分布式部署模式启动时，需获取当前主机名
            BackupConstants.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // Case-insensitive substring test: a mode such as DISTRIBUTED selects the host name,
            // while the default SINGLE or any other text selects the fixed name server.
            if (BackupConstants.DEPLOYMENT.toLowerCase().contains("distributed")) {
                // Each distributed replica gets its own name, which also prefixes its lock values.
                BackupConstants.CURRENT_REPLICA_NAME = AppUtils.getHostName();
            } else {
                BackupConstants.CURRENT_REPLICA_NAME = "server";
            }

            // 分布式锁的值
            String kValue = String.format("%s-%s", BackupConstants.CURRENT_REPLICA_NAME,
                    BackupConstants.TIMESTAMP_DTF.format(LocalDateTime.now()));

            // kValue is the replica name, a hyphen and a 17-digit yyyyMMddHHmmssSSS timestamp; the
            // finally block passes the same value to releaseLock.
            try {
                // 获取注册数据备份应用锁
                boolean isLock = (boolean) redisRs.call("tryGetLock",
                        BackupConstants.RedisKey.KEY_PJ_APP_REGISTER_LOCK, kValue, BackupConstants.PJ_APP_REGISTER_LOCK_TTL);

                // When another replica holds the lock, isLock is false and this replica skips
                // registration outright, with no wait or retry.
                if (isLock) {

                    // 先查看存量注册数据备份应用
                    String appName = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_app_name", "data_backup_app");
                    // Name and password fall back to the same default text when neither is
                    // configured.
                    String appPassword = SysConfigUtils.getByKeyOrDefault(rs, "data_backup_task.pj_app_password", "data_backup_app");

                    // 是否存在应用
                    boolean isAppExist = false;
                    // Only an exact, case-sensitive appName match in the results counts; a null or
                    // empty list, or no exact match, leaves isAppExist false and leads to
                    // creation.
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
                        // Only the lock holder reaches this call, so replicas starting together do
                        // not each create the app.
                        PowerJobUtils.createApp(rs, appName, appPassword);
                    } else {
                        LOGGER.info("数据备份-->数据备份应用【{}】已存在", dataBackupAppName);
                    }
                }

            } finally {
                redisRs.call("releaseLock", BackupConstants.RedisKey.KEY_PJ_APP_REGISTER_LOCK, kValue);
            }

        } catch (Exception e) {
            // Returning here also skips the worker setup, both retry-job submissions and the
            // instance reset.
            LOGGER.error("数据备份-->往【PowerJobServer】注册数据备份应用【{}】发生异常, 详情:\n", dataBackupAppName, e);
            return;
        }
        // Also reached when the lock was busy and nothing was checked or registered.
        LOGGER.info("数据备份-->往【PowerJobServer】注册数据备份应用【{}】结束...", dataBackupAppName);

        // 检查【PowerJobServer】启动状态
        LOGGER.info("数据备份-->检查【PowerJobServer】启动状态开始...");
        // getClient serves only as a probe and its result is discarded; only a PowerJobException
        // is caught here, so other exception types propagate out of startUp.
        try {
            // - * 获取【PowerJobClient】
            //      - 若服务不可用，则抛出异常
            PowerJobUtils.getClient(rs);
        } catch (PowerJobException e) {
            LOGGER.error("数据备份-->【PowerJobServer】启动状态异常, 详情:\n", e);
            return;
        }
        LOGGER.info("数据备份-->检查【PowerJobServer】启动状态结束...");

        // 注册【PowerJobWorker】
        LOGGER.info("数据备份-->注册【PowerJobWorker】开始...");
        try {
            // * 注册【PowerJobWorker】
            //      - 获取【PowerJobWorker】，并进行初始化
            PowerJobWorker worker = PowerJobUtils.getWorker(rs);
            // A null worker is skipped without error, and the step still logs its end as normal.
            if (!Objects.isNull(worker)) {
                worker.init();
            }
        } catch (Exception e) {
            LOGGER.error("数据备份-->注册【PowerJobWorker】失败, 详情:\n", e);
            return;
        }
        LOGGER.info("数据备份-->注册【PowerJobWorker】结束...");

        // 启动异常数据备份实例补偿任务
        LOGGER.info("数据备份-->启动异常数据备份实例补偿任务开始...");
        // The Redis key makes retry-job submission happen once across restarts. A blank value,
        // missing or empty, triggers a new submission; the check and the set run under the
        // registration lock, so replicas starting at once submit the job once.
        String retryLockValue = String.format("%s-%s", BackupConstants.CURRENT_REPLICA_NAME,
                BackupConstants.TIMESTAMP_DTF.format(LocalDateTime.now()));
        // Declared outside the try so the finally block can tell whether this call holds the lock
        // before releasing it.
        boolean isRetryLock = false;
        try {
            // Reuses the app-registration lock key with a fresh value. If the lock is busy, the
            // Redis value is still read but no job is submitted.
            isRetryLock = (boolean) redisRs.call("tryGetLock",
                    BackupConstants.RedisKey.KEY_PJ_APP_REGISTER_LOCK, retryLockValue, BackupConstants.PJ_APP_REGISTER_LOCK_TTL);
            // 1. 检查Redis中，备份实例补偿任务ID是否存在ID
            //      - 若存在，则不做任何处理
            //      - 若不存在，则进行补偿任务提交
            // 2. 若不存在补偿任务，则提交补偿任务，并保存提交后的ID到Redis
            //      - 提交补偿任务
            //      - 设置Key-Value
            String valueBackupRetryTask = (String) redisRs.call("getString", BackupConstants.RedisKey.KEY_BACKUP_RETRY_TASK);
            // Example: on a first start with no key in Redis the value is blank, so the lock
            // holder submits; on later starts the stored job id is non-blank and submission is
            // skipped.
            if (isRetryLock && StringUtils.isBlank(valueBackupRetryTask)) {
                // 提交补偿任务
                try {
                    LOGGER.info("数据备份-->提交异常数据备份实例补偿任务至PowerJobServer");
                    SaveJobInfoRequest request = CommonUtils.makeBackupTaskRetryRequest();
                    // A null client ends startUp here, skipping the restore retry job and the
                    // instance reset.
                    PowerJobClient client = PowerJobUtils.getClient(rs);
                    if (Objects.isNull(client)) {
                        LOGGER.error("数据备份-->获取【PowerJobClient】失败");
                        return;
                    }

                    // On success the result data holds the new job id. A failed result is only
                    // logged, nothing is stored, and startUp moves on, so a later start tries
                    // again.
                    ResultDTO<Long> saveRes = client.saveJob(request);
                    if (saveRes.isSuccess()){
                        try {
                            // String.valueOf turns a null data value into the text "null", which
                            // is not blank, so later starts would treat the job as already
                            // submitted.
                            String taskId = String.valueOf(saveRes.getData());
                            // 保存TaskId至Redis
                            redisRs.call("setString",
                                    BackupConstants.RedisKey.KEY_BACKUP_RETRY_TASK, taskId, (long) -1);
                        } catch (Exception e) {
                            LOGGER.error("数据备份-->提交异常数据备份实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            // When storing fails the job already exists on the server but the
                            // Redis key stays blank, so the next start submits it again.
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
        } finally {
            // Released only when this call acquired the lock.
            if (isRetryLock) {
                redisRs.call("releaseLock", BackupConstants.RedisKey.KEY_PJ_APP_REGISTER_LOCK, retryLockValue);
            }
        }
        LOGGER.info("数据备份-->启动异常数据备份实例补偿任务结束...");

        // 启动异常数据备份恢复实例补偿任务
        LOGGER.info("数据备份-->启动异常数据备份恢复实例补偿任务开始...");
        // Same once-only submission as the backup retry job, keyed by its own Redis entry and
        // under the same lock.
        boolean isRestoreRetryLock = false;
        try {
            // Taken again with the same retryLockValue; the backup-retry step has already released
            // it, so this is a separate acquisition that can fail on its own.
            isRestoreRetryLock = (boolean) redisRs.call("tryGetLock",
                    BackupConstants.RedisKey.KEY_PJ_APP_REGISTER_LOCK, retryLockValue, BackupConstants.PJ_APP_REGISTER_LOCK_TTL);
            // 1. 检查Redis中，恢复实例补偿任务ID是否存在ID
            //      - 若存在，则不做任何处理
            //      - 若不存在，则进行补偿任务提交
            // 2. 若不存在补偿任务，则提交补偿任务，并保存提交后的ID到Redis
            //      - 提交补偿任务
            //      - 设置Key-Value
            String valueBackupRestoreRetryTask = (String) redisRs.call("getString", BackupConstants.RedisKey.KEY_BACKUP_RESTORE_RETRY_TASK);
            // Keyed on its own Redis entry, independent of the backup retry key, so either job can
            // be present without the other.
            if (isRestoreRetryLock && StringUtils.isBlank(valueBackupRestoreRetryTask)) {
                // 提交补偿任务
                try {
                    LOGGER.info("数据备份-->提交异常数据备份恢复实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient(rs);
                    if (Objects.isNull(client)) {
                        LOGGER.error("数据备份-->获取【PowerJobClient】失败");
                        return;
                    }

                    // Apart from building the request inline, the handling mirrors the backup
                    // retry submission, including the early returns.
                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeRestoreTaskRetryRequest());
                    if (saveRes.isSuccess()){
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            // 保存TaskId至Redis
                            redisRs.call("setString",
                                    BackupConstants.RedisKey.KEY_BACKUP_RESTORE_RETRY_TASK, taskId, (long) -1);
                        } catch (Exception e) {
                            LOGGER.error("数据备份-->提交异常数据备份恢复实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
                        // A failed save is only logged, and the instance reset below still runs.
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
                redisRs.call("releaseLock", BackupConstants.RedisKey.KEY_PJ_APP_REGISTER_LOCK, retryLockValue);
            }
        }
        LOGGER.info("数据备份-->启动异常数据备份恢复实例补偿任务结束...");

        // 异常数据备份&恢复实例状态更新
        LOGGER.info("数据备份-->异常数据备份&恢复实例状态更新开始...");
        // Its errors are only logged, so startUp ends normally even when the reset fails.
        try {
            // 1. 获取状态为 等待、运行、重试中 的备份实例
            // 2. 获取状态为 等待、运行、重试中 的恢复实例
            // 3. 更新这些实例的状态为 失败
            //      - 更新状态
            doUpdateBackupInstanceStatus(rs);
            // Not reached if the backup reset throws, since both calls share this try block.
            doUpdateRestoreInstanceStatus(rs);
        } catch (Exception e) {
            LOGGER.error("数据备份-->数据备份服务，异常数据备份&恢复实例状态更新异常, 详情:\n", e);
        }
        LOGGER.info("数据备份-->异常数据备份&恢复实例状态更新结束...");
    }

    @MethodService(
            name = "stop",
            description = "数据备份停止事件",
            auth = "stop")
    public void stop(RecordSet rs) {
        LOGGER.info("数据备份-->关闭线程池开始...");

        LOGGER.info("数据备份-->关闭线程池结束...");
    }


    /**
     * 补偿 - 更新异常备份实例为 - 失败
     */
    private void doUpdateBackupInstanceStatus(RecordSet rs) {

        // * 1. 获取状态为 等待、运行、重试中 的备份实例Id
        // * 2. 更新这些实例的状态为 失败
        //      - 更新状态
        RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(rs, BackupConstants.IIOT_DATA_BACKUP_INSTANCE);
        // An OR of three equality filters selects instances in any of the three unfinished states,
        // and only the id column is requested.
        List<Map<String, Object>> bInstanceList = bInstanceRs.search(
                Filter.OR(new Filter[]{
                        Filter.equal("status", InstanceStatus.PENDING.getV()),
                        Filter.equal("status", InstanceStatus.RUNNING.getV()),
                        Filter.equal("status", InstanceStatus.RETRYING.getV())
                }),
                Collections.singletonList("id"),
                10000,
                0,
                ""
        );

        // A null or empty result leaves nothing to update.
        if (CollectionUtils.isNotEmpty(bInstanceList)) {

            // 去重
            Set<String> bInstanceIds = bInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());

            // 更新这些实例的状态为 失败
            for (String bInstanceId : bInstanceIds) {
                // The ids were first collected into a Set, so each instance is updated once, with
                // a map carrying only the status entry.
                bInstanceRs.browse(bInstanceId).update(
                        new HashMap<String, Object>() {
                            {
                                // Double-brace initialisation creates a new anonymous HashMap
                                // subclass on each loop pass.
                                put("status", InstanceStatus.FAILED.getV());
                            }
                        }
                );
            }
        }
    }


    /**
     * 补偿 - 更新异常恢复实例为 - 失败
     */
    private static void doUpdateRestoreInstanceStatus(RecordSet rs) {

        // * 1. 获取状态为 等待、运行、重试中 的恢复实例Id
        // * 2. 更新这些实例的状态为 失败
        //      - 更新状态
        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(rs, BackupConstants.IIOT_DATA_BACKUP_RESTORE_INSTANCE);
        // Same query as for backup instances, against the restore instance model.
        List<Map<String, Object>> rInstanceList = rInstanceRs.search(
                Filter.OR(new Filter[]{
                        Filter.equal("status", InstanceStatus.PENDING.getV()),
                        Filter.equal("status", InstanceStatus.RUNNING.getV()),
                        Filter.equal("status", InstanceStatus.RETRYING.getV())
                }),
                Collections.singletonList("id"),
                10000,
                0,
                ""
        );

        // A null or empty result leaves nothing to update.
        if (CollectionUtils.isNotEmpty(rInstanceList)) {

            // 去重
            Set<String> rInstanceIds = rInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());

            // 更新这些实例的状态为 失败
            for (String rInstanceId : rInstanceIds) {
                // Same per-id update to FAILED as for backup instances, once per distinct id.
                rInstanceRs.browse(rInstanceId).update(
                        new HashMap<String, Object>() {
                            {
                                put("status", InstanceStatus.FAILED.getV());
                            }
                        }
                );
            }
        }
    }

}
