/*
 * Runs one Netty pipeline handler that upgrades an HTTP request to a WebSocket and then dispatches
 * text frames by the URI the client connected with. channelRead0 first receives the
 * FullHttpRequest, and handleHttpRequest does the handshake, stores the URI as a channel attribute
 * and calls newClientAccepted on rs. Later WebSocketFrames go to handlerWebSocketFrame, which uses
 * that stored path to reach the "/ws" record and any model services registered for the path. The
 * route-to-callback map is static, so every handler instance shares it, and the add and remove
 * methods lock on the class. Closing the channel reports clientDisconnected to rs.
 */
package com.lanrilor.iiot.apps.net.common.websocket;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyWebSocketServerHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger logger = LoggerFactory.getLogger(NettyWebSocketServerHandler.class);
    
    private final RecordSet rs;
    /**
     * Set only by handleHttpRequest, and later used to answer close frames on the upgraded
     * channel.
     */
    private WebSocketServerHandshaker handshaker;

    /**
     * Matched by exact equality against the full request URI saved at handshake, so a URI such as
     * "/ws?x=1" is not routed here.
     */
    public static String IIOT_ROUTE = "/ws";  //物联网路由

    //存放 websocket 的连接进来的路由 和模型 model 的 service 的回调数据
    private static Map<String, List<Tuple<String, String>>> routeModelServiceCallBack = new ConcurrentHashMap<>();

    public NettyWebSocketServerHandler(RecordSet rs) {
        //构造方法中初始化，rs对象用于在该类中调用模型的服务
        this.rs = rs;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws ExecutionException, InterruptedException {
        Channel ch = ctx.channel();

        //调用clientDisconnected服务，参数为该渠道的 channel
        rs.call("clientDisconnected", ch);

        // Runs after rs has been told about the disconnect, so the call still gets the channel
        // object.
        ctx.close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws ExecutionException, InterruptedException {
        // Both branches depend on an earlier handler in the pipeline having aggregated HTTP into
        // FullHttpRequest objects; any other message type is ignored.
        if (msg instanceof FullHttpRequest) {
            handleHttpRequest(ctx, (FullHttpRequest) msg);
        } else if (msg instanceof WebSocketFrame) {
            // 处理websocket客户端的消息
            handlerWebSocketFrame(ctx, (WebSocketFrame) msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Pong replies are queued with write only, so they go out when the read batch ends here.
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("websocket channel exception", cause);
        // Also reached by the exception thrown for unsupported frame types, so those connections
        // are closed.
        ctx.close();
    }

    /**
     * 处理 WebSocket 客户端传进的数据
     *
     * @param ctx
     * @param frame
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private void handlerWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) throws ExecutionException, InterruptedException {

        // 文本消息，不支持二进制消息
        if (frame instanceof TextWebSocketFrame) {
            // 获取websocket链接的后半部分路由 /test 之类的路径
            String path = getPathFromContext(ctx);

            byte[] content = new byte[frame.content().readableBytes()];
            // An absolute get from index 0 copies the bytes without moving the frame's reader
            // index.
            frame.content().getBytes(0, content);

            //如果路径为物联网系统的路径，则调用该通道对应处理器的 receive 方法
            if (IIOT_ROUTE.equals(path)) {
                // The record whose client_channel_id equals this channel's short id handles the
                // raw bytes; callbacks below get the same short id.
                RecordSet handler = rs.find(Filter.equal("client_channel_id", ctx.channel().id().asShortText()), 1, 0, "");
                handler.call("receive", path, content);
            }

            //回调其他的模型的 service
            if (routeModelServiceCallBack.containsKey(path)) {
                // Each registered (model, service) pair for the path is called in the order it was
                // added.
                List<Tuple<String, String>> routeModelServiceCallBackList = routeModelServiceCallBack.get(path);
                for (Tuple<String, String> tuple : routeModelServiceCallBackList) {
                    String modelName = tuple.getItem1();
                    String serviceName = tuple.getItem2();

                    //调用 model 的 service 服务，并把建立的 channel的id、路由、收到的信息内容 作为参数传给回调的model
                    String channelId = ctx.channel().id().asShortText();
                    // The payload is decoded as UTF-8 text for callbacks, while the "/ws" handler
                    // gets raw bytes.
                    String msg = new String(content, CharsetUtil.UTF_8);
                    // The model is looked up by name in rs metadata, and the named service gets
                    // channel id, path and text.
                    rs.getMeta().get(modelName).call(serviceName, channelId, path, msg);
                }
            }

        } else if (frame instanceof CloseWebSocketFrame) {
            // retain is needed because SimpleChannelInboundHandler releases the frame after
            // channelRead0 returns, while the handshaker still writes it back.
            handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());

        } else if (frame instanceof PingWebSocketFrame) {
            // The ping payload is retained and reused as the pong body, for the same auto-release
            // reason.
            ctx.channel().write(new PongWebSocketFrame(frame.content().retain()));

        } else{
            // Other frame types, binary ones included, go to the next handler before the exception
            // is thrown.
            ctx.fireChannelRead(frame);
            throw new UnsupportedOperationException(String.format("%s 仅支持文本消息，不支持二进制消息",
                    frame.getClass().getName()));
        }
        
    }

    private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest req) throws ExecutionException, InterruptedException {

        // 如果HTTP解码失败或不是websocket升级请求，返回HTTP异常
        if (!req.decoderResult().isSuccess() || (!"websocket".equals(req.headers().get("Upgrade")))) {
            // A failed decode, or an Upgrade header that is not exactly "websocket", gets a 400
            // that also closes the connection.
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
            return;
        }

        //获取 客户端 id
        String clientId = req.headers().get("client-id");

        // 构造握手响应返回
        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory("", null, false, 100000000);
        // The factory takes an empty URL, no subprotocols, no extensions and a 100000000-byte
        // frame limit; it returns null for a WebSocket version it does not support.
        handshaker = wsFactory.newHandshaker(req);
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
        } else {
            Channel ch = ctx.channel();

            //获取连接的路由
            String uri = req.uri();

            //把路由存为该渠道的 attribute
            AttributeKey<String> pathKey = AttributeKey.valueOf("websocket.path");
            // The path is stored before the handshake so that frames arriving afterwards can be
            // routed; the key name must match getPathFromContext.
            ctx.channel().attr(pathKey).set(uri);

            handshaker.handshake(ctx.channel(), req);
            // clientId is null when the client sent no client-id header.
            rs.call("newClientAccepted", ch, clientId);
        }

    }


    /**
     * 向客户端返回 HTTP 应答，非 200 或非 keep-alive 时关闭连接
     * */
    private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, DefaultFullHttpResponse res) {
        // 返回应答给客户端
        if (res.status().code() != 200) {
            // For a non-200 status, the status text, for example "400 Bad Request", is written as
            // the body and the temporary buffer is freed.
            ByteBuf buf = Unpooled.copiedBuffer(res.status().toString(), CharsetUtil.UTF_8);
            res.content().writeBytes(buf);
            buf.release();
        }
        ChannelFuture f = ctx.channel().writeAndFlush(res);
        // Any error response closes the connection after the write, and a 200 also closes it when
        // the request is not keep-alive.
        if (!HttpUtil.isKeepAlive(req) || res.status().code() != 200) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }


    /**
     * 从 ChannelHandlerContext （通道）中获取 websocket 连接后半部分路由
     * */
    private String getPathFromContext(ChannelHandlerContext ctx) {
        AttributeKey<String> pathKey = AttributeKey.valueOf("websocket.path");
        // Returns null on a channel that has not finished handleHttpRequest.
        return ctx.channel().attr(pathKey).get();
    }

    /**
     * Registers a model service to run for every text frame on wsPath; an identical (model,
     * service) pair for the same path is stored only once.
     */
    public static synchronized void addRouteCallBack(String wsPath, String modelName, String serviceName) {

        Boolean exist = false;

        if (!routeModelServiceCallBack.containsKey(wsPath)) {
            exist = false;
            routeModelServiceCallBack.put(wsPath, new ArrayList<>());
        }

        List<Tuple<String, String>> callBack = routeModelServiceCallBack.get(wsPath);

        // Scanning the list is what sets exist, so adding the same pair twice leaves one entry.
        for (Tuple<String, String> tuple : callBack) {
            if (tuple.getItem1().equals(modelName) && tuple.getItem2().equals(serviceName)) {
                exist = true;
                break;
            }
        }

        if (!exist) {
            callBack.add(new Tuple<String, String>(modelName, serviceName));
            routeModelServiceCallBack.put(wsPath, callBack);
        }
    }

    /**
     * Removes every entry matching the pair and drops the route once its list is empty.
     */
    public static synchronized void removeRouteCallBack(String wsPath, String modelName, String serviceName) {

        if (!routeModelServiceCallBack.containsKey(wsPath)) {
            return;
        }

        List<Tuple<String, String>> callBackList = routeModelServiceCallBack.get(wsPath);

        // A route left with an empty list is cleared here as well.
        if (CollectionUtils.isEmpty(callBackList)) {
            routeModelServiceCallBack.remove(wsPath);
            return;
        }

        List<Integer> removeIndex = new ArrayList<>();
        for (int i = 0; i < callBackList.size(); i++) {
            Tuple<String, String> tuple = callBackList.get(i);
            if (tuple.getItem1().equals(modelName) && tuple.getItem2().equals(serviceName)) {
                removeIndex.add(i);
            }
        }

        if (removeIndex.size() > 0) {
            // 从后往前按下标删除，避免下标错位
            for (int i = removeIndex.size() - 1; i >= 0; i--) {
                // The (int) cast selects remove(int index) rather than remove(Object), which would
                // look for an element equal to the Integer.
                callBackList.remove((int) removeIndex.get(i));
            }

            // Removing the empty route makes containsKey false, so frames on that path skip the
            // callback loop.
            if (callBackList.size() == 0) {
                routeModelServiceCallBack.remove(wsPath);
            }

        }
    }
}
