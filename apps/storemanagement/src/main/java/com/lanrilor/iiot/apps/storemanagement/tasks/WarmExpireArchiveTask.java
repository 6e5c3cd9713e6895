/*
 * Runs one warm-data expiry archive pass for the L2 store named in the store config. It records an
 * instance row, checks the warm retention policy against configured bounds and works out the
 * archive time window. It then runs one sub-task per table of the system database, one after
 * another on this thread. The instance moves from PENDING to RUNNING, and each sub-task receives
 * the re-read instance row, its own record row, the shared datasource map and one AtomicLong
 * counter. An empty table list marks the instance SUCCEED here; any exception marks it FAILED with
 * the exception message, and meta is destroyed in every case.
 */
package com.lanrilor.iiot.apps.storemanagement.tasks;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.WarmExpireArchiveRecordStatus;
import com.lanrilor.iiot.apps.storemanagement.utils.CommonUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.ISourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.InfluxdbSourceUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.KeyLogUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.SysConfigUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.TDengineSourceUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Each call to run creates a new instance row, so two runs on the same day produce two separate
 * instance rows.
 */
public class WarmExpireArchiveTask implements Runnable {

    private final static Logger LOGGER = LoggerFactory.getLogger(WarmExpireArchiveTask.class);

    /**
     * Only read here: default_db selects the store type, and warm_retention_policy gives the
     * retention in days.
     */
    private final Map<String, Object> storeConfig;

    public WarmExpireArchiveTask(Map<String, Object> storeConfig) {
        this.storeConfig = storeConfig;
    }

