/*
 * Blocks deleting a receive group while a rule-engine send policy still refers to it. Each given
 * group id is checked in turn, and the first match stops everything with a user error. The
 * inherited check runs only when no group is referenced.
 */
package com.lanrilor.iiot.apps.messagepolicyruleengine.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;
import java.util.Objects;

@SDK.Model(
        name = "iiot_messagepush_receive_group",
        parent = "iiot_messagepush_receive_group",
        type = SDK.Model.ModelType.Buss
)
public class ReceiveGroupExt extends Model {

    public void check_dependency(RecordSet rs, List<String> group_ids) {

        // A null or empty id list returns at once, so the inherited check is skipped too.
        if (Objects.isNull(group_ids) || group_ids.isEmpty()) {
            return;
        }
        RecordSet group_rs=rs.getMeta().get("iiot_messagepush_receive_group");
        for( String group_id:group_ids){
            // A like match on the policy's receive_group_ids field, limited to one row, is enough
            // to show a reference exists.
            RecordSet exists = rs.getMeta().get("iiot_message_sendpolicy_ruleengine").find(
                    Filter.like("receive_group_ids", group_id),
                    1,
                    0,
                    "");

            if ( !Objects.isNull(exists) && exists.any() ){
                throw new UserException(String.format("分组【%s】已被规则引擎推送策略【%s】引用，删除失败", group_rs.browse(group_id).getStr("name"), exists.getStr("name")));
            }
        }
        rs.callSuper(ReceiveGroupExt.class, "check_dependency", group_ids);
    }
}
