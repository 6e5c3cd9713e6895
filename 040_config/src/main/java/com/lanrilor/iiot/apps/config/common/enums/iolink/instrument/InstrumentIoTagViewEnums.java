/*
 * Links each instrument device type to a processor model name and to a grid view key for its IO
 * tag screen. Both lookups take the device display name, as returned by
 * InstrumentDeviceTypeEnums.getName(). Each scans the constants in declaration order, returns the
 * first match, and gives null when nothing matches.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.instrument;

import org.apache.commons.lang3.StringUtils;

public enum InstrumentIoTagViewEnums {

    IOTAG_INSTRUMENT_PW3332(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3332, "iiot_config_instrument_pw3332_iotags_processor", "config_instrument_pw3332_iotags_grid"),
    IOTAG_INSTRUMENT_PW3335(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3335, "iiot_config_instrument_pw3335_iotags_processor", "config_instrument_pw3335_iotags_grid"),
    IOTAG_INSTRUMENT_PW3337(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3337, "iiot_config_instrument_pw3337_iotags_processor", "config_instrument_pw3337_iotags_grid"),
    IOTAG_INSTRUMENT_DLT6452007(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_DLT6452007, "iiot_config_instrument_dlt6452007_iotags_processor", "config_instrument_dlt6452007_iotags_grid"),
    IOTAG_INSTRUMENT_AIKEJISUANYI(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_AIKEJISUANYI, "iiot_config_instrument_aikejisuanyi_iotags_processor", "config_instrument_aikejisuanyi_iotags_grid"),
    IOTAG_INSTRUMENT_IEC60870102(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_IEC60870102, "iiot_config_instrument_iec60870102_iotags_processor", "config_instrument_iec102_iotags_grid"),
    IOTAG_INSTRUMENT_IEC60870104(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_IEC60870104, "iiot_config_instrument_iec60870104_iotags_processor", "config_instrument_iec104_iotags_grid"),
    IOTAG_INSTRUMENT_SITUOLIGPS(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_SITUOLIGPS, "iiot_config_instrument_situoli_gps_iotags_processor", "config_instrument_situoli_gps_iotags_grid"),
    IOTAG_INSTRUMENT_STEN(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_STEN, "iiot_config_instrument_sten_iotags_processor", "config_instrument_sten_iotags_grid");

    /**
     * Holding the device enum rather than a copy of its name keeps the lookup key in one place, so
     * renaming a device there changes what these lookups accept.
     */
    private InstrumentDeviceTypeEnums deviceType;
    private String processModelName;
    private String gridViewKey;

    InstrumentIoTagViewEnums(InstrumentDeviceTypeEnums deviceType, String processModelName, String gridViewKey) {
        this.deviceType = deviceType;
        this.processModelName = processModelName;
        this.gridViewKey = gridViewKey;
    }

    /**
     * For example, "PW3335" returns "iiot_config_instrument_pw3335_iotags_processor". A null
     * argument matches nothing, because equals(null) is false, so null comes back.
     */
    public static String getProcessModelName(String deviceType) {

        for (InstrumentIoTagViewEnums tagItem : InstrumentIoTagViewEnums.values()) {
            if (tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.processModelName;
            }
        }

        return null;
    }

    public static String getGridViewKey(String deviceType) {

        // Blank input (null, empty or whitespace only) returns null before the scan; a non-blank
        // name padded with spaces would still fail the exact match below.
        if (StringUtils.isBlank(deviceType)) {
            return null;
        }

        for (InstrumentIoTagViewEnums tagItem : InstrumentIoTagViewEnums.values()) {
            if (tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.gridViewKey;
            }
        }

        return null;
    }
}
