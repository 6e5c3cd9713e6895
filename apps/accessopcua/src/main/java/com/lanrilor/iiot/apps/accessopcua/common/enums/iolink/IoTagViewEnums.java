package com.lanrilor.iiot.apps.accessopcua.common.enums.iolink;

/**
 * IO 点位界面枚举：设备类型对应的点位处理模型（与组态应用一致）
 */
public enum IoTagViewEnums {
    IOTAG_MODBUS_ETHERNET("ModbusEthernet", "iiot_config_modbus_iotags_processor", "iiot_config_modbus_iotags_grid"),
    IOTAG_MODBUS_SERIAL("ModbusSerial", "iiot_config_modbus_iotags_processor", "iiot_config_modbus_iotags_grid"),
    IOTAG_SIMULATOR("Simulator", "iiot_config_simulator_iotags_processor", "config_simulator_iotags_grid"),
    IOTAG_VBL10("VBL10", "iiot_config_vbl10_iotags_processor", "config_vbl10_iotags_grid"),
    IOTAG_MENGNADOWNLOADER("MengNaDownloader", "iiot_config_meng_na_downloader_iotags_processor", "config_meng_na_downloader_iotags_grid"),
    IOTAG_OPCUA("OPCUA", "iiot_config_opcua_iotags_processor", "config_opcua_iotags_grid"),
    IOTAG_OPCDA("OPCDA", "iiot_config_opcda_iotags_processor", "config_opcda_iotags_grid"),
    IOTAG_SCAN_READER("ScanReader", "iiot_config_scan_reader_iotags_processor", "config_scan_reader_iotags_grid"),
    IOTAG_MQTT("MQTT", "iiot_config_mqtt_iotags_processor", "config_mqtt_iotags_grid"),
    IOTAG_GACCAN("GACCAN", "iiot_config_gaccan_iotags_processor", "config_gaccan_iotags_grid"),
    IOTAG_MDCTOOl("MDCTool", "iiot_config_mdctool_iotags_processor", "config_mdctool_iotags_grid"),
    IOTAG_MDCTOOl_SINGLE("MDCToolSingle", "iiot_config_mdctool_single_iotags_processor", "config_mdctool_single_iotags_grid"),
    IOTAG_EAP_DATABASE("EAPDatabase", "iiot_config_eap_database_iotags_processor", "config_eap_database_iotags_grid"),
    IOTAG_EAP_WEBAPI("EAPWebapi", "iiot_config_eap_webapi_iotags_processor", "config_eap_webapi_iotags_grid"),
    IOTAG_EAP_WEBSERVICE("EAPWebService", "iiot_config_eap_webservice_iotags_processor", "config_eap_webservice_iotags_grid"),
    IOTAG_EAP_SOCKET("EAPSocket", "iiot_config_eap_socket_iotags_processor", "config_eap_socket_iotags_grid"),
    IOTAG_EAP_LOGFILE("EAPLogFile", "iiot_config_eap_logfile_iotags_processor", "config_eap_logfile_iotags_grid"),
    BASE(null, "iiot_config_base_iotags_processor", "config_base_iotags_grid"),
    IOTAG_CNC_SYNTEC("Syntec CNC", "iiot_config_cnc_syntec_iotags_processor", "config_cnc_syntec_iotags_grid"),
    IOTAG_CNC_FANUC("Fanuc CNC", "iiot_config_cnc_fanuc_iotags_processor", "config_cnc_fanuc_iotags_grid"),
    IOTAG_CNC_HAAS("Haas CNC", "iiot_config_cnc_haas_iotags_processor", "config_cnc_haas_iotags_grid"),
    IOTAG_CNC_HEIDENHAIN("Heidenhain", "iiot_config_cnc_heidenhain_iotags_processor", "config_cnc_heidenhain_iotags_grid"),
    IOTAG_CNC_SIEMENS840DSLDA("Siemens 840Dsl DA", "iiot_config_cnc_siemens840DslDa_iotags_processor", "config_cnc_siemens840DslDa_iotags_grid"),
    IOTAG_PV_ZHENGBEIJIAN("正背检 Log", "iiot_config_pv_zhengbeijian_iotags_processor", "config_pv_zhengbeijian_iotags_grid"),
    IOTAG_PV_ZHENGBEIMO("正背膜 Log", "iiot_config_pv_zhengbeimo_iotags_processor", "config_pv_zhengbeimo_iotags_grid");

    private final String deviceType;
    private final String processModelName;
    private final String gridViewKey;

    IoTagViewEnums(String deviceType, String processModelName, String gridViewKey) {
        this.deviceType = deviceType;
        this.processModelName = processModelName;
        this.gridViewKey = gridViewKey;
    }

    /**
     * 设备类型对应的点位处理模型，未知类型用 BASE 的
     */
    public static String getProcessModelName(String deviceType) {
        for (IoTagViewEnums tagItem : IoTagViewEnums.values()) {
            if (tagItem.deviceType != null && tagItem.deviceType.equals(deviceType)) {
                return tagItem.processModelName;
            }
        }
        return BASE.processModelName;
    }

    /**
     * 设备类型对应的点位列表视图键，未知类型用 BASE 的
     */
    public static String getGridViewKey(String deviceType) {
        for (IoTagViewEnums tagItem : IoTagViewEnums.values()) {
            if (tagItem.deviceType != null && tagItem.deviceType.equals(deviceType)) {
                return tagItem.gridViewKey;
            }
        }
        return BASE.gridViewKey;
    }
}
