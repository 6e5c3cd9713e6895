/*
 * Starts, looks up and stops MQTT and WebSocket network channels by creating records in the
 * netty_channel model and invoking services on them, and edits the WebSocket route settings held
 * statically on NettyWebSocketServerHandler. Each positional start method checks the address and
 * port (and the client id for clients), then builds an attribute map in which role "1" marks a
 * listening server bound to local_ip/local_port and role "2" a client aimed at
 * remote_ip/remote_port. It creates the record and calls init, then an open service chosen by
 * protocol version and certificate use. Methods ending in 1 or Agg unpack one argument map and
 * delegate to the positional variants. The lookups filter channel records by flag, role and
 * client_id, and stopMqttClient uses the client lookup to exit and delete a channel together with
 * its handler.
 */
package com.lanrilor.iiot.apps.net.model;

import com.lanrilor.iiot.apps.net.common.enums.MqttVersionEnums;
import com.lanrilor.iiot.apps.net.common.websocket.NettyWebSocketServerHandler;
import com.lanrilor.iiot.apps.net.model.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.RegexUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registered as the data model net_manager; every method reaches other models through
 * rs.getMeta().get(name), so the rs passed in only serves as the entry point to the model
 * registry.
 */
@SDK.Model(name = "net_manager", type = SDK.Model.ModelType.Data, displayName = "网络通讯管理器")
public class NetManager extends Model {

    /**
     * Creates a listening MQTT channel and returns the record after init and open. thread_num is a
     * primitive int and cannot arrive as null, while port is boxed and is therefore null-checked
     * below.
     */
    public RecordSet startMqttServer(RecordSet rs, String flag, String ip, Integer port, String protocol_type,int thread_num) {
        if (!RegexUtils.match(RegexUtils.getRegex("ipv4"), ip)
                && !RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+" +
                "(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip)) {
            throw new AppException(String.format("地址格式错误【%s】", ip));
        }
        // Only port is null-checked here; flag and protocol_type may be null and go into the map
        // unchanged.
        if (port == null) {
            throw new AppException("port不能为空");
        }
        String session_model_name = "netty_channel";
        // Double-brace initialisation builds an anonymous HashMap subclass whose initialiser reads
        // this method's parameters, so those parameters must stay effectively final and none is
        // reassigned. The keys are the netty_channel field names the channel record is created
        // with.
        Map<String, Object> channel_map = new HashMap<String, Object>() {{
            put("type", "mqtt");
            put("protocol_type", protocol_type);
            // Role "1" marks a server; findClientSession and findClientChannel select only role
            // "2", so server channels never match those lookups.
            put("role", "1");
            put("flag", flag);
            put("local_ip", ip);
            put("local_port", port);
            put("is_listener", true);
            put("thread_num", thread_num);
        }};
        // Each start method follows the same sequence on the new record: create it, call init,
        // then call one open service.
        RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
        channel.call("init");
        channel.call("open");
        return channel;
    }

    /**
     * Same flow as startMqttServer, except that certParams is passed unchanged to openWithCert, so
     * its keys are whatever the caller supplies. The client certificate methods build that map
     * themselves with ca_crt, client_crt and client_key.
     */
    public RecordSet startMqttServerWithCert(RecordSet rs, String flag, String ip, Integer port, String protocol_type, int thread_num, Map<String, String> certParams) {
        if (!RegexUtils.match(RegexUtils.getRegex("ipv4"), ip)
                && !RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+" +
                "(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip)) {
            throw new AppException(String.format("地址格式错误【%s】", ip));
        }
        if (port == null) {
            throw new AppException("port不能为空");
        }
        String session_model_name = "netty_channel";
        Map<String, Object> channel_map = new HashMap<String, Object>() {{
            put("type", "mqtt");
            put("protocol_type", protocol_type);
            put("role", "1");
            put("flag", flag);
            put("local_ip", ip);
            put("local_port", port);
            put("is_listener", true);
            put("thread_num", thread_num);
        }};
        RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
        channel.call("init");
        channel.call("openWithCert", certParams);
        return channel;
    }

