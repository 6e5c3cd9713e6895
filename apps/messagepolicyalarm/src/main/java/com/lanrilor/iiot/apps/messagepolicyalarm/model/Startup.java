/*
 * Startup model for the app. startUp stores the policy cache record set in the shared constant and
 * registers a cycle task for the alarm send scheduler with the value 10000. It then starts the
 * data sync job with the Redis channel and loads all alarm policies into the cache. If a step
 * throws, the exception is logged and the remaining steps are skipped. stop cancels the cycle task
 * by its key.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model;

import com.lanrilor.iiot.apps.messagepolicyalarm.common.MessagePolicyAlarmConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_message_sendpolicy_alarm_startup",
       parent = "iiot_cache_model",
       type = SDK.Model.ModelType.Data,
           displayName = "报警发送策略APP启动事件模型")
public class Startup extends Model {
  private static final Logger logger = LoggerFactory.getLogger(Startup.class);


  public void startUp(RecordSet rs) {
    try {
      //初始化报警发送策略缓存记录集
      MessagePolicyAlarmConstant.Rs.RS_POLICY_CACHE = rs.getMeta().get("iiot_message_sendpolicy_alarm_cache");
      RecordSet taskSchedulerRs = rs.getMeta().get("iiot_task_scheduler");
      //定时任务用于调度报警发送任务
      taskSchedulerRs.call("cycle",
          "iiot_message_sendpolicy_alarmsendscheduler.alarm_message_sendpolicy",
          "iiot_message_sendpolicy_alarmsendscheduler", "alarm_message_sendpolicy", 10000, null);

      // The channel is passed to the job's init as a one-element list.
      rs.getMeta().get("iiot_task_scheduler")
              .call("realTimeTaskWithArgs", "iiot_messagepolicy_alarm_send_job_datasync", "init", null, Collections.singletonList(MessagePolicyAlarmConstant.RedisKey.DATA_CHANNEL));

      //初始化报警发送策略缓存详细数据进内存
      rs.getMeta().get("iiot_message_sendpolicy_alarm_cache")
              .call("initAllAlarmPolicyCache");
    } catch (Exception e) {
      logger.error("报警发送策略服务，启动事件异常",e);
    }
  }

  public void stop(RecordSet rs) {
    RecordSet taskSchedulerRs = rs.getMeta().get("iiot_task_scheduler");
    // This key must match the first argument given to "cycle" in startUp.
    taskSchedulerRs.call("cancelTask",
        "iiot_message_sendpolicy_alarmsendscheduler.alarm_message_sendpolicy");
  }
}
