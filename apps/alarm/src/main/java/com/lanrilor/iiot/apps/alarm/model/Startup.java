/*
 * Startup hook of the alarm service: it stores shared record sets in static AlarmConstant fields,
 * works out the deployment mode and service names, and loads the rule and disabled-alarm caches.
 * It then starts queue consumers and scheduled tasks through the task scheduler and reports
 * success or failure to the alarm monitor. stop cancels both queue consumers and stops
 * GroovyUtils, and getStaticCount exposes the size of one cache.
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
 * 报警启动类
 *
 */
@SDK.Model(name = "iiot_alarm_startup", type = SDK.Model.ModelType.Data, displayName = "报警服务管理")
public class Startup extends Model {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    @SDK.MethodService(name = "startUp",description = "报警启动事件",auth = "startUp")
    public void startUp(RecordSet rs) {

        rs.getMeta().get("iiot_system_configuration");
        // These static handles are filled first so that later steps, including the error logging
        // in the catch block, can use RS_LOG.
        AlarmConstant.Rs.RS_LOG= rs.getMeta().get("iiot_log_loki");
        AlarmConstant.Rs.RS_REDIS = rs.getMeta().get("redis_utils");
        AlarmConstant.Rs.RS_ALARM_HISTORY = rs.getMeta().get("iiot_alarm_history");
        AlarmConstant.Rs.RS_DATAFORWARD_FORWARDER_FACTORY = rs.getMeta().get("iiot_dataforward_forwarder_factory");

        // Monitor init runs outside the try, so a failure here is not recorded through
        // updateStartupStatus.
        RecordSet startupMonitorRs = rs.getMeta().get("iiot_alarm_monitor");
        startupMonitorRs.call("init");

        try {
            AlarmConstant.CURRENT_APP_NAME=AppUtil.getAppName(rs);
            // The mode defaults to SINGLE; the distributed test is a case-insensitive substring
            // match, so DISTRIBUTED or distributed-mode both qualify.
            AlarmConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode","SINGLE");
            AlarmConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            if (AlarmConstant.DEPLOYMENT.toLowerCase().contains("distributed")){
                AlarmConstant.CURRENT_SERVICE_NAME = (String)rs.getMeta().get("ApiProxy").call("getCurServiceName");
            }else {
                // In any other mode both names are fixed to server, overwriting the host name set
                // above.
                AlarmConstant.CURRENT_SERVICE_NAME = "server";
                AlarmConstant.CURRENT_REPLICA_NAME = "server";
            }

            RecordSet taskSchedulerRs = rs.getMeta().get("iiot_task_scheduler");
            // Rules and the disabled-alarm map are loaded before the consumers below start.
            rs.getMeta().get("iiot_alarm_rules_cache").call("initAllAlarmRules");
            rs.getMeta().get("iiot_thing_entity").call("initDisableAlarmMapCache");
            // 初始化所有待处理的报警事件
            taskSchedulerRs.call("realTimeTask","iiot_alarm_event_cache","initAllNeedDealAlarm",null);
            taskSchedulerRs.call("realTimeTask","iiot_alarm_receive_queue","consume",null);
            RecordSet dataProcessRs = rs.getMeta().get("iiot_datareport_processor");
            // Registers addMessage of the receive queue as a post-processing step of data reports,
            // feeding the consumer started just above.
            dataProcessRs.call("addAfterProcess","iiot_alarm_receive_queue","addMessage");
            taskSchedulerRs.call("realTimeTask","alarm_queue", "consume", null);
            taskSchedulerRs.call("realTimeTask","alarm_queue", "consumeStore", null);
            //处理alarm rule data消息
            taskSchedulerRs.call("realTimeTaskWithArgs","iiot_alarm_rule_datasync", "init", null, Collections.singletonList("iiot:queue:data:alarm_rule"));
            logger.info("报警服务-->启动报警规则调度完成");
            // Exact, case-sensitive comparison: any mode string other than SINGLE, including a
            // distributed one, starts the cache sync task.
            if(!"SINGLE".equals(AlarmConstant.DEPLOYMENT)) {
                int interval = 60;
                // The 60-second interval is passed multiplied out to 60000.
                rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_alarm_event_cache", "asyncAlarmEventCache", null, interval*1000);
                logger.info("报警服务-->启动报警历史数据同步任务完成");
            }
            rs.getMeta().get("iiot_alarm_monitor").call("updateStartupStatus","执行成功",null);
            KeyLogUtils.info(AlarmConstant.Rs.RS_LOG,"报警服务-->启动完成");
        } catch (Exception e) {
            // Failures are logged and reported to the monitor with the exception message; startUp
            // itself does not rethrow.
            KeyLogUtils.error(AlarmConstant.Rs.RS_LOG,"报警服务-->启动事件异常："+e);
            logger.error("报警服务-->启动事件异常",e);
            rs.getMeta().get("iiot_alarm_monitor").call("updateStartupStatus","执行失败",e.getMessage());
        }
    }

    public void stop(RecordSet rs) {
        RecordSet alarmQueueRs = rs.getMeta().get("alarm_queue");
        alarmQueueRs.call("cancelConsume");
        RecordSet alarmReceiveRs = rs.getMeta().get("iiot_alarm_receive_queue");
        alarmReceiveRs.call("cancelConsume");
        GroovyUtils.stop();
    }

    @SDK.MethodService(name= "getStaticCount",auth = "getStaticCount")
    public Map<String,Integer> getStaticCount(RecordSet rs){
        Map<String,Integer> result = new HashMap<>();
        result.put("EntityAlarmCache.entityDisableAlarmMap",EntityAlarmCache.entityDisableAlarmMap.size());
        return result;
    }
}
