package com.lanrilor.iiot.apps.config.common.enums.iolink.environment;

/**
 * 环保设备类型：设备名称、设备类型、协议模型、测点处理模型、测点表格视图
 */
public enum EnvironmentDeviceTypeEnums {
    DEVICE_ENVIRONMENT_HJ212_2017("HJ212_2017",
            "SIE.SCADA.IO.HJ212_2017.HJ212_2017Device,SIE.SCADA.IO.HJ212_2017.dll",
            "iiot_config_environment_hj212_2017_protocol",
            "iiot_config_hj212_2017_iotags_processor",
            "config_hj212_2017_iotags_grid");

    private String name;
    private String classType;
    private String protocolModel;
    private String tagProcessModel;
    private String gridViewKey;

    EnvironmentDeviceTypeEnums(String name, String classType, String protocolModel, String tagProcessModel, String gridViewKey) {
        this.name = name;
        this.classType = classType;
        this.protocolModel = protocolModel;
        this.tagProcessModel = tagProcessModel;
        this.gridViewKey = gridViewKey;
    }

    public String getName() {
        return name;
    }

    private static EnvironmentDeviceTypeEnums get(String deviceType) {
        for (EnvironmentDeviceTypeEnums deviceTypeEnum : values()) {
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum;
            }
        }
        return null;
    }

    public static String getDeviceClassType(String deviceType) {
        EnvironmentDeviceTypeEnums deviceTypeEnum = get(deviceType);
        return deviceTypeEnum == null ? "" : deviceTypeEnum.classType;
    }

    public static String getProtocolModel(String deviceType) {
        EnvironmentDeviceTypeEnums deviceTypeEnum = get(deviceType);
        return deviceTypeEnum == null ? "" : deviceTypeEnum.protocolModel;
    }

    public static String getTagProcessModel(String deviceType) {
        EnvironmentDeviceTypeEnums deviceTypeEnum = get(deviceType);
        return deviceTypeEnum == null ? "" : deviceTypeEnum.tagProcessModel;
    }

    public static String getGridViewKey(String deviceType) {
        EnvironmentDeviceTypeEnums deviceTypeEnum = get(deviceType);
        return deviceTypeEnum == null ? "" : deviceTypeEnum.gridViewKey;
    }
}
