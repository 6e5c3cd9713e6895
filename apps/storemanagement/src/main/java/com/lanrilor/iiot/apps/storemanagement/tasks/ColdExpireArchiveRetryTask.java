/*
 * Retries a cold-data expiry archive instance, given as a field map plus a retry type, by
 * rerunning its archive work from warm-archive results. run marks the instance retrying, reads the
 * first store config row, and accepts only the TDENGINE or INFLUXDB data source types. It then
 * loads the warm archive instances of that store type whose execute_date falls in the instance's
 * archive window; every one must have succeeded, otherwise the cold instance is marked failed. For
 * each warm record it finds or creates the matching cold record, skips ones already succeeded, and
 * runs a ColdExpireArchiveSubTask with shared storage settings and one shared AtomicLong counter.
 * Instance status changes go through CommonUtils.doColdInstanceUpdateWithRetry.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.ColdExpireArchiveRecordStatus;
import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.RetryType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.utils.CommonUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.KeyLogUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.SysConfigUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 冷数据过期归档重试任务
 */
public class ColdExpireArchiveRetryTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ColdExpireArchiveRetryTask.class);
    /**
     * Field map of the cold instance, read for id, archive window, data_archive_cnt and
     * auto_retry_cnt, and passed to each sub task.
     */
    private final Map<String, Object> cInstance;
    /**
     * Only its label is used in this class, in the log lines.
     */
    private final RetryType retryType;

    public ColdExpireArchiveRetryTask(Map<String, Object> cInstance, RetryType retryType) {
        this.cInstance = cInstance;
        this.retryType = retryType;
    }

    @Override
    public void run() {
        // Never reassigned in run, so each CommonUtils call below and destroyMeta receive this
        // null value.
        Meta meta = null;
        try {
            // Captured once so the retrying update and the failure update for an unfinished warm
            // instance report the same start time.
            LocalDateTime cInstanceExecStartTime = LocalDateTime.now();
            String cInstanceId = MapUtils.getString(cInstance, "id");

            // 任务开始执行
            LOGGER.info("冷数据过期归档任务实例【{}】{}开始...", cInstanceId, retryType.getL());
            // Record set of the log model, passed to KeyLogUtils.error so each failure message is
            // recorded there as well as in the regular logger.
            RecordSet logLokiRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_log_loki");

            // 更新实例状态为重试中
            AtomicLong atomicDataArchiveCnt = new AtomicLong((MapUtils.getLongValue(cInstance, "data_archive_cnt", 0L)));
            // The counter built just above starts from the instance's stored data_archive_cnt, 0
            // when absent, and is shared by every sub task of this run. Clearing execute_end_time
            // together with setting RETRYING resets the times left by an earlier run.
            CommonUtils.doColdInstanceUpdateWithRetry(meta, cInstanceId, new HashMap<String, Object>() {{
                put("execute_start_time", cInstanceExecStartTime.format(StoreConstant.DATE_SECOND_DTF));
                put("execute_end_time", null);
                put("status", ExpireArchiveInstanceStatus.RETRYING.getV());
                put("description", "重试执行中...");
            }});

            // 查询存储配置表
            LOGGER.info("冷数据过期归档任务实例【{}】查询【存储管理】信息...", cInstanceId);
            RecordSet storeConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_store_config");
            // Only the first store config row is read. If none exists, the task logs, marks the
            // instance failed and returns.
            List<Map<String, Object>> storeConfigList = storeConfigRs.search(Filter.EMPTY_FILTER, Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(storeConfigList)) {
                String message = String.format("冷数据过期归档任务实例【%s】查询【存储管理】信息异常，详情：未找到存储配置", cInstanceId);
                LOGGER.error(message);
                KeyLogUtils.error(logLokiRs, message);
                CommonUtils.doColdInstanceUpdateWithRetry(meta, cInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                    put("description", message);
                }});
                return;
            }

            Map<String, Object> storeConfig = storeConfigList.get(0);
            // The type is matched by its l2 label from default_db; its value v then serves as the
            // store_type filter for warm instances.
            DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(storeConfig, "default_db"));
            // 判断存储类型
            if (!dsType.equals(DataSourceType.TDENGINE) && !dsType.equals(DataSourceType.INFLUXDB)) {
                String message = String.format("系统暂未支持存储类型【%s】冷数据过期归档", dsType.getL2());
                LOGGER.error(message);
                KeyLogUtils.error(logLokiRs, message);
                CommonUtils.doColdInstanceUpdateWithRetry(meta, cInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                    put("description", message);
                }});
                return;
            }

            // 查询实例对应预归档的温数据
            LOGGER.info("冷数据过期归档任务实例【{}】查询【温数据归档记录】...", cInstanceId);
            String strArchiveStartTime = MapUtils.getString(cInstance, "archive_start_time");
            String strArchiveEndTime = MapUtils.getString(cInstance, "archive_end_time");
            RecordSet wInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_instance");
            List<Map<String, Object>> wInstanceList = null;
            // Without archive_start_time only the upper bound applies, so every warm instance of
            // this store type up to the end is taken. archive_end_time is parsed in both branches,
            // so it must be present. Either search returns at most 10000 warm instances in
            // execute_date order.
            if (StringUtils.isBlank(strArchiveStartTime)) {
                // Bounds are formatted with DATE_DTF before being compared with execute_date,
                // while the instance fields are parsed with DATE_TIME_DTF.
                LocalDateTime archiveEndTime = LocalDateTime.parse(strArchiveEndTime, StoreConstant.DATE_TIME_DTF);
                wInstanceList = wInstanceRs.search(Filter.AND(
                        Filter.equal("store_type", dsType.getV()),
                        Filter.lessOrEqual("execute_date", archiveEndTime.format(StoreConstant.DATE_DTF))
                ), Collections.singletonList("*"), 10000, 0, "execute_date");
            } else {
                LocalDateTime archiveStartTime = LocalDateTime.parse(strArchiveStartTime, StoreConstant.DATE_TIME_DTF);
                LocalDateTime archiveEndTime = LocalDateTime.parse(strArchiveEndTime, StoreConstant.DATE_TIME_DTF);
                wInstanceList = wInstanceRs.search(Filter.AND(
                        Filter.equal("store_type", dsType.getV()),
                        Filter.lessOrEqual("execute_date", archiveEndTime.format(StoreConstant.DATE_DTF)),
                        Filter.greaterOrEqual("execute_date", archiveStartTime.format(StoreConstant.DATE_DTF))
                ), Collections.singletonList("*"), 10000, 0, "execute_date");
            }

            // 未查询到待归档的温数据实例
            if (CollectionUtils.isEmpty(wInstanceList)) {
                // An empty window counts as success with nothing to archive, not as a failure.
                CommonUtils.doColdInstanceUpdateWithRetry(meta, cInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.SUCCEED.getV());
                    put("description", "暂无待归档的过期冷数据");
                }});
                return;
            }

            // 所有温数据实例须已执行成功，否则本次重试失败
            for (Map<String, Object> wInstance : wInstanceList) {
                String wInstanceArchiveDate = MapUtils.getString(wInstance, "execute_date");
                // One warm instance that has not succeeded, checked in execute_date order, ends
                // the whole retry before any cold record is touched; its execute_date is named in
                // the description.
                ExpireArchiveInstanceStatus wStatus = ExpireArchiveInstanceStatus.of(MapUtils.getIntValue(wInstance, "status"));
                if (!wStatus.equals(ExpireArchiveInstanceStatus.SUCCEED)) {
                    CommonUtils.doColdInstanceUpdateWithRetry(meta, cInstanceId, new HashMap<String, Object>() {{
                        put("execute_start_time", cInstanceExecStartTime.format(StoreConstant.DATE_SECOND_DTF));
                        put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                        put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                        put("description", String.format("温数据过期归档实例【%s】尚未执行成功, 请先重试该实例", wInstanceArchiveDate));
                        // Only this failure path raises auto_retry_cnt, to one more than the value
                        // in the map given to the constructor.
                        put("auto_retry_cnt", MapUtils.getIntValue(cInstance, "auto_retry_cnt") + 1);
                    }});
                    return;
                }
            }

            // 获取归档数据源配置
            Map<String, Object> datasource;
            try {
                // Storage endpoint, access key, secret key and bucket name come from system
                // config; the bucket falls back to store-management-archive when its key is unset.
                String endpoint = SysConfigUtils.getByKey("minio.endpoint");
                String accessKey = SysConfigUtils.getByKey("minio.accessKey");
                String secretKey = SysConfigUtils.getByKey("minio.secretKey");
                String bucketName = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.bucket", "store-management-archive");
                datasource = new HashMap<String, Object>() {{
                    put("endpoint", endpoint);
                    put("access_key", accessKey);
                    put("secret_key", secretKey);
                    put("bucket_name", bucketName);
                }};
            } catch (Exception e) {
                // On a config error the method logs and returns without a further status update,
                // so the instance keeps the RETRYING status set at the start.
                String message = String.format("冷数据过期归档任务实例【%s】获取数据源配置异常", cInstanceId);
                LOGGER.error(message);
                KeyLogUtils.error(logLokiRs, message);
                return;
            }

            // wInstanceSize and wInstanceCnt give the position of the current warm instance that
            // the hasNext expression compares.
            long wInstanceSize = wInstanceList.size();
            long wInstanceCnt = 0;
            // Stays true when no sub task ran with hasNext false; the instance is then closed
            // after the loops.
            boolean hasNext = true;
            for (Map<String, Object> wInstance : wInstanceList) {
                wInstanceCnt++;

                // 遍历温数据归档记录
                String wInstanceId = MapUtils.getString(wInstance, "id");

                RecordSet wRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_record");
                // Warm records are taken in creation order, up to 10000 per instance. An instance
                // with none is skipped, but its counter has already advanced.
                List<Map<String, Object>> wRecordList = wRecordRs.search(Filter.equal("instance_id", wInstanceId), Collections.singletonList("*"), 10000, 0, "create_date");
                if (CollectionUtils.isEmpty(wRecordList)) continue;

                long wRecordSize = wRecordList.size();
                long wRecordCnt = 0;
                for (Map<String, Object> wRecord : wRecordList) {
                    wRecordCnt++;

                    LocalDateTime now = LocalDateTime.now();
                    Map<String, Object> cRecord = null;
                    String wRecordId = MapUtils.getString(wRecord, "id");
                    RecordSet cRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_cold_expire_archive_record");
                    // At most one cold record is looked up per instance and warm record pair, so a
                    // rerun reuses the record of an earlier attempt instead of adding another.
                    List<Map<String, Object>> cRecordList = cRecordRs.search(Filter.AND(
                            Filter.equal("instance_id", cInstanceId),
                            Filter.equal("warm_record_id", wRecordId)
                    ), Collections.singletonList("*"), 1, 0, "");
                    if (CollectionUtils.isEmpty(cRecordList)) {
                        // 尚无冷数据归档记录，则新增
                        cRecordRs.create(new HashMap<String, Object>() {{
                            put("instance_id", cInstanceId);
                            put("warm_record_id", wRecordId);
                            put("execute_start_time", now.format(StoreConstant.DATE_SECOND_DTF));
                            put("status", ColdExpireArchiveRecordStatus.PENDING.getV());
                        }});
                        // The return value of create is not used; the row is read back with the
                        // same filter so cRecord holds its stored fields, such as id.
                        cRecordList = cRecordRs.search(Filter.AND(
                                Filter.equal("instance_id", cInstanceId),
                                Filter.equal("warm_record_id", wRecordId)
                        ), Collections.singletonList("*"), 1, 0, "");

                        cRecord = cRecordList.get(0);
                    } else {
                        cRecord = cRecordList.get(0);
                        ColdExpireArchiveRecordStatus wStatus = ColdExpireArchiveRecordStatus.of(MapUtils.getIntValue(cRecord, "status"));
                        // Skipping here also leaves hasNext at the value computed for the previous
                        // record.
                        if (wStatus.equals(ColdExpireArchiveRecordStatus.SUCCEED)) continue;

                        // 更新冷数据归档记录执行起始时间
                        String cRecordId = MapUtils.getString(cRecord, "id");
                        // Only the start time is refreshed for an existing record; its status is
                        // not changed at this point.
                        CommonUtils.doColdRecordUpdateWithRetry(meta, cInstanceId, cRecordId, new HashMap<String, Object>() {{
                            put("execute_start_time", now.format(StoreConstant.DATE_SECOND_DTF));
                        }});
                    }

                    // The sub task gets the warm record's archived count and target path, the
                    // instance and cold record maps, the storage settings and the shared counter.
                    // Its run method is called directly, so records are handled one after another
                    // on this thread.
                    long dataArchiveCnt = MapUtils.getLongValue(wRecord, "data_archive_cnt", 0L);
                    String targetArchivePath = MapUtils.getString(wRecord, "target_archive_path");
                    // hasNext is false only for the last record of the last warm instance. For
                    // example, with 2 instances holding 3 records each, only instance 2, record 3
                    // gets false. If the final instance has no records, or its last record had
                    // already succeeded, no record gets false.
                    hasNext = wInstanceCnt < wInstanceSize || wRecordCnt < wRecordSize;

                    // 执行子任务
                    new ColdExpireArchiveSubTask(cInstance, cRecord, datasource, dataArchiveCnt, targetArchivePath, hasNext, atomicDataArchiveCnt).run();
                    LOGGER.info("冷数据过期归档实例【{}】提交子任务【{}】至任务调度服务执行{}", cInstanceId, targetArchivePath, retryType.getL());
                }
            }
            // 所有记录均已成功，但没有子任务收到 hasNext=false 时，在此标记实例执行成功
            if (hasNext) {
                // Sets SUCCEED with an empty description, replacing the retrying text written at
                // the start.
                CommonUtils.doColdInstanceUpdateWithRetry(meta, cInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.SUCCEED.getV());
                    put("description", "");
                }});
            }
        } finally {
            // Reached on every path out of the try, including each early return above.
            CommonUtils.destroyMeta(meta);
        }
    }
}
