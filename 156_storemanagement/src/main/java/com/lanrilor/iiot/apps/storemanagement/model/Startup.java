/*
 * Runs the store management service's startup and shutdown through calls on other engine models.
 * startUp registers the app, records the deployment mode, creates the default storage config,
 * initialises the store models and schedules a disk check every 60000 ms. When the mode is not
 * SINGLE it also subscribes to store-model sync, then reports startup success. After that it
 * checks the PowerJob server, initialises a worker, and submits the warm and cold expire-archive
 * jobs. Each job is submitted only when its Redis key is absent, and the returned job ID is then
 * saved under that key. stop cancels the disk-check schedule and shuts down the shared task
 * executor.
 */
package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.tasks.TaskExecutor;
import com.lanrilor.iiot.apps.storemanagement.utils.CommonUtils;
import com.lanrilor.iiot.apps.storemanagement.utils.PowerJobUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.common.request.http.SaveJobInfoRequest;
import tech.powerjob.common.response.ResultDTO;
import tech.powerjob.worker.PowerJobWorker;

@SDK.Model(name = "iiot_store_management_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "存储管理服务启动模型")
public class Startup {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     * The system-configuration RecordSet is cached here and shared by all instances.
     */
    static RecordSet configRs = null;

    public static Meta meta;

    public void startUp(RecordSet rs) {

        // This is overwritten on every startUp call and, being static, is shared by all instances.
        Startup.meta = rs.getMeta();

        // The configuration is fetched only on the first call; later calls reuse the cached
        // RecordSet.
        if (configRs == null) {
            configRs = rs.getMeta().get("iiot_system_configuration", new String[0]);
        }

        // 1、注册应用
        rs.getMeta().get("iiot_base_monitor", new String[0]).call("initApp", new Object[]{"iiot_store_management"});
        // 2、判断部署模式
        StoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        // 3、初始化【默认存储】
        rs.getMeta().get(StoreConstant.MODEL_IIOT_STORE_CONFIG, new String[0]).call("createDefault", new Object[0]);
        logger.info("存储管理服务-->初始化存储配置完成");
        // 4、初始化【存储模型】数据
        rs.getMeta().get(StoreConstant.MODEL_IIOT_STORE_CONFIG, new String[0]).call("init", new Object[0]);
        logger.info("存储管理服务-->初始化存储模型完成");
        // 5、磁盘检测任务(每分钟执行)
        rs.getMeta().get("iiot_task_scheduler", new String[0]).call("cycle", new Object[]{"iiot_store_config.checkDish", "iiot_store_config", "checkDish", 60000, null});
        logger.info("存储管理服务-->磁盘检测任务启动完成");
        // 6、非单机部署时启动订阅存储模型同步
        if (!"SINGLE".equals(StoreConstant.DEPLOYMENT)) {
            // 集群模式
            logger.info("存储管理服务-->当前为分布式部署，开始订阅存储模型同步");
            // DEPLOYMENT was just assigned, and a missing engine.run.mode defaults to SINGLE,
            // which skips this branch. Any other value, including a different letter case such as
            // "single", subscribes to the channel.
            rs.getMeta().get("iiot_task_scheduler", new String[0])
                    .call("realTimeTaskWithArgs", new Object[]{"iiot_store_async", "init", null, Collections.singletonList(StoreConstant.RedisKey.STORE_MODEL_ASYNC_CHANNEL)});
            logger.info("存储管理服务-->启动存储模型同步完成");
        }
        // 7、状态更新为启动成功
        rs.getMeta().get("iiot_base_monitor", new String[0]).call("updateAppStartupStatus", new Object[]{"iiot_store_management", "执行成功", ""});

        /**
         * TASKS START
         */

        // 1、注册PowerJobWorker
        /**
         * PowerJob Start
         */
        logger.info("检查【PowerJobServer】启动状态开始...");
        // Success was already reported above, so a PowerJob failure from here on only logs and
        // returns; the reported status stays "执行成功".
        try {
            PowerJobUtils.getClient();
        } catch (Exception e) {
            logger.error("【PowerJobServer】启动状态异常, 详情:\n", e);
            // Returning here skips worker registration and both archive-job submissions.
            return;
        }
        logger.info("检查【PowerJobServer】启动状态结束...");
        // 注册工作器
        logger.info("注册【PowerJobWorker】开始...");
        try {
            PowerJobWorker worker = PowerJobUtils.getWorker();
            // If init throws, the method returns before either archive job is submitted.
            worker.init();
        } catch (Exception e) {
            logger.error("注册【PowerJobWorker】失败, 详情:\n", e);
            return;
        }
        logger.info("注册【PowerJobWorker】结束...");
        /**
         * PowerJob End
         */

        // RedisUtils
        RecordSet redisRs = rs.getMeta().get(StoreConstant.MODEL_IIOT_REDIS_UTILS, new String[0]);

        /**
         * 初始化过期归档任务 Start
         */
        // 初始化【历史工况温数据过期归档】任务
        logger.info("确认是否启动历史工况温数据过期归档任务开始...");
        // Three nested try blocks separate three failures: the Redis lookup, the job submission
        // and saving the job ID. Each one only logs, so the cold-job block below still runs
        // whatever happens here.
        try {
            // The cast unboxes a Boolean, so a null result throws NullPointerException, which the
            // outer catch logs.
            boolean isExists = (Boolean) redisRs.call("exists", new Object[]{StoreConstant.RedisKey.WARM_TAG_VALUE_EXPIRE_ARCHIVE_TASK});
            // 若不存在，提交历史工况温数据过期归档任务至PowerJobServer
            // 若存在，跳过
            if (!isExists) {
                try {
                    SaveJobInfoRequest request = CommonUtils.makeWarmTagValueExpireArchiveTaskRequest();
                    // getClient is called again here; the earlier call in this method only proved
                    // that it did not throw.
                    ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);
                    // 判断提交结果
                    if (!saveRes.isSuccess()) {
                        logger.error("提交历史工况温数据过期归档任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    } else {
                        // 提交任务成功，记录任务ID至Redis
                        try {
                            // getData holds the saved job's ID as a Long. String.valueOf turns it
                            // into text and gives "null" if the data is null.
                            String taskId = String.valueOf((Object) saveRes.getData());
                            // Once this key is written, later startups find it and skip submitting
                            // again. If the write fails, the job is already on the server but the
                            // key is still absent, so the next startup submits another job.
                            redisRs.call("setString", new Object[]{StoreConstant.RedisKey.WARM_TAG_VALUE_EXPIRE_ARCHIVE_TASK, taskId, 0});
                        } catch (Exception e) {
                            logger.error("提交历史工况温数据过期归档任务至PowerJobServer保存TaskID至Redis失败，详情:\n", e);
                        }
                    }
                } catch (Exception e) {
                    logger.error("提交历史工况温数据过期归档任务至PowerJobServer异常，详情:\n", e);
                }
            }
        } catch (Exception e) {
            logger.error("确认是否启动历史工况温数据过期归档任务异常，详情:\n", e);
        }
        logger.info("确认是否启动历史工况温数据过期归档任务结束...");


        // 初始化【历史工况冷数据过期归档】任务
        logger.info("确认是否启动历史工况冷数据过期归档任务开始...");
        // The cold job follows the same flow as the warm block above, using the cold Redis key and
        // request builder.
        try {
            boolean isExists = (Boolean) redisRs.call("exists", new Object[]{StoreConstant.RedisKey.COLD_TAG_VALUE_EXPIRE_ARCHIVE_TASK});
            // 若不存在，提交历史工况冷数据过期归档任务至PowerJobServer
            // 若存在，跳过
            if (!isExists) {
                try {
                    SaveJobInfoRequest request = CommonUtils.makeColdTagValueExpireArchiveTaskRequest();
                    ResultDTO<Long> saveRes = PowerJobUtils.getClient().saveJob(request);
                    // 判断提交结果
                    if (!saveRes.isSuccess()) {
                        logger.error("提交历史工况冷数据过期归档任务至PowerJobServer失败，详情：{}", saveRes.getMessage());
                    } else {
                        // 提交任务成功，记录任务ID至Redis
                        try {
                            String taskId = String.valueOf((Object) saveRes.getData());
                            redisRs.call("setString", new Object[]{StoreConstant.RedisKey.COLD_TAG_VALUE_EXPIRE_ARCHIVE_TASK, taskId, 0});
                        } catch (Exception e) {
                            logger.error("提交历史工况冷数据过期归档任务至PowerJobServer保存TaskID至Redis失败，详情:\n", e);
                        }
                    }
                } catch (Exception e) {
                    logger.error("提交历史工况冷数据过期归档任务至PowerJobServer异常，详情:\n", e);
                }
            }
        } catch (Exception e) {
            logger.error("确认是否启动历史工况冷数据过期归档任务异常，详情:\n", e);
        }
        logger.info("确认是否启动历史工况冷数据过期归档任务结束...");
        // 初始化 归档任务 End

        /**
         * TASKS END
         */
    }

    /**
     * The cancel id "iiot_store_config.checkDish" must stay identical to the id passed to cycle in
     * startUp, or the disk check keeps running.
     */
    public void stop(RecordSet rs) {
        // 1、停止定时任务
        rs.getMeta().get("iiot_task_scheduler", new String[0]).call("cancel", new Object[]{"iiot_store_config.checkDish"});
        // 2、关闭线程池
        logger.info("关闭线程池开始...");
        TaskExecutor.getExecutorService().shutdown();
        logger.info("关闭线程池结束...");
    }

}
