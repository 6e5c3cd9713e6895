/*
 * Runs a Netty WebSocket server for a record-backed handler model and keeps its live sockets in
 * two static maps keyed by Netty's short channel id text. start builds the pipeline from the
 * handler's channel record, binds the port, stores the listener id, and then blocks until the
 * listener closes, after which it runs the stop hooks and deletes the records. newClientAccepted
 * creates a netty_channel record for each accepted socket and links that socket's handler to both
 * the listener id and the socket id. clientDisconnected undoes that link. send and stop find
 * sockets through client_channel_id or listener_id, and receive forwards incoming data to
 * onReceive and to an optional configured callback.
 */
package com.lanrilor.iiot.apps.net.model.netty.websocket;

import com.lanrilor.iiot.apps.net.common.websocket.NettyWebSocketServerHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.StringProperty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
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
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the class as a data model under net_handler; its records are handler rows that the two
 * indexed id fields below tie to live Netty channels.
 */
@SDK.Model(name = "websocket_server_handler", parent = "net_handler", displayName = "websocket服务端处理器", type = SDK.Model.ModelType.Data)

public class WebSocketServerHandler extends Model {
    static final Logger logger = LoggerFactory.getLogger(WebSocketServerHandler.class);
    /**
     * Short id text of the bound server channel; start writes it, and newClientAccepted copies it
     * onto every client handler so stop can find all handlers of one server with an equality
     * filter.
     */
    static Property listener_id = Property.String().displayName("侦听通道的nettyChannelId").isDbIndex();
    /**
     * Short id text of an accepted client socket, the key into channelMap used by send, stop and
     * clientDisconnected.
     */
    static Property client_channel_id = Property.String().displayName("客户端通道的nettyChannelId").isDbIndex();

    /**
     * Static, so every handler record in the process shares it; the synchronized wrapper protects
     * single get/put/remove calls, but iteration still needs an explicit lock on the map.
     */
    final static Map<String, Channel> listenerMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Accepted client sockets: newClientAccepted adds an entry and clientDisconnected removes it;
     * stop only closes the socket and leaves the entry in place.
     */
    final static Map<String, Channel> channelMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Diagnostic service that ignores rs and reports how many client sockets and listeners this
     * process currently tracks.
     */
    @SDK.MethodService(name = "getStaticCount", auth = "getStaticCount")
    public Map<String, Integer> getStaticCount(RecordSet rs) {
        Map<String, Integer> result = new HashMap<>();
        result.put("channelMap", channelMap.size());
        result.put("listenerMap", listenerMap.size());
        return result;
    }

    @SDK.MethodService(name = "getStaticOutboundBuffer")
    public Map<String, String> getStaticOutboundBuffer(RecordSet rs) {
        //待发送消息队列
        Map<String, String> result = new HashMap<>();
        // Holding the map's monitor is required while iterating a Collections.synchronizedMap;
        // otherwise a concurrent connect or disconnect can break the iteration.
        synchronized (channelMap) {
            for (Map.Entry<String, Channel> stringChannelEntry : channelMap.entrySet()) {
                String key = stringChannelEntry.getKey();
                Channel channel = stringChannelEntry.getValue();
                // Counts the messages still waiting in the channel's outbound buffer, read through
                // Netty's internal unsafe() API.
                int pendingSize = channel.unsafe().outboundBuffer().size();
                // Per Netty, this is the room left before the channel reaches its write-buffer
                // high water mark; it is 0 once the channel is unwritable.
                long pendingBytes = channel.bytesBeforeUnwritable();
                String msg = String.format("待发送消息数量pendingSize:%s 待发送字节数pendingBytes:%s", pendingSize, pendingBytes);
                result.put(key, msg);
            }
        }
        return result;
    }

    /**
     * 该方法真正执行websocket服务的启动
     *
     * @param rs
     */
    public void start(RecordSet rs) {
        //检查是否已经启动
        Channel listener = listenerMap.get(rs.getStr("listener_id"));
        // A listener already stored under this record's listener_id means a server from this
        // record is still bound, so nothing is started twice.
        if (listener != null) {
            return;//已启动
        }

        // The handler's channel record supplies the port, route, protocol, thread count and
        // callback names read below; without it nothing is started.
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            logger.error("通讯服务-->找不到Websocket服务端处理器【{}】的通道信息", rs.getId());
            return;
        }
        int port = channel.getInt("local_port");
        String route = channel.getStr("route");
        String protocolType = channel.getStr("protocol_type");

