/*
 * Archives warm TDengine tag values that have passed the retention window into MinIO object
 * storage, as a PowerJob job. It reads the first store-config row, requires TDengine as the
 * default store and a retention of 0 to 2000 days, and turns that into a cutoff time. It then
 * finds the system database connection and walks databases, supertables and tables, keeping only
 * the sie_iiot database and supertables prefixed device_tag_value_. Each table is archived by a
 * TDengineArchiveTask on the shared TaskExecutor pool, and each supertable waits for all of its
 * tables before the next one starts. A Meta created at the start is registered with
 * BaseContextHandler and is flushed and closed at the end.
 */
package com.lanrilor.iiot.apps.storemanagement.processors;

import com.lanrilor.iiot.apps.storemanagement.common.DataSourceType;
import com.lanrilor.iiot.apps.storemanagement.common.MinioSink;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.common.TDengineSource;
import com.lanrilor.iiot.apps.storemanagement.model.Startup;
import com.lanrilor.iiot.apps.storemanagement.tasks.TDengineArchiveTask;
import com.lanrilor.iiot.apps.storemanagement.tasks.TaskExecutor;
import com.lanrilor.iiot.apps.storemanagement.utils.TDengineUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.Tuple;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

/**
 * PowerJob: WarmTagValueExpireArchiveProcessor
 *
 *          温数据 归档处理
 */
@SuppressWarnings("Duplicates")
public class WarmTagValueExpireArchiveProcessor implements BasicProcessor {

