/*
 * Links each device type to a protocol model name and, for most types, to a protocol class type
 * string. getModelName goes from a device display name to the model name, and getClassType goes
 * from that model name to the class type. A caller can chain the two, or start from a RecordSet
 * whose model name is already known. Input that matches nothing returns null in these lookups,
 * unlike DeviceTypeEnums, which returns an empty string.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink;

import com.lanrilor.snest.engine.data.RecordSet;

public enum ProtocolEnums {
    MODBUS_ETHERNET_RPOTOCOL(DeviceTypeEnums.DEVICE_MODBUS_ETHERNET,"iiot_config_modbus_ethernet_protocol","SIE.SCADA.IO.Modbus.ModbusConfig,SIE.SCADA.IO.Modbus.dll"),
    MODBUS_SERIAL_RPOTOCOL(DeviceTypeEnums.DEVICE_MODBUS_SERIAL,"iiot_config_modbus_serial_protocol","SIE.SCADA.IO.Modbus.ModbusConfig,SIE.SCADA.IO.Modbus.dll"),
    SIMULATOR_RPOTOCOL(DeviceTypeEnums.DEVICE_SIMULATOR,"iiot_config_simulator_protocol","SIE.SCADA.IO.Simulator.SimulatorConfig,SIE.SCADA.IO.Simulator.dll"),
    VBL10_RPOTOCOL(DeviceTypeEnums.DEVICE_VBL10,"iiot_config_vbl10_protocol","SIE.SCADA.IO.VBL10.VBL10Config,SIE.SCADA.IO.VBL10.dll"),
    MENGNADOWNLOADER_RPOTOCOL(DeviceTypeEnums.DEVICE_MENGNADOWNLOADER,"iiot_config_meng_na_downloader_protocol","SIE.SCADA.IO.MengNaDownloader.MengNaDownloaderConfig,SIE.SCADA.IO.MengNaDownloader.dll"),
    OPCUA(DeviceTypeEnums.DEVICE_OPCUA,"iiot_config_opcua_protocol","SIE.SCADA.IO.OPCUA.OpcUAConfig,SIE.SCADA.IO.OPCUA.dll"),
    SCAN_READER(DeviceTypeEnums.DEVICE_SCAN_READER,"iiot_config_scan_reader_protocol","SIE.SCADA.IO.ScanReader.ScanReaderConfig,SIE.SCADA.IO.ScanReader.dll"),
    MQTT(DeviceTypeEnums.DEVICE_MQTT,"iiot_config_mqtt_protocol","SIE.SCADA.IO.Mqtt.MqttConfig,SIE.SCADA.IO.MQTT.dll"),
    EAP_DATABASE(DeviceTypeEnums.DEVICE_EAP_DATABASE,"iiot_config_eap_database_protocol","SIE.SCADA.IO.EAP.DataBase.DataBaseConfig,SIE.SCADA.IO.EAP.DataBase.dll"),
    EAP_WEBAPI(DeviceTypeEnums.DEVICE_EAP_WEBAPI,"iiot_config_eap_webapi_protocol","SIE.SCADA.IO.EAP.Webapi.WebApiConfig,SIE.SCADA.IO.EAP.Webapi.dll"),
    EAP_WEBSERVICE(DeviceTypeEnums.DEVICE_EAP_WEBSERVICE,"iiot_config_eap_webservice_protocol","SIE.SCADA.IO.EAP.WebService.WebServiceConfig,SIE.SCADA.IO.EAP.WebService.dll"),
    EAP_SOCKET(DeviceTypeEnums.DEVICE_EAP_SOCKET,"iiot_config_eap_socket_protocol","SIE.SCADA.IO.EAP.SOCKET.SocketConfig,SIE.SCADA.IO.EAP.SOCKET.dll"),
    EAP_LOGFILE(DeviceTypeEnums.DEVICE_EAP_LOGFILE,"iiot_config_eap_logfile_protocol","SIE.SCADA.IO.EAP.LogFile.LogFileConfig,SIE.SCADA.IO.EAP.LogFile.dll"),

    /**
     * The five CNC constants use the two-argument constructor, so their classType stays null.
     * getClassType returns null for them, the same result as for an unknown model name.
     */
    CNC_SYNTEC(DeviceTypeEnums.DEVICE_CNC_SYNTEC,"iiot_config_cnc_syntec_protocol"),
    CNC_FANUC(DeviceTypeEnums.DEVICE_CNC_FANUC,"iiot_config_cnc_fanuc_protocol"),
    CNC_HAAS(DeviceTypeEnums.DEVICE_CNC_HAAS,"iiot_config_cnc_haas_protocol"),
    CNC_HEIDENHAIN(DeviceTypeEnums.DEVICE_CNC_HEIDENHAIN,"iiot_config_cnc_heidenhain_protocol"),
    CNC_SIEMENS840DSLDA(DeviceTypeEnums.DEVICE_CNC_SIEMENS840DSLDA,"iiot_config_cnc_siemens840DslDa_protocol");

    private DeviceTypeEnums deviceType;
    private String modelName;
    private String classType;
    ProtocolEnums(DeviceTypeEnums deviceType, String modelName){
        this.deviceType=deviceType;
        this.modelName=modelName;
    }
    ProtocolEnums(DeviceTypeEnums deviceType, String modelName,String classType){
        this.deviceType=deviceType;
        this.modelName=modelName;
        this.classType=classType;
    }
    public static String getModelName(String deviceType){
        for (ProtocolEnums protocolItem:values()){
            // deviceType is set on every constant, so this call never meets a null. A null
            // argument simply never matches, and the method returns null.
            if(protocolItem.deviceType.getName().equals(deviceType)){
                return protocolItem.modelName;
            }
        }
        return null;
    }
    /**
     * Each constant has a distinct modelName, so at most one entry can match. Example:
     * "iiot_config_mqtt_protocol" returns the MQTT class type string.
     */
    public static String getClassType(String modelName){
        for (ProtocolEnums protocolItem:values()){
            if(protocolItem.modelName.equals(modelName)){
                return protocolItem.classType;
            }
        }
        return null;
    }
    /**
     * Reads the name of the record set's model and looks it up through getClassType. A null rs
     * throws NullPointerException before any lookup.
     */
    public static String getClassTypeByProtocolRs(RecordSet rs){
        String modelName = rs.getModel().getName();
        return getClassType(modelName);
    }
}
