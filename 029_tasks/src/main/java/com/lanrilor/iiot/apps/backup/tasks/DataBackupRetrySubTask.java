/*
 * Resumes one backup record from the step its stored status points at, and supports only a
 * TDengine source. The status always names the next step to run, written as that step's failure
 * value. A switch on it therefore falls through counting, database creation, table creation and
 * data sync in that order, and each success advances the status before the next call. Two counters
 * shared with other sub-tasks collect pre-count and backup totals, and each total is written to
 * the instance row. One Meta per run backs both record sets; it is flagged on error and flushed
 * and closed in finally.
 */
package com.lanrilor.iiot.apps.backup.tasks;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.SourceType;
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

public class DataBackupRetrySubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupRetrySubTask.class);

    /**
     * The stored record row. run reads task_id, instance_id, id, source_type, status and
     * source_configuration (database, table) from it, and the executor is built from it.
     */
    private final Map<String, Object> bRecord;
    /**
     * Shared with other sub-tasks of the same instance; holds the summed pre-backup counts that
     * are written to the instance row's data_pre_backup_cnt.
     */
    private final AtomicLong atomicDataPreBackupCnt;
    /**
     * Shared with other sub-tasks of the same instance; holds the summed synced counts that are
     * written to the instance row's data_backup_cnt.
     */
    private final AtomicLong atomicDataBackupCnt;

    public DataBackupRetrySubTask(Map<String, Object> bRecord, AtomicLong atomicDataPreBackupCnt, AtomicLong atomicDataBackupCnt) {
        this.bRecord = bRecord;
        this.atomicDataPreBackupCnt = atomicDataPreBackupCnt;
        this.atomicDataBackupCnt = atomicDataBackupCnt;
    }

    @Override
    public void run() {

        // #1. 初始化环境
        final LocalDateTime execStartTime = LocalDateTime.now();
        // MapUtils.getIntValue yields 0 when a key is absent, so a missing source_type or status
        // reaches SourceType.of or RecordStatus.of as 0.
        final String taskId = MapUtils.getString(bRecord, "task_id");
        final String bInstanceId = MapUtils.getString(bRecord, "instance_id");
        final String bRecordId = MapUtils.getString(bRecord, "id");
        final SourceType srcType = SourceType.of(MapUtils.getIntValue(bRecord, "source_type"));
        final Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
        final String dsDatabase = MapUtils.getString(srcConfigs, "database");
        final String dsTable = MapUtils.getString(srcConfigs, "table");
        IBackupTaskExecutor executor = null;
        // Only TDENGINE gets an executor. Any other type throws here, before the try, so no Meta
        // is opened and the record's status is left as it was.
        if (srcType.equals(SourceType.TDENGINE)) {
            executor = new TDengineBackupTaskExecutor(bRecord);
        } else {
            throw new DataBackupException(String.format("\u7cfb\u7edf\u6682\u672a\u652f\u6301\u6e90\u7aef\u6570\u636e\u6e90\u7c7b\u578b:\u3010%s\u3011", srcType.getL1()));
        }

        // #2. 失败补偿:按记录状态从失败步骤继续执行
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet bInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_instance");
            RecordSet bRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_backup_record");
            // Both counts start at 0. A status that skips counting (CREATE_DB_FAILED onward) adds
            // nothing to the pre-backup total, and the default branch adds 0 to the backup total.
            long dataPreBackupCnt = 0L;
            long dataBackupCnt = 0L;
            final RecordStatus bRecordStatus = RecordStatus.of(MapUtils.getIntValue(bRecord, "status"));
            // Only SYNC_FAILED ends with break, so entering at CREATE_DB_FAILED runs dbCreate,
            // tabCreate and dataBackup in turn. Any status not listed, such as SUCCEED, goes to
            // default and runs no step.
            switch (bRecordStatus) {
                case PENDING:
                case COUNT_FAILED:
                    // #1. 前置统计数据量
                    try {
                        dataPreBackupCnt = executor.dataCount();
                        // 根据前置统计结果评估:是否需要备份
                        if (dataPreBackupCnt <= 0) {
                            bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                                put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                                put("status", RecordStatus.SUCCEED.getV());
                            }});
                            LOGGER.info("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010{}\u3011\u5907\u4efd\u5b9e\u4f8b\u3010{}\u3011\u9488\u5bf9\u8868\u3010{}.{}\u3011\u7edf\u6570\u6570\u636e\u91cf:\u30100\u3011", taskId, bInstanceId, dsDatabase, dsTable);
                            return;
                        }
                        // dataPreBackupCnt is assigned twice, so it is not effectively final; this
                        // copy is what the anonymous map can capture.
                        long finalDataPreBackupCnt = dataPreBackupCnt;
                        bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                            // The status moves to CREATE_DB_FAILED before dbCreate is tried, so if
                            // the run stops between steps, the next retry enters the switch at
                            // database creation instead of counting again.
                            put("status", RecordStatus.CREATE_DB_FAILED.getV());
                            put("data_pre_backup_cnt", finalDataPreBackupCnt);
                        }});
                        // The instance row gets the running sum read right after the add. For
                        // example, counts of 100 and 50 from two sub-tasks bring the shared
                        // counter to 150.
                        atomicDataPreBackupCnt.addAndGet(finalDataPreBackupCnt);
                        bInstanceRs.browse(bInstanceId).update(new HashMap<String, Object>() {{
                            put("data_pre_backup_cnt", atomicDataPreBackupCnt.get());
                        }});
                    } catch (Exception e) {
                        // On failure, start_time is overwritten with this attempt's start and the
                        // status is set back to the failing step, so the next retry resumes here.
                        // The cause is wrapped in DataBackupException and rethrown.
                        bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.COUNT_FAILED.getV());
                        }});
                        String message = String.format("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010%s\u3011\u5907\u4efd\u5b9e\u4f8b\u3010%s\u3011\u9488\u5bf9\u8868\u3010%s.%s\u3011\u7edf\u6570\u5931\u8d25", taskId, bInstanceId, dsDatabase, dsTable);
                        throw new DataBackupException(message, e);
                    }
                // Reached either directly from the stored status or by falling through after a
                // successful count.
                case CREATE_DB_FAILED:
                    // #2. 建库
                    try {
                        executor.dbCreate();
                        bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                            put("status", RecordStatus.CREATE_TAB_FAILED.getV());
                        }});
                    } catch (Exception e) {
                        bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.CREATE_DB_FAILED.getV());
                        }});
                        String message = String.format("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010%s\u3011\u5907\u4efd\u5b9e\u4f8b\u3010%s\u3011\u9488\u5bf9\u8868\u3010%s.%s\u3011\u5efa\u5e93\u5931\u8d25", taskId, bInstanceId, dsDatabase, dsTable);
                        throw new DataBackupException(message, e);
                    }
                case CREATE_TAB_FAILED:
                    // #3. 建表
                    try {
                        executor.tabCreate();
                        bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                            put("status", RecordStatus.SYNC_FAILED.getV());
                        }});
                    } catch (Exception e) {
                        bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.CREATE_TAB_FAILED.getV());
                        }});
                        String message = String.format("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010%s\u3011\u5907\u4efd\u5b9e\u4f8b\u3010%s\u3011\u9488\u5bf9\u8868\u3010%s.%s\u3011\u5efa\u8868\u5931\u8d25", taskId, bInstanceId, dsDatabase, dsTable);
                        throw new DataBackupException(message, e);
                    }
                case SYNC_FAILED:
                    // #4. 实际备份
                    try {
                        // The value dataBackup returns is stored as data_backup_cnt. Success also
                        // stamps this attempt's start and end times, so the record reflects the
                        // final run.
                        dataBackupCnt = executor.dataBackup();
                        long finalDataBackupCnt = dataBackupCnt;
                        bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.SUCCEED.getV());
                            put("data_backup_cnt", finalDataBackupCnt);
                        }});
                    } catch (Exception e) {
                        bRecordRs.browse(bRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                            put("status", RecordStatus.SYNC_FAILED.getV());
                        }});
                        String message = String.format("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010%s\u3011\u5907\u4efd\u5b9e\u4f8b\u3010%s\u3011\u9488\u5bf9\u8868\u3010%s.%s\u3011\u540c\u6b65\u5931\u8d25", taskId, bInstanceId, dsDatabase, dsTable);
                        throw new DataBackupException(message, e);
                    }
                    break;
                default:
                    break;
            }
            // #5. 回写分析结果
            atomicDataBackupCnt.addAndGet(dataBackupCnt);
            bInstanceRs.browse(bInstanceId).update(new HashMap<String, Object>() {{
                put("data_backup_cnt", atomicDataBackupCnt.get());
            }});
        } catch (Exception e) {
            // meta is null when createMeta itself threw; otherwise it is flagged as errored before
            // the exception is rethrown to the caller.
            if (!Objects.isNull(meta)) {
                meta.setError(true);
            }
            throw e;
        } finally {
            // Runs on success, early return and failure alike, but only once createMeta has
            // succeeded; the order is flush, close, then BaseContextHandler.remove.
            if (!Objects.isNull(meta)) {
                LOGGER.info("\u6570\u636e\u5907\u4efd\u4efb\u52a1\u3010{}\u3011\u5907\u4efd\u5b9e\u4f8b\u3010{}\u3011\u9488\u5bf9\u8868\u3010{}.{}\u3011\u91ca\u653e\u6570\u636e\u5e93\u8d44\u6e90", taskId, bInstanceId, dsDatabase, dsTable);
                meta.flush();
                meta.close();
                BaseContextHandler.remove();
            }
        }
    }
}
