/*
 * Resumes a single table restore, for TDengine targets only, from the step where its restore
 * record last failed. It reads ids from the restore record and the target type and source
 * database/table from the backup record, then enters a switch on the record's status that falls
 * through the steps in order: count, create database, create table, restore data. After each step
 * succeeds, the record's status is set to the next step's failure value, so a failure or an
 * interrupted run leaves the record naming the step to redo. When a step fails, the record gets
 * this run's start and end times and the failed status, and a DataBackupException is thrown. The
 * two AtomicLong counters come from the caller, so tasks given the same objects add into one
 * total, which is written to the instance record; the Meta used for persistence is flagged on
 * error and always flushed and closed.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.TargetType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName DataBackupRestoreRetrySubTask
 * @Description 数据备份任务表恢复重试子任务
 **/
public class DataBackupRestoreRetrySubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupRestoreRetrySubTask.class);

    /**
     * Backup record; supplies target_type and source_configuration and is handed to the executor
     * together with the restore record.
     */
    private final Map<String, Object> bRecord;
    /**
     * Restore record being retried; its status picks the resume point and its id is the row
     * updated after every step.
     */
    private final Map<String, Object> rRecord;
    /**
     * Caller-owned running total of rows counted before restore; it is added to only when the
     * counting step actually runs.
     */
    private final AtomicLong atomicDataPreRestoreCnt;
    /**
     * Caller-owned running total of restored rows, written to the instance record once all steps
     * have finished.
     */
    private final AtomicLong atomicDataRestoreCnt;

    /**
     * Keeps references to the given maps and counters as they are.
     */
    public DataBackupRestoreRetrySubTask(Map<String, Object> bRecord, Map<String, Object> rRecord, AtomicLong atomicDataPreRestoreCnt, AtomicLong atomicDataRestoreCnt) {
        this.bRecord = bRecord;
        this.rRecord = rRecord;
        this.atomicDataPreRestoreCnt = atomicDataPreRestoreCnt;
        this.atomicDataRestoreCnt = atomicDataRestoreCnt;
    }

    @Override
    public void run() {
        // 表恢复实例任务恢复开始时间
        LocalDateTime execStartTime = LocalDateTime.now();
        // These ids name the rows to update and fill the failure messages.
        String taskId = MapUtils.getString(rRecord, "task_id");
        String rInstanceId = MapUtils.getString(rRecord, "instance_id");
        String rRecordId = MapUtils.getString(rRecord, "id");
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(bRecord, "target_type"));
        // MapUtils returns null for a missing source_configuration, and getString on a null map
        // also returns null, so the messages would then show "null.null".
        Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        // 数据恢复目标库名称
        String dsDatabase = MapUtils.getString(srcConfigs, "database");
        // 数据恢复目标表名称
        String dsTable = MapUtils.getString(srcConfigs, "table");
        // Assigned once in the TDengine branch; any other target type throws before a Meta is
        // opened, and the record is left unchanged.
        final IBackupRestoreTaskExecutor executor;
        if (tgtType.equals(TargetType.TDENGINE)) {
            executor = new TDengineBackupRestoreTaskExecutor(bRecord, rRecord);

            // Stays null if createMeta fails, and the null checks in catch and finally rely on
            // that, so nothing is flushed or closed in that case.
            Meta meta = null;
            try {
                meta = CommonUtils.createMeta();

                // Both record sets come from the same Meta, so their updates are flushed together
                // in finally.
                RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_instance");
                RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_record");
                // A counter stays 0 when its step is skipped. For example, resuming from
                // CREATE_DB_FAILED never recounts, so nothing is added again to
                // atomicDataPreRestoreCnt.
                long dataPreRestoreCnt = 0L;
                long dataRestoreCnt = 0L;

                RecordStatus rRecordStatus = RecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
                // 从上次失败的步骤开始，依次执行后续步骤
                switch (rRecordStatus) {
                    case PENDING:
                    case COUNT_FAILED:
                        try {
                            dataPreRestoreCnt = executor.dataCount();
                            // 匿名内部类需要常量值
                            long finalDataPreRestoreCnt = dataPreRestoreCnt;
                            // Storing the next step's failure status marks counting as done, so a
                            // later retry starts at database creation.
                            rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                                {
                                    // 更新恢复记录信息
                                    put("status", RecordStatus.CREATE_DB_FAILED.getV());
                                    put("data_pre_restore_cnt", finalDataPreRestoreCnt);
                                }
                            });
                            // The shared total is advanced first, and the instance row then gets
                            // the counter's current value, which also holds any other holders'
                            // additions.
                            atomicDataPreRestoreCnt.addAndGet(finalDataPreRestoreCnt);
                            rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {
                                {
                                    put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                                }
                            });
                        } catch (Exception e) {
                            // start_time is overwritten with this retry's start, captured at the
                            // top of run, so the record reflects the latest attempt.
                            rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                                {
                                    put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                                    put("status", RecordStatus.COUNT_FAILED.getV());
                                }
                            });
                            String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】统数失败", taskId, rInstanceId, dsDatabase, dsTable);
                            // The wrapped exception reaches the outer catch, which flags the Meta
                            // and rethrows, and no later case runs.
                            throw new DataBackupException(message, e);
                        }
                    case CREATE_DB_FAILED:
                        try {
                            executor.dbCreate();
                            // The status moves to CREATE_TAB_FAILED so that a failure after this
                            // point resumes at table creation, not database creation.
                            rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                                {
                                    put("status", RecordStatus.CREATE_TAB_FAILED.getV());
                                }
                            });
                        } catch (Exception e) {
                            rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                                {
                                    put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                                    put("status", RecordStatus.CREATE_DB_FAILED.getV());
                                }
                            });
                            String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】建库失败", taskId, rInstanceId, dsDatabase, dsTable);
                            throw new DataBackupException(message, e);
                        }
                    case CREATE_TAB_FAILED:
                        try {
                            executor.tabCreate();
                            // The status moves to SYNC_FAILED, so the next retry goes straight to
                            // dataRestore.
                            rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                                {
                                    put("status", RecordStatus.SYNC_FAILED.getV());
                                }
                            });
                        } catch (Exception e) {
                            rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                                {
                                    put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                                    put("status", RecordStatus.CREATE_TAB_FAILED.getV());
                                }
                            });
                            String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】建表失败", taskId, rInstanceId, dsDatabase, dsTable);
                            throw new DataBackupException(message, e);
                        }
                    case SYNC_FAILED:
                        try {
                            dataRestoreCnt = executor.dataRestore();
                            // 匿名内部类需要常量值
                            long finalDataRestoreCnt = dataRestoreCnt;
                            // This is the only place the record reaches SUCCEED; it stores the
                            // times and the count returned by dataRestore.
                            rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                                {
                                    // 数据同步成功
                                    put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                                    put("status", RecordStatus.SUCCEED.getV());
                                    put("data_restore_cnt", finalDataRestoreCnt);
                                }
                            });
                        } catch (Exception e) {
                            rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                                {
                                    put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                                    put("status", RecordStatus.SYNC_FAILED.getV());
                                }
                            });
                            String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】同步失败", taskId, rInstanceId, dsDatabase, dsTable);
                            throw new DataBackupException(message, e);
                        }
                    default:
                        break;
                }
                // 更新恢复实例信息--恢复的数据量
                atomicDataRestoreCnt.addAndGet(dataRestoreCnt);
                // Reached only if no step threw. On the default path dataRestoreCnt is 0, so this
                // just rewrites the current total.
                rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {
                    {
                        put("data_restore_cnt", atomicDataRestoreCnt.get());
                    }
                });
            } catch (Exception e) {
                // meta is non-null only when createMeta succeeded; the error flag is set before
                // the finally block flushes and closes it.
                if (!Objects.isNull(meta)) {
                    meta.setError(true);
                }
                throw e;
            } finally {
                // Runs on success and on failure, releasing the Meta and clearing the thread's
                // context only when a Meta was actually opened.
                if (!Objects.isNull(meta)) {
                    LOGGER.info("数据备份任务【{}】恢复实例【{}】针对表【{}.{}】释放数据库资源", taskId, rInstanceId, dsDatabase, dsTable);
                    meta.flush();
                    meta.close();
                    BaseContextHandler.remove();
                }
            }
        } else {
            throw new DataBackupException(String.format("系统暂未支持终端数据源类型:【%s】", tgtType.getL1()));
        }
    }
}
