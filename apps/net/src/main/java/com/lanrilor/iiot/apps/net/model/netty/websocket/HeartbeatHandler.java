/*
 * Closes a connection when IdleStateHandler reports that nothing has been read within its limit;
 * in the pipeline built by start, that limit is 130 seconds.
 */
package com.lanrilor.iiot.apps.net.model.netty.websocket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LoggerFactory.getLogger(HeartbeatHandler.class);

    /**
     * Only a reader-idle event closes the channel; writer-idle and all-idle events, and events of
     * other types, are logged without any action.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        logger.info("HeartbeatHandler-1");
        if (evt instanceof IdleStateEvent) {
            logger.info("HeartbeatHandler-2");
            IdleState state = ((IdleStateEvent) evt).state();
            if (state == IdleState.READER_IDLE) {
                logger.info("HeartbeatHandler-3");
                ctx.close(); // 直接关闭非响应连接
            }
        }
    }
}
