/*
 * Declares the default data model for a network handler, the partner of a network channel: it
 * stores which channel it serves as a model name plus an id. Its start, stop, send and receive
 * services have only default behaviour here, either returning true or doing nothing. getChannel
 * mirrors the channel's getHandler. It resolves the stored reference through the record set's
 * metadata and returns null when either part is blank or the lookup fails. The class comment says
 * the channel should be set up before start is called.
 */
package com.lanrilor.iiot.apps.net.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络通讯处理器，在设定好对应的 channel 之后，启动该对象，调用 start 服务。
 * */
@Model(name = "net_handler", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "网络通讯处理器")
public class NetHandler extends BaseModel<NetHandler> {

    final static Logger logger = LoggerFactory.getLogger(NetChannel.class);

    @Property(displayName = "通道标识，一般为app名称", dataType = DataType.STRING)
    static String flag;

    /**
     * Together with channel_id this forms the reference that getChannel resolves.
     */
    @Property(displayName = "通道模型名称", dataType = DataType.STRING)
    static String channel_model_name;

    @Property(displayName = "通道ID", dataType = DataType.STRING)
    static String channel_id;

    /**
     * 该对象的获取通道对象的服务
     */
    public RecordSet getChannel(RecordSet self) {
        try {
            // Values come from the passed record set.
            String modelName = self.getStr("channel_model_name");
            String channelId = self.getStr("channel_id");
            if (StringUtils.isBlank(modelName) || StringUtils.isBlank(channelId)) {
                return null;
            }
            // Browses the single channel id in the named model, e.g. channel_model_name
            // "net_channel" with channel_id "c1" gives record c1.
            return self.getMeta().get(modelName).browse(new String[]{channelId});
        } catch (Exception e) {
            // Failures are logged and reduced to null, so null covers both an unlinked handler and
            // a failed lookup.
            logger.error("NetHandler服务，getChannel异常:", e);
            return null;
        }
    }

    /**
     * 启动该处理器，默认直接返回 true
     */
    public Boolean start(RecordSet self) {
        // Reports success without opening anything; stop behaves the same way.
        return true;
    }

    /**
     * 关闭该处理器，默认直接返回 true
     */
    public Boolean stop(RecordSet self) {
        return true;
    }

    /**
     * 把数据发送到通道中，默认不做处理
     *
     * @param self
     * @param data bytes
     */
    public void send(RecordSet self, byte[] data) {
        // The bytes are discarded and nothing is written to the channel.
        return;
    }

    /**
     * 接收从通道的数据，默认不做处理
     *
     * @param self
     * @param topic
     * @param content
     */
    public void receive(RecordSet self, String topic, byte[] content) {
        // Both topic and content are ignored.
        return;
    }


}
