/*
 * Serves the broker side of MQTT over Netty: each decoded packet is routed to an on* method and
 * turned into calls on the RecordSet passed in. A HAProxyMessage records the real client address
 * as channel attributes. CONNECT is checked through onAuthorize on the iiot_password_auth record
 * set; refused clients get a CONNACK and are closed, and accepted ones are registered through
 * newClientAccepted. Later SUBSCRIBE, UNSUBSCRIBE, PUBLISH and PINGREQ packets look up the
 * per-channel record whose client_channel_id equals the channel's short id and call addTopic,
 * removeTopic, receive or ping on it. Disconnects are reported through clientDisconnected, whether
 * the client sent DISCONNECT, was found idle or the channel closed.
 */
package com.lanrilor.iiot.apps.net.common.mqtt;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.net.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.haproxy.HAProxyMessage;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyMqttServerHandler extends SimpleChannelInboundHandler<Object> {

    private final static Logger logger = LoggerFactory.getLogger(NettyMqttServerHandler.class);

    private final RecordSet rs;
    /**
     * Fetched once from the metadata of rs at construction and consulted on every CONNECT.
     */
    private final RecordSet authRs;
    private final RecordSet manageRs;

    public NettyMqttServerHandler(RecordSet rs) {
        this.rs = rs;
        this.authRs = rs.getMeta().get("iiot_password_auth");
        this.manageRs = rs.getMeta().get("net_manager");
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        // The PROXY header's source address and port are stored under the clientIp and clientPort
        // attributes, and the message is then passed on to the next handler instead of being
        // treated as MQTT.
        if (msg instanceof HAProxyMessage) {
            HAProxyMessage haProxyMessage = (HAProxyMessage) msg;
            String clientIp = haProxyMessage.sourceAddress();
            int clientPort = haProxyMessage.sourcePort();
            ctx.channel().attr(AttributeKey.valueOf("clientIp")).set(clientIp);
            ctx.channel().attr(AttributeKey.valueOf("clientPort")).set(clientPort);

            ctx.fireChannelRead(msg);
        } else {
            MqttMessage message = (MqttMessage) msg;

            // A packet the decoder could not parse is logged at debug level and dropped with no
            // reply, and the connection stays open.
            if (!message.decoderResult().isSuccess()) {
                logger.debug("通讯服务-->接收消息异常：{}", message.decoderResult());
                return;
            }
            MqttMessageType type = message.fixedHeader().messageType();
            switch (type) {
                case CONNECT:
                    onConnect((MqttConnectMessage) message, ctx);
                    break;
                case SUBSCRIBE:
                    onSubscribe((MqttSubscribeMessage) message, ctx);
                    break;
                case UNSUBSCRIBE:
                    onUnSubscribe((MqttUnsubscribeMessage) message, ctx);
                    break;
                case PINGREQ:
                    onPing(ctx);
                    break;
                case PUBLISH:
                    onPublish((MqttPublishMessage) message, ctx);
                    break;
                case PUBACK:
                    onPuback((MqttPubAckMessage) message, ctx);
                    break;
                case DISCONNECT:
                    onDisconnect(ctx);
                    break;
                // Types with no case here, such as PUBREC or PUBREL, are logged and otherwise
                // ignored.
                default:
                    logger.error("通讯服务-->不支持协议类型{}", type);
                    break;
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // This also runs after onDisconnect closes the channel, so a channel closed through
        // onDisconnect reaches clientDisconnected twice.
        rs.call("clientDisconnected", ctx.channel());
        ctx.fireChannelInactive();
    }

    /**
     * 连接
     * @param mqttMessage
     * @param ctx
     */
    private void onConnect(MqttConnectMessage mqttMessage, ChannelHandlerContext ctx) {
        // 检查用户名和密码是否匹配
        String clientId = mqttMessage.payload().clientIdentifier();
        String userName = mqttMessage.payload().userName();
        byte[] pwdBuffer = mqttMessage.payload().passwordInBytes();

        boolean isAuthSuccess = false;
        // A CONNECT that carries no password is refused without consulting authRs.
        if (null == pwdBuffer) {
            isAuthSuccess = false;
        } else {
            // Decoded with the JVM default charset.
            String password = new String(pwdBuffer);
            Map<String, String> map = new HashMap<>();
            map.put("client_id", clientId);
            map.put("username", userName);
            map.put("password", password);

            // The map keys are client_id, username and password. The returned object is cast to
            // Boolean and unboxed.
            isAuthSuccess = (Boolean) this.authRs.call("onAuthorize", map);
        }
        if(!isAuthSuccess) {
            // Remaining length 0x02 covers the session-present byte and the return-code byte.
            MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.FAILURE, false, 0x02);
            MqttConnAckVariableHeader refusedVariableHeader = new MqttConnAckVariableHeader(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, false);
            ctx.writeAndFlush(new MqttConnAckMessage(fixedHeader, refusedVariableHeader)).addListener(ChannelFutureListener.CLOSE);

            // The address logged comes from the socket's remote address, not from the clientIp
            // attribute. The password is shown as ****** when present and null when absent.
            KeyLogUtils.warn(this.rs.getMeta().get("iiot_log_loki"),
                    String.format("通讯服务-->客户端尝试连接，但鉴权失败：ip-%s；客户端ID-%s；账号-%s；密码-%s",
                            ((InetSocketAddress)(ctx.channel().remoteAddress())).getHostString(),
                            clientId,
                            userName,
                            null == pwdBuffer ? null : "******"));
            // After a rejection the channel is closed once the refusal has been written.
            return;
        }

        Channel ch = ctx.channel();
        // Called before CONNACK is written, so the channel is already registered with rs by the
        // time the client learns it is accepted.
        this.rs.call("newClientAccepted", ch, clientId);
        // 写入连接成功标志
        ChannelFuture channelFuture = ctx.writeAndFlush(Message.getMqttAcceptedAckMessage());
        // The event-loop thread is not blocked; if the CONNACK write fails, the channel is closed.
        channelFuture.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }

    /**
     * 发布消息
     * @param message
     * @param ctx
     */
    private void onPublish(MqttPublishMessage message, ChannelHandlerContext ctx) {
        MqttPublishVariableHeader variableHeader = message.variableHeader();
        String topicName = variableHeader.topicName();
        MqttQoS qos = message.fixedHeader().qosLevel();

        // The PUBACK is only built here and is written after delivery at the end of the method.
        MqttPubAckMessage pubAckMessage = null;
        switch (qos) {
            case AT_LEAST_ONCE:
            case EXACTLY_ONCE:
                int packetId = message.variableHeader().packetId();
                // A QoS 1 or 2 message with packet id 0 is dropped with neither delivery nor
                // PUBACK.
                if (packetId <= 0) {
                    return;
                }
                // Remaining length 2 is the packet id. QoS 2 messages are also answered with a
                // PUBACK.
                MqttFixedHeader ackFixedHeader = new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0x02);
                MqttMessageIdVariableHeader messageIdVariableHeader = MqttMessageIdVariableHeader.from(packetId);
                pubAckMessage = new MqttPubAckMessage(ackFixedHeader, messageIdVariableHeader);
                break;
            case FAILURE:
                return;
            default:
                break;
        }
        // Uses an absolute copy from index 0, so the buffer's reader index is not moved.
        byte[] content = new byte[message.content().readableBytes()];
        message.content().getBytes(0, content);

        RecordSet handler = this.rs.find(Filter.equal("client_channel_id", ctx.channel().id().asShortText()), 1, 0, "");
        handler.call("receive", topicName, content);
        // 返回qos响应
        if(pubAckMessage != null) {
            ctx.writeAndFlush(pubAckMessage);
        }
    }

    /**
     * 订阅主题
     * @param message
     * @param ctx
     */
    private void onSubscribe(MqttSubscribeMessage message, ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();
        RecordSet handler = rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        // Used only for the debug log lines below.
        String session_id = handler.getStr("channel_id");

        List<MqttTopicSubscription> subscriptions = message.payload().topicSubscriptions();
        List<Integer> qosList = new LinkedList<>();
        // Each topic filter goes to addTopic in order, and the requested QoS is granted unchanged.
        // Example: subscribing to a at QoS 1 and b at QoS 0 yields the SUBACK payload [1, 0].
        for (MqttTopicSubscription topicSubscription : subscriptions) {
            String topicName = topicSubscription.topicName();
            handler.call("addTopic", topicName);
            logger.debug("通讯服务-->会话【{}】新增订阅topic【{}】", session_id, topicName);
            qosList.add(topicSubscription.qualityOfService().value());
        }
        MqttFixedHeader
                fixedHeader = new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0x02);
        // The SUBACK echoes the SUBSCRIBE message id so the client can match the reply to its
        // request.
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        MqttSubAckPayload mqttSubAckPayload = new MqttSubAckPayload(qosList);
        ctx.writeAndFlush(new MqttSubAckMessage(fixedHeader, variableHeader, mqttSubAckPayload));
    }

    /**
     * 取消订阅
     * @param message
     * @param ctx
     */
    private void onUnSubscribe(MqttUnsubscribeMessage message, ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();
        RecordSet handler = this.rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        String session_id = handler.getStr("channel_id");

        // Every listed topic goes to removeTopic. The UNSUBACK carries only the echoed message id,
        // with no payload.
        List<String> topics = message.payload().topics();
        for (String topic : topics) {
            handler.call("removeTopic", topic);
            logger.debug("通讯服务-->会话【{}】移除订阅topic【{}】", session_id, topic);
        }
        MqttFixedHeader
                fixedHeader = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0x02);
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        MqttUnsubAckMessage unsubAckMessage = new MqttUnsubAckMessage(fixedHeader, variableHeader);
        ctx.writeAndFlush(unsubAckMessage);
    }

    /**
     * 确认响应
     * @param message
     * @param ctx
     */
    private void onPuback(MqttPubAckMessage message, ChannelHandlerContext ctx) {
    }

    /**
     * 心跳
     * @param ctx
     */
    private void onPing(ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();
        RecordSet handler = rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        // The per-channel record is told about the ping before the PINGRESP is written.
        handler.call("ping", ch);

        // PINGRESP has no body, hence remaining length 0.
        MqttFixedHeader
                mqttFixedHeader = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
        ctx.writeAndFlush(new MqttMessage(mqttFixedHeader));
    }

    /**
     * 断开连接
     * @param ctx
     */
    private void onDisconnect(ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();
        rs.call("clientDisconnected", ch);
        // Closing fires channelInactive, which reports the same channel to clientDisconnected once
        // more.
        ctx.close();
    }

    /**
     * Only logs; the channel stays open and the exception is not passed on.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("通讯服务-->处理消息异常", cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only READER_IDLE leads to a disconnect. Writer or all-idle events, and every non-idle
        // user event, are swallowed here and never reach later handlers.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
                Channel ch = ctx.channel();
                RecordSet handler = rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
                // The result is used only for the log line: its ids as a JSON string, or an empty
                // string when it is null or holds no records.
                RecordSet session = (RecordSet) handler.call("getChannel");
                String id = "";
                if(session != null && session.any()) {
                    id = JSON.toJSONString(session.getIds());
                }
                logger.info("设备服务-->心跳监测，强制断开mqtt连接, sessionId:{}", id);
                // Set before onDisconnect so the reason is already on the channel when
                // clientDisconnected receives it.
                ctx.channel().attr(AttributeKey.valueOf("disconnect_reason")).set("no_heartbeat");
                onDisconnect(ctx);
            }
        }
    }


}
