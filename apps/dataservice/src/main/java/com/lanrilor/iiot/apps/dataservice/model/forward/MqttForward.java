/*
 * Defines the MQTT forwarding target record (broker address, port, client id, credentials,
 * certificate files and protocol version) and the services that test connectivity and keep
 * listeners in step. Connection state is never stored. It is read from the net_manager session
 * found by the app name plus record id and the client id. Every create, update, delete, enable and
 * disable first flushes and commits, then publishes a pipe-separated message such as
 * mqtt|update|<id> on a Redis channel. Consumers of iiot:queue:data:forward and
 * iiot:queue:data:forward_config therefore see the committed row when they reload or drop the
 * target and its forwarding configs.
 */
package com.lanrilor.iiot.apps.dataservice.model.forward;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.enums.MqttVersionEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_forward_mqtt", parent = {"iiot_forward", "iiot_factory_scope"}, type = SDK.Model.ModelType.Buss, isAutoLog = Bool.True, displayName = "Mqtt转发协议")
public class MqttForward extends Model {

    // Not stored; these fixed defaults identify the protocol kind for this record type.
    static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("mqtt");
    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("MQTT");

    // Required; the keys mqtt and mqtts map to their URL scheme prefixes, and new records start as
    // mqtt.
    static Property request_agreement = Property.Enum().displayName("请求协议").values(new HashMap<String,String>() {{
        put("mqtt","mqtt://");
        put("mqtts","mqtts://");
    }}).isRequired().defaultValue("mqtt");

    // IPv4 地址或域名
    static Property ip = Property.String().displayName("远程服务器的ip").validationType("^((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}$|^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$");
    static Property port = Property.Integer().displayName("端口号").isRequired();
    static Property client_id = Property.String().displayName("客户端ID").isRequired();
    static Property account = Property.String().displayName("账号");
    static Property password = Property.String().password().displayName("密码");
    static Property is_certify = Property.Boolean().displayName("是否证书登录");
    static Property ca_file_path = Property.File().displayName("CA文件");
    static Property cert_file_path = Property.File().displayName("客户端证书文件");
    static Property secret_file_path = Property.File().displayName("客户端秘钥文件");
    // Not stored, so computeConnected produces the value on every read; false is only the default
    // before computation.
    static Property is_connected = Property.Boolean().isStore(Bool.False).displayName("是否已建立连接").computeMethod("computeConnected").defaultValue(false);
    // The LinkedHashMap keeps 3.1.1 listed before 5.0; tryConnect treats only the 5.0 value as the
    // version-5 protocol.
    static Property mqtt_version = Property.Enum().displayName("MQTT版本").values(new LinkedHashMap<String, String>() {
       {
           put("3.1.1","3.1.1");
           put("5.0","5.0");
       }
    }).defaultValue("3.1.1");

    private static final Logger logger = LoggerFactory.getLogger(MqttForward.class);

    public static Map<String, Map<String,Object>> nameToForwardData = new HashMap<>();

    public static Map<String, String> idToName = new HashMap<>();

    // Rebuilds the client id the live session would use and asks net_manager for that session; the
    // record's connection state is whatever the session reports.
    public Object computeConnected(RecordSet rs, String propertyName) {

        RecordSet netManager = rs.getMeta().get("net_manager");
        String clientId = rs.getStr("client_id");
        // The debug prefix and the replica suffix stack: client id abc in debug mode on replica r1
        // of a distributed deployment becomes debug_abc_r1.
        if("true".equals(ConfigUtils.get("isdebug"))) {

            clientId = "debug_" + clientId;
        }
        if ("distributed".equals(DataServiceConstant.DEPLOYMENT) ||"docker-distributed".equals(DataServiceConstant.DEPLOYMENT)){
            clientId = clientId + "_"+DataServiceConstant.CURRENT_REPLICA_NAME;
        }
        // Sessions are keyed per app and record, so two records sharing a client id still resolve
        // to their own session.
        String flag = DataServiceConstant.CURRENT_APP_NAME + "_" + rs.getId();
        RecordSet checkExists = netManager.call("findClientSession", "netty_channel", flag, clientId);
        // A missing or empty session means not connected, so false is returned rather than null.
        return checkExists == null || !checkExists.any() ? false :  checkExists.getBoolean("is_connected");
    }

