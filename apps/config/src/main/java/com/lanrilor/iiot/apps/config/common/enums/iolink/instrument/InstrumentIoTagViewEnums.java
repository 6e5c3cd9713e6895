/*
 * Pairs each instrument device type with a tag-processor model name and a grid key. Both static
 * getters take a device type name and compare it with getName() of each constant's
 * InstrumentDeviceTypeEnums. They return the matching field, so the keys follow the device enum's
 * names rather than repeating the strings.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.instrument;

import org.apache.commons.lang3.StringUtils;

public enum InstrumentIoTagViewEnums {


    IOTAG_INSTRUMENT_PW3332(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3332,
            "iiot_config_instrument_pw3332_iotags_processor",
            "config_instrument_pw3332_iotags_grid"),

    IOTAG_INSTRUMENT_PW3335(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3335,
            "iiot_config_instrument_pw3335_iotags_processor",
            "config_instrument_pw3335_iotags_grid"),

    IOTAG_INSTRUMENT_PW3337(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3337,
            "iiot_config_instrument_pw3337_iotags_processor",
            "config_instrument_pw3337_iotags_grid"),

    IOTAG_INSTRUMENT_DLT6452007(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_DLT6452007,
            "iiot_config_instrument_dlt6452007_iotags_processor",
            "config_instrument_dlt6452007_iotags_grid"),

    IOTAG_INSTRUMENT_AIKEJISUANYI(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_AIKEJISUANYI,
            "iiot_config_instrument_aikejisuanyi_iotags_processor",
            "config_instrument_aikejisuanyi_iotags_grid")

    ;


    InstrumentIoTagViewEnums( InstrumentDeviceTypeEnums deviceType,
                              String processModelName,
                              String gridViewKey) {
        this.deviceType = deviceType;
        this.processModelName = processModelName;
        this.gridViewKey = gridViewKey;
    }

    /**
     * The fields are declared after the constructor, which Java permits. Each constant still has
     * its fields assigned when it is built.
     */
    private InstrumentDeviceTypeEnums deviceType;
    private String processModelName;
    private String gridViewKey;


    /**
     * Returns null when nothing matches. This includes null input, since getName().equals(null) is
     * false.
     */
    public static String getProcessModelName(String deviceType){
        for (InstrumentIoTagViewEnums tagItem : values()
                ) {
            if(tagItem.deviceType.getName().equals(deviceType)){
                return tagItem.processModelName;

            }

        }
        return null;

    }

    public static String getGridViewKey(String deviceType){
        // isBlank catches null, empty and whitespace-only input, so " " returns null at once. A
        // non-blank unknown type also ends in null after the loop.
        if(StringUtils.isBlank(deviceType)){
            return null;
        }
        for (InstrumentIoTagViewEnums tagItem : values()
                ) {
            if(tagItem.deviceType.getName().equals(deviceType)){
                return tagItem.gridViewKey;

            }

        }
        return null;

    }
}
