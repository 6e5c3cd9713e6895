/*
 * Sends an HTML email through the SMTP server stored on one channel record and logs each attempt
 * as a push record. send_to_users turns login names into distinct, non-empty user email addresses
 * from rbac_user and passes them to send_by_emails. send_by_emails reloads the channel row, builds
 * an authenticated SSL mail session and sends one message addressed to every address it can parse.
 * It then creates one iiot_messagepush_record holding the counts, the success rate and any errors.
 * Every returned map carries send_success_count; record_id, and error_message when present, appear
 * only once a send was attempted.
 */
package com.lanrilor.iiot.apps.messagepush.model.channel;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 邮件(SMTP)通道
 */
@SDK.Model(name = "iiot_messagepush_email_channel", parent = {"iiot_messagepush_channel", "iiot_factory_scope"}, isAutoLog = Bool.True, displayName = "邮件消息渠道模型")
public class EmailChannel extends Model {

    // Neither type property is stored; their defaults mark this model's channel type as key
    // "email" with a display name.
    static Property type_key = Property.String().isStore(Bool.False).displayName("渠道类型key").defaultValue("email");

    static Property type_value = Property.String().isStore(Bool.False).displayName("渠道类型名称").defaultValue("邮件-SMTP");

    static Property host = Property.String().displayName("发送服务器").isRequired();

    // Port is a String property with default 25; send_by_emails casts it to String and passes it
    // as mail.smtp.port.
    static Property port = Property.String().displayName("端口").defaultValue(25).isRequired();

    static Property account = Property.String().displayName("账号").isRequired();

    static Property password = Property.String().displayName("密码").isRequired();

    static Property sender_email_address = Property.String().displayName("发送人邮件地址").isRequired();

    private static Logger logger = LoggerFactory.getLogger(EmailChannel.class);

