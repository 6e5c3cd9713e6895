/*
 * Maps each supported instrument device's display name to a type-and-library string, the
 * comma-separated pair given as each constant's second argument. Other enums in this package refer
 * to these constants and match on getName(), so that display name is the key they all share.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.instrument;

public enum InstrumentDeviceTypeEnums {
    DEVICE_INSTRUMENT_PW3332("PW3332", "SIE.SCADA.IO.PW3332.PW3332Device,SIE.SCADA.IO.PW3332.dll"),
    DEVICE_INSTRUMENT_PW3335("PW3335", "SIE.SCADA.IO.PW3335.PW3335Device,SIE.SCADA.IO.PW3335.dll"),
    DEVICE_INSTRUMENT_PW3337("PW3337", "SIE.SCADA.IO.PW3337.PW3337Device,SIE.SCADA.IO.PW3337.dll"),
    DEVICE_INSTRUMENT_DLT6452007("DL/T645-2007", "SIE.SCADA.IO.DLT645.DLT645Device,SIE.SCADA.IO.DLT645.dll"),
    DEVICE_INSTRUMENT_AIKEJISUANYI("AiKeJiSuanYi", "SIE.SCADA.IO.AiKe.AiKeDevice,SIE.SCADA.IO.AiKe.dll"),
    DEVICE_INSTRUMENT_IEC60870102("IEC-60870-102", "SIE.SCADA.IO.IEC102.IEC102Device,SIE.SCADA.IO.IEC102.dll"),
    DEVICE_INSTRUMENT_IEC60870104("IEC-60870-104", "SIE.SCADA.IO.IEC104.IEC104Device,SIE.SCADA.IO.IEC104.dll"),
    DEVICE_INSTRUMENT_SITUOLIGPS("SiTuoLiGPS", "SIE.SCADA.IO.SiTuoLi.SiTuoLiDevice,SIE.SCADA.IO.SiTuoLi.dll"),
    DEVICE_INSTRUMENT_STEN("广州五所STEN", "SIE.SCADA.IO.GDWHX.GDWHXDevice,SIE.SCADA.IO.GDWHX.dll");

    public String getName() {
        return name;
    }

    /**
     * Scans the constants in declaration order and compares the exact, case-sensitive display
     * name, so "DL/T645-2007" yields the DLT645 device entry. An unknown or null name returns the
     * empty string rather than null.
     */
    public static String getClassType(String deviceType) {
        for (InstrumentDeviceTypeEnums deviceTypeEnum : InstrumentDeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.classType;
            }
        }

        return "";
    }

    private String name;
    private String classType;

    private InstrumentDeviceTypeEnums(String name, String classType) {
        this.name = name;
        this.classType = classType;
    }
}
