/*
 * Runs delayed alarm checks through the iiot_task_scheduler model. submitDelayTask records the
 * target time and schedules execAlarmTask with a wait of at most three minutes. execAlarmTask
 * reschedules itself with the same parameters until the target is reached, then passes the
 * snapshot to the data report processor's dealWithDelayRule.
 */
package com.lanrilor.iiot.apps.alarm.model.scheduler;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SDK.Model(
        name = "iiot_alarm_delay_scheduler",
        displayName = "延迟报警的定时调度器",
        type = SDK.Model.ModelType.Data
)
public class DelayAlarmScheduler extends Model {

    /**
     * 提交延迟任务(任务的定时调度器)
     * @param delayTime     延迟时间，单位ms。单次调度最多延迟3分钟，未到期时会再次提交
     * @param valueMap      数据快照
     */
    public void submitDelayTask(RecordSet $this,Date basicTs, Long delayTime,String entityId,RecordSet alarmRule,Map valueMap){
        Map alarmDelayParams = new HashMap();
        alarmDelayParams.put("basicTs",basicTs);
        alarmDelayParams.put("entityId",entityId);
        alarmDelayParams.put("alarmRule",alarmRule);
        alarmDelayParams.put("valueMap",valueMap);
        Long nowTime = System.currentTimeMillis();
        // Adding the current millisecond time to the job name keeps repeated submissions for the
        // same entity and rule distinct.
        String jobName = entityId + ":" + alarmRule.getId() + ":" + nowTime;
        //下一次触发时间（记录的时间应该和定时调度里的时间保持一致）
        Long now = System.currentTimeMillis();
        Long nextAlarmTime = now + delayTime;
        alarmDelayParams.put("nextTime",nextAlarmTime);
        Long finalDelayTime = delayTime;
        // Each scheduled wait is capped at 180000 ms, and execAlarmTask covers longer delays by
        // resubmitting, so nextTime, not the capped wait, decides when the alarm fires.
        if (finalDelayTime > 3*60*1000){
            finalDelayTime = 3*60*1000L;
        }
        $this.getMeta().get("iiot_task_scheduler").call("delay_with_args",jobName,"iiot_alarm_delay_scheduler","execAlarmTask",alarmDelayParams,finalDelayTime,null);
    }

    /**
     * 执行延迟报警任务（任务的定时调度器）
     */
    public void execAlarmTask(RecordSet $this,Map alarmDelayParams){
        String entityId = (String) alarmDelayParams.get("entityId");
        RecordSet alarmRule = (RecordSet) alarmDelayParams.get("alarmRule");
        Map valueMap = (Map) alarmDelayParams.get("valueMap");
        Date basicTs = (Date) alarmDelayParams.get("basicTs");
        Long nextTime = (Long) alarmDelayParams.get("nextTime");
        Long nowTime = System.currentTimeMillis();
        //判断延迟时间是否到了(如果差值在100ms内则认为延迟到了)
        if (nextTime > nowTime + 100L){
            Long finalDelayTime = nextTime - nowTime;
            if (finalDelayTime > 3*60*1000){
                finalDelayTime = 3*60*1000L;
            }
            String jobName = entityId + ":" + alarmRule.getId() + ":" + nowTime;
            $this.getMeta().get("iiot_task_scheduler").call("delay_with_args",jobName,"iiot_alarm_delay_scheduler","execAlarmTask",alarmDelayParams,finalDelayTime,null);
        }else {
            //达到时间时，调用执行延迟报警触发
            $this.getMeta().get("iiot_alarm_datareport_processor").call("dealWithDelayRule",basicTs,entityId,alarmRule,false,valueMap);
        }
    }
}
