/*
 * Defines a webhook message channel whose records store a target URL, and sends one JSON message
 * to it per call. send_to_users checks for a single-record set and a Map message with content and
 * content_type, then reloads the channel row. It turns the given logins into @-mention mobile
 * numbers through rbac_user and builds a text or markdown body. It then POSTs the body to
 * webhook_url. Success or failure, it writes one iiot_messagepush_record entry describing the
 * attempt and returns the success count together with that record's id.
 */
package com.lanrilor.iiot.apps.messagepush.model.channel;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_messagepush_webhook_channel", parent = {"iiot_messagepush_channel", "iiot_factory_scope"},
        isAutoLog = Bool.True, displayName = "机器人消息渠道模型")
public class WebhookChannel extends Model {
    // Not stored, so these two type properties only supply fixed defaults that identify the
    // channel kind.
    static Property type_key = Property.String().isStore(Bool.False).displayName("渠道类型").defaultValue("webhook");
    static Property type_value = Property.String().isStore(Bool.False).displayName("渠道类型名称").defaultValue("机器人Webhook");
    // The value read back as the POST target in send_to_users.
    static Property webhook_url = Property.String().displayName("Webhook地址").isRequired();

    private static Logger logger = LoggerFactory.getLogger(WebhookChannel.class);

    // Returns {send_success_count: 0 or 1, record_id}. Every validation failure throws
    // AppException before any HTTP call is made and before any record is written.
    public Map send_to_users(RecordSet rs, Object message, List<String> user_login_names) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("recordset参数异常");
        }
        if (!(message instanceof Map)) {
            throw new AppException("消息内容格式不正确，Webhook发送消息内容类型需为Map");
        }
        // Values are read as Strings, so content_type must be a String or the assignment at the
        // type check fails with a ClassCastException.
        Map<String, String> messageMap = (Map<String, String>) message;
        if (!messageMap.containsKey("content")) {
            throw new AppException("消息内容格式不正确，消息内容需包含content");
        }
        if (!messageMap.containsKey("content_type")) {
            throw new AppException("消息内容格式不正确，消息内容需包含content_type");
        }
        // Reloads this channel by id with all fields and a limit of 1 to get webhook_url, id and
        // name.
        List<Map<String, Object>> mapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, "");
        if (Objects.isNull(mapList) || mapList.isEmpty()) {
            throw new AppException(String.format("未找到ID为【%s】的Webhook消息渠道信息", rs.getId()));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("send_success_count", 0);
        Map<String, Object> channelMap = mapList.get(0);
        List<String> mobileList = null;
        // With null or empty logins no lookup runs and the message carries no mentions.
        if (!Objects.isNull(user_login_names) && !user_login_names.isEmpty()) {
          List<Map<String, Object>> userList = rs.getMeta().get("rbac_user")
            .search(Filter.in("login", user_login_names), Arrays.asList("mobile"), 10000, 0, "");
          if (!Objects.isNull(userList) && !userList.isEmpty()) {
            // Drops users without a mobile and removes duplicates, so two logins sharing one
            // number yield a single entry.
            mobileList = userList.stream().map(user -> (String) user.get("mobile")).filter(mobile -> mobile != null && !mobile.isEmpty()).distinct().collect(Collectors.toList());
          }
        }
        // Example: content_type "text" with content "hi" gives
        // {"msgtype":"text","text":{"content":"hi"}}.
        Map<String, Object> requestBody = new HashMap<>();
        String contentType = messageMap.get("content_type");
        requestBody.put("msgtype", contentType);
        if ("text".equals(contentType)) {
            requestBody.put("text", new HashMap<String, String>(){{
                put("content", messageMap.get("content"));
            }});
        } else if ("markdown".equals(contentType)) {
            requestBody.put("markdown", new HashMap<String, String>(){{
                put("content", messageMap.get("content"));
            }});
        } else {
            // Any other type is rejected here, so no request is sent and no record is created.
            throw new AppException(String.format("不存在的消息类型：【%s】", contentType));
        }
        // The mention list goes inside the per-type object; the cast holds because both branches
        // store HashMap subclasses.
        if (!Objects.isNull(mobileList) && !mobileList.isEmpty()) {
          ((HashMap<String, Object>) requestBody.get(contentType)).put("mentioned_mobile_list", mobileList);
        }
        String url = (String) channelMap.get("webhook_url");
        String parameters = JSON.toJSONString(requestBody);
        RecordSet record_rs = rs.getMeta().get("iiot_messagepush_record");
        Map<String, Object> recordMap = new HashMap<>();
        // A caller-supplied "from" in the context is copied into the record when it is present.
        Map<String, Object> context = rs.getMeta().getContext();
        if (context.containsKey("from")) {
          recordMap.put("request_from", context.get("from"));
        }
        recordMap.put("channel_type", "机器人Webhook");
        recordMap.put("channel_id", channelMap.get("id"));
        recordMap.put("channel_name", channelMap.get("name"));
        recordMap.put("send_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        recordMap.put("send_time_day", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        recordMap.put("send_message", parameters);
        // Each call makes exactly one attempt, so the rate can only be "100.00%" or "0.00%".
        Integer sendCount = 1;
        Integer sendSuccessCount = 0;
        String successRateString = "";
        String errorMsg = "";
        // Exceptions are caught so that a network failure still produces a record, with the
        // exception message as the error.
        try {
          HttpResponse response = HttpRequest.post(url)
            .body(parameters)
            .execute();
          int statusCode = response.getStatus();
          String responseBody = response.body();
          // Only status 200 counts as success, and its body is not inspected. Any other status,
          // including other 2xx codes, is a failure that stores the response body as the error.
          if (statusCode == 200) {
              //请求成功
            logger.debug("Webhook发送成功：{}", responseBody);
            sendSuccessCount++;
            successRateString = "100.00%";
          } else {
            logger.error("Webhook发送失败：{}", responseBody);
            errorMsg = responseBody;
            successRateString = "0.00%";
          }
        } catch (Exception ex) {
          logger.error("Webhook发送失败：{}", ex.getMessage());
          errorMsg = ex.getMessage();
          successRateString = "0.00%";
        }
        recordMap.put("send_count", sendCount);
        recordMap.put("send_success_count", sendSuccessCount);
        recordMap.put("send_success_rate", successRateString);
        recordMap.put("error_message", errorMsg);
        // Created after the attempt regardless of outcome; its id is what the caller gets back.
        RecordSet recordResultRs = record_rs.create(recordMap);
        result.put("send_success_count", sendSuccessCount);
        result.put("record_id", recordResultRs.getId());
        return result;
    }
}
