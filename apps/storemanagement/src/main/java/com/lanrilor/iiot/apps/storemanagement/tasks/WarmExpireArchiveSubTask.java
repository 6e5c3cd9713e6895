/*
 * Runs one table's warm-data archive for an instance record as a resumable pipeline: count,
 * export, compress, upload, then delete the source rows. The record's stored status selects the
 * first step, and the switch falls through into every later step. Each of the first four steps, on
 * success, writes the next step's failure status as a checkpoint, so a later run restarts at the
 * first unfinished step. A failing step writes its own status to the record, marks the instance
 * FAILED with the stack trace and throws StoreManagementException. Sub-tasks of one instance share
 * an archived-row counter, and the sub-task built with hasNext false also closes out the instance.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.WarmExpireArchiveRecordStatus;
import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.iiot.apps.storemanagement.utils.CommonUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.ISourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.InfluxdbSourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.SysConfigUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.TDengineSourceUtils;
import com.lanrilor.snest.engine.container.Meta;

import java.io.File;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single sub-task whose outcome is reported only through record and instance updates and the
 * log, since run returns nothing.
 */
public class WarmExpireArchiveSubTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(WarmExpireArchiveSubTask.class);

    /* 实例记录[iiot_data_expire_archive_warm_instance] */
    private final Map<String, Object> wInstance;

    /* 记录[iiot_data_expire_archive_warm_instance_record] */
    private final Map<String, Object> wRecord;

    /* 数据库信息 */
    private final Map<String, Object> datasource;

    /* 是否有下个子任务 */
    private final boolean hasNext;

    /* 实例统计归档 */
    private final AtomicLong atomicDataArchiveCnt;

    /**
     * Keeps the given maps and counter by reference, so updates to the shared counter are seen by
     * every sub-task holding it.
     */
    public WarmExpireArchiveSubTask(Map<String, Object> wInstance,
                                    Map<String, Object> wRecord,
                                    Map<String, Object> datasource,
                                    boolean hasNext,
                                    AtomicLong atomicDataArchiveCnt) {
        this.wInstance = wInstance;
        this.wRecord = wRecord;
        this.datasource = datasource;
        this.hasNext = hasNext;
        this.atomicDataArchiveCnt = atomicDataArchiveCnt;
    }

    @Override
    public void run() {
        // These ids and names are used in every status update and log line below.
        final String wInstanceId = MapUtils.getString(wInstance, "id");
        final String wRecordId = MapUtils.getString(wRecord, "id");
        final String database = MapUtils.getString(datasource, "database");
        final String table = MapUtils.getString(datasource, "table");

        // Never assigned in this method; it is passed as is to every update helper and to
        // destroyMeta in the finally block.
        Meta meta = null;

        try {
            // Falls back to 60 seconds; a config value that is not an integer, such as "abc", logs
            // an error and returns before any record or instance status is written.
            int batchQuerySeconds = Integer.parseInt("60");
            try {
                String strBatchQuerySeconds = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.batch_query_seconds", "60");
                batchQuerySeconds = Integer.parseInt(strBatchQuerySeconds);
            } catch (Exception e) {
                String message = String.format("查询实例批查询步长【%s】发生异常, 详情：%s", "expire_archive_instance.batch_query_seconds", e.getMessage());
                LOGGER.error(message, e);
                return;
            }

            // The same pattern for the fetch size, defaulting to 100000; a bad value returns
            // without touching any status.
            int batchFetchSize = Integer.parseInt("100000");
            try {
                String strBatchFetchSize = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.batch_fetch_size", "100000");
                batchFetchSize = Integer.parseInt(strBatchFetchSize);
            } catch (Exception e) {
                String message = String.format("查询实例批查询读取数据量【%s】发生异常, 详情：%s", "expire_archive_instance.batch_fetch_size", e.getMessage());
                LOGGER.error(message, e);
                return;
            }

            IWarmExpireArchiveTaskExecutor executor;

            // Only TDENGINE gets the TDengine executor; any other type goes to the InfluxDB
            // executor.
            DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(datasource, "type"));
            final String aStartTime = MapUtils.getString(wInstance, "archive_start_time");
            final String aEndTime = MapUtils.getString(wInstance, "archive_end_time");
            LocalDateTime firstTime = null;
            // A blank archive_start_time makes the source report its earliest time within the
            // instance's start and end bounds; otherwise the stored text is parsed with
            // DATE_TIME_DTF, and text that does not match throws out of run with no status
            // written.
            if (dsType.equals(DataSourceType.TDENGINE)) {
                if (StringUtils.isBlank(aStartTime)) {
                    ISourceUtils sourceUtils = new TDengineSourceUtils();
                    firstTime = sourceUtils.getFirstTime(datasource, aStartTime, aEndTime);
                } else {
                    firstTime = LocalDateTime.parse(aStartTime, StoreConstant.DATE_TIME_DTF);
                }
                executor = new TDengineExpireArchiveTaskExecutor(wInstance, datasource, batchQuerySeconds, firstTime);
            } else {
                if (StringUtils.isBlank(aStartTime)) {
                    ISourceUtils sourceUtils = new InfluxdbSourceUtils();
                    firstTime = sourceUtils.getFirstTime(datasource, aStartTime, aEndTime);
                } else {
                    firstTime = LocalDateTime.parse(aStartTime, StoreConstant.DATE_TIME_DTF);
                }
                executor = new InfluxdbExpireArchiveTaskExecutor(wInstance, datasource, batchQuerySeconds, firstTime);
            }

            // A run that resumes after the export takes the exported count the export stored.
            long dataArchiveCnt = MapUtils.getLongValue(wRecord, "data_archive_cnt");
            // These stay null unless produced in this run; later steps then rebuild them from the
            // paths saved in the record.
            File exportFile = null;
            File compressFile = null;

            WarmExpireArchiveRecordStatus status = WarmExpireArchiveRecordStatus.of(MapUtils.getIntValue(wRecord, "status"));
            // 从记录当前状态对应的步骤开始，依次执行后续步骤
            switch (status) {
                // PENDING, RUNNING and COUNT_FAILED all begin at the count step and then fall
                // through every later case, because no case before CLEAN_FAILED ends in break.
                case PENDING:
                case RUNNING:
                case COUNT_FAILED:
                    try {
                        LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】统数....", wInstanceId, database, table);
                        long dataPreArchiveCnt = executor.dataCount();
                        // With zero or fewer rows to archive, the record is closed as SUCCEED with
                        // a pre-archive count of 0 and run returns at once, skipping export,
                        // compress, upload and delete.
                        if (dataPreArchiveCnt <= 0) {
                            CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                                put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                                put("status", WarmExpireArchiveRecordStatus.SUCCEED.getV());
                                put("data_pre_archive_cnt", 0);
                            }});
                            LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】流程执行完毕【{}】....", wInstanceId, database, table, hasNext);
                            if (!hasNext) {
                                LOGGER.info("温数据过期归档实例【{}】执行完毕....", wInstanceId);
                                CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>(){{
                                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                                    put("status", ExpireArchiveInstanceStatus.SUCCEED.getV());
                                    put("description", StringUtils.EMPTY);
                                }});
                            }
                            return;
                        }
                        // Checkpoints the next step before it starts, so if export then fails or
                        // the process stops, the next run resumes at export without recounting.
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("status", WarmExpireArchiveRecordStatus.EXPORT_FAILED.getV());
                            put("data_pre_archive_cnt", dataPreArchiveCnt);
                        }});
                    } catch (Exception e) {
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", WarmExpireArchiveRecordStatus.COUNT_FAILED.getV());
                        }});
                        String message = String.format("温数据过期归档实例【%s】针对表【%s.%s】统数失败", wInstanceId, database, table);
                        CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>(){{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                            put("description", String.format("%s, 详情:\n%s", message, ExceptionUtils.getStackTrace(e)));
                        }});
                        LOGGER.error(message, e);
                        throw new StoreManagementException(message, e);
                    }
                case EXPORT_FAILED:
                    try {
                        LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】导数....", wInstanceId, database, table);
                        exportFile = executor.dataExport(batchFetchSize);
                        // Read after dataExport returns; this count replaces the value loaded from
                        // the record and is what the delete step later adds to the instance total.
                        dataArchiveCnt = executor.dataExportCount();
                        // Effectively final copies are needed because the anonymous HashMap
                        // initializer cannot capture exportFile or dataArchiveCnt, which are
                        // reassigned.
                        File finalExportFile = exportFile;
                        long exportedCnt = dataArchiveCnt;
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("status", WarmExpireArchiveRecordStatus.COMPRESS_FAILED.getV());
                            put("export_archive_path", finalExportFile.getAbsolutePath());
                            put("data_archive_cnt", exportedCnt);
                        }});
                    } catch (Exception e) {
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", WarmExpireArchiveRecordStatus.EXPORT_FAILED.getV());
                        }});
                        String message = String.format("温数据过期归档实例【%s】针对表【%s.%s】导数失败", wInstanceId, database, table);
                        CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>(){{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                            put("description", String.format("%s, 详情:\n%s", message, ExceptionUtils.getStackTrace(e)));
                        }});
                        LOGGER.error(message, e);
                        throw new StoreManagementException(message, e);
                    }
                case COMPRESS_FAILED:
                    try {
                        LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】压缩....", wInstanceId, database, table);
                        // Null only when the run resumed at COMPRESS_FAILED; the file is rebuilt
                        // from the saved path, and a missing path makes new File(null) throw,
                        // which lands in this catch.
                        if (Objects.isNull(exportFile)) {
                            exportFile = new File(MapUtils.getString(wRecord, "export_archive_path"));
                        }
                        compressFile = executor.dataCompress(exportFile);
                        File finalCompressFile = compressFile;
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("status", WarmExpireArchiveRecordStatus.UPLOAD_FAILED.getV());
                            put("compress_archive_path", finalCompressFile.getAbsolutePath());
                        }});
                    } catch (Exception e) {
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", WarmExpireArchiveRecordStatus.COMPRESS_FAILED.getV());
                        }});
                        String message = String.format("温数据过期归档实例【%s】针对表【%s.%s】压缩失败", wInstanceId, database, table);
                        CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>(){{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                            put("description", String.format("%s, 详情:\n%s", message, ExceptionUtils.getStackTrace(e)));
                        }});
                        LOGGER.error(message, e);
                        throw new StoreManagementException(message, e);
                    }
                case UPLOAD_FAILED:
                    try {
                        LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】上传....", wInstanceId, database, table);
                        // Null only when the run resumed at UPLOAD_FAILED; the archive is located
                        // through the saved compress path instead.
                        if (Objects.isNull(compressFile)) {
                            compressFile = new File(MapUtils.getString(wRecord, "compress_archive_path"));
                        }
                        String targetArchivePath = executor.dataUpload(compressFile);
                        // When export ran in this run this is the fresh export count; when
                        // resuming it is the count loaded from the record, which is written back
                        // unchanged.
                        long finalDataArchiveCnt = dataArchiveCnt;
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("status", WarmExpireArchiveRecordStatus.CLEAN_FAILED.getV());
                            put("data_archive_cnt", finalDataArchiveCnt);
                            put("target_archive_path", targetArchivePath);
                        }});
                    } catch (Exception e) {
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", WarmExpireArchiveRecordStatus.UPLOAD_FAILED.getV());
                        }});
                        String message = String.format("温数据过期归档实例【%s】针对表【%s.%s】上传失败", wInstanceId, database, table);
                        CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>(){{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                            put("description", String.format("%s, 详情:\n%s", message, ExceptionUtils.getStackTrace(e)));
                        }});
                        LOGGER.error(message, e);
                        throw new StoreManagementException(message, e);
                    }
                case CLEAN_FAILED:
                    try {
                        LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】清数....", wInstanceId, database, table);
                        // No status is written here; SUCCEED is set after the switch, so a failure
                        // at any point before that leaves CLEAN_FAILED for a retry.
                        long dataDeleteCnt = executor.dataDelete();
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("data_delete_cnt", dataDeleteCnt);
                        }});
                        // Adds this table's exported count to the counter shared by the instance's
                        // sub-tasks and stores the running total on the instance; for example,
                        // tables with 500 and 300 rows leave 500 and then 800.
                        atomicDataArchiveCnt.addAndGet(dataArchiveCnt);
                        CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>() {{
                            put("data_archive_cnt", atomicDataArchiveCnt.get());
                        }});
                    } catch (Exception e) {
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", WarmExpireArchiveRecordStatus.CLEAN_FAILED.getV());
                        }});
                        String message = String.format("温数据过期归档实例【%s】针对表【%s.%s】清数失败", wInstanceId, database, table);
                        CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>(){{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                            put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                            put("description", String.format("%s, 详情:\n%s", message, ExceptionUtils.getStackTrace(e)));
                        }});
                        LOGGER.error(message, e);
                        throw new StoreManagementException(message, e);
                    }
                    break;
                // An already finished record runs no step, but still falls to the code below,
                // which rewrites SUCCEED with a new end time and closes the instance if hasNext is
                // false.
                case SUCCEED:
                default:
                    break;
            }

            LOGGER.info("温数据过期归档实例【{}】针对表【{}.{}】流程执行完毕【{}】....", wInstanceId, database, table, hasNext);
            // Reached only after the delete step completes or for a record already SUCCEED; every
            // failing step throws before this point.
            CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                put("status", WarmExpireArchiveRecordStatus.SUCCEED.getV());
            }});
            // Only the sub-task built with hasNext false marks the instance SUCCEED, clears its
            // failure description and releases the executor.
            if (!hasNext) {
                LOGGER.info("温数据过期归档实例【{}】执行完毕....", wInstanceId);
                CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>(){{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.SUCCEED.getV());
                    put("description", StringUtils.EMPTY);
                }});
                executor.destroy();
            }
        } finally {
            // Runs on every exit, including the early returns for bad config or zero rows and
            // every thrown exception.
            CommonUtils.destroyMeta(meta);
        }
    }
}
