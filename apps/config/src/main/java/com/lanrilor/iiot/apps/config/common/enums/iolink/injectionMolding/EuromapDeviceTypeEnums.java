/*
 * Maps a device-type string to four settings for a Euromap 63 device: a class-type string, a
 * protocol model name, a tag-processor model name and a grid key. Each static getter scans the
 * constants by their name field and returns one of these strings, so callers pass the same type
 * string to every getter.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.injectionMolding;

public enum EuromapDeviceTypeEnums {


    /**
     * The first argument is the lookup key. The other four are returned, in order, by
     * getDeviceClassType, getProtocolModel, getTagProcessModel and getGridViewKey.
     */
    DEVICE_FANUC_EUROMAP63("EUROMAP63",
            "SIE.SCADA.IO.EUROMAP63.EUROMAP63Device,SIE.SCADA.IO.EUROMAP63.dll",
            "iiot_config_euromap63_protocol",
            "iiot_config_euromap63_iotags_processor",
            "config_cnc_euromap63_iotags_grid");

    private String name;
    private String deviceClassType;
    private String protocolModel;
    private String ioTagProcessModel;
    private String ioTagGridKey;

    private EuromapDeviceTypeEnums(String name,
                                              String deviceClassType,
                                              String protocolModel,
                                              String ioTagProcessModel,
                                              String ioTagGridKey) {
        this.name = name;
        this.deviceClassType = deviceClassType;
        this.protocolModel = protocolModel;
        this.ioTagProcessModel = ioTagProcessModel;
        this.ioTagGridKey = ioTagGridKey;
    }

    public String getName() {
        return name;
    }


    /**
     * Scans values() and returns the field of the first constant whose name equals deviceType. A
     * null or unknown type yields "" rather than null, because equals(null) is false, so callers
     * must test for emptiness.
     */
    public static String getDeviceClassType(String deviceType) {
        for (EuromapDeviceTypeEnums deviceTypeEnum : values()) {
            if(deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.deviceClassType;
            }
        }
        return "";
    }

    public static String getProtocolModel(String deviceType) {
        for (EuromapDeviceTypeEnums deviceTypeEnum : values()) {
            if(deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.protocolModel;
            }
        }
        return "";
    }

    public static String getTagProcessModel(String deviceType) {
        for (EuromapDeviceTypeEnums deviceTypeEnum : values()) {
            if(deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.ioTagProcessModel;
            }
        }
        return "";
    }

    /**
     * Like the other getters, "EUROMAP63" gives the grid key and anything else gives "".
     */
    public static String getGridViewKey(String deviceType) {
        for (EuromapDeviceTypeEnums deviceTypeEnum : values()) {
            if(deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.ioTagGridKey;
            }
        }
        return "";
    }
}
