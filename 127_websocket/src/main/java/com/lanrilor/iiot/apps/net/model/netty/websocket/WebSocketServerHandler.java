/*
 * Runs a Netty WebSocket server as a data model: start builds a plain or TLS pipeline from the
 * settings of the handler's channel record, binds the port and blocks until the listener closes,
 * then deletes its records. Each accepted connection gets its own netty_channel record and handler
 * record, and its Netty channel is registered in channelMap under its short id. send and stop look
 * up live channels by the ids stored on these records. The two static maps are shared by every
 * record in the JVM, and start must have stored listener_id before clients are accepted, because
 * newClientAccepted copies that id onto each client handler.
 */
package com.lanrilor.iiot.apps.net.model.netty.websocket;

import com.lanrilor.iiot.apps.net.common.websocket.NettyWebSocketServerHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "websocket_server_handler"
        , parent = "net_handler"
        , displayName = "websocket服务端处理器"
        , type = SDK.Model.ModelType.Data)
public class WebSocketServerHandler extends Model {
    /**
     * Shared by every instance; messages are tagged with the channel or handler record id so the
     * log can be traced back to a record.
     */
    static final Logger logger = LoggerFactory.getLogger(WebSocketServerHandler.class);
    /**
     * Holds the short text of the listening Netty channel id; it is the key into listenerMap, and
     * stop looks up every client handler of a server by this indexed value.
     */
    static Property listener_id = Property.String().displayName("侦听通道的nettyChannelId").isDbIndex();
    /**
     * Set only on per-client handler records, with the accepted channel's short id; send, stop and
     * clientDisconnected use it to reach the live channel in channelMap.
     */
    static Property client_channel_id = Property.String().displayName("客户端通道的nettyChannelId").isDbIndex();

    //Websocket服务端监听通道id:监听通道
    static final Map<String, Channel> listenerMap = Collections.synchronizedMap(new HashMap<>());

    //Websocket服务端客户端通道id:客户端通道
    static final Map<String, Channel> channelMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Reports the two registry sizes, for example {channelMap=3, listenerMap=1} for one server
     * with three open clients; the record argument is not read.
     */
    @SDK.MethodService(name = "getStaticCount",auth = "getStaticCount")
    public Map<String,Integer> getStaticCount(RecordSet rs) {
        Map<String,Integer> result = new HashMap<>();
        result.put("channelMap",channelMap.size());
        result.put("listenerMap",listenerMap.size());
        return result;
    }

    /**
     * The loop holds the channelMap lock because iterating a synchronized map's entry set is not
     * guarded by the wrapper itself. For each client it reports the message count in the outbound
     * buffer and, under the pendingBytes label, the value of bytesBeforeUnwritable, which is the
     * room left before the channel becomes unwritable.
     */
    @SDK.MethodService(name = "getStaticOutboundBuffer")
    public Map<String,String> getStaticOutboundBuffer(RecordSet rs) {
        Map<String,String> result = new HashMap<>();
        synchronized (channelMap) {
            for (Map.Entry<String, Channel> stringChannelEntry : channelMap.entrySet()) {
                String key = stringChannelEntry.getKey();
                Channel channel = stringChannelEntry.getValue();
                int pendingSize = channel.unsafe().outboundBuffer().size();
                long pendingBytes = channel.bytesBeforeUnwritable();
                String msg = String.format("待发送消息数量pendingSize:%s 待发送字节数pendingBytes:%s", pendingSize,pendingBytes);
                result.put(key,msg);
            }
        }
        return result;
    }

