/*
 * Retries one warm-data expiry-archive instance. It marks the instance as retrying and loads the
 * store config and that store type's system database config. If either is missing, or the type is
 * neither TDengine nor InfluxDB, it records a FAILED status and returns. Otherwise it indexes the
 * instance's archive records by table, lists the source tables through a type-specific utility,
 * and creates or reuses one record per table before running a sub-task for it on this thread.
 * Every sub-task shares the instance map, the datasource map and one running archive counter; an
 * empty table list closes the instance as succeeded here.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.RetryType;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.WarmExpireArchiveRecordStatus;
import com.lanrilor.iiot.apps.storemanagement.utils.CommonUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.ISourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.InfluxdbSourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.KeyLogUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.TDengineSourceUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All work happens in run; each of the three configuration checks ends by writing FAILED with a
 * message to the instance and returning rather than throwing.
 */
public class WarmExpireArchiveRetryTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(WarmExpireArchiveRetryTask.class);

    /**
     * Instance row as a map; id, data_archive_cnt and execute_date are read from it, and it is
     * passed unchanged to every sub-task.
     */
    private final Map<String, Object> wInstance;

    /**
     * Used only for its label in log messages.
     */
    private final RetryType retryType;

    public WarmExpireArchiveRetryTask(Map<String, Object> wInstance, RetryType retryType) {
        this.wInstance = wInstance;
        this.retryType = retryType;
    }


    @Override
    public void run() {
        // Passed to every record set lookup and update below, and released in the finally block on
        // every exit path, including the early returns.
        Meta meta = null;
        try {

            // Captured once so the retrying update records when this retry began.
            LocalDateTime wInstanceExecStartTime = LocalDateTime.now();

            String wInstanceId = MapUtils.getString(wInstance, "id");
            LOGGER.info("温数据过期归档任务实例【{}】{}开始...", wInstanceId, retryType.getL());
            // 记录日志到Loki
            RecordSet logLokiRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_log_loki");

            // Seeded from the count already stored on the instance, or 0 when absent, so a retry
            // adds to earlier totals; one AtomicLong is shared by all sub-tasks, which accumulate
            // into it.
            AtomicLong atomicDataArchiveCnt = new AtomicLong(MapUtils.getLongValue(wInstance, "data_archive_cnt", 0L));

            // 更新执行实例，状态为重试中
            CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>() {{
                put("execute_start_time", wInstanceExecStartTime.format(StoreConstant.DATE_SECOND_DTF));
                // Putting null clears the end time left by the previous run while the retry is in
                // progress.
                put("execute_end_time", null);
                put("status", ExpireArchiveInstanceStatus.RETRYING.getV());
                put("description", "重试执行中...");
            }});

            LOGGER.info("温数据过期归档任务实例【{}】查询【存储管理】信息...", wInstanceId);
            RecordSet storeConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_store_config");
            // No filter, page size 1 and offset 0, so only the first store config row is ever
            // consulted.
            List<Map<String, Object>> storeConfigList = storeConfigRs.search(Filter.EMPTY_FILTER, Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(storeConfigList)) {
                String message = String.format("温数据过期归档任务实例【%s】查询【存储管理】信息异常，详情：未找到存储配置", wInstanceId);
                LOGGER.error(message);
                KeyLogUtils.error(logLokiRs, message);
                CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                    put("description", message);
                }});
                return;
            }
            Map<String, Object> storeConfig = storeConfigList.get(0);
            // default_db names the store type, and the chosen DataSourceType decides both the
            // database config lookup and the source utility.
            DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(storeConfig, "default_db"));
            if (!dsType.equals(DataSourceType.TDENGINE) && !dsType.equals(DataSourceType.INFLUXDB)) {
                String message = String.format("系统暂未支持存储类型【%s】温数据过期归档", dsType.getL2());
                LOGGER.error(message);
                KeyLogUtils.error(logLokiRs, message);
                CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                    put("description", message);
                }});
                return;
            }

            LOGGER.info("温数据过期归档任务实例【{}】查询【数据库管理】信息...", wInstanceId);
            RecordSet dbConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_db_config");
            // Selects the system database of the chosen type; password is fetched because the same
            // map is used to connect, and only the first match is kept.
            List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(new Filter[]{Filter.equal("type", dsType.getL2()), Filter.equal("is_sys_db", true)}), Arrays.asList("type", "url", "username", "password", "database"), 1, 0, "");
            if (CollectionUtils.isEmpty(dbConfigList)) {
                String message = String.format("温数据过期归档任务实例【%s】查询【数据库管理】信息异常，详情：未找到数据库配置", wInstanceId);
                LOGGER.error(message);
                KeyLogUtils.error(logLokiRs, message);
                CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                    put("description", message);
                }});
                return;
            }

            Map<String, Object> datasource = dbConfigList.get(0);
            // 日志中不输出数据库密码
            Map<String, Object> loggedDatasource = new HashMap<>(datasource);
            // The password is removed from a copy because datasource itself still needs it for
            // getTableList and for every sub-task.
            loggedDatasource.remove("password");
            LOGGER.info("温数据过期归档任务实例【{}】查询到【数据库管理】信息:【{}】", wInstanceId, loggedDatasource);

            LOGGER.info("温数据过期归档任务实例【{}】查询【温数据归档记录】...", wInstanceId);

            Map<String, Map<String, Object>> tableWRecordMap = new HashMap<>();
            RecordSet wRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_record");
            // Loads up to 10000 records of this instance ordered by create_date; when several
            // share a table, the later one in that order overwrites the earlier in
            // tableWRecordMap.
            List<Map<String, Object>> wRecordList = wRecordRs.search(
                    Filter.equal("instance_id", wInstanceId),
                    Collections.singletonList("*"),
                    10000, 0, "create_date"
            );
            if (CollectionUtils.isNotEmpty(wRecordList)) {
                for (Map<String, Object> wRecord : wRecordList) {
                    tableWRecordMap.put(MapUtils.getString(wRecord, "table"), wRecord);
                }
            }

            LOGGER.info("温数据过期归档任务实例【{}】{}当前实例...", wInstanceId, retryType.getL());
            ISourceUtils sourceUtils = null;
            if (dsType.equals(DataSourceType.TDENGINE)) {
                sourceUtils = new TDengineSourceUtils();
            } else {
                // Only INFLUXDB reaches this branch, because every other type already returned at
                // the support check.
                sourceUtils = new InfluxdbSourceUtils();
            }

            String database = MapUtils.getString(datasource, "database");

            String wInstanceExecuteDate = MapUtils.getString(wInstance, "execute_date");
            // The table list comes from the system database in datasource, so the loop covers
            // every table that source currently reports, not only those with records.
            List<String> tables = sourceUtils.getTableList(datasource);

            long tableSize = tables.size();
            // Counted before any skip so that hasNext stays tied to list position, not to how many
            // tables actually run.
            long tableCnt = 0;

            for (String table : tables) {
                tableCnt++;
                // The one datasource map is overwritten with the current table each pass; this
                // works because the sub-task runs synchronously and finishes before the next table
                // is set.
                datasource.put("table", table);
                LocalDateTime now = LocalDateTime.now();
                Map<String, Object> wRecord = null;
                if (!tableWRecordMap.containsKey(table)) {
                    String wRecordId = IdGenerator.nextId();

                    wRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_record");
                    wRecordRs.create(new HashMap<String, Object>() {{
                        put("id", wRecordId);
                        put("instance_id", wInstanceId);
                        put("database", database);
                        put("table", table);
                        put("execute_start_time", now.format(StoreConstant.DATE_SECOND_DTF));
                        put("status", WarmExpireArchiveRecordStatus.PENDING.getV());
                        // Counters start at zero for a fresh record and are left for the sub-task
                        // to fill in.
                        put("target_read_cnt", 0);
                        put("target_archive_cnt", 0);
                        put("target_delete_cnt", 0);
                        // Every new record takes the instance's execute_date as its archive date.
                        put("target_archive_date", wInstanceExecuteDate);
                    }});

                    // Re-read by id so wRecord is the stored row rather than the local map used
                    // for create.
                    List<Map<String, Object>> nRecordList = wRecordRs.search(
                            Filter.equal("id", wRecordId),
                            Collections.singletonList("*"),
                            1, 0, ""
                    );
                    wRecord = nRecordList.get(0);
                } else {
                    // A table seen in an earlier run keeps its existing record, so the retry
                    // resumes that record rather than starting a second one.
                    wRecord = MapUtils.getMap(tableWRecordMap, table);
                    WarmExpireArchiveRecordStatus wStatus = WarmExpireArchiveRecordStatus.of(MapUtils.getIntValue(wRecord, "status"));
                    // Succeeded tables are skipped; tableCnt was already incremented, so hasNext
                    // for later tables is still correct. The last table still goes to its
                    // sub-task, which skips every step of a succeeded record and closes the
                    // instance.
                    if (wStatus.equals(WarmExpireArchiveRecordStatus.SUCCEED)) {
                        if (tableCnt < tableSize) continue;
                    } else {
                        // For an unfinished record only the start time is refreshed here; its
                        // status is left for the sub-task to advance.
                        String wRecordId = MapUtils.getString(wRecord, "id");
                        CommonUtils.doWarmRecordUpdateWithRetry(meta, wInstanceId, wRecordId, new HashMap<String, Object>() {{
                            put("execute_start_time", now.format(StoreConstant.DATE_SECOND_DTF));
                        }});
                    }
                }

                // False only for the last table in the list, e.g. with 3 tables it is true, true,
                // false; the last table is never skipped, so its sub-task receives false.
                boolean hasNext = tableCnt < tableSize;
                // Calling run directly executes the sub-task on this thread, so tables are
                // processed one after another and the loop waits for each.
                new WarmExpireArchiveSubTask(wInstance, wRecord, datasource, hasNext, atomicDataArchiveCnt).run();
                LOGGER.info("温数据过期归档实例【{}】提交子任务【{}.{}】至任务调度服务{}", wInstanceId, database, table, retryType.getL());
            }
            // 没有表时没有子任务收尾，在此标记实例执行成功
            if (tables.isEmpty()) {
                // Runs only when the source reported no tables, since otherwise the last table's
                // sub-task receives hasNext false.
                CommonUtils.doWarmInstanceUpdateWithRetry(meta, wInstanceId, new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.SUCCEED.getV());
                    put("description", "暂无待归档的过期温数据");
                }});
            }
        } finally {
            // Runs after success, early return or exception alike, so the Meta is released exactly
            // once per run.
            CommonUtils.destroyMeta(meta);
        }
    }
}
