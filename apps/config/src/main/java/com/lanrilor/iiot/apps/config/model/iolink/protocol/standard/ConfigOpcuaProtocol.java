/*
 * Defines the stored OPC UA connection settings as a data model under the base protocol model, and
 * each static Property sets a field's label, limits and default. getJson turns one saved record
 * into an output map: it takes the map from the record set's getBaseJson call, adds a class type
 * and fixed packet settings, and recasts Port and LoginMode.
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
    name = "iiot_config_opcua_protocol",
    parent = "iiot_config_base_protocol",
    type = SDK.Model.ModelType.Data,
    displayName = "opcua 协议模型"
)
public class ConfigOpcuaProtocol extends Model {
    static Property ServerHost = Property.String()
            .displayName("主机IP")
            .tooltips("请输入主机IP")
            .length(128)
            .defaultValue("127.0.0.1")
            .validationType("^((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])$")
            .isRequired();

    static Property Port = Property.Integer()
            .displayName("端口")
            .tooltips("请输入端口")
            .defaultValue(8)
            .minValue(1)
            .maxValue(999999999)
            .isRequired();

    static Property UAServerName = Property.String()
            .displayName("服务器名称")
            .tooltips("请输入服务器名称")
            .length(128);

    static Property UpdateType = Property.Enum()
            .displayName("请求模式")
            .tooltips("请输入请求模式")
            .values(new LinkedHashMap<>() {{
                put("Poll", "Poll");
                put("Push", "Push");
            }})
            .length(128)
            .defaultValue("Poll")
            .isRequired();

    static Property UseSecurity = Property.Boolean()
            .displayName("是否使用安全策略")
            .length(128);

    /**
     * Keys are the stored codes and the right-hand strings are their labels, so the default "0"
     * means Anonymous.
     */
    static Property LoginMode = Property.Enum()
            .displayName("登录方式")
            .tooltips("请输入登录方式")
            .values(new LinkedHashMap<>() {{
                put("0", "Anonymous");
                put("1", "User");
                put("2", "Certificate");
            }})
            .length(128)
            .defaultValue("0");

    static Property UserName = Property.String()
            .displayName("用户名")
            .tooltips("请输入用户名")
            .length(128);

    static Property Password = Property.String()
            .displayName("密码")
            .tooltips("请输入密码")
            .length(128);

    static Property CertFileId = Property.File()
            .displayName("证书文件ID")
            .tooltips("请输入证书文件ID");

    static Property CertFileKey = Property.File()
            .displayName("证书文件Key")
            .tooltips("请输入证书文件Key");

    static Property CertKey = Property.String()
            .displayName("证书私钥")
            .tooltips("请输入证书私钥")
            .length(200);

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData) {
        // A null record yields null before getBaseJson is called.
        if (protocolData == null) {
            return null;
        }
        // Later puts overwrite keys in this base map, and ClassType is looked up from this same
        // record set.
        Map<String, Object> jsonData = rs.<Map<String, Object>>call("getBaseJson", protocolData);
        String classType = ProtocolEnums.getClassTypeByProtocolRs(rs);
        jsonData.put("ClassType", classType);
        // These values are fixed and not read from the record; string format 3 is the code that
        // the scan-reader model labels UTF8.
        jsonData.put("MaxPackageLength", 100);
        jsonData.put("MaxWritePackateLength", 20);
        jsonData.put("StringFormat", 3);
        // Port is sent as a string, so the default 8 becomes "8".
        jsonData.put("Port", jsonData.get("Port").toString());
        // The stored enum key, such as "1" for User, goes through NumberUtils.parseInteger so that
        // a number is output instead of the key string.
        jsonData.put("LoginMode", NumberUtils.parseInteger(jsonData.get("LoginMode")));

        return jsonData;
    }
}