    /**
     * Each message is written both here and to the PowerJob OmsLogger, so it shows in the local
     * log and in the job instance log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WarmTagValueExpireArchiveProcessor.class);

    /**
     * Each missing or invalid setting returns a failed ProcessResult at once. An exception thrown
     * while archiving a single table is only logged, so the job can still report success when some
     * tables failed.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        String pjJobId = taskContext.getJobId().toString();
        String pjInstanceId = taskContext.getInstanceId().toString();
        LOGGER.info("温数据归档任务【{}】实例【{}】执行开始...", pjJobId, pjInstanceId);
        omsLogger.info("温数据归档任务【{}】实例【{}】执行开始...", pjJobId, pjInstanceId);
        // Declared outside the try so the finally block can release it, and left null if
        // createNewMeta throws.
        Meta meta = null;
        try {
            // 1.创建元数据信息
            meta = Startup.meta.createNewMeta();
            // Registered here and removed in the finally block. The worker tasks receive the Meta
            // as an explicit constructor argument instead.
            BaseContextHandler.setMeta(meta);
            // 2.查询存储管理信息
            LOGGER.info("温数据归档任务【{}】实例【{}】查询【存储管理】信息...", pjJobId, pjInstanceId);
            omsLogger.info("温数据归档任务【{}】实例【{}】查询【存储管理】信息...", pjJobId, pjInstanceId);
            final RecordSet storeConfigRs = meta.get("iiot_store_config");
            // Only the first returned row is used as the store configuration.
            List<Map<String, Object>> storeConfigList = storeConfigRs.search(Filter.EMPTY_FILTER,
                    Collections.singletonList("*"), 1, 0, "");
            if (Objects.isNull(storeConfigList) || storeConfigList.isEmpty()) {
                LOGGER.error("温数据归档任务【{}】实例【{}】查询【存储管理】信息异常", pjJobId, pjInstanceId);
                omsLogger.error("温数据归档任务【{}】实例【{}】查询【存储管理】信息异常", pjJobId, pjInstanceId);
                return new ProcessResult(false, String.format("温数据归档任务【%s】实例【%s】查询【存储管理】信息异常",
                        pjJobId, pjInstanceId));
            }
            Map<String, Object> storeConfig = storeConfigList.get(0);
            // 3.获取默认数据存储类型
            DataSourceType dsType = DataSourceType.ofL2(MapUtils.getString(storeConfig, "default_db"));
            // ofL2 maps the default_db value to a DataSourceType, and only TDENGINE continues. The
            // archiving below relies on TDengine-specific listing and source classes.
            if (!dsType.equals(DataSourceType.TDENGINE)) {
                LOGGER.error("温数据归档任务【{}】实例【{}】暂不支持数据存储类型【{}】", pjJobId, pjInstanceId,
                        dsType.getL2());
                omsLogger.error("温数据归档任务【{}】实例【{}】暂不支持数据存储类型【{}】", pjJobId, pjInstanceId,
                        dsType.getL2());
                return new ProcessResult(false, String.format("温数据归档任务【%s】实例【%s】暂不支持数据存储类型【%s】",
                        pjJobId, pjInstanceId, dsType.getL2()));
            }
            // 4.获取默认温数据保留策略
            int warmRetentionPolicy = MapUtils.getIntValue(storeConfig, "warm_retention_policy");
            // MapUtils.getIntValue yields 0 when the key is missing or cannot be converted. So an
            // absent policy passes this 0..2000 check and archives everything up to the end of
            // yesterday.
            if (warmRetentionPolicy < 0 || warmRetentionPolicy > 2000) {
                LOGGER.error("温数据归档任务【{}】实例【{}】查询到非法温数据保留策略【{}】天", pjJobId, pjInstanceId,
                        warmRetentionPolicy);
                omsLogger.error("温数据归档任务【{}】实例【{}】查询到非法温数据保留策略【{}】天", pjJobId, pjInstanceId,
                        warmRetentionPolicy);
                return new ProcessResult(false, String.format("温数据归档任务【%s】实例【%s】查询到非法温数据保留策略【%s】天",
                        pjJobId, pjInstanceId, warmRetentionPolicy));
            }
            // 历史时间前一天最大值过期时间点
            LocalDateTime now = LocalDateTime.now().minusDays(1).with(LocalTime.MAX);
            // 计算出具体归档前一天的某一时刻
            LocalDateTime expireTime = now.minusDays(warmRetentionPolicy);
            // 设置归档时间范围
            Tuple<String, String> timeRange = new Tuple<>("", expireTime.format(StoreConstant.DATE_TIME_DTF));
            // The cutoff is the last instant of yesterday (LocalTime.MAX) moved back by the
            // retention days. Example: with a policy of 30 run on day D, the cutoff is
            // 23:59:59.999999999 of day D-31. This formatted cutoff becomes the second element of
            // timeRange, the range bound handed to each TDengineSource.
            LOGGER.info("温数据归档任务【{}】实例【{}】查询到温数据保留策略【{}】天，具体时间点【{}】...",
                    pjJobId, pjInstanceId, warmRetentionPolicy, expireTime.format(StoreConstant.DATE_TIME_DTF));
            omsLogger.info("温数据归档任务【{}】实例【{}】查询到温数据保留策略【{}】天，具体时间点【{}】...",
                    pjJobId, pjInstanceId, warmRetentionPolicy, expireTime.format(StoreConstant.DATE_TIME_DTF));
            // 5.查询数据库管理
            LOGGER.info("温数据归档任务【{}】实例【{}】查询【数据库管理】信息...", pjJobId, pjInstanceId);
            omsLogger.info("温数据归档任务【{}】实例【{}】查询【数据库管理】信息...", pjJobId, pjInstanceId);
            final RecordSet dbConfigRs = meta.get("iiot_db_config");
            // Selects the system database registered for the same type as the default store,
            // reading only its connection fields.
            List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(
                    Filter.equal("type", dsType.getL2()),
                    Filter.equal("is_sys_db", true)
            ), Arrays.asList("type", "url", "database", "username", "password"), 1, 0, "");
            // Without a system database entry there is no connection for listing tables, so the
            // job fails here.
            if (Objects.isNull(dbConfigList) || dbConfigList.isEmpty()) {
                LOGGER.error("温数据归档任务【{}】实例【{}】查询数据存储类型【{}】信息异常", pjJobId, pjInstanceId,
                        dsType.getL2());
                omsLogger.error("温数据归档任务【{}】实例【{}】查询数据存储类型【{}】信息异常", pjJobId, pjInstanceId,
                        dsType.getL2());
                return new ProcessResult(false,
                        String.format("温数据归档任务【%s】实例【%s】查询数据存储类型【%s】信息异常", pjJobId, pjInstanceId,
                                dsType.getL2()));
            }
            Map<String, Object> datasource = dbConfigList.get(0);
            String dsUrl = MapUtils.getString(datasource, "url");
            String dsUser = MapUtils.getString(datasource, "username");
            String dsPassword = MapUtils.getString(datasource, "password");
            // 6.执行温数据归档
            LOGGER.info("温数据归档任务【{}】实例【{}】执行温数据归档开始...", pjJobId, pjInstanceId);
            omsLogger.info("温数据归档任务【{}】实例【{}】执行温数据归档开始...", pjJobId, pjInstanceId);
            // DataSink目标存储配置
            String endpoint = ConfigUtils.get("minio.endpoint");
            String accessKey = ConfigUtils.get("minio.accessKey");
            String secretKey = ConfigUtils.get("minio.secretKey");
            // The bucket falls back to store-management-archive when the key is absent. The
            // endpoint and keys above are read with no default.
            String bucketName = ConfigUtils.getOrDefault("minio.store-management-archive.bucketName",
                    "store-management-archive");
            // meta is reassigned after its null initialisation, so the lambda below cannot capture
            // it directly. This effectively final copy is what the tasks receive.
            Meta finalMeta = meta;
            List<String> dbNameList = TDengineUtils.getDatabaseList(datasource);
            // Every database is listed, but only sie_iiot is archived.
            for (String dbName : dbNameList) {
                // 暂时只针对sie_iiot数据库归档
                if (!dbName.equals("sie_iiot")) {
                    continue;
                }
                // The database is written into the connection map before getStableList, so
                // supertables are listed from that database. It is also the value every task of
                // this pass is built with.
                datasource.put("database", dbName);
                List<String> sTableList = TDengineUtils.getStableList(datasource);
                for (String sTable : sTableList) {
                    if (!sTable.startsWith("device_tag_value_")) {
                        continue;
                    }
                    List<String> tableList = TDengineUtils.getTableList(datasource, sTable);
                    // The latch holds one count per child table and is awaited after all
                    // submissions. Supertables are therefore handled one after another while their
                    // tables run in parallel. An empty table list gives a zero count, and await
                    // returns at once.
                    CountDownLatch countDownLatch = new CountDownLatch(tableList.size());
                    for (String table : tableList) {
                        // 提交任务执行
                        TaskExecutor.getExecutorService().execute(() -> {
                            try {
                                // Each task builds its own source and sink, so no connection is
                                // shared between threads. The source is bounded by the same
                                // timeRange for every table.
                                TDengineSource dataSource = new TDengineSource(dsUrl, dsUser, dsPassword, dbName,
                                        sTable, table, timeRange);
                                MinioSink dataSink = new MinioSink(endpoint, accessKey, secretKey, bucketName);
                                new TDengineArchiveTask(finalMeta, pjJobId, pjInstanceId, dataSource, dataSink).run();
                                LOGGER.info("温数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】执行温数据归档成功",
                                        pjJobId, pjInstanceId, dbName, sTable, table);
                                omsLogger.info("温数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】执行温数据归档成功",
                                        pjJobId, pjInstanceId, dbName, sTable, table);
                            } catch (Exception e1) {
                                // The failure stays inside this task. The other tables keep
                                // running and the latch is still released below. SLF4J prints the
                                // trailing exception as a stack trace because it is the extra
                                // argument after the five placeholders.
                                LOGGER.error("温数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】执行温数据归档失败，详情:\n",
                                        pjJobId, pjInstanceId, dbName, sTable, table, e1);
                                omsLogger.error("温数据归档任务【{}】实例【{}】针对【{}】.【{}】.【{}】执行温数据归档失败，详情:\n",
                                        pjJobId, pjInstanceId, dbName, sTable, table, e1);
                            } finally {
                                // Counting down in finally lets await return even when a task
                                // throws. Without it, one failing table would block the job
                                // forever.
                                countDownLatch.countDown();
                            }
                        });
                    }
                    // 阻塞，等待提交的线程任务执行完毕
                    countDownLatch.await();
                }
            }
            LOGGER.info("温数据归档任务【{}】实例【{}】执行温数据归档结束...", pjJobId, pjInstanceId);
            omsLogger.info("温数据归档任务【{}】实例【{}】执行温数据归档结束...", pjJobId, pjInstanceId);
            // Reached only after every matching supertable's latch has been released.
            return new ProcessResult(true, String.format("温数据归档任务【%s】实例【%s】执行成功", pjJobId, pjInstanceId));
        } catch (Exception e) {
            // Catches failures from the configuration queries and the database/table listing, plus
            // an InterruptedException from await.
            LOGGER.error("温数据归档任务【{}】实例【{}】执行温数据归档失败, 详情:\n", pjJobId, pjInstanceId, e);
            omsLogger.error("温数据归档任务【{}】实例【{}】执行温数据归档失败, 详情:\n", pjJobId, pjInstanceId, e);
            return new ProcessResult(false, String.format("温数据归档任务【%s】实例【%s】执行温数据归档失败, 详情: %s", pjJobId,
                    pjInstanceId, e.getMessage()));
        } finally {
            // 流程收尾
            if (!Objects.isNull(meta)) {
                // The context entry is removed before the Meta is flushed and closed. This runs on
                // every return path once the Meta exists.
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
        }
    }
}
