/*
 * Resumes one restore record from the stage its stored status shows. run reads the task, instance
 * and record ids from the restore record, and the database and table from the backup record's
 * source configuration. It then builds a TDengine executor from both records; any other target
 * type throws before any record is touched. Records in CREATE_DB_FAILED, CREATE_TAB_FAILED or
 * SYNC_FAILED go straight to the restore step, while PENDING, RUNNING or COUNT_FAILED are counted
 * first and then restored. Each finished step writes its count and status to the record, adds the
 * count to an AtomicLong shared with other sub tasks, and writes that total to the restore
 * instance.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.TargetType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.utils.AsyncBackupRestoreUtils;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据恢复重试子任务执行类，根据恢复记录的状态继续执行统数和数据恢复
 **/
public class DataBackupRestoreRetrySubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupRestoreRetrySubTask.class);

    /**
     * Backup record supplying target_type and source_configuration; it is passed with rRecord to
     * the executor.
     */
    private final Map<String, Object> bRecord;
    /**
     * Restore record being resumed; its status picks the branch, and its id keys every record
     * update.
     */
    private final Map<String, Object> rRecord;
    /**
     * Pre-restore count shared by the sub tasks of one restore instance; each successful count
     * adds to it, and the instance then receives the whole total.
     */
    private final AtomicLong atomicDataPreRestoreCnt;
    /**
     * Restored-row total shared the same way; only a successful restore adds to it.
     */
    private final AtomicLong atomicDataRestoreCnt;

    public DataBackupRestoreRetrySubTask(Map<String, Object> bRecord,
                                         Map<String, Object> rRecord,
                                         AtomicLong atomicDataPreRestoreCnt,
                                         AtomicLong atomicDataRestoreCnt) {
        this.bRecord = bRecord;
        this.rRecord = rRecord;
        this.atomicDataPreRestoreCnt = atomicDataPreRestoreCnt;
        this.atomicDataRestoreCnt = atomicDataRestoreCnt;
    }

    @Override
    public void run() {
        String taskId = MapUtils.getString(rRecord, "task_id");
        String rInstanceId = MapUtils.getString(rRecord, "instance_id");
        String rRecordId = MapUtils.getString(rRecord, "id");

        // The stored integer is mapped to the enum; getL1 of the result is used only in the
        // unsupported-type message.
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(bRecord, "target_type"));

        // Commons MapUtils returns null for a null map, so a missing source_configuration leaves
        // database and table null; they are used only in log and error texts here.
        Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        String dsDatabase = MapUtils.getString(srcConfigs, "database");
        String dsTable = MapUtils.getString(srcConfigs, "table");

        IBackupRestoreTaskExecutor executor = null;

        // 根据终端数据源类型执行不同类型数据源的恢复流程
        if (tgtType.equals(TargetType.TDENGINE)) {
            executor = new TDengineBackupRestoreTaskExecutor(bRecord, rRecord);

        } else {
            // Thrown before the status switch, so the restore record keeps its stored status and
            // no counter changes.
            throw new DataBackupException(String.format("系统暂未支持终端数据源类型:【%s】", tgtType.getL1()));
        }

        RecordStatus rRecordStatus = RecordStatus.of(MapUtils.getIntValue(rRecord, "status"));

        // Statuses not listed in any case, such as SUCCEED, match nothing, and run returns without
        // doing any work.
        switch (rRecordStatus) {
            case CREATE_DB_FAILED:
            case CREATE_TAB_FAILED:
            case SYNC_FAILED:
                /* 结果数据插入 */
                try {
                    long dataRestoreCnt = 0;

                    try {
                        // 1、数据导入同步
                        dataRestoreCnt = executor.dataRestore();

                    } catch (Exception e) {
                        // The first call failed, so the call is retried. The retry made with i
                        // equal to 2 rethrows its exception. With RETRY_COUNT of at least 3 that
                        // means four calls at most: if all four fail, the log shows 重试第1次 to 重试第3次
                        // and the last exception reaches the outer catch.
                        int i = 0;
                        while (i < BackupConstants.RETRY_COUNT) {
                            try {
                                dataRestoreCnt = executor.dataRestore();
                                break;
                            } catch (Exception ex) {
                                LOGGER.error("数据备份任务【{}】恢复实例【{}】针对表【{}.{}】同步失败，重试第{}次", taskId, rInstanceId, dsDatabase, dsTable, (i + 1));
                                if (i == 2) {
                                    throw ex;
                                } else {
                                    i++;
                                }
                            }
                        }
                    }

                    // Copied into an effectively final local because the anonymous HashMap
                    // initialiser can only capture effectively final variables, and dataRestoreCnt
                    // is reassigned above.
                    long finalDataRestoreCnt = dataRestoreCnt;
                    // Success closes the record with an end time, SUCCEED and this record's
                    // restored row count.
                    AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.SUCCEED.getV());
                            put("data_restore_cnt", finalDataRestoreCnt);
                        }
                    });
                    // The instance gets the shared total read back after this add, not this
                    // record's count. For example, two records restoring 100 and then 40 rows
                    // leave the instance at 140.
                    atomicDataRestoreCnt.addAndGet(dataRestoreCnt);

                    AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {
                        {
                            put("data_restore_cnt", atomicDataRestoreCnt.get());
                        }
                    });

                } catch (Exception e) {
                    // Any failure in the restore or in the writes above marks the record
                    // SYNC_FAILED with an end time, so a later retry comes back through this same
                    // branch; the cause leaves run wrapped in DataBackupException.
                    AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.SYNC_FAILED.getV());
                        }
                    });

                    String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】同步失败", taskId, rInstanceId, dsDatabase, dsTable);
                    throw new DataBackupException(message, e);
                }
                break;
            // These statuses never finished counting, so the count runs again before the restore.
            case PENDING:
            case RUNNING:
            case COUNT_FAILED:
                try {
                    long dataPreRestoreCnt = 0;

                    try {
                        dataPreRestoreCnt = executor.dataCount();

                    } catch (Exception e) {
                        // Same retry scheme as the restore step: with RETRY_COUNT of at least 3, a
                        // first call plus up to three retries, and the failure at i equal to 2 is
                        // rethrown.
                        int i = 0;
                        while (i < BackupConstants.RETRY_COUNT) {
                            try {
                                dataPreRestoreCnt = executor.dataCount();
                                break;
                            } catch (Exception ex) {
                                LOGGER.error("数据备份任务【{}】恢复实例【{}】针对表【{}.{}】统数失败，重试第{}次", taskId, rInstanceId, dsDatabase, dsTable, (i + 1));
                                if (i == 2) {
                                    throw ex;
                                } else {
                                    i++;
                                }
                            }
                        }
                    }

                    long finalDataPreRestoreCnt = dataPreRestoreCnt;
                    // After a successful count the record is marked SYNC_FAILED, not a running
                    // state, along with data_pre_restore_cnt. If the restore below never
                    // completes, a later retry sees SYNC_FAILED and restores without counting
                    // again.
                    AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                        {
                            put("status", RecordStatus.SYNC_FAILED.getV());
                            put("data_pre_restore_cnt", finalDataPreRestoreCnt);
                        }
                    });
                    // The same add-then-write pattern as the restored total, applied to the
                    // pre-restore total of the instance.
                    atomicDataPreRestoreCnt.addAndGet(dataPreRestoreCnt);

                    AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {
                        {
                            put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                        }
                    });

                } catch (Exception e) {
                    // A failed count closes the record as COUNT_FAILED and throws, so the restore
                    // block below is skipped; a retry of this record starts from counting again.
                    AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.COUNT_FAILED.getV());
                        }
                    });

                    String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】统数失败", taskId, rInstanceId, dsDatabase, dsTable);
                    throw new DataBackupException(message, e);
                }

                // 2、数据导入同步
                try {
                    // Reached only after the count succeeded; from here on the step matches the
                    // restore done in the SYNC_FAILED branch.
                    long dataRestoreCnt = 0;

                    try {
                        dataRestoreCnt = executor.dataRestore();
                    } catch (Exception e) {
                        int i = 0;
                        while (i < BackupConstants.RETRY_COUNT) {
                            try {
                                dataRestoreCnt = executor.dataRestore();
                                break;
                            } catch (Exception ex) {
                                LOGGER.error("数据备份任务【{}】恢复实例【{}】针对表【{}.{}】同步失败，重试第{}次", taskId, rInstanceId, dsDatabase, dsTable, (i + 1));
                                if (i == 2) {
                                    throw ex;
                                } else {
                                    i++;
                                }
                            }
                        }
                    }

                    long finalDataRestoreCnt = dataRestoreCnt;
                    AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.SUCCEED.getV());
                            put("data_restore_cnt", finalDataRestoreCnt);
                        }
                    });
                    atomicDataRestoreCnt.addAndGet(dataRestoreCnt);

                    AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {
                        {
                            put("data_restore_cnt", atomicDataRestoreCnt.get());
                        }
                    });

                } catch (Exception e) {
                    // A restore failure here leaves the record SYNC_FAILED, while its pre-restore
                    // count is already added to the shared total above.
                    AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.SYNC_FAILED.getV());
                        }
                    });
                    String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】同步失败", taskId, rInstanceId, dsDatabase, dsTable);
                    throw new DataBackupException(message, e);
                }
                break;
        }
    }
}
