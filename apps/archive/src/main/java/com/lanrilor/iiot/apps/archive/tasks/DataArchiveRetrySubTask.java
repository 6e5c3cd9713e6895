/*
 * Runs one archive record through the count, export, compress, upload and delete stages against a
 * TDengine source, starting at the stage named by the record's stored status. A
 * TDengineArchiveTaskExecutor built from the record's fields performs each stage, and the switch
 * falls through, so a record that starts at an earlier status runs every later stage in one pass.
 * A stage that succeeds stores the next stage's status with its output. A stage that fails stores
 * its own status and an end time, then throws DataArchiveException, so a later run resumes there.
 * Two caller-supplied AtomicLong counters gather row totals, which are pushed to the archive
 * instance after the count and delete stages.
 */
package com.lanrilor.iiot.apps.archive.tasks;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ArchiveRecordStatus;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TargetStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveUtils;
import com.lanrilor.iiot.apps.archive.utils.SysConfigUtils;

import java.io.File;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataArchiveRetrySubTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRetrySubTask.class);

    /**
     * The archive record as a column-name map. run reads the ids, the source and target settings,
     * status and the saved stage outputs from it, and no step writes to it.
     */
    private final Map<String, Object> aRecord;
    /**
     * Only handed on to the executor constructor; run does not read it otherwise.
     */
    private final String stablePKField;
    /**
     * Counters supplied by the caller and held by reference, not copied. Each run adds its row
     * count to them and writes the running total to the instance, so sub-tasks given the same
     * counters build one instance-wide total.
     */
    private final AtomicLong atomicDataPreArchiveCnt;
    private final AtomicLong atomicDataArchiveCnt;

    public DataArchiveRetrySubTask(Map<String, Object> aRecord,
                              String stablePKField,
                              AtomicLong atomicDataPreArchiveCnt,
                              AtomicLong atomicDataArchiveCnt
                              ) {
        this.aRecord = aRecord;
        this.stablePKField = stablePKField;
        this.atomicDataPreArchiveCnt = atomicDataPreArchiveCnt;
        this.atomicDataArchiveCnt = atomicDataArchiveCnt;
    }

    @Override
    public void run() {
        // The record id is the key for every doUpdateArchiveRecord call, and the instance id is
        // the key for every doUpdateArchiveInstance call.
        final String aRecordId = MapUtils.getString(aRecord, "id");
        final String taskId = MapUtils.getString(aRecord, "task_id");
        final String aInstanceId = MapUtils.getString(aRecord, "instance_id");

        // MapUtils.getIntValue returns 0 for a missing or non-numeric value, so a record without a
        // type column still reaches the of(...) lookups.
        final SourceType sourceType = SourceType.of(MapUtils.getIntValue(aRecord, "source_type"));
        final Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
        final SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(aRecord, "source_strategy_type"));
        final Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(aRecord, "source_strategy_configuration");
        final TargetType targetType = TargetType.of(MapUtils.getIntValue(aRecord, "target_type"));
        final Map<String, Object> targetConfigs = MapUtils.getMap(aRecord, "target_configuration");
        final TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(aRecord, "target_strategy_type"));
        final Map<String, Object> targetStrategyConfigs = MapUtils.getMap(aRecord, "target_strategy_configuration");

        // Only the TDENGINE branch creates an executor; any other source type reaches the final
        // else and throws before any record update is made.
        IArchiveTaskExecutor executor = null;
        if (sourceType.equals(SourceType.TDENGINE)) {
            executor = new TDengineArchiveTaskExecutor(taskId, aInstanceId, aRecordId, sourceType, sourceConfigs, sourceStrategyType, sourceStrategyConfigs, targetType, targetConfigs, targetStrategyType, targetStrategyConfigs, stablePKField);
            // Starts at 100000. If the configured value cannot be read or parsed, the catch resets
            // it to the same 100000 and logs the key, so the export stage always gets a number.
            int batchFetchSize = Integer.parseInt("100000");
            try {
                String strBatchFetchSize = SysConfigUtils.getByKeyOrDefaultAsync("data_archive_task.batch_fetch_size", "100000");
                batchFetchSize = Integer.parseInt(strBatchFetchSize);
            } catch (Exception e) {
                LOGGER.error("数据归档系统配置参数【{}】异常，使用默认值【{}】", "data_archive_task.batch_fetch_size", "100000");
                batchFetchSize = Integer.parseInt("100000");
            }

            // Database and table names appear only in log lines and failure messages; the executor
            // gets its settings from the configuration maps.
            final String dsDatabase = MapUtils.getString(aRecord, "source_database");
            final String dsTable = MapUtils.getString(aRecord, "source_table");

            // These locals carry one stage's output to the next within a single pass. When the
            // switch starts at a later case, they keep their null or 0 values and that stage
            // reloads its input from the record.
            File exportFile = null;
            long dataArchiveCnt = 0;
            File compressFile = null;
            String targetArchivePath = null;
            // Each stage falls through to the next after writing the next status; a stage whose
            // status is reached directly rebuilds its inputs from the record.
            final ArchiveRecordStatus aRecordStatus = ArchiveRecordStatus.of(MapUtils.getIntValue(aRecord, "status"));
            switch (aRecordStatus) {
                case PENDING:
                case RUNNING:
                case COUNT_FAILED:
                    try {
                        long dataPreArchiveCnt = 0;
                        try {
                            // One first attempt, then up to RETRY_COUNT retries. Each failed retry
                            // is logged with its number i + 1. The failure at retry index 2
                            // (logged as the third) is rethrown to the outer catch, which marks
                            // the stage failed.
                            dataPreArchiveCnt = executor.dataCount();
                        } catch (Exception e) {
                            for (int i = 0; i < ArchiveConstants.RETRY_COUNT; i++) {
                                try {
                                    dataPreArchiveCnt = executor.dataCount();
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) {
                                        throw ex;
                                    }
                                }
                            }
                        }
                        // Example: a count of 500 stores status EXPORT_FAILED with
                        // data_pre_archive_cnt 500. If the shared counter held 1200, it becomes
                        // 1700, and the instance receives 1700. The stored status already names
                        // the next stage, so an interruption before export finishes resumes at
                        // export.
                        if (dataPreArchiveCnt > 0) {
                            final long finalDataPreArchiveCnt = dataPreArchiveCnt;
                            AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                                put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                                put("data_pre_archive_cnt", finalDataPreArchiveCnt);
                            }});
                            atomicDataPreArchiveCnt.addAndGet(finalDataPreArchiveCnt);
                            AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>(){{
                                put("data_pre_archive_cnt", atomicDataPreArchiveCnt.get());
                            }});
                        } else {
                            // With nothing to archive, the record is closed as SUCCEED and run
                            // returns here, so no export, compress, upload or delete takes place.
                            AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", ArchiveRecordStatus.SUCCEED.getV());
                            }});
                            LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数数据量:【0】", taskId, aInstanceId, dsDatabase, dsTable);
                            return;
                        }
                    } catch (Exception e) {
                        // A count that still fails after its retries stores COUNT_FAILED with an
                        // end time. The exception wraps the cause, and the cases below are not
                        // reached.
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.COUNT_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】统数失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case EXPORT_FAILED:
                    try {
                        try {
                            // dataExportCount is read right after dataExport, and both calls are
                            // repeated together on retry, so the stored row count matches the file
                            // being saved.
                            exportFile = executor.dataExport(batchFetchSize);
                            dataArchiveCnt = executor.dataExportCount();
                        } catch (Exception e) {
                            for (int i = 0; i < ArchiveConstants.RETRY_COUNT; i++) {
                                try {
                                    exportFile = executor.dataExport(batchFetchSize);
                                    dataArchiveCnt = executor.dataExportCount();
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】导数异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) {
                                        throw ex;
                                    }
                                }
                            }
                        }
                        // Saving data_archive_cnt and the file's absolute path lets a later run
                        // that starts at COMPRESS_FAILED or CLEAN_FAILED recover them from the
                        // record.
                        final File finalExportFile = exportFile;
                        final long finalDataArchiveCnt = dataArchiveCnt;
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                            put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                            put("data_archive_cnt", finalDataArchiveCnt);
                            put("export_archive_path", finalExportFile.getAbsolutePath());
                        }});
                    } catch (Exception e) {
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】导数失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case COMPRESS_FAILED:
                    try {
                        // exportFile is null only when the switch started at this case. The path
                        // then comes from the export_archive_path saved by an earlier run's export
                        // stage.
                        if (Objects.isNull(exportFile)) {
                            exportFile = new File(MapUtils.getString(aRecord, "export_archive_path"));
                        }
                        try {
                            // Uses the same retry pattern as the count stage. On success the
                            // compressed file's path is stored along with status UPLOAD_FAILED, so
                            // a resumed run can upload it without compressing again.
                            compressFile = executor.dataCompress(exportFile);
                        } catch (Exception e) {
                            for (int i = 0; i < ArchiveConstants.RETRY_COUNT; i++) {
                                try {
                                    compressFile = executor.dataCompress(exportFile);
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】压缩异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) {
                                        throw ex;
                                    }
                                }
                            }
                        }
                        final File finalCompressFile = compressFile;
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                            put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                            put("compress_archive_path", finalCompressFile.getAbsolutePath());
                        }});
                    } catch (Exception e) {
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】压缩失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case UPLOAD_FAILED:
                    try {
                        // As with compression, a run that starts at UPLOAD_FAILED rebuilds the
                        // file from the compress_archive_path stored by an earlier run.
                        if (Objects.isNull(compressFile)) {
                            compressFile = new File(MapUtils.getString(aRecord, "compress_archive_path"));
                        }
                        try {
                            // The path returned by the upload is stored as target_archive_path,
                            // together with status CLEAN_FAILED, so that only the delete step is
                            // left.
                            targetArchivePath = executor.dataUpload(compressFile);
                        } catch (Exception e) {
                            for (int i = 0; i < ArchiveConstants.RETRY_COUNT; i++) {
                                try {
                                    targetArchivePath = executor.dataUpload(compressFile);
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】上传异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) {
                                        throw ex;
                                    }
                                }
                            }
                        }
                        final String finalTargetArchivePath = targetArchivePath;
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                            put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                            put("target_archive_path", finalTargetArchivePath);
                        }});
                    } catch (Exception e) {
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】上传失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case CLEAN_FAILED:
                    try {
                        long dataDeleteCnt = 0;
                        try {
                            // The number of deleted rows is stored as data_delete_cnt on the final
                            // SUCCEED update. The archived count comes from the export stage or
                            // from the record, not from this value.
                            dataDeleteCnt = executor.dataDelete();
                        } catch (Exception e) {
                            for (int i = 0; i < ArchiveConstants.RETRY_COUNT; i++) {
                                try {
                                    dataDeleteCnt = executor.dataDelete();
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】清数异常，第【{}】次重试", taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) {
                                        throw ex;
                                    }
                                }
                            }
                        }
                        final long finalDataDeleteCnt = dataDeleteCnt;
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.SUCCEED.getV());
                            put("data_delete_cnt", finalDataDeleteCnt);
                        }});

                        // When this run skipped the export stage, dataArchiveCnt is still 0.
                        // Example: a run resumed at CLEAN_FAILED reads data_archive_cnt 500 from
                        // the record, falling back to 0 if the column is missing, and adds 500 to
                        // the shared counter.
                        if (dataArchiveCnt <= 0) {
                            dataArchiveCnt = MapUtils.getLongValue(aRecord, "data_archive_cnt", 0L);
                        }
                        atomicDataArchiveCnt.addAndGet(dataArchiveCnt);
                        AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>(){{
                            put("data_archive_cnt", atomicDataArchiveCnt.get());
                        }});
                        // This is the only break among the stage cases, so reaching it means every
                        // stage from the starting status has finished.
                        break;
                    } catch (Exception e) {
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】清数失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                // Statuses not listed above, such as a record already marked SUCCEED, run no stage
                // and go straight to destroy.
                default:
                    break;
            }

            // Reached after the clean stage or the default case. The early return in the count
            // stage and the thrown exceptions leave run before this call.
            executor.destroy();
        } else {
            // The message includes the numeric code of the unsupported source type, and no record
            // or instance update is made.
            throw new DataArchiveException(String.format("系统暂时不支持源端数据源类型:【%s】", sourceType.getV()));
        }
    }

}
