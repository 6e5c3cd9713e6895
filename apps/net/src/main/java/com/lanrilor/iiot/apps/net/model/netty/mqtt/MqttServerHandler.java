/*
 * Runs an MQTT server on Netty and keeps a record for the listening socket and for each client
 * connection. `start` and `startWithCert` bind a port, install a per-connection pipeline that ends
 * in `NettyMqttServerHandler`, and block until the listener closes; then they delete the records.
 * Each accepted client gets its own `netty_channel` record and handler record, and
 * `newClientAccepted` pushes out any older session that used the same client id. Live Netty
 * channels sit in static maps, keyed by the short channel-id text stored on each record. Two
 * mirrored static maps link handler ids and topics, so `receive` can forward a payload to every
 * handler registered for that exact topic.
 */
package com.lanrilor.iiot.apps.net.model.netty.mqtt;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.net.common.KeyLogUtils;
import com.lanrilor.iiot.apps.net.common.UniqueIdGenerator;
import com.lanrilor.iiot.apps.net.common.mqtt.Message;
import com.lanrilor.iiot.apps.net.common.mqtt.NettyMqttServerHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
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
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.SingleThreadEventExecutor;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "mqtt_server_handler", parent = "net_handler", displayName = "mqtt服务端处理器", type = SDK.Model.ModelType.Data)
public class MqttServerHandler extends Model {

    final static Logger logger = LoggerFactory.getLogger(MqttServerHandler.class);

    /**
     * Short text of the listening Netty channel's id, and the key into `listenerMap`.
     * `newClientAccepted` also copies it onto each client handler, so `stop` can find all clients
     * of one listener with a single indexed query.
     */
    static Property listener_id = Property.String().displayName("侦听通道的nettyChannelId").isDbIndex();

    /**
     * Short text of a client connection's Netty channel id, and the key into `channelMap`;
     * `clientDisconnected` and `ping` look handlers up by it.
     */
    static Property client_channel_id = Property.String().displayName("客户端通道的nettyChannelId").isDbIndex();

    /**
     * Static, so it is shared by every server handler record in the JVM. An entry is added only
     * after a bind succeeds, and removed when the listener closes or the start thread is
     * interrupted.
     */
    final static Map<String, Channel> listenerMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Client connections by short channel id. `newClientAccepted` fills it and
     * `clientDisconnected` empties it; `publish` sends through the channel found here.
     */
    final static Map<String, Channel> channelMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * handler id <-> topic list
     */
    final static Map<String, Set<String>> handlerTopicMap = new ConcurrentHashMap<>();

    /**
     * topic <-> handler id
     */
    final static Map<String, Set<String>> topicHandlerMap = new ConcurrentHashMap<>();

    /**
     * Highest total of pending business tasks seen by `executeMonitorTask`, kept across all
     * servers in the process; it only ever rises.
     */
    private static final AtomicLong maxQueueSize = new AtomicLong(0);

