/*
 * Data model with no members of its own, registered under net_handler; NettyChannel.init creates
 * it for client-role tcp channels.
 */
package com.lanrilor.iiot.apps.net.model.net;

import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

@Model(parent = "net_handler", name = "tcp_client_handler", type = Model.ModelType.Data, displayName = "tcp网络通讯客户端处理器")
public class TcpClientHandler extends BaseModel<TcpClientHandler> {
}