    /**
     * If this record's listener_id already maps to a live listener, the call returns at once, so a
     * second start does not bind twice.
     */
    public void start(RecordSet rs) {
        Channel listener = listenerMap.get(rs.getStr("listener_id"));
        if (listener != null)
            return;

        // The channel record supplies port, route, protocol and thread count; without it nothing
        // is started.
        RecordSet channel = rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->找不到Websocket服务端处理器【{}】的通道信息", rs.getId());
            return;
        }
        int port = channel.getInt("local_port");
        String route = channel.getStr("route");
        String protocolType = channel.getStr("protocol_type");  //协议类型：wss，ws
        int threadNum = channel.getInt("thread_num");
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        // One boss thread accepts connections and thread_num threads serve client I/O; a
        // thread_num of 0 makes Netty pick its default thread count.
        final EventLoopGroup boosGroup = new NioEventLoopGroup(1);
        final EventLoopGroup workerGroup = new NioEventLoopGroup(threadNum);
        try {
            // https
            if ("wss".equals(protocolType)) {
                // 配置 SSL.
                SelfSignedCertificate ssc = new SelfSignedCertificate();
                // self signed certificate
                final SslContext sslCtx = SslContextBuilder
                        .forServer(ssc.certificate(), ssc.privateKey())
                        .build();

                //初始化服务端可连接队列,指定了队列的大小
                serverBootstrap.group(boosGroup, workerGroup).channel(NioServerSocketChannel.class)
                        .option(ChannelOption.SO_BACKLOG, 4096)
                        .childOption(ChannelOption.TCP_NODELAY, true)
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            //设置业务逻辑处理类
                            @Override
                            protected void initChannel(SocketChannel socketChannel) {
                                // The TLS handler comes first so that every later handler sees
                                // decrypted bytes. HTTP messages are aggregated up to 65535*100 =
                                // 6,553,500 bytes, and after 130 seconds without a read
                                // HeartbeatHandler closes the connection. Inbound messages reach
                                // NettyWebSocketServerHandler before the protocol handler, which
                                // accepts any path that starts with route.
                                final ChannelPipeline pipeline = socketChannel.pipeline();
                                pipeline.addLast(sslCtx.newHandler(socketChannel.alloc()))
                                        .addLast(new HttpServerCodec())
                                        .addLast(new HttpObjectAggregator(65535 * 100))
                                        .addLast(new ChunkedWriteHandler())
                                        .addLast(new IdleStateHandler(130, 0, 0))
                                        .addLast(new HeartbeatHandler())
                                        .addLast(new NettyWebSocketServerHandler(rs))
                                        .addLast(new WebSocketServerProtocolHandler(route, true));
                            }
                        });
            }
            else {
                //初始化服务端可连接队列,指定了队列的大小
                serverBootstrap.group(boosGroup, workerGroup).channel(NioServerSocketChannel.class)
                        .option(ChannelOption.SO_BACKLOG, 4096)
                        .childOption(ChannelOption.TCP_NODELAY, true)
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            //设置业务逻辑处理类
                            @Override
                            protected void initChannel(SocketChannel socketChannel) {
                                // Same order as the TLS pipeline, without the SSL handler.
                                final ChannelPipeline pipeline = socketChannel.pipeline();
                                pipeline.addLast(new HttpServerCodec())
                                        .addLast(new HttpObjectAggregator(65535 * 100))
                                        .addLast(new ChunkedWriteHandler())
                                        .addLast(new IdleStateHandler(130, 0, 0))
                                        .addLast(new HeartbeatHandler())
                                        .addLast(new NettyWebSocketServerHandler(rs))
                                        .addLast(new WebSocketServerProtocolHandler(route, true));
                            }
                        });
            }

            // The start callback runs before bind, so it fires even if binding then fails.
            final String startCallBackModel = channel.getStr("start_callback_model");
            final String startCallBackService = channel.getStr("start_callback_service");
            if (StringUtils.isNotBlank(startCallBackModel) && StringUtils.isNotBlank(startCallBackService)) {
                rs.getMeta().get(startCallBackModel).call(startCallBackService, channel.getStr("client_id"));
            }
            // Blocks until the port is bound, and only then marks the channel as running.
            ChannelFuture channelFuture = serverBootstrap.bind(port).sync();
            channel.set("is_running", true);
            listener = channelFuture.channel();
            // The short id is saved both on the record and in listenerMap, so that stop, a
            // repeated start and newClientAccepted can all find this listener.
            String lid = listener.id().asShortText();
            rs.set("listener_id", lid);
            listenerMap.put(lid, listener);
            rs.call("onServerStart", channel.getId());
            // The calling thread waits here for the whole life of the server; stop closing the
            // listener is what lets the cleanup below run.
            listener.closeFuture().sync();
            // Cleanup after a normal close: clear the flag, run the stop hook, unregister, then
            // delete both the channel record and this handler record.
            channel.set("is_running", false);
            rs.call("onServerStop", channel.getId());
            listenerMap.remove(lid);
            channel.delete();
            rs.delete();
        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task WebSocketServerHandler.start");
            listenerMap.remove(rs.getStr("listener_id"));
            channel.set("is_running", false);
        } catch (CertificateException | SSLException e) {
            logger.error("通讯服务-->https证书异常");
        } finally {
            // Runs on every exit path, so both event loop groups are released even after an error.
            boosGroup.shutdownGracefully().syncUninterruptibly();
            workerGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    /**
     * Returns true when there is nothing left to stop, and false only when interrupted while
     * waiting for the listener to close.
     */
    public Boolean stop(RecordSet rs) {
        RecordSet channel = rs.call("getChannel");
        if (channel == null) {
            return true;
        }
        Boolean isListener = channel.getBoolean("is_listener");
        // For a client record, only that client's channel is closed, and only while it is still
        // open.
        if (!isListener) {  //断开连接客户端
            Channel client_channel = channelMap.get(rs.getStr("client_channel_id"));
            if (client_channel != null && client_channel.isOpen()) {
                client_channel.close();
                channel.set("is_running", false);
            }
            return true;
        }
        Channel listener = listenerMap.get(rs.getStr("listener_id"));
        if (listener == null) {
            return true;
        }
        try {
            //关闭所有客户端管道
            String listener_id = listener.id().asShortText();
            // Finds every handler bound to this listener and calls exit on each one's channel
            // record, skipping this record itself, before the listener is closed.
            RecordSet handlers = rs.find(Filter.equal("listener_id", listener_id), null, null, null);
            for (RecordSet handler : handlers) {
                if (!handler.getId().equals(rs.getId())) {
                    RecordSet temp_channel = handler.call("getChannel");
                    if (temp_channel != null) {
                        temp_channel.call("exit");
                    }
                }
            }
            // Waiting for the close also releases the closeFuture wait in start, which then runs
            // its own cleanup.
            listener.close().sync();
            final String stopCallBackModel = channel.getStr("stop_callback_model");
            final String stopCallBackService = channel.getStr("stop_callback_service");
            if (StringUtils.isNotBlank(stopCallBackModel) && StringUtils.isNotBlank(stopCallBackService)) {
                rs.getMeta().get(stopCallBackModel).call(stopCallBackService, channel.getStr("client_id"));
            }
            return true;
        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task WebSocketServerHandler.stop");
            return false;
        } finally {
            // The listener's event loop comes from the single-thread boss group, so this shuts
            // down the accept thread.
            final EventLoopGroup eventLoopGroup = listener.eventLoop();
            eventLoopGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    /**
     * Empty hook that start calls through rs.call with the channel record id once the port is
     * bound.
     */
    public void onServerStart(RecordSet rs, String sessionId) {
    }

    /**
     * Empty hook that start calls after the listener has closed.
     */
    public void onServerStop(RecordSet rs, String sessionId) {
    }

    /**
     * Builds the records for one accepted connection from the server's channel record, then
     * registers the Netty channel.
     */
    public void newClientAccepted(RecordSet rs, Channel ch, String clientId) {
        RecordSet channel = rs.call("getChannel");
        if (channel == null || !channel.any()) {
            logger.error("通讯服务-->找不到websocket服务端处理器的通道信息：{}", rs.getId());
            return;
        }
        final InetSocketAddress address = (InetSocketAddress) ch.remoteAddress();

        String remote_ip = address.getHostString();
        int remote_port = address.getPort();

        // The read returns one map per record, and only the first is used. Its id is removed so
        // that create makes a new record instead of reusing the server's id.
        List<Map<String, Object>> list = channel.read(Arrays.asList("protocol_type", "type", "local_ip", "local_port", "role", "flag", "disconnected_callback_model", "disconnected_callback_service"));
        Map<String, Object> channelCreateMap = list.get(0);
        channelCreateMap.remove("id");
        HashMap<String, Object> temp = new HashMap<>(channelCreateMap);
        temp.put("remote_ip", remote_ip);
        temp.put("remote_port", remote_port);
        temp.put("handler_model_name", "websocket_server_handler");  //NettyChannel 存在其子类,则需要设置下正确的Model
        temp.put("is_listener", false);
        temp.put("is_connected", true);
        temp.put("is_running", true);
        // client_id is set only when one is supplied; otherwise the new record keeps whatever
        // create assigns.
        if(clientId!=null){
            temp.put("client_id", clientId);
        }

        RecordSet client_netty_channel = rs.getMeta().get("netty_channel").create(temp);
        client_netty_channel.call("init");

        RecordSet handler = client_netty_channel.call("getHandler");
        // Copying the server's listener_id lets stop find this client, and the short channel id is
        // put into channelMap before open so that send can reach the channel at once.
        handler.set("listener_id", rs.get("listener_id"));
        String cid = ch.id().asShortText();
        handler.set("client_channel_id", cid);
        channelMap.put(cid, ch);
        client_netty_channel.call("open");

        rs.call("onNewClientAccepted", client_netty_channel.getId());

        // The connected callback receives the client_id of the new client record, not the
        // server's.
        final String connectedCallBackModel = channel.getStr("connected_callback_model");
        final String connectedCallBackService = channel.getStr("connected_callback_service");
        if (StringUtils.isNotBlank(connectedCallBackModel) && StringUtils.isNotBlank(connectedCallBackService)) {
            rs.getMeta().get(connectedCallBackModel).call(connectedCallBackService, client_netty_channel.getStr("client_id"));
        }
    }

    /**
     * Finds the client handler by the channel's short id, limited to one record, and tears the
     * client down in order: flags, hook, exit, unregister, then delete both records.
     */
    public void clientDisconnected(RecordSet rs, Channel ch) {

        RecordSet handler = rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        RecordSet session = handler.call("getChannel");
        if (session == null) return;
        session.set("is_connected", false);
        session.set("is_running", false);
        rs.call("onClientDisconnected", session.getId());
        session.call("exit");
        channelMap.remove(handler.getStr("client_channel_id"));
        session.delete();
        handler.delete();

        // The callback settings and client_id are read from the client record, which copied them
        // from the server's channel in newClientAccepted.
        final String disconnectedCallBackModel = session.getStr("disconnected_callback_model");
        final String disconnectedCallBackService = session.getStr("disconnected_callback_service");
        if (StringUtils.isNotBlank(disconnectedCallBackModel) && StringUtils.isNotBlank(disconnectedCallBackService)) {
            rs.getMeta().get(disconnectedCallBackModel).call(disconnectedCallBackService, session.getStr("client_id"));
        }
    }

    /**
     * Empty hook that newClientAccepted calls with the new client record id.
     */
    public void onNewClientAccepted(RecordSet rs, String sessionId) {
    }

    /**
     * Empty hook that clientDisconnected calls with the client record id before it is deleted.
     */
    public void onClientDisconnected(RecordSet rs, String sessionId) {
    }

    /**
     * A null or empty buffer is ignored. Otherwise the bytes are decoded as UTF-8 and sent as one
     * text frame, so bytes that are not valid UTF-8 arrive as replacement characters.
     */
    public void send(RecordSet rs, byte[] buffer) {
        if (buffer == null || buffer.length <= 0)
            return;
        try {
            Channel channel = channelMap.get(rs.getStr("client_channel_id"));
            if (channel != null) {
                // Logs the channel state on every send, even when the channel turns out to be
                // closed.
                logger.info("ws send isOpen:" + channel.isOpen());
                logger.info("ws send isActive:" + channel.isActive());
            }
            if (channel != null && channel.isOpen()) {
                String message = new String(buffer, StandardCharsets.UTF_8);
                TextWebSocketFrame tws = new TextWebSocketFrame(message);
                channel.writeAndFlush(tws);
            }
        } catch (Exception ex) {
            logger.error("通讯服务-->发送消息异常：", ex);
        }
    }

    /**
     * Runs the onReceive hook first, then the receive callback with the client_id, topic and raw
     * bytes. Any exception is logged and not rethrown.
     */
    public void receive(RecordSet rs, String topic, byte[] buffer) {
        try {
            rs.call("onReceive", topic, buffer);

            //调用注册回调
            RecordSet channel = rs.call("getChannel");
            if (channel == null) {
                logger.error("通讯服务-->receive找不到Websocket客户端处理器【{}】的通道信息", rs.getId());
                return;
            }
            final String receiveCallBackModel = channel.getStr("receive_callback_model");
            final String receiveCallBackService = channel.getStr("receive_callback_service");
            if (StringUtils.isNotBlank(receiveCallBackModel) && StringUtils.isNotBlank(receiveCallBackService)) {
                rs.getMeta().get(receiveCallBackModel).call(receiveCallBackService, channel.getStr("client_id"), topic, buffer);
            }
        } catch (Exception e) {
            logger.error("通讯服务-->websocket_server_handler接收消息异常：", e);
        }
    }

    /**
     * Empty hook called first by receive with the topic and raw bytes.
     */
    public void onReceive(RecordSet rs, String topic, byte[] buffer) {

    }

}
