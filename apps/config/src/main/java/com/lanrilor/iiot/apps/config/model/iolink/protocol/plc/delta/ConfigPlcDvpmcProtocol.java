/*
 * Defines the DVPMC PLC protocol record and produces its configuration map. The fields are
 * declared as static Property builders: a required device address, a communication mode enum, an
 * optional encoding enum and a bounded packet length. getJson combines the base fields from
 * getBaseJson with integer versions of both enum codes and two constant identifiers.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.delta;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 台达 PLC 协议模型 ConfigPlcDvpmcProtocol
 */
@SDK.Model(name = "iiot_config_plc_dvpmc_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "Plc Delta DVPMC 协议模型")
public class ConfigPlcDvpmcProtocol extends Model {
    /**
     * Device address, required and defaulting to 1. It is passed through getBaseJson unchanged,
     * because getJson does not touch it.
     */
    static Property DeviceNo = Property.Integer().displayName("设备地址").tooltips("请输入设备地址").defaultValue(1).isRequired();
    static Property CommunicationModel = Property.Enum().displayName("通信模块").tooltips("请选择通信模块").values(new LinkedHashMap<String, String>() {
        {
            put("1", "ASCII");
            put("2", "RTU");
            put("3", "TCP");

        }
    }).defaultValue("1").isRequired();
    static Property StringFormat = Property.Enum().displayName("字符串编码").values(new LinkedHashMap<String, String>() {
        {
            put("1", "GB2312");
            put("2", "Unicode");
            put("3", "UTF8");
            put("4", "ASCII");

        }
    }).defaultValue("4");
    /**
     * Bounded to 1 to 60 with a default of 40. getJson does not read it directly, so any export of
     * it depends on getBaseJson.
     */
    static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度").defaultValue(40).minValue(1).maxValue(60).isRequired();

    /**
     * Returns null for null protocolData. Otherwise it returns the map produced by getBaseJson,
     * extended with four entries.
     */
    public Map<String, Object>  getJson(RecordSet rs, Map<String, Object> protocolData){
        if(protocolData==null) return null;
        Map<String, Object>  jsonData=(Map<String, Object>) rs.call("getBaseJson",protocolData);
        jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
        // CommunicationModel is replaced by the parsed form of its code, for example "2" when RTU
        // was chosen.
        jsonData.put("CommunicationModel",NumberUtils.parseInteger(jsonData.get("CommunicationModel")));
        jsonData.put("PLCType",2);
        jsonData.put("ClassType","SIE.SCADA.IO.DVP.DVPConfig,SIE.SCADA.IO.DVP.dll");
        return jsonData;
    }
}
