/*
 * Maps each device type to the processor model name and the grid view key used for its IO tag
 * screens. Both lookups take the device type's name string and return the first row whose
 * DeviceTypeEnums name equals it. When no row matches, they return BASE's values, so callers never
 * get null.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName IoTagViewEnums
 * @Description io tag界面枚举
 */
public enum IoTagViewEnums {
    /**
     * Modbus Ethernet and Modbus serial share one processor and one grid. These two grid keys
     * start with iiot_ while the others do not, so a key cannot be built from a pattern.
     */
    IOTAG_MODBUS_ETHERNET(DeviceTypeEnums.DEVICE_MODBUS_ETHERNET,
            "iiot_config_modbus_iotags_processor", "iiot_config_modbus_iotags_grid"),
    IOTAG_MODBUS_SERIAL(DeviceTypeEnums.DEVICE_MODBUS_SERIAL,
            "iiot_config_modbus_iotags_processor", "iiot_config_modbus_iotags_grid"),
    IOTAG_SIMULATOR(DeviceTypeEnums.DEVICE_SIMULATOR,
            "iiot_config_simulator_iotags_processor", "config_simulator_iotags_grid"),
    IOTAG_VBL10(DeviceTypeEnums.DEVICE_VBL10,
            "iiot_config_vbl10_iotags_processor", "config_vbl10_iotags_grid"),
    IOTAG_MENGNADOWNLOADER(DeviceTypeEnums.DEVICE_MENGNADOWNLOADER,
            "iiot_config_meng_na_downloader_iotags_processor", "config_meng_na_downloader_iotags_grid"),
    IOTAG_OPCUA(DeviceTypeEnums.DEVICE_OPCUA,
            "iiot_config_opcua_iotags_processor", "config_opcua_iotags_grid"),
    IOTAG_OPCDA(DeviceTypeEnums.DEVICE_OPCDA,
            "iiot_config_opcda_iotags_processor", "config_opcda_iotags_grid"),
    IOTAG_SCAN_READER(DeviceTypeEnums.DEVICE_SCAN_READER,
            "iiot_config_scan_reader_iotags_processor", "config_scan_reader_iotags_grid"),
    IOTAG_MQTT(DeviceTypeEnums.DEVICE_MQTT,
            "iiot_config_mqtt_iotags_processor", "config_mqtt_iotags_grid"),
    IOTAG_GACCAN(DeviceTypeEnums.DEVICE_GACCAN,
            "iiot_config_gaccan_iotags_processor", "config_gaccan_iotags_grid"),
    IOTAG_MDCTOOl(DeviceTypeEnums.DEVICE_MDCTOOl,
            "iiot_config_mdctool_iotags_processor", "config_mdctool_iotags_grid"),
    IOTAG_MDCTOOl_SINGLE(DeviceTypeEnums.DEVICE_MDCTOOl_SINGLE,
            "iiot_config_mdctool_single_iotags_processor", "config_mdctool_single_iotags_grid"),

    IOTAG_EAP_DATABASE(DeviceTypeEnums.DEVICE_EAP_DATABASE,
            "iiot_config_eap_database_iotags_processor", "config_eap_database_iotags_grid"),
    IOTAG_EAP_WEBAPI(DeviceTypeEnums.DEVICE_EAP_WEBAPI,
            "iiot_config_eap_webapi_iotags_processor", "config_eap_webapi_iotags_grid"),
    IOTAG_EAP_WEBSERVICE(DeviceTypeEnums.DEVICE_EAP_WEBSERVICE,
            "iiot_config_eap_webservice_iotags_processor", "config_eap_webservice_iotags_grid"),
    IOTAG_EAP_SOCKET(DeviceTypeEnums.DEVICE_EAP_SOCKET,
            "iiot_config_eap_socket_iotags_processor", "config_eap_socket_iotags_grid"),
    IOTAG_EAP_LOGFILE(DeviceTypeEnums.DEVICE_EAP_LOGFILE,
            "iiot_config_eap_logfile_iotags_processor", "config_eap_logfile_iotags_grid"),
    /**
     * BASE has no device type, so the null checks skip it in the loops. It is reached only through
     * the fallback returns, and its position among the constants does not change any result.
     */
    BASE(null,
            "iiot_config_base_iotags_processor", "config_base_iotags_grid"),
    IOTAG_CNC_SYNTEC(DeviceTypeEnums.DEVICE_CNC_SYNTEC,
            "iiot_config_cnc_syntec_iotags_processor", "config_cnc_syntec_iotags_grid"),
    IOTAG_CNC_FANUC(DeviceTypeEnums.DEVICE_CNC_FANUC,
            "iiot_config_cnc_fanuc_iotags_processor", "config_cnc_fanuc_iotags_grid"),
    IOTAG_CNC_HAAS(DeviceTypeEnums.DEVICE_CNC_HAAS,
            "iiot_config_cnc_haas_iotags_processor", "config_cnc_haas_iotags_grid"),
    IOTAG_CNC_HEIDENHAIN(DeviceTypeEnums.DEVICE_CNC_HEIDENHAIN,
            "iiot_config_cnc_heidenhain_iotags_processor", "config_cnc_heidenhain_iotags_grid"),
    /**
     * The Siemens keys contain mixed case, so any comparison against them must keep that case.
     */
    IOTAG_CNC_SIEMENS840DSLDA(DeviceTypeEnums.DEVICE_CNC_SIEMENS840DSLDA,
            "iiot_config_cnc_siemens840DslDa_iotags_processor", "config_cnc_siemens840DslDa_iotags_grid"),
    IOTAG_PV_ZHENGBEIJIAN(DeviceTypeEnums.DEVICE_PV_ZHENGBEIJIAN,
            "iiot_config_pv_zhengbeijian_iotags_processor", "config_pv_zhengbeijian_iotags_grid"),
    IOTAG_PV_ZHENGBEIMO(DeviceTypeEnums.DEVICE_PV_ZHENGBEIMO,
            "iiot_config_pv_zhengbeimo_iotags_processor", "config_pv_zhengbeimo_iotags_grid")

    ;
    /**
     * Every DeviceTypeEnums constant has exactly one row here. A device type without a row would
     * get BASE's values from both lookups.
     */
    private DeviceTypeEnums deviceType;
    private String processModelName;
    private String gridViewKey;

    IoTagViewEnums(DeviceTypeEnums deviceType, String processModelName, String gridViewKey) {
        this.deviceType = deviceType;
        this.processModelName = processModelName;
        this.gridViewKey = gridViewKey;
    }

    /**
     * There is no blank check here, but null or "" still ends at BASE because no name equals them.
     * For example, "OPCUA" gives iiot_config_opcua_iotags_processor, while "Unknown" gives
     * iiot_config_base_iotags_processor.
     */
    public static String getProcessModelName(String deviceType) {
        for (IoTagViewEnums tagItem : IoTagViewEnums.values()) {
            if (tagItem.deviceType != null && tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.processModelName;
            }
        }
        return BASE.processModelName;
    }

    public static String getGridViewKey(String deviceType) {
        // Blank input returns the BASE key before the loop. For example, "ModbusSerial" gives
        // iiot_config_modbus_iotags_grid and "VBL10" gives config_vbl10_iotags_grid.
        if(StringUtils.isBlank(deviceType)){ return BASE.gridViewKey; }
        for (IoTagViewEnums tagItem : IoTagViewEnums.values()) {
            if (tagItem.deviceType != null && tagItem.deviceType.getName().equals(deviceType)) {
                return tagItem.gridViewKey;
            }
        }
        return BASE.gridViewKey;
    }
}