    @Override
    public void run() {
        String wInstanceId = null;
        Meta meta = null;
        try {
            LocalDateTime wInstanceExecStartTime = LocalDateTime.now();
            LOGGER.info("温数据过期归档任务【{}】执行开始...", wInstanceExecStartTime.format(StoreConstant.DATE_DTF));

            // Used only as the target of KeyLogUtils.error, so key failures are written there as
            // well as to the logger.
            RecordSet logLokiRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_log_loki");

            // Starts at zero and is handed by reference to every sub-task of this run.
            AtomicLong atomicDataArchiveCnt = new AtomicLong(0);
            // The same type supplies the store_type code stored on instances, the L2 type used to
            // look up the database config, and the choice of source utility below.
            DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(storeConfig, "default_db"));

            RecordSet wInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_instance");
            // create takes a list with one row, and the id of the new instance is read from its
            // result.
            final RecordSet wInstanceResult = wInstanceRs.create(new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("store_type", dsType.getV());
                    put("execute_date", wInstanceExecStartTime.format(StoreConstant.DATE_DTF));
                    put("execute_start_time", wInstanceExecStartTime.format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.PENDING.getV());
                }});
            }});
            wInstanceId = wInstanceResult.getId();
            LOGGER.info("温数据过期归档任务【{}】负责执行【{}】温数据归档...", wInstanceId, wInstanceExecStartTime.format(StoreConstant.DATE_DTF));

            // The status is written in a second step after create, so the row passes through
            // PENDING before RUNNING.
            wInstanceRs.browse(wInstanceId).update(new HashMap<String, Object>() {{
                put("status", ExpireArchiveInstanceStatus.RUNNING.getV());
            }});

            //数据库配置信息
            LOGGER.info("温数据过期归档任务实例【{}】查询【数据库管理】信息...", wInstanceId);
            RecordSet dbConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_db_config");
            // Only the first system database config whose type matches the store's L2 type is
            // used. If none is found, the task logs and throws, and the instance is marked FAILED.
            List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(
                    Filter.equal("type", dsType.getL2())
                    , Filter.equal("is_sys_db", true)
                    )
                    , Arrays.asList("type", "url", "username", "password", "database")
                    , 1, 0, "");
            if (CollectionUtils.isEmpty(dbConfigList)) {
                final String message = String.format("温数据过期归档任务实例【%s】查询【数据库管理】信息异常，详情：未找到数据库配置", wInstanceId);
                LOGGER.error(message);
                KeyLogUtils.error(logLokiRs, message);
                throw new IllegalStateException(message);
            }

            Map<String, Object> datasource = dbConfigList.get(0);
            //日志中不输出数据库密码
            Map<String, Object> loggableDatasource = datasource == null ? null : new HashMap<>(datasource);
            if (loggableDatasource != null) {
                loggableDatasource.remove("password");
            }
            LOGGER.info("温数据过期归档任务实例【{}】查询到【数据库管理】信息:【{}】", wInstanceId, loggableDatasource);


            //查询温数据保留策略
            LOGGER.info("温数据过期归档任务实例【{}】查询及校验温数据保留策略...", wInstanceId);
            String strMaxWarmRetentionPolicy = null;
            String strMinWarmRetentionPolicy = null;
            int warmRetentionPolicy = -1;
            try {
                // MapUtils.getIntValue returns 0 when the key is missing or not numeric, and 0
                // fails the minimum check under the default bounds.
                warmRetentionPolicy = MapUtils.getIntValue(storeConfig, "warm_retention_policy");

                strMaxWarmRetentionPolicy = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.max_warm_retention_policy", "2000");
                // The bounds default to 10 and 2000 days when the system keys are absent. With
                // those defaults, a policy of 30 passes and a policy of 5 is rejected.
                int maxWarmRetentionPolicy = Integer.parseInt(strMaxWarmRetentionPolicy);
                strMinWarmRetentionPolicy = SysConfigUtils.getByKeyOrDefault("expire_archive_instance.min_warm_retention_policy", "10");
                int minWarmRetentionPolicy = Integer.parseInt(strMinWarmRetentionPolicy);

                if (warmRetentionPolicy < minWarmRetentionPolicy || warmRetentionPolicy > maxWarmRetentionPolicy) {
                    final String message = String.format("温数据过期归档任务实例【%s】校验温数据保留策略【%s】异常", wInstanceId, warmRetentionPolicy);
                    LOGGER.error(message);
                    KeyLogUtils.error(logLokiRs, message);
                    throw new IllegalStateException(message);
                }
            } catch (Exception e) {
                // If a configured bound is not an integer, parseInt throws and control reaches
                // this point. The range check also lands here, and this path rethrows so the
                // outer catch marks the instance FAILED.
                final String message = String.format("温数据过期归档任务实例【%s】查询到温数据保留策略【%s】天, 取值范围【%s ~ %s】异常, 详情：%s", wInstanceId, warmRetentionPolicy, strMinWarmRetentionPolicy, strMaxWarmRetentionPolicy, e.getMessage());
                LOGGER.error(message, e);
                KeyLogUtils.error(logLokiRs, message);
                throw new IllegalStateException(message, e);
            }
            LOGGER.info("温数据过期归档任务实例【{}】查询到温数据保留策略【{}】天", wInstanceId, warmRetentionPolicy);


            //统计归档范围
            LOGGER.info("温数据过期归档任务实例【{}】统计归档范围...", wInstanceId);
            String strArchiveStartTime = "";
            String strArchiveEndTime = "";
            // Looks up the most recent earlier instance for this store type: execute_date must be
            // strictly before today, so instances created earlier on the same day are skipped.
            // Status is not filtered, so a FAILED instance that has archive_end_time still sets
            // the start of this window.
            List<Map<String, Object>> wLastInstanceList = wInstanceRs.search(Filter.AND(
                    Filter.equal("store_type", dsType.getV())
                    , Filter.less("execute_date", wInstanceExecStartTime.format(StoreConstant.DATE_DTF))), Collections.singletonList("*"), 1, 0, "execute_date desc");
            if (CollectionUtils.isEmpty(wLastInstanceList) || StringUtils.isBlank(MapUtils.getString(wLastInstanceList.get(0), "archive_end_time"))) {
                // With no earlier instance for this store type, or one without archive_end_time,
                // only an end bound is set and the
                // start stays empty. The end bound is the last moment of the day (yesterday minus
                // the retention days). Example: a run on 2024-05-20 with a retention of 30 days
                // ends at 2024-04-19 23:59:59.
                strArchiveEndTime = wInstanceExecStartTime.minusDays(1).minusDays(warmRetentionPolicy).with(LocalTime.MAX).format(StoreConstant.DATE_TIME_DTF);
            } else {
                // The end bound is computed the same way as in the first branch. Example: a
                // previous end of day D 23:59:59 gives a start of day D+1 00:00:00.
                strArchiveEndTime = wInstanceExecStartTime.minusDays(1).minusDays(warmRetentionPolicy).with(LocalTime.MAX).format(StoreConstant.DATE_TIME_DTF);
                String lastStrArchiveEndTime = MapUtils.getString(wLastInstanceList.get(0), "archive_end_time");
                // The next window starts at 00:00 on the day after the previous instance's
                // archive_end_time, so consecutive windows neither overlap nor leave a gap. An
                // earlier instance without archive_end_time is handled by the branch above.
                strArchiveStartTime = LocalDateTime.parse(lastStrArchiveEndTime, StoreConstant.DATE_TIME_DTF).plusDays(1).with(LocalTime.MIN).format(StoreConstant.DATE_TIME_DTF);
            }
            LOGGER.info("温数据过期归档任务实例【{}】归档范围【{} ~ {}】", wInstanceId, strArchiveStartTime, strArchiveEndTime);

            //更新实例
            final String finalStrArchiveStartTime = strArchiveStartTime;
            final String finalStrArchiveEndTime = strArchiveEndTime;
            // A blank start time means the first run for this store type, or an earlier instance
            // without archive_end_time. In that case only
            // archive_end_time is written, and archive_start_time stays unset on the instance.
            if (StringUtils.isBlank(strArchiveStartTime)) {
                wInstanceRs.browse(wInstanceId).update(new HashMap<String, Object>() {{
                    put("archive_end_time", finalStrArchiveEndTime);
                }});
            } else {
                wInstanceRs.browse(wInstanceId).update(new HashMap<String, Object>() {{
                    put("archive_start_time", finalStrArchiveStartTime);
                    put("archive_end_time", finalStrArchiveEndTime);
                }});
            }

            // Re-read after the update so that wInstance carries the archive times just written;
            // this one map is passed to every sub-task.
            List<Map<String, Object>> wInstanceList = wInstanceRs.search(Filter.equal("id", wInstanceId), Collections.singletonList("*"), 1, 0, "");
            Map<String, Object> wInstance = wInstanceList.get(0);


            LOGGER.info("温数据过期归档任务实例【{}】执行当前实例...", wInstanceId);
            ISourceUtils sourceUtils = null;
            // Any type other than TDENGINE falls through to the InfluxDB utility.
            if (dsType.equals(DataSourceType.TDENGINE)) {
                sourceUtils = new TDengineSourceUtils();
            } else {
                sourceUtils = new InfluxdbSourceUtils();
            }
            String database = MapUtils.getString(datasource, "database");
            List<String> tables = sourceUtils.getTableList(datasource);

            // Kept as long values so the comparison with tableCnt below needs no casts.
            long tableSize = tables.size();
            long tableCnt = 0;
            // An effectively final copy, because the anonymous map initializer below cannot
            // capture the reassignable wInstanceId.
            String finalWInstanceId = wInstanceId;
            for (String table : tables) {
                tableCnt++;
                // This changes the one shared datasource map. Each iteration overwrites table
                // before its sub-task runs, so each sub-task sees the table of its own iteration.
                datasource.put("table", table);

                LocalDateTime now = LocalDateTime.now();
                // The id is generated before create, so the record can be browsed and searched by
                // it without reading the create result.
                String wRecordId = IdGenerator.nextId();
                LOGGER.info("温数据过期归档实例【{}】针对【{}.{}】创建记录【{}】", wInstanceId, database, table, wRecordId);
                RecordSet wRecordRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_record");
                wRecordRs.create(new HashMap<String, Object>() {{
                    put("id", wRecordId);
                    put("instance_id", finalWInstanceId);
                    put("database", database);
                    put("table", table);
                    put("execute_start_time", now.format(StoreConstant.DATE_SECOND_DTF));
                    put("status", WarmExpireArchiveRecordStatus.PENDING.getV());
                    put("data_pre_archive_cnt", 0);
                    put("data_archive_cnt", 0);
                    put("data_delete_cnt", 0);
                    // This is the day the record was created, not a day inside the archive window.
                    put("target_archive_date", now.format(StoreConstant.DATE_DTF));
                    put("is_expire_archive", false);
                }});

                wRecordRs.browse(wRecordId).update(new HashMap<String, Object>() {{
                    put("status", WarmExpireArchiveRecordStatus.RUNNING.getV());
                }});

                // Re-read so the sub-task gets the full stored row, including its RUNNING status.
                List<Map<String, Object>> wRecordList = wRecordRs.search(Filter.equal("id", wRecordId), Collections.singletonList("*"), 1, 0, "");
                Map<String, Object> wRecord = wRecordList.get(0);

                LOGGER.info("温数据过期归档实例【{}】提交子任务【{}.{}】准备执行", wInstanceId, database, table);

                //同步执行子任务
                boolean hasNext = tableCnt < tableSize;
                // run is called directly, so the loop waits for each table. An exception from a
                // sub-task ends the loop, leaves the remaining tables without records and goes to
                // the outer catch, which marks the instance FAILED.
                new WarmExpireArchiveSubTask(wInstance, wRecord, datasource, hasNext, atomicDataArchiveCnt).run();
                LOGGER.info("温数据过期归档实例【{}】提交子任务【{}.{}】至任务调度服务执行", wInstanceId, database, table);
            }
            // 没有表时没有子任务收尾，在此标记实例执行成功
            if (tables.isEmpty()) {
                // This is the only SUCCEED write in this method. When tables exist, the method
                // itself writes no end time or final status for the instance.
                wInstanceRs.browse(wInstanceId).update(new HashMap<String, Object>() {{
                    put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                    put("status", ExpireArchiveInstanceStatus.SUCCEED.getV());
                    put("description", "暂无待归档的过期温数据");
                }});
            }
        } catch (Exception e) {
            LOGGER.error("温数据过期归档任务实例【{}】执行失败", wInstanceId, e);

            // Fetched again because the record set from the try block is out of scope here.
            RecordSet wInstanceRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_warm_expire_archive_instance");
            wInstanceRs.browse(wInstanceId).update(new HashMap<String, Object>() {{
                put("execute_end_time", LocalDateTime.now().format(StoreConstant.DATE_SECOND_DTF));
                put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                // The description carries only the exception message, so the text of the
                // IllegalStateException thrown above ends up on the instance row.
                put("description", "实例执行失败，原因：" + e.getMessage());
            }});
        } finally {
            //销毁meta
            CommonUtils.destroyMeta(meta);
        }
    }

}
