/*
 * Data model with no members of its own, registered under net_handler; NettyChannel.init creates
 * it for server-role tcp channels.
 */
package com.lanrilor.iiot.apps.net.model.net;

import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

@Model(parent = "net_handler", name = "tcp_server_handler", type = Model.ModelType.Data, displayName = "tcp网络通讯服务端处理器")
public class TcpServerHandler extends BaseModel<TcpServerHandler> {

}