    // rs must hold exactly one channel record. Users are matched by login, and if no user or no
    // usable email is found, the map returns with count 0 and nothing is sent or recorded.
    public Map send_to_users(RecordSet rs, Object message, List<String> user_login_names) throws GeneralSecurityException {
        if (Objects.isNull(rs) || rs.size() != 1) throw new AppException("recordset参数异常");
        Map<String, Object> result = new HashMap<>();
        result.put("send_success_count", 0);
        // Fetches only the email field, with a limit of 100000, offset 0 and no ordering.
        List<Map<String, Object>> userList = rs.getMeta().get("rbac_user").search(Filter.in("login", user_login_names), Arrays.asList("email"), 100000, 0, "");
        if (CollectionUtils.isEmpty(userList)) return result;
        // Drops null and empty addresses and duplicates, so ["a@x", "", null, "a@x"] becomes
        // ["a@x"].
        List<String> toEmails = userList.stream().map(user -> (String) user.get("email")).filter(mobile -> mobile != null && !mobile.isEmpty()).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(toEmails)) return result;
        return send_by_emails(rs, message, toEmails);
    }

    @SDK.MethodService(description = "邮箱渠道，根据邮箱列表发送消息")
    public Map send_by_emails(RecordSet rs, Object message, List<String> emails) throws GeneralSecurityException {
        // The message must be a Map with both content and subject keys; these checks run before
        // any lookup or send.
        if (!(message instanceof Map)) throw new AppException("消息内容格式不正确，邮箱发送消息内容类型需为Map");
        Map<String, String> messageMap = (Map<String, String>) message;
        if (!messageMap.containsKey("content")) throw new AppException("消息内容格式不正确，消息内容需包含content");
        if (!messageMap.containsKey("subject")) throw new AppException("消息内容格式不正确，消息内容需包含subject");

        // 获取邮件消息渠道信息
        List<Map<String, Object>> mapList = rs.search(Filter.equal("id", rs.getId()), Arrays.asList("*"), 1, 0, "");
        // The full channel row (all fields) supplies host, port, credentials and the sender
        // address used below.
        if (CollectionUtils.isEmpty(mapList)) throw new AppException(String.format("未找到ID为【%s】的邮件消息渠道信息", rs.getId()));

        Map<String, Object> result = new HashMap<>();
        result.put("send_success_count", 0);
        // 获取邮件渠道相关信息
        Map<String, Object> emailChannelMap = mapList.get(0);
        String host = (String) emailChannelMap.get("host");
        String port = (String) emailChannelMap.get("port");
        String username = (String) emailChannelMap.get("account");
        String password = (String) emailChannelMap.get("password");
        String fromAddress = (String) emailChannelMap.get("sender_email_address");
        String subject = messageMap.get("subject");
        String body = messageMap.get("content");
        // 创建邮件发送会话
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", "true");
        // SSL is used from the start of the connection, and the server's host name is checked
        // against its certificate.
        props.put("mail.smtp.ssl.enable", "true");
        props.put("mail.smtp.ssl.checkserveridentity", "true");
        MailSSLSocketFactory sf = new MailSSLSocketFactory();
        props.put("mail.smtp.ssl.socketFactory", sf);
        // The channel's account and password are handed to the session only when the SMTP server
        // asks for authentication.
        Authenticator auth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        };
        Session session = Session.getInstance(props, auth);

        // 消息记录信息
        RecordSet record_rs = rs.getMeta().get("iiot_messagepush_record");
        Map<String, Object> recordMap = new HashMap<>();
        Map<String, Object> context = rs.getMeta().getContext();
        // When the caller's context names a source under "from", it is stored as request_from on
        // the record.
        if (context.containsKey("from")) {
            recordMap.put("request_from", context.get("from"));
        }
        recordMap.put("channel_type", "邮件");
        recordMap.put("channel_id", emailChannelMap.get("id"));
        recordMap.put("channel_name", emailChannelMap.get("name"));
        // send_time holds the full timestamp and send_time_day only the date.
        recordMap.put("send_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        recordMap.put("send_time_day", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        recordMap.put("send_message", String.format("主题【%s】，正文【%s】", subject, body));
        Integer sendCount = emails.size();
        Integer sendSuccessCount = 0;
        Set<String> errorMsg = new HashSet<>();
        // The array is sized to the input list. Entries that fail to parse or parse to nothing
        // stay null and are removed at the filter below. Only the first address in each string is
        // kept, so "a@x, b@y" yields only a@x.
        InternetAddress[] ccAddresses = new InternetAddress[emails.size()];
        for (int i = 0; i < emails.size(); i++) {
            InternetAddress[] parse = null;
            try {
                parse = InternetAddress.parse(emails.get(i));
            } catch (AddressException e) {
                logger.error("消息推送-->邮件解析地址异常：地址：{},错误：", emails.get(i), e);
            }
            if (parse != null && parse.length > 0) ccAddresses[i] = parse[0];
        }
        ccAddresses = Arrays.stream(ccAddresses).filter(Objects::nonNull).toArray(InternetAddress[]::new);
        // 发送邮件
            try {
                // One message goes to all addresses at once as TO recipients, so sendSuccessCount
                // ends as 0 or 1 however many addresses there are.
                Message msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(fromAddress));
                msg.setRecipients(Message.RecipientType.TO, ccAddresses);
                msg.setSubject(subject);
                msg.setContent(body, "text/html;charset=UTF-8");
                Transport.send(msg);
                sendSuccessCount++;
                logger.debug("邮件发送成功");
            } catch (MessagingException e) {
                logger.error("邮件发送失败：{}", e.getMessage());
                errorMsg.add(e.getMessage());
            }

        // 发送成功率
        double sendSuccessRate = (double) sendSuccessCount / (double) sendCount * 100;
        DecimalFormat df = new DecimalFormat("0.00");
        String formattedSendSuccessRate = df.format(sendSuccessRate);
        String successRateString = formattedSendSuccessRate + "%";
        recordMap.put("send_count", sendCount);
        recordMap.put("send_success_count", sendSuccessCount);
        recordMap.put("send_success_rate", successRateString);
        // errorMsg is a set, so repeated failure texts appear once; they are joined with ";" into
        // both the record and the result.
        if(!errorMsg.isEmpty()){
            String msg = String.join(";", errorMsg);
            recordMap.put("error_message", msg);
            result.put("error_message",msg);
        }
        // The push record is created whether or not the send succeeded; its id is returned as
        // record_id.
        RecordSet recordResultRs = record_rs.create(recordMap);
        result.put("send_success_count", sendSuccessCount);
        result.put("record_id", recordResultRs.getId());
        return result;
    }

}
