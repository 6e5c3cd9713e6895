/*
 * Re-runs one archive record that did not finish, resuming a TDengine source at the stage its
 * stored status names and carrying on through count, export, compress, upload and clean. run reads
 * every setting from the record map, builds a TDengineArchiveTaskExecutor and drives it stage by
 * stage. When a stage succeeds, the record moves to the next stage's failure status, so an
 * interruption can be resumed from there; a failing stage writes its own failure status and an end
 * time, then throws DataArchiveException. Counts are added to two atomic counters, whose totals
 * are written onto the instance row.
 */
package com.lanrilor.iiot.apps.archive.tasks;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ArchiveRecordStatus;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TargetStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.SysConfigUtils;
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
 * 因失败在进行重试的数据归档任务执行器
 */
public class DataArchiveRetrySubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRetrySubTask.class);

    /**
     * Row of the archive record being retried, keyed by column name; it supplies the ids, the
     * source and target settings, the stored status and the file paths saved by earlier stages.
     */
    private final Map<String, Object> aRecord;

    /**
     * Running total of rows counted before archiving. It is atomic so one counter can be passed to
     * several sub-tasks; the instance row receives the whole total rather than this task's share.
     */
    private final AtomicLong atomicDataPreArchiveCnt;

    /**
     * Running total of archived rows, handled the same way and written to the instance's
     * data_archive_cnt after the switch.
     */
    private final AtomicLong atomicDataArchiveCnt;

    /**
     * Only stores the references; the record and counters are read and updated when run executes.
     */
    public DataArchiveRetrySubTask(final Map<String, Object> aRecord,
                                          final AtomicLong atomicDataPreArchiveCnt,
                                          final AtomicLong atomicDataArchiveCnt) {
        this.aRecord = aRecord;

        this.atomicDataPreArchiveCnt = atomicDataPreArchiveCnt;
        this.atomicDataArchiveCnt = atomicDataArchiveCnt;
    }

    @Override
    public void run() {
        // The id selects the record row that is updated after every stage; the task and instance
        // ids go to the executor and into log and error messages.
        String aRecordId = MapUtils.getString(aRecord, "id");

        String taskId = MapUtils.getString(aRecord, "task_id");
        String aInstanceId = MapUtils.getString(aRecord, "instance_id");

        // Each enum is resolved from an integer column through MapUtils.getIntValue, which yields
        // 0 when the key is absent or cannot be read as a number.
        SourceType sourceType = SourceType.of(MapUtils.getIntValue(aRecord, "source_type"));
        Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(aRecord, "source_strategy_type"));
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(aRecord, "source_strategy_configuration");
        TargetType targetType = TargetType.of(MapUtils.getIntValue(aRecord, "target_type"));
        Map<String, Object> targetConfigs = MapUtils.getMap(aRecord, "target_configuration");
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(aRecord, "target_strategy_type"));
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(aRecord, "target_strategy_configuration");

        IArchiveTaskExecutor executor = null;
        // Only TDengine sources get an executor; every other source type reaches the else branch
        // and throws with the type's numeric value.
        if (sourceType.equals(SourceType.TDENGINE)) {
            executor = new TDengineArchiveTaskExecutor(taskId, aInstanceId, sourceType, sourceConfigs, sourceStrategyType, sourceStrategyConfigs,
                    targetType, targetConfigs, targetStrategyType, targetStrategyConfigs);

            // Fetch size handed to dataExport: the system config value for
            // data_archive_task.batch_fetch_size, defaulting to 100000. For example, a stored
            // "50000" gives 50000, while "abc" makes parseInt throw, and the catch logs the
            // problem and restores 100000.
            int batchFetchSize = Integer.parseInt("100000");
            try {
                String strBatchFetchSize = SysConfigUtils.getByKeyOrDefault("data_archive_task.batch_fetch_size",
                        "100000");
                batchFetchSize = Integer.parseInt(strBatchFetchSize);
            } catch (Exception e) {
                LOGGER.error("数据归档系统配置参数【{}】异常，使用默认值【{}】", "data_archive_task.batch_fetch_size", "100000");
                batchFetchSize = Integer.parseInt("100000");
            }

            // Database and table names are used only in log and error messages.
            String dsDatabase = MapUtils.getString(aRecord, "source_database");
            String dsTable = MapUtils.getString(aRecord, "source_table");

            // meta is passed to every record-set lookup, flagged when an error propagates and
            // released in the finally block.
            Meta meta = null;
            try {
                // Both counts stay 0 for stages that are skipped, so a retry starting at
                // EXPORT_FAILED or later adds nothing to the pre-archive counter.
                long dataPreArchiveCnt = 0;
                long dataArchiveCnt = 0;

                // Set by the export and compress stages when they run in this pass; a stage
                // entered directly finds them null and rebuilds them from the paths stored on the
                // record.
                File exportFile = null;
                File compressFile = null;

                // Resume from the failed stage; each stage falls through to the next
                ArchiveRecordStatus aRecordStatus = ArchiveRecordStatus.of(MapUtils.getIntValue(aRecord, "status"));
                switch (aRecordStatus) {
                    case PENDING:
                    case RUNNING:
                    case COUNT_FAILED:
                        try {
                            dataPreArchiveCnt = executor.dataCount();

                            // A count of zero or less means there is nothing to archive: the
                            // record is closed as SUCCEED with an end time and run returns early,
                            // so the archive-count update after the switch is not reached.
                            if (dataPreArchiveCnt <= 0) {
                                RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                                aRecordRs.browse(new String[]{aRecordId})
                                        .update(new HashMap<String, Object>() {
                                            {
                                                this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                                this.put("status", ArchiveRecordStatus.SUCCEED.getV());
                                            }
                                        });

                                LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数数据量:【0】",
                                        taskId, aInstanceId, dsDatabase, dsTable);
                                return;
                            } else {
                                // The copy is needed because the anonymous HashMap initializer can
                                // capture only effectively final locals, and dataPreArchiveCnt is
                                // assigned more than once.
                                long finalDataPreArchiveCnt = dataPreArchiveCnt;
                                RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                                aRecordRs.browse(new String[]{aRecordId})
                                        .update(new HashMap<String, Object>() {
                                            {
                                                // Marking EXPORT_FAILED before export starts means
                                                // that an interruption during export resumes at the
                                                // export stage; the count is saved together with
                                                // that status.
                                                this.put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                                                this.put("data_pre_archive_cnt", finalDataPreArchiveCnt);
                                            }
                                        });

                                // Adds this record's count, then writes the counter's total. For
                                // example, 300 already counted plus 200 here stores 500 on the
                                // instance.
                                atomicDataPreArchiveCnt.addAndGet(dataPreArchiveCnt);

                                RecordSet aInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_instance");
                                aInstanceRs.browse(new String[]{aInstanceId})    // 主键
                                        .update(new HashMap<String, Object>() {
                                            {
                                                this.put("data_pre_archive_cnt", atomicDataPreArchiveCnt.get());
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            // Any failure while counting, including the record updates above,
                            // marks the record COUNT_FAILED with an end time, then wraps the cause
                            // in DataArchiveException naming the task, instance and table.
                            RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                            aRecordRs.browse(new String[]{aRecordId})
                                    .update(new HashMap<String, Object>() {
                                        {
                                            this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                            this.put("status", ArchiveRecordStatus.COUNT_FAILED.getV());
                                        }
                                    });

                            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】统数失败", taskId, aInstanceId, dsDatabase, dsTable);
                            throw new DataArchiveException(message, e);
                        }
                    // Reached by fall-through after a successful count, or directly when the
                    // stored status is EXPORT_FAILED.
                    case EXPORT_FAILED:
                        try {
                            // Exports with the configured fetch size; the file's absolute path is
                            // stored so that a later retry can start at compression without
                            // exporting again.
                            exportFile = executor.dataExport(batchFetchSize);

                            File finalExportFile = exportFile;
                            RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                            aRecordRs.browse(new String[]{aRecordId})
                                    .update(new HashMap<String, Object>() {
                                        {
                                            this.put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                                            this.put("export_archive_path", finalExportFile.getAbsolutePath());
                                        }
                                    });
                        } catch (Exception e) {
                            RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                            aRecordRs.browse(new String[]{aRecordId})
                                    .update(new HashMap<String, Object>() {
                                        {
                                            this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                            this.put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                                        }
                                    });

                            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】导数失败", taskId, aInstanceId, dsDatabase, dsTable);
                            throw new DataArchiveException(message, e);
                        }
                    case COMPRESS_FAILED:
                        try {
                            // When this pass started at COMPRESS_FAILED, exportFile is still null,
                            // so the path saved by the earlier export is used.
                            if (Objects.isNull(exportFile)) exportFile = new File(MapUtils.getString(aRecord, "export_archive_path"));
                            compressFile = executor.dataCompress(exportFile);

                            File finalCompressFile = compressFile;
                            RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                            aRecordRs.browse(new String[]{aRecordId})
                                    .update(new HashMap<String, Object>() {
                                        {
                                            // Status advances to UPLOAD_FAILED together with the
                                            // compressed file's path, which the upload stage reads
                                            // back on a retry.
                                            this.put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                                            this.put("compress_archive_path", finalCompressFile.getAbsolutePath());
                                        }
                                    });
                        } catch (Exception e) {
                            RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                            aRecordRs.browse(new String[]{aRecordId})
                                    .update(new HashMap<String, Object>() {
                                        {
                                            this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                            this.put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                                        }
                                    });

                            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】压缩失败", taskId, aInstanceId, dsDatabase, dsTable);
                            throw new DataArchiveException(message, e);
                        }
                    case UPLOAD_FAILED:
                        try {
                            // Same recovery as for the export file: entering at UPLOAD_FAILED
                            // reloads the compressed file from compress_archive_path.
                            if (Objects.isNull(compressFile)) compressFile = new File(MapUtils.getString(aRecord, "compress_archive_path"));
                            String targetArchivePath = executor.dataUpload(compressFile);

                            RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                            aRecordRs.browse(new String[]{aRecordId})
                                    .update(new HashMap<String, Object>() {
                                        {
                                            // Saving the target path with CLEAN_FAILED leaves only
                                            // the clean stage to repeat if a later step fails.
                                            this.put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                                            this.put("target_archive_path", targetArchivePath);
                                        }
                                    });
                        } catch (Exception e) {
                            RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                            aRecordRs.browse(new String[]{aRecordId})
                                    .update(new HashMap<String, Object>() {
                                        {
                                            this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                            this.put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                                        }
                                    });

                            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】上传失败", taskId, aInstanceId, dsDatabase, dsTable);
                            throw new DataArchiveException(message, e);
                        }
                    case CLEAN_FAILED:
                        try {
                            // The archived count comes from the executor's export count and is
                            // taken before dataDelete removes source rows; both numbers are stored
                            // on the record along with SUCCEED and the end time.
                            dataArchiveCnt = executor.dataExportCount();

                            // The effectively final copy lets the initializer below capture the
                            // count; dataDeleteCnt is assigned only once, so it needs no copy.
                            long finalDataArchiveCnt = dataArchiveCnt;
                            long dataDeleteCnt = executor.dataDelete();

                            RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                            aRecordRs.browse(new String[]{aRecordId})
                                    .update(new HashMap<String, Object>() {
                                        {
                                            this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                            this.put("status", ArchiveRecordStatus.SUCCEED.getV());
                                            this.put("data_archive_cnt", finalDataArchiveCnt);
                                            this.put("data_delete_cnt", dataDeleteCnt);
                                        }
                                    });
                        } catch (Exception e) {
                            RecordSet aRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_record");
                            aRecordRs.browse(new String[]{aRecordId})
                                    .update(new HashMap<String, Object>() {
                                        {
                                            this.put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                            this.put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                                        }
                                    });

                            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】清数失败", taskId, aInstanceId, dsDatabase, dsTable);
                            throw new DataArchiveException(message, e);
                        }
                    // Any other stored status, such as SUCCEED, runs no stage, so dataArchiveCnt
                    // stays 0 and only the instance total is rewritten.
                    default:
                        break;
                }

                // Reached after the clean stage or the default branch; it adds this record's
                // archived rows and writes the counter's total to the instance, as is done for the
                // pre-archive count.
                atomicDataArchiveCnt.addAndGet(dataArchiveCnt);
                RecordSet aInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_data_archive_instance");
                aInstanceRs.browse(new String[]{aInstanceId})    // 主键
                        .update(new HashMap<String, Object>() {
                            {
                                this.put("data_archive_cnt", atomicDataArchiveCnt.get());
                            }
                        });

                // Called after the instance update; a stage that throws skips this call and goes
                // straight to the catch.
                executor.destroy();
            } catch (Exception e) {
                // Flags meta as errored when one exists, then rethrows so the failure leaves run.
                // Because run declares no checked exceptions, anything rethrown here is unchecked.
                if (!Objects.isNull(meta)) meta.setError(true);
                throw e;
            } finally {
                // meta is destroyed whether the stages finished, returned early or threw.
                CommonUtils.destroyMeta(meta);
            }
        } else {
            throw new DataArchiveException(String.format("系统暂时不支持源端数据源类型:【%s】", sourceType.getV()));
        }
    }
}
