/*
 * Retries data-archive restore instances that failed, or that have sat in PENDING or RETRYING with
 * a start_time six or more hours old, by replaying each restore record against the successful
 * backup records it depends on. process walks restore instances, then each matching successful
 * archive instance, then its archive records, creating missing restore records and submitting one
 * worker task per unfinished record. It waits on a latch per archive instance before moving on.
 * Worker tasks share the Meta and an AtomicReference failure flag. doRetryRestoreRecord resumes a
 * record from the step recorded in its status and falls through every later step to SUCCEED.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.RestoreRecordStatus;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TargetStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveRestoreException;
import com.lanrilor.iiot.apps.archive.models.Startup;
import com.lanrilor.iiot.apps.archive.tasks.IArchiveRestoreTaskExecutor;
import com.lanrilor.iiot.apps.archive.tasks.TDengineArchiveRestoreTaskExecutor;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

/**
 * 1、重试失败的恢复实例
 * 2、重试超时未完成的恢复实例
 */
public class DataArchiveRestoreRetryTaskProcessor implements BasicProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRetryTaskProcessor.class);

    /**
     * Runs one retry pass and reports success unless the main thread itself throws; per-record
     * failures only mark the owning restore instance FAILED and still end in a successful
     * ProcessResult.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        // Job and instance ids from the task context are stamped onto every restore record created
        // in this pass.
        OmsLogger omsLogger = taskContext.getOmsLogger();
        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        String message = null;
        Meta meta = null;

        try {
            // create meta object
            meta = Startup.meta.createNewMeta();
            // The Meta is bound to the thread context here and released in the finally block, so
            // every exit path (early return, loop end, exception) unbinds, flushes and closes it.
            BaseContextHandler.setMeta(meta);

            message = "1、数据归档恢复异常实例重试任务查询异常数据归档恢复实例信息...";
            LOGGER.info(message);
            omsLogger.info(message);

            // 1、检索异常数据归档恢复实例记录
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            // Selects FAILED instances plus PENDING/RETRYING ones whose start_time string is at or
            // before now minus six hours, oldest first, capped at 10000 rows; e.g. at 12:00 a
            // RETRYING instance started at 05:59 qualifies but one started at 06:01 does not.
            List<Map<String, Object>> rInstanceList = rInstanceRs.search(
                    Filter.OR(
                            Filter.equal("status", InstanceStatus.FAILED.getV()), // 恢复实例失败
                            Filter.AND(
                                    Filter.OR(
                                            Filter.equal("status", InstanceStatus.PENDING.getV()), // 恢复实例创建, 尚未执行结束
                                            Filter.equal("status", InstanceStatus.RETRYING.getV()) // 恢复实例重试, 尚未执行结束
                                    ),
                                    Filter.lessOrEqual("start_time", LocalDateTime.now().minusHours(6).format(ArchiveConstants.DATE_SECOND_DTF)) // 恢复实例执行超时
                            )
                    ),
                    Collections.singletonList("*"), 10000, 0, "start_time ASC");

            // Nothing to retry is reported as a successful run, not a failure.
            if (CollectionUtils.isEmpty(rInstanceList)) {
                message = "数据归档恢复异常实例重试任务没有查找到【失败】或者【重试超时】状态的数据恢复实例";
                LOGGER.info(message);
                omsLogger.info(message);

                return new ProcessResult(true, message);
            }

            message = "2、数据归档恢复异常实例重试任务执行异常数据归档恢复实例重试...";
            LOGGER.info(message);
            omsLogger.info(message);

            // These record sets are created once and reused for every instance; worker threads
            // receive the Meta, not these sets.
            RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_record");
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");

            // Instances are processed one at a time; all records of one archive instance must
            // finish before the next archive instance starts.
            for (Map<String, Object> rInstance : rInstanceList) {
                // 恢复实例开始执行时间
                LocalDateTime execStartTime = LocalDateTime.now();
                // 恢复实例是否重试存在异常检查
                AtomicReference<InstanceStatus> rInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);

                String rInstanceId = MapUtils.getString(rInstance, "id");
                if (InstanceStatus.of(MapUtils.getIntValue(rInstance, "status")).equals(InstanceStatus.SUCCEED)) {
                    // 恢复实例已成功, 跳过
                    continue;
                }

                // 恢复实例开始重试
                rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {{
                    // Resetting start_time to this run's start restarts the six-hour timeout
                    // window, so a later pass will not pick this instance up again while it is
                    // still within that window.
                    put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.RETRYING.getV());
                }});

                String taskId = MapUtils.getString(rInstance, "task_id");
                // The restore instance's create_date bounds which backups are replayed: only
                // archive instances created at or before it are used.
                String strCreateDate = MapUtils.getString(rInstance, "create_date");

                // 2、检索数据归档备份成功实例
                List<Map<String, Object>> aInstanceList = aInstanceRs.search(Filter.AND(
                        Filter.equal("task_id", taskId), // 归档实例所属归档任务
                        Filter.equal("status", InstanceStatus.SUCCEED.getV()), // 归档实例备份成功
                        Filter.lessOrEqual("create_date", strCreateDate) // 归档实例创建时间不晚于恢复实例创建时间
                ), Collections.singletonList("*"), 10000, 0, "start_time ASC");

                // With no matching successful backup the instance is skipped without the final
                // status update, so it stays RETRYING with the new start_time.
                if (CollectionUtils.isEmpty(aInstanceList)) {
                    continue;
                }

                for (Map<String, Object> aInstance : aInstanceList) {
                    String aInstanceId = MapUtils.getString(aInstance, "id");

                    // 3、检索数据归档备份成功实例相关备份记录
                    List<Map<String, Object>> aRecordList = aRecordRs.search(
                            Filter.equal("instance_id", aInstanceId), // 归档记录所属归档实例
                            Collections.singletonList("*"), 100000, 0, "start_time ASC");

                    if (CollectionUtils.isNotEmpty(aRecordList)) {
                        // The latch counts every archive record; records already SUCCEED count
                        // down immediately on this thread, the rest count down in their worker's
                        // finally, so e.g. 3 records with 1 already done gives one countdown here
                        // and two from workers.
                        CountDownLatch countDownLatch = new CountDownLatch(aRecordList.size());

                        for (Map<String, Object> aRecord : aRecordList) {
                            String aRecordId = MapUtils.getString(aRecord, "id");
                            // 数据源数据库名称
                            String dsDatabase = MapUtils.getString(aRecord, "source_database");
                            // 数据源表名称
                            String dsTable = MapUtils.getString(aRecord, "source_table");

                            Map<String, Object> rRecord = null;
                            // 4、查询归档记录相关恢复记录
                            List<Map<String, Object>> rRecordList = rRecordRs.search(
                                    Filter.AND(
                                            Filter.equal("instance_id", rInstanceId), // 恢复记录所属恢复实例
                                            Filter.equal("archive_record_id", aRecordId) // 恢复记录对应归档记录
                                    ),
                                    Collections.singletonList("*"), 1, 0, "");

                            // 5、检查恢复记录数据库状态
                            if (CollectionUtils.isNotEmpty(rRecordList)) {
                                // At most one restore record is read per (restore instance,
                                // archive record) pair because the search limit is 1.
                                rRecord = rRecordList.get(0); // 恢复记录已存在

                                // 恢复记录状态
                                RestoreRecordStatus rRecordStatus = RestoreRecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
                                // Already-restored records are not resubmitted, which keeps a
                                // retry from importing the same backup twice.
                                if (rRecordStatus.equals(RestoreRecordStatus.SUCCEED)) {
                                    countDownLatch.countDown();
                                    continue;
                                }
                            } else {
                                // 恢复记录不存在, 创建
                                rRecordRs.create(new ArrayList<Map<String, Object>>() {{
                                    add(new HashMap<String, Object>() {{
                                        put("pj_task_id", pjTaskId);
                                        put("pj_instance_id", pjInstanceId);
                                        put("task_id", taskId);
                                        put("instance_id", rInstanceId);
                                        put("archive_record_id", aRecordId);
                                        put("start_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                        put("status", RestoreRecordStatus.PENDING.getV());
                                        put("data_pre_restore_cnt", 0);
                                        put("data_restore_cnt", 0);
                                    }});
                                }});

                                // Re-reading after create is what supplies the stored row,
                                // including its id, to the worker; the new row starts in PENDING,
                                // so doRetryRestoreRecord runs every step for it.
                                rRecordList = rRecordRs.search(Filter.AND(Filter.equal("instance_id", rInstanceId), Filter.equal("archive_record_id", aRecordId)), Collections.singletonList("*"), 1, 0, "");
                                rRecord = rRecordList.get(0);
                            }

                            // Copies into effectively final locals so the lambda can capture them;
                            // the Meta is shared by all concurrently running workers.
                            Meta finalMeta = meta;
                            Map<String, Object> finalRRecord = rRecord;
                            // Each record is restored on the shared executor; failures are caught
                            // inside the task and never reach this thread.
                            TaskExecutorService.getExecutorService().execute(() -> {
                                try {
                                    // 6、执行恢复记录重试操作
                                    doRetryRestoreRecord(finalMeta, aRecord, finalRRecord);

                                    String msg = String.format("数据归档任务【%s】数据恢复实例【%s】针对【%s.%s】数据恢复成功",
                                            taskId, rInstanceId, dsDatabase, dsTable);
                                    LOGGER.info(msg);
                                    omsLogger.info(msg);
                                } catch (Exception e) {
                                    // Any single failing record marks the whole restore instance
                                    // FAILED; the flag is created per instance and never reset to
                                    // SUCCEED within it.
                                    rInstanceStatus.set(InstanceStatus.FAILED);

                                    String msg = String.format("数据归档任务【%s】数据恢复实例【%s】针对【%s.%s】数据恢复失败",
                                            taskId, rInstanceId, dsDatabase, dsTable);
                                    LOGGER.info(msg, e);
                                    omsLogger.info(msg, e);
                                } finally {
                                    // 记录处理结束, 计数器减一
                                    countDownLatch.countDown();
                                }
                            });
                        }

                        // Blocks until every record of this archive instance has counted down, so
                        // the instance's final status below reflects all of its records.
                        countDownLatch.await();
                    }
                }

                // Status is decided only after all archive instances of this restore instance have
                // been awaited; otherwise it is marked SUCCEED.
                if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                    // 执行结束, 更新恢复实例状态为[失败]
                    rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.FAILED.getV());
                    }});
                } else {
                    // 执行结束, 更新恢复实例状态为[成功]
                    rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.SUCCEED.getV());
                    }});
                }
            }

            // Reached after every selected instance was handled, even if some ended FAILED.
            return new ProcessResult(true, "数据归档异常实例重试任务执行成功");
        } catch (Exception e) {
            message = String.format("数据归档恢复异常实例重试任务执行异常数据归档恢复实例重试发生异常, 详情: %s", e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);

            // Only an exception on the main thread (query, update, create or interruption while
            // awaiting) makes the whole job report failure.
            return new ProcessResult(false, message);
        } finally {
            if (!Objects.isNull(meta)) {
                // 请求处理结束释放资源
                BaseContextHandler.remove();
                // Flushing before close persists the status updates made during the pass.
                meta.flush();
                meta.close();
            }
        }
    }

    /**
     * 执行恢复记录重试操作
     */
    private void doRetryRestoreRecord(Meta meta, Map<String, Object> aRecord, Map<String, Object> rRecord) {
        // 恢复记录重试时间
        LocalDateTime execStartTime = LocalDateTime.now();
        // 恢复记录ID
        String rRecordId = MapUtils.getString(rRecord, "id");

        // ========================= 1、归档任务相关信息
        // 数据归档备份任务ID
        String taskId = MapUtils.getString(aRecord, "task_id");
        // 数据归档备份任务实例ID
        String aInstanceId = MapUtils.getString(aRecord, "instance_id");
        // 数据源类型
        SourceType sourceType = SourceType.of(MapUtils.getIntValue(aRecord, "source_type"));
        // 数据源配置
        Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
        // 数据源策略类型
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(aRecord, "source_strategy_type"));
        // 数据源策略配置
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(aRecord, "source_strategy_configuration");
        // 数据目标类型
        TargetType targetType = TargetType.of(MapUtils.getIntValue(aRecord, "target_type"));
        // 数据目标配置
        Map<String, Object> targetConfigs = MapUtils.getMap(aRecord, "target_configuration");
        // 数据目标策略类型
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(aRecord, "target_strategy_type"));
        // 数据目标策略配置
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(aRecord, "target_strategy_configuration");

        // ========================= 2、恢复记录相关信息
        // 恢复实例ID
        String rInstanceId = MapUtils.getString(rRecord, "instance_id");

        // 归档恢复ETL检取执行器
        IArchiveRestoreTaskExecutor executor = null;
        // The executor is built from the configuration stored on the archive record, so a retry
        // uses the same source and target settings as the original backup.
        if (sourceType.equals(SourceType.TDENGINE)) {
            executor = new TDengineArchiveRestoreTaskExecutor(
                    taskId, rInstanceId, sourceType, sourceConfigs,
                    sourceStrategyType, sourceStrategyConfigs,
                    targetType, targetConfigs,
                    targetStrategyType, targetStrategyConfigs);
        } else {
            // Any source type other than TDENGINE fails before any step runs and before the
            // record's status is touched; the worker's catch then marks the instance FAILED.
            throw new DataArchiveException(String.format("系统暂时不支持源端数据源类型:【%s】", sourceType.getV()));
        }

        // 数据源数据库名称
        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
        // 数据源表名称
        String dsTable = MapUtils.getString(sourceConfigs, "table");
        // 恢复记录数据库
        RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_record");
        // 下载的数据文件
        File downloadFile = null;
        // 解压后的数据文件目录
        File decompressFile = null;
        // 导数据文件数据总量
        long dataRestoreCnt = 0;

        // ========================= 3、恢复记录归档ETL检取
        // 恢复记录状态, 从失败的步骤开始依次执行后续步骤
        RestoreRecordStatus rRecordStatus = RestoreRecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
        // The switch has no break: it jumps to the step that last failed and falls through every
        // later step. For example, COUNT_FAILED rebuilds the decompressed file from
        // decompress_archive_path, counts, imports, then reaches the SUCCEED update with the
        // imported count.
        switch (rRecordStatus) {
            // A new PENDING record starts at download, the first step.
            case PENDING:
            case DOWNLOAD_FAILED:
                // A failure at any step writes that step's FAILED status with this attempt's start
                // and end time and throws, so the next pass resumes from that step and the later
                // steps are not run.
                try {
                    // 下载数据文件
                    String targetArchivePath = MapUtils.getString(aRecord, "target_archive_path");
                    downloadFile = executor.dataDownload(targetArchivePath);
                } catch (Exception e) {
                    // 恢复状态更新为[下载失败]
                    rRecordRs.browse(rRecordId)
                            .update(new HashMap<String, Object>() {{
                                put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", RestoreRecordStatus.DOWNLOAD_FAILED.getV());
                            }});

                    String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】下载失败",
                            taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                    throw new DataArchiveRestoreException(message, e);
                }
            // Resuming here means no download happened in this call, so the previously downloaded
            // file path stored on the record is used.
            case DECOMPRESSION_FAILED:
                try {
                    // downloadFile is set only when the download ran in this same call; otherwise
                    // it comes from the stored path.
                    if (Objects.isNull(downloadFile)) {
                        downloadFile = new File(MapUtils.getString(rRecord, "download_archive_path"));
                    }

                    // 解压数据文件
                    decompressFile = executor.dataDecompress(downloadFile);
                } catch (Exception e) {
                    // 恢复状态更新为[解压失败]
                    rRecordRs.browse(rRecordId)
                            .update(new HashMap<String, Object>() {{
                                put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                            }});

                    String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】解压失败",
                            taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                    throw new DataArchiveRestoreException(message, e);
                }
            // A count failure is recorded separately from an import failure, so a retry recounts
            // before importing again.
            case COUNT_FAILED:
                try {
                    // When decompression did not run in this call, the stored decompressed
                    // directory path stands in for it; import uses the same fallback.
                    if (Objects.isNull(decompressFile)) {
                        decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                    }

                    // 统计解压后的数据量
                    long dataPreRestoreCnt = executor.dataCount(decompressFile);

                    // 更新待恢复数据总量
                    rRecordRs.browse(rRecordId)
                            .update(new HashMap<String, Object>() {{
                                // Only the pre-restore count is saved here; status stays unchanged
                                // until the final update or a later failure.
                                put("data_pre_restore_cnt", dataPreRestoreCnt);
                            }});
                } catch (Exception e) {
                    // 恢复状态更新为[统数失败]
                    rRecordRs.browse(rRecordId)
                            .update(new HashMap<String, Object>() {{
                                put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                            }});

                    String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】统数失败",
                            taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                    throw new DataArchiveRestoreException(message, e);
                }
            // Import is the last real step; its return value becomes data_restore_cnt.
            case IMPORT_FAILED:
                try {
                    if (Objects.isNull(decompressFile)) {
                        decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                    }

                    // 导入解压后的数据
                    dataRestoreCnt = executor.dataImport(decompressFile);
                } catch (Exception e) {
                    // 恢复状态更新为[导数失败]
                    rRecordRs.browse(rRecordId)
                            .update(new HashMap<String, Object>() {{
                                put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                            }});

                    String message = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】导数失败",
                            taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                    throw new DataArchiveRestoreException(message, e);
                }
            // Any other status runs no step and goes straight to the SUCCEED update with
            // data_restore_cnt of 0.
            default:
                // 其他状态直接更新为[成功]
        }

        // 更新数据导数总量
        long finalDataRestoreCnt = dataRestoreCnt;
        // Reached only when every step from the resumed one onward succeeded; it overwrites
        // start_time, end_time and status in one update.
        rRecordRs.browse(rRecordId)
                .update(new HashMap<String, Object>() {{
                    put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", RestoreRecordStatus.SUCCEED.getV());
                    // The count is 0 unless the import ran in this call, so the restored count
                    // reflects this attempt only.
                    put("data_restore_cnt", finalDataRestoreCnt);
                }});

        // 关闭归档恢复ETL检取执行器
        executor.destroy();
    }
}
