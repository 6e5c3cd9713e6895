/*
 * Describes the stored record of a network channel: its protocol, local and remote endpoints,
 * server or client role, and a reference to a separate handler record held as a model name plus an
 * id. getHandler turns that reference into the handler's record set, so channel operations can
 * hand work to it.
 */
package com.lanrilor.iiot.apps.net.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//网络通讯通道
@SDK.Model(
    name = "net_channel",
    parent = "channel,iiot_cache_model",
    displayName = "网络通讯通道",
    type = SDK.Model.ModelType.Data
)
public class NetChannel extends Model {

    static final Logger logger = LoggerFactory.getLogger(NetChannel.class);

    //协议类型，如tcp、udp等
    static Property protocol_type = Property.String().displayName("协议类型，如tcp、udp等").isRequired();
    //本地ip
    static Property local_ip = Property.String().displayName("本地ip");
    //端口
    static Property local_port = Property.Integer().minValue(0).maxValue(65535).displayName("本地端口");
    //远程ip
    static Property remote_ip = Property.String().displayName("远程ip");
    //端口
    static Property remote_port = Property.Integer().minValue(0).maxValue(65535).displayName("远程端口");
    //角色
    static Property role = Property.Enum().values(new HashMap<String, String>() {{
            // The record stores these keys, so NettyChannel.init compares the role against "1" and
            // "2" rather than the labels.
            put("1", "server");
            put("2", "client");
        }}).displayName("角色").isRequired().isDbIndex();

    //server角色时，标识是否为侦听的通道
    static Property is_listener = Property.Boolean().displayName("server角色时，标识是否为侦听的通道").isRequired();
    //处理器模型名称
    static Property handler_model_name = Property.String().displayName("处理器模型名称");
    //处理器ID
    static Property handler_id = Property.String().displayName("处理器ID");

    //获取处理器
    public RecordSet getHandler(RecordSet rs) {
        try {
            String modelName = rs.getStr("handler_model_name");
            String handlerId = rs.getStr("handler_id");
            // Both parts of the reference are needed; a channel whose handler was never set up
            // yields null instead of an error.
            if (StringUtils.isBlank(modelName) || StringUtils.isBlank(handlerId)) {
                return null;
            }
            return rs.getMeta().get(modelName).browse(handlerId);
        } catch (Exception e) {
            // A failure in the lookup is logged and also reported as null, so callers only have to
            // check for null.
            logger.error("网络通讯通道-->getHandler发生异常", e);
            return null;
        }
    }
}
