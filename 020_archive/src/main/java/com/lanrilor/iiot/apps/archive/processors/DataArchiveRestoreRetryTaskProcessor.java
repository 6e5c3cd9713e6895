/*
 * Retries failed data restores as a PowerJob processor. It selects restore instances that are
 * FAILED, or that have been RETRYING since at least 12 hours ago, and marks each one RETRYING
 * again. For every successful archive instance of the same task created no later than that restore
 * instance, it walks the archive records and finds or creates a matching restore record. It then
 * hands each unrestored record to a shared thread pool, where doRetryRestoreRecord resumes
 * download, decompress, count and import from the step named by the stored status. A latch per
 * archive instance makes the loop wait for all of that instance's records, and an AtomicReference
 * shared with the workers turns the instance FAILED if any record throws. One Meta is opened per
 * run, passed to the workers, and flushed and closed at the end.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.lanrilor.iiot.apps.archive.common.DataArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.RestoreRecordStatus;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TargetStrategyType;
import com.lanrilor.iiot.apps.archive.common.TargetType;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveRestoreException;
import com.lanrilor.iiot.apps.archive.models.Startup;
import com.lanrilor.iiot.apps.archive.tasks.IRestoreTaskExecutor;
import com.lanrilor.iiot.apps.archive.tasks.TDengineRestoreTaskExecutor;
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

public class DataArchiveRestoreRetryTaskProcessor implements BasicProcessor {
    private final static Logger LOGGER = LoggerFactory.getLogger(DataArchiveRetryTaskProcessor.class);

    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        Meta meta = null;

        try {
            // A fresh Meta is made for this run and registered with the context handler. The
            // worker lambdas do not reach it through the handler; they get it as an explicit
            // argument.
            meta = Startup.meta.createNewMeta();
            BaseContextHandler.setMeta(meta);

            LOGGER.info("数据恢复异常实例重试任务执行开始...");
            omsLogger.info("数据恢复异常实例重试任务执行开始...");

            /*1. 扫描状态为【失败】的恢复实例 & 状态为【重试中】但实例开始时间在12小时前的恢复实例*/
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            // Picks FAILED instances plus RETRYING instances whose start_time is at or before now
            // minus 12 hours. For example, a run at 14:00 retries an instance that went RETRYING
            // at 01:30 but leaves one started at 03:00 alone. At most 10000 rows are read, oldest
            // start_time first.
            List<Map<String, Object>> rInstanceList = rInstanceRs.search(
                    Filter.OR(
                            Filter.equal("status", InstanceStatus.FAILED.getV()),
                            Filter.AND(
                                    Filter.equal("status", InstanceStatus.RETRYING.getV()),
                                    Filter.lessOrEqual("start_time", LocalDateTime.now().minusHours(12L).format(DataArchiveConstants.DATE_SECOND_DTF))
                            )
                    ),
                    Collections.singletonList("*"), 10000, 0, "start_time ASC"
            );

            // Finding nothing to retry is reported as a successful run, not a failure.
            if (CollectionUtils.isEmpty(rInstanceList)) {
                LOGGER.info("数据恢复异常实例重试任务没有扫查找到【失败】状态的恢复实例");
                omsLogger.info("数据恢复异常实例重试任务没有查找到【失败】状态的恢复实例");

                return new ProcessResult(true, "数据恢复异常实例重试任务没有查找到【失败】状态的恢复实例");
            }

            /*2. 恢复结果表*/
            RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_record");
            /*3. 归档实例表*/
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            /*4. 归档结果表*/
            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");

            //遍历处理restore_instance
            for (Map<String, Object> rInstance : rInstanceList) {
                //当前实例开始执行时间
                LocalDateTime execStartTime = LocalDateTime.now();
                //当前实例的状态
                AtomicReference<InstanceStatus> rInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
                //当前实例ID
                String rInstanceId = MapUtils.getString(rInstance, "id");

                // Skips any row whose stored status is SUCCEED, so it is neither touched nor
                // re-timed.
                if (InstanceStatus.of(MapUtils.getIntValue(rInstance, "status")).equals(InstanceStatus.SUCCEED)) {
                    continue;
                }

                //更新当前恢复实例状态
                rInstanceRs.browse(new String[]{rInstanceId}).update(new HashMap<String, Object>() {{
                    // The instance is stamped RETRYING with a new start_time before any work
                    // begins. If the process dies partway through, the instance meets the
                    // RETRYING-and-older-than-12-hours condition on a later run and is scanned
                    // again.
                    put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.RETRYING.getV());
                }});

                //以上实例的所属归档任务ID
                String taskId = MapUtils.getString(rInstance, "task_id");
                //以上恢复实例的创建时间
                String strCreateDate = MapUtils.getString(rInstance, "create_date");

                //查询创建时间不晚于恢复实例创建时间，且任务下成功状态的归档实例，按开始时间排序
                List<Map<String, Object>> aInstanceList = aInstanceRs.search(
                        Filter.AND(
                                Filter.equal("task_id", taskId),
                                Filter.equal("status", InstanceStatus.SUCCEED.getV()),
                                Filter.lessOrEqual("create_date", strCreateDate)
                        ),
                        Collections.singletonList("*"), 10000, 0, "start_time ASC"
                );

                //没有归档实例，直接跳过
                if (CollectionUtils.isEmpty(aInstanceList)) {
                    // Skipping here sets the status to SUCCEED, so an instance with nothing to
                    // restore is closed as successful.
                    rInstanceRs.browse(new String[]{rInstanceId}).update(new HashMap<String, Object>() {{
                        // Only archive instances that are SUCCEED, belong to this task and were
                        // created no later than the restore instance's create_date are restorable.
                        // When there are none, the instance is closed as SUCCEED with an end_time
                        // and the loop moves to the next instance.
                        put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.SUCCEED.getV());
                    }});
                    continue;
                }

                //遍历归档实例
                for (Map<String, Object> aInstance : aInstanceList) {
                    // Archive records are read per archive instance, up to 100000 of them, in
                    // start_time order.
                    String aInstanceId = MapUtils.getString(aInstance, "id");
                    //查询当前归档实例下的所有归档结果
                    List<Map<String, Object>> aRecordList = aRecordRs.search(Filter.equal("instance_id", aInstanceId)
                            , Collections.singletonList("*"), 100000, 0, "start_time ASC");

                    //没有归档结果，直接跳过
                    if (CollectionUtils.isEmpty(aRecordList)) {
                        // An archive instance with no records adds nothing and does not affect the
                        // restore instance's status.
                        continue;
                    }

                    //创建CountDownLatch锁，等待线程结果全部处理完毕
                    CountDownLatch countDownLatch = new CountDownLatch(aRecordList.size());
                    //遍历归档结果
                    for (Map<String, Object> aRecord : aRecordList) {
                        // The latch was sized to the full record count, so every record must count
                        // down exactly once. Skipped records count down directly, and submitted
                        // tasks count down in their finally block.
                        String aRecordId = MapUtils.getString(aRecord, "id");
                        String dsDatabase = MapUtils.getString(aRecord, "source_database");
                        String dsTable = MapUtils.getString(aRecord, "source_table");
                        Map<String, Object> rRecord = null;

                        //根据归档结果，查询其对应的恢复结果
                        List<Map<String, Object>> rRecordList = rRecordRs.search(Filter.equal("archive_record_id", aRecordId)
                                , Collections.singletonList("*"), 1, 0, "");

                        //存在恢复结果
                        if (CollectionUtils.isNotEmpty(rRecordList)) {
                            //获取其恢复结果
                            rRecord = rRecordList.get(0);
                            //获取恢复结果的状态
                            RestoreRecordStatus rRecordStatus = RestoreRecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
                            //如果当前恢复结果已经恢复成功，则不需要继续进行重试恢复
                            if (rRecordStatus.equals(RestoreRecordStatus.SUCCEED)) {
                                // Counts down here because no task is submitted for an already
                                // restored record; without this the await below would never
                                // return.
                                countDownLatch.countDown();
                                continue;
                            }
                        } else {
                            //不存在恢复结果，则新建一个恢复记录
                            rRecordRs.create(new ArrayList<Map<String, Object>>() {{
                                // A record without a restore row gets one in PENDING, so its first
                                // attempt starts at the download step. Both counters start at 0
                                // and pj_task_id/pj_instance_id tie it to this job run.
                                add(new HashMap<String, Object>() {{
                                    put("pj_task_id", pjTaskId);
                                    put("pj_instance_id", pjInstanceId);
                                    put("task_id", taskId);
                                    put("instance_id", rInstanceId);
                                    put("archive_record_id", aRecordId);
                                    put("start_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                                    put("status", RestoreRecordStatus.PENDING.getV());
                                    put("data_pre_restore_cnt", 0);
                                    put("data_restore_cnt", 0);
                                }});
                            }});
                            //重新获取已经创建好的恢复结果
                            rRecordList = rRecordRs.search(Filter.AND(Filter.equal("instance_id", rInstanceId)
                                    , Filter.equal("archive_record_id", aRecordId)), Collections.singletonList("*"), 1, 0, "");
                            // The new row is read back by instance_id and archive_record_id so
                            // that rRecord carries the generated id. The worker needs that id to
                            // update the row.
                            rRecord = rRecordList.get(0);
                        }

                        //提交到线程池异步执行数据恢复
                        Meta finalMeta = meta;
                        // Copies into effectively final locals so the lambda can capture them;
                        // meta and rRecord are reassigned earlier in this scope.
                        Map<String, Object> finalRRecord = rRecord;
                        // Runs on the shared pool from TaskExecutorService. This thread only
                        // resumes at the await below, after every record of the current archive
                        // instance has finished.
                        TaskExecutorService.getExecutorService().execute(() -> {
                            try {
                                // Any exception from the restore steps, including an unsupported
                                // source type, is caught here and turns the whole restore instance
                                // FAILED.
                                doRetryRestoreRecord(finalMeta, aRecord, finalRRecord);

                                LOGGER.info("数据归档任务【{}】实例【{}】针对【{}.{}】执行数据恢复操作成功", taskId, rInstanceId, dsDatabase, dsTable);
                                omsLogger.info("数据归档任务【{}】实例【{}】针对【{}.{}】执行数据恢复操作成功", taskId, rInstanceId, dsDatabase, dsTable);
                            } catch (Exception e) {
                                //只要有一个归档结果处理失败，则算作整个恢复实例恢复失败
                                rInstanceStatus.set(InstanceStatus.FAILED);

                                // The shared status only ever moves from SUCCEED to FAILED and is
                                // never reset within an instance. One failing record among many
                                // therefore fails the instance. For SLF4J, the trailing exception
                                // argument beyond the placeholders is logged with its stack trace.
                                LOGGER.info("数据归档任务【{}】实例【{}】针对【{}.{}】执行数据恢复操作失败, 详情:\n", taskId, rInstanceId, dsDatabase, dsTable, e);
                                omsLogger.info("数据归档任务【{}】实例【{}】针对【{}.{}】执行数据恢复操作失败, 详情:\n", taskId, rInstanceId, dsDatabase, dsTable, e);
                            } finally {
                                // Counting down in finally keeps the await from hanging when the
                                // restore throws.
                                countDownLatch.countDown();
                            }
                        });
                    }

                    //等待所有归档结果全部被处理完
                    countDownLatch.await();
                }

                //若存在数据恢复失败的归档结果，则恢复实例直接标记为失败
                if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                    // Runs only after every archive instance's latch has been awaited. The final
                    // status therefore reflects all submitted records of this restore instance.
                    rInstanceRs.browse(new String[]{rInstanceId}).update(new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.FAILED.getV());
                    }});
                } else {
                    //更新当前恢复实例状态为【成功】
                    rInstanceRs.browse(new String[]{rInstanceId}).update(new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.SUCCEED.getV());
                    }});
                }
            }

            LOGGER.info("数据恢复异常实例重试任务执行结束...");
            omsLogger.info("数据恢复异常实例重试任务执行结束...");

            // The run reports success even if some instances ended FAILED; those outcomes live in
            // the instance and record tables.
            return new ProcessResult(true, "数据恢复异常实例重试任务执行成功");
        } catch (Exception e) {
            LOGGER.info("数据恢复异常实例重试任务发生异常, 详情:\n", e);
            omsLogger.info("数据恢复异常实例重试任务发生异常, 详情:\n", e);

            // Reached only when an exception escapes the loop, such as a query failure or an
            // interrupted await. Instances processed before that keep the statuses already
            // written.
            return new ProcessResult(false, String.format("数据恢复异常实例重试任务发生异常, 详情: %s", e.getMessage()));
        } finally {
            // Cleanup runs whether the run returned or failed, but only if a Meta was actually
            // created. The handler binding is removed first, and then pending changes are flushed
            // before the Meta is closed.
            if (!Objects.isNull(meta)) {
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
        }
    }

    /**
     * Restores one archive record and records the outcome on its restore row. It starts at the
     * step matching the restore row's status and falls through the later steps. On any step's
     * failure it writes that step's failed status and throws; on completion it writes SUCCEED with
     * the imported count.
     */
    private void doRetryRestoreRecord(Meta meta, Map<String, Object> aRecord, Map<String, Object> rRecord) {
        //恢复结果开始执行时间
        LocalDateTime execStartTime = LocalDateTime.now();
        //当前恢复结果的ID
        String rRecordId = MapUtils.getString(rRecord, "id");

        /*1. 原始归档结果的内容 (-- 从中获取到源端数据源配置/归档策略/目标端数据源配置/存储策略等配置) */
        String taskId = MapUtils.getString(aRecord, "task_id");
        // Source, strategy and target settings come from the archive record, so the restore uses
        // the settings stored with that archived data.
        String aInstanceId = MapUtils.getString(aRecord, "instance_id");
        SourceType sourceType = SourceType.of(MapUtils.getIntValue(aRecord, "source_type"));
        Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
        SourceStrategyType sourceStrategyType = SourceStrategyType.of(MapUtils.getIntValue(aRecord, "source_strategy_type"));
        Map<String, Object> sourceStrategyConfigs = MapUtils.getMap(aRecord, "source_strategy_configuration");
        TargetType targetType = TargetType.of(MapUtils.getIntValue(aRecord, "target_type"));
        Map<String, Object> targetConfigs = MapUtils.getMap(aRecord, "target_configuration");
        TargetStrategyType targetStrategyType = TargetStrategyType.of(MapUtils.getIntValue(aRecord, "target_strategy_type"));
        Map<String, Object> targetStrategyConfigs = MapUtils.getMap(aRecord, "target_strategy_configuration");
        /*2. 父级-恢复实例ID*/
        String rInstanceId = MapUtils.getString(rRecord, "instance_id");

        IRestoreTaskExecutor executor = null;
        // Only a TDENGINE source builds an executor and runs the steps; any other source type goes
        // to the throw at the end.
        if (sourceType.equals(SourceType.TDENGINE)) {
            //首先构建executor，目前只支持TDENGINE数据源的数据恢复
            executor = new TDengineRestoreTaskExecutor(taskId, rInstanceId, sourceType, sourceConfigs,
                    sourceStrategyType, sourceStrategyConfigs, targetType, targetConfigs, targetStrategyType, targetStrategyConfigs);

            String dsDatabase = MapUtils.getString(sourceConfigs, "database");
            String dsTable = MapUtils.getString(sourceConfigs, "table");
            RecordSet rRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_record");
            File downloadFile = null;
            File decompressFile = null;
            long dataRestoreCnt = 0L;

            //读取校验恢复结果的状态，便于程序知道从哪一步开始，执行数据恢复操作
            RestoreRecordStatus rRecordStatus = RestoreRecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
            // The cases have no break, so execution starts at the case matching the status and
            // runs every later step. For example, COUNT_FAILED runs count then import, and
            // IMPORT_FAILED runs import only. A status matching no case runs no step and falls
            // straight to the SUCCEED update with a restore count of 0.
            switch (rRecordStatus) {
                case PENDING:   //等待恢复
                // A new record (PENDING) and one whose download failed both begin with the full
                // download.
                case DOWNLOAD_FAILED:   //下载恢复文件失败
                    /*
                     * 第一步：数据下载
                     */
                    try {
                        // The download source is the target_archive_path held on the archive
                        // record.
                        String targetArchivePath = MapUtils.getString(aRecord, "target_archive_path");
                        downloadFile = executor.dataDownload(targetArchivePath);
                    } catch (Exception e) {
                        // Writing the step's own failed status makes the next retry run resume at
                        // this step rather than from the beginning.
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.DOWNLOAD_FAILED.getV());
                        }});

                        String message = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】表【%s.%s】下载失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        // Throwing stops the fall-through and reaches the worker lambda, which
                        // marks the restore instance FAILED.
                        throw new DataArchiveRestoreException(message, e);
                    }
                case DECOMPRESSION_FAILED:  //解压文件失败
                    /*
                     * 第二步：解压数据文件
                     */
                    try {
                        // When the run starts at this step, no file was downloaded in this call,
                        // so the path saved on the restore row is used instead.
                        if (Objects.isNull(downloadFile)) {
                            downloadFile = new File(MapUtils.getString(rRecord, "download_archive_path"));
                        }
                        decompressFile = executor.dataDecompress(downloadFile);
                    } catch (Exception e) {
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                            // A later retry will resume at decompression and reuse the stored
                            // download path.
                            put("status", RestoreRecordStatus.DECOMPRESSION_FAILED.getV());
                        }});

                        String message = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】表【%s.%s】解压失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                case COUNT_FAILED:  //统计待恢复数据条数失败
                    /*
                     * 第三步：统计待恢复数据条数
                     */
                    try {
                        // Set when decompression ran in this call; otherwise the stored
                        // decompress_archive_path is used.
                        if (Objects.isNull(decompressFile)) {
                            decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                        }
                        long dataPreRestoreCnt = executor.dataCount(decompressFile);
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {{
                            // Only the expected row count is saved here; the status is left
                            // unchanged until the final update or a later failure.
                            put("data_pre_restore_cnt", dataPreRestoreCnt);
                        }});
                    } catch (Exception e) {
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                            // A later retry will resume at counting and then import.
                            put("status", RestoreRecordStatus.COUNT_FAILED.getV());
                        }});

                        String message = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】表【%s.%s】统数失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
                case IMPORT_FAILED: //导数失败
                    /*
                     * 第四步：数据恢复导入
                     */
                    try {
                        // When starting at IMPORT_FAILED, no earlier step ran in this call, so the
                        // file is rebuilt from the stored path.
                        if (Objects.isNull(decompressFile)) {
                            decompressFile = new File(MapUtils.getString(rRecord, "decompress_archive_path"));
                        }
                        // The count returned by the import is what ends up in data_restore_cnt.
                        dataRestoreCnt = executor.dataImport(decompressFile);
                    } catch (Exception e) {
                        rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {{
                            put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                            put("status", RestoreRecordStatus.IMPORT_FAILED.getV());
                        }});

                        // A later retry will resume at the import step only.
                        String message = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】表【%s.%s】导数失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                        throw new DataArchiveRestoreException(message, e);
                    }
            }
            // Copied into a final local so the anonymous map initializer can capture it.
            long finalDataRestoreCnt = dataRestoreCnt;
            // Reached only when no step threw. start_time is this attempt's start and end_time is
            // now.
            rRecordRs.browse(new String[]{rRecordId}).update(new HashMap<String, Object>() {{
                put("start_time", execStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                put("status", RestoreRecordStatus.SUCCEED.getV());
                put("data_restore_cnt", finalDataRestoreCnt);
            }});
            //销毁一些资源
            executor.destroy();
        } else {
            // The worker lambda catches this and marks the whole restore instance FAILED.
            throw new DataArchiveException(String.format("系统暂时不支持源端数据源类型:【%s】", sourceType.getV()));
        }
    }
}
