/*
 * Archives one table per sub-task. It first writes an archive record. For a TDengine source it
 * then counts the rows to archive, exports them to a file, compresses and uploads that file, and
 * deletes the source rows, updating the record after each step. The record also stores the source
 * and target settings, under the same keys that DataArchiveRestoreSubTask reads from its archive
 * record map. After each success the status is set to the next step's failure status, and the last
 * step sets SUCCEED. A failed step writes end_time and its own failure status, then throws
 * DataArchiveException.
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
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：具体的数据归档子任务
 *
 */
public class DataArchiveSubTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveSubTask.class);

    private final Meta meta;
    /**
     * Sub-task row carrying the identifiers plus the source, target and strategy settings; it is
     * read only in run.
     */
    private final Map<String, Object> subTask;

    /**
     * Only stores the references; nothing is read until run.
     */
    public DataArchiveSubTask(Meta meta, Map<String, Object> subTask) {
        this.meta = meta;
        this.subTask = subTask;
    }

    /**
     * Failures leave run as unchecked DataArchiveException, because run declares no checked
     * exceptions.
     */
    @Override
    public void run() {

        //1.解析执行子任务的配置
        //任务标识
        String pjTaskId = MapUtils.getString(this.subTask, "pj_task_id");
        String pjInstanceId = MapUtils.getString(this.subTask, "pj_instance_id");
        String taskId = MapUtils.getString(this.subTask, "task_id");
        String instanceId = MapUtils.getString(this.subTask, "instance_id");

        //源端数据源
        SourceType sourceType = SourceType.of(MapUtils.getIntValue(this.subTask, "source_type"));
        // getMap returns null when the key holds no map; database, stable and table are read from
        // this map below.
        Map<String, Object> sourceConfigs = MapUtils.getMap(this.subTask, "source_configuration");
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(this.subTask, "source_strategy_type"));
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(this.subTask, "source_strategy_configuration");

        //目标端归档
        TargetType targetType = TargetType.of(MapUtils.getIntValue(this.subTask, "target_type"));
        Map<String, Object> targetConfigs = MapUtils.getMap(this.subTask, "target_configuration");
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(this.subTask, "target_strategy_type"));
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(this.subTask, "target_strategy_configuration");

        //2.预先记录任务执行流水
        RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(this.meta, "iiot_data_archive_record");
        RecordSet rSet = aRecordRs.create(new ArrayList<Map<String, Object>>() {
            {
                add(new HashMap<String, Object>() {
                    {
                        put("pj_task_id", pjTaskId);
                        put("pj_instance_id", pjInstanceId);
                        put("task_id", taskId);
                        put("instance_id", instanceId);
                        put("source_database", MapUtils.getString(sourceConfigs, "database"));
                        put("source_stable", MapUtils.getString(sourceConfigs, "stable"));
                        put("source_table", MapUtils.getString(sourceConfigs, "table"));
                        put("source_type", sourceType.getV());
                        put("source_configuration", sourceConfigs);
                        put("source_strategy_type", sourceStrategyType.getV());
                        put("source_strategy_configuration", sourceStrategyConfigs);
                        put("target_type", targetType.getV());
                        put("target_configuration", targetConfigs);
                        put("target_strategy_type", targetStrategyType.getV());
                        put("target_strategy_configuration", targetStrategyConfigs);
                        put("start_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", ArchiveRecordStatus.PENDING.getV());
                        put("data_pre_archive_cnt", 0);
                        put("data_archive_cnt", 0);
                        put("data_delete_cnt", 0);
                    }
                });
            }
        });
        // Every later update goes through rSet.browse with this id.
        String aRecordId = rSet.getId();

        //3.判断源端数据源及执行子任务【目前仅仅支持tdengine数据归档】
        IArchiveTaskExecutor executor = null;
        // Only TDengine sources are handled; any other type throws in the else branch, leaving the
        // record PENDING.
        if (sourceType.equals(SourceType.TDENGINE)) {
            executor = new TDengineArchiveTaskExecutor(taskId, instanceId, sourceType, sourceConfigs, sourceStrategyType, sourceStrategyConfigs, targetType, targetConfigs, targetStrategyType, targetStrategyConfigs);

            // Used only to label log and error messages.
            String dsDatabase = MapUtils.getString(sourceConfigs, "database");
            String dsTable = MapUtils.getString(sourceConfigs, "table");

            //3.1数据归档之前预测数据量【统计数量】
            long dataPreArchiveCnt;
            try {
                // The count runs before any export. A result of 0 or below means nothing to
                // archive: for example, 0 closes the record as SUCCEED with every count still 0
                // and returns, so nothing is exported, uploaded or deleted, while 1 goes on to
                // export.
                dataPreArchiveCnt = executor.dataCount();
                if (dataPreArchiveCnt <= 0) {
                    rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.SUCCEED.getV());
                        }
                    });
                    LOGGER.info("数据归档任务【{}】实例【{}】针对表【{}.{}】统数数据量:【{}】", taskId, instanceId, dsDatabase, dsTable, 0);
                    return;
                }

                // Status waits at EXPORT_FAILED until the export finishes.
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                        put("data_pre_archive_cnt", dataPreArchiveCnt);
                    }
                });
            } catch (Exception e) {
                // This catch covers the record updates inside the try as well as dataCount, so a
                // failed update is also reported as COUNT_FAILED.
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", ArchiveRecordStatus.COUNT_FAILED.getV());
                    }
                });

                String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】统数失败", taskId, instanceId, dsDatabase, dsTable);
                throw new DataArchiveException(message, e);
            }

            //3.2数据归档导出数据文件
            File exportFile;
            try {
                // The exported file feeds the compress step, and its path is kept on the record.
                exportFile = executor.dataExport();
                File finalExportFile = exportFile;
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        // Status waits at COMPRESS_FAILED until compression finishes.
                        put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                        put("export_archive_path", finalExportFile.getAbsolutePath());
                    }
                });
            } catch (Exception e) {
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                    }
                });

                String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】导数失败", taskId, instanceId, dsDatabase, dsTable);
                throw new DataArchiveException(message, e);
            }

            //3.3数据归档压缩文件
            File compressFile;
            try {
                // The compressed file is what gets uploaded; its local path is recorded too.
                compressFile = executor.dataCompress(exportFile);
                File finalCompressFile = compressFile;
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        // Status waits at UPLOAD_FAILED until the upload finishes.
                        put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                        put("compress_archive_path", finalCompressFile.getAbsolutePath());
                    }
                });
            } catch (Exception e) {
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                    }
                });

                String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】压缩失败", taskId, instanceId, dsDatabase, dsTable);
                throw new DataArchiveException(message, e);
            }

            //3.4数据归档上传文件
            String targetArchivePath;
            try {
                // dataUpload returns the stored archive location, recorded as target_archive_path;
                // this is the field the restore sub-task checks for blank before downloading.
                targetArchivePath = executor.dataUpload(compressFile);
                String finalTargetArchivePath = targetArchivePath;
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        // The status moves to CLEAN_FAILED only after the upload path is saved, so
                        // source rows are never deleted unless the archive location is on record.
                        put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                        put("target_archive_path", finalTargetArchivePath);
                    }
                });
            } catch (Exception e) {
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                    }
                });

                String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】上传失败", taskId, instanceId, dsDatabase, dsTable);
                throw new DataArchiveException(message, e);
            }

            //3.5数据归档开始清数
            try {
                // Deletion comes first; dataArchiveCnt comes from dataExportCount, and the final
                // update records it separately from dataPreArchiveCnt and dataDeleteCnt.
                long dataDeleteCnt = executor.dataDelete();
                long dataArchiveCnt = executor.dataExportCount();
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", ArchiveRecordStatus.SUCCEED.getV());
                        put("data_archive_cnt", dataArchiveCnt);
                        put("data_delete_cnt", dataDeleteCnt);
                    }
                });
            } catch (Exception e) {
                // A failure in dataDelete, in dataExportCount or in the final update lands here as
                // CLEAN_FAILED, with data_archive_cnt and data_delete_cnt left at 0.
                rSet.browse(aRecordId).update(new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                    }
                });

                String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】清数失败", taskId, instanceId, dsDatabase, dsTable);
                throw new DataArchiveException(message, e);
            }

            // Runs only when all five steps have succeeded.
            executor.destroy();
        } else {
            // The message shows the unsupported type through its getL1 value.
            throw new DataArchiveException(String.format("系统暂未支持源端数据源类型:【%s】", sourceType.getL1()));
        }
    }
}
