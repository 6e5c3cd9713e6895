/*
 * Drives the client side of an MQTT session over a Netty channel, using the protocol version given
 * at construction (3.1.1 by default), and reports its lifecycle to the RecordSet passed in. When
 * the channel becomes active it writes a CONNECT built from the stored client id, user name and
 * password, then calls clientConnected with the channel; when the channel goes inactive it calls
 * clientDisconnected. Idle events are turned into PINGREQ keepalives. Inbound PUBLISH messages are
 * acknowledged when their QoS asks for it, then handed as topic plus raw payload bytes to the
 * receive call of the record whose client_channel_id equals this channel's short id. Every other
 * inbound packet type is ignored.
 */
package com.lanrilor.iiot.apps.net.common.mqtt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttVersion;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyMqttClientHandler extends SimpleChannelInboundHandler<Object> {

    private final static Logger logger = LoggerFactory.getLogger(NettyMqttClientHandler.class);

    /**
     * 业务参数
     */
    private final String clientId;
    private final String userName;
    /**
     * Never null: a null or blank password is stored as an empty array, which makes channelActive
     * clear the password flag in CONNECT.
     */
    private final byte[] password;
    private final RecordSet rs;
    private final MqttVersion mqttVersion;

    /**
     * Defaults the protocol version to MQTT 3.1.1 and otherwise behaves like the five-argument
     * constructor.
     */
    public NettyMqttClientHandler(RecordSet rs, String clientId, String userName, String password) {
        this.rs = rs;
        this.clientId = clientId;
        this.userName = userName;
        if (StringUtils.isBlank(password)) {
            password = "";
        }
        // getBytes() uses the JVM default charset, so how a non-ASCII password is encoded depends
        // on that default.
        this.password = password.getBytes();
        this.mqttVersion = MqttVersion.MQTT_3_1_1;
    }

    public NettyMqttClientHandler(RecordSet rs, String clientId, String userName, String password, MqttVersion version) {
        this.rs = rs;
        this.clientId = clientId;
        this.userName = userName;
        if (StringUtils.isBlank(password)) {
            password = "";
        }
        this.password = password.getBytes();
        this.mqttVersion = version;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        MqttFixedHeader connectFixedHeader = new MqttFixedHeader(MqttMessageType.CONNECT, false,
                MqttQoS.AT_MOST_ONCE, false, 0);
        // 可变头部，用户名和密码标志根据客户端设置填写
        boolean hasUserName = !StringUtils.isBlank(userName);
        // Example: a password of "   " was turned into an empty array by the constructor, so
        // hasPassword is false here.
        boolean hasPassword = !(password == null || password.length == 0);
        // After the two credential flags come: no will retain, will QoS 0, no will flag, clean
        // session on, and a keepalive of 60 seconds.
        MqttConnectVariableHeader connectVariableHeader = new MqttConnectVariableHeader(
                mqttVersion.protocolName(),
                mqttVersion.protocolLevel(),
                hasUserName,
                hasPassword,
                false, 0, false,
                true,
                60);
        // 连接负载
        MqttConnectPayload connectPayload = new MqttConnectPayload(clientId, "", null, this.userName,
                this.password);
        MqttConnectMessage connectMessage = new MqttConnectMessage(connectFixedHeader, connectVariableHeader,
                connectPayload);
        ctx.writeAndFlush(connectMessage);
        // Runs as soon as the CONNECT is queued, before any CONNACK arrives, so the
        // clientConnected callback cannot assume the broker accepted the connection.
        rs.call("clientConnected", ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // The RecordSet is told first, so handlers further down the pipeline see the inactive
        // event only after clientDisconnected has run.
        rs.call("clientDisconnected");
        ctx.fireChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only logs; the channel is neither closed nor is the exception passed on.
        logger.error("MQTT客户端断开， 异常信息: ", cause);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws ExecutionException, InterruptedException {
        if (msg == null) {
            return;
        }
        // An inbound object that is not an MqttMessage throws ClassCastException here, which Netty
        // hands to exceptionCaught.
        MqttMessage message = (MqttMessage) msg;
        MqttFixedHeader mqttFixedHeader = message.fixedHeader();
        switch (mqttFixedHeader.messageType()) {
            case PUBLISH:
                onPublish((MqttPublishMessage) message, ctx);
                break;
            // CONNACK, PINGRESP, SUBACK and all other types are dropped without any action.
            default:
                break;
        }
    }

    /**
     * 心跳
     * @param ctx
     * @param evt
     * @throws Exception
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception{
        if (evt instanceof IdleStateEvent) {
            // Any kind of IdleStateEvent, whether reader, writer or all idle, sends a PINGREQ;
            // remaining length 0 because PINGREQ has no body.
            ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGREQ,false, MqttQoS.AT_MOST_ONCE,false,0)));
        } else {
            super.userEventTriggered(ctx,evt);
        }
    }

    /**
     * 消息发布
     * @param message
     * @param ctx
     */
    private void onPublish(MqttPublishMessage message, ChannelHandlerContext ctx) {
        MqttPublishVariableHeader variableHeader = message.variableHeader();
        String topicName = variableHeader.topicName();

        MqttQoS qos = message.fixedHeader().qosLevel();
        switch (qos) {
            case AT_LEAST_ONCE:
            case EXACTLY_ONCE:
                int packetId = message.variableHeader().packetId();
                // A QoS 1 or 2 message whose packet id is 0 is discarded completely: it is neither
                // acknowledged nor delivered.
                if (packetId <= 0) {
                    return;
                }
                // Remaining length 2 is the two-byte packet id. A QoS 2 message is answered with
                // this same PUBACK.
                MqttFixedHeader ackFixedHeader = new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 2);
                MqttMessageIdVariableHeader messageIdVariableHeader = MqttMessageIdVariableHeader.from(packetId);
                MqttPubAckMessage pubAckMessage = new MqttPubAckMessage(ackFixedHeader, messageIdVariableHeader);
                // The acknowledgement is written before the payload is delivered, so it goes out
                // even if receive later throws.
                ctx.writeAndFlush(pubAckMessage);
                break;
            case FAILURE:
                return;
            // QoS 0 lands here and is delivered without any acknowledgement.
            default:
                break;
        }

        Channel ch = ctx.channel();
        RecordSet handler = rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        // The copy length is the readable byte count and the copy uses an absolute getBytes from
        // index 0, so the buffer's reader index is not moved.
        byte[] content = new byte[message.content().readableBytes()];
        message.content().getBytes(0, content);
        handler.call("receive", topicName, content);
    }

}
