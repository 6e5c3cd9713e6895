/*
 * Maps each car device type to the name of its protocol model, using the same two-step lookup as
 * the general protocol enum. getModelName goes from a device name to a model name, and
 * getClassType or getClassTypeByProtocolRs goes from a model name to a class type. Scans run in
 * declaration order and return null when nothing matches.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.car;

import com.lanrilor.snest.engine.data.RecordSet;

public enum CarProtocolEnums {
    CAR_MAHA_PROTOCOL(CarDeviceTypeEnums.DEVICE_CAR_MAHA, "iiot_config_car_maha_protocol"),
    CAR_FC2000_PROTOCOL(CarDeviceTypeEnums.DEVICE_CAR_FC2000, "iiot_config_car_fc2000_protocol"),
    CAR_FC4000_PROTOCOL(CarDeviceTypeEnums.DEVICE_CAR_FC4000, "iiot_config_car_fc4000_protocol"),
    CAR_FCD3000_PROTOCOL(CarDeviceTypeEnums.DEVICE_CAR_FCD3000, "iiot_config_car_fcd3000_protocol"),
    CAR_WEISS_PROTOCOL(CarDeviceTypeEnums.DEVICE_CAR_WEISS, "iiot_config_car_weiss_protocol"),
    CAR_WEISS_NEW_PROTOCOL(CarDeviceTypeEnums.DEVICE_CAR_WEISS_NEW, "iiot_config_car_weiss_new_protocol"),
    CAR_VECONAK_PROTOCOL(CarDeviceTypeEnums.DEVICE_CAR_VECONAK, "iiot_config_car_veconak_protocol"),
    CAR_AVL_LOG_PARSE_PROTOCOL(CarDeviceTypeEnums.DEVICE_CAR_AVL_LOG_PARSE, "iiot_config_car_avl_log_parse_protocol"),
    CAR_MTS_LOG_PARSE_PROTOCOL(CarDeviceTypeEnums.DEVICE_CAR_MTS_LOG_PARSE, "iiot_config_car_mts_log_parse_protocol");



    private CarDeviceTypeEnums deviceType;
    private String modelName;
    /**
     * No constant passes a class type, so this field keeps its default null for every entry, and
     * getClassType yields null whether or not the model name matches.
     */
    private String classType;

    CarProtocolEnums(CarDeviceTypeEnums deviceType, String modelName) {
        this.deviceType = deviceType;
        this.modelName = modelName;
    }

    CarProtocolEnums(CarDeviceTypeEnums deviceType, String modelName, String classType) {
        this.deviceType = deviceType;
        this.modelName = modelName;
        this.classType = classType;
    }

    public static String getModelName(String deviceType) {
        for (CarProtocolEnums protocolItem : CarProtocolEnums.values()) {
            if (protocolItem.deviceType.getName().equals(deviceType)) {
                return protocolItem.modelName;
            }
        }
        return null;
    }

    public static String getClassType(String modelName) {
        for (CarProtocolEnums protocolItem : CarProtocolEnums.values()) {
            if (protocolItem.modelName.equals(modelName)) {
                return protocolItem.classType;
            }
        }
        return null;
    }

    /**
     * Takes the name of the record set's model as the model name to look up.
     */
    public static String getClassTypeByProtocolRs(RecordSet rs) {
        String modelName = rs.getModel().getName();
        return getClassType(modelName);
    }
}
