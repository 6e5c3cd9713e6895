/*
 * Declares a data model under the base protocol model with one content-format enum. It builds a
 * map from a protocol record by returning the record set's getBaseJson result unchanged, or null
 * for a null record.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.eap;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * EapSocket协议
 */
@SDK.Model(name = "iiot_config_eap_socket_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "EAP websocket 协议模型")
public class ConfigEapSocketProtocol extends Model {

    /**
     * Each key equals its label, so the stored value is the shown text; the default Json must stay
     * among the keys.
     */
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

        return (Map<String, Object>) rs.call("getBaseJson", protocolData);

    }
}
