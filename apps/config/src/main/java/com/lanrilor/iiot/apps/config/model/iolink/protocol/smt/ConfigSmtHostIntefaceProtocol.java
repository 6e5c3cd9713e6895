/*
 * Defines a protocol data model with the same three properties and the same getJson steps as the
 * Memobus extension model. These are a required device address, a string encoding choice and a
 * maximum packet length from 1 to 60. getJson converts the encoding key to an integer and sets its
 * own fixed ClassType.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.smt;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_smt_host_inteface_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "smt HostInteface协议模型")
public class ConfigSmtHostIntefaceProtocol extends Model {

    static Property DeviceNo = Property
            .Integer()
            .displayName("设备地址")
            .tooltips("请输入设备地址")
            .defaultValue(1)
            .isRequired();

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

    /**
     * The default of 40 lies inside the allowed range of 1 to 60.
     */
    static Property MaxPackageLength = Property
            .Integer()
            .displayName("数据包最大长度")
            .defaultValue(40)
            .isRequired()
            .minValue(1).maxValue(60);

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>)rs.call("getBaseJson" , protocolData);

        // The enum stores keys such as "4" as strings, and the entry is replaced in place with the
        // result of NumberUtils.parseInteger.
        jsonData.put("StringFormat",
                NumberUtils.parseInteger(jsonData.get("StringFormat")));
        jsonData.put("ClassType", "SIE.SCADA.IO.FuJiNXTHostInterface.FuJiNXTHostInterfaceDeviceConfig,SIE.SCADA.IO.FuJiNXTHostInterface.dll");

        return jsonData;
    }
}