    @SDK.MethodService(description = "批量连通性测试")
    public Map<String, Boolean> getConnectedStatus(RecordSet rs) {
        // An empty or null selection is rejected before any lookup.
        if (rs == null || !rs.any()){
            throw new AppException("请选择要测试的协议");
        }
        // Reads only the fields a test needs, for every selected id in one query.
        List<Map<String, Object>> search_result = rs.search(Filter.in("id", Arrays.asList(rs.getIds())), Arrays.asList("ip", "port", "client_id", "account", "password"), 0, 0, "");
        Map<String, Boolean> result = new LinkedHashMap<>();
        RecordSet mqtt_handler = rs.getMeta().get("mqtt_client_handler");
        RecordSet netManager = rs.getMeta().get("net_manager");
        for (Map<String, Object> forward_map : search_result) {
            String id = (String) forward_map.get("id");
            String ip = (String) forward_map.get("ip");
            // The port may come back as text or as a number: "1883" parses to 1883, an Integer is
            // used as is, and any other type, including null, leaves 0.
            Integer port = 0;
            if (forward_map.get("port") instanceof String) {
                port = Integer.parseInt((String) forward_map.get("port"));
            } else if (forward_map.get("port") instanceof Integer) {
                port = (Integer) forward_map.get("port");
            }
            String clientId = (String) forward_map.get("client_id");
            String account = (String) forward_map.get("account");
            String password = (String) forward_map.get("password");
            // Looks up the session by the stored client_id as it is, under the same app-and-id
            // flag as computeConnected.
            RecordSet checkExists = netManager.call("findClientSession", "netty_channel",DataServiceConstant.CURRENT_APP_NAME + "_" + id, clientId);
            Boolean canConnect;
            // A live session's own is_connected is reported instead of opening a new connection;
            // only targets without a session get a fresh test with a 3000 ms timeout.
            if(Objects.isNull(checkExists)|| !checkExists.any()) {
                canConnect = mqtt_handler.call("testConnection", ip, port, clientId, account, password, 3000);
            } else {
                canConnect = checkExists.getBoolean("is_connected");
            }
            // The LinkedHashMap keeps the order of the search results, keyed by record id.
            result.put(id, canConnect);
        }
        return result;
    }

