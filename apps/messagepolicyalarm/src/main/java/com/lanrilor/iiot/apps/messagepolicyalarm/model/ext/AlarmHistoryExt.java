/*
 * Hooks alarm raise and alarm relieve on iiot_alarm_history to push messages by alarm send policy,
 * then hands each call on to the parent model. For each alarm row, sendMessage loads the rule from
 * iiot_alarm_rules_cache and gets matching policies from matchingPolicy. It then resolves receive
 * groups to user ids and to login names, and walks the policy's channel configs, each with a
 * channel and a template that must be enabled. Template placeholders are filled from the alarm
 * fields, which toStringMap turns into strings. Rules in mode "1" get a row in
 * iiot_message_sendpolicy_alarmsendjob per alarm history and channel: the raise sends and creates
 * it, the relieve sends and deletes it. Other rules send at once. The business data access is
 * closed once the whole batch is done.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.messagepolicyalarm.common.ChannelConfig;
import com.lanrilor.iiot.apps.messagepolicyalarm.common.DateUtil;
import com.lanrilor.iiot.apps.messagepolicyalarm.common.MessagePolicyAlarmConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_alarm_history",
        parent = "iiot_alarm_history"
)
public class AlarmHistoryExt extends Model {
    private final static Logger logger = LoggerFactory.getLogger(AlarmHistoryExt.class);

    /**
     * Messages are sent before the parent notice. The true flag limits matching to policies whose
     * alarm_class is "1", "3" or empty.
     */
    public void notice(RecordSet rs, List<Map<String, Object>> valuesList) {

        //执行发送消息
        sendMessage(rs, valuesList, true);

        rs.callSuper(AlarmHistoryExt.class, "notice", valuesList);
    }

    /**
     * With false, matching takes policies whose alarm_class is "2", "3" or empty, and periodic
     * jobs are removed instead of created.
     */
    public void cancelNotice(RecordSet rs, List<Map<String, Object>> valuesList) {

        //执行发送消息
        sendMessage(rs, valuesList, false);

        rs.callSuper(AlarmHistoryExt.class, "cancelNotice", valuesList);
    }

    /**
     * 发送消息
     *
     * @param valuesList         报警数据
     * @param isTriggerAlarmClass 是否触发报警类型
     */
    private void sendMessage(RecordSet rs, List<Map<String, Object>> valuesList, boolean isTriggerAlarmClass) {
        // A failure skips only that alarm; the rest of the batch is still sent. Errors are logged and
        // not rethrown, so notice and cancelNotice still call the parent.
        try {
            for (Map<String, Object> valueMap : valuesList) try {
                // The four fields are cast to String, so a value of another type throws and only
                // this alarm is skipped.
                String alarmRuleId = (String) valueMap.get("alarm_id");//报警规则id
                String alarmHistoryId = (String) valueMap.get("id");//报警历史id
                String entityId = (String) valueMap.get("entity_id");//报警的实例id
                String alarmType = (String) valueMap.get("alarm_type");//报警事件类型
                RecordSet alarmRule = rs
                        .getMeta()
                        .get("iiot_alarm_rules_cache")
                        .browse(alarmRuleId);
                // Only rules present in the rule cache are handled, and a missing rule is logged
                // and skipped.
                if(Objects.isNull(alarmRule) || !alarmRule.any()){
                    logger.error("报警发送策略为找到ID为【{}】的报警规则信息", alarmRuleId);
                    continue;
                }
                String alarmMode = alarmRule.getStr("alarm_mode"); // 报警模式: 1 周期模式
                List<Map<String, Object>> matchingResult = matchingPolicy(rs, entityId, alarmType, isTriggerAlarmClass);
                if (CollectionUtils.isEmpty(matchingResult)) {
                    continue;
                }
                // Mode "1" needs both the period unit and the period count to compute the cycle
                // time below.
                if ("1".equals(alarmMode) && (alarmRule.getStr("date_type") == null || alarmRule.getInt("set_alarm") == null)) {
                    logger.error("报警规则【{}】的周期类型或周期值为空，无法推送", alarmRuleId);
                    continue;
                }

                for (Map<String, Object> policyMap : matchingResult) {
                    String policyAlarmId = (String) policyMap.get("id"); // 报警发送策略id

                    // receive_group_ids is read from the cached policy map as a list of group ids.
                    List<String> receiveGroupIds = (List<String>) MapUtils.getObject(policyMap, "receive_group_ids");
                    // The group members are read with a limit of 10000 rows, and their user ids
                    // are then mapped to logins through rbac_user.
                    List<Map<String, Object>> receiveGroupDetailList = rs
                            .getMeta()
                            .get("iiot_messagepush_receive_group_detail")
                            .search(
                                    Filter.in("group_id", receiveGroupIds),
                                    Collections.singletonList("user_id"),
                                    10000,
                                    0,
                                    "");
                    List<String> user_ids = receiveGroupDetailList
                            .stream()
                            .map(map -> (String) map.get("user_id"))
                            .collect(Collectors.toList());

                    List<Map<String, Object>> userMapList = rs// 根据人员ID获取登录用户名
                            .getMeta()
                            .get("rbac_user")
                            .search(
                                    Filter.in("id", user_ids),
                                    Collections.singletonList("login"),
                                    10000,
                                    0,
                                    ""
                            );
                    List<String> userLogins = userMapList
                            .stream()
                            .map(map -> (String) map.get("login"))
                            .collect(Collectors.toList());

                    String strChannelConfigs = MapUtils.getString(policyMap, "channel_configs");
                    // channel_configs is a JSON array. Each element gives the channel_id and
                    // template_id of one delivery.
                    List<ChannelConfig> channelConfigs = JSON.parseArray(strChannelConfigs, ChannelConfig.class);

                    for (ChannelConfig channelConfig : channelConfigs) {
                        String channelId = channelConfig.channel_id;

                        List<Map<String, Object>> channelMapList = rs// 根据渠道ID获取该渠道的渠道名称
                                .getMeta()
                                .get("iiot_messagepush_channel")
                                .search(
                                        Filter.AND(Filter.equal("id", channelId),Filter.equal("is_enable", "1")),
                                        Collections.singletonList("name"),
                                        1,
                                        0,
                                        ""
                                );
                        // A channel that is missing or not enabled skips only that config.
                        if (CollectionUtils.isEmpty(channelMapList)) {
                            continue;
                        }
                        String channelName = (String) channelMapList.get(0).get("name");

                        String templateId = channelConfig.template_id;
                        List<Map<String, Object>> templateMapList = rs// 根据模板ID获取消息模板
                                .getMeta()
                                .get("iiot_messagepush_template")
                                .search(
                                        Filter.AND(Filter.equal("id", templateId), Filter.equal("is_enable", "1")),
                                        Collections.singletonList("*"),
                                        1,
                                        0,
                                        ""
                                );
                        if (CollectionUtils.isEmpty(templateMapList)) {
                            continue;
                        }
                        Map<String, Object> templateMap = templateMapList.get(0);

                        // 规则模板替换
                        String messageContent = (String) templateMap.get("content");
                        // Placeholders are filled only when the content holds "#". The thing
                        // entity is looked up only for "#entity_name#".
                        if (messageContent.contains("#")) {
                            if (messageContent.contains("#entity_name#")) {
                                RecordSet thingEntity = rs.getMeta().get("iiot_thing_entity").browse(entityId);
                                if(!Objects.isNull(thingEntity) && thingEntity.any()){
                                    // This writes into the alarm row itself, so entity_name is
                                    // also in the list that the parent notice or cancelNotice
                                    // receives afterwards.
                                    valueMap.put("entity_name", thingEntity.getStr("name"));
                                }
                            }

                            // All alarm fields go in as strings keyed by field name, and
                            // message_replace on the template model does the substitution.
                            Map<String, String> params = toStringMap(valueMap);
                            String replaced_message = (String) rs
                                    .getMeta()
                                    .get("iiot_messagepush_template")
                                    .call("message_replace", messageContent, params);
                            // The filled content replaces the template map's content in place.
                            // That map is sent and also stored as send_message in a new job.
                            templateMap.put("content", replaced_message);
                        }
                        // The "from" entry is put on the context shared through rs.getMeta()
                        // before any send.
                        Map<String, Object> context = rs.getMeta().getContext();
                        context.put("from", "报警发送策略APP");

                        if("1".equals(alarmMode)){ // 周期模式
                            String dateType = alarmRule.getStr("date_type");
                            // Example: date_type "minute" with set_alarm 5 gives 5*60*1000 =
                            // 300000 ms. The L literal makes the product long, so large day counts
                            // don't overflow int.
                            Integer setAlarm = alarmRule.getInt("set_alarm");

                            Long cycleTime = 0L;
                            // An unknown value skips only this channel.
                            switch(dateType){
                                case "second": { // 秒
                                    cycleTime = Long.valueOf(setAlarm * 1000L);
                                    break;
                                }
                                case "minute": { // 分钟
                                    cycleTime = Long.valueOf(setAlarm * 60L * 1000);
                                    break;
                                }
                                case "hour": { // 小时
                                    cycleTime = Long.valueOf(setAlarm * 60L * 60 * 1000 );
                                    break;
                                }
                                case "day": { // 天
                                    cycleTime = Long.valueOf(setAlarm * 60L * 60 * 24 * 1000);
                                    break;
                                }
                                default:{
                                    logger.error(String.format("未能识别的周期类型：【%s】", dateType));
                                    continue;
                                }
                            }

                            // The anonymous map below can only capture an effectively final
                            // variable, and cycleTime is reassigned in the switch.
                            Long finalCycleTime = cycleTime;
                            RecordSet alarmSendJobRs = rs.getMeta().get("iiot_message_sendpolicy_alarmsendjob");
                            // At most one existing job is looked for, keyed by alarm history id
                            // and channel id.
                            List<Map<String, Object>> sendJobList = alarmSendJobRs.search(Filter.AND(
                                            Filter.equal("alarm_history_id", alarmHistoryId),
                                            Filter.equal("channel_id", channelId)
                                    ),
                                    Collections.singletonList("alarm_history_id"),
                                    1,
                                    0,
                                    null
                            );
                            // A relieve sends the message once and then stops the periodic resend
                            // by deleting the job, if there is one.
                            if(!isTriggerAlarmClass){ // 解除报警通知
                                // 发送消息
                                rs.getMeta().get("iiot_messagepush_sender").callAsync("send_to_users", channelName,templateMap, userLogins);

                                if(CollectionUtils.isNotEmpty(sendJobList)){// 删除已有定时器（如果有）
                                    String jobId = (String) sendJobList.get(0).get("id");
                                    alarmSendJobRs.browse(jobId).delete();
                                }
                                continue;
                            }

                            // A raise sends and creates the job only when none exists yet, so a
                            // repeated notice for the same history and channel sends nothing.
                            if(CollectionUtils.isEmpty(sendJobList)){ // 创建报警发送定时器数据
                                alarmSendJobRs.create(new java.util.HashMap<String, Object>(){{
                                    put("alarm_history_id", alarmHistoryId);
                                    put("alarm_rule_id", alarmRuleId);
                                    put("job_name", "messege_sendpolicy_alarm_" + alarmHistoryId);
                                    put("policy_alarm_id", policyAlarmId);
                                    put("channel_id", channelId);
                                    put("send_message", templateMap);
                                    put("user_logins", userLogins);
                                    put("cycle_time",finalCycleTime);
                                    // For example, with a cycle of 300000 ms the first resend is
                                    // due 5 minutes after this moment.
                                    put("next_send_time",System.currentTimeMillis() + finalCycleTime);
                                }});

                                // 发送消息
                                rs.getMeta().get("iiot_messagepush_sender").callAsync("send_to_users", channelName,templateMap, userLogins);
                            }
                        }else{
                            // 发送消息
                            rs.getMeta().get("iiot_messagepush_sender").callAsync("send_to_users", channelName,templateMap, userLogins);
                        }
                    }
                }
            }catch(Exception ex){
                // This catch belongs to the per-alarm try, so the loop goes on with the next row.
                logger.error("消息推送（报警）处理异常：", ex);
            }
        }finally{
            try {
                // A failure to close is logged and not rethrown, so the caller still reaches its
                // parent call.
                ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            } catch (Exception e) {
                logger.error("消息推送（报警）释放资源异常：", e);
            }
        }
    }


    /**
     * 将 map 转成 Map<String, String> 类型
     *
     * @param valueMap map
     * @return map
     */
    private Map<String, String> toStringMap(Map<String, Object> valueMap) {
        // Null values become "". The three time fields become formatted dates, and every other
        // value takes its toString().
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (entry.getValue() != null) {
                if ("relieve_time".equals(key) || "trigger_time".equals(key) || "initial_trigger_time".equals(key)) { // 时间字段转成格式化的日期字符串
                    // A time of "0" means no time is set and gives "". For example, relieve_time
                    // 0L on an alarm that is still active gives "".
                    if ("0".equals(value.toString())) {
                        result.put(key, "");
                        continue;
                    }
                    Long ts = getTimestamp(value);
                    result.put(key, DateUtil.formatDateMilliSecond(ts));
                    continue;
                }
                result.put(entry.getKey(), value.toString());
            } else {
                result.put(entry.getKey(), "");
            }
        }
        return result;
    }

    /**
     * Handles Date, String (parsed by DateUtil.getTime) and Long. Null and any other type, Integer
     * included, give 0.
     */
    private Long getTimestamp(Object date) {
        if (date == null) {
            return 0L;
        }
        if (date instanceof Date) {
            return ((Date) date).getTime();
        }
        if (date instanceof String) {
            return DateUtil.getTime(date.toString());
        }
        if (date instanceof Long) {
            return (Long) date;
        }
        return 0L;
    }

    /**
     * 根据实体ID以及报警事件类型找到匹配的报警发送策略
     *
     * @param entityId 实体ID
     * @param alarmType 报警事件类型
     * @return 找到匹配的报警发送策略
     */
    @SDK.MethodService(name = "matchingPolicy", description = "根据实体ID找到匹配的报警发送策略")
    public List<Map<String, Object>> matchingPolicy(RecordSet rs, String entityId, String alarmType, boolean isTriggerAlarmClass) {
        // Two cache queries are run and their results joined. The first finds policies for all
        // entities, and the second finds policies that list this entity in thing_entity_ids. They
        // can't return the same row, since they ask for use_all_entity true and false.
        List<Map<String, Object>> matchingResult = new ArrayList<>();

        Filter filter = null;
        // A raise takes alarm_class "1" or "3", a relieve takes "2" or "3", and a policy with no
        // alarm_class matches both.
        if (isTriggerAlarmClass) {
            filter = Filter.OR(
                    Filter.in("alarm_class", Arrays.asList("1", "3")),
                    Filter.equalNull("alarm_class")
            );
        } else {
            filter = Filter.OR(
                    Filter.in("alarm_class", Arrays.asList("2", "3")),
                    Filter.equalNull("alarm_class")
            );
        }

        // Only enabled policies are returned, and alarm_type is matched with a like filter on the
        // given alarm type.
        List<Map<String, Object>> result = MessagePolicyAlarmConstant.Rs.RS_POLICY_CACHE.search(
                Filter.AND(
                        Filter.like("alarm_type", alarmType),
                        filter,
                        Filter.equal("use_all_entity", true),
                        Filter.equal("is_enable", "1")
                ),
                Collections.singletonList("*"),
                0,
                0,
                ""
        );
        if (CollectionUtils.isNotEmpty(result)) {
            matchingResult.addAll(result);
        }

        List<Map<String, Object>> result1 = MessagePolicyAlarmConstant.Rs.RS_POLICY_CACHE.search(
                Filter.AND(
                        Filter.like("alarm_type", alarmType),
                        filter,
                        Filter.equal("use_all_entity", false),
                        Filter.like("thing_entity_ids", entityId),
                        Filter.equal("is_enable", "1")
                ),
                Collections.singletonList("*"),
                0,
                0,
                ""
        );
        // The entity-specific policies follow the all-entity ones, and sendMessage handles them in
        // that order.
        if (CollectionUtils.isNotEmpty(result1)) {
            matchingResult.addAll(result1);
        }

        return matchingResult;
    }

}
