/*
 * Describes the Mewtocol protocol form fields, including an editable DeviceNo, and builds its JSON
 * map from the result of getBaseJson. getJson converts only StringFormat with
 * NumberUtils.parseInteger and then sets ClassType.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.panasonic;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_mewtocol_protocol", parent="iiot_config_base_protocol",type = SDK.Model.ModelType.Data, displayName = "Plc panasonic mewtocol 协议模型")
public class ConfigPanasonicMewtocolProtocol extends com.lanrilor.snest.sdk.Model {
    /**
     * Unlike the other PLC models here, getJson does not overwrite DeviceNo. DeviceNo therefore
     * leaves as the base map holds it, rather than being fixed at 1.
     */
    static Property DeviceNo = Property.Integer().displayName("设备地址")
            .tooltips("请输入设备地址").defaultValue(1).isRequired();
    /**
     * This field is not marked required, and its default key is "4".
     */
    static Property StringFormat = Property.Enum().displayName("字符串编码")
            .values(new LinkedHashMap() {{
                put("1", "GB2312"); put("2", "Unicode"); put("3", "UTF8"); put("4", "ASCII");
            }}).defaultValue("4");
    static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度")
            .defaultValue(40).minValue(1).maxValue(60).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>)rs.call("getBaseJson", protocolData);
        // 在此处修改数据
        jsonData.put("StringFormat",NumberUtils.parseInteger(jsonData.get("StringFormat")));

        // Set after StringFormat is converted, this replaces any ClassType in the base map.
        jsonData.put("ClassType", "SIE.SCADA.IO.MEWTOCOL.MEWTOCOLConfig,SIE.SCADA.IO.MEWTOCOL.dll");

        return jsonData;
    }
}
