/*
 * Describes the FINS TCP protocol form fields and builds its JSON map from the result of
 * getBaseJson. getJson converts StringFormat with NumberUtils.parseInteger, fixes DeviceNo at 1
 * and sets ClassType. MaxPackageLength is not touched, so it goes out as the base map holds it.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.plc.omron;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_fins_tcp_protocol", parent="iiot_config_base_protocol",type = SDK.Model.ModelType.Data, displayName = "Plc yaskawa extension 协议模型")
public class ConfigFinsTcpProtocol extends com.lanrilor.snest.sdk.Model {
    static Property StringFormat = Property.Enum().displayName("字符串编码")
            .values(new LinkedHashMap() {{
                put("1", "GB2312"); put("2", "Unicode"); put("3", "UTF8"); put("4", "ASCII");
            }}).defaultValue("4");
    /**
     * An integer field bounded 1 to 60, with a default of 40, marked required.
     */
    static Property MaxPackageLength = Property.Integer().displayName("数据包最大长度")
            .defaultValue(40).minValue(1).maxValue(60).isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>)rs.call("getBaseJson", protocolData);
        // 在此处修改数据
        jsonData.put("StringFormat",NumberUtils.parseInteger(jsonData.get("StringFormat")));
        // DeviceNo has no Property on this model, so it is always written as 1.
        jsonData.put("DeviceNo",1);

        jsonData.put("ClassType", "SIE.SCADA.IO.FINSTCP.FINSTCPConfig,SIE.SCADA.IO.FINSTCP.dll");

        return jsonData;
    }
}
