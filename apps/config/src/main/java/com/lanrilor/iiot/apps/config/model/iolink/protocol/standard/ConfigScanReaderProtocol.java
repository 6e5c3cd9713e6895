/*
 * Defines the scan-reader protocol settings under the base protocol model: a frame start
 * character, a frame end character and a string encoding, each an enum whose keys are the stored
 * codes. getJson builds on the record set's getBaseJson map, turns those three keys into numbers,
 * and adds the looked-up class type, device number 1 and packet length 40.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.standard;

import com.lanrilor.iiot.apps.config.common.enums.iolink.ProtocolEnums;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(
    name = "iiot_config_scan_reader_protocol",
    parent = "iiot_config_base_protocol",
    type = SDK.Model.ModelType.Data,
    displayName = "simulator 协议模型"
)
public class ConfigScanReaderProtocol extends Model {
    /**
     * The STX and ENQ keys are their ASCII control codes 2 and 5, and 0 stands for no start
     * character.
     */
    static Property StartChar = Property.Enum()
            .displayName("起始符")
            .tooltips("请输入起始符")
            .values(new LinkedHashMap<>() {{
                put("0", "None");
                put("2", "STX");
                put("5", "ENQ");
            }})
            .defaultValue("0");

    /**
     * The CR, LF and ETX keys are ASCII codes 13, 10 and 3, and the default is CR.
     */
    static Property EndChar = Property.Enum()
            .displayName("结束符")
            .tooltips("请输入结束符")
            .values(new LinkedHashMap<>() {{
                put("13", "CR");
                put("10", "LF");
                put("3", "ETX");
                put("15", "CR_LF");
            }})
            .defaultValue("13");

    static Property StringFormat = Property.Enum()
            .displayName("字符串编码")
            .values(new LinkedHashMap<>() {{
                // The default key "4" selects ASCII.
                put("1", "GB2312");
                put("2", "Unicode");
                put("3", "UTF8");
                put("4", "ASCII");
            }})
            .defaultValue("4");

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = rs.<Map<String, Object>>call("getBaseJson", protocolData);
        String classType = ProtocolEnums.getClassTypeByProtocolRs(rs);
        // Each key string is parsed to an integer, so the default EndChar "13" becomes 13.
        jsonData.put("StartChar", NumberUtils.parseInteger(jsonData.get("StartChar")));
        jsonData.put("EndChar", NumberUtils.parseInteger(jsonData.get("EndChar")));
        jsonData.put("StringFormat", NumberUtils.parseInteger(jsonData.get("StringFormat")));
        jsonData.put("ClassType", classType);
        jsonData.put("DeviceNo", 1);
        jsonData.put("MaxPackageLength", 40);

        return jsonData;
    }
}
