package com.lanrilor.iiot.apps.net.common.mqtt;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.net.common.KeyLogUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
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
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.bouncycastle.openssl.PEMWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * netty-mqtt服务端处理器
 */
public class NettyMqttServerHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger logger = LoggerFactory.getLogger(NettyMqttServerHandler.class);

    private final RecordSet rs;
    private final RecordSet authRs;



    // 消费者线程池相关字段
    private static final int QUEUE_COUNT = 7; // 队列个数
    private static BlockingQueue<PublishTask>[] queues;
    private static Thread[] consumers;

    // topic到队列的映射关系
    private static final ConcurrentHashMap<String, Integer> topicQueueMap = new ConcurrentHashMap<>();
    private static final AtomicInteger nextQueueIndex = new AtomicInteger(0);

    // 发布任务封装类
    private static class PublishTask {
        private final String topic;
        private final MqttQoS qos;
        private final int packetId;
        private final byte[] payloadBytes;
        private final ChannelHandlerContext ctx;
        private final long timestamp;

        public PublishTask(String topic, MqttQoS qos, int packetId, byte[] payloadBytes, ChannelHandlerContext ctx, long timestamp) {
            this.topic = topic;
            this.qos = qos;
            this.packetId = packetId;
            this.payloadBytes = payloadBytes;
            this.ctx = ctx;
            this.timestamp = timestamp;
        }

        public String getTopic() { return topic; }
        public MqttQoS getQos() { return qos; }
        public int getPacketId() { return packetId; }
        public byte[] getPayloadBytes() { return payloadBytes; }
        public ChannelHandlerContext getCtx() { return ctx; }
        public long getTimestamp() { return timestamp; }
    }

    public NettyMqttServerHandler(RecordSet rs) {
        this.rs = rs;
        this.authRs = rs.getMeta().get("iiot_password_auth");
        if (null != queues) return;
        // 初始化7个队列和对应的消费者线程
        queues = new BlockingQueue[QUEUE_COUNT];
        consumers = new Thread[QUEUE_COUNT];
        for (int i = 0; i < QUEUE_COUNT; i++) {
            queues[i] = new LinkedBlockingQueue<>();
            int queueIndex = i;
            consumers[i] = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (queues[queueIndex] == null) {
                            continue;
                        }
                        PublishTask task = queues[queueIndex].take();
                        processPublish(task);
                    } catch (InterruptedException e) {
                        logger.error("net-->NettyMqttServerHandler consumer异常1：", e);
                    } catch (Exception e) {
                        logger.error("net-->NettyMqttServerHandler consumer异常2：", e);
                    }
                }
            });
            consumers[i].setName("NettyMqttServerHandler-Consumer-Thread-" + i);
            consumers[i].start();
        }
    }

    private void processPublish(PublishTask task) {
        try {
            String topic = task.getTopic();
            MqttQoS qos = task.getQos();
            int packetId = task.getPacketId();
            byte[] payloadBytes = task.getPayloadBytes();
            ChannelHandlerContext ctx = task.getCtx();
            long timestamp = task.getTimestamp();

            // 创建PUBACK消息（如果需要）
            MqttPubAckMessage pubAckMessage = null;
            if (qos == MqttQoS.AT_LEAST_ONCE || qos == MqttQoS.EXACTLY_ONCE) {
                if (packetId <= 0) return;
                pubAckMessage = new MqttPubAckMessage(
                    new MqttFixedHeader(qos == MqttQoS.EXACTLY_ONCE ? MqttMessageType.PUBREC : MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 2),
                    MqttMessageIdVariableHeader.from(packetId));
            }

            // 获取处理器并处理消息
            String shortText = ctx.channel().id().asShortText();
            RecordSet handler = rs.find(Filter.equal("client_channel_id", shortText), 1, 0, "");
            if (handler == null || !handler.any()) {
                logger.warn("net-->processPublish handler不存在");
                return;
            }
            // 设置nettyTimestamp到当前线程上下文
            BaseContextHandler.set("nettyTimestamp", timestamp);
            // 调用处理逻辑
            handler.call("receive", topic, payloadBytes);

            // 通过EventLoop发送PUBACK
            if (pubAckMessage != null) {
                MqttPubAckMessage ack = pubAckMessage;
                ctx.channel().eventLoop().execute(() -> {
                    ctx.writeAndFlush(ack);
                });
            }
        } catch (Exception e) {
            logger.error("net-->processPublish异常：", e);
        } finally {
            // 确保在finally块中清理变量
            BaseContextHandler.remove("nettyTimestamp");
        }
    }

    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof HAProxyMessage) {
            HAProxyMessage haProxyMessage = (HAProxyMessage) msg;
            String clientIp = haProxyMessage.sourceAddress();
            int clientPort = haProxyMessage.sourcePort();
            ctx.channel().attr(AttributeKey.valueOf("clientIp")).set(clientIp);
            ctx.channel().attr(AttributeKey.valueOf("clientPort")).set(clientPort);
            ctx.fireChannelRead(msg);
        } else {
            MqttMessage message = (MqttMessage) msg;
            if (!message.decoderResult().isSuccess()) {
                logger.debug("通讯服务-->接收消息异常：{}", message.decoderResult());
                return;
            }
            MqttMessageType type = message.fixedHeader().messageType();
            switch (type) {
                case PINGREQ:
                    onPing(ctx);
                    break;
                case CONNECT:
                    onConnect((MqttConnectMessage) message, ctx);
                    break;
                case SUBSCRIBE:
                    onSubscribe((MqttSubscribeMessage) message, ctx);
                    break;
                case UNSUBSCRIBE:
                    onUnSubscribe((MqttUnsubscribeMessage) message, ctx);
                    break;
                case PUBLISH:
                    handlePublishMessage(ctx, (MqttPublishMessage) msg);
                    break;
                case PUBACK:
                    onPuback((MqttPubAckMessage) message, ctx);
                    break;
                case PUBREL:
                    ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 2), message.variableHeader()));
                    break;
                case DISCONNECT:
                    onDisconnect(ctx);
                    break;
                default:
                    logger.error("通讯服务-->不支持协议类型{}", type);
                    break;
            }
        }
    }


    private void handlePublishMessage(ChannelHandlerContext ctx, MqttPublishMessage message) {
        // 在Netty事件循环中立即获取毫秒时间戳
        long timestamp = System.currentTimeMillis();

        // 解析报文信息
        MqttPublishVariableHeader variableHeader = message.variableHeader();
        String topic = variableHeader.topicName();
        MqttQoS qos = message.fixedHeader().qosLevel();
        int packetId = variableHeader.packetId();
        ByteBuf payload = message.content();
        byte[] payloadBytes = new byte[payload.readableBytes()];
        payload.getBytes(payload.readerIndex(), payloadBytes);

        // 计算目标队列（每个topic轮流分配一个队列）
        int queueIndex = selectQueueIndex(topic);

        // 创建任务并添加到队列
        PublishTask task = new PublishTask(topic, qos, packetId, payloadBytes, ctx, timestamp);
        queues[queueIndex].offer(task);
    }

    private int selectQueueIndex(String topic) {
        // 使用computeIfAbsent确保每个topic只会分配一次队列
        return topicQueueMap.computeIfAbsent(topic, k -> {
            // 原子操作获取下一个队列索引
            int index = nextQueueIndex.getAndIncrement() % QUEUE_COUNT;
            // 确保索引不会超过QUEUE_COUNT
            if (nextQueueIndex.get() >= QUEUE_COUNT) {
                nextQueueIndex.set(0);
            }
            return index;
        });
    }

    public static int[] getQueueSizes() {
        int[] sizes = new int[QUEUE_COUNT];
        if (queues == null) return sizes;
        for (int i = 0; i < QUEUE_COUNT; i++) {
            sizes[i] = queues[i] != null ? queues[i].size() : 0;
        }
        return sizes;
    }


    private void processPublish(String topic, MqttQoS qos, int packetId, byte[] payload, ChannelHandlerContext ctx) {
        try {
            // 准备应答消息
            MqttPubAckMessage pubAckMessage = null;
            if (qos == MqttQoS.AT_LEAST_ONCE || qos == MqttQoS.EXACTLY_ONCE) {
                if (packetId <= 0) return;

                // 使用固定长度变长头构造PUBACK报文
                pubAckMessage = new MqttPubAckMessage(
                    new MqttFixedHeader(MqttMessageType.PUBACK, false, qos, false, 2),
                    MqttMessageIdVariableHeader.from(packetId)
                );
            }

            // 直接处理消息
            RecordSet handler=rs.find(Filter.equal("client_channel_id", ctx.channel().id().asShortText()), 1, 0, "");
            handler.call("receive", topic, payload);

            // 发送PUBACK
            if (pubAckMessage != null) {
                ctx.writeAndFlush(pubAckMessage);
            }
        } catch (Exception e) {
            logger.error("Publish processing error", e);
        }
    }


    /**
     * 当客户端断开连接时调用，通知处理器清理该客户端的会话。
     *
     * @param ctx 当前处理器的上下文，包含关联的通道等信息
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        rs.call("clientDisconnected", ctx.channel());
        ctx.fireChannelInactive();
    }



    /**
     * 处理客户端连接请求
     * 当客户端发起连接请求时，该方法会被调用。方法会解析连接请求中的客户端ID、用户名和密码，
     * 并进行身份验证。如果验证通过，则通知新客户端已接入并发送连接确认；如果验证失败，则发送拒绝消息。
     *
     * @param mqttMessage 客户端发送的MQTT连接请求消息
     * @param ctx 通道处理上下文，用于后续的数据写入操作
     */

    private void onConnect(MqttConnectMessage mqttMessage, ChannelHandlerContext ctx) {
        // 从MQTT连接请求中提取客户端ID、用户名和密码
        String clientId = mqttMessage.payload().clientIdentifier();
        String userName = mqttMessage.payload().userName();

        byte[] pwdBuffer = mqttMessage.payload().passwordInBytes();
        String password = "";
        if (null != pwdBuffer) {
            password = new String(pwdBuffer);
        }
        Map<String, String> map = new HashMap<>();
        map.put("client_id", clientId);
        map.put("username", userName);
        map.put("password", password);
        try {
            SslHandler sslHandler = ctx.pipeline().get(SslHandler.class);
            if (sslHandler != null && sslHandler.engine() != null) {
                SSLSession sslSession = sslHandler.engine().getSession();
                if (sslSession != null) {
                    X509Certificate[] certs = (X509Certificate[]) sslSession.getPeerCertificates();
                    List<String> certFileContents = new ArrayList<>();
                    for (X509Certificate cert : certs) {
                        if (!cert.getIssuerDN().equals(cert.getSubjectDN())) {
                            // 确保不是根证书
                            String pemContent = convertToPEM(cert);
                            certFileContents.add(pemContent);
                        }
                    }
                    map.put("cert_file_content", certFileContents.get(0));
                }
            } else {
                map.put("cert_file_content", "");
            }
        }catch (Exception e) {
            logger.error("查询是否有证书失败，clientId:{}", clientId, e);
            map.put("cert_file_content", "");
        }


        // 调用鉴权逻辑验证客户端ID、用户名和密码
        boolean isAuthSuccess = (Boolean) authRs.call("onAuthorize", map);;
        // 如果验证失败，发送连接失败的确认消息
        if (!isAuthSuccess) {

            MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.FAILURE, false, 2);
            MqttConnAckVariableHeader mqttConnectVariableHeader = new MqttConnAckVariableHeader(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, false);
            ctx.writeAndFlush(new MqttConnAckMessage(fixedHeader, mqttConnectVariableHeader)).addListener(ChannelFutureListener.CLOSE);

            String errorMsg=String.format("通讯服务-->客户端尝试连接，但鉴权失败：ip-%s；客户端ID-%s；账号-%s；密码-%s"
                , ((InetSocketAddress) ctx.channel().remoteAddress()).getHostString(), clientId, userName, null == pwdBuffer ? null : "******");
            logger.warn(errorMsg);
            KeyLogUtils.warn(rs.getMeta().get("iiot_log_loki"), errorMsg);
            return;
        }

        // 如果验证通过，初始化客户端会话，将连接标记为已连接
        Channel ch = ctx.channel();


        // newClientAccepted writes the CONNACK itself, then runs the accept callbacks
        rs.call("newClientAccepted", ch, clientId, ctx);
    }
    /**
     * 处理收到的MQTT发布消息
     *
     * @param message 收到的MQTT发布消息
     * @param ctx ChannelHandlerContext，用于处理网络事件和消息传递
     */
    private void onPublish(MqttPublishMessage message, ChannelHandlerContext ctx) {
        // 解析MQTT发布消息中的主题名称
        MqttPublishVariableHeader variableHeader = message.variableHeader();
        String topicName = variableHeader.topicName();
        MqttQoS qos = message.fixedHeader().qosLevel();
        MqttPubAckMessage pubAckMessage = null;
        switch (qos) {
            case AT_LEAST_ONCE:
            case EXACTLY_ONCE:
                int packetId = message.variableHeader().packetId();
                if (packetId <= 0) return;
                MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.PUBACK, false, qos, false, 2);
                MqttMessageIdVariableHeader mqttMessageIdVariableHeader = MqttMessageIdVariableHeader.from(packetId);
                pubAckMessage = new MqttPubAckMessage(mqttFixedHeaderBack, mqttMessageIdVariableHeader);
                break;
            case FAILURE:
                return;
        }

        // 解析MQTT发布消息的实际内容
        byte[] content = new byte[message.content().readableBytes()];
        message.content().getBytes(0, content);
        RecordSet handler=rs.find(Filter.equal("client_channel_id", ctx.channel().id().asShortText()), 1, 0, "");
        handler.call("receive", topicName, content);

        if (pubAckMessage != null) {
            ctx.writeAndFlush(pubAckMessage);
        }




    }


    /**
     * 处理客户端订阅请求
     *
     * @param message MQTT订阅消息，包含客户端订阅的主题和相应的QoS级别
     * @param ctx 通道处理上下文，包含当前通道信息
     */
    private void onSubscribe(MqttSubscribeMessage message, ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();
        RecordSet handler=rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        String session_id = handler.getStr("channel_id");
        // 获取客户端订阅的所有主题
        List<MqttTopicSubscription> subscriptions = message.payload().topicSubscriptions();
        List<Integer> qosList = new LinkedList<>();

        // 遍历每个订阅的主题，将其添加到相应的订阅列表中，并记录QoS级别
        for (MqttTopicSubscription topicSubscription : subscriptions) {
            String topicName = topicSubscription.topicName();
            handler.call("addTopic", topicName);
            logger.debug("通讯服务-->会话【{}】新增订阅topic【{}】", session_id, topicName);
            qosList.add(topicSubscription.qualityOfService().value());
        }

        // 创建并发送订阅确认消息
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 2);
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        MqttSubAckPayload mqttSubAckPayload = new MqttSubAckPayload(qosList);
        ctx.writeAndFlush(new MqttSubAckMessage(fixedHeader, variableHeader, mqttSubAckPayload));
    }

    /**
     * 处理客户端取消订阅请求。
     * 当客户端发送取消订阅消息时，该方法会被调用，以更新客户端的订阅状态。
     *
     * @param message 包含取消订阅信息的MQTT消息对象
     * @param ctx 通道处理上下文，包含当前通道的信息
     */
    private void onUnSubscribe(MqttUnsubscribeMessage message, ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();

        RecordSet handler=rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        String session_id = handler.getStr("channel_id");
        // 获取客户端要取消订阅的所有topic
        List<String> topics = message.payload().topics();
        // 遍历所有topic，将其从每个相关的订阅列表中移除
        for (String topic : topics) {

            handler.call("removeTopic", topic);
            logger.debug("通讯服务-->会话【{}】移除订阅topic【{}】", session_id, topic);
        }

        // 创建并发送取消订阅的确认消息
        MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 2);
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        MqttUnsubAckMessage unsubAckMessage = new MqttUnsubAckMessage(fixedHeader, variableHeader);
        ctx.writeAndFlush(unsubAckMessage);

    }


    /**
     * 处理接收到的MQTT发布确认消息，当前不做任何处理
     *
     * @param message MQTT发布确认消息对象，包含消息ID用于识别确认的消息
     * @param ctx 通道上下文，用于处理网络通信和消息传递
     */
    private void onPuback(MqttPubAckMessage message, ChannelHandlerContext ctx) {
    }


    /**
     * 处理PING请求
     * 当客户端发送PING请求时，通知会话处理器，并发送PONG响应
     *
     * @param ctx 通道处理上下文，包含当前通道信息
     */
    private void onPing(ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();

        RecordSet handler = rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        handler.call("ping", ch);

        // 构建并发送PONG响应消息
        MqttFixedHeader mqttFixedHeader = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
        ctx.writeAndFlush(new MqttMessage(mqttFixedHeader));
    }


    /**
     * 处理客户端断开连接的情况
     * 当客户端主动断开与服务器的连接时，此方法将被调用，用于清理与该连接相关的资源和状态信息
     *
     * @param ctx 通道处理上下文，包含有关当前连接的信息
     */
    private void onDisconnect(ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();

        rs.call("clientDisconnected", ch);
        ctx.close();;
    }

    /**
     * 异常捕获
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (cause instanceof ClosedChannelException) {
            logger.debug("MQTT通讯服务-->通道已关闭", cause);
        } else {
            logger.debug("MQTT通讯服务-->发生异常", cause);
        }
    }


    /**
     * 当一个事件在给定的通道上触发时调用此方法.
     *
     * @param ctx 上下文对象, 包含通道及其相关信息
     * @param evt 被触发的事件对象
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws SSLPeerUnverifiedException {
             // 检查事件是否来自空闲状态处理器
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            // 如果读取器处于空闲状态，则关闭通道
            if (event.state() == IdleState.READER_IDLE) {
                Channel ch = ctx.channel();
                RecordSet handler=rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
                RecordSet session=(RecordSet) handler.call("getChannel");
                String id="";
                if(session!=null&&session.any()) {
                    id = JSON.toJSONString(session.getIds());
                }
                logger.info("设备服务-->心跳监测，强制断开mqtt连接, sessionId:{}", id);
                ctx.channel().attr(AttributeKey.valueOf("disconnect_reason")).set("no_heartbeat");
                onDisconnect(ctx);
            }

        }
        // 检查事件是否为 SSL/TLS 握手完成事件
        else if (evt instanceof SslHandshakeCompletionEvent) {
            SslHandshakeCompletionEvent handshakeEvent = (SslHandshakeCompletionEvent) evt;
            // 如果握手失败，记录错误信息
            if (!handshakeEvent.isSuccess()) {
                logger.error("MQTT通讯服务-->SSL 握手失败: " + handshakeEvent.cause());
            }
            // 继续传递事件到下一个处理器
            ctx.fireUserEventTriggered(evt);
        }
    }

    /**
     * 将X509证书转换为PEM格式的字符串
     *
     * @param certificate X509证书对象
     * @return PEM格式的字符串
     * @throws Exception 在转换过程中可能出现的异常
     */
    private String convertToPEM(X509Certificate certificate) throws Exception {
        // 使用StringWriter创建内存中的字符串写入器
        StringWriter writer = new StringWriter();

        // 使用PEMWriter将证书写入字符串
        PEMWriter pemWriter = new PEMWriter(writer);
        pemWriter.writeObject(certificate);
        pemWriter.close();

        // 返回生成的PEM格式字符串
        return writer.toString();
    }
}
