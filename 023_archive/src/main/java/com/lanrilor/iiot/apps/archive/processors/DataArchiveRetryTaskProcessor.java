/*
 * Retries data archive instances that failed or stalled, as a PowerJob worker processor. It
 * selects instances marked FAILED, plus PENDING or RETRYING ones whose start time is at least six
 * hours old, and marks each one RETRYING. For every source table in the instance's task
 * datasources, it finds or creates an archive record and runs that record on the shared executor
 * pool. Each record resumes at the stage that failed and falls through count, export, compress,
 * upload and clean, saving progress after each stage. Table results are gathered through a shared
 * atomic status and a per-datasource latch, then written back as the instance's final status.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ArchiveRecordStatus;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TargetStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.models.Startup;
import com.lanrilor.iiot.apps.archive.tasks.IArchiveTaskExecutor;
import com.lanrilor.iiot.apps.archive.tasks.TDengineArchiveTaskExecutor;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.BusinessDataDatasourceUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.IDatasourceUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;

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
 * Holds no state besides the logger. All run state lives in locals of process and in the database
 * rows it updates.
 */
public class DataArchiveRetryTaskProcessor implements BasicProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRetryTaskProcessor.class);

    /**
     * Returns a successful result when no instance matches or when the loop finishes. Table-level
     * failures do not fail the result; they only mark their instance FAILED. Any exception that
     * escapes the loop returns a failed result carrying the exception message.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        // The PowerJob job and instance ids are stored on every archive record this run creates.
        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        String message = null;
        Meta meta = null;
        try {
            // A new Meta is registered with BaseContextHandler and shared with the worker threads.
            // The finally block removes the registration and flushes and closes the Meta on every
            // exit path, including the early return when nothing matches.
            meta = Startup.meta.createNewMeta();
            BaseContextHandler.setMeta(meta);
            message = "1、数据归档异常实例重试任务查询异常数据归档实例信息...";
            LOGGER.info(message);
            omsLogger.info(message);

            // 1、查询归档状态为【失败】或者【重试超时】的归档实例
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            // Selects FAILED instances, plus PENDING or RETRYING ones whose start_time is at or
            // before now minus six hours. For example, at 14:00:00 an instance RETRYING since
            // 07:59:00 matches, but one since 08:01:00 does not. At most 10000 rows are read per
            // run, starting at offset 0.
            List<Map<String, Object>> aInstanceList = aInstanceRs.search(Filter.OR(
                            Filter.equal("status", InstanceStatus.FAILED.getV()),
                            Filter.AND(Filter.OR(
                                            Filter.equal("status", InstanceStatus.PENDING.getV()),
                                            Filter.equal("status", InstanceStatus.RETRYING.getV())),
                                    Filter.lessOrEqual("start_time", LocalDateTime.now()
                                            .minusHours(6).format(ArchiveConstants.DATE_SECOND_DTF)))),
                    Collections.singletonList("*"), 10000, 0, "");
            // Nothing to retry counts as a successful run.
            if (CollectionUtils.isEmpty(aInstanceList)) {
                message = "数据归档异常实例重试任务没有查找到【失败】或者【重试超时】状态的数据归档实例";
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            }

            message = "2、数据归档异常实例重试任务执行异常数据归档实例重试...";
            LOGGER.info(message);
            omsLogger.info(message);
            // 2、执行归档实例重试
            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            // Instances are handled one at a time. Tables within an instance run in parallel, but
            // the next instance starts only after every latch of the current one has been
            // released.
            for (Map<String, Object> aInstance : aInstanceList) {
                // This time becomes the instance's new start_time, which restarts the six-hour
                // stall window used by the query above.
                LocalDateTime execStartTime = LocalDateTime.now();
                // Starts as SUCCEED and is only ever switched to FAILED by a table worker, so one
                // failed table marks the whole instance FAILED. It is shared with the pool threads
                // and read here after the latch waits.
                AtomicReference<InstanceStatus> aInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
                String aInstanceId = MapUtils.getString(aInstance, "id");

                // 归档实例状态: 执行成功
                InstanceStatus hasStatus = InstanceStatus.of(MapUtils.getIntValue(aInstance, "status"));
                // Instances already succeeded are skipped without any update.
                if (hasStatus.equals(InstanceStatus.SUCCEED)) {
                    continue;
                }

                // 归档实例状态: 重试中
                aInstanceRs.browse(new String[]{aInstanceId}).update(new HashMap<String, Object>() {{
                    put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.RETRYING.getV());
                }});

                // 多线程异步执行归档实例重试
                String taskId = MapUtils.getString(aInstance, "task_id");
                // 通过数据归档任务ID获取数据源相关信息
                IDatasourceUtils datasourceUtils = new BusinessDataDatasourceUtils(meta, taskId);
                // Each datasource entry supplies url, user, password, database and a list of
                // (stable, table) tuples, which are read below.
                List<Map<String, Object>> datasourceList = datasourceUtils.getDatasourceList();
                for (Map<String, Object> datasource : datasourceList) {
                    String dsUrl = MapUtils.getString(datasource, "url");
                    String dsUser = MapUtils.getString(datasource, "user");
                    String dsPassword = MapUtils.getString(datasource, "password");
                    String dsDatabase = MapUtils.getString(datasource, "database");
                    List<Tuple<String, String>> tables = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");
                    // One latch per datasource, sized to its table count. Every table must count
                    // down exactly once, either on the SUCCEED skip or in the worker's finally
                    // block, for the await below to return. An empty table list gives a zero
                    // count, and the await returns at once.
                    CountDownLatch countDownLatch = new CountDownLatch(tables.size());
                    for (Tuple<String, String> table : tables) {
                        String dsStable = table.getItem1();
                        String dsTable = table.getItem2();
                        Map<String, Object> aRecord = null;
                        // A record is keyed by instance id, source database, stable and table, so
                        // a repeated retry reuses the row from earlier attempts rather than adding
                        // another.
                        List<Map<String, Object>> aRecordList = aRecordRs.search(Filter.AND(
                                        Filter.equal("instance_id", aInstanceId),
                                        Filter.equal("source_database", dsDatabase),
                                        Filter.equal("source_stable", dsStable),
                                        Filter.equal("source_table", dsTable)),
                                Collections.singletonList("*"), 1, 0, "");
                        // An existing record keeps its stored status, which decides the stage the
                        // worker resumes from.
                        if (CollectionUtils.isNotEmpty(aRecordList)) {
                            aRecord = aRecordList.get(0);
                            ArchiveRecordStatus aRecordStatus = ArchiveRecordStatus.of(MapUtils.getIntValue(aRecord, "status"));
                            // 已执行归档记录不需要重试
                            if (aRecordStatus.equals(ArchiveRecordStatus.SUCCEED)) {
                                // Succeeded tables still count down; otherwise the latch would
                                // never reach zero.
                                countDownLatch.countDown();
                                continue;
                            }
                        } else {
                            // 每张表对应一条归档记录, 创建归档记录
                            aRecordRs.create(new ArrayList<Map<String, Object>>() {{
                                add(new HashMap<String, Object>() {{
                                    put("pj_task_id", pjTaskId);
                                    put("pj_instance_id", pjInstanceId);
                                    put("task_id", taskId);
                                    put("instance_id", aInstanceId);
                                    put("source_database", dsDatabase);
                                    put("source_stable", dsStable);
                                    put("source_table", dsTable);
                                    put("source_type", MapUtils.getIntValue(aInstance, "source_type"));
                                    put("source_configuration", new HashMap<String, Object>() {{
                                        put("url", dsUrl);
                                        put("user", dsUser);
                                        put("password", dsPassword);
                                        put("database", dsDatabase);
                                        put("stable", dsStable);
                                        put("table", dsTable);
                                    }});
                                    put("source_strategy_type", MapUtils.getIntValue(aInstance, "source_strategy_type"));
                                    put("source_strategy_configuration", MapUtils.getMap(aInstance, "source_strategy_configuration"));
                                    put("target_type", MapUtils.getIntValue(aInstance, "target_type"));
                                    put("target_configuration", MapUtils.getMap(aInstance, "target_configuration"));
                                    put("target_strategy_type", MapUtils.getIntValue(aInstance, "target_strategy_type"));
                                    put("target_strategy_configuration", MapUtils.getMap(aInstance, "target_strategy_configuration"));
                                    put("start_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                    put("status", ArchiveRecordStatus.PENDING.getV());
                                    put("data_pre_archive_cnt", 0);
                                    put("data_archive_cnt", 0);
                                    put("data_delete_cnt", 0);
                                }});
                            }});
                            // The row is read back after creation so the worker receives the
                            // stored record, including the id it needs for its updates.
                            aRecordList = aRecordRs.search(Filter.AND(
                                            Filter.equal("instance_id", aInstanceId),
                                            Filter.equal("source_database", dsDatabase),
                                            Filter.equal("source_stable", dsStable),
                                            Filter.equal("source_table", dsTable)),
                                    Collections.singletonList("*"), 1, 0, "");
                            aRecord = aRecordList.get(0);
                        }
                        // 重试归档记录
                        Meta finalMeta = meta;
                        Map<String, Object> finalARecord = aRecord;
                        // Exceptions from the pipeline are caught inside the task: they set the
                        // instance status to FAILED and are logged, and the latch is released in
                        // finally whether the task succeeds or fails.
                        TaskExecutorService.getExecutorService().execute(() -> {
                            try {
                                doRetryArchiveRecord(finalMeta, finalARecord);
                                String msg = String.format("数据归档任务【%s】数据归档实例【%s】针对表【%s.%s】数据归档成功",
                                        taskId, aInstanceId, dsDatabase, dsTable);
                                LOGGER.info(msg);
                                omsLogger.info(msg);
                            } catch (Exception e) {
                                aInstanceStatus.set(InstanceStatus.FAILED);
                                String msg = String.format("数据归档任务【%s】数据归档实例【%s】针对表【%s.%s】数据归档失败",
                                        taskId, aInstanceId, dsDatabase, dsTable);
                                LOGGER.info(msg, e);
                                omsLogger.info(msg, e);
                            } finally {
                                countDownLatch.countDown();
                            }
                        });
                    }
                    // Blocks until every table of this datasource has finished before the next
                    // datasource is processed. An interrupt here propagates to the outer catch.
                    countDownLatch.await();
                }

                // 更新归档实例状态
                if (aInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                    aInstanceRs.browse(new String[]{aInstanceId}).update(new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.FAILED.getV());
                    }});
                } else {
                    aInstanceRs.browse(new String[]{aInstanceId}).update(new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.SUCCEED.getV());
                    }});
                }
                // This message is logged for every processed instance, whichever final status was
                // written.
                message = String.format("数据归档任务【%s】数据归档实例【%s】重试数据归档成功", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
            }
            return new ProcessResult(true, "数据归档异常实例重试任务执行成功");
        } catch (Exception e) {
            message = String.format("数据归档异常实例重试任务执行异常数据归档实例重试发生异常, 详情: %s", e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);
            return new ProcessResult(false, message);
        } finally {
            // Meta is null only if createNewMeta itself threw, in which case there is nothing to
            // release.
            if (!Objects.isNull(meta)) {
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
        }
    }

    /**
     * Rebuilds an executor from the settings stored on the record and runs the remaining pipeline
     * stages on a pool thread. A failed stage first writes its own failed status, start_time and
     * end_time to the record, then throws DataArchiveException, so the next retry resumes at that
     * same stage.
     */
    private void doRetryArchiveRecord(Meta meta, Map<String, Object> aRecord) {
        // Used as start_time on every terminal update of this record in this attempt.
        LocalDateTime execStartTime = LocalDateTime.now();
        String aRecordId = MapUtils.getString(aRecord, "id");

        // 数据归档任务ID
        String taskId = MapUtils.getString(aRecord, "task_id");
        String aInstanceId = MapUtils.getString(aRecord, "instance_id");

        // 数据源数据源配置
        SourceType sourceType = SourceType.of(MapUtils.getIntValue(aRecord, "source_type"));
        Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
        // 数据源归档策略配置
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(aRecord, "source_strategy_type"));
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(aRecord, "source_strategy_configuration");
        // 目标源数据归档配置
        TargetType targetType = TargetType.of(MapUtils.getIntValue(aRecord, "target_type"));
        Map<String, Object> targetConfigs = MapUtils.getMap(aRecord, "target_configuration");
        // 目标源数据策略配置
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(aRecord, "target_strategy_type"));
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(aRecord, "target_strategy_configuration");

        IArchiveTaskExecutor executor = null;
        // Only TDENGINE sources are handled. Any other type throws below, and the calling task
        // marks the instance FAILED.
        if (sourceType.equals(SourceType.TDENGINE)) {
            // 创建数据归档处理实例
            executor = new TDengineArchiveTaskExecutor(taskId, aInstanceId, sourceType, sourceConfigs,
                    sourceStrategyType, sourceStrategyConfigs,
                    targetType, targetConfigs, targetStrategyType, targetStrategyConfigs);

            // 执行归档任务
            String dsDatabase = MapUtils.getString(aRecord, "source_database");
            String dsTable = MapUtils.getString(aRecord, "source_table");
            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            // These files are set by the export and compress stages when those stages run in this
            // attempt. Otherwise they stay null and are rebuilt from paths saved on the record.
            File exportFile = null;
            File compressFile = null;
            // 归档记录执行状态
            ArchiveRecordStatus aRecordStatus = ArchiveRecordStatus.of(MapUtils.getIntValue(aRecord, "status"));
            // 从失败的阶段开始, 依次向下执行后续各阶段
            switch (aRecordStatus) {
                // 待执行或统数失败, 从统数开始重新执行
                case PENDING:
                // No case has a break, so control falls through every later stage. A record at
                // EXPORT_FAILED runs export, compress, upload and clean; one at CLEAN_FAILED runs
                // only clean. A status with no case here skips all stages and goes straight to
                // being marked successful.
                case COUNT_FAILED:
                    try {
                        // A positive count is saved and the pipeline continues. A count of 0 means
                        // nothing to archive, so the record is marked SUCCEED and the method
                        // returns without exporting.
                        long dataPreArchiveCnt = executor.dataCount();
                        if (dataPreArchiveCnt > 0) {
                            aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                                put("data_pre_archive_cnt", dataPreArchiveCnt);
                            }});
                        } else {
                            // 统数数据量为0, 标记归档记录为成功
                            aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                                put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", ArchiveRecordStatus.SUCCEED.getV());
                            }});
                            LOGGER.info("数据归档任务【{}】实例【{}】针对表【{}.{}】统数数据量:【0】",
                                    taskId, aInstanceId, dsDatabase, dsTable);
                            return;
                        }
                    } catch (Exception e) {
                        // Saving COUNT_FAILED means the next retry starts again at counting. The
                        // throw skips every later stage.
                        aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.COUNT_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】统数失败",
                                taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case EXPORT_FAILED:
                    try {
                        // The export file path is saved so that a later retry entering at
                        // COMPRESS_FAILED can find the file without exporting again.
                        // data_archive_cnt holds the count the executor reports for the export.
                        exportFile = executor.dataExport();
                        long dataArchiveCnt = executor.dataExportCount();
                        File finalExportFile = exportFile;
                        aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                            put("data_archive_cnt", dataArchiveCnt);
                            put("export_archive_path", finalExportFile.getAbsolutePath());
                        }});
                    } catch (Exception e) {
                        aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】导数失败",
                                taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case COMPRESS_FAILED:
                    try {
                        // Null when entry was at COMPRESS_FAILED. The path then comes from
                        // export_archive_path, saved by an earlier attempt's export stage.
                        if (Objects.isNull(exportFile)) {
                            exportFile = new File(MapUtils.getString(aRecord, "export_archive_path"));
                        }
                        compressFile = executor.dataCompress(exportFile);
                        File finalCompressFile = compressFile;
                        aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                            put("compress_archive_path", finalCompressFile.getAbsolutePath());
                        }});
                    } catch (Exception e) {
                        aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】压缩失败",
                                taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case UPLOAD_FAILED:
                    try {
                        // Null when entry was at UPLOAD_FAILED, so the path saved by an earlier
                        // compress stage is used.
                        if (Objects.isNull(compressFile)) {
                            compressFile = new File(MapUtils.getString(aRecord, "compress_archive_path"));
                        }
                        // The location returned by the upload is saved as target_archive_path on
                        // the record.
                        String targetArchivePath = executor.dataUpload(compressFile);
                        aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                            put("target_archive_path", targetArchivePath);
                        }});
                    } catch (Exception e) {
                        aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】上传失败",
                                taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case CLEAN_FAILED:
                    try {
                        // Deletion is the last stage. The count the executor returns is saved as
                        // data_delete_cnt.
                        long dataDeleteCnt = executor.dataDelete();
                        aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                            put("data_delete_cnt", dataDeleteCnt);
                        }});
                    } catch (Exception e) {
                        aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】清数失败",
                                taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
            }

            // 归档完成, 标记归档记录为成功
            aRecordRs.browse(new String[]{aRecordId}).update(new HashMap<String, Object>() {{
                // Reached after the last stage completes, or directly for a status with no case.
                // The record is marked SUCCEED with this attempt's start and end times.
                put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                put("status", ArchiveRecordStatus.SUCCEED.getV());
            }});
            // The executor is destroyed here, after the record has been marked successful.
            executor.destroy();
        } else {
            // The message includes the numeric value of the unsupported source type.
            throw new DataArchiveException(String.format("系统暂时不支持源端数据源类型:【%s】", sourceType.getV()));
        }
    }

}
