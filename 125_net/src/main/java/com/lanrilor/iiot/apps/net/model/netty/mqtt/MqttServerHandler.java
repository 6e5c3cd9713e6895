/*
 * Runs an MQTT broker endpoint on Netty and mirrors each listener and each connected client as
 * records of this handler model. start binds the port, registers the listening channel and then
 * blocks until that channel closes, after which it removes the records. newClientAccepted creates
 * a netty_channel record for every accepted client and binds the client's Netty channel to its
 * handler record, while stop and clientDisconnected tear that binding down again. Static maps
 * shared by all records on this JVM resolve stored short channel ids back to live Netty channels
 * and keep a two-way index between handler ids and the exact topic strings they follow, which
 * publishToSubSession uses to fan out received messages.
 */
package com.lanrilor.iiot.apps.net.model.netty.mqtt;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.net.common.KeyLogUtils;
import com.lanrilor.iiot.apps.net.common.UniqueIdGenerator;
import com.lanrilor.iiot.apps.net.common.mqtt.NettyMqttServerHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模型定义-Mqtt处理器
 */
@SDK.Model(displayName = "mqtt服务端处理器", parent = "net_handler", type = SDK.Model.ModelType.Data, name = "mqtt_server_handler")
public class MqttServerHandler extends Model {
    static final Logger logger = LoggerFactory.getLogger(MqttServerHandler.class);

    /**
     * On a listener record start sets this to the short id of its bound server channel;
     * newClientAccepted copies the same value onto each client handler, which lets stop find every
     * client belonging to one listener.
     */
    static Property listener_id = Property.String().displayName("侦听通道的nettyChannelId").isDbIndex();
    /**
     * Short id of the client's Netty channel; it is the key into channelMap that publish and stop
     * use to reach the live socket.
     */
    static Property client_channel_id = Property.String().displayName("客户端通道的nettyChannelId").isDbIndex();

    /**
     * These static maps live per JVM process, not per record. listenerMap and channelMap are keyed
     * by Netty short channel ids, null for a record not yet bound, so they are synchronized maps
     * that take a null key; all four maps are touched from several event loop threads.
     */
    final static Map<String, Channel> listenerMap = Collections.synchronizedMap(new HashMap<>());
    final static Map<String, Channel> channelMap = Collections.synchronizedMap(new HashMap<>());
    // 处理器关注的主题，一个处理器可以关注多个主题
    final static Map<String, Set<String>> handlerTopicMap = new ConcurrentHashMap<>();
    // 关注某个主题的处理器，一个主题可被多个处理器关注
    final static Map<String, Set<String>> topicHandlerMap = new ConcurrentHashMap<>();

    /**
     * Returns the sizes of the four static maps for diagnostics; with handler A following t1 and
     * t2 and handler B following t1, both map sizes are 2 and both ValueSize sums are 3, since the
     * two indexes hold the same pairs.
     */
    @SDK.MethodService(name = "getStaticCount", auth = "getStaticCount")
    public Map<String, Integer> getStaticCount(RecordSet rs) {
        Map<String, Integer> result = new HashMap<>();
        result.put("channelMap", channelMap.size());
        result.put("listenerMap", listenerMap.size());
        result.put("handlerTopicMap", handlerTopicMap.size());
        result.put("topicHandlerMap", topicHandlerMap.size());
        result.put("handlerTopicMap.ValueSize", handlerTopicMap.values().stream().mapToInt(Set::size).sum());
        result.put("topicHandlerMap.ValueSize", topicHandlerMap.values().stream().mapToInt(Set::size).sum());
        return result;
    }

    /**
     * 执行MqttServer中的监听业务逻辑<br>
     *
     * @doc.param rs is a net_handler RecordSet
     */
    public void start(RecordSet rs) {
        // A live entry for this record's listener_id means the port is already bound on this JVM,
        // so repeated calls do nothing.
        Channel listener = listenerMap.get(rs.getStr("listener_id"));
        if (listener != null) {
            return;
        }

        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->找不到MQTT服务端处理器【{}】的通道信息", rs.getId());
            return;
        }
        // local_port and thread_num come from the channel record; in Netty a thread_num of 0 makes
        // the worker group use its default thread count.
        int port = channel.getInt("local_port");
        int threadNum = channel.getInt("thread_num");

