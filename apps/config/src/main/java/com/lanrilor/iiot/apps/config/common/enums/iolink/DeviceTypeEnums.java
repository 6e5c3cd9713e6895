/*
 * Lists the supported device types. Each constant pairs the name that lookups match against with a
 * class-type string of the form "type,file.dll". The static lookups compare names with equals and
 * return the first match. When nothing matches they return an empty string or a new empty list,
 * not null.
 */
package com.lanrilor.iiot.apps.config.common.enums.iolink;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName DeviceTypeEnums
 * @Description 设备类型枚举
 */
public enum DeviceTypeEnums {
    /**
     * The two Modbus entries share the same class type, and the GACDrv entries share one dll, so
     * only the name tells them apart.
     */
    DEVICE_MODBUS_ETHERNET("ModbusEthernet", "SIE.SCADA.IO.Modbus.ModbusDevice,SIE.SCADA.IO.Modbus.dll"),
    DEVICE_MODBUS_SERIAL("ModbusSerial", "SIE.SCADA.IO.Modbus.ModbusDevice,SIE.SCADA.IO.Modbus.dll"),
    DEVICE_SIMULATOR("Simulator", "SIE.SCADA.IO.Simulator.SimulatorDevice,SIE.SCADA.IO.Simulator.dll"),
    DEVICE_VBL10("VBL10", "SIE.SCADA.IO.VBL10.VBL10Device,SIE.SCADA.IO.VBL10.dll"),
    DEVICE_MENGNADOWNLOADER("MengNaDownloader", "SIE.SCADA.IO.MengNaDownloader.MengNaDownloaderDevice,SIE.SCADA.IO.MengNaDownloader.dll"),
    DEVICE_OPCUA("OPCUA", "SIE.SCADA.IO.OPCUA.OpcUaDevice,SIE.SCADA.IO.OPCUA.dll"),
    DEVICE_OPCDA("OPCDA", "SIE.SCADA.IO.OPCDA.OpcDaDevice,SIE.SCADA.IO.OPCDA.dll"),
    DEVICE_SCAN_READER("ScanReader", "SIE.SCADA.IO.ScanReader.ScanReaderDevice,SIE.SCADA.IO.ScanReader.dll"),
    DEVICE_MQTT("MQTT", "SIE.SCADA.IO.Mqtt.MqttDevice,SIE.SCADA.IO.MQTT.dll"),
    DEVICE_GACCAN("GACCAN", "SIE.SCADA.IO.GACDrv.CAN.CANDevice,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_MDCTOOl("MDCTool", "SIE.SCADA.IO.GACDrv.MDCLite.MDCLiteDevice,SIE.SCADA.IO.GACDrv.dll"),
    DEVICE_MDCTOOl_SINGLE("MDCToolSingle", "SIE.SCADA.IO.GACDrv.MDCLite.MDCLiteSingleDevice,SIE.SCADA.IO.GACDrv.dll"),

    DEVICE_EAP_DATABASE("EAPDatabase", "SIE.SCADA.IO.EAP.DataBase.DataBaseDevice,SIE.SCADA.IO.EAP.DataBase.dll"),
    DEVICE_EAP_WEBAPI("EAPWebapi", "SIE.SCADA.IO.EAP.Webapi.WebapiDevice,SIE.SCADA.IO.EAP.Webapi.dll"),
    DEVICE_EAP_WEBSERVICE("EAPWebService", "SIE.SCADA.IO.EAP.WebService.WebServiceDevice,SIE.SCADA.IO.EAP.WebService.dll"),
    DEVICE_EAP_SOCKET("EAPSocket", "SIE.SCADA.IO.EAP.SOCKET.SocketDevice,SIE.SCADA.IO.EAP.SOCKET.dll"),
    DEVICE_EAP_LOGFILE("EAPLogFile", "SIE.SCADA.IO.EAP.LogFile.LogFileDevice,SIE.SCADA.IO.EAP.LogFile.dll"),
    /**
     * Some names contain spaces or non-ASCII text, and the lookups use exact equals. Callers must
     * pass the string exactly as written here, for example "Fanuc CNC" and not "FanucCNC".
     */
    DEVICE_CNC_SYNTEC("Syntec CNC", "SIE.SCADA.IO.CNC.Syntec.SyntecDevice,SIE.SCADA.IO.CNC.dll"),
    DEVICE_CNC_FANUC("Fanuc CNC", "SIE.SCADA.IO.CNC.Fanuc.FanucDevice,SIE.SCADA.IO.CNC.dll"),
    DEVICE_CNC_HAAS("Haas CNC", "SIE.SCADA.IO.CNC.Haas.HaasDevice,SIE.SCADA.IO.CNC.dll"),
    DEVICE_CNC_HEIDENHAIN("Heidenhain", "SIE.SCADA.IO.Heidenhain.HeidenhainDevice,SIE.SCADA.IO.Heidenhain.dll"),
    DEVICE_CNC_SIEMENS840DSLDA("Siemens 840Dsl DA", "SIE.SCADA.IO.CNC.CNC840DA.CNC84DADevice,SIE.SCADA.IO.CNC.dll"),
    DEVICE_PV_ZHENGBEIJIAN("正背检 Log", "SIE.SCADA.IO.ZHENGBEI.ZHENGBEIDevice,SIE.SCADA.IO.ZHENGBEI.dll"),
    DEVICE_PV_ZHENGBEIMO("正背膜 Log", "SIE.SCADA.IO.ZHENGBEIMO.ZHENGBEIMODevice,SIE.SCADA.IO.ZHENGBEIMO.dll"),

    ;
    private String name;
    private String classType;

    DeviceTypeEnums(String name,String classType) {
        this.name = name;
        this.classType = classType;
    }

    /**
     * Returns a new empty list. No constant overrides this method, so getChannelByDevice gives an
     * empty list for every name.
     */
    public List<String> getChannels() {
        return new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    /**
     * A null or unknown name never equals a constant's name, so it falls through to the empty
     * list.
     */
    public static List<String> getChannelByDevice(String name) {
        for (DeviceTypeEnums deviceTypeEnum : DeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(name)){
                return deviceTypeEnum.getChannels();
            }
        }
        return new ArrayList<>();
    }
    /**
     * The text before the comma in the result names the type, and the text after it names the dll
     * file. An unmatched or null deviceType gives "".
     */
    public static String getClassType(String deviceType) {
        for (DeviceTypeEnums deviceTypeEnum : DeviceTypeEnums.values()) {
            if (deviceTypeEnum.name.equals(deviceType)){
                return deviceTypeEnum.classType;
            }
        }
        return "";
    }

    public String getClassType() {
        return classType;
    }
}