    /**
     * WebSocket server with the same validation and sequence as the MQTT server, but with type
     * websocket and an extra route field. The route is stored on this channel record, whereas
     * setWebSocketServerRoute writes a static field on the handler class.
     */
    public RecordSet startWebSocketServer(RecordSet rs, String flag, String ip, Integer port, String protocol_type,String route,int thread_num) {
        if (!RegexUtils.match(RegexUtils.getRegex("ipv4"), ip)
                && !RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+" +
                "(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip)) {
            throw new AppException(String.format("地址格式错误【%s】", ip));
        }
        if (port == null) {
            throw new AppException("port不能为空");
        }
        String session_model_name = "netty_channel";
        Map<String, Object> channel_map = new HashMap<String, Object>() {{
            put("type", "websocket");
            put("protocol_type", protocol_type);
            put("role", "1");
            put("route", route);
            put("flag", flag);
            put("local_ip", ip);
            put("local_port", port);
            put("is_listener", true);
            put("thread_num", thread_num);
        }};
        RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
        channel.call("init");
        channel.call("open");
        return channel;
    }

    /**
     * Connects an MQTT 3.1.1 client; the returned record is the one findClientChannel later
     * locates by flag and clientId.
     */
    public RecordSet startMqttClient(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String clientId, String userName, String password, Long cacheTime,Long reconnectTime) {
        if (!RegexUtils.match(RegexUtils.getRegex("ipv4"), ip)
                && !RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+" +
                "(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip)) {
            throw new AppException(String.format("地址格式错误【%s】", ip));
        }
        if (port == null) {
            throw new AppException("port不能为空");
        }
        // Blank client ids, including strings of only spaces, are rejected because the client
        // lookups and stopMqttClient match channels by client_id.
        if (StringUtils.isBlank(clientId)) {
            throw new AppException("clientId不能为空");
        }
        // Enforces a 5000 ms minimum reconnect interval. For example, 2000 becomes 5000, while
        // 5000 and 60000 stay as they are. null skips the check and is stored as null.
        if ((null != reconnectTime) && (reconnectTime < 5 * 1000)) {
            reconnectTime = 5L * 1000;
        }
        String session_model_name = "netty_channel";
        // The copy is needed because reconnectTime may be reassigned just above, and the anonymous
        // map initialiser can only capture effectively final locals.
        Long finalReconnectTime = reconnectTime;
        Map<String, Object> channel_map = new HashMap<String, Object>() {{
            put("type", "mqtt");
            put("protocol_type", protocol_type);
            // Clients use role "2", remote_ip/remote_port instead of the local fields, and
            // is_listener false.
            put("role", "2");
            put("flag", flag);
            put("remote_ip", ip);
            put("remote_port", port);
            put("is_listener", false);
            put("client_id", clientId);
            put("user_name", userName);
            put("password", password);
            put("cacheTime", cacheTime);
            put("reconnectTime", finalReconnectTime);
            // The version value stored here is the only map difference from startMqtt5Client,
            // which stores MQTT5_0 and opens with openMqtt5Client instead of open.
            put("mqtt_version", MqttVersionEnums.MQTT3_1_1.getVersion());
        }};
        RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
        channel.call("init");
        channel.call("open");
        return channel;
    }

