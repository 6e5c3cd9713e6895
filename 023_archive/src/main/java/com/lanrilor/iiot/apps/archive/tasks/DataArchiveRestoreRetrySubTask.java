/*
 * Retries one archive restore record by resuming it at the stage its stored status names:
 * download, decompress, count, import. The archive record supplies the source, target and strategy
 * settings that build the executor. The restore record supplies the record id, instance id, status
 * and any file paths saved by an earlier attempt. After each stage the record is written with the
 * next stage's failed status, so a later retry resumes from the right place. Row counts go into
 * two counters passed in by the caller, and their totals are written to the restore instance.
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
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as one unit of work, so many records can be retried in parallel. Each instance handles
 * exactly one archive/restore record pair.
 */
public class DataArchiveRestoreRetrySubTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreRetrySubTask.class);

    /**
     * Archive record. It supplies task id, instance id, source and target types and
     * configurations, and target_archive_path.
     */
    private final Map<String, Object> aRecord;
    /**
     * Restore record being retried. Its status chooses the resume stage, and its saved paths stand
     * in for files from skipped stages.
     */
    private final Map<String, Object> rRecord;
    /**
     * Running total of rows counted before import. It is added to here and its current value is
     * copied onto the restore instance.
     */
    private final AtomicLong atomicDataPreRestoreCnt;
    /**
     * Running total of rows imported. It is handled the same way as the pre-restore counter.
     */
    private final AtomicLong atomicDataRestoreCnt;

    public DataArchiveRestoreRetrySubTask(Map<String, Object> aRecord, Map<String, Object> rRecord
            , AtomicLong atomicDataPreRestoreCnt,AtomicLong atomicDataRestoreCnt) {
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
        // MapUtils.getIntValue yields 0 when the key is absent, so a missing type reaches the enum
        // lookup as code 0.
        SourceType sourceType = SourceType.of(MapUtils.getIntValue(aRecord, "source_type"));
        Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(aRecord, "source_strategy_type"));
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(aRecord, "source_strategy_configuration");
        TargetType targetType = TargetType.of(MapUtils.getIntValue(aRecord, "target_type"));
        Map<String, Object> targetConfigs = MapUtils.getMap(aRecord, "target_configuration");
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(aRecord, "target_strategy_type"));
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(aRecord, "target_strategy_configuration");
        String rInstanceId = MapUtils.getString(rRecord, "instance_id");

        IArchiveRestoreTaskExecutor executor = null;
        // Only the TDengine source has an executor. Any other source type throws here, before the
        // try block, so no record status is written.
        if (sourceType.equals(SourceType.TDENGINE)) {
            executor = new TDengineArchiveRestoreTaskExecutor(taskId,
                    rInstanceId,
                    sourceType,
                    sourceConfigs,
                    sourceStrategyType,
                    sourceStrategyConfigs,
                    targetType,
                    targetConfigs,
                    targetStrategyType,
                    targetStrategyConfigs);
        } else {
            throw new DataArchiveException(String.format("系统暂时不支持源端数据源类型:【%s】", sourceType.getV()));
        }

        // Used only to name database.table in the failure messages of each stage.
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        // init meta
        Meta meta = null;
        try {
            File downloadFile = null;
            File decompressFile = null;
            long dataRestoreCnt = 0l;

            // resume from the failed step: each stage falls through to the next one
            RestoreRecordStatus rRecordStatus = RestoreRecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
            // Cases have no break, so a retry runs every stage from its entry point onward. A
            // status of COUNT_FAILED skips download and decompression, counts from the saved
            // decompress path, then imports.
            switch (rRecordStatus) {
                case PENDING:
                case RUNNING:
                case DOWNLOAD_FAILED:{
                    try {
                        String targetArchivePath = MapUtils.getString(aRecord, "target_archive_path");
                        // The archive path is read from the archive record, not the restore
                        // record, so every retry downloads from the same source location.
                        downloadFile = executor.dataDownload(targetArchivePath);
                        // The anonymous map below can capture only effectively final locals, and
                        // downloadFile is reassigned, hence this copy.
                        File finalDownloadFile = downloadFile;
                        RecordSet rRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_record");
                        // On success the status becomes DECOMPRESSION_FAILED as a checkpoint,
                        // together with the download path. If the next stage dies, a retry resumes
                        // at decompression and reuses this file.
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {
                            {
                                put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                                put("download_archive_path", finalDownloadFile.getAbsolutePath());
                            }
                        });
                    } catch (Exception e) {
                        // The failure status is written with end_time before rethrowing, so the
                        // record shows the stage to retry.
                        RecordSet rRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_record");
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {
                            {
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", RestoreRecordStatus.DOWNLOAD_FAILED.getV());
                            }
                        });
                        // The message names task, restore instance, archive instance and
                        // database.table. The cause is kept as the wrapped exception.
                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】下载失败"
                                , taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                }
                case DECOMPRESSION_FAILED: {
                    try {
                        // This is null only when the download stage was skipped. Then the path
                        // saved by an earlier attempt is used. If that key is absent, new
                        // File(null) throws NullPointerException, which the catch below records as
                        // DECOMPRESSION_FAILED.
                        if (Objects.isNull(downloadFile)) {
                            downloadFile = new File(MapUtils.getString(rRecord, "download_archive_path"));
                        }
                        // On success the status is advanced to COUNT_FAILED and the decompressed
                        // path is stored for later retries.
                        decompressFile = executor.dataDecompress(downloadFile);

                        File finalDecompressFile = decompressFile;
                        RecordSet rRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_record");
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {
                            {
                                put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                                put("decompress_archive_path", finalDecompressFile.getAbsolutePath());
                            }
                        });
                    } catch (Exception e) {
                        RecordSet rRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_record");
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {
                            {
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                            }
                        });
                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】解压失败"
                                , taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                }
                case COUNT_FAILED: {
                    try {
                        // Same fallback as the download file: the saved decompress_archive_path is
                        // used when decompression did not run in this attempt.
                        if (Objects.isNull(decompressFile)) {
                            decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                        }
                        // This counts the rows in the decompressed data before any import. The
                        // result is stored on the record and also added to the shared pre-restore
                        // total.
                        long dataPreRestoreCnt = executor.dataCount(decompressFile);

                        RecordSet rRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_record");
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {
                            {
                                put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                                put("data_pre_restore_cnt", dataPreRestoreCnt);
                            }
                        });
                        // addAndGet then get keeps the shared total consistent, but another
                        // sub-task may add between the two calls. The instance then receives a
                        // value that already includes it. For example, total 100 plus 40 here
                        // writes at least 140.
                        atomicDataPreRestoreCnt.addAndGet(dataPreRestoreCnt);
                        RecordSet rInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_instance");
                        rInstanceRs.browse(new String[]{rInstanceId}).update(new HashMap<String, Object>() {
                            {
                                put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                            }
                        });
                    } catch (Exception e) {
                        RecordSet rRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_record");
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {
                            {
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                            }
                        });
                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】统数失败"
                                , taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                }
                case IMPORT_FAILED: {
                    try {
                        // The import stage can be entered directly from IMPORT_FAILED. In that
                        // case the saved path is used again.
                        if (Objects.isNull(decompressFile)) {
                            decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                        }
                        // Only this stage sets dataRestoreCnt. When it does not run, the count
                        // stays 0.
                        dataRestoreCnt = executor.dataImport(decompressFile);

                        long finalDataRestoreCnt = dataRestoreCnt;
                        RecordSet rRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_record");
                        // SUCCEED is the last status. It is written with end_time and the imported
                        // row count.
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {
                            {
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", RestoreRecordStatus.SUCCEED.getV());
                                put("data_restore_cnt", finalDataRestoreCnt);
                            }
                        });
                    } catch (Exception e) {
                        RecordSet rRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_record");
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {
                            {
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                            }
                        });
                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】导数失败"
                                , taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                }
                // Any other status, such as one already finished, runs no stage. It still falls
                // through to the instance update with a count of 0.
                default:{
                    break;
                }
            }
            // This is reached only when no stage threw. The imported rows are added to the shared
            // total, and that total becomes the instance's data_restore_cnt.
            atomicDataRestoreCnt.addAndGet(dataRestoreCnt);
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_restore_instance");
            rInstanceRs.browse(new String[]{rInstanceId}).update(new HashMap<String, Object>() {
                {
                    put("data_restore_cnt", atomicDataRestoreCnt.get());
                }
            });
            // The executor is released only on this success path. A failing stage rethrows before
            // reaching it.
            executor.destroy();
        } catch (Exception e) {
            // The meta is flagged as errored before the exception is rethrown to the caller, but
            // only when one exists.
            if (!Objects.isNull(meta)) {
                meta.setError(true);
            }
            throw e;
        } finally {
            // Runs on success and on failure, so the meta is always handed back to CommonUtils for
            // cleanup.
            CommonUtils.destroyMeta(meta);
        }
    }
}
