/*
 * Maps each supported controller model, identified by a short text code such as "FX3U" or
 * "DVPES/EC", to four configuration strings: a device class type, a protocol model key, an IO-tag
 * processor model key and a grid view key. The constants are fixed when the enum loads, and
 * nothing here changes them afterwards. Each of the four static lookups scans the constants in
 * declaration order and compares the caller's text with the code field. A lookup returns the
 * matching string, or an empty string when nothing matches. The four lookups share no state and
 * can be called in any order.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.plc;

/**
 * Holds 45 constants. Their code fields are all distinct, so a lookup matches at most one
 * constant. The protocol, processor and grid strings also differ per constant, but the device
 * class type is shared by whole groups of models.
 */
public enum PlcDeviceTypeEnums {
    /**
     * Arguments in order: lookup code, device class type, protocol model key, IO-tag processor
     * model key, grid key. The six FX entries here all share one device class type string and
     * differ only in their four keys.
     */
    DEVICE_MITSUBISHI_FX0N("FX0N", "SIE.SCADA.IO.FX.FXDevice,SIE.SCADA.IO.FX.dll", "iiot_config_plc_fx0n_protocol", "iiot_config_plc_fx0n_iotags_processor", "config_plc_fx0n_iotags_grid"),
    DEVICE_MITSUBISHI_FX1N("FX1N", "SIE.SCADA.IO.FX.FXDevice,SIE.SCADA.IO.FX.dll", "iiot_config_plc_fx1n_protocol", "iiot_config_plc_fx1n_iotags_processor", "config_plc_fx1n_iotags_grid"),
    DEVICE_MITSUBISHI_FX1S("FX1S", "SIE.SCADA.IO.FX.FXDevice,SIE.SCADA.IO.FX.dll", "iiot_config_plc_fx1s_protocol", "iiot_config_plc_fx1s_iotags_processor", "config_plc_fx1s_iotags_grid"),
    DEVICE_MITSUBISHI_FX2N("FX2N", "SIE.SCADA.IO.FX.FXDevice,SIE.SCADA.IO.FX.dll", "iiot_config_plc_fx2n_protocol", "iiot_config_plc_fx2n_iotags_processor", "config_plc_fx2n_iotags_grid"),
    DEVICE_MITSUBISHI_FX3G("FX3G", "SIE.SCADA.IO.FX.FXDevice,SIE.SCADA.IO.FX.dll", "iiot_config_plc_fx3g_protocol", "iiot_config_plc_fx3g_iotags_processor", "config_plc_fx3g_iotags_grid"),
    DEVICE_MITSUBISHI_FX3U("FX3U", "SIE.SCADA.IO.FX.FXDevice,SIE.SCADA.IO.FX.dll", "iiot_config_plc_fx3u_protocol", "iiot_config_plc_fx3u_iotags_processor", "config_plc_fx3u_iotags_grid"),
    DEVICE_MITSUBISHI_MC("MC", "SIE.SCADA.IO.MC.MCDevice,SIE.SCADA.IO.MC.dll", "iiot_config_plc_mc_protocol", "iiot_config_plc_mc_iotags_processor", "config_plc_mc_iotags_grid"),
    DEVICE_MITSUBISHI_MC1E("MC1E", "SIE.SCADA.IO.MC1E.MC1EDevice,SIE.SCADA.IO.MC1E.dll", "iiot_config_plc_mc1e_protocol", "iiot_config_plc_mc1e_iotags_processor", "config_plc_mc1e_iotags_grid"),
    DEVICE_MITSUBISHI_SLMP("SLMP", "SIE.SCADA.IO.SLMP.SLMPDevice,SIE.SCADA.IO.SLMP.dll", "iiot_config_plc_slmp_protocol", "iiot_config_plc_slmp_iotags_processor", "config_plc_slmp_iotags_grid"),
    /**
     * This entry reuses the SLMP device class type from the line above, so
     * getDeviceClassType("MC3E") and getDeviceClassType("SLMP") return identical strings while
     * their protocol keys differ.
     */
    DEVICE_MITSUBISHI_MC3E("MC3E", "SIE.SCADA.IO.SLMP.SLMPDevice,SIE.SCADA.IO.SLMP.dll", "iiot_config_plc_mc3e_protocol", "iiot_config_plc_mc3e_iotags_processor", "config_plc_mc3e_iotags_grid"),
    DEVICE_SIEMENS_S7200PPI("S7200PPI", "SIE.SCADA.IO.S7200.S7200Device,SIE.SCADA.IO.S7200.dll", "iiot_config_plc_s7200ppi_protocol", "iiot_config_plc_s7200ppi_iotags_processor", "config_plc_s7200ppi_iotags_grid"),
    DEVICE_SIEMENS_S7200SMART("S7200Smart", "SIE.SCADA.IO.S7200Smart.S7200SmartDevice,SIE.SCADA.IO.S7200Smart.dll", "iiot_config_plc_s7200smart_protocol", "iiot_config_plc_s7200smart_iotags_processor", "config_plc_s7200smart_iotags_grid"),
    DEVICE_SIEMENS_S71200("S71200", "SIE.SCADA.IO.S71200.S71200Device,SIE.SCADA.IO.S71200.dll", "iiot_config_plc_s71200_protocol", "iiot_config_plc_s71200_iotags_processor", "config_plc_s71200_iotags_grid"),
    /**
     * Shares the S71200 class type string; likewise the S7400 entry below shares the S7300 one.
     * Code that tells models apart must therefore use the other keys.
     */
    DEVICE_SIEMENS_S71500("S71500", "SIE.SCADA.IO.S71200.S71200Device,SIE.SCADA.IO.S71200.dll", "iiot_config_plc_s71500_protocol", "iiot_config_plc_s71500_iotags_processor", "config_plc_s71500_iotags_grid"),
    DEVICE_SIEMENS_S7300("S7300", "SIE.SCADA.IO.S7300.S7300Device,SIE.SCADA.IO.S7300.dll", "iiot_config_plc_s7300_protocol", "iiot_config_plc_s7300_iotags_processor", "config_plc_s7300_iotags_grid"),
    DEVICE_SIEMENS_S7400("S7400", "SIE.SCADA.IO.S7300.S7300Device,SIE.SCADA.IO.S7300.dll", "iiot_config_plc_s7400_protocol", "iiot_config_plc_s7400_iotags_processor", "config_plc_s7400_iotags_grid"),
    /**
     * This entry and every DVP-prefixed entry after it, up to the one before KV5000, point at the
     * same DVP device class type.
     */
    AH500("AH500", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_ah500_protocol", "iiot_config_plc_ah500_iotags_processor", "config_plc_ah500_iotags_grid"),
    DVPEH("DVPEH", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpeh_protocol", "iiot_config_plc_dvpeh_iotags_processor", "config_plc_dvpeh_iotags_grid"),
    DVPEH2("DVPEH2", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpeh2_protocol", "iiot_config_plc_dvpeh2_iotags_processor", "config_plc_dvpeh2_iotags_grid"),
    /**
     * The lookup code contains a hyphen that the constant identifier lacks. Callers must pass
     * "DVPEH2-L"; passing "DVPEH2L" finds nothing and yields "".
     */
    DVPEH2L("DVPEH2-L", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpeh2l_protocol", "iiot_config_plc_dvpeh2l_iotags_processor", "config_plc_dvpeh2l_iotags_grid"),
    DVPEH3("DVPEH3", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpeh3_protocol", "iiot_config_plc_dvpeh3_iotags_processor", "config_plc_dvpeh3_iotags_grid"),
    DVPEH3L("DVPEH3-L", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpeh3l_protocol", "iiot_config_plc_dvpeh3l_iotags_processor", "config_plc_dvpeh3l_iotags_grid"),
    DVPES2("DVPES2", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpes2_protocol", "iiot_config_plc_dvpes2_iotags_processor", "config_plc_dvpes2_iotags_grid"),
    DVPES2E("DVPES2-E", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpes2e_protocol", "iiot_config_plc_dvpes2e_iotags_processor", "config_plc_dvpes2e_iotags_grid"),
    /**
     * The code contains a slash, so it is matched literally as "DVPES/EC", never as the identifier
     * "DVPESEC".
     */
    DVPESEC("DVPES/EC", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpesec_protocol", "iiot_config_plc_dvpesec_iotags_processor", "config_plc_dvpesec_iotags_grid"),
    DVPEX("DVPEX", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpex_protocol", "iiot_config_plc_dvpex_iotags_processor", "config_plc_dvpex_iotags_grid"),
    DVPEX2("DVPEX2", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpex2_protocol", "iiot_config_plc_dvpex2_iotags_processor", "config_plc_dvpex2_iotags_grid"),
    DVPMC("DVPMC", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpmc_protocol", "iiot_config_plc_dvpmc_iotags_processor", "config_plc_dvpmc_iotags_grid"),
    DVPSA("DVPSA", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpsa_protocol", "iiot_config_plc_dvpsa_iotags_processor", "config_plc_dvpsa_iotags_grid"),
    DVPSA2("DVPSA2", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpsa2_protocol", "iiot_config_plc_dvpsa2_iotags_processor", "config_plc_dvpsa2_iotags_grid"),
    DVPSC("DVPSC", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpsc_protocol", "iiot_config_plc_dvpsc_iotags_processor", "config_plc_dvpsc_iotags_grid"),
    DVPSE("DVPSE", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpse_protocol", "iiot_config_plc_dvpse_iotags_processor", "config_plc_dvpse_iotags_grid"),
    DVPSS("DVPSS", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpss_protocol", "iiot_config_plc_dvpss_iotags_processor", "config_plc_dvpss_iotags_grid"),
    DVPSS2("DVPSS2", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpss2_protocol", "iiot_config_plc_dvpss2_iotags_processor", "config_plc_dvpss2_iotags_grid"),
    DVPSV("DVPSV", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpsv_protocol", "iiot_config_plc_dvpsv_iotags_processor", "config_plc_dvpsv_iotags_grid"),
    DVPSV2("DVPSV2", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpsv2_protocol", "iiot_config_plc_dvpsv2_iotags_processor", "config_plc_dvpsv2_iotags_grid"),
    DVPSX("DVPSX", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpsx_protocol", "iiot_config_plc_dvpsx_iotags_processor", "config_plc_dvpsx_iotags_grid"),
    DVPSX2("DVPSX2", "SIE.SCADA.IO.DVP.DVPDevice,SIE.SCADA.IO.DVP.dll", "iiot_config_plc_dvpsx2_protocol", "iiot_config_plc_dvpsx2_iotags_processor", "config_plc_dvpsx2_iotags_grid"),
    DEVICE_KEYENCE_KV5000("KV5000", "SIE.SCADA.IO.KV5000.KV5000Device,SIE.SCADA.IO.KV5000.dll", "iiot_config_plc_kv5000_protocol", "iiot_config_plc_kv5000_iotags_processor", "config_plc_kv5000_iotags_grid"),
    DEVICE_OMRON_FINSTCP("FinsTCP", "SIE.SCADA.IO.FINSTCP.FINSTCP,SIE.SCADA.IO.FINSTCP.dll", "iiot_config_plc_fins_tcp_protocol", "iiot_config_plc_fins_tcp_iotags_processor", "config_plc_fins_tcp_iotags_grid"),
    DEVICE_OMRON_FINSSERIAL("FinsSerial", "SIE.SCADA.IO.FINSSerial.FINSSerial,SIE.SCADA.IO.FINSSerial.dll", "iiot_config_plc_fins_serial_protocol", "iiot_config_plc_fins_serial_iotags_processor", "config_plc_fins_serial_iotags_grid"),
    DEVICE_OMRON_OMRONETHERNET("OmronEthernet", "SIE.SCADA.IO.OmronEthernet.OmronEthernet,SIE.SCADA.IO.OmronEthernet.dll", "iiot_config_plc_omron_ethernet_protocol", "iiot_config_plc_omron_ethernet_iotags_processor", "config_plc_omron_ethernet_iotags_grid"),
    DEVICE_panaonic_mewtocol("MEWTOCOL", "SIE.SCADA.IO.MEWTOCOL.MEWTOCOLDevice,SIE.SCADA.IO.MEWTOCOL.dll", "iiot_config_plc_mewtocol_protocol", "iiot_config_plc_mewtocol_iotags_processor", "config_plc_mewocol_iotags_grid"),
    DEVICE_alllenbradley_Micro500("Micro500", "SIE.SCADA.IO.Micro500.Micro500Device,SIE.SCADA.IO.Micro500.dll", "iiot_config_plc_micro500_protocol", "iiot_config_plc_micro500_iotags_processor", "config_plc_micro500_iotags_grid"),
    DEVICE_yaskawa_memousextension("MemobusExtension", "SIE.SCADA.IO.Memobus.MemobusDevice,SIE.SCADA.IO.Memobus.dll", "iiot_config_plc_memobus_extension_protocol", "iiot_config_plc_memobus_extension_iotags_processor", "config_plc_memobus_extension_iotags_grid");


    /**
     * The lookup code, compared with String.equals, so matching is exact and case-sensitive. It is
     * separate from the enum's built-in name(), which returns the identifier, e.g. "DVPEH2L"
     * instead of "DVPEH2-L".
     */
    private String name;
    /**
     * A comma-separated pair, a dotted type name followed by a .dll file name. Only
     * getDeviceClassType reads it here, and it is not unique across constants.
     */
    private String deviceClassType;
    private String protocolModel;
    private String ioTagProcessModel;
    private String ioTagGridKey;
    /**
     * Stores the five arguments unchanged; no argument is validated or normalised.
     */
    PlcDeviceTypeEnums(String name, String deviceClassType, String protocolModel, String ioTagProcessModel, String ioTagGridKey) {
        this.name = name;
        this.deviceClassType = deviceClassType;
        this.protocolModel = protocolModel;
        this.ioTagProcessModel = ioTagProcessModel;
        this.ioTagGridKey = ioTagGridKey;
    }

    /**
     * Returns the lookup code field, not the identifier; this is the value the static lookups
     * below expect as input.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the class type string of the constant whose code equals deviceType. For example,
     * "S71500" yields "SIE.SCADA.IO.S71200.S71200Device,SIE.SCADA.IO.S71200.dll". values() builds
     * a fresh array on each call, so each lookup walks up to 45 entries.
     */
    public static String getDeviceClassType(String deviceType) {
        for (PlcDeviceTypeEnums deviceTypeEnum : PlcDeviceTypeEnums.values()) {
            // The comparison is called on the constant's field, never on the argument, so a null
            // deviceType simply matches nothing instead of throwing.
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.deviceClassType;
            }
        }
        // An unknown, null or wrongly cased code ends here. Callers get "" rather than null and
        // must test for emptiness to detect a miss.
        return "";
    }

    /**
     * Same scan as getDeviceClassType but returns the protocol key. For example, "FinsTCP" gives
     * "iiot_config_plc_fins_tcp_protocol", while "finstcp" falls through to "".
     */
    public static String getProtocolModel(String deviceType) {
        for (PlcDeviceTypeEnums deviceTypeEnum : PlcDeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.protocolModel;
            }
        }
        return "";
    }

    /**
     * Returns the IO-tag processor model key for the matching code, e.g. "KV5000" yields
     * "iiot_config_plc_kv5000_iotags_processor". Unmatched input yields "".
     */
    public static String getTagProcessModel(String deviceType) {
        for (PlcDeviceTypeEnums deviceTypeEnum : PlcDeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.ioTagProcessModel;
            }
        }
        return "";
    }

    /**
     * Returns the grid key for the matching code. Unlike the other keys, grid keys carry no
     * "iiot_" prefix, e.g. "MC1E" gives "config_plc_mc1e_iotags_grid".
     */
    public static String getGridViewKey(String deviceType) {
        for (PlcDeviceTypeEnums deviceTypeEnum : PlcDeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(deviceType)) {
                return deviceTypeEnum.ioTagGridKey;
            }
        }
        // Reached on no match, as in the other lookups, so all four methods agree on "" as the
        // not-found result.
        return "";
    }
}
