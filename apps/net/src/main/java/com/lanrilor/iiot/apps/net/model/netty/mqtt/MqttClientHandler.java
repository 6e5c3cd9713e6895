/*
 * Runs MQTT client connections over Netty for a data model in which each record id stands for one
 * client. Two static maps, keyed by that id, hold the client's live Channel and its event loop
 * group. The four start variants (plain or TLS, MQTT 3.1.1 or 5) read connection settings from the
 * record's linked channel record, build a pipeline that ends in NettyMqttClientHandler, connect,
 * and then block the calling thread until the connection closes. Failures go to
 * clientDisconnected, which either asks iiot_net_scheduler for one delayed reconnect or shuts the
 * group down and deletes both records. publish, subscribe, unsubscribe and stop act only on a
 * Channel that clientConnected has stored in channelMap. The test methods use a throwaway
 * single-thread group, send one CONNECT and poll for an accepted CONNACK, while receive hands
 * incoming data to onReceive and to an optional configured callback.
 */
package com.lanrilor.iiot.apps.net.model.netty.mqtt;

import com.lanrilor.iiot.apps.net.common.UniqueIdGenerator;
import com.lanrilor.iiot.apps.net.common.mqtt.NettyMqttClientHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;
import io.netty.handler.codec.mqtt.MqttVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a data model it has one record per client; the static maps below are shared by all records
 * and keyed by rs.getId(), so any method given a record reaches the connection that the start call
 * for that id opened.
 */
@SDK.Model(name = "mqtt_client_handler", parent = "net_handler", displayName = "mqtt客户端处理器", type = SDK.Model.ModelType.Data)
public class MqttClientHandler extends Model {

    static final Logger logger = LoggerFactory.getLogger(MqttClientHandler.class);

    /**
     * clientConnected writes the short text of the connected Netty channel id into this property,
     * which is stored as a database index.
     */
    static Property client_channel_id = Property.String().displayName("客户端通道的nettyChannelId").isDbIndex();

    // 存储所有的client客户端连接对象
    static final Map<String, Channel> channelMap = Collections.synchronizedMap(new HashMap<>());

    // 存储所有的group
    static final Map<String, NioEventLoopGroup> groupMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Reports the entry counts of channelMap and groupMap under those names. For example, four
     * started records of which three reached clientConnected give {"channelMap": 3, "groupMap":
     * 4}. Entries are removed only by stop and by the non-reconnecting branch of
     * clientDisconnected.
     */
    @SDK.MethodService(name = "getStaticCount", auth = "getStaticCount")
    public Map<String, Integer> getStaticCount(RecordSet rs) {
        Map<String, Integer> result = new HashMap<>();
        result.put("channelMap", channelMap.size());
        result.put("groupMap", groupMap.size());
        return result;
    }

