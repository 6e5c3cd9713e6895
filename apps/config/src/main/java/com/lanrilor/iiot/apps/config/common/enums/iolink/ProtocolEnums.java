/*
 * Maps each device type to the name of its protocol model and, for most entries, to a class type
 * string made of a type name and a dll file name separated by a comma. Lookups run in two steps:
 * getModelName turns a device type name into a model name, and getClassType turns a model name
 * into a class type. getClassTypeByProtocolRs reads the model name from a record set before
 * calling getClassType. Each lookup scans values() in declaration order and returns the first
 * match, or null when nothing matches.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink;

import com.lanrilor.snest.engine.data.RecordSet;

/**
 * 协议枚举类
 */
public enum ProtocolEnums {
    MODBUS_ETHERNET_RPOTOCOL(DeviceTypeEnums.DEVICE_MODBUS_ETHERNET, "iiot_config_modbus_ethernet_protocol",
            "SIE.SCADA.IO.Modbus.ModbusConfig,SIE.SCADA.IO.Modbus.dll"),
    MODBUS_SERIAL_RPOTOCOL(DeviceTypeEnums.DEVICE_MODBUS_SERIAL, "iiot_config_modbus_serial_protocol",
            "SIE.SCADA.IO.Modbus.ModbusConfig,SIE.SCADA.IO.Modbus.dll"),
    SIMULATOR_RPOTOCOL(DeviceTypeEnums.DEVICE_SIMULATOR, "iiot_config_simulator_protocol",
            "SIE.SCADA.IO.Simulator.SimulatorConfig,SIE.SCADA.IO.Simulator.dll"),
    VBL10_RPOTOCOL(DeviceTypeEnums.DEVICE_VBL10, "iiot_config_vbl10_protocol",
            "SIE.SCADA.IO.VBL10.VBL10Config,SIE.SCADA.IO.VBL10.dll"),
    MENGNADOWNLOADER_RPOTOCOL(DeviceTypeEnums.DEVICE_MENGNADOWNLOADER, "iiot_config_meng_na_downloader_protocol",
            "SIE.SCADA.IO.MengNaDownloader.MengNaDownloaderConfig,SIE.SCADA.IO.MengNaDownloader.dll"),
    OPCUA(DeviceTypeEnums.DEVICE_OPCUA, "iiot_config_opcua_protocol",
            "SIE.SCADA.IO.OPCUA.OpcUAConfig,SIE.SCADA.IO.OPCUA.dll"),
    OPCDA(DeviceTypeEnums.DEVICE_OPCDA, "iiot_config_opcda_protocol",
            "SIE.SCADA.IO.OPCDA.OpcDAConfig,SIE.SCADA.IO.OPCDA.dll"),
    SCAN_READER(DeviceTypeEnums.DEVICE_SCAN_READER, "iiot_config_scan_reader_protocol",
            "SIE.SCADA.IO.ScanReader.ScanReaderConfig,SIE.SCADA.IO.ScanReader.dll"),
    MQTT(DeviceTypeEnums.DEVICE_MQTT, "iiot_config_mqtt_protocol",
            "SIE.SCADA.IO.Mqtt.MqttConfig,SIE.SCADA.IO.MQTT.dll"),
    GACCAN(DeviceTypeEnums.DEVICE_GACCAN, "iiot_config_gaccan_protocol",
            "SIE.SCADA.IO.GACDrv.CAN.CANConfig,SIE.SCADA.IO.GACDrv.dll"),
    MDCTOOl(DeviceTypeEnums.DEVICE_MDCTOOl, "iiot_config_mdctool_protocol",
            "SIE.SCADA.IO.GACDrv.MDCLite.MDCLiteConfig,SIE.SCADA.IO.GACDrv.dll"),
    MDCTOOl_SINGLE(DeviceTypeEnums.DEVICE_MDCTOOl_SINGLE, "iiot_config_mdctool_single_protocol",
            "SIE.SCADA.IO.GACDrv.MDCLite.MDCLiteSingleConfig,SIE.SCADA.IO.GACDrv.dll"),
    EAP_DATABASE(DeviceTypeEnums.DEVICE_EAP_DATABASE, "iiot_config_eap_database_protocol",
            "SIE.SCADA.IO.EAP.DataBase.DataBaseConfig,SIE.SCADA.IO.EAP.DataBase.dll"),
    EAP_WEBAPI(DeviceTypeEnums.DEVICE_EAP_WEBAPI, "iiot_config_eap_webapi_protocol",
            "SIE.SCADA.IO.EAP.Webapi.WebApiConfig,SIE.SCADA.IO.EAP.Webapi.dll"),
    EAP_WEBSERVICE(DeviceTypeEnums.DEVICE_EAP_WEBSERVICE, "iiot_config_eap_webservice_protocol",
            "SIE.SCADA.IO.EAP.WebService.WebServiceConfig,SIE.SCADA.IO.EAP.WebService.dll"),
    EAP_SOCKET(DeviceTypeEnums.DEVICE_EAP_SOCKET, "iiot_config_eap_socket_protocol",
            "SIE.SCADA.IO.EAP.SOCKET.SocketConfig,SIE.SCADA.IO.EAP.SOCKET.dll"),
    EAP_LOGFILE(DeviceTypeEnums.DEVICE_EAP_LOGFILE, "iiot_config_eap_logfile_protocol",
            "SIE.SCADA.IO.EAP.LogFile.LogFileConfig,SIE.SCADA.IO.EAP.LogFile.dll"),
    /**
     * The five CNC entries use the two-argument constructor, so their classType stays null, and
     * getClassType returns null for them just as it does for an unknown model name.
     */
    CNC_SYNTEC(DeviceTypeEnums.DEVICE_CNC_SYNTEC, "iiot_config_cnc_syntec_protocol"),
    CNC_FANUC(DeviceTypeEnums.DEVICE_CNC_FANUC, "iiot_config_cnc_fanuc_protocol"),
    CNC_HAAS(DeviceTypeEnums.DEVICE_CNC_HAAS, "iiot_config_cnc_haas_protocol"),
    CNC_HEIDENHAIN(DeviceTypeEnums.DEVICE_CNC_HEIDENHAIN, "iiot_config_cnc_heidenhain_protocol"),
    CNC_SIEMENS840DSLDA(DeviceTypeEnums.DEVICE_CNC_SIEMENS840DSLDA, "iiot_config_cnc_siemens840DslDa_protocol"),

