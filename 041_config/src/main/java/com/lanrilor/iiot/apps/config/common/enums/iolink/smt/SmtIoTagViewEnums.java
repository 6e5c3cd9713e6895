/*
 * Resolves an SMT device-type label to the processor model name and grid view key used for that
 * device's IO tags. Each constant points to a SmtDeviceTypeEnums constant. Both lookups scan the
 * constants in declaration order, comparing the label from getName exactly, and return on the
 * first match. An unknown label gives null rather than the empty string that SmtDeviceTypeEnums
 * returns.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.smt;

import org.apache.commons.lang3.StringUtils;

public enum SmtIoTagViewEnums {
    IOTAG_SMT_ASM(SmtDeviceTypeEnums.DEVICE_SMT_ASM,
            "iiot_config_smt_asm_iotags_processor", "config_smt_asm_iotags_grid"),
    IOTAG_SMT_HostInteface(SmtDeviceTypeEnums.DEVICE_SMT_HostInteface,
            "iiot_config_smt_host_inteface_iotags_processor", "config_smt_host_inteface_iotags_grid"),
    IOTAG_SMT_JutzeAoi(SmtDeviceTypeEnums.DEVICE_SMT_JutzeAoi,
            "iiot_config_smt_jutze_aoi_iotags_processor", "config_smt_jutze_aoi_iotags_grid"),
    IOTAG_SMT_KohYoungSpi(SmtDeviceTypeEnums.DEVICE_SMT_KohYoungSpi,
            "iiot_config_smt_koh_young_spi_iotags_processor", "config_smt_koh_young_spi_iotags_grid"),
    IOTAG_SMT_LNB(SmtDeviceTypeEnums.DEVICE_SMT_LNB,
            "iiot_config_smt_lnb_iotags_processor", "config_smt_lnb_iotags_grid"),
    IOTAG_SMT_NpmLog(SmtDeviceTypeEnums.DEVICE_SMT_NpmLog,
            "iiot_config_smt_npm_log_iotags_processor", "config_smt_npm_log_iotags_grid"),
    IOTAG_SMT_NxtLog(SmtDeviceTypeEnums.DEVICE_SMT_NxtLog,
            "iiot_config_smt_nxt_log_iotags_processor", "config_smt_nxt_log_iotags_grid"),
    IOTAG_SMT_OmronAoi(SmtDeviceTypeEnums.DEVICE_SMT_OmronAoi,
            "iiot_config_smt_omron_aoi_iotags_processor", "config_smt_omron_aoi_iotags_grid"),
    IOTAG_SMT_Tri5dx(SmtDeviceTypeEnums.DEVICE_SMT_Tri5dx,
            "iiot_config_smt_tri_5dx_iotags_processor", "config_smt_tri_5dx_iotags_grid"),
    IOTAG_SMT_TriSpi(SmtDeviceTypeEnums.DEVICE_SMT_TriSpi,
            "iiot_config_smt_tri_spi_iotags_processor", "config_smt_tri_spi_iotags_grid");

    /**
     * Linked device constant; its getName label is the lookup key, not this constant's own
     * identifier.
     */
    private SmtDeviceTypeEnums deviceType;
    private String processModelName;
    private String gridViewKey;

    SmtIoTagViewEnums(SmtDeviceTypeEnums deviceType, String processModelName, String gridViewKey) {
        this.deviceType = deviceType;
        this.processModelName = processModelName;
        this.gridViewKey = gridViewKey;
    }

    /**
     * Has no blank check, but null or "" still returns null because no real label equals them. For
     * example, "LNB" gives "iiot_config_smt_lnb_iotags_processor".
     */
    public static String getProcessModelName(String deviceType) {
        for (SmtIoTagViewEnums tagItem : SmtIoTagViewEnums.values()) {
            if (tagItem.deviceType != null && tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.processModelName;
            }
        }
        return null;
    }

    public static String getGridViewKey(String deviceType) {
        // Null, "" or whitespace-only input returns null before the scan. A label padded with
        // spaces is not blank, but it still matches nothing.
        if (StringUtils.isBlank(deviceType)) {
            return null;
        }
        for (SmtIoTagViewEnums tagItem : SmtIoTagViewEnums.values()) {
            if (tagItem.deviceType != null && tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.gridViewKey;
            }
        }
        return null;
    }
}
