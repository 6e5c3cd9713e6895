/*
 * Starts the restore of one backup record inside a restore instance. run creates a PENDING restore
 * record with a new id and zero counts, then marks it RUNNING. If the backup record's
 * data_pre_backup_cnt is zero, negative or absent, it ends the record as SUCCEED at once.
 * Otherwise it reads the record back, builds a TDengine executor from the backup and restore
 * records, counts the rows and then restores them, retrying each step after a first failure.
 * Counts go to the record and into two AtomicLong totals shared with other sub tasks, which are
 * written to the instance; a failing step marks the record COUNT_FAILED or SYNC_FAILED and throws
 * DataBackupException.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.TargetType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.utils.AsyncBackupRestoreUtils;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据恢复子任务执行类，为一条备份记录创建恢复记录并执行统数和数据恢复
 **/
public class DataBackupRestoreSubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupRestoreSubTask.class);

    /**
     * Restore instance row supplying the task and instance ids copied into the new record.
     */
    private final Map<String, Object> rInstance;
    /**
     * Backup record being restored; it supplies id, data_pre_backup_cnt, target_type and
     * source_configuration.
     */
    private final Map<String, Object> bRecord;
    /**
     * Pre-restore total shared across the instance's sub tasks; it is increased after each
     * successful count.
     */
    private final AtomicLong atomicDataPreRestoreCnt;
    /**
     * Restored-row total shared the same way; it is increased only after a successful restore,
     * inside a block synchronized on this object.
     */
    private final AtomicLong atomicDataRestoreCnt;

    public DataBackupRestoreSubTask(Map<String, Object> rInstance,
                                    Map<String, Object> bRecord,
                                    AtomicLong atomicDataPreRestoreCnt,
                                    AtomicLong atomicDataRestoreCnt) {
        this.rInstance = rInstance;
        this.bRecord = bRecord;
        this.atomicDataPreRestoreCnt = atomicDataPreRestoreCnt;
        this.atomicDataRestoreCnt = atomicDataRestoreCnt;
    }

    @Override
    public void run() {

        String pjTaskId = MapUtils.getString(rInstance, "pj_task_id");
        String pjInstanceId = MapUtils.getString(rInstance, "pj_instance_id");
        String taskId = MapUtils.getString(rInstance, "task_id");
        String rInstanceId = MapUtils.getString(rInstance, "id");
        String bRecordId = MapUtils.getString(bRecord, "id");
        Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(bRecord, "target_type"));
        String dsDatabase = MapUtils.getString(srcConfigs, "database");
        String dsTable = MapUtils.getString(srcConfigs, "table");

        // 恢复记录
        Map<String, Object> rRecord;

        // 1、创建恢复记录
        String rRecordId = IdGenerator.nextId();
        // The generated id is the key for every later update and for the read-back below. Both
        // counts start at 0, so a record that fails keeps 0 for any step that never finished.
        AsyncBackupRestoreUtils.doCreateBackupRestoreRecord(new ArrayList<Map<String, Object>>() {
            {
                add(new HashMap<String, Object>() {
                    {
                        put("id", rRecordId);
                        put("pj_task_id", pjTaskId);
                        put("pj_instance_id", pjInstanceId);
                        put("task_id", taskId);
                        put("instance_id", rInstanceId);
                        put("backup_record_id", bRecordId);
                        put("start_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", RecordStatus.PENDING.getV());
                        put("data_pre_restore_cnt", 0);
                        put("data_restore_cnt", 0);
                    }
                });
            }
        });

        // The status moves to RUNNING in a second update right after creation.
        AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
            {
                put("status", RecordStatus.RUNNING.getV());
            }
        });

        // 2、如果本次待备份数为0，则直接终止任务
        if (MapUtils.getLongValue(bRecord, "data_pre_backup_cnt", 0) <= 0) {
            // getLongValue turns a missing data_pre_backup_cnt into 0, so that case also ends here
            // as SUCCEED with no count or restore, nothing added to the shared totals, and both
            // record counts left at 0.
            AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                {
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.SUCCEED.getV());
                }
            });
            LOGGER.info("数据备份任务【{}】恢复实例【{}】针对表【{}.{}】没有符合条件的待恢复数据", taskId, rInstanceId, dsDatabase, dsTable);
            return;
        }

        // 3、查询刚创建的恢复记录
        List<Map<String, Object>> rRecords = AsyncBackupRestoreUtils.doSearchBackupRestoreRecord(Filter.equal("id", rRecordId), Collections.singletonList("*"), 1, 0, "");
        // The fetched record, not the map built above, is handed to the executor. get(0) needs the
        // search to return the new record; an empty list throws IndexOutOfBoundsException and
        // leaves the record RUNNING.
        rRecord = rRecords.get(0);

        // 根据终端数据源类型执行不同类型数据源的恢复流程
        IBackupRestoreTaskExecutor executor = null;

        if (tgtType.equals(TargetType.TDENGINE)) {
            executor = new TDengineBackupRestoreTaskExecutor(bRecord, rRecord);
        } else {
            // An unsupported target type throws with the record still RUNNING, because nothing
            // updates it on this path.
            throw new DataBackupException(String.format("系统暂未支持终端数据源类型:【%s】", tgtType.getL1()));
        }

        // 4、结果数据插入
        long dataRestoreCnt = 0;

        try {
            long dataPreRestoreCnt = 0;

            try {
                dataPreRestoreCnt = executor.dataCount();

            } catch (Exception e) {
                // After a first failure the count is retried; the retry with i equal to 2
                // rethrows. With RETRY_COUNT of at least 3, four failed calls log 重试第1次 to 重试第3次
                // and then reach the outer catch.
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

            // Effectively final copy, needed for capture by the anonymous HashMap initialiser.
            long finalDataPreRestoreCnt = dataPreRestoreCnt;
            // A successful count leaves the status at SYNC_FAILED with data_pre_restore_cnt. If
            // the restore below never completes, DataBackupRestoreRetrySubTask resumes this record
            // at the restore step without counting again.
            AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                {
                    put("status", RecordStatus.SYNC_FAILED.getV());
                    put("data_pre_restore_cnt", finalDataPreRestoreCnt);
                }
            });
            // The instance receives the shared pre-restore total read after this add, covering
            // every sub task counted so far.
            atomicDataPreRestoreCnt.addAndGet(dataPreRestoreCnt);

            AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {
                {
                    put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                }
            });

        } catch (Exception e) {
            // A failed count closes the record as COUNT_FAILED and throws before any restore;
            // DataBackupRestoreRetrySubTask counts such a record again.
            AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                {
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.COUNT_FAILED.getV());
                }
            });
            String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】统数失败", taskId, rInstanceId, dsDatabase, dsTable);
            throw new DataBackupException(message, e);
        }

        try {
            // 数据导入同步
            try {
                dataRestoreCnt = executor.dataRestore();

            } catch (Exception e) {
                // Same retry scheme as the count: with RETRY_COUNT of at least 3, a first call
                // plus up to three retries.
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
            // Success writes the end time, SUCCEED and this record's own restored count.
            AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                {
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.SUCCEED.getV());
                    put("data_restore_cnt", finalDataRestoreCnt);
                }
            });
            // Added only after a successful restore; the instance then gets the running total of
            // all sub tasks, not this record's count. Add and write run together, so an older,
            // smaller total cannot overwrite a newer one.
            synchronized (atomicDataRestoreCnt) {
                // For example, with 100 already in the total and this record restoring 40 rows,
                // addAndGet returns 140, and that value is written.
                long totalDataRestoreCnt = atomicDataRestoreCnt.addAndGet(dataRestoreCnt);
                AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {
                    {
                        put("data_restore_cnt", totalDataRestoreCnt);
                    }
                });
            }

        } catch (Exception e) {
            // A failure in the restore or in the success writes marks the record SYNC_FAILED with
            // an end time; its pre-restore count stays in the shared total.
            AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {
                {
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", RecordStatus.SYNC_FAILED.getV());
                }
            });
            String message = String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】同步失败", taskId, rInstanceId, dsDatabase, dsTable);
            throw new DataBackupException(message, e);
        }
    }
}
