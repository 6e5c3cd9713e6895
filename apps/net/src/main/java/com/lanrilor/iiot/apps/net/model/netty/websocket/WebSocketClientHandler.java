/*
 * Manages outbound WebSocket client connections for records of this data model, with one Netty
 * event loop group and at most one live channel per record id, held in two static maps shared by
 * every instance. start reads connection settings from the record's channel record, builds a
 * handshaker and pipeline, and connects, routing any connect or handshake failure into
 * clientDisconnected. clientConnected stores the live channel and marks the channel record as
 * running. clientDisconnected either schedules a reconnect or tears everything down. send writes
 * UTF-8 text frames on the stored channel, receive forwards incoming data to onReceive and an
 * optional configured callback, and testConnection opens a throwaway connection only to probe
 * reachability.
 */
package com.lanrilor.iiot.apps.net.model.netty.websocket;

import com.lanrilor.iiot.apps.net.common.websocket.NettyWebSocketClientHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "websocket_client_handler", parent = "net_handler", displayName = "websocket客户端处理器", type = SDK.Model.ModelType.Data)
public class WebSocketClientHandler extends Model {
  private static final Logger logger = LoggerFactory.getLogger(com.lanrilor.iiot.apps.net.model.netty.websocket.WebSocketClientHandler.class);
  /**
   * Indexed field holding the short text form of the Netty channel id, written in clientConnected.
   */
  static Property client_channel_id = Property.String().displayName("客户端通道的nettyChannelId").isDbIndex();
  /**
   * Live channels keyed by record id; the synchronized wrapper makes each single get, put or
   * remove thread-safe. Entries are added in clientConnected and removed only by the teardown
   * branches of stop and clientDisconnected.
   */
  static final Map<String, Channel> channelMap = Collections.synchronizedMap(new HashMap<>());
  /**
   * Event loop groups keyed by record id, created lazily in start; because computeIfAbsent returns
   * an existing entry, a reconnect through start reuses the same group instead of creating
   * another.
   */
  static final Map<String, NioEventLoopGroup> groupMap = Collections.synchronizedMap(new HashMap<>());

  @SDK.MethodService(name = "getStaticCount", auth = "getStaticCount")
  public Map<String, Integer> getStaticCount(RecordSet rs) {
    Map<String, Integer> result = new HashMap<>();
    result.put("channelMap", channelMap.size());
    result.put("groupMap", groupMap.size());
    return result;
  }

