/*
 * Runs the data archive service's startup and stop events, and at startup brings up the PowerJob
 * side in a fixed order. It registers the archive app with PowerJobServer, checks that a client
 * can be obtained, and starts a worker. It then submits the archive and restore compensation jobs
 * once each, and marks archive and restore instances left in progress as FAILED. The register and
 * submit steps run under Redis locks taken through the redis_utils record set, so replicas
 * starting together do not repeat them. Any failure in the first four stages logs and returns,
 * which skips all later stages.
 */
package com.lanrilor.iiot.apps.archive.model;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.utils.AppUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.PowerJobUtils;
import com.lanrilor.iiot.apps.archive.utils.SysConfigUtils;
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
import tech.powerjob.common.response.ResultDTO;
import tech.powerjob.worker.PowerJobWorker;

/**
 * @Description: 数据归档启动模型
 */
@Model(name = "iiot_data_archive_startup"
        , parent = "iiot_cache_model"
        , type = Model.ModelType.Data
        , displayName = "数据归档启动模型")
public class Startup extends BaseModel<Startup> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    /**
     * Startup steps depend on one another, so every stage that fails returns at once. If
     * registration fails, no client check, worker, jobs or status fixes happen. The registration
     * lock is the exception: if it is not acquired, registration is skipped without a log line and
     * startup goes on to the next stage.
     */
    @MethodService(name = "startUp"
            , description = "数据归档启动事件"
            , auth = "startUp")
    public void startUp(RecordSet rs) {
        RecordSet redisRs = CommonUtils.getRecordSetByModelName(rs, "redis_utils");
        String dataArchiveAppName = SysConfigUtils.getByKeyOrDefault(rs
                , "data_archive_task.pj_app_name"
                , "data_archive_app");
        LOGGER.info("数据归档-->往【PowerJobServer】注册数据归档应用【{}】开始...", dataArchiveAppName);
        try {
            // 获取部署方式,将部署方式赋值到ArchiveConstants.DEPLOYMENT
            ArchiveConstants.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // The mode test is a lowercase substring match. For example, "DISTRIBUTED" or
            // "k8s-distributed" use the host name as the replica name, while the default "SINGLE"
            // gives "server". The result is written to static fields on ArchiveConstants, so it is
            // shared by all code that reads them later.
            if (ArchiveConstants.DEPLOYMENT.toLowerCase().contains("distributed")) {
                ArchiveConstants.CURRENT_REPLICA_NAME = AppUtils.getHostName();
            } else {
                ArchiveConstants.CURRENT_REPLICA_NAME = "server";
            }

            // 尝试获取锁
            boolean isLock = (boolean) redisRs.call("tryGetLockV2"
                    , "iiot:data_archive:app_creation_lock"
                    , ArchiveConstants.PJ_APP_REGISTER_LOCK_TTL
            );
            // The finally below releases the lock only on this branch, so a replica that did not
            // get it never releases a lock held by another.
            if (isLock) {
                try {
                    // 获取属性
                    String appName = SysConfigUtils.getByKeyOrDefault(rs
                            , "data_archive_task.pj_app_name"
                            , "data_archive_app");
                    String appPassword = SysConfigUtils.getByKeyOrDefault(rs
                            , "data_archive_task.pj_app_password"
                            , "data_archive_app");

                    // The search result is not trusted as an exact match. An entry counts only if
                    // its appName equals appName exactly. If the search returns only
                    // "data_archive_app_test" for "data_archive_app", isAppExist stays false and
                    // the app is created.
                    boolean isAppExist = false;
                    List<Map<String, Object>> appList = PowerJobUtils.searchApp(rs
                            , appName);
                    if (CollectionUtils.isNotEmpty(appList)) {
                        // 遍历查找
                        for (Map<String, Object> app : appList) {
                            String currentAppName = MapUtils.getString(app, "appName");
                            if (appName.equals(currentAppName)) {
                                isAppExist = true;
                                break;
                            }
                        }
                    }

                    // Creating only when absent keeps a restart from registering a second app
                    // under the same name.
                    if (!isAppExist) {
                        PowerJobUtils.createApp(rs
                                , appName
                                , appPassword);
                    } else {
                        LOGGER.info("数据归档-->数据归档应用【{}】已存在", dataArchiveAppName);
                    }
                } finally {
                    redisRs.call("releaseLock"
                            , "iiot:data_archive:app_creation_lock");
                }
            }
        } catch (Exception e) {
            LOGGER.error("数据归档-->往【PowerJobServer】注册数据归档应用【{}】发生异常, 详情:\n", dataArchiveAppName, e);
            return;
        }
        LOGGER.info("数据归档-->往【PowerJobServer】注册数据归档应用【{}】结束...", dataArchiveAppName);

        LOGGER.info("数据归档-->检查【PowerJobServer】启动状态开始...");
        try {
            // The returned client is discarded here; the call only serves as a reachability check.
            // Only PowerJobException is caught, so any other exception thrown here leaves startUp
            // without the later stages.
            PowerJobUtils.getClient(rs);
        } catch (PowerJobException e) {
            LOGGER.error("【PowerJobServer】启动状态异常, 详情:\n", e);
            return;
        }
        LOGGER.info("数据归档-->检查【PowerJobServer】启动状态结束...");

        LOGGER.info("数据归档-->注册【PowerJobWorker】开始...");
        try {
            PowerJobWorker worker = PowerJobUtils.getWorker(rs);
            // A null worker is skipped without error, and startup continues to job submission.
            if (!Objects.isNull(worker)) {
                worker.init();
            }
        } catch (Exception e) {
            LOGGER.error("数据归档-->注册【PowerJobWorker】失败, 详情:\n", e);
            return;
        }
        LOGGER.info("数据归档-->注册【PowerJobWorker】结束...");

        LOGGER.info("数据归档-->启动异常数据归档实例补偿任务开始...");
        // The flag is declared outside the try so the finally can tell whether this replica holds
        // the lock. The finally also runs on every early return inside the try.
        boolean isRetryLock = false;
        try {
            isRetryLock = (boolean) redisRs.call("tryGetLockV2"
                    , "iiot:data_archive:archive_retry_task_lock"
                    , 60000
            );
            String valueArchiveRetryTask = (String) redisRs.call("getString"
                    , "iiot:data_archive:archive_retry_task");
            // The Redis key acts as a "submitted once" marker across restarts and replicas: a
            // blank value means no retry job has been saved yet. Only the lock holder checks and
            // submits, so two replicas starting together do not both submit.
            if (isRetryLock && StringUtils.isBlank(valueArchiveRetryTask)) {
                //不存在表示未提交过补偿任务,就提交
                try {
                    LOGGER.info("数据归档-->提交异常数据归档实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient(rs);
                    // Returning here skips the restore compensation job and the instance status
                    // fixes as well, not just this submission.
                    if (Objects.isNull(client)) {
                        LOGGER.error("数据归档-->获取【PowerJobClient】失败");
                        return;
                    }

                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeArchiveTaskRetryRequest());

                    // When saveJob reports failure, nothing is written to Redis, so the marker
                    // stays blank. The next startup that wins the lock will try to submit again.
                    if (saveRes.isSuccess()) {
                        try {
                            // The id returned by saveJob is stored as the marker value. Any
                            // non-blank value then blocks later submissions, even if the job is
                            // later removed from PowerJobServer.
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString"
                                    , "iiot:data_archive:archive_retry_task"
                                    , taskId
                                    , -1L);
                        } catch (Exception e) {
                            // The job has already been saved on the server at this point. A failed
                            // Redis write leaves the marker blank, so a later startup may submit a
                            // second copy.
                            LOGGER.error("数据归档-->提交异常数据归档实例补偿任务至PowerJobServer保存TaskId至Redis失败，详情:\n", e);
                            return;
                        }
                    } else {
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
            if (isRetryLock) {
                redisRs.call("releaseLock"
                        , "iiot:data_archive:archive_retry_task_lock");
            }
        }
        LOGGER.info("数据归档-->启动异常数据归档实例补偿任务结束...");

        LOGGER.info("数据归档-->启动异常数据恢复实例补偿任务开始...");
        // Tracked separately from isRetryLock so each finally releases only the lock its own block
        // acquired.
        boolean isRestoreRetryLock = false;
        try {
            isRestoreRetryLock = (boolean) redisRs.call("tryGetLockV2"
                    , "iiot:data_archive:archive_restore_retry_task_lock"
                    , 60000
            );
            String valueArchiveRestoreRetryTask = (String) redisRs.call("getString"
                    , "iiot:data_archive:archive_restore_retry_task");
            // Same once-only marker rule as the archive retry job, using its own Redis key and lock.
            if (isRestoreRetryLock && StringUtils.isBlank(valueArchiveRestoreRetryTask)) {
                //不存在表示未提交过补偿任务,就提交
                try {
                    LOGGER.info("数据归档-->提交异常数据归档恢复实例补偿任务至PowerJobServer");
                    PowerJobClient client = PowerJobUtils.getClient(rs);
                    // Returning here skips the instance status fixes that follow.
                    if (Objects.isNull(client)) {
                        LOGGER.error("数据归档-->获取【PowerJobClient】失败");
                        return;
                    }

                    ResultDTO<Long> saveRes = client.saveJob(CommonUtils.makeRestoreTaskRetryRequest());

                    // A failed save only logs and falls through, so the status fixes below still
                    // run.
                    if (saveRes.isSuccess()) {
                        try {
                            String taskId = String.valueOf(saveRes.getData());
                            redisRs.call("setString"
                                    , "iiot:data_archive:archive_restore_retry_task"
                                    , taskId
                                    , -1L);
                        } catch (Exception e) {
                            // As with the archive job, the job is already saved, but the marker
                            // stays blank and a resubmit is possible on a later start.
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
            if (isRestoreRetryLock) {
                redisRs.call("releaseLock"
                        , "iiot:data_archive:archive_restore_retry_task_lock");
            }
        }
        LOGGER.info("数据归档-->启动异常数据恢复实例补偿任务结束...");

        LOGGER.info("数据归档-->异常数据归档&恢复实例状态更新开始...");
        // The status fixes run on every startup, with no lock. Both calls share one try, so an
        // exception in the archive fix skips the restore fix. Errors here are logged only, because
        // this is the last stage.
        try {
            doUpdateArchiveInstanceStatus(rs);
            doUpdateRestoreInstanceStatus(rs);
        } catch (Exception e) {
            LOGGER.error("数据归档-->数据归档服务，数据归档&恢复异常实例状态修正异常, 详情:\n", e);
        }
        LOGGER.info("数据归档-->异常数据归档&恢复实例状态更新结束...");
    }

    /**
     * Logs its start and end markers only, with no shutdown work between them. The worker and the
     * Redis locks are not touched here.
     */
    @MethodService(name = "stop"
            , description = "数据归档停止事件"
            , auth = "stop")
    public void stop(RecordSet rs) {
        LOGGER.info("数据归档-->关闭线程池开始...");
        LOGGER.info("数据归档-->关闭线程池结束...");
    }

    /**
     * Treats any archive instance still PENDING, RUNNING or RETRYING at startup as interrupted,
     * and sets its status to FAILED. Only the id field is fetched, and the search arguments limit
     * how many rows one call sees. Rows not returned by this search keep their status until a
     * later startup.
     */
    private void doUpdateArchiveInstanceStatus(RecordSet rs) {
        RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(rs
                , "iiot_data_archive_instance");
        List<Map<String, Object>> aInstanceList = aInstanceRs.search(Filter.OR(Filter.equal("status", InstanceStatus.PENDING.getV())
                        , Filter.equal("status", InstanceStatus.RUNNING.getV())
                        , Filter.equal("status", InstanceStatus.RETRYING.getV()))
                , Collections.singletonList("id"), 10000, 0, "");

        if (CollectionUtils.isNotEmpty(aInstanceList)) {
            // Collecting into a Set drops duplicate ids, so each record gets one update even if
            // the search returns it twice.
            Set<String> aInstanceIds = aInstanceList.stream()
                    .map(map -> MapUtils.getString(map, "id"))
                    .collect(Collectors.toSet());

            for (String aInstanceId : aInstanceIds) {
                // Each instance is updated through its own browse and update call, so the number
                // of writes equals the number of distinct ids. If one update throws, the remaining
                // ids in the loop are left unchanged.
                aInstanceRs.browse(aInstanceId).update(new HashMap<String, Object>() {
                    {
                        put("status", InstanceStatus.FAILED.getV());
                    }
                });
            }
        }
    }

    /**
     * Same correction as for archive instances, applied to the restore instance model. It runs
     * only after the archive correction finishes without an exception.
     */
    private void doUpdateRestoreInstanceStatus(RecordSet rs) {
        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(rs
                , "iiot_data_archive_restore_instance");
        List<Map<String, Object>> rInstanceList = rInstanceRs.search(Filter.OR(Filter.equal("status", InstanceStatus.PENDING.getV())
                        , Filter.equal("status", InstanceStatus.RUNNING.getV())
                        , Filter.equal("status", InstanceStatus.RETRYING.getV()))
                , Collections.singletonList("id"), 10000, 0, "");

        if (CollectionUtils.isNotEmpty(rInstanceList)) {
            Set<String> rInstanceIds = rInstanceList.stream()
                    .map(map -> MapUtils.getString(map, "id"))
                    .collect(Collectors.toSet());

            // As above, one update per distinct id, and a throw partway through leaves the rest
            // untouched.
            for (String rInstanceId : rInstanceIds) {
                rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {
                    {
                        put("status", InstanceStatus.FAILED.getV());
                    }
                });
            }
        }
    }
}
