/*
 * Extends the iiot_alarm_rules model so that rule changes carry over to the rule's send jobs in
 * iiot_message_sendpolicy_alarmsendjob. Deactivation publishes a stop message on a Redis channel,
 * then runs the inherited deactivate. Update checks the incoming alarm_mode: a change to "0"
 * deletes the rule's send jobs, and a change to "1" with a new period recomputes cycle_time and
 * next_send_time on each job. In every path the inherited update runs last, and failures in these
 * side effects are logged rather than rethrown.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model.ext;

import com.lanrilor.iiot.apps.messagepolicyalarm.common.DateUtil;
import com.lanrilor.snest.engine.api.jsonrpc.JsonRpcServiceResponse;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.service.BaseService;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_alarm_rules", parent = "iiot_alarm_rules")
public class AlarmRulesExt extends Model {

    private static final Logger logger = LoggerFactory.getLogger(AlarmRulesExt.class);

    /**
     * Update and the scheduler compare against these exact string keys: "0" alarms once and "1"
     * alarms continuously.
     */
    static Property alarm_mode = Property.Enum()
            .displayName("报警方式")
            .values(new HashMap<String, String>() {{
                put("0", "仅报警一次");
                put("1", "持续报警");
            }})
            .defaultValue("0")
            .isRequired();
    /**
     * Period count, read in the units given by date_type; only used when alarm_mode is "1".
     */
    static Property set_alarm = Property.Integer()
            .displayName("设置每XX分钟报警一次");

    /**
     * The scheduler's cycle calculation recognises exactly these four keys.
     */
    static Property date_type = Property.Enum()
            .displayName("时间类型")
            .values(new HashMap<String, String>() {{
                put("second", "秒");
                put("minute", "分钟");
                put("hour", "小时");
                put("day", "天");
            }}).defaultValue("minute");

    @BaseService.Spec(doc = "停用")
    @SDK.MethodService(isRecordSet = true, description = "停用")
    public JsonRpcServiceResponse deactivate(RecordSet rs) {
        try {
            // The Redis helper is reached as a model through meta, and its "publish" call forwards
            // the channel and message.
            RecordSet redis = rs.getMeta().get("redis_utils");
            String idStr = StringUtils.join(rs.getIds(), ",");
            // Ids are comma-joined after the "stop|" prefix, so ids 3 and 7 give "stop|3,7".
            String message = String.format("stop|%s", idStr);
            redis.call("publish", "iiot:queue:data:alarmSendJob", message);
        } catch (Exception e) {
            // A publish failure is only logged, so the rules are still deactivated below.
            logger.error("停用报警规则时，报警推送策略发布redis的停用消息异常:{}", rs.getIds().toString(), e);
        }
        return rs.callSuper(AlarmRulesExt.class, "deactivate");
    }

    @BaseService.Spec(doc = "启用")
    @SDK.MethodService(isRecordSet = true, description = "启用")
    public JsonRpcServiceResponse enable(RecordSet recordSet) {
        return recordSet.callSuper(AlarmRulesExt.class, "enable");
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        try {
            // 当前更新规则不包含报警方式属性，直接调用更新接口
            if (values.get("alarm_mode") == null) {
                return rs.callSuper(AlarmRulesExt.class, "update", values);
            }
            // rs.getId() assumes a single record; only the first stored row is read, because the
            // limit is 1.
            List<Map<String, Object>> alarmRules = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("alarm_mode","set_alarm","date_type"), 1, 0, "");
            // No stored rule means there is no old configuration to compare against, so the update
            // proceeds without touching jobs.
            if (CollectionUtils.isEmpty(alarmRules)) {
                return rs.callSuper(AlarmRulesExt.class, "update", values);
            }
            // 获取旧规则配置
            Map<String, Object> oldAlarmRule = alarmRules.get(0);
            // 更新为仅报警一次（无论是旧规则是0还是1，都将对应的推送历史进行删除）
            if ("0".equals(values.get("alarm_mode"))) {
                // The limit of 1000000 is large enough to fetch every send job of this rule for
                // deletion.
                RecordSet alarmHistoryRs = rs.getMeta().get("iiot_message_sendpolicy_alarmsendjob").find(Filter.equal("alarm_rule_id", rs.getId()), 1000000, 0, "");
                if (alarmHistoryRs != null && alarmHistoryRs.any()) {
                    alarmHistoryRs.delete();
                }
            } else if ("1".equals(values.get("alarm_mode"))) { // 更新为持续报警，判断报警周期是否更改
                // 无论旧规则是哪个启用状态，只要持续提醒时间发生变化，就重新计算下次发送时间
                if (values.containsKey("set_alarm") && values.containsKey("date_type") &&
                        (!values.get("set_alarm").equals(oldAlarmRule.get("set_alarm")) ||
                                !values.get("date_type").equals(oldAlarmRule.get("date_type")))) {
                    RecordSet alarmSendJobRs = rs.getMeta().get("iiot_message_sendpolicy_alarmsendjob").find(Filter.equal("alarm_rule_id", rs.getId()), 1000000, 0, "");
                    if (alarmSendJobRs != null && alarmSendJobRs.any()) {
                        Map<String, Object> updateValues = new HashMap<>();
                        // date_type must arrive as a String and set_alarm as an Integer for these
                        // casts.
                        Long cycleTime = DateUtil.getAlarmCycleTime((String) values.get("date_type"), (Integer) values.get("set_alarm"));
                        updateValues.put("cycle_time", cycleTime);
                        // The period restarts from the time of the edit, not from the job's
                        // previous send.
                        updateValues.put("next_send_time", System.currentTimeMillis() + cycleTime);
                        // Each job of the rule gets the same cycle and next send time from the
                        // shared map.
                        for (RecordSet alarmSendJobItem : alarmSendJobRs) {
                            alarmSendJobItem.update(updateValues);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("报警消息通知策略更新失败，报警规则id:{}", rs.getIds().toString(), e);
        }
        return rs.callSuper(AlarmRulesExt.class, "update", values);
    }


}
