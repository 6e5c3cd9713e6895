package com.lanrilor.iiot.apps.messagepush.model.channel;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.security.GeneralSecurityException;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_messagepush_email_channel",
        parent = {"iiot_messagepush_channel", "iiot_factory_scope"},
        isAutoLog = Bool.True,
        displayName = "邮件消息渠道模型")
public class EmailChannel extends Model {

    static Property type_key = Property.String().isStore(Bool.False).displayName("渠道类型key").defaultValue("email");
    static Property type_value = Property.String().isStore(Bool.False).displayName("渠道类型名称").defaultValue("邮件-SMTP");

    static Property host = Property.String().displayName("发送服务器").isRequired();

    static Property port = Property.String().displayName("端口").defaultValue(25).isRequired();

    static Property is_auth = Property.Boolean().displayName("是否开启身份认证").defaultValue(true);

    static Property account = Property.String().displayName("账号");

    static Property password = Property.String().displayName("密码");

    static Property sender_email_address = Property.String().displayName("发送人邮件地址").isRequired();


    private static Logger logger = LoggerFactory.getLogger(EmailChannel.class);

    public Map send_to_users(RecordSet rs, Object message, List<String> user_login_names) throws GeneralSecurityException {

        // Exactly one channel record is required because its stored settings and id are read from
        // rs.getId().
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("recordset参数异常");
        }

        //构造返回结果map
        Map<String, Object> result = new HashMap<>();
        result.put("send_success_count", 0);

        //用户列表
        List<Map<String, Object>> userList = rs.getMeta().get("rbac_user").search(Filter.in("login", user_login_names), Arrays.asList("email", "login"), 100000, 0, "");

        if (CollectionUtils.isEmpty(userList)) {
            return result;
        }