    /**
     * Same validation and map as startMqttClient; the three certificate strings are handed to the
     * channel's openWithCert service.
     */
    public RecordSet startMqttClientWithCert(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String clientId, String userName, String password, Long cacheTime,
                                             Long reconnectTime, String ca_crt, String client_crt, String client_key) {
        if (!RegexUtils.match(RegexUtils.getRegex("ipv4"), ip)
                && !RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+" +
                "(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip)) {
            throw new AppException(String.format("地址格式错误【%s】", ip));
        }
        if (port == null) {
            throw new AppException("port不能为空");
        }
        if (StringUtils.isBlank(clientId)) {
            throw new AppException("clientId不能为空");
        }
        if ((null != reconnectTime) && (reconnectTime < 5 * 1000)) {
            reconnectTime = 5L * 1000;
        }
        String session_model_name = "netty_channel";
        Long finalReconnectTime = reconnectTime;
        Map<String, Object> channel_map = new HashMap<String, Object>() {{
            put("type", "mqtt");
            put("protocol_type", protocol_type);
            put("role", "2");
            put("flag", flag);
            put("remote_ip", ip);
            put("remote_port", port);
            put("is_listener", false);
            put("client_id", clientId);
            put("user_name", userName);
            put("password", password);
            put("cacheTime", cacheTime);
            put("reconnectTime", finalReconnectTime);
            put("mqtt_version", MqttVersionEnums.MQTT3_1_1.getVersion());
        }};
        RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
        channel.call("init");
        // The certificate map is built after init and keeps null values as entries. Its keys are
        // ca_crt, client_crt and client_key, the same keys the Map-based wrappers read from their
        // arguments.
        Map<String, String> certParams = new HashMap<>();
        certParams.put("ca_crt", ca_crt);
        certParams.put("client_crt", client_crt);
        certParams.put("client_key", client_key);
        channel.call("openWithCert", certParams);
        return channel;
    }

    /**
     * Unpacks an argument map into startMqttClient. Each value is cast to its exact type, so a
     * port stored as Long or a reconnectTime stored as Integer throws ClassCastException before
     * any validation. Missing keys become null, so a missing port or clientId fails the checks in
     * the positional method.
     */
    public RecordSet startMqttClient1(RecordSet rs, Map<String, Object> args) {
        String flag = (String) args.get("flag");
        String ip = (String) args.get("ip");
        Integer port = (Integer) args.get("port");
        String protocol_type = (String) args.get("protocol_type");
        String clientId = (String) args.get("clientId");
        String userName = (String) args.get("userName");
        String password = (String) args.get("password");
        Long cacheTime = (Long) args.get("cacheTime");
        Long reconnectTime = (Long) args.get("reconnectTime");
        return startMqttClient(rs, flag, ip, port, protocol_type, clientId, userName, password, cacheTime, reconnectTime);
    }

    /**
     * Reads ca_crt, client_crt and client_key from the map alongside the common client keys and
     * forwards them to startMqttClientWithCert; the same casting rules as startMqttClient1 apply.
     */
    public RecordSet startMqttClientWithCert1(RecordSet rs, Map<String, Object> args) {
        String flag = (String) args.get("flag");
        String ip = (String) args.get("ip");
        Integer port = (Integer) args.get("port");
        String protocol_type = (String) args.get("protocol_type");
        String clientId = (String) args.get("clientId");
        String userName = (String) args.get("userName");
        String password = (String) args.get("password");
        Long cacheTime = (Long) args.get("cacheTime");
        Long reconnectTime = (Long) args.get("reconnectTime");
        String caCertPath = (String) args.get("ca_crt");
        String clientCertPath = (String) args.get("client_crt");
        String clientKeyPath = (String) args.get("client_key");
        return startMqttClientWithCert(rs, flag, ip, port, protocol_type, clientId, userName, password,
                cacheTime, reconnectTime, caCertPath, clientCertPath, clientKeyPath);
    }

