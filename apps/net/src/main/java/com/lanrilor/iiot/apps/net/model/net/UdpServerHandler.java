/*
 * Data model with no members of its own, registered under net_handler; NettyChannel.init creates
 * it for server-role udp channels.
 */
package com.lanrilor.iiot.apps.net.model.net;

import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

@Model(parent = "net_handler", name = "udp_server_handler", type = Model.ModelType.Data, displayName = "udp网络通讯服务端处理器")
public class UdpServerHandler extends BaseModel<UdpServerHandler> {
}
