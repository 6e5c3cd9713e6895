/*
 * Defines the WebSocket forwarding configuration model, with stored fields for scheme, host, port,
 * route and message size plus a computed connection status. Connection checks build a client flag
 * from the current app name and the record id, ask net_manager for a matching netty_channel
 * session, and fall back to a live testConnection on websocket_client_handler when no session
 * exists. Create, update and delete delegate to the parent model, then flush and commit the meta
 * so changes persist before returning. stopUsing also publishes an update message on a Redis
 * channel after its commit.
 */
package com.lanrilor.iiot.apps.dataservice.model.forward;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.IntegerProperty;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_forward_websocket",
        parent = {"iiot_forward", "iiot_factory_scope"},
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "websocket协议配置")
public class WebsocketForward extends Model {

    // Not stored; the default supplies the protocol type key every record reports.
    static Property type_key = Property.String().isStore(Bool.False).displayName("协议类型key").defaultValue("websocket");

    static Property type_value = Property.String().isStore(Bool.False).displayName("协议类型名称").defaultValue("WebSocket");

    // The stored value is the key ("ws" or "wss"); the map values are only display labels.
    static Property request_agreement = Property.Enum().displayName("请求协议")
            .values(new HashMap<String, String>(){{put("ws", "ws://"); put("wss", "wss://");}})
            .isRequired().defaultValue("ws");

    // Accepts either a dotted IPv4 address with each part from 0 to 255, or a hostname whose last
    // label has 2 to 6 letters.
    static Property ip = Property.String().displayName("远程服务器的ip")
            .validationType("^((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}$|^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$");

    static Property port = Property.Integer().displayName("端口号").isRequired();

    static Property route = Property.String().displayName("路由地址").defaultValue("/ws");

    // Not stored; computeConnected produces the value each time it is read.
    static Property is_connected = Property.Boolean().isStore(Bool.False).displayName("是否已建立连接").computeMethod("computeConnected").defaultValue(false);

    // Size is in megabytes, per the display name, with a default of 10.
    static Property max_message_size = Property.Integer().displayName("消息体最大长度(M)").defaultValue(10);

    static Property is_certify = Property.Boolean().displayName("是否证书登录");

    private static final Logger logger = LoggerFactory.getLogger(WebsocketForward.class);

    // Returns true only when findSessions gives a non-null, non-empty set, so an existing session
    // counts as connected whatever its own is_connected value.
    public Object computeConnected(RecordSet rs, String propertyName){
        RecordSet netManager = rs.getMeta().get("net_manager");
        String flag = this.getWsClientFlag(rs, rs.getId());
        RecordSet checkExists = (RecordSet)netManager.call("findSessions", "netty_channel", flag, "2", null);

        return Objects.nonNull(checkExists) && checkExists.any();
    }

    @SDK.MethodService
    public String getWsClientFlag(RecordSet rs, String forwardId){
        // Runs the startup initData when the app name is blank, so the flag gets a real prefix.
        if (StringUtils.isBlank(DataServiceConstant.CURRENT_APP_NAME)){
            rs.getMeta().get("iiot_dataservice_startup").call("initData");
        }
        // For an app name A and forwardId 7, the flag is "A_7"; it must match the session key used
        // by findSessions.
        return DataServiceConstant.CURRENT_APP_NAME + "_" + forwardId;
    }

    /**
     * 返回批量协议连通性
     * @param rs record
     */
    @SDK.MethodService(description = "批量连通性测试")
    public Map<String, Boolean> getConnectedStatus(RecordSet rs){
        if (Objects.nonNull(rs) && rs.any()) {
            // Re-reads only the four connection fields for every selected id in one search.
            List<Map<String, Object>> search_result = rs.search(
                    Filter.in("id", Arrays.asList(rs.getIds())),
                    Arrays.asList("request_agreement", "ip", "port", "route"),
                    0,
                    0,
                    "");
            // LinkedHashMap keeps the results in search order.
            Map<String, Boolean> result = new LinkedHashMap<>();
            RecordSet mqtt_handler = rs.getMeta().get("websocket_client_handler");
            RecordSet netManager = rs.getMeta().get("net_manager");
            for (Map<String, Object> forward_map : search_result) {
                String id = (String)forward_map.get("id");
                String request_agreement = (String)forward_map.get("request_agreement");
                String ip = (String)forward_map.get("ip");
                // Port stays 0 unless the value is a String or an Integer; for example "8080"
                // parses to 8080, and a non-numeric string throws NumberFormatException.
                Integer port = 0;
                if (forward_map.get("port") instanceof String){
                    port = Integer.parseInt((String)forward_map.get("port"));
                } else if (forward_map.get("port") instanceof Integer){
                    port = (Integer)forward_map.get("port");
                }

                String route = (String)forward_map.get("route");
                String flag = this.getWsClientFlag(rs, id);
                RecordSet checkExists = (RecordSet)netManager.call("findSessions", "netty_channel", flag, "2", null);
                Boolean canConnect;
                // An existing session answers from its is_connected field; otherwise a live test
                // runs with a 3000 ms timeout.
                if (Objects.isNull(checkExists) || !checkExists.any()) {
                    canConnect = (Boolean) mqtt_handler.call("testConnection", request_agreement, ip, port, route, 3000);
                } else {
                    canConnect = checkExists.getBoolean("is_connected");
                }
                result.put(id, canConnect);
            }

            return result;
        } else {
            // A null or empty selection is rejected rather than returning an empty map.
            throw new AppException("请选择要测试的协议");
        }
    }

