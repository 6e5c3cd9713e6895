/*
 * Extends the receive-group model so that a group still referenced by an alarm send policy fails
 * the dependency check. The first referencing policy found throws an error naming the group and
 * the policy; only when none is found does the list go on to the parent model's own check.
 */
package com.lanrilor.iiot.apps.messagepolicyalarm.model.ext;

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
        // A null or empty list returns here, before the parent check at the end runs.
        if (Objects.isNull(group_ids) || group_ids.isEmpty()) {
            return;
        }

        RecordSet group_rs = rs.getMeta().get("iiot_messagepush_receive_group");

        for (String group_id : group_ids) {
            // A like filter on receive_group_ids, with limit 1 and offset 0, fetches at most one
            // referencing policy, which is enough to name it in the error.
            RecordSet exists = rs.getMeta().get("iiot_message_sendpolicy_alarm")
                    .find(Filter.like("receive_group_ids", group_id), 1, 0, "");

            if (!Objects.isNull(exists) && exists.any()) {
                throw new AppException(String.format("分组【%s】已被报警推送策略【%s】引用，删除失败",
                        group_rs.browse(group_id).getStr("name"),
                        exists.getStr("name")));
            }
        }

        rs.callSuper(ReceiveGroupExt.class, "check_dependency", group_ids);
    }
}
