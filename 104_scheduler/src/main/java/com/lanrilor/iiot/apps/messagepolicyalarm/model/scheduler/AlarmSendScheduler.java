/*
 * Runs one pass of periodic alarm pushing. The entry method opens its own Meta, puts the token and
 * that Meta into the shared context, runs the pass, flushes, then closes the Meta and clears the
 * context. The pass loads send jobs whose next_send_time has passed, and checks each one's rule,
 * alarm event and entity. It sends the stored message to the stored users over the job's channel,
 * then moves next_send_time forward by the rule's cycle length.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model.scheduler;

import com.lanrilor.iiot.apps.messagepolicyalarm.common.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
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

@SDK.Model(name = "iiot_message_sendpolicy_alarmsendscheduler", type = SDK.Model.ModelType.Data, displayName = "报警推送策略调度器")
public class AlarmSendScheduler extends Model {
    private static final Logger logger = LoggerFactory.getLogger(AlarmSendScheduler.class);

    public void alarm_message_sendpolicy(RecordSet rs) {
        // The new Meta belongs to this run alone, so the finally block can close it without
        // touching the caller's Meta.
        Meta meta = rs.getMeta().createNewMeta();
        try {
            CommonUtils.setToken(meta); // 将token放入上下文
            BaseContextHandler.setMeta(meta);
            // 报警推送策略的任务
            this.alarmSendPolicyCycleProcess(meta);
            meta.flush();
        } catch (Exception e) {
            logger.error("报警推送策略周期任务执行失败", e);
            // Flushing on the error path as well keeps the deletes and updates already made for
            // earlier jobs before the Meta is closed.
            meta.flush();
        } finally {
            if (meta != null) {
                meta.close();
            }
            BaseContextHandler.remove();
        }
    }

    private void alarmSendPolicyCycleProcess(Meta meta) {
        RecordSet alarmSendJobRs = meta.get("iiot_message_sendpolicy_alarmsendjob");
        // One timestamp is both the due cutoff and the base for the next time, so every job in a
        // run is rescheduled from the same instant.
        long currentTs = System.currentTimeMillis();
        List<String> properties = Arrays.asList("id", "alarm_history_id","channel_id","send_message","user_logins","cycle_time","alarm_rule_id");
        // At most 1000 due jobs are read per run. Any others stay due and are picked up by a later
        // run.
        List<Map<String,Object>> alarmSendJobList= alarmSendJobRs.search(Filter.lessOrEqual("next_send_time",currentTs),properties,1000,0,"");
        if (CollectionUtils.isEmpty(alarmSendJobList)){
            return;
        }
        RecordSet messagepushSenderRs = meta.get("iiot_messagepush_sender");
        for (Map<String,Object> alarmSendJob : alarmSendJobList) {
            // 检查当前的规则是否存在且是启用状态，如果不是，则不能推送
                // 规则是否存在且是启用
                String alarmRuleId = MapUtils.getString(alarmSendJob, "alarm_rule_id");
                Filter filterAlarmRule = Filter.equal("id", alarmRuleId);
                filterAlarmRule.and(Filter.equal("is_enable", "1"));
                List<Map<String, Object>> alarmRulesList = meta.get("iiot_alarm_rules_cache").search(filterAlarmRule, Arrays.asList("id", "model_id", "alarm_mode", "set_alarm", "date_type"), 1000000, 0, null);
                // A missing or disabled rule, or alarm_mode "0", skips the job without deleting or
                // rescheduling it, so it is checked again on every run.
                if (CollectionUtils.isEmpty(alarmRulesList) || "0".equals(MapUtils.getString(alarmRulesList.get(0),"alarm_mode"))) {
                    continue;
                }
            // 物实体是否存在，不存在则删除此job
            String alarmHistoryId = MapUtils.getString(alarmSendJob, "alarm_history_id");
            Filter filterAlarmHistory = Filter.equal("id", alarmHistoryId);
            List<Map<String, Object>> alarmEventList = meta.get("iiot_alarm_event_cache").search(filterAlarmHistory, Arrays.asList("id", "alarm_id", "entity_id"), 1000000, 0, null);
            // A missing alarm event also leaves the job in place, unlike a missing entity below.
            if (CollectionUtils.isEmpty(alarmEventList)){
               continue;
            }
            String entityId = MapUtils.getString(alarmEventList.get(0),"entity_id");
            List<Map<String, Object>> entityList = meta.get("iiot_entity_info").search(Filter.equal("id", entityId), Arrays.asList("model_id"), 1000000, 0, null);
            if (CollectionUtils.isEmpty(entityList)) {
                // iiot_entity_info 未找到此实体，则去 iiot_thing_entity
                entityList = (List<Map<String, Object>>) meta.get("iiot_thing_entity", new String[]{}).call("search_origin",new Object[]{Filter.equal("id", entityId).and(Filter.equal("is_enable", "1")), Arrays.asList("model_id"),1000000,0,null});
                if (CollectionUtils.isEmpty(entityList)) {
                    logger.info("报警周期推送任务，物实体【{}】已被停用或者删除，无法推送，删除周期任务, 报警历史id:【{}】", entityId,alarmHistoryId);
                    // 删除此周期推送job
                    alarmSendJobRs.browse(MapUtils.getString(alarmSendJob,"id")).delete();
                    continue;
                }
            }

            Map<String, Object> alarmRule = alarmRulesList.get(0);
            String dateType = MapUtils.getString(alarmRule,"date_type");
            Integer setAlarm = MapUtils.getInteger(alarmRule,"set_alarm");
            if (dateType == null || setAlarm == null) {
                logger.error("报警规则【{}】的周期类型或周期值为空，无法推送", alarmRuleId);
                continue;
            }

            String channelId = MapUtils.getString(alarmSendJob,"channel_id");
            Object sendMessage = MapUtils.getObject(alarmSendJob,"send_message");
            List<String> userLogins = (List<String>) MapUtils.getObject(alarmSendJob,"user_logins");
            Map<String,Object> context = meta.getContext();
            // The "from" entry is put into the shared context just before the send call.
            context.put("from","报警发送策略-周期任务");
            // The send happens before rescheduling. If this call throws, the loop stops at the
            // catch and later jobs wait for the next run.
            messagepushSenderRs.call("send_to_users_with_channelid", new Object[]{channelId, sendMessage,userLogins});
            // A rule with a null date_type or set_alarm is skipped before sending, so the job
            // stays due and nothing is sent for it.
            Long cycleTime = this.getCycleTime(dateType, setAlarm);
            // 更新 alarmSendJob 的next_send_time
            alarmSendJobRs.browse(MapUtils.getString(alarmSendJob,"id")).update(
                    new HashMap<String,Object>(){{
                        // For example, currentTs 1,000,000 with minute and 5 gives a cycle of
                        // 300,000, so next_send_time becomes 1,300,000.
                        put("next_send_time",currentTs+cycleTime);
                        put("cycle_time",cycleTime);
                    }}
            );
        }


    }

    /**
     * Converts the rule's period into milliseconds. An unrecognised type logs an error and returns
     * 0, so the job is due again at currentTs and is resent on the next run.
     */
    private Long getCycleTime(String dateType, Integer setAlarm) {
        Long cycleTime = 0L;
        // Switching on a null string throws, which the caller's null check rules out.
        switch (dateType) {
            case "second":
                // longValue() is taken before multiplying, so the product is computed in long and
                // does not overflow int.
                cycleTime = Long.valueOf(setAlarm.longValue() * 1000);
                break;
            case "minute":
                cycleTime = Long.valueOf(setAlarm.longValue() * 60 * 1000);
                break;
            case "hour":
                cycleTime = Long.valueOf(setAlarm.longValue() * 60 * 60 * 1000);
                break;
            case "day":
                // For example, day with 2 gives 2 × 86,400,000 = 172,800,000 ms.
                cycleTime = Long.valueOf(setAlarm.longValue() * 60 * 60 * 24 * 1000);
                break;
            default:
                logger.error(String.format("未能识别的周期类型：【%s】", dateType));
        }
        return cycleTime;
    }
}
