/*
 * Maps each supported SMT device type's display name to a class-type string: a dotted type name
 * and a .dll file name joined by a comma. The other SMT config enums in this package refer to
 * these constants and match on the display name through getName, so these name strings act as the
 * lookup keys for the whole package.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.smt;

/**
 * 配置中心 - SMT 设备类型枚举类
 * @category com.lanrilor.iiot.apps.config.common.enums.iolink.smt
 */
public enum SmtDeviceTypeEnums {

    DEVICE_SMT_ASM("ASM SMT","SIE.SCADA.IO.ASM.OIB.Proxy.OIBDevice,SIE.SCADA.IO.ASM.OIB.dll"),
    DEVICE_SMT_HostInteface("HostInteface","SIE.SCADA.IO.FuJiNXTHostInterface.FuJiNXTHostInterfaceDevice,SIE.SCADA.IO.FuJiNXTHostInterface.dll"),
    DEVICE_SMT_JutzeAoi("JUTZE AOI","SIE.SCADA.IO.AOI.JUTZEAOI.JUTZEAOIDevice,SIE.SCADA.IO.AOI.dll"),
    DEVICE_SMT_KohYoungSpi("KohYoung SPI","SIE.SCADA.IO.AOI.KohYoungSPI.KohYoungSPIDevice,SIE.SCADA.IO.AOI.dll"),
    DEVICE_SMT_LNB("LNB","SIE.SCADA.IO.NPMLNB.NPMLNBDevice,SIE.SCADA.IO.NPMLNB.dll"),
    DEVICE_SMT_NpmLog("NPM Log","SIE.SCADA.IO.NPM.NPMDevice,SIE.SCADA.IO.NPM.dll"),
    DEVICE_SMT_NxtLog("NXT Log","SIE.SCADA.IO.FuJiNXT.FuJiNXTDevice,SIE.SCADA.IO.FuJiNXT.dll"),
    DEVICE_SMT_OmronAoi("Omron AOI","SIE.SCADA.IO.OmronAOI.OmronAOIDevice,SIE.SCADA.IO.OmronAOI.dll"),
    DEVICE_SMT_Tri5dx("TRI 5DX","SIE.SCADA.IO.AOI.TRI5DX.TRI5DXDevice,SIE.SCADA.IO.AOI.dll"),
    DEVICE_SMT_TriSpi("TRI SPI","SIE.SCADA.IO.TRISPI.TRISPIDevice,SIE.SCADA.IO.TRISPI.dll"),
    DEVICE_SMT_JTMCE("回流焊1200","SIE.SCADA.IO.JTMCE.JTMCEDevice,SIE.SCADA.IO.JTMCE.dll"),
    DEVICE_SMT_PARMISPILog("PARMISPI Log","SIE.SCADA.IO.PARMISPI.PARMISPIDevice,SIE.SCADA.IO.PARMISPI.dll"),
    DEVICE_SMT_AOILCLog("AOILC Log","SIE.SCADA.IO.AOILC.AOILCDevice,SIE.SCADA.IO.AOILC.dll"),
    DEVICE_SMT_AOISTKLog("AOISTK Log","SIE.SCADA.IO.AOISTK.AOISTKDevice,SIE.SCADA.IO.AOISTK.dll"),
    DEVICE_SMT_AOIV5000Log("AOIV5000 Log","SIE.SCADA.IO.AOIV5000.AOIV5000Device,SIE.SCADA.IO.AOIV5000.dll"),
    DEVICE_SMT_FCTYLLog("FCTYL Log","SIE.SCADA.IO.FCTYL.FCTYLDevice,SIE.SCADA.IO.FCTYL.dll"),
    DEVICE_SMT_GKGPrinterLog("GKGPrinter Log","SIE.SCADA.IO.GKGPrinter.GKGPrinterDevice,SIE.SCADA.IO.GKGPrinter.dll"),
    DEVICE_SMT_ICTSimbaLog("ICTSimba Log","SIE.SCADA.IO.ICTSimba.ICTSimbaDevice,SIE.SCADA.IO.ICTSimba.dll"),
    DEVICE_SMT_SPISTKLog("SPISTK Log","SIE.SCADA.IO.SPISTK.SPISTKDevice,SIE.SCADA.IO.SPISTK.dll"),
    DEVICE_SMT_TPTSMARTLog("TPTSMART Log","SIE.SCADA.IO.TPTSMART.TPTSMARTDevice,SIE.SCADA.IO.TPTSMART.dll"),
    DEVICE_SMT_JTE800("回流焊JTE800","SIE.SCADA.IO.JTE800.JTE800Device,SIE.SCADA.IO.JTE800.dll"),
    DEVICE_SMT_KGYS("KGYS Log","SIE.SCADA.IO.KGYS.KGYSDevice,SIE.SCADA.IO.KGYS.dll"),
    DEVICE_SMT_SXTP("SXTP Log","SIE.SCADA.IO.SXTP.SXTPDevice,SIE.SCADA.IO.SXTP.dll");

    /**
     * Display name used as the lookup key; all 23 constants carry distinct names, so a lookup can
     * match at most one.
     */
    private String name;
    /**
     * Read only by getClassType; no getter exposes it.
     */
    private String classType;

    SmtDeviceTypeEnums(String name, String classType) {
        this.name = name;
        this.classType = classType;
    }

    public String getName() {
        return name;
    }

    /**
     * 根据设备类型名称获取关联的设备类
     * @param deviceType 设备类型
     * @return java.lang.String
     */
    public static String getClassType(String deviceType) {
        // Linear scan in declaration order with exact, case-sensitive matching; for example "LNB"
        // returns "SIE.SCADA.IO.NPMLNB.NPMLNBDevice,SIE.SCADA.IO.NPMLNB.dll".
        for (SmtDeviceTypeEnums deviceTypeEnum : SmtDeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.classType;
            }
        }
        // Unknown, null or differently cased names give an empty string rather than null, unlike
        // the lookups in the sibling enums, so a caller testing for null will not see a miss here.
        return "";
    }
}
