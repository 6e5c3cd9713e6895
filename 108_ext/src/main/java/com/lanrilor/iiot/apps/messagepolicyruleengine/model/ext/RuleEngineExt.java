/*
 * Adds a notice step to the rule-engine model that pushes messages through every enabled send
 * policy bound to the engine id in values. Each policy's receive groups are resolved to member
 * user ids and then to login names. Its JSON channel configs are then walked, skipping any channel
 * or template that is missing or disabled. Template content with variables is filled from the same
 * values map before the sender model delivers it to the resolved logins.
 */
package com.lanrilor.iiot.apps.messagepolicyruleengine.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.messagepolicyruleengine.common.ChannelConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@SDK.Model(
        name = "iiot_ruleengine",
        parent = "iiot_ruleengine",
        displayName = "规则引擎",
        type = SDK.Model.ModelType.Buss
)
public class RuleEngineExt extends Model {

    public void notice(RecordSet rs, Map<String, Object> values){
        // values must hold the engine id as a String under "id"; the same map also supplies the
        // variables for template replacement.
        String id = (String) values.get("id");
        // Only enabled policies are fetched, at most 1000, reading just their ids; each is browsed
        // again below for its other fields.
        List<Map<String, Object>> rule_records = rs.getMeta().get("iiot_message_sendpolicy_ruleengine").
                search(Filter.AND(Filter.equal("ruleengine_id", id),Filter.equal("is_enable", "1")),
                        Arrays.asList("id"),
                        1000,
                        0,
                        "");
        if (rule_records.isEmpty()) {
            return;
        }
        for (Map<String,Object> rule_record: rule_records) {
            String policy_id = (String) rule_record.get("id");

            RecordSet send_policy_ruleengine_rs = rs.getMeta().get("iiot_message_sendpolicy_ruleengine").browse(policy_id);
            List<String> receive_group_ids = (List<String>) send_policy_ruleengine_rs.get("receive_group_ids");
            // Detail rows link groups to members, up to 10000 rows, so a user in two groups yields
            // a repeated id; the in-filter user lookup below tolerates that.
            List<Map<String, Object>> receive_group_detail_list = rs.getMeta().get("iiot_messagepush_receive_group_detail").
                    search(Filter.in("group_id", receive_group_ids),
                            Arrays.asList("user_id"),
                            10000,
                            0,
                            "");
            List<String> user_ids = receive_group_detail_list.stream().map(map -> (String) map.get("user_id")).collect(Collectors.toList());

            List<Map<String,Object>> user_map_list = rs.getMeta().get("rbac_user").search(Filter.in("id",user_ids),
                    Arrays.asList("login"),
                    10000,
                    0,
                    "");
            List<String> user_logins = user_map_list.stream().map( map -> (String) map.get("login") ).collect(Collectors.toList());

            // channel_configs is stored as JSON array text; each element pairs a channel id with a
            // template id.
            List<ChannelConfig> channel_configs = JSON.parseArray( send_policy_ruleengine_rs.getStr("channel_configs"), ChannelConfig.class);

            for( ChannelConfig channel_config : channel_configs ) {

                String channel_id = (String) channel_config.channel_id;
                List<Map<String, Object>> channel_map_list = rs.getMeta().get("iiot_messagepush_channel").search(
                        Filter.AND(Filter.equal("id", channel_id),Filter.equal("is_enable", "1")),
                        Arrays.asList("name"),
                        1,
                        0,
                        "");

                // An absent or disabled channel is skipped before its template is read.
                if( Objects.isNull(channel_map_list) || channel_map_list.isEmpty() ){
                    continue;
                }

                String channel_name = (String) channel_map_list.get(0).get("name");


                String template_id = (String) channel_config.template_id;
                List<Map<String, Object>> template_map_list = rs.getMeta().get("iiot_messagepush_template").search(
                        Filter.AND(Filter.equal("id", template_id),Filter.equal("is_enable", "1")),
                        Arrays.asList("*"),
                        1,
                        0,
                        "");
                // A missing or disabled template likewise skips this channel only; the remaining
                // configs are still processed.
                if( Objects.isNull(template_map_list) || template_map_list.isEmpty() ){
                    continue;
                }

                // The whole template row is kept because it is what the sender receives, with
                // content possibly overwritten below.
                Map<String, Object> template_map = template_map_list.get(0);
                String message_content = (String) template_map.get("content");


                // A '#' is the cue for variables; message_replace on the template model fills them
                // from values, and the result replaces content in the row passed on.
                if(message_content.contains("#")){//判断是否有变量
                    String replaced_message = (String) rs.getMeta().get("iiot_messagepush_template").call("message_replace",message_content,values);
                    template_map.put("content",replaced_message);
                }

                // The shared context is tagged with a from label on every channel iteration and
                // left set after sending.
                Map<String, Object> context = rs.getMeta().getContext();
                context.put("from","规则引擎发送策略APP");
                rs.getMeta().get("iiot_messagepush_sender").call("send_to_users",channel_name,template_map, user_logins);

            }

        }

    }

}
