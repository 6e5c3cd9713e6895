/*
 * Defines the virtual channel model, which holds only a name and a description. getJson passes the
 * record through rs.callSuper, then sets ClassType from ChannelEnums.VIRTUAL_CHANNEL.
 */
package com.lanrilor.iiot.apps.config.model.iolink.channel;

import com.lanrilor.iiot.apps.config.common.enums.ChannelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * @Classname ConfigVirtualChannel
 */
@SDK.Model(name = "iiot_config_virtual_channel",type= SDK.Model.ModelType.Data,parent = "iiot_config_base_channel",displayName = "集中式配置的虚拟通道")
public class ConfigVirtualChannel extends Model {
    static Property Name = Property.String().displayName("通道名").tooltips("请输入通道名称").length(128).defaultValue("VirtualChannel1").isRequired();

    static Property Description = Property.String().displayName("描述").tooltips("请输入描述").length(600);

    public Map<String,Object> getJson(RecordSet rs, Map<String,Object> channelData) {
        if(channelData == null){
            return null;
        }
        channelData = (Map<String,Object>) rs.callSuper(ConfigNetChannel.class,"getJson",channelData);
        channelData.put("ClassType", ChannelEnums.VIRTUAL_CHANNEL.getClassType());
        // Runs after the super call, so any EnableShared it added is dropped and the virtual
        // channel's JSON carries no such flag.
        channelData.remove("EnableShared");
        return channelData;
    }
}