  public void start(RecordSet rs) {
    RecordSet channel = rs.call("getChannel");
    // Without channel info nothing is created, so no group is added to groupMap.
    if (channel == null) {
      logger.error("通讯服务-->start找不到MQTT客户端处理器【{}】的通道信息", rs.getId());
      return;
    }
    String ip = channel.getStr("remote_ip");
    int port = channel.getInt("remote_port");
    String clientId = channel.getStr("client_id");
    String route = channel.getStr("route");
    Integer thread_num = channel.getInt("thread_num");
    // Thread count falls back to 2 when thread_num is null or not positive, e.g. 4 gives 4 threads
    // and 0 gives 2; it only applies when the group is first created for this id.
    NioEventLoopGroup group = groupMap.computeIfAbsent(rs.getId(), id ->
            new NioEventLoopGroup(thread_num !=null && thread_num > 0 ? thread_num : 2,
              new DefaultThreadFactory("netty-websocket-client")));
    WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(
            URI.create("ws://" + ip +":"+ port + route), WebSocketVersion.V13, null, true,
            new DefaultHttpHeaders().add("client-id", clientId),
            65535 * 100);
    // A fresh handler per start, bound to this record, so the handshake state of an earlier
    // attempt is not reused.
    NettyWebSocketClientHandler handler = new NettyWebSocketClientHandler(handshaker, rs);
    final Bootstrap b = new Bootstrap().group(group)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
            .handler(new ChannelInitializer<SocketChannel>() {
      @Override
      protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new HttpClientCodec())
                .addLast(new HttpObjectAggregator(65535 * 100))
                .addLast(WebSocketClientCompressionHandler.INSTANCE)
                .addLast("idleStateHandler", new IdleStateHandler(0, 0, 60))
                .addLast(handler);
      }
    });
    try {
      // The start callback runs before connecting, so it fires even when the connection later
      // fails.
      String start_callBack_model = channel.getStr("start_callback_model");
      String start_callBack_service = channel.getStr("start_callback_service");
      if (StringUtils.isNotBlank(start_callBack_model) && StringUtils.isNotBlank(start_callBack_service)) {
        rs.getMeta().get(start_callBack_model).call(start_callBack_service, channel.getStr("client_id"));
      }
      ChannelFuture channelFuture = b.connect(ip, port);
      // Runs on the event loop once the TCP connect completes; both a failed connect and a failed
      // handshake end in clientDisconnected, which decides between reconnecting and teardown.
      channelFuture.addListener((ChannelFutureListener) future -> {
        if (future.isSuccess()) {
          handler.handshakeFuture().addListener(handshakeFuture -> {
            if (!handshakeFuture.isSuccess()) {
              logger.error("websocket客户端握手失败：", handshakeFuture.cause());
              rs.call("clientDisconnected");
            }
          });
        } else {
          rs.call("clientDisconnected");
          logger.error("websocket客户端连接失败：", future.cause());
        }
      });
    } catch (Exception e) {
      // Covers exceptions thrown synchronously here, such as from the start callback or from
      // connect itself.
      logger.error("通讯服务-->websocket客户端异常断开：", e);
      rs.call("clientDisconnected");
    }
  }

  public Boolean stop(RecordSet rs) {
    RecordSet channel = rs.call("getChannel");
    if (channel == null) {
      return true;
    }
    // An open channel is only closed here; map entries, the group and the records are left in
    // place by this branch.
    Channel client_channel = channelMap.get(rs.getId());
    if (!Objects.isNull(client_channel) && client_channel.isOpen()) {
      //就说明通道是开着的
      client_channel.close();
    } else {
      //通道未开启，手动移除相关资源
      String ip = channel.getStr("remote_ip");
      int port = channel.getInt("remote_port");
      logger.info("通讯服务-->手动移除websocket连接通道({}:{})", ip, port);
      // Teardown order: shut the group down, drop both map entries, delete the channel and handler
      // records, then cancel the scheduled task for this id.
      EventLoopGroup group = groupMap.get(rs.getId());
      if (group != null) {
        group.shutdownGracefully();
      }
      groupMap.remove(rs.getId());
      channelMap.remove(rs.getId());
      channel.delete();
      rs.delete();
      rs.getMeta().get("iiot_net_scheduler").call("cancelWebSocketTask", rs.getId());
    }
    // The stop callback runs in both branches, after either closing or teardown.
    String stop_callBack_model = channel.getStr("stop_callback_model");
    String stop_callBack_service = channel.getStr("stop_callback_service");
    if (StringUtils.isNotBlank(stop_callBack_model) && StringUtils.isNotBlank(stop_callBack_service)) {
      rs.getMeta().get(stop_callBack_model).call(stop_callBack_service, channel.getStr("client_id"));
    }
    return true;
  }

  /**
   * Probes a server with a throwaway connection; a blank scheme defaults to "ws", and
   * time_out_millis bounds only the wait for the handshake, while the TCP connect keeps its own
   * fixed 5000 ms timeout.
   */
  public Boolean testConnection(RecordSet rs, String request_agreement, String ip, int port, String route, int time_out_millis) {
    if (StringUtils.isBlank(request_agreement)) {
      request_agreement = "ws";
    }
    WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(
            URI.create(request_agreement + "://" + ip +':'+ port + route), WebSocketVersion.V13, null, true,
            new DefaultHttpHeaders().add("client-id", "testConnection"),
            65535 * 100);
    NettyWebSocketClientHandler handler = new NettyWebSocketClientHandler(handshaker, rs);
    // A private single-thread group that never enters groupMap, so probing does not touch running
    // connections.
    NioEventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("netty-websocket-client"));
    final Bootstrap b = new Bootstrap().group(group)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
            .handler(new ChannelInitializer<SocketChannel>() {
              @Override
              protected void initChannel(SocketChannel ch) {
                ChannelPipeline pipeline = ch.pipeline();
                pipeline.addLast(new HttpClientCodec())
                        .addLast(new HttpObjectAggregator(65535 * 100))
                        .addLast(WebSocketClientCompressionHandler.INSTANCE)
                        .addLast("idleStateHandler", new IdleStateHandler(0, 0, 60))
                        .addLast(handler);
              }
            });
    // A one-element array so the listener lambdas can write the result that the polling loop
    // reads.
    final boolean[] isConnected = {false};
    ChannelFuture channelFuture = null;
    try {
      channelFuture = b.connect(ip, port);
      channelFuture.addListener((ChannelFutureListener) future -> {
        if (future.isSuccess()) {
          handler.handshakeFuture().addListener(handshakeFuture -> {
            if (handshakeFuture.isSuccess()) {
              isConnected[0] = true;
            } else {
              logger.error("websocket客户端握手失败：", handshakeFuture.cause());
              isConnected[0] = false;
            }
          });
        } else {
          logger.error("websocket客户端连接失败：", future.cause());
        }
      });
      // Polls in 50 ms steps; e.g. time_out_millis 120 sleeps at time 0, 50 and 100, about 150 ms
      // in all. A timeout of zero or less skips waiting, so the result is only true if the
      // handshake had already succeeded.
      long time = 0L;
      while (!isConnected[0] && time < time_out_millis) {//轮询等待连接结果，直到超时
            time += 50;
            Thread.sleep(50L);
      }
    } catch (Exception e) {
      logger.error("通讯服务-->websocket客户端异常断开：", e);
      isConnected[0] = false;
    } finally {
      // Runs whatever the outcome, so even a successful probe connection is closed and its group
      // shut down.
      if(channelFuture != null && channelFuture.channel() != null) {
        channelFuture.channel().close();
      }
      group.shutdownGracefully();
    }
    return isConnected[0];
  }

  public void clientConnected(RecordSet rs, Channel ch) {
    // Empty or missing records are ignored, so nothing is stored in channelMap.
    if (rs == null || !rs.any()) return;
    RecordSet session = rs.call("getChannel");
    if (session == null || !session.any()) return;
    //标记为已连接
    channelMap.put(rs.getId(), ch);
    rs.set("client_channel_id", ch.id().asShortText());
    // The cast holds for the NioSocketChannel used in start.
    InetSocketAddress address = (InetSocketAddress) ch.localAddress();
    String local_ip = address.getHostString();
    int local_port = address.getPort();
    session.set("local_ip", local_ip);
    session.set("local_port", local_port);
    session.set("is_running", true);
    session.set("is_connected", true);

    // The hook runs first, then the optional configured callback, both with the client_id.
    rs.call("onClientConnected", session.getStr("client_id"));
    String connected_callBack_model = session.getStr("connected_callback_model");
    String connected_callBack_service = session.getStr("connected_callback_service");
    if (StringUtils.isNotBlank(connected_callBack_model) && StringUtils.isNotBlank(connected_callBack_service)) {
      rs.getMeta().get(connected_callBack_model).call(connected_callBack_service, session.getStr("client_id"));
    }
  }

  public void clientDisconnected(RecordSet rs) {
    if (rs == null || !rs.any()) return;
    RecordSet channel = rs.call("getChannel");
    if (channel == null || !channel.any()) return;
    //标记为已断开
    channel.set("is_running", false);
    channel.set("is_connected", false);

    // reconnectTime is in milliseconds; a reconnect is scheduled only when it is at least 5000 and
    // the channel was not actively disconnected, e.g. 10000 logs 10 seconds and submits one task,
    // while 3000 leads to teardown.
    Long reconnectTime = channel.getLong("reconnectTime");
    Boolean actively_disconnected = channel.getBoolean("actively_disconnected", false);
    String ip = channel.getStr("remote_ip");
    int port = channel.getInt("remote_port");

    rs.call("onClientDisconnected", channel.getStr("client_id"));
    if(reconnectTime >= 5000 && !actively_disconnected) {
      logger.error("通讯服务-->websocket连接失败或已断开，{}秒后准备重连({}:{})", reconnectTime / 1000, ip, port);
      rs.getMeta().get("iiot_net_scheduler").call("submitWebSocketTaskOnce", reconnectTime, rs.getId());
    } else {
      logger.error("通讯服务-->websocket连接失败或已断开({}:{})", ip, port);
      // Same teardown as the closed-channel branch of stop.
      EventLoopGroup group = groupMap.get(rs.getId());
      group.shutdownGracefully();
      groupMap.remove(rs.getId());
      channelMap.remove(rs.getId());
      channel.delete();
      rs.delete();
      rs.getMeta().get("iiot_net_scheduler").call("cancelWebSocketTask", rs.getId());
    }
    // The disconnected callback runs after either reconnect scheduling or teardown.
    String disconnected_callBack_model = channel.getStr("disconnected_callback_model");
    String disconnected_callBack_service = channel.getStr("disconnected_callback_service");
    if (StringUtils.isNotBlank(disconnected_callBack_model) && StringUtils.isNotBlank(disconnected_callBack_service)) {
      rs.getMeta().get(disconnected_callBack_model).call(disconnected_callBack_service, channel.getStr("client_id"));
    }
  }

  /**
   * Empty hooks called from clientConnected and clientDisconnected.
   */
  public void onClientConnected(RecordSet rs, String clientId) {}
  public void onClientDisconnected(RecordSet rs, String clientId) {}

  public void send(RecordSet rs, byte[] buffer) {
    // A null or empty buffer sends nothing.
    if (buffer == null || buffer.length <= 0) { return; }
    try {
      Channel channel = channelMap.get(rs.getId());
      if (channel != null && channel.isOpen()) {
        // The bytes are decoded as UTF-8 and sent as one text frame; with no open channel the data
        // is dropped, and exceptions are logged rather than thrown.
        String message = new String(buffer, StandardCharsets.UTF_8);
        TextWebSocketFrame tws = new TextWebSocketFrame(message);
        channel.writeAndFlush(tws);
      }
    } catch (Exception ex) {
      logger.error("通讯服务-->发送消息发送异常：", ex);
    }
  }

  public void receive(RecordSet rs, String topic, byte[] buffer) {
    try {
      // onReceive runs before the channel lookup, so it still sees data when the channel info is
      // missing; exceptions from either step are logged, not thrown.
      rs.call("onReceive", topic, buffer);
      RecordSet channel = rs.call("getChannel");
      if (channel == null) {
        logger.error("通讯服务-->receive找不到Websocket客户端处理器【{}】的通道信息", rs.getId());
        return;
      }
      String receive_callBack_model = channel.getStr("receive_callback_model");
      String receive_callBack_service = channel.getStr("receive_callback_service");
      if (StringUtils.isNotBlank(receive_callBack_model) && StringUtils.isNotBlank(receive_callBack_service)) {
        // The callback receives the client_id, the topic and the raw bytes.
        rs.getMeta().get(receive_callBack_model).call(receive_callBack_service, channel.getStr("client_id"), topic, buffer);
      }
    } catch (Exception e) {
      logger.error("通讯服务-->websocket_client_handler接收消息异常：", e);
    }
  }

  /**
   * Empty hook called first by receive.
   */
  public void onReceive(RecordSet rs, String topic, byte[] buffer) {}

}
