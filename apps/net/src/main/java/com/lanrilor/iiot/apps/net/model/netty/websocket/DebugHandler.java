/*
 * Logs connection open and close, and every inbound message with its type and a readable form of
 * its content, then passes each event on through super so that later handlers still see it. On an
 * exception it logs the cause and closes the connection.
 */
package com.lanrilor.iiot.apps.net.model.netty.websocket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LoggerFactory.getLogger(DebugHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        logger.info("连接建立: {}", ctx.channel().id());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("连接关闭: {}", ctx.channel().id());
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        String msgType = msg.getClass().getSimpleName();
        logger.info("DEBUG: [{}] {}", msgType, extractContent(msg));
        super.channelRead(ctx, msg);
    }

    /**
     * Text frames are logged in full, binary frames only as a placeholder, ping and pong by name,
     * and any other message through toString.
     */
    private String extractContent(Object msg) {
        if (msg instanceof TextWebSocketFrame) {
            return ((TextWebSocketFrame) msg).text();
        } else if (msg instanceof BinaryWebSocketFrame) {
            return "[BINARY DATA]";
        } else if (msg instanceof PingWebSocketFrame) {
            return "PING";
        } else if (msg instanceof PongWebSocketFrame) {
            return "PONG";
        } else {
            return msg.toString();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is not passed on; the connection is closed here.
        logger.error("管道异常", cause);
        ctx.close();
    }
}
