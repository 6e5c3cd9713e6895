/*
 * Models a CAN protocol's settings (host, listen port and three numeric driver fields) and builds
 * its driver JSON from the shared base JSON plus a class type and fixed packet settings.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.standard;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * @ClassName: ConfigGacCanProtocol
 * @Description: gaccan协议
 */
@SDK.Model(name = "iiot_config_gaccan_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "gaccan 协议模型")
public class ConfigGacCanProtocol {

    static Property HostIp = Property.String().displayName("IP").tooltips("请输入IP");
    static Property ListenPort = Property.Integer().displayName("端口").tooltips("请输入端口").defaultValue(5000).minValue(0).maxValue(65535).isRequired();



    static Property  DeviceNo =Property.Integer().defaultValue(1);

    static Property  StringFormat =Property.Integer().defaultValue(4);

    static Property  MaxPackageLength =Property.Integer().defaultValue(40);

    /**
     * A null record gives null; no other validation happens here.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        //基础驱动信息
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        //驱动初始化信息
        jsonData.put("ClassType", "SIE.SCADA.IO.GACDrv.CAN.CANConfig,SIE.SCADA.IO.GACDrv.dll");
        // These three keys get the literal values 1, 4 and 40, which equal the property defaults,
        // and they overwrite any same-named entries that the base JSON returned.
        jsonData.put("DeviceNo", 1);
        jsonData.put("StringFormat", 4);
        jsonData.put("MaxPackageLength", 40);
        return jsonData;
    }
}
