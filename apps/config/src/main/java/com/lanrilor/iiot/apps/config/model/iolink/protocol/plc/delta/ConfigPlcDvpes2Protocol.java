/*
 * Defines the DVPES2 PLC protocol record and converts a saved record into a map ready for JSON.
 * The static properties declare the form fields: device address, communication mode, string
 * encoding and maximum packet length. getJson takes the shared fields from getBaseJson through the
 * record set. It then turns the two enum codes into numbers and adds fixed PLCType and ClassType
 * entries.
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
 * 台达 PLC 协议模型 ConfigPlcDvpes2Protocol
 */
@SDK.Model(name = "iiot_config_plc_dvpes2_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "Plc Delta DVPES2 协议模型")
public class ConfigPlcDvpes2Protocol extends Model {
    static Property DeviceNo = Property.Integer().displayName("设备地址").tooltips("请输入设备地址").defaultValue(1).isRequired();
    /**
     * Keys are the stored codes and values are the labels shown. The LinkedHashMap keeps the
     * choices in insertion order, so ASCII is listed first and matches the default "1".
     */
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
     * The declared range is 1 to 60 with a default of 40, so an entry such as 0 or 61 is outside
     * the allowed bounds.
     */
    static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度").defaultValue(40).minValue(1).maxValue(60).isRequired();

    public Map<String, Object>  getJson(RecordSet rs,Map<String, Object> protocolData){
        if(protocolData==null) return null;
        Map<String, Object>  jsonData=(Map<String, Object>) rs.call("getBaseJson",protocolData);
        // StringFormat arrives as one of the enum keys, for example "4" when the ASCII default is
        // kept. That key is replaced by the result of NumberUtils.parseInteger.
        jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
        jsonData.put("CommunicationModel",NumberUtils.parseInteger(jsonData.get("CommunicationModel")));
        jsonData.put("PLCType",2);
        jsonData.put("ClassType","SIE.SCADA.IO.DVP.DVPConfig,SIE.SCADA.IO.DVP.dll");
        return jsonData;
    }
}
