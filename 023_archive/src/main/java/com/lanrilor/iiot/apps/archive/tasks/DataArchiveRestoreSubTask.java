/*
 * Restores one archived table copy for one restore instance. It first writes a restore record. For
 * a TDengine source it then downloads the archive file named in the archive record, decompresses
 * it, counts its rows and imports them, updating that record after each step. After a step
 * succeeds, the record's status is set to the failure status of the step that follows, so a run
 * that stops mid-step leaves the record naming that step; only the final import sets SUCCEED. When
 * a step fails, end_time and that step's failure status are written, and the error is rethrown as
 * DataArchiveRestoreException, which ends run.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：具体的数据归档恢复子任务
 *
 */
public class DataArchiveRestoreSubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreSubTask.class);

    private final Meta meta;
    /**
     * Restore instance row; its pj_task_id, pj_instance_id, task_id and id become the identifiers
     * of the new restore record.
     */
    private final Map<String, Object> rInstance;
    /**
     * Archive record row: its source, target and strategy settings configure the executor, its
     * target_archive_path names the file to fetch, and its id links the new restore record back to
     * it.
     */
    private final Map<String, Object> aRecord;

    /**
     * Only stores the references; every key is read later in run, so both maps must be filled
     * before the task is executed.
     */
    public DataArchiveRestoreSubTask(Meta meta, Map<String, Object> rInstance, Map<String, Object> aRecord) {
        this.meta = meta;
        this.rInstance = rInstance;
        this.aRecord = aRecord;
    }

    /**
     * Because run declares no checked exceptions, every failure leaves as an unchecked
     * DataArchiveRestoreException or DataArchiveException, reaching whatever executes this
     * Runnable.
     */
    @Override
    public void run() {

        //任务标识
        String pjTaskId = MapUtils.getString(this.rInstance, "pj_task_id");
        String pjInstanceId = MapUtils.getString(this.rInstance, "pj_instance_id");
        String taskId = MapUtils.getString(this.rInstance, "task_id");
        String rInstanceId = MapUtils.getString(this.rInstance, "id");
        // aRecordId is stored as archive_record_id, while aInstanceId (the archive run's instance)
        // appears only in log and error text.
        String aRecordId = MapUtils.getString(this.aRecord, "id");
        String aInstanceId = MapUtils.getString(this.aRecord, "instance_id");

        //源端数据源
        SourceType srcType = SourceType.of(MapUtils.getIntValue(this.aRecord, "source_type"));
        // getMap returns null when the key is absent or holds no map; srcConfigs is read for
        // database and table and also handed to the executor.
        Map<String, Object> srcConfigs = MapUtils.getMap(this.aRecord, "source_configuration");
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(this.aRecord, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(this.aRecord, "source_strategy_configuration");

        //目标端归档
        TargetType tgtType = TargetType.of(MapUtils.getIntValue(this.aRecord, "target_type"));
        Map<String, Object> tgtConfigs = MapUtils.getMap(this.aRecord, "target_configuration");
        TargetStrategyType tgtStrategyType = TargetStrategyType.of(MapUtils.getIntValue(this.aRecord, "target_strategy_type"));
        Map<String, Object> tgtStrategyConfigs = MapUtils.getMap(this.aRecord, "target_strategy_configuration");

        //预先记录恢复流水
        RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(this.meta, "iiot_data_archive_restore_record");
        RecordSet rSet = rRecordRs.create(new ArrayList<Map<String, Object>>() {
            {
                add(new HashMap<String, Object>() {
                    {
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
        // Every later update re-browses the record by this id.
        String rRecordId = rSet.getId();

        IArchiveRestoreTaskExecutor executor = null;
        // Only TDengine sources are handled; any other type goes to the else branch and throws
        // before any file work, leaving the record PENDING.
        if (srcType.equals(SourceType.TDENGINE)) {

            //目前仅仅支持tdengine数据归档
            executor = new TDengineArchiveRestoreTaskExecutor(
                    taskId, rInstanceId,
                    srcType, srcConfigs, srcStrategyType, srcStrategyConfigs,
                    tgtType, tgtConfigs, tgtStrategyType, tgtStrategyConfigs
            );

            // Database and table are read only to label log and error messages.
            String dsDatabase = MapUtils.getString(srcConfigs, "database");
            String dsTable = MapUtils.getString(srcConfigs, "table");

            //选择导入文件
            String targetArchivePath = MapUtils.getString(this.aRecord, "target_archive_path");
            // A blank or missing path leaves nothing to download, so the record is closed at once
            // as SUCCEED with 0 restored, and run returns.
            if (StringUtils.isBlank(targetArchivePath)) {

                rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", RestoreRecordStatus.SUCCEED.getV());
                        put("data_restore_cnt", 0);
                    }
                });
                LOGGER.info("数据归档任务【{}】恢复实例【{}】" +
                        "针对归档实例【{}】" +
                        "里表【{}.{}】归档数据量【{}】" +
                        "记录自动忽略", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable, 0);

                return;
            } else {
                File downloadFile;
                try {
                    downloadFile = executor.dataDownload(targetArchivePath);
                    File finalDownloadFile = downloadFile;
                    // Download succeeded: the local path is kept, and the status moves on to
                    // DECOMPRESSION_FAILED until decompression finishes.
                    rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                        {
                            put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                            put("download_archive_path", finalDownloadFile.getAbsolutePath());
                        }
                    });
                } catch (Exception e) {
                    // end_time and DOWNLOAD_FAILED are written before rethrowing, so the record is
                    // closed even though run ends abnormally; this catch also covers a failure of
                    // the update above.
                    rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.DOWNLOAD_FAILED.getV());
                        }
                    });

                    String message = String.format("数据归档任务【%s】恢复实例【%s】" +
                            "针对归档实例【%s】" +
                            "里表【%s.%s】下载失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                    throw new DataArchiveRestoreException(message, e);
                }

                File decompressFile;
                try {
                    // The decompressed file is the input to both the count and the import steps.
                    decompressFile = executor.dataDecompress(downloadFile);
                    File finalDecompressFile = decompressFile;
                    rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                        {
                            // Status now waits at COUNT_FAILED until counting finishes.
                            put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                            put("decompress_archive_path", finalDecompressFile.getAbsolutePath());
                        }
                    });
                } catch (Exception e) {
                    rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                        }
                    });

                    String message = String.format("数据归档任务【%s】恢复实例【%s】" +
                            "针对归档实例【%s】" +
                            "里表【%s.%s】解压失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                    throw new DataArchiveRestoreException(message, e);
                }

                long dataPreRestoreCnt;
                try {
                    // The count from the decompressed file becomes data_pre_restore_cnt; a count
                    // of 0 does not stop the run here, and import still follows.
                    dataPreRestoreCnt = executor.dataCount(decompressFile);
                    rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                        {
                            // Status waits at IMPORT_FAILED until the import finishes.
                            put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                            put("data_pre_restore_cnt", dataPreRestoreCnt);
                        }
                    });
                } catch (Exception e) {
                    rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                        }
                    });

                    String message = String.format("数据归档任务【%s】恢复实例【%s】" +
                            "针对归档实例【%s】" +
                            "里表【%s.%s】统数失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                    throw new DataArchiveRestoreException(message, e);
                }


                long dataRestoreCnt;
                try {
                    // dataImport returns the number of rows actually loaded, stored as
                    // data_restore_cnt beside data_pre_restore_cnt.
                    dataRestoreCnt = executor.dataImport(decompressFile);
                    rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.SUCCEED.getV());
                            put("data_restore_cnt", dataRestoreCnt);
                        }
                    });
                } catch (Exception e) {
                    // Only here does the record reach a final failure status after both counts
                    // could be known; data_restore_cnt stays 0.
                    rRecordRs.browse(rRecordId).update(new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                        }
                    });

                    String message = String.format("数据归档任务【%s】恢复实例【%s】" +
                            "针对归档实例【%s】" +
                            "里表【%s.%s】导数失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                    throw new DataArchiveRestoreException(message, e);
                }
            }

            // Runs only when all four steps have succeeded.
            executor.destroy();
        } else {
            // The message shows the unsupported type through its getL1 value.
            throw new DataArchiveException(String.format("系统暂未支持终端数据源类型:【%s】", srcType.getL1()));
        }
    }
}
