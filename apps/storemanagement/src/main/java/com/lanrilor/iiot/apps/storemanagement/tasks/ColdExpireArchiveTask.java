package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.ColdExpireArchiveRecordStatus;
import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.utils.CommonUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.KeyLogUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.SysConfigUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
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

import static com.lanrilor.iiot.apps.storemanagement.common.StoreConstant.DATE_DTF;
import static com.lanrilor.iiot.apps.storemanagement.common.StoreConstant.DATE_SECOND_DTF;
import static com.lanrilor.iiot.apps.storemanagement.common.StoreConstant.DATE_TIME_DTF;

/**
 * Runs one cold-data expire-archive pass. It creates an instance row and works out the archive
 * date range. It checks that every matching warm instance succeeded, then cleans each warm
 * record's archive in sequence.
 */
public class ColdExpireArchiveTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ColdExpireArchiveTask.class);

    private final Map<String, Object> storeConfig;

    public ColdExpireArchiveTask(Map<String, Object> storeConfig) {
        this.storeConfig = storeConfig;
    }

    @Override
    public void run() {
        String cInstanceId = null;
        // This stays null throughout. Every record-set lookup and destroyMeta receives null.
        Meta meta = null;
        try{
            // 0、获取实例执行开始时间
            LocalDateTime cInstanceExecStartTime = LocalDateTime.now();
            LOGGER.info("冷数据过期归档任务【{}】执行开始...", cInstanceExecStartTime.format(DATE_DTF));
            // 1、获取日志组件并定义相关变量
            RecordSet logLokiRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_log_loki");
            AtomicLong atomicDataArchiveCnt = new AtomicLong(0);
            // 1.1、初始化数据库类型
            DataSourceType dsType  = DataSourceType.ofL2(MapUtils.getString(storeConfig, "default_db"));
            // 2、创建任务实例
            // 2.1、创建冷数据过期归档实例
            RecordSet cInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_cold_expire_archive_instance");
            // The instance is created before validation. If a later early return happens, the row
            // keeps its RUNNING status, because those paths only log.
            RecordSet cInstanceResult = cInstanceRs.create(new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("store_type", dsType.getV());
                    put("execute_date", cInstanceExecStartTime.format(DATE_DTF));
                    put("execute_start_time", cInstanceExecStartTime.format(DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.PENDING.getV());
                }});
            }});
            cInstanceId = cInstanceResult.getId();
            LOGGER.info("冷数据过期归档任务【{}】负责执行【{}】冷数据归档...", cInstanceId, cInstanceExecStartTime.format(DATE_DTF));

            // 2.2、更新冷数据过期归档实例状态为「执行中」
            cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {{
                put("status", ExpireArchiveInstanceStatus.RUNNING.getV());
            }});
            // 2.3、查询冷数据保留策略
            LOGGER.info("冷数据过期归档任务实例【{}】查询及校验冷数据保留策略...", cInstanceId);
            String strMaxColdRetentionPolicy = null, strMinColdRetentionPolicy = null;
            int coldRetentionPolicy = -1;
            try {
                // getIntValue returns 0 when the key is missing or cannot be parsed. With the
                // default minimum of 0, a missing policy passes the check.
                coldRetentionPolicy = MapUtils.getIntValue(storeConfig, "cold_retention_policy");
                strMaxColdRetentionPolicy =  SysConfigUtils.getByKeyOrDefault("expire_archive_instance.max_cold_retention_policy", "3650");
                int maxColdRetentionPolicy = Integer.parseInt(strMaxColdRetentionPolicy);
                strMinColdRetentionPolicy = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.min_cold_retention_policy", "0");
                int minColdRetentionPolicy = Integer.parseInt(strMinColdRetentionPolicy);
                // Both bounds are inclusive. With the defaults, values from 0 to 3650 days are
                // accepted.
                if (coldRetentionPolicy < minColdRetentionPolicy || coldRetentionPolicy > maxColdRetentionPolicy) {
                    String message = String.format("冷数据过期归档任务实例【%s】校验冷数据保留策略【%s】异常", cInstanceId, coldRetentionPolicy);
                    LOGGER.error(message);
                    KeyLogUtils.error(logLokiRs, message);
                    // This return skips the catch block, so the instance row is marked failed here.
                    cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {{
                        put("execute_end_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                        put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                        put("description", message);
                    }});
                    return;
                }
            } catch (Exception e) {
                // Integer.parseInt方法解析保留策略时，在数值越界、格式错误、编码错误、空值等场景下会抛出异常
                String message = String.format("冷数据过期归档任务实例【%s】查询到温数据保留策略【%s】天, 取值范围【%s ~ %s】异常, 详情：%s", cInstanceId, coldRetentionPolicy, strMinColdRetentionPolicy, strMaxColdRetentionPolicy, e.getMessage());
                // coldRetentionPolicy may still be -1 here if the failure happened before it was
                // assigned. The bounds may also print as null.
                LOGGER.error(message, e);
                KeyLogUtils.error(logLokiRs, message);
                // Rethrown so the outer catch marks the instance failed.
                throw new IllegalStateException(message, e);
            }
            LOGGER.info("冷数据过期归档任务实例【{}】查询到冷数据保留策略【{}】天", cInstanceId, coldRetentionPolicy);
            // 2.4、更新冷数据过期归档实例的归档范围信息
            LOGGER.info("冷数据过期归档任务实例【{}】统计归档范围...", cInstanceId);
            String strArchiveStartTime = "";
            String strArchiveEndTime = "";
            // 2.4.1、根据冷数据过期归档实例表，获取实例表中「执行日期」比当前任务执行日期小的最近一条数据。
            List<Map<String, Object>> cLastInstanceList  = cInstanceRs.search(
                    Filter.AND(
                            Filter.equal("store_type", dsType.getV()),
                            Filter.equal("status", ExpireArchiveInstanceStatus.SUCCEED.getV()),
                            Filter.less("execute_date", cInstanceExecStartTime.format(DATE_DTF))),
                    Collections.singletonList("*"),
                    1, 0, "execute_date desc");
            // With no earlier instance, there is no start bound, so everything up to the end time
            // is in range.
            if (CollectionUtils.isEmpty(cLastInstanceList)) {
                // 归档范围的结束时间 = 当前时间 - 1天 - 冷数据保留策略的天数，取当天的结束时刻
                strArchiveEndTime = cInstanceExecStartTime.minusDays(1).minusDays(coldRetentionPolicy).with(LocalTime.MAX).format(DATE_TIME_DTF);
            } else {
                strArchiveEndTime = cInstanceExecStartTime.minusDays(1).minusDays(coldRetentionPolicy).with(LocalTime.MAX).format(DATE_TIME_DTF);
                String lastStrArchiveEndTime = MapUtils.getString(cLastInstanceList.get(0), "archive_end_time");
                // The start is the day after the previous run's end, at 00:00. This makes
                // successive runs cover ranges that do not overlap. A missing or badly formatted
                // previous end throws here and is caught by the outer catch.
                strArchiveStartTime = LocalDateTime.parse(lastStrArchiveEndTime, DATE_TIME_DTF).plusDays(1).with(LocalTime.MIN).format(DATE_TIME_DTF);
            }
            LOGGER.info("冷数据过期归档任务实例【{}】归档范围【{} ~ {}】", cInstanceId, strArchiveStartTime, strArchiveEndTime);
            String finalStrArchiveStartTime = strArchiveStartTime;
            String finalStrArchiveEndTime = strArchiveEndTime;
            // The start time is written only when a start bound exists. Otherwise the column stays
            // unset.
            if (StringUtils.isBlank(strArchiveStartTime)) {
                cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {{
                    put("archive_end_time", finalStrArchiveEndTime);
                }});
            } else {
                cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {{
                    put("archive_start_time", finalStrArchiveStartTime);
                    put("archive_end_time", finalStrArchiveEndTime);
                }});
            }
            // 2.5、获取冷数据过期归档实例
            List<Map<String, Object>> cInstanceList= cInstanceRs.search(Filter.equal("id", cInstanceId),
                    Collections.singletonList("*"),
                    1, 0, "");
            // This row is read back after the range update, so cInstance carries the archive times
            // into the sub-tasks.
            Map<String, Object> cInstance = cInstanceList.get(0);
            LOGGER.info("冷数据过期归档任务实例【{}】执行当前实例...", cInstanceId);

            // 2.6、获取 archive_start_time（可能为空）~ archive_end_time 的温数据过期归档实例集合
            RecordSet wInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_instance");
            List<Map<String, Object>> wInstanceList = null;
            // Only warm instances of the same store type count. Dates are compared at day
            // precision, and each search returns at most 10000 rows.
            if (StringUtils.isBlank(strArchiveStartTime)) {
                LocalDateTime archiveEndTime = LocalDateTime.parse(strArchiveEndTime, DATE_TIME_DTF);
                wInstanceList= wInstanceRs.search(
                        Filter.AND(
                                Filter.equal("store_type", dsType.getV()),
                                Filter.lessOrEqual("execute_date", archiveEndTime.format(DATE_DTF))
                        ),
                        Collections.singletonList("*"),
                        10000, 0, "execute_date desc");
            } else {
                LocalDateTime archiveStartTime = LocalDateTime.parse(strArchiveStartTime, DATE_TIME_DTF);
                LocalDateTime archiveEndTime = LocalDateTime.parse(strArchiveEndTime, DATE_TIME_DTF);
                wInstanceList = wInstanceRs.search(Filter.AND(
                                Filter.equal("store_type", dsType.getV()),
                                Filter.lessOrEqual("execute_date", archiveEndTime.format(DATE_DTF)),
                                Filter.greaterOrEqual("execute_date", archiveStartTime.format(DATE_DTF))),
                        Collections.singletonList("*"),
                        10000, 0, "execute_date desc");
            }
            // 2.6.1、返回空集合直接退出流程，并标记该实例已执行完毕
            if (CollectionUtils.isEmpty(wInstanceList)) {
                cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.SUCCEED.getV());
                    put("description", "暂无待归档的过期冷数据");
                }});
                return;
            }

            // 2.7、校验温数据过期归档实例的执行状态是否为成功，若未成功则标记当前实例失败并退出
            for (Map<String, Object> wInstance : wInstanceList) {
                String wInstanceArchiveDate = MapUtils.getString(wInstance, "execute_date");
                // A missing status becomes 0, which is then passed to of(). The result depends on
                // how that value maps.
                ExpireArchiveInstanceStatus wStatus = ExpireArchiveInstanceStatus.of(MapUtils.getIntValue(wInstance, "status"));
                if (!wStatus.equals(ExpireArchiveInstanceStatus.SUCCEED)) {
                    cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {{
                        put("execute_start_time", cInstanceExecStartTime.format(DATE_SECOND_DTF));
                        put("execute_end_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                        put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                        put("description", String.format("温数据过期归档实例【%s】尚未执行成功, 请先重试执行该实例", wInstanceArchiveDate));
                    }});
                    return;
                }
            }

            // 2.8、获取 minio 配置信息
            Map<String, Object> datasource =  null;
            // If any key lookup throws, the run returns with only a log entry, and the instance
            // row is left RUNNING.
            try {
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
                String message = String.format("冷数据过期归档任务实例【%s】获取数据源配置异常", cInstanceId);
                LOGGER.error(message);
                KeyLogUtils.error(logLokiRs, message);
                return;
            }

            // 2.9、遍历温数据过期归档实例，生成冷数据过期归档记录并依次执行子任务
            // 冷数据过期归档实例 1:N 温数据过期归档子任务
            long wInstanceSize = wInstanceList.size();
            long wInstanceCnt = 0;
            // The counters count every warm instance, including ones skipped for having no
            // records. This is what decides hasNext.
            // Stays true when no sub-task ran with hasNext false; the instance is then closed
            // after the loops.
            boolean hasNext = true;
            for (Map<String, Object> wInstance : wInstanceList) {
                wInstanceCnt += 1;
                String wInstanceId = MapUtils.getString(wInstance, "id");
                // 根据实例ID获取温数据过期归档记录
                RecordSet wRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_record");
                List<Map<String, Object>> wRecordList = wRecordRs.search(
                        Filter.equal("instance_id", wInstanceId),
                        Collections.singletonList("*"),
                        100000, 0, "create_date");
                if (CollectionUtils.isEmpty(wRecordList)) {
                    continue;
                }
                long wRecordSize = wRecordList.size();
                long wRecordCnt = 0;
                for (Map<String, Object> wRecord : wRecordList) {
                    wRecordCnt += 1;
                    String wRecordId = MapUtils.getString(wRecord, "id");
                    long dataArchiveCnt = MapUtils.getLongValue(wRecord, "data_archive_cnt");
                    // 2.9.1、根据实例ID+温数据过期归档记录ID，检查或生成无状态的冷数据过期清理记录
                    RecordSet cRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_cold_expire_archive_record");
                    // 2.9.1.1、根据实例ID+温数据过期归档记录ID，判断冷数据过期清理记录是否创建
                    List<Map<String, Object>> cRecordList = cRecordRs.search(Filter.AND(
                                    Filter.equal("instance_id", cInstanceId),
                                    Filter.equal("warm_record_id", wRecordId)
                            ),
                            Collections.singletonList("*"),
                            1, 0, "");
                    //  2.9.1.2、若未创建，则初始化创建该冷数据清理记录。若已创建，则重置「执行开始时间」「状态」
                    if (CollectionUtils.isEmpty(cRecordList)) {
                        String finalCInstanceId = cInstanceId;
                        cRecordRs.create(new HashMap<String, Object>() {{
                            put("instance_id", finalCInstanceId);
                            put("warm_record_id", wRecordId);
                            put("execute_start_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                            put("status", ColdExpireArchiveRecordStatus.PENDING.getV());
                        }});
                        // This searches again after create() to get the new id and the warm record
                        // id the sub-task marks as archived.
                        cRecordList  = cRecordRs.search(Filter.AND(
                                        Filter.equal("instance_id", cInstanceId),
                                        Filter.equal("warm_record_id", wRecordId)),
                                Collections.singletonList("*"),
                                1, 0, "");
                    } else {
                        // 更新冷数据过期清理记录的执行开始时间、执行状态信息。
                        cRecordRs.browse(MapUtils.getString(cRecordList.get(0), "id")).update(new HashMap<String, Object>() {{
                            put("execute_start_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                            put("status", ColdExpireArchiveRecordStatus.PENDING.getV());
                        }});
                    }
                    // 2.9.2、根据冷数据过期清理记录，生成子任务并在当前线程执行
                    Map<String, Object> cRecord = cRecordList.get(0);
                    String targetArchivePath = MapUtils.getString(wRecord, "target_archive_path");
                    // This is false only for the last record of the last warm instance. If that
                    // final warm instance has no records, no sub-task ever sees false, and the
                    // instance is marked SUCCEED after the loops.
                    hasNext = wInstanceCnt < wInstanceSize || wRecordCnt < wRecordSize;
                    ColdExpireArchiveSubTask task = new ColdExpireArchiveSubTask(cInstance, cRecord, datasource, dataArchiveCnt, targetArchivePath, hasNext, atomicDataArchiveCnt);
                    // Sub-tasks run one at a time on this thread. A sub-task failure throws out of
                    // both loops, so the remaining records are not processed.
                    task.run();
                    LOGGER.info("冷数据过期归档实例【{}】提交子任务【{}】至任务调度服务执行", cInstanceId, targetArchivePath);
                }
            }
            // 没有子任务收到 hasNext=false 时，在此标记实例执行成功
            if (hasNext) {
                cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.SUCCEED.getV());
                    put("description", "");
                }});
            }
        } catch (Exception e) {
            // cInstanceId may be null if creation itself failed. In that case browse(null) is
            // called and its result depends on the record set.
            LOGGER.error("冷数据过期归档任务实例【{}】执行失败", cInstanceId, e);
            RecordSet cInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_cold_expire_archive_instance");
            cInstanceRs.browse(cInstanceId).update(new HashMap<String, Object>() {{
                put("execute_end_time", LocalDateTime.now().format(DATE_SECOND_DTF));
                put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                // This overwrites the description a failed sub-task already wrote, which included
                // its stack trace, with just the exception message.
                put("description", "实例执行失败，原因：" + e.getMessage());
            }});
        } finally {
            // 在最外层方法的 finally 块中清理
            CommonUtils.destroyMeta(meta);
        }
    }
}
