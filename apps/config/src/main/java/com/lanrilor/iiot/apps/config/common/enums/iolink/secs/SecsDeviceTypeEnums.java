/*
 * Holds the single SECS device type with its label and class-type string. getClassType matches the
 * label "SECS" exactly and returns null, not the empty string the SMT enum uses, when nothing
 * matches.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.secs;

public enum SecsDeviceTypeEnums {

    DEVICE_SECS("SECS",
            "SIE.SCADA.IO.SECS.SECSDevice,SIE.SCADA.IO.SECS.dll");

    private String name;
    private String classType;

    SecsDeviceTypeEnums(String name, String classType) {
        this.name = name;
        this.classType = classType;
    }

    public String getName() {
        return name;
    }

    public static String getClassType(String deviceType) {
        for (SecsDeviceTypeEnums deviceTypeEnum : SecsDeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.classType;
            }
        }
        return null;
    }
}