    /**
     * Reads the same keys as startMqttClientWithCert1 and passes them in the same argument order,
     * so both methods produce the same channel for the same map.
     */
    public RecordSet startMqttClient1WithCert(RecordSet rs, Map<String, Object> args) {
        String flag = (String) args.get("flag");
        String ip = (String) args.get("ip");
        Integer port = (Integer) args.get("port");
        String protocol_type = (String) args.get("protocol_type");
        String clientId = (String) args.get("clientId");
        String userName = (String) args.get("userName");
        String password = (String) args.get("password");
        Long cacheTime = (Long) args.get("cacheTime");
        Long reconnectTime = (Long) args.get("reconnectTime");
        String clientCertPath = (String) args.get("client_crt");
        String clientKeyPath = (String) args.get("client_key");
        String caCertPath = (String) args.get("ca_crt");
        return startMqttClientWithCert(rs, flag, ip, port, protocol_type, clientId, userName, password,
                cacheTime, reconnectTime, caCertPath, clientCertPath, clientKeyPath);
    }

    /**
     * MQTT 5.0 client with the same validation, reconnect clamp and field map as startMqttClient;
     * only mqtt_version and the open service differ.
     */
    public RecordSet startMqtt5Client(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String clientId, String userName, String password, Long cacheTime, Long reconnectTime) {
        if (!RegexUtils.match(RegexUtils.getRegex("ipv4"), ip)
                && !RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+" +
                "(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip)) {
            throw new AppException(String.format("地址格式错误【%s】", ip));
        }
        if (port == null) {
            throw new AppException("port不能为空");
        }
        if (StringUtils.isBlank(clientId)) {
            throw new AppException("clientId不能为空");
        }
        if ((null != reconnectTime) && (reconnectTime < 5 * 1000)) {
            reconnectTime = 5L * 1000;
        }
        String session_model_name = "netty_channel";
        Long finalReconnectTime = reconnectTime;
        Map<String, Object> channel_map = new HashMap<String, Object>() {{
            put("type", "mqtt");
            put("protocol_type", protocol_type);
            put("role", "2");
            put("flag", flag);
            put("remote_ip", ip);
            put("remote_port", port);
            put("is_listener", false);
            put("client_id", clientId);
            put("user_name", userName);
            put("password", password);
            put("cacheTime", cacheTime);
            put("reconnectTime", finalReconnectTime);
            put("mqtt_version", MqttVersionEnums.MQTT5_0.getVersion());
        }};
        RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
        channel.call("init");
        // MQTT 5 clients are opened through openMqtt5Client rather than the generic open used by
        // the 3.1.1 client.
        channel.call("openMqtt5Client");
        return channel;
    }

    /**
     * Certificate variant of startMqtt5Client that builds the same ca_crt/client_crt/client_key
     * map and opens with openMqtt5ClientWithCert.
     */
    public RecordSet startMqtt5ClientWithCert(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String clientId, String userName, String password, Long cacheTime, Long reconnectTime, String ca_crt, String client_crt, String client_key) {
        if (!RegexUtils.match(RegexUtils.getRegex("ipv4"), ip)
                && !RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+" +
                "(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip)) {
            throw new AppException(String.format("地址格式错误【%s】", ip));
        }
        if (port == null) {
            throw new AppException("port不能为空");
        }
        if (StringUtils.isBlank(clientId)) {
            throw new AppException("clientId不能为空");
        }
        if ((null != reconnectTime) && (reconnectTime < 5 * 1000)) {
            reconnectTime = 5L * 1000;
        }
        String session_model_name = "netty_channel";
        Long finalReconnectTime = reconnectTime;
        Map<String, Object> channel_map = new HashMap<String, Object>() {{
            put("type", "mqtt");
            put("protocol_type", protocol_type);
            put("role", "2");
            put("flag", flag);
            put("remote_ip", ip);
            put("remote_port", port);
            put("is_listener", false);
            put("client_id", clientId);
            put("user_name", userName);
            put("password", password);
            put("cacheTime", cacheTime);
            put("reconnectTime", finalReconnectTime);
            put("mqtt_version", MqttVersionEnums.MQTT5_0.getVersion());
        }};
        RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
        channel.call("init");
        Map<String, String> certParams = new HashMap<>();
        certParams.put("ca_crt", ca_crt);
        certParams.put("client_crt", client_crt);
        certParams.put("client_key", client_key);
        channel.call("openMqtt5ClientWithCert", certParams);
        return channel;
    }

