/*
 * Links each instrument device type to a protocol model name and a protocol class-type string.
 * Resolution runs in two steps: getModelName goes from a device type name to a model name, and
 * getClassType goes from that model name to the class type. getClassTypeByProtocolRs reads the
 * model name from a RecordSet's model and runs the second step. A record set built on one of these
 * protocol models therefore yields its class type.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.instrument;

import com.lanrilor.snest.engine.data.RecordSet;

public enum InstrumentProtocolEnums {


    INSTRUMENT_PW3332_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3332,
            "iiot_config_instrument_pw3332_protocol", "SIE.SCADA.IO.PW3332.PW3332Config,SIE.SCADA.IO.PW3332.dll" ),

    INSTRUMENT_PW3335_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3335,
            "iiot_config_instrument_pw3335_protocol", "SIE.SCADA.IO.PW3335.PW3335Config,SIE.SCADA.IO.PW3335.dll"),

    INSTRUMENT_PW3337_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_PW3337,
            "iiot_config_instrument_pw3337_protocol", "SIE.SCADA.IO.PW3337.PW3337Config,SIE.SCADA.IO.PW3337.dll"),

    INSTRUMENT_DLT6452007_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_DLT6452007,
            "iiot_config_instrument_dlt6452007_protocol", "SIE.SCADA.IO.DLT645.DLT645Config,SIE.SCADA.IO.DLT645.dll"),

    INSTRUMENT_AIKEJISUANYI_PROTOCOL(InstrumentDeviceTypeEnums.DEVICE_INSTRUMENT_AIKEJISUANYI,
            "iiot_config_instrument_aikejisuanyi_protocol", "SIE.SCADA.IO.AiKe.AiKeConfig,SIE.SCADA.IO.AiKe.dll" )

    ;



    /**
     * This form leaves classType null. No constant here uses it, so each listed model name
     * resolves to a non-null class type.
     */
    InstrumentProtocolEnums( InstrumentDeviceTypeEnums deviceType, String modelName) {
        this.deviceType = deviceType;
        this.modelName = modelName;
    }

    InstrumentProtocolEnums( InstrumentDeviceTypeEnums deviceType, String modelName, String classType) {
        this.deviceType = deviceType;
        this.modelName = modelName;
        this.classType = classType;
    }

    private InstrumentDeviceTypeEnums deviceType;
    private String modelName;
    private String classType;


    public static String getModelName(String deviceType){
        for (InstrumentProtocolEnums protocolItem : values()
             ) {
            if(protocolItem.deviceType.getName().equals(deviceType)){
                return protocolItem.modelName;

            }

        }
        return null;

    }

    /**
     * Reverse lookup keyed by model name, not device type. For example,
     * "iiot_config_instrument_pw3335_protocol" gives the PW3335Config string, and an unknown or
     * null name gives null.
     */
    public static String getClassType(String modelName){

        for (InstrumentProtocolEnums protocolItem : values()
                ) {
            if(protocolItem.modelName.equals(modelName)){
                return protocolItem.classType;

            }

        }
        return null;
    }


  /**
   * rs and its model must be non-null, or the chained calls throw. The model name must equal a
   * modelName exactly to give a result.
   */
  public static String getClassTypeByProtocolRs( RecordSet rs ){
        String modelName = rs.getModel().getName();
        return getClassType(modelName);

  }

}
