/*
 * Resumes the restore of one archived table from the stage its restore record last reached. It
 * reads source, target and strategy settings from the archive record, and the restore's id,
 * instance and status from the restore record. For a TDengine source it builds an executor and
 * steps through download, decompression, counting and import, then calls destroy with the two
 * files. Each successful stage writes the next stage's failure status to the record as a
 * checkpoint, so a later run re-enters the switch there; a failing stage stamps an end time and
 * its own failure status, then throws. Record counts are added to two shared counters, and their
 * totals are written to the restore instance.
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

import java.io.File;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataArchiveRestoreRetrySubTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreRetrySubTask.class);
    /**
     * Archive record: supplies the task id, the archive instance id used in messages, source and
     * target types and configurations, and target_archive_path for the download stage.
     */
    private final Map<String, Object> aRecord;
    /**
     * Restore record: supplies the id used for every record update, the restore instance id, the
     * status that picks the entry stage, and the saved download and decompress paths and
     * data_restore_cnt used when earlier stages are skipped.
     */
    private final Map<String, Object> rRecord;
    /**
     * Running total of rows counted before import; it is passed in rather than created, so every
     * task handed the same object adds into it, and the instance is set from its total.
     */
    private final AtomicLong atomicDataPreRestoreCnt;
    /**
     * Running total of imported rows, shared and written to the instance the same way as the
     * pre-restore counter.
     */
    private final AtomicLong atomicDataRestoreCnt;

    public DataArchiveRestoreRetrySubTask(Map<String, Object> aRecord,
                                          Map<String, Object> rRecord,
                                          AtomicLong atomicDataPreRestoreCnt,
                                          AtomicLong atomicDataRestoreCnt) {
        this.aRecord = aRecord;
        this.rRecord = rRecord;
        this.atomicDataPreRestoreCnt = atomicDataPreRestoreCnt;
        this.atomicDataRestoreCnt = atomicDataRestoreCnt;
    }

    @Override
    public void run() {
        String rRecordId = MapUtils.getString(rRecord, "id");

        String taskId = MapUtils.getString(aRecord, "task_id");
        String aInstanceId = MapUtils.getString(aRecord, "instance_id");
        // MapUtils.getIntValue yields 0 for a missing key, so SourceType.of receives 0 rather than
        // failing on null.
        SourceType sourceType = SourceType.of(MapUtils.getIntValue(aRecord, "source_type"));
        Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(aRecord, "source_strategy_type"));
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(aRecord, "source_strategy_configuration");
        TargetType targetType = TargetType.of(MapUtils.getIntValue(aRecord, "target_type"));
        Map<String, Object> targetConfigs = MapUtils.getMap(aRecord, "target_configuration");
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(aRecord, "target_strategy_type"));
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(aRecord, "target_strategy_configuration");

        // The executor is built with the restore instance id; the archive instance id only appears
        // in log and error messages.
        String rInstanceId = MapUtils.getString(rRecord, "instance_id");

        IArchiveRestoreTaskExecutor executor = null;

        // Only TDengine sources are handled; any other type reaches the else branch and throws
        // before any record is touched.
        if (sourceType.equals(SourceType.TDENGINE)) {
            executor = new TDengineArchiveRestoreTaskExecutor(
                    taskId,
                    rInstanceId,
                    sourceType,
                    sourceConfigs,
                    sourceStrategyType,
                    sourceStrategyConfigs,
                    targetType,
                    targetConfigs,
                    targetStrategyType,
                    targetStrategyConfigs);
            String dsDatabase = MapUtils.getString(sourceConfigs, "database");
            String dsTable = MapUtils.getString(sourceConfigs, "table");
            // A stage is tried once and, if that throws, retried for i = 0..2, giving up to 3
            // retries and 4 attempts in all; only the last retry's exception propagates.
            int retryNum = 2;
            // These stay null unless this run performs the stage that produces them; later stages
            // then rebuild them from paths saved on the restore record.
            File downloadFile = null;
            File decompressFile = null;
            RestoreRecordStatus rRecordStatus = RestoreRecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
            // Resume from the recorded stage; each case deliberately falls through to the following stages.
            switch (rRecordStatus) {
                case PENDING:
                case RUNNING:
                case DOWNLOAD_FAILED:
                    // The outer try turns any failure, including exhausted retries, into a
                    // recorded failure status and a thrown exception.
                    try {
                        String targetArchivePath = MapUtils.getString(aRecord, "target_archive_path");
                        try {
                            downloadFile = executor.dataDownload(targetArchivePath);
                        } catch (Exception e) {
                            for (int i = 0; i <= retryNum; i++) {
                                try {
                                    downloadFile = executor.dataDownload(targetArchivePath);
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】下载异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    // On the third retry (i == 2) the exception is rethrown to the
                                    // outer catch instead of looping again.
                                    if (i == retryNum) {
                                        throw ex;
                                    }
                                }
                            }
                        }
                        // Copied into an effectively final local so the double-brace HashMap, an
                        // anonymous subclass, can capture it.
                        File finalDownloadFile = downloadFile;
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                            {
                                // Checkpoint: after a successful download the record is set to
                                // DECOMPRESSION_FAILED with the saved path, so an interrupted run
                                // resumes at decompression and does not download again.
                                this.put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                                this.put("download_archive_path", finalDownloadFile.getAbsolutePath());
                            }
                        });
                    } catch (Exception e) {
                        // Failure stamps end_time and this stage's status; the throw leaves the
                        // switch, so destroy is not called on this path.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                            {
                                this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                this.put("status", RestoreRecordStatus.DOWNLOAD_FAILED.getV());
                            }
                        });
                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】下载失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                // Entered either by falling through from a successful download or directly when
                // the record says decompression failed.
                case DECOMPRESSION_FAILED:
                    try {
                        if (Objects.isNull(downloadFile)) {
                            // Rebuilt from the saved path when resuming here; if the key is
                            // missing, new File(null) throws NullPointerException, which the catch
                            // below records as a decompression failure.
                            downloadFile = new File(MapUtils.getString(rRecord, "download_archive_path"));
                        }
                        try {
                            decompressFile = executor.dataDecompress(downloadFile);
                        } catch (Exception e) {
                            for (int i = 0; i <= retryNum; i++) {
                                try {
                                    decompressFile = executor.dataDecompress(downloadFile);
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】解压异常，第【{}】次重试", taskId, rInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i >= retryNum) {
                                        throw ex;
                                    }
                                }
                            }
                        }
                        File finalDecompressFile = decompressFile;
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                            {
                                // Checkpoint: decompression done, so the record points the next
                                // run at counting and saves the decompressed path.
                                this.put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                                this.put("decompress_archive_path", finalDecompressFile.getAbsolutePath());
                            }
                        });
                    } catch (Exception e) {
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                            {
                                this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                this.put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                            }
                        });
                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】解压失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                case COUNT_FAILED:
                    try {
                        if (Objects.isNull(decompressFile)) {
                            // Same rebuild as for the download file; the import stage repeats it
                            // because a run may enter there directly.
                            decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                        }
                        long dataPreRestoreCnt = 0;
                        try {
                            dataPreRestoreCnt = executor.dataCount(decompressFile);
                        } catch (Exception e) {
                            for (int i = 0; i <= retryNum; i++) {
                                try {
                                    dataPreRestoreCnt = executor.dataCount(decompressFile);
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】统数异常，第【{}】次重试", taskId, rInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i >= retryNum) {
                                        throw ex;
                                    }
                                }
                            }
                        }
                        long finalDataPreRestoreCnt = dataPreRestoreCnt;
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                            {
                                this.put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                                // The per-record count is saved before the shared counter changes,
                                // so a retry that resumes at import does not need to count again.
                                this.put("data_pre_restore_cnt", finalDataPreRestoreCnt);
                            }
                        });
                        // Adds this table's count and then writes the running total to the
                        // instance, e.g. a counter at 1000 plus 250 here sets the instance's
                        // data_pre_restore_cnt to 1250.
                        atomicDataPreRestoreCnt.addAndGet(dataPreRestoreCnt);
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {
                            {
                                this.put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                            }
                        });
                    } catch (Exception e) {
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                            {
                                this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                this.put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                            }
                        });
                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】统数失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                case IMPORT_FAILED:
                    try {
                        // Needed when the run enters at IMPORT_FAILED, since decompressFile was
                        // never set in this run.
                        if (Objects.isNull(decompressFile)) {
                            decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                        }
                        long dataRestoreCnt = 0;
                        try {
                            dataRestoreCnt = executor.dataImport(decompressFile);
                        } catch (Exception e) {
                            for (int i = 0; i <= retryNum; i++) {
                                try {
                                    dataRestoreCnt = executor.dataImport(decompressFile);
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据归档任务【{}】恢复实例【{}】针对表【{}.{}】导数异常，第【{}】次重试", taskId, rInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i >= retryNum) {
                                        throw ex;
                                    }
                                }
                            }
                        }
                        long finalDataRestoreCnt = dataRestoreCnt;
                        // The record is marked SUCCEED and saves the import's own result before
                        // the fallback below, so the record keeps that value even when it is 0.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                            {
                                this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                this.put("status", RestoreRecordStatus.SUCCEED.getV());
                                this.put("data_restore_cnt", finalDataRestoreCnt);
                            }
                        });
                        // Fall back to the count stored on the record when the import reports none
                        if (dataRestoreCnt <= 0) {
                            // The fallback reads the restore record map as it was passed in, not
                            // what was just written. Example: the import returns 0 and the map
                            // held 500, so the record is saved with 0 but 500 is added to the
                            // counter.
                            dataRestoreCnt = MapUtils.getLongValue(rRecord, "data_restore_cnt", 0l);
                        }
                        // Same add-then-publish pattern as the pre-restore counter, setting the
                        // instance's data_restore_cnt to the shared total.
                        atomicDataRestoreCnt.addAndGet(dataRestoreCnt);
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {
                            {
                                this.put("data_restore_cnt", atomicDataRestoreCnt.get());
                            }
                        });
                    } catch (Exception e) {
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {
                            {
                                this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                this.put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                            }
                        });
                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】导数失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                default:
                    // Reached after a successful import or directly for any status without a case,
                    // such as SUCCEED; a file whose stage was skipped is still null here, and
                    // Arrays.asList accepts null elements.
                    executor.destroy(Arrays.asList(downloadFile, decompressFile));
            }
        } else {
            // Message reports the numeric code of the unsupported source type.
            throw new DataArchiveException(String.format("系统暂时不支持源端数据源类型:【%s】", sourceType.getV()));
        }
    }
}
