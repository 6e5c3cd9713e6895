/*
 * Declares an MQTT data model with a server, a port and optional credentials. It builds its JSON
 * from the base JSON of the record set plus a ClassType that ProtocolEnums chooses from that
 * record set, and null protocolData yields null.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.standard;

import com.lanrilor.iiot.apps.config.common.enums.iolink.ProtocolEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Map;

/**
 * @Description 协议抽象：MQTT协议
 */
@SDK.Model(name = "iiot_config_mqtt_protocol", parent = "iiot_config_base_protocol", type = SDK.Model.ModelType.Data, displayName = "simulator 协议模型")
public class ConfigMqttProtocol extends Model {
    static Property ServerHost = Property.String().displayName("服务器").tooltips("请输入服务器").validationType("^((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])$").isRequired();
    static Property Port = Property.Integer().displayName("端口").tooltips("请输入端口").defaultValue(1883).minValue(-999999999).maxValue(999999999).isRequired();
    /**
     * The user name and password are optional, while the server and port are required.
     */
    static Property ServerName = Property.String().displayName("用户名").tooltips("请输入用户名");
    static Property Password = Property.String().displayName("密码").tooltips("请输入密码");

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        String classType = ProtocolEnums.getClassTypeByProtocolRs(rs);
        jsonData.put("ClassType",classType);
        return jsonData;
    }
}
