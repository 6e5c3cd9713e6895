/*
 * Declares the data model for a scheduled alarm send job. Each record names the alarm history,
 * rule and send policy it serves, the channel and message object to send, an optional recipient
 * list, and its send cycle and next send time. start_schedule accepts only a record set that holds
 * a single job.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model.scheduler;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.LongProperty;
import com.lanrilor.snest.sdk.properties.ObjectProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.Objects;

@SDK.Model(name = "iiot_message_sendpolicy_alarmsendjob", displayName = "报警发送任务模型", type = SDK.Model.ModelType.Data)
public class AlarmSendJob extends Model {

    /**
     * The cast through Object lets the chain continue as a StringProperty after isRequired; it
     * succeeds at run time only if isRequired returns that same property.
     */
    static Property alarm_history_id = ((StringProperty) (Object) Property.String()
            .isRequired())
            .displayName("报警历史ID");

    static Property alarm_rule_id = Property.String().displayName("报警规则ID");

    static Property policy_alarm_id = Property.String().displayName("报警发送策略ID");

    static Property job_name = ((StringProperty) (Object) Property.String()
            .isRequired())
            .displayName("任务名称");

    static Property channel_id = ((StringProperty) (Object) Property.String()
            .isRequired())
            .displayName("发送渠道ID");

    static Property send_message = ((ObjectProperty) (Object) Property.Object(Object.class)
            .isRequired())
            .displayName("发送消息对象");

    /**
     * Optional; it is passed to the sender as is, so it may be null.
     */
    static Property user_logins = Property.List(String.class)
            .displayName("发送人列表");

    /**
     * Required, and given in milliseconds as the display name states.
     */
    static Property cycle_time = ((LongProperty) (Object) Property.Long()
            .isRequired())
            .displayName("发送周期时间（毫秒）");

    static Property next_send_time = ((LongProperty) (Object) Property.Long()
            .isRequired())
            .displayName("下次发送时间");

    /**
     * Returns TRUE for exactly one record, and FALSE for null or any other size, such as an empty
     * set or two jobs.
     */
    public Boolean start_schedule(RecordSet rs) {
        if (Objects.isNull(rs) || 1 != rs.size()) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
}
