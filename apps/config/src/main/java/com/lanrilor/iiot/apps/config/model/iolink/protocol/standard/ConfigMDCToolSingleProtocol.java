/*
 * Models the single-device variant of the MDC tool protocol: a server URL and a device ID are
 * stored alongside three numeric driver fields. Its getJson extends the shared base JSON with its
 * own class type and fixed values.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.standard;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * @ClassName: ConfigMDCToolSingleProtocol
 * @Description: mdctool_single协议
 */
@SDK.Model(name = "iiot_config_mdctool_single_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "mdctool_single 协议模型")
public class ConfigMDCToolSingleProtocol {

    static Property Url = Property.String().displayName("服务器地址").tooltips("请输入服务器地址");

    static Property DeviceId=Property.String().displayName("设备ID").tooltips("请输入设备ID");

    static Property DeviceNo =Property.Integer().defaultValue(1);

    static Property StringFormat =Property.Integer().defaultValue(4);

    static Property MaxPackageLength =Property.Integer().defaultValue(40);

    /**
     * A null record short-circuits to null; otherwise the map from getBaseJson is edited in place
     * and returned.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        //基础驱动信息
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        //驱动初始化信息
        jsonData.put("ClassType", "SIE.SCADA.IO.GACDrv.MDCLite.MDCLiteSingleConfig,SIE.SCADA.IO.GACDrv.dll");
        // These keys are written as literals rather than read from protocolData, so they are 1, 4
        // and 40 in every result.
        jsonData.put("DeviceNo", 1);
        jsonData.put("StringFormat", 4);
        jsonData.put("MaxPackageLength", 40);
        return jsonData;
    }
}