    /**
     * 启动Mqtt客户端：本模型类为数据模型，不同的通道用不同的数据编号来标识。
     * 当通道参数修改后，客户端的重连通过调度进行处理。
     */
    public void start(RecordSet rs) {
        // 获取客户端关联的通道实例
        RecordSet channel = (RecordSet) rs.call("getChannel");
        // With no channel record the method returns before any group or bootstrap exists and
        // without calling clientDisconnected, so no reconnect is scheduled for this record.
        if (channel == null) {
            logger.error("通讯服务-->找不到Websocket客户端处理器【{}】的通道信息", rs.getId());
            return;
        }
        // 连接的远端的IP地址
        String ip = channel.getStr("remote_ip");
        // 连接的远端的端口号
        int port = channel.getInt("remote_port");
        // mqtt服务器客户端认证信息
        String client_id = channel.getStr("client_id");
        String user_name = channel.getStr("user_name");
        String password = channel.getStr("password");
        // Each handler record id owns one 2-thread event loop group. It is reused across
        // reconnects of the same record and is shut down and removed only on stop or on a
        // disconnect with no reconnect.
        // 获取单独的group
        NioEventLoopGroup group = groupMap.computeIfAbsent(rs.getId(), id -> new NioEventLoopGroup(2));
        // One handler instance is built per start call and captured by the initializer. Because
        // this bootstrap connects once, only one pipeline ever receives it; the other variants
        // instead build a new handler inside initChannel.
        NettyMqttClientHandler handler = new NettyMqttClientHandler(rs, client_id, user_name, password);
        // TCP_NODELAY turns off Nagle batching so small MQTT packets leave at once. The 5000 ms
        // connect timeout makes an unreachable broker fail after 5 s, and that failure surfaces as
        // an exception from sync() below rather than through the else branch.
        Bootstrap b = new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Order matters: inbound bytes pass the decoder (at most 5242880 bytes per
                        // message) before reaching the handler as MqttMessage objects, and the
                        // handler's writes pass outward through the encoder. The idle handler
                        // raises a writer-idle event after 60 s without writes and passes it to
                        // the handler; the reader and all-idle checks are off.
                        ChannelPipeline pipeline = ch.pipeline();
                        // Netty提供的心跳检测
                        pipeline.addLast("decoder", new MqttDecoder(5242880)) // 5m
                                .addLast("encoder", MqttEncoder.INSTANCE)
                                .addLast("idleStateHandler", new IdleStateHandler(0, 60, 0))
                                .addLast("handler", handler);
                    }
                });
        // The start callback, the connect and the wait share one try block, so an exception thrown
        // by the callback skips the connect and is treated as a disconnect.
        try {
            // 建立连接前回调启动
            String startCallBackModel = channel.getStr("start_callback_model");
            String startCallBackService = channel.getStr("start_callback_service");
            if (StringUtils.isNotBlank(startCallBackModel) && StringUtils.isNotBlank(startCallBackService)) {
                // The callback model is looked up by name through the metadata and receives the
                // client id before any connect attempt. It runs only when both names are
                // non-blank.
                rs.getMeta().get(startCallBackModel).call(startCallBackService, channel.getStr("client_id"));
            }

            // 连接远程mqtt服务
            ChannelFuture channelFuture = b.connect(ip, port).sync();
            // 正常连接时会一直阻塞在这里
            if (channelFuture != null && channelFuture.isSuccess()) {
                // Blocks the calling thread for the whole life of the connection and returns only
                // once the channel closes, so start must run on a thread the caller can spare.
                // Nothing further is done here after the close.
                channelFuture.channel().closeFuture().sync();
            } else {
                // Reached only if sync() returns a future that did not succeed; a failed connect
                // normally throws from sync() and lands in the generic catch instead.
                rs.call("clientDisconnected");
            }
        } catch (InterruptedException e) {
            // Interruption is only logged at debug level. clientDisconnected is not called, so no
            // reconnect is scheduled, and the group stays in groupMap until a later start reuses
            // it or stop shuts it down.
            logger.debug("通讯服务-->interrupt task MqttClientHandler.start");
        } catch (Exception e) {
            logger.error("通讯服务-->客户端异常断开：", e);
            // Every other exception, including a refused or timed-out connect rethrown by sync(),
            // ends in clientDisconnected, which chooses between a delayed reconnect and full
            // cleanup.
            rs.call("clientDisconnected");
        }
    }

    /**
     * TLS variant of start for MQTT 3.1.1. It builds the SSL context before touching groupMap,
     * runs no start callback and sets no connect timeout, so Netty's default timeout applies.
     */
    public void startWithCert(RecordSet rs, Map<String, String> certParams) {
        // 获取客户端关联的通道实例
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->找不到Websocket客户端处理器【{}】的通道信息", rs.getId());
            return;
        }

        SslContext sslContext = null;
        try {
            // certParams must map ca_crt, client_crt and client_key to file paths. The CA file
            // becomes the trust source, and the certificate plus key are presented as the client's
            // own identity for mutual TLS.
            String clientCertPath = certParams.get("client_crt");
            String clientKeyPath = certParams.get("client_key");
            String caCertPath = certParams.get("ca_crt");
            sslContext = SslContextBuilder.forClient()
                    .trustManager(new File(caCertPath))
                    .keyManager(new File(clientCertPath), new File(clientKeyPath))
                    .build();
        } catch (SSLException e) {
            logger.error("使用证书开启mqtt客户端连接失败，通讯服务-->SSL/TLS 配置失败：", e);
            // On SSL failure the method returns before a group is created, so there is nothing to
            // release and no reconnect is scheduled.
            return;
        }

        // 连接的远端的IP地址
        String ip = channel.getStr("remote_ip");
        // 连接的远端的端口号
        int port = channel.getInt("remote_port");
        // mqtt服务器客户端认证信息
        String client_id = channel.getStr("client_id");
        String user_name = channel.getStr("user_name");
        String password = channel.getStr("password");
        // 获取单独的group
        NioEventLoopGroup group = groupMap.computeIfAbsent(rs.getId(), id -> new NioEventLoopGroup(2));
        // The builder result is copied into a variable assigned once because the anonymous
        // initializer may only capture effectively final locals, and sslContext is assigned twice.
        SslContext finalSslContext = sslContext;
        Bootstrap b = new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The SSL handler sits first so the decoder sees decrypted bytes and
                        // outgoing encoded packets get encrypted. newHandler creates a fresh
                        // SslHandler for each channel, and a new NettyMqttClientHandler is
                        // likewise built for each channel.
                        ch.pipeline()
                                .addLast("ssl", finalSslContext.newHandler(ch.alloc()))
                                .addLast("decoder", new MqttDecoder(5242880))
                                .addLast("encoder", MqttEncoder.INSTANCE)
                                .addLast("idleStateHandler", new IdleStateHandler(0, 60, 0))
                                .addLast("handler", new NettyMqttClientHandler(rs, client_id, user_name, password));
                    }
                });
        try {
            // 连接远程mqtt服务
            ChannelFuture channelFuture = b.connect(ip, port).sync();
            // 正常连接时会一直阻塞在这里
            if (channelFuture != null && channelFuture.isSuccess()) {
                // Same blocking wait as in start; the thread is held until the TLS connection
                // closes.
                channelFuture.channel().closeFuture().sync();
            }
            else {
                rs.call("clientDisconnected");
            }
        } catch (InterruptedException e) {
            logger.debug("SSL通讯服务-->interrupt task MqttClientHandler.start");
        } catch (Exception e) {
            logger.error("SSL通讯服务-->客户端异常断开：", e);
            // As in start, a connect failure rethrown by sync() ends here and goes through
            // clientDisconnected.
            rs.call("clientDisconnected");
        }
    }

    /**
     * Same flow as start, including the start callback, except that the handler is told to speak
     * MQTT_5 and no connect timeout is set, so Netty's default applies instead of 5000 ms.
     */
    public void startMqtt5(RecordSet rs) {
        // 获取客户端关联的通道实例
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->找不到Websocket客户端处理器【{}】的通道信息", rs.getId());
            return;
        }
        // 连接的远端的IP地址
        String ip = channel.getStr("remote_ip");
        // 连接的远端的端口号
        int port = channel.getInt("remote_port");
        // mqtt服务器客户端认证信息
        String client_id = channel.getStr("client_id");
        String user_name = channel.getStr("user_name");
        String password = channel.getStr("password");
        // 获取单独的group
        NioEventLoopGroup group = groupMap.computeIfAbsent(rs.getId(), id -> new NioEventLoopGroup(2));
        Bootstrap b = new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The decoder, encoder and idle settings match start; only the
                        // MqttVersion.MQTT_5 argument given to the handler changes the protocol.
                        ch.pipeline()
                                .addLast("decoder", new MqttDecoder(5242880))
                                .addLast("encoder", MqttEncoder.INSTANCE)
                                // 设置读写超时时间
                                .addLast("idleStateHandler", new IdleStateHandler(0, 60, 0))
                                .addLast("handler", new NettyMqttClientHandler(rs, client_id, user_name, password, MqttVersion.MQTT_5));
                    }
                });
        try {
            // 建立连接前回调启动
            String startCallBackModel = channel.getStr("start_callback_model");
            String startCallBackService = channel.getStr("start_callback_service");
            if (StringUtils.isNotBlank(startCallBackModel) && StringUtils.isNotBlank(startCallBackService)) {
                // Same start callback as in start, run before the connect with the client id.
                rs.getMeta().get(startCallBackModel).call(startCallBackService, channel.getStr("client_id"));
            }

            // 连接远程mqtt服务
            ChannelFuture channelFuture = b.connect(ip, port).sync();
            // 正常连接时会一直阻塞在这里
            if (channelFuture != null && channelFuture.isSuccess()) {
                // Blocks until the MQTT 5 connection closes.
                channelFuture.channel().closeFuture().sync();
            } else {
                rs.call("clientDisconnected");
            }
        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task MqttClientHandler.start");
        } catch (Exception e) {
            logger.error("通讯服务-->客户端异常断开：", e);
            rs.call("clientDisconnected");
        }
    }

    /**
     * 启动支持证书的MQTT 5.0客户端
     */
    public void startMqtt5WithCert(RecordSet rs, Map<String, String> certParams) {
        // MQTT 5 over TLS; like startWithCert it runs no start callback and sets no connect
        // timeout.
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->找不到Websocket客户端处理器【{}】的通道信息", rs.getId());
            return;
        }

        String ip = channel.getStr("remote_ip");
        int port = channel.getInt("remote_port");
        String client_id = channel.getStr("client_id");
        String user_name = channel.getStr("user_name");
        String password = channel.getStr("password");

        // Here the group is created before the SSL context, so an SSL failure below returns with
        // this record's group still in groupMap, where a later start for the id picks it up
        // through computeIfAbsent.
        NioEventLoopGroup group = groupMap.computeIfAbsent(rs.getId(), id -> new NioEventLoopGroup(2));

        // 配置SSL上下文
        SslContext sslContext = null;
        try {
            String caCertPath = certParams.get("ca_crt");
            String clientCertPath = certParams.get("client_crt");
            String clientKeyPath = certParams.get("client_key");

            sslContext = SslContextBuilder.forClient()
                    .trustManager(new File(caCertPath))
                    .keyManager(new File(clientCertPath), new File(clientKeyPath))
                    .build();
        } catch (SSLException e) {
            logger.error("使用证书开启mqtt客户端连接失败，通讯服务-->SSL/TLS 配置失败：", e);
            return;
        }

        // Copied into a once-assigned variable so the anonymous initializer can capture it.
        SslContext finalSslContext = sslContext;
        Bootstrap b = new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Same order as startWithCert: TLS first, then the MQTT codec and idle
                        // check, then a per-channel handler set to MQTT_5.
                        ch.pipeline()
                                .addLast("ssl", finalSslContext.newHandler(ch.alloc()))
                                .addLast("decoder", new MqttDecoder(5242880))
                                .addLast("encoder", MqttEncoder.INSTANCE)
                                .addLast("idleStateHandler", new IdleStateHandler(0, 60, 0))
                                .addLast("handler", new NettyMqttClientHandler(rs, client_id, user_name, password, MqttVersion.MQTT_5));
                    }
                });
        try {
            ChannelFuture channelFuture = b.connect(ip, port).sync();
            if (channelFuture != null && channelFuture.isSuccess()) {
                // Holds the calling thread until the TLS connection closes.
                channelFuture.channel().closeFuture().sync();
            }
            else {
                rs.call("clientDisconnected");
            }
        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task MqttClientHandler.start");
        } catch (Exception e) {
            logger.error("通讯服务-->客户端异常断开：", e);
            rs.call("clientDisconnected");
        }
    }

    /**
     * 停止Mqtt客户端
     */
    public Boolean stop(RecordSet rs) {
        // stop has three outcomes. With no channel record it does nothing and returns true. With
        // no live Channel in channelMap it performs the full teardown itself. With a live Channel
        // it only closes it, which releases the thread blocked in a start method.
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            return true;
        }
        Channel client_channel = channelMap.get(rs.getId());
        // Covers records that never reached clientConnected and records whose Channel has already
        // closed. In either case there is no connection to close, so the group, both map entries,
        // both records and the scheduled task are removed here.
        if (Objects.isNull(client_channel) || !client_channel.isOpen()) {
            String ip = channel.getStr("remote_ip");
            int port = channel.getInt("remote_port");
            logger.info("通讯服务-->手动移除mqtt连接通道({}:{})", ip, port);
            //关闭这个channel所在group中的线程
            EventLoopGroup group = groupMap.get(rs.getId());
            if (group != null) {
                // A record that never started has no group, hence the null check;
                // shutdownGracefully is asynchronous and is not awaited.
                group.shutdownGracefully();
            }
            groupMap.remove(rs.getId());
            channelMap.remove(rs.getId());
            //删除通道和处理器
            channel.delete();
            rs.delete();
            // The scheduler is asked to cancel this id's MQTT task after both records are deleted.
            rs.getMeta().get("iiot_net_scheduler").call("cancelMqttTask", rs.getId());
        } else {
            // Only closes the connection. The map entries and records stay, and the start thread
            // waiting on closeFuture returns.
            client_channel.close();
        }
        // 停止时回调
        String stopCallBackModel = channel.getStr("stop_callback_model");
        String stopCallBackService = channel.getStr("stop_callback_service");
        if (StringUtils.isNotBlank(stopCallBackModel) && StringUtils.isNotBlank(stopCallBackService)) {
            // The stop callback runs in both branches with values read from the channel record
            // fetched at the top, and the method returns true on every path.
            rs.getMeta().get(stopCallBackModel).call(stopCallBackService, channel.getStr("client_id"));
        }
        return true;
    }

    /**
     * 测试MQTT 5.0服务器连接
     * @param host MQTT服务器地址
     * @param port MQTT服务器端口
     * @param clientId 客户端ID
     * @param userName 用户名
     * @param password 密码
     * @return true-连接成功，false-连接失败
     */
    public Boolean testMqtt5Connection(RecordSet rs, String host, int port, String clientId, String userName, String password, int time_out_millis) {
        // Delegates with MQTT_5, so the probe's CONNECT carries that version's protocol name and
        // level.
        return testConnectionByVersion(rs, host, port, clientId, userName, password, time_out_millis, MqttVersion.MQTT_5);
    }

    /**
     * 测试MQTT服务器连接
     * @param host MQTT服务器地址
     * @param port MQTT服务器端口
     * @param clientId 客户端ID
     * @param userName 用户名
     * @param password 密码
     * @return true-连接成功，false-连接失败
     */
    public Boolean testConnection(RecordSet rs, String host, int port, String clientId, String userName, String password, int time_out_millis) {
        // Delegates with MQTT_3_1_1, the version used by the plain start method.
        return testConnectionByVersion(rs, host, port, clientId, userName, password, time_out_millis, MqttVersion.MQTT_3_1_1);
    }
    /**
     * Probes a broker without touching the static maps or any record: it uses its own group and an
     * inline handler, and it reads the result by polling.
     */
    private Boolean testConnectionByVersion(RecordSet rs, String host, int port, String clientId, String userName, String password, int time_out_millis, MqttVersion mqttVersion) {
        // A one-element array lets the handler on the event loop thread record the CONNACK
        // outcome, which the calling thread polls below.
        final boolean[] isConnected = {false};
        EventLoopGroup group = new NioEventLoopGroup(1); // 使用单线程组进行连接测试
        // time_out_millis bounds the TCP connect and, separately, the CONNACK wait. For example,
        // 3000 can take up to about 3000 ms to connect plus 3000 ms of polling.
        Bootstrap b = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, time_out_millis)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // There is no idle handler, and the decoder uses its default size limit,
                        // since the probe lasts only until the first CONNACK or the timeout.
                        ch.pipeline()
                                .addLast("decoder", new MqttDecoder())
                                .addLast("encoder", MqttEncoder.INSTANCE)
                                .addLast("handler", new SimpleChannelInboundHandler<Object>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
                                        if (msg == null) {
                                            return;
                                        }
                                        // Messages arrive already decoded by MqttDecoder, so the
                                        // cast holds; every type except CONNACK is ignored.
                                        MqttMessage message = (MqttMessage) msg;
                                        MqttFixedHeader mqttFixedHeader = message.fixedHeader();
                                        if (mqttFixedHeader.messageType() == MqttMessageType.CONNACK) {
                                            // Only CONNECTION_ACCEPTED stores true. Any refusal
                                            // code stores false, and the polling loop keeps
                                            // waiting until the timeout because it stops early
                                            // only on true.
                                            isConnected[0] = ((MqttConnAckVariableHeader) message.variableHeader())
                                                    .connectReturnCode()
                                                    .equals(MqttConnectReturnCode.CONNECTION_ACCEPTED);
                                        }
                                    }

                                    // Fires once TCP is up, so CONNECT is the first packet sent.
                                    // The remaining length of 0 in the header is not final,
                                    // because MqttEncoder computes the length from the encoded
                                    // body.
                                    @Override
                                    public void channelActive(ChannelHandlerContext ctx) {
                                        // 发送CONNECT消息
                                        MqttFixedHeader connectFixedHeader = new MqttFixedHeader(
                                                MqttMessageType.CONNECT,
                                                false,
                                                MqttQoS.AT_MOST_ONCE,
                                                false,
                                                0);

                                        // Blank values, including whitespace-only ones such as "
                                        // ", set these flags to false, so blank credentials are
                                        // announced as absent.
                                        boolean hasUserName = StringUtils.isNotBlank(userName);
                                        boolean hasPassword = StringUtils.isNotBlank(password);

                                        // Builds a clean session with no will and a 60 s
                                        // keep-alive. The protocol name and level come from the
                                        // version passed in, the only part that differs between
                                        // the 3.1.1 and 5 probes.
                                        MqttConnectVariableHeader connectVariableHeader =
                                                new MqttConnectVariableHeader(
                                                        mqttVersion.protocolName(),
                                                        mqttVersion.protocolLevel(),
                                                        hasUserName,
                                                        hasPassword,
                                                        false, // willRetain
                                                        0, // willQos
                                                        false, // willFlag
                                                        true, // cleanSession
                                                        60); // keepAliveSeconds

                                        // The password becomes bytes through getBytes() with the
                                        // platform default charset; null is passed when
                                        // hasPassword is false.
                                        MqttConnectPayload connectPayload =
                                                new MqttConnectPayload(
                                                        clientId,
                                                        "", // willTopic
                                                        null, // willMessage
                                                        userName,
                                                        hasPassword ? password.getBytes() : null);

                                        MqttConnectMessage connectMessage =
                                                new MqttConnectMessage(
                                                        connectFixedHeader,
                                                        connectVariableHeader,
                                                        connectPayload);
                                        // The write is not awaited; a failed write shows up only
                                        // as a missing CONNACK, which means false after the
                                        // timeout.
                                        ctx.writeAndFlush(connectMessage);
                                    }
                                });
                    }
                });

        ChannelFuture channelFuture = null;
        try {
            // sync() rethrows a failed connect, so refused or timed-out connects go to the catch
            // and yield false.
            channelFuture = b.connect(host, port).sync();
            if (channelFuture != null && channelFuture.isSuccess()) {
                // 等待连接响应，最多等待指定的超时时间
                long time = 0;
                // Polls in 50 ms steps until the connection is accepted or the counted time
                // reaches the timeout. Because the check comes before each sleep, 1000 ms allows
                // 20 sleeps, while 1010 ms allows 21, about 1050 ms.
                while (!isConnected[0] && time < time_out_millis) {
                    time += 50;
                    Thread.sleep(50);
                }
            } else {
                isConnected[0] = false;
            }
        } catch (Exception e) {
            // Catches interruption of Thread.sleep as well as connect errors; both yield false.
            isConnected[0] = false;
        } finally {
            // 关闭连接和线程组
            if (channelFuture != null && channelFuture.channel() != null) {
                // Runs on every path to close the probe connection and shut down its private
                // group. Neither call is awaited, so the method may return while the threads wind
                // down.
                channelFuture.channel().close();
            }
            group.shutdownGracefully();
        }

        return isConnected[0];
    }

    /**
     * 使用证书测试MQTT 5.0服务器连接
     * @param host MQTT服务器地址
     * @param port MQTT服务器端口
     * @param clientId 客户端ID
     * @param userName 用户名
     * @param password 密码
     * @param time_out_millis 超时时间
     * @param ca_crt CA证书路径
     * @param client_crt 客户端证书路径
     * @param client_key 客户端私钥文件路径
     * @return true-连接成功，false-连接失败
     */
    public Boolean testMqtt5ConnectionWithCert(RecordSet rs, String host, int port, String clientId, 
                                             String userName, String password, int time_out_millis, 
                                             String ca_crt, String client_crt, String client_key) {
        // Delegates with MQTT_5 and the three certificate paths.
        return testConnectionWithCertByVersion(rs, host, port, clientId, userName, password, 
                                             time_out_millis, ca_crt, client_crt, client_key, MqttVersion.MQTT_5);
    }

    /**
     * 使用证书测试MQTT服务器连接
     * @param host MQTT服务器地址
     * @param port MQTT服务器端口
     * @param clientId 客户端ID
     * @param userName 用户名
     * @param password 密码
     * @param time_out_millis 超时时间
     * @param ca_crt CA证书路径
     * @param client_crt 客户端证书路径
     * @param client_key 客户端私钥文件路径
     * @return true-连接成功，false-连接失败
     */
    public Boolean testConnectionWithCert(RecordSet rs, String host, int port, String clientId, 
                                        String userName, String password, int time_out_millis, 
                                        String ca_crt, String client_crt, String client_key) {
        // Delegates with MQTT_3_1_1 and the three certificate paths.
        return testConnectionWithCertByVersion(rs, host, port, clientId, userName, password, 
                                             time_out_millis, ca_crt, client_crt, client_key, MqttVersion.MQTT_3_1_1);
    }

    /**
     * 使用证书测试MQTT服务器连接
     * @param host MQTT服务器地址
     * @param port MQTT服务器端口
     * @param clientId 客户端ID
     * @param userName 用户名
     * @param password 密码
     * @param time_out_millis 超时时间
     * @param ca_crt CA证书路径
     * @param client_crt 客户端证书路径
     * @param client_key 客户端私钥文件路径
     * @param mqttVersion MQTT版本
     * @return true-连接成功，false-连接失败
     */
    private Boolean testConnectionWithCertByVersion(RecordSet rs, String host, int port, String clientId, 
                                                  String userName, String password, int time_out_millis, 
                                                  String ca_crt, String client_crt, String client_key, 
                                                  MqttVersion mqttVersion) {
        // Same probe as testConnectionByVersion with TLS in front. The SSL context is built before
        // the group, so a bad certificate or key returns false without creating any threads.
        final boolean[] isConnected = {false};
        
        // 创建SSL上下文
        SslContext sslContext = null;
        try {
            // The paths are opened as files: the CA certificate is the trust source, and the
            // client certificate and key form the client's TLS identity.
            sslContext = SslContextBuilder.forClient()
                    .trustManager(new File(ca_crt))
                    .keyManager(new File(client_crt), new File(client_key))
                    .build();
        } catch (SSLException e) {
            logger.error("使用证书开启mqtt客户端连接失败，通讯服务-->SSL/TLS 配置失败：", e);
            return false;
        }

        EventLoopGroup group = new NioEventLoopGroup(1); // 使用单线程组进行连接测试
        SslContext finalSslContext = sslContext;
        Bootstrap b = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, time_out_millis)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // SslHandler sits first. The CONNECT written in channelActive is held by
                        // SslHandler until the handshake completes and is then sent encrypted.
                        ch.pipeline()
                                .addLast("ssl", new SslHandler(finalSslContext.newEngine(ch.alloc())))
                                .addLast("decoder", new MqttDecoder())
                                .addLast("encoder", MqttEncoder.INSTANCE)
                                .addLast("handler", new SimpleChannelInboundHandler<Object>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
                                        if (msg == null) {
                                            return;
                                        }
                                        MqttMessage message = (MqttMessage) msg;
                                        MqttFixedHeader mqttFixedHeader = message.fixedHeader();
                                        if (mqttFixedHeader.messageType() == MqttMessageType.CONNACK) {
                                            // As in the plain probe, only an accepted CONNACK sets
                                            // true; a refusal leaves the loop waiting out the
                                            // timeout.
                                            isConnected[0] = ((MqttConnAckVariableHeader) message.variableHeader())
                                                    .connectReturnCode()
                                                    .equals(MqttConnectReturnCode.CONNECTION_ACCEPTED);
                                        }
                                    }

                                    @Override
                                    public void channelActive(ChannelHandlerContext ctx) {
                                        // 发送CONNECT消息
                                        MqttFixedHeader connectFixedHeader = new MqttFixedHeader(
                                                MqttMessageType.CONNECT,
                                                false,
                                                MqttQoS.AT_MOST_ONCE,
                                                false,
                                                0);

                                        // Blank or whitespace-only credentials clear these flags,
                                        // exactly as in the plain probe.
                                        boolean hasUserName = StringUtils.isNotBlank(userName);
                                        boolean hasPassword = StringUtils.isNotBlank(password);

                                        // Uses the same clean-session, no-will, 60 s keep-alive
                                        // header, with name and level taken from mqttVersion.
                                        MqttConnectVariableHeader connectVariableHeader =
                                                new MqttConnectVariableHeader(
                                                        mqttVersion.protocolName(),
                                                        mqttVersion.protocolLevel(),
                                                        hasUserName,
                                                        hasPassword,
                                                        false, // willRetain
                                                        0, // willQos
                                                        false, // willFlag
                                                        true, // cleanSession
                                                        60); // keepAliveSeconds

                                        MqttConnectPayload connectPayload =
                                                new MqttConnectPayload(
                                                        clientId,
                                                        "", // willTopic
                                                        null, // willMessage
                                                        userName,
                                                        hasPassword ? password.getBytes() : null);

                                        MqttConnectMessage connectMessage =
                                                new MqttConnectMessage(
                                                        connectFixedHeader,
                                                        connectVariableHeader,
                                                        connectPayload);
                                        // Sent as soon as the channel is active; SslHandler
                                        // releases it after the handshake.
                                        ctx.writeAndFlush(connectMessage);
                                    }
                                });
                    }
                });

        ChannelFuture channelFuture = null;
        try {
            // A TCP or TLS connect failure rethrown by sync() goes to the catch and yields false.
            channelFuture = b.connect(host, port).sync();
            if (channelFuture != null && channelFuture.isSuccess()) {
                // 等待连接响应，最多等待指定的超时时间
                long time = 0;
                // Same 50 ms polling as the plain probe, bounded by time_out_millis.
                while (!isConnected[0] && time < time_out_millis) {
                    time += 50;
                    Thread.sleep(50);
                }
            } else {
                isConnected[0] = false;
            }
        } catch (Exception e) {
            isConnected[0] = false;
        } finally {
            // 关闭连接和线程组
            if (channelFuture != null && channelFuture.channel() != null) {
                // Closes the probe channel and then its private group, on success and on failure
                // alike.
                channelFuture.channel().close();
            }
            group.shutdownGracefully();
        }

        return isConnected[0];
    }

    /**
     * 开启客户端连接：当mqtt客户端连接mqtt服务器成功后，会调用本方法
     */
    public void clientConnected(RecordSet rs, Channel ch) {
        // A missing or empty channel record returns before channelMap is filled. publish,
        // subscribe and unsubscribe then stay silent for this id, and stop treats it as not
        // connected.
        RecordSet session = (RecordSet) rs.call("getChannel");
        if (session == null || !session.any()) {
            return;
        }
        // Replaces any Channel stored for this id by an earlier connection, so after a reconnect
        // all sends go to the newest connection.
        channelMap.put(rs.getId(), ch);
        // asShortText gives the abbreviated Netty channel id, which the indexed client_channel_id
        // property stores.
        rs.set("client_channel_id", ch.id().asShortText());
        // 本地的IP地址
        InetSocketAddress address = (InetSocketAddress) ch.localAddress();
        // For an NIO TCP channel the local address is an InetSocketAddress, giving the local host
        // string and the port the OS picked for this connection.
        String local_ip = address.getHostString();
        int local_port = address.getPort();

        session.set("local_ip", local_ip);
        session.set("local_port", local_port);
        // is_running and is_connected become true here and are reset to false in
        // clientDisconnected, so the channel record follows the live state.
        session.set("is_running",true); // 为了实时更新,更改外部状态
        session.set("is_connected",true);

        // The onClientConnected hook is called through rs.call with the client id before the
        // configured callback; in this class the hook is empty.
        rs.call("onClientConnected", session.getStr("client_id"));
        // 调用方回调
        String connectedCallBackModel = session.getStr("connected_callback_model");
        String connectedCallBackService = session.getStr("connected_callback_service");
        if (StringUtils.isNotBlank(connectedCallBackModel) && StringUtils.isNotBlank(connectedCallBackService)) {
            // The connected callback receives only the client id and runs only when both names are
            // non-blank.
            rs.getMeta().get(connectedCallBackModel).call(connectedCallBackService, session.getStr("client_id"));
        }
    }

    /**
     * 客户端与服务器断开连接时调用本方法，清理客户端连接，等待重新连接
     */
    public void clientDisconnected(RecordSet rs) {
        // Without a channel record nothing happens: no state reset, no reconnect and no cleanup.
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null || !channel.any()) {
            return;
        }
        channel.set("is_running", false); // 为了实时更新,更改外部状态
        channel.set("is_connected", false); // 为了实时更新,更改外部状态

        // reconnectTime is in milliseconds, since the log divides it by 1000 to print seconds;
        // actively_disconnected defaults to false when unset.
        Long reconnectTime = channel.getLong("reconnectTime");
        Boolean actively_disconnected = channel.getBoolean("actively_disconnected", false);
        String ip = channel.getStr("remote_ip");
        int port = channel.getInt("remote_port");
        // 模块编写调用断开回调
        rs.call("onClientDisconnected", channel.getStr("client_id"));
        // A reconnect needs at least 5000 ms and no active disconnect. For example, 10000 logs
        // "10秒" and submits one task delayed by 10000 ms, whereas 3000, or any value with
        // actively_disconnected true, takes the cleanup branch.
        if (reconnectTime >= 5 * 1000 && !actively_disconnected) {
            // 等待多少毫秒后尝试重新连接
            logger.error("通讯服务-->mqtt连接失败或已断开，{}秒后准备重连({}:{})", reconnectTime / 1000, ip, port);
            // A single delayed task is submitted for this id, and each later failure that reaches
            // this method submits another.
            rs.getMeta().get("iiot_net_scheduler").call("submitMqttTaskOnce",reconnectTime, rs.getId());
        } else {
            // 不重新连接，做清理工作
            logger.error("通讯服务-->mqtt连接失败或已断开({}:{})", ip, port);
            // 关闭连接，线程回收
            EventLoopGroup group = groupMap.get(rs.getId());
            // Cleanup matches stop's teardown: the group is shut down, both map entries are
            // removed, both records are deleted and the scheduled task is cancelled.
            group.shutdownGracefully();
            groupMap.remove(rs.getId());
            channelMap.remove(rs.getId());
            channel.delete();
            rs.delete();
            rs.getMeta().get("iiot_net_scheduler").call("cancelMqttTask", rs.getId());
        }
        // 调用方回调
        String disconnectedCallBackModel = channel.getStr("disconnected_callback_model");
        String disconnectedCallBackService = channel.getStr("disconnected_callback_service");
        if (StringUtils.isNotBlank(disconnectedCallBackModel) && StringUtils.isNotBlank(disconnectedCallBackService)) {
            // The disconnect callback runs after either branch and receives the client id.
            rs.getMeta().get(disconnectedCallBackModel).call(disconnectedCallBackService, channel.getStr("client_id"));
        }
    }

    /**
     * 数据模型的处理：模拟客户端与服务端连接完成
     */
    public void onClientConnected(RecordSet rs, String clientId) {

    }

    /**
     * 数据断开连接的处理：模拟客户端与服务端连接断开
     */
    public void onClientDisconnected(RecordSet rs, String clientId) {

    }

    /**
     * 发送数据：只处理发送的客户端消息。
     */
    public void send(RecordSet rs, byte[] buffer) {
        // Sends to a topic equal to the record id, at QoS 0 and without retain.
        publish(rs, buffer, rs.getId(), 0, false);
    }

    /**
     * 发布一个消息到指定的MQTT主题
     *
     * @param rs 数据
     * @param buffer 待发布的数据
     * @param topic 发布的主题
     * @param qos 服务质量
     * @param isRetain 是否保存
     */
    public void publish(RecordSet rs, byte[] buffer, String topic, int qos, boolean isRetain) {
        // A blank topic or a null or zero-length buffer returns silently, without logging.
        if (StringUtils.isBlank(topic) || buffer == null || buffer.length <= 0) {
            return;
        }
        try {
            // Nothing is queued. If clientConnected has not stored a channel for this id, or that
            // channel has closed, the data is dropped silently.
            final Channel channel = channelMap.get(rs.getId());
            if (channel != null && channel.isOpen()) {
                // 消息类型
                MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.valueOf(qos), isRetain, 2);
                // 可变消息头
                MqttPublishVariableHeader variableHeader = new MqttPublishVariableHeader(topic, UniqueIdGenerator.getId());
                // 有效负载
                ByteBuf byteBuf = Unpooled.directBuffer();
                // The bytes are copied into a new direct buffer owned by the message. A qos
                // outside 0 to 2 has already made MqttQoS.valueOf throw IllegalArgumentException
                // above, which the catch logs, and nothing is sent.
                byteBuf.writeBytes(buffer);

                MqttPublishMessage message = new MqttPublishMessage(fixedHeader, variableHeader, byteBuf);
                // The write is not awaited; the catch only covers exceptions thrown while the
                // message is being built.
                channel.writeAndFlush(message);
            }
        } catch (Exception ex) {
            logger.error("通讯服务-->发布消息发送异常：", ex);
        }
    }

    /**
     * 订阅主题
     * @param rs 数据
     * @param qos 订阅等级
     * @param isRetain 是否需要保持消息
     * @param topics 订阅的主题
     */
    public void subscribe(RecordSet rs, int qos, boolean isRetain, String[] topics) {
        // A null or empty topic array returns before the channel lookup.
        if (topics == null || topics.length == 0) {
            return;
        }
        try {
            final Channel channel = channelMap.get(rs.getId());
            // As in publish, the request is dropped silently when no open Channel is stored for
            // this id.
            if (channel != null && channel.isOpen()) {

                // A SUBSCRIBE fixed header always carries QoS 1 (MQTT 3.1.1 3.8.1); the requested
                // QoS is given for every topic in the list, so all topics are requested at one level.
                MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.SUBSCRIBE, false, MqttQoS.AT_LEAST_ONCE, false, 2);
                // The packet id comes from the shared generator, and the broker's SUBACK carries
                // the same id back.
                MqttMessageIdVariableHeader mqttMessageIdVariableHeader = MqttMessageIdVariableHeader.from(UniqueIdGenerator.getId());
                // MqttQoS.valueOf throws for a qos outside 0 to 2 while the list is mapped, so no
                // packet is sent and the catch logs the error.
                List<MqttTopicSubscription> topicSubscriptions = Arrays.stream(topics)
                        .map(topic -> new MqttTopicSubscription(topic, MqttQoS.valueOf(qos)))
                        .collect(Collectors.toList());
                MqttSubscribePayload mqttSubscribePayload = new MqttSubscribePayload(topicSubscriptions);
                MqttSubscribeMessage message = new MqttSubscribeMessage(fixedHeader, mqttMessageIdVariableHeader, mqttSubscribePayload);
                channel.writeAndFlush(message);
            }
        } catch (Exception ex) {
            logger.error("通讯服务-->订阅消息发送异常：", ex);
        }
    }

    /**
     * 取消订阅主题
     * @param rs 数据
     * @param topics 订阅主题列表
     */
    public void unsubscribe(RecordSet rs, List<String> topics) {
        // A null or empty list returns before anything is logged or sent.
        if (topics == null || topics.size() == 0) {
            return;
        }
        logger.error("MQTT通讯服务-->取消订阅：{}", topics);
        try {
            final Channel channel = channelMap.get(rs.getId());
            // When no open Channel is stored for this id, the topics are logged above but nothing
            // is sent.
            if (channel != null && channel.isOpen()) {

                // The UNSUBSCRIBE fixed header is built with QoS 1 (MQTT 3.1.1 3.10.1) and no retain.
                // The packet id comes from the shared generator, as in subscribe.
                MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.UNSUBSCRIBE, false, MqttQoS.AT_LEAST_ONCE, false, 0);
                // The broker answers with an UNSUBACK that carries this packet id.
                MqttMessageIdVariableHeader mqttMessageIdVariableHeader = MqttMessageIdVariableHeader.from(UniqueIdGenerator.getId());
                MqttUnsubscribePayload mqttUnsubscribePayload = new MqttUnsubscribePayload(topics);
                MqttUnsubscribeMessage message = new MqttUnsubscribeMessage(fixedHeader, mqttMessageIdVariableHeader, mqttUnsubscribePayload);
                channel.writeAndFlush(message);
            }
        } catch (Exception ex) {
            logger.error("通讯服务-->取消订阅消息发送异常：", ex);
        }
    }

    /**
     * 接收数据:当接收到远端服务器发来的消息，交给数据处理部分
     * @param rs 父包对象
     * @param topic 订阅主题
     * @param buffer 接收数据
     * @param extInfo 扩展信息
     */
    public void receive(RecordSet rs, String topic, byte[] buffer, Map<String, Object> extInfo) {
        // 数据处理
        rs.call("onReceive", topic, buffer, extInfo);
        // onReceive runs before the channel record is looked up, so model-side processing happens
        // even when that record is missing; only the configured callback depends on it.
        final RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->receive找不到MQTT客户端处理器【{}】的通道信息", rs.getId());
            return;
        }
        // 调用方回调
        String receiveCallBackModel = channel.getStr("receive_callback_model");
        String receiveCallBackService = channel.getStr("receive_callback_service");
        if (StringUtils.isNotBlank(receiveCallBackModel) && StringUtils.isNotBlank(receiveCallBackService)) {
            // The receive callback gets the client id followed by the topic, the raw bytes and
            // extInfo, and runs only when both names are non-blank.
            rs.getMeta().get(receiveCallBackModel).call(receiveCallBackService, channel.getStr("client_id"), topic, buffer, extInfo);
        }
    }

    /**
     * 数据模型的处理
     * @param rs 父包对象
     * @param topic 订阅主题
     * @param buffer 接收数据
     * @param extInfo 扩展信息
     */
    public void onReceive(RecordSet rs, String topic, byte[] buffer, Map<String, Object> extInfo) {

    }

}
