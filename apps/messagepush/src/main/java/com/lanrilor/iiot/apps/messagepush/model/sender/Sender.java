/*
 * Sends messages through a channel found by name or id in the iiot_messagepush_channel model. The
 * channel row's model_name and id select a concrete channel record, whose send_to_users does the
 * delivery. Group variants first turn receive group names into login names through
 * iiot_messagepush_receive_group. The template variant loads a template by name, fills its
 * placeholders with message_replace, and sends the whole template map as the message.
 */
package com.lanrilor.iiot.apps.messagepush.model.sender;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName : Sender
 * @Desc : 消息发送模型
 */
@SDK.Model(name = "iiot_messagepush_sender",
        displayName = "消息发送模型",
        type = SDK.Model.ModelType.Data
)
public class Sender extends Model {
    @SDK.MethodService(description = "指定渠道，发送消息至某人")
    public void send(RecordSet rs, String channel_name, Object message, String user_login_name) {
        // The single login is wrapped in a one-element list, so both paths share the same channel
        // lookup and dispatch.
        this.send_to_users(rs, channel_name, message, Arrays.asList(user_login_name));
    }

    @SDK.MethodService(description = "指定渠道，发送消息至多人")
    public void send_to_users(RecordSet rs, String channel_name, Object message, List<String> user_login_names) {
        // The code reads model_name from the channel search row, so that row must carry model_name
        // next to the requested id.
        Map<String, Object> channelMap = getChannelMapByName(rs, channel_name);
        String modelName = (String) channelMap.get("model_name");
        // The message object is passed through untouched; the channel's own model decides how to
        // interpret it.
        rs.getMeta().get(modelName).browse((String) channelMap.get("id"))
                .call("send_to_users", message, user_login_names);
    }

    @SDK.MethodService(description = "指定渠道，发送消息至多个接收组")
    public void send_to_receive_groups(RecordSet rs, String channel_name, Object message,
                                       List<String> receive_group_names) {
        // An empty or null group list is rejected before any channel or group lookup takes place.
        if (Objects.isNull(receive_group_names) || receive_group_names.isEmpty()) {
            throw new AppException("接收组名列表不能为空");
        }
        Map<String, Object> channelMap = getChannelMapByName(rs, channel_name);
        String modelName = (String) channelMap.get("model_name");
        // The call result is cast without a check to a list of login names.
        List<String> user_logins = (List<String>) rs.getMeta().get("iiot_messagepush_receive_group")
                .call("get_logins_by_group_names", receive_group_names);
        rs.getMeta().get(modelName).browse((String) channelMap.get("id"))
                .call("send_to_users", message, user_logins);
    }

    public void send_with_channelid(RecordSet rs, String channel_id, Object message, String user_login_name) {
        this.send_to_users_with_channelid(rs, channel_id, message, Arrays.asList(user_login_name));
    }

    public void send_to_users_with_channelid(RecordSet rs, String channel_id, Object message,
                                             List<String> user_login_names) {
        // Behaves like send_to_users but resolves the channel by id; an unknown id raises
        // AppException.
        Map<String, Object> channelMap = getChannelMapById(rs, channel_id);
        String modelName = (String) channelMap.get("model_name");
        rs.getMeta().get(modelName).browse((String) channelMap.get("id"))
                .call("send_to_users", message, user_login_names);
    }

    public void send_to_receive_groups_with_channelid(RecordSet rs, String channel_id, Object message,
                                                      List<String> receive_group_names) {
        if (Objects.isNull(receive_group_names) || receive_group_names.isEmpty()) {
            throw new AppException("接收组名列表不能为空");
        }
        List<String> user_logins = (List<String>) rs.getMeta().get("iiot_messagepush_receive_group")
                .call("get_logins_by_group_names", receive_group_names);
        // Here group names are resolved before the channel is looked up, so an unknown channel id
        // fails only after the group lookup.
        this.send_to_users_with_channelid(rs, channel_id, message, user_logins);
    }

    public void send_template(RecordSet rs, String channel_name, String template_name, String user_login_name) {
    }

    public void send_template_to_users(RecordSet rs, String channel_name, String template_name,
                                       List<String> user_login_names) {

    }

    /**
     * All three inputs are checked before any lookup. The template is searched through the base
     * template model, so the name is matched across every template subtype.
     */
    @SDK.MethodService(description = "指定渠道，发送模板消息至多个接收组")
    public void send_template_to_receive_groups(RecordSet rs, String channel_name, String template_name,
                                                Map<String, String> replace_message,
                                                List<String> receive_group_names) {
        if (StringUtils.isBlank(channel_name)) {
            throw new AppException("渠道名称不能为空");
        }
        if (StringUtils.isBlank(template_name)) {
            throw new AppException("模板名称不能为空");
        }
        if (Objects.isNull(receive_group_names) || receive_group_names.isEmpty()) {
            throw new AppException("接收组名列表不能为空");
        }
        RecordSet messageTemplateRs = rs.getMeta().get("iiot_messagepush_template");//动态获取模型
        // Only the first template with this name is used, and all of its properties are loaded
        // through "*".
        List<Map<String, Object>> templateList = messageTemplateRs.search(Filter.equal("name", template_name),
                Arrays.asList("*"), 1, 0, "");
        if (!Objects.isNull(templateList) && !templateList.isEmpty()) {
            Map<String, Object> templateMap = templateList.get(0);
            String content = (String) templateMap.get("content");
            // A null or empty replacement map leaves the content unchanged, and an odd number of
            // '#' in the content raises IllegalArgumentException here.
            String send_message = (String) messageTemplateRs.call("message_replace", content, replace_message);
            templateMap.put("content", send_message);
            // The whole template row is sent as the message, with content replaced and extra
            // fields such as type_key and model_name still present.
            this.send_to_receive_groups(rs, channel_name, templateMap, receive_group_names);
        } else {
            throw new AppException(String.format("未找到名称为【%s】的消息模板信息", template_name));
        }
    }

    /**
     * Only the first channel found with this name is returned. AppException is thrown when there
     * is none.
     */
    private Map<String, Object> getChannelMapByName(RecordSet rs, String channel_name) {
        List<Map<String, Object>> channelList = rs.getMeta().get("iiot_messagepush_channel")
                .search(Filter.equal("name", channel_name), Arrays.asList("id"), 1, 0, "");
        if (!Objects.isNull(channelList) && !channelList.isEmpty()) {
            return channelList.get(0);
        } else {
            throw new AppException(String.format("未找到渠道名称为【%s】的信息", channel_name));
        }
    }

    private Map<String, Object> getChannelMapById(RecordSet rs, String channel_id) {
        List<Map<String, Object>> channelList = rs.getMeta().get("iiot_messagepush_channel")
                .search(Filter.equal("id", channel_id), Arrays.asList("id"), 1, 0, "");
        if (!Objects.isNull(channelList) && !channelList.isEmpty()) {
            return channelList.get(0);
        } else {
            throw new AppException(String.format("未找到渠道ID为【%s】的信息", channel_id));
        }
    }
}
