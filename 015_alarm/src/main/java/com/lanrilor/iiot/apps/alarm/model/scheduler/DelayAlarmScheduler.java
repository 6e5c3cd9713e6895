/*
 * Delays an alarm by hopping through the iiot_task_scheduler model in steps of at most three
 * minutes. submitDelayTask records the absolute due time as nextTime and schedules execAlarmTask.
 * Each execAlarmTask either schedules itself again for the remaining time or, once due, hands the
 * saved timestamp, entity, rule and values to dealWithDelayRule on
 * iiot_alarm_datareport_processor. The params map is passed unchanged from hop to hop, so nextTime
 * set at submission controls every later hop.
 */
package com.lanrilor.iiot.apps.alarm.model.scheduler;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * describe:  通过定时任务调度延迟报警，延迟结束后交给报警数据处理器处理
 */
@SDK.Model(name = "iiot_alarm_delay_scheduler", displayName = "延迟报警的定时调度器", type = SDK.Model.ModelType.Data)
public class DelayAlarmScheduler {

    /**
     * 提交一次延时任务
     * @param rs
     * @param basicTs 原始的数据时间戳
     * @param delayTime 多久后执行(毫秒)
     * @param entityId 设备ID
     * @param alarmRule 报警规则
     * @param valueMap 上报数据结构 { "propertyCode1":"value1", "propertyCode2": "value2" }
     */
    public void submitDelayTask(RecordSet rs, Date basicTs, Long delayTime, String entityId, RecordSet alarmRule, Map valueMap){
        Map alarmDelayParams = new HashMap();
        {
            alarmDelayParams.put("basicTs",basicTs);
            alarmDelayParams.put("entityId",entityId);
            alarmDelayParams.put("alarmRule",alarmRule);
            alarmDelayParams.put("valueMap",valueMap);
        }
        Long nowTime = System.currentTimeMillis();
        // The job name is entityId:ruleId:current millis, so each submission and each later hop
        // gets its own name.
        String jobName = entityId + ":" + alarmRule.getId() + ":" + nowTime;

        Long now = System.currentTimeMillis();
        Long nextAlarmTime = now+delayTime;
        // nextTime is absolute, so a late scheduler hop doesn't push the alarm back.
        alarmDelayParams.put("nextTime", nextAlarmTime);
        Long finalDelayTime = delayTime;
        // Each hop is capped at 180000 ms. Example: a 420000 ms delay runs as 180000, then about
        // 180000, then about 60000 before it fires.
        if(finalDelayTime > 180000L){///当延时报警大于3分钟时，分多批,3分钟一次调用
            finalDelayTime = 180000L;
        }
        rs.getMeta().get("iiot_task_scheduler").call("delay_with_args", new Object[]{jobName, "iiot_alarm_delay_scheduler", "execAlarmTask", alarmDelayParams, finalDelayTime,
                null});
    }

    /**
     * 执行一次任务
     * @param rs
     * @param alarmDelayParams
     */
    public void execAlarmTask(RecordSet rs, Map alarmDelayParams) {
        //判断延迟时间是否已到
        String entityId =  (String)alarmDelayParams.get("entityId");
        RecordSet alarmRule =  (RecordSet)alarmDelayParams.get("alarmRule");
        Map valueMap = (Map) alarmDelayParams.get("valueMap");
        Date basicTs = (Date) alarmDelayParams.get("basicTs");
        Long nextTime = (Long) alarmDelayParams.get("nextTime");
        Long nowTime = System.currentTimeMillis();

        // A hop that wakes within 100 ms of nextTime counts as due, which avoids scheduling a tiny
        // extra hop.
        if(nextTime > nowTime + 100){ //表示延迟还没到
            // The wait is recomputed from the stored nextTime and capped again at three minutes.
            Long finalDelayTime = nextTime - nowTime;
            if(finalDelayTime > 180000L){///当延时报警大于3分钟时，分多批,3分钟一次调用
                finalDelayTime = 180000L;
            }
            String jobName = entityId + ":" + alarmRule.getId() + ":" + nowTime;
            rs.getMeta().get("iiot_task_scheduler").call("delay_with_args", new Object[]{jobName, "iiot_alarm_delay_scheduler", "execAlarmTask", alarmDelayParams, finalDelayTime,
                    null});
        }else{
            //延迟结束了
            rs.getMeta().get("iiot_alarm_datareport_processor").call("dealWithDelayRule", new Object[]{basicTs, entityId, alarmRule, false,
                    valueMap});
        }
    }
}
