/*
 * Restores the data of one archived table as a Runnable. It reads identifiers from a
 * restore-instance map and source and target settings from an archive-record map, writes a new
 * restore record, then drives an executor through four stages: download, decompress, count and
 * import. Each stage is tried once and then retried on failure. After a stage succeeds, the record
 * is moved to the next stage's failure status, so the stored status names the step in progress
 * until a final SUCCEED replaces it. Row counts are added to two AtomicLong totals from the caller
 * and written to the restore instance, and a stage that keeps failing saves its failure status and
 * throws DataArchiveRestoreException.
 */
package com.lanrilor.iiot.apps.archive.tasks;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.RestoreRecordStatus;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TargetStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveRestoreException;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveRestoreUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance handles exactly one archive record, and the two maps are only read, never modified
 * here.
 */
public class DataArchiveRestoreSubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreSubTask.class);

    /**
     * Restore instance row: supplies pj_task_id, pj_instance_id, task_id and its own id, which is
     * written as instance_id on the new restore record.
     */
    private final Map<String, Object> rInstance;
    /**
     * Archive record row: supplies its id, instance_id, the source and target types with their
     * configuration maps, and target_archive_path of the file to restore.
     */
    private final Map<String, Object> aRecord;
    /**
     * Running total of rows counted before import; addAndGet keeps additions atomic when several
     * sub-tasks share the same counter.
     */
    private final AtomicLong atomicDataPreRestoreCnt;
    /**
     * Running total of rows actually imported, written to the instance as data_restore_cnt.
     */
    private final AtomicLong atomicDataRestoreCnt;

    /**
     * Keeps the references as given; run mutates the two counters, so the caller can read the
     * updated totals after the task finishes.
     */
    public DataArchiveRestoreSubTask(Map<String, Object> rInstance, Map<String, Object> aRecord,
                                     AtomicLong atomicDataPreRestoreCnt, AtomicLong atomicDataRestoreCnt) {
        this.rInstance = rInstance;
        this.aRecord = aRecord;
        this.atomicDataPreRestoreCnt = atomicDataPreRestoreCnt;
        this.atomicDataRestoreCnt = atomicDataRestoreCnt;
    }

    /**
     * Because run declares no checked exceptions, the restore and archive exceptions thrown here
     * are unchecked and propagate to whatever executes this task.
     */
    @Override
    public void run() {
        // MapUtils returns null for a missing key rather than throwing, so an absent id is stored
        // on the record as null.
        String pjTaskId = MapUtils.getString(this.rInstance, "pj_task_id");
        String pjInstanceId = MapUtils.getString(this.rInstance, "pj_instance_id");
        String taskId = MapUtils.getString(this.rInstance, "task_id");
        String rInstanceId = MapUtils.getString(this.rInstance, "id");

        String aRecordId = MapUtils.getString(this.aRecord, "id");
        String aInstanceId = MapUtils.getString(this.aRecord, "instance_id");
        // Enum codes are read with getIntValue, which yields 0 when the key is missing; the of
        // lookups decide what that code maps to.
        SourceType srcType = SourceType.of(MapUtils.getIntValue(this.aRecord, "source_type"));
        Map<String, Object> srcConfigs = MapUtils.getMap(this.aRecord, "source_configuration");
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(this.aRecord, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(this.aRecord, "source_strategy_configuration");
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(this.aRecord, "target_type"));
        Map<String, Object> tgtConfigs = MapUtils.getMap(this.aRecord, "target_configuration");
        TargetStrategyType tgtStrategyType = TargetStrategyType.of(MapUtils.getIntValue(this.aRecord, "target_strategy_type"));
        Map<String, Object> tgtStrategyConfigs = MapUtils.getMap(this.aRecord, "target_strategy_configuration");
        // Database and table come from the source configuration and are used only to label log
        // lines and error messages.
        String dsDatabase = MapUtils.getString(srcConfigs, "database");
        String dsTable = MapUtils.getString(srcConfigs, "table");

        // 执行一次恢复记录的新增
        String rRecordId = IdGenerator.nextId();
        // A fresh id from IdGenerator keys the restore record, which starts as PENDING with both
        // counters at zero and a start time formatted to seconds.
        AsyncArchiveRestoreUtils.doCreateArchiveRestoreRecord(new ArrayList<Map<String, Object>>() {
            {
                add(new HashMap<String, Object>() {
                    {
                        put("id", rRecordId);
                        put("pj_task_id", pjTaskId);
                        put("pj_instance_id", pjInstanceId);
                        put("task_id", taskId);
                        put("instance_id", rInstanceId);
                        put("archive_record_id", aRecordId);
                        put("start_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", RestoreRecordStatus.PENDING.getV());
                        put("data_pre_restore_cnt", 0);
                        put("data_restore_cnt", 0);
                    }
                });
            }
        });
        // A second call moves the record to RUNNING, so it passes through PENDING before any work
        // starts.
        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
            {
                put("status", RestoreRecordStatus.RUNNING.getV());
            }
        });

        // RUN
        IArchiveRestoreTaskExecutor executor = null;
        // Only the TDengine source has an executor; any other type goes to the else branch and
        // throws.
        if (srcType.equals(SourceType.TDENGINE)) {
            executor = new TDengineArchiveRestoreTaskExecutor(taskId, rInstanceId, srcType, srcConfigs, srcStrategyType, srcStrategyConfigs, tgtType, tgtConfigs, tgtStrategyType, tgtStrategyConfigs);
            String targetArchivePath = MapUtils.getString(this.aRecord, "target_archive_path");
            // A blank or missing archive path means nothing was archived for this table, so the
            // record is closed as SUCCEED with zero rows, and no download, import or destroy call
            // runs.
            if (StringUtils.isBlank(targetArchivePath)) {
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", RestoreRecordStatus.SUCCEED.getV());
                        put("data_restore_cnt", 0);
                    }
                });
                LOGGER.info("数据归档任务【{}】恢复实例【{}】针对归档实例【{}】里表【{}.{}】归档数据量【0】记录自动忽略", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                return;
            }

            File downloadFile = null;
            // 执行一次文件下载
            try {
                // Retry pattern shared by all four stages: one first attempt, then up to
                // RETRY_COUNT further tries that stop at the first success. Each failed retry is
                // logged with its 1-based number. The exception is rethrown when the loop index is
                // 2, the third failed retry, which sends control to the outer catch.
                try {
                    downloadFile = executor.dataDownload(targetArchivePath);
                } catch (Exception e) {
                    for (int i = 0; i < ArchiveConstants.RETRY_COUNT; i++) {
                        try {
                            downloadFile = executor.dataDownload(targetArchivePath);
                            break;
                        } catch (Exception ex) {
                            LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】下载异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                            if (i == 2) {
                                throw ex;
                            }
                            continue;
                        }
                    }
                }
                // Double-brace maps are anonymous inner classes and can only capture effectively
                // final locals; this copy of downloadFile exists for that reason, as do the other
                // final copies below.
                final File finalDownloadFile = downloadFile;
                // Download done: the record now shows DECOMPRESSION_FAILED and the local path, so
                // if the task stops during decompression, the stored status already names that
                // step.
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                    {
                        put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                        put("download_archive_path", finalDownloadFile.getAbsolutePath());
                    }
                });
            } catch (Exception e) {
                // A failure in the download or in the record update above lands here: the end time
                // and DOWNLOAD_FAILED are saved, and the wrapped exception skips every later
                // stage.
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", RestoreRecordStatus.DOWNLOAD_FAILED.getV());
                    }
                });
                String message = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】里表【%s.%s】下载失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                throw new DataArchiveRestoreException(message, e);
            }

            File decompressFile = null;
            // 执行一次文件解压
            try {
                // Decompression reads the downloaded file and yields the file that both counting
                // and importing use.
                try {
                    decompressFile = executor.dataDecompress(downloadFile);
                } catch (Exception e) {
                    for (int i = 0; i < ArchiveConstants.RETRY_COUNT; i++) {
                        try {
                            decompressFile = executor.dataDecompress(downloadFile);
                            break;
                        } catch (Exception ex) {
                            LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】解压异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                            if (i == 2) {
                                throw ex;
                            }
                            continue;
                        }
                    }
                }
                final File finalDecompressFile = decompressFile;
                // Sets COUNT_FAILED ahead of counting and stores where the decompressed file
                // lives.
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                    {
                        put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                        put("decompress_archive_path", finalDecompressFile.getAbsolutePath());
                    }
                });
            } catch (Exception e) {
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                    }
                });
                String message = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】里表【%s.%s】解压失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                throw new DataArchiveRestoreException(message, e);
            }

            // Counting reads the decompressed file and gives the number of rows to be restored,
            // before any import happens.
            long dataPreRestoreCnt = 0;
            // 执行一次数据量统计
            try {
                try {
                    dataPreRestoreCnt = executor.dataCount(decompressFile);
                } catch (Exception e) {
                    for (int i = 0; i < ArchiveConstants.RETRY_COUNT; i++) {
                        try {
                            dataPreRestoreCnt = executor.dataCount(decompressFile);
                            break;
                        } catch (Exception ex) {
                            LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                            if (i == 2) {
                                throw ex;
                            }
                            continue;
                        }
                    }
                }
                final long finalDataPreRestoreCnt = dataPreRestoreCnt;
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                    {
                        // Counting succeeded, so IMPORT_FAILED is set ahead of the import and the
                        // counted rows are stored on this record.
                        put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                        put("data_pre_restore_cnt", finalDataPreRestoreCnt);
                    }
                });
                // This record's count is added to the shared total first, then the total is
                // written to the instance, and that total may include other sub-tasks' additions.
                // For example, a total of 1200 plus 300 here writes 1500.
                this.atomicDataPreRestoreCnt.addAndGet(finalDataPreRestoreCnt);

                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {
                    {
                        put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                    }
                });
            } catch (Exception e) {
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                    }
                });
                String message = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】里表【%s.%s】统数失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                throw new DataArchiveRestoreException(message, e);
            }

            // Import loads the decompressed data and returns the number of rows restored, which is
            // stored apart from the pre-restore count.
            long dataRestoreCnt = 0;
            // 执行一次数据导入
            try {
                try {
                    dataRestoreCnt = executor.dataImport(decompressFile);
                } catch (Exception e) {
                    for (int i = 0; i < ArchiveConstants.RETRY_COUNT; i++) {
                        try {
                            dataRestoreCnt = executor.dataImport(decompressFile);
                            break;
                        } catch (Exception ex) {
                            LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】导数异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                            if (i == 2) {
                                throw ex;
                            }
                            continue;
                        }
                    }
                }
                final long finalDataRestoreCnt = dataRestoreCnt;
                // Only a successful import sets SUCCEED with an end time, replacing the
                // IMPORT_FAILED set before the import.
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", RestoreRecordStatus.SUCCEED.getV());
                        put("data_restore_cnt", finalDataRestoreCnt);
                    }
                });
                // Same add-then-write order as the pre-restore total, this time for
                // data_restore_cnt.
                this.atomicDataRestoreCnt.addAndGet(finalDataRestoreCnt);

                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {
                    {
                        put("data_restore_cnt", atomicDataRestoreCnt.get());
                    }
                });
            } catch (Exception e) {
                // Like every failure branch, this one throws before the destroy call below, so the
                // downloaded and decompressed files reach destroy only after all four stages
                // succeed.
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                    }
                });
                String message = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】里表【%s.%s】导数失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                throw new DataArchiveRestoreException(message, e);
            }

            // SHUTDOWN
            executor.destroy(Arrays.asList(downloadFile, decompressFile));
        } else {
            // Unsupported source types are reported by their getL1 label and raised as
            // DataArchiveException, not the restore exception used for stage failures.
            String message = String.format("系统暂未支持终端数据源类型:【%s】", srcType.getL1());
            throw new DataArchiveException(message);
        }
    }
}
