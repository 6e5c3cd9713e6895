/*
 * Maps an instrument type string, such as "PW3332" or "DL/T645-2007", to its device class-type
 * string. The instrument tag-view and protocol enums reach this name through getName and use it as
 * their lookup key.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.instrument;

public enum InstrumentDeviceTypeEnums {


    DEVICE_INSTRUMENT_PW3332("PW3332",
            "SIE.SCADA.IO.PW3332.PW3332Device,SIE.SCADA.IO.PW3332.dll"),


    DEVICE_INSTRUMENT_PW3335("PW3335",
            "SIE.SCADA.IO.PW3335.PW3335Device,SIE.SCADA.IO.PW3335.dll"),


    DEVICE_INSTRUMENT_PW3337("PW3337",
            "SIE.SCADA.IO.PW3337.PW3337Device,SIE.SCADA.IO.PW3337.dll"),


    DEVICE_INSTRUMENT_DLT6452007("DL/T645-2007",
            "SIE.SCADA.IO.DLT645.DLT645Device,SIE.SCADA.IO.DLT645.dll"),


    DEVICE_INSTRUMENT_AIKEJISUANYI("AiKeJiSuanYi",
            "SIE.SCADA.IO.AiKe.AiKeDevice,SIE.SCADA.IO.AiKe.dll")
    ;


    /**
     * This is the lookup key. It is matched with exact, case-sensitive equals, so "pw3332" finds
     * nothing.
     */
    private String name;
    private String classType;

    private InstrumentDeviceTypeEnums(String name, String classType ) {
        this.name = name;
        this.classType = classType;
    }

    public String getName() {
        return name;
    }


    /**
     * Returns "" for a null or unknown type, not null as the tag-view and protocol lookups do.
     */
    public static String getClassType( String deviceType) {
        for (InstrumentDeviceTypeEnums deviceTypeEnum : values()) {
            if(deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.classType;
            }
        }
        return "";
    }

}
