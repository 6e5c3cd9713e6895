/*
 * Runs the alarm service's startup and shutdown. On startUp it caches the configuration and log
 * record sets in static fields the first time, then records the app name, run mode, host and
 * service name in AlarmConstant. It then loads the rule, pending-event and disable-alarm caches,
 * starts the queue consumers and cache synchronisers, and registers the receive queue as a
 * post-process hook of data reporting. The outcome is written back through the monitor's
 * updateStartupStatus. stop cancels both queue consumers and stops the script tool, and
 * getStaticCount reports the size of the disabled-alarm map.
 */
package com.lanrilor.iiot.apps.alarm.model;

import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.AppUtil;
import com.lanrilor.iiot.apps.alarm.common.GroovyUtils;
import com.lanrilor.iiot.apps.alarm.common.KeyLogUtils;
import com.lanrilor.iiot.apps.alarm.model.datacache.EntityAlarmCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 给组件提供初始化方法
 */
@SDK.Model(name = "iiot_alarm_startup", type = SDK.Model.ModelType.Data, displayName = "报警服务管理")
public class Startup extends Model {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    private static RecordSet configRs = null;
    private static RecordSet logRs = null;

    /**
     * 启动
     */
    @SDK.MethodService(name = "startUp", description = "报警启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        // Assigned only when still null, so a repeated startUp reuses the first record set it saw.
        if (null == configRs) {
            configRs = rs.getMeta().get("iiot_system_configuration");
        }

        // Resolved before the try block because the catch branch logs through logRs.
        if (null == logRs) {
            logRs = rs.getMeta().get("iiot_log_loki");
        }

        // 初始化报警服务监控对象
        rs.getMeta().get("iiot_alarm_monitor").call("init");

        // Failures from here on are caught and reported as a failed startup; the monitor init call
        // above is outside the try, so its exceptions propagate to the caller.
        try {
            // 初始化当前应用名称
            AlarmConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // Falls back to "SINGLE" when engine.run.mode is not configured.
            AlarmConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            AlarmConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // 获取当前服务名称
            if ("distributed".equals(AlarmConstant.DEPLOYMENT)
                || "docker-distributed".equals(AlarmConstant.DEPLOYMENT)) {
                // Only the modes "distributed" and "docker-distributed" ask ApiProxy for the name.
                // Every other mode, including SINGLE, uses "server".
                AlarmConstant.CURRENT_SERVICE_NAME =
                    (String)rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                // 如果是单机，服务名为server
                AlarmConstant.CURRENT_SERVICE_NAME = "server";
            }

            // 预处理所有设备报警规则
            rs.getMeta().get("iiot_alarm_rules_cache").call("initAllAlarmRules");
            // 初始化所有待处理的报警事件
            rs.getMeta().get("iiot_alarm_event_cache").callAsync("initAllNeedDealAlarm");
            // 初始化所有设备的报警禁用信息
            rs.getMeta().get("iiot_thing_entity").call("initDisableAlarmMapCache");

            // 监听报警消息队列
            rs.getMeta().get("iiot_alarm_receive_queue").callAsync("consume");

            // 新增报警入队列
            RecordSet dataProcessRs = rs.getMeta().get("iiot_datareport_processor");
            // Registers the receive queue's addMessage as an after-process step of the data report
            // processor, so reported data flows into the queue whose consumer was started just
            // above.
            dataProcessRs.call("addAfterProcess", "iiot_alarm_receive_queue", "addMessage");

            // 监听定时报警
            rs.getMeta().get("alarm_queue").callAsync("consume");

            // 同步报警规则表
            rs.getMeta().get("iiot_alarm_rule_datasync").callAsync("init",
                    Collections.singletonList("iiot:queue:data:alarm_rule"));

            logger.info("报警服务-->启动报警规则调度完成");

            // 同步待处理报警缓存表
            rs.getMeta().get("iiot_alarm_event_cache_datasync").callAsync("init",
                    Collections.singletonList("iiot:queue:data:alarm_event"));
            logger.info("报警服务-->启动报警待处理缓存调度完成");

            // 非单机部署时启动报警历史数据同步任务
            if (!"SINGLE".equals(AlarmConstant.DEPLOYMENT)) {
                // 定时同步历史数据 30s执行一次
                int interval = 30;
                // 30 × 1000 = 30000 is passed, the 30-second period in milliseconds. This runs for
                // any mode other than exactly "SINGLE".
                rs.getMeta().get("iiot_alarm_event_cache").callAsync("asyncAlarmEventCache", interval * 1000);
                logger.info("报警服务-->启动报警历史数据同步任务完成");
            }

            // 设置启动执行状态
            rs.getMeta().get("iiot_alarm_monitor").call("updateStartupStatus", "执行成功", null);

            KeyLogUtils.info(logRs, "报警服务-->启动完成");
        } catch (Exception e) {
            KeyLogUtils.error(logRs, "设备服务-->启动事件异常：" + e);
            logger.error("报警服务-->启动事件异常", e);
            // 设置启动执行状态
            rs.getMeta().get("iiot_alarm_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    /**
     * 应用退出事件
     */
    public void stop(RecordSet rs) {
        // 取消队列消费
        rs.getMeta().get("alarm_queue").call("cancelConsume");
        rs.getMeta().get("iiot_alarm_receive_queue").call("cancelConsume");
        rs.getMeta().get("redis_utils").call("consumeAlarmEvent");

        // 停止脚本工具
        GroovyUtils.stop();
    }

    /**
     * Returns a one-entry map whose key is the qualified name of the static disable map and whose
     * value is that map's current size.
     */
    @SDK.MethodService(name = "getStaticCount", auth = "getStaticCount")
    public Map<String, Integer> getStaticCount(RecordSet rs) {
        Map<String, Integer> result = new HashMap<>();
        result.put("EntityAlarmCache.entityDisableAlarmMap", EntityAlarmCache.entityDisableAlarmMap.size());
        return result;
    }
}
