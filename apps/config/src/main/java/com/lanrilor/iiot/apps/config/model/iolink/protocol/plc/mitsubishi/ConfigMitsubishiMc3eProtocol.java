/*
 * Describes the MC3E protocol form fields and turns a saved protocol record into its JSON map.
 * getJson starts from the map that getBaseJson returns, rewrites StringFormat through
 * NumberUtils.parseInteger, pins DeviceNo to 1 and sets ClassType. Other fields go through as
 * getBaseJson left them.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.mitsubishi;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_mc3e_protocol", parent="iiot_config_base_protocol",type = SDK.Model.ModelType.Data, displayName = "plc Mitsubishi的 MC3E 协议模型")
public class ConfigMitsubishiMc3eProtocol extends com.lanrilor.snest.sdk.Model {
    static Property CodeType = Property.Enum().displayName("数据格式")
            .values(new LinkedHashMap() {{
                put("1", "Bin");
                put("2", "ASCII");
            }}).defaultValue("1").isRequired();

    static Property XYAddressType = Property.Enum().displayName("XY数据格式")
            .values(new LinkedHashMap() {{
                put("8", "OCT");
                put("16", "HEX");
            }}).defaultValue("8").isRequired();

    static Property StringFormat = Property.Enum().displayName("字符串编码")
            .values(new LinkedHashMap() {{
                put("1", "GB2312");
                put("2", "Unicode");
                put("3", "UTF8");
                put("4", "ASCII");
            }}).defaultValue("4").isRequired();

    /**
     * Form values are bounded 1 to 60, with a default of 40.
     */
    static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度").defaultValue(40).minValue(1).maxValue(60).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        // A null record returns null before getBaseJson is called.
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>)rs.call("getBaseJson", protocolData);
        // 在此处修改数据
        jsonData.put("StringFormat",NumberUtils.parseInteger(jsonData.get("StringFormat")));
                // The StringFormat key, such as the default "4", was read from the base map and
                // replaced just above. DeviceNo is then fixed at 1, overwriting any value the base
                // map held.
                jsonData.put("DeviceNo",1);
        // ClassType is written last, so it replaces any ClassType the base map carried.
        jsonData.put("ClassType", "SIE.SCADA.IO.SLMP.SLMPConfig,SIE.SCADA.IO.SLMP.dll");

        return jsonData;
    }
}
