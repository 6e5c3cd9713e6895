/*
 * Resumes one stored backup record for a single table, choosing where to restart from the record's
 * status: PENDING, RUNNING and COUNT_FAILED recount and then sync, while CREATE_DB_FAILED,
 * CREATE_TAB_FAILED and SYNC_FAILED go straight to the sync. Only TDengine sources are handled,
 * through a TDengineBackupTaskExecutor built from the record map, and any other source type throws
 * DataBackupException. Each stage writes its outcome to the record through AsyncBackupUtils and
 * adds its count to an AtomicLong shared with the caller, whose running total is then written to
 * the backup instance. A stage that still fails after its retries marks the record failed and
 * throws, ending run().
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.SourceType;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.utils.AsyncBackupUtils;
import com.lanrilor.iiot.apps.backup.utils.SysConfigUtils;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据备份-子任务-重试
 * */
public class DataBackupRetrySubTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupRetrySubTask.class);

    /**
     * The stored record map; run() reads task_id, instance_id, id, source_type, status and
     * source_configuration from it, and the database and table inside that configuration only feed
     * the log and error messages.
     */
    private final Map<String, Object> bRecord;
    /**
     * Shared with whatever else the caller hands it to: each nonzero count adds its value here,
     * and this sum, not the record's own count, is what gets written to the instance.
     */
    private final AtomicLong atomicDataPreBackupCnt;
    /**
     * Same sharing as the pre-backup counter, but fed by the synced counts.
     */
    private final AtomicLong atomicDataBackupCnt;


    public DataBackupRetrySubTask(Map<String, Object> bRecord,
                                  AtomicLong atomicDataPreBackupCnt,
                                  AtomicLong atomicDataBackupCnt) {
        this.bRecord = bRecord;
        this.atomicDataPreBackupCnt = atomicDataPreBackupCnt;
        this.atomicDataBackupCnt = atomicDataBackupCnt;
    }

    @Override
    public void run() {
        final String taskId = MapUtils.getString(bRecord, "task_id");

        final String bInstanceId = MapUtils.getString(bRecord, "instance_id");
        final String bRecordId = MapUtils.getString(bRecord, "id");

        final SourceType srcType = SourceType.of(MapUtils.getIntValue(bRecord, "source_type"));
        final Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");

        final String dsDatabase = MapUtils.getString(srcConfigs, "database");
        final String dsTable = MapUtils.getString(srcConfigs, "table");

        // Assigned only in the TDengine branch; the switch uses it without a null check, which
        // holds because every other source type goes to the throwing else branch.
        IBackupTaskExecutor executor = null;
        if(srcType.equals(SourceType.TDENGINE)) {
            executor = new TDengineBackupTaskExecutor(bRecord);

            // 读取数据备份期间每次阶段查询的批次大小
            int batchFetchSize = Integer.parseInt("100000");
            try {
                // Any exception from the lookup or from parsing, such as a stored value of "abc",
                // is logged and the batch size falls back to 100000.
                final String strBatchFetchSize = SysConfigUtils.getByKeyOrDefaultAsync(
                        "data_backup_task.batch_fetch_size", "100000");
                batchFetchSize = Integer.parseInt(strBatchFetchSize);
            } catch (Exception e) {
                LOGGER.error("数据备份系统配置参数【{}】异常，使用默认值【{}】", "data_backup_task.batch_fetch_size", "100000");
                batchFetchSize = Integer.parseInt("100000");
            }

            // 根据记录状态决定从统数还是从数据同步开始重试
            final RecordStatus bRecordStatus = RecordStatus.of(MapUtils.getIntValue(bRecord, "status"));
            // PENDING, RUNNING and COUNT_FAILED fall through into the sync cases, so a recount is
            // always followed by a sync; any other status matches nothing and the run ends without
            // work.
            switch (bRecordStatus) {
                case PENDING:
                case RUNNING:
                case COUNT_FAILED: {
                    try {
                        long dataPreBackupCnt = 0;
                        try {
                            // A failed first count leads to up to three more attempts, four in
                            // all; the third retry failure is rethrown and lands in the outer
                            // catch.
                            dataPreBackupCnt = executor.dataCount();
                        } catch (Exception e) {
                            // The rethrow is tied to i == 2, not to RETRY_COUNT: with RETRY_COUNT
                            // of three or more, at most three retries run; with fewer, the loop
                            // can finish after every retry fails, leaving the count at 0.
                            for (int i = 0; i < BackupConstants.RETRY_COUNT; i++) {
                                try {
                                    dataPreBackupCnt = executor.dataCount();
                                    // break keeps the first successful value and stops further
                                    // calls.
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据备份任务【{}】备份实例【{}】针对表【{}.{}】统数异常，第【{}】次重试", taskId, bInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) throw ex;
                                }
                            }
                        }

                        // A zero or negative count marks the record SUCCEED and returns before the
                        // sync stage, so the shared totals are left unchanged.
                        if (dataPreBackupCnt <= 0L)  {
                            // 计划备份数量为0，直接结束流程
                            AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                                put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                                put("status", RecordStatus.SUCCEED.getV());
                            }});

                            LOGGER.info("数据备份任务【{}】备份实例【{}】针对表【{}.{}】统数数据量:【0】", taskId, bInstanceId, dsDatabase, dsTable);

                            return;
                        }

                        // Copied into a final local because the anonymous HashMap subclasses below
                        // capture it.
                        final long finalDataPreBackupCnt = dataPreBackupCnt;
                        // The status is set to SYNC_FAILED before syncing, so a run cut off here
                        // is later picked up by the retry at the sync stage and not recounted.
                        AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                            put("status", RecordStatus.SYNC_FAILED.getV());
                            put("data_pre_backup_cnt", finalDataPreBackupCnt);
                        }});

                        // 更新备份实例：作业计划备份总量
                        atomicDataPreBackupCnt.addAndGet(finalDataPreBackupCnt);
                        // The instance gets the shared total read back after adding, e.g. counts
                        // of 300 and 500 from two tasks sharing the counter show as 800 once both
                        // have added.
                        AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                            put("data_pre_backup_cnt", atomicDataPreBackupCnt.get());
                        }});
                    } catch (Exception e) {
                        // This catch also covers a failing record or instance update inside the
                        // try, so a successful count whose write fails is still marked
                        // COUNT_FAILED.
                        AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.COUNT_FAILED.getV());
                        }});

                        final String message = String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】统数失败", taskId, bInstanceId, dsDatabase, dsTable);
                        // After COUNT_FAILED is written, the exception leaves run(), so the sync
                        // stage is skipped for this record.
                        throw new DataBackupException(message, e);
                    }
                    // 统数完成后继续执行数据同步
                }
                case CREATE_DB_FAILED:
                case CREATE_TAB_FAILED:
                // Entered directly for statuses that failed after counting, or by fall-through
                // after a nonzero count; either way the sync uses the batch size read above.
                case SYNC_FAILED: {
                    try {
                        long dataBackupCnt = 0;
                        try {
                            // Same retry pattern as the count: one attempt plus up to three
                            // retries, with the same batch size each time.
                            dataBackupCnt = executor.dataBackup(batchFetchSize);
                        } catch (Exception e) {
                            for (int i = 0; i < BackupConstants.RETRY_COUNT; i++) {
                                try {
                                    dataBackupCnt = executor.dataBackup(batchFetchSize);
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据备份任务【{}】备份实例【{}】针对表【{}.{}】同步数据异常，第【{}】次重试", taskId, bInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) throw ex;
                                }
                            }
                        }

                        // 更新备份任务：实例备份量成功
                        final long finalDataBackupCnt = dataBackupCnt;
                        // SUCCEED, the end time and this record's own synced count are written in
                        // one update, while the instance below gets the shared total.
                        AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.SUCCEED.getV());
                            put("data_backup_cnt", finalDataBackupCnt);
                        }});

                        // 更新备份实例：实例备份量
                        atomicDataBackupCnt.addAndGet(finalDataBackupCnt);
                        AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                            put("data_backup_cnt", atomicDataBackupCnt.get());
                        }});
                    } catch (Exception e) {
                        // 更新备份任务：实例备份量失败
                        AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>() {{
                            // Reached when the sync fails after its retries and also when either
                            // update above throws, so a record already written as SUCCEED can be
                            // rewritten as SYNC_FAILED.
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.SYNC_FAILED.getV());
                        }});

                        String message = String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】同步失败", taskId, bInstanceId, dsDatabase, dsTable);
                        throw new DataBackupException(message, e);
                    }
                }
                // Also reached after a successful sync, since the SYNC_FAILED case has no break of
                // its own.
                default:
                    break;
            }

        } else  throw new DataBackupException(String.format("系统暂未支持源端数据源类型:【%s】", srcType.getL1()));
    }

}