    /**
     * WebSocket client. It stores route but none of the MQTT credentials, cacheTime, mqtt_version
     * or thread_num; clientId is still required and reconnectTime is clamped to at least 5000 ms.
     */
    public RecordSet startWebSocketClient(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String route, String clientId, Long reconnectTime) {
        if (!RegexUtils.match(RegexUtils.getRegex("ipv4"), ip)
                && !RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+" +
                "(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip)) {
            throw new AppException(String.format("地址格式错误【%s】", ip));
        }
        if (port == null) {
            throw new AppException("port不能为空");
        }
        if (StringUtils.isBlank(clientId)) {
            throw new AppException("clientId不能为空");
        }
        if ((null != reconnectTime) && (reconnectTime < 5 * 1000)) {
            reconnectTime = 5L * 1000;
        }
        String session_model_name = "netty_channel";
        Long finalReconnectTime = reconnectTime;
        Map<String, Object> channel_map = new HashMap<String, Object>() {{
            put("type", "websocket");
            put("protocol_type", protocol_type);
            put("route", route);
            put("role", "2");
            put("flag", flag);
            put("remote_ip", ip);
            put("remote_port", port);
            put("is_listener", false);
            put("client_id", clientId);
            put("reconnectTime", finalReconnectTime);
        }};
        RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
        channel.call("init");
        channel.call("open");
        return channel;
    }

    /**
     * Extends startWebSocketClient with a thread count and extra fields merged into the channel
     * map; thread_num is boxed here and may be stored as null.
     */
    public RecordSet startWebSocketClient2(RecordSet rs, String flag, String ip, Integer port, String protocol_type, String route, String clientId, Long reconnectTime,Integer thread_num,Map<String,String> callBackMap) {
        if (!RegexUtils.match(RegexUtils.getRegex("ipv4"), ip)
                && !RegexUtils.match("^(?:https?:\\/\\/)?(?:www\\.)?[\\w\\-\\_]+(?:\\.[\\w\\-\\_]+)+" +
                "(?:\\/[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:\\?[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?" +
                "(?:#[\\w\\-\\._~:\\/\\?#\\[\\]@!\\$&'\\(\\)\\*\\+,;=]*)?$", ip)) {
            throw new AppException(String.format("地址格式错误【%s】", ip));
        }
        if (port == null) {
            throw new AppException("port不能为空");
        }
        if (StringUtils.isBlank(clientId)) {
            throw new AppException("clientId不能为空");
        }
        if ((null != reconnectTime) && (reconnectTime < 5 * 1000)) {
            reconnectTime = 5L * 1000;
        }
        // Runs before the record is created, so whatever CommonUtils sets up is in place when the
        // channel is initialised.
        CommonUtils.setMetaIfNull();
        String session_model_name = "netty_channel";
        Long finalReconnectTime = reconnectTime;
        Map<String, Object> channel_map = new HashMap<String, Object>() {{
            put("type", "websocket");
            put("protocol_type", protocol_type);
            put("route", route);
            put("role", "2");
            put("flag", flag);
            put("remote_ip", ip);
            put("remote_port", port);
            put("is_listener", false);
            put("client_id", clientId);
            put("reconnectTime", finalReconnectTime);
            put("thread_num", thread_num);
        }};
        // putAll runs after the base keys are set, so callback entries with the same key replace
        // them. For example, a "route" entry in callBackMap overrides the route parameter. A null
        // or empty map is skipped.
        if(MapUtils.isNotEmpty(callBackMap)){
            channel_map.putAll(callBackMap);
        }
        RecordSet channel = rs.getMeta().get(session_model_name).create(channel_map);
        channel.call("init");
        channel.call("open");
        return channel;
    }

