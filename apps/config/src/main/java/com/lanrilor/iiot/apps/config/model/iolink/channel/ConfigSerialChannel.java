/*
 * Defines the serial channel model's fields and builds its JSON form. getJson passes the record
 * through rs.callSuper, then moves the port settings into a nested LocalConfig with a fixed
 * ClassType. It sets the channel ClassType from ChannelEnums.SERIAL_CHANNEL. Unlike the net
 * channel, it builds no RemoteConfig.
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
 * @Classname ConfigSerialChannel
 */
@SDK.Model(name = "iiot_config_serial_channel",type= SDK.Model.ModelType.Data,parent = "iiot_config_base_channel",displayName = "集中式配置的串口通道")
public class ConfigSerialChannel extends Model {
    static Property Name = Property.String().displayName("通道名").tooltips("请输入通道名称").length(128).defaultValue("SerialChannel1").isRequired();

    static Property Description = Property.String().displayName("描述").tooltips("请输入描述").length(400);

    static Property ComPort = Property.String().displayName("端口").tooltips("请输入端口").length(100).defaultValue("COM1").isRequired();

    /**
     * Keys and labels are the same baud numbers; the chosen key is stored as a string and passed
     * into LocalConfig unchanged.
     */
    static Property BaudRate = Property.Enum().displayName("波特率").tooltips("请输入波特率").values(new LinkedHashMap<String,String>(){{
        put("134","134");
        put("150","150");
        put("300","300");
        put("600","600");
        put("1200","1200");
        put("1800","1800");
        put("2400","2400");
        put("4800","4800");
        put("7200","7200");
        put("9600","9600");
        put("14400","14400");
        put("19200","19200");
        put("38400","38400");
        put("57600","57600");
        put("115200","115200");
        put("128000","128000");
        put("921600","921600");
    }}).defaultValue("9600").isRequired();

    static Property DataBits = Property.Enum().displayName("数据位").tooltips("请输入数据位").values(new LinkedHashMap<String,String>(){{
        put("6","6");
        put("7","7");
        put("8","8");
    }}).defaultValue("8").isRequired();

    /**
     * Stop bits, parity and handshake store numeric string keys whose labels are names, e.g. "3"
     * for OnePointFive.
     */
    static Property StopBits = Property.Enum().displayName("停止位").tooltips("请输入停止位").values(new LinkedHashMap<String,String>(){{
        put("0","None");
        put("1","One");
        put("2","Two");
        put("3","OnePointFive");
    }}).defaultValue("1").isRequired();

    static Property Parity = Property.Enum().displayName("奇偶校验").values(new LinkedHashMap<String,String>(){{
        put("0","None");
        put("1","Odd");
        put("2","Even");
        put("3","Mark");
        put("4","Space");
    }}).defaultValue("0").isRequired();

    static Property Handshake = Property.Enum().displayName("握手方式").tooltips("请输入握手方式").values(new LinkedHashMap<String,String>(){{
        put("0","None");
        put("1","XOnXOff");
        put("2","RequestToSend");
        put("3","RequestToSendXOnXOff");
    }}).defaultValue("0").isRequired();


    public Map<String,Object> getJson(RecordSet rs, Map<String,Object> channelData) {
        if(channelData == null){
            return null;
        }
        // The map returned by rs.callSuper replaces channelData, so the serial fields below are
        // moved out of whatever that call produced.
        channelData = (Map<String,Object>) rs.callSuper(ConfigNetChannel.class,"getJson",channelData);
        Map<String,Object> localConfig = new HashMap<>();

        // BaudRate, DataBits, StopBits and Parity keep their stored string form, and only
        // Handshake is converted to Integer; each key is removed from the top level as it is
        // copied.
        localConfig.put("ComPort",channelData.remove("ComPort"));
        localConfig.put("BaudRate",channelData.remove("BaudRate"));
        localConfig.put("DataBits",channelData.remove("DataBits"));
        localConfig.put("StopBits",channelData.remove("StopBits"));
        localConfig.put("Parity",channelData.remove("Parity"));
        localConfig.put("Handshake",NumberUtils.parseInteger(channelData.remove("Handshake")));
        // DTR and RTS are always set to true here, since the model has no stored field for either.
        localConfig.put("DtrEnable",true);
        localConfig.put("RtsEnable",true);
        localConfig.put("ClassType","SIE.SCADA.IOCore.Channel.Serial.SerialConfig,SIE.SCADA.IOCore.dll");
        channelData.put("LocalConfig",localConfig);

        channelData.put("ClassType", ChannelEnums.SERIAL_CHANNEL.getClassType());
        return channelData;
    }
}
