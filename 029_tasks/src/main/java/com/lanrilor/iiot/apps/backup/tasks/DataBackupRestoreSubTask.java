/*
 * Performs a first restore of one table for a restore instance. It creates a PENDING restore
 * record, reads it back from storage, and if the backup record reports no backed-up rows it marks
 * the record SUCCEED and returns. Otherwise it builds a TDengine executor (other target types
 * throw) and runs count, create database, create table and restore data in that order. After each
 * success it sets the status to the next step's failure value, which is the value
 * DataBackupRestoreRetrySubTask's switch resumes from. Failures write end_time and the failed
 * status and throw DataBackupException. Caller-owned AtomicLong totals are written to the instance
 * record, and the Meta is flagged on error and always flushed and closed.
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
import com.lanrilor.snest.engine.rule.Filter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName DataBackupRestoreSubTask
 * @Description 数据备份任务表恢复子任务
 **/
public class DataBackupRestoreSubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupRestoreSubTask.class);

    /**
     * Restore instance; supplies pj_task_id, pj_instance_id, task_id and its own id, all copied
     * onto the new record.
     */
    private final Map<String, Object> rInstance;
    /**
     * Backup record; supplies the id, target type, source configuration and data_pre_backup_cnt,
     * and is passed to the executor.
     */
    private final Map<String, Object> bRecord;
    /**
     * Caller-owned running total of pre-restore counts, updated after counting succeeds.
     */
    private final AtomicLong atomicDataPreRestoreCnt;
    /**
     * Caller-owned running total of restored rows, updated under a lock on this object at the end.
     */
    private final AtomicLong atomicDataRestoreCnt;

    public DataBackupRestoreSubTask(Map<String, Object> rInstance, Map<String, Object> bRecord, AtomicLong atomicDataPreRestoreCnt, AtomicLong atomicDataRestoreCnt) {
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
        // If source_configuration is missing, MapUtils yields null here and for both names below,
        // which then only appear in logs and messages.
        Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(bRecord, "target_type"));
        // 数据恢复目标库名称
        String dsDatabase = MapUtils.getString(srcConfigs, "database");
        // 数据恢复目标表名称
        String dsTable = MapUtils.getString(srcConfigs, "table");

        // Stays null if createMeta throws, so the catch and finally blocks skip the flag, flush
        // and close.
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_instance");
            RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_restore_record");

            // 创建表恢复记录
            RecordSet rRecordRecordSet = rRecordRs.create(new ArrayList<Map<String, Object>>() {
                {
                    // Builds a single-row list; both counts start at 0 and start_time is fixed
                    // now, so later failure updates write only end_time.
                    add(new HashMap<String, Object>() {
                        {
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
            // After taking the new id, the full stored row is read back with all fields ("*") so
            // the executor sees the record as saved; get(0) throws if the search returns nothing,
            // which reaches the outer catch.
            String rRecordId = rRecordRecordSet.getId();
            List<Map<String, Object>> rRecordList = rRecordRs.search(
                    Filter.equal("id", rRecordId),
                    Collections.singletonList("*"),
                    1, 0, "");
            Map<String, Object> rRecord = rRecordList.get(0);

            // 监测是否有满足条件的待恢复数据量，否则直接更新rRecord状态即可(更新到SUCCEED)，并结束任务
            if (MapUtils.getLongValue(bRecord, "data_pre_backup_cnt", 0L) <= 0L) {
                // getLongValue defaults to 0, so a missing, zero or negative data_pre_backup_cnt
                // all count as nothing to restore. The record goes straight to SUCCEED, the
                // counters are untouched, and finally still closes the Meta.
                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        // 更新恢复记录信息
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", RecordStatus.SUCCEED.getV());
                    }
                });
                LOGGER.info("数据备份任务【{}】恢复实例【{}】针对表【{}.{}】没有符合条件的待恢复数据", taskId, rInstanceId, dsDatabase, dsTable);
                return;
            }

            // The target type is checked only after the empty-data exit, so an unsupported type
            // with a count of 0 still ends SUCCEED.
            IBackupRestoreTaskExecutor executor = null;
            if (tgtType.equals(TargetType.TDENGINE)) {
                executor = new TDengineBackupRestoreTaskExecutor(bRecord, rRecord);
            } else {
                // The record has already been created, so it stays PENDING; with that status the
                // retry task's switch starts again from counting.
                throw new DataBackupException(String.format("系统暂未支持终端数据源类型:【%s】", tgtType.getL1()));
            }

            long dataPreRestoreCnt = 0L;
            try {
                dataPreRestoreCnt = executor.dataCount();
                // 匿名内部类需要常量值
                long finalDataPreRestoreCnt = dataPreRestoreCnt;
                // Setting CREATE_DB_FAILED before database creation records that counting is done.
                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        // 更新恢复记录信息
                        put("status", RecordStatus.CREATE_DB_FAILED.getV());
                        put("data_pre_restore_cnt", finalDataPreRestoreCnt);
                    }
                });
                // The shared total is advanced first, and its current value, which may include
                // other tasks' counts, goes to the instance row.
                atomicDataPreRestoreCnt.addAndGet(finalDataPreRestoreCnt);
                rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {
                    {
                        put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                    }
                });
            } catch (Exception e) {
                // Unlike the retry task, start_time is not rewritten, because it was set when the
                // record was created.
                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", RecordStatus.COUNT_FAILED.getV());
                    }
                });
                String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】统数失败", taskId, rInstanceId, dsDatabase, dsTable);
                throw new DataBackupException(message, e);
            }

            try {
                executor.dbCreate();
                // The status moves to CREATE_TAB_FAILED so a failure later on resumes at table
                // creation.
                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        // 设置表恢复记录状态为建表失败，等待建表
                        put("status", RecordStatus.CREATE_TAB_FAILED.getV());
                    }
                });

            } catch (Exception e) {
                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        // 设置表恢复记录信息
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", RecordStatus.CREATE_DB_FAILED.getV());
                    }
                });
                String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】建库失败", taskId, rInstanceId, dsDatabase, dsTable);
                throw new DataBackupException(message, e);
            }

            long dataRestoreCnt = 0L;
            try {
                executor.tabCreate();
                // The status moves to SYNC_FAILED, so only the data restore is left to redo.
                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        put("status", RecordStatus.SYNC_FAILED.getV());
                    }
                });
            } catch (Exception e) {
                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        // 设置表恢复记录信息
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", RecordStatus.CREATE_TAB_FAILED.getV());
                    }
                });
                String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】建表失败", taskId, rInstanceId, dsDatabase, dsTable);
                throw new DataBackupException(message, e);
            }

            try {
                dataRestoreCnt = executor.dataRestore();
                // 匿名内部类需要常量值
                long finalDataRestoreCnt = dataRestoreCnt;
                // This is the only SUCCEED transition after data was found; it stores the row
                // count returned by dataRestore.
                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        // 恢复数据成功
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", RecordStatus.SUCCEED.getV());
                        put("data_restore_cnt", finalDataRestoreCnt);
                    }
                });
            } catch (Exception e) {
                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        // 设置表恢复记录信息
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", RecordStatus.SYNC_FAILED.getV());
                    }
                });
                String message = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】同步失败", taskId, rInstanceId, dsDatabase, dsTable);
                throw new DataBackupException(message, e);
            }

            // 更新恢复实例信息--恢复的数据量
            synchronized (atomicDataRestoreCnt) {
                // Holding the counter's monitor makes the add and the instance update one step
                // among tasks that lock the same object. For example, with totals 5 and then 8,
                // the later 8 cannot be overwritten by 5.
                long totalDataRestoreCnt = atomicDataRestoreCnt.addAndGet(dataRestoreCnt);
                rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {
                    {
                        put("data_restore_cnt", totalDataRestoreCnt);
                    }
                });
            }

        } catch (Exception e) {
            // Flags the Meta as failed before the finally block flushes and closes it; the
            // DataBackupException or any other exception then propagates to the caller.
            if (!Objects.isNull(meta)) {
                meta.setError(true);
            }
            // 继续抛出该异常
            throw e;
        } finally {
            // Also runs after the early return, so the Meta and the thread context are released on
            // every path where a Meta was opened.
            if (!Objects.isNull(meta)) {
                LOGGER.info("数据备份任务【{}】恢复实例【{}】针对表【{}.{}】释放数据库资源", taskId, rInstanceId, dsDatabase, dsTable);
                meta.flush();
                meta.close();
                BaseContextHandler.remove();
            }
        }
    }
}
