/*
 * Sends a rule-engine notification to the users of the enabled send policies linked to that rule
 * engine. notice first skips rule engines that recently had no enabled policy. For each policy it
 * turns the receive groups into user logins. For each channel config it then loads the enabled
 * channel and template, fills template placeholders from the notification values and passes the
 * result to the sender model. The static notMatchMap is shared by all calls.
 */
package com.lanrilor.iiot.apps.messagepolicyruleengine.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.messagepolicyruleengine.common.ChannelConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@SDK.Model(name = "iiot_ruleengine", parent = "iiot_ruleengine", displayName = "规则引擎", type = SDK.Model.ModelType.Buss)
public class RuleEngineExt extends Model {

    /**
     * Maps a rule engine id to the time in milliseconds when it last had no enabled policy.
     * Entries are only ever put, and the age check in notice makes old ones stop mattering.
     */
    private static Map<String, Long> notMatchMap = new HashMap<>();

    public void notice(RecordSet rs, Map<String, Object> values){
        String id = (String) values.get("id");
        if (notMatchMap.containsKey(id)){
            Long time = notMatchMap.get(id);
            // 300000 ms is five minutes; for example, a miss recorded at t=0 suppresses calls
            // until t=300000, and after that the search runs again.
            if (System.currentTimeMillis() - time < 300000){
                // 5分钟内不触发
                return;
            }
        }
        List<Map<String, Object>> maps = rs.getMeta().get("iiot_message_sendpolicy_ruleengine")
                .search(Filter.AND(Filter.equal("ruleengine_id", id), Filter.equal("is_enable", "1")), Arrays.asList("id"), 1000, 0, "");
        // No enabled policy was found, so the miss is recorded, and the data access is closed the
        // same way as on the normal exit at the end.
        if (maps.isEmpty()){
            notMatchMap.put(id, System.currentTimeMillis());
            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
            return;
        }
        for (Map<String, Object> map : maps) {
            String policyId = (String) map.get("id");
            RecordSet sendPolicyRs = rs.getMeta().get("iiot_message_sendpolicy_ruleengine").browse(policyId);
            // receive_group_ids is cast to a list of group ids; the detail rows map each group to
            // user ids, which are then turned into login names for the sender.
            List<String> receiveGroupIds = (List<String>) sendPolicyRs.get("receive_group_ids");
            // 获取接收组账号
            List<Map<String, Object>> receiveGroupDetailList = rs.getMeta().get("iiot_messagepush_receive_group_detail")
                    .search(Filter.in("group_id", receiveGroupIds), Arrays.asList("user_id"), 10000, 0, "");
            List<String> user_ids = (List) receiveGroupDetailList.stream().map(map1 -> map1.get("user_id")).collect(Collectors.toList());
            List<Map<String, Object>> userMapList = rs.getMeta().get("rbac_user")
                    .search(Filter.in("id", user_ids), Arrays.asList("login"), 10000, 0, "");
            List<String> userLogins = (List) userMapList.stream().map(map1 -> map1.get("login")).collect(Collectors.toList());
            List<ChannelConfig> channelConfigs = JSON.parseArray(sendPolicyRs.getStr("channel_configs"), ChannelConfig.class);
            for (ChannelConfig channelConfig : channelConfigs) {
                String channelId = channelConfig.channel_id;
                List<Map<String, Object>> channelMapList = rs.getMeta().get("iiot_messagepush_channel")
                        .search(Filter.AND(Filter.equal("id", channelId), Filter.equal("is_enable", "1")), Arrays.asList("name"), 1, 0, "");
                // A missing or disabled channel skips only this channel config; the policy's other
                // configs are still sent.
                if (Objects.isNull(channelMapList) || channelMapList.isEmpty()){
                    continue;
                }
                String channelName = (String) channelMapList.get(0).get("name");
                String templateId = channelConfig.template_id;
                List<Map<String, Object>> templateMapList = rs.getMeta().get("iiot_messagepush_template")
                        .search(Filter.AND(Filter.equal("id", templateId), Filter.equal("is_enable", "1")), Arrays.asList("*"), 1, 0, "");
                if (Objects.isNull(templateMapList) || templateMapList.isEmpty()){
                    continue;
                }
                Map<String, Object> templateMap = templateMapList.get(0);
                String messageContent = (String) templateMap.get("content"); // 获取内容
                // message_replace runs only when the content holds a # placeholder, and its result
                // overwrites content in the fetched map that send_to_users receives.
                if(messageContent.contains("#")){
                    String replaced_message = (String) rs.getMeta().get("iiot_messagepush_template").call("message_replace", messageContent,values);
                    templateMap.put("content", replaced_message);
                }
                // The shared context is tagged with the sender name before each send call.
                Map<String, Object> context = rs.getMeta().getContext();
                context.put("from", "规则引擎发送策略APP");
                // 发送消息(渠道名称, 模板Map, 账号列表)
                rs.getMeta().get("iiot_messagepush_sender").call("send_to_users", channelName, templateMap, userLogins);
            }
        }
        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
    }
}
