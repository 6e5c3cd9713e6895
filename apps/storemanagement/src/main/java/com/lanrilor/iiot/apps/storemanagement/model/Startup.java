package com.lanrilor.iiot.apps.storemanagement.model;

import com.lanrilor.iiot.apps.storemanagement.common.ExpireArchiveInstanceStatus;
import com.lanrilor.iiot.apps.storemanagement.common.StoreConstant;
import com.lanrilor.iiot.apps.storemanagement.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startup and shutdown hooks for the store-management service. They register its scheduled tasks
 * and set the deployment and replica globals.
 */
@SDK.Model(name = "iiot_store_management_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "存储管理服务启动模型")
public class Startup extends Model {

    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    public static Meta meta;

    public void startUp(RecordSet rs) {
        Startup.meta = rs.getMeta();
        // All steps share one try block. The first exception logs and skips every later step,
        // including the startup-status update, the archive tasks and the stale-instance reset.
        try {
            // 初始化应用启动信息
            RecordSet baseMonitorRs = CommonUtils.getRecordSetByModelName(rs, "iiot_base_monitor");
            baseMonitorRs.call("initApp", "iiot_store_management");

            // 初始化存储配置
            RecordSet storeConfigRs = CommonUtils.getRecordSetByModelName(rs, "iiot_store_config");
            // Default store configuration is created before init, which builds the store models
            // from that configuration.
            storeConfigRs.call("createDefault");
            LOGGER.info("存储管理服务-->初始化存储配置完成");

            // 初始化存储模型
            storeConfigRs.call("init");
            LOGGER.info("存储管理服务-->初始化存储模型完成");

            // 启动任务
            RecordSet taskSchedulerRs = CommonUtils.getRecordSetByModelName(rs, "iiot_task_scheduler");
            taskSchedulerRs.call("realTimeTask", "iiot_alarm_event_cache", "initAllNeedDealAlarm", null);
            // Disk check runs every 60000 ms (1 minute). The task name here must match the one
            // cancelled in stop().
            taskSchedulerRs.call("cycle", "iiot_store_config.checkDish", "iiot_store_config", "checkDish", 60000, null);
            LOGGER.info("存储管理服务-->磁盘检测任务启动完成");
            // With no engine.run.mode set, the service treats itself as SINGLE, and the model-sync
            // subscription below is skipped.
            StoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");

            // 订阅存储模型
            if (!"SINGLE".equals(StoreConstant.DEPLOYMENT)) {
                LOGGER.info("存储管理服务-->当前为分布式部署，开始订阅存储模型同步");
                taskSchedulerRs.call("realTimeTaskWithArgs", "iiot_store_async", "init", null, Collections.singletonList("iiot:queue:data:store_model"));
                LOGGER.info("存储管理服务-->启动存储模型同步完成");
            }

            // 获取当前服务名、副本名
            StoreConstant.CURRENT_REPLICA_NAME = CommonUtils.getHostName();
            // Only the two distributed modes ask ApiProxy for the service name. Every other mode,
            // including a non-SINGLE value outside these two, uses "server".
            if ("distributed".equals(StoreConstant.DEPLOYMENT) || "docker-distributed".equals(StoreConstant.DEPLOYMENT)) {
                RecordSet apiProxyRs = CommonUtils.getRecordSetByModelName(rs, "ApiProxy");
                StoreConstant.CURRENT_SERVICE_NAME = (String) apiProxyRs.call("getCurServiceName");
            } else {
                StoreConstant.CURRENT_SERVICE_NAME = "server";
            }
            // This is reached only if every earlier step succeeded.
            baseMonitorRs.call("updateAppStartupStatus", "iiot_store_management", "执行成功", "");

            // 温数据过期归档定时任务
            taskSchedulerRs.call("cycle", "iiot_store_config.checkWarmExpireArchive", "iiot_store_config", "checkWarmExpireArchive", 5 * 60000, null);
            LOGGER.info("存储管理服务-->启动温数据过期归档任务完成");
            taskSchedulerRs.call("cycle", "iiot_store_config.checkWarmExpireArchiveRetry", "iiot_store_config", "checkWarmExpireArchiveRetry", 10 * 60000, null);
            LOGGER.info("存储管理服务-->启动温数据过期归档重试任务完成");

            // 冷数据过期归档定时任务
            taskSchedulerRs.call("cycle", "iiot_store_config.checkColdExpireArchive", "iiot_store_config", "checkColdExpireArchive", 5 * 60000, null);
            LOGGER.info("存储管理服务-->启动冷数据过期归档任务完成");
            taskSchedulerRs.call("cycle", "iiot_store_config.checkColdExpireArchiveRetry", "iiot_store_config", "checkColdExpireArchiveRetry", 10 * 60000, null);
            LOGGER.info("存储管理服务-->启动冷数据过期归档重试任务完成");

            // 更新 "待归档、执行中、重试中" 状态的归档实例为失败
            doUpdateWarmExpireArchiveStatus(rs);
            doUpdateColdExpireArchiveStatus(rs);
        } catch (Exception e) {
            LOGGER.error("存储管理服务，启动事件异常", e);
        }
    }

    /**
     * Sets leftover warm-archive instances in pending, running or retrying to FAILED. A single
     * call reads at most 10000 ids, so any beyond that keep their status until the next startup.
     */
    private void doUpdateWarmExpireArchiveStatus(RecordSet rs) {
        RecordSet wInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_warm_expire_archive_instance");
        List<Map<String, Object>> wInstanceList = wInstanceRs.search(Filter.OR(Filter.equal("status", ExpireArchiveInstanceStatus.PENDING.getV()), Filter.equal("status", ExpireArchiveInstanceStatus.RUNNING.getV()), Filter.equal("status", ExpireArchiveInstanceStatus.RETRYING.getV())), Collections.singletonList("id"), 10000, 0, "");
        if (CollectionUtils.isNotEmpty(wInstanceList)) {
            Set<String> wInstanceIds = wInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());
            // The update goes through this model's update(), which needs exactly one record. If
            // more than one id is found, it throws, and the error is caught and logged in startUp.
            wInstanceRs.browse(wInstanceIds).update(new HashMap<String, Object>() {
                {
                    put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                }
            });
        }
    }

    /**
     * Cold-archive counterpart of the warm reset above, with the same 10000-row cap and the same
     * single-record rule in update().
     */
    private void doUpdateColdExpireArchiveStatus(RecordSet rs) {
        RecordSet cInstanceRs = CommonUtils.getRecordSetByModelName(rs, "iiot_cold_expire_archive_instance");
        List<Map<String, Object>> cInstanceList = cInstanceRs.search(Filter.OR(Filter.equal("status", ExpireArchiveInstanceStatus.PENDING.getV()), Filter.equal("status", ExpireArchiveInstanceStatus.RUNNING.getV()), Filter.equal("status", ExpireArchiveInstanceStatus.RETRYING.getV())), Collections.singletonList("id"), 10000, 0, "");
        if (CollectionUtils.isNotEmpty(cInstanceList)) {
            Set<String> cInstanceIds = cInstanceList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toSet());
            cInstanceRs.browse(cInstanceIds).update(new HashMap<String, Object>() {
                {
                    put("status", ExpireArchiveInstanceStatus.FAILED.getV());
                }
            });
        }
    }

    /**
     * Cancels the five cycle tasks by the names used at registration. An error is logged and not
     * rethrown, so stopping never fails.
     */
    public void stop(RecordSet rs) {
        try {
            RecordSet taskSchedulerRs = CommonUtils.getRecordSetByModelName(rs, "iiot_task_scheduler");
            taskSchedulerRs.call("cancelTask", "iiot_store_config.checkDish");
            taskSchedulerRs.call("cancelTask", "iiot_store_config.checkWarmExpireArchive");
            taskSchedulerRs.call("cancelTask", "iiot_store_config.checkWarmExpireArchiveRetry");
            taskSchedulerRs.call("cancelTask", "iiot_store_config.checkColdExpireArchive");
            taskSchedulerRs.call("cancelTask", "iiot_store_config.checkColdExpireArchiveRetry");
        } catch (Exception e) {
            LOGGER.error("存储管理服务，停止事件异常", e);
        }
    }
}
