/*
 * Runs one MQTT client connection on a Netty channel and reports its life cycle and incoming
 * messages to a RecordSet. When the channel becomes active it sends CONNECT and calls
 * clientConnected on the RecordSet; when the channel goes inactive it calls clientDisconnected.
 * Incoming PUBLISH messages are acknowledged according to their QoS. Each payload is then handed,
 * with its topic and retain flag, to the record whose client_channel_id matches this channel. Idle
 * events trigger PINGREQ keep-alives, and QoS 2 PUBREL is answered with PUBCOMP.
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

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端处理者
 *
 */
public class NettyMqttClientHandler extends SimpleChannelInboundHandler<Object> {
    private static final Logger logger = LoggerFactory.getLogger(NettyMqttClientHandler.class);
    private final String clientId;
    private final String userName;
    private final byte[] password;
    /**
     * Receives the connect and disconnect callbacks, and is searched on each PUBLISH for the
     * record that gets the payload.
     */
    private final RecordSet rs;
    private final MqttVersion mqttVersion;

    /**
     * Uses MQTT 3.1.1. A null or blank password becomes an empty array, so the CONNECT password
     * flag stays off.
     */
    public NettyMqttClientHandler(RecordSet rs, String clientId, String userName, String password) {
        this.rs = rs;
        this.clientId = clientId;
        this.userName = userName;
        if (StringUtils.isBlank(password)) {
            password = "";
        }
        // Converts with the platform default charset.
        this.password = password.getBytes();
        this.mqttVersion = MqttVersion.MQTT_3_1_1;
    }

    /**
     * Same as the other constructor, but the protocol name and level written into CONNECT come
     * from the given version.
     */
    public NettyMqttClientHandler(RecordSet rs, String clientId, String userName, String password, MqttVersion mqttVersion) {
        this.rs = rs;
        this.clientId = clientId;
        this.userName = userName;
        if (StringUtils.isBlank(password)) {
            password = "";
        }
        this.password = password.getBytes();
        this.mqttVersion = mqttVersion;

    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        MqttFixedHeader connectFixedHeader = new MqttFixedHeader(MqttMessageType.CONNECT, false,
                MqttQoS.AT_MOST_ONCE, false, 0);
        boolean hasUserName = !StringUtils.isBlank(userName);
        boolean hasPassword = !(password == null || password.length == 0);
        // Sets no will, clean session true and a 60-second keep-alive, and sets the user-name and
        // password flags only when those values are present.
        MqttConnectVariableHeader connectVariableHeader = new MqttConnectVariableHeader(mqttVersion.protocolName(),
                mqttVersion.protocolLevel(), hasUserName, hasPassword, false, 0, false, true, 60);
        MqttConnectPayload connectPayload = new MqttConnectPayload(clientId, "", null, userName, password);
        MqttConnectMessage connectMessage = new MqttConnectMessage(connectFixedHeader, connectVariableHeader, connectPayload);
        ctx.writeAndFlush(connectMessage);
        // The callback runs right after the CONNECT write is queued, without waiting for a CONNACK
        // from the server.
        rs.call("clientConnected", ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        //关闭连接
        rs.call("clientDisconnected");
        // Passes the event on so later handlers in the pipeline also see the disconnect.
        ctx.fireChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only logs the error; the channel is neither closed nor is the exception passed further
        // down the pipeline.
        logger.error("MQTT客户端断开， 异常信息: ", cause);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws ExecutionException, InterruptedException {
        if (msg == null) {
            return;
        }
        // Assumes an MQTT decoder earlier in the pipeline has already turned the bytes into
        // MqttMessage objects.
        MqttMessage message = (MqttMessage) msg;
        MqttFixedHeader mqttFixedHeader = message.fixedHeader();
        // PUBLISH is handled and a QoS 2 PUBREL is answered with PUBCOMP; every other message type
        // is ignored.
        switch (mqttFixedHeader.messageType()) {
            case PUBLISH:
                onPublish((MqttPublishMessage) message, ctx);
                break;
            case PUBREL:
                // A remaining length of 2 covers only the packet id, which is taken over unchanged
                // from the PUBREL's variable header.
                ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 2), message.variableHeader()));
                break;
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            // IdleStateEvent comes from an IdleStateHandler in the pipeline, so a keep-alive ping
            // goes out only when such a handler is installed.
            ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGREQ, false, MqttQoS.AT_MOST_ONCE, false, 0)));
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * 处理发布类型消息
     */
    private void onPublish(MqttPublishMessage message, ChannelHandlerContext ctx) {
        MqttPublishVariableHeader variableHeader = message.variableHeader();
        String topicName = variableHeader.topicName();
        MqttFixedHeader mqttFixedHeader = message.fixedHeader();
        MqttQoS qos = mqttFixedHeader.qosLevel();
        boolean isRetain = mqttFixedHeader.isRetain();
        switch (qos) {
            case FAILURE:
                return;
            case AT_LEAST_ONCE:
            case EXACTLY_ONCE:
                int packetId = message.variableHeader().packetId();
                if (packetId <= 0) {
                    // 非法消息
                    return;
                }
                // 响应服务端，收到了消息
                MqttFixedHeader ackFixedHeader = new MqttFixedHeader(qos == MqttQoS.EXACTLY_ONCE ? MqttMessageType.PUBREC : MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 2);
                MqttMessageIdVariableHeader messageIdVariableHeader = MqttMessageIdVariableHeader.from(packetId);
                MqttPubAckMessage pubAckMessage = new MqttPubAckMessage(ackFixedHeader, messageIdVariableHeader);
                ctx.writeAndFlush(pubAckMessage);
                break;
        }
        // A QoS 2 payload is delivered here at PUBREC time, before the server's PUBREL arrives.
        Channel ch = ctx.channel();
        // Finds the consumer record by this channel's short id.
        RecordSet handler = rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        // The bytes are copied because SimpleChannelInboundHandler releases the message buffer
        // once channelRead0 returns.
        byte[] content = new byte[message.content().readableBytes()];
        message.content().getBytes(0, content);
        Map<String, Object> extInfo = new HashMap<>();
        extInfo.put("isRetain", isRetain);
        handler.call("receive", topicName, content, extInfo);
    }

}
