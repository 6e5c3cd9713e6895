/*
 * Defines the network channel model's fields and turns one stored record into its JSON form.
 * getJson first runs the parent getJson through rs.callSuper. It then moves the flat local and
 * remote IP and port fields into nested LocalConfig and RemoteConfig maps, each tagged with a
 * fixed ClassType. Finally it sets the channel's own ClassType from ChannelEnums.NET_CHANNEL.
 */
package com.lanrilor.iiot.apps.config.model.iolink.channel;

import com.lanrilor.iiot.apps.config.common.enums.ChannelEnums;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Classname ConfigNetChannel
 */
@SDK.Model(name = "iiot_config_net_channel", parent = "iiot_config_base_channel",type = SDK.Model.ModelType.Data,displayName = "集中式配置的网络通道")
public class ConfigNetChannel extends Model {
    static Property ClassType = Property.String().displayName("ClassType").tooltips("ClassType").length(128);

    static Property Name = Property.String().displayName("通道名").tooltips("请输入通道名称").length(128).defaultValue("NetChannel1").isRequired();

    static Property Description = Property.String().displayName("描述").tooltips("请输入描述").length(400);

    static Property RemoteIp = Property.String().displayName("远端IP").tooltips("请输入远端IP").length(100).defaultValue("127.0.0.1").validationType("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[0-9])\\.((1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.){2}(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$").isRequired();

    static Property RemotePort = Property.Integer().displayName("远端端口").tooltips("请输入远端端口").defaultValue(502).minValue(1).maxValue(65535).isRequired();

    /**
     * Role and protocol type are stored as string keys ("0"/"1", "6"/"17"), and getJson converts
     * them to integers inside RemoteConfig.
     */
    static Property RemoteRole = Property.Enum().displayName("角色").tooltips("请输入角色").values(new LinkedHashMap<String,String>(){{put("0","Client");put("1","Server");}}).defaultValue("1").isRequired();

    static Property RemoteProtocolType = Property.Enum().displayName("协议类型").values(new LinkedHashMap<String,String>(){{put("6","Tcp");put("17","Udp");}}).defaultValue("6").tooltips("请输入协议类型").isRequired();

    static Property LocalIp = Property.String().displayName("本地IP").tooltips("请输入本地IP").defaultValue("").validationType("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[0-9])\\.((1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.){2}(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");

    static Property LocalPort = Property.Integer().displayName("本地端口").tooltips("请输入本地端口").defaultValue(0);

    public Map<String,Object> getJson(RecordSet rs, Map<String,Object> channelData) {
        if(channelData == null){
            return null;
        }
        // Runs the parent getJson first, so persistence fields are already removed and the shared
        // settings added before the local and remote parts are built.
        channelData = (Map<String,Object>) rs.callSuper(ConfigNetChannel.class,"getJson",channelData);
        Map<String,Object> localConfig = new HashMap<>();
        // LocalIp has to be read here, before it is removed below; LocalPort is taken out and
        // converted in a single step.
        localConfig.put("Ip",channelData.get("LocalIp"));
        Integer localPort = NumberUtils.parseInteger(channelData.remove("LocalPort"));
        localConfig.put("Port",localPort);
        localConfig.put("ClassType","SIE.SCADA.IOCore.Channel.Net.NetConfig,SIE.SCADA.IOCore.dll");
        channelData.remove("LocalIp");
        channelData.remove("LocalPort");
        channelData.put("LocalConfig",localConfig);

        Map<String,Object> remoteConfig = new HashMap<>();
        // Each remote field is removed as it is read, so the flat keys don't appear beside the
        // nested RemoteConfig.
        remoteConfig.put("Ip",channelData.remove("RemoteIp"));
        Integer remotePort = NumberUtils.parseInteger(channelData.remove("RemotePort"));
        remoteConfig.put("Port",remotePort);
        Integer remoteRole = NumberUtils.parseInteger(channelData.remove("RemoteRole"));
        remoteConfig.put("Role",remoteRole);
        Integer remoteProtocolType = NumberUtils.parseInteger(channelData.remove("RemoteProtocolType"));
        remoteConfig.put("ProtocolType",remoteProtocolType);
        remoteConfig.put("ClassType","SIE.SCADA.IOCore.Channel.Net.NetConfig,SIE.SCADA.IOCore.dll");
        channelData.put("RemoteConfig",remoteConfig);

        channelData.put("ClassType", ChannelEnums.NET_CHANNEL.getClassType());
        return channelData;
    }
}
