/*
 * Ties each instrument device type to the model name of its protocol settings and to a
 * type-and-library string for its configuration class. The lookups form a chain: getModelName
 * turns a device display name into a model name, and getClassType turns that model name into the
 * class string. getClassTypeByProtocolRs starts the second step from a record set whose model
 * carries the model name. Each scan returns the first match in declaration order and null when
 * none matches.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.instrument;

import com.lanrilor.snest.engine.data.RecordSet;

public enum InstrumentProtocolEnums {
    INSTRUMENT_PW3332_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3332, "iiot_config_instrument_pw3332_protocol", "SIE.SCADA.IO.PW3332.PW3332Config,SIE.SCADA.IO.PW3332.dll"),
    INSTRUMENT_PW3335_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3335, "iiot_config_instrument_pw3335_protocol", "SIE.SCADA.IO.PW3335.PW3335Config,SIE.SCADA.IO.PW3335.dll"),
    INSTRUMENT_PW3337_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3337, "iiot_config_instrument_pw3337_protocol", "SIE.SCADA.IO.PW3337.PW3337Config,SIE.SCADA.IO.PW3337.dll"),
    INSTRUMENT_DLT6452007_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_DLT6452007, "iiot_config_instrument_dlt6452007_protocol", "SIE.SCADA.IO.DLT645.DLT645Config,SIE.SCADA.IO.DLT645.dll"),
    INSTRUMENT_AIKEJISUANYI_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_AIKEJISUANYI, "iiot_config_instrument_aikejisuanyi_protocol", "SIE.SCADA.IO.AiKe.AiKeConfig,SIE.SCADA.IO.AiKe.dll"),
    INSTRUMENT_IEC60870102_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_IEC60870102, "iiot_config_instrument_iec102_protocol", "SIE.SCADA.IO.IEC102.IEC102Config,SIE.SCADA.IO.IEC102.dll"),
    INSTRUMENT_IEC60870104_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_IEC60870104, "iiot_config_instrument_iec104_protocol", "SIE.SCADA.IO.IEC104.IEC104Config,SIE.SCADA.IO.IEC104.dll"),
    INSTRUMENT_SITUOLIGPS_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_SITUOLIGPS, "iiot_config_instrument_situoli_gps_protocol", "SIE.SCADA.IO.SiTuoLi.SiTuoLiConfig,SIE.SCADA.IO.SiTuoLi.dll"),
    INSTRUMENT_STEN_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_STEN, "iiot_config_instrument_sten_protocol", "SIE.SCADA.IO.GDWHX.GDWHXDeviceSetting,SIE.SCADA.IO.GDWHX.dll");

    private InstrumentDeviceTypeEnums deviceType;
    private String modelName;
    private String classType;

    private InstrumentProtocolEnums(InstrumentDeviceTypeEnums deviceType, String modelName) {
        this.deviceType = deviceType;
        this.modelName = modelName;
    }

    InstrumentProtocolEnums(InstrumentDeviceTypeEnums deviceType, String modelName, String classType) {
        this.deviceType = deviceType;
        this.modelName = modelName;
        this.classType = classType;
    }

    /**
     * Matches the device display name exactly, so "IEC-60870-104" returns
     * "iiot_config_instrument_iec104_protocol".
     */
    public static String getModelName(String deviceType) {

        for (InstrumentProtocolEnums protocolItem : InstrumentProtocolEnums.values()) {
            if (protocolItem.deviceType.getName().equals(deviceType)) {
                return protocolItem.modelName;
            }
        }

        return null;
    }

    /**
     * Keyed by model name, not device name, so passing a display name such as "PW3332" finds
     * nothing and returns null. Continuing the example above,
     * "iiot_config_instrument_iec104_protocol" gives the IEC104Config string.
     */
    public static String getClassType(String modelName) {
        for (InstrumentProtocolEnums protocolItem : InstrumentProtocolEnums.values()) {
            if (protocolItem.modelName.equals(modelName)) {
                return protocolItem.classType;
            }
        }

        return null;
    }

    public static String getClassTypeByProtocolRs(RecordSet rs) {

        // The record set's model name has to be one of the protocol model names above for a match;
        // any other model yields null.
        String modelName = rs.getModel().getName();

        return getClassType(modelName);
    }
}
