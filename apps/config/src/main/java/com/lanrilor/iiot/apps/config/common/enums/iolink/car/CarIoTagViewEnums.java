/*
 * Maps each car device type to a processor model name and a grid view key for its IO tags, with
 * one constant for each CarDeviceTypeEnums entry. Both lookups compare a caller's device type
 * string with the name of each constant's device type in declaration order and return the value
 * from the first match.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.car;

import org.apache.commons.lang3.StringUtils;

public enum CarIoTagViewEnums {
    IOTAG_CAR_MAHA(CarDeviceTypeEnums.DEVICE_CAR_MAHA, "iiot_config_car_maha_iotags_processor", "config_car_maha_iotags_grid"),
    IOTAG_CAR_FC2000(CarDeviceTypeEnums.DEVICE_CAR_FC2000, "iiot_config_car_fc2000_iotags_processor", "config_car_fc2000_iotags_grid"),
    IOTAG_CAR_FC4000(CarDeviceTypeEnums.DEVICE_CAR_FC4000, "iiot_config_car_fc4000_iotags_processor", "config_car_fc4000_iotags_grid"),
    IOTAG_CAR_FCD3000(CarDeviceTypeEnums.DEVICE_CAR_FCD3000, "iiot_config_car_fcd3000_iotags_processor", "config_car_fcd3000_iotags_grid"),
    IOTAG_CAR_WEISS(CarDeviceTypeEnums.DEVICE_CAR_WEISS, "iiot_config_car_weiss_iotags_processor", "config_car_weiss_iotags_grid"),
    IOTAG_CAR_WEISS_NEW(CarDeviceTypeEnums.DEVICE_CAR_WEISS_NEW, "iiot_config_car_weiss_new_iotags_processor", "config_car_weiss_new_iotags_grid"),
    IOTAG_CAR_VECONAK(CarDeviceTypeEnums.DEVICE_CAR_VECONAK, "iiot_config_car_veconak_iotags_processor", "config_car_veconak_iotags_grid"),
    IOTAG_CAR_AVL_LOG_PARSE(CarDeviceTypeEnums.DEVICE_CAR_AVL_LOG_PARSE, "iiot_config_car_avl_log_parse_iotags_processor", "config_car_avl_log_parse_iotags_grid"),
    IOTAG_CAR_MTS_LOG_PARSE(CarDeviceTypeEnums.DEVICE_CAR_MTS_LOG_PARSE, "iiot_config_car_mts_log_parse_iotags_processor", "config_car_mts_log_parse_iotags_grid");

    private CarDeviceTypeEnums deviceType;
    private String processModelName;
    private String gridViewKey;

    CarIoTagViewEnums(CarDeviceTypeEnums deviceType, String processModelName, String gridViewKey) {
        this.deviceType = deviceType;
        this.processModelName = processModelName;
        this.gridViewKey = gridViewKey;
    }

    /**
     * A blank or unknown argument also yields null here, because no device name is blank and
     * equals finds no match; for example, "FC4000" gives
     * "iiot_config_car_fc4000_iotags_processor".
     */
    public static String getProcessModelName(String deviceType) {
        for (CarIoTagViewEnums tagItem : CarIoTagViewEnums.values()) {
            if (tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.processModelName;
            }
        }
        return null;
    }

    public static String getGridViewKey(String deviceType) {
        // isBlank treats null, empty and whitespace-only input alike and returns null before the
        // scan; matching is exact, so "Weiss" gives "config_car_weiss_iotags_grid" and never the
        // WeissNew key.
        if (StringUtils.isBlank(deviceType)) {
            return null;
        }

        for (CarIoTagViewEnums tagItem : CarIoTagViewEnums.values()) {
            if (tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.gridViewKey;
            }
        }
        return null;
    }
}
