/*
 * Maps the "SECS" label to its protocol model name, and that model name to a class-type string;
 * getClassTypeByProtocolRs takes the name from a RecordSet. The single constant uses the
 * three-argument constructor, so a class type is set.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.secs;

import com.lanrilor.snest.engine.data.RecordSet;

public enum SecsProtocolEnums {
    SMT_ASM_Protocol(SecsDeviceTypeEnums.DEVICE_SECS, "iiot_config_secs_protocol", "SIE.SCADA.IO.SECS.SECSConfig,SIE.SCADA.IO.SECS.dll");

    private SecsDeviceTypeEnums deviceType;
    private String modelName;
    private String classType;

    SecsProtocolEnums(SecsDeviceTypeEnums deviceType, String modelName) {
        this.deviceType = deviceType;
        this.modelName = modelName;
    }

    SecsProtocolEnums(SecsDeviceTypeEnums deviceType, String modelName, String classType) {
        this.deviceType = deviceType;
        this.modelName = modelName;
        this.classType = classType;
    }

    public static String getModelName(String deviceType) {
        for (SecsProtocolEnums protocolItem : SecsProtocolEnums.values()) {
            if (protocolItem.deviceType.getName().equals(deviceType)) {
                return protocolItem.modelName;
            }
        }
        return null;
    }

    /**
     * Only "iiot_config_secs_protocol" matches and gives the SECSConfig string; any other name,
     * including null, gives null.
     */
    public static String getClassType(String modelName) {
        for (SecsProtocolEnums protocolItem : SecsProtocolEnums.values()) {
            if (protocolItem.modelName.equals(modelName)) {
                return protocolItem.classType;
            }
        }
        return null;
    }

    /**
     * rs must be non-null; its model name goes to getClassType unchanged.
     */
    public static String getClassTypeByProtocolRs(RecordSet rs) {
        String modelName = rs.getModel().getName();
        return getClassType(modelName);
    }
}
