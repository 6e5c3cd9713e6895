/*
 * Resumes one TDengine archive restore from the stage that its restore record's status names, and
 * drives download, decompression, counting and import through an executor built from the archive
 * record's source and target settings. Each stage first tries once, then retries up to three more
 * times. On success it writes the next stage's failed status to the restore record, so a later run
 * resumes there. On final failure it stamps the end time with the current stage's failed status
 * and throws a restore exception. The count and import stages also add their totals to shared
 * counters and write those totals to the restore instance.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据备份恢复重试子任务
 */
public class DataArchiveRestoreRetrySubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreRetrySubTask.class);

    /**
     * Archive record: supplies the task id, archive instance id, source/target types and
     * configurations, and the archive path to download.
     */
    private final Map<String, Object> aRecord;
    /**
     * Restore record: supplies its id, its restore instance id, the status that picks the starting
     * case, and the paths and restore count saved by earlier runs.
     */
    private final Map<String, Object> rRecord;
    /**
     * Running totals passed in by the caller; each run adds its count and writes the counter's
     * current value to the restore instance, not just its own part.
     */
    private final AtomicLong atomicDataPreRestoreCnt;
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

    /**
     * Any failure, including an unsupported source type, leaves run by an unchecked exception,
     * because Runnable.run cannot declare checked ones.
     */
    @Override
    public void run() {
        String rRecordId = MapUtils.getString(rRecord, "id");

        String taskId = MapUtils.getString(aRecord, "task_id");
        String aInstanceId = MapUtils.getString(aRecord, "instance_id");
        // MapUtils.getIntValue yields 0 when the key is missing or not a number, so of receives 0
        // in that case.
        SourceType sourceType = SourceType.of(MapUtils.getIntValue(aRecord, "source_type"));
        Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(aRecord, "source_strategy_type"));
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(aRecord, "source_strategy_configuration");
        TargetType targetType = TargetType.of(MapUtils.getIntValue(aRecord, "target_type"));
        Map<String, Object> targetConfigs = MapUtils.getMap(aRecord, "target_configuration");
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(aRecord, "target_strategy_type"));
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(aRecord, "target_strategy_configuration");
        String rInstanceId = MapUtils.getString(rRecord, "instance_id");

        // 创建执行器
        IArchiveRestoreTaskExecutor executor = null;
        // Only a TDengine source has an executor; every other type goes to the else branch and
        // fails at once.
        if (sourceType.equals(SourceType.TDENGINE)) {
            executor = new TDengineArchiveRestoreTaskExecutor(taskId, rInstanceId, sourceType,
                    sourceConfigs, sourceStrategyType, sourceStrategyConfigs, targetType,
                    targetConfigs, targetStrategyType, targetStrategyConfigs);

            // Database and table names are read here only to label the retry logs and failure
            // messages.
            String dsDatabase = MapUtils.getString(sourceConfigs, "database");
            String dsTable = MapUtils.getString(sourceConfigs, "table");

            File downloadFile = null;
            File decompressFile = null;

            RestoreRecordStatus rRecordStatus = RestoreRecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
            // Every case ends in either a break or a throw, so one run performs a single stage:
            // PENDING, RUNNING and DOWNLOAD_FAILED all start at download, then the switch is left.
            switch (rRecordStatus) {
                case PENDING:
                case RUNNING:
                case DOWNLOAD_FAILED:
                    try {
                        String targetArchivePath = MapUtils.getString(aRecord, "target_archive_path");
                        // 下载数据
                        try {
                            // The first attempt sits outside the loop, so a stage that keeps
                            // failing calls the executor four times and logs three retries.
                            downloadFile = executor.dataDownload(targetArchivePath);
                        } catch (Exception e) {
                            // Example: the first call and retries 1 and 2 fail, and retry 3
                            // succeeds, so the break keeps that file. If retry 3 fails too, i is 2
                            // and the exception goes on to the outer catch.
                            for (int i = 0; i < 3; i++) {
                                try {
                                    downloadFile = executor.dataDownload(targetArchivePath);
                                    break;
                                } catch (Exception exception) {
                                    LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】下载异常，第【{}】次重试",
                                            taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) {
                                        throw exception;
                                    }
                                }
                            }
                        }
                        // 更新下载结果
                        File finalDownloadFile = downloadFile;
                        // The double-brace map is an anonymous class and can only capture
                        // effectively final locals, hence the final copy. Writing
                        // DECOMPRESSION_FAILED marks decompression as the next stage to run.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {{
                            put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                            put("download_archive_path", finalDownloadFile.getAbsolutePath());
                        }});
                        break;
                    } catch (Exception e) {
                        // The end time and DOWNLOAD_FAILED status are written before the wrapped
                        // exception is thrown, so a later run starts again at download.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.DOWNLOAD_FAILED.getV());
                        }});

                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】下载失败",
                                taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                // Reached only by a run that starts here, since the download case never falls
                // through; the downloaded file therefore comes from the saved path.
                case DECOMPRESSION_FAILED:
                    try {
                        // 文件为空时从记录中读取路径
                        if (Objects.isNull(downloadFile)) {
                            // A missing download_archive_path gives new File a null, which throws;
                            // the catch below records that as a decompression failure.
                            downloadFile = new File(MapUtils.getString(rRecord, "download_archive_path"));
                        }
                        // 解压数据
                        try {
                            decompressFile = executor.dataDecompress(downloadFile);
                        } catch (Exception e) {
                            for (int i = 0; i < 3; i++) {
                                try {
                                    decompressFile = executor.dataDecompress(downloadFile);
                                    break;
                                } catch (Exception exception) {
                                    LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】解压异常，第【{}】次重试",
                                            taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) {
                                        throw exception;
                                    }
                                }
                            }
                        }
                        // 更新解压结果
                        File finalDecompressFile = decompressFile;
                        // Saving the decompressed path with COUNT_FAILED lets the next run count
                        // from that file without decompressing again.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {{
                            put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                            put("decompress_archive_path", finalDecompressFile.getAbsolutePath());
                        }});
                        break;
                    } catch (Exception e) {
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                        }});

                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】解压失败",
                                taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                case COUNT_FAILED:
                    try {
                        // 文件为空时从记录中读取路径
                        if (Objects.isNull(decompressFile)) {
                            // The path saved by the decompression stage is reused, so a run that
                            // resumes here needs that record field.
                            decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                        }
                        // 统计数据量
                        long dataPreRestoreCnt = 0;
                        try {
                            // The count is kept in the record as data_pre_restore_cnt, separate
                            // from the imported count written later.
                            dataPreRestoreCnt = executor.dataCount(decompressFile);
                        } catch (Exception e) {
                            for (int i = 0; i < 3; i++) {
                                try {
                                    dataPreRestoreCnt = executor.dataCount(decompressFile);
                                    break;
                                } catch (Exception exception) {
                                    LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数异常，第【{}】次重试",
                                            taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) {
                                        throw exception;
                                    }
                                }
                            }
                        }
                        // 更新统数结果
                        long finalDataPreRestoreCnt = dataPreRestoreCnt;
                        // IMPORT_FAILED is set with the count, so the next run goes straight to
                        // import.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {{
                            put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                            put("data_pre_restore_cnt", finalDataPreRestoreCnt);
                        }});
                        // 更新恢复结果
                        atomicDataPreRestoreCnt.addAndGet(dataPreRestoreCnt);
                        // Example: if the shared counter held 100 and this file counts 40, the
                        // counter becomes 140 and 140 is written to the instance.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                            put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                        }});
                        break;
                    } catch (Exception e) {
                        // The end time and COUNT_FAILED status are written before the exception is
                        // thrown, so a later run counts this file again.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                        }});

                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】统数失败",
                                taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                // Import reads the same saved decompressed path as counting, since no earlier case
                // ran in this pass.
                case IMPORT_FAILED:
                    try {
                        // 文件为空时从记录中读取路径
                        if (Objects.isNull(decompressFile)) {
                            decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                        }
                        // 导入数据
                        long dataRestoreCnt = 0;
                        try {
                            // dataImport returns the number of rows imported, which is used below
                            // both for the record and for the shared total.
                            dataRestoreCnt = executor.dataImport(decompressFile);
                        } catch (Exception e) {
                            for (int i = 0; i < 3; i++) {
                                try {
                                    dataRestoreCnt = executor.dataImport(decompressFile);
                                    break;
                                } catch (Exception exception) {
                                    LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】导数异常，第【{}】次重试",
                                            taskId, aInstanceId, dsDatabase, dsTable, i + 1);
                                    if (i == 2) {
                                        throw exception;
                                    }
                                }
                            }
                        }
                        // 更新导数结果
                        long finalDataRestoreCnt = dataRestoreCnt;
                        // This record is the only place that writes SUCCEED and end_time together
                        // on success, and it stores the raw imported count even when that count is
                        // zero.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.SUCCEED.getV());
                            put("data_restore_cnt", finalDataRestoreCnt);
                        }});
                        // 更新恢复结果
                        if (dataRestoreCnt <= 0) {
                            // When the import reports zero or less, the count saved in the record
                            // on an earlier run is added to the total instead. Example: an import
                            // returns 0 and the record held 500, so the record is written with 0
                            // while the instance total grows by 500.
                            dataRestoreCnt = MapUtils.getLongValue(rRecord, "data_restore_cnt", 0L);
                        }
                        atomicDataRestoreCnt.addAndGet(dataRestoreCnt);
                        // The instance receives the counter's value after the addition, so
                        // concurrent runs sharing the counter each write a running total.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                            put("data_restore_cnt", atomicDataRestoreCnt.get());
                        }});
                        break;
                    } catch (Exception e) {
                        // The end time and IMPORT_FAILED status are written before the exception
                        // is thrown, so a later run retries only the import.
                        AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(rRecordId, new HashMap<String, Object>() {{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                        }});

                        String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】导数失败",
                                taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                // Any status not listed above, such as SUCCEED, does no work. The executor is then
                // destroyed, as it is after every stage that ends in a break; a thrown exception
                // skips that call.
                default:
                    break;
            }

            // 销毁执行器
            executor.destroy();
        } else {
            // The message shows the numeric code from the enum, which identifies which source type
            // was rejected.
            throw new DataArchiveException(String.format("系统暂时不支持源端数据源类型:【%s】", sourceType.getV()));
        }
    }
}