        //netty基础对象
        int threadNum = channel.getInt("thread_num");
        final ServerBootstrap serverBootstrap = new ServerBootstrap();
        // One boss thread accepts connections, and thread_num worker threads serve all clients; a
        // thread_num of 0 makes Netty use its default of twice the available processors.
        final EventLoopGroup boosGroup = new NioEventLoopGroup(1);
        final EventLoopGroup workerGroup = new NioEventLoopGroup(threadNum);
        // Both groups are shut down in finally, so their threads end however start leaves: after a
        // normal close, an interrupt, or a certificate error.
        try {
            // Only the exact string "wss" enables TLS, using a key pair generated anew on each
            // start; any other protocol_type, including null, gets the plain pipeline.
            if ("wss".equals(protocolType)) {
                final SelfSignedCertificate ssc = new SelfSignedCertificate();
                final SslContext sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
                serverBootstrap.group(boosGroup, workerGroup)
                        //设置server端通道类型
                        .channel(NioServerSocketChannel.class)
                        //设置TCP连接请求等待队列的中服务监听的通道个数
                        .option(ChannelOption.SO_BACKLOG, 4096)
                        //关闭Nagle算法,使数据包能够立即发送
                        .childOption(ChannelOption.TCP_NODELAY, true)
                        //设置表示服务监听通道连接后对应客户端通道的处理流程
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel socketChannel) {
                                ChannelPipeline pipeline = socketChannel.pipeline();
                                // The SSL handler comes first so that every later handler sees
                                // decrypted bytes; the aggregator and the WebSocket max frame size
                                // both allow 6553500 bytes per message.
                                pipeline.addLast(sslCtx.newHandler(socketChannel.alloc())).addLast(new HttpServerCodec()) //http解码器
                                        .addLast(new HttpObjectAggregator(6553500))//传输的是http，可以传输比较大的数据
                                        .addLast(new ChunkedWriteHandler())//方便大文件传输
                                        .addLast(new IdleStateHandler(0, 0, 130))//心跳检测，读写空闲超时
                                        .addLast(new HeartbeatHandler())//心跳处理器
                                        .addLast(new NettyWebSocketServerHandler(rs))//自定义数据处理器
                                        .addLast(new WebSocketServerProtocolHandler(route, null, false, 6553500, false, true))//这个用于处理websocket，它能将http协议升级为websocket协议
                                ;
                            }

                        });
            } else {
                // Same options and handlers as the wss branch minus the SSL handler; a change to
                // one pipeline has to be mirrored in the other.
                serverBootstrap.group(boosGroup, workerGroup)
                        //设置server端通道类型
                        .channel(NioServerSocketChannel.class)
                        //设置TCP连接请求等待队列的中服务监听的通道个数
                        .option(ChannelOption.SO_BACKLOG, 4096)
                        //关闭Nagle算法,使数据包能够立即发送
                        .childOption(ChannelOption.TCP_NODELAY, true)
                        //设置表示服务监听通道连接后对应客户端通道的处理流程
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel socketChannel) {
                                ChannelPipeline pipeline = socketChannel.pipeline();
                                pipeline
                                        .addLast(new HttpServerCodec()) //http解码器
                                        .addLast(new HttpObjectAggregator(6553500))//传输的是http，可以传输比较大的数据
                                        .addLast(new ChunkedWriteHandler())//方便大文件传输
                                        .addLast(new IdleStateHandler(0, 0, 130))//心跳检测，读写空闲超时
                                        .addLast(new HeartbeatHandler())//心跳处理器
                                        .addLast(new NettyWebSocketServerHandler(rs))//自定义数据处理器
                                        .addLast(new WebSocketServerProtocolHandler(route, null, false, 6553500, false, true))//这个用于处理websocket，它能将http协议升级为websocket协议
                                ;
                            }

                        });
            }
            // The start callback fires before bind, so it runs even when the bind that follows
            // fails.
            String startCallBackModel = channel.getStr("start_callback_model");
            String startCallBackService = channel.getStr("start_callback_service");
            if (StringUtils.isNotBlank(startCallBackModel) && StringUtils.isNotBlank(startCallBackService)) {
                // Both names must be non-blank; the model is looked up through rs.getMeta() and
                // the service receives the channel's client_id.
                rs.getMeta().get(startCallBackModel).call(startCallBackService, channel.getStr("client_id"));
            }

            //绑定到指定端口，侦听本机所有地址上该端口的连接
            ChannelFuture channelFuture = serverBootstrap.bind(port).sync();

            //服务端绑定后的状态，此时更新server handler的通道参数is_running为true，表示该通道handler已经启动了
            channel.set("is_running", true);

            //备份listener以供stop()时使用，加入listenerMap以表示server绑定成功
            listener = channelFuture.channel();
            // This short id text is the key shared by listenerMap and the record, letting stop and
            // later start calls on this record reach the bound channel.
            String lid = listener.id().asShortText();
            rs.set("listener_id", lid);
            // This entry is what the already-started check at the top of start looks for.
            listenerMap.put(lid, listener);

            //onServerStart回调
            rs.call("onServerStart", channel.getId());

            //block at here
            listener.closeFuture().sync();

            //服务侦听结束,更新server handler的通道参数is_running为false
            channel.set("is_running", false);
            //onServerStop回调
            rs.call("onServerStop", channel.getId());
            // The listener has closed, so the map entry, the channel record and this handler
            // record are all removed.
            listenerMap.remove(lid);
            channel.delete();
            rs.delete();
        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task WebSocketServerHandler.start");
            // On interrupt only the map entry and the running flag are reset; the records are
            // kept.
            listenerMap.remove(rs.getStr("listener_id"));
            channel.set("is_running", false);
        } catch (CertificateException | SSLException e) {
            // Only building the self-signed certificate or the SSL context throws these, so they
            // arise only in the wss branch, before any bind.
            logger.error("通讯服务-->https证书异常");
        } finally {
            // syncUninterruptibly waits for each group to terminate even if the thread is
            // interrupted.
            boosGroup.shutdownGracefully().syncUninterruptibly();
            workerGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    /**
     * stop:停止协议处理器
     * <p>
     * 1. 客户端通道:关闭channelMap中对应的netty channel.
     * 2. 侦听通道:退出同一侦听下的其他处理器通道,关闭listener,并调用停止回调.
     *
     * @param rs
     * @return
     */
    public Boolean stop(RecordSet rs) {
        // A missing channel record counts as already stopped.
        RecordSet channel = (RecordSet) rs.call("getChannel");
        if (channel == null) {
            return true;
        }
        // is_listener decides between closing one accepted client and shutting down the whole
        // server.
        Boolean isListener = channel.getBoolean("is_listener");
        if (!isListener) {
            // Client case: is_running is cleared only when an open socket was actually closed, and
            // true is returned either way.
            Channel client_channel = channelMap.get(rs.getStr("client_channel_id"));
            if (client_channel != null && client_channel.isOpen()) {
                client_channel.close();
                channel.set("is_running", false);
            }
            return true;
        }

        // No stored listener means no server from this record is bound in this process, which is
        // treated as success.
        Channel listener = listenerMap.get(rs.getStr("listener_id"));
        if (listener == null) {
            return true;
        }

        try {
            String listener_id = listener.id().asShortText();
            // Matches the client handlers that newClientAccepted tagged with this listener_id,
            // plus this record itself, which the loop skips.
            RecordSet handlers = rs.find(Filter.equal("listener_id", listener_id), null, null, null);
            for (RecordSet handler : handlers) {
                if (!handler.getId().equals(rs.getId())) {
                    RecordSet temp_channel = (RecordSet) handler.call("getChannel");
                    if (temp_channel != null)
                        temp_channel.call("exit");
                }
            }

            //直接关闭
            listener.close().sync();

            // The stop callback runs only after the listener has closed, receiving the channel's
            // client_id.
            String stopCallBackModel = channel.getStr("stop_callback_model");
            String stopCallBackService = channel.getStr("stop_callback_service");
            if (StringUtils.isNotBlank(stopCallBackModel) && StringUtils.isNotBlank(stopCallBackService)) {
                rs.getMeta().get(stopCallBackModel).call(stopCallBackService, channel.getStr("client_id"));
            }
            return true;

        } catch (InterruptedException e) {
            logger.debug("通讯服务-->interrupt task WebSocketServerHandler.stop");
            // False is returned only when the thread is interrupted while waiting for the close.
            return false;
        } finally {
            //关闭线程池
            EventLoopGroup eventLoopGroup = listener.eventLoop();
            // The server channel is registered on the one-thread boss group, so this shuts that
            // loop down; closing the listener also releases start from its blocking wait.
            eventLoopGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    /**
     * onServerStart回调,由start调起
     *
     * @param rs
     * @param sessionId
     */
    public void onServerStart(RecordSet rs, String sessionId) {
    }

    /**
     * onServerStop回调,由start结束调起
     *
     * @param rs
     * @param sessionId
     */
    public void onServerStop(RecordSet rs, String sessionId) {
    }

    /**
     * newClientAccepted新客户端接入
     * <p>
     * 1.创建客户端channel数据表项，并关联netty服务端侦听通道id
     * 2.绑定client通道与底层netty channel到channelMap
     * 3.打开client通道，调用netty_channel的open方法
     * 4.回调onNewClientAccepted
     *
     * @param rs
     * @param ch
     * @param clientId
     */
    public void newClientAccepted(RecordSet rs, Channel ch, String clientId) {
        RecordSet channel = (RecordSet) rs.call("getChannel");
        // A non-empty channel record is required because the new client record is built from its
        // fields.
        if (channel == null || !channel.any()) {
            logger.error("通讯服务-->找不到websocket服务端处理器的通道信息：{}", rs.getId());
            return;
        }
        // The remote address is read from the socket so that it can be stored on the client
        // record.
        InetSocketAddress address = (InetSocketAddress) ch.remoteAddress();
        String remote_ip = address.getHostString();
        int remote_port = address.getPort();
        // Only the listed transport and disconnect-callback fields are copied from the listener's
        // channel record, taking the first row returned by read.
        Map<String, Object> channelCreateMap = channel.read(Arrays.asList("protocol_type", "type", "local_ip", "local_port", "role", "flag", "disconnected_callback_model", "disconnected_callback_service")).get(0);

        // The id read alongside these fields is dropped so the new record does not carry the
        // listener record's id.
        channelCreateMap.remove("id");
        HashMap<String, Object> temp = new HashMap<>(channelCreateMap);
        temp.put("remote_ip", remote_ip);
        temp.put("remote_port", remote_port);
        // Names this model as the new channel's handler model; getHandler below returns that
        // handler record.
        temp.put("handler_model_name", "websocket_server_handler");//注册处理器头
        temp.put("is_listener", false);
        temp.put("is_connected", true);
        temp.put("is_running", true);
        // client_id is stored only when one is given.
        if (clientId != null)
            temp.put("client_id", clientId);

        RecordSet client_netty_channel = rs.getMeta().get("netty_channel").create(temp);

        //初始化client通道
        client_netty_channel.call("init");

        // getHandler is called after init, and its handler record receives the listener and socket
        // ids that stop, send and clientDisconnected look up.
        RecordSet handler = (RecordSet) client_netty_channel.call("getHandler");
        handler.set("listener_id", rs.get("listener_id"));

        //备份ch以供close使用,客户端建立后保存在channelMap中
        String cid = ch.id().asShortText();
        handler.set("client_channel_id", cid);
        // The socket is stored before open, so once the client channel is open, send and stop can
        // already reach it.
        channelMap.put(cid, ch);

        //client通道打开
        client_netty_channel.call("open");
        //回调
        rs.call("onNewClientAccepted", client_netty_channel.getId());
        // The connected callback names come from the listener's channel record, but the call
        // passes the new client's client_id.
        String connectedCallBackModel = channel.getStr("connected_callback_model");
        String connectedCallBackService = channel.getStr("connected_callback_service");
        if (StringUtils.isNotBlank(connectedCallBackModel) && StringUtils.isNotBlank(connectedCallBackService)) {
            rs.getMeta().get(connectedCallBackModel).call(connectedCallBackService, client_netty_channel.getStr("client_id"));
        }
    }

    /**
     * 一个客户端连接关闭，由netty回调调起
     * 1.调用netty handler处理客户端连接关闭
     * 2.回调onClientDisconnected
     *
     * @param rs
     * @param ch
     */
    public void clientDisconnected(RecordSet rs, Channel ch) {

        // Fetches at most one handler (limit 1, offset 0) by the socket's short id, the value
        // newClientAccepted stored.
        RecordSet handler = rs.find(Filter.equal("client_channel_id", ch.id().asShortText()), 1, 0, "");
        RecordSet session = (RecordSet) handler.call("getChannel");
        // Without a linked session record there is nothing to tear down.
        if (session == null) {
            return;
        }

        // The flags are cleared before onClientDisconnected, so the hook sees a record that still
        // exists but is marked disconnected.
        session.set("is_connected", false);
        session.set("is_running", false);

        // The hook runs before exit and delete so the client record's fields can still be read.
        rs.call("onClientDisconnected", session.getId());
        //关闭,并释放client channel
        session.call("exit");
        // The entry is removed using the id stored on the handler, which is the same short id used
        // in the lookup.
        channelMap.remove(handler.getStr("client_channel_id"));
        session.delete();
        handler.delete();
        // These callback names were copied onto the session record from the listener's record at
        // accept time.
        String disconnectedCallBackModel = session.getStr("disconnected_callback_model");
        String disconnectedCallBackService = session.getStr("disconnected_callback_service");
        if (StringUtils.isNotBlank(disconnectedCallBackModel) && StringUtils.isNotBlank(disconnectedCallBackService)) {
            rs.getMeta().get(disconnectedCallBackModel).call(disconnectedCallBackService, session.getStr("client_id"));
        }
    }

    /**
     * onNewClientAccepted回调，由newClientAccepted调起
     *
     * @param rs
     * @param sessionId
     */
    public void onNewClientAccepted(RecordSet rs, String sessionId) {
    }

    /**
     * onClientDisconnected回调，对用户可见，在断开连接结束前调起，这样可以使用client通道的原子字段取值
     *
     * @param rs
     * @param sessionId
     */
    public void onClientDisconnected(RecordSet rs, String sessionId) {
    }

    /**
     * 以文本帧向客户端发送消息
     *
     * @param rs
     * @param buffer
     */
    public void send(RecordSet rs, byte[] buffer) {
        // A null or empty buffer sends nothing.
        if (buffer == null || buffer.length <= 0) {
            return;
        }
        try {
            Channel channel = channelMap.get(rs.getStr("client_channel_id"));
            // When the socket is missing or already closed, the message is dropped without notice.
            if (channel != null && channel.isOpen()) {
                // The bytes are decoded as UTF-8, and invalid sequences become U+FFFD; for
                // example, bytes 0x68 0x69 are sent as the text frame "hi".
                String message = new String(buffer, StandardCharsets.UTF_8);
                TextWebSocketFrame tws = new TextWebSocketFrame(message);
                // writeAndFlush is asynchronous, so the catch only covers exceptions thrown while
                // building or queuing the frame, not failed writes.
                channel.writeAndFlush(tws);
            }
        } catch (Exception ex) {
            logger.error("通讯服务-->发送消息异常：", ex);
        }

    }

    /**
     * 处理接收到消息的数据
     *
     * @param rs
     * @param topic
     * @param buffer
     */
    public void receive(RecordSet rs, String topic, byte[] buffer) {
        // onReceive runs first, then the configured receive callback with client_id, topic and
        // buffer; an exception from either is logged and not passed to the caller.
        try {
            //调用onReceive回调
            rs.call("onReceive", topic, buffer);
            // The channel record is needed only for the callback names and client_id, so onReceive
            // has already run even when it is missing.
            RecordSet channel = (RecordSet) rs.call("getChannel");
            if (channel == null) {
                logger.error("通讯服务-->receive找不到Websocket客户端处理器【{}】的通道信息", rs.getId());
                return;
            }
            String receiveCallBackModel = channel.getStr("receive_callback_model");
            String receiveCallBackService = channel.getStr("receive_callback_service");
            if (StringUtils.isNotBlank(receiveCallBackModel) && StringUtils.isNotBlank(receiveCallBackService)) {
                // Both names must be non-blank; the model is looked up through rs.getMeta() like
                // the other callbacks.
                rs.getMeta().get(receiveCallBackModel).call(receiveCallBackService, channel.getStr("client_id"), topic, buffer);
            }
        } catch (Exception e) {
            logger.error("通讯服务-->websocket_server_handler接收消息异常：", e);
        }
    }

    /**
     * onReceive回调，对用户可见，在接收到消息的最顶层执行该回调
     *
     * @param rs
     * @param topic
     * @param buffer
     */
    public void onReceive(RecordSet rs, String topic, byte[] buffer) {
    }

}
