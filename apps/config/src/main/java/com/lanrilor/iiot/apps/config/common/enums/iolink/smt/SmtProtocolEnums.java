/*
 * Links each SMT device type to the name of the data model that stores its protocol settings, and
 * maps such a model name back to a class-type string. getModelName goes from a device display name
 * to a model name. getClassType and getClassTypeByProtocolRs go from a model name, given directly
 * or read from a RecordSet's model, to the classType field of the matching constant. Each of the
 * 23 device types has one constant here with a distinct model name.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink.smt;

import com.lanrilor.snest.engine.data.RecordSet;

import static com.lanrilor.iiot.apps.config.common.enums.iolink.smt.SmtDeviceTypeEnums.*;

/**
 * 配置中心 - SMT 协议枚举类
 * @category com.lanrilor.iiot.apps.config.common.enums.iolink.smt
 */
public enum SmtProtocolEnums {

    SMT_ASM_Protocol(DEVICE_SMT_ASM,"iiot_config_smt_asm_protocol"),
    SMT_HostInteface_Protocol(DEVICE_SMT_HostInteface,"iiot_config_smt_host_inteface_protocol"),
    SMT_JutzeAoi_Protocol(DEVICE_SMT_JutzeAoi,"iiot_config_smt_jutze_aoi_protocol"),
    SMT_KohYoungSpi_Protocol(DEVICE_SMT_KohYoungSpi,"iiot_config_smt_koh_young_spi_protocol"),
    SMT_Lnb_Protocol(DEVICE_SMT_LNB,"iiot_config_smt_lnb_protocol"),
    SMT_NpmLog_Protocol(DEVICE_SMT_NpmLog,"iiot_config_smt_npm_log_protocol"),
    SMT_NxtLog_Protocol(DEVICE_SMT_NxtLog, "iiot_config_smt_nxt_log_protocol"),
    SMT_OmronAoi_Protocol(DEVICE_SMT_OmronAoi,"iiot_config_smt_omron_aoi_protocol"),
    SMT_Tri5dx_Protocol(DEVICE_SMT_Tri5dx,"iiot_config_smt_tri_5dx_protocol"),
    SMT_TriSpi_Protocol(DEVICE_SMT_TriSpi,"iiot_config_smt_tri_spi_protocol"),
    SMT_JTMCE_Protocol(DEVICE_SMT_JTMCE,"iiot_config_smt_jtmce_protocol"),
    SMT_PARMISPI_Protocol(DEVICE_SMT_PARMISPILog,"iiot_config_smt_parmispi_protocol"),
    SMT_AOILC_Protocol(DEVICE_SMT_AOILCLog,"iiot_config_smt_aoilc_protocol"),
    SMT_AOISTK_Protocol(DEVICE_SMT_AOISTKLog,"iiot_config_smt_aoiskt_protocol"),
    SMT_AOIV5000_Protocol(DEVICE_SMT_AOIV5000Log,"iiot_config_smt_aoiv5000_protocol"),
    SMT_FCTYL_Protocol(DEVICE_SMT_FCTYLLog,"iiot_config_smt_fctyl_protocol"),
    SMT_GKGPrinter_Protocol(DEVICE_SMT_GKGPrinterLog,"iiot_config_smt_gkg_printer_protocol"),
    SMT_ICTSimba_Protocol(DEVICE_SMT_ICTSimbaLog,"iiot_config_smt_ictsimba_protocol"),
    SMT_SPISTK_Protocol(DEVICE_SMT_SPISTKLog,"iiot_config_smt_spi_skt_protocol"),
    SMT_TPTSMART_Protocol(DEVICE_SMT_TPTSMARTLog,"iiot_config_smt_tptsmart_protocol"),
    SMT_JTE800_Protocol(DEVICE_SMT_JTE800,"iiot_config_smt_jte800_protocol"),
    SMT_KGYS_Protocol(DEVICE_SMT_KGYS,"iiot_config_smt_kgys_protocol"),
    SMT_SXTP_Protocol(DEVICE_SMT_SXTP,"iiot_config_smt_sxtp_protocol");

    private SmtDeviceTypeEnums deviceType;
    private String modelName;
    // classType 可能为空值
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
     * 根据设备类型获取协议数据模型
     * @param deviceType 设备类型
     * @return java.lang.String
     */
    public static String getModelName(String deviceType) {
        for (SmtProtocolEnums protocolItem : SmtProtocolEnums.values()) {
            // There is no null guard on deviceType here: every constant supplies one, and a
            // constant built with null would make this line throw. For example "NXT Log" returns
            // "iiot_config_smt_nxt_log_protocol".
            if (protocolItem.deviceType.getName().equals(deviceType)) {
                return protocolItem.modelName;
            }
        }
        return null;
    }

    /**
     * 根据协议数据模型名称获取设备类
     * @param modelName 数据模型名称
     * @return java.lang.String
     */
    public static String getClassType(String modelName) {
        for (SmtProtocolEnums protocolItem : SmtProtocolEnums.values()) {
            // Reads this enum's classType, not SmtDeviceTypeEnums.classType, so the two
            // getClassType methods can return different values for the same device.
            if (protocolItem.modelName.equals(modelName)) {
                return protocolItem.classType;
            }
        }
        // An unknown model name gives null, the same result as a match whose classType is null, so
        // callers cannot tell these two cases apart.
        return null;
    }

    /**
     * 根据协议数据获取 classType
     * @param protocolRs 协议实体
     * @return java.lang.String
     */
    public static String getClassTypeByProtocolRs(RecordSet protocolRs) {
        // protocolRs must not be null. Its model's name is used as the protocol model name, so
        // only record sets of the models listed above can match.
        String modelName = protocolRs.getModel().getName();
        return SmtProtocolEnums.getClassType(modelName);
    }
}
