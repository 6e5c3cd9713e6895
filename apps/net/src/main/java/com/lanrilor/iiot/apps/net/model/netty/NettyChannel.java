/*
 * Extends the network channel record with Netty settings: connection credentials, reconnect and
 * cache timing, connection state flags, and callback model and service pairs for lifecycle events.
 * init must run first, because it creates the handler record that matches the channel's role and
 * type and stores that handler's model name and id on the channel. The open, close, write, publish
 * and subscribe methods fetch the handler through getHandler and forward the request as a named
 * call. They return false or do nothing when there is no handler, and exit reaches the handler
 * through close.
 */
package com.lanrilor.iiot.apps.net.model.netty;

import com.lanrilor.iiot.apps.net.model.netty.mqtt.MqttServerHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//netty网络通讯通道
@SDK.Model(
        name = "netty_channel",
        parent = "net_channel",
        displayName = "netty网络通讯通道",
        type = SDK.Model.ModelType.Data
)
public class NettyChannel extends Model {

    static final Logger logger = LoggerFactory.getLogger(MqttServerHandler.class);

    //通道标识，一般为app的名称
    static Property flag = Property.String().displayName("通道标识，一般为app名称").isDbIndex();
    //路由
    static Property route = Property.String().displayName("路由");
    //client角色时，连接鉴权的 账号
    static Property user_name = Property.String().displayName("client角色时，连接鉴权的账号");
    //client角色时，连接鉴权的 密码
    static Property password = Property.String().displayName("client角色时，连接鉴权的密码");
    //client角色时，连接鉴权的 客户端ID
    static Property client_id = Property.String().displayName("client角色时，连接鉴权的客户端ID").isDbIndex();

    //client角色时，数据的缓存时间
    static Property cacheTime = Property.Long().displayName("client角色时，数据的缓存时间");
    //client角色时，客户端断开的重连时间
    static Property reconnectTime = Property.Long().displayName("client角色时，客户端断开的重连时间");
    //client角色时，是否主动断开
    static Property actively_disconnected = Property.Boolean().displayName("client角色时，是否主动断开").defaultValue(false);
    //通讯的线程数
    static Property thread_num = Property.Integer().displayName("通讯的线程数");
    //是否已连接
    static Property is_connected = Property.Boolean().displayName("是否已连接").isDbIndex();
    //是否运行中
    static Property is_running = Property.Boolean().displayName("是否运行中").isDbIndex();
    //mqtt版本
    static Property mqtt_version = Property.String().displayName("mqtt版本").defaultValue("").isDbIndex();

    //客户端启动事件回调模型
    static Property start_callback_model = Property.String().displayName("客户端启动事件回调模型");
    //客户端启动事件回调服务
    static Property start_callback_service = Property.String().displayName("客户端启动事件回调服务");
    //客户端停止事件回调模型
    static Property stop_callback_model = Property.String().displayName("客户端停止事件回调模型");
    //客户端停止事件回调服务
    static Property stop_callback_service = Property.String().displayName("客户端停止事件回调服务");
    //客户端连接事件回调模型
    static Property connected_callback_model = Property.String().displayName("客户端连接事件回调模型");
    //客户端连接事件回调服务
    static Property connected_callback_service = Property.String().displayName("客户端连接事件回调服务");
    //客户端断开连接事件回调模型
    static Property disconnected_callback_model = Property.String().displayName("客户端断开连接事件回调模型");
    //客户端断开连接事件回调服务
    static Property disconnected_callback_service = Property.String().displayName("客户端断开连接事件回调服务");
    //客户端接收消息事件回调模型
    static Property receive_callback_model = Property.String().displayName("客户端接收消息事件回调模型");
    //客户端接收消息事件回调服务
    static Property receive_callback_service = Property.String().displayName("客户端接收消息事件回调服务");

    /**
     * Maps the role ("1" server, "2" client) and the type to a handler model; for example, role
     * "1" with type "tcp" gives tcp_server_handler. Any other role or type returns without
     * creating a handler or changing the record, so getHandler later finds nothing.
     */
    public void init(RecordSet rs) {
        String role = rs.getStr("role");
        String type = rs.getStr("type");
        String handler_model_name;
        if ("1".equals(role)) {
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
        // The new handler record carries a back-reference to this channel, namely the model name
        // and this record's id, together with the channel's flag.
        RecordSet handler = rs.getMeta().get(handler_model_name).create(
                new HashMap<String, Object>() {{
                    this.put("channel_model_name", "netty_channel");
                    this.put("channel_id", rs.getId());
                    this.put("flag", rs.getStr("flag"));
                }}
        );
        // Storing the handler's model name and id is what lets getHandler resolve it later, and
        // these sets must come after create, since the id exists only once the handler record has
        // been made.
        rs.set("handler_model_name", handler_model_name);
        rs.set("handler_id", handler.getId());
    }

    //启动
    public Boolean open(RecordSet rs) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        // The result of start is discarded, so true means only that a handler was found and
        // called.
        handler.call("start");
        return true;
    }

    //启动mqtt5
    public Boolean openMqtt5Client(RecordSet rs) {
        // Uses the same lookup as open, but asks the handler to start in its MQTT 5 mode.
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        handler.call("startMqtt5");
        return true;
    }

    //启动mqtt5,带证书
    public Boolean openMqtt5ClientWithCert(RecordSet rs, Map<String, String> certParams) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        // The certificate parameters pass to the handler as given.
        handler.call("startMqtt5WithCert", certParams);
        return true;
    }

    //关闭
    public Boolean close(RecordSet rs) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        // The stop result is read through its string form: null becomes "false", and only a value
        // that prints as "true" in any letter case yields true.
        return Boolean.parseBoolean(Objects.toString(handler.call("stop"), "false"));
    }

    //退出
    public void exit(RecordSet rs) {
        try {
            // The flag is set before close, so it is already on the record while the handler
            // stops; a failure in either step is logged, not thrown.
            rs.set("actively_disconnected", true);
            rs.call("close");
        } catch (Exception e) {
            logger.error("通道【{}】退出失败", rs.getId(), e);
        }
    }

    //启动 带证书
    public Boolean openWithCert(RecordSet rs, Map<String, String> certParams) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        // Works like open, except that the handler's startWithCert receives the certificate map.
        handler.call("startWithCert", certParams);
        return true;
    }

    //写数据
    public void write(RecordSet rs, byte[] data) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return;
        }
        // Without a handler, the data is dropped silently.
        handler.call("send", data);
    }

    //发布数据
    public void publish(RecordSet rs, byte[] buffer, String topic, int qos, boolean isRetain) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return;
        }
        // Only MQTT channels use the topic, QoS and retain arguments; any other type writes the
        // raw buffer with send, as write does, and ignores them.
        if ("mqtt".equals(rs.get("type"))) {
            handler.call("publish", buffer, topic, qos, isRetain);
        } else {
            handler.call("send", buffer);
        }
    }

    //订阅
    public void subscribe(RecordSet rs, int qos, boolean isRetain, String[] topics) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return;
        }
        if ("mqtt".equals(rs.get("type"))) {
            // For any other channel type the call does nothing.
            handler.call("subscribe", qos, isRetain, topics);
        }
    }
}
