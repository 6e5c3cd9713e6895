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
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据归档系统-任务实例子任务
 */
public class DataArchiveSubTask implements Runnable {
    /**
     * Each instance is one Runnable per source table. The two counters are shared by all sub-tasks
     * of the same archive instance, so the instance totals add up across tables.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveSubTask.class);

    private final Map<String, Object> subTask;
    private final String stablePKField;
    private final AtomicLong atomicDataPreArchiveCnt;
    private final AtomicLong atomicDataArchiveCnt;

    /**
     * subTask is the sub-task row as a map. The pj_*, task/instance ids, the *_type codes and the
     * four *_configuration maps are read from it by key in run().
     */
    public DataArchiveSubTask(Map<String, Object> subTask, String stablePKField, AtomicLong atomicDataPreArchiveCnt,
                              AtomicLong atomicDataArchiveCnt) {
        this.subTask = subTask;
        this.stablePKField = stablePKField;
        this.atomicDataPreArchiveCnt = atomicDataPreArchiveCnt;
        this.atomicDataArchiveCnt = atomicDataArchiveCnt;
    }

    @Override
    public void run() {
        String pjTaskId = MapUtils.getString(subTask, "pj_task_id");
        String pjInstanceId = MapUtils.getString(subTask, "pj_instance_id");

        String taskId = MapUtils.getString(subTask, "task_id");
        String instanceId = MapUtils.getString(subTask, "instance_id");

        SourceType sourceType = SourceType.of(MapUtils.getIntValue(subTask, "source_type"));
        // source_configuration
        Map<String, Object> sourceConfigs = MapUtils.getMap(subTask, "source_configuration");
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(subTask, "source_strategy_type"));
        // source_strategy_configuration
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(subTask, "source_strategy_configuration");

