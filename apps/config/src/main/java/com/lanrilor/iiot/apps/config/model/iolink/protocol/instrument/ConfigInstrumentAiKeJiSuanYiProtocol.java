/*
 * Declares a data model under the base protocol model with a device address. It builds a map from
 * a protocol record via the record set's getBaseJson call and adds a fixed ClassType string.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.instrument;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * 仪器 上海埃科 AiKeJiSuanYi 协议
 */
@SDK.Model(name = "iiot_config_instrument_aikejisuanyi_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "仪器 上海埃科 AiKeJiSuanYi  协议模型")
public class ConfigInstrumentAiKeJiSuanYiProtocol extends Model {

    /**
     * Required address from 1 to 254, default 1; getJson adds nothing for it, so any DeviceNo in
     * the output comes from getBaseJson.
     */
    static Property DeviceNo = Property.Integer()
        .displayName("设备地址")
        .tooltips("请输入设备地址")
        .defaultValue(1)
        .minValue(1)
        .maxValue(254)
        .isRequired();

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        jsonData.put("ClassType", "SIE.SCADA.IO.AiKe.AiKeConfig,SIE.SCADA.IO.AiKe.dll");
        return jsonData;
    }
}
