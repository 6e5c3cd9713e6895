/*
 * Holds the settings of one network channel and drives it through a separate handler record. init
 * turns the role and type fields into a handler model name, creates that handler and stores its
 * model name and id back on the channel. The open, close, write, publish and subscribe methods
 * each fetch the handler through the record's getHandler service and forward the call to it. When
 * getHandler yields null, the Boolean methods return false and the void methods do nothing.
 */
package com.lanrilor.iiot.apps.net.model.netty;

import com.lanrilor.iiot.apps.net.model.netty.mqtt.MqttServerHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(parent = "net_channel", name = "netty_channel", type = Model.ModelType.Data, displayName = "netty网络通讯通道")
public class NettyChannel extends BaseModel<NettyChannel> {

    static final Logger logger = LoggerFactory.getLogger(MqttServerHandler.class);

    /**
     * Sets up the handler for a channel record. It only acts for role "1" or "2" and one of four
     * types; any other value returns early, so no handler is created and the handler fields stay
     * unset.
     */
    public void init(RecordSet rs) {
        String role = rs.getStr("role");
        String type = rs.getStr("type");
        String handler_model_name;
        // Role "1" selects a server handler and "2" a client handler; for example, role "2" with
        // type "tcp" gives "tcp_client_handler".
        if ("1".equals(role)) {
            // A null type reaches the string switch and throws NullPointerException. An unknown
            // type ends init at the default branch.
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

        // The new handler stores this channel's model name and id, so it can find its channel
        // again. It also copies the channel's flag.
        RecordSet handler = rs.getMeta().get(handler_model_name).create(new HashMap<String, Object>() {{
            put("channel_model_name", "netty_channel");
            put("channel_id", rs.getId());
            put("flag", rs.getStr("flag"));
        }});

        // These two values are what later calls need to reach the handler that was just created.
        rs.set("handler_model_name", handler_model_name);
        rs.set("handler_id", handler.getId());
    }

    /**
     * Starts the handler. It returns true as soon as start has been called; whatever start returns
     * is ignored.
     */
    public Boolean open(RecordSet rs) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        handler.call("start");
        return true;
    }

    /**
     * Same as open, but calls startMqtt5 on the handler.
     */
    public Boolean openMqtt5Client(RecordSet rs) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        handler.call("startMqtt5");
        return true;
    }

    /**
     * Same as openMqtt5Client, but passes the certificate parameters to startMqtt5WithCert
     * unchanged.
     */
    public Boolean openMqtt5ClientWithCert(RecordSet rs, Map<String, String> certParams) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        handler.call("startMqtt5WithCert", certParams);
        return true;
    }

    /**
     * Returns what the handler's stop reports. A null result becomes "false", and parseBoolean
     * gives true only for "true" in any letter case, so any other result counts as false.
     */
    public Boolean close(RecordSet rs) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        return Boolean.parseBoolean(Objects.toString(handler.call("stop"), "false"));
    }

    /**
     * Sets the actively_disconnected flag before calling close, so it is already in place while
     * close runs. Any exception is logged with the channel id and not rethrown.
     */
    public void exit(RecordSet rs) {
        try {
            rs.set("actively_disconnected", true);
            rs.call("close");
        } catch (Exception e) {
            logger.error("通道【{}】退出失败", rs.getId(), e);
        }
    }

    /**
     * Same as open, but passes the certificate parameters to startWithCert unchanged.
     */
    public Boolean openWithCert(RecordSet rs, Map<String, String> certParams) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return false;
        }
        handler.call("startWithCert", certParams);
        return true;
    }

    /**
     * 通过处理器直接发送数据
     */
    public void write(RecordSet rs, byte[] data) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return;
        }
        handler.call("send", data);
    }

    /**
     * mqtt 通道按主题发布，其他通道直接发送
     */
    public void publish(RecordSet rs, byte[] buffer, String topic, int qos, boolean isRetain) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return;
        }

        // Only a channel of type "mqtt" uses the topic, QoS and retain arguments. Every other type
        // sends the raw buffer and ignores them.
        if ("mqtt".equals(rs.get("type"))) {
            handler.call("publish", buffer, topic, qos, isRetain);
        } else {
            handler.call("send", buffer);
        }
    }

    /**
     * mqtt 通道做订阅使用
     */
    public void subscribe(RecordSet rs, int qos, boolean isRetain, String[] topics) {
        RecordSet handler = (RecordSet) rs.call("getHandler");
        if (handler == null) {
            return;
        }

        // Channels that are not of type "mqtt" skip the call, so nothing is subscribed and no
        // error is raised.
        if ("mqtt".equals(rs.get("type"))) {
            handler.call("subscribe", qos, isRetain, topics);
        }
    }

    /**
     * init copies this value into the handler it creates.
     */
    @Property(displayName = "通道标识，一般为 app 名称", dataType = DataType.STRING, dbIndex = true)
    private String flag;

    @Property(displayName = "路由", dataType = DataType.STRING)
    private String route;

    @Property(displayName = "client 角色时，连接鉴权的账号", dataType = DataType.STRING)
    private String user_name;

    @Property(displayName = "client 角色时，连接鉴权的密码", dataType = DataType.STRING)
    private String password;

    @Property(displayName = "client 角色时，连接鉴权的客户端 ID", dataType = DataType.STRING, dbIndex = true)
    private String client_id;

    @Property(displayName = "client 角色时，数据的缓存时间", dataType = DataType.LONG)
    private Long cacheTime;

    @Property(displayName = "client 角色时，客户端断开的重连时间", dataType = DataType.LONG)
    private Long reconnectTime;

    /**
     * exit sets this to true just before it closes the channel.
     */
    @Property(displayName = "client 角色时，是否主动断开", defaultValue = "false")
    private Boolean actively_disconnected;

    @Property(displayName = "通讯的线程数", dataType = DataType.INTEGER)
    private Integer thread_num;

    @Property(displayName = "是否已连接", dbIndex = true)
    private Boolean is_connected;

    @Property(displayName = "是否运行中", dbIndex = true)
    private Boolean is_running;

    @Property(displayName = "mqtt 版本", dataType = DataType.STRING, defaultValue = "", dbIndex = true)
    private String mqtt_version;

    /**
     * Each callback below is stored as a pair of fields, one holding a model name and one holding
     * a service name.
     */
    @Property(displayName = "客户端启动事件回调模型", dataType = DataType.STRING)
    private String start_callback_model;

    @Property(displayName = "客户端启动事件回调服务", dataType = DataType.STRING)
    private String start_callback_service;

    @Property(displayName = "客户端停止事件回调模型", dataType = DataType.STRING)
    private String stop_callback_model;

    @Property(displayName = "客户端停止事件回调服务", dataType = DataType.STRING)
    private String stop_callback_service;

    @Property(displayName = "客户端连接事件回调模型", dataType = DataType.STRING)
    private String connected_callback_model;

    @Property(displayName = "客户端连接事件回调服务", dataType = DataType.STRING)
    private String connected_callback_service;

    @Property(displayName = "客户端断开连接事件回调模型", dataType = DataType.STRING)
    private String disconnected_callback_model;

    @Property(displayName = "客户端断开连接事件回调服务", dataType = DataType.STRING)
    private String disconnected_callback_service;

    @Property(displayName = "客户端接收消息事件回调模型", dataType = DataType.STRING)
    private String receive_callback_model;

    @Property(displayName = "客户端接收消息事件回调服务", dataType = DataType.STRING)
    private String receive_callback_service;
}
