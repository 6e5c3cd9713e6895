/*
 * Each constant is a "type name,assembly file" string naming one protocol's configuration class.
 * They cover Modbus, the simulator, OPC UA and several EAP connectors. The private constructor
 * prevents instantiation.
 */
package com.lanrilor.iiot.apps.config.common.contants;

/**
 * 模型协议类型常量类
 */
public class ProtocolConfigClassTypeContants {
    private ProtocolConfigClassTypeContants(){}

    /**
     * These fields are public static but not final, so any code can reassign them at runtime.
     */
    public static String MODBUS_CLASS_TYPE = "SIE.SCADA.IO.Modbus.ModbusConfig,SIE.SCADA.IO.Modbus.dll";

    public static String SIMULATOR_CLASS_TYPE = "SIE.SCADA.IO.Simulator.SimulatorConfig,SIE.SCADA.IO.Simulator.dll";

    public static String OPCUA_CLASS_TYPE = "SIE.SCADA.IO.OPCUA.OpcUAConfig,SIE.SCADA.IO.OPCUA.dll";

    public static String EAP_DATABASE_CLASS_TYPE = "SIE.SCADA.IO.EAP.DataBase.DataBaseConfig,SIE.SCADA.IO.EAP.DataBase.dll";

    public static String EAP_WEBAPI_CLASS_TYPE = "SIE.SCADA.IO.EAP.Webapi.WebApiConfig,SIE.SCADA.IO.EAP.Webapi.dll";

    public static String EAP_WEBSERVICE_CLASS_TYPE = "SIE.SCADA.IO.EAP.WebService.WebServiceConfig,SIE.SCADA.IO.EAP.WebService.dll";

    public static String EAP_WEBSOCKET_CLASS_TYPE = "SIE.SCADA.IO.EAP.SOCKET.SocketConfig,SIE.SCADA.IO.EAP.SOCKET.dll";

    public static String EAP_LOGFILE_CLASS_TYPE = "SIE.SCADA.IO.EAP.LogFile.LogFileConfig,SIE.SCADA.IO.EAP.LogFile.dll";


}
