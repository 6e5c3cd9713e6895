/*
 * Declares a data model under the base protocol model with request-address, content-format and
 * request-mode fields. getJson builds a map from a protocol record through the record set's
 * getBaseJson call. It then rewrites the UpdateType entry as a number, so the request mode leaves
 * as an integer rather than a string key.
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
 * EapWebApi协议
 */
@SDK.Model(name = "iiot_config_eap_webapi_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "EAP webapi 协议模型")
public class ConfigEapWebApiProtocol extends Model {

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

    /**
     * Keys are the stored strings and Poll/Push are only labels; the default "0" selects Poll.
     */
    static Property UpdateType = Property.Enum()
        .displayName("请求模式")
        .tooltips("请输入请求模式")
        .values(new LinkedHashMap<String, String>() {
            {
                put("0", "Poll");
                put("1", "Push");
            }
        })
        .defaultValue("0");

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }

        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // put replaces the existing UpdateType entry with NumberUtils.parseInteger of it, for
        // example the stored key "1" chosen for Push.
        jsonData.put("UpdateType", NumberUtils.parseInteger(jsonData.get("UpdateType")));
        return jsonData;

    }
}
