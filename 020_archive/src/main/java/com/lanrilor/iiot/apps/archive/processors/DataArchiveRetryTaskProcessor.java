/*
 * Retries failed data-archive runs as a PowerJob processor: it loads archive instances that are
 * FAILED, or still RETRYING with a start_time at least 12 hours old, and re-runs their per-table
 * archive records. For each instance it gets the task's datasources, makes sure one archive record
 * exists per (database, stable, table), and submits every unfinished record to the shared
 * TaskExecutorService pool, waiting on one CountDownLatch per datasource. doRetryArchiveRecord
 * resumes a record from the step named by its status (count, export, compress, upload, clean) and
 * writes each step's output back to the record so a later retry can pick up from there. Worker
 * outcomes come back through an AtomicReference that decides whether the instance ends FAILED or
 * SUCCEED. The job thread's Meta is bound to BaseContextHandler for the run and released in
 * finally, while each worker creates and closes its own Meta.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.lanrilor.iiot.apps.archive.common.ArchiveRecordStatus;
import com.lanrilor.iiot.apps.archive.common.DataArchiveConstants;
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
 * Stateless apart from the logger, so one processor object can serve many job runs; all per-run
 * state lives in locals of process.
 */
public class DataArchiveRetryTaskProcessor implements BasicProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRetryTaskProcessor.class);

    /**
     * Runs instances one after another on the job thread; within one datasource, tables run in
     * parallel on the pool. Any exception that escapes the loop ends the run with a failed
     * ProcessResult, and instances not yet reached are left untouched.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        Meta meta = null;
        try {
            // This Meta serves the job thread only (instance and record reads and writes); it is
            // set into the context here and removed in the outer finally.
            meta = Startup.meta.createNewMeta();
            BaseContextHandler.setMeta(meta);
            LOGGER.info("数据归档异常实例重试任务执行开始...");
            omsLogger.info("数据归档异常实例重试任务执行开始...");
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            // Selects FAILED instances, plus RETRYING ones whose start_time is at or before now
            // minus 12 hours. For example, at 14:00 a RETRYING instance started at 01:30 matches,
            // but one started at 03:00 is taken to be still running and is left alone.
            List<Map<String, Object>> aInstanceList = aInstanceRs.search(Filter.OR(
                    Filter.equal("status", InstanceStatus.FAILED.getV()),
                    Filter.AND(Filter.equal("status", InstanceStatus.RETRYING.getV()),
                            Filter.lessOrEqual("start_time", LocalDateTime.now().minusHours(12).format(DataArchiveConstants.DATE_SECOND_DTF))
                    )
            ), Collections.singletonList("*"),
                    10000, 0, "");
            // With nothing to retry the job still reports success, so the scheduler does not treat
            // an idle run as an error.
            if (CollectionUtils.isEmpty(aInstanceList)) {
                LOGGER.info("数据归档异常实例重试任务没有查找到【失败】状态的归档实例");
                omsLogger.info("数据归档异常实例重试任务没有查找到【失败】状态的归档实例");
                return new ProcessResult(
                        true,
                        "数据归档异常实例重试任务没有查找到【失败】状态的归档实例"
                );
            }
            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            for (Map<String, Object> aInstance : aInstanceList) {
                final LocalDateTime execStartTime = LocalDateTime.now();
                // Created fresh for each instance and shared by all of its worker tasks across
                // every datasource; it starts as SUCCEED and can only be switched to FAILED, so
                // one failing table fails the whole instance.
                final AtomicReference<InstanceStatus> aInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
                String aInstanceId = MapUtils.getString(aInstance, "id");
                // Instances whose stored status is SUCCEED are passed over with no update and no
                // new start_time.
                if (InstanceStatus.of(MapUtils.getIntValue(aInstance, "status")).equals(InstanceStatus.SUCCEED)) {
                    continue;
                }
                // Resetting start_time while marking RETRYING restarts the 12-hour window; if this
                // run dies partway, the instance is only picked up again once that new start_time
                // is 12 hours old.
                aInstanceRs.browse(aInstanceId)
                        .update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("status", InstanceStatus.RETRYING.getV());
                        }});
                String taskId = MapUtils.getString(aInstance, "task_id");
                // Datasources are resolved from the instance's task_id; each entry carries
                // connection settings plus a "tables" list of (stable, table) tuples.
                IDatasourceUtils datasourceUtils = new BusinessDataDatasourceUtils(meta, taskId);
                List<Map<String, Object>> datasourceList = datasourceUtils.getDatasourceList();
                for (Map<String, Object> datasource : datasourceList) {
                    final String dsUrl = MapUtils.getString(datasource, "url");
                    final String dsUser = MapUtils.getString(datasource, "user");
                    final String dsPassword = MapUtils.getString(datasource, "password");
                    final String dsDatabase = MapUtils.getString(datasource, "database");
                    List<Tuple<String, String>> tables = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");
                    // One latch per datasource, sized to its table count; every table counts down
                    // exactly once, either here when skipped or in the worker's finally. With 3
                    // tables of which 1 is already SUCCEED, that table counts down at once and the
                    // other two count down when their workers finish. An empty table list gives a
                    // zero latch and await returns at once.
                    CountDownLatch countDownLatch = new CountDownLatch(tables.size());
                    for (Tuple<String, String> table : tables) {
                        final String dsStable = table.getItem1();
                        final String dsTable = table.getItem2();
                        Map<String, Object> aRecord = null;
                        // Records are keyed by instance plus source database, stable and table, so
                        // a rerun finds the record left by earlier attempts and does not duplicate
                        // it.
                        List<Map<String, Object>> aRecordList = aRecordRs.search(Filter.AND(
                                Filter.equal("instance_id", aInstanceId),
                                Filter.equal("source_database", dsDatabase),
                                Filter.equal("source_stable", dsStable),
                                Filter.equal("source_table", dsTable)
                        ), Collections.singletonList("*"), 1, 0, "");
                        if (CollectionUtils.isNotEmpty(aRecordList)) {
                            aRecord = aRecordList.get(0);
                            ArchiveRecordStatus aRecordStatus = ArchiveRecordStatus.of(MapUtils.getIntValue(aRecord, "status"));
                            // Tables already archived for this instance are not run again, but
                            // still count down so the await below is not left waiting for them.
                            if (aRecordStatus.equals(ArchiveRecordStatus.SUCCEED)) {
                                countDownLatch.countDown();
                                continue;
                            }
                        } else {
                            // A missing record starts as PENDING so the worker runs every step
                            // from counting on. It copies the instance's source, target and
                            // strategy settings and this datasource's connection settings, because
                            // doRetryArchiveRecord reads everything from the record alone.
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
                                    put("start_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                                    put("status", ArchiveRecordStatus.PENDING.getV());
                                    put("data_pre_archive_cnt", 0);
                                    put("data_archive_cnt", 0);
                                    put("data_delete_cnt", 0);
                                }});
                            }});
                            // Searched again after create because the created map carries no id,
                            // and doRetryArchiveRecord needs the stored row's id to update it.
                            aRecordList = aRecordRs.search(Filter.AND(
                                    Filter.equal("instance_id", aInstanceId),
                                    Filter.equal("source_database", dsDatabase),
                                    Filter.equal("source_stable", dsStable),
                                    Filter.equal("source_table", dsTable)
                            ), Collections.singletonList("*"), 1, 0, "");
                            aRecord = aRecordList.get(0);
                        }
                        // Copies into single-assignment locals because meta and aRecord are
                        // assigned more than once, and a lambda may only capture effectively final
                        // variables.
                        Meta finalMeta = meta;
                        Map<String, Object> finalARecord = aRecord;
                        // The shared pool runs the record asynchronously; the job thread moves on
                        // to submit the next table and only blocks at the latch await.
                        TaskExecutorService.getExecutorService().execute(() -> {
                            Meta workerMeta = null;
                            try {
                                workerMeta = Startup.meta.createNewMeta();
                                // Any step failure inside doRetryArchiveRecord surfaces here as an
                                // exception after the record's failed status has been stored.
                                doRetryArchiveRecord(workerMeta, finalARecord);
                                LOGGER.info("数据归档任务【{}】实例【{}】针对表【{}.{}】数据归档成功", taskId, aInstanceId, dsDatabase, dsTable);
                                omsLogger.info("数据归档任务【{}】实例【{}】针对表【{}.{}】数据归档成功", taskId, aInstanceId, dsDatabase, dsTable);
                            } catch (Exception e) {
                                // Only the instance-wide flag is set here; the per-record failure
                                // status was already written by doRetryArchiveRecord before it
                                // threw.
                                aInstanceStatus.set(InstanceStatus.FAILED);
                                LOGGER.info("数据归档任务【{}】实例【{}】针对表【{}.{}】数据归档失败, 详情:\n", taskId, aInstanceId, dsDatabase, dsTable, e);
                                omsLogger.info("数据归档任务【{}】实例【{}】针对表【{}.{}】数据归档失败, 详情:\n", taskId, aInstanceId, dsDatabase, dsTable, e);
                            } finally {
                                // workerMeta stays null when createNewMeta itself threw, so there
                                // is nothing to flush or close.
                                if (!Objects.isNull(workerMeta)) {
                                    try {
                                        workerMeta.flush();
                                        workerMeta.close();
                                    } catch (Exception e) {
                                        LOGGER.info("数据归档任务【{}】实例【{}】针对表【{}.{}】释放元数据失败, 详情:\n", taskId, aInstanceId, dsDatabase, dsTable, e);
                                    }
                                }
                                // Counting down in finally means success, failure and cleanup
                                // errors all release the latch, so the await below always returns
                                // once every submitted task has finished.
                                countDownLatch.countDown();
                            }
                        });
                    }
                    // Blocks the job thread until every table of this datasource is done, so
                    // datasources of one instance run one after another, never overlapping.
                    countDownLatch.await();
                }
                // Read only after every datasource's latch has returned, so all workers of this
                // instance have finished writing the flag.
                if (aInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                    aInstanceRs.browse(aInstanceId)
                            .update(new HashMap<String, Object>() {{
                                put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                                put("status", InstanceStatus.FAILED.getV());
                            }});
                } else {
                    aInstanceRs.browse(aInstanceId)
                            .update(new HashMap<String, Object>() {{
                                put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                                put("status", InstanceStatus.SUCCEED.getV());
                            }});
                }
                LOGGER.info("数据归档任务【{}】实例【{}】重试数据归档成功...", taskId, aInstanceId);
                omsLogger.info("数据归档任务【{}】实例【{}】重试数据归档成功...", taskId, aInstanceId);
            }
            LOGGER.info("数据归档异常实例重试任务执行结束...");
            omsLogger.info("数据归档异常实例重试任务执行结束...");
            return new ProcessResult(true, "数据归档异常实例重试任务执行成功");
        } catch (Exception e) {
            // Reached on any exception on the job thread, including an interrupted await;
            // instances already updated keep their new status, and the one being processed stays
            // RETRYING with the start_time set in this run.
            LOGGER.info("数据归档异常实例重试任务发生异常, 详情:\n", e);
            omsLogger.info("数据归档异常实例重试任务发生异常, 详情:\n", e);
            return new ProcessResult(false, String.format("数据归档异常实例重试任务发生异常, 详情: %s", e.getMessage()));
        } finally {
            // The context entry is removed before the Meta is flushed and closed; the check skips
            // cleanup when createNewMeta failed and meta is still null.
            if (!Objects.isNull(meta)) {
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
        }
    }

    /**
     * Runs on a pool thread with its own Meta and archives one record. Every value comes from the
     * record map, and the record's status selects the first step to run. A failing step stores its
     * own failure status with this call's start and end time and then throws DataArchiveException,
     * so the next retry resumes at that step.
     */
    private void doRetryArchiveRecord(Meta meta, Map<String, Object> aRecord) {
        final LocalDateTime execStartTime = LocalDateTime.now();
        final String aRecordId = MapUtils.getString(aRecord, "id");
        final String taskId = MapUtils.getString(aRecord, "task_id");
        final String aInstanceId = MapUtils.getString(aRecord, "instance_id");
        SourceType sourceType = SourceType.of(MapUtils.getIntValue(aRecord, "source_type"));
        Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(aRecord, "source_strategy_type"));
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(aRecord, "source_strategy_configuration");
        TargetType targetType = TargetType.of(MapUtils.getIntValue(aRecord, "target_type"));
        Map<String, Object> targetConfigs = MapUtils.getMap(aRecord, "target_configuration");
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(aRecord, "target_strategy_type"));
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(aRecord, "target_strategy_configuration");
        IArchiveTaskExecutor executor = null;
        // Only TDengine sources are handled; any other source type goes to the else branch and
        // throws without touching the record.
        if (sourceType.equals(SourceType.TDENGINE)) {
            executor = new TDengineArchiveTaskExecutor(taskId, aInstanceId, sourceType, sourceConfigs, sourceStrategyType, sourceStrategyConfigs, targetType, targetConfigs, targetStrategyType, targetStrategyConfigs);
            final String dsDatabase = MapUtils.getString(aRecord, "source_database");
            final String dsTable = MapUtils.getString(aRecord, "source_table");
            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            File exportFile = null;
            File compressFile = null;
            // Intermediate steps never advance the status; it changes only on a failure, on a zero
            // count, or at the end. A record that failed at export therefore restarts at export
            // next time and keeps the data_pre_archive_cnt stored before. A status with no case
            // here, such as SUCCEED, runs no step and goes straight to the final SUCCEED update.
            ArchiveRecordStatus aRecordStatus = ArchiveRecordStatus.of(MapUtils.getIntValue(aRecord, "status"));
            // Resume from the step that failed last time and fall through to all following steps
            switch (aRecordStatus) {
                case PENDING:
                case COUNT_FAILED:
                    try {
                        // Counts the rows to archive; a positive count is stored as
                        // data_pre_archive_cnt and execution falls through to export.
                        long dataPreArchiveCnt = executor.dataCount();
                        if (dataPreArchiveCnt > 0) {
                            aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                                put("data_pre_archive_cnt", dataPreArchiveCnt);
                            }});
                        } else {
                            // A count of 0 marks the record SUCCEED at once and returns, so
                            // export, compress, upload and clean are skipped for an empty table.
                            aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                                put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                                put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                                put("status", ArchiveRecordStatus.SUCCEED.getV());
                            }});
                            LOGGER.info("数据归档任务【{}】实例【{}】针对表【{}.{}】统数数据量:【0】", taskId, aInstanceId, dsDatabase, dsTable);
                            return;
                        }
                    } catch (Exception e) {
                        // Storing COUNT_FAILED together with this call's times is what lets the
                        // next retry pick up at the count step; the rethrow makes the worker mark
                        // the whole instance FAILED.
                        aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.COUNT_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】统数失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case EXPORT_FAILED:
                    try {
                        // The returned file is kept in exportFile so that, when this call runs
                        // through, compress uses it directly instead of reading the stored path.
                        exportFile = executor.dataExport();
                        long dataArchiveCnt = executor.dataExportCount();
                        File finalExportFile = exportFile;
                        aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                            put("data_archive_cnt", dataArchiveCnt);
                            // The absolute path is persisted so a later retry that starts at
                            // COMPRESS_FAILED can rebuild the File without exporting again.
                            put("export_archive_path", finalExportFile.getAbsolutePath());
                        }});
                    } catch (Exception e) {
                        // Export failure stores EXPORT_FAILED; the next retry runs export and
                        // every step after it, but skips counting.
                        aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.EXPORT_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】导数失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case COMPRESS_FAILED:
                    try {
                        // exportFile is null only when this call started at COMPRESS_FAILED; the
                        // file is then rebuilt from the path stored by an earlier export.
                        if (Objects.isNull(exportFile)) {
                            exportFile = new File(MapUtils.getString(aRecord, "export_archive_path"));
                        }
                        compressFile = executor.dataCompress(exportFile);
                        File finalCompressFile = compressFile;
                        aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                            // Stored so that a retry starting at UPLOAD_FAILED can rebuild the
                            // compressed file.
                            put("compress_archive_path", finalCompressFile.getAbsolutePath());
                        }});
                    } catch (Exception e) {
                        // Compress failure stores COMPRESS_FAILED; the export file path kept on
                        // the record lets the next retry compress without exporting again.
                        aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.COMPRESS_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】压缩失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case UPLOAD_FAILED:
                    try {
                        // The compress file is null when this call started at UPLOAD_FAILED. In
                        // that case it is rebuilt from "compress_archive_path", which the
                        // compress step stores.
                        if (Objects.isNull(compressFile)) {
                            compressFile = new File(MapUtils.getString(aRecord, "compress_archive_path"));
                        }
                        // dataUpload returns the archive's location on the target, which is kept
                        // on the record as target_archive_path.
                        String targetArchivePath = executor.dataUpload(compressFile);
                        aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                            put("target_archive_path", targetArchivePath);
                        }});
                    } catch (Exception e) {
                        // Upload failure stores UPLOAD_FAILED, so the next retry uploads the
                        // stored compressed file and then cleans.
                        aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.UPLOAD_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】上传失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
                case CLEAN_FAILED:
                    try {
                        // Cleaning runs last, only after count, export, compress and upload have
                        // succeeded in this call or an earlier one; the number of deleted rows is
                        // stored as data_delete_cnt.
                        long dataDeleteCnt = executor.dataDelete();
                        aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                            put("data_delete_cnt", dataDeleteCnt);
                        }});
                    } catch (Exception e) {
                        // Clean failure stores CLEAN_FAILED; because the status only moves
                        // forward, the next retry repeats only the delete.
                        aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("status", ArchiveRecordStatus.CLEAN_FAILED.getV());
                        }});
                        String message = String.format("数据归档任务【%s】实例【%s】针对表【%s.%s】清数失败", taskId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveException(message, e);
                    }
            }
            // Reached when every step from the starting status on has succeeded, or when no case
            // matched; the record's start_time becomes this call's start.
            aRecordRs.browse(aRecordId).update(new HashMap<String, Object>() {{
                put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                put("status", ArchiveRecordStatus.SUCCEED.getV());
            }});
            // Releases the executor after the record has been marked SUCCEED.
            executor.destroy();
        } else {
            // Throws with the numeric source type so the worker logs the failure and marks the
            // instance FAILED.
            throw new DataArchiveException(String.format("系统暂时不支持源端数据源类型:【%s】", sourceType.getV()));
        }
    }
}
