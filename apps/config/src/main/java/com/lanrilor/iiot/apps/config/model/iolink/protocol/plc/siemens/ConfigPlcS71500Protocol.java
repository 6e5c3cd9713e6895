/*
 * Defines the data model for the S7-1500 protocol, with the same slot, encoding and packet length
 * properties as the S7-1200 model. getJson fills the map from the base getBaseJson call, converts
 * the encoding key to a number, fixes DeviceNo at 1 and sets a driver class string.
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

@SDK.Model(name = "iiot_config_plc_s71500_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "Plc siemens S71500 协议模型")
public class ConfigPlcS71500Protocol extends Model {

    /**
     * Slot defaults to 1 and must lie between 0 and 99999999.
     */
    static Property SLOT = Property.Integer()
            .displayName("槽位").defaultValue(1).minValue(0).maxValue(99999999).isRequired();

    static Property StringFormat = ((EnumProperty) (Object) Property.Enum().displayName("字符串编码")).values(new LinkedHashMap<String, String>() {
        {
            put("1", "GB2312");
            put("2", "Unicode");
            put("3", "UTF8");
            put("4", "ASCII");
        }
    }).defaultValue("4");

    static Property MaxPackageLength = Property.Integer()
            .displayName("数据包最大长度").defaultValue(40).minValue(1).maxValue(60).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null)
            return null;
        // The cast assumes getBaseJson returns a mutable Map; the following puts write into that
        // same map, which is then returned.
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
        // DeviceNo is a constant 1 because this model declares no device address property.
        jsonData.put("DeviceNo", 1);
        // S7-1500 is driven by the S7-1200 driver
        jsonData.put("ClassType", "SIE.SCADA.IO.S71200.S71200Config,SIE.SCADA.IO.S71200.dll");
        return jsonData;
    }
}