    @SDK.MethodService(description = "连接测试")
    public boolean tryConnect(RecordSet rs, Map<String, Object> valuesList) {
        String id = (String) valuesList.get("id");
        String ip = (String) valuesList.get("ip");
        Integer port = Integer.parseInt(valuesList.get("port").toString());
        String clientId = (String) valuesList.get("client_id");
        String account = (String) valuesList.get("account");
        String password = (String) valuesList.get("password");
        String mqtt_version = (String) valuesList.get("mqtt_version");
        boolean isAdd = StringUtils.isBlank(id);

        try {
            InetAddress address = InetAddress.getByName(ip);
            // Waits up to 3000 ms. An unreachable host, an unknown host name or an I/O error all
            // return false rather than throwing.
            if(!address.isReachable(3000)) {
                logger.info("m连接测试主机地址不可达，ip:"+ip);
                return false;
            }
        } catch (UnknownHostException e) {
            logger.error("连接测试主机校验失败：UnknownHostException:" + e.getMessage());
            return false;
        } catch (IOException e) {
            logger.error("连接测试主机校验失败：IOException:" + e.getMessage());
            return false;
        }
        //校验客户ID是否存在
        List<Map<String,Object>> existsClientIdValuesList = rs.search(Filter.equal("client_id", clientId), Arrays.asList("id","name"), 1, 0, "");
        // At most one holder is fetched. A new record may not reuse any existing client id, and an
        // edited record may only keep an id that is already its own.
        if(CollectionUtils.isNotEmpty(existsClientIdValuesList)) {
            if(isAdd || !id.equals(existsClientIdValuesList.get(0).get("id"))) {
                throw new AppException(String.format("客户端ID：%s 已被协议【%s】使用，请更换后重试", clientId, existsClientIdValuesList.get(0).get("name")));
            }
        }
        // A connected target is not connected again under its own client id: the broker would
        // drop the live session, and the next send would find none. Values other than the ones
        // its session uses are tested.
        RecordSet session = isAdd ? null : rs.getMeta().get("net_manager").call("findClientSession", "netty_channel",
                DataServiceConstant.CURRENT_APP_NAME + "_" + id, rs.getMeta().get("iiot_forward_client_mqtt").call("getFinalClientId", clientId));
        // Every field must match the live session. Null and empty count as equal for account and
        // password. For the version, only 5.0 versus not-5.0 matters, so 3.1.1 in the form matches
        // a session with no version. A match returns true without connecting.
        if(session != null && session.any() && ip.equals(session.getStr("remote_ip")) && port.equals(session.getInt("remote_port"))
                && StringUtils.defaultString(account).equals(StringUtils.defaultString(session.getStr("user_name")))
                && StringUtils.defaultString(password).equals(StringUtils.defaultString(session.getStr("password")))
                && MqttVersionEnums.MQTT5_0.getVersion().equals(mqtt_version) == MqttVersionEnums.MQTT5_0.getVersion().equals(session.getStr("mqtt_version"))) {
            return true;
        }
        // Only the exact 5.0 value takes the version-5 test; blank, 3.1.1 or anything else uses
        // the 3.1.1 test, both with a 3000 ms timeout.
        if(StringUtils.isNotBlank(mqtt_version) && MqttVersionEnums.MQTT5_0.getVersion().equals(mqtt_version)) {
            return rs.getMeta().get("mqtt_client_handler").call("testMqtt5Connection", ip, port, clientId, account, password, 3000);
        }else {
            return rs.getMeta().get("mqtt_client_handler").call("testConnection", ip, port, clientId, account, password, 3000);
        }
    }

    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs) {
        // Calls the parent update directly, so the field checks and the publish in this class's
        // update do not run; this method publishes its own messages.
        rs.callSuper(MqttForward.class,"update", new HashMap<String, Object>() {
            {
                put("is_enable", "1");
            }
        });
        // Commits before publishing so a listener reacting to the message reads is_enable already
        // set.
        rs.getMeta().flush();
        rs.getMeta().commit();
        // 推消息
        // mqtt|update|[rs.id]
        RecordSet redis = rs.getMeta().get("redis_utils");
        String message = String.format("mqtt|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward",message);

        // Only forwarding configs of this target that are themselves enabled are re-announced, up
        // to 10000 of them, one message each.
        Filter filter = Filter.AND(Filter.equal("forward_id", rs.getId()), Filter.equal("is_enable","1"));
        RecordSet configExists = rs.getMeta().get("iiot_forwardconfig_mqtt").find(filter,10000,0,"");
        // 通知已启用的转发配置
        if(!Objects.isNull(configExists) && configExists.any()) {
            for (RecordSet configExist : configExists) {
                String msg = String.format("mqtt|update|%s", configExist.getId());
                redis.call("publish", "iiot:queue:data:forward_config",msg);
            }
            return true;
        }

        return true;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs) {
        // Same direct parent update as startUsing, here switching the target off.
        rs.callSuper(MqttForward.class,"update", new HashMap<String, Object>() {
            {
                put("is_enable", "0");
            }
        });
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        // mqtt|update|[rs.id]
        String message = String.format("mqtt|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward",message);

        // Affected config ids come from iiot_forwardconfig_cache rather than the config table;
        // with no cached entries, only the target message is sent.
        List<Map<String, Object>> cacheMapList = rs.getMeta().get("iiot_forwardconfig_cache").search(Filter.equal("forward_id", rs.getId()), Collections.singletonList("forward_config_id"), 10000,0,"");
        if(CollectionUtils.isEmpty(cacheMapList)) {
            return true;
        }
        List<String> forwardConfigIds = cacheMapList.stream().map(u->(String) u.get("forward_config_id")).collect(Collectors.toList());
        // Sends one message for all configs, e.g. ids c1 and c2 give mqtt|delete|c1,c2.
        String idStr = StringUtils.join(forwardConfigIds, ",");
        // mqtt|delete|[ids]
        String msg = String.format("mqtt|delete|%s", idStr);
        redis.call("publish", "iiot:queue:data:forward_config",msg);
        return true;
    }

    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        // A blank ip is rejected only when the key is present; omitting ip leaves the stored value
        // untouched.
        if(values.containsKey("ip")) {
            if (StringUtils.isBlank(MapUtils.getString(values, "ip"))) {
                throw new ArgumentNullException("域名设置不能为空，请检查");
            }
        }
       // Labels form one comma-separated string: more than 20 parts, or any part over 128 bytes in
       // the platform default charset, rejects the whole update.
       if(values.containsKey("label")) {
           String label_str = (String)values.get("label");
           if(StringUtils.isNotBlank(label_str)) {
               String[] label_splits = label_str.split(",");
               if(label_splits.length > 20) {
                   throw new AppException("标签数量不能大于20");
               }
               for (String label_split : label_splits) {
                   if(label_split.getBytes().length > 128) {
                       throw new AppException("每个标签长度不能大于128字节");
                   }
               }
           }
       }

       // 如果ClientId新增或更新 需要检测
       String old_client_id = rs.getStr("client_id");
        String current_client_id = (String) values.get("client_id");
        // Runs only when a client_id is supplied and differs from the stored one. Any session
        // found under that id with an empty flag blocks the change.
        if(current_client_id != null && !current_client_id.equals(old_client_id)) {
            RecordSet  netManager = rs.getMeta().get("net_manager");
            RecordSet  checkSession = netManager.call("findClientSession","netty_channel", "", current_client_id);
            if(!Objects.isNull(checkSession) && checkSession.size() >0) {
                throw new IllegalArgumentException("客户端ID：【" + current_client_id + "】已被使用，请更换后重试");
            }
        }

        // The parent update runs only after every check has passed, so a rejected request writes
        // nothing.
        RecordSet updateResult = (RecordSet) rs.callSuper(MqttForward.class,"update",values);
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        // mqtt|update|[rs.id]
        String message = String.format("mqtt|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward",message);

        return updateResult;
    }

    public boolean delete(RecordSet rs) {
        // Every record is checked before anything is deleted, so one referenced target aborts the
        // whole batch.
        for (RecordSet r : rs) {
            long count = rs.getMeta().get("iiot_forwardconfig_mqtt").count(Filter.equal("forward_id", r.getId()));
            if (count > 0) {
                throw new AppException(r.getStr("name") + "被转发配置引用，不能删除");
            }
        }

        // The publish below happens only when the parent delete reports success.
        boolean result = (boolean) rs.callSuper(MqttForward.class,"delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
          if(result) {
              RecordSet redis = rs.getMeta().get("redis_utils");
              // mqtt|delete|[rs.ids]
              String idStr = StringUtils.join(rs.getIds(),",");
              // All deleted ids go in one message, e.g. ids a and b give mqtt|delete|a,b.
              String message = String.format("mqtt|delete|%s",idStr);
              redis.call("publish", "iiot:queue:data:forward",message);
        }
        return result;
    }

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // One entry with a blank ip rejects the whole batch before anything is created.
        for (Map<String, Object> values : valuesList) {
            if (StringUtils.isBlank(MapUtils.getString(values, "ip"))) {
                throw new ArgumentNullException("域名设置不能为空，请检查");
            }
        }
        RecordSet createResult = (RecordSet) rs.callSuper(MqttForward.class,"create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();

        RecordSet redis = rs.getMeta().get("redis_utils");
        // mqtt|add|[ids]
        String idStr = StringUtils.join(createResult.getIds(),",");
        // The message lists the ids the parent create returned, joined with commas.
        String message = String.format("mqtt|add|%s",idStr);
        redis.call("publish", "iiot:queue:data:forward",message);

        return createResult;
    }
}
