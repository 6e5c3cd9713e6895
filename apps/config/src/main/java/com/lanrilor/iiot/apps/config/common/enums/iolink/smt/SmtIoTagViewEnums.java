/*
 * Links each SMT device type to the data model that holds its IO tags and to the grid view
 * template that lists them. Callers pass the device type's display name, the same string
 * SmtDeviceTypeEnums.getName returns, and get back the model name or the grid key. Both lookups
 * walk the constants in order and stop at the first one whose device type name matches exactly.
 * Each of the 23 device types appears once, so a device added to SmtDeviceTypeEnums needs a
 * matching constant here, or both lookups return null for it.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.smt;

import org.apache.commons.lang3.StringUtils;

import static com.lanrilor.iiot.apps.config.common.enums.iolink.smt.SmtDeviceTypeEnums.*;

/**
 * 配置中心 - SMT IOTAG 关联列表配置
 * @category com.lanrilor.iiot.apps.config.common.enums.iolink.smt
 */
public enum SmtIoTagViewEnums {

    IOTAG_SMT_ASM(DEVICE_SMT_ASM,"iiot_config_smt_asm_iotags_processor","config_smt_asm_iotags_grid"),
    IOTAG_SMT_HostInteface(DEVICE_SMT_HostInteface,"iiot_config_smt_host_inteface_iotags_processor","config_smt_host_inteface_iotags_grid"),
    IOTAG_SMT_JutzeAoi(DEVICE_SMT_JutzeAoi,"iiot_config_smt_jutze_aoi_iotags_processor","config_smt_jutze_aoi_iotags_grid"),
    IOTAG_SMT_KohYoungSpi(DEVICE_SMT_KohYoungSpi,"iiot_config_smt_koh_young_spi_iotags_processor","config_smt_koh_young_spi_iotags_grid"),
    IOTAG_SMT_LNB(DEVICE_SMT_LNB,"iiot_config_smt_lnb_iotags_processor","config_smt_lnb_iotags_grid"),
    IOTAG_SMT_NpmLog(DEVICE_SMT_NpmLog,"iiot_config_smt_npm_log_iotags_processor","config_smt_npm_log_iotags_grid"),
    IOTAG_SMT_NxtLog(DEVICE_SMT_NxtLog,"iiot_config_smt_nxt_log_iotags_processor","config_smt_nxt_log_iotags_grid"),
    IOTAG_SMT_OmronAoi(DEVICE_SMT_OmronAoi,"iiot_config_smt_omron_aoi_iotags_processor","config_smt_omron_aoi_iotags_grid"),
    IOTAG_SMT_Tri5dx(DEVICE_SMT_Tri5dx,"iiot_config_smt_tri_5dx_iotags_processor","config_smt_tri_5dx_iotags_grid"),
    IOTAG_SMT_TriSpi(DEVICE_SMT_TriSpi,"iiot_config_smt_tri_spi_iotags_processor","config_smt_tri_spi_iotags_grid"),
    IOTAG_SMT_JTMCE(DEVICE_SMT_JTMCE,"iiot_config_smt_jtmce_iotags_processor","config_smt_jtmce_iotags_grid"),
    IOTAG_SMT_PARMISPI(DEVICE_SMT_PARMISPILog,"iiot_config_smt_parmispi_iotags_processor","config_smt_parmispi_iotags_grid"),
    IOTAG_SMT_AOILC(DEVICE_SMT_AOILCLog,"iiot_config_smt_aoilc_iotags_processor","config_smt_aoilc_iotags_grid"),
    IOTAG_SMT_AOISTK(DEVICE_SMT_AOISTKLog,"iiot_config_smt_aoiskt_iotags_processor","config_smt_aoiskt_iotags_grid"),
    IOTAG_SMT_AOIV5000(DEVICE_SMT_AOIV5000Log,"iiot_config_smt_aoiv5000_iotags_processor","config_smt_aoiv5000_iotags_grid"),
    IOTAG_SMT_FCTYL(DEVICE_SMT_FCTYLLog,"iiot_config_smt_fctyl_iotags_processor","config_smt_fctyl_iotags_grid"),
    IOTAG_SMT_GKGPrinter(DEVICE_SMT_GKGPrinterLog,"iiot_config_smt_gkg_printer_iotags_processor","config_smt_gkg_printer_iotags_grid"),
    IOTAG_SMT_ICTSimba(DEVICE_SMT_ICTSimbaLog,"iiot_config_smt_ictsimba_iotags_processor","config_smt_ictsimba_iotags_grid"),
    IOTAG_SMT_SPISTK(DEVICE_SMT_SPISTKLog,"iiot_config_smt_spi_skt_iotags_processor","config_smt_spi_skt_iotags_grid"),
    IOTAG_SMT_TPTSMART(DEVICE_SMT_TPTSMARTLog,"iiot_config_smt_tptsmart_iotags_processor","config_smt_tptsmart_iotags_grid"),
    IOTAG_SMT_JTE800(DEVICE_SMT_JTE800,"iiot_config_smt_jte800_iotags_processor","config_smt_jte800_iotags_grid"),
    IOTAG_SMT_KGYS(DEVICE_SMT_KGYS,"iiot_config_smt_kgys_iotags_processor","config_smt_kgys_iotags_grid"),
    IOTAG_SMT_SXTP(DEVICE_SMT_SXTP,"iiot_config_smt_sxtp_iotags_processor","config_smt_sxtp_iotags_grid");

    /**
     * Holds the device constant rather than its name, so changing a display name in
     * SmtDeviceTypeEnums changes which input strings match here.
     */
    private SmtDeviceTypeEnums deviceType;
    // 关联数据模型 ID
    private String processModelName;
    // GridView 模板 id
    private String gridViewKey;

    SmtIoTagViewEnums(SmtDeviceTypeEnums deviceType, String processModelName, String gridViewKey) {
        this.deviceType = deviceType;
        this.processModelName = processModelName;
        this.gridViewKey = gridViewKey;
    }

    /**
     * 根据设备类型获取 IOTAG 关联的数据模型
     * @param deviceType 设备类型
     * @return java.lang.String
     */
    public static String getProcessModelName(String deviceType) {
        for (SmtIoTagViewEnums tagItem : SmtIoTagViewEnums.values()) {
            // The null guard skips any constant built without a device type; a null or blank
            // argument never matches and ends in null after the full scan, since this method has
            // no early blank check.
            if (tagItem.deviceType != null && tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.processModelName;
            }
        }
        return null;
    }

    /**
     * 根据设备类型获取 View 模板
     * @param deviceType 设备类型
     * @return java.lang.String
     */
    public static String getGridViewKey(String deviceType) {
        // Blank input, meaning null, empty or whitespace only, returns null before any scanning.
        if (StringUtils.isBlank(deviceType)) {
            return null;
        }
        for (SmtIoTagViewEnums tagItem : SmtIoTagViewEnums.values()) {
            // For example "TRI 5DX" matches IOTAG_SMT_Tri5dx and returns
            // "config_smt_tri_5dx_iotags_grid", while "tri 5dx" matches nothing because equals is
            // case-sensitive.
            if (tagItem.deviceType != null && tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.gridViewKey;
            }
        }
        // Null marks an unknown device type, and callers must handle it.
        return null;
    }
}
