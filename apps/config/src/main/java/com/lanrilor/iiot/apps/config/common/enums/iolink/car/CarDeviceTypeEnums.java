/*
 * Lists the car test devices, pairing the name that identifies each one with a class type string
 * made of a type name and a dll file name. CarIoTagViewEnums and CarProtocolEnums refer to these
 * constants and match callers' strings against getName.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.car;

public enum CarDeviceTypeEnums {
    DEVICE_CAR_MAHA("Maha", "SIE.SCADA.IO.GACDrv.Maha.MahaDevice,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_CAR_FC2000("FC2000", "SIE.SCADA.IO.GACDrv.FC2000.FC2000Device,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_CAR_FC4000("FC4000", "SIE.SCADA.IO.GACDrv.FC4000.FC4000Device,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_CAR_FCD3000("FCD3000", "SIE.SCADA.IO.GACDrv.FCD3000.FCD3000Device,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_CAR_WEISS("Weiss", "SIE.SCADA.IO.GACDrv.Weiss.WeissDevice,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_CAR_WEISS_NEW("WeissNew", "SIE.SCADA.IO.GACDrv.WeissNew.WeissNewDevice,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_CAR_VECONAK("VeconAK", "SIE.SCADA.IO.GACDrv.VeconAK.VeconAKDevice,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_CAR_AVL_LOG_PARSE("AVLLogParse", "SIE.SCADA.IO.GACDrv.AVLLogParse.AVLLogParseDevice,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_CAR_MTS_LOG_PARSE("MTSLogParse", "SIE.SCADA.IO.GACDrv.MTSLogParse.MTSLogParseDevice,SIE.SCADA.IO.GACDrv.dll");




    private String name;
    private String classType;

    CarDeviceTypeEnums(String name, String classType) {
        this.name = name;
        this.classType = classType;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the other lookups, a miss returns an empty string rather than null; matching is
     * exact, so "Maha" gives the Maha class type while "maha" or null gives "".
     */
    public static String getClassType(String deviceType) {
        for (CarDeviceTypeEnums deviceTypeEnum : CarDeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.classType;
            }
        }
        return "";
    }
}