    @SDK.MethodService(name = "getStaticCount", auth = "getStaticCount")
    public Map<String, Integer> getStaticCount(RecordSet rs) {
        // Counts keys and set entries in the static maps. For example, handler A with topics {t1,
        // t2} and handler B with {t1} give handlerTopicMap=2 with ValueSize=3, and
        // topicHandlerMap=2 with ValueSize=3. While the two maps stay mirrored, the two ValueSize
        // figures are equal.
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
     * Blocks the calling thread for the whole life of the server, from bind until the listener
     * closes, and then deletes this record and its channel record.
     */
    public void start(RecordSet rs) {

        // A non-null entry means this record already has a running listener, so a second start
        // does nothing.
        Channel listener = listenerMap.get(rs.getStr("listener_id"));
        if (listener != null) {
            return;
        }
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->找不到MQTT服务端处理器【{}】的通道信息", rs.getId());
            return;
        }
        int port = channel.getInt("local_port");
        int threadNum = channel.getInt("thread_num");
        final ServerBootstrap serverBootstrap = new ServerBootstrap();
        final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        final EventLoopGroup workerGroup = new NioEventLoopGroup(threadNum);
        logger.info("mqtt服务端start workerGroup线程数量：{}", threadNum);
        // `businessGroup` has four threads and is passed to `addLast` below, so
        // `NettyMqttServerHandler` runs there and not on the I/O worker threads; slow record calls
        // therefore do not stall socket reads.
        EventExecutorGroup businessGroup = new MonitoredEventExecutorGroup(4);
        try {


            serverBootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 4096)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) {
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            // The proxy-header decoder comes first so it sees the raw bytes.
                            // `MqttDecoder` accepts messages up to 65536*800 = 52,428,800 bytes.
                            // `IdleStateHandler` raises a reader-idle event after 130 seconds
                            // without inbound data, and the pipeline's last handler receives it.
                            pipeline.addLast(new IIOTHaProxyMessageDecoder())
                                    .addLast(new MqttDecoder(65536 * 800))
                                    .addLast(MqttEncoder.INSTANCE)
                                    .addLast("idleStateHandler", new IdleStateHandler(65 * 2, 0, 0))
                                    .addLast(businessGroup,"businessHandler", new NettyMqttServerHandler(rs));
                        }
                    });


            // The monitor is scheduled before the bind, and the `finally` block cancels it on
            // every way out of this method, including a failed bind.
            startMonitorTask(rs, businessGroup);

            String startCallBackModel = channel.getStr("start_callback_model");
            String startCallBackService = channel.getStr("start_callback_service");

            // The start callback runs before the port is bound, so it cannot assume the server is
            // accepting connections yet.
            if (StringUtils.isNotBlank(startCallBackModel) && StringUtils.isNotBlank(startCallBackService)) {
                rs.getMeta().get(startCallBackModel).call(startCallBackService, channel.getStr("client_id"));
            }

            // If the bind fails, `sync` rethrows the cause. Only `InterruptedException` is caught
            // here, so other failures leave the method after the `finally` block has shut the
            // groups down.
            ChannelFuture channelFuture = serverBootstrap.bind(port).sync();

            channel.set("is_running", true);

            listener = channelFuture.channel();
            String lid = listener.id().asShortText();
            // Storing the id on the record is what makes the guard at the top of `start`, and the
            // lookup in `stop`, find this listener.
            rs.set("listener_id", lid);
            listenerMap.put(lid, listener);
            rs.call("onServerStart", channel.getId());


            // Waits until something closes the listener, normally `stop`. Everything after this
            // line is shutdown bookkeeping.
            listener.closeFuture().sync();

            channel.set("is_running", false);
            rs.call("onServerStop", channel.getId());
            listenerMap.remove(lid);
            channel.delete();
            // Both the server handler record and its channel record are deleted once the listener
            // has closed.
            rs.delete();
        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task MqttServerHandler.start");
            // `listener` is still null if the interrupt came before the bind finished, and in that
            // case there is no map entry to remove.
            if (listener != null) {
                listenerMap.remove(listener.id().asShortText());
                channel.set("is_running", false);
            }
            // Restores the interrupt flag that was cleared when `InterruptedException` was thrown,
            // so callers further up still see it.
            Thread.currentThread().interrupt();
            return;
        } finally {
            // 取消监控任务
            try {
                rs.getMeta().get("iiot_task_scheduler").call("cancelTask", "mqtt_server_handler.executeMonitorTask");
            } catch (Exception e) {
                logger.error("通讯服务-->取消MqttServerHandler监控任务失败", e);
            }
            // `syncUninterruptibly` waits for each group to finish even if the thread was
            // interrupted just before.
            bossGroup.shutdownGracefully().syncUninterruptibly();
            workerGroup.shutdownGracefully().syncUninterruptibly();
            businessGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    private void startMonitorTask(RecordSet rs, EventExecutorGroup businessGroup) {
        // Asks the scheduler model to call `executeMonitorTask` repeatedly, passing
        // `businessGroup` as the task argument and 30000 as the cycle value; the fixed task name
        // is the one cancelled in `start`'s `finally` block.
        rs.getMeta().get("iiot_task_scheduler").call("cycle_with_args",
                "mqtt_server_handler.executeMonitorTask",
                "mqtt_server_handler",
                "executeMonitorTask",
                businessGroup,
                30000L,
                new HashMap<String, Object>() {{
                    put("jobRank", 1);
                }}
        );
    }

    /**
     * Does nothing unless the group is the monitored subclass created in `start`. Otherwise it
     * logs the active executor count, the current and highest business queue totals, and the
     * per-queue sizes reported by `NettyMqttServerHandler`.
     */
    public void executeMonitorTask(RecordSet rs, EventExecutorGroup businessGroup) {
        if (businessGroup instanceof MonitoredEventExecutorGroup) {
            MonitoredEventExecutorGroup monitoredGroup = (MonitoredEventExecutorGroup) businessGroup;
            long pendingTasks = monitoredGroup.pendingTasks();

            // 更新最大队列大小
            long currentMax = maxQueueSize.get();
            // The compare-and-set is tried only once: if another thread changed the maximum in the
            // meantime, this round's value is dropped and the next run tries again. For example,
            // with a stored max of 10 and 25 pending, the max becomes 25.
            if (pendingTasks > currentMax) {
                maxQueueSize.compareAndSet(currentMax, pendingTasks);
            }

            logger.info("MqttServerHandler 监控业务线程: 活跃线程={}, 队列大小={}, 历史最大队列={}",
                    monitoredGroup.activeCount(), pendingTasks, maxQueueSize.get());

            int[] queueSizes = NettyMqttServerHandler.getQueueSizes();
            logger.info("MqttServerHandler 队列大小: {}", queueSizes);
            logger.info("MqttServerHandler 队列总和: {}", Arrays.stream(queueSizes).sum());
        }
    }

    // 获取队列信息
    @SDK.MethodService(name = "getQueueSize", description = "获取消息数量")
    public int getQueueSize(RecordSet rs) {
        // Total of the per-queue sizes reported by `NettyMqttServerHandler`; an empty array sums
        // to 0.
        int[] queueSizes = NettyMqttServerHandler.getQueueSizes();
        return Arrays.stream(queueSizes).sum();
    }

    // 自定义 EventExecutorGroup 类以监控队列
    private static class MonitoredEventExecutorGroup extends DefaultEventExecutorGroup {
        public MonitoredEventExecutorGroup(int nThreads) {
            super(nThreads);
        }

        /**
         * Adds up the queued tasks of each child executor. The children of a
         * `DefaultEventExecutorGroup` are single-thread executors, so all four are counted. The
         * children are read one after another, so the total is not one atomic snapshot.
         */
        public long pendingTasks() {
            long total = 0;
            for (EventExecutor ex : this) {
                if (ex instanceof SingleThreadEventExecutor) {
                    total += ((SingleThreadEventExecutor) ex).pendingTasks();
                }
            }
            return total;
        }

        /**
         * Counts child executors that have not been shut down, so it reads 4 while the group is
         * running, whether or not any thread is busy.
         */
        public int activeCount() {
            int count = 0;
            for (EventExecutor ex : this) {
                if (ex instanceof SingleThreadEventExecutor && !((SingleThreadEventExecutor) ex).isShutdown()) {
                    count++;
                }
            }
            return count;
        }
    }


    /**
     * 启动MQTT服务端（支持SSL/TLS证书认证）
     */
    public void startWithCert(RecordSet rs, Map<String, String> certParams) {
        Channel listener = listenerMap.get(rs.getStr("listener_id"));
        if (listener != null) {
            return;
        }

        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->找不到MQTT服务端处理器【{}】的通道信息", rs.getId());
            return;
        }

        int port = channel.getInt("local_port");
        int threadNum = channel.getInt("thread_num");

        final ServerBootstrap serverBootstrap = new ServerBootstrap();
        final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        final EventLoopGroup workerGroup = new NioEventLoopGroup(threadNum);

        logger.info("mqtt服务端startWithCert workerGroup线程数量：{}", threadNum);

        try {
            // 1. 初始化SSL上下文
            String certPath = certParams.get("server.crt");
            String keyPath = certParams.get("server.key");

            // 使用Netty的SSL构建器创建服务器端SSL上下文
            SslContext sslContext = SslContextBuilder.forServer(
                            new File(certPath),
                            new File(keyPath)
                    )
                    .trustManager(new File(certPath)) // 信任自身证书用于客户端认证
                    .clientAuth(ClientAuth.REQUIRE)   // 强制客户端认证
                    .build();

            // 2. 配置服务器
            serverBootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 4096)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) {
                            // No executor group is passed for the last handler, so in TLS mode
                            // `NettyMqttServerHandler` runs on the worker I/O threads, unlike in
                            // `start`.
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            // The proxy header arrives in plaintext before the TLS handshake,
                            // so its decoder comes first; TLS follows so later handlers see
                            // decrypted bytes.
                            pipeline.addLast(new IIOTHaProxyMessageDecoder())
                                    .addLast(sslContext.newHandler(socketChannel.alloc()))
                                    .addLast(new MqttDecoder(65536 * 800))
                                    .addLast(MqttEncoder.INSTANCE)
                                    .addLast("idleStateHandler", new IdleStateHandler(65 * 2, 0, 0))
                                    .addLast(new NettyMqttServerHandler(rs));
                        }
                    });

            // 3. 绑定端口
            ChannelFuture f = serverBootstrap.bind(port).sync();
            // `is_running` is set only once the port is actually bound.
            channel.set("is_running", true);

            // 4. 存储监听器
            listener = f.channel();
            String lid = listener.id().asShortText();
            rs.set("listener_id", lid);
            listenerMap.put(lid, listener);
            rs.call("onServerStartMqtts", channel.getId());

            // 5. 等待关闭
            listener.closeFuture().sync();

            channel.set("is_running", false);
            rs.call("onServerStop", channel.getId());
            listenerMap.remove(lid);
            channel.delete();
            rs.delete();

        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task MqttServerHandler.start");
            if (listener != null) {
                listenerMap.remove(listener.id().asShortText());
                channel.set("is_running", false);
            }
            Thread.currentThread().interrupt();
        } catch (SSLException e) {
            logger.error("通讯服务-->SSL/TLS配置错误", e);
        } catch (Exception e) {
            logger.error("启动mqtt服务端异常错误", e);
        } finally {
            // Only two groups exist in this mode, so there is no business group to shut down.
            bossGroup.shutdownGracefully().syncUninterruptibly();
            workerGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    /**
     * Handles both kinds of record. A client record (`is_listener` false) closes its one
     * connection; a listener record closes every client of that listener and then the listener
     * itself. It returns true when there is nothing to stop, and false only on interruption.
     */
    public Boolean stop(RecordSet rs) {
        RecordSet channel = (RecordSet) rs.call("getChannel");

        if (channel == null) {
            logger.warn("net-->mqtt_server_handler-->stop:未找到channel信息");
            return true;
        }

        Boolean isListener = channel.getBoolean("is_listener");
        if (!isListener) {
            Channel client_channel = channelMap.get(rs.getStr("client_channel_id"));
            if (Objects.isNull(client_channel)) {
                return true;
            }

            // For an open connection, `clientDisconnected` deletes the records and clears the map
            // entries before the socket is closed. For an already closed one, only the records are
            // deleted here.
            if (client_channel.isOpen()) {
                clientDisconnected(rs, client_channel);
                client_channel.close();
            } else {
                client_channel.close();
                channel.delete();
                rs.delete();
            }

            return true;
        }

        Channel listener = listenerMap.get(rs.getStr("listener_id"));
        if (listener == null) {
            return true;
        }

        try {
            //关闭客户端连接
            String listener_id = listener.id().asShortText();
            // Finds every handler that carries this listener's id; client handlers got it in
            // `newClientAccepted`. The listener's own record is skipped by the id comparison
            // below.
            RecordSet handlers = rs.find(Filter.equal("listener_id", listener_id), null, null, null);
            for (RecordSet handler : handlers) {
                if (!handler.getId().equals(rs.getId())) {
                    Channel client_channel = channelMap.get(handler.getStr("client_channel_id"));
                    if (client_channel != null && client_channel.isOpen()) {
                        clientDisconnected(rs, client_channel);
                        client_channel.close();
                    }
                }
            }
            //关闭侦听器
            listener.close().sync();
            String stopCallBackModel = channel.getStr("stop_callback_model");
            String stopCallBackService = channel.getStr("stop_callback_service");

            if (StringUtils.isNotBlank(stopCallBackModel) && StringUtils.isNotBlank(stopCallBackService)) {
                rs.getMeta().get(stopCallBackModel).call(stopCallBackService, channel.getStr("client_id"));
            }

            return true;
        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task MqttServerHandler.stop");
            return false;
        } finally {
            // A server channel is registered on the boss group, so this shuts down the listener's
            // single boss event loop. It runs even when the wait was interrupted.
            EventLoopGroup eventLoopGroup = listener.eventLoop();
            eventLoopGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    /**
     * Empty; called through `rs.call` right after a successful plain bind.
     */
    public void onServerStart(RecordSet rs, String sessionId) {

    }

    /**
     * Empty; the `startWithCert` counterpart of `onServerStart`.
     */
    public void onServerStartMqtts(RecordSet rs, String sessionId) {

    }

    /**
     * Empty; called through `rs.call` after the listener has closed, before the records are
     * deleted.
     */
    public void onServerStop(RecordSet rs, String sessionId) {

    }

    /**
     * Runs when a client connects. It first ends any existing sessions for the same client id,
     * then creates a client channel record and a handler record. It registers the Netty channel,
     * sends the CONNACK, and only after the write succeeds fires the accept hooks.
     */
    public void newClientAccepted(RecordSet rs, Channel ch, String clientId, ChannelHandlerContext ctx) {

        RecordSet manageRs = rs.getMeta().get("net_manager");
        RecordSet logRs = rs.getMeta().get("iiot_log_loki");
        // A non-null result means sessions for this client id already exist; the loop below treats
        // each one as a session to be replaced.
        Object sessionTemp = manageRs.call("findSessions", "netty_channel", null, "1", clientId);
        logger.info("通讯服务-->mqtt_server_handler接收新会话，当前客户端ID:{} 是否存在旧会话：{}", clientId, sessionTemp != null);
        InetSocketAddress address = (InetSocketAddress) ch.remoteAddress();
        String remote_ip = address.getHostString();
        int remote_port = address.getPort();
        
        // 检查是否有真实IP信息（通过代理或负载均衡器传递）
        io.netty.util.AttributeKey<String> ipKey = io.netty.util.AttributeKey.valueOf("clientIp");
        io.netty.util.AttributeKey<Integer> portKey = io.netty.util.AttributeKey.valueOf("clientPort");
        // When the `clientIp` attribute is present and not blank, it and `clientPort` replace the
        // socket's peer address. This matters for connections that arrive through a proxy.
        if (ch.hasAttr(ipKey)) {
            String realIp = ch.attr(ipKey).get();
            if (StringUtils.isNotBlank(realIp)) {
                remote_ip = realIp;
                remote_port = ch.attr(portKey).get();
            }
        }
        boolean isReconnectOnline = false;
        if (sessionTemp != null) {
            isReconnectOnline = true;
            RecordSet mqttSessions = (RecordSet) sessionTemp;
            for (RecordSet mqttSession : mqttSessions) {
                // 根据会话Id获取通道信息
                RecordSet getHandler = (RecordSet) mqttSession.call("getHandler");
                if (!Objects.isNull(getHandler) && getHandler.any()) {
                    String channelId = getHandler.getStr("client_channel_id");
                    Channel client_channel = channelMap.get(channelId);
                    if (client_channel != null ) {
                        // Marks the old connection before its session exits, so that
                        // `clientDisconnected` on that channel reports `isReconnectOnline` as
                        // true.
                        client_channel.attr(io.netty.util.AttributeKey.valueOf("is_reconnect_online")).set(true);
                    }
                }
                String oldIp = mqttSession.getStr("remote_ip");
                Integer oldPort = mqttSession.getInt("remote_port");
                KeyLogUtils.warn(logRs, String.format("通讯服务-->同一客户端在不同机器运行，新的客户端（%s:%s）把旧的客户端（%s:%s）挤下线了", remote_ip, remote_port, oldIp, oldPort));
                mqttSession.call("exit");
                logger.info("通讯服务-->mqtt_server_handler接收新会话，退出旧会话");
            }
        }
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null || !channel.any()) {
            logger.error("通讯服务-->mqtt_server_handler找不到mqtt服务端处理器的通道信息：{}", rs.getId());
            return;
        }

        // Copies selected columns of the listener's channel record as a template. The `id` is
        // removed so that `create` makes a new record instead of reusing the listener's.
        List<Map<String, Object>> list = channel.read(Arrays.asList("protocol_type", "type", "local_ip", "local_port", "role", "flag"));
        Map<String, Object> channelCreateMap = list.get(0);
        channelCreateMap.remove("id");
        HashMap<String, Object> temp = new HashMap<>(channelCreateMap);
        temp.put("remote_ip", remote_ip);
        temp.put("remote_port", remote_port);
        temp.put("handler_model_name", "mqtt_server_handler");
        temp.put("is_listener", false);
        temp.put("is_connected", true);
        temp.put("is_running", true);
        temp.put("client_id", clientId);
        temp.put("is_reconnect_online", isReconnectOnline);
        // `is_listener` false is what later sends `stop` down the single-client path for this
        // record.
        RecordSet client_netty_channel = rs.getMeta().get("netty_channel").create(temp);
        logger.info("通讯服务-->mqtt_server_handler创建新会话，数据【{}】", JSON.toJSONString(temp));
        client_netty_channel.call("init");
        RecordSet handler = (RecordSet) client_netty_channel.call("getHandler");
        // Copying the listener id onto the client handler is what lets `stop` on the listener find
        // and close this connection.
        handler.set("listener_id", rs.get("listener_id"));
        String cid = ch.id().asShortText();
        handler.set("client_channel_id", cid);
        // The channel is registered before `open` runs and before the CONNACK is sent, so
        // `publish` on this handler already works inside those calls.
        channelMap.put(cid, ch);
        client_netty_channel.call("open");
        // 需要先把结果返回给客户端，再回调onNewClientAccepted()
        Map<String, Object> extendArgs = new HashMap<>();
        extendArgs.put("isReconnectOnline", isReconnectOnline);
        extendArgs.put("remote_ip", remote_ip);
        // The CONNACK is written first, and the hooks run in the write listener only after it
        // succeeds. On failure only an error is logged; the records and map entry created above
        // stay in place.
        ChannelFuture channelFuture = ctx.writeAndFlush(Message.getMqttAcceptedAckMessage());
        channelFuture.addListener(future -> {
            if (future.isSuccess()) {
                try {
                    rs.call("onNewClientAccepted", client_netty_channel.getId(), extendArgs);
                } catch (Exception e) {
                    logger.error("onNewClientAccepted 发生异常, channelId:{},extendArgs:{}", client_netty_channel.getId() ,extendArgs, e);
                }

                String connectedCallBackModel = channel.getStr("connected_callback_model");
                String connectedCallBackService = channel.getStr("connected_callback_service");

                if (StringUtils.isNotBlank(connectedCallBackModel) && StringUtils.isNotBlank(connectedCallBackService)) {
                    rs.getMeta().get(connectedCallBackModel).call(connectedCallBackService, clientId);
                }
            } else {
                logger.error("MQTT连接异常，客户端id:{}", clientId, future.cause());
            }
        });
    }

    /**
     * Cleans up one client connection. It finds the handler by Netty channel id, marks the session
     * record as not connected, and calls `onClientDisconnected` with the reason and reconnect
     * flag. It then drops the map entries and topic links, deletes both records, and finally fires
     * the configured disconnect callback.
     */
    public void clientDisconnected(RecordSet rs, Channel ch) {
        String channelId = ch.id().asShortText();
        logger.info("通讯服务-->mqtt_server_handler-->clientDisconnected执行,channelId：{}", channelId);
        // Limited to one match, since each client channel id belongs to exactly one handler.
        RecordSet handler = rs.find(Filter.equal("client_channel_id", channelId), 1, 0, "");
        if (Objects.isNull(handler) || !handler.any()) {
            logger.warn("通讯服务-->mqtt_server_handler-->clientDisconnected未找到相关handler");
            return;
        }
        RecordSet session = (RecordSet) handler.call("getChannel");
        if (session == null) {
            logger.warn("通讯服务-->mqtt_server_handler-->clientDisconnected未找到相关session");
            return;
        }

        io.netty.util.AttributeKey<String> disconnectReasonKey = io.netty.util.AttributeKey.valueOf("disconnect_reason");
        String disconnectReason = ch.attr(disconnectReasonKey).get();

        io.netty.util.AttributeKey<Boolean> isReconnectOnlineKey = io.netty.util.AttributeKey.valueOf("is_reconnect_online");
        // Null unless `newClientAccepted` marked this channel while handing its client id to a
        // newer connection.
        Boolean isReconnectOnline = ch.attr(isReconnectOnlineKey).get();
        logger.info("clientDisconnected-->disconnectReason离线原因:" + disconnectReason);
        logger.info("clientDisconnected-->isReconnectOnline是否再上线:" + isReconnectOnline);
        session.set("is_connected", false);
        session.set("is_running", false);
        Map<String, Object> extendArgs = new HashMap<>();
        extendArgs.put("isReconnectOnline", isReconnectOnline);
        extendArgs.put("disconnectReason", disconnectReason);
        try {
            // Errors from the hook are logged and not rethrown, so the cleanup below always runs.
            rs.call("onClientDisconnected", session.getId(), extendArgs);
        } catch (Exception e) {
            logger.error("onClientDisconnected 发生异常, sessionId:{},extendArgs:{}", session.getId(), extendArgs, e);
        }

        channelMap.remove(handler.getStr("client_channel_id"));
        // Removes the handler from both topic maps so they stay mirrored. Topic keys stay in
        // `topicHandlerMap` even when their handler set becomes empty.
        Set<String> topics = handlerTopicMap.get(handler.getId());
        if (CollectionUtils.isNotEmpty(topics)) {
            for (String topic : topics) {
                topicHandlerMap.get(topic).remove(handler.getId());
            }
            handlerTopicMap.remove(handler.getId());
        }
        session.delete();
        handler.delete();
        String disconnectedCallBackModel = session.getStr("disconnected_callback_model");
        String disconnectedCallBackService = session.getStr("disconnected_callback_service");
        if (StringUtils.isNotBlank(disconnectedCallBackModel) && StringUtils.isNotBlank(disconnectedCallBackService)) {
            rs.getMeta().get(disconnectedCallBackModel).call(disconnectedCallBackService, session.getStr("client_id"));
        }
    }

    public void beforeClientDisconnect(RecordSet rs, String sessionId, String reasonCode, Boolean isDisconnectLogging){

    }

    public void onNewClientAccepted(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {

    }

    public void onClientDisconnected(RecordSet rs, String sessionId, Map<String, Object> extendArgs) {

    }

    /**
     * Send data to the client.
     */
    public void send(RecordSet rs, byte[] buffer) {
        // Publishes on the topic "default" with QoS 1 and no retain flag.
        publish(rs,buffer, "default", MqttQoS.AT_LEAST_ONCE.value(), false);
    }

    /**
     * Sends one PUBLISH to this handler's client. It silently does nothing for a blank topic, a
     * null or empty payload, or a connection that is missing or closed. Send errors are logged and
     * not thrown.
     */
    public void publish(RecordSet rs, byte[] buffer, String topic, int qos, boolean isRetain) {
        if (StringUtils.isBlank(topic) || buffer == null || buffer.length <= 0) {
            return;
        }
        try {
            Channel channel = channelMap.get(rs.getStr("client_channel_id"));
            if (channel != null && channel.isOpen()) {
                MqttFixedHeader fixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.valueOf(qos), isRetain, 2);
                // The packet id comes from `UniqueIdGenerator` and not from a per-connection
                // counter.
                MqttPublishVariableHeader variableHeader = new MqttPublishVariableHeader(topic, UniqueIdGenerator.getId());
                // The payload is copied into a new direct buffer, and the message passed to
                // `writeAndFlush` owns it, so the caller's array can be reused afterwards.
                ByteBuf byteBuf = Unpooled.directBuffer();
                byteBuf.writeBytes(buffer);
                MqttPublishMessage message = new MqttPublishMessage(fixedHeader, variableHeader, byteBuf);
                channel.writeAndFlush(message);
            }
        } catch (Exception ex) {
            logger.error("通讯服务-->发布消息发送异常：", ex);
        }
    }

    /**
     * Receive a message from client.
     */
    public void receive(RecordSet rs, String topic, byte[] buffer) {
        // Order of work: the `onReceive` hook, then forwarding to the handlers registered for the
        // topic, then the configured receive callback. A missing channel record stops only the
        // callback step.
        rs.call("onReceive", topic, buffer);
        rs.call("publishToSubSession", topic, buffer);
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->receive找不到MQTT客户端处理器【{}】的通道信息", rs.getId());
            return;
        }
        String receiveCallBackModel = channel.getStr("receive_callback_model");
        String receiveCallBackService = channel.getStr("receive_callback_service");

        if (StringUtils.isNotBlank(receiveCallBackModel) && StringUtils.isNotBlank(receiveCallBackService)) {
            rs.getMeta().get(receiveCallBackModel).call(receiveCallBackService, channel.getStr("client_id"), topic, buffer);
        }
    }

    public void onReceive(RecordSet rs, String topic, byte[] buffer) {

    }

    /**
     * Handles a ping from a client connection. It finds the handler and session by Netty channel
     * id and returns quietly when either is gone, which happens after a connection was closed
     * abnormally.
     */
    public void ping(RecordSet rs, Channel ch) {
        try {
            String client_channel_id = ch.id().asShortText();
            // 如果连接被异常关闭，根据通道找的关联handler数据为空
            RecordSet handler = rs.find(Filter.equal("client_channel_id", client_channel_id), 1, 0, null);
            if (Objects.isNull(handler) || !handler.any()) {
                return;
            }
            // 根据handler 找关联session
            RecordSet session = (RecordSet) handler.call("getChannel");
            if (session == null || !session.any()) {
                return;
            }
            String client_id = session.getStr("client_id");
            logger.info("ping执行：客户端ID：{}", client_id);
            try {
                // `onPing` runs through `callAsync`, and errors raised by that call are logged and
                // do not disturb the connection.
                rs.callAsync("onPing", client_id);
            } catch (Exception e) {
                logger.error("通讯服务，MQTT的PING服务异常,影响业务ping相关功能。客户端id:{}", client_id, e);
            }
        } catch (Exception e1) {
            logger.error("通讯服务，MQTT的PING服务异常,影响业务ping相关功能。", e1);
        }
    }

    /**
     * Empty; receives the client id of each ping.
     */
    public void onPing(RecordSet rs, String clientId) {

    }

    /**
     * 发布数据到子会话
     *
     * @param rs     server_handler记录集
     * @param topic  主题
     * @param buffer 消息载荷
     */
    public void publishToSubSession(RecordSet rs, String topic, byte[] buffer) {
        // Matches the topic by exact string, so MQTT wildcards have no effect. Each registered
        // handler receives the payload at QoS 0 without the retain flag, through its own
        // `publish`.
        Set<String> handlerIds = topicHandlerMap.get(topic);
        if (CollectionUtils.isNotEmpty(handlerIds)) {
            for (String handlerId : handlerIds) {
                rs.browse(handlerId).call("publish", buffer, topic, 0, false);
            }
        }
    }

    /**
     * 增加发布主题
     *
     * @param rs    server_handler记录集
     * @param topic 发布topic
     */
    public void addTopic(RecordSet rs, String topic) {
        if (StringUtils.isBlank(topic)) {
            return;
        }
        // Updates both maps so each side mirrors the other. The concurrent key sets ignore a topic
        // that is added twice.
        handlerTopicMap.computeIfAbsent(rs.getId(), k -> ConcurrentHashMap.newKeySet()).add(topic);
        topicHandlerMap.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet()).add(rs.getId());
    }

    /**
     * 移除发布主题
     *
     * @param rs    server_handler记录集
     * @param topic 发布topic
     */
    public void removeTopic(RecordSet rs, String topic) {
        if (StringUtils.isBlank(topic)) {
            return;
        }
        // Removes the link from both sides but leaves empty sets and keys in place, so
        // `getStaticCount` still counts them.
        if (handlerTopicMap.containsKey(rs.getId())) {
            handlerTopicMap.get(rs.getId()).remove(topic);
        }
        if (topicHandlerMap.containsKey(topic)) {
            topicHandlerMap.get(topic).remove(rs.getId());
        }
    }
}
