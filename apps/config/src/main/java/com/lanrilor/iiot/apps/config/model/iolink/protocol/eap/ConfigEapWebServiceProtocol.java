/*
 * Declares a data model under the base protocol model with request-address and content-format
 * fields. It builds a map from a protocol record via the record set's getBaseJson call. A null
 * record yields null; otherwise the base map is returned after its UpdateType entry is rewritten
 * as a number.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.eap;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * EapWebService协议
 */
@SDK.Model(name = "iiot_config_eap_webservice_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "EAP webservice 协议模型")
public class ConfigEapWebServiceProtocol extends Model {

    static Property Url = Property.String()
        .displayName("请求地址");

    static Property ContentType = Property.Enum()
        .displayName("内容格式")
        .tooltips("请输入内容格式")
        .values(new LinkedHashMap<String, String>() {
            {
                put("Json", "Json");
                put("Xml", "Xml");
                put("Csv", "Csv");
                put("Ini", "Ini");
            }
        })
        .defaultValue("Json");

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // This model declares no UpdateType field, so the value converted here is whatever
        // getBaseJson placed under that key.
        jsonData.put("UpdateType", NumberUtils.parseInteger(jsonData.get("UpdateType")));
        return jsonData;

    }
}
