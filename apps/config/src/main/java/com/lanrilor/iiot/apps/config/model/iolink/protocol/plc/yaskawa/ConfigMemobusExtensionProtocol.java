/*
 * Defines a data model, registered under a parent protocol model, with a required device address,
 * a string encoding choice and a maximum packet length. getJson turns a saved protocol record into
 * an output map: it takes the base map from the record set, converts the encoding key to an
 * integer and adds a fixed ClassType.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.yaskawa;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_plc_memobus_extension_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "Plc yaskawa extension 协议模型")
public class ConfigMemobusExtensionProtocol extends Model {

    static Property DeviceNo = Property
            .Integer()
            .displayName("设备地址")
            .tooltips("请输入设备地址")
            .defaultValue(1)
            .isRequired();

    /**
     * Keys are the strings "1" to "4", and the LinkedHashMap keeps them in the listed order for
     * display; getJson converts the stored key to an integer.
     */
    static Property StringFormat = Property
            .Enum()
            .displayName("字符串编码")
            .values(new LinkedHashMap<String, String>() {{
                put("1", "GB2312");
                put("2", "Unicode");
                put("3", "UTF8");
                put("4", "ASCII");
            }})
            .defaultValue("4");


    static Property MaxPackageLength = Property
            .Integer()
            .displayName("数据包最大长度")
            .defaultValue(40)
            .minValue(1).maxValue(60)
            .isRequired();


    /**
     * Returns null when protocolData is null; otherwise the result is the map produced by
     * getBaseJson, changed in place.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson",protocolData);

        jsonData.put("StringFormat",
                NumberUtils.parseInteger(jsonData.get("StringFormat")));
        jsonData.put("ClassType", "SIE.SCADA.IO.Memobus.MemobusConfig,SIE.SCADA.IO.Memobus.dll");

        return jsonData;
    }
}