    PV_ZHENGBEIJIAN(DeviceTypeEnums.DEVICE_PV_ZHENGBEIJIAN, "iiot_config_pv_zhengbeijian_protocol",
            "SIE.SCADA.IO.ZHENGBEI.ZHENGBEIDeviceSetting,SIE.SCADA.IO.ZHENGBEI.dll"),
    PV_ZHENGBEIMO(DeviceTypeEnums.DEVICE_PV_ZHENGBEIMO, "iiot_config_pv_zhengbeimo_protocol",
            "SIE.SCADA.IO.ZHENGBEIMO.ZHENGBEIMODeviceSetting,SIE.SCADA.IO.ZHENGBEIMO.dll");

    private DeviceTypeEnums deviceType;
    /**
     * Every model name is distinct, so getClassType has at most one possible match; the two Modbus
     * entries share a class type but differ here.
     */
    private String modelName;
    private String classType;

    ProtocolEnums(DeviceTypeEnums deviceType, String modelName) {
        this.deviceType = deviceType;
        this.modelName = modelName;
    }

    ProtocolEnums(DeviceTypeEnums deviceType, String modelName, String classType) {
        this.deviceType = deviceType;
        this.modelName = modelName;
        this.classType = classType;
    }

    /**
     * Compares the argument with deviceType.getName() of each constant in declaration order and
     * returns that constant's model name, or null when none matches; for example, the name of
     * DEVICE_OPCUA yields "iiot_config_opcua_protocol".
     */
    public static String getModelName(String deviceType) {
        for (ProtocolEnums protocolItem : ProtocolEnums.values()) {
            if (protocolItem.deviceType.getName().equals(deviceType)) {
                return protocolItem.modelName;
            }
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive: "iiot_config_mqtt_protocol" yields the MQTT class
     * type, while a null or unknown name falls through to null because every modelName field is a
     * non-null literal.
     */
    public static String getClassType(String modelName) {
        for (ProtocolEnums protocolItem : ProtocolEnums.values()) {
            if (protocolItem.modelName.equals(modelName)) {
                return protocolItem.classType;
            }
        }
        return null;
    }

    /**
     * Reads the name of the record set's model and resolves it through getClassType, so a non-null
     * result requires that model to be one of the protocol models listed here with a class type.
     */
    public static String getClassTypeByProtocolRs(RecordSet rs) {
        String modelName = rs.getModel().getName();
        return getClassType(modelName);
    }

}
