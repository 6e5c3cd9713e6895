/*
 * Maps an SMT device-type label to its protocol model name, and a protocol model name back to a
 * class-type string. getModelName matches on the linked SmtDeviceTypeEnums label, and getClassType
 * matches on modelName. getClassTypeByProtocolRs reads the model name from a RecordSet and passes
 * it to getClassType.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.smt;

import com.lanrilor.snest.engine.data.RecordSet;

public enum SmtProtocolEnums {

    SMT_ASM_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_ASM, "iiot_config_smt_asm_protocol"),
    SMT_HostInteface_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_HostInteface, "iiot_config_smt_host_inteface_protocol"),
    SMT_JutzeAoi_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_JutzeAoi, "iiot_config_smt_jutze_aoi_protocol"),
    SMT_KohYoungSpi_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_KohYoungSpi, "iiot_config_smt_koh_young_spi_protocol"),
    SMT_Lnb_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_LNB, "iiot_config_smt_lnb_protocol"),
    SMT_NpmLog_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_NpmLog, "iiot_config_smt_npm_log_protocol"),
    SMT_NxtLog_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_NxtLog, "iiot_config_smt_nxt_log_protocol"),
    SMT_OmronAoi_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_OmronAoi, "iiot_config_smt_omron_aoi_protocol"),
    SMT_Tri5dx_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_Tri5dx, "iiot_config_smt_tri_5dx_protocol"),
    SMT_TriSpi_Protocol(SmtDeviceTypeEnums.DEVICE_SMT_TriSpi, "iiot_config_smt_tri_spi_protocol");

    private SmtDeviceTypeEnums deviceType;
    private String modelName;
    /**
     * Every constant here is built with the two-argument constructor, so this field stays null for
     * all of them.
     */
    private String classType;


    SmtProtocolEnums(SmtDeviceTypeEnums deviceType, String modelName) {
        this.deviceType = deviceType;
        this.modelName = modelName;
    }

    SmtProtocolEnums(SmtDeviceTypeEnums deviceType, String modelName, String classType) {
        this.deviceType = deviceType;
        this.modelName = modelName;
        this.classType = classType;
    }

    /**
     * Exact label match: "TRI SPI" gives "iiot_config_smt_tri_spi_protocol", and an unknown label
     * or null gives null.
     */
    public static String getModelName(String deviceType) {
        for (SmtProtocolEnums protocolItem : SmtProtocolEnums.values()) {
            if (protocolItem.deviceType.getName().equals(deviceType)) {
                return protocolItem.modelName;
            }
        }
        return null;
    }

    /**
     * Because no constant sets classType, this returns null whether or not modelName matches.
     */
    public static String getClassType(String modelName) {
        for (SmtProtocolEnums protocolItem : SmtProtocolEnums.values()) {
            if (protocolItem.modelName.equals(modelName)) {
                return protocolItem.classType;
            }
        }
        return null;
    }

    /**
     * rs must be non-null because its model is read directly; the result is whatever getClassType
     * returns for that model name.
     */
    public static String getClassTypeByProtocolRs(RecordSet rs){
        String modelName = rs.getModel().getName();
        return getClassType(modelName);
    }
}
