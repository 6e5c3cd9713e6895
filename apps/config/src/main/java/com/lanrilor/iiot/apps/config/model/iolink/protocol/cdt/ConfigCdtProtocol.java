/*
 * Builds the JSON map for the CDT protocol model by taking the map the base protocol method
 * produces and stamping it with a fixed ClassType value.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.cdt;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * CDT配置协议模型
 */
@SDK.Model(name = "iiot_config_cdt_config_protocol",
        parent = "iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "CDT配置协议模型"
)
public class ConfigCdtProtocol {

    /**
     * json接口，让该协议生成Json数据，包含ClassType字段
     * ClassType,前端不可更改，定义死
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        // A null input returns null without asking the base method for anything.
        if (protocolData == null) {
            return null;
        }
        // Delegates to getBaseJson through the record set and casts its result, so the next line
        // fails if that call yields null.
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // Overwrites any ClassType the base map already held.
        jsonData.put("ClassType", "SIE.SCADA.IO.CDT.CDTConfig,SIE.SCADA.IO.CDT.dll");
        return jsonData;
    }
}
