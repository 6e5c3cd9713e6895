package com.lanrilor.iiot.apps.net.common.websocket;

import com.lanrilor.snest.engine.data.RecordSet;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * netty-websocket客户端处理器
 */
public class NettyWebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger logger = LoggerFactory.getLogger(NettyWebSocketClientHandler.class);

    private final WebSocketClientHandshaker handshaker;
    private final RecordSet rs;
    /**
     * Null until handlerAdded runs, so exceptionCaught checks for null.
     */
    private ChannelPromise handshakeFuture;

    public NettyWebSocketClientHandler(WebSocketClientHandshaker handshaker, RecordSet rs) {
        //rs对象用于在该类中调用模型的服务
        this.handshaker = handshaker;
        this.rs = rs;
    }

    /**
     * Callers wait on this promise for the handshake result. It is null before the handler is
     * added to a pipeline.
     */
    public ChannelFuture handshakeFuture() {
        return handshakeFuture;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        handshakeFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // 连接建立后发起websocket握手
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        //连接断开
        rs.call("clientDisconnected");
        ctx.fireChannelInactive();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        Channel ch = ctx.channel();
        // 握手应答
        if (!handshaker.isHandshakeComplete()) {
            try {
                handshaker.finishHandshake(ch, (FullHttpResponse) msg);
                handshakeFuture.setSuccess();
                rs.call("clientConnected", ch);
            } catch (Exception e) {
                logger.error("通讯服务-->websocket客户端握手失败：", e);
                handshakeFuture.setFailure(e);
            }
            return;
        }
        if (!(msg instanceof WebSocketFrame)) {
            return;
        }
        WebSocketFrame frame = (WebSocketFrame) msg;
        if (frame instanceof TextWebSocketFrame) {
            byte[] content = new byte[frame.content().readableBytes()];
            // The bytes are copied without moving the reader index. SimpleChannelInboundHandler
            // releases the frame once channelRead0 returns.
            frame.content().getBytes(frame.content().readerIndex(), content);
            // 路由作为主题交给处理器
            rs.call("receive", handshaker.uri().getPath(), content);
        } else if (frame instanceof PingWebSocketFrame) {
            // retain() is needed because the pong reuses the ping's buffer, and that buffer is
            // released after this method returns.
            ch.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
        } else if (frame instanceof CloseWebSocketFrame) {
            ch.close();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // 空闲时发送心跳
        if (evt instanceof IdleStateEvent) {
            // Any idle event (reader, writer or all) sends a ping.
            ctx.writeAndFlush(new PingWebSocketFrame());
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("通讯服务-->websocket客户端异常：", cause);
        // Only a handshake still pending is failed; a finished promise is left as it is.
        if (handshakeFuture != null && !handshakeFuture.isDone()) {
            handshakeFuture.setFailure(cause);
        }
        ctx.close();
    }
}
