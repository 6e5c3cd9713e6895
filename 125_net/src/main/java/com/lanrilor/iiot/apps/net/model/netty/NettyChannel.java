/*
 * Maps a channel record to a handler record chosen by role and protocol, then forwards lifecycle
 * and messaging calls to that handler. init creates the handler and stores its model name and id
 * on the channel; every other method asks the channel record for its handler through the
 * "getHandler" call. When that call yields null, the Boolean methods return false and the void
 * methods do nothing. The properties hold connection settings, status flags and the model and
 * service names for event callbacks.
 */
package com.lanrilor.iiot.apps.net.model.netty;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.HashMap;
import java.util.Objects;

@SDK.Model(name = "netty_channel", parent = "net_channel", displayName = "netty网络通讯通道", type = SDK.Model.ModelType.Data)
public class NettyChannel extends Model {
    /**
     * Copied into the handler record when init creates it.
     */
    static Property flag = Property.String().displayName("通道标识，一般为app名称").isDbIndex();
    static Property route = Property.String().displayName("路由");

    static Property user_name = Property.String().displayName("client角色时，连接鉴权的账号");
    static Property password = Property.String().displayName("client角色时，连接鉴权的密码");
    static Property client_id = Property.String().displayName("client角色时，连接鉴权的客户端ID").isDbIndex();
    static Property cacheTime = Property.Long().displayName("client角色时，数据的缓存时间");
    static Property reconnectTime = Property.Long().displayName("client角色时，客户端断开的重连时间");
    /**
     * Starts false; exit sets it to true before closing.
     */
    static Property actively_disconnected = Property.Boolean().displayName("client角色时，是否主动断开").defaultValue(false);

    static Property thread_num = Property.Integer().displayName("通讯的线程数");

    static Property is_connected = Property.Boolean().displayName("是否已连接").isDbIndex();
    static Property is_running = Property.Boolean().displayName("是否运行中").isDbIndex();

    static Property mqtt_version = Property.String().displayName("mqtt版本").defaultValue("").isDbIndex();

    static Property start_callback_model = Property.String().displayName("客户端启动事件回调模型");
    static Property start_callback_service = Property.String().displayName("客户端启动事件回调服务");

    static Property stop_callback_model = Property.String().displayName("客户端停止事件回调模型");
    static Property stop_callback_service = Property.String().displayName("客户端停止事件回调服务");

    static Property connected_callback_model = Property.String().displayName("客户端连接事件回调模型");
    static Property connected_callback_service = Property.String().displayName("客户端连接事件回调服务");
    static Property disconnected_callback_model = Property.String().displayName("客户端断开连接事件回调模型");
    static Property disconnected_callback_service = Property.String().displayName("客户端断开连接事件回调服务");

    static Property receive_callback_model = Property.String().displayName("客户端接收消息事件回调模型");
    static Property receive_callback_service = Property.String().displayName("客户端接收消息事件回调服务");

    /**
     * Role "1" picks a server handler and role "2" a client handler; type picks the protocol. For
     * example, role "2" with type "tcp" gives "tcp_client_handler". Any other role or type returns
     * early, so no handler is created and handler_model_name and handler_id stay unset.
     */
    public void init(RecordSet rs) {
        String handler_model_name;
        String role = rs.getStr("role");
        String type = rs.getStr("type");
        if ("1".equals(role)) {
            // When role is "1" or "2", type must be non-null, because a switch on a null String
            // throws NullPointerException.
            switch (type) {
                case "mqtt":
                    handler_model_name = "mqtt_server_handler";
                    break;
                case "websocket":
                    handler_model_name = "websocket_server_handler";
                    break;
                case "tcp":
                    handler_model_name = "tcp_server_handler";
                    break;
                case "udp":
                    handler_model_name = "udp_server_handler";
                    break;
                default:
                    return;
            }
        } else if ("2".equals(role)) {
            switch (type) {
                case "mqtt":
                    handler_model_name = "mqtt_client_handler";
                    break;
                case "websocket":
                    handler_model_name = "websocket_client_handler";
                    break;
                case "tcp":
                    handler_model_name = "tcp_client_handler";
                    break;
                case "udp":
                    handler_model_name = "udp_client_handler";
                    break;
                default:
                    return;
            }
        } else {
            return;
        }

        // The new handler gets the channel's model name, id and flag, so it can refer back to this
        // channel.
        RecordSet handler = rs.getMeta().get(handler_model_name).create(new HashMap<String, Object>() {{
            put("channel_model_name", "netty_channel");
            put("channel_id", rs.getId());
            put("flag", rs.getStr("flag"));
        }});

        // These two fields are written only after the handler exists, so a failed create leaves
        // the channel without handler fields.
        rs.set("handler_model_name", handler_model_name);
        rs.set("handler_id", handler.getId());
    }

    /**
     * Returns true once "start" has been called, whatever that call returns.
     */
    public Boolean open(RecordSet rs) {
        RecordSet handler = rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        handler.call("start");
        return true;
    }

    /**
     * Same as open, but calls the handler's "startMqtt5" service.
     */
    public Boolean openMqtt5Client(RecordSet rs) {
        RecordSet handler = rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        handler.call("startMqtt5");
        return true;
    }

    public Boolean close(RecordSet rs) {
        RecordSet handler = rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        // Converts the result of "stop" to a Boolean. A null result becomes "false", and any
        // string other than a case-insensitive "true" also gives false.
        return Boolean.parseBoolean(Objects.toString(handler.call("stop"), "false"));
    }

    /**
     * The flag is set before close runs, so it is already recorded on the channel when the handler
     * stops.
     */
    public void exit(RecordSet rs) {
        rs.set("actively_disconnected", true);

        rs.call("close");
    }

    /**
     * Hands the raw bytes to the handler's "send" without checking the protocol type.
     */
    public void write(RecordSet rs, byte[] data) {
        RecordSet handler = rs.call("getHandler");
        if (handler == null) {
            return;
        }
        handler.call("send", data);
    }

    public void publish(RecordSet rs, byte[] buffer, String topic, int qos, boolean isRetain) {
        RecordSet handler = rs.call("getHandler");
        if (handler == null) {
            return;
        }
        // For MQTT channels the topic, qos and retain flag go to "publish". Other types ignore
        // them and send only the buffer.
        if ("mqtt".equals(rs.get("type"))) {
            handler.call("publish", buffer, topic, qos, isRetain);
        } else {
            handler.call("send", buffer);
        }
    }

    /**
     * Only MQTT channels forward the subscription; every other type returns without any effect.
     */
    public void subscribe(RecordSet rs, int qos, boolean isRetain, String[] topics) {
        RecordSet handler = rs.call("getHandler");
        if (handler == null) {
            return;
        }
        if ("mqtt".equals(rs.get("type"))) {
            handler.call("subscribe", qos, isRetain, topics);
        }
    }
}
