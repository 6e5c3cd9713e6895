/*
 * Resends alarm notifications for rules set to continuous alarming. Each run selects up to 1000
 * send jobs whose next_send_time has passed. A job is sent only if its rule is enabled in
 * iiot_alarm_rules_cache with a mode other than "0" and its alarm event still exists in
 * iiot_alarm_event_cache. The stored message then goes to the stored users through
 * iiot_messagepush_sender. The job's next_send_time then becomes the run's start time plus the
 * rule's period from getCycleTime. Skipped jobs keep their past-due time, so the next run checks
 * them again.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model.scheduler;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警推送策略-定时任务
 */
@SDK.Model(name = "iiot_message_sendpolicy_alarmsendscheduler",
        displayName = "报警推送策略调度器",
        type = SDK.Model.ModelType.Data)
public class AlarmSendScheduler extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmSendScheduler.class);

    public void alarm_message_sendpolicy(RecordSet rs) {
        RecordSet alarmSendJobRs = rs.getMeta().get("iiot_message_sendpolicy_alarmsendjob");
        // One timestamp is used both to select due jobs and as the base for rescheduling every job
        // in this run.
        long currentTs = System.currentTimeMillis();
        List<String> properties = Arrays.asList("id", "alarm_history_id", "channel_id", "send_message", "user_logins", "cycle_time", "alarm_rule_id");
        // At most 1000 due jobs are handled per run; the rest stay due for later runs.
        List<Map<String, Object>> alarmSendJobList = alarmSendJobRs.search(Filter.lessOrEqual("next_send_time", currentTs), properties, 1000, 0, "");
        if (CollectionUtils.isEmpty(alarmSendJobList)) {
            return;
        }
        RecordSet messagepushSenderRs = rs.getMeta().get("iiot_messagepush_sender");
        for (Map<String, Object> alarmSendJob : alarmSendJobList) {
            String alarmRuleId = MapUtils.getString(alarmSendJob, "alarm_rule_id");
            Filter filterAlarmRule = Filter.equal("id", alarmRuleId);
            filterAlarmRule.and(Filter.equal("is_enable", "1"));
            List<Map<String, Object>> alarmRulesList = rs.getMeta()
                    .get("iiot_alarm_rules_cache")
                    .search(filterAlarmRule,
                            Arrays.asList("id", "model_id", "alarm_mode", "set_alarm", "date_type"),
                            1000000,
                            0, null);
            // A missing or disabled rule, or a rule set to alarm once, skips the job without
            // sending.
            if (CollectionUtils.isEmpty(alarmRulesList) || "0".equals(MapUtils.getString(alarmRulesList.get(0), "alarm_mode"))) {
                continue;
            }
            String alarmHistoryId = MapUtils.getString(alarmSendJob, "alarm_history_id");
            List<Map<String, Object>> alarmEventList = rs.getMeta().get("iiot_alarm_event_cache")
                    .search(Filter.equal("id", alarmHistoryId), Arrays.asList("id", "alarm_id"), 1000000, 0, null);
            if (CollectionUtils.isEmpty(alarmEventList)) {
                continue;
            }
            Map<String, Object> alarmRule = alarmRulesList.get(0);
            String dateType = MapUtils.getString(alarmRule, "date_type");
            Integer setAlarm = MapUtils.getInteger(alarmRule, "set_alarm");
            // A continuous rule with no period cannot be rescheduled, so it is logged and skipped
            // while staying due.
            if (dateType == null || setAlarm == null) {
                logger.error("报警规则【{}】的周期类型或周期值为空，无法推送", alarmRuleId);
                continue;
            }
            String channelId = MapUtils.getString(alarmSendJob, "channel_id");

            Object sendMessage =  MapUtils.getObject(alarmSendJob, "send_message");
            // user_logins must already be stored as a list of login strings.
            List<String> userLogins = (List<String>)MapUtils.getObject(alarmSendJob, "user_logins");

            // The sender call can read this source tag from the shared meta context, which every
            // iteration sets again.
            Map<String, Object> context = rs.getMeta().getContext();
            context.put("from", "报警发送策略-周期任务");
            messagepushSenderRs.call("send_to_users_with_channelid", channelId, sendMessage, userLogins);
            // The period comes from the current rule, not the job's stored cycle_time, so rule
            // edits apply on the next send.
            Long cycleTime = getCycleTime(dateType, setAlarm);
            // 更新下次发送时间为本次发送时间+周期时间
            alarmSendJobRs.browse(MapUtils.getString(alarmSendJob, "id")).update(new HashMap<String, Object>(){{
                put("next_send_time", currentTs + cycleTime);
                put("cycle_time", cycleTime);
            }});
        }
    }

    /**
     * Converts a period to milliseconds. Each value is widened to long before multiplying to avoid
     * int overflow; for example "day" with 2 gives 2*86400000 = 172800000. An unrecognised type is
     * logged and yields 0, so the job becomes due again on the next run.
     */
    private Long getCycleTime(String dateType, Integer setAlarm){
        Long cycleTime = 0L;
        switch (dateType) {
            case "second":
                cycleTime = (long) setAlarm * 1000;
                break;
            case "minute":
                cycleTime = (long) setAlarm * 60 * 1000;
                break;
            case "hour":
                cycleTime = (long) setAlarm * 60 * 60 * 1000;
                break;
            case "day":
                cycleTime = (long) setAlarm * 60 * 60 * 24 * 1000;
                break;
            default:
                logger.error(String.format("未能识别的周期类型：【%s】", dateType));
                break;
        }
        return cycleTime;
    }
}
