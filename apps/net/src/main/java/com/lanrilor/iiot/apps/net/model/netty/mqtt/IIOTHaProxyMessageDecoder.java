package com.lanrilor.iiot.apps.net.model.netty.mqtt;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ProtocolDetectionState;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

public class IIOTHaProxyMessageDecoder extends HAProxyMessageDecoder {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Bytes that do not start with a PROXY header, such as a direct client's TLS ClientHello,
        // pass on untouched. Bytes still buffered from an earlier read are the start of the stream.
        if (msg instanceof ByteBuf
                && detectProtocol(internalBuffer().isReadable() ? Unpooled.copiedBuffer(internalBuffer(), (ByteBuf) msg)
                        : (ByteBuf) msg).state() == ProtocolDetectionState.INVALID) {
            ctx.pipeline().remove(this);
            ctx.fireChannelRead(msg);
            return;
        }
        // The PROXY header is decoded first, then the decoder takes itself out of the pipeline, so
        // later reads skip it. A header split over reads stays buffered here until its end arrives.
        super.channelRead(ctx, msg);
        if (!internalBuffer().isReadable()) {
            try {
                // Errors from removal, such as the handler already being gone, are ignored.
                ctx.pipeline().remove(this);
            } catch (Exception ignored) {
            }
        }
    }
}
