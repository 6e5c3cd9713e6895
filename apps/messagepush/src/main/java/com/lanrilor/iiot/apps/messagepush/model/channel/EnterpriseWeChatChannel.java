package com.lanrilor.iiot.apps.messagepush.model.channel;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.messagepush.common.MessagePushConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_messagepush_enterprisewechat_channel",
        parent = {"iiot_messagepush_channel", "iiot_factory_scope"},
        isAutoLog = Bool.True,
        displayName = "企业微信消息渠道模型")
public class EnterpriseWeChatChannel extends Model {

    static Property type_key = Property.String().isStore(Bool.False).displayName("渠道类型key").defaultValue("enterprise_wechat");

    static Property type_value = Property.String().isStore(Bool.False).displayName("渠道类型名称").defaultValue("企业微信");

    static Property corp_id = Property.String().displayName("企业ID").isRequired();

    static Property corp_app_id = Property.String().displayName("appID").isRequired();

    static Property corp_app_secret = Property.String().displayName("app秘钥").isRequired();

    private static Logger logger = LoggerFactory.getLogger(EnterpriseWeChatChannel.class);


    public Map send_to_users(RecordSet rs, Object message, List<String> user_login_names) {

        // Exactly one channel record must be passed, because send_by_phones reads its settings by
        // this record's id; null or multi-record sets fail here.
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("recordset参数异常");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("send_success_count", 0);
        // Login names are looked up with a cap of 100000 rows, and only the mobile column is read.
        // If no user matches, that is an error, while users without a mobile are skipped further
        // down.
        List<Map<String, Object>> userList = rs.getMeta().get("rbac_user").search(Filter.in("login", user_login_names), Arrays.asList("mobile"), 100000, 0, "");
        if (CollectionUtils.isEmpty(userList)) {
            throw new AppException("rbac_user未找到相关用户信息");
        }
        // Null and empty mobiles are dropped and duplicates removed, so two users sharing a number
        // get one lookup.
        List<String> mobileList = userList.stream().map(user -> (String) user.get("mobile"))
                            .filter(mobile -> mobile != null && !mobile.isEmpty())
                            .distinct()
                            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(mobileList)) {
            logger.warn("企业微信发送人员列表手机号为空，发送结束");
            // The result has send_success_count 0 and no record_id, and no push record is written
            // on this path.
            return result;
        }

