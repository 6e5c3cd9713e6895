/*
 * Keeps alarm send jobs and the cached alarm send policies in step with incoming messages of the
 * form "flag|id1,id2,...". analysisMessageFlag returns the part before the first "|", and each
 * handler takes the part after it. stop and stopPolicy delete rows of
 * iiot_message_sendpolicy_alarmsendjob, which AlarmHistoryExt.sendMessage creates for periodic
 * alarms. addPolicy, updatePolicy and delPolicy copy the rows of iiot_message_sendpolicy_alarm
 * into iiot_message_sendpolicy_alarm_cache, update them there or remove them, and delPolicy also
 * drops the jobs of the removed policies.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model.deployment;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警规则的调度模型
 */
@SDK.Model(
        name = "iiot_messagepolicy_alarm_send_job_datasync",
        parent = "iiot_base_deployment",
        type = SDK.Model.ModelType.Data,
        displayName = "报警规则的调度模型"
)
public class AlarmSendJobSync extends Model {

    private final static Logger logger = LoggerFactory.getLogger(AlarmSendJobSync.class);

    /**
     * 解析消息头标志
     *
     * @param message 消息
     * @return 消息头标志
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // The "|" is escaped because split takes a regex. For example "STOP|a,b" gives "STOP". A
        // message with no "|" gives null, and so does "STOP|", because split drops trailing empty
        // strings.
        String[] arrays = message.split("\\|");
        if (arrays.length < 2) {
            return null;
        }
        return arrays[0];
    }

    /**
     * 当报警规则被停用和删除的关闭定时器
     *
     * @param message 信息(标志|alarm_rule_ids)
     */
    public void stop(RecordSet rs, String message) {
        if(StringUtils.isBlank(message)){
            return;
        }
        String[] arrays = message.split("\\|");
        // Exactly two parts are required, so "flag|a|b" is ignored, not partly handled.
        if (arrays.length != 2) {
            return;
        }
        String alarmRuleIdsStr = arrays[1];
        // StringUtils.split drops empty tokens, so "a,,b" gives [a, b], and an empty id part gives
        // an empty array, which ends the call.
        String[] alarmRuleIds = StringUtils.split(alarmRuleIdsStr, ",");
        if (ArrayUtils.isEmpty(alarmRuleIds)) {
            return;
        }
        for (String alarmRuleId : alarmRuleIds) {
            // Each rule id is queried separately with a very large row limit, so all jobs of that
            // rule are deleted at once.
            RecordSet jobRs = rs
                    .getMeta()
                    .get("iiot_message_sendpolicy_alarmsendjob")
                    .find(Filter.equal("alarm_rule_id", alarmRuleId), 100000000, 0, "");
            if (jobRs != null && jobRs.any()) {
                logger.info("报警推送服务-->报警规则{}停用：删除定时器：{}", alarmRuleId, jobRs.getIds());
                jobRs.delete();
            }
        }
        // The recheck blocks the calling thread for 2000 ms. A job for the rule that appears
        // during that time, such as one created by AlarmHistoryExt.sendMessage from data that was
        // not yet synced, is deleted when the rule has no enabled row in iiot_alarm_rules_cache.
        try {// 防止数据没有同步过来，再次延时2s验证并关闭定时器
            Thread.sleep(1000 * 2);
            for (String alarmRuleId : alarmRuleIds) {
                Filter filterAlarmRule = Filter.equal("id", alarmRuleId);
                filterAlarmRule.and(Filter.equal("is_enable", "1"));
                List<Map<String, Object>> alarmRulesList = rs
                        .getMeta()
                        .get("iiot_alarm_rules_cache")
                        .search(filterAlarmRule, Arrays.asList("id", "model_id"), 1000000, 0, null);
                // An empty result means the rule cache no longer returns the rule as wanted, so
                // its jobs are deleted a second time. Otherwise they are kept.
                if (org.apache.commons.collections.CollectionUtils.isEmpty(alarmRulesList)) {
                    RecordSet jobRs = rs
                            .getMeta()
                            .get("iiot_message_sendpolicy_alarmsendjob")
                            .find(Filter.equal("alarm_rule_id", alarmRuleId), 100000000, 0, "");
                    if (jobRs != null && jobRs.any()) {
                        logger.info("报警推送服务-->报警规则{}停用：第二次删除定时器：{}", alarmRuleId, jobRs.getIds());
                        jobRs.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Runs after the recheck whether or not it threw, since the catch above swallows every
        // exception.
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());

    }

    /**
     * 当策略被删除的关闭定时器
     * @param message 信息(标志|policy_alarm_ids)
     */
    public void stopPolicy(RecordSet rs, String message) {
        // Unlike stop, this handler deletes by policy id in a single query, with no delayed
        // recheck.
        if(StringUtils.isBlank(message)){
            return;
        }
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String policyAlarmIdsStr = arrays[1];
        String[] policyAlarmIds = StringUtils.split(policyAlarmIdsStr, ",");
        if (ArrayUtils.isEmpty(policyAlarmIds)) {
            return;
        }
        // One "in" filter covers every policy id, so all matching jobs are fetched and deleted as
        // one set.
        Filter filterJob = Filter.in("policy_alarm_id", Arrays.asList(policyAlarmIds));
        RecordSet alarmSendPolicy = rs.getMeta().get("iiot_message_sendpolicy_alarmsendjob").find(filterJob, 10000000, 0, null);
        if(alarmSendPolicy != null && alarmSendPolicy.any()){
            alarmSendPolicy.delete();
        }
    }

    /**
     * 同步推送报警策略：新增报警策略缓存
     *
     * @param message 信息
     */
    public void addPolicy(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String idStr = arrays[1];
        String[] ids = StringUtils.split(idStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        List<String> policyIds = Arrays.asList(ids);
        // updatePolicy uses the same field list. matchingPolicy filters the cache on alarm_type,
        // alarm_class, use_all_entity, thing_entity_ids and is_enable, and sendMessage reads
        // receive_group_ids and channel_configs, so a field left out here is missing at send time.
        List<Map<String, Object>> valuesList = rs
                .getMeta()
                .get("iiot_message_sendpolicy_alarm")
                .search(
                        Filter.in("id", policyIds),
                        Arrays.asList("id", "name", "alarm_type", "alarm_class",
                                "use_all_entity", "thing_entity_ids", "desc",
                                "is_enable", "receive_group_ids", "channel_configs"),
                        100000000,
                        null,
                        null);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(valuesList)) {
            logger.error("报警发送策略服务-->报警发送策略数据同步：报警策略注入失败，找不到策略信息，策略id:{}", policyIds);
            return;
        }

        // The whole list is passed to the cache's "create" in one call rather than row by row.
        rs.getMeta().get("iiot_message_sendpolicy_alarm_cache").call("create", valuesList);
        logger.info("报警发送策略服务-->报警发送策略数据同步：报警策略注入已完成新增:{}", ids);
    }

    /**
     * 同步推送报警策略：更新报警策略缓存
     *
     * @param message 消息
     */
    public void updatePolicy(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String idStr = arrays[1];
        String[] ids = StringUtils.split(idStr, ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }

        List<String> policyIds = Arrays.asList(ids);
        List<Map<String, Object>> valuesList = rs
                .getMeta()
                .get("iiot_message_sendpolicy_alarm")
                .search(
                        Filter.in("id", policyIds),
                        Arrays.asList("id", "name", "alarm_type", "alarm_class",
                                "use_all_entity", "thing_entity_ids", "desc",
                                "is_enable", "receive_group_ids", "channel_configs"),
                        100000000,
                        null,
                        null);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(valuesList)) {
            logger.error("报警发送策略服务-->报警发送策略数据同步：报警策略注入失败，找不到策略信息，策略id:{}", policyIds);
            return;
        }
        // Each cached policy is looked up by the id of the source row and overwritten with the
        // fresh values.
        for (Map<String, Object> values : valuesList) {
            rs
                    .getMeta()
                    .get("iiot_message_sendpolicy_alarm_cache")
                    .browse(values.get("id").toString())
                    .update(values);
        }
        logger.info("报警发送策略服务-->报警发送策略数据同步：报警策略注入已完成更新:{}", policyIds);
    }

    /**
     * 同步推送报警策略：删除报警策略缓存
     *
     * @param message 信息(标志|policy_alarm_ids)
     */
    public void delPolicy(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        if (arrays.length != 2) {
            return;
        }
        String[] ids = StringUtils.split(arrays[1], ",");
        if (ArrayUtils.isEmpty(ids)) {
            return;
        }
        List<String> policyIds = Arrays.asList(ids);
        // The cache rows go first, so the removed policies stop matching in matchingPolicy. Their
        // existing jobs are then deleted below.
        rs
                .getMeta()
                .get("iiot_message_sendpolicy_alarm_cache")
                .browse(policyIds)
                .delete();
        logger.info("报警发送策略服务-->报警发送策略数据同步：报警策略注入已完成删除:{}", policyIds);
        Filter filterJob = Filter.in("policy_alarm_id", policyIds);
        RecordSet alarmSendPolicy = rs.getMeta().get("iiot_message_sendpolicy_alarmsendjob").find(filterJob, 10000000, 0, null);
        if(alarmSendPolicy != null && alarmSendPolicy.any()){
            alarmSendPolicy.delete();
        }
    }

}
