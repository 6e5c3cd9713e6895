/*
 * Defines the data model for the S7-200 Smart protocol, which declares neither slot nor device
 * address, only string encoding and maximum packet length. getJson builds on the base JSON from
 * the record set, turns the encoding key into a number, fixes DeviceNo at 1 and names its own
 * driver class.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.siemens;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.EnumProperty;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_s7200smart_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "Plc siemens S7200Smart 协议模型")
public class ConfigPlcS7200SmartProtocol extends Model {

    static Property StringFormat = ((EnumProperty) (Object) Property.Enum().displayName("字符串编码")).values(new LinkedHashMap<String, String>() {
        {
            put("1", "GB2312");
            put("2", "Unicode");
            put("3", "UTF8");
            put("4", "ASCII");
        }
    }).defaultValue("4");

    /**
     * Packet length defaults to 40 and is bounded to 1 through 60.
     */
    static Property MaxPackageLength = Property.Integer()
            .displayName("数据包最大长度").defaultValue(40).minValue(1).maxValue(60).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null)
            return null;
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
        // With no device address property on this model, DeviceNo is always written as 1.
        jsonData.put("DeviceNo", 1);
        jsonData.put("ClassType", "SIE.SCADA.IO.S7200Smart.S7200SmartConfig,SIE.SCADA.IO.S7200Smart.dll");
        return jsonData;
    }
}
