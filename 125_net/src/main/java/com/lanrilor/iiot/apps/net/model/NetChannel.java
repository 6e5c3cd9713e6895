/*
 * Declares the data model for a network communication channel, holding its protocol, local and
 * remote endpoints, server or client role, and a reference to a handler record. The handler is
 * stored as a model name plus a record id, and getHandler resolves that pair through the metadata
 * of the record set it is given.
 */
package com.lanrilor.iiot.apps.net.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.BooleanProperty;
import com.lanrilor.snest.sdk.properties.EnumProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "net_channel", parent = "channel,iiot_cache_model", displayName = "网络通讯通道", type = SDK.Model.ModelType.Data)
public class NetChannel extends Model {

    static Property protocol_type = Property.String().displayName("协议类型，如tcp、udp等").isRequired();
    static Property local_ip = Property.String().displayName("本地ip");
    /**
     * Ports are limited to 0..65535, the range of a 16-bit port number.
     */
    static Property local_port = Property.Integer().minValue(0).maxValue(65535).displayName("本地端口");
    static Property remote_ip = Property.String().displayName("远程ip");
    static Property remote_port = Property.Integer().minValue(0).maxValue(65535).displayName("远程端口");
    /**
     * Role is stored as the key "1" for server or "2" for client, and is indexed in the database.
     */
    static Property role = Property.Enum().values(new HashMap<String, String>() {{
        put("1", "server");
        put("2", "client");
    }}).displayName("角色").isRequired().isDbIndex();
    static Property is_listener = Property.Boolean().displayName("server角色时，标识是否为侦听的通道").isRequired();
    static Property handler_model_name = Property.String().displayName("处理器模型名称");
    static Property handler_id = Property.String().displayName("处理器ID");

    public RecordSet getHandler(RecordSet rs) {
        try {
            String modelName = rs.getStr("handler_model_name");
            String handlerId = rs.getStr("handler_id");
            // Both parts of the reference are needed; if either is blank, no handler is set and
            // the method returns null.
            if (StringUtils.isBlank(modelName) || StringUtils.isBlank(handlerId)) {
                return null;
            }
            return rs.getMeta().get(modelName).browse(handlerId);
        } catch (Exception e) {

        }
        // Any exception from the lookup also ends here, so callers get null both when no handler
        // is set and when it cannot be resolved.
        return null;
    }


}
