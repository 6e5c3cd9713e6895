/*
 * Maps each SMT device type's display label to a class-type string, which is a dotted type name
 * and a .dll file name joined by a comma. The label in the name field is the key that the other
 * SMT lookup enums compare against through getName, so those enums link to this one by label, not
 * by constant identifier.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.smt;

public enum SmtDeviceTypeEnums {
    DEVICE_SMT_ASM("ASM SMT",
            "SIE.SCADA.IO.ASM.OIB.Proxy.OIBDevice,SIE.SCADA.IO.ASM.OIB.dll"),
    DEVICE_SMT_HostInteface("HostInteface",
            "SIE.SCADA.IO.FuJiNXTHostInterface.FuJiNXTHostInterfaceDevice,SIE.SCADA.IO.FuJiNXTHostInterface.dll"),
    DEVICE_SMT_JutzeAoi("JUTZE AOI",
            "SIE.SCADA.IO.AOI.JUTZEAOI.JUTZEAOIDevice,SIE.SCADA.IO.AOI.dll"),
    DEVICE_SMT_KohYoungSpi("KohYoung SPI",
            "SIE.SCADA.IO.AOI.KohYoungSPI.KohYoungSPIDevice,SIE.SCADA.IO.AOI.dll"),
    DEVICE_SMT_LNB("LNB",
            "SIE.SCADA.IO.NPMLNB.NPMLNBDevice,SIE.SCADA.IO.NPMLNB.dll"),
    DEVICE_SMT_NpmLog("NPM Log",
            "SIE.SCADA.IO.NPM.NPMDevice,SIE.SCADA.IO.NPM.dll"),
    DEVICE_SMT_NxtLog("NXT Log",
            "SIE.SCADA.IO.FuJiNXT.FuJiNXTDevice,SIE.SCADA.IO.FuJiNXT.dll"),
    DEVICE_SMT_OmronAoi("Omron AOI",
            "SIE.SCADA.IO.OmronAOI.OmronAOIDevice,SIE.SCADA.IO.OmronAOI.dll"),
    DEVICE_SMT_Tri5dx("TRI 5DX",
            "SIE.SCADA.IO.AOI.TRI5DX.TRI5DXDevice,SIE.SCADA.IO.AOI.dll"),
    DEVICE_SMT_TriSpi("TRI SPI",
            "SIE.SCADA.IO.TRISPI.TRISPIDevice,SIE.SCADA.IO.TRISPI.dll");

    /**
     * Display label such as "ASM SMT"; it differs from the built-in name(), which returns the
     * constant's identifier.
     */
    private String name;
    private String classType;

    SmtDeviceTypeEnums(String name, String classType) {
        this.name = name;
        this.classType = classType;
    }

    public String getName() {
        return name;
    }

    /**
     * Exact, case-sensitive match on the label. "NXT Log" gives the FuJiNXT string, while
     * "DEVICE_SMT_NxtLog" or null gives "".
     */
    public static String getClassType(String deviceType) {
        for (SmtDeviceTypeEnums deviceTypeEnum : SmtDeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.classType;
            }
        }
        return "";
    }
}
