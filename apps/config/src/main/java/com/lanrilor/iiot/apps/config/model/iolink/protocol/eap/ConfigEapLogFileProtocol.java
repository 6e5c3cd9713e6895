/*
 * Turns a log-file EAP protocol record into nested JSON. getJson takes the flat map from
 * getBaseJson, removes the DataFile and HistoryFile prefixed fields from it, and puts them back as
 * DataFileConfig and HistoryFileConfig sub-maps. Fields it leaves alone, such as ReadCycle,
 * LogExpireDay and ContentType, stay at the top level as getBaseJson returned them. getClassType
 * is a separate method service that resolves the class type through ProtocolEnums.
 */
package com.lanrilor.iiot.apps.config.model.iolink.protocol.eap;

import com.lanrilor.iiot.apps.config.common.enums.iolink.ProtocolEnums;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@SDK.Model(name = "iiot_config_eap_logfile_protocol",
        parent ="iiot_config_base_protocol",
        type = SDK.Model.ModelType.Data,
        displayName = "EAP logfile 协议模型"
)
public class ConfigEapLogFileProtocol extends Model {

    // dataFileConfig
    static Property DataFilePathType = Property.Enum()
            .tooltips("请输入类型")
            .values(new LinkedHashMap<String, String>(){{
                // getJson parses these keys to integers; only "1" (Share) causes the credentials
                // to be moved into the nested config.
                put("0", "Local");
                put("1", "Share");
            }})
            .displayName("类型")
            .defaultValue("0");

    /**
     * Removed from the flat map in getJson and sent as LogLocation inside DataFileConfig.
     */
    static Property DataFileLogLocation = Property.String()
            .displayName("位置")
            .tooltips("请输入位置");

    static Property DataFileUserName = Property.String()
            .displayName("用户名")
            .tooltips("请输入用户名");

    static Property DataFilePassword = Property.String()
            .displayName("密码")
            .tooltips("请输入密码");

    // HistoryFileConfig
    static Property HistoryFilePathType = Property.Enum()
            .tooltips("请输入类型")
            .values(new LinkedHashMap<String, String>(){{
                put("0", "Local");
                put("1", "Share");
            }})
            .displayName("类型")
            .defaultValue("0");

    static Property HistoryFileLogLocation = Property.String()
            .displayName("位置")
            .tooltips("请输入位置");

    static Property HistoryFileUserName = Property.String()
            .displayName("用户名")
            .tooltips("请输入用户名");

    static Property HistoryFilePassword = Property.String()
            .displayName("密码")
            .tooltips("请输入密码");

    /**
     * getJson never reads ReadCycle, so its value stays at the top level of the JSON.
     */
    static Property ReadCycle = Property.Integer()
            .displayName("读取周期(ms)")
            .tooltips("请输入读取周期")
            .defaultValue(2000)
            .isRequired();

    static Property LogExpireDay = Property.Integer()
            .displayName("旧日志过期天数")
            .tooltips("请输入旧日志过期天数")
            .defaultValue(30)
            .isRequired();

    static Property ContentType = Property.Enum()
            .displayName("内容格式")
            .tooltips("请输入内容格式")
            .values(new LinkedHashMap<String, String>(){{
                put("Json", "Json");
                put("Xml", "Xml");
                put("Csv", "Csv");
                put("Ini", "Ini");
            }})
            .defaultValue("Json");



    /**
     * Returns null for null input. Prefixed flat fields are moved into nested DataFileConfig and
     * HistoryFileConfig maps, and StateFileConfig is always an empty map.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> protocolData){
        if (protocolData == null) {
            return null;
        }
        Map<String, Object> jsonData = (Map<String, Object>) rs.call("getBaseJson", protocolData);
        // 数据包数据文件日志配置 DataFileConfig
        Map<String, Object> dataFileConfig = new HashMap<>();
        // A null path type is treated like Local below.
        Integer dataFilePathType = NumberUtils.parseInteger(jsonData.remove("DataFilePathType"));
        // PathType is put even when null, so DataFileConfig always has a PathType key.
        dataFileConfig.put("PathType", dataFilePathType);
        // LogLocation is also always present, and is null when the record has no location.
        dataFileConfig.put("LogLocation", jsonData.remove("DataFileLogLocation"));
        // Only Share (1) carries credentials. For Local, the UserName and Password keys stay flat
        // in jsonData under their prefixed names.
        if (dataFilePathType != null && dataFilePathType == 1) {
            dataFileConfig.put("UserName", jsonData.remove("DataFileUserName"));
            dataFileConfig.put("Password", jsonData.remove("DataFilePassword"));
        }
        // Example: PathType "1" and location "logs" give DataFileConfig {PathType: 1, LogLocation:
        // "logs", UserName, Password}, and no DataFile prefixed keys remain at the top level.
        jsonData.put("DataFileConfig", dataFileConfig);
        // No record field fills StateFileConfig; it is always sent as an empty object.
        jsonData.put("StateFileConfig", new HashMap<>());

        Map<String, Object> historyFileConfig = new HashMap<>();
        // Same steps as the data file block, applied to the History prefixed fields; the two
        // blocks are independent, so one can be Share while the other is Local.
        Integer historyFilePathType = NumberUtils.parseInteger(jsonData.remove("HistoryFilePathType"));
        historyFileConfig.put("PathType", historyFilePathType);
        historyFileConfig.put("LogLocation", jsonData.remove("HistoryFileLogLocation"));
        if (historyFilePathType != null && historyFilePathType == 1) {
            historyFileConfig.put("UserName", jsonData.remove("HistoryFileUserName"));
            historyFileConfig.put("Password", jsonData.remove("HistoryFilePassword"));
        }
        jsonData.put("HistoryFileConfig", historyFileConfig);

        // The returned map is the same one getBaseJson produced, changed in place.
        return jsonData;
    }

    /**
     * Looks up the class type by model name instead of by record content, unlike the base step.
     */
    @SDK.MethodService(description="获取classType")
    public String getClassType(RecordSet rs){
        String modelName = rs.getModel().getName();
        return ProtocolEnums.getClassType(modelName);
    }
}