        return send_by_phones(rs, message, mobileList);
    }

    @SDK.MethodService(description = "企业微信渠道，根据手机号列表发送消息")
    public Map send_by_phones(RecordSet rs, Object message, List<String> phones) {
        // The message must be a Map holding a "content" key. The value is cast to String, so a
        // non-string content only fails when it is read.
        if (!(message instanceof Map)) {
            throw new AppException("消息内容格式不正确，企业微信发送消息内容类型需为Map");
        }
        Map<String, String> messageMap = (Map<String, String>) message;
        if (!messageMap.containsKey("content")) {
            throw new AppException("消息内容格式不正确，消息内容需包含content");
        }
        String content = messageMap.get("content");

        //获取渠道相关信息
        List<Map<String, Object>> mapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("corp_id", "corp_app_id", "corp_app_secret", "name"), 1, 0, "");
        if (Objects.isNull(mapList) || mapList.isEmpty()) {
            throw new AppException(String.format("未找到ID为【%s】的企业微信消息渠道信息", rs.getId()));
        }
        Map<String, Object> channelMap = mapList.get(0);
        String corpId = (String) channelMap.get("corp_id");
        String corpAppId = (String) channelMap.get("corp_app_id");
        String appSecret = (String) channelMap.get("corp_app_secret");

        //获取access_token
        String accessToken = (String) rs.getMeta().get("iiot_messagepush_enterprisewechat_utils").call("get_access_token", corpId, appSecret);
        if (StringUtils.isBlank(accessToken)) {
            throw new AppException("access_token获取失败,返回值为空");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("send_success_count", 0);
        //根据手机号列表获取企业微信userid
        List<String> UserIds = (List<String>) rs.getMeta().get("iiot_messagepush_enterprisewechat_utils").call("get_userids_by_mobiles", accessToken, phones);
        // If no phone maps to a user id, the result is returned without a record_id and nothing is
        // logged in iiot_messagepush_record.
        if (Objects.isNull(UserIds) || UserIds.isEmpty()) {
            logger.warn("根据手机号列表未找到相关企业微信用户信息，发送结束");
            return result;
        }
        Map<String, Object> send_map = new HashMap<>();
        // User ids are joined with "|", e.g. ["a","b"] becomes "a|b"; the reply's invaliduser
        // field is split on the same separator.
        send_map.put("touser", String.join("|", UserIds));
        send_map.put("msgtype", "text");
        send_map.put("agentid", corpAppId);
        send_map.put("text", new HashMap<String, String>(){{put("content", content);}});
        send_map.put("safe", 0);
        send_map.put("enable_id_trans", 0);
        send_map.put("enable_duplicate_check", 0);
        send_map.put("duplicate_check_interval", 1800);
        String url = String.format(MessagePushConstant.wecomApiUrl() + "/cgi-bin/message/send?access_token=%s", accessToken);
        String parameters = JSON.toJSONString(send_map);
        RecordSet record_rs = rs.getMeta().get("iiot_messagepush_record");
        //记录消息日志
        Map<String, Object> recordMap = new HashMap<>();
        Map<String, Object> context = rs.getMeta().getContext();
        if (context.containsKey("from")) {
            recordMap.put("request_from", context.get("from"));
        }

        recordMap.put("channel_type", "企业微信");
        recordMap.put("channel_id", channelMap.get("id"));
        recordMap.put("channel_name", channelMap.get("name"));
        // now() is called twice, so send_time and send_time_day can name different days if the
        // call lands right at midnight.
        recordMap.put("send_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        recordMap.put("send_time_day", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        recordMap.put("send_message", parameters);
        //默认所有用户发送成功，如果有无效用户则剔除
        Integer sendCount = UserIds.size();
        Integer sendSuccessCount = UserIds.size();
        String errorMsg = "";
        try {
            HttpResponse response = HttpRequest.post(url).body(parameters).execute();
            int statusCode = response.getStatus();
            String responseBody = response.body();
            if (statusCode == 200) {
                logger.debug("企业微信消息发送成功：{}", responseBody);
                Map responseMap = JSON.parseObject(responseBody, Map.class);
                Object errCode = responseMap.get("errcode");
                if (errCode != null && !"0".equals(String.valueOf(errCode))) {
                    logger.error("企业微信消息发送失败：{}", responseBody);
                    sendSuccessCount = 0;
                    errorMsg = responseBody;
                } else if (responseMap.containsKey("invaliduser")) {
                    String invalidUsers = (String) responseMap.get("invaliduser");
                    if (StringUtils.isNotEmpty(invalidUsers)) {
                        String[] splitUsers = invalidUsers.split("\\|");
                        // Example: 5 ids with invaliduser "x|y" gives a success count of 3.
                        sendSuccessCount -= splitUsers.length;
                    }
                }
            } else {
                logger.error("企业微信消息发送失败：{}", responseBody);
                sendSuccessCount = 0;
                errorMsg = responseBody;
            }
        } catch (Exception ex) {
            logger.error("企业微信消息发送失败：{}", ex.getMessage());
            sendSuccessCount = 0;
            errorMsg = ex.getMessage();
        }
        // sendCount is never zero here because the empty id list returned earlier. Example: 3 of 5
        // gives "60.00%".
        double sendSuccessRate = ((double)sendSuccessCount / sendCount) * 100;
        DecimalFormat df = new DecimalFormat("0.00");
        String formattedSendSuccessRate = df.format(sendSuccessRate);
        String successRateString = formattedSendSuccessRate + "%";
        recordMap.put("send_count", sendCount);
        recordMap.put("send_success_count", sendSuccessCount);
        recordMap.put("send_success_rate", successRateString);
        recordMap.put("error_message", errorMsg);
        // The record is created after the HTTP attempt whatever its outcome, and its id is
        // returned so callers can trace it.
        RecordSet recordResultRs = record_rs.create(recordMap);
        result.put("send_success_count", sendSuccessCount);
        result.put("record_id", recordResultRs.getId());
        result.put("error_message", errorMsg);
        return result;
    }
}