    @SDK.MethodService(description = "连接测试")
    public boolean tryConnect(RecordSet rs, Map<String, Object> values){
        String id = (String)values.get("id");
        String request_agreement = (String)values.get("request_agreement");
        String ip = (String)values.get("ip");
        // Going through toString accepts both numeric and string ports; a missing port throws
        // NullPointerException.
        Integer port = Integer.parseInt(values.get("port").toString());
        String route = (String)values.get("route");

        if (StringUtils.isBlank(id)) {
        }
        try {
            // Host reachability is checked first with a 3000 ms timeout, so an unreachable or
            // unresolvable host returns false without a WebSocket attempt.
            InetAddress address = InetAddress.getByName(ip);
            if (!address.isReachable(3000)) {
                logger.info("连接测试主机地址不可达，ip:" + ip);
                return false;
            }
        } catch (UnknownHostException e) {
            logger.error("连接测试主机校验失败：UnknownHostException:" + e.getMessage());
            return false;
        } catch (IOException e) {
            logger.error("连接测试主机校验失败：IOException:" + e.getMessage());
            return false;
        }

        if (Objects.nonNull(values.get("is_certify")) && (Boolean)values.get("is_certify")) {
            return false;
        } else {
            // Uses the same handler call and timeout as the batch check in getConnectedStatus.
            return (Boolean)rs.getMeta().get("websocket_client_handler").call("testConnection", request_agreement, ip, port, route, 3000);
        }
    }

    @SDK.MethodService(description = "启用")
    public boolean startUsing(RecordSet rs){
        // callSuper reaches the parent update directly, skipping this class's update override and
        // its extra flush and commit.
        rs.callSuper(WebsocketForward.class, "update", new HashMap<String, Object>(){{put("is_enable", "1");}});
        // Flush then commit persists the new flag before true is returned.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return true;
    }

    @SDK.MethodService(description = "停用")
    public boolean stopUsing(RecordSet rs){
        rs.callSuper(WebsocketForward.class, "update", new HashMap<String, Object>(){{put("is_enable", "0");}});
        rs.getMeta().flush();
        rs.getMeta().commit();
        // Publishing only after the commit means listeners on the forward queue read the disabled
        // state; the message looks like "websocket|update|<id>".
        RecordSet redis = rs.getMeta().get("redis_utils");
        String message = String.format("websocket|update|%s", rs.getId());
        redis.call("publish", "iiot:queue:data:forward", message);
        return true;
    }

    // Every update commits at once instead of waiting for the surrounding transaction.
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        RecordSet updateResult = (RecordSet)rs.callSuper(WebsocketForward.class, "update", values);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return updateResult;
    }

    public boolean delete(RecordSet rs) {
        // The parent's delete result is returned unchanged after the commit.
        boolean result = (Boolean)rs.callSuper(WebsocketForward.class, "delete");
        rs.getMeta().flush();
        rs.getMeta().commit();
        return result;
    }

    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        // MapUtils.getString yields null for entries without a name, and that null goes into the
        // filter.
        List<String> names = new ArrayList<>();
        for (Map<String, Object> values : valuesList) {
            names.add(MapUtils.getString(values, "name"));
        }
        // A limit of 1 is enough, since any single match is reason to reject the whole batch.
        List<Map<String, Object>> exixtsForward = rs.search(Filter.in("name", names), Collections.singletonList("id"), 1, 0, "");
        if (CollectionUtils.isNotEmpty(exixtsForward)) {
            throw new AppException("转发协议名称重复，请检查");
        }
        // Nothing is created if any name already exists; the batch is then committed at once.
        RecordSet createResult = (RecordSet)rs.callSuper(WebsocketForward.class, "create", valuesList);
        rs.getMeta().flush();
        rs.getMeta().commit();
        return createResult;
    }

}
