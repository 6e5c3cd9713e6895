/*
 * Models the settings of an MDC tool protocol: a server URL plus three numeric driver fields. Its
 * driver JSON is built by extending the shared base JSON with a class type and fixed values.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.standard;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * @ClassName: ConfigMDCToolProtocol
 * @Description: mdctool协议
 */
@SDK.Model(name = "iiot_config_mdctool_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "mdctool 协议模型")
public class ConfigMDCToolProtocol {

    static Property Url = Property.String().displayName("服务器地址").tooltips("请输入服务器地址");

    static Property DeviceNo =Property.Integer().defaultValue(1);

    static Property StringFormat =Property.Integer().defaultValue(4);

    static Property  MaxPackageLength =Property.Integer().defaultValue(40);

    /**
     * Returns null when no protocol record is given, before any call is made on rs.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        //基础驱动信息
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        //驱动初始化信息
        jsonData.put("ClassType", "SIE.SCADA.IO.GACDrv.MDCLite.MDCLiteConfig,SIE.SCADA.IO.GACDrv.dll");
        // Literal 1, 4 and 40 are written, matching the defaults above, so the JSON carries these
        // numbers whatever getBaseJson produced for these keys.
        jsonData.put("DeviceNo", 1);
        jsonData.put("StringFormat", 4);
        jsonData.put("MaxPackageLength", 40);
        return jsonData;
    }
}
