/*
 * Extends the push channel model so that stopping a channel also deletes the alarm send jobs bound
 * to that channel id.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Objects;

@SDK.Model(name = "iiot_messagepush_channel", parent = "iiot_messagepush_channel", isAutoLog = Bool.True, isAbstract = Bool.True)
public class MessagePushChannelExt extends Model {

    /**
     * Runs the parent stop_use with the same arguments before deleting the jobs found by
     * channel_id.
     */
    public void stop_use(RecordSet rs, String channel_id, String channel_type_key) {
        //调用父方法
        rs.callSuper(MessagePushChannelExt.class,"stop_use",channel_id,channel_type_key);
        //查找该渠道对应的发送任务（停用指定渠道时，需要删除这些任务）
        RecordSet job_rs = rs.getMeta().get("iiot_message_sendpolicy_alarmsendjob").find(Filter.equal("channel_id",channel_id), 1000, 0, "");
        // Delete runs only when the lookup returned a non-null, non-empty record set.
        if(!Objects.isNull(job_rs) && job_rs.any()){
            //删除对应的发送任务
            job_rs.delete();
        }
    }

}
