/*
 * Declares the stored data model for a network channel: its protocol, local and remote endpoints,
 * a server or client role, and a link to the handler record, kept as a model name plus an id.
 * getHandler follows that link at runtime. It reads both parts from the given record set and, when
 * both are non-blank, looks up the named model through the record set's metadata and browses that
 * one id. A blank part or any failure during lookup returns null, so callers must expect a null
 * handler.
 */
package com.lanrilor.iiot.apps.net.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络类 通道 模型
 */
@Model(name = "net_channel", parent = "channel,iiot_cache_model", displayName = "网络通讯通道", type = Model.ModelType.Data)
public class NetChannel extends BaseModel<NetChannel> {

    /**
     * Shared by all instances and used only to log failures in getHandler.
     */
    final static Logger logger = LoggerFactory.getLogger(NetChannel.class);

    @Property(displayName = "协议类型，如 tcp、udp 等",dataType = DataType.STRING)
    @Validate.NotBlank
    private String protocol_type;

    @Property(displayName = "本地 ip",dataType = DataType.STRING)
    private String local_ip;

    /**
     * The bounds 0 to 65535 match the 16-bit TCP/UDP port range, and remote_port uses the same
     * limits.
     */
    @Property(displayName = "本地端口",dataType = DataType.INTEGER)
    @Validate.Min(0)
    @Validate.Max(65535)
    private Integer local_port;

    @Property(displayName = "远程 ip",dataType = DataType.STRING)
    private String remote_ip;

    @Property(displayName = "远程端口",dataType = DataType.INTEGER)
    @Validate.Min(0)
    @Validate.Max(65535)
    private Integer remote_port;

    /**
     * Stored values are "1" for server and "2" for client, with the labels shown instead; the
     * column is indexed.
     */
    @Property(displayName = "角色", dataType = DataType.SELECTION, dbIndex = true)
    @Selection(values = {@Option(label = "server", value = "1"), @Option(label = "client", value = "2")})
    private String role;

    @Property(displayName = "server 角色时，标识是否为侦听的通道")
    @Validate.NotBlank
    private Boolean is_listener;

    /**
     * Together with handler_id this forms the reference that getHandler resolves, so both must be
     * set for a handler to be found.
     */
    @Property(displayName = "处理器模型名称",dataType = DataType.STRING)
    private String handler_model_name;

    @Property(displayName = "处理器 ID",dataType = DataType.STRING)
    private String handler_id;

    /**
     * 获取处理器，也就是处理该 通道 的模型
     * */
    public RecordSet getHandler(RecordSet rs) {
        try {
            // Values come from the passed record set, not from this object's fields.
            String modelName = rs.getStr("handler_model_name");
            String handlerId = rs.getStr("handler_id");
            // If either part is missing, no handler is linked, and null is returned instead of an
            // error.
            if (StringUtils.isBlank(modelName) || StringUtils.isBlank(handlerId)) {
                return null;
            }
            // Browses only the single id in the named model, e.g. handler_model_name "net_handler"
            // with handler_id "h1" gives record h1.
            return rs.getMeta().get(modelName).browse(new String[]{handlerId});
        } catch (Exception e) {
            // Any lookup failure is logged and returned as null, the same result as an unset
            // reference.
            logger.error("网络通讯通道-->getHandler发生异常", e);
            return null;
        }
    }


}
