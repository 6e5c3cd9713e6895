/*
 * Runs as a scheduled worker job that deletes warm-archive files older than the cold retention
 * period from object storage and keeps an audit record for each deletion. It reads the first
 * store-management configuration row, accepts only the TDengine source type and a retention of 0
 * to 3650 days, derives a cutoff date and makes sure the archive bucket exists. Each unflagged
 * warm record past the cutoff gets a cold record, has its flag set and has its file removed, and
 * each of these steps is committed on its own. A failure on one record is logged and the loop
 * continues, while a setup failure ends the run as unsuccessful.
 */
package com.lanrilor.iiot.apps.storemanagement.processors;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.model.Startup;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

/**
 * 清理超出冷数据保留天数的温归档文件
 *
 */
public class ColdTagValueExpireArchiveProcessor implements BasicProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ColdTagValueExpireArchiveProcessor.class);

    /**
     * Returns false for a missing configuration, an unsupported source type, an out-of-range
     * retention or any exception outside the per-record loop. Otherwise it returns true, even when
     * some records failed, because those failures are only logged.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        String pjJobId = taskContext.getJobId().toString();
        String pjInstanceId = taskContext.getInstanceId().toString();

        LOGGER.info("冷数据归档任务【{}】实例【{}】执行开始...", pjJobId, pjInstanceId);
        omsLogger.info("冷数据归档任务【{}】实例【{}】执行开始...", pjJobId, pjInstanceId);

        // Declared outside the try so the finally block can release it. It stays null if creating
        // it throws, and then no cleanup runs.
        Meta meta = null;
        try {
            meta = Startup.meta.createNewMeta();
            // Registers the new meta as the current context. The finally block removes it again
            // before flushing and closing the meta.
            BaseContextHandler.setMeta(meta);

            LOGGER.info("温数据归档任务【{}】实例【{}】查询【存储管理】信息...", pjJobId, pjInstanceId);
            omsLogger.info("温数据归档任务【{}】实例【{}】查询【存储管理】信息...", pjJobId, pjInstanceId);
            RecordSet storeConfigRs = meta.get("iiot_store_config");
            // Fetches at most one row (limit 1, offset 0) with all fields, and only that first
            // configuration row is used.
            List<Map<String, Object>> storeConfigList = storeConfigRs.search(Filter.EMPTY_FILTER, Collections.singletonList("*"), 1, 0, "");
            if (Objects.isNull(storeConfigList) || storeConfigList.isEmpty()) {
                LOGGER.error("冷数据归档任务【{}】实例【{}】查询【存储管理】信息异常", pjJobId, pjInstanceId);
                omsLogger.error("冷数据归档任务【{}】实例【{}】查询【存储管理】信息异常", pjJobId, pjInstanceId);
                return new ProcessResult(false, String.format("冷数据归档任务【%s】实例【%s】查询【存储管理】信息异常", pjJobId, pjInstanceId));
            }
            Map<String, Object> storeConfig = storeConfigList.get(0);
            DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(storeConfig, "default_db"));
            if (!dsType.equals(DataSourceType.TDENGINE)) {
                LOGGER.error("冷数据归档任务【{}】实例【{}】暂不支持数据存储类型【{}】", pjJobId, pjInstanceId, dsType.getL2());
                omsLogger.error("冷数据归档任务【{}】实例【{}】暂不支持数据存储类型【{}】", pjJobId, pjInstanceId, dsType.getL2());
                return new ProcessResult(false, String.format("冷数据归档任务【%s】实例【%s】暂不支持数据存储类型【%s】", pjJobId, pjInstanceId, dsType.getL2()));
            }
            // getIntValue yields 0 when the key is missing or not numeric, so an absent policy
            // passes the range check and behaves as zero days.
            int coldRetentionPolicy = MapUtils.getIntValue(storeConfig, "cold_retention_policy");
            if (coldRetentionPolicy < 0 || coldRetentionPolicy > 3650) {
                LOGGER.error("冷数据归档任务【{}】实例【{}】查询到非法冷数据保留策略【{}】天", pjJobId, pjInstanceId, coldRetentionPolicy);
                omsLogger.error("冷数据归档任务【{}】实例【{}】查询到非法冷数据保留策略【{}】天", pjJobId, pjInstanceId, coldRetentionPolicy);
                return new ProcessResult(false, String.format("冷数据归档任务【%s】实例【%s】查询到非法冷数据保留策略【%s】天", pjJobId, pjInstanceId, coldRetentionPolicy));
            }
            // The cutoff starts at the last instant of yesterday. A run on day D with a 30-day
            // policy gives the end of day D minus 31, and a 0-day policy leaves the cutoff at the
            // end of yesterday.
            LocalDateTime now = LocalDateTime.now().minusDays(1).with(LocalTime.MAX);
            LocalDateTime expireTime = now.minusDays(coldRetentionPolicy);
            LOGGER.info("冷数据归档任务【{}】实例【{}】查询到冷数据保留策略【{}】天，具体时间点【{}】...", pjJobId, pjInstanceId, coldRetentionPolicy, expireTime.format(StoreConstant.DATE_TIME_DTF));
            omsLogger.info("冷数据归档任务【{}】实例【{}】查询到冷数据保留策略【{}】天，具体时间点【{}】...", pjJobId, pjInstanceId, coldRetentionPolicy, expireTime.format(StoreConstant.DATE_TIME_DTF));

            String endpoint = ConfigUtils.get("minio.endpoint");
            String accessKey = ConfigUtils.get("minio.accessKey");
            String secretKey = ConfigUtils.get("minio.secretKey");
            // The bucket name falls back to store-management-archive when it is unset. The
            // endpoint and keys have no default.
            String bucketName = ConfigUtils.getOrDefault("minio.store-management-archive.bucketName", "store-management-archive");
            OssProperties ossProperties = new OssProperties(endpoint, accessKey, secretKey, bucketName);
            MinioTemplate minioTemplate = MinioTemplate.getInstance(ossProperties);
            // Creates the bucket on first use so the later removals address a bucket that exists.
            if (!minioTemplate.bucketExists(bucketName)){
                minioTemplate.makeBucket(bucketName);
            }

            // 查询已过期且尚未过期归档的温归档记录
            RecordSet warmRecordRs = meta.get("iiot_warm_tag_value_expire_archive_record");
            // Only the date part of the cutoff is compared, so any warm record archived on or
            // before the cutoff day qualifies. At most 100000 rows are read per run, and any
            // remaining rows stay unflagged for a later run.
            List<Map<String, Object>> warmRecordList = warmRecordRs.search(Filter.AND(
                    Filter.lessOrEqual("target_archive_date", expireTime.format(StoreConstant.DATE_DTF)),
                    Filter.equal("is_expire_archive", false)
            ), Arrays.asList("id", "target_archive_date", "target_archive_path"), 100000, 0, "");

            RecordSet coldRecordRs = meta.get("iiot_cold_tag_value_expire_archive_record");
            // 遍历过期的温存储记录
            for (Map<String, Object> warmRecord : warmRecordList) {
                // Declared outside the inner try so the failure log can name the object. It is
                // still empty if the failure happened before the path was read.
                String objectName = "";
                // Stays null until the cold record is created, which tells the catch block whether
                // there is a record to mark as failed.
                RecordSet recordSet = null;
                try {
                    // 插入冷过期归档记录
                    List<Map<String, Object>> records = new ArrayList<>();
                    String id = IdGenerator.nextId();
                    Map<String, Object> record = new HashMap<String, Object>() {{
                        put("id", id);
                        put("pj_job_id", pjJobId);
                        put("pj_instance_id", pjInstanceId);
                        put("warm_record_id", MapUtils.getString(warmRecord, "id"));
                        put("execute_start_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
                        put("execute_end_time", "");
                        put("status", "0");
                    }};
                    records.add(record);
                    // The cold record is committed with status 0 before any other step, so it
                    // persists even if a later step throws.
                    recordSet = coldRecordRs.create(records);
                    recordSet.getMeta().flush();
                    recordSet.getMeta().commit();

                    // 更新温过期归档记录
                    warmRecordRs.browse(MapUtils.getString(warmRecord, "id")).update(new HashMap<String, Object>() {{
                        put("is_expire_archive", true);
                    }});
                    // The flag is set and committed before the file is removed, so a failed
                    // removal still leaves the warm record flagged, and later runs do not select
                    // it.
                    warmRecordRs.browse(MapUtils.getString(warmRecord, "id")).getMeta().flush();
                    warmRecordRs.browse(MapUtils.getString(warmRecord, "id")).getMeta().commit();

                    // 从minio中移除
                    objectName = MapUtils.getString(warmRecord, "target_archive_path");
                    // Uses the stored path directly as the object name inside the configured
                    // bucket.
                    minioTemplate.removeFile(bucketName, objectName);

                    // After a completed removal, the cold record is closed with an end time and
                    // status 2.
                    recordSet.update(new HashMap<String, Object>() {{
                        put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
                        put("status", "2");
                    }});
                    recordSet.getMeta().flush();
                    recordSet.getMeta().commit();

                    LOGGER.info("冷数据归档任务【{}】实例【{}】针对【{}】执行冷数据归档成功", pjJobId, pjInstanceId, objectName);
                    omsLogger.info("冷数据归档任务【{}】实例【{}】针对【{}】执行冷数据归档成功", pjJobId, pjInstanceId, objectName);
                } catch (Exception e) {
                    // Marks the cold record with status 1 and an end time only if the record was
                    // created. An exception thrown here escapes to the outer catch and ends the
                    // run.
                    if (!Objects.isNull(recordSet)) {
                        recordSet.update(new HashMap<String, Object>() {{
                            put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_TIME_DTF));
                            put("status", "1");
                        }});
                        recordSet.getMeta().flush();
                        recordSet.getMeta().commit();
                    }

                    // Because the exception is the extra last argument, it is logged with its
                    // stack trace, and the loop then moves on to the next warm record.
                    LOGGER.info("冷数据归档任务【{}】实例【{}】针对【{}】执行冷数据归档失败，详情:\n", pjJobId, pjInstanceId, objectName, e);
                    omsLogger.info("冷数据归档任务【{}】实例【{}】针对【{}】执行冷数据归档失败，详情:\n", pjJobId, pjInstanceId, objectName, e);
                }
            }

            LOGGER.info("冷数据归档任务【{}】实例【{}】执行冷数据归档结束...", pjJobId, pjInstanceId);
            omsLogger.info("冷数据归档任务【{}】实例【{}】执行冷数据归档结束...", pjJobId, pjInstanceId);

            return new ProcessResult(true, String.format("冷数据归档任务【%s】实例【%s】执行成功", pjJobId, pjInstanceId));
        } catch (Exception e) {
            LOGGER.error("冷数据归档任务【{}】实例【{}】执行冷数据归档失败, 详情:\n", pjJobId, pjInstanceId, e);
            omsLogger.error("冷数据归档任务【{}】实例【{}】执行冷数据归档失败, 详情:\n", pjJobId, pjInstanceId, e);
            return new ProcessResult(false, String.format("冷数据归档任务【%s】实例【%s】执行冷数据归档失败, 详情: %s", pjJobId, pjInstanceId, e.getMessage()));
        } finally {
            // Removes the context before flushing and closing the meta, and does so only when the
            // meta was created.
            if (!Objects.isNull(meta)) {
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
        }
    }
}