        TargetType targetType = TargetType.of(MapUtils.getIntValue(subTask, "target_type"));
        // target_configuration
        Map<String, Object> targetConfigs = MapUtils.getMap(subTask, "target_configuration");
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(subTask, "target_strategy_type"));
        // target_strategy_configuration
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(subTask, "target_strategy_configuration");

        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        String dsTable = MapUtils.getString(sourceConfigs, "table");

        // 插入一条归档记录
        final String recordId = IdGenerator.nextId();

        // 插入归档记录
        AsyncArchiveUtils.doCreateArchiveRecord(new ArrayList<Map<String, Object>>() {
            {
                add(new HashMap<String, Object>() {
                    {
                        put("id", recordId);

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

                        // 开始归档时间
                        put("start_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        // 记录状态
                        put("status", ArchiveRecordStatus.PENDING.getV());

                        // The counters start at 0 and are filled in by later updates as each stage
                        // completes.
                        put("data_pre_archive_cnt", 0);
                        put("data_archive_cnt", 0);
                        put("data_delete_cnt", 0);
                    }
                });
            }
        });

        // 更新归档记录状态为：运行中
        AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
            {
                // Moves the record from PENDING to RUNNING before any source access, so the record
                // exists even if executor creation fails.
                put("status", ArchiveRecordStatus.RUNNING.getV());
            }
        });

        // 批量区间大小
        int batchFetchSize = Integer.parseInt("100000");
        // Uses the system config value when present. A missing value gives the default 100000, and
        // an unparsable one falls back to 100000 after logging.
        try {
            // 从配置中读取，如果没有配置或者异常，则使用默认值
            String strBatchFetchSize = SysConfigUtils.getByKeyOrDefaultAsync("data_archive_task.batch_fetch_size", "100000");
            batchFetchSize = Integer.parseInt(strBatchFetchSize);
        } catch (Exception e) {
            LOGGER.error("数据归档系统配置参数【{}】异常，使用默认值【{}】", "data_archive_task.batch_fetch_size",
                    "100000");
            batchFetchSize = Integer.parseInt("100000");
        }

        IArchiveTaskExecutor executor = null;
        // Only the TDENGINE source has an executor. Any other source type throws here, after the
        // record has already been created and set to RUNNING.
        switch (sourceType) {
            case TDENGINE:
                executor = new TDengineArchiveTaskExecutor(taskId, instanceId, recordId, sourceType, sourceConfigs,
                        sourceStrategyType, sourceStrategyConfigs,
                        targetType, targetConfigs,
                        targetStrategyType, targetStrategyConfigs, stablePKField);
                break;
            default:
                throw new DataArchiveException(String.format("系统暂未支持源端数据源类型:【%s】", sourceType.getL1()));
        }

        try {
            // 1、计划归档数据量统计
            long dataPreArchiveCnt = 0;
            // The first attempt is outside the loop, so a stage runs at most 4 times (1 + 3
            // retries). Only the exception from the last retry reaches the outer catch; earlier
            // ones are logged by attempt number only.
            try {
                dataPreArchiveCnt = executor.dataCount();
            } catch (Exception e) {
                // 重试3次
                int retryCount = ArchiveConstants.RETRY_COUNT;
                for (int i = 0; i < retryCount; i++) {
                    try {
                        dataPreArchiveCnt = executor.dataCount();
                        break;
                    } catch (Exception ex) {
                        LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数异常，第【{}】次重试", taskId, instanceId, dsDatabase, dsTable, i + 1);
                        // On the last retry the exception is rethrown so the outer catch can mark
                        // the stage as failed. Without the rethrow, a stage that never succeeded
                        // would fall through with its default value.
                        if (i == retryCount - 1) {
                            throw ex;
                        }
                    }
                }
            }
            // A zero or negative count ends the sub-task as SUCCEED with no export, compress,
            // upload or delete. The shared pre-archive counter is not touched in this case.
            if (dataPreArchiveCnt <= 0) {
                // 更新归档记录
                final String PROPERTY_END_TIME = "end_time";
                AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                    {
                        put(PROPERTY_END_TIME, LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", ArchiveRecordStatus.SUCCEED.getV());
                    }
                });
                LOGGER.info("数据归档任务【{}】归档实例【{}】针对表【{}.{}】统数数据量:【0】", taskId, instanceId, dsDatabase, dsTable);
                return;
            }

            final long FINAL_DATA_PRE_ARCHIVE_CNT = dataPreArchiveCnt;
            // 更新归档记录
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    // The status is set ahead to the failure state of the next stage. If the
                    // process stops during export, the record already reads as export-failed
                    // without any further write.
                    put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                    put("data_pre_archive_cnt", FINAL_DATA_PRE_ARCHIVE_CNT);
                }
            });

            // Adds to the shared counter, then writes the running total, not this table's count.
            // For example, with tables of 500 and 300 rows, the instance shows 500 and then 800,
            // in whichever order the sub-tasks finish.
            atomicDataPreArchiveCnt.addAndGet(FINAL_DATA_PRE_ARCHIVE_CNT);

            // 更新归档实例
            AsyncArchiveUtils.doUpdateArchiveInstance(instanceId, new HashMap<String, Object>() {
                {
                    put("data_pre_archive_cnt", atomicDataPreArchiveCnt.get());
                }
            });

        } catch (Exception e) {
            // 更新归档记录
            final String PROPERTY_END_TIME = "end_time";
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    put(PROPERTY_END_TIME, LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", ArchiveRecordStatus.COUNT_FAILED.getV());
                }
            });
            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】统数失败", taskId, instanceId, dsDatabase, dsTable);
            throw new DataArchiveException(message, e);
        }

        // 2、计划归档数据量导出
        File exportFile = null;
        long dataArchiveCnt = 0;
        try {
            // Export and export count are retried together. A failed count therefore re-runs the
            // whole export, and exportFile is replaced by the file from the successful attempt.
            try {
                exportFile = executor.dataExport(batchFetchSize);
                dataArchiveCnt = executor.dataExportCount();
            } catch (Exception e) {
                // 默认重试3次
                int retryCount = ArchiveConstants.RETRY_COUNT;
                for (int i = 0; i < retryCount; i++) {
                    try {
                        exportFile = executor.dataExport(batchFetchSize);
                        dataArchiveCnt = executor.dataExportCount();
                        break;
                    } catch (Exception ex) {
                        LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】导数异常，第【{}】次重试", taskId, instanceId, dsDatabase, dsTable, i + 1);
                        if (i == retryCount - 1) {
                            throw ex;
                        }
                    }
                }
            }
            final long FINAL_DATA_ARCHIVE_CNT = dataArchiveCnt;
            final File FINAL_EXPORT_FILE = exportFile;
            // 更新归档记录
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    // Same pre-set pattern: once export has succeeded, the record reads as
                    // compress-failed until compression finishes and overwrites it.
                    put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                    put("data_archive_cnt", FINAL_DATA_ARCHIVE_CNT);
                    put("export_archive_path", FINAL_EXPORT_FILE.getAbsolutePath());
                }
            });

        } catch (Exception e) {
            // 更新归档记录
            final String PROPERTY_END_TIME = "end_time";
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    put(PROPERTY_END_TIME, LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                }
            });
            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】导数失败", taskId, instanceId, dsDatabase, dsTable);
            throw new DataArchiveException(message, e);
        }

        // 3、计划归档数据文件压缩
        File compressFile = null;
        try {
            try {
                compressFile = executor.dataCompress(exportFile);
            } catch (Exception e) {
                // 默认重试3次
                int retryCount = ArchiveConstants.RETRY_COUNT;
                for (int i = 0; i < retryCount; i++) {
                    try {
                        compressFile = executor.dataCompress(exportFile);
                        break;
                    } catch (Exception ex) {
                        LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】压缩异常，第【{}】次重试", taskId, instanceId, dsDatabase, dsTable, i + 1);
                        if (i == retryCount - 1) {
                            throw ex;
                        }
                    }
                }
            }
            final File FINAL_COMPRESS_FILE = compressFile;
            // 更新归档记录
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    // Pre-set for the upload stage. The compressed file path is stored now so it
                    // stays visible if upload never completes.
                    put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                    put("compress_archive_path", FINAL_COMPRESS_FILE.getAbsolutePath());
                }
            });

        } catch (Exception e) {
            // 更新归档记录
            final String PROPERTY_END_TIME = "end_time";
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    put(PROPERTY_END_TIME, LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                }
            });
            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】压缩失败", taskId, instanceId, dsDatabase, dsTable);
            throw new DataArchiveException(message, e);
        }

        // 4、计划归档数据文件上传
        String targetArchivePath = null;
        try {
            try {
                targetArchivePath = executor.dataUpload(compressFile);
            } catch (Exception e) {
                // 默认重试3次
                int retryCount = ArchiveConstants.RETRY_COUNT;
                for (int i = 0; i < retryCount; i++) {
                    try {
                        targetArchivePath = executor.dataUpload(compressFile);
                        break;
                    } catch (Exception ex) {
                        LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】上传异常，第【{}】次重试", taskId, instanceId, dsDatabase, dsTable, i + 1);
                        if (i == retryCount - 1) {
                            throw ex;
                        }
                    }
                }
            }
            final String FINAL_TARGET_ARCHIVE_PATH = targetArchivePath;
            // 更新归档记录
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    // Pre-set for the delete stage. Only the final write below moves the record to
                    // SUCCEED.
                    put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                    put("target_archive_path", FINAL_TARGET_ARCHIVE_PATH);
                }
            });

        } catch (Exception e) {
            // 更新归档记录
            final String PROPERTY_END_TIME = "end_time";
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    put(PROPERTY_END_TIME, LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                }
            });
            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】上传失败", taskId, instanceId, dsDatabase, dsTable);
            throw new DataArchiveException(message, e);
        }

        // 5、计划归档数据清数
        try {
            long dataDeleteCnt = 0;
            try {
                // += is used so the sum covers the attempt that finally succeeds. A failed attempt
                // throws before adding anything.
                dataDeleteCnt += executor.dataDelete();
            } catch (Exception e) {
                // 重试3次
                int retryCount = ArchiveConstants.RETRY_COUNT;
                for (int i = 0; i < retryCount; i++) {
                    try {
                        dataDeleteCnt += executor.dataDelete();
                        break;
                    } catch (Exception ex) {
                        LOGGER.error("数据归档任务【{}】归档实例【{}】针对表【{}.{}】清数异常，第【{}】次重试", taskId, instanceId, dsDatabase, dsTable, i + 1);
                        if (i == retryCount - 1) {
                            throw ex;
                        }
                    }
                }
            }
            final long FINAL_DATA_DELETE_CNT = dataDeleteCnt;
            // 更新归档记录
            final String PROPERTY_END_TIME = "end_time";
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    put(PROPERTY_END_TIME, LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", ArchiveRecordStatus.SUCCEED.getV());
                    put("data_delete_cnt", FINAL_DATA_DELETE_CNT);
                }
            });

            // Adds the exported row count, not the deleted count, to the instance archive total.
            // This happens only after the delete stage succeeds.
            atomicDataArchiveCnt.addAndGet(dataArchiveCnt);

            // 更新归档实例
            AsyncArchiveUtils.doUpdateArchiveInstance(instanceId, new HashMap<String, Object>() {
                {
                    put("data_archive_cnt", atomicDataArchiveCnt.get());
                }
            });

        } catch (Exception e) {
            // 更新归档记录
            final String PROPERTY_END_TIME = "end_time";
            AsyncArchiveUtils.doUpdateArchiveRecord(recordId, new HashMap<String, Object>() {
                {
                    put(PROPERTY_END_TIME, LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                }
            });
            String message = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】清数失败", taskId, instanceId, dsDatabase, dsTable);
            throw new DataArchiveException(message, e);
        }

        // 释放资源
        executor.destroy();
    }
}