        //用户邮箱地址set
        Set<String> emails = new HashSet<>();
        //message map
        Map<String, String> messageMap = (Map<String, String>) message;
        //record 的记录列表
        List<Map<String, Object>> recordMapList = new ArrayList<>();
        String subject = messageMap.get("subject");
        String body = messageMap.get("content");
        // Assumes the channel record exists; unlike send_by_emails this does not check for an
        // empty result before get(0).
        List<Map<String, Object>> mapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, "");
        //记录数的map赋值所需的渠道信息
        Map<String, Object> emailChannelMap = mapList.get(0);

        //遍历用户列表，获取用户邮箱地址列表
        for (Map<String, Object> userMap : userList) {
            //获取邮箱地址信息
            String email = (String) userMap.get("email");
            // Users with a blank email get their own failure record with a 0% rate instead of
            // being counted in the later send.
            if (StringUtils.isNotBlank(email)) {
                emails.add(email);
            } else {
                //记录邮箱地址为空的情况
                String login = (String) userMap.get("login");
                Map<String, Object> recordMap = new HashMap<>();
                Map<String, Object> context = rs.getMeta().getContext();
                // 请求来源
                if (context.containsKey("from")) {
                    recordMap.put("request_from", context.get("from"));
                }
                //渠道类型
                recordMap.put("channel_type", "邮件");
                //通道id
                recordMap.put("channel_id", emailChannelMap.get("id"));
                //通道名称
                recordMap.put("channel_name", emailChannelMap.get("name"));
                //消息发送时间 yyyy-MM-dd HH:mm:ss
                recordMap.put("send_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                //消息发送时间 yyyy-MM-dd
                recordMap.put("send_time_day", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                //发送消息内容 主题 + 正文
                recordMap.put("send_message", String.format("主题【%s】，正文【%s】", subject, body));
                //发送人数
                recordMap.put("send_count", 1);
                //发送成功人数
                recordMap.put("send_success_count", 0);
                //发送成功率
                recordMap.put("send_success_rate", "0%");
                //异常信息
                recordMap.put("error_message", String.format("用户【%s】邮箱地址为空", login));
                recordMapList.add(recordMap);
            }
        }

        if (CollectionUtils.isNotEmpty(recordMapList)) {
            // Blank-address records are written before sending, so they persist even if the later
            // send throws.
            rs.getMeta().get("iiot_messagepush_record").create(recordMapList);
        }

        // If no user has an email, no send record is created and send_success_count stays 0.
        if (CollectionUtils.isEmpty(emails)) {
            return result;
        } else {
            return send_by_emails(rs, message, new ArrayList<>(emails));
        }
    }

    @SDK.MethodService(description = "邮箱渠道，根据邮箱列表发送消息")
    public Map send_by_emails(RecordSet rs, Object message, List<String> emails) throws GeneralSecurityException {
        Map<String, String> messageMap;
        // Only Map messages are accepted; they must carry both content and subject keys, checked
        // before any lookup.
        if (message instanceof Map) {
            messageMap = (Map<String, String>) message;
        } else {
            throw new AppException("消息内容格式不正确，邮箱发送消息内容类型需为Map");
        }
        if (!messageMap.containsKey("content")) {
            throw new AppException("消息内容格式不正确，消息内容需包含content");
        }
        if (!messageMap.containsKey("subject")) {
            throw new AppException("消息内容格式不正确，消息内容需包含subject");
        }
        //查询详细的邮箱信息配置
        List<Map<String, Object>> mapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(mapList)) {
            throw new AppException(String.format("未找到ID为【%s】的邮件消息渠道信息", rs.getId()));
        }

        //构造返回结果map
        Map<String, Object> result = new HashMap<>();
        result.put("send_success_count", 0);
        //邮箱渠道信息
        Map<String, Object> emailChannelMap = mapList.get(0);

        String host = (String) emailChannelMap.get("host");
        String port = (String) emailChannelMap.get("port");
        String username = (String) emailChannelMap.get("account");
        String password = (String) emailChannelMap.get("password");
        Boolean isAuth = (Boolean) emailChannelMap.get("is_auth");
        String fromAddress = (String) emailChannelMap.get("sender_email_address");

        String subject = messageMap.get("subject");
        String body = messageMap.get("content");

        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);

        // 设置SSL连接
        if ("465".equals(port)) {
            props.put("mail.smtp.ssl.checkserveridentity", "true");
            props.put("mail.smtp.ssl.enable", "true");
        } else if ("587".equals(port)) {
            props.put("mail.smtp.ssl.checkserveridentity", "true");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }

        Session session;
        // Unboxing throws if is_auth is null in the stored record; the field has a default of true
        // but no required flag.
        if (isAuth) {
            props.put("mail.smtp.auth", "true");
            Authenticator auth = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            };
            session = Session.getInstance(props, auth);
        } else {
            session = Session.getInstance(props);
        }

        //获取消息发送记录模型
        RecordSet record_rs = rs.getMeta().get("iiot_messagepush_record");
        //构造消息发送模型的record数据
        Map<String, Object> recordMap = new HashMap<>();
        Map<String, Object> context = rs.getMeta().getContext();
        // 请求来源
        if (context.containsKey("from")) {
            recordMap.put("request_from", context.get("from"));
        }
        //渠道类型
        recordMap.put("channel_type", "邮件");
        //通道id
        recordMap.put("channel_id", emailChannelMap.get("id"));
        //通道名称
        recordMap.put("channel_name", emailChannelMap.get("name"));
        //消息发送时间 yyyy-MM-dd HH:mm:ss
        recordMap.put("send_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        //消息发送时间 yyyy-MM-dd
        recordMap.put("send_time_day", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        //发送消息内容 主题 + 正文
        recordMap.put("send_message", String.format("主题【%s】，正文【%s】", subject, body));
        //发送人数
        Integer sendCount = emails.size();
        recordMap.put("send_count", sendCount);
        //发送成功人数
        Integer sendSuccessCount = 0;

        //异常信息
        Set<String> errorMsg = new HashSet<>();

        // 解析收件人地址，无法解析的地址跳过
        List<InternetAddress> toAddresses = new ArrayList<>();
        for (int i = 0; i < emails.size(); i++) {
            InternetAddress[] parse = null;
            try {
                parse = InternetAddress.parse(emails.get(i));
            } catch (AddressException e) {
                logger.error("消息推送-->邮件解析地址异常：地址：{},错误：", emails.get(i), e);
            }
            // Only the first address of each parsed entry is kept; entries that fail to parse are
            // logged and dropped while still counted in send_count.
            if (parse != null && parse.length > 0) {
                toAddresses.add(parse[0]);
            }
        }
        InternetAddress[] ccAddresses = toAddresses.toArray(new InternetAddress[0]);
        try {
            // 创建邮件消息
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(fromAddress));
            msg.setRecipients(Message.RecipientType.TO, ccAddresses);

            msg.setSubject(subject);
            // The body is sent as HTML in UTF-8, so plain-text line breaks are not kept as such.
            msg.setContent(body, "text/html;charset=UTF-8");

            // 发送邮件
            Transport.send(msg);
            // All parsed addresses share the one message, so each of them counts as sent.
            sendSuccessCount += toAddresses.size();
            logger.debug("邮件发送成功");
        } catch (MessagingException e) {
            logger.error("邮件发送失败：{}", e);
            // A set collapses identical exception texts before they are joined with ";".
            errorMsg.add(e.toString());
        }

        // 计算发送成功率
        double sendSuccessRate = sendSuccessCount.doubleValue() / sendCount.doubleValue() * 100;

        // 将发送成功率保留两位小数
        DecimalFormat df = new DecimalFormat("0.00");
        String formattedSendSuccessRate = df.format(sendSuccessRate);
        String successRateString = formattedSendSuccessRate + "%";

        //发送成功人数
        recordMap.put("send_success_count", sendSuccessCount);
        //发送成功率（%）
        recordMap.put("send_success_rate", successRateString);

        //异常信息
        if (!errorMsg.isEmpty()) {
            String msg = String.join(";", errorMsg);
            recordMap.put("error_message", msg);
            result.put("error_message", msg);
        }

        //把record创建到数据库中
        RecordSet recordResultRs = record_rs.create(recordMap);
        //返回结果数据赋值
        result.put("send_success_count", sendSuccessCount);
        // The new record id is returned so callers can look up the stored send result.
        result.put("record_id", recordResultRs.getId());
        return result;
    }
}