        ServerBootstrap serverBootstrap = new ServerBootstrap();
        // The single boss thread only accepts connections, and the worker threads carry every
        // client pipeline.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup(threadNum);
        try {
            serverBootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 4096)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {

                        @Override
                        protected void initChannel(SocketChannel socketChannel) {
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            // Pipeline order matters: the proxy decoder runs first, then MQTT
                            // frames of up to 52428800 bytes (50 MiB) are decoded, then a
                            // reader-idle event is raised after 130 seconds without inbound data,
                            // and NettyMqttServerHandler, built with this record, receives the
                            // decoded messages.
                            pipeline.addLast(new IIOTHaProxyMessageDecoder()) // MQTTV5协议的代理解码器要放在属性设置之前
                                    .addLast(new MqttDecoder(52428800))
                                    .addLast(MqttEncoder.INSTANCE)
                                    .addLast("idleStateHandler", new IdleStateHandler(130, 0, 0))
                                    .addLast(new NettyMqttServerHandler(rs));
                        }
                    });
            // 绑定端口，开始监听
            ChannelFuture channelFuture = serverBootstrap.bind(port).sync();
            // The listener is registered and marked running only after bind has succeeded, so a
            // failed bind leaves no entry behind.
            channel.set("is_running", true);
            listener = channelFuture.channel();
            String lid = listener.id().asShortText();
            rs.set("listener_id", lid);
            listenerMap.put(lid, listener);
            rs.call("onServerStart", channel.getId());
            // Blocks the calling thread until the listening channel closes; stop closes it, and
            // the cleanup below then runs on this thread.
            listener.closeFuture().sync();
            // 下面的代码在关闭侦听时会收到关闭信号，完成关闭和资源的销毁，类似channel中调用channel.closeFuture().sync()进行关闭
            channel.set("is_running", false);
            rs.call("onServerStop", channel.getId());
            listenerMap.remove(lid);
            // Once the listener is gone its channel record and this handler record are deleted, so
            // a later start for the same record needs new records.
            channel.delete();
            rs.delete();
        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task MqttServerHandler.start");
            // Restores the interrupt flag, and when the listener was already bound, drops its map
            // entry so a later start is not blocked by the early return.
            Thread.currentThread().interrupt();
            if (listener != null) {
                listenerMap.remove(listener.id().asShortText());
                channel.set("is_running", false);
            }
        } finally {
            // Both groups are always shut down, waiting without interruption, so threads do not
            // outlive a failed bind or an interrupt.
            bossGroup.shutdownGracefully().syncUninterruptibly();
            workerGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    /**
     * MqttServerHandler-->stop:<br>
     * server侦听:关闭该端口的网络监听<br>
     * client：只关闭Socket会话<br>
     * 关闭服务，返回是否停止成功，供channel中访问<br>
     *
     * @doc.param rs is a mqtt_server_handler RecordSet
     */
    public Boolean stop(RecordSet rs) {
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.warn("net-->mqtt_server_handler-->stop:未找到channel信息");
            // Without a channel record there is nothing to close, and this counts as a successful
            // stop.
            return true;
        }
        Boolean isListener = channel.getBoolean("is_listener");

        // A client record closes only its own socket; the listener branch below closes every
        // client and then the port.
        if (!isListener) {
            Channel client_channel = channelMap.get(rs.getStr("client_channel_id"));
            if (Objects.isNull(client_channel)) {
                return true;
            }
            if (client_channel.isOpen()) {
                // 先处理客户端断开，再关闭网络通道
                this.clientDisconnected(rs, client_channel);
                client_channel.close();
            } else {
                // An already closed socket gets no disconnect callback, so its records are deleted
                // here directly.
                client_channel.close();
                channel.delete();
                rs.delete();
            }
            return true;
        }
        // 执行侦听关闭
        Channel listener = listenerMap.get(rs.getStr("listener_id"));
        if (listener == null) {
            // No listener is registered on this JVM, so nothing is closed and true is returned.
            return true;
        }

        try {
            // 关闭侦听前，下面的内容都是关闭client 的操作，如果不是侦听可以不关闭
            String listener_id = listener.id().asShortText();
            // 查询此侦听下的所有 client session
            RecordSet handlers = rs.find(Filter.equal("listener_id", listener_id), null, null, null);
            // Handler records of clients share the listener's listener_id, so the query returns
            // the listener record as well as its clients.
            for (RecordSet handler : handlers) {
                // 跳过侦听自身
                if (handler.getId().equals(rs.getId())) {
                    continue;
                }
                // Only clients whose socket is present in this JVM's channelMap and still open are
                // disconnected; others are left to their own records.
                Channel client_channel = channelMap.get(handler.getStr("client_channel_id"));
                if (client_channel != null && client_channel.isOpen()) {
                    // 先处理客户端断开，再关闭网络通道
                    clientDisconnected(rs, client_channel);
                    client_channel.close();
                }
            }
            // 关闭侦听将触发 start方法中的 listener.closeFuture().sync();的处理
            listener.close().sync();
        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task MqttServerHandler.stop");
            // An interrupt while waiting for the close returns false, but the finally block still
            // shuts down the event loop.
            return false;

        } finally {
            // Shuts down the event loop serving the listener channel, which belongs to the boss
            // group created in start.
            EventLoopGroup eventLoopGroup = listener.eventLoop();
            eventLoopGroup.shutdownGracefully().syncUninterruptibly();
        }
        return true;
    }

    /**
     * MqttServerHandler-->onServerStart:<br>
     * 从当前模型延伸出去的侦听服务开启.<br>
     * sessionId: the id of the channel record<br>
     */
    public void onServerStart(RecordSet rs, String sessionId) {
    }

    /**
     * MqttServerHandler-->onServerStop:<br>
     * 从当前模型延伸出去的侦听服务关闭.<br>
     * sessionId: the id of the channel record
     */
    public void onServerStop(RecordSet rs, String sessionId) {
    }

    /**
     * MqttServerHandler-->newClientAccepted:<br>
     * 客户端连入,请求一个MQTT会话<br>
     */
    public void newClientAccepted(RecordSet rs, Channel ch, String clientId) {
        // net_manager and iiot_log_loki are other models reached through this record's meta; they
        // serve session lookup and key logs.
        RecordSet manageRs = rs.getMeta().get("net_manager");
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        // 检查客户端连接ip，是否存在 mqtt_session，这里要注意分布式部署的情况，同一个clientId会在不同的机器上运行
        Object sessionTemp = manageRs.call("findSessions", "netty_channel", null, "1", clientId);
        logger.info("通讯服务-->mqtt_server_handler接收新会话，当前客户端ID:{} 是否存在旧会话：{}", clientId, sessionTemp != null);
        // The socket address is the direct peer; when the proxy decoder has stored a non-blank
        // clientIp attribute, that address and its port replace it.
        InetSocketAddress address = (InetSocketAddress) ch.remoteAddress();
        String remote_ip = address.getHostString();
        int remote_port = address.getPort();
        //使用代理报文解码器，用此属性存储客户端的真实ip和端口
        AttributeKey<String> ipKey = AttributeKey.valueOf("clientIp");
        AttributeKey<Integer> portKey = AttributeKey.valueOf("clientPort");
        if (ch.hasAttr(ipKey)) {
            String realIp = ch.attr(ipKey).get();
            if (StringUtils.isNotBlank(realIp)) {
                remote_ip = realIp;
                remote_port = ch.attr(portKey).get();
            }
        }

        boolean isReconnectOnline = false;
        // Any existing session for this clientId is taken over: each one is told to exit, and the
        // new session is flagged as a reconnect.
        if (sessionTemp != null) {
            isReconnectOnline = true;
            RecordSet mqttSessions = (RecordSet) sessionTemp;
            for (RecordSet mqttSession : mqttSessions) {
                //同一个客户端只能运行在一台机器上
                RecordSet getHandler = (RecordSet) mqttSession.call("getHandler");
                if (!Objects.isNull(getHandler) && getHandler.any()) {
                    String channelId = getHandler.getStr("client_channel_id");
                    Channel client_channel = channelMap.get(channelId);
                    if (client_channel != null) {
                        // Marks the old client's socket so that its later clientDisconnected
                        // reports isReconnectOnline as true instead of null.
                        client_channel.attr(AttributeKey.valueOf("is_reconnect_online")).set(true);
                    }
                }

                String oldIp = mqttSession.getStr("remote_ip");
                Integer oldPort = mqttSession.getInt("remote_port");
                KeyLogUtils.warn(logRs, String.format("通讯服务-->同一客户端在不同机器运行，新的客户端（%s:%s）把旧的客户端（%s:%s）挤下线了", remote_ip, remote_port, oldIp, oldPort));
                // exit on the old session runs before the new record is created, so both sessions
                // for one clientId are never open here together.
                mqttSession.call("exit");
                logger.info("通讯服务-->mqtt_server_handler接收新会话，退出旧会话");
            }
        }
        RecordSet channel = (RecordSet) rs.call("getChannel");
        // A missing listener channel record aborts the accept, and no record or channelMap entry
        // is created for the client.
        if (channel == null || !channel.any()) {
            logger.error("通讯服务-->mqtt_server_handler找不到mqtt服务端处理器的通道信息：{}", rs.getId());
            return;
        }
        // Copies the listener channel's protocol, type, local address, role and flag from its
        // first record as the template for the client session.
        Map<String, Object> channelCreateMap = channel.read(Arrays.asList("protocol_type", "type", "local_ip", "local_port", "role", "flag")).get(0);
        // The id is dropped so that create makes a new record and does not reuse the listener
        // channel's id.
        channelCreateMap.remove("id");

        HashMap<String, Object> temp = new HashMap<>(channelCreateMap);
        temp.put("remote_ip", remote_ip);
        temp.put("remote_port", remote_port);
        // 反向保存创建的 handler model name以便于在从 channel中加载 handler 的时候知道相应的handler model name该实例化为什么类型
        temp.put("handler_model_name", "mqtt_server_handler");
        temp.put("is_listener", false);
        temp.put("is_connected", true);
        temp.put("is_running", true);
        temp.put("client_id", clientId);
        temp.put("is_reconnect_online", isReconnectOnline);

        // The client session is created as netty_channel with the values set above, such as
        // is_listener false, is_connected true and the real remote address.
        RecordSet client_netty_channel = rs.getMeta().get("netty_channel").create(temp);
        logger.info("通讯服务-->mqtt_server_handler创建新会话，数据【{}】", JSON.toJSONString(temp));
        // init creates the handler record that getHandler returns next; it is bound to the
        // listener and to the socket before open is called.
        client_netty_channel.call("init");
        RecordSet handler = (RecordSet) client_netty_channel.call("getHandler");
        handler.set("listener_id", rs.get("listener_id"));
        String cid = ch.id().asShortText();
        handler.set("client_channel_id", cid);
        // The socket is registered in channelMap before open, so sends made through this handler
        // during open can reach the channel.
        channelMap.put(cid, ch);
        client_netty_channel.call("open");
        // 相应回调
        Map<String, Object> extendArgs = new HashMap<>();
        extendArgs.put("isReconnectOnline", isReconnectOnline);
        extendArgs.put("remote_ip", remote_ip);
        // The hook receives the new session record id together with the reconnect flag and the
        // remote ip as worked out above.
        rs.call("onNewClientAccepted", client_netty_channel.getId(), extendArgs);
    }

    /**
     * MqttServerHandler-->clientDisconnected:<br>
     * 客户端离开.<br>
     * 根据网络通道找到对应的处理器和MQTT会话，通知断开并清理内存中的数据<br>
     */
    public void clientDisconnected(RecordSet rs, Channel ch) {
        // The short id is the same key that newClientAccepted stored, so it finds this socket's
        // handler record.
        String channelId = ch.id().asShortText();
        logger.info("通讯服务-->mqtt_server_handler-->clientDisconnected执行,channelId：{}", channelId);
        // 查找该网络通道对应的handler，此handler中包含了session信息，保存用于查找
        RecordSet handler = rs.find(Filter.equal("client_channel_id", channelId), 1, 0, "");
        if (handler == null || !handler.any()) {
            logger.warn("通讯服务-->mqtt_server_handler-->clientDisconnected未找到相关handler");
            return;
        }
        // 找到原来的MQTT会话
        RecordSet session = (RecordSet) handler.call("getChannel");
        if (session == null) {
            logger.warn("通讯服务-->mqtt_server_handler-->clientDisconnected未找到相关session");
            return;
        }
        // 读取通道上附加的离线原因和是否再上线标记
        AttributeKey<String> disconnectReasonKey = AttributeKey.valueOf("disconnect_reason");
        // Netty attributes that were never set read as null, so disconnectReason and
        // isReconnectOnline can reach the callback as null.
        String disconnectReason = ch.attr(disconnectReasonKey).get();
        logger.info("clientDisconnected-->disconnectReason离线原因:" + disconnectReason);

        AttributeKey<Boolean> isReconnectOnlineKey = AttributeKey.valueOf("is_reconnect_online");
        Boolean isReconnectOnline = ch.attr(isReconnectOnlineKey).get();
        logger.info("clientDisconnected-->isReconnectOnline是否再上线:" + isReconnectOnline);

        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
        // Session flags are cleared before the callback so that its code already sees the client
        // as offline.
        session.set("is_connected", false);
        session.set("is_running", false);

        Map<String, Object> extendArgs = new HashMap<>();
        extendArgs.put("isReconnectOnline", isReconnectOnline);
        extendArgs.put("disconnectReason", disconnectReason);
        //防止Channel Leak-->清除掉MQTT会话在内存中的数据
        rs.call("onClientDisconnected", session.getId(), extendArgs);
        // Removing the channel and topic entries stops publish and publishToSubSession from
        // reaching this client.
        channelMap.remove(handler.getStr("client_channel_id"));
        Set<String> topics = handlerTopicMap.get(handler.getId());
        if (CollectionUtils.isNotEmpty(topics)) {
            for (String topic : topics) {
                // Only the handler id is taken out of each topic's set; the topic key stays in
                // topicHandlerMap even once its set is empty.
                topicHandlerMap.get(topic).remove(handler.getId());
            }
            handlerTopicMap.remove(handler.getId());
        }
        //执行完退出事件后，内存中的MQTT会话和MQTT处理器都将删除
        session.delete();
        handler.delete();
    }

    /**
     * 客户端断开消息传出
     */
    public void beforeClientDisconnect(RecordSet rs, String sessionId, String reasonCode, Boolean isDisconnectLogging) {
    }

    /**
     * MqttServerHandler-->onNewClientAccepted:<br>
     * 会话对象被侦听通道调用，表明有客户端连入<br>
     */
    public void onNewClientAccepted(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
    }

    /**
     * MqttServerHandler-->onClientDisconnected:<br>
     * 会话对象被侦听中调用，表明有客户端连离开<br>
     */
    public void onClientDisconnected(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {
    }

    /**
     * MqttServerHandler-->send:<br>
     * session deliver data to MqttHandler use the currently handler.<br>
     *
     * @doc.param rs is a handler RecordSet
     */
    public void send(RecordSet rs, byte[] buffer) {
        // Plain sends go out on topic default at QoS 1, not retained.
        this.publish(rs, buffer, "default", 1, false);
    }

    /**
     * MqttServerHandler-->publish:<br>
     * session deliver data to MqttHandler use the currently handler.<br>
     *
     * @doc.param rs is a handler RecordSet
     */
    public void publish(RecordSet rs, byte[] buffer, String topic, int qos, boolean isRetain) {
        // A blank topic, null buffer or empty buffer is dropped silently without allocating
        // anything.
        if (StringUtils.isBlank(topic) || buffer == null || buffer.length <= 0) {
            return;
        }
        try {
            Channel channel = channelMap.get(rs.getStr("client_channel_id"));
            if (channel != null && channel.isOpen()) {
                // MqttQoS.valueOf throws for a qos that is not a known level, such as 3, and the
                // catch below logs this instead of passing it on.
                MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.valueOf(qos), isRetain, 2);
                MqttPublishVariableHeader variableHeader = new MqttPublishVariableHeader(topic, UniqueIdGenerator.getId());
                // The payload is copied into a new direct buffer that belongs to the message, and
                // writeAndFlush hands it to the pipeline for encoding.
                ByteBuf byteBuf = Unpooled.directBuffer();
                byteBuf.writeBytes(buffer);
                MqttPublishMessage message = new MqttPublishMessage(fixedHeader, variableHeader, byteBuf);
                // 写入 Channel
                channel.writeAndFlush(message);
            }
        } catch (Exception ex) {
            logger.error("通讯服务-->发布消息发送异常：", ex);
        }
    }

    /**
     * MqttServerHandler-->receive:<br>
     * MqttHandler deliver data to session use the currently handler.<br>
     *
     * @doc.param rs is a handler RecordSet
     */
    public void receive(RecordSet rs, String topic, byte[] buffer) {
        // The onReceive hook runs first; the payload is then sent on to every handler following
        // the same topic.
        rs.call("onReceive", topic, buffer);
        // Fan-out also reaches the receiving handler itself when it follows this topic.
        rs.call("publishToSubSession", topic, buffer);
    }

    /**
     * MqttServerHandler-->onReceive:<br>
     * MqttHandler deliver data to this session use the currentlhy handler.<br>
     *
     * @doc.param rs is a handler RecordSet
     */
    public void onReceive(RecordSet rs, String topic, byte[] buffer) {
    }

    /**
     * MqttServerHandler-->ping:<br>
     * 心跳：根据网络通道找到会话，回调 onPing<br>
     *
     * @doc.param rs is a handler RecordSet
     */
    public void ping(RecordSet rs, Channel ch) {
        String client_channel_id = ch.id().asShortText();
        // Resolves the socket to its handler and session records; when either one is missing the
        // heartbeat is ignored without calling onPing.
        RecordSet handler = rs.find(Filter.equal("client_channel_id", client_channel_id), 1, 0, null);
        if (handler != null && handler.any()) {
            RecordSet session = (RecordSet) handler.call("getChannel");
            if (session != null && session.any()) {
                String client_id = session.getStr("client_id");
                rs.call("onPing", client_id);
            }
        }
    }

    /**
     * MqttServerHandler-->onPing:<br>
     * 心跳<br>
     *
     * @doc.param rs is a handler RecordSet
     */
    public void onPing(RecordSet rs, String clientId) {
    }

    /**
     * 发送给订阅者
     *
     * @param topic  the topic
     * @param buffer 消息
     */
    public void publishToSubSession(RecordSet rs, String topic, byte[] buffer) {
        // The lookup matches the exact topic string only, so a message on a/b reaches handlers
        // that added a/b but not a/+.
        Set<String> handlerIds = topicHandlerMap.get(topic);
        if (CollectionUtils.isNotEmpty(handlerIds)) {
            for (String handlerId : handlerIds) {
                // Each subscriber publishes through its own handler record at QoS 0, not retained,
                // so a subscriber whose socket is closed or absent from channelMap is skipped
                // inside publish.
                rs.browse(handlerId).call("publish", buffer, topic, 0, false);
            }
        }
    }

    /**
     * 添加订阅话题
     *
     * @param topic 话题
     */
    public void addTopic(RecordSet rs, String topic) {
        // Blank topics are ignored; a topic added twice by one handler stays once in each set.
        if (StringUtils.isBlank(topic)) {
            return;
        }
        //保存handler关注事项
        if (handlerTopicMap.containsKey(rs.getId())) {
            // Both directions are updated, so clientDisconnected can later use handlerTopicMap to
            // remove the handler from every topic it followed.
            handlerTopicMap.get(rs.getId()).add(topic);
        } else {
            // A concurrent key set is created atomically when absent. The two maps are kept
            // symmetric: handler id → topics and topic → handler ids.
            handlerTopicMap.computeIfAbsent(rs.getId(), k -> ConcurrentHashMap.newKeySet()).add(topic);
        }
        //保存话题下关注的handler
        if (topicHandlerMap.containsKey(topic)) {
            // A concurrent set lets a handler be added while publishToSubSession iterates the same
            // set on another event loop.
            topicHandlerMap.get(topic).add(rs.getId());
        } else {
            topicHandlerMap.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet()).add(rs.getId());
        }
    }

    /**
     * 移除话题
     *
     * @param topic 话题
     */
    public void removeTopic(RecordSet rs, String topic) {
        if (StringUtils.isBlank(topic)) {
            return;
        }
        //移除某个handler关注的该话题
        if (handlerTopicMap.containsKey(rs.getId())) {
            // Both directions are cleared for this one pair; the emptied sets stay in the maps.
            handlerTopicMap.get(rs.getId()).remove(topic);
        }
        //移除关注某个topic下的handler
        if (topicHandlerMap.containsKey(topic)) {
            topicHandlerMap.get(topic).remove(rs.getId());
        }
    }
}
