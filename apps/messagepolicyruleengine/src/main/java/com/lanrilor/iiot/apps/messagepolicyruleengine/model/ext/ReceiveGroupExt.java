/*
 * Refuses to delete receive groups that a rule-engine send policy still references. It throws an
 * AppException naming the group and the first referencing policy it finds. If no group is
 * referenced, it hands the list on to the parent model's check.
 */
package com.lanrilor.iiot.apps.messagepolicyruleengine.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;
import java.util.Objects;

@SDK.Model(name = "iiot_messagepush_receive_group", parent = "iiot_messagepush_receive_group", type = SDK.Model.ModelType.Buss)
public class ReceiveGroupExt extends Model {
    public void check_dependency(RecordSet rs, List<String> group_ids) {
        // A null or empty list returns at once, without running the parent check.
        if (Objects.isNull(group_ids) || group_ids.isEmpty()){
            return;
        }
        RecordSet group_rs = rs.getMeta().get("iiot_messagepush_receive_group");
        for (String group_id : group_ids) {
            // receive_group_ids is matched with like on the id text, so any policy whose stored
            // value contains that id counts as a reference.
            RecordSet exists = rs.getMeta().get("iiot_message_sendpolicy_ruleengine")
                    .find(Filter.like("receive_group_ids", group_id), 1, 0, "");
            if (!Objects.isNull(exists) && exists.any()){
                throw new AppException(String.format("分组【%s】已被规则引擎推送策略【%s】引用，删除失败",
                        group_rs.browse(group_id).getStr("name"), exists.getStr("name")));
            }
        }
        rs.callSuper(ReceiveGroupExt.class, "check_dependency", group_ids);
    }
}
