/*
 * Maps each of three channel kinds to a short type key, a storage model name and a class-type
 * string, and converts between them. Static lookups scan every constant in declaration order and
 * return the first exact, case-sensitive match, or null when nothing matches.
 */
package com.lanrilor.iiot.apps.config.common.enums;

public enum ChannelEnums {
    /**
     * 类型， 模型名称， 通道具体类型
     */
    NET_CHANNEL("netChannel", "iiot_config_net_channel", "SIE.SCADA.IOCore.Channel.Net.NetChannel,SIE.SCADA.IOCore.dll"),
    SERIAL_CHANNEL("serialChannel", "iiot_config_serial_channel", "SIE.SCADA.IOCore.Channel.Serial.SerialChannel,SIE.SCADA.IOCore.dll"),
    VIRTUAL_CHANNEL("virtualChannel", "iiot_config_virtual_channel", "SIE.SCADA.IOCore.Channel.VirtualChannel,SIE.SCADA.IOCore.dll");

    /**
     * The key matched by getModelName and getClassType; each constant's key is distinct.
     */
    private String type;
    private String modelName;
    private String classType;

    ChannelEnums(String type, String modelName, String classType) {
        this.type = type;
        this.modelName = modelName;
        this.classType = classType;
    }

    /**
     * Matches on the type key, e.g. "serialChannel" gives "iiot_config_serial_channel"; an unknown
     * or null type gives null.
     */
    public static String getModelName(String type) {
        for (ChannelEnums channelItem : ChannelEnums.values()) {
            if (channelItem.type.equals(type)) {
                return channelItem.modelName;
            }
        }
        return null;
    }

    /**
     * The returned string pairs a class name with an assembly name after the comma.
     */
    public static String getClassType(String type) {
        // Same scan as getModelName, so an unknown or null type returns null instead of throwing.
        for (ChannelEnums channelItem : ChannelEnums.values()) {
            if (channelItem.type.equals(type)) {
                return channelItem.classType;
            }
        }
        return null;
    }

    /**
     * 根据通道具体类型获取通道类型
     */
    public static String getType(String classType) {
        // The match needs the whole string, assembly suffix included:
        // "SIE.SCADA.IOCore.Channel.VirtualChannel,SIE.SCADA.IOCore.dll" gives "virtualChannel",
        // while the class name alone gives null.
        for (ChannelEnums channelItem : ChannelEnums.values()) {
            if (channelItem.classType.equals(classType)) {
                return channelItem.type;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public String getClassType() {
        return classType;
    }

}
