/*
 * Defines the data model for the S7-200 PPI protocol, which, unlike the other models here, carries
 * a device address property instead of a slot. getJson takes the base JSON from the record set,
 * converts the encoding key to a number and sets the driver class.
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

@SDK.Model(name = "iiot_config_plc_s7200ppi_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "Plc siemens s7200ppi 协议模型")
public class ConfigPlcS7200PPIProtocol extends Model {

    /**
     * Device address defaults to 1 and accepts 0 to 99999999.
     */
    static Property DeviceNo = Property.Integer()
            .displayName("设备地址").defaultValue(1).minValue(0).maxValue(99999999).isRequired();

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
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // No DeviceNo is put here, so whatever getBaseJson returned for that key, if anything,
        // stays in the map instead of being forced to 1.
        jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
        jsonData.put("ClassType", "SIE.SCADA.IO.S7200.S7200Config,SIE.SCADA.IO.S7200.dll");
        return jsonData;
    }
}
