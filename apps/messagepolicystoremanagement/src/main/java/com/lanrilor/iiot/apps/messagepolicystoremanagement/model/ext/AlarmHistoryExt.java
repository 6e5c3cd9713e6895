/*
 * Extends the store alarm history model's notice step so that it pushes messages before the parent
 * notice runs. For each enabled store-alarm send policy, it collects the login names of users in
 * the policy's receive groups and parses the policy's channel configs. For each config whose
 * channel and template are both enabled, it sends one message per alarm record through the sender
 * model. Any exception stops the remaining pushes and is only logged. The parent notice still runs
 * afterwards with the same records.
 */
package com.lanrilor.iiot.apps.messagepolicystoremanagement.model.ext;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.messagepolicystoremanagement.common.ChannelConfig;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存储告警 业务模型扩展
 */
@SDK.Model(name = "iiot_store_alarm_history",parent = "iiot_store_alarm_history")
public class AlarmHistoryExt extends Model{

    private static final Logger logger = LoggerFactory.getLogger(AlarmHistoryExt.class);

    /**
     * 消息推送（存储告警）
     */
    public void notice(RecordSet rs, List<Map<String, Object>> bulk_values_list) {
        // The search for enabled policies is capped at 1000 rows, and the group-detail and user
        // lookups are capped at 10000 rows each.
        try{
            //查询出所有允许发送的发送策略
            List<Map<String, Object>> rule_list = rs.getMeta().get("iiot_message_sendpolicy_storemanagement").search(
                    Filter.AND(Filter.equal("is_enable","1"))
                    ,Arrays.asList("id"),1000,0,"");

            //规则名称，渠道，消息内容，接收人id，获取
            for(Map<String, Object> sendpolicy : rule_list){
                String id = (String)sendpolicy.get("id");
                // The search returned only ids, so each policy is browsed to read its receive
                // groups and channel_configs.
                RecordSet sendpolicy_rs = rs.getMeta().get("iiot_message_sendpolicy_storemanagement").browse(id);
                //接收群组
                List<String> receive_group_ids = (List<String>)sendpolicy_rs.get("receive_group_ids");
                //接收群组的内容列表
                List<Map<String, Object>> group_detail_list = rs.getMeta()
                        .get("iiot_messagepush_receive_group_detail").search(Filter.in("group_id",receive_group_ids)
                                ,Arrays.asList("user_id"),10000,0,"");
                //接收人id列表
                List<String> user_ids = (List) group_detail_list.stream().map(item->item.get("user_id")).collect(Collectors.toList());
                //接收人信息列表
                List<Map<String, Object>> user_list = rs.getMeta().get("rbac_user").search(Filter.in("id",user_ids)
                        ,Arrays.asList("login"),10000,0,"");
                //接收人login列表
                List<String> to_users = (List) user_list.stream().map(user->user.get("login")).collect(Collectors.toList());
                //渠道配置
                List<ChannelConfig> channel_configs = JSON.parseArray(sendpolicy_rs.getStr("channel_configs"),ChannelConfig.class);
                //遍历渠道配置，只处理启用的渠道
                for(ChannelConfig config : channel_configs){
                    //渠道id
                    String channel_id = config.channel_id;
                    // If the channel id is unknown or the channel is not enabled, the search
                    // returns an empty list and the config is skipped; only the channel name is
                    // read from the channel.
                    List<Map<String, Object>> channel_list = rs.getMeta().get("iiot_messagepush_channel").search(Filter.AND(Filter.equal("id",channel_id),Filter.equal("is_enable","1")),Arrays.asList("name"),1,0,"");
                    if(Objects.isNull(channel_list) || channel_list.isEmpty()){
                        continue;
                    }
                    //渠道名称
                    String name = (String)channel_list.get(0).get("name");
                    //模板id
                    String template_id = config.template_id;
                    //模板内容
                    List<Map<String, Object>> template_list =rs.getMeta().get("iiot_messagepush_template").search(Filter.AND(Filter.equal("id",template_id),Filter.equal("is_enable","1")),Arrays.asList("*"),1,0,"");
                    // If the template is absent or not enabled, that channel is skipped even
                    // though the channel itself is enabled.
                    if(Objects.isNull(template_list) || template_list.isEmpty()){
                        continue;
                    }
                    // The template map itself is handed to the sender, so its content field is
                    // what gets sent.
                    Map<String, Object> message_template = template_list.get(0);
                    //消息内容，涉及到变量替换
                    String message = (String)message_template.get("content");
                    // Each alarm record produces one send per usable channel: with three records
                    // and two usable channels, one policy makes six sends to the same recipients.
                    for (Map<String, Object> values : bulk_values_list) {

                        // Placeholders are always filled from the original template text, so each
                        // record's values overwrite the previous record's content. A template
                        // without '#' is sent with its stored content.
                        if(message.contains("#")){
                            //变量替换
                            String replaced_message = (String)(rs.getMeta().get("iiot_messagepush_template").call("message_replace", message, values));
                            //烧写模板内容
                            message_template.put("content",replaced_message);
                        }
                        //调用发送接口
                        Map<String, Object> context=rs.getMeta().getContext();
                        // The sender context is tagged with the source on every send, just before
                        // the sender call.
                        context.put("from","存储告警发送策略APP");
                        rs.getMeta().get("iiot_messagepush_sender").call("send_to_users", name, message_template, to_users);
                    }
                }
            }
        }catch (Exception e){
            logger.error("消息推送（存储告警）处理异常：{}",e.getMessage());
        }
        // This call is reached both after success and after a caught exception, so the parent
        // notice always receives the records.
        rs.callSuper(AlarmHistoryExt.class,"notice",bulk_values_list);
    }

}