    /**
     * Returns null for a null or empty argument map instead of throwing; otherwise the casting
     * rules of startMqttClient1 apply before delegating.
     */
    public RecordSet startWebSocketClient1(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return null;
        }
        String flag = (String) args.get("flag");
        String ip = (String) args.get("ip");
        Integer port = (Integer) args.get("port");
        String protocol_type = (String) args.get("protocol_type");
        String route = (String) args.get("route");
        String clientId = (String) args.get("clientId");
        Long reconnectTime = (Long) args.get("reconnectTime");
        return startWebSocketClient(rs, flag, ip, port, protocol_type, route, clientId, reconnectTime);
    }

    /**
     * Returns null on a null or empty map. setMetaIfNull runs here and again inside
     * startWebSocketClient2. The callBackMap cast is unchecked, so non-String values are not
     * detected at this point.
     */
    public RecordSet startWebSocketClient2Agg(RecordSet rs, Map<String, Object> args) {
        if (MapUtils.isEmpty(args)) {
            return null;
        }
        CommonUtils.setMetaIfNull();
        String flag = (String) args.get("flag");
        String ip = (String) args.get("ip");
        Integer port = (Integer) args.get("port");
        String protocol_type = (String) args.get("protocol_type");
        String route = (String) args.get("route");
        String clientId = (String) args.get("clientId");
        Long reconnectTime = (Long) args.get("reconnectTime");
        Integer threadNum = (Integer) args.get("thread_num");
        Map<String,String> callBackMap = (Map<String, String>) args.get("callBackMap");
        return startWebSocketClient2(rs, flag, ip, port, protocol_type, route, clientId, reconnectTime,threadNum,callBackMap);
    }

    /**
     * Map-based entry to startMqtt5Client; values must have the exact types cast here, and a null
     * args map fails on the first get.
     */
    public RecordSet startMqtt5Client1(RecordSet rs, Map<String, Object> args) {
        String flag = (String) args.get("flag");
        String ip = (String) args.get("ip");
        Integer port = (Integer) args.get("port");
        String protocol_type = (String) args.get("protocol_type");
        String clientId = (String) args.get("clientId");
        String userName = (String) args.get("userName");
        String password = (String) args.get("password");
        Long cacheTime = (Long) args.get("cacheTime");
        Long reconnectTime = (Long) args.get("reconnectTime");
        return startMqtt5Client(rs, flag, ip, port, protocol_type, clientId, userName, password, cacheTime, reconnectTime);
    }

    /**
     * Map-based entry to startMqtt5ClientWithCert, reading the same certificate keys as the 3.1.1
     * wrappers.
     */
    public RecordSet startMqtt5ClientWithCert1(RecordSet rs, Map<String, Object> args) {
        String flag = (String) args.get("flag");
        String ip = (String) args.get("ip");
        Integer port = (Integer) args.get("port");
        String protocol_type = (String) args.get("protocol_type");
        String clientId = (String) args.get("clientId");
        String userName = (String) args.get("userName");
        String password = (String) args.get("password");
        Long cacheTime = (Long) args.get("cacheTime");
        Long reconnectTime = (Long) args.get("reconnectTime");
        String ca_crt = (String) args.get("ca_crt");
        String client_crt = (String) args.get("client_crt");
        String client_key = (String) args.get("client_key");
        return startMqtt5ClientWithCert(rs, flag, ip, port, protocol_type, clientId, userName, password, cacheTime, reconnectTime, ca_crt, client_crt, client_key);
    }

    /**
     * Stops a client channel and returns nothing. A blank clientId throws from findClientChannel,
     * and if no channel matches, nothing happens. The lookup matches any role "2" netty_channel,
     * so a WebSocket client with that flag and client id is also found.
     */
    public void stopMqttClient(RecordSet rs, String flag,String clientId) {
        RecordSet session = findClientChannel(rs, flag,clientId);
        if (session != null && session.any()) {
            // exit runs first. getHandler is then read from the still-existing session, the
            // handler record is deleted if present, and the session record is deleted last.
            session.call("exit");
            RecordSet handler = (RecordSet) session.call("getHandler");
            if (handler != null && handler.any()) {
                handler.delete();
            }
            session.delete();
        }
    }

    /**
     * Connected sessions in any named model; is_connected true is always required, and each blank
     * argument simply drops its condition. For example, flag "", role "2" and clientId null give
     * is_connected = true AND role = "2". The remaining find arguments are passed as null.
     */
    public RecordSet findSessions(RecordSet rs, String session_model_name, String flag, String role, String clientId) {
        Filter filter = Filter.equal("is_connected", true);
        if (StringUtils.isNotBlank(flag)) {
            filter = filter.and(Filter.equal("flag", flag));
        }
        if (StringUtils.isNotBlank(role)) {
            filter = filter.and(Filter.equal("role", role));
        }
        if (StringUtils.isNotBlank(clientId)) {
            filter = filter.and(Filter.equal("client_id", clientId));
        }
        return rs.getMeta().get(session_model_name).find(filter, null, null, null);
    }

    @SDK.MethodService(description = "查找客户端会话")
    public RecordSet findClientSession(RecordSet rs, String session_model_name, String flag, String clientId) {
        // Unlike findSessions, a client id is mandatory here, and blank input throws instead of
        // widening the search.
        if (StringUtils.isBlank(clientId)) {
            throw new AppException(("clientId不能为空"));
        }
        // Matches only client channels that are both connected and running, so a stopped or
        // disconnected client is not returned.
        Filter filter = Filter.equal("is_connected", true)
                .and(Filter.equal("client_id", clientId))
                .and(Filter.equal("role", "2"))
                .and(Filter.equal("is_running", true));
        if (!StringUtils.isBlank(flag)) {
            filter = filter.and(Filter.equal("flag", flag));
        }
        return rs.getMeta().get(session_model_name).find(filter, 1, 0, "");
    }

    @SDK.MethodService(description = "查找客户端通道")
    public RecordSet findClientChannel(RecordSet rs, String flag,String clientId) {
        if (StringUtils.isBlank(clientId)) {
            throw new AppException(("clientId不能为空"));
        }
        Filter filter = Filter.equal("client_id", clientId)
                .and(Filter.equal("role", "2"));
        if (!StringUtils.isBlank(flag)) {
            filter = filter.and(Filter.equal("flag", flag));
        }
        // The model name is fixed to netty_channel here, while findClientSession takes it as a
        // parameter.
        return rs.getMeta().get("netty_channel").find(filter, 1, 0, "");
    }

    @SDK.MethodService(description = "设置websocket服务的监听路径")
    public void setWebSocketServerRoute(RecordSet rs, String route) {
        if (StringUtils.isNotBlank(route)) {
            NettyWebSocketServerHandler.IIOT_ROUTE = route;
        }
    }

    @SDK.MethodService(description = "设置websocket服务的监听路径和回调函数")
    public void addWebSocketRouteCallBack(RecordSet rs, String route, String modelName, String serviceName) {
        if (StringUtils.isNotBlank(route) && StringUtils.isNotBlank(modelName) && StringUtils.isNotBlank(serviceName)) {
            NettyWebSocketServerHandler.addRouteCallBack(route, modelName, serviceName);
        }
    }

    @SDK.MethodService(description = "移除websocket服务的监听路径和回调函数")
    public void removeWebSocketRouteCallBack(RecordSet rs, String route, String modelName, String serviceName) {
        if (StringUtils.isNotBlank(route) && StringUtils.isNotBlank(modelName) && StringUtils.isNotBlank(serviceName)) {
            NettyWebSocketServerHandler.removeRouteCallBack(route, modelName, serviceName);
        }
    }
}
