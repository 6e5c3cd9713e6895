package com.lanrilor.iiot.apps.net.model.netty.mqtt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

public class IIOTHaProxyMessageDecoder extends HAProxyMessageDecoder {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The PROXY header is decoded first, then the decoder takes itself out of the pipeline, so
        // later reads skip it.
        super.channelRead(ctx, msg);
        try {
            // Errors from removal, such as the handler already being gone, are ignored.
            ctx.pipeline().remove(this);
        } catch (Exception ignored) {
        }
    }
}
